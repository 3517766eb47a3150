package com.ellelor.communication.control;

/**
 * <p>
 *     Callback description in detail
 * </p>
 *
 */
public interface Po1Profile extends BaseProfile {
    /**
     * <p>
     *     Callback Blood_oxygen data to APP
     * </p>
     *
     */
    public final static String ACTION_BO_MEASUREMENT = "action_bo_measurement";
    /**
     * <p>
     *     Callback error to APP, description in detail
     * </p>
     *
     */
    public static final String ACTION_ERROR_PO1 = "action_error_po1";
    /**
     * <p>
     *     Callback running command to turn Buzzer on/off
     * </p>
     *
     */
    public final static String ACTION_SET_BUZZER = "action_set_buzzer";
    /**
     * <p>
     *     Callback battery data to APP
     * </p>
     *
     */
    public final static String ACTION_GET_BATTERY = "action_get_battery";

    /**
     * <p>
     *     actionError callbacks error_id to APP when error occurs
     * </p>
     *
     */
    public final static String ERROR_ID = "error_id";
    /**
     * <p>
     *     actionError callbacks detailed reason for error to APP when error occurs
     * </p>
     *
     */
    public final static String ERROR_DESCRIPTION = "error_description";
    /**
     * <p>
     *     Callbacks battery data to APP
     * </p>
     *
     */
    public final static String BATTERY = "battery";
    /**
     * <p>
     *     Callbacks buzzer on or off status to APP after running command of Buzzer on/off
     * </p>
     *
     */
    public final static String STATUS = "status";

    /**
     * <p>
     *     Callbacks Blood Oxygen data to APP when actionBOMeasurement is called
     * </p>
     *
     */
    public static final String BLOOD_OXYGEN = "po1_blood_oxygen";

    /**
     * <p>
     *     Callbacks heart rate data to APP when actionBOMeasurement is called
     * </p>
     *
     */
    public static final String PULSE = "po1_pulse";

    /**
     * <p>
     *     Callbacks Pulse Force data to APP when actionBOMeasurement is called
     * </p>
     *
     */
    public static final String PULSE_FORCE = "po1_pulse_force";

    /**
     * <p>
     *     Callbacks PI data to APP when actionBOMeasurement is called
     * </p>
     *
     */
    public static final String PI = "po1_pi";

    /**
     * <p>
     *     Refers to the bytes array containing waveform data callbacks,
     * you must use your code to parse per byte as per protocol,
     * data will be Jason formatted as an array
     * </p>
     *
     */
    public static final String WAVE = "po1_wave";

}
