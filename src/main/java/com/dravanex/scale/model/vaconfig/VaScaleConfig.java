/*
 * Holds the buzzer setting for a VA scale and parcels it as one int, the Buzzer ordinal. A new
 * instance starts at NO_SET.
 */
package com.dravanex.scale.model.vaconfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户管理秤(VA)秤端设置，随用户一起下发给秤。
 */
public class VaScaleConfig implements Parcelable {

    /**
     * 蜂鸣器设置，默认不设置
     */
    private Buzzer buzzerSetting = Buzzer.NO_SET;

    public VaScaleConfig() {
    }

    protected VaScaleConfig(Parcel in) {
        // An int outside the range of Buzzer.values() throws ArrayIndexOutOfBoundsException. With
        // the current declaration order, 1 reads back as ENABLE.
        buzzerSetting = Buzzer.values()[in.readInt()];
    }

    public Buzzer getBuzzerSetting() {
        return buzzerSetting;
    }

    public void setBuzzerSetting(Buzzer buzzerSetting) {
        this.buzzerSetting = buzzerSetting;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null buzzerSetting, which the setter accepts, throws NullPointerException here.
        dest.writeInt(buzzerSetting.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VaScaleConfig> CREATOR = new Creator<VaScaleConfig>() {
        @Override
        public VaScaleConfig createFromParcel(Parcel in) {
            return new VaScaleConfig(in);
        }

        @Override
        public VaScaleConfig[] newArray(int size) {
            return new VaScaleConfig[size];
        }
    };

    @Override
    public String toString() {
        return "VaScaleConfig{buzzerSetting=" + buzzerSetting + '}';
    }
}
