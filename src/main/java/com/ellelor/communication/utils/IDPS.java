/*
 * Holds identification strings for one device, as reported by the device and as known locally
 * (name, mac, IP, type). Each field starts as null and is set on its own, with no validation or
 * formatting. Some fields have only a setter in this class, so code outside it reads them only if
 * it holds the values itself.
 */
package com.ellelor.communication.utils;

/**
 * Device information read from a device (protocol string, accessory name, versions, maker,
 * model, serial number) plus what the SDK knows about it (name, mac, IP, type).
 */
public class IDPS {

    /**
     * The spelling protoclString is shared by the field and both of its accessors, so renaming it
     * means changing all three together.
     */
    private String protoclString;
    private String accessoryName;
    private String accessoryFirmwareVersion;
    private String accessoryHardwareVersion;
    /**
     * The spelling accessoryManufaturer is used by both the field and its setter.
     */
    private String accessoryManufaturer;
    private String accessoryModelNumber;
    private String accessorySerialNumber;
    private String deviceName;
    private String deviceMac;
    private String deviceIP;
    private String deviceType;

    /**
     * Returns whatever the setter last stored, or null if it was never set.
     */
    public String getProtoclString() {
        return protoclString;
    }

    public void setProtoclString(String protoclString) {
        this.protoclString = protoclString;
    }

    public void setAccessoryName(String accessoryName) {
        this.accessoryName = accessoryName;
    }

    /**
     * Returns the stored string as given, so the version format is whatever the caller supplied.
     */
    public String getAccessoryFirmwareVersion() {
        return accessoryFirmwareVersion;
    }

    public void setAccessoryFirmwareVersion(String accessoryFirmwareVersion) {
        this.accessoryFirmwareVersion = accessoryFirmwareVersion;
    }

    public String getAccessoryHardwareVersion() {
        return accessoryHardwareVersion;
    }

    public void setAccessoryHardwareVersion(String accessoryHardwareVersion) {
        this.accessoryHardwareVersion = accessoryHardwareVersion;
    }

    public void setAccessoryManufaturer(String accessoryManufaturer) {
        this.accessoryManufaturer = accessoryManufaturer;
    }

    public void setAccessoryModelNumber(String accessoryModelNumber) {
        this.accessoryModelNumber = accessoryModelNumber;
    }

    public void setAccessorySerialNumber(String accessorySerialNumber) {
        this.accessorySerialNumber = accessorySerialNumber;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Mac without colons, e.g. "A4C138000001".
     */
    public String getDeviceMac() {
        return deviceMac;
    }

    /**
     * Stores the value unchecked; nothing here removes colons or enforces the form described on
     * the getter.
     */
    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    /**
     * Null until setDeviceType runs.
     */
    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
