package com.dravanex.scale.ota.jieli;

import com.dravanex.scale.model.BleScale;

/**
 * 用户管理秤(VA)固件升级的过程回调
 */
public interface OtaListener {

    /**
     * 秤已接受升级，开始传输固件
     */
    void onOtaStart(BleScale scale);

    /**
     * 固件已传完，秤正在校验并写入固件
     */
    void onOtaUpgrading(BleScale scale);

    /**
     * @param percent 当前步骤的进度 0..100
     * @param step    当前步骤
     */
    void onOtaProgress(BleScale scale, int percent, JieLiOtaStep step);

    /**
     * @param errorCode VACmdConst.OTA_ERROR_*
     */
    void onOtaFail(BleScale scale, int errorCode);

    void onOtaEnd(BleScale scale);
}
