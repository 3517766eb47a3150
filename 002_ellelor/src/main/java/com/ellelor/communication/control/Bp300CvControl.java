/*
 * Drives one BP-300CV device, identified by its MAC address, for the app. The constructor
 * registers a callback with the shared Bp300CvController that relays device messages to the
 * InsCallback under the type "BP-300CV". It also creates a CommandCacheControl and puts it in the
 * manager's map under the same MAC. Each command method gives that cache a list of action names, a
 * 4500 ms timeout and a lambda that sends the request through the controller. Results reach the
 * app only through the callback, never as return values.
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
import java.util.List;

public class Bp300CvControl {

    private String mac;
    private CommandCacheControl commandCacheControl;
    private InsCallback insCallback;

    public Bp300CvControl(String address, InsCallback insCallback) {
        mac = address;
        this.insCallback = insCallback;

        // The relay reports the mac1 the controller passes in, not the captured field, and tags
        // every message with the fixed type "BP-300CV".
        DeviceCallback mDeviceCallback = (mac1, type, message) ->
                insCallback.onNotify(mac1, "BP-300CV", type, message);
        Bp300CvController.getInstance().addDeviceCallback(address, mDeviceCallback);

        commandCacheControl = new CommandCacheControl(mac, "BP-300CV", "error_bp");
        // Putting the cache in the manager's map keyed by mac makes it reachable outside this
        // object, which holds the same instance in its own field.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    public void destroy() {

    }

    public void getIdps() {

        // The three-entry list pairs the reply action this command expects with "error_bp" and
        // "action_communication_timeout"; every command method below uses this pattern with the
        // same 4500 ms value.
        List actionList = Arrays.asList(Bp300CvMessageKey.ACTION_IDPS_BP300,
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getIdps(mac));
    }

    public void getBattery() {
        List actionList = Arrays.asList("battery_bp",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getBattery(mac));
    }

    public void deleteMemoryData(MemoryDataGroupNumberBp300Cv memoryDataGroupNumberBp300Cv) {
        List actionList = Arrays.asList("action_delete_memory_data",
                "error_bp",
                "action_communication_timeout");
        // The group enum is passed to the controller unchanged and selects which stored group to
        // delete.
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().deleteMemoryData(mac, memoryDataGroupNumberBp300Cv));
    }

    public void getFunctionInfo() {
        List actionList = Arrays.asList("function_info_bp",
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getFunctionInfo(mac));
    }

    public void getLanAndVolume() {
        List actionList = Arrays.asList(Bp300CvMessageKey.ACTION_GET_VOICE_SETTING,
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getLanAndVolume(mac));
    }

    /**
     * set the language and volume
     */
    public void setLanAndVolume(int lan, int volume) {
        List actionList = Arrays.asList(Bp300CvMessageKey.ACTION_SET_VOICE_SETTING,
                "error_bp",
                "action_communication_timeout");
        // lan and volume are captured by the lambda and forwarded without any range check here, so
        // the controller sends whatever ints the caller supplies.
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().setLanAndVolume(mac, lan, volume));
    }

    public void getMemoryCount(MemoryDataGroupNumberBp300Cv memoryDataGroupNumberBp300Cv) {
        List actionList = Arrays.asList("action_get_memory_count",
                "error_bp",
                "action_communication_timeout");
        // The count request goes through the controller's WithUserID variant, with the group enum
        // as its argument.
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getMemoryCountWithUserID(mac, memoryDataGroupNumberBp300Cv));
    }

    public void getMemoryData(MemoryDataGroupNumberBp300Cv memoryDataGroupNumberBp300Cv) {
        List actionList = Arrays.asList("action_get_memory_data",
                "error_bp",
                "action_communication_timeout");
        // This also uses the WithUserID variant, so count and data requests take the same group
        // enum.
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getMemoryDataWithUserID(mac, memoryDataGroupNumberBp300Cv));
    }

    public void getThreeMeasurementInterval() {

        List actionList = Arrays.asList(Bp300CvMessageKey.ACTION_THREE_MEASUREMENT_INTERVAL,
                "error_bp",
                "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().getThreeMeasurementInterval(mac));
    }

    public void setThreeMeasurementInterval(int minutes) {
        List actionList = Arrays.asList(Bp300CvMessageKey.ACTION_SET_THREE_MEASUREMENT_INTERVAL,
                "error_bp",
                "action_communication_timeout");
        // minutes is forwarded unchecked, just like lan and volume above.
        commandCacheControl.commandExecuteInsSet(actionList, 4500L, () -> Bp300CvController.getInstance().setThreeMeasurementInterval(mac, minutes));
    }

    public void disconnect() {
        // Disconnect goes straight to the controller and bypasses the command cache, so it gets no
        // action list and no timeout.
        Bp300CvController.getInstance().disconnect(mac);
    }
}
