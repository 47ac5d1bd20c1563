/*
 * Subclasses supply decodeData, and decode forwards each non-null frame to it along with its
 * characteristic. endAutomation asks for the completed state directly. The fat and BMI levels are
 * only logged and are never written to the scale.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * 食物秤解码器父类：蓝牙厨房秤通知的数据由 decodeData 解析。
 */
public abstract class FoodietMeaureDecoder extends MeasureDecoder {

    public FoodietMeaureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    /**
     * @param uuid  通知数据的特征值
     * @param datas 一帧数据
     */
    public abstract void decodeData(UUID uuid, byte[] datas);

    @Override
    public void decode(UUID uuid, byte[] data) {
        // A null frame is dropped here, so data that arrives through decode is never null in
        // decodeData.
        if (data != null) decodeData(uuid, data);
    }

    @Override
    public void endAutomation() {
        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
    }

    /**
     * A kitchen scale shows no body fat.
     */
    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
        QNLogUtils.log("FoodietMeaureDecoder", "食物秤不显示脂肪和BMI");
    }
}
