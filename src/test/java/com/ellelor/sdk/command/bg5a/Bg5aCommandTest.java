package com.ellelor.sdk.command.bg5a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelor.sdk.ble.callback.BleGattCallback;
import com.ellelor.sdk.command.BaseCommand;
import com.ellelor.sdk.command.base.flow.ProtocolWrapper;
import com.ellelor.sdk.command.callback.CommandParseCallback;
import com.ellelor.sdk.controller.CommonDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a BG5A through the command's own transport: the frames it writes are read back from a
 * CommonDevice, and the device's replies (laid out as Bg5aCommand parses them) go in through its
 * GATT callback, as BleDevice would hand them over. The state identify() sets up (protocol,
 * mac) is put in place directly, so no BleDevice and no authentication are needed.
 */
@RunWith(RobolectricTestRunner.class)
public class Bg5aCommandTest {

    private static final String MAC = "A4C138000005";

    private final List<String[]> received = new CopyOnWriteArrayList<>();
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private Bg5aCommand command;
    private BleGattCallback gatt;

    @Before
    public void setUp() throws Exception {
        command = new Bg5aCommand((mac, action, message) -> received.add(new String[]{mac, action, message}));
        gatt = (BleGattCallback) field(Bg5aCommand.class, "mGattCallback").get(command);
        CommandParseCallback parse = (CommandParseCallback) field(Bg5aCommand.class, "mCommandParseCallback").get(command);
        // Every write completes at once, as onCharacteristicWrite would report it.
        CommonDevice device = data -> {
            written.add(data);
            gatt.onCharacteristicWrite(null, null, 0);
        };
        field(BaseCommand.class, "mBaseProtocol").set(command, new ProtocolWrapper(device, 20, parse, false));
        field(Bg5aCommand.class, "mDeviceMac").set(command, MAC);
    }

