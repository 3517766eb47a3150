/*
 * Pairs a BleDataReceiver, which delivers readings through the InsCallback, with a
 * BaseCommCallback that announces the connection. Battery reads go to the receiver, and disconnect
 * goes through the shared BaseComm by mac.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BleDataReceiver;
import com.ellelor.communication.ins.InsCallback;

public class BtmControl implements DeviceControl{

    private BleDataReceiver instruction;
    private BaseComm comm;
    private String mac;
    private BaseCommCallback callback;
    private String deviceType;
	
	/**
	 * The protocol string is kept as deviceType so init can report it back together with the mac.
	 */
	public BtmControl(Context context,BaseComm baseComm,String clientId,String mac,String protocol,InsCallback result,BaseCommCallback callback){
		comm = baseComm;
		this.mac = mac;
		deviceType = protocol;
		this.callback = callback;
		instruction = new BleDataReceiver(context, baseComm, mac,protocol, result);
	}

	/**
	 * Leaves every field null, so the other methods depend on the full constructor having been
	 * used.
	 */
	public BtmControl(){
	}

	public void getBattery(){
		instruction.readBattery();
	}

	@Override
	public void init() {
	    // report the device as connected
	    callback.onConnectionStateChange(mac, deviceType, 1, 0, null);
	}

	@Override
	public void disconnect() {
		comm.disconnect(mac);
	}

	@Override
	public void destroy() {
		instruction.destroy();
	}
}
