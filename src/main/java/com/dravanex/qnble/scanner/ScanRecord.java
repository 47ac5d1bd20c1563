/*
 * Turns the raw advertisement bytes into advertised service UUIDs, manufacturer payloads keyed by
 * company id and the local name, and keeps the raw bytes as well. parseFromBytes walks the AD
 * structures once, routing service-id structures through parseServiceUuid to parseUuidFrom, which
 * widens 16- and 32-bit ids onto the Bluetooth base UUID; types it does not handle are skipped. A
 * structure that runs past the end of the buffer makes the whole parse return null. Instances are
 * built only by parseFromBytes.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dravanex.qnble.utils.QNLogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * An advertisement, parsed from its raw bytes: a run of [length][AD type][data] structures
 * (Bluetooth Core Specification, Supplement part A).
 */
public class ScanRecord {

    /**
     * AD type codes this parser reads; structures of any other type are skipped whole.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Short ids are added into the top 32 bits of this base.
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    /**
     * Null rather than empty when no service id was advertised.
     */
    private final List<ParcelUuid> serviceUuids;
    /**
     * A later structure with the same company id replaces the earlier payload.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;
    /**
     * When both a short and a complete name are present, the one that comes later wins.
     */
    private final String deviceName;
    /**
     * The array given to parseFromBytes, kept without copying.
     */
    private final byte[] bytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData,
                       String deviceName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
        this.bytes = bytes;
    }

    /**
     * Null when the bytes are null or not a run of AD structures.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        String localName = null;
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        try {
            while (currentPos < scanRecord.length) {
                // The length byte counts the type byte plus the data. Example: 02 01 06 gives
                // length 2, type 0x01 and one data byte; that type is not handled, so the position
                // moves on by 3.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends the significant part; the rest is padding.
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                // An overrun, or a length byte as the last byte, makes an index fail; the catch
                // then returns null for the whole record.
                if (currentPos + dataLength > scanRecord.length) {
                    throw new ArrayIndexOutOfBoundsException("AD structure runs past the record");
                }
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // Decoded with the platform default charset.
                        localName = new String(Arrays.copyOfRange(scanRecord, currentPos, currentPos + dataLength));
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // The company id is the first two bytes, little-endian.
                        if (dataLength >= 2) {
                            // Example: data 57 04 AA gives company id 0x0457 and payload {AA};
                            // data shorter than two bytes is ignored.
                            int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                            manufacturerData.put(manufacturerId, Arrays.copyOfRange(scanRecord, currentPos + 2, currentPos + dataLength));
                        }
                        break;
                    default:
                        break;
                }
                currentPos += dataLength;
            }
            // An empty id list becomes null, while manufacturerData stays an empty SparseArray.
            return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, localName, scanRecord);
        } catch (Exception e) {
            // Logs the record in hex, so a failed parse can be inspected.
            QNLogUtils.log("ScanRecord", "unable to parse scan record: " + QNLogUtils.byte2hex(scanRecord));
            return null;
        }
    }

    private static void parseServiceUuid(byte[] scanRecord, int currentPos, int dataLength, int uuidLength,
                                         List<ParcelUuid> serviceUuids) {
        // Leftover bytes too short for a whole id are ignored; for example, 5 bytes of 16-bit ids
        // give two ids and leave one byte unused.
        while (dataLength >= uuidLength) {
            byte[] uuidBytes = Arrays.copyOfRange(scanRecord, currentPos, currentPos + uuidLength);
            serviceUuids.add(parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
    }

    /**
     * 16- and 32-bit ids sit on the Bluetooth base UUID; all are little-endian on air.
     */
    private static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes.length == 16) {
            // For a 128-bit id the first 8 bytes on air, read little-endian, are the low half.
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buf.getLong(0);
            long msb = buf.getLong(8);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        // Example: bytes 0D 18 give 0x180D, which becomes 0000180d-0000-1000-8000-00805f9b34fb.
        long shortUuid = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8);
        if (uuidBytes.length == 4) {
            // The long cast keeps a top byte of 0x80 or above from turning the sum negative as an
            // int.
            shortUuid += ((uuidBytes[2] & 0xFF) << 16) + ((long) (uuidBytes[3] & 0xFF) << 24);
        }
        // Plain addition works because the top 32 bits of the base are zero.
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        return new ParcelUuid(new UUID(msb, BASE_UUID.getLeastSignificantBits()));
    }

    /**
     * The advertised service ids, or null when none is advertised.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Payloads keyed by company id (the company id itself removed).
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * The local name in the advertisement, or null.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The raw advertisement.
     */
    public byte[] getBytes() {
        // The same array that was parsed, so changes to it show here.
        return bytes;
    }
}
