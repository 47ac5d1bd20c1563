/*
 * Parcelable wrapper for the scale's answer to a consent (visit) request. The raw int is kept as
 * received and round-trips through a Parcel as one int, so a value other than 1 reaches the caller
 * unchanged.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤上访问（切换到）用户的结果：1 表示成功，其他值为失败。随 BROADCAST_GET_USER_VISIT_DATA 发出。
 */
public class UserVisitResult implements Parcelable {
    private final int visitResult;

    public UserVisitResult(int visitResult) {
        this.visitResult = visitResult;
    }

    protected UserVisitResult(Parcel in) {
        visitResult = in.readInt();
    }

    public int getVisitResult() {
        return visitResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(visitResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel in) {
            return new UserVisitResult(in);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };
}
