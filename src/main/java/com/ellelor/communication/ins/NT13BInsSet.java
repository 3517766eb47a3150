/*
 * Reads temperatures from a BLE thermometer through the Bluetooth Health Thermometer profile:
 * getMeasurement asks bleComm for the service and its measurement characteristic, and values on
 * that characteristic come back through haveNewDataUuid. A null value there marks notifications as
 * enabled, after which getMeasurement answers at once; any other value is parsed by parseData and
 * sent to the InsCallback as a measurement result.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use for thermometer.
 */

public class NT13BInsSet implements NewDataCallback {

    private static final String logTag = "NT13BInsSet";

    /**
     * Set only when the characteristic reports a null value; nothing here sets it back to false.
     */
    private boolean measurementEnabled = false;

    private BleComm bleComm;
    private BaseComm baseComm;
    private String mac;
    private String type;
    private InsCallback insCallback;
    private Context context;

    private BleCommContinueProtocol continueProtocol;

    public NT13BInsSet(Context context, BaseComm baseComm, BleComm bleComm, String username, String mac, String type, InsCallback insCallback, BaseCommCallback baseCommCallback) {
        this.context = context;
        this.baseComm = baseComm;
        this.bleComm = bleComm;
        this.mac = mac;
        this.type = type;
        this.insCallback = insCallback;
        continueProtocol = new BleCommContinueProtocol(baseComm, mac, this);
    }

    /**
     * Returns null for fewer than five bytes. Fields are read in order, so the optional timestamp
     * must be consumed before the optional type byte, e.g. flags 0x06 gives unit_flag 0, ts_flag 1
     * and thermometer_type_flag 1, and then a float, a date and a uint8 are read.
     */
    private JSONObject parseData(byte[] values, int length) {
        if (length < 5) {
            Log.e(logTag, "Invalidate data");
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            ContinuaDataAnalysis an = new ContinuaDataAnalysis(values, length);
            int flags = an.read8ByteValue(); // 8 bit flags

            json.put("unit_flag", (flags & 1));

            float result = an.readFloatValue(); // Temperature result
            json.put("result", result);

            int ts_flag = (flags >> 1) & 1;
            json.put("ts_flag", ts_flag);
            if (ts_flag == 1) { // 0: not include timestamp, 1: include timestamp
                // The device timestamp is read only to move past it; ts holds the phone's current
                // local time.
                an.readDateValue(); // Timestamp
                json.put("ts", getTimeString());
            }

            int thermometer_type_flag = (flags >> 2) & 1;
            json.put("thermometer_type_flag", thermometer_type_flag);
            if (thermometer_type_flag == 1) {  // 0: not include type, 1: include type
                json.put("thermometer_type", an.readUInt8Value());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private String getTimeString() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        String time = df.format(new Date());
        return time;
    }
    @Override
    public void haveNewData(int what, int deadlock, byte[] deviceNr) {

    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] value) {
        // 0x2A1C is the standard Temperature Measurement characteristic; values from other UUIDs
        // are ignored.
        if (uuid.equals("00002a1c-0000-1000-8000-00805f9b34fb")) {
            if (value == null) {
                measurementEnabled = true;
                insCallback.onNotify(this.mac, this.type, "action_enable_measurement_success", new JSONObject().toString());
            } else {
                StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);

                JSONObject json = null;
                try {
                    // Any exception while parsing is printed and leaves json null, so no result is
                    // sent.
                    json = parseData(value, value.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (json != null) {
                    insCallback.onNotify(mac, type, "action_measurement_result", json.toString());
                }
            }
        }
    }

    public void getMeasurement() {
        if (!measurementEnabled) {
            // Passes the Health Thermometer service (0x1809), the measurement characteristic and
            // Device Information (0x180A); success arrives later as a null value in
            // haveNewDataUuid.
            bleComm.getService(mac, "00001809-0000-1000-8000-00805f9b34fb", null,
                    "00002a1c-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb", true);
        } else {
            insCallback.onNotify(mac, type, "action_enable_measurement_success", new JSONObject().toString());
        }
    }

    /**
     * The null check lets a second call skip the protocol destroy.
     */
    public void destroy() {
        insCallback = null;
        context = null;
        if (continueProtocol != null) {
            continueProtocol.destroy();
        }
        continueProtocol = null;
    }
}
