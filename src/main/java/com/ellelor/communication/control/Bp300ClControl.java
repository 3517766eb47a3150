/*
 * Wraps one BP-300CL blood pressure monitor, identified by its MAC, behind command methods that go
 * through a CommandCacheControl instead of calling the controller directly. The constructor
 * registers a DeviceCallback with the shared Bp300ClController, so events the controller reports
 * for this MAC are forwarded to the InsCallback tagged "BP-300CL". It then stores its
 * CommandCacheControl in the manager's map under the same MAC. Each command method hands the cache
 * a list of action keys, the value 4500L and a lambda that issues the controller call, so the
 * actual send happens whenever the cache runs that lambda.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.command.bp300cl.Bp300ClMessageKey;
import com.ellelor.sdk.constants.MemoryDataGroupNumberBp300Cv;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.bp300cl.Bp300ClController;

import java.util.Arrays;

public class Bp300ClControl {

    private static final String TAG = Bp300ClControl.class.getSimpleName();
    private String mDeviceMac;
    private InsCallback mInsCallback;
    private CommandCacheControl commandCacheControl;


    /**
     * Creating a second instance for the same MAC puts a new cache into commandCacheControlMap
     * under that key.
     */
    public Bp300ClControl(String deviceMac, InsCallback insCallback) {
        this.mDeviceMac = deviceMac;
        this.mInsCallback = insCallback;
        // The lambda reads mInsCallback, which is already assigned above, each time an event
        // arrives, and adds the model name that onNotify expects.
        DeviceCallback deviceCallback = (mac, action, message) -> mInsCallback.onNotify(mac, "BP-300CL", action, message);
        Bp300ClController.getInstance().addDeviceCallback(deviceMac, deviceCallback);
        commandCacheControl = new CommandCacheControl(deviceMac, "BP-300CL", "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceMac, commandCacheControl);
    }

    public void getBattery() {
        // The key list pairs this command's reply action with "error_bp", the error key the cache
        // was built with, and "action_communication_timeout". The lambda holds back getBattery
        // until the cache runs it. The other command methods follow the same pattern with their
        // own reply action.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_battery", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().getBattery(mDeviceMac);
        });
    }

    public void getIdps() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300ClMessageKey.ACTION_IDPS_BP300CL, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().getIdps(mDeviceMac);
        });

    }

    public void getFunctionInfo() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().getFunctionInfo(mDeviceMac);
        });

    }

    public void getMemoryCount(MemoryDataGroupNumberBp300Cv group) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().getMemoryCountWithUserID(mDeviceMac, group);
        });

    }

    /**
     * Calls the controller's getMemoryData with the group. The BP-300CV wrapper calls
     * getMemoryDataWithUserID instead.
     */
    public void getMemoryData(MemoryDataGroupNumberBp300Cv group) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().getMemoryData(mDeviceMac, group);
        });

    }

    public void getLatestMemoryData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300ClMessageKey.ACTION_GET_LATEST_MEMORY_DATA, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().getLatestMemoryData(mDeviceMac);
        });
    }

    /**
     * Waits on "action_delete_memory_data", even though the controller call is
     * finishGetMemoryData.
     */
    public void finishGetMemoryData(MemoryDataGroupNumberBp300Cv group) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300ClController.getInstance().finishGetMemoryData(mDeviceMac, group);
        });

    }

    /**
     * Calls the controller directly instead of going through commandExecuteInsSet.
     */
    public void disconnect() {
        Bp300ClController.getInstance().disconnect(mDeviceMac);
    }

    public void destroy() {

    }

}
