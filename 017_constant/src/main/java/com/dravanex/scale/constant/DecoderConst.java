/*
 * Defines the shared string keys and numeric values through which parts of the scale code exchange
 * readings and device events. Each BROADCAST_ value names an event or request, and the EXTRA_
 * values grouped after it name the payload entries that travel with it. Interface fields are
 * implicitly public, static and final, and these are set from literals, so they are compile-time
 * constants that callers copy into their own compiled code. Changing any value therefore needs
 * every user recompiled. The interface also holds measurement state codes, a battery sentinel,
 * scene names, and numeric limits and timings.
 */
package com.dravanex.scale.constant;

/**
 * description: 常量
 */
public interface DecoderConst {

    /**
     * Each value repeats its own constant name after the package prefix, so a new key should
     * follow the same pattern and must not reuse an existing string, or two payload entries would
     * collide.
     */
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    /**
     * Paired with BROADCAST_GET_REAL_TIME_WEIGHT as a second real-time event, carried by the
     * extras that follow.
     */
    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";

    // 实时广播key
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    /**
     * Read alongside EXTRA_WEIGHT for the same real-time event, so a sender filling one of these
     * keys is expected to fill the others that apply.
     */
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";
    String EXTRA_IS_PREGNANT_WOMAN = "com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN";
    String EXTRA_IS_HOLD_BABY = "com.dravanex.scale.constant.EXTRA_IS_HOLD_BABY";
    String EXTRA_LB_PRECISION = "com.dravanex.scale.constant.EXTRA_LB_PRECISION";

    /**
     * Payload key for a completed measurement, as distinct from the real-time keys above it.
     */
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    // 取电量
    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    /**
     * Carries the battery reading for BROADCAST_GET_BATTERY_DATA; NONE_BATTERY_VALUE further down
     * is the value for no reading.
     */
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";
    // 取储存数据
    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    /**
     * The plural name suggests a collection of stored records; sender and receiver must agree on
     * that container type.
     */
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";
    // 是否支持心率
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    /**
     * This value drops the EXTRA_ segment that most keys carry, and its broadcast's value differs
     * from its constant name, so code must match on the constants and never rebuild strings from
     * names.
     */
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";
    // 手动去皮
    String BROADCAST_FOODIET_BLE_PEEL = "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";
    // 设置秤超时时间结果
    String BROADCAST_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_SCALE_OVERTIME_RESULT";
    // 微动模式
    String BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT =
            "com.dravanex.scale.constant.BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT";

    // 食物秤数据广播
    String BROADCAST_GET_FOOD_SCALE_DATA =
            "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";

    //是否去皮 key
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";

    //设置秤超时时间结果 key
    String EXTRA_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.EXTRA_SET_SCALE_OVERTIME_RESULT";

    // 微动模式config key
    String EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT =
            "com.dravanex.scale.constant.EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT";
    //是否为负值
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";
    //是否为超载
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";

    // 扫描结果数据
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";
    // 秤版本
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";

    // 是否稳定
    String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";
    // 重量比例
    String EXTRA_WEIGHTRADIO = "com.dravanex.scale.constant.EXTRA_WEIGHTRADIO";
    // 秤待机
    String EXTRA_IS_STANDBY = "com.dravanex.scale.constant.EXTRA_IS_STANDBY";
    // 是否支持APP切换单位
    String EXTRA_IS_SUPPORT_APP_SWITCH_UNIT = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT";
    // 是否支持APP手动去皮
    String EXTRA_IS_SUPPORT_APP_PEEL = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL";
    // 秤支持的单位
    String EXTRA_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST";
    // 秤设置超时时间
    String EXTRA_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME";
    // 秤当前单位对应的比例值
    String EXTRA_CUR_UNIT_RATIO = "com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO";
    // 秤是否支持设置超时时间
    String EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME";
    // 是否支持微动模式
    String EXTRA_IS_SUPPORT_MICRO_MEASURE_MODE = "com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE";

    //食物秤获取秤广播
    String BROADCAST_FOOD_GET_SCALE = "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE";

    //蓝牙添加子设备
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    //蓝牙添加子设备 Mac
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    // 蓝牙添加子设备model
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

    // 蓝牙添加子设备写入成功状态
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS =
            "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";

    /**
     * This pair uses a lowercase suffix, unlike most keys, so matching is case-sensitive on these
     * exact values.
     */
    String BROADCAST_ACTION_END_AUTOMATION = "com.dravanex.scale.constant.broadcast_action_end_automation";
    String EXTRA_END_AUTOMATION = "com.dravanex.scale.constant.extra_end_automation";

    String BROADCAST_GET_SN = "com.dravanex.scale.constant.BROADCAST_GET_SN";
    /**
     * Serial-number payload for BROADCAST_GET_SN just above.
     */
    String EXTRA_GET_SN = "com.dravanex.scale.constant.EXTRA_GET_SN";


    /**
     * These three VA broadcasts have no EXTRA_ key of their own here, so any payload they carry
     * must use keys defined elsewhere.
     */
    String BROADCAST_VA_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA";
    String BROADCAST_VA_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA";
    String BROADCAST_VA_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA";
    // 注册
    String BROADCAST_GET_USER_REGISTER_DATA =
            "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    /**
     * Each user broadcast below is followed by its single matching EXTRA_ key, which holds that
     * event's result.
     */
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";
    // 删除user
    String BROADCAST_GET_USER_DELETE_DATA =
            "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";
    // 删除自定义id
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA =
            "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    /**
     * Deleting by a user-defined id is kept apart from the plain user delete in
     * BROADCAST_GET_USER_DELETE_DATA.
     */
    String EXTRA_USER_DEFINED_DELETE_DATA =
            "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    // 用户访问
    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

