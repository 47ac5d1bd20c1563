/*
 * Holds a single immutable flag, set by the decoder from the custom-service reply, that travels
 * through a Parcel as one byte.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 按指定编号删除秤上用户的结果。随 BROADCAST_GET_USER_DEFINED_DELETE_DATA 发出。
 */
public class UserDefinedDeleteResult implements Parcelable {
    private final boolean deleteSuccess;

    public UserDefinedDeleteResult(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    protected UserDefinedDeleteResult(Parcel in) {
        // Reads back the byte written by writeToParcel; any nonzero value means success.
        deleteSuccess = in.readByte() != 0;
    }

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(deleteSuccess ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<UserDefinedDeleteResult> CREATOR = new Creator<UserDefinedDeleteResult>() {
        @Override
        public UserDefinedDeleteResult createFromParcel(Parcel in) {
            return new UserDefinedDeleteResult(in);
        }

        @Override
        public UserDefinedDeleteResult[] newArray(int size) {
            return new UserDefinedDeleteResult[size];
        }
    };
}
