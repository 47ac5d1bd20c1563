/*
 * Looks up the WSP characteristics by UUID when services are discovered. The connection is
 * accepted only if the user control point, weight measurement and custom write characteristics
 * exist. initGatt then queues the indication setup and the Wi-Fi state read. Reads are forwarded
 * to onReceiveData, and so are notifications and indications while the manager is not closed, each
 * with the user index taken from the last consent write. User-data writes queued between
 * startSyncUserInfo and markSyncUserInfoEnd are counted so syncUserInfoComplete can be reported
 * once. Disconnecting clears the lookup and sync state.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.WSPBleConst;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * WSP秤的蓝牙连接：蓝牙SIG的体重、人体成分、用户数据和时间服务，加上自定义服务和wifi特征值。
 * 所有读写都经过 BleManager 的队列，一次只有一个操作。
 */
public class ScaleWspBleManager extends BleManager<ScaleWspBleManager.ScaleWspBleManagerCallback> {

    private static final String TAG = ScaleWspBleManager.class.getSimpleName();

    /**
     * The user-data characteristics that syncUserInfo writes; they need the user's consent.
     */
    private static final List<UUID> USER_DATA = Arrays.asList(
            UUID.fromString(WSPBleConst.UUID_USER_GRAND_UPDATE),
            UUID.fromString(WSPBleConst.UUID_USER_HEIGHT_UPDATE),
            UUID.fromString(WSPBleConst.UUID_USER_BIRTHDAY_UPDATE),
            UUID.fromString(WSPBleConst.UUID_USER_AGE_UPDATE),
            UUID.fromString(WSPBleConst.UUID_USER_ALGORITHM_UPDATE));

    /**
     * Filled by isRequiredServiceSupported and keyed by characteristic UUID. When the scale lacks
     * a characteristic it has no entry here, so get() returns null and write, read and indicate
     * return false.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    /** 关闭后不再转发秤的通知和指示 */
    private boolean closed;

    /** 最近一次授权（consent）的用户序号 */
    private int userIndex = -1;

    /** 本次连接是否打开了人体成分记录的指示 */
    private boolean bodyIndicationRequested;

    /** 同步用户资料：已排队的写入数、已成功的写入数、是否有写入被秤拒绝 */
    private boolean syncing;
    /**
     * syncWrites counts user-data writes queued while syncing. syncWritten counts successful write
     * callbacks on user-data characteristics. startSyncUserInfo resets both.
     */
    private int syncWrites;
    private int syncWritten;
    private boolean syncFailed;
    /**
     * Set by markSyncUserInfoEnd and cleared when the result is reported, so checkSyncComplete
     * reports each sync at most once.
     */
    private boolean syncAwaiting;

    public interface ScaleWspBleManagerCallback extends BleManagerCallbacks {

        /**
         * userIndex is the index from the last consent write on this connection, or -1 if there
         * has been none.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex);

        /**
         * 体重和人体成分记录的指示已打开，秤开始发送记录
         */
        void onReadyReadWeightAndBodyData();

