package com.dravanex.scale.constant;

/**
 * Class Note:
 * WSPBleConst
 */
public interface WSPBleConst {

   /* ==============    time ble service characteristic ==================*/

    /**
     * 时间 - Service
     */
    String UUID_TIME_SERVICES = "00001805-0000-1000-8000-00805f9b34fb";
    /**
     * Every ID here is a 16-bit ID written out with the Bluetooth base UUID, so only the four hex
     * digits after the leading 0000 differ.
     */
    String UUID_TIME_WRITE_READ = "00002a2b-0000-1000-8000-00805f9b34fb";

    /* ==============    wifi ble service characteristic ==================*/
    String UUID_WIFI_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    String UUID_WIFI_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

   /* ==============    user ble service characteristic ==================*/

    /**
     * user info- Service
     */
    String UUID_USER_SERVICES = "0000181c-0000-1000-8000-00805f9b34fb";
    String UUID_USER_WRITE_READ = "00002a9f-0000-1000-8000-00805f9b34fb";
    String UUID_USER_GRAND_UPDATE = "00002a8c-0000-1000-8000-00805f9b34fb";
    String UUID_USER_HEIGHT_UPDATE = "00002a8e-0000-1000-8000-00805f9b34fb";
    String UUID_USER_BIRTHDAY_UPDATE = "00002a85-0000-1000-8000-00805f9b34fb";
    String UUID_USER_AGE_UPDATE = "00002a80-0000-1000-8000-00805f9b34fb";
    String UUID_USER_ALGORITHM_UPDATE = "00002aff-0000-1000-8000-00805f9b34fb";

    /* ==============    weight scale ble service characteristic ==================*/

    /**
     * weight - Service
     */
    String UUID_WEIGHT_SERVICES = "0000181d-0000-1000-8000-00805f9b34fb";
    String UUID_WEIGHT_READ = "00002a9e-0000-1000-8000-00805f9b34fb";
    /**
     * A notify characteristic sends data only after the client enables notifications through its
     * configuration descriptor.
     */
    String UUID_WEIGHT_NOTIFY = "00002a9d-0000-1000-8000-00805f9b34fb";

    /**
     * body fat weight - Service
     * 防止重名......
     */
    String UUID_BODY_SERVICES = "0000181b-0000-1000-8000-00805f9b34fb";
    String UUID_BODY_READ = "00002a9b-0000-1000-8000-00805f9b34fb";
    String UUID_BODY_NOTIFY = "00002a9c-0000-1000-8000-00805f9b34fb";


   /* ==============    user defined content ble service characteristic ==================*/
    /**
     * user defined content - Service
     * 自定义数据服务
     */
    String UUID_USER_DEFINED_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";
    String UUID_USER_DEFINED_READ = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Service for the two characteristics above. It is declared after them, so look here when
     * resolving them.
     */
    String UUID_CUSTOMIZE_SERVICES = "0000ffe0-0000-1000-8000-00805f9b34fb";

    /* ==============    record formats (Bluetooth SIG, public) ==================*/

    /**
     * User Control Point (2A9F) op codes of the Bluetooth SIG User Data Service.
     * register: [01, consent LE16] -> indication [20, 01, result, userIndex];
     * consent: [02, userIndex, consent LE16] -> [20, 02, result];
     * delete user data (of the consented user): [03] -> [20, 03, result].
     */
    int UCP_OP_REGISTER_NEW_USER = 0x01;
    int UCP_OP_CONSENT = 0x02;
    int UCP_OP_DELETE_USER_DATA = 0x03;
    int UCP_OP_RESPONSE = 0x20;
    int UCP_RESULT_SUCCESS = 0x01;
    int UCP_RESULT_INVALID_PARAMETER = 0x03;
    int UCP_RESULT_OPERATION_FAILED = 0x04;
    int UCP_RESULT_USER_NOT_AUTHORIZED = 0x05;
    /**
     * ATT error of the User Data Service: user data written without consent
     */
    int ATT_ERROR_USER_DATA_ACCESS_NOT_PERMITTED = 0x80;
    /**
     * User ID 255: unknown user (SIG)
     */
    int USER_ID_UNKNOWN = 0xFF;
    /**
     * Consent code range of the SIG User Data Service
     */
    int CONSENT_CODE_MAX = 9999;

