package com.dravanex.scale.model.vaconfig;

/**
 * 用户管理秤(VA)蜂鸣器设置。NO_SET 表示不改变秤端当前的设置。
 * The code is the byte sent to the scale (VACmdConst.BUZZER_*).
 */
public enum Buzzer {
    NO_SET(0),
    ENABLE(1),
    DISABLE(2);

    private final int code;

    Buzzer(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
