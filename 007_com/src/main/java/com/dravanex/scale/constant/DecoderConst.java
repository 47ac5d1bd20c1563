package com.dravanex.scale.constant;

/** 类名称：解析用到的常量类 */

public interface DecoderConst {
  long BASE_TIME_2000_YEAR_MILLS = 946656000L;  // 2000/1/1 00:00:00
  long DELAY_PREPARE_MEASURE_FAT = 1500L;
  long MEASURE_FAT_CAST_TIME = 4500L;

  double MAX_WEIGHT = 250d;
  double DEFAULT_DIVISION = 10d;

  /**
   * These extra keys and the broadcast actions below are plain strings. Senders and receivers
   * match on the exact text, so changing a value breaks both sides even if the constant name stays
   * the same.
   */
  String EXTRA_SCALE =
      "com.dravanex.scale.constant.EXTRA_SCALE";
  String EXTRA_USER =
      "com.dravanex.scale.constant.EXTRA_USER";
  String EXTRA_NOT_CHECK_GPS_PERMISSION =
      "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

  /** broadcast weight action. */
  String BROADCAST_GET_REAL_TIME_WEIGHT =
      "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
  /** cast back weight info. The info is the real-time weight. */
  String EXTRA_WEIGHT =
      "com.dravanex.scale.constant.EXTRA_WEIGHT";
  /** cast left weight info. The info is left weight. */
  String EXTRA_WEIGHT_LEFT =
      "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";
  /** cast pregnant info. The info is boolean type. */
  String EXTRA_IS_PREGNANT_WOMAN =
      "com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN";

  /** broadcast measure real time data action. */
  String BROADCAST_GET_REAL_TIME_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
  /** cast back measure data info. */
  String EXTRA_MEASURED_DATA =
      "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

  /** broadcast store data action. */
  String BROADCAST_GET_STORE_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
  /** cast back store data info. */
  String EXTRA_STORE_DATAS =
      "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

  /** broadcast battery data action. */
  String BROADCAST_GET_BATTERY_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
  /** cast battery info. */
  String EXTRA_BATTERY_DATA =
      "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";

  /** broadcast get scale is support heart data action. */
  String BROADCAST_GET_IS_SUPPORT_HEART_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
  /** cast back support heart data info. */
  String EXTRA_IS_SUPPORT_HEART_DATA =
      "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

  /**运动食物秤*/
  /** broadcast ble peel data action. */
  String BROADCAST_FOODIET_BLE_PEEL =
      "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";

  /** broadcast get food scale data action. */
  String BROADCAST_GET_FOOD_SCALE_DATA =
      "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";

  /**
   * These extras carry the fields of FoodMeasureCallback.getFoodScaleData: peel, negative,
   * overload, scan result, scale version, steady, weight step and standby support.
   */
  String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";
  String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";
  String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";
  String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";
  String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";
  String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";
  /**
   * The key keeps the weightRadio spelling of the callback parameter. Renaming it alone would not
   * match existing receivers.
   */
  String EXTRA_WEIGHTRADIO = "com.dravanex.scale.constant.EXTRA_WEIGHTRADIO";
  String EXTRA_IS_STANDBY = "com.dravanex.scale.constant.EXTRA_IS_STANDBY";

  /**选择秤及写入秤型号*/
  String BROADCAST_FOOD_GET_SCALE =
      "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE";

  /**
   * A write-model request carries the MAC and internal model extras below, and
   * BROADCAST_WRITE_SCALE_MODEL_SUCCESS answers it.
   */
  String BROADCAST_WRITE_SCALE_MODEL =
      "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";

  String EXTRA_WRITE_SCALE_MODEL_MAC =
      "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
  String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL =
      "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

  String BROADCAST_WRITE_SCALE_MODEL_SUCCESS =
      "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";


  String BROADCAST_VA_USER_REGISTER_DATA =
      "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA";

  String BROADCAST_VA_USER_VISIT_DATA =
      "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA";

  String BROADCAST_VA_USER_DELETE_DATA =
      "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA";

  String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
  String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";

  String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
  String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";

  String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
  String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

  String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
  String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

  /**
   * The action text lacks the BROADCAST_ part of the constant name. Receivers must register this
   * value, not a string guessed from the name.
   */
  String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
  String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";

  /** broadcast that the current scale is ready for reading weight and body fat data. */
  String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";
  /** broadcast that the scale has completed setting the user info. */
  String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
  /** cast back user id. */
  String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";
  /** The current order in which the user information is synchronized. */
  String EXTRA_ON_SYNC_USER_INDEX = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX";
  /**
   * This sits beside EXTRA_ON_SYNC_USER_ID and EXTRA_ON_SYNC_USER_INDEX on the sync-complete
   * broadcast.
   */
  String EXTRA_ON_SYNC_USER_RESULT = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT";
  //--------------------------------------------------------------------------------------------
  // measure state
  int STATE_START_MEASURE = 5;
  /**
   * The measure states run consecutively from 5 to 9. Receivers compare them by number, so each
   * value must stay distinct.
   */
  int STATE_REAL_TIME = 6;
  int STATE_BODYFAT = 7;
  int STATE_HEART_RATE = 8;
  int STATE_MEASURE_COMPLETED = 9;
  //--------------------------------------------------------------------------------------------
  int NONE_BATTERY_VALUE = -1;

  /** check the stable weight that has been measured. */
  String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
  /**
   * The key text has no EXTRA_ part, unlike its constant name.
   */
  String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";
  /** check the ota state. */
  String BROADCAST_GET_SCALE_OTA_INFO = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO";
  /**
   * These three extras go with BROADCAST_GET_SCALE_OTA_INFO.
   */
  String EXTRA_OTA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION";
  String EXTRA_OTA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION";
  String EXTRA_IS_SUPPORT_OTA = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA";
  /** ota upgrade progress */
  String BROADCAST_GET_OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";
  String EXTRA_OTA_PROGRESS = "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS";

  /** get wsp bow location of current scale. */
  String BROADCAST_GET_WSP_BOW_LOCATION = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";
  /**
   * This extra goes with BROADCAST_GET_WSP_BOW_LOCATION.
   */
  String EXTRA_WSP_BOW_LOCATION = "com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION";

  /** get wsp bow serial number.*/
  String BROADCAST_GET_WSP_BOW_SN = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN";
  String EXTRA_GET_WSP_BOW_SN = "com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN";

  /** get wifi info */
  String BROADCAST_WSP_WIFI_INFO = "broadcast_wsp_wifi_info";
  /**
   * Unlike every other key here, the wifi action and extra are short lowercase strings without the
   * package prefix.
   */
  String EXTRA_WSP_WIFI_INFO = "extra_wsp_wifi_info";
}
