/*
 * Base class for scale decoders; it holds the scale, user and callback and turns raw readings into
 * result objects. Subclasses decode a raw integer weight with decodeWeight, pack it with the
 * resistances into a BleScaleData through buildData, and wrap that with the user in buildBean.
 * They report progress through changeMeasureState, which calls the callback only when the state
 * actually changes. buildData reads the scale's mac and algorithm, so mScale must be set before it
 * runs.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Calendar;
import java.util.Date;

/**
 * 体脂秤解码器父类。<br>
 * 需要手动调用 changeMeasureState() 来反馈测量状态。
 */
public abstract class MeasureDecoder implements QNDecoder {

    protected BleUser mUser;

    protected BleScale mScale;

    protected MeasureCallback mCallback;

    //初始测量状态
    protected int mBleState = 1;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread created the
     * decoder.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    //厂家版本号
    protected int scaleVersion;

    //蓝牙模块版本号
    protected int bleVersion;

    /**
     * @param scale discover 阶段获取的 scale
     * @param user  目前的用户
     */
    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
    }

    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setData(data);
        scaleMeasuredBean.setUser(user);
        return scaleMeasuredBean;
    }

    /**
     * 构建 Data
     */
    protected BleScaleData buildData(double weight, long measureTime, int resistance50, int resistance500, boolean isHoltekState) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(isHoltekState);
        data.setWeight(weight);
        data.setMeasureTime(new Date(measureTime));
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        // The true resistance fields start out equal to the raw values.
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMac(mScale.getMac());
        data.setMethod(mScale.getAlgorithm());
        return data;
    }

    /**
     * 通过整型 以及除数因子 计算 Double 类型的 体重
     */
    protected double decodeWeight(int weight, double divisionFactor) {
        // divisionFactor must be non-zero. With zero, a non-zero weight becomes Infinity and the
        // loop never ends.
        double result = weight / divisionFactor;
        // Example: raw 7250 with divisor 10 gives 725.0, which is above 250, so it becomes 72.5; a
        // result of exactly 250 is kept.
        while (result > DecoderConst.MAX_WEIGHT) {
            result /= 10;
        }
        return result;
    }

    /**
     * 当切换测量状态
     */
    protected void changeMeasureState(int bleState) {
        // A repeated state is ignored, so the callback fires once per transition; with a null
        // callback the state is still updated.
        if (mBleState == bleState) {
            return;
        }
        mBleState = bleState;
        if (null != mCallback) {
            mCallback.onMeasureStateChange(bleState);
        }
    }

    public void setScale(BleScale scale) {
        this.mScale = scale;
    }

    public void setUser(BleUser user) {
        this.mUser = user;
    }
}
