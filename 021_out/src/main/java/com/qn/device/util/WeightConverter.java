package com.qn.device.util;

import com.qn.device.config.UnitConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts a weight in kg into a scale unit (UnitConverter.SCALE_UNIT_*), to one decimal place,
 * rounded half up. 1 lb = 0.45359237 kg, 1 jin = 0.5 kg, 1 st = 14 lb = 6.35029318 kg.
 */
public class WeightConverter {

    private static final double KG_PER_LB = 0.45359237;
    private static final double KG_PER_JIN = 0.5;
    private static final double KG_PER_ST = 14 * KG_PER_LB;

    public static double convert(double kg, int scaleUnit) {
        double value;
        switch (scaleUnit) {
            case UnitConverter.SCALE_UNIT_LB:
                value = kg / KG_PER_LB;
                break;
            case UnitConverter.SCALE_UNIT_JIN:
                value = kg / KG_PER_JIN;
                break;
            case UnitConverter.SCALE_UNIT_ST:
                value = kg / KG_PER_ST;
                break;
            default:
                value = kg;
        }
        return new BigDecimal(String.valueOf(value)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The converted number followed by its unit, e.g. 60.0 kg in lb gives "132.3lb".
     */
    public static String formatWeight(double kg, int scaleUnit) {
        String unitText;
        switch (scaleUnit) {
            case UnitConverter.SCALE_UNIT_LB:
                unitText = "lb";
                break;
            case UnitConverter.SCALE_UNIT_JIN:
                unitText = "斤";
                break;
            case UnitConverter.SCALE_UNIT_ST:
                unitText = "st";
                break;
            default:
                unitText = "kg";
        }
        return convert(kg, scaleUnit) + unitText;
    }
}
