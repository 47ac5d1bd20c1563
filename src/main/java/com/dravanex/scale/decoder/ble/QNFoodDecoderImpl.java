/*
 * Decodes BLE notifications from a food scale and writes setting commands back through the
 * callback. decodeData dispatches on the first byte. Status packets refresh the fields unit,
 * weightRadio and isSupportStandby, which setUnit and setStandby later read, so those setters
 * depend on at least one status packet having arrived. Unit changes are pushed to the
 * RealScaleInfoListener through the cached mScaleInfo, and each status reading goes to
 * callback.getFoodScaleData.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.FoodietConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;

/**
 * 运动食物秤具体解析类
 */

public class QNFoodDecoderImpl extends FoodietMeaureDecoder {
  private final String TAG = "QNFoodDecoderImpl";

  protected FoodMeasureBleCallback callback;

  /**
   * Raw unit code taken from status byte 7, in the scale's own numbering; it stays 0 until the
   * first status packet.
   */
  private int unit;
  private double weightRadio;
  /**
   * Stays false until a 13-byte status packet sets bit 0 of byte 11.
   */
  private boolean isSupportStandby;
  private ScaleInfo mScaleInfo;

  /**
   * scale must be non-null, since its category is copied into mScaleInfo once here.
   */
  public QNFoodDecoderImpl(BleScale scale, BleUser user, FoodMeasureBleCallback callback) {
    super(scale, user, callback);
    this.callback = callback;
    mScaleInfo = new ScaleInfo();
    mScaleInfo.setScaleCategory(scale.getScaleCategory());
  }

  /**
   * Only null is rejected. The status branch reads bytes up to index 10, and byte 11 only when the
   * packet is 13 bytes long.
   */
  @Override public void decodeData(UUID uuid, byte[] datas) {
    if (null == datas) return;
    switch (datas[0]) {
      case FoodietConst.CMD_STATUS:
        //秤版本号
        int scaleVersion = datas[4] & 0xFF;

        int bleType = datas[6] & 0XFF;
        QNLogUtils.logAndWrite(TAG, "蓝牙方案类型为：" + bleType
            + ",0x01-Nordic方案，0x02-TLRS8232方案，0x03-合泰BC7601方案，0x04-杰理AC6368A方案");

        //体重单位
        unit = datas[7] & 0XFF;
        // Shorter status packets leave isSupportStandby at its previous value.
        if (datas.length == 13) {
          //判断是否支持待机时间设置
          isSupportStandby = (datas[11] & 0X01) == 1;
        }

        // Bit layout of flags: bit 0 peel, bit 1 negative, bit 2 overload, bit 3 steady, bit 4
        // division, bits 5-6 battery, bit 7 range. For example, 0x19 gives peel, steady and a 0.1
        // division.
        int flags = datas[8] & 0XFF;
        //去皮
        boolean isPeel = (flags & 1) == 1;
        //负重
        boolean negative = ((flags >> 1) & 1) == 1;
        //超重
        boolean isOverload = ((flags >> 2) & 1) == 1;
        //体重是否稳定
        boolean isSteady = ((flags >> 3) & 1) == 1;
        //电池电量
        int batteryNumber = (flags >> 5) & 0x03;
        //量程
        int range = (flags >> 7) & 1;
        //分度值
        if (((flags >> 4) & 1) == 0) {
          //分度值为1
          weightRadio = 1.0d;
        } else {
          //分度值为0.1（float精度）
          weightRadio = 0.1f;
        }
        // Battery level and range are only logged and are not passed to the callback.
        QNLogUtils.logAndWrite(TAG,
            "batteryNumber=" + batteryNumber + ",weightRadio=" + weightRadio + ",range=" + range);
        //9,10 重量
        double weight = ConvertUtils.bytes2Int(datas[9], datas[10]) * weightRadio;

        //单位变化时通知秤信息监听
        RealScaleInfoListener scaleInfoListener =
            RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (scaleInfoListener != null && mScaleInfo != null) {
              // The cached unit starts at ScaleInfo's default, so the first packet reports a unit
              // only if it differs from that default; later packets report only real changes.
              boolean isUnitChange = mScaleInfo.getScaleUnit() != UnitTransform.foodietBleToFoodietProtocol(unit);
              if (isUnitChange) {
                mScaleInfo.setScaleUnit(UnitTransform.foodietBleToFoodietProtocol(unit));
                scaleInfoListener.onScaleInfo(mScaleInfo);
              }
        }
        // A status packet carries no advertisement, so the scan result is passed as null.
        callback.getFoodScaleData(isPeel, negative, isOverload, weight, scaleVersion, isSteady, null,weightRadio,isSupportStandby);
        break;
      case FoodietConst.CMD_SET_RESULT:
        // The result code sits at byte 2 and is only logged; no callback is made.
        int setResult = datas[2];
        if (setResult == FoodietConst.RESULT_FAIL) {
          QNLogUtils.logAndWrite(TAG, "设置失败");
        } else if (setResult == FoodietConst.RESULT_UNIT_SET) {
          QNLogUtils.logAndWrite(TAG, "设置单位成功");

        } else if (setResult == FoodietConst.RESULT_PEEL_SET) {
          QNLogUtils.logAndWrite(TAG, "设置去皮成功");
        }
        break;
      case FoodietConst.CMD_START_PEEL:
        // The acknowledgement echoes byte 2 back to the scale before the peel state is reported.
        callback.writBleData(CmdBuilder.buildCmd(FoodietConst.CMD_START_PEEL_ACK, datas[2]));
        boolean isStartPeel = datas[2] == 1;
        QNLogUtils.logAndWrite(TAG, "秤端通知APP秤端启动去皮操作：" + isStartPeel);
        callback.onFetchIsStartPeel(isStartPeel);
        break;
      case FoodietConst.CMD_STANDBY_RESULT:
        boolean result = datas[2] == 1;
        QNLogUtils.logAndWrite(TAG, "待机时间设置回复：" + result);
        break;
      default:
        break;
    }
  }

  /**
   * 设置体重单位
   */
  public void setUnit() {
    BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
    if (null != scaleConfig) {
      int bleUnit = UnitTransform.foodietToBleProtocol(scaleConfig.getScaleUnit());
      // Skips the write when the scale already uses the configured unit, which relies on unit from
      // the last status packet.
      if (unit != bleUnit) {
        callback.writBleData(CmdBuilder.buildCmd(FoodietConst.CMD_SET, bleUnit));
      }
    }
  }

  /**
   * 设置待机时间
   */
  public void setStandby(int value) {
    QNLogUtils.logAndWrite(TAG, "是否支持setStandby:" + isSupportStandby);
    // Nothing is written until a status packet has reported standby support.
    if (isSupportStandby) {
      callback.writBleData(CmdBuilder.buildCmd(FoodietConst.CMD_SET_STANDBY, value));
    }
  }

  /**
   * 设置是否去皮
   */
  public void setPeel(boolean shouldPeel) {
    QNLogUtils.logAndWrite(TAG, "设置是否去皮:" + shouldPeel);
    // Passing false writes nothing, since there is no command to cancel a peel.
    if (shouldPeel) {
      callback.writBleData(CmdBuilder.buildCmd(FoodietConst.CMD_SET, FoodietConst.SET_PEEL));
    }
  }

  /**
   * 设置关机
   */

  public void turnOff() {
    QNLogUtils.logAndWrite(TAG, "设置关机");
    callback.writBleData(CmdBuilder.buildCmd(FoodietConst.CMD_SET, FoodietConst.SET_OFF));
  }
}
