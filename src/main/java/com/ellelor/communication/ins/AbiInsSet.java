/*
 * Drives one ABI device through a BaseCommProtocol: it sends fixed command packets and turns each
 * reply passed to haveNewData into a JSON notification for the app. Identification is a handshake.
 * A 0XFB challenge is deciphered and sent back, then 0XFD reports the connection with an arm, leg
 * or unknown position, while 0XFE disconnects. During a measurement, zeroing and pressure replies
 * are registered per mac with AbiControlSubManager, which decides when the zero-ok and pressure-ok
 * packets may be sent. Every reply first clears its pending timeout, and codes that are not
 * handled here go to the upgrade handler.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理和设置abi
 *
 */
public class AbiInsSet extends IdentifyIns implements NewDataCallback {
    private Context context2;
    private InsCallback insCallback2;
    private String mac;
    private String type;
    /**
     * Used to disconnect after a 0XFE reply, and also handed to setIdentifyParams.
     */
    private final BaseComm baseComm2;
    private BaseCommProtocol protocol2;
    /**
     * Must be non-null, because haveNewData calls equals on it when 0XFD arrives; "abi_arm",
     * "abi_leg" and "abi_unknown" select the reported position.
     */
    private String abiType;
    /**
     * Receives the connection state change once identification succeeds with 0XFD.
     */
    private BaseCommCallback commCallback;

    public AbiInsSet(Context context, BaseComm mBaseComm, BaseCommProtocol comm, String userName, String mac, String type,
                     String abiType, InsCallback insCallback, BaseCommCallback mBaseCommCallback) {
        super();
        this.protocol2 = comm;

        // The protocol is dereferenced immediately, so comm must not be null.
        protocol2.setInsSet(this);
        this.context2 = context;
        this.mac = mac;
        this.type = type;
        this.abiType = abiType;
        this.insCallback2 = insCallback;
        this.commCallback = mBaseCommCallback;
        this.baseComm2 = mBaseComm;
        // Passes the same callback, mac, type and comm to IdentifyIns for its own identification
        // and upgrade handling.
        setIdentifyParams(insCallback, mac, type, mBaseComm);
    }

    public void identify() {
        // These are the three codes that haveNewData handles during identification: the challenge,
        // success and failure.
        int[] count = {0XFB, 0XFD, 0XFE};
        startTimeout(250, 4000, count);
        protocol2.packageData(null, identify((byte) 0Xa1));
    }

    public void destroy() {
    }

    public void getBatteryLevel() {
        byte[] data = new byte[5];
        data[0] = (byte) 0Xa1;
        data[1] = (byte) 0X20;
        data[2] = (byte) 0X00;
        data[3] = (byte) 0X00;
        data[4] = (byte) 0X00;
        protocol2.packageData(null, data);

        // 监听返回包中是否异常
        int[] count1 = {0X20, 0X20 + 0X18};
        // 0X20 + 0X18 is 0X38, the reply code that haveNewData reports as a device error, so the
        // timeout lists both the battery reply and the error reply.
        startTimeout(0X20, 4000, count1);
    }

    public void startMeasure() {
        // Re-arms the result guard so that the first 0X36 reply of this measurement is reported
        // again.
        resultSent = false;
        byte[] data = new byte[10];
        data[0] = (byte) 0Xa1;
        data[1] = (byte) 0X31;
        data[2] = (byte) 0X00;
        data[3] = (byte) 0X00;
        data[4] = (byte) 0X4b;
        data[5] = (byte) 0X00;
        data[6] = (byte) 0X29;
        data[7] = (byte) 0X00;
        data[8] = (byte) 0X1b;
        data[9] = (byte) 0X1e;
        protocol2.packageData(null, data);
    }

