package com.qn.device.listener;

/**
 * 接口调用结果回调，code 与 msg 来自 CheckStatus。
 */
public interface QNResultCallback {
    void onResult(int code, String msg);
}
