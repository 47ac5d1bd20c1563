/*
 * Seven abstract callbacks: one for each connection stage, plus one for a connect error and one
 * for a scale state change. None has a default body, so a concrete implementer must provide every
 * one.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 连接状态回调，由连接广播接收者（BleEventReceiver）调用。
 */
public interface QNBleConnectionChangeListener {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);

    void onDeviceStateChange(QNBleDevice device, int scaleState);
}
