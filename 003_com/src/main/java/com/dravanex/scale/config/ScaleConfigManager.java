/*
 * Keeps one process-wide BleScaleConfig through a lazily initialised holder-class singleton; the
 * config stays null until setScaleConfig is called, and the same stored reference is returned.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Des:        体脂秤配置，单位等
 *
 */

public class ScaleConfigManager {

    private BleScaleConfig mConfig;

    private ScaleConfigManager(){}

    private static class SingletonHolder {
        private static ScaleConfigManager instance = new ScaleConfigManager();
    }

    public static ScaleConfigManager getInstance(){
        return SingletonHolder.instance;
    }

    /**
     * 设置秤的配置
     */
    public void setScaleConfig(BleScaleConfig config){
        this.mConfig = config;
    }

    public BleScaleConfig getScaleConfig(){
        return mConfig;
    }
}
