package com.dravanex.scale.broadcast;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BroadcastConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.DecoderListener;
import com.dravanex.scale.decoder.unit.UnitConverter;
import com.dravanex.scale.measure.broadcast.BroadcastAdvertiser;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

/**
 * Decodes advertisement frames from broadcast scales. For category 22 it also advertises the
 * configured unit back to the scale until the scale reports that unit.
 */
public class BroadcastDecoderImpl extends BaseDecoder {

    private int lastFrameId;
    private boolean advertising;
    private Context context;
    private ScaleInfo scaleInfo;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertising = true;
            QNLogUtils.log("BroadcastDecoderImpl", "AdvertiseCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            // The advertising flag may already be true from startAdvertise's result, so this stop
            // clears it and a later frame can start again.
            super.onStartFailure(errorCode);
            stopAdvertise();
            QNLogUtils.logAndWrite("BroadcastDecoderImpl", "AdvertiseCallback--onStartFailure:" + errorCode);
        }
    };

    public BroadcastDecoderImpl(Context context, BleScale scale, BleUser user, DecoderListener listener) {
        super(scale, user, listener);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    public void handleData(byte[] value) {
        // Frames shorter than 31 bytes are ignored, because the highest index read below is 30.
        if (value.length < 31) {
            return;
        }

        // byte 20: bit 0 is the stable flag, bits 1-2 the broadcast unit
        boolean isStabilized = (value[20] & 1) == 1;
        int unit = (value[20] >> 1) & 3;
        // A raw unit of 0 is treated as kg, so UnitConverter never receives 0.
        unit = unit == 0 ? BroadcastConst.UNIT_KG_BROADCAST : unit;
        bleVersion = value[25];
        scaleInfo.setBleVersion(bleVersion);
        scaleVersion = value[26];
        scaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener infoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        // The listener fires only when the unit changes, not on every repeated frame.
        if (infoListener != null && scaleInfo != null && scaleInfo.getScaleUnit() != UnitConverter.toScaleUnit(unit)) {
            scaleInfo.setScaleUnit(UnitConverter.toScaleUnit(unit));
            infoListener.onScaleInfo(scaleInfo);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // Once the scale shows the configured unit, advertising stops. Until then a category
            // 22 scale keeps receiving the unit. Other categories are never advertised to.
            if (UnitConverter.toBroadcastUnit(scaleConfig.getScaleUnit()) == unit) {
                stopAdvertise();
            } else if (scale.getScaleCategory() == 22 && !advertising) {
                startAdvertise(scaleConfig.getScaleUnit());
            }
        }

        double weight = decodeWeight(ConvertUtils.bytes2Int(value[22], value[21]), BroadcastConst.BROADCAST_WEIGHT_RATIO);

        if (isStabilized) {
            // the same frame id is broadcast repeatedly, report it only once
            int frameId = ConvertUtils.bytes2Int(value[29], value[30]);
            if (lastFrameId == frameId) {
                return;
            }
            lastFrameId = frameId;
            // Resistance comes from bytes 23-24 and is read only on stable frames.
            int resistance50 = ConvertUtils.bytes2Int(value[24], value[23]);
            ScaleMeasuredBean scaleMeasuredBean = buildData(weight, System.currentTimeMillis(), resistance50, 0, false);
            ScaleMeasuredBean measuredBean = buildMeasuredBean(scaleMeasuredBean, user);

            listener.onGetData(measuredBean);
            changeState(DecoderConst.STATE_MEASURE_COMPLETED);
        } else {
            // Unstable frames report only a live weight, with 0 for the second weight, and never
            // reach onGetData.
            listener.onGetRealTimeWeight(weight, 0);
            changeState(DecoderConst.STATE_REAL_TIME);
        }
    }

    /**
     * Stores the unit in the shared config so that handleData stops advertising once the scale
     * matches it. Categories other than 22 return false.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean setupUnit(int unit) {
        if (scale.getScaleCategory() == 22) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(unit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
            return startAdvertise(unit);
        }
        return false;
    }

    @Override
    public boolean setupLightTime(@IntRange(from = 10, to = 20) int time) {
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean startAdvertise(int unit) {
        if (advertising) {
            return true;
        }
        int broadcastUnit = UnitConverter.toBroadcastUnit(unit);
        String mac = scale.getMac();
        String userGroup = scale.getModelId();
        boolean result = BroadcastAdvertiser.getInstance().startAdvertise(context, mac, userGroup, broadcastUnit, advertiseCallback);
        advertising = result;
        QNLogUtils.log("BroadcastDecoderImpl", "setupScaleConfig--advertise:" + advertising);
        return advertising;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean stopAdvertise() {
        if (!advertising) {
            QNLogUtils.log("BroadcastDecoderImpl", "stopAdvertise时，已经不在发送广播");
            return true;
        }
        boolean result = BroadcastAdvertiser.getInstance().stopAdvertise(context, advertiseCallback);
        advertising = !result;
        QNLogUtils.log("BroadcastDecoderImpl", "stopAdvertise:" + result);
        return result;
    }

}
