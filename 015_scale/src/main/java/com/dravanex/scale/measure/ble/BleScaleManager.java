/*
 * Binds a scale's GATT services to a single data path. Discovery picks one of two service layouts
 * and stores the characteristics it finds. Initialisation queues notification and indication
 * requests plus either a name read or a model command. Every read, notification and indication is
 * handed to ScaleCallbacks.onReceiveData. The send helpers write to a chosen characteristic and
 * fall back to writeChar when that one is absent.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class BleScaleManager extends BleManager<BleScaleManager.ScaleCallbacks> {

    /**
     * Main command channel, and the fallback target for sendBleData and sendModelData.
     */
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic readChar;
    private BluetoothGattCharacteristic indicateChar;

    /**
     * This field, bleWriteChar and modelChar are only looked up on the non-Holtek layout, so on a
     * Holtek scale they stay null.
     */
    private BluetoothGattCharacteristic nameReadChar;

    private BluetoothGattCharacteristic bleWriteChar;

    private BluetoothGattCharacteristic modelChar;

    /**
     * Looked up on both layouts; readBatteryInfo returns false while it is null.
     */
    private BluetoothGattCharacteristic batteryChar;

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // The presence of service 1 alone decides the layout, and setHoltek reports it to the
            // callbacks before any characteristic is looked up.
            boolean isHoltekDevice = gatt.getService(BleConst.UUID_IBT_SERVICES_1) != null;

            batteryChar = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);

            if (isHoltekDevice) {
                mCallbacks.setHoltek();
                readChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                writeChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                readChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                writeChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                indicateChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                bleWriteChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                nameReadChar = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                modelChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            // Only the read and write characteristics are required; any other missing
            // characteristic stays null, and every method that uses one checks for null.
            return readChar != null && writeChar != null;
        }

        // Requests run in list order: notifications on readChar first, then indications when
        // available, then one name read or one model write, never both.
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(readChar));
            if (indicateChar != null) {
                requests.add(Request.newEnableIndicationsRequest(indicateChar));
            }

            if (nameReadChar != null) {
                requests.add(Request.newReadRequest(nameReadChar));
            } else if (modelChar != null) {
                // The model command is only queued when the name characteristic is missing.
                requests.add(Request.newWriteRequest(modelChar, new byte[]{(byte) 0x42, 0x04}));
            }
            return requests;
        }

        // Every field is cleared because the Holtek branch of discovery assigns only readChar and
        // writeChar. A later Holtek connection therefore cannot reuse the other layout's
        // characteristics, and the send helpers do nothing until discovery runs again.
        protected void onDeviceDisconnected() {
            readChar = null;
            writeChar = null;
            indicateChar = null;

            bleWriteChar = null;
            nameReadChar = null;
            modelChar = null;
            batteryChar = null;
        }

        // Reads, notifications and indications all reach the same onReceiveData, so the receiver
        // can only tell them apart by the characteristic passed in.
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

    BleScaleManager(Context context) {
        super(context);
    }

    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Data is silently dropped while no write characteristic is bound, for example after a
     * disconnect.
     */
    public void sendData(final byte[] data) {
        if (writeChar != null) {
            writeChar.setValue(data);
            writeCharacteristic(writeChar);
        }
    }

    public void sendBleData(final byte[] data) {
        // Example: on a Holtek scale bleWriteChar is never set, so the bytes go to writeChar.
        BluetoothGattCharacteristic characteristic = bleWriteChar == null ? writeChar : bleWriteChar;
        if (characteristic != null) {
            characteristic.setValue(data);
            writeCharacteristic(characteristic);
        }
    }

    public void sendModelData(final byte[] data) {
        BluetoothGattCharacteristic characteristic = modelChar == null ? writeChar : modelChar;
        if (characteristic != null) {
            characteristic.setValue(data);
            writeCharacteristic(characteristic);
        }
    }

    /**
     * Returns false when no battery characteristic exists; otherwise returns whatever
     * readCharacteristic returns. The value itself arrives later through onCharacteristicRead.
     */
    public boolean readBatteryInfo() {
        if (batteryChar != null) {
            return readCharacteristic(batteryChar);
        }
        return false;
    }

    public interface ScaleCallbacks extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic dataCharacteristic);

        void setHoltek();
    }

}
