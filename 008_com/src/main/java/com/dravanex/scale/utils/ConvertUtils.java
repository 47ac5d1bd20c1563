package com.dravanex.scale.utils;

import com.dravanex.qnble.utils.QNLogUtils;

public class ConvertUtils {
    /**
     * Convert the MAC address to an int array
     * @param mac 设备的Mac地址
     * @return 按照mac地址低位在前高位在后的形式排列，
     *         例如：08:6B:D7:02:DF:92 转换为 {0x92, 0xDF, 0x02, 0xD7, 0x6B, 0x08}
     */
    public static int[] convertMacToInts(String mac) {
        String [] hexStrs = mac.split(":");
        int [] macValues = new int[hexStrs.length];
        for (int i = 0; i < hexStrs.length; i++) {
            // A group that is not valid hex makes parseInt throw NumberFormatException.
            int hexValue = Integer.parseInt(hexStrs[i], 16);
            // Filling from the end reverses the groups, so "08:6B" gives {0x6B, 0x08}.
            macValues[macValues.length - 1 - i] = hexValue;
            QNLogUtils.log("convertMacToInts:" + Integer.toHexString(hexValue) + ";i:" + i);
        }
        return macValues;
    }

    /**
     * int 转byte（高位在前）
     * @param res 要转换的值
     * @param len 字节数
     * @return 转换后的字节数组
     */
    public static byte[] int2Bytes(int res, int len) {
        byte[] targets = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = i * 8;
            // The lowest byte goes last, so int2Bytes(0x1234, 2) gives {0x12, 0x34}. A len below 4
            // drops the high bytes.
            targets[len - i - 1] = (byte) ((res >> offset) & 0xff);
        }
        return targets;
    }
}
