/*
 * Receives scale broadcast intents and converts them into calls on a QNScaleDataListener for
 * devices registered by MAC address. The constructor and addDevice fill the MAC-keyed device map,
 * and setUser swaps the user used for real-time conversion. onReceive first needs a non-null
 * intent, at least one registered device and a non-null user. It then dispatches on the action:
 * full measurements, stored-record batches, unsteady weight, battery level, connection-state codes
 * and height-measure failure. Intents whose MAC is not in the map are dropped, and each handled
 * action is logged.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataEventReceiver extends BroadcastReceiver {

    /**
     * May be null; every callback site checks it, so the receiver can run without a listener and
     * only log.
     */
    private QNScaleDataListener listener;

    /**
     * Keyed by each device's getMac() value, so registering a second device with the same MAC
     * replaces the first. Lookups with a missing (null) MAC extra find nothing, so such intents
     * count as unknown devices.
     */
    private Map<String,QNBleDevice> devicesByMac = new HashMap<>();


    /**
     * Applied only to real-time measurements; stored records take their user from the record
     * itself.
     */
    private QNUser user;
    /**
     * The null check is kept even though the parameter is annotated non-null, so a null device
     * just leaves the map empty and onReceive will bail out until addDevice is called.
     */
    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {

        if (device != null) {
            devicesByMac.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;

    }

    /**
     * Lets one receiver serve several scales; null devices are ignored rather than stored under a
     * null key.
     */
    public void addDevice(QNBleDevice device) {
        if(device!=null){
            devicesByMac.put(device.getMac(), device);
        }
    }

    /**
     * A null user makes onReceive ignore every intent until a non-null user is set again.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // These guards run before the action is read, so no broadcast of any kind reaches the
        // listener while no device or no user is bound.
        if (devicesByMac.isEmpty()) {
            QNLogUtils.logAndWrite("DataEventReceiver", "\u5f53\u524d\u7ed1\u5b9a\u7684\u8bbe\u5907\u4e3anull");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "\u5f53\u524d\u7ed1\u5b9a\u7684\u7528\u6237\u4e3anull");
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA": {
                // 实时数据
                ScaleMeasuredBean scaleBean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData bleScaleData = scaleBean == null ? null : scaleBean.getData();
                // A full measurement needs both the payload and the sender's MAC; either missing
                // drops the intent without logging.
                if (bleScaleData == null || mac==null) {
                    return;
                }
                if (devicesByMac.get(mac) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "\u83b7\u53d6\u6570\u636e\u7684\u5f53\u524d\u8bbe\u5907\u548c\u4f20\u9012\u7ed1\u5b9a\u7684\u8bbe\u5907\u4e0d\u540c:" + mac+";mCurDevice:"+devicesByMac.get(mac));
                    return;
                }
                // Converts the raw scale data using the registered device and the current user,
                // then hands the same device object to the listener.
                QNScaleData qnScaleData = new QNScaleData().convertData(devicesByMac.get(mac), bleScaleData, user);
                if (listener != null) {
                    listener.onGetScaleData(devicesByMac.get(mac), qnScaleData);
                }
                QNLogUtils.log("DataEventReceiver", "\u83b7\u53d6\u5230\u5b9e\u65f6\u6570\u636e");
                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA": {
                // 获取存储数据
                List<ScaleMeasuredBean> storeDatas = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The device check runs before the emptiness check, so an unknown MAC is logged
                // even when the batch is empty.
                if (devicesByMac.get(mac) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "\u83b7\u53d6\u5b58\u50a8\u6570\u636e\u7684\u5f53\u524d\u8bbe\u5907\u548c\u4f20\u9012\u7ed1\u5b9a\u7684\u8bbe\u5907\u4e0d\u540c:" + mac+";mCurDevice:"+devicesByMac.get(mac));
                    return;
                }

                if (storeDatas==null||storeDatas.isEmpty()) {
                    return;
                }
                // The parcelled list is copied before iteration, so the results and the loop do
                // not depend on the list object returned by the intent.
                CopyOnWriteArrayList<ScaleMeasuredBean> scaleStoreDatas = new CopyOnWriteArrayList<>();
                scaleStoreDatas.addAll(storeDatas);
                CopyOnWriteArrayList<QNScaleStoreData> qnScaleStoreDataList = new CopyOnWriteArrayList<>();
                for (ScaleMeasuredBean scaleBean : scaleStoreDatas) {
                    // Null records, or records without data, are skipped. If every record is
                    // skipped, the listener still receives an empty list.
                    if (scaleBean == null || scaleBean.getData()==null) {
                        continue;
                    }
                    QNScaleStoreData qnScaleStoreData = new QNScaleStoreData();

                    // 用户数据这里处理
                    if (scaleBean.getScaleProtocolType() == 1) {
                        BleUser bleUser = scaleBean.getUser();
                        // Only protocol type 1 records carry a user. The index must be above 0 and
                        // not 255, e.g. index 3 attaches the user, while 0 or 255 leaves hasUser
                        // unset. bleUser itself is not null-checked here.
                        if (bleUser.getUserIndex() > 0 && bleUser.getUserIndex() != 255) {
                            qnScaleStoreData.setUser(new QNUser().fromBleUser(bleUser));
                            qnScaleStoreData.setHasUser(true);
                        }
                    }

                    // Each record is built against the same registered device looked up by the
                    // intent's MAC.
                    qnScaleStoreDataList.add(qnScaleStoreData.buildData(scaleBean.getData(), devicesByMac.get(mac)));
                }
                if (listener != null) {
                    listener.onGetStoredScale(devicesByMac.get(mac), qnScaleStoreDataList);
                }
                QNLogUtils.log("DataEventReceiver", "\u83b7\u53d6\u5230\u5b58\u50a8\u6570\u636e");

                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT": {
                // 获取实时体重
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devicesByMac.get(mac) != null) {
                    listener.onGetUnsteadyWeight(devicesByMac.get(mac), weight);
                }
                QNLogUtils.log("DataEventReceiver", "\u83b7\u53d6\u5230\u5b9e\u9645\u4f53\u91cd\uff1a" + weight);

                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA": {
                // 获取电量
                int battery = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A battery value of 0, including a missing extra, is treated as no reading:
                // neither the callback nor the log runs.
                if (battery != 0) {
                    if (listener != null && devicesByMac.get(mac) != null) {
                        listener.onGetElectric(devicesByMac.get(mac), battery);
                    }
                    QNLogUtils.log("DataEventReceiver", "\u83b7\u53d6\u5230\u7535\u91cf\uff1a" + battery);

                }
                break;
            }

            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing extra defaults to 0, which matches no case below, so the intent is
                // ignored silently.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // States 5 to 9 are forwarded with their own value. 20 becomes 10, 22 and 34 both
                // become 11, 21 and 35 both become 12, and any other state is neither forwarded
                // nor logged.
                switch (state) {
                    case 5:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 5);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u5f00\u59cb\u6d4b\u91cf\u6570\u636e");
                        break;
                    case 6:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 6);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u6b63\u5728\u6d4b\u8bd5\u5b9e\u65f6\u4f53\u91cd");
                        break;
                    case 8:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 8);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u6b63\u5728\u6d4b\u8bd5\u5fc3\u7387");
                        break;
                    case 7:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 7);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u6b63\u5728\u6d4b\u8bd5\u751f\u7269\u963b\u6297");
                        break;
                    case 9:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 9);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u6d4b\u91cf\u5b8c\u6210");
                        break;

                    case 20:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 10);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u6b63\u5728\u8bbe\u7f6eWIFI");
                        break;

                    case 22:
                    case 34:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 11);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u8bbe\u7f6eWIFI\u6210\u529f");
                        break;

                    case 21:
                    case 35:
                        if (listener != null && devicesByMac.get(mac) != null) {
                            listener.onScaleStateChange(devicesByMac.get(mac), 12);
                        }
                        QNLogUtils.log("DataEventReceiver", "\u84dd\u7259\u79e4\u8bbe\u7f6eWIFI\u5931\u8d25");
                        break;
                }
                break;
            }
            // This case has no braces, so its mac variable is scoped to the whole switch block.
            // The other cases wrap their own mac declarations in braces to avoid a
            // duplicate-variable error. The failure is reported to the listener as state 14.
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL"://身高仪测量失败
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devicesByMac.get(mac) != null) {
                    listener.onScaleStateChange(devicesByMac.get(mac), 14);
                }
                QNLogUtils.log("DataEventReceiver", "\u8eab\u9ad8\u4e00\u4f53\u673a\u6d4b\u91cf\u5931\u8d25");
                break;

        }
    }
}
