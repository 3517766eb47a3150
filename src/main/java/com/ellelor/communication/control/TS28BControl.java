/*
 * Controls a TS28B device through a TS28BInsSet built in the constructor, with a command cache
 * registered in the manager under the device address. init only reports the connection through the
 * base callback, and getMeasurement calls the instruction set directly. destroy releases the
 * instruction set and drops the references.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.TS28BInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;

/**
 * TS28B 设备控制类
 */

public class TS28BControl implements DeviceControl {

    private final String TAG = "TS28BControl";

    private Context mContext;

    private BaseComm mComm;

    private String mAddress;

    private String mType;

    /**
     * The field shares its name with its type; in the constructor, new TS28BInsSet still names the
     * class because a new expression takes a type.
     */
    private TS28BInsSet TS28BInsSet;

    private BaseCommCallback mBaseCommCallback;

    private InsCallback mInsCallback;

    private CommandCacheControl commandCacheControl;

    public TS28BControl(Context context, BaseComm comm, BleComm bleComm, String sdkUserName, String address, String type, InsCallback callback, BaseCommCallback baseCommCallback) {
        super();
        mComm = comm;
        mContext = context;
        mAddress = address;
        mType = type;
        mBaseCommCallback = baseCommCallback;
        mInsCallback = callback;
        TS28BInsSet = new TS28BInsSet(context, comm, bleComm, sdkUserName, address, type, callback, baseCommCallback);
        // Unlike the PT3SBT control, no error action is given to this cache.
        commandCacheControl = new CommandCacheControl(address, type, null);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, commandCacheControl);
    }

    @Override
    public void init() {
        // report the device as connected straight away
        mBaseCommCallback.onConnectionStateChange(mAddress,
                mType,
                1,
                0,
                null);
    }

    @Override
    public void disconnect() {
        mComm.disconnect(mAddress);
    }

    @Override
    public void destroy() {
        if (TS28BInsSet != null) {
            TS28BInsSet.destroy();
        }
        TS28BInsSet = null;
        mContext = null;
        mComm = null;
    }

    private void getBattery() {
        TS28BInsSet.getBattery();
    }

    /**
     * Goes straight to the instruction set without the command cache, so no wait list or timeout
     * applies.
     */
    public void getMeasurement() {
        TS28BInsSet.getMeasurement();
    }
}
