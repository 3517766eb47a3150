package com.ellelor.communication.control;

/**
 * The profile of Am6
 */
public class Am6Profile implements BaseProfile {

	// ***************************************************
	// ****************** Action ***********************
	// ***************************************************

	/**
	 * Action of getting device base information and setting the device time
	 */
	public static final String Action_getDeviceInfoAndSetTime = "am6_action_getDeviceInfoAndSetTime";

	// ***************************************************
	// ****************** Keys *************************
	// ***************************************************

	/**
	 * Battery power
	 */
	public static final String GetDeviceInfo_Battery = "am6_getDeviceInfo_battery";
	/**
	 * Hardware Version
	 */
	public static final String GetDeviceInfo_Hardware_Version = "am6_getDeviceInfo_hardware_version";

    /**
     * SDK Version
     */
    public static final String GetDeviceInfo_SDK_Version = "am6_getDeviceInfo_sdk_version";

	/**
	 * Firmware Version
	 */
	public static final String GetDeviceInfo_Firmware_Version = "am6_getDeviceInfo_firmware_version";

	/**
	 * The binding status of bracelet and phone
	 */
	public static final String GetDeviceInfo_Bind_Status = "am6_getDeviceInfo_bind_status";

	/**
	 * MTU
	 */
	public static final String GetDeviceInfo_MTU = "am6_getDeviceInfo_mtu";

	/**
	 * Battery charging state
	 */
	public static final String GetDeviceInfo_Charge = "am6_getDeviceInfo_charge";

	/**
	 * Action of setting user information
	 */
	public static final String Action_SetUserInfo = "am6_action_setUser";

	/**
	 * Result of setting user
	 */
	public static final String SetUser_Result = "am6_setUser_result";

	/**
	 * Action of notifying phone message
	 */
	public static final String Action_NotifyMessage = "am6_action_notifyMessage";

	/**
	 * Result of notifying phone message
	 */
	public static final String NotifyMessage_Result = "am6_notifyMessage_result";

	/**
	 * Action of finding device
	 */
	public static final String Action_FindDevice = "am6_action_findDevice";

	/**
	 * Status of finding device
	 */
	public static final String FindDevice_Status = "am6_findDevice_status";

	/**
	 * Action of finding your phone
	 */
	public static final String Action_FindPhone = "am6_action_findPhone";

	/**
	 * Status of finding your phone
	 */
	public static final String FindPhone_Status = "am6_findPhone_status";

	/**
	 * Action of rejecting an incoming call
	 */
	public static final String Action_RejectCall = "am6_action_rejectCall";

	/**
	 * Action of app exit background
	 */
	public static final String Action_AppExitBackground = "am6_action_appExitBackground";

	/**
	 * Action of getting current time of device
	 */
	public static final String Action_GetTime = "am6_action_getTime";

	/**
	 * Current time of device
	 */
	public static final String GetTime_Time = "am6_getTime_time";

	/**
	 * Time format of device
	 */
	public static final String GetTime_Time_Format = "am6_getTime_time_format";

    /**
     * Action of updating the connection parameters of bluetooth
     */
    public static final String Action_Ble_ConnectionUpdate = "am6_action_ble_connectionUpdate";

    /**
     * Action of setting phone platform type
     */
    public static final String Action_SetPhonePlatform = "am6_action_setPhonePlatform";

	/**
	 * Action of setting target reminder
	 */
	public static final String Action_SetTargetReminder = "am6_action_setTargetReminder";

	/**
	 * Result of setting target reminder
	 */
	public static final String SetTargetReminder_Result = "am6_setTargetReminder_result";

	/**
	 * Action of getting target reminder
	 */
	public static final String Action_GetTargetReminder = "am6_action_getTargetReminder";

	/**
	 * Result of getting target reminder
	 */
	public static final String GetTargetReminder_Result = "am6_getTargetReminder_result";

