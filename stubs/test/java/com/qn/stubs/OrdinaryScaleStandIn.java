// Stand-in device: an ordinary Bluetooth body-fat scale (device type 100).
package com.qn.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.CmdBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for an ordinary Bluetooth body-fat scale (device type 100), played on Robolectric's
 * Bluetooth shadows through {@link StandInDevice}. It advertises a scan record that ScaleBleUtils
 * takes for an ordinary scale, offers the IBT service (read/notify, write, BLE reader/indicate, BLE
 * writer), the name and the battery service, and speaks the frames of the scale's protocol
 * ([cmd][length][scale type][payload][sum of the bytes before, & 0xFF]): when the app subscribes
 * it sends the info frame (0x12), it keeps the unit (0x13) and time (0x20) the app writes, sends
 * the real-time, final and stored weights its caller gives it, and answers the app's store
 * request (0x22) with the stored records.
 */
public class OrdinaryScaleStandIn extends StandInDevice {

    /**
     * Seconds from 1970 to the scale's epoch, 2000-01-01 00:00 at UTC+8.
     */
    public static final long SCALE_EPOCH_SECONDS = 946656000L;

    /**
     * One stored weighing.
     */
    public static final class Record {
        final long timeMillis;
        final double weightKg;
        final int resistance50;
        final int resistance500;

        public Record(long timeMillis, double weightKg, int resistance50, int resistance500) {
            this.timeMillis = timeMillis;
            this.weightKg = weightKg;
            this.resistance50 = resistance50;
            this.resistance500 = resistance500;
        }
    }

    private final int scaleType;
    private final boolean hundredths;
    private final boolean supportJin;
    private final boolean supportSt;
    private final List<Record> pendingRecords = new ArrayList<>();

    private int unit = -1;
    private long syncedTimeSeconds = -1;
    private int acks;

    /**
     * @param scaleType  byte 2 of every frame (0x20 is the charging model, 0x21 heart rate)
     * @param hundredths weights in hundredths of a kg (else tenths)
     */
    public OrdinaryScaleStandIn(String mac, int scaleType, boolean hundredths, boolean supportJin, boolean supportSt,
                                int batteryPercent) {
        super(mac);
        this.scaleType = scaleType;
        this.hundredths = hundredths;
        this.supportJin = supportJin;
        this.supportSt = supportSt;
        BluetoothGattService ibt = addService(BleConst.UUID_IBT_SERVICES);
        addCharacteristic(ibt, BleConst.UUID_IBT_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(ibt, BleConst.UUID_IBT_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(ibt, BleConst.UUID_IBT_BLE_READER, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        addCharacteristic(ibt, BleConst.UUID_IBT_BLE_WRITER, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService name = addService(BleConst.UUID_IBT_NAME_SERVICES);
        addCharacteristic(name, BleConst.UUID_IBT_NAME_READ, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue("QN-Scale".getBytes());
        BluetoothGattService battery = addService(BleConst.UUID_BATTERY_INFO_SERVICE);
        addCharacteristic(battery, BleConst.UUID_BATTERY_INFO_READER, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{(byte) batteryPercent});
    }

    /**
     * Flags, the IBT service id, and the company 0xFFFF payload: internal model, screen on, and at
     * byte 11 an ordinary scale's kind (not '0', the double scale).
     */
    public byte[] scanRecord(int modelHigh, int modelLow) {
        UUID service = BleConst.UUID_IBT_SERVICES;
        int short16 = (int) (service.getMostSignificantBits() >>> 32) & 0xFFFF;
        byte[] payload = {(byte) modelHigh, (byte) modelLow, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(3);
        out.write(0x03);
        out.write(short16 & 0xFF);
        out.write(short16 >> 8);
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /**
     * A frame: command, total length, scale type, payload, and the sum of all earlier bytes.
     */
    public byte[] frame(int cmd, int... payload) {
        return CmdBuilder.buildCmd(cmd, scaleType, payload);
    }

    /**
     * 0x12: [9] scale version, [10] flags (bit 0 hundredths, bit 1 jin, bit 2 st), [11] BLE
     * version.
     */
    public void sendInfo(int scaleVersion, int bleVersion) {
        int flags = (hundredths ? 1 : 0) | (supportJin ? 2 : 0) | (supportSt ? 4 : 0);
        notify(BleConst.UUID_IBT_READ, frame(0x12, 0, 0, 0, 0, 0, 0, scaleVersion, flags, bleVersion, 0, 0));
    }

    public void sendRealTime(double weightKg) {
        int raw = rawWeight(weightKg);
        notify(BleConst.UUID_IBT_READ, frame(0x10, raw >> 8, raw & 0xFF, 0, 0, 0, 0, 0, 0));
    }

    /**
     * The stable weight with the 50 kHz and 500 kHz resistances.
     */
    public void sendFinal(double weightKg, int resistance50, int resistance500) {
        int raw = rawWeight(weightKg);
        notify(BleConst.UUID_IBT_READ, frame(0x10, raw >> 8, raw & 0xFF, 1,
                resistance50 >> 8, resistance50 & 0xFF, resistance500 >> 8, resistance500 & 0xFF, 0));
    }

    /**
     * Announces stored records (0x21); they go out when the app asks with 0x22.
     */
    public void sendStoreAvailable(Record... records) {
        pendingRecords.addAll(Arrays.asList(records));
        notify(BleConst.UUID_IBT_READ, frame(0x21));
    }

    private void sendRecords() {
        int total = pendingRecords.size();
        for (int i = 0; i < total; i++) {
            Record r = pendingRecords.get(i);
            long seconds = r.timeMillis / 1000 - SCALE_EPOCH_SECONDS;
            int raw = rawWeight(r.weightKg);
            notify(BleConst.UUID_IBT_READ, frame(0x23, i + 1, total,
                    (int) (seconds & 0xFF), (int) (seconds >> 8 & 0xFF), (int) (seconds >> 16 & 0xFF), (int) (seconds >> 24 & 0xFF),
                    raw >> 8, raw & 0xFF, r.resistance50 >> 8, r.resistance50 & 0xFF, r.resistance500 >> 8, r.resistance500 & 0xFF));
        }
        pendingRecords.clear();
    }

    private int rawWeight(double weightKg) {
        return (int) Math.round(weightKg * (hundredths ? 100 : 10));
    }

    @Override
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
        // The scale starts talking once the app listens on its read characteristic.
        if (characteristic.equals(BleConst.UUID_IBT_READ) && value.length > 0 && value[0] == 1) {
            sendInfo(2, 3);
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length < 3) {
            return;
        }
        switch (value[0]) {
            case 0x13:
                unit = value[3];
                break;
            case 0x20:
                syncedTimeSeconds = (value[3] & 0xFFL) | (value[4] & 0xFFL) << 8 | (value[5] & 0xFFL) << 16 | (value[6] & 0xFFL) << 24;
                break;
            case 0x1F:
                acks++;
                break;
            case 0x22:
                sendRecords();
                break;
            default:
                break;
        }
    }

    /**
     * The unit the app last set (1 kg, 2 lb, 4 jin, 8 st), -1 before any.
     */
    public int getUnit() {
        return unit;
    }

    /**
     * Seconds since the scale's epoch the app last set, -1 before any.
     */
    public long getSyncedTimeSeconds() {
        return syncedTimeSeconds;
    }

    public int getAcks() {
        return acks;
    }
}
