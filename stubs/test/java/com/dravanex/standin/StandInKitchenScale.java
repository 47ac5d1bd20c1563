// Stand-in device: a BLE kitchen scale (type 101), or the broadcast one (123), on Robolectric's Bluetooth shadows.
package com.dravanex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.FoodietConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.decoder.CmdBuilder;

import com.qn.stubs.StandInDevice;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a BLE kitchen scale (type 101), played on Robolectric's Bluetooth shadows. It holds
 * what lies on it (grams), notifies FoodietConst 0x10 status frames on UUID_IBT_READ and answers
 * the app's writes on UUID_IBT_WRITE: a unit (0x13 unit bit), a peel (0x13 0x20: what lies on it
 * becomes the tare) and a standby time (0x17). Capacity 5000 g; g and ml count whole grams,
 * oz and lb.oz count tenths of an ounce (step 0.1). As the broadcast kitchen scale (type 123) it
 * connects to nothing: it advertises its name "KitchenScale" and, after company 0xFFFF, the same
 * status frame.
 */
public class StandInKitchenScale {

    public static final double CAPACITY_G = 5000;
    private static final double GRAMS_PER_OZ = 28.349523125;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic notifyChar;
    private final BluetoothGattService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    private double grams;
    private double tare;
    private boolean steady;
    private int unit = FoodietConst.UNIT_G_BLE;
    private int standbyMinutes;

    public StandInKitchenScale(Context context, String mac) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        service = new BluetoothGattService(BleConst.UUID_IBT_SERVICES, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(BleConst.UUID_IBT_READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(BleConst.UUID_IBT_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(writeChar);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public int getUnit() {
        return unit;
    }

    /**
     * What the scale advertises (ScaleAdvertiseConst): flags, the IBT service id, and the company
     * 0xFFFF payload with its internal model and at byte 11 the kitchen scale's kind.
     */
    public byte[] advertisement(int modelHigh, int modelLow) {
        int short16 = (int) (BleConst.UUID_IBT_SERVICES.getMostSignificantBits() >>> 32) & 0xFFFF;
        byte[] payload = {(byte) modelHigh, (byte) modelLow, 0, 0, 0, 0, 0, 0, 0, 0, 0, ScaleAdvertiseConst.KIND_FOODIET};
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) short16, (byte) (short16 >> 8),
                (byte) (payload.length + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte[] record = Arrays.copyOf(head, head.length + payload.length);
        System.arraycopy(payload, 0, record, head.length, payload.length);
        return record;
    }

    /**
     * What the broadcast kitchen scale advertises (31 bytes, no flags, as it is not connectable):
     * its name, and the company 0xFFFF payload holding the status frame of what lies on it.
     */
    public byte[] broadcastAdvertisement() {
        byte[] name = ScaleAdvertiseConst.NAME_BROADCAST_FOODIET.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = statusFrame();
        byte[] record = new byte[2 + name.length + 4 + frame.length];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        byte[] head = {(byte) (frame.length + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(head, 0, record, 2 + name.length, head.length);
        System.arraycopy(frame, 0, record, 6 + name.length, frame.length);
        return record;
    }

    /**
     * As put, on the broadcast kitchen scale: each status goes out as an advertisement to every
     * running LE scan.
     */
    public void broadcast(double totalGrams) {
        grams = totalGrams;
        steady = false;
        advertise(broadcastAdvertisement());
        steady = true;
        advertise(broadcastAdvertisement());
    }

    private void advertise(byte[] bytes) {
        ScanResult result = new ScanResult(device, StandInDevice.parseScanRecord(bytes), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    public int getStandbyMinutes() {
        return standbyMinutes;
    }

    /**
     * Puts something of this many grams on the plate (in all), first swinging, then steady.
     */
    public void put(double totalGrams) {
        grams = totalGrams;
        steady = false;
        sendStatus();
        steady = true;
        sendStatus();
    }

    private void onConnect(BluetoothGatt connected) {
        gatt = connected;
        ShadowBluetoothGatt shadowGatt = shadowOf(connected);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyChar);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay());
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void onWrite(byte[] cmd) {
        int code = cmd[0] & 0xFF;
        if (code == FoodietConst.CMD_SET) {
            int arg = cmd[2] & 0xFF;
            if ((arg & FoodietConst.SET_PEEL) != 0) {
                tare = grams;
                send(CmdBuilder.buildCmd(FoodietConst.CMD_SET_RESULT, FoodietConst.RESULT_PEEL_SET));
            } else if (arg == FoodietConst.UNIT_G_BLE || arg == FoodietConst.UNIT_ML_BLE
                    || arg == FoodietConst.UNIT_OZ_BLE || arg == FoodietConst.UNIT_LB_OZ_BLE) {
                unit = arg;
                send(CmdBuilder.buildCmd(FoodietConst.CMD_SET_RESULT, FoodietConst.RESULT_UNIT_SET));
            } else {
                send(CmdBuilder.buildCmd(FoodietConst.CMD_SET_RESULT, FoodietConst.RESULT_FAIL));
                return;
            }
            sendStatus();
        } else if (code == FoodietConst.CMD_SET_STANDBY) {
            standbyMinutes = cmd[2] & 0xFF;
            send(CmdBuilder.buildCmd(FoodietConst.CMD_STANDBY_RESULT, 1));
        }
    }

    private void sendStatus() {
        send(statusFrame());
    }

    private byte[] statusFrame() {
        double net = grams - tare;
        boolean overload = grams > CAPACITY_G;
        boolean tenths = unit == FoodietConst.UNIT_OZ_BLE || unit == FoodietConst.UNIT_LB_OZ_BLE;
        double shown = tenths ? Math.abs(net) / GRAMS_PER_OZ * 10 : Math.abs(net);
        int count = overload ? 0 : (int) Math.round(shown);
        int flags = (tare > 0 ? 0x01 : 0) | (net < 0 ? 0x02 : 0) | (overload ? 0x04 : 0) | (steady ? 0x08 : 0)
                | (tenths ? 0x10 : 0) | (0x03 << 5);
        return CmdBuilder.buildCmd(FoodietConst.CMD_STATUS, 0, 0, 0x03, 0, 0x04, unit, flags, count >> 8, count & 0xFF, 0x01);
    }

    private void send(byte[] value) {
        if (gatt == null) {
            return;
        }
        notifyChar.setValue(value);
        appCallback.onCharacteristicChanged(gatt, notifyChar);
    }

    /**
     * Passes every GATT event on to the app and reads the app's writes.
     */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            appCallback.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            final byte[] cmd = ch.getValue().clone();
            appCallback.onCharacteristicWrite(g, ch, status);
            handler.post(() -> onWrite(cmd));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            appCallback.onCharacteristicChanged(g, ch);
        }
    }
}
