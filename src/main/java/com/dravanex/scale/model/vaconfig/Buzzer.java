/*
 * Each buzzer choice carries a VACmdConst code, which getCode returns. VaScaleConfig parcels the
 * ordinal, so reordering the constants changes parceled values.
 */
package com.dravanex.scale.model.vaconfig;

import com.dravanex.scale.constant.VACmdConst;

/**
 * 用户管理秤(VA)蜂鸣器设置。NO_SET 表示不改变秤端当前的设置。
 */
public enum Buzzer {
    NO_SET(VACmdConst.BUZZER_NO_SET),
    ENABLE(VACmdConst.BUZZER_ENABLE),
    DISABLE(VACmdConst.BUZZER_DISABLE);

    private final int code;

    Buzzer(int code) {
        this.code = code;
    }

    /**
     * 下发给秤的字节
     */
    public int getCode() {
        return code;
    }
}
