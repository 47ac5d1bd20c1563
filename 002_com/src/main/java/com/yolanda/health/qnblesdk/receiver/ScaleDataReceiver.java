/*
 * Converts scale broadcasts into QNDataListener callbacks for one bound scale and user. Both
 * setUser and setScaleDevice must have supplied non-null values, or onReceive logs and drops every
 * intent. Real-time measurements are checked against the bound scale's MAC and converted with the
 * user. Stored records, unsteady weight and battery level read no address and are always credited
 * to the bound scale.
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

public class ScaleDataReceiver extends BroadcastReceiver {
    private QNUser user;
    private QNBleDevice scaleDevice;
    private QNDataListener listener;

    public ScaleDataReceiver(@NonNull QNUser user, QNDataListener listener) {
        this.user = user;
        this.listener = listener;
    }

    public void setScaleDevice(QNBleDevice scaleDevice) {
        this.scaleDevice = scaleDevice;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // 当前绑定的设备是否为null
        if (scaleDevice == null) {
            QNLogUtils.logAndWrite("ScaleDataEventReceiver", "当前绑定的秤为null");
            return;
        }

        // 当前绑定的用户是否为null
        if (user == null) {
            QNLogUtils.logAndWrite("ScaleDataEventReceiver", "当前绑定的用户为null");
            return;
        }

        // Actions other than the four handled below are ignored.
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA": {
                ScaleMeasuredBean scaleBean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing bean, a bean without data, or a missing address each end handling
                // without a callback.
                BleScaleData bleScaleData = scaleBean == null ?
                        null :
                        scaleBean.getData();
                if (bleScaleData == null || address == null) {
                    return;
                }
                // String.equals is case-sensitive, so the same address in a different letter case
                // is rejected.
                if (!scaleDevice.getMac().equals(address)) {
                    QNLogUtils.logAndWrite("ScaleDataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + address + ";mScaleDevice:" + scaleDevice.getMac());
                    return;
                }

                // Live data is converted against the bound user, while stored records below are
                // converted without a user.
                QNScaleData data = new QNScaleData().convertData(scaleDevice, bleScaleData, user);
                if (listener != null) {
                    listener.onGetScaleData(scaleDevice, data);
                }

                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA": {

                List<ScaleMeasuredBean> datas = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                if (datas == null || datas.isEmpty()) {
                    return;
                }
                // Null beans and beans without data are skipped, so the listener can still receive
                // an empty list when every entry is skipped.
                List<QNScaleStoreData> results = new ArrayList<>();
                for (ScaleMeasuredBean scaleMeasuredBean : datas) {
                    if (scaleMeasuredBean == null || scaleMeasuredBean.getData() == null) {
                        continue;
                    }
                    QNScaleStoreData qnScaleStoreData = new QNScaleStoreData().getStoreData(scaleMeasuredBean.getData(), scaleDevice);
                    results.add(qnScaleStoreData);
                }
                if (listener != null) {
                    listener.onGetStoredScale(scaleDevice, results);
                }
                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT": {
                // A missing weight extra arrives as 0.0 and is still reported.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                if (listener != null) {
                    listener.onGetUnsteadyWeight(scaleDevice, weight);
                }
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA": {
                int electric = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                // A level of 0, which is also the default for a missing extra, is treated as no
                // reading and is not reported.
                if (electric != 0 && listener != null) {
                    listener.onGetElectric(scaleDevice, electric);
                }
                break;
            }
        }
    }
}
