/*
 * Carries the band's MAC address and Bluetooth name as two strings and parcels them in that order.
 * Neither string is checked or parsed here.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The band to connect to, as the app hands it to WristBleService.connectDev.
 */
public class WristDevice implements Parcelable {

    /**
     * MAC address of the band
     */
    private String mac;

    /**
     * Bluetooth name of the band
     */
    private String name;

    /**
     * Both strings stay null until they are set.
     */
    public WristDevice() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parcel.readString returns null where null was written, so an unset name survives the round
     * trip.
     */
    protected WristDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the MAC first, then the name; the constructor above depends on this order.
        dest.writeString(this.mac);
        dest.writeString(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android recreates devices through this field.
     */
    public static final Creator<WristDevice> CREATOR = new Creator<WristDevice>() {
        @Override
        public WristDevice createFromParcel(Parcel in) {
            return new WristDevice(in);
        }

        @Override
        public WristDevice[] newArray(int size) {
            return new WristDevice[size];
        }
    };
}
