/*
 * Turns broadcasts from the scale layer into listener callbacks for one bound device and user,
 * logging each outcome. A caller builds the receiver with a device, a user and an optional
 * listener, and can swap the device or user later through the setters. Each broadcast is matched
 * by action: connection-state codes and WSP register, delete, visit and sync results become
 * numeric events via onScaleEventChange. Register-complete, location-sync and SN results are
 * delivered only when the listener is a QNWspScaleDataListener.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.listener.QNWspScaleDataListener;

/**
 * 秤的广播监听器
 * 数据包括连接网络状态、WSP秤接口方法操作结果
 */
public class ScaleEventReceiver extends BroadcastReceiver {

    /**
     * Sent as the device argument of every callback; while it is null, onReceive logs and drops
     * every broadcast.
     */
    private QNBleDevice device;
    /**
     * Shared user object; a successful registration writes the scale-assigned index into it, so
     * any holder of the same instance sees the change.
     */
    private QNUser user;
    /**
     * May be null, in which case broadcasts are only logged and no events are sent.
     */
    private QNScaleDataListener listener;

    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    /**
     * Swaps the bound device without re-creating the receiver; passing null makes later broadcasts
     * be logged and ignored.
     */
    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    /**
     * Swaps the bound user; passing null also makes later broadcasts be logged and ignored.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (null == intent) {
            return;
        }

        // Device and user are checked before the action is read, so even connection-state
        // broadcasts are dropped while either is missing.
        if (null == device) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }

        if (null == user) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing extra yields 0, which matches no case, so nothing is sent and nothing
                // is logged.
                int connectionState = intent
                        .getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (connectionState) {
                    // The state codes do not map in order: 20 gives event 1, 21 gives event 3 and
                    // 22 gives event 2; any other state is ignored.
                    case 20: {
                        if (null != listener) {
                            listener.onScaleEventChange(device, 1);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                    }
                    break;
                    case 21: {
                        if (null != listener) {
                            listener.onScaleEventChange(device, 3);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                    }
                    break;
                    case 22: {
                        if (null != listener) {
                            listener.onScaleEventChange(device, 2);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                    }
                    break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
                // A missing or null result stops handling here, before any event is sent.
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                if (null == userRegisterResult) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userRegisterResult对象为null");
                    return;
                }

                if (null != listener) {
                    // Success sends event 4 and failure sends event 5; this generic event always
                    // fires before the WSP-specific callback below.
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(device, 4);
                    } else {
                        listener.onScaleEventChange(device, 5);
                    }

                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && null != device
                                && null != user) {
                            // The index is stored on the user before the callback, so
                            // wspRegisterUserComplete receives a user that already carries its new
                            // index.
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(device, user);
                        }
                    }
                }
                // Uses log rather than logAndWrite, unlike the delete and visit results.
                QNLogUtils.log("ScaleEventReceiver", "WSP秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");

                if (null == userDeleteResult) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: UserDeleteResult 对象为null");
                    return;
                }

                if (null != listener) {
                    // Only a result of exactly 1 sends event 8; any other value, such as 0 or 2,
                    // sends event 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(device, 8);

                    } else {
                        listener.onScaleEventChange(device, 9);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");

                if (null == userVisitResult) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userVisitResult 对象为null");
                    return;
                }

                if (null != listener) {
                    // Same rule as deletion: 1 sends event 6 and any other value sends event 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(device, 6);
                    } else {
                        listener.onScaleEventChange(device, 7);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE": {
                if (null != listener) {
                    // A missing extra counts as false and sends event 11.
                    if (intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false)) {
                        listener.onScaleEventChange(device, 10);
                    } else {
                        listener.onScaleEventChange(device, 11);
                    }
                }
            }
            // falls through: the location sync status is reported as well
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION": {
                // After the sync case falls through, this extra is read from the same sync intent;
                // if that intent lacks it, false is reported.
                boolean locationSyncResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                if (null != listener && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspLocationSyncStatus(device, locationSyncResult);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤同步地理位置结果: " + locationSyncResult);
            }
            break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN": {
                // May be null when the extra is absent; the value is passed to the listener and
                // the log unchanged.
                String snResult = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                if (null != listener && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspReadSnComplete(device, snResult);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤获取SN结果: " + snResult);
            }
            break;
            // Broadcasts with any other action are ignored without logging.
            default:
                break;
        }
    }
}
