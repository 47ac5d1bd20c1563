/*
 * Holds three unit choices for the band display, each an int flag where 0 is the metric or 24-hour
 * option and 1 the imperial or 12-hour one. A new instance therefore means km, kg and 24-hour
 * time. Values are unchecked, so numbers other than 0 and 1 are stored and parcelled as given.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Units the band shows (2002).
 */
public class WristUnit implements Parcelable {

    /**
     * 0 km, 1 mile
     */
    private int distanceUnit;

    /**
     * 0 kg, 1 lb
     */
    private int weightUnit;

    /**
     * 0 24-hour, 1 12-hour
     */
    private int timeFormat;

    public WristUnit() {
    }

    public int getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(int distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    /**
     * Reads distance unit, weight unit and time format in the order writeToParcel writes them. All
     * three are ints, so a change in order goes unnoticed and swaps the settings.
     */
    protected WristUnit(Parcel in) {
        this.distanceUnit = in.readInt();
        this.weightUnit = in.readInt();
        this.timeFormat = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.distanceUnit);
        dest.writeInt(this.weightUnit);
        dest.writeInt(this.timeFormat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WristUnit> CREATOR = new Creator<WristUnit>() {
        @Override
        public WristUnit createFromParcel(Parcel in) {
            return new WristUnit(in);
        }

        @Override
        public WristUnit[] newArray(int size) {
            return new WristUnit[size];
        }
    };
}
