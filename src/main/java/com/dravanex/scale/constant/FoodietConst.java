package com.dravanex.scale.constant;

/**
 * 蓝牙厨房秤（食物秤）通信常量。
 * <p>
 * Frames are CmdBuilder frames: [cmd, length, payload..., sum8]. The scale notifies 0x10 status
 * frames, 13 bytes long:
 * [0] 0x10, [1] 13, [2..3] reserved, [4] scale version, [5] reserved, [6] BLE chip, [7] unit
 * (UNIT_*_BLE), [8] flags (bit0 peel, bit1 negative, bit2 overload, bit3 steady, bit4 step 0.1,
 * bits5-6 battery, bit7 range), [9..10] weight count, high byte first, [11] bit0 standby supported,
 * [12] sum8.
 * The app writes CMD_SET [unit | SET_PEEL | SET_OFF], answered by CMD_SET_RESULT [result];
 * CMD_SET_STANDBY [minutes], answered by CMD_STANDBY_RESULT [1 ok]. The scale announces a peel
 * started on its own key with CMD_START_PEEL [1], which the app acknowledges with
 * CMD_START_PEEL_ACK.
 */
public interface FoodietConst {

    int CMD_STATUS = 0x10;
    int CMD_SET = 0x13;
    int CMD_SET_RESULT = 0x14;
    int CMD_START_PEEL = 0x15;
    int CMD_START_PEEL_ACK = 0x16;
    int CMD_SET_STANDBY = 0x17;
    int CMD_STANDBY_RESULT = 0x18;

    /**
     * CMD_SET arguments beside the unit bits.
     */
    int SET_PEEL = 0x20;
    int SET_OFF = 0x40;

    /**
     * CMD_SET_RESULT values.
     */
    int RESULT_FAIL = 0;
    int RESULT_UNIT_SET = 1;
    int RESULT_PEEL_SET = 2;

    /**
     * Unit codes in frames (status byte 7 and the CMD_SET argument), one bit each below SET_PEEL.
     */
    int UNIT_G_BLE = 0x01;
    int UNIT_ML_BLE = 0x02;
    int UNIT_OZ_BLE = 0x04;
    int UNIT_LB_OZ_BLE = 0x08;

    /**
     * Unit codes the SDK holds (BleScaleConfig.scaleUnit, ScaleInfo.scaleUnit), equal to QNUnit's
     * kitchen codes.
     */
    int UNIT_G = 4;
    int UNIT_ML = 5;
    int UNIT_OZ = 6;
    int UNIT_LB_OZ = 7;

    /**
     * The scale's unit (UNIT_G ...), sent with BROADCAST_GET_FOOD_SCALE_DATA.
     */
    String EXTRA_UNIT = "com.dravanex.scale.constant.EXTRA_FOOD_SCALE_UNIT";
}