    /**
     * Weight Measurement (2A9D): flags, weight LE16 (0.005 kg or 0.01 lb), [time 7], [user id], [BMI LE16 0.1, height LE16 0.001 m]
     */
    int WEIGHT_FLAG_IMPERIAL = 0x01;
    int WEIGHT_FLAG_TIME = 0x02;
    int WEIGHT_FLAG_USER_ID = 0x04;
    int WEIGHT_FLAG_BMI_HEIGHT = 0x08;

    /**
     * Body Composition Measurement (2A9C): flags LE16, body fat LE16 (0.1 %), then the fields the flags name, in this
     * order: time 7, user id, basal metabolism (kJ), muscle % (0.1), muscle mass, fat free mass, soft lean mass,
     * body water mass (0.005 kg), impedance (0.1 ohm), weight (0.005 kg), height (0.001 m)
     */
    int BODY_FLAG_IMPERIAL = 0x0001;
    int BODY_FLAG_TIME = 0x0002;
    int BODY_FLAG_USER_ID = 0x0004;
    int BODY_FLAG_BMR = 0x0008;
    int BODY_FLAG_MUSCLE_PERCENT = 0x0010;
    int BODY_FLAG_MUSCLE_MASS = 0x0020;
    int BODY_FLAG_FAT_FREE_MASS = 0x0040;
    int BODY_FLAG_SOFT_LEAN_MASS = 0x0080;
    int BODY_FLAG_WATER_MASS = 0x0100;
    int BODY_FLAG_IMPEDANCE = 0x0200;
    int BODY_FLAG_WEIGHT = 0x0400;
    int BODY_FLAG_HEIGHT = 0x0800;

    /**
     * SI mass resolution of 2A9D and 2A9C, in kg
     */
    double MASS_RESOLUTION_KG = 0.005;

    /**
     * Body Composition Feature (2A9B), uint32: impedance supported
     */
    int BODY_FEATURE_IMPEDANCE = 0x00000100;

    /**
     * Date of Birth (2A85): year LE16, month, day. Gender (2A8C): 0 male, 1 female. Height (2A8E): LE16 cm.
     * Age (2A80): uint8. Algorithm (2AFF): uint8.
     */
    int SIG_GENDER_MALE = 0;
    int SIG_GENDER_FEMALE = 1;

    /* ==============    wifi frames (FFF2 write, FFF1 read and notify) ==================*/

    /**
     * one piece of a wifi field: [A0, field, total pieces, piece number (1-based), up to 16 bytes]
     */
    int WIFI_CMD_PIECE = 0xA0;
    int WIFI_PIECE_SIZE = 16;
    int WIFI_FIELD_SSID = 1;
    int WIFI_FIELD_PASSWORD = 2;
    int WIFI_FIELD_SERVER_URL = 3;
    int WIFI_FIELD_FOTA_URL = 4;
    int WIFI_FIELD_ENCRYPTION_KEY = 5;
    /**
     * all fields sent, connect: [A1]; the scale answers on FFF1 with [A2, result], result 1 = connected
     */
    int WIFI_CMD_APPLY = 0xA1;
    int WIFI_CMD_APPLY_RESULT = 0xA2;
    /**
     * value of FFF1 when read: [A3, connected 0/1]
     */
    int WIFI_CMD_STATUS = 0xA3;

    /* ==============    user defined frames (FFE2 write, FFE1 notify) ==================*/

    /**
     * Every reply on FFE1 is [cmd | 0x80, result], result 1 = done.
     * unit: [10, unit]; defined delete: [11, n, index...]; factory reset: [12];
     * identify weight of the consented user: [13, weight LE16 0.005 kg]; fat switch: [14, open, delete history];
     * delay disconnect: [15]; measure record synced: [16, user index, weight LE16 0.005 kg]
     */
    int CUSTOM_CMD_UNIT = 0x10;
    int CUSTOM_CMD_DEFINED_DELETE = 0x11;
    int CUSTOM_CMD_RESET = 0x12;
    int CUSTOM_CMD_IDENTIFY_WEIGHT = 0x13;
    int CUSTOM_CMD_FAT_SWITCH = 0x14;
    int CUSTOM_CMD_DELAY_DISCONNECT = 0x15;
    int CUSTOM_CMD_UPDATE_RECORD = 0x16;
    int CUSTOM_REPLY_FLAG = 0x80;

}
