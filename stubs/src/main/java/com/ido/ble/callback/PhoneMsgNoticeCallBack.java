/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the answer to a call or message notice.
 */
package com.ido.ble.callback;

public class PhoneMsgNoticeCallBack {

    public interface ICallBack {
        void onCalling();

        void onStopCall();

        void onNewMessage();

        void onUnReadMessage();
    }
}
