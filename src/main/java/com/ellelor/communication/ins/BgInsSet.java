package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.control.BgProfile;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command set of a glucose meter with the standard Bluetooth Glucose service (0x1808): battery
 * level, glucose feature, glucose measurement and measurement context notifications, and the
 * record access control point that has the stored records sent again as measurements.
 */
public class BgInsSet implements NewDataCallback {

    private static final String TAG = "BgInsSet";
    /**
     * Standard 16-bit Bluetooth numbers in the base UUID: Glucose service 0x1808, measurement
     * 0x2A18, context 0x2A34, feature 0x2A51, control point 0x2A52, battery level 0x2A19, Device
     * Information 0x180A. They stay lower case because haveNewDataUuid matches the uuid string
     * exactly.
     */
    private static final String SERVICE = "00001808-0000-1000-8000-00805f9b34fb";
    private static final String MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb";
    private static final String CONTEXT = "00002a34-0000-1000-8000-00805f9b34fb";
    private static final String FEATURE = "00002a51-0000-1000-8000-00805f9b34fb";
    private static final String RACP = "00002a52-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    /** Record access control point: report stored records (0x01), all records (0x01). */
    private static final byte[] REPORT_ALL_RECORDS = {0x01, 0x01};

    /**
     * Index i names bit i of the glucose feature value, bits 0 to 10; the order must not change.
     */
    private static final String[] FEATURE_KEYS = {
            BgProfile.FEATURE_LOW_BATTERY_CBG, BgProfile.FEATURE_SENSOR_MALFUNCTION_DETECTION_CBG,
            BgProfile.FEATURE_SAMPLE_SIZE_CBG, BgProfile.FEATURE_STRIP_INSERTION_ERROR_CBG,
            BgProfile.FEATURE_STRIP_TYPE_ERROR_CBG, BgProfile.FEATURE_RESULT_HIGH_LOW_DETECTION_CBG,
            BgProfile.FEATURE_TEMPERATURE_HIGH_LOW_DETECTION_CBG, BgProfile.FEATURE_READ_INTERRUPT_CBG,
            BgProfile.FEATURE_GENERAL_FAULT_SUPPORT_CBG, BgProfile.FEATURE_TIME_FAULT_SUPPORT_CBG,
            BgProfile.FEATURE_MULTIPLE_BOND_SUPPORTED_CBG};
    /**
     * Index i names bit i of the sensor status annunciation, bits 0 to 11; the order must not
     * change.
     */
    private static final String[] STATUS_KEYS = {
            BgProfile.CBGINFO_LOW_BATTERY, BgProfile.CBGINFO_SENSOR_MAL_FUNCTION,
            BgProfile.CBGINFO_INSUFFICIENT_SAMPLE, BgProfile.CBGINFO_STRIP_INSERTION_ERROR,
            BgProfile.CBGINFO_TYPE_INCORRECT, BgProfile.CBGINFO_RESULT_HIGHER, BgProfile.CBGINFO_RESULT_LOWER,
            BgProfile.CBGINFO_TEMPERATURE_TOO_HIGH, BgProfile.CBGINFO_TEMPERATURE_TOO_LOW,
            BgProfile.CBGINFO_STRIP_PULL_TOO_EARLY, BgProfile.CBGINFO_SENSOR_FAULT, BgProfile.CBGINFO_TIME_FAULT};

    private Context context;
    private BaseComm baseComm;
    private BleComm bleComm;
    private String mac;
    private String type;
    private InsCallback callback;
    private BleCommContinueProtocol continueProtocol;

    public BgInsSet(Context context, BaseComm baseComm, BleComm bleComm, String userName, String mac, String type,
                    InsCallback insCallback, BaseCommCallback baseCommCallback) {
        Log.p(TAG, Log.Level.INFO, "BgInsSet_Constructor", userName, mac, type);
        this.context = context;
        this.baseComm = baseComm;
        this.bleComm = bleComm;
        this.mac = mac;
        this.type = type;
        this.callback = insCallback;
        continueProtocol = new BleCommContinueProtocol(baseComm, mac, this);
    }

