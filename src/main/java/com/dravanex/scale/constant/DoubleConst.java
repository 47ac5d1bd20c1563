package com.dravanex.scale.constant;

/**
 * These codes are not contiguous: 27, 32 and 33 are unused, and 201 and 202 sit outside the 20 to
 * 35 band. Compare against the named constants, not numeric ranges.
 */
public interface DoubleConst {

    /**
     * 开始添加wifi
     */
    int STATE_WIFI_START = 20;

    /**
     * wifi名称有误
     */
    int STATE_WIFI_NAME_ERROR = 201;

    /**
     * wifi口令有误
     */
    int STATE_WIFI_SECRET_ERROR = 202;

    /**
     * 添加wifi失败
     */
    int STATE_SET_WIFI_FAIL = 21;

    /**
     * 添加wifi成功
     */
    int STATE_SET_WIFI_SUC = 22;


    /**
     * 数据本地解析失败
     */
    int STATE_WIFI_DATA_FAIL = 23;

    /**
     * 服务器添加wifi成功
     */
    int STATE_SERVER_SET_WIFI_SUC = 24;

    /**
     * 服务器添加wifi失败
     */
    int STATE_SERVER_SET_WIFI_FAIL = 25;

    /**
     * 服务器url设置失败
     */
    int STATE_SERVER_URL_ERROR = 26;

    /**
     * fota url设置失败
     */
    int STATE_FOTA_URL_ERROR = 28;

    /**
     * encryption key设置失败
     */
    int STATE_ENCRYPTION_KEY_ERROR = 29;

    /**
     * 添加服务器开始
     */
    int STATE_SERVER_START = 30;

    /**
     * 添加服务器失败
     */
    int STATE_SET_SERVER_FAIL = 31;

    /**
     * 服务器设置成功
     */
    int STATE_SET_SERVER_WIFI_CONNECT_SUCCESS = 34;

    /**
     * 服务器设置失败
     */
    int STATE_SET_SERVER_WIFI_CONNECT_FAIL = 35;

    /**
     * Wi-Fi security handed to the dual-mode scale in its 0x64 frame: WPA/WPA2 personal (pre-shared
     * key), since a password of 8 to 64 bytes is required, with AES-CCMP encryption.
     */
    int WIFI_AUTH_WPA_WPA2_PSK = 4;

    int WIFI_CIPHER_AES = 3;

}
