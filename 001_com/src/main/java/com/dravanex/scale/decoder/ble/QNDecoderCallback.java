/*
 * Extends MeasureCallback with the hooks a BLE decoder calls out to: writing command bytes to a
 * given UUID, requesting battery reads, and reporting battery level, heart rate support and scale
 * model results back.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

public interface QNDecoderCallback extends MeasureCallback {
    void onWriteScaleData(UUID uuid, byte[] data);

    void onWriteBleData(UUID uuid, byte[] data);

    void onWriteModelData(UUID uuid, byte[] data);

    void onNeedSetFatAndBmiLevel(UUID serviceUuid, ScaleMeasuredBean scaleMeasuredBean);

    void readBattery(UUID serviceUUID);

    //电量
    void onGetBatteryInfo(int percent);

    boolean isHoltek();

    //是否有心率
    void isHeartRateScale(boolean isHeartRate);

    //获取秤型号
    void getWriteScaleModel(String strMac, String internalModel);

    //型号写入成功
    void writeScaleModelSuccess();
}
