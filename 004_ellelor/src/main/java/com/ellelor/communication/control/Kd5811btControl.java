/*
 * Drives a KD-5811BT monitor by passing each request through a per-device CommandCacheControl to
 * the shared Kd5811BtController singleton, keyed by MAC. Results come back through a
 * DeviceCallback registered with the controller, which forwards them to insCallback under the
 * fixed name "KD-5811BT". Every queued command lists its own action type plus error_bp and
 * action_communication_timeout and uses a 4500 timeout value; disconnect goes to the controller
 * directly.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.util.Arrays;

public class Kd5811btControl {

    private static final String TAG = Kd5811btControl.class.getSimpleName();

    private String mac;
    private InsCallback insCallback;
    private CommandCacheControl commandCacheControl;

    public Kd5811btControl(String mac, InsCallback insCallback) {
        this.mac = mac;
        this.insCallback = insCallback;
        // The callback reports the MAC the controller passes in, not the field, and always uses
        // the fixed device name.
        DeviceCallback deviceCallback = (deviceMac, type, result) -> this.insCallback.onNotify(deviceMac, "KD-5811BT", type, result);
        Kd5811BtController.getInstance().addDeviceCallback(mac, deviceCallback);
        // Unlike Bp5sControl, a non-null third argument, "error_bp", is given here.
        commandCacheControl = new CommandCacheControl(mac, "KD-5811BT", "error_bp");
        // Registered under the MAC so the manager can reach this device's command queue by
        // address.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    public void setTime(boolean is24Hour) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_time", "error_bp",
                "action_communication_timeout"), 4500, () -> Kd5811BtController.getInstance().setTime(mac, is24Hour));
    }

    public void getFunctionInfo() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp",
                "action_communication_timeout"), 4500, () -> Kd5811BtController.getInstance().getFunctionInfo(mac));
    }

    /**
     * The group number selects which stored memory group is counted; the same kind of value
     * selects the group read or deleted below.
     */
    public void getMemoryCount(MemoryDataGroupNumber memoryDataGroupNumber) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_count", "error_bp",
                "action_communication_timeout"), 4500, () -> Kd5811BtController.getInstance().getMemoryCountWithUserID(mac, memoryDataGroupNumber));
    }

    public void getMemoryData(MemoryDataGroupNumber memoryDataGroupNumber) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_data", "error_bp",
                "action_communication_timeout"), 4500, () -> Kd5811BtController.getInstance().getMemoryDataWithUserID(mac, memoryDataGroupNumber));
    }

    public void deleteMemoryData(MemoryDataGroupNumber memoryDataGroupNumber) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_memory_data", "error_bp",
                "action_communication_timeout"), 4500, () -> Kd5811BtController.getInstance().deleteMemoryData(mac, memoryDataGroupNumber));
    }

    public void disconnect() {
        // Not queued, so it runs even while a cached command is pending.
        Kd5811BtController.getInstance().disconnect(mac);
    }

    public void destroy() {

    }
}
