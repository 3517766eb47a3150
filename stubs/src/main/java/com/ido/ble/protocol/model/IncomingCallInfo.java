/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): an incoming call shown on the band.
 */
package com.ido.ble.protocol.model;

public class IncomingCallInfo {

    public String name;
    public String phoneNumber;
}
