/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the live activity values of the band.
 */
package com.ido.ble.protocol.model;

public class LiveData {
}
