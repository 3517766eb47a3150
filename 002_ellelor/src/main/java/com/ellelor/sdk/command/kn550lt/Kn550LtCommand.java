/*
 * Drives a blood-pressure device over Bluetooth LE: it authenticates the link, sends short command
 * packets and turns the device's replies into JSON that it passes to a CommandCallback keyed by
 * the device MAC. identify must run first, because it registers the GATT callback and creates the
 * ProtocolWrapper that every later send and receive goes through. Incoming notifications flow from
 * gattCallback through the wrapper into parseCallback, which dispatches on the command ID to one
 * parse method per reply type. History records arrive in chunks and collect in memoryBuffer until
 * the device marks the last chunk.
 */
package com.ellelor.sdk.command.kn550lt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;
import com.ellelor.sdk.ble.BleDevice;
import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.AuthCommand;
import com.ellelor.sdk.command.CommandCallback;
import com.ellelor.sdk.command.CommonCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.command.callback.CommandTimeoutCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request packet starts with getDeviceId() followed by a command byte, and the matching ID is
 * later compared against the commandId that parseCallback receives.
 */
public class Kn550LtCommand extends AuthCommand implements CommonCommand {

	private static final String TAG = Kn550LtCommand.class.getSimpleName();

	/**
	 * Each constant is used both as the second byte of an outgoing packet and as the commandId
	 * that parseCallback dispatches on.
	 */
	public static final int COMMAND_GET_IDPS = 0xc0;
	public static final int COMMAND_GET_BATTERY = 0x20;
	public static final int COMMAND_GET_FUNCTION_INFO = 0x21;
	public static final int COMMAND_GET_HISTORY_COUNT = 0x40;
	public static final int COMMAND_GET_HISTORY_DATA = 0x4a;
	public static final int COMMAND_DELETE_HISTORY_DATA = 0x47;

	public static final int COMMAND_GET_DEVICE_TIME = 0x62;

	private BleDevice bleDevice;
	private CommandCallback commandCallback;

	/**
	 * Holds the history bytes gathered so far across chunked replies; parseMemoryData sets it back
	 * to null once the final chunk has been parsed.
	 */
	private byte[] memoryBuffer;

	public Kn550LtCommand(CommandCallback commandCallback) {
		this.commandCallback = commandCallback;
	}

	@Override
	public byte[] getDeviceKey() {
		return new byte[] {};
	}

	/**
	 * This byte leads every request packet and is also passed to the auth packet builder and to
	 * deciphering.
	 */
	@Override
	public byte getDeviceId() {
		return (byte) 0xa1;
	}

	/**
	 * The order matters: the GATT callback and protocolWrapper must exist before the auth packet
	 * is sent, or the reply would have nowhere to go. The timeout callback is set first so that a
	 * missing auth reply leads to onAuthFailed and a disconnect.
	 */
	public void identify(BleDevice bleDevice) {
		this.bleDevice = bleDevice;
		this.bleDevice.addBleGattCallback(gattCallback);
		this.protocolWrapper = new ProtocolWrapper(bleDevice, 20,
				parseCallback, false);
		setTimeoutCallback(timeoutCallback6);
		byte[] packet = buildAuthPacket(getDeviceId());
		sendCommand(packet, new int[] {});
	}

	/**
	 * Called from parseCallback when the device answers with command 251; the result of
	 * super.deciphering goes straight back to the device, and the reply is expected to be 253 or
	 * 254.
	 */
	public void deciphering(byte[] cipheringData) {
		byte[] data = super.deciphering(cipheringData, getDeviceId(),
				getDeviceKey());
		// 253: authentication succeeded, 254: authentication failed
		sendCommand(data, new int[] { 253, 254 });
	}

	public void getIdps() {

		byte deviceId = getDeviceId();
		// The command value is masked to its low byte before the cast, so 0xc0 is sent as the
		// single byte 0xc0.
		byte[] packet = new byte[] { deviceId, (byte) (COMMAND_GET_IDPS & 0xff)};
		sendCommand(packet, new int[] { COMMAND_GET_IDPS });
	}

	public void getBattery() {
		byte deviceId = getDeviceId();
		// The three zero bytes pad the request to five bytes; the reply's first byte is read as
		// the battery level.
		byte[] packet = new byte[] { deviceId, (byte) (COMMAND_GET_BATTERY & 0xff), 0x00, 0x00, 0x00 };
		sendCommand(packet, new int[] { COMMAND_GET_BATTERY });
	}

