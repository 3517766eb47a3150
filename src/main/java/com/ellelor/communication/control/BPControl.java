package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blood-pressure monitor on the standard Bluetooth services: blood pressure (0x1810), battery
 * (0x180F), current time (0x1805) and user data (0x181C). The values come back from the link
 * with their characteristic through a BleCommContinueProtocol, as BsInsSet and PoInsSet read
 * theirs. Each job waits in the device's command queue for its action or "error_bp" (4500 ms).
 * Bp723Control fills the fields itself when it drives a KD-723 through its own command set.
 */
public class BPControl implements DeviceControl, NewDataCallback {

    private static final String TAG = "BPControl";
    private static final String BLOOD_PRESSURE = "00001810-0000-1000-8000-00805f9b34fb";
    private static final String MEASUREMENT = "00002a35-0000-1000-8000-00805f9b34fb";
    private static final String CUFF_PRESSURE = "00002a36-0000-1000-8000-00805f9b34fb";
    private static final String FEATURE = "00002a49-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String CURRENT_TIME_SERVICE = "00001805-0000-1000-8000-00805f9b34fb";
    private static final String CURRENT_TIME = "00002a2b-0000-1000-8000-00805f9b34fb";
    private static final String USER_DATA = "0000181c-0000-1000-8000-00805f9b34fb";
    private static final String USER_CONTROL_POINT = "00002a9f-0000-1000-8000-00805f9b34fb";
    /** Result codes 2 to 5 of the user control point. */
    private static final String[] USER_ERRORS = {"Op code not supported.", "Invalid parameter.",
            "Operation failed.", "User not authorized."};

    protected BaseComm b;
    protected Context c;
    protected String d;
    protected String e;
    protected BaseCommCallback g;
    protected InsCallback h;
    protected CommandCacheControl i;
    private BleComm bleComm;
    private BleCommContinueProtocol protocol;
    private int userIndex;

    public BPControl() {
    }

