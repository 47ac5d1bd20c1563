/*
 * Stand-in for a Bluetooth girth ruler (tape measure), played on Robolectric's Bluetooth shadows.
 * It offers the service and frames that TapeConst designs. Its encoder counts the tape drawn out in
 * millimetres; it shows and sends that length in the unit its button is set to (cm or inch), in
 * tenths of that unit, while the tape moves, and sends the shown length again as the result when its
 * confirm key is pressed. No main code refers to it.
 */
package com.dravanex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.tape.constant.TapeConst;

import java.util.UUID;

public class RulerStandIn implements TapeConst {

    public static final double MM_PER_INCH = 25.4;
    public static final String NAME = "QN-Ruler";

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private int unit = UNIT_CM;
    /** the shown length, in tenths of the unit */
    private int shown;

    public RulerStandIn(String mac) {
        this.mac = mac;
    }

    /** puts the ruler within reach of the phone's adapter */
    public BluetoothDevice install() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(UUID_TAPE_SERVICES, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify = new BluetoothGattCharacteristic(UUID_TAPE_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notify);
            handler.post(() -> {
                app = shadowOf(g).getGattCallback();
                shadowOf(g).notifyConnection(mac);
            });
        });
        return device;
    }

    /** what the ruler advertises: flags, then its complete local name */
    public byte[] advertisement() {
        byte[] name = NAME.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    /** the unit button: UNIT_CM or UNIT_INCH */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /** the tape is drawn out to this many millimetres */
    public void pull(double millimetres) {
        double length = unit == UNIT_INCH ? millimetres / MM_PER_INCH : millimetres / 10;
        shown = (int) Math.round(length * 10);
        send(CMD_REAL_TIME_LENGTH);
    }

    /** the confirm key */
    public void press() {
        send(CMD_RESULT_LENGTH);
    }

    private void send(int cmd) {
        byte[] frame = {(byte) FRAME_HEAD, (byte) cmd, (byte) (FRAME_OVERHEAD + 3), (byte) unit, (byte) (shown >> 8), (byte) shown, 0};
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify);
    }
}
