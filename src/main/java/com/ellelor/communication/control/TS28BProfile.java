/*
 * Holds the action names and value keys for TS28B results; each value key, such as result, ts or
 * thermometer_type, sits beside a matching flag key.
 */
package com.ellelor.communication.control;

public interface TS28BProfile extends BaseProfile {

    String ACTION_MEASUREMENT_RESULT = "action_measurement_result";

    String UNIT_FLAG = "unit_flag";
    String RESULT = "result";

    String TS_FLAG = "ts_flag";
    String TS = "ts";

    String THERMOMETER_TYPE_FLAG = "thermometer_type_flag";
    String THERMOMETER_TYPE = "thermometer_type";

    String ACTION_BATTERY = "action_battery";
    String BATTERY = "battery";

    /**
     * 启动测量成功
     */
    String ACTION_ENABLE_MEASUREMENT_SUCCESS = "action_enable_measurement_success";
}
