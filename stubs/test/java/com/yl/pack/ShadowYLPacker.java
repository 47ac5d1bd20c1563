/*
 * Stand-in for the native "ylpacker" library that YLPacker loads: that library is outside code
 * that can't be had. This Robolectric shadow implements packJNI/unpackJNI with a reversible packing
 * of its own (each UTF-8 byte XORed with a running key, then Base64), not the maker's packing.
 * YLPacker's package is instrumented (robolectric.properties), so the host loads no library.
 */
package com.yl.pack;

import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(YLPacker.class)
public class ShadowYLPacker {

    @Implementation
    protected static String packJNI(String content) {
        return Base64.encodeToString(mix(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Implementation
    protected static String unpackJNI(String content) {
        return new String(mix(Base64.decode(content, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] mix(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ (0x5a + i * 7));
        }
        return out;
    }
}
