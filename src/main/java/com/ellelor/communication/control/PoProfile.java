package com.ellelor.communication.control;

/**
 * Profile define constants for Pulse Oximeter device.
 */
public interface PoProfile extends BaseProfile {


    //find action
    /**
     * To notify offline blood oxygen data, pulse rate,measurement data
     */
    String ACTION_OFFLINEDATA_PO = "offlineData_po";
    /**
     * To notify blood oxygen offline file enumeration done
     */
    String ACTION_NO_OFFLINEDATA_PO = "noOfflineData_po";

    //status action
    /**
     * To notify battery of device
     */
    String ACTION_BATTERY_PO = "battery_po";
    /**
     * To notify blood oxygen data, pulse rate,pulse wave
     */
    String ACTION_LIVEDA_PO = "liveData_po";
    /**
     * To notify result intermediate data from device
     */
    String ACTION_RESULTDATA_PO = "resultData_po";
    /**
     * To notify error message from device
     */
    String ACTION_ERROR_PO = "error_po";

    /**
     * To notify ready measure to device
     */
    String ACTION_READY_MEASURE = "ready_measure_po";

    /**
     * Spot check mode
     */
    String ACTION_SPOT_CHECK_CPO = "spot_check_cpo";

    /**
     * Continuous mode
     */
    String ACTION_CONTINUOUS_CPO = "continuous_cpo";

    /**
     * Get device current time.
     */
    String ACTION_GET_TIME = "po3_action_get_time";
    /**
     * Set device local time.
     */
    String ACTION_SET_TIME = "po3_action_set_time";
    /**
     * Get Device Info
     */
    String ACTION_GET_DEVICE_INFO = "action_get_device_info";
    /**
     * battery status
     */
    String GET_DEVICE_INFO_BATTERY_STATUS = "get_device_info_battery_status";

    /**
     * battery status
     */
    String NOTIFY_INFO_BATTERY_STATUS = "notify_device_info_battery_status";
    /**
     * Action on callback : notify device information
     */
    String ACTION_NOTIFY_DEVICE_INFO = "action_notify_device_info";

    /**
     * Get device current time.
     */
    String GET_TIME = "po3_get_time";
    /**
     * Time calibration
     */
    String TIME_CALIBRATION = "po3_time_calibration";


    //callback
    /**
     * Offline data
     */
    String OFFLINEDATA_PO = "offlineData";
    /**
     * Identification number of data
     */
    String DATAID = "dataID";
    /**
     * Date of measurement
     */
    String MEASURE_DATE_PO = "measureDate";
    /**
     * Blood oxygen
     */
    String BLOOD_OXYGEN_PO = "bloodoxygen";
    /**
     * Pulse rate
     */
    String PULSE_RATE_PO = "heartrate";
    /**
     * Pulse wave
     */
    String PULSE_WAVE_PO = "pulseWave";
    /**
     * Battery
     */
    String BATTERY_PO = "battery";
    /**
     *Real time parameter for pulse wave quality
     */
    String PI_PO = "pi";
    /**
     * Pulse strength
     */
    String PULSE_STRENGTH_PO = "pulsestrength";
    /**
     * Error code
     */
    String ERROR_NUM_PO = "error_num";
    /**
     * Error description
     */
    String ERROR_DESCRIPTION_PO = "description";

    /**
     * Action of stop measurement
     */
    String ACTION_STOP_MEASUREMENT = "action_stop_measurement";

    /**
     * Action of close bluetooth
     */
    String ACTION_CLOSE_BLUETOOTH = "action_close_bluetooth";

    /**
     * Data spot check SCW timestamp flag
     */
    String CPO_TIMESTAMP_FLAG = "cpo_timestamp_flag";

    /**
     * States of showing measurement status flag
     */
    String CPO_MEASUREMENT_STATUS_FLAG = "cpo_measurement_status_flag";

    /**
     * Data status flag
     */
    String CPO_DS_STATUS_FLAG = "cpo_ds_status_flag";

    /**
     * PA index flag
     */
    String CPO_PA_INDEX_FLAG = "cpo_pa_index_flag";

    /**
     * Clock Set SCW Flag
     */
    String CPO_CLOCK_SET_FLAG = "cpo_clock_set_flag";

    /**
     * SpO2 data(%)
     */
    String CPO_SPO2_DATA = "cpo_spo2_data";

    /**
     * PR data(bpm)
     */
    String CPO_PR_DATA = "cpo_pr_data";

    /**
     * Timestamp data
     */
    String CPO_TIMESTAMP_DATA = "cpo_timestamp_data";

    /**
     * The data status is SCW_Measurement_Ongoing
     */
    String CPO_MEASUREMENT_ONGOING_DATA = "cpo_measurement_ongoing_data";

    /**
     * The data status is SCW_Early_Estimate
     */
    String CPO_EARLY_ESTIMATED_DATA = "cpo_early_estimated_data";

    /**
     * The data status is SCW_Validated
     */
    String CPO_VALIDATED_DATA = "cpo_validated_data";

