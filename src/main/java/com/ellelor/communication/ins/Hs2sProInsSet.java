/*
 * Drives one device that reports weight, impedance-based body composition and heart rate, over a
 * command and reply byte protocol. Each public method builds a raw frame that starts with
 * deviceType and a command ID, arms a 4000 ms timeout through the base class, and passes the frame
 * to the BleCommProtocol2 instance btcm. Replies and pushes from the device come back through
 * haveNewData, which stops the pending timeout, decodes the payload by command ID and reports a
 * JSON string through InsCallback.onNotify, answering push types with an ack frame. A connection
 * begins with identify: the device's 0xFB challenge is answered through deciphering, and the 0xFD
 * or 0xFE result either reports the connection or drops it. Offline and anonymous history are read
 * in pages that share the fields array and dataCurrentIndex. Each reply appends its records and
 * either requests the next page or emits the whole array, so only one paging run may be active at
 * a time.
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
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers not defined here, such as startTimeout, stopTimeout, identify, deciphering and
 * setInsSetCallback, come from IdentifyIns2 or its ancestors. Implementing NewDataCallback lets
 * btcm deliver every decoded device payload to haveNewData.
 */
public class Hs2sProInsSet extends IdentifyIns2 implements NewDataCallback {

    /**
     * This value is the first byte of every outgoing frame, including the acks. It is also passed
     * to BleCommProtocol2, identify and deciphering, so all of them work with the same device
     * code.
     */
    private static final byte deviceType = (byte) 0xA9;
    private static final String TAG = "Hs2sInsSet";

    private String mAddress = "";
    private String mType = "";
    private BaseComm mComm;

    private Context mContext;

    private InsCallback mInsCallback;
    private BaseCommCallback mBaseCommCallback;
    private BaseCommProtocol btcm;

    private String mUserName = "";

    /**
     * Set when the 0x43 start reply arrives and cleared by the 0x44 stop reply. While it is false,
     * 0x45 heart-rate pushes are acked but not decoded or reported.
     */
    private boolean isMeasuringHR = false;

    /**
     * Stores the link, address, type and both callbacks, then builds btcm with this object as its
     * data callback. That is why all traffic from the device ends up in haveNewData.
     */
    public Hs2sProInsSet(String userName, BaseComm mComm, Context mContext, String address, String
            type, BaseCommCallback mBaseCommCallback, InsCallback mInsCallback) {
        mUserName = userName;
        this.mComm = mComm;
        this.mContext = mContext;
        this.mAddress = address;
        this.mType = type;
        this.mInsCallback = mInsCallback;

        this.mBaseCommCallback = mBaseCommCallback;

        // btcm must exist before setInsSetCallback runs, because it is one of the arguments handed
        // to the base class.
        btcm = new BleCommProtocol2(mContext, mComm, mAddress, deviceType, this);

        // Gives the base class the callback, address, type, comm link, btcm and context that its
        // timeout and identify helpers work with.
        setInsSetCallback(mInsCallback, mAddress, mType, mComm, btcm, mContext);
    }

    /**
     * Starts the authentication handshake. The timeout is keyed 0xFA and lists 0xFB, 0xFD and
     * 0xFE, the reply types haveNewData may then receive and pass to stopTimeout. A 0xFB reply
     * continues the exchange in haveNewData.
     */
    public void identify() {
        startTimeout(0xFA, 4000L, 0xFB, 0xFD, 0xFE);
        btcm.packageData(mAddress, identify(deviceType));
    }

