/*
 * Forwards each frame to the one attached NewDataCallback; a later attach replaces it, and frames
 * arriving while none is attached are dropped.
 */
package com.ellelor.communication.base.comm;

public class DataNotifyImpl implements DataNotify {

    private NewDataCallback callback;

    @Override
    public void attach(NewDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] data) {
        if (callback != null) {
            callback.haveNewData(what, stateId, data);
        }
    }
}
