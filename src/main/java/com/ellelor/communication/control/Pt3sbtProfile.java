/*
 * Lists the action names and value keys used for the PT3SBT thermometer, plus the unit choices. It
 * also inherits whatever BaseProfile declares, since it extends that interface.
 */
package com.ellelor.communication.control;

public interface Pt3sbtProfile extends BaseProfile{
	/**
	 * Each command action here is what Pt3sbtControl passes as the expected action when it queues
	 * the matching instruction, for example ACTION_SET_TIME for setTime.
	 */
	String ACTION_SET_TIME                = "action_set_time";
	String ACTION_GET_BATTERY             = "action_get_battery";
	String ACTION_SET_UNIT                = "action_set_unit";
	String ACTION_GET_UNIT                = "action_get_unit";
	String ACTION_GET_HISTORY_COUNT       = "action_get_history_count";
	/**
	 * Count and data have separate actions, so getHistoryCount and getHistoryData each wait on
	 * their own result.
	 */
	String ACTION_GET_HISTORY_DATA        = "action_get_history_data";
	String ACTION_DELETE_HISTORY_DATA     = "action_delete_history_data";
	String ACTION_TEMPERATURE_MEASUREMENT = "action_temperature_measurement";
	String ACTION_GET_FACTORY_DATA        = "action_get_factory_data";
	String ACTION_PUB_UNIT                = "action_pub_unit";

	/**
	 * electricity status
	 */
	String STATUS        = "status";
	/**
	 * battery
	 */
	String BATTERY       = "battery";
	/**
	 * unit value
	 */
	String UNIT          = "unit";
	/**
	 * count
	 */
	String COUNT         = "count";
	/**
	 * temperature measurement value
	 */
	String TEMPERATURE   = "Tbody";
	/**
	 * black temperature
	 */
	String BLACK_BOX_TEMPERATURE   = "Tobj";
	/**
	 * inside ntc temperature
	 */
	String INSIDE_NTC      = "Tamb";
	/**
	 * outside ntc temperature
	 */
	String OUTSIDE_NTC      = "Tex";
	/**
	 * ad value
	 */
	String AD      = "Distance";
	/**
	 * AD_TS
	 */
	String TS      = "TS";
	/**
	 * history data
	 */
	String HISTORY       = "history";
	/**
	 * battery voltage
	 */
	String VOLTAGE 		 = "voltage";
	/**
	 * k2
	 */
	String FACTORY_K2 = "k2";
	/**
	 * ntc_res
	 */
	String FACTORY_NTC_RES = "ntc_res";
	/**
	 * low_black_temperature
	 */
	String FACTORY_LOW_BLACK_TEMPERATURE = "low_black_temperature";
	/**
	 * normal_temperature
	 */
	String FACTORY_NORMAL_TEMPERATURE = "normal_temperature";
	/**
	 * low_temperature
	 */
	String FACTORY_LOW_TEMPERATURE = "low_temperature";
	/**
	 * black_temperature
	 */
	String FACTORY_BLACK_TEMPERATURE = "black_temperature";
	/**
	 * ad
	 */
	String FACTORY_AD = "distance";
	/**
	 * ntc_temperature
	 */
	String FACTORY_NTC_TEMPERATURE = "ntc_temperature";
	/**
	 * firmware version
	 */
	String FACTORY_VERSION       = "version";
	/**
	 * firmware version date
	 */
	String FACTORY_VERSION_DATE       = "version_date";

	/**
	 * 错误通知
	 */
	String ACTION_ERROR_PT3SBT = "action_error_pt3sbt";

	/**
	 * Pt3sbtControl.setUnit compares by identity: Centigrade becomes 1 and any other value,
	 * including null, becomes 2. Reordering these constants therefore does not change what is
	 * sent.
	 */
	enum PT3SBT_UNIT{
		Centigrade,Fahrenheit
	}
}
