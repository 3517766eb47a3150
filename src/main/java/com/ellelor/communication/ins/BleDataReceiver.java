/*
 * Turns BLE characteristic readings for one device into JSON notifications for an InsCallback. The
 * constructor creates a BleCommContinueProtocol with this object as its data callback, and destroy
 * tears that protocol down. readBattery asks the link to read the battery characteristic, and
 * readings arrive through haveNewDataUuid. Battery bytes go out as "battery_btm", and temperature
 * readings as "temperature_btm".
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;

import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BleDataReceiver implements NewDataCallback {
	private InsCallback listener;
	private BleCommContinueProtocol protocol;
	private BaseComm comm;
	private String deviceType;
	private String mac;

	public BleDataReceiver(Context context, BaseComm comm, String mac, String deviceType, InsCallback listener) {
		this.comm = comm;
		this.mac = mac;
		this.deviceType = deviceType;
		this.listener = listener;
		protocol = new BleCommContinueProtocol(comm, mac, this);
	}
	
	/**
	 * Returns false at once when the link is not a BleComm; otherwise it returns whatever Obtain
	 * reports for this device's battery service and level characteristic.
	 */
	public final boolean readBattery() {
		if (!(comm instanceof BleComm)) {
			return false;
		}
		BleComm bleComm = (BleComm) this.comm;
		UUID serviceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
		UUID characteristicUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
		return bleComm.Obtain(mac, serviceUuid, characteristicUuid);
	}

	@Override
	public final void haveNewData(int what, int stateId, byte[] data) {
	}
	
	/**
	 * Reports battery level (00002a19) or temperature (00002a1c) readings
	 * to the listener as a JSON string.
	 */
	@Override
	public final void haveNewDataUuid(String uuid, byte[] data) {
		if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
			byte batteryLevel = data[0];
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("ihealth_device_mac", this.mac);
				jsonObject.put("ihealth_device_type", this.deviceType);
				// The first byte is appended as a decimal string, such as "87".
				jsonObject.put("battery", new StringBuilder().append(batteryLevel).toString());
				this.listener.onNotify(mac, deviceType, "battery_btm", jsonObject.toString());
			} catch (JSONException log) {
				log.printStackTrace();
			}
		} else if (uuid.equals("00002a1c-0000-1000-8000-00805f9b34fb")) {
			String temperature = "";
			try {
				// Data shorter than five bytes throws here, so "temperature" is sent as an empty
				// string.
				temperature = parseTemperature(data);
			} catch (Exception log) {
				log.printStackTrace();
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("ihealth_device_mac", this.mac);
				jsonObject.put("ihealth_device_type", this.deviceType);
				// The value placed here is itself a JSON string holding the Celsius and Fahrenheit
				// fields.
				jsonObject.put("temperature", new StringBuilder().append(temperature).toString());
				this.listener.onNotify(mac, deviceType, "temperature_btm", jsonObject.toString());
			} catch (JSONException log) {
				log.printStackTrace();
			}
		}
	}

	/**
	 * Stops the delivery of this device's values to the listener.
	 */
	public final void destroy() {
		protocol.destroy();
	}

	/**
	 * Bytes 1 to 3 form a little-endian 24-bit value, and byte 4 is a signed power-of-ten
	 * exponent. For example, bytes 6D 01 00 with exponent FF (-1) give 365 × 10^-1 = 36.5.
	 */
	private String parseTemperature(byte[] data) {
		byte flag = data[0];
		byte unitFlag = data[4];
		
		int byte1 = toUnsigned(data[1]), byte2 = toUnsigned(data[2]), byte3 = toUnsigned(data[3]);
		
		int b1 = byte3, b2 = byte2, b3 = byte1;
		int totleInt = b3 | b2 << 8 | b1 << 16;
		
		int b4 = (totleInt & 0xFFFFFF);
		int b5 = (totleInt & 0xFFFFFF);
		
		// When bit 0x400000 is set, the value is negated by taking its 24-bit complement plus one.
		int flag_ = b5 & 0x400000;
		totleInt =  flag_ != 0 ? -((0xFFFFFF & (b4 ^ 0xFFFFFFFF)) + 1) : 0xFFFFFF & b4;

		
		double devData = (totleInt * Math.pow(10.0D, unitFlag));
		double celsius, fahrenheit;
		// If bit 0 of the flag byte is set, the reading is treated as Fahrenheit and converted to
		// Celsius; otherwise the reverse. For example, 36.5 °C becomes 97.7 °F.
		if ((flag & 0x1) != 0) {
			fahrenheit = devData;
			celsius = (float)((devData - 32.0D) * 0.5555555555555556D);
		} else {
			celsius = devData;
			fahrenheit = (float)(celsius * 1.8D + 32.0D);
		}
		// The ".0" pattern keeps one decimal place and drops a leading zero, so 0.5 prints as
		// ".5".
		DecimalFormat df = new DecimalFormat(".0");
		JSONObject jsonObject = new JSONObject();
		try {
			String strC = df.format(celsius);
			String strF = new DecimalFormat(".0").format(fahrenheit);
			jsonObject.put("temperature_Celsius", strC);
			jsonObject.put("temperature_Fahrenheit", strF);

		} catch (JSONException log) {
			log.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Maps a signed byte to 0–255, so -1 becomes 255.
	 */
	private static short toUnsigned(byte value) {
		if (value < 0) {
			return (short) (value & 0xFF);
		}
		return (short) value;
	}
}
