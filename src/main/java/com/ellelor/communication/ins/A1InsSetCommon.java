/*
 * Builds command frames for a blood pressure device, sends them through a classic Bluetooth or BLE
 * protocol chosen by model, and handles the identification handshake. Most request methods build a
 * byte array that starts with deviceType. Each then arms a timeout on identifyInterface, keyed by
 * the command code, and hands the frame to protocol.packageData. Replies come back through
 * haveNewData: it drives authentication and forwards every other code to identifyInterface.
 * parseIdpsResponse decodes the device information block, broadcasts it, and then either hands the
 * device to AbiControlSubManager or continues with identify. destroy nulls protocol and comm, so
 * it must be the last call.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.Intent;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.base.protocol2.BleCommProtocol2;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 *<p>Description: Blood pressure measuring instrument control class for Bluetooth and BLE communication</p> 
 */
class A1InsSetCommon implements NewDataCallback {

	private String logTag = "A1InsSetCommon";
	/**
	 * First byte of every frame built here; it is also passed to the protocol constructors,
	 * identify and deciphering.
	 */
	public static final byte deviceType = (byte) 0xa1;
	protected Context context;
	protected BaseCommProtocol protocol;
	protected String mac;
	protected InsCallback insCallback;
	private BaseComm comm;
	/**
	 * Seeded from the cached IDPS in the constructor and replaced by parseIdpsResponse; the 0xfb
	 * case reads it to pick the deciphering key.
	 */
	public String protocolString = "";
	protected String modelType;
	String userName;
	private BaseCommCallback commCallback;
	private IdentifyInterface identifyInterface;
	
	public boolean getOfflineData = false;
	/**
	 * Set false by both startMeasure variants and true by interruptMeasure.
	 */
	public boolean isStopMeasure = true;
	
	A1InsSetCommon(Context context, BaseComm comm, String userName, String mac, String model,
			InsCallback insCallback, BaseCommCallback commCallback,boolean newBaseComm,IdentifyInterface identifyInterface) {
		this.context = context;
		this.comm = comm;
		this.mac = mac;
		this.modelType = model;
		this.insCallback = insCallback;
		this.commCallback = commCallback;
		this.userName = userName;
		this.newBaseComm = newBaseComm;
		this.identifyInterface = identifyInterface;
		// These four models use BtCommProtocol; any other model gets a BleCommProtocol2.
		if(model.equals("BP7S") || model.equals("BP5") || model.equals("BP7") || model.equals("BP3M")){
			protocol = new BtCommProtocol(comm,this);
		}else{
			if(newBaseComm){
				protocol = new BleCommProtocol2(context, comm, mac, deviceType, this);
			}else{
				// Only when newBaseComm is false does identifyInterface receive the callback, comm
				// and BLE protocol.
				BleCommProtocol2 bleProtocol = new BleCommProtocol2(context, comm, mac, deviceType, this);
				protocol = bleProtocol;
				identifyInterface.setInsSetCallback(insCallback, mac, model, comm, bleProtocol, context);
			}
		}
		
		// Taking protocolString from the manager's IDPS cache lets the 0xfb key choice work before
		// any IDPS reply is parsed here.
		IDPS idps = iHealthDevicesManager.getInstance().getIdps(mac);
		if (null != idps) {
			protocolString = idps.getProtoclString();
		}
	}
	
	// length of a zero-terminated string starting at start, at most 16
	private int measureStringLength(byte[] serialNumber, int start) {
        // Example: bytes 'A','B',0 from start give 2, and twenty non-zero bytes stop the count at
        // 16.
        int count = 0;
        for (int i = start; i < serialNumber.length; i++) {
            if (serialNumber[i] == 0) {
                break;
            }
            count++;
            if (count > 15) {
                break;
            }
        }
        return count;
    }
	
