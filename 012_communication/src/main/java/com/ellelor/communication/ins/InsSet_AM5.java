/*
 * Wraps the static BLEManager API for one wearable, so callers can send commands and receive every
 * result as a JSON or Gson string through InsCallback.onNotify. Command methods turn plain
 * arguments into the library's model objects and send them. Replies and sync events arrive later
 * on the nine listener objects that the constructor registers. Those listeners tag each message
 * with the stored mac and type plus an action name. Setting results pass through
 * handleSettingResult, where timeSetPending and alarmSetPending limit time and alarm reports to
 * requests made here. Build the instance before sending commands so its listeners are in place,
 * and call onDestory when done to remove them.
 */
package com.ellelor.communication.ins;

import android.content.Context;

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
import com.ellelor.communication.base.statistical.gson.Gson;
import com.ellelor.communication.model.AM5Alarm;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no connection of its own: every command is a static BLEManager call. The mac and type
 * fields only label outgoing notifications, so two instances differ only in those labels and in
 * the callback they feed.
 */
public class InsSet_AM5 {

    private Context context;
    /**
     * Passed as the first argument of every onNotify call; no BLEManager call in this class takes
     * it.
     */
    private String mac;
    private String type;
    /**
     * Must be non-null, because every listener and sendNotify call it without a check.
     */
    private InsCallback callback;
    // Only report time/alarm setting results that this class itself requested
    private boolean timeSetPending = false;
    /**
     * Set by setAlarm and cleared by the next ALARM result, whether that result succeeds or fails.
     * Until it is cleared, an ALARM result is forwarded as action_set_alarm.
     */
    private boolean alarmSetPending = false;

    /**
     * Registration happens here rather than on first use, so a reply to any command sent after
     * construction finds a listener. The instance stays registered until onDestory is called.
     */
    public InsSet_AM5(Context context, String mac, String type, InsCallback onNotify) {
        this.context = context;
        callback = onNotify;
        this.mac = mac;
        this.type = type;
        registerCallbacks();
    }

    /**
     * Each listener added here has a matching unregister call in onDestory. Keep the two lists in
     * step when adding a listener, or the new one stays attached after teardown.
     */
    private void registerCallbacks() {
        BLEManager.registerBindCallBack(bindCallBack);
        BLEManager.registerUnbindCallBack(unbindCallBack);
        BLEManager.registerGetDeviceInfoCallBack(deviceInfoCallBack);
        BLEManager.registerSettingCallBack(settingCallBack);
        BLEManager.registerPhoneMsgNoticeCallBack(phoneMsgCallBack);
        BLEManager.registerAppControlDeviceCallBack(appControlCallBack);
        BLEManager.registerSyncConfigCallBack(configCallBack);
        BLEManager.registerSyncHealthCallBack(healthCallBack);
        BLEManager.registerSyncActivityCallBack(activityCallBack);
    }

    /**
     * Removes the same nine listeners in the same order, so BLEManager events stop reaching this
     * instance's callback. The command methods still work after this, but their results are no
     * longer reported.
     */
    public void onDestory() {
        BLEManager.unregisterBindCallBack(bindCallBack);
        BLEManager.unregisterUnbindCallBack(unbindCallBack);
        BLEManager.unregisterGetDeviceInfoCallBack(deviceInfoCallBack);
        BLEManager.unregisterSettingCallBack(settingCallBack);
        BLEManager.unregisterPhoneMsgNoticeCallBack(phoneMsgCallBack);
        BLEManager.unregisterAppControlDeviceCallBack(appControlCallBack);
        BLEManager.unregisterSyncConfigCallBack(configCallBack);
        BLEManager.unregisterSyncHealthCallBack(healthCallBack);
        BLEManager.unregisterSyncActivityCallBack(activityCallBack);
    }

    /**
     * The outcome arrives on bindCallBack, which reports status 3 on success, 4 on failure and 5
     * on cancel, all under action_user_bind.
     */
    public void bindDevice() {
        BLEManager.bind();
    }

