package com.yolanda.health.qnblesdk.listener;

import com.dravanex.wrist.model.WristDevice;

/**
 * State changes of the connected band, as WristStatusReceiver reports them.
 */
public interface QNBleConnectionChangeListener {
    void onDeviceStateChange(WristDevice device, int state);
}
