/*
 * Carries a scale unit as a Parcelable so that it can travel in intents. Only scaleUnit is written
 * and read, so writeToParcel and the Parcel constructor must keep the same field order if fields
 * are added. CREATOR rebuilds instances through the protected Parcel constructor, and the public
 * no-argument constructor leaves the unit at 0.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Des:         秤的配置
 *
 */

public class BleScaleConfig implements Parcelable {
    private int scaleUnit; //秤的单位

    public int getScaleUnit() {
        return scaleUnit;
    }

    /**
     * 设置体脂秤的单位
     */
    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public static final Creator<BleScaleConfig> CREATOR = new Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel in) {
            return new BleScaleConfig(in);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };

    public BleScaleConfig(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scaleUnit);
    }

    protected BleScaleConfig(Parcel in) {
        scaleUnit = in.readInt();
    }
}
