// Stand-in base: plays a Bluetooth LE peripheral on Robolectric's Bluetooth shadows for the stand-in devices.
package com.qn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE peripheral (scale, band ...), played on Robolectric's Bluetooth
 * shadows. A subclass declares its GATT services, then answers the app's writes in onWrite and
 * sends notifications with notify. The base intercepts connectGatt on the device, offers the
 * services for discovery, connects, logs every characteristic write through a wrapping GATT
 * callback, and can advertise the device to a running scan.
 */
public abstract class StandInDevice {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One write the app made: the characteristic's id and the bytes.
     */
    public static final class Write {
        public final UUID characteristic;
        public final byte[] value;

        Write(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    protected final String mac;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<Write> writes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    protected BluetoothGatt gatt;

    protected StandInDevice(String mac) {
        this.mac = mac;
    }

    /**
     * Gives the host a Bluetooth LE adapter that is on, and the Bluetooth and location
     * permissions.
     */
    public static BluetoothAdapter prepareHost(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    protected BluetoothGattService addService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /**
     * A characteristic with these BluetoothGattCharacteristic.PROPERTY_* bits; notify and indicate
     * ones get a CCCD.
     */
    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(ch);
        return ch;
    }

    /**
     * Makes the device known to the adapter; connectGatt on it reaches this stand-in.
     */
    public BluetoothDevice install(BluetoothAdapter adapter, String name) {
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        return device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                if (ch.getDescriptor(CCCD) != null) {
                    shadowGatt.allowCharacteristicNotification(ch);
                }
            }
        }
        shadowGatt.setGattCallback(new LoggingCallback(shadowGatt.getGattCallback()));
        handler.post(() -> shadowGatt.notifyConnection(mac));
    }

    /**
     * Every characteristic write the app made, in order.
     */
    public List<Write> getWrites() {
        return Collections.unmodifiableList(writes);
    }

    /**
     * The bytes written to one characteristic, in order.
     */
    public List<byte[]> writesTo(UUID characteristic) {
        List<byte[]> list = new ArrayList<>();
        for (Write write : writes) {
            if (write.characteristic.equals(characteristic)) {
                list.add(write.value);
            }
        }
        return list;
    }

    /**
     * Sends a notification (or indication) of this frame on the characteristic.
     */
    public void notify(UUID characteristic, byte[] frame) {
        BluetoothGattCharacteristic ch = find(characteristic);
        ch.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, frame);
    }

    /**
     * Sets the value the app reads from this characteristic.
     */
    public void setReadValue(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value);
    }

    /**
     * Drops the link from the device's side.
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * Makes the phone's stack refuse every characteristic write (writeCharacteristic answers
     * false), as a busy stack does, or take them again.
     */
    public void refuseWrites(boolean refuse) {
        shadowOf(gatt).setWriteCharacteristicResult(refuse ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Advertises once: to every scan running now, and to scans started later.
     */
    public void advertise(BluetoothAdapter adapter, byte[] scanRecord, int rssi) {
        ScanResult result = new ScanResult(device, parseScanRecord(scanRecord), rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    /**
     * The scan record an advertisement's bytes make, as the system parses them.
     */
    public static ScanRecord parseScanRecord(byte[] bytes) {
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, (Object) bytes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
            if (ch != null) {
                return ch;
            }
        }
        throw new IllegalArgumentException("no characteristic " + characteristic);
    }

    /**
     * The app wrote these bytes; answer here (the answer runs after the write completes).
     */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /**
     * The app wrote a descriptor (e.g. enabled notifications).
     */
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
    }

    /**
     * Runs on the main looper after the current callback, as a device's answer would come.
     */
    protected void later(Runnable runnable) {
        handler.post(runnable);
    }

    protected void later(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Passes every callback on to the app's, and logs the writes first. The shadow answers a read
     * at once; the value goes to the app after the read returns, as a device's answer would.
     */
    private final class LoggingCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        LoggingCallback(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            final UUID uuid = ch.getUuid();
            final byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writes.add(new Write(uuid, value));
            }
            app.onCharacteristicWrite(g, ch, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                later(() -> onWrite(uuid, value));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            later(() -> app.onCharacteristicRead(g, ch, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            later(() -> app.onCharacteristicRead(g, ch, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] value = d.getValue() == null ? new byte[0] : d.getValue().clone();
                final UUID chUuid = d.getCharacteristic().getUuid();
                final UUID dUuid = d.getUuid();
                later(() -> StandInDevice.this.onDescriptorWrite(chUuid, dUuid, value));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
