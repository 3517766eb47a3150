/*
 * Exercises ECG3 on both transports and the offline ECG algorithm with one synthetic signal. Over
 * BLE the played device streams online packets, and the test collects the heart rate each packet
 * carries. Over USB, a Robolectric shadow of UsbDeviceConnection routes bulk transfers. OUT writes
 * go to the played device, and IN reads take the frames queued in FROM_DEVICE, so UsbCommThread
 * runs unchanged. The USB test then walks the sync exchange: storage info, mark file, data packets
 * and end, then checks the written files. The last test calls ECGOffline directly on a record with
 * a lead-off stretch.
 */
package com.ellelor.communication.control;

import static com.ellelor.communication.manager.PlayedDevice.MAC;
import static com.ellelor.communication.manager.PlayedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Parcelable;

import com.ellelor.communication.base.ecg.ECGOffline;
import com.ellelor.communication.base.usb.UsbCommThread;
import com.ellelor.communication.manager.PlayedDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * ECG3 over BLE (online data) and over USB (offline records synced to files; the device is played
 * on the bulk endpoints of UsbCommThread), both
 * identified with the native placeholder key; and the offline algorithm's heart rate per hour and
 * lead-off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgDevicesTest.ShadowDeviceConnection.class)
public class EcgDevicesTest {

    /** 250 samples a second on a slowly rising baseline, with an R wave every 200 samples: 75 bpm. */
    private static int sample(int n) {
        // k is the position within each 200-sample beat. The baseline 2000 + n / 50 rises by 5 per
        // second. For k below 8, a triangle of height 1000 peaks at k = 4. So sample(204) = 2000 +
        // 4 + 1000 = 3004, and sample(208) = 2004.
        int k = n % 200;
        return 2000 + n / 50 + (k < 8 ? 1000 - Math.abs(k - 4) * 250 : 0);
    }

