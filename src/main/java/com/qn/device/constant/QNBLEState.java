package com.qn.device.constant;

/**
 * 系统蓝牙状态。getCurSystemBleState 返回其 ordinal()，所以顺序即状态码：0 未知，1 不支持，2 未授权，3 关闭，4 打开。
 */
public enum QNBLEState {
    Unknown,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
