/*
 * Single callback method; it receives the scale's current info as a ScaleInfo.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * 秤端实时信息监听（单位、版本号变化时回调）
 */
public interface RealScaleInfoListener {

    void onScaleInfo(ScaleInfo scaleInfo);
}
