/*
 * Carries the wearer's gender, age, height and weight. IdoSendManager.setUser sends the first
 * three as one byte each, and the weight rounded to tenths of a kilogram over two bytes. The
 * object parcels its four fields in declaration order.
 */
package com.dravanex.wrist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The wearer, sent to the band (2001) and used to turn steps into distance and calories.
 */
public class WristBleUser implements Parcelable {

    /**
     * 1 male, 0 female
     */
    private int gender;

    /**
     * age in years
     */
    private int age;

    /**
     * height in cm
     */
    private int height;

    /**
     * weight in kg
     */
    private float weight;

    /**
     * Fields default to 0, so an unset weight goes out as 0.
     */
    public WristBleUser() {
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * The read order must match writeToParcel; weight is the only float and uses the float read
     * and write methods.
     */
    protected WristBleUser(Parcel in) {
        this.gender = in.readInt();
        this.age = in.readInt();
        this.height = in.readInt();
        this.weight = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.gender);
        dest.writeInt(this.age);
        dest.writeInt(this.height);
        dest.writeFloat(this.weight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this field, looked up by name, to recreate users from a Parcel.
     */
    public static final Creator<WristBleUser> CREATOR = new Creator<WristBleUser>() {
        @Override
        public WristBleUser createFromParcel(Parcel in) {
            return new WristBleUser(in);
        }

        @Override
        public WristBleUser[] newArray(int size) {
            return new WristBleUser[size];
        }
    };
}
