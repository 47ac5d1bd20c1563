/*
 * Brings up a KitchenDataReceiver registered for the same three local actions
 * QNBleApi.setKitchenDataListener uses. ScaleFoodietManager then connects to a StandInKitchenScale
 * at MAC, and the test checks what the listener records as weights are placed and configs are
 * pushed through KitchenConfigManager. Each step idles the main looper for 200 ms, because
 * connection, frame decoding and broadcast delivery all happen there. The listener writes each
 * callback into its own list, so each assertion reads the order of one kind of event.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.standin.StandInKitchenScale;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.stubs.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The BLE kitchen scale: ScaleFoodietManager connects to the stand-in, QNFoodDecoderImpl reads its
 * frames, KitchenDataReceiver hands weight, peel, status, unit and connection state to the
 * listener; KitchenConfigManager's peel and unit reach the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenScaleTest {

    /**
     * Used both for the kitchen device the receiver is bound to and for the scale
     * ScaleFoodietManager connects to. The two must agree for data to reach the listener.
     */
    private static final String MAC = "C4:A9:0B:0C:0D:0E";

    private Application app;
    private KitchenDataReceiver receiver;
    /**
     * Each weight report adds one entry here and one to flags at the same index. The test reads
     * the last entries to get the newest report.
     */
    private final List<double[]> weights = new ArrayList<>();
    private final List<boolean[]> flags = new ArrayList<>();
    private final List<Boolean> steady = new ArrayList<>();
    private final List<Integer> units = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        QNBleKitchenDevice device = new QNBleKitchenDevice();
        // Builds the kitchen device from a scan result for the adapter's remote device at MAC,
        // with RSSI -60. Only the address matters here.
        device.buildData(new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60), true);
        receiver = new KitchenDataReceiver(new QNBleKitchenDataListener() {
            @Override
            public void onGetBleKitchenWeight(QNBleKitchenDevice d, double weight, boolean isPeel, boolean isNegative, boolean isOverload) {
                weights.add(new double[]{weight});
                // Stored in the order isPeel, isNegative, isOverload, so index 0 is the peel flag
                // checked after taring.
                flags.add(new boolean[]{isPeel, isNegative, isOverload});
            }

            @Override
            public void onBleKitchenStatus(QNBleKitchenDevice d, boolean isSteady, boolean isSupportStandby) {
                steady.add(isSteady);
            }

            @Override
            public void onBleKitchenUnitChange(QNBleKitchenDevice d, int unit) {
                units.add(unit);
            }

            @Override
            public void onBleKitchenConnectState(QNBleKitchenDevice d, int state) {
                states.add(state);
            }

            @Override
            public void onBleKitchenError(QNBleKitchenDevice d, int errorCode) {
            }
        });
        // Binds the device whose MAC the receiver compares against incoming broadcasts.
        receiver.setKitchenDevice(device);
        // as QNBleApi.setKitchenDataListener registers it
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        // Registered with LocalBroadcastManager, so only in-process local broadcasts on these
        // three actions reach the listener.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // ScaleFoodietManager and ScaleConfigManager are process-wide singletons. Stopping the
        // connection and clearing the config keeps one test's scale from leaking into the next.
        ScaleFoodietManager.getInstance(app).stopConnect();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ScaleConfigManager.getInstance().setScaleConfig(null);
    }

    private static void idle() {
        // Advances the main looper's clock by 200 ms and runs everything due by then, including
        // delayed connection steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void weightPeelAndUnitChangeReachTheKitchenListener() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, MAC);
        BleScale scale = new BleScale();
        scale.setMac(MAC);
        // Category 101 selects the kitchen scale path in ScaleFoodietManager.
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(app).startConnect(scale);
        idle();
        // 2 connecting, 1 connected, 5 ready to measure
        assertEquals(List.of(2, 1, 5), states);

        kitchen.put(250);
        idle();
        // Index 1 is read because the first report came before anything was placed on the scale.
        // The second report carries the 250 g just put on.
        assertEquals(250.0, weights.get(1)[0], 0);
        // Two status reports: unsteady while the weight settled, then steady.
        assertEquals(List.of(false, true), steady);
        assertEquals(List.of(QNUnit.WEIGHT_UNIT_G), units);

        QNBleKitchenConfig config = new QNBleKitchenConfig();
        config.setPeel(true);
        // Setting the config sends the peel to the connected scale. The answer comes back as a new
        // weight frame only after idling.
        KitchenConfigManager.getInstance().setConfig(config);
        idle();
        // 250 g on the plate become the tare: 0 g, peeled
        double[] last = weights.get(weights.size() - 1);
        assertEquals(0.0, last[0], 0);
        assertTrue(flags.get(flags.size() - 1)[0]);

        // The 250 g tare stays in force, so this reading becomes 100 g net before the unit change
        // turns it into ounces.
        kitchen.put(350);
        config = new QNBleKitchenConfig();
        config.setUnit(QNUnit.WEIGHT_UNIT_OZ);
        KitchenConfigManager.getInstance().setConfig(config);
        idle();
        // 350 - 250 = 100 g = 3.527 oz, shown in tenths: 35 x 0.1 = 3.5 oz
        assertEquals(3.5, weights.get(weights.size() - 1)[0], 1e-6);
        assertEquals(List.of(QNUnit.WEIGHT_UNIT_G, QNUnit.WEIGHT_UNIT_OZ), units);
        // The unit change reached the scale's own state, not just the listener's unit callback.
        assertEquals(0x04, kitchen.getUnit());
    }
}
