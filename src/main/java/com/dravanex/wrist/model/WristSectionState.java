/*
 * Pairs a display section id with a shown/hidden flag and parcels it as an int followed by a byte.
 * A new instance has section 0 and is hidden. Nothing checks the id against the listed values.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the band's display sections, shown or hidden (2016).
 */
public class WristSectionState implements Parcelable {

    /**
     * section id: 1 time, 2 steps, 3 distance, 4 calories, 5 heart rate, 6 sleep
     */
    private int section;

    /**
     * whether the section is shown
     */
    private boolean enable;

    public WristSectionState() {
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Reads the section id first and then the flag, matching writeToParcel; any nonzero flag byte
     * counts as shown.
     */
    protected WristSectionState(Parcel in) {
        this.section = in.readInt();
        this.enable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written before the flag, and this order must stay in step with the parcel
        // constructor.
        dest.writeInt(this.section);
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the hook Android uses to rebuild this type from a parcel.
     */
    public static final Creator<WristSectionState> CREATOR = new Creator<WristSectionState>() {
        @Override
        public WristSectionState createFromParcel(Parcel in) {
            return new WristSectionState(in);
        }

        @Override
        public WristSectionState[] newArray(int size) {
            return new WristSectionState[size];
        }
    };
}
