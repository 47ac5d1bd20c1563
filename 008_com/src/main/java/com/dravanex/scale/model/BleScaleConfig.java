package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ble configuration
 */
public class BleScaleConfig implements Parcelable {
    /**
     * The only field; writeToParcel and the Parcel constructor must handle any new field in the
     * same order.
     */
    private int scaleUnit;
    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.scaleUnit);
    }

    public BleScaleConfig() {
    }

    protected BleScaleConfig(Parcel in) {
        this.scaleUnit = in.readByte();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<BleScaleConfig> CREATOR = new Parcelable.Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel source) {
            return new BleScaleConfig(source);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };
}
