/*
 * Holds five integer fields of band information and carries them across components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.yolanda.health.qnblesdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Band information handed to the app.
 */
public class QNBandInfo implements Parcelable {

    /**
     * BLE stack version
     */
    private int bleVersion;

    /**
     * firmware version
     */
    private int firmwareVersion;

    /**
     * battery percent
     */
    private int battery;

    /**
     * maker code
     */
    private int companyCode;

    /**
     * model code
     */
    private int modelCode;

    /**
     * Every field starts at zero until its setter runs.
     */
    public QNBandInfo() {
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(int companyCode) {
        this.companyCode = companyCode;
    }

    public int getModelCode() {
        return modelCode;
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Reordering, or adding a field on only
     * one side, shifts every later value into the wrong field.
     */
    protected QNBandInfo(Parcel in) {
        this.bleVersion = in.readInt();
        this.firmwareVersion = in.readInt();
        this.battery = in.readInt();
        this.companyCode = in.readInt();
        this.modelCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.firmwareVersion);
        dest.writeInt(this.battery);
        dest.writeInt(this.companyCode);
        dest.writeInt(this.modelCode);
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns an array whose slots
     * start null.
     */
    public static final Creator<QNBandInfo> CREATOR = new Creator<QNBandInfo>() {
        @Override
        public QNBandInfo createFromParcel(Parcel in) {
            return new QNBandInfo(in);
        }

        @Override
        public QNBandInfo[] newArray(int size) {
            return new QNBandInfo[size];
        }
    };
}
