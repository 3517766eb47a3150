/*
 * Wraps one BP-300CV blood pressure monitor, identified by its MAC, behind command methods routed
 * through a CommandCacheControl. The constructor registers a DeviceCallback with the shared
 * Bp300CvController that forwards events for this MAC to the InsCallback tagged "BP-300CV". It
 * then stores the cache in the manager's map under the same MAC. Each command, covering identity,
 * battery, function info, voice settings, memory by group and the three-measurement interval,
 * gives the cache its reply action together with "error_bp" and "action_communication_timeout",
 * the value 4500L and a lambda that performs the controller call. Only disconnect skips the cache.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.command.bp300cv.Bp300CvMessageKey;
import com.ellelor.sdk.constants.MemoryDataGroupNumberBp300Cv;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.bp300cv.Bp300CvController;

import java.util.Arrays;

public class Bp300CvControl {

    private static final String TAG = Bp300CvControl.class.getSimpleName();
    private String mDeviceMac;
    private InsCallback mInsCallback;
    private CommandCacheControl commandCacheControl;


    /**
     * Creating another instance for the same MAC puts a new cache into commandCacheControlMap
     * under that key. The callback lambda adds the model name that onNotify expects.
     */
    public Bp300CvControl(String deviceMac, InsCallback insCallback) {
        this.mDeviceMac = deviceMac;
        this.mInsCallback = insCallback;
        DeviceCallback deviceCallback = (mac, action, message) -> mInsCallback.onNotify(mac, "BP-300CV", action, message);
        Bp300CvController.getInstance().addDeviceCallback(deviceMac, deviceCallback);
        commandCacheControl = new CommandCacheControl(deviceMac, "BP-300CV", "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceMac,commandCacheControl);
    }

    public void getIdps() {
        // The lambda holds back the controller call until the cache runs it. The error key in the
        // list matches the one given to the cache's constructor.
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300CvMessageKey.ACTION_IDPS_BP300, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getIdps(mDeviceMac);
        });
    }

    public void getBattery() {
        // The reply action here is "battery_bp", not the "action_battery" key that the BP-300CL
        // wrapper waits on.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("battery_bp", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getBattery(mDeviceMac);
        });
    }

    public void deleteMemoryData(MemoryDataGroupNumberBp300Cv group) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_delete_memory_data", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().deleteMemoryData(mDeviceMac, group);
        });
    }

    public void getFunctionInfo() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("function_info_bp", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getFunctionInfo(mDeviceMac);
        });
    }

    public void getLanAndVolume() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300CvMessageKey.ACTION_GET_VOICE_SETTING, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getLanAndVolume(mDeviceMac);
        });
    }

    /**
     * The lambda captures land and volume and passes them unchanged to the controller when the
     * cache runs it. No range check happens in this method.
     */
    public void setLanAndVolume(int land, int volume) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300CvMessageKey.ACTION_SET_VOICE_SETTING, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().setLanAndVolume(mDeviceMac, land, volume);
        });
    }

    public void getMemoryCount(MemoryDataGroupNumberBp300Cv group) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_count", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getMemoryCountWithUserID(mDeviceMac, group);
        });
    }

    /**
     * Uses getMemoryDataWithUserID with the group, while the BP-300CL wrapper calls getMemoryData.
     */
    public void getMemoryData(MemoryDataGroupNumberBp300Cv group) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_memory_data", "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getMemoryDataWithUserID(mDeviceMac, group);
        });

    }

    public void getThreeMeasurementInterval() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300CvMessageKey.ACTION_THREE_MEASUREMENT_INTERVAL, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().getThreeMeasurementInterval(mDeviceMac);
        });

    }

    /**
     * The lambda captures minuter and passes it as is to setThreeMeasurementInterval.
     */
    public void setThreeMeasurementInterval(int minuter) {
        commandCacheControl.commandExecuteInsSet(Arrays.asList(Bp300CvMessageKey.ACTION_SET_THREE_MEASUREMENT_INTERVAL, "error_bp", "action_communication_timeout"), 4500L, () -> {
            Bp300CvController.getInstance().setThreeMeasurementInterval(mDeviceMac, minuter);
        });
    }

    /**
     * Calls the controller directly instead of going through commandExecuteInsSet.
     */
    public void disconnect() {
        Bp300CvController.getInstance().disconnect(mDeviceMac);
    }

    public void destroy() {
    }
}
