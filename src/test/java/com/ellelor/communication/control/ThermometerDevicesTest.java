/*
 * Drives several thermometer controls against PlayedDevice, which scripts the device's side of a
 * link. Each test builds a device over a given service and characteristic, connects it under a
 * type name, and takes the matching control from the manager. It then plays replies or
 * notifications and reads back the JSON the manager reports. The paged-history test first
 * identifies the device under a header byte, and that byte then leads each command and reply. The
 * shared field is closed after each test, so a test that replaces it must close the earlier device
 * itself.
 */
package com.ellelor.communication.control;

import static com.ellelor.communication.manager.PlayedDevice.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.PlayedDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PT3SBT (private service, IdentifyIns2), the standard health thermometers TS28B and NT13B, and
 * BTM and FDIR-V3, played through AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerDevicesTest {

    private PlayedDevice device;

    @After
    public void close() {
        device.close();
    }

    @Test
    public void pt3sbtHistoryDataIsFetchedPageByPage() throws Exception {
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-505433534254");
        device.idps(null, "1.0.0", null);
        device.connect("PT3SBT");
        Pt3sbtControl control = device.manager.getPt3sbtDevice(MAC);
        device.identify(0xAE, true);

        control.getHistoryData();
        // The history request is the header 0xAE (printed signed as -82), command byte 0x06 and
        // page index 0.
        assertEquals("[-82, 6, 0]", java.util.Arrays.toString(device.command()));
        // Page 0 with one record: body 36.50, object 35.00, ambient 25.00, extra 0, distance 3,
        // two spare bytes, measured at 1700000000.
        device.reply(0xAE, 0x06, 0, 1, 0x0E, 0x42, 0x0D, 0xAC, 0x09, 0xC4, 0, 0, 0, 3, 0, 0,
                0x65, 0x53, 0xF1, 0x00);
        // Page 0 held one record, so the control asks for page 1. The reply that follows, page 1
        // with zero records, ends the fetch.
        assertEquals("[-82, 6, 1]", java.util.Arrays.toString(device.command()));
        device.reply(0xAE, 0x06, 1, 0);

        JSONObject record = device.json("action_get_history_data").getJSONArray("history").getJSONObject(0);
        // Temperatures come as big-endian pairs in hundredths of a degree: 0x0E42 is 3650, 0x0DAC
        // is 3500 and 0x09C4 is 2500.
        assertEquals(3650, record.getInt("Tbody"));
        assertEquals(3500, record.getInt("Tobj"));
        assertEquals(2500, record.getInt("Tamb"));
        assertEquals(3, record.getInt("Distance"));
        // The four time bytes 0x6553F100, read big-endian, give 1700000000.
        assertEquals(1700000000L, record.getLong("TS"));
    }

    @Test
    public void ts28bAndNt13bMeasurement() throws Exception {
        PlayedDevice ts28b = PlayedDevice.overBle(MAC, "1809", "2a1c");
        ts28b.connect("TS28B");
        TS28BControl control = ts28b.manager.getTS28BControl(MAC);
        // These standard-characteristic devices need no identify step, so the first event is the
        // connection.
        assertEquals("connected", ts28b.next());
        control.getMeasurement();
        // The control reports that measurement notifications are enabled before any reading is
        // played.
        ts28b.message("action_enable_measurement_success");
        // Celsius, 36.50 (FLOAT), no time stamp, no type.
        ts28b.notify("2a1c", 0x00, 0x42, 0x0E, 0x00, 0xFE);
        // The 24-bit mantissa 0x000E42 = 3650 with exponent 0xFE = -2 gives 36.50. Flags byte 0
        // means Celsius, so unit_flag is 0.
        JSONObject result = ts28b.json("action_measurement_result");
        assertEquals(36.5, result.getDouble("result"), 1e-6);
        assertEquals(0, result.getInt("unit_flag"));
        control.destroy();
        ts28b.close();

        // Assigning the second device to the field hands it to the @After hook, since the first
        // one was closed by hand.
        PlayedDevice nt13b = device = PlayedDevice.overBle(MAC, "1809", "2a1c");
        nt13b.connect("NT13B");
        NT13BControl other = nt13b.manager.getNT13BControl(MAC);
        assertEquals("connected", nt13b.next());
        other.getMeasurement();
        nt13b.message("action_enable_measurement_success");
        // Fahrenheit, 98.6, a time stamp (replaced by the phone's time) and type 2 (body).
        nt13b.notify("2a1c", 0x07, 0xDA, 0x03, 0x00, 0xFF, 0xE8, 0x07, 3, 15, 9, 5, 30, 2);
        result = nt13b.json("action_measurement_result");
        // Flags 0x07 set Fahrenheit, time stamp and type. Mantissa 0x0003DA = 986 with exponent
        // 0xFF = -1 gives 98.6.
        assertEquals(98.6, result.getDouble("result"), 1e-4);
        assertEquals(1, result.getInt("unit_flag"));
        assertEquals(2, result.getInt("thermometer_type"));
        // Only the length of ts is checked, since its value comes from the phone's clock.
        assertEquals(19, result.getString("ts").length());
    }

    @Test
    public void btmAndFdirV3TemperatureAndBattery() throws Exception {
        // The manager enables 0x2A1C, BTM's notify characteristic in BleConfig.
        device = PlayedDevice.overBle(MAC, "ffb0", "2a1c");
        device.connect("BTM");
        BtmControl control = device.manager.getBtmControl(MAC);
        assertEquals("connected", device.next());

        // Celsius, mantissa 3692 (three bytes, low first), exponent -2.
        device.notify("2a1c", 0x00, 0x6C, 0x0E, 0x00, 0xFE);
        // The temperature arrives as JSON text inside the reported JSON, so it is parsed again.
        // Mantissa 0x000E6C = 3692 at exponent -2 is 36.92, shown as 36.9 and, times 1.8 plus 32,
        // as 98.5.
        JSONObject temperature = new JSONObject(device.json("temperature_btm").getString("temperature"));
        assertEquals("36.9", temperature.getString("temperature_Celsius"));
        assertEquals("98.5", temperature.getString("temperature_Fahrenheit"));

        control.getBattery();
        assertEquals("77", device.json("battery_btm").getString("battery"));
        control.destroy();
        device.notify("2a1c", 0x00, 0x6C, 0x0E, 0x00, 0xFE);
        // After destroy, the same notification yields no result.
        assertEquals(0, device.results().size());
        device.close();

        // FDIR-V3 on its private service: its link turns on 0x2A1C too.
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-424c45303100", "2a1c");
        // The link has 0x2A1C enabled before connect is called.
        assertTrue(device.indicating("2a1c"));
        device.connect("FDIR-V3");
        assertEquals("connected", device.next());
        device.notify("2a1c", 0x00, 0x6C, 0x0E, 0x00, 0xFE);
        temperature = new JSONObject(device.json("temperature_btm").getString("temperature"));
        assertEquals("36.9", temperature.getString("temperature_Celsius"));
    }
}
