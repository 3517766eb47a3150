/*
 * Builds 0xAA-headed command frames for the trackers and sends each one through a single
 * BleCommProtocol2 instance. That protocol delivers device frames back to haveNewData, which
 * switches on the command id and turns each reply into a JSON notify on the InsCallback.
 * Identification runs identify, then the 0xFB reply is deciphered and sent back, then 0xFD reports
 * connected or 0xFE reports failure. An incoming 0xBA frame checks the device's MD5 key and ends
 * in a time sync. Activity, sleep and stage records arrive as multi-frame uploads, buffered in
 * fields across calls and turned into JSON when the closing frame arrives.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.util.Log;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.MD5;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command set of the AM3 and AM3S activity trackers (header 0xAA, framed by BleCommProtocol2): each
 * xxIns sends the command of that id; the device's answers come back as actions "…_am".
 */
public final class AaInsSet extends IdentifyIns implements NewDataCallback {
	/**
	 * callback receives the connection state on a successful identify. listener receives every
	 * other notify.
	 */
	private BaseCommCallback callback;
	private InsCallback listener;
	private BaseCommProtocol protocol;
	
	/**
	 * Copy of the six bytes sent by the last x09Ins, reported back when the device answers with id
	 * 9. Null until x09Ins has run.
	 */
	private byte[] randomKey;
	
	String deviceType, deviceId, clientId;
	Context context;

	/**
	 * Scratch copies of the last setUserInfo values. setUserInfo stores the age in year and the
	 * step value in month.
	 */
	private byte year, month ;
	private int  weightDecimal, weight, height;
	/**
	 * Every frame built here starts with header. sendAck, b5Ins and setMd5Key use the literal
	 * 0xAA, which equals it.
	 */
	private byte  sex, unitType, header= (byte) 0xaa;
	private byte[] target1Bytes, target2Bytes, target3Bytes;
	/**
	 * Compared as an integer with the accessory firmware version. AM3S at or above this version
	 * uses the 4-byte step and target layouts.
	 */
	private static String minFirmwareVersion = "110";
	/**
	 * Key prefix: both the key written by setMd5Key and the one checked in case 186 are
	 * MD5(md5Salt + deviceId).
	 */
	private static String md5Salt = "YOUR_MD5_SALT";
	private String firmwareVersion;

	/**
	 * Raw byte[] records collected during an upload. Each list is replaced by a fresh one once its
	 * closing frame has been reported.
	 */
	private List activityDataList, sleepDataList, stageDataList;
	/**
	 * The record currently being assembled from its opening frame and continuation frames.
	 */
	private byte[] activityBuffer, sleepBuffer, stageBuffer;
	/**
	 * Shared by buildWorkoutJson and buildActivityJson. Each sets it from the device type and
	 * version before reading it.
	 */
	private boolean fourByteStep = false;


	public AaInsSet(BaseComm comm, Context context, String deviceId, String deviceType,
			String userName, BaseCommCallback mCallback, InsCallback record) {

		this.context = context;

		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.clientId = userName;


		this.callback = mCallback;
		this.listener = record;

		this.protocol = new BleCommProtocol2(context, comm, this.deviceId, this.header, this);

		activityDataList = new ArrayList();
		sleepDataList = new ArrayList();
		stageDataList = new ArrayList();
	}
	
    /**
     * -65 is 0xBF as a signed byte. The device's 0xBF reply, case 191, carries the real-time step
     * and calorie counts.
     */
    public final void bfIns() {
    	byte[] getKey = {this.header, -65};
        this.protocol.packageData(this.deviceId, getKey);
    }
    
    /**
     * Only sends the first handshake frame. The rest is driven from haveNewData cases 251, 253 and
     * 254.
     */
    public final void identify(){
    	this.protocol.packageData(this.deviceId, identify(header));
    }


