/*
 * Holds a single constant, AreaTypeAsia, whose code 0 matches its ordinal; getCode returns that
 * fixed value.
 */
package com.qn.device.constant;

/**
 * 体质计算使用的地区：亚洲用算法 8，其余用算法 1（physiqueCalculation）。
 */
public enum QNAreaType {
    AreaTypeAsia(0);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
