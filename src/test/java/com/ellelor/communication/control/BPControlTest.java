package com.ellelor.communication.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedBpDevice;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Collections;

import org.json.JSONObject;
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

    private PlayedBpDevice device;
    private BPControl control;

    @Before
    public void connect() {
        device = PlayedBpDevice.overBle(MAC, "1810");
        control = new BPControl(device.context, device.ble, device.ble, "user", MAC, "CBP", device, device);
        control.init();
        assertEquals(Collections.singletonList(1), device.states);
    }

    @Test
    public void measurementIsIndicatedToTheHost() throws Exception {
        control.getData();
        assertTrue(device.indicating("2a35"));
        // flags: time stamp, pulse rate, user id, status; sys 120, dia 80, map 93 mmHg;
        // 2024-01-02 03:04:05; pulse 70; user 1; body movement and irregular pulse
        device.indicate("2a35", (byte) 0x1E, (byte) 120, (byte) 0, (byte) 80, (byte) 0, (byte) 93, (byte) 0,
                (byte) 0xE8, (byte) 0x07, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 70, (byte) 0,
                (byte) 1, (byte) 0x05, (byte) 0);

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
        assertTrue(iHealthDevicesManager.getInstance().commandCacheControlMap.get(MAC).getQueue().isEmpty());
    }

    @Test
    public void fieldsFollowTheFlagsAndAShortValueIsDropped() throws Exception {
        control.getData();
        // cuff pressure and a measurement in kPa (SFLOAT exponent -1) without optional fields
        device.indicate("2a36", (byte) 0x01, (byte) 0xA0, (byte) 0xF0);
        device.indicate("2a35", (byte) 0x01, (byte) 0xA0, (byte) 0xF0, (byte) 0x6B, (byte) 0xF0, (byte) 0x7C, (byte) 0xF0);
        // a time stamp announced but missing
        device.indicate("2a35", (byte) 0x02, (byte) 120, (byte) 0, (byte) 80, (byte) 0, (byte) 93, (byte) 0);

        assertEquals(16.0, device.last("online_pressure_bp").getDouble("pressure"), 0.001);
        JSONObject result = device.last("online_result_bp");
        assertEquals("kPa", result.getString("unit"));
        assertEquals(10.7, result.getDouble("dia"), 0.001);
        assertFalse(result.has("heartRate"));
        assertFalse(result.has("time"));
        assertEquals(2, device.actions.size());
    }

    @Test
    public void aUserIsConfirmedOnTheUserControlPoint() throws Exception {
        control.commandSetUser(2);
        assertTrue(device.indicating("2a9f"));
        assertArrayEquals(new byte[]{2, 2, 0, 0}, device.standardWrites.get(0));
        device.indicate("2a9f", (byte) 0x20, (byte) 0x02, (byte) 0x01);

        assertEquals(2, device.last("action_set_user").getInt("userId"));
    }
}
