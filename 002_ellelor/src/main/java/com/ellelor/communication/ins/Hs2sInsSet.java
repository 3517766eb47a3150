/*
 * Builds command frames for a scale, sends them over a BLE protocol and turns the scale's replies
 * into JSON notifications. Most public methods fill a byte array that starts with header 0xA9 and
 * a command code, arm a timeout keyed by that code, and pass the array to protocol.packageData.
 * Replies come back through haveNewData, which stops the matching timeout and dispatches on the
 * reply mark to a parser that reports through insCallback.onNotify. Connecting is a handshake:
 * identify, then a 0xFB challenge answered with deciphering, then a 0xFD or 0xFE outcome. Offline
 * history and anonymous records arrive in pages, and receivedCount, resultArray and pendingUserId
 * carry state from one page to the next until the scale flags the last page. The HR variants
 * handle a shorter record layout with four impedances, where visceral fat and body age come from
 * BodyFitManager.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.Intent;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.SemaTextReporter;
import com.ellelor.communication.manager.BodyFitManager;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * identify(byte), deciphering, startTimeout, stopTimeout, setInsSetCallback and
 * haveNewDataForUpgrade are inherited, since this class does not define them. Implementing
 * NewDataCallback lets the protocol created in the constructor deliver each reply to haveNewData.
 */
public class Hs2sInsSet extends IdentifyIns2 implements NewDataCallback {

    private Context context;
    private BaseCommProtocol protocol;
    private InsCallback insCallback;
    private BaseCommCallback commCallback;
    private BaseComm comm;
    private String mac;
    private String deviceType;
    private String userName;
    /**
     * Filled from the "hardwareversion" key of the device's IDPS JSON before history or
     * online-user commands are sent. When a body-fat record is parsed, isVersion500 reads it to
     * decide whether the body water value is adjusted.
     */
    private String hardwareVersion;
    /**
     * Number of records already received in the current history or anonymous download. It is sent
     * as the offset of the next page request and reset to 0 when the download ends or fails. A
     * value of 0 also makes the next request start a fresh resultArray.
     */
    private int receivedCount = 0;
    /**
     * Byte length of a plain history record in parseMeasureRecords: type 1, weight 2, six
     * impedances 12, user, gender, age and height 4, time 4, right-time 1, body-building 1, which
     * gives 1+2+12+4+4+1+1 = 25.
     */
    private int recordLength = 25;
    /**
     * Byte length of a history record whose type byte is 1: the 25 plain bytes plus 31
     * body-composition bytes at record offsets 25 to 55.
     */
    private int bodyFatRecordLength = 56;
    /**
     * Collects the records from all pages of one download. getOfflineData or getAnonymousData
     * creates it only when receivedCount is 0, the record parsers fill it, and it is reported
     * whole when the last page arrives. History and anonymous downloads share this one array and
     * one counter, so only one download can be in progress at a time.
     */
    private JSONArray resultArray = null;
    /**
     * User id of the history download in progress, kept so that onHistoryData can request the next
     * page through getOfflineData. It is cleared to "" when the download ends or fails.
     */
    private String pendingUserId = "";

    /**
     * Starts the handshake. Timeout 0xFA is armed with the 0xFB challenge and the 0xFD and 0xFE
     * outcomes listed, then the frame built by the inherited identify with header 0xA9 is sent.
     * haveNewData answers 0xFB and finishes the exchange.
     */
    public void identify() {
        startTimeout(0xFA, 4000, 0xFB, 0xFD, 0xFE);
        protocol.packageData(mac, identify((byte) 0xA9));
    }

    /**
     * Requests the device information block with command 0x10 and passes the current time in
     * seconds. onDeviceInfo parses the reply.
     */
    public void getDeviceInfo() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getDeviceInfo");

