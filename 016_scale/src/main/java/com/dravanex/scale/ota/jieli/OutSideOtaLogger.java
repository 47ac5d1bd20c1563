package com.dravanex.scale.ota.jieli;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 固件升级日志，写入 SDK 日志
 */
public class OutSideOtaLogger {

    private static final String TAG = "OutSideOtaLogger";

    public static void log(String msg) {
        QNLogUtils.logAndWrite(TAG, msg);
    }
}
