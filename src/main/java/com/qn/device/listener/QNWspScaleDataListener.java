/*
 * Extends QNScaleDataListener with four WSP callbacks, sixteen abstract methods in all; restore
 * and location results arrive only as a boolean success flag.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * WiFi（WSP）秤的数据回调：除测量数据外，还有注册用户、恢复出厂、同步位置、读SN的结果。
 */
public interface QNWspScaleDataListener extends QNScaleDataListener {
    void wspRegisterUserComplete(QNBleDevice device, QNUser user);

    void wspRestoreFactorySettings(QNBleDevice device, boolean isSuccess);

    void wspLocationSyncStatus(QNBleDevice device, boolean isSuccess);

    void wspReadSnComplete(QNBleDevice device, String sn);
}
