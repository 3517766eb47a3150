/*
 * Runs a challenge-response handshake with a connected device, then a command-by-command firmware
 * upgrade over the same link. identify sends 16 random bytes, and deciphering checks the device's
 * encrypted echo of them. If the echo matches, deciphering answers the device's own challenge,
 * encrypted under a key built from the model string and a seed sent by the device. In the upgrade,
 * queryInformation, startUpdate and stopUpdate send 0xF0-prefixed frames through baseCommProtocol,
 * and haveNewDataForUpgrade handles each device reply, often by sending the next frame. A single
 * Timer-backed watchdog is armed by startTimeout and cancelled by stopTimeout when an awaited
 * command ID arrives; if it fires, it reports the timeout through insCallback and ErrorReporter. A
 * setInsSetCallback overload must run first, and only the six-argument one sets baseCommProtocol,
 * which every upgrade frame needs.
 */
package com.ellelor.communication.ins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.cloud.report.ErrorReporter;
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

/**
 * One instance serves one device: the handshake arrays, the watchdog and the upgrade progress
 * state are instance fields overwritten on each exchange, while upgradeModeByMac and
 * currentStatesMap are keyed by MAC address.
 */
class IdentifyIns2 extends IdentifyInterface {

    /**
     * 发送给下位机的随机数字
     */
    private byte[] randomBytes = new byte[16];

    /**
     * 下位机返回的加密后的R1
     */
    private byte[] r1Stroke = new byte[20];

    /**
     * 解密后的R1
     */
    private byte[] r1Back = new byte[16];

    /**
     * 下位机发来的R2
     */
    private byte[] r2Plain = new byte[16];

    /**
     * 加密后发送给下位机的R2
     */
    private byte[] r2Stroke = new byte[16];

    /**
     * 下位机返回的设备ID
     */
    private byte[] deviceKeySeed = new byte[16];

    /**
     * HS2S 默认秘钥
     */
    private byte[] hs2sKey = new byte[16];

    /**
     * BG1S 默认秘钥
     */
    private byte[] bg1sKey = new byte[16];

    /**
     * PT3SBT 默认秘钥
     */
    private byte[] pt3sbtKey = new byte[16];

    /**
     * PO1 默认秘钥
     */
    private byte[] po1Key = new byte[16];

    /**
     * BG5S 默认秘钥
     */
    private byte[] bg5sKey = new byte[16];

    /**
     * 硬件型号
     */
    private String deviceType;
    /**
     * Used both as the link address for every packageData call and as the key into
     * upgradeModeByMac, currentStatesMap and the upgrade control lookup.
     */
    private String mac;

    /**
     * Builds the 18-byte challenge frame: the caller's header byte, then 0xfa, then the 16 random
     * bytes; for example header 0xA0 gives A0 FA followed by R1.
     */
    @Override
    public byte[] identify(byte headerByte) {
        byte[] tempBytes = generateRandomBytes();
        byte[] bytes = new byte[tempBytes.length + 2];
        bytes[0] = headerByte;
        bytes[1] = (byte) 0xfa;
        for (int i = 2; i < bytes.length; i++) {
            bytes[i] = tempBytes[i - 2];
        }
        return bytes;
    }

    /*
     * 随机生成16字节
     */
    private byte[] generateRandomBytes() {
        // A fresh SecureRandom fills the shared field, so the array returned here is the same
        // object deciphering later compares; calling identify again replaces the pending
        // challenge.
        SecureRandom r = new SecureRandom();
        r.nextBytes(randomBytes);
        for (int i = 0; i < 16; i++) {
            // Negative bytes are replaced by their negation, e.g. 0xFB (-5) becomes 0x05.
            if (randomBytes[i] < 0) {
                randomBytes[i] = (byte) (0 - randomBytes[i]);
            }
        }
        Log.v("IdentifyIns2", "发送给下位机的  R1: " + ByteBufferUtil.Bytes2HexString(randomBytes));
        return randomBytes;
    }


