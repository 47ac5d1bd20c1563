/*
 * Wraps a BLE GATT connection to a scale. During service discovery it picks one of two
 * characteristic layouts, depending on whether UUID_IBT_SERVICES_1 is present, and caches the
 * characteristics in fields before queuing the setup requests. Write methods send bytes to those
 * cached characteristics and fall back to yolandaWriteBgc when a dedicated one is absent. Every
 * read, notification or indication is handed unchanged to the callback's onReceiveData. The
 * discovery callback and the public methods share the cached fields, so writes and battery reads
 * do nothing until discovery fills them and again after a disconnect clears them.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {

    /**
     * Characteristics found during service discovery. Any of them stays null when the device lacks
     * it, and all are reset to null on disconnect.
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    private BluetoothGattCharacteristic yolandaBleReadBgc;
    private BluetoothGattCharacteristic yolandaBleWriteBgc;
    private BluetoothGattCharacteristic yolandaNameReadBgc;
    private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;
    private BluetoothGattCharacteristic batteryBgc;

    public ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * Events passed to the service layer: raw characteristic data, and a signal that the
     * UUID_IBT_SERVICES_1 layout was found.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {

        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void setHoltek();
    }


    /**
     * 写入秤数据
     *
     * @param value
     */
    public void writeScaleData(final byte[] value) {
        // The write is silently dropped when no write characteristic is known, for example before
        // discovery or after a disconnect.
        if (yolandaWriteBgc != null) {
            yolandaWriteBgc.setValue(value);
            writeCharacteristic(yolandaWriteBgc);
        }
    }

    /**
     * 写入ble数据
     *
     * @param value
     */
    public void writeBleData(final byte[] value) {
        // Prefers the dedicated BLE write characteristic, which only the UUID_IBT_SERVICES layout
        // looks up; otherwise it reuses the scale write characteristic.
        BluetoothGattCharacteristic handleBleBgc = yolandaBleWriteBgc == null ? yolandaWriteBgc : yolandaBleWriteBgc;
        if (handleBleBgc != null) {
            handleBleBgc.setValue(value);
            writeCharacteristic(handleBleBgc);
        }
    }


    /**
     * 发送型号数据
     *
     * @param value
     */
    public void writeModelData(final byte[] value) {
        // Uses the same fallback rule as writeBleData, but with the internal-model characteristic,
        // which is looked up only on the UUID_IBT_SERVICES layout.
        BluetoothGattCharacteristic handleBleBgc = yolandaBleInfoWriterBgc == null ? yolandaWriteBgc : yolandaBleInfoWriterBgc;
        if (handleBleBgc != null) {
            handleBleBgc.setValue(value);
            writeCharacteristic(handleBleBgc);
        }
    }

    /**
     * 读取电量数据
     *
     * @return
     */
    public boolean readBattery() {
        // Returns false without trying when the battery characteristic was not found; otherwise it
        // returns what readCharacteristic reports. Any value read arrives later through
        // onCharacteristicRead.
        if (batteryBgc != null) {
            return readCharacteristic(batteryBgc);
        }
        return false;
    }


    /**
     * The callback object the base manager obtains through getGattCallback. Its methods fill and
     * clear the characteristic fields above.
     */
    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // The presence of UUID_IBT_SERVICES_1 alone selects the layout. The battery
            // characteristic is looked up either way.
            boolean holtek = false;
            BluetoothGattService service = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            if (service != null) {
                holtek = true;
            }

            //获取电量
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);

            if (holtek) {
                // The callback is told before the lookups, so the service's holtek flag is set
                // whatever the lookups find.
                mCallbacks.setHoltek();
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                yolandaBleReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                yolandaBleWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                yolandaNameReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                yolandaBleInfoWriterBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            // The device counts as supported only if both the scale read and write characteristics
            // exist; all the others are optional.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Notifications on the scale read characteristic are requested first. Indications on
            // the BLE read characteristic are added only when that characteristic was found.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            if (yolandaBleReadBgc != null) {
                requests.add(Request.newEnableIndicationsRequest(yolandaBleReadBgc));
            }

            // At most one follow-up request is queued. Reading the name characteristic takes
            // priority; only if it is missing is the fixed two-byte info command written to the
            // internal-model characteristic.
            if (yolandaNameReadBgc != null) {
                requests.add(Request.newReadRequest(yolandaNameReadBgc));
            } else if (yolandaBleInfoWriterBgc != null) {
                byte[] bleInfoData = {0x42, 0x04};
                requests.add(Request.newWriteRequest(yolandaBleInfoWriterBgc, bleInfoData));
            }

            return requests;
        }

        /**
         * 断开连接
         */
        @Override
        protected void onDeviceDisconnected() {
            // Clearing every reference turns later writes and battery reads into no-ops until the
            // next discovery.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            yolandaBleReadBgc = null;
            yolandaBleWriteBgc = null;
            yolandaNameReadBgc = null;
            yolandaBleInfoWriterBgc = null;

            batteryBgc = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads, notifications and indications all feed the same onReceiveData, so the
            // receiver must tell sources apart by the characteristic itself.
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

}
