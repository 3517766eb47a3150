/*
 * Checks caller arguments for one AM6 device, identified by its MAC, and hands each valid command
 * to a CommandCacheControl. Each command goes in with a list of action names, a timeout in
 * milliseconds and a lambda that issues it. The constructor does two things: it registers a
 * DeviceCallback that passes every device event to the InsCallback tagged "AM6", and it puts the
 * cache control into iHealthDevicesManager's shared map under the same MAC. Invalid arguments
 * return early through notifyError, so the controller is never called with them. Most commands
 * wait 4500 ms, the bulk data reads 15000 ms and the activity read 30000 ms.
 */
package com.ellelor.communication.control;

import android.net.Uri;

import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.command.am6.Am6Command;
import com.ellelor.sdk.controller.DeviceCallback;
import com.ellelor.sdk.controller.am6.Am6Controller;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Am6Control {

    private static final String TAG = Am6Control.class.getSimpleName();
    private InsCallback mInsCallback;
    /**
     * MAC passed to every Am6Controller call and used as the source of every error notification.
     */
    private String mDeviceMac;
    /**
     * Also stored in iHealthDevicesManager.commandCacheControlMap, so code outside this class
     * reaches the same instance by MAC.
     */
    private CommandCacheControl commandCacheControl;

    public Am6Control(final String deviceMac, InsCallback callback){

        this.mDeviceMac = deviceMac;
        this.mInsCallback = callback;
        // The lambda passes the mac, action and message it is given straight on to the
        // InsCallback, adding only the device type "AM6".
        DeviceCallback deviceCallback = (mac, action, message) -> mInsCallback.onNotify(mac, "AM6",action,message);
        Am6Controller.getInstance().addDeviceCallback(deviceMac, deviceCallback);

        commandCacheControl = new CommandCacheControl(deviceMac, "AM6", "action_error");
        // Keyed by the same MAC as the callback registration, so device events and the command
        // queue for one device line up.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(deviceMac, commandCacheControl);
    }

    public void destroy(){
    }

    public void getDeviceInfoAndSyncTime(boolean is24Hour){
        // The controller call sits in a lambda, so it runs only when CommandCacheControl invokes
        // it, not at this point.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getDeviceInfoAndSetTime", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().getDeviceInfoAndSyncTime(mDeviceMac, is24Hour));
    }

    /**
     * Accepts userIds of exactly 16 bytes, age and height 1..255, weight above 0 and below 301,
     * and gender 0 or 1. For example, age 256 or a 15-byte id fails; weight 300.5 passes.
     */
    public void setUserInfo(byte[] userIds, int gender, int age, int height, float weight){
        if (!(userIds != null && userIds.length == 16 && age > 0 && age < 256 && height > 0 && height < 256
                && weight > 0 && weight < 301 && (gender == 0 || gender == 1))){
            notifyError(1003, "InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_setUser", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().setUserInfo(mDeviceMac, userIds, gender, age, height, weight));
    }

    public void setPhonePlatform(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_setPhonePlatform", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().setPlatform(mDeviceMac));
    }

    /**
     * Applies four range checks, each returning early: title up to 128 bytes, content up to 512
     * bytes, type 0..19 and flag 0..2.
     */
    public void notifyMessage(long id, int flag, int type, byte[] title, byte[] content){
        if (title == null || content == null){
            notifyError(1003, "InputParameterError");
            return;
        }
        if (title.length > 128 || content.length > 512){
            notifyError(1003, "InputParameterError");
            return;
        }
        if (type < 0 || type > 19){
            notifyError(1003, "InputParameterError");
            return;
        }
        if (flag < 0 || flag > 2){
            notifyError(1003, "InputParameterError");
            return;
        }
        // Past the range checks, a message is sent only when flag is 0 or type is 1. For example,
        // flag 2 with type 1 is sent, while flag 1 with type 3 is reported as an error.
        if (flag == 0 || type == 1) {
            commandCacheControl.commandExecuteInsSet(
                    Arrays.asList("am6_action_notifyMessage", "action_error", "action_communication_timeout"), 4500L,
                    () -> Am6Controller.getInstance().notifyMessage(mDeviceMac, id, flag, type, title, content));
        } else {
            notifyError(1003, "InputParameterError");
        }
    }

    /**
     * state must be exactly 0 or 1; any other value is reported as an input error.
     */
    public void findDevice(int state){
        if (state != 0 && state != 1){
            notifyError(1003, "InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_findDevice", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().findDevice(mDeviceMac, state));
    }

    public void rebootDevice(){
        // Unlike the other commands, this list holds only the error and timeout actions, with no
        // reboot-specific action.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().rebootDevice(mDeviceMac));
    }

    public void getTime(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getTime", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().getTime(mDeviceMac));
    }

    /**
     * Both targets must lie in 1..65534, so 0 and 65535 are rejected; isEnable is passed through
     * unchecked.
     */
    public void setTargetRemind(boolean isEnable, int calorie, int step){
        if (calorie > 0 && calorie < 65535 && step > 0 && step < 65535){
            commandCacheControl.commandExecuteInsSet(
                    Arrays.asList("am6_action_setTargetReminder", "action_error", "action_communication_timeout"),4500L,
                    () -> Am6Controller.getInstance().setTargetRemind(mDeviceMac, isEnable, calorie, step));
        }else {
            notifyError(1003, "InputParameterError");
        }
    }

    public void getTargetRemind(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getTargetReminder", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().getTargetRemind(mDeviceMac));
    }

    /**
     * isEnable must be 0 or 1, and each time must lie in 0..1439. Nothing compares startTime with
     * endTime, so start 1200 with end 60 passes.
     */
    public void setSedentaryRemind(int isEnable, int startTime, int endTime){
        if ((isEnable == 0 || isEnable == 1) && (startTime >= 0 && startTime < 1440) &&
                (endTime >= 0 && endTime < 1440)){
            commandCacheControl.commandExecuteInsSet(
                    Arrays.asList("am6_action_setSedentaryReminder", "action_error", "action_communication_timeout"),4500L,
                    () -> Am6Controller.getInstance().setSedentaryRemind(mDeviceMac, isEnable, startTime, endTime));
        }else {
            notifyError(1003, "InputParameterError");
        }
    }

    public void getSedentaryRemind(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getSedentaryReminder", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().getSedentaryRemind(mDeviceMac));
    }

    /**
     * Same checks as the sedentary reminder, written as a rejection test with an early return.
     */
    public void setRaiseToLightRemind(int isEnable, int startTime, int endTime){
        if ((isEnable != 0 && isEnable != 1) || (startTime < 0 || startTime >= 1440) ||
                (endTime < 0 || endTime >= 1440)){
            notifyError(1003, "InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_setRaiseToLight", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().setRaiseToLightRemind(mDeviceMac, isEnable, startTime, endTime));

    }

    public void getRaiseToLightRemind(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getRaiseToLight", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().getRaiseToLightRemind(mDeviceMac));
    }

    /**
     * Same 0/1 flag and 0..1439 time bounds; no ordering between start and end is required.
     */
    public void setDoNotDisturbMode(int isEnable, int startTime, int endTime){
        if ((isEnable != 0 && isEnable != 1) || (startTime < 0 || startTime >= 1440) ||
                (endTime < 0 || endTime >= 1440)){
            notifyError(1003, "InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_setDoNotDisturb", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().setDoNotDisturbMode(mDeviceMac, isEnable, startTime, endTime));
    }

    public void getDoNotDisturbMode(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getDoNotDisturb", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().getDoNotDisturbMode(mDeviceMac));
    }

    /**
     * type must be 0 or 1.
     */
    public void setWearHand(int type){
        if (type != 0 && type != 1){
            notifyError(1003,"InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_setWearHand", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().setWearHand(mDeviceMac, type));
    }

    public void getWearHand(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getWearHand", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().getWearHand(mDeviceMac));
    }

    /**
     * A null array counts as valid, and so does an empty one because the loop body never runs.
     * Each entry needs ts in 0..1439 and a non-null week array of exactly 7 elements.
     */
    private boolean checkAlarmClockConfig(Am6Command.AlarmClockInfo[] alarmClockInfoList){
        if (alarmClockInfoList == null) {
            return true;
        }

        for (Am6Command.AlarmClockInfo info: alarmClockInfoList) {
            // One bad entry fails the whole list, so nothing is sent.
            if (info.ts < 0 || info.ts >= 1440) {
                return false;
            }
            if (info.week == null) {
                return false;
            }
            if (info.week.length != 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * Varargs: a call with no arguments passes an empty array, which passes the check and is sent
     * as is.
     */
    public void setAlarmClockList(Am6Command.AlarmClockInfo... clockInfoList){
        if (!checkAlarmClockConfig(clockInfoList)){
            notifyError(1003,"InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_setAlarmClockList", "action_error", "action_communication_timeout"),4500L,
                () -> Am6Controller.getInstance().setAlarmClockList(mDeviceMac, clockInfoList));
    }

    public void getAlarmClockList(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getAlarmClockList", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().getAlarmClockList(mDeviceMac));
    }

    public void startBind(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_startBind", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().startBind(mDeviceMac));
    }

    /**
     * userIds must be exactly 16 bytes, the same length setUserInfo requires.
     */
    public void bindUserSuccess(byte[] userIds){
        if (userIds == null || userIds.length != 16){
            notifyError(1003,"InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_bindUserSuccess", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().bindUserSuccess(mDeviceMac, userIds));
    }

    public void bindUserFail(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_bindUserFail", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().bindUserFail(mDeviceMac));
    }

    /**
     * Same 16-byte rule as bindUserSuccess.
     */
    public void unBindUser(byte[] userIds){
        if (userIds == null || userIds.length != 16){
            notifyError(1003,"InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_unbindUser", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().unBindUser(mDeviceMac, userIds));
    }

    public void readySyncData(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_readySyncData", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().readySyncData(mDeviceMac));
    }

    public void getDailyData(){
        // Data reads get 15000 ms instead of the 4500 ms used by settings commands.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getDailyData", "action_error", "action_communication_timeout"), 15000L,
                () -> Am6Controller.getInstance().getDailyData(mDeviceMac));
    }

    public void getStepData(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getStepData", "action_error", "action_communication_timeout"), 15000L,
                () -> Am6Controller.getInstance().getStepData(mDeviceMac));
    }

    public void getSleepData(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getSleepData", "action_error", "action_communication_timeout"), 15000L,
                () -> Am6Controller.getInstance().getSleepData(mDeviceMac));
    }

    public void getHeartRateData(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getHeartRateData", "action_error", "action_communication_timeout"), 15000L,
                () -> Am6Controller.getInstance().getHeartRateData(mDeviceMac));
    }

    public void getBloodOxygenData(){
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getBloodOxygenData", "action_error", "action_communication_timeout"), 15000L,
                () -> Am6Controller.getInstance().getBloodOxygenData(mDeviceMac));
    }

    public void getActivityData(){
        // The longest timeout in this class, 30000 ms.
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_getActivityData", "action_error", "action_communication_timeout"), 30000L,
                () -> Am6Controller.getInstance().getActivityData(mDeviceMac));
    }

    public void deleteData(int timeStamp){
        // Only a positive timestamp is accepted; 0 and negative values are reported as input
        // errors.
        if (timeStamp <= 0){
            notifyError(1003,"InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(
                Arrays.asList("am6_action_deleteData", "action_error", "action_communication_timeout"), 4500L,
                () -> Am6Controller.getInstance().deleteData(mDeviceMac, timeStamp));
    }

    public void disconnect(){
        // Goes straight to the controller, with no CommandCacheControl entry, action list or
        // timeout.
        Am6Controller.getInstance().disconnect(mDeviceMac);
    }

    /**
     * Builds a JSON message such as {"error_num":1003,"description":"InputParameterError"} and
     * sends it as "action_error". It uses the same InsCallback path as device events, so callers
     * handle input errors and device errors in one place.
     */
    private void notifyError(int error_num, String description){
        JSONObject object = new JSONObject();
        try {
            object.put("error_num", error_num);
            object.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mInsCallback.onNotify(mDeviceMac, "AM6", "action_error", object.toString());
    }

    public static String parseQrCode(String qrCode){
        qrCode = qrCode.toLowerCase();
        Uri uri = Uri.parse(qrCode);
        // Uri.getQueryParameter returns null when no mac parameter is present.
        return  uri.getQueryParameter("mac");
    }
}
