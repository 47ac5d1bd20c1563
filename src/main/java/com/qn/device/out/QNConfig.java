/*
 * A plain mutable settings object: units default to kilograms and centimetres, the flags to false
 * and the duration to 0. Each setter stores its value unchanged, with no range or constant check.
 * Changes take effect wherever the object returned by QNBleApi.getConfig() is read next.
 */
package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * SDK 配置：体重与身高的显示单位、扫描是否检查定位、扫描时长与回调方式、广播秤是否开启手机增强广播。
 * 通过 QNBleApi.getConfig() 取得并修改。
 */
public class QNConfig {
    /** 体重单位，QNUnit.WEIGHT_UNIT_* */
    private int unit = QNUnit.WEIGHT_UNIT_KG;
    /** 身高单位，QNUnit.HEIGHT_UNIT_* */
    private int heightUnit = QNUnit.HEIGHT_UNIT_CM;
    /** 扫描时不检查定位服务 */
    private boolean notCheckGPS;
    /** 连接广播秤时由手机发出增强广播 */
    private boolean enhanceBleBroadcast;
    /** 扫描持续时间（毫秒），不为 0 时至少 3000；0 表示不自动停止扫描 */
    private int duration;
    /** 扫描时同一设备的每次广播都回调 */
    private boolean allowDuplicates;
    /** 扫描时只回调亮屏的设备 */
    private boolean onlyScreenOn;

    public int getUnit() {
        return unit;
    }

    /**
     * Meant for a QNUnit weight constant, but any int is kept as it is.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    /**
     * Meant for a QNUnit height constant, but any int is kept as it is.
     */
    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    /**
     * Defaults to false, so the location check is not skipped unless the app sets this.
     */
    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Stored unchanged: a value such as 1000 is not raised to 3000 here, and negative values are
     * kept too.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Defaults to false, so a device is not reported again on each broadcast unless this is set.
     */
    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }
}
