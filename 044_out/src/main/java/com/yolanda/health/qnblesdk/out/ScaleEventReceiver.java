/*
 * Turns scale broadcast intents into listener callbacks for the devices it knows about. Devices
 * sit in a map keyed by MAC, filled by the constructor and addDevice, and each broadcast's
 * device-address extra picks the device; a broadcast for an unknown address reaches no listener
 * and at most gets a log line. onReceive drops everything while no device or user is bound, then
 * switches on the intent action, reads that action's extras and reports success or failure to
 * onScaleEventChange as a numeric event code. Location, SN and registered-user results also reach
 * the extra methods, but only when the listener implements QNWspScaleDataListener.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards scale broadcasts (WIFI setup, WSP user and sync results) to the scale data listener.
 */
public class ScaleEventReceiver extends BroadcastReceiver {

    private QNScaleDataListener listener;
    /**
     * Keyed by MAC, so adding a second device with the same MAC replaces the first.
     */
    private Map<String,QNBleDevice> devices;
    /**
     * Shared with the register branch, which writes the index from a successful registration
     * result into this same object.
     */
    private QNUser user;

    /**
     * A null device leaves the map empty, and onReceive then ignores every broadcast until
     * addDevice supplies one.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        devices = new HashMap<>();
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }

    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    /**
     * Replacing the user affects only broadcasts received afterwards; setting null makes onReceive
     * return early for all of them.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        // Both guards run before the action is read, so even unrelated actions are dropped and
        // logged while no device or user is bound.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }

        // Actions not listed here match no case and pass through with no callback and no log.
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA": {
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userRegisterResult对象为null");
                    return;
                }

                // Success gives event 4 and failure 5; with no listener or an unknown MAC nothing
                // is delivered, but the result is still logged below.
                if (listener != null && devices.get(mac) != null) {
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(devices.get(mac), 4);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 5);
                    }
                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            // The index is stored on the bound user before
                            // wspRegisterUserComplete, so the callback and any later holder of
                            // this user see the index the registration result carries.
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devices.get(mac), user);
                        }
                    }
                }
                // Unlike the delete and visit branches, this result goes through log rather than
                // logAndWrite.
                QNLogUtils.log("ScaleEventReceiver", "WSP秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA": {
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: UserDeleteResult 对象为null");
                    return;
                }

                if (listener != null && devices.get(mac) != null) {
                    // Only a delete result of exactly 1 yields event 8; any other value, such as 0
                    // or 2, yields 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(devices.get(mac), 8);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 9);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA": {
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userVisitResult 对象为null");
                    return;
                }

                if (listener != null && devices.get(mac) != null) {
                    // Same rule as delete: a visit result of 1 gives event 6, anything else gives
                    // 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(devices.get(mac), 6);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 7);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE": {
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null) {
                    // A missing extra reads as false, so it is reported as failure, event 11
                    // rather than 10.
                    boolean isSuc = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (isSuc) {
                        listener.onScaleEventChange(devices.get(mac), 10);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 11);
                    }
                }
                break;
            }
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION": {
                // Location and SN results go only to a WSP listener; a plain QNScaleDataListener
                // gets no event for them, though the value is still logged.
                boolean isLocation = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null
                        && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devices.get(mac), isLocation);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤同步地理位置结果: " + isLocation);
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN": {
                // SN is null if the extra is absent and is passed on to the listener as is.
                String SN = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null
                        && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspReadSnComplete(devices.get(mac), SN);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤获取SN结果: " + SN);
            }
            break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing state reads as 0, which matches no case below, so the broadcast is
                // ignored; any other state outside 20 to 22 is ignored the same way.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // 20: WIFI setup in progress, 21: WIFI setup failed, 22: WIFI setup succeeded
                switch (state) {
                    case 20:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), 1);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    // Event codes do not follow state order: state 22 maps to event 2 and state 21
                    // to event 3.
                    case 22:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), 2);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 21:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), 3);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                }
            }
        }
    }
}
