/*
 * Runs band commands end to end under Robolectric. A command is sent as a local broadcast, through
 * WristCommandSender or, for OTA, by hand; WristBleService then works it against a StandInBand
 * installed on the prepared adapter, and results come back through callbacks set on the
 * CallbackRegistry singleton. Each test must call connect before sending. connect starts the
 * service the way the system would and lets two seconds pass so the connection setup finishes.
 * Time moves only in run, which advances the main looper's simulated clock, so the timeout tests
 * decide exactly when a command may expire. The last three tests check the command queue: a
 * command the band leaves unanswered times out, a refused write does not block the next command,
 * and an unrelated reply neither completes nor resets the command that is waiting.
 */
package com.dravanex.wrist.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.dravanex.wrist.model.WristAlarm;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.WristCallPhone;
import com.dravanex.wrist.model.WristDevice;
import com.dravanex.wrist.model.WristMsg;
import com.qn.device.constant.CheckStatus;
import com.qn.stubs.StandInBand;
import com.qn.stubs.StandInDevice;
import com.yolanda.health.qnblesdk.bean.QNBandInfo;
import com.yolanda.health.qnblesdk.bean.QNHealthData;
import com.yolanda.health.qnblesdk.bean.QNRealTimeData;
import com.yolanda.health.qnblesdk.broadcast.CallbackRegistry;
import com.yolanda.health.qnblesdk.broadcast.WristCommandSender;
import com.yolanda.health.qnblesdk.listener.QNBandEventListener;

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
 * The band jobs, each from the broadcast that yolanda's WristCommandSender sends, through
 * WristBleService and the stand-in band, to CallbackRegistry's callback; then the command queue's
 * rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WristBandJobsTest {

    /**
     * Given to the band and used by connect; the timeout test also connects to a second address
     * first.
     */
    private static final String MAC = "C8:0F:10:AA:BB:01";

    private Application app;
    private StandInBand band;
    private ServiceController<WristBleService> service;
    /**
     * Each entry is {code armed by expectResult, code the result callback reported}; lastResult
     * reads the second item of the newest entry.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        band = new StandInBand(MAC);
        // The name matches the one connect puts on the WristDevice.
        band.install(adapter, "QN-Band");
        CallbackRegistry registry = CallbackRegistry.getInstance();
        // CallbackRegistry is a singleton shared across tests, so its callbacks, listener and work
        // mode from an earlier test are cleared here.
        registry.clearCallbacks();
        registry.setIntegerCallback(null);
        registry.setRealTimeDataCallback(null);
        registry.setBandEventListener(null);
        registry.setWorkMode(0);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * idleFor runs every task due within the span on the simulated clock, and idle then runs
     * anything still due at the new time.
     */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        connect(MAC);
    }

    /**
     * As the system does: a running service gets the start, one that stopped itself is ended and
     * a new one made.
     */
    private void connect(String mac) {
        WristDevice device = new WristDevice();
        device.setMac(mac);
        device.setName("QN-Band");
        // Cleared so getNextStartedService returns this call's intent and not one left from an
        // earlier connect.
        shadowOf(app).clearStartedServices();
        WristBleService.connectDev(app, device, true);
        Intent started = shadowOf(app).getNextStartedService();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // A still-running service is reused, so its state carries from one connect to the next, as
        // on a device.
        if (service == null) {
            service = Robolectric.buildService(WristBleService.class, started).create();
        }
        // withIntent makes this connect's intent the one onStartCommand receives, even on a reused
        // service.
        service.withIntent(started).startCommand(0, 1);
        run(2000);
    }

    /**
     * The result callback of a set command, armed as an app arms it.
     */
    private void expectResult(int code) {
        // The lambda captures code, so each recorded result shows which armed command it was
        // reported under.
        CallbackRegistry.getInstance().setWorkMode(code);
        CallbackRegistry.getInstance().setResultCallback((c, msg) -> results.add(new Object[]{code, c}));
    }

    /**
     * Turns the band's reminder for one message type on, as an app does, and lets the band answer.
     */
    private void sendMessageReminder(int type) {
        WristMsg msg = new WristMsg();
        msg.setType(type);
        msg.setEnable(true);
        expectResult(2006);
        WristCommandSender.sendMessage(app, msg);
        // One simulated second is enough for the reminder to be written and the band's
        // acknowledgement handled.
        run(1000);
    }

    private int lastResult() {
        // Fails with a message instead of an index error when no result callback came.
        assertTrue("no result callback", !results.isEmpty());
        return (int) results.get(results.size() - 1)[1];
    }

    @Test
    public void connectSetsTheClockAndHandsOnTheBandInfo() {
        List<QNBandInfo> infos = new ArrayList<>();
        // Set before connect, so the info read while the connection is set up reaches it; the
        // count of one shows it is delivered once.
        CallbackRegistry.getInstance().setBandInfoCallback((info, code, msg) -> infos.add(info));

        connect();

        assertEquals(1, WristBleService.getBleState());
        // prepareDevice set the band's clock to the phone's year
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), band.clock[0]);
        assertEquals(1, infos.size());
        assertEquals(80, infos.get(0).getBattery());
        assertEquals(3, infos.get(0).getFirmwareVersion());
    }

    @Test
    public void aConnectAfterOneThatTimedOutConnectsAndGetsTheBandInfo() {
        List<QNBandInfo> infos = new ArrayList<>();
        CallbackRegistry.getInstance().setBandInfoCallback((info, code, msg) -> infos.add(info));
        // no band answers at this address; the band service's connect time is 20 s
        connect("C8:0F:10:AA:BB:02");
        run(20_000);

        // If the failed attempt stopped the service, connect builds a fresh one. A count of one
        // afterwards shows that only this connection produced band info.
        connect(MAC);

        assertEquals(1, WristBleService.getBleState());
        assertEquals(1, infos.size());
        assertEquals(80, infos.get(0).getBattery());
    }

    @Test
    public void readBandInfo() {
        connect();
        // Changed after connect and with the callback set afterwards, so seeing 55 proves command
        // 1001 read the info again rather than reusing what connect fetched.
        band.battery = 55;
        List<QNBandInfo> infos = new ArrayList<>();
        CallbackRegistry.getInstance().setBandInfoCallback((info, code, msg) -> infos.add(info));

        WristCommandSender.sendGroupCommand(app, 1001);
        run(1000);

        assertEquals(1, infos.size());
        assertEquals(55, infos.get(0).getBattery());
        assertEquals(7, infos.get(0).getModelCode());
    }

    @Test
    public void syncTodayTurnsStepsIntoDistanceAndCaloriesAndGathersSleepAndHeart() {
        band.today = new StandInBand.Day(2024, 5, 20)
                .steps(8, 1200, 10).steps(9, 3000, 25)
                .sleep(23, 30, 7, 0).stage(1, 90).stage(2, 300).stage(3, 20)
                .heart(8, 0, 72).heart(9, 0, 96);
        connect();
        WristBleUser user = new WristBleUser();
        user.setGender(1);
        user.setAge(30);
        user.setHeight(175);
        user.setWeight(70f);
        // The user's weight (70) and height (175) go to the service before the sync, and the
        // distance and calories below are worked from them.
        WristCommandSender.sendBleUser(app, user);
        run(1000);
        List<QNHealthData> days = new ArrayList<>();
        // Set after connect and the user command, so only the sync's day is collected.
        CallbackRegistry.getInstance().setHealthDataCallback((data, code, msg) -> days.add(data));

        WristCommandSender.sendGroupCommand(app, 1004);
        run(5000);

        assertEquals(1, days.size());
        QNHealthData day = days.get(0);
        assertEquals("2024-05-20", day.getDate());
        // 1200 + 3000 steps; 10 + 25 active minutes
        assertEquals(4200, day.getSteps());
        assertEquals(35, day.getActiveTime());
        // stride 1.75 m x 0.415 = 0.72625 m; 4200 x 0.72625 = 3050.25 m
        assertEquals(3050, day.getDistance());
        // 0.5 x 70 kg x 3.05025 km = 106.76 kcal
        assertEquals(107, day.getCalories());
        assertEquals("23:30", day.getSleepStart());
        assertEquals("07:00", day.getSleepEnd());
        assertEquals(90, day.getDeepSleep());
        assertEquals(300, day.getLightSleep());
        assertEquals(20, day.getAwake());
        // (72 + 96) / 2 = 84
        assertEquals(84, day.getHeartAvg());
        assertEquals(96, day.getHeartMax());
        assertEquals(72, day.getHeartMin());
    }

    @Test
    public void syncHistoryHandsOnEveryStoredDayAndTheBandForgetsThem() {
        band.history.add(new StandInBand.Day(2024, 5, 18).steps(10, 5000, 40).heart(10, 0, 110).heart(11, 0, 130));
        band.history.add(new StandInBand.Day(2024, 5, 19).steps(7, 800, 5).sleep(22, 0, 6, 15).stage(1, 60).stage(2, 200));
        connect();
        List<List<QNHealthData>> lists = new ArrayList<>();
        CallbackRegistry.getInstance().setHealthDataListCallback((data, code, msg) -> lists.add(data));

        WristCommandSender.sendGroupCommand(app, 1005);
        // Nine simulated seconds leave room for both stored days to be read before the one list is
        // handed on.
        run(9000);

        assertEquals(1, lists.size());
        List<QNHealthData> days = lists.get(0);
        assertEquals(2, days.size());
        assertEquals("2024-05-18", days.get(0).getDate());
        assertEquals(5000, days.get(0).getSteps());
        // (110 + 130) / 2 = 120
        assertEquals(120, days.get(0).getHeartAvg());
        assertEquals("2024-05-19", days.get(1).getDate());
        assertEquals(800, days.get(1).getSteps());
        assertEquals("22:00", days.get(1).getSleepStart());
        assertEquals(60, days.get(1).getDeepSleep());
        assertEquals(200, days.get(1).getLightSleep());
        // After the sync the band holds no stored days.
        assertTrue(band.history.isEmpty());
    }

    @Test
    public void realTimeHeartRateAboveOneHundredTwentySevenStaysPositive() {
        band.today = new StandInBand.Day(2024, 5, 20).steps(10, 2500, 20);
        // 142 is above 127, the largest signed byte. Read as a signed byte it would come out as
        // 142 - 256 = -114, so this catches a sign error on the heart value.
        band.heartRate = 142;
        connect();
        List<Integer> hearts = new ArrayList<>();
        List<QNRealTimeData> reals = new ArrayList<>();
        CallbackRegistry.getInstance().setIntegerCallback((heart, code, msg) -> hearts.add(heart));
        CallbackRegistry.getInstance().setRealTimeDataCallback((data, code, msg) -> reals.add(data));

        WristCommandSender.sendGroupCommand(app, 1006);
        run(1000);

        assertEquals(1, hearts.size());
        assertEquals(142, (int) hearts.get(0));
        assertEquals(2500, reals.get(0).getSteps());
        assertEquals(20, reals.get(0).getActiveTime());
    }

    @Test
    public void setAlarm() {
        connect();
        WristAlarm alarm = new WristAlarm();
        alarm.setIndex(1);
        alarm.setEnable(true);
        alarm.setHour(6);
        alarm.setMinute(45);
        // Set as 0x1F and checked back unchanged on the band.
        alarm.setRepeat(0x1F);
        expectResult(2005);

        WristCommandSender.sendAlarm(app, alarm);
        run(1000);

        assertEquals(CheckStatus.OK.getCode(), lastResult());
        // The band keeps alarms by index; the first four values are the index, hour, minute and
        // repeat that were set.
        assertArrayEquals(new int[]{1, 6, 45, 0x1F, 0}, band.alarms.get(1));
    }

    @Test
    public void messageAndCallReminders() {
        connect();
        sendMessageReminder(3);
        assertEquals(CheckStatus.OK.getCode(), lastResult());
        assertEquals(Boolean.TRUE, band.messageReminders.get(3));

        WristCallPhone call = new WristCallPhone();
        call.setEnable(true);
        call.setDelay(5);
        expectResult(2003);
        WristCommandSender.sendCallPhone(app, call);
        run(1000);
        assertEquals(CheckStatus.OK.getCode(), lastResult());
        // The enable flag stored as 1, then the delay of 5.
        assertArrayEquals(new int[]{1, 5}, band.callReminder);
    }

    @Test
    public void switchesTurnOnTheBandsEvents() {
        connect();
        List<String> events = new ArrayList<>();
        CallbackRegistry.getInstance().setBandEventListener(new QNBandEventListener() {
            @Override
            public void strikeTakePhotos(WristDevice device) {
                events.add("photo " + device.getMac());
            }

            @Override
            public void strikeFindPhone(WristDevice device) {
                events.add("phone " + device.getMac());
            }
        });
        // Before either switch is sent, a shake raises no event, so the events below depend on the
        // two enables.
        band.shake();
        run(500);
        assertTrue(events.isEmpty());

        expectResult(2008);
        WristCommandSender.sendEnable(app, 2008, true);
        run(1000);
        assertEquals(CheckStatus.OK.getCode(), lastResult());
        expectResult(2012);
        WristCommandSender.sendEnable(app, 2012, true);
        run(1000);
        assertEquals(CheckStatus.OK.getCode(), lastResult());
        // The photo and find-phone events arrive in the order the band raised them.
        band.shake();
        band.findPhone();
        run(500);

        assertEquals(2, events.size());
        assertEquals("photo " + MAC, events.get(0));
        assertEquals("phone " + MAC, events.get(1));
    }

    @Test
    public void bandOtaSendsTheImageInCheckedSectionsAndFinishes() {
        connect();
        // 4000 bytes = 250 packets of 16 bytes: two sections, 205 + 45 packets
        byte[] image = new byte[4000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        List<String> otaSteps = new ArrayList<>();
        BroadcastReceiver otaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action with its progress extra, or -1 when the intent has none; the
                // start and complete checks below expect -1.
                otaSteps.add(intent.getAction() + intent.getIntExtra("EXTRA_OTA_PROGRESS_INT", -1));
            }
        };
        IntentFilter filter = new IntentFilter("ACTION_OTA_START");
        filter.addAction("ACTION_OTA_COMPLETE");
        LocalBroadcastManager.getInstance(app).registerReceiver(otaReceiver, filter);
        expectResult(2021);

        // WristCommandSender has no OTA sender; this is its broadcast with the image added.
        Intent intent = new Intent("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", 2021);
        intent.putExtra("extra_ota_data", image);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // 200 simulated seconds cover every section of the image with its checks, and the
        // completion.
        run(200_000);

        assertEquals("ACTION_OTA_START-1", otaSteps.get(0));
        assertEquals("ACTION_OTA_COMPLETE-1", otaSteps.get(otaSteps.size() - 1));
        assertEquals(CheckStatus.OK.getCode(), lastResult());
        assertArrayEquals(image, band.installedFirmware);
        // Up from 3 at connect, so the band is running the new image.
        assertEquals(4, band.firmwareVersion);
    }

    @Test
    public void aCommandTheBandDoesNotAnswerTimesOutAndTheQueueMovesOn() {
        connect();
        // The alarm is written but never acknowledged: no result at 2900 ms, the overtime result
        // by 3100 ms, so the wait ends in between.
        band.answering = false;
        expectResult(2005);
        WristAlarm alarm = new WristAlarm();
        alarm.setIndex(2);
        WristCommandSender.sendAlarm(app, alarm);
        run(2900);
        assertTrue(results.isEmpty());
        run(200);
        assertEquals(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), lastResult());

        band.answering = true;
        // With answering back on, the next queued command completes normally, so the timed-out one
        // no longer holds the queue.
        sendMessageReminder(1);
        assertEquals(CheckStatus.OK.getCode(), lastResult());
    }

    @Test
    public void aWriteTheStackRefusesDoesNotHoldUpTheCommandsAfterIt() {
        connect();
        // No result is armed for this alarm; the test only needs the reminder after it to go
        // through once writes are accepted again.
        band.refuseWrites(true);
        WristCommandSender.sendAlarm(app, new WristAlarm());
        run(1000);
        band.refuseWrites(false);

        sendMessageReminder(1);

        assertEquals(CheckStatus.OK.getCode(), lastResult());
        assertEquals(Boolean.TRUE, band.messageReminders.get(1));
    }

    @Test
    public void aReplyThatDoesNotBelongToTheCommandIsDecodedButNeitherCompletesNorStopsItsTimeout() {
        connect();
        expectResult(2008);
        WristCommandSender.sendEnable(app, 2008, true);
        run(1000);
        List<WristDevice> photos = new ArrayList<>();
        CallbackRegistry.getInstance().setBandEventListener(new QNBandEventListener() {
            @Override
            public void strikeTakePhotos(WristDevice device) {
                photos.add(device);
            }

            @Override
            public void strikeFindPhone(WristDevice device) {
            }
        });
        band.answering = false;
        // Clears the switch's OK so the empty check below only sees results for the alarm.
        results.clear();
        expectResult(2005);
        WristCommandSender.sendAlarm(app, new WristAlarm());
        run(1000);

        // the band's take-photo event arrives while the alarm waits for its acknowledgement
        band.shake();
        // At 2000 ms after the alarm, the photo event has been decoded, yet no result has been
        // reported.
        run(1000);
        assertEquals(1, photos.size());
        assertTrue(results.isEmpty());
        // 3500 ms after the alarm the overtime result is there. Had the photo reply at 1000 ms
        // restarted a wait of about 3000 ms, it would not expire before about 4000 ms.
        run(1500);

        assertNotNull(photos.get(0));
        assertEquals(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), lastResult());
    }
}
