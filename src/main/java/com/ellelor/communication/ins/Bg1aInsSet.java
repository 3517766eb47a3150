/*
 * Drives one BLE meter with two measuring modes, glucose and uric acid. It builds short command
 * frames whose first byte is the device type 0xA2 and whose second byte is the command code,
 * starts a timeout for each, and hands them to a BleCommProtocol2 instance for sending. Replies
 * come back through haveNewData, which stops the matching timeout and branches on the reply type.
 * Types 250 to 254 carry the identification handshake, 160 to 171 carry device info, mode,
 * measurements, history and strip-code data, and 194 to 197 carry factory data. Each parsed reply
 * becomes a JSON string sent to the InsCallback under an action name, and some pushed frames are
 * acknowledged back to the device.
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
import com.ellelor.communication.utils.DateUtils;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NewDataCallback so that the protocol object created in the constructor can hand
 * decoded frames back to haveNewData.
 */
public class Bg1aInsSet extends IdentifyIns2 implements NewDataCallback{

	private static final String TAG = "BG1AInsSet";
	/**
	 * Leading byte of every outgoing frame; it is also passed to the protocol and to the
	 * superclass handshake helpers.
	 */
	private static final byte deviceType = (byte) 0xA2;
	private String mUserName = "";
	private String mAddress = "";
	private String mType = "";
	private BaseComm mComm;
	private Context mContext;
	private InsCallback mInsCallback;
	private BaseCommCallback mBaseCommCallback;
	/**
	 * Last strip status pushed by the device, written by analyzeMeasureProcess and readable by
	 * callers; it stays 1 until such a push arrives.
	 */
	public int stripStatus = 1;
	private BaseCommProtocol btcm;
	public Bg1aInsSet(String username, BaseComm comm, Context context, String address,
					  String type, BaseCommCallback callback, InsCallback insCallback) {
		mUserName = username;
		mComm = comm;
		mContext = context;
		mAddress = address;
		mType = type;
		mInsCallback = insCallback;
		mBaseCommCallback = callback;
		// The protocol receives this object as its NewDataCallback, so every decoded reply ends up
		// in haveNewData. It must exist before setInsSetCallback, which is given it.
		btcm = new BleCommProtocol2(context, comm, address, deviceType, this);
		setInsSetCallback(insCallback, address, type, comm, btcm, context);
	}

	public void identify() {

		// Starts the handshake: timeout id 250 runs for 4000 ms with 251, 253 and 254 as the reply
		// types that answer it, then the superclass identify frame is sent.
		startTimeout(250, 4000L,
				251, 253, 254);
		btcm.packageData(mAddress, identify(deviceType));
	}

