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
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;

import java.io.File;
import java.net.URI;
import common.FileDataParser;
import common.KitchenDeviceHelper;
import common.LogUtil;
import common.Logger;
import common.ScaleInfo;
import discovery.DeviceDiscoveryReceiver;

public class QNBleApi implements QNUnit {

    private final Context context;
    private final ContextHandler handler;

    /**
     * Holds the instance statically together with its Context. Only the first createInstance call
     * builds it, and later contexts are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static QNBleApi instance;

        /**
         * Not synchronized, so the single instance holds only when calls come from one thread.
         */
        private static void createInstance(Context context) {
            if (null == instance) {
                instance = new QNBleApi(context);
            }
        }
    }


    private final Logger logger;

    /**
     * 错误码
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * 记录是不是已经初始化成功了
     */
    static boolean sdkInitialized = false;


    private QNBleDeviceDiscoveryListener deviceDiscoveryListener;
    private DeviceDiscoveryReceiver dataStore;

    //连接的蓝牙秤对象
    private QNBleDevice device;
    //蓝牙厨房秤对象
    private QNBleKitchenDevice kitchenDevice;
    //蓝牙围度尺对象
    private QNBleRulerDevice rulerDevice;
    //初始化SDK的 App信息
    private String appId;
    private QNResultCallback resultCallback;


    //OTA升级用到的两个参数
    private BleScale connectedScale;
    private BleUser bleUser;

    /**
     * 停止蓝牙广播
     */
    private void stopAdvertising() {
        // BLE advertising exists only from API 21, so on older systems there is nothing to stop.
        if (Build.VERSION.SDK_INT >= 21) {
            // The stop result is not needed, so both callbacks are empty.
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
     * 检查蓝牙是否可用，以及定位权限
     *
     * @return 检查通过返回true
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        boolean isNotCheckGPS = false;
        // With no config, location permission is required.
        if (qnConfig != null) {
            isNotCheckGPS = qnConfig.isNotCheckGPS();
        }
        // In Android 12 mode the location permission and location switch are never checked,
        // whatever the config says.
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isNotCheckGPS = true;
        }
        if (!isNotCheckGPS) {
            if (!BleUtils.hasLocationPermission(context)) {
                currentStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                LogUtil.e("QNBleApi-qnsdkX-2.26.2", "checkBle--没有定位权限");
                return false;
            }
            // Location being switched off only logs; the check still passes and scanning goes
            // ahead.
            if (!BleUtils.isLocationOpen(context)) {
                LogUtil.d("QNBleApi-qnsdkX-2.26.2", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 按mac断开厨房秤、围度尺或蓝牙秤的连接
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // Lookup order is kitchen scale, then ruler, then the main scale. mac must not be null,
        // since equals is called on it.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            LogUtil.d("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            // The reference is kept and OK is reported only 200 ms after the stop request, from
            // the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    kitchenDevice = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200L);
        } else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            LogUtil.d("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rulerDevice = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200L);
        } else {
            // Disconnecting when no scale is set counts as success and is reported at once.
            if (device == null) {
                LogUtil.e("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--还没有设置连接设备就调用断开连接");
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            // A mac that matches no held device is rejected instead of stopping anything.
            if (!mac.equals(device.getMac())) {
                currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                LogUtil.e("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // A type 120 device that is not one-to-one uses only the broadcast service.
            if (device.getDeviceType() == 120 && !device.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (device.getDeviceType() == 140) {
                // A type 140 device with none of the three flags stops nothing, but it is still
                // cleared below.
                if (device.isVaScale()) {
                    // An OTA in progress is reported as failed before its VA connection is
                    // dropped.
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
                // Any other type stops the BLE, broadcast and foodie paths together.
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
            LogUtil.d("QNBleApi-qnsdkX-2.26.2", "disconnectDevice方法调用");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    device = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200L);
        }
    }

    public BleScale getOtaBackUpBleScale() {
        return connectedScale;
    }

    public BleUser getOtaBackUpUser() {
        return bleUser;
    }

    /**
     * sdk初始化并返回初始化状态
     * 完成自动校验：校验后回调返回是否初始化成功
     *
     * @param appId         app的id
     * @param firstDataFile 数据文件
     * @param callback      回调结果
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Null is still checked despite @NonNull. With no callback there is nowhere to report, so
        // this only logs.
        if (callback == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--firstDataFile为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        // Only this overload also publishes the appId to the scan manager.
        BleScanManager.NOW_APP_ID = appId;
        try {
            this.resultCallback = callback;
            new InitTask(this).execute(firstDataFile);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "读取文件数据异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }

        // Runs whether or not the task could be queued, and before the background task has
        // reported any result.
        registerStateReceivers();
    }

    /**
     * sdk初始化并返回初始化状态
     * 完成自动校验：校验后回调返回是否初始化成功
     *
     * @param appId    app的id
     * @param uri      协议文件的地址
     * @param callback 回调结果
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (uri == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--uri为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // "file" URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            // Despite the name, this holds the absolute path, which is what the task expects as
            // params[0].
            String fileContent = file.getAbsolutePath();
            this.resultCallback = callback;
            new InitTask(this).execute(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "uri异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }

        // Like the path overload, this registers receivers without waiting for the init result.
        registerStateReceivers();

    }

    /**
     * 异步任务处理
     */
    private static class InitTask extends KitchenDeviceHelper<QNBleApi, String, Void> {

        public InitTask(QNBleApi load) {
            super(load);
        }

        @Override
        protected void onPreExecute(QNBleApi load) {
        }

        @Override
        protected Void doInBackground(QNBleApi t, String... params) {
            String fileContent;
            // If the path is empty or the callback was already cleared, this only logs and the
            // caller's callback is never invoked.
            if (TextUtils.isEmpty(fileContent = params[0]) || t.resultCallback == null) {
                LogUtil.e("QNAsyncTask", "doInBackground中数据异常:" + fileContent);
            } else {
                t.initSdk2(params[0], false, t.resultCallback);
            }

            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi t, Void result) {
            // Clears the single shared callback field once the task ends. A second init call made
            // before then replaces the first call's callback.
            t.resultCallback = null;
        }

    }

    /**
     * 使用文件内容初始化sdk，校验appId和包名
     *
     * @param appId          app的id
     * @param fileContent    加密的文件内容
     * @param firstUseFactor 未使用
     * @param callback       回调结果
     */
    public void initSdk(String appId, String fileContent, boolean firstUseFactor, QNResultCallback callback) {
        if (callback == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--fileContent为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = callback;
        // Line breaks are stripped and the ends trimmed before unpacking, so content pasted across
        // several lines unpacks the same as a single line.
        String decoded = YLPacker.unpack(fileContent.replaceAll("\\n", "").trim());
        LogUtil.e("QNBleApi-qnsdkX-2.26.2", "decodeFileData：" + decoded);
        FileData data = FileDataParser.parse(decoded);
        if (data == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "decodeFileData--解析出来的数据异常：" + decoded);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The appId must match case-insensitively. A file with no appId fails here with
        // ERROR_INVALIDATE_APP_ID.
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The package check runs only when the file lists package names. It is a substring test on
        // that text, not an exact match against one entry.
        if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(context.getPackageName())) {
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "decodeFileData--包名异常：");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        ScaleInfo.setFileData(data);
        finishInit(callback);
        // In this overload receivers are registered only after every check has passed.
        registerStateReceivers();
    }


    /**
     * 开启蓝牙设备搜索
     *
     * @param deviceDiscoveryCallback 开启扫描的结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback deviceDiscoveryCallback) {
        if (deviceDiscoveryCallback == null) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "startBleDeviceDiscovery--callback为null");
            return;
        }
        // Checks run in this order: init state, then listener, then Bluetooth and permissions.
        // Each failure reports its own status and returns.
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "startBleDeviceDiscovery还未初始化就调用了此方法");
            deviceDiscoveryCallback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // Both the listener and its receiver must be set before scanning.
        if (deviceDiscoveryListener == null || dataStore == null) {
            currentStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            deviceDiscoveryCallback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBle(deviceDiscoveryCallback)) {
            LogUtil.e("QNBleApi-qnsdkX-2.26.2", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        boolean isNotCheckGPS = false;
        if (qnConfig != null) {
            isNotCheckGPS = qnConfig.isNotCheckGPS();
            // With enhanced broadcast enabled, advertising starts before the scan.
            if (qnConfig.isEnhanceBleBroadcast()) {
                startAdvertise(qnConfig);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isNotCheckGPS = true;
        }
        BleScanService.startScan(context, "qn-sdk-scan", isNotCheckGPS);

        LogUtil.d("QNBleApi-qnsdkX-2.26.2", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK means only that the scan was requested, not that any device was found.
        currentStatus = CheckStatus.OK;
        deviceDiscoveryCallback.onResult(currentStatus.getCode(), currentStatus.getMsg());

    }

}
