/*
 * Defines the string keys and action names used for a BG1A meter, plus a two-value mode enum and
 * three numeric strip-type codes. The action constants name kinds of events, and the other strings
 * name fields within them. They are grouped by error, device info, measurement, code check, time,
 * and log or factory data. Some values equal those in Bg1sProfile, such as action_error and
 * action_get_device_info, so matching on those strings alone does not separate the two models.
 */
package com.ellelor.communication.control;

public interface Bg1aProfile extends BaseProfile{

    /**
     * Ordinals follow declaration order: BloodMode is 0 and CTLMode is 1.
     */
    enum Bg1aModeType {
        BloodMode,
        CTLMode
    }

    String ACTION_ERROR_BG1A="action_error";

    String ERROR_NUM_BG1A="error_num";

    String ERROR_DESCRIPTION_BG1A="error_description";

    String ACTION_GET_DEVICE_INFO="action_get_device_info";

    String ACTION_SET_MEASURE_MODE="action_set_measure_mode";

    /**
     * The key is the plain string battery, the same value as INFO_BATTERY_BG1S.
     */
    String INFO_BATTERY_BG1A="battery";

    /**
     * There are four version keys: blood and uric acid, each with a CTL counterpart.
     */
    String INFO_VERSION_CODE_BLOOD_BG1A="info_version_code_blood_bg1a";
    String INFO_VERSION_CODE_URIC_ACID_BG1A="info_version_code_uric_acid_bg1a";
    String INFO_VERSION_CODE_CTL_BLOOD_BG1A="info_version_code_ctl_blood_bg1a";
    String INFO_VERSION_CODE_CTL_URIC_ACID_BG1A="info_version_code_ctl_uric_acid_bg1a";

    String INFO_HISTORY_STATUS_BG1A="info_history_status_bg1a";

    String INFO_LOCAL_TIME="info_local_time";

    String INFO_VERSION_MCU="info_version_mcu";

    String INFO_VERSION_BLE="info_version_ble";

    String ACTION_GET_BLOOD="action_get_blood";

    String ACTION_STRIP_INSERTION_STATUS="action_strip_insertion_status";

    /**
     * This has the same string value as OPERATION_STATUS, so both constants read and write the
     * same entry in any keyed map.
     */
    String STRIP_INSERTION_STATUS="status";

    String STRIP_CODE_TYPE="strip_code_type";

    String ACTION_MEASURE_RESULT="action_measure_result";

    String ACTION_MEASURE_RESULT_HISTORY="action_measure_result_history";

    String ACTION_DELETE_HISTORY_RESULT="action_delete_history_result";

    String MEASURE_MODE="mode";

    String MEASURE_RESULT="result";

    String MEASURE_TIME_IS_ERROR="measure_time_is_error";
    String MEASURE_TIME_DEVICE="measure_time_device";

    String OPERATION_STATUS="status";

    String OPERATION_DESCRIBE="describe";

    String ACTION_CHECK_CODE="action_check_code";

    String BLOOD_CHECK_CODE_RESULT="blood_check_code_result";

    String BLOOD_CODE="blood_code";

    String BLOOD_CODE_CRC="blood_code_crc";

    String CTL_CHECK_CODE_RESULT="ctl_check_code_result";

    String CTL_CODE="ctl_code";

    String CTL_CODE_CRC="ctl_code_crc";

    String ACTION_SET_DEVICE_CODE="action_set_device_code";

    String ACTION_GET_DEVICE_CODE="action_get_device_code";

    String ACTION_SET_DEVICE_TIME="action_set_device_time";

    /**
     * STRIP_TYPE is the key, and the three ints below are its values: 1 blood, 2 uric acid and 3
     * CTL.
     */
    String STRIP_TYPE = "stripType";
    int STRIP_TYPE_BLOOD = 1;
    int STRIP_TYPE_URIC_ACID = 2;
    int STRIP_TYPE_CTL = 3;
    String BLOOD_COLLECTION_TIME = "collection_time";
    String BLOOD_COLLECTION_TOTAL_TIME = "collection_time_total";

    String ACTION_INFO_IDPS = "action_info_idps";

    //工程模式
    String DATA_LOG_STRIP_TYPE = "data_log_strip_type";
    /**
     * Each log field has its own distinct key, so one record can hold all of them side by side.
     */
    String DATA_LOG_UNIT =  "data_log_unit";
    String DATA_LOG_BATTERY_VOLTAGE = "data_log_battery_voltage";
    String DATA_LOG_TEMPERATURE = "data_log_temperature";
    String DATA_LOG_RESISTANCE = "data_log_resistance";
    String DATA_LOG_I0 = "data_log_i0";
    String DATA_LOG_I1 = "data_log_i1";
    String DATA_LOG_I2 = "data_log_i2";
    String DATA_LOG_I3 = "data_log_i3";
    String DATA_LOG_IS_AVG = "data_log_is_avg";
    String DATA_LOG_IS_CTL = "data_log_is_ctl";
    String DATA_LOG_ERROR_CODE = "data_log_error_code";
    String DATA_LOG_TIME_XM = "data_log_time_xm";
    String DATA_LOG_TIME_OPEN = "data_log_time_open";

    String FACTORY_DATA_IMPEDANCE_CHANNEL = "factory_data_impedance_channel";
    String FACTORY_DATA_disruptor = "factory_data_disruptor";
    String FACTORY_DATA_sampling = "factory_data_sampling";
    String FACTORY_DATA_XM1 = "factory_data_xm1";
    String FACTORY_DATA_XM2 = "factory_data_xm2";
    String FACTORY_DATA_TEMPERATURE = "factory_data_temperature";
    String FACTORY_DATA_CALIBRATION_STEP = "factory_data_calibration_step";
    String FACTORY_DATA_CALIBRATION_RESULT = "factory_data_calibration_result";

    /**
     * There are four factory actions: CTL, temperature, calibration and calibration result.
     */
    String ACTION_FACTORY_DATA_CTL="action_factory_data_ctl";

    String ACTION_FACTORY_DATA_TEMPERATURE="action_factory_data_temperature";
    String ACTION_FACTORY_DATA_CALIBRATION="action_factory_data_calibration";
    String ACTION_FACTORY_DATA_CALIBRATION_RESULT="action_factory_data_calibration_result";
}
