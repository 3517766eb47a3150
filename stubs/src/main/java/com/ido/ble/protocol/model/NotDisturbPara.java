/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the do-not-disturb window (onOFf 170 on, 85 off).
 */
package com.ido.ble.protocol.model;

public class NotDisturbPara {

    public int onOFf;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
