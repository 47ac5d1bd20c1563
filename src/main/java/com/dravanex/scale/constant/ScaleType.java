/*
 * Integer codes for each supported scale type. -1 marks a device that could not be recognised, and
 * 1 is the old protocol. 100 and 101 plus 127 to 135 are SCALE_BLE_ connection types, and 120 to
 * 126 are SCALE_BROADCAST_ types. Every value is distinct, so a code maps to one type. The fields
 * are not in numeric order.
 */
package com.dravanex.scale.constant;

/**
 * 目前支持的各种设备类型，
 * 无法识别的设备会标记为{@link ScaleType#SCALE_ERROR_COMPANY}
 */

public interface ScaleType {
    /**
     * 扫描到的设备无法识别时标记
     */
    int SCALE_ERROR_COMPANY = -1;


    /**
     * YOLANDA旧版协议
     */
    int YOLANDA_BLE_OLD = 1;


    /**
     * 默认连接版
     */
    int SCALE_BLE_DEFAULT = 100;

    /**
     * 连接版食物秤
     */
    int SCALE_BLE_FOODIET = 101;

    /**
     * 新版双脚WSP秤
     */
    int SCALE_BLE_NEW_DOUBLE_WSP = 132;

    /**
     * 新版双脚WSP秤（浴室秤）
     */
    int SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM = 133;


    /**
     * 双脚秤
     */
    int SCALE_BLE_DOUBLE = 130;

    /**
     * 双脚WSP秤
     */
    int SCALE_BLE_DOUBLE_WSP = 131;

    /**
     * 八电极VA秤
     */
    int SCALE_BLE_VA_EIGHT = 134;


    /**
     * 孕妇秤
     */
    int SCALE_BLE_PREGNANT = 135;


    /**
     * 八电极秤
     */
    int SCALE_BLE_EIGHT_ELECTRODES = 127;

    /**
     * VA秤（TN）
     */
    int SCALE_BLE_VA_TN = 129;

    /**
     * 128 sits between SCALE_BLE_EIGHT_ELECTRODES (127) and its TN variant SCALE_BLE_VA_TN (129).
     */
    int SCALE_BLE_VA = 128;

    /**
     * 广播秤（单）
     */
    int SCALE_BROADCAST_SINGLE = 120;

    /**
     * 广播秤（双）
     */
    int SCALE_BROADCAST_DOUBLE = 121;


    /**
     * OKOK广播协议
     */
    int SCALE_BROADCAST_SINGLE_OKOK = 122;

    /**
     * 广播食物秤
     */
    int SCALE_BROADCAST_SINGLE_FOODIET = 123;

    /**
     * 广播秤 QS1
     */
    int SCALE_BROADCAST_DOUBLE_QS1 = 124;

    /**
     * 广播食物秤（双）
     */
    int SCALE_BROADCAST_DOUBLE_FOODIET = 125;

    /**
     * 广播秤 QN_HS
     */
    int SCALE_BROADCAST_QN_HS = 126;
}
