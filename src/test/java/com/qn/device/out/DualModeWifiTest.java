package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.stubs.DualModeScaleStandIn;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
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
import java.util.List;

/**
 * Wi-Fi setup of the dual-mode scale (130): ScaleBleService connects; on its ready broadcast the
 * connection receiver (BleEventReceiver, holding what connectDeviceSetWiFi gave it) hands the
 * Wi-Fi config to the connected scale's decoder through DecoderAdapterManager; the result comes
 * back as the connection-state broadcast ScaleEventReceiver turns into events 2 and 3. The limits
 * are tested on the decoder adapter directly.
 */
@RunWith(RobolectricTestRunner.class)
public class DualModeWifiTest {

    private static final String MAC = "C4:7B:55:66:77:88";

    private Application app;
    private DualModeScaleStandIn scale;
    private final List<Integer> states = new ArrayList<>();
    private ServiceController<ScaleBleService> controller;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -99));
        }
    };

    private BleEventReceiver connectionReceiver;

    /** the scale connects as connectDeviceSetWiFi connects it: the Wi-Fi config waits in the connection receiver */
    private void connect(String ssid, String password) {
        QNWiFiConfig config = new QNWiFiConfig();
        config.setSsid(ssid);
        config.setPwd(password);
        connectionReceiver = new BleEventReceiver(new QNBleConnectionChangeListener() {
            @Override public void onConnecting(QNBleDevice device) { }
            @Override public void onConnected(QNBleDevice device) { }
            @Override public void onServiceSearchComplete(QNBleDevice device) { }
            @Override public void onDisconnecting(QNBleDevice device) { }
            @Override public void onDisconnected(QNBleDevice device) { }
            @Override public void onConnectError(QNBleDevice device, int errorCode) { }
            @Override public void onDeviceStateChange(QNBleDevice device, int state) { }
        });
        connectionReceiver.setPrimaryDevice(new QNBleDevice().updateModel("0A41", MAC));
        connectionReceiver.setWiFiConfig(config);
        LocalBroadcastManager.getInstance(app).registerReceiver(connectionReceiver,
                new IntentFilter("com.dravanex.ble.DEVICE_READY"));

        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(130);
        bleScale.setAlgorithm(4);
        BleUser user = new BleUser();
        user.setGender(1);
        user.setHeight(175);
        assertTrue(ScaleBleService.start(app, bleScale, user, "Scale", "Measuring"));
        controller = Robolectric.buildService(ScaleBleService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idle(2400);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE"));
        ScaleConfigManager.getInstance().setScaleConfig(null);
        scale = new DualModeScaleStandIn(MAC);
        scale.addAccessPoint("home-net", "s3cret-pass");
        scale.install(adapter, "QN-Scale");
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(connectionReceiver);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** what the connection receiver does on the ready broadcast */
    private boolean sendWifi(String ssid, String password) {
        DoubleDecoderAdapter adapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
        boolean sent = adapter.sendWIFIInfo(ssid, password, DoubleConst.WIFI_AUTH_WPA_WPA2_PSK, DoubleConst.WIFI_CIPHER_AES);
        idle(2000);
        return sent;
    }

    @Test
    public void setsTheScalesWifi() {
        scale.addAccessPoint("home-net-upstairs-5g", "s3cret-pass");
        // the 20-byte name goes in two pieces (16 + 4) and is put together again
        connect("home-net-upstairs-5g", "s3cret-pass");

        assertEquals("home-net-upstairs-5g", scale.getJoinedSsid());
        assertEquals(DoubleConst.WIFI_AUTH_WPA_WPA2_PSK, scale.getAuthMode());
        assertEquals(DoubleConst.WIFI_CIPHER_AES, scale.getSecretMode());
        // the result is confirmed back to the scale with 0x69
        assertEquals(1, scale.getConfirms());
        // 22: Wi-Fi set (ScaleEventReceiver's event 2)
        assertTrue(states.contains(DoubleConst.STATE_SET_WIFI_SUC));
        assertFalse(states.contains(DoubleConst.STATE_SET_WIFI_FAIL));
    }

    @Test
    public void aNetworkTheScaleCannotJoinFails() {
        connect("home-net", "not-the-pass");

        assertNull(scale.getJoinedSsid());
        // 21: Wi-Fi failed (event 3)
        assertTrue(states.contains(DoubleConst.STATE_SET_WIFI_FAIL));
    }

    @Test
    public void aSetupTheScaleLeftUnansweredCanBeTriedAgain() {
        scale.setSilent(true);
        connect("home-net", "s3cret-pass");
        // three starts without an answer: 21, Wi-Fi failed
        assertTrue(states.contains(DoubleConst.STATE_SET_WIFI_FAIL));

        scale.setSilent(false);
        states.clear();
        assertTrue(sendWifi("home-net", "s3cret-pass"));
        assertEquals("home-net", scale.getJoinedSsid());
        assertTrue(states.contains(DoubleConst.STATE_SET_WIFI_SUC));
    }

    @Test
    public void nameAndPasswordLimits() {
        connect("home-net", "s3cret-pass");
        states.clear();
        int starts = scale.getStarts();
        // 33 bytes of name: one more than the 32 allowed, so 201 and nothing goes to the scale
        assertFalse(sendWifi("abcdefghijklmnopqrstuvwxyz0123456", "s3cret-pass"));
        // 7 bytes of password: one fewer than the 8 needed, so 202
        assertFalse(sendWifi("home-net", "1234567"));
        // 65 bytes: one more than 64
        assertFalse(sendWifi("home-net", new String(new char[65]).replace('\0', 'p')));
        // 11 three-byte characters are 33 bytes, though only 11 characters
        assertFalse(sendWifi("家家家家家家家家家家家", "s3cret-pass"));

        assertEquals(List.of(DoubleConst.STATE_WIFI_NAME_ERROR, DoubleConst.STATE_WIFI_SECRET_ERROR,
                DoubleConst.STATE_WIFI_NAME_ERROR), states);
        assertEquals(starts, scale.getStarts());
    }
}
