/*
 * A broadcast receiver that hands kitchen-scale broadcasts to one QNBleKitchenDataListener. It
 * first checks the sender's mac, ignoring case, against the device set with setKitchenDevice. Each
 * weight frame always gives a weight call and a status call, and gives a unit call only when the
 * unit differs from the last frame's. Connection-state and error broadcasts are passed on with
 * their int extras. Until setKitchenDevice is called, every broadcast is logged and dropped.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNBleKitchenDataListener;

/**
 * 厨房秤数据接收者：把 ScaleFoodBroadcastService 发出的重量，以及连接状态与错误，交给监听者。
 * 只处理当前厨房秤（setKitchenDevice）的 mac。
 */
public class KitchenDataReceiver extends BroadcastReceiver {

    private static final String TAG = "KitchenDataReceiver";

    private final QNBleKitchenDataListener listener;
    private QNBleKitchenDevice kitchenDevice;
    /** The unit of the last frame, -1 before the first */
    private int lastUnit = -1;

    public KitchenDataReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    public void setKitchenDevice(QNBleKitchenDevice kitchenDevice) {
        this.kitchenDevice = kitchenDevice;
        // Resetting lastUnit makes the first frame from a newly set scale report its unit, even
        // when it matches the previous scale's.
        this.lastUnit = -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is rejected here because a switch on a null String throws
        // NullPointerException.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // Frames without the address extra are dropped as well; the comparison ignores case, so
        // "AA:BB" matches "aa:bb".
        if (kitchenDevice == null || mac == null || !mac.equalsIgnoreCase(kitchenDevice.getMac())) {
            QNLogUtils.error(TAG, "不是当前厨房秤的数据:" + mac);
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA":
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                boolean isPeel = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false);
                boolean isNegative = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false);
                boolean isOverload = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false);
                QNLogUtils.log(TAG, "厨房秤重量:" + weight);
                // Weight comes first, then status, then any unit change, so the listener gets the
                // new weight before it learns the unit changed.
                listener.onGetBleKitchenWeight(kitchenDevice, weight, isPeel, isNegative, isOverload);
                listener.onBleKitchenStatus(kitchenDevice,
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false),
                        intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", false));
                // Using lastUnit as the default makes a frame without the unit extra count as
                // unchanged. For example, with lastUnit 4 and no extra the result is 4 and no
                // callback fires. On the first frame lastUnit is -1, so any real unit fires once.
                int unit = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_FOOD_SCALE_UNIT", lastUnit);
                if (unit != lastUnit) {
                    lastUnit = unit;
                    listener.onBleKitchenUnitChange(kitchenDevice, unit);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra is reported as 0, and a missing error code below is also
                // reported as 0.
                listener.onBleKitchenConnectState(kitchenDevice, intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0));
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                QNLogUtils.error(TAG, "厨房秤错误:" + errorCode);
                listener.onBleKitchenError(kitchenDevice, errorCode);
                break;
            // Any other action that passes the mac check is ignored.
            default:
                break;
        }
    }
}
