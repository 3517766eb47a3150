/*
 * Turns Bluetooth body composition scale traffic into JSON notifications. Callers start reads with
 * getBattery, getFeature or getMeasurement, and replies come back through haveNewDataUuid, which
 * dispatches on the characteristic UUID. Battery level bytes become a battery_cbs message.
 * Measurement packets are decoded by parseMeasurement into a flat JSON object and sent as
 * com.msg.cbs.measurement through InsCallback. A null measurement payload sets the finished flag,
 * after which getMeasurement returns at once; destroy releases the callback, context and continue
 * protocol.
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

public class BsInsSet implements NewDataCallback {
	private Context context;
	private BleComm bleComm;
	private BaseComm baseComm;
	private String mac;
	private String type;
	private InsCallback callback;
	/**
	 * Set to true when a null payload arrives for the measurement characteristic; while true,
	 * getMeasurement sends no further request.
	 */
	private boolean finished;

	private BleCommContinueProtocol continueProtocol;

	public BsInsSet(Context context, BaseComm baseComm, BleComm bleComm, String user, String mac, String type,
			InsCallback callback, BaseCommCallback mBaseCommCallback) {
		Log.p("BsInsSet", Log.Level.INFO, "BsInsSet_Constructor", new Object[] { user, mac, type });
		this.context = context;
		this.baseComm = baseComm;
		this.bleComm = bleComm;
		this.mac = mac;
		this.type = type;
		this.callback = callback;
		// The protocol is given this object as its NewDataCallback.
		this.continueProtocol = new BleCommContinueProtocol(baseComm, mac, this);
	}

	/**
	 * 解析体成分测量数据
	 */
	private JSONObject parseMeasurement(byte[] bytes) {
		// Packets shorter than four bytes give null, so haveNewDataUuid sends no notification for
		// them.
		if (bytes.length < 4)
			return null;
		ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(bytes, bytes.length);
		JSONObject jsonObject = new JSONObject();
		try {

			// The 16-bit flag word says which optional fields follow. For example, 0x0402 sets
			// bits 1 and 10, so the unit is kilograms, a timestamp follows the body fat value and
			// a weight field ends the packet.
			short flag = analysis.read16ByteValue();
			int cbs_timestamp_flag, cbs_basal_metabolism_flag, cbs_muscle_percentage_flag, cbs_muscle_mass_flag,
					cbs_body_water_mass_flag, cbs_impedance_flag, cbs_weight_flag, cbs_multiple_packet_measurement_flag,
					cbs_unit, cbs_fat_free_mass_flag, cbs_height_flag, cbs_user_id_flag, cbs_soft_lean_mass_flag;
			// Bit 0 picks the unit: 0 stores the mass, weight and height fields under kilogram
			// keys, and 1 stores them under pound keys.
			cbs_unit = flag & 0x01;
			jsonObject.put("cbs_unit", cbs_unit);
			cbs_timestamp_flag = (flag >> 1) & 0x01;
			jsonObject.put("cbs_timestamp_flag", cbs_timestamp_flag);
			cbs_user_id_flag = (flag >> 2) & 0x01;
			jsonObject.put("cbs_user_id_flag", cbs_user_id_flag);
			cbs_basal_metabolism_flag = (flag >> 3) & 0x01;
			jsonObject.put("cbs_basal_metabolism_flag", cbs_basal_metabolism_flag);
			cbs_muscle_percentage_flag = (flag >> 4) & 0x01;
			jsonObject.put("cbs_muscle_percentage_flag", cbs_muscle_percentage_flag);
			cbs_muscle_mass_flag = (flag >> 5) & 0x01;
			jsonObject.put("cbs_muscle_mass_flag", cbs_muscle_mass_flag);
			cbs_fat_free_mass_flag = (flag >> 6) & 0x01;
			jsonObject.put("cbs_fat_free_mass_flag", cbs_fat_free_mass_flag);
			cbs_soft_lean_mass_flag = (flag >> 7) & 0x01;
			jsonObject.put("cbs_soft_lean_mass_flag", cbs_soft_lean_mass_flag);
			cbs_body_water_mass_flag = (flag >> 8) & 0x01;
			jsonObject.put("cbs_body_water_mass_flag", cbs_body_water_mass_flag);
			cbs_impedance_flag = (flag >> 9) & 0x01;
			jsonObject.put("cbs_impedance_flag", cbs_impedance_flag);
			cbs_weight_flag = (flag >> 10) & 0x01;
			jsonObject.put("cbs_weight_flag", cbs_weight_flag);
			cbs_height_flag = (flag >> 11) & 0x01;
			jsonObject.put("cbs_height_flag", cbs_height_flag);
			cbs_multiple_packet_measurement_flag = (flag >> 12) & 0x01;
			jsonObject.put("cbs_multiple_packet_measurement_flag", cbs_multiple_packet_measurement_flag);

			// Body fat percentage has no flag and is always read straight after the flag word.
			// Each later read consumes the next field in sequence, so the order of the if blocks
			// below must match the packet layout.
			jsonObject.put("cbs_body_fat_percentage", analysis.readUInt16Value());

			if (cbs_timestamp_flag == 1) {
				jsonObject.put("cbs_time_stamp", analysis.readDateValue());
			}

			if (cbs_user_id_flag == 1) {
				// Masking with 0xFF keeps the low eight bits, so the stored user id lies in 0 to
				// 255.
				jsonObject.put("cbs_user_id", analysis.readUInt8Value() & 0xFF);
			}

			if (cbs_basal_metabolism_flag == 1) {
				jsonObject.put("cbs_basal_metabolism", analysis.readUInt16Value());
			}

			if (cbs_muscle_percentage_flag == 1) {
				jsonObject.put("cbs_muscle_percentage", analysis.readUInt16Value());
			}

			if (cbs_unit == 0) {
				// 单位为千克
				if (cbs_muscle_mass_flag == 1) {
					jsonObject.put("cbs_muscle_mass_kilograms", analysis.readUInt16Value());
				}

				if (cbs_fat_free_mass_flag == 1) {
					jsonObject.put("cbs_fat_free_mass_kilograms", analysis.readUInt16Value());
				}

				if (cbs_soft_lean_mass_flag == 1) {
					jsonObject.put("cbs_soft_lean_mass_kilograms", analysis.readUInt16Value());
				}

				if (cbs_body_water_mass_flag == 1) {
					jsonObject.put("cbs_body_water_mass_kilograms", analysis.readUInt16Value());
				}

			} else {
				// 单位为磅
				if (cbs_muscle_mass_flag == 1) {
					jsonObject.put("cbs_muscle_mass_pounds", analysis.readUInt16Value());
				}

				if (cbs_fat_free_mass_flag == 1) {
					jsonObject.put("cbs_fat_free_mass_pounds", analysis.readUInt16Value());
				}

				if (cbs_soft_lean_mass_flag == 1) {
					jsonObject.put("cbs_soft_lean_mass_pounds", analysis.readUInt16Value());
				}

				if (cbs_body_water_mass_flag == 1) {
					jsonObject.put("cbs_body_water_mass_pounds", analysis.readUInt16Value());
				}

			}

			// Impedance sits between the mass fields and weight/height in the byte order, which is
			// why the unit test is split into two blocks around it.
			if (cbs_impedance_flag == 1) {
				jsonObject.put("cbs_impedance", analysis.readUInt16Value());
			}

			if (cbs_unit == 0) {
				// 单位为千克
				if (cbs_weight_flag == 1) {
					jsonObject.put("cbs_weight_kilograms", analysis.readUInt16Value());
				}

				if (cbs_height_flag == 1) {
					jsonObject.put("cbs_height_kilograms", analysis.readUInt16Value());
				}
			} else {
				// 单位为磅
				if (cbs_weight_flag == 1) {
					jsonObject.put("cbs_weight_pounds", analysis.readUInt16Value());
				}

				if (cbs_height_flag == 1) {
					jsonObject.put("cbs_height_pounds", analysis.readUInt16Value());
				}

			}

		} catch (JSONException e) {
			Object[] objects = { e.getMessage() };
			Log.p("BsInsSet", Log.Level.WARN, "Exception", objects);

		}

		return jsonObject;
	}

	/**
	 * 读取电池服务的电量特征
	 */
	public boolean getBattery() {
		Log.p("BsInsSet", Log.Level.INFO, "getBattery");
		// Reads are only issued when baseComm is a BleComm. Otherwise the method returns false and
		// sends no request.
		if (baseComm instanceof BleComm) {
			// These are the standard Battery Service and Battery Level UUIDs. The level arrives
			// later in haveNewDataUuid under 2a19.
			return ((BleComm) baseComm).Obtain(mac, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
					UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
		}
		return false;
	}

	/**
	 * 获取CBS_FEATURE信息
	 */
	public boolean getFeature() {
		Log.p("BsInsSet", Log.Level.INFO, "getFeature");
		if (baseComm instanceof BleComm) {
			// These are the Body Composition Service and its Feature characteristic.
			return ((BleComm) baseComm).Obtain(mac, UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"),
					UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));
		}
		return false;
	}

	/**
	 * 获取CBS_MEASUREMENT信息（连续获取）
	 */
	public void getMeasurement() {
		Log.p("BsInsSet", Log.Level.INFO, "getMeasurement");
		if (finished) {
			return;
		}

		// The request goes through the bleComm field, not baseComm. It names the Body Composition
		// Service, the Measurement characteristic (2a9c) and the Device Information Service, and
		// its data returns through haveNewDataUuid.
		bleComm.getService(mac, "0000181b-0000-1000-8000-00805f9b34fb", null, "00002a9c-0000-1000-8000-00805f9b34fb",
				"0000180a-0000-1000-8000-00805f9b34fb", true);
	}

	@Override
	public void haveNewData(int model, int rssi, byte[] date) {
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] date) {
		Log.p("BsInsSet", Log.Level.DEBUG, "haveNewData", new Object[] { uuid, ByteBufferUtil.Bytes2HexString(date) });
		if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
			// The first byte is stored as a signed Java byte, so the JSON holds it in the range
			// -128 to 127.
			byte battery = date[0];
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("cbs_battery", battery);
				callback.onNotify(mac, type, "battery_cbs", jsonObject.toString());
			} catch (JSONException e) {
				Object[] objects = { e.getMessage() };
				Log.p("BsInsSet", Log.Level.WARN, "Exception", objects);
			}

		} else if (uuid.equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
			// null: the indications are enabled (the link's signal); it sets finished and returns
			// before the statistics point is logged.
			if (date == null) {
				finished = true;
				return;
			}
			// A statistics point is recorded for each non-null measurement packet before parsing,
			// so packets that fail to parse are counted too.
			StatisticalManager.getInstance().statisticalPoint(1, null, this.type, mac);
			try {
				JSONObject jsonObject = parseMeasurement(date);
				if (jsonObject != null) {
					callback.onNotify(mac, type, "com.msg.cbs.measurement", jsonObject.toString());
					return;
				}
			} catch (Exception e) {
				Object[] objects = { e.getMessage() };
				Log.p("BsInsSet", Log.Level.WARN, "Exception", objects);

			}
		}
	}

	/**
	 * Clearing continueProtocol after destroying it means a second call skips the protocol
	 * shutdown.
	 */
	public void destroy() {
		Log.p("BsInsSet", Log.Level.INFO, "destroy");
		callback = null;
		context = null;
		if (continueProtocol != null) {
			continueProtocol.destroy();
		}
		continueProtocol = null;
	}

}
