/*
 * Follows a scan session through the scan service's broadcasts and reports discovered scales to a
 * discovery listener. A start clears the device cache, schedules an automatic stop after the
 * configured duration and schedules a timeout for finding no device. Each advertisement cancels
 * that timeout, is filtered by scale type, known model and name, is cached by MAC and is then
 * reported according to the duplicate and screen-on settings. A stop or a failure clears the cache
 * and cancels both scheduled Runnables, which run on the supplied Handler.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.device.DeviceInfoManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.BleDeviceProvider;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备广播接收类
 */

public class DeviceReceiver extends BroadcastReceiver {

    /**
     * These names count as the company's own scales when connecting to other devices is enabled
     * and the model is not in the table.
     */
    private static final List<String> scanNames = Arrays.asList("QN-Scale","QN-Scale1");

    private Context context;
    private QNBleDeviceDiscoveryListener listener;
    /**
     * Holds one entry per MAC for the current scan; it is cleared on start, stop and failure, so
     * the first sighting after any of these counts as new.
     */
    private List<QNBleDevice> devices = new ArrayList<>();
    /**
     * Captured once, in the constructor, and used for filtering, reporting and scan timing.
     */
    private QNConfig config;
    private Handler handler;

    // 是否正在扫描中
    private boolean scanning;

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener listener, @NonNull Handler handler, @NonNull Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
        config = ConfigManager.getInstance().getConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                ScanResult scanResult = intent.getParcelableExtra("data");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver","mDeviceReceiver--scanResult==null");
                    return;
                }
                // Any non-null result cancels the no-device timeout, even one that the filters
                // below then reject.
                handler.removeCallbacks(scanTimeoutTask);
                // 扫描设备
                final QNBleDevice ids = BleDeviceProvider.getInstance().getDevice();
                if (!ids.isQNScale(scanResult)) return;
                String name = scanResult.getDevice().getName();
                String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult.getScanRecord());
                boolean isQNDevice = scanNames.contains(name);
                boolean regiestAllDevice = DeviceInfoManager.connectOtherDevice == 1;
                boolean isA2Devce = DeviceInfoManager.containsModel(defaultModel);
                // Example: with connectOtherDevice set to 1, a device named QN-Scale with an
                // unknown model passes; with it set to 0, the same device is rejected because only
                // models in the table pass.
                if (!isA2Devce && regiestAllDevice && !isQNDevice){//扫进来的设备不包含在配置表中，也不是我们公司的体脂秤
                    QNLogUtils.logAndWrite("DeviceReceiver","能连接其他设备，且扫描的设备不包含在设备信息表中，也不是公司的设备："+name+scanResult.getMac()+";defaultModel:"+defaultModel);
                    return;
                }else if (!regiestAllDevice && !isA2Devce){
                    QNLogUtils.logAndWrite("DeviceReceiver","不能连接其他设备，且扫描的设备不包含在设备信息表中："+scanResult.getMac()+";defaultModel:"+defaultModel);
                    return;
                }
                QNBleDevice bleDevice = ids.getBleDevice(scanResult);
                // 查找设备是否存在
                int pos = findDeviceIndex(bleDevice);
                // The screen state is read before saveDevice overwrites the entry, so it reflects
                // the previous sighting of this MAC.
                boolean wasScreenOn = pos > -1 && devices.get(pos).isScreenOn();
                saveDevice(bleDevice, pos);

                if (config == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver","mDeviceReceiver--mQNConfig==null");
                    return;
                }
                // With duplicates allowed, every advertisement is reported. Otherwise only the
                // first sighting of each MAC since the cache was last cleared is reported, or, with
                // isOnlyScreenOn, the first with its screen on; screens that are off are never reported.
                if (config.isAllowDuplicates()) { // 允许重复
                    if(config.isOnlyScreenOn()){//只获取亮屏的设备
                        if(bleDevice.isScreenOn()) listener.onDeviceDiscover(bleDevice);
                    }else {
                        listener.onDeviceDiscover(bleDevice);//两个全要
                    }
                } else { // 不允许重复
                    // Example without duplicates but with isOnlyScreenOn: a first sighting with
                    // the screen off is cached but not reported; the next sighting with the screen
                    // on has wasScreenOn false and is reported; a third sighting with the screen
                    // on is skipped.
                    if (pos == -1 || (config.isOnlyScreenOn() && !wasScreenOn)) {
                        if(config.isOnlyScreenOn()){//只获取亮屏的设备
                            if(bleDevice.isScreenOn()) listener.onDeviceDiscover(bleDevice);
                        }else {
                            listener.onDeviceDiscover(bleDevice);//两个全要
                        }
                    }
                }
                break;
            case "action_start_scan":// 开始扫描
                scanning = true;
                devices.clear(); // 清空缓存
                listener.onStartScan();
                handler.removeCallbacks(scanStopTask);
                // A duration of 0 means there is no automatic stop; any other value below 3000 ms,
                // negatives included, is raised to 3000 (so 1000 becomes 3000, while 5000 is
                // kept).
                int time = config.getDuration();
                if (time != 0 && time < 3000) {
                    time = 3000;
                }
                if (time != 0) {
                    handler.postDelayed(scanStopTask, time);
                }
                handler.removeCallbacks(scanTimeoutTask);
                // The timeout is scheduled only for a positive value; when it fires it reports
                // ERROR_BLE_NONE_SCAN and stops the scan.
                if(config.getScanOutTime() > 0){
                    handler.postDelayed(scanTimeoutTask,config.getScanOutTime());
                }
                QNLogUtils.log("DeviceReceiver","开始扫描，清除设备缓存");
                break;
            case "action_stop_scan": // 停止扫描
                devices.clear(); // 清空缓存
                listener.onStopScan();
                scanning = false;
                handler.removeCallbacks(scanStopTask);
                handler.removeCallbacks(scanTimeoutTask);
                QNLogUtils.log("DeviceReceiver","停止扫描，清除设备缓存");
                break;
            case "action_scan_fail":// 扫描失败
                scanning = false;
                devices.clear(); // 清空缓存
                String scanId = intent.getStringExtra("data");
                int status = intent.getIntExtra("extra_scan_fail_type", 0);
                // A failure is reported to the listener only for the scan id qn-sdk-scan, the same
                // id stopScan uses; failures of other scans only reset the local state. The status
                // defaults to 0.
                if (!TextUtils.isEmpty(scanId) && scanId.equals("qn-sdk-scan")) {
                    listener.onScanFail(status);
                }

                handler.removeCallbacks(scanStopTask);
                handler.removeCallbacks(scanTimeoutTask);
                QNLogUtils.companyLog("DeviceReceiver","ACTION_SCAN_FAIL:"+status+";scanId:"+scanId);
                break;
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // Asks BleScanService to stop the qn-sdk-scan scan; only the automatic-stop Runnable is
        // removed here.
        BleScanService.stopScan(context, this, "qn-sdk-scan");
        handler.removeCallbacks(scanStopTask);
    }

    // 停止扫描Runnable
    private Runnable scanStopTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    // 超时任务
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite("DeviceReceiver","不能扫描到任何设备");
            listener.onScanFail(CheckStatus.ERROR_BLE_NONE_SCAN.getCode());
            stopScan();
        }
    };

    /**
     * 查找设备是否存在
     */
    private int findDeviceIndex(QNBleDevice device) {
        // A linear search by MAC that returns the first matching index, or -1 when the device is
        // not cached.
        int pos = -1;
        for (int i = 0; i < devices.size(); i++) {
            QNBleDevice d = devices.get(i);
            if (d.getMac().equals(device.getMac())) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * 保存设备
     */
    private void saveDevice(QNBleDevice device, int pos) {
        // Replaces the entry at pos so that the latest advertisement is kept; otherwise it
        // appends. Because pos comes from findDeviceIndex, the list keeps one entry per MAC.
        if (pos > -1) {
            devices.set(pos, device);
        } else {
            devices.add(device);
        }
    }

}
