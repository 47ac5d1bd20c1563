package com.dravanex.scale.utils;

import com.dravanex.scale.constant.DecoderConst;

/**
 * 解析工具
 */
public class DecoderUtils {

    /**
     * 通过整型以及除数因子计算体重; like MeasureDecoder.decodeWeight, the result is divided by 10
     * until it is at most DecoderConst.MAX_WEIGHT.
     */
    public static double decodeWeight(int weight, double divisionFactor) {
        double result = weight / divisionFactor;
        while (result > DecoderConst.MAX_WEIGHT) {
            result /= 10;
        }
        return result;
    }
}
