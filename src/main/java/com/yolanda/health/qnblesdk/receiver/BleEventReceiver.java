/*
 * Turns connection broadcasts into calls on a QNBleConnectionChangeListener for up to two bound
 * devices. The device is chosen by comparing the broadcast's address extra with each device's
 * getMac(), primary first. Alongside each call it records a per-device state number and, in most
 * branches, the SDK-wide state in QNSdkStateManager, so both hold last-reported values. The
 * devices, listener and Wi-Fi settings are plain fields set through setters and read by onReceive
 * on every broadcast. Disconnects also fail any pending firmware-upgrade callback held by
 * QNCustomBleManager, and the ready broadcast passes stored Wi-Fi settings to the dual-mode
 * decoder.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.constant.DoubleConst;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.manager.QNCustomBleManager;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;
import com.yolanda.health.qnblesdk.state.QNSdkStateManager;

public class BleEventReceiver extends BroadcastReceiver {

    private QNBleConnectionChangeListener listener;

    //当前连接，断开的设备
    private QNBleDevice primaryDevice;
    //第二个绑定的设备，手环状态优先分发给它
    private QNBleDevice secondaryDevice;

    /**
     * Last state number recorded for each device, set in the same branch as the listener call for
     * that device; only primaryState can be read from outside.
     */
    private int primaryState;
    private int secondaryState;

    // Wi-Fi settings that connectDeviceSetWiFi hands to the connection of a Wi-Fi scale
    private QNWiFiConfig wiFiConfig;

    /**
     * A device left null has its branches skipped everywhere, since each address match starts with
     * a null check.
     */
    public void setPrimaryDevice(QNBleDevice primaryDevice) {
        this.primaryDevice = primaryDevice;
    }

    public void setSecondaryDevice(QNBleDevice secondaryDevice) {
        this.secondaryDevice = secondaryDevice;
    }

    public BleEventReceiver(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public void setListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public QNWiFiConfig getWiFiConfig() {
        return wiFiConfig;
    }

    public void setWiFiConfig(QNWiFiConfig wiFiConfig) {
        this.wiFiConfig = wiFiConfig;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // With no device bound even the ready broadcast is dropped, so no Wi-Fi settings are sent.
        if (null == primaryDevice && null == secondaryDevice) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // QNBleApi registers this receiver at init, before the app sets a connection listener.
        // Without one, only the ready broadcast goes on: it hands connectDeviceSetWiFi's Wi-Fi
        // settings to the scale.
        if (null == listener && !"com.dravanex.ble.DEVICE_READY".equals(intent.getAction())) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            // Only an extra value of 9 is acted on. It is reported as state 4, to the secondary
            // device when one is bound and otherwise to the primary, and the SDK-wide state
            // becomes 4. secondaryState is set to 4 even when the primary gets the call.
            case "action_wrist_state": {
                int state = intent.getIntExtra("extra_wrist_state", 0);
                if (state == 9) {
                    secondaryState = 4;
                    if (null != secondaryDevice) {
                        listener.onDeviceStateChange(secondaryDevice, secondaryState);
                    } else if (null != primaryDevice) {
                        listener.onDeviceStateChange(primaryDevice, secondaryState);
                    }
                    QNSdkStateManager.getInstance().setDeviceState(4);
                }
                break;
            }
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing state extra reads as 0, and a broadcast without an address is dropped
                // before any state changes.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                final String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (TextUtils.isEmpty(address)) {
                    return;
                }

                // Each branch tries the primary first, so if both devices had the same MAC only
                // the primary would be told. Except on link loss, the SDK-wide state is set even
                // when the address matches neither device.
                switch (connectionState) {
                    // Reports disconnecting for a link loss but leaves the SDK-wide device state unchanged.
                    case BleProfileService.STATE_LINK_LOSS:
                        if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                            primaryState = 0;
                            listener.onDisconnecting(primaryDevice);
                        } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                            secondaryState = 0;
                            listener.onDisconnecting(secondaryDevice);
                        }
                        break;
                    //取消蓝牙连接
                    case BleProfileService.STATE_DISCONNECTING:
                        if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                            primaryState = 3;
                            listener.onDisconnecting(primaryDevice);
                        } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                            secondaryState = 3;
                            listener.onDisconnecting(secondaryDevice);
                        }
                        QNSdkStateManager.getInstance().setDeviceState(3);

                        break;
                    //蓝牙连接断开
                    case BleProfileService.STATE_DISCONNECTED:
                        if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                            primaryState = 0;
                            listener.onDisconnected(primaryDevice);
                        } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                            secondaryState = 0;
                            listener.onDisconnected(secondaryDevice);
                        }
                        QNSdkStateManager.getInstance().setDeviceState(0);


                        //升级时候，异常断开,取消前端等待
                        QNResultCallback dfuCallback = QNCustomBleManager.getInstance().getDfuCallback();
                        if (null != dfuCallback) {
                            dfuCallback.onResult(CheckStatus.ERROR_DFU_FAIL.getCode(), CheckStatus.ERROR_DFU_FAIL.getMsg());
                            QNCustomBleManager.getInstance().setDfuCallback(null);
                        }
                        break;
                    //连接中
                    case BleProfileService.STATE_CONNECTING:
                        if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                            primaryState = 2;
                            listener.onConnecting(primaryDevice);
                        } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                            secondaryState = 2;
                            listener.onConnecting(secondaryDevice);
                        }
                        QNSdkStateManager.getInstance().setDeviceState(2);

                        break;
                    //已连接
                    case BleProfileService.STATE_CONNECTED:
                        if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                            primaryState = 1;
                            listener.onConnected(primaryDevice);
                        } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                            secondaryState = 1;
                            listener.onConnected(secondaryDevice);
                        }
                        QNSdkStateManager.getInstance().setDeviceState(1);

                        break;
                    // Codes 5 to 9 go to the secondary when only it matches the address, else to
                    // primaryDevice when one is bound.
                    case 5:
                        reportDeviceState(address, 5);
                        break;
                    case 6:
                        reportDeviceState(address, 6);
                        break;
                    case 7: {
                        reportDeviceState(address, 7);
                        break;
                    }
                    case 8:
                        reportDeviceState(address, 8);
                        break;
                    case 9:
                        reportDeviceState(address, 9);
                        break;
                }
                break;
            }
            case "com.dravanex.ble.DEVICE_READY": {
                final String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A ready broadcast without an address is only logged, and no listener call is
                // made.
                if (TextUtils.isEmpty(mac)) {
                    QNLogUtils.error("BleEventReceiver", "获取连接状态时mac为：" + mac);
                    return;
                }

                // 服务搜索完成 设备准备就绪设置不同的回调
                if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                    // the primary device gets no ready callback; a dual-mode scale now gets the
                    // Wi-Fi settings connectDeviceSetWiFi left here, and answers with states 21/22
                    DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                    // wiFiConfig is not cleared after sending, so each later ready broadcast for
                    // the primary sends it again until setWiFiConfig replaces it.
                    if (wiFiConfig != null && doubleDecoderAdapter != null) {
                        doubleDecoderAdapter.sendWIFIInfo(wiFiConfig.getSsid(), wiFiConfig.getPwd(),
                                DoubleConst.WIFI_AUTH_WPA_WPA2_PSK, DoubleConst.WIFI_CIPHER_AES);
                    }
                } else if (listener != null && secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                    secondaryState = 4;
                    listener.onDeviceStateChange(secondaryDevice, secondaryState);
                }
                break;
            }
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED": {
                // primaryState becomes 2 before the address is read, so it changes on every such
                // broadcast, even one without an address or one for the secondary device.
                primaryState = 2;
                final String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (TextUtils.isEmpty(address)) {
                    return;
                }

                if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                    primaryState = 2;
                    listener.onServiceSearchComplete(primaryDevice);
                } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                    secondaryState = 2;
                    listener.onServiceSearchComplete(secondaryDevice);
                }
                QNSdkStateManager.getInstance().setDeviceState(2);

                break;
            }
            case "com.dravanex.ble.BROADCAST_ERROR":
                // A missing code reads as 0 and is passed to onConnectError unchanged. The matched
                // device records 3, the same number the disconnecting branch records, and the
                // SDK-wide state is left untouched.
                final int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMsg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                final String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (TextUtils.isEmpty(address)) {
                    QNLogUtils.error("BleEventReceiver", "BROADCAST_ERROR状态时mac为：" + address);
                    return;
                }

                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误--mac: " + address + ";errorCode" + errorCode + ";msg:" + errorMsg);
                if (null != primaryDevice && primaryDevice.getMac().equals(address)) {
                    primaryState = 3;
                    listener.onConnectError(primaryDevice, errorCode);
                } else if (null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
                    secondaryState = 3;
                    listener.onConnectError(secondaryDevice, errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                final String addr = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (TextUtils.isEmpty(addr)) {
                    QNLogUtils.error("BleEventReceiver", "BROADCAST_CONNECT_OUTTIME状态时mac为：" + addr);
                    return;
                }

                // Timeouts report the code of CheckStatus.ERROR_BLE_CONNECT_OVERTIME but change
                // neither the recorded states nor the SDK-wide state.
                if (null != primaryDevice && primaryDevice.getMac().equals(addr)) {
                    listener.onConnectError(primaryDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                } else if (null != secondaryDevice && secondaryDevice.getMac().equals(addr)) {
                    listener.onConnectError(secondaryDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }

                break;
        }
    }


    /**
     * The secondary gets the call only when the primary does not match the address and the
     * secondary does. Otherwise the primary gets it whenever one is bound, even for an address
     * that matches neither device. For example, code 7 for the secondary's MAC sets secondaryState
     * to 1 and calls onDeviceStateChange(secondaryDevice, 7). The code is passed through
     * unchanged, the recorded state is 1 in both branches, and the SDK-wide state is left as it
     * was.
     */
    private void reportDeviceState(String address, int state) {
        boolean primaryMatches = null != primaryDevice && primaryDevice.getMac().equals(address);
        if (!primaryMatches && null != secondaryDevice && secondaryDevice.getMac().equals(address)) {
            secondaryState = 1;
            listener.onDeviceStateChange(secondaryDevice, state);
        } else if (null != primaryDevice) {
            primaryState = 1;
            listener.onDeviceStateChange(primaryDevice, state);
        }
    }

    /**
     * Reflects the state last recorded for the primary device.
     */
    public int getPrimaryState() {
        return primaryState;
    }
}
