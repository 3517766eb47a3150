/*
 * Gives callers battery reads, starting and interrupting a measurement, identification, disconnect
 * and cleanup for one device addressed by its mac. Results arrive through the InsCallback and
 * BaseCommCallback passed to the instruction set, not as return values.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.A1InsSet_Bp3l;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.InsCallback;

/**
 * Drives a BP3L cuff through an A1InsSet_Bp3l built once in the constructor; every call here only
 * forwards to it.
 */
public class Bp3lControl implements DeviceControl{
	
	private A1InsSet_Bp3l instruction;
	private BaseComm comm;
	private String mac;
	
	public Bp3lControl(Context context,BaseComm baseComm,String clienID,String mac,String protocol,BaseCommCallback bcCallback,InsCallback callback){
		comm = baseComm;
		this.mac = mac;
		// Each control builds its own IdentifyIns, so identification state is not shared between
		// devices.
		instruction = new A1InsSet_Bp3l(context, baseComm, clienID, mac, protocol,callback,bcCallback,false,new IdentifyIns());
	}

	public void getBattery(){
		instruction.getBattery();
	}
	public void startMeasure(){
		instruction.startMeasure();
	}
	public void interruptMeasure(){
		instruction.interruptMeasure();
	}
	
	@Override
	public void init() {
		// Start-up begins with identify() directly, unlike the BP3M control, which first requests
		// the IDPS.
		instruction.identify();
	}

	@Override
	public void disconnect() {
		// Closes this mac's link through the shared BaseComm; destroy() releases the instruction
		// set separately, so a full teardown calls both.
		comm.disconnect(mac);
	}

	@Override
	public void destroy() {
		instruction.destroy();
	}
}
