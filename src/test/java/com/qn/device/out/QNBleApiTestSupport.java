package com.qn.device.out;

import android.app.Application;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Tests begin behind the licence check: a fresh QNBleApi on this test's application, set up as a
 * passed initSdk leaves it (the init flag, the scan config and the connection receivers), without
 * any config file.
 */
final class QNBleApiTestSupport {

    private QNBleApiTestSupport() {
    }

    static QNBleApi initializedApi(Application app) throws Exception {
        Field instance = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QNBleApi api = QNBleApi.getInstance(app);
        QNBleApi.sdkInitialized = true;
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
        Method register = QNBleApi.class.getDeclaredMethod("registerConnectionReceivers");
        register.setAccessible(true);
        register.invoke(api);
        return api;
    }
}
