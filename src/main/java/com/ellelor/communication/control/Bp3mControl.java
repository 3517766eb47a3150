package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.A1InsSet_Bp3m;
import com.ellelor.communication.ins.IdentifyIns;
import com.ellelor.communication.ins.InsCallback;

/**
 * Like the BP3L control but starts with the IDPS request and keeps neither the comm nor the mac.
 */
public class Bp3mControl implements DeviceControl{
	
	private A1InsSet_Bp3m instruction;
	
	public Bp3mControl(Context context,BaseComm baseComm,String clientId,String mac,String protocol,InsCallback callback,BaseCommCallback bcCallback){
		instruction = new A1InsSet_Bp3m(context, baseComm, clientId, mac, protocol,callback,bcCallback,false,new IdentifyIns());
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
		// Over classic Bluetooth nothing has read the device information yet: the IDPS
		// request comes first and its answer leads on to identify().
		instruction.getIdps();
	}

	/**
	 * Does nothing, because no comm or mac is kept here to close the link with.
	 */
	@Override
	public void disconnect() {
		
	}

	@Override
	public void destroy() {
		instruction.destroy();
	}
}
