/*
 * Controls a test-strip meter over a comm link. Public methods build short command frames, each
 * starting with the same leading byte followed by a command code, and pass them to the protocol
 * object made in the constructor. The protocol object reports replies back through haveNewData.
 * That method switches on the reply code, acknowledges events the device starts, and sends each
 * result to the listener as a JSON string holding the device MAC and type. Identification runs
 * through requestStatus, a challenge answered in case 251, and the connection callback on success.
 * History is fetched as a chain: a count request, then one page request per reply, with pages
 * gathered in fields until the last one is reported.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.util.Log;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.cloud.data.BG_InAuthor;
import com.ellelor.communication.cloud.data.DataBaseTools;
import com.ellelor.communication.cloud.data.Data_BG_Result;
import com.ellelor.communication.cloud.data.Make_Data_Util;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.CrcCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Bg5InsSet extends BaseInsSet implements NewDataCallback {

	/**
	 * comm
	 */
	private BaseComm comm;
	/**
	 * protocol
	 */
	private BtCommProtocol protocol;
	/**
	 * context
	 */
	private Context context;
	
	private BpResultListener listener;
	
	private String deviceMac = "";
	
	private String deviceType = "";
	
	private String userId = "";
	
	private BaseCommCallback callback;
	
	/**
	 * Only entries 1, 2 and 3 are read, all by buildCodePacket. Entry 1 must decode to at least 17
	 * bytes, entry 2 to at least 72 bytes, and entry 3 to at least one byte.
	 */
	private String [] commandHexes = {"01", "030168003C003C01F4025814015E3200A0", "03D100320046005A006E0082009600AA00B400E60104011801400168017C0190019A04C604A8048B04700456043E0428041D03E803E803E803B303A3039D039903981027383D4E6F", "03", "0001"};
	
	/**
	 * Last bottle id given to setBottleId. It is stored with every single result saved in case 54,
	 * and stays 0 if setBottleId was never called.
	 */
	private int measureNo;
	
	/**
	 * Constructor
	 * 
	 * @param user
	 *            user id
	 * @param btService
	 *            connection service
	 * @param mac
	 */
	public Bg5InsSet(String user, BaseComm btService, Context context,String mac,String type,BaseCommCallback callback,BpResultListener bpResultlistener) {
		userId =  user;
		comm = btService;
		// comm must be assigned first, because the protocol is built on it. Passing this registers
		// the instance as the NewDataCallback, so every reply is routed to haveNewData.
		protocol = new BtCommProtocol(comm, this);
		this.context = context;
		deviceMac = mac;
		deviceType = type;
		listener = bpResultlistener;
		this.callback = callback;
	}

	public void sendHandshake() {
		byte [] data = ByteBufferUtil.hexStringToByte("0D0A2B495353435F525F4545503A3031386130360D0A");
		// Goes straight to comm without protocol framing, unlike the other commands.
		comm.sendData(null, data);
	}
	/**
	 * Check device connection status
	 * 
	 */
	public void requestStatus() {
		// The frame comes from the inherited identify builder. The reply chain continues in
		// haveNewData: 251 answers the challenge, 253 reports success, and 255 calls this method
		// again.
		protocol.packageData(null, buildIdentifyCommand((byte) -94));
	}

	private void sendAck(){
		byte[] data = new byte[1];
		data[0] = (byte) -94;
		// A one-byte frame with just the leading byte, sent through the acknowledge path. Cases
		// 38, 44, 51 to 54, 57 and 58 call it; the others send no acknowledgement.
		protocol.packageDataAsk(data);
	}
	
	/**
	 * Synchronization time
	 * 
	 */
	public void syncTime() {
		final byte[] data = new byte[8];			
		String time = "";
		SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFm.setTimeZone(TimeZone.getDefault());
		time = dateFm.format(new Date(System.currentTimeMillis()));
		// Each part is parsed back out of the formatted local-time string. The year goes out as an
		// offset from 2000, so year 2000+n is sent as n and must fit in one byte. The device
		// confirms with code 33.
		Integer year =Integer.parseInt(time.split(" ")[0].split("-")[0])-2000;  
		Integer month = Integer.parseInt(time.split(" ")[0].split("-")[1]); 
		Integer day =Integer.parseInt(time.split(" ")[0].split("-")[2]); 
		Integer hour =Integer.parseInt(time.split(" ")[1].split(":")[0]);  
		Integer min =Integer.parseInt(time.split(" ")[1].split(":")[1]);  
		Integer sec =Integer.parseInt(time.split(" ")[1].split(":")[2]); 		
		data[0] = (byte) -94;
		data[1] = (byte) 33;
		data[2] = (byte) year.byteValue();
		data[3] = (byte) month.byteValue();
		data[4] = (byte) day.byteValue();
		data[5] = (byte) hour.byteValue();
		data[6] = (byte) min.byteValue();
		data[7] = (byte) sec.byteValue();
		protocol.packageData(null, data);
	}
	/**
	 * Synchronization blood glucose unit
	 * 
	 * @param unit
	 *            unit value
	 */
	public void setUnit(int unit) {
		final byte[] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 35;
		data[2] = (byte) unit;
		// The two trailing bytes are always zero; the device confirms with code 35.
		data[3] = (byte) 0;
		data[4] = (byte) 0;
		protocol.packageData(null, data);
	}
	
	/**
	 * Set bottle id
	 * @param bottleid bottle id
	 */
	public void setBottleId(int bottleid){
		// Stored before sending so later saved results carry this id. The four bytes follow
		// whatever order intTo4Byte uses, while case 46 reads the reply big-endian.
		measureNo = bottleid;
		byte [] data = ByteBufferUtil.intTo4Byte(bottleid);
		byte [] bga = new byte[6];
		bga[0] = (byte) -94;
		bga[1] = (byte) 45;
		bga[2] = data[0];
		bga[3] = data[1];
		bga[4] = data[2];
		bga[5] = data[3];
		protocol.packageData(null, bga);		
	}
	
	public void requestBottleId(){
		byte [] data = new byte[6];
		data[0] = (byte) -94;
		data[1] = (byte) 46;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		data[5] = (byte) 0x00;
		protocol.packageData(null, data);
	}
	/**
	 * Get history data length
	 * 
	 */
	public void requestHistoryCount() {
		final byte[] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 66;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		protocol.packageData(null, data);
	}
	
	/**
	 * request page historical data
	 * @param page
	 */
	private void requestHistoryPage(int page){
		final byte[] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 64;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		// Only the low 8 bits of page reach the device, so page 256 would go out as 0.
		data[4] = (byte) page;
		protocol.packageData(null, data);
	}
	
	/**
	 * Delete history data
	 */
	public void deleteHistory() {
		byte[] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 67;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		protocol.packageData(null, data);
	}
	/**
	 * Set measure mode
	 * 
	 * @param mode
	 */
	public void setMeasureMode(int mode) {
		final byte[] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 49;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		// Any mode other than 1 or 2 leaves the last byte at 0.
		if (mode == 1) {
			data[4] = (byte) 0x01;
		} else if (mode == 2) {
			data[4] = (byte) 0x02;
		}		
		protocol.packageData(null, data);
	}
	/**
	 * Send code info
	 * @param code
	 */
	public void sendCodeInfo(String code){
		// buildCodePacket returns 126 bytes, which follow the two header bytes to make the
		// 128-byte frame.
		byte [] codeb = buildCodePacket(code);
		byte [] data = new byte [128];
		data[0] = (byte) -94;
		data[1] = (byte) 37;
		for (int i = 0; i < 126; i++) {
			data[i+2] = codeb[i];
		}
		protocol.packageData(null, data);
	}
	
	public void sendCodeInfoWithExtra(String code,byte extra1,byte extra2,byte extra3,byte extra4){
		byte [] codeb = buildCodePacket(code);
		byte [] data = new byte [128];
		data[0] = (byte) -94;
		data[1] = (byte) 37;
		// These four bytes overwrite parts of the built block after its CRC was already computed,
		// so the CRC over the first 122 bytes is computed again below. Byte 118 and the closing
		// bytes 124 and 125 are kept.
		codeb[117] = extra1;
		codeb[119] = extra2;
		codeb[120] = extra3;
		codeb[121] = extra4;	
		CrcCheck check = new CrcCheck(toUnsignedInts(codeb, 122));
		int crc = check.getCRCValue();
		codeb[122] = (byte) ((crc >> 8) & 0xFF);
		codeb[123] = (byte) (crc & 0xFF);
		for (int i = 0; i < 126; i++) {
			data[i+2] = codeb[i];
		}
		protocol.packageData(null, data);
	}

	/**
	 * Converts the first 122 bytes to unsigned values; the length argument is not used.
	 */
	private static int [] toUnsignedInts(byte [] data, int length){
		int [] crcData = new int[122];
		for (int i = 0; i < 122; i++) {
			// A negative byte becomes its unsigned value, for example -1 becomes 255.
			crcData[i] = data[i];
			if (crcData[i] < 0){
				crcData[i] = 256 + crcData[i];
			}			
		}
		return crcData;
	}

	/**
	 * Expands a hex code string into the 126-byte block sent by both sendCodeInfo methods. The
	 * decoded code must hold at least 26 bytes, meaning 52 hex characters, or indexing throws.
	 * Bytes 122 and 123 carry a CRC of bytes 0 to 121, so any change to those bytes must be made
	 * before the CRC step.
	 */
	private byte [] buildCodePacket(String code){
		byte [] data = new byte[126];
		byte [] codeb = ByteBufferUtil.hexStringToByte(code);	
		// 批号
		for (int i = 0; i < 6; i++) {
			data[i] = codeb[i];
		}
		data[6] = 1;
		// Each of these one-byte fields is scaled by 0.1*1000/20, which is effectively times 5,
		// and stored as a big-endian 16-bit value. For example, 32 gives 160, so data[7] is 0x00
		// and data[8] is 0xA0.
		int hk = (int) ((codeb[6] & 0xFF)*0.1*1000/20);
		data[7] = (byte) ((hk >> 8) & 0xFF);
		data[8] = (byte) (hk & 0xFF);
		int hka = (int) ((codeb[7] & 0xFF)*0.1*1000/20);
		data[9] = (byte) ((hka >> 8) & 0xFF);
		data[10] = (byte) (hka & 0xFF);
		int ke = (int) ((codeb[8] & 0xFF)*0.1*1000/20);
		data[11] = (byte) ((ke >> 8) & 0xFF);
		data[12] = (byte) (ke & 0xFF);
		
		// 基准值
		byte [] bzz = ByteBufferUtil.hexStringToByte(commandHexes[1]);
		for (int i = 13; i < 30; i++) {
			data[i] = bzz[i-13];
		}
		
		// 样品电压
		int ypdy = (int) ((codeb[9] & 0xFF)*0.1*1000/20);
		data[30] = (byte) ((ypdy >> 8) & 0xFF);
		data[31] = (byte) (ypdy & 0xFF);
		
		// These two code bytes are copied through without scaling.
		data[32] = codeb[10];
		data[33] = codeb[11];
		
		// 试纸基准值
		byte [] sjzz = ByteBufferUtil.hexStringToByte(commandHexes[2]);
		for (int i = 34; i < 106; i++) {
			data[i] = sjzz[i-34];
		}
		
		// 试纸编号
		data[106] = codeb[12];
		data[107] = codeb[13];
		data[108] = codeb[14];
		data[109] = codeb[15];
		data[110] = codeb[16];
		data[111] = codeb[17];
		data[112] = codeb[18];
		data[113] = codeb[19];
		data[114] = codeb[20];
		data[115] = codeb[21];
		
		// 试纸代码
		data[116] = ByteBufferUtil.hexStringToByte(commandHexes[3])[0];
		data[117] = codeb[22];
		data[118] = codeb[23];
		
		// 批次(生产时间)
		Integer year =(codeb[24] & 0xFE) >> 1; 
		Integer month = ((codeb[24] & 0x01) << 3) + ((codeb[25] & 0xE0) >> 5); 
		Integer day =codeb[25] & 0x1F; 
		// 试纸生产日期
		data[119] = (byte)year.byteValue();
		data[120] =(byte) month.byteValue();
		data[121] = (byte)day.byteValue();
		// CRC校验码
		int [] crcData = ByteBufferUtil.hexByteToInt(data, 122);
		CrcCheck check = new CrcCheck(crcData);
		int crc = check.getCRCValue();
		data[122] = (byte) ((crc >> 8) & 0xFF);
		data[123] = (byte) (crc & 0xFF);
		// The closing bytes 0 and 1 are fixed and sit outside the CRC range.
		data[124] = (byte) 0;
		data[125] = (byte) 1;
		return data;
	}
	/**
	 * Get bg setting
	 */
	public void requestSettings(){
		byte [] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 70;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		protocol.packageData(null, data);
	}
	
	public void requestDeviceStatus(){
		byte [] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 69;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		protocol.packageData(null, data);
	}
	
	public void requestBattery(){
		byte [] data = new byte[5];
		data[0] = (byte) -94;
		data[1] = (byte) 38;
		data[2] = (byte) 0x00;
		data[3] = (byte) 0x00;
		data[4] = (byte) 0x00;
		protocol.packageData(null, data);
	}
	/**
	 * New data arrival
	 * 
	 */
	@Override
	public void haveNewData(int what, int errorCode, final byte[] data) {
		// Dispatches on the reply code. For most codes the result is published as
		// listener.onNotify with an action name and a JSON string; the 251, 253 and 255 cases
		// drive identification instead.
		Log.i("Bg5InsSet","what:" + what);
		JSONObject obj = new JSONObject();
		switch (what) {
		// 同步时间
		case 33:
			Log.i("Bg5InsSet","同步时间成功");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType, "action_set_time", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
			// 设置单位
		case 35:
			Log.i("Bg5InsSet","同步单位成功");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType, "action_set_unit", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
			// 请求下位机剩余电量
		case 38:
			sendAck();
			// A reading of 0 or one above 100 is reported as 100.
			int battery = data[0] & 0xFF;
			if (battery <=0 || battery >100 ){
				battery = 100;
			}
			Log.i("Bg5InsSet","get battery value :" +battery);
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				obj.put("battery_bg", battery + "");
				listener.onNotify(deviceMac, deviceType, "action_battery_bg", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 54:
			sendAck();
			// Big-endian 16-bit value; bytes 0x00 and 0x78 give 120. The value is published, then
			// saved to TB_BGResult with userId and measureNo, and finally BG_InAuthor is
			// initialised and run on the calling thread.
			int value = (data[0] & 0xff) * 256 + (data[1] & 0xff);
			Log.i("Bg5InsSet","get value :" + value);
			
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				obj.put("value_bg", value);
				listener.onNotify(deviceMac, deviceType, "action_value_bg", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final Data_BG_Result data_BG_Result = Make_Data_Util.makeDataSingleBg(userId, value, "BG5",deviceMac,measureNo);
			DataBaseTools dbtool = new DataBaseTools(context);
			dbtool.addData("TB_BGResult", data_BG_Result);
			BG_InAuthor bgInAuthor = BG_InAuthor.getInstance();
			bgInAuthor.initAuthor(context, userId);
			bgInAuthor.run();
			break;
		case 44:			
			sendAck();
			Log.i("Bg5InsSet","get error value :" + data[0]);
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				obj.put("error_num", (data[0] & 0xFF) + "");
				listener.onNotify(deviceMac, deviceType, "action_error_bg", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 49:
			Log.i("Bg5InsSet","开始测量");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType, "action_start_measure", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 51:
			sendAck();
			Log.i("Bg5InsSet","strip in");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType, "action_strip_in", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 52:
			sendAck();
			Log.i("Bg5InsSet","get blood");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType, "action_get_blood", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 53:
			sendAck();
			Log.i("Bg5InsSet","strip out");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType, "action_strip_out", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 57:
			sendAck();
			Log.i("Bg5InsSet","下位机主动发起的，设置血糖仪测量模式，APP仅回复");
			break;
		case 58:
			sendAck();
			Log.i("Bg5InsSet","下位机主动发起的，发送血糖仪启动模式，APP回复确认，并发送开始测量指令");
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				// The mode is taken from the third payload byte, not the first.
				obj.put("start_mode", data[2]);
				listener.onNotify(deviceMac, deviceType, "action_start_mode", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 46:
			// Four payload bytes are read big-endian; bytes 00 00 01 02 give 258.
			int resultBottleId = ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff);
			Log.i("Bg5InsSet","获取到下位机的bottleId ： " + resultBottleId);
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				obj.put("get_bottleid",resultBottleId );
				listener.onNotify(deviceMac, deviceType, "action_get_bottleid", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 67:
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				listener.onNotify(deviceMac, deviceType,"action_delete_historical_data", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("Bg5InsSet","删除全部记忆");
			break;
		case 251:
			// answer the device's identification challenge
			byte [] response = buildIdentifyResponse(data, deviceType, (byte) -94);
			protocol.packageData(null, response);
			break;
		case 253:
			Log.i("Bg5InsSet","认证成功");
			// State 1 is passed to the callback here only after the device accepts the response; a
			// failure (254) is just logged.
			callback.onConnectionStateChange(deviceMac, deviceType, 1);
			break;
		case 254:
			Log.i("Bg5InsSet","BG5认证失败");
			break;
		case 255:
			requestStatus();
			break;
		case 70:
			// Byte 117 is read as the use count, and bytes 119 to 121 as the year offset from
			// 2000, the month and the day. These offsets match where buildCodePacket and
			// sendCodeInfoWithExtra place the strip count byte and the production date.
			int usenum = data[117] & 0xFF;
			int yearinfo = (data[119] & 0xFF) + 2000; 
			int monthinfo = data[120] & 0xFF; 
			int dayinfo = data[121] & 0xFF; 
			Calendar date = Calendar.getInstance();
			Log.e("Bg5InsSet","下位机上传的time ：" + yearinfo + "-" + monthinfo + "-"
					+ dayinfo);
			// Clearing first zeroes the time fields, so expiretime holds only the date. Month is
			// zero-based in Calendar, hence monthinfo - 1.
			date.clear();
			date.set(Calendar.YEAR, yearinfo);
			date.set(Calendar.MONTH, monthinfo - 1);
			date.set(Calendar.DATE, dayinfo);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String expiretime = sdf.format(date.getTime());
			Log.i("Bg5InsSet","下位机上传的Code ：" + ByteBufferUtil.Bytes2HexString(data));
			Log.i("Bg5InsSet","下位机上传的usenum ：" + usenum);
			Log.i("Bg5InsSet","下位机上传的expiretime ：" + expiretime);
			try {
				obj.put("ihealth_device_mac", deviceMac);
				obj.put("ihealth_device_type", deviceType);
				obj.put("use_num", usenum);
				obj.put("expire_time", expiretime + "");
				listener.onNotify(deviceMac, deviceType,"action_get_codeinfo", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 66:
			// The count is big-endian. Pages are taken as 30 records each, and one extra page is
			// always added. With 65 records that gives 65/30+1 = 3 pages: page 0 is requested
			// here, then pages 1 and 2 from case 64. With 0 records one page is still requested.
			final int count = (data[0] & 0xff) * 256 + (data[1] & 0xff);
			historyPending = count / 30 + 1;
			historyIndex = 0;
			if (historyPending != 0) {
				requestHistoryPage(historyIndex);
				historyPending--;
				historyIndex++;
			}
			Log.i("Bg5InsSet","下位机历史数据记忆条数 ：" + count);
			break;
		case 64:
			// Each page's records are appended to historyArray. While pages remain, the next one
			// is requested; otherwise the whole array is published and historyArray is cleared for
			// the next fetch.
			final String [] historyData = getStrings(data);
			if (historyArray == null){
				historyArray = toJsonArray(historyData);
			}else{
				historyArray = addJSONArray(historyArray, historyData);
			}			
			if (historyPending > 0){
				requestHistoryPage(historyIndex);
				historyPending--;
				historyIndex++;
			}else{
				try {
					obj.put("ihealth_device_mac", deviceMac);
					obj.put("ihealth_device_type", deviceType);
					// The array is wrapped as {"bgdata": [...]} and stored as a string, so
					// his_data_bg holds nested JSON text rather than an object.
					obj.put("his_data_bg", wrapArray("bgdata", historyArray).toString());
					listener.onNotify(deviceMac, deviceType,"historicaldata_bg", obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				historyArray = null;
			}
			break;
		case 63:
			break;
		default:
			Log.i("Bg5InsSet","没有这条指令");
			break;
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] data) {
		
	}
	
	/**
	 * Turns one history page into alternating date and value strings. The first byte is the
	 * claimed record count, and each record takes 8 bytes: year offset, month, day, hour, minute,
	 * then a big-endian 16-bit value. A null or empty packet yields an empty array.
	 */
	private static String [] getStrings(byte [] packagedata){
		if (packagedata == null || packagedata.length == 0){
			return new String[0];
		}
		int count = packagedata[0] & 0xff;
		// skip the record count byte
		byte [] dataContent = new byte[packagedata.length - 1];
		for (int i=1;i<packagedata.length;i++){
			dataContent[i-1] = packagedata[i];
		}
		// only read the records that are present in the packet
		count = Math.min(count, (dataContent.length + 1) / 8);
		String [] recv_msg=new String [count * 2];
		for (int i=0;i<count;i++){
	        // 年
			Integer year=((int)dataContent[8*i+0]&0xff) + 2000;
			// 月
			String month;
			if ((dataContent[8*i+1]&0xff) < 10){
				month = "0" + (dataContent[8*i+1] & 0xff);
			}else{
				month = (dataContent[8*i+1] & 0xff) + "";
			}
			// 日
			String day;
			if ((dataContent[8*i+2]&0xff) < 10){
				day = "0" + (dataContent[8*i+2] & 0xff);
			}else{
				day = (dataContent[8*i+2] & 0xff) + "";
			}
			// 时
			String hour;
			if ((dataContent[8*i+3]&0xff) < 10){
				hour = "0" + (dataContent[8*i+3] & 0xff);
			}else{
				hour = (dataContent[8*i+3] & 0xff) + "";
			}
			// 分
			String min;
			if ((dataContent[8*i+4]&0xff) < 10){
				min = "0" + (dataContent[8*i+4] & 0xff);
			}else{
				min = (dataContent[8*i+4] & 0xff) + "";
			}
			// 秒
			String sec;
			// The seconds field is the record's position in this page, not a byte from the packet.
			if (i < 10){
				sec = "0" + i;
			}else{
				sec = "" + i;
			}
			recv_msg[2*i]=year+"-"+month+"-"+day+" "+hour+":"+min+":"+sec;
			// The value is a big-endian 16-bit number written in decimal; bytes 0x01 and 0x2C give
			// "300".
			recv_msg[2*i+1]=(((int)dataContent[8*i+5]&0xff)*256+((int)dataContent[8*i+6]&0xff))+"";	 
	    }
		return recv_msg;
	}
	/**
	 * store all historical data
	 */
	private int historyPending = 0;
	private int historyIndex = 0;
	private JSONArray historyArray = null;
	/**
	 * Turns date and value pairs into objects of the form {"date":..., "value":...}. Each value
	 * passes through Integer.parseInt, which getStrings output always satisfies. On a
	 * JSONException it returns null.
	 */
	private JSONArray toJsonArray(String[] inString){
		List<ProtocolInfo> put= new ArrayList<ProtocolInfo>();
		int len = inString.length/2;
		for(int i=0;i<len;i++){
			ProtocolInfo pinfo  = new ProtocolInfo(this);
			pinfo.label = inString[2*i];
			pinfo.position = Integer.parseInt(inString[2*i+1]);
			put.add(pinfo);
		}
		try {
			JSONArray jsonarray = new JSONArray();
			JSONObject item = null;
			String t0 = null;
			String t1 = null;
			int size = put.size();
			for(int i=0;i<size;i++){
				t0 = put.get(i).label;
				t1 = String.valueOf(put.get(i).position);
				item = new JSONObject();
				item.put("date",t0);
				item.put("value", t1);
				jsonarray.put(item);
			}
			return jsonarray; 
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same conversion as toJsonArray, but it appends to old in place and returns that same array.
	 */
	private JSONArray addJSONArray(JSONArray old ,String[] inString){
		List<ProtocolInfo> put= new ArrayList<ProtocolInfo>();
		int len = inString.length/2;
		for(int i=0;i<len;i++){
			ProtocolInfo pinfo = new ProtocolInfo(this);
			pinfo.label = inString[2*i];
			pinfo.position = Integer.parseInt(inString[2*i+1]);
			put.add(pinfo);
		}
		try {
			JSONObject item = null;
			String t0 = null;
			String t1 = null;
			int size = put.size();
			for(int i=0;i<size;i++){
				t0 = put.get(i).label;
				t1 = String.valueOf(put.get(i).position);
				item = new JSONObject();
				item.put("date",t0);
				item.put("value", t1);
				old.put(item);
			}
			return old; 
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * If put throws, the exception is printed and an empty object is returned.
	 */
	private static JSONObject wrapArray(String key, JSONArray array){
		JSONObject object = new JSONObject();
		try {
			object.put(key, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
