/*
 * Static helpers that turn MAC strings, numbers and byte arrays into one another, split a byte
 * array into sized chunks, and build a UUID from a MAC, a model number and a device type. The
 * class holds no state and cannot be instantiated. buildUuid assembles a hex string and hands it
 * to strToUuid, which adds the hyphens that UUID.fromString parses.
 */
package com.dravanex.scale.utils;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.UUID;

public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * MAC地址字符转数字
     */
    public static int[] convertMacToInts(String macAddress) {
        // Each colon-separated group is parsed as hex and stored in reverse order, so
        // "AA:BB:CC:DD:EE:FF" gives {0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA}.
        String[] mac = macAddress.split(":");
        int[] device_mac = new int[mac.length];
        for (int i = 0; i < mac.length; i++) {
            int value = Integer.parseInt(mac[i], 16);
            int index = device_mac.length - 1 - i;
            device_mac[index] = value;
            QNLogUtils.log("convertMacToInts:" + Integer.toHexString(device_mac[index]) + ";i:" + i);
        }
        return device_mac;
    }

    public static byte[] int2Bytes(int num, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = 8 * i;
            int temp = num >> offset & 0xFF;
            // Filling from the end makes the result big-endian from the low len bytes:
            // int2Bytes(0x1234, 3) gives {0x00, 0x12, 0x34}.
            bytes[len - i - 1] = (byte) temp;
        }
        return bytes;
    }

    public static byte[] long2Bytes(long num, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = 8 * i;
            bytes[len - i - 1] = (byte) (num >> offset & 0xFF);
        }
        return bytes;
    }

    public static ArrayList<byte[]> splitArray(byte[] originArray, int firstSize,  int perSize) {
        int typeSize = 1;
        if(originArray.length > firstSize) {
            // The count is the first chunk plus the rest divided by perSize, rounded up: length
            // 25, firstSize 10, perSize 8 gives 1 + 15/8 = 2, plus 1 for the remainder, so 3.
            typeSize =typeSize + (originArray.length - firstSize)/perSize;
            if((originArray.length - firstSize)%perSize != 0) {
                typeSize = typeSize + 1;
            }
        }
        ArrayList<byte[]> arrayList = new ArrayList<byte[]>(typeSize);

        int readSize = 0;
        if(typeSize == 1) {
            // When everything fits in the first chunk, the list holds the original array itself,
            // not a copy.
            arrayList.add(originArray);
            return arrayList;
        }
        for (int i = 0; i < typeSize; i++) {
            int byteSize = perSize;
            if(i == 0) {
                byteSize = firstSize;
            } else {
                if(i == typeSize -1) {
                    // Only the last chunk can be shorter; in the example it gets 25 - 10 - 1*8 = 7
                    // bytes, after chunks of 10 and 8.
                    byteSize = originArray.length - firstSize - Math.abs((i - 1)) * perSize;
                }
            }
            byte[] buffer = new byte[byteSize];
            QNLogUtils.log("ConvertUtils", "splitArray--size:" + byteSize);
            System.arraycopy(originArray, readSize, buffer, 0, byteSize);
            arrayList.add(buffer);
            readSize = readSize + byteSize;
        }
        return arrayList;
    }

    public static int byte2Int(byte b1) {
        int l = 0;
        l = b1 & 0xFF;
        return l;
    }

    public static int[] bytes2Ints(byte[] bytes) {
        if (bytes == null) return null;
        int[] result = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // No mask is applied here, so each byte keeps its sign: (byte) 0xFF becomes -1, unlike
            // byte2Int, which gives 255.
            result[i] = bytes[i];
        }
        return result;
    }

    public static int bytes2Int(byte high, byte lower) {
        return ((high & 0xFF) << 8) + (lower & 0xFF);
    }


    public static UUID buildUuid(String mac, String modelNumber, int deviceType) {
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log("ConvertUtils", "buildUuid时mac为空");
            return null;
        }
        String[] macs = mac.split(":");
        if (macs == null || macs.length != 6) {
            QNLogUtils.log("ConvertUtils", "buildUuid时mac数据异常:" + mac);
            return null;
        }
        String macData = "fefe";
        // The string is "fefe", the MAC groups in reverse, the model number, the device type as at
        // least two hex digits (5 becomes "05") and ten zeros; a four-character model number makes
        // the 32 digits a UUID needs.
        for (int i = macs.length - 1; i >= 0; i--) {
            String temp = macs[i];
            macData += temp;
        }
        macData += modelNumber;
        String deviceTypeValue = Integer.toHexString(deviceType);
        if(deviceTypeValue.length() == 1) {
            deviceTypeValue = "0" + deviceTypeValue;
        }
        macData += deviceTypeValue + "0000000000";
        String uuidData = strToUuid(macData);
        if (TextUtils.isEmpty(uuidData)) {
            return null;
        }
        QNLogUtils.log("ConvertUtils", "buildUuid时数据为:" + uuidData);
        UUID realUuid = null;
        try {
            // If the string is malformed, fromString throws; the error is logged and null is
            // returned.
            realUuid = UUID.fromString(uuidData);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log("ConvertUtils", "buildUuid时总数据异常:" + macData);
        }
        return realUuid;
    }

    public static String strToUuid(String mac) {
        if (TextUtils.isEmpty(mac) || mac.length() < 20) {
            QNLogUtils.log("ConvertUtils", "strToUuid时数据异常:" + mac);
            return "";
        }
        StringBuilder sb = new StringBuilder(mac);
        // Each insert counts the hyphens already added, so positions 8, 13, 18 and 23 give the
        // UUID grouping 8-4-4-4-rest.
        sb.insert(8, '-');
        sb.insert(13, '-');
        sb.insert(18, '-');
        sb.insert(23, '-');
        return sb.toString();
    }

}