    /**
     * Get device information <br>
     */
    public void getDeviceInfo() {
        // Sends a 6-byte frame made of deviceType, 0x10 and the current time in whole seconds as
        // four big-endian bytes. The 0x10 reply is decoded by analyzeDeviceInfo.
        Log.p(TAG, Log.Level.INFO, "getDeviceInfo");

        byte[] returnCommand = new byte[6];
        byte commandID = 0x10;
        //发送协议当前时间
        Long timeStamp = (System.currentTimeMillis()) / 1000;

        byte[] commandData = new byte[4];
        int k;
        // Takes the low 32 bits of the seconds value, most significant byte first, using shifts of
        // 24, 16, 8 and 0. For example, 0x12345678 becomes 12 34 56 78.
        for (k = 0; k < 4; k++) {
            int offset = 32 - (k + 1) * 8;
            commandData[k] = (byte) ((timeStamp >> offset) & 0xff);
        }

        if (commandData.length < 4) {
            return;
        }

        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        returnCommand[2] = commandData[0];
        returnCommand[3] = commandData[1];
        returnCommand[4] = commandData[2];
        returnCommand[5] = commandData[3];

        // The same pattern is used by every request below: a 4000 ms timeout keyed by the command
        // ID, followed by the IDs of the expected replies, and then the frame is handed to btcm
        // for this address.
        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * 获取电量<br>
     */
    public void getBattery() {
        // Sends a 2-byte frame. The 0x11 reply is decoded by analyzeBattery, which reports
        // "battery_hs".
        Log.p(TAG, Log.Level.INFO, "getBattery");

        byte[] returnCommand = new byte[2];
        byte commandID = 0x11;//发指令帧
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);//超时处理发

        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * 设置单位<br>
     */
    public void setUnit(int unitType) {
        Log.p(TAG, Log.Level.INFO, "setUnit");
        byte[] returnCommand = new byte[3];
        byte commandID = 0x12;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        // Only unit values 1, 2 and 3 are written into byte 2. Any other value leaves that byte at
        // its default of zero, but the frame is still sent.
        switch (unitType) {
            case 1:
                returnCommand[2] = 1;//类型
                break;
            case 2:
                returnCommand[2] = 2;
                break;
            case 3:
                returnCommand[2] = 3;
                break;
            default:
                break;
        }

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * set broadcast<br>
     */
    public void setBroadcast(int type) {
        Log.p(TAG, Log.Level.INFO, "setBroadcast");
        byte[] returnCommand = new byte[3];
        byte commandID = 0x13;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        // The cast keeps only the low 8 bits of type, so 258 would be sent as 2.
        returnCommand[2] = (byte) type;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * set bluetooth indicator lights<br>
     */
    public void setBleLight() {
        // Sends a 2-byte frame with no parameters. haveNewData answers the 0x16 reply with
        // "action_set_ble_light".
        Log.p(TAG, Log.Level.INFO, "setBleLight");
        byte[] returnCommand = new byte[2];
        byte commandID = 0x16;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * get userinformation<br>
     */
    public void getUserInfo() {
        // Asks for the stored user list. The 0x20 reply is decoded by analyzeUserInfo as a count
        // byte followed by 28-byte user records.
        Log.p(TAG, Log.Level.INFO, "getUserInfo");

        byte[] returnCommand = new byte[2];
        byte commandID = 0x20;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * add/change userinformation<br>
     */
    public void createOrUpdateUserInfo(String userID, float weightKg, int male, int age, int height,
                                       int impedance, int bodyBuilding, int sportLevel) {
        // The 30-byte layout is: bytes 0-1 deviceType and 0x21, bytes 2-17 the user ID, bytes
        // 18-21 the time, bytes 22-23 the weight, then gender, age, height, impedance,
        // bodyBuilding and sportLevel in bytes 24-29.
        byte[] returnCommand = new byte[30];
        byte commandID = 0x21;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        // The decoded ID bytes are copied from index 2 onward. The fixed layout leaves 16 bytes
        // for them before the timestamp at index 18.
        byte[] commandData1 = ByteBufferUtil.hexStringToByte(userID);
        for (int k = 0; k < commandData1.length; k++) {
            returnCommand[k + 2] = commandData1[k];
        }

        // Writes the same big-endian seconds timestamp as getDeviceInfo, this time into bytes
        // 18-21.
        Long timeStamp = (System.currentTimeMillis()) / 1000;
        byte[] commandData2 = new byte[4];
        int l;
        for (l = 0; l < 4; l++) {
            int offset = 32 - (l + 1) * 8;
            commandData2[l] = (byte) ((timeStamp >> offset) & 0xff);
        }
        if (commandData2.length < 4) {
            return;
        }
        returnCommand[18] = commandData2[0];
        returnCommand[19] = commandData2[1];
        returnCommand[20] = commandData2[2];
        returnCommand[21] = commandData2[3];

        // The weight is scaled by 100 and truncated to an int, so 70.5 kg becomes 7050.
        // intToBytes2 then supplies the two bytes stored at 22-23.
        int temp = (int) (weightKg * 100);
        byte[] commandData3 = ByteBufferUtil.intToBytes2(temp);
        if (commandData3.length < 2) {
            return;
        }
        returnCommand[22] = commandData3[0];
        returnCommand[23] = commandData3[1];

        //性别
        if (male == 00) {
            returnCommand[24] = (byte) 0x00;
        } else {
            returnCommand[24] = (byte) 0x01;
        }

        // byteValue keeps only the low 8 bits, so an age of 300 would be sent as 44. Height is
        // handled the same way.
        Integer i = new Integer(age);
        returnCommand[25] = i.byteValue();//age

        Integer j = new Integer(height);
        returnCommand[26] = j.byteValue();//height

        if (impedance == 00) {
            returnCommand[27] = (byte) 0x00;
        } else {
            returnCommand[27] = (byte) 0x01;
        }

        if (bodyBuilding == 00) {
            returnCommand[28] = (byte) 0x00;
        } else {
            returnCommand[28] = (byte) 0x01;
        }

        if (sportLevel == 00) {
            returnCommand[29] = (byte) 0x00;
        } else {
            returnCommand[29] = (byte) 0x01;
        }
        // The 0x21 reply carries one status byte, which analyzeUserInfoCreateOrUpdate turns into
        // "action_create_or_update_user_info".
        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * delete userinformation<br>
     */
    public void deleteUserInfo(String userID) {
        // Sends an 18-byte frame made of deviceType, 0x22 and the user ID in bytes 2-17. The reply
        // is handled by analyzeUserInfoDelete.
        byte[] returnCommand = new byte[18];
        byte commandID = 0x22;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        byte[] commandData1 = ByteBufferUtil.hexStringToByte(userID);
        for (int k = 0; k < commandData1.length; k++) {
            returnCommand[k + 2] = commandData1[k];
        }

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Specify tourist user<br>
     */
    public void specifyTouristUsers() {
        // Shares command 0x23 with specifyOnlineUsers. Byte 2 selects the mode, and 0 with no
        // further data is sent here.
        byte[] returnCommand = new byte[3];
        byte commandID = 0x23;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        returnCommand[2] = 0x00;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Specify online user<br>
     */
    public void specifyOnlineUsers(String userID, float weightKg, int male, int age, int height,
                                   int impedance, int bodyBuilding, int sportLevel) {
        // Uses the same fields as createOrUpdateUserInfo, but each one is shifted one byte later
        // because byte 2 holds the mode flag 1. The ID is in bytes 3-18, the time in 19-22, the
        // weight in 23-24 and the flags up to byte 30.
        byte[] returnCommand = new byte[31];
        byte commandID = 0x23;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        returnCommand[2] = 0x01;
        byte[] commandData1 = ByteBufferUtil.hexStringToByte(userID);
        for (int k = 0; k < commandData1.length; k++) {
            returnCommand[k + 3] = commandData1[k];
        }


        // The seconds timestamp goes into bytes 19-22, most significant byte first.
        Long timeStamp = (System.currentTimeMillis()) / 1000;
        byte[] commandData2 = new byte[4];
        int l;
        for (l = 0; l < 4; l++) {
            int offset = 32 - (l + 1) * 8;
            commandData2[l] = (byte) ((timeStamp >> offset) & 0xff);
        }
        if (commandData2.length < 4) {
            return;
        }
        returnCommand[19] = commandData2[0];
        returnCommand[20] = commandData2[1];
        returnCommand[21] = commandData2[2];
        returnCommand[22] = commandData2[3];

        int temp = (int) (weightKg * 100);
        byte[] commandData3 = new byte[2];
        // Unlike createOrUpdateUserInfo, the weight bytes are built here with explicit shifts of 8
        // and 0, most significant first. For example, 7050 = 0x1B8A gives 1B then 8A.
        for (l = 0; l < 2; l++) {
            int offset = 16 - (l + 1) * 8;
            commandData3[l] = (byte) ((temp >> offset) & 0xff);
        }

        if (commandData3.length < 2) {
            return;
        }
        returnCommand[23] = commandData3[0];
        returnCommand[24] = commandData3[1];

        //性别
        if (male == 00) {
            returnCommand[25] = (byte) 0x00;
        } else {
            returnCommand[25] = (byte) 0x01;
        }

        Integer i = new Integer(age);
        returnCommand[26] = i.byteValue();//age

        Integer j = new Integer(height);
        returnCommand[27] = j.byteValue();//height

        if (impedance == 00) {
            returnCommand[28] = (byte) 0x00;
        } else {
            returnCommand[28] = (byte) 0x01;
        }

        if (bodyBuilding == 00) {
            returnCommand[29] = (byte) 0x00;
        } else {
            returnCommand[29] = (byte) 0x01;
        }

        if (sportLevel == 00) {
            returnCommand[30] = (byte) 0x00;
        } else {
            returnCommand[30] = (byte) 0x01;
        }


        // Besides the 0x23 status reply, the timeout also lists 0x40 and 0x41, the real-time
        // weight and final weight pushes that follow an online measurement.
        startTimeout(commandID, 4000L, commandID, 0x40, 0x41);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Get offline data count<br>
     */
    public void getOfflineDataCount(String... userID) {
        // The frame is 3 + 16n bytes: deviceType, 0x30, the count n, and then each user ID in its
        // own 16-byte slot starting at 3 + 16k. Two users give 35 bytes. With no arguments, only
        // the 3-byte header with count 0 is sent.
        int userCount = userID.length;

        byte[] returnCommand = new byte[3 + userCount * 16];
        byte commandID = 0x30;
        int k, l;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        returnCommand[2] = (byte) userCount;
        for (k = 0; k < userCount; k++) {
            byte[] commandData1 = ByteBufferUtil.hexStringToByte(userID[k]);
            for (l = 0; l < commandData1.length; l++) {
                returnCommand[3 + k * 16 + l] = commandData1[l];
            }
        }

        // The 0x30 reply is read by analyzeUserDataCount, which reports the 16-bit count found in
        // its bytes 1-2.
        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Holds the record index of the next page to request. It is shared by the offline and
     * anonymous paging loops and reset to 0 when either loop ends.
     */
    private int dataCurrentIndex = 0x00;

    /**
     * Get offline data <br>
     */
    public void getOfflineData(String userID) {
        // An index of 0 means a new paging run, so the shared result array is replaced. Later
        // pages, where the index is greater than 0, keep appending to the same array.
        if (dataCurrentIndex == 0x00) {
            array = new JSONArray();
        }

        Log.p(TAG, Log.Level.INFO, "getOfflineData");
        byte[] returnCommand = new byte[20];
        byte commandID = 0x31;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        // The ID fills bytes 2-17, and the current page index, as two bytes from intToBytes2, goes
        // into bytes 18-19 of the 20-byte frame.
        byte[] commandData1 = ByteBufferUtil.hexStringToByte(userID);
        for (int k = 0; k < commandData1.length; k++) {
            returnCommand[k + 2] = commandData1[k];
        }
        //index
        byte[] commandData3 = ByteBufferUtil.intToBytes2(dataCurrentIndex);
        if (commandData3.length < 2) {
            return;
        }
        returnCommand[18] = commandData3[0];
        returnCommand[19] = commandData3[1];
        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);//发指令帧，需响应

        // The ID is remembered so that analyzeOffLineData can request the next page for the same
        // user when the reply's last byte is 1.
        currentId = userID;
    }

    /**
     * Delete offline data<br>
     */
    public void deleteOfflineData(String userID) {
        // Sends an 18-byte frame of deviceType, 0x32 and the user ID. The 0x32 reply's status byte
        // is decoded inline in haveNewData.
        Log.p(TAG, Log.Level.INFO, "getOfflineData");
        byte[] returnCommand = new byte[18];
        byte commandID = 0x32;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        byte[] commandData1 = ByteBufferUtil.hexStringToByte(userID);
        for (int k = 0; k < commandData1.length; k++) {
            returnCommand[k + 2] = commandData1[k];
        }

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Get anonymous data count<br>
     */
    public void getAnonymousDataCount() {
        // Sends a 2-byte request. The 0x33 reply's 16-bit count is reported by
        // analyzeAnonymousDataCount.
        byte[] returnCommand = new byte[2];
        byte commandID = 0x33;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Get anonymous data<br>
     */
    public void getAnonymousData() {
        // Starts a new result array only on the first page, just as getOfflineData does. This is
        // why the two paging runs cannot overlap.
        if (dataCurrentIndex == 0x00) {
            array = new JSONArray();
        }

        Log.p(TAG, Log.Level.INFO, "getAnonymousData", dataCurrentIndex);

        byte[] returnCommand = new byte[20];
        byte commandID = 0x34;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;
        //index
        byte[] commandData2 = ByteBufferUtil.intToBytes2(dataCurrentIndex);
        if (commandData2.length < 2) {
            return;
        }
        returnCommand[2] = commandData2[0];
        returnCommand[3] = commandData2[1];
        // An extra ID, -76, is passed after the 0x34 reply ID in this timeout's list.
        startTimeout(commandID, 4000L, commandID, -76);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Delete anonymous data<br>
     */
    public void deleteAnonymousData() {
        // Sends a 2-byte frame. The 0x35 reply is decoded inline in haveNewData into
        // "action_delete_anonymous_data".
        byte[] returnCommand = new byte[2];
        byte commandID = 0x35;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Restore Factory Settings<br>
     */
    public void restoreFactorySettings() {
        // Sends a 2-byte frame. The 0x60 reply is reported as "action_restore_factory_settings"
        // with no payload.
        byte[] returnCommand = new byte[2];
        byte commandID = 0x60;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Start HeartRate Measure<br>
     */
    public void startHeartRateMode() {
        // The 0x43 reply sets isMeasuringHR. After that, 0x45 heart-rate pushes are decoded until
        // a 0x44 stop reply arrives.
        byte[] returnCommand = new byte[2];
        byte commandID = 0x43;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);

    }

    /**
     * Stop HeartRate Measure<br>
     */
    public void stopHeartRateMode() {
        // The 0x44 reply clears isMeasuringHR, which stops any further reporting of 0x45 pushes.
        byte[] returnCommand = new byte[2];
        byte commandID = 0x44;
        returnCommand[0] = deviceType;
        returnCommand[1] = commandID;

        startTimeout(commandID, 4000L, commandID);
        btcm.packageData(mAddress, returnCommand);

    }

    // return new data
    @Override
    public void haveNewData(final int dataType, final int dataLength, byte[] data) {
        // Every payload from btcm arrives here with its command ID. The method dispatches on that
        // ID to the matching decoder or to an inline handler, and IDs with no case are ignored.
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", dataType), dataLength,
                ByteBufferUtil.Bytes2HexString(data));


        // The timeout is stopped before dispatch, so even a reply that is too short to decode
        // still cancels the pending timeout for its type.
        stopTimeout(dataType);

        switch (dataType) {
            // This is the challenge step of authentication. The payload goes through deciphering
            // with mType and deviceType, and the result is sent back under a new 0xFC timeout that
            // waits for 0xFD or 0xFE.
            case 0xfb://认证指令：指令请求帧
            {
                byte[] command = deciphering(data, mType, deviceType);
                startTimeout(0xFC, 4000L, 0xFD, 0xFE);//发指令帧，需响应
                btcm.packageData(mAddress, command);//加密数据,需响应
            }
            break;

            // Authentication succeeded, so the connection is reported through the BaseCommCallback
            // with state argument 1.
            case 0xfd://认证指令：加密结果
                mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
                break;

            // Authentication failed. The link is dropped and error 1011 is posted through
            // uploadErrorInfo.
            case 0xfe://认证指令：加密错误
                mComm.disconnect();
                uploadErrorInfo(1011, "FE", "certification");
                break;

            case 0x10:
                analyzeDeviceInfo(data);
                break;

            case 0x11:
                analyzeBattery(data);//解析电量
                break;
            case 0x12:
                mInsCallback.onNotify(mAddress, mType, "action_set_unit_success", null);
                break;
            case 0x13://设置广播
                mInsCallback.onNotify(mAddress, mType, "action_set_broadcast", null);
                break;

            case 0x16:
                mInsCallback.onNotify(mAddress, mType, "action_set_ble_light", null);
                break;

            case 0x20:
                analyzeUserInfo(data);
                break;

            case 0x21:
                analyzeUserInfoCreateOrUpdate(data);//添加或修改用户信息
                break;

            case 0x22:
                analyzeUserInfoDelete(data);
                break;

            case 0x23:
                analyzeUserSpecify(data);
                break;

            // This is a device push rather than a reply. After the notification it is acknowledged
            // with ack(0x24), and 0x41, 0x42, 0x45, 0x47, 0x48 and 0x50 are acked the same way.
            case 0x24:
                mInsCallback.onNotify(mAddress, mType, "action_measure_finish_at_critical", null);
                ack(0x24);
                break;

            case 0x30://离线数据个数
                analyzeUserDataCount(data);
                break;

            case 0x31:
                analyzeOffLineData(data);
                break;

            case 0x32:
                // The status byte maps 0 to success, 1 to failure and 2 to a missing user. Other
                // values keep only "status", without "describe".
                if (!hasLength(data, 1)) {
                    break;
                }

                JSONObject objectDelete = new JSONObject();
                int statusDelete = data[0] & 0xff;
                try {
                    objectDelete.put("status", statusDelete);
                    switch (statusDelete) {
                        case 0:
                            objectDelete.put("describe", "Successful");
                            break;
                        case 1:
                            objectDelete.put("describe", "Fail");
                            break;
                        case 2:
                            objectDelete.put("describe", "Fail,User does not exist");
                            break;
                        default:
                            break;
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_delete_history_data", objectDelete.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case 0x33://匿名数据个数
                analyzeAnonymousDataCount(data);
                break;

            case 0x34://匿名用户数据
                analyzeAnonymousData(data);
                break;

            case 0x35:
                if (!hasLength(data, 1)) {
                    break;
                }
                JSONObject objectDeleteAnonymous = new JSONObject();
                int statusDeleteAnonymous = data[0] & 0xff;
                try {
                    objectDeleteAnonymous.put("status", statusDeleteAnonymous);
                    switch (statusDeleteAnonymous) {
                        case 0:
                            objectDeleteAnonymous.put("describe", "Successful");
                            break;
                        case 1:
                            objectDeleteAnonymous.put("describe", "Fail");
                            break;
                        default:
                            break;
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_delete_anonymous_data", objectDeleteAnonymous.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // The real-time weight is two big-endian bytes in hundredths of a kilogram. For
            // example, 1B 8A gives 7050, which is reported as 70.5.
            case 0x40:
                if (!hasLength(data, 2)) {
                    break;
                }
                JSONObject objectOnline = new JSONObject();
                int weightOnline = (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
                try {
                    objectOnline.put("weight", weightOnline / 100.0);
                    mInsCallback.onNotify(mAddress, mType, "action_online_real_time_weight", objectOnline.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 0x41:
                // A short payload is still acked, so the device gets its reply even when nothing
                // can be reported.
                if (!hasLength(data, 3)) {
                    ack(0x41);
                    break;
                }
                JSONObject object = new JSONObject();
                int status = data[0] & 0xff;
                int weight = (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
                try {
                    // The dataID is built from the address, the weight in hundredths as a string
                    // and the current time from getTs, not from a device timestamp.
                    long TS_ = ByteBufferUtil.getTs();
                    String dataID = ByteBufferUtil.getDataID(mAddress, weight + "", TS_);

                    object.put("dataID", dataID);
                    object.put("status", status);

                    object.put("weight", weight / 100.0);

                    mInsCallback
                            .onNotify(mAddress, mType, "action_online_result",
                                    object.toString());

                    // Each final weight result is also counted through StatisticalManager with
                    // category 1.
                    StatisticalManager.getInstance().statisticalPoint(1, null
                            , mType, mAddress);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ack(0x41);
                break;

            // The layout is one status byte followed by a body-fat record, which
            // analyzeBodyFatData decodes. The frame is acked whether the payload is short or
            // complete.
            case 0x42:
                if (!hasLength(data, 1)) {
                    ack(0x42);
                    break;
                }
                JSONObject objectBodyFat = new JSONObject();
                int statusBodyFat = data[0] & 0xFF;

                try {
                    objectBodyFat.put("status", statusBodyFat);
                    switch (statusBodyFat) {
                        case 0:
                            objectBodyFat.put("describe", "Measure Successful");
                            break;
                        case 1:
                            objectBodyFat.put("describe", "Measure Fail");
                            break;
                        case 2:
                            objectBodyFat.put("describe", "Can't measure body fat");
                            break;
                        default:
                            break;
                    }

                    // The status byte is dropped so that the record starts at index 0, which is
                    // where analyzeBodyFatData expects its type byte.
                    byte[] commandData = new byte[data.length - 1];
                    System.arraycopy(data, 1, commandData, 0, data.length - 1);

                    Object json = analyzeBodyFatData(commandData);
                    JSONObject jsonObject = (JSONObject) json;

                    // If the record was shorter than 22 bytes, analyzeBodyFatData returns null and
                    // this entry carries no usable result.
                    objectBodyFat.put("data_body_fat_result", jsonObject);

                    mInsCallback.onNotify(mAddress, mType, "action_body_fat_result", objectBodyFat.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ack(0x42);
                break;

            // The flag is set before the length check, so an empty 0x43 reply still enables
            // heart-rate reporting.
            case 0x43:
                isMeasuringHR = true;
                if (!hasLength(data, 1)) {
                    break;
                }

                JSONObject objectStartHr = new JSONObject();
                int statusStartHr = data[0] & 0xff;
                try {
                    objectStartHr.put("status", statusStartHr);
                    switch (statusStartHr) {
                        case 0:
                            objectStartHr.put("describe", "Successful");
                            break;
                        case 1:
                            objectStartHr.put("describe", "Fail");
                            break;
                        default:
                            break;
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_start_heartrate_measure", objectStartHr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 0x44:
                // The flag is cleared before the length check, so any 0x44 reply stops heart-rate
                // reporting, whatever its payload.
                isMeasuringHR = false;
                if (!hasLength(data, 1)) {
                    break;
                }

                JSONObject objectStopHr = new JSONObject();
                int statusStopHr = data[0] & 0xff;
                try {
                    objectStopHr.put("status", statusStopHr);
                    switch (statusStopHr) {
                        case 0:
                            objectStopHr.put("describe", "Successful");
                            break;
                        case 1:
                            objectStopHr.put("describe", "Fail");
                            break;
                        default:
                            break;
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_stop_heartrate_measure", objectStopHr.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 0x45:
                // Pushes that arrive outside a started measurement are dropped, but they are still
                // acknowledged.
                if (isMeasuringHR) analyzeHeartData(data);
                ack(0x45);
                break;

            case 0x60:
                mInsCallback.onNotify(mAddress, mType, "action_restore_factory_settings", null);
                break;

            case 0x47:
                analyzeHeartStatus(data);
                ack(0x47);
                break;

            case 0x48:
                ack(0x48);
                break;

            case 0x50://错误回报
            {
                // The error report is acknowledged first, so the ack is sent even when there is no
                // error number to read.
                ack(0x50);
                if (!hasLength(data, 1)) {
                    break;
                }
                JSONObject objectError = new JSONObject();
                int error_num = data[0] & 0xff;//错误编号
                try {
                    objectError.put("error_num", error_num);
                    mInsCallback.onNotify(mAddress, mType, "action_error", objectError.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            break;

        }
    }

    // return new data
    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {

    }

    /**
     * The reply must be at least 0x59 = 89 bytes, because the last field read is at index 88. A
     * shorter reply is ignored, so no broadcast or notification is sent.
     */
    private void analyzeDeviceInfo(byte[] returnData) {
        if (returnData.length < 0x59) {
            return;
        }


        byte[] protocolString = new byte[16];
        byte[] accessoryname = new byte[16];
        byte[] firmwareversion = new byte[3];
        byte[] hardwareversion = new byte[3];
        byte[] manufacture = new byte[16];
        byte[] modenumber = new byte[16];
        byte[] serialnumber = new byte[16];

        try {
            // The layout is: 0-15 protocol, 16-31 accessory name, 32-34 firmware, 35-37 hardware,
            // 38-53 manufacturer, 54-69 model and 70-85 serial. Bytes 86-88 hold the user count,
            // unit and battery.
            System.arraycopy(returnData, 0, protocolString, 0, protocolString.length);
            System.arraycopy(returnData, 0 + 16, accessoryname, 0, accessoryname.length);
            System.arraycopy(returnData, 0 + 32, firmwareversion, 0, firmwareversion.length);
            System.arraycopy(returnData, 0 + 35, hardwareversion, 0, hardwareversion.length);
            System.arraycopy(returnData, 0 + 38, manufacture, 0, manufacture.length);
            System.arraycopy(returnData, 0 + 54, modenumber, 0, modenumber.length);
            System.arraycopy(returnData, 0 + 70, serialnumber, 0, serialnumber.length);

            String strprotocolString = new String(protocolString, "UTF-8");
            String straccessoryname = new String(accessoryname, "UTF-8");
            // Each version byte is printed as a character, so bytes holding '1', '0' and '2' give
            // "1.0.2".
            String strfirmwareversion = String.format("%c.%c.%c", firmwareversion[0],
                    firmwareversion[1], firmwareversion[2]);
            String strhardwareversion = String.format("%c.%c.%c", hardwareversion[0],
                    hardwareversion[1], hardwareversion[2]);
            String strManufacture = new String(manufacture, "UTF-8");
            String strmodeNumber = new String(modenumber, "UTF-8");
            String strSerialnumber = new String(serialnumber, "UTF-8");

            // The text fields go out as a broadcast Intent. setPackage limits delivery to this
            // app's own package.
            Intent startsIntent = new Intent("msg.idps.");
            startsIntent.putExtra("protocolstring", strprotocolString);
            startsIntent.putExtra("accessoryname", straccessoryname);
            startsIntent.putExtra("firmwareversion", strfirmwareversion);
            startsIntent.putExtra("hardwareversion", strhardwareversion);
            startsIntent.putExtra("manufacture", strManufacture);
            startsIntent.putExtra("modenumber", strmodeNumber);
            startsIntent.putExtra("serialnumber", strSerialnumber);

            startsIntent.putExtra("type", mType);
            startsIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(startsIntent);

            // These three bytes are reported separately as "action_get_device_info" JSON after the
            // broadcast. An exception anywhere above skips both and is only logged.
            int userCount = returnData[0 + 86] & 0xff;
            int unit = returnData[0 + 87] & 0xff;
            int battery = returnData[0 + 88] & 0xff;//电量

            JSONObject object = new JSONObject();
            try {
                object.put("user_count", userCount);
                object.put("unit_current", unit);
                object.put("battery", battery);

                mInsCallback
                        .onNotify(mAddress, mType, "action_get_device_info", object.toString());
                Log.p(TAG, Log.Level.INFO, "message", object.toString());
            } catch (JSONException e) {
                Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
            }

        } catch (Exception e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Reads one byte as an unsigned percentage. A value of 0 or above 100 is reported as 100, so 0
     * or 150 both become 100, while 57 stays 57.
     */
    private void analyzeBattery(byte[] returnData) {
        if (!hasLength(returnData, 1)) {
            return;
        }
        int battery = returnData[0] & 0xff;//电量
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("battery", battery);
            mInsCallback
                    .onNotify(mAddress, mType, "battery_hs", object.toString());
        } catch (JSONException e) {
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * The payload is a count byte followed by one 28-byte record per user. Its length must be
     * exactly 1 + 28 × count, so two users need 57 bytes.
     */
    private void analyzeUserInfo(byte[] returnData) {
        if (!hasLength(returnData, 1)) {
            return;
        }
        int userCount = returnData[0] & 0xff;//用户数
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        int packageLength = 0x1C;
        // Any length mismatch is reported as "action_get_user_info" with a count of 0 instead of a
        // partial list.
        if (returnData.length != packageLength * userCount + 1) {
            try {
                object.put("user_info_count", 0);
                object.put("user_info_array", null);
                mInsCallback.onNotify(mAddress, mType, "action_get_user_info", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // Record i starts at 1 + 28i. Inside it, the ID is at 0-15, the creation time at 16-19,
        // the weight in hundredths at 20-21, then gender, age, height, impedance and bodyBuilding
        // at 22-26.
        for (int i = 0; i < userCount; i++) {
            byte[] data1 = new byte[16];
            for (int k = 0; k < 16; k++) {
                data1[k] = returnData[packageLength * i + k + 1];
            }
            String userID = ByteBufferUtil.Bytes2HexString(data1);

            // The four bytes form a big-endian unsigned seconds value. Because they are held in a
            // long, values at or above 2^31 stay positive.
            long firstDigit = returnData[packageLength * i + 16 + 1] & 0xFF;
            long secondDigit = returnData[packageLength * i + 16 + 2] & 0xFF;
            long thirdDigit = returnData[packageLength * i + 16 + 3] & 0xFF;
            long fourthDigit = returnData[packageLength * i + 16 + 4] & 0xFF;
            long creatTime = firstDigit * 256 * 256 * 256 + secondDigit * 256 * 256 + thirdDigit
                    * 256 + fourthDigit;


            float weight = ((returnData[packageLength * i + 21] & 0xFF) * 256 +
                    (returnData[packageLength * i + 22] & 0xFF)) / 100f;
            int gender = (returnData[packageLength * i + 23] & 0xFF);
            int age = returnData[packageLength * i + 24];
            int height = (returnData[packageLength * i + 25] & 0xFF);
            int impedance = (returnData[packageLength * i + 26] & 0xFF);
            int bodyBuilding = (returnData[packageLength * i + 27] & 0xFF);

            JSONObject object1 = new JSONObject();
            try {
                object1.put("user_id", userID);
                object1.put("create_time", creatTime);
                object1.put("weight", weight + "");
                object1.put("gender", gender);
                object1.put("age", age);
                object1.put("height", height);
                object1.put("impedance", impedance);
                object1.put("body_building", bodyBuilding);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object1);
        }

        try {
            object.put("user_info_count", userCount);
            object.put("user_info_array", array);

            mInsCallback.onNotify(mAddress, mType, "action_get_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the status byte of the 0x21 reply. Status 2 means the user limit of eight was
     * exceeded, while other unknown values carry no describe text.
     */
    private void analyzeUserInfoCreateOrUpdate(byte[] returnData) {
        if (!hasLength(returnData, 1)) {
            return;
        }
        JSONObject object = new JSONObject();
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
            mInsCallback.onNotify(mAddress, mType, "action_create_or_update_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the status byte of the 0x22 reply, where 2 means the user does not exist. The result
     * is reported as "action_delete_user_info".
     */
    private void analyzeUserInfoDelete(byte[] returnData) {
        if (!hasLength(returnData, 1)) {
            return;
        }
        JSONObject object = new JSONObject();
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
            mInsCallback.onNotify(mAddress, mType, "action_delete_user_info", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the status byte of the 0x23 reply, which covers both guest and online mode. Only 0
     * and 1 get describe text.
     */
    private void analyzeUserSpecify(byte[] returnData) {
        if (!hasLength(returnData, 1)) {
            return;
        }
        JSONObject object = new JSONObject();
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
                default:
                    break;
            }
            mInsCallback.onNotify(mAddress, mType, "action_specify_users", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * At least 3 bytes are needed, because the count is the big-endian pair in bytes 1-2. For
     * example, 00 0C gives 12, which is reported as "history_data_count".
     */
    private void analyzeUserDataCount(byte[] returnData) {
        JSONObject object = new JSONObject();
        if (!hasLength(returnData, 3)) {
            return;
        }
        int userCount = returnData[0] & 0xff;//个数
        int length = (returnData.length - 1) / 2;
        try {
            int dataCount = ((returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF));
            object.put("history_data_count", dataCount);

            mInsCallback.onNotify(mAddress, mType, "action_history_data_num", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * array collects the records across all pages of one offline or anonymous run. currentId holds
     * the user whose offline pages are still being requested.
     */
    private JSONArray array = null;
    private String currentId = "";

    /**
     * Decodes one record of at least 0x16 = 22 bytes. A shorter record gives null. Type 1 records
     * of 35 bytes or more also carry body-composition values.
     */
    private Object analyzeBodyFatData(byte[] commandData) {
        JSONObject object = null;
        if (!hasLength(commandData, 0x16)) {
            return null;
        }
        try {
            //------------------------指令类型---------------------------------------
            int type = commandData[0 + 0] & 0xFF;
            //-------------数据部分---------------------------------------------------
            float weight = ((commandData[0 + 1] & 0xFF) * 256 + (commandData[0 + 2] & 0xFF)) / 100f;

            // There are four big-endian impedance values at bytes 3-10. Each becomes one
            // {"impedance": n} object in the reported array.
            int impedance1 = (commandData[0 + 3] & 0xFF) * 256 + (commandData[0 + 4] & 0xFF);
            int impedance2 = (commandData[0 + 5] & 0xFF) * 256 + (commandData[0 + 6] & 0xFF);
            int impedance3 = (commandData[0 + 7] & 0xFF) * 256 + (commandData[0 + 8] & 0xFF);
            int impedance4 = (commandData[0 + 9] & 0xFF) * 256 + (commandData[0 + 10] & 0xFF);

            JSONArray array = new JSONArray();
            JSONObject object1 = new JSONObject();
            object1.put("impedance", impedance1);
            JSONObject object2 = new JSONObject();
            object2.put("impedance", impedance2);
            JSONObject object3 = new JSONObject();
            object3.put("impedance", impedance3);
            JSONObject object4 = new JSONObject();
            object4.put("impedance", impedance4);
            array.put(object1);array.put(object2);array.put(object3);array.put(object4);

            // Byte 11 is the user number and 12-14 are gender, age and height. Bytes 15-18 form a
            // big-endian seconds time, and 19-21 are the time-correct flag, the body-building flag
            // and the impedance error code.
            int number = commandData[0 + 11] & 0xFF;
            int gender = commandData[0 + 12] & 0xFF;
            int age = commandData[0 + 13] & 0xFF;
            int height = commandData[0 + 14] & 0xFF;

            long firstDigit = commandData[0 + 15] & 0xFF;
            long secondDigit = commandData[0 + 16] & 0xFF;
            long thirdDigit = commandData[0 + 17] & 0xFF;
            long fourthDigit = commandData[0 + 18] & 0xFF;
            long creatTime = firstDigit * 256 * 256 * 256 + secondDigit * 256 * 256 + thirdDigit
                    * 256 + fourthDigit;

            int timeCorrect = commandData[0 + 19] & 0xFF;
            int crowd = commandData[0 + 20] & 0xFF;
            int errorImpedance = commandData[0 + 21] & 0xFF;

            // The dataID uses the record's own measure time, so a record read again on a later
            // page gets the same ID.
            String dataID = ByteBufferUtil.getDataID(mAddress, weight + "", creatTime);

            object = new JSONObject();

            object.put("dataID", dataID);
            object.put("weight", weight);
            object.put("impedance", array);
            object.put("user_num", number);
            object.put("gender", gender);
            object.put("age", age);

            object.put("height", height);
            object.put("measure_time", creatTime);
            object.put("right_time", timeCorrect);
            object.put("body_building", crowd);
            object.put("instruction_type", type);
            object.put("data_impedance_errors", errorImpedance);

            // The extended fields need type 1 and at least 0x23 = 35 bytes, which covers bytes
            // 22-34. A type 1 record that is too short keeps only the basic fields.
            if (type == 1 && commandData.length >= 0x23) {
                int bodyFatPercentage = (commandData[0 + 22] & 0xFF) * 256 + (commandData[0 + 23] & 0xFF);
                int muscleMas = (commandData[0 + 24] & 0xFF) * 256 + (commandData[0 + 25] & 0xFF);
                int boneSaltContent = commandData[0 + 26] & 0xFF;
                int bodyWaterRate = (commandData[0 + 27] & 0xFF) * 256 + (commandData[0 + 28] & 0xFF);
                int proteinRate = (commandData[0 + 29] & 0xFF) * 256 + (commandData[0 + 30] & 0xFF);
                int footEncryptionImpedance = (commandData[0 + 31] & 0xFF) * 256 * 256 * 256 + (commandData[0 + 32] & 0xFF) * 256 * 256 + (commandData[0 + 33] & 0xFF) * 256 + (commandData[0 + 34] & 0xFF);

                // These values are sent as strings in tenths. For example, a body-fat field of 00
                // C8 = 200 becomes "20.0".
                object.put("body_fit_percentage", (bodyFatPercentage / 10f) + "");
                object.put("muscle_mas", (muscleMas / 10f) + "");
                object.put("bone_salt_content", (boneSaltContent / 10f) + "");
                object.put("body_water_rate", (bodyWaterRate / 10f) + "");
                object.put("protein_rate", (proteinRate / 10f) + "");
                object.put("impedanceEncrypt", footEncryptionImpedance);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    /**
     * Handles one offline page. Its layout is a 3-byte header in which byte 2 is the number of
     * records, then the records, then a final flag byte that says whether more pages follow.
     */
    private void analyzeOffLineData(byte[] returnData) {
        try {
            // A payload shorter than 4 bytes, or a missing array, ends the run. The user and index
            // are reset and "action_error" is reported.
            if (!hasLength(returnData, 4) || array == null) {
                currentId = "";
                dataCurrentIndex = 0;
                mInsCallback.onNotify(mAddress, mType, "action_error", null);
                return;
            }
            int dataCount = (((returnData[0] & 0xFF) * 256) + returnData[1]) & 0xFF;
            int CurrentCount = returnData[2] & 0xFF;
            int header = 0x03;

            // Adds this page's records to array before the index is advanced, so the next request
            // asks for the records that come after them.
            analyzeData(returnData, header);

            //继续获取离线数据
            dataCurrentIndex += CurrentCount;
            // With a flag of 1, getOfflineData is called again for currentId at the advanced
            // index. For example, after three records the next request sends index 3.
            int flag = returnData[returnData.length - 1] & 0xFF;


            if (flag == 1)//1继续发送指令
            {
                getOfflineData(currentId);
            } else if (flag == 0)//0无后续指令
            {
                // A flag of 0 means the last page has arrived. The state is reset and the whole
                // array is reported as "action_history_data".
                currentId = "";
                dataCurrentIndex = 0;
                mInsCallback.onNotify(mAddress, mType, "action_history_data", array.toString());
            } else//异常情况
            {
                currentId = "";
                dataCurrentIndex = 0;
                mInsCallback.onNotify(mAddress, mType, "action_error", null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the records from start up to, but not including, the trailing flag byte. The length is
     * chosen by each record's first byte: type 0 is 22 bytes and any other value is 35 bytes.
     */
    private void analyzeData(byte[] returnData, int start) throws JSONException {
        int length = 0;
        int i = start;
        while (i < returnData.length - 1) {
            int type = returnData[i];
            if (type == 0) {
                length = 0x16;
            } else {
                length = 0x23;
            }
            // A record that would run past the end stops the walk, and the partial bytes are
            // skipped. For example, with 3 header bytes, one 35-byte record and a flag byte, 39
            // bytes in all, one record is read and the loop ends at index 38.
            if (i + length > returnData.length) {
                break;
            }

            byte[] commandData = new byte[length];
            System.arraycopy(returnData, i, commandData, 0, commandData.length);
            i += length;

            Object temp = analyzeBodyFatData(commandData);
            JSONObject object = (JSONObject) temp;

            array.put(object);
        }
    }

    /**
     * Needs two bytes, read as a big-endian count. For example, 00 05 is reported as
     * "anonymous_data_count" 5.
     */
    private void analyzeAnonymousDataCount(byte[] returnData) {
        if (!hasLength(returnData, 2)) {
            return;
        }
        JSONObject object = new JSONObject();
        int dataCount = (returnData[0] & 0xFF) * 256 + (returnData[1] & 0xFF);
        try {
            object.put("anonymous_data_count", dataCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mInsCallback.onNotify(mAddress, mType, "action_anonymous_data_num", object.toString());
    }

    /**
     * Anonymous data is paged in the same way as offline data, but there is no user ID. The next
     * request therefore depends only on dataCurrentIndex.
     */
    private void analyzeAnonymousData(byte[] returnData) {
        try {
            // Because no user is involved, only the index is reset on failure and on completion,
            // and currentId is left alone.
            if (!hasLength(returnData, 4) || array == null) {
                dataCurrentIndex = 0;
                mInsCallback.onNotify(mAddress, mType, "action_error", null);
                return;
            }
            int dataCount = (((returnData[0] & 0xFF) * 256) + returnData[1]) & 0xFF;
            int CurrentCount = returnData[2] & 0xFF;
            int header = 0x03;

            analyzeAnonymousData(returnData, header);

            //继续获取匿名数据
            dataCurrentIndex += CurrentCount;
            // A flag of 1 requests the next page from the advanced index. A flag of 0 reports the
            // accumulated array as "action_anonymous_data", and any other value reports
            // "action_error".
            int flag = returnData[returnData.length - 1] & 0xFF;
            if (flag == 1)//1继续发送指令
            {
                getAnonymousData();
            } else if (flag == 0)//0无后续指令
            {
                dataCurrentIndex = 0;
                mInsCallback.onNotify(mAddress, mType, "action_anonymous_data", array.toString());
            } else//异常情况
            {
                dataCurrentIndex = 0;
                mInsCallback.onNotify(mAddress, mType, "action_error", null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same record framing as analyzeData, with 22 bytes for type 0 and 35 otherwise,
     * stopping before the trailing flag. Each record is decoded by analyzeAnonymousBodyFatData.
     */
    private void analyzeAnonymousData(byte[] returnData, int start) throws JSONException {
        int length = 0;
        int i = start;
        while (i < returnData.length - 1) {
            int type = returnData[i];
            if (type == 0) {
                length = 0x16;
            } else {
                length = 0x23;
            }
            if (i + length > returnData.length) {
                break;
            }

            byte[] commandData = new byte[length];
            System.arraycopy(returnData, i, commandData, 0, commandData.length);
            i += length;

            Object temp = analyzeAnonymousBodyFatData(commandData);
            JSONObject object = (JSONObject) temp;

            array.put(object);
        }
    }

    /**
     * Keeps only the weight from bytes 1-2, the measure time from bytes 15-18 and the time-correct
     * flag from byte 19. The dataID is derived from the weight and time, as for user records.
     */
    private Object analyzeAnonymousBodyFatData(byte[] commandData) {
        JSONObject object = null;
        try {

            //-------------数据部分---------------------------------------------------
            float weight = ((commandData[0 + 1] & 0xFF) * 256 + (commandData[0 + 2] & 0xFF)) / 100f;

            long firstDigit = commandData[0 + 15] & 0xFF;
            long secondDigit = commandData[0 + 16] & 0xFF;
            long thirdDigit = commandData[0 + 17] & 0xFF;
            long fourthDigit = commandData[0 + 18] & 0xFF;
            long creatTime = firstDigit * 256 * 256 * 256 + secondDigit * 256 * 256 + thirdDigit
                    * 256 + fourthDigit;

            int timeCorrect = commandData[0 + 19] & 0xFF;

            String dataID = ByteBufferUtil.getDataID(mAddress, weight + "", creatTime);

            object = new JSONObject();

            object.put("dataID", dataID);
            object.put("weight", weight);
            object.put("measure_time", creatTime);
            object.put("right_time", timeCorrect);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }

    /**
     * Byte 0 is the status and byte 1 is the heart rate. A payload shorter than 2 bytes throws
     * inside the try, which is caught, so nothing is reported.
     */
    private void analyzeHeartData(byte[] returnData) {
        try {
            int status = returnData[0] & 0xff;
            int heart = returnData[1] & 0xff;

            JSONObject object = new JSONObject();

            object.put("status", status);
            object.put("heartrate", heart);

            mInsCallback.onNotify(mAddress, mType, "action_stop_heartrate_result", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports byte 0 as the measurement status. An empty payload throws and is caught, so no
     * notification is sent.
     */
    private void analyzeHeartStatus(byte[] returnData) {
        try {
            int status = returnData[0] & 0xff;

            JSONObject object = new JSONObject();

            object.put("status", status);
            mInsCallback.onNotify(mAddress, mType, "action_heartrate_measure_status", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void analyzeHeartRealTime(byte[] returnData) {
        int id = returnData[0] & 0xff;

        JSONObject object = new JSONObject();

        try {
            int count = (returnData.length == 25) ? 8 : 16;
            JSONArray array = new JSONArray();
            for (int i = 0; i < count; i++) {
                int value = (returnData[i * 3 + 1] & 0xff) * 256 * 256 + (returnData[i * 3 + 2] & 0xff) * 256 + (returnData[i * 3 + 3] & 0xff);
                array.put(value);
            }
            object.put("package_id", id);
            object.put("heartrate_points", array);
            mInsCallback.onNotify(mAddress, mType, "action_heartrate_realtime_measure", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the error ID as a string, together with the message and key path, through the
     * SemaTextHttpsPost singleton. Any exception is swallowed, so a failed upload never interrupts
     * the disconnect path.
     */
    private void uploadErrorInfo(int error_id, String error_msg, String error_key_path) {
        try {
            SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, (error_id + ""), error_msg, error_key_path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns false for null, so callers can check a payload's length without a separate null
     * test.
     */
    private static boolean hasLength(byte[] data, int length) {
        return data != null && data.length >= length;
    }

    private void ack(int commandID, int status) {//回复，无需超时
        Log.p(TAG, Log.Level.INFO, "ack");

        byte[] returnCommand = new byte[4];
        returnCommand[0] = deviceType;
        returnCommand[1] = (byte) commandID;
        returnCommand[2] = (byte) status;
        btcm.packageData(mAddress, returnCommand);
    }

    /**
     * Sends a 4-byte frame of deviceType and the echoed command ID, followed by two zero bytes. No
     * timeout is armed, because the device sends no reply to an ack.
     */
    private void ack(int commandID) {//回复，无需超时
        Log.p(TAG, Log.Level.INFO, "ack");

        byte[] returnCommand = new byte[4];
        returnCommand[0] = deviceType;
        returnCommand[1] = (byte) commandID;
        btcm.packageData(mAddress, returnCommand);
    }

}
