/*
 * Names the actions and result keys for a BG1S meter. Bg1sControl queues its commands on
 * ACTION_GET_DEVICE_INFO, ACTION_SET_MEASURE_MODE, ACTION_CHECK_CODE and ACTION_SET_DEVICE_CODE,
 * each together with ACTION_ERROR_BG1S.
 */
package com.ellelor.communication.control;

public interface Bg1sProfile extends BaseProfile{

    String ACTION_ERROR_BG1S="action_error";

    String ERROR_NUM_BG1S="error_num";

    String ERROR_DESCRIPTION_BG1S="error_description";

    String ACTION_GET_DEVICE_INFO="action_get_device_info";

    String ACTION_SET_MEASURE_MODE="action_set_measure_mode";

    /**
     * battery_bg1s is a separate action name, while the field key below is the plain string
     * battery.
     */
    String ACTION_BATTERY_BG1S="battery_bg1s";

    String INFO_BATTERY_BG1S="battery";

    String INFO_VERSION_CODE_BLOOD_BG1S="info_version_code_blood_bg1s";

    String INFO_VERSION_CODE_CTL_BG1S="info_version_code_ctl_bg1s";

    String INFO_HISTORY_STATUS_BG1S="info_history_status_bg1s";

    String ACTION_GET_BLOOD="action_get_blood";

    String ACTION_STRIP_INSERTION_STATUS="action_strip_insertion_status";

    /**
     * Unlike in Bg1aProfile, the insertion status, measure mode and measure result keys have their
     * own strings here. Insertion status therefore does not share a value with OPERATION_STATUS.
     */
    String STRIP_INSERTION_STATUS="insertion_status";

    String ACTION_MEASURE_RESULT="action_measure_result";

    String MEASURE_MODE="measure_mode";

    String MEASURE_RESULT="measure_result";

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

    String ACTION_SYNC_TIME="action_sync_time";

    String ACTION_SET_TIME="action_set_time";

    String ACTION_QUERY_TIME="action_query_time";
}
