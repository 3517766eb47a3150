/*
 * Runs a KD-723 through Bp723Control against a played BLE device, connected and identified with
 * 0xA1 before each test. The tests check paged memory reads and the host's timeout report for an
 * unanswered command.
 */
package com.ellelor.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedDevice;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KD-723 on its private service: Bp723Control's direct mode, A1InSet_KD723 and IdentifyIns2 over
 * AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class Bp723ControlTest {

    private static final String MAC = "A4C138000061";

    private PlayedDevice device;
    private Bp723Control control;

    /**
     * Every test starts connected: the played device accepts the identify, and the state list
     * holds only 1.
     */
    @Before
    public void connect() {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-425056333000");
        device.idps("com.jiuan.BPV30", "1.0.1", "1.0.0");
        device.connect("KD-723");
        control = device.manager.getBp723Control(MAC);
        assertTrue(device.identify(0xA1, true, true));
        assertEquals(Collections.singletonList(1), device.states());
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void memoryDataComesInPages() throws Exception {
        // Each page request is 0x41 with payload 00. The reply's second byte is 1 here, so the
        // host asks again; 0 on the next page ends the read with both records in one memoryData
        // array. Sys is 40 + 80 = 120. Flag 0x81 marks irregular with the right time, and 0x40
        // marks body movement.
        control.getMemoryData();
        assertEquals("00", Bp5sControlTest.hex(device.take(0x41)));
        // user, more to come, then records: y M d h m s, sys - dia, dia, pulse, scheme, flags, spare
        device.reply(0x41, (byte) 0, (byte) 1, (byte) 24, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5,
                (byte) 40, (byte) 80, (byte) 70, (byte) 1, (byte) 0x81, (byte) 0);
        assertEquals("00", Bp5sControlTest.hex(device.take(0x41)));
        device.reply(0x41, (byte) 0, (byte) 0, (byte) 24, (byte) 1, (byte) 3, (byte) 3, (byte) 4, (byte) 5,
                (byte) 30, (byte) 90, (byte) 60, (byte) 2, (byte) 0x40, (byte) 0);

        JSONArray data = device.last("action_get_memory_data").getJSONArray("memoryData");
        assertEquals(2, data.length());
        JSONObject first = data.getJSONObject(0);
        assertEquals("2024-01-02 03:04:05", first.getString("time"));
        assertEquals(120, first.getInt("sys"));
        assertTrue(first.getBoolean("irregular"));
        assertTrue(first.getBoolean("isRightTime"));
        assertTrue(data.getJSONObject(1).getBoolean("bodyMovement"));
    }

    @Test
    public void anUnansweredCommandTimesOutToTheHost() throws Exception {
        // Nothing answers the 0x40 count request. The test polls up to 60 × 100 ms, 6 s, for the
        // first action, which must be the timeout report naming the model and command.
        control.getMemoryCount();
        device.take(0x40);

        for (int i = 0; i < 60 && device.actions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("KD-723's 0x40 method is timeout.",
                device.last("action_communication_timeout").getString("communication_timeout_description"));
    }
}
