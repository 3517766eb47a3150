package com.ellelor.communication.base.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ellelor.communication.base.comm.BaseCommCallback;

import java.io.IOException;

/**
 * The link of a BG5 connected on its EE channel (RFCOMM channel 10, PIN from the mac), the path
 * only the BG5 takes; it carries the BG5's bytes as a BtCommThread does.
 */
public class BtCommThreadEE extends BtCommThread {

    public BtCommThreadEE(Context context, BluetoothDevice device, BluetoothSocket socket,
                          BaseCommCallback callback) throws IOException {
        // The type is fixed to "BG5" and reaches the callback with every state change.
        super(context, device, "BG5", socket, callback);
    }
}
