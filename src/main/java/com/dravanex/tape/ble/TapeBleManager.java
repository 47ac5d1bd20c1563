/*
 * Connection handler for the measuring tape. When services are found it looks up the tape's notify
 * characteristic, asks for notifications on it during setup, and passes each notified
 * characteristic to the callback (TapeBleService). notifyBgc is shared between these steps and is
 * cleared on disconnect.
 */
package com.dravanex.tape.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.tape.constant.TapeConst;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 围度尺的 GATT 连接：只订阅一个通知特征值。
 */
public class TapeBleManager extends BleManager<TapeBleManager.TapeBleManagerCallback> {

    private BluetoothGattCharacteristic notifyBgc;

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            notifyBgc = getCharacteristic(gatt, TapeConst.UUID_TAPE_SERVICES, TapeConst.UUID_TAPE_NOTIFY);
            // initGatt uses the notifyBgc stored here, so it depends on this lookup having found
            // the characteristic.
            return notifyBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(notifyBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so no characteristic from the closed connection is kept around.
            notifyBgc = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

    /**
     * Package-private, so only classes in this package, such as TapeBleService, can create the
     * manager.
     */
    TapeBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    public interface TapeBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }
}
