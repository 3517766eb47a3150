/*
 * Defines the string keys used in blood glucose meter notifications. Each ACTION_ constant names a
 * kind of message, and the constants grouped after it name the fields that message carries. The
 * groups cover measurement results and their status flags, battery level, supported features,
 * measurement context and errors. Several keys share one value across groups, such as
 * "sequence_number", "low_battery" and "strip_insertion_error", so a consumer must check the
 * action before it can tell which group a field belongs to. Because this is an interface extending
 * BaseProfile, anything that implements or extends it gets these constants alongside
 * BaseProfile's.
 */
package com.ellelor.communication.control;

public interface BgProfile extends BaseProfile{
	/**
	 * Action key for a measurement result message. The CBGINFO_ flag keys and result field keys
	 * that follow describe its content.
	 */
	public static final String ACTION_MEASUREMENT_RESULT_CBG = "action_measurement_result";
	public static final String CBGINFO_TIME_OFFSET_FLAG = "bg_time_offset_flag";
	/**
	 * The constant's name mentions type and location, but its value is "bg_timestamp_flag", and
	 * only the value appears in messages.
	 */
	public static final String CBGINFO_TYPE_LOCATION_FLAG = "bg_timestamp_flag";
	public static final String CBGINFO_UNIT = "bg_unit";
	public static final String CBGINFO_SENSOR_STATUS_FLAG = "bg_sensor_status_flag";
	public static final String CBGINFO_CONTEXT_INFORMATION_FLAG = "bg_context_information_flag";
	
	/**
	 * Holds the same value as CONTEXT_SEQUENCE_NUMBER_CBG, so a reader can tell the two apart only
	 * by the action they arrive with.
	 */
	public static final String SEQUENCE_NUMBER_CBG = "sequence_number";
	public static final String MEASURE_TIME_CBG = "measure_time";
	public static final String TIME_OFFSET_CBG = "time_offset";
	public static final String RESULT_CBG = "result";
	public static final String TYPE_MEASUREMENT_CBG = "type_measurement";
	public static final String LOCATION_MEASUREMENT_CBG = "location_measurement";

	/**
	 * Status condition keys for a result. "low_battery" and "strip_insertion_error" also appear
	 * below as feature keys with identical values.
	 */
	public static final String CBGINFO_LOW_BATTERY = "low_battery";
	public static final String CBGINFO_SENSOR_MAL_FUNCTION = "sensor_mal_function";
	public static final String CBGINFO_INSUFFICIENT_SAMPLE = "insufficient_sample";
	public static final String CBGINFO_STRIP_INSERTION_ERROR = "strip_insertion_error";
	public static final String CBGINFO_TYPE_INCORRECT = "type_incorrect";
	public static final String CBGINFO_RESULT_HIGHER = "result_higher";
	public static final String CBGINFO_RESULT_LOWER = "result_lower";
	public static final String CBGINFO_TEMPERATURE_TOO_HIGH = "temperature_too_high";
	public static final String CBGINFO_TEMPERATURE_TOO_LOW = "temperature_too_low";
	public static final String CBGINFO_STRIP_PULL_TOO_EARLY = "strip_pull_too_early";
	public static final String CBGINFO_SENSOR_FAULT = "sensor_fault";
	public static final String CBGINFO_TIME_FAULT = "time_fault";
	
	//	电量值：
	//	key值 action_battery
	//	value key "battery"
	public static final String ACTION_BATTERY_CBG = "action_battery";
	public static final String BATTERY_CBG = "battery";
	
	//测量特征
	//	key值 action_feature
	public static final String ACTION_FEATURE_CBG = "action_feature";
	/**
	 * Each feature key names a detection or support capability reported under ACTION_FEATURE_CBG.
	 */
	public static final String FEATURE_LOW_BATTERY_CBG = "low_battery";						//低电量检测
	public static final String FEATURE_SENSOR_MALFUNCTION_DETECTION_CBG = "sensor_malfunction_detection";	//传感错误检测
	public static final String FEATURE_SAMPLE_SIZE_CBG = "sample_size";								//样本不足检测
	public static final String FEATURE_STRIP_INSERTION_ERROR_CBG = "strip_insertion_error";			//插入错误检测
	public static final String FEATURE_STRIP_TYPE_ERROR_CBG = "strip_type_error";					//试纸类型错误检测
	public static final String FEATURE_RESULT_HIGH_LOW_DETECTION_CBG = "result_high_low_detection";	// 测量数据超高低检测
	public static final String FEATURE_TEMPERATURE_HIGH_LOW_DETECTION_CBG = "temperature_high_low_detection";	//测量温度高低检测
	public static final String FEATURE_READ_INTERRUPT_CBG = "read_interrupt";						//检测中断读取结果
	public static final String FEATURE_GENERAL_FAULT_SUPPORT_CBG = "general_fault_support";			//一般性故障
	public static final String FEATURE_TIME_FAULT_SUPPORT_CBG = "time_fault_support";				//时间故障信息
	public static final String FEATURE_MULTIPLE_BOND_SUPPORTED_CBG ="multiple_bond_support";				//是否支持多个绑定
	
//	测量情景数据通知
//	key值 action_measurement_context

	public static final String ACTION_MEASUREMENT_CONTEXT_CBG = "action_measurement_context";
	/**
	 * Keys whose values end in "_present" mark which optional context fields a context message
	 * carries. The keys from CONTEXT_SEQUENCE_NUMBER_CBG onward carry the field values themselves.
	 */
	public static final String CONTEXT_CARBOGYDRATE_PRESNET_CBG = "carbohydrate_present";
	public static final String CONTEXT_MEAL_PRESNET_CBG = "meal_present";
	public static final String CONTEXT_TESTER_HEALTH_PRESNET_CBG = "tester_health_present";
	public static final String CONTEXT_EXERCISE_PRESNET_CBG = "exercise_present";
	public static final String CONTEXT_MEDICATION_PRESNET_CBG = "medication_present";
	public static final String CONTEXT_MEDICATION_UNIT_CBG = "medication_unit";
	public static final String CONTEXT_HBA1C_PRESNET_CBG = "hba1c_present";
	public static final String CONTEXT_EXTENDED_FLAG_PRESNET_CBG = "extended_flags_present";
	public static final String CONTEXT_SEQUENCE_NUMBER_CBG = "sequence_number";
	public static final String CONTEXT_EXTENDED_FLAG_CBG = "extended_flag";
	public static final String CONTEXT_CARBOHYDRATE_ID_CBG = "carbohydrate_id";
	public static final String CONTEXT_CARBOHYDRATE_CBG = "carbohydrate";
	public static final String CONTEXT_MEAL_CBG = "meal";
	public static final String CONTEXT_TESTER_CBG = "tester";
	public static final String CONTEXT_HEALTH_CBG = "health";
	public static final String CONTEXT_EXERCISE_DURATION_CBG = "exercise_duration";
	public static final String CONTEXT_EXERCISE_INTENSITY_CBG = "exercise_intensity";
	public static final String CONTEXT_MEDICATION_ID_CBG = "medication_id";
	public static final String CONTEXT_MEDICATION_CBG = "medication";
	public static final String CONTEXT_HBA1C_CBG = "hba1c";
	
//	错误信息
//	key值 action_error_cbg
//	error_num
//	description
public static final String ACTION_ERROR_CBG = "action_error_cbg";
/**
 * Field keys sent with ACTION_ERROR_CBG: an error number under "error_num" and its text under
 * "description".
 */
public static final String ERROR_NUM_CBG = "error_num";
public static final String ERROR_DESCRIPTION_CBG = "description";
	
	


}
