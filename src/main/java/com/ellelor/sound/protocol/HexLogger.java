/*
 * Logs each received message as an uppercase hex string at error level.
 */
package com.ellelor.sound.protocol;

import android.util.Log;

public final class HexLogger implements BytesListener
{
    private static String toHex(byte[] byteArray, int len)
    {
        String hexString = "";

        for (int i = 0; i < len; i++)
        {
            String s = Integer.toHexString(byteArray[i] & 0xFF);

            // Single-digit values are padded so every byte takes two characters, e.g. 0x0A becomes
            // "0A".
            if (s.length() == 1)
            {
                s = "0" + s;
            }

            hexString += s.toUpperCase();
        }

        return hexString;
    }

    public final void msgBytes(byte[] bytes)
    {
        Log.e("CommSound test", "老版BG1send返回的指令=" + toHex(bytes, bytes.length));
    }
}
