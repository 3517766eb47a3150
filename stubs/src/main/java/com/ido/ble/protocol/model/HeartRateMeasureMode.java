/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): when the band measures the heart rate.
 */
package com.ido.ble.protocol.model;

public class HeartRateMeasureMode {

    public int hasTimeRange;
    public int mode;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
