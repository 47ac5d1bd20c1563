package com.dravanex.wrist.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This phone's bind id: made once from a random UUID and kept in the app's preferences, so the band
 * can tell whether it was last bound to this phone.
 */
public class AndroidUUIDUitls {

    private static final String PREFERENCE_NAME = "wrist_bind";
    private static final String KEY_BIND_ID = "bind_wrist_id";

    /**
     * The band keeps at most 18 bytes of a bind id.
     */
    private static final int BIND_ID_LENGTH = 18;

    public static synchronized String getBindWristId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String bindId = preferences.getString(KEY_BIND_ID, null);
        if (bindId == null) {
            bindId = UUID.randomUUID().toString().replace("-", "").substring(0, BIND_ID_LENGTH);
            preferences.edit().putString(KEY_BIND_ID, bindId).apply();
        }
        return bindId;
    }
}
