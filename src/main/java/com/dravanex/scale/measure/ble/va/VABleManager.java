/*
 * Wraps the shared BleManager for the VA scale's GATT service. During discovery it looks up a
 * notify characteristic and a write characteristic in one service, and it rejects the device if
 * either one is missing. It then queues one request to enable notifications. Each notification is
 * handed to the callbacks' onReceiveData, and writeData puts a frame on the write characteristic.
 * Both references are cleared on disconnect, so writes fail until the next discovery.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.VACmdConst;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * 用户管理秤(VA)的 GATT 连接：打开通知特征值，写命令帧，把通知交给回调
 */
public class VABleManager extends BleManager<VABleManager.VABleManagerCallbacks> {

    private static final UUID SERVICE = UUID.fromString(VACmdConst.UUID_VA_SERVICE);
    private static final UUID NOTIFY = UUID.fromString(VACmdConst.UUID_VA_NOTIFY);
    private static final UUID WRITE = UUID.fromString(VACmdConst.UUID_VA_WRITE);

    public interface VABleManagerCallbacks extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;

    public VABleManager(Context context) {
        super(context);
    }

    public boolean writeData(byte[] frame) {
        // Returns false before discovery and after a disconnect.
        if (writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(frame);
        return writeCharacteristic(writeCharacteristic);
    }

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            notifyCharacteristic = getCharacteristic(gatt, SERVICE, NOTIFY);
            writeCharacteristic = getCharacteristic(gatt, SERVICE, WRITE);
            // Both characteristics are required; if either is absent, the service is reported as
            // unsupported.
            return notifyCharacteristic != null && writeCharacteristic != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            Queue<Request> requests = new LinkedList<>();
            // Only notifications need enabling; writes use the write characteristic directly.
            requests.add(Request.newEnableNotificationsRequest(notifyCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            notifyCharacteristic = null;
            writeCharacteristic = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Passes the characteristic itself, and the receiver reads its UUID and value.
            mCallbacks.onReceiveData(characteristic);
        }
    };

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }
}
