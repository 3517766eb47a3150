/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the daily step goal.
 */
package com.ido.ble.protocol.model;

public class Goal {

    public int sport_step;
}