	/**
	 * randoms needs at least six elements; only the first six are used, and fewer throws
	 * ArrayIndexOutOfBoundsException. The same bytes are kept in randomKey so the id 9 reply can
	 * report them.
	 */
	public final void x09Ins(Integer[] randoms) {

		byte[] sendData = { header, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		randomKey = new byte[6];
		for (int i = 0; i < 6; i++) {
			sendData[2 + i] = randoms[i].byteValue();
			randomKey[i] = randoms[i].byteValue();

		}
		protocol.packageData(deviceId, sendData);
	}

	/**
	 * Requests the stored user profile, which is parsed in case 182.
	 */
	public final void b6Ins() {
		byte[] sendData = { header, (byte) 0xb6 };
		protocol.packageData(deviceId, sendData);

	}

	public final void b5Ins(int unit) {
		byte head = (byte) 0xaa;
		byte[] sendData = { head, (byte) 0xb5, (byte) unit };
		protocol.packageData(deviceId, sendData);

	}

	/**
	 * Queries state and battery; the reply is parsed in case 180.
	 */
	public final void b4Ins() {
		byte[] sendData = { header, (byte) 0xb4 };
		protocol.packageData(deviceId, sendData);
	}

	/**
	 * Reads back the activity reminder written by aaIns; the reply is parsed in case 179.
	 */
	public final void b3Ins() {
		byte[] sendData = { header, (byte) 0xb3 };
		this.protocol.packageData(this.deviceId, sendData);
	}


	/**
	 * Writes the user profile and the three step targets to the device.
	 * Targets are sent as 4 bytes each on AM4 and on AM3S from firmware 110, otherwise as 2 bytes.
	 * @param bmr not sent to the device
	 */
	public final void setUserInfo(int age, int step, float height, int sex,
			float weight, int unit, int target1, int target2, int target3, int bmr) {
		// Both values are cut to one byte, so anything over 255 wraps, e.g. 300 becomes 44.
		this.year = (byte) age;
		this.month = (byte) step;
		// A weight of 70.5 gives (int)705.0 % 10 = 5 here and 70 on the next line. Only one
		// decimal digit survives: 70.56 gives 705, so the digit is 5.
		this.weightDecimal = (int) (Float.parseFloat(weight + "") * 10) % 10;
		this.weight = (int) Float.parseFloat(weight + "");
		this.height = (int) Float.parseFloat(height + "");
		this.sex = (byte) sex;
		this.unitType = (byte) unit;
		
		// The version is read from the manager on every call. Integer.parseInt throws
		// NumberFormatException if it is not a plain integer, and this already happens in the log
		// line below.
		firmwareVersion=iHealthDevicesManager.getInstance().getIdps(deviceId).getAccessoryFirmwareVersion();
		Log.e("AaInsSet", "该设备的固件版本："+firmwareVersion+"善行者版本："+minFirmwareVersion);
		Log.i("AaInsSet", "Integer.parseInt(AccessoryFirmwareVersion):"+Integer.parseInt(firmwareVersion)+"--parseInt(AppsDeviceParameters.AccessoryFirmwareVersion):"+Integer.parseInt(minFirmwareVersion));
		
	   // The type strings are compared exactly. Any other type, or AM3S below minFirmwareVersion
	   // (e.g. 109), takes the 2-byte branch.
	   if(this.deviceType.equals("AM3S") && Integer.parseInt(firmwareVersion)>=Integer.parseInt(minFirmwareVersion)){
		   Log.i("AaInsSet", "是四字节");
		   target1Bytes=ByteBufferUtil.intTo4Byte(target1);
		   target2Bytes=ByteBufferUtil.intTo4Byte(target2);
		   target3Bytes=ByteBufferUtil.intTo4Byte(target3);
	   }else if(this.deviceType.equals("AM4")){
		   Log.i("AaInsSet", "是四字节");
		   target1Bytes=ByteBufferUtil.intTo4Byte(target1);
		   target2Bytes=ByteBufferUtil.intTo4Byte(target2);
		   target3Bytes=ByteBufferUtil.intTo4Byte(target3);
	   }else{
		   Log.i("AaInsSet", "是两字节");
		   target1Bytes=ByteBufferUtil.intTo2Byte(target1);
		   target2Bytes=ByteBufferUtil.intTo2Byte(target2);
		   target3Bytes=ByteBufferUtil.intTo2Byte(target3);
	   }
	   
		byte[] sendData;
		// The layout is chosen from the target byte length. The frame is 9 fixed bytes plus 3×4 =
		// 21 bytes, or plus 3×2 = 15 bytes.
		if(target1Bytes.length==4){
			sendData =new byte[] { header, (byte) 0xa5, year, month, (byte) height, this.sex,
					(byte) weightDecimal, (byte) weight, (byte) unitType,
					target1Bytes[0], target1Bytes[1], target1Bytes[2], target1Bytes[3],
					target2Bytes[0], target2Bytes[1], target2Bytes[2], target2Bytes[3],
					target3Bytes[0], target3Bytes[1], target3Bytes[2], target3Bytes[3] };
		}
		else{
			sendData = new byte[] { header, (byte) 0xa5, year, month, (byte) height, this.sex,
					(byte) weightDecimal, (byte) weight, (byte) unitType,
					target1Bytes[0], target1Bytes[1], target2Bytes[0], target2Bytes[1], target3Bytes[0],target3Bytes[1] };
		}
		Log.e("AaInsSet", "写个人信息:"+ByteBufferUtil.Bytes2HexString(sendData));
		protocol.packageData(deviceId, sendData);
	}

	public final void x0aIns() {
		byte[] sendData = { header, 10 };
		this.protocol.packageData(this.deviceId, sendData);
	}

	public final void setSwimInfo(boolean swimSwitch, byte swimlaneLength,
			byte outHour, byte outMin, byte swimUnit) {
		// Layout: header, id 6, switch (1 or 0), lane length, cut-out hour, cut-out minute, unit.
		// Case 5 reads the same order back.
		byte[] sendData = { header, 6, 0x00, 0x00, 0x00, 0x00, 0x00 };
		if (swimSwitch == true) {
			sendData[2] = 1;
		} else {
			sendData[2] = 0;
		}
		sendData[3] = swimlaneLength;
		sendData[4] = outHour;
		sendData[5] = outMin;
		sendData[6] = swimUnit;
		this.protocol.packageData(deviceId, sendData);

	}

	public final void getSwimInfo() {
		byte[] sendData = { header, 5 };
		this.protocol.packageData(deviceId, sendData);

	}

	public final void x02Ins(int type) {
		byte[] sendData = { header, 2, (byte) type };
		this.protocol.packageData(deviceId, sendData);

	}

	/**
	 * MD5 yields 16 bytes, which fill positions 2 to 17 of the 18-byte frame. The device's 0xD6
	 * confirmation, case 214, leads on to the time sync.
	 */
	private void setMd5Key(String key, String deviceID) {

		byte[] sendData = { (byte) 0xaa, (byte) 0xd6, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] md5Bytes = MD5.md5(key + deviceID);
		for (int i = 0; i < md5Bytes.length; i++) {
			sendData[2 + i] = md5Bytes[i];
		}
		this.protocol.packageData(deviceId, sendData);
	}

	/**
	 * Calendar.MONTH starts at 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
	 * The year is passed as two digits, e.g. 2024 becomes 24.
	 */
	private void sendCurrentDateTime() {
		java.util.Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		int year = c.get(Calendar.YEAR) - 2000;
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		int dayForWeek = c.get(Calendar.DAY_OF_WEEK);
		a4Ins(year, month, date, c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND), dayForWeek);
	}

