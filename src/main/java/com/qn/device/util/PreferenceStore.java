/*
 * Lazily creates one process-wide wrapper around a private SharedPreferences file and reads and
 * writes long values through it.
 */
package com.qn.device.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own shared preferences (for example the time of the last config-server update per
 * app id).
 */
public class PreferenceStore {

    private static final String NAME = "qn_sdk_preferences";

    private static PreferenceStore instance;

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the one passed in, so handing in an Activity
            // does not hold it alive.
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply updates memory at once and writes to disk in the background, reporting no failure.
        preferences.edit().putLong(key, value).apply();
    }
}