    public void interruptMeasure() {
        byte[] data = new byte[5];
        data[0] = (byte) 0Xa1;
        data[1] = (byte) 0X37;
        data[2] = (byte) 0X00;
        data[3] = (byte) 0X00;
        data[4] = (byte) 0X00;
        protocol2.packageData(null, data);
        // The app is notified of "stop_app" 500 ms after the interrupt packet is queued, on the
        // Timer's own thread rather than the caller's.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                insCallback2.onNotify(mac, type, "stop_app", "");
            }
        }, 500);
    }

    private void sendZeroOk() {
        byte[] data = new byte[5];
        data[0] = (byte) 0Xa1;
        data[1] = (byte) 0X50;
        data[2] = (byte) 0X00;
        data[3] = (byte) 0X00;
        data[4] = (byte) 0X00;
        protocol2.packageData(null, data);
    }

    private void sendPressureOk() {
        byte[] data = new byte[5];
        data[0] = (byte) 0Xa1;
        data[1] = (byte) 0X3f;
        data[2] = (byte) 0X00;
        data[3] = (byte) 0X00;
        data[4] = (byte) 0X00;
        protocol2.packageData(null, data);
    }

    /**
     * Set by the first 0X36 result and cleared only by startMeasure, so repeated result packets
     * within one measurement produce a single notification.
     */
    private boolean resultSent = false;

    @Override
    public void haveNewData(int sucessCMD, int dataType, byte[] data) {
        // Packets delivered with dataType 0 are acknowledged before any handling, whatever their
        // command code.
        if (dataType == 0) {
            // 回复ack
            sendAck();
        }
        // The timeout for the reply code is cleared before the switch, so unhandled and upgrade
        // codes clear it too.
        stopTimeout(sucessCMD);
        JSONObject jsonObject = new JSONObject();
        int batt;
        switch (sucessCMD) {
            case 0XFB:
                // The challenge payload is deciphered with the fixed key string and the same 0Xa1
                // prefix used by identify. The result is sent straight back after a new timeout is
                // armed for the success or failure reply.
                byte[] myDecryptData = deciphering(data, "BPabi", (byte) 0Xa1);
                int[] count = {0XFD, 0XFE};
                startTimeout(0XFB + 1, 4000, count);
                protocol2.packageData(null, myDecryptData);
                break;
            case 0XFD:
                Map<String, String> map = new HashMap<>();
                map.put("subtype", "abi");
                // Only arm and leg devices are registered with AbiControlSubManager (as the up and
                // down device respectively). An unknown position is reported but not registered,
                // and any other abiType leaves "position" out of the map.
                if (abiType.equals("abi_arm")) {
                    map.put("position", "arm");
                    AbiControlSubManager.getInstance().addAbiControlSubUp(mac);
                } else if (abiType.equals("abi_leg")) {
                    map.put("position", "leg");
                    AbiControlSubManager.getInstance().addAbiControlSubDown(mac);
                } else if (abiType.equals("abi_unknown")) {
                    map.put("position", "unknown");
                }
                commCallback.onConnectionStateChange(mac, type, 1, 0, map);
                break;
            case 0XFE:
                // The link is dropped before the failure is posted, so reportError runs even if
                // the post itself fails.
                baseComm2.disconnect();
                //认证失败
                reportError(1011, "FE", "certification");
                break;
            case 0X20:
                // The battery byte is read unsigned. Values of 0 or above 100 are reported as 100;
                // for example, 0XC8 gives 200, which becomes 100.
                batt = data[0] & 0XFF;
                if (batt <= 0 || batt > 100) {
                    batt = 100;
                }
                try {
                    jsonObject.put("mac", mac);
                    jsonObject.put("type", type);
                    jsonObject.put("battery", batt);
                    insCallback2.onNotify(mac, type, "battery_abi",
                            jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0X30:
                // Bit 0 of the first byte separates a finished zero from zeroing still in
                // progress.
                if ((data[0] & 0X01) == 0X01) {
                    try {
                        jsonObject.put("type", type);
                        insCallback2.onNotify(mac, type, "zero_over_bp", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AbiControlSubManager.getInstance().setZore(mac);
                    // The zero-ok packet is sent only when the manager reports that this mac need
                    // not wait. The zero is recorded first so that this check can see it.
                    if (AbiControlSubManager.getInstance().notNeedWaitZore(mac)) {
                        sendZeroOk();
                    }
                } else {
                    try {
                        jsonObject.put("type", type);
                        insCallback2.onNotify(mac, type, "zeroing_bp", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // These codes need no action beyond the acknowledgement and timeout clearing done
            // above.
            case 0X24:
            case 0X31:
            case 0X32:
                break;
            case  0X38:// 错误码
                // The error byte is read unsigned and reported with its text from
                // getErrMessageFromErrNum.
                int errNum = data[0] & 0XFF;
                try {
                    jsonObject.put("type", type);
                    jsonObject.put("error_abi_num", errNum);
                    jsonObject.put("error_abi_description",
                            getErrMessageFromErrNum(errNum));//数字对应信息
                    insCallback2.onNotify(mac, type, "error_abi",
                            jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0X36:
                // Duplicate result packets are ignored until startMeasure resets the flag.
                if (!resultSent) {
                    resultSent = true;
                    notifyResult(data);
                }
                break;
            case 0X3e:
                // Two bytes form a big-endian raw value that is scaled by 300/4096 with integer
                // division. For example, bytes 0X08 0X00 give 2048, and (2048 * 300 + 150) / 4096
                // = 150.
                int p = data[0] & 0XFF;

                p = p * 256 + (data[1] & 0XFF);
                p = (p * 300 + 150) / 4096;
                try {
                    jsonObject.put("pressure", p);
                    insCallback2.onNotify(mac, type,
                            "online_pressure_bp",
                            jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0X3c:
                notifyPulseWave(data, false);
                // Bit 0 of the last byte marks a pressure point. It is recorded with the manager,
                // and pressure-ok is sent only once the manager says this mac need not wait.
                int pressureFlag = data[data.length - 1] & 0X01;
                if (pressureFlag == 1) {
                    AbiControlSubManager.getInstance().setPressure(mac);
                    if (AbiControlSubManager.getInstance().notNneedWaitPressure(mac)) {
                        sendPressureOk();
                    }
                }
                break;
            case 0X3d:
                // Same as 0X3c except that the wave is flagged as a heartbeat.
                notifyPulseWave(data, true);
                int a = data[data.length - 1] & 0X01;
                if (a == 1) {
                    AbiControlSubManager.getInstance().setPressure(mac);
                    if (AbiControlSubManager.getInstance().notNneedWaitPressure(mac)) {
                        sendPressureOk();
                    }
                }
                break;
            case 0X3b:
                try {
                    jsonObject.put("mac", mac);
                    jsonObject.put("type", type);
                    insCallback2.onNotify(mac, type,
                            "stop_device", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Any code not matched above is logged and then given to the upgrade handling in
                // IdentifyIns.
                Log.i("AbiInsSet", "no method");
                // 针对蓝牙升级进行的操作
                super.haveNewDataForUpgrade(sucessCMD, dataType, data);
                break;
        }

    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {

    }

    private void sendAck() {
        // The acknowledgement payload is the single prefix byte, sent via packageDataAsk rather
        // than packageData.
        byte[] result = new byte[1];
        result[0] = (byte) 0Xa1;
        protocol2.packageDataAsk(result);
    }

    /**
     * Expects at least 10 bytes: a two-byte raw pressure scaled as in the 0X3e case, followed by
     * eight unsigned wave samples. A shorter array makes arraycopy throw outside the try block.
     */
    private void notifyPulseWave(byte[] data, boolean flag) {
        JSONObject jsonObject = new JSONObject();
        int pressure = data[0] & 0XFF;
        pressure = pressure * 256 + (data[1] & 0XFF);
        pressure = (pressure * 300 + 150) / 4096;
        byte[] datas = new byte[8];
        System.arraycopy(data, 2, datas, 0, 8);
        // The samples are sent as a JSON-style array text inside a string field, not as a JSON
        // array; for example, "[12,40,...]".
        String pulseWave = "[" + (datas[0] & 0XFF) + "," + (datas[1] & 0XFF) + ","
                + (datas[2] & 0XFF) + "," + (datas[3] & 0XFF) + ","
                + (datas[4] & 0XFF) + "," + (datas[5] & 0XFF) + ","
                + (datas[6] & 0XFF) + "," + (datas[7] & 0XFF) + "]";
        try {
            jsonObject.put("pressure", pressure);
            // True for 0X3d packets and false for 0X3c packets.
            jsonObject.put("heartbeat", flag);
            jsonObject.put("pulse_wave", pulseWave);
            insCallback2.onNotify(mac, type,
                    "online_pulse_wave_bp",
                    jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 用于上报血压结果给app
    private void notifyResult(byte[] data) {
        // Records a statistics point for each reported result; it runs only once per measurement
        // because of the resultSent guard.
        StatisticalManager.getInstance().statisticalPoint(1, null, "ABI", mac);
        int h, l, pr, iH, dH;
        h = data[0] & 0XFF;
        l = data[1] & 0XFF;
        pr = data[2] & 0XFF;
        // Any non-zero fourth byte is reported as 1, and zero as 0.
        iH = data[3] != 0 ? 1 : 0;
        dH = data[4] & 0XFF;
        // The reported high pressure is the sum of the first two bytes, while the low pressure is
        // the second byte alone. For example, bytes 40 and 80 give a high of 120 and a low of 80.
        int highPressure = h + l;
        int pulseRate = pr;
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("high_pressure", highPressure);
            jsonObject.put("low_pressure", l);
            jsonObject.put("pulse", pulseRate);
            jsonObject.put("ahr", iH);
            jsonObject.put("hsd", dH);

            // The data id is the MD5 string of an id built from the mac, the pulse rate as text
            // and the current timestamp from getTs.
            jsonObject.put("dataid",
                    MD5.md5String(ByteBufferUtil.getBPDataID(mac, pr + "", ByteBufferUtil.getTs())));

            insCallback2.onNotify(mac, type, "online_result_bp",
                    jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Codes 0X00 to 0X10 have fixed texts; any other value returns the default "UnKnow message".
     */
    private String getErrMessageFromErrNum(int errNum) {
        String message = "UnKnow message";
        switch (errNum) {
            case 0X00:
                message = "Not find a suitable zero in 20s.";
                break;
            case 0X01:
                message = "Not find high pressure.";
                break;
            case 0X02:
                message = "Not find low pressure or the high pressure value is lower than the low pressure value.";
                break;
            case 0X03:
                message = "Pressurization fast.";
                break;
            case 0X04:
                message = "Pressurization slow.";
                break;
            case 0X05:
                message = "Pressure exceeds 300mmHg.";
                break;
            case 0X06:
                message = "Time of pressure greater than 15 mmHg exceeds 160s.";
                break;
            case 0X07:
                message = "EE read and write error.";
                break;
            case 0X08:
                message = "EE three backup data error.";
                break;
            case 0X09:
                message = "Retention.";
                break;
            case 0X0A:
                message = "SPAN value error.";
                break;
            case 0X0B:
                message = "CRC errors.";
                break;
            case 0X0C:
                message = "Connect error.";
                break;
            case 0X0D:
                message = "Low power tips.";
                break;
            case 0X0E:
                message = "High or low pressure value of measurement exceeds the set upper limit.";
                break;
            case 0X0F:
                message = "High or low pressure value of measurement exceeds the set lower limit.";
                break;
            case 0X10:
                message = "Arm movement during the measurement over the machine set point.";
                break;
        }
        return message;
    }

    /**
     * Posts the error through SemaTextHttpsPost with this device's mac and type. Any exception is
     * caught and printed, so a failed post does not interrupt the caller.
     */
    private void reportError(int error_id, String error_msg, String error_key_path) {
        try {
            SemaTextHttpsPost.getInstance().postMessage(mac, type, error_id + "", error_msg, error_key_path);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives a readable name for 0X20 only and leaves every other code to IdentifyIns.
     */
    @Override
    public String getCommandDescription(int sucessCommand) {
        String clm;
        switch (sucessCommand) {
            case 0X20:
                clm = "getBatteryLevel()";
                break;

            default:
                clm = super.getCommandDescription(sucessCommand);
                break;
        }
        return clm;
    }

}