    /**
     * Answered through unbindCallBack with status 3 or 4 under action_user_unbind.
     */
    public void unBindDevice() {
        BLEManager.unbind();
    }

    /**
     * A synchronous query, unlike the getters below, which return nothing and deliver their data
     * later through deviceInfoCallBack.
     */
    public boolean isBind() {
        return BLEManager.isBind();
    }

    /**
     * The reply is expected on onGetBasicInfo, which turns it into JSON with Gson and forwards it
     * as action_basic_info.
     */
    public void getBasicInfo() {
        BLEManager.getBasicInfo();
    }

    /**
     * Requests the function table; onGetFunctionTable forwards it as action_function_support.
     */
    public void getFunctionInfo() {
        BLEManager.getFunctionTables();
    }

    /**
     * The reply goes through onGetMacAddress, which strips spaces and upper-cases the address, so
     * "aa bb cc" is reported as "AABBCC".
     */
    public void getMacAddress() {
        BLEManager.getMacAddress();
    }

    /**
     * Forwarded from onGetLiveData as action_live_data.
     */
    public void getLiveData() {
        BLEManager.getLiveData();
    }

    /**
     * Forwarded from onGetActivityCount as action_activity_count.
     */
    public void getActivityCount() {
        BLEManager.getActivityCount();
    }

    /**
     * All seven strings must be decimal integers. A bad one throws NumberFormatException before
     * anything is sent and before timeSetPending is set.
     */
    public void setTime(String year, String month, String day, String hour, String minute, String second, String week) {
        SystemTime time = new SystemTime();
        time.year = Integer.parseInt(year);
        time.monuth = Integer.parseInt(month);
        time.day = Integer.parseInt(day);
        time.hour = Integer.parseInt(hour);
        time.minute = Integer.parseInt(minute);
        time.second = Integer.parseInt(second);
        // week is shifted down by one before sending, so a caller's 1 becomes 0 and 7 becomes 6.
        time.week = Integer.parseInt(week) - 1;
        BLEManager.setTime(time);
        // The flag lets handleSettingResult pass the next TIME result on as action_set_time.
        timeSetPending = true;
    }

    /**
     * Takes no arguments; the time value sent is decided inside BLEManager. Here the flag is
     * raised before the call rather than after it.
     */
    public void setTime() {
        timeSetPending = true;
        BLEManager.setTime();
    }

    /**
     * Copies each AM5Alarm field by field into the library's Alarm model, keeping list order. An
     * empty list is sent as an empty alarm list.
     */
    public void setAlarm(List<AM5Alarm>alarmList) {
        // Raised before the conversion, so the ALARM result that follows BLEManager.setAlarm is
        // forwarded as action_set_alarm.
        alarmSetPending = true;
        List<Alarm> newAlarmList = new ArrayList<>();
        for (int i = 0; i < alarmList.size(); i++) {
            AM5Alarm am5Alarm = alarmList.get(i);
            Alarm alarm = new Alarm();
            alarm.setAlarmId(am5Alarm.getAlarmId());
            alarm.setAlarmHour(am5Alarm.getAlarmHour());
            alarm.setAlarmMinute(am5Alarm.getAlarmMinute());
            alarm.setAlarmType(am5Alarm.getAlarmType());
            alarm.setOn_off(am5Alarm.getOn_off());
            alarm.setWeekRepeat(am5Alarm.getWeekRepeat());
            newAlarmList.add(alarm);
        }
        BLEManager.setAlarm(newAlarmList);
    }

    /**
     * strGoal is parsed as the step target: "8000" sets sport_step to 8000, and a non-numeric
     * string throws NumberFormatException without sending. The GOAL result is forwarded as
     * action_set_goal with no pending flag.
     */
    public void setGoal(String strGoal) {
        Goal goal = new Goal();
        goal.sport_step = Integer.parseInt(strGoal);
        BLEManager.setGoal(goal);
    }

