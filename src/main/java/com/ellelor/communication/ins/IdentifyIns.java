/*
 * Runs a device handshake and a firmware upgrade over a shared comm protocol. identify() and
 * deciphering() build the key-exchange frames. queryInformation(), startUpdate(), stopUpdate() and
 * the replies fed to haveNewDataForUpgrade() move an upgrade through info query, start, ready,
 * block transfer and finish. Upgrade frames start with header 0xF0 and an opcode equal to a
 * Command code, and most sends arm a single-shot timeout that stays pending until stopTimeout()
 * sees a reply code from its expected list. setInsSetCallback() must run first, and setInfo() and
 * setFirmWare() must run before the ready and transfer stages.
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
import com.ellelor.sound.protocol.MessageDispatcher;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyIns extends IdentifyInterface
{
    /**
     * Raw random bytes from the last generateKey() call; the value actually sent is a
     * group-reordered copy, so this field keeps the pre-reorder layout.
     */
    private byte[] randomKey = new byte[16];
    /**
     * Second and third 16-byte slices of the 48-byte device payload, filled by deciphering() and
     * kept between calls.
     */
    private byte[] secondBlock = new byte[16];
    private byte[] encryptedKey = new byte[16];
    private byte[] thirdBlock = new byte[16];
    /**
     * First 16-byte slice of the device payload; getDeviceId() hands out this same array, so
     * callers see later overwrites.
     */
    private byte[] deviceId = new byte[16];
    private GenerateKap kapGenerator = new GenerateKap();
    // placeholder: supply the real 16-byte key used to derive Ka
    private byte[] fixedKey = new byte[16];

    private InsCallback insCallback;
    private BaseComm baseComm;
    private String macAddress;
    private String deviceType;
    private BaseCommProtocol protocol;
    private final Timer timer = new Timer();
    /**
     * Maps device address to the three-character upgrade mode string parsed in
     * handleUpgradeInfo(); sendFirmwareBlock() reads it to pick the late-transfer timeout.
     */
    private Map upModes = new HashMap();
    /**
     * Per-address state flags; a ConcurrentHashMap because the timeout task on the Timer thread
     * writes it through setCurrentState().
     */
    private Map currentMacStates = new ConcurrentHashMap();
    private Context context;

    // Reverses the byte order inside each 4-byte group of a 16-byte block
    private byte[] reverseByteGroups(byte[] input){
        // Example: input bytes 0,1,2,...,15 come out as 3,2,1,0,7,6,5,4,11,10,9,8,15,14,13,12;
        // applying it twice restores the input.
        byte[] output = new byte[16];
        for (int i = 0; i < 4; i++) {
            output[i] = input[3 - i];
            output[i + 4] = input[7 - i];
            output[i + 8] = input[11 - i];
            output[i + 12] = input[15 - i];
        }
        return output;
    }

    /**
     * Fills randomKey with SecureRandom bytes and returns a group-reordered copy; identify()
     * places that copy after its two-byte prefix.
     */
    private byte[] generateKey(){
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(randomKey);
        for (int i = 0; i < 16; i++) {
            // Each negative byte is replaced by its negation before the block is reordered.
            if (randomKey[i] < 0) {
                randomKey[i] = (byte) (0 - randomKey[i]);
            }
        }
        return reverseByteGroups(randomKey);
    }

    private byte[] swapNibbles(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Swaps the high and low nibble of every byte, e.g. 0x3A becomes 0xA3; the length is
            // kept and the input is not modified.
            reversed[i] = (byte)(((data[i] & 0xF) << 4) | ((data[i] & 0xF0) >> 4));
        }
        return reversed;
    }

    public void setInsSetCallback(InsCallback insSetCallbak, String macAddress, String deviceType, BaseComm comm) {
    }

    @Override
    public byte[] deciphering(byte[] device_key_data,String userName,byte product) {

        // Only a payload of exactly 48 bytes refreshes the three blocks; any other length leaves
        // the values from an earlier call, or the initial zero-filled arrays, in place.
        if (device_key_data.length == 48) {
            for (int i = 0; i < 16; i++) {
                deviceId[i] = device_key_data[i];
                secondBlock[i] = device_key_data[i + 16];
                thirdBlock[i] = device_key_data[i + 32];
            }
        }

        byte[] ka = getKa(userName);
        // deviceId is reordered and transformed under Ka, and that result is the key for both
        // later transforms, so Ka must be derived from the same userName the device expects.
        byte[] reversedDeviceId = reverseByteGroups(deviceId);
        byte[] encryptedId = MessageDispatcher.xxteaTransform(reversedDeviceId, ka);
        byte[] reversedSecondBlock = reverseByteGroups(secondBlock);
        encryptedKey = MessageDispatcher.xxteaTransform(reversedSecondBlock, encryptedId);
        byte[] reversedThirdBlock = reverseByteGroups(thirdBlock);
        // The third block's result is reordered back before packing, so the returned frame is
        // [product, 0xFC, 16 bytes]; the second block's result only goes into encryptedKey.
        byte[] decryptedKey = MessageDispatcher.xxteaTransform(reversedThirdBlock, encryptedId);
        byte[] reversedDecryptedKey = reverseByteGroups(decryptedKey);

        return packCommand(reversedDecryptedKey, product);
    }

    private byte[] packCommand (byte[] first, byte second) {
        // Output is two bytes longer than the payload: the product byte, then 0xFC, then the
        // payload copied in order.
        byte[] output = new byte[first.length + 2];
        output[0] = second;
        output[1] = (byte) 0xFC;

        for (int i = 2; i < output.length; i++) {
            output[i] = first[i - 2];
        }
        return output;
    }

    public byte[] getKa(String userName) {
        // Both the per-user key and fixedKey are nibble-swapped before the transform, with the
        // swapped fixedKey as the key argument.
        byte[] keyA = kapGenerator.getKa(userName);
        byte[] reversedKeyA  = swapNibbles(keyA);
        byte[] reversedFixedKey = swapNibbles(fixedKey);
        byte[] ka = MessageDispatcher.xxteaTransform(reversedKeyA, reversedFixedKey);

        return ka;
    }

    @Override
    public byte[] identify(byte product) {
        // Frame layout is [product, 0xFA, 16 reordered random bytes], 18 bytes in all; each call
        // draws a fresh random block.
        byte[] initialKey = generateKey();
        byte[] output = new byte[initialKey.length + 2];
        output[0] = product;
        output[1] = (byte) 0xFA;

        for (int i = 2; i < output.length; i++) {
            output[i] = initialKey[i - 2];
        }

        return output;
    }

    private byte commandHeader = (byte) 0xF0;
    private FirmWare firmWare;
    private List firmWareData;
    private List infoBytes;
    private DeviceInfoCallback deviceInfoCallback;
    private byte[] lastStatus;
    private int packetsPerBlock;
    private boolean receiverRegistered = false;
    private boolean stopped = false;
    /**
     * On the disconnect broadcast it cancels a pending timeout only if Upgrade_Stop is in the
     * expected list, then unregisters itself.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("ihealth_disconnect".equals(intent.getAction())) {
                stopTimeout(Command.Upgrade_Stop.code);
                unregisterDisconnectReceiver(context);
            }
        }
    };

    void unregisterDisconnectReceiver(Context context) {
        // The receiverRegistered flag, checked and cleared under the lock, keeps a second call
        // from unregistering the receiver twice.
        synchronized (this) {
            if (this.disconnectReceiver != null && this.receiverRegistered) {
                this.receiverRegistered = false;
                context.getApplicationContext().unregisterReceiver(this.disconnectReceiver);
            }
        }
    }

    @Override
    public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
        logCall("queryInformation");
        this.deviceInfoCallback = deviceInfoCallback;
        byte[] output = new byte[2];
        output[0] = commandHeader;
        output[1] = (byte)0xD0;
        // BG5S gets 10 s to answer the info query, others 4 s; the timeout is cleared by a
        // GetUpgradeInfo or Upgrade_Stop reply.
        if (deviceType.equals("BG5S")) {
            startTimeout(Command.GetUpgradeInfo.code, 10000, Command.GetUpgradeInfo.code, Command.Upgrade_Stop.code);
        } else {
            startTimeout(Command.GetUpgradeInfo.code, 4000, Command.GetUpgradeInfo.code, Command.Upgrade_Stop.code);
        }
        // Timeout is armed before the frame goes out, so a very fast reply still finds its
        // expected list in place.
        protocol.packageData(macAddress, output);
        insCallback.enterAction("action.up.device.up.info");
    }

    @Override
    public void startUpdate() {
        logCall("startUpdate");
        // Clearing stopped lets later FirmwareTransmission_InProgress replies be served again
        // after an earlier stopUpdate().
        stopped = false;
        byte[] output = new byte[2];
        output[0] = commandHeader;
        output[1] = (byte)0xD1;
        if (deviceType.equals("BG5S")) {
            // The timeout is cleared by a start, ready or stop reply.
            startTimeout(Command.FirmwareTransmission_Start.code, 10000, Command.FirmwareTransmission_Start.code, Command.Upgrade_Ready.code, Command.Upgrade_Stop.code);
        } else {
            startTimeout(Command.FirmwareTransmission_Start.code, 8000, Command.FirmwareTransmission_Start.code, Command.Upgrade_Ready.code, Command.Upgrade_Stop.code);
        }
        protocol.packageData(macAddress, output);
    }

    @Override
    public void setInfo(List<Byte> info) {
        logCall("setInfo", info);
        infoBytes = info;
    }

    @Override
    public void setFirmWare(FirmWare firmWare, List<byte[]> firmWareData) {
        logCall("setFirmWare", firmWare, firmWareData);
        this.firmWare = firmWare;
        this.firmWareData = firmWareData;
    }

    @Override
    public void stopUpdate() {
        logCall("stopUpdate");
        // While stopped is true, transfer replies are ignored and a following Upgrade_Stop reply
        // is not acknowledged back to the device.
        stopped = true;
        byte[] output = new byte[2];
        output[0] = commandHeader;
        output[1] = (byte)0xD6;
        startTimeout(Command.Upgrade_Stop.code, 4000, Command.Upgrade_Stop.code);
        protocol.packageData(macAddress, output);
        stopTimeout(Command.FirmwareTransmission_InProgress.code);
    }

    @Override
    public void setCurrentState(String address, boolean state) {
        logCall("setCurrentState", address, Boolean.valueOf(state));
        // address must be non-null, because ConcurrentHashMap rejects null keys.
        currentMacStates.put(address, Boolean.valueOf(state));
    }

    @Override
    public boolean getCurrentState(String address) {
        logCall("getCurrentState", address);
        // An address never set reads as false.
        if (currentMacStates.isEmpty() || currentMacStates.get(address) == null) {
            return false;
        }
        return ((Boolean)currentMacStates.get(address)).booleanValue();
    }

    @Override
    public void haveNewDataForUpgrade(int commandCode, int stateNumber, byte[] data) {
        Command command = Command.fromCode(commandCode);
        Log.p("IdentifyIns", Log.Level.DEBUG, "haveNewData", command, stateNumber, ByteBufferUtil.Bytes2HexString(data));

        // Any incoming code in the current expected list cancels the pending timeout before the
        // reply is handled; an unmatched code leaves it running.
        stopTimeout(commandCode);

        JSONObject info = new JSONObject();
        switch (command) {
            case GetUpgradeInfo:
                // Replies shorter than 29 bytes are dropped silently and no info callback fires.
                if (data != null && data.length >= 29) {
                    handleUpgradeInfo(data, info);
                }
                break;
            case FirmwareTransmission_Start:
                // Only BG5S reports the first reply byte as status; every other type sends status
                // 0.
                int highPower = (data != null && data.length > 0) ? data[0] & 0xFF : 0;
                if (deviceType.equals("BG5S")) {
                    startTimeout(Command.Upgrade_Ready.code, 10000, Command.Upgrade_Ready.code, Command.Upgrade_Stop.code);
                } else {
                    startTimeout(Command.Upgrade_Ready.code, 8000, Command.Upgrade_Ready.code, Command.Upgrade_Stop.code);
                    highPower = 0;
                }
                try {
                    info.put("status", highPower);
                    insCallback.onNotify(macAddress, deviceType, "action.device.start.up", info.toString());
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            case Upgrade_Ready:
                // Answers with the stored info bytes, so setInfo() must have been called before
                // the device signals ready.
                sendUpgradeReady();
                return;
            default:
                switch (command) {
                    case FirmwareTransmission_InProgress:
                        // Once stopUpdate() has run, further block requests are ignored so no more
                        // firmware is sent.
                        if (stopped) {
                            return;
                        }
                        if (data == null || data.length < 2 || (deviceType.equals("ECGUSB") && data.length < 3)) {
                            return;
                        }
                        // Little-endian block index, e.g. bytes 0x2C,0x01 give 44 + 256 = 300;
                        // with 400 blocks loaded, progress is 300*100/400 = 75. setFirmWare() must
                        // have supplied a non-empty list before this point.
                        int index = (data[0] & 0xFF) + (data[1] & 0xFF) * 256;
                        int progress = index * 100 / firmWareData.size();
                        if (progress > 100) {
                            progress = 100;
                        }
                        if (deviceType.equals("ECGUSB")) {
                            // ECGUSB replies carry a third byte giving how many packets to bundle
                            // into the next frame.
                            packetsPerBlock = data[2] & 0xFF;
                        }
                        sendFirmwareBlock(index, macAddress, progress);
                        try {
                            info.put("progress", progress);
                            insCallback.onNotify(macAddress, deviceType, "com.device.up.progress", info.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case FirmwareTransmission_Finish:
                        // Acknowledges the finish with opcode 0xD5 (-43) before parsing, so the
                        // device gets the ack even when the payload is empty.
                        sendCommand((byte)-43);
                        if (data == null || data.length < 1) {
                            resetUpDeviceState();
                            break;
                        }
                        int finishFlag = data[0] & 0xFF;
                        Log.i("IdentifyIns", "完成升级： FirmwareTransmission_Finish  stateNumber： " + finishFlag);
                        try {
                            JSONObject finishInfo = new JSONObject();
                            finishInfo.put("device.finish.up.flag", finishFlag);
                            // For types other than BG5S, ECGUSB and BP5S, flag 0 carries a 24-bit
                            // little-endian rate in bytes 1 to 3, e.g. 0x10,0x27,0x00 gives 10000.
                            if (!deviceType.equals("BG5S") && !deviceType.equals("ECGUSB") && !deviceType.equals("BP5S") && finishFlag == 0){
                                int downloadRate = (data[1] & 0xFF) + (data[2] & 0xFF) * 256 + (data[3] & 0xFF) * 65536;
                                Log.i("IdentifyIns", "DEVICE_BURNING_RATE    rate：" + downloadRate + "  mType：" + deviceType);
                                finishInfo.put("device.burning.rate", downloadRate);
                            }
                            // For BG5S and BP5S, flag 1 carries a pause reason in byte 1 and a
                            // pause time in byte 2.
                            if ((deviceType.equals("BG5S") || deviceType.equals("BP5S")) && finishFlag == 1){
                                finishInfo.put("pause.reason", data[1] & 0xFF);
                                finishInfo.put("pause.time", data[2] & 0xFF);
                                Log.i("IdentifyIns", "DEVICE_PAUSE_REASON"+
                                        "   command[1]： " + (data[1] & 0xFF)
                                        + "command[2]： " + (data[2] & 0xFF)
                                        + " mType： " + deviceType);
                            }
                            insCallback.onNotify(macAddress, deviceType, "action.up.device.finish.up", finishInfo.toString());
                            Log.i("IdentifyIns", "带暂停原因的固件升级：   all is ok ");
                        } catch (Exception e) {
                            Log.i("IdentifyIns", "带暂停原因的固件升级   Exception： " + e.toString());
                            e.printStackTrace();
                            // If building the full JSON fails, for example on a reply too short
                            // for the rate bytes, a reduced notification with only the finish flag
                            // is still sent.
                            try {
                                JSONObject error = new JSONObject();
                                error.put("device.finish.up.flag", finishFlag);
                                insCallback.onNotify(macAddress, deviceType, "action.up.device.finish.up", error.toString());
                            } catch (JSONException e2) {
                                Log.i("IdentifyIns", "带暂停原因的固件升级   Exception2： " + e.toString());
                                e2.printStackTrace();
                            }
                        }
                        resetUpDeviceState();
                        // Every type except HS4S and ECGUSB has its BLE link refreshed after
                        // finishing; this relies on baseComm being an AndroidBle.
                        if (!deviceType.equals("HS4S") && !deviceType.equals("ECGUSB")) {
                            ((AndroidBle)baseComm).refresh(macAddress);
                        }

                        break;
                    case Upgrade_Stop:
                        // A stop the app did not request is acknowledged with opcode 0xD6 (-42);
                        // after stopUpdate() no echo is sent.
                        if (!stopped) {
                            sendCommand((byte)(byte)-42);
                        }
                        if (insCallback != null) {
                            insCallback.onNotify(macAddress, deviceType, "action.up.device.stop.up", null);
                        }
                        resetUpDeviceState();
                        break;
                    case Communicate_Timeout:
                        if (insCallback != null) {
                            JSONObject timeoutInfo = new JSONObject();
                            try {
                                // Here stateNumber carries the timed-out command code, and
                                // getCommandDescription() turns it into a method name.
                                timeoutInfo.put("communication_timeout_description", String.format("%1$s's %2$s method is timeout.", deviceType, getCommandDescription(stateNumber)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            insCallback.onNotify(macAddress, deviceType, "action_communication_timeout", timeoutInfo.toString());
                        }
                }
                break;
        }
    }

    @Override
    public String getCommandDescription(int command) {
        switch (Command.fromCode(command)) {
            case GetUpgradeInfo:
                return "queryUpgradeInfoFromDeviceAndCloud()";
            case FirmwareTransmission_Start:
                return "startUpdate()";
            case Upgrade_Ready:
                return "readyUpdate()";
            case Upgrade_Stop:
                return "stopUpgrade()";
            default:
                // Unmapped codes print as hex, e.g. 500 becomes "0x1F4".
                return String.format("0x%02X", command);
        }
    }

    private void sendCommand(byte command) {
        // Two-byte frame [0xF0, command] with no timeout, used only for acknowledgements.
        byte[] output = new byte[2];
        output[0] = commandHeader;
        output[1] = command;
        protocol.packageData(macAddress, output);
    }

    private void handleUpgradeInfo(byte[] data, JSONObject info) {
        // Reply layout: bytes 0-1 block number (little endian), 3-18 model name padded with zeros,
        // 19-21 hardware and 22-24 firmware version characters, 25-27 image size, 28 status, 29-31
        // optional mode, 32 optional flag.
        lastStatus = new byte[]{data[0], data[1]};
        int blockNumber = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
        ByteBufferUtil.Bytes2HexString(new byte[]{data[2]}).length();
        int headerEnd = 16;
        byte[] modelBytes = new byte[headerEnd];
        System.arraycopy(data, 3, modelBytes, 0, headerEnd);
        int modelLength = 0;
        // The model name ends at the first zero byte or after all 16 bytes.
        for (int i = 0; i < headerEnd && modelBytes[i] != 0x00; i++) {
            modelLength++;
        }
        String model = "";
        try {
            model = new String(ByteBufferUtil.bufferCut(modelBytes, 0, modelLength), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] versionBytes = new byte[3];
        System.arraycopy(data, 19, versionBytes, 0, 3);
        String hwVersion = new String(versionBytes);
        byte[] fwVersionBytes = new byte[3];
        System.arraycopy(data, 22, fwVersionBytes, 0, 3);
        String fwVersion = new String(fwVersionBytes);
        // Each three-character version becomes dotted, e.g. "123" gives "1.2.3".
        String hardwareVersion = hwVersion.substring(0, 1) + "." + hwVersion.substring(1, 2) + "." + hwVersion.substring(2, 3);
        String firmwareVersion = fwVersion.substring(0, 1) + "." + fwVersion.substring(1, 2) + "." + fwVersion.substring(2, 3);
        int statusCode = data[28] & 0xFF;
        String upModes = "100";
        // Replies without bytes 29-31 default to mode "100".
        if (data.length >= 32) {
            byte[] modeBytes = new byte[3];
            System.arraycopy(data, 29, modeBytes, 0, 3);
            upModes = new String(modeBytes);
        }
        this.upModes.put(macAddress, upModes);
        // When the first hardware byte is zero and the next two match these values, a fixed
        // hardware version string replaces the parsed one.
        if (data[19] == 0x00 && data[20] == 0x31 && data[21] == 0x30) {
            hardwareVersion = "5.0.1";
        }
        if (data[19] == 0x00 && data[20] == 0x35 && data[21] == 0x30) {
            hardwareVersion = "5.0.3";
        }
        int upgradeFlag;
        if ("100".equals(upModes) || "101".equals(upModes)) {
            int totalBytes = (data[25] & 0xFF) + (data[26] & 0xFF) * 256 + (data[27] & 0xFF) * 65536;
            // image size rounded up to whole 128-byte blocks
            int totalFrames1;
            // Example: 300 bytes gives 300/128 = 2 with remainder 44, so 3 frames; exactly 256
            // bytes gives 2.
            if (totalBytes % 128 != 0) {
                totalFrames1 = totalBytes / 128 + 1;
            } else {
                totalFrames1 = totalBytes / 128;
            }
            // Flag 1 only when the device reports a nonzero block number below the frame count;
            // block 0 or a count at or past the end gives 0.
            if (blockNumber != 0 && blockNumber < totalFrames1) {
                upgradeFlag = 1;
            } else {
                upgradeFlag = 0;
            }
        } else {
            // Modes other than "100" and "101" need byte 32; a shorter reply returns without any
            // notification.
            if (data.length < 33) {
                return;
            }
            upgradeFlag = data[32] & 0xFF;
        }
        try {
            info.put("up.device.up.type", deviceType);
            info.put("up.device.up.mac.address", macAddress);
            info.put("up.device.mode", model);
            info.put("up.device.hardware.version", hardwareVersion);
            info.put("up.device.firmware.version", firmwareVersion);
            info.put("status", statusCode);
            info.put("up.device.up.mode", upModes);
            info.put("up.device.upgrade.flag", upgradeFlag);
            // The block number is added after onNotify, so the notified JSON lacks it while
            // deviceInfoCallback gets the same object with it included.
            insCallback.onNotify(macAddress, deviceType, "action.up.device.up.info", info.toString());
            info.put("up.device.block.num", blockNumber);
            resetUpDeviceState();
            if (deviceInfoCallback != null) {
                deviceInfoCallback.setData(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resetUpDeviceState() {
        // Clears the in-progress flag on the upgrade control for this address and type, if one
        // exists.
        UpDeviceControl upDeviceControl = UpgradeControl.getInstance().getUpDeviceControl(macAddress, deviceType);
        if (upDeviceControl != null) {
            upDeviceControl.setCurrentState(false);
        }
    }

    private void sendUpgradeReady() {
        logCall("readyUpdate");
        // Frame is [0xF0, 0xD2, info bytes...]; the opcode byte -46 equals the Upgrade_Ready code
        // 210.
        byte[] data = new byte[infoBytes.size() + 2];
        data[0] = commandHeader;
        data[1] = (byte)-46;
        for (int i = 0; i < infoBytes.size(); i++) {
            data[i + 2] = ((Byte)infoBytes.get(i)).byteValue();
        }
        // Armed under the Upgrade_Ready id, but cleared by the first block request or a stop.
        startTimeout(Command.Upgrade_Ready.code, 8000, Command.FirmwareTransmission_InProgress.code, Command.Upgrade_Stop.code);
        protocol.packageData(macAddress, data);
    }

    private static void logCall(String methodName, Object... args) {
        Log.p("IdentifyIns", Log.Level.INFO, methodName, args);
    }

    private void sendFirmwareBlock(int index, String address, int progress) {
        logCall("queryData", index, address, progress);
        try {
            byte[] dataBlock;
            // ECGUSB bundles packetsPerBlock packets from index onward into one frame; e.g. 4
            // packets give 528 bytes plus the two-byte prefix, 530.
            if (deviceType.equals("ECGUSB")) {
                // each packet: 2-byte index, 2-byte CRC, 128 bytes of firmware
                int blockSize = packetsPerBlock * 132;
                dataBlock = new byte[blockSize];
                for (int i = 0; i < packetsPerBlock; i++) {
                    int arrIndex = index + i;
                    byte firstByte = (byte)(arrIndex & 0xFF);
                    byte secondByte = (byte)(arrIndex >> 8 & 0xFF);
                    byte[] firstBytes = { firstByte, secondByte };
                    // Each packet's CRC and data are assumed to fit their 2 and 128 byte slots; a
                    // larger array, or an index past the lists, throws and is reported below.
                    byte[] crc = (byte[])firmWare.getCrcList().get(arrIndex);
                    byte[] firmwareData = (byte[])firmWareData.get(arrIndex);
                    System.arraycopy(firstBytes, 0, dataBlock, i * 132, 2);
                    System.arraycopy(crc, 0, dataBlock, i * 132 + 2, crc.length);
                    System.arraycopy(firmwareData, 0, dataBlock, i * 132 + 4, firmwareData.length);
                }
                byte[] output = new byte[dataBlock.length + 2];
                output[0] = commandHeader;
                output[1] = (byte)-45;
                System.arraycopy(dataBlock, 0, output, 2, dataBlock.length);
                dataBlock = output;
            } else {
                // Other types send one block per frame: [0xF0, 0xD3, index low, index high,
                // crc[0], crc[1], data...].
                byte[] firmwareData = (byte[])this.firmWareData.get(index);
                byte[] crc = (byte[])this.firmWare.getCrcList().get(index);
                dataBlock = new byte[firmwareData.length + 6];
                dataBlock[0] = commandHeader;
                dataBlock[1] = (byte)-45;
                dataBlock[2] = (byte)(index & 0xFF);
                dataBlock[3] = (byte)(index >> 8 & 0xFF);
                dataBlock[4] = crc[0];
                dataBlock[5] = crc[1];
                System.arraycopy(firmwareData, 0, dataBlock, 6, firmwareData.length);
            }
            String modeType = (String)upModes.get(address);
            // Past 90 percent, mode "100" waits 16 s and mode "101" waits 8 s for the next reply;
            // otherwise the wait is 10 s.
            if (modeType != null && modeType.equals("100") && progress > 90) {
                startTimeout(Command.FirmwareTransmission_InProgress.code, 16000, Command.FirmwareTransmission_InProgress.code, Command.FirmwareTransmission_Finish.code, Command.Upgrade_Stop.code);
            } else if (modeType != null && modeType.equals("101") && progress > 90) {
                startTimeout(Command.FirmwareTransmission_InProgress.code, 8000, Command.FirmwareTransmission_InProgress.code, Command.FirmwareTransmission_Finish.code, Command.Upgrade_Stop.code);
            } else {
                startTimeout(Command.FirmwareTransmission_InProgress.code, 10000, Command.FirmwareTransmission_InProgress.code, Command.FirmwareTransmission_Finish.code, Command.Upgrade_Stop.code);
            }
            protocol.packageData(macAddress, dataBlock);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject error = new JSONObject();
                error.put("device.up.error", 406);
                insCallback.onNotify(address, deviceType, "action.device.error", error.toString());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    private enum Command {
        Unknown(0), GetUpgradeInfo(208), FirmwareTransmission_Start(209), Upgrade_Ready(210), FirmwareTransmission_InProgress(211), FirmwareTransmission_Finish(213), Upgrade_Stop(214), Communicate_Timeout(500);

        int code;
        Command(int code) {
            this.code = code;
        }
        /**
         * Linear scan over the constants; any unmatched code, including a reply opcode not listed,
         * maps to Unknown, which haveNewDataForUpgrade() ignores.
         */
        static Command fromCode(int code) {
            for (Command command : Command.values()) {
                if (command.code == code) {
                    return command;
                }
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // E.g. GetUpgradeInfo prints as "GetUpgradeInfo(0xD0)".
            return String.format("%s(0x%02X)", new Object[] { name(), Integer.valueOf(code)});
        }
    }

    private TimerTask timeoutTask;
    /**
     * Reply codes that may cancel the pending timeout, replaced on every startTimeout() call; only
     * one timeout is pending at a time.
     */
    private int[] expectedCommandIds;
    private int sentCommandId;
    @Override
    public synchronized void startTimeout(int commandId, long timeout, int... expectedCommandIds) {
        // Any pending task is cancelled and replaced, so a new send always supersedes the previous
        // wait.
        this.expectedCommandIds = expectedCommandIds;
        this.sentCommandId = commandId;
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
        }
        this.timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (insCallback != null) {
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    timeoutTask = null;

                    // Ids of 240 or more disconnect the device and post a "certification" report.
                    if (sentCommandId >= 240) {
                        if (baseComm != null) {
                            baseComm.disconnect(macAddress);
                        }

                        try {
                            SemaTextHttpsPost.getInstance().postMessage(macAddress, deviceType, "1011", "failed commandId = " + sentCommandId, "certification");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (sentCommandId >= 208 && sentCommandId <= 214) {
                        setCurrentState(macAddress, false);

                        JSONObject info = new JSONObject();
                        try {
                            info.put("device.up.error", 301);
                            insCallback.onNotify(macAddress, deviceType, "action.device.error", info.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            SemaTextHttpsPost.getInstance().postMessage(macAddress, deviceType, "1012", String.format("%1$s %2$s method is timeout.", deviceType, getCommandDescription(sentCommandId)), "upgrade");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other id raises a communication-timeout notification and posts a
                        // "product" report.
                        if (insCallback != null) {
                            JSONObject info = new JSONObject();
                            try {
                                info.put("communication_timeout_description", String.format("%1$s %2$s method is timeout.", deviceType, getCommandDescription(sentCommandId)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IllegalFormatConversionException e) {
                                e.printStackTrace();
                            }
                            insCallback.onNotify(macAddress, deviceType, "action_communication_timeout", info.toString());
                        }

                        try {
                            SemaTextHttpsPost.getInstance().postMessage(macAddress, deviceType, "1012", String.format("%1$s %2$s method is timeout.", deviceType, getCommandDescription(sentCommandId)), "product");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // The task runs once on the shared Timer thread after timeout milliseconds.
        this.timer.schedule(this.timeoutTask, timeout);
    }

    @Override
    public void stopTimeout(int commandId) {
        if (this.expectedCommandIds != null) {
            // A Communicate_Timeout code always cancels the pending task, whatever the expected
            // list holds.
            if (commandId == Command.Communicate_Timeout.code) {
                if (this.timeoutTask != null) {
                    this.timeoutTask.cancel();
                }
                this.timeoutTask = null;
                return;
            }
            // Otherwise the task is cancelled only if commandId is in the expected list.
            for (int i = 0; i < this.expectedCommandIds.length; i++) {
                if (this.expectedCommandIds[i] == commandId) {
                    if (this.timeoutTask != null) {
                        this.timeoutTask.cancel();
                    }
                    this.timeoutTask = null;
                    return;
                }
            }
        }
    }

    protected void setIdentifyParams(InsCallback insSetCallbak, String macAddress, String deviceType, BaseComm comm) {
        // Sets the same four fields as setInsSetCallback() but leaves protocol and context
        // unchanged and registers no receiver, so sends still need a protocol set elsewhere.
        insCallback = insSetCallbak;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        baseComm = comm;
    }

    @Override
    public void setInsSetCallback(InsCallback insSetCallbak, String macAddress, String deviceType, BaseComm comm, BaseCommProtocol protocol, Context context) {
        insCallback = insSetCallbak;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        baseComm = comm;
        this.protocol = protocol;
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ihealth_disconnect");
        // Above TIRAMISU the receiver is registered with the RECEIVER_EXPORTED flag; older
        // releases use the two-argument call.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.disconnectReceiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            this.context.registerReceiver(this.disconnectReceiver, filter);
        }
        // Set so unregisterDisconnectReceiver() knows there is a registration to remove.
        receiverRegistered = true;
    }

    public byte[] getDeviceId() {
        // Returns the live field, not a copy.
        return deviceId;
    }
}
