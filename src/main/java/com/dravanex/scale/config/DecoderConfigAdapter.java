package com.dravanex.scale.config;

import android.support.annotation.IntRange;

/**
 * 秤可配置项的接口
 */
public interface DecoderConfigAdapter {

    /**
     * 设置体重单位
     */
    boolean setUnit(int unit);

    /**
     * 设置屏幕熄灭时间
     */
    boolean setLightTime(@IntRange(from = 10, to = 20) int time);

}
