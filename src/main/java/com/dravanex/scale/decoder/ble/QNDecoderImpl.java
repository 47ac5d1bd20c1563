package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.QNDecoderCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The ordinary scale's decoder as the measuring service uses it. The frames are decoded by
 * {@link com.dravanex.scale.decoder.QNDecoderImpl}, the one decoder of this protocol; this class
 * hands it the frames and passes its results on as ScaleMeasuredBeans for this scale and user,
 * and its writes with the characteristic the frame came on.
 */
public class QNDecoderImpl extends MeasureDecoder {

    protected final com.dravanex.scale.decoder.QNDecoderImpl decoder;
    protected final com.dravanex.scale.decoder.ble.QNDecoderCallback callback;
    private UUID lastUuid;

    public QNDecoderImpl(BleScale scale, BleUser user, com.dravanex.scale.decoder.ble.QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        this.decoder = createDecoder(new FrameCallback());
        decoder.setBleUser(user);
        decoder.setCurDevMac(scale.getMac());
    }

    /**
     * The frame decoder this class drives.
     */
    protected com.dravanex.scale.decoder.QNDecoderImpl createDecoder(QNDecoderCallback frameCallback) {
        return new com.dravanex.scale.decoder.QNDecoderImpl(frameCallback);
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        lastUuid = uuid;
        decoder.decode(uuid, data);
    }

    @Override
    public void endAutomation() {
        callback.onEndAutomation(mScale.getScaleCategory());
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
        lastUuid = uuid;
        decoder.sendFatAndBmiLevel(fat, fatLevel, bmi, bmiLevel);
    }

    /**
     * The decoder's data with this scale's address and algorithm, for this user.
     */
    private ScaleMeasuredBean toBean(BleScaleData data) {
        data.setMac(mScale.getMac());
        data.setMethod(mScale.getAlgorithm());
        ScaleMeasuredBean bean = buildBean(data, mUser);
        bean.setBleScaleVersion(decoder.getScaleVersion());
        return bean;
    }

    private class FrameCallback implements QNDecoderCallback {

        @Override
        public void onWriteScaleData(byte[] scaleData) {
            callback.onWriteScaleData(lastUuid, scaleData);
        }

        @Override
        public void onWriteBleData(byte[] data) {
            callback.onWriteBleData(lastUuid, data);
        }

        @Override
        public void onWriteModelData(byte[] modelData) {
            callback.onWriteModelData(lastUuid, modelData);
        }

        @Override
        public void onGetRealTimeWeight(double weight) {
            callback.onGetRealTimeWeight(weight, 0);
        }

        @Override
        public void onGetData(BleScaleData scaleData) {
            callback.onGetData(toBean(scaleData));
        }

        @Override
        public void onGetStoreData(List<BleScaleData> list) {
            // An ArrayList, as the presenter puts it in an Intent as it is.
            ArrayList<ScaleMeasuredBean> beans = new ArrayList<>();
            for (BleScaleData data : list) {
                beans.add(toBean(data));
            }
            callback.onGetStoreData(beans);
        }

        @Override
        public void onNeedSetFatAndBmiLevel(BleScaleData measuredData) {
            callback.onNeedSetFatAndBmiLevel(lastUuid, toBean(measuredData));
        }

        @Override
        public boolean isHoltek() {
            return callback.isHoltek();
        }

        @Override
        public void onMeasureStateChange(int state) {
            changeMeasureState(state);
        }

        @Override
        public void readBattery() {
            callback.readBattery(lastUuid);
        }

        @Override
        public void onGetBatteryInfo(int battery) {
            callback.onGetBatteryInfo(battery);
        }
    }
}
