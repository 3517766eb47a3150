/*
 * Passes each complete message to every registered listener, and offers stateless helpers for the
 * sound link. encodeNibbles turns a byte frame into tone indexes: start, two nibbles per byte with
 * repeat substitution, then stop. indexToFrequency maps those indexes to tone frequencies, so
 * senders call the two in that order. xxteaTransform runs an XXTEA-style transform over a copy of
 * a byte array with a 16-byte key. The listener vector is the only instance state.
 */
package com.ellelor.sound.protocol;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.Vector;

public class MessageDispatcher
{
    /* Holds a list of BytesListeners */
    private Vector listeners = new Vector();

    public final void addListener(BytesListener l)
    {
        listeners.add(l);
    }

    public final void removeListener(BytesListener l)
    {
        listeners.removeElement(l);
    }

    /* Treats b as complete message, and dispatches it to listeners */
    public final void dispatch(byte b[])
    {
        // Iterate over a snapshot so listeners may change the list while being notified
        Enumeration v = ((Vector)listeners.clone()).elements();
        BytesListener listener;
        while (v.hasMoreElements())
        {
            listener = (BytesListener)v.nextElement();
            // Listeners run one after another on the caller's thread, and all of them get the same
            // array, so a change one listener makes to it is seen by the next.
            listener.msgBytes(b);
        }
    }

    /**************************************************************/
    /* Encoding nibbles */
    /**************************************************************/

    /* Tone indexes beyond the nibble values */
    private static final int commandRepeat = 16;
    /**
     * Control indexes 16 to 18 follow the sixteen nibble values, so one int array can carry both
     * data and control tones.
     */
    private static final int commandStart = 17;
    private static final int commandStop = 18;

    /* Define tones */
    private static final int freq0 = 16600;
    private static final int freq1 = 13100;
    private static final int freq2 = 10900;
    private static final int freq3 = 9250;
    private static final int freq4 = 8050;
    private static final int freq5 = 7150;
    private static final int freq6 = 6400;
    private static final int freq7 = 5810;
    private static final int freq8 = 5310;
    private static final int freq9 = 4900;
    private static final int freqA = 4550;
    private static final int freqB = 4240;
    private static final int freqC = 3970;
    private static final int freqD = 3730;
    private static final int freqE = 3520;
    private static final int freqF = 3330;

    /**
     * Control tones sit below the lowest nibble tone, and frequencies fall as the index rises. The
     * pause tone has index 19 in indexToFrequency.
     */
    private static final int freqRepeat = 3165;
    private static final int freqStart = 3015;
    private static final int freqStop = 2875;
    private static final int freqPause = 1000;

    public static int[] encodeNibbles(byte[] buf)
    {
        // Two entries per byte plus start and stop, so an empty buffer gives just {17, 18}.
        int[] commands = new int[2 * buf.length + 2];
        int val = -1;

        commands[0] = commandStart;
        for (int i = 0; i < buf.length; i++)
        {
            /* A nibble equal to the previously sent tone index is sent as the repeat
             * index, unless the previous one already was a repeat. */
            // send out hi nibble
            commands[2*i + 1] = (buf[i] & 0xf0) >>> 4;
            // val holds the index last written, after substitution, so runs alternate: bytes
            // {0x55, 0x55} encode as 17, 5, 16, 5, 16, 18. The first nibble never matches because
            // val starts at -1.
            if (val != commandRepeat && val == commands[2*i + 1])
            {
                commands[2*i + 1] = commandRepeat;
            }

            val = commands[2*i + 1];

            // send out lo nibble
            commands[2*i + 2] = buf[i] & 0x0f;
            if (val != commandRepeat && val == commands[2*i + 2])
            {
                commands[2*i + 2] = commandRepeat;
            }

            val = commands[2*i + 2];
        }

        commands[2*buf.length + 1] = commandStop;

        return commands;
    }

