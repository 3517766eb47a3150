package com.ellelor.communication.base.wifi;

/**
 * Receives what arrives on the UDP search socket (the HS5 replies to the search command).
 */
public interface UdpSearchCallback {

    /**
     * Called on the receiving thread once per datagram, with exactly the bytes the datagram held.
     */
    void searchUdpNotify(byte[] datas);
}
