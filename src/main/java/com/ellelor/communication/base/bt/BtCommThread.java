package com.ellelor.communication.base.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Classic Bluetooth (SPP) link to one device over its connected RFCOMM socket: the thread reads
 * the socket and hands the bytes, as they come, to the protocol registered for the device;
 * sendData writes to the socket. When the socket ends the link is reported through the
 * BaseCommCallback once: status 2 after disconnect(), status 3 when the link was lost.
 */
public class BtCommThread extends Thread implements BaseComm {

    private static final String TAG = "BtCommThread";
    private static final int READ_BUFFER_SIZE = 1024;

    private final BluetoothSocket mSocket;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private final String mMac;
    private final String mType;
    private final BaseCommCallback mCallback;
    /**
     * The link serves one device, so it has one protocol, whichever addCommNotify registered it.
     */
    private volatile BaseCommProtocol mProtocol;
    private volatile boolean isDisconnecting = false;

    /**
     * The context is taken as the connect thread passes it; the link needs none.
     */
    public BtCommThread(Context context, BluetoothDevice device, String type, BluetoothSocket socket,
                        BaseCommCallback callback) throws IOException {
        super(TAG);
        this.mSocket = socket;
        // The mac without colons is the form reported to the callback.
        this.mMac = device.getAddress().replace(":", "");
        this.mType = type;
        this.mCallback = callback;
        // Streams are taken here, so a socket that fails makes the constructor throw before the
        // thread starts.
        this.mInputStream = socket.getInputStream();
        this.mOutputStream = socket.getOutputStream();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            int length;
            while ((length = mInputStream.read(buffer)) != -1) {
                // Read once: removeCommNotify may clear the field between the check and the call.
                BaseCommProtocol protocol = mProtocol;
                // Bytes that arrive with no protocol registered are dropped, not kept for later.
                if (protocol == null || length == 0) {
                    continue;
                }
                try {
                    // A copy, because the next read reuses the buffer.
                    protocol.unPackageData(Arrays.copyOf(buffer, length));
                } catch (RuntimeException e) {
                    // Bytes the protocol cannot read must not end the link.
                    Log.w(TAG, "unPackageData() failed: " + e);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "run() -- " + e);
        }
        // Closing also on end of stream makes every exit leave the socket closed.
        closeSocket();
        Log.v(TAG, "run() end -- " + mMac + (isDisconnecting ? " disconnected" : " lost"));
        if (mCallback != null) {
            // disconnect sets the flag before closing, so a read that fails because of that close
            // still reports 2.
            mCallback.onConnectionStateChange(mMac, mType, isDisconnecting ? 2 : 3, 0, null);
        }
    }

    @Override
    public void sendData(String mac, byte[] data) {
        try {
            // The lock keeps writes from several threads from interleaving the bytes of two
            // commands.
            synchronized (mOutputStream) {
                mOutputStream.write(data);
                mOutputStream.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "sendData() -- " + e);
            // A failed write does not call packageDataFinish.
            return;
        }
        BaseCommProtocol protocol = mProtocol;
        if (protocol != null) {
            protocol.packageDataFinish();
        }
    }

    @Override
    public void addCommNotify(String mac, BaseCommProtocol protocol) {
        // The mac is ignored. The latest registration replaces the previous one.
        mProtocol = protocol;
    }

    @Override
    public void addCommNotify(BaseCommProtocol protocol) {
        mProtocol = protocol;
    }

    @Override
    public void removeCommNotify(String mac) {
        // The mac is ignored; any registration is cleared.
        mProtocol = null;
    }

    /**
     * Closes the socket; the read then ends and the thread reports status 2.
     */
    @Override
    public void disconnect() {
        // Must come before closeSocket so that run reports status 2 and not 3.
        isDisconnecting = true;
        closeSocket();
        interrupt();
    }

    @Override
    public void disconnect(String mac) {
        disconnect();
    }

    private void closeSocket() {
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "closeSocket() -- " + e);
        }
    }
}
