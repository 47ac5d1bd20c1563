/*
 * Holds a do-not-disturb window as an on/off flag plus start and end times in hours and minutes,
 * and carries it between processes as a Parcelable. No setter checks its value, so keeping hours
 * and minutes in range is up to the caller. A new instance starts disabled with every time at 0.
 * The parcel constructor and writeToParcel share one fixed order: flag, start hour, start minute,
 * end hour, end minute.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Do-not-disturb window (2015).
 */
public class WristNoDisturb implements Parcelable {

    /**
     * whether the window is on
     */
    private boolean enable;

    /**
     * start hour
     */
    private int startHour;

    /**
     * start minute
     */
    private int startMinute;

    /**
     * end hour
     */
    private int endHour;

    /**
     * end minute
     */
    private int endMinute;

    public WristNoDisturb() {
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    /**
     * Must read in exactly the order writeToParcel writes, because swapping two ints would
     * silently mix up start and end with no error.
     */
    protected WristNoDisturb(Parcel in) {
        // The flag travels as one byte, so any nonzero byte reads back as true.
        this.enable = in.readByte() != 0;
        this.startHour = in.readInt();
        this.startMinute = in.readInt();
        this.endHour = in.readInt();
        this.endMinute = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the flag as 1 or 0 ahead of the four ints, so changing this order means changing
        // the parcel constructor too.
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.startHour);
        dest.writeInt(this.startMinute);
        dest.writeInt(this.endHour);
        dest.writeInt(this.endMinute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up the field named CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<WristNoDisturb> CREATOR = new Creator<WristNoDisturb>() {
        @Override
        public WristNoDisturb createFromParcel(Parcel in) {
            return new WristNoDisturb(in);
        }

        @Override
        public WristNoDisturb[] newArray(int size) {
            return new WristNoDisturb[size];
        }
    };
}
