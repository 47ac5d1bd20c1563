package com.qn.device.listener;

/**
 * 应用自己收发蓝牙数据时交给 QNBleProtocolHandler 的代理；QNBleApi 只把它传下去。
 * The handler calls it for what goes to the scale; the app does it on its own link and hands what
 * it receives (notified, indicated or read) to QNBleProtocolHandler.onGetBleData.
 */
public interface QNBleProtocolDelegate {

    /**
     * 写数据到秤：write these bytes to the characteristic of the service.
     */
    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data);

    /**
     * 读取秤的数据：read the characteristic of the service.
     */
    void readCharacteristic(String serviceUUID, String characteristicUUID);
}
