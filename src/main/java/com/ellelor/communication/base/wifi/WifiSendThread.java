package com.ellelor.communication.base.wifi;

import com.ellelor.communication.base.comm.BaseComm;

/**
 * Sends one HS5 frame through the WiFi link when run; WifiCommProtocol sets the frame with
 * setData and then posts this Runnable to its handler.
 */
public class WifiSendThread implements Runnable {

    private final BaseComm mComm;
    private String mMac;
    private byte[] mData;

    public WifiSendThread(BaseComm comm) {
        this.mComm = comm;
    }

    /**
     * The link addresses the device by its mac, so the ip is not needed for the send.
     */
    public synchronized void setData(String mac, String ip, byte[] data) {
        // The ip is dropped.
        this.mMac = mac;
        this.mData = data;
    }

    @Override
    public void run() {
        String mac;
        byte[] data;
        // Both are read under one lock, so a setData() during run() cannot pair one frame's mac
        // with another's data.
        synchronized (this) {
            mac = mMac;
            data = mData;
        }
        // Running before setData() sends nothing; the frame is not cleared, so running again
        // resends it.
        if (mComm != null && data != null) {
            mComm.sendData(mac, data);
        }
    }
}
