/*
 * Holds the call-reminder switch and delay, which setCallPhoneRemind sends as a flag byte and one
 * delay byte. Passed between processes as a Parcelable.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Incoming-call reminder (2003).
 */
public class WristCallPhone implements Parcelable {

    /**
     * whether the band vibrates on a call
     */
    private boolean enable;

    /**
     * seconds of ringing before the band vibrates
     */
    private int delay;

    /**
     * Starts disabled with no delay until the setters run.
     */
    public WristCallPhone() {
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * The boolean travels as one byte, so the byte is read before the int, matching writeToParcel.
     */
    protected WristCallPhone(Parcel in) {
        this.enable = in.readByte() != 0;
        this.delay = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.delay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the reminder from a Parcel.
     */
    public static final Creator<WristCallPhone> CREATOR = new Creator<WristCallPhone>() {
        @Override
        public WristCallPhone createFromParcel(Parcel in) {
            return new WristCallPhone(in);
        }

        @Override
        public WristCallPhone[] newArray(int size) {
            return new WristCallPhone[size];
        }
    };
}
