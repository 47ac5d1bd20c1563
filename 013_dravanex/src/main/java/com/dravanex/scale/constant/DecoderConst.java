/*
 * Shared constants for the scale decoding code: polling delays, a base timestamp for WiFi scales,
 * weight limits, broadcast actions, and integer codes for the stages of a measurement. Each
 * BROADCAST_ action is followed by the EXTRA_ keys that carry its payload. A sender attaches its
 * data under those keys and a receiver reads it back with the same constants. Keys are matched as
 * exact strings, so changing any value breaks the link between every sender and receiver that uses
 * it.
 */
package com.dravanex.scale.constant;

/**
 * Class Note:
 * DecoderConst
 */
public interface DecoderConst {
    /**
     * 获取Fat联网的轮询最高超时时间
     */
    long DELAY_PREPARE_MEASURE_FAT = 1500L;

    /**
     * 获取Fat联网的轮询轮训时间
     */
    long MEASURE_FAT_CAST_TIME = 4500L;

    /**
     * WiFi秤用的默认初始时间戳是2000年1月1号(东八区),单位为秒
     */
    long BASE_TIME_2000_YEAR_MILLS = 946656000L;

    /**
     * 最大测量值
     */
    double MAX_WEIGHT = 250.0;

    /**
     * 最小测量值, 单位/kg
     */
    double DEFAULT_DIVISION = 10.0;

    /*
     *  测量过程值
     */
    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";
    /**
     * Key that sits next to EXTRA_SCALE among the measurement-process extras.
     */
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";
    /**
     * Third of the measurement-process keys; it has no broadcast action of its own in this
     * interface.
     */
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

    /* **********   广播常量  *********  */
    /**
     * 接收秤实时返回的重量数据
     */
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    /**
     * Payload key of BROADCAST_GET_REAL_TIME_WEIGHT.
     */
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    /**
     * Second weight key carried by the same real-time weight broadcast.
     */
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";


    /**
     * 接收秤返回的实时数据
     */
    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    /**
     * Payload key of BROADCAST_GET_REAL_TIME_DATA.
     */
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";


    /**
     * 接收秤发送过来的存储记录
     */
    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    /**
     * Key for the stored records sent with BROADCAST_GET_STORE_DATA; the plural name marks it as
     * holding more than one record.
     */
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";


    /**
     * 接收秤返回的电量等级数据
     */
    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    /**
     * Battery level key; a value equal to NONE_BATTERY_VALUE (-1) means the scale cannot report
     * its battery, so check for it before using the value as a level.
     */
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";


    /**
     * 广播接收秤返回的心率数据
     * 是否支持心率数据,EXTRA_IS_SUPPORT_HEART_DATA为true时支持 EXTRA_IS_SUPPORT_HEART_DATA为false是不支持
     */
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    /**
     * Boolean key read from BROADCAST_GET_IS_SUPPORT_HEART_DATA; receivers register for that
     * action and then read this key.
     */
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    /**
     * 接收秤返回的料理数据
     */
    String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    /**
     * First of three flag keys carried by BROADCAST_GET_FOOD_SCALE_DATA, together with the
     * negative and overload flags below.
     */
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";  // 是否去皮
    /** 重量值负数异常 */
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";
    /** 重量值超过最大值 */
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";


    /**
     * 扫描结果
     */
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";
    /**
     * Scale version key, grouped with the scan-result extras.
     */
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";
    /**
     * Steady flag key; it has no broadcast action of its own here.
     */
    String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";

    /**
     * 写入体脂秤型号广播
     */
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    /**
     * MAC key of BROADCAST_WRITE_SCALE_MODEL; it goes with the internal-model key below in the
     * same broadcast.
     */
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    /**
     * The outcome is reported through BROADCAST_WRITE_SCALE_MODEL_SUCCESS, which defines no extra
     * key.
     */
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

    /**
     * 写入体脂秤型号成功广播
     */
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";


    /**
     * 注册接收秤返回的数据
     * {@link UserRegisterState}
     */
    String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    /**
     * Registration result key; its values follow UserRegisterState, as the javadoc above links.
     */
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";

    /**
     * 删除用户接收秤返回的数据
     */
    String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    /**
     * Payload key of BROADCAST_GET_USER_DELETE_DATA.
     */
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";

    /**
     * 自定义删除用户接收秤返回的数据
     */
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    /**
     * Payload key of the user-defined delete broadcast, kept separate from EXTRA_USER_DELETE_DATA.
     */
    String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    /**
     * 查询用户id接收秤返回的数据
     */
    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    /**
     * Payload key of BROADCAST_GET_USER_VISIT_DATA.
     */
    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

    /**
     * WiFi秤返回的联网状态数据
     */
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
    /**
     * Payload key of BROADCAST_GET_WIFI_CONNECT_STATUS.
     */
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";


    /**
     * 准备读取秤的体重和身体脂肪数据
     * 返回value实体类：{@link com.dravanex.scale.model.BleConnectStatus}
     */
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";


    /**
     * 服务端同步用户数据完成广播
     */
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    /**
     * User id key of BROADCAST_ON_SYNC_USER_INFO_COMPLETE; it is sent together with the index key
     * below.
     */
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";
    String EXTRA_ON_SYNC_USER_INDEX = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX";

    /**
     * 接收秤返回的稳定重量广播
     * 返回value实体类：{@link com.dravanex.scale.model.StableWeightData}
     */
    String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    /**
     * Key for the StableWeightData value of BROADCAST_GET_STABLE_WEIGHT.
     */
    String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";

    /**
     * 接收秤返回的OTA信息广播
     * 返回value实体类：{@link com.dravanex.scale.model.OtaInfoData}
     */
    String BROADCAST_GET_SCALE_OTA_INFO = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO";
    /**
     * Three keys filled in by BROADCAST_GET_SCALE_OTA_INFO: scale version, BLE version and OTA
     * support flag.
     */
    String EXTRA_OTA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION";
    String EXTRA_OTA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION";
    String EXTRA_IS_SUPPORT_OTA = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA";

    /**
     * OTA升级进度广播
     * 返回value实体类：int progress
     */
    String BROADCAST_GET_OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";
    /**
     * Key for the int progress value of BROADCAST_GET_OTA_PROGRESS.
     */
    String EXTRA_OTA_PROGRESS = "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS";

    /* **********   返回码常量  *********  */

    /**
     * 测量重量
     */
    int STATE_START_MEASURE = 5;

    /**
     * 测量重量成功
     */
    int STATE_REAL_TIME = 6;

    /**
     * 测量阻抗
     */
    int STATE_BODYFAT = 7;

    /**
     * 测量心率
     */
    int STATE_HEART_RATE = 8;

    /**
     * 测量完成
     */
    int STATE_MEASURE_COMPLETED = 9;

    /**
     * 不支持获取电量标识值
     */
    int NONE_BATTERY_VALUE = -1;

}
