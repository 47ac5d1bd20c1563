/*
 * Handles "action_wrist_state" broadcasts that carry an error state for a band command group, and
 * converts the state to a CheckStatus with WristDataConverter. If a result callback is pending and
 * the group equals the registry's current work mode, that callback gets the code and message and
 * is cleared. Otherwise, group 901 is forwarded as a state change to the connection listener,
 * using the device fixed at construction.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.broadcast.CallbackRegistry;
import com.yolanda.health.qnblesdk.broadcast.WristDataConverter;
import com.qn.device.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNResultCallback;
import com.dravanex.wrist.model.WristDevice;

public class WristStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "WristStatusReceiver";
    /**
     * Fixed by the constructor. When it is null, 901 state changes are never forwarded.
     */
    private WristDevice device;

    public WristStatusReceiver(WristDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            QNLogUtils.error(TAG, "获取的action为空");
            return;
        }

        if (action.equals("action_wrist_state")) {
            String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
            int groupType = intent.getIntExtra("extra_wrist_cmd_type", 0);
            int state = intent.getIntExtra("extra_wrist_state", 0);
            QNLogUtils.error(TAG, "返回手环错误状态信息：" + state + ";mac:" + deviceAddress);
            // A missing group or state, both defaulting to 0, is ignored.
            if (groupType == 0 || state == 0) return;

            // Returning here is skipped for the 901 group, so connection-state changes reach the
            // listener whether or not a result callback is pending.
            QNResultCallback resultCallback = CallbackRegistry.getInstance().getResultCallback();
            if (resultCallback == null && groupType != 901) {
                QNLogUtils.error(TAG, "返回手环错误状态信息时callback == null");
                return;
            }

            // Only the group matching the current work mode completes the pending callback. A
            // state for any other group, except 901, leaves it registered.
            if (resultCallback != null && groupType == CallbackRegistry.getInstance().getWorkMode()) {
                CheckStatus checkStatus = WristDataConverter.convertCheckStatus(state);
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                CallbackRegistry.getInstance().setResultCallback(null);
            } else if (groupType == 901) {
                QNBleConnectionChangeListener connectionListener = CallbackRegistry.getInstance().getConnectionChangeListener();
                if (connectionListener == null || device == null) {
                    return;
                }
                CheckStatus checkStatus = WristDataConverter.convertCheckStatus(state);
                // Only the converted code is passed to the listener; the message is dropped.
                connectionListener.onDeviceStateChange(device, checkStatus.getCode());
            }
        }
    }
}
