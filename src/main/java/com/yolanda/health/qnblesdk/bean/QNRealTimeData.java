/*
 * Carries a band's current daily counters and heart rate as plain fields and passes them between
 * components as a Parcelable. It writes four longs, then one int, and reads them back in that same
 * order.
 */
package com.yolanda.health.qnblesdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Current counters of the band, handed to the app.
 */
public class QNRealTimeData implements Parcelable {

    /**
     * steps today
     */
    private long steps;

    /**
     * kcal today
     */
    private long calories;

    /**
     * metres today
     */
    private long distance;

    /**
     * active minutes today
     */
    private long activeTime;

    /**
     * heart rate now, bpm
     */
    private int heartRate;

    /**
     * Every counter and the heart rate start at zero until set.
     */
    public QNRealTimeData() {
    }

    public long getSteps() {
        return steps;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public long getCalories() {
        return calories;
    }

    public void setCalories(long calories) {
        this.calories = calories;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * Must read the four longs before the int, exactly as writeToParcel writes them. Any mismatch
     * in order or type corrupts every later field.
     */
    protected QNRealTimeData(Parcel in) {
        this.steps = in.readLong();
        this.calories = in.readLong();
        this.distance = in.readLong();
        this.activeTime = in.readLong();
        this.heartRate = in.readInt();
    }

    /**
     * Steps, calories, distance and active time go first as longs, and heart rate goes last as an
     * int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.steps);
        dest.writeLong(this.calories);
        dest.writeLong(this.distance);
        dest.writeLong(this.activeTime);
        dest.writeInt(this.heartRate);
    }

    /**
     * Zero, as no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the framework to rebuild instances from a Parcel and to allocate arrays whose slots
     * start null.
     */
    public static final Creator<QNRealTimeData> CREATOR = new Creator<QNRealTimeData>() {
        @Override
        public QNRealTimeData createFromParcel(Parcel in) {
            return new QNRealTimeData(in);
        }

        @Override
        public QNRealTimeData[] newArray(int size) {
            return new QNRealTimeData[size];
        }
    };
}
