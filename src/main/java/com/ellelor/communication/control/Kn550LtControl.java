/*
 * Wraps the Kn550LtController singleton for one KN-550LT device, addressed by MAC. Construction
 * wires a callback that forwards controller events to the InsCallback with the model string
 * attached. It also stores a CommandCacheControl under the MAC in the iHealthDevicesManager map.
 * Every request method builds a three-entry list of actions to wait for: its reply, error_bp and
 * action_communication_timeout. It passes that list to the cache together with 4500 and a deferred
 * controller call.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.command.kn550lt.Kn550LtMessageKey;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.kn550lt.Kn550LtController;

import java.util.Arrays;
import java.util.List;

public class Kn550LtControl{

    private static final String TAG = Kn550LtControl.class.getSimpleName();

    private CommandCacheControl commandCacheControl;
    private String mDeviceMac;
    private InsCallback mInsCallback;

    public Kn550LtControl(String mac, InsCallback insCallback) {
        mDeviceMac = mac;
        mInsCallback = insCallback;
        // The lambda reads the mInsCallback field when an event arrives, not when the callback is
        // registered.
        DeviceCallback deviceCallback = (deviceMac, action, message) -> mInsCallback.onNotify(deviceMac, "KN-550LT", action, message);
        Kn550LtController.getInstance().addDeviceCallback(mac, deviceCallback);
        commandCacheControl = new CommandCacheControl(mac, "KN-550LT", "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    public void getIdps() {
        // This is the only reply action taken from a Kn550LtMessageKey constant; the other methods
        // spell theirs as literal strings.
        List<String> inList = Arrays.asList(Kn550LtMessageKey.ACTION_IDPS_KN550, "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().getIdps(mDeviceMac));
    }

    public void getBattery() {
        List<String> inList = Arrays.asList("battery_bp", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().getBattery(mDeviceMac));
    }

    public void deleteMemoryData() {
        List<String> inList = Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().deleteMemoryData(mDeviceMac));
    }

    public void getTime() {
        List<String> inList = Arrays.asList("action_get_time", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().getTime(mDeviceMac));
    }

    public void getFunctionInfo() {
        List<String> inList = Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().getFunctionInfo(mDeviceMac));
    }

    /**
     * Unlike the KD-5811BT control, the memory count, data and delete calls take no group argument
     * and pass only the MAC.
     */
    public void getMemoryCount() {
        List<String> inList = Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().getMemoryCount(mDeviceMac));
    }

    public void getMemoryData() {
        List<String> inList = Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kn550LtController.getInstance().getMemoryData(mDeviceMac));
    }

    /**
     * Disconnects through the controller directly, without going through the command cache.
     */
    public void disconnect() {
        Kn550LtController.getInstance().disconnect(mDeviceMac);
    }

    public void destroy() {
        
    }

}
