/*
 * Derives a key from a config string. The native key is nibble-swapped, and so is a copy of a
 * fixed 16-byte secret. Both are then passed to MessageDispatcher.xxteaTransform, whose result is
 * returned.
 */
package com.ellelor.communication.ins;

import com.ellelor.sound.protocol.MessageDispatcher;

public final class KeyProvider
{
    private GenerateKap generator = new GenerateKap();
    private byte[] encodedSecret = new byte[] { (byte) 'R', (byte) 'E', (byte) 'P', (byte) 'L', 
                                     (byte) 'A', (byte) 'C', (byte) 'E', (byte) '_', 
                                     (byte) 'W', (byte) 'I', (byte) 'T', (byte) 'H', 
                                     (byte) '_', (byte) 'K', (byte) 'E', (byte) 'Y' };

    public final byte[] getDerivedKey(final String _Config)
    {
        byte[] key = generator.getKa(_Config);

        // Swap the two nibbles of each byte.
        key = swapNibbles(key);
        // The swap returns a new array, so the field stays unswapped for later calls.
        byte[] encodedSecret = swapNibbles(this.encodedSecret);
        return MessageDispatcher.xxteaTransform(key, encodedSecret);
    }

    /**
     * A null input throws NullPointerException, which includes a null key from the native call.
     */
    private static byte[] swapNibbles(final byte[] randArray)
    {
        byte[] randS = new byte[randArray.length];

        for (int i = 0; i < randArray.length; i++)
        {
            // Masking with int values avoids sign extension. For example, 0xF1 (-15) gives 0x10 |
            // 0x0F = 0x1F, and 0x3A becomes 0xA3.
            randS[i] = (byte) (((randArray[i] & 0xF) << 4) | ((randArray[i] & 0xF0) >> 4));
        }

        return randS;
    }
}
