/*
 * Checks the two-step path a public QNUnit code takes: UnitConverter.toScaleUnit maps it to the
 * scale's unit, and WeightConverter then converts kilograms to that unit and rounds it, or formats
 * it with the unit's text.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;

import com.qn.device.config.UnitConverter;
import com.qn.device.constant.QNUnit;
import com.qn.device.util.WeightConverter;

import org.junit.Test;

/**
 * QNBleApi.convertWeight / convertWeightWithTargetUnit: WeightConverter on the scale unit that
 * UnitConverter gives for the public QNUnit code.
 */
public class WeightConversionTest {

    /**
     * Composes both steps, so each assertion covers the code mapping as well as the conversion and
     * rounding.
     */
    private static double convert(double kg, int unit) {
        return WeightConverter.convert(kg, UnitConverter.toScaleUnit(unit));
    }

    @Test
    public void convertsKgToEachUnitWithItsRounding() {
        // 70 kg: kg 70.0; lb 70 * 2.2046226 = 154.323582 -> 154.3; jin 70 * 2 = 140.0;
        // st 154.323582 / 14 = 11.023113 -> 11.02
        assertEquals(70.0, convert(70, QNUnit.WEIGHT_UNIT_KG), 0);
        // A delta of 0 asks for exact double equality, so the rounded result must be the very
        // double written here.
        assertEquals(154.3, convert(70, QNUnit.WEIGHT_UNIT_LB), 0);
        assertEquals(140.0, convert(70, QNUnit.WEIGHT_UNIT_JIN), 0);
        // Stones keep two decimals, where kg, lb and jin keep one.
        assertEquals(11.02, convert(70, QNUnit.WEIGHT_UNIT_ST), 0);
        // half-up: 72.35 kg -> 72.4 kg; 72.35 * 2 = 144.7 jin; 72.35 * 2.2046226 = 159.5044451 -> 159.5 lb
        assertEquals(72.4, convert(72.35, QNUnit.WEIGHT_UNIT_KG), 0);
        assertEquals(144.7, convert(72.35, QNUnit.WEIGHT_UNIT_JIN), 0);
        assertEquals(159.5, convert(72.35, QNUnit.WEIGHT_UNIT_LB), 0);
        // an unknown code is kg
        assertEquals(70.0, convert(70, 9), 0);
    }

    @Test
    public void formatsWithTheUnitText() {
        // 70 kg as above; 100 kg: 220.46226 -> 220.5 lb, 220.46226 / 14 = 15.747304 -> 15.75 st
        assertEquals("154.3lb", WeightConverter.formatWeight(70, UnitConverter.toScaleUnit(QNUnit.WEIGHT_UNIT_LB)));
        // Jin is formatted with its Chinese character and not with a Latin suffix.
        assertEquals("140.0斤", WeightConverter.formatWeight(70, UnitConverter.toScaleUnit(QNUnit.WEIGHT_UNIT_JIN)));
        assertEquals("15.75st", WeightConverter.formatWeight(100, UnitConverter.toScaleUnit(QNUnit.WEIGHT_UNIT_ST)));
        assertEquals("70.0kg", WeightConverter.formatWeight(70, UnitConverter.toScaleUnit(QNUnit.WEIGHT_UNIT_KG)));
    }
}
