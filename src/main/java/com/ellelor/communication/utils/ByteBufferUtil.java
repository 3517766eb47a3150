package com.ellelor.communication.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Byte and time helpers shared by the device instruction sets. Multi-byte numbers are big-endian
 * (high byte first), as the devices send and expect them. Timestamps are seconds since the epoch
 * and date strings use "yyyy-MM-dd HH:mm:ss" in the phone's time zone.
 */
public class ByteBufferUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteBufferUtil() {

    }

    /**
     * Uppercase hex with two digits per byte and no separator, e.g. {0x0A, (byte) 0xFF} gives
     * "0AFF"; null (a characteristic's "enabled" signal) gives "".
     */
    public static String Bytes2HexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            // A negative byte sign-extends on >> 4, so & 0x0F keeps only the high nibble: (byte)
            // 0xFF >> 4 is -1, and & 0x0F gives 15, 'F'.
            sb.append(HEX_DIGITS[(value >> 4) & 0x0F]).append(HEX_DIGITS[value & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Reverse of {@link #Bytes2HexString(byte[])}; either case is accepted. "0AFF" gives
     * {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToByte(String hex) {
        // With an odd length the last character is ignored, e.g. "0AF" gives {0x0A}.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Copies {@code length} bytes of {@code buffer} starting at {@code start}.
     */
    public static byte[] bufferCut(byte[] buffer, int start, int length) {
        // start + length past the end of buffer throws IndexOutOfBoundsException; a null buffer
        // throws NullPointerException.
        byte[] result = new byte[length];
        System.arraycopy(buffer, start, result, 0, length);
        return result;
    }

    /**
     * Copies the bytes from index {@code start} to index {@code end}, both included, e.g.
     * bytesCutt(2, data.length - 1, data) drops the first two bytes.
     */
    public static byte[] bytesCutt(int start, int end, byte[] data) {
        // end is inclusive, hence the + 1: start 2 and end 5 copy 4 bytes.
        return bufferCut(data, start, end - start + 1);
    }

    /**
     * Payload of a product-protocol frame: the bytes from {@code start} up to, but not including,
     * the trailing checksum byte.
     */
    public static byte[] bytesCuttForProductProtocol(int start, byte[] data) {
        // data.length - 2 as the inclusive end leaves out the last byte: a 10-byte frame with
        // start 3 gives bytes 3 to 8, 6 bytes.
        return bytesCutt(start, data.length - 2, data);
    }

    /**
     * Returns {@code first} followed by {@code second} in a new array; a null side counts as empty,
     * so a buffer can start from null.
     */
    public static byte[] BufferMerger(byte[] first, byte[] second) {
        if (first == null) {
            first = new byte[0];
        }
        if (second == null) {
            second = new byte[0];
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Starts a new buffer: returns a copy of {@code data}, so later merges never change the
     * caller's array.
     */
    public static byte[] rejectBuffer(byte[] data) {
        return bufferCut(data, 0, data.length);
    }

    /**
     * Decimal text of {@code value} with at least two digits, e.g. 5 gives "05". Used to build
     * "yyyyMMddHHmmss" names.
     */
    public static String int2String(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Low 32 bits of {@code value} as 4 bytes, high byte first.
     */
    public static byte[] intTo4Byte(long value) {
        // Bits above 32 are dropped: 0x12345678 gives 12 34 56 78.
        return new byte[]{
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)
        };
    }

    /**
     * Low 16 bits of {@code value} as 2 bytes, high byte first.
     */
    public static byte[] intTo2Byte(int value) {
        return new byte[]{(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
    }

    /**
     * Low 16 bits of {@code value} as 2 bytes, high byte first; same layout as
     * {@link #intTo2Byte(int)}.
     */
    public static byte[] intToBytes2(int value) {
        return intTo2Byte(value);
    }

    /**
     * Unsigned value of the first 2 bytes of {@code data}, high byte first.
     */
    public static int byte2ToInt(byte[] data) {
        // & 0xFF stops sign extension: FF FE gives 65534, not a negative number.
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    /**
     * User id as the 4 bytes the device stores, high byte first.
     */
    public static byte[] intToUserId(int userId) {
        return intTo4Byte(userId);
    }

    /**
     * User id from the first 4 bytes of {@code data}, high byte first.
     */
    public static int byteToUserId(byte[] data) {
        // The result fills a signed int, so a top byte of 0x80 or more gives a negative id.
        // intToUserId(-1) gives FF FF FF FF, which reads back as -1.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8)
                | (data[3] & 0xFF);
    }

    /**
     * Current time in seconds since the epoch.
     */
    public static long getTs() {
        // Integer division drops the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds since the epoch for a "yyyy-MM-dd HH:mm:ss" time in the phone's time zone. Fields
     * without leading zeros ("2020-1-5 8:3:9") are accepted. Text that cannot be parsed gives 0.
     */
    public static long String2TS(String time) {
        try {
            // A new formatter per call, since a SimpleDateFormat must not be shared between
            // threads. Parsing is lenient, so "2020-13-01 00:00:00" rolls over to January 2021.
            // Locale.US keeps the digits ASCII.
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(time).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" text, in the phone's time zone, for seconds since the epoch.
     */
    public static String TS2String(long ts) {
        // Seconds are turned into the milliseconds Date expects.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(ts * 1000));
    }

    /**
     * Seconds since the epoch for a "yyyy-MM-dd HH:mm:ss" time, like {@link #String2TS(String)},
     * but unparsable text throws IllegalArgumentException, so it can also validate a date.
     */
    public static long BirthdayToLong(String time) {
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(time).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparsable time: " + time, e);
        }
    }

    /**
     * Seed of a blood pressure data ID: mac, value text and timestamp joined. Callers hash it with
     * {@link MD5#md5String(String)}.
     */
    public static String getBPDataID(String mac, String value, long ts) {
        return mac + value + ts;
    }

    /**
     * Data ID of a measurement: the MD5 hex of mac, value text and timestamp joined, so the same
     * record read twice gets the same ID.
     */
    public static String getDataID(String mac, String value, long ts) {
        return MD5.md5String(mac + value + ts);
    }

    /**
     * Data ID of a blood glucose result: the MD5 hex of mac, value and timestamp joined.
     */
    public static String getBgDataId(String mac, long ts, int value) {
        // The text is mac, then value, then ts, not the parameter order.
        return MD5.md5String(mac + value + ts);
    }

    /**
     * Real sample rate of an ECG recording: samples per second between two "yyyyMMddHHmmss" times.
     */
    public static float getSimplingRate(String startTime, int sampleCount, String endTime) {
        int seconds = DateUtils.getSecondsOfDistanceTimes(startTime, endTime, "yyyyMMddHHmmss");
        // Float division: 5000 samples over 10 s give 500.0. Zero seconds gives Infinity, or NaN
        // with zero samples, rather than an exception.
        return (float) sampleCount / seconds;
    }

    /**
     * Number of samples that would lie between midnight and {@code startTime}
     * ("yyyyMMddHHmmss") at {@code samplingRate} samples per second.
     */
    public static int getSimpleNumber(String startTime, float samplingRate) {
        // Characters 8 to 13 are HH, mm and ss; the date part is ignored. "20200105083009" gives
        // 30609 s, and at 250 samples/s that is 7652250 after the cast truncates.
        int hour = Integer.parseInt(startTime.substring(8, 10));
        int minute = Integer.parseInt(startTime.substring(10, 12));
        int second = Integer.parseInt(startTime.substring(12, 14));
        return (int) ((hour * 3600 + minute * 60 + second) * samplingRate);
    }
}
