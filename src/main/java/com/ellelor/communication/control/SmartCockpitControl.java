/*
 * Wraps control of one smart cockpit device, identified by its MAC. The constructor forwards that
 * device's events to the InsCallback, tagged "SmartCockpit". It also registers a per-MAC command
 * cache with the shared manager, and the measure-mode commands are sent through that cache.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.smartCockpit.SmartCockpitController;

import java.util.Arrays;

public class SmartCockpitControl {

    private static final String logTag = SmartCockpitControl.class.getSimpleName();
    private String mac;
    private InsCallback insCallback;
    private CommandCacheControl commandCacheControl;

    public SmartCockpitControl(String mac, InsCallback insCallback) {
        this.mac = mac;
        this.insCallback = insCallback;
        // mac1 is the MAC the controller reports, and it is passed to onNotify as given rather
        // than this instance's mac.
        DeviceCallback deviceCallback = (mac1, EventMode,data) -> this.insCallback.onNotify(mac1, "SmartCockpit",EventMode,data);
        SmartCockpitController.getInstance().addDeviceCallback(mac, deviceCallback);
        commandCacheControl = new CommandCacheControl(mac, "SmartCockpit", "action_error");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    /**
     * set the measure mode
     */
    public void setMeasureMode(SmartCockpitProfile.MEASURE_MODE mode) {
        // The listed actions are the replies that end this command: the mode acknowledgement, a
        // device error or a communication timeout; 4500L is the wait limit given to the cache.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_set_measure_mode", "action_error", "action_communication_timeout"), 4500L, () -> {
            SmartCockpitController.getInstance().setMeasureMode(mac, mode);
        });
    }

    /**
     * Get current measure mode
     */
    public void getMeasureMode() {
        // This uses the same error, timeout and wait limit as setMeasureMode, but the get-mode
        // reply ends it.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_get_measure_mode", "action_error", "action_communication_timeout"), 4500L, () -> {
            SmartCockpitController.getInstance().getMeasureMode(mac);
        });
    }

    public void destroy() {
    }

    public void disconnect() {
        SmartCockpitController.getInstance().disconnect(mac);
    }
}
