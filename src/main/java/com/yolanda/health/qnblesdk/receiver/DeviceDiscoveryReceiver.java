/*
 * Tracks one BLE scan session and filters the devices it finds before reporting them to a
 * discovery listener. A start broadcast clears the device cache, keyed by MAC, and may schedule
 * stopScanTask on the handler. Appear broadcasts must pass a device-type and model filter; they
 * are then cached and reported according to the duplicate and screen-on settings of the config
 * read in the constructor. Stop and fail broadcasts clear the cache and cancel the timer. The
 * timer calls stopScan, which asks BleScanService to stop the scan tied to this receiver.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import androidx.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.wrist.utils.WristBleUtils;
import com.qn.device.config.QNConfigManager;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNConfig;
import com.qn.device.util.ModelValidator;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryReceiver extends BroadcastReceiver {
    private List<QNBleDevice> devices = new ArrayList<>();
    private boolean scanning;

    private QNBleDeviceDiscoveryListener discoveryListener;
    private Handler handler;
    private QNConfig config;
    /**
     * Kept for stopScan; the context parameter of onReceive shadows it.
     */
    private Context context;

    public DeviceDiscoveryReceiver(@NonNull QNBleDeviceDiscoveryListener listener,
                                   @NonNull Handler handler,
                                   @NonNull Context context) {
        this.discoveryListener = listener;
        this.handler = handler;
        this.context = context;
        // May be null; if so, appear events are dropped and scans get no automatic stop.
        config = QNConfigManager.getInstance().getQNConfig();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear": {
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("BleDeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                // Used only to call getBleDevice, which builds the device that is actually
                // reported.
                QNBleDevice scaleDevice = new QNBleDevice();
                boolean scaleSdkDevice = ScaleBleUtils.isQNScale(scanResult);
                boolean isBloodDevice = WristBleUtils.isWristDevice(scanResult);
                // Wrist devices always pass; anything else must be a QN scale of a model that the
                // init file authorises.
                if (!isBloodDevice && (!scaleSdkDevice || !ModelValidator.isLegalModel(scanResult))) {
                    return;
                }
                QNBleDevice device = scaleDevice.getBleDevice(scanResult);
                // Looked up so that putDevice can replace the cached entry for this MAC; -1 means
                // the device is not cached yet.
                int index = indexOfDevice(device);

                if (config == null) {
                    QNLogUtils.logAndWrite("BleDeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                if (config.isAllowDuplicates()) {
                    // With duplicates allowed, every sighting is reported and replaces the cached
                    // copy. With only-screen-on set, screen-off sightings are neither cached nor
                    // reported.
                    if (config.isOnlyScreenOn()) {
                        if (device.isScreenOn()) {
                            putDevice(device, index);
                            discoveryListener.onDeviceDiscover(device);
                        }
                    } else {
                        putDevice(device, index);
                        discoveryListener.onDeviceDiscover(device);
                    }
                } else {
                    // Without duplicates only devices not yet in the cache are reported
                    if (index == -1) {
                        // A device skipped while its screen is off stays uncached, so it is
                        // reported on a later sighting once its screen is on.
                        if (config.isOnlyScreenOn()) {
                            if (device.isScreenOn()) {
                                putDevice(device, index);
                                discoveryListener.onDeviceDiscover(device);
                            }
                        } else {
                            putDevice(device, index);
                            discoveryListener.onDeviceDiscover(device);
                        }
                    }
                }
            }
            break;
            case "action_start_scan":
                scanning = true;
                devices.clear();
                discoveryListener.onStartScan();
                // Cancels a timer left from an earlier start, so a restart gets a fresh full
                // duration.
                handler.removeCallbacks(stopScanTask);
                int duration = config == null ? 0 : config.getDuration();
                // A non-zero scan duration is at least 3000 ms; zero means no automatic stop
                if (duration != 0 && duration < 3000) {
                    duration = 3000;
                }

                // For example, a configured 1500 becomes 3000 and stopScanTask runs after 3000 ms,
                // while 5000 runs after 5000 ms.
                if (duration != 0) {
                    handler.postDelayed(stopScanTask, duration);
                }
                QNLogUtils.log("BleDeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                devices.clear();
                discoveryListener.onStopScan();
                scanning = false;
                handler.removeCallbacks(stopScanTask);
                QNLogUtils.log("BleDeviceReceiver", "停止扫描，清除设备缓存");
                break;
            case "action_scan_fail": {
                scanning = false;
                devices.clear();
                // The reason defaults to 0 when the extra is missing.
                int reason = intent.getIntExtra("extra_scan_fail_type", 0);
                discoveryListener.onScanFail(reason);
                handler.removeCallbacks(stopScanTask);
                QNLogUtils.companyLog("BleDeviceReceiver", "ACTION_SCAN_FAIL:" + reason);
                break;
            }
        }
    }

    /**
     * A single shared instance, because removeCallbacks only cancels the same Runnable that was
     * posted.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void stopScan() {
        BleScanService.stopScan(context, this, "qn-sdk-scan");
        // Also cancels the pending timer, so a manual stop is not followed by a second timed stop.
        handler.removeCallbacks(stopScanTask);
    }

    /**
     * Linear search by exact MAC; returns the first match, or -1 when there is none.
     */
    private int indexOfDevice(QNBleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces in place when the index is valid and appends otherwise, which keeps one entry per
     * MAC as long as the index comes from indexOfDevice on the current list.
     */
    private void putDevice(QNBleDevice device, int index) {
        if (index > -1) {
            devices.set(index, device);
            return;
        }
        devices.add(device);
    }
}
