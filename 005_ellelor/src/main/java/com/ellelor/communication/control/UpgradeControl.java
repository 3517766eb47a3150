/*
 * Drives the firmware upgrade flow for connected devices: it checks a device's current firmware,
 * asks the cloud for the latest version, downloads the index and data files with progress reports,
 * then builds a header byte list and passes it with the firmware blocks to the device's
 * UpDeviceControl. Every result, progress step and error goes back through the single registered
 * InsCallback as an action, a device type, an event name and a JSON string. Most public calls
 * return at once and do their work on a new thread, so callers learn of the outcome only through
 * the callback. The usual order is init, then queryDeviceCloudInfo, then downloadFirmwareFile,
 * which reports a file code, then startUpgrade with that file code. A disconnect broadcast stops
 * any upgrade running for the reported device.
 */
package com.ellelor.communication.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.ellelor.communication.cloud.tools.CommCloudTools;
import com.ellelor.communication.cloud.tools.HttpClientGet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls firmware download and device upgrade
 */
@SuppressWarnings("DeprecatedIsStillUsed")
public class UpgradeControl {

    private static final String TAG = "UpgradeControl";

    /** Single instance **/
    private static final UpgradeControl CONTROLLER = new UpgradeControl();

    /** Application Context **/
    private Context mContext;

    /** Registered application callbacks **/
    private InsCallback mInsCallback;

    /** Cloud module **/
    private CommCloudTools mCommCloudTools;

    /**
     * File code of the download in progress, written by the download thread and cleared on
     * success, on failure and by deleteFile; stopDownload deletes whatever value it holds at that
     * moment.
     */
    private String currentDownload;

    /**
     * True from the start of a download until it finishes or fails; while it is set, deleteFile
     * refuses to delete and reports failure reason -1.
     */
    private boolean isDownload;

    /**
     * Returns the global singleton instance
     *
     * @return controller instance
     */
    public static UpgradeControl getInstance() {
        return CONTROLLER;
    }

    /**
     * The constructor is used only for the singleton pattern, so it is private
     */
    private UpgradeControl() {
    }