    @Test
    public void historyPagesAreFetchedAndSentAsOneAction() throws Exception {
        command.getHistoryData(0);
        assertEquals(1, written.size());
        assertArrayEquals(bytes(0xA2, 0x4B, 0x00, 0x00), sentPayload(written.get(0)));

        byte[] rec1 = record(24, 3, 5, 8, 7, 9, 0x16, 1, 123, 1, 0, 2, 1, 3000, -25, 510, 11, 12, 13, 14, 1, 0, 700, 800);
        byte[] rec2 = record(24, 3, 6, 9, 0, 0, 0x16, 0, 456, 0, 0, 1, 2, 2950, 240, 500, 21, 22, 23, 24, 0, 1, 701, 801);
        deviceSends(0x4B, concat(bytes(2, 1), rec1, rec2));
        // More pages follow: the next one is asked for from record 2, nothing is reported yet.
        assertEquals(2, written.size());
        assertArrayEquals(bytes(0xA2, 0x4B, 0x00, 0x02), sentPayload(written.get(1)));
        assertEquals(0, received.size());

        byte[] rec3 = record(24, 4, 1, 23, 59, 58, 0x8E, 1, 88, 1, 0x0C, 2, 1, 2900, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        deviceSends(0x4B, concat(bytes(1, 0), rec3));

        assertEquals(1, received.size());
        assertEquals(MAC, received.get(0)[0]);
        assertEquals(Bg5aMessageKey.Action_GetHistoryData, received.get(0)[1]);
        JSONArray records = new JSONArray(received.get(0)[2]);
        assertEquals(3, records.length());

        JSONObject first = records.getJSONObject(0);
        assertEquals(utcMillis(2024, 3, 5, 8, 7, 9), first.getLong(Bg5aMessageKey.GetHistoryData_MeasureTs));
        assertEquals(5.5, first.getDouble(Bg5aMessageKey.GetHistoryData_Timezone), 0.0);
        assertEquals(1, first.getInt(Bg5aMessageKey.GetHistoryData_Correction));
        assertEquals(123, first.getInt(Bg5aMessageKey.GetHistoryData_Result));
        assertEquals(1, first.getInt(Bg5aMessageKey.GetHistoryData_Mode));
        assertEquals(0, first.getInt(Bg5aMessageKey.GetHistoryData_ErrorCode));
        JSONObject meta = first.getJSONObject(Bg5aMessageKey.GetHistoryData_MetaData);
        assertEquals(2, meta.getInt(Bg5aMessageKey.MetaData_StripType));
        assertEquals(1, meta.getInt(Bg5aMessageKey.MetaData_Unit));
        assertEquals(3000, meta.getInt(Bg5aMessageKey.MetaData_BatteryVoltage));
        assertEquals(-25, meta.getInt(Bg5aMessageKey.MetaData_Temperature));
        assertEquals(510, meta.getInt(Bg5aMessageKey.MetaData_Impedance));
        assertEquals(11, meta.getInt(Bg5aMessageKey.MetaData_Current0));
        assertEquals(14, meta.getInt(Bg5aMessageKey.MetaData_Current3));
        assertTrue(meta.getBoolean(Bg5aMessageKey.MetaData_IsAvg));
        assertFalse(meta.getBoolean(Bg5aMessageKey.MetaData_IsCTL));
        assertEquals(700, meta.getInt(Bg5aMessageKey.MetaData_xm1));
        assertEquals(800, meta.getInt(Bg5aMessageKey.MetaData_xm2));

        assertEquals(456, records.getJSONObject(1).getInt(Bg5aMessageKey.GetHistoryData_Result));
        JSONObject last = records.getJSONObject(2);
        assertEquals(-3.5, last.getDouble(Bg5aMessageKey.GetHistoryData_Timezone), 0.0);
        assertEquals(0x0C, last.getInt(Bg5aMessageKey.GetHistoryData_ErrorCode));
        assertEquals(utcMillis(2024, 4, 1, 23, 59, 58), last.getLong(Bg5aMessageKey.GetHistoryData_MeasureTs));
    }

    @Test
    public void framesWithBadChecksumOrHeaderAreDropped() throws Exception {
        command.getDeviceInfo();
        assertArrayEquals(bytes(0xA2, 0x26), sentPayload(written.get(0)));

        byte[] info = concat(bytes(80, 0, 24, 3, 5, 8, 7, 9, 0x24, 0x01, 0x2C, 3, 4, 5, 6, 1), bytes(1, 2, 3, 4, 5, 6));
        byte[] badSum = frame(0x26, info);
        badSum[badSum.length - 1] ^= 0x01;
        deliver(badSum);
        byte[] badHeader = frame(0x26, info);
        badHeader[0] = (byte) 0xA1;
        deliver(badHeader);
        assertEquals(0, received.size());

        deviceSends(0x26, info);
        assertEquals(1, received.size());
        assertEquals(Bg5aMessageKey.Action_GetDeviceInfo, received.get(0)[1]);
        JSONObject json = new JSONObject(received.get(0)[2]);
        assertEquals(80, json.getInt(Bg5aMessageKey.GetDeviceInfo_Battery));
        assertFalse(json.getBoolean(Bg5aMessageKey.GetDeviceInfo_LowBattery));
        assertEquals(utcMillis(2024, 3, 5, 8, 7, 9), json.getLong(Bg5aMessageKey.GetDeviceInfo_Time));
        assertEquals(9.0, json.getDouble(Bg5aMessageKey.GetDeviceInfo_TimeZone), 0.0);
        assertEquals(300, json.getInt(Bg5aMessageKey.GetDeviceInfo_HistoryDataNumber));
        assertEquals(6, json.getInt(Bg5aMessageKey.GetDeviceInfo_UricAcidCTLCode));
        assertEquals(1, json.getInt(Bg5aMessageKey.GetDeviceInfo_Unit));
        assertEquals("1.2.3", json.getString(Bg5aMessageKey.GetDeviceInfo_MCUVersion));
        assertEquals("4.5.6", json.getString(Bg5aMessageKey.GetDeviceInfo_BleVersion));
    }

    @Test
    public void refusedMeasureTypeIsReportedAsDeviceError() throws Exception {
        command.setMeasureMode(1);
        assertArrayEquals(bytes(0xA2, 0x31, 0x01), sentPayload(written.get(0)));

        deviceSends(0x2C, bytes(0xF0));
        assertEquals(Bg5aMessageKey.Action_Error, received.get(0)[1]);
        JSONObject json = new JSONObject(received.get(0)[2]);
        assertEquals(Bg5aMessageKey.BG5ADeviceError_RejectChangeMeasureType, json.getInt(Bg5aMessageKey.Error_Id));
        assertEquals("RejectChangeMeasureType", json.getString(Bg5aMessageKey.Error_Message));
        // The device's error frame is acknowledged.
        assertArrayEquals(bytes(0xA2, 0x2C), sentPayload(written.get(written.size() - 1)));
    }

    // ------------------------------------------------------------------ device side

    private void deviceSends(int commandId, byte[] payload) {
        deliver(frame(commandId, payload));
    }

    /**
     * Hands a reply frame in 20-byte notifications, as the GATT layer delivers it.
     */
    private void deliver(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            gatt.onCharacteristicChanged(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    /**
     * Reply frame: A0 len 00 seq A2 cmd payload sum, len = total - 3, sum over the bytes from
     * offset 2 up to the checksum.
     */
    private static byte[] frame(int commandId, byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = (byte) 0xA0;
        frame[1] = (byte) (frame.length - 3);
        frame[2] = 0;
        frame[3] = 0x02;
        frame[4] = (byte) 0xA2;
        frame[5] = (byte) commandId;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static byte[] record(int year, int month, int day, int hour, int minute, int second, int timeZone,
                                 int correction, int result, int mode, int errorCode, int stripType, int unit,
                                 int batteryVoltage, int temperature, int impedance,
                                 int current0, int current1, int current2, int current3,
                                 int isAvg, int isCtl, int xm1, int xm2) {
        ByteBuffer b = ByteBuffer.allocate(34);
        b.put((byte) year).put((byte) month).put((byte) day).put((byte) hour).put((byte) minute).put((byte) second);
        b.put((byte) timeZone).put((byte) correction).putShort((short) result).put((byte) mode).put((byte) errorCode);
        b.put((byte) stripType).put((byte) unit).putShort((short) batteryVoltage).putShort((short) temperature);
        b.putShort((short) impedance).putShort((short) current0).putShort((short) current1);
        b.putShort((short) current2).putShort((short) current3);
        b.put((byte) isAvg).put((byte) isCtl).putShort((short) xm1).putShort((short) xm2);
        return b.array();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The payload of a request frame B0 len 00 seq payload sum.
     */
    private static byte[] sentPayload(byte[] frame) {
        assertEquals((byte) 0xB0, frame[0]);
        return Arrays.copyOfRange(frame, 4, frame.length - 1);
    }

    private static long utcMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
