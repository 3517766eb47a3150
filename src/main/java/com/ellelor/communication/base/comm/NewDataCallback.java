package com.ellelor.communication.base.comm;

/**
 * Receives the unpacked frames of a device: haveNewData for framed commands, haveNewDataUuid for
 * the raw value of a standard GATT characteristic.
 */
public interface NewDataCallback {

    /**
     * DataNotifyImpl passes its arguments through unchanged.
     */
    void haveNewData(int what, int stateId, byte[] data);

    void haveNewDataUuid(String uuid, byte[] data);
}
