/*
 * Handles the blood-pressure command set for one device, using frames that start with the 0xA1
 * header. It builds short request frames for downloading offline data and for switching offline
 * measuring on or off, and it turns incoming frames into JSON notifications through insCallback.
 * Each incoming frame arrives at haveNewData, which acknowledges measurement frames, cancels the
 * pending timeout for that command, then dispatches on the command id to a report method. While
 * isStopMeasure is false, the progress handlers rearm the timeout; result, error and stop frames
 * set that flag. Offline records download chunk by chunk, and offlineBuffer holds the bytes across
 * calls until the last chunk is decoded.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp5 extends A1InsSetCommon {

	private String tag = A1InsSet_Bp5.class.getSimpleName();

	/**
	 * Collects offline-record payload bytes across 0x41 replies; it is set back to null once a
	 * download finishes.
	 */
	private byte[] offlineBuffer;
	/**
	 * Same object handed to the superclass, kept here because this class arms and cancels
	 * per-command timeouts through it.
	 */
	private IdentifyInterface timeoutInterface;

	public A1InsSet_Bp5(Context context, BaseComm baseComm, String userName, String mac, String modelType,
						InsCallback insCallback, BaseCommCallback mCallback, boolean isBasecomm, IdentifyInterface identifyInterface) {
		super(context, baseComm, userName, mac, modelType, insCallback, mCallback, isBasecomm, identifyInterface);

		Log.p(tag, Log.Level.INFO, tag + "——Constructor", userName, mac, modelType);
		timeoutInterface = identifyInterface;
	}

	@Override
	public void destroy() {
		Log.p(tag, Log.Level.INFO, "destroy");

		super.destroy();
	}

	/**
	 * Battery level comes from the first byte; 0 or anything above 100 is reported as 100, so 0xFF
	 * reads 255 and becomes 100.
	 */
	private void reportBattery(byte[] returnData) {
		int battery = returnData[0] & 0xFF;
		if (battery <= 0 || battery > 100) {
			battery = 100;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("battery", battery);
			insCallback.onNotify(mac, modelType, "battery_bp", json.toString());
		} catch (JSONException e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	private void reportOfflineStatus(byte[] returnData) {
		// Offline measuring counts as enabled when bit 3 (0x08) of the fifth byte is set.
		boolean status = (returnData[4] & 0x08) != 0;

		JSONObject json = new JSONObject();
		try {
			json.put("offlinestatus", status);
			insCallback.onNotify(mac, modelType, "is_enable_offline", json.toString());
		} catch (JSONException e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	private void reportOnlinePressure(byte[] returnData) {
		int result = returnData[0] & 0xFF;
		int buf = returnData[1] & 0xFF;

		// Scales the two-byte big-endian raw reading to mmHg with integer maths: bytes 0x08,0x00
		// give (2048*300+150)/4096 = 150, and bytes 0,0 give 0.
		int pressure = (result * 256 + buf) * 300 + 150; // mmHg
		pressure = pressure / 4096;

		JSONObject json = new JSONObject();
		try {
			json.put("pressure", pressure);
			insCallback.onNotify(mac, modelType, "online_pressure_bp", json.toString());
		} catch (JSONException e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	private void reportPulseWave(byte[] returnData, boolean isHeartBeat) {
		int result = returnData[0] & 0xFF;
		int buf = returnData[1] & 0xFF;

		int pressure = (result * 256 + buf) * 300 + 150; // mmHg
		pressure = pressure / 4096;

		// Holds eight wave samples; a payload shorter than ten bytes leaves the missing samples at
		// zero, and the frame must carry at most eight bytes after the two pressure bytes.
		byte[] waveByte = new byte[8];
		System.arraycopy(returnData, 2, waveByte, 0, returnData.length - 2);

		// The wave goes out as a bracketed string of unsigned sample values, not as a JSONArray.
		StringBuffer wave = new StringBuffer();
		wave.append("[");
		wave.append(waveByte[0] & 0xFF);
		wave.append(",");
		wave.append(waveByte[1] & 0xFF);
		wave.append(",");
		wave.append(waveByte[2] & 0xFF);
		wave.append(",");
		wave.append(waveByte[3] & 0xFF);
		wave.append(",");
		wave.append(waveByte[4] & 0xFF);
		wave.append(",");
		wave.append(waveByte[5] & 0xFF);
		wave.append(",");
		wave.append(waveByte[6] & 0xFF);
		wave.append(",");
		wave.append(waveByte[7] & 0xFF);
		wave.append("]");

		JSONObject json = new JSONObject();
		try {
			json.put("pressure", pressure);
			json.put("heartbeat", isHeartBeat);
			json.put("wave", wave.toString());
			insCallback.onNotify(mac, modelType, "online_pulsewave_bp", json.toString());
		} catch (Exception e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	private void reportResult(byte[] returnData) {
		StatisticalManager.getInstance().statisticalPoint(1, null, modelType, mac);
		int high = returnData[0] & 0xFF;
		int low = returnData[1] & 0xFF;
		int pulse = returnData[2] & 0xFF;
		int arr = returnData[3] & 0xFF;
		int hsd = returnData[4] & 0xFF;

		// Systolic is the sum of the first two bytes and diastolic is the second byte alone: 40
		// and 80 give sys 120 and dia 80.
		int sys = high + low;

		try {
			JSONObject json = new JSONObject();
			json.put("sys", sys);
			json.put("dia", low);
			json.put("heartRate", pulse);
			if (arr == 0) {
				json.put("arrhythmia", false);
			} else {
				json.put("arrhythmia", true);
			}
			if (hsd == 0) {
				json.put("hsd", false);
			} else {
				json.put("hsd", true);
			}

			// Integer addition runs before the string concatenation, so the id seed is a sum, e.g.
			// 40, 70 and 80 give "190"; it is combined with the MAC and the current
			// ByteBufferUtil.getTs() value, then hashed.
			String dataID = high + pulse + low + "";
			String dataIdString = ByteBufferUtil.getBPDataID(mac, dataID, ByteBufferUtil.getTs());
			//md5
			String dataIdMD5 = MD5.md5String(dataIdString);

			json.put("dataID", dataIdMD5);

			insCallback.onNotify(mac, modelType, "online_result_bp", json.toString());
		} catch (JSONException e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	private void reportOfflineCount(byte[] returnData) {
		// The count is read from the second byte; the inherited getOfflineData flag decides
		// between downloading the records and only reporting the count.
		int offNum = returnData[1] & 0xFF;
		JSONObject json = new JSONObject();

		// Downloading with nothing stored: an empty historicaldata_bp object ends the request at
		// once.
		if (offNum == 0 && getOfflineData) {
			json = new JSONObject();
			insCallback.onNotify(mac, modelType, "historicaldata_bp", json.toString());
		} else {
			if (offNum != 0 && getOfflineData) { // 有离线数据继续获取
				// Starts the chunked download; the replies come back as 0x41 frames to
				// collectOfflineData.
				this.getOfflineData();
			} else if (!getOfflineData) {
				try {
					json.put("offlinenum", offNum);
					insCallback.onNotify(mac, modelType, "offlinenum", json.toString());
				} catch (JSONException e) {
					Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
				}
			}
		}
	}

	private void collectOfflineData(byte[] returnData) {
		// Appends this chunk's records, the bytesCutt(2, length - 1) slice of the payload, to the
		// pending buffer.
		offlineBuffer = ByteBufferUtil.BufferMerger(offlineBuffer, ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData));

		// A zero second byte marks the last chunk, so the buffer is decoded and cleared and the
		// next download starts empty; any other value requests the next chunk.
		if (returnData[1] == 0) {
			if (offlineBuffer != null) {
				reportHistoricalData(offlineBuffer);
				offlineBuffer = null;
			}
		} else {
			getOfflineData();
		}
	}

	private void reportHistoricalData(byte[] offLineDatas) {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();

		// Each record is eight bytes; integer division drops a trailing partial record.
		for (int i = 0; i < offLineDatas.length / 8; i++) {
			int j = i * 8;
			try {
				// The date fields share bytes with flag bits: the year offset sits in the low 7
				// bits of byte 0, the month in the low 4 bits of byte 1, the day in 5 bits, and
				// the hour and minute in 6 bits each; seconds are always 00.
				String measureTime = (2000 + ((offLineDatas[j]) & 0x7F)) + "-" + String.format(Locale.US, "%02d", (((offLineDatas[j + 1]) & 0x0F))) + "-"
						+ String.format(Locale.US, "%02d", (((offLineDatas[j + 2]) & 0x1F))) + " " + String.format(Locale.US, "%02d", (((offLineDatas[j + 3]) & 0x3F))) + ":"
						+ String.format(Locale.US, "%02d", (((offLineDatas[j + 4]) & 0x3F))) + ":00";
				int dia = offLineDatas[j + 5] & 0xFF;
				int sys = offLineDatas[j + 6] & 0xFF;
				int pulse = offLineDatas[j + 7] & 0xFF;
				// The top bits of bytes 0 and 1 carry the arrhythmia and hsd flags.
				int arr = ((offLineDatas[j]) & 0xFF) >> 7;
				int hsd = ((offLineDatas[j + 1]) & 0xFF) >> 7;

				JSONObject obj = new JSONObject();
				obj.put("time", measureTime);
				// As in reportResult, the byte at offset 6 is the diastolic value, and systolic is
				// its sum with the byte at offset 5.
				obj.put("sys", dia + sys);
				obj.put("dia", sys);
				obj.put("heartRate", pulse);
				if (arr == 0) {
					obj.put("arrhythmia", false);
				} else {
					obj.put("arrhythmia", true);
				}

				if (hsd == 0) {
					obj.put("hsd", false);
				} else {
					obj.put("hsd", true);
				}

				// The id seed is again an integer sum, here timestamped from the decoded measure
				// time rather than the current time.
				String dataID = sys + pulse + dia + "";
				String dataIdString = ByteBufferUtil.getBPDataID(mac, dataID, ByteBufferUtil.String2TS(measureTime));
				//md5
				String dataIdMD5 = MD5.md5String(dataIdString);

				obj.put("dataID", dataIdMD5);

				StatisticalManager.getInstance().statisticalPoint(2, measureTime, modelType, mac);

				array.put(obj);
			} catch (JSONException e) {
				Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
				// One failed record abandons the whole batch, and no notification is sent.
				return;
			}
		}

		try {
			json.putOpt("data", array);
			insCallback.onNotify(mac, modelType, "historicaldata_bp", json.toString());
		} catch (JSONException e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	private void reportError(byte[] returnData) {
		int error = returnData[0] & 0xFF;

		JSONObject json = new JSONObject();
		try {
			json.put("type", modelType);
			json.put("error", error);
			json.put("description", getErrorDescription(error));
			insCallback.onNotify(mac, modelType, "error_bp", json.toString());
		} catch (JSONException e) {
			Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	@Override
	public void getOfflineData() {
		Log.p(tag, Log.Level.INFO, "getOffLineData");

		// The request frame is the header 0xA1, command 0x41, then 0x01 and two zero bytes.
		byte[] dataBuf = new byte[5];
		dataBuf[0] = (byte) 0xA1;
		dataBuf[1] = 0x41;
		dataBuf[2] = (byte) 0x01;
		dataBuf[3] = 0x00;
		dataBuf[4] = 0x00;
		protocol.packageData(mac, dataBuf);

		// haveNewData cancels this 0x41-keyed timeout through stopTimeout when a reply arrives.
		timeoutInterface.startTimeout(0x41, 4000, 0x41, 0x38);
	}

	public void enableOfflineMeasure() {
		Log.p(tag, Log.Level.INFO, "enableOfflineMeasure");

		byte[] comm = new byte[5];
		comm[0] = (byte) 0xA1;
		comm[1] = 0x24;
		// 0x55 in the third byte switches offline measuring on; disableOfflineMeasure sends 0x00
		// in the same slot.
		comm[2] = 0x55;
		comm[3] = 0x00;
		comm[4] = 0x00;
		protocol.packageData(mac, comm);
		// The notification fires right after the frame is queued, not on a device reply.
		handleOfflineAck(comm[2]);
	}

	public void disableOfflineMeasure() {
		Log.p(tag, Log.Level.INFO, "disableOfflineMeasure");

		byte[] offLineBuf = new byte[5];
		offLineBuf[0] = (byte) 0xA1;
		offLineBuf[1] = 0x24;
		offLineBuf[2] = 0x00;
		offLineBuf[3] = 0x00;
		offLineBuf[4] = 0x00;
		protocol.packageData(mac, offLineBuf);
		handleOfflineAck(offLineBuf[2]);
	}

	/**
	 * Any flag other than 0x00 or 0x55 produces no notification.
	 */
	private void handleOfflineAck(byte flag) {
		switch (flag) {
		case 0x00:
			insCallback.onNotify(mac, modelType, "disenable_offline_bp", null);
			break;
		case 0x55:
			insCallback.onNotify(mac, modelType, "enable_offline_bp", null);
			break;
		}
	}

	@Override
	public String getCommandDescription(int command) {
		String description = "";
		switch (command) {
		case 0x24:
			description = "enbleOffline() or disableOffline() ";
			break;
		case 0x41:
			description = "getOfflineData()";
			break;
		// Commands not named here keep the inherited description.
		default:
			description = super.getCommandDescription(command);
			break;
		}
		return description;
	}

	@Override
	public void haveNewData(int cmdID, int state, byte[] returnData) {
		Log.p(tag, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", cmdID), state, ByteBufferUtil.Bytes2HexString(returnData));

		// Acknowledges measurement and result frames that arrive with state 0, before they are
		// handled.
		if (state == 0
				&& (cmdID == 0x32 || cmdID == 0x3B || cmdID == 0x30 || cmdID == 0x3E || cmdID == 0x3C || cmdID == 0x3D || cmdID == 0x36 || cmdID == 0x38 || cmdID == 0x3A)) {
			this.sendAskCommand();
		}
		// Cancelling first lets the progress cases below arm a fresh timeout for the next expected
		// frame.
		timeoutInterface.stopTimeout(cmdID);
		switch (cmdID) {
		case 0x20:
			reportBattery(returnData);
			break;

		case 0x21:
			reportOfflineStatus(returnData);
			break;

		case 0x30:
			// Progress frames that arrive after a result, error or stop frame are dropped without
			// rearming a timeout.
			if (!isStopMeasure){
				timeoutInterface.startTimeout(0x30, 4000, 0x30, 0x32, 0x3B, 0x38, 0x37);
				insCallback.onNotify(mac, modelType, "zoreing_bp", new JSONObject().toString());
			}
			break;

		case 0x32:
			if (!isStopMeasure){
				timeoutInterface.startTimeout(0x32, 4000, 0x32, 0x3E, 0x3B, 0x38, 0x37, 0x36);
				insCallback.onNotify(mac, modelType, "zoreover_bp", new JSONObject().toString());
			}
			break;

		// 0x3C and 0x3D both carry pulse-wave samples; only 0x3D marks a heartbeat.
		case 0x3C:
			if (!isStopMeasure){
				timeoutInterface.startTimeout(0x3C, 4000, 0x3C, 0x3D, 0x3E, 0x36, 0x3B, 0x38, 0x37, 0xff);
				reportPulseWave(returnData, false);
			}
			break;

		case 0x3D:
			if (!isStopMeasure){
				timeoutInterface.startTimeout(0x3D, 4000, 0x3C, 0x3D, 0x3E, 0x36, 0x3B, 0x38, 0x37, 0xff);
				reportPulseWave(returnData, true);
			}
			break;

		case 0x3E:
			if (!isStopMeasure){
				timeoutInterface.startTimeout(0x3E, 4000, 0x3E, 0x3C, 0x3D, 0x3B, 0x38, 0x37, 0xff);
				reportOnlinePressure(returnData);
			}
			break;

		case 0x36:
			// Ends the measurement so that late progress frames are ignored; 0x37 does not set
			// this flag.
			isStopMeasure = true;
			reportResult(returnData);
			break;

		case 0x38:
			isStopMeasure = true;
			reportError(returnData);
			break;

		case 0x3B:
			isStopMeasure = true;
			insCallback.onNotify(mac, modelType, "stop", null);
			break;

		case 0x40:
			reportOfflineCount(returnData);
			break;

		case 0x41:
			collectOfflineData(returnData);
			break;

		case 0x37:
			insCallback.onNotify(mac, modelType, "interrupted_bp", null);
			break;

		case 0xF0:
			this.parseIdpsResponse(returnData);
			break;

		// Commands not listed here, including 0x3A, go to the shared handler.
		default:
			super.haveNewData(cmdID, state, returnData);
			break;
		}
	}
}
