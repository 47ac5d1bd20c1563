/*
 * Request protocol for sending a WSP command: one action string, one extra key holding the int
 * command type (800–821), and per-command extra keys for arguments. A sender puts a CMD_TYPE_
 * value under EXTRA_WSP_CMD_TYPE and any argument under the matching EXTRA_TYPE_ key. Commands
 * without such a key, like reset or delay disconnect, carry only the type.
 */
package com.dravanex.scale.constant;

/**
 * Class Note:
 * WspCmdConst
 */
public interface WspCmdConst {

    /**
     * Every command shares this action, so only the type extra tells the commands apart.
     */
    String ACTION_SEND_WSP_CMD = "action_send_wsp_cmd";

    String EXTRA_WSP_CMD_TYPE = "extra_wsp_cmd_type";

    /**
     * 同步时间
     */
    int CMD_TYPE_SYNC_TIME = 800;
    String EXTRA_TYPE_SYNC_TIME = "extra_type_sync_time";

    /**
     * 注册用户 ,返回用户ID;
     */
    int CMD_TYPE_USER_REGISTER = 801;
    String EXTRA_TYPE_USER_REGISTER = "extra_type_user_register";


    /**
     * 查询用户
     */
    int CMD_TYPE_USER_VISIT = 802;
    String EXTRA_TYPE_USER_VISIT = "extra_type_user_visit";

    /**
     * 查询WiFi或双模体重秤产品是否支持体重读取功能;
     */
    int CMD_TYPE_WEIGHT_SUPPORT_READ = 809;

    /**
     * 查询WiFi或双模体脂秤产品是否支持体脂读取功能
     */
    int CMD_TYPE_BODY_SUPPORT_READ = 810;

    /**
     * WiFi或双模体重秤删除用户列表;
     * 用户删除, 无回复
     */
    int CMD_TYPE_USER_LIST_DELETE = 813;
    String EXTRA_TYPE_USER_LIST_DELETE = "extra_type_user_list_delete";

    /**
     * WiFi或双模体重秤修改用户信息.不回复.
     */
    int CMD_TYPE_USER_INFO_MODIFY = 814;
    String EXTRA_TYPE_USER_INFO_MODIFY = "extra_type_user_info_modify";

    /**
     * 心电数据和心率数据只支持一种
     * CMD = 0x0F
     * 设置手机wifi连接状态
     * 参数:true 开始联网连接. false 断开wifi连接
     * 返回:是否有心电数据.isSupportECG .返回true 表示有心电数据.返回false表示没有心电数据
     */
    int CMD_TYPE_WIFI_CONNECT_STATUS = 815;

    /**
     * 删除用户专用的命令 需要秤的code支持
     */
    int CMD_TYPE_USER_DEFINED_LIST_DELETE = 816;
    /**
     * Unlike most keys here this value is uppercase; always use the constant, because a retyped
     * lowercase literal would not match.
     */
    String EXTRA_TYPE_USER_DEFINED_LIST_DELETE = "EXTRA_TYPE_USER_DEFINED_LIST_DELETE";

    /**
     * 延迟断开 需要秤的code支持
     */
    int CMD_TYPE_NOTIFY_DELAY_DISCONNECT = 817;

    /**
     * 标记已经完成同步,并且需要更新秤记录状态...
     */
    int CMD_TYPE_UPDATE_MEASURE_RECORD = 818;
    /**
     * Also uppercase, so match it only through the constant.
     */
    String EXTRA_TYPE_UPDATE_MEASURE_RECORD = "EXTRA_TYPE_UPDATE_MEASURE_RECORD";

    /**
     * 恢复出厂设置
     */
    int CMD_TYPE_RESET = 819;

    /**
     * 更新当前用户的识别体重，kg
     */
    int CMD_TYPE_IDENTIFY_WEIGHT = 820;
    /**
     * Per the command note above, the value is in kilograms.
     */
    String EXTRA_TYPE_IDENTIFY_WEIGHT = "extra_type_identify_weight";

    /**
     * 开关脂肪测量：是否开启，是否删除历史
     */
    int CMD_TYPE_FAT_SWITCH = 821;
    /**
     * Sent together with the delete-history key below in one CMD_TYPE_FAT_SWITCH request.
     */
    String EXTRA_TYPE_FAT_SWITCH_OPEN = "extra_type_fat_switch_open";
    String EXTRA_TYPE_FAT_SWITCH_DELETE_HISTORY = "extra_type_fat_switch_delete_history";

}
