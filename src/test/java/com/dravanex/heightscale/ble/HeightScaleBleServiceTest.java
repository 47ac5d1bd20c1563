/*
 * Robolectric tests that drive HeightScaleBleService against a HeightScaleStandIn on a prepared
 * Bluetooth adapter and check the local broadcasts the service posts. setUp installs the scale
 * with one known access point and records every broadcast that matches a union filter into one
 * list. Each test first calls connect, which stores the units in ScaleConfigManager, starts the
 * service with a fixed scale and user, and drains the main looper. The test then acts on the scale
 * or the service, idles again, and checks both the scale's stored values and the recorded
 * broadcasts through states, count and only.
 */
package com.dravanex.heightscale.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.constant.HeightScaleConst;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.standin.HeightScaleStandIn;
import com.qn.stubs.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Height scale jobs: HeightScaleBleService → stand-in station → the local broadcasts, with the
 * actions and extras that DataEventReceiver and ScaleEventReceiver read (those two receivers are
 * not in the build yet, so the tests stop at their filters).
 */
@RunWith(RobolectricTestRunner.class)
public class HeightScaleBleServiceTest {

    private static final String MAC = "C4:7B:00:00:01:60";
    /**
     * The action and extra keys are spelled out as literals, so the test reads the broadcasts the
     * way a receiver would, without sharing the service's constants.
     */
    private static final String CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    private static final String EXTRA_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    private static final String EXTRA_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";

    /** 170.0 cm under a sensor at 220.0 cm: 50.0 cm there and back at 0.0343 cm/µs, 2 × 50 / 0.0343 = 2915.45 µs */
    private static final int ECHO_170_CM = 2915;
    /** 18.20 + 17.85 + 17.60 + 17.35 = 71.00 kg */
    private static final double[] CELLS_71_KG = {18.20, 17.85, 17.60, 17.35};

    private Application app;
    private HeightScaleStandIn scale;
    /**
     * The receiver in setUp fills this list on the main looper. A broadcast only arrives after
     * idle() runs, so every assertion on it must follow an idle.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so that tearDown can destroy the service. It stays null when a test never connects.
     */
    private ServiceController<HeightScaleBleService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The scale installs into the adapter returned here, which is how the service finds the
        // scale by its MAC.
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        scale = new HeightScaleStandIn(MAC);
        scale.install(adapter, HeightScaleStandIn.NAME);
        // The same name and password that sendsWiFiAndReportsTheScaleJoining sends, so the scale
        // can join the network that test names.
        scale.addAccessPoint("gym-5g", "squat-rack");
        // The union of the two receivers' filters for the height scale.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTION_STATE);
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction(HeightScaleConst.ACTION_MEASURE_HEIGHT_FAIL);
        filter.addAction(HeightScaleConst.ACTION_GET_BARCODE);
        filter.addAction(HeightScaleConst.ACTION_BARCODE_GUN_STATE);
        filter.addAction(HeightScaleConst.ACTION_BARCODE_FAIL);
        // Records every matching intent unfiltered and in arrival order. states, count and only
        // search this list afterwards.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Destroying the service after each test stops it from outliving the test and posting into
        // the next test's list.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void measuresHeightAndWeightAndReportsBodyData() {
        // The codes 2, 2, 3 go straight into BleScaleConfig, and the assertions below expect the
        // scale to hold exactly those values after the units frame.
        connect(units(2, 2, 3), null);
        // The scale holds the user (index 1, male, 165 cm) and the units it was sent.
        assertEquals(1, scale.getUser()[0]);
        assertEquals(1, scale.getUser()[1]);
        assertEquals(165, scale.getUser()[3]);
        assertArrayEquals(new int[]{2, 2, 3}, new int[]{scale.getWeightUnit(), scale.getHeightUnit(), scale.getVoice()});

        // The cells add up to 71.00 kg and the echo gives 170.0 cm, as the two constants above
        // work out.
        scale.stepOn(CELLS_71_KG, ECHO_170_CM, 500, 450);
        idle();

