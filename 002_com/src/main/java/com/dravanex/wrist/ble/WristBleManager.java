/*
 * Connects to a wristband that exposes one GATT service with two write/notify characteristic
 * pairs, a health pair and a general pair, and moves raw bytes through them. The base BleManager
 * drives the inner gatt callback: isRequiredServiceSupported fills the four characteristic fields,
 * initGatt then builds requests to enable both notify characteristics, and each notification is
 * handed unparsed to the registered WristBleCallbacks. sendCommand reads those same fields to pick
 * where a command is written, so it can only succeed after discovery has filled them and before
 * onDeviceDisconnected clears them.
 */
package com.dravanex.wrist.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class WristBleManager extends BleManager<WristBleManager.WristBleCallbacks> implements BleManager2 {

    //通用服务
    BluetoothGattCharacteristic writeNormalCharacteristic;
    /**
     * Each field is set during service discovery and nulled on disconnect; a null field means that
     * channel has no usable characteristic.
     */
    BluetoothGattCharacteristic notifyNormalCharacteristic;
    //健康服务
    BluetoothGattCharacteristic writeHealthCharacteristic;
    BluetoothGattCharacteristic notifyHealthCharacteristic;

    public WristBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager<WristBleCallbacks>.BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    public interface WristBleCallbacks extends BleManagerCallbacks {
        /**
         * @param characteristic 数据特征
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    /**
     * Kept in a final field so getGattCallback hands the base class the same callback instance
     * every time.
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {


        @Override
        protected boolean isRequiredServiceSupported(@android.support.annotation.NonNull final BluetoothGatt gatt) {
            //得到服务连接
            final BluetoothGattService wristService = gatt.getService(UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb"));
            // A missing service rejects the device before any characteristic field is assigned.
            if (wristService == null) {
                return false;
            }
            //通用服务
            writeNormalCharacteristic = wristService.getCharacteristic(UUID.fromString("00000af6-0000-1000-8000-00805f9b34fb"));
            //健康服务
            writeHealthCharacteristic = wristService.getCharacteristic(UUID.fromString("00000af1-0000-1000-8000-00805f9b34fb"));
            //通用服务
            notifyNormalCharacteristic = wristService.getCharacteristic(UUID.fromString("00000af7-0000-1000-8000-00805f9b34fb"));
            //健康数据
            notifyHealthCharacteristic = wristService.getCharacteristic(UUID.fromString("00000af2-0000-1000-8000-00805f9b34fb"));

            QNLogUtils.log("WristBleManager", "writeNormalBgc:" + writeNormalCharacteristic + ";writeHealthBgc:" + writeHealthCharacteristic
                    + ";notifyNormalBgc:" + notifyNormalCharacteristic + ";notifyHealthBgc:" + notifyHealthCharacteristic);

            // All four characteristics must exist; if any lookup returned null the device is
            // treated as unsupported, though the ones that were found stay assigned.
            return writeNormalCharacteristic != null && writeHealthCharacteristic != null
                    && notifyNormalCharacteristic != null && notifyHealthCharacteristic != null;
        }

        /**
         * 特征数据通知处理。如果有多个特征需要通知，可以放入队列或者直接放置于此方法进行多个特征的通知打开操作。
         * 此处不做初始化工作些。
         *
         * @param gatt 通信连接信息
         * @return 队列
         */
        @Override
        protected Queue<BleManager.Request> initGatt(@android.support.annotation.NonNull final BluetoothGatt gatt) {
            // Health notifications are requested first, then general ones; the list is only built
            // here and returned, so nothing is enabled inside this method.
            final LinkedList<BleManager.Request> requests = new LinkedList<>();
            requests.add(BleManager.Request.newEnableNotificationsRequest(notifyHealthCharacteristic));
            requests.add(BleManager.Request.newEnableNotificationsRequest(notifyNormalCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // After this, sendCommand returns false until the next successful discovery assigns
            // the fields again.
            writeNormalCharacteristic = null;
            writeHealthCharacteristic = null;
            notifyNormalCharacteristic = null;
            notifyHealthCharacteristic = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic is passed as it is; the receiver reads its value and can tell the
            // two notify channels apart by its UUID.
            mCallbacks.onReceiveData(characteristic);
        }

    };

    @Override
    public boolean sendCommand(final byte[] command, String type) {
        // Both write characteristics are required even though a single command uses only one of
        // them.
        if (writeHealthCharacteristic == null || writeNormalCharacteristic == null) {
            return false;
        }
        QNLogUtils.logAndWrite("WristBleManager", "发送的手环命令：" + QNLogUtils.byte2hex(command));
        // Only an exact, case-sensitive match with the health write UUID selects the health
        // channel; any other string, for example the same UUID in upper case, goes to the general
        // channel.
        boolean isHealth = type.equals("00000af1-0000-1000-8000-00805f9b34fb");
        final boolean send = writeData(isHealth, command);
        QNLogUtils.logAndWrite("WristBleManager", "send：" + send + ";isHealth:" + isHealth);
        return send;
    }

    /**
     * 写数据前的校验
     *
     * @param isOTA     是否健康服务
     * @param commendBa 命令
     */
    private boolean writeData(boolean isOTA, final byte[] commendBa) {
        //准备发送
        if (isOTA) {
            if (writeHealthCharacteristic != null) {
                // The bytes are staged on the characteristic first, then written; the result is
                // whatever writeCharacteristic reports.
                writeHealthCharacteristic.setValue(commendBa);
                return writeCharacteristic(writeHealthCharacteristic);
            }
        } else {
            if (writeNormalCharacteristic != null) {
                writeNormalCharacteristic.setValue(commendBa);
                return writeCharacteristic(writeNormalCharacteristic);
            }
        }
        return false;
    }
}
