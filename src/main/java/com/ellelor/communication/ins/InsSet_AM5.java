/*
 * Connects an app-level command layer to the IDO BLE library for a wearable. The public methods
 * turn plain arguments into library model objects and issue static BLEManager requests. Nine
 * listener objects, registered in the constructor, turn the library's asynchronous replies into
 * JSON strings and pass them to InsCallback.onNotify with the device's mac, its type and an action
 * name. Requests and replies are tied together only through those action names and, for time and
 * alarm settings, through two pending flags that decide whether a setting result is reported.
 * Status payloads use 0 for start, 1 for stop, 2 for progress, 3 for success, 4 for failure and 5
 * for a cancelled bind. Listeners stay registered until onDestory is called.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.google.gson.Gson;
import com.ido.ble.BLEManager;
import com.ido.ble.LocalDataManager;
import com.ido.ble.callback.AppControlDeviceCallBack;
import com.ido.ble.callback.BindCallBack;
import com.ido.ble.callback.GetDeviceInfoCallBack;
import com.ido.ble.callback.PhoneMsgNoticeCallBack;
import com.ido.ble.callback.SettingCallBack;
import com.ido.ble.callback.SyncCallBack;
import com.ido.ble.callback.UnbindCallBack;
import com.ido.ble.data.manage.database.HealthActivity;
import com.ido.ble.data.manage.database.HealthBloodPressed;
import com.ido.ble.data.manage.database.HealthBloodPressedItem;
import com.ido.ble.data.manage.database.HealthHeartRate;
import com.ido.ble.data.manage.database.HealthHeartRateItem;
import com.ido.ble.data.manage.database.HealthSleep;
import com.ido.ble.data.manage.database.HealthSleepItem;
import com.ido.ble.data.manage.database.HealthSport;
import com.ido.ble.data.manage.database.HealthSportItem;
import com.ido.ble.protocol.model.ActivityDataCount;
import com.ido.ble.protocol.model.Alarm;
import com.ido.ble.protocol.model.BasicInfo;
import com.ido.ble.protocol.model.BatteryInfo;
import com.ido.ble.protocol.model.DeviceSummarySoftVersionInfo;
import com.ido.ble.protocol.model.Goal;
import com.ido.ble.protocol.model.HIDInfo;
import com.ido.ble.protocol.model.HandWearMode;
import com.ido.ble.protocol.model.HeartRateInterval;
import com.ido.ble.protocol.model.HeartRateMeasureMode;
import com.ido.ble.protocol.model.IncomingCallInfo;
import com.ido.ble.protocol.model.LiveData;
import com.ido.ble.protocol.model.LongSit;
import com.ido.ble.protocol.model.NewMessageInfo;
import com.ido.ble.protocol.model.NotDisturbPara;
import com.ido.ble.protocol.model.NoticeSwitchInfo;
import com.ido.ble.protocol.model.QuickSportMode;
import com.ido.ble.protocol.model.SNInfo;
import com.ido.ble.protocol.model.SupportFunctionInfo;
import com.ido.ble.protocol.model.SystemTime;
import com.ido.ble.protocol.model.Units;
import com.ido.ble.protocol.model.UpHandGesture;
import com.ido.ble.protocol.model.UserInfo;
import com.ellelor.communication.model.AM5Alarm;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no connection of its own, because every request is a static BLEManager call. The mac and
 * type kept here only label the notifications sent to the callback.
 */
public class InsSet_AM5 {
    private Context context;
    /**
     * Echoed as the device type on every notification and never passed to the library.
     */
    private String deviceType;
    /**
     * Echoed as the device address on every notification and never passed to the library;
     * onGetMacAddress reports the device's own address separately.
     */
    private String mac;
    /**
     * Receives every notification. It must be non-null, because each listener and
     * notifySettingResult call it without a check.
     */
    private InsCallback callback;
    /**
     * Set by both setTime overloads and cleared by the next TIME setting result, whether it
     * succeeded or failed. While false, TIME results are dropped instead of reported.
     */
    private boolean timeSetPending = false;
    /**
     * Set by setAlarm and cleared by the next ALARM setting result, so only one alarm result is
     * reported per setAlarm call.
     */
    private boolean alarmSetPending = false;

