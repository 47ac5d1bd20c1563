/*
 * Turns scale broadcasts into callbacks on a QNScaleDataListener for the scales registered in a
 * MAC-keyed map. The broadcasts covered are state changes, real-time measured data, unsteady
 * weights, stored records, battery level and height-measure failures. The constructor also gives
 * this receiver to a new EightVisitorAdjustorImpl, which is then set on the
 * EightVisitorAdjustManager singleton. onReceive ignores every broadcast until at least one device
 * and a user are set. Each branch reads the address extra, looks that device up, and calls the
 * listener only for registered devices. Stored records may be filtered for some models, are
 * converted one by one, and are then delivered as a single list.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.device.internal.adjust.EightVisitorAdjustorImpl;

/**
 * 该类主要处理广播数据，包括测量数据、电量数据、存储数据等
 */
public class DataEventReceiver extends BroadcastReceiver {
    /**
     * Keyed by MAC. Adding a device with a MAC already present replaces the earlier entry.
     * getDevices returns this same map, so callers that change it change what onReceive sees.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();
    private QNUser user;
    private QNScaleDataListener listener;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;

        // Passes this receiver itself to the adjustor, so the adjustor is tied to this instance's
        // devices, user and listener.
        EightVisitorAdjustManager.getInstance().setEightVisitorAdjustor(new EightVisitorAdjustorImpl(this));
    }

    /**
     * For device type 1 it builds a fresh object with only weight, time, MAC, method and BMI
     * copied; the log says the other indicators are 0. When the user's isSelfhoodValid is false,
     * type 8 gets method 8 and type 12 gets method 1, and generate(false) is run on the bean.
     * Otherwise the bean's own data is returned unchanged. It needs a non-null user, which
     * onReceive guarantees.
     */
    private BleScaleData toBleScaleData(QNBleDevice curDevice, ScaleMeasuredBean scaleMeasuredBean) {
        BleScaleData scaleData;
        if (curDevice.getDeviceType() == 1) {
            scaleData = new BleScaleData();
            scaleData.setWeight(scaleMeasuredBean.getData().getWeight());
            scaleData.setMeasureTime(scaleMeasuredBean.getData().getMeasureTime());
            scaleData.setMac(scaleMeasuredBean.getData().getMac());
            scaleData.setMethod(scaleMeasuredBean.getData().getMethod());
            scaleData.setBmi(scaleMeasuredBean.getData().getBmi());
            QNLogUtils.logAndWrite("DataEventReceiver","体重秤，存储其他指标均为0");
        } else {
            // This branch and the next change the received bean in place before returning its
            // data, unlike the type-1 branch, which copies.
            if (!user.isSelfhoodValid() && curDevice.getDeviceType() == 8) {
                scaleMeasuredBean.getData().setMethod(8);
                scaleMeasuredBean.generate(false);
                return scaleMeasuredBean.getData();
            } else if (!user.isSelfhoodValid() && curDevice.getDeviceType() == 12) {
                scaleMeasuredBean.getData().setMethod(1);
                scaleMeasuredBean.generate(false);
                return scaleMeasuredBean.getData();
            } else {
                scaleData = scaleMeasuredBean.getData();
            }
        }
        return scaleData;
    }