	public final void a4Ins(int year, int month, int day, int hour,
			int min, int second, int week) {
		// year
		if ((String.valueOf(year)).length() > 2) {
			year = year - 2000;
		}
		byte year_ = (byte) year;
		byte month_ = (byte) month;
		byte day_ = (byte) day;
		byte hour_ = (byte) hour;
		byte min_ = (byte) min;
		byte second_ = (byte) second;
		byte week_ = (byte) week;
		// Four zero bytes pad the frame to 13 bytes.
		byte[] dataContent = { 0x00, 0x00, 0x00, 0x00 };
		byte[] sendData = { header, (byte) 0xa4, year_, month_, day_, hour_,
				min_, second_, week_, dataContent[0], dataContent[1],
				dataContent[2], dataContent[3] };
		this.protocol.packageData(this.deviceId, sendData);
	}

	public final void a2Ins() {
		byte[] sendData = { header, (byte) 0xa2 };
		this.protocol.packageData(deviceId, sendData);
	}

	/**
	 * The id bytes from intToUserId go at positions 2 onward. The 6-byte frame leaves room for
	 * four of them.
	 */
	public final void a3Ins(int userId) {
		byte[] bytes = ByteBufferUtil.intToUserId(userId);
		byte[] sendData = new byte[6];
		sendData[0] = header;
		sendData[1] = (byte) 0xa3;
		for (int i = 0; i < bytes.length; i++) {
			sendData[2 + i] = bytes[i];
		}
		this.protocol.packageData(deviceId, sendData);

	}

	/**
	 * The userId value itself is never sent. Only the length of its converted bytes decides how
	 * many positions receive the fill byte.
	 */
	public final void a1Ins(int userId) {
		byte[] bytes = ByteBufferUtil.intTo4Byte(userId);
		byte[] sendData = new byte[6];
		sendData[0] = header;
		sendData[1] = (byte) 0xa1;
		// the reset command carries 0xff in place of every id byte
		for (int i = 0; i < bytes.length; i++) {
			sendData[2 + i] = (byte) 0xff;
		}
		this.protocol.packageData(deviceId, sendData);

	}

	public final void a6Ins() {
		byte[] sendData = { header, (byte) 0xa6 };
		this.protocol.packageData(deviceId, sendData);

	}

	/**
	 * Reads one alarm by number; the reply is parsed in case 167.
	 */
	public final void a7Ins(int alarmNum) {
		byte[] sendData = { header, (byte) 0xa7, 0x00 };
		sendData[2] = (byte) alarmNum;
		this.protocol.packageData(deviceId, sendData);
	}

	/**
	 * week is a day bitmask in the layout that case 167 decodes: bit 0 is Sunday through bit 6
	 * Saturday, so 0x41 means Sunday and Saturday.
	 */
	public final void a8Ins(int alarmID, int hour, int min,
			boolean isRepeat, byte week, boolean isOpen) {

		byte alarmID_ = (byte) alarmID;
		byte hour_ = (byte) hour;
		byte min_ = (byte) min;
		int isRepeat_ = isRepeat ? 0x01 : 0x00;
		byte week_ = week;
		int isOpen_ = isOpen ? 0x01 : 0x00;
		byte[] sendData = { header, (byte) 0xa8, alarmID_, hour_, min_,
				(byte) isRepeat_, week_, (byte) isOpen_ };
		this.protocol.packageData(deviceId, sendData);
	}
	
	public final void a9Ins(int alarmID){
		byte alarmID_ = (byte) alarmID;
		byte[] sendData = { header, (byte) 0xa9, alarmID_};
		this.protocol.packageData(deviceId, sendData);
	}
	
	public final void acIns(){
		byte[] sendData = { header, (byte) 0xac };
		this.protocol.packageData(deviceId, sendData);
	}
	
	public final void b0Ins(){
		byte[] sendData = { header, (byte) 0xb0 };
		this.protocol.packageData(deviceId, sendData);
	}
	
	/**
	 * time is sent as the two bytes from intTo2Byte, followed by the on flag. The device confirms
	 * with case 170, and b3Ins reads the setting back.
	 */
	public final void aaIns(int time, boolean ison){
		byte[] sendData = new byte[5];
		sendData[0] = header;
		sendData[1] = (byte) 0xAA;
		
		byte[] time_ = ByteBufferUtil.intTo2Byte(time);
		sendData[2] = time_[0];
		sendData[3] = time_[1];
		
		if(ison == true){
			sendData[4] = 0x01;
		}else{
			sendData[4] = 0x00;
		}
		
		this.protocol.packageData(deviceId, sendData);
	}

	public final BaseCommProtocol getBaseCommProtocol() {
		return protocol;
	}

	/**
	 * Acknowledges a device frame by echoing its id behind 0xAA. Each upload frame (activity,
	 * sleep, stage) is acknowledged before its data is handled.
	 */
	private void sendAck(byte head) {
		byte[] send = { (byte) 0xAA, head };
		this.protocol.packageData(this.deviceId, send);
	}
	
