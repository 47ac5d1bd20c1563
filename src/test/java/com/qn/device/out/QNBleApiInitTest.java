package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qn.device.constant.CheckStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * initSdk as an app calls it, in front of the licence check (no QNBleApiTestSupport): with no
 * vendor file, or a file that is no packed vendor file, it refuses, and the SDK stays
 * uninitialised.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiInitTest {

    private Application app;
    private QNBleApi api;
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A fresh process: no QNBleApi yet, and nothing initialised
        Field instance = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QNBleApi.sdkInitialized = false;
        api = QNBleApi.getInstance(app);
    }

    /**
     * initSdk with this path; its task reads the file in the background and answers from there,
     * then ends on the main thread.
     */
    private void initSdk(File file) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        api.initSdk("your-app-id", file.getAbsolutePath(), (code, msg) -> {
            codes.add(code);
            answered.countDown();
        });
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesWhenThereIsNoFile() throws Exception {
        initSdk(new File(app.getFilesDir(), "qn-sdk-config.qn"));

        assertEquals(List.of(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode()), codes);
        assertFalse(QNBleApi.sdkInitialized);
        // and a job asked for next is refused too
        api.startBleDeviceDiscovery((code, msg) -> codes.add(code));
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), (int) codes.get(1));
    }

    @Test
    public void refusesAFileThatIsNotPacked() throws Exception {
        File file = new File(app.getFilesDir(), "qn-sdk-config.qn");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not a vendor file\n");
        }

        initSdk(file);

        // The text does not unpack, so no init data can be read from it
        assertEquals(List.of(CheckStatus.ERROR_INIT_FILE.getCode()), codes);
        assertFalse(QNBleApi.sdkInitialized);
    }
}
