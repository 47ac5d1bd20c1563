/*
 * A single switch that is on by default; QNUser.isIndicateDis reads it and also treats a missing
 * config as on.
 */
package com.qn.device.out;

/**
 * 秤端显示哪些指标的配置，随 QNUser 交给秤（buildUser 的最后一个参数，可为 null）。
 */
public class QNIndicateConfig {
    /** 是否在秤端显示指标 */
    private boolean showIndicator = true;

    public boolean isShowIndicator() {
        return showIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }
}
