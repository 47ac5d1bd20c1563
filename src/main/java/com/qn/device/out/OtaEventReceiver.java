/*
 * A broadcast receiver that turns upgrade broadcasts for one device into QNBleOTAListener calls.
 * It first checks the sender's mac, ignoring case, against the device set with setDevice. Each OTA
 * action maps to one callback, and a connection error broadcast is reported through onOTAFailed
 * with its error code. Nothing is delivered before setDevice is called or while the listener is
 * null.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNBleOTAListener;

/**
 * 固件升级事件接收者：把 action_ota_* 广播（com.dravanex.ble.EXTRA_DEVICE_ADDRESS 为设备 mac，
 * 进度在 extra_ota_progress / extra_ota_step，失败码在 extra_ota_error_code）以及升级中的连接错误
 * 交给监听者。只处理当前设备（setDevice）的 mac。
 */
public class OtaEventReceiver extends BroadcastReceiver {

    private static final String TAG = "OtaEventReceiver";

    private final QNBleOTAListener listener;
    private QNBleDevice device;

    public OtaEventReceiver(QNBleOTAListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the listener given to the constructor, which may be null.
     */
    public QNBleOTAListener getListener() {
        return listener;
    }

    public void setDevice(QNBleDevice device) {
        // No per-device state is reset here, so switching devices only changes which mac passes
        // the filter.
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constructor accepts a null listener; here that only turns every broadcast into a
        // no-op.
        if (intent == null || intent.getAction() == null || listener == null) {
            return;
        }
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (device == null || mac == null || !mac.equalsIgnoreCase(device.getMac())) {
            QNLogUtils.error(TAG, "不是当前设备的升级事件:" + mac);
            return;
        }
        switch (intent.getAction()) {
            case "action_ota_start":
                listener.onOTAStart(device);
                break;
            case "action_ota_upgrading":
                listener.onOTAUpgrading(device);
                break;
            case "action_ota_progress":
                // Missing extras give progress 0 and step 0.
                listener.onOTAProgress(device, intent.getIntExtra("extra_ota_progress", 0), intent.getIntExtra("extra_ota_step", 0));
                break;
            case "action_ota_completed":
                listener.onOTACompleted(device);
                break;
            case "action_ota_failed":
                listener.onOTAFailed(device, intent.getIntExtra("extra_ota_error_code", 0));
                break;
            // Connection errors and OTA failures both arrive as onOTAFailed, so its code can come
            // from either source; a missing error code gives 0.
            case "com.dravanex.ble.BROADCAST_ERROR":
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                QNLogUtils.error(TAG, "升级中连接错误:" + errorCode);
                listener.onOTAFailed(device, errorCode);
                break;
            default:
                break;
        }
    }
}
