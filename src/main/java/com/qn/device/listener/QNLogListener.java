package com.qn.device.listener;

/**
 * SDK 日志回调，经 QNExternalLogManager 转给应用。
 */
public interface QNLogListener {
    void onLog(String log);
}
