/*
 * Runs a device authentication handshake and then drives a firmware upgrade over the link, framing
 * every message with a device-type byte and a command byte. identify sends a fresh random
 * challenge R1. deciphering takes the 52-byte reply and derives a key by encrypting the device ID
 * with a per-type key. It decrypts the returned R1 with that key and, on a match, answers with the
 * device's R2 encrypted under the same key. The upgrade runs query info, start, ready, block
 * transfer, and then finish or stop, and each outgoing command arms one shared timeout that
 * matching replies in haveNewDataForUpgrade cancel. The six-argument setInsSetCallback, setInfo
 * and setFirmWare must run first, because the send paths use the protocol, info bytes and blocks
 * they store.
 */
package com.ellelor.communication.ins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.control.UpDeviceControl;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyIns2 extends IdentifyInterface {

    private static final String TAG = "IdentifyIns2";
    // 上位机生成的随机数
    private byte[] R1 = new byte[16];
    /**
     * Holds the encrypted R1 taken from reply offsets 16 to 35; it is 20 bytes where R1 is 16, and
     * it is decrypted into R1_back for comparison.
     */
    private byte[] R1_stroke = new byte[20];
    private byte[] R1_back = new byte[16];

    // 下位机生成的随机数
    private byte[] R2 = new byte[16];
    /**
     * R2 encrypted with the derived key; this is the payload of the answer built in deciphering.
     */
    private byte[] R2_stroke = new byte[16];

    /**
     * Device ID from reply offsets 36 to 51; it is the plaintext that getKa encrypts to derive the
     * session key.
     */
    private byte[] deviceID = new byte[16];

    // 各设备的密钥（占位值）
    private byte[] Hs2sKey = new byte[16];
    /**
     * Per-type keys, chosen in getKa by exact match of the type string.
     */
    private byte[] Hs2sProKey = new byte[16];
    private byte[] Bg1sKey = new byte[16];
    private byte[] Bg1aKey = new byte[16];
    private byte[] PT3Key = new byte[16];
    private byte[] PO1Key = new byte[16];
    private byte[] BG5SKey = new byte[16];
    private byte[] KN550Key = new byte[16];
    private byte[] KD723Key = new byte[16];

    @Override
    public byte[] identify(byte btype) {
        // R1 is refilled on every call, so each handshake round compares against the newest
        // challenge only.
        byte[] command = setR1();
        // Frame is [btype, 0xFA, R1...], so a 16-byte R1 gives 18 bytes.
        byte[] returnCommand = new byte[command.length + 2];
        returnCommand[0] = btype;
        returnCommand[1] = (byte) 0xFA;
        for (int i = 2; i < returnCommand.length; i++) returnCommand[i] = command[i - 2];
        return returnCommand;
    }

    /**
     * Set by queryInformation; parsingDeviceInfo hands it the parsed info, including the resume
     * block number.
     */
    private DeviceInfoCallback mDeviceInfoCallback;

    private InsCallback mInsCallback;

    @Override
    public void setInsSetCallback(InsCallback insSet, String address, String type, BaseComm baseComms) {
        mInsCallback = insSet;
        mAddress = address;
        mType = type;
        baseComm = baseComms;
    }

    private byte[] setR1() {
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(R1);
        for (int i = 0; i < 16; i++) {
            // Each byte below zero is replaced by its negation before R1 is logged and returned.
            if (R1[i] < 0) {
                R1[i] = (byte) (0 - R1[i]);
            }
        }
        Log.v(TAG, "发送给下位机的  R1: " + ByteBufferUtil.Bytes2HexString(R1));
        return R1;
    }

    /**
     * 收到下位机发回的校验数据，进行校验操作
     *
     * @param command
     * @param type
     * @return
     */
    @Override
    public byte[] deciphering(byte[] command, String type, byte btype) {
        Log.v(TAG, "deciphering: " + type);
        // Only a reply of exactly 52 bytes refreshes R2, R1_stroke and deviceID; any other length
        // leaves the previous values, and the check below runs on those.
        if (command.length == 52) {
            for (int i = 0; i < 52; i++) {
                if (i < 16) {
                    R2[i] = command[i];
                } else if (i < 36) {
                    R1_stroke[i - 16] = command[i];
                } else if (i < 52) {
                    deviceID[i - 36] = command[i];
                }
            }
        }

        // The session key is the device ID encrypted under the per-type key; an unmatched type
        // string yields null.
        byte[] k = getKa(deviceID, type);
        Log.v(TAG, "      K:" + ByteBufferUtil.Bytes2HexString(k));
        Log.v(TAG, "      R1_stroke:" + ByteBufferUtil.Bytes2HexString(R1_stroke));

        R1_back = XXTEA2.decrypt(R1_stroke, k);
        Log.v(TAG, "           R1:" + ByteBufferUtil.Bytes2HexString(R1));
        Log.v(TAG, "      R1_back:" + ByteBufferUtil.Bytes2HexString(R1_back));

        // The device passes only if the decrypted R1 equals the R1 sent by identify; otherwise
        // null tells the caller the check failed.
        if (Arrays.equals(R1_back, R1)) {
            R2_stroke = XXTEA2.encrypt(R2, k);
            Log.v(TAG, "      R2_stroke:" + ByteBufferUtil.Bytes2HexString(R2_stroke));
            return decipheringMessage(R2_stroke, btype);
        }
        return null;
    }

    /**
     * Comparisons are exact and case-sensitive; one branch accepts two type strings for the same
     * key, and any other string returns null.
     */
    public byte[] getKa(byte[] deviceID, String type) {
        Log.i(TAG, "getKa: " + type);
        if ("HS2S".equals(type)) {
            return XXTEA2.encrypt(deviceID, Hs2sKey);
        } else if ("HS2S Pro".equals(type)) {
            return XXTEA2.encrypt(deviceID, Hs2sProKey);
        } else if ("BG1S".equals(type)) {
            return XXTEA2.encrypt(deviceID, Bg1sKey);
        } else if ("BG1A".equals(type)) {
            return XXTEA2.encrypt(deviceID, Bg1aKey);
        } else if ("PT3SBT".equals(type)) {
            return XXTEA2.encrypt(deviceID, PT3Key);
        } else if ("PO1".equals(type)) {
            return XXTEA2.encrypt(deviceID, PO1Key);
        } else if ("BG5S".equals(type)) {
            return XXTEA2.encrypt(deviceID, BG5SKey);
        } else if ("KN-550BT".equals(type) || "KN-550BT_BPAV21".equals(type)) {
            return XXTEA2.encrypt(deviceID, KN550Key);
        } else if ("KD-723".equals(type)) {
            return XXTEA2.encrypt(deviceID, KD723Key);
        }
        return null;
    }

    /**
     * 对用户发的指令进行回复，前加设备类型和 0xFC
     *
     * @param command
     * @return
     */
    private byte[] decipheringMessage(byte[] command, byte btype) {
        // Same framing as identify but with marker 0xFC, e.g. a 16-byte R2_stroke gives an 18-byte
        // reply.
        byte[] returnCommand = new byte[command.length + 2];
        returnCommand[0] = btype;
        returnCommand[1] = (byte) 0xFC;
        for (int i = 2; i < returnCommand.length; i++) returnCommand[i] = command[i - 2];
        return returnCommand;
    }

    /**
     * 每个 byte 高低位交换
     */

    private byte[] swapByteArray(byte[] temp) {
        byte[] returnByte = new byte[temp.length];
        for (int i = 0; i < temp.length; i++) {
            returnByte[i] = (byte) (((temp[i] & 0x0F) << 4) | ((temp[i] & 0xF0) >> 4));
        }
        return returnByte;
    }

    private BaseCommProtocol baseCommProtocol;
    private Context mContext;
    private BaseComm baseComm;

    @Override
    public void setInsSetCallback(InsCallback insSet, String address, String type, BaseComm baseComms, BaseCommProtocol baseCommProtocols, Context context) {
        mInsCallback = insSet;
        mAddress = address;
        mType = type;
        baseComm = baseComms;
        baseCommProtocol = baseCommProtocols;
        mContext = context;
        // The receiver is registered on the application context, and unregisterReceiver uses the
        // application context too, so registration and removal target the same context.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ihealth_disconnect");
        // Above the TIRAMISU SDK level the call passes RECEIVER_EXPORTED explicitly; older levels
        // use the two-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            mContext.getApplicationContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
        }
        // Records the registration so unregisterReceiver removes the receiver only once.
        isReceiver = true;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every timeout armed in this class lists 0xD6 among its expected ids, so this cancels
            // whichever one is pending before the receiver is removed.
            if ("ihealth_disconnect".equals(action)) {
                stopTimeout(IdentifyIns2.Command.Upgrade_Stop.what);
                unregisterReceiver(context);
            }
        }
    };

    /**
     * The lock and the isReceiver flag keep repeated disconnect broadcasts from unregistering
     * twice.
     */
    synchronized void unregisterReceiver(Context context) {
        if (broadcastReceiver != null) {
            if (isReceiver) {
                isReceiver = false;
                context.getApplicationContext().unregisterReceiver(broadcastReceiver);
            }
        }
    }

    /**
     * First byte of every upgrade command this class sends.
     */
    private byte deviceType = (byte) 0xF0;

    /**
     * 查询设备信息
     *
     * @param deviceInfoCallback
     */
    @Override
    public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
        printMethodInfo("queryInformation");
        mDeviceInfoCallback = deviceInfoCallback;

        int commandId = Command.GetUpgradeInfo.what;
        // Sends [0xF0, 0xD0]; the 4 s timeout is cleared by a 0xD0 or 0xD6 reply.
        byte[] command = new byte[]{deviceType, (byte) commandId};
        startTimeout(Command.GetUpgradeInfo.what, 4000,
                Command.GetUpgradeInfo.what, Command.Upgrade_Stop.what);
        baseCommProtocol.packageData(mAddress, command);
        mInsCallback.enterAction("action.up.device.up.info");
    }

    private FirmWare mFirmWare;
    private List<byte[]> upDatas;
    private List<Byte> infoDatas;

    /**
     * 发送一个准备升级的指令
     */
    @Override
    public void startUpdate() {
        printMethodInfo("startUpdate");
        // Clears the stop flag so block requests are served again after an earlier stopUpdate.
        isSend = false;
        int commandId = Command.FirmwareTransmission_Start.what;
        byte[] command = new byte[]{deviceType, (byte) commandId};
        // Waits 8 s for 0xD1, 0xD2 or 0xD6; the reply is handled in the FirmwareTransmission_Start
        // branch of haveNewDataForUpgrade.
        startTimeout(Command.FirmwareTransmission_Start.what, 8000,
                Command.FirmwareTransmission_Start.what
                , Command.Upgrade_Ready.what,
                Command.Upgrade_Stop.what);
        baseCommProtocol.packageData(mAddress, command);
    }

    /**
     * 收到开始升级命令，准备开始升级前的流程准备数据
     */
    private void readyUpdate() {
        printMethodInfo("readyUpdate");
        int commandId = Command.Upgrade_Ready.what;
        // Appends the bytes injected by setInfo after the two-byte header, so setInfo must have
        // been called first.
        byte[] command = new byte[infoDatas.size() + 2];
        command[0] = deviceType;
        command[1] = (byte) commandId;
        for (int i = 0; i < infoDatas.size(); i++) {
            command[i + 2] = (byte) infoDatas.get(i);
        }
        // The expected reply is the device's first block request (0xD3) or a stop (0xD6).
        startTimeout(Command.Upgrade_Ready.what, 8000,
                Command.FirmwareTransmission_InProgress.what,
                Command.Upgrade_Stop.what);
        baseCommProtocol.packageData(mAddress, command);
    }


    /**
     * 注入IFM相关数据
     *
     * @param datas
     */
    @Override
    public void setInfo(List<Byte> datas) {
        printMethodInfo("setInfo", datas);
        infoDatas = datas;
    }


    /**
     * 注入待升级数据
     *
     * @param firmWare
     * @param data
     */
    @Override
    public void setFirmWare(FirmWare firmWare, List<byte[]> data) {
        printMethodInfo("setFirmWare", firmWare.toString(), data.toString());
        mFirmWare = firmWare;
        upDatas = data;
    }

    /**
     * 发送升级数据
     *
     * @param index
     * @param mac
     */
    private void queryData(int index, String mac, int progress) {
        printMethodInfo("queryData", index, mac, progress);
        try {
            // index is the block number the device asked for; the CRC entry at the same index
            // supplies the two check bytes.
            byte[] temp = upDatas.get(index);
            byte[] temp2 = (byte[]) mFirmWare.getCrcList().get(index);
            int commandId = Command.FirmwareTransmission_InProgress.what;
            // Layout is [0xF0, 0xD3, index low, index high, crc0, crc1, block...], e.g. index 300
            // = 0x012C gives bytes 0x2C, 0x01.
            byte[] command = new byte[temp.length + 6];
            command[0] = deviceType;
            command[1] = (byte) commandId;
            command[2] = (byte) (index & 0xff);
            command[3] = (byte) (index >> 8 & 0xff);
            command[4] = (byte) temp2[0];
            command[5] = (byte) temp2[1];
            System.arraycopy(temp, 0, command, 6, temp.length);
            String upgradeMode = upgradeModeMap.get(mac);
            // The timeout depends on the mode stored by parsingDeviceInfo: mode "100" past 90%
            // waits 16 s, "101" past 90% waits 8 s, and anything else waits 10 s.
            if (upgradeMode != null && upgradeMode.equals("100") && progress > 90) {
                startTimeout(Command.FirmwareTransmission_InProgress.what, 16000,
                        Command.FirmwareTransmission_InProgress.what,
                        Command.FirmwareTransmission_Finish.what, Command.Upgrade_Stop.what);
            } else if (upgradeMode != null && upgradeMode.equals("101") && progress > 90) {
                startTimeout(Command.FirmwareTransmission_InProgress.what, 8000,
                        Command.FirmwareTransmission_InProgress.what,
                        Command.FirmwareTransmission_Finish.what, Command.Upgrade_Stop.what);
            } else {
                startTimeout(Command.FirmwareTransmission_InProgress.what, 10000,
                        Command.FirmwareTransmission_InProgress.what,
                        Command.FirmwareTransmission_Finish.what, Command.Upgrade_Stop.what);
            }
            baseCommProtocol.packageData(mAddress, command);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject data = new JSONObject();
                data.put("device.up.error", 406);
                mInsCallback.onNotify(mac, mType, "action.device.error", data.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private byte[] inBlockNum;
    /**
     * Set by stopUpdate and cleared by startUpdate; while true, block requests are ignored and a
     * stop from the device gets no 0xD6 acknowledgement.
     */
    private boolean isSend = false;

    @Override
    public void stopUpdate() {
        printMethodInfo("stopUpdate");
        isSend = true;
        int commandId = Command.Upgrade_Stop.what;
        byte[] command = new byte[]{deviceType, (byte) commandId};

        // The stop waits 4 s for the device's 0xD6. After this startTimeout the expected ids are
        // only 0xD6, so the stopTimeout below finds no match and the stop timeout stays armed.
        startTimeout(Command.Upgrade_Stop.what, 4000, Command.Upgrade_Stop.what);
        baseCommProtocol.packageData(mAddress, command);

        stopTimeout(Command.FirmwareTransmission_InProgress.what);
    }

    /**
     * Sends a two-byte acknowledgement [0xF0, command] and arms no timeout.
     */
    private void allPkgOk(byte command) {
        byte[] allPkgOk = new byte[2];
        allPkgOk[0] = deviceType;
        allPkgOk[1] = command;
        baseCommProtocol.packageData(mAddress, allPkgOk);
    }

    private String mAddress;
    private String mType;
    /**
     * Upgrade flag per MAC address, read by getCurrentState and cleared to false on upgrade
     * timeouts.
     */
    private Map upgradeStateMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * 设置当前状态
     */
    @Override
    public void setCurrentState(String mac, boolean state) {
        printMethodInfo("setCurrentState", mac, state);
        upgradeStateMap.put(mac, state);
    }

    /**
     * 获取当前状态
     */
    @Override
    public boolean getCurrentState(String mac) {
        printMethodInfo("getCurrentState", mac);
        // A MAC that was never set reads as false.
        if (!upgradeStateMap.isEmpty() && upgradeStateMap.get(mac) != null) {
            return (Boolean) upgradeStateMap.get(mac);
        }
        return false;
    }

    /**
     * 超时处理
     */
    private final Timer commandTimeoutTimer = new Timer();
    private TimerTask commandTimeoutTimerTask;
    private int[] setCommandId;
    private int setSendCommandId;

    @Override
    public synchronized void startTimeout(int send_command_id, long times, int... command_id) {
        // The expected reply ids replace the previous set, and stopTimeout matches against this
        // array.
        setCommandId = command_id;
        setSendCommandId = send_command_id;

        if (commandTimeoutTimerTask != null) {
            commandTimeoutTimerTask.cancel();
        }

        commandTimeoutTimerTask = new TimerTask() {

            @Override
            public void run() {
                // The handler branches on the sent id. Ids 240 and up disconnect and post a
                // certification failure; 208 to 214 (0xD0 to 0xD6) clear the upgrade flag, notify
                // error 301 and post an upgrade log; other ids send a generic timeout notice. For
                // example, a block send (0xD3 = 211) takes the second branch, and
                // Communicate_Timeout (500) takes the first.
                if (mInsCallback != null) {
                    if (commandTimeoutTimerTask != null) {
                        commandTimeoutTimerTask.cancel();
                    }
                    commandTimeoutTimerTask = null;
                    boolean isSpecial = false;

                    if (setSendCommandId >= 240) {
                        isSpecial = true;
                        if (baseComm != null) {
                            baseComm.disconnect(mAddress);
                        }
                        try {
                            // Posting failures are caught, so a failed post never escapes into the
                            // timer thread.
                            SemaTextHttpsPost.getInstance().postMessage(
                                    mAddress,
                                    mType,
                                    "1011",
                                    "failed commandId = " + setSendCommandId,
                                    "certification");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (setSendCommandId >= 208 && setSendCommandId <= 214) {
                        isSpecial = true;

                        setCurrentState(mAddress, false);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("device.up.error", 301);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mInsCallback.onNotify(mAddress, mType, "action.device.error", data.toString());

                        try {
                            SemaTextHttpsPost.getInstance().postMessage(mAddress,
                                    mType,
                                    "1012",
                                    String.format("%1$s's %2$s method is timeout.", mType,
                                            getCommandDescription(setSendCommandId)),
                                    "upgrade");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    if (!isSpecial) {
                        if (mInsCallback != null) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("communication_timeout_description",
                                        String.format("%1$s's %2$s method is timeout.", mType,
                                                getCommandDescription(setSendCommandId)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mInsCallback.onNotify(mAddress, mType, "action_communication_timeout", data.toString());
                        }

                        try {
                            SemaTextHttpsPost.getInstance().postMessage(mAddress,
                                    mType,
                                    "1012",
                                    String.format("%1$s's %2$s method is timeout.", mType,
                                            getCommandDescription(setSendCommandId)),
                                    "product");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        commandTimeoutTimer.schedule(commandTimeoutTimerTask, times);
    }

    @Override
    public String getCommandDescription(int commandId) {
        String des;
        // Ids without a named case print as hex, e.g. 0xD3 gives "0xD3", and an unmatched id maps
        // to Unknown and takes the same default.
        Command command = Command.parseCommand(commandId);
        switch (command) {
            case GetUpgradeInfo:
                des = "queryUpgradeInfoFromDeviceAndCloud()";
                break;
            case FirmwareTransmission_Start:
                des = "startUpdate()";
                break;
            case Upgrade_Ready:
                des = "readyUpdate()";
                break;
            case Upgrade_Stop:
                des = "stopUpgrade()";
                break;
            default:
                des = String.format("0x%02X", commandId);
                break;
        }
        return des;
    }

    @Override
    public void stopTimeout(int commandId) {
        // Nothing can be pending before the first startTimeout, so the call returns early.
        if (setCommandId == null) {
            return;
        }

        // Communicate_Timeout cancels unconditionally; any other id cancels only if it is in the
        // set armed by the last startTimeout.
        if (commandId == Command.Communicate_Timeout.what) {
            if (commandTimeoutTimerTask != null) {
                commandTimeoutTimerTask.cancel();
            }
            commandTimeoutTimerTask = null;
        } else {
            for (int i = 0; i < setCommandId.length; i++) {
                if ((setCommandId[i] & 0xff) == commandId) {
                    if (commandTimeoutTimerTask != null) {
                        commandTimeoutTimerTask.cancel();
                    }
                    commandTimeoutTimerTask = null;
                    break;
                }
            }
        }
    }

    private Map<String, String> upgradeModeMap = new HashMap<String, String>();
    private boolean isReceiver = false;

    private static void printMethodInfo(String tag, Object... objects) {
        // Logs the method name and its arguments at info level.
        Log.p(TAG, Log.Level.INFO, tag, objects);
    }

    private enum Command {
        Unknown(0x00),

        GetUpgradeInfo(0xD0), //查询升级数据

        FirmwareTransmission_Start(0xD1), //开始发送升级数据

        Upgrade_Ready(0xD2), //发固件信息

        FirmwareTransmission_InProgress(0xD3),

        FirmwareTransmission_Finish(0xD5),
        Upgrade_Stop(0xD6),


        /**
         * 0x1F4 does not fit in a byte, so it is never sent; it is compared only as an int in
         * stopTimeout and the dispatcher.
         */
        Communicate_Timeout(0x01F4);

        int what;

        private Command(int what) {
            this.what = what;
        }

        /**
         * Linear scan over the values; an unmatched id returns Unknown, which hits the default
         * cases in the switches.
         */
        static Command parseCommand(int commandId) {
            Command[] commands = Command.values();
            for (Command command : commands) {
                if (command.what == commandId) {
                    return command;
                }
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // Renders as, e.g., "Upgrade_Ready(0xD2)".
            return String.format("%s(0x%02X)", name(), what);
        }
    }

    @Override
    public void haveNewDataForUpgrade(int commandId, int sendCommandId, byte[] command) {
        Command cmd = Command.parseCommand(commandId);
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", cmd, sendCommandId, ByteBufferUtil.Bytes2HexString(command));

        // The timeout is cancelled first if this id was expected; the branches below may then arm
        // the next one.
        stopTimeout(commandId);
        JSONObject data = new JSONObject();
        int state;
        switch (cmd) {
            case GetUpgradeInfo:
                if (command != null) {
                    parsingDeviceInfo(command, data);
                }
                break;
            case FirmwareTransmission_Start:
                // Byte 0 is the start status. For the "BG5S" type string the next step is armed
                // for 10 s whatever the status; for others a nonzero status triggers stopUpdate.
                state = command[0] & 0xff;
                if (mType.equals("BG5S")) {
                    startTimeout(Command.Upgrade_Ready.what, 10000,
                            Command.Upgrade_Ready.what,
                            Command.Upgrade_Stop.what);
                } else if (state == 0) {
                    startTimeout(Command.Upgrade_Ready.what, 8000,
                            Command.Upgrade_Ready.what,
                            Command.Upgrade_Stop.what);
                } else {
                    stopUpdate();
                }

                try {
                    data.put("status", state);
                    mInsCallback.onNotify(mAddress, mType, "action.device.start.up",
                            data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Upgrade_Ready:
                readyUpdate();
                break;
            case FirmwareTransmission_InProgress:
                if (isSend) {
                    return;
                }
                // The requested block index is little-endian, e.g. [0x2C, 0x01] gives 300.
                // Progress is index * 100 / block count, e.g. 300 of 600 gives 50, capped at 100.
                int sendState = (command[1] & 0xff) * 256 + (command[0] & 0xff);
                int num = (sendState * 100) / upDatas.size();
                if (num > 100) {
                    num = 100;
                }
                queryData(sendState, mAddress, num);
                try {
                    data.put("progress", num);
                    mInsCallback.onNotify(mAddress, mType,
                            "com.device.up.progress", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case FirmwareTransmission_Finish:
                // The finish is acknowledged before its payload is read.
                allPkgOk((byte) 0xD5);
                state = command[0] & 0xff;

                Log.i(TAG, "固件升级结束，升级结果结果： " + state);

                try {
                    data = new JSONObject();
                    data.put("device.finish.up.flag", state);
                    if ((!(mType.equals("BG5S")
                            || mType.equals("HS2S")
                            || mType.equals("BG1S")
                            || mType.equals("PT3SBT")
                            || mType.equals("BP5S")))
                            && state == 0) {
                        // For type strings outside the list and status 0, bytes 1 to 3 form a
                        // 24-bit little-endian count, e.g. [0x00, 0x10, 0x00] gives 4096.
                        int allSize = (command[1] & 0xff)
                                + (command[2] & 0xff) * 256
                                + (command[3] & 0xff) * 256 * 256;
                        data.put("device.burning.rate", allSize);
                    }
                    if ((mType.equals("BG5S")
                            || mType.equals("BP5S")) && state == 1) {
                        data.put("pause.reason", (command[1] & 0xff));
                        data.put("pause.time", (command[2] & 0xff));
                    }
                    mInsCallback.onNotify(mAddress, mType,
                            "action.up.device.finish.up", data.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        data = new JSONObject();
                        data.put("device.finish.up.flag", state);
                        mInsCallback.onNotify(mAddress, mType,
                                "action.up.device.finish.up", data.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // The cast requires baseComm to be an AndroidBle for every type string except
                // "HS4S".
                returnComm();
                if (!mType.equals("HS4S")) {
                    ((AndroidBle) baseComm).refresh(mAddress);
                }
                break;
            case Upgrade_Stop:
                // Only a stop started by the device is acknowledged; after a local stopUpdate,
                // isSend is true and no echo is sent.
                if (!isSend) {
                    allPkgOk((byte) 0xD6);
                }
                if (mInsCallback != null) {
                    mInsCallback.onNotify(mAddress, mType,
                            "action.up.device.stop.up", null);
                }
                returnComm();
                break;
            case Communicate_Timeout:
                if (mInsCallback != null) {
                    data = new JSONObject();
                    try {
                        data.put("communication_timeout_description",
                                String.format("%1$s's %2$s method is timeout.", mType,
                                        getCommandDescription(sendCommandId)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mInsCallback.onNotify(mAddress, mType, "action_communication_timeout", data.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Payload layout: bytes 0–1 resume block (little-endian), 2 type byte, 3–18 model, 19–21
     * hardware version, 22–24 firmware version, 25–27 image length, 28 status, 29–31 mode, 32
     * flag. At least 29 bytes are read, and the mode stays "100" if fewer than 32 bytes arrive.
     */
    private void parsingDeviceInfo(byte[] command, JSONObject data) {
        int block = 0;
        //取块号
        inBlockNum = new byte[2];
        inBlockNum[0] = command[0];
        inBlockNum[1] = command[1];
        block = (inBlockNum[0] & 0xff) + ((inBlockNum[1] & 0xff) << 8);
        //取设备类型
        byte[] name = new byte[1];
        name[0] = command[2];
        String name_string = ByteBufferUtil.Bytes2HexString(name);
        if (name_string.length() < 2) {
            name_string = "0x0" + name_string;
        } else {
            name_string = "0x" + name_string;
        }
        //取型号
        byte[] mode = new byte[16];
        String mode_string = "";
        System.arraycopy(command, 3, mode, 0, 16);

        // The model text ends at the first zero byte, or after all 16 bytes if there is none.
        int len_temp_mode = 0;
        for (byte b : mode) {
            if (b == 0) {
                break;
            } else {
                len_temp_mode += 1;
            }
        }
        try {
            mode_string = new String(ByteBufferUtil.bufferCut(mode, 0, len_temp_mode),
                    "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        //取硬件版本
        byte[] hardver = new byte[3];
        System.arraycopy(command, 19, hardver, 0, 3);
        String hardver_string = new String(hardver);

        //取固件版本
        byte[] swVer = new byte[3];
        System.arraycopy(command, 22, swVer, 0, 3);
        String swVer_string = new String(swVer);

        // Each version is three characters joined with dots, e.g. "123" gives "1.2.3".
        hardver_string = hardver_string.substring(0, 1) +
                "." +
                hardver_string.substring(1, 2) +
                "." +
                hardver_string.substring(2, 3);

        swVer_string = swVer_string.substring(0, 1) +
                "." +
                swVer_string.substring(1, 2) +
                "." +
                swVer_string.substring(2, 3);

        //取固件状态
        int upgradeFlag = command[28] & 0xff;
        String upgradeMode = "100";
        if (command.length >= 32) {
            //升级模式
            byte[] mode_array = new byte[3];
            System.arraycopy(command, 29, mode_array, 0, 3);
            upgradeMode = new String(mode_array);
        }
        upgradeModeMap.put(mAddress, upgradeMode);

        try {
            // Two hardware byte patterns are mapped to fixed strings: 0x00 '1' '0' becomes
            // "5.0.1", and 0x00 '5' '0' becomes "5.0.3".
            if (command[19] == (byte) 0x00 && command[20] == (byte) 0x31 && command[21] == (byte) 48) {
                hardver_string = "5.0.1";
            }
            if (command[19] == (byte) 0x00 && command[20] == (byte) 0x35 && command[21] == (byte) 48) {
                hardver_string = "5.0.3";
            }

            // 检测当前是否有数据进行过更新过
            int isForge = 0;

            if ("100".equals(upgradeMode) || "101".equals(upgradeMode)) {
                // The image length is split into 128-byte blocks, rounded up; e.g. 1000 gives 7
                // full blocks plus 104 bytes, so 8. A resume block of 3 sets the flag to 1, while
                // 0 or 8 sets it to 0.
                int recLength = (command[25] & 0xff) + (command[26] & 0xff) * 256 + (command[27] & 0xff) * 256 * 256;
                int totalBag = 0;
                if (recLength % 128 != 0) {
                    totalBag = recLength / 128 + 1;
                } else {
                    totalBag = recLength / 128;
                }
                if (block == 0 || block >= totalBag) {
                    isForge = 0;
                } else {
                    isForge = 1;
                }
            } else {
                // Other modes read the flag straight from byte 32, which needs a payload of at
                // least 33 bytes.
                isForge = command[32] & 0xff;
            }

            data.put("up.device.up.type", mType);
            data.put("up.device.up.mac.address", mAddress);
            data.put("up.device.mode", mode_string);
            data.put("up.device.hardware.version", hardver_string);
            data.put("up.device.firmware.version", swVer_string);
            data.put("status", upgradeFlag);
            data.put("up.device.up.mode", upgradeMode);
            data.put("up.device.upgrade.flag", isForge);
            // The block number is added after this notification, so only the DeviceInfoCallback,
            // which gets the same object later, sees it.
            mInsCallback.onNotify(mAddress, mType, "action.up.device.up.info", data.toString());

            //断点续传块号
            data.put("up.device.block.num", block);
            returnComm();
            if (mDeviceInfoCallback != null) {
                mDeviceInfoCallback.setData(data);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    private void returnComm() {
        // Clears the upgrading state on the shared controller for this address and type, if one
        // exists.
        UpDeviceControl mUpDeviceControl = UpgradeControl.getInstance().getUpDeviceControl(
                mAddress, mType);
        if (mUpDeviceControl != null) {
            mUpDeviceControl.setCurrentState(false);
        }
    }

}
