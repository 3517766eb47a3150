/*
 * Drives one blood-pressure monitor over a byte protocol. The public methods build short commands
 * that start with 0xa1 and a command id, arm a 4000 ms reply timeout on identifyInterface6, and
 * hand the bytes to protocol.packageData. Replies arrive in haveNewData, which stops the timer for
 * the incoming id and dispatches by id to private handlers; these decode the payload into JSON and
 * report it through insCallback.onNotify under a string event name. Some replies chain further
 * commands: a 0x24 reply sends setBluetoothStatus, a memory count can trigger getOfflineData, and
 * each batch the device marks as not the last one requests the next. State shared across calls
 * includes the inherited isStopMeasure flag, which silences live-measurement packets once a result
 * or interruption arrives, plus offlineDataOpen and lastSequence.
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

public class A1InsSet_Bp5s extends A1InsSetCommon implements GetBaseCommProtocolCallback {

	private static final String TAG = "A1InsSet_Bp5s";

	/**
	 * The same IdentifyInterface handed to the superclass; every sender here arms its reply
	 * timeout on it and haveNewData stops it.
	 */
	private IdentifyInterface identifyInterface6;
	/**
	 * Set by setOffLineDataOpen and read when the 0x24 and 0x22 replies arrive, to pick the
	 * Bluetooth status to send and the mode message to report; defaults to true.
	 */
	private boolean offlineDataOpen = true;
	/**
	 * Sequence byte of the previous pulse-wave packet; starting at 255 lets a first packet
	 * numbered 0 count as in order, and the same test covers the wrap from 255 to 0.
	 */
	private int lastSequence =255;

	public A1InsSet_Bp5s(Context mContext, BaseComm mBaseComm, String mUserName, String mAddress, String type,
			InsCallback insCallback, BaseCommCallback mBaseCommCallback, boolean newBaseComm,
			IdentifyInterface identifyInterface) {
		super(mContext, mBaseComm, mUserName, mAddress, type, insCallback, mBaseCommCallback, newBaseComm,
				identifyInterface);
		Log.p(TAG, Log.Level.INFO, "A1InsSet_Bp5s_Constructor", new Object[] { mUserName, mAddress, type });

		this.identifyInterface6 = identifyInterface;
	}

	/**
	 * Converts the 16-bit big-endian reading in bytes 0 and 1 by (raw * 300 + 150) / 4096 in
	 * integer arithmetic and reports it as online_pressure_bp; raw 0x0800 = 2048 gives 614550 /
	 * 4096 = 150.
	 */
	private void handlePressure(byte[] command) {
		int pressure = ((command[0] & 0x0ff) * 256 + (command[1] & 0x0ff)) * 300 + 150;
		pressure = pressure / 4096;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("pressure", pressure);
			insCallback.onNotify(mac, modelType, "online_pressure_bp", jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Decodes a live wave packet: byte 0 is a sequence number, bytes 1 and 2 a pressure scaled as
	 * in handlePressure, and the rest wave samples, with waveLength set to half the remaining byte
	 * count.
	 */
	private void handlePulseWave(byte[] command, boolean hasHB) {
		int sequence = command[0] & 0x0ff;
		int pressure = ((command[1] & 0x0ff) * 256 + (command[2] & 0x0ff)) * 300 + 150;
		pressure = pressure / 4096;
		int waveLength = (command.length - 3) / 2;

		String context = "[";

		// An in-order packet (previous sequence plus one, or 0 after 255) emits only the first
		// waveLength samples; an 11-byte packet gives waveLength 4 and emits bytes 3 to 6.
		if (((lastSequence == 255) && (sequence == 0)) || (sequence == lastSequence + 1)) {
			for (int i = 3; i < waveLength + 3; i++) {
				context += (command[i] & 0x0ff) + ",";
			}
		} else {
			// An out-of-order packet instead copies 2 * waveLength samples and emits the second
			// half before the first; with the 11-byte example that is bytes 7 to 10, then bytes 3
			// to 6. An odd sample count leaves the last byte unread in both branches.
			int[] temp = new int[waveLength * 2];
			for (int j = 3; j < 2 * waveLength + 3; j++) {
				temp[j - 3] = command[j] & 0x0ff;
			}
			for (int k = waveLength; k < 2 * waveLength; k++) {
				context += temp[k] + ",";
			}
			for (int h = 0; h < waveLength; h++) {
				context += temp[h] + ",";
			}
		}
		context += "]";

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("pressure", pressure);
			// The samples go out as one string of comma-terminated numbers in brackets, not as a
			// JSON array.
			jsonObject.put("wave", context);
			jsonObject.put("heartbeat", hasHB);
			insCallback.onNotify(mac, modelType, "online_pulsewave_bp", jsonObject.toString());
		} catch (Exception e) {
			Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
		}

		// Updated after the notify, so the next packet is compared with this one even when
		// building the JSON failed.
		lastSequence = sequence;
	}

	private void handleBattery(byte[] command) {
		// A level of 0 or above 100 is reported as 100; byte 1 passes through unchanged as
		// batteryStatus.
		int battery = command[0] & 0x0ff;
		if (battery <= 0 || battery > 100) {
			battery = 100;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("battery", battery);
			jsonObject.put("batteryStatus", command[1] & 0x0ff);
			insCallback.onNotify(mac, modelType, "battery_bp", jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Unpacks the 0x21 reply: byte 0 is an operating state, bytes 1, 4 and 5 hold bit flags read
	 * from bit 0 upward, byte 2 is function_memory_group and bytes 7 and 8 the capacity. Bytes 3
	 * and 6 are not read, and the payload needs at least 9 bytes.
	 */
	private void handleFunctionInfo(byte[] returnData) {
		Log.v(TAG, "returnData:" + ByteBufferUtil.Bytes2HexString(returnData));
		int function_operating_state = returnData[0] & 0x0ff;
		boolean upAirMeasureFlg = (returnData[1] & 1) != 0;
		boolean armMeasureFlg = (returnData[1] & 2) != 0;
		boolean haveAngleSensor = (returnData[1] & 4) != 0;
		boolean function_have_power_off = (returnData[1] & 8) != 0;
		boolean haveOffline = (returnData[1] & 16) != 0;
		boolean function_user_can_delete_memory = (returnData[1] & 32) != 0;
		boolean haveHSD = (returnData[1] & 64) != 0;
		boolean function_have_body_movement = (returnData[1] & 128) != 0;
		int function_memory_group = returnData[2] & 0xff;

		boolean function_have_reconnect_setting = (returnData[4] & 1) != 0;
		boolean function_reconnect_open = (returnData[4] & 2) != 0;
		boolean function_have_measure_offline = (returnData[4] & 4) != 0;
		boolean function_measure_offline_open = (returnData[4] & 8) != 0;
		boolean function_have_show_unit_setting = (returnData[4] & 16) != 0;
		boolean function_show_unit = (returnData[4] & 32) != 0;
		boolean function_bluetooth_open_mode = (returnData[4] & 64) != 0;

		boolean function_if_abi_machine = (returnData[5] & 1) != 0;
		boolean function_lower_or_upper_machine = (returnData[5] & 2) != 0;
		boolean function_limbs_Simultaneous_MeasureFlg = (returnData[5] & 4) != 0;
		boolean function_right_or_left_limb_machine = (returnData[5] & 8) != 0;

		// Capacity is byte 7 times 256 plus unsigned byte 8; 0x01 0xF4 gives 500.
		int function_max_memory_capacity = returnData[7] * 256 + (returnData[8] & 0xff);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("function_operating_state", function_operating_state);
			jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
			jsonObject.put("armMeasureFlg", armMeasureFlg);
			jsonObject.put("haveAngleSensor", haveAngleSensor);
			jsonObject.put("function_have_power_off", function_have_power_off);
			jsonObject.put("haveOffline", haveOffline);

			jsonObject.put("function_user_can_delete_memory", function_user_can_delete_memory);
			jsonObject.put("haveHSD", haveHSD);
			jsonObject.put("function_have_body_movement", function_have_body_movement);
			jsonObject.put("function_memory_group", function_memory_group);

			jsonObject.put("function_have_reconnect_setting", function_have_reconnect_setting);
			jsonObject.put("function_reconnect_open", function_reconnect_open);
			jsonObject.put("function_have_measure_offline", function_have_measure_offline);
			jsonObject.put("function_measure_offline_open", function_measure_offline_open);

			jsonObject.put("function_have_show_unit_setting", function_have_show_unit_setting);
			jsonObject.put("function_show_unit", function_show_unit);
			jsonObject.put("function_bluetooth_open_mode", function_bluetooth_open_mode);

			jsonObject.put("function_if_abi_machine", function_if_abi_machine);
			jsonObject.put("function_lower_or_upper_machine", function_lower_or_upper_machine);
			jsonObject.put("function_limbs_Simultaneous_MeasureFlg", function_limbs_Simultaneous_MeasureFlg);
			jsonObject.put("function_right_or_left_limb_machine", function_right_or_left_limb_machine);

			jsonObject.put("function_max_memory_capacity", function_max_memory_capacity);

		insCallback.onNotify(mac, modelType, "function_info_bp", jsonObject.toString());

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Unpacks the 0xc1 reply with the same layout as handleFunctionInfo for bytes 0 to 8, then
	 * adds two big-endian 32-bit unsigned counters. Index 22 is read, so the payload needs at
	 * least 23 bytes. It reports under the same function_info_bp event, so listeners see both
	 * replies under one name.
	 */
	private void handleFunctionInfoExtended(byte[] returnData) {
		Log.v(TAG, "returnData:" + ByteBufferUtil.Bytes2HexString(returnData));
		int function_operating_state = returnData[0] & 0x0ff;
		boolean upAirMeasureFlg = (returnData[1] & 1) != 0;
		boolean armMeasureFlg = (returnData[1] & 2) != 0;
		boolean haveAngleSensor = (returnData[1] & 4) != 0;
		boolean function_have_power_off = (returnData[1] & 8) != 0;
		boolean haveOffline = (returnData[1] & 16) != 0;
		boolean function_user_can_delete_memory = (returnData[1] & 32) != 0;
		boolean haveHSD = (returnData[1] & 64) != 0;
		boolean function_have_body_movement = (returnData[1] & 128) != 0;
		int function_memory_group = returnData[2] & 0xff;

		boolean function_have_reconnect_setting = (returnData[4] & 1) != 0;
		boolean function_reconnect_open = (returnData[4] & 2) != 0;
		boolean function_have_measure_offline = (returnData[4] & 4) != 0;
		boolean function_measure_offline_open = (returnData[4] & 8) != 0;
		boolean function_have_show_unit_setting = (returnData[4] & 16) != 0;
		boolean function_show_unit = (returnData[4] & 32) != 0;
		boolean function_bluetooth_open_mode = (returnData[4] & 64) != 0;

		boolean function_if_abi_machine = (returnData[5] & 1) != 0;
		boolean function_lower_or_upper_machine = (returnData[5] & 2) != 0;
		boolean function_limbs_Simultaneous_MeasureFlg = (returnData[5] & 4) != 0;
		boolean function_right_or_left_limb_machine = (returnData[5] & 8) != 0;

		int function_max_memory_capacity = returnData[7] * 256 + (returnData[8] & 0xff);
		// Bytes 11 to 14 combine most significant first; the 256L factor makes the top byte
		// multiply in long, so values above 0x7FFFFFFF stay positive, and FF 00 00 00 gives
		// 4278190080.
		long deviceTime = (returnData[11] & 0xff) * 256L * 256 * 256 + (returnData[12] & 0xff) * 256 * 256
				+ (returnData[13] & 0xff) * 256 + (returnData[14] & 0xff);

		int year = returnData[15];
		int month = returnData[16];
		long deviceSysTime = (returnData[17] & 0xff) * 256L * 256 * 256 + (returnData[18] & 0xff) * 256 * 256
				+ (returnData[19] & 0xff) * 256 + (returnData[20] & 0xff);
		int timeZone = returnData[21];
		int sleepHours = returnData[22];

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("function_operating_state", function_operating_state);
			jsonObject.put("upAirMeasureFlg", upAirMeasureFlg);
			jsonObject.put("armMeasureFlg", armMeasureFlg);
			jsonObject.put("haveAngleSensor", haveAngleSensor);
			jsonObject.put("function_have_power_off", function_have_power_off);
			jsonObject.put("haveOffline", haveOffline);

			jsonObject.put("function_user_can_delete_memory", function_user_can_delete_memory);
			jsonObject.put("haveHSD", haveHSD);
			jsonObject.put("function_have_body_movement", function_have_body_movement);
			jsonObject.put("function_memory_group", function_memory_group);

			jsonObject.put("function_have_reconnect_setting", function_have_reconnect_setting);
			jsonObject.put("function_reconnect_open", function_reconnect_open);
			jsonObject.put("function_have_measure_offline", function_have_measure_offline);
			jsonObject.put("function_measure_offline_open", function_measure_offline_open);

			jsonObject.put("function_have_show_unit_setting", function_have_show_unit_setting);
			jsonObject.put("function_show_unit", function_show_unit);
			jsonObject.put("function_bluetooth_open_mode", function_bluetooth_open_mode);

			jsonObject.put("function_if_abi_machine", function_if_abi_machine);
			jsonObject.put("function_lower_or_upper_machine", function_lower_or_upper_machine);
			jsonObject.put("function_limbs_Simultaneous_MeasureFlg", function_limbs_Simultaneous_MeasureFlg);
			jsonObject.put("function_right_or_left_limb_machine", function_right_or_left_limb_machine);

			jsonObject.put("deviceTime", deviceTime);
			jsonObject.put("deviceSysTime", deviceSysTime);
			jsonObject.put("function_max_memory_capacity", function_max_memory_capacity);

			insCallback.onNotify(mac, modelType, "function_info_bp", jsonObject.toString());

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * The count is byte 1 times 256 plus unsigned byte 2. The inherited getOfflineData flag picks
	 * the path: set with a zero count, the download ends at once with an empty historicaldata_bp
	 * object and get_historical_over_bp; set with a nonzero count, the memory is requested through
	 * getOfflineData; clear, only the count is reported as offlinenum.
	 */
	private void handleOfflineCount(byte[] command) {
		int offlinenum = command[1] * 256 + (command[2] & 0x0ff);
		JSONObject jsonObject = new JSONObject();
		if (offlinenum == 0 && getOfflineData) {
			insCallback.onNotify(mac, modelType, "historicaldata_bp", jsonObject.toString());
			insCallback.onNotify(mac, modelType, "get_historical_over_bp", null);
		} else if (offlinenum != 0 && getOfflineData) {
			getOfflineData();
		} else if (!getOfflineData) {
			try {
				jsonObject.put("offlinenum", offlinenum);
				insCallback.onNotify(mac, modelType, "offlinenum", jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Byte 1 says whether more batches follow, and the records are cut from byte 2 onward. A 0
	 * marks the last batch, so its records are reported and get_historical_over_bp follows. Any
	 * other value reports the records and asks for the next batch with requestTransferMemoryData,
	 * which loops until a batch arrives marked 0.
	 */
	private void handleMemoryData(byte[] command) {
		byte[] temp = ByteBufferUtil.bytesCutt(2, command.length - 1, command);
		int state = command[1] & 0x0ff;
		if (state == 0) {
			handleOfflineData(temp);
			insCallback.onNotify(mac, modelType, "get_historical_over_bp", null);
		} else {
			handleOfflineData(temp);
			requestTransferMemoryData();
		}
	}

	/**
	 * Splits the payload into 10-byte records and reports them together as one data array under
	 * historicaldata_bp; trailing bytes short of a full record are ignored, and an empty payload
	 * yields an empty array.
	 */
	private void handleOfflineData(byte[] command) {
		JSONObject jsonObject;
		JSONArray offlineData = new JSONArray();

		int num = command.length / 10;
		for (int i = 0; i < num; i++) {
			int r = i * 10;

			byte years = command[r];
			byte month = command[r + 1];

			// Bytes 2 to 5 of a record form a big-endian unsigned timestamp, which TS2String turns
			// into the string used in both the report and the statistics point.
			long date1 = command[r + 2] & 0xff;
			long date2 = command[r + 3] & 0xff;
			long date3 = command[r + 4] & 0xff;
			long date4 = command[r + 5] & 0xff;

			if (date1 < 0) {
				date1 = (date1 & 0xff) | 0xffffff80l;
				date1 -= 0xffffff80l;
			}
			if (date2 < 0) {
				date2 = (date2 & 0xff) | 0xffffff80l;
				date2 -= 0xffffff80l;
			}
			if (date3 < 0) {
				date3 = (date3 & 0xff) | 0xffffff80l;
				date3 -= 0xffffff80l;
			}
			if (date4 < 0) {
				date4 = (date4 & 0xff) | 0xffffff80l;
				date4 -= 0xffffff80l;
			}

			long finaltime = date1 * 256 * 256 * 256 + date2 * 256 * 256 + date3 * 256 + date4;

			int sys1 = command[r + 6] & 0xff;
			int dai1 = command[r + 7] & 0xff;
			int pr1 = command[r + 8] & 0xff;

			// Byte 6 holds systolic as an offset above diastolic: bytes 40, 80 and 70 give sys
			// 120, dia 80 and heart rate 70.
			int sys = sys1 + dai1;
			int dia = dai1;
			int pr = pr1;

			// flag ihb
			boolean hasIHB = !((command[r + 9] & 0x80) == 0);
			// Bits 5 and 6 stay in place, so flag_hsd_status is 0, 32, 64 or 96 rather than 0 to
			// 3.
			int hsdState = command[r + 9] & 0x60;
			boolean body_movement = !((command[r + 9] & 0x10) == 0);
			StatisticalManager.getInstance().statisticalPoint(2, ByteBufferUtil.TS2String(finaltime), this.modelType, this.mac);

			Log.d(TAG, "----analyzeOfflineDataAndUpload finaltime:" + finaltime);
			jsonObject = new JSONObject();
			try {
				jsonObject.put("time", ByteBufferUtil.TS2String(finaltime));
				jsonObject.put("sys", sys);
				jsonObject.put("dia", dia);
				jsonObject.put("heartRate", pr);
				jsonObject.put("heartbeat", pr);
				jsonObject.put("flag_have_ihb", hasIHB);
				jsonObject.put("flag_hsd_status", hsdState);
				jsonObject.put("body_movement", body_movement);
				// The data ID hashes the MAC, the sum of the three raw bytes (not sys) and the
				// record time.
				jsonObject.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, (sys1 + pr + dia) + "", finaltime)));
				// Looks up the device hardware version for every record; isRightTime, from bit 0
				// of byte 9, is added only when checkFirmwareVersion finds version 2.0.0 or later.
				int result = checkFirmwareVersion(iHealthDevicesManager.getInstance().getIdps(mac).getAccessoryHardwareVersion(), 200);

				if (result > 0) {
					jsonObject.put("isRightTime", ((command[r + 9] & 0x01) != 0) ? true : false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A record whose JSON failed part way is still added with the fields it got.
			offlineData.put(jsonObject);
		}
		jsonObject = new JSONObject();
		try {
			jsonObject.put("data", offlineData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(mac, modelType, "historicaldata_bp", jsonObject.toString());
	}

	/**
	 * Reports byte 0 as the error code together with the text getErrorDescription gives for it.
	 */
	private void handleError(byte[] command) {
		int errorCode = command[0] & 0x0ff;
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("error", errorCode);
			jObject.put("description", getErrorDescription(errorCode));
			insCallback.onNotify(mac, modelType, "error_bp", jObject.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Decodes a finished measurement: byte 0 is the systolic offset above byte 1 (diastolic), byte
	 * 2 is heart rate, and any nonzero byte 3 or 4 sets arrhythmia or hsd. The statistics point is
	 * logged before decoding.
	 */
	private void handleMeasureResult(byte[] command) {
		StatisticalManager.getInstance().statisticalPoint(1, null, this.modelType, this.mac);
		int value = command[0] & 0x0ff;
		int s = command[1] & 0x0ff;
		int h = command[2] & 0x0ff;
		int rhythm = command[3] & 0x0ff;
		int hsd = command[4] & 0x0ff;
		int sys = value + s;

		try {
			JSONObject jObject = new JSONObject();
			jObject.put("sys", sys);
			jObject.put("dia", s);
			jObject.put("heartRate", h);
			if (rhythm == 0) {
				jObject.put("arrhythmia", false);
			} else {
				jObject.put("arrhythmia", true);
			}
			if (hsd == 0) {
				jObject.put("hsd", false);
			} else {
				jObject.put("hsd", true);
			}
			// Unlike stored records, the ID here uses the current timestamp from getTs and the raw
			// sum value + h + s.
			jObject.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, (value + h + s) + "", ByteBufferUtil.getTs())));
			insCallback.onNotify(mac, modelType, "online_result_bp", jObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", new Object[] { e.getMessage() });
		}
	}

	/**
	 * Returns 1 when the version, read as three single digits weighted 100, 10 and 1, is at least
	 * compareVersion, else -1; "2.0.0" gives 200 and 1 against 200, and "1.9.9" gives 199 and -1.
	 * A string with no digit.digit.digit anywhere also gives -1.
	 */
	private int checkFirmwareVersion(String version, int compareVersion) {
		Pattern pattern = Pattern.compile("\\d\\.\\d\\.\\d");
		Matcher matcher = pattern.matcher(version);
		if (matcher.find()) {
			String[] temp = version.split("\\.");
			int dev_version = (Integer.parseInt(temp[0]) * 100) + (Integer.parseInt(temp[1]) * 10) + Integer.parseInt(temp[2]);
			if (dev_version < compareVersion) {
				return -1;
			} else {
				return 1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Sends a1 21, then the current Unix time in seconds as 4 big-endian bytes and the local
	 * standard offset in minutes as 2 bytes; haveNewData passes the 0x21 reply to
	 * handleFunctionInfo.
	 */
	@Override
	public void getFunctionInfo() {
		Log.p(TAG, Log.Level.INFO, "getFunctionInfo");

		long time = System.currentTimeMillis() / 1000;
		Log.p(TAG, Log.Level.INFO, "getFunctionInfo", time);
		byte[] timeBuffer = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Shifts of 24, 16, 8 and 0 keep only the low 32 bits of the seconds count.
			timeBuffer[i] = (byte) ((time >> (32 - (i + 1) * 8)) & 0xff);
		}
		byte ts0 = timeBuffer[0];
		byte ts1 = timeBuffer[1];
		byte ts2 = timeBuffer[2];
		byte ts3 = timeBuffer[3];

		// getRawOffset excludes daylight saving, so the offset sent is the zone's standard one.
		int zoneOffset = (short) (TimeZone.getDefault().getRawOffset() / 1000 / 60);
		if (zoneOffset < 0) {
			// Negative offsets are sent as sign and magnitude: for UTC-5, -300 becomes ~(-300) =
			// 299, which ORed with 0x8000 plus one gives 0x812C, the sign bit over magnitude 300.
			// Positive offsets go out as they are, so 480 is sent as 0x01E0.
			zoneOffset = (~zoneOffset | 0x8000) + 1;
		}

		byte[] zoneOffsetBuffer = new byte[2];
		for (int i = 0; i < 2; i++) {
			zoneOffsetBuffer[i] = (byte) ((zoneOffset >> (16 - (i + 1) * 8)) & 0xff);
		}
		byte zo0 = zoneOffsetBuffer[0];
		byte zo1 = zoneOffsetBuffer[1];

		byte[] cmd = new byte[8];
		cmd[0] = (byte) 0xa1;
		cmd[1] = (byte) 0x21;
		cmd[2] = ts0;
		cmd[3] = ts1;
		cmd[4] = ts2;
		cmd[5] = ts3;
		cmd[6] = zo0;
		cmd[7] = zo1;

		// Arms a 4000 ms timeout under 0x21 listing 0x21 and 0x38, the ids haveNewData uses for
		// this reply and for a device error, before the command goes out.
		identifyInterface6.startTimeout((byte) 0x21, 4000, 0x21, 0x38);
		protocol.packageData(mac, cmd);

	}

	/**
	 * Same command as getFunctionInfo but with id 0xc1, whose reply haveNewData sends to
	 * handleFunctionInfoExtended; the time and offset bytes are built the same way.
	 */
	public void getFunctionInfoNew() {
		Log.p(TAG, Log.Level.INFO, "getFunctionInfoNew");

		long time = System.currentTimeMillis() / 1000;
		Log.p(TAG, Log.Level.INFO, "getFunctionInfoNew", time);
		byte[] timeBuffer = new byte[4];
		for (int i = 0; i < 4; i++) {
			timeBuffer[i] = (byte) ((time >> (32 - (i + 1) * 8)) & 0xff);
		}
		byte ts0 = timeBuffer[0];
		byte ts1 = timeBuffer[1];
		byte ts2 = timeBuffer[2];
		byte ts3 = timeBuffer[3];

		int zoneOffset = (short) (TimeZone.getDefault().getRawOffset() / 1000 / 60);
		if (zoneOffset < 0) {
			zoneOffset = (~zoneOffset | 0x8000) + 1;
		}

		byte[] zoneOffsetBuffer = new byte[2];
		for (int i = 0; i < 2; i++) {
			zoneOffsetBuffer[i] = (byte) ((zoneOffset >> (16 - (i + 1) * 8)) & 0xff);
		}
		byte zo0 = zoneOffsetBuffer[0];
		byte zo1 = zoneOffsetBuffer[1];

		byte[] cmd = new byte[8];
		cmd[0] = (byte) 0xa1;
		cmd[1] = (byte) 0xc1;
		cmd[2] = ts0;
		cmd[3] = ts1;
		cmd[4] = ts2;
		cmd[5] = ts3;
		cmd[6] = zo0;
		cmd[7] = zo1;

		identifyInterface6.startTimeout((byte) 0xc1, 4000, 0xc1, 0x38);
		protocol.packageData(mac, cmd);

	}

	/**
	 * Sends a1 22 with 0 or 1 in byte 2; a type other than 0 or 1 leaves byte 2 at its default 0.
	 * The 0x22 reply reports action_set_mode using offlineDataOpen, not this argument.
	 */
	public void setBluetoothStatus(int type) {
		Log.p(TAG, Log.Level.INFO, "setBluetoothStatus");

		byte[] temp = new byte[5];
		temp[0] = (byte) 0xa1;
		temp[1] = (byte) 0x22;
		if (type == 0) {
			temp[2] = (byte) 0x00;
		} else if (type == 1) {
			temp[2] = (byte) 1;
		}
		temp[3] = (byte) 0;
		temp[4] = (byte) 0;
		identifyInterface6.startTimeout((byte) 0x22, 4000, 0x22, 0x24, 0x38);
		protocol.packageData(mac, temp);
	}

	public void setOffLineDataOpen(boolean open) {
		// Stored before sending because the 0x24 reply reads it to choose setBluetoothStatus(1) or
		// (0), which in turn produces the 0x22 mode report; the command carries 0x55 for open and
		// 0 for closed.
		this.offlineDataOpen = open;
		Log.p(TAG, Log.Level.INFO, "setOffLineDataOpen");

		byte[] temp = new byte[5];
		temp[0] = (byte) 0xa1;
		temp[1] = (byte) 0x24;
		if (open) {
			temp[2] = (byte) 0x55;
		} else {
			temp[2] = (byte) 0x00;
		}
		temp[3] = (byte) 0;
		temp[4] = (byte) 0;

		identifyInterface6.startTimeout((byte) 0x24, 4000, 0x22, 0x24, 0x38);
		protocol.packageData(mac, temp);
	}

	@Override
	public void getOfflineData() {
		Log.p(TAG, Log.Level.INFO, "getOfflineData");

		// Only the low byte of memory_Size is sent.
		byte[] random = { (byte) memory_Size };
		byte[] temp = new byte[5];
		temp[0] = (byte) 0xa1;
		temp[1] = (byte) 0x41;
		temp[2] = random[0];
		temp[3] = (byte) 0;
		temp[4] = (byte) 0;
		// The 0x41 reply goes to handleMemoryData, which keeps requesting batches until the device
		// marks the last one.
		identifyInterface6.startTimeout(0x41, 4000, 0x41, 0x38);
		protocol.packageData(mac, temp);
	}

	/**
	 * Sends a1 26 with 0 for type 0 and 0x55 for type 1; other values send 0. The 0x26 reply only
	 * reports action_show_unit_display with an empty string.
	 */
	public void setUnitDisplay(int type) {
		Log.p(TAG, Log.Level.INFO, "setUnitDisplay");

		byte[] temp = new byte[5];
		temp[0] = (byte) 0xa1;
		temp[1] = (byte) 0x26;
		if (type == 0) {
			temp[2] = (byte) 0x00;
		} else if (type == 1) {
			temp[2] = (byte) 0x55;
		}
		temp[3] = (byte) 0;
		temp[4] = (byte) 0;
		identifyInterface6.startTimeout((byte) 0x26, 4000, 0x26, 0x38);
		protocol.packageData(mac, temp);
	}

	/**
	 * Asks for the next memory batch with a fixed 0x01 in byte 2; here the command is sent before
	 * the timeout is armed, the reverse of most senders.
	 */
	public void requestTransferMemoryData() {
		Log.p(TAG, Log.Level.INFO, "requestTransferData");

		byte[] temp = new byte[5];
		temp[0] = (byte) 0xa1;
		temp[1] = (byte) 0x41;
		temp[2] = (byte) 0x01;
		temp[3] = (byte) 0;
		temp[4] = (byte) 0;
		protocol.packageData(mac, temp);
		identifyInterface6.startTimeout((byte) 0x41, 4000, 0x41, 0x38);
	}

	/**
	 * Sends a1 43; the timeout lists 0x45, the id haveNewData reports as
	 * action_delete_all_memory_success.
	 */
	public void deleteMemoryData() {
		Log.p(TAG, Log.Level.INFO, "deleteMemoryData");

		byte[] temp = new byte[5];
		temp[0] = (byte) 0xa1;
		temp[1] = (byte) 0x43;
		temp[2] = (byte) 0x01;
		temp[3] = (byte) 0;
		temp[4] = (byte) 0;
		protocol.packageData(mac, temp);
		identifyInterface6.startTimeout((byte) 0x43, 4000, 0x45, 0x38);
	}

	/**
	 * Stops the timer for the incoming id first, then dispatches. During a measurement each stream
	 * packet re-arms a 4000 ms timeout whose list names the packets that may follow, plus 0x38
	 * error, 0x3b interrupt and 0x37 stop. Ids not matched here go to the superclass.
	 */
	@Override
	public void haveNewData(int mmessageid, int mmessagetype, byte[] backdata) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", mmessageid), mmessagetype,
				ByteBufferUtil.Bytes2HexString(backdata));
		identifyInterface6.stopTimeout(mmessageid);
		switch (mmessageid) {
		case 0x30:
			// Once a result or interruption has set isStopMeasure, late zeroing and stream packets
			// are dropped without re-arming a timeout.
			if (isStopMeasure) {
				return;
			}
			identifyInterface6.startTimeout(0x30, 4000, 0x30, 0x32, 0x3b, 0x38, 0x37);
			insCallback.onNotify(mac, modelType, "zoreing_bp", null);
			break;
		case 0x32:

			if (!isStopMeasure) {
				identifyInterface6.startTimeout(0x32, 4000, 0x32, 0x3e, 0x3b, 0x38, 0x37);
				insCallback.onNotify(mac, modelType, "zoreover_bp", "Zero over");
				// Echoes the id back through the inherited sendCommand; 0x36, 0x3b, 0x38 and 0x44
				// are echoed the same way.
				sendCommand((byte) 0x32);
			}

			break;
		case 0x3c:
			if (!isStopMeasure) {
				identifyInterface6.startTimeout(0x3c, 4000, 0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xFF);
				handlePulseWave(backdata, false);
			}
			break;
		case 0x3d:
			if (!isStopMeasure) {
				identifyInterface6.startTimeout(0x3d, 4000, 0x3d, 0x3c, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xFF);
				handlePulseWave(backdata, true);
			}
			break;
		case 0x3e:
			if (!isStopMeasure) {
				identifyInterface6.startTimeout(0x3e, 4000, 0x3e, 0x3c, 0x3d, 0x3b, 0x38, 0x37, 0xFF);
				handlePressure(backdata);
			}
			break;
		case 0x20:
			handleBattery(backdata);
			break;
		case 0x36:

			// Set before decoding, so any wave or pressure packet still in flight is ignored from
			// here on.
			isStopMeasure = true;
			handleMeasureResult(backdata);
			sendCommand((byte) 0x36);
			break;
		case 0x37:
			insCallback.onNotify(mac, modelType, "interrupted_bp", "Stop Measure");
			break;
		case 0x3b:
			isStopMeasure = true;
			sendCommand((byte) 0x3b);
			insCallback.onNotify(mac, modelType, "interrupted_bp", "Interrupt Measure");
			break;
		case 0x23:
			insCallback.onNotify(mac, modelType, "action_power_off", "Power off");
			break;
		case 0x21:
			handleFunctionInfo(backdata);
			break;
		case 0xc1:
			handleFunctionInfoExtended(backdata);
			break;
		case 0x24:
			// Second step of setOffLineDataOpen: the flag stored there picks the Bluetooth status
			// to send next.
			if (offlineDataOpen) {
				setBluetoothStatus(1);
			} else {
				setBluetoothStatus(0);
			}
			break;
		case 0x22:
			if (offlineDataOpen) {
				insCallback.onNotify(mac, modelType, "action_set_mode", "set mode to c successful");
			} else {
				insCallback.onNotify(mac, modelType, "action_set_mode", "set mode to b successful");
			}
			break;
		case 0x40:
			handleOfflineCount(backdata);
			break;
		case 0x41:
			handleMemoryData(backdata);
			break;
		case 0x26:
			insCallback.onNotify(mac, modelType, "action_show_unit_display", "");
			break;
		case 0x45:
			insCallback.onNotify(mac, modelType, "action_delete_all_memory_success", "delete ok");
			break;
		case 0x38:
			handleError(backdata);
			sendCommand((byte) 0x38);
			break;
		case 0x44:
			insCallback.onNotify(mac, modelType, "action_delete_all_memory_success", "Delete history OK");
			sendCommand((byte) 0x44);
			break;
		default:
			super.haveNewData(mmessageid, mmessagetype, backdata);
			break;
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] backdata) {

	}

	@Override
	public void destroy() {
		Log.p(TAG, Log.Level.INFO, "destroy");
		super.destroy();
	}

	@Override
	public BaseCommProtocol getBaseCommProtocol() {
		// Exposes the inherited protocol object that every sender here writes its commands to.
		return protocol;
	}
}
