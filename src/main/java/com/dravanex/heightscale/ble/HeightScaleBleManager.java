/*
 * Binds one scale's GATT link to the BleManager queue. On service discovery it looks up the notify
 * and write characteristics of the height scale service and rejects the device unless both exist,
 * then asks for notifications as its only init request. Incoming notifications go straight to the
 * callback as the raw characteristic, and writeData queues outgoing frames on the write
 * characteristic. Both characteristic fields are cleared when the link drops.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.heightscale.constant.HeightScaleConst;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 身高一体机的 GATT 连接：一个通知特征值收数据，一个写特征值发命令。
 */
public class HeightScaleBleManager extends BleManager<HeightScaleBleManager.HeightScaleBleManagerCallback> {

    private BluetoothGattCharacteristic notifyBgc;

    private BluetoothGattCharacteristic writeBgc;

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            notifyBgc = getCharacteristic(gatt, HeightScaleConst.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConst.UUID_HEIGHT_SCALE_NOTIFY);
            writeBgc = getCharacteristic(gatt, HeightScaleConst.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConst.UUID_HEIGHT_SCALE_WRITE);
            // False makes BleManager report ERROR_DEVICE_NOT_SUPPORTED and disconnect.
            return notifyBgc != null && writeBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            // This is the only request in the init queue; the manager reports ready once its
            // descriptor write has come back.
            requests.add(Request.newEnableNotificationsRequest(notifyBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            notifyBgc = null;
            writeBgc = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

    HeightScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * Writes queue in the BLE layer, so frames reach the scale in the order they were given.
     */
    public void writeData(byte[] data) {
        // The field is null before discovery and after a disconnect, and then the frame is not
        // sent.
        if (writeBgc != null) {
            writeBgc.setValue(data);
            writeCharacteristic(writeBgc);
        }
    }

    public interface HeightScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }
}
