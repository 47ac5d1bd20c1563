/*
 * Receives broadcasts carrying scale readings, checks them against the bound device and user,
 * converts them into SDK data objects and hands them to the data listener. It handles three
 * actions: a finished real-time measurement, a batch of stored measurements and an unsteady weight
 * during weighing. The device and user are set in the constructor and can be swapped through the
 * setters between broadcasts. While either one is null, every broadcast is dropped after a log
 * entry, including the plain weight updates.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

public class DataEventReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    private QNUser user;
    private QNDataListener dataListener;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNDataListener dataListener) {
        this.device = device;
        this.user = user;
        this.dataListener = dataListener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Both checks come before the action switch because the conversions below read the device
        // and user, so a missing one blocks every action.
        if (device == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA": {

                ScaleMeasuredBean mScaleMeasuredBean = intent.getParcelableExtra("com.dravanex.ble.EXTRA_MEASURED_DATA");
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData mScaleData = mScaleMeasuredBean == null ? null : mScaleMeasuredBean.getData();
                if (mScaleData == null || address == null) {
                    return;
                }
                // Readings from any other scale are ignored: the broadcast address must equal the
                // bound device's MAC exactly, as a case-sensitive string comparison.
                if (!device.getMac().equals(address)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + address + ";mCurDevice:" + device.getMac());
                    return;
                }
                QNScaleData temp = new QNScaleData();
                // The object returned by convertData replaces the empty one, and only that
                // returned object reaches the listener.
                temp = temp.convertData(device, mScaleData, user);

                // The listener is optional; conversion still runs when it is null, and the result
                // is then discarded.
                if (dataListener != null) {
                    dataListener.onGetScaleData(device, temp);
                }
                return;
            }
            case "com.dravanex.ble.BROADCAST_GET_STORE_DATA": {
                List<ScaleMeasuredBean> scaleMeasuredBeans = intent.getParcelableArrayListExtra("com.dravanex.ble.EXTRA_STORE_DATA");
                // A missing or empty list produces no callback, but a list whose entries are all
                // null or lack data still reaches the listener as an empty list.
                if (scaleMeasuredBeans == null || scaleMeasuredBeans.isEmpty()) {
                    return;
                }
                List<QNScaleStoreData> mStoreData = new ArrayList<>();
                for (ScaleMeasuredBean mScaleMeasuredBean : scaleMeasuredBeans) {
                    if (mScaleMeasuredBean == null || mScaleMeasuredBean.getData() == null) {
                        continue;
                    }
                    QNScaleStoreData temp = new QNScaleStoreData();
                    // Stored entries are converted with the device alone, without the user that
                    // the real-time path passes.
                    temp = temp.getStoreData(mScaleMeasuredBean.getData(), device);
                    mStoreData.add(temp);
                }
                if (dataListener != null) {
                    dataListener.onGetStoredScale(device, mStoreData);
                }
                return;
            }
            case "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT":
                // If the weight extra is absent, 0 is delivered as the weight.
                double weight = intent.getDoubleExtra("com.dravanex.ble.EXTRA_WEIGHT", 0);
                if (dataListener != null) {
                    dataListener.onGetUnsteadyWeight(device, weight);
                }
                break;
            default:
                break;
        }
    }
}
