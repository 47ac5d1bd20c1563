package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

/**
 * 厨房秤回调，由 KitchenDataReceiver 调用。
 */
public interface QNBleKitchenDataListener {
    /**
     * @param weight     重量（g）
     * @param isPeel     是否去皮
     * @param isNegative 是否为负重
     * @param isOverload 是否超载
     */
    void onGetBleKitchenWeight(QNBleKitchenDevice device, double weight, boolean isPeel, boolean isNegative, boolean isOverload);

    /**
     * 每帧的状态
     *
     * @param isSteady         重量是否稳定
     * @param isSupportStandby 是否支持设置待机时间
     */
    void onBleKitchenStatus(QNBleKitchenDevice device, boolean isSteady, boolean isSupportStandby);

    /** 秤的单位（QNUnit 的厨房秤单位）：连接后的第一帧，以及每次变化 */
    void onBleKitchenUnitChange(QNBleKitchenDevice device, int unit);

    /** 连接状态，码同 com.dravanex.ble.EXTRA_CONNECTION_STATE */
    void onBleKitchenConnectState(QNBleKitchenDevice device, int state);

    void onBleKitchenError(QNBleKitchenDevice device, int errorCode);
}
