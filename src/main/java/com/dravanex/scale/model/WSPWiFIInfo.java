/*
 * Holds the five strings of a WSP scale's network setup and passes them between components as a
 * Parcelable. writeToParcel and the Parcel constructor both handle the fields in declaration
 * order. Because all five are strings, reordering one side would not fail. It would instead
 * silently swap values, for example the password and the server address.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * wsp秤的配网信息：wifi名称和密码，数据服务器和固件升级服务器的地址，以及数据加密的密钥
 */
public class WSPWiFIInfo implements Parcelable {

    /**
     * Any of the five fields may be null. writeString and readString carry null through the Parcel
     * as null.
     */
    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;

    public WSPWiFIInfo() {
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
    public String toString() {
        // The password and key are left out of logs.
        return "WSPWiFIInfo{wifiName='" + wifiName + "', serverUrl='" + serverUrl + "', fotaUrl='" + fotaUrl + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay identical to the reads in the Parcel constructor below.
        dest.writeString(this.wifiName);
        dest.writeString(this.wifiPassword);
        dest.writeString(this.serverUrl);
        dest.writeString(this.fotaUrl);
        dest.writeString(this.encryptionKey);
    }

    protected WSPWiFIInfo(Parcel in) {
        this.wifiName = in.readString();
        this.wifiPassword = in.readString();
        this.serverUrl = in.readString();
        this.fotaUrl = in.readString();
        this.encryptionKey = in.readString();
    }

    /**
     * The framework looks up this static field to rebuild instances from a Parcel and to allocate
     * typed arrays of them.
     */
    public static final Creator<WSPWiFIInfo> CREATOR = new Creator<WSPWiFIInfo>() {
        @Override
        public WSPWiFIInfo createFromParcel(Parcel source) {
            return new WSPWiFIInfo(source);
        }

        @Override
        public WSPWiFIInfo[] newArray(int size) {
            return new WSPWiFIInfo[size];
        }
    };
}
