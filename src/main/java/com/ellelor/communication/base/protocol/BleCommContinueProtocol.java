package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

/**
 * Protocol of the standard GATT devices (thermometer, oximeter, scales): there is no framing, each
 * characteristic value goes to the command set as it is, with its UUID.
 */
public class BleCommContinueProtocol implements BaseCommProtocol {

    private BaseComm mBaseComm;
    private String mAddress;
    private NewDataCallback mNewDataCallback;

    public BleCommContinueProtocol(BaseComm comm, String address, NewDataCallback callback) {
        this.mBaseComm = comm;
        this.mAddress = address;
        this.mNewDataCallback = callback;
        // The link routes values by address; destroy() removes this registration again.
        mBaseComm.addCommNotify(address, this);
    }

    /**
     * A value read or notified, or null when the link has enabled the characteristic's
     * notifications.
     */
    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
        // Read once into a local, so a destroy() between the check and the call cannot null it.
        NewDataCallback callback = mNewDataCallback;
        if (callback != null) {
            callback.haveNewDataUuid(uuid, data);
        }
    }

    @Override
    public void setInsSet(NewDataCallback callback) {
        this.mNewDataCallback = callback;
    }

    /**
     * The write and frame methods are no-ops: this protocol only passes values up.
     */
    @Override
    public void packageData(String mac, byte[] data) {

    }

    @Override
    public void packageData(byte[] data) {

    }

    @Override
    public void packageDataAsk(byte[] data) {

    }

    @Override
    public void packageDataFinish() {

    }

    @Override
    public void unPackageData(byte[] data) {

    }

    @Override
    public boolean isIdentified() {
        return false;
    }

    @Override
    public void destroy() {
        // A second destroy() finds mBaseComm null and does nothing.
        if (mBaseComm != null) {
            mBaseComm.removeCommNotify(mAddress);
        }
        mBaseComm = null;
        mNewDataCallback = null;
    }
}
