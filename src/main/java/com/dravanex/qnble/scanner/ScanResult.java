package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One sighting of a device: the device, its parsed advertisement and the signal strength. The
 * scanner broadcasts it in an Intent, so it is Parcelable (the advertisement travels as its raw
 * bytes).
 */
public class ScanResult implements Parcelable {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    /**
     * The platform's own result, when the sighting came from the system scanner; may be null.
     */
    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, android.bluetooth.le.ScanResult systemResult) {
        this(device, scanRecord, systemResult == null ? rssi : systemResult.getRssi());
    }

    protected ScanResult(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
        rssi = in.readInt();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    /**
     * The advertised local name, else the name the system knows for the device.
     */
    public String getLocalName() {
        String name = getTruthLocalName();
        if (TextUtils.isEmpty(name) && device != null) {
            name = device.getName();
        }
        return name;
    }

    /**
     * The local name exactly as advertised, or null.
     */
    public String getTruthLocalName() {
        return scanRecord == null ? null : scanRecord.getDeviceName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord == null ? null : scanRecord.getBytes());
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public String toString() {
        return "ScanResult{mac=" + getMac() + ", name=" + getLocalName() + ", rssi=" + rssi + "}";
    }
}
