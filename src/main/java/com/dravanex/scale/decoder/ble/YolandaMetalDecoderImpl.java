/*
 * Decodes frames from a scale by their first byte, advances the inherited measurement state and
 * answers the scale through the callback's onWriteScaleData. A 0x12 frame starts a session and
 * supplies the scale type that later acknowledgements carry. 0x10 frames carry either a live
 * weight or a final result, and 0x14 frames are only acknowledged. Live weights keep restarting a
 * delayed task on mHandler, so the stable-weight report comes only after frames stop arriving for
 * the preset delay.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class YolandaMetalDecoderImpl extends MeasureDecoder implements QNDecoder {


    private static final String TAG = "YolandaMetalDecoderImpl";
    private boolean hasSendStartMeasure;
    private int scaleType;
    protected QNDecoderCallback callback;

    private double lastRealTimeWeight;
    // 实时重量稳定一段时间后，上报稳定重量
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            // Skipped when the newest live frame read 0.0, even if earlier frames were positive.
            if (lastRealTimeWeight == 0.0) {
                return;
            }
            // Moving to STATE_BODYFAT before reporting means any later run in the same phase finds
            // a different state and reports nothing.
            if (callback != null && mBleState == DecoderConst.STATE_REAL_TIME) {
                changeMeasureState(DecoderConst.STATE_BODYFAT);
                callback.getStableWeightData(lastRealTimeWeight);
            }
        }
    };

    public YolandaMetalDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void endAutomation() {


    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        switch (data[0]) {
            case 0x10:
                // Frame layout as read here: bit 7 of byte 2 is a low-battery flag, bytes 3–4 are
                // the weight converted with a 0.1 factor, byte 5 is the frame kind, and bytes 6–7
                // and 8–9 are the two resistances.
                double weight = ConvertUtils.twoByte2Double(data[3], data[4], 0.1);
                int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);
                if (((data[2] >> 7) & 1) == 1) {
                    QNLogUtils.logAndWrite(TAG, "设备低电量！");
                }
                switch (data[5]) {
                    case 0x00:
                        // Each live frame cancels the pending task and restarts it only for a
                        // positive weight. Frames of 60.2, 60.3 and 60.3 that arrive faster than
                        // DELAY_PREPARE_MEASURE_FAT leave one stable report of 60.3 after the last
                        // frame.
                        mHandler.removeCallbacks(measureResistanceAction);
                        if (weight > 0) {
                            mHandler.postDelayed(measureResistanceAction, DecoderConst.DELAY_PREPARE_MEASURE_FAT);
                        }
                        lastRealTimeWeight = weight;
                        callback.onGetRealTimeWeight(weight, 0);
                        break;
                    case 0x01:
                        // The acknowledgement is written before the state check, so a repeated
                        // final frame is still acknowledged, while onGetData fires only for the
                        // first.
                        callback.onWriteScaleData(uuid, CmdBuilder.buildCmd(0x1f, scaleType, 0x10));
                        Date measureTime = Calendar.getInstance().getTime();
                        ScaleMeasuredBean scaleMeasuredBean = buildBean(buildData(weight, measureTime.getTime(), resistance50, resistance500, resistance50 > 0), mUser);
                        if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                            changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                            callback.onGetData(scaleMeasuredBean);
                        }
                        break;
                }
                break;
            case 0x12:
                // The 300 ms delay also holds back the recording of scaleType, so a 0x14
                // acknowledgement sent in that window carries the previous value.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // hasSendStartMeasure is only ever set here, so only the first qualifying
                        // 0x12 frame triggers the start transition.
                        if (!hasSendStartMeasure && mBleState == 1) {
                            hasSendStartMeasure = true;
                            changeMeasureState(DecoderConst.STATE_START_MEASURE);
                        }
                        scaleType = data[2];
                        callback.onWriteScaleData(uuid, CmdBuilder.buildCmd(0x13, scaleType, 1));
                    }
                }, 300);
                break;
            case 0x14:
                callback.onWriteScaleData(uuid, CmdBuilder.buildCmd(0x1f, scaleType, 0x14));
                break;
        }
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {

    }
}
