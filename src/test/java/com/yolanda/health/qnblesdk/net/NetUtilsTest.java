package com.yolanda.health.qnblesdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravanex.qnble.utils.QNExternalLogManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The config-file request of initSdk (QNBleApi.requestFileData) is NetUtils.initSdk. Its server is
 * the address in qn.sdk.server; the licence side refuses, so the request fails and QNBleApi falls
 * back to its local file.
 */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    @After
    public void tearDown() {
        System.clearProperty("qn.sdk.server");
        QNExternalLogManager.getInstance().setQnExternalLogListener(null);
    }

    @Test
    public void requestToTheLocalServerIsRefused() throws Exception {
        List<String> lines = new ArrayList<>();
        QNExternalLogManager.getInstance().setQnExternalLogListener(lines::add);
        try (RefusingConfigServer server = new RefusingConfigServer()) {
            System.setProperty("qn.sdk.server", server.baseUrl());
            try {
                NetUtils.initSdk("app-123");
                fail("the licence request must not succeed");
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage().contains("refused"));
            }
        }
        // companyLog joins its parts each followed by a space: "QNNetUtils 请求参数: app-123;0.1.0 "
        assertEquals("QNNetUtils 请求参数: app-123;0.1.0 ", lines.get(0));
    }
}
