/*
 * Drives a TS28B-type device. The constructor builds the TS28BInsSet and registers a command cache
 * for the address in the shared manager's commandCacheControlMap. Requests go straight to the
 * instruction set, not through that cache. destroy releases the instruction set and clears the
 * context and connection references, so it must come after any other call.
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

public class TS28BControl implements DeviceControl {

    private final String tag = "TS28BControl";
    private Context context;
    private BaseComm comm;
    private BaseCommCallback commCallback;
    private InsCallback insCallback;
    private TS28BInsSet insSet;
    private String mac;
    private String deviceType;
    private CommandCacheControl commandCache;

    /**
     * 构造方法，初始化数据
     **/
    public TS28BControl(Context mContext, BaseComm mBassComm, BleComm mBleComm,
                 String username, String address, String type,
                 InsCallback mInsCallback, BaseCommCallback mBaseCommCallback) {
        this.comm = mBassComm;
        this.context = mContext;
        this.mac = address;
        this.deviceType = type;
        this.commCallback = mBaseCommCallback;
        this.insCallback = mInsCallback;
        this.insSet = new TS28BInsSet(context, mBassComm, mBleComm, username, address, type, mInsCallback, mBaseCommCallback);
        // Unlike PoControl and Pt3sbtControl, no error action name is given to the cache; the
        // third argument is null.
        this.commandCache = new CommandCacheControl(address, type, null);
        // The map is keyed by address, so a later control for the same address stores its own
        // cache under the same key.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, commandCache);


    }

    /**
     * 设备连接
     **/
    @Override
    public void init() {
        // init does no device exchange. It reports the fixed values 1 and 0 to the connection
        // callback at once.
        this.commCallback.onConnectionStateChange(this.mac, this.deviceType,
                1, 0, null);
    }

    /**
     * 设备断开连接
     **/
    @Override
    public void disconnect() {
        // This goes through comm by MAC, so it must run before destroy, which sets comm to null.
        this.comm.disconnect(this.mac);
    }

    /**
     * 释放资源
     **/
    @Override
    public void destroy() {
        // The instruction set is released first. Then context and comm are dropped, while both
        // callbacks and the registered cache stay in place.
        if (this.insSet != null) {
            this.insSet.destroy();
        }
        this.insSet = null;
        this.context = null;
        this.comm = null;

    }

    /**
     * 获取设备的测量数值
     **/
    public void getMeasurement() {

        // This is sent directly, with no queueing or null guard, so it is only valid between
        // construction and destroy.
        insSet.getMeasurement();
    }

}
