/*
 * Mutable, Parcelable bundle of what WspSendManager.syncUserInfo writes for one scale user: the
 * index and key used for the consent step, then gender, height, birthday, age and algorithm.
 * WspUtils.transBleUserToUserInfo fills it from a BleUser. Fields go through a Parcel in
 * declaration order, with the birthday as epoch milliseconds or -1 when absent.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 同步到秤上的用户资料（命令 814）：先用序号和密钥授权，再写入性别、身高、生日、年龄和算法
 */
public class UserInfo implements Parcelable {

    /**
     * Index and key are used only by the consent write that comes before the profile writes; the
     * key is sent as its low 16 bits.
     */
    private int userIndex;
    private int key;
    /**
     * 0 女 1 男（BleUser 的取值）
     */
    private int gender;
    /**
     * 身高，单位 cm
     */
    private int height;
    private Date birthday;
    private int age;
    /**
     * syncUserInfo sends this as a single byte, so only its low 8 bits reach the scale.
     */
    private int algorithm;

    public UserInfo() {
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

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String toString() {
        // The key is left out of the text, and syncUserInfo logs this string, so the log shows the
        // user but not the consent code.
        return "UserInfo{userIndex=" + userIndex + ", gender=" + gender + ", height=" + height
                + ", birthday=" + birthday + ", age=" + age + ", algorithm=" + algorithm + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userIndex);
        dest.writeInt(this.key);
        dest.writeInt(this.gender);
        dest.writeInt(this.height);
        // A null birthday is written as -1 and read back as null, which makes syncUserInfo skip
        // the birthday write.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.age);
        dest.writeInt(this.algorithm);
    }

    protected UserInfo(Parcel in) {
        this.userIndex = in.readInt();
        this.key = in.readInt();
        this.gender = in.readInt();
        this.height = in.readInt();
        long tmpBirthday = in.readLong();
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.age = in.readInt();
        this.algorithm = in.readInt();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
