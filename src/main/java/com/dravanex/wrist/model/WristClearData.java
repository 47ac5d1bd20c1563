/*
 * Wraps the single clear type that clearData sends as one byte, and parcels it as one int.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the band clears (2014).
 */
public class WristClearData implements Parcelable {

    /**
     * 0 all settings, 1 alarms, 2 stored health data
     */
    private int type;

    /**
     * The type defaults to 0, the value the field comment lists as all settings.
     */
    public WristClearData() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Reads back the one int that writeToParcel writes.
     */
    protected WristClearData(Parcel in) {
        this.type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Android to unparcel this type.
     */
    public static final Creator<WristClearData> CREATOR = new Creator<WristClearData>() {
        @Override
        public WristClearData createFromParcel(Parcel in) {
            return new WristClearData(in);
        }

        @Override
        public WristClearData[] newArray(int size) {
            return new WristClearData[size];
        }
    };
}