	/**
	 * Switch of target reminder,
	 * calorie to be consumed and steps to be reached
	 */
	public static final String GetTargetReminder_Enable = "am6_getTargetReminder_enable";
	/**
	 * Key for the calorie target, read together with GetTargetReminder_Enable and
	 * GetTargetReminder_Step from the same target reminder result.
	 */
	public static final String GetTargetReminder_Calorie = "am6_getTargetReminder_calorie";
	/**
	 * Key for the step target. The three target reminder keys share the "am6_getTargetReminder_"
	 * prefix, so each must keep its own suffix or one value would overwrite another in the result.
	 */
	public static final String GetTargetReminder_Step = "am6_getTargetReminder_step";

	/**
	 * Action of setting sedentary reminder
	 */
	public static final String Action_SetSedentaryReminder = "am6_action_setSedentaryReminder";

	/**
	 * Result of setting sedentary reminder
	 */
	public static final String SetSedentaryReminder_Result = "am6_setSedentaryReminder_result";

	/**
	 * Action of getting sedentary reminder
	 */
	public static final String Action_GetSedentaryReminder = "am6_action_getSedentaryReminder";

	/**
	 * Result of getting sedentary reminder
	 */
	public static final String GetSedentaryReminder_Result = "am6_getSedentaryReminder_result";

	/**
	 * Switch of sedentary reminder, the starting time,
	 * and the ending time
	 */
	public static final String GetSedentaryReminder_Enable = "am6_getSedentaryReminder_enable";
	/**
	 * Key for the start of the sedentary reminder window. It is paired with
	 * GetSedentaryReminder_EndTime, and both are read under the same result as the enable switch.
	 */
	public static final String GetSedentaryReminder_StartTime = "am6_getSedentaryReminder_startTime";
	/**
	 * Key for the end of the sedentary reminder window. Renaming either time key breaks any code
	 * that reads start and end as a pair.
	 */
	public static final String GetSedentaryReminder_EndTime = "am6_getSedentaryReminder_endTime";

	/**
	 * Action of setting light when raising hand
	 */
	public static final String Action_SetRaiseToLight = "am6_action_setRaiseToLight";

	/**
	 * Result of setting light when raising hand
	 */
	public static final String SetRaiseToLight_Result = "am6_setRaiseToLight_result";

	/**
	 * Action of getting light when raising hand
	 */
	public static final String Action_GetRaiseToLight = "am6_action_getRaiseToLight";

	/**
	 * Result of getting light when raising hand
	 */
	public static final String GetRaiseToLight_Result = "am6_getRaiseToLight_result";

	/**
	 * Switch of light when raising hand, the starting time, and
	 * the ending time
	 */
	public static final String GetRaiseToLight_Enable = "am6_getRaiseToLight_enable";
	/**
	 * Key for the start of the raise-to-light window, grouped with GetRaiseToLight_Enable in the
	 * get result.
	 */
	public static final String GetRaiseToLight_StartTime = "am6_getRaiseToLight_startTime";
	/**
	 * Key for the end of the raise-to-light window. These string values identify fields in data
	 * passed between layers, so changing them breaks readers that match on the old text.
	 */
	public static final String GetRaiseToLight_EndTime = "am6_getRaiseToLight_endTime";

	/**
	 * Action of setting disturb-free
	 */
	public static final String Action_SetDoNotDisturb = "am6_action_setDoNotDisturb";

	/**
	 * Result of setting disturb-free
	 */
	public static final String SetDoNotDisturb_Result = "am6_setDoNotDisturb_result";

	/**
	 * Action of getting disturb-free
	 */
	public static final String Action_GetDoNotDisturb = "am6_action_getDoNotDisturb";

	/**
	 * Result of getting disturb-free
	 */
	public static final String GetDoNotDisturb_Result = "am6_getDoNotDisturb_result";

	/**
	 * Switch of disturb-free, the starting time, and the ending time
	 */
	public static final String GetDoNotDisturb_Enable = "am6_getDoNotDisturb_enable";
	/**
	 * Key for the start of the disturb-free period, read alongside GetDoNotDisturb_Enable.
	 */
	public static final String GetDoNotDisturb_StartTime = "am6_getDoNotDisturb_startTime";
	/**
	 * Key for the end of the disturb-free period. It follows the same start/end pairing used by
	 * the sedentary and raise-to-light keys.
	 */
	public static final String GetDoNotDisturb_EndTime = "am6_getDoNotDisturb_endTime";