    /**
     * The control class  must execute this method
     * before using, or can not use the various functions
     *
     * @param context  Application Context
     * @param callback Registered application callback
     */
    @Deprecated
    public void init(Context context, InsCallback callback) {

        // Context and callback are replaced on every call, but the cloud tools are built only
        // once, from the first context given.
        mContext = context;
        mInsCallback = callback;
        if (mCommCloudTools == null) {
            mCommCloudTools = new CommCloudTools(context);
        }

        // The receiver listens for the "ihealth_disconnect" action so that an upgrade stops when
        // its device drops; destroy() must be called to unregister it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ihealth_disconnect");
        // From API 33, registering a receiver requires an export flag; RECEIVER_NOT_EXPORTED
        // restricts it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Passes a type number to the cloud tools, creating them from the stored context if init has
     * not created them yet.
     */
    @Deprecated
    public void OpenSesame(int number) {
        Log.p(TAG, Log.Level.VERBOSE, "OpenSesame", number);
        if (mCommCloudTools == null) {
            mCommCloudTools = new CommCloudTools(mContext);
        }

        mCommCloudTools.setType(number);
    }

    /**
     * Finds the upgrade helper of the connected device by its MAC and type string, returning null
     * for an unknown type or when the lookup throws. For example, type "AM4" or any type
     * containing "AM4" goes to the AM4 lookup, while the other types must match exactly.
     */
    @Deprecated
    public UpDeviceControl getUpDeviceControl(String mac, String type) {
        Log.p(TAG, Log.Level.VERBOSE, "getUpDeviceControl", mac, type);
        try {
            if (type.equals("AM3")) {
                return iHealthDevicesManager.getInstance().getAm3Control(mac).getUpDeviceControl();
            } else if (type.equals("AM3S")) {
                return iHealthDevicesManager.getInstance().getAm3sControl(mac).getUpDeviceControl();
            } else if (type.contains("AM4")) {
                return iHealthDevicesManager.getInstance().getAm4Control(mac).getUpDeviceControl();
            } else if (type.equals("HS2")) {
                return iHealthDevicesManager.getInstance().getHs2Control(mac).getUpDeviceControl();
            } else if (type.equals("HS4")) {
                return iHealthDevicesManager.getInstance().getHs4Control(mac).getUpDeviceControl();
            } else if (type.equals("HS4S")) {
                return iHealthDevicesManager.getInstance().getHs4sControl(mac).getUpDeviceControl();
            } else if (type.equals("BP5S")) {
                return iHealthDevicesManager.getInstance().getBp5sControl(mac).getUpDeviceControl();
            } else if (type.equals("PO3")) {
                return iHealthDevicesManager.getInstance().getPo3Control(mac).getUpDeviceControl();
            } else if (type.equals("BG5S")) {
                return iHealthDevicesManager.getInstance().getBg5sControl(mac).getUpDeviceControl();
            } else if (type.equals("HS2S")) {
                return iHealthDevicesManager.getInstance().getHs2sControl(mac).getUpDeviceControl();
            } else if (type.equals("BG1S")) {
                return iHealthDevicesManager.getInstance().getBg1sControl(mac).getUpDeviceControl();
            } else if (type.equals("PT3SBT")) {
                return iHealthDevicesManager.getInstance().getPt3sbtDevice(mac).getUpDeviceControl();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Query equipment firmware information
     *
     * @param mac  device mac
     * @param type device type
     */
    public synchronized void queryDeviceFirmwareInfo(final String mac, final String type) {
        Log.p(TAG, Log.Level.VERBOSE, "queryDeviceFirmwareInfo", mac, type);
        // The MAC must be exactly 12 characters long, so a colon-separated address fails here with
        // error 500 and nothing is started.
        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)) {
            notifyErrorData(mac, type, 500);
            return;
        }

        new Thread() {
            public void run() {
                UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);

                // Error 100 means no device controller was found for this MAC and type.
                if (upDeviceControl == null) {
                    Log.w(TAG, "mUpDeviceControl is null for mac = " + mac + "   type = " + type);
                    notifyErrorData(mac, type, 100);
                } else if (!upDeviceControl.isUpgradeState()) {
                    upDeviceControl.setCurrentState(true);
                    // The result only goes to the log; any further events come from the device
                    // controller itself.
                    upDeviceControl.judgeUpgrade(new DeviceInfoCallback() {
                        @Override
                        public void setData(JSONObject object) {
                            Log.i(TAG, "queryDeviceFirmwareInfo()   DeviceInfoCallback()    object:  " + object);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Query the latest firmware information in the cloud according to
     * the type and firmware version of the device
     *
     * @param type            device type
     * @param productModel    Device model
     * @param hardwareVersion Device hardware version number
     * @param firmwareVersion Device firmware version number
     */
    public synchronized void queryDeviceCloudInfo(final String type,
                                                  final String productModel,
                                                  final String hardwareVersion,
                                                  final String firmwareVersion) {
        // Errors from the cloud calls use "upgrade" as their action, not a MAC, so listeners tell
        // them apart by this field.
        if (TextUtils.isEmpty(type)) {
            notifyErrorData("upgrade", type, 500);
            return;
        }

        // Maps the device type to the product number the cloud expects; an unknown type gives an
        // empty value and error 500 below.
        final String productNum = mCommCloudTools.getProductNumberFromType(type);
        if (TextUtils.isEmpty(productModel)
                || TextUtils.isEmpty(hardwareVersion)
                || TextUtils.isEmpty(firmwareVersion)
                || TextUtils.isEmpty(productNum)) {
            notifyErrorData("upgrade", type, 500);
            return;
        }

        Log.v(TAG, "query info: "
                + "firmwareVersion:" + firmwareVersion + " - "
                + "productNum:" + productNum + " - "
                + "productModel:" + productModel + " - "
                + "hardwareVersion:" + hardwareVersion);

        // The version check runs off the calling thread; a null result from checkVersion becomes
        // error 200, and missing cloud tools become error 103.
        new Thread() {
            public void run() {
                CommCloudTools.CheckReturn checkReturn;
                if (mCommCloudTools != null) {
                    checkReturn = mCommCloudTools.checkVersion(firmwareVersion, productNum, productModel, hardwareVersion);
                    if (checkReturn == null) {
                        Log.w(TAG, "queryLatestVersionFromCloud() -- failed");
                        notifyErrorData("upgrade", type, 200);
                    } else {
                        // On success, listeners get the "action.device.cloud.firmware_version"
                        // event built by notifyVersionData.
                        notifyVersionData(checkReturn, "upgrade", type);
                    }
                } else {
                    notifyErrorData("upgrade", type, 103);
                }

            }
        }.start();
    }

    /**
     * Download the firmware file in the cloud according to
     * the type and firmware version of the device
     *
     * @param type            device type
     * @param productModel    Device model
     * @param hardwareVersion Device hardware version number
     * @param firmwareVersion Device firmware version number
     */
    public synchronized void downloadFirmwareFile(final String type,
                                                  final String productModel,
                                                  final String hardwareVersion,
                                                  final String firmwareVersion) {
        Log.p(TAG, Log.Level.VERBOSE, "downloadFirmwareFile", type, productModel, hardwareVersion, firmwareVersion);
        // The same argument checks as in queryDeviceCloudInfo apply; a missing type or an unmapped
        // product number gives error 500 before any thread starts.
        if (TextUtils.isEmpty(type)) {
            notifyErrorData("upgrade",
                    type,
                    500);
            return;
        }

        final String productNum = mCommCloudTools.getProductNumberFromType(type);
        Log.i(TAG, "productNum: " + productNum);
        if (TextUtils.isEmpty(type)
                || TextUtils.isEmpty(productModel)
                || TextUtils.isEmpty(hardwareVersion)
                || TextUtils.isEmpty(firmwareVersion)
                || TextUtils.isEmpty(productNum)) {
            notifyErrorData("upgrade",
                    type,
                    500);
            return;
        }

        // The start event is sent at once on the calling thread, before the download thread
        // exists.
        if (mInsCallback != null) {
            mInsCallback.onNotify("upgrade",
                    type,
                    "action.up.start.download",
                    null);
        }


        new Thread() {
            public void run() {
                final String fileCode = productModel + hardwareVersion + firmwareVersion;
                if (mCommCloudTools != null) {
                    // A cached file skips the network step: listeners get progress 100 at once and
                    // then the completion event with the file code.
                    if (mCommCloudTools.hasCacheFile(fileCode)) {
                        try {
                            JSONObject object = new JSONObject();

                            object.put("progress", 100);
                            if (mInsCallback != null) {
                                mInsCallback.onNotify("upgrade",
                                        type,
                                        "com.up.downloading",
                                        object.toString());
                            }

                            notifyFileCode("upgrade", type, fileCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Both fields are set before the transfer so that deleteFile refuses to
                        // delete this file while it is being written.
                        currentDownload = fileCode;
                        isDownload = true;
                        // The download runs in two steps, first the file selected by argument 1,
                        // then the one selected by 0, and progress is spread over them. The first
                        // step reports at most 50, so a raw value of 73 is sent as 50.
                        boolean isDownloadedIndex = mCommCloudTools.downloadFile(firmwareVersion,
                                productNum,
                                productModel,
                                hardwareVersion,
                                1, new HttpClientGet.progressCallback() {
                                    @Override
                                    public void progress(int progress) {
                                        if (progress > 50) progress = 50;
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("progress", progress);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (mInsCallback != null) {
                                            mInsCallback.onNotify("upgrade",
                                                    type,
                                                    "com.up.downloading",
                                                    object.toString());
                                        }
                                    }
                                });

                        // The second file is fetched only after the first one has succeeded.
                        if (isDownloadedIndex) {
                            boolean isDownloadedInfo = mCommCloudTools.downloadFile(firmwareVersion,
                                    productNum,
                                    productModel,
                                    hardwareVersion,
                                    0,
                                    new HttpClientGet.progressCallback() {
                                        @Override
                                        public void progress(int progress) {
                                            // In the second step, values outside 50 to 100 are
                                            // sent as 100, so a raw 30 becomes 100 and a raw 80
                                            // stays 80.
                                            if (progress < 50 || progress > 100) {
                                                progress = 100;
                                            }
                                            JSONObject object = new JSONObject();
                                            try {
                                                object.put("progress", progress);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (mInsCallback != null) {
                                                mInsCallback.onNotify("upgrade",
                                                        type,
                                                        "com.up.downloading",
                                                        object.toString());
                                            }
                                        }
                                    });

                            // The completion event carries the file code that startUpgrade needs.
                            if (isDownloadedInfo) {
                                notifyFileCode("upgrade", type, fileCode);
                                currentDownload = "";
                                isDownload = false;
                            } else {
                                Log.w(TAG, "download firmware failed");
                                notifyErrorData("upgrade",
                                        type,
                                        200);
                                // isDownload is cleared before deleteFile is called; otherwise
                                // deleteFile would refuse and the partial file would remain.
                                isDownload = false;
                                currentDownload = "";
                                deleteFile(fileCode);
                            }
                        } else {
                            Log.w(TAG, "download index failed");
                            notifyErrorData("upgrade",
                                    type,
                                    200);
                            // A failed first step also clears the flag first, so that whatever was
                            // written can be deleted.
                            isDownload = false;
                            currentDownload = "";
                            deleteFile(fileCode);
                        }
                    }
                } else {
                    // Error 103 is sent when the cloud tools are missing, in the same way as in
                    // queryDeviceCloudInfo.
                    notifyErrorData("upgrade",
                            type,
                            103);
                }

            }
        }.start();
    }

    /**
     * Upgrade the device with a downloaded firmware file
     *
     * @param mac             device mac
     * @param type            device type
     * @param productModel    Device model
     * @param hardwareVersion Device hardware version number
     * @param firmwareVersion Device firmware version number
     * @param fileCode        Firmware file identifier
     */
    public synchronized void startUpgrade(final String mac,
                                          final String type,
                                          final String productModel,
                                          final String hardwareVersion,
                                          final String firmwareVersion,
                                          final String fileCode) {
        Log.p(TAG, Log.Level.VERBOSE, "startUpgrade", mac, type, productModel, hardwareVersion, firmwareVersion, fileCode);
        // The firmware version and file code must be present here as well, since they are used
        // later to compare versions and to find the cached file.
        if (TextUtils.isEmpty(mac)
                || mac.length() != 12
                || TextUtils.isEmpty(type)
                || TextUtils.isEmpty(fileCode)
                || TextUtils.isEmpty(firmwareVersion)) {
            notifyErrorData(mac, type, 500);
            return;
        }

        // Device lookup and the upgrade itself run on a new thread; the device first reports its
        // parameters through judgeUpgrade, and the upgrade continues only from that callback.
        new Thread() {
            public void run() {
                UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);

                if (upDeviceControl == null) {
                    Log.w(TAG, "mUpDeviceControl is null for mac = " + mac + "   type = " + type);
                    notifyErrorData(mac, type, 100);
                } else if (!upDeviceControl.isUpgradeState()) {
                    upDeviceControl.setCurrentState(true);
                    upDeviceControl.judgeUpgrade(new DeviceInfoCallback() {
                        @Override
                        public void setData(JSONObject object) {
                            // A null parameter object from the device gives error 201.
                            if (object == null) {
                                notifyErrorData(mac, type, 201);
                            } else {
                                startOnlineUpgrade(mac, type, object, firmwareVersion, fileCode);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Start online upgrade
     *
     * @param mac             device mac
     * @param type            device type
     * @param object          Upgrade parameter set
     * @param firmwareVersion Device firmware version number
     * @param fileCode        Firmware file identifier
     */
    private void startOnlineUpgrade(String mac, String type, JSONObject object, String firmwareVersion, String fileCode) {
        // Returns at once if the device controller already reports an upgrade in progress.
        if (isUpgradeState(mac, type)) {
            return;
        }
        try {
            FirmWare firmWare;

            // The keys must be present in the device's JSON, or getString throws JSONException,
            // which is caught at the end and only printed.
            String hardware = object.getString("up.device.hardware.version");
            String productModel = object.getString("up.device.mode");
            String newFirmware = object.getString("up.device.firmware.version");

            // Missing device details or a missing target version give error 201, after any upgrade
            // already running has been stopped.
            if (TextUtils.isEmpty(hardware) || TextUtils.isEmpty(productModel)
                    || TextUtils.isEmpty(newFirmware) || TextUtils.isEmpty(firmwareVersion)) {
                if (isUpgradeState(mac, type)) {
                    stopUpgrade(mac, type);
                }
                notifyErrorData(mac, type, 201);
                return;
            }
            if (mCommCloudTools == null) {
                notifyErrorData(mac, type, 103);
                return;
            }
            // Error 402 is sent when the file code has no cached download, which means
            // downloadFirmwareFile must have completed first.
            if (!mCommCloudTools.hasCacheFile(fileCode)) {
                notifyErrorData(mac, type, 402);
                return;
            }
            List<Byte> dList;

            int upgradeFlag;
            int blockNum;

            // The upgrade flag and block count are read from the device JSON; the block count is
            // passed to readIndexFile below.
            upgradeFlag = object.getInt("up.device.upgrade.flag");
            blockNum = object.getInt("up.device.block.num");

            String strNewLocal = newFirmware;
            String strNewCloud = firmwareVersion;
            // The device's reported version and the requested version are compared by the cloud
            // tools, and a true result leads to error 400 unless the exception below applies.
            boolean isBiggerCloud = mCommCloudTools.compareVersion(strNewLocal, strNewCloud);
            // A digest of this app's package name, built by getOurPackageName, is compared with
            // two fixed values.
            if (getOurPackageName(mContext.getPackageName()).equals("1b026679f59dfb783ff50518dbfe9c5e2")
                    || getOurPackageName(mContext.getPackageName()).equals("8ae60bbcdc39b65f11f43dd70e142f84e6")) {
                // these packages skip the version check
            } else if (strNewLocal.equals(strNewCloud) && upgradeFlag == 0 || isBiggerCloud) {
                // Because && binds tighter than ||, error 400 is sent when the versions are equal
                // and the upgrade flag is 0, or when compareVersion returned true.
                notifyErrorData(mac, type, 400);
                return;
            }
            dList = new ArrayList<>();
            boolean isContinue;
            // Dots are removed before parsing, so "1.2.3" becomes the number 123; a part that is
            // not a digit makes parseInt throw NumberFormatException, which the JSONException
            // handler does not catch.
            String newCloud = newFirmware.replace(".", "");
            String newPro = firmwareVersion.replace(".", "");
            int npro = Integer.parseInt(newCloud);
            int ncloud = Integer.parseInt(newPro);
            // The continue flag is true only when the device's version and the requested version
            // give the same number, for example "1.2.3" and "1.2.3"; it is passed to
            // readIndexFile.
            isContinue = npro == ncloud;

            // Reads the cached index for this file code into a FirmWare object, from which the
            // header bytes are taken.
            firmWare = mCommCloudTools.readIndexFile(type, fileCode, isContinue, blockNum);

            // These five types get a header with a 4-byte CRC and, for each firmware entry, 14
            // bytes: version, size, and two 4-byte CRCs. With all fields present and two entries,
            // the list holds 3+3+4+2×14 = 38 bytes.
            if (type.equals("BG5S") || type.equals("BP5S") || type.equals("HS2S") || type.equals("BG1S") || type.equals("PT3SBT")) {
                if (firmWare.getFwVer() != null) {
                    byte[] iFw = firmWare.getFwVer();

                    dList.add(iFw[0]);
                    dList.add(iFw[1]);
                    dList.add(iFw[2]);
                }

                if (firmWare.getFwSize() != null) {
                    byte[] iFs = firmWare.getFwSize();
                    dList.add(iFs[0]);
                    dList.add(iFs[1]);
                    dList.add(iFs[2]);
                }
                if (firmWare.getCrcCode() != null) {
                    byte[] iCc = firmWare.getCrcCode();
                    dList.add(iCc[0]);
                    dList.add(iCc[1]);
                    dList.add(iCc[2]);
                    dList.add(iCc[3]);
                }

                // Only the first getFwAmount() entries of the list are used, and each array must
                // hold at least as many bytes as are read from it.
                List<FirmWare.FirmwareInfo> pw = firmWare.getFwList();
                for (int i = 0; i < firmWare.getFwAmount(); i++) {
                    FirmWare.FirmwareInfo information = pw.get(i);
                    dList.add(information.getFwVerN()[0]);
                    dList.add(information.getFwVerN()[1]);
                    dList.add(information.getFwVerN()[2]);
                    dList.add(information.getFwSizeN()[0]);
                    dList.add(information.getFwSizeN()[1]);
                    dList.add(information.getFwSizeN()[2]);
                    dList.add(information.getFwCipherCrc()[0]);
                    dList.add(information.getFwCipherCrc()[1]);
                    dList.add(information.getFwCipherCrc()[2]);
                    dList.add(information.getFwCipherCrc()[3]);
                    dList.add(information.getFwTextCrc()[0]);
                    dList.add(information.getFwTextCrc()[1]);
                    dList.add(information.getFwTextCrc()[2]);
                    dList.add(information.getFwTextCrc()[3]);
                }
            } else {
                // Other types get a 2-byte block count and 6 bytes for each entry; with all fields
                // present and two entries, that is 2+3+3+2×6 = 20 bytes.
                if (firmWare.getBlockNum() != null) {
                    byte[] iNb = firmWare.getBlockNum();

                    dList.add(iNb[0]);
                    dList.add(iNb[1]);
                }
                if (firmWare.getFwVer() != null) {
                    byte[] iFw = firmWare.getFwVer();

                    dList.add(iFw[0]);
                    dList.add(iFw[1]);
                    dList.add(iFw[2]);
                }
                if (firmWare.getFwSize() != null) {
                    byte[] iFs = firmWare.getFwSize();
                    dList.add(iFs[0]);
                    dList.add(iFs[1]);
                    dList.add(iFs[2]);
                }

                List<FirmWare.FirmwareInfo> pw = firmWare.getFwList();
                for (int i = 0; i < firmWare.getFwAmount(); i++) {
                    FirmWare.FirmwareInfo information = pw.get(i);
                    dList.add(information.getFwVerN()[0]);
                    dList.add(information.getFwVerN()[1]);
                    dList.add(information.getFwVerN()[2]);
                    dList.add(information.getFwSizeN()[0]);
                    dList.add(information.getFwSizeN()[1]);
                    dList.add(information.getFwSizeN()[2]);
                }
            }
            // The device is looked up again because it may have disconnected while the index was
            // being read; if it has gone, any upgrade state is stopped and no event is sent.
            UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);

            if (upDeviceControl == null) {
                if (isUpgradeState(mac, type)) {
                    stopUpgrade(mac, type);
                }
            } else {
                // The firmware blocks are read from the same cached file code, and the controller
                // gets the header list and the blocks before startUpgrade is called on it.
                List<byte[]> byteData = mCommCloudTools.readCodeData(fileCode);
                upDeviceControl.setCurrentState(true);
                upDeviceControl.setInformation(dList);
                upDeviceControl.setData(firmWare, byteData);
                upDeviceControl.startUpgrade();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start local upgrade
     *
     * @param mac  device mac
     * @param type device type
     */
    public void startLocalUpgrade(String mac, String type) {
        // The local upgrade uses the same header layout as startOnlineUpgrade, but reads its index
        // and blocks with readLocalIndex and readLocalData. It does no version or cache checks and
        // sends no error events of its own.
        if (isUpgradeState(mac, type)) {
            return;
        }
        FirmWare firmWare;

        List<Byte> dList = new ArrayList<>();

        // The local index is used as it is; there is no null check, so a null FirmWare would throw
        // on the next field access.
        firmWare = mCommCloudTools.readLocalIndex();

        // The same per-type layout applies here: 3+3+4 bytes plus 14 for each entry for these five
        // types, or 2+3+3 bytes plus 6 for each entry for the others.
        if (type.equals("BG5S") || type.equals("BP5S") || type.equals("HS2S") || type.equals("BG1S") || type.equals("PT3SBT")) {
            if (firmWare.getFwVer() != null) {
                byte[] iFw = firmWare.getFwVer();

                dList.add(iFw[0]);
                dList.add(iFw[1]);
                dList.add(iFw[2]);
            }
            if (firmWare.getFwSize() != null) {
                byte[] iFs = firmWare.getFwSize();
                dList.add(iFs[0]);
                dList.add(iFs[1]);
                dList.add(iFs[2]);
            }
            if (firmWare.getCrcCode() != null) {
                byte[] iCc = firmWare.getCrcCode();
                dList.add(iCc[0]);
                dList.add(iCc[1]);
                dList.add(iCc[2]);
                dList.add(iCc[3]);
            }

            List<FirmWare.FirmwareInfo> pw = firmWare.getFwList();
            for (int i = 0; i < firmWare.getFwAmount(); i++) {
                FirmWare.FirmwareInfo information = pw.get(i);
                dList.add(information.getFwVerN()[0]);
                dList.add(information.getFwVerN()[1]);
                dList.add(information.getFwVerN()[2]);
                dList.add(information.getFwSizeN()[0]);
                dList.add(information.getFwSizeN()[1]);
                dList.add(information.getFwSizeN()[2]);
                dList.add(information.getFwCipherCrc()[0]);
                dList.add(information.getFwCipherCrc()[1]);
                dList.add(information.getFwCipherCrc()[2]);
                dList.add(information.getFwCipherCrc()[3]);
                dList.add(information.getFwTextCrc()[0]);
                dList.add(information.getFwTextCrc()[1]);
                dList.add(information.getFwTextCrc()[2]);
                dList.add(information.getFwTextCrc()[3]);
            }
        } else {
            if (firmWare.getBlockNum() != null) {
                byte[] iNb = firmWare.getBlockNum();

                dList.add(iNb[0]);
                dList.add(iNb[1]);
            }
            if (firmWare.getFwVer() != null) {
                byte[] iFw = firmWare.getFwVer();

                dList.add(iFw[0]);
                dList.add(iFw[1]);
                dList.add(iFw[2]);
            }
            if (firmWare.getFwSize() != null) {
                byte[] iFs = firmWare.getFwSize();
                dList.add(iFs[0]);
                dList.add(iFs[1]);
                dList.add(iFs[2]);
            }

            List<FirmWare.FirmwareInfo> pw = firmWare.getFwList();
            for (int i = 0; i < firmWare.getFwAmount(); i++) {
                FirmWare.FirmwareInfo information = pw.get(i);
                dList.add(information.getFwVerN()[0]);
                dList.add(information.getFwVerN()[1]);
                dList.add(information.getFwVerN()[2]);
                dList.add(information.getFwSizeN()[0]);
                dList.add(information.getFwSizeN()[1]);
                dList.add(information.getFwSizeN()[2]);
            }
        }
        // If no controller is found, the upgrade state is stopped and nothing is sent to the
        // device.
        UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
        if (upDeviceControl == null) {
            if (isUpgradeState(mac, type)) {
                stopUpgrade(mac, type);
            }
        } else {
            // The order matches the online path: mark the device as upgrading, give it the header
            // and the data, then start.
            List<byte[]> byteData = mCommCloudTools.readLocalData();
            upDeviceControl.setCurrentState(true);
            upDeviceControl.setInformation(dList);
            upDeviceControl.setData(firmWare, byteData);
            upDeviceControl.startUpgrade();
        }
    }

    /**
     * Notification file identification
     *
     * @param action   Status field
     * @param type     device type
     * @param fileCode Firmware file identifier
     */
    private void notifyFileCode(String action, String type, String fileCode) {
        // Sends the "action.up.download.completed" event with the file code under the key
        // "file.code".
        try {
            JSONObject object = new JSONObject();

            object.put("file.code", fileCode);
            if (mInsCallback != null)
                mInsCallback.onNotify(action,
                        type,
                        "action.up.download.completed",
                        object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification cloud version information
     *
     * @param checkReturn cloud version information
     * @param action      Status field
     * @param type        device type
     */
    private void notifyVersionData(CommCloudTools.CheckReturn checkReturn, String action, String type) {

        // An empty latest version is sent as "0.0.0", so listeners always receive a version
        // string.
        String version = checkReturn.getLatestVersion();
        if (TextUtils.isEmpty(version)) {
            version = "0.0.0";
        }
        Log.v(TAG, "latest version from cloud: " + version);
        try {
            JSONObject object = new JSONObject();
            // The payload also carries the mandatory flag, the description and the before and
            // after pictures from the cloud response.
            object.put("up.device.up.type", type);
            object.put("up.device.cloud.firmware.version", version);
            object.put("up.device.mandatory.flag", checkReturn.getMandatoryUpgrade());
            object.put("up.device.upgrade.description", checkReturn.getDescription());
            object.put("up.device.upgrade.before.pictures", checkReturn.getBeforeImage());
            object.put("up.device.upgrade.after.pictures", checkReturn.getAfterImage());
            if (mInsCallback != null)
                mInsCallback.onNotify(action, type,
                        "action.device.cloud.firmware_version",
                        object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notification error
     *
     * @param action action name
     * @param type   device type
     * @param error  error code
     */
    private void notifyErrorData(String action, String type, int error) {
        try {
            JSONObject object = new JSONObject();
            // Every error uses the same event name and puts its numeric code under
            // "device.up.error"; the action field is a MAC for device calls and "upgrade" for
            // cloud calls.
            object.put("device.up.error", error);
            if (mInsCallback != null)
                mInsCallback.onNotify(action, type,
                        "action.device.error",
                        object.toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * According to the mac address and the type of device to determine whether
     * the device is in the upgrade state
     *
     * @param mac  device mac
     * @param type device type
     * @return Is the upgrade status
     */
    public boolean isUpgradeState(String mac, String type) {
        Log.p(TAG, Log.Level.VERBOSE, "isUpgradeState", mac, type);
        // Invalid input is reported as error 500, but the method does not return here; the lookup
        // below then usually fails and also sends error 100.
        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)) {
            notifyErrorData(mac, type, 500);
        }
        // The answer comes from the device's own controller; this class keeps no per-device
        // upgrade flags.
        UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);

        // A device that cannot be found counts as not upgrading, and error 100 is sent.
        if (upDeviceControl == null) {
            Log.v(TAG, "upDeviceControl is null for mac = " + mac + "   type = " + type);
            notifyErrorData(mac, type, 100);
            return false;
        }
        return upDeviceControl.isUpgradeState();
    }

    /**
     * Stop the upgrade
     *
     * @param mac  device mac
     * @param type device type
     */
    public synchronized void stopUpgrade(String mac, String type) {
        Log.p(TAG, Log.Level.VERBOSE, "stopUpgrade", mac, type);
        // As in isUpgradeState, invalid input sends error 500 and the method still goes on to the
        // thread below.
        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)) {
            notifyErrorData(mac, type, 500);
        }

        // The stop runs on a new thread and sends no event from here; it acts only if the device
        // controller reports an upgrade in progress, and then clears its state.
        new Thread() {
            public void run() {
                UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
                if (upDeviceControl != null) {
                    if (upDeviceControl.isUpgradeState()) {
                        upDeviceControl.stopUpgrade();
                        upDeviceControl.setCurrentState(false);
                    }
                }
            }
        }.start();

    }

    /**
     * Stop downloading
     *
     * @param type device type
     */
    public synchronized void stopDownload(final String type) {
        // A missing type gives error 500 and no thread is started.
        if (TextUtils.isEmpty(type)) {
            notifyErrorData("upgrade",
                    type,
                    500);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The cloud download is stopped and the stop event sent only when both the cloud
                // tools and the callback are set.
                if (mCommCloudTools != null && mInsCallback != null) {
                    mCommCloudTools.stopDownloadCloud();
                    mInsCallback.onNotify("upgrade",
                            type,
                            "action.up.stop.download",
                            null);
                }
                // The file to delete is whatever currentDownload holds when this runs; if the
                // download thread has not yet cleared isDownload, deleteFile refuses with reason
                // -1.
                deleteFile(currentDownload);
            }
        }.start();
    }

    /**
     * Destroy the control class
     */
    @Deprecated
    public void destroy() {
        // Unregistering a receiver that was never registered throws, so the exception is logged
        // rather than passed on.
        try {
            mContext.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.w(TAG, "destroy() -- e: " + e);
        }
    }

    /**
     * Delete a file
     *
     * @param fileCode Firmware file identifier
     * @return Whether the deletion is successful
     */
    public synchronized JSONObject deleteFile(String fileCode) {
        // Returns a JSON result instead of sending an event: "delete.file.result" is 0 on success
        // and 1 on failure, and "delete.file.fail.reason" holds the cause.
        Log.p(TAG, Log.Level.VERBOSE, "deleteFile", fileCode);
        JSONObject object = new JSONObject();
        if (TextUtils.isEmpty(fileCode)) {
            try {
                object.put("delete.file.result", 1);
                object.put("delete.file.fail.reason", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // While a download is running, deletion is refused with reason -1 and the cloud tools are
        // not called.
        if (isDownload) {
            try {
                object.put("delete.file.result", 1);
                object.put("delete.file.fail.reason", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The cloud tools return 2 on success; any other value is sent back as the failure
            // reason.
            int r = mCommCloudTools.deleteFile(fileCode);
            if (r == 2) {
                try {
                    object.put("delete.file.result", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    object.put("delete.file.result", 1);
                    object.put("delete.file.fail.reason", r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // currentDownload is cleared after every delete attempt made through the cloud tools,
            // whether or not it succeeded.
            currentDownload = "";
        }
        return object;
    }

    /**
     * The disconnect broadcast must carry "mac" and "type" extras; these go straight to
     * stopUpgrade, which reports error 500 if they are missing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ihealth_disconnect".equals(action)) {
                String mac = intent.getStringExtra("mac");
                String type = intent.getStringExtra("type");
                stopUpgrade(mac, type);
            }
        }
    };

    /**
     * Builds a tagged digest of a package name for the check in startOnlineUpgrade; the result is
     * compared only with fixed values there.
     */
    private String getOurPackageName(String packageName) {
        try {
            // The last character is replaced by "@#$" before hashing, so "com.a.b" becomes
            // "com.a.@#$"; an empty name makes substring throw.
            packageName = packageName.substring(0, packageName.length() - 1) + "@#$";
            // MD5 gives 16 bytes, which become 32 lowercase hex characters below.
            byte[] nameBytes = MessageDigest.getInstance("MD5").digest(packageName.getBytes("UTF-8"));
            final StringBuilder tempBuilder = new StringBuilder(nameBytes.length * 2);
            for (byte nameByte : nameBytes) {
                final int byteVal = nameByte & 0xff;
                // Values below 0x10 get a leading zero so that each byte takes exactly two
                // characters.
                if (byteVal < 0x10) {
                    tempBuilder.append("0");
                }
                tempBuilder.append(Integer.toHexString(byteVal));
            }
            // The hex of the second digest byte is added without padding, so the result is 33 or
            // 34 characters long.
            tempBuilder.append(Integer.toHexString(nameBytes[1] & 0xff));
            return tempBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, since MD5 and UTF-8 are required on
            // every Java platform.
            throw new RuntimeException("Huh, getPackageName should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

}
