package com.dravanex.scale.ota.jieli;

/**
 * 固件升级的步骤
 */
public enum JieLiOtaStep {
    /**
     * 第一步：按块传输固件
     */
    FIRST,
    /**
     * 第二步：秤校验并写入固件
     */
    SECOND
}
