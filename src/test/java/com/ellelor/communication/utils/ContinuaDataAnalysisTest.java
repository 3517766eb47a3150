/*
 * Reads little-endian values from a byte array with ContinuaDataAnalysis: IEEE-11073 SFLOAT and
 * FLOAT, a seven-byte date, and signed and unsigned integers. Each read consumes its bytes in
 * order.
 */
package com.ellelor.communication.utils;

import static org.junit.Assert.assertEquals;

import java.nio.BufferUnderflowException;

import org.junit.Test;

public class ContinuaDataAnalysisTest {

    @Test
    public void readsSFloatsWithNegativeZeroAndPositiveExponent() {
        // Low byte first: 0xF3DA has exponent nibble 0xF (-1) and 12-bit mantissa 0x3DA (986);
        // 0x0FFB has exponent 0 and mantissa 0xFFB, which is -5 as a signed 12-bit value; 0x200C
        // gives 12 x 10^2.
        byte[] data = {
                (byte) 0xDA, (byte) 0xF3,   // 986 * 10^-1
                (byte) 0xFB, 0x0F,          // -5 * 10^0
                0x0C, 0x20};                // 12 * 10^2
        ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(data, data.length);

        assertEquals(98.6f, analysis.readSFloatValue(), 0f);
        assertEquals(-5f, analysis.readSFloatValue(), 0f);
        assertEquals(1200f, analysis.readSFloatValue(), 0f);
    }

    @Test
    public void readsTemperatureFrameWithFloatAndDate() {
        // The FLOAT reads as 0xFE000E42: exponent byte 0xFE (-2) and 24-bit mantissa 0x000E42
        // (3650); the year 0x07E8 (2024) is also stored low byte first.
        byte[] data = {
                0x06,                                 // flags: timestamp and type present
                0x42, 0x0E, 0x00, (byte) 0xFE,        // 3650 * 10^-2
                (byte) 0xE8, 0x07, 3, 15, 9, 5, 30,   // 2024-03-15 09:05:30
                0x02};                                // type
        ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(data, data.length);

        // read8ByteValue consumes a single byte here, since the next read starts at the FLOAT.
        assertEquals(0x06, analysis.read8ByteValue());
        assertEquals(36.5f, analysis.readFloatValue(), 0f);
        assertEquals("2024-03-15 09:05:30", analysis.readDateValue());
        assertEquals(2, analysis.readUInt8Value());
    }

    @Test
    public void readsUnsignedAndSignedIntegersLowByteFirst() {
        // The same FE FF pair is 65534 unsigned and -2 signed; 01 02 03 reads as 0x030201.
        byte[] data = {(byte) 0xFE, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x01, 0x02, 0x03, (byte) 0xF0};
        ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(data, data.length);

        assertEquals(65534, analysis.readUInt16Value());
        assertEquals(-2, analysis.read16ByteValue());
        assertEquals(0x030201, analysis.read24ByteValue());
        assertEquals(240, analysis.readUInt8Value());
    }

    @Test(expected = BufferUnderflowException.class)
    public void readingPastLenThrows() {
        byte[] data = {0x01, 0x02, 0x03};
        // The given length, 1, bounds the reads rather than the array's 3 bytes, so the second
        // one-byte read underflows.
        ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(data, 1);

        analysis.read8ByteValue();
        analysis.read8ByteValue();
    }
}