    /**
     * Values are copied unchanged into LongSit, and the longSitWeekMode array is handed over as
     * the week flags. The outcome comes back as a LONG_SIT setting result, forwarded as
     * action_set_long_sit.
     */
    public void setLongSit(int longSitStartHour, int longSitStartMinute, int longSitEndHour, int longSitEndMinute, int longSitInterval, boolean longSitOn, boolean[] longSitWeekMode) {
        LongSit longSit = new LongSit();
        longSit.setStartHour(longSitStartHour);
        longSit.setStartMinute(longSitStartMinute);
        longSit.setEndHour(longSitEndHour);
        longSit.setEndMinute(longSitEndMinute);
        longSit.setInterval(longSitInterval);
        longSit.setOnOff(longSitOn);
        longSit.setWeeks(longSitWeekMode);
        BLEManager.setLongSit(longSit);
    }

    /**
     * Sends the profile through setUserInfo; a USER_INFO result is forwarded as
     * action_set_user_info. setUserInfoPending builds the same object but hands it to a different
     * BLEManager call.
     */
    public void setUserInfo(int birth_Year, int birth_Month, int birth_Day, int weight, int height, int gender) {
        UserInfo userInfo = new UserInfo();
        userInfo.year = birth_Year;
        userInfo.month = birth_Month;
        userInfo.day = birth_Day;
        userInfo.weight = weight;
        userInfo.height = height;
        userInfo.gender = gender;
        BLEManager.setUserInfo(userInfo);
    }

    /**
     * Changes one unit field and sends the whole Units record, so the other fields keep the values
     * LocalDataManager has cached.
     */
    public void setUnit(int unitType, int value) {
        // When no Units record is cached, a new one is built with every field zero. For example,
        // setUnit(2, 1) with nothing cached sends temp 1 and zero for the rest.
        Units units = LocalDataManager.getUnits();
        if (units == null) {
            units = new Units();
            units.dist = 0;
            units.weight = 0;
            units.temp = 0;
            units.stride = 0;
            units.language = 0;
            units.timeMode = 0;
            units.strideRun = 0;
            units.strideGPSCal = 0;
        }

        // A unitType outside 0 to 7 matches no case, but the unchanged record is still sent.
        switch (unitType) {
            case 0:
                units.dist = value;
                break;
            case 1:
                units.weight = value;
                break;
            case 2:
                units.temp = value;
                break;
            case 3:
                units.stride = value;
                break;
            case 4:
                units.language = value;
                break;
            case 5:
                units.timeMode = value;
                break;
            case 6:
                units.strideRun = value;
                break;
            case 7:
                units.strideGPSCal = value;
                break;
        }
        BLEManager.setUnit(units);
    }


    /**
     * Any value other than 0 or 1 leaves HandWearMode's default hand in place and still sends it.
     */
    public void setHandWearMode(int handWear) {
        HandWearMode hand = new HandWearMode();
        if (handWear == 0) {
            hand.hand = HandWearMode.HAND_MODE_LEFT;
        } else if (handWear == 1) {
            hand.hand = HandWearMode.HAND_MODE_RIGHT;
        }
        BLEManager.setHandWearMode(hand);
    }

    /**
     * The four heart-rate values are sent as given, with no range or ordering check between them.
     */
    public void setHeartRateInterval(int burn, int aerobic, int limint, int userMaxHR) {
        HeartRateInterval interval = new HeartRateInterval();
        interval.burnFatThreshold = burn;
        interval.aerobicThreshold = aerobic;
        interval.limintThreshold = limint;
        interval.userMaxHR = userMaxHR;
        BLEManager.setHeartRateInterval(interval);
    }

