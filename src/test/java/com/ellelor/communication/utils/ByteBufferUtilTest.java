/*
 * Checks ByteBufferUtil against fixed values: hex text, byte cuts, big-endian number packing, and
 * timestamp text measured in seconds.
 */
package com.ellelor.communication.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteBufferUtilTest {

    @Test
    public void hexTextRoundTripsAndCutsKeepTheirBounds() {
        // Lower-case hex is accepted, and the text comes back upper-case.
        byte[] frame = ByteBufferUtil.hexStringToByte("a0ff0102037e");
        assertEquals("A0FF0102037E", ByteBufferUtil.Bytes2HexString(frame));
        // bufferCut takes a start and a length; bytesCutt takes a start and an inclusive end (2 to
        // 5 keeps 0x7e); bytesCuttForProductProtocol runs from the start up to, but not including,
        // the last byte.
        assertArrayEquals(new byte[]{1, 2, 3}, ByteBufferUtil.bufferCut(frame, 2, 3));
        assertArrayEquals(new byte[]{1, 2, 3, 0x7e}, ByteBufferUtil.bytesCutt(2, frame.length - 1, frame));
        assertArrayEquals(new byte[]{1, 2, 3}, ByteBufferUtil.bytesCuttForProductProtocol(2, frame));
        // A null first part yields just the second.
        assertArrayEquals(new byte[]{1, 2}, ByteBufferUtil.BufferMerger(null, new byte[]{1, 2}));
    }

    @Test
    public void numbersAreBigEndian() {
        assertArrayEquals(new byte[]{0x12, 0x34}, ByteBufferUtil.intTo2Byte(0x1234));
        // 0xfe01 comes back positive, so the high byte is read unsigned.
        assertEquals(0xfe01, ByteBufferUtil.byte2ToInt(new byte[]{(byte) 0xfe, 0x01}));
        // A long is passed because 0x89674523 exceeds the int range.
        assertArrayEquals(new byte[]{(byte) 0x89, 0x67, 0x45, 0x23}, ByteBufferUtil.intTo4Byte(0x89674523L));
        // Single digits are zero-padded to two characters.
        assertEquals("07", ByteBufferUtil.int2String(7));
    }

    @Test
    public void timestampsAreSecondsAndRoundTripThroughText() {
        long ts = ByteBufferUtil.String2TS("2024-02-29 23:59:58");
        assertEquals("2024-02-29 23:59:58", ByteBufferUtil.TS2String(ts));
        // Crossing the leap day into March adds exactly 60, so the values are seconds.
        assertEquals(60, ByteBufferUtil.String2TS("2024-03-01 00:00:58") - ts);
        // Unparsable text gives 0.
        assertEquals(0, ByteBufferUtil.String2TS("not a date"));
    }
}
