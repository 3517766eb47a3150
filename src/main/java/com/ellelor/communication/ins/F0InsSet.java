package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * Firmware command set of the AM3 and AM3S (header 0xF0): the upgrade commands of IdentifyIns, on
 * the protocol the tracker's AaInsSet set up. It receives the device's frames while the control
 * has lent it the protocol (borrowComm).
 */
public class F0InsSet extends IdentifyIns implements NewDataCallback, GetBaseCommProtocolCallback {

    private final BaseCommProtocol protocol;

    public F0InsSet(BaseCommProtocol protocol, Context context, String mac, String type,
                    InsCallback insCallback, BaseComm comm) {
        this.protocol = protocol;
        // The protocol passed in is shared, not new, so upgrade frames go over the link the
        // tracker already set up.
        setInsSetCallback(insCallback, mac, type, comm, protocol, context);
    }

    @Override
    public BaseCommProtocol getBaseCommProtocol() {
        return protocol;
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] data) {
        // Every frame goes to the upgrade handler unchanged, since this set has no commands of its
        // own.
        haveNewDataForUpgrade(what, stateId, data);
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }
}
