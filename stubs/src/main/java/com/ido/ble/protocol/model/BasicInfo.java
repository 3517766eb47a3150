/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the basic information of the connected band.
 */
package com.ido.ble.protocol.model;

public class BasicInfo {

    public String macAddress;
    public String deviceName;
    public boolean bind;
}
