package com.ellelor.communication.base.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Receives the datagrams that arrive on the UDP search socket and hands each one to the callback.
 * The socket belongs to the caller (WifiUtil), who also closes it; closing it ends the loop.
 */
public class WifiCommThread extends Thread {

    private static final String TAG = "WifiCommThread";
    /**
     * Large enough for any HS5 reply (the search reply is 135 bytes); a longer datagram is cut.
     */
    private static final int RECEIVE_BUFFER_SIZE = 1024;

    private final UdpSearchCallback mCallback;
    private final DatagramSocket mSocket;
    private volatile boolean isRunning = true;

    /**
     * The context and the WifiManager are taken as WifiUtil passes them; receiving needs neither.
     */
    public WifiCommThread(UdpSearchCallback callback, Context context, DatagramSocket socket, WifiManager wifiManager) {
        super("WifiCommThread");
        this.mCallback = callback;
        this.mSocket = socket;
    }

    @Override
    public void run() {
        if (mSocket == null) {
            Log.e(TAG, "run() socket is null, nothing to receive.");
            return;
        }
        byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
        // A socket the caller has already closed ends the loop before the next receive.
        while (isRunning && !mSocket.isClosed()) {
            // A fresh packet on each loop, because receive() shrinks a packet's length to the last
            // datagram it held.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                // The socket was closed (stop of discovery or a new socket), so the loop ends.
                break;
            }
            // A datagram that arrives after stopThread() is dropped.
            if (!isRunning) {
                break;
            }
            // The buffer is reused for the next datagram, so the callback gets a copy of this one.
            byte[] datas = Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                    packet.getOffset() + packet.getLength());
            try {
                mCallback.searchUdpNotify(datas);
            } catch (RuntimeException e) {
                // A datagram the callback cannot read (e.g. too short) must not end the receiving.
                Log.w(TAG, "searchUdpNotify() failed for " + datas.length + " bytes: " + e);
            }
        }
        Log.d(TAG, "run() end");
    }

    /**
     * Ends the loop; a receive that is blocked ends when the caller closes the socket.
     */
    public void stopThread() {
        isRunning = false;
        // interrupt() alone does not end a blocked DatagramSocket.receive; closing the socket
        // does.
        interrupt();
    }
}
