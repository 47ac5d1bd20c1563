/*
 * Constants shared by the scale code: intent actions and extra keys for the local broadcasts sent
 * by MeasurePresenter and ScaleBleService, limits and timings, and the measurement state codes
 * that decoders report through changeMeasureState.
 */
package com.dravanex.scale.constant;

/**
 * 体脂体重秤通信相关常量
 */
public interface DecoderConst {

    long BASE_TIME_2000_YEAR_MILLS = 946656000L;

    long DELAY_PREPARE_MEASURE_FAT = 1500;

    long MEASURE_FAT_CAST_TIME = 4500;

    double MAX_WEIGHT = 250;

    double DEFAULT_DIVISION = 10;

    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    /**
     * Carries the second weight of a real-time reading; BroadcastDecoderImpl always passes 0 for
     * it.
     */
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";

    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";

    /**
     * BroadcastDecoderImpl reports STATE_REAL_TIME for each unstable frame and
     * STATE_MEASURE_COMPLETED once per new stable frame id; ScaleBleService forwards a state to
     * its presenter only while connected.
     */
    int STATE_START_MEASURE = 5;
    int STATE_REAL_TIME = 6;
    int STATE_BODYFAT = 7;
    int STATE_HEART_RATE = 8;
    int STATE_MEASURE_COMPLETED = 9;
}
