package com.kitnew.ble.utils;

/*
 * Stand-in for the scale maker's cipher of the config-server request (NetUtils.initSdk), outside
 * code that no registry serves. The maker's cipher belongs to its licence server and is not had
 * here, so this stand-in always refuses, as a licence server does: no request body is ever made.
 */
public class EncryptUtils {

    public static String encrypt(String text) {
        throw new IllegalStateException("EncryptUtils stand-in: the licence request is refused");
    }
}