	/**
	 * get the device information
	 */
	public void getDeviceInfo() {
		Log.p(TAG, Log.Level.INFO, "getDeviceInfo");
		// Two-byte frame [0xA2, 0xA0]; the reply arrives as type 160 (0xA0) and is decoded by
		// analyzeDeviceInfo.
		byte[] returnCommand = new byte[2];
		byte cmd = (byte) 0xA0;
		returnCommand[0] = deviceType;
		returnCommand[1] = cmd;
		startTimeout(cmd, 4000L, cmd);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 设置测量模式，DeviceCallback 返回状态值int status(0 血糖测量模式  1尿酸测量模式)
	 * @param measureType
	 * 0:血糖测量模式<br>
	 * 1:尿酸测量模式
	 */
	public void setMeasureMode(int measureType) {
		Log.p(TAG, Log.Level.INFO, "setMeasureMode");
		// The frame is four bytes and byte 3 is never set, so it stays 0. A measureType other than
		// 0 or 1 leaves byte 2 at 0 as well, which gives the same frame as mode 0. The answer
		// comes back as reply 161.
		byte[] returnCommand = new byte[4];
		byte cmd = (byte) 0xA1;
		returnCommand[0] = deviceType;
		returnCommand[1] = cmd;
		if (measureType == 0) {
			returnCommand[2] = 0x00;	//血糖测量模式
		} else if (measureType == 1){
			returnCommand[2] = 0x01;	//尿酸测量模式
		}
		startTimeout(cmd, 4000L, cmd);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 同步时间
	 * @param unixtime
	 */
	public void setDeviceTime(long unixtime){
		Log.p(TAG, Log.Level.INFO, "setDeviceTime");
		// Turns the instant into seconds since 2000-01-01 00:00:00, the same base that history and
		// device-info times are decoded against.
		long longTime = getDistanceFromDate(unixtime);
		byte[] time = new byte[4];
		// Writes the seconds big-endian: i=0 shifts by 24, i=1 by 16, i=2 by 8, i=3 by 0. For
		// 86400 (0x00015180, one day after the base) this gives 00 01 51 80. Only the low 32 bits
		// are kept.
		for (int i = 0; i < 4; i++) {
			int offset = (32 - (i + 1) * 8);
			time[i] = (byte) ((longTime >> offset) & 0xff);
		}
		if (time.length < 4) {
			return;
		}
		byte cmd = (byte) 0xA4;
		// Frame layout [0xA2, 0xA4, t0..t3]; the device confirms with reply 164, which only
		// produces action_set_device_time with an empty payload.
		byte[] returnCommand = new byte[6];
		returnCommand[0] = deviceType;
		returnCommand[1] = cmd;
		returnCommand[2] = time[0];
		returnCommand[3] = time[1];
		returnCommand[4] = time[2];
		returnCommand[5] = time[3];
		startTimeout(cmd, 4000L, cmd);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 获取记录
	 */
	public void getHistoryData(){
		Log.p(TAG, Log.Level.INFO, "getHistoryData");
		// The answer is reply 165, whose 42-byte records are decoded in haveNewData.
		byte[] returnCommand = new byte[2];
		byte cmd = (byte) 0xA5;
		returnCommand[0] = deviceType;
		returnCommand[1] = cmd;
		startTimeout(cmd, 4000L, cmd);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 删除记录
	 */
	public void deleteHistoryData(){
		Log.p(TAG, Log.Level.INFO, "deleteHistoryData");
		// Reply 166 produces action_delete_history_result with an empty payload.
		byte[] returnCommand = new byte[2];
		byte cmd = (byte) 0xA6;
		returnCommand[0] = deviceType;
		returnCommand[1] = cmd;
		startTimeout(cmd, 4000L, cmd);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 功能：进入厂测模式
	 *
	 * @param modeValue 3相+3 XM1下发调整后的AFE和PGA开关控制
	 *                  4快速采集下发轮询范围
	 *                  9调校指导
	 */
	public void setFactoryMode(int modeValue) {
		Log.p(TAG, Log.Level.INFO, "setFactoryMode");
		// Byte 2 carries the mode. Values other than 3, 4 or 9 leave it 0, and byte 3 is always 0.
		// The factory-data replies handled in haveNewData are types 194 to 197.
		byte[] returnCommand = new byte[4];
		returnCommand[0] = deviceType;
		byte CMD = (byte) 0xC1;
		returnCommand[1] = CMD;
		switch (modeValue) {
			case 3:
				returnCommand[2] = 0x03; //3相+3 XM1下发调整后的AFE和PGA开关控制
				break;
			case 4:
				returnCommand[2] = 0x04; //4快速采集下发轮询范围
				break;
			case 9:
				returnCommand[2] = 0x09; //9调校指导
				break;
			default:
				break;
		}
		startTimeout(CMD, 4000L, CMD);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 功能：查询试纸参数
	 *
	 * @param stripCodeType stripCodeType
	 */
	public void queryDeviceCode(int stripCodeType) {
		Log.p(TAG, Log.Level.INFO, "queryDeviceCode");
		// Three-byte frame; the strip code type keeps only its low 8 bits. The timeout lists both
		// 0xA8 and 169 (0xA9) as answers, and reply 169 is decoded in haveNewData.
		byte[] returnCommand = new byte[3];
		returnCommand[0] = deviceType;
		byte CMD = (byte) 0xA8;
		returnCommand[1] = CMD;
		returnCommand[2] = (byte) stripCodeType;
		startTimeout(CMD, 4000L, CMD, 169);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * 功能：写入试纸参数
	 *
	 * @param stripCodeType stripCodeType
	 * @param params        试纸参数 byte[] 长度211
	 */
	public void setDeviceCode(int stripCodeType, byte[] params) {
		Log.p(TAG, Log.Level.INFO, "setDeviceCode");
		// 214 = 2 header bytes + 1 strip code type byte + 211 parameter bytes. params must hold at
		// least 211 bytes or the copy throws ArrayIndexOutOfBoundsException; bytes past 211 are
		// ignored. Reply 171 reports the outcome.
		byte[] returnCommand = new byte[214];
		returnCommand[0] = deviceType;
		byte CMD = (byte) 0xAA;
		returnCommand[1] = CMD;
		returnCommand[2] = (byte) stripCodeType;
		for (int i = 0; i < 211; i++) {
			returnCommand[3 + i] = params[i];
		}
		startTimeout(CMD, 4000L, CMD, 171);
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * Acknowledges a device frame of the given type with a status byte. No timeout is started
	 * because no reply is awaited, and byte 3 stays 0.
	 */
	private void ack(int type, int status) {
		Log.p(TAG, Log.Level.INFO, "ack");
		byte[] returnCommand = new byte[4];
		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) type;
		returnCommand[2] = (byte) status;
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * The same four-byte acknowledgement without a status, so bytes 2 and 3 stay 0.
	 */
	private void ack(int type) {
		Log.p(TAG, Log.Level.INFO, "ack");
		byte[] returnCommand = new byte[4];
		returnCommand[0] = deviceType;
		returnCommand[1] = (byte) type;
		btcm.packageData(mAddress, returnCommand);
	}

	/**
	 * Entry point for every decoded frame. The timeout for this type is stopped before dispatch.
	 * Only the history branch sizes its reads from info.length; the other branches expect the
	 * fixed layouts noted below.
	 */
	@Override
	public void haveNewData(int type, int prevOp, byte[] info) {
		stopTimeout(type);
		JSONObject msg = new JSONObject();
		switch (type) {
			// 同步返回
			case 251:
				// Handshake step: the device's challenge is answered with the response computed by
				// deciphering. A new timeout 252 then waits for 253 (connected) or 254
				// (authentication failed).
				byte[] temp = deciphering(info, mType, deviceType);
				startTimeout(252, 4000L,
						253, 254);
				btcm.packageData(null, temp);
				break;

			// 连接完成
			case 253:
				// The handshake is finished, and only now is the connection reported to the
				// BaseCommCallback as established.
				mBaseCommCallback.onConnectionStateChange(mAddress, mType, 1, 0, null);
				break;

			// 认证失败
			case 254:
				// Authentication failed: the link is dropped first, then the failure is posted
				// through uploadErrorInfo.
				mComm.disconnect();
				uploadErrorInfo(1011, "FE", "certification");
				break;

			case 160:
				analyzeDeviceInfo(info);
				break;
			case 161:
				JSONObject object = new JSONObject();
				// A single status byte. 0xF0 means the device refused the mode change and is
				// reported as action_error; any other value is passed on as the new status.
				int status1 = info[0] & 0xFF;
				try {
					if (status1 == 0xF0) {
						msg.put("error_num", status1);
						msg.put("error_description", "Reject Change MeasureType");
						mInsCallback.onNotify(mAddress, mType, "action_error", msg.toString());
					} else {
						object.put("status", status1);
						mInsCallback.onNotify(mAddress, mType, "action_set_measure_mode", object.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 162:
				// A pushed frame, either a strip status or a measuring error; it is acknowledged
				// with ack(162) after parsing.
				analyzeMessage(info);
				ack(162);
				break;
			case 163:
				JSONObject object1 = new JSONObject();
				// Layout: byte 0 error status, byte 1 mode, bytes 2–3 big-endian result, and from
				// byte 4 the 33-byte log block. Example: bytes 2–3 of 0x01 0x2C give 300.
				int measureType = info[1] & 0xff;
				int measureResult = (info[2] & 0xff) * 256 + (info[3] & 0xff);
				int status_error = info[0] & 0xff;
				try{
					if (status_error == 0) { //measure result
						byte[] debugData = new byte[info.length - 4];
						System.arraycopy(info, 4, debugData, 0, info.length - 4);
						object1 = analyzeLogData(object1, debugData);
						// A result of 0 or 65535 (0xFFFF) marks an out-of-range reading. It is
						// reported as error 401 or 402 with the log fields attached and no result
						// field.
						if (measureResult == 0) {
							object1.put("error_num", 401);
							object1.put("error_description", "Result is too low");
							mInsCallback.onNotify(mAddress, mType, "action_error", object1.toString());
						} else if (measureResult == 65535) {
							object1.put("error_num", 402);
							object1.put("error_description", "Result is too high");
							mInsCallback.onNotify(mAddress, mType, "action_error", object1.toString());
						} else {
							object1.put("result", measureResult);
							object1.put("mode", measureType);
							mInsCallback.onNotify(mAddress, mType, "action_measure_result", object1.toString());
						}
					} else {
						// error
						int errorStatus = info[0] & 0xff;
						// A nonzero status byte is itself the error code, which analyzeErrorCode
						// maps to a description; the log block is not decoded in this case.
						analyzeErrorCode(errorStatus);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
				// The acknowledgement is sent after both results and errors, and also after a
				// JSONException.
				ack(163);
				break;
			case 164:
				mInsCallback.onNotify(mAddress, mType, "action_set_device_time", "");
				break;
			case 165://History
				// Byte 0 is the record count, and each record is 42 bytes starting at offset 1.
				// The count is capped by what the frame holds: info.length 85 gives maxCount
				// (85-1)/42 = 2, so a claimed count of 5 becomes 2. An empty frame yields an empty
				// array.
				int iCount = info.length > 0 ? info[0] & 0xff : 0;//记录条数
				int maxCount = info.length > 0 ? (info.length - 1) / 42 : 0;
				if (iCount > maxCount) {
					iCount = maxCount;
				}
				JSONArray array = new JSONArray();
				try {
					for (int i = 0; i < iCount; i++) {
						JSONObject o = new JSONObject();
						//测量时间错误标志
						int isTimeError = info[1 + 42 * i] & 0xff;
						o.put("measure_time_is_error", isTimeError);
						//测量时间
						long sample_time_utc = info[2 + 42 * i] & 0xff;
						long sample_time_utc1 = info[3 + 42 * i] & 0xff;
						long sample_time_utc2 = info[4 + 42 * i] & 0xff;
						long sample_time_utc3 = info[5 + 42 * i] & 0xff;
						// Big-endian seconds; for example 00 01 51 80 gives 86400.
						long count = 256 * 256 * 256 * sample_time_utc + 256 * 256 * sample_time_utc1 + 256 * sample_time_utc2 + sample_time_utc3;
						try {
							// Moves the device count onto the Unix epoch by adding the seconds of
							// 2000/01/01 00:00:00 as parsed in the default time zone. On
							// ParseException the raw count is formatted unchanged.
							String dateBefore = "2000/01/01 00:00:00";
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");//设置日期格式
							Date d1 = sdf.parse(dateBefore);
							long before = d1.getTime();
							before = before / 1000;
							count += before;
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// 设置时间格式
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						// count is in seconds, so it is scaled to milliseconds for Date and
						// printed in the default time zone.
						String CurrentTime2 = sdf2.format(new Date(count * 1000));
						o.put("measure_time_device", CurrentTime2);
						//错误信息码
						int status2 = info[6 + 42 * i] & 0xff;
						o.put("error_num", status2);
						// 测量模式
						int measureType2 = info[7 + 42 * i] & 0xff;
						o.put("mode", measureType2);
						//测量结果
						int measureResult2 = (info[8 + 42 * i] & 0xff) * 256 + (info[9 + 42 * i] & 0xff);
						o.put("result", measureResult2);
						byte[] history = new byte[33];
						System.arraycopy(info, 10 + 42 * i, history, 0, 33);
						o = analyzeLogData(o, history);
						array.put(o);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The array is always sent. If a JSONException ends the loop early, it holds the
				// records completed before that point.
				mInsCallback.onNotify(mAddress, mType, "action_measure_result_history", array.toString());
				break;
			case 166://清除历史纪录
				mInsCallback.onNotify(mAddress, mType, "action_delete_history_result", "");
				break;

			case 170:
				checkStatus(info);
				break;

			case 169://查询试纸参数
				JSONObject object2 = new JSONObject();
				// Byte 0 echoes the strip code type and byte 1 is the result: 0xFE success, with
				// the 211 code bytes from offset 2 appended as hex; 0xFD failure; 0xFC not
				// supported; 0xFF busy. Other values add no describe field.
				int stripcodeType = info[0] & 0xff;
				int type2 = info[1] & 0xff;
				try {
					object2.put("strip_code_type", stripcodeType);
					switch (type2) {
						case 0xfe:
							byte[] code = new byte[211];
							System.arraycopy(info, 2, code, 0, 211);
							object2.put("describe", "query code ok" + "   code:" + ByteBufferUtil.Bytes2HexString(code));
							break;
						case 0xfd:
							object2.put("describe", "query code fail");
							break;
						case 0xfc:
							object2.put("describe", "query is not support");
							break;
						case 0xff:
							object2.put("describe", "device is busy");
							break;
						default:
							break;
					}
					// The result byte is echoed back in the acknowledgement before the callback is
					// notified.
					ack(169, type2);//ack
					mInsCallback.onNotify(mAddress, mType, "action_get_device_code", object2.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 171: //写入试纸参数
				JSONObject object3 = new JSONObject();
				int stripcodeType3 = info[0] & 0xff;
				// Uses the same result-byte scheme as reply 169, without a code payload, and is
				// likewise acknowledged with the result byte before notifying.
				int type3 = info[1] & 0xff;
				try {
					object3.put("strip_code_type", stripcodeType3);
					switch (type3) {
						case 0xfe:
							object3.put("describe", "set code ok");
							break;
						case 0xfd:
							object3.put("describe", "set code fail");
							break;
						case 0xfc:
							object3.put("describe", "query is not support");
							break;
						case 0xff:
							object3.put("describe", "device is busy");
							break;
						default:
							break;
					}
					ack(171, type3);//ack
					mInsCallback.onNotify(mAddress, mType, "action_set_device_code", object3.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;


			//3相+3 XM1下发调整后的AFE和PGA开关控制
			case 194://0xc2
				JSONObject object4 = new JSONObject();
				// Five big-endian unsigned 32-bit values fill bytes 0–19 in the order IC, D, S,
				// XM1, XM2. For example 00 00 01 00 gives 256. They are held in long, so values
				// above 0x7FFFFFFF stay positive. Bytes from 20 on form the log block, which
				// analyzeLogData reads as at least 33 bytes.
				long Data_IC0 = (info[0] & 0xff);
				long Data_IC1 = (info[1] & 0xff);
				long Data_IC2 = (info[2] & 0xff);
				long Data_IC3 = (info[3] & 0xff);
				long Data_IC = Data_IC0 * 256 * 256 * 256 + Data_IC1 * 256 * 256 + Data_IC2 * 256 + Data_IC3;

				long Data_D0 = (info[4] & 0xff);
				long Data_D1 = (info[5] & 0xff);
				long Data_D2 = (info[6] & 0xff);
				long Data_D3 = (info[7] & 0xff);
				long Data_D = Data_D0 * 256 * 256 * 256 + Data_D1 * 256 * 256 + Data_D2 * 256 + Data_D3;

				long Data_S0 = (info[8] & 0xff);
				long Data_S1 = (info[9] & 0xff);
				long Data_S2 = (info[10] & 0xff);
				long Data_S3 = (info[11] & 0xff);
				long Data_S = Data_S0 * 256 * 256 * 256 + Data_S1 * 256 * 256 + Data_S2 * 256 + Data_S3;

				long Data_XM10 = (info[12] & 0xff);
				long Data_XM11 = (info[13] & 0xff);
				long Data_XM12 = (info[14] & 0xff);
				long Data_XM13 = (info[15] & 0xff);
				long Data_XM1 = Data_XM10 * 256 * 256 * 256 + Data_XM11 * 256 * 256 + Data_XM12 * 256 + Data_XM13;

				long Data_XM20 = (info[16] & 0xff);
				long Data_XM21 = (info[17] & 0xff);
				long Data_XM22 = (info[18] & 0xff);
				long Data_XM23 = (info[19] & 0xff);
				long Data_XM2 = Data_XM20 * 256 * 256 * 256 + Data_XM21 * 256 * 256 + Data_XM22 * 256 + Data_XM23;
				try {
					object4.put("factory_data_impedance_channel", Data_IC);
					object4.put("factory_data_disruptor", Data_D);
					object4.put("factory_data_sampling", Data_S);
					object4.put("factory_data_xm1", Data_XM1);
					object4.put("factory_data_xm2", Data_XM2);
					byte[] history1 = new byte[info.length - 20];
					System.arraycopy(info, 20, history1, 0, info.length - 20);
					object4 = analyzeLogData(object4, history1);
					mInsCallback.onNotify(mAddress, mType, "action_factory_data_ctl", object4.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 195://0xc3
				JSONObject object5 = new JSONObject();
				// Big-endian 16-bit temperature from bytes 0–1; for example 0x01 0x2C gives 300.
				int temperature = (info[0] & 0xff) * 256 + (info[1] & 0xff);
				try {
					object5.put("factory_data_temperature", temperature);
					mInsCallback.onNotify(mAddress, mType, "action_factory_data_temperature", object5.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 196://0xC4
				JSONObject object6 = new JSONObject();
				// Same layout as reply 194 shifted by one byte: byte 0 is the calibration step,
				// the five 32-bit values fill bytes 1–20, and the log block starts at byte 21.
				int calibrationStep = info[0] & 0xff;
				long datafactory_IC0 = (info[1] & 0xff);
				long datafactory_IC1 = (info[2] & 0xff);
				long datafactory_IC2 = (info[3] & 0xff);
				long datafactory_IC3 = (info[4] & 0xff);
				long datafactory_IC = datafactory_IC0 * 256 * 256 * 256 + datafactory_IC1 * 256 * 256 + datafactory_IC2 * 256 + datafactory_IC3;

				long datafactory_D0 = (info[5] & 0xff);
				long datafactory_D1 = (info[6] & 0xff);
				long datafactory_D2 = (info[7] & 0xff);
				long datafactory_D3 = (info[8] & 0xff);
				long datafactory_D = datafactory_D0 * 256 * 256 * 256 + datafactory_D1 * 256 * 256 + datafactory_D2 * 256 + datafactory_D3;

				long datafactory_S0 = (info[9] & 0xff);
				long datafactory_S1 = (info[10] & 0xff);
				long datafactory_S2 = (info[11] & 0xff);
				long datafactory_S3 = (info[12] & 0xff);
				long datafactory_S = datafactory_S0 * 256 * 256 * 256 + datafactory_S1 * 256 * 256 + datafactory_S2 * 256 + datafactory_S3;

				long datafactory_XM10 = (info[13] & 0xff);
				long datafactory_XM11 = (info[14] & 0xff);
				long datafactory_XM12 = (info[15] & 0xff);
				long datafactory_XM13 = (info[16] & 0xff);
				long datafactory_XM1 = datafactory_XM10 * 256 * 256 * 256 + datafactory_XM11 * 256 * 256 + datafactory_XM12 * 256 + datafactory_XM13;

				long datafactory_XM20 = (info[17] & 0xff);
				long datafactory_XM21 = (info[18] & 0xff);
				long datafactory_XM22 = (info[19] & 0xff);
				long datafactory_XM23 = (info[20] & 0xff);
				long datafactory_XM2 = datafactory_XM20 * 256 * 256 * 256 + datafactory_XM21 * 256 * 256 + datafactory_XM22 * 256 + datafactory_XM23;
				try {
					object6.put("factory_data_calibration_step", calibrationStep);
					object6.put("factory_data_impedance_channel", datafactory_IC);
					object6.put("factory_data_disruptor", datafactory_D);
					object6.put("factory_data_sampling", datafactory_S);
					object6.put("factory_data_xm1", datafactory_XM1);
					object6.put("factory_data_xm2", datafactory_XM2);
					byte[] history2 = new byte[info.length - 21];
					System.arraycopy(info, 21, history2, 0, info.length - 21);
					object6 = analyzeLogData(object6, history2);
					mInsCallback.onNotify(mAddress, mType, "action_factory_data_calibration", object6.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 197://0xc5
				JSONObject object7 = new JSONObject();
				// Two bytes, the calibration step and its result, passed on unchanged.
				int calibrationStep2 = info[0] & 0xff;
				int calibrationResult2 = info[1] & 0xff;
				try {
					object7.put("factory_data_calibration_step", calibrationStep2);
					object7.put("factory_data_calibration_result", calibrationResult2);
					mInsCallback.onNotify(mAddress, mType, "action_factory_data_calibration_result", object7.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Data delivered by characteristic UUID is ignored by this instrument.
	 */
	@Override
	public void haveNewDataUuid(String uuid, byte[] data) {

	}

	/**
	 * Decodes reply 160 at fixed offsets. Byte 0 is the battery and byte 5 the history-present
	 * flag. Bytes 6–9 hold a big-endian seconds count that is moved to the Unix epoch and reported
	 * as info_local_time. Bytes 10–15 hold two version triples. Zero-terminated text slots start
	 * at 16, 32, 54, 70 and 86, with firmware and hardware version characters at 48 and 51.
	 */
	private void analyzeDeviceInfo(byte[] data) {
		int battery = data[0] & 0xff;
		int bloodCode = data[1] & 0xff;
		int uaCode = data[2] & 0xff;
		int battleBloodCode = data[3] & 0xff;
		int battleUaCode = data[4] & 0xff;
		int IsHaveData = data[5] & 0xff;
		long historyCount1 = data[6] & 0xff;
		long historyCount2 = data[7] & 0xff;
		long historyCount3 = data[8] & 0xff;
		long historyCount4 = data[9] & 0xff;
		long historyCount = historyCount1 * 256 * 256 * 256 + historyCount2 * 256 * 256 + historyCount3 * 256 + historyCount4;

		try {
			String dateBefore = "2000/01/01 00:00:00";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");//设置日期格式
			Date d1 = sdf.parse(dateBefore);
			long before = d1.getTime();
			before = before / 1000;
			historyCount += before;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 设置时间格式
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String CurrentTime2 = sdf2.format(new Date(historyCount * 1000));

		byte[] bmculv = new byte[3];
		byte[] bbleclv = new byte[3];
		System.arraycopy(data, 10, bmculv, 0, bmculv.length);
		System.arraycopy(data, 13, bbleclv, 0, bbleclv.length);
		// Each version byte is printed as a character, so ASCII bytes 0x31 0x30 0x32 give "1.0.2".
		String mcuVersion = String.format("%c.%c.%c", bmculv[0], bmculv[1], bmculv[2]);
		String bleVersion = String.format("%c.%c.%c", bbleclv[0], bbleclv[1], bbleclv[2]);
		// Each text field is read only up to its first zero byte and at most 16 bytes, so padding
		// never enters the strings. The lengths are bounded by data.length, so these copies stay
		// inside the array.
		int length = getLength(data, 16);
		byte[] bProtocol = new byte[length];
		length = getLength(data, 32);
		byte[] bAccName = new byte[length];
		byte[] bFwVer = new byte[3];
		byte[] bHwVer = new byte[3];

		length = getLength(data, 54);
		byte[] bManufacture = new byte[length];
		length = getLength(data, 70);
		byte[] bModeNum = new byte[length];
		length = getLength(data, 86);
		byte[] bSerNum = new byte[length];
		System.arraycopy(data, 16, bProtocol, 0, bProtocol.length);
		System.arraycopy(data, 32, bAccName, 0, bAccName.length);
		System.arraycopy(data, 48, bFwVer, 0, bFwVer.length);
		System.arraycopy(data, 51, bHwVer, 0, bHwVer.length);
		System.arraycopy(data, 54, bManufacture, 0, bManufacture.length);
		System.arraycopy(data, 70, bModeNum, 0, bModeNum.length);
		System.arraycopy(data, 86, bSerNum, 0, bSerNum.length);
		JSONObject jsonObject = new JSONObject();
		try {
			// Java requires every platform to support UTF-8, so the checked
			// UnsupportedEncodingException below is only wrapped in a RuntimeException.
			String protocol = new String(bProtocol, "UTF-8");
			String accName = new String(bAccName, "UTF-8");
			String fwVer = String.format("%c.%c.%c", bFwVer[0], bFwVer[1], bFwVer[2]);
			String hwVer = String.format("%c.%c.%c", bHwVer[0], bHwVer[1], bHwVer[2]);
			String manufacture = new String(bManufacture, "UTF-8");
			String modeNum = new String(bModeNum, "UTF-8");
			String serNum = new String(bSerNum, "UTF-8");
			jsonObject.put("protocol", protocol);
			jsonObject.put("accessoryname", accName);
			jsonObject.put("firmwareversion", fwVer);
			jsonObject.put("hardwareversion", hwVer);
			jsonObject.put("manufacture", manufacture);
			jsonObject.put("modenumber", modeNum);
			jsonObject.put("battery", battery);
			jsonObject.put("info_history_status_bg1a", IsHaveData);
			jsonObject.put("info_local_time", CurrentTime2);
			mInsCallback.onNotify(mAddress, mType, "action_get_device_info", jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes the 33-byte log block appended to measurement, history and factory frames and adds
	 * its fields to json. The same object is returned so callers can reassign it. Multi-byte
	 * values are big-endian: bytes 2–3 battery voltage, 4–5 temperature, 6–9 resistance, 10–25
	 * four 32-bit samples, 26 average flag, 27 CTL, 28 error code, 29–30 and 31–32 two 16-bit
	 * times.
	 */
	public JSONObject analyzeLogData(JSONObject json, byte[] logData) {
		Log.p(TAG, Log.Level.INFO, "analyzeLogData");
		JSONObject JSON = json;
		int strip_type = logData[0] & 0xff;              //试纸类型
		int unit = logData[1] & 0xff;                 //单位
		// Example: 0x0B 0xB8 gives 11*256 + 184 = 3000.
		int batteryVoltage = (logData[2] & 0xff) * 256 + (logData[3] & 0xff);//电池电压
		int temperature = (logData[4] & 0xff) * 256 + (logData[5] & 0xff);//温度
		int resistance = (logData[6] & 0xff) * 256 * 256 * 256 + (logData[7] & 0xff) * 256 * 256 + (logData[8] & 0xff) * 256 + (logData[9] & 0xff);//试纸阻值

		int Data_I0 = (logData[10] & 0xff) * 256 * 256 * 256 + (logData[11] & 0xff) * 256 * 256 + (logData[12] & 0xff) * 256 + (logData[13] & 0xff);//中断Y[0]数据
		int Data_I1 = (logData[14] & 0xff) * 256 * 256 * 256 + (logData[15] & 0xff) * 256 * 256 + (logData[16] & 0xff) * 256 + (logData[17] & 0xff);//中断Y[1]数据
		int Data_I2 = (logData[18] & 0xff) * 256 * 256 * 256 + (logData[19] & 0xff) * 256 * 256 + (logData[20] & 0xff) * 256 + (logData[21] & 0xff);//中断Y[2]数据
		int Data_I3 = (logData[22] & 0xff) * 256 * 256 * 256 + (logData[23] & 0xff) * 256 * 256 + (logData[24] & 0xff) * 256 + (logData[25] & 0xff);//中断Y[3]数据

		int IsAvg = logData[26] & 0xff;                   //是否为平均值
		int CTL = logData[27] & 0xff;                   //eSTATIC_CTL_E

		int error_code = logData[28] & 0xff;                   //error_code 错误码
		int time_XM = (logData[29] & 0xff) * 256 + (logData[30] & 0xff);//time_XM试纸反应时间
		int time_open = (logData[31] & 0xff) * 256 + (logData[32] & 0xff);//time_open开盖时长 ms
		// json may be null, in which case a fresh object is created so the caller always gets a
		// non-null result.
		if (JSON == null) {
			JSON = new JSONObject();
		}
		try {
			JSON.put("data_log_strip_type", strip_type);
			JSON.put("data_log_unit", unit);
			JSON.put("data_log_battery_voltage", batteryVoltage);
			JSON.put("data_log_temperature", temperature);
			JSON.put("data_log_resistance", resistance);
			JSON.put("data_log_i0", Data_I0);
			JSON.put("data_log_i1", Data_I1);
			JSON.put("data_log_i2", Data_I2);
			JSON.put("data_log_i3", Data_I3);
			JSON.put("data_log_is_avg", IsAvg);
			JSON.put("data_log_is_ctl", CTL);
			JSON.put("data_log_error_code", error_code);
			JSON.put("data_log_time_xm", time_XM);
			JSON.put("data_log_time_open", time_open);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return JSON;
	}

	private void analyzeMessage(byte[] data){
		// The id is read as a signed byte. Only id 7 marks an error frame, whose bytes 1–2 hold a
		// big-endian 16-bit error code; for example 0x00 0x0C gives 12. Every other id is treated
		// as a strip-status update.
		int messageId = data[0];
		if (messageId == 7) {
			int errorCode = (data[1] & 0xff) * 256 + (data[2] & 0xff);
			analyzeErrorCode(errorCode);
		} else {
			analyzeMeasureProcess(data);
		}
	}

	private void analyzeMeasureProcess(byte[] data){
		JSONObject jsonObject = new JSONObject();
		// Byte 0 is the strip status, stored in stripStatus before notifying. Statuses 0 and 1
		// also carry a big-endian 16-bit strip type in bytes 1–2; other statuses send the status
		// alone.
		int status = data[0] & 0xff;
		stripStatus = status;
		try {
			jsonObject.put("status", status);
			switch (status) {
				case 0:
					jsonObject.put("stripType", (data[1] & 0xff) * 256 + (data[2] & 0xff));
					break;
				case 1:
					jsonObject.put("stripType", (data[1] & 0xff) * 256 + (data[2] & 0xff));
					break;
				default:
					break;
			}
			mInsCallback.onNotify(mAddress, mType, "action_strip_insertion_status", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a device error code to an English description and reports it as action_error; unknown
	 * codes are still reported, with error_num alone. Called for measurement-result errors (reply
	 * 163) and error messages (reply 162).
	 */
	private void analyzeErrorCode(int data){
		JSONObject msg = new JSONObject();
		try {
			msg.put("error_num", data);
			switch (data) {
				case 3://算法对接错误
					msg.put("error_description", "Algorithm connection error");
					break;
				case 4://吸血超时
					msg.put("error_description", "Blood-sucking timeout");
					break;
				case 5://缺少扫描XM1错误
					msg.put("error_description", "Missing XM1 error");
					break;
				case 6://样本异常
					msg.put("error_description", "Sample exception");
					break;
				case 2://扫描异常电流过小
					msg.put("error_description", "Abnormal low current");
					break;
				case 1://结果为零
					msg.put("error_description", "The calculation result is zero");
					break;


				case 18://flash写入失败
					msg.put("error_description", "Flash write failed");
					break;
				case 16://温度过低超出范围
					msg.put("error_description", "Temperature low out of range");
					break;
				case 17://温度过高超出范围
					msg.put("error_description", "Temperature high out of range");
					break;

				case 15://过高电压报警
					msg.put("error_description", "High voltage alarm (>4V)");
					break;
				case 14://过低电量报警
					msg.put("error_description", "Low power alarm (<2.6V)");
					break;
				case 12://废试纸，请更换新试纸
					msg.put("error_description", "Waste test strip");
					break;
				case 11:// 未识别试纸类型错误
					msg.put("error_description", "Unrecognized test paper type error");
					break;

					//缺少以下校验标记
				case 22:// 无试纸插口校验标记
					msg.put("error_description", "No test paper socket inspection mark");
					break;
				case 21://无校准重新校验标记
					msg.put("error_description", "No calibration recheck inspection mark");
					break;
				case 20://无校准标记
					msg.put("error_description", "No calibration inspection mark");
					break;
				case 10:// 自检错误
					msg.put("error_description", "Self-inspection error");
					break;

				case 23://提前吸血
					msg.put("error_description", "Early blood-sucking");
					break;

					//拒绝切换测量模式
				case 240:
					msg.put("error_description", "Reject Change MeasureType");
					break;
				default:
					break;
			}
			mInsCallback.onNotify(mAddress, mType, "action_error", msg.toString());
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts the error through the SemaTextHttpsPost singleton. Any exception is printed and
	 * dropped, so the authentication-failure branch completes normally.
	 */
	private void uploadErrorInfo(int error_id, String error_code, String error_key_path) {
		try {
			SemaTextHttpsPost.getInstance().postMessage(mAddress, mType, error_id + "", error_code, error_key_path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts consecutive nonzero bytes from start, stopping at a zero byte, at the end of src, or
	 * at 16 bytes. For bytes 'A','B','C',0 it returns 3; for 20 nonzero bytes it returns 16,
	 * because the break fires once len reaches 16. A start at or past src.length returns 0.
	 */
	private int getLength(byte[] src, int start) {
		int len = 0;
		for (int i = start; i < src.length; i++) {
			if (src[i] != 0) {
				len++;
				if (len > 15) {
					break;
				}
			} else {
				break;
			}
		}
		return len;
	}

	/**
	 * new Date treats unixtime as milliseconds since the Unix epoch. The instant is formatted as
	 * wall-clock text in the default time zone, and DateUtils computes the seconds between that
	 * text and 2000-01-01 00:00:00, both read with the same pattern.
	 */
	private long getDistanceFromDate(long unixtime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		//设置时间毫秒数（取当前时间）
		String currentDateTimeString = sdf.format(new Date(unixtime));
		Log.e(TAG, "getDistanceFromDate()  currentDateTimeString: " + currentDateTimeString);
		//比较当前日期到2000-01-01 00:00:00的时间差值（秒）
		long time = DateUtils.getSecondsOfDistanceTimes(currentDateTimeString, "2000-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
		Log.e(TAG, "getDistanceFromDate()  time: " + time);
		return time;
	}

	/**
	 * Returns true only for status 0xFE; null, empty or any other status gives false.
	 */
	private boolean checkStatus(byte[] bytes) {

		JSONObject jsonObject = new JSONObject();
		if (bytes == null || bytes.length < 1) {
			return false;
		}
		try {
			int status = bytes[0] & 0xff;
			switch (status) {
				case 0xFE:
					jsonObject.put("describe", "set code ok");
					return true;
				case 0xFD:
					jsonObject.put("describe", "set code fail");
					return false;
				case 0xFC:
					jsonObject.put("describe", "query is not support");
					return false;
				case 0xFF:
					jsonObject.put("describe", "device is busy");
					return false;
				default:
					return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

}
