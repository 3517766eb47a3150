/*
 * Plays a KN-550BT over BLE and walks through the offline-data transfer after identify with 0xA1.
 * The phone asks for the record count with 0x40 and then requests records with 0x46, both carrying
 * 01 00 00. Once the records are in, it closes the transfer with 0x47. The one record's packed
 * bytes become a single historical entry, and the last action reported is the end of history.
 */
package com.ellelor.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedDevice;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KN-550BT through Bp550BTControl, A1InSet_KN550BT and IdentifyIns2 over AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class Bp550BTControlTest {

    @Test
    public void offlineDataIsCountedTransferredAndClosed() throws Exception {
        String mac = "A4C138000081";
        PlayedDevice device = PlayedDevice.overBle(mac, "636f6d2e-6a69-7561-6e2e-425041563231");
        device.idps("com.jiuan.BPAV10", "2.0.0", "1.0.0");
        device.connect("KN-550BT");
        Bp550BTControl control = device.manager.getBp550BTControl(mac);
        assertTrue(device.identify(0xA1, true, true));
        assertEquals(Collections.singletonList(1), device.states());

        control.getOfflineData();
        assertEquals("01 00 00", Bp5sControlTest.hex(device.take(0x40)));
        // The count reply is followed by exactly one record.
        device.reply(0x40, (byte) 0, (byte) 1);
        assertEquals("01 00 00", Bp5sControlTest.hex(device.take(0x46)));
        // year | arrhythmia, month | hsd, day, hour, minute, sys - dia, dia, pulse, spare
        device.reply(0x46, (byte) 1, (byte) 0, (byte) (24 | 0x80), (byte) 5, (byte) 6, (byte) 7, (byte) 8,
                (byte) 45, (byte) 85, (byte) 66, (byte) 0, (byte) 0);
        // firmware before 2.0.1 is told that the transfer is over
        device.take(0x47);
        device.reply(0x47);

        JSONArray data = device.last("historicaldata_bp").getJSONArray("data");
        assertEquals(1, data.length());
        JSONObject record = data.getJSONObject(0);
        assertEquals("2024-05-06 07:08:00", record.getString("time"));
        assertEquals(130, record.getInt("sys"));
        assertEquals(66, record.getInt("heartRate"));
        assertTrue(record.getBoolean("arrhythmia"));
        assertFalse(record.getBoolean("hsd"));
        // The transfer ends with get_historical_over_bp as the newest action.
        assertTrue(device.actions().get(device.actions().size() - 1).startsWith("get_historical_over_bp"));
        device.close();
    }
}
