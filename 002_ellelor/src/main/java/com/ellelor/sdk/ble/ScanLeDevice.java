/*
 * Holds one scan filter for BleScanner.parseDevice: the device type returned on a match, a
 * substring the device name must contain, and service UUID strings, any one of which must appear.
 */
package com.ellelor.sdk.ble;

/**
 * 类描述： <br/>
 * 扫描设备的过滤条件：设备类型、名称过滤和服务uuid
 */

public class ScanLeDevice {
    private String nameFilter;
    private String[] uuids;
    private String deviceType;

    public String getDeviceType() {
        return deviceType;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public String[] getUuid() {
        return uuids;
    }

    public ScanLeDevice(String deviceType, String nameFilter, String[] u) {
        this.deviceType = deviceType;
        this.nameFilter = nameFilter;
        this.uuids = u;
    }
}