    public BPControl(Context context, BaseComm baseComm, BleComm bleComm, String userName, String mac,
                     String type, InsCallback insCallback, BaseCommCallback commCallback) {
        b = baseComm;
        c = context;
        d = mac;
        e = type;
        g = commCallback;
        h = insCallback;
        this.bleComm = bleComm;
        // This object is the protocol's NewDataCallback, so link values arrive in haveNewDataUuid.
        protocol = new BleCommContinueProtocol(baseComm, mac, this);
        // Every job of this device ends on its own action or on "error_bp".
        i = new CommandCacheControl(mac, type, "error_bp");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, i);
    }

    /** The link is ready once the services are read: the device is reported connected. */
    @Override
    public void init() {
        g.onConnectionStateChange(d, e, 1, 0, null);
    }

    /** Reads the battery level: "battery_bp" {battery}. */
    public void getBattery() {
        execute("battery_bp", () -> bleComm.Obtain(d, UUID.fromString(BATTERY), UUID.fromString(BATTERY_LEVEL)));
    }

    /**
     * Confirms user id on the device: once the user control point indicates, it gets the consent
     * request (op code 2, consent code 0); "action_set_user" {userId} when the device agrees.
     */
    public void commandSetUser(int id) {
        execute("action_set_user", () -> {
            // Stored for later: the consent request is written in haveNewDataUuid once the
            // indications are on.
            userIndex = id;
            bleComm.getService(d, USER_DATA, USER_CONTROL_POINT, USER_CONTROL_POINT, null, true);
        });
    }

    /** Writes the phone's time to the device, then reads it back: "action_set_time" {time}. */
    public void setTime() {
        execute("action_set_time", () -> {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            // Current Time layout: year (low byte first), month 1 to 12 (Calendar counts from 0),
            // day, hour, minute, second, weekday, fractions, adjust reason. Weekday: Calendar's
            // Sunday 1 gives (1 + 5) % 7 + 1 = 7, and Monday 2 gives 1.
            byte[] time = {(byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                    // Monday is 1 and Sunday 7; no fractions; adjusted by hand
                    (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0, 1};
            UUID service = UUID.fromString(CURRENT_TIME_SERVICE);
            UUID characteristic = UUID.fromString(CURRENT_TIME);
            // The time is read back only when the write is accepted. Otherwise no action comes,
            // and the queue waits its 4500 ms.
            if (bleComm.writeDataExtra(d, service, characteristic, time)) {
                bleComm.Obtain(d, service, characteristic);
            }
        });
    }

    /** Reads the blood pressure feature: "function_info_bp". */
    public void getFeature() {
        execute("function_info_bp", () -> bleComm.Obtain(d, UUID.fromString(BLOOD_PRESSURE), UUID.fromString(FEATURE)));
    }

    /**
     * Turns on the measurement indications and cuff pressure notifications: the device then sends
     * its stored measurements and each new one as "online_result_bp", the cuff pressure while it
     * measures as "online_pressure_bp".
     */
    public void getData() {
        execute("online_result_bp", () -> bleComm.getService(d, BLOOD_PRESSURE, CUFF_PRESSURE, MEASUREMENT, null, true));
    }

    private void execute(String action, CommandCacheInterface command) {
        // Null only after destroy. The job then fails at once with 101 instead of being queued.
        if (protocol == null) {
            JSONObject info = new JSONObject();
            try {
                info.put("error", 101);
                info.put("description", "Invalid state.");
            } catch (JSONException ex) {
                Log.p(TAG, Log.Level.WARN, "Exception", ex.getMessage());
            }
            h.onNotify(d, e, "error_bp", info.toString());
            return;
        }
        // The job ends on whichever of the two actions comes first, or after 4500 ms.
        i.commandExecuteInsSet(Arrays.asList(action, "error_bp"), 4500, command);
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] data) {
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewDataUuid", uuid, data == null ? null : ByteBufferUtil.Bytes2HexString(data));
        if (data == null) {
            // the link has turned on the characteristic's indications
            if (USER_CONTROL_POINT.equals(uuid)) {
                // Op code 2 (consent), the user index as one byte, then consent code 0 in two
                // bytes. Ids above 255 are cut to their low byte.
                bleComm.writeDataExtra(d, UUID.fromString(USER_DATA), UUID.fromString(USER_CONTROL_POINT),
                        new byte[]{0x02, (byte) userIndex, 0, 0});
            }
            return;
        }
        JSONObject json = new JSONObject();
        try {
            switch (uuid) {
                case BATTERY_LEVEL:
                    // Battery Level is one byte, 0 to 100 percent.
                    json.put("battery", data[0] & 0xFF);
                    h.onNotify(d, e, "battery_bp", json.toString());
                    break;
                case FEATURE:
                    int feature = new ContinuaDataAnalysis(data, data.length).readUInt16Value();
                    json.put("bodyMovementDetection", (feature & 0x01) != 0);
                    json.put("cuffFitDetection", (feature & 0x02) != 0);
                    json.put("irregularPulseDetection", (feature & 0x04) != 0);
                    json.put("pulseRateRangeDetection", (feature & 0x08) != 0);
                    json.put("measurementPositionDetection", (feature & 0x10) != 0);
                    json.put("multipleBond", (feature & 0x20) != 0);
                    h.onNotify(d, e, "function_info_bp", json.toString());
                    break;
                case CURRENT_TIME:
                    json.put("time", new ContinuaDataAnalysis(data, data.length).readDateValue());
                    h.onNotify(d, e, "action_set_time", json.toString());
                    break;
                case USER_CONTROL_POINT:
                    // response: 0x20, the request's op code, the result (1 = success)
                    int result = data[2] & 0xFF;
                    if (result == 1) {
                        json.put("userId", userIndex);
                        h.onNotify(d, e, "action_set_user", json.toString());
                    } else {
                        json.put("error", result);
                        // Results 2 to 5 map to USER_ERRORS[0] to [3]. Result 0 and anything above
                        // 5 read UNKNOWN ERROR.
                        json.put("description", result >= 2 && result <= 5 ? USER_ERRORS[result - 2] : "UNKNOWN ERROR");
                        h.onNotify(d, e, "error_bp", json.toString());
                    }
                    break;
                case CUFF_PRESSURE:
                    ContinuaDataAnalysis cuff = new ContinuaDataAnalysis(data, data.length);
                    // Skips the flags byte. The pressure is the first SFLOAT, and its unit is not
                    // reported.
                    cuff.readUInt8Value();
                    json.put("pressure", cuff.readSFloatValue());
                    h.onNotify(d, e, "online_pressure_bp", json.toString());
                    break;
                case MEASUREMENT:
                    StatisticalManager.getInstance().statisticalPoint(1, null, e, d);
                    h.onNotify(d, e, "online_result_bp", parseMeasurement(data).toString());
                    break;
                default:
                    break;
            }
        } catch (JSONException | RuntimeException ex) {
            // a value shorter than its flags announce is dropped
            Log.p(TAG, Log.Level.WARN, "Exception", ex.getMessage());
        }
    }

    /**
     * Blood pressure measurement: flags, then systolic, diastolic and mean arterial pressure
     * (SFLOAT, mmHg or kPa by flag bit 0), then what flag bits 1 to 4 announce: time stamp, pulse
     * rate, user id and measurement status.
     */
    private JSONObject parseMeasurement(byte[] data) throws JSONException {
        ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(data, data.length);
        int flags = analysis.readUInt8Value();
        JSONObject json = new JSONObject();
        // The reader is sequential. Each optional field below must be read only when its flag bit
        // is set, and in bit order, or every later field shifts.
        float sys = analysis.readSFloatValue();
        float dia = analysis.readSFloatValue();
        json.put("unit", (flags & 0x01) == 0 ? "mmHg" : "kPa");
        json.put("sys", sys);
        json.put("dia", dia);
        json.put("map", analysis.readSFloatValue());
        long ts = ByteBufferUtil.getTs();
        if ((flags & 0x02) != 0) {
            String time = analysis.readDateValue();
            json.put("time", time);
            ts = ByteBufferUtil.String2TS(time);
        }
        float pulse = 0;
        if ((flags & 0x04) != 0) {
            pulse = analysis.readSFloatValue();
            json.put("heartRate", pulse);
        }
        if ((flags & 0x08) != 0) {
            json.put("userId", analysis.readUInt8Value());
        }
        if ((flags & 0x10) != 0) {
            int status = analysis.readUInt16Value();
            json.put("bodyMovement", (status & 0x01) != 0);
            json.put("cuffLoose", (status & 0x02) != 0);
            json.put("irregular", (status & 0x04) != 0);
            // Two-bit field from bits 3 and 4, 0 to 3. For example, status 0x18 gives 3.
            json.put("pulseRateRange", (status >> 3) & 0x03);
            json.put("improperPosition", (status & 0x20) != 0);
        }
        // The sum is cut to an int before it is turned into text. 120 + 80 + 72 gives "272", and a
        // missing pulse counts as 0.
        json.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(d, (int) (sys + dia + pulse) + "", ts)));
        return json;
    }

    @Override
    public void disconnect() {
        b.disconnect(d);
    }

    @Override
    public void destroy() {
        // After this, execute answers 101 to any later job.
        if (protocol != null) {
            protocol.destroy();
            protocol = null;
        }
    }
}