        // The seconds are split big-endian: byte i holds the bits shifted right by (3 - i) × 8, so
        // t = 0x5F5E1000 gives 5F 5E 10 00. Only the low 32 bits of the count are sent.
        long t = System.currentTimeMillis() / 1000;
        byte[] bLong = new byte[4];
        for (int i = 0; i < 4; i++) {
            bLong[i] = (byte) ((t >> ((4 - i - 1) * 8)) & 0xff);
        }
        byte[] bytes = new byte[]{
                (byte) 0xA9,
                0x10,
                bLong[0], bLong[1], bLong[2], bLong[3]};
        // The timeout is keyed by the command code. When a reply with the same mark arrives,
        // haveNewData stops it through stopTimeout(mark).
        startTimeout(0x10, 4000, 0x10);
        protocol.packageData(mac, bytes);
    }

    /**
     * Battery query with command 0x11. onBattery handles the one-byte reply.
     */
    public void getBattery() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getBattery");
        byte[] bytes = new byte[]{(byte) 0xA9, 0x11};
        startTimeout(0x11, 4000, 0x11);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x12 with a unit code. Only 1, 2 and 3 are written; any other value leaves the
     * third byte at the array default of 0. The scale confirms with reply 0x12, which is reported
     * as action_set_unit_success.
     */
    public void setUnit(int unit) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "setUnit");

        byte[] bytes = new byte[3];
        bytes[0] = (byte) 0xA9;
        bytes[1] = 0x12;
        switch (unit) {
            case 1:
                bytes[2] = 1;
                break;
            case 2:
                bytes[2] = 2;
                break;
            case 3:
                bytes[2] = 3;
                break;
            default :
                break;
        }
        startTimeout(0x12, 4000, 0x12);
        protocol.packageData(mac, bytes);
    }

    public void setBroadcast(int hour) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "setBroadcast");
        // The cast keeps only the low 8 bits of hour, so 23 is sent as 23 and 300 as 44 (300 -
        // 256). Reply 0x13 is reported as action_set_broadcast.
        byte setHour = (byte) hour;
        byte[] bytes = new byte[]{(byte) 0xA9, 0x13, setHour};
        startTimeout(0x13, 4000, 0x13);
        protocol.packageData(mac, bytes);
    }

    /**
     * Command 0x16 takes no argument. Reply 0x16 is reported as action_set_ble_light with no
     * payload.
     */
    public void setBleLight() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "setBleLight");
        byte[] bytes = new byte[]{(byte) 0xA9, 0x16};
        startTimeout(0x16, 4000, 0x16);
        protocol.packageData(mac, bytes);
    }

    /**
     * Requests the stored users with command 0x20. The reply comes either as mark 0x20, parsed by
     * onUserInfo with 27-byte entries, or as 0xA0, parsed by onUserInfoHR with 28-byte entries.
     * Either mark stops the 0x20 timeout.
     */
    public void getUserInfo() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getUserInfo");
        byte[] bytes = new byte[]{(byte) 0xA9, 0x20};
        startTimeout(0x20, 4000, 0x20);
        protocol.packageData(mac, bytes);
    }

    /**
     * Builds the 29-byte 0x21 frame: id in bytes 2–17, time in seconds in 18–21, weight in
     * hundredths in 22–23, then the gender, age, height, impedance and body-building bytes in
     * 24–28. onCreateOrUpdateUserResult handles reply 0x21.
     */
    public void createOrUpdateUserInfo(String userId, float weightCache, int gender, int age,
                                       int height, int impedanceFlag, int bodyBuildingFlag) {
        byte[] bytes = new byte[29];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x21;
        // The id bytes are copied from offset 2 and the timestamp is written at 18 afterwards, so
        // the id must fit in 16 bytes. A shorter id leaves zero padding.
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[2 + i] = bUserId[i];
        }

        long t = System.currentTimeMillis() / 1000;
        byte[] bLong = new byte[4];
        for (int i = 0; i < 4; i++) {
            bLong[i] = (byte) ((t >> ((4 - i - 1) * 8)) & 0xff);
        }
        bytes[18] = bLong[0];
        bytes[19] = bLong[1];
        bytes[20] = bLong[2];
        bytes[21] = bLong[3];


        // Weight is stored in hundredths and the cast truncates, so 70.5 kg becomes 7050. If
        // intToBytes2 yields fewer than two bytes, the method returns before sending anything and
        // no timeout is armed.
        int newWeight = (int) (weightCache * 100);
        byte[] bWeight = ByteBufferUtil.intToBytes2(newWeight);
        if (bWeight.length < 2) {// 异常数据
            return;
        }
        bytes[22] = bWeight[0];
        bytes[23] = bWeight[1];

        // Flags are normalised here: any non-zero gender, impedance or body-building argument is
        // sent as 1.
        bytes[24] = (byte) (gender == 0 ? 0 : 1);
        // byteValue keeps the low 8 bits. A height of 180 is stored as the signed byte -76 and
        // reads back as 180 when the scale's reply is masked with 0xff.
        bytes[25] = new Integer(age).byteValue();
        bytes[26] = new Integer(height).byteValue();
        bytes[27] = (byte) (impedanceFlag == 0 ? 0 : 1);
        bytes[28] = (byte) (bodyBuildingFlag == 0 ? 0 : 1);

        startTimeout(0x21, 4000,
                0x21);
        protocol.packageData(mac, bytes);
    }

    /**
     * Builds the same 0x21 frame as createOrUpdateUserInfo with one extra byte, 30 bytes in all.
     * Byte 29 carries bodyForm, normalised to 0 or 1; all other offsets are unchanged.
     */
    public void createOrUpdateUserInfoHR(String userId, float weightCache, int gender, int age,
                                       int height, int impedanceFlag, int bodyBuildingFlag, int bodyForm) {
        byte[] bytes = new byte[30];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x21;
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[2 + i] = bUserId[i];
        }

        long t = System.currentTimeMillis() / 1000;
        byte[] bLong = new byte[4];
        for (int i = 0; i < 4; i++) {
            bLong[i] = (byte) ((t >> ((4 - i - 1) * 8)) & 0xff);
        }
        bytes[18] = bLong[0];
        bytes[19] = bLong[1];
        bytes[20] = bLong[2];
        bytes[21] = bLong[3];


        int newWeight = (int) (weightCache * 100);
        byte[] bWeight = ByteBufferUtil.intToBytes2(newWeight);
        if (bWeight.length < 2) {// 异常数据
            return;
        }
        bytes[22] = bWeight[0];
        bytes[23] = bWeight[1];

        bytes[24] = (byte) (gender == 0 ? 0 : 1);
        bytes[25] = new Integer(age).byteValue();
        bytes[26] = new Integer(height).byteValue();
        bytes[27] = (byte) (impedanceFlag == 0 ? 0 : 1);
        bytes[28] = (byte) (bodyBuildingFlag == 0 ? 0 : 1);
        bytes[29] = (byte) (bodyForm == 0 ? 0 : 1);

        startTimeout(0x21, 4000,
                0x21);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x22 with the id in a 16-byte slot at offsets 2–17. onDeleteUserResult parses
     * the result, where status 2 is described as the user not existing.
     */
    public void deleteUserInfo(String userId) {
        byte[] bytes = new byte[18];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x22;
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[2 + i] = bUserId[i];
        }
        startTimeout(0x22, 4000, 0x22);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x23 with mode byte 0 and no user data. The 0x23 reply is shared with
     * specifyOnlineUsers and goes to onSpecifyUsersResult.
     */
    public void specifyTouristUsers() {
        byte[] bytes = new byte[3];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x23;
        bytes[2] = 0;
        startTimeout(0x23, 4000, 0x23);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x23 with mode byte 1 and a user record. Every field sits one byte later than
     * in createOrUpdateUserInfo: id 3–18, time 19–22, weight 23–24, values and flags 25–29. The
     * timeout also lists 0x40 and 0x41, the realtime weight and online result marks.
     */
    public void specifyOnlineUsers(String userId, float weightCache, int gender, int age,
                                   int height, int impedanceFlag, int bodyBuildingFlag) {
        // Loads the hardware version from the device's IDPS JSON so the body-fat parsers can apply
        // the isVersion500 adjustment. If the JSON cannot be parsed, the previous value of the
        // field is kept.
        String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
        try {
            JSONObject object = new JSONObject(idps);
            hardwareVersion = object.getString("hardwareversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] bytes = new byte[30];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x23;
        bytes[2] = 1;
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[3 + i] = bUserId[i];
        }

        long t = System.currentTimeMillis() / 1000;
        byte[] bLong = new byte[4];
        for (int i = 0; i < 4; i++) {
            bLong[i] = (byte) ((t >> ((4 - i - 1) * 8)) & 0xff);
        }
        bytes[19] = bLong[0];
        bytes[20] = bLong[1];
        bytes[21] = bLong[2];
        bytes[22] = bLong[3];

        // The weight is encoded inline rather than through intToBytes2, as two big-endian bytes of
        // the hundredths value: 70.5 kg gives 7050 = 0x1B8A, sent as 1B 8A. A value above 65535
        // loses its high bits.
        int newWeight =  (int)(weightCache * 100);
        byte[] bWeight = new byte[2];
        for (int i = 0; i < 2; i++) {
            bWeight[i] = (byte) ((newWeight >> ((2 - i - 1) * 8)) & 0xff);
        }
        bytes[23] = bWeight[0];
        bytes[24] = bWeight[1];

        bytes[25] = (byte) (gender == 0 ? 0 : 1);
        bytes[26] = new Integer(age).byteValue();
        bytes[27] = new Integer(height).byteValue();
        bytes[28] = (byte) (impedanceFlag == 0 ? 0 : 1);
        bytes[29] = (byte) (bodyBuildingFlag == 0 ? 0 : 1);

        startTimeout(0x23, 4000, 0x23,
                0x40, 0x41);
        protocol.packageData(mac, bytes);
    }

    /**
     * A 31-byte form of specifyOnlineUsers with bodyForm in byte 30, normalised to 0 or 1. All
     * other offsets, and the timeout with its 0x40 and 0x41 marks, match specifyOnlineUsers.
     */
    public void specifyOnlineUsersHR(String userId, float weightCache, int gender, int age,
                                   int height, int impedanceFlag, int bodyBuildingFlag, int bodyForm) {
        String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
        try {
            JSONObject object = new JSONObject(idps);
            hardwareVersion = object.getString("hardwareversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] bytes = new byte[31];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x23;
        bytes[2] = 1;
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[3 + i] = bUserId[i];
        }

        long t = System.currentTimeMillis() / 1000;
        byte[] bLong = new byte[4];
        for (int i = 0; i < 4; i++) {
            bLong[i] = (byte) ((t >> ((4 - i - 1) * 8)) & 0xff);
        }
        bytes[19] = bLong[0];
        bytes[20] = bLong[1];
        bytes[21] = bLong[2];
        bytes[22] = bLong[3];

        int newWeight =  (int)(weightCache * 100);
        byte[] bWeight = new byte[2];
        for (int i = 0; i < 2; i++) {
            bWeight[i] = (byte) ((newWeight >> ((2 - i - 1) * 8)) & 0xff);
        }
        bytes[23] = bWeight[0];
        bytes[24] = bWeight[1];

        bytes[25] = (byte) (gender == 0 ? 0 : 1);
        bytes[26] = new Integer(age).byteValue();
        bytes[27] = new Integer(height).byteValue();
        bytes[28] = (byte) (impedanceFlag == 0 ? 0 : 1);
        bytes[29] = (byte) (bodyBuildingFlag == 0 ? 0 : 1);
        bytes[30] = (byte) (bodyForm == 0 ? 0 : 1);

        startTimeout(0x23, 4000, 0x23,
                0x40, 0x41);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x30 with one count byte and a 16-byte slot per id, so two ids need 3 + 2 × 16
     * = 35 bytes. The count byte keeps only the low 8 bits of the number of ids.
     * onHistoryDataCount handles the reply.
     */
    public void getOfflineDataCount(String... userIDs) {
        byte[] bytes = new byte[3 + userIDs.length * 16];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x30;
        int length = userIDs.length;
        bytes[2] = (byte) length;

        for (int i = 0; i < length; i++) {
            byte[] bUserId = userIDs[i].getBytes();
            for (int j = 0; j < bUserId.length; j++) {
                bytes[3 + i * 16 + j] = bUserId[j];
            }
        }
        startTimeout(0x30, 4000,
                0x30);
        protocol.packageData(mac, bytes);
    }

    /**
     * Requests one page of a user's history with command 0x31. The caller makes the first call
     * while receivedCount is 0, and onHistoryData calls again while the scale flags more pages.
     * Each call sends receivedCount as the offset of the first record wanted.
     */
    public void getOfflineData(String userId) {
        String idps = iHealthDevicesManager.getInstance().getDevicesIDPS(mac);
        try {
            JSONObject object = new JSONObject(idps);
            hardwareVersion = object.getString("hardwareversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the first page starts a new accumulator; later pages append to the same
        // resultArray.
        if (receivedCount == 0) {
            resultArray = new JSONArray();
        }
        Log.p("Hs2sInsSet", Log.Level.INFO, "getOfflineData");
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x31;
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[2 + i] = bUserId[i];
        }

        // The offset goes in bytes 18–19. If the conversion fails, the method returns without
        // sending, and receivedCount and resultArray stay as they were.
        byte[] bReceivedCount  = ByteBufferUtil.intToBytes2(receivedCount);
        if (bReceivedCount.length < 2) {// 异常数据
            return;
        }
        bytes[18] = bReceivedCount[0];
        bytes[19] = bReceivedCount[1];

        startTimeout(0x31, 4000, 0x31);
        protocol.packageData(mac, bytes);
        // The id is saved after sending so the page handler can repeat the request for the same
        // user.
        pendingUserId = userId;
    }

    /**
     * Sends command 0x32 with the id slot at offsets 2–17. haveNewData turns reply 0x32 into a
     * status JSON, where status 2 is described as the user not existing.
     */
    public void deleteOfflineData(String userId) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getOfflineData");
        byte[] bytes = new byte[18];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x32;
        byte[] bUserId = userId.getBytes();
        for (int i = 0; i < bUserId.length; i++) {
            bytes[2 + i] = bUserId[i];
        }
        startTimeout(0x32, 4000, 0x32);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x33. onAnonymousDataCount decodes the 2-byte count in the reply.
     */
    public void getAnonymousDataCount() {
        byte[] bytes = new byte[]{(byte) 0xA9, 0x33};
        startTimeout(0x33, 4000,
                0x33);
        protocol.packageData(mac, bytes);
    }

    /**
     * Works like getOfflineData but for anonymous records: command 0x34 carries the receivedCount
     * offset in bytes 2–3 and no user id. onAnonymousData chains the pages, and bytes 4–19 of the
     * 20-byte frame stay zero.
     */
    public void getAnonymousData() {
        if (receivedCount == 0) {
            resultArray = new JSONArray();
        }
        Log.p("Hs2sInsSet", Log.Level.INFO, "getAnonymousData", receivedCount);
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0xA9;
        bytes[1] = (byte) 0x34;
        byte[] bUserId  = ByteBufferUtil.intToBytes2(receivedCount);
        if (bUserId.length < 2) {// 异常数据
            return;
        }
        bytes[2] = bUserId[0];
        bytes[3] = bUserId[1];
        // -76 is the reply code 0xB4 in its signed byte form
        startTimeout(0x34, 4000, 0x34
                , -76);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x35. Reply 0x35 is reported with status 0 as Successful or status 1 as Fail.
     */
    public void deleteAnonymousData() {
        byte[] bytes = new byte[]{(byte) 0xA9, 0x35};
        startTimeout(0x35, 4000, 0x35);
        protocol.packageData(mac, bytes);
    }

    /**
     * Sends command 0x60. Reply 0x60 is reported as action_restore_factory_settings.
     */
    public void restoreFactorySettings() {
        byte[] bytes = new byte[]{(byte) 0xA9, 0x60};
        startTimeout(0x60, 4000, 0x60);
        protocol.packageData(mac, bytes);
    }

    /**
     * Commands 0x43 and 0x44 start and stop heart-rate mode. haveNewData handles the heart-rate
     * marks that follow: 0x46 point packages, 0x47 status and 0x45 final result.
     */
    public void startHeartRateMode() {
        byte[] bytes = new byte[]{(byte) 0xA9, 0x43};
        startTimeout(0x43, 4000, 0x43);
        protocol.packageData(mac, bytes);
    }

    public void stopHeartRateMode() {
        byte[] bytes = new byte[]{(byte) 0xA9, 0x44};
        startTimeout(0x44, 4000, 0x44);
        protocol.packageData(mac, bytes);
    }

    /**
     * Receives every reply from the protocol created in the constructor. mark is the reply code,
     * and the parsers read its fields from returnData starting at index 0. The pending timeout is
     * stopped first, then the mark selects a handler; any mark not listed is passed to
     * haveNewDataForUpgrade.
     */
    @Override
    public void haveNewData(int mark, int connectID, byte[] returnData) {
        Log.p("Hs2sInsSet", Log.Level.DEBUG, "haveNewData", String.format("0x%02X", mark), connectID,
                ByteBufferUtil.Bytes2HexString(returnData));
        // some replies stop the timeout of the command that requested them
        switch (mark) {
            // Some marks differ from their timeout key: 0xA0 and 0xB1 stop the 0x20 and 0x31
            // request timeouts, and 0x34 stops the timeout keyed 0xB4. Every other mark stops the
            // timeout keyed by its own code.
            case 0x34:
                stopTimeout(0xB4);
                break;
            case 0xA0:
                stopTimeout(0x20);
                break;
            case 0xB1:
                stopTimeout(0x31);
                break;
            default:
                stopTimeout(mark);
                break;
        }
        // Marks 0x24, 0x41, 0x42, 0xC2, 0x45, 0x47, 0x48 and 0x50 are acknowledged with sendAck
        // carrying the same code. Replies to the command methods above get no ack.
        switch (mark) {
            case 0xFE:
                // A 0xFE outcome ends the handshake: the link is dropped first, then error 1011 is
                // reported.
                comm.disconnect();
                reportError(1011, "FE", "certification");
                break;
            case 0xFD:
                // 0xFD completes the handshake and reports connection state 1 for this mac.
                commCallback.onConnectionStateChange(mac, "HS2S", 1, 0, null);
                break;
            case 0xFB:
                // 安全码回复处理
                byte[] commands = deciphering(returnData, "HS2S", (byte) 0xA9);
                startTimeout(0xFC, 4000, 0xFD,
                        0xFE);
                protocol.packageData(mac, commands);
                break;
            case 0x10:
                onDeviceInfo(returnData);
                break;
            case 0x11:
                onBattery(returnData);
                break;
            case 0x12:
                insCallback.onNotify(mac, deviceType, "action_set_unit_success", null);
                break;
            case 0x13:
                insCallback.onNotify(mac, deviceType, "action_set_broadcast", null);
                break;
            case 0x16:
                try {
                    JSONObject object1 = new JSONObject();
                    object1.put("status", 1);
                    insCallback.onNotify(mac, deviceType, "action_set_ble_light", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x50:
                sendAck(0x50);
                JSONObject errorJSON = new JSONObject();
                // The first payload byte is the error number, reported as error_num. The ack has
                // already gone out before this notification.
                int errorNum = returnData[0] & 0xFF;
                try {
                    errorJSON.put("error_num", errorNum);
                    insCallback.onNotify(mac, deviceType, "action_error", errorJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x60:
                insCallback.onNotify(mac, deviceType, "action_restore_factory_settings", null);
                break;
            case 0x20:
                onUserInfo(returnData);
                break;
            case 0xA0:
                onUserInfoHR(returnData);
                break;
            case 0x21:
                onCreateOrUpdateUserResult(returnData);
                break;
            case 0x22:
                onDeleteUserResult(returnData);
                break;
            case 0x23:
                onSpecifyUsersResult(returnData);
                break;
            case 0x24:
                insCallback.onNotify(mac, deviceType, "action_measure_finish_at_critical", null);
                sendAck(0x24);
                break;
            case 0x30:
                onHistoryDataCount(returnData);
                break;
            case 0x31:
                onHistoryData(returnData, false);
                break;
            case 0xB1:
                onHistoryData(returnData, true);
                break;
            case 0x32:
                JSONObject object2 = new JSONObject();
                // The status byte of the delete reply is mapped to a description. Codes other than
                // 0–2 are reported with the status alone.
                int status2 = returnData[0] & 0xFF;
                try {
                    object2.put("status", status2);
                    switch (status2) {
                        case 0:
                            object2.put("describe", "Successful");
                            break;
                        case 1:
                            object2.put("describe", "Fail");
                            break;
                        case 2:
                            object2.put("describe", "Fail,User does not exist");
                            break;
                        default:
                            break;
                    }
                    insCallback.onNotify(mac, deviceType, "action_delete_history_data",
                            object2.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x33:
                onAnonymousDataCount(returnData);
                break;
            case 0x34:
                onAnonymousData(returnData, false);
                break;
            case 0xB4:
                onAnonymousData(returnData, true);
                break;
            case 0x35:
                JSONObject object3 = new JSONObject();
                int status3 = returnData[0] & 0xFF;
                try {
                    object3.put("status", status3);
                    switch (status3) {
                        case 0:
                            object3.put("describe", "Successful");
                            break;
                        case 1:
                            object3.put("describe", "Fail");
                            break;
                        default:
                            break;
                    }
                    insCallback.onNotify(mac, deviceType, "action_delete_anonymous_data",
                            object3.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x40:
                // Online realtime weight data
                JSONObject weightJSON = new JSONObject();
                // Realtime weight comes as two big-endian bytes in hundredths, so 1B 8A gives
                // 7050, reported as 70.5 kg.
                int realTimeWeight = ((returnData[0] & 0xFF) * 256) + (returnData[1] & 0xFF);
                double dWeightKG = realTimeWeight / 100.0;
                try {
                    weightJSON.put("weight", (dWeightKG));
                    insCallback.onNotify(mac, deviceType, "action_online_real_time_weight",
                            weightJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x41:
                JSONObject onlineJSON = new JSONObject();
                // Final online result: status in byte 0 and weight hundredths in bytes 1–2. The
                // dataID is derived from the mac, the raw hundredths value as text and
                // ByteBufferUtil.getTs(), not from a time inside the reply.
                int status = returnData[0] & 0xFF;
                int value = ((returnData[1] & 0xFF) * 256) + (returnData[2] & 0xFF);
                double weightKg = value / 100.0;
                try {
                    onlineJSON.put("dataID", ByteBufferUtil.getDataID(mac, value + "", ByteBufferUtil.getTs()));
                    onlineJSON.put("status", status);
                    onlineJSON.put("weight", (weightKg));
                    insCallback.onNotify(mac, deviceType, "action_online_result",
                            onlineJSON.toString());
                    // statisticalPoint(1, ...) is recorded only after the notification goes out. A
                    // JSONException skips it, but the ack below is still sent.
                    StatisticalManager.getInstance().
                            statisticalPoint(1, null, deviceType, mac);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendAck(0x41);
                break;
            case 0x42:
                // Body-fat results are parsed before the ack is sent. 0x42 uses the six-impedance
                // layout and 0xC2 the four-impedance one.
                onBodyFatResult(returnData);
                sendAck(0x42);
                break;
            case 0xC2:
                onBodyFatResultHR(returnData);
                sendAck(0xC2);
                break;
            case 0x43:
                insCallback.onNotify(mac, deviceType, "action_start_heartrate_measure", null);
                break;
            case 0x44:
                insCallback.onNotify(mac, deviceType, "action_stop_heartrate_measure", null);
                break;
            case 0x45:
                onStopHeartRateResult(returnData);
                sendAck(0x45);
                break;
            case 0x46:
                onHeartRateRealtime(returnData);
                break;
            case 0x47:
                onHeartRateMeasureStatus(returnData);
                sendAck(0x47);
                break;
            case 0x48:
                sendAck(0x48);
                break;
            default:
                // Marks not handled here fall through to the inherited upgrade handler.
                haveNewDataForUpgrade(mark, connectID, returnData);
                break;
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] bytes) {

    }

    /**
     * Stores the link, mac, device type and callbacks, then creates a BleCommProtocol2 with header
     * 0xA9 and this object as its NewDataCallback, so every reply reaches haveNewData.
     * setInsSetCallback hands the same objects to the base class before any command can be sent.
     */
    public Hs2sInsSet(String userName, BaseComm baseComm, Context context, String mac, String deviceType,
                      BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.userName = userName;
        comm = baseComm;
        this.context = context;
        this.mac = mac;
        this.deviceType = deviceType;
        this.insCallback = insCallback;
        commCallback = baseCommCallback;

        BleCommProtocol2 protocol2 = new BleCommProtocol2(context, baseComm, mac, (byte) 0xA9, this);
        protocol = protocol2;
        setInsSetCallback(insCallback, mac, deviceType, baseComm, protocol2, context);
    }

    /**
     * Parses the 89-byte device information block. Strings start at 0, 16, 38, 54 and 70, each up
     * to 16 bytes and ending at the first zero. Three-character firmware and hardware versions sit
     * at 32 and 35, and the user count, unit and battery at 86–88. A shorter reply is ignored
     * without notice.
     */
    private void onDeviceInfo(byte[] returnData) {
        if (returnData.length >= 89) {
            byte[] customer = new byte[countStringLength(returnData, 0)];
            byte[] model = new byte[countStringLength(returnData, 16)];
            byte[] firmwareVersion = new byte[3];
            byte[] hardwareVersion = new byte[3];
            byte[] iCloudA = new byte[countStringLength(returnData, 38)];
            byte[] iCloudB = new byte[countStringLength(returnData, 54)];
            byte[] serialNumber = new byte[countStringLength(returnData, 70)];

            try {
                System.arraycopy(returnData, 0, customer, 0, customer.length);
                System.arraycopy(returnData, 16, model, 0, model.length);
                System.arraycopy(returnData, 32, firmwareVersion, 0, firmwareVersion.length);
                System.arraycopy(returnData, 35, hardwareVersion, 0, hardwareVersion.length);
                System.arraycopy(returnData, 38, iCloudA, 0, iCloudA.length);
                System.arraycopy(returnData, 54, iCloudB, 0, iCloudB.length);
                System.arraycopy(returnData, 70, serialNumber, 0, serialNumber.length);

                String customerString = new String(customer, "UTF-8");
                String modelString = new String(model, "UTF-8");
                // Each version byte is printed as a character, so bytes '1', '0', '2' become
                // "1.0.2", the dotted form that isVersion500 matches.
                String firmwareVersionString = String.format("%c.%c.%c", firmwareVersion[0], firmwareVersion[1],
                        firmwareVersion[2]);
                String hardwareVersionString = String.format("%c.%c.%c", hardwareVersion[0], hardwareVersion[1],
                        hardwareVersion[2]);
                String iCloudAString = new String(iCloudA, "UTF-8");
                String iCloudBString = new String(iCloudB, "UTF-8");
                String serialNumberString = new String(serialNumber, "UTF-8");

                // The IDPS fields are sent as a broadcast, and setPackage limits its delivery to
                // this application's package.
                Intent intent = new Intent("msg.idps.");
                intent.putExtra("protocolstring", customerString);
                intent.putExtra("accessoryname", modelString);
                intent.putExtra("firmwareversion", firmwareVersionString);
                intent.putExtra("hardwareversion", hardwareVersionString);
                intent.putExtra("manufacture", iCloudAString);
                intent.putExtra("modenumber", iCloudBString);
                intent.putExtra("serialnumber", serialNumberString);
                intent.putExtra("type", deviceType);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);

                int userCount = returnData[86] & 0xff;
                int unitCode = returnData[87] & 0xff;
                int battery = returnData[88] & 0xff;

                // The last three bytes are reported separately through insCallback. If this step
                // fails, the failure is only logged and the broadcast has already been sent.
                JSONObject object = new JSONObject();
                try {
                    object.put("user_count", userCount);
                    object.put("unit_current", unitCode);
                    object.put("battery", battery);

                    insCallback.onNotify(mac, deviceType, "action_get_device_info",
                            object.toString());
                    Log.p("Hs2sInsSet", Log.Level.INFO, "message", object.toString());
                } catch (JSONException e) {
                    Log.p("Hs2sInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }
            } catch (Exception e) {
                Log.p("Hs2sInsSet", Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    private void onBattery(byte[] returnData) {
        // A value of 0 or above 100 is reported as 100: 0 gives 100, 150 gives 100, and 55 stays
        // 55.
        int battery = returnData[0] & 0xff;
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("battery", battery);
            insCallback.onNotify(mac, deviceType, "battery_hs", object.toString());
        } catch (JSONException e) {
            Log.p("Hs2sInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Decodes the user list sent as mark 0x20: one count byte, then 27 bytes per user made of 16
     * id, 4 time, 2 weight, gender, age, height, impedance and body-building. Two users need 1 + 2
     * × 27 = 55 bytes. Any other length is reported as a count of 0 with a null array.
     */
    private void onUserInfo(byte[] returnData) {
        int userCount = returnData[0] & 0xff;
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        /**
         * 1个字节用户数 + 每个用户 27 个字节
         */
        if (returnData.length != 1 + userCount * 27) {
            try {
                object.put("user_info_count", 0);
                object.put("user_info_array", null);
                insCallback.onNotify(mac, deviceType, "action_get_user_info", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            for (int i = 0; i < userCount; i++) {
                byte[] userNameInByte = new byte[16];
                for (int j = 0; j < 16; j++) {
                    userNameInByte[j] = returnData[1 + i * 27 + j];
                }
                String userId = "";
                try {
                    userId = new String(userNameInByte, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Entry i's time starts after its 16 id bytes, at 1 + i × 27 + 16 = i × 27 + 17.
                long int1 = returnData[i * 27 + 17] & 0xff;
                long int2 = returnData[i * 27 + 18] & 0xff;
                long int3 = returnData[i * 27 + 19] & 0xff;
                long int4 = returnData[i * 27 + 20] & 0xff;
                if (int1 < 0) {
                    int1 = (~int1 | 0xffffffff80000000L) + 1;
                }
                if (int2 < 0) {
                    int2 = (~int2 | 0xffffffff80000000L) + 1;
                }
                if (int3 < 0) {
                    int3 = (~int3 | 0xffffffff80000000L) + 1;
                }
                if (int4 < 0) {
                    int4 = (~int4 | 0xffffffff80000000L) + 1;
                }
                // The four bytes are combined big-endian: 5F 5E 10 00 gives 0x5F5E1000 =
                // 1600000000 seconds.
                long lastTime = int1 * 0x1000000 + int2 * 0x10000 + int3 * 0x100 + int4;
                // Weight is in hundredths and is reported as text, so 1B 8A gives "70.5".
                int temp = ((returnData[i * 27 + 21] & 0xff) * 256) + (returnData[i * 27 + 22] & 0xff);
                float weightKg = temp / 100.0f;
                int sex = returnData[i * 27 + 23] & 0xff;
                byte age = returnData[i * 27 + 24];
                int height = returnData[i * 27 + 25] & 0xff;
                int impedance = returnData[i * 27 + 26] & 0xff;
                int bodyBuilding = returnData[i * 27 + 27] & 0xff;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", userId);
                    jsonObject.put("create_time", lastTime);
                    jsonObject.put("weight", weightKg + "");
                    jsonObject.put("gender", sex);
                    jsonObject.put("age", age);
                    jsonObject.put("height", height);
                    jsonObject.put("impedance", impedance);
                    jsonObject.put("body_building", bodyBuilding);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(jsonObject);
            }

            try {
                object.put("user_info_count", userCount);
                object.put("user_info_array", array);

                insCallback.onNotify(mac, deviceType, "action_get_user_info", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes mark 0xA0 the same way as onUserInfo, but with 28-byte entries whose extra byte, at
     * entry offset 28, is body_form. Unlike onUserInfo, the length is not checked against the
     * count, so the reply must hold 1 + 28 × count bytes.
     */
    private void onUserInfoHR(byte[] returnData) {
        int userCount = returnData[0] & 0xff;
        JSONArray array = new JSONArray();

        for (int i = 0; i < userCount; i++) {
            byte[] userNameInByte = new byte[16];
            for (int j = 0; j < 16; j++) {
                userNameInByte[j] = returnData[1 + i * 28 + j];
            }
            String userId = "";
            try {
                userId = new String(userNameInByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            long int1 = returnData[i * 28 + 17] & 0xff;
            long int2 = returnData[i * 28 + 18] & 0xff;
            long int3 = returnData[i * 28 + 19] & 0xff;
            long int4 = returnData[i * 28 + 20] & 0xff;
            if (int1 < 0) {
                int1 = (~int1 | 0xffffffff80000000L) + 1;
            }
            if (int2 < 0) {
                int2 = (~int2 | 0xffffffff80000000L) + 1;
            }
            if (int3 < 0) {
                int3 = (~int3 | 0xffffffff80000000L) + 1;
            }
            if (int4 < 0) {
                int4 = (~int4 | 0xffffffff80000000L) + 1;
            }
            long lastTime = int1 * 0x1000000 + int2 * 0x10000 + int3 * 0x100 + int4;
            int temp = ((returnData[i * 28 + 21] & 0xff) * 256) + (returnData[i * 28 + 22] & 0xff);
            float weightKg = temp / 100.0f;
            int sex = returnData[i * 28 + 23] & 0xff;
            byte age = returnData[i * 28 + 24];
            int height = returnData[i * 28 + 25] & 0xff;
            int impedance = returnData[i * 28 + 26] & 0xff;
            int bodyBuilding = returnData[i * 28 + 27] & 0xff;
            int bodyForm = returnData[i * 28 + 28] & 0xff;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", userId);
                jsonObject.put("create_time", lastTime);
                jsonObject.put("weight", weightKg + "");
                jsonObject.put("gender", sex);
                jsonObject.put("age", age);
                jsonObject.put("height", height);
                jsonObject.put("impedance", impedance);
                jsonObject.put("body_building", bodyBuilding);
                jsonObject.put("body_form", bodyForm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jsonObject);
        }

        JSONObject object = new JSONObject();
        try {
            object.put("user_info_count", userCount);
            object.put("user_info_array", array);

            insCallback.onNotify(mac, deviceType, "action_get_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCreateOrUpdateUserResult(byte[] returnData) {
        JSONObject object = new JSONObject();
        // Statuses 0, 1 and 2 get a description, and 2 is described as more than 8 users. Other
        // codes are passed on with the status alone.
        int status = returnData[0] & 0xff;
        try {
            object.put("status", status);
            switch (status) {
                case 0:
                    object.put("describe", "Successful");
                    break;
                case 1:
                    object.put("describe", "Fail");
                    break;
                case 2:
                    object.put("describe", "Fail,more than 8 users");
                    break;
                default:
                    break;
            }
            insCallback.onNotify(mac, deviceType, "action_create_or_update_user_info",
                    object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onDeleteUserResult(byte[] returnData) {
        JSONObject object = new JSONObject();
        // Status 2 means the id was not found on the scale. Other codes above 2 carry the status
        // alone.
        int status = returnData[0] & 0xff;
        try {
            object.put("status", status);
            switch (status) {
                case 0:
                    object.put("describe", "Successful");
                    break;
                case 1:
                    object.put("describe", "Fail");
                    break;
                case 2:
                    object.put("describe", "Fail,User does not exist");
                    break;
                default:
                    break;
            }
            insCallback.onNotify(mac, deviceType, "action_delete_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onSpecifyUsersResult(byte[] returnData) {
        JSONObject object = new JSONObject();
        // Status 0 is described as Successful and 1 as Fail. Other codes carry the status alone.
        int status = returnData[0] & 0xff;
        try {
            object.put("status", status);
            switch (status) {
                case 0:
                    object.put("describe", "Successful");
                    break;
                case 1:
                    object.put("describe", "Fail");
                default:
                    break;
            }
            insCallback.onNotify(mac, deviceType, "action_specify_users", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the 0x30 reply: byte 0 is the user count, followed by one 2-byte big-endian record
     * count per user. The number of entries comes from the length, not from byte 0: a 5-byte reply
     * gives (5 - 1) / 2 = 2 counts, and an odd trailing byte is ignored.
     */
    private void onHistoryDataCount(byte[] returnData) {
        JSONObject object = new JSONObject();
        int userCount = returnData[0] & 0xff;
        int historyDataCount = (returnData.length - 1) / 2;

        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < historyDataCount; i++) {
                int count = ((returnData[1 + 2 * i] & 0xff) * 256) + (returnData[1 + 2 * i + 1] & 0xff);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("history_data_count", count);
                array.put(jsonObject);
            }
            object.put("history_data_user_count", userCount);
            object.put("history_data_count_array", array);
            insCallback.onNotify(mac, deviceType, "action_history_data_num", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one history page, sent as 0x31, or as 0xB1 for the four-impedance layout. Byte 2 is
     * the number of records in the page, records start at byte 3, and the last byte is a flag.
     * Flag 0 reports all accumulated records, 1 requests the next page, and any other value
     * reports an error. Both ending paths reset receivedCount and pendingUserId.
     */
    private void onHistoryData(byte[] returnData, boolean isHR) {
        try {
            int instruction = returnData[0];
            int userId = returnData[1];
            int num = returnData[2] & 0xFF;

            if (isHR) {
                parseMeasureRecordsHR(returnData, 3);
            } else {
                parseMeasureRecords(returnData, 3);
            }

            // Example: a first page of 10 records with flag 1 moves receivedCount from 0 to 10.
            // getOfflineData then asks for records from offset 10 and keeps resultArray, because
            // the count is no longer 0.
            receivedCount += num;
            int result = returnData[returnData.length - 1] & 0xff;
            switch (result) {
                case 0:
                    pendingUserId = "";
                    receivedCount = 0;
                    // The whole accumulated array is reported, including the records from earlier
                    // pages.
                    insCallback.onNotify(mac, deviceType, "action_history_data",
                            resultArray.toString());
                    break;
                case 1:
                    // The request is repeated with the saved id; receivedCount already includes
                    // this page.
                    getOfflineData(pendingUserId);
                    break;
                default:
                    pendingUserId = "";
                    receivedCount = 0;
                    // Any flag other than 0 or 1 is reported as action_error with no payload, and
                    // the records collected so far are not reported.
                    insCallback.onNotify(mac, deviceType, "action_error", null);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks a page's records from offset bPart up to, but not including, the final flag byte. Each
     * record's type byte sets its length, 56 for type 1 and 25 otherwise, and a record that would
     * run past the array ends the walk. Example: a 60-byte page with one type-1 record reads bytes
     * 3–58 and stops at 59, the flag.
     */
    private void parseMeasureRecords(byte[] returnData, int bPart) throws JSONException {
        while (bPart < returnData.length - 1) {
            JSONObject object = new JSONObject();
            int instructionId = returnData[bPart] & 0xff;
            int neededLength = instructionId == 1 ? bodyFatRecordLength : recordLength;
            if (bPart + neededLength > returnData.length) {
                break;
            }
            JSONArray impedanceArray = new JSONArray();

            // Weight hundredths are at record offsets 1–2, followed by six 2-byte big-endian
            // impedances at offsets 3–14.
            int weightCache = ((returnData[bPart + 1] & 0xFF) * 256) + (returnData[bPart + 2] & 0xFF);
            float weightKg = weightCache / 100.0f;

            for (int i = 0; i < 6; i++) {
                int impedance = ((returnData[bPart + 3 + 2 * i] & 0xFF) * 256)
                        + (returnData[bPart + 4 + 2 * i] & 0xFF);
                JSONObject impedanceObject = new JSONObject();
                impedanceObject.put("impedance", impedance);
                impedanceArray.put(impedanceObject);
            }

            int userID = returnData[bPart + 15] & 0xff;
            int sex = returnData[bPart + 16] & 0xff;
            int age = returnData[bPart + 17] & 0xff;
            int height = returnData[bPart + 18] & 0xff;

            long int1 = returnData[bPart + 19] & 0xff;
            long int2 = returnData[bPart + 20] & 0xff;
            long int3 = returnData[bPart + 21] & 0xff;
            long int4 = returnData[bPart + 22] & 0xff;
            if (int1 < 0) {
                int1 = (~int1 | 0xffffffff80000000L) + 1;
            }
            if (int2 < 0) {
                int2 = (~int2 | 0xffffffff80000000L) + 1;
            }
            if (int3 < 0) {
                int3 = (~int3 | 0xffffffff80000000L) + 1;
            }
            if (int4 < 0) {
                int4 = (~int4 | 0xffffffff80000000L) + 1;
            }

            // Big-endian seconds built from record offsets 19–22, combined the same way as the
            // user timestamps.
            long lastTime = int1 * 0x1000000 + int2 * 0x10000 + int3 * 0x100 + int4;
            int scaleTime = returnData[bPart + 23] & 0xff;
            int bodyBuilding = returnData[bPart + 24] & 0xff;

            // The dataID is built from the mac, the weight text and the measurement time.
            object.put("dataID", ByteBufferUtil.getDataID(mac, weightKg + "", lastTime));
            object.put("weight", (weightKg + ""));
            object.put("impedance", impedanceArray);
            object.put("user_num", userID);
            object.put("gender", sex);
            object.put("age", age);
            object.put("height", height);
            object.put("measure_time", lastTime);
            object.put("right_time", scaleTime);
            object.put("body_building", bodyBuilding);
            object.put("instruction_type", instructionId);

            // Each decoded record is counted with statisticalPoint(2, ...), using its measurement
            // time as text.
            StatisticalManager.getInstance().statisticalPoint(2,
                    ByteBufferUtil.TS2String(lastTime), deviceType, mac);

            if (instructionId == 1) {
                int bodyFat = ((returnData[bPart + 25] & 0xff) * 256) + (returnData[bPart + 26] & 0xff);
                int muscleMass = ((returnData[bPart + 27] & 0xff) * 256) + (returnData[bPart + 28] & 0xff);
                int boneMass = (returnData[bPart + 29] & 0xff);
                int bodyWater = ((returnData[bPart + 30] & 0xFF) * 256) + (returnData[bPart + 31] & 0xFF);
                int protein = ((returnData[bPart + 32] & 0xff) * 256) + (returnData[bPart + 33] & 0xff);
                int skeletalMuscleMass = ((returnData[bPart + 34] & 0xff) * 256) + (returnData[bPart + 35] & 0xff);
                int subcutaneousFat = (returnData[bPart + 36] & 0xff);
                int visceralFatArea = (returnData[bPart + 37] & 0xff);
                int visceralFatLevel = ((returnData[bPart + 38] & 0xff) * 256) + (returnData[bPart + 39] & 0xff);
                int bodyAge = ((returnData[bPart + 40] & 0xff) * 256) + (returnData[bPart + 41] & 0xff);
                // BMI arrives in tenths, so 225 gives 22.5.
                float bodyMassIndex = (((returnData[bPart + 42] & 0xff) * 256) + (returnData[bPart + 43] & 0xff)) / 10.0f;

                // On hardware version 5.0.0, the body water value, held in tenths, is shifted by
                // BMI band: up to 18.4 adds 280, up to 24.9 adds 200, 25 to 29.9 adds 50, and
                // otherwise 50 is subtracted. Example: BMI 22.5 with a raw value of 520 gives 720,
                // reported as "72.0".
                if (isVersion500(hardwareVersion)) {
                    if (bodyMassIndex <= 18.4) {
                        bodyWater = bodyWater + 280;
                    } else if (bodyMassIndex > 18.4 && bodyMassIndex <= 24.9) {
                        bodyWater = bodyWater + 200;
                    } else if (bodyMassIndex >= 25 && bodyMassIndex <= 29.9) {
                        bodyWater = bodyWater + 50;
                    } else {
                        bodyWater = bodyWater - 50;
                    }
                }

                int standardWeight = ((returnData[bPart + 44] & 0xff) * 256) + (returnData[bPart + 45] & 0xff);
                int weightControl = ((returnData[bPart + 46] & 0xff) * 256) + (returnData[bPart + 47] & 0xff);
                int muscleControl = ((returnData[bPart + 48] & 0xff) * 256) + (returnData[bPart + 49] & 0xff);
                int fatControl = ((returnData[bPart + 50] & 0xff) * 256) + (returnData[bPart + 51] & 0xff);
                int fatWeight = ((returnData[bPart + 52] & 0xff) * 256) + (returnData[bPart + 53] & 0xff);
                // the last two bytes of the record are read but not reported
                byte reserved1 = returnData[bPart + 54];
                byte reserved2 = returnData[bPart + 55];

                // Body values are received in tenths and reported as text, so a bodyFat of 235
                // gives "23.5".
                object.put("body_fit_percentage", bodyFat / 10.0f + "");
                object.put("muscle_mas", muscleMass / 10.0f + "");
                object.put("bone_salt_content", boneMass / 10.0f + "");
                object.put("body_water_rate", bodyWater / 10.0f + "");
                object.put("protein_rate", protein / 10.0f + "");
                object.put("skeletal_muscle_mass", skeletalMuscleMass / 10.0f + "");
                object.put("visceral_fat_grade", visceralFatLevel / 10.0f + "");
                object.put("physical_age", bodyAge / 10.0f + "");
                object.put("standard_weight", standardWeight / 10.0f + "");
                object.put("weight_control", weightControl / 10.0f + "");
                object.put("muscle_control", muscleControl / 10.0f + "");
                object.put("fat_control", fatControl / 10.0f + "");
                object.put("fat_weight", fatWeight / 10.0f + "");

                resultArray.put(object);
                // The step must equal the record length; otherwise the next type byte would be
                // read from the middle of a record.
                bPart += bodyFatRecordLength;
            } else {
                resultArray.put(object);
                bPart += recordLength;
            }
        }
    }

    /**
     * Parses the four-impedance record layout used for marks 0xB1 and 0xB4. Fields: weight 1–2,
     * impedances 3–10, user 11, gender 12, age 13, height 14, time 15–18, right-time 19,
     * body-building 20. Type-1 records add body fat 22–23, muscle 24–25, bone 26, water 27–28,
     * protein 29–30 and a 4-byte fat weight at 31–34.
     */
    private void parseMeasureRecordsHR(byte[] returnData, int bPart) throws JSONException {
        while (bPart < returnData.length - 1) {
            JSONObject object = new JSONObject();
            int instructionId = returnData[bPart] & 0xff;
            int neededLength = instructionId == 1 ? 35 : 21;
            if (bPart + neededLength > returnData.length) {
                break;
            }
            JSONArray impedanceArray = new JSONArray();

            int weightCache = ((returnData[bPart + 1] & 0xFF) * 256) + (returnData[bPart + 2] & 0xFF);
            float weightKg = weightCache / 100.0f;

            for (int i = 0; i < 4; i++) {
                int impedance = ((returnData[bPart + 3 + 2 * i] & 0xFF) * 256)
                        + (returnData[bPart + 4 + 2 * i] & 0xFF);
                JSONObject impedanceObject = new JSONObject();
                impedanceObject.put("impedance", impedance);
                impedanceArray.put(impedanceObject);
            }

            int userID = returnData[bPart + 11] & 0xff;
            int sex = returnData[bPart + 12] & 0xff;
            int age = returnData[bPart + 13] & 0xff;
            int height = returnData[bPart + 14] & 0xff;

            long int1 = returnData[bPart + 15] & 0xff;
            long int2 = returnData[bPart + 16] & 0xff;
            long int3 = returnData[bPart + 17] & 0xff;
            long int4 = returnData[bPart + 18] & 0xff;
            if (int1 < 0) {
                int1 = (~int1 | 0xffffffff80000000L) + 1;
            }
            if (int2 < 0) {
                int2 = (~int2 | 0xffffffff80000000L) + 1;
            }
            if (int3 < 0) {
                int3 = (~int3 | 0xffffffff80000000L) + 1;
            }
            if (int4 < 0) {
                int4 = (~int4 | 0xffffffff80000000L) + 1;
            }

            long lastTime = int1 * 0x1000000 + int2 * 0x10000 + int3 * 0x100 + int4;
            int scaleTime = returnData[bPart + 19] & 0xff;
            int bodyBuilding = returnData[bPart + 20] & 0xff;

            object.put("dataID", ByteBufferUtil.getDataID(mac, weightKg + "", lastTime));
            object.put("weight", (weightKg + ""));
            object.put("impedance", impedanceArray);
            object.put("user_num", userID);
            object.put("gender", sex);
            object.put("age", age);
            object.put("height", height);
            object.put("measure_time", lastTime);
            object.put("right_time", scaleTime);
            object.put("body_building", bodyBuilding);
            object.put("instruction_type", instructionId);

            StatisticalManager.getInstance().statisticalPoint(2,
                    ByteBufferUtil.TS2String(lastTime), deviceType, mac);

            if (instructionId == 1) {
                int bodyFat = ((returnData[bPart + 22] & 0xff) * 256) + (returnData[bPart + 23] & 0xff);
                int muscleMass = ((returnData[bPart + 24] & 0xff) * 256) + (returnData[bPart + 25] & 0xff);
                int boneMass = (returnData[bPart + 26] & 0xff);
                int bodyWater = ((returnData[bPart + 27] & 0xFF) * 256) + (returnData[bPart + 28] & 0xFF);
                int protein = ((returnData[bPart + 29] & 0xff) * 256) + (returnData[bPart + 30] & 0xff);
                // Fat weight is a 4-byte big-endian value, unlike the 2-byte fields around it.
                int fatWeight = ((returnData[bPart + 31] & 0xff) * 16777216) + ((returnData[bPart + 32] & 0xff) * 65536)
                        + ((returnData[bPart + 33] & 0xff) * 256) + (returnData[bPart + 34] & 0xff);

                // setBasicInfo has to run before the two getters, which read visceral fat and body
                // age from the values just stored. Their results are reported as returned, not
                // divided by 10.
                BodyFitManager.instance().setBasicInfo(sex, age, height, weightKg, fatWeight);
                String visceralFatLevel = BodyFitManager.instance().getHtVFAL();
                String bodyAge = BodyFitManager.instance().getHtBodyAge();

                // BMI is computed here from weight and height: 70.5 kg at 175 cm gives 70.5 /
                // (1.75 × 1.75) ≈ 23.0, which falls in the +200 band. A height of 0 makes the
                // divisor 0, and the infinite or NaN result lands in the last branch.
                float heightM = height / 100.0f;
                float bodyMassIndex = (weightKg / (heightM * heightM));

                if (isVersion500(hardwareVersion)) {
                    if (bodyMassIndex <= 18.4) {
                        bodyWater = bodyWater + 280;
                    } else if (bodyMassIndex > 18.4 && bodyMassIndex <= 24.9) {
                        bodyWater = bodyWater + 200;
                    } else if (bodyMassIndex >= 25 && bodyMassIndex <= 29.9) {
                        bodyWater = bodyWater + 50;
                    } else {
                        bodyWater = bodyWater - 50;
                    }
                }

                object.put("body_fit_percentage", bodyFat / 10.0f + "");
                object.put("muscle_mas", muscleMass / 10.0f + "");
                object.put("bone_salt_content", boneMass / 10.0f + "");
                object.put("body_water_rate", bodyWater / 10.0f + "");
                object.put("protein_rate", protein / 10.0f + "");

                object.put("visceral_fat_grade", visceralFatLevel);
                object.put("physical_age", bodyAge);

                resultArray.put(object);
                bPart += 35;
            } else {
                resultArray.put(object);
                bPart += 22;
            }
        }
    }

    /**
     * Reply 0x33 holds two big-endian bytes, so 00 0C gives 12. The notification is sent even if
     * the put fails, in which case the object is empty.
     */
    private void onAnonymousDataCount(byte[] returnData) {
        JSONObject object = new JSONObject();
        int anonymousDataCount = (returnData[0] & 0xff) * 256 + (returnData[1] & 0xff);
        try {
            object.put("anonymous_data_count", anonymousDataCount);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        insCallback.onNotify(mac, deviceType, "action_anonymous_data_num", object.toString());
    }

    /**
     * Handles one page of anonymous records, sent as 0x34, or as 0xB4 for the four-impedance
     * layout. The header and final-flag rules match onHistoryData. Flag 1 calls getAnonymousData,
     * which sends the advanced receivedCount; no user id is tracked here.
     */
    private void onAnonymousData(byte[] returnData, boolean isHR) {
        try {
            int bLength = 3;
            int instruction = returnData[0];
            int userId = returnData[1];
            int num = returnData[2] & 0xFF;

            if (isHR) {
                parseMeasureRecordsHR(returnData, bLength);
            } else {
                parseMeasureRecords(returnData, bLength);
            }

            receivedCount += num;
            int result = returnData[returnData.length - 1] & 0xff;
            switch (result) {
                case 0:
                    receivedCount = 0;
                    insCallback.onNotify(mac, deviceType, "action_anonymous_data",
                            resultArray.toString());
                    break;
                case 1:
                    getAnonymousData();
                    break;
                default:
                    receivedCount = 0;
                    insCallback.onNotify(mac, deviceType, "action_error", null);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a live result sent as 0x42: a status in byte 0, then one six-impedance record from
     * byte 1, so every field sits one byte later than in parseMeasureRecords. At least 26 bytes
     * are needed, or 57 when the type byte is 1. Shorter payloads are dropped without notice, but
     * haveNewData still sends the ack.
     */
    private void onBodyFatResult(byte[] data) {
        if (data.length < 26 || ((data[1] & 0xff) == 1 && data.length < 57)) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            int status = data[0] & 0xff;
            result.put("status", status);
            // Statuses 0, 1 and 2 get a description; other codes carry the status alone.
            switch (status) {
                case 0:
                    result.put("describe", "Measure Successful");
                    break;
                case 1:
                    result.put("describe", "Measure Fail");
                    break;
                case 2:
                    result.put("describe", "Can't measure body fat");
                    break;
            }

            JSONObject object = new JSONObject();
            int instructionId = data[1] & 0xff;

            JSONArray impedanceArray = new JSONArray();
            int weightCache = ((data[2] & 0xFF) * 256) + (data[3] & 0xFF);
            float weightKg = weightCache / 100.0f;
            for (int i = 0; i < 6; i++) {
                int impedance = ((data[4 + 2 * i] & 0xFF) * 256) + (data[5 + 2 * i] & 0xFF);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("impedance", impedance);
                impedanceArray.put(jsonObject);
            }
            int userID = data[16] & 0xff;
            int sex = data[17] & 0xff;
            int age = data[18] & 0xff;
            int height = data[19] & 0xff;
            long int1 = data[20] & 0xff;
            long int2 = data[21] & 0xff;
            long int3 = data[22] & 0xff;
            long int4 = data[23] & 0xff;

            if (int1 < 0) {
                int1 = (~int1 | 0xffffffff80000000L) + 1;
            }
            if (int2 < 0) {
                int2 = (~int2 | 0xffffffff80000000L) + 1;
            }
            if (int3 < 0) {
                int3 = (~int3 | 0xffffffff80000000L) + 1;
            }
            if (int4 < 0) {
                int4 = (~int4 | 0xffffffff80000000L) + 1;
            }

            long lastTime = int1 * 0x1000000 + int2 * 0x10000 + int3 * 0x100 + int4;

            int scaleTime = data[24] & 0xff;
            int bodyBuilding = data[25] & 0xff;

            object.put("dataID", ByteBufferUtil.getDataID(mac, weightKg + "", lastTime));
            // Here the weight is put as a number, while the history parsers put it as text.
            object.put("weight", (weightKg));
            object.put("impedance", impedanceArray);
            object.put("user_num", userID);
            object.put("gender", sex);
            object.put("age", age);
            object.put("height", height);
            object.put("measure_time", lastTime);
            object.put("right_time", scaleTime);
            object.put("body_building", bodyBuilding);
            object.put("instruction_type", instructionId);
            if (instructionId == 1) {
                int bodyFat = ((data[26] & 0xff) * 256) + (data[27] & 0xff);
                int muscleMass = ((data[28] & 0xff) * 256) + (data[29] & 0xff);
                int boneMass = (data[30] & 0xff);
                int bodyWater = ((data[31] & 0xFF) * 256) + (data[32] & 0xFF);
                int protein = ((data[33] & 0xff) * 256) + (data[34] & 0xff);
                int skeletalMuscleMass = ((data[35] & 0xff) * 256) + (data[36] & 0xff);
                int subcutaneousFat = (data[37] & 0xff);
                int visceralFatArea = (data[38] & 0xff);
                int visceralFatLevel = ((data[39] & 0xff) * 256) + (data[40] & 0xff);
                int bodyAge = ((data[41] & 0xff) * 256) + (data[42] & 0xff);
                float bodyMassIndex = (((data[43] & 0xff) * 256) + (data[44] & 0xff)) / 10.0f;

                // Applies the same version 5.0.0 body-water adjustment as parseMeasureRecords,
                // using the BMI reported in tenths at bytes 43–44.
                if (isVersion500(hardwareVersion)) {
                    if (bodyMassIndex <= 18.4) {
                        bodyWater = bodyWater + 280;
                    } else if (bodyMassIndex > 18.4 && bodyMassIndex <= 24.9) {
                        bodyWater = bodyWater + 200;
                    } else if (bodyMassIndex >= 25 && bodyMassIndex <= 29.9) {
                        bodyWater = bodyWater + 50;
                    } else {
                        bodyWater = bodyWater - 50;
                    }
                }

                int standardWeight = ((data[45] & 0xff) * 256) + (data[46] & 0xff);
                int weightControl = ((data[47] & 0xff) * 256) + (data[48] & 0xff);
                int muscleControl = ((data[49] & 0xff) * 256) + (data[50] & 0xff);
                int fatControl = ((data[51] & 0xff) * 256) + (data[52] & 0xff);
                int fatWeight = ((data[53] & 0xff) * 256) + (data[54] & 0xff);
                // the last two bytes of the result are read but not reported
                byte reserved1 = data[55];
                byte reserved2 = data[56];

                object.put("body_fit_percentage", bodyFat / 10.0f + "");
                object.put("muscle_mas", muscleMass / 10.0f + "");
                object.put("bone_salt_content", boneMass / 10.0f + "");
                object.put("body_water_rate", bodyWater / 10.0f + "");
                object.put("protein_rate", protein / 10.0f + "");
                object.put("skeletal_muscle_mass", skeletalMuscleMass / 10.0f + "");
                object.put("visceral_fat_grade", visceralFatLevel / 10.0f + "");
                object.put("physical_age", bodyAge / 10.0f + "");
                object.put("standard_weight", standardWeight / 10.0f + "");
                object.put("weight_control", weightControl / 10.0f + "");
                object.put("muscle_control", muscleControl / 10.0f + "");
                object.put("fat_control", fatControl / 10.0f + "");
                object.put("fat_weight", fatWeight / 10.0f + "");
            }
            // The record is nested under data_body_fat_result, next to status and describe.
            result.put("data_body_fat_result", object);
            insCallback.onNotify(mac, deviceType, "action_body_fat_result", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply 0x45 holds the status in byte 0 and the final heart rate in byte 1. Any exception,
     * including one caused by a short payload, is only printed and no notification is sent.
     */
    private void onStopHeartRateResult(byte[] returnData) {
        try {
            int status = returnData[0] & 0xff;
            int heartRate = returnData[1] & 0xff;

            JSONObject object = new JSONObject();
            object.put("status", status);
            object.put("heartrate", heartRate);
            insCallback.onNotify(mac, deviceType, "action_stop_heartrate_result", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply 0x47 carries a single status byte, reported as is.
     */
    private void onHeartRateMeasureStatus(byte[] returnData) {
        try {
            int status = returnData[0] & 0xff;
            JSONObject object = new JSONObject();
            object.put("status", status);
            insCallback.onNotify(mac, deviceType, "action_heartrate_measure_status", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply 0x46: byte 0 numbers the package, and the rest are 3-byte big-endian points. A 25-byte
     * payload holds 8 points (1 + 8 × 3). Any other length is read as 16 points, which needs 49
     * bytes; a shorter one ends in the exception handler without a notification. Example: the
     * point 00 01 2C gives 300.
     */
    private void onHeartRateRealtime(byte[] returnData) {
        int packageID = returnData[0] & 0xff;
        JSONObject object = new JSONObject();
        try {
            int taskLength;
            if (returnData.length == 25) {
                taskLength = 8;
            } else {
                taskLength = 16;
            }
            JSONArray array = new JSONArray();
            for (int i = 0; i < taskLength; i++) {
                int heartRate = ((returnData[1 + 3 * i] & 0xFF) * 65536) +
                        ((returnData[1 + 3 * i + 1] & 0xFF) * 256) +
                        (returnData[1 + 3 * i + 2] & 0xFF);
                array.put(heartRate);
            }
            object.put("package_id", packageID);
            object.put("heartrate_points", array);
            insCallback.onNotify(mac, deviceType, "action_heartrate_realtime_measure", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a live result in the four-impedance layout, sent as 0xC2, with the status in byte 0.
     * At least 22 bytes are needed, or 36 when the type byte is 1. Body values start at byte 23,
     * and fat weight takes 4 big-endian bytes at 32–35.
     */
    private void onBodyFatResultHR(byte[] returnData) {
        if (returnData.length < 22 || ((returnData[1] & 0xff) == 1 && returnData.length < 36)) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            int status = returnData[0] & 0xff;
            result.put("status", status);
            switch (status) {
                case 0:
                    result.put("describe", "Measure Successful");
                    break;
                case 1:
                    result.put("describe", "Measure Fail");
                    break;
                case 2:
                    result.put("describe", "Can't measure body fat");
                    break;
            }

            JSONObject object = new JSONObject();
            int instructionId = returnData[1] & 0xff;

            JSONArray impedanceArray = new JSONArray();
            int weightCache = ((returnData[2] & 0xFF) * 256) + (returnData[3] & 0xFF);
            float weightKg = weightCache / 100.0f;
            for (int i = 0; i < 4; i++) {
                int impedance = ((returnData[4 + 2 * i] & 0xFF) * 256) + (returnData[5 + 2 * i] & 0xFF);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("impedance", impedance);
                impedanceArray.put(jsonObject);
            }
            int userID = returnData[12] & 0xff;
            int sex = returnData[13] & 0xff;
            int age = returnData[14] & 0xff;
            int height = returnData[15] & 0xff;
            long int1 = returnData[16] & 0xff;
            long int2 = returnData[17] & 0xff;
            long int3 = returnData[18] & 0xff;
            long int4 = returnData[19] & 0xff;

            if (int1 < 0) {
                int1 = (~int1 | 0xffffffff80000000L) + 1;
            }
            if (int2 < 0) {
                int2 = (~int2 | 0xffffffff80000000L) + 1;
            }
            if (int3 < 0) {
                int3 = (~int3 | 0xffffffff80000000L) + 1;
            }
            if (int4 < 0) {
                int4 = (~int4 | 0xffffffff80000000L) + 1;
            }

            long lastTime = int1 * 0x1000000 + int2 * 0x10000 + int3 * 0x100 + int4;

            int scaleTime = returnData[20] & 0xff;
            int bodyBuilding = returnData[21] & 0xff;

            object.put("dataID", ByteBufferUtil.getDataID(mac, weightKg + "", lastTime));
            object.put("weight", (weightKg));
            object.put("impedance", impedanceArray);
            object.put("user_num", userID);
            object.put("gender", sex);
            object.put("age", age);
            object.put("height", height);
            object.put("measure_time", lastTime);
            object.put("right_time", scaleTime);
            object.put("body_building", bodyBuilding);
            object.put("instruction_type", instructionId);

            if (instructionId == 1) {
                int bodyFat = ((returnData[23] & 0xff) * 256) + (returnData[24] & 0xff);
                int muscleMass = ((returnData[25] & 0xff) * 256) + (returnData[26] & 0xff);
                int boneMass = (returnData[27] & 0xff);
                int bodyWater = ((returnData[28] & 0xFF) * 256) + (returnData[29] & 0xFF);
                int protein = ((returnData[30] & 0xff) * 256) + (returnData[31] & 0xff);

                int fatWeight = ((returnData[32] & 0xff) * 16777216) + ((returnData[33] & 0xff) * 65536)
                        + ((returnData[34] & 0xff) * 256) + (returnData[35] & 0xff);

                // As in parseMeasureRecordsHR, visceral fat and body age are read from
                // BodyFitManager only after setBasicInfo has stored this measurement.
                BodyFitManager.instance().setBasicInfo(sex, age, height, weightKg, fatWeight);
                String visceralFatLevel = BodyFitManager.instance().getHtVFAL();
                String bodyAge = BodyFitManager.instance().getHtBodyAge();

                // BMI is computed from weight and height, as in parseMeasureRecordsHR, because
                // this layout carries no BMI field.
                float heightM = height / 100.0f;
                float bodyMassIndex = (weightKg / (heightM * heightM));

                if (isVersion500(hardwareVersion)) {
                    if (bodyMassIndex <= 18.4) {
                        bodyWater = bodyWater + 280;
                    } else if (bodyMassIndex > 18.4 && bodyMassIndex <= 24.9) {
                        bodyWater = bodyWater + 200;
                    } else if (bodyMassIndex >= 25 && bodyMassIndex <= 29.9) {
                        bodyWater = bodyWater + 50;
                    } else {
                        bodyWater = bodyWater - 50;
                    }
                }

                object.put("body_fit_percentage", bodyFat / 10.0f + "");
                object.put("muscle_mas", muscleMass / 10.0f + "");
                object.put("bone_salt_content", boneMass / 10.0f + "");
                object.put("body_water_rate", bodyWater / 10.0f + "");
                object.put("protein_rate", protein / 10.0f + "");

                object.put("visceral_fat_grade", visceralFatLevel);
                object.put("physical_age", bodyAge);
            }
            result.put("data_body_fat_result", object);
            insCallback.onNotify(mac, deviceType, "action_body_fat_result", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算idps获取到的长度
     */
    private int countStringLength(byte[] mytext, int startIndex) {
        // Counts bytes from startIndex until the first zero, stopping at 16. "ABC" followed by 0
        // gives 3. Twenty non-zero bytes give 16, because the check comes after the increment.
        // This keeps each IDPS field within its 16-byte slot.
        int count = 0;
        for (int i = startIndex; i < mytext.length; i++) {
            if (mytext[i] != 0) {
                count++;
            } else {
                break;
            }

            if (count > 15) {
                break;
            }
        }
        return count;
    }

    /**
     * Sends the error to SemaTextReporter with the code as text. Any exception is only printed, so
     * a reporting failure does not interrupt reply handling.
     */
    private void reportError(final int error_id, final String error_msg, final String error_key_path) {
        try {
            SemaTextReporter.getInstance().reportError(
                    mac,
                    deviceType,
                    error_id + "",
                    error_msg,
                    error_key_path
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ack frame is four bytes: header 0xA9, the acknowledged code, and two bytes left at zero.
     */
    private void sendAck(int cmd) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "ack");
        byte[] ack = new byte[3 + 1];
        ack[0] = (byte) 0xA9;
        ack[1] = (byte) cmd;
        protocol.packageData(mac, ack);
    }

    /**
     * Returns true only when the text contains a digit.digit.digit sequence and its first three
     * dot-separated parts, weighted as hundreds, tens and units, sum to 500. "5.0.0" gives 500 and
     * true; "1.0.2" gives 102 and false.
     */
    private boolean isVersion500(String version) {
        Pattern patter = Pattern.compile("\\d\\.\\d\\.\\d");
        Matcher matcher = patter.matcher(version);
        if (matcher.find()) {
            String[] split = version.split("\\.");
            int versionNumber = Integer.parseInt(split[0]) * 100
                    + Integer.parseInt(split[1]) * 10 + Integer.parseInt(split[2]);
            if (versionNumber == 500) {
                return true;
            }
        }
        return false;
    }
}
