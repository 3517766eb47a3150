package com.ellelor.communication.base.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE advertising data split into its AD structures. Each structure is one length byte, then a
 * type byte and length - 1 data bytes; a length of 0 ends the data.
 */
public class ScanRecord {

    /**
     * AD type codes of the Bluetooth Core Specification Supplement. The complete and incomplete
     * lists are parsed alike.
     */
    private static final int TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_INCOMPLETE = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Bluetooth base UUID; 16 and 32-bit UUIDs fill in its top 32 bits.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * Sits below the 16 or 32-bit value in the top half and gives the "-1000-" group.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Service UUIDs in the order advertised; empty when none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Manufacturer data keyed by the 16-bit company id (sent low byte first), without the id
     * bytes; empty when none.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Parsing stops at a zero length byte or a structure that runs past the end of the array;
     * structures of other types are skipped.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
        int pos = 0;
        // A null array throws NullPointerException.
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            // The length counts the type byte, so a structure takes length + 1 bytes. A length of
            // 1 carries a type and no data.
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int end = pos + 1 + length;
            switch (type) {
                case TYPE_UUID16_INCOMPLETE:
                case TYPE_UUID16:
                    // An odd trailing byte in the list is dropped, as are 32 and 128-bit leftovers
                    // below.
                    for (int i = start; i + 2 <= end; i += 2) {
                        uuids.add(shortUuid(readLittleEndian(scanRecord, i, 2)));
                    }
                    break;
                case TYPE_UUID32_INCOMPLETE:
                case TYPE_UUID32:
                    for (int i = start; i + 4 <= end; i += 4) {
                        uuids.add(shortUuid(readLittleEndian(scanRecord, i, 4)));
                    }
                    break;
                case TYPE_UUID128_INCOMPLETE:
                case TYPE_UUID128:
                    for (int i = start; i + 16 <= end; i += 16) {
                        // Sent least significant byte first, so the second 8 bytes are the UUID's
                        // high half.
                        uuids.add(new ParcelUuid(new UUID(readLittleEndian(scanRecord, i + 8, 8),
                                readLittleEndian(scanRecord, i, 8))));
                    }
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // Fewer than two bytes cannot hold the company id, so the structure is
                    // ignored. A later structure with the same id replaces the earlier one.
                    if (end - start >= 2) {
                        byte[] data = new byte[end - start - 2];
                        System.arraycopy(scanRecord, start + 2, data, 0, data.length);
                        manufacturerData.put((int) readLittleEndian(scanRecord, start, 2), data);
                    }
                    break;
                default:
                    break;
            }
            pos = end;
        }
        return new ScanRecord(uuids, manufacturerData);
    }

    /**
     * A 16 or 32-bit UUID placed into the base UUID, e.g. 0x180F gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private static ParcelUuid shortUuid(long value) {
        return new ParcelUuid(new UUID(value << 32 | BASE_UUID_MSB, BASE_UUID_LSB));
    }

    /**
     * count is at most 8. The byte at offset ends up lowest, e.g. {0x0F, 0x18} reads as 0x180F.
     */
    private static long readLittleEndian(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8 | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
