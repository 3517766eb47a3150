/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): serial number (only a callback type here).
 */
package com.ido.ble.protocol.model;

public class SNInfo {
}
