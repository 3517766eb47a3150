/*
 * Checks that the error reporter posts nothing while switched off and, once switched on, posts one
 * JSON report over HTTPS. The test starts a loopback HttpsServer whose TLS context comes from a
 * PKCS12 key store. It makes the JVM-wide default HttpsURLConnection socket factory use that same
 * context, so the client accepts the server's certificate, and points the reporter at the server
 * through a system property. The server's handler queues each request body, and the test parses
 * the first one and checks its nested info objects. Everything changed is process-wide, so the
 * finally block puts it all back.
 */
package com.ellelor.communication.cloud.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The error reporter: nothing is sent until it is switched on (SDKAuthPermissions does so from a
 * licence's enableUploadLog); then a report goes as JSON to the log receiver, here a stand-in on
 * loopback over TLS with a test certificate (src/test/resources/loopback.p12, for 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class SemaTextHttpsPostTest {

    private static final String MAC = "A4C138000030";

    @Test
    public void reportIsPostedOnlyWhenSwitchedOn() throws Exception {
        char[] password = "loopback".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The one PKCS12 store serves as key material for the server and as trust material for the
        // client, so its certificate validates without the platform trust store.
        store.load(getClass().getResourceAsStream("/loopback.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default source.
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // Holds up to two request bodies; add throws once the queue is full, so a third post would
        // fail inside the handler.
        final BlockingQueue<String> posts = new ArrayBlockingQueue<>(2);
        // Port 0 asks the OS for a free port, which is read back below through getAddress; a
        // backlog of 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android_sdk/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Drains the body in 4 KB chunks until read returns -1, then decodes it as UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            posts.add(body.toString("UTF-8"));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The default factory is static and shared by the whole process, so the platform one is
        // kept for the finally block to restore.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The phone trusts the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The port is known only after start, so the receiver URL is built here; finally clears it
        // again.
        System.setProperty("com.ellelor.sematext.url",
                "https://127.0.0.1:" + server.getAddress().getPort() + "/android_sdk/");
        try {
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
            iHealthDevicesManager.getInstance().init(application);
            SemaTextHttpsPost reporter = SemaTextHttpsPost.getInstance();

            // Sent while the reporter is still off. Only the first queued body is read below, so
            // if this one had gone out, the check on e_id 1012 would fail.
            reporter.postMessage(MAC, "BG1S", "1011", "failed commandId = 250", "certification");
            reporter.setStatus(true);
            // The ft check below expects "1" after this single addFailedTime call for the MAC and
            // type.
            reporter.addFailedTime(MAC, "BG1S");
            reporter.postMessage(MAC, "BG1S", "1012", "BG1S's startUpdate() method is timeout.", "upgrade");

            // If no post arrives within ten seconds, poll returns null and parsing fails the test.
            JSONObject info = new JSONObject(posts.poll(10, TimeUnit.SECONDS)).getJSONObject("info");
            // Comparing the string also checks the key order inside error_info, not only the
            // values.
            assertEquals("{\"key_path\":\"upgrade\",\"e_msg\":\"BG1S's startUpdate() method is timeout.\","
                    + "\"e_id\":\"1012\"}", info.getJSONObject("error_info").toString());
            assertEquals(MAC, info.getJSONObject("device_info").getString("mac"));
            assertEquals("1", info.getJSONObject("device_info").getString("ft"));
            assertEquals(application.getPackageName(), info.getJSONObject("app_info").getString("app_id"));
            assertEquals("ASDK_2.15.0", info.getJSONObject("sdk_info").getString("sdk_ver"));
        } finally {
            // The switch, socket factory, property and server all outlive this test, so each is
            // reset even when an assertion fails.
            SemaTextHttpsPost.getInstance().setStatus(false);
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            System.clearProperty("com.ellelor.sematext.url");
            server.stop(0);
        }
    }
}
