/*
 * Coordinates device firmware upgrades. It checks caller arguments, asks a cloud client for the
 * latest version or starts a package download, then builds a header byte list from a loaded
 * firmware description and hands it, with the block data, to the per-device upgrade controller.
 * Results and failures are not returned. They go to the stored InsCallback as action strings with
 * JSON payloads, mostly from short-lived background threads. One shared instance holds the
 * context, callback and cloud client, so init must run first, because several methods use
 * cloudClient or context without a null check. A registered receiver stops an upgrade when a
 * disconnect broadcast names a device.
 */
package com.ellelor.communication.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.ellelor.communication.cloud.tools.FirmwareCloudClient;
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
 * Eager singleton: every caller shares the fields below, so a second init replaces the context and
 * callback for all users.
 */
public class UpgradeControl {

    /**
     * Set by init. It registers and unregisters the receiver and supplies the package name that
     * handleUpgradeInfo hashes.
     */
    private Context context;
    private static final UpgradeControl instance = new UpgradeControl();
    /**
     * Target of every notification. When it is null, notifyError, notifyDownloadCompleted and
     * notifyCloudVersion drop their message without any other signal.
     */
    InsCallback callback;
    /**
     * Created lazily by init or OpenSesame and then kept across later init calls.
     */
    FirmwareCloudClient cloudClient;
    /**
     * Read by stopDownload, which passes it to deleteFile. deleteFile resets it to an empty string
     * after each cloud delete attempt.
     */
    String pendingFileCode;
    /**
     * When true, deleteFile reports failure reason -1 at once and never asks the cloud client to
     * delete anything.
     */
    boolean cancelled;

    private UpgradeControl() {

    }

    public static UpgradeControl getInstance() {
        return instance;
    }

