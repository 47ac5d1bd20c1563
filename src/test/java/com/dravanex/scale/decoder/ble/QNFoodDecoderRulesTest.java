/*
 * Feeds hand-built kitchen-scale frames straight into QNFoodDecoderImpl and records what reaches
 * its FoodMeasureBleCallback: status reports, peel-start notices and bytes to write back. The
 * status helper builds each 0x10 frame with a valid checksum, so each test varies only the unit,
 * flag bits and raw count. One test reads the flag bits and step ratio from the reports. The other
 * checks that unit notices arrive through the RealScaleInfoManager singleton, only when the unit
 * changes. It then checks that the scale's peel frame gets exactly one reply written back.
 */
package com.dravanex.scale.decoder.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.constant.FoodietConst;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the kitchen scale's 0x10 frame: flags, the step ratio and the unit notice. */
@RunWith(RobolectricTestRunner.class)
public class QNFoodDecoderRulesTest {

    /**
     * One row per status report, in the order isPeel, isNegative, isOverload, weight, isSteady,
     * weightRadio, isSupportStandby; scaleVersion and scanResult are not kept, so index 5 is the
     * step ratio and index 6 the standby support.
     */
    private final List<Object[]> reports = new ArrayList<>();
    private final List<byte[]> writes = new ArrayList<>();
    /**
     * Every isStartPeel value passed to onFetchIsStartPeel, in arrival order.
     */
    private final List<Boolean> peelStarts = new ArrayList<>();
    private QNFoodDecoderImpl decoder;

    @Before
    public void setUp() {
        BleScale scale = new BleScale();
        scale.setMac("C4:A9:01:02:03:10");
        scale.setScaleCategory(101);
        // Only three callbacks record anything; the state, real-time and stored-data callbacks are
        // left empty because 0x10 and 0x15 frames are not expected to need them here.
        decoder = new QNFoodDecoderImpl(scale, new BleUser(), new FoodMeasureBleCallback() {
            @Override
            public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion,
                                         boolean isSteady, ScanResult scanResult, double weightRadio, boolean isSupportStandby) {
                reports.add(new Object[]{isPeel, isNegative, isOverload, weight, isSteady, weightRadio, isSupportStandby});
            }

            @Override
            public void onFetchIsStartPeel(boolean isStartPeel) {
                peelStarts.add(isStartPeel);
            }

            @Override
            public void writBleData(byte[] data) {
                writes.add(data);
            }

            @Override
            public void onMeasureStateChange(int newState) {
            }

            @Override
            public void onGetRealTimeWeight(double weight, double weightLeft) {
            }

            @Override
            public void onGetData(ScaleMeasuredBean bean) {
            }

            @Override
            public void onGetStoreData(List<ScaleMeasuredBean> beanList) {
            }
        });
    }

    @After
    public void tearDown() {
        // RealScaleInfoManager is a process-wide singleton, so the listener one test installs
        // would otherwise keep adding to that test's list during later tests.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(null);
    }

    /** A 13-byte status frame: [0x10, 13, 0, 0, version, 0, chip, unit, flags, count hi, count lo, standby, sum]. */
    private static byte[] status(int unit, int flags, int count) {
        // The count is split big-endian, e.g. 500 becomes 0x01, 0xF4. The standby byte is fixed at
        // 1, which is why the first report expects isSupportStandby true.
        byte[] f = {0x10, 13, 0, 0, 3, 0, 4, (byte) unit, (byte) flags, (byte) (count >> 8), (byte) count, 1, 0};
        // The checksum is the sum of bytes 0 to 11, wrapped to a byte by the compound +=. The
        // fixed bytes contribute 0x10 + 13 + 3 + 4 + 1 = 37 before the unit, flags and count are
        // added.
        for (int i = 0; i < 12; i++) {
            f[12] += f[i];
        }
        return f;
    }

    @Test
    public void negativeOverloadAndTheStepRatio() {
        // flags 0x0A = negative (bit1) + steady (bit3), step 1: count 250 -> 250 g
        decoder.decodeData(null, status(FoodietConst.UNIT_G_BLE, 0x0A, 250));
        // flags 0x05 = peel (bit0) + overload (bit2)
        decoder.decodeData(null, status(FoodietConst.UNIT_G_BLE, 0x05, 0));
        // flags 0x18 = steady + step 0.1 (bit4): count 0x01F4 = 500 -> 500 x 0.1f = 50.0 (float 0.1)
        decoder.decodeData(null, status(FoodietConst.UNIT_OZ_BLE, 0x18, 500));

        Object[] negative = reports.get(0);
        assertEquals(false, negative[0]);
        assertEquals(true, negative[1]);
        assertEquals(false, negative[2]);
        assertEquals(250.0, (double) negative[3], 0);
        assertEquals(true, negative[4]);
        assertEquals(1.0, (double) negative[5], 0);
        assertEquals(true, negative[6]);

        Object[] overload = reports.get(1);
        assertEquals(true, overload[0]);
        assertEquals(false, overload[1]);
        assertEquals(true, overload[2]);
        // Flags 0x05 leave bit 3 clear, so this report is not steady; its weight is not checked.
        assertEquals(false, overload[4]);

        Object[] tenths = reports.get(2);
        // The ratio reaches the callback as float 0.1 widened to double, about 0.1000000015, so
        // both values need a tolerance rather than the exact 0 used for step 1.
        assertEquals(0.1, (double) tenths[5], 1e-6);
        assertEquals(50.0, (double) tenths[3], 1e-5);
    }

    @Test
    public void theUnitIsNoticedOncePerChangeAndAPeelStartIsAcknowledged() {
        List<Integer> units = new ArrayList<>();
        RealScaleInfoManager.getInstance().setRealScaleInfoListener((ScaleInfo info) -> units.add(info.getScaleUnit()));
        // The same gram frame twice, then millilitres: the listener must fire once per change, and
        // with the app's UNIT_G and UNIT_ML constants rather than the BLE codes in the frames.
        decoder.decodeData(null, status(FoodietConst.UNIT_G_BLE, 0x08, 100));
        decoder.decodeData(null, status(FoodietConst.UNIT_G_BLE, 0x08, 100));
        decoder.decodeData(null, status(FoodietConst.UNIT_ML_BLE, 0x08, 100));
        assertEquals(List.of(FoodietConst.UNIT_G, FoodietConst.UNIT_ML), units);

        // 0x15 [1]: the scale's own peel key; the app answers 0x16 [1] (sum 0x16 + 4 + 1 = 0x1B)
        decoder.decodeData(null, new byte[]{0x15, 4, 1, 0x1A});
        assertEquals(List.of(true), peelStarts);
        assertArrayEquals(new byte[]{0x16, 4, 1, 0x1B}, writes.get(0));
        // The three status frames above wrote nothing back, so the peel reply is the only write.
        assertEquals(1, writes.size());
    }
}
