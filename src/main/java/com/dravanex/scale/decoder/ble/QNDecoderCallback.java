package com.dravanex.scale.decoder.ble;

import androidx.annotation.Nullable;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

/**
 * 测量结果相关回调
 */
public interface QNDecoderCallback extends MeasureCallback {

    /**
     * 脂肪等级和BMI等级建议过程
     *
     * @param isMeasureFatAndBmi true 根据协议计算脂肪和BMI  否则需要使用者计算脂肪和BMI
     */
    boolean setMeasureFatMode(@Nullable Boolean isMeasureFatAndBmi);

    /**
     * Not reported by any code here; the BLE layer's setHoltek() is a separate callback.
     */
    boolean isHoltek();

    boolean isSupportReadBattery();

    /**
     * The metal decoder passes complete command frames built by CmdBuilder.buildCmd, ready to
     * write as they are.
     */
    void onWriteScaleData(UUID uuid, byte[] bytes);

    void onWriteBleData(UUID uuid, byte[] bytes);


    void onWriteModelData(UUID uuid, byte[] bytes);


    /**
     * 脂肪等级和BMI等级建议
     */
    void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data);

    void readBattery(UUID uuid);

    void onGetBatteryInfo(int battery);

    /**
     * 是否是心率称
     */
    void isHeartRateScale(boolean isHaveGetHeart);


    void getWriteScaleModel(String hardwareVersion, String softwareVersion);

    void writeScaleModelSuccess();

    /**
     * The metal decoder calls this at most once per weighing, after 1500 ms with no new real-time
     * frame and a non-zero weight.
     */
    void getStableWeightData(double weight);

    void getScaleInfo(int battery, int scaleType);

    void onEndAutomation(int scaleType);

    void readSn();

    void onGetSn(String sn);

    /**
     * 上报测量数据， 未计算脂肪和BMI
     */
    void onGetDataNoCalc(ScaleMeasuredBean scaleData);

}
