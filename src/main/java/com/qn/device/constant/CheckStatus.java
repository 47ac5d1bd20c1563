/*
 * Each constant pairs a fixed numeric code with a message. The enum has no lookup from code to
 * constant, so a caller holding only the int must scan values() to find it.
 */
package com.qn.device.constant;

/**
 * 接口调用结果：每个结果有一个码和一段说明，由 QNResultCallback.onResult(code, msg) 交给调用者。
 * 0 表示成功；1xxx 为 SDK 初始化与授权，2xxx 为参数与用户资料，3xxx 为蓝牙与连接，4xxx 为数据校验。
 */
public enum CheckStatus {
    /**
     * OK is the only constant with code 0, and every failure code has four digits; no two
     * constants share a code.
     */
    OK(0, "成功"),

    ERROR_NOT_INIT_SDK(1001, "SDK未初始化"),
    ERROR_INVALIDATE_APP_ID(1002, "appId无效"),
    ERROR_PACKAGE_NAME(1003, "包名与授权文件不一致"),
    ERROR_FIRST_DATA_FILE_URI(1004, "配置文件路径错误"),
    ERROR_INIT_FILE(1005, "配置文件解析失败"),
    ERROR_REGISTER_DEVICE(1006, "设备注册失败"),

    ERROR_ILLEGAL_ARGUMENT(2001, "参数不合法"),
    ERROR_DEVICE_TYPE(2002, "设备类型不支持此操作"),
    ERROR_MISS_DATA_LISTENER(2003, "未设置数据监听"),
    ERROR_MISS_DISCOVERY_LISTENER(2004, "未设置扫描监听"),
    ERROR_USER_GENDER(2005, "用户性别错误，只能是male或female"),
    ERROR_USER_ID_EMPTY(2006, "用户id为空"),
    ERROR_USER_BIRTHDAY(2007, "用户生日错误"),
    ERROR_USER_ATHLETE_TYPE(2008, "用户运动员类型错误，只能是0或1"),
    ERROR_USER_SHAPE_GOAL_TYPE(2009, "用户体型与目标无法匹配算法"),
    ERROR_USER_SECRET(2010, "用户密钥错误"),
    ERROR_USER_INDEX(2011, "用户编号错误"),
    /**
     * The ranges 1-9999 and 1-8 exist only in these message texts; the enum itself checks nothing.
     */
    ERROR_WSP_USER_SECRET(2012, "WSP用户密钥错误，范围1-9999"),
    ERROR_WSP_USER_INDEX(2013, "WSP用户编号错误，范围1-8"),
    ERROR_WIFI_PARAMS(2014, "WiFi配置参数错误"),

    ERROR_BLUETOOTH_UNSUPPORTED(3001, "系统不支持蓝牙BLE"),
    ERROR_BLUETOOTH_CLOSED(3002, "蓝牙未打开"),
    ERROR_LOCATION_PERMISSION(3003, "缺少定位或蓝牙权限，或定位服务未打开"),
    ERROR_BLE_CONNECT_OVERTIME(3004, "蓝牙连接超时"),
    ERROR_DFU_FAIL(3005, "固件升级失败"),
    ERROR_DEVICE_SEND_CMD_FAIL(3006, "设备命令发送失败"),
    ERROR_DEVICE_RESPONSE_OVERTIME(3007, "设备响应超时"),

    INVALIDATE_HMAC(4001, "hmac无效"),
    DATA_VALIDATION_FAILED(4002, "数据校验失败"),
    SHOULD_ENABLE_RES_ENCRYPT(4003, "需开启阻抗加密");

    /**
     * Both fields are final and set only by the constructor. Moving constants changes ordinal()
     * but never getCode(), so compare or store the code, not the position.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
