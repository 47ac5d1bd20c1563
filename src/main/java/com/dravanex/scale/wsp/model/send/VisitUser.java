/*
 * Parcelable pair of a user's index on the scale and that user's consent key. It is the element
 * type of the lists passed to WspSendManager's delete methods, and both ints are parcelled in
 * declaration order.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤上的一个用户：序号和密钥（consent code）。访问、删除用户时使用
 */
public class VisitUser implements Parcelable {

    /**
     * 用户在秤上的序号
     */
    private int userIndex;
    /**
     * 用户密钥，-1 表示未知
     */
    private int key = -1;

    public VisitUser() {
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "VisitUser{userIndex=" + userIndex + ", key=" + key + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // deleteUser(list) sends both values for each user, while deleteUserWithDefined sends only
        // the index, so the key may stay -1 for that path.
        dest.writeInt(this.userIndex);
        dest.writeInt(this.key);
    }

    protected VisitUser(Parcel in) {
        this.userIndex = in.readInt();
        this.key = in.readInt();
    }

    public static final Creator<VisitUser> CREATOR = new Creator<VisitUser>() {
        @Override
        public VisitUser createFromParcel(Parcel source) {
            return new VisitUser(source);
        }

        @Override
        public VisitUser[] newArray(int size) {
            return new VisitUser[size];
        }
    };
}
