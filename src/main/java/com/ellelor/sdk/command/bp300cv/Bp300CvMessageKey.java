/*
 * Holds string keys for BP300CV messages. The first group names JSON fields: three-measurement
 * support, its on/off flag and interval, IHB, mark type, voice setting, marking support, status,
 * language and volume. The second group names the actions for getting and setting voice settings,
 * getting and setting the three-measurement interval, and the IDPS query. The class also
 * implements BpProfile.
 */
package com.ellelor.sdk.command.bp300cv;

import com.ellelor.communication.control.BpProfile;

public class Bp300CvMessageKey implements BpProfile {

	public static String HAVE_THREE_MEASUREMENT = "haveThreeMeasure";//是否支持三次测量
	public static String THREE_MEASUREMENT_FLAG = "threeMeasureFlag";//设置开关
	public static String HAVE_IHB = "isHaveIHB";//是否有心率不齐
	public static String MARLK_TYPE = "mark";//标记类型
	public static String THREE_MEASUREMENT_INTERVAL = "threeMeasureInterval";//三次测量间隔时间
	public static String HAVE_VOICE_SETTING = "haveVoiceSetting";//是否有声音设置
	public static String FUNCTION_HAVE_MARKING = "haveMarking";//标记功能
	public static String STATUS = "status";
	public static String LANGUAGE = "language";
	public static String VOLUME = "volume";
	
	public static String ACTION_GET_VOICE_SETTING = "action_voice_setting";
	public static String ACTION_SET_VOICE_SETTING = "action_set_voice_setting";
	public static String ACTION_THREE_MEASUREMENT_INTERVAL = "action_three_measure_interval";
	public static String ACTION_SET_THREE_MEASUREMENT_INTERVAL = "action_set_three_measure_interval";
	public static String ACTION_IDPS_BP300 = "action_idps_bp300";
}
