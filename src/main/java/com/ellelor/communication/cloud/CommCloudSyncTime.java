package com.ellelor.communication.cloud;

import android.content.Context;

import com.ellelor.communication.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The cloud's record of when a phone last set a device's clock, by mac and type. PO3 firmware with
 * the date fault dates its records from that time, so a phone that did not set the clock itself
 * fetches it here. Each call is one JSON POST; the answer's ResultMessage is "100" on success.
 */
public class CommCloudSyncTime {

    private static final String TAG = "CommCloudSyncTime";
    /** System property naming the cloud host (tests use a loopback address). */
    public static final String HOST_PROPERTY = "com.ellelor.cloud.host";
    /**
     * Used unless the HOST_PROPERTY system property is set.
     */
    private static final String DEFAULT_HOST = "https://api.example:443";

    private long syncTime;

    /** The context is not needed: the host comes from HOST_PROPERTY. */
    public CommCloudSyncTime(Context context) {
    }

    /** Stores ts (seconds) as the device's sync time; returns the result code, 100 on success. */
    public int uploadSyncTime(String mac, String type, long ts) throws Exception {
        JSONObject request = new JSONObject().put("mac", mac).put("type", type).put("SyncTime", ts);
        return resultCode(post("/synctime/upload", request));
    }

    /** Fetches the device's sync time for getSyncTime; returns the result code, 100 on success. */
    public int downloadSyncTime(String mac, String type) throws Exception {
        JSONObject answer = post("/synctime/download", new JSONObject().put("mac", mac).put("type", type));
        int code = resultCode(answer);
        // On any other code, the previous value stays (0 if nothing was ever downloaded).
        if (code == 100) {
            // A missing ReturnValue or SyncTime throws a JSONException to the caller.
            syncTime = answer.getJSONObject("ReturnValue").getLong("SyncTime");
        }
        return code;
    }

    /** The sync time (seconds) of the last successful download. */
    public long getSyncTime() {
        return syncTime;
    }

    private static int resultCode(JSONObject answer) {
        // A missing ResultMessage counts as 0; a non-numeric one throws NumberFormatException.
        return Integer.parseInt(answer.optString("ResultMessage", "0"));
    }

    private JSONObject post(String path, JSONObject request) throws Exception {
        URL url = new URL(System.getProperty(HOST_PROPERTY, DEFAULT_HOST) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Each call waits at most 10 s to connect and 10 s between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // On an HTTP error status getInputStream() throws an IOException, so such answers
            // reach the caller as exceptions, not codes.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            Log.p(TAG, Log.Level.VERBOSE, "post", path, answer.size());
            // A body that is not a JSON object throws a JSONException.
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on every path, including the exceptions above.
            connection.disconnect();
        }
    }
}
