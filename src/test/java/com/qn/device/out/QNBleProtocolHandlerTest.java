package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScale;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.stubs.OrdinaryScaleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The app owns the link: the stand-in scale's frames are handed to the handler that
 * buildProtocolHandler returns, the decoder's writes and reads come out through the delegate, and
 * the results reach the app's QNScaleDataListener through DataEventReceiver. No service, no GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleProtocolHandlerTest {

    private static final String MAC = "C4:7B:11:22:33:44";

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the delegate was asked: "write service characteristic" or "read service characteristic". */
    private final List<String> asked = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<QNScaleData> measured = new ArrayList<>();
    private QNBleDevice device;
    private DataEventReceiver receiver;
    private QNBleProtocolHandler handler;

    private final QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() {
        @Override
        public void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data) {
            asked.add("write " + serviceUUID + " " + characteristicUUID);
            written.add(data);
        }

        @Override
        public void readCharacteristic(String serviceUUID, String characteristicUUID) {
            asked.add("read " + serviceUUID + " " + characteristicUUID);
        }
    };

    private final QNScaleDataListener listener = new QNScaleDataListener() {
        @Override public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
        @Override public void onGetScaleData(QNBleDevice d, QNScaleData data) { measured.add(data); }
        @Override public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> storedDataList) { }
        @Override public void onGetElectric(QNBleDevice d, int electric) { events.add("electric " + electric); }
        @Override public void onScaleStateChange(QNBleDevice d, int status) { events.add("state " + status); }
        @Override public void onScaleEventChange(QNBleDevice d, int scaleEvent) { }
        @Override public void onGetBatteryLevel(QNBleDevice d, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice d, String sn) { }
        @Override public void onGetBleVer(QNBleDevice d, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }
    };

    @Before
    public void setUp() {
        ScaleConfigManager.getInstance().setScaleConfig(null);
        // setDataListener's receiver, registered as QNBleApi registers it
        receiver = new DataEventReceiver(null, null, listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * As QNBleApi.buildProtocolHandler builds it: device and user bound to the receiver, the
     * config's unit (kg), the device's own algorithm (no shape or goal, no selfhood).
     */
    private void build() {
        device = new QNBleDevice().updateModel("0A1B", MAC);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        QNUser user = new QNUser().buildUser("u1", 175, "male", birthday.getTime(), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
        receiver.addDevice(device);
        receiver.setUser(user);
        ScaleConfigManager.getInstance().getScaleConfig().setScaleUnit(1);
        BleScale scale = new BleScale();
        scale.setAlgorithm(device.getDefaultAlgorithm());
        scale.setMac(device.getMac());
        scale.setScaleCategory(device.getDecoderDeviceType());
        scale.setModelId(device.getModeId());
        handler = new QNBleProtocolHandler(scale, user.toBleUser(user, device.isUserScale()), device, delegate, context);
    }

    /**
     * The stand-in scale on the app's link: what it notifies is handed to the handler as coming
     * on this service and characteristic.
     */
    private OrdinaryScaleStandIn scaleOnLink(int scaleType, UUID service, UUID readCharacteristic) {
        return new OrdinaryScaleStandIn(MAC, scaleType, true, false, false, 85) {
            @Override
            public void notify(UUID characteristic, byte[] frame) {
                handler.onGetBleData(service.toString(), readCharacteristic.toString(), frame);
            }
        };
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String write(UUID service, UUID characteristic) {
        return "write " + service + " " + characteristic;
    }

    private static void assertChecksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        assertEquals((byte) sum, frame[frame.length - 1]);
    }

    @Test
    public void bytesHandedInWritesHandedOutResultsReachTheListener() {
        build();
        OrdinaryScaleStandIn scale = scaleOnLink(0x01, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
        long before = System.currentTimeMillis() / 1000 - OrdinaryScaleStandIn.SCALE_EPOCH_SECONDS;
        handler.prepare();
        scale.sendInfo(2, 3);
        idle(400);
        long after = System.currentTimeMillis() / 1000 - OrdinaryScaleStandIn.SCALE_EPOCH_SECONDS;

        // The unit (kg) to the write characteristic: 13 09 01 01 10 00 00 00, sum 0x13+0x09+0x01+0x01+0x10 = 0x2E
        assertEquals(write(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE), asked.get(0));
        assertArrayEquals(new byte[]{0x13, 0x09, 0x01, 0x01, 0x10, 0, 0, 0, 0x2E}, written.get(0));
        // 300 ms later the time to the BLE writer: 20 08 01, seconds since 2000-01-01 UTC+8
        // little-endian, the sum
        assertEquals(write(BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER), asked.get(1));
        byte[] time = written.get(1);
        assertArrayEquals(new byte[]{0x20, 0x08, 0x01}, Arrays.copyOf(time, 3));
        long seconds = (time[3] & 0xFFL) | (time[4] & 0xFFL) << 8 | (time[5] & 0xFFL) << 16 | (time[6] & 0xFFL) << 24;
        assertTrue(seconds >= before && seconds <= after);
        assertChecksum(time);

        scale.sendRealTime(65.30);
        idle(10);
        scale.sendFinal(65.30, 500, 450);
        idle(10);

        // The final weight acknowledged: 1F 05 01 10, sum 0x1F+0x05+0x01+0x10 = 0x35
        assertEquals(3, written.size());
        assertArrayEquals(new byte[]{0x1F, 0x05, 0x01, 0x10, 0x35}, written.get(2));
        // start 5, real time 6 (weight 6530 / 100 = 65.3), done 9
        assertEquals(List.of("state 5", "state 6", "weight 65.3", "state 9"), events);
        assertEquals(1, measured.size());
        List<QNScaleItemData> items = measured.get(0).getAllItem();
        // Man, 175 cm, 30 years, 65.3 kg, R50 = 500:
        // FFM = 0.340*175^2/500 + 0.1534*175 + 0.273*65.3 - 0.127*30 + 4.56 - 12.44
        //     = 20.825 + 26.845 + 17.8269 - 3.81 + 4.56 - 12.44 = 53.8069
        // fat = (65.3 - 53.8069) / 65.3 * 100 = 17.60 -> 17.6; BMI = 65.3 / 1.75^2 = 21.32 -> 21.3
        assertEquals(65.3, items.get(0).getValue(), 1e-9);
        assertEquals(21.3, items.get(1).getValue(), 1e-9);
        assertEquals(17.6, items.get(2).getValue(), 1e-9);
    }

    @Test
    public void holtekChargingScaleGetsOneWriteCharacteristicAndABatteryRead() {
        build();
        // Frames before prepare are dropped
        OrdinaryScaleStandIn scale = scaleOnLink(0x20, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
        scale.sendInfo(2, 3);
        idle(400);
        assertTrue(asked.isEmpty());

        handler.prepare();
        scale.sendInfo(2, 3);
        idle(400);
        // Holtek: the unit to its one write characteristic; no time until the scale asks. The
        // charging model (type 0x20) has its battery read 100 ms on.
        String holtekWrite = write(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
        assertEquals(List.of(holtekWrite,
                "read " + BleConst.UUID_BATTERY_INFO_SERVICE + " " + BleConst.UUID_BATTERY_INFO_READER), asked);
        // 13 09 20 01 10 00 00 00, sum 0x13+0x09+0x20+0x01+0x10 = 0x4D
        assertArrayEquals(new byte[]{0x13, 0x09, 0x20, 0x01, 0x10, 0, 0, 0, 0x4D}, written.get(0));

        // The app's read answers with one byte, 85 %
        handler.onGetBleData(BleConst.UUID_BATTERY_INFO_SERVICE.toString(), BleConst.UUID_BATTERY_INFO_READER.toString(), new byte[]{85});
        // The scale asks for the time (0x14): 20 08 20 ... on the same write characteristic
        scale.notify(BleConst.UUID_IBT_READ_1, scale.frame(0x14));
        idle(10);
        assertEquals(holtekWrite, asked.get(2));
        assertArrayEquals(new byte[]{0x20, 0x08, 0x20}, Arrays.copyOf(written.get(1), 3));
        assertChecksum(written.get(1));
        assertEquals(List.of("state 5", "electric 85"), events);
    }
}
