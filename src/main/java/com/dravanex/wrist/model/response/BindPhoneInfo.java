/*
 * Reply carrying two bind ids, this phone's and the one stored on the band, after the inherited
 * command code. Comparing the two shows whether the band was last bound to this phone. Either id
 * may be null, and Parcel's string methods carry null through.
 */
package com.dravanex.wrist.model.response;

import android.os.Parcel;

/**
 * Bind ids: this phone's and the one the band was last bound to (reply 09 01).
 */
public class BindPhoneInfo extends BaseResponseData {

    /**
     * this phone's bind id
     */
    private String curBindId;

    /**
     * bind id stored on the band
     */
    private String lastBindId;

    public BindPhoneInfo() {
    }

    public String getCurBindId() {
        return curBindId;
    }

    public void setCurBindId(String curBindId) {
        this.curBindId = curBindId;
    }

    public String getLastBindId() {
        return lastBindId;
    }

    public void setLastBindId(String lastBindId) {
        this.lastBindId = lastBindId;
    }

    /**
     * super(in) reads the command code first; the two strings then follow in the order
     * writeToParcel writes them, current id before last id.
     */
    protected BindPhoneInfo(Parcel in) {
        super(in);
        this.curBindId = in.readString();
        this.lastBindId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.curBindId);
        dest.writeString(this.lastBindId);
    }

    public static final Creator<BindPhoneInfo> CREATOR = new Creator<BindPhoneInfo>() {
        @Override
        public BindPhoneInfo createFromParcel(Parcel in) {
            return new BindPhoneInfo(in);
        }

        @Override
        public BindPhoneInfo[] newArray(int size) {
            return new BindPhoneInfo[size];
        }
    };
}
