/*
 * Connects the decoder to its owner in both directions. Most methods deliver decoded results, such
 * as state changes, live weight, records, user-management replies, Wi-Fi status and custom command
 * results. The rest ask the owner to act on the scale: enable record indications, write Wi-Fi
 * packets, visit the user again, or write the unit.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;

/**
 * WSP秤解码器的回调：解码结果交给服务，需要发给秤的命令也通过服务发送
 */
public interface WSPDecoderCallBack {

    void onMeasureStateChange(int newState);

    /**
     * WspDoubleDecoderImpl passes the record weight in kg as allWeight and always 0 as leftWeight.
     */
    void onGetRealTimeWeight(double allWeight, double leftWeight);

    void onGetData(ScaleMeasuredBean bean);

    /**
     * The decoder sends a one-element list for each record that belongs to another user.
     */
    void onGetStoreData(List<ScaleMeasuredBean> scaleDataList);

    void getUserRegisterResult(UserRegisterResult userRegisterResult);

    void getUserDeleteResult(UserDeleteResult userDeleteResult);

    void getUserVisitResult(UserVisitResult userVisitResult);

    void getUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult);

    /**
     * 打开人体成分测量记录的指示
     */
    void readBodyData();

    /**
     * 打开体重测量记录的指示
     */
    void readWeightData();

    /**
     * Each call carries one packet: either a piece of a Wi-Fi field, or the final apply command.
     */
    void onWriteWIFIData(byte[] receiveCmd);

    /**
     * 注册成功后重新走一遍访问用户的流程
     */
    void visitUser();

    void writeWeightUnit(int unit);

    void getWIFIConnectStatus(boolean status);

    /**
     * 恢复出厂设置的结果
     */
    void getResetResult(boolean result);

    /**
     * 更新识别体重的结果
     */
    void getIdentifyWeightResult(boolean result);

    /**
     * 开关脂肪测量的结果
     */
    void getFatMeasurementSwitchResult(boolean result);
}
