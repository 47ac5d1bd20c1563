/*
 * Constants for broadcast scales: the weight ratio, the unit codes found in bits 1 and 2 of
 * advertisement byte 20, parts of advertise data, and timeouts.
 */
package com.dravanex.scale.constant;

/**
 * 广播秤通信相关常量
 */
public interface BroadcastConst {

    String MANUFACTURER_DATA_PREFIX = "0201060609";

    long TIME_CONNECTED_OUT_MILLS = 5 * 1000;

    double BROADCAST_WEIGHT_RATIO = 100;

    String ADVERTISE_SCAN_DATA_UUID_PREFIX = "fefe";

    String ADVERTISE_SCAN_DATA_UUID_SUFFIX = "0000000000";

    /**
     * BroadcastDecoderImpl treats unit code 0 in a frame as UNIT_KG_BROADCAST.
     */
    int UNIT_KG_BROADCAST = 1;
    int UNIT_LB_BROADCAST = 2;
    int UNIT_JIN_BROADCAST = 3;

    int NONE_BATTERY_VALUE = -1;
}
