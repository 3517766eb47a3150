/*
 * Talks to a thermometer through standard Bluetooth GATT services rather than a command protocol.
 * getBattery reads the Battery Level characteristic, getMeasurement turns on the Temperature
 * Measurement characteristic of the Health Thermometer service, and results arrive in
 * haveNewDataUuid keyed by characteristic UUID. A Temperature Measurement call with no data means
 * enabling finished, so the flag is set and later getMeasurement calls only report success; a call
 * with data is decoded by decodeTHResult and reported as a measurement result.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TS28BInsSet implements NewDataCallback{

	private BaseComm mComm;
	private InsCallback mInsCallback;
	private BleCommContinueProtocol mbleCommContinueProtocol;
	private String mAddress, mType;
	private Context mContext;
	private BleComm mBleCom;
	
	private static final String TAG = "TS28BInsSet";
    /**
     * Set only when the enable confirmation arrives; nothing here clears it.
     */
    private boolean enableMeasurementFlag = false;
	
	public TS28BInsSet(Context context,BaseComm comm, BleComm bleCom, String uname, String address, String type, 
			final InsCallback callback,BaseCommCallback mBaseCommCallback){
		mContext = context;
		mComm = comm;
		mBleCom = bleCom;
		mAddress = address;
		mType = type;
		mInsCallback = callback;
		// Built with this object as its data callback and released in destroy.
		mbleCommContinueProtocol = new BleCommContinueProtocol(comm, address, this);
	}
	
	/**
	 * 获取电量
	 */
	public boolean getBattery(){
		BleComm bleComm = null;
		// Reading needs a BleComm; for any other comm the call returns false without sending.
		if(!(mComm instanceof BleComm)){
			return false;
		}else{
			bleComm = (BleComm)mComm;
		}
		UUID serviceUuid = UUID
				.fromString("0000180f-0000-1000-8000-00805f9b34fb");
		UUID charaticUuid = UUID
				.fromString("00002a19-0000-1000-8000-00805f9b34fb");
		// Battery Service and Battery Level characteristic; the value comes back through
		// haveNewDataUuid.
		return bleComm.Obtain(mAddress, serviceUuid, charaticUuid);
	}

    /**
     * 获取测量
     */
    public void getMeasurement() {

        if (!enableMeasurementFlag) {
            String serviceUUid  = "00001809-0000-1000-8000-00805f9b34fb";
            String charaTUUid   = "00002a1c-0000-1000-8000-00805f9b34fb";
            String charaSvcUUid = "0000180a-0000-1000-8000-00805f9b34fb";
            // Uses mBleCom, not mComm, to enable Temperature Measurement under Health Thermometer,
            // with Device Information passed as the second service.
            mBleCom.getService(mAddress, serviceUUid, null, charaTUUid, charaSvcUUid, true);
        }else {
            mInsCallback.onNotify(
                    mAddress,
                    mType,
                    "action_enable_measurement_success",
                    new JSONObject().toString());
        }
    }
	
	@Override
	public void haveNewData(int commandID, int length, byte[] command) {

	}

    @Override
	public void haveNewDataUuid(String uuid, byte[] command) {
		if(uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")){
			int batteryLevel = command[0];
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("battery", batteryLevel);
				mInsCallback.onNotify(mAddress, mType, "action_battery",
						jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    } else if (uuid.equals("00002a1c-0000-1000-8000-00805f9b34fb")){
            // A null payload on this characteristic is the enable confirmation, not a reading.
            if (command == null) {
                // 使能测量结果
                enableMeasurementFlag = true;
                mInsCallback.onNotify(
                        mAddress,
                        mType,
                        "action_enable_measurement_success",
                        new JSONObject().toString());
            }else {
                // 测量数据统计
                StatisticalManager.getInstance().statisticalPoint(1, null, mType, mAddress);
                JSONObject jsonObjectTemp = null;
                try {
                    jsonObjectTemp = decodeTHResult(command, command.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null means fewer than 5 bytes or a decoding exception, and then nothing is
                // reported.
                if (jsonObjectTemp == null) {
                    return;
                }
                mInsCallback.onNotify(
                        mAddress,
                        mType,
                        "action_measurement_result",
                        jsonObjectTemp.toString()
                );
            }
        }
		
	}
	
	//decode health thermometer data
	private JSONObject decodeTHResult(byte[] data, int length)
	{
		// Five bytes is the flags byte plus the 4-byte temperature value.
		if(length < 5)
		{
			Log.e(TAG,"Invalidate data");
			return null;
		}
		
		JSONObject jsonObject = new JSONObject();
		try
		{
			ContinuaDataAnalysis dataAnalysis = new ContinuaDataAnalysis(data, length);
			 //bit0 unit flag
			byte measureFlag = dataAnalysis.read8ByteValue();
			// Bit 0 of the flags byte is the unit flag.
			int unitFlag = measureFlag & 0x01;
			jsonObject.put("unit_flag", unitFlag);
			
		     //Temperature Measurement Value (SFLOAT)
            float result = dataAnalysis.readFloatValue();
            jsonObject.put("result", result);
			// bit1 time stamp flag
            int tsFlag = (measureFlag >> 1) & 0x01;
            jsonObject.put("ts_flag", tsFlag);
            if (tsFlag == 1) {
            	// The timestamp bytes are read only to step past them so the type byte is read at
            	// the right offset; the reported ts is the phone's current time.
            	dataAnalysis.readDateValue();
            	jsonObject.put("ts", getMeasurementTime());
            }
            
            // bit2 thermometer type
            int typeFlag = (measureFlag >> 2) & 0x01;
            jsonObject.put("thermometer_type_flag", typeFlag);
            if (typeFlag == 1) {
                // The type byte is present only when flag bit 2 is set.
                int thermometer_type_value = dataAnalysis.readUInt8Value();
                jsonObject.put("thermometer_type", thermometer_type_value);
            }
            // bit3  reserved

		}catch(JSONException e){
			e.printStackTrace();
		}
		return jsonObject;
	}

	public void destroy() {
		mInsCallback = null;
		mContext = null;
		// Checked because a second destroy finds the protocol already null.
		if (mbleCommContinueProtocol != null) {
			mbleCommContinueProtocol.destroy();
		}
		mbleCommContinueProtocol = null;
	}

    private String getMeasurementTime() {
        // Local time zone, with a US locale so the digits are ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }
}
