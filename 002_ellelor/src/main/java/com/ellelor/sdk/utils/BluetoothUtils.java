/*
 * Converts between colon-separated Bluetooth addresses and bare 12-hex-digit MAC strings,
 * returning "" for null or empty input.
 */
package com.ellelor.sdk.utils;

import android.text.TextUtils;

public class BluetoothUtils {

    public static String addressToMac(String address) {
        if (address == null || TextUtils.isEmpty(address)) {
            return "";
        }
        // For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        return address.replace(":", "");
    }

    public static String macToAddress(String mac) {
        // Input shorter than 12 characters yields ""; characters after the twelfth are ignored, so
        // "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF".
        if (mac == null || TextUtils.isEmpty(mac) || mac.length() < 12) {
            return "";
        }

        // split the first 12 characters into six two-character octets
        String[] macs = new String[6];
        for(int i = 0; i <= 5; i++){
            macs[i] = mac.substring(2 * i, 2 * i + 2);
        }

        StringBuilder builder = new StringBuilder(macs[0]);
        for(int i = 1; i < macs.length; i++){
            builder.append(":").append(macs[i]);
        }
        return builder.toString();
    }
}
