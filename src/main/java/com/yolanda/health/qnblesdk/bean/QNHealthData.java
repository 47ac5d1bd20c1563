/*
 * Holds one day's health summary as plain getters and setters and passes it between components as
 * a Parcelable. The summary covers steps, calories, distance, active time, sleep times and
 * minutes, and heart rates. writeToParcel writes the thirteen fields in declaration order: one
 * string, four longs, two strings, then six ints. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.yolanda.health.qnblesdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One day of health data, handed to the app.
 */
public class QNHealthData implements Parcelable {

    /**
     * day, yyyy-MM-dd
     */
    private String date;

    /**
     * steps
     */
    private long steps;

    /**
     * kcal
     */
    private long calories;

    /**
     * metres
     */
    private long distance;

    /**
     * active minutes
     */
    private long activeTime;

    /**
     * fell asleep, HH:mm
     */
    private String sleepStart;

    /**
     * woke up, HH:mm
     */
    private String sleepEnd;

    /**
     * minutes of deep sleep
     */
    private int deepSleep;

    /**
     * minutes of light sleep
     */
    private int lightSleep;

    /**
     * minutes awake
     */
    private int awake;

    /**
     * mean heart rate
     */
    private int heartAvg;

    /**
     * highest heart rate
     */
    private int heartMax;

    /**
     * lowest heart rate
     */
    private int heartMin;

    /**
     * Leaves the three strings null and every number zero until the setters run.
     */
    public QNHealthData() {
    }

    public String getDate() {
        return date;
    }

    /**
     * The date is stored as given, with no check that it follows yyyy-MM-dd.
     */
    public void setDate(String date) {
        this.date = date;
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

    public String getSleepStart() {
        return sleepStart;
    }

    /**
     * Stored as given; nothing compares it with sleepEnd or with the sleep minutes.
     */
    public void setSleepStart(String sleepStart) {
        this.sleepStart = sleepStart;
    }

    public String getSleepEnd() {
        return sleepEnd;
    }

    public void setSleepEnd(String sleepEnd) {
        this.sleepEnd = sleepEnd;
    }

    public int getDeepSleep() {
        return deepSleep;
    }

    public void setDeepSleep(int deepSleep) {
        this.deepSleep = deepSleep;
    }

    public int getLightSleep() {
        return lightSleep;
    }

    public void setLightSleep(int lightSleep) {
        this.lightSleep = lightSleep;
    }

    public int getAwake() {
        return awake;
    }

    public void setAwake(int awake) {
        this.awake = awake;
    }

    public int getHeartAvg() {
        return heartAvg;
    }

    public void setHeartAvg(int heartAvg) {
        this.heartAvg = heartAvg;
    }

    public int getHeartMax() {
        return heartMax;
    }

    public void setHeartMax(int heartMax) {
        this.heartMax = heartMax;
    }

    public int getHeartMin() {
        return heartMin;
    }

    public void setHeartMin(int heartMin) {
        this.heartMin = heartMin;
    }

    /**
     * The read order mirrors writeToParcel field for field. Changing a type on one side only, for
     * example steps from long to int, misaligns every field read after it.
     */
    protected QNHealthData(Parcel in) {
        this.date = in.readString();
        this.steps = in.readLong();
        this.calories = in.readLong();
        this.distance = in.readLong();
        this.activeTime = in.readLong();
        this.sleepStart = in.readString();
        this.sleepEnd = in.readString();
        this.deepSleep = in.readInt();
        this.lightSleep = in.readInt();
        this.awake = in.readInt();
        this.heartAvg = in.readInt();
        this.heartMax = in.readInt();
        this.heartMin = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a date or sleep time that was never set comes back as null
        // after unparceling.
        dest.writeString(this.date);
        dest.writeLong(this.steps);
        dest.writeLong(this.calories);
        dest.writeLong(this.distance);
        dest.writeLong(this.activeTime);
        dest.writeString(this.sleepStart);
        dest.writeString(this.sleepEnd);
        dest.writeInt(this.deepSleep);
        dest.writeInt(this.lightSleep);
        dest.writeInt(this.awake);
        dest.writeInt(this.heartAvg);
        dest.writeInt(this.heartMax);
        dest.writeInt(this.heartMin);
    }

    /**
     * Zero, as no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework calls createFromParcel to rebuild a QNHealthData and newArray to allocate
     * arrays of it whose slots start null.
     */
    public static final Creator<QNHealthData> CREATOR = new Creator<QNHealthData>() {
        @Override
        public QNHealthData createFromParcel(Parcel in) {
            return new QNHealthData(in);
        }

        @Override
        public QNHealthData[] newArray(int size) {
            return new QNHealthData[size];
        }
    };
}
