/*
 * Holds the five network settings sent to the height scale and lets them travel in Parcels; any
 * field may be null, and each is read back in the order it was written.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 身高一体机配网信息
 * The height scale receives these five fields over BLE and joins the network with them.
 */
public class HeightScaleWiFIInfo implements Parcelable {

    /**
     * HeightScaleWifiDecoder sends each of the five strings as UTF-8 text, and a null one as an
     * empty field.
     */
    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;

    /**
     * Fields start null; the setters fill only what is known.
     */
    public HeightScaleWiFIInfo() {
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this order.
        dest.writeString(this.wifiName);
        dest.writeString(this.wifiPassword);
        dest.writeString(this.serverUrl);
        dest.writeString(this.fotaUrl);
        dest.writeString(this.encryptionKey);
    }

    /**
     * Reads the five strings in writeToParcel's order; null values come back as null, since
     * writeString and readString carry nulls.
     */
    protected HeightScaleWiFIInfo(Parcel in) {
        this.wifiName = in.readString();
        this.wifiPassword = in.readString();
        this.serverUrl = in.readString();
        this.fotaUrl = in.readString();
        this.encryptionKey = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel, through the
     * protected constructor.
     */
    public static final Parcelable.Creator<HeightScaleWiFIInfo> CREATOR = new Parcelable.Creator<HeightScaleWiFIInfo>() {
        @Override
        public HeightScaleWiFIInfo createFromParcel(Parcel source) {
            return new HeightScaleWiFIInfo(source);
        }

        @Override
        public HeightScaleWiFIInfo[] newArray(int size) {
            return new HeightScaleWiFIInfo[size];
        }
    };
}
