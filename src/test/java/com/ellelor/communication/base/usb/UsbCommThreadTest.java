package com.ellelor.communication.base.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.ECGUSBCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The USB link (UsbCommThread over Robolectric's UsbManager) with the ECG3's USB framing
 * (ECGUSBCommProtocol): the test plays the device on the bulk endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCommThreadTest.ShadowDeviceConnection.class)
public class UsbCommThreadTest {

    /**
     * Robolectric's connection takes the bulk writes; this one also hands the device's transfers
     * to the reads of the IN endpoint, which the stock shadow does not.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow per connection, out of the test's reach;
         * setUp clears it because it outlives each test.
         */
        static final BlockingQueue<byte[]> FROM_DEVICE = new LinkedBlockingQueue<>();
        /**
         * The last connection that claimed an interface; the test reads the bulk writes back from
         * it.
         */
        static ShadowDeviceConnection opened;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            opened = this;
            return super.claimInterface(usbInterface, force);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // OUT writes go to the stock shadow so that readOutgoingData can see them.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            }
            try {
                // If nothing arrives within the read's timeout, or the wait is interrupted, the
                // read returns -1, as a failed transfer would.
                byte[] transfer = FROM_DEVICE.poll(timeout, TimeUnit.MILLISECONDS);
                if (transfer == null) {
                    return -1;
                }
                // A queued transfer must fit in the buffer from offset; it is never split across
                // reads.
                System.arraycopy(transfer, 0, buffer, offset, transfer.length);
                return transfer.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private final NewDataCallback commandSet = new NewDataCallback() {
        @Override
        public void haveNewData(int what, int stateId, byte[] data) {
            frames.add(String.format("%02X/%d/%s", what, stateId, ByteBufferUtil.Bytes2HexString(data)));
        }

        @Override
        public void haveNewDataUuid(String uuid, byte[] data) {
        }
    };
    private UsbDevice ecg3;

    @Before
    public void setUp() {
        ShadowDeviceConnection.FROM_DEVICE.clear();
        // 0x81 has the IN direction bit set and 0x01 does not; both are bulk endpoints with
        // 64-byte packets.
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "ecg", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        ecg3 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2E30, 4, 0, 0, 0, "ellelor", "ECG3", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true gives the app permission for the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(ecg3, true);
    }

    @Test
    public void carriesFramesBothWaysAndReportsTheDetach() throws Exception {
        UsbCommThread comm = new UsbCommThread(RuntimeEnvironment.getApplication(), ecg3, "000000000000", "ECGUSB",
                (mac, type, status, errorID, map) -> states.add(mac + "/" + type + "/" + status));
        comm.start();
        ECGUSBCommProtocol protocol = new ECGUSBCommProtocol(comm, commandSet);

        protocol.packageData(new byte[]{(byte) 0xAB, (byte) 0xFA});
        // Seven bytes: B0, length 04, the four bytes it counts, and a checksum, the low byte of
        // their sum: 00+01+AB+FA = 0x1A6, so A6.
        byte[] sent = new byte[7];
        ShadowDeviceConnection.opened.readOutgoingData(sent);
        assertEquals("B0040001ABFAA6", ByteBufferUtil.Bytes2HexString(sent));

        // a frame with a one-byte length, then one with a two-byte length
        ShadowDeviceConnection.FROM_DEVICE.add(ByteBufferUtil.hexStringToByte("A0050002ABFB11B9"));
        // The two-byte length 0x0006 counts 00 04 AB B3 22 33, whose sum 0x1B7 gives checksum B7;
        // the byte after AB is reported as what and the rest as data.
        ShadowDeviceConnection.FROM_DEVICE.add(ByteBufferUtil.hexStringToByte("D000060004ABB32233B7"));
        assertEquals("FB/0/11", frames.poll(5, TimeUnit.SECONDS));
        assertEquals("B3/0/2233", frames.poll(5, TimeUnit.SECONDS));

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, ecg3));
        // The broadcast is delivered on the main looper, which must be idled before the state can
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();
        // The detach comes as status 2 for the MAC and type given at construction.
        assertEquals("000000000000/ECGUSB/2", states.poll(5, TimeUnit.SECONDS));
        assertNull(frames.poll());
    }
}