    /**
     * Registering here means replies start reaching the callback as soon as the object exists.
     * They keep arriving until onDestory is called.
     */
    public InsSet_AM5(Context c, String mac, String type, InsCallback cb) {
        context = c;
        callback = cb;
        this.mac = mac;
        this.deviceType = type;
        registerCallBacks();

    }

    /**
     * The listener fields are instance initializers, which Java runs before the constructor body,
     * so none of them is null when registered here.
     */
    private void registerCallBacks() {
        BLEManager.registerBindCallBack(bindCallBack);
        BLEManager.registerUnbindCallBack(unbindCallBack);
        BLEManager.registerGetDeviceInfoCallBack(deviceInfoCallBack);
        BLEManager.registerSettingCallBack(settingCallBack);
        BLEManager.registerPhoneMsgNoticeCallBack(phoneMsgNoticeCallBack);
        BLEManager.registerAppControlDeviceCallBack(appControlCallBack);
        BLEManager.registerSyncConfigCallBack(syncConfigCallBack);
        BLEManager.registerSyncHealthCallBack(syncHealthCallBack);
        BLEManager.registerSyncActivityCallBack(syncActivityCallBack);
    }


    /**
     * Forwards a finished payload under the given action name. Listeners use it both for JSON
     * built by hand and for Gson output.
     */
    private void notifyJson(String msg, String command) {
        callback.onNotify(mac, deviceType, command, msg);
    }

