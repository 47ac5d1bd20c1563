/*
 * Holds one alarm's settings and lets them cross process boundaries as a Parcelable.
 * IdoSendManager.setAlarmRemind sends index, enable flag, hour, minute, repeat and type, one byte
 * each, in that order. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alarm of the band (2005).
 */
public class WristAlarm implements Parcelable {

    /**
     * alarm slot on the band, 0-9
     */
    private int index;

    /**
     * whether the alarm is on
     */
    private boolean enable;

    /**
     * hour, 0-23
     */
    private int hour;

    /**
     * minute, 0-59
     */
    private int minute;

    /**
     * weekdays, bit 0 Monday ... bit 6 Sunday; 0 rings once
     */
    private int repeat;

    /**
     * 0 alarm, 1 wake up, 2 medicine, 3 meeting
     */
    private int type;

    /**
     * Empty constructor for building an alarm through the setters; every field starts at 0 or
     * false.
     */
    public WristAlarm() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The reads must follow writeToParcel's order exactly. Swapping two int reads would not fail
     * but would silently mix up the fields.
     */
    protected WristAlarm(Parcel in) {
        this.index = in.readInt();
        this.enable = in.readByte() != 0;
        this.hour = in.readInt();
        this.minute = in.readInt();
        this.repeat = in.readInt();
        this.type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        // The boolean is stored as a byte, 1 for on, and any non-zero byte reads back as true.
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.repeat);
        dest.writeInt(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild alarms from a Parcel.
     */
    public static final Creator<WristAlarm> CREATOR = new Creator<WristAlarm>() {
        @Override
        public WristAlarm createFromParcel(Parcel in) {
            return new WristAlarm(in);
        }

        @Override
        public WristAlarm[] newArray(int size) {
            return new WristAlarm[size];
        }
    };
}
