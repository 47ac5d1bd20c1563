/*
 * Describes a sedentary reminder: an on/off flag, an hour window, the idle minutes before a
 * reminder and a weekday bitmask, parcelled in that order. No setter checks its value, so hours
 * outside 0-23 or bits above 6 pass through unchanged. A default instance is off with every number
 * at 0, so repeat has no weekday bit set.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sedentary reminder (2004).
 */
public class WristSedentary implements Parcelable {

    /**
     * whether the reminder is on
     */
    private boolean enable;

    /**
     * first hour of the reminder window, 0-23
     */
    private int startHour;

    /**
     * last hour of the reminder window, 0-23
     */
    private int endHour;

    /**
     * minutes without movement before a reminder
     */
    private int interval;

    /**
     * weekdays, bit 0 Monday ... bit 6 Sunday
     */
    private int repeat;

    public WristSedentary() {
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

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRepeat() {
        return repeat;
    }

    /**
     * Repeat is a bitmask, so several days combine into one int. For example, Monday to Friday
     * sets bits 0 to 4, giving 0b0011111 = 31, and Saturday plus Sunday set bits 5 and 6, giving
     * 96.
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * Reads flag, start hour, end hour, interval and repeat in the order writeToParcel writes
     * them. Interval and repeat are both ints, so swapping them would not fail, only misread.
     */
    protected WristSedentary(Parcel in) {
        this.enable = in.readByte() != 0;
        this.startHour = in.readInt();
        this.endHour = in.readInt();
        this.interval = in.readInt();
        this.repeat = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag first as one byte, then four ints; the parcel constructor depends on this exact
        // sequence.
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.startHour);
        dest.writeInt(this.endHour);
        dest.writeInt(this.interval);
        dest.writeInt(this.repeat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WristSedentary> CREATOR = new Creator<WristSedentary>() {
        @Override
        public WristSedentary createFromParcel(Parcel in) {
            return new WristSedentary(in);
        }

        @Override
        public WristSedentary[] newArray(int size) {
            return new WristSedentary[size];
        }
    };
}
