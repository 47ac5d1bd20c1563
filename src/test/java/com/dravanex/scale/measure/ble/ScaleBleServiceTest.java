/*
 * Runs ScaleBleService under Robolectric against an OrdinaryScaleStandIn installed on the prepared
 * Bluetooth adapter, and checks both sides of the link. On the scale side it reads the frames
 * written to its characteristics; on the app side it reads the local broadcasts the service sends.
 * Each test starts the service the way its static start method asks. It builds the service from
 * the started intent and advances the paused main looper by fixed amounts, so delayed steps such
 * as the time write and the body-fat state change happen at known points. The ScaleConfigManager
 * singleton is reset in setUp because the configured unit decides the first frame written.
 */
package com.dravanex.scale.measure.ble;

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
import org.robolectric.RuntimeEnvironment;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.stubs.OrdinaryScaleStandIn;
import com.qn.stubs.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * ScaleBleService measuring on the stand-in ordinary scale: connect, unit and time written back,
 * real-time and final weights, stored records, each arriving as the service's local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleBleServiceTest {

    private static final String MAC = "C4:7B:11:22:33:44";

    private Application app;
    private OrdinaryScaleStandIn scale;
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<ScaleBleService> controller;

    /**
     * Collects every broadcast for the four registered actions in arrival order; the receivedOf
     * and connectionStates helpers filter this one list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // prepareHost returns the adapter that the scale objects are installed on, and the later
        // tests reuse it through the adapter field.
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        filter.addAction(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        filter.addAction(DecoderConst.BROADCAST_GET_STORE_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        this.adapter = adapter;
        // Clearing the shared config means no unit is configured, which writesUnitThenTimeBack
        // expects to come out as kg.
        ScaleConfigManager.getInstance().setScaleConfig(null);
        // The tenths and jin tests build scales that differ from this one only in the third or
        // fourth boolean.
        scale = new OrdinaryScaleStandIn(MAC, 0x01, true, false, false, 85);
        scale.install(adapter, "QN-Scale");
    }

    private BluetoothAdapter adapter;

    @After
    public void tearDown() {
        // The controller is null when no service was started, or when a test has already destroyed
        // its own.
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Starts the service as QNBleApi does, and runs it until the scale has been sent the unit.
     */
    private void startAndConnect(BleUser user) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(100);
        bleScale.setAlgorithm(4);
        // start only asks the system to start the service. Robolectric records that request
        // without running it, so the recorded intent is used to build the service and deliver one
        // start command.
        assertTrue(ScaleBleService.start(app, bleScale, user, "Scale", "Measuring"));
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(ScaleBleService.class, started).create().startCommand(0, 1);
        // 400 ms is past the 300 ms delay before the time write, so both the unit and the time
        // have reached the scale when this returns.
        idle(400);
    }

    private static void idle(long millis) {
        // Moves the paused main-looper clock forward and runs every task that falls due in that
        // window, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static BleUser man175Aged30() {
        BleUser user = new BleUser();
        user.setGender(1);
        user.setHeight(175);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // The extra ten days keep the birthday clear of today, so the age works out to 30
        // whichever way the service rounds it.
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        user.setBirthday(birthday.getTime());
        return user;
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

    private List<Integer> connectionStates() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : receivedOf("com.dravanex.ble.BROADCAST_CONNECTION_STATE")) {
            // -99 marks a connection broadcast that came without the state extra.
            states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -99));
        }
        return states;
    }

    @Test
    public void measuresWeightResistanceAndBodyFat() {
        startAndConnect(man175Aged30());

        scale.sendRealTime(65.30);
        idle(10);
        // The second and third arguments are the resistances checked below as R50 and R500.
        scale.sendFinal(65.30, 500, 450);
        idle(10);

        List<Intent> weights = receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        assertEquals(1, weights.size());
        // Exactly one real-time weight broadcast is sent, even though the final weight follows.
        assertEquals(65.3, weights.get(0).getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0), 1e-9);

        List<Intent> data = receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        assertEquals(1, data.size());
        assertEquals(MAC, data.get(0).getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        ScaleMeasuredBean bean = data.get(0).getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
        BleScaleData measured = bean.getData();
        assertEquals(65.3, measured.getWeight(), 1e-9);
        assertEquals(500, measured.getResistance50());
        assertEquals(450, measured.getResistance500());
        // Man, 175 cm, 30 years, 65.3 kg, R50 = 500:
        // FFM = 0.340*175^2/500 + 0.1534*175 + 0.273*65.3 - 0.127*30 + 4.56 - 12.44
        //     = 20.825 + 26.845 + 17.8269 - 3.81 + 4.56 - 12.44 = 53.8069
        // fat = (65.3 - 53.8069) / 65.3 * 100 = 17.60 -> 17.6; BMI = 65.3 / 1.75^2 = 21.32 -> 21.3
        assertEquals(17.6, measured.getBodyfat(), 1e-9);
        // BMI uses height in metres: 1.75 squared is 3.0625, and 65.3 / 3.0625 = 21.32, reported
        // to one decimal.
        assertEquals(21.3, measured.getBmi(), 1e-9);
        // connecting 2, connected 1, then the decoder's start 5, real time 6 and done 9
        assertEquals(List.of(2, 1, 5, 6, 9), connectionStates());
        // The final weight is acknowledged: 1F 05 01 10, sum 0x1F+0x05+0x01+0x10 = 0x35
        assertArrayEquals(new byte[]{0x1F, 0x05, 0x01, 0x10, 0x35},
                scale.writesTo(BleConst.UUID_IBT_WRITE).get(1));
    }

    @Test
    public void writesUnitThenTimeBack() {
        // The scale's clock counts seconds from its own epoch, so the test measures "now" on that
        // scale before and after connecting, and the synced value must fall between the two.
        long before = System.currentTimeMillis() / 1000 - OrdinaryScaleStandIn.SCALE_EPOCH_SECONDS;
        startAndConnect(man175Aged30());
        long after = System.currentTimeMillis() / 1000 - OrdinaryScaleStandIn.SCALE_EPOCH_SECONDS;

        // No unit configured: kg. 13 09 01 01 10 00 00 00, sum 0x13+0x09+0x01+0x01+0x10 = 0x2E
        assertArrayEquals(new byte[]{0x13, 0x09, 0x01, 0x01, 0x10, 0, 0, 0, 0x2E},
                scale.writesTo(BleConst.UUID_IBT_WRITE).get(0));
        // 300 ms later the time goes to the BLE writer: 20 08 01, seconds since 2000-01-01 UTC+8
        // little-endian, then the sum
        byte[] time = scale.writesTo(BleConst.UUID_IBT_BLE_WRITER).get(0);
        // Three header bytes, four bytes of seconds and one checksum byte.
        assertEquals(8, time.length);
        assertArrayEquals(new byte[]{0x20, 0x08, 0x01}, java.util.Arrays.copyOf(time, 3));
        long seconds = scale.getSyncedTimeSeconds();
        assertTrue(seconds >= before && seconds <= after);
        // Bytes are masked with 0xFF before adding so values above 0x7F count as unsigned, then
        // the total is cut to a byte to compare with the checksum.
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += time[i] & 0xFF;
        }
        assertEquals((byte) sum, time[7]);
    }

    @Test
    public void unitFollowsTheConfigAndWhatTheScaleSupports() {
        BleScaleConfig config = new BleScaleConfig();
        // Unit code 2 is lb, as the frame below shows.
        config.setScaleUnit(2);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        startAndConnect(man175Aged30());
        // lb: 13 09 01 02 10 00 00 00, sum 0x13+0x09+0x01+0x02+0x10 = 0x2F
        assertArrayEquals(new byte[]{0x13, 0x09, 0x01, 0x02, 0x10, 0, 0, 0, 0x2F},
                scale.writesTo(BleConst.UUID_IBT_WRITE).get(0));

        // jin (4) on a scale whose flags (bit 1) say no jin falls back to kg (1), st (8) without
        // st (bit 2) to lb (2); with bit 1 set jin stays 4
        config.setScaleUnit(4);
        // The test changes the same config object that was set on the manager. Each sendInfo(2, 3)
        // from the scale then makes the service write the unit again, with whatever unit the
        // config holds at that moment.
        scale.sendInfo(2, 3);
        config.setScaleUnit(8);
        scale.sendInfo(2, 3);
        idle(400);
        // lb from connecting, then jin falling back to kg, then st falling back to lb.
        assertEquals(List.of(2, 1, 2), unitsWritten());
        // Destroyed here so the second service below starts fresh; nulling the field stops
        // tearDown destroying it again.
        controller.destroy();
        controller = null;

        // Same as the first scale except the fourth boolean, which the comment above ties to flag
        // bit 1, the jin support.
        OrdinaryScaleStandIn jinScale = new OrdinaryScaleStandIn("C4:7B:11:22:33:55", 0x01, true, true, false, 85);
        jinScale.install(adapter, "QN-Scale");
        scale = jinScale;
        config.setScaleUnit(4);
        startAndConnectTo("C4:7B:11:22:33:55");
        assertEquals(4, jinScale.getUnit());
    }

    private List<Integer> unitsWritten() {
        List<Integer> units = new ArrayList<>();
        for (byte[] write : scale.writesTo(BleConst.UUID_IBT_WRITE)) {
            // Only 0x13 frames are unit commands, with the unit in byte 3; other frames on the
            // same characteristic, such as the 0x1F acknowledgement, are skipped.
            if (write[0] == 0x13) {
                units.add((int) write[3]);
            }
        }
        return units;
    }

    private void startAndConnectTo(String mac) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(mac);
        bleScale.setScaleCategory(100);
        assertTrue(ScaleBleService.start(app, bleScale, man175Aged30(), "Scale", "Measuring"));
        controller = Robolectric.buildService(ScaleBleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(400);
    }

    @Test
    public void decodesTenthsScalesAndRealTimeApartFromFinal() {
        // Third boolean false, unlike the other scales; the comment below ties that to flag bit 0
        // clear, the tenths resolution.
        OrdinaryScaleStandIn tenths = new OrdinaryScaleStandIn("C4:7B:11:22:33:66", 0x01, false, false, false, 85);
        tenths.install(adapter, "QN-Scale");
        scale = tenths;
        startAndConnectTo("C4:7B:11:22:33:66");

        // A tenths scale (flags bit 0 clear) sends 65.3 kg as 653 = 02 8D: 653 / 10 = 65.3
        tenths.sendRealTime(65.3);
        idle(10);
        // Real-time frames give weights only, no measured data
        assertEquals(0, receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_DATA).size());
        assertEquals(65.3, receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT).get(0)
                .getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0), 1e-9);
        // 1500 ms after a non-zero real-time weight the state moves to body fat (7)
        idle(1600);
        tenths.sendFinal(65.3, 0, 0);
        // The second, identical final frame checks that a repeated final weight is not reported
        // twice.
        tenths.sendFinal(65.3, 0, 0);
        idle(10);
        assertEquals(List.of(2, 1, 5, 6, 7, 9), connectionStates());
        // The final weight arrives once, and without a resistance no body fat is worked out
        List<Intent> data = receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        assertEquals(1, data.size());
        ScaleMeasuredBean bean = data.get(0).getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
        assertEquals(65.3, bean.getData().getWeight(), 1e-9);
        // Both resistances are 0, so the body fat stays 0 instead of being computed.
        assertEquals(0, bean.getData().getBodyfat(), 1e-9);
        // Both final frames were acknowledged
        assertEquals(2, tenths.getAcks());
    }

    @Test
    public void storedRecordsWithinAYearArriveTogether() {
        startAndConnect(man175Aged30());
        long now = System.currentTimeMillis();
        // Each record gives a timestamp in ms, a weight and two resistances; only the first
        // resistance is checked, as R50.
        scale.sendStoreAvailable(
                new OrdinaryScaleStandIn.Record(now - 24 * 3600 * 1000L, 64.80, 520, 470),
                new OrdinaryScaleStandIn.Record(now - 400L * 24 * 3600 * 1000, 70.00, 500, 450),
                new OrdinaryScaleStandIn.Record(now - 3600 * 1000L, 65.10, 510, 460));
        idle(10);

        // The app asks for them on the BLE writer: 22 04 01, sum 0x22+0x04+0x01 = 0x27
        assertArrayEquals(new byte[]{0x22, 0x04, 0x01, 0x27}, scale.writesTo(BleConst.UUID_IBT_BLE_WRITER).get(1));
        List<Intent> stored = receivedOf(DecoderConst.BROADCAST_GET_STORE_DATA);
        // All kept records come in a single broadcast, not one per record.
        assertEquals(1, stored.size());
        ArrayList<ScaleMeasuredBean> beans = stored.get(0).getParcelableArrayListExtra(DecoderConst.EXTRA_STORE_DATAS);
        // The record 400 days old is dropped (older than 365 days); the other two keep their order
        assertEquals(2, beans.size());
        assertEquals(64.8, beans.get(0).getData().getWeight(), 1e-9);
        assertEquals(520, beans.get(0).getData().getResistance50());
        // Compared in whole seconds, so the milliseconds of now do not matter.
        assertEquals((now - 24 * 3600 * 1000L) / 1000, beans.get(0).getData().getMeasureTime().getTime() / 1000);
        assertEquals(65.1, beans.get(1).getData().getWeight(), 1e-9);
        // The connected scale's address is stamped onto stored records.
        assertEquals(MAC, beans.get(1).getData().getMac());
    }
}
