/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the answer to a bind request.
 */
package com.ido.ble.callback;

public class BindCallBack {

    public enum BindFailedError {
        NOT_CONNECTED
    }

    public interface ICallBack {
        void onSuccess();

        void onFailed(BindFailedError error);

        void onCancel();

        void onReject();

        void onNeedAuth();
    }
}
