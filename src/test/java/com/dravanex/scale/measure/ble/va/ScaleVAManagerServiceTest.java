/*
 * Drives the ScaleVAManagerService singleton against a VaScaleStandIn whose user table, buzzer,
 * firmware and frame handling the tests read and change directly. Each job is checked at both
 * ends: the public call's boolean return and the local broadcasts recorded by one receiver. It is
 * also checked on the scale side: the users map, the config bits and the stored firmware. OTA
 * progress goes through an OtaListener that records events as strings, so a whole sequence is
 * compared at once. The manager, WspUserDeleteConfig and OtaEventUtil.isInOta are shared
 * process-wide, so setUp and tearDown reset them around every test.
 */
package com.dravanex.scale.measure.ble.va;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.VACmdConst;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.standin.VaScaleStandIn;
import com.qn.stubs.StandInDevice;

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
import java.util.UUID;

/**
 * The VA jobs from the manager's call through the stand-in scale to the broadcasts the receivers
 * read, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleVAManagerServiceTest {

    private static final String MAC = "C4:A9:B8:00:0A:41";

    private Application app;
    /**
     * The scale's users map, keyed by slot index, starts empty in each test; tests fill it before
     * connecting when they need existing users.
     */
    private VaScaleStandIn scale;
    private ScaleVAManagerService manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each OTA callback as one string: "start" with the address, "upgrading", "percent step",
     * "fail code" or "end".
     */
    private final List<String> otaEvents = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale s) {
            otaEvents.add("start " + s.getMac());
        }

        @Override
        public void onOtaUpgrading(BleScale s) {
            otaEvents.add("upgrading");
        }

        @Override
        public void onOtaProgress(BleScale s, int percent, JieLiOtaStep step) {
            otaEvents.add(percent + " " + step);
        }

        @Override
        public void onOtaFail(BleScale s, int errorCode) {
            otaEvents.add("fail " + errorCode);
        }

        @Override
        public void onOtaEnd(BleScale s) {
            otaEvents.add("end");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        scale = new VaScaleStandIn(MAC);
        scale.install(adapter, "QN-Scale");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.dravanex.ble.BROADCAST_CONNECTION_STATE",
                DecoderConst.BROADCAST_VA_USER_REGISTER_DATA, DecoderConst.BROADCAST_VA_USER_VISIT_DATA,
                DecoderConst.BROADCAST_VA_USER_DELETE_DATA, DecoderConst.BROADCAST_ON_SYNC_USER_INFO_COMPLETE,
                DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT, DecoderConst.BROADCAST_SET_USER_SCALE_CONFIG_RESULT,
                DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT, DecoderConst.BROADCAST_GET_REAL_TIME_DATA,
                "com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The same manager instance is returned to every test, which is why tearDown always
        // disconnects it.
        manager = ScaleVAManagerService.getInstance(app);
        // Clears any pending-delete list that another test's switchUser left behind.
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
    }

    @After
    public void tearDown() {
        // stopConnect is followed by idle so the disconnect work runs now, not at the start of the
        // next test.
        manager.stopConnect();
        idle();
        // isInOta is a static flag; resetting it keeps a failed OTA here from leaving later tests
        // marked as mid-upgrade.
        OtaEventUtil.isInOta = false;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving the clock, so the
        // whole chain of frames a job triggers completes before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BleScale bleScale(boolean buzzer, boolean baby) {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(134);
        bleScale.setAlgorithm(7);
        bleScale.setVaSupportBuzzer(buzzer);
        bleScale.setVaSupportBabyMeasure(baby);
        return bleScale;
    }

    private static BleUser bleUser(int index, int key, int height) {
        BleUser user = new BleUser();
        user.setUserIndex(index);
        user.setUserKey(key);
        user.setHeight(height);
        user.setGender(1);
        user.setAlgorithm(7);
        user.setFatGrade(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // One day past the 30th birthday, so the age sent to the scale is 30, as the register test
        // checks.
        birthday.add(Calendar.DAY_OF_YEAR, -1);
        user.setBirthday(birthday.getTime());
        return user;
    }

    private static VaScaleStandIn.User tableUser(int key, int height) {
        VaScaleStandIn.User user = new VaScaleStandIn.User();
        user.key = key;
        user.height = height;
        return user;
    }

    /**
     * Connects as an existing user 1 (key 11), so the follow-up jobs run on a ready link.
     */
    private void connectAsUser1() {
        // Putting user 1 with key 11 in the table first makes the connect a visit rather than a
        // registration.
        scale.users.put(1, tableUser(11, 170));
        manager.startConnect(app, bleScale(true, true), bleUser(1, 11, 170));
        idle();
        // Connect-time broadcasts are dropped so last and connectionStates see only what the
        // following job produced.
        broadcasts.clear();
    }

    /**
     * Returns the latest broadcast with the action, and fails if there is none or if it names a
     * device other than MAC.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull("no broadcast " + action, found);
        assertEquals(MAC, found.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        return found;
    }

    private List<Integer> connectionStates() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("com.dravanex.ble.BROADCAST_CONNECTION_STATE".equals(intent.getAction())) {
                // -9 marks a connection broadcast without the state extra.
                states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -9));
            }
        }
        return states;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void connectRegistersANewUserWithItsSettingsAndBuzzer() {
        // Index -1 with no table entry makes this a new user, so connecting must register it.
        BleUser user = bleUser(-1, 1234, 168);
        VaCustomConfig config = new VaCustomConfig();
        config.setEffectDurable(true);
        user.setVaCustomConfig(config);
        VaScaleConfig scaleConfig = new VaScaleConfig();
        scaleConfig.setBuzzerSetting(Buzzer.DISABLE);
        user.setVaScaleConfig(scaleConfig);

        manager.startConnect(app, bleScale(true, false), user);
        idle();

        // connecting (2), then connected (1)
        assertEquals(Arrays.asList(2, 1), connectionStates());
        UserRegisterResult result = last(DecoderConst.BROADCAST_VA_USER_REGISTER_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_USER_REGISTER_DATA);
        assertTrue(result.isSuccess());
        // the first free slot of an empty table
        assertEquals(1, result.getUserIndex());
        // The manager writes the assigned slot back into the caller's BleUser object.
        assertEquals(1, user.getUserIndex());
        VaScaleStandIn.User registered = scale.users.get(1);
        assertEquals(1234, registered.key);
        assertEquals(168, registered.height);
        assertEquals(30, registered.age);
        // effect durable only: 0x02
        assertEquals(VACmdConst.CONFIG_EFFECT_DURABLE, registered.config);
        // The scale was built with buzzer support, so the user's disabled buzzer setting is
        // written to it during connect.
        assertEquals(VACmdConst.BUZZER_DISABLE, scale.buzzer);
    }

    @Test
    public void connectVisitsAKnownUserThenSyncsItsChangedBody() {
        scale.users.put(3, tableUser(77, 160));
        BleUser user = bleUser(3, 77, 175);
        // Height 175 against the table's 160, with the sync flag set, so a successful visit must
        // also push the new height.
        user.setNeedSyncUserInfo(true);

        manager.startConnect(app, bleScale(false, false), user);
        idle();

        UserVisitResult visit = last(DecoderConst.BROADCAST_VA_USER_VISIT_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_USER_VISIT_DATA);
        assertEquals(VACmdConst.RESULT_SUCCESS, visit.getVisitResult());
        assertTrue(last(DecoderConst.BROADCAST_ON_SYNC_USER_INFO_COMPLETE)
                .getBooleanExtra(DecoderConst.EXTRA_ON_SYNC_USER_RESULT, false));
        assertEquals(175, scale.users.get(3).height);
        // The flag is cleared on the caller's object once the sync succeeds.
        assertFalse(user.isNeedSyncUserInfo());
    }

    @Test
    public void switchingToANewUserOnAFullScaleDeletesThePendingUsersThenRegisters() {
        for (int i = 2; i <= 8; i++) {
            scale.users.put(i, tableUser(100 + i, 150 + i));
        }
        // Slots 2 to 8 plus user 1 from the connect fill all eight slots, so a new user cannot
        // register without deleting first.
        connectAsUser1();
        List<VisitUser> pending = new ArrayList<>();
        for (int index : new int[]{2, 5}) {
            VisitUser visitUser = new VisitUser();
            visitUser.setUserIndex(index);
            pending.add(visitUser);
        }
        // The pending list names slots 2 and 5; switchUser is expected to delete both before
        // registering.
        WspUserDeleteConfig.getInstance().setDeleteUser(pending);

        assertTrue(manager.switchUser(bleUser(-1, 4321, 181)));
        idle();

        UserDefinedDeleteResult deleted = last(DecoderConst.BROADCAST_VA_USER_DELETE_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_USER_DEFINED_DELETE_DATA);
        assertTrue(deleted.isDeleteSuccess());
        UserRegisterResult registered = last(DecoderConst.BROADCAST_VA_USER_REGISTER_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_USER_REGISTER_DATA);
        // slots 2 and 5 were freed; the lowest free one is taken
        assertEquals(2, registered.getUserIndex());
        assertEquals(4321, scale.users.get(2).key);
        // Slot 5 was freed but not reused, and the pending list is cleared once the deletion is
        // done.
        assertNull(scale.users.get(5));
        assertNull(WspUserDeleteConfig.getInstance().getDeleteUser());
    }

    @Test
    public void deleteUsersRemovesThemFromTheScale() {
        scale.users.put(3, tableUser(33, 165));
        scale.users.put(4, tableUser(44, 180));
        connectAsUser1();

        // Returns true because a link is up; the outcome arrives later as the delete broadcast.
        assertTrue(manager.deleteUser(Arrays.asList(3, 4)));
        idle();

        UserDefinedDeleteResult deleted = last(DecoderConst.BROADCAST_VA_USER_DELETE_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_USER_DEFINED_DELETE_DATA);
        assertTrue(deleted.isDeleteSuccess());
        // Only user 1 remains, so both listed slots went in one job.
        assertEquals(Arrays.asList(1), new ArrayList<>(scale.users.keySet()));
    }

    @Test
    public void identifyWeightIsStoredForTheUser() {
        connectAsUser1();

        assertTrue(manager.identifyWeight(62.35));
        idle();

        assertTrue(last(DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT)
                .getBooleanExtra(DecoderConst.EXTRA_UPDATE_IDENTIFY_WEIGHT, false));
        // sent as 6235 hundredths of a kg
        assertEquals(62.35, scale.users.get(1).identifyWeight, 1e-9);
    }

    @Test
    public void fatSwitchClosesFatMeasurementForGood() {
        connectAsUser1();

        // false closes fat measurement and true makes the change durable, giving the two bits
        // below.
        assertTrue(manager.setFatMeasurementSwitch(false, true));
        idle();

        assertTrue(last(DecoderConst.BROADCAST_SET_USER_SCALE_CONFIG_RESULT)
                .getBooleanExtra(DecoderConst.EXTRA_SET_USER_SCALE_CONFIG_RESULT, false));
        // closed fat 0x01 | effect durable 0x02
        assertEquals(0x03, scale.users.get(1).config);
    }

    @Test
    public void babySwitchTurnsBabyMeasurementOn() {
        connectAsUser1();

        // Allowed only because connectAsUser1 builds the scale with baby support; the refusal test
        // shows false without it.
        assertTrue(manager.setBabyCarryingModelSwitch(true));
        idle();

        assertTrue(last(DecoderConst.BROADCAST_SET_USER_SCALE_CONFIG_RESULT)
                .getBooleanExtra(DecoderConst.EXTRA_SET_USER_SCALE_CONFIG_RESULT, false));
        assertEquals(VACmdConst.CONFIG_BABY_MEASURE, scale.users.get(1).config);
    }

    @Test
    public void fourElectrodeResultIsReportedOnceWithItsResistances() {
        connectAsUser1();
        // 2024-01-02 03:04:05 UTC
        long seconds = 1704164645L;

        // Arguments are weight, measure time in seconds, the two resistances and heart rate,
        // matching the fields checked below.
        scale.measureTN(70.55, seconds, 512, 468, 72);
        idle();

        // The broadcasts were cleared after connecting, so only this measurement's states 6, 7 and
        // 9 are expected.
        assertEquals(70.55, last(DecoderConst.BROADCAST_GET_REAL_TIME_WEIGHT)
                .getDoubleExtra(DecoderConst.EXTRA_WEIGHT, 0), 1e-9);
        // real time (6), fat measuring (7), completed (9)
        assertEquals(Arrays.asList(6, 7, 9), connectionStates());
        ScaleMeasuredBean bean = last(DecoderConst.BROADCAST_GET_REAL_TIME_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
        BleScaleData data = bean.getData();
        assertEquals(70.55, data.getWeight(), 1e-9);
        assertEquals(512, data.getTrueResistance50());
        assertEquals(468, data.getTrueResistance500());
        assertEquals(72, data.getHeartRate());
        assertEquals(seconds * 1000, data.getMeasureTime().getTime());
        // The body fat is only required to be positive; no exact value is asserted.
        assertTrue(data.getBodyfat() > 0);
    }

    @Test
    public void eightElectrodeResultBecomesTheIdentifyWeight() {
        connectAsUser1();
        long seconds = 1704164645L;
        // Five resistances per frequency in the order the sum below uses: index 0 RH, 2 T and 3
        // RF; index 4 is read back as LF.
        double[] res20 = {312.4, 318.0, 24.6, 280.2, 276.8};
        double[] res100 = {290.1, 295.5, 21.3, 260.7, 255.0};

        scale.measureEight(81.2, seconds, res20, res100);
        idle();

        ScaleMeasuredBean bean = last(DecoderConst.BROADCAST_GET_REAL_TIME_DATA)
                .getParcelableExtra(DecoderConst.EXTRA_MEASURED_DATA);
        BleScaleData data = bean.getData();
        assertEquals(81.2, data.getWeight(), 1e-9);
        assertEquals(24.6, data.getResistanceT20(), 1e-9);
        assertEquals(255.0, data.getResistanceLF100(), 1e-9);
        // whole body RH + T + RF: 312.4 + 24.6 + 280.2 = 617.2 -> 617; 290.1 + 21.3 + 260.7 = 572.1 -> 572
        assertEquals(617, data.getTrueResistance50());
        assertEquals(572, data.getTrueResistance500());
        assertTrue(last(DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT)
                .getBooleanExtra(DecoderConst.EXTRA_UPDATE_IDENTIFY_WEIGHT, false));
        // An eight-electrode result also updates the user's identify weight on the scale, with its
        // own result broadcast.
        assertEquals(81.2, scale.users.get(1).identifyWeight, 1e-9);
    }

    @Test
    public void otaSendsTheImageBlockByBlock() {
        connectAsUser1();
        // A non-repeating byte pattern, so a block sent out of order or shifted would fail the
        // firmware comparison.
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 37 + 11);
        }

        assertTrue(manager.applyOta(image, otaListener));
        // One idle runs the whole transfer, since each block waits only on the scale's reply and
        // not on a timer.
        idle();

        // 40 bytes in blocks of 15: 15, 15, 10 -> 1*100/3 = 33, 2*100/3 = 66, 100
        assertEquals(Arrays.asList("start " + MAC, "33 FIRST", "66 FIRST", "100 FIRST", "upgrading",
                "100 SECOND", "end"), otaEvents);
        assertArrayEquals(image, scale.firmware);
        // last passes only if the in-OTA broadcast was sent with this scale's address; the flag is
        // cleared again by the end.
        last("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        assertFalse(OtaEventUtil.isInOta);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aRefusedBlockEndsTheOtaInFailure() {
        connectAsUser1();
        // With refuseBlock at 1 the events stop after one progress step of 33 with the block error
        // code.
        scale.refuseBlock = 1;

        assertTrue(manager.applyOta(new byte[40], otaListener));
        idle();

        assertEquals(Arrays.asList("start " + MAC, "33 FIRST", "fail " + VACmdConst.OTA_ERROR_BLOCK), otaEvents);
        // No firmware is stored on the scale after the failure.
        assertNull(scale.firmware);
        assertFalse(OtaEventUtil.isInOta);
    }

    @Test
    public void disconnectingDuringOtaFailsIt() {
        connectAsUser1();
        // stopConnect is called before any idle, so the OTA never starts; the only event is the
        // disconnect failure.
        assertTrue(manager.applyOta(new byte[40], otaListener));

        manager.stopConnect();
        idle();

        assertEquals(Arrays.asList("fail " + VACmdConst.OTA_ERROR_DISCONNECT), otaEvents);
        // a closed link reports disconnected (0)
        assertTrue(connectionStates().contains(0));
    }

    @Test
    public void commandsAreRefusedWithoutALinkAndBabyModeWithoutScaleSupport() {
        // With no link, each command returns false straight away.
        assertFalse(manager.switchUser(bleUser(1, 11, 170)));
        assertFalse(manager.deleteUser(Arrays.asList(1)));
        assertFalse(manager.identifyWeight(60));
        assertFalse(manager.setFatMeasurementSwitch(true, true));
        assertFalse(manager.applyOta(new byte[]{1}, otaListener));

        scale.users.put(1, tableUser(11, 170));
        // The scale is built without baby support, so the baby switch is refused even on a live
        // link.
        manager.startConnect(app, bleScale(true, false), bleUser(1, 11, 170));
        idle();
        assertFalse(manager.setBabyCarryingModelSwitch(true));
        // An empty image is refused even with a link up.
        assertFalse(manager.applyOta(new byte[0], otaListener));
    }

    @Test
    public void aFrameWithAWrongSumIsDroppedAndAResultWaitsForAllItsPackets() {
        connectAsUser1();
        UUID notify = UUID.fromString(VACmdConst.UUID_VA_NOTIFY);
        byte[] ack = VADecoderImpl.buildFrame(VACmdConst.REPLY_IDENTIFY_WEIGHT, 1);
        // Bumping the last byte breaks the frame's checksum, so the test expects the
        // acknowledgement not to be acted on.
        ack[ack.length - 1]++;
        scale.notify(notify, ack);
        // packets 1 and 3 of a TN result, without packet 2
        scale.notify(notify, VADecoderImpl.buildFrame(VACmdConst.DATA_TN_RESULT,
                1, 0x1b, 0x8e, 0, 0, 0, 0));
        // Packet 3 arrives with packet 2 missing, so no TN result may be assembled from these
        // packets.
        scale.notify(notify, VADecoderImpl.buildFrame(VACmdConst.DATA_TN_RESULT, 3, 70));
        idle();

        // Neither an identify-weight result nor measured data may have been broadcast after the
        // three frames.
        for (Intent intent : broadcasts) {
            assertFalse(intent.getAction(), DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT.equals(intent.getAction()));
            assertFalse(intent.getAction(), DecoderConst.BROADCAST_GET_REAL_TIME_DATA.equals(intent.getAction()));
        }
    }
}
