/*
 * Converts bytes to lowercase hex text, two characters per byte, and parses hex text in either
 * case back to bytes.
 */
package com.yl.pack;

/**
 * Hex text for the packer: YLPacker turns the native packer's bytes into hex text and back.
 */
class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    static String a(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte -1 shifted right is still -1, and masked it
            // becomes 15, so the pair is "ff".
            chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    static byte[] a(String hex) {
        // An odd length or any non-hex character throws IllegalArgumentException instead of
        // returning partial bytes.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(i * 2, i * 2 + 2));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
