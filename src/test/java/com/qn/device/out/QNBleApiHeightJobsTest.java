package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.standin.HeightScaleStandIn;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Height scale jobs through QNBleApi, as an app drives them: the station built from its
 * advertisement, connectHeightScaleDevice and connectDevice (type 160) → HeightScaleBleService →
 * stand-in station → DataEventReceiver → the app's QNScaleDataListener; switchHeightScaleUser.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiHeightJobsTest {

    private static final String MAC = "C4:7B:00:00:01:60";

    /** 170.0 cm under a sensor at 220.0 cm: 50.0 cm there and back at 0.0343 cm/µs, 2 × 50 / 0.0343 = 2915.45 µs */
    private static final int ECHO_170_CM = 2915;
    /** 181.5 cm: 2 × 38.5 / 0.0343 = 2244.9 µs */
    private static final int ECHO_181_5_CM = 2245;
    /** 18.20 + 17.85 + 17.60 + 17.35 = 71.00 kg */
    private static final double[] CELLS_71_KG = {18.20, 17.85, 17.60, 17.35};

    private Application app;
    private QNBleApi api;
    private HeightScaleStandIn scale;
    private QNBleDevice device;
    private ServiceController<HeightScaleBleService> service;
    private final List<String> calls = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    /**
     * The last measurement from onGetScaleData; item() reads from it, so it stays null until a
     * measurement arrives.
     */
    private QNScaleData data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        api = QNBleApiTestSupport.initializedApi(app);
        // The init file's model list, as a passed initSdk leaves it: the station's model 0160 is authorised.
        FileDataCache.models = new ArrayList<>(List.of(new FileData.ModelsBean("QN-HS", "0160", 1)));
        scale = new HeightScaleStandIn(MAC);
        scale.install(adapter, HeightScaleStandIn.NAME);
        // Model bytes 0x01, 0x60 give mode id 0160, the one just authorised; the build's answer,
        // if any, goes into codes.
        device = api.buildDevice(scale.getDevice(), -60, scale.advertisement(0x01, 0x60), (code, msg) -> codes.add(code));
        api.setDataListener(new Recorder());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        api.setDataListener(null);
        // Static, so it is emptied here for the next test.
        FileDataCache.models = new ArrayList<>();
        ScaleConfigManager.getInstance().setScaleConfig(null);
    }

    @Test
    public void connectHeightScaleDeviceMeasuresHeightWeightAndBodyData() {
        // The station's advertisement yields device type 160, the type connectDevice routes to
        // HeightScaleBleService.
        assertEquals(160, device.getDeviceType());
        QNHeightDeviceConfig config = new QNHeightDeviceConfig();
        config.setUser(user(1, 165, "male", 1990));
        config.setWeightUnit(QNUnit.WEIGHT_UNIT_LB);
        config.setHeightUnit(QNUnit.HEIGHT_UNIT_INCH);
        config.setVoiceLanguage(3);
        // Only records the service start; nothing reaches the station until runStartedService.
        api.connectHeightScaleDevice(device, config, (code, msg) -> codes.add(code));
        runStartedService();

        // lb → scale code 2, inch → 2, voice 3; the user: index 1, male (1), 165 cm
        assertArrayEquals(new int[]{2, 2, 3}, new int[]{scale.getWeightUnit(), scale.getHeightUnit(), scale.getVoice()});
        assertArrayEquals(new int[]{1, 1, 165}, new int[]{scale.getUser()[0], scale.getUser()[1], scale.getUser()[3]});

        scale.stepOn(CELLS_71_KG, ECHO_170_CM, 500, 450);
        idle();

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        // The unsteady weight is the sum of the four cells, 71.0.
        assertTrue(calls.contains("unsteady:71.0"));
        // The state 9 report must come before the final measurement.
        assertTrue(calls.indexOf("state:9") < calls.indexOf("data"));
        assertEquals(71.0, item(QNIndicator.TYPE_WEIGHT), 0.001);
        // BMI from the measured 170.0 cm, not the 165 cm the user was sent with:
        // 71.00 / 1.70² = 24.567 → 24.6 (165 cm would give 26.1)
        assertEquals(24.6, item(QNIndicator.TYPE_BMI), 0.001);
        assertEquals(170.0, data.getHeight(), 0.001);

        scale.stepOn(CELLS_71_KG, ECHO_181_5_CM, 500, 450);
        idle();
        // to the tenth, not the whole 182 cm the station's user is given
        assertEquals(181.5, data.getHeight(), 0.001);
    }

    @Test
    public void switchHeightScaleUserReachesTheStation() {
        connectHeightScale();
        // Sent over the connection opened by connectHeightScale.
        api.switchHeightScaleUser(user(2, 158, "female", 2000), (code, msg) -> codes.add(code));
        idle();

        // The last code is checked because codes also holds the connect's OK.
        assertEquals(CheckStatus.OK.getCode(), (int) codes.get(codes.size() - 1));
        // index 2, female (0), 158 cm
        assertArrayEquals(new int[]{2, 0, 158}, new int[]{scale.getUser()[0], scale.getUser()[1], scale.getUser()[3]});
    }

    @Test
    public void connectDeviceStartsTheHeightScaleService() {
        // connectDevice picks the height station's service from the device type, as
        // connectHeightScaleDevice does.
        api.connectDevice(device, user(1, 165, "male", 1990), (code, msg) -> codes.add(code));
        runStartedService();
        scale.stepOn(CELLS_71_KG, ECHO_170_CM, 500, 450);
        idle();

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        assertEquals(71.0, item(QNIndicator.TYPE_WEIGHT), 0.001);
        // 71.00 / 1.70² = 24.6, as above
        assertEquals(24.6, item(QNIndicator.TYPE_BMI), 0.001);
    }

    // ---------------------------------------------------------------- the harmless mistake

    @Test
    public void switchingToNoUserIsAnIllegalArgument() {
        connectHeightScale();
        // A null user is refused, and the station is sent nothing.
        api.switchHeightScaleUser(null, (code, msg) -> codes.add(code));
        idle();

        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) codes.get(codes.size() - 1));
        // the station keeps user 1
        assertEquals(1, scale.getUser()[0]);
    }

    // ---------------------------------------------------------------- helpers

    private void connectHeightScale() {
        QNHeightDeviceConfig config = new QNHeightDeviceConfig();
        config.setUser(user(1, 165, "male", 1990));
        api.connectHeightScaleDevice(device, config, (code, msg) -> codes.add(code));
        runStartedService();
    }

    private QNUser user(int index, int height, String gender, int birthYear) {
        Calendar birthday = Calendar.getInstance();
        // Born on 1 January of birthYear.
        birthday.set(birthYear, Calendar.JANUARY, 1);
        Date date = birthday.getTime();
        // The index goes both into the user id and into the argument the station reads as its user
        // slot; this callback ignores answers, so buildUser never adds to codes.
        return api.buildUser("u" + index, height, gender, date, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0,
                index, 0, null, (code, msg) -> {
                });
    }

    /** the host creates the service that QNBleApi asked for */
    private void runStartedService() {
        // The intent QNBleApi sent, so the service gets the device and config connect put in it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(HeightScaleBleService.class.getName(), intent.getComponent().getClassName());
        // onCreate, then onStartCommand with flags 0 and start id 1, as the host would run them.
        service = Robolectric.buildService(HeightScaleBleService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private void idle() {
        for (int i = 0; i < 5; i++) {
            // Runs only tasks already due; the clock is not advanced, so delayed posts stay
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private double item(int type) {
        // Reads the last measurement; a missing type fails the test rather than returning a
        // default.
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    /**
     * Turns each data callback into a string, so tests can check what arrived and in which order.
     */
    private class Recorder implements QNScaleDataListener {
        @Override
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            calls.add("unsteady:" + weight);
        }

        @Override
        public void onGetScaleData(QNBleDevice device, QNScaleData scaleData) {
            calls.add("data");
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
