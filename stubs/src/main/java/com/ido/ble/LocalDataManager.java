/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the settings kept on
 * the phone's side; only the member this project calls.
 */
package com.ido.ble;

import com.ido.ble.protocol.model.Units;

public final class LocalDataManager {

    private LocalDataManager() {
    }

    /** The units last set on the band, or null before any. */
    public static Units getUnits() {
        return BLEManager.units;
    }
}
