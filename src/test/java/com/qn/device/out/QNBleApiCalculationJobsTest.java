package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.util.FileDataCache;
import com.qn.stubs.OrdinaryScaleStandIn;
import com.qn.stubs.StandInDevice;
import com.yl.pack.YLPacker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The calculation jobs as an app calls them, behind the licence check: physiqueCalculation, the
 * three hmac jobs (generateScaleData, recalculateScaleData, calculateScaleDataByHmac) on hmacs the
 * test packs through YLPacker (the stand-in packer shadow), and buildProtocolHandler with the app
 * owning the link. The user throughout: man, 175 cm, 30 years, no shape or goal.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiCalculationJobsTest {

    private static final String MAC = "C4:7B:11:22:33:55";
    private static final String MODEL = "0A1B";
    /** 2024-05-01 08:30:00 UTC, as hmacs carry it: epoch seconds */
    private static final long TIME = 1714552200L;
    private static final double D = 1e-9;

    private Application app;
    private QNBleApi api;
    private QNUser user;
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback callback = (code, msg) -> codes.add(code);
    private QNBleProtocolHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = QNBleApiTestSupport.initializedApi(app);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        user = new QNUser().buildUser("u1", 175, "male", birthday.getTime(), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
    }

    @After
    public void tearDown() {
        FileDataCache.save(new FileData());
        ScaleConfigManager.getInstance().setScaleConfig(null);
    }

    /**
     * The init file's switches and the authorised model (algorithm 3), set through FileDataCache
     * as an accepted init file leaves them (no file is packed).
     */
    private static void initFile(boolean resEncrypt, boolean physique) {
        FileData file = new FileData();
        file.setAppId("");
        file.setResEncrypt(resEncrypt);
        file.setPhysique(physique);
        file.setModels(new ArrayList<>(List.of(new FileData.ModelsBean("QN-Scale", MODEL, 3))));
        FileDataCache.save(file);
    }

    /** A four-electrode measurement: 70 kg, R50 500, R500 450, heart rate 72 */
    private static JSONObject fourElectrode() throws Exception {
        return new JSONObject().put("model_id", MODEL).put("mac", MAC).put("weight", 70.0)
                .put("measure_time", TIME).put("resistance_50", 500).put("resistance_500", 450)
                .put("heart_rate", 72).put("category", 0).put("user_scale_flag", 0).put("eight_flag", 0);
    }

    /** An eight-electrode measurement; r20 and r100: right arm, left arm, trunk, right leg, left leg */
    private static JSONObject eightElectrode(double weight, double[] r20, double[] r100) throws Exception {
        String[] parts = {"right_arm", "left_arm", "trunk", "right_leg", "left_leg"};
        JSONObject json = new JSONObject().put("model_id", MODEL).put("mac", MAC).put("weight", weight)
                .put("measure_time", TIME).put("resistance_50", 0).put("resistance_500", 0).put("eight_flag", 1);
        for (int i = 0; i < parts.length; i++) {
            json.put("res20_" + parts[i], r20[i]).put("res100_" + parts[i], r100[i]);
        }
        return json;
    }

    private static String pack(JSONObject json) {
        return YLPacker.pack(json.toString());
    }

    private static double item(QNScaleData data, int type) {
        for (QNScaleItemData item : data.getAllItem()) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        throw new AssertionError("no item " + type);
    }

    @Test
    public void physiqueCalculationEstimatesFromTheWeightByArea() {
        // physique allowed by the init file
        initFile(false, true);
        Date now = new Date();
        // BMI 70 / 1.75^2 = 22.857 -> 22.9. Asia (algorithm 8) raises it by 1.9:
        // fat 1.2 * 24.757 + 0.23 * 30 - 10.8 - 5.4 = 20.409 -> 20.4
        QNScaleData asia = api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 70, now);
        assertEquals(17, asia.getAllItem().size());
        assertEquals(70, item(asia, 1), D);
        assertEquals(22.9, item(asia, 2), D);
        assertEquals(20.4, item(asia, 3), D);
        // protein 0.194 * FFM / W = 0.194 * (1 - 0.20409) * 100 = 15.44 -> 15.4; muscle 38.4 (men)
        assertEquals(15.4, item(asia, 11), D);
        assertEquals(38.4, item(asia, 7), D);
        // any other area (algorithm 1): 1.2 * 22.857 + 6.9 - 16.2 = 18.129 -> 18.1
        assertEquals(18.1, item(api.physiqueCalculation(user, 1, 70, now), 3), D);
    }

    @Test
    public void physiqueCalculationIsRefusedWhenTheInitFileDoesNotAllowIt() {
        initFile(false, false);
        assertNull(api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 70, new Date()));
    }

    @Test
    public void generateScaleDataRebuildsTheMeasurementTheHmacCarries() throws Exception {
        initFile(false, false);
        QNScaleData data = api.generateScaleData(user, MODEL, 70.0, 500, 450, 72,
                pack(fourElectrode()), new Date(TIME * 1000));
        // The resistances the app passes become inner ones: 1.5 * 500 = 750, R50 3 * 450 - 750 = 600,
        // R500 750 - 450 = 300. With R50 600: H^2/R = 30625 / 600 = 51.042,
        // FFM = 0.340 * 51.042 + 0.1534 * 175 + 0.273 * 70 - 0.127 * 30 + 4.56 - 12.44 = 51.619,
        // fat (70 - 51.619) / 70 = 26.26 % -> 26.3, BMR 370 + 21.6 * 51.619 = 1485
        assertEquals(27, data.getAllItem().size());
        assertEquals(70, item(data, 1), D);
        assertEquals(26.3, item(data, 3), D);
        assertEquals(1485, item(data, 9), D);
        // heart rate 72; index 72 * 0.070 / BSA, BSA = 0.007184 * 70^0.425 * 175^0.725 = 1.848 -> 2.7
        assertEquals(72, item(data, 16), D);
        assertEquals(2.7, item(data, 17), D);
        // fat mass 70 * 26.3 / 100 = 18.41
        assertEquals(18.41, item(data, 18), 1e-6);
    }

    @Test
    public void recalculateScaleDataTakesThePublicResistances() throws Exception {
        // resistance encryption on in the init file
        initFile(true, false);
        String hmac = pack(fourElectrode().put("weight", 70.3));
        // Public resistance at 70.3 kg: key 703; 500 + 703 = 1203 -> 12030 + (1203 + 703) % 10 = 12036;
        // 450 + 703 = 1153 -> 11530 + 1856 % 10 = 11536
        QNScaleData data = api.recalculateScaleData(user, 12036, 11536, hmac, callback);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        // R50 500 at 70.3 kg: FFM = 0.340 * 61.25 + 26.845 + 0.273 * 70.3 - 3.81 + 4.56 - 12.44 = 55.172,
        // fat (70.3 - 55.172) / 70.3 = 21.52 % -> 21.5
        assertEquals(70.3, item(data, 1), D);
        assertEquals(21.5, item(data, 3), D);
    }

    @Test
    public void calculateScaleDataByHmacFourElectrodesUsesTheMeasuredStature() throws Exception {
        initFile(false, false);
        String hmac = pack(fourElectrode().put("stature", 170).put("bmi", 24.4));
        QNScaleData data = api.calculateScaleDataByHmac(user, hmac, null);
        // Height 170 at the measurement, not the user's 175: H^2/R = 28900 / 500 = 57.8,
        // FFM = 19.652 + 0.1534 * 170 + 19.11 - 3.81 + 4.56 - 12.44 = 53.150, fat 16.85 / 70 = 24.07 -> 24.1
        assertEquals(24.1, item(data, 3), D);
        // the stored BMI replaces 70 / 1.7^2 = 24.2
        assertEquals(24.4, item(data, 2), D);
        assertEquals(72, item(data, 16), D);
    }

    @Test
    public void calculateScaleDataByHmacEightElectrodesFitsTwoMeasurements() throws Exception {
        initFile(false, false);
        String hmac = pack(eightElectrode(70.4,
                new double[]{260, 270, 24, 230, 240}, new double[]{240, 250, 20, 210, 220}));
        String lastHmac = pack(eightElectrode(69.6,
                new double[]{250, 250, 26, 230, 220}, new double[]{220, 230, 22, 210, 200}).put("method", 7));
        QNScaleData data = api.calculateScaleDataByHmac(user, hmac, lastHmac);
        // No Wi-Fi, so the two are fitted: weight (70.4 + 69.6) / 2 = 70.0, each resistance the mean:
        // 20 kHz 255, 260, 25, 230, 230; 100 kHz 230, 240, 21, 210, 210.
        // 50 kHz = r20 - (r20 - r100) * ln2.5 / ln5 (0.5693): right arm 255 - 25k, left arm 260 - 20k,
        // trunk 25 - 4k, legs 230 - 20k. Whole = (arms + legs) / 2 + trunk
        // = (255 + 260 + 230 + 230) / 2 - 42.5k + 25 - 4k = 512.5 - 46.5 * 0.5693 = 486.03.
        // FFM = 0.340 * 30625 / 486.03 + 26.845 + 0.273 * 70 - 3.81 + 4.56 - 12.44 = 55.689,
        // fat (70 - 55.689) / 70 = 20.44 % -> 20.4 (the first alone: 70.4 kg, 21.5 %)
        assertEquals(70.0, item(data, 1), D);
        assertEquals(22.9, item(data, 2), D);
        assertEquals(20.4, item(data, 3), D);
        // BMR 370 + 21.6 * 55.689 = 1573
        assertEquals(1573, item(data, 9), D);
    }

    @Test
    public void hmacOfAnotherMeasurementIsRefused() throws Exception {
        initFile(false, false);
        String hmac = pack(fourElectrode());
        Date time = new Date(TIME * 1000);
        // generateScaleData: 0.6 kg off (more than 0.5), or another resistance -> null
        assertNull(api.generateScaleData(user, MODEL, 70.6, 500, 450, 72, hmac, time));
        assertNull(api.generateScaleData(user, MODEL, 70.0, 500, 451, 72, hmac, time));
        // recalculateScaleData needs resistance encryption
        assertNull(api.recalculateScaleData(user, 12000, 11500, hmac, callback));
        initFile(true, false);
        // generateScaleData refuses once it is on
        assertNull(api.generateScaleData(user, MODEL, 70.0, 500, 450, 72, hmac, time));
        // 12044 is 504 ohm's public resistance at 70 kg (1204 -> 12040 + (1204 + 700) % 10), not the
        // hmac's 500; 11500 is 450's (1150 -> 11500 + 1850 % 10)
        assertNull(api.recalculateScaleData(user, 12044, 11500, hmac, callback));
        assertEquals(List.of(CheckStatus.SHOULD_ENABLE_RES_ENCRYPT.getCode(), CheckStatus.DATA_VALIDATION_FAILED.getCode()), codes);
    }

    @Test
    public void lastHmacRules() throws Exception {
        initFile(false, false);
        String eight = pack(eightElectrode(70.4,
                new double[]{260, 270, 24, 230, 240}, new double[]{240, 250, 20, 210, 220}));
        // eight electrodes: the last hmac must be eight-electrode too, and a measurement (with method)
        assertNull(api.calculateScaleDataByHmac(user, eight, pack(fourElectrode().put("method", 3))));
        assertNull(api.calculateScaleDataByHmac(user, eight, eight));
        // four electrodes take no last hmac, not even an empty one
        assertNull(api.calculateScaleDataByHmac(user, pack(fourElectrode()), ""));
    }

    @Test
    public void protocolHandlerOnTheAppsLink() {
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        // the model authorised by the init file, so that buildDevice accepts the scan
        initFile(false, false);
        List<String> writes = new ArrayList<>();
        List<QNScaleData> measured = new ArrayList<>();
        List<String> macs = new ArrayList<>();
        api.setDataListener(new DataListener() {
            @Override
            public void onGetScaleData(QNBleDevice d, QNScaleData data) {
                macs.add(d.getMac());
                measured.add(data);
            }
        });
        // the stand-in scale on the app's link: what it notifies is handed to the handler
        OrdinaryScaleStandIn scale = new OrdinaryScaleStandIn(MAC, 0x01, true, false, false, 85) {
            @Override
            public void notify(UUID characteristic, byte[] frame) {
                handler.onGetBleData(BleConst.UUID_IBT_SERVICES.toString(), characteristic.toString(), frame);
            }
        };
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, scale.scanRecord(0x0A, 0x1B), callback);
        QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() {
            @Override
            public void writeCharacteristicValue(String service, String characteristic, byte[] data) {
                writes.add(characteristic);
            }

            @Override
            public void readCharacteristic(String service, String characteristic) {
            }
        };
        handler = api.buildProtocolHandler(device, user, delegate, callback);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);

        handler.prepare();
        scale.sendInfo(2, 3);
        idle(400);
        scale.sendFinal(65.30, 500, 450);
        idle(10);

        // unit and time out through the delegate, then the final weight acknowledged
        assertEquals(BleConst.UUID_IBT_WRITE.toString(), writes.get(0));
        assertEquals(3, writes.size());
        assertEquals(List.of(MAC), macs);
        // 65.30 kg (6530 / 100), 175 cm: BMI 65.3 / 3.0625 = 21.32 -> 21.3
        assertEquals(65.3, item(measured.get(0), 1), D);
        assertEquals(21.3, item(measured.get(0), 2), D);
    }

    @Test
    public void protocolHandlerNeedsADelegate() {
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        initFile(false, false);
        api.setDataListener(new DataListener());
        OrdinaryScaleStandIn scale = new OrdinaryScaleStandIn(MAC, 0x01, true, false, false, 85);
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, scale.scanRecord(0x0A, 0x1B), callback);
        assertNull(api.buildProtocolHandler(device, user, null, callback));
        assertEquals(List.of(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static class DataListener implements QNScaleDataListener {
        @Override public void onGetUnsteadyWeight(QNBleDevice d, double weight) { }
        @Override public void onGetScaleData(QNBleDevice d, QNScaleData data) { }
        @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> storedDataList) { }
        @Override public void onGetElectric(QNBleDevice d, int electric) { }
        @Override public void onScaleStateChange(QNBleDevice d, int status) { }
        @Override public void onScaleEventChange(QNBleDevice d, int scaleEvent) { }
        @Override public void onGetBatteryLevel(QNBleDevice d, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetBleVer(QNBleDevice d, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }
    }
}
