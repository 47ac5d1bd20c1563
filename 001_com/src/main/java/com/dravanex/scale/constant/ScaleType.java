package com.dravanex.scale.constant;

/**
 * 体脂秤类型
 */
public interface ScaleType {
    /**
     * 错误返回type
     */
    int SCALE_ERROR_COMPANY = -1;

    /**
     * 默认ble
     */
    int SCALE_BLE_DEFAULT = 100;

    /**
     * 双模同步ble 2.0
     */
    int SCALE_BLE_DOUBLE = 130;

    /**
     * 双模异步ble/wifi
     */
    int SCALE_BROADCAST_SINGLE = 120;

    /**
     * 双模异步ble/wifi
     */
    int SCALE_BROADCAST_DOUBLE = 121;

    /**
     * ok秤类型
     */
    int SCALE_BROADCAST_SINGLE_OKOK = 122;

    /**
     * foodiet秤类型
     */
    int SCALE_BROADCAST_SINGLE_FOODIET = 123;

    /**
     * 双模同步ble 3.0
     */
    int SCALE_BLE_DOUBLE_WSP = 131;

}
