package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

public class ScaleMeasuredBean implements Parcelable {
    private static final String TAG = "ScaleMeasuredBean";
    /**
     * 称体重阻抗数据
     */
    private BleScaleData data;
    private BleUser user;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, data first and then
        // user. Otherwise the fields come back swapped.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
    }

    public ScaleMeasuredBean() {
    }

    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
    }

    public static final Parcelable.Creator<ScaleMeasuredBean> CREATOR = new Parcelable.Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel source) {
            return new ScaleMeasuredBean(source);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "ScaleMeasuredBean{" +
                "data=" + data +
                ", user=" + user +
                '}';
    }

    /**
     * 获取初始化的ScaleMeasuredBean
     * 设置用户后，该方法才能获取到ScaleMeasuredBean对象,
     * 用户为空时，会返回null
     */
    public ScaleMeasuredBean generate() {
        // Without a user there is nothing to initialise against, so this returns null. The
        // returned bean may not be this one, because an adapter can return another object.
        if(user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }
        ScaleMeasuredBean fixedScaleData = fixData(this);
        BleScaleData data = fixedScaleData.getData();
        BleUser user = fixedScaleData.getUser();
        // This runs after adjustment, so init works on the adjusted values.
        data.init(data.getMethod(), user );

        // The heart index is only computed for a positive heart rate. Otherwise it keeps whatever
        // value it already had.
        if(data.getHeartRate() > 0) {
            data.setHeartIndex(data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), (data.getWeight()), data.getHeartRate()));
        }
        return fixedScaleData;
    }

    private ScaleMeasuredBean fixData(ScaleMeasuredBean scaleMeasuredData) {
        QNLogUtils.companyLog(TAG, "调整之前:" + scaleMeasuredData);
        // With no adjust adapter registered, the input bean is returned unchanged.
        ScaleMeasuredBean fixedScaleData = scaleMeasuredData;
        ResistanceAdjust adapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adapter != null) {
            fixedScaleData = adapter.adjustResistance((ScaleMeasuredBean)fixedScaleData);
        }
        QNLogUtils.companyLog(TAG, "调整之后:" + fixedScaleData);
        return fixedScaleData;
    }
}
