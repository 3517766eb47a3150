package com.ellelor.communication.control;

/**
 * All functions about Pulse Oximeter must implement this interface.
 * 
 */
public interface PoProfile extends BaseProfile {
	
	/**
     * Broadcast of {@link PoControl} get offlineDATA: including data information.
     */
	public static final String ACTION_OFFLINEDATA_PO = "offlineData_po";

    /**
     * Used by {@link #ACTION_OFFLINEDATA_PO} to get offlineDATA information.
     */
	public static final String OFFLINEDATA_PO = "offlineData";

	/**
	 * Key for the per-record identifier placed alongside the offline data fields; it has no
	 * javadoc of its own, so its pairing with the offline records rests on its position next to
	 * OFFLINEDATA_PO.
	 */
	public static final String DATAID = "dataID";

    /**
     * Used to get measurement data.
     */
	public static final String MEASURE_DATE_PO = "measureDate";
	
	/**
	 * Extra key for the blood oxygen reading, sent next to MEASURE_DATE_PO and PULSE_RATE_PO. The
	 * wire value "bloodoxygen" is lower case and run together, so receivers must match it exactly.
	 */
	public static final String BLOOD_OXYGEN_PO = "bloodoxygen";
	/**Pulse rate*/
	public static final String PULSE_RATE_PO = "heartrate";	
	/**
	 * Extra key for the pulse wave samples. The string is camel case, unlike the other measurement
	 * keys, so receivers must not lower-case keys before looking them up.
	 */
	public static final String PULSE_WAVE_PO = "pulseWave";
    /**
     * Broadcast of {@link PoControl}: no offline data.
     */
    public static final String ACTION_NO_OFFLINEDATA_PO = "noOfflineData_po";
	
	/**
	 * 
     * Broadcast of {@link PoControl}: battery.
     */
    public static final String ACTION_BATTERY_PO = "battery_po";
    /**
     * Extra key carried by ACTION_BATTERY_PO. It shares the literal "battery" with other device
     * families, so receivers should tell broadcasts apart by action, not by key.
     */
    public static final String BATTERY_PO = "battery";
    /**
     * just simple live Data
     */
    public static final String ACTION_LIVEDA_PO = "liveData_po";
    /**
     * Extra key for the perfusion index in live data broadcasts.
     */
    public static final String PI_PO = "pi";
    /**
     * Extra key for pulse strength in live data broadcasts. Like PI_PO, it is read from
     * ACTION_LIVEDA_PO payloads.
     */
    public static final String PULSE_STRENGTH_PO = "pulsestrength";
    /**
     * Broadcast of {@link PoControl}: result data.
     */
    public static final String ACTION_RESULTDATA_PO = "resultData_po";
    
    /**
     * Broadcast of {@link PoControl}: Error.
     */
    public static final String ACTION_ERROR_PO = "error_po";
    
    /**
     * Action string for stopping a measurement. Unlike most actions here it has no "_po" suffix,
     * so it must not be taken as specific to this device family.
     */
    public static final String ACTION_STOP_MEASUREMENT = "action_stop_measurement";
    
    /**
     * Action string for closing the Bluetooth link. Like ACTION_STOP_MEASUREMENT it has no "_po"
     * suffix, so the same literal may be shared with other profiles.
     */
    public static final String ACTION_CLOSE_BLUETOOTH = "action_close_bluetooth";
    
    
    /**
     * Used by {@link #ACTION_ERROR_PO} to get error code.
     */
    public static final String ERROR_NUM_PO = "error_num";
    
