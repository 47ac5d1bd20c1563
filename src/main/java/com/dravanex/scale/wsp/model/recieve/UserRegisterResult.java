/*
 * Parcelable holder for a registration answer: a success flag plus the user index the scale
 * assigned. In the Parcel the flag travels as one byte and the index as an int after it.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤上注册用户的结果：是否成功，以及秤分配的用户编号。随 BROADCAST_GET_USER_REGISTER_DATA 发出。
 */
public class UserRegisterResult implements Parcelable {
    private final boolean success;
    private final int userIndex;

    public UserRegisterResult(boolean success, int userIndex) {
        this.success = success;
        this.userIndex = userIndex;
    }

    protected UserRegisterResult(Parcel in) {
        // Any non-zero byte reads as success, while writeToParcel only ever writes 1 or 0. The
        // byte must be read before the int to match the write order.
        success = in.readByte() != 0;
        userIndex = in.readInt();
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(success ? (byte) 1 : (byte) 0);
        dest.writeInt(userIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel in) {
            return new UserRegisterResult(in);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };
}