    /**
     * The 52-byte reply is split into R2 (bytes 0-15), encrypted R1 (16-35) and a key seed
     * (36-51). K is the seed encrypted with the model key, and R1 decrypted with K must equal the
     * bytes identify sent. On a match R2 is encrypted with the same K and framed by
     * wrapWithHeader; otherwise null is returned.
     */
    @Override
    public byte[] deciphering(byte[] bytes, String deviceType, byte headerByte) {
        // Only a reply of exactly 52 bytes is split into the arrays; any other length leaves them
        // holding their earlier contents.
        if (bytes.length == 52) {

            for (int i = 0; i < 52; i++) {
                if (i < 16) {
                    r2Plain[i] = bytes[i];
                } else if (i < 36) {
                    r1Stroke[i - 16] = bytes[i];
                } else if (i < 52) {
                    deviceKeySeed[i - 36] = bytes[i];
                }
            }
        }
        byte[] K = getKa(deviceKeySeed, deviceType);
        Log.v("IdentifyIns2", "      R1_stroke:" + ByteBufferUtil.Bytes2HexString(r1Stroke));
        r1Back = XXTEA2.decrypt(r1Stroke, K);
        Log.v("IdentifyIns2", "           R1:" + ByteBufferUtil.Bytes2HexString(randomBytes));
        Log.v("IdentifyIns2", "      R1_back:" + ByteBufferUtil.Bytes2HexString(r1Back));
        // Arrays.equals checks length as well as content, so the decrypted R1 must be exactly the
        // 16 bytes held in randomBytes.
        if (Arrays.equals(r1Back, randomBytes)) {
            r2Stroke = XXTEA2.encrypt(r2Plain, K);
            Log.v("IdentifyIns2", "      R2_stroke:" + ByteBufferUtil.Bytes2HexString(r2Stroke));
            return wrapWithHeader(r2Stroke, headerByte);
        }
        return null;
    }


    /**
     * Picks the default key by exact, case-sensitive match on the model string and returns the
     * seed k encrypted with it; a model outside the five branches leaves result null.
     */
    public byte[] getKa(byte[] k, String deviceType) {
        byte[] kb = null;
        byte[] result = null;
        Log.i("IdentifyIns2", "getKa: " + deviceType);
        if ("HS2S".equals(deviceType)) {
            kb = hs2sKey;
            result = XXTEA2.encrypt(k, kb);
        } else if ("BG1S".equals(deviceType)) {
            kb = bg1sKey;
            result = XXTEA2.encrypt(k, kb);
        } else if ("PT3SBT".equals(deviceType)) {
            kb = pt3sbtKey;
            result = XXTEA2.encrypt(k, kb);
        } else if ("PO1".equals(deviceType)) {
            kb = po1Key;
            result = XXTEA2.encrypt(k, kb);
        } else if ("BG5S".equals(deviceType)) {
            kb = bg5sKey;
            result = XXTEA2.encrypt(k, kb);
        }
        return result;
    }

    /**
     * Frames the encrypted R2 like identify's frame but with 0xfc as the second byte, so a 16-byte
     * payload gives an 18-byte frame.
     */
    private byte[] wrapWithHeader(byte[] commandBytes, byte headerByte) {
        byte[] bytes = new byte[commandBytes.length + 2];
        bytes[0] = headerByte;
        bytes[1] = (byte) 0xfc;
        for (int i = 2; i < bytes.length; i++) {
            bytes[i] = commandBytes[i - 2];
        }
        return bytes;
    }


    private InsCallback insCallback;
    private BaseComm baseComm;

    /**
     * Handshake-only setup; it leaves baseCommProtocol and context unset, so the methods that send
     * upgrade frames need the six-argument overload.
     */
    @Override
    public void setInsSetCallback(InsCallback insSetCallbak, String mac, String deviceType, BaseComm baseComm) {
        this.insCallback = insSetCallbak;
        this.mac = mac;
        this.deviceType = deviceType;
        this.baseComm = baseComm;
    }


    /**
     * 定义所有命令
     */
    private static enum Command {
        /**
         * Codes 0xD0 to 0xD6 are upgrade command bytes sent and received after the 0xF0 header;
         * 500 lies outside the byte range and is a separate timeout signal; Unknown is the
         * fallback.
         */
        Unknown(0),
        GetUpgradeInfo(0xD0),
        FirmwareTransmission_Start(0xD1),
        Upgrade_Ready(0xD2),
        FirmwareTransmission_InProgress(0xD3),
        FirmwareTransmission_Finish(0xD5),
        Upgrade_Stop(0xD6),
        Communicate_Timeout(500);
        int code;

