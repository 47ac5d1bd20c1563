package com.qn.device.config;

/**
 * Turns the SDK's weight unit codes (QNUnit: 0 kg, 1 lb, 2 jin, 3 st) into the unit codes the
 * scale protocol and BleScaleConfig use (0x01 kg, 0x02 lb, 0x04 jin, 0x08 st), the same mapping as
 * connectHeightScaleDevice writes for the height scale.
 */
public class UnitConverter {

    public static final int SCALE_UNIT_KG = 0x01;
    public static final int SCALE_UNIT_LB = 0x02;
    public static final int SCALE_UNIT_JIN = 0x04;
    public static final int SCALE_UNIT_ST = 0x08;

    /**
     * Any code other than lb, jin and st is taken as kg.
     */
    public static int toScaleUnit(int unit) {
        switch (unit) {
            case 1:
                return SCALE_UNIT_LB;
            case 2:
                return SCALE_UNIT_JIN;
            case 3:
                return SCALE_UNIT_ST;
            default:
                return SCALE_UNIT_KG;
        }
    }
}
