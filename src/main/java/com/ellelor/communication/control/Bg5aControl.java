/*
 * Wraps BG5A device operations for one MAC address on top of the shared Bg5aController singleton.
 * The constructor registers a callback that forwards every device event to the InsCallback tagged
 * "BG5A". It also creates a CommandCacheControl for this MAC and stores it in the manager's map.
 * Each command method checks its input first, and a bad value is reported as a "bg5a_action_error"
 * notification without contacting the device. A valid command passes commandExecuteInsSet its own
 * action name, the error and timeout action names, a timeout in milliseconds, and a lambda that
 * issues the controller call.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.bg5a.Bg5aController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BG5A 조작을 위한 Class.
 */
public class Bg5aControl {
    private static final String TAG = Bg5aControl.class.getSimpleName();
    private String mDeviceMac;
    private InsCallback mInsCallback;
    private CommandCacheControl commandCacheControl;

    public Bg5aControl(String mac, InsCallback insCallback) {
        mDeviceMac = mac;
        mInsCallback = insCallback;
        // The lambda reads mInsCallback when an event arrives, so events report through the
        // callback assigned just above, always with device type "BG5A".
        DeviceCallback deviceCallback = (deviceMac, action, message) -> mInsCallback.onNotify(deviceMac, "BG5A", action, message);
        Bg5aController.getInstance().addDeviceCallback(mac, deviceCallback);
        // The cache is built with this device's MAC and error action, and the manager map keeps
        // one cache per MAC, so a second instance for the same MAC replaces the earlier entry.
        commandCacheControl = new CommandCacheControl(mac, "BG5A", "bg5a_action_error");
        //생성된 commandCacheControl을 MAC 기준으로 저장
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    public void getDeviceInfo() {
        List<String> actionList = Arrays.asList("bg5a_action_getDeviceInfo", "bg5a_action_error", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> Bg5aController.getInstance().getDeviceInfo(mDeviceMac));
    }

    /**
     * type: 0 or 1
     */
    public void setMeasureType(int type) {
        // Only 0 and 1 are accepted; anything else produces error 400 and the command is never
        // queued.
        if (type != 0 && type != 1) {
            notifyError(400, "InputParameterError");
            return;
        }

        List<String> actionList = Arrays.asList("bg5a_action_setMeasureType", "bg5a_action_error", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> Bg5aController.getInstance().setMeasureType(mDeviceMac, type));
    }

    public void setTime(long currentTime, float timeZone) {
        // Both checks must pass: for example, a millisecond timestamp with timeZone 5.5 is
        // accepted, but a seconds-based timestamp is rejected by validateDate.
        if (!validateDate(currentTime) || !validateTimeZone(timeZone)) {
            notifyError(400, "InputParameterError");
            return;
        }

        List<String> actionList = Arrays.asList("bg5a_action_setTime", "bg5a_action_error", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> Bg5aController.getInstance().setTime(mDeviceMac, currentTime, timeZone));
    }

    /**
     * unit: 1 or 2
     */
    public void setMeasureUnit(int unit) {
        if (unit != 1 && unit != 2) {
            notifyError(400, "InputParameterError");
            return;
        }
        List<String> actionList = Arrays.asList("bg5a_action_setMeasureUnit", "bg5a_action_error", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> Bg5aController.getInstance().setMeasureUnit(mDeviceMac, unit));
    }

    public void deleteHistoryData() {
        List<String> actionList = Arrays.asList("bg5a_action_deleteHistoryData", "bg5a_action_error", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> Bg5aController.getInstance().deleteHistoryData(mDeviceMac));
    }

    public void getHistoryData() {
        List<String> actionList = Arrays.asList("bg5a_action_getHistoryData", "bg5a_action_error", "action_communication_timeout");
        // History retrieval gets a 50000 ms timeout instead of the 4500 ms used by the other
        // commands, and always passes 0 as the controller's second argument.
        commandCacheControl.commandExecuteInsSet(actionList, (long) 50000, () -> Bg5aController.getInstance().getHistoryData(mDeviceMac, 0));
    }

    /**
     * enable sends 0 to the device, disable sends 1.
     */
    public void enableOfflineMeasure(boolean enable) {
        List<String> actionList = Arrays.asList(
                "bg5a_action_enableOfflineMeasure",
                "bg5a_action_error",
                "action_communication_timeout"
        );

        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> {
            // The flag is inverted on the wire: enable sends 0 here, while enableDisplayMode sends
            // 1 for true.
            if (enable) {
                Bg5aController.getInstance().enableOfflineMeasure(mDeviceMac, 0);
            } else {
                Bg5aController.getInstance().enableOfflineMeasure(mDeviceMac, 1);
            }
        });
    }

    public void closeBluetooth() {
        List<String> actionList = Arrays.asList("bg5a_action_closeBluetooth", "bg5a_action_error", "action_communication_timeout");
        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> Bg5aController.getInstance().closeBluetooth(mDeviceMac));
    }

    /**
     * open display mode.
     *
     * @param enable true sends 1 to the device, false sends 0
     */
    public void enableDisplayMode(boolean enable) {
        List<String> actionList = Arrays.asList(
                "bg5a_action_enableDisplayMode",
                "bg5a_action_error",
                "action_communication_timeout"
        );

        commandCacheControl.commandExecuteInsSet(actionList, (long) 4500, () -> {
            if (enable) {
                Bg5aController.getInstance().enableDisplayMode(mDeviceMac, 1);
            } else {
                Bg5aController.getInstance().enableDisplayMode(mDeviceMac, 0);
            }
        });
    }

    public void disconnect() {
        // Unlike the other commands, disconnect goes straight to the controller, with no action
        // list, timeout or command cache.
        Bg5aController.getInstance().disconnect(mDeviceMac);
    }

    private void notifyError(int errorId, String description) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bg5a_error_id", errorId);
            jsonObject.put("bg5a_error_message", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Errors use the same onNotify path as device events, so listeners see both under
        // "bg5a_action_error" with a JSON body holding the id and message.
        mInsCallback.onNotify(mDeviceMac, "BG5A", "bg5a_action_error", jsonObject.toString());
    }

    public void destroy() {
    }

    /*
     * Field validation.
     */
    private boolean validateTimeZone(float timeZone) {
        // Range is -12 to 14 in quarter-hour steps: 5.75 × 4 = 23 is an integer and passes, while
        // 5.1 × 4 = 20.4 fails.
        return timeZone >= -12 && timeZone <= 14 && timeZone * 4 == (int) (timeZone * 4);
    }

    private boolean validateDate(long currentTime) {
        // More than 10 digits is required, so a millisecond timestamp is expected; a 10-digit
        // seconds value such as 1700000000 is rejected.
        if (String.valueOf(currentTime).length() <= 10) {
            return false;
        }

        if (currentTime < 0) {
            return false;
        }

        Date date = new Date(currentTime);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The year is taken from the UTC rendering, so the local time zone cannot shift the
        // result.
        String formattedDate = sdf.format(date);
        String[] parts = formattedDate.split(" ");
        String year = parts[0].split("-")[0];
        int intYear = Integer.parseInt(year);
        // Only instants whose UTC year falls between 2023 and 2099 inclusive are accepted.
        return intYear >= 2023 && intYear <= 2099;
    }
}
