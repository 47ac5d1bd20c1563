/*
 * Turns measurement events into local broadcasts, so receivers in the same process get them. Each
 * instance is bound to one context and one scale MAC address, which goes into every broadcast
 * except errors. setDeviceAddress retargets an existing instance when a different scale is
 * started. Measured data is filtered before sending: zero weights, null generated beans and empty
 * store lists produce no broadcast.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {

    protected String mDeviceAddress;

    protected Context mCtx;

    public MeasurePresenter(String deviceAddress, Context context) {
        this.mDeviceAddress = deviceAddress;
        this.mCtx = context;
    }

    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("MeasurePresenter", "onMeasureStateChange--newState:" + newState);

        // The action and extra keys here are literal strings rather than DecoderConst entries;
        // receivers must match them exactly.
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(double weight, double weightLeft) {
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        // Every real-time weight also carries connection state 1.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_WEIGHT, weight);
        intent.putExtra(DecoderConst.EXTRA_WEIGHT_LEFT, weightLeft);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetData(ScaleMeasuredBean measuredBean) {
        // Zero-weight measurements are dropped. So is any bean whose generate() returns null, and
        // the broadcast carries the generated bean, not the one passed in.
        if (measuredBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        ScaleMeasuredBean generate = measuredBean.generate();
        if (generate == null) {
            return;
        }
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra(DecoderConst.EXTRA_MEASURED_DATA, generate);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> measuredBeans) {
        // A null or empty list sends nothing.
        if (measuredBeans == null || measuredBeans.isEmpty()) {
            return;
        }
        QNLogUtils.log("MeasurePresenter", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + measuredBeans.size());

        Intent intent = new Intent(DecoderConst.BROADCAST_GET_STORE_DATA);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The cast requires an ArrayList; any other List implementation throws ClassCastException
        // here.
        intent.putParcelableArrayListExtra(DecoderConst.EXTRA_STORE_DATAS, (ArrayList<? extends Parcelable>) measuredBeans);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry a message and a code but no device address.
     */
    public void sendError(String errorMessage, int errorConst) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorConst);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void setDeviceAddress(String deviceAddress) {
        this.mDeviceAddress = deviceAddress;
    }
}