	 private void reportError(int code, String text, String apiLocation) {
	        // Failures while posting are swallowed, so the disconnect that follows in the 0xfe
	        // case still runs.
	        try {
	            SemaTextHttpsPost.getInstance().postMessage(mac, modelType, code + "", text, apiLocation);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	
	public void getIdps(){
		Log.p(logTag, Log.Level.INFO, "getIdps");
		byte[] data = new byte[]{
				(byte) 0xa1,
				(byte) 0xf1
		};
		// The first argument is the same key that getCommandDescription and stopTimeout use; 4000
		// and the codes listed after it go to identifyInterface with it.
		identifyInterface.startTimeout(0xf1, 4000, 0xf0,0xff);
		protocol.packageData(mac, data);
	}
	
	public void setMemory_Size(int size) {
	    Log.p(logTag, Log.Level.INFO, "setMemory_Size", size);
	    // Becomes the third byte of the 0x40 and 0x46 frames after a byte cast, so 257 is sent as
	    // 1.
	    memory_Size = size;
	}
	
	public void identify() {
		Log.p(logTag, Log.Level.INFO, "identify");
		// The 0xfb reply among the listed codes is the challenge that haveNewData answers.
		identifyInterface.startTimeout(0xfa, 4000,0xfb,0xfd,0xfe);
		protocol.packageData(mac, identifyInterface.identify(deviceType));
	}
	
	public void getBattery() {
		Log.p(logTag, Log.Level.INFO, "getBattery");
		byte[] data = new byte[]{
				(byte) 0xa1,
				(byte) 0x20,
				0, 0, 0
		};
		identifyInterface.startTimeout(0x20, 4000, 0x20);
		protocol.packageData(mac, data);
		// Only BP3M also reports an enterAction once the request is sent.
		if(modelType.equals("BP3M")){
			insCallback.enterAction("battery_bp");
		}
	}
	
	public void getFunctionInfo() {
		Log.p(logTag, Log.Level.INFO, "getFunctionInfo");
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		// The year is sent as an offset from 2000 in one byte, so 2000+n sends n; years before
		// 2000 send 0.
		int year = cal.get(Calendar.YEAR) < 2000 ? 0 : cal.get(Calendar.YEAR) - 2000;
		// Calendar months start at 0, so MONTH 0 is sent as 1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		byte bYear = (byte) year;
		byte bMonth = (byte) month;
		byte bDay = (byte) day;
		byte bHour = (byte) hour;
		byte bMin = (byte) min;
		byte bSecod = (byte) second;

		// Local date and time follow the command byte in the order year, month, day, hour, minute,
		// second.
		byte[] data = new byte[] { (byte) 0xa1, 0x21, bYear, bMonth, bDay, bHour, bMin, bSecod };
		identifyInterface.startTimeout(0x21, 4000, 0x21,0x38);
		protocol.packageData(mac, data);
	}
	
	/**
	 * Defaults to 1 until setMemory_Size is called.
	 */
	int memory_Size = 1;
	public void getOfflineDataNum() {
		Log.p(logTag, Log.Level.INFO, "getOfflineDataNum");
		byte bType = (byte) memory_Size;
		byte[] command = new byte[] { deviceType, 0x40, bType, 0x00, 0x00 };
		identifyInterface.startTimeout(0x40, 4000, 0x40,0x38);
		protocol.packageData(mac, command);
	}
	
	public void getOfflineData() {
		Log.p(logTag, Log.Level.INFO, "getOfflineData");
	    byte bType = (byte) memory_Size;
	    byte[] data = new byte[] { deviceType, 0x46, bType, 0x00, 0x00 };
		identifyInterface.startTimeout(0x46, 4000, 0x46,0x38);
		protocol.packageData(mac, data);
    }
	
	public void getOfflineDataOver() {
		Log.p(logTag, Log.Level.INFO, "getOfflineDataOver");
	    byte[] data = new byte[] { deviceType, 0x47, 0, 0, 0 };
		identifyInterface.startTimeout(0x47, 4000, 0x47,0x38);
		protocol.packageData(mac, data);
	}
	
	public void startMeasure() {
		Log.p(logTag, Log.Level.INFO, "startMeasure");
		isStopMeasure = false;
		byte[] data = new byte[] { deviceType, 0x31, 0, 0, 0x4b, 0, 0x29, 0, 0x1b, 0x1e };
		// Both startMeasure variants arm this same timeout list.
		identifyInterface.startTimeout(0x31, 4000, 0x30,0x32,0x3a,0x3b,0x3c,0x3d,0x3e,0x36,0x37,0x38);
		protocol.packageData(mac, data);
	}
	
	public void startMeasure(int mStartMeasureType, int mStartMeasureEffcCompenValue, int mStartMeasureHighPres, int mHeartRateThreshold) {
		Log.p(logTag, Log.Level.INFO, "startMeasure");
		isStopMeasure = false;
		// Each 16-bit value is split big-endian into two bytes, so 300 gives 0x01 and 0x2C; bits
		// above the 16th are dropped.
		byte command2 = (byte)(mStartMeasureHighPres >> 8);
        byte command3 = (byte)(mStartMeasureHighPres & 0x00ff);
        byte command4 = (byte)(mHeartRateThreshold >> 8);
        byte command5 = (byte)(mHeartRateThreshold & 0x00ff);
        // The first ten bytes match the plain startMeasure frame; the other six bytes are appended
        // after them.
        byte[] data = new byte[] { deviceType, 0x31, 0, 0, 0x4b, 0, 0x29, 0, 0x1b, 0x1e, 0, 0x05, command2, command3,command4,command5 };
		identifyInterface.startTimeout(0x31, 4000, 0x30,0x32,0x3a,0x3b,0x3c,0x3d,0x3e,0x36,0x37,0x38);
		protocol.packageData(mac, data);
	}
	
	public void interruptMeasure() {
		Log.p(logTag, Log.Level.INFO, "interruptMeasure");
		byte[] data = new byte[] { deviceType, 0x37, 0, 0, 0 };
		// No timeout is armed for this frame.
		protocol.packageData(mac, data);
		isStopMeasure = true;
		if(modelType.equals("BP5") || modelType.equals("BP7") || modelType.equals("BP3M")){
			// For BP5, BP7 and BP3M, the timer clears any 0x37 timeout after 500 ms and reports
			// interrupted_bp without waiting for a device reply.
			new Timer().schedule(new TimerTask() {
    			@Override
    			public void run() {
    				identifyInterface.stopTimeout(0x37);
    				insCallback.onNotify(mac, modelType, "interrupted_bp", null);
    			}
    		}, 500);
		}
	}
	
	/**
	 * Fixed at construction; only the false path registers the protocol with identifyInterface.
	 */
	private boolean newBaseComm;
	void sendAskCommand() {
		// The ask frame carries only the device type byte and goes through packageDataAsk rather
		// than packageData.
		byte data[] = new byte[] { deviceType};
		protocol.packageDataAsk(data);
	}

	void sendCommand(byte command) {
		// Sends a bare two-byte command and arms no timeout.
		byte[] data = new byte[] { deviceType, command };
	    protocol.packageData(mac, data);
	    
	}
	
	@Override
	public void haveNewData(int what, int type, byte[] data) {
		byte[] commandBuffer;
		switch (what) {
		case 0xfd:
			// 0xfd is one of the codes the 0xfc challenge answer waits for, and it is reported as
			// connection state 1.
			commCallback.onConnectionStateChange(mac, modelType, 1, 0, null);
			break;
		case 0xff:
            // 0xff is among the codes getIdps waits for, and it restarts identification.
            identify();
            break;
        case 0xfe:
            reportError(1011, "FE", "certification");
            // A failed certification ends this device's connection after reporting error 1011
            // (the BLE link is shared by every device).
            comm.disconnect(mac);
            break;
		case 0xfb:
			// answer the device's identification challenge; some protocols use another key
			String identifyModel = modelType;
			commandBuffer = identifyInterface.deciphering(data, identifyModel, deviceType);
			// The model-named key is replaced for these two exact protocol strings; a protocol
			// string containing BPV23 overrides both.
			if("com.jiuan.BPAV21".equals(protocolString) || "com.jiuan.BPAV22".equals(protocolString)){
				commandBuffer = identifyInterface.deciphering(data, "KN-550BT_BPAV21", deviceType);
			}
			if(protocolString != null){
				if(protocolString.contains("com.jiuan.BPV23")){
					commandBuffer = identifyInterface.deciphering(data, "BPweixin", deviceType);
				}
			}
			// The answer is keyed 0xfc and waits for 0xfd or 0xfe, which the cases above handle.
			identifyInterface.startTimeout(0xfc, 4000, 0xfd,0xfe);
			protocol.packageData(mac, commandBuffer);
			break;

		default:
			identifyInterface.haveNewDataForUpgrade(what, type, data);
			break;
		}
	}

	@Override
	public void haveNewDataUuid(final String uuid, byte[] data) {
	}

	public void destroy() {
		Log.p(logTag, Log.Level.INFO, "destroy");
        // protocol can already be null after a previous destroy, hence the check.
        if (protocol != null) {
            protocol.destroy();
        }
        protocol = null;
        comm = null;
    }

	void parseIdpsResponse(byte[] data) {
		// Layout: protocol string at 0, accessory name at 16, firmware at 32, hardware at 35,
		// manufacturer at 38 and model at 54, with each string up to 16 bytes.
		byte[] protocolstring = new byte[measureStringLength(data, 0)];
		byte[] accessoryname = new byte[measureStringLength(data, 16)];
		byte[] firmwareversion = new byte[3];
		byte[] hardwareversion = new byte[3];
		byte[] manufacture = new byte[measureStringLength(data, 38)];
		// An empty model field still copies 16 bytes, so data needs at least 70 bytes; a shorter
		// array throws inside the try, and nothing is broadcast.
		byte[] modenumber = new byte[measureStringLength(data, 54) == 0 ? 16 : measureStringLength(data, 54)];
		try {
            System.arraycopy(data, 0, protocolstring, 0, protocolstring.length);
            System.arraycopy(data, 16, accessoryname, 0, accessoryname.length);
            for (int i = 0; i < 3; i++) {
                int temp = data[32 + i];
                // Raw digit values below '0' are turned into ASCII digits, so bytes 2,1,1 become
                // "2.1.1"; bytes that are already ASCII pass through unchanged.
                if (temp < 48) {
                    temp += 48;
                }
                firmwareversion[i] = (byte) temp;
            }
            for (int i = 0; i < 3; i++) {
                int temp = data[35 + i];
                if (temp < 48) {
                    temp += 48;
                }
                hardwareversion[i] = (byte) temp;
            }
            System.arraycopy(data, 38, manufacture, 0, manufacture.length);
            System.arraycopy(data, 54, modenumber, 0, modenumber.length);
            
            String protocolStr, firmStr, hardStr, modelStr, manuStr;
            
            protocolStr = new String(protocolstring, "UTF-8");
		    // Updating protocolString here changes the deciphering key used by later 0xfb
		    // challenges.
		    protocolString = protocolStr;
            String accessorynameStr = new String(accessoryname, "UTF-8");
            firmStr = String.format("%c.%c.%c", firmwareversion[0], firmwareversion[1], firmwareversion[2]);
            hardStr = String.format("%c.%c.%c", hardwareversion[0], hardwareversion[1], hardwareversion[2]);
            Log.i(logTag, "fVer: " + firmStr);
            Log.i(logTag, "hVer: " + hardStr);
            // A hardware version of 0.0.0 is reported as 1.0.0.
            if(hardStr.equals("0.0.0")){
                    hardStr = "1.0.0";
            }  
            // A model field starting with 'B' (ASCII 66) is used as sent; otherwise a name is
            // built from modelType.
            if (modenumber[0] == 66 ) {
                    modelStr = new String(modenumber, "UTF-8");
            }else{
                   switch(modelType){
                   case "BP5":
                        // A BP5 speaking BPV21 is reported as BPS5X, which sends it to
                        // createControlUnkonwn below.
                        modelStr = protocolStr.contains("com.jiuan.BPV21") ? "BPS5X 11070" : "BP5 11070";
                           // For these firmware versions the hardware version is forced to 1.0.0.
                           if(firmStr.equals("2.1.1")){
                                   hardStr = "1.0.0";
                          }
                        break;
                   case "BP7":
                        modelStr = "BP7 11070";
                           if(firmStr.equals("2.2.1")){
                                   hardStr = "1.0.0";
                           }
                        break;
                   case "BP7S":
                        modelStr = "BP7S 11070";
                        break;
                   default:
                            modelStr = "BPx 11070";
                            break;
                   }
               }
            
            manuStr = new String(manufacture, "UTF-8");
            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolStr);
            intent.putExtra("accessoryname", accessorynameStr);
            intent.putExtra("firmwareversion", firmStr);
            intent.putExtra("hardwareversion", hardStr);
            intent.putExtra("modenumber", modelStr);
            intent.putExtra("manufacture", manuStr);
            intent.putExtra("serialnumber", mac);
            intent.putExtra("type", modelType);
            // setPackage keeps the broadcast within this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Log.i(logTag, " -----modeNumber----- " + modelStr + " -----mac----- " + mac + " -----mType----- " + modelType + " -----mUserName----- " + userName);
            // BPS5A and BPS5C get an up control, BPS5B and BPS5D a down control, and BPS5X an
            // unknown control. Those paths do not call identify here; every other model continues
            // the handshake directly.
            if (modelStr.contains("BPS5A")) {
            	AbiControlSubManager.getInstance().createControlUp(context, comm, protocol, userName, mac, modelType, "abi_arm", insCallback, commCallback);
            } else if (modelStr.contains("BPS5C")) {
            	AbiControlSubManager.getInstance().createControlUp(context, comm, protocol, userName, mac, modelType, "abi_arm", insCallback, commCallback);
            } else if (modelStr.contains("BPS5B")) {
            	AbiControlSubManager.getInstance().createControlDown(context, comm, protocol, userName, mac, modelType, "abi_leg", insCallback, commCallback);
            } else if (modelStr.contains("BPS5D")) {
            	AbiControlSubManager.getInstance().createControlDown(context, comm, protocol, userName, mac, modelType, "abi_leg", insCallback, commCallback);
            } else if (modelStr.contains("BPS5X")) {
            	AbiControlSubManager.getInstance().createControlUnkonwn(context, comm, protocol, userName, mac, modelType, "abi_unknown", insCallback, commCallback);
			} else {
				identify();
			}
        }catch (UnsupportedEncodingException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
	}
	
	String getErrorDescription(int error) {
		String errorDesc;
		// Codes without a case, such as 15 or 18 to 31, return UNKNOWN ERROR.
		switch (error) {
		case 0:
			errorDesc = "Not find a suitable zero in 20s.";
			break;
		case 1:
			errorDesc = "Not find high pressure.";
			break;
		case 2:
			errorDesc = "Not find low pressure or the high pressure value is lower than the low pressure value.";
			break;
		case 3:
			errorDesc = "Pressurization fast.";
			break;
		case 4:
			errorDesc = "Pressurization slow.";
			break;
		case 5:
			errorDesc = "Pressure exceeds 300mmHg.";
			break;
		case 6:
			errorDesc = "Time of pressure greater than 15 mmHg exceeds 160s.";
			break;
		case 7:
			errorDesc = "EE read and write error.";
			break;
		case 8:
			errorDesc = "EE three backup data error.";
			break;
		case 9:
			errorDesc = "Retention";
			break;
		case 10:
			errorDesc = "SPAN value error.";
			break;
		case 11:
			errorDesc = "CRC errors.";
			break;
		case 12:
			errorDesc = "Connect error.";
			break;
		case 16:
			errorDesc = "High or low pressure value of measurement exceeds the set lower limit.";
			break;
		case 17:
			errorDesc = "Arm movement during the measurement over the machine set point.";
			break;
		case 32:
			errorDesc = "device is measuring, can't respond directive";
			break;
		case 13:
			errorDesc = "Low power tips.";
			break;
		case 14:
			errorDesc = "High or low pressure value of measurement exceeds the set upper limit.";
			break;
		case 400:
			errorDesc = "the argument of method is illegal.";
			break;
		case 401:
			errorDesc = "the operation is illegal.";
			break;
		default:
			errorDesc = "UNKNOWN ERROR";
			break;
		}
		return errorDesc;
	}
	
	public String getCommandDescription(int command) {
		// Both 0x46 and 0x4a map to getOfflineData().
		switch (command) {
		case 0x21:
			return "getFunctionInfo()";
			
		case 0x40:
			return "getOfflineNum()";
		case 0x46:
			return "getOfflineData()";
		case 0x47:	
			return "getOfflineDataOver()";
		case 0x20:	
			return "getBattery()";
		case 0xf1:	
			return "getIDPS()";
		case 0xfa:	
			return "identify()";
	
		case 0x4a:
			return "getOfflineData()";
		
		case 0x31:
			return "startMeasure()";
		case 0x37:
			return "interruptMeasure()";
		}
		// Command codes not listed here are described by identifyInterface.
		return identifyInterface.getCommandDescription(command);
	}
}
