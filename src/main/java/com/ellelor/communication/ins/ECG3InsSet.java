/*
 * Drives a Bluetooth ECG device over a BleCommProtocol2 instance that reports the device's replies
 * back to this object through haveNewData. The public command methods each send a packet and arm a
 * 4000 ms timeout. haveNewData maps each reply code to a Command and turns it into onNotify
 * events, a connection-state callback or an error report. Verification starts with identify,
 * continues when a feedback packet is deciphered and sent back, and ends on a success or failure
 * code. Online data packets are checked for sequence gaps and length, then filtered by a lazily
 * created ECGOnline whose state is reset after the electrode status reports 1.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOnline;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECG3InsSet extends IdentifyIns implements NewDataCallback{

    /**
     * Reply codes the device sends, by name; the same codes are written as the second byte of
     * outgoing commands, so setTime sends 0xA1 and waits for 0xA1 back.
     */
    private enum Command {
        Unknown(0x00), // Only Inner Use
        Verification_Feedback(0xFB),
        Verification_Success(0xFD),
        Verification_Failed(0xFE),
        SetTime_Success(0xA1),
        StartMeasure_Success(0xA2),
        Online_Data(0xA3),
        StopMeasure_Success(0xA4),
        Electrode_Status(0xA5),
        GetBattery_Success(0xA6);

        int code;
        Command(int code) {
            this.code = code;
        }

        /**
         * Linear search over all constants; an unmatched code gives Unknown, which the switch in
         * haveNewData sends to its empty default branch.
         */
        static Command fromCode(int code) {
            for (Command k : values()) {
                if (k.code == code) {
                    return k;
                }
            }

            return Unknown;
        }

        @Override
        public String toString() {
            // Prints the name with the code in hex, for example Online_Data(0xA3), so debug logs
            // show both.
            return String.format("%s(0x%02X)", name(), code);
        }
    }

    private BaseCommProtocol protocol5;
    private BaseComm comm;
    private BaseCommCallback baseCommCallback;
    private InsCallback insCallback4;
    private Context context5;
    private String mac = "" , type = "",userName;
    /**
     * Last electrode status byte received; a value of 1 makes the next online packet reinitialise
     * the filter, which then clears it back to 0.
     */
    private int electrodeStatus = 0;
    /**
     * Created on the first online packet rather than in the constructor, so nothing is allocated
     * until measurement data arrives.
     */
    ECGOnline ecgOnline;
    /**
     * -1 means no online packet has been seen yet, so the first one is always accepted as in
     * sequence.
     */
    private int lastSequenceId = -1;

    public ECG3InsSet(String userName, BaseComm comm, Context context, String mac, String type, BaseCommCallback baseCommCallback, InsCallback insCallback) {
        this.userName = userName;
        this.comm = comm;
        // The protocol gets this object as its data callback, which is how replies reach
        // haveNewData; it must be built before super.setInsSetCallback, which receives protocol5.
        this.protocol5 = new BleCommProtocol2(context, comm,mac, (byte) -85, this);
        this.context5 = context;
        this.mac = mac;
        this.type = type;
        this.insCallback4 = insCallback;
        this.baseCommCallback = baseCommCallback;
        super.setInsSetCallback(this.insCallback4,mac,type, comm,protocol5, context);
    }

    @Override
    public void haveNewData(int dataType, int sequenceNum, byte[] returnData) {
        Command command = Command.fromCode(dataType);
        if (command == Command.Unknown) {
            Log.p("ECG3InsSet", Log.Level.DEBUG,
                    "haveNewData", String.format("Command(0x%02X)", dataType), sequenceNum, ByteBufferUtil.Bytes2HexString(returnData));
        } else {
            Log.p("ECG3InsSet", Log.Level.DEBUG,
                    "haveNewData", command, sequenceNum, ByteBufferUtil.Bytes2HexString(returnData));
        }

        // Every reply, known or unknown, is handed to stopTimeout before dispatch, so the timeouts
        // armed by the command methods are matched against the code that actually arrived.
        stopTimeout(dataType);
        JSONObject callbackJsonObject = new JSONObject();

        switch (command) {
            case Verification_Feedback: {
                // The feedback payload is run through the inherited deciphering with the device
                // type and the same leading byte -85, and the result is sent straight back to the
                // device.
                byte[] cmd = deciphering(returnData, this.type, (byte) -85);
                int[] negativeCallBackCodes = new int[] {
                        Command.Verification_Success.code,
                        Command.Verification_Failed.code
                };
                // Arms a timeout under id 0xFD - 1 = 0xFC that a success (0xFD) or failure (0xFE)
                // reply is expected to end.
                startTimeout(Command.Verification_Success.code - 1, 4000L, negativeCallBackCodes);
                protocol5.packageData(null, cmd);
                break;
            }
            case Verification_Success: {
                // Reports state 1 for this device only after the device confirms verification.
                baseCommCallback.onConnectionStateChange(mac, type, 1, 0, null);
                break;
            }
            case Verification_Failed: {
                // The link is dropped before the 1011 error is posted.
                comm.disconnect(mac);
                reportError(1011, "FE","certification");
                break;
            }
            case SetTime_Success: {
                insCallback4.onNotify(mac, type, "action_set_time", callbackJsonObject.toString());
                break;
            }
            case StartMeasure_Success: {
                insCallback4.onNotify(mac, type, "action_start_online_measurement", callbackJsonObject.toString());
                StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                break;
            }
            case StopMeasure_Success: {
                insCallback4.onNotify(mac, type, "action_stop_online_measurement", callbackJsonObject.toString());
                break;
            }
            case Online_Data: {
                // A gap is reported, but lastSequenceId is still overwritten below, so one lost
                // packet produces one report and the stream resynchronises on the next packet.
                if (!isExpectedSequence(sequenceNum)) {
                    reportError(2001, "lose online  packet " + lastSequenceId + " "+ sequenceNum, "A3");
                }
                lastSequenceId = sequenceNum;

                // Requires exactly 12 bytes: a longer packet is rejected too, even though the log
                // and report text say less than 12.
                if (returnData.length != 12) {
                    Log.w("ECG3InsSet","data Length less than 12");
                    try {
                        callbackJsonObject.put("description", "data length error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    insCallback4.onNotify(mac, type, "action_error", callbackJsonObject.toString());
                    reportError(2001, "data length error < 12", "A3");
                    break;
                }
                handleOnlineData(returnData);
                break;
            }
            case Electrode_Status: {
                // Masks to 0..255 so a byte such as 0xF0 reads as 240 rather than a negative
                // number.
                int status = ((int)(returnData[0])) & 0xFF;
                electrodeStatus = status;
                // For every status except 1, the Electrode_Status command byte is sent back to the
                // device.
                if (status != 1) {
                    sendCommand2((byte)Command.Electrode_Status.code);
                }
                // Statuses 1 to 3 are electrode events reported as action_electrode_status; 4 and
                // above, and 0, fall back on error texts, with 0 and unlisted values described as
                // Unknown.
                if (status < 4) {
                    try {
                        callbackJsonObject.put("status", status);
                        callbackJsonObject.put("description", getErrorDescription(status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    insCallback4.onNotify(mac, type, "action_electrode_status", callbackJsonObject.toString());
                } else {
                    try {
                        callbackJsonObject.put("error_number", status);
                        callbackJsonObject.put("description", getErrorDescription(status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    insCallback4.onNotify(mac, type, "action_error", callbackJsonObject.toString());
                }
                break;
            }
            case GetBattery_Success: {
                try {
                    // Battery value is the unsigned first payload byte.
                    callbackJsonObject.put("battery", ((int)(returnData[0])) & 0xFF);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                insCallback4.onNotify(mac, type, "action_get_battery", callbackJsonObject.toString());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] returnData) {

    }

    private void sendCommand2(byte command) {
        try {
            // Two-byte packet: the fixed leading byte -85 followed by the command code; send
            // failures are only printed.
            byte[] cmd2 = new byte[]{(byte) -85, command};
            protocol5.packageData(mac, cmd2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleOnlineData(byte[] returnData) {

        int hr = 0;
        if(ecgOnline==null) {
            ecgOnline = new ECGOnline();
            ecgOnline.onlineInit();
        }
        // After an electrode status of 1 the filter state is restarted once, so filtered output
        // does not carry over samples from before that event.
        if (electrodeStatus == 1) {
            ecgOnline.onlineInit();
            electrodeStatus = 0;
        }
        int res = ecgOnline.onlineDataFiltering(returnData);
        // bit 1: heart rate available
        if ((res & 2) != 0) {
            // If bit 1 is clear, hr stays 0, so a wave packet may be delivered with an hr of 0.
            hr = ecgOnline.getOnlineHR();
        }
        // bit 0: wave data available
        if ((res & 1) != 0) {
            float[] callbackData = ecgOnline.getOnlineData();
            JSONArray jsArray = new JSONArray();
            for (float f: callbackData) {
                jsArray.put(Float.valueOf(f));
            }
            JSONObject callbackJsonObject = new JSONObject();
            try {
                callbackJsonObject.put("hr", hr);
                callbackJsonObject.put("data", jsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            insCallback4.onNotify(mac, type, "action_sync_online_data", callbackJsonObject.toString());
        }
    }

    private boolean isExpectedSequence(int newSeq) {
        // Sequence numbers are expected to advance by 2 with wrap-around: after 10 only 12 passes,
        // and after 254 the value 0 passes because 254 - 254 = 0.
        if ((newSeq == (lastSequenceId + 2)) || (newSeq == (lastSequenceId - 254)) || lastSequenceId == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param error_id     errorID
     * @param error_msg   errorMsg
     * @param error_key_path key identifying where the error occurred
     */
    private void reportError(int error_id, String error_msg, String error_key_path) {
        try {
            // The numeric id is sent as a string; any exception from posting is swallowed, so
            // reporting never interrupts packet handling.
            SemaTextHttpsPost.getInstance().postMessage(mac, type, error_id + "",
                    error_msg, error_key_path);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Codes 1 to 3 are electrode events and 4 to 7 device faults, matching the status < 4 split in
     * haveNewData; anything else becomes Unknown.
     */
    private String getErrorDescription(int errorID) {
        String description;
        switch (errorID) {
            case 1:
                description = "Electrode Loss.";
                break;
            case 2:
                description = "Electrode Loss Recovery.";
                break;
            case 3:
                description = "Electrode Loss Timeout.";
                break;
            case 4:
                description = "SDCard Communication Error.";
                break;
            case 5:
                description = "Collection Module Error.";
                break;
            case 6:
                description = "Low Power.";
                break;
            case 7:
                description = "Device Memory Full.";
                break;
            default:
                description = "Unknown";
                break;
        }
        return description;
    }

    public void setTime() {
        Log.p("ECG3InsSet", Log.Level.INFO, "setTime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String str = sdf.format(new Date(System.currentTimeMillis()));
        // The year is sent as its offset from 2000 so it fits in one byte; every field is taken
        // from the device's default time zone.
        Integer y = Integer.parseInt(str.split(" ")[0].split("-")[0]) - 2000;
        Integer m = Integer.parseInt(str.split(" ")[0].split("-")[1]);
        Integer d = Integer.parseInt(str.split(" ")[0].split("-")[2]);
        Integer h = Integer.parseInt(str.split(" ")[1].split(":")[0]);
        Integer mi = Integer.parseInt(str.split(" ")[1].split(":")[1]);
        Integer s = Integer.parseInt(str.split(" ")[1].split(":")[2]);
        byte year = y.byteValue();
        byte month = m.byteValue();
        byte day = d.byteValue();
        byte hour = h.byteValue();
        byte minute = mi.byteValue();
        byte sec = s.byteValue();
        // Layout is leading byte, the 0xA1 code, then year, month, day, hour, minute and second,
        // one byte each.
        byte[] setTimeCommand = new byte[]{(byte) -85, (byte)Command.SetTime_Success.code, year, month, day, hour, minute, sec};
        protocol5.packageData(mac, setTimeCommand);
        startTimeout(Command.SetTime_Success.code, 4000L, new int[]{Command.SetTime_Success.code});
    }

    public void startMeasure() {
        Log.p("ECG3InsSet", Log.Level.INFO, "startMeasure");
        byte[] startOnlineCommand = new byte[]{(byte) -85, (byte)Command.StartMeasure_Success.code};
        protocol5.packageData(mac, startOnlineCommand);
        // Either the start confirmation or the first online data packet satisfies this timeout,
        // since data may arrive without a separate confirmation.
        startTimeout(Command.StartMeasure_Success.code, 4000L, new int[]{Command.StartMeasure_Success.code, Command.Online_Data.code});
    }

    public void stopMeasure() {
        Log.p("ECG3InsSet", Log.Level.INFO, "stopMeasure");
        byte[] stopOnlineCommand = new byte[]{(byte) -85, (byte)Command.StopMeasure_Success.code};
        protocol5.packageData(mac, stopOnlineCommand);
        startTimeout(Command.StopMeasure_Success.code, 4000L, new int[]{Command.StopMeasure_Success.code});
    }

    public void getBattery() {
        Log.p("ECG3InsSet", Log.Level.INFO, "getBattery");
        byte[] getBatteryCommand = new byte[]{(byte) -85, (byte)Command.GetBattery_Success.code};
        protocol5.packageData(mac, getBatteryCommand);
        startTimeout(Command.GetBattery_Success.code, 4000L, new int[]{Command.GetBattery_Success.code});

    }

    public void identify() {
        int[] negativeCallBackCodes = new int[] {
                Command.Verification_Feedback.code,
                Command.Verification_Success.code,
                Command.Verification_Failed.code
        };
        // The timeout is armed under id 250 before sending, and any of the three verification
        // replies can end it.
        startTimeout(250, 4000L, negativeCallBackCodes);
        protocol5.packageData(mac, identify((byte) -85));
    }

    /**
     * Releases the callbacks and context and shuts the protocol down before dropping it;
     * haveNewData and the command methods use these fields, so none of them should be called
     * afterwards.
     */
    public void destroy() {
        baseCommCallback = null;
        insCallback4 = null;
        context5 = null;
        if (protocol5 != null) {
            protocol5.destroy();
        }
        protocol5 = null;
    }

}
