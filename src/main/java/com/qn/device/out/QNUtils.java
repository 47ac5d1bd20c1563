package com.qn.device.out;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the JSON that stored scale data travels in.
 */
class QNUtils {

    /**
     * Reads a flag that older data wrote as a boolean and newer data as a number: true gives 1,
     * false 0, a number its int value.
     */
    static int getIntMaybeBoolean(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return object.getInt(name);
    }
}
