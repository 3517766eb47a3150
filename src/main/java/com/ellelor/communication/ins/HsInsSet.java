/*
 * Reads a standard BLE weight scale. getBattery and getFeature each read one characteristic,
 * getMeasurement enables weight measurement indications, and every value comes back to
 * haveNewDataUuid keyed by characteristic UUID. That method decodes it and reports it to the
 * InsCallback under battery_chs, feature_chs or com.msg.chs.measurement. When the measurement
 * subscription answers with null data, the finished flag is set, and from then on getMeasurement
 * does not subscribe again. The two reads go through baseComm, and only when it is a BleComm; the
 * subscription goes through bleComm.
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

/**
 * Command set of the standard BLE weight scale "CHS" (Weight Scale service 0x181D), the twin of
 * BsInsSet: battery level, weight scale feature and the indicated weight measurements (0x2A9D).
 */
public class HsInsSet implements NewDataCallback {
	private static final String TAG = "HsInsSet";
	/**
	 * Full 128-bit forms of the 16-bit SIG UUIDs, in lower case, because haveNewDataUuid matches
	 * incoming uuid strings with equals, which is case-sensitive.
	 */
	private static final String WEIGHT_SCALE_SERVICE = "0000181d-0000-1000-8000-00805f9b34fb";
	private static final String WEIGHT_MEASUREMENT = "00002a9d-0000-1000-8000-00805f9b34fb";
	private static final String WEIGHT_SCALE_FEATURE = "00002a9e-0000-1000-8000-00805f9b34fb";
	private static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

	private Context context;
	private BleComm bleComm;
	private BaseComm baseComm;
	private String mac;
	private String type;
	private InsCallback callback;
	/**
	 * Set once the measurement indications are on; nothing in this class sets it back, not even
	 * destroy.
	 */
	private boolean finished;

	private BleCommContinueProtocol continueProtocol;

	public HsInsSet(Context context, BaseComm baseComm, BleComm bleComm, String user, String mac, String type,
			InsCallback callback, BaseCommCallback mBaseCommCallback) {
		Log.p(TAG, Log.Level.INFO, "HsInsSet_Constructor", new Object[] { user, mac, type });
		this.context = context;
		this.baseComm = baseComm;
		this.bleComm = bleComm;
		this.mac = mac;
		this.type = type;
		this.callback = callback;
		this.continueProtocol = new BleCommContinueProtocol(baseComm, mac, this);
	}

	/**
	 * 解析体重测量数据: flags (unit, time stamp, user id, BMI and height), the weight, then the
	 * fields the flags announce, in this order.
	 */
	private JSONObject parseMeasurement(byte[] bytes) {
		// Three bytes is the least a measurement can be: one flags byte and the 16-bit weight.
		// Shorter data gives null, and haveNewDataUuid then reports nothing.
		if (bytes.length < 3)
			return null;
		ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(bytes, bytes.length);
		JSONObject jsonObject = new JSONObject();
		try {
			// Bit 0 picks the unit, and bits 1 to 3 say whether the time stamp, user id and
			// BMI-with-height fields follow, e.g. flags 0x0B give pounds with time stamp, BMI and
			// height but no user id.
			int flag = analysis.readUInt8Value();
			int chs_unit = flag & 0x01;
			int chs_timestamp_flag = (flag >> 1) & 0x01;
			int chs_user_id_flag = (flag >> 2) & 0x01;
			int chs_bmi_and_height_flag = (flag >> 3) & 0x01;
			// The flags are reported as well as used, and the weight after them is put raw: in
			// kilograms a value of 14000 means 14000 × 0.005 = 70 kg.
			jsonObject.put("chs_unit", chs_unit);
			jsonObject.put("chs_timestamp_flag", chs_timestamp_flag);
			jsonObject.put("chs_user_id_flag", chs_user_id_flag);
			jsonObject.put("chs_bmi_and_height_flag", chs_bmi_and_height_flag);

			// 单位为千克 (0.005 kg, height 0.001 m) or 磅 (0.01 lb, height 0.1 inch)
			jsonObject.put(chs_unit == 0 ? "chs_weight_kilograms" : "chs_weight_pounds", analysis.readUInt16Value());

			// Optional fields follow the weight in this fixed order, each only when its flag bit
			// is set; reading them in another order would shift every later value.
			if (chs_timestamp_flag == 1) {
				jsonObject.put("chs_time_stamp", analysis.readDateValue());
			}

			if (chs_user_id_flag == 1) {
				jsonObject.put("chs_user_id", analysis.readUInt8Value() & 0xFF);
			}

			if (chs_bmi_and_height_flag == 1) {
				// BMI comes first, then height, both raw 16-bit values; the height key follows the
				// same unit flag as the weight.
				jsonObject.put("chs_bmi", analysis.readUInt16Value());
				jsonObject.put(chs_unit == 0 ? "chs_height_meters" : "chs_height_inches", analysis.readUInt16Value());
			}
		} catch (JSONException e) {
			// On a JSON error the object is still returned, with the fields put so far.
			Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
		}
		return jsonObject;
	}

