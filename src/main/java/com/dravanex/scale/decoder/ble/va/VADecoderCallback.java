/*
 * Defines what the VA decoder reports. Measurement results and command replies come in through the
 * on* methods, and every frame meant for the scale leaves through onWriteVAData.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 用户管理秤(VA)解码器回调：测量结果、命令应答，以及要写给秤的数据
 */
public interface VADecoderCallback extends MeasureCallback {

    /**
     * 一次完整的测量结果(四电极三包或八电极五包)，每次测量只回调一次
     */
    void onGetVATNData(ScaleMeasuredBean bean);

    /**
     * 写给秤的一帧数据
     */
    void onWriteVAData(byte[] frame);

    void onRegisterResult(boolean success, int userIndex);

    /**
     * Unlike the other replies, result is the scale's raw result byte rather than a success flag,
     * and userIndex is the scale's user slot.
     */
    void onVisitResult(int result, int userIndex);

    void onSyncUserResult(boolean success);

    void onDeleteResult(boolean success);

    void onIdentifyWeightResult(boolean success);

    void onSetConfigResult(boolean success);

    /**
     * OTA 应答
     *
     * @param cmd        VACmdConst.REPLY_OTA_*
     * @param success    秤是否接受
     * @param blockIndex 块应答的块序号，其他应答为 0
     */
    void onOtaReply(int cmd, boolean success, int blockIndex);
}
