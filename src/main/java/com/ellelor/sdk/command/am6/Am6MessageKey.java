/*
 * Holds string keys for one device family. Every value starts with am6_, and the values of Action_
 * fields start with am6_action_, which no other value does. The values are distinct from one
 * another and compare by exact, case-sensitive text. As compile-time constants they are copied
 * into the classes that use them, so changing a value requires rebuilding those classes.
 */
package com.ellelor.sdk.command.am6;

public class Am6MessageKey {
    /**
     * The seven GetDeviceInfo_ keys below share the am6_getDeviceInfo_ prefix. This is the one
     * Action_ field whose name continues in lower case after the underscore.
     */
    public static final String Action_getDeviceInfoAndSetTime = "am6_action_getDeviceInfoAndSetTime";
    public static final String GetDeviceInfo_Battery ="am6_getDeviceInfo_battery";
    public static final String GetDeviceInfo_Hardware_Version ="am6_getDeviceInfo_hardware_version";
    /**
     * The value is lower case after the prefix (sdk_version), unlike the field name SDK_Version,
     * so any match must use the value text.
     */
    public static final String GetDeviceInfo_SDK_Version ="am6_getDeviceInfo_sdk_version";
    public static final String GetDeviceInfo_Firmware_Version ="am6_getDeviceInfo_firmware_version";
    public static final String GetDeviceInfo_Bind_Status ="am6_getDeviceInfo_bind_status";
    public static final String GetDeviceInfo_MTU ="am6_getDeviceInfo_mtu";
    public static final String GetDeviceInfo_Charge ="am6_getDeviceInfo_charge";


    /**
     * The value ends in setUser, not setUserInfo, so text built from the field name would not
     * equal it.
     */
    public static final String Action_SetUserInfo="am6_action_setUser";
    public static final String SetUser_Result="am6_setUser_result";

    /**
     * The value keeps an inner underscore, as ble_connectionUpdate. Like Action_SetPhonePlatform
     * below, this action has no companion keys in this class.
     */
    public static final String Action_Ble_ConnectionUpdate = "am6_action_ble_connectionUpdate";

    public static final String Action_SetPhonePlatform ="am6_action_setPhonePlatform";

    /**
     * Paired with NotifyMessage_Result, whose value drops the action_ segment, as every non-action
     * value does.
     */
    public static final String Action_NotifyMessage="am6_action_notifyMessage";
    public static final String NotifyMessage_Result="am6_notifyMessage_result";


    /**
     * No companion key exists in this class, so only the action value itself stands for this
     * event.
     */
    public static final String Action_RejectCall="am6_action_rejectCall";

    /**
     * Each Find action has one _Status key. The device and phone status values differ only after
     * am6_find, so a prefix test on am6_find would match both.
     */
    public static final String Action_FindDevice="am6_action_findDevice";
    public static final String FindDevice_Status="am6_findDevice_status";
    public static final String Action_FindPhone="am6_action_findPhone";
    public static final String FindPhone_Status="am6_findPhone_status";
    /**
     * An action with no companion keys in this class.
     */
    public static final String Action_AppExitBackground="am6_action_appExitBackground";

    /**
     * Two keys follow. The value of GetTime_Time is a prefix of the value of GetTime_Time_Format,
     * so tell them apart with equals, not startsWith.
     */
    public static final String Action_GetTime="am6_action_getTime";
    public static final String GetTime_Time="am6_getTime_time";
    public static final String GetTime_Time_Format="am6_getTime_time_format";

    /**
     * The Set and Get pairs from here through the wear-hand keys share one layout: the Set action
     * has one _Result key, and the Get action has a _Result key plus one key per field.
     */
    public static final String Action_SetTargetReminder="am6_action_setTargetReminder";
    public static final String SetTargetReminder_Result="am6_setTargetReminder_result";

    /**
     * Three field keys follow the result key: Enable, Calorie and Step.
     */
    public static final String Action_GetTargetReminder="am6_action_getTargetReminder";
    public static final String GetTargetReminder_Result="am6_getTargetReminder_result";
    public static final String GetTargetReminder_Enable="am6_getTargetReminder_enable";
    public static final String GetTargetReminder_Calorie="am6_getTargetReminder_calorie";
    public static final String GetTargetReminder_Step="am6_getTargetReminder_step";

    public static final String Action_SetSedentaryReminder="am6_action_setSedentaryReminder";
    public static final String SetSedentaryReminder_Result="am6_setSedentaryReminder_result";

    /**
     * The sedentary, raise-to-light and do-not-disturb Get groups each use Enable, StartTime and
     * EndTime, differing only in the middle segment of the value.
     */
    public static final String Action_GetSedentaryReminder="am6_action_getSedentaryReminder";
    public static final String GetSedentaryReminder_Result="am6_getSedentaryReminder_result";
    public static final String GetSedentaryReminder_Enable="am6_getSedentaryReminder_enable";
    public static final String GetSedentaryReminder_StartTime="am6_getSedentaryReminder_startTime";
    public static final String GetSedentaryReminder_EndTime="am6_getSedentaryReminder_endTime";

