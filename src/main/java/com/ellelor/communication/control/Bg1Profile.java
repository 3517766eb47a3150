/*
 * Defines the string constants for the broadcast actions of a BG1 device and the extra keys that
 * carry their data. Most actions are paired with one key. The device ready, strip in, get blood,
 * strip out and standby actions have no key here.
 */
package com.ellelor.communication.control;

public class Bg1Profile
{	
	//BG1-IDPS----NEW
	public static final String ACTION_BG1_IDPS_NEW = "action_idps_new"; 
	/**
	 * Extra key that goes with ACTION_BG1_IDPS_NEW.
	 */
	public static final String BG1_IDPS_NEW = "idps_new"; 
	//BG1-CONNECT-RESULT-NEW
	public static final String ACTION_BG1_CONNECT_RESULT_NEW = "action_connect_result_new"; 
	public static final String BG1_CONNECT_RESULT_NEW = "connect_result_new"; 
	//BG1-DEVICE-READY-NEW
	public static final String ACTION_BG1_DEVICE_READY_NEW = "action_device_ready_new"; 	
	
	//BG1-DEVICE-ID
	public static final String ACTION_BG1_DEVICE_ID = "action_device_id"; 
	/**
	 * Extra key that goes with ACTION_BG1_DEVICE_ID.
	 */
	public static final String BG1_DEVICE_ID = "device_id"; 
	//BG1-CONNECT-RESULT
	public static final String ACTION_BG1_CONNECT_RESULT = "action_connect_result"; 
	public static final String BG1_CONNECT_RESULT = "connect_result"; 
	//BG1-IDENTIFY-RESULT
	public static final String ACTION_BG1_IDENTIFY_RESULT = "action_identify_result"; 
	public static final String BG1_IDENTIFY_RESULT = "identify_result"; 
	//BG1-MEASURE-ERROR
	public static final String ACTION_BG1_MEASURE_ERROR = "action_measure_error"; 
	/**
	 * Unlike the other keys, this value does not repeat its constant's name. Receivers must read
	 * "error_num" to get the error.
	 */
	public static final String BG1_MEASURE_ERROR = "error_num"; 
	//BG1-MEASURE-STRIP-IN
	public static final String ACTION_BG1_MEASURE_STRIP_IN = "action_measure_strip_in"; 
	//BG1-MEASURE-BLOOD-IN
	public static final String ACTION_BG1_MEASURE_GET_BLOOD = "action_measure_get_blood"; 
	//BG1-MEASURE-RESULT
	public static final String ACTION_BG1_MEASURE_RESULT = "action_measure_result"; 
	/**
	 * Extra key under which ACTION_BG1_MEASURE_RESULT carries its value.
	 */
	public static final String BG1_MEASURE_RESULT = "measure_result"; 
	//BG1-MEASURE-STRIP-OUT
	public static final String ACTION_BG1_MEASURE_STRIP_OUT = "action_measure_strip_out";
	//BG1-MEASURE-STANDBY
	public static final String ACTION_BG1_MEASURE_STANDBY = "action_measure_standby"; 
	
}
