/*
 * Holds five integer facts about the band: BLE and firmware versions, battery level, and maker and
 * model codes. It only stores and parcels them; nothing here talks to the band. All five travel
 * through a Parcel as ints in declaration order.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Band information from the device-info reply (02 01).
 */
public class WristInfo implements Parcelable {

    /**
     * BLE stack version
     */
    private int bleVersion;

    /**
     * firmware version
     */
    private int wristVersion;

    /**
     * battery percent
     */
    private int batteryInfo;

    /**
     * maker code
     */
    private int companyCode;

    /**
     * model code
     */
    private int code;

    /**
     * Every field reads 0 until a setter fills it.
     */
    public WristInfo() {
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getWristVersion() {
        return wristVersion;
    }

    public void setWristVersion(int wristVersion) {
        this.wristVersion = wristVersion;
    }

    public int getBatteryInfo() {
        return batteryInfo;
    }

    public void setBatteryInfo(int batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public int getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(int companyCode) {
        this.companyCode = companyCode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Makes five int reads in the same order as writeToParcel. Since all five are ints, a change
     * of order would not fail but would move values into the wrong fields.
     */
    protected WristInfo(Parcel in) {
        this.bleVersion = in.readInt();
        this.wristVersion = in.readInt();
        this.batteryInfo = in.readInt();
        this.companyCode = in.readInt();
        this.code = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.wristVersion);
        dest.writeInt(this.batteryInfo);
        dest.writeInt(this.companyCode);
        dest.writeInt(this.code);
    }

    /**
     * Returns 0 because no file descriptors are parcelled.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by name to rebuild the info from a Parcel.
     */
    public static final Creator<WristInfo> CREATOR = new Creator<WristInfo>() {
        @Override
        public WristInfo createFromParcel(Parcel in) {
            return new WristInfo(in);
        }

        @Override
        public WristInfo[] newArray(int size) {
            return new WristInfo[size];
        }
    };
}
