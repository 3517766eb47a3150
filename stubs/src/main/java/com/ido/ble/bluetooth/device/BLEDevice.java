/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): a band found by a scan.
 */
package com.ido.ble.bluetooth.device;

public class BLEDevice {

    /** "AA:BB:CC:DD:EE:FF" */
    public String mDeviceAddress;
    public String mDeviceName;
    public int mRssi;

    public BLEDevice(String address, String name, int rssi) {
        mDeviceAddress = address;
        mDeviceName = name;
        mRssi = rssi;
    }
}
