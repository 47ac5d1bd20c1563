/*
 * Wraps one BluetoothGatt client and serializes its operations. connect opens the link and arms a
 * timeout. On connection, the inner callback starts service discovery, checks support through the
 * subclass, puts the subclass's init requests at the head of mQueue and sets mInitInProgress.
 * enqueue and nextRequest run one Request at a time under the manager's lock, and the read, write
 * and descriptor callbacks clear mOperationInProgress and pull the next request; when the queue
 * runs dry during init, onDeviceReady is reported once. A disconnect or close clears the queue and
 * the flags, and callbacks from a client other than mBluetoothGatt are ignored.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT connection. It connects, discovers the services, asks the subclass whether the device
 * is supported, then runs the subclass's initGatt requests (notifications, indications, reads,
 * writes) one at a time. Later reads and writes go through the same queue, so only one GATT
 * operation is in flight at a time.
 *
 * @param <E> the callbacks the subclass reports to
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

    private static final String TAG = "BleManager";

    /**
     * Client Characteristic Configuration descriptor.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Error codes handed to {@link BleManagerCallbacks#onError(String, int)} besides the GATT
     * status codes.
     */
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 0x1001;

    protected final Context mContext;
    /**
     * Must be set through setGattCallbacks before connect, which calls it at once.
     */
    protected E mCallbacks;

    /**
     * Main-thread handler; only the connect timeout is posted on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending requests; enqueue, nextRequest and the init step in onServicesDiscovered touch it
     * under the manager's lock.
     */
    private final LinkedList<Request> mQueue = new LinkedList<>();
    /**
     * The live client; close sets it to null, after which callbacks from the old client fail the
     * identity checks and are ignored.
     */
    private BluetoothGatt mBluetoothGatt;
    private BleManagerGattCallback mGattCallback;
    /**
     * True from a successful STATE_CONNECTED callback until close.
     */
    private boolean mConnected;
    /**
     * Set by disconnect and reset by connect, so a drop the app asked for is not reported as link
     * loss.
     */
    private boolean mUserDisconnected;
    /**
     * True from service discovery until the init requests have run; while it is set, enqueue holds
     * every new request back.
     */
    private boolean mInitInProgress;
    /**
     * One GATT operation is awaiting its callback; that callback clears the flag, and so does a
     * failed perform.
     */
    private boolean mOperationInProgress;

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            // The link came up, or was closed, in the meantime, so there is nothing to time out.
            if (mConnected || mBluetoothGatt == null) {
                return;
            }
            QNLogUtils.logAndWrite(TAG, "连接超时");
            // Closing drops mBluetoothGatt, so a late state callback from this attempt is ignored
            // and only onConnectOutTime reports the end.
            close();
            mCallbacks.onConnectOutTime();
        }
    };

    public BleManager(final Context context) {
        mContext = context;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The subclass's GATT callback; the same object for the manager's lifetime.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * Connects to the device, replacing any earlier connection of this manager. The link must come
     * up within the connect time of the current ScanConfig.
     */
    public void connect(final BluetoothDevice device) {
        // A second connect on the same manager closes the previous client without any disconnect
        // callback.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        mUserDisconnected = false;
        mInitInProgress = false;
        mOperationInProgress = false;
        mQueue.clear();
        mGattCallback = getGattCallback();
        mCallbacks.onDeviceConnecting();
        QNLogUtils.logAndWrite(TAG, "开始连接:" + device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect false makes this a direct attempt; from Android 6.0 the LE transport is
            // asked for explicitly.
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }
        long outTime = ScanConfigManager.getInstance().getConfig().getConnectOutTime();
        mHandler.removeCallbacks(mConnectTimeout);
        // A connect time of 0 or less arms no timeout; for example, 10000 fires after 10 seconds
        // if no connected callback came.
        if (outTime > 0) {
            mHandler.postDelayed(mConnectTimeout, outTime);
        }
    }

    /**
     * Asks for the link to be closed. Returns false when there is no connection to close.
     */
    public boolean disconnect() {
        mUserDisconnected = true;
        mHandler.removeCallbacks(mConnectTimeout);
        if (mBluetoothGatt == null) {
            return false;
        }
        // A connected link ends through onConnectionStateChange, which closes the client and
        // reports the disconnect there.
        if (mConnected) {
            mCallbacks.onDeviceDisconnecting();
            mBluetoothGatt.disconnect();
        } else {
            // Still connecting: nothing will call back, so the attempt ends here.
            close();
            mCallbacks.onDeviceDisconnected();
        }
        return true;
    }

    /**
     * Releases the GATT client; no callback follows.
     */
    public void close() {
        // Pending requests are dropped with their data and the init flag is cleared, so
        // onDeviceReady cannot fire for this connection.
        mHandler.removeCallbacks(mConnectTimeout);
        mConnected = false;
        mQueue.clear();
        mOperationInProgress = false;
        mInitInProgress = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Writes the value already set on the characteristic. The value is taken now, so the caller may
     * set the next one at once. False when there is no connection or the characteristic cannot be
     * written.
     */
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        int properties = characteristic.getProperties();
        // Needs a write or write-without-response property; true from here means queued, not
        // delivered.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        return enqueue(Request.newWriteRequest(characteristic, characteristic.getValue()));
    }

    /**
     * Reads the characteristic; the value arrives in the GATT callback's onCharacteristicRead.
     */
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        return enqueue(Request.newReadRequest(characteristic));
    }

    /**
     * Turns indications on after the set-up, through the same queue.
     */
    protected boolean enableIndications(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null || characteristic == null) {
            return false;
        }
        // The descriptor write completes in onDescriptorWrite, which moves the queue on.
        return enqueue(Request.newEnableIndicationsRequest(characteristic));
    }

    /**
     * The characteristic of the given service, or null when either is absent.
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Idle queue: the request runs now and its result is returned. Busy queue: it waits its turn.
     */
    private synchronized boolean enqueue(Request request) {
        // For example, during init or while a write awaits its callback, a new write is appended
        // and true is returned at once; it runs when nextRequest reaches it.
        if (mOperationInProgress || mInitInProgress) {
            mQueue.add(request);
            return true;
        }
        mOperationInProgress = true;
        boolean result = perform(request);
        // A failed start frees the queue and lets waiting requests run, but this request's false
        // still goes back to the caller.
        if (!result) {
            mOperationInProgress = false;
            nextRequest();
        }
        return result;
    }

    private synchronized void nextRequest() {
        // Another operation is still awaiting its callback, and that callback calls back in here.
        if (mOperationInProgress) {
            return;
        }
        Request request = mQueue.poll();
        if (request == null) {
            // Clearing the flag before onDeviceReady lets writes made inside that callback run at
            // once instead of waiting.
            if (mInitInProgress) {
                mInitInProgress = false;
                mCallbacks.onDeviceReady();
            }
            return;
        }
        mOperationInProgress = true;
        // A request that cannot start is logged and skipped, and the next one is tried at once.
        if (!perform(request)) {
            QNLogUtils.logAndWrite(TAG, "请求执行失败:" + request.type);
            mOperationInProgress = false;
            nextRequest();
        }
    }

    private boolean perform(Request request) {
        // Reads the client once, so every branch uses the same object.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || request.characteristic == null) {
            return false;
        }
        switch (request.type) {
            case ENABLE_NOTIFICATIONS:
                return enableCccd(gatt, request.characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            case ENABLE_INDICATIONS:
                return enableCccd(gatt, request.characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            case READ:
                return gatt.readCharacteristic(request.characteristic);
            case WRITE:
                // Sets the value saved when the request was made, since the characteristic may
                // hold a newer value by now.
                request.characteristic.setValue(request.value);
                return gatt.writeCharacteristic(request.characteristic);
            default:
                return false;
        }
    }

    private boolean enableCccd(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Enables the local callback first, then writes the CCCD on the device; without the
        // descriptor nothing is written and the request counts as failed.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    private boolean isIndicating(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Judged from the locally held descriptor value, which enableCccd set to the indication
        // value for indication requests.
        return descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * One queued GATT operation.
     */
    public static class Request {
        enum Type {ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS, READ, WRITE}

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic, null);
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
            // A null value stays null; otherwise the copy is what perform writes.
            return new Request(Type.WRITE, characteristic, value == null ? null : value.clone());
        }
    }

    /**
     * The GATT callback; subclasses say which services they need, what to set up and what to do
     * with data. It belongs to one manager, so it is an inner class.
     */
    public abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * Called after each successful discovery and may cache characteristics; returning false
         * stops the connection.
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /**
         * Requests to run, in order, once the services are found.
         */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /**
         * The link is down: drop the characteristics of the old connection.
         */
        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            QNLogUtils.log(TAG, "onConnectionStateChange--status:" + status + ";newState:" + newState);
            // Callbacks from a closed or replaced client are ignored.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.removeCallbacks(mConnectTimeout);
                mConnected = true;
                mCallbacks.onDeviceConnected();
                // A failed start of discovery leaves the link up and only reports an error.
                if (!gatt.discoverServices()) {
                    mCallbacks.onError("discoverServices failed", BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = mConnected;
                // Close runs before any report, so callbacks see no client and no pending
                // requests.
                close();
                onDeviceDisconnected();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failing status on a link that was up and not asked to drop counts as link
                    // loss; otherwise it is reported as an error.
                    if (wasConnected && !mUserDisconnected) {
                        mCallbacks.onLinklossOccur();
                    } else {
                        mCallbacks.onError("connection state change error", status);
                    }
                }
                // Reported on every disconnect, clean or not, after any link-loss or error report.
                mCallbacks.onDeviceDisconnected();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("connection state change error", status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            // A failed discovery is only reported, and the link stays up without init.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("service discovery error", status);
                return;
            }
            if (!isRequiredServiceSupported(gatt)) {
                QNLogUtils.logAndWrite(TAG, "设备不支持所需服务");
                mCallbacks.onError("device not supported", ERROR_DEVICE_NOT_SUPPORTED);
                // The link came up, so disconnect ends it through the usual disconnected callback.
                disconnect();
                return;
            }
            mCallbacks.onServicesDiscovered();
            Queue<Request> requests = initGatt(gatt);
            // The init requests go ahead of anything queued meanwhile.
            synchronized (BleManager.this) {
                if (requests != null) {
                    // A null result adds nothing, but the flag is still set, so onDeviceReady
                    // follows once the queue is empty.
                    mQueue.addAll(0, requests);
                }
                mInitInProgress = true;
            }
            nextRequest();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The newer read callback passes the value separately; storing it lets subclasses read
            // getValue in both paths.
            characteristic.setValue(value);
            handleRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handleRead(gatt, characteristic, status);
        }

        private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            } else {
                mCallbacks.onError("characteristic read error", status);
            }
            // The queue moves on whether or not the read succeeded.
            mOperationInProgress = false;
            nextRequest();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
            } else {
                mCallbacks.onError("characteristic write error", status);
            }
            // A failed write is reported, but the next request still runs.
            mOperationInProgress = false;
            nextRequest();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("descriptor write error", status);
            }
            // A failed CCCD write still ends the step, so init completes and onDeviceReady fires
            // even when the write was rejected.
            mOperationInProgress = false;
            nextRequest();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // As with reads, the separately passed value is stored on the characteristic before
            // dispatch.
            characteristic.setValue(value);
            handleChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleChanged(gatt, characteristic);
        }

        private void handleChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A value counts as indicated only when this characteristic's CCCD was set for
            // indications; otherwise it goes to onCharacteristicNotified.
            if (isIndicating(characteristic)) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }
    }
}
