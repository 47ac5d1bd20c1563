/*
 * Turns each scale command into a byte frame and hands it to ScaleWspBleManager as a write, read
 * or indicate on the characteristic named by a WSPBleConst UUID. Numbers are packed with WspUtils:
 * multi-byte values go low byte first, and each value is cut to one byte. Several operations are
 * sequences of writes whose order matters. A consent write must come before the field writes of
 * syncUserInfo and before the delete opcode of deleteUser, because those writes act on the
 * consented user.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.wsp.ble.ScaleWspBleManager;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.uitls.WspUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * WSP秤命令打包并交给 ScaleWspBleManager 排队发送。
 * 用户的注册、授权和删除走蓝牙SIG的 User Control Point，用户资料写 User Data Service 的特征值，
 * 其余命令走自定义服务（帧格式见 WSPBleConst）。
 */
public class WspSendManager implements WspSend {

    private static final String TAG = WspSendManager.class.getSimpleName();

    private final ScaleWspBleManager manager;

    public WspSendManager(ScaleWspBleManager manager) {
        this.manager = manager;
    }

    @Override
    public void syncTime(Date date) {
        // Current Time：Date Time 7 字节，星期（1 周一 … 7 周日），1/256 秒，调整原因（手动）
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar numbers Sunday 1 to Saturday 7; adding 5, taking mod 7 and adding 1 gives
        // Monday 1 to Sunday 7. For example, Sunday (1) gives 6 % 7 + 1 = 7 and Monday (2) gives 7
        // % 7 + 1 = 1.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        int[] dateTime = WspUtils.dateTime(date);
        int[] cmd = new int[10];
        System.arraycopy(dateTime, 0, cmd, 0, dateTime.length);
        cmd[7] = dayOfWeek;
        cmd[8] = 0;
        cmd[9] = 0x01;
        manager.write(WSPBleConst.UUID_TIME_WRITE_READ, WspUtils.toBytes(cmd));
    }

    @Override
    public void registerUser(int key) {
        // 参数是用户的密钥（consent code），秤返回分配的序号
        int[] code = WspUtils.uint16(key);
        // The key goes low byte first after the opcode, e.g. 0x1234 becomes 0x34 then 0x12.
        manager.write(WSPBleConst.UUID_USER_WRITE_READ,
                WspUtils.toBytes(WSPBleConst.UCP_OP_REGISTER_NEW_USER, code[0], code[1]));
    }

    @Override
    public void syncUserInfo(UserInfo userInfo) {
        QNLogUtils.logAndWrite(TAG, "同步用户资料:" + userInfo);
        // The consent write and every field write sit between startSyncUserInfo and
        // markSyncUserInfoEnd, in this order.
        manager.startSyncUserInfo();
        // 用户资料只能写给已授权的用户
        visitUser(userInfo.getUserIndex(), userInfo.getKey());
        setUserGender(userInfo.getUserIndex(), userInfo.getGender());
        setUserHeight(userInfo.getUserIndex(), userInfo.getHeight());
        if (userInfo.getBirthday() != null) {
            setUserBirthDay(userInfo.getUserIndex(), userInfo.getBirthday());
        }
        // Age goes as one byte and is always sent, even when the birthday write above was skipped.
        setUserAge(userInfo.getUserIndex(), userInfo.getAge());
        setUserAlgorithm(userInfo.getUserIndex(), 1, userInfo.getAlgorithm());
        manager.markSyncUserInfoEnd();
    }

    @Override
    public void visitUser(int serial_id, int code) {
        // Frame: consent opcode, the index as one byte, then the key low byte first; a key of -1
        // becomes 0xFF, 0xFF.
        int[] key = WspUtils.uint16(code);
        manager.write(WSPBleConst.UUID_USER_WRITE_READ,
                WspUtils.toBytes(WSPBleConst.UCP_OP_CONSENT, serial_id, key[0], key[1]));
    }

    /*
     * The user-data writes below go to the user the scale last consented to; the serial number is
     * only logged.
     */

    @Override
    public void setUserGender(int serial_number_of_user, int sex) {
        QNLogUtils.log(TAG, "设置用户" + serial_number_of_user + "性别:" + sex);
        // transGender maps the app's male value to the SIG male code and any other value to
        // female.
        manager.write(WSPBleConst.UUID_USER_GRAND_UPDATE, WspUtils.toBytes(WspUtils.transGender(sex)));
    }

    @Override
    public void setUserHeight(int serial_number_of_user, int height) {
        QNLogUtils.log(TAG, "设置用户" + serial_number_of_user + "身高:" + height);
        // Height in cm as a little-endian uint16, e.g. 175 gives 0xAF, 0x00.
        manager.write(WSPBleConst.UUID_USER_HEIGHT_UPDATE, WspUtils.toBytes(WspUtils.uint16(height)));
    }

    @Override
    public void setUserBirthDay(int serial_number_of_user, Date birthday) {
        QNLogUtils.log(TAG, "设置用户" + serial_number_of_user + "生日:" + birthday);
        // Only the first four Date Time entries are sent (year low, year high, month, day), so the
        // time of day is dropped.
        int[] dateTime = WspUtils.dateTime(birthday);
        manager.write(WSPBleConst.UUID_USER_BIRTHDAY_UPDATE,
                WspUtils.toBytes(dateTime[0], dateTime[1], dateTime[2], dateTime[3]));
    }

