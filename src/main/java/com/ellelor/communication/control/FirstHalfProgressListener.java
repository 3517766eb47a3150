/*
 * Progress listener for the first download pass. It caps the percent at 50 so this pass fills only
 * the lower half of the bar, then sends it as {"progress":n} under "com.up.downloading" when a
 * callback is set.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.cloud.tools.DownloadTool;

import org.json.JSONException;
import org.json.JSONObject;

class FirstHalfProgressListener implements DownloadTool.ProgressListener {
    final DownloadThread downloadThread;

    FirstHalfProgressListener(DownloadThread downloadThread) {
        this.downloadThread = downloadThread;
    }

    @Override
    public void onProgress(int percent) {
        // For example, 80 becomes 50 and 30 stays 30. Only the upper bound is enforced, so
        // negative values pass through unchanged.
        if (percent > 50) {
            percent = 50;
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
