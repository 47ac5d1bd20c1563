/*
 * Holds the heart-rate alert switch and its upper and lower limits, parcelled as a byte followed
 * by two ints. setHeartRemind sends the flag, max, then min, one byte each, so the limits arrive
 * unchanged only within 0-255.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Heart-rate alert (2019).
 */
public class WristHeartRemind implements Parcelable {

    /**
     * whether the alert is on
     */
    private boolean enable;

    /**
     * alert above this rate
     */
    private int max;

    /**
     * alert below this rate
     */
    private int min;

    /**
     * All fields start at 0 or off.
     */
    public WristHeartRemind() {
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /**
     * max is read before min, as written; swapping the reads would swap the limits.
     */
    protected WristHeartRemind(Parcel in) {
        this.enable = in.readByte() != 0;
        this.max = in.readInt();
        this.min = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as 1 or 0 in a byte.
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.max);
        dest.writeInt(this.min);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this field to recreate alerts.
     */
    public static final Creator<WristHeartRemind> CREATOR = new Creator<WristHeartRemind>() {
        @Override
        public WristHeartRemind createFromParcel(Parcel in) {
            return new WristHeartRemind(in);
        }

        @Override
        public WristHeartRemind[] newArray(int size) {
            return new WristHeartRemind[size];
        }
    };
}
