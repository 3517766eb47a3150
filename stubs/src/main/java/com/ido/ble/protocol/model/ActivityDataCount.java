/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the number of stored activity records.
 */
package com.ido.ble.protocol.model;

public class ActivityDataCount {

    public int count;
}
