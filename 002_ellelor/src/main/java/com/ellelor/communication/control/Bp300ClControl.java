package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.command.bp300cl.Bp300ClMessageKey;
import com.ellelor.sdk.constants.MemoryDataGroupNumberBp300Cv;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;

import java.util.Arrays;
import java.util.List;

/**
 * Control for a BP-300CL. Every command runs through a per-mac CommandCacheControl with a 4500 ms
 * timeout, and results come back through the device callback registered in the constructor.
 */
public class Bp300ClControl {

    private String mac;
    private CommandCacheControl commandCacheControl;
    private InsCallback insCallback;

    /**
     *  The construction function of Bp300ClControl
     * @param address BP-300CL device mac address
     * @param insCallback  callback to App
     */
    public Bp300ClControl(String address, InsCallback insCallback) {
        mac = address;
        this.insCallback = insCallback;

        // The controller callback carries no model, so "BP-300CL" is filled in here before the
        // message reaches the app.
        DeviceCallback mDeviceCallback = (mac1, type, message) -> insCallback.onNotify(mac1, "BP-300CL", type, message);
        Bp300ClController.getInstance().addDeviceCallback(address, mDeviceCallback);

        commandCacheControl = new CommandCacheControl(mac, "BP-300CL", "error_bp");
        // Registering under the mac makes this cache the one the manager finds for the device. A
        // second control for the same mac replaces the earlier entry.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    /**
     * Empty: the device callback and the map entry added in the constructor are left in place.
     */
    public void destroy() {

    }

    /**
     *  send the command of get device battery
     */
    public void getBattery() {

        // A command is settled when any of these actions arrives: its own result, "error_bp", or
        // the communication timeout. Every command here follows that pattern.
        List actionList = Arrays.asList("action_battery",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().getBattery(mac));
    }

    /**
     *  send the command of getting device idps
     */
    public void getIdps() {
        List actionList = Arrays.asList(Bp300ClMessageKey.ACTION_IDPS_BP300CL,
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().getIdps(mac));
    }

    /**
     *  send the command of getting device function info
     */
    public void getFunctionInfo() {
        List actionList = Arrays.asList("function_info_bp",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().getFunctionInfo(mac));
    }

    /**
     *  send the command of getting the count of the cached memory data
     * @param memoryDataGroupNumber {@link MemoryDataGroupNumberBp300Cv}
     */
    public void getMemoryCount(MemoryDataGroupNumberBp300Cv memoryDataGroupNumber) {
        List actionList = Arrays.asList("action_get_memory_count",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().getMemoryCountWithUserID(mac, memoryDataGroupNumber));
    }

    /**
     *  send the command of getting the cached memory data
     * @param memoryDataGroupNumber {@link MemoryDataGroupNumberBp300Cv}
     */
    public void getMemoryData(MemoryDataGroupNumberBp300Cv memoryDataGroupNumber) {
        List actionList = Arrays.asList("action_get_memory_data",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().getMemoryData(mac, memoryDataGroupNumber));
    }

    /**
     *  send the command of getting the latest memory data
     */
    public void getLatestMemoryData() {
        List actionList = Arrays.asList(Bp300ClMessageKey.ACTION_GET_LATEST_MEMORY_DATA,
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().getLatestMemoryData(mac));
    }
    /**
     *  send the command of delete the memory data
     * @param memoryDataGroupNumberBp300Cv {@link MemoryDataGroupNumberBp300Cv}
     */
    public void finishGetMemoryData(MemoryDataGroupNumberBp300Cv memoryDataGroupNumberBp300Cv) {
        // The name says "finish", but the action waited for is "action_delete_memory_data", so the
        // app gets the delete result here.
        List actionList = Arrays.asList("action_delete_memory_data",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300ClController.getInstance().finishGetMemoryData(mac, memoryDataGroupNumberBp300Cv));
    }

    /**
     * Bypasses the command cache, so it is not queued behind commands still pending.
     */
    public void disconnect() {
        Bp300ClController.getInstance().disconnect(mac);
    }
}
