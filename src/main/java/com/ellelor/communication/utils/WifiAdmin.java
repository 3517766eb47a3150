package com.ellelor.communication.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Wi-Fi state of the phone.
 */
public class WifiAdmin {

    private final ConnectivityManager mConnectivityManager;

    public WifiAdmin(Context context) {
        // Only the system service is kept, not the context.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True only while the Wi-Fi network is connected; mobile data does not count.
     */
    public boolean isWifiConnected() {
        // getNetworkInfo gives null when the phone has no Wi-Fi, which counts as not connected.
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }
}
