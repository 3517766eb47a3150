/*
 * Controls a Pt3sbt device: a thermometer with time, unit, battery, history and factory-data
 * requests. The constructor creates the upgrade handler bound to this object, the Pt3sbtInsSet,
 * and a command cache with error action "action_error_pt3sbt", registered for the address. Unlike
 * the Po control, init sends an identify command to the device. Each request queues a listener
 * with limit 4500 that ends on its own action or the error action. When insSet is null, error 101
 * is reported instead. mac, insSet and commandCache are package-private so that
 * Pt3sbtUpDeviceControl can read and change them directly.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.Pt3sbtInsSet;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is about pt3 process control
 * 类说明：pt3设备的进程控制
 */
public class Pt3sbtControl implements DeviceControl {
    /**
     * 设备类型
     */
    private final String deviceType;
    /**
     * MAC地址
     */
    String mac;
    /**
     * 指令集
     */
    Pt3sbtInsSet insSet;
    /**
     * 通信类
     */
    private BaseComm comm;
    /**
     * 回调设备消息
     */
    private InsCallback insCallback;
    /**
     * queue.缓冲
     */
    CommandCacheControl commandCache;

    /**
     * This is created in the constructor and returned by getUpDeviceControl; it is the same
     * instance for the life of this control.
     */
    public UpDeviceControl mUpDeviceControl = null;

    /**
     * 构造方法初始化
     */
    public Pt3sbtControl(String username, Context mContext,
                  String accessoryFirm, BaseComm pt3sbtComm, String address,
                  String type, BaseCommCallback mCommCallback,
                  InsCallback insCallback) {
        // The handler is created while this constructor is still running. Its constructor only
        // stores the reference, so the fields not yet set here are not read.
        this.mUpDeviceControl = new Pt3sbtUpDeviceControl(this);
        this.deviceType = type;
        this.comm = pt3sbtComm;
        this.mac = address;
        this.insCallback = insCallback;
        // The argument order differs from PoInsSet: username comes first, and the accessory
        // firmware string is passed through.
        insSet = new Pt3sbtInsSet(username, mContext, this.comm, address,
                accessoryFirm, type, mCommCallback, insCallback);

        commandCache = new CommandCacheControl(address, deviceType,
                "action_error_pt3sbt");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address,
                commandCache);
    }

    /**
     * 检查是否可执行
     */
    private void commandExecutesTimeOut(
            CommandCacheInterface commandCacheInterface, String first,
            String... another) {
        // For example, ("action_set_time", "action_error_pt3sbt") gives a two-item list with the
        // request's own action first.
        List<String> datas = new ArrayList<String>(1);
        datas.add(first);
        datas.addAll(Arrays.asList(another));
        // Every request in this class uses the 4500 limit; there is no untimed variant here.
        commandCache.commandExecuteInsSet(datas, 4500L,
                commandCacheInterface);
    }

    /*
     * 上报状态错误
     */
    private void commandExecuteError() {
        JSONObject object = new JSONObject();

        try {
            // The payload uses the key "error_number": {"error_number":101,"description":"Invalid
            // state."}, sent under "action_error_pt3sbt".
            object.put("error_number", 101);
            object.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        insCallback.onNotify(mac, deviceType, "action_error_pt3sbt",
                object.toString());

    }

    /**
     * 认证设备
     */
    @Override
    public void init() {
        // identify is sent directly, without the cache or a null guard, so init must run before
        // destroy.
        insSet.identify();
    }

    /**
     * 设置温度计时间
     */
    public void setTime() {
        if (insSet != null) {
            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.setTime();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_set_time", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 获取温度计剩余电量
     */
    public void getBattery() {
        if (this.insSet != null) {
            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getBattery();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_get_battery", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 设置温度计单位
     */
    public void setUnit(final Pt3sbtProfile.PT3SBT_UNIT unit) {
        // unit is final so the anonymous listener can capture it for use when the cache runs it.
        if (this.insSet != null) {
            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Centigrade maps to 1, and any other value, null included, maps to 2, because
                    // == on an enum reference is null-safe.
                    if (unit == Pt3sbtProfile.PT3SBT_UNIT.Centigrade) {
                        insSet.setUnit(1);
                    } else {
                        insSet.setUnit(2);
                    }
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_set_unit", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 获取温度计单位
     */
    public void getUnit() {
        if (this.insSet != null) {

            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getUnit();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_get_unit", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 获取温度计历史数据个数
     */
    public void getHistoryCount() {
        if (this.insSet != null) {
            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // The count request ends on "action_get_history_count" or the error action.
                    insSet.getHistoryCount();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_get_history_count", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 获取温度计历史数据
     */
    public void getHistoryData() {
        if (this.insSet != null) {

            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getHistoryData();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_get_history_data", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 删除温度计历史数据
     */
    public void deleteHistory() {
        if (insSet != null) {
            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    // Deletion ends on "action_delete_history_data" or the error action.
                    insSet.deleteHistory();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_delete_history_data", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * Same queued pattern as the other requests, ending on "action_get_factory_data" or the error
     * action.
     */
    public void getFactoryData() {
        if (insSet != null) {
            CommandCacheInterface commandCacheInterface = new CommandCacheInterface() {
                @Override
                public void commandListener() {
                    insSet.getFactoryData();
                }
            };
            commandExecutesTimeOut(commandCacheInterface,
                    "action_get_factory_data", "action_error_pt3sbt");
        } else {
            commandExecuteError();
        }
    }

    /**
     * 断开连接
     */
    @Override
    public void disconnect() {
        // This uses the current mac field, which Pt3sbtUpDeviceControl.setCurrentMac can change.
        comm.disconnect(this.mac);
    }

    /**
     * 释放指令集
     */
    @Deprecated
    @Override
    public void destroy() {
        // Only the reference is dropped; insSet.destroy is not called here, unlike in PoControl.
        // Afterwards, requests report error 101 and isUpgradeState returns false.
        if (this.insSet != null) {
            this.insSet = null;
        }
    }

    public UpDeviceControl getUpDeviceControl() {
        return this.mUpDeviceControl;
    }


}
