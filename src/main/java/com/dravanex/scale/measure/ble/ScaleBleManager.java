/*
 * Maintains the GATT link to a scale. On connect it picks characteristics from one of two service
 * layouts, queues notification setup plus initial reads and writes, and routes every read,
 * notified or indicated value to the callback's onReceiveData. Outgoing writes share one serial
 * pipeline: latestCmd marks a write in flight, later commands wait in cmdQueue, and each
 * write-complete callback sends the next one. On disconnect the characteristics and the pipeline
 * are cleared, so a new connection starts empty.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {

    private BluetoothGattCharacteristic yolandaReadBgc;

    private BluetoothGattCharacteristic yolandaWriteBgc;

    //蓝牙读
    private BluetoothGattCharacteristic yolandaBleReadBgc;

    //蓝牙写
    private BluetoothGattCharacteristic yolandaBleWriteBgc;

    private BluetoothGattCharacteristic yolandaNameReadBgc;
    private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;

    private BluetoothGattCharacteristic otaBgc;

    private BluetoothGattCharacteristic readSnBgc;

    private BluetoothGattCharacteristic batteryBgc;

    /**
     * Holds commands that arrive while a write is in flight; continueWrite drains it one command
     * per onCharacteristicWrite.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a write is in flight; each public write method checks it to decide between
     * writing now and queueing.
     */
    private byte[] latestCmd;

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        // 检查服务是否支持
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The presence of UUID_IBT_SERVICES_1 selects the layout. That layout supplies only
            // the read and write characteristics plus a serial number, while the other layout adds
            // separate ble read/write, name and internal-model characteristics.
            final boolean holtekService = gatt.getService(BleConst.UUID_IBT_SERVICES_1) != null;
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            // Found below only when this device has them; a new device may follow without a disconnect.
            readSnBgc = null;
            otaBgc = null;
            if (holtekService) {
                mCallbacks.setHoltek();
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
                // These are the standard Device Information service and its Serial Number String
                // characteristic, which readSn reads later.
                BluetoothGattService deviceInfoService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                if (deviceInfoService != null) {
                    readSnBgc = deviceInfoService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
                }
            } else {
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                yolandaBleReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                yolandaBleWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                yolandaNameReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                yolandaBleInfoWriterBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            if (gatt.getService(BleConst.UUID_OTA_SERVICES) != null) {
                otaBgc = getCharacteristic(gatt, BleConst.UUID_OTA_SERVICES, BleConst.UUID_OTA_WRITE);
                mCallbacks.isSupportOTA();
            }
            mCallbacks.setIsSupportReadBattery(batteryBgc != null);
            // Only the main read and write characteristics are required. The rest stay null when
            // absent, and the writers then fall back to the main characteristic or skip.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Requests run in list order: notifications on the main read characteristic first,
            // then the optional indication, the name read and the fixed two-byte internal-model
            // write, each added only when its characteristic was found.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            if (yolandaBleReadBgc != null) {
                requests.add(Request.newEnableIndicationsRequest(yolandaBleReadBgc));
            }
            if (yolandaNameReadBgc != null) {
                requests.add(Request.newReadRequest(yolandaNameReadBgc));
            }
            if (yolandaBleInfoWriterBgc != null) {
                requests.add(Request.newWriteRequest(yolandaBleInfoWriterBgc, new byte[]{0x42, 0x04}));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            yolandaBleReadBgc = null;
            yolandaBleWriteBgc = null;
            yolandaNameReadBgc = null;
            yolandaBleInfoWriterBgc = null;
            batteryBgc = null;
            readSnBgc = null;
            otaBgc = null;
            // Clearing these here stops a new connection from starting with a write marked in
            // flight. Otherwise every later write would be queued with no completion callback left
            // to send it.
            cmdQueue.clear();
            latestCmd = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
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

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each completed write pulls the next queued command, which keeps at most one write
            // outstanding.
            continueWrite();
        }

    };

    ScaleBleManager(final Context context) {
        super(context);
    }


    /**
     * latestCmd is set before the write. If writeCharacteristic returns false it is cleared, so
     * the next public write goes out directly instead of waiting behind a write that will never
     * complete.
     */
    private void writeData(BluetoothGattCharacteristic bgc, byte[] cmd) {
        if (null != cmd) {
            latestCmd = cmd;
        }
        bgc.setValue(cmd);
        if (!writeCharacteristic(bgc)) {
            latestCmd = null;
        }
        // OTA progress is reported after each attempt on the OTA characteristic, whether or not
        // the write was accepted.
        if (bgc.getUuid().toString().equals(BleConst.UUID_OTA_WRITE.toString())) {
            mCallbacks.sendProgress();
        }
    }

    /**
     * Synchronized with the public writers, so polling here cannot interleave with their check of
     * latestCmd. Trace: writeScaleData(A) with nothing in flight writes A; writeScaleData(B)
     * queues B; A's callback writes B; B's callback finds the queue empty and clears latestCmd.
     */
    private synchronized void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            BleCmd next = cmdQueue.poll();
            writeData(next.getCharacteristics(), next.getData());
        } else {
            latestCmd = null;
        }
    }


    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void writeScaleData(byte[] command) {
        // The command is dropped when no write characteristic is known, for example before service
        // discovery or after a disconnect.
        if (yolandaWriteBgc != null) {
            if (latestCmd == null) {
                writeData(yolandaWriteBgc, command);
            } else {
                yolandaWriteBgc.setValue(command);
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(yolandaWriteBgc);
                cmd.setData(command);
                cmdQueue.add(cmd);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void writeBleData(byte[] command) {
        // Falls back to the main write characteristic when the separate ble writer is absent, as
        // in the UUID_IBT_SERVICES_1 layout.
        BluetoothGattCharacteristic ble = yolandaBleWriteBgc != null ? yolandaBleWriteBgc : yolandaWriteBgc;
        if (ble != null) {
            if (null == latestCmd) {
                writeData(ble, command);
            } else {
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(ble);
                cmd.setData(command);
                cmdQueue.add(cmd);
            }
        }
    }

    /**
     * OTA chunks go through the same pipeline, so they are sent in call order, after any commands
     * already queued.
     */
    public synchronized void WriteOTAData(byte[] command) {
        if (otaBgc != null) {
            if (null == latestCmd) {
                writeData(otaBgc, command);
            } else {
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(otaBgc);
                cmd.setData(command);
                cmdQueue.add(cmd);
            }
        }
    }

    /**
     * Reads bypass the write pipeline and do nothing in the layout without a serial number
     * characteristic; the value arrives through onCharacteristicRead.
     */
    public void readSn() {
        if (readSnBgc != null) {
            readCharacteristic(readSnBgc);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public synchronized void writeModelData(byte[] command) {
        // Shares the write queue, so only one write is in flight at a time.
        BluetoothGattCharacteristic ble = yolandaBleInfoWriterBgc != null ? yolandaBleInfoWriterBgc : yolandaWriteBgc;
        // Falls back to the main write characteristic when the internal-model characteristic was
        // not found.
        if (ble != null) {
            if (null == latestCmd) {
                writeData(ble, command);
            } else {
                BleCmd cmd = new BleCmd();
                cmd.setCharacteristics(ble);
                cmd.setData(command);
                cmdQueue.add(cmd);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBattery() {
        if (batteryBgc != null) {
            return readCharacteristic(batteryBgc);
        }

        return false;
    }

    /**
     * 需要实现该回调的管理
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);


        void setHoltek();

        void isSupportOTA();

        void sendProgress();

        boolean setIsSupportReadBattery(boolean isSupportReadBattery);

    }

}
