/*
 * Base of the decoded band replies: it holds the command code and parcels it as the first int,
 * ahead of any subclass fields. Subclasses read and write this code through super before their own
 * data, so the order here fixes the start of every subclass parcel.
 */
package com.dravanex.wrist.model.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A decoded band reply; type is the command code it answers.
 */
public class BaseResponseData implements Parcelable {

    /**
     * command code
     */
    private int type;

    public BaseResponseData() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Subclass parcel constructors call this first, so the code must be the first int read.
     */
    protected BaseResponseData(Parcel in) {
        this.type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BaseResponseData> CREATOR = new Creator<BaseResponseData>() {
        @Override
        public BaseResponseData createFromParcel(Parcel in) {
            return new BaseResponseData(in);
        }

        @Override
        public BaseResponseData[] newArray(int size) {
            return new BaseResponseData[size];
        }
    };
}