    /**
     * Null is ignored, and a device whose MAC is already present replaces the old entry.
     */
    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    /**
     * Null is accepted, but onReceive then drops every broadcast until a user is set again.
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
        // Both guards below are checked before the action is read, so no listener call is made for
        // any action until a device and a user exist.
        if (intent == null) {
            return;
        }
        if (devices.isEmpty()) {
            QNLogUtils.error("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.error("DataEventReceiver", "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            //================================处理各类测量等返回状态===========================
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":/*处理各类测量等返回状态*/
                // A missing state extra reads as 0. A missing address makes the HashMap lookup
                // return null, so the listener is skipped but the log line is still written.
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (status) {
                    // Each decoder state is passed on as a fixed listener code: start 5, real-time
                    // 6, bioimpedance 7, heart rate 8, completed 9.
                    case DecoderConst.STATE_START_MEASURE:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 5);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case DecoderConst.STATE_REAL_TIME:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 6);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case DecoderConst.STATE_BODYFAT:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 7);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case DecoderConst.STATE_HEART_RATE:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 8);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case DecoderConst.STATE_MEASURE_COMPLETED:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 9);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                    // Both WiFi-success constants map to code 11, and both failure constants below
                    // map to 12. Setting-in-progress maps to 10.
                    case DoubleConst.STATE_SET_WIFI_SUC:
                    case DoubleConst.STATE_SET_SERVER_WIFI_CONNECT_SUCCESS:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 11);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case DoubleConst.STATE_SET_WIFI_FAIL:
                    case DoubleConst.STATE_SET_SERVER_WIFI_CONNECT_FAIL:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 12);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case DoubleConst.STATE_WIFI_START:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleStateChange(devices.get(mac), 10);
                        }
                        QNLogUtils.logAndWrite("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    // Any other status is ignored without logging.
                    default:
                        break;

                }
                break;

            //================================广播返回测量数据===========================
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                // Needs both non-null data and an address. A known MAC with no data does nothing,
                // while an unknown MAC with data is only logged as an error.
                ScaleMeasuredBean scaleMeasuredBean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData data = scaleMeasuredBean == null ? null : scaleMeasuredBean.getData();
                if (data != null && deviceAddress != null) {
                    if (devices.get(deviceAddress) != null) {
                        // Conversion uses the current user. The bean's protocol type is then
                        // copied onto the result, because convertData does not receive the bean.
                        BleScaleData scaleData = toBleScaleData(devices.get(deviceAddress), scaleMeasuredBean);
                        QNScaleData convertData = new QNScaleData().convertData(devices.get(deviceAddress), scaleData, user);
                        convertData.setScaleProtocolType(scaleMeasuredBean.getScaleProtocolType());
                        QNLogUtils.logAndWrite("DataEventReceiver", "获取到实时数据");
                        QNBleDevice qnDevice = devices.get(deviceAddress);
                        if (listener != null) {
                            QNLogUtils.logAndWrite("DataEventReceiver", "准备发送数据 mac: " + deviceAddress);
                            listener.onGetScaleData(qnDevice, convertData);
                        }
                        // Item logging runs after delivery and also runs when no listener is set.
                        for (QNScaleItemData bodyItem : convertData.getAllItem()) {
                            QNLogUtils.logAndWrite("DataEventReceiver", "获取到测量完成数据 " + bodyItem.getName() + "  " + bodyItem.getValue());
                        }
                    } else {
                        QNLogUtils.error("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + deviceAddress + ";mCurDevice:" + devices.get(deviceAddress));
                    }
                }
                break;

            //不稳定体重(跳秤跳动中的体重)
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                // A missing weight extra reads as 0.0 and is still forwarded as an unsteady
                // weight.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String mac2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac2) != null) {
                    listener.onGetUnsteadyWeight(devices.get(mac2), weight);
                }
                break;

            //================================处理存储数据===========================
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> scaleMeasuredBeans = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String mac1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // An unknown address returns from onReceive before any record is touched.
                if (devices.get(mac1) == null) {
                    QNLogUtils.error("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + mac1 + ";mCurDevice:" + devices.get(mac1));
                    return;
                }
                if (scaleMeasuredBeans != null && !scaleMeasuredBeans.isEmpty()) {
                    try {
                        /*
                         * 对特定型号和版本的存储数据：若测量时间不是严格递减则不处理，
                         * 否则移除20天之前的数据
                         */
                        String modeId = devices.get(mac1).getModeId();
                        // The version comes from the first record only and is assumed to hold for
                        // the whole batch.
                        int version = scaleMeasuredBeans.get(0).getBleScaleVersion();
                        List<String> modeIdList = new ArrayList<String>() {{
                            add("04E4");
                            add("04B9");
                            add("0509");
                        }};
                        List<Integer> versionList = new ArrayList<Integer>() {{
                            add(12);
                            add(13);
                            add(30);
                        }};
                        // Only models 04E4, 04B9 and 0509 reporting versions 12, 13 or 30 are
                        // checked and trimmed; all others pass through unchanged.
                        if (modeIdList.contains(modeId) && versionList.contains(version)) {
                            boolean newestFirst = true;
                            // newestFirst is recomputed for each adjacent pair, so the first pair
                            // that is not strictly decreasing returns from onReceive and the whole
                            // batch is dropped. For example, times 10:00, 09:00, 09:00 fail at the
                            // third record. A single record always passes.
                            for (int i = 0; i < scaleMeasuredBeans.size(); i++) {
                                if (i - 1 >= 0) {
                                    if (scaleMeasuredBeans.get(i - 1).getData().getMeasureTime().getTime() > scaleMeasuredBeans.get(i).getData().getMeasureTime().getTime()) {
                                        newestFirst = true;
                                    } else {
                                        newestFirst = false;
                                    }
                                }
                                if (!newestFirst) {
                                    return;
                                }
                            }

                            // The limit 1000*3600*24*20 is 1,728,000,000 ms, which fits in an int.
                            // A record measured 21 days ago is about 1,814,400,000 ms old and is
                            // removed from the intent's own list.
                            Long nowMillis = System.currentTimeMillis();
                            for (Iterator<ScaleMeasuredBean> iterator = scaleMeasuredBeans.iterator(); iterator.hasNext(); ) {
                                ScaleMeasuredBean bean = iterator.next();
                                Long measureMillis = bean.getData().getMeasureTime().getTime();
                                Long ageMillis = nowMillis - measureMillis;
                                if (ageMillis > 1000 * 3600 * 24 * 20) {
                                    iterator.remove();
                                }
                            }
                        }
                    } catch (Exception e) {
                        QNLogUtils.error("DataEventReceiver", "兼容处理出错: " + e);
                    }

                    // Null beans and beans without data are skipped, so the delivered list can be
                    // shorter than the received one.
                    CopyOnWriteArrayList<ScaleMeasuredBean> tempData = new CopyOnWriteArrayList<>();
                    tempData.addAll(scaleMeasuredBeans);
                    CopyOnWriteArrayList<QNScaleStoreData> qnScaleStoreDatas = new CopyOnWriteArrayList<>();
                    for (ScaleMeasuredBean storedBean : tempData) {
                        if (storedBean == null || storedBean.getData() == null) {
                            continue;
                        }

                        BleUser bleUser;
                        QNScaleStoreData qnStoreData = new QNScaleStoreData();
                        // Only protocol types 1 and 2 carry a user. The visitor slot is 0xF0 for
                        // type 2 and 0xFF for type 1. A record whose index is above 0 and not the
                        // visitor slot gets that user attached and is marked complete. Visitor
                        // records and other protocol types keep the default completeness and no
                        // user.
                        if (storedBean.getScaleProtocolType() == 1 ||
                                storedBean.getScaleProtocolType() == 2) {
                            int visitor = storedBean.getScaleProtocolType() == 2 ? 0xF0 : 0xFF;
                            bleUser = storedBean.getUser();
                            if (bleUser.getUserIndex() > 0 && bleUser.getUserIndex() != visitor) {
                                qnStoreData.setUser(new QNUser().fromBleUser(bleUser));
                                qnStoreData.setDataComplete(true);
                            }
                        }
                        BleScaleData scaleData;
                        // Type-1 scales get the same weight-only copy as toBleScaleData, but
                        // stored data never gets the method rewrite for types 8 and 12.
                        if (devices.get(mac1).getDeviceType() == 1) {
                            scaleData = new BleScaleData();
                            scaleData.setWeight(storedBean.getData().getWeight());
                            scaleData.setMeasureTime(storedBean.getData().getMeasureTime());
                            scaleData.setMac(storedBean.getData().getMac());
                            scaleData.setMethod(storedBean.getData().getMethod());
                            scaleData.setBmi(storedBean.getData().getBmi());
                            QNLogUtils.logAndWrite("DataEventReceiver","体重秤，存储其他指标均为0");
                        } else {
                            scaleData = storedBean.getData();
                        }
                        // The object returned by fillFrom is what gets delivered, not necessarily
                        // qnStoreData itself.
                        QNScaleStoreData storeData = qnStoreData.fillFrom(scaleData, devices.get(mac1));
                        storeData.setScaleProtocolType(storedBean.getScaleProtocolType());
                        qnScaleStoreDatas.add(storeData);
                    }
                    if (listener != null) {

                        // Each record is recomputed with generateScaleData only to log its items
                        // under the XYZ-TEST tag. The results are discarded, and the listener
                        // receives the store data objects.
                        for (int i = 0; i < qnScaleStoreDatas.size(); i++) {
                            QNLogUtils.error("XYZ-TEST", "尝试重算第 " + i + "条存储数据");
                            QNScaleData qnScaleData = qnScaleStoreDatas.get(i).generateScaleData();
                            if (qnScaleData != null) {
                                for (int j = 0; j < qnScaleData.getAllItem().size(); j++) {
                                    QNLogUtils.error("XYZ-TEST", "得到指标 " + qnScaleData.getAllItem().get(j));
                                }
                            }
                            QNLogUtils.error("XYZ-TEST", "结束重算第 " + i + "条存储数据");
                        }
                        listener.onGetStoredScale(devices.get(mac1), qnScaleStoreDatas);
                    }
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取到存储数据");
                }
                break;

            //================================获取电量===========================
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                int batteryLevel = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A battery value of 0, whether reported or from a missing extra, is neither
                // forwarded nor logged.
                if (batteryLevel != 0) {
                    if (listener != null && devices.get(macAddress) != null) {
                        listener.onGetElectric(devices.get(macAddress), batteryLevel);
                    }
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取到电量：" + batteryLevel);
                }
                break;

            //================================处理身高一体机测量失败===========================
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL":
                /*处理身高一体机测量失败*/
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Height-measure failure is forwarded as state code 14. The log is written even
                // for unknown addresses.
                if (listener != null && devices.get(address) != null) {
                    listener.onScaleStateChange(devices.get(address), 14);
                }
                QNLogUtils.logAndWrite("DataEventReceiver", "身高一体机测量失败");
                break;

        }

    }
}
