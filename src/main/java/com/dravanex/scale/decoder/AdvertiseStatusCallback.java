/*
 * Two parameterless notifications, so a failure reaches the receiver without any error code.
 */
package com.dravanex.scale.decoder;

/**
 * 手机发送广播（增强广播）的启动结果回调
 */
public interface AdvertiseStatusCallback {

    void onStartSuccess();

    void onStartFailure();
}
