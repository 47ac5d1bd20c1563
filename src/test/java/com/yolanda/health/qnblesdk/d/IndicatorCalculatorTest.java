/*
 * Feeds IndicatorCalculator.getItemData a male or female QNUser and a BleScaleData reading, and
 * checks each derived value against a hand-worked figure. The helpers build a user in which only
 * gender and height vary, and a reading from a weight with fat, water and protein percentages;
 * value returns the number for one item type. The tests cover standard and visual weight, the mass
 * items, the three control values above, below and between the thresholds, the ends of the mineral
 * salt band, and a reading with no body fat.
 */
package com.yolanda.health.qnblesdk.d;

import static org.junit.Assert.assertEquals;

import com.dravanex.scale.model.BleScaleData;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.out.QNUser;
import com.yolanda.health.qnblesdk.constant.QNIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The derived items (18-27) that QNScaleData takes from IndicatorCalculator, and the branches of
 * the control values.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorCalculatorTest {

    /**
     * Tolerance for six-decimal figures such as 5.263158.
     */
    private static final double D = 1e-6;

    /**
     * Only gender and height vary; the birthday and the other fields are fixed.
     */
    private static QNUser user(String gender, int height) {
        return new QNUser().buildUser("u1", height, gender, new Date(0), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
    }

    /**
     * fat, water and protein are percentages of weight, as the mass items show: 70 kg at 18
     * percent fat is 12.6 kg.
     */
    private static BleScaleData reading(double weight, double fat, double water, double protein) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setBodyfat(fat);
        data.setWater(water);
        data.setProtein(protein);
        return data;
    }

    /**
     * Calls getItemData once for each type, so every assertion builds its item afresh from the
     * same reading.
     */
    private static double value(QNUser user, BleScaleData data, int type) {
        return IndicatorCalculator.getItemData(user, data, type).getValue();
    }

    @Test
    public void manAboveStandardWithFatOverTheThreshold() {
        QNUser man = user("male", 175);
        BleScaleData data = reading(70, 18, 55, 17);
        // standard weight (175 - 80) * 0.7 = 66.5; best visual weight (175 - 100) * 0.9 = 67.5
        assertEquals(66.5, value(man, data, QNIndicator.TYPE_STAND_WEIGHT_INDEX), D);
        assertEquals(67.5, value(man, data, QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX), D);
        // obesity (70 - 66.5) * 100 / 66.5 = 5.263158
        assertEquals(5.263158, value(man, data, QNIndicator.TYPE_OBESITY_DEGREE_INDEX), D);
        // fat mass 70 * 18 / 100 = 12.6; water mass 70 * 55 / 100 = 38.5; protein 70 * 17 / 100 = 11.9
        assertEquals(12.6, value(man, data, QNIndicator.TYPE_FAT_MASS_INDEX), D);
        assertEquals(38.5, value(man, data, QNIndicator.TYPE_WATER_CONTENT_INDEX), D);
        assertEquals(11.9, value(man, data, QNIndicator.TYPE_PROTEIN_MASS_INDEX), D);
        // 70 > 66.5 and 18 > 15 + 1: fat excess (18 - 15) / 100 * 70 = 2.1 kg;
        // fat control -2.1, weight control -2.1 * 2 / 3 = -1.4, muscle control 2.1 / 3 = 0.7
        assertEquals(-2.1, value(man, data, QNIndicator.TYPE_FAT_CONTROL_INDEX), D);
        assertEquals(-1.4, value(man, data, QNIndicator.TYPE_WEIGHT_CONTROL_INDEX), D);
        assertEquals(0.7, value(man, data, QNIndicator.TYPE_MUSCLE_CONTROL_INDEX), D);
        // bone 2.9 kg lies in the 60-75 kg man's band 2.7-3.1: mineral salt standard (1)
        data.setBone(2.9);
        // Mineral salt is a level and not a mass, so it is compared exactly with a delta of 0.
        assertEquals(1, value(man, data, QNIndicator.TYPE_MINERAL_SALT_INDEX), 0);
        // the band's ends 2.7 and 3.1 are standard too
        data.setBone(2.7);
        assertEquals(1, value(man, data, QNIndicator.TYPE_MINERAL_SALT_INDEX), 0);
        data.setBone(3.1);
        assertEquals(1, value(man, data, QNIndicator.TYPE_MINERAL_SALT_INDEX), 0);
    }

    @Test
    public void controlsBelowStandardAndInBetween() {
        QNUser man = user("male", 175);
        // 60 < 66.5 - 1 and 12 < 15: weight control 66.5 - 60 = 6.5, fat 6.5 / 3 = 2.166667,
        // muscle 6.5 * 2 / 3 = 4.333333
        BleScaleData under = reading(60, 12, 55, 17);
        assertEquals(6.5, value(man, under, QNIndicator.TYPE_WEIGHT_CONTROL_INDEX), D);
        assertEquals(2.166667, value(man, under, QNIndicator.TYPE_FAT_CONTROL_INDEX), D);
        assertEquals(4.333333, value(man, under, QNIndicator.TYPE_MUSCLE_CONTROL_INDEX), D);
        // 66 is neither above 66.5 nor below 65.5: no control
        BleScaleData between = reading(66, 15.5, 55, 17);
        // Fat at 15.5 is not above the 15 + 1 threshold either, so no branch applies to any of the
        // three controls.
        assertEquals(0, value(man, between, QNIndicator.TYPE_WEIGHT_CONTROL_INDEX), 0);
        assertEquals(0, value(man, between, QNIndicator.TYPE_FAT_CONTROL_INDEX), 0);
        assertEquals(0, value(man, between, QNIndicator.TYPE_MUSCLE_CONTROL_INDEX), 0);
    }

    @Test
    public void womanHasHerOwnStandardWeightAndFatThreshold() {
        QNUser woman = user("female", 160);
        // The standard-weight checks below use a delta of 1e-4, because factors such as 1.37 and
        // 0.45 carry binary rounding.
        BleScaleData data = reading(55, 28, 50, 15);
        // standard weight (1.37 * 160 - 110) * 0.45 = 109.2 * 0.45 = 49.14;
        // best visual weight (160 - 100) * 0.8 = 48
        assertEquals(49.14, value(woman, data, QNIndicator.TYPE_STAND_WEIGHT_INDEX), 1e-4);
        assertEquals(48, value(woman, data, QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX), 1e-4);
        // threshold 22: fat excess (28 - 22) / 100 * 55 = 3.3; weight control -2.2
        assertEquals(-3.3, value(woman, data, QNIndicator.TYPE_FAT_CONTROL_INDEX), D);
        assertEquals(-2.2, value(woman, data, QNIndicator.TYPE_WEIGHT_CONTROL_INDEX), D);
    }

    @Test
    public void readingWithoutBodyFatZeroesEveryItem() {
        QNUser man = user("male", 175);
        BleScaleData weightOnly = reading(70, 0, 0, 0);
        // Walks every type code from fat mass to muscle control inclusive and names the failing
        // type in the message.
        for (int type = QNIndicator.TYPE_FAT_MASS_INDEX; type <= QNIndicator.TYPE_MUSCLE_CONTROL_INDEX; type++) {
            assertEquals("type " + type, 0, value(man, weightOnly, type), 0);
        }
    }
}
