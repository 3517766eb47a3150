/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the wrist the band is worn on.
 */
package com.ido.ble.protocol.model;

public class HandWearMode {

    public static final int HAND_MODE_LEFT = 0;
    public static final int HAND_MODE_RIGHT = 1;

    public int hand = HAND_MODE_LEFT;
}
