package com.ellelor.communication.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of UTF-8 text.
 */
public class MD5 {

    private MD5() {

    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes of {@code str}.
     */
    public static byte[] md5(String str) {
        // A null str throws NullPointerException from getBytes; it is not caught here.
        try {
            // MD5 and UTF-8 are required on every Java platform, so the checked exceptions are
            // rewrapped as unchecked and callers need no try.
            return MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Returns the MD5 digest of {@code str} as 32 lowercase hex characters.
     */
    public static String md5String(String str) {
        byte[] digest = md5(str);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking keeps bytes in 0..255: (byte) 0xF0 gives 240 and "f0", not -16 and
            // "fffffff0".
            int v = b & 0xFF;
            // Each byte gives exactly two digits, so 0x0a is written as "0a".
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
