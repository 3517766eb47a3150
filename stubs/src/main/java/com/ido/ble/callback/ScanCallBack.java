/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the bands a scan finds.
 */
package com.ido.ble.callback;

import com.ido.ble.bluetooth.device.BLEDevice;

public class ScanCallBack {

    public interface ICallBack {
        void onFindDevice(BLEDevice device);

        void onScanFinished();
    }
}
