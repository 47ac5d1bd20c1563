/*
 * Bridges Java to native routines in the ylpacker library: pack sends text to the native side,
 * Base64-decodes the reply and passes the bytes to HexUtil.a, while unpack runs those steps in
 * reverse before the native call.
 */
package com.yl.pack;

import android.util.Base64;

public class YLPacker {

    static {
        System.loadLibrary("ylpacker");
    }

    private static native String packJNI(String content);

    private static native String unpackJNI(String content);

    public static String pack(String content) {
        try {
            String content64  = packJNI(content);
            // NO_WRAP expects the native reply without line breaks.
            byte[] bytes = Base64.decode(content64, Base64.NO_WRAP);
            String hex = HexUtil.a(bytes);
            return hex;
        } catch (Exception e) {
            // Failures return this fixed string, not an exception, so callers must check for it.
            return "JAVA PACK FAILED";
        }
    }

    public static String unpack(String content) {
        try {
            byte[] bytes64 = HexUtil.a(content);
            String content64 = Base64.encodeToString(bytes64, Base64.NO_WRAP);
            String origin = unpackJNI(content64);
            return origin;
        } catch (Exception e) {
            // Failures return this fixed marker instead of throwing.
            return "JAVA UNPACK FAILED";
        }
    }
}
