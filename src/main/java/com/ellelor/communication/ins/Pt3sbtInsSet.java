/*
 * Drives a Bluetooth device whose commands are byte arrays made of the fixed device type byte, a
 * command ID and any arguments, all sent through the BleCommProtocol2 built in the constructor.
 * Replies arrive in haveNewData, which first clears the pending timeout for that ID and then turns
 * each reply into a JSON string for InsCallback.onNotify under an action name. History is read
 * page by page: getHistoryData sends mHistoryId and increments it, and each 0x06 reply that holds
 * records adds them to mHistoryArr and asks for the next page, until a reply with zero records
 * delivers the whole array. IDs 251, 253 and 254 carry the identify handshake, and unknown IDs go
 * to haveNewDataForUpgrade.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pt3sbtInsSet extends IdentifyIns2 implements NewDataCallback, GetBaseCommProtocolCallback{

	private static final String TAG = Pt3sbtInsSet.class.getSimpleName();

	/**
	 * First byte of every command built here; it is also handed to BleCommProtocol2 and to
	 * identify().
	 */
	private static final byte deviceType = (byte) 0xAE;

	private String mAddress = "", mType = "";
	private BaseComm mComm;
	private Context mContext;
	private InsCallback mInsCallback;
	private BaseCommProtocol btcm;
    private String mUserName = "";
	private BaseCommCallback mBaseCommCallback;

	

	/**
	 * Callers get null here; the protocol object actually in use lives only in btcm and reaches
	 * the base class through setInsSetCallback.
	 */
	@Override
	public BaseCommProtocol getBaseCommProtocol() {
		return null;
	}
	
	
	public Pt3sbtInsSet(String userName, Context context, BaseComm comm, 
			String address, String fw, String type, BaseCommCallback baseCommCallback, InsCallback callback) {
		Log.p(TAG, Log.Level.INFO, "Pt3sbtInsSet", userName, address, fw, type);
		mUserName = userName;
		mAddress = address;
		mType = type;
		mBaseCommCallback = baseCommCallback;
		mInsCallback = callback;
		this.mContext = context;
		mComm = comm;
		
		// This object is the protocol's data callback, so every reply comes back to haveNewData;
		// btcm must exist before setInsSetCallback because it is passed there.
		btcm = new BleCommProtocol2(context, comm, mAddress, deviceType, this);
		setInsSetCallback(callback, address, type, comm, btcm, context);
	}
	
	public void identify() {
		Log.p(TAG, Log.Level.INFO, "identify");
		
		// Arms a 4000 ms timeout that haveNewData clears through stopTimeout when a reply ID
		// arrives; 251, 253 and 254 are the handshake replies handled in its switch.
		startTimeout(250, 4000L, 251, 253, 254);
		btcm.packageData(mAddress, identify(deviceType));
	}


	public void setTime() {
		// Seconds since the epoch, sent as four big-endian bytes; for ts = 305419896 (0x12345678)
		// the payload is 12 34 56 78.
		long ts = System.currentTimeMillis() / 1000;
		Log.i(TAG, "ts: " + ts);
		byte commandID = 0x01;
		byte[] returnCommand = new byte[6];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		returnCommand[2] = (byte)((ts & 0xFF000000) >> 24);
		returnCommand[3] = (byte)((ts & 0x00FF0000) >> 16);
		returnCommand[4] = (byte)((ts & 0x0000FF00) >> 8);
		returnCommand[5] = (byte)(ts & 0x000000FF);
		btcm.packageData(mAddress, returnCommand);
	}

	public void getBattery() {
		byte commandID = 0x02;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		btcm.packageData(mAddress, returnCommand);
	}

	public void setUnit(int type) {
		byte commandID = 0x03;
		byte[] returnCommand = new byte[3];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		// Only the low byte of type is sent, so 256 goes out as 0.
		returnCommand[2] = (byte)type;
		btcm.packageData(mAddress, returnCommand);
	}

	public void getUnit() {
		byte commandID = 0x04;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		btcm.packageData(mAddress, returnCommand);
	}

	public void getHistoryCount() {
		byte commandID = 0x05;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		btcm.packageData(mAddress, returnCommand);
	}

	public void getHistoryData() {
		byte commandID = 0x06;
		byte[] returnCommand = new byte[3];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		// The page number is sent as one byte and then advanced, so the next call asks for the
		// following page; it returns to 0 only when a 0x07 reply arrives.
		returnCommand[2] = (byte)mHistoryId;
		btcm.packageData(mAddress, returnCommand);
		mHistoryId ++;
	}

	public void deleteHistory() {
		byte commandID = 0x07;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		btcm.packageData(mAddress, returnCommand);
	}
	public void getFactoryData() {
		byte commandID = 0x09;
		byte[] returnCommand = new byte[2];
		returnCommand[0] = deviceType;
		returnCommand[1] = commandID;
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * Four-byte reply whose last two bytes stay zero; used to answer the 0x08 and 0x0A reports,
	 * which no method here requests.
	 */
	private void ack(int commandId) {
		Log.p(TAG, Log.Level.INFO, "ack");
		byte[] returnCommand = new byte[4];
		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) commandId;
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * Pages of history collect here across several 0x06 replies until a zero-record page flushes
	 * them.
	 */
	private JSONArray mHistoryArr = new JSONArray();
	private int mHistoryId = 0;
	@Override
	public void haveNewData(int commandID, int length, byte[] command) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", 
				String.format("0x%02X", commandID), length, ByteBufferUtil.Bytes2HexString(command));
		
		String tips = Integer.toHexString(commandID & 0x000000FF);
		if(tips.length() == 1)
			tips = "0" + tips;
		
		// Cleared before dispatch so a handled reply cannot also trigger its timeout.
		stopTimeout(commandID);
		switch (commandID) {
		case 0x01:
			JSONObject object01 = new JSONObject();
			try {
				object01.put("status", "success");
				mInsCallback.onNotify(mAddress, mType, "action_set_time", object01.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x02:
			JSONObject object02 = new JSONObject();
			// Masking reads the byte as unsigned, giving 0–255.
			int battery = command[0] & 0x000000FF;

			try {
				object02.put("battery", battery);
				mInsCallback.onNotify(mAddress, mType, "action_get_battery", object02.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x03:
			JSONObject object03 = new JSONObject();
			try {
				object03.put("status", "success");
				mInsCallback.onNotify(mAddress, mType, "action_set_unit", object03.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x04:
			JSONObject object04 = new JSONObject();
			int unit = command[0] & 0x000000FF;

			try {
				object04.put("unit", unit);
				mInsCallback.onNotify(mAddress, mType, "action_get_unit", object04.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x05:
			JSONObject object05 = new JSONObject();
			int count = command[0] & 0x000000FF;
			try {
				object05.put("count", count);
				mInsCallback.onNotify(mAddress, mType, "action_get_history_count", object05.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x06:
			JSONObject object06 = new JSONObject();
			int id = command[0] & 0x000000FF;
			// Second byte holds the record count on this page; records follow from offset 2.
			int historyCount = command[1] & 0x000000FF;
			try {
				// Each record is 16 bytes, so three records are read at offsets 2, 18 and 34,
				// ending at byte 49.
				for (int index = 0; index < historyCount; index++) {
					JSONObject obj = parseHistory(command, 2 + index * 16);
						mHistoryArr.put(obj);
				}
				// An empty page marks the end: the accumulated array is reported once and replaced
				// so the next read starts empty.
				if (historyCount == 0) {
					object06.put("history", mHistoryArr);
					mInsCallback.onNotify(mAddress, mType, "action_get_history_data", object06.toString());
					mHistoryArr = new JSONArray();
				} else {
					// Requests the next page; the chain continues through replies until the device
					// returns zero records.
					getHistoryData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x07:
			// Resets paging so a later history read starts again from page 0.
			mHistoryId = 0;
			JSONObject object07 = new JSONObject();
			int suc = command[0] & 0x000000FF;
			try {
				// A zero status byte means the device deleted its history.
				if (suc == 0) {
					object07.put("status", "success");
				} else {
					object07.put("status", "fail");
				}
				mInsCallback.onNotify(mAddress, mType, "action_delete_history_data", object07.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x08:
			// The report is acknowledged before it is parsed and passed on.
			ack(0x08);
			JSONObject object08 = new JSONObject();
			// Each field is a big-endian unsigned 16-bit value; bytes 0x0E 0x6A give 14 * 256 +
			// 106 = 3690.
			int temp = (command[0] & 0x000000FF) * 256 + (command[1] & 0x000000FF);
			int btemp = (command[2] & 0x000000FF) * 256 + (command[3] & 0x000000FF);
			int inNTC = (command[4] & 0x000000FF) * 256 + (command[5] & 0x000000FF);
			int outNTC = (command[6] & 0x000000FF) * 256 + (command[7] & 0x000000FF);
			int ad = (command[8] & 0x000000FF) * 256 + (command[9] & 0x000000FF);
			int volt = (command[10] & 0x000000FF) * 256 + (command[11] & 0x000000FF);
			try {
				object08.put("Tbody", temp);
				object08.put("Tobj", btemp);
				object08.put("Tamb", inNTC);
				object08.put("Tex", outNTC);
				object08.put("Distance", ad);
				object08.put("voltage", volt);
				mInsCallback.onNotify(mAddress, mType, "action_temperature_measurement", object08.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x09:
			JSONObject object09 = new JSONObject();
			
			int h = command[0] & 0x000000FF;
			int l = command[1] & 0x000000FF;
			// Shifting by 8 is the same big-endian 16-bit join used in the 0x08 case.
			int k2 = (h << 8) + l;
			h = command[2] & 0x000000FF;
			l = command[3] & 0x000000FF;
			int ntc_res = (h << 8) + l;
			h = command[4] & 0x000000FF;
			l = command[5] & 0x000000FF;
			int low_black_temperature = (h << 8) + l;
			h = command[6] & 0x000000FF;
			l = command[7] & 0x000000FF;
			int normal_temperature = (h << 8) + l;
			h = command[8] & 0x000000FF;
			l = command[9] & 0x000000FF;
			int low_temperature = (h << 8) + l;
			h = command[10] & 0x000000FF;
			l = command[11] & 0x000000FF;
			int black_temperature = (h << 8) + l;
			h = command[12] & 0x000000FF;
			l = command[13] & 0x000000FF;
			int distance = (h << 8) + l;
			h = command[14] & 0x000000FF;
			l = command[15] & 0x000000FF;
			int ntc_temperature = (h << 8) + l;
			h = command[16] & 0x000000FF;
			l = command[17] & 0x000000FF;
			int version = (h << 8) + l;
			
			
			long a0 = command[18] & 0x000000FF;
			long a1 = command[19] & 0x000000FF;
			long a2 = command[20] & 0x000000FF;
			long a3 = command[21] & 0x000000FF;

			// Held in a long so a leading byte of 0x80 or more stays positive: FF 00 00 00 gives
			// 4278190080.
			long version_date = a0*256*256*256 + a1*256*256 + a2*256 + a3;
			
			try {
				object09.put("k2", k2);
				object09.put("ntc_res", ntc_res);
				object09.put("low_black_temperature", low_black_temperature);
				object09.put("normal_temperature", normal_temperature);
				object09.put("low_temperature", low_temperature);
				object09.put("black_temperature", black_temperature);
				object09.put("black_temperature", black_temperature);
				object09.put("distance", distance);
				object09.put("ntc_temperature", ntc_temperature);
				object09.put("version", version);
				object09.put("version_date", version_date);
				mInsCallback.onNotify(mAddress, mType, "action_get_factory_data", object09.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 0x0A:
			ack(10);
			JSONObject object0a = new JSONObject();
			int val = command[0] & 0x000000FF;
			try {
				object0a.put("unit", val);
				mInsCallback.onNotify(mAddress, mType, "action_pub_unit", object0a.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 251:
			// The device's challenge is answered with the deciphered reply, and a new timeout
			// waits for 253 or 254.
			byte[] req = deciphering(command, mType, deviceType);
			startTimeout(252, 4000L, 253, 254);
			btcm.packageData(null, req);

			break;
		case 253:
			// Handshake accepted: the connection is reported to the base comm callback.
			mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
			break;
		case 254:
			// Handshake rejected: the link is dropped and the failure is posted.
			mComm.disconnect();
			uploadErrorInfo(1011, "FE", "certification");
			break;

		default:
			// IDs not handled above are passed to the upgrade handling.
			haveNewDataForUpgrade(commandID, length, command);
			break;
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] command) {}

	/**
	 * Posts through the shared SemaTextHttpsPost instance; any exception is only printed, so
	 * callers carry on.
	 */
	private void uploadErrorInfo(int error_id, String error_msg, String error_key_path) {
		try {
			SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, error_id + "", error_msg, error_key_path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record layout: five big-endian 16-bit values in bytes 0–9, bytes 10–11 unread, and a 32-bit
	 * big-endian timestamp in bytes 12–15.
	 */
	private JSONObject parseHistory(byte[] command, int index) {
		JSONObject obj = new JSONObject();
		int temp = (command[index] & 0x000000FF) * 256 + (command[index + 1] & 0x000000FF);
		int btemp = (command[index + 2] & 0x000000FF) * 256 + (command[index + 3] & 0x000000FF);
		int inNTC = (command[index + 4] & 0x000000FF) * 256 + (command[index + 5] & 0x000000FF);
		int outNTC = (command[index + 6] & 0x000000FF) * 256 + (command[index + 7] & 0x000000FF);
		int ad = (command[index + 8] & 0x000000FF) * 256 + (command[index + 9] & 0x000000FF);

		long a0 = command[index + 12] & 0x000000FF;
		long a1 = command[index + 13] & 0x000000FF;
		long a2 = command[index + 14] & 0x000000FF;
		long a3 = command[index + 15] & 0x000000FF;
		long ts = a0*256*256*256 + a1*256*256 + a2*256 + a3;

		try {
			obj.put("Tbody", temp);
			obj.put("Tobj", btemp);
			obj.put("Tamb", inNTC);
			obj.put("Tex", outNTC);
			obj.put("Distance", ad);
			obj.put("TS", ts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
