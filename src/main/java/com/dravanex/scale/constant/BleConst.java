package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * GATT services and characteristics of the connected scales. No file gives the scale's own
 * numbers, so the IBT, Holtek, OTA and advertisement ids below are this SDK's choice (16-bit ids on
 * the Bluetooth base UUID); the name and battery ids are the standard Generic Access and Battery
 * Service ones.
 */
public interface BleConst {

    /**
     * Scale service: READ notifies scale frames, WRITE takes unit and ack frames, BLE_READER
     * indicates, BLE_WRITER takes time sync and store requests, BLE_INTERNAL_MODEL the model
     * request.
     */
    UUID UUID_IBT_SERVICES = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_READ = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_WRITE = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_BLE_READER = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_BLE_WRITER = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_BLE_INTERNAL_MODEL = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");

    /**
     * Holtek variant: one service with only a read (notify) and a write characteristic.
     */
    UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_READ_1 = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_WRITE_1 = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

    /**
     * Device name (Generic Access service, Device Name characteristic).
     */
    UUID UUID_IBT_NAME_SERVICES = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_NAME_READ = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Battery Service and Battery Level: one byte, the percentage.
     */
    UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Firmware upgrade service and its write characteristic.
     */
    UUID UUID_OTA_SERVICES = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    UUID UUID_OTA_WRITE = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");

    /**
     * Service id advertised by scales built on the third-party module; listed only in the scan
     * record.
     */
    UUID UUID_ALI_SERVICES = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");
}