	/**
	 * Sends the phone's local date and time as six bytes, with the year as an offset from 2000.
	 * Calendar.MONTH counts from zero, so 1 is added. For example, 2024-03-05 14:07:09 goes out as
	 * 24, 3, 5, 14, 7, 9. Any year before 2000 is sent as 0.
	 */
	public void getFunctionInfo() {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		int year = 0;
		if (c.get(Calendar.YEAR) >= 2000) {
			year = c.get(Calendar.YEAR) - 2000;
		}

		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		byte deviceId = getDeviceId();
		byte[] packet = new byte[] { deviceId, (byte) (COMMAND_GET_FUNCTION_INFO & 0xff), (byte) year,
									(byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second };
		sendCommand(packet, new int[] { COMMAND_GET_FUNCTION_INFO });
	}

	public void getMemoryCount() {
		Log.p(TAG, Log.Level.INFO, "getHistoryCountWithUserID");

		byte deviceId = getDeviceId();
		byte[] packet = new byte[] {};
		sendCommand(packet, new int[] {});
	}

	/**
	 * parseMemoryData also calls this while the device reports that more history chunks are still
	 * to come.
	 */
	public void getMemoryData() {
		Log.p(TAG, Log.Level.INFO, "getHistoryDataWithUserID");

		byte deviceId = getDeviceId();
		byte[] packet = new byte[] {};
		sendCommand(packet, new int[] {});
	}

	public void deleteMemoryData() {
		Log.p(TAG, Log.Level.INFO, "deleteMemoryDataWithUserID");

		byte deviceId = getDeviceId();
		byte[] packet = new byte[] {};
		sendCommand(packet, new int[] {});
	}

	/**
	 * The reply is routed by COMMAND_GET_DEVICE_TIME in parseCallback to parseDeviceTime.
	 */
	public void getTime(){

		Log.p(TAG, Log.Level.INFO, "getTime");


		byte deviceId = getDeviceId();
		byte[] packet = new byte[] {deviceId, (byte) (COMMAND_GET_DEVICE_TIME & 0xff)};
		sendCommand(packet, new int[] {});
	}

	/**
	 * Links the BLE layer to the ProtocolWrapper: notification bytes go to unPackageData, and each
	 * write completion tells the wrapper that the current write has finished.
	 */
	private final BleGattCallback gattCallback = new BleGattCallback() {

		@Override
		public void onCharacteristicChanged(byte[] data) {
			protocolWrapper.unPackageData(data);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			protocolWrapper.packageDataFinish();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}
	};


	/**
	 * completeCommand runs before anything else so the pending command is cleared even when a
	 * branch returns early. IDs 251, 253 and 254 make up the auth handshake, and every other ID
	 * selects one parser. An ID that matches no branch is only logged.
	 */
	private final CommandParseCallback parseCallback = (commandId, data) -> {
        Log.i(TAG,
                "mCommandParseCallback start parse  commandId: " + String.format("", new Object[] { commandId })
                        + " - command data: " + ByteBufferUtil.Bytes2HexString(data));
        completeCommand(commandId);

        if (commandId == 251) {

            deciphering(data);

        } else if (commandId == 253) {
            Log.i(TAG, "Kn550Lt auth success");
            bleDevice.onConnected();
        } else if (commandId == 254) {
            Log.e(TAG, "Kn550Lt auth fail");
            bleDevice.onAuthFailed();
            bleDevice.disconnect();
        } else if (commandId == COMMAND_GET_IDPS) {

			parseIdps(data);


		} else if (commandId == COMMAND_GET_BATTERY ) {

			// The level is the first payload byte, read as unsigned, so it ranges from 0 to 255.
			if (data == null || data.length < 1) {
				Log.p(TAG, Log.Level.WARN, "battery data too short");
				return;
			}

			int battery = data[0] & 0xff;

			JSONObject bleState = new JSONObject();
			try {
				bleState.put("battery",battery);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			commandCallback.onReceive(bleDevice.getDeviceMac(), "battery_bp", bleState.toString());
		} else if (commandId ==  COMMAND_GET_FUNCTION_INFO){

			parseFunctionInfo(data);

		} else if(commandId == COMMAND_GET_HISTORY_COUNT){

			parseMemoryCount(data);

		} else if(commandId == COMMAND_GET_HISTORY_DATA){

			parseMemoryData(data);

		}else if(commandId == COMMAND_GET_DEVICE_TIME){

			parseDeviceTime(data);

		} else if(commandId == COMMAND_DELETE_HISTORY_DATA){

			commandCallback.onReceive(bleDevice.getDeviceMac(),"action_delete_memory_data","");

		}

	};

	/**
	 * The payload uses fixed offsets: the protocol string at 0, name at 16, firmware at 32 (3
	 * bytes), hardware at 35 (3 bytes), manufacturer at 38, model at 54 and serial at 70. Each
	 * text field is zero-terminated and limited to 16 bytes. A payload shorter than 70 bytes is
	 * dropped with only a warning.
	 */
	private void parseIdps(byte[] data) {

		if (data == null || data.length < 70) {
			Log.p(TAG, Log.Level.WARN, "idps data too short");
			return;
		}

		// Each text buffer is sized by countStringLength, so the UTF-8 decoding below stops at the
		// first zero byte instead of carrying padding.
		byte[] TAG_HDP_PROTOCOL_STRING= new byte[countStringLength(data, 0)];
		byte[] kTAG_HDP_ACCNESSORY_NAME= new byte[countStringLength(data,16)];
		byte[] kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION= new byte[3];
		byte[] kTAG_HDP_ACCNESSORY_HARDWARE_VERSION= new byte[3];
		byte[] kTAG_HDP_ACCNESSORY_MANUFACTURER= new byte[countStringLength(data,38)];
		byte[] kTAG_HDP_ACCNESSORY_MODEL_NUMBER= new byte[countStringLength(data,54)];
		byte[] kTAG_HDP_ACCNESSORY_SERIAL_NUMBER= new byte[countStringLength(data,70)];


		try {
			System.arraycopy(data, 0, TAG_HDP_PROTOCOL_STRING, 0, TAG_HDP_PROTOCOL_STRING.length );
			System.arraycopy(data, 16, kTAG_HDP_ACCNESSORY_NAME, 0, kTAG_HDP_ACCNESSORY_NAME.length );
			System.arraycopy(data, 32, kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION, 0, kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION.length );
			System.arraycopy(data, 35, kTAG_HDP_ACCNESSORY_HARDWARE_VERSION, 0, kTAG_HDP_ACCNESSORY_HARDWARE_VERSION.length );
			System.arraycopy(data, 38, kTAG_HDP_ACCNESSORY_MANUFACTURER, 0, kTAG_HDP_ACCNESSORY_MANUFACTURER.length );
			System.arraycopy(data, 54, kTAG_HDP_ACCNESSORY_MODEL_NUMBER, 0, kTAG_HDP_ACCNESSORY_MODEL_NUMBER.length );
			System.arraycopy(data, 70, kTAG_HDP_ACCNESSORY_SERIAL_NUMBER, 0, kTAG_HDP_ACCNESSORY_SERIAL_NUMBER.length );

			String TAG_HDP_PROTOCOL_STRING_VALUE = new String(TAG_HDP_PROTOCOL_STRING,"UTF-8");
			String kTAG_HDP_ACCNESSORY_NAME_VALUE = new String(kTAG_HDP_ACCNESSORY_NAME,"UTF-8");

			Log.v(TAG, Arrays.toString(kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION));
			// Each version byte is printed as one character, so the bytes '1', '0', '2' become
			// "1.0.2".
			String kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION_VALUE = String.format("%c.%c.%c",kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION[0],kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION[1],kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION[2]);
			String kTAG_HDP_ACCNESSORY_HARDWARE_VERSION_VALUE = String.format("%c.%c.%c",kTAG_HDP_ACCNESSORY_HARDWARE_VERSION[0],kTAG_HDP_ACCNESSORY_HARDWARE_VERSION[1],kTAG_HDP_ACCNESSORY_HARDWARE_VERSION[2]);

			String kTAG_HDP_ACCNESSORY_MODEL_NUMBER_VALUE = new String(kTAG_HDP_ACCNESSORY_MODEL_NUMBER,"UTF-8");
			String kTAG_HDP_ACCNESSORY_MANUFACTURER_VALUE = new String(kTAG_HDP_ACCNESSORY_MANUFACTURER,"UTF-8");
			String kTAG_HDP_ACCNESSORY_SERIAL_NUMBER_VALUE = new String(kTAG_HDP_ACCNESSORY_SERIAL_NUMBER,"UTF-8");

			Intent mIDPSbroadcast = new Intent("msg.idps.");
			mIDPSbroadcast.putExtra("protocolstring",TAG_HDP_PROTOCOL_STRING_VALUE);
			mIDPSbroadcast.putExtra("accessoryname",kTAG_HDP_ACCNESSORY_NAME_VALUE);
			mIDPSbroadcast.putExtra("firmwareversion",kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION_VALUE);
			mIDPSbroadcast.putExtra("hardwareversion",kTAG_HDP_ACCNESSORY_HARDWARE_VERSION_VALUE);
			mIDPSbroadcast.putExtra("modenumber",kTAG_HDP_ACCNESSORY_MODEL_NUMBER_VALUE);
			mIDPSbroadcast.putExtra("manufacture",kTAG_HDP_ACCNESSORY_MANUFACTURER_VALUE);
			mIDPSbroadcast.putExtra("serialnumber",kTAG_HDP_ACCNESSORY_SERIAL_NUMBER_VALUE);

			// The same seven fields as the Intent extras are sent to the callback as JSON under
			// ACTION_IDPS_KN550.
			JSONObject idpsObject = new JSONObject();

			try {
				idpsObject.put("firmwareversion",kTAG_HDP_ACCNESSORY_FIRMWARE_VERSION_VALUE);
				idpsObject.put("hardwareversion",kTAG_HDP_ACCNESSORY_HARDWARE_VERSION_VALUE);
				idpsObject.put("protocolstring",TAG_HDP_PROTOCOL_STRING_VALUE);
				idpsObject.put("accessoryname",kTAG_HDP_ACCNESSORY_NAME_VALUE);
				idpsObject.put("modenumber",kTAG_HDP_ACCNESSORY_MODEL_NUMBER_VALUE);
				idpsObject.put("manufacture",kTAG_HDP_ACCNESSORY_MANUFACTURER_VALUE);
				idpsObject.put("serialnumber",kTAG_HDP_ACCNESSORY_SERIAL_NUMBER_VALUE);

			}catch (Exception e) {
				e.printStackTrace();
			}

			commandCallback.onReceive(bleDevice.getDeviceMac(), Kn550LtMessageKey.ACTION_IDPS_KN550,idpsObject.toString());

		} catch (UnsupportedEncodingException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}

	}

	// Length of the zero-terminated string starting at off, capped at 16 bytes
	private int countStringLength(byte[] data, int off){

		int len = 0;

		// For example, the bytes 'A', 'B', 0 starting at off give 2. Sixteen or more non-zero
		// bytes give 16. An offset at or past the end of the array gives 0.
		for (int i = off; i< data.length; i++){

			if(data[i] != 0){
				if(++len > 15){
					return len;
				}
			} else {
				break;
			}
		}

		return len;
	}

    /**
     * The reply needs at least 9 bytes; a shorter one is ignored with no log. Most fields are
     * single bits taken from bytes 1, 4, 6 and 8, while byte 0 is the status and byte 2 the memory
     * group.
     */
    private void parseFunctionInfo(byte[] data) {

		if (data != null && data.length >= 9) {

			int status = data[0] & 0xff;
			boolean haveSetValueAction = (data[1] & 0x01) != 0 ? true : false;
			boolean haveWristCuff = (data[1] & 0x02) != 0 ? true : false;
			boolean haveAngleSensor = (data[1] & 0x04) != 0 ? true : false;
			boolean haveRepeatedlyMeasure = (data[1] & 0x08) != 0 ? true : false;
			boolean haveOffline = (data[1] & 0x10) != 0 ? true : false;
			boolean haveHistoricSync = (data[1] & 0x40) != 0 ? true : false;

			int memoryGroup = data[2] & 0xff;
			// Capacity combines a low byte (data[3]) with a high byte (data[7]). For example, 0x2C
			// and 0x01 give 44 + 256 = 300.
			int maxMemoryCapacity = (data[3] & 0xff) + (data[7] * 256);
			boolean haveShowUnitSetting = (data[4] & 0x10) != 0 ? true : false;
			// This keeps the masked bit in place, so showUnit is either 0 or 32, not 0 or 1.
			int showUnit = data[4] & 0x20;
			boolean haveAngleSet = (data[6] & 0x01) != 0 ? true : false;
			boolean mutableUpload = (data[6] & 0x02) != 0 ? true : false;
			boolean selfUpdate = (data[6] & 0x04) != 0 ? true : false;
			boolean haveBackLightSetting = (data[8] & 0x01) != 0 ? true : false;
			boolean haveClockShowSetting = (data[8] & 0x02) != 0 ? true : false;


			JSONObject bleState = new JSONObject();
			try {
				bleState.put(Kn550LtMessageKey.STATUS, status);
				bleState.put("", haveSetValueAction);
				bleState.put("", haveWristCuff);
				bleState.put("haveAngleSensor", haveAngleSensor);
                bleState.put("haveRepeatedlyMeasure", haveRepeatedlyMeasure);
                bleState.put("haveOffline", haveOffline);
                bleState.put("", haveHistoricSync);
                bleState.put("memoryGroup", memoryGroup);
                bleState.put("maxMemoryCapacity", maxMemoryCapacity);
                bleState.put("haveShowUnitSetting", haveShowUnitSetting);
                bleState.put("showUnit", showUnit);
                bleState.put("haveAngleSet", haveAngleSet);
                bleState.put("mutableUpload", mutableUpload);
                bleState.put("selfUpdate", selfUpdate);
                bleState.put("haveBackLightSetting", haveBackLightSetting);
                bleState.put("haveClockShowSetting", haveClockShowSetting);

				commandCallback.onReceive(bleDevice.getDeviceMac(), "function_info_bp", bleState.toString());

			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
			}

		}
	}

    /**
     * Byte 0 is skipped; the count is little-endian in bytes 1 and 2. For example, 0x05 and 0x01
     * give 5 + 256 = 261.
     */
    private void parseMemoryCount(byte[] data) {

		if (data == null || data.length < 3) {
			Log.p(TAG, Log.Level.WARN, "memory count data too short");
			return;
		}

		int memoryCount = (data[1] & 0xff) + (256 * (data[2] & 0xff));

		JSONObject bleState = new JSONObject();
		try {
			bleState.put("memoryCount", memoryCount);
			commandCallback.onReceive(bleDevice.getDeviceMac(), "action_get_memory_count", bleState.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

    /**
     * Byte 1 of each chunk is a continuation flag, and the data from index 2 on is appended to
     * memoryBuffer. A zero flag means this is the last chunk, so the whole buffer is parsed and
     * cleared. Any other value requests the next chunk through getMemoryData.
     */
    private void parseMemoryData(byte[] data) {


		if(data.length < 2){

			Log.i(TAG,"analyzeMemoryData: 历史数据数据为空");
			return;
		}

		memoryBuffer = ByteBufferUtil.BufferMerger(memoryBuffer,
				ByteBufferUtil.bytesCutt(2, data.length - 1, data));

		int preDataLen = 11;

		if (data[1] == 0) {
			if (memoryBuffer != null) {
				parseMemoryRecords(memoryBuffer, preDataLen);
				memoryBuffer = null;
			}
		} else {
			//继续等待数据
			getMemoryData();
		}
	}

    /**
     * The buffer is split into fixed 11-byte records, and leftover bytes that do not fill a record
     * are ignored. For example, 25 bytes give 2 records and the last 3 bytes are dropped. Bytes 0
     * to 5 hold the time, byte 6 plus byte 7 gives systolic, byte 7 is diastolic, byte 8 is pulse
     * and byte 10 holds the flags.
     */
    private void parseMemoryRecords(byte[] memoryBuffer, int preDataLen) {

		JSONArray preDataArray = new JSONArray();
		for (int insertNum = memoryBuffer.length / preDataLen, i = 0; i < insertNum; i++) {
			int year = memoryBuffer[(preDataLen * i + 0)] & 0xff;
			int month = memoryBuffer[(preDataLen * i + 1)] & 0xff;
			int day = memoryBuffer[(preDataLen * i + 2)] & 0xff;
			int hour = memoryBuffer[(preDataLen * i + 3)] & 0xff;
			int minute = memoryBuffer[(preDataLen * i + 4)] & 0xff;
			int second = memoryBuffer[(preDataLen * i + 5)] & 0xff;

			int systolic = (memoryBuffer[(preDataLen * i + 6)] & 0xff) + (memoryBuffer[(preDataLen * i + 7)] & 0xff);

			int diastolic = memoryBuffer[(preDataLen * i + 7)] & 0xff;
			int pulse = memoryBuffer[(preDataLen * i + 8)] & 0xff;

			int movement = memoryBuffer[(preDataLen * i + 9)] & 0xff;
			// The low two bits of the flag byte become TIME_FLAG, giving a value from 0 to 3. Bits
			// 0x10, 0x20 and 0x80 are read as separate booleans below.
			int ihb_csd = memoryBuffer[(preDataLen * i + 10)] & 0x03;

			android.util.Log.i(TAG,"timeFlag: "+ihb_csd);

			boolean blood = false;
			boolean cuff = false;
			if((memoryBuffer[(preDataLen * i + 10)] & 0x10) != 0){
				blood = true;
			}
			if((memoryBuffer[(preDataLen * i + 10)] & 0x20) != 0){
				cuff = true;
			}

			boolean have_ihb_csd = (memoryBuffer[(preDataLen * i + 10)] & 0x80) != 0 ? true : false;


			// The year byte is taken as an offset from 2000, and every field is padded to two
			// digits. For example, 24, 3, 5, 14, 7, 9 becomes "2024-03-05 14:07:09".
			String measurement_time = "20" + String.format(Locale.US, "%02d", year)
					+ "-" + String.format(Locale.US, "%02d", month) + "-"
					+ String.format(Locale.US, "%02d", day) + " "
					+ String.format(Locale.US, "%02d", hour) + ":"
					+ String.format(Locale.US, "%02d", minute) + ":"
					+ String.format(Locale.US, "%02d", second);

			// The ID is an MD5 over the device MAC, the sum of the three readings as text and the
			// parsed timestamp. For example, diastolic 80, pulse 70 and systolic 120 give "270".
			String post = (diastolic + pulse + systolic) + "";
			String dataID = MD5.md5String(ByteBufferUtil.getBPDataID(
					bleDevice.getDeviceMac(), post,
					ByteBufferUtil.String2TS(measurement_time)));

			// One statistics point is recorded per record, tagged with its measurement time and
			// the device MAC.
			StatisticalManager.getInstance()
					.statisticalPoint(2, measurement_time, "",
							bleDevice.getDeviceMac());

			JSONObject historyData = new JSONObject();
			try {
				historyData.put("time", measurement_time);
				historyData.put("", systolic);
                historyData.put("", diastolic);
                historyData.put("heartRate", pulse);
                historyData.put("bodyMovement", blood);
                historyData.put("cuffLoose", cuff);
                historyData.put(Kn550LtMessageKey.HAVE_IHB, have_ihb_csd);
                historyData.put("dataID", dataID);
				historyData.put(Kn550LtMessageKey.TIME_FLAG, ihb_csd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			preDataArray.put(historyData);
		}

		JSONObject bleState = new JSONObject();
		try {
			bleState.put("memoryData", preDataArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// All records from one completed transfer are sent in a single callback as the memoryData
		// array.
		commandCallback.onReceive(bleDevice.getDeviceMac(), "action_get_memory_data", bleState.toString());
	}

    /**
     * The reply must hold at least six bytes, which are read as year offset, month, day, hour,
     * minute and second. They are formatted the same way as history timestamps, for example 24,
     * 12, 1, 8, 0, 30 becomes "2024-12-01 08:00:30".
     */
    private void parseDeviceTime(byte[] data) {

		if (data == null || data.length < 6) {
			Log.p(TAG, Log.Level.WARN, "device time data too short");
			return;
		}

		int year = data[0] & 0xff;
		int month = data[1] & 0xff;
		int day = data[2] & 0xff;
		int hour = data[3] & 0xff;
		int minute = data[4] & 0xff;
		int second = data[5] & 0xff;

		JSONObject bleState = new JSONObject();
		try {
			bleState.put("deviceTime","20" + String.format(Locale.US, "%02d", year)
					+ "-" + String.format(Locale.US, "%02d", month) + "-"
					+ String.format(Locale.US, "%02d", day) + " "
					+ String.format(Locale.US, "%02d", hour) + ":"
					+ String.format(Locale.US, "%02d", minute) + ":"
					+ String.format(Locale.US, "%02d", second));
			commandCallback.onReceive(bleDevice.getDeviceMac(),"action_get_time", bleState.toString());

		}catch (JSONException e){
			e.printStackTrace();
		}

	}

	/**
	 * Only a timeout on 251 or 253 counts as an auth failure; the device is then reported as
	 * failed and disconnected. A timeout on any other command is only logged.
	 */
	private final CommandTimeoutCallback timeoutCallback6 = new CommandTimeoutCallback() {

		@Override
		public void onCommandTimeOut(int commandId) {
			Log.i(TAG,
					"Kn550Lt onCommandTimeOut commandId："
							+ String.format("", new Object[] { commandId }));
			if (commandId == 251
					|| commandId == 253) {
				Log.i(TAG, "Kn550Lt auth timeout");
				bleDevice.onAuthFailed();
				bleDevice.disconnect();
			}
		}
	};
}
