/*
 * Holds a scale's category, BLE and firmware versions and unit as plain mutable fields; the
 * category starts at 10 and the unit at 1, while both versions stay 0 until set.
 */
package com.dravanex.scale.model;

public class ScaleInfo {
    private int scaleCategory = 10;
    private int bleVersion;
    private int scaleVersion;
    private int scaleUnit = 1;

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