    /**
     * Builds a payload holding the boolean result and the setting type itself as the action value,
     * which JSON output renders through its string form. It then picks the action name from the
     * type.
     */
    private void notifySettingResult(boolean result, SettingCallBack.SettingType type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", result);
            jsonObject.put("action", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the setting types listed below produce a notification. Any other type from the
        // library is dropped after the JSON is built.
        switch (type) {
            case TIME:
                // A TIME result is reported only after a setTime call has set the flag. The flag
                // is cleared either way, so a second TIME result with no new request is silent.
                if (timeSetPending)
                    callback.onNotify(mac, deviceType, "action_set_time", jsonObject.toString());
                timeSetPending = false;
                break;
            case ALARM:
                // Same gating as TIME, using the flag set by setAlarm.
                if (alarmSetPending)
                    callback.onNotify(mac, deviceType, "action_set_alarm", jsonObject.toString());
                alarmSetPending = false;
                break;
            // From here on no pending flag applies, so every success or failure the library sends
            // for these types is reported, whatever triggered it.
            case GOAL:
                callback.onNotify(mac, deviceType, "action_set_goal", jsonObject.toString());
                break;
            case USER_INFO:
                callback.onNotify(mac, deviceType, "action_set_user_info", jsonObject.toString());
                break;
            case HAND_MODE:
                callback.onNotify(mac, deviceType, "action_set_hand_wear_mode", jsonObject.toString());
                break;
            case UNIT:
                callback.onNotify(mac, deviceType, "action_set_unit", jsonObject.toString());
                break;
            case LONG_SIT:
                callback.onNotify(mac, deviceType, "action_set_long_sit", jsonObject.toString());
                break;
            case HEART_RATE_INTERVAL:
                callback.onNotify(mac, deviceType, "action_set_heart_rate_interval", jsonObject.toString());
                break;
            case HEART_RATE_MEASURE_MODE:
                callback.onNotify(mac, deviceType, "action_set_heart_rate_measure_mode", jsonObject.toString());
                break;
            case UP_HAND_GESTURE:
                callback.onNotify(mac, deviceType, "action_set_up_hand_gesture", jsonObject.toString());
                break;
            case NOT_DISTURB:
                callback.onNotify(mac, deviceType, "action_set_not_disturb", jsonObject.toString());
                break;
            case QUICK_SPORT_MODE:
                callback.onNotify(mac, deviceType, "action_set_sport_mode", jsonObject.toString());
                break;
            case ONE_KEY_RESET:
                callback.onNotify(mac, deviceType, "action_set_one_key_reset", jsonObject.toString());
                break;
        }
    }

    /**
     * Unregisters the same nine listeners the constructor registered, after which the callback
     * gets nothing. Registration cannot be restored on this instance, because only the constructor
     * calls registerCallBacks.
     */
    public void onDestory() {
        BLEManager.unregisterBindCallBack(bindCallBack);
        BLEManager.unregisterUnbindCallBack(unbindCallBack);
        BLEManager.unregisterGetDeviceInfoCallBack(deviceInfoCallBack);
        BLEManager.unregisterSettingCallBack(settingCallBack);
        BLEManager.unregisterPhoneMsgNoticeCallBack(phoneMsgNoticeCallBack);
        BLEManager.unregisterAppControlDeviceCallBack(appControlCallBack);
        BLEManager.unregisterSyncConfigCallBack(syncConfigCallBack);
        BLEManager.unregisterSyncHealthCallBack(syncHealthCallBack);
        BLEManager.unregisterSyncActivityCallBack(syncActivityCallBack);
    }


    /**
     * Returns at once. The outcome arrives through bindCallBack as an action_user_bind
     * notification with status 3, 4 or 5.
     */
    public void bindDevice() {
        BLEManager.bind();
    }

    /**
     * The outcome arrives through unbindCallBack as action_user_unbind with status 3 or 4.
     */
    public void unBindDevice() {
        BLEManager.unbind();
    }

    /**
     * Answered directly by the library, unlike the request methods, which report back through
     * listeners.
     */
    public boolean isBind() {
        return BLEManager.isBind();
    }

    /**
     * Like the other get methods below, returns nothing. deviceInfoCallBack later emits the Gson
     * form of the BasicInfo as action_basic_info.
     */
    public void getBasicInfo() {
        BLEManager.getBasicInfo();
    }

    /**
     * The reply comes back as the Gson form of SupportFunctionInfo under action_function_support.
     */
    public void getFunctionInfo() {
        BLEManager.getFunctionTables();
    }

    /**
     * The reply comes back through onGetMacAddress as action_mac_address, with spaces removed and
     * letters upper-cased.
     */
    public void getMacAddress() {
        BLEManager.getMacAddress();
    }

    /**
     * The reply comes back as the Gson form of LiveData under action_live_data.
     */
    public void getLiveData() {
        BLEManager.getLiveData();
    }

    /**
     * The reply comes back as the Gson form of ActivityDataCount under action_activity_count.
     */
    public void getActivityCount() {
        BLEManager.getActivityCount();
    }

    /**
     * Sets the pending flag so the matching ALARM setting result is reported as action_set_alarm.
     */
    public void setAlarm(List<AM5Alarm> alarmList) {
        alarmSetPending = true;
        List<Alarm> alarms = new ArrayList<>();
        // Copies the six fields one by one into the library's Alarm type, keeping list order. An
        // empty list sends an empty alarm list.
        for (int i = 0; i < alarmList.size(); i++) {
            AM5Alarm m = alarmList.get(i);
            Alarm alarm = new Alarm();
            alarm.setAlarmId(m.getAlarmId());
            alarm.setAlarmHour(m.getAlarmHour());
            alarm.setAlarmMinute(m.getAlarmMinute());
            alarm.setAlarmType(m.getAlarmType());
            alarm.setOn_off(m.getOn_off());
            alarm.setWeekRepeat(m.getWeekRepeat());
            alarms.add(alarm);
        }
        BLEManager.setAlarm(alarms);

    }

    /**
     * Uses the library's no-argument time call. Setting the flag first lets the TIME result reach
     * the callback as action_set_time.
     */
    public void setTime() {
        timeSetPending = true;
        BLEManager.setTime();
    }

    /**
     * Sends an explicit time. The pending flag is set here as well, so the TIME result is reported
     * like the no-argument form.
     */
    public void setTime(int year, int month, int day, int hour, int minute, int second, int week) {
        SystemTime systemTime = new SystemTime();
        systemTime.year = year;
        systemTime.monuth = month;
        systemTime.day = day;
        systemTime.hour = hour;
        systemTime.minute = minute;
        systemTime.second = second;
        // The caller's week value is lowered by one before sending. For example, 1 goes out as 0
        // and 7 as 6.
        systemTime.week = week - 1;
        BLEManager.setTime(systemTime);
        timeSetPending = true;
    }

    /**
     * strGoal must be a decimal integer string. Integer.parseInt throws NumberFormatException for
     * null or non-numeric text, and then nothing is sent. For example, "8000" sets sport_step to
     * 8000.
     */
    public void setGoal(String strGoal) {
        Goal goal = new Goal();
        goal.sport_step = Integer.parseInt(strGoal);
        BLEManager.setGoal(goal);
    }

    /**
     * Values pass straight through without range checks, and the weeks array is handed over as
     * given. The result is reported as action_set_long_sit.
     */
    public void setLongSit(int strStartHour, int strStartMinute, int strEndHour, int strEndMinute, int strInterval,
                           boolean isOn, boolean[] weeks) {
        LongSit sit = new LongSit();
        sit.setStartHour(strStartHour);
        sit.setStartMinute(strStartMinute);
        sit.setEndHour(strEndHour);
        sit.setEndMinute(strEndMinute);
        sit.setInterval(strInterval);
        sit.setOnOff(isOn);
        sit.setWeeks(weeks);
        BLEManager.setLongSit(sit);
    }

    /**
     * Fields are copied unchanged. The result is reported as action_set_user_info.
     */
    public void setUserInfo(int year, int month, int day, int weight, int height, int gender) {
        UserInfo userInfo = new UserInfo();
        userInfo.year = year;
        userInfo.month = month;
        userInfo.day = day;
        userInfo.weight = weight;
        userInfo.height = height;
        userInfo.gender = gender;
        BLEManager.setUserInfo(userInfo);
    }

    /**
     * Changes a single unit field picked by index and sends the whole Units object. The result is
     * reported as action_set_unit.
     */
    public void setUnit(int unit_name, int unit_value) {
        // Starts from the units the library has stored, so changing one field keeps the others.
        // Only when nothing is stored does it start from all zeros.
        Units units = LocalDataManager.getUnits();
        if(units == null){
            units = new Units();
            units.dist = 0;
            units.weight = 0;
            units.temp = 0;
            units.stride = 0;
            units.language = 0;
            units.timeMode= 0;
            units.strideRun =0;
            units.strideGPSCal = 0;
        }
        // Indexes 0 to 7 pick dist, weight, temp, stride, language, timeMode, strideRun and
        // strideGPSCal. For example, setUnit(5, 1) changes only timeMode to 1. Any other index
        // changes nothing, but the units are still sent.
        switch (unit_name) {
            case 0:
                units.dist = unit_value;
                break;
            case 1:
                units.weight = unit_value;
                break;
            case 2:
                units.temp = unit_value;
                break;
            case 3:
                units.stride = unit_value;
                break;
            case 4:
                units.language = unit_value;
                break;
            case 5:
                units.timeMode = unit_value;
                break;
            case 6:
                units.strideRun = unit_value;
                break;
            case 7:
                units.strideGPSCal = unit_value;
                break;
        }
        BLEManager.setUnit(units);
    }

    /**
     * Only 0 and 1 set a hand. Any other value sends the object with hand left at the default it
     * was constructed with. The result is reported as action_set_hand_wear_mode.
     */
    public void setHandWearMode(int mode) {
        HandWearMode handWearMode = new HandWearMode();
        if (mode == 0) {
            handWearMode.hand = HandWearMode.HAND_MODE_LEFT;
        } else if (mode == 1) {
            handWearMode.hand = HandWearMode.HAND_MODE_RIGHT;
        }
        BLEManager.setHandWearMode(handWearMode);
    }

    /**
     * The four values pass through unchecked. The result is reported as
     * action_set_heart_rate_interval.
     */
    public void setHeartRateInterval(int burnFatThreshold, int aerobicThreshold, int limintThreshold, int userMaxHR) {
        HeartRateInterval heartRateInterval = new HeartRateInterval();
        heartRateInterval.burnFatThreshold = burnFatThreshold;
        heartRateInterval.aerobicThreshold = aerobicThreshold;
        heartRateInterval.limintThreshold = limintThreshold;
        heartRateInterval.userMaxHR = userMaxHR;
        BLEManager.setHeartRateInterval(heartRateInterval);
    }

    /**
     * Note that the mode argument picks the stored mode code, while the hasTimeRange argument is
     * stored as the time-range flag and decides whether the start and end times are copied. A mode
     * other than 0, 1 or 2 leaves mode at its default.
     */
    public void setHeartRateMode(int hasTimeRange, int mode, int startHour, int startMinute, int endHour, int endMinute) {
        // Caller codes 0, 1 and 2 become the device codes 170, 85 and 136. For example, mode 1 is
        // stored as 85.
        HeartRateMeasureMode heartRateMeasureMode = new HeartRateMeasureMode();
        if (mode == 0) {
            heartRateMeasureMode.mode = 170;
        } else if (mode == 1) {
            heartRateMeasureMode.mode = 85;
        } else if (mode == 2) {
            heartRateMeasureMode.mode = 136;
        }

        if (hasTimeRange == 1) {
            heartRateMeasureMode.startHour = startHour;
            heartRateMeasureMode.startMinute = startMinute;
            heartRateMeasureMode.endHour = endHour;
            heartRateMeasureMode.endMinute = endMinute;
        }
        // The time-range flag is sent as given by the caller.
        heartRateMeasureMode.hasTimeRange = hasTimeRange;
        BLEManager.setHeartRateMeasureMode(heartRateMeasureMode);
    }

    /**
     * Takes its numbers as strings and parses them here. The result is reported as
     * action_set_up_hand_gesture.
     */
    public void toSetUpHandGesture(boolean onoff, boolean hasTimeRange, String showSecond,
                                   String startHour, String startMinute, String endHour, String endMinute) {
        UpHandGesture upHandGesture = new UpHandGesture();
        // device protocol: 170 = on, 85 = off
        upHandGesture.onOff = onoff ? 170 : 85;
        upHandGesture.hasTimeRange = hasTimeRange ? 1 : 0;
        // showSecond is always parsed, so it must be a numeric string even without a time range.
        // The four time strings are parsed only when hasTimeRange is true. A parse failure throws
        // NumberFormatException and nothing is sent.
        upHandGesture.showSecond = Integer.parseInt(showSecond);
        if (hasTimeRange) {
            upHandGesture.startHour = Integer.parseInt(startHour);
            upHandGesture.startMinute = Integer.parseInt(startMinute);
            upHandGesture.endHour = Integer.parseInt(endHour);
            upHandGesture.endMinute = Integer.parseInt(endMinute);
        }
        BLEManager.setUpHandGesture(upHandGesture);
    }

    public void reboot() {
        BLEManager.reBoot();
    }

    /**
     * The start and end times are copied whether onoff is true or false. The result is reported as
     * action_set_not_disturb.
     */
    public void setNotDisturbPara(boolean onoff, int startHour, int startMinute, int endHour, int endMinute) {
        NotDisturbPara notDisturbPara = new NotDisturbPara();
        // device protocol: 170 = on, 85 = off
        notDisturbPara.onOFf = onoff ? 170 : 85;
        notDisturbPara.startHour = startHour;
        notDisturbPara.startMinute = startMinute;
        notDisturbPara.endHour = endHour;
        notDisturbPara.endMinute = endMinute;
        BLEManager.setNotDisturbPara(notDisturbPara);
    }

    /**
     * The caller builds the model object. The result is reported as action_set_sport_mode.
     */
    public void setQuickSportMode(QuickSportMode quickSportMode) {
        BLEManager.setQuickSportMode(quickSportMode);
    }

    /**
     * Name and number are copied as given. phoneMsgNoticeCallBack reports call events under
     * action_notice_comming_call and action_notice_comming_call_stop.
     */
    public void setIncomingCallInfo(String name, String phoneNumber) {
        IncomingCallInfo incomingCallInfo = new IncomingCallInfo();
        incomingCallInfo.name = name;
        incomingCallInfo.phoneNumber = phoneNumber;
        BLEManager.setIncomingCallInfo(incomingCallInfo);
    }

    public void setStopInComingCall() {
        BLEManager.setStopInComingCall();
    }

    /**
     * Caller types 0, 1 and 2 are raised by one, to 1, 2 and 3. Any other type leaves info.type at
     * its default while name, number and content are still sent.
     */
    public void setNewMessageDetailInfo(int type, String name, String number, String content) {
        NewMessageInfo info = new NewMessageInfo();
        switch (type) {
            case 0:
                info.type = 1;
                break;
            case 1:
                info.type = 2;
                break;
            case 2:
                info.type = 3;
                break;
        }
        info.name = name;
        info.number = number;
        info.content = content;
        BLEManager.setNewMessageDetailInfo(info);
    }

    /**
     * Progress is reported by syncConfigCallBack under action_sync_config with status 0, 1, 3 or
     * 4. Config sync has no progress status.
     */
    public void syncConfigData() {
        BLEManager.startSyncConfigInfo();
    }

    public void stopSyncConfigData() {
        BLEManager.stopSyncConfigInfo();
    }

    /**
     * syncHealthCallBack reports status 0 to 4 under action_sync_health_data. Each record type
     * arrives as its own notification with a separate action name.
     */
    public void syncHealthData() {
        BLEManager.startSyncHealthData();
    }

    public void stopSyncHealthData() {
        BLEManager.stopSyncHealthData();
    }

    /**
     * syncActivityCallBack reports status under action_sync_activity and each record under
     * action_sync_activity_data.
     */
    public void syncActivityData() {
        BLEManager.startSyncActivityData();
    }

    public void stopSyncActivityData() {
        BLEManager.stopSyncActivityData();
    }

    /**
     * Builds the same UserInfo as setUserInfo from the same arguments, with mouth going into
     * month. The only difference is the library method it calls.
     */
    public void setUserInfoPending(int year, int mouth, int day, int weight, int height, int gender) {
        UserInfo userInfo = new UserInfo();
        userInfo.year = year;
        userInfo.month = mouth;
        userInfo.day = day;
        userInfo.weight = weight;
        userInfo.height = height;
        userInfo.gender = gender;
        BLEManager.setUserInfoPending(userInfo);
    }

    //bind result
    private BindCallBack.ICallBack bindCallBack = new BindCallBack.ICallBack() {
        @Override
        public void onSuccess() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 3);
                jsonObject.put("action", "action_user_bind");
                jsonObject.put("description", "no error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, deviceType, "action_user_bind", jsonObject.toString());
        }

        @Override
        public void onFailed(BindCallBack.BindFailedError bindFailedError) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 4);
                jsonObject.put("action", "action_user_bind");
                // The library's error object itself is stored as the description, so the JSON
                // holds its string form instead of fixed text.
                jsonObject.put("description", bindFailedError);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, deviceType, "action_user_bind", jsonObject.toString());
        }

        // This method and onNeedAuth send nothing, so a listener waiting on action_user_bind gets
        // no message for these two outcomes.
        @Override
        public void onReject() {
        }

        @Override
        public void onCancel() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 5);
                jsonObject.put("action", "action_user_bind");
                jsonObject.put("description", "bind cancel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, deviceType, "action_user_bind", jsonObject.toString());
        }

        @Override
        public void onNeedAuth() {
        }
    };

    /**
     * Uses the same status numbers as binding, 3 for success and 4 for failure, under
     * action_user_unbind.
     */
    private UnbindCallBack.ICallBack unbindCallBack = new UnbindCallBack.ICallBack() {
        @Override
        public void onSuccess() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 3);
                jsonObject.put("action", "action_user_unbind");
                jsonObject.put("description", "no error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, deviceType, "action_user_unbind", jsonObject.toString());
        }

        @Override
        public void onFailed() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 4);
                jsonObject.put("action", "action_user_unbind");
                jsonObject.put("description", "unBind Fail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, deviceType, "action_user_unbind", jsonObject.toString());

        }
    };

    /**
     * Forwards only basic info, function table, mac address, live data and activity count. The
     * other device-info replies are received and dropped.
     */
    private GetDeviceInfoCallBack.ICallBack deviceInfoCallBack = new GetDeviceInfoCallBack.ICallBack() {
        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            String strJson = new Gson().toJson(basicInfo);
            notifyJson(strJson, "action_basic_info");
        }

        @Override
        public void onGetFunctionTable(SupportFunctionInfo supportFunctionInfo) {
            Log.i("Am5HealthDataParser", "onGetFunctionTable");
            String strJson = new Gson().toJson(supportFunctionInfo);

            notifyJson(strJson, "action_function_support");
        }

        @Override
        public void onGetTime(SystemTime systemTime) {

        }

        @Override
        public void onGetMacAddress(String s) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Removes every space and upper-cases the rest. For example, "aa bb cc" becomes
                // "AABBCC".
                jsonObject.put("macAddress", s.replaceAll(" ", "").toUpperCase());
                jsonObject.put("action", "action_mac_address");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_mac_address");
        }

        @Override
        public void onGetBatteryInfo(BatteryInfo batteryInfo) {

        }

        @Override
        public void onGetSNInfo(SNInfo snInfo) {

        }

        @Override
        public void onGetNoticeCenterSwitchStatus(NoticeSwitchInfo noticeSwitchInfo) {

        }

        @Override
        public void onGetLiveData(LiveData liveData) {
            String strJson = new Gson().toJson(liveData);
            notifyJson(strJson, "action_live_data");
        }

        @Override
        public void onGetHIDInfo(HIDInfo hidInfo) {

        }

        @Override
        public void onGetActivityCount(ActivityDataCount activityDataCount) {
            String strJson = new Gson().toJson(activityDataCount);
            notifyJson(strJson, "action_activity_count");
        }

        @Override
        public void onGetDeviceSummarySoftVersionInfo(DeviceSummarySoftVersionInfo deviceSummarySoftVersionInfo) {

        }
    };

    /**
     * Both outcomes go through notifySettingResult, which applies the TIME and ALARM pending flags
     * and chooses the action name.
     */
    private SettingCallBack.ICallBack settingCallBack = new SettingCallBack.ICallBack() {
        @Override
        public void onSuccess(SettingCallBack.SettingType settingType) {
            notifySettingResult(true, settingType);
        }

        @Override
        public void onFailed(SettingCallBack.SettingType settingType) {
            notifySettingResult(false, settingType);
        }
    };

    /**
     * Each event sends result true under its own action name. onUnReadMessage sends nothing.
     */
    private PhoneMsgNoticeCallBack.ICallBack phoneMsgNoticeCallBack = new PhoneMsgNoticeCallBack.ICallBack() {
        @Override
        public void onCalling() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", true);
                jsonObject.put("action", "action_notice_comming_call");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_notice_comming_call");
        }

        @Override
        public void onStopCall() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", true);
                jsonObject.put("action", "action_notice_comming_call_stop");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_notice_comming_call_stop");
        }

        @Override
        public void onUnReadMessage() {
        }

        @Override
        public void onNewMessage() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", true);
                jsonObject.put("action", "action_notice_new_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_notice_new_message");
        }
    };

    /**
     * Registered and unregistered with the others, but both outcomes are dropped without a
     * notification.
     */
    private AppControlDeviceCallBack.ICallBack appControlCallBack = new AppControlDeviceCallBack.ICallBack() {
        @Override
        public void onSuccess(AppControlDeviceCallBack.AppControlType appControlType) {
        }

        @Override
        public void onFailed(AppControlDeviceCallBack.AppControlType appControlType) {

        }
    };

    /**
     * Config sync reports status 0 on start, 1 on stop, 3 on success and 4 on failure, with no
     * progress step.
     */
    private SyncCallBack.IConfigCallBack syncConfigCallBack = new SyncCallBack.IConfigCallBack() {
        @Override
        public void onStart() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 0);
                jsonObject.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_config");
        }

        @Override
        public void onStop() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 1);
                jsonObject.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_config");
        }

        @Override
        public void onSuccess() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 3);
                jsonObject.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_config");
        }

        @Override
        public void onFailed() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 4);
                jsonObject.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_config");
        }
    };

    /**
     * Status notifications and data records use different action names. A listener can tell
     * progress from records by the action string alone.
     */
    private SyncCallBack.IHealthCallBack syncHealthCallBack = new SyncCallBack.IHealthCallBack() {

        @Override
        public void onStart() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 0);
                jsonObject.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_health_data");
        }

        // Status 2 is the only status that carries a progress value. That value is passed on as
        // the library gives it.
        @Override
        public void onProgress(int progress) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 2);
                jsonObject.put("progress", progress);
                jsonObject.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_health_data");
        }

        @Override
        public void onStop() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 1);
                jsonObject.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_health_data");
        }

        @Override
        public void onSuccess() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 3);
                // Success always carries progress 100, so a progress display ends at 100 even if
                // the last onProgress reported less.
                jsonObject.put("progress", 100);
                jsonObject.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_health_data");
        }

        @Override
        public void onFailed() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 4);
                jsonObject.put("description", "sync fail");
                jsonObject.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_health_data");
        }

        @Override
        public void onGetSportData(HealthSport healthSport, List<HealthSportItem> healthSportItems) {
            String strJson = new Gson().toJson(healthSport);
            notifyJson(strJson, "action_sync_health_data_sport");
        }

        @Override
        public void onGetSleepData(HealthSleep healthSleep, List<HealthSleepItem> healthSleepItems) {
            String strJson = new Gson().toJson(healthSleep);
            notifyJson(strJson, "action_sync_health_data_sleep");
        }

        @Override
        public void onGetHeartRateData(HealthHeartRate healthHeartRate, List<HealthHeartRateItem> healthHeartRateItems) {
            String strJson = new Gson().toJson(healthHeartRate);
            notifyJson(strJson, "action_sync_health_data_heart_rate");
        }

        @Override
        public void onGetBloodPressureData(HealthBloodPressed healthBloodPressed, List<HealthBloodPressedItem> healthBloodPressedItems) {
            String strJson = new Gson().toJson(healthBloodPressed);
            notifyJson(strJson, "action_sync_health_data_blood_pressure");
        }

    };

    /**
     * Uses the same status numbers as config sync, 0, 1, 3 and 4, under action_sync_activity.
     */
    private SyncCallBack.IActivityCallBack syncActivityCallBack = new SyncCallBack.IActivityCallBack() {
        @Override
        public void onStart() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 0);
                jsonObject.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_activity");
        }

        @Override
        public void onStop() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 1);
                jsonObject.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_activity");
        }

        @Override
        public void onSuccess() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 3);
                jsonObject.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_activity");
        }

        @Override
        public void onFailed() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", 4);
                jsonObject.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyJson(jsonObject.toString(), "action_sync_activity");
        }

        @Override
        public void onGetActivityData(HealthActivity activity) {
            String strJson = new Gson().toJson(activity);
            notifyJson(strJson, "action_sync_activity_data");
        }
    };
}
