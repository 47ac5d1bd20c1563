package com.qn.device.constant;

/**
 * 用户秤蜂鸣器设置：DEFAULT 不下发，CLOSE 关闭，OPEN 打开。
 */
public enum QNBuzzerMode {
    DEFAULT,
    CLOSE,
    OPEN
}