	@Override
	public final void haveNewData(int head, int serviceId, byte[] data) {
		// One JSONObject serves whichever case runs. In most cases a JSON or parse failure is
		// caught, and then no notify is sent.
		JSONObject json = new JSONObject();
		switch (head) {
		// Reply to getSwimInfo. It needs at least five data bytes, in the order setSwimInfo writes
		// them. Null data sends nothing.
		case 5:

			if (data != null) {
				int swimSwitch = data[0] & 0xff;
				int swimlaneLength = data[1] & 0xff;
				int outHour = data[2] & 0xff;
				int outMin = data[3] & 0xff;
				int swimUnit = data[4] & 0xff;
				try {
					json.put("get_swim_switch_am", swimSwitch)
							.put("get_swimlane_length", swimlaneLength)
							.put("get_swim_cutout_hour_am", outHour)
							.put("get_swim_cutout_min_am", outMin)
							.put("get_swim_unit_am", swimUnit);
					this.listener.onNotify(deviceId, deviceType, "get_swiminfo_am", json.toString());
				} catch (Exception e) {
				}
			}

			break;
		case 6:
			Log.d("AaInsSet", "游泳参数设置成功");
			listener.onNotify(deviceId, deviceType, "set_swiminfo_am", null);
			break;
		// Joins the signed decimal value of each stored byte. For example {1,2,3,4,5,6} gives
		// "123456", and a random of 200 shows as -56.
		case 9:
			String random = "";
			for (int i = 0; i < randomKey.length; i++) {
				random += randomKey[i];
			}
			try {
				json.put("random_am", random);
				this.listener.onNotify(deviceId, deviceType, "get_random_am", json.toString());
			} catch (Exception e) {

			}
			break;
		// The opening stage frame is only acknowledged.
		case 11:
			sendAck((byte) 0x0b);
			break;
		// stageBuffer grows with every frame, and the list receives the merged buffer each time.
		// Its last element therefore holds every stage byte received so far.
		case 12:
			sendAck((byte) 0x0c);
			stageBuffer = ByteBufferUtil.BufferMerger(stageBuffer, data);
			stageDataList.add(stageBuffer);
			break;
		// Only the last list entry is parsed, since it is the full merge. With no frames received,
		// an empty array is reported. List and buffer are then reset for the next upload.
		case 13:
			sendAck((byte) 0x0d);
			if ((stageDataList != null) && (stageDataList.size() > 0)) {
				byte[] bytes = (byte[]) stageDataList.get(stageDataList.size()-1);
				try {
					json.put("stage_data", buildStageJson(bytes));
					listener.onNotify(deviceId, deviceType, "sync_stage_data_am",json.toString());
				} catch (Exception e) {
					
				}
			}else{
				try {
					json.put("stage_data", buildStageJson(new byte[0]));
					listener.onNotify(deviceId, deviceType, "sync_stage_data_am",json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			stageDataList = null;
			stageDataList = new ArrayList();
			stageBuffer = null;
			break;
		// Reply to a1Ins; the first data byte is reported as the reset result.
		case 161:
			int result = 0;

			if (data != null) {

				result = data[0] & 0xff;
				try {
					json.put("reset", result);
					this.listener.onNotify(deviceId, deviceType, "reset_am", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// Reply to a2Ins; the data is decoded with byteToUserId.
		case 162:
			int serialNumber;
			if (data != null) {
				serialNumber = ByteBufferUtil.byteToUserId(data);
				try {
					json.put("userid", serialNumber);
					this.listener.onNotify(deviceId, deviceType, "userid_am", json.toString());
				} catch (Exception e) {
				}
			}
			break;
		case 163:
			this.listener.onNotify(deviceId, deviceType, "set_userid_success_am", null);
			break;
		case 164:
			this.listener.onNotify(deviceId, deviceType, "set_sync_time_success_am", null);
			break;
		case 165:
			this.listener.onNotify(deviceId, deviceType, "set_userinfo_success_am", null);
			break;
		// Reply to a6Ins; the first byte is the alarm count.
		case 166:
			if (data != null) {

				int alarmNUM = data[0] & 0xff;

				try {
					json.put("get_alarmnum", alarmNUM);
					this.listener.onNotify(deviceId, deviceType, "get_alarmnum_am", json.toString());
				} catch (Exception e) {
				}
			}
			break;
		// Bytes 0 to 5 are id, hour, minute, repeat flag, week mask and on flag. The mask is
		// expanded into seven 0/1 day keys and nested as a JSON string.
		case 167:
			if (data != null) {
				int alarmID = data[0] & 0xff;

				int hour = data[1] & 0xff;

				int min = data[2] & 0xff;
				int isRepeat = data[3] & 0xff;

				JSONObject json2 = new JSONObject();

				byte week = data[4];

				try {
					if ((week & 0x01) == 0) {
						json2.put("get_alarm_week_sunday", 0);
					} else {
						json2.put("get_alarm_week_sunday", 1);
					}
					if ((week & 0x02) == 0) {
						json2.put("get_alarm_week_monday", 0);
					} else {
						json2.put("get_alarm_week_monday", 1);
					}
					if ((week & 0x04) == 0) {
						json2.put("get_alarm_week_tuesday", 0);
					} else {
						json2.put("get_alarm_week_tuesday", 1);
					}
					if ((week & 0x08) == 0) {
						json2.put("get_alarm_week_wednesday", 0);
					} else {
						json2.put("get_alarm_week_wednesday", 1);
					}
					if ((week & 0x10) == 0) {
						json2.put("get_alarm_week_thursday", 0);
					} else {
						json2.put("get_alarm_week_thursday", 1);
					}
					if ((week & 0x20) == 0) {
						json2.put("get_alarm_week_friday", 0);
					} else {
						json2.put("get_alarm_week_friday", 1);
					}
					if ((week & 0x40) == 0) {
						json2.put("get_alarm_week_saturday", 0);
					} else {
						json2.put("get_alarm_week_saturday", 1);
					}
				} catch (Exception e) {

				}
				int isOn = data[5] & 0xff;

				try {
					json.put("get_alarm_id", alarmID)
					.put("get_alarm_hour", hour).put("get_alarm_min", min)
					.put("get_alarm_isrepeat", isRepeat)
					.put("get_alarm_week", json2.toString())
					.put("get_alarm_ison_am", isOn);
					this.listener.onNotify(deviceId, deviceType, "get_alarminfo_am", json.toString());
				} catch (Exception e) {
				}
			}

			break;
		case 168:
			listener.onNotify(deviceId, deviceType, "set_alarminfo_success_am", null);

			break;
		case 169:
			listener.onNotify(deviceId, deviceType, "delete_alarm_success_am", null);
			break;
		case 170:
			listener.onNotify(deviceId, deviceType,
					"set_activityremind_success_am", null);

			break;
		// Opens a new activity record. Any record still being built is moved to the list first,
		// then rejectBuffer(data) starts the next one.
		case 171:
			sendAck((byte) 0xab);
			if (this.activityBuffer != null) {
				this.activityDataList.add(this.activityBuffer);
				this.activityBuffer = null;
			}

			this.activityBuffer = ByteBufferUtil.rejectBuffer(data);
			break;
		// A continuation frame is appended to the record being built.
		case 173:
			sendAck((byte) 0xad);
			this.activityBuffer = ByteBufferUtil.BufferMerger(
					this.activityBuffer, data);
			break;
		// On the closing frame, the last record is flushed to the list before building. The list
		// is then replaced, so the next upload starts empty.
		case 174:
			sendAck((byte) 0xae);
			if (this.activityBuffer != null) {
				this.activityDataList.add(this.activityBuffer);
				this.activityBuffer = null;
			}
			if (activityDataList != null) {

				try {
					json.put("activity_data", buildActivityJson(activityDataList));
					this.listener.onNotify(deviceId, deviceType, "sync_activity_data_am", json.toString());
				} catch (Exception e) {
				}
			} 
			activityDataList = null;
			activityDataList =new ArrayList();
			break;
		// Same open, continue and close pattern as activity (171, 173, 174), using the sleep
		// buffer and list.
		case 175:
			sendAck((byte) 0xaf);
			if (this.sleepBuffer != null) {
				this.sleepDataList.add(this.sleepBuffer);
				sleepBuffer = null;
			}

			sleepBuffer = ByteBufferUtil.rejectBuffer(data);
			break;
		case 177:
			sendAck((byte) 0xb1);
			this.sleepBuffer = ByteBufferUtil.BufferMerger(this.sleepBuffer,
					data);
			break;
		// Flushes the last sleep record, reports the list and starts a fresh one.
		case 178:
			sendAck((byte) 0xb2);
			if (this.sleepBuffer != null) {
				this.sleepDataList.add(this.sleepBuffer);
				this.sleepBuffer = null;
			}
			if (sleepDataList != null) {
				try {
					json.put("sleep_data", buildSleepJson(sleepDataList));
					this.listener.onNotify(deviceId, deviceType, "sync_sleep_data_am", json.toString());
				} catch (Exception e) {
				}
			} 
			sleepDataList = null;
			sleepDataList = new ArrayList();
			
			break;
		// Bytes 0 and 1 are the reminder time (byte2ToInt) and byte 2 is the on flag, as aaIns
		// writes them.
		case 179:
			if (data != null) {
				int activeRemimdTime = ByteBufferUtil.byte2ToInt(data);
				int activeRemindOn = data[2]&0xff;
				
				try {
					json.put("get_activity_remind_time", activeRemimdTime).put("get_activity_remind_ison", activeRemindOn);
					listener.onNotify(this.deviceId, this.deviceType, "get_activity_remind_am", json.toString());
				} catch (Exception e) {
				}
			}
			break;
		case 180:
			if (data != null) {
				int state = data[0] & 0xff;
				int battery = data[1] & 0xff;
				try {
					json.put("query_state", state).put("query_battery", battery);
					this.listener.onNotify(deviceId, deviceType, "query_state_am", json.toString());
				} catch (Exception e) {
				}
			}
			break;
		// The weight is rebuilt as the whole part from byte 5 and the digit from byte 4, mirroring
		// setUserInfo: 70 and 5 give "70.5". Targets start at byte 7 and follow the same type and
		// version rule as setUserInfo.
		case 182:
			if (data != null) {
				String age_ = String.valueOf(data[0] & 0xff);
				String step_ = String.valueOf(data[1] & 0xff);
				String height_ = String.valueOf(data[2] & 0xff);
				String sex_ = String.valueOf(data[3] & 0xff);
				String weight_ = String.valueOf(data[5] & 0xff) + "." + String.valueOf(data[4] & 0xff);
				String unit_ = String.valueOf(data[6] & 0xff);

				String target1;
				String target2;
				String target3;

				String version = iHealthDevicesManager.getInstance().getIdps(this.deviceId).getAccessoryFirmwareVersion();
			   if(this.deviceType.equals("AM3S") && Integer.parseInt(version)>=Integer.parseInt(minFirmwareVersion)){
					target1=(data[7]&0xff)*256*256*256 + (data[8]&0xff)*256*256 +(data[9]&0xff)*256 + (data[10]&0xff)+"";
					target2=(data[11]&0xff)*256*256*256 + (data[12]&0xff)*256*256 +(data[13]&0xff)*256 + (data[14]&0xff)+"";
					target3=(data[15]&0xff)*256*256*256 + (data[16]&0xff)*256*256 +(data[17]&0xff)*256 + (data[18]&0xff)+"";
			   }else if(this.deviceType.equals("AM4")){
					target1=(data[7]&0xff)*256*256*256 + (data[8]&0xff)*256*256 +(data[9]&0xff)*256 + (data[10]&0xff)+"";
					target2=(data[11]&0xff)*256*256*256 + (data[12]&0xff)*256*256 +(data[13]&0xff)*256 + (data[14]&0xff)+"";
					target3=(data[15]&0xff)*256*256*256 + (data[16]&0xff)*256*256 +(data[17]&0xff)*256 + (data[18]&0xff)+"";
			   }else{
					// Two-byte targets, big-endian: 0x27 0x10 gives 39×256 + 16 = "10000".
					target1 = (data[7]&0xff) * 256 + (data[8]&0xff) + "";
					target2 = (data[9]&0xff) * 256 + (data[10]&0xff) + "";
					target3 = (data[11]&0xff) * 256 + (data[12]&0xff) + "";
			   }

				try {
					json
							.put("get_user_age", age_)
							.put("get_user_step", step_)
							.put("get_user_height", height_)
							.put("get_user_sex", sex_)
							.put("get_user_weight", weight_)
							.put("get_user_unit", unit_)
							.put("get_user_target1", target1)
							.put("get_user_target2", target2)
							.put("get_user_target3", target3);
					this.listener.onNotify(deviceId, deviceType, "get_userinfo_am", json.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		case 183:
			this.listener.onNotify(deviceId, deviceType, "set_bmr_success_am", null);
			break;
		// Compares the device's key with the local MD5(md5Salt + deviceId), both as hex. On a
		// match the time is synced at once. Otherwise the key is written first, and case 214 syncs
		// the time after the device confirms.
		case 186:
			String machineMd5 = ByteBufferUtil.Bytes2HexString(data);
			String localMd5 = ByteBufferUtil.Bytes2HexString(MD5.md5(md5Salt + this.deviceId));
			boolean md5Matched = machineMd5.equals(localMd5);
			Log.i("AaInsSet", "md5 matched:" + md5Matched);
			if (md5Matched) {
				Log.e("AaInsSet", "已经有存在md5");
				sendCurrentDateTime();
			} else {
				setMd5Key(md5Salt, this.deviceId);
			}
			break;
		// Example with the 4-byte layout: 00 00 27 10 00 64 gives 10000 steps and 100 calories.
		// The 2-byte layout reads 27 10 00 64 to the same result.
		case 191:
			if (data != null) {
				int realTimeDataUp;
				int realTimeDataDown;
				String version = iHealthDevicesManager.getInstance().getIdps(this.deviceId).getAccessoryFirmwareVersion();
			    if(this.deviceType.equals("AM3S") && Integer.parseInt(version)>=Integer.parseInt(minFirmwareVersion)){
					realTimeDataUp = ((data[0] & 0xff) << 8 << 8 << 8) + ((data[1] & 0xff) << 8 << 8) +((data[2] & 0xff) << 8)+(data[3] & 0xff);
					realTimeDataDown = ((data[4] & 0xff) << 8) + (data[5] & 0xff);

			    }else if(this.deviceType.equals("AM4")){
					realTimeDataUp = ((data[0] & 0xff) << 8 << 8 << 8) + ((data[1] & 0xff) << 8 << 8) +((data[2] & 0xff) << 8)+(data[3] & 0xff);
					realTimeDataDown = ((data[4] & 0xff) << 8) + (data[5] & 0xff);

			    }else{
			    	realTimeDataUp = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
					realTimeDataDown = ((data[2] & 0xff) << 8) + (data[3] & 0xff);
			    }

				try {
					json.put("sync_real_step", realTimeDataUp).put("sync_real_calorie", realTimeDataDown);
					this.listener.onNotify(deviceId, deviceType, "sync_real_data_am", json.toString());
				} catch (Exception e) {
				}

			}
			break;
		case 214:
			Log.e("AaInsSet", "MD5 设置成功");
			sendCurrentDateTime();

			break;
		// Second handshake step: the deciphered answer is sent back at once. Cases 253 and 254
		// handle the outcome.
		case 251:
			byte[] sendData = deciphering(data, deviceType, header);
			this.protocol.packageData(deviceId, sendData);
			break;
		// Reported twice: as a state change through BaseCommCallback, then as a notify to
		// listener.
		case 253:
			Log.i("AaInsSet", "identify success!!");
			// 1: connected
			this.callback.onConnectionStateChange(this.deviceId,
					this.deviceType, 1, 0, null);

			this.listener.onNotify(deviceId, deviceType, "ihealth_connected_am", null);
			break;
		case 254:
			Log.i("AaInsSet", "identify failed!!");
			this.listener.onNotify(deviceId, deviceType, "ihealth_disconnect_am", null);
			break;
		}
	}
	

	@Override
	public final void haveNewDataUuid(String uuid, byte[] data) {
		
	}

	
	/**
	 * Each entry is one sleep record. Bytes 0 to 5 are the start time (year since 2000, month,
	 * day, hour, minute, second), bytes 6 and 7 are skipped, and each byte from index 8 is one
	 * level. Each level is stamped 5 minutes after the previous one, so a 23:00:00 start puts the
	 * third level at 23:10:00.
	 */
	private static JSONArray buildSleepJson(List list) {
		JSONArray sleepArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			byte[] bytes = (byte[]) list.get(i);
			JSONObject linshiJson = new JSONObject();
			JSONArray datatJsonArray = new JSONArray();

			try {
				String timeYear = String.valueOf((bytes[0] & 0xff) + 2000);
				String timeMonth = String.valueOf(bytes[1] & 0xff);
				String timeDay = String.valueOf(bytes[2] & 0xff);
				String timeHour = String.valueOf(bytes[3] & 0xff);
				if (Integer.parseInt(timeHour) < 10) {
					timeHour = "0" + timeHour;
				}
				String timeMin = String.valueOf(bytes[4] & 0xff);
				if (Integer.parseInt(timeMin) < 10) {
					timeMin = "0" + timeMin;
				}
				String timeSecond = String.valueOf(bytes[5] & 0xff);
				if (Integer.parseInt(timeSecond) < 10) {
					timeSecond = "0" + timeSecond;
				}
				// Month and day are not zero-padded, e.g. "2024-3-5 09:07:00".
				String time = timeYear + "-" + timeMonth + "-" + timeDay + " "
						+ timeHour + ":" + timeMin + ":" + timeSecond;
				
				long ts = ByteBufferUtil.String2TS(time);
				for (int j = 8; j < bytes.length; j++) {
					JSONObject subJson = new JSONObject();

					subJson.put("sleep_data_time", ByteBufferUtil.TS2String(ts));
					// The key is written with a space after "sleep", and readers must use it
					// exactly as it appears.
					subJson.put("sleep _data_level", (bytes[j] & 0xff) + "");
					ts += 5*60;
					datatJsonArray.put(subJson);
				}
				linshiJson.putOpt("sleep_each_data", datatJsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sleepArray.put(linshiJson);
		}
		return sleepArray;
	}
	
	/**
	 * Splits the merged bytes into 21-byte records, typed by byte 0: 0 swim, 1 workout, 2 sleep.
	 * Other types are skipped. A trailing part under 21 bytes is dropped, so 50 bytes give two
	 * records.
	 */
	private JSONArray buildStageJson(byte[] bytes) {

		JSONArray detailArray = new JSONArray();
		for (int i = 0; i + 21 <= bytes.length; i = i + 21) {
			byte[] records = new byte[21];
			for (int j = 0; j < 21; j++) {
				records[j] = bytes[i + j];
			}

			switch (records[0] & 0xff) {
			case 0x00:
				detailArray.put(buildSwimJson(records));
				break;
			case 0x01:
				detailArray.put(buildWorkoutJson(records));
				break;
			case 0x02:
				detailArray.put(buildSleepStageJson(records));
				break;
			}
		}

		return detailArray;
	}
	
	/**
	 * The stop time has minute precision, and the used time is in bytes 6 and 7. With 4-byte
	 * steps, distance and calories move two bytes later: 12 to 15 instead of 10 to 13.
	 */
	private JSONObject buildWorkoutJson(byte[] bytes) {
		JSONObject mJsonObject = new JSONObject();

		try {

			// 日期时间
			String stopYear = String.valueOf((bytes[1] & 0xff) + 2000);
			String stopMonth = String.valueOf(bytes[2] & 0xff);
			String stopDay = String.valueOf(bytes[3] & 0xff);
			String stopHour = String.valueOf(bytes[4] & 0xff);
			if (Integer.parseInt(stopHour) < 10) {
				stopHour = "0" + stopHour;
			}
			String stopMin = String.valueOf(bytes[5] & 0xff);
			if (Integer.parseInt(stopMin) < 10) {
				stopMin = "0" + stopMin;
			}

			String stopTime = stopYear + "-" + stopMonth + "-" + stopDay + " "
					+ stopHour + ":" + stopMin;
			// 锻炼时间
			String useTime = String.valueOf(((bytes[6] & 0xff) << 8)
					+ (bytes[7] & 0xff));
			
			String workout_step="";
			String workout_distance="";
			String calorie="";
			
			// uses the device's current firmware version
			String version = iHealthDevicesManager.getInstance().getIdps(this.deviceId).getAccessoryFirmwareVersion();
			if(this.deviceType.equals("AM3S") && Integer.parseInt(version)>=Integer.parseInt(minFirmwareVersion)){
				Log.i("AaInsSet", "是四字节");
				fourByteStep=true;
			}else if(this.deviceType.equals("AM4")){
				Log.i("AaInsSet", "是四字节");
				fourByteStep=true;
			}else{
				Log.i("AaInsSet", "是两字节");
				fourByteStep=false;
			}
			
		   if(fourByteStep){

				// 步数
				workout_step = String.valueOf(((bytes[8] & 0xff) << 8 << 8 << 8)+ ((bytes[9] & 0xff) << 8 << 8)+((bytes[10] & 0xff) << 8) + (bytes[11] & 0xff));
				
				// Distance is joined as whole.fraction from two bytes: 3 and 5 give "3.5".
				workout_distance = String.valueOf(bytes[12] & 0xff) + "."
				+ String.valueOf(bytes[13] & 0xff);
				 calorie = String.valueOf(((bytes[14] & 0xff) << 8) + (bytes[15] & 0xff));

			}else{

				// 步数
				workout_step = String.valueOf(((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff));
				// 距离
				workout_distance = String.valueOf(bytes[10] & 0xff) + "."
				+ String.valueOf(bytes[11] & 0xff);
				// 卡路里
				 calorie = String.valueOf(((bytes[12] & 0xff) << 8) + (bytes[13] & 0xff));

			}

			mJsonObject.put("stage_data_type", "stage_data_type_workout").put(
					"stage_data_stop_time", stopTime).put("stage_data_used_time",
					useTime).put("stage_data_workout_step", workout_step).put(
					"stage_data_distance", workout_distance).put(
					"stage_data_calorie", calorie);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}

	/**
	 * Same stop-time and used-time layout as the workout record; sleep efficiency is in bytes 8
	 * and 9.
	 */
	private static JSONObject buildSleepStageJson(byte[] bytes) {
		JSONObject mJsonObject = new JSONObject();

		try {

			// 日期时间
			String stopYear = String.valueOf((bytes[1] & 0xff) + 2000);
			String stopMonth = String.valueOf(bytes[2] & 0xff);
			String stopDay = String.valueOf(bytes[3] & 0xff);
			String stopHour = String.valueOf(bytes[4] & 0xff);
			if (Integer.parseInt(stopHour) < 10) {
				stopHour = "0" + stopHour;
			}
			String stopMin = String.valueOf(bytes[5] & 0xff);
			if (Integer.parseInt(stopMin) < 10) {
				stopMin = "0" + stopMin;
			}

			String stopTime = stopYear + "-" + stopMonth + "-" + stopDay + " "
					+ stopHour + ":" + stopMin;
			// 用时
			String useTime = String.valueOf(((bytes[6] & 0xff) << 8)
					+ (bytes[7] & 0xff));
			// 睡眠效率
			String sleep_efficiency = String.valueOf(((bytes[8] & 0xff) << 8)
					+ (bytes[9] & 0xff));

			mJsonObject.put("stage_data_type", "stage_data_type_sleep").put(
					"stage_data_stop_time", stopTime).put("stage_data_used_time",
					useTime).put("stage_data_sleep_efficiency",
					sleep_efficiency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}
	
	/**
	 * The swim record carries seconds in byte 6, so used time sits one byte later, in bytes 7 and
	 * 8. The remaining fields come from bytes 9 to 20.
	 */
	private static JSONObject buildSwimJson(byte[] bytes) {
		JSONObject mJsonObject = new JSONObject();

		try {

			// 日期时间
			String stopYear = String.valueOf((bytes[1] & 0xff) + 2000);
			String stopMonth = String.valueOf(bytes[2] & 0xff);
			String stopDay = String.valueOf(bytes[3] & 0xff);
			String stopHour = String.valueOf(bytes[4] & 0xff);
			if (Integer.parseInt(stopHour) < 10) {
				stopHour = "0" + stopHour;
			}
			String stopMin = String.valueOf(bytes[5] & 0xff);
			if (Integer.parseInt(stopMin) < 10) {
				stopMin = "0" + stopMin;
			}
			String stopSecond = String.valueOf(bytes[6] & 0xff);
			if (Integer.parseInt(stopSecond) < 10) {
				stopSecond = "0" + stopSecond;
			}
			String stopTime = stopYear + "-" + stopMonth + "-" + stopDay + " "
					+ stopHour + ":" + stopMin + ":" + stopSecond;
			// 用时
			String useTime = String.valueOf(((bytes[7] & 0xff) << 8)
					+ (bytes[8] & 0xff));

			String stage_swim_pull_times = String.valueOf(((bytes[12] & 0xff) << 8)+ (bytes[13] & 0xff));
			String stage_swim_pull_calorie = String.valueOf(((bytes[14] & 0xff) << 8)+ (bytes[15] & 0xff));
			String stage_swim_stroke = String.valueOf(bytes[11]& 0xff);
			String stage_swim_turns = String.valueOf(bytes[9]& 0xff);
			String stage_swimpool_length = String.valueOf(bytes[10]& 0xff);
			String stage_cutindif = String.valueOf(((bytes[16] & 0xff) << 8)+ (bytes[17] & 0xff));
			String stage_cutoutdif = String.valueOf(((bytes[18] & 0xff) << 8)+ (bytes[19] & 0xff));		
			String stage_processflag = String.valueOf(bytes[20]& 0xff);
			
			mJsonObject.put("stage_data_type", "stage_data_type_swim").put(
					"stage_data_stop_time", stopTime).put("stage_data_used_time",useTime)
					.put("stage_data_swim_pull_times",stage_swim_pull_times)
					.put("stage_data_calorie", stage_swim_pull_calorie)
					.put("stage_data_swim_stroke", stage_swim_stroke)
					.put("stage_data_swim_turns", stage_swim_turns)
					.put("stage_data_swimpool_length", stage_swimpool_length)
					.put("stage_data_cutindif", stage_cutindif)
					.put("stage_data_cutoutdif", stage_cutoutdif)
					.put("stage_data_processflag", stage_processflag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject;
	}
	/**
	 * step is the size of one entry: hour, minute, steps (2 or 4 bytes), calories (2 bytes),
	 * giving 6 or 8. Each record holds the date in bytes 0 to 2 and the step length in byte 3, and
	 * its entries start at byte 6.
	 */
	private JSONArray buildActivityJson(List list){
		JSONArray actiArray = new JSONArray();
		String version = iHealthDevicesManager.getInstance().getIdps(this.deviceId).getAccessoryFirmwareVersion();
		int step =6;
		if(this.deviceType.equals("AM3S") && Integer.parseInt(version)>=Integer.parseInt(minFirmwareVersion)){
			Log.i("AaInsSet", "是四字节");
			fourByteStep=true;
			step = 8;
		}else if(this.deviceType.equals("AM4")){
			Log.i("AaInsSet", "是四字节");
			fourByteStep=true;
			step = 8;
		}else{
			Log.i("AaInsSet", "是两字节");
			fourByteStep=false;
			step = 6;
		}
		for (int i = 0; i < list.size(); i++) {
			byte[] bytes = (byte[]) list.get(i);
			JSONObject linshiJson = new JSONObject();

			JSONArray datatJsonArray = new JSONArray();
			try {
				String timeYear = String.valueOf((bytes[0] & 0xff) + 2000);
				String timeMonth = String.valueOf(bytes[1] & 0xff);
				String timeDay = String.valueOf(bytes[2] & 0xff);
				
				String stepLength = String.valueOf(bytes[3] & 0xff);

				
				// Stops before an entry that would run past the record's end, so a trailing
				// partial entry is dropped.
				for (int j = 6; j + step <= bytes.length; j += step) {
				
				
						JSONObject subJson = new JSONObject();
					
						String time = "";
						String timeHour = String.valueOf(bytes[j] & 0xff);
						if (Integer.parseInt(timeHour) < 10) {
							timeHour = "0" + timeHour;
						}
						String timeMin = String.valueOf(bytes[j + 1] & 0xff);
						if (Integer.parseInt(timeMin) < 10) {
							timeMin = "0" + timeMin;
						}
						
						time = timeYear + "-" + timeMonth + "-" + timeDay + " "
								+ timeHour + ":" + timeMin + ":" + "00";
						
						String activity = null;
						String calorie = null;
						subJson.put("activity_data_time", time);

						subJson.put("activity_data_step_length", stepLength);
						
						if(fourByteStep){
							// Example 8-byte entry 09 05 00 00 03 E8 00 2A: time hh:mm 09:05:00,
							// 1000 steps, 42 calories.
							activity = ((bytes[j + 2] & 0xff) << 8 << 8 << 8)+((bytes[j + 3] & 0xff) << 8 << 8)+((bytes[j + 4] & 0xff) << 8)+(bytes[j + 5] & 0xff)+"";

							subJson.put("activity_data_step", activity+"");
							
							calorie = ((bytes[j + 6] & 0xff) << 8)+(bytes[j + 7] & 0xff)+"";
							
							subJson.put("activity_data_calorie", calorie+"");
							
						}else{
							activity = ((bytes[j + 2] & 0xff) << 8)+(bytes[j + 3] & 0xff)+"";
							subJson.put("activity_data_step", activity+"");
							
							calorie = ((bytes[j + 4] & 0xff) << 8)+(bytes[j + 5] & 0xff)+"";
							
							subJson.put("activity_data_calorie", calorie+"");
						}
						
						datatJsonArray.put(subJson);

				}
				
				linshiJson.putOpt("activity_each_data", datatJsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			actiArray.put(linshiJson);
		}
		return actiArray;
	}
}
