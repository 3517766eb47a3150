package com.ellelor.communication.base.wifi;

import com.ellelor.communication.utils.IDPS;

/**
 * An HS5 scale found on the WiFi network by its reply to the UDP search: its mac (hex, no colons),
 * its IP address and the device information the reply carries.
 */
public class Hs5Device {

    /**
     * The class has no equals, so two replies from the same scale give two objects; compare them
     * by mac.
     */
    private String mac;
    private String ip;
    private IDPS idps;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public IDPS getIdps() {
        return idps;
    }

    public void setIdps(IDPS idps) {
        this.idps = idps;
    }
}
