/*
 * Carries one person's profile, a set of setting flags and three optional nested config objects
 * between Android components as a Parcelable, and works out the person's current age from the
 * stored birthday. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order and with the same widths, because a Parcel carries no field names. Adding a field
 * means inserting it at matching positions in both methods. Otherwise every later value is read
 * from the wrong offset.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.model.vaconfig.VaScaleConfig;

import java.util.Calendar;
import java.util.Date;

/**
 * The person being measured, as the decoders and the body-composition engine need it. Gender: 1
 * male, 0 female. Height in cm. Passed to the services in an Intent.
 */
public class BleUser implements Parcelable {

    /**
     * These are the values for the gender field. setGender stores whatever int it is given and
     * does not check it against them.
     */
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    private String userId;
    private int gender;
    private int height;
    private Date birthday;
    private int algorithm;
    private int athleteType;
    private int userIndex;
    private int userKey;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    private boolean changeScaleBodyAge;
    private boolean closeMeasureBodyFat;
    private boolean hideIndicator;
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    private int fatGrade;
    /**
     * Any of the three nested configs may stay null. writeParcelable writes a null marker and
     * readParcelable returns null for it, so a missing config round-trips as null.
     */
    private VaCustomConfig vaCustomConfig;
    private VaScaleConfig vaScaleConfig;
    private WspCustomConfig wspCustomConfig;

    public BleUser() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A mismatch would shift every
     * later value and misread the rest of the Parcel.
     */
    protected BleUser(Parcel in) {
        userId = in.readString();
        gender = in.readInt();
        height = in.readInt();
        long birth = in.readLong();
        // Long.MIN_VALUE is the marker for a missing birthday, so null survives the round trip
        // instead of becoming a Date at the epoch.
        birthday = birth == Long.MIN_VALUE ? null : new Date(birth);
        algorithm = in.readInt();
        athleteType = in.readInt();
        userIndex = in.readInt();
        userKey = in.readInt();
        // Booleans travel as single bytes, and any non-zero byte reads back as true.
        visitorMode = in.readByte() != 0;
        needSyncUserInfo = in.readByte() != 0;
        changeScaleBodyAge = in.readByte() != 0;
        closeMeasureBodyFat = in.readByte() != 0;
        hideIndicator = in.readByte() != 0;
        hideWeight = in.readByte() != 0;
        closeHeartRate = in.readByte() != 0;
        bleTransfer = in.readByte() != 0;
        fatGrade = in.readInt();
        // Each nested config is read with its own class's loader so the Parcel can find that
        // class's CREATOR. The three reads must stay in the same order as the three writes.
        vaCustomConfig = in.readParcelable(VaCustomConfig.class.getClassLoader());
        vaScaleConfig = in.readParcelable(VaScaleConfig.class.getClassLoader());
        wspCustomConfig = in.readParcelable(WspCustomConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(gender);
        dest.writeInt(height);
        // A null birthday is written as the Long.MIN_VALUE marker, which the Parcel constructor
        // turns back into null.
        dest.writeLong(birthday == null ? Long.MIN_VALUE : birthday.getTime());
        dest.writeInt(algorithm);
        dest.writeInt(athleteType);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeByte((byte) (visitorMode ? 1 : 0));
        dest.writeByte((byte) (needSyncUserInfo ? 1 : 0));
        dest.writeByte((byte) (changeScaleBodyAge ? 1 : 0));
        dest.writeByte((byte) (closeMeasureBodyFat ? 1 : 0));
        dest.writeByte((byte) (hideIndicator ? 1 : 0));
        dest.writeByte((byte) (hideWeight ? 1 : 0));
        dest.writeByte((byte) (closeHeartRate ? 1 : 0));
        dest.writeByte((byte) (bleTransfer ? 1 : 0));
        dest.writeInt(fatGrade);
        dest.writeParcelable(vaCustomConfig, flags);
        dest.writeParcelable(vaScaleConfig, flags);
        dest.writeParcelable(wspCustomConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this field. The framework looks it up to rebuild a BleUser
     * from a Parcel or to allocate an array of them.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };

    /**
     * Age in whole years on today's date; 0 without a birthday.
     */
    public int calcAge() {
        if (birthday == null) {
            return 0;
        }
        // Both calendars use the default time zone, so the age turns over at local midnight on the
        // birthday.
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        // The method starts from the difference in calendar years and subtracts one if this year's
        // birthday has not yet come. For example, a 30-year difference with a birth month later
        // than the current month gives 29. The same month with the birth day already reached keeps
        // 30.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, but both sides use the same scale, so the comparison still
        // holds.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // A birthday in the future gives a negative difference, which is clamped to 0.
        return Math.max(age, 0);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public void setChangeScaleBodyAge(boolean changeScaleBodyAge) {
        this.changeScaleBodyAge = changeScaleBodyAge;
    }

    public void setCloseMeasureBodyFat(boolean closeMeasureBodyFat) {
        this.closeMeasureBodyFat = closeMeasureBodyFat;
    }

    public void setHideIndicator(boolean hideIndicator) {
        this.hideIndicator = hideIndicator;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    public int getFatGrade() {
        return fatGrade;
    }

    public VaCustomConfig getVaCustomConfig() {
        return vaCustomConfig;
    }

    public void setVaCustomConfig(VaCustomConfig vaCustomConfig) {
        this.vaCustomConfig = vaCustomConfig;
    }

    public VaScaleConfig getVaScaleConfig() {
        return vaScaleConfig;
    }

    public void setVaScaleConfig(VaScaleConfig vaScaleConfig) {
        this.vaScaleConfig = vaScaleConfig;
    }

    public void setWspCustomConfig(WspCustomConfig wspCustomConfig) {
        this.wspCustomConfig = wspCustomConfig;
    }
}