        // only() fails unless exactly one real-time weight broadcast was sent, so a repeated
        // weight report would also break this line.
        assertEquals(71.0, only("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT")
                .getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 0.001);
        // Only checks that state 9 appears somewhere in the ordered connection-state list. Its
        // position is not checked.
        assertTrue(states().contains(9));
        Intent result = only("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        assertEquals(MAC, result.getStringExtra(EXTRA_ADDRESS));
        ScaleMeasuredBean bean = result.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        BleScaleData data = bean.getData();
        assertEquals(71.0, data.getWeight(), 0.001);
        assertEquals(170.0, data.getHeight(), 0.001);
        // BMI from the measured 170.0 cm, not the 165 cm the user was sent with:
        // 71.00 / 1.70² = 24.567 → 24.6 (165 cm would give 26.1).
        assertEquals(24.6, data.getBmi(), 0.001);
        // Body fat is only checked for being positive. Its exact value is not pinned here.
        assertTrue(data.getBodyfat() > 0);
    }

    @Test
    public void sendsWiFiAndReportsTheScaleJoining() {
        HeightScaleWiFIInfo wifi = new HeightScaleWiFIInfo();
        wifi.setWifiName("gym-5g");
        wifi.setWifiPassword("squat-rack");
        wifi.setServerUrl("http://127.0.0.1:18080/scale/upload");
        wifi.setFotaUrl("http://127.0.0.1:18080/fota");
        wifi.setEncryptionKey("0123456789abcdef");
        // The WiFi info rides on the BleScale, so it is sent as part of the connect itself, with
        // no separate call.
        connect(units(1, 1, 0), wifi);

        // The 35-byte server URL went in three parts of 13, 13 and 9 bytes.
        assertEquals("http://127.0.0.1:18080/scale/upload", scale.getWifiField(HeightScaleConst.WIFI_FIELD_SERVER_URL));
        assertEquals("gym-5g", scale.getJoinedSsid());
        // Setting (20) then success (22): DataEventReceiver makes them states 10 and 11,
        // ScaleEventReceiver events 1 and 2.
        List<Integer> states = states();
        // indexOf returns -1 for a missing state. The first clause therefore makes sure 20 was
        // sent, and the second that 22 came after it; if 22 is missing, indexOf(22) is -1 and the
        // comparison fails.
        assertTrue(states.indexOf(20) >= 0 && states.indexOf(20) < states.indexOf(22));
    }

    @Test
    public void switchesTheMeasuringUser() {
        connect(units(1, 1, 0), null);
        BleUser other = new BleUser();
        other.setUserIndex(2);
        other.setGender(0);
        other.setHeight(158);
        other.setBirthday(birthday(2000));
        // A static call that does not go through connect, so idle() must run before the scale's
        // stored user can change.
        HeightScaleBleService.switchHeightScaleUser(app, other);
        idle();

        // index 2, female, 158 cm
        assertEquals(2, scale.getUser()[0]);
        assertEquals(0, scale.getUser()[1]);
        assertEquals(158, scale.getUser()[3]);
    }

