/*
 * Follows the scan lifecycle broadcasts, filters advertisements down to scales that match the
 * current device template, de-duplicates them by MAC according to the config and reports them to
 * the discovery listener. The scannedDevices cache is shared across broadcasts and is cleared on
 * start, stop and failure. A start broadcast can also post scanTimeoutTask on the handler. When
 * that task fires, stopScan asks the scan service to stop. Stop and failure broadcasts remove the
 * pending task, so a timer left from an earlier scan cannot end a later one.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.manager.QNManager;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleDeviceHolder;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.List;

public class DeviceReceiver extends BroadcastReceiver {
    /**
     * Holds at most one entry per MAC, because putDevice replaces the entry at a found position
     * instead of appending a second one.
     */
    private List<QNBleDevice> scannedDevices = new ArrayList<>();
    private QNBleDeviceDiscoveryListener discoveryListener;
    private Handler handler;
    //是否正在扫描
    private boolean scanning;
    private QNConfig config;
    private Context context;

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context context) {
        this.discoveryListener = discoveryListener;
        this.handler = handler;
        this.context = context;
        // The config is read once here, so later reads see this same object rather than fetching
        // it from the manager again.
        config = QNManager.getApi().getQNConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                ScanResult scanResult = intent.getParcelableExtra("data");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                // The held current device serves as a template: it decides whether the
                // advertisement matches, and it builds the reported device from the scan result.
                QNBleDevice device = QNBleDeviceHolder.getInstance().getCurDevice();
                if (ScaleBleUtils.isQNScale(scanResult) && device.isMatchScale(scanResult)) {

                    final QNBleDevice qnDevice = device.getBleDevice(scanResult);
                    boolean isFound = false;
                    int position = -1;
                    // This is a linear search by MAC; position stays -1 when the device is new.
                    for (int i = 0; i < scannedDevices.size(); i++) {
                        if (scannedDevices.get(i).getMac().equals(qnDevice.getMac())) {
                            isFound = true;
                            position = i;
                            break;
                        }
                    }
                    if (config == null) {
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                        return;
                    }
                    // With duplicates allowed, every matching advertisement is reported and
                    // refreshes the cached entry. Without them, only the first sighting of each
                    // MAC since the last clear is reported. With the screen-on filter, a
                    // screen-off device is neither cached nor reported, so its later screen-on
                    // sighting still counts as a first sighting.
                    if (config.isAllowDuplicates()) {
                        if (config.isOnlyScreenOn()) {
                            if (qnDevice.isScreenOn()) {
                                putDevice(qnDevice, position);
                                discoveryListener.onDeviceDiscover(qnDevice);
                            }
                        } else {
                            putDevice(qnDevice, position);
                            discoveryListener.onDeviceDiscover(qnDevice);
                        }
                    } else {
                        // Here position is always -1, so putDevice appends.
                        if (!isFound) {
                            if (config.isOnlyScreenOn()) {
                                if (qnDevice.isScreenOn()) {
                                    putDevice(qnDevice, position);
                                    discoveryListener.onDeviceDiscover(qnDevice);
                                }
                            } else {
                                putDevice(qnDevice, position);
                                discoveryListener.onDeviceDiscover(qnDevice);
                            }
                        }
                    }
                }
                break;
            case "action_start_scan":
                scanning = true;
                scannedDevices.clear();
                discoveryListener.onStartScan();  //开始扫描
                // Any earlier timeout is removed first, so a restarted scan is not cut short by
                // the previous scan's timer.
                handler.removeCallbacks(scanTimeoutTask);
                int duration = config.getDuration();
                // A duration of 0 means the scan has no timeout. Any other value below 3000,
                // negatives included, is raised to 3000 ms. For example, 1500 becomes 3000, while
                // 5000 is posted unchanged.
                if (duration != 0 && duration < 3000) {
                    duration = 3000;
                }
                if (duration != 0) {
                    handler.postDelayed(scanTimeoutTask, duration);
                }
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                scannedDevices.clear();
                discoveryListener.onStopScan();  //停止扫描
                scanning = false;
                handler.removeCallbacks(scanTimeoutTask);
                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
            case "action_scan_fail":
                scanning = false;
                scannedDevices.clear();
                // The fail type defaults to 0 when the extra is missing.
                int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                discoveryListener.onScanFail(failType);  //扫描失败
                handler.removeCallbacks(scanTimeoutTask);
                QNLogUtils.companyLog("DeviceReceiver", "ACTION_SCAN_FAIL:" + failType);
                break;
        }
    }

    /**
     * 扫描计时
     */
    private Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Removing the callback lets a manual stop also cancel the pending timeout. Clearing the cache
     * and calling onStopScan happen in the action_stop_scan branch, not here.
     */
    public void stopScan() {
        BleScanService.stopScan(context, DeviceReceiver.this, "qn-sdk-scan");
        handler.removeCallbacks(scanTimeoutTask);
    }

    /**
     * A position of -1 or lower appends the device; any other value overwrites that slot.
     */
    private void putDevice(QNBleDevice qnDevice, int position) {
        if (position > -1) {
            scannedDevices.set(position, qnDevice);
        } else {
            scannedDevices.add(qnDevice);
        }
    }
}
