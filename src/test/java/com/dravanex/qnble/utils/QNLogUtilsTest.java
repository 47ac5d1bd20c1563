package com.dravanex.qnble.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.yolanda.health.qnblesdk.utils.QNSDKLogUtils;

/**
 * QNBleApi.setLogListener registers on QNExternalLogManager; every QNLogUtils line reaches it,
 * whether or not logcat output (DEBUG) and file output (WRITE_ENABLE) are on.
 * QNSDKLogUtils hands each line to its own listener once.
 */
@RunWith(RobolectricTestRunner.class)
public class QNLogUtilsTest {

    @After
    public void tearDown() {
        QNExternalLogManager.getInstance().setQnExternalLogListener(null);
        QNSDKLogUtils.setQnLogListener(null);
    }

    @Test
    public void everyLevelReachesTheListenerWithLoggingOff() {
        List<String> lines = new ArrayList<>();
        QNExternalLogManager.getInstance().setQnExternalLogListener(lines::add);
        QNLogUtils.setLogEnable(false);
        QNLogUtils.setWriteEnable(false);

        QNLogUtils.log("QNBleApi", "scan", 3);
        QNLogUtils.logAndWrite("QNBleApi", "connect");
        QNLogUtils.error("QNBleApi", "fail");
        QNLogUtils.companyLog("BleDeviceReceiver", "ACTION_SCAN_FAIL:" + 2);

        // each part is followed by one space
        assertEquals(Arrays.asList("QNBleApi scan 3 ", "QNBleApi connect ", "QNBleApi fail ",
                "BleDeviceReceiver ACTION_SCAN_FAIL:2 "), lines);

        QNExternalLogManager.getInstance().setQnExternalLogListener(null);
        QNLogUtils.log("QNBleApi", "dropped");
        assertEquals(4, lines.size());
    }

    @Test
    public void theSdkLoggerHandsALineItWritesToItsListenerOnce() {
        List<String> lines = new ArrayList<>();
        QNSDKLogUtils.setQnLogListener(lines::add);

        QNSDKLogUtils.logAndWrite("QNBleApi", "connect");

        assertEquals(Arrays.asList("QNBleApi connect "), lines);
    }
}
