/*
 * Four abstract scan callbacks with no default bodies: one for each found device, scan start, scan
 * stop and scan failure.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 扫描回调，由扫描广播接收者（DeviceDiscoveryReceiver）调用。
 */
public interface QNBleDeviceDiscoveryListener {
    void onDeviceDiscover(QNBleDevice device);

    void onStartScan();

    void onStopScan();

    void onScanFail(int code);
}
