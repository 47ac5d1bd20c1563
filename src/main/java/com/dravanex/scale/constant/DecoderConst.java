/*
 * Shared constants for the scale decoder: numeric limits and timings, string keys that name
 * broadcasts and the extras they carry, scene names, measurement-state codes and a battery
 * placeholder. As interface fields they are implicitly public static final. Their primitive and
 * String values are compile-time constants, so the Java compiler copies them into every class that
 * reads them, and changing a value means recompiling those classes as well. Most keys are the
 * package prefix plus the constant name, and each BROADCAST_ key is mostly followed by the EXTRA_
 * keys that go with it. Sender and receiver should both go through the constant, because keys
 * match only on the exact string.
 */
package com.dravanex.scale.constant;

/**
 * 传递给解析器数据时的常量,主要是一些配置和广播中使用到的常量
 */
public interface DecoderConst {

    /**
     * 2000年起始时间（秒）
     */
    long BASE_TIME_2000_YEAR_MILLS = 946656000L;

    /**
     * 最大体重
     */
    double MAX_WEIGHT = 250;

    /**
     * 1e1 is the double 10.0. If used as a divisor, a raw integer reading such as 705 becomes
     * 70.5, which gives one decimal place.
     */
    double DEFAULT_DIVISION = 1e1;
    /**
     * 测量体脂的时间
     */
    long MEASURE_FAT_CAST_TIME = 4500;

    /**
     * 准备测量体脂的延时
     */
    long DELAY_PREPARE_MEASURE_FAT = 1500;

    /**
     * 接口传递设备对象
     */
    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";

    /**
     * 接口传递的User对象
     */
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

    /**
     * 不检查GPS权限
     */
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

    /**
     * 实时体重广播
     */
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";

    /**
     * 获取到实时体重
     */
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    /**
     * 获取到左脚实时体重
     */
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";
    /**
     * 广播中的孕妇模式标记位
     */
    String EXTRA_IS_PREGNANT_WOMAN = "com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN";

    /**
     * 孕妇模式抱婴儿
     */
    String EXTRA_IS_HOLD_BABY = "com.dravanex.scale.constant.EXTRA_IS_HOLD_BABY";

    /**
     * 广播中传递lb的精度
     */
    String EXTRA_LB_PRECISION = "com.dravanex.scale.constant.EXTRA_LB_PRECISION";


    /**
     * 实时测量数据广播
     */
    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";

    /**
     * 广播中的测量数据
     */
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    /**
     * 获取存储数据
     */
    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";

    /**
     * 广播中的存储数据
     */
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    /**
     * 获取到电池电量广播
     */
    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";

    /**
     * 获取到的电池电量数据
     */
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";


    /**
     * 当前获取到的设备是否支持心率数据
     */
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    /**
     * 返回结果是否支持
     */
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    /**
     * 食物秤去皮
     */
    String BROADCAST_FOODIET_BLE_PEEL = "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";

    /**
     * 设置测量超时时间结果
     */
    String BROADCAST_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_SCALE_OVERTIME_RESULT";

    /**
     * 切换微脉搏测量模式
     */
    String BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT = "com.dravanex.scale.constant.BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT";

    /**
     * 食物秤数据广播
     */
    String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";

    /**
     * 是否去皮
     */
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";
    /**
     * 设置测量超时时间结果
     */
    String EXTRA_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.EXTRA_SET_SCALE_OVERTIME_RESULT";
    /**
     * 切换微脉搏测量模式结果
     */
    String EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT = "com.dravanex.scale.constant.EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT";
    /**
     * 是否为负重
     */
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";
    /**
     * 是否超重
     */
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";

    /** 以下为 SCAN中使用 */
    /**
     * 搜索中获取蓝牙扫描到的结果数据
     */
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";
    /**
     * 搜索到的设备的版本号
     */
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";
    /**
     * 搜索到的设备当前体重是否稳定
     */
    String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";
    /**
     * 搜索到的设备当前体重比率
     */
    String EXTRA_WEIGHTRADIO = "com.dravanex.scale.constant.EXTRA_WEIGHTRADIO";
    /**
     * 设备待机
     */
    String EXTRA_IS_STANDBY = "com.dravanex.scale.constant.EXTRA_IS_STANDBY";
    /**
     * 搜索到的设备是否支持APP端设置单位
     */
    String EXTRA_IS_SUPPORT_APP_SWITCH_UNIT = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT";
    /**
     * 搜索到的设备是否支持去皮
     */
    String EXTRA_IS_SUPPORT_APP_PEEL = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL";
    /**
     * 搜索到的设备所支持的单位
     */
    String EXTRA_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST";
    /**
     * 搜索到的设备测量超时时间
     */
    String EXTRA_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME";
    /**
     * 搜索到的设备当前单位比例
     */
    String EXTRA_CUR_UNIT_RATIO = "com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO";
    /**
     * 搜索到的设备是否支持设置测量超时
     */
    String EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME";
    /**
     * 搜索到的设备是否支持微脉搏测量模式
     */
    String EXTRA_IS_SUPPORT_MICRO_MEASURE_MODE = "com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE";
    /**
     * 搜索到的设备蓝牙版本
     */
    String EXTRA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_BLE_VERSION";

