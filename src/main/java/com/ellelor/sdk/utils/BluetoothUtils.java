/*
 * Converts between colon-separated Bluetooth addresses and bare 12-character MAC strings.
 */
package com.ellelor.sdk.utils;

import android.text.TextUtils;

public class BluetoothUtils {
    /**
     * Null or empty input gives ""; otherwise every colon is removed, so "AA:BB:CC:DD:EE:FF"
     * becomes "AABBCCDDEEFF".
     */
    public static String addressToMac(String address) {
        if (address == null || TextUtils.isEmpty(address)) {
            return "";
        }
        return address.replace(":", "");
    }

    public static String macToAddress(String macAddr) {
        // Input shorter than 12 characters gives "", and characters past the twelfth are dropped,
        // so "AABBCCDDEEFF00" gives "AA:BB:CC:DD:EE:FF".
        if (macAddr == null || TextUtils.isEmpty(macAddr) || macAddr.length() < 12) {
            return "";
        }
        String byte1 = macAddr.substring(0, 2);
        String byte2 = macAddr.substring(2, 4);
        String byte3 = macAddr.substring(4, 6);
        String byte4 = macAddr.substring(6, 8);
        String byte5 = macAddr.substring(8, 10);
        String byte6 = macAddr.substring(10, 12);
        return byte1 + ":" + byte2 + ":" + byte3 + ":" + byte4 + ":" + byte5 + ":" + byte6;
    }
}
