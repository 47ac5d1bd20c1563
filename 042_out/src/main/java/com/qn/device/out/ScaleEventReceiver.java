/*
 * Turns scale broadcasts into listener callbacks. Each incoming intent carries a device address,
 * which is looked up in a map of devices added through the constructor or addDevice. The matching
 * device is passed to the listener together with an integer event code chosen from the action and
 * its result extras. Some actions reach extra callbacks only when the listener is a
 * QNWspScaleDataListener or a QNUserScaleDataListener. A user must be set before any broadcast is
 * handled, and a successful registration writes the scale's user index into that same user object.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述:
 * <p>
 * 　　接收秤相关的广播, 按设备地址找到已绑定的设备, 并通过 {@link QNScaleDataListener} 将事件回调出去
 * <p>
 */
public class ScaleEventReceiver extends BroadcastReceiver {

    private static final String TAG = "ScaleEventReceiver";

    /**
     * 数据监听
     */
    private QNScaleDataListener listener;

    /**
     * Keyed by the MAC from getMac(), so a second device with the same MAC replaces the first.
     * Lookups use the intent's address string with exact String equality, so any difference in
     * case or format from getMac() means no match and no callback.
     */
    private Map<String, QNBleDevice> deviceMap = new HashMap<>();

    /**
     * Held by reference: the register branch calls setUserIndex on this object, so the QNUser the
     * caller passed in sees the new index.
     */
    private QNUser user;

    /**
     * A null device is skipped, which leaves the map empty. onReceive then ignores every broadcast
     * until addDevice supplies a device.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice qnBleDevice, @NonNull QNUser qnUser, QNScaleDataListener listener) {
        if (qnBleDevice != null) {
            this.deviceMap.put(qnBleDevice.getMac(), qnBleDevice);
        }
        this.user = qnUser;
        this.listener = listener;
    }

    /**
     * Lets one receiver serve several scales. Calling it again with an already stored MAC
     * overwrites that entry.
     */
    public void addDevice(QNBleDevice qnBleDevice) {
        if (qnBleDevice != null) {
            this.deviceMap.put(qnBleDevice.getMac(), qnBleDevice);
        }
    }

    /**
     * Replaces the user that later register results update. Setting null makes onReceive drop
     * every broadcast.
     */
    public void setUser(QNUser qnUser) {
        this.user = qnUser;
    }

