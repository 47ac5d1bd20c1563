package com.qn.device.listener;

/**
 * 围度尺回调，交给 RulerReceiver（com.qn.device.receiver）；QNBleApi 只把它传下去，
 * 回调方法由 RulerReceiver 的调用决定。
 */
public interface QNBleRulerListener {
}
