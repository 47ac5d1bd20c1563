/*
 * Adds one registration callback to QNScaleDataListener, so an implementer provides thirteen
 * methods in all.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * 用户秤的数据回调：除测量数据外，还有注册用户的结果（用户带上秤分配的编号）。
 */
public interface QNUserScaleDataListener extends QNScaleDataListener {
    void registerUserComplete(QNBleDevice device, QNUser user);
}
