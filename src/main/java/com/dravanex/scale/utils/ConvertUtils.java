/*
 * Static helpers that convert between byte arrays, numbers, MAC strings, hex text and UUIDs. The
 * multi-byte readers mask each byte with 0xff, so their results are unsigned, while bytes2Ints
 * keeps the sign. buildUuid assembles a hex string from a MAC, a model and a unit, then hands it
 * to strToUuid to add the dashes.
 */
package com.dravanex.scale.utils;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BroadcastConst;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Byte数组转换相关的工具类
 */

public class ConvertUtils {

    private static final String TAG = "ConvertUtils";

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private ConvertUtils() {
    }

    /**
     * 将mac转成int数组
     *
     * @param mac
     * @return
     */
    public static int[] convertMacToInts(String mac) {
        String[] hexStrs = mac.split(":");
        int size = hexStrs.length;
        int[] macValues = new int[size];
        for (int i = 0; i < hexStrs.length; i++) {
            // Each colon-separated part is read as hex, so "AA:0B" gives 170 and 11; a part that
            // is not hex makes parseInt throw.
            macValues[i] = Integer.parseInt(hexStrs[i], 16);
        }
        return macValues;
    }

    /**
     * 将int值转换成十六进制的byte数组，不够的补0
     * @param value 值
     * @param len   字节长度
     * @return
     */
    public static byte[] int2Bytes(int value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Fills from the last index, so the array is high byte first: int2Bytes(258, 2) gives
            // 0x01, 0x02, and bits beyond len bytes are dropped.
            b[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return b;
    }

    /**
     * 将long值转换成十六进制的byte数组，不够的补0
     *
     * @param value 值
     * @param len   字节长度
     * @return
     */
    public static byte[] long2Bytes(long value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Same layout as int2Bytes, but taken from a long.
            b[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return b;
    }

    /**
     * 拆分为多个数组
     *
     * @param data 数据
     * @param size 首个数组大小
     * @param mtu  后面数组的大小
     * @return
     */
    public static ArrayList<byte[]> splitArray(byte[] data, int size, int mtu) {
        // The first piece holds size bytes and each later piece holds mtu bytes, with the last
        // piece taking the rest: 50 bytes with size 20 and mtu 20 give 3 pieces of 20, 20 and 10.
        int pieceCount = 1;
        if (data.length > size) {
            pieceCount += (data.length - size) / mtu;
            if ((data.length - size) % mtu != 0) {
                pieceCount++;
            }
        }

        ArrayList<byte[]> list = new ArrayList<>(pieceCount);
        if (pieceCount == 1) {
            // When everything fits in the first piece, the input array itself is the only element,
            // not a copy.
            list.add(data);
        } else {
            int curSize = 0;
            for (int i = 0; i < pieceCount; i++) {

                int msgLen = mtu;
                if (i == 0) {
                    msgLen = size;
                } else if (i == pieceCount - 1) {
                    // The last piece's length is what remains after the first piece and the i - 1
                    // middle pieces; in the example above, i = 2 gives 50 - 20 - 20 = 10.
                    msgLen = data.length - size - Math.abs(i - 1) * mtu;
                }
                byte[] msgItem = new byte[msgLen];
                QNLogUtils.log(TAG, "splitArray--size:" + msgLen);
                System.arraycopy(data, curSize, msgItem, 0, msgLen);
                list.add(msgItem);

                curSize += msgLen;
            }
        }
        return list;
    }

    /**
     * Byte转换成int无符号
     *
     * @param data
     * @return
     */
    public static int byte2Int(byte data) {
        // 0xFF gives 255, not -1.
        return data & 0xff;
    }

    /**
     * 字节数组转换成int数组(保留符号)
     *
     * @param data
     * @return
     */
    public static int[] bytes2Ints(byte[] data) {
        if (data == null) return null;
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // The sign is kept, so 0xFF becomes -1; a null array gives null.
            values[i] = data[i];
        }
        return values;
    }

    /**
     * 两个字节转化成十六进制得到int值(补码)
     *
     * @param high 高位
     * @param low  低位
     * @return int值
     */

    public static int bytes2Int(byte high, byte low) {
        int mHigh = high & 0xff;
        int mLow = low & 0xff;
        // The result is unsigned, from 0 to 65535: 0x01, 0x2C give 300.
        return (mHigh << 8) + mLow;
    }

    /**
     * Two bytes, high first and unsigned, times the ratio: 0x02, 0x8D with 0.1 give 65.3.
     */
    public static double twoByte2Double(byte high, byte low, double ratio) {
        return bytes2Int(high, low) * ratio;
    }

    /**
     * 三个字节转化成十六进制得到int值(补码)
     *
     * @param high
     * @param middle
     * @param low
     * @return
     */
    public static int bytes2Int(byte high, byte middle, byte low) {
        int mHigh = high & 0xff;
        int mMiddle = middle & 0xff;
        int mLow = low & 0xff;
        // Same unsigned rule over three bytes, giving 0 to 16777215.
        return (mHigh << 16) + (mMiddle << 8) + mLow;
    }

    /**
     * 转化成long类型的值(补码)
     *
     * @param first  第1位
     * @param second 第2位
     * @param third  第3位
     * @param fourth 第4位
     * @return
     */
    public static long bytes2Long(byte first, byte second, byte third, byte fourth) {
        int mFirst = first & 0xff;
        int mSecond = second & 0xff;
        int mThird = third & 0xff;
        int mFourth = fourth & 0xff;
        // The first byte is widened to long before its shift, so a value of 0x80 or above stays
        // positive; the other shifts stay within int range.
        return ((long) mFirst << 24) + (mSecond << 16) + (mThird << 8) + mFourth;
    }

    /**
     * 构建UUID
     *
     * @param mac   设备的mac值
     * @param model 型号
     * @param unit  单位
     * @return
     */
    public static UUID buildUuid(String mac, String model, int unit) {
        // A null or empty MAC, or one not made of six colon-separated parts, gives null.
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuid时mac为空");
            return null;
        }
        String[] macArray = mac.split(":");
        if (macArray == null || macArray.length != 6) {
            QNLogUtils.log(TAG, "buildUuid时mac数据异常:" + mac);
            return null;
        }
        String data = BroadcastConst.ADVERTISE_SCAN_DATA_UUID_PREFIX;

        //拼接mac地址
        for (int i = macArray.length - 1; i >= 0; i--) {
            data += macArray[i];
        }

        //拼接型号
        data += model;

        //拼接单位
        String unitStr = Integer.toHexString(unit);
        // The unit goes in as lowercase hex padded to two digits, so 5 gives 05.
        if (unitStr.length() == 1) {
            unitStr = "0" + unitStr;
        }
        data += unitStr;

        data += BroadcastConst.ADVERTISE_SCAN_DATA_UUID_SUFFIX;

        //插入横杠
        String uuid = strToUuid(data);
        // strToUuid returns an empty string for short input, and UUID.fromString failures are
        // caught; both cases give null.
        if (TextUtils.isEmpty(uuid)) return null;
        QNLogUtils.log(TAG, "buildUuid时数据为:" + uuid);
        try {
            return UUID.fromString(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "buildUuid时总数据异常:" + data);
            return null;
        }
    }

