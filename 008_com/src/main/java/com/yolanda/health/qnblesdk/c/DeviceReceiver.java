/*
 * Turns scan broadcasts into device discoveries. Start, stop and failure actions reset the scan
 * flag and empty the device cache. Each "action_device_appear" result passes through a service
 * UUID check, then a model and name check, and is then stored in the cache keyed by MAC. Only
 * after that does the receiver decide from QNConfig whether to call the listener. The cache is
 * what the non-duplicate and screen-on rules compare against, so it must be updated on every
 * accepted advertisement.
 */
package com.yolanda.health.qnblesdk.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceReceiver extends BroadcastReceiver {
    /**
     * scanning
     */
    private boolean scanning;

    /**
     * discovered devices
     */
    private List<QNBleDevice> devices = new ArrayList<>();

    /**
     * Gets scan start, stop and failure callbacks, plus each discovery the config rules let
     * through; it is used without a null check.
     */
    private QNBleDeviceDiscoveryListener listener;


    /**
     * Matches names exactly. A listed name lets a device whose model is not in the list through,
     * but only when connectOther is true.
     */
    private static final List<String> SCALE_NAMES = Arrays.asList("QN-Scale", "QN-Scale1");

    /**
     * May be null; a device is then still filtered and cached, but only logged, never reported.
     */
    private QNConfig config;

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener listener, QNConfig config) {
        this.listener = listener;
        this.config = config;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                ScanResult scanResult = (ScanResult) intent.getParcelableExtra("data");
                if(scanResult == null){
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                ScanRecord record = scanResult.getScanRecord();
                // The service UUID list can be null, which counts as not a matching device.
                List<ParcelUuid> serviceUuids = record.getServiceUuids();
                if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) ||
                        serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)))) {
                    String deviceName = scanResult.getDevice().getName();
                    // Gives the first two manufacturer bytes as hex, or "0000" when they are
                    // absent.
                    String deviceModel = ScaleBleUtils.decodeInternalModel(scanResult.getScanRecord());
                    boolean isInnerScale = SCALE_NAMES.contains(deviceName);
                    // Device with a model not in the list: kept only if connectOther is true and
                    // its name is in SCALE_NAMES. Example: model "0000" with name "QN-Scale"
                    // passes when connectOther is true and is dropped when it is false.
                    boolean connectOther = com.yolanda.health.qnblesdk.d.b.e == 1;
                    boolean isInList = com.yolanda.health.qnblesdk.d.b.b(deviceModel);
                    if (!isInList && connectOther && !isInnerScale) {
                        QNLogUtils.logAndWrite("DeviceReceiver",
                                "能连接其他设备，且扫描的设备不包含在设备信息表中，也不是公司的设备：" + deviceName + scanResult.getMac() + ";defaultModel:" + deviceModel);
                        return;
                    }
                    if (!connectOther && !isInList) {
                        QNLogUtils.logAndWrite("DeviceReceiver",
                                "不能连接其他设备，且扫描的设备不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + deviceModel);
                        return;
                    }
                    QNBleDevice bleDevice = new QNBleDevice().getBleDevice(scanResult);

                    // Both the index and the previous screen state must be read before saveDevice
                    // overwrites the cached entry, or the earlier state would be lost.
                    int index = findDeviceIndex(bleDevice);
                    // A device not yet cached counts as screen off.
                    boolean wasScreenOn = index > -1 && devices.get(index).isScreenOn();
                    saveDevice(bleDevice, index);
                    if (config != null) {
                        // With duplicates allowed, every advertisement is reported. Otherwise a
                        // MAC is reported only on its first sighting since the cache was last
                        // cleared, or, with only-screen-on, when its screen turns on.
                        if (config.isAllowDuplicates()) {
                            if (config.isOnlyScreenOn()) {
                                if (bleDevice.isScreenOn()) {
                                    listener.onDeviceDiscover(bleDevice);
                                }
                            } else {
                                listener.onDeviceDiscover(bleDevice);
                            }
                        } else {
                            // A device first seen with its screen off is cached here and reported
                            // once a later advertisement shows its screen on.
                            if (index == -1 || (config.isOnlyScreenOn() && !wasScreenOn)) {
                                if (config.isOnlyScreenOn()) {
                                    if (bleDevice.isScreenOn()) {
                                        listener.onDeviceDiscover(bleDevice);
                                    }
                                } else {
                                    listener.onDeviceDiscover(bleDevice);
                                }
                            }
                        }
                    } else {
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    }
                }else{
                    QNLogUtils.log("DeviceReceiver", "不是qn设备--scanResult:" + scanResult);
                }
                break;
            case "action_start_scan":
                scanning = true;
                // Emptying the cache makes every device new again, so each MAC is reported once
                // more under the non-duplicate rule.
                devices.clear();
                listener.onStartScan();
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                scanning = false;
                devices.clear();
                listener.onStopScan();
                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
            case "action_scan_fail":
                scanning = false;
                devices.clear();
                // The failure type defaults to 0 when the extra is missing. The cache is cleared
                // and the log written whatever the scan id.
                String scanId = intent.getStringExtra("data");
                int scanFailType = intent.getIntExtra("extra_scan_fail_type", 0);
                // only report failures of scans started by this sdk
                if(!TextUtils.isEmpty(scanId) && scanId.equals("qn-sdk-scan")){
                    listener.onScanFail(scanFailType);
                }
                QNLogUtils.companyLog("DeviceReceiver", "ACTION_SCAN_FAIL:" + scanFailType + ";scanId:" + scanId);
                break;
        }
    }


    /**
     * find (by mac) device in the devices cache
     *
     * @param device device to find
     * @return -1 if not exist, else the device index at devices
     */
    private int findDeviceIndex(QNBleDevice device) {
        // Walks the cache comparing MACs with String.equals, so the comparison is case-sensitive.
        // saveDevice adds an entry only when this search found none, so each MAC is held at most
        // once.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * put device to devices cache
     *
     * @param device device to save
     * @param index  -1 if not exist, else the device index at devices
     */
    private void saveDevice(QNBleDevice device, int index) {
        // Replacing the entry in place keeps one entry per MAC, holding the latest advertisement's
        // screen state.
        if (index > -1) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
    }


}
