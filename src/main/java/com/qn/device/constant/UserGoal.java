/*
 * Holds a single constant, GOAL_NONE, carrying code 0; getCode returns that final value unchanged.
 */
package com.qn.device.constant;

/**
 * 用户目标，与 UserShape 一起决定算法（AlgorithmUtils.matchAlgorithm）。
 */
public enum UserGoal {
    GOAL_NONE(0);

    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
