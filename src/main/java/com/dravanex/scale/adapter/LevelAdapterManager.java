package com.dravanex.scale.adapter;

/**
 * Holds the app's {@link FatAndBmiLevelAdapter}; null until one is set, and the services then use
 * {@link DefaultFatAndBmiLevelAdapter}.
 */
public class LevelAdapterManager {

    private static final LevelAdapterManager INSTANCE = new LevelAdapterManager();

    private FatAndBmiLevelAdapter levelAdapter;

    private LevelAdapterManager() {
    }

    public static LevelAdapterManager getInstance() {
        return INSTANCE;
    }

    public FatAndBmiLevelAdapter getLevelAdapter() {
        return levelAdapter;
    }

    public void setLevelAdapter(FatAndBmiLevelAdapter levelAdapter) {
        this.levelAdapter = levelAdapter;
    }
}
