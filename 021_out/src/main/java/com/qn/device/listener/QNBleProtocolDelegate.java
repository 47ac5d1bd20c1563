package com.qn.device.listener;

/**
 * 应用自己收发蓝牙数据时交给 QNBleProtocolHandler 的代理；QNBleApi 只把它传下去。
 */
public interface QNBleProtocolDelegate {
}
