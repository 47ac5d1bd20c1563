/*
 * Receives the scale service's local broadcasts and turns them into QNDataListener calls for one
 * bound device and user. Unsteady weight is passed on as a raw double. Measured data is converted
 * to QNScaleData only when its MAC matches the bound device. Stored records are each converted to
 * QNScaleStoreData and delivered together as one list. The device and user can be replaced through
 * the setters, and while either one is null every broadcast is dropped.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据回调广播接收类
 */

public class DataEventReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    private QNUser user;
    private QNDataListener listener;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user,QNDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device){
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        
        if (device == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        // Actions other than the three handled below fall through and do nothing.
        switch (intent.getAction()) {
            case ScaleBleService.BROADCAST_GET_REAL_TIME_WEIGHT: {
                // A missing weight extra defaults to 0, and that 0 is forwarded as is.
                double weight = intent.getDoubleExtra(ScaleBleService.EXTRA_WEIGHT, 0);
                if (listener != null) {
                    listener.onGetUnsteadyWeight(device,weight);
                }
                break;
            }
            case ScaleBleService.BROADCAST_GET_REAL_TIME_DATA: {
                final BleScaleData measuredData = intent.getParcelableExtra(ScaleBleService.EXTRA_MEASURED_DATA);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The MAC check keeps data from some other connected scale away from this device's
                // listener; data with a missing address is dropped too.
                if (measuredData == null || mac == null){
                    return;
                }else if (!device.getMac().equals(mac)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + mac+";mCurDevice:"+device.getMac());
                    return;
                }
                QNScaleData scaleData = new QNScaleData().convertData(device,measuredData,user);
                if (listener != null){
                    listener.onGetScaleData(device,scaleData);
                }
                break;
            }
            case ScaleBleService.BROADCAST_GET_STORE_DATA: {
                List<BleScaleData> bleScaleDatas = intent.getParcelableArrayListExtra(ScaleBleService.EXTRA_STORE_DATA);
                // A missing or empty stored list produces no callback at all.
                if(bleScaleDatas == null || bleScaleDatas.isEmpty()) return;
                List<QNScaleStoreData> scaleStoreDatas = new ArrayList<>();
                for(BleScaleData scaleData :bleScaleDatas){
                    scaleStoreDatas.add(new QNScaleStoreData().getStoreData(scaleData,device));
                }
                if (listener != null){
                    listener.onGetStoredScale(device,scaleStoreDatas);
                }
                break;
            }
        }
    }

}
