/*
 * Watches Bluetooth adapter state broadcasts. Power-on and power-off are passed to the app's
 * QNBleStateListener whenever one is set. When the adapter is turning off or is off and a device
 * is bound, the SDK-wide device state is set to 0, any pending firmware-upgrade callback is
 * failed, and the bound devices are reported disconnected on the connection listener given to the
 * constructor.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.manager.QNCustomBleManager;
import com.qn.device.out.QNBleDevice;
import com.yolanda.health.qnblesdk.state.QNSdkStateManager;

public class BleSwitchEventReceiver extends BroadcastReceiver {

    private QNBleConnectionChangeListener listener;

    //当前连接，断开的设备
    private QNBleDevice primaryDevice;
    //第二个绑定的设备
    private QNBleDevice secondaryDevice;

    public void setPrimaryDevice(QNBleDevice primaryDevice) {
        this.primaryDevice = primaryDevice;
    }

    public void setSecondaryDevice(QNBleDevice secondaryDevice) {
        this.secondaryDevice = secondaryDevice;
    }

    // The app's Bluetooth on/off listener (QNBleApi.setBleStateListener)
    private QNBleStateListener stateListener;

    public BleSwitchEventReceiver(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets stateListener, not listener; the connection listener comes only from the constructor.
     */
    public void setListener(QNBleStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Power state is reported before the bound-device check, so it reaches the app even with
        // no device bound. The turning-on and turning-off states are not reported here.
        if (null != stateListener && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (state == BluetoothAdapter.STATE_ON) {
                stateListener.onBleSystemState(QNBLEState.PoweredOn);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                stateListener.onBleSystemState(QNBLEState.PoweredOff);
            }
        }

        // Everything below needs at least one bound device.
        if (null == primaryDevice && null == secondaryDevice) {
            QNLogUtils.logAndWrite("BleSwitchEventReceiver", "当前绑定的设备为null");
            return;
        }

        String action = intent.getAction();
        // Only ACTION_STATE_CHANGED is handled, and any other action is ignored.
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (bleState) {
                    case BluetoothAdapter.STATE_OFF:
                    // TURNING_OFF and OFF are both handled; the disconnect events are only
                    // reported on TURNING_OFF, so each device is reported once per switch-off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // This line and the upgrade failure below run for both TURNING_OFF and
                        // OFF. The SDK-wide state is therefore written twice per switch-off, while
                        // the cleared callback is failed at most once.
                        QNSdkStateManager.getInstance().setDeviceState(0);

                        //升级时候，异常断开,取消前端等待
                        QNResultCallback dfuCallback = QNCustomBleManager.getInstance().getDfuCallback();
                        if (null != dfuCallback) {
                            dfuCallback.onResult(CheckStatus.ERROR_DFU_FAIL.getCode(), CheckStatus.ERROR_DFU_FAIL.getMsg());
                            QNCustomBleManager.getInstance().setDfuCallback(null);
                        }

                        //统一消息分发
                        if (null != listener && bleState == BluetoothAdapter.STATE_TURNING_OFF) {
                            if (null != secondaryDevice) {
                                listener.onDisconnected(secondaryDevice);
                            }

                            if (null != primaryDevice) {
                                listener.onDisconnected(primaryDevice);
                            }
                        }

                        break;
                }
                break;
        }
    }
}