        /**
         * 用户资料同步结束：success 为 true 表示全部写入秤，false 表示有写入被秤拒绝
         */
        void syncUserInfoComplete(boolean success);
    }

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Clearing first means a reconnect cannot keep characteristic objects from an earlier
            // GATT.
            characteristics.clear();
            // Each pair is a service UUID and a characteristic UUID. If either is missing, the
            // pair is simply skipped, so optional characteristics such as the body, time and
            // user-defined read ones leave no entry.
            String[][] wanted = {
                    {WSPBleConst.UUID_USER_SERVICES, WSPBleConst.UUID_USER_WRITE_READ},
                    {WSPBleConst.UUID_USER_SERVICES, WSPBleConst.UUID_USER_GRAND_UPDATE},
                    {WSPBleConst.UUID_USER_SERVICES, WSPBleConst.UUID_USER_HEIGHT_UPDATE},
                    {WSPBleConst.UUID_USER_SERVICES, WSPBleConst.UUID_USER_BIRTHDAY_UPDATE},
                    {WSPBleConst.UUID_USER_SERVICES, WSPBleConst.UUID_USER_AGE_UPDATE},
                    {WSPBleConst.UUID_USER_SERVICES, WSPBleConst.UUID_USER_ALGORITHM_UPDATE},
                    {WSPBleConst.UUID_WEIGHT_SERVICES, WSPBleConst.UUID_WEIGHT_NOTIFY},
                    {WSPBleConst.UUID_WEIGHT_SERVICES, WSPBleConst.UUID_WEIGHT_READ},
                    {WSPBleConst.UUID_BODY_SERVICES, WSPBleConst.UUID_BODY_NOTIFY},
                    {WSPBleConst.UUID_BODY_SERVICES, WSPBleConst.UUID_BODY_READ},
                    {WSPBleConst.UUID_TIME_SERVICES, WSPBleConst.UUID_TIME_WRITE_READ},
                    {WSPBleConst.UUID_CUSTOMIZE_SERVICES, WSPBleConst.UUID_USER_DEFINED_READ},
                    {WSPBleConst.UUID_CUSTOMIZE_SERVICES, WSPBleConst.UUID_USER_DEFINED_WRITE},
            };
            for (String[] pair : wanted) {
                BluetoothGattCharacteristic ch = getCharacteristic(gatt, UUID.fromString(pair[0]), UUID.fromString(pair[1]));
                if (ch != null) {
                    characteristics.put(ch.getUuid(), ch);
                }
            }
            // The Wi-Fi characteristics are looked up in every service, since their service is not named.
            for (BluetoothGattService service : gatt.getServices()) {
                for (String uuid : new String[]{WSPBleConst.UUID_WIFI_READ, WSPBleConst.UUID_WIFI_WRITE}) {
                    BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(uuid));
                    if (ch != null) {
                        characteristics.put(ch.getUuid(), ch);
                    }
                }
            }
            // Only these three are required. Every other characteristic is optional, and callers
            // check the null that get() returns.
            return get(WSPBleConst.UUID_USER_WRITE_READ) != null && get(WSPBleConst.UUID_WEIGHT_NOTIFY) != null
                    && get(WSPBleConst.UUID_USER_DEFINED_WRITE) != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            // Reopens forwarding that closeAllNotifyOrIndication turned off during an earlier
            // connection.
            closed = false;
            // The control point indication comes first so that replies to register, consent and
            // delete commands can arrive. Weight and body record indications are not enabled here;
            // indicate() turns them on later.
            requests.add(Request.newEnableIndicationsRequest(get(WSPBleConst.UUID_USER_WRITE_READ)));
            if (get(WSPBleConst.UUID_USER_DEFINED_READ) != null) {
                requests.add(Request.newEnableIndicationsRequest(get(WSPBleConst.UUID_USER_DEFINED_READ)));
            }
            if (get(WSPBleConst.UUID_WIFI_READ) != null) {
                requests.add(Request.newEnableIndicationsRequest(get(WSPBleConst.UUID_WIFI_READ)));
                // The Wi-Fi state read last: the decoder sends the Wi-Fi settings once it has it.
                requests.add(Request.newReadRequest(get(WSPBleConst.UUID_WIFI_READ)));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            characteristics.clear();
            // Removes the consent index so the next connection's data is not credited to the old
            // user.
            userIndex = -1;
            bodyIndicationRequested = false;
            syncing = false;
            // Drops a sync cut off by the disconnect so it never reports. closed is left as it is
            // until initGatt runs again.
            syncAwaiting = false;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads are forwarded even after closeAllNotifyOrIndication, because closed only
            // guards notifications and indications.
            mCallbacks.onReceiveData(characteristic, userIndex);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (closed) {
                return;
            }
            mCallbacks.onReceiveData(characteristic, userIndex);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (closed) {
                return;
            }
            mCallbacks.onReceiveData(characteristic, userIndex);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only user-data characteristics count toward the sync. Writes to the control point,
            // custom service or Wi-Fi characteristics leave the counters alone.
            if (USER_DATA.contains(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    syncWritten++;
                } else {
                    // e.g. the scale refuses user data without consent
                    syncFailed = true;
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The counters are updated before this check, so the write that brings syncWritten up
            // to syncWrites completes the sync. For example, three queued writes give syncWrites
            // 3, and the third success makes syncWritten 3, which reports true if
            // markSyncUserInfoEnd has already run.
            checkSyncComplete();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Fires after a successful descriptor write on the weight or body characteristic, once
            // weight indication is on and body indication is either on or was never requested. If
            // indicate for body runs only after the weight descriptor write has finished, the
            // callback follows each of the two writes.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && (uuid.equals(UUID.fromString(WSPBleConst.UUID_WEIGHT_NOTIFY)) || uuid.equals(UUID.fromString(WSPBleConst.UUID_BODY_NOTIFY)))
                    && isIndicationOn(WSPBleConst.UUID_WEIGHT_NOTIFY)
                    && (!bodyIndicationRequested || isIndicationOn(WSPBleConst.UUID_BODY_NOTIFY))) {
                mCallbacks.onReadyReadWeightAndBodyData();
            }
        }
    };

    public ScaleWspBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    private BluetoothGattCharacteristic get(String uuid) {
        // Returns null when the scale did not expose this UUID.
        return characteristics.get(UUID.fromString(uuid));
    }

    private boolean isIndicationOn(String uuid) {
        BluetoothGattCharacteristic ch = get(uuid);
        if (ch == null) {
            return false;
        }
        // Checks the locally cached CCCD value set by the enable request; the scale is not
        // queried.
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        return descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * 排队写入特征值；秤没有该特征值时返回 false
     */
    public boolean write(String uuid, byte[] data) {
        BluetoothGattCharacteristic ch = get(uuid);
        if (ch == null) {
            QNLogUtils.logAndWrite(TAG, "秤没有特征值:" + uuid);
            return false;
        }
        // For a consent command, the second byte is the user index, read unsigned. It is recorded
        // before the write is queued so that records arriving later carry it. For example, a
        // payload of the consent opcode followed by 3 sets userIndex to 3.
        if (uuid.equals(WSPBleConst.UUID_USER_WRITE_READ) && data.length > 1
                && (data[0] & 0xff) == WSPBleConst.UCP_OP_CONSENT) {
            userIndex = data[1] & 0xff;
        }
        // Only writes queued between startSyncUserInfo and markSyncUserInfoEnd raise the expected
        // count.
        if (syncing && USER_DATA.contains(ch.getUuid())) {
            syncWrites++;
        }
        ch.setValue(data);
        // The returned value only says whether the write was queued; the scale's answer arrives in
        // onCharacteristicWrite.
        return writeCharacteristic(ch);
    }

    public boolean read(String uuid) {
        BluetoothGattCharacteristic ch = get(uuid);
        // Returns false when the characteristic is absent or the read could not be queued.
        return ch != null && readCharacteristic(ch);
    }

    /**
     * 打开记录的指示
     */
    public boolean indicate(String uuid) {
        BluetoothGattCharacteristic ch = get(uuid);
        if (ch != null && uuid.equals(WSPBleConst.UUID_BODY_NOTIFY)) {
            // Recorded before the enable request so that onDescriptorWrite also waits for the body
            // indication before reporting readiness.
            bodyIndicationRequested = true;
        }
        return ch != null && enableIndications(ch);
    }

    /**
     * Called by syncUserInfo before its user-data writes.
     */
    public void startSyncUserInfo() {
        // Resets every sync counter and flag so a new sync never inherits a previous sync's counts
        // or refusal.
        syncing = true;
        syncAwaiting = false;
        syncFailed = false;
        syncWrites = 0;
        syncWritten = 0;
    }

    /**
     * Called by syncUserInfo after its user-data writes are queued: syncUserInfoComplete follows
     * once the scale has taken all of them, or has refused one.
     */
    public void markSyncUserInfoEnd() {
        syncing = false;
        syncAwaiting = true;
        // Checking right away covers writes that were already confirmed, and the case where none
        // were queued: 0 equals 0, so success is reported at once.
        checkSyncComplete();
    }

    private void checkSyncComplete() {
        // Success needs no refusal and every queued write confirmed. Any refusal reports false as
        // soon as the end has been marked, even while other writes are still pending.
        if (syncAwaiting && !syncFailed && syncWritten == syncWrites) {
            syncAwaiting = false;
            mCallbacks.syncUserInfoComplete(true);
        } else if (syncAwaiting && syncFailed) {
            syncAwaiting = false;
            QNLogUtils.logAndWrite(TAG, "秤拒绝了用户资料");
            mCallbacks.syncUserInfoComplete(false);
        }
    }

    /**
     * Stops handing on what the scale notifies or indicates, until the next connection sets it up
     * again; called while the service goes.
     */
    public void closeAllNotifyOrIndication() {
        // Only notifications and indications are muted; reads and writes still go through.
        closed = true;
    }
}
