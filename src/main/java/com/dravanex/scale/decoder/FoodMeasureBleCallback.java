package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * 蓝牙厨房秤（食物秤）解析回调，QNFoodDecoderImpl 调用。
 */
public interface FoodMeasureBleCallback extends MeasureCallback {

    /**
     * 秤的状态帧（0x10）
     *
     * @param isPeel           去皮状态
     * @param isNegative       负重状态
     * @param isOverload       超重状态
     * @param weight           重量（帧里的计数乘以分度值）
     * @param scaleVersion     秤的版本
     * @param isSteady         重量是否稳定
     * @param scanResult       QNFoodDecoderImpl 传 null
     * @param weightRadio      分度值，1 或 0.1
     * @param isSupportStandby 是否支持待机时间设置
     */
    void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight,
                          int scaleVersion, boolean isSteady, ScanResult scanResult, double weightRadio,
                          boolean isSupportStandby);

    /**
     * 秤端按键启动了去皮（0x15）
     */
    void onFetchIsStartPeel(boolean isStartPeel);

    /**
     * 写给秤的命令帧
     */
    void writBleData(byte[] data);
}
