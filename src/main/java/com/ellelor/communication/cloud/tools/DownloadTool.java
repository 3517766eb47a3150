package com.ellelor.communication.cloud.tools;

import com.ellelor.communication.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET of the firmware cloud (FirmwareCloudClient), telling a listener how much of
 * the body has arrived.
 */
public class DownloadTool {

    private static final String TAG = "DownloadTool";

    /**
     * Milliseconds, used for both the connect and each read, so 60 s without data ends the
     * download as failed.
     */
    private static final int TIMEOUT = 60000;

    /**
     * Told the part of a download done so far; the firmware downloads report the index file as
     * 0 to 50 and the data file as 50 to 100.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Volatile so that a cancel from another thread is seen by the reading loop.
     */
    private volatile boolean cancelled;

    /**
     * Stops the download under way: it ends as failed at its next read.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Clears a cancel. Until this is called, a cancelled tool fails every later download at its
     * first read.
     */
    public void reset() {
        cancelled = false;
    }

    /**
     * Returns the body of a 2xx reply to a GET of url, or null when the request fails or is
     * cancelled. The listener (may be null) gets from + percent * span / 100 as the body arrives;
     * without a length in the reply it gets from + span at the end only.
     */
    public byte[] get(String url, ProgressListener listener, int from, int span) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any code outside 200 to 299 gives null, and the body of such a reply is never read.
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, "get " + url + " -- " + conn.getResponseCode());
                return null;
            }
            long length = conn.getContentLengthLong();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked only after a read returns, so a read that is blocked still waits up to
                // TIMEOUT before the cancel takes effect.
                if (cancelled) {
                    return null;
                }
                body.write(buffer, 0, read);
                if (listener != null && length > 0) {
                    // Multiplying before dividing keeps the fraction. For example, 2048 of 4096
                    // bytes with from 50 and span 50 gives 75.
                    listener.onProgress(from + (int) (body.size() * span / length));
                }
            }
            in.close();
            if (listener != null && length <= 0) {
                listener.onProgress(from + span);
            }
            return body.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "get " + url + " -- " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
