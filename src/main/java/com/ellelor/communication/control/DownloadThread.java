/*
 * Gets a firmware file in the background, keyed by first+second+third. If the cloud client already
 * holds that key, it reports progress 100 and completion at once. Otherwise it runs two
 * downloadFile passes, with flag 1 and then flag 0, and each pass reports progress through its own
 * listener. Completion is notified on success. A failure reports error 200 and deletes the file
 * under the key. While downloading, control.pendingFileCode and control.cancelled are set, and
 * each ending of the download branch resets them.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadThread extends Thread {
    final UpgradeControl control;
    final String first;
    final String second;
    final String third;
    final String mac;
    final String type;

    DownloadThread(UpgradeControl mControl, String first, String second, String third, String mac, String deviceType) {
        this.control = mControl;
        this.first = first;
        this.second = second;
        this.third = third;
        this.mac = mac;
        this.type = deviceType;
    }

    public void run() {
        //先拿到固件文件存储路径名
        String identifyPatch = this.first + this.second + this.third;
        if (this.control.cloudClient != null) {
            //去查询是否有已存的固件文件
            boolean state = this.control.cloudClient.fileExists(identifyPatch);
            //返回已存固件文件信息
            if (state) {
                try {
                    JSONObject progress = new JSONObject();
                    progress.put("progress", 100);
                    // The progress message depends on a callback being set, but
                    // notifyDownloadCompleted below is called either way, inside the same try.
                    if (this.control.callback != null) {
                        this.control.callback.onNotify(
                                "upgrade",
                                this.mac,
                                "com.up.downloading",
                                progress.toString());
                    }
                    this.control.notifyDownloadCompleted("upgrade", this.mac,
                            identifyPatch);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //不存在固件文件信息
            } else {
                // Both are set before the first pass and cleared on each outcome below. The path
                // where the file already exists leaves them untouched.
                this.control.pendingFileCode = identifyPatch;
                this.control.cancelled = true;
                //先去获取索引
                boolean download = this.control.cloudClient.downloadFile(
                        this.third, this.type, this.first, this.second, 1,
                        new FirstHalfProgressListener(this));

                // The second pass, with flag 0, starts only when the first pass returned true.
                if (download) {
                    download = this.control.cloudClient.downloadFile(
                            this.third, this.type, this.first, this.second, 0,
                            new SecondHalfProgressListener(this));
                    //获取到固件文件信息
                    if (download) {
                        // Completion is notified before the flags are cleared.
                        this.control.notifyDownloadCompleted("upgrade",
                                this.mac, identifyPatch);
                        this.control.pendingFileCode = "";
                        this.control.cancelled = false;
                        //未获取到固件文件信息
                    } else {
                        Log.w("UpgradeControl",
                                "download firmware failed");
                        // Both failure paths use the same code 200, so the caller cannot tell
                        // which pass failed.
                        this.control.notifyError("upgrade", this.mac,
                                200);
                        this.control.cancelled = false;
                        this.control.pendingFileCode = "";
                        this.control.deleteFile(identifyPatch);
                    }
                    //获取不到索引
                } else {
                    Log.w("UpgradeControl", "download index failed");
                    this.control.notifyError("upgrade", this.mac,
                            200);
                    this.control.cancelled = false;
                    this.control.pendingFileCode = "";
                    this.control.deleteFile(identifyPatch);
                }
            }
            //云服务为null
        } else {
            // Without a cloud client, only error 103 is reported. No flags are set and no file is
            // touched.
            this.control.notifyError("upgrade", this.mac,
                    103);
        }

    }
}