    public static int[] indexToFrequency(int[] mIndexes)
    {
        // Indexes outside 0 to 19 leave their entry at 0.
        int [] base = new int[mIndexes.length];
        for (int i = 0; i < mIndexes.length; i++)
        {
            if (mIndexes[i] == 0) base[i] = freq0;
            if (mIndexes[i] == 1) base[i] = freq1;
            if (mIndexes[i] == 2) base[i] = freq2;
            if (mIndexes[i] == 3) base[i] = freq3;
            if (mIndexes[i] == 4) base[i] = freq4;
            if (mIndexes[i] == 5) base[i] = freq5;
            if (mIndexes[i] == 6) base[i] = freq6;
            if (mIndexes[i] == 7) base[i] = freq7;
            if (mIndexes[i] == 8) base[i] = freq8;
            if (mIndexes[i] == 9) base[i] = freq9;
            if (mIndexes[i] == 10) base[i] = freqA;
            if (mIndexes[i] == 11) base[i] = freqB;
            if (mIndexes[i] == 12) base[i] = freqC;
            if (mIndexes[i] == 13) base[i] = freqD;
            if (mIndexes[i] == 14) base[i] = freqE;
            if (mIndexes[i] == 15) base[i] = freqF;
            if (mIndexes[i] == 16) base[i] = freqRepeat;
            if (mIndexes[i] == 17) base[i] = freqStart;
            if (mIndexes[i] == 18) base[i] = freqStop;
            if (mIndexes[i] == 19) base[i] = freqPause;
        }
        return base;
    }

    /* XXTEA encryption of a copy of input with a 128-bit key */
    static public byte[] xxteaTransform( byte[] input, byte[] key )
    {
        // Only the copy is transformed, so the input array is not written. Ints are read
        // big-endian, which is ByteBuffer's default order.
        ByteBuffer bb = ByteBuffer.wrap( input );
        ByteBuffer kb = ByteBuffer.wrap( key );
        byte[] newbuf = new byte[bb.limit() - bb.position()];
        bb.get( newbuf );
        bb = ByteBuffer.wrap( newbuf );
        IntBuffer v = bb.asIntBuffer();
        IntBuffer k = kb.asIntBuffer();

        int y, mx, e;
        int DELTA = 0x9e3779b9;
        int sum = 0, q;
        int i;

        // The key's int view holds length/4 ints, so keys of 16 to 19 bytes pass and any bytes
        // after the sixteenth are ignored.
        if ( k.limit() != 4 )
        {
            throw new IllegalArgumentException( "XXTEA needs a 128-bits key" );
        }
        // A copy with fewer than two ints (under 8 bytes) is returned unchanged. Bytes after the
        // last full int are never transformed.
        if ( v.limit() < 2 )
        {
            return bb.array();
        }

        int n = v.limit();
        int z = v.get( n - 1 );

        // The round count shrinks as the block grows: 2 ints give 32 rounds and 4 ints give 19.
        q = 6 + 52 / n;

        while ( q-- > 0 )
        {
            // sum wraps on int overflow, and its bits 2 and 3 choose which key words this round
            // uses.
            sum = sum + DELTA;
            e = (sum >>> 2) & 3;

            for ( i = 0; i < n - 1; i++ )
            {
                y = v.get( i + 1 );
                // + binds tighter than ^ and &, so this is the shift term XOR ((sum ^ y) + (key
                // word ^ z)), with key index (i & 3) ^ e. Each word is updated in place and its
                // new value feeds the next step as z.
                mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get( i & 3 ^ e ) ^ z);
                z = v.get( i ) + mx;
                v.put( i, z );
            }

            // After the loop i equals n - 1, so the last word takes the first word as its
            // neighbour, closing the cycle.
            y = v.get( 0 );
            mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get( i & 3 ^ e ) ^ z);
            z = v.get( n - 1 ) + mx;
            v.put( i, z );
        }

        return bb.array();
    }

}