    /**
     * 食物秤最大称重
     */
    String EXTRA_FOODIET_MAX_WEIGHT = "com.dravanex.scale.constant.FOODIET_MAX_WEIGHT";

    /**
     * 食物秤获取秤的信息
     */
    String BROADCAST_FOOD_GET_SCALE = "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE";
    /**
     * 写入秤的型号到设备
     */
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    /**
     * Key for the MAC value that goes with BROADCAST_WRITE_SCALE_MODEL above, naming which device
     * the model is written to.
     */
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    /**
     * Key for the internal model value sent with the same BROADCAST_WRITE_SCALE_MODEL broadcast as
     * the MAC key above.
     */
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

    /**
     * 写入秤的型号到设备成功
     */
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";

    /**
     * 结束自动化
     */
    String BROADCAST_ACTION_END_AUTOMATION = "com.dravanex.scale.constant.broadcast_action_end_automation";
    /**
     * Extra for BROADCAST_ACTION_END_AUTOMATION. Both of these values are lowercase, unlike most
     * keys here, so any code that builds the string itself instead of using the constant must
     * match that case exactly.
     */
    String EXTRA_END_AUTOMATION = "com.dravanex.scale.constant.extra_end_automation";

    /**
     * 获取SN码
     */
    String BROADCAST_GET_SN = "com.dravanex.scale.constant.BROADCAST_GET_SN";
    /**
     * Key for the SN value carried by BROADCAST_GET_SN. Its value is a separate string from the
     * broadcast key, so the two are not interchangeable.
     */
    String EXTRA_GET_SN = "com.dravanex.scale.constant.EXTRA_GET_SN";



    /**
     * 用户注册数据上传
     */
    String BROADCAST_VA_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA";


    /**
     * 用户访问数据上传
     */
    String BROADCAST_VA_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA";


    /**
     * 用户删除数据上传
     */
    String BROADCAST_VA_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA";


    /**
     * 无访问下发用户信息结果
     */
    String BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT = "com.dravanex.scale.constant.BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT";
    /**
     * Index key for the BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT result broadcast.
     */
    String EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX = "com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX";
    /**
     * Result key for the same broadcast. It is read together with the index key above.
     */
    String EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT = "com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT";

    /**
     * 新增用户数据
     */
    String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    /**
     * Payload key for BROADCAST_GET_USER_REGISTER_DATA.
     */
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";


    /**
     * 删除用户数据
     */
    String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    /**
     * Payload key for BROADCAST_GET_USER_DELETE_DATA. It is a separate string from the
     * user-defined delete key below, so the two delete flows do not share a key.
     */
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";


    /**
     * 自定义删除用户数据
     */
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    /**
     * Payload key for BROADCAST_GET_USER_DEFINED_DELETE_DATA.
     */
    String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    /**
     * 访问用户数据
     */
    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    /**
     * Payload key for BROADCAST_GET_USER_VISIT_DATA.
     */
    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";


    /**
     * 获取wifi连接状态
     */
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";

    /**
     * Status key for BROADCAST_GET_WIFI_CONNECT_STATUS. The value of that broadcast key has no
     * BROADCAST_ segment, so it cannot be rebuilt from the constant's name.
     */
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";

    /**
     * 准备读取体重体成分数据
     */
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";


    /**
     * 设备接收用户信息完毕
     */
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    /**
     * First of three keys carried by BROADCAST_ON_SYNC_USER_INFO_COMPLETE; this one is the user
     * id.
     */
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";
    /**
     * User index key for the same sync-complete broadcast.
     */
    String EXTRA_ON_SYNC_USER_INDEX = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX";
    /**
     * Result key for the same sync-complete broadcast.
     */
    String EXTRA_ON_SYNC_USER_RESULT = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT";


    /**
     * 用户稳定重量
     */
    String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    /**
     * Key for BROADCAST_GET_STABLE_WEIGHT. Its value ends in STABLE_WEIGHT without the EXTRA_
     * segment, so it has to be referenced through this constant.
     */
    String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";


