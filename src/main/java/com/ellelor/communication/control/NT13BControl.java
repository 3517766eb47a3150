/*
 * Controls an NT13B device by delegating to an NT13BInsSet built in the constructor from the same
 * context, comms, address, type and callbacks. init reports a connection-state change straight to
 * the incoming callback. getMeasurement forwards to the instruction set, and destroy releases it.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.NT13BInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;

public class NT13BControl implements DeviceControl {
    private static final String TAG = NT13BControl.class.getSimpleName();

    private BaseComm mComm;
    private String mAddress;
    private String mType;
    private NT13BInsSet mNT13BInsSet;
    private Context mContext;
    private BaseCommCallback mBaseCommCallback;
    private InsCallback mInsCallback;
    private CommandCacheControl commandCacheControl;

    public NT13BControl(Context ctx, BaseComm comm, BleComm bleComm,
                        String uid, String address, String type, InsCallback mInsOutCome, BaseCommCallback insIncome) {
        mComm = comm;
        mContext = ctx;
        mAddress = address;
        mType = type;
        this.mBaseCommCallback = insIncome;
        mInsCallback = mInsOutCome;
        mNT13BInsSet = new NT13BInsSet(ctx, comm, bleComm, uid, address, type, mInsOutCome, insIncome);
        // The null error action gives this cache no device-specific error string; getMeasurement
        // calls the instruction set directly and does not use this cache.
        commandCacheControl = new CommandCacheControl(address, type, null);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, commandCacheControl);
    }

    @Override
    public void init() {
        // Calls the callback with the values 1 and 0 and no extra data, without sending anything
        // to the device first.
        mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
    }

    @Override
    public void disconnect() {
        mComm.disconnect(mAddress);
    }

    public void getMeasurement() {
        mNT13BInsSet.getMeasurement();
    }

    @Override
    public void destroy() {
        // The null check makes a second destroy skip the release. After destroy, getMeasurement
        // and disconnect must not be called, since mNT13BInsSet and mComm are then null.
        if (mNT13BInsSet != null) {
            mNT13BInsSet.destroy();
        }
        mNT13BInsSet = null;
        mContext = null;
        mComm = null;
    }

}
