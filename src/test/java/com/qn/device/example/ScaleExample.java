package com.qn.device.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: plays an app on a phone (Robolectric) that takes the SDK in as an app would. It asks
 * for the SDK from the application context, initialises it with an app id and the path of the
 * vendor's config file, then asks for discovery, and prints each answer. No vendor file is given,
 * so the licence check refuses and discovery answers that the SDK is not initialised.
 *
 * Run: mvn -B -q test -Dtest=ScaleExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has Bluetooth LE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        QNBleApi api = QNBleApi.getInstance(app);
        File configFile = new File(app.getFilesDir(), "qn-sdk-config.qn");
        System.out.println("initSdk(\"your-app-id\", \"" + configFile.getAbsolutePath() + "\")");
        api.initSdk("your-app-id", configFile.getAbsolutePath(),
                (code, msg) -> System.out.println("  initSdk answered " + code + " " + msg));
        // The init task runs in the background and answers on the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override
            public void onDeviceDiscover(QNBleDevice device) {
                System.out.println("  found " + device.getMac());
            }

            @Override
            public void onStartScan() {
                System.out.println("  scan started");
            }

            @Override
            public void onStopScan() {
                System.out.println("  scan stopped");
            }

            @Override
            public void onScanFail(int code) {
                System.out.println("  scan failed " + code);
            }
        });
        System.out.println("startBleDeviceDiscovery()");
        api.startBleDeviceDiscovery((code, msg) -> System.out.println("  startBleDeviceDiscovery answered " + code + " " + msg));
    }
}
