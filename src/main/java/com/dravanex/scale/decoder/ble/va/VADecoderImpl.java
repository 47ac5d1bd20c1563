/*
 * Decodes and builds the framed protocol of the user-managing scale. decodeData checks each
 * frame's length byte and checksum, then switches on the command byte. Real-time weight goes
 * straight to the callback. Result packets are gathered by sequence number into tnPackets or
 * eightPackets and, once complete, handed to a runnable posted on mHandler. Command replies become
 * vaCallback calls. The command methods build frames with buildFrame from the user and scale
 * settings and pass them to onWriteVAData. The decodeTN* and decodeEightData methods turn stored
 * packets into ScaleMeasuredBeans.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.VACmdConst;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 用户管理秤(VA)解码器，协议见 {@link VACmdConst}。
 * 测量结果收齐(四电极三包，八电极五包)后交给 ThreeDataRunnable / FiveDataRunnable 在主线程解析并上报。
 */
public class VADecoderImpl extends MeasureDecoder {

    private static final String TAG = "VADecoderImpl";

    /**
     * This is the same object that is passed to super as mCallback, kept with its VA type for the
     * reply and write methods.
     */
    final VADecoderCallback vaCallback;

    /**
     * There is one slot per packet of a four-electrode result, indexed by sequence number minus
     * one; a slot stays null until its packet arrives.
     */
    private final byte[][] tnPackets = new byte[VACmdConst.TN_PACKET_COUNT][];
    private final byte[][] eightPackets = new byte[VACmdConst.EIGHT_PACKET_COUNT][];

    public VADecoderImpl(BleScale scale, BleUser user, VADecoderCallback callback) {
        super(scale, user, callback);
        this.vaCallback = callback;
    }

    //region ----------------------------帧----------------------------------*

    /**
     * [cmd, 帧长, data..., 校验和]，data 每个值取低 8 位
     */
    public static byte[] buildFrame(int cmd, int... data) {
        // The frame holds the header, one byte per data value and a trailing checksum, so n values
        // make a frame of n + FRAME_HEAD_LENGTH + 1 bytes.
        byte[] frame = new byte[data.length + VACmdConst.FRAME_HEAD_LENGTH + 1];
        frame[0] = (byte) cmd;
        // The length byte counts the whole frame, header and checksum included, and isFrameValid
        // compares it with the received array length.
        frame[1] = (byte) frame.length;
        for (int i = 0; i < data.length; i++) {
            // The cast keeps only the low 8 bits, which is why callers pass value >> 8 and then
            // value to send a 16-bit number high byte first.
            frame[i + VACmdConst.FRAME_HEAD_LENGTH] = (byte) data[i];
        }
        // The checksum covers every earlier byte, command and length included, so it has to be
        // written last.
        frame[frame.length - 1] = checkSum(frame, frame.length - 1);
        return frame;
    }

    /**
     * 长度与校验和都正确
     */
    public static boolean isFrameValid(byte[] frame) {
        // The length byte is read unsigned, so a frame longer than 255 bytes can never pass this
        // check.
        return frame != null && frame.length > VACmdConst.FRAME_HEAD_LENGTH
                && (frame[1] & 0xff) == frame.length
                && frame[frame.length - 1] == checkSum(frame, frame.length - 1);
    }

