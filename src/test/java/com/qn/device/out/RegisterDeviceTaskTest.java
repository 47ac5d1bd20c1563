/*
 * Checks that RegisterDeviceTask sends a device registration to a server on localhost, reports the
 * result code through its callback, and adds the MAC to the given list only when the server
 * accepts it. Each test points the task at that server through a system property, set before the
 * test and cleared after, then polls until a code comes back.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qn.device.constant.CheckStatus;
import com.qn.standin.RegisterServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * registerWiFiBleDevice's server call, against the stand-in register server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTaskTest {

    private RegisterServerStandIn server;
    private final List<String> registered = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new RegisterServerStandIn();
        // The property has to be set before the task is built or run, so its request reaches this
        // local server.
        System.setProperty(RegisterDeviceTask.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(RegisterDeviceTask.SERVER_URL_PROPERTY);
    }

    private void register(String appId, String mac, String modelId) throws Exception {
        new RegisterDeviceTask(this, (code, msg) -> codes.add(code), registered).execute(appId, mac, modelId);
        // The loop runs at most 100 rounds of about 70 ms each and stops as soon as a code
        // arrives. Idling the main looper delivers the callback, and the sleep gives the request's
        // own thread time to finish.
        for (int i = 0; i < 100 && codes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void registersTheDeviceWithTheServer() throws Exception {
        register("app-1", "C4:DD:57:10:20:30", "0A41");

        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        assertEquals(List.of("C4:DD:57:10:20:30"), registered);
        assertEquals("0A41", server.getDevices().get("C4:DD:57:10:20:30").getString("model_id"));
        assertEquals("app-1", server.getDevices().get("C4:DD:57:10:20:30").getString("app_id"));
    }

    @Test
    public void aRefusedDeviceIsNotListed() throws Exception {
        // the server refuses a request without a model id
        register("app-1", "C4:DD:57:10:20:30", "");

        // The refusal yields exactly one error code, and no MAC is recorded on either side.
        assertEquals(List.of(CheckStatus.ERROR_REGISTER_DEVICE.getCode()), codes);
        assertTrue(registered.isEmpty());
        assertFalse(server.getDevices().containsKey("C4:DD:57:10:20:30"));
    }
}
