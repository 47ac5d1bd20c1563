/*
 * Holds one message kind and whether the band shows it, parcelled as an int followed by a byte.
 * setMessageRemind sends the type, then the flag, one byte each.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message reminder of one app kind (2006).
 */
public class WristMsg implements Parcelable {

    /**
     * message kind: 1 SMS, 2 e-mail, 3 chat, 4 social, 5 other
     */
    private int type;

    /**
     * whether the band shows this kind
     */
    private boolean enable;

    /**
     * Fields start at 0 and false.
     */
    public WristMsg() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Reads the type first, then the enable byte, as writeToParcel writes them.
     */
    protected WristMsg(Parcel in) {
        this.type = in.readInt();
        this.enable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        // Written as 1 or 0; any non-zero byte reads back as true.
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's entry point for rebuilding messages from a Parcel.
     */
    public static final Creator<WristMsg> CREATOR = new Creator<WristMsg>() {
        @Override
        public WristMsg createFromParcel(Parcel in) {
            return new WristMsg(in);
        }

        @Override
        public WristMsg[] newArray(int size) {
            return new WristMsg[size];
        }
    };
}
