package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.VACmdConst;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.standin.VaScaleStandIn;
import com.qn.device.bean.FileData;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.util.FileDataCache;
import com.qn.stubs.OrdinaryScaleStandIn;
import com.qn.stubs.StandInDevice;
import com.yolanda.health.qnblesdk.constant.QNIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The user-scale (VA) and OTA jobs as an app runs them: QNBleApi's call → ScaleVAManagerService →
 * stand-in VA scale → broadcasts → ScaleEventReceiver / DataEventReceiver (registered by
 * setDataListener) → the app's QNUserScaleDataListener, and for OTA the app's QNBleOTAListener.
 * Then the rules the jobs rest on at the QNBleApi level.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiUserScaleJobsTest {

    private static final String MAC = "C4:A9:B8:20:0A:41";
    /**
     * Codes compared with the QNResultCallback answers: 0 for an accepted job, and the two refusal
     * codes the rule tests expect.
     */
    private static final int OK = 0;
    private static final int ERROR_DEVICE_TYPE = 2002;
    private static final int ERROR_USER_SECRET = 2010;

    private Application app;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    private VaScaleStandIn scale;
    /**
     * Built once in setUp and used by every job except the ordinary-scale OTA refusal.
     */
    private QNBleDevice device;
    /** what the job calls answered through their QNResultCallback, in order */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * JUnit creates a new test instance for each test method, so these recorders and codes start
     * empty each time.
     */
    private final Listener listener = new Listener();
    private final OtaRecorder ota = new OtaRecorder();

    /** what the app's data listener is told */
    private static class Listener implements QNUserScaleDataListener {
        /**
         * Scale event codes in arrival order; tests compare the whole list, so an extra or
         * reordered event fails them.
         */
        final List<Integer> events = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        final List<Double> unsteady = new ArrayList<>();
        final List<QNScaleData> data = new ArrayList<>();
        /**
         * Stays null until registerUserComplete fires, so it also shows whether a registration
         * happened.
         */
        QNUser registered;

        @Override public void registerUserComplete(QNBleDevice d, QNUser user) { registered = user; }
        @Override public void onGetUnsteadyWeight(QNBleDevice d, double weight) { unsteady.add(weight); }
        @Override public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) { data.add(scaleData); }
        /**
         * No test checks these callbacks, so they record nothing.
         */
        @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { }
        @Override public void onGetElectric(QNBleDevice d, int electric) { }
        @Override public void onScaleStateChange(QNBleDevice d, int status) { states.add(status); }
        @Override public void onScaleEventChange(QNBleDevice d, int scaleEvent) { events.add(scaleEvent); }
        @Override public void onGetBatteryLevel(QNBleDevice d, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetBleVer(QNBleDevice d, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }
    }

    /** what the app's OTA listener is told, as "call mac [values]" */
    private static class OtaRecorder implements QNBleOTAListener {
        /**
         * One string per callback in call order, so a test can assert the full OTA sequence with a
         * single list.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onOTAStart(QNBleDevice d) { calls.add("start " + d.getMac()); }
        @Override public void onOTAUpgrading(QNBleDevice d) { calls.add("upgrading"); }
        @Override public void onOTACompleted(QNBleDevice d) { calls.add("completed"); }
        @Override public void onOTAFailed(QNBleDevice d, int errorCode) { calls.add("failed " + errorCode); }
        /**
         * Recorded as "progress step n", e.g. "33 step 1" for the first of three blocks.
         */
        @Override public void onOTAProgress(QNBleDevice d, int progress, int step) { calls.add(progress + " step " + step); }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = StandInDevice.prepareHost(app);
        // The init file's model list, set directly as a passed initSdk leaves it: it authorises
        // the VA scale's model 0A41 and the ordinary scale's 0001 (both method 3).
        FileDataCache.models = new ArrayList<>(Arrays.asList(new FileData.ModelsBean("VA Scale", "0A41", 3),
                new FileData.ModelsBean("Scale", "0001", 3)));
        // Called after the model list is set, so buildDevice below finds 0A41 authorised.
        api = QNBleApiTestSupport.initializedApi(app);
        scale = new VaScaleStandIn(MAC);
        BluetoothDevice bluetoothDevice = scale.install(adapter, "QN-Scale");
        device = api.buildDevice(bluetoothDevice, -60, scale.scanRecord(0x0A, 0x41), (code, msg) -> codes.add(code));
        api.setDataListener(listener);
        api.setQNBleOTAListener(ota);
        // The delete list lives in a singleton; clearing it keeps one test's pending deletes out
        // of the next, and the delete-list test checks it ends null again.
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
    }

    @After
    public void tearDown() {
        // Ends the link held by the shared VA service, then idles so the disconnect broadcasts run
        // while the listeners are still set.
        ScaleVAManagerService.getInstance(app).stopConnect();
        idle();
        // A static flag reset so an OTA test cannot carry its state into the next test.
        OtaEventUtil.isInOta = false;
        api.setDataListener(null);
        api.setQNBleOTAListener(null);
        // The model list is static; emptying it keeps this test's authorised models out of other
        // test classes.
        FileDataCache.models = new ArrayList<>();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a 168 cm man of 30, with his place (index) and secret on the scale */
    private QNUser user(int index, int secret) {
        Calendar birthday = Calendar.getInstance();
        // Thirty years back and then one day more, so the birthday has passed and the age is 30
        // whatever today's date is.
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_YEAR, -1);
        // Index 0 is used for a user with no place yet, as the registration tests do; the build
        // callback is ignored.
        return api.buildUser("u" + index, 168, "male", birthday.getTime(), 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, index, secret, (code, msg) -> { });
    }

    private static QNUserScaleConfig config(QNUser curUser) {
        // Only the current user is set; each test switches on the options it needs.
        QNUserScaleConfig config = new QNUserScaleConfig();
        config.setCurUser(curUser);
        return config;
    }

    private void connect(QNUserScaleConfig config) {
        api.connectUserScaleDevice(device, config, (code, msg) -> codes.add(code));
        // Idling lets the whole handshake and its broadcasts finish before the caller asserts.
        idle();
    }

    private static VaScaleStandIn.User tableUser(int key, int height) {
        VaScaleStandIn.User user = new VaScaleStandIn.User();
        user.key = key;
        user.height = height;
        return user;
    }

    /** connected as the known user 1 (secret 11), so the follow-up jobs run on a ready link */
    private void connectAsUser1() {
        // Place 1 holds key 11, matching user(1, 11), so the connect is a visit rather than a
        // registration.
        scale.users.put(1, tableUser(11, 168));
        connect(config(user(1, 11)));
        // The connect's own code and events are cleared so the follow-up job's answers stand
        // alone.
        codes.clear();
        listener.events.clear();
    }

    private static double item(QNScaleData data, int type) {
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        // Failing here keeps a missing item from passing as 0.
        throw new AssertionError("no item " + type);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void connectRegistersANewUserWithItsOptionsAndDeliversTheMeasurement() {
        QNUserScaleConfig config = config(user(0, 1234));
        // Registration with index 0 leaves the choice of place to the scale.
        config.setRegist(true);
        config.setBuzzerMode(QNBuzzerMode.CLOSE);
        config.setLongTimeValid(true);
        config.setBabyCarryingModel(true);

        connect(config);

        assertEquals(Arrays.asList(OK), codes);
        // register success (4); the scale gave the first free place of an empty table
        assertEquals(Arrays.asList(4), listener.events);
        assertEquals(1, listener.registered.getIndex());
        VaScaleStandIn.User registered = scale.users.get(1);
        assertEquals(1234, registered.key);
        // long-time 0x02 | baby 0x04 = 0x06
        assertEquals(0x06, registered.config);
        assertEquals(VACmdConst.BUZZER_DISABLE, scale.buzzer);

        scale.measureEight(81.2, 1704164645L, new double[]{312.4, 318.0, 24.6, 280.2, 276.8},
                new double[]{290.1, 295.5, 21.3, 260.7, 255.0});
        idle();

        // A single unsteady reading carrying the measured weight before the final data.
        assertEquals(Arrays.asList(81.2), listener.unsteady);
        // real time (6), fat measuring (7), completed (9)
        assertEquals(Arrays.asList(6, 7, 9), listener.states);
        assertEquals(1, listener.data.size());
        assertEquals(81.2, item(listener.data.get(0), QNIndicator.TYPE_WEIGHT), 1e-9);
        // 81.2 / 1.68² = 81.2 / 2.8224 = 28.77, to one decimal 28.8
        assertEquals(28.8, item(listener.data.get(0), QNIndicator.TYPE_BMI), 1e-9);
    }

    @Test
    public void connectVisitsAKnownUserAndSyncsTheChangedBody() {
        scale.users.put(3, tableUser(77, 160));
        QNUserScaleConfig config = config(user(3, 77));
        // With change set, the app's 168 cm is written over the 160 cm in the scale's table.
        config.setChange(true);

        connect(config);

        assertEquals(Arrays.asList(OK), codes);
        // visit success (6), then user info synced (10)
        assertEquals(Arrays.asList(6, 10), listener.events);
        assertEquals(168, scale.users.get(3).height);
    }

    @Test
    public void switchUserScaleUserVisitsTheOtherUser() {
        scale.users.put(3, tableUser(33, 160));
        connectAsUser1();

        // User 3's key 33 matches the table entry, so this is a visit.
        api.switchUserScaleUser(user(3, 33), (code, msg) -> codes.add(code));
        idle();

        assertEquals(Arrays.asList(OK), codes);
        // a known user is visited (6); a switch asks for no sync, so the scale keeps its height
        assertEquals(Arrays.asList(6), listener.events);
        assertEquals(160, scale.users.get(3).height);
    }

    @Test
    public void aSwitchedUserOwnsTheRegistrationAndTheMeasurement() {
        connectAsUser1();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        QNUser woman = api.buildUser("w", 160, "female", birthday.getTime(), 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, 0, 66, (code, msg) -> { });

        api.switchUserScaleUser(woman, (code, msg) -> codes.add(code));
        idle();
        scale.measureTN(55.0, 1704164645L, 500, 480, 0);
        idle();

        assertEquals(Arrays.asList(OK), codes);
        // register success (4): the woman, in the first free place 2
        assertEquals(Arrays.asList(4), listener.events);
        // The same QNUser object comes back, and the next line shows its index was written in
        // place.
        assertSame(woman, listener.registered);
        assertEquals(2, woman.getIndex());
        // her stand weight (1.37 * 160 - 110) * 0.45 = 49.14, not the 168 cm man's (168 - 80) * 0.7 = 61.6
        assertEquals(49.14, item(listener.data.get(0), QNIndicator.TYPE_STAND_WEIGHT_INDEX), 1e-4);
        // The OTA backup user follows the switch to the new user at place 2.
        assertEquals(2, api.getOtaBackUpUser().getUserIndex());
    }

    @Test
    public void deleteScaleUsersRemovesThemFromTheScale() {
        scale.users.put(3, tableUser(33, 165));
        scale.users.put(4, tableUser(44, 180));
        connectAsUser1();

        // Places 3 and 4 go, leaving only user 1, who is connected.
        api.deleteScaleUsers(Arrays.asList(3, 4), (code, msg) -> codes.add(code));
        idle();

        assertEquals(Arrays.asList(OK), codes);
        // delete success (8)
        assertEquals(Arrays.asList(8), listener.events);
        assertEquals(Arrays.asList(1), new ArrayList<>(scale.users.keySet()));
    }

    @Test
    public void updateUserScaleIdentifyWeightIsStoredForTheUser() {
        connectAsUser1();

        api.updateUserScaleIdentifyWeight(62.35, (code, msg) -> codes.add(code));
        idle();

        assertEquals(Arrays.asList(OK), codes);
        // identify weight set (12)
        assertEquals(Arrays.asList(12), listener.events);
        // The weight is kept on the connected user's entry, place 1.
        assertEquals(62.35, scale.users.get(1).identifyWeight, 1e-9);
    }

    @Test
    public void setFatMeasurementSwitchClosesFatMeasurementForGood() {
        connectAsUser1();

        api.setFatMeasurementSwitch(false, true, (code, msg) -> codes.add(code));
        idle();

        assertEquals(Arrays.asList(OK), codes);
        // config set (14)
        assertEquals(Arrays.asList(14), listener.events);
        // closed fat 0x01 | long-time 0x02 = 0x03
        assertEquals(0x03, scale.users.get(1).config);
    }

    @Test
    public void setBabyCarryingModelSwitchTurnsBabyMeasurementOn() {
        connectAsUser1();

        api.setBabyCarryingModelSwitch(true, (code, msg) -> codes.add(code));
        idle();

        assertEquals(Arrays.asList(OK), codes);
        assertEquals(Arrays.asList(14), listener.events);
        // Only the baby bit is set, since user 1's table entry was created without config flags.
        assertEquals(VACmdConst.CONFIG_BABY_MEASURE, scale.users.get(1).config);
    }

    @Test
    public void applyOtaSendsTheImageAndTellsTheOtaListener() {
        connectAsUser1();
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            // Varying bytes (11, 48, 85, ...) make the array comparison check both content and
            // order.
            image[i] = (byte) (i * 37 + 11);
        }

        api.applyOta(image, (code, msg) -> codes.add(code));
        idle();

        assertEquals(Arrays.asList(OK), codes);
        // 40 bytes in blocks of 15: 15, 15, 10 -> 1*100/3 = 33, 2*100/3 = 66, 3*100/3 = 100 (step 1
        // FIRST), then the scale's check, 100 (step 2 SECOND)
        assertEquals(Arrays.asList("start " + MAC, "33 step 1", "66 step 1", "100 step 1", "upgrading",
                "100 step 2", "completed"), ota.calls);
        assertArrayEquals(image, scale.firmware);
        // the scale is in OTA (state 15), for model 0A41
        assertEquals(Arrays.asList(15), listener.states);
        // what the app keeps to reconnect after the update
        assertEquals(MAC, api.getOtaBackUpBleScale().getMac());
        assertEquals(1, api.getOtaBackUpUser().getUserIndex());
        assertEquals(11, api.getOtaBackUpUser().getUserKey());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theDeleteListIsEveryPlaceTheUserListDoesNotHold() {
        for (int i = 1; i <= 4; i++) {
            // Places 1 to 4 hold keys 11 to 14, so places 1 and 3 match the app's user list.
            scale.users.put(i, tableUser(10 + i, 160 + i));
        }
        QNUserScaleConfig config = config(user(0, 4321));
        config.setRegist(true);
        // the app still knows places 1 and 3: 2, 4, 5, 6, 7, 8 are to go
        config.setUserlist(Arrays.asList(user(1, 11), user(3, 13)));

        connect(config);

        assertEquals(Arrays.asList(OK), codes);
        // delete success (8), then register success (4) in the lowest freed place, 2
        assertEquals(Arrays.asList(8, 4), listener.events);
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(scale.users.keySet()));
        assertEquals(4321, scale.users.get(2).key);
        assertEquals(2, listener.registered.getIndex());
        // The delete list is used up by this connect and cleared afterwards.
        assertNull(WspUserDeleteConfig.getInstance().getDeleteUser());
    }

    @Test
    public void buzzerModesMapToTheScaleSetting() {
        scale.users.put(1, tableUser(11, 168));
        int[] seen = new int[3];
        // Order matters: DEFAULT sends nothing, so it reads whatever the previous connect (CLOSE)
        // left.
        QNBuzzerMode[] modes = {QNBuzzerMode.CLOSE, QNBuzzerMode.DEFAULT, QNBuzzerMode.OPEN};
        for (int i = 0; i < modes.length; i++) {
            QNUserScaleConfig config = config(user(1, 11));
            config.setBuzzerMode(modes[i]);
            // Each pass reconnects the same device as user 1; the codes gather one OK per pass.
            connect(config);
            seen[i] = scale.buzzer;
        }

        // CLOSE -> DISABLE (2); DEFAULT sends no setting, the scale keeps DISABLE (2); OPEN -> ENABLE (1)
        assertArrayEquals(new int[]{VACmdConst.BUZZER_DISABLE, VACmdConst.BUZZER_DISABLE, VACmdConst.BUZZER_ENABLE}, seen);
        assertEquals(Arrays.asList(OK, OK, OK), codes);
    }

    @Test
    public void otaIsRefusedForADeviceThatIsNotAVaScale() {
        // A scale with model 0001, the second entry in setUp's model list, so buildDevice accepts
        // it.
        OrdinaryScaleStandIn ordinary = new OrdinaryScaleStandIn("C4:7B:20:00:00:01", 0x01, true, false, false, 85);
        BluetoothDevice bluetoothDevice = ordinary.install(adapter, "QN-Scale");
        QNBleDevice ordinaryDevice = api.buildDevice(bluetoothDevice, -60, ordinary.scanRecord(0x00, 0x01), (code, msg) -> codes.add(code));
        assertNotNull(ordinaryDevice);
        // An ordinary connect, answered OK straight away without idling.
        api.connectDevice(ordinaryDevice, user(0, 0), (code, msg) -> codes.add(code));

        // Refused before anything is sent, so the OTA listener hears nothing.
        api.applyOta(new byte[40], (code, msg) -> codes.add(code));
        idle();

        // connected (0), OTA refused: ERROR_DEVICE_TYPE (2002)
        assertEquals(Arrays.asList(OK, ERROR_DEVICE_TYPE), codes);
        assertTrue(ota.calls.isEmpty());
    }

    @Test
    public void aRefusedBlockEndsInOnOTAFailed() {
        connectAsUser1();
        scale.refuseBlock = 1;

        api.applyOta(new byte[40], (code, msg) -> codes.add(code));
        idle();

        // block 0 taken (33 %), block 1 refused
        assertEquals(Arrays.asList("start " + MAC, "33 step 1", "failed " + VACmdConst.OTA_ERROR_BLOCK), ota.calls);
        assertNull(scale.firmware);
    }

    @Test
    public void aRegistrationWithoutASecretIsRefused() {
        QNUserScaleConfig config = config(user(0, 0));
        config.setRegist(true);

        // The refusal comes from the secret check in the call itself, before any scale traffic, so
        // events and table stay empty.
        connect(config);

        // a secret must be 1..9999: ERROR_USER_SECRET (2010), and nothing reaches the scale
        assertEquals(Arrays.asList(ERROR_USER_SECRET), codes);
        assertTrue(scale.users.isEmpty());
        assertTrue(listener.events.isEmpty());
    }
}
