/*
 * Parcelable holder for the date sent when setting the scale's clock; the date travels through a
 * Parcel as epoch milliseconds in one long.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 同步时间命令的参数（命令 800）
 */
public class SyncTime implements Parcelable {

    private Date date;

    public SyncTime() {
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a missing date.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
    }

    protected SyncTime(Parcel in) {
        long tmpDate = in.readLong();
        // The -1 marker is read back as null, so any Date whose getTime() is -1 also arrives as
        // null.
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
    }

    public static final Creator<SyncTime> CREATOR = new Creator<SyncTime>() {
        @Override
        public SyncTime createFromParcel(Parcel source) {
            return new SyncTime(source);
        }

        @Override
        public SyncTime[] newArray(int size) {
            return new SyncTime[size];
        }
    };
}
