// Stand-in device: an advertising-only body scale ("QN-S3", types 120/121) on Robolectric's scanner shadow.
package com.dravanex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.qn.stubs.StandInDevice;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for an advertising-only body scale ("QN-S3", types 120/121), played on Robolectric's
 * BluetoothLeScanner shadow. It advertises the 31-byte frames that BaseBroadcastData and
 * BroadcastDecoderImpl read: [20] bit0 stable, bits1-2 unit, bit7 two-way; [21..22] weight x100,
 * low byte first; [23..24] R50, low byte first; [25] BLE version; [26] scale version; [27..28] model,
 * low byte first; [29..30] frame id, high byte first. A two-way scale takes the unit of a phone
 * advertisement ("fefe" + its MAC reversed + its model + unit) addressed to it.
 */
public class StandInBroadcastScale {

    private final Context context;
    private final BluetoothDevice device;
    private final String mac;
    private final String model;
    private final boolean twoWay;
    private int unit;
    private int frameId;

    /**
     * @param unit broadcast unit shown at first: 1 kg, 2 lb, 3 jin
     */
    public StandInBroadcastScale(Context context, String mac, String model, boolean twoWay, int unit) {
        this.context = context;
        this.mac = mac;
        this.model = model;
        this.twoWay = twoWay;
        this.unit = unit;
        this.device = adapter().getRemoteDevice(mac);
    }

    public int getUnit() {
        return unit;
    }

    /**
     * Someone steps on: one unsteady frame, then the steady frame under a new frame id, sent twice
     * as a real scale repeats it.
     */
    public void weigh(double weightKg, int resistance50) {
        listenToPhone();
        advertise(frame(weightKg, 0, false, frameId));
        frameId++;
        byte[] steady = frame(weightKg, resistance50, true, frameId);
        advertise(steady);
        advertise(steady);
    }

    public byte[] frame(double weightKg, int resistance50, boolean steady, int id) {
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x06, 0x09, 'Q', 'N', '-', 'S', '3', 0x14, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(head, 0, r, 0, head.length);
        String[] macParts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            r[14 + i] = (byte) Integer.parseInt(macParts[i], 16);
        }
        r[20] = (byte) ((steady ? 0x01 : 0) | (unit << 1) | (twoWay ? 0x80 : 0));
        int w = (int) Math.round(weightKg * 100);
        r[21] = (byte) w;
        r[22] = (byte) (w >> 8);
        r[23] = (byte) resistance50;
        r[24] = (byte) (resistance50 >> 8);
        r[25] = 0x02;
        r[26] = 0x05;
        int m = Integer.parseInt(model, 16);
        r[27] = (byte) m;
        r[28] = (byte) (m >> 8);
        r[29] = (byte) (id >> 8);
        r[30] = (byte) id;
        return r;
    }

    /**
     * Hands one advertisement to every running LE scan.
     */
    public void advertise(byte[] record) {
        ScanResult result = new ScanResult(device, StandInDevice.parseScanRecord(record), -55, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void listenToPhone() {
        if (!twoWay) {
            return;
        }
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (data == null || data.getServiceUuids() == null) {
            return;
        }
        StringBuilder reversed = new StringBuilder();
        String[] macParts = mac.split(":");
        for (int i = macParts.length - 1; i >= 0; i--) {
            reversed.append(macParts[i]);
        }
        String address = ("fefe" + reversed + model).toLowerCase(Locale.US);
        for (ParcelUuid uuid : data.getServiceUuids()) {
            String hex = uuid.toString().replace("-", "");
            if (hex.startsWith(address)) {
                unit = Integer.parseInt(hex.substring(20, 22), 16);
            }
        }
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
