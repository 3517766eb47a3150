/*
 * Forwards progress from the second firmware download as "com.up.downloading" notifications,
 * keeping values in the 50 to 100 range, for the owning thread's notify mac and type.
 */
package com.ellelor.communication.manager;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadProgressSecondHalf
    implements com.ellelor.communication.cloud.tools.FirmwareDownloader.ProgressListener
{

    final FirmwareDownloadThread outer;

    DownloadProgressSecondHalf(FirmwareDownloadThread firmwaredownloadthread)
    {
        super();
        outer = firmwaredownloadthread;
    }

    // Values outside 50..100 are reported as complete
    @Override
    public void onProgress(int i)
    {
        // For example, a report of 30 is sent as 100, so progress never drops back below the first
        // stage's cap.
        if (i < 50 || i > 100)
        {
            i = 100;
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
