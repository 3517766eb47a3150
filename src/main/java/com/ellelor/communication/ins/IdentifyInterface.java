/*
 * Declares the hooks an instruction-set class can override for device identification, decrypting
 * authentication data, reply timeouts, firmware upgrade and device information queries. Every
 * method here is a no-op default: void methods do nothing, the byte-array and string methods
 * return null and getCurrentState returns false, so a subclass overrides only what it uses.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

public abstract class IdentifyInterface {

	void setInsSetCallback(InsCallback insSetCallbak, String mac, String type, BaseComm baseComm) {

	}

	void setInsSetCallback(InsCallback insSetCallbak, String mac, String type, BaseComm baseComm,
			BaseCommProtocol baseCommProtocol, Context context) {
	}

	/**
	 * Varargs lets one call list several reply ids; this default ignores them.
	 */
	void startTimeout(int sendCommandId, long waitTime, int... commandId) {

	}

	void stopTimeout(int commandId) {

	}

	byte[] identify(byte usUdpOrTcp) {
		return null;
	}

	byte[] deciphering(byte[] data, String type, byte usUdpOrTcp) {
		return null;
	}

	void haveNewDataForUpgrade(int what, int uuid, byte[] data) {

	}

	String getCommandDescription(int what) {
		return null;
	}

	public void setInfo(List<Byte> s) {

	}

	public void setFirmWare(FirmWare firmWare, List<byte[]> firmWareData) {
	}

	public void startUpdate() {
	}

	public boolean getCurrentState(String address) {
		return false;
	}

	public void stopUpdate() {
	}

	public void setCurrentState(String address, boolean upgrade) {
	}

	public void queryInformation(DeviceInfoCallback dicb) {

	};
}