	/**
	 * Action of setting wearing hand
	 */
	public static final String Action_SetWearHand = "am6_action_setWearHand";

	/**
	 * Result of setting wearing hand
	 */
	public static final String SetWearHand_Result = "am6_setWearHand_result";

	/**
	 * Action of getting wearing hand
	 */
	public static final String Action_GetWearHand = "am6_action_getWearHand";

	/**
	 * Result of getting wearing hand
	 */
	public static final String GetWearHand_Result = "am6_getWearHand_result";

	/**
	 * Wearing hand
	 */
	public static final String GetWearHand_Hand = "am6_getWearHand_hand";

	/**
	 * Action of setting alarm clock
	 */
	public static final String Action_SetAlarmClockList = "am6_action_setAlarmClockList";

	/**
	 * Status of setting alarm clock
	 */
	public static final String SetAlarmClockList_Status = "am6_setAlarmClockList_Status";

	/**
	 * Action of getting alarm clock
	 */
	public static final String Action_GetAlarmClockList = "am6_action_getAlarmClockList";

	/**
	 * List of alarm clocks
	 */
	public static final String GetAlarmClockList_List = "am6_getAlarmClockList_list";

	/**
	 * Status of getting alarm clock
	 */
	public static final String GetAlarmClockList_Status = "am6_getAlarmClockList_status";

	/**
	 * ON/OFF switch, time and week days of alarm clock
	 */
	public static final String GetAlarmClockList_Enable = "am6_getAlarmClockList_enable";
	/**
	 * Key for the time of one alarm entry inside the list stored under GetAlarmClockList_List.
	 */
	public static final String GetAlarmClockList_Time = "am6_getAlarmClockList_time";
	/**
	 * Key for the week days of one alarm entry. It is read per item of the alarm list, not from
	 * the top-level result.
	 */
	public static final String GetAlarmClockList_Week = "am6_getAlarmClockList_week";

	/**
	 * Action of starting to bind user
	 */
	public static final String Action_StartBind = "am6_action_startBind";

	/**
	 * Action of user binding successfully
	 */
	public static final String Action_BindUserSuccess = "am6_action_bindUserSuccess";

	/**
	 * Action of user binding failed
	 */
	public static final String Action_BindUserFail = "am6_action_bindUserFail";

	/**
	 * Action of unbinding user
	 */
	public static final String Action_UnbindUser = "am6_action_unbindUser";

	/**
	 * Status of unbinding user
	 */
	public static final String UnbindUser_Status = "am6_unbindUser_status";

	/**
	 * Action of getting daily data
	 */
	public static final String Action_GetDailyData = "am6_action_getDailyData";

	/**
	 * Date of daily data
	 */
	public static final String GetDailyData_Date = "am6_getDailyData_date";

	/**
	 * Steps of daily data
	 */
	public static final String GetDailyData_Step = "am6_getDailyData_step";

	/**
	 * Calories of daily data
	 */
	public static final String GetDailyData_Calorie = "am6_getDailyData_calorie";

	/**
	 * Blood oxygen of daily data
	 */
	public static final String GetDailyData_BloodOxygen = "am6_getDailyData_bloodOxygen";

	/**
	 * Heart rate of daily data
	 */
	public static final String GetDailyData_HeartRate = "am6_getDailyData_heartRate";

	/**
	 * Min-heart rate of daily data
	 */
	public static final String GetDailyData_MinHeartRate = "am6_getDailyData_minHeartRate";

	/**
	 * Max-heart rate of daily data
	 */
	public static final String GetDailyData_MaxHeartRate = "am6_getDailyData_maxHeartRate";

	/**
	 * Mean heart rate of daily data
	 */
	public static final String GetDailyData_MeanHeartRate = "am6_getDailyData_meanHeartRate";

	/**
	 * Resting heart rate of daily data
	 */
	public static final String GetDailyData_RestHeartRate = "am6_getDailyData_restHeartRate";

	/**
	 * Min-heart rate time of daily data
	 */
	public static final String GetDailyData_MinHeartRateTime = "am6_getDailyData_minHeartRateTime";

	/**
	 * Max-heart rate time of daily data
	 */
	public static final String GetDailyData_MaxHeartRateTime = "am6_getDailyData_maxHeartRateTime";

