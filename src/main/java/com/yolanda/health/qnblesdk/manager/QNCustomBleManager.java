package com.yolanda.health.qnblesdk.manager;

import com.qn.device.listener.QNResultCallback;

/**
 * Holds the callback of a firmware upgrade in progress, so that the connection receivers can fail
 * it when the link drops.
 */
public class QNCustomBleManager {

    private static final QNCustomBleManager INSTANCE = new QNCustomBleManager();

    private QNResultCallback dfuCallback;

    private QNCustomBleManager() {
    }

    public static QNCustomBleManager getInstance() {
        return INSTANCE;
    }

    public QNResultCallback getDfuCallback() {
        return dfuCallback;
    }

    public void setDfuCallback(QNResultCallback dfuCallback) {
        this.dfuCallback = dfuCallback;
    }
}
