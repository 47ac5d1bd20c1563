/*
 * Queues byte commands for a wrist band and sends them over GATT one at a time.
 * isRequiredServiceSupported caches the wrist characteristics and, when present, ff01. initGatt
 * enables both notify channels and reads ff01 once, and after that sendCommand either writes a
 * command at once or queues it. pendingValue and pendingCommands are shared by sendCommand, the
 * write and read callbacks and the disconnect handler, and all of these guard them with this
 * object's monitor. processNextCommand starts the next queued command, or marks the manager idle
 * when none is left, and onDeviceDisconnected resets everything so that sendCommand returns false
 * until services are found again.
 */
package com.dravanex.wrist.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.utils.WristCmdConst;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends commands one at a time. pendingValue holds the command in flight, and later commands wait
 * in pendingCommands. The queue advances when a write or an ff01 read completes, or cannot be started.
 */
public class WristBleManager extends BleManager<WristBleManager.WristBleCallbacks> implements WristCommandSender {
    /**
     * 写入的通道
     */
    BluetoothGattCharacteristic cmdWriteCharacteristic;
    /**
     * Like cmdWriteCharacteristic, these four are filled in by isRequiredServiceSupported and set
     * back to null by onDeviceDisconnected, and the sending code tests them for null before using
     * them.
     */
    BluetoothGattCharacteristic dataWriteCharacteristic;
    BluetoothGattCharacteristic af7NotifyCharacteristic;
    BluetoothGattCharacteristic af2NotifyCharacteristic;
    BluetoothGattCharacteristic ff01Characteristic;

    /**
     * Extends the base callbacks with one hook, which receives the notifications from either
     * notify channel and also the result of each ff01 read.
     */
    public interface WristBleCallbacks extends BleManagerCallbacks {

        void onReceiveData(final BluetoothGattCharacteristic characteristic);
    }

    /**
     * 等待命令队列
     */
    private ConcurrentLinkedQueue<WristPendingCommand> pendingCommands = new ConcurrentLinkedQueue<WristPendingCommand>();
    /**
     * 上一条命令的值(写命令接收到回调再发送下一条)
     */
    private byte[] pendingValue;

    public WristBleManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery,
     * receiving indication, etc
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {


        // Only the wrist service is required. The OTA service is optional, so a device without it
        // still connects, and ff01Characteristic is looked up only when that service exists.
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService wristService = gatt.getService(UUID.fromString(WristCmdConst.UUID_SERVICE));
            final BluetoothGattService otaService = gatt.getService(UUID.fromString(WristCmdConst.UUID_OTA_SERVICE));

            if (wristService == null) {
                return false;
            }
            cmdWriteCharacteristic = wristService.getCharacteristic(UUID.fromString(WristCmdConst.UUID_CMD_WRITE));
            dataWriteCharacteristic = wristService.getCharacteristic(UUID.fromString(WristCmdConst.UUID_HEALTH_WRITE));
            af7NotifyCharacteristic = wristService.getCharacteristic(UUID.fromString(WristCmdConst.UUID_HEALTH_NOTIFY));
            af2NotifyCharacteristic = wristService.getCharacteristic(UUID.fromString(WristCmdConst.UUID_CMD_NOTIFY));

            if (null != otaService) {
                ff01Characteristic = otaService.getCharacteristic(UUID.fromString(WristCmdConst.UUID_OTA));
            }

            // ff01 is left out of this check, so it may be null on a supported device; initGatt
            // and writeCommand both handle that case.
            return cmdWriteCharacteristic != null && dataWriteCharacteristic != null && af7NotifyCharacteristic != null && af2NotifyCharacteristic != null;
        }

        // The requests run in list order: notifications on the two notify channels first, then one
        // ff01 read, whose result reaches onCharacteristicRead and from there the callbacks.
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();

            requests.add(Request.newEnableNotificationsRequest(af2NotifyCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(af7NotifyCharacteristic));

            //有ff01特征值的设备要读取一次数据
            if (null != ff01Characteristic) {
                requests.add(Request.newReadRequest(ff01Characteristic));
            }

            return requests;
        }

