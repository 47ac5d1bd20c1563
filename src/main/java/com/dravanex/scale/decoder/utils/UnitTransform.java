package com.dravanex.scale.decoder.utils;

import com.dravanex.scale.constant.BroadcastConst;
import com.dravanex.scale.constant.FoodietConst;

/**
 * 单位转换：秤端单位（BleScaleConfig：kg 0x01，lb 0x02，斤 0x04，st 0x08）、广播秤单位
 * （BroadcastConst：kg 1，lb 2，斤 3）、QNConfig 单位（kg 0，lb 1，斤 2，st 3）和厨房秤单位（FoodietConst）。
 */
public class UnitTransform {

    /**
     * 广播秤单位 -> 秤端单位
     */
    public static int toScaleUnit(int broadcastUnit) {
        switch (broadcastUnit) {
            case BroadcastConst.UNIT_LB_BROADCAST:
                return 0x02;
            case BroadcastConst.UNIT_JIN_BROADCAST:
                return 0x04;
            default:
                return 0x01;
        }
    }

    /**
     * 秤端单位 -> 广播秤单位. Broadcast scales have no st, so st is shown in lb.
     */
    public static int toBroadcastUnit(int scaleUnit) {
        switch (scaleUnit) {
            case 0x02:
            case 0x08:
                return BroadcastConst.UNIT_LB_BROADCAST;
            case 0x04:
                return BroadcastConst.UNIT_JIN_BROADCAST;
            default:
                return BroadcastConst.UNIT_KG_BROADCAST;
        }
    }

    /**
     * QNConfig 单位 -> 广播秤单位 (the unit of the phone's enhanced broadcast). st goes out as lb.
     */
    public static int bleToBroadcast(int unit) {
        switch (unit) {
            case 1:
            case 3:
                return BroadcastConst.UNIT_LB_BROADCAST;
            case 2:
                return BroadcastConst.UNIT_JIN_BROADCAST;
            default:
                return BroadcastConst.UNIT_KG_BROADCAST;
        }
    }

    /**
     * 厨房秤帧里的单位 -> SDK 的厨房秤单位; an unknown code gives g.
     */
    public static int foodietBleToFoodietProtocol(int bleUnit) {
        switch (bleUnit) {
            case FoodietConst.UNIT_ML_BLE:
                return FoodietConst.UNIT_ML;
            case FoodietConst.UNIT_OZ_BLE:
                return FoodietConst.UNIT_OZ;
            case FoodietConst.UNIT_LB_OZ_BLE:
                return FoodietConst.UNIT_LB_OZ;
            default:
                return FoodietConst.UNIT_G;
        }
    }

    /**
     * SDK 的厨房秤单位 -> 厨房秤帧里的单位; an unknown code gives g.
     */
    public static int foodietToBleProtocol(int unit) {
        switch (unit) {
            case FoodietConst.UNIT_ML:
                return FoodietConst.UNIT_ML_BLE;
            case FoodietConst.UNIT_OZ:
                return FoodietConst.UNIT_OZ_BLE;
            case FoodietConst.UNIT_LB_OZ:
                return FoodietConst.UNIT_LB_OZ_BLE;
            default:
                return FoodietConst.UNIT_G_BLE;
        }
    }
}
