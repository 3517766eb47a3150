package com.ellelor.communication.ins;

import com.ellelor.sound.protocol.MessageDispatcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * XXTEA with a length word, as used by the second identify handshake. Data and key are read as
 * little-endian 32-bit words; only the first 16 bytes of the key are used, so a 20-byte result
 * of encrypt can serve as the key of the next step.
 */
public class XXTEA2 {

    private static final int DELTA = 0x9e3779b9;

    /**
     * Appends the data length as one more word and encrypts the whole block, so 16 bytes of data
     * give 20 bytes.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        // Rounds up to whole words and adds one word for the length, e.g. 16 bytes give 20 and 5
        // bytes give 12.
        byte[] block = new byte[((data.length + 3) / 4 + 1) * 4];
        System.arraycopy(data, 0, block, 0, data.length);
        // The length goes in the last word, little-endian, which is where decrypt reads it back.
        ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putInt(block.length - 4, data.length);
        // MessageDispatcher does the XXTEA rounds on big-endian words, so every word is turned
        // around on the way in and out.
        return swapWords(MessageDispatcher.xxteaTransform(swapWords(block), swapWords(Arrays.copyOf(key, 16))));
    }

    /**
     * Reverses encrypt and returns as many bytes as the last word says, e.g. 16 of 20. Returns
     * null when that length does not fit, which is what a wrong key gives.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        // The clone keeps the caller's array intact while the rounds work in place on bb.
        ByteBuffer bb = ByteBuffer.wrap(data.clone()).order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer v = bb.asIntBuffer();
        // The key needs at least 16 bytes, and only its first four words are read.
        IntBuffer k = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int n = v.limit();
        int q = 6 + 52 / n;
        // Starts from the sum that the last encrypt round reached and counts down by DELTA to 0,
        // with int wrap-around. For example, n = 5 gives q = 16 rounds.
        int sum = q * DELTA;
        int y = v.get(0);
        int z, mx, e, p;
        while (sum != 0) {
            e = (sum >>> 2) & 3;
            for (p = n - 1; p > 0; p--) {
                z = v.get(p - 1);
                mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get(p & 3 ^ e) ^ z);
                y = v.get(p) - mx;
                v.put(p, y);
            }
            z = v.get(n - 1);
            mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get(p & 3 ^ e) ^ z);
            y = v.get(0) - mx;
            v.put(0, y);
            sum = sum - DELTA;
        }
        int length = v.get(n - 1);
        // The length must fit in the bytes before the length word, i.e. 0 to 4(n - 1).
        if (length < 0 || length > (n - 1) * 4) {
            return null;
        }
        // bb.array() is the clone, now decrypted in place.
        return Arrays.copyOf(bb.array(), length);
    }

    /**
     * Reverses the byte order inside each 4-byte word, e.g. 01 02 03 04 becomes 04 03 02 01.
     */
    private static byte[] swapWords(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // i - i % 4 is the word start and 3 - i % 4 mirrors the position, e.g. i = 5 reads
            // byte 6. The input length must be a multiple of 4.
            out[i] = bytes[i - i % 4 + 3 - i % 4];
        }
        return out;
    }
}
