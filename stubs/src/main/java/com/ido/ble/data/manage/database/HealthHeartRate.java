/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): a synced health record (only a callback type here: the stand-in holds no health data).
 */
package com.ido.ble.data.manage.database;

public class HealthHeartRate {
}
