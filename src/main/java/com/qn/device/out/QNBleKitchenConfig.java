/*
 * Holds kitchen scale settings in plain mutable fields; each getter returns what its setter last
 * stored. Unit starts as the gram unit of QNUnit, and peel and standby time start as false and
 * zero.
 */
package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * 厨房秤设置，由 setBleKitchenDeviceConfig 交给 KitchenConfigManager；其内容由厨房秤的命令决定。
 */
public class QNBleKitchenConfig {
    /** 是否去皮 */
    private boolean isPeel;
    /** 重量单位，QNUnit 的厨房秤单位 */
    private int unit = QNUnit.WEIGHT_UNIT_G;
    /** 待机时间（分钟），0 不设置 */
    private int standbyTime;

    public boolean isPeel() {
        return isPeel;
    }

    public void setPeel(boolean peel) {
        isPeel = peel;
    }

    public int getUnit() {
        return unit;
    }

    /**
     * No range check is made here, so any int is stored as given.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getStandbyTime() {
        return standbyTime;
    }

    public void setStandbyTime(int standbyTime) {
        this.standbyTime = standbyTime;
    }
}
