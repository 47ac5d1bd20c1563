package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.standin.WspScaleStandIn;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNWspScaleDataListener;
import com.qn.device.util.FileDataCache;
import com.qn.standin.RegisterServerStandIn;
import com.qn.stubs.DualModeScaleStandIn;
import com.qn.stubs.StandInDevice;
import com.yolanda.health.qnblesdk.constant.QNIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Wi-Fi scale jobs as an app drives them through QNBleApi: connectWspDevice with each
 * QNWspConfig option, connectDeviceSetWiFi on the dual-mode scale, registerWiFiBleDevice, and the
 * WSP commands (restore, delete users, identify weight, fat switch), from the QNBleApi call through
 * the services and the receivers QNBleApi registers to the app's listener, against the stand-in WSP
 * scale, the stand-in dual-mode scale and the stand-in register server.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiWifiJobsTest {

    private static final String WSP_MAC = "C4:DD:57:A1:B2:C3";
    private static final String DUAL_MAC = "C4:7B:55:66:77:88";

    private Application app;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    private WspScaleStandIn wsp;
    private final Listener listener = new Listener();
    private final List<Integer> codes = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** the app's data listener */
    private static class Listener implements QNWspScaleDataListener {
        final List<Integer> events = new ArrayList<>();
        final List<QNScaleData> data = new ArrayList<>();
        QNUser registered;
        Boolean reset;

        @Override public void wspRegisterUserComplete(QNBleDevice d, QNUser user) { registered = user; }
        @Override public void wspRestoreFactorySettings(QNBleDevice d, boolean isSuccess) { reset = isSuccess; }
        @Override public void wspLocationSyncStatus(QNBleDevice d, boolean isSuccess) { }
        @Override public void wspReadSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetUnsteadyWeight(QNBleDevice d, double weight) { }
        @Override public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) { data.add(scaleData); }
        @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { }
        @Override public void onGetElectric(QNBleDevice d, int electric) { }
        @Override public void onScaleStateChange(QNBleDevice d, int status) { }
        @Override public void onScaleEventChange(QNBleDevice d, int scaleEvent) { events.add(scaleEvent); }
        @Override public void onGetBatteryLevel(QNBleDevice d, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetBleVer(QNBleDevice d, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }

        double weight() {
            return item(QNIndicator.TYPE_WEIGHT);
        }

        double item(int type) {
            assertEquals(1, data.size());
            for (QNScaleItemData item : data.get(0).getAllItem()) {
                if (item.getType() == type) {
                    return item.getValue();
                }
            }
            throw new AssertionError("no item " + type);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = StandInDevice.prepareHost(app);
        api = QNBleApiTestSupport.initializedApi(app);
        // the init file's authorised models, as a passed initSdk leaves them in FileDataCache:
        // the WSP scale 0A41 and the dual-mode scale 0B12, both with algorithm 3
        FileDataCache.models = new ArrayList<>(Arrays.asList(
                new FileData.ModelsBean("WSP-Scale", "0A41", 3), new FileData.ModelsBean("Dual-Scale", "0B12", 3)));
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
        ScaleConfigManager.getInstance().setScaleConfig(null);
        wsp = new WspScaleStandIn(WSP_MAC);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        FileDataCache.models = new ArrayList<>();
        QNBleApi.sdkInitialized = false;
    }

    private void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private void record(int code, String msg) {
        codes.add(code);
    }

    /** the answer to a build call, which is not the job under test */
    private static void built(int code, String msg) {
        assertEquals(CheckStatus.OK.getCode(), code);
    }

    /** the WSP scale as the app finds it: buildDevice from its advertisement */
    private QNBleDevice wspDevice() {
        QNBleDevice device = api.buildDevice(wsp.install(), -60, wsp.scanRecord(0x0A, 0x41), QNBleApiWifiJobsTest::built);
        assertNotNull(device);
        assertEquals(140, device.getDeviceType());
        return device;
    }

    private QNUser user(int index, int secret, int athleteType) {
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MAY, 17);
        return api.buildUser("u1", 176, "male", birthday.getTime(), athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, index, secret, QNBleApiWifiJobsTest::built);
    }

    private QNWspConfig config(QNUser user) {
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user);
        return config;
    }

    /** the app sets its listener and connects; the service QNBleApi started runs as the host would run it */
    private void connectWsp(QNWspConfig config) {
        QNBleDevice device = wspDevice();
        api.setDataListener(listener);
        api.connectWspDevice(device, config, this::record);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        runStartedService(ScaleWspBleService.class);
    }

    private <S extends Service> void runStartedService(Class<S> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        idle();
    }

    // ------------------------------------------------------------------ connectWspDevice

    @Test
    public void connectWspDeviceDeletesThenRegistersAndMeasures() {
        wsp.addUser(1, 1111);
        wsp.addUser(2, 2222);
        wsp.stepOn(72.35, 512.3);
        QNUser user = user(0, 4321, 0);
        QNWspConfig config = config(user);
        config.setRegist(true);
        config.setDeleteUsers(Arrays.asList(1));

        connectWsp(config);

        // slot 1 is freed first, so the new user gets it, with the secret as consent code
        assertEquals(4321, wsp.getUser(1).consentCode);
        // 8 deleted, 4 registered, 6 visited; the app hears the index the scale gave
        assertEquals(Arrays.asList(8, 4, 6), listener.events);
        assertEquals(1, listener.registered.getIndex());
        // 72.35 kg = 14470 × 0.005 kg on the air
        assertEquals(72.35, listener.weight(), 1e-9);
        // the body composition is the engine's for this user at 72.35 kg and 512 Ω
        BleScaleData engine = new BleScaleData();
        engine.setWeight(72.35);
        engine.setResistance50(512);
        engine.init(0, user.toBleUser(user, true));
        assertEquals(23.4, engine.getBmi(), 1e-9);
        assertEquals(engine.getBmi(), listener.item(QNIndicator.TYPE_BMI), 1e-9);
        assertEquals(engine.getBodyfat(), listener.item(QNIndicator.TYPE_BODYFAT), 1e-9);
        assertNotEquals(0, engine.getBodyfat(), 0);
    }

    @Test
    public void connectWspDeviceVisitsAKnownUser() {
        wsp.addUser(3, 2468);
        wsp.stepOn(58.6, 480.0);

        connectWsp(config(user(3, 2468, 0)));

        // 6 visited, and nothing written to the user's data on the scale
        assertEquals(Arrays.asList(6), listener.events);
        assertNull(wsp.getUser(3).heightCm);
        // 58.6 kg = 11720 × 0.005 kg
        assertEquals(58.6, listener.weight(), 1e-9);
    }

    @Test
    public void connectWspDeviceOnTheNewWspScaleRunsItsOwnService() {
        wsp.kind = ScaleAdvertiseConst.KIND_NEW_WSP;
        wsp.addUser(3, 2468);
        wsp.stepOn(58.6, 480.0);
        QNBleDevice device = wspDevice();
        api.setDataListener(listener);

        api.connectWspDevice(device, config(user(3, 2468, 0)), this::record);
        runStartedService(ScaleNewWspService.class);

        // kind '2' is the new WSP scale (132), served by ScaleNewWspService: 6 visited, 58.6 kg
        assertEquals(Arrays.asList(6), listener.events);
        assertEquals(58.6, listener.weight(), 1e-9);
    }

    @Test
    public void connectWspDeviceInVisitorMode() {
        wsp.stepOn(81.2, 430.0);
        QNWspConfig config = config(user(0, 0, 0));
        config.setVisitor(true);

        connectWsp(config);

        // 81.2 kg = 16240 × 0.005 kg, sent for the unknown user 255 and taken as the visitor's
        assertEquals(Arrays.asList(6), listener.events);
        assertEquals(81.2, listener.weight(), 1e-9);
        assertTrue(wsp.getUsers().isEmpty());
    }

    @Test
    public void connectWspDeviceChangesTheUserData() {
        wsp.addUser(5, 1357);
        QNWspConfig config = config(user(5, 1357, 1));
        config.setChange(true);

        connectWsp(config);

        WspScaleStandIn.User onScale = wsp.getUser(5);
        // SIG gender 0 is male; 176 cm; born 1990-05-17; the model's algorithm 3 with the athlete
        // flag 0x10: 0x13 = 19
        assertEquals(Integer.valueOf(0), onScale.gender);
        assertEquals(Integer.valueOf(176), onScale.heightCm);
        assertEquals(Arrays.asList(1990, 5, 17), Arrays.asList(onScale.birthday[0], onScale.birthday[1], onScale.birthday[2]));
        assertEquals(Integer.valueOf(0x13), onScale.algorithm);
        // 6 visited and 10 user data changed, in either order
        assertEquals(2, listener.events.size());
        assertTrue(listener.events.containsAll(Arrays.asList(6, 10)));
    }

    @Test
    public void connectWspDeviceSetsTheScalesWifi() {
        wsp.addAccessPoint("home-net", "s3cret-pass");
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home-net");
        wifi.setPwd("s3cret-pass");
        QNWspConfig config = config(null);
        config.setWifiConfig(wifi);
        // no serve URL: the data URL stands in for it
        config.setDataUrl("http://localhost:9/data");
        config.setOtaUrl("http://localhost:9/firmware/ota");
        config.setEncryption("0123456789abcdef");

        connectWsp(config);

        assertEquals("home-net", wsp.getJoinedSsid());
        assertEquals("http://localhost:9/data", wsp.getWifiField(WSPBleConst.WIFI_FIELD_SERVER_URL));
        assertEquals("0123456789abcdef", wsp.getWifiField(WSPBleConst.WIFI_FIELD_ENCRYPTION_KEY));
        // 1 setting Wi-Fi, 2 set
        assertEquals(Arrays.asList(1, 2), listener.events);
    }

    // ------------------------------------------------------------------ WSP commands

    @Test
    public void wspCommandsOnTheConnectedScale() {
        wsp.addUser(2, 1000);
        wsp.addUser(4, 2000);
        connectWsp(config(user(2, 1000, 0)));
        listener.events.clear();
        codes.clear();

        api.updateUserScaleIdentifyWeight(64.5, this::record);
        idle();
        // 64.5 kg = 12900 × 0.005 kg, kept for the visiting user 2
        assertEquals(64.5, wsp.getUser(2).identifyWeight, 1e-9);

        api.setFatMeasurementSwitch(false, true, this::record);
        idle();
        assertFalse(wsp.isFatMeasurement());

        api.deleteScaleUsers(Arrays.asList(4), this::record);
        idle();
        assertNull(wsp.getUser(4));

        api.restoreFactorySettingsCallback(this::record);
        idle();
        assertTrue(wsp.getUsers().isEmpty());

        int ok = CheckStatus.OK.getCode();
        assertEquals(Arrays.asList(ok, ok, ok, ok), codes);
        // 12 identify weight set, 14 fat switch set, 8 deleted; the reset reaches wspRestoreFactorySettings
        assertEquals(Arrays.asList(12, 14, 8), listener.events);
        assertEquals(Boolean.TRUE, listener.reset);
    }

    // ------------------------------------------------------------------ dual-mode scale

    @Test
    public void connectDeviceSetWiFiOnTheDualModeScale() {
        DualModeScaleStandIn scale = new DualModeScaleStandIn(DUAL_MAC);
        scale.addAccessPoint("home-net", "s3cret-pass");
        QNBleDevice device = api.buildDevice(scale.install(adapter, "QN-Scale"), -60, scale.scanRecord(0x0B, 0x12), QNBleApiWifiJobsTest::built);
        assertNotNull(device);
        assertEquals(100, device.getDeviceType());
        assertTrue(device.isSupportWifi());
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home-net");
        wifi.setPwd("s3cret-pass");
        api.setDataListener(listener);

        api.connectDeviceSetWiFi(device, user(0, 0, 0), wifi, this::record);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        runStartedService(ScaleBleService.class);

        assertEquals("home-net", scale.getJoinedSsid());
        assertEquals(DoubleConst.WIFI_AUTH_WPA_WPA2_PSK, scale.getAuthMode());
        // state 22, Wi-Fi set: event 2 (this scale reports no setting state 20)
        assertEquals(Arrays.asList(2), listener.events);
    }

    @Test
    public void aWifiNameOrPasswordTheDecoderRefusesIsRefusedUpFront() {
        DualModeScaleStandIn scale = new DualModeScaleStandIn(DUAL_MAC);
        QNBleDevice device = api.buildDevice(scale.install(adapter, "QN-Scale"), -60, scale.scanRecord(0x0B, 0x12), QNBleApiWifiJobsTest::built);
        QNWiFiConfig wifi = new QNWiFiConfig();
        // 33 bytes of name: one more than the 32 allowed
        wifi.setSsid("abcdefghijklmnopqrstuvwxyz0123456");
        wifi.setPwd("s3cret-pass");
        api.setDataListener(listener);

        api.connectDeviceSetWiFi(device, user(0, 0, 0), wifi, this::record);
        // 24 three-byte characters: 72 bytes of password, over the decoder's 64
        wifi.setSsid("home-net");
        wifi.setPwd(new String(new char[24]).replace('\0', '家'));
        api.connectDeviceSetWiFi(device, user(0, 0, 0), wifi, this::record);

        assertEquals(List.of(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getCode()), codes);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registerWiFiBleDeviceWithTheServer() throws Exception {
        DualModeScaleStandIn scale = new DualModeScaleStandIn(DUAL_MAC);
        QNBleDevice device = api.buildDevice(scale.install(adapter, "QN-Scale"), -60, scale.scanRecord(0x0B, 0x12), QNBleApiWifiJobsTest::built);
        // the app id a passed initSdk keeps
        Field appId = QNBleApi.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(api, "app-1");
        try (RegisterServerStandIn server = new RegisterServerStandIn()) {
            // the register server's address is a setting, pointed at the stand-in on this machine
            System.setProperty(RegisterDeviceTask.SERVER_URL_PROPERTY, server.url());
            api.registerWiFiBleDevice(device, this::record);
            for (int i = 0; i < 100 && codes.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            assertEquals(List.of(CheckStatus.OK.getCode()), codes);
            assertEquals("0B12", server.getDevices().get(DUAL_MAC).getString("model_id"));
            assertEquals("app-1", server.getDevices().get(DUAL_MAC).getString("app_id"));

            // once registered, the device is answered OK without asking the server again
            server.getDevices().clear();
            api.registerWiFiBleDevice(device, this::record);
            assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), codes);
            assertTrue(server.getDevices().isEmpty());
        } finally {
            System.clearProperty(RegisterDeviceTask.SERVER_URL_PROPERTY);
        }
    }
}
