/*
 * getInstance always returns the same eagerly created instance, and each setEightVisitorAdjustor
 * call overwrites its single adjustor, so the most recent call wins.
 */
package com.dravanex.scale.config;

import sdk.device.internal.adjust.EightVisitorAdjustorImpl;

/**
 * 保存八电极访客数据的调整者：最近建立的 DataEventReceiver 放入的那一个。
 */
public class EightVisitorAdjustManager {

    private static final EightVisitorAdjustManager INSTANCE = new EightVisitorAdjustManager();

    private EightVisitorAdjustorImpl eightVisitorAdjustor;

    public static EightVisitorAdjustManager getInstance() {
        return INSTANCE;
    }

    public void setEightVisitorAdjustor(EightVisitorAdjustorImpl eightVisitorAdjustor) {
        this.eightVisitorAdjustor = eightVisitorAdjustor;
    }
}
