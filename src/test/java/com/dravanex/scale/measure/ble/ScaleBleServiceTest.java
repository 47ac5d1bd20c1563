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

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScale;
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

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        filter.addAction(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        filter.addAction(DecoderConst.BROADCAST_GET_STORE_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        scale = new OrdinaryScaleStandIn(MAC, 0x01, true, false, false, 85);
        scale.install(adapter, "QN-Scale");
    }

    @After
    public void tearDown() {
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
        assertTrue(ScaleBleService.start(app, bleScale, user));
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(ScaleBleService.class, started).create().startCommand(0, 1);
        idle(400);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static BleUser man175Aged30() {
        BleUser user = new BleUser();
        user.setGender(1);
        user.setHeight(175);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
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
            states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -99));
        }
        return states;
    }

    @Test
    public void measuresWeightResistanceAndBodyFat() {
        startAndConnect(man175Aged30());

        scale.sendRealTime(65.30);
        idle(10);
        scale.sendFinal(65.30, 500, 450);
        idle(10);

        List<Intent> weights = receivedOf(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT);
        assertEquals(1, weights.size());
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
        assertEquals(21.3, measured.getBmi(), 1e-9);
        // connecting 2, connected 1, then the decoder's start 5, real time 6 and done 9
        assertEquals(List.of(2, 1, 5, 6, 9), connectionStates());
        // The final weight is acknowledged: 1F 05 01 10, sum 0x1F+0x05+0x01+0x10 = 0x35
        assertArrayEquals(new byte[]{0x1F, 0x05, 0x01, 0x10, 0x35},
                scale.writesTo(BleConst.UUID_IBT_WRITE).get(1));
    }
}
