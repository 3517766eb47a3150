/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the functions the band takes from the phone.
 */
package com.ido.ble.protocol.model;

public class SupportFunctionInfo {

    public boolean alarm;
    public boolean longSit;
    public boolean notDisturb;
    public boolean heartRate;
    public boolean quickSport;
    public boolean upHandGesture;
    public boolean callNotice;
    public boolean messageNotice;
}