        // The queue and pendingValue must be reset under the same lock that sendCommand uses,
        // because a command in flight at disconnect never completes; without this reset
        // pendingValue would stay set, and every later command would only be queued.
        @Override
        protected void onDeviceDisconnected() {
            //断开连接后必须清除写入通道缓存
            synchronized (WristBleManager.this) {
                pendingCommands.clear();
                pendingValue = null;
            }
            // With these null, sendCommand returns false until isRequiredServiceSupported runs on
            // the next connection.
            cmdWriteCharacteristic = null;
            dataWriteCharacteristic = null;
            af7NotifyCharacteristic = null;
            af2NotifyCharacteristic = null;
            ff01Characteristic = null;
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        // Any completed write, whichever characteristic it was on, counts as completion of the
        // command in flight.
        @Override
        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            processNextCommand();
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reads are forwarded, and advance the queue, only while ff01 exists, since ff01 is
            // the only characteristic this class reads.
            if (null != ff01Characteristic) {
                mCallbacks.onReceiveData(characteristic);
                processNextCommand();
            }
        }
    };

    @Override
    public boolean sendCommand(byte[] value, String uuid) {

        // Returns false while not connected, because both write characteristics are null before
        // service discovery and after a disconnect.
        if (null == dataWriteCharacteristic || null == cmdWriteCharacteristic) {
            return false;
        }
        QNLogUtils.logAndWrite("WristBleManager", "发送的手环命令：" + QNLogUtils.byte2hex(value));
        int type;
        // The target is chosen by UUID string. The health write UUID maps to type 1 and the
        // command write UUID to type 0. Any other string, for example the OTA UUID, maps to type
        // 2, which writeCommand sends to ff01.
        if (uuid.equals(WristCmdConst.UUID_HEALTH_WRITE)) {
            type = 1;
        } else if (uuid.equals(WristCmdConst.UUID_CMD_WRITE)) {
            type = 0;
        } else {
            type = 2;
        }

        WristPendingCommand command = new WristPendingCommand();
        command.setType(type);
        command.setData(value);

        // Checking pendingValue and then either writing or queueing under one lock stops two
        // callers from both seeing the manager idle and starting two writes at once.
        synchronized (this) {
            if (null == pendingValue) {
                // false here means the write could not be started; by then writeCommand has
                // already moved on to any queued command.
                return writeCommand(type, value);
            } else {
                pendingCommands.offer(command);
                // true here only means the command was queued; if its later write fails to start,
                // the caller is not told.
                return true;
            }
        }
    }

    /**
     * 读取额外的特征值
     *
     * @return 是否发送成功
     */
    private boolean readExtraCharacteristic() {
        if (null != ff01Characteristic) {
            return readCharacteristic(ff01Characteristic);
        } else {
            return false;
        }
    }

    /**
     * If any more commands are pending, starts the next one. Call this when the
     * command has been completed.
     */
    final void processNextCommand() {
        // The in-flight marker stays set while commands remain, because polling and writing the
        // next command sets pendingValue again. Only an empty queue sets it to null, so that the
        // next sendCommand writes directly. writeCommand also calls this when a start fails; the
        // monitor is reentrant, so that nested call from inside a synchronized caller does not
        // block.
        synchronized (this) {
            if (!pendingCommands.isEmpty()) {
                WristPendingCommand pendingCommand = pendingCommands.poll();
                writeCommand(pendingCommand.getType(), pendingCommand.getData());
            } else {
                pendingValue = null;
            }
        }
    }


    /**
     * 写入指令,允许写入空，空指令读ff01(类型值为2)
     *
     * @param type  0 af6通道;1 af1通道;2 ff01通道(指令为空时读取);
     * @param value 写入的指令
     * @return 是否发送成功
     */
    private boolean writeCommand(int type, byte[] value) {
        // Both callers in this class hold the lock when they call here. A null value still marks a
        // command as in flight by storing an empty array, because sendCommand treats a null
        // pendingValue as idle.
        pendingValue = null != value ? value : new byte[0];
        boolean result = false;
        if (type == 1) {
            if (null != dataWriteCharacteristic) {
                dataWriteCharacteristic.setValue(value);
                result = writeCharacteristic(dataWriteCharacteristic);
            }
        } else if (type == 0) {
            if (null != cmdWriteCharacteristic) {
                cmdWriteCharacteristic.setValue(value);
                result = writeCharacteristic(cmdWriteCharacteristic);
            }
        } else {
            if (null != ff01Characteristic) {
                // A null value on type 2 starts a read of ff01 instead of a write, and the
                // completion of that read advances the queue through onCharacteristicRead.
                if (null == value) {
                    result = readExtraCharacteristic();
                } else {
                    ff01Characteristic.setValue(value);
                    // ff01 is written without response.
                    ff01Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    result = writeCharacteristic(ff01Characteristic);
                }
            } else {
                // Without ff01, a type 2 command is dropped, the next command is started at once,
                // and false is returned.
                processNextCommand();
                return result;
            }
        }
        // A write or read that failed to start gets no callback, so the queue is advanced here;
        // without this, pendingValue would stay set and later commands would wait forever.
        if (!result) {
            processNextCommand();
        }
        return result;
    }

}