    public static final String Action_SetRaiseToLight="am6_action_setRaiseToLight";
    public static final String SetRaiseToLight_Result="am6_setRaiseToLight_result";

    public static final String Action_GetRaiseToLight="am6_action_getRaiseToLight";
    public static final String GetRaiseToLight_Result="am6_getRaiseToLight_result";
    public static final String GetRaiseToLight_Enable="am6_getRaiseToLight_enable";
    public static final String GetRaiseToLight_StartTime="am6_getRaiseToLight_startTime";
    public static final String GetRaiseToLight_EndTime="am6_getRaiseToLight_endTime";

    public static final String Action_SetDoNotDisturb="am6_action_setDoNotDisturb";
    public static final String SetDoNotDisturb_Result="am6_setDoNotDisturb_result";

    public static final String Action_GetDoNotDisturb="am6_action_getDoNotDisturb";
    public static final String GetDoNotDisturb_Result="am6_getDoNotDisturb_result";
    public static final String GetDoNotDisturb_Enable="am6_getDoNotDisturb_enable";
    public static final String GetDoNotDisturb_StartTime="am6_getDoNotDisturb_startTime";
    public static final String GetDoNotDisturb_EndTime="am6_getDoNotDisturb_endTime";

    public static final String Action_SetWearHand="am6_action_setWearHand";
    public static final String SetWearHand_Result="am6_setWearHand_result";

    /**
     * Only one field key, Hand, follows the result key.
     */
    public static final String Action_GetWearHand="am6_action_getWearHand";
    public static final String GetWearHand_Result="am6_getWearHand_result";
    public static final String GetWearHand_Hand="am6_getWearHand_hand";

    /**
     * Five keys follow, List and Status, then Enable, Time and Week, all under the
     * am6_getAlarmClockList_ prefix.
     */
    public static final String Action_GetAlarmClockList="am6_action_getAlarmClockList";
    public static final String GetAlarmClockList_List="am6_getAlarmClockList_list";
    public static final String GetAlarmClockList_Status="am6_getAlarmClockList_status";
    public static final String GetAlarmClockList_Enable = "am6_getAlarmClockList_enable";
    public static final String GetAlarmClockList_Time = "am6_getAlarmClockList_time";
    public static final String GetAlarmClockList_Week = "am6_getAlarmClockList_week";

    public static final String Action_SetAlarmClockList="am6_action_setAlarmClockList";
    /**
     * The value keeps a capital S in Status, unlike the other status values here, so matches must
     * use this exact text.
     */
    public static final String SetAlarmClockList_Status="am6_setAlarmClockList_Status";


    /**
     * Three of these four actions have no companion keys; only Action_UnbindUser pairs with
     * UnbindUser_Status.
     */
    public static final String Action_StartBind="am6_action_startBind";
    public static final String Action_BindUserSuccess="am6_action_bindUserSuccess";
    public static final String Action_BindUserFail="am6_action_bindUserFail";
    public static final String Action_UnbindUser="am6_action_unbindUser";
    public static final String UnbindUser_Status="am6_unbindUser_status";

    /**
     * Twelve keys follow under am6_getDailyData_. Several share stems, such as minHeartRate and
     * minHeartRateTime, so a prefix test would confuse them.
     */
    public static final String Action_GetDailyData="am6_action_getDailyData";
    public static final String GetDailyData_Date="am6_getDailyData_date";
    public static final String GetDailyData_Step="am6_getDailyData_step";
    public static final String GetDailyData_Calorie="am6_getDailyData_calorie";
    public static final String GetDailyData_BloodOxygen="am6_getDailyData_bloodOxygen";
    public static final String GetDailyData_HeartRate="am6_getDailyData_heartRate";
    public static final String GetDailyData_MinHeartRate="am6_getDailyData_minHeartRate";
    public static final String GetDailyData_MaxHeartRate="am6_getDailyData_maxHeartRate";
    public static final String GetDailyData_MeanHeartRate="am6_getDailyData_meanHeartRate";
    public static final String GetDailyData_RestHeartRate="am6_getDailyData_restHeartRate";
    public static final String GetDailyData_MinHeartRateTime="am6_getDailyData_minHeartRateTime";
    public static final String GetDailyData_MaxHeartRateTime="am6_getDailyData_maxHeartRateTime";
    public static final String GetDailyData_EffectiveStand="am6_getDailyData_effectiveStand";

    /**
     * Date and List, then Step, Calorie and Distance, all under the am6_getStepData_ prefix.
     */
    public static final String Action_GetStepData="am6_action_getStepData";
    public static final String GetStepData_Date="am6_getStepData_date";
    public static final String GetStepData_List="am6_getStepData_list";
    public static final String GetStepData_Step="am6_getStepData_step";
    public static final String GetStepData_Calorie="am6_getStepData_calorie";
    public static final String GetStepData_Distance="am6_getStepData_distance";

    /**
     * The value of GetSleepData_Mode is a prefix of the value of GetSleepData_Mode_Date, so
     * compare whole strings.
     */
    public static final String Action_GetSleepData="am6_action_getSleepData";
    public static final String GetSleepData_Date="am6_getSleepData_date";
    public static final String GetSleepData_List="am6_getSleepData_list";
    public static final String GetSleepData_Mode="am6_getSleepData_mode";
    public static final String GetSleepData_Mode_Date="am6_getSleepData_mode_date";

