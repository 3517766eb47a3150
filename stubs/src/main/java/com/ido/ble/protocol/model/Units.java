/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the units and language of the band.
 */
package com.ido.ble.protocol.model;

public class Units {

    public int dist;
    public int weight;
    public int temp;
    public int stride;
    public int language;
    public int timeMode;
    public int strideRun;
    public int strideGPSCal;
}
