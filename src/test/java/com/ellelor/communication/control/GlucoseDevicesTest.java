package com.ellelor.communication.control;

import static com.ellelor.communication.manager.PlayedDevice.MAC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ellelor.communication.manager.PlayedDevice;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BG1A, BG1S and BG5S (private service, IdentifyIns2 with the placeholder keys) and the standard
 * glucose service (CBG), each played through AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseDevicesTest {

    private PlayedDevice device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void bg1aHistoryData() throws Exception {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-424756343400");
        device.connect("BG1A");
        Bg1aControl control = device.manager.getBg1aControl(MAC);
        device.identify(0xA2, true);

        control.getHistoryData();
        // The request is the 0xA2 head and 0xA5 alone.
        assertArrayEquals(PlayedDevice.bytes(0xA2, 0xA5), device.command());
        // One record: time fine, 2024-01-01 03:04:05 (seconds from 2000), no error, blood mode,
        // 123 mg/dL, then the 33 bytes of its log (strip type 2, unit 1).
        byte[] history = new byte[43];
        // Byte 0 is the record count; the 42 bytes after it are the record and its log.
        history[0] = 1;
        // 0x2D24E825 is 757393445 s: 8766 days to 2024-01-01, plus 11045 s for 03:04:05.
        byte[] record = PlayedDevice.bytes(0, 0x2D, 0x24, 0xE8, 0x25, 0, 0, 0, 123, 2, 1);
        System.arraycopy(record, 0, history, 1, record.length);
        device.reply(0xA2, 0xA5, history);

        JSONObject result = new JSONArray(device.message("action_measure_result_history")).getJSONObject(0);
        assertEquals("2024-01-01 03:04:05", result.getString("measure_time_device"));
        assertEquals(123, result.getInt("result"));
        // Mode 0 is blood.
        assertEquals(0, result.getInt("mode"));
        assertEquals(2, result.getInt("data_log_strip_type"));
        assertEquals(1, result.getInt("data_log_unit"));
    }

    @Test
    public void bg1sMeasurementResultIsAcknowledged() throws Exception {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-424756343300");
        device.connect("BG1S");
        device.identify(0xA2, true);

        device.reply(0xA2, 0xA5, 0, 0x01, 0x2C);
        JSONObject result = device.json("action_measure_result");
        assertEquals(0, result.getInt("measure_mode"));
        // 0x01 0x2C is 300.
        assertEquals(300, result.getInt("measure_result"));
        // The control acknowledges the result with an 0xA5 command.
        assertEquals(0xA5, device.command()[1] & 0xFF);
        // Outside 20..600 it is an error.
        device.reply(0xA2, 0xA5, 0, 0x02, 0x60);
        assertEquals(402, device.json("action_error").getInt("error_num"));
    }

    @Test
    public void bg5sStatusWithOfflineData() throws Exception {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-424756343200");
        device.connect("BG5S");
        Bg5sControl control = device.manager.getBg5sControl(MAC);
        device.identify(0xA2, true);

        control.getOfflineData();
        // No mask is needed: 0x26 is below 0x80.
        assertEquals(0x26, device.command()[1]);
        // Battery 80 %, 2024-03-15 09:30:00, UTC, 5 strips used, 1 record, code versions 3 and
        // 3 (no code to send), unit 1.
        device.reply(0xA2, 0x26, 80, 24, 3, 15, 9, 30, 0, 0, 0, 5, 0, 1, 3, 3, 1);
        // Offline data is asked for from page 0.
        assertArrayEquals(PlayedDevice.bytes(0xA2, 0x4B, 0, 0, 0), device.command());
        // Page 0 with one record: 2024-03-15 09:30:42, UTC, 300 mg/dL, time proofed.
        device.reply(0xA2, 0x4B, 1, 0, 24, 0xA3, 15, 9, 0x9E, 0x01, 0x2C);

        // 0x01 0x2C is 300 mg/dL.
        JSONObject record = device.json("action_get_offline_data").getJSONArray("offline_data").getJSONObject(0);
        assertEquals("2024-03-15 09:30:42", record.getString("data_measure_time"));
        assertEquals(300, record.getInt("data_value"));
        assertEquals(true, record.getBoolean("data_time_proof"));
    }

    @Test
    public void cbgMeasurementAndStoredRecords() throws Exception {
        // Glucose service 0x1808 with measurement 2a18, context 2a34 and the record access control
        // point 2a52.
        device = PlayedDevice.overBle(MAC, "1808", "2a18", "2a34", "2a52");
        device.connect("CBG");
        BgControl control = device.manager.getBgControl(MAC);
        // The connected event comes before any command can be sent.
        assertEquals("connected", device.next());

        control.getMeasurement();
        // Time offset, concentration with type and location, and sensor status present:
        // sequence 5, 2024-03-15 09:05:30, +60 min, 95e-5 kg/L, capillary blood from a finger,
        // result higher than the device can process.
        device.notify("2a18", 0x0B, 5, 0, 0xE8, 7, 3, 15, 9, 5, 30, 60, 0, 0x5F, 0xB0, 0x11, 0x20, 0);
        // Flags 0x0B. The year E8 07 is little-endian 2024. 0x5F 0xB0 is the SFLOAT 0xB05F:
        // exponent -5, mantissa 95. 0x11 is type 1 and location 1. Status 0x20 is result higher.
        JSONObject result = device.json(BgProfile.ACTION_MEASUREMENT_RESULT_CBG);
        assertEquals(5, result.getInt("sequence_number"));
        assertEquals("2024-03-15 09:05:30", result.getString("measure_time"));
        assertEquals(60, result.getInt("time_offset"));
        assertEquals(95e-5, result.getDouble("result"), 1e-9);
        assertEquals(1, result.getInt("type_measurement"));
        assertEquals(1, result.getInt("location_measurement"));
        assertEquals(1, result.getInt("result_higher"));
        assertEquals(0, result.getInt("low_battery"));

        // Stored records: the control point asks for all of them, contexts come with them.
        control.getRecord();
        // Op code 1 reports stored records, and operator 1 selects all of them.
        assertArrayEquals(new byte[] {1, 1}, device.command());
        control.getMeasurementContext();
        // Carbohydrate 1 of 50 g, meal 1, medication 2 of 0.5 mg, HbA1c 6.5 %.
        device.notify("2a34", 0x53, 5, 0, 1, 50, 0, 1, 2, 5, 0xF0, 65, 0xF0);
        // Flags 0x53 give carbohydrate, meal, medication and HbA1c. SFLOATs 0x0032 = 50, 0xF005 =
        // 0.5 and 0xF041 = 6.5.
        JSONObject context = device.json(BgProfile.ACTION_MEASUREMENT_CONTEXT_CBG);
        assertEquals(Arrays.asList(1, 50.0, 1, 2, 0.5, 6.5), Arrays.asList(context.getInt("carbohydrate_id"),
                context.getDouble("carbohydrate"), context.getInt("meal"), context.getInt("medication_id"),
                context.getDouble("medication"), context.getDouble("hba1c")));
        // Bit 3 of 0x53 is clear, so there is no exercise.
        assertEquals(0, context.getInt("exercise_present"));

        // After destroy, calls are answered with error 101.
        control.destroy();
        control.getBattery();
        assertEquals(101, device.json(BgProfile.ACTION_ERROR_CBG).getInt("error_num"));
    }
}
