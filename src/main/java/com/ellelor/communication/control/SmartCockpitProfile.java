package com.ellelor.communication.control;

import com.ellelor.sdk.command.smartCockpit.SmartCockpitMessageKey;

/**
 * Measurement modes and, through the inherited class, message keys for SmartCockpit devices.
 */
public class SmartCockpitProfile extends SmartCockpitMessageKey implements BaseProfile {

    /**
     * define the measurement mode<br>
     * STOP_MEASURE = 0 // stop measure<br>
     * MEASURE_PPG = 1 //measure PPG<br>
     * MEASURE_ECG = 2 //measure in ecg mode<br>
     *
     */
    public enum MEASURE_MODE {
        /**
         * The comment's 0, 1, 2 follow declaration order, so reordering changes them.
         */
        STOP_MEASURE,
        MEASURE_PPG,
        MEASURE_ECG
    }


}
