/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the user of the band.
 */
package com.ido.ble.protocol.model;

public class UserInfo {

    public int year;
    public int month;
    public int day;
    public int weight;
    public int height;
    public int gender;
}
