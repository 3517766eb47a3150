/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the heart-rate zone thresholds.
 */
package com.ido.ble.protocol.model;

public class HeartRateInterval {

    public int burnFatThreshold;
    public int aerobicThreshold;
    public int limintThreshold;
    public int userMaxHR;
}
