package com.dravanex.qnble.scanner;

/**
 * The app id the SDK was initialised with, as the scanner's filters need it.
 */
public class BleScanManager {

    /**
     * Set by QNBleApi.initSdk.
     */
    public static String NOW_APP_ID;

    /**
     * Whether the app id is one of the Renpho app's ids (they carry its name).
     */
    public static boolean isRenphoAppId() {
        return NOW_APP_ID != null && NOW_APP_ID.toLowerCase(java.util.Locale.ROOT).contains("renpho");
    }
}
