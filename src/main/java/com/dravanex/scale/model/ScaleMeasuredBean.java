/*
 * Carries one weighing record, with its data, user, protocol type and firmware version, across
 * Android Parcels and turns it into finished data through generate. By default generate first runs
 * the resistances through the adapter registered with ResistanceAdjustManager. It then initialises
 * the data for the user and adds a heart index when a heart rate is present.
 */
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
    /**
     * Which user-scale protocol the record came by (1 or 2 on user scales, else 0).
     */
    private int scaleProtocolType;
    /**
     * The scale's firmware version when it measured.
     */
    private int bleScaleVersion;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order the Parcel constructor reads; swapping any two
        // would misread the record.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.scaleProtocolType);
        dest.writeInt(this.bleScaleVersion);
    }

    public ScaleMeasuredBean() {
    }

    protected ScaleMeasuredBean(Parcel in) {
        // Each nested Parcelable is read with its own class's loader so that class can be found
        // when it is rebuilt.
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
        this.scaleProtocolType = in.readInt();
        this.bleScaleVersion = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild the bean from a Parcel.
     */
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

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    public int getBleScaleVersion() {
        return bleScaleVersion;
    }

    public void setBleScaleVersion(int bleScaleVersion) {
        this.bleScaleVersion = bleScaleVersion;
    }

    @Override
    public String toString() {
        // Only data and user are printed; the protocol type and version are left out.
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
        return generate(true);
    }

    /**
     * As {@link #generate()}; with adjustResistance false the registered ResistanceAdjust is
     * skipped, for data whose resistances were adjusted before.
     */
    public ScaleMeasuredBean generate(boolean adjustResistance) {
        // Without a user there is nothing to initialise against, so this returns null. An
        // adapter may hand back other data, which then replaces this bean's data.
        if(user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }
        // fixData returns the bean it is given, so either way fixedScaleData is this bean, and
        // generate returns this same instance, now changed.
        ScaleMeasuredBean fixedScaleData = adjustResistance ? fixData(this) : this;
        BleScaleData data = fixedScaleData.getData();
        BleUser user = fixedScaleData.getUser();
        // Data must already be set; it is initialised with its own method and the user.
        data.init(data.getMethod(), user );

        // A heart index is computed only for a positive heart rate, from height, age from calcAge,
        // gender, weight and the rate.
        if(data.getHeartRate() > 0) {
            data.setHeartIndex(data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), data.getWeight(), data.getHeartRate()));
        }
        return fixedScaleData;
    }

    private ScaleMeasuredBean fixData(ScaleMeasuredBean scaleMeasuredData) {
        QNLogUtils.companyLog(TAG, "调整之前:" + scaleMeasuredData);
        // The adapter comes from a shared singleton; when none is registered, the data passes
        // through unchanged, and both log lines show the bean before and after.
        ResistanceAdjust adapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adapter != null) {
            scaleMeasuredData.setData(adapter.adjustResistance(scaleMeasuredData.getData()));
        }
        QNLogUtils.companyLog(TAG, "调整之后:" + scaleMeasuredData);
        return scaleMeasuredData;
    }
}