    @Test
    public void reportsTheBarcodeGunAndItsCodes() {
        connect(units(1, 1, 0), null);
        scale.plugBarcodeGun(true);
        // 4006381333931: 4+0+0+18+3+24+1+9+3+9+9+9 = 89, check digit (10 - 9) % 10 = 1
        scale.scanBarcode("4006381333931");
        idle();

        // Exactly one gun-state broadcast is expected; the boolean defaults to false, so a missing
        // extra fails the check.
        Intent gun = only(HeightScaleConst.ACTION_BARCODE_GUN_STATE);
        assertTrue(gun.getBooleanExtra(HeightScaleConst.EXTRA_BARCODE_GUN_STATE, false));
        assertEquals(MAC, gun.getStringExtra(EXTRA_ADDRESS));
        Intent code = only(HeightScaleConst.ACTION_GET_BARCODE);
        assertEquals("4006381333931", code.getStringExtra(HeightScaleConst.EXTRA_GET_BARCODE));
        assertEquals(MAC, code.getStringExtra(EXTRA_ADDRESS));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aHeightFailureIsReportedWithoutData() {
        // The same units as most tests, so that only the echo value decides the outcome here.
        connect(units(1, 1, 0), null);
        // No echo; then 100 µs, 100 × 0.0343 / 2 = 1.7 cm, nearer than the sensor's 10 cm: neither
        // gives a height. DataEventReceiver turns the action into state 14.
        scale.stepOn(CELLS_71_KG, 0, 500, 450);
        scale.stepOn(CELLS_71_KG, 100, 500, 450);
        idle();

        // One failure per step-on: two bad echoes give two failure broadcasts and no body data at
        // all.
        assertEquals(2, count(HeightScaleConst.ACTION_MEASURE_HEIGHT_FAIL));
        // Index 0 picks the first of the two failure broadcasts, since only(action) would reject a
        // count of 2.
        assertEquals(MAC, only(HeightScaleConst.ACTION_MEASURE_HEIGHT_FAIL, 0).getStringExtra(EXTRA_ADDRESS));
        assertEquals(0, count("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA"));
    }

    @Test
    public void aBadCheckDigitIsABarcodeFailure() {
        connect(units(1, 1, 0), null);
        scale.plugBarcodeGun(true);
        // The last digit is 2, while the sum in the earlier test gives check digit 1, so this scan
        // must fail.
        scale.scanBarcode("4006381333932");
        idle();

        assertEquals(MAC, only(HeightScaleConst.ACTION_BARCODE_FAIL).getStringExtra(EXTRA_ADDRESS));
        // A failed check sends no barcode broadcast at all, rather than a code paired with an
        // error.
        assertEquals(0, count(HeightScaleConst.ACTION_GET_BARCODE));
    }

    @Test
    public void theUnitsFrameCarriesTheScaleCodes() {
        // What connectHeightScaleDevice stores for weight 3, height 1, voice 3: st (8), inch (2), 3.
        connect(units(8, 2, 3), null);
        assertArrayEquals(new int[]{8, 2, 3}, new int[]{scale.getWeightUnit(), scale.getHeightUnit(), scale.getVoice()});
        // Destroying the service and idling before reconnecting makes the second connect start a
        // fresh service, which sends the units frame again.
        service.destroy();
        idle();
        // and for weight 0, height 0, no voice set: kg (1), cm (1), 0.
        connect(units(1, 1, 0), null);
        assertArrayEquals(new int[]{1, 1, 0}, new int[]{scale.getWeightUnit(), scale.getHeightUnit(), scale.getVoice()});
    }

    // ---------------------------------------------------------------- helpers

    private static BleScaleConfig units(int weightUnit, int heightUnit, int voice) {
        // Wraps the three codes in a BleScaleConfig for connect; no mapping to other codes happens
        // here.
        BleScaleConfig config = new BleScaleConfig();
        config.setScaleUnit(weightUnit);
        config.setHeightUnit(heightUnit);
        config.setVoiceSet(voice);
        return config;
    }

    /** what connectHeightScaleDevice hands the service, then the service started as the host would */
    private void connect(BleScaleConfig config, HeightScaleWiFIInfo wifi) {
        // The config is stored before start, so the service can read the units from
        // ScaleConfigManager once it runs.
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setAlgorithm(1);
        bleScale.setScaleCategory(126);
        bleScale.setHeightScaleWiFIInfo(wifi);
        BleUser bleUser = new BleUser();
        bleUser.setUserIndex(1);
        bleUser.setGender(1);
        bleUser.setHeight(165);
        bleUser.setBirthday(birthday(1990));
        HeightScaleBleService.start(app, bleScale, bleUser);
        // Takes the intent that start() queued. Robolectric does not run the service on its own,
        // so buildService creates it and calls onStartCommand with flags 0 and startId 1.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(HeightScaleBleService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private void idle() {
        // Several passes let work posted during an earlier pass run too, such as a broadcast sent
        // from a handler.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (CONNECTION_STATE.equals(intent.getAction())) {
                // -100 is the default for a missing state extra, so a malformed broadcast shows up
                // as -100 in the list.
                states.add(intent.getIntExtra(EXTRA_STATE, -100));
            }
        }
        return states;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    private Intent only(String action) {
        // The action serves as the failure message, so a wrong count names which broadcast was
        // off.
        assertEquals(action, 1, count(action));
        return only(action, 0);
    }

    private Intent only(String action, int index) {
        int n = 0;
        for (Intent intent : broadcasts) {
            // n++ == index compares before it increments: index 0 returns the first match, and
            // index 1 the second.
            if (action.equals(intent.getAction()) && n++ == index) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }

    private static Date birthday(int year) {
        // Calendar.set fixes only the year, month and day; the time of day stays at the current
        // time.
        Calendar c = Calendar.getInstance();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }
}
