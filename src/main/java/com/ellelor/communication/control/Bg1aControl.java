/*
 * Drives the device through a Bg1aInsSet built in the constructor. Each device command other than
 * init, disconnect and getStripStatus is routed through a command cache, which is registered in
 * the manager's map under the mac. Each cached command lists its expected result action with the
 * shared error and timeout actions, and uses a timeout value of 4000. init asks the instruction
 * set to identify the device, destroy only disconnects, and getStripStatus reads the instruction
 * set's stripStatus field directly.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.Bg1aInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

public class Bg1aControl implements DeviceControl {
    private String mac;
    private String deviceType;
    private BaseComm baseComm;
    private InsCallback insCallback;
    private Context context;
    private Bg1aInsSet insSet;
    private CommandCacheControl commandCacheControl;

    public Bg1aControl(Context context, BaseComm baseComm, String userName, String mac, String deviceType, InsCallback insCallback, BaseCommCallback baseCommCallback) {
        this.deviceType = deviceType;
        this.context = context;
        this.baseComm = baseComm;
        this.mac = mac;
        this.insCallback = insCallback;
        insSet = new Bg1aInsSet(userName, baseComm, context, mac, deviceType, baseCommCallback, insCallback);
        // The error action argument is null here, while the other command cache construction in
        // this package passes "action_error".
        commandCacheControl = new CommandCacheControl(mac, deviceType, null);
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    @Override
    public void init() {
        if (insSet != null) {
            insSet.identify();
        }
    }

    @Override
    public void disconnect() {
        if (insSet != null) {
            // The disconnect goes through the shared BaseComm by mac, not through the instruction
            // set or the command cache.
            baseComm.disconnect(mac);
        }
    }

    @Override
    public void destroy() {
        disconnect();
    }

    /**
     * 设置测量模式
     *
     * @param measureType 测量模式
     */
    public void setMeasureMode(Bg1aProfile.Bg1aModeType measureType) {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_measure_mode", "action_error", "action_communication_timeout"), 4000, () -> {
                // Any value other than BloodMode, including null, selects mode 1.
                if (measureType == Bg1aProfile.Bg1aModeType.BloodMode) {
                    // 血糖模式
                    insSet.setMeasureMode(0);
                } else {
                    insSet.setMeasureMode(1);
                }

            });
        }
    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo() {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_device_info", "action_error", "action_communication_timeout"), 4000, () -> insSet.getDeviceInfo());
        }
    }

    /**
     * 同步手机时间
     * @param time 时间戳
     */
    public void setDeviceTime(long time) {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_device_time", "action_error", "action_communication_timeout"), 4000, () -> insSet.setDeviceTime(time));
        }
    }

    /**
     * 获取设备记录测量结果
     */
    public void getHistoryData() {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_measure_result_history", "action_error", "action_communication_timeout"), 4000, () -> insSet.getHistoryData());
        }
    }

    /**
     * 删除设备内部存储的测量结果数据
     */
    public void deleteHistoryData() {
        if (insSet != null) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_history_result", "action_error", "action_communication_timeout"), 4000, () -> insSet.deleteHistoryData());
        }
    }

    /**
     * 获取试纸状态
     * @return 试纸状态
     */
    public int getStripStatus(){
        // Read straight from the instruction set without the command cache, so it returns at once
        // and sends nothing to the device.
        return insSet.stripStatus;
    }

}
