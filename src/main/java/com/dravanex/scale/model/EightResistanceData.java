/*
 * Holds one eight-electrode reading as a plain mutable value object that Android components can
 * pass to each other as a Parcelable. The reading is a weight, ten segment impedances and a
 * timestamp. Every field is a primitive, so a default-constructed instance holds all zeros until
 * the setters fill it. The Parcel constructor and writeToParcel must visit the twelve fields in
 * the same order: weight, the five 20 kHz values, the five 100 kHz values, then the timestamp.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 八电极一次测量的体重和阻抗：右手(RH)、左手(LH)、躯干(T)、右脚(RF)、左脚(LF)各在 20kHz 和 100kHz 下的阻抗(Ω)，
 * 以及测量时间戳(秒)。
 */
public class EightResistanceData implements Parcelable {

    /**
     * Stored as a double exactly as set; this class applies no rounding or unit conversion.
     */
    private double weight;

    /**
     * The segment order RH, LH, T, RF, LF is the same in both frequency groups. It is also the
     * order used in the Parcel and in toString.
     */
    private double resistanceRH20;
    private double resistanceLH20;
    private double resistanceT20;
    private double resistanceRF20;
    private double resistanceLF20;
    private double resistanceRH100;
    private double resistanceLH100;
    private double resistanceT100;
    private double resistanceRF100;
    private double resistanceLF100;

    /**
     * This is the only long field, so it is written with writeLong and read with readLong, while
     * every other field uses the double methods.
     */
    private long timestamp;

    public EightResistanceData() {
    }

    /**
     * Reads in exactly the write order. All values are untagged doubles, so a swapped line would
     * not fail; it would silently exchange two impedances.
     */
    protected EightResistanceData(Parcel in) {
        weight = in.readDouble();
        resistanceRH20 = in.readDouble();
        resistanceLH20 = in.readDouble();
        resistanceT20 = in.readDouble();
        resistanceRF20 = in.readDouble();
        resistanceLF20 = in.readDouble();
        resistanceRH100 = in.readDouble();
        resistanceLH100 = in.readDouble();
        resistanceT100 = in.readDouble();
        resistanceRF100 = in.readDouble();
        resistanceLF100 = in.readDouble();
        timestamp = in.readLong();
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Any field added to the class must be written here and read in the Parcel constructor at the
     * same position. Otherwise every later value is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(weight);
        dest.writeDouble(resistanceRH20);
        dest.writeDouble(resistanceLH20);
        dest.writeDouble(resistanceT20);
        dest.writeDouble(resistanceRF20);
        dest.writeDouble(resistanceLF20);
        dest.writeDouble(resistanceRH100);
        dest.writeDouble(resistanceLH100);
        dest.writeDouble(resistanceT100);
        dest.writeDouble(resistanceRF100);
        dest.writeDouble(resistanceLF100);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework looks up this static field to rebuild instances from a Parcel and to allocate
     * typed arrays of them.
     */
    public static final Creator<EightResistanceData> CREATOR = new Creator<EightResistanceData>() {
        @Override
        public EightResistanceData createFromParcel(Parcel in) {
            return new EightResistanceData(in);
        }

        @Override
        public EightResistanceData[] newArray(int size) {
            return new EightResistanceData[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field under the short segment names and shows the timestamp as the raw
        // number.
        return "EightResistanceData{weight=" + weight + ", " + "RH20=" + resistanceRH20 + ", " + "LH20=" + resistanceLH20 + ", " + "T20=" + resistanceT20 + ", " + "RF20=" + resistanceRF20 + ", " + "LF20=" + resistanceLF20 + ", " + "RH100=" + resistanceRH100 + ", " + "LH100=" + resistanceLH100 + ", " + "T100=" + resistanceT100 + ", " + "RF100=" + resistanceRF100 + ", " + "LF100=" + resistanceLF100 + ", timestamp=" + timestamp + '}';
    }
}
