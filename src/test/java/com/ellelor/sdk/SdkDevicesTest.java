/*
 * Drives each device control through a PlayedDevice. A test connects the device and calls a method
 * on the control the manager returns for its MAC. It checks the frame written for a command byte
 * with take, answers with reply, and reads the JSON or message sent for the named action. Paged
 * commands are checked by taking each follow-up request before the next reply is given. The later
 * tests cover refused authentication, host disconnect, dropped malformed frames, a command
 * timeout, and errors raised by a control or by a device; the timing tests sleep past the
 * control's wait.
 */
package com.ellelor.sdk;

import static com.ellelor.sdk.PlayedDevice.bytes;
import static com.ellelor.sdk.PlayedDevice.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.control.SmartCockpitProfile;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.sdk.constants.MemoryDataGroupNumber;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The devices of the sdk stack, each played over the GATT shadow (PlayedDevice): one job per model
 * from the host's call on its control to the action and JSON the host receives, then the rules and
 * error paths those jobs rest on. Replies are laid out as each command set parses them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDevicesTest {

    /**
     * The manager is a singleton shared by all tests; each test below uses its own MAC.
     */
    private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();

    @Test
    public void am6DeviceInfo() throws Exception {
        PlayedDevice am6 = new PlayedDevice("A4C138000A06", "AM6");
        am6.connect();
        manager.getAm6Control(am6.mac).getDeviceInfoAndSyncTime(true);
        // Byte 6 of the written command is 1 for this call with true.
        assertEquals(1, am6.take(0x11)[6]);
        // battery, 6 unread bytes, hardware, sdk and firmware versions, bind status, bind id, charging
        am6.reply(0x11, bytes(87, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 0, 5, 1));

        JSONObject info = am6.json("am6_action_getDeviceInfoAndSetTime");
        assertEquals(87, info.getInt("am6_getDeviceInfo_battery"));
        assertEquals("1.2.3", info.getString("am6_getDeviceInfo_hardware_version"));
        assertEquals("4.5.6", info.getString("am6_getDeviceInfo_sdk_version"));
        assertEquals("7.8.9", info.getString("am6_getDeviceInfo_firmware_version"));
        assertEquals(1, info.getInt("am6_getDeviceInfo_bind_status"));
        assertEquals(1, info.getInt("am6_getDeviceInfo_charge"));
    }

    @Test
    public void am6HeartRateSyncAfterAnUnansweredOne() throws Exception {
        PlayedDevice am6 = new PlayedDevice("A4C1380000A7", "AM6");
        am6.connect();
        manager.getAm6Control(am6.mac).getHeartRateData();
        // The first page request is taken without checking its bytes.
        am6.take(0x23);
        // more follows, page 1, a byte the command skips, then part of a day; page 2 never comes
        am6.reply(0x23, concat(bytes(1, 1, 0), new byte[100]));
        // Because the first page says more follows, the control asks for page 2 at once.
        assertArrayEquals(bytes(0xAA, 0x23, 2), am6.take(0x23));
        // The control gives the sync 15 s, then sends the next command.
        Thread.sleep(15500);
        am6.discard();

        // The next sync starts empty: a day is its time (2024-03-05 08:07:09) and 288 heart rates.
        manager.getAm6Control(am6.mac).getHeartRateData();
        // The new sync asks for page 1 again, so nothing of the unanswered one carries over.
        assertArrayEquals(bytes(0xAA, 0x23, 1), am6.take(0x23));
        byte[] day = new byte[292];
        // Packs the time into one little-endian int: year 24 from bit 26, month from bit 22, day
        // from bit 17, hour from bit 12, minute from bit 6 and second in the low six bits.
        ByteBuffer.wrap(day).order(ByteOrder.LITTLE_ENDIAN).putInt((24 << 26) | (3 << 22) | (5 << 17) | (8 << 12) | (7 << 6) | 9);
        // Fills the 288 heart-rate bytes after the 4-byte time, 4 + 288 = 292.
        Arrays.fill(day, 4, 292, (byte) 72);
        // First byte 0 says no more pages follow, so the control sends the action after this one.
        am6.reply(0x23, concat(bytes(0, 1, 0), day));

        // The action's message is parsed as an array with one object per day.
        JSONArray days = new JSONArray(am6.message("am6_action_getHeartRateData"));
        assertEquals(1, days.length());
        assertEquals("2024-03-05 08:07:09", days.getJSONObject(0).getString("am6_getHeartRateData_date"));
        assertEquals(288, days.getJSONObject(0).getJSONArray("am6_getHeartRateData_list").length());
    }

    @Test
    public void bg5aHistoryDataComesInPagesAndGoesOutAsOneAction() throws Exception {
        PlayedDevice bg5a = new PlayedDevice("A4C138000B5A", "BG5A");
        bg5a.connect();
        manager.getBg5aControl(bg5a.mac).getHistoryData();
        // The trailing bytes are 0, 0 for the first page; after a page of 2 records the next
        // request ends in 0, 2.
        assertArrayEquals(bytes(0xA2, 0x4B, 0, 0), bg5a.take(0x4B));
        // A page: record count, more pages follow, 34-byte records.
        bg5a.reply(0x4B, concat(bytes(2, 1), bg5aRecord(5, 0x16, 123, -25), bg5aRecord(6, 0x16, 456, 240)));
        assertArrayEquals(bytes(0xA2, 0x4B, 0, 2), bg5a.take(0x4B));
        // Record count 1 and no more pages, so the control ends the sync and sends one action
        // holding all three records.
        bg5a.reply(0x4B, concat(bytes(1, 0), bg5aRecord(7, 0x8E, 88, 0)));

        JSONArray records = new JSONArray(bg5a.message("bg5a_action_getHistoryData"));
        assertEquals(3, records.length());
        JSONObject first = records.getJSONObject(0);
        // The record time 2024-03-05 08:07:09 comes out as UTC epoch milliseconds.
        assertEquals(utcMillis(2024, 3, 5, 8, 7, 9), first.getLong("bg5a_getHistoryData_measureTs"));
        // 0x16 is 22 quarter hours, which is 5.5 hours.
        assertEquals(5.5, first.getDouble("bg5a_getHistoryData_timezone"), 0.0);
        assertEquals(123, first.getInt("bg5a_getHistoryData_result"));
        // Temperature is written as a signed short, so -25 comes back negative.
        assertEquals(-25, first.getJSONObject("bg5a_getHistoryData_metaData").getInt("bg5a_temperature"));
        assertEquals(456, records.getJSONObject(1).getInt("bg5a_getHistoryData_result"));
        // 0x8E has the top bit set and 14 in the rest: 14 quarter hours, negative, gives -3.5.
        assertEquals(-3.5, records.getJSONObject(2).getDouble("bg5a_getHistoryData_timezone"), 0.0);
    }

    @Test
    public void kd5811btMemoryData() throws Exception {
        PlayedDevice kd = new PlayedDevice("A4C138005811", "KD-5811BT");
        kd.connect();
        manager.getKd5811btControl(kd.mac).getMemoryData(MemoryDataGroupNumber.GROUP_1);
        // GROUP_1 goes out as 0x00 here, while GROUP_ALL goes out as 0xFE in the count command
        // further down.
        assertArrayEquals(bytes(0xA1, 0x41, 0x00), kd.take(0x41));
        // user, more follows, 8-byte records: 2024-05-10 08:07:35, sys 125, dia 80, pulse 70,
        // irregular (year bit 7), right time (day bit 7), body movement (hour bit 5)
        kd.reply(0x41, bytes(0, 1, 0x98, 0x35, 0xCA, 0x28, 7, 100, 55, 70));
        // More follows, so the control repeats the same request for the next page.
        assertArrayEquals(bytes(0xA1, 0x41, 0x00), kd.take(0x41));
        // Second byte 0 ends the sync; this record's year byte 24 has bit 7 clear, so irregular is
        // false.
        kd.reply(0x41, bytes(0, 0, 24, 1, 1, 0, 0, 95, 50, 60));

        JSONArray records = kd.json("action_get_memory_data").getJSONArray("memoryData");
        assertEquals(2, records.length());
        JSONObject first = records.getJSONObject(0);
        assertEquals("2024-05-10 08:07:35", first.getString("time"));
        assertEquals(125, first.getInt("sys"));
        assertEquals(80, first.getInt("dia"));
        assertEquals(70, first.getInt("heartRate"));
        assertTrue(first.getBoolean("irregular"));
        assertTrue(first.getBoolean("isRightTime"));
        assertTrue(first.getBoolean("bodyMovement"));
        assertFalse(first.getBoolean("cuffLoose"));
        assertEquals("2024-01-01 00:00:00", records.getJSONObject(1).getString("time"));
        assertFalse(records.getJSONObject(1).getBoolean("irregular"));
    }

    @Test
    public void kn550ltMemoryData() throws Exception {
        PlayedDevice kn = new PlayedDevice("A4C138000550", "KN-550LT");
        kn.connect();
        manager.getKn550LtControl(kn.mac).getMemoryData();
        assertArrayEquals(bytes(0xA1, 0x4A, 1, 0, 0), kn.take(0x4A));
        // 11-byte record: time, sys - dia, dia, pulse, id, flags (irregular, body movement, time flag 2)
        kn.reply(0x4A, bytes(0, 0, 24, 3, 5, 8, 7, 9, 40, 80, 70, 1, 0x92));

        JSONArray records = kn.json("action_get_memory_data").getJSONArray("memoryData");
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        assertEquals("2024-03-05 08:07:09", record.getString("time"));
        // sys is the sum of the first two values, 40 + 80 = 120.
        assertEquals(120, record.getInt("sys"));
        assertEquals(80, record.getInt("dia"));
        assertEquals(70, record.getInt("heartRate"));
        assertTrue(record.getBoolean("isHaveIHB"));
        assertTrue(record.getBoolean("bodyMovement"));
        assertFalse(record.getBoolean("cuffLoose"));
        assertEquals(2, record.getInt("timeFlag"));
    }

    @Test
    public void bp300clLatestMemoryData() throws Exception {
        PlayedDevice bp = new PlayedDevice("A4C1380300C1", "BP-300CL");
        bp.connect();
        manager.getBp300ClControl(bp.mac).getLatestMemoryData();
        assertArrayEquals(bytes(0xA1, 0x4C, 0, 0, 0), bp.take(0x4C));
        // record length, then two slots of a leading byte and a 12-byte record; an all-zero slot is empty.
        byte[] record = bytes(24, 6, 1, 7, 30, 0, 45, 80, 66, 1, 0x21, 2);
        // The second slot's leading byte is 2, but its twelve zero bytes mark it empty.
        bp.reply(0x4C, concat(bytes(12, 1), record, bytes(2), new byte[12]));

        JSONObject latest = bp.json("action_get_latest_memory_data");
        assertFalse(latest.has("latestMemoryData2"));
        JSONObject data = latest.getJSONObject("latestMemoryData1");
        assertEquals("2024-06-01 07:30:00", data.getString("time"));
        // sys is 45 + 80 = 125, the sys - dia byte added to the dia byte.
        assertEquals(125, data.getInt("sys"));
        assertEquals(80, data.getInt("dia"));
        assertEquals(66, data.getInt("heartRate"));
        assertEquals(1, data.getInt("timeFlag"));
        assertTrue(data.getBoolean("cuffLoose"));
        assertEquals(2, data.getInt("measureFlag"));
    }

    @Test
    public void bp300cvVoiceSettings() throws Exception {
        PlayedDevice bp = new PlayedDevice("A4C1380300C5", "BP-300CV");
        bp.connect();
        manager.getBp300CvControl(bp.mac).getLanAndVolume();
        // The request is taken without checking its bytes; the reply's two bytes map straight to
        // language and volume.
        bp.take(0x2B);
        bp.reply(0x2B, bytes(2, 3));

        JSONObject voice = bp.json("action_voice_setting");
        assertEquals(2, voice.getInt("language"));
        assertEquals(3, voice.getInt("volume"));
    }

    @Test
    public void smartCockpitRealTimeData() throws Exception {
        PlayedDevice sc = new PlayedDevice("A4C13800C0C7", "SmartCockpit");
        sc.connect();
        manager.getSmartCockpitControl(sc.mac).setMeasureMode(SmartCockpitProfile.MEASURE_MODE.MEASURE_PPG);
        // MEASURE_PPG is written as 1, and the device's echo of 1 comes back as
        // current_measure_mode.
        assertArrayEquals(bytes(0xAA, 0x70, 1), sc.take(0x70));
        sc.reply(0x70, bytes(1));
        assertEquals(1, sc.json("action_set_measure_mode").getInt("current_measure_mode"));

        // index, pulse, SpO2 (not detected), temperature, HRV (not detected), dia, sys - dia, PPG,
        // ECG, breathing, pressure, fatigue, elasticity, ECG pulse average
        sc.reply(0x73, bytes(1, 72, 0xFF, 0x6E, 0x01, 0xFF, 0xFF, 80, 40, 0x10, 0x01, 5, 16, 30, 40, 50, 70));
        JSONObject data = sc.json("action_real_time_data");
        assertEquals(72, data.getInt("heart_rate"));
        // 0xFF marks a value not detected and becomes -1.
        assertEquals(-1, data.getInt("blood_oxygen"));
        assertEquals(-1, data.getInt("hrv"));
        // sys is dia plus the next byte, 80 + 40 = 120.
        assertEquals(120, data.getInt("sys"));
        assertEquals(80, data.getInt("dia"));
        // PPG is two little-endian bytes, 0x10 + 0x01 × 256 = 272.
        assertEquals(272, data.getInt("ppg"));
        assertEquals(70, data.getInt("ecg_heart_rate_avg"));
    }

    @Test
    public void refusedAuthenticationEndsTheConnection() {
        PlayedDevice bp = new PlayedDevice("A4C1380000FE", "BP-300CV");
        // Authentication is played with 0xFE; one state is heard, the link drops and no control is
        // registered for the MAC.
        bp.authenticate(0xFE);

        assertEquals(Arrays.asList("state 3"), bp.heard());
        assertFalse(bp.isLinked());
        assertNull(manager.getBp300CvControl(bp.mac));
    }

    @Test
    public void hostDisconnectEndsTheLink() {
        PlayedDevice kd = new PlayedDevice("A4C1380000D1", "KD-5811BT");
        kd.connect();
        manager.disconnectDevice(kd.mac, kd.type);

        // One state is heard for the connect and one for the disconnect, in that order.
        assertEquals(Arrays.asList("state 1", "state 2"), kd.heard());
        assertFalse(kd.isLinked());
        assertNull(manager.getKd5811btControl(kd.mac));
    }

    @Test
    public void repliesWithBadChecksumOrHeaderAreDropped() throws Exception {
        PlayedDevice kd = new PlayedDevice("A4C1380000C5", "KD-5811BT");
        kd.connect();
        manager.getKd5811btControl(kd.mac).getMemoryCount(MemoryDataGroupNumber.GROUP_ALL);
        assertArrayEquals(bytes(0xA1, 0x40, 0xFE), kd.take(0x40));

        byte[] count = bytes(0, 0x2C, 0x01);
        // frame builds a whole reply around the payload without delivering it, so it can be
        // altered first.
        byte[] badSum = kd.frame(0x40, count);
        // Flipping the low bit of the last byte breaks the checksum.
        badSum[badSum.length - 1] ^= 1;
        kd.deliver(badSum);
        byte[] badHeader = kd.frame(0x40, count);
        // Replacing the first byte with 0xA1 gives the reply a header the receiving side does not
        // accept.
        badHeader[0] = (byte) 0xA1;
        kd.deliver(badHeader);
        // Only the connect state has been heard, so neither bad frame produced an action.
        assertEquals(1, kd.heard().size());

        // After the leading 0, the bytes 0x2C, 0x01 read little-endian as 44 + 256 = 300.
        kd.reply(0x40, count);
        assertEquals(300, kd.json("action_get_memory_count").getInt("memoryCount"));
    }

    @Test
    public void anUnansweredCommandTimesOutAndTheNextCommandIsSent() throws Exception {
        PlayedDevice kd = new PlayedDevice("A4C1380000C7", "KD-5811BT");
        kd.connect();
        manager.getKd5811btControl(kd.mac).getMemoryCount(MemoryDataGroupNumber.GROUP_ALL);
        kd.take(0x40);
        // resent every 2 s, given up after the third resend
        Thread.sleep(6500);
        kd.discard();
        manager.getKd5811btControl(kd.mac).getMemoryData(MemoryDataGroupNumber.GROUP_1);
        // The next command goes out once the timed-out one is given up.
        assertArrayEquals(bytes(0xA1, 0x41, 0x00), kd.take(0x41));
    }

    @Test
    public void bg5aErrorsFromControlAndDevice() throws Exception {
        PlayedDevice bg5a = new PlayedDevice("A4C1380000E5", "BG5A");
        bg5a.connect();
        // The control refuses a measure type other than 0 or 1; nothing goes to the device.
        manager.getBg5aControl(bg5a.mac).setMeasureType(5);
        assertEquals(400, bg5a.json("bg5a_action_error").getInt("bg5a_error_id"));
        assertTrue(bg5a.nothingWritten());

        // The device refuses the change with error 0xF0, which is acknowledged.
        manager.getBg5aControl(bg5a.mac).setMeasureType(1);
        assertArrayEquals(bytes(0xA2, 0x31, 1), bg5a.take(0x31));
        // The device's answer comes on command 0x2C, though the request used 0x31.
        bg5a.reply(0x2C, bytes(0xF0));
        JSONObject error = bg5a.json("bg5a_action_error");
        assertEquals(0xF0, error.getInt("bg5a_error_id"));
        assertEquals("RejectChangeMeasureType", error.getString("bg5a_error_message"));
        // The acknowledgement goes out on 0x2C, the command the error arrived on.
        bg5a.take(0x2C);
    }

    /** A BG5A history record as Bg5aCommand reads it (other fields 0): UTC time, time zone, result. */
    private static byte[] bg5aRecord(int day, int timeZone, int result, int temperature) {
        // 34 bytes per record; ByteBuffer's default big-endian order sets the byte order of result
        // and temperature.
        ByteBuffer record = ByteBuffer.allocate(34);
        // Year 24, month 3, the given day, 08:07:09, the time zone byte and a 1, then result as a
        // short at offset 8.
        record.put(bytes(24, 3, day, 8, 7, 9, timeZone, 1)).putShort((short) result);
        // Absolute put at offset 16; the bytes between result and temperature stay 0.
        record.putShort(16, (short) temperature);
        return record.array();
    }

    private static long utcMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, milliseconds included, so nothing of the current time is left
        // in the result.
        calendar.clear();
        // Calendar months start at 0, so March is passed as 2.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
