package com.ellelor.communication.base.comm;

/**
 * Hands unpacked frames on to the attached command set.
 */
public interface DataNotify {

    void attach(NewDataCallback callback);

    /**
     * DataNotifyImpl drops the frame when nothing is attached.
     */
    void haveNewData(int what, int stateId, byte[] data);
}
