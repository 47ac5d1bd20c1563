/*
 * Twelve abstract callbacks with no default bodies. An implementer must provide each one,
 * including the bar-code methods, even if it reads only weights.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * 测量数据回调，由 DataEventReceiver 与 ScaleEventReceiver 调用。
 */
public interface QNScaleDataListener {
    /** 不稳定（实时）体重，kg */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    /** 测量完成的数据 */
    void onGetScaleData(QNBleDevice device, QNScaleData data);

    /** 秤上存储的数据 */
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    /** 电量百分比 */
    void onGetElectric(QNBleDevice device, int electric);

    /** 秤的测量状态 */
    void onScaleStateChange(QNBleDevice device, int status);

    /** 秤的事件（设置WiFi、注册用户、删除用户……的结果） */
    void onScaleEventChange(QNBleDevice device, int scaleEvent);

    void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel);

    void readSnComplete(QNBleDevice device, String sn);

    void onGetBleVer(QNBleDevice device, int bleVersion);

    /**
     * Unlike every other method here, the three bar-code callbacks take a mac string instead of a
     * QNBleDevice, so the implementer must match the device itself.
     */
    void onGetBarCode(String mac, String barCode);

    void onGetBarCodeGunState(String mac, boolean isConnected);

    void onGetBarCodeFail(String mac);
}
