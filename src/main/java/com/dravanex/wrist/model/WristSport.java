/*
 * Carries one phone-recorded workout: its kind, start instant, duration, steps, kcal and metres,
 * parcelled in that order. startTime is a long in milliseconds while duration counts seconds, so
 * converting between them needs a factor of 1000; a 30-minute workout has duration 1800. The
 * fields are unchecked, and a new instance has kind 0, which is none of the listed kinds.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A workout recorded on the phone, sent to the band (2020).
 */
public class WristSport implements Parcelable {

    /**
     * workout kind: 1 walk, 2 run, 3 ride
     */
    private int type;

    /**
     * start, ms since 1970
     */
    private long startTime;

    /**
     * seconds
     */
    private int duration;

    /**
     * steps
     */
    private int steps;

    /**
     * kcal
     */
    private int calories;

    /**
     * metres
     */
    private int distance;

    public WristSport() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Takes epoch milliseconds, such as System.currentTimeMillis() at the start; a value in
     * seconds here would place the workout near 1970.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * The one long sits second, so reading it as an int, or moving it, would shift every field
     * after it.
     */
    protected WristSport(Parcel in) {
        this.type = in.readInt();
        this.startTime = in.readLong();
        this.duration = in.readInt();
        this.steps = in.readInt();
        this.calories = in.readInt();
        this.distance = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the parcel constructor: type, startTime as a long, then four ints.
        dest.writeInt(this.type);
        dest.writeLong(this.startTime);
        dest.writeInt(this.duration);
        dest.writeInt(this.steps);
        dest.writeInt(this.calories);
        dest.writeInt(this.distance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WristSport> CREATOR = new Creator<WristSport>() {
        @Override
        public WristSport createFromParcel(Parcel in) {
            return new WristSport(in);
        }

        @Override
        public WristSport[] newArray(int size) {
            return new WristSport[size];
        }
    };
}
