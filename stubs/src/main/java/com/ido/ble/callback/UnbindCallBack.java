/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the answer to an unbind request.
 */
package com.ido.ble.callback;

public class UnbindCallBack {

    public interface ICallBack {
        void onSuccess();

        void onFailed();
    }
}
