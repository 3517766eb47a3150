/*
 * Turns progress reports from the first of two firmware downloads into "com.up.downloading"
 * notifications carrying a JSON progress value, sent for the owning thread's notify mac and type.
 */
package com.ellelor.communication.manager;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadProgressFirstHalf
    implements com.ellelor.communication.cloud.tools.FirmwareDownloader.ProgressListener
{

    final FirmwareDownloadThread outer;

    DownloadProgressFirstHalf(FirmwareDownloadThread firmwaredownloadthread)
    {
        super();
        outer = firmwaredownloadthread;
    }

    // The index download reports at most 50 percent of the overall progress
    @Override
    public void onProgress(int i)
    {
        // For example, a report of 73 is sent as 50, so this stage never reports more than 50.
        // Negative values pass through unchanged.
        if (i > 50)
        {
            i = 50;
        }
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("progress", i);
        }
        catch (JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        outer.manager.insCallback.onNotify(outer.notifyMac, outer.notifyType, "com.up.downloading", jsonobject.toString());
    }
}
