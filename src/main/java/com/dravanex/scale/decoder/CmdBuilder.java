/*
 * Builds the command frames sent to a scale. buildCmd lays out every frame as command byte, total
 * length, scale type, payload bytes, then a one-byte additive checksum. The other builders prepare
 * payloads and pass them to buildCmd: user height, age and gender; seconds since 2000; values
 * derived from the MAC and the time; or fixed range values. No state is kept between calls.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CmdBuilder {
    /**
     * 构建发送给秤的命令
     *
     * @param cmd      命令标志
     * @param scaleType 秤类型
     * @param otherCmds 命令携带的其他内容
     * @return -
     */
    public static byte[] buildCmd(int cmd, int scaleType, int... otherCmds) {
        // Length counts the three header bytes and the checksum as well as the payload, so
        // buildTestData with no payload yields a 4-byte frame.
        int length = otherCmds.length + 4;
        byte[] cmds = new byte[length];
        cmds[0] = (byte) cmd;
        cmds[1] = (byte) length;
        cmds[2] = (byte) scaleType;
        for (int i = 0; i < otherCmds.length; i++) {
            cmds[i + 3] = (byte) otherCmds[i];
        }
        // The checksum slot starts at zero and is left out of its own sum; byte addition wraps, so
        // it holds the low 8 bits of the total, e.g. 0x1f+5+1+2 gives 0x27 for buildOverCmd(1, 2).
        int checkIndex = cmds.length - 1;
        for (int i = 0; i < checkIndex; i++) {
            cmds[checkIndex] += cmds[i];
        }
        return cmds;
    }

    public static byte[] buildOverCmd(int scaleType, int cmd) {
        return buildCmd(0x1f, scaleType, cmd);
    }

    public static byte[] buildUserInfoCmd(int cmd, int scaleType, BleUser user) {
        int[] data = new int[4];
        int height = user.getHeight();
        int age = user.calcAge();
        int sex = user.getGender();
        int unit = 1; //默认是公斤
        // Height is clamped to 60..220 and age to 6..80 before sending, so a height of 250 goes
        // out as 220; the unit is always 1.
        if (height < 60) {
            height = 60;
        } else if (height > 220) {
            height = 220;
        }

        if (age < 6) {
            age = 6;
        } else if (age > 80) {
            age = 80;
        }
        data[0] = height;
        data[1] = age;
        data[2] = sex;
        data[3] = unit;
        return buildCmd(cmd, scaleType, data);
    }

    public static byte[] builderTimeCmd(int scaleType, long currentTime) {
        int[] data = builderTimeData(currentTime);
        return buildCmd(0x20, scaleType, data);
    }

    public static int[] builderTimeData(long currentTime) {
        // Seconds since the Decoder epoch are split little-endian: data[0] is the lowest byte.
        // Higher entries are not masked, but buildCmd's byte cast keeps only their low 8 bits.
        long seconds = currentTime / 1000 - Decoder.SECOND_2000_YEAR;
        int[] data = new int[4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (int) (seconds >> (i*8));
        }
        return data;
    }

    public static int[] buildTimeData(long currentTime) {
        int[] data = new int[4];
        try {
            // Midnight of 2000-01-01 is parsed in the default time zone, and the bytes are stored
            // big-endian, the reverse of builderTimeData. If parsing fails, all four bytes stay
            // zero.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date2000 = format.parse("2000-01-01 00:00:00");
            int seconds = (int) ((currentTime - date2000.getTime()) / 1000);
            data[0] = seconds >> 24 & 0xff;
            data[1] = seconds >> 16 & 0xff;
            data[2] = seconds >> 8 & 0xff;
            data[3] = seconds & 0xff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static byte[] buildModelData(int scaleType, String mac, long currentTime) {
        int[] timeData = buildTimeData(currentTime);
        int[] macValues = ConvertUtils.convertMacToInts(mac);
        QNLogUtils.log("times:" + (timeData[0] ^ timeData[1] ^ timeData[2] ^ timeData[3]));
        // The first three MAC bytes are doubled and the last three quadrupled. The sum is added to
        // the XOR of the time bytes, and buildCmd sends only the low 8 bits.
        int modle = (macValues[0] << 1) + (macValues[1] << 1) + (macValues[2] << 1) + (macValues[3] << 2) + (macValues[4] << 2)
                + (macValues[5] << 2);
        int itim = (timeData[0] ^ timeData[1] ^ timeData[2] ^ timeData[3]) + modle;
        return buildCmd(0x40, scaleType, itim);
    }

    public static byte[] buildTestData(int scaleType) {
        return buildCmd(0x32, scaleType);
    }

    public static byte[] buildScaleData(int scaleType, String mac, boolean needBat, long currentTime) {
        int[] timeData = buildTimeData(currentTime);
        int[] macValues = ConvertUtils.convertMacToInts(mac);
        // Here + binds tighter than ^, so each time byte is incremented before the XOR. The result
        // becomes the frame's command byte, cut to 8 bits.
        int head = (timeData[0] + 1 ^ timeData[1] + 1 ^ timeData[2] + 1 ^ timeData[3] + 1)
                + (macValues[0] >> 1) + (macValues[1] >> 1) + (macValues[2] >> 1) + (macValues[3] >> 2) + (macValues[4] >> 2)
                + (macValues[5] >> 2);
        byte[] minks = ConvertUtils.int2Bytes(Integer.parseInt("0001", 16), 2);
        byte[] alums = ConvertUtils.int2Bytes(Integer.parseInt("0000", 16), 2);
        byte[] minss = ConvertUtils.int2Bytes(Integer.parseInt("008C", 16), 2);
        byte[] maxss = ConvertUtils.int2Bytes(Integer.parseInt("00C8", 16), 2);
        byte[] maxws = ConvertUtils.int2Bytes(Integer.parseInt("4718", 16), 2);
        // status is fixed at 4, so sta is always 0. The frame is 15 bytes with the battery byte
        // and 14 without it.
        int status = 4;
        if (needBat) {
            byte sta = 0;
            switch (status) {
                case 2:
                    sta = 2;
                    break;
                case 3:
                    sta = 1;
                    break;
                case 4:
                    sta = 0;
                    break;
                default:
                    break;
            }

            return buildCmd(head, scaleType, minks[0], minks[1], alums[0], alums[1], minss[0],
                    minss[1], maxss[0], maxss[1], maxws[0], maxws[1], sta);
        } else {
            return buildCmd(head, scaleType, minks[0], minks[1], alums[0], alums[1], minss[0],
                    minss[1], maxss[0], maxss[1], maxws[0], maxws[1]);
        }
    }

    /**
     * 将体重编码为2个字节的int数组
     *
     * @param weight 体重值（单位kg，已转为千克）
     * @return 高低字节的数组
     */
    public static int[] codeWeight(float weight) {
        int[] b = new int[2];
        // Weight is scaled to tenths and split into a high and a low byte, e.g. 60.5 kg gives 605
        // and [2, 93].
        int w = (int) (weight * 10);
        b[0] = w >> 8;
        b[1] = w % 256;
        return b;
    }

}
