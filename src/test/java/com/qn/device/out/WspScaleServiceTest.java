package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.standin.WspScaleStandIn;
import com.qn.device.constant.QNIndicator;
import com.qn.device.listener.QNWspScaleDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The WSP jobs, each through ScaleWspBleService (or ScaleNewWspService) against the stand-in WSP
 * scale, ending in the listener call that ScaleEventReceiver or DataEventReceiver makes.
 */
@RunWith(RobolectricTestRunner.class)
public class WspScaleServiceTest {

    private static final String MAC = "C4:DD:57:A1:B2:C3";

    private Application app;
    private WspScaleStandIn scale;
    private QNBleDevice device;
    private QNUser qnUser;
    private final Listener listener = new Listener();
    private ServiceController<? extends ScaleWspBleService> service;

    /** what the app is told */
    private static class Listener implements QNWspScaleDataListener {
        final List<Integer> events = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        final List<QNScaleData> data = new ArrayList<>();
        final List<List<QNScaleStoreData>> stored = new ArrayList<>();
        QNUser registered;
        Boolean reset;

        @Override public void wspRegisterUserComplete(QNBleDevice d, QNUser user) { registered = user; }
        @Override public void wspRestoreFactorySettings(QNBleDevice d, boolean isSuccess) { reset = isSuccess; }
        @Override public void wspLocationSyncStatus(QNBleDevice d, boolean isSuccess) { }
        @Override public void wspReadSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetUnsteadyWeight(QNBleDevice d, double weight) { }
        @Override public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) { data.add(scaleData); }
        @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored.add(list); }
        @Override public void onGetElectric(QNBleDevice d, int electric) { }
        @Override public void onScaleStateChange(QNBleDevice d, int status) { states.add(status); }
        @Override public void onScaleEventChange(QNBleDevice d, int scaleEvent) { events.add(scaleEvent); }
        @Override public void onGetBatteryLevel(QNBleDevice d, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetBleVer(QNBleDevice d, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }

        double weight() {
            for (QNScaleItemData item : data.get(data.size() - 1).getAllItem()) {
                if (item.getType() == QNIndicator.TYPE_WEIGHT) {
                    return item.getValue();
                }
            }
            throw new AssertionError("no weight item");
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        scale = new WspScaleStandIn(MAC);
        scale.install();

        device = new QNBleDevice();
        java.lang.reflect.Field mac = QNBleDevice.class.getDeclaredField("mac");
        mac.setAccessible(true);
        mac.set(device, MAC);
        qnUser = new QNUser();

        // the receivers QNBleApi registers for a WSP connection
        ScaleEventReceiver events = new ScaleEventReceiver(device, qnUser, listener);
        DataEventReceiver data = new DataEventReceiver(device, qnUser, listener);
        IntentFilter eventFilter = new IntentFilter();
        for (String action : new String[]{"com.dravanex.ble.BROADCAST_CONNECTION_STATE",
                "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA",
                "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA",
                "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA",
                "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA",
                "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE",
                "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT",
                "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT",
                "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT"}) {
            eventFilter.addAction(action);
        }
        IntentFilter dataFilter = new IntentFilter();
        for (String action : new String[]{"com.dravanex.ble.BROADCAST_CONNECTION_STATE",
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA",
                "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA"}) {
            dataFilter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(events, eventFilter);
        LocalBroadcastManager.getInstance(app).registerReceiver(data, dataFilter);
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private BleScale bleScale(int category) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(category);
        bleScale.setAlgorithm(1);
        return bleScale;
    }

    private BleUser bleUser(int index, int key) {
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setGender(BleUser.GENDER_MALE);
        user.setHeight(176);
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MAY, 17);
        user.setBirthday(birthday.getTime());
        user.setAlgorithm(3);
        user.setUserIndex(index);
        user.setUserKey(key);
        return user;
    }

    /** what QNBleApi does: start the service, which Robolectric then creates from the recorded intent */
    private void connect(BleScale bleScale, BleUser user, boolean newWsp) {
        if (newWsp) {
            assertTrue(ScaleNewWspService.start(app, bleScale, user));
        } else {
            assertTrue(ScaleWspBleService.start(app, bleScale, user));
        }
        Intent intent = shadowOf(app).getNextStartedService();
        service = newWsp ? Robolectric.buildService(ScaleNewWspService.class, intent).create().startCommand(0, 1)
                : Robolectric.buildService(ScaleWspBleService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void registersANewUserAndMeasuresIt() {
        scale.addUser(1, 1111);
        scale.stepOn(72.35, 512.3);

        connect(bleScale(131), bleUser(-1, 4321), false);

        // the stand-in gives the first free slot, 2, and keeps the consent code
        assertEquals(4321, scale.getUser(2).consentCode);
        assertEquals(2, listener.registered.getIndex());
        // 4 registered, 6 visited
        assertEquals(Arrays.asList(4, 6), listener.events);
        // 72.35 kg = 14470 × 0.005 kg on the air
        assertEquals(72.35, listener.weight(), 1e-9);
    }

    @Test
    public void visitsAKnownUserOnTheNewWspScale() {
        scale.addUser(3, 2468);
        scale.stepOn(58.6, 480.0);

        connect(bleScale(132), bleUser(3, 2468), true);

        assertEquals(Arrays.asList(6), listener.events);
        // 58.6 kg = 11720 × 0.005 kg
        assertEquals(58.6, listener.weight(), 1e-9);
    }

    @Test
    public void visitorIsMeasuredWithoutAnIndex() {
        scale.stepOn(81.2, 0);
        BleUser visitor = bleUser(-1, -1);
        visitor.setVisitorMode(true);

        connect(bleScale(131), visitor, false);

        assertEquals(Arrays.asList(6), listener.events);
        assertEquals(81.2, listener.weight(), 1e-9);
        assertTrue(scale.getUsers().isEmpty());
    }

    @Test
    public void changesTheUserDataOnTheScale() {
        scale.addUser(5, 1357);
        BleUser user = bleUser(5, 1357);
        user.setNeedSyncUserInfo(true);

        connect(bleScale(131), user, false);

        WspScaleStandIn.User onScale = scale.getUser(5);
        // SIG gender 0 is male; 176 cm; born 1990-05-17; algorithm 3
        assertEquals(Integer.valueOf(0), onScale.gender);
        assertEquals(Integer.valueOf(176), onScale.heightCm);
        assertEquals(1990, onScale.birthday[0]);
        assertEquals(5, onScale.birthday[1]);
        assertEquals(17, onScale.birthday[2]);
        assertEquals(Integer.valueOf(3), onScale.algorithm);
        // 6 visited (consent), 10 user data synced
        assertEquals(Arrays.asList(6, 10), listener.events);
    }

    @Test
    public void setsTheScalesWifi() {
        scale.addAccessPoint("home-net", "s3cret-pass");
        BleScale bleScale = bleScale(131);
        WSPWiFIInfo wifi = new WSPWiFIInfo();
        wifi.setWifiName("home-net");
        wifi.setWifiPassword("s3cret-pass");
        wifi.setServerUrl("http://localhost:9/data");
        wifi.setFotaUrl("http://localhost:9/ota");
        wifi.setEncryptionKey("0123456789abcdef");
        bleScale.setWspWiFIInfo(wifi);

        connect(bleScale, bleUser(-1, -1), false);

        assertEquals("home-net", scale.getJoinedSsid());
        // 36 characters: three pieces of at most 16 bytes, put together again
        assertEquals("http://localhost:9/ota", scale.getWifiField(WSPBleConst.WIFI_FIELD_FOTA_URL));
        // events 1 setting, 2 set; states 10 setting, 11 set
        assertEquals(Arrays.asList(1, 2), listener.events);
        assertEquals(Arrays.asList(10, 11), listener.states.subList(listener.states.size() - 2, listener.states.size()));
    }

    @Test
    public void deletesUsersRestoresAndSetsTheScale() {
        scale.addUser(2, 1000);
        scale.addUser(4, 2000);
        connect(bleScale(131), bleUser(2, 1000), false);
        listener.events.clear();

        assertTrue(ScaleWspBleService.identifyWeight(app, 64.5));
        idle();
        // 64.5 kg = 12900 × 0.005 kg, kept for the consented user 2
        assertEquals(64.5, scale.getUser(2).identifyWeight, 1e-9);

        assertTrue(ScaleWspBleService.setFatMeasurementSwitch(app, false, true));
        idle();
        assertFalse(scale.isFatMeasurement());

        assertTrue(ScaleNewWspService.deleteUser(app, Arrays.asList(4)));
        idle();
        assertNull(scale.getUser(4));

        assertTrue(ScaleWspBleService.reset(app));
        idle();
        assertTrue(scale.getUsers().isEmpty());
        assertEquals(Boolean.TRUE, listener.reset);
        // 12 identify weight set, 14 fat switch set, 8 deleted
        assertEquals(Arrays.asList(12, 14, 8), listener.events);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aWrongConsentCodeIsRefused() {
        scale.addUser(3, 2468);
        scale.stepOn(58.6, 480.0);

        connect(bleScale(131), bleUser(3, 1234), false);

        // 7: visit failed, and the scale sends no record for a user it did not consent to
        assertEquals(Arrays.asList(7), listener.events);
        assertTrue(listener.data.isEmpty());
    }

    @Test
    public void aWrongConsentCodeBlocksTheUserData() {
        scale.addUser(5, 1357);
        BleUser user = bleUser(5, 9999 - 1);
        user.setNeedSyncUserInfo(true);

        connect(bleScale(131), user, false);

        assertNull(scale.getUser(5).heightCm);
        assertEquals(Arrays.asList(7), listener.events);
    }

    @Test
    public void deletingAUserThatIsNotThereFails() {
        scale.addUser(2, 1000);
        connect(bleScale(131), bleUser(2, 1000), false);
        listener.events.clear();

        assertTrue(ScaleWspBleService.deleteUser(app, Arrays.asList(6)));
        idle();

        // 9: delete failed; user 2 stays
        assertEquals(Arrays.asList(9), listener.events);
        assertNotNull(scale.getUser(2));
    }

    @Test
    public void pendingDeletionsGoOutBeforeRegistering() {
        scale.addUser(1, 1111);
        scale.addUser(2, 2222);
        VisitUser gone = new VisitUser();
        gone.setUserIndex(1);
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>(Arrays.asList(gone)));

        connect(bleScale(131), bleUser(-1, 4321), false);

        // slot 1 is freed first, so the new user gets it: 8 deleted, 4 registered, 6 visited
        assertEquals(1, listener.registered.getIndex());
        assertEquals(Arrays.asList(8, 4, 6), listener.events);
        assertNull(WspUserDeleteConfig.getInstance().getDeleteUser());
    }

    @Test
    public void commandsNeedAConnectedScale() {
        assertFalse(ScaleWspBleService.reset(app));
        assertFalse(ScaleWspBleService.identifyWeight(app, 60));
    }
}