        private Command(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the constants; a code with no entry, such as 0xD4, returns Unknown,
         * which haveNewDataForUpgrade logs as unhandled.
         */
        public static Command fromCode(int code) {
            for (Command c : Command.values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // Renders e.g. GetUpgradeInfo(0xD0); Communicate_Timeout prints as
            // Communicate_Timeout(0x1F4).
            return String.format("%s(0x%02X)", name(), code);
        }
    }

    /**
     * 收到这些命令ID时停止超时计时
     */
    private int[] timeoutCommandIds;
    /**
     * One Timer thread runs every watchdog task for this instance, so notifications and reports
     * from run() arrive on that thread.
     */
    private final Timer timeoutTimer = new Timer();
    /**
     * At most one task is kept: startTimeout cancels the previous one before scheduling, and
     * stopTimeout and run() set the field back to null.
     */
    private TimerTask timeoutTask;
    /**
     * ID of the last command the watchdog was armed for; run() chooses its error path from this
     * value.
     */
    private int sendCommandId;
    /**
     * Written by parseUpgradeInfo with the three-character mode string and read by
     * sendFirmwareBlock to choose the block timeout.
     */
    private Map<String, String> upgradeModeByMac = new HashMap<>();


    /**
     * Records which received IDs may cancel the watchdog, cancels any pending task, and schedules
     * a new one after time milliseconds. When it fires, IDs 240 and above disconnect the link and
     * report code 1011. IDs 208 to 214 (0xD0 to 0xD6) mark the device not upgrading, notify
     * device.up.error 301 and report 1012. Other IDs send the generic timeout notification. E.g.
     * startTimeout(0xD1, 8000, 0xD1, 0xD2, 0xD6) fires after 8 s unless one of those IDs arrives
     * first.
     */
    @Override
    public synchronized void startTimeout(int sendCommandId, long time, int... timeoutCommandIds) {
        this.timeoutCommandIds = timeoutCommandIds;
        this.sendCommandId = sendCommandId;
        if (timeoutTask != null) timeoutTask.cancel();

        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // With no callback set, a firing task does nothing, including no disconnect and no
                // report.
                if (insCallback != null) {
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    // Clearing the field lets a later stopTimeout or startTimeout see that no task
                    // is pending.
                    timeoutTask = null;
                    //标记，已有错误信息广播出
                    boolean isChecked = false;
                    if (IdentifyIns2.this.sendCommandId >= 240) {
                        isChecked = true;
                        if (baseComm != null) {
                            baseComm.disconnect(mac);
                        }

                        try {
                            ErrorReporter.getInstance().report(mac, deviceType, "1011", "failed commandId = " + IdentifyIns2.this.sendCommandId, "certification");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (IdentifyIns2.this.sendCommandId >= 208 && IdentifyIns2.this.sendCommandId <= 0xD6) {
                        //发送drop error
                        isChecked = true;
                        // Records false for this MAC in currentStatesMap, which getCurrentState
                        // reads.
                        setCurrentState(mac, false);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("device.up.error", 301);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        insCallback.onNotify(mac, deviceType, "action.device.error", jsonObject.toString());
                        try {
                            ErrorReporter.getInstance().report(mac, deviceType, "1012", String.format("%1$s's %2$s method is timeout."
                                    , deviceType, getCommandDescription(IdentifyIns2.this.sendCommandId)), "upgrade");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // isChecked stays false only for IDs below 208 or from 215 to 239, which get
                    // the generic timeout broadcast and a report under the product category.
                    if (!isChecked) {
                        //发送广播
                        if (insCallback != null) {

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("communication_timeout_description", String.format("%1$s's %2$s method is timeout.", deviceType, getCommandDescription(IdentifyIns2.this.sendCommandId)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            insCallback.onNotify(mac, deviceType, "action_communication_timeout", jsonObject.toString());

                        }
                        try {
                            ErrorReporter.getInstance().report(mac, deviceType, "1012", String.format("%1$s's %2$s method is timeout."
                                    , deviceType, getCommandDescription(IdentifyIns2.this.sendCommandId)), "product");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        };
        timeoutTimer.schedule(timeoutTask, time);
    }

    /**
     * Maps a command ID to the public method name shown in timeout messages; IDs without a named
     * case, e.g. 0xD3, come back as the hex text 0xD3.
     */
    @Override
    public String getCommandDescription(int commandId) {
        Command command = Command.fromCode(commandId);
        String description;
        switch (command) {
            case GetUpgradeInfo:
                description = "queryUpgradeInfoFromDeviceAndCloud()";
                break;
            case FirmwareTransmission_Start:
                description = "startUpdate()";
                break;
            case Upgrade_Ready:
                description = "readyUpdate()";
                break;
            case Upgrade_Stop:
                description = "stopUpgrade()";
                break;
            default:
                description = String.format("0x%02X", commandId);
                break;
        }
        return description;
    }


    /**
     * 收到新的数据就停止定时器
     *
     * @param recvCommandId 收到的命令ID
     */
    @Override
    public void stopTimeout(int recvCommandId) {
        // Before the first startTimeout call there is nothing to cancel, so every ID is ignored.
        if (timeoutCommandIds == null) return;
        // 500, the Communicate_Timeout code, cancels whatever is pending without checking the
        // awaited list.
        if (recvCommandId == 500) {
            //不用验证
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            timeoutTask = null;
            return;
        }
        for (int i = 0; i < timeoutCommandIds.length; i++) {
            // The mask keeps only the low byte of each listed ID before comparing; the first match
            // cancels the task and ends the loop.
            if ((timeoutCommandIds[i] & 0xff) == recvCommandId) {
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
                timeoutTask = null;
                break;
            }
        }
    }

    private Context context;
    /**
     * Carries every upgrade frame to the device; only the six-argument setup sets it.
     */
    private BaseCommProtocol baseCommProtocol;

    /**
     * 做升级功能时，多一个通知，注册广播。
     */
    @Override
    public void setInsSetCallback(InsCallback insSetCallbak, String mac, String deviceType, BaseComm baseComm, BaseCommProtocol baseCommProtocol, Context appContext) {
        this.insCallback = insSetCallbak;
        this.mac = mac;
        this.deviceType = deviceType;
        this.baseComm = baseComm;
        this.baseCommProtocol = baseCommProtocol;
        this.context = appContext;
        // The receiver is registered on the application context, and isRegistered records this so
        // unregisterDisconnectReceiver removes it only once.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("ihealth_disconnect");
        appContext.getApplicationContext().registerReceiver(actionCommandReceiver, mFilter);
        isRegistered = true;
    }

    /**
     * 创建Receiver对象
     */
    private BroadcastReceiver actionCommandReceiver = new BroadcastReceiver() {
        // On the disconnect action the watchdog is cancelled via 0xD6, which every timeout armed
        // in this class lists; the receiver then unregisters itself, so it acts once per
        // registration.
        public void onReceive(Context context, Intent intent) {
            if ("ihealth_disconnect".equals(intent.getAction())) {
                stopTimeout(0xD6);
                unregisterDisconnectReceiver(context);
            }
        }
    };

    private boolean isRegistered = false;

    /**
     * Clears the flag before unregistering so a second call returns early; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    synchronized void unregisterDisconnectReceiver(Context context) {
        if (actionCommandReceiver == null) return;
        if (isRegistered) {
            isRegistered = false;
        } else {
            return;
        }
        context.getApplicationContext().unregisterReceiver(actionCommandReceiver);
    }


    /**
     * Every upgrade frame begins with this byte followed by the command byte.
     */
    private byte commandHeaderByte = (byte) 0xF0;
    private FirmWare firmWare;
    /**
     * Blocks are indexed by the sequence number the device requests; the list size is the divisor
     * in the progress calculation.
     */
    private List<byte[]> firmWareBlockArray;
    /**
     * Extra bytes appended after the header in the 0xD2 ready frame; setInfo must supply them
     * before the device's 0xD2 arrives.
     */
    private List<Byte> info;
    /**
     * Kept from queryInformation and given the parsed info JSON in parseUpgradeInfo.
     */
    private DeviceInfoCallback deviceInfoCallback;


    private static void logInfo(String format, Object... args) {
        Log.p("IdentifyIns2", Log.Level.INFO, format, args);
    }

    /**
     * 获取设备与升级信息
     */
    @Override
    public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
        logInfo("queryInformation");
        this.deviceInfoCallback = deviceInfoCallback;
        byte commandByte = (byte) 0xD0;
        byte[] bytes = new byte[2];
        bytes[0] = commandHeaderByte;
        bytes[1] = commandByte;
        // The watchdog is armed before the frame is sent so that even a fast reply finds it to
        // cancel; a 0xD0 or 0xD6 reply within 4 s does so.
        startTimeout(0xD0, 4000, 0xD0, 0xD6);
        baseCommProtocol.packageData(mac, bytes);

        insCallback.addAction("action.up.device.up.info");
    }

    /**
     * 获取指定设备升级所需要的固件信息
     */
    @Override
    public void startUpdate() {
        logInfo("startUpdate");
        // Reset here so that block requests after a new start are answered again following an
        // earlier stopUpdate.
        upgradeStopped = false;
        byte commandByte = (byte) 0xD1;
        byte[] bytes = new byte[2];
        bytes[0] = commandHeaderByte;
        bytes[1] = commandByte;
        // The device's 0xD1 reply is handled in haveNewDataForUpgrade, which arms the next wait,
        // for 0xD2.
        startTimeout(0xD1, 8000, 0xD1, 0xD2, 0xD6);
        baseCommProtocol.packageData(mac, bytes);
    }

    /**
     * 准备获取固件数据包
     */
    private void sendReadyUpdate() {
        logInfo("readyUpdate");
        byte commandByte = (byte) 0xD2;
        // Frame length is two plus the setInfo list size, e.g. a 4-element list gives a 6-byte
        // frame F0 D2 followed by the four bytes.
        byte[] bytes = new byte[2 + info.size()];
        bytes[0] = commandHeaderByte;
        bytes[1] = commandByte;
        int index = 2;
        for (int i = 0; i < info.size(); i++) {
            bytes[index] = info.get(i);
            index++;
        }
        // Armed for 0xD2 but cancelled by 0xD3, since the device answers the ready frame by
        // requesting its first block.
        startTimeout(0xD2, 8000, 0xD3, 0xD6);
        baseCommProtocol.packageData(mac, bytes);
    }

    /**
     * 接收初始化 批处理数据
     */
    @Override
    public void setInfo(List<Byte> info) {
        logInfo("setInfo", info);
        this.info = info;
    }

    /**
     * 接收固件信息
     */
    @Override
    public void setFirmWare(FirmWare firmWareParam, List<byte[]> firmWareBlockArray) {
        // Both arguments are dereferenced for logging, so a null argument fails before anything is
        // stored.
        logInfo("setFirmWare", firmWareParam.toString(), firmWareBlockArray.toString());
        this.firmWare = firmWareParam;
        this.firmWareBlockArray = firmWareBlockArray;
    }


    /**
     * 发送固件数据包
     */
    private void sendFirmwareBlock(final int sn, final String mac, int upgradeProgress) {
        logInfo("queryData", sn, mac, upgradeProgress);

        try {
            // sn is the block index the device requested; the block and its two CRC bytes come
            // from lists with the same indexing, and an index outside either list lands in the
            // catch, which notifies device.up.error 406.
            byte[] firmwareBlock = firmWareBlockArray.get(sn);
            byte[] crc = (byte[]) firmWare.getCrcList().get(sn);
            byte commandByte = (byte) 0xD3;
            // Layout: header, 0xD3, sequence number low byte then high byte, two CRC bytes, then
            // the block; e.g. sn 300 puts 0x2C and 0x01 in bytes 2 and 3, and a 128-byte block
            // makes a 134-byte frame.
            byte[] bytes = new byte[2 + 4 + firmwareBlock.length];//2字节包头＋2字节序号＋2字节CRC＋需要发送的数据字节数
            bytes[0] = commandHeaderByte;
            bytes[1] = commandByte;
            bytes[2] = (byte) (sn & 0xFF);//低字节在前，高字节在后。
            bytes[3] = (byte) ((sn >> 8) & 0xFF);
            bytes[4] = crc[0];
            bytes[5] = crc[1];
            System.arraycopy(firmwareBlock, 0, bytes, 6, firmwareBlock.length);
            String type = upgradeModeByMac.get(mac);
            // Past 90 percent, mode 100 waits 16 s and mode 101 waits 8 s for the next request;
            // every other case, including no recorded mode, waits 10 s.
            if ((type != null && type.equals("100")) && upgradeProgress > 90) {
                startTimeout(0xD3, 16000, 0xD3, 0xD5, 0xD6);
            } else if ((type != null && type.equals("101")) && upgradeProgress > 90) {
                startTimeout(0xD3, 8000, 0xD3, 0xD5, 0xD6);
            } else {
                startTimeout(0xD3, 10000, 0xD3, 0xD5, 0xD6);
            }
            baseCommProtocol.packageData(mac, bytes);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device.up.error", 406);
                insCallback.onNotify(mac, deviceType, "action.device.error", jsonObject.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Set by stopUpdate and cleared by startUpdate; while true, block requests are ignored and a
     * device-sent 0xD6 is not echoed.
     */
    private boolean upgradeStopped = false;
    /**
     * Raw two-byte block count from the last info reply, low byte first.
     */
    private byte[] blockNum;

    /**
     * 停止升级，发送指令
     *
     */
    @Override
    public void stopUpdate() {
        logInfo("stopUpdate");
        // Setting the flag before sending makes haveNewDataForUpgrade drop any 0xD3 request still
        // in flight.
        upgradeStopped = true;
        byte commandByte = (byte) 0xD6;
        byte[] bytes = new byte[2];
        bytes[0] = commandHeaderByte;
        bytes[1] = commandByte;
        // Only a 0xD6 reply within 4 s can cancel this wait.
        startTimeout(0xD6, 4000, 0xD6);
        baseCommProtocol.packageData(mac, bytes);
        stopTimeout(0xD3);
    }

    /**
     * 处理设备返回的升级相关指令。
     *
     * @param command     收到的命令ID
     * @param lastCommand 状态ID
     * @param inDatas     设备返回的数据
     */
    @Override
    public void haveNewDataForUpgrade(int command, int lastCommand, byte[] inDatas) {
        Command cmd = Command.fromCode(command);
        Log.p("IdentifyIns2", Log.Level.DEBUG, "haveNewData", cmd, lastCommand, ByteBufferUtil.Bytes2HexString(inDatas));
        // Each received command first cancels the watchdog if it is among the awaited IDs; the
        // branches below may then arm a new one for the next step.
        stopTimeout(command);

        JSONObject jsonObject = new JSONObject();
        switch (cmd) {
            case GetUpgradeInfo:
                if (inDatas != null) {
                    parseUpgradeInfo(inDatas, jsonObject);
                }
                break;
            case FirmwareTransmission_Start:
                // Reads the first payload byte, so this branch needs a non-empty reply; for most
                // models a value of 0 leads to an 8 s wait for 0xD2 and any other value calls
                // stopUpdate.
                int upgradeStartFlag = inDatas[0] & 0xFF;
                // For one model the wait is 10 s for 0xD2 whatever the flag; in every case the
                // flag is reported as status.
                if (deviceType.equals("BG5S")) {
                    startTimeout(0xD2, 10 * 1000, 0xD2, 0xD6);
                } else {
                    if (upgradeStartFlag == 0)
                        startTimeout(0xD2, 8 * 1000, 0xD2, 0xD6);
                    else
                        stopUpdate();
                }
                try {
                    jsonObject.put("status", upgradeStartFlag);

                    insCallback.onNotify(mac, deviceType, "action.device.start.up", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                break;
            case Upgrade_Ready:
                // The device's 0xD2 is answered with the ready frame carrying the setInfo bytes.
                sendReadyUpdate();

                break;
            case FirmwareTransmission_InProgress:
                // After stopUpdate, requests are dropped with no block sent and no progress
                // notification.
                if (upgradeStopped) return;

                // The first two payload bytes are the requested block number, low byte first:
                // 0x2C, 0x01 gives 300, and with 600 blocks progress is 300*100/600 = 50, capped
                // at 100.
                int temp = 0;
                temp += (inDatas[1] & 0xFF) * 256;
                temp += inDatas[0] & 0xFF;
                int upgradeProgress = temp * 100 / firmWareBlockArray.size();
                if (upgradeProgress > 100) upgradeProgress = 100;
                // Progress is passed along so sendFirmwareBlock can choose a different timeout
                // near the end; the block goes out before the progress notification.
                sendFirmwareBlock(temp, mac, upgradeProgress);
                try {
                    jsonObject.put("progress", upgradeProgress);

                    insCallback.onNotify(mac, deviceType, "com.device.up.progress", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case FirmwareTransmission_Finish:
                // The finish command is echoed to the device before the result is reported.
                byte commandByte = (byte) 0xD5;
                sendControlByte(commandByte);

                // A result of 0 adds a three-byte little-endian burning rate for models outside
                // the listed six, e.g. 0x10, 0x27, 0x00 gives 10000; a result of 1 adds pause
                // reason and time bytes for two models.
                final int result = inDatas[0] & 0xFF;
                Log.i("IdentifyIns2", "固件升级结束，升级结果结果： " + result);
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("device.finish.up.flag", result);

                    if (!deviceType.equals("BG5S") && !deviceType.equals("ECGUSB")
                            && !deviceType.equals("HS2S") && !deviceType.equals("BG1S")
                            && !deviceType.equals("PT3SBT") && !deviceType.equals("BP5S")) {
                        if (result == 0x00) {
                            jo.put("device.burning.rate",
                                    (inDatas[1] & 0xff) + (inDatas[2] & 0xff) * 256
                                            + (inDatas[3] & 0xff) * (256 * 256));
                        }
                    }
                    if (deviceType.equals("BG5S") || deviceType.equals("BP5S")) {
                        //BG5S与BP5S需要暂停原因与暂停时间
                        if (result == 0x01) {
                            jo.put("pause.reason", inDatas[1] & 0xff);
                            jo.put("pause.time", inDatas[2] & 0xff);

                        }
                    }

                    insCallback.onNotify(mac, deviceType, "action.up.device.finish.up", jo.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("device.finish.up.flag", result);

                        insCallback.onNotify(mac, deviceType, "action.up.device.finish.up", jo.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // The shared upgrade control is reset and, for all models but two, baseComm is
                // cast to AndroidBle and refreshed for this MAC, so those models need an
                // AndroidBle link.
                clearUpgradingState();
                if (!deviceType.equals("HS4S") && !deviceType.equals("ECGUSB"))
                    ((AndroidBle) baseComm).refresh(mac);
                break;
            case Upgrade_Stop:
                // A 0xD6 started by the device is echoed back; one answering our own stopUpdate is
                // not.
                if (!upgradeStopped) {

                    byte upgradeStopCommandByte = (byte) 0xD6;
                    sendControlByte(upgradeStopCommandByte);
                }
                if (insCallback != null) {
                    insCallback.onNotify(mac, deviceType, "action.up.device.stop.up", null);
                }
                clearUpgradingState();
                break;
            // The 500 code carries the last command ID in lastCommand, which names the method in
            // the timeout message.
            case Communicate_Timeout:
                if (insCallback != null) {
                    JSONObject jsonObject2 = new JSONObject();
                    try {
                        jsonObject2.put("communication_timeout_description", String.format("%1$s's %2$s method is timeout.", deviceType, getCommandDescription(lastCommand)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    insCallback.onNotify(mac, deviceType, "action_communication_timeout", jsonObject2.toString());
                }
                break;
            default:
                Log.i("IdentifyIns2", "unhandled upgrade command: " + command);
                break;
        }
    }

    /**
     * Layout read here: bytes 0-1 block count, 2 hardware type, 3-18 model name padded with zeros,
     * 19-21 hardware version digits, 22-24 firmware version digits, 25-27 file size, 28 status,
     * 29-31 upgrade mode when at least 32 bytes arrived, and 32 an upgrade flag for other modes.
     */
    private void parseUpgradeInfo(byte[] inDatas, JSONObject jsonObject) {
        int offset = 0;
        blockNum = new byte[2];
        blockNum[0] = inDatas[offset];
        offset++;
        blockNum[1] = inDatas[offset];
        offset++;
        // E.g. bytes 0x20, 0x03 give 32 + 3*256 = 800 blocks.
        int tempBlockNum = (blockNum[0] & 0xff) + (blockNum[1] & 0xff) * 256;
        byte[] hardwareTypes = new byte[1];
        String hardwareType = "";
        String toHex = "";
        hardwareTypes[0] = inDatas[offset];
        offset++;
        toHex = ByteBufferUtil.Bytes2HexString(hardwareTypes);
        if (toHex.length() < 2) {
            hardwareType = "0x0" + toHex;
        } else {
            hardwareType = "0x" + toHex;
        }
        byte[] tempDeviceModel = new byte[16];
        System.arraycopy(inDatas, offset, tempDeviceModel, 0, tempDeviceModel.length);
        offset += tempDeviceModel.length;
        // The model name ends at the first zero byte, so two letters followed by zeros give size
        // 2.
        int size = 0;
        for (byte b : tempDeviceModel) {
            if (b != 0) {
                size++;
            } else {
                break;
            }
        }
        byte[] deviceModel = ByteBufferUtil.bufferCut(tempDeviceModel, 0, size);
        String deviceFamily = "";
        try {
            deviceFamily = new String(deviceModel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] tempHaVersion = new byte[3];
        System.arraycopy(inDatas, offset, tempHaVersion, 0, 3);
        offset += tempHaVersion.length;
        String tempDeviceHAVersion = new String(tempHaVersion);
        byte[] tempDeviceFMVersion = new byte[3];
        System.arraycopy(inDatas, offset, tempDeviceFMVersion, 0, 3);
        offset += tempDeviceFMVersion.length;
        String tempFirmwareVersion = new String(tempDeviceFMVersion);
        // Three version characters become dotted text, e.g. 123 becomes 1.2.3.
        String deviceHAVersion = "" + tempDeviceHAVersion.substring(0, 1) + "."
                + tempDeviceHAVersion.substring(1, 2) + "." + tempDeviceHAVersion.substring(2, 3);
        String deviceFMVersion = "" + tempFirmwareVersion.substring(0, 1) + "."
                + tempFirmwareVersion.substring(1, 2) + "." + tempFirmwareVersion.substring(2, 3);
        // The file size is skipped here and read directly from bytes 25 to 27 further down.
        offset += 3; // 3字节固件大小
        int status = inDatas[offset] & 0xFF;
        offset++;
        // A reply shorter than 32 bytes keeps the default mode 100.
        String upgradeMode = "100";
        if (inDatas.length >= 32) {
            byte[] deviceType = new byte[3];
            System.arraycopy(inDatas, offset, deviceType, 0, deviceType.length);
            upgradeMode = new String(deviceType);
        }
        //记录该设备的升级模式
        upgradeModeByMac.put(mac, upgradeMode);
        // Two hardware version byte patterns are replaced by fixed strings: 0,'1','0' becomes
        // 5.0.1 and 0,'5','0' becomes 5.0.3.
        if (inDatas[19] == 0 && inDatas[20] == '1' && inDatas[21] == '0') {
            deviceHAVersion = "5.0.1";
        }
        if (inDatas[19] == 0 && inDatas[20] == '5' && inDatas[21] == '0') {
            deviceHAVersion = "5.0.3";
        }
        // For modes 100 and 101 the needed block count is the file size divided by 128, rounded
        // up: 1000 bytes gives 7 remainder 104, so 8. A reported count of 0, or 8 or more, sets
        // the flag to 0, otherwise it stays 1. Other modes take the flag from byte 32.
        int flag = 1;
        if ("100".equals(upgradeMode) || "101".equals(upgradeMode)) {
            int fileSize = (inDatas[25] & 0xff) + (inDatas[26] & 0xff) * 256
                    + (inDatas[27] & 0xff) * (256 * 256);

            int num = (int) (fileSize / 128);
            if (fileSize % 128 != 0) {
                num++;
            }
            if (tempBlockNum == 0 || tempBlockNum >= num) {
                flag = 0;
            }
        } else {
            flag = inDatas[32] & 0xFF;
        }
        try {
            // This is the deviceType field, since the local byte array of that name is scoped to
            // the if block above.
            jsonObject.put("up.device.up.type", deviceType);

            jsonObject.put("up.device.up.mac.address", mac);

            jsonObject.put("up.device.mode", deviceFamily);
            jsonObject.put("up.device.hardware.version", deviceHAVersion);
            jsonObject.put("up.device.firmware.version", deviceFMVersion);
            jsonObject.put("status", status);
            jsonObject.put("up.device.up.mode", upgradeMode);
            jsonObject.put("up.device.upgrade.flag", flag);

            insCallback.onNotify(mac, deviceType, "action.up.device.up.info", jsonObject.toString());
            // The block count is added after the broadcast, so only the DeviceInfoCallback
            // receives it.
            jsonObject.put("up.device.block.num", tempBlockNum);
            clearUpgradingState();
            //回调设备升级信息
            if (deviceInfoCallback != null) {
                deviceInfoCallback.setData(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Resets the shared per-device upgrade control when UpgradeControl has one for this MAC and
     * model; a missing entry is ignored.
     */
    private void clearUpgradingState() {
        // 重置升级状态
        UpDeviceControl upDeviceControl = UpgradeControl.getInstance().getUpDeviceControl(mac, deviceType);
        if (upDeviceControl != null) {
            upDeviceControl.setCurrentState(false);
        }
    }


    /**
     * Sends a bare two-byte frame without arming a watchdog; used for the echo replies to 0xD5 and
     * 0xD6.
     */
    private void sendControlByte(byte commandByte) {
        byte[] bytes = new byte[2];
        bytes[0] = commandHeaderByte;
        bytes[1] = commandByte;
        baseCommProtocol.packageData(mac, bytes);
    }

    /**
     * Maps MAC address to upgrading flag; ConcurrentHashMap rejects null keys and values.
     */
    private Map currentStatesMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * 记录设备的升级状态
     *
     * @param macAddress 设备Mac地址
     * @param state      状态
     */
    @Override
    public void setCurrentState(String macAddress, boolean state) {
        logInfo("setCurrentState", macAddress, state);
        this.currentStatesMap.put(macAddress, state);
    }

    /**
     * 取出升级状态，未找到时返回false
     *
     * @param macAddress 设备Mac地址
     */
    @Override
    public boolean getCurrentState(String macAddress) {
        logInfo("getCurrentState", macAddress);
        boolean temp = false;
        // A missing entry, including on an empty map, yields false.
        if (!currentStatesMap.isEmpty() && currentStatesMap.get(macAddress) != null) {
            return (boolean) currentStatesMap.get(macAddress);
        }
        return temp;
    }
}
