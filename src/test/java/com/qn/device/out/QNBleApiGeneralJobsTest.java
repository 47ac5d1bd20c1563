package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.util.FileDataCache;
import com.qn.stubs.OrdinaryScaleStandIn;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The general jobs of QNBleApi as an app drives them, behind the licence check: discovery of the
 * stand-in ordinary scale, building its device, connecting and measuring through the real
 * ScaleBleService, disconnecting, the Bluetooth state, the log listener, the notification, unit
 * conversion, users, the authorised models, the flutter device and the advertising switch.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiGeneralJobsTest {

    private static final String MAC = "C4:7B:11:22:33:88";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Built afresh for each test by QNBleApiTestSupport.initializedApi.
     */
    private QNBleApi api;
    private OrdinaryScaleStandIn scale;
    /**
     * Set by connect(); tests that destroy the service themselves null this so tearDown does not
     * destroy it a second time.
     */
    private ServiceController<ScaleBleService> service;

    /** Every answer of a QNResultCallback, in order */
    private final List<Integer> codes = new ArrayList<>();
    /** What the app's listeners heard, in order */
    private final List<String> heard = new ArrayList<>();
    /**
     * One entry per onGetScaleData call, that is, one per finished measurement.
     */
    private final List<QNScaleData> measured = new ArrayList<>();
    /**
     * Flattened from every list passed to onGetStoredScale.
     */
    private final List<QNScaleStoreData> stored = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = StandInDevice.prepareHost(app);
        api = QNBleApiTestSupport.initializedApi(app);
        // The init file's list of authorised models (FileDataCache, as a passed initSdk fills it):
        // the stand-in's internal model 0A1B, named "QN-S1", algorithm 4.
        FileData file = new FileData();
        file.setAppId("test-app");
        file.setUpdateTimeStamp(1700000000000L);
        file.setModels(new ArrayList<>(List.of(new FileData.ModelsBean("QN-S1", "0A1B", 4))));
        FileDataCache.save(file);
        // Drops any scale configuration an earlier test left in the singleton.
        ScaleConfigManager.getInstance().setScaleConfig(null);
        scale = new OrdinaryScaleStandIn(MAC, 0x01, true, false, false, 85);
        scale.install(adapter, "QN-Scale");
    }

    @After
    public void tearDown() {
        // Null when the test never connected or already destroyed the service.
        if (service != null) {
            service.destroy();
        }
        // The scan state is kept statically by BleScanService, so it is stopped here whether or
        // not the test stopped it.
        BleScanService.stopScan(app, QNBleApi.SCAN_ID);
        // An empty FileData leaves no model authorised for whatever runs next.
        FileDataCache.save(new FileData());
        QNExternalLogManager.getInstance().setQnExternalLogListener(null);
        BleUtils.setIgnoreAdvertise(false);
        // Static flags and singletons outlive the test instance, so each one touched here is
        // reset; setUp initialises the API again.
        QNBleApi.sdkInitialized = false;
    }

    /**
     * The QNResultCallback form used throughout; the message is ignored and only the codes are
     * compared.
     */
    private void result(int code, String msg) {
        codes.add(code);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due in that span, delayed
        // posts included; timed steps such as the disconnect delay need this rather than a plain
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private byte[] advertisement() {
        // Builds an advertisement carrying model 0A1B, the one setUp authorises; other model bytes
        // give a device the init file does not know.
        return scale.scanRecord(0x0A, 0x1B);
    }

    private QNBleDevice buildDevice() {
        // The -60 passed here is what getRssi reports back.
        return api.buildDevice(scale.getDevice(), -60, advertisement(), this::result);
    }

    /** Born this many years and 10 days ago, so this many years old */
    private static Date bornYearsAgo(int years) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -years);
        // The extra 10 days keep the birthday clear of today, so bornYearsAgo(28) gives a person
        // whose 28th birthday was 10 days ago, aged exactly 28.
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        return birthday.getTime();
    }

    private QNUser woman165Aged28() {
        // buildUser also answers through result, so an OK lands in codes before whatever call
        // takes this user.
        return api.buildUser("u1", 165, "female", bornYearsAgo(28), this::result);
    }

    /**
     * Records only unsteady weights, final measurements and stored records; the other callbacks
     * are left empty.
     */
    private final QNScaleDataListener dataListener = new QNScaleDataListener() {
        @Override public void onGetUnsteadyWeight(QNBleDevice device, double weight) { heard.add("weight " + weight); }
        @Override public void onGetScaleData(QNBleDevice device, QNScaleData data) { measured.add(data); }
        @Override public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list) { stored.addAll(list); }
        @Override public void onGetElectric(QNBleDevice device, int electric) { }
        @Override public void onScaleStateChange(QNBleDevice device, int status) { }
        @Override public void onScaleEventChange(QNBleDevice device, int scaleEvent) { }
        @Override public void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice device, String sn) { }
        @Override public void onGetBleVer(QNBleDevice device, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }
    };

    /**
     * Turns each connection callback into a string carrying the MAC, so tests can assert the exact
     * event order in heard.
     */
    private final QNBleConnectionChangeListener connectionListener = new QNBleConnectionChangeListener() {
        @Override public void onConnecting(QNBleDevice device) { heard.add("connecting " + device.getMac()); }
        @Override public void onConnected(QNBleDevice device) { heard.add("connected " + device.getMac()); }
        @Override public void onServiceSearchComplete(QNBleDevice device) { }
        @Override public void onDisconnecting(QNBleDevice device) { heard.add("disconnecting " + device.getMac()); }
        @Override public void onDisconnected(QNBleDevice device) { heard.add("disconnected " + device.getMac()); }
        @Override public void onConnectError(QNBleDevice device, int errorCode) { heard.add("error " + errorCode); }
        @Override public void onDeviceStateChange(QNBleDevice device, int scaleState) { }
    };

    /**
     * connectDevice, then the ScaleBleService it started runs (Robolectric only records the start)
     * until the scale has been sent the unit.
     */
    private QNBleDevice connect(QNUser user) {
        QNBleDevice device = buildDevice();
        api.setDataListener(dataListener);
        api.setBleConnectionChangeListener(connectionListener);
        // The user argument was built before this method ran, so clearing here drops buildUser's
        // OK and leaves only connectDevice's answer.
        codes.clear();
        api.connectDevice(device, user, this::result);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        // The intent QNBleApi sent is reused, so the service receives exactly what connectDevice
        // put into it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScaleBleService.class.getName(), started.getComponent().getClassName());
        // Runs the service as the host would: onCreate, then onStartCommand with flags 0 and start
        // id 1.
        service = Robolectric.buildService(ScaleBleService.class, started).create().startCommand(0, 1);
        // Gives the service's posted link steps 400 ms of looper time to run.
        idle(400);
        return device;
    }

    /**
     * Disconnecting, then disconnected. The service's onDestroy asks the link to disconnect and
     * reports state 0 itself; Robolectric's gatt answers disconnect() at once, so the link's own
     * state 0 comes too (on a phone, the close() that follows drops that late answer).
     */
    private void assertDisconnectHeard() {
        // The count of "disconnected" entries is not fixed, so only the shape is checked:
        // "disconnecting" first, then at least one entry, all of them "disconnected".
        assertEquals("disconnecting " + MAC, heard.get(0));
        assertEquals("disconnected " + MAC, heard.get(heard.size() - 1));
        for (String event : heard.subList(1, heard.size())) {
            assertEquals("disconnected " + MAC, event);
        }
    }

    private static double item(QNScaleData data, int type) {
        // Linear search of the measurement's items by indicator type; a missing type fails the
        // test instead of returning a default.
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    @Test
    public void discoveryFindsTheStandInScaleAndStops() {
        // The harmless mistake: discovery asked for before any listener is set
        api.startBleDeviceDiscovery(this::result);
        // The refusal is answered at once through the callback; no scan is started.
        assertEquals(List.of(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode()), codes);

        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override public void onDeviceDiscover(QNBleDevice device) {
                heard.add("found " + device.getMac() + " " + device.getModeId() + " " + device.getName());
            }
            @Override public void onStartScan() { heard.add("start"); }
            @Override public void onStopScan() { heard.add("stop"); }
            @Override public void onScanFail(int code) { heard.add("fail " + code); }
        });
        api.startBleDeviceDiscovery(this::result);
        idle(10);
        scale.advertise(adapter, advertisement(), -60);
        idle(10);
        api.stopBleDeviceDiscovery(this::result);
        idle(10);

        assertEquals(List.of(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), CheckStatus.OK.getCode(),
                CheckStatus.OK.getCode()), codes);
        // The authorised model 0A1B is named as the init file names it
        assertEquals(List.of("start", "found " + MAC + " 0A1B QN-S1", "stop"), heard);
        // Stopping discovery must also end BleScanService's scan for the SDK's scan id.
        assertFalse(BleScanService.isScanning(QNBleApi.SCAN_ID));
    }

    @Test
    public void buildDeviceReadsTheAdvertisement() {
        QNBleDevice device = buildDevice();

        // A successful build answers nothing through the callback, so codes stays empty.
        assertTrue(codes.isEmpty());
        assertEquals(MAC, device.getMac());
        assertEquals("0A1B", device.getModeId());
        assertEquals("QN-S1", device.getName());
        assertEquals("QN-Scale", device.getBluetoothName());
        assertEquals(-60, device.getRssi());
        // company byte 11 is 0x01: an ordinary scale (100), no Wi-Fi
        assertEquals(100, device.getDeviceType());
        assertFalse(device.isSupportWifi());

        // The harmless mistake: a scale whose model (0C0D) the init file does not authorise
        assertNull(api.buildDevice(scale.getDevice(), -60, scale.scanRecord(0x0C, 0x0D), this::result));
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);
    }

    @Test
    public void connectedScaleGivesWeightBodyCompositionAndStoredData() {
        // The harmless mistake: a device without a MAC
        api.setDataListener(dataListener);
        // A bare QNBleDevice has no MAC, so connectDevice refuses it without starting a service.
        api.connectDevice(new QNBleDevice(), woman165Aged28(), this::result);
        // buildUser's OK, then connectDevice's refusal
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);

        connect(woman165Aged28());
        assertEquals(List.of("connecting " + MAC, "connected " + MAC), heard);

        // The real-time weight reaches the app as the "weight 58.0" unsteady event, not as a
        // measurement.
        scale.sendRealTime(58.00);
        idle(10);
        scale.sendFinal(58.00, 520, 470);
        idle(10);
        long now = System.currentTimeMillis();
        // A stored record dated one hour back, delivered as the scale's store data.
        scale.sendStoreAvailable(new OrdinaryScaleStandIn.Record(now - 3600 * 1000L, 57.60, 530, 480));
        idle(10);

        assertEquals(List.of("connecting " + MAC, "connected " + MAC, "weight 58.0"), heard);
        assertEquals(1, measured.size());
        QNScaleData data = measured.get(0);
        assertEquals(58.0, item(data, QNIndicator.TYPE_WEIGHT), 1e-9);
        // Woman (sex 0), 165 cm, 28 years, 58.0 kg, R50 = 520:
        // FFM = 0.340*165^2/520 + 0.1534*165 + 0.273*58 - 0.127*28 + 0 - 12.44
        //     = 17.8010 + 25.311 + 15.834 - 3.556 - 12.44 = 42.950
        // fat = (58 - 42.950) / 58 * 100 = 25.95 -> 25.9; BMI = 58 / 1.65^2 = 21.30 -> 21.3
        assertEquals(25.9, item(data, QNIndicator.TYPE_BODYFAT), 1e-9);
        assertEquals(21.3, item(data, QNIndicator.TYPE_BMI), 1e-9);
        // fat mass (an IndicatorCalculator item) = 58 * 25.9% = 15.022
        assertEquals(15.022, item(data, QNIndicator.TYPE_FAT_MASS_INDEX), 1e-9);

        assertEquals(1, stored.size());
        assertEquals(57.6, stored.get(0).getWeight(), 1e-9);
        assertEquals(MAC, stored.get(0).getMac());
        // Compared in whole seconds, so sub-second differences in the stored time do not fail the
        // test.
        assertEquals((now - 3600 * 1000L) / 1000, stored.get(0).getMeasureTime().getTime() / 1000);
    }

    @Test
    public void disconnectByDeviceEndsTheServiceAndTellsTheListener() {
        QNBleDevice device = connect(woman165Aged28());
        heard.clear();
        codes.clear();

        // Disconnecting by device answers OK and asks for the service to stop.
        api.disconnectDevice(device, this::result);
        // Robolectric only records the stop; the host then destroys the service
        assertEquals(ScaleBleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Nulled so tearDown does not destroy it again.
        service = null;
        // 250 ms covers the disconnect's 200 ms delay, so every disconnect event has arrived
        // before the check.
        idle(250);

        assertDisconnectHeard();
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
    }

    @Test
    public void disconnectByMacEndsTheServiceAndTellsTheListener() {
        connect(woman165Aged28());
        heard.clear();
        codes.clear();

        // The harmless mistake: a MAC that is not the connected scale's
        api.disconnectDevice("C4:7B:11:22:33:99", this::result);
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);
        // A wrong MAC leaves the service running: no stop is recorded.
        assertNull(shadowOf(app).getNextStoppedService());

        api.disconnectDevice(MAC, this::result);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;
        idle(250);

        assertDisconnectHeard();
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.OK.getCode()), codes);
    }

    @Test
    public void aScaleConnectedAgainWithinTheDisconnectsDelayStaysConnected() {
        QNBleDevice device = connect(woman165Aged28());
        api.disconnectDevice(device, this::result);
        // Drains every stop the first disconnect recorded, so the later getNextStoppedService sees
        // only the second disconnect's.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the first disconnect's stops
        }
        // Destroyed without advancing the looper, so the first disconnect's delayed step is still
        // pending when the scale connects again; connect's own 400 ms idle then runs it.
        service.destroy();
        // connected again before the disconnect's 200 ms have passed
        connect(woman165Aged28());
        codes.clear();

        // still the current device, so this disconnect stops its service
        api.disconnectDevice(MAC, this::result);
        assertEquals(ScaleBleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothStateAndItsListener() {
        List<QNBLEState> states = new ArrayList<>();
        // getCurSystemBleState answers with the QNBLEState ordinal, not the enum.
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());
        api.setBleStateListener(states::add);

        // The system switches Bluetooth off, then on
        shadowOf(adapter).setEnabled(false);
        // The broadcast is what delivers the change to the SDK's receiver; the shadow only changes
        // what the adapter reports.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(10);
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(10);
        // Setting the listener earlier added nothing; only the two broadcasts reached it.
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn), states);

        // Without the Bluetooth permissions the state is unauthorised, and the listener is told so
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Denied permissions are checked before the adapter state, so the enabled adapter still
        // reads as Unauthiorized.
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
        api.setBleStateListener(states::add);
        // No broadcast was sent, so the Unauthiorized entry comes from setting the listener again
        // while permissions are denied.
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn, QNBLEState.Unauthiorized), states);
    }

    @Test
    public void logListenerHearsTheSdkAndStopsWhenCleared() {
        List<String> lines = new ArrayList<>();
        api.setLogListener(lines::add);
        // buildUser's gender check logs why it refuses "Male"
        api.buildUser("u1", 165, "Male", bornYearsAgo(28), this::result);
        assertEquals(List.of(CheckStatus.ERROR_USER_GENDER.getCode()), codes);
        // The exact logged line is compared, so any change to the SDK's log text or tag breaks
        // this check.
        assertTrue(lines.contains("QNBleApi-qnsdkX-2.26.2 buildUser--设置gender异常;gender:Male "));

        api.setLogListener(null);
        int count = lines.size();
        api.buildUser("u1", 165, "Male", bornYearsAgo(28), this::result);
        // After the listener is cleared, the same refused buildUser adds no lines.
        assertEquals(count, lines.size());
    }

    @Test
    public void notificationInfoReachesTheScaleService() {
        // Must be set before connectDevice, which copies it into the service intent.
        api.setNotificationInfo("Body scale", "Weighing you", this::result);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);

        QNBleDevice device = buildDevice();
        api.setDataListener(dataListener);
        api.connectDevice(device, woman165Aged28(), this::result);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("Body scale", started.getStringExtra("notification_title"));
        assertEquals("Weighing you", started.getStringExtra("notification_desc"));
    }

    @Test
    public void convertsWeightToTheAppsUnit() {
        // 80 kg: 80 * 2.2046226 = 176.369808 -> 176.4 lb; / 14 = 12.597843 -> 12.60 st; 160.0 jin
        assertEquals(176.4, api.convertWeight(80, QNUnit.WEIGHT_UNIT_LB), 0);
        assertEquals(12.6, api.convertWeight(80, QNUnit.WEIGHT_UNIT_ST), 0);
        // The string form keeps one decimal and appends the unit's label.
        assertEquals("160.0斤", api.convertWeightWithTargetUnit(80, QNUnit.WEIGHT_UNIT_JIN));
        assertEquals("176.4lb", api.convertWeightWithTargetUnit(80, QNUnit.WEIGHT_UNIT_LB));
    }

    @Test
    public void buildUserAcceptsAValidUser() {
        Date birthday = bornYearsAgo(28);
        // The overload with an athlete type, 1 here.
        QNUser user = api.buildUser("u1", 165, "female", birthday, 1, this::result);

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        assertEquals(165, user.getHeight());
        assertEquals("female", user.getGender());
        assertEquals(birthday, user.getBirthDay());
        // Without a shape argument the user gets SHAPE_NONE.
        assertEquals(UserShape.SHAPE_NONE, user.getUserShape());
        // The athlete type reaches the scale's user
        assertEquals(1, user.toBleUser(user, false).getAthleteType());
    }

    @Test
    public void buildUserRefusesEachWrongField() {
        Date birthday = bornYearsAgo(28);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        // Each call below breaks one field, and codes must show the refusals in the same order.
        assertNull(api.buildUser("u1", 165, "female", birthday, UserShape.SHAPE_NONE, null, this::result));
        assertNull(api.buildUser("u1", 165, "F", birthday, this::result));
        assertNull(api.buildUser(null, 165, "female", birthday, this::result));
        assertNull(api.buildUser("u1", 165, "female", null, this::result));
        // A birthday in the future is refused with the same code as a missing one.
        assertNull(api.buildUser("u1", 165, "female", tomorrow.getTime(), this::result));
        // Athlete type 2 is out of range, while 1 is accepted by the test above.
        assertNull(api.buildUser("u1", 165, "female", birthday, 2, this::result));
        assertNull(api.buildUser("u1", 165, "female", birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, -0.5, this::result));
        // Left last, since from here on every buildUser is refused with ERROR_NOT_INIT_SDK;
        // tearDown and setUp restore the flag for other tests.
        QNBleApi.sdkInitialized = false;
        assertNull(api.buildUser("u1", 165, "female", birthday, this::result));

        assertEquals(Arrays.asList(
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_USER_GENDER.getCode(),
                CheckStatus.ERROR_USER_ID_EMPTY.getCode(),
                CheckStatus.ERROR_USER_BIRTHDAY.getCode(),
                CheckStatus.ERROR_USER_BIRTHDAY.getCode(),
                CheckStatus.ERROR_USER_ATHLETE_TYPE.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_NOT_INIT_SDK.getCode()), codes);
    }

    @Test
    public void readAuthDeviceInfoListNamesTheAuthorisedModels() {
        Map<String, String> models = api.readAuthDeviceInfoList(this::result);

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        // Besides each model id mapped to its name, the map carries the init file's update time
        // stamp as a decimal string.
        assertEquals(Map.of("update_time_stamp", "1700000000000", "0A1B", "QN-S1"), models);
    }

    @Test
    public void buildFlutterDeviceReadsTheHexAdvertisement() {
        StringBuilder hex = new StringBuilder();
        for (byte b : advertisement()) {
            // Two lower-case hex digits per byte, the form buildFlutterDevice parses.
            hex.append(String.format("%02x", b));
        }
        QNBleDevice device = api.buildFlutterDevice(MAC, hex.toString());

        assertEquals(MAC, device.getMac());
        assertEquals("0A1B", device.getModeId());
        assertEquals(100, device.getDeviceType());
        // an odd number of hex digits is no advertisement
        assertNull(api.buildFlutterDevice(MAC, hex.substring(1)));
    }

    @Test
    public void ignoreAdvertiseLeavesOutTheEnhancedBroadcast() {
        // Enhanced broadcast is what makes discovery start advertising at all; ignoreAdvertise is
        // tested against it.
        api.getConfig().setEnhanceBleBroadcast(true);
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override public void onDeviceDiscover(QNBleDevice device) { }
            @Override public void onStartScan() { }
            @Override public void onStopScan() { }
            @Override public void onScanFail(int code) { }
        });

        api.setIgnoreAdvertise(true);
        api.startBleDeviceDiscovery(this::result);
        // With ignoreAdvertise on, starting discovery sends no advertising request.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        api.stopBleDeviceDiscovery(this::result);

        api.setIgnoreAdvertise(false);
        api.startBleDeviceDiscovery(this::result);
        // Once advertising is allowed again, the same start sends exactly one request.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        api.stopBleDeviceDiscovery(this::result);
        // Each of the two starts and two stops answered code 0.
        assertEquals(List.of(0, 0, 0, 0), codes);
    }
}
