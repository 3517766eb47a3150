package com.ellelor.communication.base.comm;

import java.util.Map;

/**
 * Receives the connection state of a device: 0 connecting, 1 connected, 2 disconnected,
 * 3 connection failed or lost, 4 reconnecting.
 */
public interface BaseCommCallback {

    /**
     * BtCommThread passes the mac without colons, errorID 0 and manufactorData null.
     */
    void onConnectionStateChange(String mac, String type, int status, int errorID, Map manufactorData);
}
