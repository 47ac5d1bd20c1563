/*
 * Parcelable bundle that start() puts in the service Intent: the user id, the tape's MAC address,
 * its internal model and its Bluetooth name. TapeBleService reads only the MAC, to choose which
 * device to connect. Each String may be null and is written and read in declaration order.
 */
package com.dravanex.tape.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 围度尺连接信息：要连接的尺子和使用它的用户
 */
public class TapeUser implements Parcelable {

    private String userId;
    /**
     * Must be set before starting TapeBleService, which uses it as the device address.
     */
    private String mac;
    private String internalModel;
    private String bluetoothName;

    public TapeUser() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getInternalModel() {
        return internalModel;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this order.
        dest.writeString(this.userId);
        dest.writeString(this.mac);
        dest.writeString(this.internalModel);
        dest.writeString(this.bluetoothName);
    }

    protected TapeUser(Parcel in) {
        this.userId = in.readString();
        this.mac = in.readString();
        this.internalModel = in.readString();
        this.bluetoothName = in.readString();
    }

    /**
     * Rebuilds a TapeUser from the Intent extra, which TapeBleService fetches with
     * getParcelableExtra.
     */
    public static final Parcelable.Creator<TapeUser> CREATOR = new Parcelable.Creator<TapeUser>() {
        @Override
        public TapeUser createFromParcel(Parcel source) {
            return new TapeUser(source);
        }

        @Override
        public TapeUser[] newArray(int size) {
            return new TapeUser[size];
        }
    };
}
