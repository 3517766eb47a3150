/*
 * Checks each scale's control against a device played on its own transport. The private-service
 * scales exchange framed commands after identify. The standard body composition and weight
 * services deliver notifications to parse, and the HS3 uses a classic Bluetooth socket. Every test
 * triggers a control call, checks the frame the host wrote, answers with reply or notify, and
 * reads the resulting action as JSON. close releases the scale after each test.
 */
package com.ellelor.communication.control;

import static com.ellelor.communication.manager.PlayedDevice.MAC;
import static com.ellelor.communication.manager.PlayedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.communication.manager.BodyFitManager;
import com.ellelor.communication.manager.PlayedDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scales, each played through its transport: HS2, HS2S and HS2S Pro (private service,
 * identified with the keys as the code holds them), the standard body composition (CBS) and
 * weight scale (CHS) services, and the HS3 over a classic Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleJobsTest {

    /**
     * A user id of exactly 16 characters, written into replies as ASCII bytes.
     */
    private static final String USER = "0123456789ABCDEF";
    private PlayedDevice scale;

    @After
    public void close() {
        scale.close();
    }

    @Test
    public void hs2HistoryData() throws Exception {
        scale = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-425753563032");
        scale.connect("HS2");
        Hs2Control control = scale.manager.getHs2Control(MAC);
        scale.identify(0xA6, false);

        control.getOfflineData();
        assertArrayEquals(bytes(0xA6, 0x13, 2), scale.command());
        scale.reply(0xA6, 0x13, 2, 0, 2);
        // Two records: seconds since 1970, then the weight in 1/100 kg.
        scale.reply(0xA6, 0x31, 2, 0x66, 0x47, 0x1E, 0x40, 0x1C, 0x52, 0x66, 0x48, 0x6F, 0xC0, 0x1C, 0x48);
        // Each record is a 4-byte time, then a 2-byte weight. 0x1C52 is 7250 and 0x1C48 is 7240
        // hundredths, so 72.5 and 72.4 kg. The two times differ by 0x15180, 86400 s. The host
        // acknowledges 0x31 and later 0x32.
        assertArrayEquals(bytes(0xA6, 0x31), scale.command());
        scale.reply(0xA6, 0x32);

        JSONArray history = scale.json("action_historical_data_complete_hs").getJSONArray("history_data");
        assertEquals(2, history.length());
        assertEquals(72.5, history.getJSONObject(0).getDouble("weight"), 0);
        assertEquals(72.4, history.getJSONObject(1).getDouble("weight"), 0);
        assertArrayEquals(bytes(0xA6, 0x32), scale.command());
    }

    @Test
    public void hs2sUserInfoAndMeasurementWithBodyFat() throws Exception {
        scale = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-424653563232");
        scale.idps(null, "6.0.0", "6.0.0");
        scale.connect("HS2S");
        Hs2sControl control = scale.manager.getHs2sControl(MAC);
        scale.identify(0xA9, true);

        // A user id must have 16 characters: refused before anything is sent.
        control.deleteUserInfo("0123");
        // The refused call leaves no frame behind: the next command checked is the 0x20 user-info
        // request.
        assertEquals(1, scale.json("action_error").getInt("error_num"));

        control.getUserInfo();
        assertArrayEquals(bytes(0xA9, 0x20), scale.command());
        // The 28 bytes are a count of 1, the 16-byte id, then 11 bytes. Within those, 0x1C52 gives
        // weight 72.5 and 175 gives the height.
        byte[] users = new byte[28];
        users[0] = 1;
        System.arraycopy(USER.getBytes("US-ASCII"), 0, users, 1, 16);
        System.arraycopy(bytes(0x66, 0x47, 0x1E, 0x40, 0x1C, 0x52, 1, 35, 175, 1, 0), 0, users, 17, 11);
        scale.reply(0xA9, 0x20, users);
        JSONObject user = scale.json("action_get_user_info").getJSONArray("user_info_array").getJSONObject(0);
        assertEquals(USER, user.getString("user_id"));
        assertEquals("72.5", user.getString("weight"));
        assertEquals(175, user.getInt("height"));

        // From firmware 6.0.0 the online user is specified with the body form, and the body fat
        // comes as 0xC2 with the two-feet impedance the SDK computes from.
        control.specifyOnlineUsers(USER, 72.5f, 1, 35, 175, 1, 0);
        byte[] specify = scale.command();
        assertEquals(31, specify.length);
        assertEquals(0x23, specify[1]);
        scale.reply(0xA9, 0x23, 0);
        assertEquals(0, scale.json("action_specify_users").getInt("status"));
        // The 0x41 frame carries the weight, 0x1C52 or 7250 hundredths, and the host acknowledges
        // it.
        scale.reply(0xA9, 0x41, 0, 0x1C, 0x52);
        assertEquals(72.5, scale.json("action_online_result").getDouble("weight"), 0);
        assertEquals(0x41, scale.command()[1]);

        // The 36-byte body-fat frame holds the weight at bytes 2 and 3 and the user's data from
        // byte 12. The values read back start at byte 23, where 0 and 189 give body fat 18.9 in
        // tenths.
        byte[] bodyFat = new byte[36];
        System.arraycopy(bytes(0, 1, 0x1C, 0x52), 0, bodyFat, 0, 4);
        System.arraycopy(bytes(1, 1, 35, 175, 0x66, 0x47, 0x1E, 0x40, 1, 0), 0, bodyFat, 12, 10);
        System.arraycopy(bytes(0, 189, 0x01, 0xE4, 30, 0x02, 0x1C, 0, 180, 0, 0, 0x01, 0xF4), 0, bodyFat, 23, 13);
        scale.reply(0xA9, 0xC2, bodyFat);
        JSONObject result = scale.json("action_body_fat_result").getJSONObject("data_body_fat_result");
        // four impedances, before the user's byte
        assertEquals(4, result.getJSONArray("impedance").length());
        assertEquals("18.9", result.getString("body_fit_percentage"));
        assertFalse(result.getString("visceral_fat_grade").isEmpty());
        // Visceral fat grade and physical age must equal what the BodyFitManager singleton holds
        // after this result.
        assertEquals(BodyFitManager.instance().getHtVFAL(), result.getString("visceral_fat_grade"));
        assertEquals(BodyFitManager.instance().getHtBodyAge(), result.getString("physical_age"));
        assertEquals(0xC2, scale.command()[1] & 0xFF);
    }

    @Test
    public void hs2sProHeartRateMode() throws Exception {
        scale = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-485332533032");
        scale.connect("HS2S Pro");
        Hs2sProControl control = scale.manager.getHs2sProControl(MAC);
        scale.identify(0xA9, true);

        // Start 0x43 and stop 0x44 each answer status 0. The 0x45 result carries 68 bpm, and the
        // host acknowledges it.
        control.startHeartRateMode();
        assertArrayEquals(bytes(0xA9, 0x43), scale.command());
        scale.reply(0xA9, 0x43, 0);
        assertEquals(0, scale.json("action_start_heartrate_measure").getInt("status"));
        scale.reply(0xA9, 0x45, 0, 68);
        assertEquals(68, scale.json("action_stop_heartrate_result").getInt("heartrate"));
        assertEquals(0x45, scale.command()[1]);

        control.stopHeartRateMode();
        assertArrayEquals(bytes(0xA9, 0x44), scale.command());
        scale.reply(0xA9, 0x44, 0);
        assertEquals(0, scale.json("action_stop_heartrate_measure").getInt("status"));
    }

    @Test
    public void cbsBodyCompositionMeasurement() throws Exception {
        scale = PlayedDevice.overBle(MAC, "181b", "2a9b", "2a9c");
        scale.connect("CBS");
        BsControl control = scale.manager.getBsControl(MAC);
        assertEquals("connected", scale.next());

        control.getMeasurement();
        // Flags: user id and weight present, kilograms; body fat 21.5 %, user 3, weight 14500 × 5 g.
        scale.notify("2a9c", 0x04, 0x04, 0xD7, 0x00, 0x03, 0xA4, 0x38);
        // Flags 0x0404, low byte first, set bit 2 for user id and bit 10 for weight. Body fat
        // 0x00D7 = 215 and weight 0x38A4 = 14500 are kept raw; 14500 × 5 g is 72.5 kg.
        JSONObject result = scale.json("com.msg.cbs.measurement");
        assertEquals(215, result.getInt("cbs_body_fat_percentage"));
        assertEquals(3, result.getInt("cbs_user_id"));
        assertEquals(14500, result.getInt("cbs_weight_kilograms"));

        control.getBattery();
        assertEquals(77, scale.json("battery_cbs").getInt("cbs_battery"));
    }

    @Test
    public void chsWeightMeasurement() throws Exception {
        scale = PlayedDevice.overBle(MAC, "181d", "2a9e", "2a9d");
        scale.connect("CHS");
        HsControl control = scale.manager.getHsControl(MAC);
        assertEquals("connected", scale.next());

        control.getMeasurement();
        // Flags: pounds, user id, BMI and height; 160.00 lb, user 2, BMI 23.6, 70.0 in.
        scale.notify("2a9d", 0x0D, 0x80, 0x3E, 0x02, 0xEC, 0x00, 0xBC, 0x02);
        // Flags 0x0D set bits 0 (imperial), 2 (user id) and 3 (BMI and height). Weight 0x3E80 =
        // 16000 hundredths of a pound, BMI 0x00EC = 236 tenths, and height 0x02BC = 700 tenths of
        // an inch, all kept raw. Bit 1 is clear, so there is no time stamp key.
        JSONObject result = scale.json("com.msg.chs.measurement");
        assertEquals(16000, result.getInt("chs_weight_pounds"));
        assertEquals(2, result.getInt("chs_user_id"));
        assertEquals(236, result.getInt("chs_bmi"));
        assertEquals(700, result.getInt("chs_height_inches"));
        assertFalse(result.has("chs_time_stamp"));
    }

    @Test
    public void hs3HistoryOverClassicBluetooth() throws Exception {
        scale = PlayedDevice.overClassic("8CDE52445566", "HS3");
        scale.connect("HS3");
        // The control is looked up by the scale's own mac field.
        Hs3Control control = scale.manager.getHs3Control(scale.mac);
        scale.identify(0xA6, false);

        control.getOfflineData();
        assertArrayEquals(bytes(0xA6, 0x40), scale.command());
        scale.reply(0xA6, 0x40, 0, 2);
        assertArrayEquals(bytes(0xA6, 0x41), scale.command());
        // Uses the same record layout as the HS2 test. It comes after the 0x40 reply gives the
        // count and the host asks with 0x41.
        scale.reply(0xA6, 0x41, 2, 0x66, 0x47, 0x1E, 0x40, 0x1C, 0x52, 0x66, 0x48, 0x6F, 0xC0, 0x1C, 0x48);

        String result = scale.next();
        assertTrue(result, result.startsWith("historical_data_hs "));
        // 19 is the length of "historical_data_hs " with its space, so what remains is the JSON
        // body.
        JSONArray history = new JSONObject(result.substring(19)).getJSONArray("history_data");
        assertEquals(2, history.length());
        assertEquals(72.4, history.getJSONObject(1).getDouble("weight"), 0);
    }
}