    /**
     * Used by {@link #ACTION_ERROR_PO} to use the description of Error.
     * 
     * @see #ERROR_NUM_PO
     */
    public static final String ERROR_DESCRIPTION_PO = "description";
    
    
    /**
     * Broadcast of {@link PoControl}: device is ready
     */
    public static final String ACTION_READY_MEASURE = "ready_measure_po";
    
    
    /**
     * Broadcast of {@link PoControl}: cpo
     */
    public static final String ACTION_SPOT_CHECK_CPO  = "spot_check_cpo";
    
    
    //cpo_timestamp_flag
    public static final String CPO_TIMESTAMP_FLAG  = "cpo_timestamp_flag";
    //cpo_measurement_status_flag
    public static final String CPO_MEASUREMENT_STATUS_FLAG  = "cpo_measurement_status_flag";
    //cpo_ds_status_flag
    public static final String CPO_DS_STATUS_FLAG  = "cpo_ds_status_flag";
    //cpo_pa_index_flag
    public static final String CPO_PA_INDEX_FLAG  = "cpo_pa_index_flag";
    //cpo_clock_set_flag
    public static final String CPO_CLOCK_SET_FLAG  = "cpo_clock_set_flag";
    
    
    //cpo_spo2_data
    public static final String CPO_SPO2_DATA  = "cpo_spo2_data";
    //cpo_pr_data
    public static final String CPO_PR_DATA  = "cpo_pr_data";
    //cpo_timestamp_data
    public static final String CPO_TIMESTAMP_DATA  = "cpo_timestamp_data";
    
    
    //cpo_measurement_status_flag
    //Measurement ongoing
    public static final String CPO_MEASUREMENT_ONGOING_DATA  = "cpo_measurement_ongoing_data";
    //Early estimate data
    public static final String CPO_EARLY_ESTIMATED_DATA  = "cpo_early_estimated_data";
    //Validated data
    public static final String CPO_VALIDATED_DATA  = "cpo_validated_data";
    //Fully qualified data
    public static final String CPO_FULLY_QUALIFIED_DATA  = "cpo_fully_qualified_data";
    //Measurement storage
    public static final String CPO_MEASUREMENT_STORAGE_DATA  = "cpo_measurement_storage_data";
    //Demonstration mode
    public static final String CPO_DEMONSTRATION_DATA  = "cpo_demonstration_data";
    //Testing mode
    public static final String CPO_TESTING_DATA  = "cpo_testing_data";
    //Calibration ongoing
    public static final String CPO_CALIBRATION_ONGOING_DATA  = "cpo_calibration_ongoing_data";
    //Measurement unavailable
    public static final String CPO_MEASUREMENT_UNAVAILABLE_DATA  = "cpo_measurement_unavailable_data";
    //Questionable/unreliable data
    public static final String CPO_QUESTIONABLE_DETECTED_DATA  = "cpo_questionable_detected_data";
    //Invalid data detected
    public static final String CPO_INVALID_DETECTED_DATA  = "cpo_invalid_detected_data";
    //Extended display update ongoing
    public static final String CPO_EXTENDED_DISPLAY_UPDATE_ONGOING_DATA = "cpo_extended_display_update_ongoing_data";
    //Equipment malfunction detected
    public static final String CPO_EQUIPMENT_MALFUNCTION_DATA  = "cpo_equipment_malfunction_data";
    //Signal processing irregularity detected
    public static final String CPO_SIGNAL_PROCESSING_IRREGULARITY_DATA  = "cpo_signal_processing_irregularity_data";
    //Inadequate signal detected
    public static final String CPO_INADEQUATE_SIGNAL_DETECTED_DATA  = "cpo_inadequate_signal_detected_data";
    //Poor signal detected
    public static final String CPO_POOR_SIGNAL_DETECTED_DATA  = "cpo_poor_signal_detected_data";
    //Low perfusion detected
    public static final String CPO_LOW_PERFUSION_DETECTED_DATA  = "cpo_low_perfusion_detected_data";
    //Erratic signal detected
    public static final String CPO_ERRATIC_SIGNAL_DETECTED_DATA  = "cpo_erratic_signal_detected_data";
    //Nonpulsatile signal detected
    public static final String CPO_NONPULSATILE_SIGNAL_DETECTED_DATA  = "cpo_nonpulsatile_signal_detected_data";
    //Questionable pulse detected
    public static final String CPO_QUESTIONABLE_PULSE_DETECTED_DATA  = "cpo_questionable_pulse_detected_data";
    //Signal analysis ongoing
    public static final String CPO_SIGNAL_ANALYSIS_ONGOING_DATA  = "cpo_signal_analysis_ongoing_data";
    //Sensor interface detected
    public static final String CPO_SENSOR_INTERFACE_DETECTED_DATA  = "cpo_sensor_interface_detected_data";
    //Sensor unconnected to user
    public static final String CPO_SENSOR_UNCONNECTED_TO_USER_DATA  = "cpo_sensor_unconnected_to_user_data";
    //Unknown sensor connected
    public static final String CPO_UNKNOWN_SENSOR_CONNECTED_DATA  = "cpo_unknown_sensor_connected_data";
    //Sensor displaced
    public static final String CPO_SENSOR_DISPLACED_DATA  = "cpo_sensor_displaced_data";
    //sensor malfunctioning
    public static final String CPO_SENSOR_MALFUNCTION_DATA  = "cpo_sensor_malfunctioning_data";
    //Sensor disconnected
    public static final String CPO_SENSOR_DISCONNECTED_DATA  = "cpo_sensor_disconnected_data";
    
    //CPO_PULSE_AMPLITUDE_INDEX_DATA
    public static final String CPO_PULSE_AMPLITUDE_INDEX_DATA  = "cpo_pulse_amplitude_index_data";
    
    /**
     * Broadcast action for continuous readings. It is paired with the fast and slow SpO2 and PR
     * flags and data keys below, while ACTION_SPOT_CHECK_CPO uses the single CPO_SPO2_DATA and
     * CPO_PR_DATA keys.
     */
    public static final String ACTION_CONTINUOUS_CPO = "continuous_cpo";
    
    //cpo_spo2_pr_fast_flag
    public static final String CPO_SPO2_PR_FAST_FLAG  = "cpo_spo2_pr_fast_flag";
  //cpo_spo2_pr_slow_flag
    public static final String CPO_SPO2_PR_SLOW_FLAG  = "cpo_spo2_pr_slow_flag";
    
    //cpo_spo2_fast_data
    public static final String CPO_SPO2_FAST_DATA  = "cpo_spo2_fast_data";
  //cpo_pr_fast_data
    public static final String CPO_PR_FAST_DATA  = "cpo_pr_fast_data";
    
      //cpo_spo2_slow_data
    public static final String CPO_SPO2_SLOW_DATA  = "cpo_spo2_slow_data";
  //cpo_pr_slow_data
    public static final String CPO_PR_SLOW_DATA  = "cpo_pr_slow_data";
    
    
    /**
     * Used by {@link PoControl} to get device info.
     */
    public static final String ACTION_GET_DEVICE_INFO = "action_get_device_info";
    
    /**
     * {@link #ACTION_GET_DEVICE_INFO}
     */
    public static final String GET_DEVICE_INFO_BATTERY_STATUS = "get_device_info_battery_status";
    
    
    /**
     * Used by {@link PoControl} to set device Notify info.
     */
    public static final String ACTION_NOTIFY_DEVICE_INFO = "action_notify_device_info";
    
    /**
     * {@link #ACTION_NOTIFY_DEVICE_INFO}
     */
    public static final String NOTIFY_INFO_BATTERY_STATUS = "notify_device_info_battery_status";
    
}
