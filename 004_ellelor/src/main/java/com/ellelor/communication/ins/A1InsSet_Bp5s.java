/*
 * Builds command frames for a blood pressure monitor, sends them, and turns the device's replies
 * into JSON notifications for the app. Each command method fills a small byte array that starts
 * with 0xA1 and the command code, starts a timeout through identifyInterface, and passes the frame
 * to commProtocol.packageData. Replies arrive in haveNewData, which stops the timeout for that
 * code, then hands the data to a parser for that code, or to the superclass for codes it does not
 * handle. Some replies trigger the next command: the offline-mode reply leads to a Bluetooth
 * status command, and a memory batch marked as not last leads to another transfer request. The
 * inherited isStopMeasure and getOfflineData flags, plus offlineDataOpen and lastPacketIndex here,
 * carry state from one reply to the next.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-specific instruction set that also acts as GetBaseCommProtocolCallback by exposing the
 * inherited commProtocol.
 */
public class A1InsSet_Bp5s extends A1InsSetCommon implements GetBaseCommProtocolCallback{
	/**
	 * Kept here as well as passed to the superclass, because the command and reply paths in this
	 * class start or stop timeouts through it.
	 */
	private IdentifyInterface identifyInterface;
	public A1InsSet_Bp5s(Context context, BaseComm com1, String userName, String mac, String type, InsCallback callback,
			BaseCommCallback mBaseCommCallback, boolean is_newBaseComm, IdentifyInterface identifyInterface) {
		super(context, com1, userName, mac, type, callback, mBaseCommCallback, is_newBaseComm, identifyInterface);
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "A1InsSet_Bp5s_Constructor", userName, mac, type);
		this.identifyInterface = identifyInterface;
	}
	@Override
	public void getFunctionInfo() {
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "getFunctionInfo");
		// The frame is 8 bytes: 0xA1, command 0x21, four bytes of the current Unix time in
		// seconds, and two bytes of the time zone offset in minutes.
		int len = 8;
		byte[] order = new byte[len];
		int comand = 0x21;
		Long timestamp = System.currentTimeMillis();
		timestamp = timestamp / 1000;
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "getFunctionInfo", timestamp);
		byte[] tss = new byte[4];
		// Takes the low 32 bits of the seconds count, most significant byte first; 0x65000000
		// seconds gives 0x65, 0x00, 0x00, 0x00.
		for (int k = 0; k < 4; k++) {
			tss[k] = (byte) ((timestamp >> (32 - (k + 1) * 8)) & 0xFF);
		}
		if (tss.length < 4){
			return;
		}

		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		order[2] = tss[0];
		order[3] = tss[1];
		order[4] = tss[2];
		order[5] = tss[3];
		// getRawOffset leaves daylight saving out, so the device gets the standard offset all
		// year.
		short timeZoneOffset = (short) (TimeZone.getDefault().getRawOffset() / 1000 / 60);
		// A negative offset is sent as sign and magnitude, not two's complement. For UTC-5 the
		// offset is -300; ~(-300) is 299, OR 0x8000 and add 1 gives 0x812C, sent as 0x81, 0x2C. A
		// positive offset passes unchanged, so UTC+8 sends 480 as 0x01, 0xE0.
		if (timeZoneOffset < 0) {
			timeZoneOffset = (short) ((~timeZoneOffset | 0x8000) + 1);
		}
		byte[] timeZoneOffsetBytes = new byte[2];
		for (int k = 0; k < 2; k++) {
			timeZoneOffsetBytes[k] = (byte) ((timeZoneOffset >> (16 - (k + 1) * 8)) & 0xFF);
		}
		if (timeZoneOffsetBytes.length < 2) {
			return;
		}
		order[6] = timeZoneOffsetBytes[0];
		order[7] = timeZoneOffsetBytes[1];
		// The trailing arguments are reply codes that haveNewData handles: 0x21 itself, and 56,
		// which is 0x38, the error reply.
		identifyInterface.startTimeout(comand,4000, comand, 56);
		commProtocol.packageData(deviceMac, order);
	}

	/**
	 * Builds the same frame as getFunctionInfo with command 0xC1; that reply carries extra device
	 * clock fields, which handleFunctionInfoNew parses.
	 */
	public void getFunctionInfoNew(){
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "getFunctionInfoNew");
		int len = 8;
		byte[] order = new byte[len];
		int comand = (byte) 0xC1;
		Long timestamp = System.currentTimeMillis();
		timestamp = timestamp / 1000;
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "getFunctionInfoNew", timestamp);
		byte[] tss = new byte[4];
		for (int k = 0; k < 4; k++) {
			tss[k] = (byte) ((timestamp >> (32 - (k + 1) * 8)) & 0xFF);
		}
		if (tss.length < 4){
			return;
		}

		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		order[2] = tss[0];
		order[3] = tss[1];
		order[4] = tss[2];
		order[5] = tss[3];
		short timeZoneOffset = (short) (TimeZone.getDefault().getRawOffset() / 1000 / 60);
		if (timeZoneOffset < 0) {
			timeZoneOffset = (short) ((~timeZoneOffset | 0x8000) + 1);
		}
		byte[] timeZoneOffsetBytes = new byte[2];
		for (int k = 0; k < 2; k++) {
			timeZoneOffsetBytes[k] = (byte) ((timeZoneOffset >> (16 - (k + 1) * 8)) & 0xFF);
		}
		if (timeZoneOffsetBytes.length < 2) {
			return;
		}
		order[6] = timeZoneOffsetBytes[0];
		order[7] = timeZoneOffsetBytes[1];
		identifyInterface.startTimeout(comand,4000, 0xc1, 56);
		commProtocol.packageData(deviceMac, order);
	}

	/**
	 * Mode 0 sends 0x00 and mode 1 sends 0x01 in byte 2. Any other value leaves byte 2 at the
	 * array default of zero, the same as mode 0.
	 */
	public void setBluetoothStatus(int mode) {
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "setBluetoothStatus");
		byte[] order = new byte[5];
		int comand = 0x22;
		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		if (mode == 0) {
			order[2] = 0x00;
		} else if (mode == 1) {
			order[2] = 0x01;
		}
		order[3] = 0x00;
		order[4] = 0x00;
		// 34, 36 and 56 are the decimal forms of reply codes 0x22, 0x24 and 0x38.
		identifyInterface.startTimeout(comand,4000, 34, 36, 56);
		commProtocol.packageData(deviceMac, order);
	}

	/**
	 * Holds the last value given to setOffLineDataOpen and starts as true. haveNewData reads it on
	 * the 0x24 and 0x22 replies to choose the Bluetooth mode to send and the message to report.
	 */
	private boolean offlineDataOpen = true;

	/**
	 * Stores the choice before sending, because the device's 0x24 reply calls setBluetoothStatus
	 * with 1 when open or 0 when closed. The 0x22 reply that follows then reports mode c or b from
	 * the same field. Open sends 0x55 in byte 2; closed sends 0x00.
	 */
	public void setOffLineDataOpen(boolean offlineDateOpen ) {
		this.offlineDataOpen = offlineDateOpen;
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "setOffLineDataOpen");
		byte[] order = new byte[5];
		int comand = 0x24;
		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		if (offlineDateOpen) {
			order[2] = 0x55;
		} else {
			order[2] = 0x00;
		}
		order[3] = 0x00;
		order[4] = 0x00;
		identifyInterface.startTimeout(comand,4000, 34, 36, 56);
		commProtocol.packageData(deviceMac, order);
	}
	@Override
	public void getOfflineData() {
		// Requests memory records with command 0x41, using the inherited offlineDataParam as byte
		// 2. handleOfflineNum calls this when the device reports a nonzero record count while
		// getOfflineData is set.
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "getOfflineData");
		byte[] order = new byte[5];
		int comand = 0x41;
		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		order[2] = (byte) offlineDataParam;
		order[3] = 0x00;
		order[4] = 0x00;
		identifyInterface.startTimeout(0x41, 4000, 0x41, 56);
		commProtocol.packageData(deviceMac, order);
	}

	/**
	 * Mode 1 sends 0x55 and mode 0 sends 0x00; other values leave byte 2 at zero. 38 is 0x26, the
	 * reply code for this command.
	 */
	public void setUnitDisplay(int mode) {
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "setUnitDisplay");
		byte[] order = new byte[5];
		int comand = 0x26;
		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		if (mode == 0) {
			order[2] = 0x00;
		} else if (mode == 1) {
			order[2] = 0x55;
		}
		order[3] = 0x00;
		order[4] = 0x00;
		identifyInterface.startTimeout(comand,4000, 38, 56);
		commProtocol.packageData(deviceMac, order);
	}

	/**
	 * Asks for the next batch of memory records with command 0x41, with byte 2 fixed at 1.
	 * handleOfflineData calls this for each batch the device marks as not the last.
	 */
	public void requestTransferMemoryData() {
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "requestTransferData");
		byte[] order = new byte[5];
		int comand = 0x41;
		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		order[2] = (byte) 0x01;
		order[3] = (byte) 0x00;
		order[4] = (byte) 0x00;
		commProtocol.packageData(deviceMac, order);
		identifyInterface.startTimeout(0x41, 4000, 0x41, 56);
	}

	/**
	 * Sends command 0x43 with byte 2 set to 1. The timeout names 0x45, whose reply haveNewData
	 * reports as a successful delete.
	 */
	public void deleteMemoryData() {
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "deleteMemoryData");
		byte[] order = new byte[5];
		int comand = 0x43;
		order[0] = (byte) 0xA1;
		order[1] = (byte) comand;
		order[2] = (byte) 0x01;
		order[3] = (byte) 0x00;
		order[4] = (byte) 0x00;
		commProtocol.packageData(deviceMac, order);
		identifyInterface.startTimeout(0x43, 4000, 0x45, 56);
	}
	@Override
	public void haveNewData(int addr, int result, byte[] returnData) {
		Log.p("A1InsSet_Bp5s", Log.Level.DEBUG, "haveNewData", String.format("0x%02X", addr),
				result, ByteBufferUtil.Bytes2HexString(returnData));
		// The timer is stopped before dispatch, so a reply ends the wait even when its handler
		// then starts a new timeout.
		identifyInterface.stopTimeout(addr);
		switch (addr) {
		case 0x20:
			handleBattery(returnData);
			break;
		case 0x21:
			handleFunctionInfo(returnData);
			break;
		// 0x22 answers setBluetoothStatus; the message text depends on offlineDataOpen as last set
		// by setOffLineDataOpen.
		case 0x22:
			if(offlineDataOpen){
				insCallback.onNotify(deviceMac, deviceType, "action_set_mode",
						"set mode to c successful");
			}else{
				insCallback.onNotify(deviceMac, deviceType, "action_set_mode",
						"set mode to b successful");
			}
			break;
		case 0x23:
			insCallback.onNotify(deviceMac, deviceType, "action_power_off",
					"Power off");
			break;
		// 0x24 answers setOffLineDataOpen and sends the Bluetooth status command, so the pair ends
		// with the 0x22 notification above.
		case 0x24:
			if(offlineDataOpen){
				setBluetoothStatus(0x01);
			}else{
				setBluetoothStatus(0x00);
			}
			break;
		case 0x26:
			insCallback.onNotify(deviceMac, deviceType, "action_show_unit_display",
					"");
			break;

		// While a measurement runs, each progress reply starts the timeout again with a new list
		// of reply codes. Once 0x36 or 0x3B sets isStopMeasure, these replies are ignored.
		case 0x30:
			if (!isStopMeasure) {
				identifyInterface.startTimeout(0x30, 4000, 48, 50, 59, 56,55);
				insCallback.onNotify(deviceMac, deviceType, "zoreing_bp",
						null);
			}
			break;
		case 0x32:
			if (!isStopMeasure) {
				identifyInterface.startTimeout(0x32, 4000, 50, 62, 59, 56,55);
				insCallback.onNotify(deviceMac, deviceType, "zoreover_bp",
						"Zero over");
				// sendAck takes the reply code in decimal: 50 is 0x32, and the acks below echo
				// 0x36 (54), 0x38 (56), 0x3B (59) and 0x44 (68).
				sendAck((byte) 50);
			}
			break;
		case 0x36:
			// The final result sets isStopMeasure before parsing, so pressure or wave frames that
			// arrive later are dropped.
			isStopMeasure = true;
			handleOnlineResult(returnData);
			sendAck((byte) 54);
			break;
		case 0x37:
			insCallback.onNotify(deviceMac, deviceType, "interrupted_bp",
					"Stop Measure");
			break;

		case 0x38:
			handleError(returnData);
			sendAck((byte) 56);
			break;
		case 0x3B:
			isStopMeasure = true;
			sendAck((byte) 59);
			insCallback.onNotify(deviceMac, deviceType, "interrupted_bp",
					"Interrupt Measure");
			break;
		// 0x3C and 0x3D carry the same wave layout; only 0x3D is reported with heartbeat true.
		case 0x3C:
			if (!isStopMeasure) {
				identifyInterface.startTimeout(0x3C, 4000, 60, 61, 62, 54, 59, 56,55,255);
				onlinePulseWave(returnData, false);
			}
			break;
		case 0x3D:
			if (!isStopMeasure) {
				identifyInterface.startTimeout(0x3D, 4000, 61, 60, 62, 54, 59, 56,55,255);
				onlinePulseWave(returnData, true);
			}
			break;

		case 0x3E:
			if (!isStopMeasure) {
				identifyInterface.startTimeout(0x3E, 4000, 62, 60, 61, 59, 56,55,255);
				handleOnlinePressure(returnData);
			}
			break;
		// 0x40 reports how many records are stored; 0x41 carries a batch of them.
		case 0x40:
			handleOfflineNum(returnData);
			break;
		case 0x41:
			handleOfflineData(returnData);
			break;
		case 0x44:
			insCallback.onNotify(deviceMac,deviceType,"action_delete_all_memory_success","Delete history OK");
			sendAck((byte) 68);
			break;
		case 0x45:
			insCallback.onNotify(deviceMac,deviceType,"action_delete_all_memory_success","delete ok");
			break;
		case 0xc1:
			handleFunctionInfoNew(returnData);
			break;
		default:
			super.haveNewData(addr, result, returnData);
		}
	}

	/**
	 * Builds a 16-bit big-endian raw value from bytes 0 and 1, multiplies it by 300, adds 150 and
	 * divides by 4096. Raw 2048 gives (614400 + 150) / 4096 = 150.
	 */
	private void handleOnlinePressure(byte[] returnData) {
		int pressure;
		pressure = (((returnData[0] & 0xFF) * 256 + (returnData[1] & 0xFF)) * 300 + 150) / 4096;

		JSONObject object = new JSONObject();
		try {
			object.put("pressure", pressure);
			insCallback.onNotify(deviceMac, deviceType, "online_pressure_bp",
					object.toString());
		} catch (JSONException e) {
			Log.p("A1InsSet_Bp5s", Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * Index of the previous wave packet. The start value 0xFF means none has arrived yet, so at
	 * the start only a packet with index 0 counts as in sequence.
	 */
	private int lastPacketIndex = 0xFF;

	/**
	 * Byte 0 is the packet index, bytes 1 and 2 are the pressure with the same scaling as
	 * handleOnlinePressure, and the remaining bytes are wave samples, one byte each.
	 */
	private void onlinePulseWave(byte[] returnData, boolean isHeartWave) {

		int indexPacket = (int) (returnData[0] & 0xFF);
		int pressure = (((returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF)) * 300 + 150) / 4096;

		// Half the sample bytes: 3 header bytes plus 10 sample bytes give a waveLength of 5.
		int waveLength = (returnData.length - 3) / 2;

		String wave = "[";
		// In sequence, only the first waveLength samples are sent. Otherwise both halves are read
		// and the second half goes first, so samples s0 to s9 come out as s5 to s9, then s0 to s4.
		if ((lastPacketIndex == 0xFF && indexPacket == 0x00)
				|| (indexPacket == lastPacketIndex + 1)) {
			for (int i = 3; i < 3 + waveLength; i++) {
				wave += (returnData[i] & 0xFF) + ",";
			}
		} else {
			int lastWaveLength = waveLength * 2;
			int[] lastWave = new int[lastWaveLength];
			for (int i = 3; i < 3 + waveLength * 2; i++) {
				lastWave[i - 3] = returnData[i] & 0xFF;
			}
			for (int i = waveLength; i < lastWaveLength; i++) {
				wave += lastWave[i] + ",";
			}

			for (int k = 0; k < waveLength; k++) {
				wave += lastWave[k] + ",";
			}
		}
		// The wave is sent as bracketed text with a comma after each value, not as a JSON array.
		wave = wave + "]";

		JSONObject object = new JSONObject();
		try {
			object.put("pressure", pressure);
			object.put("wave", wave);
			object.put("heartbeat", isHeartWave);

			insCallback.onNotify(deviceMac, deviceType, "online_pulsewave_bp",
					object.toString());
		} catch (Exception e) {
			Log.p("A1InsSet_Bp5s", Log.Level.WARN, "Exception", e.getMessage());
		}

		// Updated after the notification, so the next packet is compared with this one.
		lastPacketIndex = indexPacket;
	}

	/**
	 * Replies keyed by UUID are not handled by this class.
	 */
	@Override
	public void haveNewDataUuid(String uuid, byte[] returnData) {
	}

	/**
	 * Byte 0 is the charge level; 0 or anything above 100 is reported as 100. Byte 1 is passed
	 * through unchanged as batteryStatus.
	 */
	private void handleBattery(byte[] returnData) {
		int battery;
		battery = (int) (returnData[0] & 0xFF);
		if (battery <= 0 || battery > 100) {
			battery = 100;
		}
		int cable_state = returnData[1] & 0xFF;
		JSONObject object = new JSONObject();
		try {
			object.put("battery", battery);
			object.put("batteryStatus", cable_state);
			insCallback.onNotify(deviceMac, deviceType, "battery_bp", object.toString());
		} catch (JSONException e) {
			Log.p("A1InsSet_Bp5s", Log.Level.WARN, "Exception", e.getMessage());
		}

	}

	/**
	 * Unpacks the 0x21 reply. Byte 0 is the operating state; bytes 1, 4 and 5 are bit flags read
	 * one mask at a time; byte 2 is the memory group; bytes 7 and 8 give a big-endian capacity.
	 * Several flags go out under JSON keys that differ from their local names.
	 */
	private void handleFunctionInfo(byte[] returnData) {
		Log.v("A1InsSet_Bp5s", "returnData:" + ByteBufferUtil.Bytes2HexString(returnData));
		int function_operating_state = returnData[0] & 0xFF;
		boolean function_have_upAirMeasureFlg = (returnData[1] & 0x01) != 0;
		boolean function_have_armMeasureFlg = (returnData[1] & 0x02) != 0;
		boolean function_have_angleSensor = (returnData[1] & 0x04) != 0;
		boolean function_have_power_off = (returnData[1] & 0x08) != 0;
		boolean function_have_offline = (returnData[1] & 0x10) != 0;
		boolean function_user_can_delete_memory = (returnData[1] & 0x20) != 0;
		boolean function_HSD = (returnData[1] & 0x40) != 0;
		boolean function_have_body_movement = (returnData[1] & 0x80) != 0;
		int function_memory_group = (returnData[2] & 0xFF);

		boolean function_have_reconnect_setting = (returnData[4] & 0x01) != 0;
		boolean function_reconnect_open = (returnData[4] & 0x02) != 0;
		boolean function_have_measure_offline = (returnData[4] & 0x04) != 0;
		boolean function_measure_offline_open = (returnData[4] & 0x08) != 0;
		boolean function_have_show_unit_setting = (returnData[4] & 0x10) != 0;
		boolean function_show_unit = (returnData[4] & 0x20) != 0;
		boolean function_bluetooth_open_mode = (returnData[4] & 0x40) != 0;

		boolean function_if_abi_machine = (returnData[5] & 0x01) != 0;
		boolean function_lower_or_upper_machine = (returnData[5] & 0x02) != 0;
		boolean function_limbs_Simultaneous_MeasureFlg = (returnData[5] & 0x04) != 0;
		boolean function_right_or_left_limb_machine = (returnData[5] & 0x08) != 0;

		// For example, bytes 0x00 and 0xC8 give a capacity of 200.
		int function_max_memory_capacity = returnData[7] * 256
				+ (returnData[8] & 0xFF);

		JSONObject object = new JSONObject();
		try {
			object.put("function_operating_state", function_operating_state);

			object.put("upAirMeasureFlg", function_have_upAirMeasureFlg);
			object.put("armMeasureFlg", function_have_armMeasureFlg);
			object.put("haveAngleSensor", function_have_angleSensor);
			object.put("function_have_power_off", function_have_power_off);
			object.put("haveOffline", function_have_offline);
			object.put("function_user_can_delete_memory",
					function_user_can_delete_memory);
			object.put("haveHSD", function_HSD);
			object.put("function_have_body_movement",
					function_have_body_movement);
			object.put("function_memory_group", function_memory_group);

			object.put("function_have_reconnect_setting",
					function_have_reconnect_setting);
			object.put("function_reconnect_open", function_reconnect_open);
			object.put("function_have_measure_offline",
					function_have_measure_offline);
			object.put("function_measure_offline_open",
					function_measure_offline_open);
			object.put("function_have_show_unit_setting",
					function_have_show_unit_setting);

			object.put("function_show_unit", function_show_unit);
			object.put("function_bluetooth_open_mode",
					function_bluetooth_open_mode);

			object.put("function_if_abi_machine", function_if_abi_machine);
			object.put("function_lower_or_upper_machine",
					function_lower_or_upper_machine);
			object.put("function_limbs_Simultaneous_MeasureFlg",
					function_limbs_Simultaneous_MeasureFlg);
			object.put("function_right_or_left_limb_machine",
					function_right_or_left_limb_machine);

			object.put("function_max_memory_capacity",
					function_max_memory_capacity);
			insCallback.onNotify(deviceMac, deviceType, "function_info_bp",
					object.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads bytes 0 to 8 the same way as handleFunctionInfo, plus device clock values, so the
	 * reply needs at least 23 bytes. Both replies notify under the same function_info_bp action.
	 */
	private void handleFunctionInfoNew(byte[] returnData) {
		Log.v("A1InsSet_Bp5s", "returnData:" + ByteBufferUtil.Bytes2HexString(returnData));
		int function_operating_state = returnData[0] & 0xFF;
		boolean function_have_upAirMeasureFlg = (returnData[1] & 0x01) != 0;
		boolean function_have_armMeasureFlg = (returnData[1] & 0x02) != 0;
		boolean function_have_angleSensor = (returnData[1] & 0x04) != 0;
		boolean function_have_power_off = (returnData[1] & 0x08) != 0;
		boolean function_have_offline = (returnData[1] & 0x10) != 0;
		boolean function_user_can_delete_memory = (returnData[1] & 0x20) != 0;
		boolean function_HSD = (returnData[1] & 0x40) != 0;
		boolean function_have_body_movement = (returnData[1] & 0x80) != 0;
		int function_memory_group = (returnData[2] & 0xFF);

		boolean function_have_reconnect_setting = (returnData[4] & 0x01) != 0;
		boolean function_reconnect_open = (returnData[4] & 0x02) != 0;
		boolean function_have_measure_offline = (returnData[4] & 0x04) != 0;
		boolean function_measure_offline_open = (returnData[4] & 0x08) != 0;
		boolean function_have_show_unit_setting = (returnData[4] & 0x10) != 0;
		boolean function_show_unit = (returnData[4] & 0x20) != 0;
		boolean function_bluetooth_open_mode = (returnData[4] & 0x40) != 0;

		boolean function_if_abi_machine = (returnData[5] & 0x01) != 0;
		boolean function_lower_or_upper_machine = (returnData[5] & 0x02) != 0;
		boolean function_limbs_Simultaneous_MeasureFlg = (returnData[5] & 0x04) != 0;
		boolean function_right_or_left_limb_machine = (returnData[5] & 0x08) != 0;

		int function_max_memory_capacity = returnData[7] * 256
				+ (returnData[8] & 0xFF);
		// Bytes 11 to 14 and 17 to 20 are unsigned 32-bit big-endian values. The top byte is
		// multiplied in long arithmetic, so a top byte above 0x7F stays positive. Bytes 0x00,
		// 0x00, 0x01, 0x00 give 256.
		long deviceTime = (returnData[11] & 0xFF)*256L*256L*256L + (returnData[12] & 0xFF)*256*256 + (returnData[13] & 0xFF)*256 + (returnData[14] & 0xFF);
		int time_diff = returnData[15] * 256	+ (returnData[16] & 0xFF);
		long deviceSysTime = (returnData[17] & 0xFF)*256L*256L*256L + (returnData[18] & 0xFF)*256*256 + (returnData[19] & 0xFF)*256 + (returnData[20] & 0xFF);
		int utc_offset = returnData[21] * 256 + (returnData[22] & 0xFF);

		JSONObject object = new JSONObject();
		try {
			object.put("function_operating_state", function_operating_state);

			object.put("upAirMeasureFlg", function_have_upAirMeasureFlg);
			object.put("armMeasureFlg", function_have_armMeasureFlg);
			object.put("haveAngleSensor", function_have_angleSensor);
			object.put("function_have_power_off", function_have_power_off);
			object.put("haveOffline", function_have_offline);
			object.put("function_user_can_delete_memory", function_user_can_delete_memory);
			object.put("haveHSD", function_HSD);
			object.put("function_have_body_movement", function_have_body_movement);
			object.put("function_memory_group", function_memory_group);
			object.put("function_have_reconnect_setting", function_have_reconnect_setting);
			object.put("function_reconnect_open", function_reconnect_open);
			object.put("function_have_measure_offline", function_have_measure_offline);
			object.put("function_measure_offline_open", function_measure_offline_open);
			object.put("function_have_show_unit_setting", function_have_show_unit_setting);

			object.put("function_show_unit", function_show_unit);
			object.put("function_bluetooth_open_mode", function_bluetooth_open_mode);
			object.put("function_if_abi_machine", function_if_abi_machine);
			object.put("function_lower_or_upper_machine", function_lower_or_upper_machine);
			object.put("function_limbs_Simultaneous_MeasureFlg", function_limbs_Simultaneous_MeasureFlg);
			object.put("function_right_or_left_limb_machine", function_right_or_left_limb_machine);
			object.put("deviceTime", deviceTime);
			object.put("deviceSysTime", deviceSysTime);
			object.put("function_max_memory_capacity", function_max_memory_capacity);

			insCallback.onNotify(deviceMac, deviceType, "function_info_bp", object.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Bytes 1 and 2 hold the stored record count. With the inherited getOfflineData flag set, a
	 * zero count reports an empty history plus completion, and a nonzero count starts the
	 * transfer. With the flag clear, the count is reported under offlinenum.
	 */
	private void handleOfflineNum(byte[] returnData) {
		int offLineNum = returnData[1] * 256 + (returnData[2] & 0xFF);
		JSONObject object = new JSONObject();
		if (offLineNum == 0 && getOfflineData) {
			insCallback.onNotify(deviceMac, deviceType, "historicaldata_bp", object.toString());
			insCallback.onNotify(deviceMac, deviceType, "get_historical_over_bp", null);
		} else if (offLineNum != 0 && getOfflineData) {
			getOfflineData();
		} else if (!getOfflineData) {
			try {
				object.put("offlinenum", offLineNum);
				insCallback.onNotify(deviceMac, deviceType, "offlinenum", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Byte 1 marks whether more batches follow. Zero means this batch is the last, so completion
	 * is reported; any other value requests the next batch after this one is parsed.
	 * ByteBufferUtil.bytesCutt takes the records from byte 2 onward.
	 */
	private void handleOfflineData(byte[] returnData) {
		int count = returnData.length - 1;

		byte[] data = ByteBufferUtil.bytesCutt(2, count, returnData);
		int offSet = (int) (returnData[1] & 0xFF);
		if (offSet == 0) {
			analyzeOfflineData(data);
			insCallback.onNotify(deviceMac, deviceType, "get_historical_over_bp", null);
		} else {
			analyzeOfflineData(data);
			requestTransferMemoryData();
		}
	}

	/**
	 * Parses consecutive 10-byte records and reports them together in one historicaldata_bp
	 * notification. count rounds down, so a trailing partial record is skipped: 25 bytes give 2
	 * records.
	 */
	private void analyzeOfflineData(byte[] returnData) {
		JSONArray array = new JSONArray();
		long finaltime = 0;
		int length = 10;
		int count = returnData.length / length;
		for (int j = 0; j < count; j++) {
			int packetNumber = (returnData[10 * j] << 8)	+ returnData[10 * j + 1];
			long a = (returnData[10 * j + 2] & 0xFF);
			long b = (returnData[10 * j + 3] & 0xFF);
			long cc = (returnData[10 * j + 4] & 0xFF);
			long d = (returnData[10 * j + 5] & 0xFF);
			if (a < 0)
				a = (~a | 0xFFFFFFFF80000000L) + 1;
			if (b < 0)
				b = (~b | 0xFFFFFFFF80000000L) + 1;
			if (cc < 0)
				cc = (~cc | 0xFFFFFFFF80000000L) + 1;
			if (d < 0)
				d = (~d | 0xFFFFFFFF80000000L) + 1;
			// Bytes 2 to 5 of a record form the big-endian record time, which TS2String turns into
			// the reported time text.
			finaltime = a * 256L * 256L * 256L + b * 256L * 256L + cc * 256L + d;
			// The reported systolic value is byte 6 plus byte 7, and dia is byte 7: bytes 40 and
			// 80 give sys 120 and dia 80. handleOnlineResult adds its first two bytes the same
			// way.
			int sys_dia = returnData[10 * j + 6] & 0xFF;
			int dia_temp = returnData[10 * j + 7] & 0xFF;
			int sys = sys_dia + dia_temp;
			int heartBeat = returnData[10 * j + 8] & 0xFF;
			// Byte 9 holds flags. 0x80 sets flag_have_ihb; 0x60 is the HSD status, kept unshifted
			// as 0, 0x20, 0x40 or 0x60; 0x10 is body movement; 0x01 gives isRightTime for newer
			// hardware.
			boolean flag_have_ihb = (returnData[10 * j + 9] & 0x80) != 0;
			int flag_hsd_status = returnData[10 * j + 9] & 0x60;
			boolean flag_body_movement = (returnData[10 * j + 9] & 0x10) != 0;

			// Counts each record with statistic type 2; handleOnlineResult uses type 1.
			StatisticalManager.getInstance().statisticalPoint(2, ByteBufferUtil.TS2String(finaltime), deviceType, deviceMac);

			Log.d("A1InsSet_Bp5s", "----analyzeOfflineDataAndUpload finaltime:" + finaltime);
			JSONObject object = new JSONObject();
			try {
				object.put("time", ByteBufferUtil.TS2String(finaltime));
				object.put("sys", sys);
				object.put("dia", dia_temp);
				object.put("heartRate", heartBeat);
				object.put("heartbeat", heartBeat);
				object.put("flag_have_ihb", flag_have_ihb);
				object.put("flag_hsd_status", flag_hsd_status);
				object.put("body_movement", flag_body_movement);
				// The three ints are added before the empty string is appended, because the
				// additions run left to right: 40 + 72 + 80 gives "192", not "407280".
				object.put("dataID",MD5.md5String(ByteBufferUtil.getBPDataID(deviceMac, sys_dia + heartBeat + dia_temp + "", finaltime)));
				// The hardware version is looked up again for every record.
				String ver = iHealthDevicesManager.getInstance().getIdps(deviceMac).getAccessoryHardwareVersion();
				// hardware 2.0.0 and later report whether the record time is valid
				if(checkVersionAtLeast(ver,200) > 0){
					boolean flag_upload_status = (returnData[10 * j + 9] & 0x01) != 0;
					object.put("isRightTime", flag_upload_status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(object);
		}
		JSONObject object = new JSONObject();
		try {
			object.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(deviceMac, deviceType, "historicaldata_bp", object.toString());
	}

	/**
	 * Byte 0 is the error code; it is reported with the text from the inherited
	 * getErrorDescription.
	 */
	private void handleError(byte[] returnData) {
		int error = (int) (returnData[0] & 0xFF);
		JSONObject object = new JSONObject();
		try {
			object.put("error", error);
			object.put("description", getErrorDescription(error));
			insCallback.onNotify(deviceMac, deviceType, "error_bp", object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte 0 plus byte 1 gives sys, byte 1 is dia and byte 2 is the heart rate; a nonzero byte 3
	 * or 4 makes arrhythmia or hsd true. The ID sums byte 0, not sys, with the heart rate and dia,
	 * and it uses the current time from getTs rather than a time read from the frame.
	 */
	private void handleOnlineResult(byte[] returnData) {
		StatisticalManager.getInstance().statisticalPoint(1, null, deviceType, deviceMac);
		int sys_temp = (int) (returnData[0] & 0xFF);
		int dia_temp = (int) (returnData[1] & 0xFF);
		int heartbeat = (int) (returnData[2] & 0xFF);
		int flag_ihb = returnData[3] & 0xFF;
		int flag_hsd = returnData[4] & 0xFF;
		int sys = sys_temp + dia_temp;
		try {
			JSONObject object = new JSONObject();
			object.put("sys", sys);
			object.put("dia", dia_temp);
			object.put("heartRate", heartbeat);
			if (flag_ihb == 0x00) {
				object.put("arrhythmia", false);
			} else {
				object.put("arrhythmia", true);
			}
			if (flag_hsd == 0x00) {
				object.put("hsd", false);
			} else {
				object.put("hsd", true);
			}
			object.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(deviceMac, sys_temp + heartbeat + dia_temp + "", ByteBufferUtil.getTs())));
			insCallback.onNotify(deviceMac, deviceType, "online_result_bp", object.toString());
		} catch (JSONException e) {
			Log.p("A1InsSet_Bp5s", Log.Level.WARN, "Exception", e.getMessage());
		}
	}
	@Override
	public void destroy() {
		Log.p("A1InsSet_Bp5s", Log.Level.INFO, "destroy");
		super.destroy();
	}
	@Override
	public BaseCommProtocol getBaseCommProtocol() {
		return commProtocol;
	}
	/**
	 * Returns 1 when the version is at least supposedVersion and -1 otherwise, including when no
	 * digit.digit.digit pattern is found. The parts come from splitting the whole string on dots
	 * and are weighted 100, 10 and 1. So "2.0.0" gives 200 and passes a check for 200, while
	 * "1.9.9" gives 199 and fails.
	 */
	private int checkVersionAtLeast(String versionStr, int supposedVersion) {
		String pattern="\\d\\.\\d\\.\\d";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(versionStr);
		if(m.find()){
			String[] arrs = versionStr.split("\\.");
			int version = Integer.parseInt(arrs[0])*100 + Integer.parseInt(arrs[1])*10 + Integer.parseInt(arrs[2]);
			if(version < supposedVersion){
				return -1;
			}else{
				return 1;
			}
		}else{
			return -1;
		}
	}
}
