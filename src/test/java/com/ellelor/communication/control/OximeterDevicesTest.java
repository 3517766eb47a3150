/*
 * Plays PO1, PO3 and the standard pulse oximeter service over BLE and checks the measurement
 * actions each produces. Each test builds its own played device from service or characteristic ids
 * and connects. PO1 and PO3 are identified with 0xAC; the standard service reports "connected"
 * with no identify. close releases the device after every test. For PO3, the firmware string
 * passed to idps decides whether getTime is refused.
 */
package com.ellelor.communication.control;

import static com.ellelor.communication.manager.PlayedDevice.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellelor.communication.manager.PlayedDevice;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PO1 (IdentifyIns2), PO3 (IdentifyIns, native placeholder key) and the standard pulse oximeter
 * service (CPO), played through AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class OximeterDevicesTest {

    private PlayedDevice device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void po1Measurement() throws Exception {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-504f31000000");
        device.idps(null, "1.0.0", null);
        device.connect("PO1");
        device.identify(0xAC, true);

        // SpO2 98, pulse 72, force 2.3, PI 2.7, five wave samples.
        device.reply(0xAC, 0xE0, 98, 72, 23, 27, 1, 2, 3, 4, 5);
        // Force and PI come as tenths, so 23 gives 2.3 and 27 gives 2.7.
        JSONObject result = device.json("action_bo_measurement");
        assertEquals(98, result.getInt("po1_blood_oxygen"));
        assertEquals(72, result.getInt("po1_pulse"));
        assertEquals(2.3, result.getDouble("po1_pulse_force"), 1e-6);
        assertEquals(2.7, result.getDouble("po1_pi"), 1e-6);
        assertEquals("[1,2,3,4,5]", result.getJSONArray("po1_wave").toString());
    }

    @Test
    public void po3LiveDataResultFirmwareCheckAndUnansweredCommand() throws Exception {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-504f56313100");
        device.idps(null, "3.0.5", null);
        device.connect("PO3");
        Po3Control control = device.manager.getPo3Control(MAC);
        device.identify(0xAC, false);

        control.startMeasure();
        assertEquals(0xA5, device.command()[1] & 0xFF);
        device.reply(0xAC, 0xA5);
        device.message(PoProfile.ACTION_READY_MEASURE);
        // SpO2 98, pulse 72, strength 20, wave 30, 0, 1000, 900, 800 (16 bits, low byte first):
        // PI is wave 0 against wave 2, 3 %.
        int[] live = {98, 72, 20, 30, 0, 0, 0, 0xE8, 3, 0x84, 3, 0x20, 3};
        // After strength come 16-bit words 30, 0, 1000, 900 and 800; 0xE8, 3 is 3 × 256 + 232 =
        // 1000. PI is 30 / 1000 × 100 = 3.0, and pulseWave keeps the last three words.
        device.reply(0xAC, 0xA6, live);
        JSONObject data = device.json(PoProfile.ACTION_LIVEDA_PO);
        assertEquals(98, data.getInt("bloodoxygen"));
        assertEquals(72, data.getInt("heartrate"));
        assertEquals(3.0, data.getDouble("pi"), 1e-6);
        assertEquals("[1000,900,800]", data.getJSONArray("pulseWave").toString());
        // The same frame with the first byte changed to 97 is sent as the 0xA7 result.
        live[0] = 97;
        device.reply(0xAC, 0xA7, live);
        assertEquals(97, device.json(PoProfile.ACTION_RESULTDATA_PO).getInt("bloodoxygen"));

        // The device time needs firmware 3.2.0; this one has 3.0.5.
        control.getTime();
        JSONObject error = device.json(PoProfile.ACTION_ERROR_PO);
        assertEquals(403, error.getInt("error_num"));
        assertEquals("Unsupported", error.getString("description"));
        assertFalse(device.hasCommand());

        // A command the device does not answer ends in 4 s with error 700.
        control.getBattery();
        assertEquals(0xC1, device.command()[1] & 0xFF);
        assertEquals(700, device.json(PoProfile.ACTION_ERROR_PO).getInt("error"));
    }

    @Test
    public void po3OfflineDataUnderACommaDecimalLocale() throws Exception {
        // Swaps in a locale that writes decimals with a comma and restores the old one in finally,
        // so later tests keep it. PI 37 must still read back as 3.7.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-504f56313100");
            device.idps(null, "3.2.1", null);
            device.connect("PO3");
            Po3Control control = device.manager.getPo3Control(MAC);
            device.identify(0xAC, false);

            control.getHistoryData();
            assertEquals(0xA9, device.command()[1] & 0xFF);
            device.reply(0xAC, 0xA9, 1);
            // 2024-03-15 09:30:00, SpO2 98, pulse 72, PI 3.7
            device.reply(0xAC, 0xAA, 24, 3, 15, 9, 30, 0, 0, 98, 72, 37, 0);
            JSONObject record = device.json(PoProfile.ACTION_OFFLINEDATA_PO).getJSONArray("offlineData").getJSONObject(0);
            assertEquals(98, record.getInt("bloodoxygen"));
            assertEquals(3.7, record.getDouble("pi"), 1e-6);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cpoSpotCheck() throws Exception {
        device = PlayedDevice.overBle(MAC, "1822", "2a52", "2a5e", "2a5f");
        device.connect("CPO");
        PoControl control = device.manager.getPoControl(MAC);
        // The standard service needs no identify; the first message is the connection report.
        assertEquals("connected", device.next());

        control.getSpotCheck();
        // Flags: pulse amplitude index present; SpO2 98, pulse 72, PAI 4.5 (SFLOATs).
        device.notify("2a5e", 0x08, 98, 0, 72, 0, 45, 0xF0);
        // The values are IEEE 11073 SFLOATs, low byte first, with a 4-bit exponent over a 12-bit
        // mantissa. So 45, 0xF0 is 45 × 10^-1 = 4.5, and 98, 0 is 98.
        JSONObject result = device.json(PoProfile.ACTION_SPOT_CHECK_CPO);
        assertEquals(98.0, result.getDouble("cpo_spo2_data"), 1e-6);
        assertEquals(72.0, result.getDouble("cpo_pr_data"), 1e-6);
        assertEquals(4.5, result.getDouble("cpo_pulse_amplitude_index_data"), 1e-6);
        // No timestamp flag bit is set, so the flag reads 0.
        assertEquals(0, result.getInt("cpo_timestamp_flag"));

        control.getBattery();
        assertEquals(77, device.json(PoProfile.ACTION_BATTERY_PO).getInt("battery"));
    }
}
