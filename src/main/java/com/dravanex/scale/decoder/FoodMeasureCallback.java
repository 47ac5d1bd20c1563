package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * This adds the food scale status report and scan notices to MeasureCallback. QNFoodDecoderImpl
 * passes null for scanResult.
 */
public interface FoodMeasureCallback extends MeasureCallback {

  /**
   * 运动秤用到的去皮回调（新增了些参数）
   * @param isPeel    去皮状态
   * @param isNegative    负重状态
   * @param isOverload    超重状态
   * @param weight    重量
   * @param scaleVersion  秤的版本
   * @param isSteady  重量是否稳定
   * @param scanResult    秤广播信息
   * @param weightRadio   分度值
   * @param isSupportStandby  是否支持待机时间设置
   */
  void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight,
      int scaleVersion, boolean isSteady, ScanResult scanResult, double weightRadio,
      boolean isSupportStandby);

  /**
   * 搜索通知（扫描结果回调）
   * @param scanResult    扫描结果
   */
  void onScanScale(ScanResult scanResult);
}
