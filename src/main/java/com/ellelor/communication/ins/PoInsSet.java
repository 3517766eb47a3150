/*
 * Turns pulse-oximeter BLE characteristic notifications into JSON strings for an InsCallback. The
 * get* methods start reads or subscriptions through the BLE layer, and the results come back
 * asynchronously through haveNewDataUuid, which dispatches on the characteristic UUID. Spot-check
 * and continuous packets are decoded by parseSpotCheck and parseContinuous and forwarded via
 * onNotify tagged with mac and type. A null payload for the spot-check, continuous or record
 * characteristic sets the matching done flag, after which the matching get* call returns at once.
 * destroy drops the callback and tears down the continue protocol.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PoInsSet implements NewDataCallback {
    private BaseComm baseComm;
    private BleComm bleComm;
    private String mac;
    private String type;
    private InsCallback callback;
    private Context context;
    /**
     * Built in the constructor with this object as its data callback, so data it produces arrives
     * through haveNewData or haveNewDataUuid here; released in destroy.
     */
    private BleCommContinueProtocol continueProtocol;

    /**
     * Each flag is set only when its characteristic delivers a null payload, and nothing in this
     * class clears it again, so once set the matching get* method stays a no-op for the life of
     * this instance.
     */
    private boolean spotCheckDone;
    private boolean continuousDone;
    private boolean recordDone;

    /**
     * userName is only logged, not stored. bleComm is kept separately from baseComm: getSpotCheck,
     * getContinuous and getRecord use this field, while getBattery and getFeatures cast baseComm
     * instead.
     */
    public PoInsSet(Context context, BaseComm baseComm, BleComm bleComm, String userName, String mac, String type, InsCallback insCallback, BaseCommCallback mBaseCommCallback) {
        Log.p("PoInsSet", Log.Level.INFO, "PoInsSet_Constructor", userName, mac, type);
        this.context = context;
        this.baseComm = baseComm;
        this.bleComm = bleComm;
        this.mac = mac;
        this.type = type;
        this.callback = insCallback;
        continueProtocol = new BleCommContinueProtocol(baseComm, mac, this);
    }

    /**
     * Reads fields strictly in wire order (flags byte, SpO2, PR, then each optional block whose
     * flag bit is set), so reordering any read shifts every later field. Returns null for packets
     * shorter than 5 bytes.
     */
    private JSONObject parseSpotCheck(byte[] bytes) {
        // Five bytes is the fixed part: one flags byte plus two 16-bit SFLOAT values for SpO2 and
        // PR. Anything shorter cannot hold the mandatory fields and is dropped.
        if (bytes.length < 5) {
            return null;
        }
        ContinuaDataAnalysis contData = new ContinuaDataAnalysis(bytes, bytes.length);
        JSONObject jsonObject = new JSONObject();
        try {
            //cpo_flags
            byte cpo_flags = contData.read8ByteValue();
            // Flag layout for spot-check: bit 0 timestamp, bit 1 measurement status, bit 2 device
            // and sensor status, bit 3 pulse amplitude index. Each raw bit is also copied into the
            // JSON as 0 or 1. Example: flags 0x05 sets bits 0 and 2, so after PR the parser reads
            // a date and then a 24-bit status, and skips the 16-bit status.
            boolean haveTimeStamp = (cpo_flags & 0x01) == 1;
            jsonObject.put("cpo_timestamp_flag", cpo_flags & 0x01);
            boolean haveMeasurementStatusFlag = ((cpo_flags >> 1) & 0x01) == 1;
            jsonObject.put("cpo_measurement_status_flag", (cpo_flags >> 1) & 0x01);
            boolean haveDeviceSensorStatusFlag = ((cpo_flags >> 2) & 0x01) == 1;
            jsonObject.put("cpo_ds_status_flag", (cpo_flags >> 2) & 0x01);
            boolean havePulseAmplitudeIndexFlag = ((cpo_flags >> 3) & 0x01) == 1;
            jsonObject.put("cpo_pa_index_flag", (cpo_flags >> 3) & 0x01);
            // Bit 4 is only reported. Unlike bits 0 to 3 it does not add a field to read.
            jsonObject.put("cpo_clock_set_flag", (cpo_flags >> 4) & 0x01);
            //SpO2
            jsonObject.put("cpo_spo2_data", contData.readSFloatValue());

            //PR
            jsonObject.put("cpo_pr_data", contData.readSFloatValue());

            // The optional blocks must be read in this sequence (timestamp, measurement status,
            // device status, amplitude index) because each read advances the shared cursor inside
            // contData.
            if (haveTimeStamp) {
                jsonObject.put("cpo_timestamp_data", contData.readDateValue());
            }

            if (haveMeasurementStatusFlag) {
                // Only bits 5 to 15 are exported; bits 0 to 4 are ignored. The value is a signed
                // short, but shifting and then masking with 0x01 still yields 0 or 1. Example:
                // 0x8000 is -32768, -32768 >> 15 is -1, and -1 & 0x01 is 1, so
                // cpo_invalid_detected_data becomes 1.
                short cpo_mdirs = contData.read16ByteValue();
                jsonObject.put("cpo_measurement_ongoing_data", (cpo_mdirs >> 5) & 0x01);
                jsonObject.put("cpo_early_estimated_data", (cpo_mdirs >> 6) & 0x01);
                jsonObject.put("cpo_validated_data", (cpo_mdirs >> 7) & 0x01);
                jsonObject.put("cpo_fully_qualified_data", (cpo_mdirs >> 8) & 0x01);
                jsonObject.put("cpo_measurement_storage_data", (cpo_mdirs >> 9) & 0x01);
                jsonObject.put("cpo_demonstration_data", (cpo_mdirs >> 10) & 0x01);
                jsonObject.put("cpo_testing_data", (cpo_mdirs >> 11) & 0x01);
                jsonObject.put("cpo_calibration_ongoing_data", (cpo_mdirs >> 12) & 0x01);
                jsonObject.put("cpo_measurement_unavailable_data", (cpo_mdirs >> 13) & 0x01);
                jsonObject.put("cpo_questionable_detected_data", (cpo_mdirs >> 14) & 0x01);
                jsonObject.put("cpo_invalid_detected_data", (cpo_mdirs >> 15) & 0x01);
            }

            if (haveDeviceSensorStatusFlag) {
                // Three bytes are consumed to keep the cursor aligned, but only the low 16 bits (0
                // to 15) are mapped to JSON keys.
                int cpo_pr_ds_status = contData.read24ByteValue();
                jsonObject.put("cpo_extended_display_update_ongoing_data", cpo_pr_ds_status & 0x01);
                jsonObject.put("cpo_equipment_malfunction_data", (cpo_pr_ds_status >> 1) & 0x01);
                jsonObject.put("cpo_signal_processing_irregularity_data", (cpo_pr_ds_status >> 2) & 0x01);
                jsonObject.put("cpo_inadequate_signal_detected_data", (cpo_pr_ds_status >> 3) & 0x01);
                jsonObject.put("cpo_poor_signal_detected_data", (cpo_pr_ds_status >> 4) & 0x01);
                jsonObject.put("cpo_low_perfusion_detected_data", (cpo_pr_ds_status >> 5) & 0x01);
                jsonObject.put("cpo_erratic_signal_detected_data", (cpo_pr_ds_status >> 6) & 0x01);
                jsonObject.put("cpo_nonpulsatile_signal_detected_data", (cpo_pr_ds_status >> 7) & 0x01);
                jsonObject.put("cpo_questionable_pulse_detected_data", (cpo_pr_ds_status >> 8) & 0x01);
                jsonObject.put("cpo_signal_analysis_ongoing_data", (cpo_pr_ds_status >> 9) & 0x01);
                jsonObject.put("cpo_sensor_interface_detected_data", (cpo_pr_ds_status >> 10) & 0x01);
                jsonObject.put("cpo_sensor_unconnected_to_user_data", (cpo_pr_ds_status >> 11) & 0x01);
                jsonObject.put("cpo_unknown_sensor_connected_data", (cpo_pr_ds_status >> 12) & 0x01);
                jsonObject.put("cpo_sensor_displaced_data", (cpo_pr_ds_status >> 13) & 0x01);
                jsonObject.put("cpo_sensor_malfunctioning_data", (cpo_pr_ds_status >> 14) & 0x01);
                jsonObject.put("cpo_sensor_disconnected_data", (cpo_pr_ds_status >> 15) & 0x01);
            }

            if (havePulseAmplitudeIndexFlag) {
                jsonObject.put("cpo_pulse_amplitude_index_data", contData.readSFloatValue());
            }
            // A JSONException skips this return and falls through to the one below, so the caller
            // receives whatever keys were added before the failure rather than null.
            return jsonObject;
        } catch (JSONException e) {
            Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Same reading scheme as parseSpotCheck, but with a different flag layout and with fast and
     * slow SpO2/PR pairs placed between PR and the status blocks. Returns null below 5 bytes.
     * Exceptions other than JSONException thrown by contData are not caught here and reach the
     * catch in haveNewDataUuid.
     */
    private JSONObject parseContinuous(byte[] bytes) {
        if (bytes.length < 5) {
            return null;
        }
        ContinuaDataAnalysis contData = new ContinuaDataAnalysis(bytes, bytes.length);
        JSONObject jsonObject = new JSONObject();
        try {
            //cpo_flags
            byte cpo_flags = contData.read8ByteValue();
            // Flag layout for continuous: bit 0 fast pair, bit 1 slow pair, bit 2 measurement
            // status, bit 3 device and sensor status, bit 4 pulse amplitude index. The status and
            // amplitude bits therefore sit one position higher than in the spot-check flags, and
            // there is no timestamp.
            boolean haveFast = (cpo_flags & 0x01) == 1;
            jsonObject.put("cpo_spo2_pr_fast_flag", cpo_flags & 0x01);
            boolean haveSlow = ((cpo_flags >> 1) & 0x01) == 1;
            jsonObject.put("cpo_spo2_pr_slow_flag", (cpo_flags >> 1) & 0x01);
            boolean haveMeasurementStatusFlag = ((cpo_flags >> 2) & 0x01) == 1;
            jsonObject.put("cpo_measurement_status_flag", (cpo_flags >> 2) & 0x01);
            boolean haveDeviceSensorStatusFlag = ((cpo_flags >> 3) & 0x01) == 1;
            jsonObject.put("cpo_ds_status_flag", (cpo_flags >> 3) & 0x01);
            boolean havePulseAmplitudeIndexFlag = ((cpo_flags >> 4) & 0x01) == 1;
            jsonObject.put("cpo_pa_index_flag", (cpo_flags >> 4) & 0x01);
            //SpO2
            jsonObject.put("cpo_spo2_data", contData.readSFloatValue());

            //PR
            jsonObject.put("cpo_pr_data", contData.readSFloatValue());

            // The fast pair always precedes the slow pair. Example: flags 0x03 gives the read
            // order SpO2, PR, fast SpO2, fast PR, slow SpO2, slow PR, which is 1 + 6×2 = 13 bytes
            // before any status block.
            if (haveFast) {
                jsonObject.put("cpo_spo2_fast_data", contData.readSFloatValue());
                jsonObject.put("cpo_pr_fast_data", contData.readSFloatValue());
            }

            if (haveSlow) {
                jsonObject.put("cpo_spo2_slow_data", contData.readSFloatValue());
                jsonObject.put("cpo_pr_slow_data", contData.readSFloatValue());
            }

            if (haveMeasurementStatusFlag) {
                short cpo_mdirs = contData.read16ByteValue();
                jsonObject.put("cpo_measurement_ongoing_data", (cpo_mdirs >> 5) & 0x01);
                jsonObject.put("cpo_early_estimated_data", (cpo_mdirs >> 6) & 0x01);
                jsonObject.put("cpo_validated_data", (cpo_mdirs >> 7) & 0x01);
                jsonObject.put("cpo_fully_qualified_data", (cpo_mdirs >> 8) & 0x01);
                jsonObject.put("cpo_measurement_storage_data", (cpo_mdirs >> 9) & 0x01);
                jsonObject.put("cpo_demonstration_data", (cpo_mdirs >> 10) & 0x01);
                jsonObject.put("cpo_testing_data", (cpo_mdirs >> 11) & 0x01);
                jsonObject.put("cpo_calibration_ongoing_data", (cpo_mdirs >> 12) & 0x01);
                jsonObject.put("cpo_measurement_unavailable_data", (cpo_mdirs >> 13) & 0x01);
                jsonObject.put("cpo_questionable_detected_data", (cpo_mdirs >> 14) & 0x01);
                jsonObject.put("cpo_invalid_detected_data", (cpo_mdirs >> 15) & 0x01);
            }

            if (haveDeviceSensorStatusFlag) {
                int cpo_pr_ds_status = contData.read24ByteValue();
                jsonObject.put("cpo_extended_display_update_ongoing_data", cpo_pr_ds_status & 0x01);
                jsonObject.put("cpo_equipment_malfunction_data", (cpo_pr_ds_status >> 1) & 0x01);
                jsonObject.put("cpo_signal_processing_irregularity_data", (cpo_pr_ds_status >> 2) & 0x01);
                jsonObject.put("cpo_inadequate_signal_detected_data", (cpo_pr_ds_status >> 3) & 0x01);
                jsonObject.put("cpo_poor_signal_detected_data", (cpo_pr_ds_status >> 4) & 0x01);
                jsonObject.put("cpo_low_perfusion_detected_data", (cpo_pr_ds_status >> 5) & 0x01);
                jsonObject.put("cpo_erratic_signal_detected_data", (cpo_pr_ds_status >> 6) & 0x01);
                jsonObject.put("cpo_nonpulsatile_signal_detected_data", (cpo_pr_ds_status >> 7) & 0x01);
                jsonObject.put("cpo_questionable_pulse_detected_data", (cpo_pr_ds_status >> 8) & 0x01);
                jsonObject.put("cpo_signal_analysis_ongoing_data", (cpo_pr_ds_status >> 9) & 0x01);
                jsonObject.put("cpo_sensor_interface_detected_data", (cpo_pr_ds_status >> 10) & 0x01);
                jsonObject.put("cpo_sensor_unconnected_to_user_data", (cpo_pr_ds_status >> 11) & 0x01);
                jsonObject.put("cpo_unknown_sensor_connected_data", (cpo_pr_ds_status >> 12) & 0x01);
                jsonObject.put("cpo_sensor_displaced_data", (cpo_pr_ds_status >> 13) & 0x01);
                jsonObject.put("cpo_sensor_malfunctioning_data", (cpo_pr_ds_status >> 14) & 0x01);
                jsonObject.put("cpo_sensor_disconnected_data", (cpo_pr_ds_status >> 15) & 0x01);
            }

            if (havePulseAmplitudeIndexFlag) {
                jsonObject.put("cpo_pulse_amplitude_index_data", contData.readSFloatValue());
            }

            return jsonObject;
        } catch (JSONException e) {
            Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
        return jsonObject;
    }


    /**
     * Returns only whether Obtain was accepted, or false when baseComm is not a BleComm. The level
     * itself arrives later in haveNewDataUuid under the battery UUID and is sent as "battery_po".
     */
    public boolean getBattery() {
        Log.p("PoInsSet", Log.Level.INFO, "getBattery");
        if (baseComm instanceof BleComm){
            BleComm bleComm = (BleComm) baseComm;
            UUID serviceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
            UUID charUUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
            return bleComm.Obtain(mac, serviceUUID, charUUID);
        }
        return false;
    }

    /**
     * Same pattern as getBattery, but haveNewDataUuid has no case for this characteristic UUID, so
     * any value it delivers falls to the default branch and is not forwarded.
     */
    public boolean getFeatures() {
        Log.p("PoInsSet", Log.Level.INFO, "getFeatures");
        if (baseComm instanceof BleComm){
            BleComm bleComm = (BleComm) baseComm;
            UUID serviceUUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
            UUID charUUID = UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb");
            return bleComm.Obtain(mac, serviceUUID, charUUID);
        }
        return false;
    }

    /**
     * Skipped once the spot-check characteristic has delivered a null payload. Otherwise it asks
     * bleComm for the service; data then comes back via haveNewDataUuid.
     */
    public void getSpotCheck(){
        Log.p("PoInsSet", Log.Level.INFO, "getSpotCheck");
        if (spotCheckDone) {
            return;
        }
        // Arguments are the device mac, the service UUID, the record UUID, the target
        // characteristic UUID, the device information service UUID and a flag. The three get*
        // calls differ only in the target characteristic and this flag.
        bleComm.getService(mac,
                "00001822-0000-1000-8000-00805f9b34fb",
                "00002a52-0000-1000-8000-00805f9b34fb",
                "00002a5e-0000-1000-8000-00805f9b34fb",
                "0000180a-0000-1000-8000-00805f9b34fb",
                true);
    }

    /**
     * Like getSpotCheck but targets the continuous characteristic and passes false as the final
     * flag. Guarded by continuousDone.
     */
    public void getContinuous(){
        Log.p("PoInsSet", Log.Level.INFO, "getContinuous");
        if (continuousDone) {
            return;
        }
        bleComm.getService(mac,
                "00001822-0000-1000-8000-00805f9b34fb",
                "00002a52-0000-1000-8000-00805f9b34fb",
                "00002a5f-0000-1000-8000-00805f9b34fb",
                "0000180a-0000-1000-8000-00805f9b34fb",
                false);
    }

    public void getRecord() {
        Log.p("PoInsSet", Log.Level.INFO, "getRecord");
        if (recordDone) {
            return;
        }
        // The record UUID is passed in both characteristic positions here.
        bleComm.getService(mac,
                "00001822-0000-1000-8000-00805f9b34fb",
                "00002a52-0000-1000-8000-00805f9b34fb",
                "00002a52-0000-1000-8000-00805f9b34fb",
                "0000180a-0000-1000-8000-00805f9b34fb",
                true);
    }

    /**
     * Intentionally empty: every payload this class handles is routed through haveNewDataUuid by
     * UUID.
     */
    @Override
    public void haveNewData(int what, int errorId, byte[] bs) {

    }

    /**
     * Dispatches on the characteristic UUID. The bs null check applies only in the three
     * measurement cases, and the battery case reads bs[0] directly. The callback tags passed to
     * onNotify ("battery_po", "spot_check_cpo", "continuous_cpo") are how listeners tell result
     * kinds apart.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] bs) {
        Log.p("PoInsSet", Log.Level.DEBUG, "haveNewData", uuid, bs == null ? null : ByteBufferUtil.Bytes2HexString(bs));
        switch (uuid) {
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // Battery Level
                int battery = bs[0];
                // The level is the first payload byte widened to int, wrapped as {"battery": n}
                // before being passed to the callback.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("battery", battery);
                    callback.onNotify(mac, type, "battery_po", jsonObject.toString());
                } catch (JSONException e) {
                    Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }

                break;
            case "00002a5e-0000-1000-8000-00805f9b34fb":
                // Spot check
                if (bs == null) {
                    // A null payload is treated as end of data for this characteristic. It marks
                    // spot-check done and returns without notifying.
                    spotCheckDone = true;
                    return;
                }
                try {
                    JSONObject contObj2 = parseSpotCheck(bs);
                    // A short packet produces null from the parser and is dropped silently.
                    if (contObj2 == null) return;
                    callback.onNotify(mac, type, "spot_check_cpo", contObj2.toString());
                } catch (Exception e) {
                    // Catches anything from parsing or the callback, such as a read past the end
                    // of a truncated packet, so one bad packet is logged instead of propagating to
                    // the BLE layer.
                    Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }
                break;
            case "00002a5f-0000-1000-8000-00805f9b34fb":
                // Continuous
                if (bs == null) {
                    continuousDone = true;
                    return;
                }
                // Counted once per non-null continuous packet, before parsing, so packets later
                // dropped as too short are still counted.
                StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);

                try {
                    JSONObject contObj2 = parseContinuous(bs);
                    if (contObj2 == null) return;
                    callback.onNotify(mac, type, "continuous_cpo", contObj2.toString());
                } catch (Exception e) {
                    Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }

                break;
            case "00002a52-0000-1000-8000-00805f9b34fb":
                // Record
                if (bs == null) {
                    // A null payload marks record retrieval done. Non-null record data is not
                    // parsed or forwarded by this class.
                    recordDone = true;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the callback and context and destroys the continue protocol. The null check lets
     * destroy run again harmlessly, since the second call finds the protocol already null.
     */
    public void destroy() {
        Log.p("PoInsSet", Log.Level.INFO, "destroy");
        callback = null;
        context = null;
        if (continueProtocol != null) {
            continueProtocol.destroy();
        }
        continueProtocol = null;
    }
}
