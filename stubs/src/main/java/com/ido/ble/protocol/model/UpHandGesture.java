/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): raise-to-wake (onOff 170 on, 85 off).
 */
package com.ido.ble.protocol.model;

public class UpHandGesture {

    public int onOff;
    public int hasTimeRange;
    public int showSecond;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