    /**
     * The data status is SCW_Fully_Qualified
     */
    String CPO_FULLY_QUALIFIED_DATA = "cpo_fully_qualified_data";

    /**
     * The data status is SCW_Measurement_Storage
     */
    String CPO_MEASUREMENT_STORAGE_DATA = "cpo_measurement_storage_data";

    /**
     * The data status is SCW_Demonstration
     */
    String CPO_DEMONSTRATION_DATA = "cpo_demonstration_data";

    /**
     * The data status is SCW_Testing
     */
    String CPO_TESTING_DATA = "cpo_testing_data";

    /**
     * The data status is SCW_Calibration_Ongoing
     */
    String CPO_CALIBRATION_ONGOING_DATA = "cpo_calibration_ongoing_data";

    /**
     * The data status is SCW_Measurement_Unavailable
     */
    String CPO_MEASUREMENT_UNAVAILABLE_DATA = "cpo_measurement_unavailable_data";

    /**
     * The data status is SCW_Questionable_Detected
     */
    String CPO_QUESTIONABLE_DETECTED_DATA = "cpo_questionable_detected_data";

    /**
     * The data status is SCW_Invalid_Detected
     */
    String CPO_INVALID_DETECTED_DATA = "cpo_invalid_detected_data";

    /**
     * The data status is SCW_Extended_Display_Update_Ongoing
     */
    String CPO_EXTENDED_DISPLAY_UPDATE_ONGOING_DATA = "cpo_extended_display_update_ongoing_data";

    /**
     * Equipment Malfunction
     */
    String CPO_EQUIPMENT_MALFUNCTION_DATA = "cpo_equipment_malfunction_data";

    /**
     * Signal Processing Irregularity
     */
    String CPO_SIGNAL_PROCESSING_IRREGULARITY_DATA = "cpo_signal_processing_irregularity_data";

    /**
     * Inadequate Signal Detected
     */
    String CPO_INADEQUATE_SIGNAL_DETECTED_DATA = "cpo_inadequate_signal_detected_data";

    /**
     * Poor signal detected
     */
    String CPO_POOR_SIGNAL_DETECTED_DATA = "cpo_poor_signal_detected_data";

    /**
     * Low perfusion detected
     */
    String CPO_LOW_PERFUSION_DETECTED_DATA = "cpo_low_perfusion_detected_data";

    /**
     * Erratic signal detected
     */
    String CPO_ERRATIC_SIGNAL_DETECTED_DATA = "cpo_erratic_signal_detected_data";

    /**
     * Non-pulsatile signal detected
     */
    String CPO_NONPULSATILE_SIGNAL_DETECTED_DATA = "cpo_nonpulsatile_signal_detected_data";

    /**
     * Questionable pulse detected
     */
    String CPO_QUESTIONABLE_PULSE_DETECTED_DATA = "cpo_questionable_pulse_detected_data";

    /**
     * Signal analysis ongoing
     */
    String CPO_SIGNAL_ANALYSIS_ONGOING_DATA = "cpo_signal_analysis_ongoing_data";

    /**
     * Sensor Interface Detected
     */
    String CPO_SENSOR_INTERFACE_DETECTED_DATA = "cpo_sensor_interface_detected_data";

    /**
     * Sensor unconnected to user
     */
    String CPO_SENSOR_UNCONNECTED_TO_USER_DATA = "cpo_sensor_unconnected_to_user_data";

    /**
     * Unknown sensor connected
     */
    String CPO_UNKNOWN_SENSOR_CONNECTED_DATA = "cpo_unknown_sensor_connected_data";

    /**
     * Sensor displaced
     */
    String CPO_SENSOR_DISPLACED_DATA = "cpo_sensor_displaced_data";

    /**
     * Sensor malfunctioning
     */
    String CPO_SENSOR_MALFUNCTION_DATA = "cpo_sensor_malfunctioning_data";

    /**
     * Sensor disconnected
     */
    String CPO_SENSOR_DISCONNECTED_DATA = "cpo_sensor_disconnected_data";

    /**
     * Pulse amplitude index
     */
    String CPO_PULSE_AMPLITUDE_INDEX_DATA = "cpo_pulse_amplitude_index_data";


    //Continuous Cpo
    /**
     * SpO2 and PR fast flag
     */
    String CPO_SPO2_PR_FAST_FLAG = "cpo_spo2_pr_fast_flag";

    /**
     * SpO2 and PR slow flag
     */
    String CPO_SPO2_PR_SLOW_FLAG = "cpo_spo2_pr_slow_flag";

    /**
     * SpO2 fast data
     */
    String CPO_SPO2_FAST_DATA = "cpo_spo2_fast_data";

    /**
     * PR fast data
     */
    String CPO_PR_FAST_DATA = "cpo_pr_fast_data";

    /**
     * SpO2 slow data
     */
    String CPO_SPO2_SLOW_DATA = "cpo_spo2_slow_data";

    /**
     * PR slow data
     */
    String CPO_PR_SLOW_DATA = "cpo_pr_slow_data";
}