    /**
     * 字符串转成UUID
     *
     * @return
     */
    public static String strToUuid(String src) {
        // Input under 20 characters gives an empty string; from 20 characters on, all four inserts
        // land inside the builder.
        if (TextUtils.isEmpty(src) || src.length() < 20) {
            QNLogUtils.log(TAG, "strToUuid时数据异常:" + src);
            return "";
        }
        StringBuilder builder = new StringBuilder(src);
        // Each insert shifts the later characters, so positions 8, 13, 18 and 23 give groups of 8,
        // 4, 4, 4 and the rest; 32 hex characters give the usual 8-4-4-4-12 form.
        builder.insert(8, "-");
        builder.insert(13, "-");
        builder.insert(18, "-");
        builder.insert(23, "-");

        return builder.toString();
    }

    /**
     * list转换成byte数组
     *
     * @param data 数据
     * @return
     */
    public static byte[] listToBytes(List<Byte> data) {
        // A null or empty list gives null, not an empty array.
        if (data == null || data.isEmpty()) return null;
        int length = data.size();
        byte[] res = new byte[length];
        for (int i = 0; i < length; i++) {
            res[i] = data.get(i);
        }
        return res;
    }

    /**
     * byte数组转换成list
     *
     * @param data 数据
     * @return
     */
    public static ArrayList<Byte> bytesToList(byte[] data) {
        // A null or empty array gives null.
        if (data == null || data.length <= 0) return null;
        int length = data.length;
        ArrayList<Byte> res = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            res.add(data[i]);
        }
        return res;
    }

    /**
     * Reads len bytes from offset as an unsigned little-endian number, so 10 27 00 00 gives 10000.
     */
    public static long toRevInt(byte[] data, int offset, int len) {
        long value = 0;
        for (int i = len - 1; i >= 0; i--) {
            // Walks from the last byte back to the first, shifting left each time, so the byte at
            // offset ends up lowest.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * byte数组转换成3位的十六进制数据
     *
     * @param data
     */
    public static String bytesToHexStr(byte[] data) {
        if (data == null || data.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two uppercase hex digits plus a space, negative bytes included:
            // 0x0A, 0xFF give "0A FF " with a trailing space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    /**
     * 字符串转ASCII码byte[]
     *
     * @param value
     * @return
     */
    public static byte[] strToAscii(String value) {
        char[] chars = value.toCharArray();
        byte[] ascii = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // The cast keeps the low 8 bits of each char, so 'A' gives 65 and characters above
            // 0xFF lose their high bits.
            ascii[i] = (byte) chars[i];
        }
        return ascii;
    }
}
