/*
 * Runs WifiUtil's scale search against a datagram socket on loopback, with the Wi-Fi network
 * marked connected and WifiUtil's private scan timer swapped by reflection for Rounds, which only
 * records tasks. The test finds the scale by answering one search round, then runs slow rounds by
 * hand while nothing answers. Because WifiUtil is a singleton, setUp and tearDown swap its timer
 * and restore it, and each stop waits for the receiving thread so the next test can bind the port.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HS5 presence on loopback: the scale that answers the search is reported, and once it falls
 * silent the slow search reports it disconnected on its sixth silent round. The rounds of
 * WifiUtil's timer (1 s, 5 s) are run by the test one by one instead of waiting for them.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiUtilTest {

    /**
     * The reply carries these six bytes at offset 128, and the listener expects them back as the
     * string "ACCF23123456".
     */
    private static final byte[] SCALE_MAC = {(byte) 0xAC, (byte) 0xCF, 0x23, 0x12, 0x34, 0x56};

    /** Keeps the rounds WifiUtil schedules, for the test to run. */
    private static class Rounds extends Timer {
        /**
         * The test reads index 0 after startDiscovery and index 1 after startSlowBroadcast, so it
         * relies on each scheduling one task, in that order.
         */
        final List<TimerTask> tasks = new CopyOnWriteArrayList<>();

        Rounds() {
            super(true);
            // Cancelling ends the timer's own thread, so no task ever runs by itself; the
            // overridden schedule below never reaches the cancelled Timer.
            cancel();
        }

        /**
         * Only this overload is overridden; any other schedule call would hit the cancelled Timer
         * and throw IllegalStateException.
         */
        @Override
        public void schedule(TimerTask task, long delay, long period) {
            tasks.add(task);
        }
    }

    private final WifiUtil wifiUtil = WifiUtil.getInstance();
    private final Rounds rounds = new Rounds();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private Field timerField;
    private Timer timer;

    @Before
    public void setUp() throws Exception {
        // Sends the search to loopback, where the test's socket listens.
        System.setProperty(WifiUtil.SEARCH_HOST_PROPERTY, "127.0.0.1");
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each state is recorded as "mac/type/status", the form the last assertions compare.
        wifiUtil.init(context, (mac, type, status, errorID, data) -> states.add(mac + "/" + type + "/" + status));
        timerField = WifiUtil.class.getDeclaredField("mScanTimer");
        timerField.setAccessible(true);
        // Kept so tearDown can put the real timer back.
        timer = (Timer) timerField.get(wifiUtil);
        timerField.set(wifiUtil, rounds);
    }

    @After
    public void tearDown() throws Exception {
        stop(wifiUtil::stopByDisconnect);
        timerField.set(wifiUtil, timer);
        System.clearProperty(WifiUtil.SEARCH_HOST_PROPERTY);
    }

    /**
     * Waits until the receiving thread has left its socket: on the JVM the port is free only then.
     */
    private void stop(Runnable stop) throws InterruptedException {
        // Taken before stopping, so the join waits on the thread that held the socket.
        Thread receiving = wifiUtil.getWifiCommThread();
        stop.run();
        if (receiving != null) {
            receiving.join(5000);
        }
    }

    @Test
    public void reportsTheScaleAndItsLossAfterSixSilentRounds() throws Exception {
        CountDownLatch found = new CountDownLatch(1);
        WifiUtil.OnUDPNotifyListener listener = (mac, datas) -> {
            // 122 is the length of the device-information block in the reply.
            if (mac.equals("ACCF23123456") && datas.length == 122) {
                found.countDown();
            }
        };
        wifiUtil.addOnUDPNotifyListener(listener);
        try (DatagramSocket scale = new DatagramSocket(new InetSocketAddress("127.0.0.1", 10000))) {
            wifiUtil.startDiscovery();
            // One discovery round, run by hand, sends the search that the scale receives.
            rounds.tasks.get(0).run();
            DatagramPacket search = new DatagramPacket(new byte[16], 16);
            scale.receive(search);
            assertArrayEquals(new byte[]{(byte) 0xB0, 0x04, 0x00, 0x00, (byte) 0xFF, (byte) 0xD0, (byte) 0xCF},
                    Arrays.copyOf(search.getData(), search.getLength()));
            // A0 len, 4 bytes, the 122 bytes of device information, the mac, the checksum
            byte[] reply = new byte[135];
            reply[0] = (byte) 0xA0;
            // The length byte counts all but the first two bytes and the checksum: 135 − 3 = 132;
            // every byte not set stays zero.
            reply[1] = (byte) (reply.length - 3);
            System.arraycopy(SCALE_MAC, 0, reply, 128, 6);
            scale.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            // The listener runs on WifiUtil's receiving thread, hence the latch.
            assertTrue(found.await(5, TimeUnit.SECONDS));
        } finally {
            wifiUtil.removeOnUDPNotifyListener(listener);
        }
        stop(wifiUtil::stopDiscovery);

        // the scale is connected and now silent
        wifiUtil.startSlowBroadcast("ACCF23123456");
        TimerTask slowRound = rounds.tasks.get(1);
        // Five silent rounds are not yet enough to report anything.
        for (int i = 0; i < 5; i++) {
            slowRound.run();
        }
        assertTrue(states.isEmpty());
        // The sixth silent round reports the scale with status 2.
        slowRound.run();
        assertEquals(Arrays.asList("ACCF23123456/HS5/2"), states);
        // A further round adds nothing, so the loss is reported once.
        slowRound.run();
        assertEquals(1, states.size());
    }
}
