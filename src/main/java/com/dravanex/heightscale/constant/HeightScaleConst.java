package com.dravanex.heightscale.constant;

import java.util.UUID;

/**
 * Class Note:
 * 身高一体机（身高体重体脂一体机, QN-HS）的蓝牙服务、帧格式与广播。
 * <p>
 * No file gives this device's ids or bytes: they are this SDK's own design, 16-bit ids on the
 * Bluetooth base UUID, used alike by the service and by the test stand-in.
 * Every frame, both ways, is laid out as
 * <pre>
 *   [0] FRAME_HEAD  [1] cmd  [2] frame length (head to checksum)  [3 .. n-2] payload  [n-1] checksum
 * </pre>
 * The checksum is the low byte of the sum of bytes 0 to n-2. Multi-byte numbers are big-endian and
 * unsigned. A frame is at most FRAME_MAX_LENGTH bytes, so longer text is sent in parts.
 */
public interface HeightScaleConst {

    /* ==============    height scale ble service characteristic ==================*/

    UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000ff50-0000-1000-8000-00805f9b34fb");
    /**
     * Scale to app, by notification.
     */
    UUID UUID_HEIGHT_SCALE_NOTIFY = UUID.fromString("0000ff51-0000-1000-8000-00805f9b34fb");
    /**
     * App to scale.
     */
    UUID UUID_HEIGHT_SCALE_WRITE = UUID.fromString("0000ff52-0000-1000-8000-00805f9b34fb");

    /* ==============    frame ==================*/

    int FRAME_HEAD = 0xA5;

    int FRAME_MAX_LENGTH = 20;

    /**
     * Head, cmd and length before the payload, checksum after it.
     */
    int FRAME_OVERHEAD = 4;

    /* ==============    app -> scale ==================*/

    /**
     * 设置（或切换）测量用户: userIndex, gender (1 male, 0 female), age (years), height (cm), algorithm.
     * The scale measures for the last user it was sent.
     */
    int CMD_SET_USER = 0x01;

    /**
     * 访客的用户序号
     */
    int VISITOR_USER_INDEX = 0xFF;

    /**
     * 设置单位与语音: weight unit (1 kg, 2 lb, 4 jin, 8 st), height unit (1 cm, 2 inch), voice (0 off, 1-3 language).
     */
    int CMD_SET_UNIT = 0x02;

    /**
     * 配网信息: field id, part index (from 0), part count, then at most WIFI_PART_SIZE bytes of the
     * field's UTF-8 text. An empty field is one part with no text. The scale starts joining the
     * network once it holds every part of all five fields.
     */
    int CMD_SET_WIFI = 0x03;

    int WIFI_PART_SIZE = FRAME_MAX_LENGTH - FRAME_OVERHEAD - 3;

    int WIFI_FIELD_SSID = 1;
    int WIFI_FIELD_PASSWORD = 2;
    int WIFI_FIELD_SERVER_URL = 3;
    int WIFI_FIELD_FOTA_URL = 4;
    int WIFI_FIELD_ENCRYPTION_KEY = 5;

    /* ==============    scale -> app ==================*/

    /**
     * 实时体重: weight (0.01 kg, 2 bytes).
     */
    int CMD_REAL_TIME_WEIGHT = 0x81;

    /**
     * 测量结果: weight (0.01 kg, 2 bytes), height (0.1 cm, 2 bytes), resistance 50 kHz (ohm, 2 bytes),
     * resistance 500 kHz (ohm, 2 bytes).
     */
    int CMD_MEASURE_RESULT = 0x82;

    /**
     * 身高测量失败, no payload.
     */
    int CMD_HEIGHT_FAIL = 0x83;

    /**
     * 配网状态: WIFI_STATE_*.
     */
    int CMD_WIFI_STATE = 0x84;
    int WIFI_STATE_SETTING = 0;
    int WIFI_STATE_SUCCESS = 1;
    int WIFI_STATE_FAIL = 2;

    /**
     * 扫码结果: the code's ASCII bytes.
     */
    int CMD_BARCODE = 0x85;

    /**
     * 扫码枪状态: 1 connected, 0 disconnected.
     */
    int CMD_BARCODE_GUN_STATE = 0x86;

    /**
     * 扫码失败, no payload.
     */
    int CMD_BARCODE_FAIL = 0x87;

    /* ==============    broadcasts (read by DataEventReceiver and ScaleEventReceiver) ==================*/

    String ACTION_MEASURE_HEIGHT_FAIL = "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL";

    String ACTION_GET_BARCODE = "com.dravanex.heightscale.ACTION_GET_BARCODE";
    String EXTRA_GET_BARCODE = "com.dravanex.heightscale.EXTRA_GET_BARCODE";

    String ACTION_BARCODE_GUN_STATE = "com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE";
    String EXTRA_BARCODE_GUN_STATE = "com.dravanex.heightscale.EXTRA_BARCODE_GUN_STATE";

    String ACTION_BARCODE_FAIL = "com.dravanex.heightscale.ACTION_BARCODE_FAIL";

}
