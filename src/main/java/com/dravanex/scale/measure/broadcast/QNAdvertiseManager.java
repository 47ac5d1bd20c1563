/*
 * Broadcasts a BLE advertisement from the phone whose only payload is a service UUID built by
 * ConvertUtils.buildUuid from a scale's mac, model and unit. There is one instance per process,
 * and each getInstance call installs the caller's AdvertiseStatusCallback. The single
 * AdvertiseCallback passes start results to whichever status callback was set last. The
 * advertising flag is the shared state: advertise sets it, while stop and a reported start failure
 * clear it. It decides whether advertise must first stop a running advertisement and whether stop
 * has anything to do.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;

/**
 * 手机端发送广播（增强广播）：把 mac、型号和单位拼成服务 UUID（ConvertUtils.buildUuid）广播出去，
 * 广播秤读到后按其中的单位显示。一个实例，每次 getInstance 换上调用者的回调。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class QNAdvertiseManager {

    private static final String TAG = "QNAdvertiseManager";

    /**
     * Created lazily under the class lock in getInstance and never reset, so every caller shares
     * one advertising flag.
     */
    private static QNAdvertiseManager instance;

    /**
     * Set by the most recent getInstance call and may be null, which is why the AdvertiseCallback
     * checks it before each use.
     */
    private AdvertiseStatusCallback statusCallback;

    /**
     * Records that a start was requested, not that it succeeded: onStartSuccess leaves it alone
     * and only onStartFailure or stop clear it.
     */
    private boolean advertising;

    /**
     * One callback object serves every start and stop, because stopAdvertising identifies the
     * advertisement by this same instance.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            QNLogUtils.log(TAG, "advertise--onStartSuccess");
            if (statusCallback != null) statusCallback.onStartSuccess();
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Clearing the flag here lets a later stop return true at once and keeps advertise
            // from stopping an advertisement that never began.
            advertising = false;
            QNLogUtils.logAndWrite(TAG, "advertise--onStartFailure:" + errorCode);
            if (statusCallback != null) statusCallback.onStartFailure();
        }
    };

    private QNAdvertiseManager() {
    }

    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        // The new callback replaces the old one rather than adding to it, so earlier callers get
        // no further start results.
        instance.statusCallback = callback;
        return instance;
    }

    /**
     * Starts advertising the UUID of mac, model and unit; a running advertisement is replaced.
     *
     * @return false when the UUID cannot be built or the phone cannot advertise
     */
    public boolean advertise(Context context, String mac, String model, int unit) {
        UUID uuid = ConvertUtils.buildUuid(mac, model, unit);
        // On a null UUID nothing is started, and any advertisement already running keeps going
        // unchanged.
        if (uuid == null) {
            QNLogUtils.logAndWrite(TAG, "advertise--uuid异常 mac:" + mac + ",model:" + model);
            return false;
        }
        BluetoothLeAdvertiser advertiser = getAdvertiser(context);
        // Null covers a missing BluetoothManager, a missing adapter, Bluetooth switched off, or no
        // LE advertiser on the phone.
        if (advertiser == null) {
            QNLogUtils.logAndWrite(TAG, "advertise--手机不支持发送广播");
            return false;
        }
        // The callback is reused, so the previous advertisement is stopped before the same
        // callback is registered again.
        if (advertising) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        // Low latency and high power make the advertisement quick to pick up. It is
        // non-connectable because only the UUID is read, and timeout 0 keeps it running until
        // stop.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
        // Set before the asynchronous result arrives, so a failure reported later clears it again.
        advertising = true;
        QNLogUtils.log(TAG, "advertise--uuid:" + uuid);
        return true;
    }

    /**
     * @return true once nothing is advertised any more
     */
    public boolean stop(Context context) {
        // Nothing was requested, so this returns true without looking up Bluetooth at all.
        if (!advertising) {
            return true;
        }
        BluetoothLeAdvertiser advertiser = getAdvertiser(context);
        if (advertiser == null) {
            // With Bluetooth unreachable the flag stays true, so a later stop can try again.
            return false;
        }
        advertiser.stopAdvertising(advertiseCallback);
        advertising = false;
        QNLogUtils.log(TAG, "stop--停止广播");
        return true;
    }

    /**
     * Looked up on every call, so Bluetooth being switched off between calls shows up here as
     * null.
     */
    private BluetoothLeAdvertiser getAdvertiser(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeAdvertiser();
    }
}