    public void setHeartRateMode(int hasTimeRange, int measureMode, int heartRateStartHour,
                                 int heartRateStartMinute, int heartRateEndHour, int heartRateEndMinute) {
        HeartRateMeasureMode heartMode = new HeartRateMeasureMode();
        // mode receives a code derived from measureMode: 0 gives 0xaa, 1 gives 0x55, 2
        // gives 0x88. Any other mode keeps the default. The hasTimeRange parameter is sent as
        // given and also decides whether the start and end times are copied.
        if (measureMode == 0) {
            heartMode.mode = 0xaa;
        } else if (measureMode == 1) {
            heartMode.mode = 0x55;
        } else if (measureMode == 2) {
            heartMode.mode = 0x88;
        }

        // When hasTimeRange is anything but 1, the start and end fields keep their defaults and
        // the caller's times are dropped.
        if (hasTimeRange == 1) {
            heartMode.startHour = heartRateStartHour;
            heartMode.startMinute = heartRateStartMinute;
            heartMode.endHour = heartRateEndHour;
            heartMode.endMinute = heartRateEndMinute;
        }
        heartMode.hasTimeRange = hasTimeRange;
        BLEManager.setHeartRateMeasureMode(heartMode);
    }

    /**
     * onOff is 0xaa when isOpen is true and 0x55 otherwise, and hasTimeRange becomes 1 or 0.
     * duration is always parsed, but the four time strings are parsed only when isTimeEnable is
     * true, so they may be null or blank when it is false.
     */
    public void toSetUpHandGesture(boolean isOpen, boolean isTimeEnable, String duration,
                                   String startHour, String startMinute, String endHour, String endMinute) {
        UpHandGesture upHandGesture = new UpHandGesture();
        upHandGesture.onOff = isOpen ? 0xaa : 0x55;
        upHandGesture.hasTimeRange = isTimeEnable ? 1 : 0;
        upHandGesture.showSecond = Integer.parseInt(duration);
        if (isTimeEnable) {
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
     * isOpen maps to 0xaa or 0x55 in onOFf, and the four times are copied whether or not isOpen is
     * true. The result returns as NOT_DISTURB and is forwarded as action_set_not_disturb.
     */
    public void setNotDisturbPara(boolean isOpen, int start_hour, int start_min, int end_hour, int end_min) {
        NotDisturbPara notDisturbPara = new NotDisturbPara();
        notDisturbPara.onOFf = isOpen ? 0xaa : 0x55;
        notDisturbPara.startHour = start_hour;
        notDisturbPara.startMinute = start_min;
        notDisturbPara.endHour = end_hour;
        notDisturbPara.endMinute = end_min;
        BLEManager.setNotDisturbPara(notDisturbPara);
    }

    /**
     * The caller builds QuickSportMode itself; a QUICK_SPORT_MODE result is forwarded as
     * action_set_sport_mode.
     */
    public void setQuickSportMode(QuickSportMode quickSportMode) {
        BLEManager.setQuickSportMode(quickSportMode);
    }

    /**
     * Name and number are copied as given, including null or empty values; no result is routed for
     * this call in this class.
     */
    public void setIncomingCallInfo(String name, String number) {
        IncomingCallInfo incomingCallInfo = new IncomingCallInfo();
        incomingCallInfo.name = name;
        incomingCallInfo.phoneNumber = number;
        BLEManager.setIncomingCallInfo(incomingCallInfo);
    }

    public void setStopInComingCall() {
        BLEManager.setStopInComingCall();
    }

    /**
     * msgType is shifted up by one, so 0 becomes type 1, 1 becomes 2 and 2 becomes 3. Any other
     * value leaves type at its default, while name, number and content are still sent.
     */
    public void setNewMessageDetailInfo(int msgType, String name, String number, String content) {
        NewMessageInfo newMessageInfo = new NewMessageInfo();
        switch (msgType) {
            case 0:
                newMessageInfo.type = 1;
                break;
            case 1:
                newMessageInfo.type = 2;
                break;
            case 2:
                newMessageInfo.type = 3;
                break;
        }
        newMessageInfo.name = name;
        newMessageInfo.number = number;
        newMessageInfo.content = content;
        BLEManager.setNewMessageDetailInfo(newMessageInfo);
    }

    /**
     * Start and stop pairs for the three sync streams. Events arrive on configCallBack,
     * healthCallBack and activityCallBack, each under its own action name.
     */
    public void syncConfigData() {
        BLEManager.startSyncConfigInfo();
    }

    public void stopSyncConfigData() {
        BLEManager.stopSyncConfigInfo();
    }

    public void syncHealthData() {
        BLEManager.startSyncHealthData();
    }

    public void stopSyncHealthData() {
        BLEManager.stopSyncHealthData();
    }

    public void syncActivityData() {
        BLEManager.startSyncActivityData();
    }

    public void stopSyncActivityData() {
        BLEManager.stopSyncActivityData();
    }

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

    /**
     * Bind events become JSON with status 3, 4 or 5 and action_user_bind. The same action name is
     * passed both as the onNotify action argument and inside the payload.
     */
    private BindCallBack.ICallBack bindCallBack = new BindCallBack.ICallBack() {
        @Override
        public void onSuccess() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 3);
                object.put("action", "action_user_bind");
                object.put("description", "no error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_user_bind", object.toString());
        }

        @Override
        public void onFailed(BindCallBack.BindFailedError bindFailedError) {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 4);
                object.put("action", "action_user_bind");
                object.put("description", bindFailedError);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_user_bind", object.toString());
        }

