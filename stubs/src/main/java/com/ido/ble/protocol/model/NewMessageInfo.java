/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): a message shown on the band (type 1..3).
 */
package com.ido.ble.protocol.model;

public class NewMessageInfo {

    public int type;
    public String name;
    public String number;
    public String content;
}
