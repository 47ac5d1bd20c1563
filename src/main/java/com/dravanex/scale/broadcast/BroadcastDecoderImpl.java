/*
 * Turns advertisement frames from broadcast scales into real-time weights and completed
 * measurements, and reports version and unit changes to a RealScaleInfoListener. Each frame from
 * handleData is checked against the unit in the shared ScaleConfigManager config: a match stops
 * advertising, and a mismatch on a SCALE_BROADCAST_DOUBLE scale starts it. The advertising flag is
 * shared by startAdvertise, stopAdvertise and the advertise callback, and it keeps them from
 * starting twice or stopping when idle. Stable frames are reported once per frame id.
 */
package com.dravanex.scale.broadcast;

import android.content.Context;
import android.os.Build;
import androidx.annotation.IntRange;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BroadcastConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;

/**
 * Decodes advertisement frames from broadcast scales. For category 121 it also advertises the
 * configured unit back to the scale until the scale reports that unit.
 */
public class BroadcastDecoderImpl extends MeasureDecoder {

    /**
     * Id of the last stable frame that was reported; frames with the same id are skipped.
     */
    private int lastFrameId;
    private boolean advertising;
    private Context context;
    /**
     * Keeps the last reported unit so the listener is only called when the unit changes.
     */
    private ScaleInfo scaleInfo;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private AdvertiseStatusCallback advertiseCallback = new AdvertiseStatusCallback() {
        @Override
        public void onStartSuccess() {
            advertising = true;
            QNLogUtils.log("BroadcastDecoderImpl", "AdvertiseCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure() {
            // A failed start goes through stopAdvertise, which returns at once unless the flag is
            // set.
            stopAdvertise();
            QNLogUtils.logAndWrite("BroadcastDecoderImpl", "AdvertiseCallback--onStartFailure");
        }
    };

    public BroadcastDecoderImpl(Context context, BleScale scale, BleUser user, MeasureCallback listener) {
        super(scale, user, listener);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    public void handleData(byte[] value) {
        // Indexes up to 30 are read below, so shorter frames are ignored.
        if (value.length < 31) {
            return;
        }

        // byte 20: bit 0 is the stable flag, bits 1-2 the broadcast unit
        boolean isStabilized = (value[20] & 1) == 1;
        // Example: value[20] = 0x05 gives stable = true and unit = (5 >> 1) & 3 = 2; value[20] =
        // 0x01 gives unit 0, which is mapped to UNIT_KG_BROADCAST (1).
        int unit = (value[20] >> 1) & 3;
        unit = unit == 0 ? BroadcastConst.UNIT_KG_BROADCAST : unit;
        // Bytes 25 and 26 hold the BLE and scale versions, stored both in the inherited fields and
        // in scaleInfo.
        bleVersion = value[25];
        scaleInfo.setBleVersion(bleVersion);
        scaleVersion = value[26];
        scaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (infoListener != null && scaleInfo != null && scaleInfo.getScaleUnit() != UnitTransform.toScaleUnit(unit)) {
            scaleInfo.setScaleUnit(UnitTransform.toScaleUnit(unit));
            infoListener.onScaleInfo(scaleInfo);
        }
        // Advertising calls need API 21, so older devices only decode frames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // Once the scale shows the configured unit, advertising stops. Until then a category
            // 121 scale keeps receiving the unit. Other categories are never advertised to.
            if (UnitTransform.toBroadcastUnit(scaleConfig.getScaleUnit()) == unit) {
                stopAdvertise();
            } else if (mScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE && !advertising) {
                startAdvertise(scaleConfig.getScaleUnit());
            }
        }

        // The raw weight comes from bytes 21 and 22 and is scaled by decodeWeight with
        // BROADCAST_WEIGHT_RATIO (100).
        double weight = decodeWeight(ConvertUtils.bytes2Int(value[22], value[21]), BroadcastConst.BROADCAST_WEIGHT_RATIO);

        if (isStabilized) {
            // the same frame id is broadcast repeatedly, report it only once
            int frameId = ConvertUtils.bytes2Int(value[29], value[30]);
            if (lastFrameId == frameId) {
                return;
            }
            lastFrameId = frameId;
            // Bytes 23 and 24 give the resistance; the timestamp is taken on receipt, since the
            // frame carries none.
            int resistance50 = ConvertUtils.bytes2Int(value[24], value[23]);
            BleScaleData scaleData = buildData(weight, System.currentTimeMillis(), resistance50, 0, false);
            ScaleMeasuredBean measuredBean = buildBean(scaleData, mUser);

            mCallback.onGetData(measuredBean);
            changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
        } else {
            // Unstable frames report only a live weight, with 0 as the second weight.
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(DecoderConst.STATE_REAL_TIME);
        }
    }

    /**
     * Stores the unit in the shared config so that handleData stops advertising once the scale
     * matches it. Categories other than 121 return false.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean setupUnit(int unit) {
        if (mScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(unit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
            // The stop must come first: startAdvertise returns true without restarting while a
            // broadcast is running, so the new unit would otherwise never be sent.
            stopAdvertise();
            return startAdvertise(unit);
        }
        return false;
    }

    /**
     * A broadcast scale has no characteristics: a frame handed in here is an advertisement.
     */
    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data != null) handleData(data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        decode(uuid, data);
    }

    @Override
    public void endAutomation() {
        // Ending automation only stops advertising; nothing else is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) stopAdvertise();
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
        // Broadcast scales cannot receive data, so the levels are only logged.
        QNLogUtils.log("BroadcastDecoderImpl", "广播秤不接收数据");
    }

    /**
     * This decoder does not support light time, so the call always returns false.
     */
    public boolean setupLightTime(@IntRange(from = 10, to = 20) int time) {
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean startAdvertise(int unit) {
        // A running broadcast is not restarted, even when the requested unit is different.
        if (advertising) {
            return true;
        }
        int broadcastUnit = UnitTransform.toBroadcastUnit(unit);
        String mac = mScale.getMac();
        // The scale's model id is sent as the user group.
        String userGroup = mScale.getModelId();
        advertising = QNAdvertiseManager.getInstance(advertiseCallback).advertise(context, mac, userGroup, broadcastUnit);
        QNLogUtils.log("BroadcastDecoderImpl", "setupScaleConfig--advertise:" + advertising);
        return advertising;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean stopAdvertise() {
        if (!advertising) {
            QNLogUtils.log("BroadcastDecoderImpl", "stopAdvertise时，已经不在发送广播");
            return true;
        }
        boolean result = QNAdvertiseManager.getInstance(advertiseCallback).stop(context);
        // If the stop fails the flag stays true, so a later call tries again.
        advertising = !result;
        QNLogUtils.log("BroadcastDecoderImpl", "stopAdvertise:" + result);
        return result;
    }

}
