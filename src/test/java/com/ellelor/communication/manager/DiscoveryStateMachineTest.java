/*
 * Runs DiscoveryStateMachine through a list of states with every side faked. BLE scans go to a
 * proxy that records scan calls, and classic discovery goes to Robolectric's adapter shadow. The
 * Wi-Fi search goes through WifiUtil, which a system property points at loopback, where a thread
 * on a UDP socket answers the search command. The main looper's idleFor moves time, so each
 * state's timer fires at a known point. The UDP answer comes back on a real thread and is awaited
 * with a latch. The tests check the order of scans, that onStop runs once, and that a later stop
 * or more time changes nothing.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.manager.DiscoveryStateMachine.DiscoveryState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The machine runs its states in order on the caller's looper and calls onStop once; its
 * WIFI_DISCOVERY state searches for HS5 scales through WifiUtil, here on loopback, where a local
 * socket plays the scale and answers the search command.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryStateMachineTest {

    /**
     * The exact bytes the scale thread waits for. Any other packet gets no answer.
     */
    private static final byte[] SEARCH_COMMAND = {(byte) 0xB0, 0x04, 0x00, 0x00, (byte) 0xFF, (byte) 0xD0, (byte) 0xCF};
    /**
     * The MAC placed at reply offset 128. The listener receives it as the text ACCF23123456.
     */
    private static final byte[] SCALE_MAC = {(byte) 0xAC, (byte) 0xCF, 0x23, 0x12, 0x34, 0x56};

    private final List<String> bleCalls = new CopyOnWriteArrayList<>();
    /**
     * A dynamic proxy implements BleComm: it logs each scan call with its arguments and returns
     * false for boolean methods and null for the rest.
     */
    private final BleComm bleComm = (BleComm) Proxy.newProxyInstance(BleComm.class.getClassLoader(),
            new Class<?>[]{BleComm.class}, (proxy, method, args) -> {
                if (method.getName().equals("scan")) {
                    bleCalls.add("scan" + Arrays.toString(args));
                }
                return method.getReturnType() == boolean.class ? false : null;
            });
    private final List<String> stops = new ArrayList<>();
    private final List<String> found = new CopyOnWriteArrayList<>();
    /**
     * Released once a reply with the expected protocol text and loopback address reaches the
     * listener, so the test can wait on the UDP thread.
     */
    private final CountDownLatch scaleFound = new CountDownLatch(1);
    private final WifiUtil.OnUDPNotifyListener udpListener = (mac, datas) -> {
        // datas starts at the IDPS part of the reply rather than its header, since the offsets
        // checked here are those inside idps.
        found.add(mac);
        // the part DiscoveryUtil.discoverHS5Device reads: protocol string at 0, IP at 118..121
        if (new String(datas, 0, 16).equals("com.ellelor.hs5 ") && datas[118] == 127 && datas[121] == 1) {
            scaleFound.countDown();
        }
    };
    private DatagramSocket scale;

    @Before
    public void setUp() throws Exception {
        // Points the search at loopback, where the scale socket listens on port 10000.
        System.setProperty(WifiUtil.SEARCH_HOST_PROPERTY, "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports Wi-Fi as connected for WifiUtil.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiUtil.getInstance().init(context, null);
        WifiUtil.getInstance().addOnUDPNotifyListener(udpListener);

        // the scale: answers each search command with its 135-byte reply
        scale = new DatagramSocket(new InetSocketAddress("127.0.0.1", 10000));
        // The thread ends when receive throws, which closing the socket in tearDown causes.
        Thread scaleThread = new Thread(() -> {
            // 64 bytes are ample for the seven-byte command. A longer packet is cut and then does
            // not match.
            byte[] buffer = new byte[64];
            while (!scale.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    scale.receive(packet);
                    if (Arrays.equals(SEARCH_COMMAND, Arrays.copyOf(packet.getData(), packet.getLength()))) {
                        byte[] reply = hs5Reply();
                        // The reply goes back to the sender's address, so it reaches whichever
                        // port WifiUtil sent from.
                        scale.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        scaleThread.start();
    }

    @After
    public void tearDown() {
        // WifiUtil is a singleton, so its search and listener are undone here so that other tests
        // start clean.
        WifiUtil.getInstance().stopDiscovery();
        WifiUtil.getInstance().removeOnUDPNotifyListener(udpListener);
        scale.close();
        System.clearProperty(WifiUtil.SEARCH_HOST_PROPERTY);
    }

    /** Header (6), IDPS part (122) as DiscoveryUtil.discoverHS5Device parses it, mac (6), checksum (1). */
    private static byte[] hs5Reply() throws Exception {
        // 135 = 6 header + 122 IDPS + 6 MAC + 1 checksum. Byte 1 holds 132, the length minus
        // three.
        byte[] reply = new byte[135];
        reply[0] = (byte) 0xA0;
        reply[1] = (byte) (reply.length - 3);
        byte[] idps = new byte[122];
        System.arraycopy("com.ellelor.hs5 ".getBytes("UTF-8"), 0, idps, 0, 16);
        System.arraycopy("101102".getBytes("UTF-8"), 0, idps, 32, 6);
        System.arraycopy("ellelor".getBytes("UTF-8"), 0, idps, 38, 7);
        System.arraycopy("HS5 11070".getBytes("UTF-8"), 0, idps, 54, 9);
        // The four IPv4 octets fill idps 118..121, which the listener checks as 127 and 1.
        System.arraycopy(InetAddress.getByName("127.0.0.1").getAddress(), 0, idps, 118, 4);
        System.arraycopy(idps, 0, reply, 6, idps.length);
        System.arraycopy(SCALE_MAC, 0, reply, 128, 6);
        return reply;
    }

    /**
     * Moves the main looper's clock forward by ms and runs each task due within it, which is how
     * the state timers fire here.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void runsTheStatesInOrderFindsTheScaleAndStopsOnce() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // onStop records whether WifiUtil's comm thread is already null when it runs.
        DiscoveryStateMachine machine = new DiscoveryStateMachine(() -> {
            stops.add("stop, search ended: " + (WifiUtil.getInstance().getWifiCommThread() == null));
        }, 0x40000000L);

        machine.enter(WifiUtil.getInstance(), bleComm, new DiscoveryState[]{
                DiscoveryState.WIFI_DISCOVERY, DiscoveryState.BLE_DISCOVERY, DiscoveryState.IDLE,
                DiscoveryState.BT_DISCOVERY, DiscoveryState.STOP});
        // WIFI_DISCOVERY starts the search at once; the scale on loopback answers it
        assertTrue(scaleFound.await(5, TimeUnit.SECONDS));
        assertEquals("ACCF23123456", found.get(0));
        // No BLE scan yet: the next state has not run, because the looper has not been run.
        assertTrue(bleCalls.isEmpty());

        // Running the looper moves on to BLE_DISCOVERY, which scans with true and 5000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("scan[true, 5000]"), bleCalls);
        // After BLE_DISCOVERY_TIME the scan is stopped with false. IDLE follows, with classic
        // discovery off.
        advance(DiscoveryStateMachine.BLE_DISCOVERY_TIME);
        assertEquals(Arrays.asList("scan[true, 5000]", "scan[false]"), bleCalls);
        assertFalse(adapter.isDiscovering());
        // IDLE_TIME later, BT_DISCOVERY turns classic discovery on, while onStop has not yet run.
        advance(DiscoveryStateMachine.IDLE_TIME);
        assertTrue(adapter.isDiscovering());
        assertTrue(stops.isEmpty());
        assertTrue(machine.isRunning());

        // After BT_DISCOVERY_TIME, STOP ends classic discovery and calls onStop, by which time the
        // Wi-Fi search thread is null.
        advance(DiscoveryStateMachine.BT_DISCOVERY_TIME);
        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList("stop, search ended: true"), stops);
        assertFalse(machine.isRunning());
        // A stop after the machine ended, and another minute of time, add neither an onStop call
        // nor a scan.
        machine.stop();
        advance(60000);
        assertEquals(1, stops.size());
        assertEquals(2, bleCalls.size());
    }

    @Test
    public void stopEndsTheScanEarlyAndCallsOnStopOnce() {
        // No WifiUtil is passed, since the list holds no Wi-Fi state.
        DiscoveryStateMachine machine = new DiscoveryStateMachine(() -> stops.add("stop"), 0);
        machine.enter(null, bleComm, new DiscoveryState[]{DiscoveryState.BLE_DISCOVERY_LONG, DiscoveryState.STOP});
        // BLE_DISCOVERY_LONG scans with 10000, and 3000 ms in, that scan is still running.
        advance(3000);
        assertEquals(Arrays.asList("scan[true, 10000]"), bleCalls);

        // A stop mid-scan stops the scan with false and calls onStop at once, without running the
        // looper.
        machine.stop();
        assertEquals(Arrays.asList("scan[true, 10000]", "scan[false]"), bleCalls);
        assertEquals(Arrays.asList("stop"), stops);
        assertFalse(machine.isRunning());
        // After the long scan's time passes, a second stop adds nothing, so the pending timer does
        // no further work.
        advance(DiscoveryStateMachine.BLE_DISCOVERY_LONG_TIME);
        machine.stop();
        assertEquals(Arrays.asList("stop"), stops);
        assertEquals(2, bleCalls.size());
    }
}
