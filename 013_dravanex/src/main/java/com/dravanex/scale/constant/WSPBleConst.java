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


}
