package com.dravanex.wrist.utils;

/**
 * The band's byte protocol: command codes, GATT channels and frames. The command builders, the
 * reply decoder (IdoReceiveManager, DecodeHelper) and the stand-in band all take the frames from
 * here.
 *
 * Every frame starts with two header bytes, a kind and a key. The band answers a command with a
 * frame of the same header, so a command's expected response is its header: a set command is
 * acknowledged with [kind, key, result] (result 0 = done). Multi-byte numbers are little endian.
 * Commands go to af6 (settings) or af1 (health sync); the band answers on af2 and af7. OTA data goes
 * to ff01, and the band's section report is read from ff01.
 */
public interface WristCmdConst {

    String UUID_SERVICE = "00000af0-0000-1000-8000-00805f9b34fb";
    String UUID_CMD_WRITE = "00000af6-0000-1000-8000-00805f9b34fb";
    String UUID_HEALTH_WRITE = "00000af1-0000-1000-8000-00805f9b34fb";
    String UUID_CMD_NOTIFY = "00000af2-0000-1000-8000-00805f9b34fb";
    String UUID_HEALTH_NOTIFY = "00000af7-0000-1000-8000-00805f9b34fb";
    String UUID_OTA_SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    String UUID_OTA = "0000ff01-0000-1000-8000-00805f9b34fb";

    /**
     * Command codes (extra_wrist_cmd_type), named as WristBleService names them.
     */
    int CODE_GET_STATE_DATA = 1001;
    int CODE_GET_BLE_VERSION = 1002;
    int CODE_SET_TIME = 1003;
    int CODE_SYNC_TODAY = 1004;
    int CODE_SYNC_HISTORY = 1005;
    /** Current counters and heart rate (reply 02 A0). */
    int CODE_GET_CACHE_DATA = 1006;
    /** The band's MAC address (reply 02 04). */
    int CODE_GET_MAC = 1007;
    int CODE_BIND = 1008;
    int CODE_UNBIND = 1009;
    int CODE_GET_FUNCTION_INFO = 1010;
    int CODE_RESET_DEVICE = 1011;
    /** The id the band was last bound to (reply 09 01). */
    int CODE_CHECK_BIND = 1012;
    int CODE_SPORT_STATUS = 1016;
    int CODE_SET_USER = 2001;
    int CODE_SET_UNIT = 2002;
    int CODE_CALL_REMIND = 2003;
    int CODE_SEDENTARY = 2004;
    int CODE_ALARM = 2005;
    int CODE_MESSAGE_REMIND = 2006;
    int CODE_GOAL = 2007;
    /** Switches 2008-2012: take photos by shaking, raise to wake, anti-lost, auto heart rate, find phone. */
    int CODE_SWITCH_TAKE_PHOTO = 2008;
    int CODE_SWITCH_FIND_PHONE = 2012;
    int CODE_HEART_MAX = 2013;
    int CODE_CLEAR_DATA = 2014;
    int CODE_NO_DISTURB = 2015;
    int CODE_SECTION_STATE = 2016;
    int CODE_CANCEL_SET = 2017;
    int CODE_HEART_MODEL = 2018;
    int CODE_HEART_REMIND = 2019;
    int CODE_SPORT_DATA = 2020;
    int CODE_OTA = 2021;

    /**
     * Place of a command in its group (WristCmd.getGroupIndex): the command result is reported at
     * the end of a single command or of the last one of a group.
     */
    int GROUP_INDEX_SINGLE = 10;
    int GROUP_INDEX_FIRST = 11;
    int GROUP_INDEX_MIDDLE = 12;
    int GROUP_INDEX_LAST = 13;

    /**
     * Reads, answered with data (kind 02).
     * 02 01 -> 02 01 bleVersion 00 firmwareVersion 00 companyCode battery modelCode
     * 02 02 -> 02 02 functionFlags(LE16)
     * 02 04 -> 02 04 mac[6]
     * 02 A0 -> 02 A0 steps(LE32) kcal(LE32) metres(LE32) activeMinutes(LE32) heartRate
     */
    byte KIND_GET = 0x02;
    byte KEY_DEVICE_INFO = 0x01;
    byte KEY_FUNCTION_INFO = 0x02;
    byte KEY_MAC = 0x04;
    byte KEY_REAL_TIME = (byte) 0xA0;

