/*
 * Five firmware-upgrade callbacks, each given the device; onOTAFailed also receives an error code,
 * and onOTAProgress a progress value and a step.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 固件升级回调，由 OtaEventReceiver 与 QNBleApi 的 OtaListener 调用。
 */
public interface QNBleOTAListener {
    void onOTAStart(QNBleDevice device);

    void onOTAUpgrading(QNBleDevice device);

    void onOTACompleted(QNBleDevice device);

    void onOTAFailed(QNBleDevice device, int errorCode);

    void onOTAProgress(QNBleDevice device, int progress, int step);
}