    /**
     * 设备OTA信息
     */
    String BROADCAST_GET_SCALE_OTA_INFO = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO";
    /**
     * First of three keys carried by BROADCAST_GET_SCALE_OTA_INFO: the scale version.
     */
    String EXTRA_OTA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION";
    /**
     * BLE version key for the OTA info broadcast. It is a separate string from EXTRA_BLE_VERSION,
     * which is used during scanning.
     */
    String EXTRA_OTA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION";
    /**
     * Flag key in the OTA info broadcast.
     */
    String EXTRA_IS_SUPPORT_OTA = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA";

    /**
     * 设备OTA 当前进度
     */
    String BROADCAST_GET_OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";
    /**
     * Progress key for BROADCAST_GET_OTA_PROGRESS.
     */
    String EXTRA_OTA_PROGRESS = "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS";


    /**
     * 获取wsp秤当前位置
     */
    String BROADCAST_GET_WSP_BOW_LOCATION = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";
    /**
     * Location key for BROADCAST_GET_WSP_BOW_LOCATION.
     */
    String EXTRA_WSP_BOW_LOCATION = "com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION";


    /**
     * 获取wsp sn码
     */
    String BROADCAST_GET_WSP_BOW_SN = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN";
    /**
     * SN key for BROADCAST_GET_WSP_BOW_SN. It is a separate string from EXTRA_GET_SN.
     */
    String EXTRA_GET_WSP_BOW_SN = "com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN";


    /**
     * 获取wsp当前的wifi信息
     */
    String BROADCAST_WSP_WIFI_INFO = "broadcast_wsp_wifi_info";
    /**
     * Both the WSP Wi-Fi broadcast key and this extra are bare lowercase strings with no package
     * prefix, so the values have to be used exactly as written.
     */
    String EXTRA_WSP_WIFI_INFO = "extra_wsp_wifi_info";


    /**
     * 获取wsp重置结果
     */
    String BROADCAST_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT";
    /**
     * Result key for BROADCAST_GET_WSP_RESET_RESULT.
     */
    String EXTRA_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT";

    /**
     * 8电极覆盖完成广播
     */
    String BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE = "com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE";
    /**
     * Completion key for BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE. Its value has no EXTRA_ segment.
     */
    String EXTRA_EIGHT_RES_OVERWRITE_COMPLETE = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE";
    /**
     * Result key for the same overwrite-complete broadcast. It is a separate string from the
     * completion key above.
     */
    String EXTRA_EIGHT_RES_OVERWRITE_RESULT = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT";

    /**
     * 更新识别体重结果
     */
    String BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT = "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT";
    /**
     * Key for BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT.
     */
    String EXTRA_UPDATE_IDENTIFY_WEIGHT = "com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT";

    /**
     * Broadcast key for the result of setting the user scale config. The extra below carries the
     * result.
     */
    String BROADCAST_SET_USER_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT";
    /**
     * Result key for BROADCAST_SET_USER_SCALE_CONFIG_RESULT.
     */
    String EXTRA_SET_USER_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT";

    /**
     * 获取VA秤信息
     */
    String BROADCAST_GET_VA_SCALE_INFO = "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO";

    /**
     * 返回结果是否支持无访问更新用户数据
     */
    String BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT";
    /**
     * Extra for BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT. Unlike its broadcast key,
     * this value is a bare lowercase string with no package prefix.
     */
    String EXTRA_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT = "extra_is_support_update_userinfo_without_visit";

    /**
     * Scene name given as a bare lowercase string. Code that compares scenes depends on this exact
     * value.
     */
    String SCENE_REGISTER_SCALE_USER = "scene_register_scale_user";

    /**
     * A second scene name. It is a separate string from SCENE_REGISTER_SCALE_USER, so the two
     * scenes can be told apart by value.
     */
    String SCENE_OVERWRITE_WHEN_CONNECT = "scene_overwrite_when_connect";

    /**
     * 测量过程的状态
     */
    int STATE_START_MEASURE = 0x05; // 开始测量
    /**
     * The five measurement states take the consecutive values 0x05 to 0x09 (5 to 9), so a range
     * check of 5..9 covers exactly these states.
     */
    int STATE_REAL_TIME = 0x06; // 实时数据
    int STATE_BODYFAT = 0x07; // 体脂测量
    int STATE_HEART_RATE = 0x08; // 心率测量
    /**
     * At 0x09 this is the highest state code, one above STATE_HEART_RATE.
     */
    int STATE_MEASURE_COMPLETED = 0x09; // 测量完成

    /**
     * 设备没有电量参数时使用
     */
    int NONE_BATTERY_VALUE = -1;


}
