/*
 * Validates app-side arguments for AM6 commands and hands each accepted command to a per-device
 * command cache, along with a lambda that calls the matching method on the shared Am6Controller
 * singleton for this instance's mac. Rejected arguments never reach the device; they are reported
 * with code 1003 as an "action_error" notification, through the same InsCallback that receives
 * device results. The constructor must run before any command is sent. It registers a controller
 * callback that relays every device notification for the mac, tagged "AM6", to the InsCallback,
 * and it stores the command cache in the manager's map under the mac. Each command passes a list
 * of action names, normally its own result action plus the shared error and timeout actions, and a
 * timeout value.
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

    /**
     * Built once in the constructor, and every command goes through it; the same instance is also
     * stored in the manager's map, keyed by mac.
     */
    private CommandCacheControl commandCacheControl;

    /**
     * Device address that keys the controller callback, the cache map entry and every controller
     * call.
     */
    private String mac;
    /**
     * Receives both the relayed device notifications and the input errors raised locally by
     * notifyError.
     */
    private InsCallback insCallback;

    public Am6Control(String mac, InsCallback insCallback) {
        this.mac = mac;
        this.insCallback = insCallback;
        // Relays every device event for this mac to the app, filling in the fixed "AM6" device
        // type as the second argument.
        DeviceCallback deviceCallback = (deviceMac, statusCode, data) -> Am6Control.this.insCallback.onNotify(deviceMac, "AM6", statusCode, data);
        Am6Controller.getInstance().addDeviceCallback(mac, deviceCallback);

        // The third argument is the same "action_error" action name that notifyError emits.
        commandCacheControl = new CommandCacheControl(mac, "AM6", "action_error");
        // Placing the cache in the manager's map makes it reachable by mac outside this class.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    /**
     * Both a null array and an empty one pass. Otherwise every entry needs ts as a minute of the
     * day in 0..1439, and a non-null week array of exactly 7 elements. For example, ts 1440 or a
     * 6-element week rejects the whole list.
     */
    private boolean isAlarmClockListValid(Am6Command.AlarmClockInfo[] alarmClocks) {
        if (alarmClocks == null) {
            return true;
        } else {
            for (Am6Command.AlarmClockInfo alarmClockInfo : alarmClocks) {
                if (alarmClockInfo.ts < 0 || alarmClockInfo.ts >= 1440)
                    return false;

                if(null == alarmClockInfo.week ) return false;

                // This check comes after the null check, so reading week.length cannot throw.
                if(alarmClockInfo.week.length != 7 ) return false;
            }
        }
        return true;
    }

    /**
     * Builds a JSON object with error_num and description and emits it as "action_error" for this
     * mac, so input failures reach the app on the same channel as device errors.
     */
    private void notifyError(int errorCode, String description) {
        JSONObject data = new JSONObject();
        try {
            data.put("error_num", errorCode);
            data.put("description", description);
        } catch (JSONException e) {
            // If put throws, the trace is printed and whatever fields were already added are still
            // sent.
            e.printStackTrace();
        }

        insCallback.onNotify(mac, "AM6", "action_error", data.toString());
    }

    /**
     * Lower-cases the whole string before parsing, so a parameter written as MAC or Mac also
     * matches, and the returned address is lower-case. Returns null when the URI has no mac query
     * parameter. A null qrCode throws at toLowerCase.
     */
    public static String parseQrCode(String qrCode) {
        String lowerCaseQrCode = qrCode.toLowerCase();
        Uri uri = Uri.parse(lowerCaseQrCode);
        String mac = uri.getQueryParameter("mac");
        return mac;
    }

    /**
     * 获取设备信息并校准时间
     *
     * @param is24Hour 24小时制还是12小时制
     */
    public void getDeviceInfoAndSyncTime(boolean is24Hour) {
        // Every command has this shape: the action list names the expected result plus the shared
        // error and timeout actions, 4500 is the timeout value, and the controller call is passed
        // as a lambda instead of being made here.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getDeviceInfoAndSetTime", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getDeviceInfoAndSyncTime(mac, is24Hour));
    }

    /**
     * 设置用户信息
     *
     * @param userId    绑定用户返回的16字节用户信息
     * @param gender    性别 0=male, 1=female
     * @param age       年龄 [1,255]
     * @param height    身高 [1,255]
     * @param weight    体重 (0,301)
     */
    public void setUserInfo(byte[] userId, int gender, int age, int height, float weight) {

        // Age and height must be 1..255, weight a float strictly between 0 and 301 (300.9 passes,
        // 301 fails), gender 0 or 1, and userId exactly 16 bytes. Any failure sends code 1003 and
        // skips the device.
        if (userId == null || userId.length != 16 || age <= 0 || age >= 256 || height <= 0 || height >= 256 || weight <= 0 || weight >= 301 || !(gender == 0 || gender == 1)) {
            notifyError(1003, "InputParameterError");
            return;
        }

        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setUser", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setUserInfo(mac, userId, gender, age, height, weight));
    }

    /**
     * 发送平台信息
     */
    public void setPhonePlatform() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setPhonePlatform", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setPlatform(mac));

    }

    /**
     * app 通知设备收到短信或来电等消息
     *
     * @param time        消息时间，为unix时间
     * @param order       消息状态 [0,2]，非0时仅允许类型1
     * @param type        消息类型 [0,19]
     * @param title       消息名称，最多128字节
     * @param description 消息内容，最多512字节
     */

    public void notifyMessage(long time, int order, int type, byte[] title, byte[] description) {
        // Nulls are rejected first, so the length reads below cannot throw.
        if (title == null || description == null) {
            notifyError(1003, "InputParameterError");
            return;
        }

        // The limits are byte counts of the arrays as given: 128 for the title and 512 for the
        // description, with exactly 128 and 512 allowed.
        if (title.length > 128 || description.length > 512) {
            notifyError(1003, "InputParameterError");
            return;
        }

        if (type < 0 || type > 19) {
            notifyError(1003, "InputParameterError");
            return;
        }

        if (0 > order || order > 2) {
            notifyError(1003, "InputParameterError");
            return;
        }

        // A non-zero order is allowed only with type 1. For example, order 2 with type 1 passes,
        // while order 1 with type 5 fails.
        if (order != 0) {
            if (type != 1) {
                notifyError(1003, "InputParameterError");
                return;
            }
        }

        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_notifyMessage", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().notifyMessage(mac, time, order, type, title, description));
    }

    /**
     * app 通知设备找到自己
     * @param enable 0 停止
     *               1 开始
     */
    public void findDevice(int enable) {
        // Only 0 and 1 are sent; any other value, such as 2, becomes an input error.
        if (enable == 0 || enable == 1) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_findDevice", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().findDevice(mac, enable));
        } else {
            notifyError(1003, "InputParameterError");
        }
    }

    /**
     * 设置复位
     */
    public void rebootDevice() {
        // Only the shared error and timeout actions are listed here, while the other commands also
        // list their own result action.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().rebootDevice(mac));
    }

    /**
     * 获取当前时间
     */
    public void getTime() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getTime", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getTime(mac));
    }

    /**
     * 目标达成提醒设置
     *
     * @param enable  是否开启
     * @param calorie 热量提醒阈值，单位为大卡，[1,65534]
     * @param step    步数提醒阈值，单位为步，[1,65534]
     */
    public void setTargetRemind(boolean enable, int calorie, int step) {
        // Both thresholds are checked even when enable is false, so disabling still needs values
        // in 1..65534; 65535 fails.
        if (calorie <= 0 || calorie >= 65535 || step <= 0 || step >= 65535) {
            notifyError(1003, "InputParameterError");
            return;
        }

        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setTargetReminder", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setTargetRemind(mac, enable, calorie, step));
    }

    /**
     * 获取目标达成提醒
     */
    public void getTargetRemind() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getTargetReminder", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getTargetRemind(mac));
    }

    /**
     * 久坐提醒设置
     *
     * @param enable 0: 停止
     *               1：开始
     * @param start  当天起始时间点 单位为分钟 [0,1439]
     * @param end    当天结束时间点 单位为分钟  [0,1439]
     */
    public void setSedentaryRemind(int enable, int start, int end) {
        // The time range is checked only after enable is known to be 0 or 1. Start and end are
        // minutes of the day, and no ordering between them is checked, so a range from 1320 to 420
        // is accepted.
        if (enable == 0 || enable == 1) {
            if (start < 0 || start >= 1440 || end < 0 || end >= 1440) {
                notifyError(1003, "InputParameterError");
                return;
            }
        } else {
            notifyError(1003, "InputParameterError");
            return;
        }


        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setSedentaryReminder", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setSedentaryRemind(mac, enable, start, end));
    }

    /**
     * 获取久坐提醒
     */
    public void getSedentaryRemind() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getSedentaryReminder", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getSedentaryRemind(mac));
    }

    /**
     * 抬手亮屏设置
     *
     * @param enable 0: 停止
     *               1：开始
     * @param start  当天起始时间点 单位为分钟 [0,1439]
     * @param end    当天结束时间点 单位为分钟  [0,1439]
     */
    public void setRaiseToLightRemind(int enable, int start, int end) {
        // Same checks as the sedentary reminder: enable must be 0 or 1, and start and end must be
        // in 0..1439 with no ordering rule.
        if (enable == 0 || enable == 1) {
            if (start < 0 || start >= 1440 || end < 0 || end >= 1440) {
                notifyError(1003, "InputParameterError");
                return;
            }
        } else {
            notifyError(1003, "InputParameterError");
            return;
        }

        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setRaiseToLight", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setRaiseToLightRemind(mac, enable, start, end));
    }

    /**
     * 获取抬手亮屏
     */
    public void getRaiseToLightRemind() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getRaiseToLight", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getRaiseToLightRemind(mac));
    }

    /**
     * 勿扰模式设置
     *
     * @param enable 0: 停止
     *               1：开始
     * @param start  当天起始时间点 单位为分钟 [0,1439]
     * @param end    当天结束时间点 单位为分钟  [0,1439]
     */
    public void setDoNotDisturbMode(int enable, int start, int end) {
        // Same checks as the sedentary reminder, so a range that crosses midnight passes too.
        if (enable == 0 || enable == 1) {
            if (start < 0 || start >= 1440 || end < 0 || end >= 1440) {
                notifyError(1003, "InputParameterError");
                return;
            }
        } else {
            notifyError(1003, "InputParameterError");
            return;
        }


        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setDoNotDisturb", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setDoNotDisturbMode(mac, enable, start, end));
    }

    /**
     * 获取勿扰模式
     */
    public void getDoNotDisturbMode() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getDoNotDisturb", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getDoNotDisturbMode(mac));
    }

    /**
     * 佩戴手腕设置
     *
     * @param hand 0 或 1
     */
    public void setWearHand(int hand) {
        // Only 0 or 1 reaches the device; any other hand value is reported as code 1003.
        if (hand == 0 || hand == 1) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setWearHand", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setWearHand(mac, hand));
        } else {
            notifyError(1003, "InputParameterError");
        }
    }

    /**
     * 获取佩戴手腕
     */
    public void getWearHand() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getWearHand", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getWearHand(mac));
    }

    /**
     * 设置闹钟
     *
     * @param alarmClockList 闹钟参数列表
     */
    public void setAlarmClockList(Am6Command.AlarmClockInfo... alarmClockList) {
        // A list that fails isAlarmClockListValid is rejected as a whole, so none of its entries
        // are sent.
        if (isAlarmClockListValid(alarmClockList)) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_setAlarmClockList", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().setAlarmClockList(mac, alarmClockList));
        } else {
            notifyError(1003, "InputParameterError");
        }
    }

    /**
     * 获取设备上所有的闹钟信息
     */
    public void getAlarmClockList() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getAlarmClockList", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().getAlarmClockList(mac));
    }

    /**
     * 设备与APP开始绑定
     */
    public void startBind() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_startBind", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().startBind(mac));
    }

    /**
     * 通知设备绑定成功
     *
     * @param userId 用户id（16个字节）
     */
    public void bindUserSuccess(byte[] userId) {
        // Same 16-byte rule as setUserInfo; a shorter or longer id never reaches the device.
        if (userId == null || userId.length != 16) {
            notifyError(1003, "InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_bindUserSuccess", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().bindUserSuccess(mac, userId));
    }

    /**
     * 通知设备绑定失败
     */
    public void bindUserFail() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_bindUserFail", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().bindUserFail(mac));
    }

    /**
     * 通知设备解绑用户
     *
     * @param userId 用户id（16个字节）
     */
    public void unBindUser(byte[] userId) {
        // Same 16-byte rule as bindUserSuccess.
        if (userId == null || userId.length != 16) {
            notifyError(1003, "InputParameterError");
            return;
        }
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_unbindUser", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().unBindUser(mac, userId));
    }

    /**
     * 设置准备发送数据
     */
    public void readySyncData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_readySyncData", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().readySyncData(mac));
    }

    /**
     * 获取设备上的每日数据
     */
    public void getDailyData() {
        // Record pulls use a timeout value of 15000 instead of the 4500 used for settings, and
        // getActivityData uses 30000.
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getDailyData", "action_error", "action_communication_timeout"), 15000, () -> Am6Controller.getInstance().getDailyData(mac));
    }

    /**
     * 获取设备上的步数数据
     */
    public void getStepData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getStepData", "action_error", "action_communication_timeout"), 15000, () -> Am6Controller.getInstance().getStepData(mac));
    }

    /**
     * 获取设备上的睡眠数据
     */
    public void getSleepData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getSleepData", "action_error", "action_communication_timeout"), 15000, () -> Am6Controller.getInstance().getSleepData(mac));
    }

    /**
     * 获取设备上的心率数据
     */
    public void getHeartRateData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getHeartRateData", "action_error", "action_communication_timeout"), 15000, () -> Am6Controller.getInstance().getHeartRateData(mac));
    }

    /**
     * 获取设备上的血氧数据
     */
    public void getBloodOxygenData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getBloodOxygenData", "action_error", "action_communication_timeout"), 15000, () -> Am6Controller.getInstance().getBloodOxygenData(mac));
    }

    /**
     * 获取设备上的活动数据
     */
    public void getActivityData() {
        commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_getActivityData", "action_error", "action_communication_timeout"), 30000, () -> Am6Controller.getInstance().getActivityData(mac));
    }

    /**
     * 删除pull出来的指定数量的数据
     */
    public void deleteData(int size) {
        // Zero or a negative size is an input error; a positive size is passed through unchanged.
        if(size > 0 ) {
            commandCacheControl.commandExecuteInsSet(Arrays.asList("am6_action_deleteData", "action_error", "action_communication_timeout"), 4500, () -> Am6Controller.getInstance().deleteData(mac, size));
        }else {
            notifyError(1003, "InputParameterError");
        }
    }

    public void disconnect() {
        // Goes straight to the controller without the command cache, so it has no action list or
        // timeout.
        Am6Controller.getInstance().disconnect(mac);
    }

    public void destroy() {

    }
}