    // 联网状态
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
    /**
     * The broadcast above uses the shorter value WIFI_CONNECT_STATUS rather than its full constant
     * name.
     */
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";

    // 准备读取体重体脂数据
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA =
            "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";
    // 同步用户
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE =
            "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    /**
     * These three keys travel together with BROADCAST_ON_SYNC_USER_INFO_COMPLETE: which user, its
     * index and the sync result.
     */
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";
    String EXTRA_ON_SYNC_USER_INDEX = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX";
    String EXTRA_ON_SYNC_USER_RESULT = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT";

    String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    /**
     * The value omits the EXTRA_ segment, ending in STABLE_WEIGHT.
     */
    String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";

    // 获取秤OTA信息
    String BROADCAST_GET_SCALE_OTA_INFO = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO";
    /**
     * The OTA info event carries two separate version keys, one for the scale and one for the BLE
     * part, plus a flag for whether OTA is supported.
     */
    String EXTRA_OTA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION";
    String EXTRA_OTA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION";
    String EXTRA_IS_SUPPORT_OTA = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA";

    String BROADCAST_GET_OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";
    /**
     * Progress travels under its own broadcast, apart from the OTA info event above.
     */
    String EXTRA_OTA_PROGRESS = "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS";

    // wsp获取与设置蝴蝶结
    String BROADCAST_GET_WSP_BOW_LOCATION =
            "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";
    /**
     * One key serves both reading and setting the bow location.
     */
    String EXTRA_WSP_BOW_LOCATION = "com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION";

    // wsp设置sn
    String BROADCAST_GET_WSP_BOW_SN = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN";
    String EXTRA_GET_WSP_BOW_SN = "com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN";

    // wsp wifi信息
    String BROADCAST_WSP_WIFI_INFO = "broadcast_wsp_wifi_info";
    /**
     * Unlike most keys here, this pair has no package prefix, so senders and receivers must use
     * these exact short strings.
     */
    String EXTRA_WSP_WIFI_INFO = "extra_wsp_wifi_info";

    // wsp重置结果
    String BROADCAST_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT";
    /**
     * Reset result for the wsp device, with a key named after its broadcast.
     */
    String EXTRA_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT";

    // 8资源覆盖
    String BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE
            = "com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE";
    /**
     * Two keys ride on one completion event, one for completion and one for the result, and both
     * values omit the EXTRA_ segment.
     */
    String EXTRA_EIGHT_RES_OVERWRITE_COMPLETE =
            "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE";
    String EXTRA_EIGHT_RES_OVERWRITE_RESULT = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT";

    // 更新识别体重结果
    String BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT =
            "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT";
    /**
     * Holds the updated identification weight for the broadcast just above.
     */
    String EXTRA_UPDATE_IDENTIFY_WEIGHT =
            "com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT";

    // 设置体脂秤config
    String BROADCAST_SET_USER_SCALE_CONFIG_RESULT =
            "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT";
    /**
     * Config result key; the next broadcast, for scale info, has no extra defined here.
     */
    String EXTRA_SET_USER_SCALE_CONFIG_RESULT =
            "com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT";

    // 获取秤信息
    String BROADCAST_GET_VA_SCALE_INFO =
            "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO";

    // 开始测量状态
    int STATE_START_MEASURE = 5;
    // 测量状态
    int STATE_REAL_TIME = 6;
    // 体脂测量状态
    int STATE_BODYFAT = 7;
    // 心率测量状态
    int STATE_HEART_RATE = 8;
    // 测量结束
    int STATE_MEASURE_COMPLETED = 9;

    /**
     * A negative sentinel, so a check for a missing battery value must compare with -1 exactly and
     * not test for zero.
     */
    int NONE_BATTERY_VALUE = -1;

    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";
    /**
     * Together with EXTRA_SCALE, names the scale and user objects passed between components.
     */
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

    /**
     * Scene names are plain strings without the package prefix, used to tell registering a scale
     * user apart from overwriting on connect.
     */
    String SCENE_REGISTER_SCALE_USER = "scene_register_scale_user";
    String SCENE_OVERWRITE_WHEN_CONNECT = "scene_overwrite_when_connect";
    // 不检查GPS权限
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

    /**
     * Declared long with an L suffix, so arithmetic with other long values keeps full range
     * without casts.
     */
    long BASE_TIME_2000_YEAR_MILLS = 946656000L;
    /**
     * Typed double, so comparisons with fractional weights such as 249.5 need no conversion.
     */
    double MAX_WEIGHT = 250;
    /**
     * Because this is a double, an int divided by it gives a fractional result: 655 /
     * DEFAULT_DIVISION yields 65.5, not the integer 65.
     */
    double DEFAULT_DIVISION = 10;
    /**
     * Both timings are long, so a sum such as 1500 + 4500 = 6000 stays in long without casts.
     */
    long DELAY_PREPARE_MEASURE_FAT = 1500L;
    long MEASURE_FAT_CAST_TIME = 4500L;
}
