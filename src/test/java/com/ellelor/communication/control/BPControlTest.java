/*
 * Exercises BPControl against a BLE device that PlayedDevice plays, exposing service 1810. Before
 * each test, connect checks that the only state reported is 1; after each test the device is
 * closed. The tests feed raw characteristic bytes through notify, read the JSON the control
 * reports with last, and read the bytes it writes with command.
 */
package com.ellelor.communication.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedDevice;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CBP: BPControl on the standard blood pressure services over AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class BPControlTest {

    private static final String MAC = "A4C138000071";

    private PlayedDevice device;
    private BPControl control;

    @Before
    public void connect() {
        device = PlayedDevice.overBle(MAC, "1810");
        device.connect("CBP");
        control = device.manager.getBPControl(MAC);
        assertEquals(Collections.singletonList(1), device.states());
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void measurementIsIndicatedToTheHost() throws Exception {
        // getData turns on indications of the measurement characteristic 2a35.
        control.getData();
        assertTrue(device.indicating("2a35"));
        // flags: time stamp, pulse rate, user id, status; sys 120, dia 80, map 93 mmHg;
        // 2024-01-02 03:04:05; pulse 70; user 1; body movement and irregular pulse
        device.notify("2a35", 0x1E, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 1, 2, 3, 4, 5, 70, 0, 1, 0x05, 0);

        JSONObject result = device.last("online_result_bp");
        assertEquals("mmHg", result.getString("unit"));
        assertEquals(120, result.getInt("sys"));
        assertEquals(80, result.getInt("dia"));
        assertEquals(93, result.getInt("map"));
        assertEquals(70, result.getInt("heartRate"));
        assertEquals("2024-01-02 03:04:05", result.getString("time"));
        assertEquals(1, result.getInt("userId"));
        assertTrue(result.getBoolean("bodyMovement"));
        assertTrue(result.getBoolean("irregular"));
        assertFalse(result.getBoolean("cuffLoose"));
        // Nothing is left waiting in this MAC's command queue once the result is out.
        assertTrue(device.manager.commandCacheControlMap.get(MAC).getQueue().isEmpty());
    }

    @Test
    public void fieldsFollowTheFlagsAndAShortValueIsDropped() throws Exception {
        control.getData();
        // cuff pressure and a measurement in kPa (SFLOAT exponent -1) without optional fields
        device.notify("2a36", 0x01, 0xA0, 0xF0);
        device.notify("2a35", 0x01, 0xA0, 0xF0, 0x6B, 0xF0, 0x7C, 0xF0);
        // a time stamp announced but missing
        device.notify("2a35", 0x02, 120, 0, 80, 0, 93, 0);

        assertEquals(16.0, device.last("online_pressure_bp").getDouble("pressure"), 0.001);
        JSONObject result = device.last("online_result_bp");
        assertEquals("kPa", result.getString("unit"));
        assertEquals(10.7, result.getDouble("dia"), 0.001);
        assertFalse(result.has("heartRate"));
        assertFalse(result.has("time"));
        // Two reports: the cuff pressure and the kPa result.
        assertEquals(2, device.actions().size());
    }

    @Test
    public void aUserIsConfirmedOnTheUserControlPoint() throws Exception {
        control.commandSetUser(2);
        assertTrue(device.indicating("2a9f"));
        // The write follows the User Control Point layout: op code 2 (Consent), user index 2, and
        // a two-byte consent code of 0.
        assertArrayEquals(new byte[]{2, 2, 0, 0}, device.command());
        // 0x20 is a response code for op code 2 with result 1, success, and the control turns it
        // into action_set_user with the index it asked for.
        device.notify("2a9f", 0x20, 0x02, 0x01);

        assertEquals(2, device.last("action_set_user").getInt("userId"));
    }
}
