/*
 * Converts a kilogram weight to a scale unit code and rounds it, and formatWeight then appends
 * that unit's label. Any unit code not listed is treated as kg.
 */
package com.qn.device.util;

import com.qn.device.config.UnitConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 把 kg 体重换成秤端单位（UnitConverter 的单位位）：1 kg = 2.2046226 lb，1 kg = 2 斤，1 st = 14 lb。
 * kg、lb、斤保留一位小数，st 保留两位，均四舍五入。
 */
public class WeightConverter {

    private static final double LB_PER_KG = 2.2046226;
    private static final double JIN_PER_KG = 2;
    private static final double LB_PER_ST = 14;

    public static double convert(double kg, int scaleUnit) {
        switch (scaleUnit) {
            case UnitConverter.SCALE_UNIT_LB:
                return round(kg * LB_PER_KG, 1);
            case UnitConverter.SCALE_UNIT_JIN:
                return round(kg * JIN_PER_KG, 1);
            case UnitConverter.SCALE_UNIT_ST:
                // Stones go through pounds: 70 kg is 154.323582 lb, and divided by 14 that is
                // 11.0231…, kept as 11.02.
                return round(kg * LB_PER_KG / LB_PER_ST, 2);
            default:
                return round(kg, 1);
        }
    }

    /**
     * 换算后的数值带上单位，如 "154.3lb"。
     */
    public static String formatWeight(double kg, int scaleUnit) {
        double value = convert(kg, scaleUnit);
        switch (scaleUnit) {
            case UnitConverter.SCALE_UNIT_LB:
                return value + "lb";
            case UnitConverter.SCALE_UNIT_JIN:
                return value + "斤";
            case UnitConverter.SCALE_UNIT_ST:
                return value + "st";
            default:
                return value + "kg";
        }
    }

    private static double round(double value, int scale) {
        // Going through String.valueOf rounds the shortest decimal form, not the exact binary
        // value. Rounding 2.675 to two places gives 2.68 here, where new BigDecimal(2.675) would
        // give 2.67.
        return new BigDecimal(String.valueOf(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
