package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.NewDataCallback;

/**
 * Frames the commands of a command set for its link and unpacks the link's bytes into frames
 * for the command set.
 */
public interface BaseCommProtocol {

    /**
     * mac names the device on a link shared by several; the one-argument form passes no mac.
     */
    void packageData(String mac, byte[] data);

    void packageData(byte[] data);

    /** Sends the acknowledgement of a received frame. */
    void packageDataAsk(byte[] data);

    /** Called by the link when the last write has been delivered. */
    void packageDataFinish();

    void unPackageData(byte[] data);

    /** The raw value of a characteristic, for standard GATT services. */
    void unPackageDataUuid(String uuid, byte[] data);

    /**
     * Replaces the receiver of unpacked frames; null stops delivery.
     */
    void setInsSet(NewDataCallback callback);

    boolean isIdentified();

    void destroy();
}
