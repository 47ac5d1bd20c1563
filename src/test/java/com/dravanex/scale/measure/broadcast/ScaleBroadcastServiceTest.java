/*
 * Drives ScaleBroadcastService under Robolectric. Each test starts the service through its static
 * start, builds the started service from the recorded intent, lets a StandInBroadcastScale weigh,
 * and then inspects what came back. One local-broadcast receiver, registered in setUp, collects
 * every connection-state, real-time weight and real-time data intent into a shared list in arrival
 * order; receivedOf filters that list by action afterwards. tearDown stops and destroys the
 * service, unregisters the receiver, and resets the ScaleConfigManager singleton's config so a
 * unit set in one test does not reach the next.
 */
package com.dravanex.scale.measure.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.standin.StandInBroadcastScale;
import com.qn.stubs.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ScaleBroadcastService on the stand-in broadcast scale: scan, decode, and the local broadcasts
 * DataEventReceiver reads; for a two-way scale (121) the phone's advertisement of the unit.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleBroadcastServiceTest {

    /**
     * The same address goes to the service's scale and to the weighing scale, and the data
     * intent's device-address extra is checked against it.
     */
    private static final String MAC = "C4:A9:01:02:03:0F";

    private Application app;
    private BluetoothAdapter adapter;
    private ServiceController<ScaleBroadcastService> controller;
    /**
     * Appended in arrival order, so the list of connection states read from it keeps the order the
     * broadcasts were sent.
     */
    private final List<Intent> received = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept so the two-way test can read the last advertisement from this adapter's LE
        // advertiser shadow.
        adapter = StandInDevice.prepareHost(app);
        IntentFilter filter = new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        filter.addAction(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Runs before destroy so the service is stopped through its own path; controller stays
        // null in a test that never reached start.
        ScaleBroadcastService.stop(app);
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The two-way test puts a config on this process-wide singleton, so it is cleared after
        // every test.
        ScaleConfigManager.getInstance().setScaleConfig(null);
    }

    /**
     * Robolectric does not run a started service by itself: getNextStartedService returns the
     * intent that start recorded, and buildService with it then create and startCommand run
     * onCreate and onStartCommand.
     */
    private void start(int category) {
        BleScale scale = new BleScale();
        scale.setMac(MAC);
        scale.setModelId("0A1B");
        scale.setScaleCategory(category);
        scale.setAlgorithm(4);
        BleUser user = new BleUser();
        user.setGender(1);
        user.setHeight(175);
        Calendar birthday = Calendar.getInstance();
        // Birthday today minus 30 years, so the user is 30.
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        ScaleBroadcastService.start(app, scale, user, true);
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(ScaleBroadcastService.class, started).create().startCommand(0, 1);
        idle();
    }

    /**
     * Advances the main looper's simulated clock by 100 ms and runs the tasks that fall due, which
     * delivers posted local broadcasts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<Intent> receivedOf(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    @Test
    public void unsteadyThenSteadyWeightArrivesOnce() {
        start(120);
        // The fourth argument is false here and true for the two-way scale in the next test.
        StandInBroadcastScale scale = new StandInBroadcastScale(app, MAC, "0A1B", false, 1);
        // The second argument is the value later read back as resistance50 (500).
        scale.weigh(72.35, 500);
        idle();

        List<Intent> realTime = receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        assertEquals(1, realTime.size());
        assertEquals(72.35, realTime.get(0).getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0), 1e-9);
        // the steady frame is advertised twice under one frame id, and arrives once
        List<Intent> data = receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        assertEquals(1, data.size());
        assertEquals(MAC, data.get(0).getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        ScaleMeasuredBean bean = data.get(0).getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
        assertEquals(72.35, bean.getData().getWeight(), 1e-9);
        assertEquals(500, bean.getData().getResistance50());
        // A missing state extra would show as -9 and fail the list comparison.
        List<Integer> states = new ArrayList<>();
        for (Intent intent : receivedOf("com.dravanex.ble.BROADCAST_CONNECTION_STATE")) {
            states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -9));
        }
        // 5 scan started, 6 real time, 9 measured
        assertEquals(List.of(5, 6, 9), states);
    }

    @Test
    public void twoWayScaleIsSentMacModelAndUnit() {
        BleScaleConfig config = new BleScaleConfig();
        config.setScaleUnit(0x02);
        // Set before start, so the config is already in place when the service starts and
        // advertises the unit.
        ScaleConfigManager.getInstance().setScaleConfig(config);
        start(121);
        StandInBroadcastScale scale = new StandInBroadcastScale(app, MAC, "0A1B", true, 1);
        scale.weigh(60.0, 0);
        idle();

        // Robolectric's advertiser shadow keeps the most recent advertising data, so this is what
        // the phone sent last.
        AdvertiseData advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertNotNull(advertised);
        // "fefe" + MAC reversed (0F 03 02 01 A9 C4) + model 0A1B + lb (broadcast unit 2) + ten zeros
        assertEquals("fefe0f03-0201-a9c4-0a1b-020000000000", advertised.getServiceUuids().get(0).toString());
        // the two-way scale takes the unit on its next weighing
        scale.weigh(60.0, 0);
        // The unit advertised earlier, 2, is now held by the scale.
        assertEquals(2, scale.getUnit());
    }
}
