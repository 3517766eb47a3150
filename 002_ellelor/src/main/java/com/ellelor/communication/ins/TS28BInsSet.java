/*
 * Talks to a thermometer through standard Bluetooth GATT characteristics rather than command
 * frames. getBattery reads Battery Level (0x2A19) in the Battery Service, and getMeasurement asks
 * bleComm to enable Temperature Measurement (0x2A1C) in the Health Thermometer service. Every
 * result arrives in haveNewDataUuid keyed by characteristic UUID and is reported through
 * insCallback. A null value on the measurement UUID marks notifications as enabled; after that,
 * getMeasurement only repeats the success notice.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TS28BInsSet implements NewDataCallback {

	private Context context;

	private BaseComm comm;
	private BleComm bleComm;
	private String mac;
	private String type;
	private BleCommContinueProtocol continueProtocol;

	/**
	 * Set when the enable confirmation arrives and never cleared in this class.
	 */
	private boolean measurementEnabled = false;

	private InsCallback insCallback;

	public TS28BInsSet(Context context, BaseComm comm, BleComm bleComm, String userName,
			String mac, String type, InsCallback insCallback, BaseCommCallback commCallback) {

		this.context = context;
		this.comm = comm;
		this.bleComm = bleComm;
		this.mac = mac;
		this.type = type;
		this.insCallback = insCallback;
		this.continueProtocol = new BleCommContinueProtocol(comm, mac, this);
	}


	/**
	 * Parses a Temperature Measurement value in field order, and the reads must stay in that
	 * order. The minimum of 5 bytes is the flag byte plus a 4-byte float. Flag bit 0 is the unit,
	 * bit 1 means a timestamp follows, and bit 2 means a type byte follows; flag 0x06 gives unit 0
	 * with both optional fields present.
	 */
	private JSONObject parseMeasurement(byte[] data, int dataLength) {
		if (dataLength < 5) {
			Log.e("TS28BInsSet", "Invalidate data");
			return null;
		}

		JSONObject result = new JSONObject();
		try {
			ContinuaDataAnalysis continuaDataAnalysis = new ContinuaDataAnalysis(data, dataLength);
			byte flag = continuaDataAnalysis.read8ByteValue();
			
			int unit_flag = flag & 0x01;
			result.put("unit_flag", unit_flag);
			
			float temperature = continuaDataAnalysis.readFloatValue();
			result.put("result", temperature);
			
			int ts_flag = (flag >> 1) & 0x01;
			result.put("ts_flag",ts_flag);
			if (ts_flag == 1) {
				// the device time is read past but the current time is reported
				continuaDataAnalysis.readDateValue();
				result.put("ts", currentTimestamp());
			}
			
			int thermometer_type_flag = (flag >> 2) & 0x01;
			result.put("thermometer_type_flag", thermometer_type_flag);
			if (thermometer_type_flag == 1) {
				int thermometer_type = continuaDataAnalysis.readUInt8Value();
				result.put("thermometer_type", thermometer_type);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Local wall-clock time in the default time zone, formatted with US digits.
	 */
	private String currentTimestamp() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		return simpleDateFormat.format(new Date());
	}
	
	/**
	 * Returns false without sending anything when the link is not a BleComm; otherwise it returns
	 * whatever Obtain reports.
	 */
	public boolean getBattery() {
		if (comm instanceof BleComm) {
			BleComm ble = (BleComm) comm;
			UUID primaryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
			UUID dataUUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
			
			return ble.Obtain(mac, primaryService, dataUUID);
		} else {
			return false;
		}
	}
	
	public void getMeasurement() {
		if (measurementEnabled != true) {
			String serviceUUID = "00001809-0000-1000-8000-00805f9b34fb"; 
			String primaryServiceUUID = null;
			String dataUUID = "00002a1c-0000-1000-8000-00805f9b34fb";
			String deviceInfoUUID = "0000180a-0000-1000-8000-00805f9b34fb";
			boolean enable = true;

			// Enables the measurement characteristic on the separate bleComm; the confirmation
			// arrives later as a null value in haveNewDataUuid.
			bleComm.getService(mac, serviceUUID, primaryServiceUUID, dataUUID, deviceInfoUUID, enable);
		}
		else{
			JSONObject result = new JSONObject();
			insCallback.onNotify(mac, type, "action_enable_measurement_success", result.toString());
		}
    }

	@Override
	public void haveNewData(int command, int subCommand, byte[] value) {

	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] value) {
		if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
			byte battery = value[0];
			JSONObject result = new JSONObject();
			try {
				result.put("battery",(int)battery);
				insCallback.onNotify(mac, type, "action_battery", result.toString());
			}catch (JSONException e){
				e.printStackTrace();
			}
		}else if(uuid.equals("00002a1c-0000-1000-8000-00805f9b34fb")) {
			if (value == null) {
				measurementEnabled = true;
				JSONObject result = new JSONObject();
				insCallback.onNotify(mac, type, "action_enable_measurement_success", result.toString());
			} else {
				// Each received measurement is counted before it is parsed, even if parsing then
				// fails.
				StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);

				JSONObject jsonObj = null;
				try {
					// Exceptions from parsing are caught here; on an exception, or on a null
					// result for payloads under 5 bytes, nothing is reported.
					jsonObj = parseMeasurement(value, value.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (jsonObj != null) {
					insCallback.onNotify(mac, type, "action_measurement_result", jsonObj.toString());
				}
			}
		}
	}

	/**
	 * Releases the protocol and drops the callback and context.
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
