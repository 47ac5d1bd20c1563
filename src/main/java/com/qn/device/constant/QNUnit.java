package com.qn.device.constant;

/**
 * 单位码。体重单位交给 convertWeight / QNConfig.setUnit，身高单位交给 QNConfig.setHeightUnit。
 * 秤端协议的单位位：kg 0x01，lb 0x02，斤 0x04，st 0x08（见 UnitConverter.toScaleUnit）。
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;

    /** 厨房秤单位（QNBleKitchenConfig.setUnit，onBleKitchenUnitChange），与秤端 FoodietConst 的码相同 */
    int WEIGHT_UNIT_G = 4;
    int WEIGHT_UNIT_ML = 5;
    int WEIGHT_UNIT_OZ = 6;
    int WEIGHT_UNIT_LB_OZ = 7;

    int HEIGHT_UNIT_CM = 0;
    int HEIGHT_UNIT_INCH = 1;
}
