/*
 * Turns BLE broadcast intents into connection callbacks for at most two bound devices, a primary
 * and a secondary, matched by exact MAC string. Callers bind devices with the setters, and
 * onReceive drops every broadcast while neither is bound. Each branch reads the device address
 * extra, stops early when it is empty, then checks the primary before the secondary, so a MAC
 * shared by both only ever reaches the primary. A matched event updates that device's state field
 * and fires one listener callback. Broadcasts from unbound MACs are ignored, except codes 5 to 9,
 * which fall back to the primary.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

public class BleEventReceiver extends BroadcastReceiver {

    private QNBleDevice primaryDevice;
    private QNBleDevice secondaryDevice;
    /**
     * Invoked without a null check on every matched event, so the constructor must be given a
     * non-null listener.
     */
    private QNBleConnectionChangeListener listener;

    // Connection state codes: 0 disconnected, 1 connected, 2 connecting or services found,
    // 3 disconnecting or error, 4 ready
    private int primaryState;
    private int secondaryState;

    public BleEventReceiver(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public void setPrimaryDevice(QNBleDevice primaryDevice) {
        this.primaryDevice = primaryDevice;
    }

    public void setSecondaryDevice(QNBleDevice secondaryDevice) {
        this.secondaryDevice = secondaryDevice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // 判断当前绑定的设备是否为null
        if (primaryDevice == null && secondaryDevice == null) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }

        String action = intent.getAction();
        // Starts empty, but every handled action overwrites it from the address extra before it is
        // used.
        String mac = "";
        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing state extra reads as 0 and is therefore handled as a disconnect.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(mac)) {
                    QNLogUtils.error("BleEventReceiver", "获取连接状态时mac为：" + mac);
                    return;
                }

                // Codes not listed below, such as 4 or anything above 9, change no state and fire
                // no callback.
                switch (connectionState) {
                    // Code -1 stores the same state as a disconnect (0) but fires onDisconnecting
                    // rather than onDisconnected.
                    case -1:
                        if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                            primaryState = 0;
                            listener.onDisconnecting(primaryDevice);
                        } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                            secondaryState = 0;
                            listener.onDisconnecting(secondaryDevice);
                        }
                        break;
                    case 1:
                        if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                            primaryState = 1;
                            listener.onConnected(primaryDevice);
                        } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                            secondaryState = 1;
                            listener.onConnected(secondaryDevice);
                        }
                        break;
                    case 2:
                        if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                            primaryState = 2;
                            listener.onConnecting(primaryDevice);
                        } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                            secondaryState = 2;
                            listener.onConnecting(secondaryDevice);
                        }
                        break;
                    case 0:
                        if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                            primaryState = 0;
                            listener.onDisconnected(primaryDevice);
                        } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                            secondaryState = 0;
                            listener.onDisconnected(secondaryDevice);
                        }
                        break;
                    // Code 3 stores its own value, so getPrimaryState can tell it apart from -1
                    // and 0, even though the callback is the same as for -1.
                    case 3:
                        if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                            primaryState = 3;
                            listener.onDisconnecting(primaryDevice);
                        } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                            secondaryState = 3;
                            listener.onDisconnecting(secondaryDevice);
                        }
                        break;
                    // Codes 5 to 9 go to the secondary when only it matches the MAC, else to the
                    // primary device when one is bound, and mark that device as connected.
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        reportDeviceState(mac, connectionState);
                        break;
                }
                break;
            }
            case "com.dravanex.ble.DEVICE_READY": {
                // Ready events update only the secondary: it is set to 4, and that value is passed
                // straight to onDeviceStateChange.
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(mac)) {
                    QNLogUtils.error("BleEventReceiver", "获取连接状态时mac为：" + mac);
                    return;
                }

                // 服务搜索完成 设备准备就绪设置不同的回调
                if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                    // the primary device gets no ready callback
                } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                    secondaryState = 4;
                    listener.onDeviceStateChange(secondaryDevice, secondaryState);
                }
                break;
            }

            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED": {

                primaryState = 2;

                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(mac)) {
                    QNLogUtils.error("BleEventReceiver", "获取连接状态时mac为：" + mac);
                    return;
                }

                // 服务搜索完成 设备准备就绪设置不同的回调
                if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                    primaryState = 2;
                    // Both devices get onServiceSearchComplete here; only DEVICE_READY treats them
                    // differently.
                    listener.onServiceSearchComplete(primaryDevice);
                } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                    secondaryState = 2;
                    listener.onServiceSearchComplete(secondaryDevice);
                }
                break;
            }
            case "com.dravanex.ble.BROADCAST_ERROR": {

                // A missing error code reads as 0 and is passed on unchanged.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(mac)) {
                    QNLogUtils.error("BleEventReceiver", "BROADCAST_ERROR状态时mac为：" + mac);
                    return;
                }


                // Logged before any MAC matching, so errors from unbound MACs still appear in the
                // log.
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误--mac: " + mac + ";errorCode" + errorCode + ";msg:" + msg);
                if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                    primaryState = 3;
                    listener.onConnectError(primaryDevice, errorCode);
                } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                    secondaryState = 3;
                    listener.onConnectError(secondaryDevice, errorCode);

                }

                break;
            }
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME": {
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                if (TextUtils.isEmpty(mac)) {
                    QNLogUtils.error("BleEventReceiver", "BROADCAST_CONNECT_OUTTIME状态时mac为：" + mac);
                    return;
                }

                // A timeout reports the fixed overtime code from CheckStatus and, unlike
                // BROADCAST_ERROR, leaves both state fields as they were.
                if (primaryDevice != null && primaryDevice.getMac().equals(mac)) {
                    listener.onConnectError(primaryDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                } else if (secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
                    listener.onConnectError(secondaryDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());

                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Take primary AA, secondary BB and code 7. MAC BB gives onDeviceStateChange(secondary, 7) and
     * secondaryState 1. MAC AA, or an unknown CC, gives onDeviceStateChange(primary, 7) and
     * primaryState 1. The stored state is always 1, while the raw code from 5 to 9 goes to the
     * listener. Nothing fires only when no primary is bound and the secondary does not match.
     */
    private void reportDeviceState(String mac, int state) {
        boolean primaryMatches = primaryDevice != null && primaryDevice.getMac().equals(mac);
        if (!primaryMatches && secondaryDevice != null && secondaryDevice.getMac().equals(mac)) {
            secondaryState = 1;
            listener.onDeviceStateChange(secondaryDevice, state);
        } else if (primaryDevice != null) {
            primaryState = 1;
            listener.onDeviceStateChange(primaryDevice, state);
        }
    }

    /**
     * Reflects the state last recorded for the primary device.
     */
    public int getPrimaryState() {
        // Only the primary state is exposed; secondaryState is written in this class but has no
        // getter here.
        return primaryState;
    }
}
