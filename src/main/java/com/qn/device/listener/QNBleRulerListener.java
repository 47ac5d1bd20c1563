package com.qn.device.listener;

import com.qn.device.out.QNBleRulerDevice;

/**
 * 围度尺回调，交给 RulerReceiver（com.qn.device.receiver）；QNBleApi 只把它传下去，
 * 回调方法由 RulerReceiver 的调用决定。
 */
public interface QNBleRulerListener {

    void onConnecting(QNBleRulerDevice device);

    void onConnected(QNBleRulerDevice device);

    void onDisconnecting(QNBleRulerDevice device);

    void onDisconnected(QNBleRulerDevice device);

    /**
     * 拉尺过程中的实时长度
     *
     * @param length 长度，单位见 unit
     * @param unit   QNUnit.HEIGHT_UNIT_CM 或 QNUnit.HEIGHT_UNIT_INCH，尺子当前的单位
     */
    void onGetReceiveRealTimeData(QNBleRulerDevice device, double length, int unit);

    /**
     * 按下尺子确认键后的长度
     *
     * @param length 长度，单位见 unit
     * @param unit   QNUnit.HEIGHT_UNIT_CM 或 QNUnit.HEIGHT_UNIT_INCH
     */
    void onGetReceiveResultData(QNBleRulerDevice device, double length, int unit);
}
