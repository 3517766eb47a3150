/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the band clock. week 0..6.
 */
package com.ido.ble.protocol.model;

public class SystemTime {

    public int year;
    public int monuth;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int week;
}
