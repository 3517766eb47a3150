/*
 * Returns a device id that persists across calls. The id is read from private shared preferences
 * and created on first use, when none is stored yet.
 */
package com.ellelor.communication.deviceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class DeviceIdStore {
	private Context context;
	private String deviceId;
	private boolean initialized = false;

	public DeviceIdStore(Context context) {
		this.context = context;
	}

	public final String getDeviceId() {
		SharedPreferences sp = this.context.getSharedPreferences("device_id.txt", 0);
		this.deviceId = sp.getString("device_id", null);
		if ((this.deviceId == null) ) {
			this.deviceId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
			// The stored id is a random 64-bit value in lowercase hex, up to 16 characters with no
			// leading zeros. commit writes it before the method returns.
			this.deviceId = (new BigInteger(64, new SecureRandom())).toString(16);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("device_id", this.deviceId);
			editor.commit();
		}

		return this.deviceId;
	}
}