    private static byte checkSum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            // Bytes are summed as unsigned values, and the cast on return keeps the low 8 bits:
            // bytes summing to 0x1F3 give the checksum 0xF3.
            sum += frame[i] & 0xff;
        }
        return (byte) sum;
    }

    /**
     * 从帧数据区 offset 处读大端无符号数
     */
    public static int readInt(byte[] frame, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Offsets count from the start of the data area. Data bytes 0x12 0x34 read with length
            // 2 give 0x1234 = 4660; with length 4, a top bit that is set makes the int negative.
            value = (value << 8) | (frame[VACmdConst.FRAME_HEAD_LENGTH + offset + i] & 0xff);
        }
        return value;
    }

    //endregion

    //region ----------------------------解码----------------------------------*

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] frame) {
        // A null, short, wrong-length or bad-checksum frame is only logged and never reaches a
        // callback.
        if (!isFrameValid(frame)) {
            QNLogUtils.logAndWrite(TAG, "丢弃错误的数据帧 " + QNLogUtils.byte2hex(frame));
            return;
        }
        // Masking gives a command from 0 to 255, so it matches the constants without sign
        // extension.
        int cmd = frame[0] & 0xff;
        switch (cmd) {
            case VACmdConst.DATA_REAL_TIME_WEIGHT:
                // A new weighing starts: the result of the last one has been reported (state 9),
                // so the next result is reported again.
                changeMeasureState(DecoderConst.STATE_REAL_TIME);
                // The weight arrives in hundredths: a raw value of 6530 reads as 65.3.
                double weight = readInt(frame, 0, 2) / 100.0;
                mCallback.onGetRealTimeWeight(weight, 0);
                break;
            case VACmdConst.DATA_TN_RESULT:
                if (putPacket(tnPackets, frame)) {
                    // The runnable receives the frames themselves, read before clear runs, and
                    // clear only nulls the slots, so the handed-over data stays intact while the
                    // next result starts empty.
                    mHandler.post(new ThreeDataRunnable(this, tnPackets[0], tnPackets[1], tnPackets[2]));
                    clear(tnPackets);
                }
                break;
            case VACmdConst.DATA_EIGHT_RESULT:
                if (putPacket(eightPackets, frame)) {
                    mHandler.post(new FiveDataRunnable(this, eightPackets[0], eightPackets[1], eightPackets[2],
                            eightPackets[3], eightPackets[4]));
                    clear(eightPackets);
                }
                break;
            case VACmdConst.REPLY_REGISTER:
                // Data byte 0 holds the result code and byte 1 the user index the scale assigned.
                vaCallback.onRegisterResult(isSuccess(frame), readInt(frame, 1, 1));
                break;
            case VACmdConst.REPLY_VISIT:
                vaCallback.onVisitResult(readInt(frame, 0, 1), readInt(frame, 1, 1));
                break;
            case VACmdConst.REPLY_SYNC_USER:
                vaCallback.onSyncUserResult(isSuccess(frame));
                break;
            case VACmdConst.REPLY_DELETE:
                vaCallback.onDeleteResult(isSuccess(frame));
                break;
            case VACmdConst.REPLY_IDENTIFY_WEIGHT:
                vaCallback.onIdentifyWeightResult(isSuccess(frame));
                break;
            case VACmdConst.REPLY_SET_CONFIG:
                vaCallback.onSetConfigResult(isSuccess(frame));
                break;
            case VACmdConst.REPLY_OTA_START:
            case VACmdConst.REPLY_OTA_END:
                vaCallback.onOtaReply(cmd, isSuccess(frame), 0);
                break;
            case VACmdConst.REPLY_OTA_BLOCK:
                // The block index is read big-endian from data bytes 1 and 2, so the reply can be
                // matched to the block that was sent.
                vaCallback.onOtaReply(cmd, isSuccess(frame), readInt(frame, 1, 2));
                break;
            default:
                QNLogUtils.logAndWrite(TAG, "未知命令 " + QNLogUtils.byte2hex(frame));
                break;
        }
    }

    private static boolean isSuccess(byte[] frame) {
        // Every reply handled through this method carries its result code in data byte 0.
        return readInt(frame, 0, 1) == VACmdConst.RESULT_SUCCESS;
    }

    /**
     * 按包序号保存，返回是否已收齐
     */
    private boolean putPacket(byte[][] packets, byte[] frame) {
        // The sequence number is data byte 0, and valid numbers run from 1 to the packet count.
        int seq = readInt(frame, 0, 1);
        if (seq < 1 || seq > packets.length) {
            QNLogUtils.logAndWrite(TAG, "包序号错误 " + QNLogUtils.byte2hex(frame));
            return false;
        }
        if (seq == 1) {
            // The first packet opens a new result, so parts of an unfinished one are dropped.
            clear(packets);
            // The measure state moves to body fat as soon as packet 1 arrives, before the other
            // packets are in.
            changeMeasureState(DecoderConst.STATE_BODYFAT);
        }
        // A repeated sequence number overwrites the earlier frame, and a packet that arrives
        // before packet 1 is lost when packet 1 clears the slots.
        packets[seq - 1] = frame;
        // The result is complete only when every slot is filled; apart from packet 1, the arrival
        // order does not matter.
        for (byte[] packet : packets) {
            if (packet == null) {
                return false;
            }
        }
        return true;
    }

    private static void clear(byte[][] packets) {
        for (int i = 0; i < packets.length; i++) {
            packets[i] = null;
        }
    }

    /**
     * These expose mBleState and changeMeasureState to code in this package.
     */
    int getMeasureState() {
        return mBleState;
    }

    void setMeasureState(int state) {
        changeMeasureState(state);
    }

    /**
     * 包 1: 包序号, 体重, 时间。建立本次测量的数据
     */
    private BleScaleData decodeWeightPacket(byte[] data, int resistance50, int resistance500) {
        // The weight is in data bytes 1 and 2 in hundredths, and the time count is in bytes 3 to
        // 6.
        double weight = readInt(data, 1, 2) / 100.0;
        // The mask keeps a count with its top bit set positive, since readInt returns it as a
        // negative int.
        long seconds = readInt(data, 3, 4) & 0xffffffffL;
        // The constant is added to the seconds before the sum is multiplied by 1000, which gives
        // the milliseconds passed to Date.
        long measureTime = (seconds + DecoderConst.BASE_TIME_2000_YEAR_MILLS) * 1000;
        BleScaleData scaleData = buildData(weight, measureTime, resistance50, resistance500, false);
        scaleData.setMeasureTime(new Date(measureTime));
        return scaleData;
    }

    ScaleMeasuredBean decodeTNFirst(byte[] data) {
        // The four-electrode path starts with zero resistances, and decodeTNSecond fills them in
        // from packet 2.
        return buildBean(decodeWeightPacket(data, 0, 0), mUser);
    }

    /**
     * 包 2: 包序号, 低频阻抗, 高频阻抗(Ω)
     */
    void decodeTNSecond(byte[] data, ScaleMeasuredBean bean) {
        BleScaleData scaleData = bean.getData();
        // The same two readings are stored both as the resistances and as the true resistances.
        int resistance50 = readInt(data, 1, 2);
        int resistance500 = readInt(data, 3, 2);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);
    }

    /**
     * 包 3: 包序号, 心率
     */
    void decodeTNThird(byte[] data, ScaleMeasuredBean bean) {
        bean.getData().setHeartRate(readInt(data, 1, 1));
    }

    /**
     * 八电极五包。全身阻抗取右手-躯干-右脚一路之和。
     */
    ScaleMeasuredBean decodeEightData(byte[] data1, byte[] data2, byte[] data3, byte[] data4, byte[] data5) {
        // Each impedance takes two bytes in tenths: a raw value of 2505 gives 250.5.
        double rh20 = readInt(data2, 1, 2) / 10.0;
        double lh20 = readInt(data2, 3, 2) / 10.0;
        double t20 = readInt(data2, 5, 2) / 10.0;
        double rf20 = readInt(data3, 1, 2) / 10.0;
        double lf20 = readInt(data3, 3, 2) / 10.0;
        double rh100 = readInt(data4, 1, 2) / 10.0;
        double lh100 = readInt(data4, 3, 2) / 10.0;
        double t100 = readInt(data4, 5, 2) / 10.0;
        double rf100 = readInt(data5, 1, 2) / 10.0;
        double lf100 = readInt(data5, 3, 2) / 10.0;
        // The body value is the rounded sum of right hand, trunk and right foot: 250.5 + 25.0 +
        // 240.2 = 515.7 gives 516.
        BleScaleData scaleData = decodeWeightPacket(data1,
                (int) Math.round(rh20 + t20 + rf20), (int) Math.round(rh100 + t100 + rf100));
        scaleData.setResistanceRH20(rh20);
        scaleData.setResistanceLH20(lh20);
        scaleData.setResistanceT20(t20);
        scaleData.setResistanceRF20(rf20);
        scaleData.setResistanceLF20(lf20);
        scaleData.setResistanceRH100(rh100);
        scaleData.setResistanceLH100(lh100);
        scaleData.setResistanceT100(t100);
        scaleData.setResistanceRF100(rf100);
        scaleData.setResistanceLF100(lf100);
        return buildBean(scaleData, mUser);
    }

    @Override
    public void endAutomation() {
        // The VA scale has no automation mode to end.
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
        // The VA scale shows no levels, so there is nothing to send back.
    }

    //endregion

    //region ----------------------------命令----------------------------------*

    private static int configFlags(VaCustomConfig config) {
        // A null config sends no flag bits.
        if (config == null) {
            return 0;
        }
        return (config.isCloseMeasureFat() ? VACmdConst.CONFIG_CLOSE_MEASURE_FAT : 0)
                | (config.isEffectDurable() ? VACmdConst.CONFIG_EFFECT_DURABLE : 0)
                | (config.isBabyMeasure() ? VACmdConst.CONFIG_BABY_MEASURE : 0);
    }

    private int buzzerCode() {
        VaScaleConfig scaleConfig = mUser.getVaScaleConfig();
        // NO_SET is sent when the scale has no buzzer or the user has no VA scale config.
        if (!mScale.isVaSupportBuzzer() || scaleConfig == null) {
            return Buzzer.NO_SET.getCode();
        }
        return scaleConfig.getBuzzerSetting().getCode();
    }

    private static int weightValue(double weight) {
        // Rounding absorbs floating error: 65.3 * 100 may come out just under 6530, and round
        // still gives 6530.
        return (int) Math.round(weight * 100);
    }

    public void register() {
        // The key goes out as two bytes, high first. The user settings, flags and buzzer code then
        // take one byte each.
        int key = mUser.getUserKey();
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_REGISTER, key >> 8, key,
                mUser.getHeight(), mUser.calcAge(), mUser.getGender(), mUser.getAlgorithm(), mUser.getFatGrade(),
                configFlags(mUser.getVaCustomConfig()), buzzerCode()));
    }

    public void visit() {
        int key = mUser.getUserKey();
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_VISIT, mUser.getUserIndex(), key >> 8, key,
                configFlags(mUser.getVaCustomConfig()), buzzerCode()));
    }

    /**
     * 访客的序号为 0
     */
    public void syncUser() {
        int index = mUser.isVisitorMode() ? 0 : mUser.getUserIndex();
        // Unlike register and visit, this frame carries no user key.
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_SYNC_USER, index,
                mUser.getHeight(), mUser.calcAge(), mUser.getGender(), mUser.getAlgorithm(), mUser.getFatGrade()));
    }

    public void deleteUsers(List<Integer> userIndexes) {
        // Each user index sets bit index - 1, so [1, 3] gives 0b101 = 5. Null and out-of-range
        // entries are skipped, and an empty list sends 0.
        int mask = 0;
        for (Integer index : userIndexes) {
            if (index != null && index >= 1 && index <= VACmdConst.MAX_USER_COUNT) {
                mask |= 1 << (index - 1);
            }
        }
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_DELETE, mask));
    }

    public void identifyWeight(double weight) {
        int value = weightValue(weight);
        // For example, 65.3 becomes 6530, which is sent as the bytes 25 and 130 (25 * 256 + 130).
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_IDENTIFY_WEIGHT, mUser.getUserIndex(), value >> 8, value));
    }

    public void setConfig(VaCustomConfig config) {
        // The flags come from the config passed in, not from the one stored on the user.
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_SET_CONFIG, mUser.getUserIndex(), configFlags(config)));
    }

    public void otaStart(int totalLength, int blockCount) {
        // The total length is sent as four bytes and the block count as two, both high byte first.
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_OTA_START, totalLength >> 24, totalLength >> 16,
                totalLength >> 8, totalLength, blockCount >> 8, blockCount));
    }

    public void otaBlock(int blockIndex, byte[] block) {
        int[] data = new int[block.length + 2];
        data[0] = blockIndex >> 8;
        data[1] = blockIndex;
        for (int i = 0; i < block.length; i++) {
            // Negative bytes widen to negative ints here, but buildFrame keeps only the low 8
            // bits, so the block bytes go out unchanged.
            data[i + 2] = block[i];
        }
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_OTA_BLOCK, data));
    }

    public void otaEnd(int sum) {
        // Only the low 16 bits of sum are sent, high byte first.
        vaCallback.onWriteVAData(buildFrame(VACmdConst.CMD_OTA_END, sum >> 8, sum));
    }

    //endregion
}
