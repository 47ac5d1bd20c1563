package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

public class ScaleConfigManager {
    private BleScaleConfig mConfig = new BleScaleConfig();

    /**
     * The holder class delays creating the instance until getInstance is first called, and class
     * initialisation is thread-safe.
     */
    private static class SingletonHolder {
        private static ScaleConfigManager instance = new ScaleConfigManager();
    }

    private ScaleConfigManager() {

    }

    public static ScaleConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A null config puts a default one back, so getScaleConfig never hands out null.
     */
    public void setScaleConfig(BleScaleConfig config) {
        mConfig = config == null ? new BleScaleConfig() : config;
    }

    public BleScaleConfig getScaleConfig() {
        return mConfig;
    }
}
