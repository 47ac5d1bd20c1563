/*
 * Reply holding the band's MAC address as a colon-separated string after the inherited command
 * code. The string is stored as given, with no format check.
 */
package com.dravanex.wrist.model.response;

import android.os.Parcel;

/**
 * The band's MAC address (reply 02 04).
 */
public class WristMac extends BaseResponseData {

    /**
     * MAC address, "AA:BB:..."
     */
    private String mac;

    public WristMac() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Reads the code through super, then the address, matching writeToParcel's order.
     */
    protected WristMac(Parcel in) {
        super(in);
        this.mac = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mac);
    }

    public static final Creator<WristMac> CREATOR = new Creator<WristMac>() {
        @Override
        public WristMac createFromParcel(Parcel in) {
            return new WristMac(in);
        }

        @Override
        public WristMac[] newArray(int size) {
            return new WristMac[size];
        }
    };
}
