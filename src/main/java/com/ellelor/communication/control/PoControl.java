/*
 * Controls a Po device. The constructor builds the PoInsSet and registers a command cache for the
 * address with error action "error_po". Most requests wrap an instruction-set call in a
 * CommandCacheInterface and hand it to that cache, together with the actions that end the request.
 * The limit is either 4500 or -1, which the helper names mark as no timeout. When insSet has been
 * released by destroy, the request is not queued; an "Invalid state." error 101 goes to
 * insCallback instead.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.PoInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is about Po device process control
 * 类说明：Po设备的进程控制
 */
public class PoControl implements DeviceControl {
    /**
     * 设备类型
     */
    private final String deviceType;

    /**
     * This same instance is also stored in the shared manager's map under the address.
     */
    private CommandCacheControl commandCache;
    /**
     * 回调设备消息
     */
    private BaseCommCallback commCallback;
    /**
     * 指令集
     */
    private PoInsSet insSet;
    private String mac;

    private BaseComm comm;

    private InsCallback insCallback;

    /**
     * The Context is only passed on to PoInsSet; this class keeps no reference to it.
     */
    public PoControl(Context mContext, BaseComm mBaseComm, BleComm mBleComm, String username, String address, String type, InsCallback mInsCallback, BaseCommCallback mBaseCommCallback) {
        this.deviceType = type;
        this.comm = mBaseComm;
        this.mac = address;
        this.insCallback = mInsCallback;
        this.commCallback = mBaseCommCallback;
        insSet = new PoInsSet(mContext, mBaseComm, mBleComm, username, address, type, mInsCallback, mBaseCommCallback);
        // "error_po" is the cache's error action, and it is also listed as an ending action in
        // each queued request below.
        commandCache=new CommandCacheControl(address, deviceType, "error_po");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address,commandCache);

    }


    /**
     * 对设备进行连接
     */
    @Override
    public void init() {
        // As in TS28BControl, init does no device exchange and reports the fixed values 1 and 0
        // straight away.
        this.commCallback.onConnectionStateChange(this.mac, this.deviceType, 1, 0, null);
    }

    /**
     * 检查是否可执行
     **/
    private void commandExecutesTimeout(CommandCacheInterface cacheInterface, String first, String... another) {
        // The list holds first followed by every extra action. For example, ("battery_po",
        // "error_po") gives ["battery_po", "error_po"]. The initial capacity of 1 only sizes the
        // list at creation; it grows as needed.
        List<String> datas = new ArrayList<>(1);
        datas.add(first);
        datas.addAll(Arrays.asList(another));
        // The cache receives the listener rather than running the instruction itself, so when
        // insSet is actually called is left to the cache.
        commandCache.commandExecuteInsSet(datas, 4500L, cacheInterface);
    }


    /**
     * 检查是否可执行
     */
    private void commandExecuteNoTimeout(CommandCacheInterface cacheInterface, String first, String... another) {
        List<String> datas = new ArrayList<>(1);
        datas.add(first);
        datas.addAll(Arrays.asList(another));
        // This is the same as commandExecutesTimeout except that the limit is -1.
        commandCache.commandExecuteInsSet(datas, -1L, cacheInterface);
    }

    /*
       * 上报状态错误
       */
    private void commandExecuteError() {
        JSONObject object = new JSONObject();
        try {
            // The payload is {"error_num":101,"description":"Invalid state."}, sent under action
            // "error_po".
            object.put("error_num", 101);
            object.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.insCallback.onNotify(this.mac, this.deviceType, "error_po", object.toString());
    }


    /**
     * 获取电池电量
     */
    public void getBattery() {

        if (this.insSet != null) {
            CommandCacheInterface cacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The anonymous listener reads the field insSet when it runs, not a value
                    // captured at queue time.
                    insSet.getBattery();
                }
            };
            // The battery request has no time limit. It ends on "battery_po" or "error_po".
            commandExecuteNoTimeout(cacheInterface, "battery_po","error_po");
        } else {
            commandExecuteError();
        }

    }

    /**
     * 获取设备特性
     */
    public void getFeatures() {
        // Features are requested directly, not through the cache and with no null guard, so this
        // must be called before destroy.
        this.insSet.getFeatures();
    }


    /**
     * 获取Po设备的点检模式的数据
     */
    public void getSpotCheck() {
        if (this.insSet != null) {
            CommandCacheInterface cacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getSpotCheck();
                }
            };
            // The spot check uses the 4500 limit and ends on "spot_check_cpo" or "error_po".
            commandExecutesTimeout(cacheInterface, "spot_check_cpo", "error_po");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 获取Po设备的连续测量模式的数据
     */
    public void getContinuous() {

        if (this.insSet != null) {
            CommandCacheInterface cacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getContinuous();
                }
            };
            commandExecutesTimeout(cacheInterface, "continuous_cpo","error_po");
        } else {
            commandExecuteError();
        }

    }

    /**
     * 获取Po设备的记录数据
     */
    public void getRecord() {

        if (this.insSet != null) {
            CommandCacheInterface cacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getRecord();
                }
            };
            // This waits on the same completion action as getContinuous.
            commandExecutesTimeout(cacheInterface, "continuous_cpo","error_po");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 断开与设备的连接
     */
    @Override
    public void disconnect() {
        // Only the link is closed; insSet and the registered cache are left as they are.
        this.comm.disconnect(this.mac);
    }

    /**
     * 销毁操作
     */
    @Deprecated
    @Override
    public void destroy() {
        // After this, queued requests report error 101 instead of reaching the device. comm and
        // the cache stay set.
        if (this.insSet != null) {
            this.insSet.destroy();
            this.insSet = null;
        }
    }


}
