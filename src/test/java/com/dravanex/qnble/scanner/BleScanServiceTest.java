/*
 * Robolectric tests of scanning and of advertisement typing. The first test installs a scale on a
 * prepared adapter, starts a scan under one id, has the scale advertise once, and stops the scan.
 * It then checks the start, appear and stop broadcasts and that no scan callback is left
 * registered. The second test builds raw advertisement bytes from hex pieces and runs them through
 * ScaleBleUtils.checkScaleType, which sets the type by the advertised service and a kind byte.
 */
package com.dravanex.qnble.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.stubs.OrdinaryScaleStandIn;
import com.qn.stubs.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanner finds the stand-in scale and broadcasts it; ScaleBleUtils types advertisements.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanServiceTest {

    @Test
    public void scanFindsTheScaleAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        OrdinaryScaleStandIn scale = new OrdinaryScaleStandIn("C4:7B:11:22:33:77", 1, true, false, false, 85);
        scale.install(adapter, "QN-Scale");
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_device_appear");
        filter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Start, advertise and stop are all queued before the looper idles, so the three
        // broadcasts arrive together, in the order they were sent.
        BleScanService.startScan(app, "qn-sdk-scan", true);
        scale.advertise(adapter, scale.scanRecord(0x04, 0xE4), -60);
        BleScanService.stopScan(app, "qn-sdk-scan");
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly three broadcasts means the single advertisement produced one appear event, with
        // nothing extra after stop.
        assertEquals(3, received.size());
        assertEquals("qn-sdk-scan", received.get(0).getStringExtra("extra_scan_id"));
        ScanResult result = received.get(1).getParcelableExtra("extra_device_appear");
        assertEquals("C4:7B:11:22:33:77", result.getMac());
        assertEquals(-60, result.getRssi());
        // checkScaleType and decodeInternalModel read the same ScanResult that was broadcast, so
        // the parcel must keep the scan record intact.
        assertEquals(100, ScaleBleUtils.checkScaleType(result));
        assertEquals("04E4", ScaleBleUtils.decodeInternalModel(result));
        assertEquals("action_stop_scan", received.get(2).getAction());
        // stopScan must unregister the scan callback from the adapter's scanner, and not merely
        // send the stop broadcast.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void scaleTypesFromTheAdvertisement() {
        // company 0xFFFF payload, kind byte 11: '0' double (130), '1' WSP (131), other 100
        assertEquals(130, typeOf(service(0xFFA0) + manufacturer(0x30)));
        assertEquals(131, typeOf(service(0xFFA0) + manufacturer(0x31)));
        assertEquals(100, typeOf(service(0xFFA0) + manufacturer(0x01)));
        // No scale service advertised: not a scale
        assertEquals(-1, typeOf(service(0x180F) + manufacturer(0x01)));
    }

    private static String service(int uuid16) {
        // The UUID is written low byte first: for 0xFFA0, 0xFFA0 & 0xFF is A0 and 0xFFA0 >> 8 is
        // FF, giving A0FF.
        return String.format("020106" + "0303%02X%02X", uuid16 & 0xFF, uuid16 >> 8);
    }

    private static String manufacturer(int kind) {
        // %02X makes the kind the last byte of the manufacturer data; for example, 0x30 gives 30,
        // the character '0'.
        return String.format("0FFFFFFF" + "04E4000000000000000000%02X", kind);
    }

    private static int typeOf(String hex) {
        // Each pair of hex digits is parsed in base 16; the byte cast wraps values above 7F to
        // negatives, so FF becomes -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Uses no device and an RSSI of -50, so the type can depend only on the parsed scan
        // record.
        return ScaleBleUtils.checkScaleType(new ScanResult(null, ScanRecord.parseFromBytes(bytes), -50));
    }
}
