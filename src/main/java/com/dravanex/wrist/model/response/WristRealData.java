/*
 * Holds the band's running counters for today after the inherited command code: steps, kcal,
 * metres and active minutes as longs, plus the current heart rate as an int. No setter checks its
 * value, and a new instance is all zeros. The parcel constructor and writeToParcel use the same
 * order, with the one int last.
 */
package com.dravanex.wrist.model.response;

import android.os.Parcel;

/**
 * Current counters of the band (reply 02 A0).
 */
public class WristRealData extends BaseResponseData {

    /**
     * steps today
     */
    private long curStep;

    /**
     * kcal today
     */
    private long curCalories;

    /**
     * metres today
     */
    private long curDistance;

    /**
     * active minutes today
     */
    private long curActiveTime;

    /**
     * heart rate now, bpm
     */
    private int curHeart;

    public WristRealData() {
    }

    public long getCurStep() {
        return curStep;
    }

    public void setCurStep(long curStep) {
        this.curStep = curStep;
    }

    public long getCurCalories() {
        return curCalories;
    }

    public void setCurCalories(long curCalories) {
        this.curCalories = curCalories;
    }

    public long getCurDistance() {
        return curDistance;
    }

    public void setCurDistance(long curDistance) {
        this.curDistance = curDistance;
    }

    public long getCurActiveTime() {
        return curActiveTime;
    }

    public void setCurActiveTime(long curActiveTime) {
        this.curActiveTime = curActiveTime;
    }

    public int getCurHeart() {
        return curHeart;
    }

    /**
     * Beats per minute at the moment of the reply, unlike the other four fields, which are totals
     * for the day.
     */
    public void setCurHeart(int curHeart) {
        this.curHeart = curHeart;
    }

    /**
     * super reads the code; then come four longs in the order steps, kcal, metres, active minutes,
     * and last the heart rate as the one int, matching writeToParcel.
     */
    protected WristRealData(Parcel in) {
        super(in);
        this.curStep = in.readLong();
        this.curCalories = in.readLong();
        this.curDistance = in.readLong();
        this.curActiveTime = in.readLong();
        this.curHeart = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int heart rate must stay last, because putting it among the longs would shift every
        // read in the parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.curStep);
        dest.writeLong(this.curCalories);
        dest.writeLong(this.curDistance);
        dest.writeLong(this.curActiveTime);
        dest.writeInt(this.curHeart);
    }

    public static final Creator<WristRealData> CREATOR = new Creator<WristRealData>() {
        @Override
        public WristRealData createFromParcel(Parcel in) {
            return new WristRealData(in);
        }

        @Override
        public WristRealData[] newArray(int size) {
            return new WristRealData[size];
        }
    };
}
