package com.dravanex.qnble.scanner;

/**
 * Holds the current {@link ScanConfig}; hands out the default one until a config is set.
 */
public class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private ScanConfig config = ScanConfig.builder().build();

    private ScanConfigManager() {
    }

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public ScanConfig getConfig() {
        return config;
    }

    /**
     * A null config puts the default back.
     */
    public void setConfig(ScanConfig config) {
        this.config = config == null ? ScanConfig.builder().build() : config;
    }
}
