/*
 * Turns decoded scale events into in-process broadcasts: each public method builds an Intent with
 * a fixed action, attaches the device address and the event payload, and sends it through
 * LocalBroadcastManager using the context held by MeasurePresenter. Most methods only relay a
 * result object or flag. The two measurement paths do extra work first. Live readings with zero
 * weight are dropped. When the isEightWsp flag is set, each reading's body data is recalculated
 * and then partly restored before it is sent on. Stored records go to the parent's onGetStoreData
 * instead of being broadcast here.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * WSP测量业务处理Presenter
 */
public class WspMeasurePresenter extends MeasurePresenter {

    private static final String TAG = WspMeasurePresenter.class.getSimpleName();

    /**
     * The address and context are handed to MeasurePresenter, which keeps them as mDeviceAddress
     * and mCtx for every broadcast built in this class.
     */
    public WspMeasurePresenter(String mDeviceAddress, Context mCtx) {
        super(mDeviceAddress, mCtx);
    }

    /**
     * 测量数据处理，体重为0的数据被过滤掉
     */
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean, boolean isEightWsp) {
        // The bean and its data must be non-null, or this line throws NullPointerException. A
        // reading whose weight is 0 returns before any broadcast, so receivers never see it.
        BleScaleData data = scaleMeasuredBean.getData();
        if (data.getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // With the flag set, the bean's data object is changed in place before broadcasting, so
        // the Intent carries the adjusted values.
        if (isEightWsp) {
            generateFinalData(scaleMeasuredBean);
        }
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_MEASURED_DATA, scaleMeasuredBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Runs calcSpecialtyBodyData on the bean's own data, then copies fifteen basic fields back
     * from the clone, so only values that call sets outside this list survive. For example, if
     * bodyfat was 22.5 and the call sets it to 24.0, setBodyfat puts back 22.5.
     */
    private void generateFinalData(ScaleMeasuredBean bean) {
        /**
         * 处理特殊体脂数据，之后恢复原有的基础体脂数据
         */
        BleScaleData data = bean.getData();
        BleUser user = bean.getUser();
        // The clone must be taken before calcSpecialtyBodyData; if it were taken afterwards, the
        // restore would copy the already changed values back.
        BleScaleData tempData = (BleScaleData) data.clone();
        data.calcSpecialtyBodyData(user);

        data.setBmi(tempData.getBmi());
        data.setBmr(tempData.getBmr());
        data.setBodyAge(tempData.getBodyAge());
        data.setBodyfat(tempData.getBodyfat());
        data.setBodyShape(tempData.getBodyShape());
        data.setBone(tempData.getBone());
        data.setHeartRate(tempData.getHeartRate());
        data.setHeartIndex(tempData.getHeartIndex());
        data.setLbm(tempData.getLbm());
        data.setMuscle(tempData.getMuscle());
        data.setMuscleMass(tempData.getMuscleMass());
        data.setProtein(tempData.getProtein());
        data.setWater(tempData.getWater());
        data.setVisfat(tempData.getVisfat());
        data.setScore(tempData.getScore());
        bean.setData(data);
    }


    /**
     * With the flag set, a null or empty list returns without calling the parent, so nothing is
     * forwarded. Without the flag, the list goes to MeasurePresenter.onGetStoreData unchanged,
     * even when it is null.
     */
    public void onGetStoreData(List<ScaleMeasuredBean> beanList, boolean isEightWsp) {
        if (isEightWsp) {
            if (null != beanList && !beanList.isEmpty()) {
                List<ScaleMeasuredBean> finalList = new ArrayList<>();
                for (ScaleMeasuredBean bean : beanList) {
                    BleUser bleUser = bean.getUser();
                    // 255 marks an unknown user
                    if (bleUser.getUserIndex() != WSPBleConst.USER_ID_UNKNOWN && bleUser.getUserIndex() > 0) {
                        generateFinalData(bean);
                    }
                    finalList.add(bean);
                }
                super.onGetStoreData(finalList);
            }
        } else {
            super.onGetStoreData(beanList);
        }
    }


    /**
     * The result object is attached as an extra, so UserRegisterResult must fit one of Intent's
     * putExtra overloads, such as Parcelable or Serializable. The delete, visit and defined-delete
     * methods below follow the same pattern with their own action and key.
     */
    public void onGetUserRegisterResult(UserRegisterResult bean) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_GET_USER_REGISTER_DATA);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_USER_REGISTER_DATA, bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }


    public void onGetUserDeleteResult(UserDeleteResult bean) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_GET_USER_DELETE_DATA);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_USER_DELETE_DATA, bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetUserVisitResult(UserVisitResult bean) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_GET_USER_VISIT_DATA);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_USER_VISIT_DATA, bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetWIFIConnectStatus(boolean status) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_GET_WIFI_CONNECT_STATUS);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_WIFI_CONNECT_STATUS, status);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * This method only signals readiness; the Intent carries the device address and no other
     * payload.
     */
    public void onReadyReadWeightAndBodyData() {
        final Intent intent = new Intent(DecoderConst.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_GET_USER_DEFINED_DELETE_DATA);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_USER_DEFINED_DELETE_DATA, userDeleteResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * userId and userIndex are sent together, so a receiver can match the outcome to the user that
     * was synced.
     */
    public void syncUserInfoComplete(String userId, int userIndex, boolean success) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_ON_SYNC_USER_INFO_COMPLETE);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_ON_SYNC_USER_ID, userId);
        intent.putExtra(DecoderConst.EXTRA_ON_SYNC_USER_INDEX, userIndex);
        // true once every user-data write was accepted by the scale, false once one was refused
        intent.putExtra(DecoderConst.EXTRA_ON_SYNC_USER_RESULT, success);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetResetResult(boolean result) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_GET_WSP_RESET_RESULT);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_GET_WSP_RESET_RESULT, result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onUpdateIdentifyWeightResult(boolean result) {
        final Intent intent = new Intent(DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_UPDATE_IDENTIFY_WEIGHT, result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * The action and extra key here are string literals, not DecoderConst fields, so receivers
     * must register for this exact action text.
     */
    public void onSetFatMeasurementResult(boolean result) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 体重稳定数据
     */
    public void onGetStableWeight(Double weight) {
        // weight is a boxed Double, so Java picks the putExtra overload taking Serializable and
        // does not unbox it at this call.
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_STABLE_WEIGHT);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_STABLE_WEIGHT, weight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

}