    /**
     * Reacts only to the disconnect action and forwards the broadcast's mac and type extras to
     * stopUpgrade. That call does nothing unless the device's controller reports an upgrade in
     * progress.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ihealth_disconnect".equals(intent.getAction())) {
                String mac = intent.getStringExtra("mac");
                String type = intent.getStringExtra("type");
                stopUpgrade(mac, type);
            }
        }
    };

    /**
     * Stores the context and callback on every call but keeps an existing cloud client. On SDK
     * levels above TIRAMISU (33) it registers with RECEIVER_NOT_EXPORTED; on older levels it uses
     * the two-argument form.
     */
    @Deprecated
    public void init(Context mContext, InsCallback insCallback) {
        this.context = mContext;
        callback = insCallback;
        if (cloudClient == null) {
            cloudClient = new FirmwareCloudClient(mContext);
        }
        // register disconnect broadcast
        IntentFilter t = new IntentFilter();
        t.addAction("ihealth_disconnect");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(disconnectReceiver, t,Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(disconnectReceiver, t);
    }

    /**
     * Forwards the number to the cloud client, creating the client from the stored context first
     * if none exists.
     */
    @Deprecated
    public void OpenSesame(int number) {
        Log.p("UpgradeControl", Log.Level.VERBOSE, "OpenSesame", number);
        if (cloudClient == null) {
            cloudClient = new FirmwareCloudClient(context);
        }
        cloudClient.openSesame(number);
    }

    /**
     * Maps the type string to that device family's controller and returns its UpDeviceControl. All
     * branches use exact matches except AM4, which uses contains, so any type containing "AM4"
     * takes that branch. Any exception during the lookup is swallowed, including a
     * NullPointerException when a manager getter yields null. Callers therefore get null both for
     * unknown types and for unknown devices.
     */
    @Deprecated
    public UpDeviceControl getUpDeviceControl(String mac, String type) {
        Log.p("UpgradeControl", Log.Level.VERBOSE, "getUpDeviceControl", mac, type);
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
            } else if (type.equals("ECGUSB")) {
                return iHealthDevicesManager.getInstance().getECG3USBControl(mac).getUpDeviceControl();
            } else if (type.equals("HS2S")) {
                return iHealthDevicesManager.getInstance().getHs2sControl(mac).getUpDeviceControl();
            } else if (type.equals("BG1S")) {
                return iHealthDevicesManager.getInstance().getBg1sControl(mac).getUpDeviceControl();
            } else if (type.equals("PT3SBT")) {
                return iHealthDevicesManager.getInstance().getPt3sbtDevice(mac).getUpDeviceControl();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The mac must be exactly 12 characters: "AABBCCDDEEFF" passes, while "AA:BB:CC:DD:EE:FF" has
     * 17 and gets error 500.
     */
    public synchronized void queryDeviceFirmwareInfo(final String mac, final String type) {
        Log.p("UpgradeControl", Log.Level.VERBOSE,
                "queryDeviceFirmwareInfo", mac, type);

        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)) {
            notifyError(mac, type, 500);
            return;
        }

        // The lookup runs on a new thread, so the synchronized method returns at once and its lock
        // does not cover the work done in run.
        new Thread() {
            @Override
            public void run() {
                UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
                if (upDeviceControl == null) {
                    Log.w("UpgradeControl",
                            "mUpDeviceControl is null for mac = " + mac + "   type = " + type);
                    notifyError(mac, type, 100);
                    return;
                }
                // The state is marked true before judgeUpgrade, so a second query for the same
                // device skips the call while the first is active. The callback passed here only
                // logs the object it receives.
                if (!upDeviceControl.isUpgradeState()) {
                    upDeviceControl.setCurrentState(true);
                    upDeviceControl.judgeUpgrade(new DeviceInfoCallback() {

                        @Override
                        public void setData(JSONObject obj) {
                            Log.i("UpgradeControl",
                                    "queryDeviceFirmwareInfo()   DeviceInfoCallback()    object:  " + obj.toString());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Errors and the cloud result are reported with the literal "upgrade" in the mac slot, because
     * no device is involved. An empty productNum for the type counts as invalid input, giving 500.
     * A null result from the cloud query gives 200.
     */
    public synchronized void queryDeviceCloudInfo(final String type,
                                                  final String model,
                                                  final String hardwareVersion,
                                                  final String firmwareVersion) {
        if (TextUtils.isEmpty(type)) {
            notifyError("upgrade", type, 500);
            return;
        }
        // Called on the caller's thread, so cloudClient must already exist when this method is
        // entered.
        final String productNum = cloudClient.getProductNum(type);
        if (TextUtils.isEmpty(model)
                || TextUtils.isEmpty(hardwareVersion)
                || TextUtils.isEmpty(firmwareVersion)
                || TextUtils.isEmpty(productNum)) {
            notifyError("upgrade", type, 500);
            return;
        }
        Log.v("UpgradeControl",
                "query info: firmwareVersion:" + firmwareVersion +
                        " - productNum:" + productNum +
                        " - productModel:" + model +
                        " - hardwareVersion:" + hardwareVersion);

        new Thread() {
            @Override
            public void run() {
                // Reports 103 if no client exists when the worker thread runs.
                if (cloudClient != null) {
                    FirmwareCloudClient.CloudVersionResult result =
                            cloudClient.queryLatestVersion(firmwareVersion, productNum, model, hardwareVersion);
                    if (result == null) {
                        Log.w("UpgradeControl", "queryLatestVersionFromCloud() -- failed");
                        notifyError("upgrade", type, 200);
                    } else {
                        notifyCloudVersion(result, "upgrade", type);
                    }
                } else {
                    notifyError("upgrade", type, 103);
                }
            }
        }.start();
    }

    /**
     * Needs the same four strings as the cloud query plus a product number derived from the type.
     * The download itself runs in DownloadThread, which receives this instance as its owner.
     */
    public synchronized void downloadFirmwareFile(String type, String model,
                                                  String hardwareVersion, String firmwareVersion) {
        Log.p("UpgradeControl",
                Log.Level.VERBOSE, "downloadFirmwareFile", type, model, hardwareVersion, firmwareVersion);
        if (TextUtils.isEmpty(type)) {
            notifyError("upgrade", type, 500);
            return;
        }
        final String productNum = cloudClient.getProductNum(type);
        Log.i("UpgradeControl", "productNum: " + productNum);
        if (TextUtils.isEmpty(type)
                || TextUtils.isEmpty(model)
                || TextUtils.isEmpty(hardwareVersion)
                || TextUtils.isEmpty(firmwareVersion)
                || TextUtils.isEmpty(productNum)) {
            notifyError("upgrade", type, 500);
            return;
        }

        // The start notification goes out before the thread starts, so a listener sees it even
        // when the download fails later.
        if (callback != null) {
            callback.onNotify("upgrade", type, "action.up.start.download", null);
        }
        new DownloadThread(this, model, hardwareVersion, firmwareVersion, type, productNum).start();
    }

    /**
     * The device must be connected and known to iHealthDevicesManager. CheckUpgradeThread later feeds
     * the device info into handleUpgradeInfo.
     */
    public synchronized void startUpgrade(String mac, String type, String productModel, String hardwareVersion,
                                          String firmwareVersion, String fileCode) {
        // Only fileCode and firmwareVersion are checked here besides mac and type. productModel
        // and hardwareVersion are logged but not passed to CheckUpgradeThread.
        Log.p("UpgradeControl", Log.Level.VERBOSE, "startUpgrade",
                mac, type, productModel, hardwareVersion, firmwareVersion, fileCode);
        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)
                || TextUtils.isEmpty(fileCode) || TextUtils.isEmpty(firmwareVersion)) {
            notifyError(mac, type, 500);
            return;
        }
        new CheckUpgradeThread(this, mac, type, firmwareVersion, fileCode).start();
    }

    /**
     * Reads the device's hardware version, mode, firmware version, upgrade flag and block count
     * from obj. It checks these against the target version and the downloaded file, builds the
     * header bytes and starts the transfer. A missing key makes getString or getInt throw a
     * JSONException, which is only printed, so the callback gets no error in that case.
     */
    final void handleUpgradeInfo(String mac, String type, JSONObject obj,
                                 String firmwareVersion, String fileCode) {
        // isUpgradeState also reports error 100 when no controller exists for the device, so this
        // guard can notify before anything else runs.
        if (isUpgradeState(mac, type)) {
            return;
        }

        try {
            String hw = obj.getString("up.device.hardware.version");
            String mode = obj.getString("up.device.mode");
            String fw = obj.getString("up.device.firmware.version");
            // An empty device field or an empty target version ends with 201. A missing client
            // gives 103, and a file code the client does not know gives 402.
            if (TextUtils.isEmpty(hw)
                    || TextUtils.isEmpty(mode)
                    || TextUtils.isEmpty(fw)
                    || TextUtils.isEmpty(firmwareVersion)) {
                if (isUpgradeState(mac, type)) {
                    stopUpgrade(mac, type);
                }
                notifyError(mac, type, 201);
                return;
            }

            if (cloudClient == null) {
                notifyError(mac, type, 103);
                return;
            }
            if (!cloudClient.fileExists(fileCode)) {
                notifyError(mac, type, 402);
                return;
            }
            int isUpgrade = obj.getInt("up.device.upgrade.flag");
            int num = obj.getInt("up.device.block.num");
            boolean isDrop = cloudClient.isDowngrade(fw, firmwareVersion);
            // Unless the package-name hash equals one of two fixed values, the upgrade is refused
            // with 400 in two cases. By operator precedence these are the same version with
            // upgrade flag 0, or a downgrade. For example, device "1.0.2", target "1.0.2" and flag
            // 0 gives 400, while flag 1 lets the same version be installed again.
            if (!hashPackageName(context.getPackageName()).equals("1b026679f59dfb783ff50518dbfe9c5e2")
                    && !hashPackageName(context.getPackageName()).equals("8ae60bbcdc39b65f11f43dd70e142f84e6")
                    && (fw.equals(firmwareVersion) && isUpgrade == 0 || isDrop)) {
                notifyError(mac, type, 400);
                return;
            }

            // The following is to return the device data to which upgrade
            // firmware
            List<Byte> data = new ArrayList<Byte>();
            FirmWare fireware;
            // Compares versions with the dots removed: "1.0.2" and "1.0.2" both become 102, so v
            // is true. "1.10.2" and "11.0.2" both become 1102 and also count as equal.
            boolean v = Integer.parseInt(fw.replace(".", "")) ==
                    Integer.parseInt(firmwareVersion.replace(".", "")) ? true : false;
            fireware = cloudClient.loadFirmWare(type, fileCode, v, num);
            // Layout for these five types: version 3 bytes, size 3 and CRC 4, each added only when
            // present. Then 14 bytes follow for each entry: version 3, size 3, cipher CRC 4 and
            // text CRC 4. Two entries with all header parts give 10 + 28 = 38 bytes.
            if (type.equals("BG5S") || type.equals("BP5S") || type.equals("HS2S")
                    || type.equals("BG1S") || type.equals("PT3SBT")) {
            	
                if (fireware.getFwVer()!= null) {
                	byte[] firmwareversion = fireware.getFwVer();
                	data.add(firmwareversion[0]);
                	data.add(firmwareversion[1]);
                	data.add(firmwareversion[2]);
                }
                if (fireware.getFwSize()!=null) {
                	byte[] firmwaresize = fireware.getFwSize();
                	data.add(firmwaresize[0]);
                	data.add(firmwaresize[1]);
                	data.add(firmwaresize[2]);
                }
                if (fireware.getCrcCode()!=null) {
                	byte[] firmwaresize = fireware.getCrcCode();
                	data.add(firmwaresize[0]);
                	data.add(firmwaresize[1]);
                	data.add(firmwaresize[2]);
                	data.add(firmwaresize[3]);
                }
                
                List<FirmWare.FirmwareInfo> list = fireware.getFwList();
                // Iterates getFwAmount times, so the list must hold at least that many entries or
                // list.get throws.
                for (int i = 0; i < fireware.getFwAmount(); i++) {
                	FirmWare.FirmwareInfo info = list.get(i);
                	data.add(info.getFwVerN()[0]);
                	data.add(info.getFwVerN()[1]);
                	data.add(info.getFwVerN()[2]);
                	data.add(info.getFwSizeN()[0]);
                	data.add(info.getFwSizeN()[1]);
                	data.add(info.getFwSizeN()[2]);
                	data.add(info.getFwCipherCrc()[0]);
                	data.add(info.getFwCipherCrc()[1]);
                	data.add(info.getFwCipherCrc()[2]);
                	data.add(info.getFwCipherCrc()[3]);
                	data.add(info.getFwTextCrc()[0]);
                	data.add(info.getFwTextCrc()[1]);
                	data.add(info.getFwTextCrc()[2]);
                	data.add(info.getFwTextCrc()[3]);
                }	
            } else {
	            // Layout for every other type: block number 2 bytes, version 3 and size 3, then 6
	            // bytes for each entry (version 3, size 3). Three entries give 2 + 3 + 3 + 18 = 26
	            // bytes.
	            if (fireware.getBlockNum() != null) {
	                byte[] blocknumber = fireware.getBlockNum();
	                data.add(blocknumber[0]);
	                data.add(blocknumber[1]);
	            }
	            if (fireware.getFwVer() != null) {
	                byte[] firmwareversion = fireware.getFwVer();
	                data.add(firmwareversion[0]);
	                data.add(firmwareversion[1]);
	                data.add(firmwareversion[2]);
	            }
	            if (fireware.getFwSize() != null) {
	                byte[] firmwaresize = fireware.getFwSize();
	                data.add(firmwaresize[0]);
	                data.add(firmwaresize[1]);
	                data.add(firmwaresize[2]);
	            }
	            List<FirmWare.FirmwareInfo> list = fireware.getFwList();
	            for (int i = 0; i < fireware.getFwAmount(); i++) {
	                FirmWare.FirmwareInfo info = list.get(i);
	                data.add(info.getFwVerN()[0]);
	                data.add(info.getFwVerN()[1]);
	                data.add(info.getFwVerN()[2]);
	                data.add(info.getFwSizeN()[0]);
	                data.add(info.getFwSizeN()[1]);
	                data.add(info.getFwSizeN()[2]);
	
	            }
                // ECGUSB alone appends the 4-byte whole-package CRC after the entries, so three
                // entries give 30 bytes.
                if (type.equals("ECGUSB")) {
	                data.add(fireware.getCrcCode()[0]);
	                data.add(fireware.getCrcCode()[1]);
	                data.add(fireware.getCrcCode()[2]);
	                data.add(fireware.getCrcCode()[3]);					
				}
            }

            // The state is set before startUpgrade, so isUpgradeState turns true for this device
            // before the transfer begins. The header list, the FirmWare and the block list loaded
            // from the file code are passed in that order.
            UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
            if (upDeviceControl != null) {
                List<byte[]> firmware = cloudClient.getFirmwareData(fileCode);
                upDeviceControl.setCurrentState(true);
                upDeviceControl.setInformation(data);
                upDeviceControl.setData(fireware, firmware);
                upDeviceControl.startUpgrade();
            } else {
                if (isUpgradeState(mac, type)) {
                    stopUpgrade(mac, type);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same header layout and hand-off as handleUpgradeInfo, but the firmware and
     * blocks come from the cloud client's local copy. It makes no version, downgrade or
     * file-existence checks and reports no errors of its own.
     */
    public void startLocalUpgrade(final String mac, final String type) {
        if (isUpgradeState(mac, type)) {
            return;
        }

        // The following is to return the device data to which upgrade
        // firmware
        List<Byte> data = new ArrayList<Byte>();
        FirmWare fireware = cloudClient.loadLocalFirmWare();

        if (type.equals("BG5S") || type.equals("BP5S") || type.equals("HS2S")
        		|| type.equals("BG1S") || type.equals("PT3SBT")) {
        	
            if (fireware.getFwVer()!= null) {
            	byte[] firmwareversion = fireware.getFwVer();
            	data.add(firmwareversion[0]);
            	data.add(firmwareversion[1]);
            	data.add(firmwareversion[2]);
            }
            if (fireware.getFwSize()!=null) {
            	byte[] firmwaresize = fireware.getFwSize();
            	data.add(firmwaresize[0]);
            	data.add(firmwaresize[1]);
            	data.add(firmwaresize[2]);
            }
            if (fireware.getCrcCode()!=null) {
            	byte[] firmwaresize = fireware.getCrcCode();
            	data.add(firmwaresize[0]);
            	data.add(firmwaresize[1]);
            	data.add(firmwaresize[2]);
            	data.add(firmwaresize[3]);
            }
            
            List<FirmWare.FirmwareInfo> list = fireware.getFwList();
            for (int i = 0; i < fireware.getFwAmount(); i++) {
            	FirmWare.FirmwareInfo info = list.get(i);
            	data.add(info.getFwVerN()[0]);
            	data.add(info.getFwVerN()[1]);
            	data.add(info.getFwVerN()[2]);
            	data.add(info.getFwSizeN()[0]);
            	data.add(info.getFwSizeN()[1]);
            	data.add(info.getFwSizeN()[2]);
            	data.add(info.getFwCipherCrc()[0]);
            	data.add(info.getFwCipherCrc()[1]);
            	data.add(info.getFwCipherCrc()[2]);
            	data.add(info.getFwCipherCrc()[3]);
            	data.add(info.getFwTextCrc()[0]);
            	data.add(info.getFwTextCrc()[1]);
            	data.add(info.getFwTextCrc()[2]);
            	data.add(info.getFwTextCrc()[3]);
            }	
        }else {
            if (fireware.getBlockNum() != null) {
                byte[] blocknumber = fireware.getBlockNum();
                data.add(blocknumber[0]);
                data.add(blocknumber[1]);
            }
            if (fireware.getFwVer() != null) {
                byte[] firmwareversion = fireware.getFwVer();
                data.add(firmwareversion[0]);
                data.add(firmwareversion[1]);
                data.add(firmwareversion[2]);
            }
            if (fireware.getFwSize() != null) {
                byte[] firmwaresize = fireware.getFwSize();
                data.add(firmwaresize[0]);
                data.add(firmwaresize[1]);
                data.add(firmwaresize[2]);
            }
            List<FirmWare.FirmwareInfo> list = fireware.getFwList();
            for (int i = 0; i < fireware.getFwAmount(); i++) {
                FirmWare.FirmwareInfo info = list.get(i);
                data.add(info.getFwVerN()[0]);
                data.add(info.getFwVerN()[1]);
                data.add(info.getFwVerN()[2]);
                data.add(info.getFwSizeN()[0]);
                data.add(info.getFwSizeN()[1]);
                data.add(info.getFwSizeN()[2]);

            }
            if (type.equals("ECGUSB")) {
                data.add(fireware.getCrcCode()[0]);
                data.add(fireware.getCrcCode()[1]);
                data.add(fireware.getCrcCode()[2]);
                data.add(fireware.getCrcCode()[3]);					
			}
        }

        UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
        if (upDeviceControl != null) {
            List<byte[]> firmware = cloudClient.getLocalFirmwareData();
            upDeviceControl.setCurrentState(true);
            upDeviceControl.setInformation(data);
            upDeviceControl.setData(fireware, firmware);
            upDeviceControl.startUpgrade();
        } else {
            if (isUpgradeState(mac, type)) {
                stopUpgrade(mac, type);
            }
        }
    }

    /**
     * Bad arguments are reported as 500, but the lookup still runs afterwards. A missing
     * controller reports 100 and returns false, so each call for an unknown device produces a
     * notification as a side effect.
     */
    public boolean isUpgradeState(String mac, String type) {
        Log.p("UpgradeControl", Log.Level.VERBOSE, "isUpgradeState", mac, type);

        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)) {
            notifyError(mac, type, 500);
        }

        UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
        if (upDeviceControl == null) {
            Log.v("UpgradeControl",
                    "upDeviceControl is null for mac = " + mac + "   type = " + type);
            notifyError(mac, type, 100);
            return false;
        }
        return upDeviceControl.isUpgradeState();
    }

    /**
     * As in isUpgradeState, invalid arguments notify 500 without returning.
     */
    public synchronized void stopUpgrade(String mac, String type) {
        Log.p("UpgradeControl", Log.Level.VERBOSE, "stopUpgrade", mac, type);

        if (TextUtils.isEmpty(mac) || mac.length() != 12 || TextUtils.isEmpty(type)) {
            notifyError(mac, type, 500);
        }

        // On the worker thread it stops only a controller that is actually upgrading, and clears
        // its state afterwards so later queries can start again.
        new Thread() {

            @Override
            public void run() {
                UpDeviceControl upDeviceControl = getUpDeviceControl(mac, type);
                if (upDeviceControl == null) {
                    return;
                }
                if (!upDeviceControl.isUpgradeState()) {
                    return;
                }
                upDeviceControl.stopUpgrade();
                upDeviceControl.setCurrentState(false);
            }
        }.start();
    }

    /**
     * Cancelling and the stop notification need both the client and the callback. The delete of
     * pendingFileCode runs in either case.
     */
    public synchronized void stopDownload(final String type) {
        if (TextUtils.isEmpty(type)) {
            notifyError("upgrade", type, 500);
            return;
        }
        new Thread() {

            @Override
            public void run() {
                super.run();
                if (cloudClient != null && callback != null) {
                    cloudClient.cancelDownload();
                    callback.onNotify("upgrade", type, "action.up.stop.download", null);
                }
                // deleteFile is synchronized, so this worker waits for any other synchronized call
                // on the instance before deleting.
                deleteFile(pendingFileCode);
            }
        }.start();
    }

    /**
     * Any exception is logged instead of thrown. That covers an unregistered receiver, which
     * Android rejects with IllegalArgumentException, and a null context.
     */
    @Deprecated
    public void destroy() {
        try {
            context.unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
            Log.w("UpgradeControl", "destroy() -- e: " + e);
        }
    }

    /**
     * An empty or null cloud version is sent as "0.0.0". The caller passes "upgrade" as mac, which
     * goes into the mac slot of the callback.
     */
    private void notifyCloudVersion(FirmwareCloudClient.CloudVersionResult result, String mac, String type) {
        String version = result.getVersion();
        if (TextUtils.isEmpty(version)) {
            version = "0.0.0";
        }
        Log.v("UpgradeControl", "latest version from cloud: " + version);
        try {
            JSONObject object = new JSONObject();
            object.put("up.device.up.type", type);
            object.put("up.device.cloud.firmware.version", version);
            object.put("up.device.mandatory.flag", result.getMandatoryFlag());
            object.put("up.device.upgrade.description", result.getDescription());
            object.put("up.device.upgrade.before.pictures", result.getBeforePictures());
            object.put("up.device.upgrade.after.pictures", result.getAfterPictures());
            if (callback != null)
                callback.onNotify(mac, type, "action.device.cloud.firmware_version",
                        object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"device.up.error": code} under action.device.error. Used throughout for validation
     * and lookup failures.
     */
    void notifyError(String mac, String type, int error) {
        try {
            JSONObject object = new JSONObject();
            object.put("device.up.error", error);
            if (callback != null)
                callback.onNotify(mac, type, "action.device.error", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file code under action.up.download.completed. Package-private, so only code in
     * this package can trigger it.
     */
    void notifyDownloadCompleted(String mac, String type, String fileCode) {
        try {
            JSONObject object = new JSONObject();
            object.put("file.code", fileCode);
            if (callback != null)
                callback.onNotify(mac, type, "action.up.download.completed", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the last character of the package name, appends "@#$" and hashes the UTF-8 bytes with
     * MD5. The 16-byte digest becomes 32 lowercase hex characters. The hex of digest[1] is then
     * appended without zero padding, giving 33 characters when that byte is below 0x10 and 34
     * otherwise. An empty name makes substring(0, -1) throw.
     */
    private String hashPackageName(String tempPackageName) {
        byte[] digest;
        try {
            String packageName = tempPackageName.substring(0,
                    tempPackageName.length() - 1) + "@#$";
            digest = MessageDigest.getInstance("MD5").digest(packageName.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, getPackageName should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hexString = new StringBuilder(digest.length * 2);
        for (byte d : digest) {
            // Masking turns the signed byte into 0..255, and the leading zero keeps each byte at
            // two hex characters: 0x05 becomes "05".
            int tempInt = (0xFF & d);
            if (tempInt < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(tempInt));
        }

        hexString.append(Integer.toHexString(0xFF & digest[1]));
        String signkey = hexString.toString();
        return signkey;
    }

    /**
     * Returns {"delete.file.result": 0} when the client's delete returns 2. Any other value gives
     * result 1, with that value as the fail reason.
     */
    public synchronized JSONObject deleteFile(String fileCode) {
        Log.p("UpgradeControl", Log.Level.VERBOSE, "deleteFile", fileCode);

        JSONObject object = new JSONObject();
        // An empty file code writes failure fields, but the cloud call below still runs, and
        // JSONObject.put replaces those fields with its outcome.
        if (TextUtils.isEmpty(fileCode)) {
            try {
                object.put("delete.file.result", 1);
                object.put("delete.file.fail.reason", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cancelled) {
            try {
                object.put("delete.file.result", 1);
                object.put("delete.file.fail.reason", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
        int reason = cloudClient.deleteFile(fileCode);
        if (reason == 2) {
            try {
                object.put("delete.file.result", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                object.put("delete.file.result", 1);
                object.put("delete.file.fail.reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Cleared only after a cloud attempt. The cancelled path returns above and leaves
        // pendingFileCode unchanged.
        pendingFileCode = "";
        return object;
    }
}
