package com.dravanex.scale.constant;

/**
 * Layout of the manufacturer payload in a connectable scale's advertisement (after the company
 * id): [0..1] internal model, [3] 1 = screen off, [11] device kind, and on Wi-Fi (WSP) scales the
 * user and feature bytes after it. No file gives the kinds other than '0' (double), so these codes
 * are this SDK's design; ScaleBleUtils reads them and the stand-in scales advertise them.
 */
public interface ScaleAdvertiseConst {

    int INDEX_MODEL = 0;
    int INDEX_SCREEN_STATE = 3;
    int INDEX_DEVICE_KIND = 11;

    /**
     * Device kinds at {@link #INDEX_DEVICE_KIND}; any other value is an ordinary scale (100).
     */
    byte KIND_DOUBLE = '0';
    byte KIND_WSP = '1';
    byte KIND_NEW_WSP = '2';
    byte KIND_NEW_WSP_BATHROOM = '3';
    byte KIND_VA_EIGHT = '4';
    byte KIND_FOODIET = '5';
    byte KIND_EIGHT_ELECTRODES = '7';
    byte KIND_VA = '8';
    byte KIND_VA_TN = '9';

    /**
     * WSP scales: high nibble the number of user places, low nibble the places taken.
     */
    int INDEX_WSP_USERS = 12;
    /**
     * WSP scales: one bit per feature, FLAG_WSP_* below.
     */
    int INDEX_WSP_FLAGS = 13;

    int FLAG_WSP_BOW = 0x01;
    int FLAG_WSP_EIGHT = 0x02;
    int FLAG_WSP_HTTPS = 0x04;
    int FLAG_WSP_READ_DEVICE_INFO = 0x08;
    int FLAG_WSP_READ_SN = 0x10;
    int FLAG_WSP_IDENTIFY_WEIGHT = 0x20;
    int FLAG_WSP_VISITOR_RESISTANCE_ADJUST = 0x40;
    int FLAG_WSP_BLE_OTA = 0x80;

    /**
     * WSP scales: the firmware version, hardware model and scale version the scale runs, one byte
     * each. A payload that ends before them carries no OTA info.
     */
    int INDEX_WSP_FIRMWARE_VERSION = 14;
    int INDEX_WSP_HARDWARE_MODEL = 15;
    int INDEX_WSP_SCALE_VERSION = 16;

    /**
     * Kind at {@link #INDEX_DEVICE_KIND} of a scale that adjusts its resistance itself
     * (QNBleDevice gives it model "0334"). It may advertise without the QN service UUIDs.
     */
    byte KIND_AUTO_ADJUST = 'A';

    /**
     * Local name of the height scale, which advertises without the QN service UUIDs.
     */
    String NAME_HEIGHT_SCALE = "QN-HS";

    /**
     * Local name of the advertising-only kitchen scale (type 123).
     */
    String NAME_BROADCAST_FOODIET = "KitchenScale";
}
