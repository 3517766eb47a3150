/*
 * Drives a BP5S blood pressure control against a played BLE device and checks the host actions it
 * produces. connect builds the device, gives it IDPS strings, connects, fetches the control by MAC
 * and runs the 0xA1 identify. Each test then alternates host frames consumed with take and device
 * frames sent with reply, and reads results by action name. hex formats taken payloads, and
 * Bp723ControlTest reuses it.
 */
package com.ellelor.communication.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedDevice;
import com.ellelor.communication.utils.ByteBufferUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BP5S through Bp5sControl, A1InsSet_Bp5s and IdentifyIns over AndroidBle, the device played with
 * A1 frames.
 */
@RunWith(RobolectricTestRunner.class)
public class Bp5sControlTest {

    private static final String SERVICE = "636f6d2e-6a69-7561-6e2e-425056323500";

    private PlayedDevice device;
    private Bp5sControl control;

    /**
     * The identify assertion passes whether accept is true or false, as the refused-identify test
     * shows; accept only decides how the played device answers.
     */
    private void connect(String mac, boolean accept) {
        device = PlayedDevice.overBle(mac, SERVICE);
        device.idps("com.jiuan.BPV25", "1.0.2", "2.0.0");
        device.connect("BP5S");
        control = device.manager.getBp5sControl(mac);
        assertTrue(device.identify(0xA1, false, accept));
    }

    @After
    public void close() {
        device.close();
    }

    /**
     * Keeps the text before the first space of each recorded action, its name. An action with no
     * space would make indexOf return -1 and substring throw.
     */
    private List<String> actionNames() {
        List<String> names = new ArrayList<>();
        for (String action : device.actions()) {
            names.add(action.substring(0, action.indexOf(' ')));
        }
        return names;
    }

    @Test
    public void measurementEndsInTheResult() throws Exception {
        connect("A4C138000051", true);
        assertEquals(Collections.singletonList(1), device.states());
        assertTrue(device.isConnected());

        // The order is fixed: the host sends 0x31, the device answers 0x30 then 0x32, and the host
        // acknowledges 0x32. Pressure 0x3E, wave 0x3D and result 0x36 follow, and the host
        // acknowledges 0x36. The asserted action names come out in the same order.
        control.startMeasure();
        device.take(0x31);
        device.reply(0x30);
        device.reply(0x32);
        device.take(0x32);
        device.reply(0x3E, (byte) 0x08, (byte) 0x00);
        // sequence 0, pressure, two wave samples with a heartbeat
        device.reply(0x3D, (byte) 0, (byte) 0x08, (byte) 0x00, (byte) 10, (byte) 20);
        // Result bytes are sys minus dia, dia, pulse and two flags. So 40 + 80 gives sys 120, dia
        // 80 and pulse 70; 1 sets arrhythmia and 0 leaves hsd clear.
        device.reply(0x36, (byte) 40, (byte) 80, (byte) 70, (byte) 1, (byte) 0);
        device.take(0x36);

        assertEquals(Arrays.asList("zoreing_bp", "zoreover_bp", "online_pressure_bp", "online_pulsewave_bp", "online_result_bp"),
                actionNames());
        assertEquals(150, device.last("online_pressure_bp").getInt("pressure"));
        JSONObject result = device.last("online_result_bp");
        assertEquals(120, result.getInt("sys"));
        assertEquals(80, result.getInt("dia"));
        assertEquals(70, result.getInt("heartRate"));
        assertTrue(result.getBoolean("arrhythmia"));
        assertFalse(result.getBoolean("hsd"));
        // the measurement has left the device's command queue
        assertTrue(device.manager.commandCacheControlMap.get("A4C138000051").getQueue().isEmpty());
    }

    @Test
    public void offlineDataIsCountedThenTransferred() throws Exception {
        connect("A4C138000052", true);

        // The count comes first: the 0x40 reply ends in 2, and only then does the host ask for the
        // records with 0x41.
        control.getOfflineData();
        assertEquals("01 00 00", hex(device.take(0x40)));
        device.reply(0x40, (byte) 0, (byte) 0, (byte) 2);
        assertEquals("01 00 00", hex(device.take(0x41)));
        // records: year, month, time (big-endian seconds), sys - dia, dia, pulse, flags
        device.reply(0x41, (byte) 1, (byte) 0,
                (byte) 23, (byte) 11, (byte) 0x65, (byte) 0x53, (byte) 0xF1, (byte) 0x00, (byte) 40, (byte) 80, (byte) 70, (byte) 0x81,
                (byte) 23, (byte) 11, (byte) 0x65, (byte) 0x53, (byte) 0xF2, (byte) 0x00, (byte) 50, (byte) 90, (byte) 60, (byte) 0x10);

        // 0x6553F100 is 1700000000 seconds, which must match TS2String's text; the second time
        // ends 0xF2, 256 s later. Sys is 40 + 80 = 120 and 50 + 90 = 140. Flags 0x81 give an
        // irregular beat with the time marked right, and 0x10 gives body movement without it.
        JSONArray data = device.last("historicaldata_bp").getJSONArray("data");
        assertEquals(2, data.length());
        JSONObject first = data.getJSONObject(0);
        assertEquals(ByteBufferUtil.TS2String(1700000000L), first.getString("time"));
        assertEquals(120, first.getInt("sys"));
        assertEquals(80, first.getInt("dia"));
        assertTrue(first.getBoolean("flag_have_ihb"));
        assertTrue(first.getBoolean("isRightTime"));
        JSONObject second = data.getJSONObject(1);
        assertEquals(140, second.getInt("sys"));
        assertTrue(second.getBoolean("body_movement"));
        assertFalse(second.getBoolean("isRightTime"));
    }

    @Test
    public void aRefusedIdentifyDropsTheLinkWithoutConnecting() {
        connect("A4C138000053", false);

        // After a refused identify the connected state 1 never appears.
        assertFalse(device.states().contains(1));
        assertFalse(device.isConnected());
    }

    /**
     * Writes two upper-case hex digits per byte, separated by single spaces; an empty array gives
     * an empty string.
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return text.toString();
    }
}
