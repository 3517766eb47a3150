/*
 * Holds one scan filter for BleScanner.parseDevice: the type string to report, a fragment the
 * device name must contain, and UUID fragments, any one of which may match.
 */
package com.ellelor.sdk.ble;

public class ScanLeDevice {
    private String deviceType;
    private String nameFilter;
    private String[] uuid;

    public ScanLeDevice(String deviceType, String filter, String[] uuid) {
        this.deviceType = deviceType;
        this.nameFilter = filter;
        this.uuid = uuid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public String[] getUuid() {
        return uuid;

    }
}
