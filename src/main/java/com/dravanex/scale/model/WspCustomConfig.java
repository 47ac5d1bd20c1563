/*
 * Holds two on/off options for a WSP scale and carries them across Android Parcel boundaries.
 * writeToParcel stores each flag as one byte (1 or 0). The Parcel constructor reads the bytes back
 * in the same order, so the two methods must change together.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WSP秤的用户自定义设置：是否关闭测脂、设置是否长期有效。
 */
public class WspCustomConfig implements Parcelable {

    /**
     * 是否关闭测脂
     */
    private boolean closeMeasureFat;

    /**
     * 设置是否长期有效(false 时只对本次连接有效)
     */
    private boolean effectDurable;

    public WspCustomConfig() {
    }

    /**
     * Reads closeMeasureFat first, then effectDurable. Any nonzero byte counts as true, so a byte
     * of 2 still unparcels as true.
     */
    protected WspCustomConfig(Parcel in) {
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. Swapping these two lines would
        // exchange the flags when the object is read back.
        dest.writeByte((byte) (closeMeasureFat ? 1 : 0));
        dest.writeByte((byte) (effectDurable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WspCustomConfig> CREATOR = new Creator<WspCustomConfig>() {
        @Override
        public WspCustomConfig createFromParcel(Parcel in) {
            return new WspCustomConfig(in);
        }

        @Override
        public WspCustomConfig[] newArray(int size) {
            return new WspCustomConfig[size];
        }
    };

    @Override
    public String toString() {
        return "WspCustomConfig{closeMeasureFat=" + closeMeasureFat + ", effectDurable=" + effectDurable
                + '}';
    }
}
