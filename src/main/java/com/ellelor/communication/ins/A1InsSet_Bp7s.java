/*
 * Sends setting commands to a blood-pressure device and turns the frames it returns into JSON
 * notifications for the callback. setUnit and angleSet build frames that start with 0xA1, pass
 * them to protocol.packageData and start a timeout through identifyInterface. haveNewData stops
 * the timeout for the arriving code, then sends the frame to a parser chosen by that code, and
 * passes codes it does not handle to the superclass. Offline records come in two steps: a 0x40
 * count reply, then 0x46 fragments that build up in offlineData until the last one, which is
 * decoded into one historicaldata_bp notification.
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

public class A1InsSet_Bp7s extends A1InsSetCommon {

    private String TAG = A1InsSet_Bp7s.class.getSimpleName();
	/**
	 * Holds the payloads of 0x46 fragments across calls until the final fragment arrives; it is
	 * set back to null once converted, so the next download starts empty.
	 */
	private byte[] offlineData;
	
	/**
	 * The same object is also passed to the superclass; here it starts and stops reply timeouts.
	 */
	private IdentifyInterface identifyInterface;



    public A1InsSet_Bp7s(Context context, BaseComm baseComm, String username,
                         String mac, String Adv, InsCallback mCallback,
                         BaseCommCallback mCallBack, boolean isWifi,
                         IdentifyInterface mindener) {
        super(context, baseComm, username, mac, Adv, mCallback, mCallBack, isWifi, mindener);
        Log.p(TAG, Log.Level.INFO, "A1InsSet_Bp7s——Constructor", username, mac,Adv);

		identifyInterface = mindener;

	}
	
	
	/**
	 * A unit of 0 sends 0x00 in byte 2 and any other value sends 0x55. The timeout is started with
	 * the code 0x26 and also lists 0x38, the codes haveNewData handles as the unit reply and the
	 * error report.
	 */
	public void setUnit(int unit) {
		Log.p(TAG, Log.Level.INFO, "setUnit", unit);
		byte[] returnCommand = new byte[5];
		returnCommand[0] = (byte) 0xA1;
		returnCommand[1] = (byte) 0x26;
		if (unit == 0) {
			returnCommand[2] = 0x00;
		} else {
			returnCommand[2] = 0x55;
		}
		returnCommand[3] = 0x00;
		returnCommand[4] = 0x00;
		protocol.packageData(mac, returnCommand);
		identifyInterface.startTimeout(0x26, 4000, 0x26, 0x38);
	}

	/**
	 * 血压计专用
	 */
	public void angleSet(byte leftUp, byte leftLow, byte rightUp, byte rightLow) {
		Log.p(TAG, Log.Level.INFO, "angleSet", leftUp,leftLow,rightUp,rightLow);
		// The four angle bytes are copied into the frame unchanged.
		byte[] returnCommand = new byte[6];
		returnCommand[0] = (byte) 0xA1;
		returnCommand[1] = (byte) 0x29;
		returnCommand[2] = leftUp;
		returnCommand[3] = leftLow;
		returnCommand[4] = rightUp;
		returnCommand[5] = rightLow;
		protocol.packageData(mac, returnCommand);
		identifyInterface.startTimeout(0x29, 4000, 0x29, 0x38);
	}
	
	@Override
	public void haveNewData(int dataLength, int head, byte[] bytes) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", dataLength), head,
				ByteBufferUtil.Bytes2HexString(bytes));
		// Runs before the switch, so the timeout for this code is stopped even when the frame goes
		// on to the superclass.
		identifyInterface.stopTimeout(dataLength);
		switch (dataLength) {
		case 0x20:
			analyzeBattery(bytes);
			break;
		case 0x21:
			analyzeFunctionInfo(bytes);
			break;
		case 0x26:
			insCallback.onNotify(mac, modelType, "set_unit_success",null);;
			break;
		case 0x29:
			insCallback.onNotify(mac, modelType, "set_angle_success",null);;
			break;
		case 0x38:
			analyzeErrorNum(bytes);
			break;
		case 0x40:
			analyzeOfflineDataNum(bytes);
			break;
		case 0x46:
			analyzeOfflineData(bytes);
			break;
		case 0x47:
			insCallback.onNotify(mac, modelType, "get_historical_over_bp", null);
			break;
		case 0xF0:
			// The 0xF0 command is sent back before the IDPS payload is parsed.
			sendCommand((byte) 0xF0);
			parseIdpsResponse(bytes);
			break;
		default:
			super.haveNewData(dataLength, head, bytes);
			break;
		}
	}
	
	private void analyzeBattery(byte[] bytes) {
		int battery = bytes[0] & 0xFF;
		JSONObject jsonObject = new JSONObject();
		// The raw value is divided by 0.71 and truncated: raw 50 gives 70 and raw 71 gives 100.
		// Raw 72 gives 101, and raw 0 gives 0; both fail the range test below and are reported as
		// 100.
		battery = (int) ((battery) / 0.71);
		if(battery<=0 || battery>100){
			battery = 100;
		}
		try {
			jsonObject.put("battery", battery);
			insCallback.onNotify(mac, modelType, "battery_bp",jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception",e.getMessage());
		}
	}
	
	private void analyzeFunctionInfo(byte[] bytes) {
		// A null frame sends no notification. Otherwise at least 7 bytes are needed, because flags
		// are read from byte 1 (masks 0x01, 0x02, 0x04, 0x10, 0x40) and byte 6 (masks 0x01, 0x02,
		// 0x04).
		if (bytes == null) {
			return;
		}
		boolean flg1 = ((bytes[1] & 0x01) != 0 ? true : false);
		boolean flg2 = ((bytes[1] & 0x02) != 0 ? true : false);
		boolean flg3 = ((bytes[1] & 0x04) != 0 ? true : false);
		boolean flg5 = ((bytes[1] & 0X10) != 0 ? true : false);
		boolean flg7 = ((bytes[1] & 0X40) != 0 ? true : false);

		boolean flg14 = ((bytes[6] & 0X01) != 0 ? true : false);
		boolean flg15 = ((bytes[6] & 0X02) != 0 ? true : false);
		boolean flg16 = ((bytes[6] & 0X04) != 0 ? true : false);

        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("upAirMeasureFlg", flg1);
			jsonObject.put("armMeasureFlg", flg2);
			jsonObject.put("haveAngleSensor", flg3);
			jsonObject.put("haveOffline", flg5);
			jsonObject.put("haveHSD", flg7);
			jsonObject.put("haveAngleSet", flg14);
			jsonObject.put("mutableUpload", flg15);
			jsonObject.put("selfUpdate", flg16);
			insCallback.onNotify(mac, modelType, "function_info_bp",
					jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception",e.getMessage());
		}

	}
	
	private void analyzeOfflineDataNum(byte[] bytes) {
		// The count is read from byte 1. If the inherited getOfflineData flag is set, a count of 0
		// sends an empty object as historicaldata_bp and any other count requests the records. If
		// the flag is clear, only the count is reported.
		int offlinenum = bytes[1] & 0xFF;
        JSONObject jsonObject = new JSONObject();
		if ((offlinenum == 0) && (getOfflineData == true)) {
			JSONObject jsonObject1 = new JSONObject();
			insCallback.onNotify(mac, modelType, "historicaldata_bp",
					jsonObject1.toString());
		} else if ((offlinenum != 0) && (getOfflineData == true)) {
			getOfflineData();
		} else if (getOfflineData == false) {
			try {
				jsonObject.put("offlinenum", offlinenum);
				insCallback.onNotify(mac, modelType, "offlinenum",
						jsonObject.toString());
			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception",e.getMessage());
			}
		}
	}
	
	private void analyzeOfflineData(byte[] bytes) {
		// Bytes 0 and 1 of each fragment are dropped before merging. A nonzero byte 1 means more
		// fragments follow, so the next one is requested; 0x00 marks the last fragment.
		offlineData = ByteBufferUtil.BufferMerger(offlineData,
				ByteBufferUtil.bytesCutt(2, bytes.length-1, bytes));
		if (bytes[1] == 0x00) {
			if (offlineData != null) {
				convertOffline(offlineData);
				offlineData = null;
			}
			getOfflineDataOver();
		} else {
			getOfflineData();
		}
	}
	
	private void convertOffline(byte[] offlineData) {
		JSONArray dataArray = new JSONArray();
		// each record is 10 bytes
		int number = offlineData.length / 10;
		for (int i = 0; i < number; i++) {
			// Several bytes hold two fields. The high bits of bytes 0 and 1 are the arrhythmia and
			// hsd flags, and the top two bits of byte 2 are the hand, so each date field is
			// masked. A year field of 24 gives "2024".
			int year = (offlineData[i * 10]) & 0x7F;
			int month = (offlineData[1 + i * 10]) & 0x7F;
			int day = (offlineData[2 + i * 10]) & 0x3F;
			int hour = (offlineData[3 + i * 10]) & 0xFF;
			int minute = (offlineData[4 + i * 10]) & 0xFF;
			String time = "20" + year + "-" + String.format(Locale.US, "%02d", month)
					+ "-" + String.format(Locale.US, "%02d", day) + " "  + String.format(Locale.US, "%02d", hour) + ":"
					+ String.format(Locale.US, "%02d", minute) + ":00";
			int pressure_different = offlineData[5 + i * 10] & 0xFF;
			int dia = offlineData[6 + i * 10] & 0xFF;
			// Byte 5 holds systolic minus diastolic, so a difference of 40 and a diastolic of 80
			// give a systolic of 120.
			int sys = pressure_different + dia;
			int heartRate = offlineData[7 + i * 10] & 0xFF;
			int beginAngle;
			// Sign-magnitude: the high bit is the sign and the low 7 bits are the size, so 0x85
			// becomes -5 and 0x05 becomes 5.
			if ((offlineData[8 + i * 10] & 0x80) != 0) {
				beginAngle = -(offlineData[8 + i * 10] & 0x7F);
			} else {
				beginAngle = offlineData[8 + i * 10] & 0x7F;
			}

			int questionChose;
			if ((offlineData[9 + i * 10] & 0x80) != 0) {
				questionChose = -(offlineData[9 + i * 10] & 0x7F);
			} else {
				questionChose = offlineData[9 + i * 10] & 0x7F;
			}
			boolean arrhythmia = ((offlineData[i * 10] & 0x80) != 0 ? true
					: false);
			 boolean hsd = ((offlineData[i * 10 + 1] & 0x80) != 0 ? true
			 : false);
            // The shift sign-extends the byte, but the 0x03 mask keeps only the top two bits, so
            // 0xC5 gives 3.
            int chooseHand = (offlineData[i * 10 + 2] >> 6)&0X03;
            // The three ints are added before the concatenation with "", so the text is their sum:
            // 40 + 70 + 80 gives "190". That text, the mac and the timestamp parsed from time are
            // combined and hashed with MD5 to form the record ID.
            String id = MD5.md5String(ByteBufferUtil.getBPDataID(mac, pressure_different +
                            heartRate + dia+"",
                    ByteBufferUtil.String2TS(time)));

			// One statistics point is recorded for each decoded record.
			StatisticalManager.getInstance().statisticalPoint(2, time, modelType,
					mac);
			JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("time", time);
				jsonObject.put("sys", sys);
				jsonObject.put("dia", dia);
				jsonObject.put("heartRate", heartRate);
				jsonObject.put("startAngle", beginAngle);
				jsonObject.put("measureAngleChange", questionChose);
				jsonObject.put("arrhythmia", arrhythmia);
				 jsonObject.put("hsd", hsd);
				jsonObject.put("chooseHand", chooseHand);
                jsonObject.put("dataID",id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataArray.put(jsonObject);
			
		}
		// Every record from this download goes out in one notification under the "data" key.
		JSONObject jo = new JSONObject();
		try {
			jo.put("data", dataArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		insCallback.onNotify(mac, modelType, "historicaldata_bp",
				jo.toString());
	}
	
	private void analyzeErrorNum(byte[] bytes) {
		// The error code is read from byte 0, and its text comes from the inherited
		// getErrorDescription.
		int errorNum = bytes[0]& 0xFF;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", modelType);
			jsonObject.put("error", errorNum);
			jsonObject.put("description", getErrorDescription(errorNum));
			insCallback.onNotify(mac, modelType, "error_bp",
					jsonObject.toString());
		} catch (JSONException e) {
			Log.p(TAG, Log.Level.WARN, "Exception",e.getMessage());
		}

	}
	
	
	@Override
	public void destroy() {
		Log.p(TAG, Log.Level.INFO, "destroy");
		super.destroy();
	}
	
	@Override
	public String getCommandDescription(int head) {
		String result;
		// Names the two commands this class adds and leaves every other code to the superclass.
		switch(head){
		case 0x26:
			result = "setUnit()";
			break;
		case 0x29:
			result = "angleSet()";
			break;
			default:
				result = super.getCommandDescription(head);
				break;
		}

		return result;
	}

}
