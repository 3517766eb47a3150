/*
 * Holds string constants used as action names and JSON field keys: capability flags for
 * three-measure, function, voice and HRV support, plus a latest-memory-data action with its time,
 * measure and two data fields; implementing BpProfile also exposes that interface's constants.
 */
package com.ellelor.sdk.command.bp300cl;

import com.ellelor.communication.control.BpProfile;

public class Bp300ClMessageKey implements BpProfile {
    public static String ACTION_IDPS_BP300CL = "action_idps_bp300cl";
    public static final String HAVE_THREE_MEASURE_SETTING = "haveThreeMeasureSetting";
    public static final String HAVE_FUNCTION_FLG = "haveFunctionFlg";
    public static final String HAVE_VOICE = "haveVoice";
    public static final String HAVE_HRV = "haveHRV";
    public static String ACTION_GET_LATEST_MEMORY_DATA = "action_get_latest_memory_data";
    public static String TIME_FLAG = "timeFlag";
    public static String MEASURE_FLAG = "measureFlag";
    public static String LATEST_MEMORY_DATA1 = "latestMemoryData1";
    public static String LATEST_MEMORY_DATA2 = "latestMemoryData2";
}
