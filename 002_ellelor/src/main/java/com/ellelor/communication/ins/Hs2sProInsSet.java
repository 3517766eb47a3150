/*
 * Builds 0xA9-tagged command frames for a measuring device, sends them through a BleCommProtocol2,
 * and turns the replies into JSON notifications for an InsCallback. Each public request method
 * fills a byte array, calls startTimeout with its command code and the reply codes it expects,
 * then calls protocol.packageData. Every reply comes back through haveNewData, which calls
 * stopTimeout for that code and dispatches on it. Some replies are answered with sendAck. History
 * and anonymous record downloads are paged: dataIndex, lastDataId and resultArray carry the
 * offset, the user ID and the collected records between one page's reply and the next request.
 * Connection setup goes identify(), then the 0xFB reply is deciphered and sent back, and 0xFD or
 * 0xFE ends the handshake.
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
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hs2sProInsSet extends IdentifyIns2 implements NewDataCallback {

    private String mac;
    private String type;
    private Context context;

    private BaseComm comm;
    private BaseCommCallback commCallback;
    private BaseCommProtocol protocol;
    private InsCallback insCallback;

    /**
     * Set by the 0x43 reply and cleared by the 0x44 reply; while it is false, 0x45 replies are
     * acknowledged but not reported.
     */
    private boolean heartRateMeasuring = false;

    // 离线数据相关
    private int dataIndex = 0;// 历史数据与匿名数据的分包偏移索引
    /**
     * Reset to "" when a history download ends, whether it completes or fails, so the next page
     * request always reuses the ID of the download in progress.
     */
    private String lastDataId = "";// 正在获取离线数据的用户ID
    /**
     * Replaced with a new array only when a request starts at offset 0, so every page of one
     * download adds to the same array.
     */
    private JSONArray resultArray = null;// 存放获取的所有离线数据的数组

    private String userName;

    /**
     * The protocol is created with this object as its data callback, so replies for the 0xA9 tag
     * arrive in haveNewData; the same objects are then handed to the base class through
     * setInsSetCallback.
     */
    public Hs2sProInsSet(String userName, BaseComm com1, Context context, String mac, String type,
                         BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.userName = userName;
        this.comm = com1;
        this.context = context;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        this.commCallback = baseCommCallback;
        protocol = new BleCommProtocol2(context, com1, mac, (byte) 0xA9, this);
        setInsSetCallback(insCallback, mac, type, com1, protocol, context);
    }

    public void identify() {
        // Expects 0xFB as the challenge, and 0xFD or 0xFE as the final outcome, which the 0xFB
        // case in haveNewData re-arms under 0xFC.
        startTimeout(0xFA, 4000L, new int[]{0xFB, 0xFD, 0xFE});
        protocol.packageData(mac, identify((byte) 0xa9));
    }

    /**
     * 获取基本信息
     */
    public void getDeviceInfo() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getDeviceInfo");
        // Current time in whole seconds; the loop below writes its low 32 bits big-endian, because
        // each shift is 24, 16, 8 and then 0 bits.
        long time = System.currentTimeMillis() / 1000;
        byte[] timeBytes = new byte[4];
        for (int i = 0; i < timeBytes.length; i++) {
            // Example: time 0x12345678 gives the bytes 0x12, 0x34, 0x56, 0x78.
            timeBytes[i] = (byte) (time >> (32 - 8 * (i + 1)) & 0xFF);
        }
        byte tb1 = timeBytes[0];
        byte tb2 = timeBytes[1];
        byte tb3 = timeBytes[2];
        byte tb4 = timeBytes[3];
        // Frame layout: the tag, command 0x10, then the 4-byte time, so the device receives the
        // phone's clock with each info request.
        byte[] returns = {(byte) 0xA9, 0x10, tb1, tb2, tb3, tb4};
        startTimeout(0x10, 4000L, new int[]{0x10});
        protocol.packageData(mac, returns);
    }

    /**
     * 获取电量信息
     */
    public void getBattery() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getBattery");
        byte[] returns = {(byte) 0xA9, 0x11};
        startTimeout(0x11, 4000L, new int[]{0x11});
        protocol.packageData(mac, returns);
    }

    /**
     * 设置单位
     * 
     * @param unit
     *            单位设置 1|2|3
     */
    public void setUnit(int unit) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "setUnit");
        // Byte 2 stays 0x00 for any unit other than 1, 2 or 3, and the frame is still sent with
        // that value.
        byte[] returns = {(byte) 0xA9, 0x12, 0x00};
        switch (unit) {
            case 1:
                returns[2] = (byte) 0x01;
                break;
            case 2:
                returns[2] = (byte) 0x02;
                break;
            case 3:
                returns[2] = (byte) 0x03;
                break;
            default:
                break;
        }
        startTimeout(0x12, 4000L, new int[]{0x12});
        protocol.packageData(mac, returns);
    }

    /**
     * 设置广播
     * 
     * @param broadcast
     *            广播值
     */
    public void setBroadcast(int broadcast) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "setBroadcast");
        // The cast keeps only the low 8 bits, so 257 is sent as 0x01.
        byte temp = (byte) broadcast;
        byte[] returns = {(byte) 0xA9, 0x13, temp};
        startTimeout(0x13, 4000L, new int[]{0x13});
        protocol.packageData(mac, returns);
    }

    /**
     * 改变BLE灯状态
     */
    public void setBleLight() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "setBleLight");
        byte[] returns = {(byte) 0xA9, 0x16};
        startTimeout(0x16, 4000L, new int[]{0x16});
        protocol.packageData(mac, returns);
    }

    /**
     * 获取所有用户信息
     */
    public void getUserInfo() {
        Log.p("Hs2sInsSet", Log.Level.INFO, "getUserInfo");
        byte[] returns = {(byte) 0xA9, 0x20};
        startTimeout(0x20, 4000L, new int[]{0x20});
        protocol.packageData(mac, returns);
    }

    /**
     * 新建或者更新单个用户信息
     */
    public void createOrUpdateUserInfo(String id, float weight, int gender,
                                       int age, int height, int impedance, int bodybuilding, int bodyForm) {
        // Frame layout: tag and command at 0–1, user ID at 2–17, seconds timestamp at 18–21,
        // weight at 22–23, then six one-byte fields at 24–29; the fixed offsets assume the ID
        // converts to at most 16 bytes.
        byte[] returns = new byte[30];
        returns[0] = (byte) 0xA9;
        returns[1] = 0x21;
        // An ID that converts to fewer than 16 bytes leaves the rest of the ID field zero.
        byte[] user_id_Byte = ByteBufferUtil.hexStringToByte(id);
        for (int i = 0; i < user_id_Byte.length; i++) {
            returns[2 + i] = user_id_Byte[i];
        }
        // 时间戳
        long time = System.currentTimeMillis() / 1000;
        byte[] timeBytes = new byte[4];
        for (int i = 0; i < timeBytes.length; i++) {
            timeBytes[i] = (byte) (time >> (32 - 8 * (i + 1)) & 0xFF);
        }
        returns[18] = timeBytes[0];
        returns[19] = timeBytes[1];
        returns[20] = timeBytes[2];
        returns[21] = timeBytes[3];

        // Weight goes as hundredths truncated to an int, so 70.5 becomes 7050.
        int w = (int) (weight * 100);
        byte[] w_Byte = ByteBufferUtil.intToBytes2(w);
        // If the converter returns fewer than two bytes, nothing is sent and no timeout is
        // started.
        if (w_Byte.length < 2)
            return;
        returns[22] = w_Byte[0];
        returns[23] = w_Byte[1];
        // Gender, impedance, bodybuilding and bodyForm are sent as flags: 0 stays 0 and any other
        // value becomes 1.
        returns[24] = (byte) (gender == 0 ? 0 : 1);
        // byteValue keeps the low 8 bits, so a height of 180 travels as 0xB4 and values above 255
        // wrap.
        returns[25] = new Integer(age).byteValue();
        returns[26] = new Integer(height).byteValue();
        returns[27] = (byte) (impedance == 0 ? 0 : 1);
        returns[28] = (byte) (bodybuilding == 0 ? 0 : 1);
        returns[29] = (byte) (bodyForm == 0 ? 0 : 1);
        // The reply to 0x21 is handled by handleCreateOrUpdateUserResult.
        startTimeout(0x21, 4000L, new int[]{0x21});
        protocol.packageData(mac, returns);
    }

    /**
     * 删除用户
     */
    public void deleteUserInfo(String id) {
        // Frame layout: tag, command 0x22, and the 16-byte user ID at 2–17.
        byte[] returns = new byte[18];
        returns[0] = (byte) 0xA9;
        returns[1] = 0x22;
        byte[] user_id_Byte = ByteBufferUtil.hexStringToByte(id);
        for (int i = 0; i < user_id_Byte.length; i++) {
            returns[2 + i] = user_id_Byte[i];
        }
        startTimeout(0x22, 4000L, new int[]{0x22});
        protocol.packageData(mac, returns);
    }

    /**
     * 指定游客用户
     */
    public void specifyTouristUsers() {
        // Sub-byte 0x00 selects the guest mode of command 0x23; specifyOnlineUsers sends 0x01 with
        // a user profile instead.
        byte[] returns = {(byte) 0xA9, 0x23, 0x00};
        startTimeout(0x23, 4000L, new int[]{0x23});
        protocol.packageData(mac, returns);
    }

    /**
     * 指定在线测量用户，需提供该用户的用户信息
     */
    public void specifyOnlineUsers(String id, float weight, int gender,
                                   int age, int height, int impedance, int bodybuilding,
                                   int bodyForm) {
        // Same field layout as createOrUpdateUserInfo, shifted one byte right by the 0x01 sub-byte
        // at index 2: ID at 3–18, time at 19–22, weight at 23–24, flags and sizes at 25–30.
        byte[] returns = new byte[31];
        returns[0] = (byte) 0xA9;
        returns[1] = (byte) 0x23;
        returns[2] = (byte) 0x01;

        byte[] user_id_Byte = ByteBufferUtil.hexStringToByte(id);
        for (int i = 0; i < user_id_Byte.length; i++) {
            returns[3 + i] = user_id_Byte[i];
        }
        // 时间戳
        long time = System.currentTimeMillis() / 1000;
        byte[] timeBytes = new byte[4];
        for (int i = 0; i < timeBytes.length; i++) {
            timeBytes[i] = (byte) (time >> (32 - 8 * (i + 1)) & 0xFF);
        }
        returns[19] = timeBytes[0];
        returns[20] = timeBytes[1];
        returns[21] = timeBytes[2];
        returns[22] = timeBytes[3];

        // Weight is written big-endian here by explicit shifts of 8 and 0 bits: 70.5 gives 7050 =
        // 0x1B8A, so 0x1B and then 0x8A.
        int w = (int) (weight * 100);
        byte[] w_Byte = new byte[2];
        for (int i = 0; i < w_Byte.length; i++) {
            w_Byte[i] = (byte) ((w >> ((16 - 8 * (i + 1))) & 0xFF));
        }
        returns[23] = w_Byte[0];
        returns[24] = w_Byte[1];
        returns[25] = (byte) (gender == 0 ? 0 : 1);
        returns[26] = new Integer(age).byteValue();
        returns[27] = new Integer(height).byteValue();
        returns[28] = (byte) (impedance == 0 ? 0 : 1);
        returns[29] = (byte) (bodybuilding == 0 ? 0 : 1);
        returns[30] = (byte) (bodyForm == 0 ? 0 : 1);

        // Besides the 0x23 acknowledgement, 0x40 and 0x41 are listed as replies to this request;
        // haveNewData reports them as real-time weight and final result.
        int[] timeoutCMDs = new int[3];
        timeoutCMDs[0] = 0x23;
        timeoutCMDs[1] = 0x40;
        timeoutCMDs[2] = 0x41;
        startTimeout(0x23, 4000L, timeoutCMDs);
        protocol.packageData(mac, returns);
    }

    /**
     * 获取拥有离线数据的用户信息
     */
    public void getOfflineDataCount(String... IDArray) {
        // Frame length is 3 plus 16 per ID; two IDs give 35 bytes, with the second ID starting at
        // index 19.
        byte[] returns = new byte[3 + IDArray.length * 16];
        returns[0] = (byte) 0xA9;
        returns[1] = 0x30;
        // Only the low 8 bits of the ID count are sent, so callers must pass fewer than 256 IDs
        // for the count to match the frame.
        returns[2] = (byte) IDArray.length;
        for (int i = 0; i < IDArray.length; i++) {
            byte[] user_id_Byte = ByteBufferUtil.hexStringToByte(IDArray[i]);
            for (int j = 0; j < user_id_Byte.length; j++) {
                // Each ID occupies its own 16-byte slot at 3 + i * 16; a shorter ID leaves the
                // tail of its slot zero.
                returns[3 + i * 16 + j] = user_id_Byte[j];
            }
        }

        startTimeout(0x30, 4000L, new int[]{0x30});
        protocol.packageData(mac, returns);
    }

    /**
     * 获取单个用户的离线数据
     */
    public void getOfflineData(String id) {
        // Offset 0 marks the start of a new download, so earlier results are discarded here;
        // follow-up pages called from handleHistoryData keep appending.
        if (0 == dataIndex) {
            resultArray = new JSONArray();
        }
        Log.p("Hs2sInsSet", Log.Level.INFO, "getOfflineData");
        byte[] returns = new byte[20];
        returns[0] = (byte) 0xA9;
        returns[1] = 0x31;
        byte[] user_id_Byte = ByteBufferUtil.hexStringToByte(id);
        for (int i = 0; i < user_id_Byte.length; i++) {
            returns[2 + i] = user_id_Byte[i];
        }
        // The current page offset goes in bytes 18–19; a converter result shorter than two bytes
        // aborts the request without sending.
        byte[] offSet = ByteBufferUtil.intToBytes2(dataIndex);
        if (offSet.length < 2)
            return;
        returns[18] = offSet[0];
        returns[19] = offSet[1];
        startTimeout(0x31, 4000L, new int[]{0x31});
        protocol.packageData(mac, returns);
        // Stored after sending so that handleHistoryData can request the next page for the same
        // user.
        this.lastDataId = id;
    }

    /**
     * 删除单个用户的全部离线数据
     */
    public void deleteOfflineData(String id) {
        // The log tag reads getOfflineData although this request deletes data.
        Log.p("Hs2sInsSet", Log.Level.INFO, "getOfflineData");
        byte[] returns = new byte[18];
        // Frame layout: tag, command 0x32, then the user ID written at a running index; the 0x32
        // reply is reported directly in haveNewData.
        int index = 0;
        returns[index++] = (byte) 0xA9;
        returns[index++] = 0x32;
        byte[] user_id_Byte = ByteBufferUtil.hexStringToByte(id);
        for (int i = 0; i < user_id_Byte.length; i++) {
            returns[index++] = user_id_Byte[i];
        }
        startTimeout(0x32, 4000L, new int[]{0x32});
        protocol.packageData(mac, returns);
    }

    /**
     * 获取拥有离线数据的匿名用户信息
     */
    public void getAnonymousDataCount() {
        byte[] returns = {(byte) 0xA9, 0x33};
        startTimeout(0x33, 4000L, new int[]{0x33});
        protocol.packageData(mac, returns);
    }

    /**
     * 获取匿名用户数据
     */
    public void getAnonymousData() {
        // Shares dataIndex and resultArray with the history download, so running both at once
        // would mix their offsets and records.
        if (0 == dataIndex) {
            resultArray = new JSONArray();
        }
        Log.p("Hs2sInsSet", Log.Level.INFO, "getAnonymousData", dataIndex);
        // Only the first four bytes are filled in (tag, command and the 2-byte offset); the
        // remaining bytes of the 20-byte frame stay zero.
        byte[] returns = new byte[20];
        int index = 0;
        returns[index++] = (byte) 0xA9;
        returns[index++] = 0x34;
        byte[] offSet = ByteBufferUtil.intToBytes2(dataIndex);
        if (offSet.length < 2)
            return;
        returns[index++] = offSet[0];
        returns[index++] = offSet[1];
        int[] timeoutCMDs = new int[2];
        timeoutCMDs[0] = 0x34;
        timeoutCMDs[1] = -76;
        startTimeout(0x34, 4000L, timeoutCMDs);
        protocol.packageData(mac, returns);
    }

    /**
     * 删除匿名用户数据
     */
    public void deleteAnonymousData() {
        byte[] returns = {(byte) 0xA9, 0x35};
        startTimeout(0x35, 4000L, new int[]{0x35});
        protocol.packageData(mac, returns);
    }

    /**
     * 设备恢复出厂设置
     */
    public void restoreFactorySettings() {
        byte[] returns = {(byte) 0xA9, 0x60};
        startTimeout(0x60, 4000L, new int[]{0x60});
        protocol.packageData(mac, returns);
    }

    /**
     * 开始测量心率
     */
    public void startHeartRateMode() {
        byte[] returns = {(byte) 0xA9, 0x43};
        startTimeout(0x43, 4000L, new int[]{0x43});
        protocol.packageData(mac, returns);
    }

    /**
     * 结束心率测量
     */
    public void stopHeartRateMode() {
        byte[] returns = {(byte) 0xA9, 0x44};
        startTimeout(0x44, 4000L, new int[]{0x44});
        protocol.packageData(mac, returns);
    }

    /**
     * UUID-based data is ignored by this class; all replies are handled in haveNewData.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] command) {}

    @Override
    public void haveNewData(int what, int stateId, byte[] data) {
        Log.p("Hs2sInsSet", Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), stateId,
                ByteBufferUtil.Bytes2HexString(data));
        // The timeout for this reply code is stopped before dispatch, including for unsolicited
        // codes that have no timeout.
        stopTimeout(what);
        // Most status cases read data[0] with no length check, so those replies must carry at
        // least one byte; codes not listed are ignored.
        switch (what) {
            case 0x10:
                handleDeviceInfo(data);
                break;
            case 0x11:
                handleBattery(data);
                break;
            case 0x20:
                handleUserInfo(data);
                break;
            case 0x12:
                insCallback.onNotify(mac, type, "action_set_unit_success", null);
                break;
            case 0x23:
                handleSpecifyUsersResult(data);
                break;
            case 0x21:
                handleCreateOrUpdateUserResult(data);
                break;
            case 0x22:
                handleDeleteUserResult(data);
                break;
            case 0x30:
                handleHistoryDataCount(data);
                break;
            case 0x31:
                handleHistoryData(data);
                break;
            case 0x32:
                // Status 0x00 is success, 0x01 failure and 0x02 unknown user; any other status is
                // reported without a describe field.
                JSONObject object_deleteHistoryData = new JSONObject();
                int status_deleteHistoryData = data[0] & 0xff;
                try {
                    object_deleteHistoryData.put("status", status_deleteHistoryData);
                    switch (status_deleteHistoryData) {
                        case 0x00:
                            object_deleteHistoryData.put("describe", "Successful");
                            break;
                        case 0x01:
                            object_deleteHistoryData.put("describe", "Fail");
                            break;
                        case 0x02:
                            object_deleteHistoryData.put("describe", "Fail,User does not exist");
                            break;
                    }
                    insCallback.onNotify(mac, type, "action_delete_history_data", object_deleteHistoryData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x33:
                handleAnonymousDataCount(data);
                break;
            case 0x34:
                handleAnonymousData(data);
                break;
            case 0x35:
                JSONObject object_deleteAnonymousData = new JSONObject();
                int status_deleteAnonymousData = data[0] & 0xff;
                try {
                    object_deleteAnonymousData.put("status", status_deleteAnonymousData);
                    switch (status_deleteAnonymousData) {
                        case 0x00:
                            object_deleteAnonymousData.put("describe", "Successful");
                            break;
                        case 0x01:
                            object_deleteAnonymousData.put("describe", "Fail");
                            break;
                    }
                    insCallback.onNotify(mac, type, "action_delete_anonymous_data", object_deleteAnonymousData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x40:
                // Real-time weight needs two bytes; a shorter frame is dropped silently with no
                // callback.
                if (data.length < 2) {
                    break;
                }
                JSONObject object_RT = new JSONObject();
                // Big-endian hundredths: 0x1B, 0x8A gives 7050, reported as 70.5.
                double w_RT = ((data[0] & 0xFF) * 256 + (data[1] & 0xFF)) / 100.0;
                try {
                    object_RT.put("weight", w_RT);
                    insCallback.onNotify(mac, type, "action_online_real_time_weight", object_RT.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x41:
                // A short result frame is still acknowledged so the device stops resending it, but
                // nothing is reported.
                if (data.length < 3) {
                    sendAck(0x41);
                    break;
                }
                JSONObject object_result = new JSONObject();
                int putInStatus = (data[0] & 0xFF);
                // Weight stays in hundredths here; the raw integer feeds the dataID and is divided
                // by 100 only for the weight field.
                int w_result = (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
                try {
                    object_result.put("dataID", ByteBufferUtil.getDataID(mac, w_result + "", ByteBufferUtil.getTs()));
                    object_result.put("status", putInStatus);
                    object_result.put("weight", w_result / 100.0);
                    insCallback.onNotify(mac, type, "action_online_result", object_result.toString());
                    StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The ack is sent after the callback and also after a JSON failure, so the device
                // is always answered once per result frame.
                sendAck(0x41);
                break;
            case 0x42:
                // An empty body-fat frame is acknowledged without a callback; otherwise byte 0 is
                // the status and the rest is one measurement record.
                if (data.length == 0) {
                    sendAck(0x42);
                    break;
                }
                try {
                    JSONObject object_bodyFat = new JSONObject();
                    int status_bodyFat = data[0] & 0xff;
                    object_bodyFat.put("status", status_bodyFat);
                    switch (status_bodyFat) {
                        case 0x00:
                            object_bodyFat.put("describe", "Measure Successful");
                            break;
                        case 0x01:
                            object_bodyFat.put("describe", "Measure Fail");
                            break;
                        case 0x02:
                            object_bodyFat.put("describe", "Can't measure body fat");
                            break;
                    }
                    // Strips the status byte so that parseMeasureData sees the record starting at
                    // its own flag byte.
                    byte[] bodyFatBytes = new byte[data.length - 1];
                    System.arraycopy(data, 1, bodyFatBytes, 0, data.length - 1);
                    // parseMeasureData returns null for records under 22 bytes, and putting null
                    // removes the key, so the JSON then lacks data_body_fat_result.
                    object_bodyFat.put("data_body_fat_result", (JSONObject) parseMeasureData(bodyFatBytes));
                    insCallback.onNotify(mac, type, "action_body_fat_result", object_bodyFat.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendAck(0x42);
                break;
            case 0x43:
                // Set for every 0x43 reply, even a failure status, so later 0x45 results are
                // reported until a 0x44 reply clears it.
                heartRateMeasuring = true;
                JSONObject object_heartRateStart = new JSONObject();
                int status_heartRateStart = data[0] & 0xff;
                try {
                    object_heartRateStart.put("status", status_heartRateStart);
                    switch (status_heartRateStart) {
                        case 0x00:
                            object_heartRateStart.put("describe", "Successful");
                            break;
                        case 0x01:
                            object_heartRateStart.put("describe", "Fail");
                            break;
                    }
                    insCallback.onNotify(mac, type, "action_start_heartrate_measure", object_heartRateStart.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x45:
                // Results that arrive while no measurement is marked active are acknowledged but
                // not passed on.
                if (heartRateMeasuring) {
                    handleStopHeartRateResult(data);
                }
                sendAck(0x45);
                break;
            case 0x47:
                handleHeartRateStatus(data);
                sendAck(0x47);
                break;
            case 0x48:
                sendAck(0x48);
                break;
            case 0x44:
                // Cleared for every 0x44 reply, whatever its status.
                heartRateMeasuring = false;
                JSONObject object_heartRateStop = new JSONObject();
                int status_heartRateStop = data[0] & 0xff;
                try {
                    object_heartRateStop.put("status", status_heartRateStop);
                    switch (status_heartRateStop) {
                        case 0x00:
                            object_heartRateStop.put("describe", "Successful");
                            break;
                        case 0x01:
                            object_heartRateStop.put("describe", "Fail");
                            break;
                    }
                    insCallback.onNotify(mac, type, "action_stop_heartrate_measure", object_heartRateStop.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x24:
                insCallback.onNotify(mac, type, "action_measure_finish_at_critical", null);
                sendAck(0x24);
                break;
            case 0x60:
                insCallback.onNotify(mac, type, "action_restore_factory_settings", null);
                break;
            // The error frame is acknowledged before it is reported; byte 0 is the error number
            // passed through unchanged.
            case 0x50:
                sendAck(0x50);
                JSONObject object_error = new JSONObject();
                int error_num = data[0] & 0xff;
                try {
                    object_error.put("error_num", error_num);
                    insCallback.onNotify(mac, type, "action_error", object_error.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // 0xFD ends the handshake successfully and reports a connection state change to the
            // comm callback.
            case 0xFD:
                commCallback.onConnectionStateChange(mac, type, 1, 0, null);
                break;
            case 0xFE:
                // 0xFE ends the handshake with a disconnect and an error report with id 1011.
                comm.disconnect();
                reportError(1011, "FE", "certification");
                break;
            case 0x16:
                insCallback.onNotify(mac, type, "action_set_ble_light", null);
                break;
            case 0x13:
                insCallback.onNotify(mac, type, "action_set_broadcast", null);
                break;

            // Second handshake step: the 0xFB challenge is run through deciphering and the result
            // is sent back, with 0xFD and 0xFE as the expected outcomes.
            case 0xFB:
                data = deciphering(data, type, (byte) 0xA9);
                int[] timeoutCMDs = new int[2];
                timeoutCMDs[0] = 0xFD;
                timeoutCMDs[1] = 0xFE;
                // Armed before sending so that a reply arriving quickly still finds the timeout in
                // place to stop.
                startTimeout(0xFC, 4000L, timeoutCMDs);
                protocol.packageData(mac, data);
                break;
        }
    }

    /**
     * 获取设备当前状态
     */
    private void handleDeviceInfo(byte[] data) {
        // The reply must hold at least 89 bytes: seven text fields at 0–85, then user count, unit
        // and battery at 86–88.
        if (data.length < 89)
            return;
        try {
            byte[] protocolenc = new byte[16];
            byte[] AccessoryNamebyte = new byte[16];
            byte[] fwrevbytes = new byte[3];
            byte[] hwrevbytes = new byte[3];
            byte[] mfnamebytes = new byte[16];
            byte[] modelnamebytes = new byte[16];
            byte[] serialnumbytes = new byte[16];

            System.arraycopy(data, 0, protocolenc, 0, 16);
            System.arraycopy(data, 16, AccessoryNamebyte, 0, 16);
            System.arraycopy(data, 32, fwrevbytes, 0, 3);
            System.arraycopy(data, 35, hwrevbytes, 0, 3);
            System.arraycopy(data, 38, mfnamebytes, 0, 16);
            System.arraycopy(data, 54, modelnamebytes, 0, 16);
            System.arraycopy(data, 70, serialnumbytes, 0, 16);

            String protocolenc_string = new String(protocolenc, "UTF-8");
            String AccessoryName_string = new String(AccessoryNamebyte, "UTF-8");
            // Each version byte is printed as a character, so the bytes '1', '0', '2' become
            // "1.0.2".
            String fwrev_string = String.format("%c.%c.%c", fwrevbytes[0], fwrevbytes[1], fwrevbytes[2]);
            String hwrev_string = String.format("%c.%c.%c", hwrevbytes[0], hwrevbytes[1], hwrevbytes[2]);
            String mfname_string = new String(mfnamebytes, "UTF-8");
            String modelname_string = new String(modelnamebytes, "UTF-8");
            String serialnum_string = new String(serialnumbytes, "UTF-8");

            // Identity strings go out as a broadcast limited to this app's package, while the
            // counts below go through the callback.
            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolenc_string);
            intent.putExtra("accessoryname", AccessoryName_string);
            intent.putExtra("firmwareversion", fwrev_string);
            intent.putExtra("hardwareversion", hwrev_string);
            intent.putExtra("manufacture", mfname_string);
            intent.putExtra("modenumber", modelname_string);
            intent.putExtra("serialnumber", serialnum_string);
            intent.putExtra("type", type);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // These three bytes follow the text fields and are read as unsigned values.
            int user_count = data[86] & 0xFF;
            int unit_cur = data[87] & 0xFF;
            int battery = data[88] & 0xFF;

            JSONObject object = new JSONObject();
            try {
                object.put("user_count", user_count);
                object.put("unit_current", unit_cur);
                object.put("battery", battery);
                insCallback.onNotify(mac, type, "action_get_device_info", object.toString());
                Log.p("Hs2sInsSet", Log.Level.INFO, "message", object.toString());
            } catch (JSONException e) {
                Log.p("Hs2sInsSet", Log.Level.WARN, "Exception", e.getMessage());
            }

        } catch (Exception e) {
            Log.p("Hs2sInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * 获取设备电量
     */
    private void handleBattery(byte[] data) {
        // Reads byte 0 as unsigned; the reply must hold at least one byte.
        int battery = data[0] & 0xFF;
        // Zero and anything above 100 are reported as 100, so callers only see values from 1 to
        // 100.
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("battery", battery);
            insCallback.onNotify(mac, type, "battery_hs", object.toString());
        } catch (JSONException e) {
            Log.p("Hs2sInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * 获取配置在设备上的用户信息
     */
    private void handleUserInfo(byte[] data) {
        // Byte 0 is the user count, and each user takes 28 bytes after it.
        int user_info_count = data[0] & 0xFF;
        JSONObject object = new JSONObject();
        JSONArray arrayRepay = new JSONArray();
        // The length must match exactly: two users need 2 * 28 + 1 = 57 bytes; otherwise the count
        // is reported as 0.
        if (data.length != user_info_count * 28 + 1) {
            try {
                object.put("user_info_count", 0);
                // Putting null removes the key, so in the mismatch case the JSON has no
                // user_info_array.
                object.put("user_info_array", null);
                insCallback.onNotify(mac, type, "action_get_user_info", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            for (int i = 0; i < user_info_count; i++) {
                byte[] user_id_Byte = new byte[16];
                // Record i starts at i * 28 + 1; its first 16 bytes are the user ID, converted to
                // a hex string.
                for (int j = 0; j < user_id_Byte.length; j++) {
                    user_id_Byte[j] = data[i * 28 + j + 1];
                }
                String user_id = ByteBufferUtil.Bytes2HexString(user_id_Byte);
                // Creation time is four big-endian bytes in seconds, built with long multipliers
                // so the top byte cannot overflow an int.
                long create_time = (data[i * 28 + 17] & 0xFF) * 16777216L + (data[i * 28 + 18] & 0xFF) * 65536L
                        + (data[i * 28 + 19] & 0xFF) * 256L + (data[i * 28 + 20] & 0xFF);
                // Weight is two big-endian bytes in hundredths: 0x1B8A gives 70.5.
                int weight_int = (data[i * 28 + 21] & 0xFF) * 256 + (data[i * 28 + 22] & 0xFF);
                float weight = weight_int / 100f;
                int gender = data[i * 28 + 23] & 0xFF;
                // Age is kept as a signed byte, so a stored value above 127 comes out negative in
                // the JSON.
                byte age = data[i * 28 + 24];
                int height = data[i * 28 + 25] & 0xFF;
                int impedance = data[i * 28 + 26] & 0xFF;
                int body_building = data[i * 28 + 27] & 0xFF;

                JSONObject objectArray = new JSONObject();
                try {
                    objectArray.put("user_id", user_id);
                    objectArray.put("create_time", create_time);
                    // Weight is stored as a string built from the float, while the other fields
                    // stay numbers.
                    objectArray.put("weight", weight + "");
                    objectArray.put("gender", gender);
                    objectArray.put("age", age);
                    objectArray.put("height", height);
                    objectArray.put("impedance", impedance);
                    objectArray.put("body_building", body_building);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arrayRepay.put(objectArray);

            }
            try {
                object.put("user_info_count", user_info_count);
                object.put("user_info_array", arrayRepay);
                insCallback.onNotify(mac, type, "action_get_user_info", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 创建与更新用户
     */
    private void handleCreateOrUpdateUserResult(byte[] data) {
        JSONObject object = new JSONObject();
        // Status 0x02 means the device already holds its limit of users; other unknown statuses
        // get no describe field.
        int status = data[0] & 0xff;
        try {
            object.put("status", status);

            switch (status) {
                case 0x00:
                    object.put("describe", "Successful");
                    break;
                case 0x01:
                    object.put("describe", "Fail");
                    break;
                case 0x02:
                    object.put("describe", "Fail,more than 8 users");
                    break;
            }
            insCallback.onNotify(mac, type, "action_create_or_update_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除用户
     */
    private void handleDeleteUserResult(byte[] data) {
        JSONObject object = new JSONObject();
        // Same status scheme as the 0x32 reply: 0x02 means the user ID was not found.
        int status = data[0] & 0xff;
        try {
            object.put("status", status);

            switch (status) {
                case 0x00:
                    object.put("describe", "Successful");
                    break;
                case 0x01:
                    object.put("describe", "Fail");
                    break;
                case 0x02:
                    object.put("describe", "Fail,User does not exist");
                    break;
            }
            insCallback.onNotify(mac, type, "action_delete_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户
     */
    private void handleSpecifyUsersResult(byte[] data) {
        JSONObject object = new JSONObject();
        // Handles the 0x23 acknowledgement for both guest and online user selection, since both
        // use that command code.
        int status = data[0] & 0xff;
        try {
            object.put("status", status);

            switch (status) {
                case 0x00:
                    object.put("describe", "Successful");
                    break;
                case 0x01:
                    object.put("describe", "Fail");
                    break;
            }
            insCallback.onNotify(mac, type, "action_specify_users", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取历史数据数量
     */
    private void handleHistoryDataCount(byte[] data) {
        // Needs three bytes; the count is the big-endian value in bytes 1–2, and byte 0 is not
        // reported.
        if (data.length < 3) {
            return;
        }
        JSONObject object = new JSONObject();
        int user_id = data[0] & 0xFF;
        int data_count = (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
        try {
            object.put("history_data_count", data_count);
            insCallback.onNotify(mac, type, "action_history_data_num", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过测量得到的数据是否存在问题，以及是否为体脂数据
     */
    private Object parseMeasureData(byte[] data) {
        // Base record layout (22 bytes): flag, weight, four impedances, user number, gender, age,
        // height, 4-byte time, a time flag, bodybuilding flag and impedance error byte.
        if (data.length < 22) {
            return null;
        }
        try {
            int isbodyfat = data[0] & 0xFF;
            // Weight in hundredths, big-endian: 0x1B, 0x8A gives 70.5.
            float w = ((data[1] & 0xFF) * 256 + (data[2] & 0xFF)) / 100f;
            int imp_0k = (data[3] & 0xFF) * 256 + (data[4] & 0xFF);
            int imp_1k = (data[5] & 0xFF) * 256 + (data[6] & 0xFF);
            int imp_50k = (data[7] & 0xFF) * 256 + (data[8] & 0xFF);
            int imp_100k = (data[9] & 0xFF) * 256 + (data[10] & 0xFF);
            // The four impedance values go into an array in a fixed order, each wrapped in its own
            // object under the key impedance.
            JSONArray ary = new JSONArray();
            JSONObject imp_0k_obj = new JSONObject();
            imp_0k_obj.put("impedance", imp_0k);
            JSONObject imp_1k_obj = new JSONObject();
            imp_1k_obj.put("impedance", imp_1k);
            JSONObject imp_50k_obj = new JSONObject();
            imp_50k_obj.put("impedance", imp_50k);
            JSONObject imp_100k_obj = new JSONObject();
            imp_100k_obj.put("impedance", imp_100k);
            ary.put(imp_0k_obj);
            ary.put(imp_1k_obj);
            ary.put(imp_50k_obj);
            ary.put(imp_100k_obj);
            int user_num = data[11] & 0xFF;
            int gender = data[12] & 0xFF;
            int age = data[13] & 0xFF;
            int height = data[14] & 0xFF;
            // Measurement time is four big-endian bytes, built with long multipliers so values
            // with the top bit set stay positive.
            long data_time = (data[15] & 0xFF) * 16777216L + (data[16] & 0xFF) * 65536L + (data[17] & 0xFF) * 256L
                    + (data[18] & 0xFF);
            int right_time = data[19] & 0xFF;
            int body_building = data[20] & 0xFF;
            int impedance_errors = data[21] & 0xFF;

            // The dataID is derived from the MAC, the weight as text and the device timestamp, so
            // records taken at different moments get different IDs.
            String dataID = ByteBufferUtil.getDataID(mac, w + "", data_time);
            JSONObject object = new JSONObject();
            object.put("dataID", dataID);
            object.put("weight", w);
            object.put("impedance", ary);
            object.put("user_num", user_num);
            object.put("gender", gender);
            object.put("age", age);
            object.put("height", height);
            object.put("measure_time", data_time);
            object.put("right_time", right_time);
            object.put("body_building", body_building);
            object.put("instruction_type", isbodyfat);
            object.put("data_impedance_errors", impedance_errors);
            // 当为体脂数据时返回体脂相关信息
            if (isbodyfat == 0x01 && data.length >= 35) {
                int bfp = (data[22] & 0xFF) * 256 + (data[23] & 0xFF);
                int mus = (data[24] & 0xFF) * 256 + (data[25] & 0xFF);
                int bon = data[26] & 0xFF;
                int bwp = (data[27] & 0xFF) * 256 + (data[28] & 0xFF);
                int ptp = (data[29] & 0xFF) * 256 + (data[30] & 0xFF);
                // Uses int multipliers, so a top byte of 0x80 or more gives a negative value.
                int impedanceEncrypt = (data[31] & 0xFF) * 16777216 + (data[32] & 0xFF) * 65536 + (data[33] & 0xFF) * 256
                        + (data[34] & 0xFF);
                // These values are tenths sent as strings: 253 becomes "25.3".
                object.put("body_fit_percentage", bfp / 10f + "");
                object.put("muscle_mas", mus / 10f + "");
                object.put("bone_salt_content", bon / 10f + "");
                object.put("body_water_rate", bwp / 10f + "");
                object.put("protein_rate", ptp / 10f + "");
                object.put("impedanceEncrypt", impedanceEncrypt);
            }
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析历史数据
     */
    private void handleHistoryData(byte[] data) {
        // A frame shorter than four bytes has no room for a count, records and the trailing flag,
        // so the download is abandoned and its state reset.
        if (data.length < 4) {
            lastDataId = "";
            dataIndex = 0;
            insCallback.onNotify(mac, type, "action_error", null);
            return;
        }
        int user_id = data[0] & 0xFF;
        user_id = data[1] & 0xFF;

        // Byte 2 is the record count for this page, records begin at index 3, and the last byte is
        // the more-data flag.
        int data_num = data[2] & 0xFF;
        parseHistoryRecords(data, 3);

        // The next offset advances by the count the device reported, not by the number of records
        // actually parsed.
        dataIndex += data_num;
        // 0x01 requests the next page with the saved user ID, 0x00 delivers all collected records
        // and resets, and any other value reports an error and resets.
        int hasMore = data[data.length - 1] & 0xFF;
        if (hasMore == 0x01)// 有剩余数据
        {
            getOfflineData(lastDataId);
        } else if (hasMore == 0x00)// 已获取完全部的历史数据
        {
            lastDataId = "";
            dataIndex = 0;
            insCallback.onNotify(mac, type, "action_history_data", resultArray.toString());
        } else {
            lastDataId = "";
            dataIndex = 0;
            insCallback.onNotify(mac, type, "action_error", null);
        }
    }

    /**
     * 逐条解析
     */
    private void parseHistoryRecords(byte[] data, int startIndex) {
        int index = startIndex;
        // The bound stops before the last byte, which is the more-data flag and not part of any
        // record.
        while (index < data.length - 1) {
            JSONObject measureData = null;
            int size = 0;
            // A zero flag byte marks a 22-byte plain record; any other value marks a 35-byte
            // body-fat record.
            if (data[index] == 0) {
                size = 22;
            } else {
                size = 35;
            }
            // A record that would overlap the flag byte ends parsing. Example: 61 bytes holding a
            // 22-byte record at 3 and a 35-byte record at 25 parse both, since 25 + 35 = 60 ≤ 60.
            if (index + size > data.length - 1) {
                break;
            }
            byte[] dataBytes = new byte[size];
            System.arraycopy(data, index, dataBytes, 0, dataBytes.length);
            measureData = (JSONObject) parseMeasureData(dataBytes);
            resultArray.put(measureData);
            index += dataBytes.length;
        }
    }

    /**
     * 获取匿名数量
     */
    private void handleAnonymousDataCount(byte[] data) {
        // Needs two bytes holding a big-endian count; a shorter frame gets no callback.
        if (data.length < 2) {
            return;
        }
        JSONObject object = new JSONObject();
        int anonymous_data_count = (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
        try {
            object.put("anonymous_data_count", anonymous_data_count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, type, "action_anonymous_data_num", object.toString());
    }

    /**
     * 解析匿名数据
     */
    private void handleAnonymousData(byte[] data) {
        // Unlike the history path, only dataIndex is reset here because the anonymous download
        // keeps no user ID.
        if (data.length < 4) {
            dataIndex = 0;
            insCallback.onNotify(mac, type, "action_error", null);
            return;
        }
        int user_id = data[0] & 0xFF;
        user_id = data[1] & 0xFF;

        int data_num = data[2] & 0xFF;
        parseAnonymousRecords(data, 3);

        // Advances the shared offset by the device's count and then uses the same flag rule as the
        // history path: 0x01 fetches more, 0x00 delivers and resets, other values are errors.
        dataIndex += data_num;
        int hasMore = data[data.length - 1] & 0xFF;
        if (hasMore == 0x01)// 有剩余数据
        {
            getAnonymousData();
        } else if (hasMore == 0x00)// 已获取完全部的匿名数据
        {
            dataIndex = 0;
            insCallback.onNotify(mac, type, "action_anonymous_data", resultArray.toString());
        } else {
            dataIndex = 0;
            insCallback.onNotify(mac, type, "action_error", null);
        }
    }

    /**
     * 逐条解析
     */
    private void parseAnonymousRecords(byte[] data, int startIndex) {
        int index = startIndex;
        // Same sizing and bounds rules as parseHistoryRecords; only the per-record parser differs.
        while (index < data.length - 1) {
            JSONObject measureData = null;
            int size = 0;
            if (data[index] == 0) {
                size = 22;
            } else {
                size = 35;
            }
            if (index + size > data.length - 1) {
                break;
            }
            byte[] dataBytes = new byte[size];
            System.arraycopy(data, index, dataBytes, 0, dataBytes.length);
            // Anonymous records are reduced to weight, time and the time flag, with no user or
            // impedance fields.
            measureData = (JSONObject) parseOnlineData(dataBytes);
            resultArray.put(measureData);
            index += dataBytes.length;
        }
    }

    /**
     * 解析单条匿名数据
     */
    private Object parseOnlineData(byte[] data) {
        // Only bytes 1–2 and 15–19 are read, so 20 bytes are enough even for a 22-byte record.
        if (data.length < 20) {
            return null;
        }
        try {
            float w = ((data[1] & 0xFF) * 256 + (data[2] & 0xFF)) / 100f;
            long data_time = (data[15] & 0xFF) * 16777216L + (data[16] & 0xFF) * 65536L + (data[17] & 0xFF) * 256L
                    + (data[18] & 0xFF);
            int right_time = data[19] & 0xFF;
            String dataID = ByteBufferUtil.getDataID(mac, w + "", data_time);
            JSONObject object = new JSONObject();
            object.put("dataID", dataID);
            object.put("weight", w);
            object.put("measure_time", data_time);
            object.put("right_time", right_time);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 处理停止测量心率回复
     */
    private void handleStopHeartRateResult(byte[] data) {
        // Needs two bytes, status and heart rate; a shorter frame raises an index error that the
        // catch absorbs, so nothing is reported.
        try {
            int status = data[0] & 0xFF;
            int heartrate = data[1] & 0xFF;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            jsonObject.put("heartrate", heartrate);
            insCallback.onNotify(mac, type, "action_stop_heartrate_result", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理设备心率检测状态
     */
    private void handleHeartRateStatus(byte[] data) {
        try {
            // An empty frame is absorbed by the catch in the same way, leaving no callback.
            int status = data[0] & 0xFF;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            insCallback.onNotify(mac, type, "action_heartrate_measure_status", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the reporter so that a failure while reporting cannot escape into haveNewData's
     * handshake handling.
     */
    private void reportError(int error_id, String error_msg, String error_key_path) {
        try {
            SemaTextReporter.getInstance().reportError(mac, type, error_id + "", error_msg, error_key_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acks carry no timeout because the device sends no reply to them.
     */
    private void sendAck(int order) {
        Log.p("Hs2sInsSet", Log.Level.INFO, "ack");
        // Four-byte ack frame: the tag, the command being acknowledged, and two zero bytes.
        byte[] returns = new byte[4];
        returns[0] = (byte) 0xA9;
        returns[1] = (byte) order;
        protocol.packageData(mac, returns);
    }
}