    /**
     * Each sample becomes two bytes, high byte first, so the array holds 2 × count bytes for
     * samples from to from + count - 1.
     */
    private static byte[] samples(int from, int count) {
        byte[] bytes = new byte[2 * count];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) (sample(from + i) >> 8);
            bytes[2 * i + 1] = (byte) sample(from + i);
        }
        return bytes;
    }

    @Test
    public void ecg3OnlineDataWithHeartRate() throws Exception {
        PlayedDevice device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-454347563130");
        device.connect("ECG3");
        ECG3Control control = device.manager.getECG3Control(MAC);
        device.identify(0xAB, false);

        control.startMeasure();
        // The second byte of the host frame is the command id; 0xA2 starts online measurement.
        assertEquals(0xA2, device.command()[1] & 0xFF);
        device.reply(0xAB, 0xA2, new byte[0]);
        device.message("action_start_online_measurement");
        // Eight seconds of six samples a packet.
        for (int n = 0; n < 2000; n += 6) {
            device.reply(0xAB, 0xA3, samples(n, 6));
        }
        // A packet whose samples complete an R-R interval carries the heart rate, the others 0.
        java.util.Set<Integer> rates = new java.util.TreeSet<>();
        // 334 packets hold 2004 samples, with R peaks at 4, 204, … 1804, ten in all. Every result
        // must carry six samples, only 0 or 75 may appear as a rate, and at least five packets
        // must carry a beat.
        int beats = 0;
        // Drains the result queue until poll returns null, stripping the action name and its space
        // before parsing the JSON.
        for (String result; (result = device.results().poll()) != null; ) {
            JSONObject data = new JSONObject(result.substring("action_sync_online_data ".length()));
            assertEquals(6, data.getJSONArray("data").length());
            rates.add(data.getInt("hr"));
            beats += data.getInt("hr") > 0 ? 1 : 0;
        }
        assertEquals("[0, 75]", rates.toString());
        assertTrue("beats " + beats, beats >= 5);
        device.close();
    }

    /** Robolectric's USB connection: reads take the device's frames, writes go to the device. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the shadow instance Robolectric creates and the test share it. Each queued
         * frame answers one IN read. The USB test clears it before use.
         */
        static final BlockingQueue<byte[]> FROM_DEVICE = new LinkedBlockingQueue<>();
        /**
         * Must be set before the link writes, because OUT transfers hand their bytes to it.
         */
        static PlayedDevice device;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // OUT copies exactly the requested slice to the played device and reports all of it
            // written.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                device.written(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            try {
                // An IN read waits at most the caller's timeout. An empty queue or an interrupt
                // returns -1. A frame is copied whole at offset, so it must fit the caller's
                // buffer or arraycopy throws.
                byte[] transfer = FROM_DEVICE.poll(timeout, TimeUnit.MILLISECONDS);
                if (transfer == null) {
                    return -1;
                }
                System.arraycopy(transfer, 0, buffer, offset, transfer.length);
                return transfer.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    @Test
    public void ecg3UsbOfflineDataSyncToFiles() throws Exception {
        ShadowDeviceConnection.FROM_DEVICE.clear();
        // Frames the played device sends are added to FROM_DEVICE, where the shadow's IN reads
        // pick them up.
        PlayedDevice device = new PlayedDevice(MAC, ShadowDeviceConnection.FROM_DEVICE::add);
        ShadowDeviceConnection.device = device;
        // 0x81 has the direction bit set, so it is the IN endpoint and 0x01 is OUT; both are bulk
        // with 64-byte packets.
        UsbInterface bulk = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        bulk.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "ecg", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {bulk});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2E30, 4, 0, 0, 0, "ellelor", "ECG3",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Adding the device with permission granted lets UsbCommThread open it through the
        // shadowed UsbManager.
        shadowOf(device.context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, true);
        UsbCommThread link = new UsbCommThread(device.context, usbDevice, MAC, "ECGUSB", device.connectionCallback);
        link.start();
        device.comm = link;
        // Makes StatFs on the data directory report 1000 total, free and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        device.connect("ECGUSB");
        ECG3USBControl control = device.manager.getECG3USBControl(MAC);
        device.identify(0xAB, false);
        assertEquals(0xB0, device.command()[1] & 0xFF);
        // The 86-value IDPS reply carries the serial number from offset 64, so 'S' and 'N' there
        // read back as "SN".
        int[] idps = new int[86];
        idps[64] = 'S';
        idps[65] = 'N';
        device.reply(0xAB, 0xB0, idps);
        assertEquals("SN", device.json("action_get_idps").getString("serialnumber"));

        control.syncData();
        assertEquals(0xB1, device.command()[1] & 0xFF);
        // Less total than free memory ends this sync with an error; the next sync starts.
        device.reply(0xAB, 0xB2, 0, 0, 0, 0, 1, 0, 0, 0, 2, 2, 0x27, 0x10, 0, 18);
        assertEquals(2, device.json("action_error").getInt("error_number"));
        control.syncData();
        assertEquals(0xB1, device.command()[1] & 0xFF);
        // No newer data; 256 KB of memory, 128 KB free; one file: 10000 data bytes (20 s), 18
        // mark bytes (lengths in two bytes each).
        device.reply(0xAB, 0xB2, 0, 0, 0, 1, 0, 0, 0, 0, 0x80, 2, 2, 0x27, 0x10, 0, 18);
        assertArrayEquals(bytes(0xAB, 0xB3, 0x0B, 0, 0, 0, 1, 0, 0), device.command());
        // The mark file: start 2024-03-15 09:00:00, 5000 samples, end 09:00:20.
        device.reply(0xAB, 0xB3, 0x0B, 0, 0, 0x07, 0xE8, 3, 15, 9, 0, 0, 0, 0, 0x13, 0x88, 0x07, 0xE8, 3, 15, 9, 0, 20);
        // The data request carries 5 where the mark request carried 1. 5000 samples at 1024 per
        // packet make four full packets and one of 904.
        assertArrayEquals(bytes(0xAB, 0xB3, 0x0A, 0, 0, 0, 5, 0, 0), device.command());
        // Each packet is 0x0A, a zero and the packet index, then its samples, 10000 bytes in all.
        for (int packet = 0; packet < 5; packet++) {
            byte[] data = samples(packet * 1024, Math.min(1024, 5000 - packet * 1024));
            byte[] content = new byte[data.length + 3];
            content[0] = 0x0A;
            content[2] = (byte) packet;
            System.arraycopy(data, 0, content, 3, data.length);
            device.reply(0xAB, 0xB3, content);
        }
        assertEquals(0xB5, device.command()[1] & 0xFF);
        device.reply(0xAB, 0xB5);
        device.reply(0xAB, 0xB7, 1);

        // Progress messages may come first; only the one with offline_data_sync_finish set is
        // inspected.
        JSONObject sync;
        do {
            sync = device.json("action_sync_offline_data");
        } while (!sync.getBoolean("offline_data_sync_finish"));
        JSONObject file = sync.getJSONArray("offline_datas").getJSONObject(0);
        assertEquals("ECGSDK_20240315090000", file.getString("FileName"));
        assertEquals("20240315090020", file.getString("EndTime"));
        // 5000 samples over the 20 s between start and end give 250 per second. The file name
        // takes the start time.
        assertEquals(250.0, file.getDouble("SampleRate"), 1e-6);
        // Marks, analysed data, heart rates and R peaks; no lead-off.
        assertEquals(16 | 1 | 2 | 4, file.getInt("offline_data_flag"));
        File dir = new File(file.getString("FilePath"));
        // 5000 samples at 2 bytes each.
        assertEquals(10000, new File(dir, "ECG_Data_20240315090000.dat").length());
        String detail = new String(Files.readAllBytes(new File(dir, "ECGDetail_ECGSDK_20240315090000.xml").toPath()));
        // One R wave every 200 samples at 250 per second is 0.8 s per beat, 75 bpm.
        assertTrue(detail, detail.replaceAll("\\s", "").contains("<key>averageHR</key><integer>75</integer>"));
        device.close();
        link.disconnect();
        // join waits for the link thread to end, so it cannot run on into the next test.
        link.join();
    }

    @Test
    public void offlineHeartRatePerClockHourAndLeadOff() {
        // 30 s from 09:59:50; the electrode is off for 2 s from the 12th second.
        byte[] record = samples(0, 7500);
        // Bytes 6000 to 6999 are samples 3000 to 3499. That is 500 samples, or 2 s, starting 12 s
        // in, and getOfflineLeadoff returns them as inclusive bounds.
        Arrays.fill(record, 6000, 7000, (byte) 0xFF);
        ECGOffline offline = new ECGOffline();

        // The start is counted in samples: (9 × 3600 + 59 × 60 + 50) × 250 = 8997500. The 30 s
        // record reaches the next clock hour after 10 s.
        assertEquals(1 | 2 | 4 | 8, offline.offlineDataFiltering(record, (9 * 3600 + 59 * 60 + 50) * 250));
        assertArrayEquals(new int[] {3000, 3499}, offline.getOfflineLeadoff());
        int[] hr = offline.getOfflineHR();
        assertEquals(12, hr.length);
        assertEquals(Arrays.asList(75, 75, 75), Arrays.asList(hr[0], hr[1], hr[2]));
        assertEquals(Arrays.asList(75, 75, 75), Arrays.asList(hr[4], hr[5], hr[6]));
        assertEquals(hr[3] + hr[7], hr[11]);
        int[] peaks = offline.getOfflineFeature();
        // Successive R peaks sit 200 samples apart, as generated.
        assertEquals(200, peaks[1] - peaks[0]);
        // The lead-off bytes stay 0xFF in the filtered data. A record holding one all-0xFF sample
        // yields no flags.
        assertEquals((byte) 0xFF, offline.getOfflineData()[6000]);
        assertEquals(0, new ECGOffline().offlineDataFiltering(new byte[] {(byte) 0xFF, (byte) 0xFF}, 0));
    }
}
