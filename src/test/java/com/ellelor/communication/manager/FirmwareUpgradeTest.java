/*
 * Walks UpgradeControl through a firmware upgrade. A JDK HttpServer on loopback, reached through a
 * host system property, serves the version, the index file and the firmware data, and a
 * PlayedDevice scripts the device's upgrade frames. Manager notifications are queued as strings,
 * and next takes them one at a time while running the main looper, so each assertion checks the
 * next event in order. The device side goes information, start, firmware information, one data
 * frame per requested block, then finish. The second test covers the refusals.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ellelor.communication.cloud.tools.FirmwareCloudClient;
import com.ellelor.communication.control.UpgradeControl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Firmware upgrade through UpgradeControl: the cloud's version and the download of a firmware
 * from a stand-in of the firmware cloud on loopback, then the upgrade of a BG1S, identified
 * (IdentifyIns2) and played through the upgrade frames of its command set over the manager's
 * link, an AndroidBle on the GATT shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    private static final String MAC = "A4C138000020";
    /**
     * The query the server expects. Any other path or query gets 404.
     */
    private static final String QUERY = "product=BG1S&model=BG1S&hardware=1.0.0&firmware=1.0.1";
    /**
     * The file code reported after download and passed to startUpgrade. tearDown deletes the file
     * by this code.
     */
    private static final String CODE = "BG1S1.0.01.0.1";
    /**
     * Served as the index file. The firmware information frame copies bytes 0..9 and 11..24 of it,
     * and each data frame copies two bytes from offset 25 + 2 * block.
     */
    private static final byte[] INDEX = {1, 0, 1, 0, 1, 0, 1, 2, 3, 4, 1,
            1, 0, 1, 0, 1, 0, 5, 6, 7, 8, 9, 10, 11, 12, 0x11, 0x12, 0x21, 0x22};

    private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
    private final UpgradeControl upgrade = UpgradeControl.getInstance();
    private final BlockingQueue<String> notes = new LinkedBlockingQueue<>();
    /**
     * 256 bytes of firmware, where byte i is i * 7 cut to a byte, making two 128-byte blocks.
     */
    private final byte[] data = new byte[256];
    private HttpServer server;
    private PlayedDevice device;
    private int callbackId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which is read back for the host property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/firmware/", exchange -> {
            String request = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
            // The version JSON answers the plain query, the index answers flag=1 and the data
            // answers flag=0. Anything else is null, which sends 404 with no body.
            byte[] body = request.equals("/firmware/version?" + QUERY)
                    ? ("{\"version\":\"1.0.1\",\"mandatoryFlag\":1,\"description\":\"fix\","
                    + "\"beforePictures\":\"b.png\",\"afterPictures\":\"a.png\"}").getBytes(StandardCharsets.UTF_8)
                    : request.equals("/firmware/file?" + QUERY + "&flag=1") ? INDEX
                    : request.equals("/firmware/file?" + QUERY + "&flag=0") ? data : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(FirmwareCloudClient.HOST_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());

        Context context = RuntimeEnvironment.getApplication();
        // The manager and UpgradeControl are singletons, so tearDown removes the callback, server,
        // property and stored file.
        manager.init(context);
        callbackId = manager.registerClientCallback(new iHealthDevicesCallback() {
            @Override
            public void onDeviceNotify(String mac, String deviceType, String action, String message) {
                notes.add(mac + " " + deviceType + " " + action + " " + message);
            }
        });
        device = PlayedDevice.overBle(MAC, "636f6d2e-6a69-7561-6e2e-424756343300");
        device.connect("BG1S");
        // The device is identified under header 0xA2 before any upgrade frame is played.
        assertTrue(device.identify(0xA2, true, true));
    }

    @After
    public void tearDown() {
        device.close();
        manager.unRegisterClientCallback(callbackId);
        server.stop(0);
        System.clearProperty(FirmwareCloudClient.HOST_PROPERTY);
        upgrade.deleteFile(CODE);
    }

    /**
     * Runs the main looper every 5 ms until a note is queued or 10 s pass. On timeout it returns
     * null, which fails the equality checks.
     */
    private String next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (notes.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return notes.poll();
    }

    /**
     * The device's upgrade information: block 0, type, model "BG1S", hardware and firmware 1.0.0,
     * size 256, mode "101".
     */
    private void replyDeviceInfo() {
        int[] info = new int[32];
        info[2] = 0xA2;
        info[3] = 'B';
        info[4] = 'G';
        info[5] = '1';
        info[6] = 'S';
        // The values 0, 1, 0, 0 give the size 0x00000100 = 256 big-endian, the length of the data.
        int[] versions = {'1', '0', '0', '1', '0', '0', 0, 1, 0, 0, '1', '0', '1'};
        System.arraycopy(versions, 0, info, 19, versions.length);
        device.reply(0xF0, 0xD0, info);
    }

    @Test
    public void cloudVersionDownloadAndDeviceUpgrade() throws Exception {
        upgrade.queryDeviceCloudInfo("BG1S", "BG1S", "1.0.0", "1.0.1");
        // The cloud's JSON fields come back under the control's own keys, with upgrade in place of
        // a MAC.
        assertEquals("upgrade BG1S action.device.cloud.firmware_version {\"up.device.up.type\":\"BG1S\","
                + "\"up.device.cloud.firmware.version\":\"1.0.1\",\"up.device.mandatory.flag\":1,"
                + "\"up.device.upgrade.description\":\"fix\",\"up.device.upgrade.before.pictures\":\"b.png\","
                + "\"up.device.upgrade.after.pictures\":\"a.png\"}", next());

        upgrade.downloadFirmwareFile("BG1S", "BG1S", "1.0.0", "1.0.1");
        assertEquals("upgrade BG1S action.up.start.download null", next());
        assertEquals("upgrade BG1S com.up.downloading {\"progress\":50}", next());
        assertEquals("upgrade BG1S com.up.downloading {\"progress\":100}", next());
        // The file code is the model followed by the hardware and firmware versions.
        assertEquals("upgrade BG1S action.up.download.completed {\"file.code\":\"" + CODE + "\"}", next());

        upgrade.startUpgrade(MAC, "BG1S", "BG1S", "1.0.0", "1.0.1", CODE);
        // startUpgrade first asks the device for its upgrade information with 0xF0 0xD0.
        assertArrayEquals(PlayedDevice.bytes(0xF0, 0xD0), device.command());
        replyDeviceInfo();
        assertEquals(MAC + " BG1S action.up.device.up.info {\"up.device.up.type\":\"BG1S\","
                + "\"up.device.up.mac.address\":\"" + MAC + "\",\"up.device.mode\":\"BG1S\",\"up.device.hardware.version\":\"1.0.0\","
                + "\"up.device.firmware.version\":\"1.0.0\",\"status\":0,\"up.device.up.mode\":\"101\","
                + "\"up.device.upgrade.flag\":0}", next());
        // Once the device information is reported, the control sends 0xD1.
        assertArrayEquals(PlayedDevice.bytes(0xF0, 0xD1), device.command());

        // Status 0 to 0xD1 lets the upgrade start, and the device's 0xD2 then draws the firmware
        // information frame.
        device.reply(0xF0, 0xD1, 0);
        assertEquals(MAC + " BG1S action.device.start.up {\"status\":0}", next());
        device.reply(0xF0, 0xD2);
        // The firmware information: version, size, CRC, then each sub-image (BG1S layout).
        byte[] information = new byte[26];
        information[0] = (byte) 0xF0;
        information[1] = (byte) 0xD2;
        // INDEX[10] is skipped: 10 bytes, then 14 from offset 11, so the frame is 2 + 10 + 14 = 26
        // bytes.
        System.arraycopy(INDEX, 0, information, 2, 10);
        System.arraycopy(INDEX, 11, information, 12, 14);
        assertArrayEquals(information, device.command());

        for (int block = 0; block < 2; block++) {
            // The device asks for a block. The 134-byte answer is the header, the block number at
            // 2, two index bytes at 4 and 128 data bytes from 128 * block.
            device.reply(0xF0, 0xD3, block, 0);
            byte[] expected = new byte[134];
            expected[0] = (byte) 0xF0;
            expected[1] = (byte) 0xD3;
            expected[2] = (byte) block;
            System.arraycopy(INDEX, 25 + 2 * block, expected, 4, 2);
            System.arraycopy(data, 128 * block, expected, 6, 128);
            assertArrayEquals(expected, device.command());
            // Progress is 50 * block after each block is sent, so 0 then 50, and the finish note
            // comes next.
            assertEquals(MAC + " BG1S com.device.up.progress {\"progress\":" + 50 * block + "}", next());
        }
        // 0xD5 with 0 ends the upgrade. The control echoes 0xD5, reports finish flag 0 and leaves
        // upgrade state.
        device.reply(0xF0, 0xD5, 0);
        assertArrayEquals(PlayedDevice.bytes(0xF0, 0xD5), device.command());
        assertEquals(MAC + " BG1S action.up.device.finish.up {\"device.finish.up.flag\":0}", next());
        assertFalse(upgrade.isUpgradeState(MAC, "BG1S"));
    }

    @Test
    public void badArgumentsFailedCloudAndMissingFileAreRefused() throws Exception {
        // An 11-character MAC is refused with error 500.
        upgrade.startUpgrade("A4C13800002", "BG1S", "BG1S", "1.0.0", "1.0.1", CODE);
        assertEquals("A4C13800002 BG1S action.device.error {\"device.up.error\":500}", next());
        // A model the server does not know ends in error 500, reported under upgrade.
        upgrade.downloadFirmwareFile("BG9", "BG9", "1.0.0", "1.0.1");
        assertEquals("upgrade BG9 action.device.error {\"device.up.error\":500}", next());
        // A firmware version the server does not match gets 404 and is reported as error 200.
        upgrade.queryDeviceCloudInfo("BG1S", "BG1S", "1.0.0", "2.0.0");
        assertEquals("upgrade BG1S action.device.error {\"device.up.error\":200}", next());

        upgrade.startUpgrade(MAC, "BG1S", "BG1S", "1.0.0", "1.0.1", CODE);
        assertArrayEquals(PlayedDevice.bytes(0xF0, 0xD0), device.command());
        replyDeviceInfo();
        // The first note after the information is skipped. With no file downloaded for CODE in
        // this test, the next note is error 402.
        next();
        assertEquals(MAC + " BG1S action.device.error {\"device.up.error\":402}", next());
        // The pause gives any late frame time to be written before checking that none was.
        Thread.sleep(200);
        assertFalse(device.hasCommand());
    }
}