    /**
     * The guards run in order: missing intent, no stored device, then no user. Each one returns
     * before the action is read, so no callback fires. In every branch a device address not found
     * in deviceMap skips the listener call, though most branches still log.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (deviceMap.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // 蓝牙秤配置WIFI
                int connectState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing state extra reads as 0 and falls to default, so nothing is reported or
                // logged. States 20, 22 and 21 give event codes 1, 2 and 3 in that order.
                switch (connectState) {
                    case 20:
                        // 正在设置WIFI
                        if (listener != null && deviceMap.get(deviceAddress) != null) {
                            listener.onScaleEventChange(deviceMap.get(deviceAddress), 1);
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤正在设置WIFI");
                        break;
                    case 22:
                        // 设置WIFI成功
                        if (listener != null && deviceMap.get(deviceAddress) != null) {
                            listener.onScaleEventChange(deviceMap.get(deviceAddress), 2);
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤设置WIFI成功");
                        break;
                    case 21:
                        // 设置WIFI失败
                        if (listener != null && deviceMap.get(deviceAddress) != null) {
                            listener.onScaleEventChange(deviceMap.get(deviceAddress), 3);
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤设置WIFI失败");
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
                // 注册用户
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                // A missing result returns early, which also skips the log line at the end of this
                // branch.
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite(TAG, "用户管理秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                // Event code 4 on success, 5 otherwise. For example, isSuccess() false gives
                // onScaleEventChange(device, 5) and leaves the user index unchanged.
                if (listener != null && deviceMap.get(address) != null) {
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(deviceMap.get(address), 4);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(address), 5);
                    }
                    // The Wsp check comes first, so a listener implementing both interfaces gets
                    // only wspRegisterUserComplete. Either completion callback fires only on
                    // success, after the event-code callback, and receives the same user with its
                    // index already set.
                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && deviceMap != null && user != null) {
                            // The index reported by the scale is stored before the callback so the
                            // listener reads the new value from the user it is given.
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(deviceMap.get(address), user);
                        }
                    } else if (listener instanceof QNUserScaleDataListener) {
                        if (userRegisterResult.isSuccess() && deviceMap != null && user != null) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNUserScaleDataListener) listener).registerUserComplete(deviceMap.get(address), user);
                        }
                    }
                }
                // Written with log rather than logAndWrite, unlike the visit and delete results.
                QNLogUtils.log(TAG, "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT":   // 恢复刀信秤出厂设置
                // A missing extra reads as false and is reported as a failed reset. Listeners
                // other than QNWspScaleDataListener get nothing, and this branch writes no log.
                boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                String mBleDeviceMak = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(mBleDeviceMak) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspRestoreFactorySettings(deviceMap.get(mBleDeviceMak), result);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
                // 访问用户
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String blueToothAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // As with registration, a missing result returns before the log line, so only the
                // null message is written.
                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite(TAG, "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }

                if (listener != null && deviceMap.get(blueToothAddress) != null) {
                    // Only a visit result of exactly 1 gives code 6. Any other value, for example
                    // 0 or 2, gives 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(deviceMap.get(blueToothAddress), 6);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(blueToothAddress), 7);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                // 删除用户
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String blueToothAdresss = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite(TAG, "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }

                if (listener != null && deviceMap.get(blueToothAdresss) != null) {
                    // Same rule as the visit result: exactly 1 gives code 8, and any other value
                    // gives 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(deviceMap.get(blueToothAdresss), 8);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(blueToothAdresss), 9);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                // 同步刀信秤地理位置信息
                boolean wspLocationResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String wspLocationAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing status extra reaches wspLocationSyncStatus as false, so it looks the
                // same as a failed sync.
                if (listener != null && deviceMap.get(wspLocationAddress) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspLocationSyncStatus(deviceMap.get(wspLocationAddress), wspLocationResult);
                    }
                }
                QNLogUtils.log(TAG, "WSP秤同步地理位置结果: " + wspLocationResult);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                // 获取蓝牙称 WSP称的Sn号
                String wspSn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String wspBlueToothAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // wspSn is forwarded exactly as read, so it is null when the intent lacks the SN
                // extra. The log line below then prints that null.
                if (listener != null && deviceMap.get(wspBlueToothAddress) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspReadSnComplete(deviceMap.get(wspBlueToothAddress), wspSn);
                    }
                }
                QNLogUtils.log(TAG, "WSP秤获取SN结果: " + wspSn);
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
            // These two actions end in the same codes 8 and 9 as the plain delete branch, so the
            // event code alone does not show which kind of delete produced it.
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
                // 自定义删除用户返回数据
                String udaddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (userDefinedDeleteResult == null) {
                    QNLogUtils.logAndWrite(TAG, "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (listener != null && deviceMap.get(udaddress) != null) {
                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        listener.onScaleEventChange(deviceMap.get(udaddress), 8);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(udaddress), 9);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "用户管理秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT":
                // A missing extra reads as false and reports code 13, while true reports 12.
                // Unlike most branches, nothing is logged here.
                boolean isUpdateIdentifyWeightSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                String udiaddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && deviceMap.get(udiaddress) != null) {
                    if (isUpdateIdentifyWeightSuccess) {
                        listener.onScaleEventChange(deviceMap.get(udiaddress), 12);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(udiaddress), 13);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                // 绑定同步成功返回数据
                String userRegisterAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The sync result extra is read only after the device is found. A missing extra
                // reads as false and gives code 11 rather than 10.
                if (listener != null && deviceMap.get(userRegisterAddress) != null) {
                    boolean isSyncUser = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (isSyncUser) {
                        listener.onScaleEventChange(deviceMap.get(userRegisterAddress), 10);
                    } else {
                        listener.onScaleEventChange(deviceMap.get(userRegisterAddress), 11);
                    }
                }
                break;
            // Actions not listed above are ignored with no callback and no log.
            default:
                break;
        }
    }
}
