/*
 * Holds three boolean settings for a VA scale user and passes them between components as a
 * Parcelable. Each flag is written as one byte, so the Parcel form is exactly three bytes:
 * closeMeasureFat, effectDurable, then babyMeasure. The Parcel constructor must read them back in
 * that same order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户管理秤(VA)的用户自定义设置：是否关闭测脂、设置是否长期有效、是否开启抱婴模式。
 */
public class VaCustomConfig implements Parcelable {

    /**
     * 是否关闭测脂
     */
    private boolean closeMeasureFat;

    /**
     * 设置是否长期有效(false 时只对本次连接有效)
     */
    private boolean effectDurable;

    /**
     * 是否开启抱婴测量
     */
    private boolean babyMeasure;

    public VaCustomConfig() {
    }

    protected VaCustomConfig(Parcel in) {
        // Any non-zero byte reads as true. A default-constructed instance has all three flags
        // false.
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
        babyMeasure = in.readByte() != 0;
    }

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isEffectDurable() {
        return effectDurable;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    public boolean isBabyMeasure() {
        return babyMeasure;
    }

    public void setBabyMeasure(boolean babyMeasure) {
        this.babyMeasure = babyMeasure;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay identical to the reads in the Parcel constructor, or two flags
        // would silently trade values.
        dest.writeByte((byte) (closeMeasureFat ? 1 : 0));
        dest.writeByte((byte) (effectDurable ? 1 : 0));
        dest.writeByte((byte) (babyMeasure ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readParcelable finds this field through the class loader when it rebuilds a nested instance,
     * such as the one BleUser reads from its Parcel.
     */
    public static final Creator<VaCustomConfig> CREATOR = new Creator<VaCustomConfig>() {
        @Override
        public VaCustomConfig createFromParcel(Parcel in) {
            return new VaCustomConfig(in);
        }

        @Override
        public VaCustomConfig[] newArray(int size) {
            return new VaCustomConfig[size];
        }
    };

    @Override
    public String toString() {
        return "VaCustomConfig{closeMeasureFat=" + closeMeasureFat + ", effectDurable=" + effectDurable
                + ", babyMeasure=" + babyMeasure + '}';
    }
}
