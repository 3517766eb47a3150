package com.ellelor.communication.base.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * USB link to the one device on the phone's USB port (the ECG3 on USB, a BP3M on its cable) over
 * Android's UsbManager: the device's first interface with a bulk IN and a bulk OUT endpoint is
 * claimed; the thread reads the IN endpoint and hands each transfer to the device's protocol,
 * sendData writes to the OUT endpoint. A transfer that starts with A0 (a frame with a one-byte
 * length) goes to unPackageData, any other (the frames with a two-byte length) to
 * unPackageDataUuid. When the device is detached, or after disconnect(), the link is closed and
 * reported through the BaseCommCallback as status 2.
 */
public class UsbCommThread extends Thread implements BaseComm {

    private static final String TAG = "UsbCommThread";
    /**
     * How long a read waits for a transfer before the loop checks whether the link was closed.
     */
    private static final int READ_TIMEOUT = 200;
    private static final int WRITE_TIMEOUT = 1000;
    /**
     * The largest bulk transfer Android hands over in one read.
     */
    private static final int READ_BUFFER_SIZE = 16384;
    private static final byte FRAME_HEAD = (byte) 0xA0;

    private final Context mContext;
    private final UsbDevice mDevice;
    private final String mMac;
    private final String mType;
    private final BaseCommCallback mCallback;
    private final UsbDeviceConnection mConnection;
    private final UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;
    private volatile BaseCommProtocol mProtocol;
    private volatile boolean isRunning = true;
    /**
     * Guarded by this, the same lock sendData writes under, so no write can reach a closed
     * connection.
     */
    private boolean isClosed = false;

    private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The broadcast comes for every detached USB device; only this link's device ends the
            // loop.
            if (mDevice.equals(device)) {
                Log.v(TAG, "detached -- " + mMac);
                isRunning = false;
            }
        }
    };

    /**
     * Opens the device (the app must hold the USB permission for it) and claims its interface.
     */
    public UsbCommThread(Context context, UsbDevice device, String mac, String type, BaseCommCallback callback)
            throws IOException {
        super(TAG);
        this.mContext = context.getApplicationContext();
        this.mDevice = device;
        this.mMac = mac;
        this.mType = type;
        this.mCallback = callback;
        // findBulkInterface also sets mEndpointIn and mEndpointOut.
        this.mInterface = findBulkInterface(device);
        if (mInterface == null) {
            throw new IOException("no interface with bulk endpoints on " + device.getDeviceName());
        }
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mConnection = usbManager.openDevice(device);
        if (mConnection == null) {
            throw new IOException("cannot open " + device.getDeviceName());
        }
        // force true takes the interface over from a kernel driver that holds it.
        if (!mConnection.claimInterface(mInterface, true)) {
            // The constructor throws, so nothing else could close this connection.
            mConnection.close();
            throw new IOException("cannot claim the interface of " + device.getDeviceName());
        }
        // The receiver is registered only after the device is open, so a failed constructor leaves
        // none behind; run() unregisters it, so a constructed thread must be started.
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mDetachReceiver, filter);
        }
    }

    /**
     * Also keeps the interface's endpoints.
     */
    private UsbInterface findBulkInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // Interrupt and isochronous endpoints are skipped; if an interface has several
                // bulk endpoints in one direction, the last one wins.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                mEndpointIn = in;
                mEndpointOut = out;
                return usbInterface;
            }
        }
        return null;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        while (isRunning) {
            // A timeout returns -1, which brings the loop back to checking isRunning.
            int length = mConnection.bulkTransfer(mEndpointIn, buffer, 0, buffer.length, READ_TIMEOUT);
            BaseCommProtocol protocol = mProtocol;
            // Data read while no protocol is attached is dropped.
            if (length <= 0 || protocol == null) {
                continue;
            }
            // The buffer is reused by the next read, so the protocol gets a copy.
            byte[] data = Arrays.copyOf(buffer, length);
            try {
                if (data[0] == FRAME_HEAD) {
                    protocol.unPackageData(data);
                } else {
                    protocol.unPackageDataUuid(null, data);
                }
            } catch (RuntimeException e) {
                // A transfer the protocol cannot read must not end the link.
                Log.w(TAG, "unPackageData() failed: " + e);
            }
        }
        mContext.unregisterReceiver(mDetachReceiver);
        // Closing under the lock waits for a write in progress to finish.
        synchronized (this) {
            isClosed = true;
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        Log.v(TAG, "run() end -- " + mMac);
        if (mCallback != null) {
            // Reported on this thread, after the device is released.
            mCallback.onConnectionStateChange(mMac, mType, 2, 0, null);
        }
    }

    @Override
    public void sendData(String mac, byte[] data) {
        synchronized (this) {
            if (isClosed) {
                Log.w(TAG, "sendData() -- the link is closed");
                return;
            }
            // A negative result is a failed or timed-out write; packageDataFinish() is then not
            // called.
            if (mConnection.bulkTransfer(mEndpointOut, data, 0, data.length, WRITE_TIMEOUT) < 0) {
                Log.w(TAG, "sendData() -- the transfer failed");
                return;
            }
        }
        // Called outside the lock, so the protocol can send again from packageDataFinish().
        BaseCommProtocol protocol = mProtocol;
        if (protocol != null) {
            protocol.packageDataFinish();
        }
    }

    @Override
    public void addCommNotify(String mac, BaseCommProtocol protocol) {
        // The link keeps one protocol; the mac is ignored and the last one added wins.
        mProtocol = protocol;
    }

    @Override
    public void addCommNotify(BaseCommProtocol protocol) {
        mProtocol = protocol;
    }

    @Override
    public void removeCommNotify(String mac) {
        // Clears the protocol whatever mac is given.
        mProtocol = null;
    }

    /**
     * Ends the reading; the thread then closes the device and reports status 2.
     */
    @Override
    public void disconnect() {
        isRunning = false;
    }

    @Override
    public void disconnect(String mac) {
        disconnect();
    }
}
