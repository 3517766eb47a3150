/*
 * Drives a Po1 device through a BLE protocol object: the constructor creates BleCommProtocol2 with
 * device type 0xAC and this object as its data callback. Outgoing commands are framed as the
 * device type byte, a command id and any payload, then handed to packageData for the stored
 * address. Replies arrive in haveNewData, which clears that reply's timeout and switches on the
 * command id. Ids 0xE0 to 0xEE become JSON notifications through the InsCallback, while 0xFB, 0xFD
 * and 0xFE carry the authentication handshake that identify starts.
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

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Po1
public class Po1Prot extends IdentifyIns2 implements NewDataCallback, GetBaseCommProtocolCallback {

	private final static String TAG = Pt3sbtInsSet.class.getSimpleName();
	private final static byte deviceType = (byte) 0xAC;
	private Context mContext;

	private String mAddress = "";
	private String mType = "";

	private BaseCommCallback mBaseCommCallback;
	private BaseCommProtocol btcm;

	private BaseComm mComm;
	private InsCallback mInsCallback;

	private String mUserName = "";

	public Po1Prot(String username, Context context, BaseComm com, String address,
			String accessoryFirm, String type, BaseCommCallback baseCommCallback,
			InsCallback insCallback) {
		Log.p(TAG, Log.Level.INFO, "Pt3sbtInsSet", username, address, accessoryFirm, type);

		mUserName = username;
		mAddress = address;
		mType = type;
		mComm = com;
		mBaseCommCallback = baseCommCallback;
		mInsCallback = insCallback;
		mContext = context;
		// Built before setInsSetCallback, which receives it; passing this registers haveNewData as
		// the receiver of device replies.
		btcm = new BleCommProtocol2(mContext, com, mAddress, deviceType, this);
		setInsSetCallback(insCallback, address, type, com, btcm, context);
	}


	public void identify() {
		Log.p(TAG, Log.Level.INFO, "identify");
		// Watches command 0xFA (250) for 4000 ms, ending on reply 0xFB, 0xFD or 0xFE (251, 253,
		// 254); stopTimeout in haveNewData clears it.
		startTimeout(250, 4000, 251, 253, 254);
		btcm.packageData(mAddress, identify(deviceType));
	}

	public void openBuzzer(int on) {
		/*
		 * 控制po1设备蜂鸣
		 * */
		int commandID = 0xE1;

		int length = 3;
		byte[] returnCommand = new byte[length];

		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) commandID;
		// The cast keeps only the low 8 bits of on, e.g. 256 sends 0.
		returnCommand[2] = (byte) on;

		btcm.packageData(mAddress, returnCommand);
	}

	public void getBattery() {
		int commandID = 0xE2;

		int length = 2;
		byte[] returnCommand = new byte[length];

		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) commandID;

		btcm.packageData(mAddress, returnCommand);
	}

	public void haveNewDataUuid(String uuid, byte[] data) {

	}

	@Override
	public void haveNewData(int what, int uuid, byte[] data) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", what), uuid,
				ByteBufferUtil.Bytes2HexString(data));
		String isError = Integer.toHexString(what & 0xff);
		if (isError.length() == 1) {
			isError = "0".concat(isError);
		}


		// Clears any pending timeout for this reply id before dispatch, so even frames rejected
		// below as invalid count as answered.
		stopTimeout(what);

		JSONObject returnJson;

		switch (what) {
			case 0xE0:
				// Unsigned read; a frame with any invalid field leaves the switch without a
				// notification.
				int bo = data[0] & 0xFF;
				if (bo == 0x7f) {
					break;//blood oxygen data is invalid
				}
				if (bo == 100) {// 100 is reported as 99
					bo = 99;
				}

				int pulse = data[1] & 0xFF;
				if (pulse == 0xff) {
					break;//pluse data is invalid
				}

				// Tenths, e.g. raw 35 gives 3.5; raw 0 gives 0 and is rejected.
				float force = (data[2] & 0xFF) / (float) 10;
				if (force == 0) {
					break;//force data is invalid
				}

				// Tenths, e.g. 27 gives 2.7.
				float pi = (data[3] & 0xFF) / (float) 10;

				//data[4..8]  wave data

				JSONArray arr = new JSONArray();
				for (int i = 0; i < 5; i++) {
					arr.put((data[4 + i] & 0xFF));
				}

				returnJson = new JSONObject();
				try {
					returnJson.put("po1_blood_oxygen", bo);
					returnJson.put("po1_pulse", pulse);
					//Bean 如果要生成json，需要为浮点数指定保留小数点多少位
					returnJson.put("po1_pulse_force", toFixed(force, 1));
					returnJson.put("po1_pi", toFixed(pi, 1));
					returnJson.put("po1_wave", arr);

					mInsCallback.onNotify(mAddress, mType, "action_bo_measurement",
							returnJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 0xE1:
				returnJson = new JSONObject();

				try {
					returnJson.put("status", "success");
					mInsCallback.onNotify(mAddress, mType, "action_set_buzzer", returnJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 0xE2:

				returnJson = new JSONObject();
				int battery = data[0] & 0xFF;
				try {
					returnJson.put("battery", battery);
					mInsCallback.onNotify(mAddress, mType, "action_get_battery", returnJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 0xEE:
				returnJson = new JSONObject();
				int error_id = data[0] & 0xFF;
				try {
					returnJson.put("error_id", error_id);
					mInsCallback.onNotify(mAddress, mType, "action_error_po1", returnJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 0xFB://data auth token
				byte[] command = deciphering(data, mType, deviceType);
				// The deciphered token is sent back, then command 0xFC is watched for 4000 ms
				// until reply 0xFD or 0xFE.
				startTimeout(0xFC, 4000, 253, 254);
				btcm.packageData(null, command);

				break;
			case 0xFD:
				mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1,
						0, null);
				break;
			case 0xFE:
				mComm.disconnect();
				// Disconnects before reporting error 1011, so the link is dropped even if the
				// upload fails.
				uploadErrorInfo(1011, "FE", "certification");
				break;
		}
	}


	/**
	 * Any exception from the post is printed and swallowed, so reply handling continues.
	 */
	private void uploadErrorInfo(int error_id, String connect_failed, String certification) {
		try {
			SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, error_id + "",
					connect_failed, certification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BaseCommProtocol getBaseCommProtocol() {
		return null;
	}


	//多少位小数
	private float toFixed(float num, int digit) {
		// Rounds by formatting with Locale.ENGLISH, so the separator is the '.' that
		// Float.parseFloat needs; e.g. 3.14 with digit 1 gives 3.1.
		return Float.parseFloat(String.format(Locale.ENGLISH, "%." + digit + "f", num));
	}

}
