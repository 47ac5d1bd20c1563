/*
 * Parses scale notification frames, dispatched on their first byte, into real-time weight, final
 * measurements, stored history and battery level, and hands each result to the callback. Reply
 * commands are built with CmdBuilder and written back through the same callback. The frames share
 * decoder state: scaleType is overwritten from byte 2 of every frame, weightRatio and the unit
 * flags come from frame 18, and bleState moves only through changeMeasureState. Weights decoded
 * before the first frame 18 use the default ratio of 100. Delayed work runs on a main-looper
 * Handler, so it arrives after the frame that scheduled it.
 */
package com.dravanex.scale.decoder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class QNDecoderImpl implements Decoder {
    private static final String TAG = "QNDecoderImpl";
    /**
     * Real-time weight must stay unchanged this long, with no newer frame, before the state moves
     * to body-fat measurement.
     */
    public static final long DELAY_PREPARE_MEASURE_FAT = 1500;
    /**
     * A final weight counts as a complete resistance measurement only if it equals the last
     * real-time weight and at least this many milliseconds have passed since that weight arrived.
     */
    public static final long MEASURE_FAT_CAST_TIME = 4500;

    /**
     * Passed into every command built here, so replies always carry the type from the latest
     * frame.
     */
    private int scaleType;
    protected QNDecoderCallback callback;
    /**
     * Raw weight is divided by this value; frame 18 sets it to either 100 or 10.
     */
    private double weightRatio = 100;

    private int scaleVersion;
    private int bleVersion;

    /**
     * Frame 18 only raises the start-measure state while this is still 1.
     */
    private int bleState = 1;

    private String mCurDevMac;

    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds at the last frame 18, sent in time commands; it stays 0 until one
     * arrives.
     */
    private long currentTime = 0;
    private double lastRealTimeWeight;
    private long lastRealTimeWeightTime;

    /**
     * Posted after each positive real-time weight and removed on the next one, so it fires only
     * once weights have stopped arriving for 1.5 s. It then switches to body fat only if a nonzero
     * weight was seen and the state is still real-time.
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            if (lastRealTimeWeight != 0 && callback != null && bleState == DecoderConst.STATE_REAL_TIME) {
                changeMeasureState(DecoderConst.STATE_BODYFAT);
            }
        }
    };

    private boolean isFirstReceivedRealTimeWeight;
    private BleUser mBleUser;
    /**
     * Limits the start-measure state change to once per decoder instance.
     */
    private boolean hasSendStartMeasure;

    // 标志当前电子秤是否支持斤(jin)计量单位
    private boolean isSupportJin;
    /**
     * Filled from bit 2 of byte 10 in frame 18, next to the jin flag from bit 1; setScaleUnit
     * substitutes a fallback unit when a flag is clear.
     */
    private boolean isSupportSt;
    /**
     * Collects every accepted history record across frames 35; the whole list goes to
     * onGetStoreData.
     */
    private List<BleScaleData> storeDataList = new ArrayList<>();

    public void setBleUser(BleUser bleUser) {
        this.mBleUser = bleUser;
    }

    public QNDecoderImpl(QNDecoderCallback callback) {
        this.callback = callback;
    }

    /**
     * A type of 33 skips the acknowledgment on a final weight and enters the heart-rate state
     * instead of completing.
     */
    private boolean isHeartRateScale() {
        return scaleType == 33;
    }

    protected void changeMeasureState(int state) {
        // Returning early on the same state means repeated frames notify onMeasureStateChange only
        // once per transition.
        if (bleState == state) {
            return;
        }
        bleState = state;
        if (callback != null) {
            callback.onMeasureStateChange(state);
        }
    }

    @Override
    public void decode(BluetoothGattCharacteristic gattCharacteristic) {
        decode(gattCharacteristic.getUuid(), gattCharacteristic.getValue());
    }

    /**
     * A frame that came on the characteristic uuid.
     */
    public void decode(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER)) {
            // A one-byte value on the battery characteristic is reported unsigned and ends
            // decoding; any other length falls through to frame parsing.
            if (value.length == 1) {
                callback.onGetBatteryInfo(value[0] & 0xFF);
                return;
            }
        }
        scaleType = value[2];
        switch (value[0]) {
            //返回体重数据(实时体重)
            case 16: {
                // Bytes 3 and 4 form a big-endian raw value; for example 0x1C,0x84 gives 7300,
                // which is 73.0 with a ratio of 100.
                double weight = decodeWeight(value[3], value[4]);
                if (value[5] == 0) {  //实时返回体重
                    changeMeasureState(DecoderConst.STATE_REAL_TIME);
                    lastRealTimeWeight = weight;
                    lastRealTimeWeightTime = System.currentTimeMillis();
                    callback.onGetRealTimeWeight(weight);
                    // Removing and then reposting restarts the 1.5 s timer on every frame; a zero
                    // weight only cancels it.
                    mHandler.removeCallbacks(measureResistanceAction);
                    if (weight > 0) {
                        mHandler.postDelayed(measureResistanceAction, DELAY_PREPARE_MEASURE_FAT);
                    }
                } else if (value[5] == 1) { //最终返回体重(包括是否有阻抗)
                    if (!isHeartRateScale()) {
                        byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 16);
                        callback.onWriteScaleData(receiveCmd);
                    }

                    BleScaleData scaleData = new BleScaleData();
                    int resistance50 = decodeResistance(value[6], value[7]);
                    int resistance500 = decodeResistance(value[8], value[9]);
                    boolean hasMeasuredFat = false;
                    // Example: real-time 70.0 at time t, then final 70.0 at t+5000 ms; 5000 ≥
                    // 4500, so the fat measurement counts and the state becomes 10.
                    if (lastRealTimeWeight == weight) {
                        if (System.currentTimeMillis() - lastRealTimeWeightTime >= MEASURE_FAT_CAST_TIME) {
                            hasMeasuredFat = true;
                            changeMeasureState(10);
                        }
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasuredFat);
                    scaleData.setHasMeasured(hasMeasuredFat);
                    scaleData.setWeight(weight);
                    // Truncated to whole seconds.
                    scaleData.setMeasureTime(new Date(System.currentTimeMillis() / 1000 * 1000));
                    scaleData.setResistance50(resistance50);
                    scaleData.setResistance500(resistance500);

                    if (isHeartRateScale()) {
                        isFirstReceivedRealTimeWeight = true;
                        changeMeasureState(DecoderConst.STATE_HEART_RATE);
                        callback.onNeedSetFatAndBmiLevel(scaleData);
                    } else {
                        // Repeated final frames deliver onGetData only once until another state,
                        // such as real-time, resets bleState.
                        if (bleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                            changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                            callback.onGetData(scaleData);
                        }
                    }
                } else if (value[5] == 2) {  //同步返回体重(包括是否有阻抗)，该命令反馈给秤无需其他反馈
                    // A synced record is always acknowledged, even on a heart-rate scale, and
                    // carries an unsigned heart rate in byte 10.
                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    callback.onWriteScaleData(receiveCmd);

                    BleScaleData scaleData = new BleScaleData();
                    int resistance50 = decodeResistance(value[6], value[7]);
                    int resistance500 = decodeResistance(value[8], value[9]);
                    scaleData.setWeight(weight);
                    scaleData.setMeasureTime(new Date(System.currentTimeMillis() / 1000 * 1000));
                    scaleData.setResistance50(resistance50);
                    scaleData.setResistance500(resistance500);

                    scaleData.setHeartRate(value[10] & 0xFF);

                    if (bleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(scaleData);
                    }
                }
                break;
            }
            //上传时间或获取型号和参数
            case 18: {
                scaleType = value[2];
                // Frames shorter than 15 bytes are dropped, but only after scaleType has been
                // updated.
                if (value.length < 15) {
                    return;
                }
                if (!hasSendStartMeasure) {
                    if (bleState == 1) {
                        hasSendStartMeasure = true;
                        changeMeasureState(DecoderConst.STATE_START_MEASURE);
                    }
                }
                // Both versions are stored as signed bytes.
                scaleVersion = value[9];
                bleVersion = value[11];
                // Bit 0 of byte 10 selects the divisor; for example a raw 735 with ratio 10
                // decodes to 73.5.
                weightRatio = ((value[10] & 0x01) == 1) ? 100 : 10;
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                int weightUnit;
                if (bleScaleConfig == null) {
                    weightUnit = 1;
                } else {
                    weightUnit = bleScaleConfig.getScaleUnit();
                }
                // These flags must be set before setScaleUnit, which reads them.
                isSupportJin = (value[10] >> 1 & 0x01) == 1;
                isSupportSt = (value[10] >> 2 & 0x01) == 1;
                setScaleUnit(weightUnit);

                // A type of 32 triggers a battery read 100 ms later.
                if (scaleType == 32) {
                    QNLogUtils.log(TAG, "充电款秤");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery();
                        }
                    }, 100);
                }

                // For non-Holtek scales the time command goes out 300 ms later; the runnable reads
                // currentTime when it runs, after the assignment below has stored this frame's
                // arrival time.
                if (!callback.isHoltek()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                            callback.onWriteBleData(timeCmd);
                        }
                    }, 300);
                }
                currentTime = System.currentTimeMillis();
                break;
            }
            case 20: {
                // Holtek scales get their time command on this frame instead, using currentTime
                // from the last frame 18, or 0 if none has come.
                if (callback.isHoltek()) {
                    byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                    callback.onWriteBleData(timeCmd);
                }
                break;
            }
            //处理历史数据，准备接受历史数据
            case 33: {
                // Answers with command 34 so the scale starts sending stored records.
                byte[] readyStoreCmd = CmdBuilder.buildCmd(34, scaleType);
                callback.onWriteBleData(readyStoreCmd);
                break;
            }
            //获取历史数据
            case 35: {
                double weight = decodeWeight(value[9], value[10]);
                // Records with a zero weight are skipped before anything is stored.
                if (weight == 0) {
                    return;
                }
                long differTime = 0;
                // Bytes 5 to 8 are little-endian seconds; for example 0x10,0x00,0x00,0x00 gives
                // 16.
                for (int i = 0; i < 4; i++) {
                    differTime = differTime | ((value[i + 5] & 0xFFL) << (i * 8));
                }
                long now = System.currentTimeMillis();
                // The SECOND_2000_YEAR offset is added to the seconds, and the sum is converted to
                // milliseconds.
                long time = (differTime + SECOND_2000_YEAR) * 1000;
                //不记录晚于当前时间或一年以前的数据
                if (now < time || now - time > 31536000000L) {
                    return;
                }
                Date measureTime = new Date(time);
                int resistance50 = decodeResistance(value[11], value[12]);
                int resistance500 = decodeResistance(value[13], value[14]);
                BleScaleData bleScaleData = new BleScaleData();
                bleScaleData.setMeasureTime(measureTime);
                bleScaleData.setWeight(weight);
                bleScaleData.setResistance50(resistance50);
                bleScaleData.setResistance500(resistance500);
                storeDataList.add(bleScaleData);

                QNLogUtils.log(TAG, "storeDataList:" + storeDataList.size());
                // When byte 3 equals byte 4, the list built so far is delivered.
                if (value[3] == value[4] && storeDataList.size() > 0) {
                    callback.onGetStoreData(storeDataList);
                }
                break;
            }
            case 0x41:
                // Bytes 4 and 3 are formatted as hex, high byte first, and the result is only
                // logged.
                String internalModel = String.format("%02X%02X", value[4], value[3]);
                if (internalModel.equalsIgnoreCase("0002") && value[7] == 0) {
                    QNLogUtils.log("获取型号:" + internalModel);
                }
                break;
        }
    }

    private void writeScaleModel() {
    }

    private void setScaleUnit(int weightUnit) {
        byte unit = 0x01;
        // Unit 2 passes through unchanged; 4 falls back to 1 without jin support; 8 falls back to
        // 2 without st support; any other value sends 1.
        switch (weightUnit) {
            case 2:
                unit = 0x02;
                break;
            case 4:
                if (isSupportJin) {
                    unit = 0x04;
                } else {
                    unit = 0x01;
                }
                break;
            case 8:
                if (isSupportSt) {
                    unit = 0x08;
                } else {
                    unit = 0x02;
                }
                break;
            default:
                break;
        }
        byte[] cmd = CmdBuilder.buildCmd(0x13, scaleType, unit, 16, 0, 0, 0);
        callback.onWriteScaleData(cmd);
    }

    /**
     * 为蓝牙秤纠正脂肪和bmi等级信息
     */
    @Override
    public void sendFatAndBmiLevel(double fatValue, int fatLevel, double bmi, int bmiLevel) {
        // Each value is scaled by ten, truncated and split into high and low bytes; for example
        // fat 23.47 becomes 234, sent as 0x00, 0xEA.
        int fatData = (int) (fatValue * 10);
        int bmiData = (int) (bmi * 10);
        byte[] cmd = CmdBuilder.buildCmd(0x1F, scaleType,
                0x10, fatData >> 8, fatData & 0x00FF, fatLevel,
                bmiData >> 8, bmiData & 0x00FF,
                bmiLevel
        );
        callback.onWriteScaleData(cmd);
    }

    /**
     * 获取阻抗值
     *
     * @param hh -
     * @param ll -
     * @return -
     */
    private int decodeResistance(byte hh, byte ll) {
        // Combines two unsigned bytes big-endian; for example 0x01,0xF4 gives 500.
        int h = hh & 0xff;
        int l = ll & 0xff;
        return (h << 8) + l;
    }


    private double decodeWeight(byte hh, byte ll) {
        int h = hh & 0xff;
        int l = ll & 0xff;
        double weight = (h << 8) + l;
        weight /= weightRatio;
        // Divides by ten until the weight is no longer above MAX_WEIGHT, which pulls down readings
        // that the chosen ratio left too large.
        while (weight > DecoderConst.MAX_WEIGHT) {
            weight /= 10.0;
        }
        return weight;
    }

    /**
     * The scale's firmware version from its last 0x12 frame.
     */
    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setCurDevMac(String curDevMac) {
        this.mCurDevMac = curDevMac;
    }
}
