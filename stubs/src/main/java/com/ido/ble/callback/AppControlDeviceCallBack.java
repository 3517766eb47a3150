/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the answer to an app control of the band (only a callback type here).
 */
package com.ido.ble.callback;

public class AppControlDeviceCallBack {

    public enum AppControlType {
        CAMERA_ENTER
    }

    public interface ICallBack {
        void onSuccess(AppControlType type);

        void onFailed(AppControlType type);
    }
}