    /**
     * The heart-rate and blood-oxygen groups each have a Date, a List and one value key; only the
     * order of Date and List differs.
     */
    public static final String Action_GetHeartRateData="am6_action_getHeartRateData";
    public static final String GetHeartRateData_Date="am6_getHeartRateData_date";
    public static final String GetHeartRateData_List="am6_getHeartRateData_list";
    public static final String GetHeartRateData_HeartRate="am6_getHeartRateData_heartRate";

    public static final String Action_GetBloodOxygenData="am6_action_getBloodOxygenData";
    public static final String GetBloodOxygenData_List="am6_getBloodOxygenData_list";
    public static final String GetBloodOxygenData_Date="am6_getBloodOxygenData_date";
    public static final String GetBloodOxygenData_BloodOxygen="am6_getBloodOxygenData_bloodOxygen";

    /**
     * The largest group: Date and Point, then five GetActivityDataPoint_ keys, then Report and
     * twenty-six further keys.
     */
    public static final String Action_GetActivityData="am6_action_getActivityData";
    public static final String GetActivityData_Date="am6_getActivityData_date";
    public static final String GetActivityData_Point="am6_getActivityData_point";
    /**
     * The value ends in Date with a capital D, unlike the other point values. am6_getActivityData_
     * is not a prefix of the point values, because Point follows Data directly.
     */
    public static final String GetActivityDataPoint_Date="am6_getActivityDataPoint_Date";
    public static final String GetActivityDataPoint_Calorie="am6_getActivityDataPoint_calorie";
    public static final String GetActivityDataPoint_Step="am6_getActivityDataPoint_step";
    public static final String GetActivityDataPoint_HeartRate="am6_getActivityDataPoint_heartRate";
    public static final String GetActivityDataPoint_Distance="am6_getActivityDataPoint_distance";

    /**
     * The keys after Report, from AnaerobicTime to WarmUpTime, are in alphabetical order; keep new
     * ones in that order.
     */
    public static final String GetActivityData_Report="am6_getActivityData_report";
    public static final String GetActivityData_AnaerobicTime="am6_getActivityData_anaerobicTime";
    public static final String GetActivityData_AveHeartRate="am6_getActivityData_aveHeartRate";
    public static final String GetActivityData_BodyEnergyCost="am6_getActivityData_bodyEnergyCost";
    public static final String GetActivityData_CardioTime="am6_getActivityData_cardioTime";
    public static final String GetActivityData_DataType="am6_getActivityData_dataType";
    public static final String GetActivityData_EndDate="am6_getActivityData_endDate";
    public static final String GetActivityData_EstimatedRecoveryTime="am6_getActivityData_estimatedRecoveryTime";
    public static final String GetActivityData_FatReductionTime="am6_getActivityData_fatReductionTime";
    /**
     * These values stay distinct from the GetDailyData_ heart-rate values with the same suffix,
     * because the middle segment differs.
     */
    public static final String GetActivityData_MaxHeartRate="am6_getActivityData_maxHeartRate";
    public static final String GetActivityData_MaxOxygenUptake="am6_getActivityData_maxOxygenUptake";
    public static final String GetActivityData_MaxPace="am6_getActivityData_maxPace";
    public static final String GetActivityData_MaxStepFrequency="am6_getActivityData_maxStepFrequency";
    public static final String GetActivityData_MinHeartRate="am6_getActivityData_minHeartRate";
    public static final String GetActivityData_MinPace="am6_getActivityData_minPace";
    public static final String GetActivityData_PeakTime="am6_getActivityData_peakTime";
    public static final String GetActivityData_StartDate="am6_getActivityData_startDate";
    public static final String GetActivityData_TimeZone="am6_getActivityData_timeZone";
    public static final String GetActivityData_TotalCalorie="am6_getActivityData_totalCalorie";
    public static final String GetActivityData_TotalDistance="am6_getActivityData_totalDistance";
    public static final String GetActivityData_TotalStep="am6_getActivityData_totalStep";
    public static final String GetActivityData_TotalTime="am6_getActivityData_totalTime";
    public static final String GetActivityData_TrainingEffect="am6_getActivityData_trainingEffect";
    public static final String GetActivityData_Type="am6_getActivityData_type";
    public static final String GetActivityData_TypeDescription="am6_getActivityData_typeDescription";
    public static final String GetActivityData_Version="am6_getActivityData_version";
    public static final String GetActivityData_WarmUpTime="am6_getActivityData_warmUpTime";

    /**
     * ReadySyncData pairs with a Status key, while DeleteData below pairs with a Result key.
     */
    public static final String Action_ReadySyncData="am6_action_readySyncData";
    public static final String ReadySyncData_Status="am6_readySyncData_status";

    public static final String Action_DeleteData="am6_action_deleteData";
    public static final String DeleteData_Result="am6_deleteData_result";

    /**
     * An action with no companion keys in this class.
     */
    public static final String Action_RequestSyncData="am6_action_requestSyncData";

}
