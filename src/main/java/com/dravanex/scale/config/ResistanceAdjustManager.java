package com.dravanex.scale.config;

/**
 * Holds the app's {@link ResistanceAdjust}; null (no adjustment) until one is set.
 */
public class ResistanceAdjustManager {

    private static final ResistanceAdjustManager INSTANCE = new ResistanceAdjustManager();

    private ResistanceAdjust adjustAdapter;

    private ResistanceAdjustManager() {
    }

    public static ResistanceAdjustManager getInstance() {
        return INSTANCE;
    }

    public ResistanceAdjust getAdjustAdapter() {
        return adjustAdapter;
    }

    public void setAdjustAdapter(ResistanceAdjust adjustAdapter) {
        this.adjustAdapter = adjustAdapter;
    }
}
