/*
 * Receives broadcast intents from the BLE scale layer and turns them into calls on one
 * QNScaleDataListener, for the devices it holds keyed by MAC address. Nothing is handled until at
 * least one device and a user are set. After that, each event is forwarded only when the intent's
 * address matches a held device. Battery, unsteady-weight, connection-state and height-failure
 * actions each map to a single listener call. Real-time and stored measurements are converted
 * through QNScaleData or QNScaleStoreData, and scales of category 1 are first reduced to basic
 * fields.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import internal.scale.adjust.callback.EightVisitorAdjustorCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by getMac(), so adding a device whose MAC is already present replaces the earlier
     * entry. getDevices hands out this same map, so a caller's changes to it alter which addresses
     * onReceive accepts.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();
    /**
     * Read on every broadcast: while it is null, onReceive drops every intent, and the real-time
     * path passes it to convertData.
     */
    private QNUser user;
    /**
     * May be null; every handler checks it before calling, but the logging after each call still
     * runs.
     */
    private QNScaleDataListener listener;

    /**
     * A null device is tolerated despite the annotation and simply leaves the map empty. The
     * manager's shared instance also receives an adjustor callback built around this receiver.
     */
    public DataEventReceiver(@NonNull QNBleDevice device,
                             @NonNull QNUser user,
                             QNScaleDataListener listener) {
        if (device != null) {
            this.devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;

        //将此八电极抛出给用户进行调整
        EightVisitorAdjustManager.getInstance().setEightVisitorAdjustor(new EightVisitorAdjustorCallback(this));
    }

    /**
     * A null device is ignored; a device with an existing MAC replaces the stored one.
     */
    public void addDevice(QNBleDevice device) {
        if (device != null) {
            this.devices.put(device.getMac(), device);
        }

    }

    /**
     * Takes effect on the next broadcast; passing null makes onReceive ignore everything until a
     * user is set again.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    public Map<String, QNBleDevice> getDevices() {
        return devices;
    }

    public QNUser getUser() {
        return user;
    }

    public QNScaleDataListener getListener() {
        return listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards run in this order, so an empty device map is logged before a missing user is
        // checked.
        if (null == intent) {
            return;
        }

        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }

        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                // The default 0 doubles as "absent", so a missing extra and a reading of 0 both
                // skip the callback and the log.
                int data = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (data != 0) {
                    if (listener != null && devices.get(mac) != null) {
                        listener.onGetElectric(devices.get(mac), data);
                    }
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取到电量：" + data);
                }
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                ScaleMeasuredBean scaleMeasuredBean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String mac1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing bean, payload or address ends the call silently, without logging.
                if (scaleMeasuredBean == null || scaleMeasuredBean.getData() == null || mac1 == null) {
                    return;
                }
                BleScaleData tempscaleData = null;
                // Data from an address that was never added is logged and dropped.
                if (devices.get(mac1) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + mac1 + ";mCurDevice:" + devices.get(mac1));
                    return;
                }
                // For category 1 only weight, time, MAC, method and BMI are copied into a fresh
                // BleScaleData; every other field keeps that object's defaults.
                if (devices.get(mac1).getScaleCategory() == 1) {
                    tempscaleData = new BleScaleData();
                    tempscaleData.setWeight(scaleMeasuredBean.getData().getWeight());
                    tempscaleData.setMeasureTime(scaleMeasuredBean.getData().getMeasureTime());
                    tempscaleData.setMac(scaleMeasuredBean.getData().getMac());
                    tempscaleData.setMethod(scaleMeasuredBean.getData().getMethod());
                    tempscaleData.setBmi(scaleMeasuredBean.getData().getBmi());
                    QNLogUtils.logAndWrite("DataEventReceiver", "体重秤，其他指标均为0");
                } else {
                    tempscaleData = scaleMeasuredBean.getData();
                }

                QNScaleData scaleData = new QNScaleData();
                // The result depends on the device, the reduced data and the current user; the
                // protocol type is copied from the bean afterwards, not derived here.
                QNScaleData scaleData1 = scaleData.convertData((devices.get(mac1)), tempscaleData, user);
                scaleData1.setScaleProtocolType(scaleMeasuredBean.getScaleProtocolType());
                QNLogUtils.logAndWrite("DataEventReceiver", "获取到实时数据");
                QNBleDevice device = devices.get(mac1);
                if (listener != null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "准备发送数据 mac: " + mac1);
                    listener.onGetScaleData(device, scaleData1);
                }
                // Items are logged after the listener call, so the log shows what was already
                // delivered.
                List<QNScaleItemData> itemDataList = scaleData1.getAllItem();
                for (QNScaleItemData qnScaleItemData : itemDataList) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取到测量完成数据 " + qnScaleItemData.getName() + "  " + qnScaleItemData.getValue());
                }
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> mStoreDatas =
                        intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String mac2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The device check comes before the list check, so an unknown address is logged
                // even when its list is empty.
                if (devices.get(mac2) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + mac2 + ";mCurDevice:" + devices.get(mac2));
                    return;
                }
                if (mStoreDatas == null || mStoreDatas.isEmpty()) {
                    return;
                }

                // 获取当前设备的mode和mStoreDatas的scaleType
                try {
                    String mode = devices.get(mac2).getModeId();
                    // Only the first record's version is consulted for the whole batch.
                    int scaleType = mStoreDatas.get(0).getBleScaleVersion();

                    // 初始化支持的model列表
                    List<String> supportedModels = new ArrayList<String>() {{
                        add("04E4");
                        add("04B9");
                        add("0509");
                    }};

                    // 初始化支持的scaleType列表
                    List<Integer> supportedScaleTypes = new ArrayList<Integer>() {{
                        add(12);
                        add(13);
                        add(0x1e);
                    }};

                    // 判断当前设备是否符合条件
                    if (supportedModels.contains(mode) && supportedScaleTypes.contains(scaleType)) {

                        // 检查mStoreDatas是否按照时间倒序排列，否则不作处理
                        boolean isOrderedCorrectly = true;
                        // Each record must be strictly newer than the next: times 300, 200, 100
                        // pass, while 300, 300 fails. On failure the method returns, so no
                        // stored-data callback fires for this broadcast.
                        for (int i = 0; i < mStoreDatas.size(); i++) {
                            int previous = i - 1;
                            if (previous >= 0) {
                                isOrderedCorrectly = mStoreDatas.get(previous).getData().getMeasureTime().getTime()
                                        > mStoreDatas.get(i).getData().getMeasureTime().getTime();
                            }
                            if (!isOrderedCorrectly) {
                                return;
                            }
                        }

                        // 删除时间超过20天的数据
                        Long currentTime = System.currentTimeMillis();
                        Iterator<ScaleMeasuredBean> iterator = mStoreDatas.iterator();
                        while (iterator.hasNext()) {
                            ScaleMeasuredBean storeBean = iterator.next();
                            long measureTime = storeBean.getData().getMeasureTime().getTime();
                            long timeDifference = currentTime - measureTime;
                            long twentyDaysInMilliseconds = 20L * 24 * 60 * 60 * 1000;
                            if (timeDifference > twentyDaysInMilliseconds) {
                                iterator.remove();
                            }
                        }
                    }
                } catch (Exception e) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "兼容处理出错: " + e);
                }
                // The loop below iterates this copy of the possibly pruned list.
                CopyOnWriteArrayList<ScaleMeasuredBean> copyStoreDatas = new CopyOnWriteArrayList<>();
                copyStoreDatas.addAll(mStoreDatas);
                List<QNScaleStoreData> list = new CopyOnWriteArrayList<>();
                for (ScaleMeasuredBean scaleMeasuredBean1 : copyStoreDatas) {
                    // Null entries or entries without data are skipped, so the delivered list can
                    // be shorter than the received one.
                    if (scaleMeasuredBean1 == null || scaleMeasuredBean1.getData() == null) continue;
                    QNScaleStoreData scaleData2 = new QNScaleStoreData();
                    // Only protocol types 1 and 2 carry a scale-side user; other types leave the
                    // store record without one.
                    if (scaleMeasuredBean1.getScaleProtocolType() == 1 || scaleMeasuredBean1.getScaleProtocolType() == 2){
                        // The index that means "no user" depends on the protocol: 255 for type 1,
                        // 240 for type 2.
                        int no = 255;
                        if (scaleMeasuredBean1.getScaleProtocolType() == 2){
                            no = 240;
                        }
                        BleUser bleUser = scaleMeasuredBean1.getUser();
                        // An index of 0 or below, or equal to that marker, attaches no user. For
                        // example, under type 2, index 240 attaches none, while index 3 is
                        // converted and marks hasUser.
                        if (bleUser.getUserIndex() <= 0 || bleUser.getUserIndex() == no) {
                        } else {
                            QNUser  _user = new QNUser();
                            QNUser user1 = _user.fromBleUser(bleUser);
                            scaleData2.setUser(user1);
                            scaleData2.setHasUser(true);

                        }
                    }
                    BleScaleData bleScaleData;
                    // Same category-1 reduction as the real-time path, applied per record.
                    if ((devices.get(mac2)).getScaleCategory() == 1) {
                        bleScaleData = new BleScaleData();
                        bleScaleData.setWeight(scaleMeasuredBean1.getData().getWeight());
                        bleScaleData.setMeasureTime(scaleMeasuredBean1.getData().getMeasureTime());
                        bleScaleData.setMac(scaleMeasuredBean1.getData().getMac());
                        bleScaleData.setMethod(scaleMeasuredBean1.getData().getMethod());
                        bleScaleData.setBmi(scaleMeasuredBean1.getData().getBmi());
                        QNLogUtils.logAndWrite("DataEventReceiver", "体重秤，存储其他指标均为0");
                    } else {
                        bleScaleData = scaleMeasuredBean1.getData();
                    }
                    // Records are appended in input order, so the listener sees them in the order
                    // the broadcast supplied.
                    QNScaleStoreData storeData = scaleData2.fillData(bleScaleData, devices.get(mac2));
                    storeData.setScaleProtocolType(scaleMeasuredBean1.getScaleProtocolType());
                    list.add(storeData);
                }
                // Reached even if every record was pruned or skipped, in which case the listener
                // gets an empty list.
                if (listener != null) {
                    listener.onGetStoredScale(devices.get(mac2), list);
                }
                QNLogUtils.logAndWrite("DataEventReceiver", "获取到存储数据");
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // With the default 0, a missing extra matches no case and nothing is forwarded.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac3 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // States 5 to 9 are forwarded with the same code. 21 and 35 become 12, 22 and 34
                // become 11, and 20 becomes 10; other values are ignored without logging.
                switch (connectionState) {
                    case 5://蓝牙秤开始测量数据
                        if (listener != null && devices.get(mac3) != null) {
                            listener.onScaleStateChange(devices.get(mac3), 5);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 7://蓝牙秤正在测试生物阻抗
                        if (listener != null && devices.get(mac3) != null) {
                            listener.onScaleStateChange(devices.get(mac3), 7);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 8://蓝牙秤正在测试心率
                        if (listener != null && devices.get(mac3) != null) {
                            listener.onScaleStateChange(devices.get(mac3), 8);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case 6://蓝牙秤正在测试实时体重
                        if (listener != null && devices.get(mac3) != null) {
                            listener.onScaleStateChange(devices.get(mac3), 6);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 9://蓝牙秤测量完成
                        if (listener != null && devices.get(mac3) != null) {
                            listener.onScaleStateChange(devices.get(mac3), 9);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤测量完成");
                        break;

                    case 35:
                    case 21://蓝牙秤设置WIFI失败
                        if (listener != null && devices.get(mac3) != null) {
                            listener.onScaleStateChange(devices.get(mac3), 12);
                        }

                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 34:
                    case 22://设置WIFI成功
                    case 20://蓝牙秤正在设置WIFI
                        // Three labels share this block, so it re-checks the value to split the
                        // code-11 states from state 20.
                        if (connectionState == 34 || connectionState == 22) {
                            if (listener != null && devices.get(mac3) != null) {
                                listener.onScaleStateChange(devices.get(mac3), 11);
                            }
                            QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        } else {
                            if (listener != null && devices.get(mac3) != null) {
                                listener.onScaleStateChange(devices.get(mac3), 10);
                            }
                            QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        }
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT"://获取实时体重

                // Unlike battery, a 0 weight, including one from a missing extra, is still
                // forwarded.
                double weightKg = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String mac4 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac4) != null) {
                    listener.onGetUnsteadyWeight(devices.get(mac4), weightKg);
                }
                QNLogUtils.logAndWrite("DataEventReceiver", "获取到实际体重：" + weightKg);
                break;
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL":
                String mac5 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A height-measurement failure is reported through the state callback with code
                // 14.
                if (listener != null && devices.get(mac5) != null) {
                    listener.onScaleStateChange(devices.get(mac5), 14);
                }
                QNLogUtils.logAndWrite("DataEventReceiver", "身高一体机测量失败");
                break;
            // Actions not listed above are ignored without logging.
            default:
                break;

        }
    }
}
