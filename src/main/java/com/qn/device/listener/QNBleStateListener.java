/*
 * Single callback that delivers the system Bluetooth switch state as a QNBLEState value.
 */
package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

/**
 * 系统蓝牙开关状态回调。
 */
public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
