/*
 * Robolectric tests that drive kitchen scales and rulers through QNBleApi's public calls, using
 * StandInKitchenScale and RulerStandIn objects for the advertisements and the data. The Kitchen
 * and Ruler listeners record each callback as a string in calls, and every result callback records
 * its code in codes, so the assertions can check both order and content. The framework does not
 * run the services here: a test takes the intent the app started from the shadow application,
 * builds that service with Robolectric, and then advances the main looper by fixed steps so
 * delayed work runs. tearDown stops connections, destroys any service still held, clears the
 * listeners and resets the shared model list and scale config.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.standin.RulerStandIn;
import com.dravanex.standin.StandInKitchenScale;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.util.FileDataCache;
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
 * Kitchen scale and ruler jobs through QNBleApi, as an app drives them: buildKitchenDevice,
 * setKitchenDataListener, connectBleKitchenDevice and setBleKitchenDeviceConfig (ScaleFoodietManager,
 * or ScaleFoodBroadcastService for a broadcast kitchen scale → stand-in kitchen scale →
 * KitchenDataReceiver → QNBleKitchenDataListener); buildRulerDevice, setBleRulerListener,
 * connectRulerDevice and disconnectRulerDevice (TapeBleService → stand-in ruler → RulerReceiver →
 * QNBleRulerListener).
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiDeviceJobsTest {

    /**
     * The kitchen MAC is used by both the Bluetooth and the broadcast kitchen tests, and it is the
     * key that disconnectDevice takes.
     */
    private static final String KITCHEN_MAC = "C4:A9:0B:0C:0D:0E";
    private static final String RULER_MAC = "C4:7B:00:00:07:01";

    private Application app;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    /**
     * Each controller is held so that tearDown can destroy it. It stays null when no service was
     * built, or when a test already destroyed the service and cleared it.
     */
    private ServiceController<TapeBleService> tapeService;
    private ServiceController<ScaleFoodBroadcastService> foodService;
    /**
     * Listener events in arrival order, encoded as "state:n", "weight:value:isPeel", "steady:b",
     * "connecting" and so on. Both inner listener classes append to this one list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Result codes from every callback lambda, in the order the API reported them.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The adapter prepared here supplies getRemoteDevice for every device the tests build.
        adapter = StandInDevice.prepareHost(app);
        api = QNBleApiTestSupport.initializedApi(app);
        // The init file's model list, as a passed initSdk leaves it: the kitchen scale's model 0B0C is authorised.
        FileDataCache.models = new ArrayList<>(List.of(new FileData.ModelsBean("Kitchen", "0B0C", 0)));
    }

    @After
    public void tearDown() {
        // The Bluetooth kitchen connection is stopped first, so that no further kitchen callbacks
        // are produced after the test.
        ScaleFoodietManager.getInstance(app).stopConnect();
        // The service is absent when a test never started it, or when it already destroyed it and
        // set the field to null.
        if (tapeService != null) {
            tapeService.destroy();
        }
        if (foodService != null) {
            foodService.destroy();
        }
        // Listeners are cleared and the looper is then idled, so that work already posted to the
        // main looper runs before the shared state is reset.
        api.setKitchenDataListener(null);
        api.setBleRulerListener(null);
        idle();
        // FileDataCache.models is static. Resetting it keeps a model added by one test, such as
        // 100D, from being authorised in the next.
        FileDataCache.models = new ArrayList<>();
        ScaleConfigManager.getInstance().setScaleConfig(null);
    }

    // ---------------------------------------------------------------- kitchen scale

    @Test
    public void kitchenScaleBuiltConnectedAndWeighing() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, KITCHEN_MAC);
        // The advertisement carries the bytes 0x0B 0x0C, which match the model 0B0C that setUp
        // authorised.
        QNBleKitchenDevice device = api.buildKitchenDevice(adapter.getRemoteDevice(KITCHEN_MAC), -60,
                kitchen.advertisement(0x0B, 0x0C), (code, msg) -> codes.add(code));
        // The listener must be set before connecting;
        // connectingAKitchenScaleWithoutItsListenerIsRefused shows that the connect is refused
        // otherwise.
        api.setKitchenDataListener(new Kitchen());
        api.connectBleKitchenDevice(device, (code, msg) -> codes.add(code));
        // Idling lets the connection progress before any weight is put on the scale.
        idle();
        kitchen.put(250);
        idle();

        // buildKitchenDevice, then connectBleKitchenDevice
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), codes);
        assertTrue(device.isBluetooth());
        // 2 connecting, 1 connected, 5 ready; 250 g swinging, then steady
        assertEquals(List.of("state:2", "state:1", "state:5"), calls.subList(0, 3));
        // The weight is reported more than once, so only the last report is checked: 250 g and not
        // peeled.
        assertEquals("weight:250.0:false", lastWeight());
        assertTrue(calls.contains("steady:true"));
    }

    @Test
    public void setBleKitchenDeviceConfigPeelsWhatLiesOnTheScale() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, KITCHEN_MAC);
        QNBleKitchenDevice device = api.buildKitchenDevice(adapter.getRemoteDevice(KITCHEN_MAC), -60,
                kitchen.advertisement(0x0B, 0x0C), (code, msg) -> codes.add(code));
        api.setKitchenDataListener(new Kitchen());
        api.connectBleKitchenDevice(device, (code, msg) -> codes.add(code));
        idle();
        kitchen.put(250);
        idle();

        QNBleKitchenConfig config = new QNBleKitchenConfig();
        config.setPeel(true);
        // The peel request is sent only after 250 g has been reported, so there is a load on the
        // plate for it to take as tare.
        api.setBleKitchenDeviceConfig(config);
        idle();

        // the 250 g on the plate become the tare: 250 - 250 = 0 g, peeled
        assertEquals("weight:0.0:true", lastWeight());
    }

    @Test
    public void broadcastKitchenScaleWeighsThroughItsScan() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, KITCHEN_MAC);
        // its model is read from the first two payload bytes, the status frame's 0x10 0x0D
        FileDataCache.models.add(new FileData.ModelsBean("KitchenScale", "100D", 0));
        QNBleKitchenDevice device = api.buildKitchenDevice(adapter.getRemoteDevice(KITCHEN_MAC), -60,
                kitchen.broadcastAdvertisement(), (code, msg) -> codes.add(code));
        api.setKitchenDataListener(new Kitchen());
        api.connectBleKitchenDevice(device, (code, msg) -> codes.add(code));
        // For a broadcast scale, connecting starts ScaleFoodBroadcastService rather than a
        // Bluetooth connection. The test takes that intent and runs the service itself.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ScaleFoodBroadcastService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, as the host would for a first start.
        foodService = Robolectric.buildService(ScaleFoodBroadcastService.class, intent).create().startCommand(0, 1);
        // the scan starts 500 ms after the start command
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        kitchen.broadcast(312);
        // Two broadcasts are sent. The assertion below expects each weight to arrive twice, as the
        // scan reports it.
        kitchen.broadcast(450);
        idle();

        assertFalse(device.isBluetooth());
        assertEquals(List.of("weight:312.0:false", "weight:312.0:false", "weight:450.0:false", "weight:450.0:false"),
                weights());

        // Disconnecting by MAC must ask for the broadcast service to stop; the next line checks
        // that stop request.
        api.disconnectDevice(KITCHEN_MAC, (code, msg) -> codes.add(code));
        assertEquals(ScaleFoodBroadcastService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        idle();
        // Three codes are expected: one each from buildKitchenDevice, connectBleKitchenDevice and
        // disconnectDevice.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), codes);
    }

    @Test
    public void broadcastKitchenScaleStoppedBeforeItsScanBeganLeavesNoScan() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, KITCHEN_MAC);
        FileDataCache.models.add(new FileData.ModelsBean("KitchenScale", "100D", 0));
        QNBleKitchenDevice device = api.buildKitchenDevice(adapter.getRemoteDevice(KITCHEN_MAC), -60,
                kitchen.broadcastAdvertisement(), (code, msg) -> codes.add(code));
        api.setKitchenDataListener(new Kitchen());
        api.connectBleKitchenDevice(device, (code, msg) -> codes.add(code));
        // The same start as the test before, without checking the intent's class.
        foodService = Robolectric.buildService(ScaleFoodBroadcastService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // disconnected, and the service destroyed, within the 500 ms before its scan starts
        api.disconnectDevice(KITCHEN_MAC, (code, msg) -> codes.add(code));
        foodService.destroy();
        foodService = null;
        // Idling 1000 ms goes past the 500 ms delay. No scan under that id may be running
        // afterwards, so the delayed start must not take effect once the service is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertFalse(BleScanService.isScanning("FOODFIT_BROADCAST_SCAN_ID"));
    }

    @Test
    public void connectingAKitchenScaleWithoutItsListenerIsRefused() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, KITCHEN_MAC);
        QNBleKitchenDevice device = api.buildKitchenDevice(adapter.getRemoteDevice(KITCHEN_MAC), -60,
                kitchen.advertisement(0x0B, 0x0C), (code, msg) -> codes.add(code));
        // No setKitchenDataListener call comes before this connect.
        api.connectBleKitchenDevice(device, (code, msg) -> codes.add(code));
        idle();

        // buildKitchenDevice succeeds; only the connect is refused for the missing listener.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.ERROR_MISS_DATA_LISTENER.getCode()), codes);
        // An empty list shows that no connect state was reported either.
        assertTrue(calls.isEmpty());
    }

    // ---------------------------------------------------------------- ruler

    @Test
    public void rulerConnectedMeasuresAndDisconnects() {
        RulerStandIn ruler = new RulerStandIn(RULER_MAC);
        QNBleRulerDevice device = rulerDevice(ruler);
        api.setBleRulerListener(new Ruler());
        api.connectRulerDevice(device, (code, msg) -> codes.add(code));
        // The service must be running before the ruler is pulled, or the readings have nowhere to
        // go.
        runStartedTapeService();
        // 652 mm in cm: 65.2
        ruler.pull(652);
        // Pulling gives a real-time reading, and pressing turns it into the result; both appear in
        // the assertion below.
        ruler.press();
        idle();

        // The stop request is checked first; OK is only reported after the delay that follows.
        api.disconnectRulerDevice(device, (code, msg) -> codes.add(code));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TapeBleService.class.getName(), stopped.getComponent().getClassName());
        // the host destroys the stopped service; OK comes 200 ms after the stop request
        tapeService.destroy();
        tapeService = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // buildRulerDevice, connectRulerDevice, disconnectRulerDevice
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), codes);
        // Both readings carry the same 65.2 and the cm unit, between the connect events and the
        // disconnect events.
        assertEquals(List.of("connecting", "connected", "realTime:65.2:" + QNUnit.HEIGHT_UNIT_CM,
                "result:65.2:" + QNUnit.HEIGHT_UNIT_CM, "disconnecting", "disconnected"), calls);
    }

    @Test
    public void connectingARulerWithoutItsListenerIsRefused() {
        RulerStandIn ruler = new RulerStandIn(RULER_MAC);
        // The ruler is built, but no setBleRulerListener call comes before the connect.
        api.connectRulerDevice(rulerDevice(ruler), (code, msg) -> codes.add(code));

        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.ERROR_MISS_DATA_LISTENER.getCode()), codes);
        // The refusal happens before any service is started, so the shadow holds no started
        // intent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void buildRulerDeviceRefusesAKitchenScale() {
        StandInKitchenScale kitchen = new StandInKitchenScale(app, KITCHEN_MAC);
        // A kitchen scale's advertisement must be refused by the ruler builder. It returns null
        // and reports ERROR_DEVICE_TYPE through the callback.
        QNBleRulerDevice device = api.buildRulerDevice(adapter.getRemoteDevice(KITCHEN_MAC), -60,
                kitchen.advertisement(0x0B, 0x0C), (code, msg) -> codes.add(code));

        assertNull(device);
        assertEquals(List.of(CheckStatus.ERROR_DEVICE_TYPE.getCode()), codes);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The ruler as an app builds it from its advertisement.
     */
    private QNBleRulerDevice rulerDevice(RulerStandIn ruler) {
        // install registers the ruler under RulerStandIn.NAME with the adapter and returns its
        // BluetoothDevice. The build callback adds a code, so every ruler test begins with an OK.
        BluetoothDevice bluetoothDevice = ruler.install(adapter, RulerStandIn.NAME);
        return api.buildRulerDevice(bluetoothDevice, -60, ruler.advertisement(), (code, msg) -> codes.add(code));
    }

    /** the host creates the service that connectRulerDevice asked for */
    private void runStartedTapeService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The assertion fails the test if connectRulerDevice did not ask for TapeBleService.
        assertEquals(TapeBleService.class.getName(), intent.getComponent().getClassName());
        // The controller is stored so that the test or tearDown can destroy the service later.
        tapeService = Robolectric.buildService(TapeBleService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * Keeps only the weight events, in order, dropping the state, steady and unit events.
     */
    private List<String> weights() {
        List<String> weights = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith("weight:")) {
                weights.add(call);
            }
        }
        return weights;
    }

    /**
     * Throws IndexOutOfBoundsException when no weight was reported, which also fails the test.
     */
    private String lastWeight() {
        List<String> weights = weights();
        return weights.get(weights.size() - 1);
    }

    /**
     * A fixed 200 ms step. Tests that wait on the 500 ms or 1000 ms delays call idleFor directly
     * instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * An inner class, not a static one, so that it writes to this test's calls list.
     */
    private class Kitchen implements QNBleKitchenDataListener {
        @Override
        public void onGetBleKitchenWeight(QNBleKitchenDevice d, double weight, boolean isPeel, boolean isNegative, boolean isOverload) {
            // Only the weight and the peel flag are recorded; isNegative and isOverload are
            // ignored.
            calls.add("weight:" + weight + ":" + isPeel);
        }

        @Override
        public void onBleKitchenStatus(QNBleKitchenDevice d, boolean isSteady, boolean isSupportStandby) {
            calls.add("steady:" + isSteady);
        }

        @Override
        public void onBleKitchenUnitChange(QNBleKitchenDevice d, int unit) {
            calls.add("unit:" + unit);
        }

        @Override
        public void onBleKitchenConnectState(QNBleKitchenDevice d, int state) {
            calls.add("state:" + state);
        }

        @Override
        public void onBleKitchenError(QNBleKitchenDevice d, int errorCode) {
            calls.add("error:" + errorCode);
        }
    }

    /**
     * Records every ruler event in calls. The reading events also carry the length and the unit
     * code.
     */
    private class Ruler implements QNBleRulerListener {
        @Override
        public void onConnecting(QNBleRulerDevice device) {
            calls.add("connecting");
        }

        @Override
        public void onConnected(QNBleRulerDevice device) {
            calls.add("connected");
        }

        @Override
        public void onDisconnecting(QNBleRulerDevice device) {
            calls.add("disconnecting");
        }

        @Override
        public void onDisconnected(QNBleRulerDevice device) {
            calls.add("disconnected");
        }

        @Override
        public void onGetReceiveRealTimeData(QNBleRulerDevice device, double length, int unit) {
            calls.add("realTime:" + length + ":" + unit);
        }

        @Override
        public void onGetReceiveResultData(QNBleRulerDevice device, double length, int unit) {
            calls.add("result:" + length + ":" + unit);
        }
    }
}
