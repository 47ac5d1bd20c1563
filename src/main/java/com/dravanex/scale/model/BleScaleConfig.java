/*
 * Holds three integer scale settings (weight unit, height unit and voice setting) and carries them
 * through an Android Parcel. writeToParcel writes the fields as three ints, and the Parcel
 * constructor, reached through CREATOR, reads them back into a new instance.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ble configuration
 */
public class BleScaleConfig implements Parcelable {
    /**
     * writeToParcel and the Parcel constructor must handle every field in the same order.
     */
    private int scaleUnit;
    private int heightUnit;
    private int voiceSet;
    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getVoiceSet() {
        return voiceSet;
    }

    public void setVoiceSet(int voiceSet) {
        this.voiceSet = voiceSet;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored; each field becomes one int, so for example 1, 2 and 3
        // come back as 1, 2 and 3.
        dest.writeInt(this.scaleUnit);
        dest.writeInt(this.heightUnit);
        dest.writeInt(this.voiceSet);
    }

    /**
     * Leaves all three settings at 0 until the setters run.
     */
    public BleScaleConfig() {
    }

    protected BleScaleConfig(Parcel in) {
        this.scaleUnit = in.readInt();
        this.heightUnit = in.readInt();
        this.voiceSet = in.readInt();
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
            // Returns an array of nulls that the Parcel fills element by element.
            return new BleScaleConfig[size];
        }
    };
}
