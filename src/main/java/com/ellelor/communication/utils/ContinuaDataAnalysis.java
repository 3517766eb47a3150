package com.ellelor.communication.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Reads the fields of a Bluetooth health (Continua / IEEE-11073) characteristic value one after
 * the other, little-endian, starting at the first byte. Each read moves past the bytes it used;
 * reading past len throws a BufferUnderflowException.
 */
public class ContinuaDataAnalysis {

    private final ByteBuffer buffer;

    /**
     * Only the first len bytes of data are read.
     */
    public ContinuaDataAnalysis(byte[] data, int len) {
        // Reading starts at 0 and stops at len. A len larger than data.length throws
        // IndexOutOfBoundsException here.
        buffer = ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte read8ByteValue() {
        return buffer.get();
    }

    public short read16ByteValue() {
        return buffer.getShort();
    }

    /**
     * Three bytes, low byte first, e.g. 01 02 03 gives 0x030201.
     */
    public int read24ByteValue() {
        // Java evaluates operands left to right, so the first get is the low byte.
        return (buffer.get() & 0xFF) | (buffer.get() & 0xFF) << 8 | (buffer.get() & 0xFF) << 16;
    }

    /**
     * One byte as 0 to 255.
     */
    public int readUInt8Value() {
        return buffer.get() & 0xFF;
    }

    /**
     * Two bytes as 0 to 65535.
     */
    public int readUInt16Value() {
        return buffer.getShort() & 0xFFFF;
    }

    /**
     * 16-bit SFLOAT: a signed 4-bit exponent in the top nibble and a signed 12-bit mantissa,
     * value = mantissa * 10^exponent, e.g. 0xF3DA gives 986 * 10^-1 = 98.6.
     */
    public float readSFloatValue() {
        // getShort sign-extends. (raw << 20) >> 20 keeps the low 12 bits as a signed number, and
        // raw >> 12 keeps the top nibble signed: 0xF3DA gives mantissa 0x3DA = 986 and exponent
        // -1.
        int raw = buffer.getShort();
        int mantissa = (raw << 20) >> 20;
        int exponent = raw >> 12;
        return (float) (mantissa * Math.pow(10, exponent));
    }

    /**
     * 32-bit FLOAT: a signed 8-bit exponent in the top byte and a signed 24-bit mantissa,
     * value = mantissa * 10^exponent, e.g. 0xFE000E42 gives 3650 * 10^-2 = 36.5.
     */
    public float readFloatValue() {
        int raw = buffer.getInt();
        // Same sign handling on 32 bits: 0xFE000E42 gives exponent -2 and mantissa 0x000E42 =
        // 3650.
        int mantissa = (raw << 8) >> 8;
        int exponent = raw >> 24;
        return (float) (mantissa * Math.pow(10, exponent));
    }

    /**
     * 7-byte date time: year (2 bytes), month, day, hours, minutes, seconds, returned as
     * "yyyy-MM-dd HH:mm:ss".
     */
    public String readDateValue() {
        int year = buffer.getShort() & 0xFFFF;
        // The arguments are evaluated left to right, so the five gets read month, day, hours,
        // minutes and seconds in that order.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year,
                buffer.get() & 0xFF, buffer.get() & 0xFF, buffer.get() & 0xFF,
                buffer.get() & 0xFF, buffer.get() & 0xFF);
    }
}
