package com.dravanex.qnble.blemanage.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

/**
 * A service that holds one {@link BleManager} connection. The subclass sets
 * {@link #mDeviceAddress} and calls super.onStartCommand to connect; every link event goes out as a
 * local broadcast carrying the device address, which the connection receivers decode.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {

    private static final String TAG = "BleProfileService";

    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Error code when Bluetooth is off or absent as a connection is asked for.
     */
    public static final int ERROR_BLUETOOTH_DISABLED = 0x1002;

    private BleManager<BleManagerCallbacks> mBleManager;

    protected String mDeviceAddress;

    protected boolean mConnected;

    /**
     * The manager this service connects with; created once, in onCreate.
     */
    protected abstract BleManager initializeManager();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        super.onCreate();
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    /**
     * Connects to {@link #mDeviceAddress}, or to the intent's EXTRA_DEVICE_ADDRESS when it carries
     * one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent == null ? null : intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        if (address != null) {
            mDeviceAddress = address;
        }
        if (mDeviceAddress == null) {
            QNLogUtils.logAndWrite(TAG, "没有设备地址，服务停止");
            stopSelf();
            return START_NOT_STICKY;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(this);
        if (adapter == null || !adapter.isEnabled()) {
            onError("bluetooth is disabled", ERROR_BLUETOOTH_DISABLED);
            stopSelf();
            return START_NOT_STICKY;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
        mBleManager.connect(device);
        return START_REDELIVER_INTENT;
    }

    /**
     * Forgets the pairing with the device, so the next connection starts unbonded. BluetoothDevice
     * keeps removeBond hidden, hence the reflection; false when the call is refused or fails.
     */
    protected boolean removeBond(BluetoothDevice device) {
        try {
            Object result = device.getClass().getMethod("removeBond").invoke(device);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "removeBond失败:" + e.getMessage());
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBleManager != null) {
            mBleManager.close();
        }
        mConnected = false;
    }

    @Override
    public void onDeviceConnecting() {
        sendConnectionState(STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        sendConnectionState(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        sendConnectionState(STATE_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        sendConnectionState(STATE_DISCONNECTED);
    }

    @Override
    public void onLinklossOccur() {
        mConnected = false;
        sendConnectionState(STATE_LINK_LOSS);
    }

    @Override
    public void onServicesDiscovered() {
        send(new Intent(BROADCAST_SERVICES_DISCOVERED));
    }

    @Override
    public void onDeviceReady() {
        send(new Intent(BROADCAST_DEVICE_READY));
    }

    @Override
    public void onConnectOutTime() {
        send(new Intent(BROADCAST_CONNECT_OUTTIME));
        // The timeout closed the link: it has ended, as after a disconnect.
        onDeviceDisconnected();
    }

    @Override
    public void onError(String message, int errorCode) {
        QNLogUtils.logAndWrite(TAG, "onError--" + message + ":" + errorCode);
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
        send(broadcast);
    }

    private void sendConnectionState(int state) {
        Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
