/*
 * Plays two activity trackers over their private services. Each test sets the device's versions,
 * connects, identifies under header 0xAA and makes one control call. It then checks both the
 * frames the control writes and the JSON the manager reports for the scripted replies. The sync
 * test shows the order the control keeps: a start command, then each reply frame acknowledged by
 * sending its own type back, ending with the closing frame.
 */
package com.ellelor.communication.control;

import static com.ellelor.communication.manager.PlayedDevice.MAC;
import static com.ellelor.communication.manager.PlayedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ellelor.communication.manager.PlayedDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The AM3 and AM3S activity trackers (private service, the AA command set), each played through
 * AndroidBle.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {

    private PlayedDevice tracker;

    @After
    public void close() {
        tracker.close();
    }

    @Test
    public void am3UserInfo() throws Exception {
        tracker = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-414d56313000");
        tracker.idps(null, "100", "100");
        tracker.connect("AM3");
        Am3Control control = tracker.manager.getAm3Control(MAC);
        tracker.identify(0xAA, false);

        control.getUserInfo();
        // The user-info request is only the header and 0xB6. The reply echoes 0xB6 before its
        // payload.
        assertArrayEquals(bytes(0xAA, 0xB6), tracker.command());
        // Age 30, stride 70 cm, 175 cm, male, 72.5 kg, metric, goals 10000 / 5000 / 2500 steps.
        tracker.reply(0xAA, 0xB6, 30, 70, 175, 0, 5, 72, 0, 0x27, 0x10, 0x13, 0x88, 0x09, 0xC4);
        JSONObject user = tracker.json("get_userinfo_am");
        assertEquals("30", user.getString("get_user_age"));
        assertEquals("72.5", user.getString("get_user_weight"));
        // The goals are big-endian pairs: 0x2710 = 10000, 0x1388 = 5000 and 0x09C4 = 2500.
        assertEquals("10000", user.getString("get_user_target1"));
        assertEquals("2500", user.getString("get_user_target3"));
    }

    @Test
    public void am3sActivitySync() throws Exception {
        tracker = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-414d56313100");
        // From firmware 110 the AM3S counts steps in 4 bytes.
        tracker.idps(null, "110", "100");
        tracker.connect("AM3S");
        Am3sControl control = tracker.manager.getAm3sControl(MAC);
        tracker.identify(0xAA, false);

        control.syncActivityData();
        // The sync starts with 0xAC. The tracker answers with a day's first frame, type 0xAB,
        // carrying the date, stride, time and counts.
        assertArrayEquals(bytes(0xAA, 0xAC), tracker.command());
        // One day, 2024-05-17, stride 70: at 09:30, 1000 steps and 42 kcal; at 09:35, 1250 and 50.
        tracker.reply(0xAA, 0xAB, 24, 5, 17, 70, 0, 0, 9, 30, 0, 0, 0x03, 0xE8, 0, 42);
        // With firmware 110, steps take four bytes, so 0,0,0x03,0xE8 is 1000, followed by two
        // calorie bytes, 0 and 42.
        assertArrayEquals(bytes(0xAA, 0xAB), tracker.command());
        // A follow-up frame 0xAD carries only a time and its counts: 09:35, 0x000004E2 = 1250
        // steps and 50 kcal.
        tracker.reply(0xAA, 0xAD, 9, 35, 0, 0, 0x04, 0xE2, 0, 50);
        assertArrayEquals(bytes(0xAA, 0xAD), tracker.command());
        tracker.reply(0xAA, 0xAE);

        JSONObject day = tracker.json("sync_activity_data_am").getJSONArray("activity_data").getJSONObject(0);
        JSONObject last = day.getJSONArray("activity_each_data").getJSONObject(1);
        // Month and day print without padding, as in 2024-5-17, while hour and minute keep two
        // digits.
        assertEquals("2024-5-17 09:35:00", last.getString("activity_data_time"));
        assertEquals("1250", last.getString("activity_data_step"));
        assertEquals("50", last.getString("activity_data_calorie"));
        // The closing frame 0xAE is acknowledged with its own type like the others.
        assertArrayEquals(bytes(0xAA, 0xAE), tracker.command());
    }
}
