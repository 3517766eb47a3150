/*
 * Derives an app key from the package name, the major part of the version name and a fixed string,
 * hashed with MD5 into lowercase hex; getAppKey assembles the input and md5Hex hashes and encodes
 * it.
 */
package com.ellelor.communication.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AppKeyUtil {
    public static String getAppKey(Context context) {
        String packageName = context.getPackageName();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String keyString = "APP_KEY_SALT_PLACEHOLDER";
        // Keeps only the text before the first dot, so "3.2.1" becomes "3"; a version with no dot
        // is used whole.
        if (versionName.contains(".")) {
            versionName = versionName.split("\\.")[0];
        }
        // Package p and major version 3 give p + "3" + keyString as the hash input.
        String appKey = packageName + versionName + keyString;

        return md5Hex(appKey);
    }

    private static String md5Hex(String appKey) {
        byte[] d;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = appKey.getBytes("UTF-8");
            d = md.digest(b);
        } catch (NoSuchAlgorithmException e) {
            // This won't really happen, but we have to catch it anyway.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // MD5 gives 16 bytes, so the result is always 32 hex characters.
        StringBuilder sb = new StringBuilder(d.length * 2);

        for (byte aD : d) {
            // Masking maps the signed byte to 0..255, and values under 16 get a leading zero
            // because toHexString returns one digit, so 10 becomes "0a".
            int v = aD & 0xff;
            if (v<16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