	/**
	 * Effective standing of daily data
	 */
	public static final String GetDailyData_EffectiveStand = "am6_getDailyData_effectiveStand";

	/**
	 * Action of getting step data
	 */
	public static final String Action_GetStepData = "am6_action_getStepData";

	/**
	 * Date of step data
	 */
	public static final String GetStepData_Date = "am6_getStepData_date";

	/**
	 * List of step data
	 */
	public static final String GetStepData_List = "am6_getStepData_list";

	/**
	 * Steps of step data
	 */
	public static final String GetStepData_Step = "am6_getStepData_step";

	/**
	 * Calories of step data
	 */
	public static final String GetStepData_Calorie = "am6_getStepData_calorie";

	/**
	 * Distance of step data
	 */
	public static final String GetStepData_Distance = "am6_getStepData_distance";

	/**
	 * Action of getting sleep data
	 */
	public static final String Action_GetSleepData = "am6_action_getSleepData";

	/**
	 * Date of sleeping
	 */
	public static final String GetSleepData_Date = "am6_getSleepData_date";

	/**
	 * List of sleeping
	 */
	public static final String GetSleepData_List = "am6_getSleepData_list";

	/**
	 * Sleep mode
	 */
	public static final String GetSleepData_Mode = "am6_getSleepData_mode";

	/**
	 * Sleep mode date
	 */
	public static final String GetSleepData_Mode_Date = "am6_getSleepData_mode_date";

	/**
	 * Action of getting dynamic heart rate data
	 */
	public static final String Action_GetHeartRateData = "am6_action_getHeartRateData";

	/**
	 * Date of dynamic heart rate
	 */
	public static final String GetHeartRateData_Date = "am6_getHeartRateData_date";

	/**
	 * List of dynamic heart rate
	 */
	public static final String GetHeartRateData_List = "am6_getHeartRateData_list";

	/**
	 * Value of dynamic heart rate
	 */
	public static final String GetHeartRateData_HeartRate = "am6_getHeartRateData_heartRate";

	/**
	 * Action of getting dynamic blood oxygen data
	 */
	public static final String Action_GetBloodOxygenData = "am6_action_getBloodOxygenData";

	/**
	 * List of dynamic blood oxygen
	 */
	public static final String GetBloodOxygenData_List = "am6_getBloodOxygenData_list";

	/**
	 * Date of dynamic blood oxygen
	 */
	public static final String GetBloodOxygenData_Date = "am6_getBloodOxygenData_date";

	/**
	 * Value of dynamic blood oxygen
	 */
	public static final String GetBloodOxygenData_BloodOxygen = "am6_getBloodOxygenData_bloodOxygen";

	/**
	 * Action of getting activity data
	 */
	public static final String Action_GetActivityData = "am6_action_getActivityData";

	/**
	 * Date of activity data
	 */
	public static final String GetActivityData_Date = "am6_getActivityData_date";

	/**
	 * List of activity data points
	 */
	public static final String GetActivityData_Point = "am6_getActivityData_point";

	/**
	 * Time of activity data point
	 */
	public static final String GetActivityDataPoint_Date = "am6_getActivityDataPoint_Date";

	/**
	 * Calories of activity data point
	 */
	public static final String GetActivityDataPoint_Calorie = "am6_getActivityDataPoint_calorie";

	/**
	 * Steps of activity data point
	 */
	public static final String GetActivityDataPoint_Step = "am6_getActivityDataPoint_step";

	/**
	 * Heart rate of activity data point
	 */
	public static final String GetActivityDataPoint_HeartRate = "am6_getActivityDataPoint_heartRate";

	/**
	 * Distance of activity data point
	 */
	public static final String GetActivityDataPoint_Distance = "am6_getActivityDataPoint_distance";

	/**
	 * Report of activity data
	 */
	public static final String GetActivityData_Report = "am6_getActivityData_report";

	/**
	 * The anaerobic training time at the end of the activity
	 */
	public static final String GetActivityData_AnaerobicTime = "am6_getActivityData_anaerobicTime";

	/**
	 * The average heart rate at the end of a activity
	 */
	public static final String GetActivityData_AveHeartRate = "am6_getActivityData_aveHeartRate";

