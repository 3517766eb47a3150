/*
 * Sends command frames to a blood pressure monitor and turns its replies into JSON results for a
 * listener. The constructor picks the protocol object from the device type, and every request goes
 * through that object's packageData with header byte 0xA1 and a command byte. The protocol calls
 * back into haveNewData with the reply's command code, which answers handshake codes (0xFB, 0xFF,
 * 0xFD) and reports battery, errors, settings and device info. IDPS data from a 0xF0 reply fills
 * the version fields that the 0x21 time-sync reply later reports. History downloads run from a
 * 0x40 count reply through repeated 0x46 chunks into parseHistoricalData, which saves and reports
 * each record.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.util.Log;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.protocol.Bp7sBtCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Bp7sInsSet extends BaseInsSet implements NewDataCallback {
	private String hardwareVersion;
	private String firmwareVersion;
	private String manufacturer;
	private String modelNumber;
	private String protocolString;

	private Context context;
	private BpResultListener bpResultListener;
	private BpRecordSaver recordSaver;
	private String deviceMac, deviceType, userId;
	private BaseCommProtocol protocol;
	private BaseCommCallback baseCommCallback;
	/**
	 * Holds the history payload gathered across 0x46 replies; it is set back to null after parsing
	 * so the next download starts from nothing.
	 */
	private byte[] data;
	/**
	 * Decides what a 0x40 count reply does: when true it starts or ends a download, when false it
	 * only reports the count; nothing in this class changes it.
	 */
	public boolean historyPending = false; //历史数据标志位

	/**
	 * "BP7S" uses the classic Bluetooth protocol and "550bt" or "KD926" use the BLE protocol,
	 * which is given the same 0xA1 header byte; this object is passed as the NewDataCallback for
	 * replies.
	 */
	public Bp7sInsSet(Context context, BaseComm baseComm, String userId,
			String deviceMac, String deviceType,
			BpResultListener bpResultListener,
			BaseCommCallback baseCommCallback) {
		this.context = context;
		this.deviceMac = deviceMac;
		this.deviceType = deviceType;
		if (deviceType.equals("BP7S")) {
			this.protocol = new Bp7sBtCommProtocol(this.context, this.deviceMac,
					this.deviceType, baseComm, this);
		} else if(deviceType.equals("550bt") || deviceType.equals("KD926")) {
			this.protocol = new BleCommProtocol(baseComm, this.deviceMac,(byte) 0xA1, this);
		}
			
		// Created here even though the field is declared further down, because parseHistoricalData
		// clears and fills it.
		this.offlineRecords = new ArrayList<String>();

		this.userId = userId;
		this.bpResultListener = bpResultListener;
		this.baseCommCallback = baseCommCallback;
		this.recordSaver = new BpRecordSaver();
	}

	/**
	 * Two-byte frame with no length or data section: header 0xA1, then command 0xF1.
	 */
	public void requestProtocolInfo() {
		byte[] instruct = new byte[2];
		instruct[0] = (byte) 0xA1;
		instruct[1] = (byte) 0xF1;
		this.protocol.packageData(this.deviceMac, instruct);
	}
	
	/**
	 * The same request is sent again whenever a 0xFF reply arrives in haveNewData.
	 */
	public void requestStatus() {
		this.protocol.packageData(this.deviceMac, buildIdentifyCommand((byte) 0xA1));
	}

	/**
	 * 电池查询
	 */
	public void requestBattery() {
		// Frame layout: header, command 0x20, two length bytes of zero, then one zero data byte.
		// The reply comes back to case 0x20.
		byte[] instruct_back = new byte[5];
		instruct_back[0] = (byte) 0xA1;
		instruct_back[1] = (byte) 0x20;
		// 数据段长度
		instruct_back[2] = 0x00;
		instruct_back[3] = 0x00;
		// 数据段
		instruct_back[4] = 0x00;
		this.protocol.packageData(this.deviceMac, instruct_back);
	}

	/**
	 * 同步时间
	 */
	public void syncTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		byte[] timeSet = new byte[8];
		timeSet[0] = (byte) 0xA1;// 字头
		timeSet[1] = 0x21;// 指令
		// The year goes out as an offset from 2000 in one byte. Calendar months run from zero, so
		// one is added to give months 1 to 12.
		timeSet[2] = (byte) (cal.get(Calendar.YEAR) - 2000);
		timeSet[3] = (byte) (cal.get(Calendar.MONTH) + 1);
		timeSet[4] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
		timeSet[5] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
		timeSet[6] = (byte) (cal.get(Calendar.MINUTE));
		timeSet[7] = (byte) (cal.get(Calendar.SECOND));
		this.protocol.packageData(this.deviceMac, timeSet);

	}

	/**
	 * A unit of 0 sends data byte 0x00 and any other value sends 0x55. The device confirms with a
	 * 0x26 reply, which reports set_unit_success.
	 */
	public void setUnit(int unit) {
		byte[] set = new byte[5];
		set[0] = (byte) 0xA1;
		set[1] = (byte) 0x26;
		if (unit == 0) {
			set[2] = (byte) 0x00;
		} else {
			set[2] = (byte) 0x55;
		}

		set[3] = (byte) 0x00;
		set[4] = (byte) 0x00;
		this.protocol.packageData(this.deviceMac, set);
	}

	/**
	 * The four angle bytes are passed through unchanged. A 0x29 reply reports set_angle_success.
	 */
	public void setAngle(byte one, byte two, byte three, byte four) {
		byte[] set = new byte[6];
		set[0] = (byte) 0xA1;
		set[1] = (byte) 0x29;
		set[2] = (byte) one;
		set[3] = (byte) two;
		set[4] = (byte) three;
		set[5] = (byte) four;
		this.protocol.packageData(this.deviceMac, set);
	}

	// 获取历史数据的数量
	public void requestHistoryCount() {
		// The count comes back to case 0x40, which reads it from the second data byte.
		byte[] historyCount = new byte[5];
		historyCount[0] = (byte) 0xA1;
		historyCount[1] = 0x40;
		historyCount[2] = 0x01;
		historyCount[3] = 0x00;
		historyCount[4] = 0x00;
		this.protocol.packageData(this.deviceMac, historyCount);
	}

	// 获取历史数据
	private void requestHistoryData() {
		// Sent once per chunk: case 0x46 calls it again until a chunk's second byte is zero.
		byte[] historyData = new byte[5];
		historyData[0] = (byte) 0xA1;
		historyData[1] = 0x46;
		historyData[2] = 0x01;
		historyData[3] = 0x00;
		historyData[4] = 0x00;
		this.protocol.packageData(this.deviceMac, historyData);
	}

	/**
	 * i is the reply's command code and data2 its payload; errorid is not read. Codes that are not
	 * handled are only logged.
	 */
	@Override
	public void haveNewData(int i, int errorid, byte[] data2) {
		Log.i("Bp7sInsSet", "what:" + i);
		switch (i) {

		case 0xFD:
			Log.i("Bp7sInsSet",
					"connection and authentication success address:"
							+ this.deviceMac + " - type:" + this.deviceType);
			this.baseCommCallback.onConnectionStateChange(this.deviceMac,
					this.deviceType, 1);
			break;

		case 0xFF:
			this.requestStatus();
			break;
		case 0xFE:
			Log.i("Bp7sInsSet", "认证失败");
			break;
		case 0xFB:
			// A 0xFB reply carries a challenge. The answer is built from it and the device type
			// and sent back at once.
			byte[] data3 = buildIdentifyResponse(data2, this.deviceType, (byte) 0xA1);
			this.protocol.packageData(this.deviceMac, data3);
			break;

		// 获取错误
		case 0x38:
			// The error code is the first payload byte read as unsigned (0 to 255).
			int errorValue = data2[0] & 0xff;
			JSONObject objectEroor = new JSONObject();
			try {
				objectEroor.put("ihealth_device_type", this.deviceType);
				objectEroor.put("error", errorValue);
				this.bpResultListener.onResult(this.deviceMac, this.deviceType,
						"error_bp", objectEroor.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// 获取电池电量
		case 0x20:
			int batteryBP = data2[0] & 0xff;
			// Battery levels outside 1 to 100 are reported as 100. For example, a byte of 0xFF
			// reads as 255 and is sent as "100".
			if (batteryBP <= 0 || batteryBP > 100) {
				batteryBP = 100;
			}

			try {
				JSONObject jsonbattery = new JSONObject();
				jsonbattery.put("ihealth_device_mac", this.deviceMac);
				jsonbattery.put("ihealth_device_type", this.deviceType);
				jsonbattery.put("battery", batteryBP + "");
				this.bpResultListener.onResult(this.deviceMac, this.deviceType,
						"battery_bp", jsonbattery.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 0x21:
			// 时间同步返回
			try {
				JSONObject jsonTime = new JSONObject();
				jsonTime.put("ihealth_device_mac", this.deviceMac);
				jsonTime.put("ihealth_device_type", this.deviceType);
				// These fields stay null until a 0xF0 reply has been decoded, and org.json's put
				// drops a key whose value is null, so early replies leave them out.
				jsonTime.put("protocolString", this.protocolString);
				jsonTime.put("firmwareVersion", this.firmwareVersion);
				jsonTime.put("hardwareVersion", this.hardwareVersion);
				jsonTime.put("modeNumber", this.modelNumber);
				jsonTime.put("manufaturer", this.manufacturer);
				this.bpResultListener.onResult(this.deviceMac, this.deviceType,
						BpEventType.DEVICE_INFO, jsonTime.toString());
			} catch (JSONException e) {

			}
			break;
		case 0x26:
			// 血压单位设置
			Log.i("Bp7sInsSet", "set unit success");
			this.bpResultListener.onResult(this.deviceMac, this.deviceType,
					"set_unit_success", null);
			break;
		case 0x29:
			// 血压动作角度设置
			Log.i("Bp7sInsSet", "angleSet success");
			this.bpResultListener.onResult(this.deviceMac, this.deviceType,
					"set_angle_success", null);
			break;
		case 0x40:
			// 获取的历史数据的数量
			int historicalNum = data2[1] & 0xff;

			// Three cases: no records while a download is pending gives no_historical_data_bp;
			// records while pending starts the chunk requests; otherwise only the count is
			// reported as historicalnum_bp.
			if (historicalNum == 0 && historyPending) {
				try {
					JSONObject jsonNo = new JSONObject();
					jsonNo.put("ihealth_device_mac", this.deviceMac);
					jsonNo.put("ihealth_device_type", this.deviceType);

					this.bpResultListener.onResult(this.deviceMac, this.deviceType,
							"no_historical_data_bp", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (historicalNum != 0 && historyPending) {
				this.requestHistoryData();
			} else if (!historyPending) {
				try {
					JSONObject jsonNum = new JSONObject();
					jsonNum.put("ihealth_device_mac", this.deviceMac);
					jsonNum.put("ihealth_device_type", this.deviceType);
					jsonNum.put("num", historicalNum);
					this.bpResultListener.onResult(this.deviceMac, this.deviceType,
							"historicalnum_bp", jsonNum.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;
		case 0x46:
			// 拼接数据，对历史数据进行解析
			data = ByteBufferUtil.BufferMerger(
					data,
					ByteBufferUtil.bytesCutt(2, data2.length - 1, data2));
			// A zero second byte marks the last chunk. The device gets an 0x47 acknowledgement
			// before the gathered buffer is parsed and cleared; any other value asks for the next
			// chunk.
			if (data2[1] == 0x00) {
				byte[] instruct = new byte[5];
				instruct[0] = (byte) 0xA1;
				instruct[1] = (byte) 0x47;
				instruct[2] = 0x00;
				instruct[3] = 0x00;
				instruct[4] = 0x00;
				this.protocol.packageData(this.deviceMac, instruct);
				if (data != null) {
					parseHistoricalData(data);
					data = null;
				}
			} else {
				this.requestHistoryData();
			}
			break;

		case 0xF0:
			// 获取设备IDPS信息
			byte[] instruct_IDPS = new byte[2];
			instruct_IDPS[0] = (byte) 0xA1;
			instruct_IDPS[1] = (byte) 0xF0;
			this.protocol.packageData(this.deviceMac, instruct_IDPS);
			String idpsInfo = "";
			// The payload is read at fixed offsets: protocol 0–14, name 16–25, firmware 32–34,
			// hardware 35–37, manufacturer 38–44, model 54–62. A payload shorter than 63 bytes
			// throws inside the copy loops, before any field is assigned, so the fields keep their
			// earlier values.
			byte[] protocol = new byte[15];// 协议版本
			byte[] accName = new byte[10];// 转化为字符的附件名称
			byte[] fwVersion = new byte[3];// 固件版本信息
			byte[] hwVersion = new byte[3];// 硬件版本信息
			byte[] manuName = new byte[7];// 生产商信息字符
			byte[] modelNo = new byte[9];// 附件型号字符
			try {
				// 协议版本
				for (int k = 0; k < 15; k++) {
					protocol[k] = data2[k];
				}
				// 附件名称
				for (int k = 0; k < 10; k++) {
					accName[k] = data2[16 + k];
				}
				// 固件版本
				for (int k = 0; k < 3; k++) {
					fwVersion[k] = data2[32 + k];
					Log.e("Bp7sInsSet", "fwVer[i]:" + fwVersion[k]);
					// ASCII digit characters become their numeric values, for example '3' (0x33)
					// becomes 3. Bytes below 0x30 stay as they are.
					if (((fwVersion[k]) & 0xff) >= 0x30) {
						fwVersion[k] = (byte) (((fwVersion[k]) & 0xff) - 0x30);
					}
					Log.e("Bp7sInsSet", "fwVer[i]:" + fwVersion[k]);
				}
				// 硬件版本
				for (int k = 0; k < 3; k++) {
					hwVersion[k] = data2[35 + k];
					if (((hwVersion[k]) & 0xff) >= 0x30) {
						hwVersion[k] = (byte) (((hwVersion[k]) & 0xff) - 0x30);
					}
				}
				// 设备生产商信息
				for (int k = 0; k < 7; k++) {
					manuName[k] = data2[38 + k];
				}
				// 附件型号信息
				for (int k = 0; k < 9; k++) {
					modelNo[k] = data2[54 + k];
				}

				idpsInfo += "协议版本：" + new String(protocol, "UTF-8") + "\n";
				idpsInfo += "附件署名：" + new String(accName, "UTF-8") + "\n";
				idpsInfo += "固件版本："
						+ ByteBufferUtil.Bytes2HexString(fwVersion) + "\n";
				this.firmwareVersion = ByteBufferUtil
						.Bytes2HexString(fwVersion);
				idpsInfo += "硬件版本："
						+ ByteBufferUtil.Bytes2HexString(hwVersion) + "\n";
				this.hardwareVersion = ByteBufferUtil
						.Bytes2HexString(hwVersion);
				idpsInfo += "附件型号：" + new String(modelNo, "UTF-8") + "\n";
				idpsInfo += "生产商：" + new String(manuName, "UTF-8") + "\n";
				this.manufacturer = new String(manuName, "UTF-8");
				this.modelNumber = new String(modelNo, "UTF-8");

				this.protocolString = new String(protocol, "UTF-8");

				Log.i("Bp7sInsSet", "IDPS:" + idpsInfo);

			} catch (UnsupportedEncodingException e) {
				Log.e("control", "IDPS 信息转换失败");
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			Log.i("Bp7sInsSet", "没有这条指令");
		}
	}

	/**
	 * One comma-separated string per history record: ten byte values followed by the arrhythmia
	 * flag, eleven fields in all.
	 */
	private ArrayList<String> offlineRecords;

	/**
	 * Splits the buffer into 10-byte records. Any bytes after the last full record are ignored, so
	 * a 25-byte buffer gives two records and its last 5 bytes are dropped.
	 */
	private void parseHistoricalData(byte[] alldata) {
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();

		offlineRecords.clear();

		int totalGroup = alldata.length / 10;
		int j = 0;

		// j moves the window forward by ten bytes per record.
		for (int i = 0; i < totalGroup; i++) {
			String result = "";
			int ahr = 0;

			for (int k = 0; k < 10; k++) {
				if (k == 0) {
					// 年
					ahr = alldata[k + j] < 0 ? 1 : 0;
					result += (alldata[k + j] & 0x7f) + ",";

				} else if (k == 1) {
					// 月
					result += (alldata[k + j] & 0x7f) + ",";

				} else {
					result += (alldata[k + j] & 0xff) + ",";

				}
			}
			result += ahr;

			j += 10;
			Log.i("Bp7sInsSet", "血压计离线数据:" + result);

			offlineRecords.add(result);

		}

		Log.i("Bp7sInsSet", "进入离线保存 result= " + offlineRecords.size());
		for (int i = 0; i < offlineRecords.size(); i++) {
			Log.i("Bp7sInsSet", "进入离线保存循环 i= " + i);
			Log.i("Bp7sInsSet", (String) offlineRecords.get(i));
			JSONObject subobject = new JSONObject();

			// 收缩压 = 偏移量 + 舒张压
			int highPressure = Integer.parseInt(offlineRecords.get(i).split(",")[5])
					+ Integer.parseInt(offlineRecords.get(i).split(",")[6]);
			int lowPressure = Integer.parseInt(offlineRecords.get(i).split(",")[6]);
			int pulsewave = Integer.parseInt(offlineRecords.get(i).split(",")[7]);
			int ahr = Integer.parseInt(offlineRecords.get(i).split(",")[10]);

			// 数据解析
			byte high = (byte) Integer.parseInt(offlineRecords.get(i)
					.split(",")[0]);
			byte low = (byte) Integer.parseInt(offlineRecords.get(i).split(",")[1]);
			int bhr = (high & 0x80) != 0 ? 1 : 0;
			int hsd = (low & 0x80) != 0 ? 1 : 0;
			byte code = (byte) Integer.parseInt(offlineRecords.get(i)
					.split(",")[2]);
			// The top two bits of byte 2 give the cuff value and its low six bits the day used in
			// the time string.
			int cuffPressure = (code & 0xC0) >> 6;
			byte highAngle = (byte) Integer.parseInt(offlineRecords.get(i)
					.split(",")[8]);
			byte lowAngle = (byte) Integer.parseInt(offlineRecords.get(i)
					.split(",")[9]);

			// 时间拼接
			String time = (low & 0x7f)
					+ "/"
					+ (code & 0x3f)
					+ "/"
					+ Integer.parseInt("20"
							+ offlineRecords.get(i).split(",")[0])
					+ " "
					+ Integer.parseInt(offlineRecords.get(i).split(",")[3])
					+ ":"
					+ Integer.parseInt(offlineRecords.get(i).split(",")[4])
					+ ":00";

			// The time string is month from byte 1, day from byte 2, year, hour and minute, with
			// seconds fixed at 00. It is parsed in the default time zone.
			SimpleDateFormat format = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss");
			Date date = null;
			try {
				date = format.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Converted from milliseconds to seconds since the epoch for the "date" field.
			long dataLong = date.getTime() / 1000;
			Log.i("Bp7sInsSet", "date long = " + dataLong);
			Log.i("Bp7sInsSet", "date = " + date);
			Log.i("Bp7sInsSet", "SYS = " + highPressure + "-DIA="
					+ lowPressure + "-Pulse:" + pulsewave + "-IsArr:" + ahr
					+ "--hands:" + cuffPressure + "--angle:" + highAngle
					+ "--anglechange:" + lowAngle);

			try {
				subobject.put("date", dataLong);
				subobject.put("highpressure", String.valueOf(highPressure));
				subobject.put("lowpressure", String.valueOf(lowPressure));
				subobject.put("pulsewave", String.valueOf(pulsewave));
				subobject.put("ahr", String.valueOf(ahr));
				subobject.put("hsd", String.valueOf(hsd));
				array.put(subobject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Each record is saved one by one and also added to the array. One historicaldata_bp
			// result with every record under "data" is sent after the loop.
			recordSaver.saveRecord(this.context, this.userId, this.deviceMac,
					this.deviceType, highPressure, lowPressure, pulsewave);
		}

		try {
			object.putOpt("data", array);
			this.bpResultListener.onResult(this.deviceMac, this.deviceType,
					"historicaldata_bp", object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies are handled only through haveNewData, so UUID-tagged data is dropped here.
	 */
	@Override
	public void haveNewDataUuid(String uuid, byte[] data) {
	}
}
