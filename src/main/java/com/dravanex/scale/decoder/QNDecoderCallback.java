package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScaleData;

import java.util.List;

public interface QNDecoderCallback {

    /**
     * 请求发送数据给秤
     *
     * @param scaleData -
     */
    void onWriteScaleData(byte[] scaleData);

    /**
     * 请求发送数据给设备
     *
     * @param data -
     */
    void onWriteBleData(byte[] data);

    /**
     * 请求写入体脂数据
     *
     * @param modelData -
     */
    void onWriteModelData(byte[] modelData);

    /**
     * 回调实时体重
     *
     * @param weight -
     */
    void onGetRealTimeWeight(double weight);

    /**
     * 测量到数据
     *
     * @param scaleData -
     */
    void onGetData(BleScaleData scaleData);

    /**
     * 获取到存储数据
     *
     * @param list -
     */
    void onGetStoreData(List<BleScaleData> list);

    /**
     * @param measuredData -
     */
    void onNeedSetFatAndBmiLevel(BleScaleData measuredData);

    /**
     * Decides when the time command goes out: false sends it after a type 18 frame, true only on a
     * type 20 frame.
     */
    boolean isHoltek();


    void onMeasureStateChange(int state);

    /**
     * Requested 100 ms after a type 18 frame from scale type 32.
     */
    void readBattery();

    void onGetBatteryInfo(int battery);
}