	/**
	 * Physical Energy Consumption at the end of the activity
	 */
	public static final String GetActivityData_BodyEnergyCost = "am6_getActivityData_bodyEnergyCost";

	/**
	 * Aerobic training time at the end of activity
	 */
	public static final String GetActivityData_CardioTime = "am6_getActivityData_cardioTime";

	/**
	 * Data type of activity data
	 */
	public static final String GetActivityData_DataType = "am6_getActivityData_dataType";

	/**
	 * End time of activity data
	 */
	public static final String GetActivityData_EndDate = "am6_getActivityData_endDate";

	/**
	 * Remaining recovery time at the end of a activity
	 */
	public static final String GetActivityData_EstimatedRecoveryTime = "am6_getActivityData_estimatedRecoveryTime";

	/**
	 * Fat Reduction Time at the end of activity
	 */
	public static final String GetActivityData_FatReductionTime = "am6_getActivityData_fatReductionTime";

	/**
	 * Maximum heart rate at the end of activity
	 */
	public static final String GetActivityData_MaxHeartRate = "am6_getActivityData_maxHeartRate";

	/**
	 * End-of-activity maximum oxygen intake
	 */
	public static final String GetActivityData_MaxOxygenUptake = "am6_getActivityData_maxOxygenUptake";

	/**
	 * The maximum pace at the end of the activity
	 */
	public static final String GetActivityData_MaxPace = "am6_getActivityData_maxPace";

	/**
	 * Maximum step frequency at the end of activity
	 */
	public static final String GetActivityData_MaxStepFrequency = "am6_getActivityData_maxStepFrequency";

	/**
	 * Minimum heart rate at the end of activity
	 */
	public static final String GetActivityData_MinHeartRate = "am6_getActivityData_minHeartRate";

	/**
	 * The minimum pace at the end of activity
	 */
	public static final String GetActivityData_MinPace = "am6_getActivityData_minPace";

	/**
	 * Peak Time at End of Activity
	 */
	public static final String GetActivityData_PeakTime = "am6_getActivityData_peakTime";

	/**
	 * Start time of activity data
	 */
	public static final String GetActivityData_StartDate = "am6_getActivityData_startDate";

	/**
	 * Time zone of activity data
	 */
	public static final String GetActivityData_TimeZone = "am6_getActivityData_timeZone";

	/**
	 * The total calories of activity data
	 */
	public static final String GetActivityData_TotalCalorie = "am6_getActivityData_totalCalorie";

	/**
	 * The total distance of activity data
	 */
	public static final String GetActivityData_TotalDistance = "am6_getActivityData_totalDistance";

	/**
	 * The total steps of activity data
	 */
	public static final String GetActivityData_TotalStep = "am6_getActivityData_totalStep";

	/**
	 * The total time of activity data
	 */
	public static final String GetActivityData_TotalTime = "am6_getActivityData_totalTime";

	/**
	 * Training Effect at the end of activity
	 */
	public static final String GetActivityData_TrainingEffect = "am6_getActivityData_trainingEffect";

	/**
	 * Type of activity data
	 */
	public static final String GetActivityData_Type = "am6_getActivityData_type";

	/**
	 * Type name of activity data
	 */
	public static final String GetActivityData_TypeDescription = "am6_getActivityData_typeDescription";

	/**
	 * Version of activity data
	 */
	public static final String GetActivityData_Version = "am6_getActivityData_version";

	/**
	 * Warm-up time at the end of activity
	 */
	public static final String GetActivityData_WarmUpTime = "am6_getActivityData_warmUpTime";

	/**
	 * Action of entering data synchronization mode
	 */
	public static final String Action_ReadySyncData = "am6_action_readySyncData";

	/**
	 * Status of data synchronization mode
	 */
	public static final String ReadySyncData_Status = "am6_readySyncData_status";

	/**
	 * Action of deleting data
	 */
	public static final String Action_DeleteData = "am6_action_deleteData";

	/**
	 * Result of deleting data
	 */
	public static final String DeleteData_Result = "am6_deleteData_result";

	/**
	 * Action of synchronizing data
	 */
	public static final String Action_RequestSyncData = "am6_action_requestSyncData";

}
