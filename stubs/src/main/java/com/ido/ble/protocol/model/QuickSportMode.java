/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): a sport mode started or stopped from the phone.
 */
package com.ido.ble.protocol.model;

public class QuickSportMode {
}
