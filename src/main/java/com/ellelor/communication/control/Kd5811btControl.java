/*
 * Drives one KD-5811BT device, addressed by its MAC, through the shared Kd5811BtController
 * singleton. The constructor registers a callback that relays each controller event to the
 * caller's InsCallback with the model name added. It also creates a CommandCacheControl and stores
 * it under the MAC in the device manager's map. Each command method then gives that cache the
 * actions to wait for and a deferred controller call, so the constructor must run before any
 * command.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.kd5811bt.Kd5811BtController;

import java.util.Arrays;
import java.util.List;

public class Kd5811btControl {

    private static final String TAG = Kd5811btControl.class.getSimpleName();

    private CommandCacheControl commandCacheControl;
    private String mDeviceMac;
    private InsCallback mInsCallback;

    public Kd5811btControl(String mac, InsCallback insCallback) {
        mDeviceMac = mac;
        mInsCallback = insCallback;
        // The controller passes only mac, action and message; the lambda inserts the fixed model
        // string as the second argument of onNotify.
        DeviceCallback deviceCallback = (deviceMac, action, message) -> mInsCallback.onNotify(deviceMac, "KD-5811BT", action, message);
        Kd5811BtController.getInstance().addDeviceCallback(mac, deviceCallback);
        // The third argument names error_bp as this cache's error action, the same string each
        // command lists among its awaited actions.
        commandCacheControl = new CommandCacheControl(mac, "KD-5811BT", "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    public void setTime(boolean is24Hour) {
        // Each command lists its own reply action first, then error_bp and the communication
        // timeout action. It passes the value 4500 and a lambda that issues the controller call
        // only when the cache runs it.
        List<String> inList = Arrays.asList("action_set_time", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kd5811BtController.getInstance().setTime(mDeviceMac, is24Hour));
    }

    public void getFunctionInfo() {
        List<String> inList = Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kd5811BtController.getInstance().getFunctionInfo(mDeviceMac));
    }

    public void getMemoryCount(MemoryDataGroupNumber memoryDataGroupNumber) {
        List<String> inList = Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout");
        // The group selector is captured by the lambda and handed to the WithUserID controller
        // call, so the memory count is read for that group only.
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kd5811BtController.getInstance().getMemoryCountWithUserID(mDeviceMac, memoryDataGroupNumber));
    }

    public void getMemoryData(MemoryDataGroupNumber memoryDataGroupNumber) {
        List<String> inList = Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kd5811BtController.getInstance().getMemoryDataWithUserID(mDeviceMac, memoryDataGroupNumber));
    }

    public void deleteMemoryData(MemoryDataGroupNumber memoryDataGroupNumber) {
        List<String> inList = Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(inList, 4500L, () -> Kd5811BtController.getInstance().deleteMemoryData(mDeviceMac, memoryDataGroupNumber));
    }

    public void disconnect() {
        Kd5811BtController.getInstance().disconnect(mDeviceMac);
    }

    public void destroy() {

    }


}
