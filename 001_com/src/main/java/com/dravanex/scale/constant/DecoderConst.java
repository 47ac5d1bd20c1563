/*
 * Holds the constants shared by the scale decoders and their listeners: intent action strings for
 * broadcasts, extra keys for their payloads, timing and weight limits, and measurement state
 * codes. Every string starts with the same package prefix, and receivers must match the string
 * values rather than the constant names, which differ in a few places. MAX_WEIGHT bounds
 * decodeWeight, which keeps dividing by 10 until the result is no more than 250. The state codes 5
 * to 9 run in measurement order, from start through real-time weight, body fat and heart rate to
 * completion. MeasureDecoder starts its state at 1, outside this range, so the first of these
 * codes always reaches its callback.
 */
package com.dravanex.scale.constant;

/**
 * An interface used as a constant holder, so every field is implicitly public static final and
 * implementing classes can use the names unqualified.
 */
public interface DecoderConst {

    long BASE_TIME_2000_YEAR_MILLS = 946656000L;

    //下秤 延时 准备测量
    long DELAY_PREPARE_MEASURE_FAT = 1500;

    //测量 脂肪参数 过程
    long MEASURE_FAT_CAST_TIME = 4500;

    //最大可能的测量体重
    double MAX_WEIGHT = 250;

    //默认除数因子
    double DEFAULT_DIVISION = 10.0;

    //传递的体脂秤
    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";

    //传递的测量 用户
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

    //不检查 gps权限
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

    //获取实时体重广播
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";

    //传递的 体重
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";

    //传递的 另外一只脚 体重(双脚模式)
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";

    //获取实时测量结果广播
    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";

    //传递的 测量数据
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    //获取历史数据
    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    //历史数据
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    //获取电量
    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    /**
     * Payload key paired with the battery broadcast above.
     */
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";

    //是否支持心率
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    /**
     * These strings do not follow their constant names: the action ends in IS_SUPPORT_DATA and
     * this key has no EXTRA_ segment, so both senders and receivers must use the constants rather
     * than retyping the names.
     */
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    //食物秤数据
    String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";

    /**
     * Status flag keys for the food scale data broadcast above, with one key per condition so each
     * can be set on its own.
     */
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";


    //扫码结果
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";

    //厂家协议版本
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";

    //qn获取型号广播
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    //qn获取型号广播传递的mac
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    //qn获取型号广播传递的内置型号
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

    //型号写入成功的广播
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";

    /**
     * 用户id注册广播
     */
    String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    /**
     * Payload key paired with the user id registration broadcast above; the two delete broadcasts
     * below follow the same action-and-key pattern.
     */
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";

    /**
     * 删除Id广播
     */
    String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";

    /**
     * 删除用户自定义广播
     */
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    /**
     * 获取访客模式广播
     */
    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    /**
     * 访客模式实时数据
     */
    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

    /**
     * 秤的wifi链接状态
     */
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
    /**
     * Pairs with the wifi status broadcast above, whose action string, unlike most here, has no
     * BROADCAST_ segment.
     */
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";

    /**
     * openApi广播 数据准备完毕，开始发送体重脂肪数据
     */
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";

    /**
     * openApi广播 数据准备完毕，设置用户指定信息，完成
     */
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    /**
     * Key for the id of the user whose info sync finished, sent with
     * BROADCAST_ON_SYNC_USER_INFO_COMPLETE.
     */
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";

    /**
     * openApi广播 开始测量
     */
    int STATE_START_MEASURE = 5;

    /**
     * openApi广播 实时测量完成
     */
    int STATE_REAL_TIME = 6;

    /**
     * openApi广播 体脂数据测量完成
     */
    int STATE_BODYFAT = 7;

    /**
     * openApi广播 心率测量完成
     */
    int STATE_HEART_RATE = 8;

    /**
     * openApi广播 测量完毕
     */
    int STATE_MEASURE_COMPLETED = 9;


    /**
     * Lies outside the 0 to 100 range a battery percent can take, so it cannot be mistaken for a
     * real reading.
     */
    int NONE_BATTERY_VALUE = -1;


}
