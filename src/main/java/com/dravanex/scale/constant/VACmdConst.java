package com.dravanex.scale.constant;

/**
 * Class Note:
 * 用户管理秤(VA)的蓝牙协议：服务/特征值 UUID、命令字和帧格式。
 * <p>
 * 每一帧: [命令字, 帧长度(整帧字节数), 数据..., 校验和]，校验和为前面所有字节之和的低 8 位。
 * 多字节数值一律为大端。体重单位 0.01kg，时间为自 2000 年起的秒数
 * ({@link DecoderConst#BASE_TIME_2000_YEAR_MILLS})。
 * App 写入 {@link #UUID_VA_WRITE}，秤通过 {@link #UUID_VA_NOTIFY} 通知应答和测量数据。
 * 每一条 App 命令，秤都以 命令字+1 应答，应答的第一个数据字节为结果(1 成功, 0 失败)。
 */
public interface VACmdConst {

    /* ==============    VA ble service characteristic ==================*/

    String UUID_VA_SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    /**
     * 秤 -> App，通知
     */
    String UUID_VA_NOTIFY = "0000ffb1-0000-1000-8000-00805f9b34fb";
    /**
     * App -> 秤，写
     */
    String UUID_VA_WRITE = "0000ffb2-0000-1000-8000-00805f9b34fb";

    /**
     * 帧头占用的字节数(命令字+长度)，数据从这里开始
     */
    int FRAME_HEAD_LENGTH = 2;

    int RESULT_SUCCESS = 1;
    int RESULT_FAIL = 0;

    /**
     * 秤最多保存的用户数，用户序号 1..8
     */
    int MAX_USER_COUNT = 8;

    /* ==============    App -> 秤 ==================*/

    /**
     * 注册用户: 用户密钥(2 字节), 身高(cm), 年龄, 性别(1 男 0 女), 算法, 脂肪等级, 设置位, 蜂鸣器
     */
    int CMD_REGISTER = 0x20;
    /**
     * 访问用户: 用户序号, 用户密钥(2 字节), 设置位, 蜂鸣器
     */
    int CMD_VISIT = 0x22;
    /**
     * 删除用户: 用户位图(第 i-1 位为序号 i)
     */
    int CMD_DELETE = 0x24;
    /**
     * 更新识别体重: 用户序号, 体重(2 字节)
     */
    int CMD_IDENTIFY_WEIGHT = 0x26;
    /**
     * 设置测脂/抱婴开关: 用户序号, 设置位
     */
    int CMD_SET_CONFIG = 0x28;
    /**
     * 同步用户信息: 用户序号(访客为 0), 身高, 年龄, 性别, 算法, 脂肪等级
     */
    int CMD_SYNC_USER = 0x2A;
    /**
     * OTA 开始: 固件总长度(4 字节), 块数(2 字节)
     */
    int CMD_OTA_START = 0x40;
    /**
     * OTA 数据块: 块序号(2 字节), 数据(最多 {@link #OTA_BLOCK_SIZE} 字节)
     */
    int CMD_OTA_BLOCK = 0x42;
    /**
     * OTA 结束: 整个固件所有字节之和的低 16 位(2 字节)
     */
    int CMD_OTA_END = 0x44;

    /* ==============    秤 -> App 应答 ==================*/

    /**
     * 注册应答: 结果, 分配的用户序号
     */
    int REPLY_REGISTER = 0x21;
    /**
     * 访问应答: 结果, 用户序号
     */
    int REPLY_VISIT = 0x23;
    /**
     * 删除应答: 结果, 删除后仍在的用户位图
     */
    int REPLY_DELETE = 0x25;
    int REPLY_IDENTIFY_WEIGHT = 0x27;
    int REPLY_SET_CONFIG = 0x29;
    int REPLY_SYNC_USER = 0x2B;
    int REPLY_OTA_START = 0x41;
    /**
     * 块应答: 结果, 块序号(2 字节)
     */
    int REPLY_OTA_BLOCK = 0x43;
    int REPLY_OTA_END = 0x45;

    /* ==============    秤 -> App 测量数据 ==================*/

    /**
     * 实时体重: 体重(2 字节)
     */
    int DATA_REAL_TIME_WEIGHT = 0x10;
    /**
     * 四电极(TN)结果，三包: [0x30, len, 包序号 1..3, ...]
     * 包 1: 体重(2), 时间(4); 包 2: 低频阻抗(2), 高频阻抗(2)，单位 Ω; 包 3: 心率
     */
    int DATA_TN_RESULT = 0x30;
    /**
     * 八电极结果，五包: [0x31, len, 包序号 1..5, ...]
     * 包 1: 体重(2), 时间(4); 包 2: 20kHz 右手, 左手, 躯干; 包 3: 20kHz 右脚, 左脚;
     * 包 4: 100kHz 右手, 左手, 躯干; 包 5: 100kHz 右脚, 左脚 (每个阻抗 2 字节，单位 0.1Ω)
     */
    int DATA_EIGHT_RESULT = 0x31;

    int TN_PACKET_COUNT = 3;
    int EIGHT_PACKET_COUNT = 5;

    /* ==============    设置位 ==================*/

    int CONFIG_CLOSE_MEASURE_FAT = 0x01;
    int CONFIG_EFFECT_DURABLE = 0x02;
    int CONFIG_BABY_MEASURE = 0x04;

    /* ==============    蜂鸣器(Buzzer 的 code) ==================*/

    int BUZZER_NO_SET = 0;
    int BUZZER_ENABLE = 1;
    int BUZZER_DISABLE = 2;

    /* ==============    OTA ==================*/

    /**
     * 每块固件数据的字节数，使整帧不超过 20 字节(默认 MTU 23)
     */
    int OTA_BLOCK_SIZE = 15;

    int OTA_ERROR_START = 1;
    int OTA_ERROR_BLOCK = 2;
    int OTA_ERROR_CHECK = 3;
    int OTA_ERROR_DISCONNECT = 4;
}
