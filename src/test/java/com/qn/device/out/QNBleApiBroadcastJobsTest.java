/*
 * Drives broadcast scales through QNBleApi the way an app would. setUp takes an already
 * initialised api from QNBleApiTestSupport and seeds FileDataCache.models with one entry, so MODEL
 * passes the model check. For connectDevice, the test builds and runs the ScaleBroadcastService
 * the api asked the host to start, then has StandInBroadcastScale weigh. Recorder turns each
 * QNScaleDataListener callback into a string, so call order and kind can be checked with one list.
 * tearDown clears the listeners, the static model list and the scale config, because QNBleApi,
 * FileDataCache and ScaleConfigManager outlive a single test.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.standin.StandInBroadcastScale;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.util.FileDataCache;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Broadcast scales through QNBleApi, as an app drives them: buildBroadcastDevice, connectDevice for
 * a broadcast scale (ScaleBroadcastService → stand-in scale → DataEventReceiver → the app's
 * QNScaleDataListener), and the phone's enhanced broadcast on startBleDeviceDiscovery.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiBroadcastJobsTest {

    /**
     * Used for the remote device, the scale's frames and the connection. Frames and device must
     * agree for data to be accepted.
     */
    private static final String MAC = "C4:A9:01:02:03:0F";
    /**
     * Must equal the model in the FileDataCache entry seeded in setUp. Any other model fails the
     * authorisation check.
     */
    private static final String MODEL = "0A1B";

    private Application app;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    /**
     * Stays null unless runStartedService ran, which is why tearDown checks before destroying it.
     */
    private ServiceController<ScaleBroadcastService> service;
    private final List<String> calls = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Set by Recorder.onGetScaleData. item() reads it, so it is only valid after steady data has
     * arrived.
     */
    private QNScaleData data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = StandInDevice.prepareHost(app);
        api = QNBleApiTestSupport.initializedApi(app);
        // The init file's model list, as a passed initSdk leaves it: this scale's model is authorised.
        FileDataCache.models = new ArrayList<>(List.of(new FileData.ModelsBean("QN-S3", MODEL, 4)));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Passing null detaches this test's Recorder and Discovery from the shared api before the
        // next test.
        api.setDataListener(null);
        api.setBleDeviceDiscoveryListener(null);
        FileDataCache.models = new ArrayList<>();
        ScaleConfigManager.getInstance().setScaleConfig(null);
    }

    @Test
    public void buildBroadcastDeviceReadsTheScalesAdvertisement() {
        StandInBroadcastScale scale = new StandInBroadcastScale(app, MAC, MODEL, false, 1);
        // frame(0, 0, false, 0) is the scale's advertisement bytes, passed as the scan record.
        // buildBroadcastDevice reports its check result through the callback.
        QNBleBroadcastDevice device = api.buildBroadcastDevice(adapter.getRemoteDevice(MAC), -55,
                scale.frame(0, 0, false, 0), (code, msg) -> codes.add(code));

        // A single OK code means the callback ran exactly once.
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        assertEquals(MAC, device.getMac());
    }

    @Test
    public void connectDeviceOnABroadcastScaleGivesUnsteadyThenSteadyWeight() {
        StandInBroadcastScale scale = new StandInBroadcastScale(app, MAC, MODEL, false, 1);
        // The scale an app gets from its advertisement: "QN-S3", one-way (type 120).
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -55, scale.frame(0, 0, false, 0),
                (code, msg) -> codes.add(code));
        assertEquals(120, device.getDeviceType());
        api.setDataListener(new Recorder());
        // connectDevice only asks the host to start ScaleBroadcastService. Nothing is delivered
        // until runStartedService creates and starts it.
        api.connectDevice(device, user(), (code, msg) -> codes.add(code));
        runStartedService();

        // The scale weighs 72.35 with 500 as its second argument. The following idle delivers the
        // unsteady and steady frames.
        scale.weigh(72.35, 500);
        idle();

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        // 5 scanning for the scale; the unsteady weight, then state 6; the steady frame (sent
        // twice, taken once), then state 9
        assertEquals(List.of("state:5", "unsteady:72.35", "state:6", "data", "state:9"), calls);
        // The weight item carries the scale's value exactly, within 1e-9.
        assertEquals(72.35, item(QNIndicator.TYPE_WEIGHT), 1e-9);
        // 72.35 / 1.75² = 72.35 / 3.0625 = 23.62 → 23.6
        assertEquals(23.6, item(QNIndicator.TYPE_BMI), 1e-9);
    }

    @Test
    public void enhancedBroadcastAdvertisesTheUnitWhileDiscovering() {
        api.setBleDeviceDiscoveryListener(new Discovery());
        // The enhanced broadcast is enabled on the api's config before discovery starts, so
        // startBleDeviceDiscovery begins advertising as well as scanning.
        api.getConfig().setEnhanceBleBroadcast(true);
        api.getConfig().setUnit(QNUnit.WEIGHT_UNIT_JIN);
        api.startBleDeviceDiscovery((code, msg) -> codes.add(code));

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        // Reads the last advertising data from Robolectric's advertiser shadow. The unit shows up
        // in the first service UUID.
        AdvertiseData advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // "fefe" + the MAC 00:00:00:00:00:00 reversed + model 0000 + jin (broadcast unit 3) + ten zeros
        assertEquals("fefe0000-0000-0000-0000-030000000000", advertised.getServiceUuids().get(0).toString());
        // One advertisement request is live during discovery.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        api.stopBleDeviceDiscovery((code, msg) -> codes.add(code));
        // Stopping discovery also stops the advertisement, bringing the live request count back to
        // 0.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    // ---------------------------------------------------------------- the harmless mistake

    @Test
    public void buildBroadcastDeviceRefusesAScaleThatConnects() {
        // An ordinary connecting scale of an authorised model: IBT service 0xFFA0, company 0xFFFF,
        // model 0A 1B, kind 0x01 at payload byte 11.
        byte[] ordinary = {2, 0x01, 0x06, 3, 0x03, (byte) 0xA0, (byte) 0xFF, 15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                0x0A, 0x1B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01};
        // The scan record describes a scale that connects, not one that only broadcasts.
        // buildBroadcastDevice returns null and reports ERROR_DEVICE_TYPE through the callback.
        QNBleBroadcastDevice device = api.buildBroadcastDevice(adapter.getRemoteDevice(MAC), -55, ordinary,
                (code, msg) -> codes.add(code));

        assertNull(device);
        assertEquals(List.of(CheckStatus.ERROR_DEVICE_TYPE.getCode()), codes);
    }

    // ---------------------------------------------------------------- helpers

    private QNUser user() {
        Calendar birthday = Calendar.getInstance();
        // A birthday thirty years back from now gives an adult age whenever the test runs.
        birthday.add(Calendar.YEAR, -30);
        // buildUser's result callback is ignored. The test relies only on the user it returns.
        return api.buildUser("u1", 175, "male", birthday.getTime(), (code, msg) -> {
        });
    }

    /** the host creates the service connectDevice asked for */
    private void runStartedService() {
        // Takes the intent connectDeviceVirtual queued with the host, so each call consumes one
        // started-service request.
        Intent started = shadowOf(app).getNextStartedService();
        // Fails early if connectDevice started some other service.
        assertEquals(ScaleBroadcastService.class.getName(), started.getComponent().getClassName());
        // Runs the service through create and startCommand, as the system would, then idles so it
        // can scan for the scale.
        service = Robolectric.buildService(ScaleBroadcastService.class, started).create().startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs all work due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private double item(int type) {
        // A linear search that returns the first item of the given type. If none is found, it
        // throws AssertionError rather than returning a default value.
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    /**
     * Has no recording of its own. It only gives discovery a listener to call.
     */
    private static class Discovery implements QNBleDeviceDiscoveryListener {
        @Override
        public void onDeviceDiscover(QNBleDevice device) {
        }

        @Override
        public void onStartScan() {
        }

        @Override
        public void onStopScan() {
        }

        @Override
        public void onScanFail(int code) {
        }
    }

    /**
     * Every callback is written as a string, prefixed with its kind plus the value where one
     * exists. Both the order and the kinds of calls can then be compared in a single list.
     */
    private class Recorder implements QNScaleDataListener {
        @Override
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            calls.add("unsteady:" + weight);
        }

        @Override
        public void onGetScaleData(QNBleDevice device, QNScaleData scaleData) {
            calls.add("data");
            // Kept so item() can read values from the latest steady result.
            data = scaleData;
        }

        @Override
        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) {
            calls.add("stored");
        }

        @Override
        public void onGetElectric(QNBleDevice device, int electric) {
            calls.add("electric:" + electric);
        }

        @Override
        public void onScaleStateChange(QNBleDevice device, int status) {
            calls.add("state:" + status);
        }

        @Override
        public void onScaleEventChange(QNBleDevice device, int scaleEvent) {
            calls.add("event:" + scaleEvent);
        }

        @Override
        public void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel) {
            calls.add("battery:" + batteryLevel);
        }

        @Override
        public void readSnComplete(QNBleDevice device, String sn) {
            calls.add("sn:" + sn);
        }

        @Override
        public void onGetBleVer(QNBleDevice device, int bleVersion) {
            calls.add("bleVer:" + bleVersion);
        }

        @Override
        public void onGetBarCode(String mac, String barCode) {
            calls.add("barcode:" + mac);
        }

        @Override
        public void onGetBarCodeGunState(String mac, boolean isConnected) {
            calls.add("gun:" + mac);
        }

        @Override
        public void onGetBarCodeFail(String mac) {
            calls.add("barcodeFail:" + mac);
        }
    }
}
