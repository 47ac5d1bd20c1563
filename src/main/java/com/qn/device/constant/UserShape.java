/*
 * Holds a single constant, SHAPE_NONE, carrying code 0; getCode returns that final value
 * unchanged.
 */
package com.qn.device.constant;

/**
 * 用户体型，与 UserGoal 一起决定算法（AlgorithmUtils.matchAlgorithm）。
 */
public enum UserShape {
    SHAPE_NONE(0);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
