/*
 * Progress listener for the second download pass. It sends the same {"progress":n} message as the
 * first pass but keeps only values from 50 to 100.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.cloud.tools.DownloadTool;

import org.json.JSONException;
import org.json.JSONObject;

class SecondHalfProgressListener implements DownloadTool.ProgressListener {
    final DownloadThread downloadThread;

    SecondHalfProgressListener(DownloadThread downloadThread) {
        this.downloadThread = downloadThread;
    }

    @Override
    public void onProgress(int percent) {
        // Out-of-range values become 100: 70 stays 70, while 20 and 120 both report 100. The bar
        // therefore never drops below the first pass's cap of 50.
        if (percent < 50 || percent > 100) {
            percent = 100;
        }

        JSONObject progress = new JSONObject();

        try {
            progress.put("progress", percent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (this.downloadThread.control.callback != null) {
            this.downloadThread.control.callback.onNotify(
                    "upgrade",
                    this.downloadThread.mac,
                    "com.up.downloading",
                    progress.toString());
        }

    }
}
