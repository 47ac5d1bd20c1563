/*
 * Robolectric tests of BroadcastDecoderImpl and BaseBroadcastData using frames built by
 * StandInBroadcastScale. setUp wires the decoder to a MeasureCallback that appends each state,
 * real-time weight and result into lists. The tests feed frames through handleData and check that
 * a repeated frame id is reported once, that an unsteady frame gives real time and a steady frame
 * gives data, and that the unit bits decode into unit types. The last test also checks that
 * RealScaleInfoManager's listener hears only the unit changes.
 */
package com.dravanex.scale.broadcast;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.standin.StandInBroadcastScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of the broadcast frames: frame ids, steadiness and the unit bits. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDecoderRulesTest {

    private static final String MAC = "C4:A9:01:02:03:0F";

    /**
     * One list per callback method, each kept in call order. onGetStoreData is left empty, so
     * stored data is not checked.
     */
    private final List<Double> realTime = new ArrayList<>();
    private final List<ScaleMeasuredBean> data = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private BroadcastDecoderImpl decoder;
    private StandInBroadcastScale scale;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setModelId("0A1B");
        bleScale.setScaleCategory(120);
        // The BleScale carries the same MAC and model id as the scale below; the BleUser is left
        // at its defaults.
        decoder = new BroadcastDecoderImpl(context, bleScale, new BleUser(), new MeasureCallback() {
            @Override
            public void onMeasureStateChange(int newState) {
                states.add(newState);
            }

            @Override
            public void onGetRealTimeWeight(double weight, double weightLeft) {
                realTime.add(weight);
            }

            @Override
            public void onGetData(ScaleMeasuredBean bean) {
                data.add(bean);
            }

            @Override
            public void onGetStoreData(List<ScaleMeasuredBean> beanList) {
            }
        });
        // The last argument is the unit code the scale writes into its frames; here it is 1.
        scale = new StandInBroadcastScale(context, MAC, "0A1B", false, 1);
    }

    @After
    public void tearDown() {
        // RealScaleInfoManager is a shared singleton, so its listener is cleared to keep it from
        // leaking into other tests.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(null);
    }

    @Test
    public void aRepeatedFrameIdIsReportedOnce() {
        // 72.35 kg = 7235 = 0x1C43, sent low byte first; R50 500 Ohm
        decoder.handleData(scale.frame(72.35, 500, false, 6));
        // Frame id 7 is sent twice while steady; the second copy must add neither data nor a
        // state.
        decoder.handleData(scale.frame(72.35, 500, true, 7));
        decoder.handleData(scale.frame(72.35, 500, true, 7));
        // The unsteady frame with id 6 gives the one real-time weight; the steady frame with id 7
        // adds no real-time entry.
        assertEquals(1, realTime.size());
        assertEquals(72.35, realTime.get(0), 1e-9);
        assertEquals(1, data.size());
        assertEquals(72.35, data.get(0).getData().getWeight(), 1e-9);
        assertEquals(500, data.get(0).getData().getResistance50());
        // unsteady -> state 6 (real time), steady -> 9 (completed), reported once each
        assertEquals(List.of(6, 9), states);

        // a new frame id is a new weighing: 80.00 kg
        decoder.handleData(scale.frame(80.0, 480, true, 8));
        assertEquals(2, data.size());
        assertEquals(80.0, data.get(1).getData().getWeight(), 1e-9);
    }

    @Test
    public void theUnitBitsOfByte20() {
        // Unit code 0 here, which the next line expects to read as kg (1).
        StandInBroadcastScale kg = new StandInBroadcastScale(RuntimeEnvironment.getApplication(), MAC, "0A1B", false, 0);
        // bits 1-2: 0 is read as kg (1), then 2 lb, 3 jin; bit 0 is the steady flag
        assertEquals(1, BaseBroadcastData.buildData(kg.frame(60, 0, true, 1)).getUnitType());
        assertEquals(true, BaseBroadcastData.buildData(kg.frame(60, 0, true, 1)).isSteady());
        List<Integer> units = new ArrayList<>();
        // Records the scale unit of each ScaleInfo the decoder reports, to count the unit changes.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener((ScaleInfo info) -> units.add(info.getScaleUnit()));
        for (int unit = 1; unit <= 3; unit++) {
            StandInBroadcastScale s = new StandInBroadcastScale(RuntimeEnvironment.getApplication(), MAC, "0A1B", false, unit);
            assertEquals(unit, BaseBroadcastData.buildData(s.frame(60, 0, false, 1)).getUnitType());
            // Each frame is fed twice, so a report for the repeat would show up as a duplicate in
            // units.
            decoder.handleData(s.frame(60, 0, false, 1));
            decoder.handleData(s.frame(60, 0, false, 1));
        }
        // the decoder reports scale units, once per change: ScaleInfo starts at kg (1), so only lb
        // (0x02) and jin (0x04) are changes
        assertEquals(List.of(0x02, 0x04), units);
    }
}
