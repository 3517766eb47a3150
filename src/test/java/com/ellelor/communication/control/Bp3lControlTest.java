/*
 * Drives Bp3lControl against a BLE device that PlayedDevice plays. Before each test, the device
 * answers IDPS with the given protocol string and versions and passes identify with 0xA1. The test
 * then checks that state 1 is the only state reported, and startMeasure must send command 0x31.
 * Each test then feeds device frames through reply or send and checks the JSON actions reported.
 */
package com.ellelor.communication.control;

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
 * BP3L through Bp3lControl, A1InsSet_Bp3l and IdentifyIns over AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class Bp3lControlTest {

    private static final String MAC = "A4C138000091";

    private PlayedDevice device;
    private Bp3lControl control;

    @Before
    public void connect() {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-425056323400");
        device.idps("com.jiuan.BPV20", "1.0.0", "1.0.0");
        device.connect("BP3L");
        control = device.manager.getBp3lControl(MAC);
        assertTrue(device.identify(0xA1, false, true));
        assertEquals(Collections.singletonList(1), device.states());
        control.startMeasure();
        device.take(0x31);
    }

    @After
    public void close() {
        device.close();
    }

    @Test
    public void measurementEndsInTheResult() throws Exception {
        device.reply(0x30);
        device.reply(0x32);
        device.take(0x32);
        // frame counter 1, cuff pressure 150 mmHg, five pulse wave samples
        device.reply(0x3D, (byte) 1, (byte) 0x08, (byte) 0x00, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5);
        // The result frame keeps sys as an offset above dia: 45 + 75 = 120, then dia 75, pulse 80,
        // arrhythmia 0 and hsd 1, as the assertions below read them.
        device.reply(0x36, (byte) 45, (byte) 75, (byte) 80, (byte) 0, (byte) 1);

        JSONObject wave = device.last("online_pulsewave_bp");
        assertEquals(150, wave.getInt("pressure"));
        assertEquals("[1,2,3,4,5]", wave.getString("wave"));
        assertTrue(wave.getBoolean("heartbeat"));
        JSONObject result = device.last("online_result_bp");
        assertEquals(120, result.getInt("sys"));
        assertEquals(75, result.getInt("dia"));
        assertEquals(80, result.getInt("heartRate"));
        assertFalse(result.getBoolean("arrhythmia"));
        assertTrue(result.getBoolean("hsd"));
    }

    @Test
    public void theWaveFrameCounterWrapsFrom255To0InSequence() throws Exception {
        device.reply(0x30);
        device.reply(0x32);
        device.take(0x32);
        // frame 255 follows frame 0 out of sequence: ten samples
        device.reply(0x3D, (byte) 255, (byte) 0x08, (byte) 0x00, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5,
                (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10);
        // The last wave report carries only this frame's five samples, not the ten of frame 255.
        device.reply(0x3D, (byte) 0, (byte) 0x08, (byte) 0x00, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15);

        assertEquals("[11,12,13,14,15]", device.last("online_pulsewave_bp").getString("wave"));
    }

    @Test
    public void aFrameWithABadChecksumIsDroppedAndAnErrorIsReportedAndEchoed() throws Exception {
        // This hand-built frame fails its checksum and yields no action at all.
        device.send(new byte[]{(byte) 0xA0, 4, 0, 0, (byte) 0xA1, 0x30, 0x00});
        assertTrue(device.actions().isEmpty());

        // Error 3 is reported with its description, and the control writes the same command back.
        device.reply(0x38, (byte) 3);

        JSONObject error = device.last("error_bp");
        assertEquals(3, error.getInt("error"));
        assertEquals("Pressurization fast.", error.getString("description"));
        device.take(0x38);
        // later measurement frames are no longer reported
        device.reply(0x3E, (byte) 0x08, (byte) 0x00);
        assertEquals(1, device.actions().size());
    }
}
