package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

/**
 * 应用自己管理蓝牙连接时的协议处理者：持有秤、用户、设备与应用的代理（buildProtocolHandler 建立）。
 */
public class QNBleProtocolHandler {
    private final BleScale bleScale;
    private final BleUser bleUser;
    private final QNBleDevice device;
    private final QNBleProtocolDelegate delegate;
    private final Context context;

    QNBleProtocolHandler(BleScale bleScale, BleUser bleUser, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.bleScale = bleScale;
        this.bleUser = bleUser;
        this.device = device;
        this.delegate = delegate;
        this.context = context.getApplicationContext();
    }
}
