/*
 * String keys shared between SmartCockpitCommand and the receivers of its callbacks. The ACTION_
 * values name the kind of message passed to onReceive, and the other strings are field names
 * inside the JSON message. DEFAULT_NOT_DETECTED is the value written for a reading the device
 * flagged as absent.
 */
package com.ellelor.sdk.command.smartCockpit;

public class SmartCockpitMessageKey {

    /**
     * Passed as the second argument of onReceive; each key matches one reply ID, for example
     * ACTION_GET_DEVICE_BATTERY matches 0x75.
     */
    public final static String ACTION_SET_MEASURE_MODE = "action_set_measure_mode";
    public final static String ACTION_GET_MEASURE_MODE = "action_get_measure_mode";
    public final static String ACTION_GET_DEVICE_STATUS = "action_get_device_status";
    public final static String ACTION_GET_DEVICE_BATTERY = "action_get_device_battery";
    public final static String ACTION_REAL_TIME_DATA = "action_real_time_data";
    public final static String ACTION_REAL_TIME_ECG_DATA = "action_real_time_ecg_data";
    public static final String STATUS = "status";
    public static final String CURRENT_MEASURE_MODE = "current_measure_mode";
    public static final String WEARING_STATUS = "wearing_status";
    public static final String ELECTRODE_PAD_STATUS = "electrode_pad_status";
    public static final String PACKAGE_INDEX = "package_index";
    public static final String HEART_RATE = "heart_rate";
    public static final String BLOOD_OXYGEN = "blood_oxygen";
    public static final String BODY_TEMPERATURE = "body_temperature";
    public static final String HRV = "hrv";
    public static final String SYS = "sys";
    public static final String DIA = "dia";
    public static final String PPG = "ppg";
    public static final String ECG = "ecg";
    public static final String ECG_HEART_RATE_AVG = "ecg_heart_rate_avg";
    public static final String BREATHING_RATE = "breathing_rate";
    public static final String PRESSURE_INDEX = "pressure_index";
    public static final String FATIGUE_INDEX = "fatigue_index";
    public static final String BLOOD_VESSEL_ELASTICITY = "blood_vessel_elasticity";
    public static final String ECG_DATA_COUNT = "ecg_data_count";
    public static final String ECG_DATA_ARRAY = "ecg_data_array";
    public static final String DEVICE_BATTERY = "device_battery";
    /**
     * -1 is outside every unsigned byte or 16-bit range, so it cannot match a real reading.
     */
    public static final int DEFAULT_NOT_DETECTED = -1;

}
