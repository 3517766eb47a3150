/*
 * Checks the XXTEA2 encrypt and decrypt pair on a fixed 16-byte text and 16-byte key. A round trip
 * gives the text back and the output grows by four bytes. A 20-byte ciphertext also works as a
 * key, and a one-bit key change spoils decryption.
 */
package com.ellelor.communication.ins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class XXTEA2Test {

    private static final byte[] PLAIN = {
            0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
            0x10, 0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE};
    private static final byte[] KEY = {
            0x0F, 0x1E, 0x2D, 0x3C, 0x4B, 0x5A, 0x69, 0x78,
            (byte) 0x87, (byte) 0x96, (byte) 0xA5, (byte) 0xB4, (byte) 0xC3, (byte) 0xD2, (byte) 0xE1, (byte) 0xF0};

    @Test
    public void sixteenBytesEncryptToTwentyAndDecryptBack() {
        byte[] cipher = XXTEA2.encrypt(PLAIN, KEY);

        assertEquals(20, cipher.length);
        assertArrayEquals(PLAIN, XXTEA2.decrypt(cipher, KEY));
    }

    @Test
    public void twentyByteResultWorksAsKeyLikeTheHandshake() {
        // The handshake encrypts a seed with the device key and uses the 20-byte result as key.
        byte[] sessionKey = XXTEA2.encrypt(KEY, PLAIN);

        byte[] cipher = XXTEA2.encrypt(PLAIN, sessionKey);

        assertArrayEquals(PLAIN, XXTEA2.decrypt(cipher, sessionKey));
    }

    @Test
    public void wrongKeyDoesNotGiveThePlaintextBack() {
        byte[] cipher = XXTEA2.encrypt(PLAIN, KEY);
        byte[] wrongKey = KEY.clone();
        // Flipping the lowest bit of the first key byte is enough for decryption to give different
        // bytes.
        wrongKey[0] ^= 1;

        assertFalse(Arrays.equals(PLAIN, XXTEA2.decrypt(cipher, wrongKey)));
    }
}
