/*
 * Converts between bytes and Base64 text. encode packs each 3 input bytes into a 24-bit value and
 * emits four characters from the 64-character alphabet, padding a 1- or 2-byte tail with "==" or
 * "=". decode walks the text four symbols at a time and skips characters the table maps to -1. It
 * stops at the first '=' in the third or fourth position of a group and returns the bytes decoded
 * so far.
 */
package com.ellelor.communication.ins;

import java.io.ByteArrayOutputStream;

final class Base64
{
    /**
     * Indexed by a 6-bit value from 0 to 63; encode reads it.
     */
    private static final char[] alphabet = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G',
        'H', 'I', 'J', 'K', 'L', 'M', 'N',
        'O', 'P', 'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z', 'a', 'b',
        'c', 'd', 'e', 'f', 'g', 'h', 'i',
        'j', 'k', 'l', 'm', 'n', 'o', 'p',
        'q', 'r', 's', 't','u', 'v', 'w',
        'x', 'y', 'z', '0', '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '+', '/'
    };

    /**
     * Indexed by the input byte value; decode treats a -1 entry as a character to skip.
     */
    private static final byte[] decodeTable =
    {
        -1,-1,-1,-1,-1,-1,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,-1,
        -1,-1,-1,62,-1,-1,-1,63,
        52,53,54,55,56,57,58,59,
        60,61,-1,-1,-1,-1,-1,-1,
        -1,0,1,2,3,4,5,6,
        7,8,9,10,11,12,13,14,
        15,16,17,18,19,20,21,22,
        23,24,25,-1,-1,-1,-1,-1,
        -1,26,27,28,29,30,31,32,
        33,34,35,36,37,38,39,40,
        41,42,43,44,45,46,47,48,
        49,50,51,-1,-1,-1,-1 ,-1
    };

    //
    // encodes a byte array into Base64 format.
    // No blanks or line breaks are inserted in the output
    //
    final public static String encode(byte[] in)
    {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        // ysize is the length rounded down to a multiple of 3; for example, 5 bytes give 3, which
        // leaves 2 for the tail.
        int ysize = in.length - (in.length % 3);
        int out = 0;
        while (i < ysize)
        {
            /* Simply translate the indexes. */
            out = ((in[i++] & 0xff) << 16) |
                    ((in[i++] & 0xff) << 8) |
                    (in[i++] & 0xff);

            // Example: "Man" is 0x4D616E, whose 6-bit groups 19, 22, 5 and 46 give "TWFu".
            builder.append(alphabet[out >> 18]);
            builder.append(alphabet[out >> 12 & 0x3f]);
            builder.append(alphabet[out >> 6 & 0x3f]);
            builder.append(alphabet[out& 0x3f]);
        }
        /* There is slightly different handling here for 1 vs. 2 bytes at the end. */
        int remaining = in.length - ysize;
        if (remaining == 1)
        {
            // One leftover byte yields its top 6 bits and its low 2 bits shifted up by 4; for
            // example, 0x4D gives "TQ==".
            out = in[i];
            builder.append(alphabet[(out & 0xff) >> 2]);
            builder.append(alphabet[(out & 0x03) << 4]);
            builder.append("==");
        }
        else if (remaining == 2)
        {
            // Two leftover bytes give 16 bits, split 6/6/4 with the last group shifted left by 2;
            // for example, "Ma" gives "TWE=".
            out = ((in[i++] & 0xff) << 8) | (in[i] & 0xff);
            builder.append(alphabet[out >> 10]);
            builder.append(alphabet[(out >> 4) & 0x3f]);
            builder.append(alphabet[(out & 0x0f) << 2]);
            builder.append("=");
        }

        return builder.toString();
    }

    final public static byte[] decode(String str)
    {
        // getBytes uses the platform default charset, so each character of Base64 text becomes one
        // byte.
        byte[] datain = str.getBytes();
        int inlength = datain.length;
        ByteArrayOutputStream outdata = new ByteArrayOutputStream(inlength);

        int i = 0;
        int b0, b1, b2, b3;
        while (i< inlength)
        {
            /* Ignore non base64 chars */
            do
            {
                // Each inner loop skips unmapped bytes. If the text ends while one is still
                // current, the value stays -1 and the outer loop breaks.
                b0 = decodeTable[datain[i++]];
            } while ((i< inlength) && (b0 ==-1));
            if (b0 == -1)
            {
                /* Nothing valid left */
                break;
            }
            if (i >= inlength)
            {
                break;
            }
            do
            {
                b1 = decodeTable[datain[i++]];
            } while ((i< inlength) && (b1 ==-1));
            if (b1 == -1)
            {
                break;
            }
            // First output byte: the 6 bits of b0 plus the top 2 bits of b1. For "TWFu", 19 and 22
            // give 77 (0x4D).
            outdata.write((int)((b0 << 2) | ((b1 & 0x30) >>> 4)) );
            if (i >= inlength)
            {
                break;
            }
            do
            {
                // '=' is tested on the raw byte, before the table lookup, and ends decoding with
                // the bytes written so far.
                b2 = datain[i++];
                if (b2 == '=')
                {
                    /* End of this BASE64 encoding */
                    return outdata.toByteArray();
                }
                b2 = decodeTable[b2];
            } while ((i< inlength) && (b2 ==-1));
            if (b2 == -1)
            {
                break;
            }
            // Second output byte: the low 4 bits of b1 plus the top 4 bits of b2. For "TWFu", 22
            // and 5 give 97 (0x61).
            outdata.write((int)(((b1 & 0xf) << 4) | ((b2 & 0x3c) >>> 2)));
            if (i >= inlength)
            {
                break;
            }
            do
            {
                b3 = datain[i++];
                if (b3 == '=')
                {
                    /* End of this BASE64 encoding */
                    return outdata.toByteArray();
                }
                b3 = decodeTable[b3];
            } while ((i< inlength) && (b3 ==-1));
            if (b3 == -1)
            {
                break;
            }
            // Third output byte: the low 2 bits of b2 plus all 6 bits of b3. For "TWFu", 5 and 46
            // give 110 (0x6E).
            outdata.write((int)(((b2 & 0x03) << 6) | b3));
        }
        return outdata.toByteArray();
    }


}
