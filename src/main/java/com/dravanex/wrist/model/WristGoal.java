/*
 * Holds one daily goal as a type and a value, parcelled as two ints. setGoal sends the type in one
 * byte and the value in four, low byte first.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Daily goal (2007).
 */
public class WristGoal implements Parcelable {

    /**
     * 0 steps, 1 calories (kcal), 2 distance (m)
     */
    private int type;

    /**
     * goal value in that unit
     */
    private int value;

    /**
     * Both fields start at 0.
     */
    public WristGoal() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Reads the type, then the value, in the same order that writeToParcel uses.
     */
    protected WristGoal(Parcel in) {
        this.type = in.readInt();
        this.value = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's hook for rebuilding goals from a Parcel.
     */
    public static final Creator<WristGoal> CREATOR = new Creator<WristGoal>() {
        @Override
        public WristGoal createFromParcel(Parcel in) {
            return new WristGoal(in);
        }

        @Override
        public WristGoal[] newArray(int size) {
            return new WristGoal[size];
        }
    };
}
