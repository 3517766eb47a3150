/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the link state of the band.
 */
package com.ido.ble.callback;

import com.ido.ble.bluetooth.device.BLEDevice;

public class ConnectCallBack {

    public interface ICallBack {
        void onConnecting(BLEDevice device);

        void onConnectSuccess(BLEDevice device);

        void onConnectFailed(BLEDevice device);

        /** A connected band was lost or disconnected. */
        void onConnectBreak(BLEDevice device);
    }
}