    /**
     * Settings (kind 03), each acknowledged with 03 key result.
     */
    byte KIND_SET = 0x03;
    /** year(LE16) month day hour minute second */
    byte KEY_TIME = 0x01;
    /** gender age height(cm) weight(0.1 kg, LE16) */
    byte KEY_USER = 0x02;
    /** distanceUnit weightUnit timeFormat */
    byte KEY_UNIT = 0x03;
    /** enable delay(s) */
    byte KEY_CALL_REMIND = 0x04;
    /** enable startHour endHour interval(min, LE16) repeat */
    byte KEY_SEDENTARY = 0x05;
    /** index enable hour minute repeat type */
    byte KEY_ALARM = 0x06;
    /** type enable */
    byte KEY_MESSAGE_REMIND = 0x07;
    /** type value(LE32) */
    byte KEY_GOAL = 0x08;
    /** switch (1 take photo, 2 raise to wake, 3 anti-lost, 4 auto heart rate, 5 find phone) enable */
    byte KEY_SWITCH = 0x09;
    /** max heart rate */
    byte KEY_HEART_MAX = 0x0A;
    /** type */
    byte KEY_CLEAR_DATA = 0x0B;
    /** enable startHour startMinute endHour endMinute */
    byte KEY_NO_DISTURB = 0x0C;
    /** section enable */
    byte KEY_SECTION_STATE = 0x0D;
    /** no payload: drop the settings not yet applied */
    byte KEY_CANCEL_SET = 0x0E;
    /** mode interval(min) */
    byte KEY_HEART_MODEL = 0x0F;
    /** enable max min */
    byte KEY_HEART_REMIND = 0x10;
    /** workoutId state */
    byte KEY_SPORT_STATUS = 0x11;
    /** type start(s since 1970, LE32) duration(s, LE32) steps(LE32) kcal(LE16) metres(LE32) */
    byte KEY_SPORT_DATA = 0x12;

    /**
     * Binding (kind 04), acknowledged like settings: 04 01 id(UTF-8, up to 18 bytes) binds, 04 02
     * id unbinds, 04 03 resets the band.
     */
    byte KIND_BIND = 0x04;
    byte KEY_BIND = 0x01;
    byte KEY_UNBIND = 0x02;
    byte KEY_RESET = 0x03;

    /**
     * Numbered commands the service passes on by code alone (1015, 1017-1033): 0A code(LE16),
     * acknowledged with 0A code(LE16) result.
     */
    byte KIND_CODE = 0x0A;

    /**
     * Band events, unasked (kind 07): 07 01 shake to take a photo, 07 02 find the phone.
     */
    byte KIND_EVENT = 0x07;
    byte KEY_TAKE_PHOTO = 0x01;
    byte KEY_FIND_PHONE = 0x02;

    /**
     * Health sync (kind 08, on af1/af7). A day request carries 0 for today or 1 for the next stored
     * day; the band sends that day's items, each in a data frame and the last in the last frame.
     * 08 01 -> 08 01 00 00 sportDays sleepDays heartDays (history start)
     * 08 02 -> 08 02 (end of sync)
     * sport  08 03 h -> 08 03 / 08 05 year(LE16) month day hour steps(LE16) activeMinutes
     * sleep  08 04 h -> 08 04 / 08 06 year(LE16) month day startHour startMinute endHour endMinute
     * stages 08 07 h -> 08 07 / 08 08 year(LE16) month day stage(1 deep, 2 light, 3 awake) minutes(LE16)
     * heart  08 09 h -> 08 09 / 08 0A year(LE16) month day hour minute bpm
     * A day with no items of a kind is answered with one last frame holding the date only.
     */
    byte KIND_HEALTH = 0x08;
    byte KEY_HISTORY_START = 0x01;
    byte KEY_SYNC_END = 0x02;
    byte KEY_SPORT = 0x03;
    byte KEY_SLEEP = 0x04;
    byte KEY_SPORT_LAST = 0x05;
    byte KEY_SLEEP_LAST = 0x06;
    byte KEY_SLEEP_STAGE = 0x07;
    byte KEY_SLEEP_STAGE_LAST = 0x08;
    byte KEY_HEART = 0x09;
    byte KEY_HEART_LAST = 0x0A;
    byte DAY_TODAY = 0;
    byte DAY_HISTORY = 1;

    int SLEEP_DEEP = 1;
    int SLEEP_LIGHT = 2;
    int SLEEP_AWAKE = 3;

    /**
     * Bind check (kind 09): 09 01 -> 09 01 lastBindId(UTF-8).
     */
    byte KIND_BIND_INFO = 0x09;
    byte KEY_LAST_BIND = 0x01;

    /**
     * Firmware upgrade (kind F0).
     * F0 00 packets(LE16) enters OTA mode, acknowledged F0 00 result (on af6).
     * F0 01 section(LE16) packets(LE16) checksum(LE16) opens a section (on ff01).
     * F1 seq(LE16) data[up to 16] one packet (on ff01, no reply).
     * Reading ff01 gives the section report F0 02 section(LE16) received(LE16) result (0 good,
     * 1 bad checksum: send the section again).
     * F0 03 packets(LE16) checksum(LE16) ends the upgrade, acknowledged F0 03 result (on af6).
     * The checksum is the sum of the bytes, modulo 65536.
     */
    byte KIND_OTA = (byte) 0xF0;
    byte KIND_OTA_PACKET = (byte) 0xF1;
    byte KEY_OTA_ENTER = 0x00;
    byte KEY_OTA_SECTION = 0x01;
    byte KEY_OTA_REPORT = 0x02;
    byte KEY_OTA_FINISH = 0x03;
    int OTA_PACKET_DATA = 16;
    int OTA_SECTION_PACKETS = 205;

    byte RESULT_OK = 0;
}
