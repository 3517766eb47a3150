package com.ellelor.communication.base.comm;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * A link to one or more devices (BLE, classic Bluetooth, USB, WiFi). Bytes are written with
 * sendData; bytes that arrive are handed to the protocol registered for the device.
 */
public interface BaseComm {

    /**
     * The mac names the target device. A link that serves one device may ignore it, as
     * BtCommThread does.
     */
    void sendData(String mac, byte[] data);

    /** Registers the protocol that receives the bytes arriving from the device with this mac. */
    void addCommNotify(String mac, BaseCommProtocol protocol);

    /** Registers the protocol that receives the bytes of a link that serves one device only. */
    void addCommNotify(BaseCommProtocol protocol);

    void removeCommNotify(String mac);

    void disconnect();

    void disconnect(String mac);
}
