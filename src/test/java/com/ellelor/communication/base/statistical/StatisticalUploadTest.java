/*
 * Checks the usage-statistics upload end to end against a local HTTP server that records each
 * request and can answer its first posts with status 500. startStatistics starts that server and
 * sets the host property to its address. It then fakes a connected Wi-Fi network, initialises the
 * device manager and switches statistics on. Each test then feeds points to the StatisticalManager
 * singleton and reads the recorded posts. Replies are handled on the main looper, so the tests
 * idle it in polling loops with ten-second deadlines until rows are deleted or another post
 * arrives.
 */
package com.ellelor.communication.base.statistical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage statistics: the points the command sets report are stored (once per measure time), and
 * at 50 rows (over Wi-Fi) they are posted to the statistics server, here a stand-in on loopback;
 * its success reply sets the upload time and takes the sent rows off the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticalUploadTest {

    private HttpServer server;
    /**
     * Carries "METHOD body" strings from the server thread to the test thread; with capacity 2, a
     * third post before any poll makes add throw on the server thread.
     */
    private final BlockingQueue<String> posts = new ArrayBlockingQueue<>(2);

    @After
    public void tearDown() {
        // Delay 0 stops the server at once; the next test creates a new one on a new port.
        server.stop(0);
        System.clearProperty("com.ellelor.statistics.host");
        // The manager is a singleton, so switching statistics off here keeps one test's status out
        // of the next.
        StatisticalManager.getInstance().setStatus(false);
    }

    /** Starts the statistics server stand-in, which answers its first failedPosts posts with 500. */
    private StatisticalManager startStatistics(int failedPosts) throws Exception {
        // Counts down once per post: with failedPosts 1 the first post reads 1 and gets 500, the
        // second reads 0 and gets 200, and later ones go negative and stay 200.
        final AtomicInteger failures = new AtomicInteger(failedPosts);
        // Port 0 lets the system pick a free port, which getAddress reads back below; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/sdkusage/create", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads the whole request body until end of stream before replying.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // Recorded before the reply is sent, so a test may see a post whose reply has not
            // reached the manager yet.
            posts.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
            byte[] reply = "{\"code\":100,\"message\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            // The same success JSON goes out with either status, so only the status code marks a
            // failed upload.
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("com.ellelor.statistics.host", "http://127.0.0.1:" + server.getAddress().getPort());

        Context context = RuntimeEnvironment.getApplication();
        // Registers a connected Wi-Fi network in the Robolectric shadow so the Wi-Fi condition for
        // uploading is met.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        iHealthDevicesManager.getInstance().init(context);
        StatisticalManager statistics = StatisticalManager.getInstance();
        // As SDKAuthPermissions does for a licence with enableUploadLog.
        statistics.setStatus(true);
        return statistics;
    }

    @Test
    public void fiftyPointsAreUploadedOverWifi() throws Exception {
        StatisticalManager statistics = startStatistics(0);
        Context context = RuntimeEnvironment.getApplication();
        // Times 10:00 to 10:48 give 49 distinct measure times, one short of the 50 that start an
        // upload.
        for (int i = 0; i < 49; i++) {
            statistics.statisticalPoint(1, String.format("2024-01-01 10:%02d:00", i), "HS2S", "A4C138000001");
        }
        // A measure time already stored is not stored again.
        statistics.statisticalPoint(1, "2024-01-01 10:07:00", "HS2S", "A4C138000001");
        assertEquals(49, statistics.checkDataSize());
        // This 50th distinct point reaches the batch size and starts the post.
        statistics.statisticalPoint(2, "2024-01-01 11:00:00", "BG5S", "A4C138000002");

        // Blocks up to ten seconds for the server thread to record the post.
        String post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        assertTrue(post.startsWith("POST "));
        // Drops the five-character "POST " prefix, leaving the JSON body.
        JSONObject model = new JSONObject(post.substring(5));
        assertEquals(context.getPackageName(), model.getString("appId"));
        assertEquals(iHealthDevicesManager.getInstance().getSDKInfo().getUuid(),
                model.getJSONObject("phoneInfo").getString("phoneId"));
        assertEquals(50, model.getJSONArray("uploadData").length());
        // Index 49 is the last row, so rows are sent in the order they were stored.
        assertEquals("BG5S", model.getJSONArray("uploadData").getJSONObject(49).getString("model"));

        awaitSentRowsDeleted(statistics);
        assertTrue(context.getSharedPreferences("statistical_data", Context.MODE_PRIVATE)
                .getLong("upload_time", 0) > 0);
        assertEquals(false, statistics.checkUploadTime());
    }

    @Test
    public void aFailedUploadDoesNotHoldBackTheNext() throws Exception {
        StatisticalManager statistics = startStatistics(1);
        for (int i = 0; i < 50; i++) {
            statistics.statisticalPoint(1, String.format("2024-01-02 10:%02d:00", i), "HS2S", "A4C138000001");
        }
        // This first post is answered with 500, so its rows stay stored.
        assertNotNull(posts.poll(10, TimeUnit.SECONDS));

        // Once the failure is back (on the main looper), the batch can be sent again.
        long deadline = System.currentTimeMillis() + 10000;
        // Each pass runs queued main-looper work, where the failure is handled, then asks for the
        // stored data again; the loop ends once a second post is recorded or ten seconds pass.
        while (posts.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            statistics.integrationData();
            Thread.sleep(10);
        }
        // Non-blocking, since the loop above has already waited for the post.
        String post = posts.poll();
        assertNotNull(post);
        // All 50 rows are sent again; none are lost to the failed attempt.
        assertEquals(50, new JSONObject(post.substring(5)).getJSONArray("uploadData").length());
        awaitSentRowsDeleted(statistics);
    }

    /** The reply is handled on the main looper. */
    private static void awaitSentRowsDeleted(StatisticalManager statistics) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Rows are deleted only once the reply is processed on the main looper, so it is idled
        // until the count drops to 0 or ten seconds pass; the assertion below fails if rows
        // remain.
        while (statistics.checkDataSize() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, statistics.checkDataSize());
    }
}
