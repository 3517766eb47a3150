/*
 * Stateless static checks used before connecting to devices: whether location is on when BLE
 * scanning on newer Android needs it, whether USB host and BLE features exist, whether MAC strings
 * and device type names look valid, and how many bytes are free on the data partition. It also
 * derives a hex string from a package name with MD5. Each method reads only its arguments and
 * system services, so they can be called in any order.
 */
package com.ellelor.communication.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Check the location service state against the target and system API level
     *
     * @param context Context
     * @return boolean
     */
    public static boolean checkLocationAndApiLevel(Context context) {
        // Starts true and becomes false in only one case: GPS and network providers are both off,
        // and both the app's target SDK and the running system are at API 23 (M) or above.
        boolean check = true;
        // LocationManager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context
                .LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Androidmanifest.xml targetLevel and the system version level
        int tagetversinon = context.getApplicationInfo().targetSdkVersion;
        // When either provider is enabled the API levels are not checked at all, and the method
        // returns true.
        if (gps || network) {
            // Location service is turned on, nothing to check
        } else {
            // If the location of the service is not turned on, judging whether or not dynamic
            // authorization
            if ((tagetversinon >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.M)) {
                // Location service is required for BLE scanning
                Log.e("LitePalBase", "Location is disabled, Target level:"
                        + context.getApplicationInfo().targetSdkVersion
                        + " In order to connect Bluetooth devices, please open the location service!");
                check = false;

            } else {
                Log.v("LitePalBase", "Location is disabled, Target level:" +
                        context.getApplicationInfo().targetSdkVersion);
            }
        }
        return check;
    }

    /**
     * PackageName is encoded to build protocol
     *
     * @param tempPackageName String
     * @return String
     */
    public static String getOurPackageName(String tempPackageName) {
        final byte[] digest;
        StringBuilder hexString;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Drops the last character of the package name and appends "@#$" before hashing, so
            // "com.app1" is hashed as "com.app@#$". An empty name throws
            // StringIndexOutOfBoundsException from substring(0, -1).
            String str = tempPackageName.substring(0, tempPackageName.length() - 1) + "@#$";
            digest = md5.digest(str.getBytes("UTF-8"));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, getPackageName should be" + " supported?", e);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each of the 16 MD5 bytes becomes two lowercase hex digits, padding values below 0x10
        // with "0", so 0x0a becomes "0a" and the loop yields 32 characters.
        hexString = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            if ((b & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(b & 0xFF));
        }
        // The second digest byte is appended once more without padding, so the result is 33
        // characters if that byte is below 0x10 (0x05 adds "5") and 34 otherwise (0xab adds "ab").
        hexString.append(Integer.toHexString((digest[1] & 0xFF)));
        return hexString.toString();
    }

    /**
     * Determine whether support USB equipment
     *
     * @return boolean
     */
    public static boolean checkSupportOTG(Context mContext) {
        if (mContext == null) {
            Log.e("LitePalBase", "init(Context mContext) parameter type should be valid");
            return false;
        } else {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        }
    }

    /**
     * Judge whether support ble
     *
     * @return true support/false no support
     */
    public static boolean isSupportBLE(Context context) {
        boolean flag = false;
        // Both conditions must hold: the package manager reports the BLE feature, and the system
        // runs API 18 (JELLY_BEAN_MR2) or later.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Determine the validity of the scan's MAC address
     *
     * @param str_ble 地址
     * @return boolean包含返回true
     */
    public static boolean checkDeviceMac(String[] str_ble) {
        // find() succeeds if any run of 12 letters or digits appears anywhere in the string, so
        // "AABBCCDDEEFF00" passes while "AA:BB:CC:DD:EE:FF" fails because the colons cut runs to
        // 2. An empty array returns true.
        String mac = "[a-zA-Z0-9]{12}";
        Pattern pattern_mac = Pattern.compile(mac);
        for (String ble : str_ble) {
            Matcher Matcher = pattern_mac.matcher(ble);
            if (!Matcher.find()) {
                return false;
            }
        }
        return true;
    }



    /**
     * Determination equipment is a legitimate text
     */
    public static boolean checkDeviceType(String[] type) {
        // Matching is by substring, not by whole name, so fragments like "BP", "S" or "" pass too,
        // while "bp5" fails because case matters. An empty array returns true.
        String str = "BP3M BP3L BP5S BP5 BP7S BP7 BG1S BG5S BG5 HS3 HS4S HS4 HS5BT HS5 HS6 HS2S HS2 ABPM "
                + "AM3S AM3 AM4 PO3 ECGUSB ECG CBP KD-926 KD-723 KN-550BT TS28B";
        for (String str_type : type) {
            if (!str.contains(str_type)) {
                return false;
            }
        }
        return true;
    }

    public static long availMem() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        // From API 18 the long getters are used; below that the int results are stored in long
        // variables, so the product is still computed in long and does not overflow int. For
        // example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
        } else {
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
        }
        return availableBlocks * blockSize;
    }

}