    @Override
    public void setUserAge(int serial_number_of_user, int age) {
        QNLogUtils.log(TAG, "设置用户" + serial_number_of_user + "年龄:" + age);
        manager.write(WSPBleConst.UUID_USER_AGE_UPDATE, WspUtils.toBytes(age));
    }

    /**
     * @param max_bytes 算法值占用的字节数
     * @param algorithm 算法
     */
    @Override
    public void setUserAlgorithm(int serial_number_of_user, int max_bytes, int algorithm) {
        QNLogUtils.log(TAG, "设置用户" + serial_number_of_user + "算法:" + algorithm);
        // One entry per byte, low byte first: algorithm 0x0203 with max_bytes 2 gives 0x03, 0x02,
        // and toBytes drops the higher bits of each entry. A max_bytes of 0 sends an empty value.
        int[] value = new int[max_bytes];
        for (int i = 0; i < max_bytes; i++) {
            value[i] = algorithm >> (8 * i);
        }
        manager.write(WSPBleConst.UUID_USER_ALGORITHM_UPDATE, WspUtils.toBytes(value));
    }

    @Override
    public void deleteUser(int serial_id, int code) {
        // 先授权，再删除已授权用户的数据
        visitUser(serial_id, code);
        manager.write(WSPBleConst.UUID_USER_WRITE_READ, WspUtils.toBytes(WSPBleConst.UCP_OP_DELETE_USER_DATA));
    }

    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> visitUsers) {
        // Frame: command, count, then one index byte per user, so three users give five bytes.
        // Keys are not sent, and an empty list still sends the command with count 0.
        int[] cmd = new int[visitUsers.size() + 2];
        cmd[0] = WSPBleConst.CUSTOM_CMD_DEFINED_DELETE;
        cmd[1] = visitUsers.size();
        for (int i = 0; i < visitUsers.size(); i++) {
            cmd[i + 2] = visitUsers.get(i).getUserIndex();
        }
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE, WspUtils.toBytes(cmd));
    }

    @Override
    public void deleteUser(ArrayList<VisitUser> visitUsers) {
        // Each user gets their own consent-then-delete pair of writes, in list order; an empty
        // list sends nothing.
        for (VisitUser visitUser : visitUsers) {
            deleteUser(visitUser.getUserIndex(), visitUser.getKey());
        }
    }

    @Override
    public void readWeightSupport() {
        manager.read(WSPBleConst.UUID_WEIGHT_READ);
    }

    @Override
    public void readBodySupport() {
        manager.read(WSPBleConst.UUID_BODY_READ);
    }

    @Override
    public void readWeight() {
        manager.indicate(WSPBleConst.UUID_WEIGHT_NOTIFY);
    }

    @Override
    public void readBody() {
        manager.indicate(WSPBleConst.UUID_BODY_NOTIFY);
    }

    @Override
    public void sendWIFIData(byte[] wifiData) {
        manager.write(WSPBleConst.UUID_WIFI_WRITE, wifiData);
    }

    @Override
    public void readWeightUnit() {
        // 不带单位的单位命令：秤回复当前单位
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE, WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_UNIT));
    }

    @Override
    public void writeWeightUnit(int unit) {
        // Same command as readWeightUnit, with the unit as one extra byte; the unit value is not
        // checked here.
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE, WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_UNIT, unit));
    }

    @Override
    public void queryWifiConnectStatus() {
        manager.read(WSPBleConst.UUID_WIFI_READ);
    }

    @Override
    public void notifyScaleDelayDisconnectTime() {
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE, WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_DELAY_DISCONNECT));
    }

    @Override
    public void updateScaleMeasureRecord(int index, double weight) {
        // The weight is divided by the mass resolution, rounded and sent low byte first, so values
        // past 65535 lose their high bits. Frame: command, record index byte, then the two weight
        // bytes.
        int[] w = WspUtils.uint16((int) Math.round(weight / WSPBleConst.MASS_RESOLUTION_KG));
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE,
                WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_UPDATE_RECORD, index, w[0], w[1]));
    }

    /**
     * 恢复出厂设置
     */
    public void resetScale() {
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE, WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_RESET));
    }

    /**
     * 更新已授权用户的识别体重，kg
     */
    public void identifyWeight(double weight) {
        // Same weight encoding as updateScaleMeasureRecord, but with no record index.
        int[] w = WspUtils.uint16((int) Math.round(weight / WSPBleConst.MASS_RESOLUTION_KG));
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE,
                WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_IDENTIFY_WEIGHT, w[0], w[1]));
    }

    /**
     * 开关脂肪测量
     */
    public void setFatMeasurementSwitch(boolean isOpen, boolean isDeleteHistory) {
        manager.write(WSPBleConst.UUID_USER_DEFINED_WRITE,
                WspUtils.toBytes(WSPBleConst.CUSTOM_CMD_FAT_SWITCH, isOpen ? 1 : 0, isDeleteHistory ? 1 : 0));
    }
}
