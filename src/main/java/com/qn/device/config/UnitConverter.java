/*
 * Maps a public weight unit code to the scale protocol's unit value through one switch, with no
 * state kept between calls.
 */
package com.qn.device.config;

import com.qn.device.constant.QNUnit;

/**
 * 把公开的体重单位码（QNUnit.WEIGHT_UNIT_*）换成秤端协议的单位位：kg 0x01，lb 0x02，斤 0x04，st 0x08。
 * 该值交给 BleScaleConfig.setScaleUnit，也交给 WeightConverter。
 */
public class UnitConverter {

    public static final int SCALE_UNIT_KG = 0x01;
    public static final int SCALE_UNIT_LB = 0x02;
    public static final int SCALE_UNIT_JIN = 0x04;
    public static final int SCALE_UNIT_ST = 0x08;

    /**
     * 未知的单位码按 kg 处理。
     */
    public static int toScaleUnit(int unit) {
        // Example: WEIGHT_UNIT_ST (3) returns 0x08, while WEIGHT_UNIT_KG (0), the kitchen codes 4
        // to 7 and any negative code all reach the default and return 0x01.
        switch (unit) {
            case QNUnit.WEIGHT_UNIT_LB:
                return SCALE_UNIT_LB;
            case QNUnit.WEIGHT_UNIT_JIN:
                return SCALE_UNIT_JIN;
            case QNUnit.WEIGHT_UNIT_ST:
                return SCALE_UNIT_ST;
            default:
                return SCALE_UNIT_KG;
        }
    }
}
