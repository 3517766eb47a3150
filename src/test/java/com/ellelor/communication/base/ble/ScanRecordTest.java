package com.ellelor.communication.base.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    @Test
    public void parsesServiceUuidsAndManufacturerData() {
        byte[] advertising = {
                0x02, 0x01, 0x06,                               // flags
                0x05, 0x09, 'T', 'e', 's', 't',                 // complete local name
                0x05, 0x03, 0x0F, 0x18, 0x10, 0x18,             // 16-bit UUIDs 180F, 1810
                0x11, 0x07,                                     // 128-bit UUID, low byte first
                0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09, 0x08,
                0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00,
                0x05, (byte) 0xFF, 0x01, 0x00, (byte) 0xAA, (byte) 0xBB, // company 1
                0x00, 0x00, 0x00};                              // padding

        ScanRecord record = ScanRecord.parseFromBytes(advertising);

        List<ParcelUuid> uuids = record.getServiceUuids();
        assertEquals(Arrays.asList(
                ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00001810-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")), uuids);
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        assertEquals(1, manufacturerData.size());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB}, manufacturerData.get(1));
    }

    @Test
    public void stopsAtStructureRunningPastTheEnd() {
        byte[] advertising = {
                0x03, 0x03, 0x0F, 0x18,                         // 16-bit UUID 180F
                0x07, (byte) 0xFF, 0x01, 0x00, (byte) 0xAA};    // claims 7 bytes, has 4

        ScanRecord record = ScanRecord.parseFromBytes(advertising);

        assertEquals(1, record.getServiceUuids().size());
        assertNull(record.getManufacturerSpecificData().get(1));
    }
}
