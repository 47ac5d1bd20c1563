/*
 * Runs each WSP job end to end. A static start or command method on ScaleWspBleService or
 * ScaleNewWspService drives the WspScaleStandIn, the service answers with local broadcasts, and
 * ScaleEventReceiver and DataEventReceiver turn those broadcasts into calls on a recording
 * Listener. A third receiver keeps every broadcast in order, so the tests check both the raw
 * broadcasts and what the app hears. connect must run before any command, and idle advances the
 * main looper so that replies and delayed steps land before the assertions. setUp clears the
 * shared delete config, and tearDown destroys any service that was started.
 */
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.standin.WspScaleStandIn;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNWspScaleDataListener;
import com.yolanda.health.qnblesdk.constant.QNIndicator;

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
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The WSP jobs, each through ScaleWspBleService (or ScaleNewWspService) against the stand-in WSP
 * scale, ending in the broadcast that ScaleEventReceiver or DataEventReceiver turns into a
 * listener call; both receivers are registered as QNBleApi registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class WspScaleServiceTest {

    private static final String MAC = "C4:DD:57:A1:B2:C3";
    /**
     * Prefix shared by the scale's broadcast actions and by their extra keys.
     */
    private static final String P = "com.dravanex.scale.constant.";
    private static final String CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    private static final String REGISTER = P + "BROADCAST_GET_USER_REGISTER_DATA";
    private static final String VISIT = P + "BROADCAST_GET_USER_VISIT_DATA";
    private static final String DELETE = P + "BROADCAST_GET_USER_DELETE_DATA";
    private static final String DEFINED_DELETE = P + "BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    private static final String SYNC_USER = P + "BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    private static final String RESET = P + "BROADCAST_GET_WSP_RESET_RESULT";
    private static final String IDENTIFY_WEIGHT = P + "BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT";
    private static final String FAT_SWITCH = P + "BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT";
    private static final String REAL_TIME_DATA = P + "BROADCAST_GET_REAL_TIME_DATA";
    private static final String STORE_DATA = P + "BROADCAST_GET_STORE_DATA";

    private Application app;
    private WspScaleStandIn scale;
    /**
     * Wildcard type so one field can hold either service; it stays null until connect runs, which
     * tearDown checks.
     */
    private ServiceController<? extends ScaleWspBleService> service;
    /** every broadcast the service sends, in order */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Listener listener = new Listener();

    /** what the app is told */
    private static class Listener implements QNWspScaleDataListener {
        /**
         * Codes from onScaleEventChange, in arrival order.
         */
        final List<Integer> events = new ArrayList<>();
        /**
         * Each QNScaleData from onGetScaleData; weight() requires exactly one.
         */
        final List<QNScaleData> data = new ArrayList<>();
        QNUser registered;
        /**
         * Boxed so that null shows wspRestoreFactorySettings never came, as distinct from a false
         * result.
         */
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

        /**
         * Fails unless exactly one reading arrived, then returns the value of the first
         * weight-type item in it; a reading without a weight item is an assertion error.
         */
        double weight() {
            assertEquals(1, data.size());
            for (QNScaleItemData item : data.get(0).getAllItem()) {
                if (item.getType() == QNIndicator.TYPE_WEIGHT) {
                    return item.getValue();
                }
            }
            throw new AssertionError("no weight item");
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the host LE support, the three permissions and an enabled adapter before any
        // service starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        scale = new WspScaleStandIn(MAC);
        scale.install();

        // the actions ScaleEventReceiver and DataEventReceiver turn into listener calls
        IntentFilter filter = new IntentFilter();
        // The recorder hears all eleven actions, including the data actions the event receiver
        // leaves out, so that events(), last() and measured() can read any of them.
        for (String action : new String[]{CONNECTION_STATE, REGISTER, VISIT, DELETE, DEFINED_DELETE, SYNC_USER,
                RESET, IDENTIFY_WEIGHT, FAT_SWITCH, REAL_TIME_DATA, STORE_DATA}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The pending-delete list lives in a singleton, so clearing it stops a list set by another
        // test from going out as deletions on the next connect.
        WspUserDeleteConfig.getInstance().setDeleteUser(null);

        QNBleDevice device = new QNBleDevice().updateModel("0A41", MAC);
        QNUser user = new QNUser().buildUser("u1", 176, "male", new Date(0), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
        // The event receiver gets the nine non-data actions, while real-time and stored data go
        // only to DataEventReceiver; both receivers hear connection states, and both share one
        // listener.
        IntentFilter eventFilter = new IntentFilter();
        for (String action : new String[]{CONNECTION_STATE, REGISTER, VISIT, DELETE, DEFINED_DELETE, SYNC_USER,
                RESET, IDENTIFY_WEIGHT, FAT_SWITCH}) {
            eventFilter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new ScaleEventReceiver(device, user, listener), eventFilter);
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction(CONNECTION_STATE);
        dataFilter.addAction(REAL_TIME_DATA);
        dataFilter.addAction(STORE_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(new DataEventReceiver(device, user, listener), dataFilter);
    }

    @After
    public void tearDown() {
        // service stays null in tests that never connect.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Every test uses this MAC with algorithm 1; only the category changes.
     */
    private BleScale bleScale(int category) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(category);
        bleScale.setAlgorithm(1);
        return bleScale;
    }

    /**
     * Tests pass -1 with a key for a user the scale registers, a stored index with its key for a
     * visit, and -1 with -1 for a visitor or a Wi-Fi connection.
     */
    private BleUser bleUser(int index, int key) {
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setGender(BleUser.GENDER_MALE);
        user.setHeight(176);
        Calendar birthday = Calendar.getInstance();
        // Calendar months count from 0, so MAY is 4 here, while the record kept by the scale reads
        // 5, as changesTheUserDataOnTheScale checks.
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
            // start must report true, but the service is not running yet after it returns.
            assertTrue(ScaleNewWspService.start(app, bleScale, user));
        } else {
            assertTrue(ScaleWspBleService.start(app, bleScale, user));
        }
        // Robolectric records started services without running them, so the recorded intent is
        // taken and the chosen class is built, created and given one start command by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        service = newWsp ? Robolectric.buildService(ScaleNewWspService.class, intent).create().startCommand(0, 1)
                : Robolectric.buildService(ScaleWspBleService.class, intent).create().startCommand(0, 1);
        // Lets the connection and its first exchanges finish before the caller looks at anything.
        idle();
    }

    private void idle() {
        // Twenty steps of 100 ms advance the main looper by two seconds in all, running both
        // posted work and delayed steps that fall due within that time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** the user-event broadcasts, in order, without connection states and data */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            if (!action.equals(CONNECTION_STATE) && !action.equals(REAL_TIME_DATA) && !action.equals(STORE_DATA)) {
                events.add(action);
            }
        }
        return events;
    }

    /**
     * Returns the latest broadcast with this action and fails if none came; it also checks that
     * the broadcast names this test's scale in its device-address extra.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        assertNotNull("no " + action, found);
        assertEquals(MAC, found.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        return found;
    }

    private ScaleMeasuredBean measured() {
        // The parcel comes from the most recent real-time broadcast and is read through last, so
        // its address is checked too.
        return last(REAL_TIME_DATA).getParcelableExtra(P + "EXTRA_MEASURED_DATA");
    }

    private List<Integer> connectionStates() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CONNECTION_STATE)) {
                // -99 marks a broadcast that carried no state extra.
                states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -99));
            }
        }
        return states;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void registersANewUserAndMeasuresIt() {
        // Slot 1 is taken, so the new user cannot get it.
        scale.addUser(1, 1111);
        scale.stepOn(72.35, 512.3);

        // Index -1 with key 4321 makes the service register a new user before visiting.
        connect(bleScale(131), bleUser(-1, 4321), false);

        // the stand-in gives the first free slot, 2, and keeps the consent code
        assertEquals(4321, scale.getUser(2).consentCode);
        UserRegisterResult registered = last(REGISTER).getParcelableExtra(P + "EXTRA_USER_REGISTER_DATA");
        assertTrue(registered.isSuccess());
        assertEquals(2, registered.getUserIndex());
        // Register and then visit, with no other user event.
        assertEquals(Arrays.asList(REGISTER, VISIT), events());
        // the app hears: 4 registered (with the index the scale gave), 6 visited, then the weighing
        assertEquals(Arrays.asList(4, 6), listener.events);
        assertEquals(2, listener.registered.getIndex());
        // The tolerance is tight because the 0.005 kg steps give back 72.35 with only float error.
        assertEquals(72.35, listener.weight(), 1e-9);
        // 72.35 kg = 14470 × 0.005 kg on the air; 512.3 ohm goes as 5123 tenths and comes back whole: 512
        ScaleMeasuredBean bean = measured();
        assertEquals(72.35, bean.getData().getWeight(), 1e-9);
        assertEquals(512, bean.getData().getResistance50());
        assertEquals(2, bean.getUser().getUserIndex());
    }

    @Test
    public void visitsAKnownUserOnTheNewWspScale() {
        scale.addUser(3, 2468);
        scale.stepOn(58.6, 480.0);

        // true makes connect use ScaleNewWspService, here with a category 132 scale.
        connect(bleScale(132), bleUser(3, 2468), true);

        // Index 3 is already stored, so there is no register event, only the visit.
        assertEquals(Arrays.asList(6), listener.events);
        // 58.6 kg = 11720 × 0.005 kg
        assertEquals(58.6, listener.weight(), 1e-9);
        assertEquals(3, measured().getUser().getUserIndex());
    }

    @Test
    public void visitorIsMeasuredWithoutAnIndex() {
        scale.stepOn(81.2, 430.0);
        BleUser visitor = bleUser(-1, -1);
        visitor.setVisitorMode(true);

        connect(bleScale(131), visitor, false);

        assertEquals(Arrays.asList(6), listener.events);
        // 81.2 kg = 16240 × 0.005 kg, sent for the unknown user 255 and taken as the visitor's
        assertEquals(81.2, listener.weight(), 1e-9);
        // Visitor mode stores nothing, so the scale's user list stays empty after the weighing.
        assertTrue(scale.getUsers().isEmpty());
    }

    @Test
    public void changesTheUserDataOnTheScale() {
        scale.addUser(5, 1357);
        BleUser user = bleUser(5, 1357);
        // Makes the service write gender, height, birthday and algorithm to slot 5 as well as
        // visit it.
        user.setNeedSyncUserInfo(true);

        connect(bleScale(131), user, false);

        WspScaleStandIn.User onScale = scale.getUser(5);
        // SIG gender 0 is male; 176 cm; born 1990-05-17; algorithm 3
        assertEquals(Integer.valueOf(0), onScale.gender);
        assertEquals(Integer.valueOf(176), onScale.heightCm);
        assertEquals(Arrays.asList(1990, 5, 17), Arrays.asList(onScale.birthday[0], onScale.birthday[1], onScale.birthday[2]));
        assertEquals(Integer.valueOf(3), onScale.algorithm);
        // the writes are taken before the consent answer comes back, so the two may come in either order
        assertEquals(2, events().size());
        // Exactly two events, and no register.
        assertTrue(events().containsAll(Arrays.asList(VISIT, SYNC_USER)));
        // 6 visited and 10 user data changed, in either order
        assertTrue(listener.events.containsAll(Arrays.asList(6, 10)));
        Intent synced = last(SYNC_USER);
        // The default is false, so a missing extra fails the check and cannot pass as true.
        assertTrue(synced.getBooleanExtra(P + "EXTRA_ON_SYNC_USER_RESULT", false));
        assertEquals(5, synced.getIntExtra(P + "EXTRA_ON_SYNC_USER_INDEX", -1));
    }

    @Test
    public void setsTheScalesWifi() {
        // The access point the scale can join with exactly these credentials.
        scale.addAccessPoint("home-net", "s3cret-pass");
        BleScale bleScale = bleScale(131);
        WSPWiFIInfo wifi = new WSPWiFIInfo();
        wifi.setWifiName("home-net");
        wifi.setWifiPassword("s3cret-pass");
        wifi.setServerUrl("http://localhost:9/data");
        wifi.setFotaUrl("http://localhost:9/firmware/ota");
        wifi.setEncryptionKey("0123456789abcdef");
        bleScale.setWspWiFIInfo(wifi);

        // A user with -1 and -1, so this connection does the Wi-Fi job.
        connect(bleScale, bleUser(-1, -1), false);

        assertEquals("home-net", scale.getJoinedSsid());
        // 31 bytes go in two pieces (16 + 15) and are put together again
        assertEquals("http://localhost:9/firmware/ota", scale.getWifiField(WSPBleConst.WIFI_FIELD_FOTA_URL));
        // 20 setting Wi-Fi, then 22 set: ScaleEventReceiver's events 1 and 2
        List<Integer> states = connectionStates();
        // Only the last two states are checked, because the connection states from before the
        // Wi-Fi step come first.
        assertEquals(Arrays.asList(20, 22), states.subList(states.size() - 2, states.size()));
        assertEquals(Arrays.asList(1, 2), listener.events);
    }

    @Test
    public void aWifiTheScaleCannotJoinFails() {
        scale.addAccessPoint("home-net", "s3cret-pass");
        BleScale bleScale = bleScale(131);
        WSPWiFIInfo wifi = new WSPWiFIInfo();
        wifi.setWifiName("home-net");
        wifi.setWifiPassword("wrong-pass");
        // This password does not match the access point added above, so the join must fail.
        bleScale.setWspWiFIInfo(wifi);

        connect(bleScale, bleUser(-1, -1), false);

        assertNull(scale.getJoinedSsid());
        // 21: event 3, Wi-Fi failed
        List<Integer> states = connectionStates();
        assertEquals(Arrays.asList(20, 21), states.subList(states.size() - 2, states.size()));
        assertEquals(Arrays.asList(1, 3), listener.events);
    }

    @Test
    public void deletesUsersRestoresAndSetsTheScale() {
        scale.addUser(2, 1000);
        scale.addUser(4, 2000);
        connect(bleScale(131), bleUser(2, 1000), false);
        // Cleared so the checks below see only what the commands cause, and nothing from connect.
        broadcasts.clear();
        listener.events.clear();

        // Each static command returns true while a service is connected, and idle then lets the
        // reply arrive.
        assertTrue(ScaleWspBleService.identifyWeight(app, 64.5));
        idle();
        // 64.5 kg = 12900 × 0.005 kg, kept for the consented user 2
        assertEquals(64.5, scale.getUser(2).identifyWeight, 1e-9);
        assertTrue(last(IDENTIFY_WEIGHT).getBooleanExtra(P + "EXTRA_UPDATE_IDENTIFY_WEIGHT", false));

        // With false as the first argument, the scale ends with fat measurement off.
        assertTrue(ScaleWspBleService.setFatMeasurementSwitch(app, false, true));
        idle();
        assertFalse(scale.isFatMeasurement());
        assertTrue(last(FAT_SWITCH).getBooleanExtra(P + "EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", false));

        // Removes slot 4 only, by index.
        assertTrue(ScaleNewWspService.deleteUser(app, Arrays.asList(4)));
        idle();
        assertNull(scale.getUser(4));
        UserDefinedDeleteResult deleted = last(DEFINED_DELETE).getParcelableExtra(P + "EXTRA_USER_DEFINED_DELETE_DATA");
        assertTrue(deleted.isDeleteSuccess());

        // Reset clears every stored user, slot 2 included.
        assertTrue(ScaleWspBleService.reset(app));
        idle();
        assertTrue(scale.getUsers().isEmpty());
        assertTrue(last(RESET).getBooleanExtra(P + "EXTRA_GET_WSP_RESET_RESULT", false));
        // One broadcast per command, in call order.
        assertEquals(Arrays.asList(IDENTIFY_WEIGHT, FAT_SWITCH, DEFINED_DELETE, RESET), events());
        // 12 identify weight set, 14 fat switch set, 8 deleted; the reset reaches wspRestoreFactorySettings
        assertEquals(Arrays.asList(12, 14, 8), listener.events);
        assertEquals(Boolean.TRUE, listener.reset);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aWrongConsentCodeIsRefused() {
        scale.addUser(3, 2468);
        scale.stepOn(58.6, 480.0);

        // Slot 3 holds 2468, so key 1234 does not match.
        connect(bleScale(131), bleUser(3, 1234), false);

        // 5 = user not authorised: event 7, and the scale sends no record for a user it did not consent to
        UserVisitResult visited = last(VISIT).getParcelableExtra(P + "EXTRA_USER_VISIT_DATA");
        assertEquals(WSPBleConst.UCP_RESULT_USER_NOT_AUTHORIZED, visited.getVisitResult());
        assertEquals(Arrays.asList(7), listener.events);
        assertTrue(listener.data.isEmpty());
    }

    @Test
    public void aWrongConsentCodeBlocksTheUserData() {
        scale.addUser(5, 1357);
        // One off from the stored 1357.
        BleUser user = bleUser(5, 1358);
        user.setNeedSyncUserInfo(true);

        // With the wrong key, both the visit and the user-data write meet a refusal, so height
        // stays unset on the scale.
        connect(bleScale(131), user, false);

        // the scale refuses the user data: the sync ends as failed (11) beside the failed visit (7),
        // in either order
        assertNull(scale.getUser(5).heightCm);
        assertEquals(2, events().size());
        assertTrue(events().containsAll(Arrays.asList(VISIT, SYNC_USER)));
        // The default is true, so a missing extra fails the check and cannot pass as false.
        assertFalse(last(SYNC_USER).getBooleanExtra(P + "EXTRA_ON_SYNC_USER_RESULT", true));
        assertEquals(2, listener.events.size());
        assertTrue(listener.events.containsAll(Arrays.asList(7, 11)));
    }

    @Test
    public void deletingAUserThatIsNotThereFails() {
        scale.addUser(2, 1000);
        connect(bleScale(131), bleUser(2, 1000), false);
        broadcasts.clear();
        listener.events.clear();

        // Slot 6 was never added, yet the command itself is still accepted.
        assertTrue(ScaleWspBleService.deleteUser(app, Arrays.asList(6)));
        idle();

        // event 9: delete failed; user 2 stays
        UserDefinedDeleteResult deleted = last(DEFINED_DELETE).getParcelableExtra(P + "EXTRA_USER_DEFINED_DELETE_DATA");
        assertFalse(deleted.isDeleteSuccess());
        assertEquals(Arrays.asList(9), listener.events);
        assertNotNull(scale.getUser(2));
    }

    @Test
    public void pendingDeletionsGoOutBeforeRegistering() {
        scale.addUser(1, 1111);
        scale.addUser(2, 2222);
        VisitUser gone = new VisitUser();
        gone.setUserIndex(1);
        // Queues slot 1 for deletion before connect, through the same singleton that setUp clears.
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>(Arrays.asList(gone)));

        connect(bleScale(131), bleUser(-1, 4321), false);

        // slot 1 is freed first, so the new user gets it
        UserRegisterResult registered = last(REGISTER).getParcelableExtra(P + "EXTRA_USER_REGISTER_DATA");
        assertEquals(1, registered.getUserIndex());
        assertEquals(Arrays.asList(DEFINED_DELETE, REGISTER, VISIT), events());
        assertEquals(Arrays.asList(8, 4, 6), listener.events);
        // After the connect the queue is null again, so a later connect sends no deletion.
        assertNull(WspUserDeleteConfig.getInstance().getDeleteUser());
    }

    @Test
    public void commandsNeedAConnectedScale() {
        // No connect has run, so there is no service and both commands return false; tearDown then
        // has nothing to destroy.
        assertFalse(ScaleWspBleService.reset(app));
        assertFalse(ScaleWspBleService.identifyWeight(app, 60));
    }
}
