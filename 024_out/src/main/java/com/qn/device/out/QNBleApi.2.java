/*
 * Acts as the entry point of a Bluetooth LE scale SDK: it validates and loads an init data file,
 * checks the phone's Bluetooth state, starts device scans and tears down whichever scale, kitchen
 * scale or ruler connection is active. The three initSdk overloads check their arguments in the
 * same order and record the outcome in the static lastStatus before calling back. Two of them hand
 * loading to a background InitTask, which reads the caller's callback through the shared
 * resultCallback field; the third decodes the file inline. Scanning is refused until the static
 * initialized flag is true and both a discovery listener and receiver are set. Disconnecting picks
 * the stop routine by matching the given MAC against the kitchen, ruler and main device fields, in
 * that order.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.io.File;
import java.net.URI;
import config.ConfigHolder;
import core.ApiBridge;
import core.BleApiTask;
import core.FileDataDecoder;
import core.FileDataRegistry;
import core.SdkLog;
import scan.DiscoveryReceiver;

public class QNBleApi implements QNUnit {
    private final ContextHandler contextHandler;
    private final Context context;

    private String appId;
    /**
     * Static gate read by startBleDeviceDiscovery; while false, scanning is refused with
     * ERROR_NOT_INIT_SDK.
     */
    static boolean initialized;
    /**
     * Current main device; disconnectDevice2 compares its MAC with the requested one, uses its
     * type to pick the services to stop, and nulls it afterwards.
     */
    private QNBleDevice device;
    // 厨房秤连接单例
    private QNBleKitchenDevice kitchenDevice;
    // 皮尺连接单例
    private QNBleRulerDevice rulerDevice;
    /**
     * Caller callback parked here so InitTask can reach it from the background; it must be
     * assigned before the task runs and is cleared again by clearCallback.
     */
    private QNResultCallback resultCallback;
    // 扫描结果的回调
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Must be non-null together with discoveryListener, or startBleDeviceDiscovery reports
     * ERROR_MISS_DISCOVERY_LISTENER.
     */
    private DiscoveryReceiver discoveryReceiver;
    private BleUser currentUser;
    /**
     * Scale snapshot handed out by getOtaBackUpBleScale; it is never assigned in the methods here.
     */
    private BleScale backUpScale;

    private final ApiBridge bridge;

    /**
     * Shared last outcome, static so it outlives the instance; each shown path that reports a
     * result overwrites it first, then passes its code and message to the callback.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Lazy creation: only the first call's context is used, and later calls keep the existing
         * instance whatever context they pass.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private static class InitTask extends BleApiTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi access) {
            super(access);
        }

        @Override
        protected void onPreExecute(QNBleApi access) {
        }

        @Override
        protected Void doInBackground(QNBleApi access, String... params) {
            // An empty file argument, or a callback already cleared, only logs and returns; the
            // caller's callback is never invoked on this path.
            if (TextUtils.isEmpty(params[0]) || access.resultCallback == null) {
                SdkLog.error("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }
            // Loads the file with the callback saved by the initSdk overload that started this
            // task.
            access.initSdk2(params[0], false, access.resultCallback);
            return null;
        }

        @Override
        protected void clearCallback(QNBleApi access, Void aVoid) {
            access.resultCallback = null;
        }
    }

    /**
     * Only on API level 21 and above; the status callback bodies are empty, so start success or
     * failure reports are dropped and only stop(context) has an effect.
     */
    private void stopAdvertising() {
        if (Build.VERSION.SDK_INT >= 21) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(context);
        }
    }

    /**
     * 检查蓝牙
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        // Checks run in order: BLE support, adapter enabled, then location permission; the first
        // failure sets lastStatus, reports it and returns false.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = ConfigHolder.getInstance().getConfig();
        boolean notCheckGps = false;
        if (config != null) {
            notCheckGps = config.isNotCheckGPS();
        }
        // Android 12 mode overrides the config, so location is never checked there. For example,
        // with no config, notCheckGps starts false, but this branch turns it true and the
        // permission check is skipped.
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notCheckGps = true;
        }

        if (!notCheckGps) {
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                SdkLog.error("QNBleApi-qnsdkX-2.24.0", "checkBle--没有定位权限");
                return false;
            }
            // A switched-off location service is only logged; the method still returns true.
            if (!BleUtils.isLocationOpen(context)) {
                SdkLog.info("QNBleApi-qnsdkX-2.24.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    private void disconnectDevice2(final String mac, final QNResultCallback callback) {
        // The mac argument must be non-null because equals is called on it. Kitchen and ruler
        // connections are matched before the main device, and a match returns early, so the main
        // device is left untouched.
        if (kitchenDevice != null
                && mac.equals(kitchenDevice.getMac())) {
            SdkLog.info("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The field is cleared at once and OK is reported after a 200 ms delay on the handler.
            // OK is reported regardless of how the stop went.
            kitchenDevice = null;
            contextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
            return;
        } else if (rulerDevice != null
                && mac.equals(rulerDevice.getMac())) {
            SdkLog.info("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            rulerDevice = null;
            contextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200);
            return;
        }
        // With no device set, OK is reported at once rather than after the delay used by the other
        // branches.
        if (device == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            /*
              还没有设置连接设备就链接了断开回调直接返回true
             */
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A MAC that matches none of the three held devices ends here with ERROR_ILLEGAL_ARGUMENT.
        if (!mac.equals(device.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }
        // Type 120 stops only the broadcast service unless the device is one-to-one. A one-to-one
        // type-120 device falls through to the final branch, which stops the BLE service, the
        // broadcast service and the kitchen manager.
        if (device.getDeviceType() == 120
                && !device.getOneToOne()) {
            ScaleBroadcastService.stop(context);
        } else if (device.getDeviceType() == 140) {
            // A type-140 device that matches none of the three subtype checks stops nothing but is
            // still cleared and reported OK.
            if (device.isVaScale()) {
                //如果此时正在更新，返回失败，并且手动停止更新
                if (OtaEventUtil.isInOta) {
                    OtaEventUtil.onOtaFail(null);
                }
                ScaleVAManagerService.getInstance(context).stopConnect();
            } else if (device.isOldWspScale()) {
                ScaleWspBleService.stop(context);
            } else if (device.isNewWspScale()) {
                ScaleNewWspService.stop(context);
            }
        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.stop(context);
        } else {
            ScaleBleService.stop(context);
            ScaleBroadcastService.stop(context);
            ScaleFoodietManager.getInstance(context).stopConnect();
        }
        SdkLog.info("QNBleApi-qnsdkX-2.24.0", "disconnectDevice方法调用");
        // Cleared before the delayed report. A second call with the same MAC within the 200 ms
        // therefore takes the device == null branch and reports OK immediately, ahead of the first
        // call's report.
        device = null;
        contextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }


    /**
     * 获取 ota 需要的参数
     */
    public BleScale getOtaBackUpBleScale() {
        return backUpScale;
    }

    /**
     * 获取备份的 user
     */
    public BleUser getOtaBackUpUser() {
        return currentUser;
    }

    /**
     * 初始化SDK
     *
     * @param appId         服务端给App分配的appId
     * @param firstDataFile 服务端给提供的文件内容
     * @param callback      初始化结果回调对象
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Checks run in order: callback, appId, file content, BLE support. A null callback only
        // logs, since there is nothing to report to.
        QNBleApi access = this;
        if (null == callback) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--callback为null");
            return;
        }
        if (null == appId) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (null == firstDataFile) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //不支持BLE的直接返回
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Only this overload also copies the appId into the static field on the scan manager.
        BleScanManager.NOW_APP_ID = appId;
        try {
            this.resultCallback = callback;
            // The callback is stored before execute so doInBackground can read it. An exception
            // while starting the task is reported as ERROR_ILLEGAL_ARGUMENT.
            new InitTask(access).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "读取文件数据异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Receivers are registered whether or not the task started; the init result itself arrives
        // later from the task.
        registerBleReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId    服务端给App分配的appId
     * @param uri      服务端给提供的文件URI
     * @param callback 初始化结果回调对象
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (null == callback) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--callback为null");
            return;
        }
        if (null == appId) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (null == uri) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //不支持BLE的直接返回
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // hierarchical file: URI, so such input lands in the catch as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            String path = file.getAbsolutePath();// 按照这种方法即可获取到文件路径
            this.resultCallback = callback;
            new InitTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "uri异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerBleReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId       服务端给App分配的appId
     * @param fileContent 服务端给提供的文件内容
     * @param callback    初始化结果回调对象
     */
    public void initSdk(String appId, String fileContent, boolean encrypt, QNResultCallback callback) {
        // Decodes synchronously on the calling thread instead of through InitTask.
        if (null == callback) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--callback为null");
            return;
        }
        if (null == appId) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An empty string is rejected here as well as null, unlike the other overloads' null-only
        // checks.
        if (TextUtils.isEmpty(fileContent)) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //不支持BLE的直接返回
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = callback;
        // The regex "\\n" removes newline characters anywhere in the text and trim strips outer
        // whitespace, so wrapped file content unpacks as one line.
        fileContent = YLPacker.unpack(fileContent.replaceAll(
                "\\n", "").trim());
        SdkLog.error("QNBleApi-qnsdkX-2.24.0", "decodeFileData：" + fileContent);
        FileData data = FileDataDecoder.decode(fileContent);
        // Content that fails to decode is reported as ERROR_INIT_FILE, distinct from the argument
        // errors above.
        if (null == data) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "decodeFileData--解析出来的数据异常：" + fileContent);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //appid与生成的appid不一致
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //只有存在包名时才会校验包名
        if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            if (!data.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                SdkLog.error("QNBleApi-qnsdkX-2.24.0", "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // Decoded data is stored before checkPackageName, which receives the callback; this branch
        // does not call the callback itself.
        FileDataRegistry.store(data);
        checkPackageName(callback);
        registerBleReceivers();
    }

    /**
     * 开始搜索蓝牙设备<br>
     * 此方法需要在 initSdk 成功后才可以调用
     *
     * @param callback 开始搜索结果回调对象
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Gates run in order: callback, initialized flag, listener and receiver, then checkBle,
        // which reports its own failure status.
        if (callback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        //检测蓝牙
        if (!checkBle(callback)) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // GPS filtering is derived the same way as in checkBle: from the config, then forced off
        // in Android 12 mode.
        boolean notFilterGps = false;
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null) {
            notFilterGps = config.isNotCheckGPS();
            // The enhanced broadcast is sent before the scan starts, and only when a config exists
            // and enables it.
            if (config.isEnhanceBleBroadcast()) {
                //增强蓝牙广播
                sendEnhancedBroadcast(config);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notFilterGps = true;
        }
        // OK is reported as soon as the scan is requested, not when a device is found; results
        // reach the app through the discovery listener.
        BleScanService.startScan(context, "qn-sdk-scan", notFilterGps);
        SdkLog.info("QNBleApi-qnsdkX-2.24.0", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

}
