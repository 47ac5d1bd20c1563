/*
 * Holds the heart-rate mode and measuring interval, both parcelled as ints. setHeartModel sends
 * each as one byte, so only the interval's low byte reaches the band.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Heart-rate measuring mode (2018).
 */
public class WristHeartModel implements Parcelable {

    /**
     * 0 off, 1 automatic at the interval, 2 continuous
     */
    private int mode;

    /**
     * minutes between automatic measurements
     */
    private int interval;

    public WristHeartModel() {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * The interval is kept whatever the mode is, and setHeartModel sends it even with mode 0.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Reads the mode first, then the interval, matching writeToParcel.
     */
    protected WristHeartModel(Parcel in) {
        this.mode = in.readInt();
        this.interval = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeInt(this.interval);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds the model through this field.
     */
    public static final Creator<WristHeartModel> CREATOR = new Creator<WristHeartModel>() {
        @Override
        public WristHeartModel createFromParcel(Parcel in) {
            return new WristHeartModel(in);
        }

        @Override
        public WristHeartModel[] newArray(int size) {
            return new WristHeartModel[size];
        }
    };
}
