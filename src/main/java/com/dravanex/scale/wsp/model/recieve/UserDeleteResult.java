/*
 * Carries the scale's answer to a user-delete request as a Parcelable, so it can travel in a
 * broadcast Intent. The single int is written and read back unchanged, so a caller must compare it
 * with 1 itself.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤上删除用户的结果：1 表示成功，其他值为失败。随 BROADCAST_GET_USER_DELETE_DATA 发出。
 */
public class UserDeleteResult implements Parcelable {
    private final int deleteResult;

    public UserDeleteResult(int deleteResult) {
        this.deleteResult = deleteResult;
    }

    /**
     * Reads the one int that writeToParcel wrote; any field added later must be read here in the
     * same order as it is written.
     */
    protected UserDeleteResult(Parcel in) {
        deleteResult = in.readInt();
    }

    public int getDeleteResult() {
        return deleteResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deleteResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel in) {
            return new UserDeleteResult(in);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };
}