    /** Reads the battery level; it comes back as action_battery. */
    public boolean getBattery() {
        // 0x180F is the Battery service.
        return bleComm.Obtain(mac, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), UUID.fromString(BATTERY));
    }

    /** Reads the glucose feature; it comes back as action_feature. */
    public boolean getFeature() {
        return bleComm.Obtain(mac, UUID.fromString(SERVICE), UUID.fromString(FEATURE));
    }

    /** Enables the measurement notifications; each comes as action_measurement_result. */
    public void getMeasurement() {
        bleComm.getService(mac, SERVICE, null, MEASUREMENT, DEVICE_INFORMATION, true);
    }

    /** Enables the context notifications; each comes as action_measurement_context. */
    public void getMeasurementContext() {
        bleComm.getService(mac, SERVICE, null, CONTEXT, DEVICE_INFORMATION, true);
    }

    /**
     * Enables the control point and the measurements, then asks for all stored records, which the
     * meter sends as measurements (and contexts, if those are enabled).
     */
    public void getRecord() {
        bleComm.getService(mac, SERVICE, RACP, MEASUREMENT, DEVICE_INFORMATION, true);
        // Measurements are enabled before the request so the records the meter sends in answer are
        // delivered.
        bleComm.writeDataExtra(mac, UUID.fromString(SERVICE), UUID.fromString(RACP), REPORT_ALL_RECORDS);
    }

    @Override
    public void haveNewData(int what, int stateId, byte[] data) {
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData", uuid, data == null ? null : ByteBufferUtil.Bytes2HexString(data));
        // A null value only tells that notifications were enabled.
        if (data == null || callback == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            // Each read takes the next bytes, so the fields must be read in the order they sit in
            // the value.
            ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(data, data.length);
            // Cases match the lower-case constants exactly; any other uuid is ignored.
            switch (uuid) {
                case BATTERY:
                    object.put(BgProfile.BATTERY_CBG, data[0] & 0xFF);
                    callback.onNotify(mac, type, BgProfile.ACTION_BATTERY_CBG, object.toString());
                    break;
                case FEATURE:
                    putBits(object, FEATURE_KEYS, analysis.readUInt16Value());
                    callback.onNotify(mac, type, BgProfile.ACTION_FEATURE_CBG, object.toString());
                    break;
                case MEASUREMENT:
                    // Stored records requested by getRecord arrive here too, so each one is
                    // counted as a measurement.
                    StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                    callback.onNotify(mac, type, BgProfile.ACTION_MEASUREMENT_RESULT_CBG,
                            parseMeasurement(analysis, object).toString());
                    break;
                case CONTEXT:
                    callback.onNotify(mac, type, BgProfile.ACTION_MEASUREMENT_CONTEXT_CBG,
                            parseContext(analysis, object).toString());
                    break;
                default:
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            // A value shorter than its flags say is dropped.
            Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Glucose measurement: flags, sequence number, base time, then as the flags say the time
     * offset, the concentration (SFLOAT, kg/L or mol/L by bit 2) with type and sample location in
     * one byte, and the sensor status annunciation; bit 4 tells that a context follows.
     */
    private static JSONObject parseMeasurement(ContinuaDataAnalysis analysis, JSONObject object) throws JSONException {
        // Only bits 0 to 4 are used; bit 4 announces a context notification, which is not read
        // here.
        int flags = analysis.readUInt8Value();
        object.put(BgProfile.CBGINFO_TIME_OFFSET_FLAG, flags & 0x01);
        object.put(BgProfile.CBGINFO_TYPE_LOCATION_FLAG, (flags >> 1) & 0x01);
        object.put(BgProfile.CBGINFO_UNIT, (flags >> 2) & 0x01);
        object.put(BgProfile.CBGINFO_SENSOR_STATUS_FLAG, (flags >> 3) & 0x01);
        object.put(BgProfile.CBGINFO_CONTEXT_INFORMATION_FLAG, (flags >> 4) & 0x01);
        object.put(BgProfile.SEQUENCE_NUMBER_CBG, analysis.readUInt16Value());
        // Base time is seven bytes: 16-bit year, month, day, hours, minutes, seconds.
        object.put(BgProfile.MEASURE_TIME_CBG, analysis.readDateValue());
        // Optional fields follow in a fixed order; a value with flags 0x06 is 13 bytes: flags 1,
        // sequence 2, time 7, concentration 2, type and location 1.
        if ((flags & 0x01) != 0) {
            object.put(BgProfile.TIME_OFFSET_CBG, analysis.read16ByteValue());
        }
        if ((flags & 0x02) != 0) {
            object.put(BgProfile.RESULT_CBG, analysis.readSFloatValue());
            int typeLocation = analysis.readUInt8Value();
            // Low nibble is the type, high nibble the location: 0x51 gives type 1, location 5.
            object.put(BgProfile.TYPE_MEASUREMENT_CBG, typeLocation & 0x0F);
            object.put(BgProfile.LOCATION_MEASUREMENT_CBG, typeLocation >> 4);
        }
        if ((flags & 0x08) != 0) {
            putBits(object, STATUS_KEYS, analysis.readUInt16Value());
        }
        return object;
    }

    /**
     * Measurement context: flags, sequence number, then as the flags say the extended flags,
     * carbohydrate id and amount, meal, tester and health (one byte, a nibble each), exercise
     * duration and intensity, medication id and amount (kg or litres by bit 5), and HbA1c.
     */
    private static JSONObject parseContext(ContinuaDataAnalysis analysis, JSONObject object) throws JSONException {
        // Bit 5 is the medication unit, not a presence bit, so no field follows from it.
        int flags = analysis.readUInt8Value();
        object.put(BgProfile.CONTEXT_CARBOGYDRATE_PRESNET_CBG, flags & 0x01);
        object.put(BgProfile.CONTEXT_MEAL_PRESNET_CBG, (flags >> 1) & 0x01);
        object.put(BgProfile.CONTEXT_TESTER_HEALTH_PRESNET_CBG, (flags >> 2) & 0x01);
        object.put(BgProfile.CONTEXT_EXERCISE_PRESNET_CBG, (flags >> 3) & 0x01);
        object.put(BgProfile.CONTEXT_MEDICATION_PRESNET_CBG, (flags >> 4) & 0x01);
        object.put(BgProfile.CONTEXT_MEDICATION_UNIT_CBG, (flags >> 5) & 0x01);
        object.put(BgProfile.CONTEXT_HBA1C_PRESNET_CBG, (flags >> 6) & 0x01);
        object.put(BgProfile.CONTEXT_EXTENDED_FLAG_PRESNET_CBG, (flags >> 7) & 0x01);
        object.put(BgProfile.CONTEXT_SEQUENCE_NUMBER_CBG, analysis.readUInt16Value());
        // The extended flags come right after the sequence number, ahead of every other field,
        // even though they are bit 7.
        if ((flags & 0x80) != 0) {
            object.put(BgProfile.CONTEXT_EXTENDED_FLAG_CBG, analysis.readUInt8Value());
        }
        if ((flags & 0x01) != 0) {
            object.put(BgProfile.CONTEXT_CARBOHYDRATE_ID_CBG, analysis.readUInt8Value());
            object.put(BgProfile.CONTEXT_CARBOHYDRATE_CBG, analysis.readSFloatValue());
        }
        if ((flags & 0x02) != 0) {
            object.put(BgProfile.CONTEXT_MEAL_CBG, analysis.readUInt8Value());
        }
        if ((flags & 0x04) != 0) {
            // Low nibble tester, high nibble health, as in the measurement's type and location.
            int testerHealth = analysis.readUInt8Value();
            object.put(BgProfile.CONTEXT_TESTER_CBG, testerHealth & 0x0F);
            object.put(BgProfile.CONTEXT_HEALTH_CBG, testerHealth >> 4);
        }
        if ((flags & 0x08) != 0) {
            object.put(BgProfile.CONTEXT_EXERCISE_DURATION_CBG, analysis.readUInt16Value());
            object.put(BgProfile.CONTEXT_EXERCISE_INTENSITY_CBG, analysis.readUInt8Value());
        }
        if ((flags & 0x10) != 0) {
            object.put(BgProfile.CONTEXT_MEDICATION_ID_CBG, analysis.readUInt8Value());
            object.put(BgProfile.CONTEXT_MEDICATION_CBG, analysis.readSFloatValue());
        }
        // With every presence bit set (flags 0xDF), the value is 1+2+1+3+1+1+3+3+2 = 17 bytes.
        if ((flags & 0x40) != 0) {
            object.put(BgProfile.CONTEXT_HBA1C_CBG, analysis.readSFloatValue());
        }
        return object;
    }

    /** Puts bit i of value under keys[i], as 0 or 1. */
    private static void putBits(JSONObject object, String[] keys, int value) throws JSONException {
        for (int i = 0; i < keys.length; i++) {
            // A value of 0x0005 puts 1 under keys[0], 0 under keys[1], 1 under keys[2]; bits at
            // keys.length and above are ignored.
            object.put(keys[i], (value >> i) & 0x01);
        }
    }

    public void destroy() {
        Log.p(TAG, Log.Level.INFO, "destroy");
        // With callback null, notifications still arriving are dropped by the check in
        // haveNewDataUuid.
        callback = null;
        context = null;
        if (continueProtocol != null) {
            continueProtocol.destroy();
        }
        continueProtocol = null;
    }
}
