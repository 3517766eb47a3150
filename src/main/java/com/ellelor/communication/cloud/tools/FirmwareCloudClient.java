package com.ellelor.communication.cloud.tools;

import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.utils.FileUtils;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The firmware cloud of UpgradeControl: the latest version of a product, and the two files of a
 * firmware, its index (flag 1) and its data (flag 0), kept in the app's files under the file code
 * model + hardware version + firmware version.
 * <p>
 * The code names no server: its address is the setting (system property)
 * {@value #HOST_PROPERTY}, e.g. "https://firmware.example"; without it every request fails.
 * GET {host}/firmware/version?product=&model=&hardware=&firmware= answers JSON {version,
 * mandatoryFlag, description, beforePictures, afterPictures}; GET {host}/firmware/file?...&flag=
 * answers the file.
 * <p>
 * Index file: firmware version (3 bytes), size (3), CRC (4), number of sub-images (1), per
 * sub-image its version (3), size (3), cipher CRC (4) and text CRC (4), then the 2-byte CRC of each
 * 128-byte block of the data file.
 */
public class FirmwareCloudClient {

    private static final String TAG = "FirmwareCloudClient";

    public static final String HOST_PROPERTY = "com.ellelor.firmware.host";

    private static final String LOCAL_CODE = "local";

    private static final int BLOCK_SIZE = 128;

    /**
     * Device types with firmware on the cloud. The type itself is the product number.
     */
    private static final List<String> PRODUCTS = Arrays.asList("AM3", "AM3S", "AM4", "HS2", "HS4",
            "HS4S", "BP5S", "PO3", "BG5S", "ECGUSB", "HS2S", "BG1S", "PT3SBT");

    private final Context context;

    private final DownloadTool downloadTool = new DownloadTool();

    public FirmwareCloudClient(Context context) {
        this.context = context;
    }

    /**
     * The cloud's version and pictures of an upgrade.
     */
    public static class CloudVersionResult {
        private final JSONObject object;

        CloudVersionResult(JSONObject object) {
            this.object = object;
        }

        public String getVersion() {
            return object.optString("version");
        }

        public int getMandatoryFlag() {
            return object.optInt("mandatoryFlag");
        }

        public String getDescription() {
            return object.optString("description");
        }

        public String getBeforePictures() {
            return object.optString("beforePictures");
        }

        public String getAfterPictures() {
            return object.optString("afterPictures");
        }
    }

    /**
     * UpgradeControl.OpenSesame's switch. Nothing shows what it selects; the server is chosen by
     * the setting, so it is only logged.
     */
    public void openSesame(int number) {
        Log.v(TAG, "openSesame " + number);
    }

    /**
     * The cloud's product number of a device type; "" for a type without firmware upgrade.
     */
    public String getProductNum(String type) {
        return PRODUCTS.contains(type) ? type : "";
    }

    private static String query(String path, String firmwareVersion, String productNum, String model,
                                String hardwareVersion) throws IOException {
        // Read at every request, so the host can be set or changed while the app runs.
        String host = System.getProperty(HOST_PROPERTY);
        if (TextUtils.isEmpty(host)) {
            throw new IOException("no firmware host set (" + HOST_PROPERTY + ")");
        }
        // No part may be null. encode throws NullPointerException, which queryLatestVersion
        // catches but downloadFile, catching only IOException, passes on.
        return host + "/firmware/" + path + "?product=" + URLEncoder.encode(productNum, "UTF-8")
                + "&model=" + URLEncoder.encode(model, "UTF-8")
                + "&hardware=" + URLEncoder.encode(hardwareVersion, "UTF-8")
                + "&firmware=" + URLEncoder.encode(firmwareVersion, "UTF-8");
    }

    /**
     * The latest version for a device; null when the cloud cannot be asked or answers no version
     * object.
     */
    public CloudVersionResult queryLatestVersion(String firmwareVersion, String productNum, String model,
                                                 String hardwareVersion) {
        try {
            String url = query("version", firmwareVersion, productNum, model, hardwareVersion);
            // No listener is given, because a version reply reports no progress.
            byte[] body = downloadTool.get(url, null, 0, 0);
            // A reply that is not a JSON object throws here and the method returns null.
            return body == null ? null : new CloudVersionResult(new JSONObject(new String(body, "UTF-8")));
        } catch (Exception e) {
            Log.w(TAG, "queryLatestVersion -- " + e);
            return null;
        }
    }

    private File dir(String fileCode) {
        return new File(new File(context.getFilesDir(), "firmware"), fileCode);
    }

    /**
     * True when both files of the code are stored.
     */
    public boolean fileExists(String fileCode) {
        return !TextUtils.isEmpty(fileCode) && new File(dir(fileCode), "index").isFile()
                && new File(dir(fileCode), "data").isFile();
    }

    /**
     * Downloads the index (flag 1, progress 0 to 50) or the data (flag 0, progress 50 to 100) of a
     * firmware and stores it under its code; false when the download fails or is cancelled.
     */
    public boolean downloadFile(String firmwareVersion, String productNum, String model, String hardwareVersion,
                                int flag, DownloadTool.ProgressListener listener) {
        // Only the index download clears a cancel. A cancel made between the two files therefore
        // also fails the data download.
        if (flag == 1) {
            downloadTool.reset();
        }
        FileOutputStream out = null;
        try {
            String url = query("file", firmwareVersion, productNum, model, hardwareVersion)
                    + "&flag=" + flag;
            // The index fills 0 to 50 and the data 50 to 100 of the same progress range.
            byte[] body = downloadTool.get(url, listener, flag == 1 ? 0 : 50, 50);
            if (body == null) {
                return false;
            }
            // The file code is model + hardware version + firmware version. fileExists,
            // loadFirmWare and deleteFile must be given this same string.
            File dir = dir(model + hardwareVersion + firmwareVersion);
            FileUtils.isFileExist(dir.getPath());
            // Replaces any earlier file of the same flag under this code.
            out = new FileOutputStream(new File(dir, flag == 1 ? "index" : "data"));
            out.write(body);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "downloadFile -- " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void cancelDownload() {
        downloadTool.cancel();
    }

    /**
     * True when the cloud version is older than the device's (versions compared part by part as
     * numbers).
     */
    public boolean isDowngrade(String deviceVersion, String cloudVersion) {
        String[] device = deviceVersion.split("\\.");
        String[] cloud = cloudVersion.split("\\.");
        for (int i = 0; i < Math.max(device.length, cloud.length); i++) {
            // A missing part counts as 0, so 1.2 equals 1.2.0. A part that is not a number throws
            // NumberFormatException. Parts compare as numbers: cloud 1.9 against device 1.10 is a
            // downgrade, since 9 < 10.
            int d = i < device.length ? Integer.parseInt(device[i]) : 0;
            int c = i < cloud.length ? Integer.parseInt(cloud[i]) : 0;
            if (d != c) {
                return c < d;
            }
        }
        return false;
    }

    /**
     * Reads the stored index of a code. The block number (2 bytes, low first) is the device's
     * block to resume from when it holds the same version (isContinue), else 0. The index has one
     * layout for every type; UpgradeControl picks the fields its type sends.
     */
    public FirmWare loadFirmWare(String type, String fileCode, boolean isContinue, int blockNum) {
        byte[] index = FileUtils.getByteArrayFromFile(new File(dir(fileCode), "index"));
        FirmWare firmWare = new FirmWare();
        int block = isContinue ? blockNum : 0;
        // Only the low 16 bits are kept, low byte first: block 300 gives {0x2C, 0x01}.
        firmWare.setBlockNum(new byte[]{(byte) block, (byte) (block >> 8)});
        List<FirmWare.FirmwareInfo> infos = new ArrayList<>();
        List<byte[]> crcs = new ArrayList<>();
        firmWare.setFwList(infos);
        firmWare.setCrcList(crcs);
        // Shorter than the 11-byte header: the lists stay empty and version, size and CRC are left
        // unset.
        if (index.length < 11) {
            return firmWare;
        }
        firmWare.setFwVer(Arrays.copyOfRange(index, 0, 3));
        firmWare.setFwSize(Arrays.copyOfRange(index, 3, 6));
        firmWare.setCrcCode(Arrays.copyOfRange(index, 6, 10));
        int offset = 11;
        // Stops at the announced count or when fewer than 14 bytes remain, so a truncated index
        // yields fewer sub-images.
        for (int i = 0; i < (index[10] & 0xFF) && offset + 14 <= index.length; i++, offset += 14) {
            FirmWare.FirmwareInfo info = new FirmWare.FirmwareInfo();
            info.setFwVerN(Arrays.copyOfRange(index, offset, offset + 3));
            info.setFwSizeN(Arrays.copyOfRange(index, offset + 3, offset + 6));
            info.setFwCipherCrc(Arrays.copyOfRange(index, offset + 6, offset + 10));
            info.setFwTextCrc(Arrays.copyOfRange(index, offset + 10, offset + 14));
            infos.add(info);
        }
        // This is the number of sub-images actually read, which may be less than the header byte.
        firmWare.setFwAmount(infos.size());
        // Everything after the sub-images is block CRCs. With 3 sub-images they start at 11 + 3 *
        // 14 = 53. An odd trailing byte is dropped.
        for (; offset + 2 <= index.length; offset += 2) {
            crcs.add(Arrays.copyOfRange(index, offset, offset + 2));
        }
        return firmWare;
    }

    /**
     * The stored data of a code in 128-byte blocks (the last may be shorter).
     */
    public List<byte[]> getFirmwareData(String fileCode) {
        byte[] data = FileUtils.getByteArrayFromFile(new File(dir(fileCode), "data"));
        List<byte[]> blocks = new ArrayList<>();
        // For example, 300 bytes give blocks of 128, 128 and 44.
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
            blocks.add(Arrays.copyOfRange(data, offset, Math.min(offset + BLOCK_SIZE, data.length)));
        }
        return blocks;
    }

    /**
     * The firmware the app put in the files under firmware/local (index and data), for
     * UpgradeControl.startLocalUpgrade.
     */
    public FirmWare loadLocalFirmWare() {
        // loadFirmWare never reads its type argument, so null is accepted.
        return loadFirmWare(null, LOCAL_CODE, false, 0);
    }

    public List<byte[]> getLocalFirmwareData() {
        return getFirmwareData(LOCAL_CODE);
    }

    /**
     * Deletes the files of a code: 2 when done, 1 when there was nothing to delete or it failed,
     * 0 for an empty code.
     */
    public int deleteFile(String fileCode) {
        if (TextUtils.isEmpty(fileCode)) {
            return 0;
        }
        File dir = dir(fileCode);
        // The code was never downloaded or has already been deleted.
        if (!dir.isDirectory()) {
            return 1;
        }
        // The contents go first, because File.delete fails on a directory that is not empty.
        return FileUtils.deleteDirWihtFile(dir) && dir.delete() ? 2 : 1;
    }
}