	/**
	 * 读取电池服务的电量特征
	 */
	public boolean getBattery() {
		Log.p(TAG, Log.Level.INFO, "getBattery");
		// Reads the Battery Service (0x180F) level characteristic. It returns false without a read
		// when baseComm is not a BleComm, and otherwise whatever Obtain returns.
		if (baseComm instanceof BleComm) {
			return ((BleComm) baseComm).Obtain(mac, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
					UUID.fromString(BATTERY_LEVEL));
		}
		return false;
	}

	/**
	 * 获取CHS_FEATURE信息
	 */
	public boolean getFeature() {
		Log.p(TAG, Log.Level.INFO, "getFeature");
		if (baseComm instanceof BleComm) {
			return ((BleComm) baseComm).Obtain(mac, UUID.fromString(WEIGHT_SCALE_SERVICE),
					UUID.fromString(WEIGHT_SCALE_FEATURE));
		}
		return false;
	}

	/**
	 * 获取CHS_MEASUREMENT信息（连续获取）
	 */
	public void getMeasurement() {
		Log.p(TAG, Log.Level.INFO, "getMeasurement");
		// Once the subscription has been confirmed, repeated calls do not enable the indications
		// again.
		if (finished) {
			return;
		}
		bleComm.getService(mac, WEIGHT_SCALE_SERVICE, null, WEIGHT_MEASUREMENT, null, true);
	}

	@Override
	public void haveNewData(int model, int rssi, byte[] date) {
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] date) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", new Object[] { uuid, ByteBufferUtil.Bytes2HexString(date) });
		if (uuid.equals(BATTERY_LEVEL)) {
			JSONObject jsonObject = new JSONObject();
			try {
				// The level is the first byte read as unsigned, a percentage under the Battery
				// Service definition.
				jsonObject.put("chs_battery", date[0] & 0xFF);
				callback.onNotify(mac, type, "battery_chs", jsonObject.toString());
			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
			}
		} else if (uuid.equals(WEIGHT_SCALE_FEATURE)) {
			JSONObject jsonObject = new JSONObject();
			try {
				long feature = 0;
				// The feature field is little-endian and at most 4 bytes, e.g. 06 00 00 00 gives
				// 6; shorter data uses just the bytes present, and extra bytes are ignored.
				for (int i = 0; i < date.length && i < 4; i++) {
					feature |= (long) (date[i] & 0xFF) << (8 * i);
				}
				jsonObject.put("chs_feature", feature);
				callback.onNotify(mac, type, "feature_chs", jsonObject.toString());
			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
			}
		} else if (uuid.equals(WEIGHT_MEASUREMENT)) {
			// null: the indications are enabled; later calls of getMeasurement do nothing.
			if (date == null) {
				finished = true;
				return;
			}
			// A statistics point is counted for every indication with data, before parsing and
			// even when parsing yields nothing.
			StatisticalManager.getInstance().statisticalPoint(1, null, this.type, mac);
			try {
				JSONObject jsonObject = parseMeasurement(date);
				if (jsonObject != null) {
					callback.onNotify(mac, type, "com.msg.chs.measurement", jsonObject.toString());
				}
			} catch (Exception e) {
				// Any exception from parsing is only logged, so the frame is dropped and later
				// indications are still handled.
				Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
			}
		}
	}

	/**
	 * Destroys the continue protocol and drops the callback and context; finished, bleComm and
	 * baseComm are kept.
	 */
	public void destroy() {
		Log.p(TAG, Log.Level.INFO, "destroy");
		callback = null;
		context = null;
		if (continueProtocol != null) {
			continueProtocol.destroy();
		}
		continueProtocol = null;
	}

}
