/*
 * Static helpers shared by the WSP send path. They map a BleUser to a UserInfo, map gender codes,
 * pack ints and dates into the byte layouts the scale reads, read a Date Time back, and split a
 * payload into chunks. Packing builds int arrays, and toBytes finally cuts each entry to one byte.
 */
package com.dravanex.scale.wsp.uitls;

import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.send.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * WSP秤的数据转换工具
 */
public class WspUtils {

    /**
     * 把连接时的用户转换成同步到秤上的用户资料
     */
    public static UserInfo transBleUserToUserInfo(BleUser user) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserIndex(user.getUserIndex());
        userInfo.setKey(user.getUserKey());
        userInfo.setGender(user.getGender());
        userInfo.setHeight(user.getHeight());
        userInfo.setBirthday(user.getBirthday());
        userInfo.setAge(user.calcAge());
        userInfo.setAlgorithm(user.getAlgorithm());
        return userInfo;
    }

    /**
     * SDK的性别（1 男 0 女）转换为蓝牙SIG User Data Service 的性别（0 男 1 女）
     */
    public static int transGender(int gender) {
        return gender == BleUser.GENDER_MALE ? WSPBleConst.SIG_GENDER_MALE : WSPBleConst.SIG_GENDER_FEMALE;
    }

    /**
     * 小端的 uint16
     */
    public static int[] uint16(int value) {
        // Low byte first, and only the lowest 16 bits are kept, so 0x12345 gives 0x45, 0x23.
        return new int[]{value & 0xff, (value >> 8) & 0xff};
    }

    public static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x1FF becomes 0xFF and values above 255 wrap.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * 蓝牙SIG的 Date Time：年（小端 uint16）、月、日、时、分、秒
     */
    public static int[] dateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to give 1 to 12; the year is split low byte
        // first.
        return new int[]{year & 0xff, (year >> 8) & 0xff, calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
    }

    /**
     * 读取 7 个字节的 Date Time
     */
    public static Date readDateTime(byte[] bytes, int offset) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds, which set() below leaves alone. The month byte has 1
        // taken off to match Calendar's 0-based months.
        calendar.clear();
        calendar.set((int) ConvertUtils.toRevInt(bytes, offset, 2), (bytes[offset + 2] & 0xff) - 1, bytes[offset + 3] & 0xff,
                bytes[offset + 4] & 0xff, bytes[offset + 5] & 0xff, bytes[offset + 6] & 0xff);
        return calendar.getTime();
    }

    /**
     * 把数据按 pieceSize 分包，空数据也有一包
     */
    public static ArrayList<byte[]> split(byte[] data, int pieceSize) {
        ArrayList<byte[]> pieces = new ArrayList<>();
        int offset = 0;
        do {
            // Each piece takes up to pieceSize bytes, e.g. 45 bytes with pieceSize 20 give pieces
            // of 20, 20 and 5; the body runs before the loop test, which is how empty data still
            // yields a piece.
            int length = Math.min(pieceSize, data.length - offset);
            byte[] piece = new byte[length];
            System.arraycopy(data, offset, piece, 0, length);
            pieces.add(piece);
            offset += length;
        } while (offset < data.length);
        return pieces;
    }
}