        @Override
        public void onCancel() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 5);
                object.put("action", "action_user_bind");
                object.put("description", "bind cancel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_user_bind", object.toString());
        }

        // Reject and auth requests produce no notification, so a caller waiting on
        // action_user_bind hears nothing in these two cases.
        @Override
        public void onReject() {

        }

        @Override
        public void onNeedAuth() {

        }
    };

    /**
     * Unbind success gives status 3 and failure gives status 4, both under action_user_unbind.
     */
    private UnbindCallBack.ICallBack unbindCallBack = new UnbindCallBack.ICallBack() {
        @Override
        public void onSuccess() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 3);
                object.put("action", "action_user_unbind");
                object.put("description", "no error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_user_unbind", object.toString());
        }

        @Override
        public void onFailed() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 4);
                object.put("action", "action_user_unbind");
                object.put("description", "unBind Fail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_user_unbind", object.toString());
        }
    };
    /**
     * Routes device-info replies. Basic info, the function table, live data and the activity count
     * are serialized whole with Gson. The MAC address is wrapped in a small JSON object. The
     * remaining callbacks send nothing.
     */
    private GetDeviceInfoCallBack.ICallBack deviceInfoCallBack = new GetDeviceInfoCallBack.ICallBack() {
        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            String basicInfoString = new Gson().toJson(basicInfo);
            sendNotify(basicInfoString, "action_basic_info");
        }

        @Override
        public void onGetFunctionTable(SupportFunctionInfo supportFunctionInfo) {
            Log.i("Am5HealthDataParser","onGetFunctionTable");
            String supportFunctionString = new Gson().toJson(supportFunctionInfo);
            sendNotify(supportFunctionString, "action_function_support");
        }

        @Override
        public void onGetTime(SystemTime systemTime) {

        }

        @Override
        public void onGetMacAddress(String macAddress) {
            JSONObject object = new JSONObject();
            try {
                // If macAddress is null, replaceAll throws and the catch below takes over. The
                // action key is then never reached, so the notification goes out as an empty JSON
                // object.
                object.put("macAddress", macAddress.replaceAll(" ", "").toUpperCase());
                object.put("action", "action_mac_address");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_mac_address");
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
            String liveDataString = new Gson().toJson(liveData);
            sendNotify(liveDataString, "action_live_data");
        }

        @Override
        public void onGetHIDInfo(HIDInfo hidInfo) {

        }

        @Override
        public void onGetActivityCount(ActivityDataCount activityDataCount) {
            String activityCountString = new Gson().toJson(activityDataCount);
            sendNotify(activityCountString, "action_activity_count");
        }

        @Override
        public void onGetDeviceSummarySoftVersionInfo(DeviceSummarySoftVersionInfo deviceSummarySoftVersionInfo) {

        }
    };

    /**
     * Takes result then action, the reverse of onNotify, which receives mac, type, action and
     * result in that order.
     */
    private void sendNotify(String result, String action) {
        callback.onNotify(mac, type, action, result);
    }

    /**
     * Both outcomes of every setting go to handleSettingResult. The parameter named type here is
     * the SettingType, not the device type field.
     */
    private SettingCallBack.ICallBack settingCallBack = new SettingCallBack.ICallBack() {
        @Override
        public void onSuccess(SettingCallBack.SettingType type) {
            handleSettingResult(true, type);
        }

        @Override
        public void onFailed(SettingCallBack.SettingType type) {
            handleSettingResult(false, type);

        }
    };

    /**
     * Builds a payload holding the boolean result and the SettingType, then picks the action name
     * from the type. Inside this method the parameter type hides the field, so this.type is used
     * for the device type string.
     */
    private void handleSettingResult(boolean result, SettingCallBack.SettingType type) {
        JSONObject object = new JSONObject();
        try {
            object.put("result", result);
            object.put("action", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (type) {
            // Alarm and time results are forwarded only while the matching flag is set, and the
            // flag is cleared either way. So one request gives at most one report, and a result
            // with no pending request is dropped.
            case ALARM:
                if (alarmSetPending)
                    callback.onNotify(mac, this.type, "action_set_alarm", object.toString());
                alarmSetPending = false;
                break;
            case TIME:
                if (timeSetPending)
                    callback.onNotify(mac, this.type, "action_set_time", object.toString());
                timeSetPending = false;
                break;
            // This and the remaining listed types are forwarded on every result, with no pending
            // flag.
            case GOAL:
                callback.onNotify(mac, this.type, "action_set_goal", object.toString());
                break;
            case USER_INFO:
                callback.onNotify(mac, this.type, "action_set_user_info", object.toString());
                break;
            case HAND_MODE:
                callback.onNotify(mac, this.type, "action_set_hand_wear_mode", object.toString());
                break;
            case UP_HAND_GESTURE:
                callback.onNotify(mac, this.type, "action_set_up_hand_gesture", object.toString());
                break;
            case HEART_RATE_INTERVAL:
                callback.onNotify(mac, this.type, "action_set_heart_rate_interval", object.toString());
                break;
            case HEART_RATE_MEASURE_MODE:
                callback.onNotify(mac, this.type, "action_set_heart_rate_measure_mode", object.toString());
                break;
            case NOT_DISTURB:
                callback.onNotify(mac, this.type, "action_set_not_disturb", object.toString());
                break;
            case ONE_KEY_RESET:
                callback.onNotify(mac, this.type, "action_set_one_key_reset", object.toString());
                break;
            case QUICK_SPORT_MODE:
                callback.onNotify(mac, this.type, "action_set_sport_mode", object.toString());
                break;
            case LONG_SIT:
                callback.onNotify(mac, this.type, "action_set_long_sit", object.toString());
                break;
            case UNIT:
                callback.onNotify(mac, this.type, "action_set_unit", object.toString());
                break;
            // Setting types not listed above produce no notification.
            default:
                break;
        }
    }

    /**
     * Call and message notices carry result true and the same action name that is passed to
     * sendNotify. onUnReadMessage sends nothing.
     */
    private PhoneMsgNoticeCallBack.ICallBack phoneMsgCallBack = new PhoneMsgNoticeCallBack.ICallBack() {
        @Override
        public void onCalling() {
            JSONObject object = new JSONObject();
            try {
                object.put("result", true);
                object.put("action", "action_notice_comming_call");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_notice_comming_call");
        }

        @Override
        public void onStopCall() {
            JSONObject object = new JSONObject();
            try {
                object.put("result", true);
                object.put("action", "action_notice_comming_call_stop");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_notice_comming_call_stop");
        }

        @Override
        public void onNewMessage() {
            JSONObject object = new JSONObject();
            try {
                object.put("result", true);
                object.put("action", "action_notice_new_message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_notice_new_message");
        }

        @Override
        public void onUnReadMessage() {

        }
    };


    /**
     * Handles app-control results without sending anything; even a CAMERA_ENTER success produces
     * no notification.
     */
    private AppControlDeviceCallBack.ICallBack appControlCallBack = new AppControlDeviceCallBack.ICallBack() {
        @Override
        public void onSuccess(AppControlDeviceCallBack.AppControlType appControlType) {
            if (AppControlDeviceCallBack.AppControlType.CAMERA_ENTER == appControlType) {

            }
        }

        @Override
        public void onFailed(AppControlDeviceCallBack.AppControlType appControlType) {
        }
    };

    /**
     * Activity sync reports status 0 on start, 1 on stop, 3 on success and 4 on failure under
     * action_sync_activity. Each HealthActivity record is sent separately as Gson JSON under
     * action_sync_activity_data.
     */
    private SyncCallBack.IActivityCallBack activityCallBack = new SyncCallBack.IActivityCallBack() {
        @Override
        public void onStart() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 0);
                object.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_activity");
        }

        @Override
        public void onStop() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 1);
                object.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_activity");
        }

        @Override
        public void onSuccess() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 3);
                object.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_activity");
        }

        @Override
        public void onFailed() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 4);
                object.put("action", "action_sync_activity");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_activity");
        }

        @Override
        public void onGetActivityData(HealthActivity healthActivity) {
            String activityDataString = new Gson().toJson(healthActivity);
            sendNotify(activityDataString, "action_sync_activity_data");
        }
    };

    /**
     * Config sync uses the same status codes 0, 1, 3 and 4 under action_sync_config and carries no
     * data of its own.
     */
    private SyncCallBack.IConfigCallBack configCallBack = new SyncCallBack.IConfigCallBack() {
        @Override
        public void onStart() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 0);
                object.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_config");
        }

        @Override
        public void onStop() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 1);
                object.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_config");
        }

        @Override
        public void onSuccess() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 3);
                object.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_config");
        }

        @Override
        public void onFailed() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 4);
                object.put("action", "action_sync_config");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_config");
        }
    };

    /**
     * Health sync adds status 2 with a progress value between start and finish. Success reports
     * progress 100, and failure adds a description.
     */
    private SyncCallBack.IHealthCallBack healthCallBack = new SyncCallBack.IHealthCallBack() {
        @Override
        public void onStart() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 0);
                object.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_health_data");
        }

        @Override
        public void onProgress(int pro) {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 2);
                object.put("progress", pro);
                object.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_health_data");
        }

        @Override
        public void onStop() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 1);
                object.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_health_data");
        }

        @Override
        public void onSuccess() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 3);
                object.put("progress", 100);
                object.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_health_data");
        }

        @Override
        public void onFailed() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 4);
                object.put("description", "sync fail");
                object.put("action", "action_sync_health_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendNotify(object.toString(), "action_sync_health_data");
        }

        // Only the summary record is serialized; the item list passed with it is not forwarded.
        // The same holds for the sleep, heart rate and blood pressure handlers below.
        @Override
        public void onGetSportData(HealthSport healthSport, List<HealthSportItem> healthSportItemList) {
            String healthSportString = new Gson().toJson(healthSport);
            sendNotify(healthSportString, "action_sync_health_data_sport");
        }

        @Override
        public void onGetSleepData(HealthSleep healthSleep, List<HealthSleepItem> healthSleepItemList) {
            String healthSleepString = new Gson().toJson(healthSleep);
            sendNotify(healthSleepString, "action_sync_health_data_sleep");
        }

        @Override
        public void onGetHeartRateData(HealthHeartRate healthHeartRate, List<HealthHeartRateItem> healthHeartRateItemList) {
            String healthHeartRateString = new Gson().toJson(healthHeartRate);
            sendNotify(healthHeartRateString, "action_sync_health_data_heart_rate");
        }

        @Override
        public void onGetBloodPressureData(HealthBloodPressed healthBloodPressed, List<HealthBloodPressedItem> healthBloodPressedItemList) {
            String healthBloodPressedString = new Gson().toJson(healthBloodPressed);
            sendNotify(healthBloodPressedString, "action_sync_health_data_blood_pressure");
        }
    };
}
