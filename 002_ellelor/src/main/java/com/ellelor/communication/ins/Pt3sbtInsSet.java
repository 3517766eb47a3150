/*
 * Drives a thermometer over BleCommProtocol2, where each outgoing frame is the header byte 0xAE
 * followed by a command id and any arguments, and is sent through packageData. Replies come back
 * through haveNewData, which switches on the command id, decodes the payload bytes into JSON and
 * reports them with insCallback.onNotify under an action name. The identify handshake is chained:
 * identify arms a timeout and sends the challenge, and reply 251 is deciphered and sent back under
 * a second timeout. History download is driven by the replies themselves, using historyIndex and
 * historyList as state shared between getHistoryData and the 6 handler. Command ids not matched by
 * the switch are passed to haveNewDataForUpgrade.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.ErrorReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pt3sbtInsSet extends IdentifyIns2 implements NewDataCallback, GetBaseCommProtocolCallback {

	private static final String TAG = "Pt3sbtInsSet";
	private String mac = "";
	private String type = "";
	private BaseCommProtocol protocol;

	private Context context;

	private BaseCommCallback commCallback;
	private InsCallback insCallback;

	private BaseComm comm;

	private String userName = "";
	
	/**
	 * Records gathered across consecutive history packets; it is handed to the callback and
	 * replaced with a fresh array only when an empty packet arrives.
	 */
	private JSONArray historyList = new JSONArray();
	/**
	 * Index of the next history packet to request; getHistoryData increments it after each send,
	 * and it returns to 0 only in the reply handler for command 7.
	 */
	private int historyIndex = 0;

	public Pt3sbtInsSet(String userName, Context context, BaseComm comm, String mac, String accessoryFirm,
			String type, BaseCommCallback commCallback, InsCallback insCallback) {

		Log.p(TAG, Log.Level.INFO, "Pt3sbtInsSet", new Object[] {userName, mac, accessoryFirm, type});
		this.userName = userName;
		this.mac = mac;
		this.type = type;
		this.commCallback = commCallback;
		this.insCallback = insCallback;
		this.context = context;
		this.comm = comm;
		BleCommProtocol2 protocol2 = new BleCommProtocol2(context, comm, this.mac, (byte) 0xAE, this);
		protocol = protocol2;
		setInsSetCallback(insCallback, mac, type, comm, protocol2, context); 
	}

	/**
	 * Echoes a four-byte frame with the received command id; bytes 2 and 3 stay zero because new
	 * arrays are zero-filled.
	 */
	private void sendAck(int commandID) {
		Log.p(TAG, Log.Level.INFO, "ack");
		byte[] command = new byte[4];
		command[0] = (byte) 0xAE;
		command[1] = (byte) commandID;
		
		protocol.packageData(mac, command);
	}

	private void reportError(int error_id, String error_msg, String error_key_path) {
		try {
			ErrorReporter.getInstance().reportError(mac, type, error_id + "", error_msg, error_key_path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes one 16-byte history record: five big-endian 16-bit values at offsets 0 to 9, bytes
	 * 10 and 11 skipped, and a big-endian 32-bit timestamp at 12 to 15. For example, bytes 0x0E
	 * 0x74 give 14*256+116 = 3700, and timestamp bytes 00 00 01 00 give 256.
	 */
	private JSONObject parseRecord(byte[] value, int record_offset) {
		JSONObject record = new JSONObject();
		int Tbody = (value[record_offset] & 0xff) * 256 + (value[record_offset + 1] & 0xff);
		int Tobj = (value[record_offset + 2] & 0xff) * 256 + (value[record_offset + 3] & 0xff);
		int Tamb = (value[record_offset + 4] & 0xff) * 256 + (value[record_offset + 5] & 0xff);
		int Tex = (value[record_offset + 6] & 0xff) * 256 + (value[record_offset + 7] & 0xff);
		int Distance = (value[record_offset + 8] & 0xff) * 256 + (value[record_offset + 9] & 0xff);
		long ts = (value[record_offset + 15] & 0xff) 
				+ (value[record_offset + 14] & 0xff) * 256L 
				+ (value[record_offset + 13] & 0xff) * 65536L 
				+ (value[record_offset + 12] & 0xff) * 16777216L;
		
		try {
			record.put("Tbody", Tbody);
			record.put("Tobj", Tobj);
			record.put("Tamb", Tamb);
			record.put("Tex", Tex);
			record.put("Distance", Distance);
			record.put("TS", ts);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public void identify() {
		Log.p(TAG, Log.Level.INFO, "identify");
		// The timeout is armed before the frame goes out; haveNewData calls stopTimeout with each
		// reply's command id.
		startTimeout(250, 4000L, new int[] {251, 253, 254});
		protocol.packageData(mac, identify((byte) 0xAE));
	}

	/**
	 * Sends Unix time in seconds as four big-endian bytes, keeping only the low 32 bits; ts
	 * 0x12345678 becomes 12 34 56 78.
	 */
	public void setTime() {
		long ts = System.currentTimeMillis() / 1000;
		Log.i(TAG, "ts: " + ts);
		byte t1 = (byte) ((ts & 0xFF000000l) >> 24);
		byte t2 = (byte) ((ts & 0x00FF0000l) >> 16);
		byte t3 = (byte) ((ts & 0x0000FF00l) >> 8);
		byte t4 = (byte) ((ts & 0x000000FFl));

		byte[] command = new byte[6];
		command[0] = (byte) 0xAE;
		command[1] = 1;
		command[2] = t1;
		command[3] = t2;
		command[4] = t3;
		command[5] = t4;
		protocol.packageData(mac, command);
	}
	
	public void getBattery() {
		byte[] command = new byte[2];
		command[0] = (byte) 0xAE;
		command[1] = 2;
		protocol.packageData(mac, command);
	}
	
	public void setUnit(int unit) {
		// Only the low 8 bits of unit are sent, so 256 goes out as 0.
		byte t1 = (byte) unit;
		byte[] command = new byte[3];
		command[0] = (byte) 0xAE;
		command[1] = 3;
		command[2] = t1;
		protocol.packageData(mac, command);
	}
	
	public void getUnit() {
		byte[] command = new byte[2];
		command[0] = (byte) 0xAE;
		command[1] = 4;
		protocol.packageData(mac, command);
	}
	
	public void getHistoryCount() {
		byte[] command = new byte[2];
		command[0] = (byte) 0xAE;
		command[1] = 5;
		protocol.packageData(mac, command);
	}
	
	public void getHistoryData() {
		// The index is narrowed to one byte, so index 256 would be sent as 0.
		byte t1 = (byte)historyIndex;
		byte[] command = new byte[3];
		command[0] = (byte) 0xAE;
		command[1] = 6;
		command[2] = t1;
		protocol.packageData(mac, command);
		
		// Incremented after sending so that the 6 handler's follow-up call asks for the next
		// packet.
		historyIndex ++;
	}
	
	public void deleteHistory() {
		byte[] command = new byte[2];
		command[0] = (byte) 0xAE;
		command[1] = 7;
		protocol.packageData(mac, command);
	}
	
	public void getFactoryData() {
		byte[] command = new byte[2];
		command[0] = (byte) 0xAE;
		command[1] = 9;
		protocol.packageData(mac, command);
	}

	@Override
	public void haveNewData(int command, int subCommand, byte[] value) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData", new Object[] {String.format("0x%02X", command), subCommand,
				ByteBufferUtil.Bytes2HexString(value)});
		Integer.toHexString(command & 0xFF).length();
		// Clears any pending timeout keyed by this reply's id before the reply is handled.
		stopTimeout(command);

		switch (command) {
		case 251:// 识别
		{
			// The challenge is deciphered using the device type and header byte, and the answer is
			// sent back with a null mac under a new 4000 ms timeout.
			byte[] deciphered = deciphering(value, type, (byte) 0xAE);
			startTimeout(252, 4000L, new int[] {253, 254});
			protocol.packageData(null, deciphered);
		}
			break;
		case 253:// 断开链接
			// Reports a state change with the values 1 and 0 to the connection callback; no
			// disconnect is issued here.
			commCallback.onConnectionStateChange(mac, type, 1, 0, null);
			break;
		case 254:// certification failed
			// The link is dropped before error 1011 is reported; reportError catches anything the
			// reporter throws.
			comm.disconnect();
			reportError(1011, "FE", "certification");
			break;
		case 1:
		{
			JSONObject object = new JSONObject();
			try {
				object.put("status", "success");
				insCallback.onNotify(mac, type, "action_set_time", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case 2:
		{
			JSONObject object = new JSONObject();
			// The battery level is the first payload byte read unsigned, giving a range of 0 to
			// 255.
			int battery = value[0] & 0xFF;
			try {
				object.put("battery", battery);
				insCallback.onNotify(mac, type, "action_get_battery", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case 3:
		{
			JSONObject object = new JSONObject();
			try {
				object.put("status", "success");
				insCallback.onNotify(mac, type, "action_set_unit", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case 4:
		{
			JSONObject object = new JSONObject();
			int unit = value[0] & 0xFF;
			try {
				object.put("unit", unit);
				insCallback.onNotify(mac, type, "action_get_unit", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case 5:
		{
			JSONObject object = new JSONObject();
			int count = value[0] & 0xFF;
			try {
				object.put("count", count);
				insCallback.onNotify(mac, type, "action_get_history_count", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		case 6:
		{
			JSONObject object = new JSONObject();
			int packet_index = value[0];
			int packet_record_cnt = value[1] & 0xFF;
			
			// A record is parsed only if the announced count allows it and all 16 of its bytes
			// fit. With length 34 and count 3, records 0 and 1 are read (2+32 = 34), and record 2
			// would need 50 bytes, so it is skipped.
			for (int i=0; i<packet_record_cnt && 2 + (i + 1) * 16 <= value.length; i++) {
				int offset = 2 + i * 16;
				JSONObject record = parseRecord(value, offset);
				historyList.put(record);
			}
			
			try {
				// an empty packet ends the history transfer
				if (packet_record_cnt == 0) {
					object.put("history", historyList);
					insCallback.onNotify(mac, type, "action_get_history_data", object.toString());
					historyList = new JSONArray();
				} else {
					// Each non-empty packet immediately requests the next one, so the transfer
					// runs until the device answers with zero records.
					getHistoryData();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		break;
		case 7:
		{
			// Resets the request index so that the next download starts again from packet 0.
			historyIndex = 0;
			JSONObject object = new JSONObject();
			int result = value[0] & 0xFF;
			try {
				// A result byte of 0 means success, and any other value is reported as fail.
				if (result == 0) {
					object.put("status", "success");
				} else {
					object.put("status", "fail");
				}
				insCallback.onNotify(mac, type, "action_delete_history_data", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		break;
		case 8:
		{
			// Measurements are pushed by the device and acknowledged before decoding; the payload
			// must hold at least 12 bytes for six big-endian 16-bit values.
			sendAck(8);
			
			JSONObject object = new JSONObject();
			int Tbody = (value[0] & 0xff) * 256 + (value[1] & 0xff);
			int Tobj = (value[2] & 0xff) * 256 + (value[3] & 0xff);
			int Tamb = (value[4] & 0xff) * 256 + (value[5] & 0xff);
			int Tex = (value[6] & 0xff) * 256 + (value[7] & 0xff);
			int Distance = (value[8] & 0xff) * 256 + (value[9] & 0xff);
			int voltage = (value[10] & 0xff) * 256 + (value[11] & 0xff);
			try {
				object.put("Tbody", Tbody);
				object.put("Tobj", Tobj);
				object.put("Tamb", Tamb);
				object.put("Tex", Tex);
				object.put("Distance", Distance);
				object.put("voltage", voltage);
				insCallback.onNotify(mac, type, "action_temperature_measurement", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		break;
		case 9:
		{
			JSONObject object = new JSONObject();
			// The factory payload holds nine big-endian 16-bit values in bytes 0 to 17 and a
			// 32-bit big-endian version_date in bytes 18 to 21, so it needs at least 22 bytes.
			int k2 = (((value[0] & 0xFF) * 256) + (value[1] & 0xFF));
			int ntc_res = (((value[2] & 0xFF) * 256) + (value[3] & 0xFF));
			int low_black_temperature = (((value[4] & 0xFF) * 256) + (value[5] & 0xFF));
			int normal_temperature = (((value[6] & 0xFF) * 256) + (value[7] & 0xFF));
			int low_temperature = (((value[8] & 0xFF) * 256) + (value[9] & 0xFF));
			int black_temperature = (((value[10] & 0xFF) * 256) + (value[11] & 0xFF));
			int distance = (((value[12] & 0xFF) * 256) + (value[13] & 0xFF));
			int ntc_temperature = (((value[14] & 0xFF) * 256) + (value[15] & 0xFF));
			int version = (((value[16] & 0xFF) * 256) + (value[17] & 0xFF));
			long version_date = ((value[18] & 0xFF) * 16777216L)
					+ ((value[19] & 0xFF) * 65536L)
					+ ((value[20] & 0xFF) * 256L)
					+ ((value[21] & 0xFF));
			try {
				object.put("k2", k2);
				object.put("ntc_res", ntc_res);
				object.put("low_black_temperature", low_black_temperature);
				object.put("normal_temperature", normal_temperature);
				object.put("low_temperature", low_temperature);
				object.put("black_temperature", black_temperature);
				object.put("black_temperature", black_temperature);
				object.put("distance", distance);
				object.put("ntc_temperature", ntc_temperature);
				object.put("version", version);
				object.put("version_date", version_date);
				insCallback.onNotify(mac, type, "action_get_factory_data", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		break;
		case 10:
		{
			// The unit is also pushed by the device, acknowledged first, and then reported as an
			// unsigned byte.
			sendAck(10);
			
			JSONObject object = new JSONObject();
			int unit = value[0] & 0xFF;
			try {
				object.put("unit", unit);
				insCallback.onNotify(mac, type, "action_pub_unit", object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;
		default:
			haveNewDataForUpgrade(command, subCommand, value);
			break;
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] command) {
	}

	@Override
	public BaseCommProtocol getBaseCommProtocol() {
		return null;
	}
}
