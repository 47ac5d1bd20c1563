/*
 * Holds the SDK configuration in an eagerly built singleton: setQNConfig replaces the stored
 * object and getQNConfig hands back that same reference, with no locking or null check.
 */
package com.qn.device.config;

import com.qn.device.out.QNConfig;

/**
 * 保存 SDK 的配置（QNConfig）。QNBleApi 创建时放入一份默认配置，之前取到的是 null。
 */
public class QNConfigManager {

    private static final QNConfigManager INSTANCE = new QNConfigManager();

    private QNConfig qnConfig;

    private QNConfigManager() {
    }

    public static QNConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getQNConfig() {
        return qnConfig;
    }

    public void setQNConfig(QNConfig qnConfig) {
        this.qnConfig = qnConfig;
    }
}
