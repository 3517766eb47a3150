/*
 * Fetches firmware for one device off the calling thread. If the firmware is already cached, it
 * reports 100 percent and completion at once. Otherwise it runs two downloads in order, starting
 * the second only after the first succeeds, and sets the manager's downloading flag while they
 * run. Both progress listeners read this thread's notify mac and type. Success ends in
 * manager.onFirmwareReady, and either failure clears the flag, logs and notifies the manager.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

class FirmwareDownloadThread extends Thread
{

    final iHealthDevicesUpgradeManager manager;
    final String mac;
    final String notifyMac;
    final String notifyType;
    final String type;
    final String infoA;
    final String infoB;
    final String infoC;

    /**
     * The argument order differs from the field order: s1 becomes type, s2 and s3 become the
     * notify mac and type, and s4 to s6 become infoA to infoC.
     */
    FirmwareDownloadThread(iHealthDevicesUpgradeManager upgradeManager, String s, String s1, String s2, String s3, String s4, String s5,String s6)
    {
        super();
        manager = upgradeManager;
        mac = s;
        type = s1;
        notifyMac = s2;
        notifyType = s3;
        infoA = s4;
        infoB = s5;
        infoC = s6;
    }

    @Override
    public void run()
    {
        if (manager.firmwareDownloader.isFirmwareCached(mac, type))
        {
            JSONObject jsonobject = new JSONObject();
            try
            {
                jsonobject.put("progress", 100);
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }
            // The cached path still sends a final 100 progress notice before completion, and it
            // skips markDownloaded because nothing new was fetched.
            manager.insCallback.onNotify(notifyMac, notifyType, "com.up.downloading", jsonobject.toString());
            manager.insCallback.onNotify(notifyMac, notifyType, "action.up.download.completed", null);
            manager.onFirmwareReady(infoA, infoB, mac, type, notifyMac, notifyType);
        } else
        {
            manager.isDownloading = true;
            // 1 downloads the index, 0 the firmware itself
            if (manager.firmwareDownloader.download(infoB,infoC, mac, type, 1, new DownloadProgressFirstHalf(this)))
            {
                if (manager.firmwareDownloader.download(infoB,infoC, mac, type, 0, new DownloadProgressSecondHalf(this)))
                {
                    // Each outcome of the two downloads clears the flag before it notifies.
                    manager.isDownloading = false;
                    manager.insCallback.onNotify(notifyMac, notifyType, "action.up.download.completed", null);
                    manager.firmwareDownloader.markDownloaded(mac, type);
                    manager.onFirmwareReady(infoA, infoB, mac, type, notifyMac, notifyType);
                } else
                {
                    manager.isDownloading = false;
                    Log.w(iHealthDevicesUpgradeManager.TAG, "download firmware failed");
                    manager.notifyDownloadFailed(notifyMac, notifyType);
                }
            } else
            {
                manager.isDownloading = false;
                Log.w(iHealthDevicesUpgradeManager.TAG, "download index failed");
                manager.notifyDownloadFailed(notifyMac, notifyType);
            }
        }
    }
}
