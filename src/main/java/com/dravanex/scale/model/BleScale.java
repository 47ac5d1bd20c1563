/*
 * Holds the scale settings that a measuring service needs, carried to the service in an Intent as
 * a Parcelable. writeToParcel and the Parcel constructor handle every field except wspOTAInfo, in
 * one fixed order: two strings, two ints, two boolean bytes, the two coordinate strings, twelve
 * boolean bytes, then the two nested Parcelables. Booleans travel as single bytes, 1 or 0. Many of
 * the flags have only setters in this class.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

/**
 * The scale a measuring service connects to: its address, model, decoder category and algorithm,
 * plus the options QNBleApi sets for Wi-Fi and VA scales. Passed to the services in an Intent.
 */
public class BleScale implements Parcelable {

    /**
     * ScaleBroadcastService stops when this is empty and matches scan results against it with
     * String.equals, so its case and separators must match theirs exactly.
     */
    private String mac;
    private String modelId;
    /**
     * Which decoder the service uses (a ScaleType code, e.g. 100 ordinary, 130 double).
     */
    private int scaleCategory;
    /**
     * Written and read as a plain int; no range is checked here.
     */
    private int algorithm;

    private boolean supportBow;
    private boolean qardioScale;
    /**
     * Parcel.writeString carries null through, so coordinates that were never set are still null
     * after unparcelling.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    private boolean supportWSPReadSN;
    private boolean supportWSPReadDeviceInfo;
    private boolean supportWSPEight;
    private boolean supportIdentifyWeight;
    private boolean supportVisitorResistanceAdjust;
    private boolean supportOverwriteResistance;
    private boolean supportChangeScaleBodyAge;
    private boolean useResistanceEncrypt;
    private boolean vaSupportBabyMeasure;
    private boolean vaSupportBuzzer;
    /**
     * writeParcelable accepts null, so a scale without Wi-Fi settings reads back as null.
     */
    private WSPWiFIInfo wspWiFIInfo;
    // The app's WSP upgrade; it stays with this object and is not parcelled.
    private WspOTAInfo wspOTAInfo;
    /**
     * 身高一体机的配网信息; null when the height scale is connected without Wi-Fi.
     */
    private HeightScaleWiFIInfo heightScaleWiFIInfo;

    public BleScale() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; any nonzero byte reads back
     * as true.
     */
    protected BleScale(Parcel in) {
        mac = in.readString();
        modelId = in.readString();
        scaleCategory = in.readInt();
        algorithm = in.readInt();
        supportBow = in.readByte() != 0;
        qardioScale = in.readByte() != 0;
        longitude = in.readString();
        latitude = in.readString();
        readSN = in.readByte() != 0;
        delayScreenOff = in.readByte() != 0;
        supportWSPReadSN = in.readByte() != 0;
        supportWSPReadDeviceInfo = in.readByte() != 0;
        supportWSPEight = in.readByte() != 0;
        supportIdentifyWeight = in.readByte() != 0;
        supportVisitorResistanceAdjust = in.readByte() != 0;
        supportOverwriteResistance = in.readByte() != 0;
        supportChangeScaleBodyAge = in.readByte() != 0;
        useResistanceEncrypt = in.readByte() != 0;
        vaSupportBabyMeasure = in.readByte() != 0;
        vaSupportBuzzer = in.readByte() != 0;
        // Passing the nested class's loader lets the parcel find that class's CREATOR when it is
        // read back.
        wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
        // Read last, matching the last write; an older parcel without this entry would not line
        // up.
        heightScaleWiFIInfo = in.readParcelable(HeightScaleWiFIInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must go here and in the Parcel constructor at the same position, or every
        // field after it reads wrong.
        dest.writeString(mac);
        dest.writeString(modelId);
        dest.writeInt(scaleCategory);
        dest.writeInt(algorithm);
        // Each boolean becomes one byte, 1 for true and 0 for false, which the constructor reads
        // back with != 0.
        dest.writeByte((byte) (supportBow ? 1 : 0));
        dest.writeByte((byte) (qardioScale ? 1 : 0));
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeByte((byte) (readSN ? 1 : 0));
        dest.writeByte((byte) (delayScreenOff ? 1 : 0));
        dest.writeByte((byte) (supportWSPReadSN ? 1 : 0));
        dest.writeByte((byte) (supportWSPReadDeviceInfo ? 1 : 0));
        dest.writeByte((byte) (supportWSPEight ? 1 : 0));
        dest.writeByte((byte) (supportIdentifyWeight ? 1 : 0));
        dest.writeByte((byte) (supportVisitorResistanceAdjust ? 1 : 0));
        dest.writeByte((byte) (supportOverwriteResistance ? 1 : 0));
        dest.writeByte((byte) (supportChangeScaleBodyAge ? 1 : 0));
        dest.writeByte((byte) (useResistanceEncrypt ? 1 : 0));
        dest.writeByte((byte) (vaSupportBabyMeasure ? 1 : 0));
        dest.writeByte((byte) (vaSupportBuzzer ? 1 : 0));
        // The nested objects get the same flags that this write was called with.
        dest.writeParcelable(wspWiFIInfo, flags);
        dest.writeParcelable(heightScaleWiFIInfo, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcel and Intent.getParcelableExtra look up this public static field by its name, CREATOR,
     * to rebuild the object.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order stays in one place.
            return new BleScale(in);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Several flags set from here on have no getter in this class; they still travel in the
     * parcel.
     */
    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
    }

    public void setQardioScale(boolean qardioScale) {
        this.qardioScale = qardioScale;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public void setSupportWSPReadSN(boolean supportWSPReadSN) {
        this.supportWSPReadSN = supportWSPReadSN;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        this.supportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    public boolean isSupportWSPEight() {
        return supportWSPEight;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    /**
     * Stored by reference, so later changes to the passed object show up here until the scale is
     * parcelled.
     */
    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    public void setSupportIdentifyWeight(boolean supportIdentifyWeight) {
        this.supportIdentifyWeight = supportIdentifyWeight;
    }

    public void setSupportVisitorResistanceAdjust(boolean supportVisitorResistanceAdjust) {
        this.supportVisitorResistanceAdjust = supportVisitorResistanceAdjust;
    }

    public void setSupportOverwriteResistance(boolean supportOverwriteResistance) {
        this.supportOverwriteResistance = supportOverwriteResistance;
    }

    public void setSupportChangeScaleBodyAge(boolean supportChangeScaleBodyAge) {
        this.supportChangeScaleBodyAge = supportChangeScaleBodyAge;
    }

    public void setUseResistanceEncrypt(boolean useResistanceEncrypt) {
        this.useResistanceEncrypt = useResistanceEncrypt;
    }

    public void setVaSupportBabyMeasure(boolean vaSupportBabyMeasure) {
        this.vaSupportBabyMeasure = vaSupportBabyMeasure;
    }

    public void setVaSupportBuzzer(boolean vaSupportBuzzer) {
        this.vaSupportBuzzer = vaSupportBuzzer;
    }

    public HeightScaleWiFIInfo getHeightScaleWiFIInfo() {
        return heightScaleWiFIInfo;
    }

    /**
     * Parcelled along with the rest, so the service receives its own copy.
     */
    public void setHeightScaleWiFIInfo(HeightScaleWiFIInfo heightScaleWiFIInfo) {
        this.heightScaleWiFIInfo = heightScaleWiFIInfo;
    }

    public boolean isVaSupportBabyMeasure() {
        return vaSupportBabyMeasure;
    }

    public boolean isVaSupportBuzzer() {
        return vaSupportBuzzer;
    }
}
