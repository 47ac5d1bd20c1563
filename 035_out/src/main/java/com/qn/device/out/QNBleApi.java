/*
 * QNBleApi is a process-wide singleton that fronts the scale Bluetooth work. It decodes an
 * initialization file, checks the app id and package name, and then starts scans. For each device
 * it picks a connection service by device type, and it gets results back through local-broadcast
 * receivers that it registers. Calls must come in order: initSdk has to finish and set
 * sdkInitialized before discovery, connect or build calls succeed, and setDataListener must run
 * before any connect method. The connect methods record currentDevice and currentUser and push
 * them into the receivers. The disconnect path reads the same fields to decide which services to
 * stop. Results go to a QNResultCallback as a CheckStatus, and most paths also store that status
 * in the shared static lastStatus.
 */
package com.qn.device.out;

import sdk.internal.core.config.QNConfigManager;
import sdk.internal.core.config.UnitConverter;
import sdk.internal.core.receiver.BleConnectionChangeReceiver;
import sdk.internal.core.receiver.BleDeviceDiscoveryReceiver;
import sdk.internal.core.receiver.BleStateReceiver;
import sdk.internal.core.utils.AgeUtils;
import sdk.internal.core.utils.AlgorithmUtils;
import sdk.internal.core.utils.ConfigRequester;
import sdk.internal.core.utils.FileDataParser;
import sdk.internal.core.utils.InitCache;
import sdk.internal.core.utils.InitUtils;
import sdk.internal.core.utils.LocationUtils;
import sdk.internal.core.utils.ScanResultUtils;
import sdk.internal.core.utils.StoreCache;
import sdk.internal.core.utils.WeakRefAsyncTask;
import sdk.internal.core.utils.WeightUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kitnew.ble.utils.NewUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙秤连接交互类
 */
public class QNBleApi implements QNUnit {

    /**
     * Log tag passed to most QNLogUtils calls in this class, so its log lines can be filtered
     * together.
     */
    private static final String TAG = "QNBleApi-qnsdkX-2.7.1";

    // 是否初始化成功
    static boolean sdkInitialized = false;
    // 上次蓝牙操作的状态码
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    // 调用startBleDeviceDiscovery方法时设置的扫描id
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Application context taken in the private constructor. Receivers, services and file helpers
     * all use it, so the long-lived singleton keeps no reference to an Activity.
     */
    private Context appContext;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first called getInstance. disconnectByMac uses it for its delayed result, and the discovery
     * receiver is given it as well.
     */
    private ContextHandler handler;
    /**
     * Key-value store that keeps, per app id, the time of the last successful remote configuration
     * fetch. fetchRemoteFileData reads it to skip requests inside a 30-minute window.
     */
    private StoreCache cacheStore;

    /**
     * Set by initSdk before any decoding starts. It is compared with the app id decoded from the
     * file and with InitCache.appId, and it is sent with WiFi device registration.
     */
    private String appId;
    /**
     * Filled by decodeFileData from the comma-separated package list in the decoded file. While it
     * is empty, checkAppIdAndPackage accepts any package name.
     */
    private List<String> allowedPackages = new ArrayList<>();
    /**
     * Held only while an InitTask is running: the task reads it on its background step and clears
     * it in onFileLoaded.
     */
    private QNResultCallback initCallback;

    /**
     * Kept alongside the receiver so that stopBleDeviceDiscovery can call onStopScan on it
     * directly for certain device types.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Local-broadcast receiver for the scan actions. startBleDeviceDiscovery refuses to scan while
     * it is null.
     */
    private BleDeviceDiscoveryReceiver discoveryReceiver;
    /**
     * Rebuilt by registerConnectionReceivers on each initSdk call. Besides connection events, it
     * carries the WiFi configuration from connectDeviceSetWiFi to the type 140 branch of
     * connectDevice.
     */
    private BleConnectionChangeReceiver connectionReceiver;
    /**
     * Registered on the real application context, not through LocalBroadcastManager, because
     * BluetoothAdapter.ACTION_STATE_CHANGED is a system broadcast.
     */
    private BleStateReceiver bluetoothStateReceiver;
    private KitchenEventReceiver kitchenReceiver;
    /**
     * Only required when a WSP or user-scale connect call carries an OTA configuration; those
     * calls fail with ERROR_MISS_DATA_LISTENER if it is missing.
     */
    private QNBleOTAEventReceiver otaReceiver;
    /**
     * Created together with scaleReceiver by setDataListener. Every connect path and
     * buildProtocolHandler rejects the call while either of the two is null.
     */
    private QNBleDataEventReceiver dataReceiver;
    /**
     * WiFi settings last built by connectWspDevice or connectUserScaleDevice. The type 140 branch
     * of connectDevice builds its own local object of the same name instead.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Device set by the connect methods and buildProtocolHandler. disconnectByMac uses it to
     * choose which services to stop, and its delayed result clears it.
     */
    private QNBleDevice currentDevice;//当前使用设备
    /**
     * Set only by connectBleKitchenDevice and kept apart from currentDevice. disconnectByMac
     * checks it first, so a kitchen scale can be disconnected by MAC while a body scale stays set.
     */
    private QNBleKitchenDevice kitchenDevice;//当前使用设备
    private QNUser currentUser;//当前使用用户
    private QNBleScaleEventReceiver scaleReceiver;
    /**
     * Passed to RegisterDeviceTask. A MAC already in this list makes registerWiFiBleDevice report
     * OK at once, without a network request.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * Written by setNotificationInfo only after the SDK is initialized. Both fields start as empty
     * strings.
     */
    private String notifyTitle = "";//通知标题
    private String notifyContent = "";//通知内容

    /**
     * 获取单例
     *
     * @param context {@link Context}上下文对象，绑定在Application Context上
     * @return 蓝牙设备交互对象
     */
    public static QNBleApi getInstance(Context context) {
        // createInstance builds the object only on the first call, so a later call with another
        // context returns the existing instance. The application context is passed so the stored
        // context lives as long as the process.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 初始化SDK
     *
     * @param appId          上传的appId
     * @param firstDataFile  秤初始化文件地址
     * @param resultCallback 结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback resultCallback) {
        // With no callback there is nowhere to report a result, so the call only logs and returns
        // without touching lastStatus. The other public methods follow the same first check.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //如果手机不支持BLE，返回错误信息
        if (!BleUtils.isSupportBLE(appContext)) {
            // BLE support is checked before any file work, so on a device without BLE the init
            // file is never read and sdkInitialized stays false.
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // The id is stored before the task starts because decodeFileData and
        // verifyPackageAndFinish read this field, not the argument.
        this.appId = appId;
        try {
            this.initCallback = resultCallback;
            // InitTask reads and decodes the file asynchronously, so initSdk returns before
            // sdkInitialized is set and the outcome arrives later through the stored callback. The
            // catch covers only failures to construct or start the task.
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // 注册连接状态与蓝牙状态广播
        registerConnectionReceivers();
    }

    /**
     * 初始化蓝牙,注册一些服务
     *
     * @param appId          上传的appId
     * @param uri            秤初始化文件地址
     * @param resultCallback 结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback resultCallback) {
        // Same checks as the path-based overload. The only difference is that the URI is turned
        // into a file path before the task starts.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (uri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //如果手机不支持BLE，返回错误信息
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
            // URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT without starting the
            // task.
            String firstDataFile = new File(uri).getAbsolutePath();
            this.initCallback = resultCallback;
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        //注册连接状态与蓝牙状态广播
        registerConnectionReceivers();
    }


    /**
     * 初始化蓝牙,注册一些服务
     *
     * @param appId          上传的appId
     * @param firstDataFile  秤初始化文件内容
     * @param resultCallback 结果回调
     */
    public void initSdk(String appId, String firstDataFile, boolean isLocal, QNResultCallback resultCallback) {
        // Takes the file content itself rather than a path, and runs the whole check on the
        // calling thread. It decodes and parses the content, compares the app id, checks the
        // package list, saves to InitCache and then verifies, with no remote fetch.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(firstDataFile)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //如果手机不支持BLE，返回错误信息
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = resultCallback;
        // Line breaks are stripped and the text trimmed before NewUtils.jiem, the same preparation
        // loadFileAndInit applies to text read from a file.
        String decodeStr = NewUtils.jiem(firstDataFile.replaceAll("\\n", "").trim());
        QNLogUtils.log(TAG, "decodeFileData：" + decodeStr);
        FileData fileData = FileDataParser.parse(decodeStr);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeStr);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The comparison ignores letter case, so an app id that differs from the file's only in
        // case passes this step.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An empty package list skips the check. Otherwise the app's package name must occur
        // somewhere within the list text.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // verifyPackageAndFinish compares this.appId against InitCache.appId, so the parsed file
        // is written to the cache before verifying.
        InitCache.save(fileData);

        // This reports to the callback and sets sdkInitialized before the receivers are
        // registered. Everything happens within this call.
        verifyPackageAndFinish(resultCallback);
        //注册连接状态与蓝牙状态广播
        registerConnectionReceivers();
    }

    /**
     * 搜索蓝牙设备
     *
     * @param resultCallback 结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback resultCallback) {
        // Discovery requires, in this order, a callback, an initialized SDK, a discovery listener
        // and a working Bluetooth environment. The first failure is reported and the scan is not
        // started.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // sdkInitialized is set only by verifyPackageAndFinish. Calling this right after an
        // asynchronous initSdk, before its callback has fired, fails here.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Passing null to setBleDeviceDiscoveryListener drops the receiver, and discovery then
        // fails here until a listener is set again.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        //判断手机蓝牙状态
        if (!checkBleEnvironment(resultCallback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The flag takes the config's not-check-GPS setting and is handed unchanged to
        // BleScanService.startScan. A missing config leaves it false, so the two-argument
        // startScan overload is used.
        boolean checkGPS = false;
        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();

        if (sdkConf != null) {
            checkGPS = sdkConf.isNotCheckGPS();
            // When the config asks for enhanced broadcast, advertising starts before the scan.
            // stopBleDeviceDiscovery stops it under the same config flag.
            if (sdkConf.isEnhanceBleBroadcast()) {
                //增强广播
                startEnhancedBroadcast(sdkConf);
            }
        }

        // Both the app's targetSdkVersion and the running SDK_INT must be above 30 to force the
        // flag true. For example, an app targeting 33 on a device at SDK 30 keeps the configured
        // value. checkBleEnvironment applies the same rule.
        if (appContext.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
            checkGPS = true;
        }

        // The three-argument overload is used only when the flag is true. Otherwise the
        // two-argument overload runs.
        if (checkGPS) {
            BleScanService.startScan(appContext, SCAN_ID, checkGPS);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }

        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK here means the scan request was handed to BleScanService. Whether the scan really
        // started or failed comes later, as broadcasts to the discovery receiver.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置搜索蓝牙广播的监听
     *
     * @param listener 扫描蓝牙广播的监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Passing null stops any scan the receiver is driving and unregisters it. Exceptions from
        // unregistering, for example when it was never registered, are only printed.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // An existing receiver is unregistered before the new one is registered, so scan
        // broadcasts reach only the newest listener.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        // The receiver is given the handler and the application context, which it may use to
        // deliver discovery events.
        discoveryReceiver = new BleDeviceDiscoveryReceiver(listener, handler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        // These four actions cover found devices, scan start, scan stop and scan failure, all sent
        // through LocalBroadcastManager.
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 停止扫描蓝牙设备
     *
     * @param resultCallback
     */
    public void stopBleDeviceDiscovery(QNResultCallback resultCallback) {
        // There is no initialization check here, so this can run before initSdk. The
        // enhanced-broadcast stop depends on the config flag at the time of this call.
        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();
        if (sdkConf != null) {
            if (sdkConf.isEnhanceBleBroadcast()) {
                //增强广播
                stopEnhancedBroadcast();
            }
        }
        // While a device of type 124, 121, 120 or 123 is set, the scan is not stopped through the
        // receiver; those types get onStopScan and a result.
        if (currentDevice != null) {
            if (discoveryListener != null) {
                // isStop becomes true only for the four listed types, and only while a device is
                // set and a discovery listener exists.
                boolean isStop = false;
                if (currentDevice.getDeviceType() == 124
                        || currentDevice.getDeviceType() == 121
                        || currentDevice.getDeviceType() == 120
                        || currentDevice.getDeviceType() == 123) {
                    isStop = true;
                }
                if (isStop) {
                    // onStopScan is invoked directly on the calling thread and the receiver's
                    // stopScan is skipped, so the scan that feeds the connection to those devices
                    // keeps running.
                    discoveryListener.onStopScan();
                    if (resultCallback != null) {
                        resultCallback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                    }
                    return;
                }
            }
        }
        // Without a receiver nothing is stopped, yet the code below still reports OK.
        if (discoveryReceiver != null) {
            // 停止发送扫描广播
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        // Unlike most methods, a null callback is tolerated here: the scan is stopped first and
        // only the report is skipped.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }
        // The scan has been asked to stop, so OK is reported.
        resultCallback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }

    /**
     * 设置连接设备事件
     *
     * @param device         设置的连接设备
     * @param qnUser         设置的用户,为null时构建默认用户
     * @param resultCallback 结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback resultCallback) {
        // Checks run in a fixed order: callback, initialization, device and MAC, data and scale
        // receivers, Bluetooth environment, user gender and algorithm. The first failure is
        // reported and no service is started.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }

        // A device with a null or empty MAC is rejected, because the services and disconnectByMac
        // match on the MAC string.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Without a user, one is built with height 170, gender "male", a birthday 30 years before
        // now, body type 0 and no shape, goal, clothes weight, index or secret. This lets a plain
        // weighing connection start without user data.
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser qnUser1 = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = qnUser1.build("123456789", 170, "male", calendar.getTime(), 0,
                    UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + qnUser);
        }
        //设置的receiver为null
        if (dataReceiver == null) {
            // Both receivers are created by setDataListener, so that method must run before
            // connecting.
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The environment check comes after the listener checks, so a missing listener is reported
        // even when Bluetooth is off.
        if (!checkBleEnvironment(resultCallback)) {
            return;
        }

        // toBleUser returning null is reported as ERROR_USER_GENDER, and nothing has been stored
        // yet at this point.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // From here the device and user are shared state. The receivers get them so that incoming
        // broadcasts are attributed to this device and user.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        // A missing SDK config falls back to unit code 0 before conversion. The result is written
        // into the shared ScaleConfigManager config before any service starts.
        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(sdkConf == null ? 0 : sdkConf.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        //算法处理
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // The algorithm is chosen in three steps. matchAlgorithm on shape and goal comes first,
        // and -1 aborts. A result of 0 or 10 is replaced by the device default. A valid selfhood
        // then overrides everything. For example, a match of 10 with a device default of 3 gives
        // 3, unless a valid selfhood of 5 makes it 5.
        if (algorithm == -1) {//匹配算法失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            //设置自定义算法
            algorithm = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + InitCache.fmf);
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithm);

        bleScale.setAlgorithm(algorithm);

        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // The category depends on the device. Type 120 without one-to-one gets 121 if it
        // broadcasts WiFi, otherwise 120. Any one-to-one device gets 124, a WiFi-capable device
        // 130, and all others 100. For example, type 100 with WiFi gets 130. The 140 and 127
        // branches below can still overwrite this.
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        //广播秤
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isBroadcastWifi()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            //默认为脂肪秤
            bleScale.setScaleCategory(100);
        }

        // Only devices that are neither type 120 nor one-to-one reach a dedicated connection
        // service. Every type 120 or one-to-one device, including a one-to-one type 140 or 160,
        // goes to ScaleBroadcastService in the else branch.
        if (device.getDeviceType() != 120 && !device.getOneToOne()) {
            if (device.getDeviceType() == 140) {
                //开启wsp双模秤连接服务
                QNWiFiConfig wiFiConfig = null;
                // The WiFi configuration comes from the connection receiver, where
                // connectDeviceSetWiFi stores it before calling this method. Without it, no WiFi
                // info is attached.
                if (connectionReceiver != null) {
                    wiFiConfig = connectionReceiver.getWiFiConfig();
                }
                // SSID, password and server URL come from the stored config. The OTA URL and
                // encryption key are read from a freshly constructed QNUserScaleConfig, so they
                // are that class's defaults.
                if (wiFiConfig != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    wifiInfo.setWifiName(wiFiConfig.getSsid());
                    wifiInfo.setWifiPassword(wiFiConfig.getPwd());
                    wifiInfo.setServerUrl(wiFiConfig.getServeUrl());
                    wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wifiInfo);
                }
                // For type 140 the scale takes the device's own category in place of the one
                // chosen above. The user's algorithm is converted with its athlete type, and
                // visitor mode and user-info sync are switched on.
                bleScale.setScaleCategory(device.getScaleCategory());
                bleScale.setResistanceDisrupt(true);
                bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
                bleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(bleUser.getAthleteType(), algorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);
                // Eight-electrode support overrides the converted user algorithm with 7 after the
                // conversion.
                if (device.isSupportEightElectrodes()) {
                    bleScale.setSupportWSPEight(true);
                    bleUser.setAlgorithm(7);
                }

                // VA scales connect through the ScaleVAManagerService singleton and other type 140
                // devices through ScaleWspBleService. disconnectByMac makes the same split when
                // stopping.
                if (device.isVaScale()) {
                    ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
                } else {
                    ScaleWspBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
                }
            } else if (device.isBlockedScale()) {
                try {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                HeightScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
            } else {
                // Category 127 forces algorithm 7 on both scale and user and keeps the device's
                // category before the normal scale service starts.
                if (device.getScaleCategory() == 127) {
                    bleScale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                    bleScale.setScaleCategory(device.getScaleCategory());
                }
                ScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
            }
        } else {
            // Like startBleDeviceDiscovery, this passes the config's not-check-GPS flag and may
            // start enhanced broadcast. It does not apply the SDK-above-30 override that discovery
            // applies.
            boolean checkGPS = false;
            QNConfig config = QNConfigManager.getInstance().getConfig();
            if (config != null) {
                checkGPS = config.isNotCheckGPS();
                //增强广播
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(config);
                }
                // This sets the duration on the shared config object itself, so later readers of
                // QNConfigManager see 0.
                config.setDuration(0);
            }

            //开启蓝牙广播秤服务
            ScaleBroadcastService.start(appContext, bleScale, bleUser, checkGPS);

            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        }

        // OK means a connection service was started, not that the device is connected. Connection
        // progress arrives as broadcasts to the connection receiver.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * wsp设备配置入口
     *
     * @param device         连接的设备
     * @param resultCallback result
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback resultCallback) {
        // This variant accepts only type 140 devices, takes its settings from QNWspConfig, and on
        // success always starts ScaleWspBleService with scale category 131.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This rejection and several below build a local CheckStatus instead of assigning
        // lastStatus, so lastStatus keeps its value from the previous operation.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }


        // isChange and isRegist together are refused unless the caller is a visitor, because the
        // visitor branch below ignores both flags.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        //设置的receiver为null
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An OTA config needs the receiver from setQNBleOTAListener, so OTA broadcasts have
        // somewhere to go.
        QNBleOTAConfig qnBleOTAConfig = config.getOtaConfig();
        if (qnBleOTAConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (!checkBleEnvironment(resultCallback)) {
            return;
        }

        BleUser bleUser;
        // Without a current user, a placeholder BleUser is built with index and key -1, today as
        // birthday and no visitor mode or sync. It is wrapped in a QNUser so the algorithm code
        // below can read shape and goal from it. That lets the scale be configured without a user.
        QNUser qnUser = config.getCurUser();
        //没有用户信息默认为默认用户进行配网
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.initWithBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser);
        }
        // Only toBleUser can return null here, because the placeholder branch always builds an
        // object.
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //设置体脂测量开关
        bleUser.setCloseMeasureBodyFat(qnUser.isMeasureFat());
        //是否隐藏指示灯开关
        bleUser.setHideIndicator(qnUser.isIndicateDis());
        //是否隐藏体重显示
        bleUser.setHideWeight(config.isHideWeight());
        //设置心率测量开关
        bleUser.setCloseHeartRate(config.isCloseHeartRate());

        // Coordinates are converted only when both are non-empty and pass
        // LocationUtils.isValidCoordinate. One malformed value rejects the call. If either is
        // missing, the call only logs and continues, and the raw config values reach the scale
        // below.
        if (device.isBowScale()) {
            //bow秤需要进行经纬度的转换
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            // The converted strings are written back into the caller's QNWspConfig, so the same
            // object passed in again is converted a second time.
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (LocationUtils.isValidCoordinate(longitude) && LocationUtils.isValidCoordinate(latitude)) {
                    config.setLongitude(LocationUtils.convertCoordinate(longitude));
                    config.setLatitude(LocationUtils.convertCoordinate(latitude));
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // The device and user are committed to shared state and to every registered receiver,
        // including the OTA receiver, before the remaining checks run.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(sdkConf == null ? 0 : sdkConf.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        //算法处理
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // Same three-step algorithm choice as connectDevice. Here the chosen value is also
        // converted into the scale-side algorithm further down.
        if (algorithm == -1) {//匹配算法失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            //设置自定义算法
            algorithm = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + InitCache.fmf);

        // Resistance disrupt is always enabled for this path. The bow flag, coordinates,
        // serial-number reading and screen-off delay come from the device and config.
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isBowScale());
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        //升级数据配置
        if (qnBleOTAConfig != null) {
            // OTA data and version are copied into a WspOTAInfo attached to the scale only when an
            // OTA config was given.
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        // The category is fixed at 131 whatever the device reports, unlike connectUserScaleDevice,
        // which uses the device's own category.
        bleScale.setScaleCategory(131);
        // The converted algorithm is logged next to the chosen one. Eight-electrode support then
        // replaces it with 7.
        bleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        //设置需要删除的用户index
        if (!config.getDeleteUsers().isEmpty()) {
            // Each index to delete becomes a VisitUser, and the list goes to the
            // WspUserDeleteConfig singleton. It is set only when the list is non-empty.
            List<VisitUser> list = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                list.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list);
        }


        // The user mode is applied only when the caller supplied a user. Visitor mode turns on
        // visitor and sync. Registration sets index -1 and needs a secret from 1 to 9999.
        // Otherwise the index must be 1 to 8, and isChange turns on sync.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                // 游客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                //注册用户，坑位置为-1
                bleUser.setUserIndex(-1);
                // The secret range is inclusive. For example, 0 and 10000 are rejected with
                // ERROR_WSP_USER_SECRET, while 1 and 9999 pass.
                if (config.getCurUser().getSecret() < 1
                        || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                //非游客模式
                if (config.getCurUser().getIndex() < 1
                        || config.getCurUser().getIndex() > 8) {
                    // Here an index of 9, or 0 from a user built with the default, is rejected
                    // with ERROR_WSP_USER_INDEX.
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    // 需要更改用户信息
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // WiFi setup requires an SSID, a server URL, an OTA URL and a 16-character encryption key.
        // Without a WiFi config the scale is told to use none.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // When the WiFi config has no server URL, the config's dataUrl fills in, and the call
            // is rejected only when both are empty.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())
                    && TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                // The fallback is written into the caller's WiFi config object, not into a copy.
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }

            // The OTA URL is checked only when WiFi is configured, because it is sent inside the
            // WiFi info.
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }

            // An empty key is refused first. After that, the key length must be exactly 16
            // characters, so 15 or 17 is rejected.
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (config.getEncryption().length() != 16) {
                // This length check applies to both connectWspDevice and connectUserScaleDevice.
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }

            //密钥
            wifiInfo = new WSPWiFIInfo();
            // The built WiFi info is kept in the field as well as handed to the scale.
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：ssid=" + config.getWifiConfig().getSsid()
                    + ", serverUrl=" + config.getWifiConfig().getServeUrl()
                    + ", otaUrl=" + config.getOtaUrl());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // The explicit null ensures the scale object carries no WiFi info when the caller gave
            // none.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        //开启服务
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        // The start call is reached only after every check above has passed.
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");

        // As in connectDevice, OK only means the service was started.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 多用户秤配置入口
     * @param device
     * @param config
     * @param resultCallback
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback resultCallback) {
        // This follows the same flow as connectWspDevice, with five differences. The category
        // comes from the device. There are no bow coordinates. Slots missing from the user list
        // are deleted. Its own secret and index error codes are used. VA scales go to
        // ScaleVAManagerService.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }


        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        //设置的receiver为null
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The OTA check matches connectWspDevice: OTA data without an OTA listener is refused
        // before any state changes.
        QNBleOTAConfig qnBleOTAConfig = config.getOtaConfig();
        if (qnBleOTAConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (!checkBleEnvironment(resultCallback)) {
            return;
        }

        BleUser bleUser;
        // The placeholder user for configuration without a user is the same as in
        // connectWspDevice.
        QNUser qnUser = config.getCurUser();
        //没有用户信息默认为默认用户进行配网
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.initWithBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser);
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        // As in connectWspDevice, shared state and receivers are updated before the remaining
        // checks.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(sdkConf == null ? 0 : sdkConf.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        //算法处理
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {//匹配算法失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            //设置自定义算法
            algorithm = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + InitCache.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isBowScale());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        //升级数据配置
        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        // Here the device's own category is kept, and deleteScaleUsers later dispatches on that
        // same category.
        bleScale.setScaleCategory(device.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        //根据已注册用户列表计算需删除的坑位
        if (config.getUserlist() != null) {
            //已存在用户获得index;
            List<Integer> userIndexs = new ArrayList<>();
            // The indexes of every registered user are collected so the free slots among 1 to 8
            // can be worked out.
            for (QNUser user : config.getUserlist()) {
                userIndexs.add(user.getIndex());
                QNLogUtils.logAndWrite(TAG, "当前已注册用户坑位" + user.getIndex());
            }

            // Every slot from 1 to 8 that no registered user holds is marked for deletion. For
            // example, users at 2 and 5 give deletions 1, 3, 4, 6, 7 and 8. Indexes outside 1 to 8
            // in the list change nothing.
            List<Integer> deleteUserIndexs = new ArrayList<>();
            //获得需要删除的用户坑位
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!userIndexs.contains(index)) {
                    deleteUserIndexs.add(index);
                }
            }

            // Each slot becomes a VisitUser with that index, the form WspUserDeleteConfig takes.
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer index : deleteUserIndexs) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
                QNLogUtils.logAndWrite(TAG, "当前需删除的用户坑位" + index);
            }
            // The computed list is stored first. A non-empty explicit delete list below is stored
            // after it, so that explicit list is the last value set.
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }
        //设置需要删除的用户index
        if (!config.getDeleteUsers().isEmpty()) {
            // Explicit deletions from getDeleteUsers are applied after those worked out from the
            // user list.
            List<VisitUser> list = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                list.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(list);
        }


        // Same visitor, register and index rules as connectWspDevice, reported with
        // ERROR_USER_SECRET and ERROR_USER_INDEX.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                // 游客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                //注册用户，坑位置为-1
                bleUser.setUserIndex(-1);
                // The secret must be between 1 and 9999 inclusive.
                if (config.getCurUser().getSecret() < 1
                        || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    // ERROR_USER_SECRET is reported through a local status, so lastStatus keeps
                    // its previous value.
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                //非游客模式
                if (config.getCurUser().getIndex() < 1
                        || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    // An index outside 1 to 8 is rejected before any service starts.
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    // 需要更改用户信息
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // Same WiFi validation as connectWspDevice, except that dataUrl does not fill in for a
        // missing server URL.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // An empty server URL is refused here even if a dataUrl was set.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // 密钥
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }

            //密钥
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-设置的WiFi信息为：ssid=" + config.getWifiConfig().getSsid()
                    + ", serverUrl=" + config.getWifiConfig().getServeUrl()
                    + ", otaUrl=" + config.getOtaUrl());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }

        if (device.isVaScale()) {
            // VA scales get the fat-measurement and long-time-valid flags from the config attached
            // to the user before connecting.
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);
            // The VA service is a singleton obtained with the application context, and
            // disconnectByMac stops it through the same singleton.
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        }else {
            // Non-VA devices use the WSP service with the device's own category.
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }

        // OK means the service was started. User registration and deletion results arrive later at
        // the scale receiver.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备时使用
     *
     * @param device         断开的设备
     * @param resultCallback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        // Both disconnect overloads only validate and then share disconnectByMac, which delivers
        // the final OK after a delay.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // The device's MAC, not the object, decides which connection is stopped.
        disconnectByMac(device.getMac(), resultCallback);
    }


    /**
     * 根据mac断开设备
     *
     * @param mac
     * @param resultCallback
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // An empty or null MAC is rejected before any service is touched.
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        // The MAC must equal the connected device's MAC exactly, including letter case, or
        // disconnectByMac reports ERROR_ILLEGAL_ARGUMENT.
        disconnectByMac(mac, resultCallback);
    }

    /**
     * 连接状态监听
     *
     * @param listener 连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // The listener can only be attached after initSdk, because the connection receiver exists
        // only from then on. A null listener is ignored rather than cleared.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        // A null listener leaves any earlier listener attached to the receiver.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // The current device is pushed along with the listener, so events for an already connected
        // device are tied to it.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 蓝牙状态变化监听
     *
     * @param listener 监听
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported BLE and a missing Bluetooth permission are reported to the listener once,
        // straight away, and no receiver is registered.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        // Only with permission is the state receiver touched, so a listener set without permission
        // receives no later changes.
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // A null listener unregisters the system receiver from the application context and drops
        // it.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // initSdk already registers a state receiver, so this normally reuses it. A new receiver
        // is registered only if none exists.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // A later initSdk replaces this receiver with a new one that has no listener, so a
        // listener set before initSdk is not carried over.
        bluetoothStateReceiver.setListener(listener);
    }


    /**
     * 数据接收监听
     *
     * @param listener 数据监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // There is no initialization check, so this can and should run before the connect calls,
        // which require both receivers.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters and clears both receivers, after which connect calls fail
        // with ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        // The receiver starts with whatever device and user are current, so a listener set after
        // connecting still knows them.
        dataReceiver = new QNBleDataEventReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        // The scale-event receiver shares the same listener and is registered for user and
        // scale-management actions.
        scaleReceiver = new QNBleScaleEventReceiver(currentDevice, currentUser, listener);
        // 注册广播
        registerScaleReceivers();
    }

    /**
     * 厨房秤数据接收监听
     *
     * @param listener 数据监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Kitchen data has its own receiver, and connectBleKitchenDevice refuses to start without
        // it.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        // The receiver is built with the listener only. connectBleKitchenDevice supplies the
        // device later.
        kitchenReceiver = new KitchenEventReceiver(listener);

        // Food-scale data, connection state and error actions are all routed to this receiver.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * ota info
     *
     * @param listener
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // The OTA receiver is needed only when a WSP or user-scale connect call includes an OTA
        // config.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        // Null clears the receiver, and a non-null listener builds a new one registered for the
        // five OTA actions plus errors.
        otaReceiver = new QNBleOTAEventReceiver(listener);
        // The actions cover OTA start, upgrading, completion, failure and progress.
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * 获取App SDK当前的配置
     *
     * @return
     */
    public QNConfig getConfig() {
        // The constructor installs a config, so this normally returns the shared instance. If none
        // is stored, a new QNConfig is returned that is not put into QNConfigManager, so changes
        // to it have no effect.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 转为目标单位的重量
     *
     * @param weight     原始重量
     * @param sourceUnit 目标单位
     * @return 转换后的重量字符串
     */
    public String convertWeightWithTargetUnit(double weight, int sourceUnit) {
        // The SDK unit code is first mapped with UnitConverter.toScaleUnit, and WeightUtils then
        // formats the weight for that unit.
        return WeightUtils.convertWeight(weight, UnitConverter.toScaleUnit(sourceUnit));
    }

    /**
     * 构造用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param callback       结果回调
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Each shorter buildUser overload fills the missing values and delegates. Body type 0, no
        // shape, no goal, clothes weight 0, index 0, secret 0 and no indicator config are the
        // defaults. All validation happens in the longest overload.
        return buildUser(qnid, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, 0, 0, callback);
    }

    /**
     * 构造用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param bodyType       模式
     * @param callback       结果回调
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, int bodyType, @NonNull QNResultCallback callback) {
        // This adds the body type, with shape and goal left at none.
        return buildUser(qnid, height, gender, birthDay, bodyType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param shape          形体
     * @param goal           目标
     * @param callback       结果回调
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        // This adds shape and goal, with body type 0.
        return buildUser(qnid, height, gender, birthDay, 0, shape, goal,
                0, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param bodyType       模式
     * @param shape          形体
     * @param goal           目标
     * @param callback       结果回调
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, int bodyType, @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        // This adds both body type and the shape and goal pair.
        return buildUser(qnid, height, gender, birthDay, bodyType, shape, goal,
                0, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param bodyType       模式
     * @param shape          形体
     * @param goal           目标
     * @param pkgWeight      衣物重量
     * @param callback       结果回调
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, int bodyType, @NonNull UserShape shape, @NonNull UserGoal goal, double pkgWeight, @NonNull QNResultCallback callback) {
        // This adds clothes weight, with index and secret left at 0.
        return buildUser(qnid, height, gender, birthDay, bodyType, shape, goal,
                pkgWeight, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param bodyType       模式
     * @param shape          形体
     * @param goal           目标
     * @param pkgWeight      衣物重量
     * @param callback       结果回调
     * @param index          WSP秤的坑位
     * @param secret         WSP秤的Secret
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, int bodyType, @NonNull UserShape shape, @NonNull UserGoal goal, double pkgWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // This adds the WSP index and secret, with no indicator config.
        return buildUser(qnid, height, gender, birthDay, bodyType, shape, goal,
                pkgWeight, index, secret, null, callback);
    }

    /**
     * 构建用户
     *
     * @param qnid           用户唯一标示
     * @param height         身高
     * @param gender         性别
     * @param birthDay       生日
     * @param bodyType       模式
     * @param shape          形体
     * @param goal           目标
     * @param pkgWeight      衣物重量
     * @param callback       结果回调
     * @param index          WSP秤的坑位
     * @param secret         WSP秤的Secret
     * @return 用户对象
     */
    public QNUser buildUser(@NonNull String qnid, int height, @NonNull String gender, @NonNull Date birthDay, int bodyType, @NonNull UserShape shape, @NonNull UserGoal goal, double pkgWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Checks run in this order, and the first failure is reported and returns null: callback,
        // initialization, shape, goal, gender, id, birthday, age, body type, algorithm match,
        // clothes weight, index, secret.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        // Building a user needs an initialized SDK even though no Bluetooth work happens here.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (shape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (goal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", in lower case. "Male" is rejected with
        // ERROR_USER_GENDER.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only a null id is rejected, so an empty string is accepted.
        if (qnid == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative age from AgeUtils is rejected with ERROR_USER_BIRTHDAY.
        int age = AgeUtils.getAge(birthDay);
        if (age < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + AgeUtils.formatDate(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Body type accepts only 0 and 1.
        if (!(bodyType == 0 || bodyType == 1)) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The match here is only used to reject impossible shape and goal pairs. The connect
        // methods match again when they start.
        int algorithm = AlgorithmUtils.matchAlgorithm(shape, goal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Clothes weight must not be negative, and 0 is allowed.
        if (pkgWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + pkgWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Index and secret of 0 pass here. The WSP connect methods later require index 1 to 8 or
        // secret 1 to 9999 for the modes that use them.
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // All checked values, plus the optional indicator config, go into QNUser.build.
        QNUser user = new QNUser().build(qnid, height, gender, birthDay, bodyType, shape, goal,
                pkgWeight, index, secret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + user);
        CheckStatus status = CheckStatus.OK;
        // OK is reported before the user is returned, so the callback fires on every successful
        // build.
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }

    /**
     * 构造设备，用于Flutter场景
     * @param mac
     * @param modelId
     * @return
     */
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        // There is no initialization check and no callback. The device is built from MAC and model
        // id alone, without scan data.
        return new QNBleDevice().buildWithInfo(mac, modelId);
    }

    /**
     * 构造设备
     *
     * @param device         蓝牙设备
     * @param rssi           蓝牙广播信号值
     * @param scanRecord     蓝牙广播数据
     * @param resultCallback 结果回调
     * @return 设备对象
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        // Scan data is turned into a device only after initialization, and both the Bluetooth
        // device and the scan record must be present.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null result from buildWithScanRecord is treated as advertisement data the SDK does not
        // recognize.
        QNBleDevice bleDevice = new QNBleDevice().buildWithScanRecord(device, rssi, scanRecord);
        if (bleDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // On success no callback is made and lastStatus is left unchanged; only failures are
        // reported.
        return bleDevice;
    }

    /**
     * 构造广播秤设备
     *
     * @param device         蓝牙设备
     * @param rssi           蓝牙广播信号值
     * @param scanRecord     蓝牙广播数据
     * @param resultCallback 结果回调
     * @return 设备对象
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        // The callback is used without a null check. Scan bytes are parsed into a ScanRecord and
        // wrapped with the device and RSSI so the scale helpers can classify them.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The record is parsed before any check, so the scan bytes must be present.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        // The type is read before the validity test but used only once the result is known to be a
        // recognized, valid scale.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultUtils.isValidScanResult(scanResult)) {
            // Only types 120 and 121 make a broadcast device. Any other recognized type gives
            // ERROR_DEVICE_TYPE, and an unrecognized result gives ERROR_ILLEGAL_ARGUMENT.
            if (scaleType == 121 || scaleType == 120) {
                QNBleBroadcastDevice device1 = new QNBleBroadcastDevice();
                device1.buildData(appContext, scanResult);
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return device1;
            } else {
                // Recognized scales of another type are told apart from unusable data by
                // ERROR_DEVICE_TYPE.
                QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }

        } else {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 构造厨房秤设备
     *
     * @param device         蓝牙设备
     * @param rssi           蓝牙广播信号值
     * @param scanRecord     蓝牙广播数据
     * @param resultCallback 结果回调
     * @return 设备对象
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        // Same parsing and validity test as buildBroadcastDevice, but only types 123 and 101
        // produce a kitchen device.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultUtils.isValidScanResult(scanResult)) {
            // The two types differ only in the boolean given to buildData: false for 123 and true
            // for 101.
            if (scaleType == 123) {
                QNBleKitchenDevice device1 = new QNBleKitchenDevice();
                device1.buildData(scanResult, false);
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return device1;
            } else if (scaleType == 101) {
                // Type 101 builds with the flag true; otherwise it follows the same path as 123.
                QNBleKitchenDevice device1 = new QNBleKitchenDevice();
                device1.buildData(scanResult, true);
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return device1;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }

        } else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册WiFi双模设备
     *
     * @param device
     * @param callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // No initialization check is made. Type 140 devices are refused before the dual-mode test.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        // Only type 100 devices that support WiFi can be registered.
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A MAC already in the list is reported as OK at once, with no request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                try {
                    // The task sends the app id, MAC and model id and reports to the callback
                    // itself. It also receives the MAC list, which decides whether later calls
                    // skip the request.
                    new RegisterDeviceTask(this, callback, registeredMacs)
                            .execute(this.appId, device.getMac(), device.getModeId());
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        } else {
            // Devices that are neither type 140 nor WiFi-capable type 100 end here with
            // ERROR_DEVICE_TYPE.
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * 为双模秤设置用户信息和WiFi信息
     *
     * @param device            双模秤设备
     * @param qnUser            当前用户
     * @param notifyConfig      WiFi配置
     * @param wiFiResultCallback WiFi配置结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig notifyConfig, QNResultCallback wiFiResultCallback) {
        // A type 140 device is refused with ERROR_WIFI_PARAMS when notifyConfig.checkServerVail()
        // returns true. The device and config are used without null checks.
        if (device.getDeviceType() == 140 && notifyConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            wiFiResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + notifyConfig.getServeUrl());
            return;
        }
        // The device must support WiFi, and both the password and SSID checks must pass before any
        // connection starts.
        if (device.isSupportWifi()) {
            if (notifyConfig.checkPWDVail() && notifyConfig.checkSSIDVail()) {
                //参数正确，开启WiFi配网
                if (connectionReceiver == null) {
                    // The connection receiver exists only after initSdk, so its absence is
                    // reported as ERROR_NOT_INIT_SDK.
                    lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                    wiFiResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
                // The config is stored on the receiver, and the type 140 branch of connectDevice
                // reads it back through getWiFiConfig.
                connectionReceiver.setWiFiConfig(notifyConfig);
                // connectDevice reports to the same callback and builds a default user if qnUser
                // is null.
                connectDevice(device, qnUser, wiFiResultCallback);
            } else {
                CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                wiFiResultCallback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            wiFiResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * 设置日志监听
     *
     * @param logListener 日志监听
     */
    public void setLogListener(final QNLogListener logListener) {
        // A wrapper is installed even for a null listener; it then drops every log line.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                // The value 1 is handed to the log manager as the file-save setting.
                return 1;
            }

            @Override
            public void onExternalLog(String logDetail) {
                // The null check is made on every log line, since the captured listener is fixed
                // when this wrapper is created.
                if (logListener != null) {
                    logListener.onLog(logDetail);
                }
            }
        });
    }

    /**
     * 构建数据处理手柄
     * @param device            当前连接的设备
     * @param user              当前用户
     * @param delegate          解析回调，解析成功的数据回传
     * @param resultCallback    结果回调
     * @return          返回数据解析句柄
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback resultCallback) {
        // This validates like connectDevice but skips the Bluetooth environment check and starts
        // no service. Instead it returns a QNBleProtocolHandler that parses data the caller passes
        // in.
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Unlike connectDevice, a null user is refused rather than replaced with a default.
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The gender check comes from toBleUser returning null, before any shared state changes.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The data and scale receivers get the device and user. The connection receiver is left
        // alone because no connection service runs.
        currentDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }

        // The unit is written into the shared scale config, as in the connect methods.
        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(sdkConf == null ? 0 : sdkConf.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        //算法处理
        int algorithm = AlgorithmUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {//匹配算法失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // Same algorithm choice as connectDevice: 0 or 10 falls back to the device default, and a
        // valid selfhood overrides it.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            //设置自定义算法
            algorithm = user.getSelfhood();
        }
        bleScale.setAlgorithm(algorithm);

        bleScale.setMac(device.getMac());
        // Type 160 gets category 126, a WiFi-capable device 130, and all others 100; one-to-one
        // and broadcast categories are not used here.
        if (device.getDeviceType() == 160) {
            //身高体重一体机
            bleScale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            //默认为脂肪秤
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // The handler gets the scale settings, the user, the device, the delegate and the
        // application context.
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置广播的标题和广播数据
     *
     * @param title          广播的标题
     * @param content        广播的BODY
     * @param resultCallback 结果回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback resultCallback) {
        // The title and content are stored only when the SDK is initialized.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            // When not initialized, the stored lastStatus is reported as is, without assigning a
            // new value.
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        // Both strings are stored without validation.
        notifyTitle = title;
        notifyContent = content;
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 根据体重计算体质指标，亚洲地区使用单独的计算方式
     *
     * @param qnUser 当前计算指标的用户
     * @param areaTypeCode 地区类型
     * @param weight 计算体质指数的体重
     * @param measureTime 当前的时间
     * @return 当前配置不支持体质推算时返回null
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int areaTypeCode, double weight, Date measureTime) {
        // This works without a connection. It is available only when the cached init data allows
        // it and returns null otherwise.
        if(!InitCache.isSupportPhysique()){
            QNLogUtils.logAndWrite(TAG,"当前配置不支持体质推算");
            return null;
        }

        // A user whose gender toBleUser rejects gives null with no further report.
        BleUser user = qnUser.toBleUser(qnUser);
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        // Only weight and time come from the caller; the rest comes from the user's height, age,
        // gender and athlete type.
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        // The Asia area code selects 8 and any other code selects 1, passed as the first argument
        // of initWithAthlete.
        int modeId = areaTypeCode == QNAreaType.AreaTypeAsia.getCode() ? 8 :1;
        scaleData.initWithAthlete(modeId, user.getHeight(),user.calcAge(), user.getGender(), user.getAthleteType());
        // The computed BleScaleData is turned into a QNScaleData through
        // convertDataWithPhysiqueCalculation.
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * 校验加密数据并生成测量数据
     *
     * @param user
     * @param modeId
     * @param r50
     * @param r500
     * @param weight
     * @param heartRate
     * @param measureTime
     * @param hmac
     * @return 返回当前对象，NULL代表解析失败
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int r50, int r500, int heartRate, String hmac, Date measureTime) {
        // The hmac string is decoded to JSON, and its fields must match the arguments in a fixed
        // order: weight, time, model id, heart rate, then both resistances. A mismatch or a JSON
        // error logs and returns null, and only a full match builds data.
        QNScaleData scaleData = null;
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        // A null result from NewUtils.jiem ends the method before JSON parsing.
        String decodeStr = NewUtils.jiem(hmac);
        QNLogUtils.error("dataJson=", decodeStr);
        if (decodeStr == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        double resitance50 = r50;
        double resitance500 = r500;
        int h50;
        int h500;
        try {
            // getString, getDouble and getInt throw JSONException for missing required keys, which
            // the catch below turns into a null result.
            JSONObject jsonObject = new JSONObject(decodeStr);
            String modelId = jsonObject.getString("model_id");
            Double recordWeight = jsonObject.getDouble("weight");
            // measure_time may be a string or a number, and its runtime type decides how the
            // caller's time is formatted for the comparison.
            Object recordTime = jsonObject.get("measure_time");
            h50 = jsonObject.getInt("resistance_50");
            h500 = jsonObject.getInt("resistance_500");
            int heartRate_2 = jsonObject.getInt("heart_rate");
            String mac = "";
            // mac and category are optional and default to an empty string and 0.
            if(jsonObject.has("mac")){
                mac = jsonObject.getString("mac");
            }

            int category = 0;
            if(jsonObject.has("category")){
                category = jsonObject.getInt("category");
            }
            // The boxed weight is unboxed and compared for exact equality, so 60.0 against 60.01
            // fails.
            if (recordWeight == weight) {
                String time = "";
                // A string time is compared with the caller's time formatted as yyyy-MM-dd
                // HH:mm:ss in the default time zone. Otherwise whole seconds are used: 1234567 ms
                // becomes "1234".
                if (recordTime instanceof String) {
                    time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
                } else {
                    time = String.valueOf(measureTime.getTime() / 1000);
                }

                // The comparison ignores case; an empty stored time never matches either format.
                if (String.valueOf(recordTime).equalsIgnoreCase(time)) {
                    if (!TextUtils.isEmpty(modelId) && modelId.equals(modeId)) {
                        // Heart rate must match exactly.
                        if (heartRate_2 == heartRate) {
                            // Both sides are whole numbers, so a difference of at most 0.5 means
                            // the resistances must be equal.
                            if ((Math.abs(resitance50 - h50) <= 0.5) && (Math.abs(resitance500 - h500) <= 0.5)) {
                                scaleStoreData.setUser(user);
                                scaleStoreData.setWeight(weight);
                                // The stored resistances are derived from the inputs. r50 becomes
                                // 3×r500 − 1.5×r50, and r500 becomes 1.5×r50 − r500, each rounded
                                // half up. For example, r50=501 and r500=400 give 1200 − 751.5 =
                                // 448.5 → 449 and 751.5 − 400 = 351.5 → 352.
                                double r50_2 = resitance50 * 1.5;
                                // Building the BigDecimal from the string form rounds on the
                                // printed value, so 448.5 rounds to 449 under ROUND_HALF_UP.
                                scaleStoreData.setResistance50((new BigDecimal(String.valueOf(resitance500 * 3 - r50_2)).setScale(0, BigDecimal.ROUND_HALF_UP)).intValue());
                                scaleStoreData.setResistance500((new BigDecimal(String.valueOf(r50_2 - resitance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue()));
                                scaleStoreData.setHeartRate(heartRate);
                                scaleStoreData.setCategory(category);
                                // The device is rebuilt from the MAC in the JSON and the caller's
                                // model id, not from any connected device.
                                scaleStoreData.setBleDevice(new QNBleDevice().buildWithInfo(mac, modeId));
                                scaleData = scaleStoreData.generateScaleData();
                            } else {
                                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + r50 + ",hResistance_50=" + h50);
                                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + r500 + ",hResistance_500=" + h500);
                            }
                        } else {
                            QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + heartRate_2);
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + modelId + "modeId： " + modeId);
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + time + ",hMeaureTime=" + recordTime);
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "体重不一致," + "weight=" + weight + "," + "hWeight=" + recordWeight);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
        }
        // scaleData stays null unless every check passed.
        return scaleData;
    }

    /**
     * 获取当前系统的蓝牙状态
     *
     * @return 当前系统中蓝牙的状态
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // The return value is the QNBLEState ordinal, so callers depend on that enum's order.
        // Checks run in order: support, permission, adapter state.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // Any exception while getting the adapter or reading isEnabled is reported as Unknown.
        try {
            if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception e) {
            // Unknown is returned only from the catch, never for a working adapter.
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * va 秤更新测量项开关
     */
    public void setFatMeasurementSwitch(boolean isActiveSwitch, boolean isRealTimeSwitch, QNResultCallback callback) {
        // Only a current VA scale with a current user can take the switch change, and the service
        // must also accept it.
        if (currentUser != null && currentDevice != null && currentDevice.isVaScale()) {
            if (ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(isActiveSwitch, isRealTimeSwitch)) {
                CheckStatus status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        // Every other case, including a service refusal, is reported as ERROR_DEVICE_TYPE.
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 连接厨房秤
     *
     * @param kitchenDevice
     * @param callback
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {
        // Kitchen scales connect through ScaleFoodietManager and are tracked in kitchenDevice, so
        // currentDevice and its receivers are left alone.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //设置的receiver为null
        if (kitchenReceiver == null) {
            // The receiver comes from setKitchenDataListener, which must run first.
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) {
            return;
        }


        // The device is stored before the connection starts so that disconnectByMac can match its
        // MAC.
        this.kitchenDevice = kitchenDevice;
        kitchenReceiver.setDevice(kitchenDevice);

        // Only the MAC and category 101 are given to the connection manager.
        BleScale bleScale = new BleScale();
        bleScale.setMac(kitchenDevice.getMac());
        bleScale.setScaleCategory(101);

        // OK follows as soon as the manager has been asked to connect.
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 配置厨房秤
     *
     * @param config
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // The config goes to the KitchenConfigManager singleton unchecked, null included.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * wsp 双模恢复出厂设置
     *
     * @param callback
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // There is no device or initialization check. The result depends only on whether the WSP
        // service accepts the reset.
        if (ScaleWspBleService.reset(appContext)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 用户管理秤切换用户
     *
     * @param qnUser
     * @param resultCallback
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback resultCallback) {
        // Switching needs a current device. The new user is sent to the VA service only, and
        // currentUser and the receivers are not updated.
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // A user whose gender toBleUser rejects is refused before any algorithm work.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //算法处理
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // Same algorithm choice as the connect methods, using the current device's default for 0
        // or 10.
        if (algorithm == -1) {//匹配算法失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            //设置自定义算法
            algorithm = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + InitCache.fmf);

        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        // The chosen algorithm is converted with the user's athlete type, as in the connect paths.
        bleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        // Eight-electrode devices force 7 after the conversion, as the connect methods do.
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }

        // A false result from the VA service, for example when no VA connection exists, is
        // reported as ERROR_DEVICE_TYPE.
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleUser)) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 用户管理秤删除用户
     *
     * @param indexList
     * @param resultCallback
     */
    public void deleteScaleUsers(List<Integer> indexList, QNResultCallback resultCallback) {
        // Deletion is sent by the current device's scale category. Categories outside the handled
        // ones, or no device at all, report ERROR_DEVICE_TYPE.
        boolean isOk = false;
        if (currentDevice != null) {
            // The device's own category is read, not the category a connect method put on the
            // BleScale.
            switch (currentDevice.getScaleCategory()) {
                // Categories 128 and 129 go to the VA service.
                case 128:
                case 129:
                    isOk = ScaleVAManagerService.getInstance(appContext).deleteUser(indexList);
                    break;
                // Category 131 goes to the WSP service.
                case 131:
                    isOk = ScaleWspBleService.deleteUser(appContext, indexList);
                    break;
                // Category 132 goes to ScaleNewWspService.
                case 132:
                    isOk = ScaleNewWspService.deleteUser(appContext, indexList);
                    break;
            }
        }
        // isOk is true only when the chosen service accepted the list.
        if (isOk) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 更新用户管理秤的识别体重
     */
    public void updateUserScaleIdentifyWeight(double tempWeight, QNResultCallback resultCallback) {
        // Only a current user is required. The VA service decides whether the weight is accepted.
        if (currentUser != null) {
            if (ScaleVAManagerService.getInstance(appContext).identifyWeight(tempWeight)) {
                CheckStatus status = CheckStatus.OK;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        resultCallback.onResult(status.getCode(), status.getMsg());
    }

    private void disconnectByMac(String mac, QNResultCallback resultCallback) {
        // Kitchen scale MACs are checked first. A match stops the kitchen manager and clears
        // kitchenDevice at once, while currentDevice stays set.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            kitchenDevice = null;
        } else {
            // With no current device there is nothing to stop, so OK is reported at once, with no
            // delay.
            if (currentDevice == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // The comparison is exact, including case, so a MAC in a different case counts as
            // another device.
            if (!mac.equals(currentDevice.getMac())) {
                //params error
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }

            // The stop calls mirror the starts in connectDevice. Type 120 without one-to-one stops
            // the broadcast service, 140 the va or wsp service, and 160 the height service.
            // One-to-one 140 and 160 devices, which connectDevice started on the broadcast
            // service, stop that service too. Everything else stops the normal, broadcast and
            // kitchen connections together, which also covers the other one-to-one devices.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                //停止蓝牙广播秤服务
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
                if (currentDevice.isVaScale()) {
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                } else {
                    ScaleWspBleService.stop(appContext);
                }
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else {
                ScaleBleService.stop(appContext);

                //停止蓝牙广播秤服务
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }

        // Every path that stopped something reaches this point, including the kitchen path.
        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        //延迟200ms后回调断开结果
        handler.postDelayed(new Runnable() {
            // The Runnable runs on the handler's looper about 200 ms after the stop calls.
            @Override
            public void run() {
                // currentDevice is cleared only when this runs, and only when it is the device
                // being disconnected.
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                // Once it runs, the result is always OK; a failed stop is not reported here.
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 校验appId和包名并回调结果
     */
    private void verifyPackageAndFinish(QNResultCallback callback) {
        // sdkInitialized becomes true only here. checkAppIdAndPackage clears it first, so other
        // methods see an uninitialized SDK until it passes.
        checkAppIdAndPackage(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // Each successful verification resets the scan settings to the builder defaults.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());

            // The flag is set before the callback, so code run from the callback can already use
            // the SDK.
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 校验appid 和 包名
     *
     * @param uploadId 用户上传的id
     */
    private void checkAppIdAndPackage(String uploadId) {
        // The flag is cleared before checking, so a failed re-initialization leaves the SDK
        // unusable.
        sdkInitialized = false;
        String appId = InitCache.appId;
        // The check is case-sensitive against InitCache.appId, unlike the case-insensitive test in
        // decodeFileData.
        if (uploadId == null || !uploadId.equals(appId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        // An empty list means the file limited no packages.
        if (allowedPackages.isEmpty()) {
            //无需包名校验
            lastStatus = CheckStatus.OK;
            return;
        }

        // Each entry must equal the package name exactly. Entries are split on commas without
        // trimming, so "a, b" yields " b", which never matches.
        String curPackages = appContext.getPackageName();
        for (String p : allowedPackages) {
            if (p.equals(curPackages)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }

        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }


    /**
     * 检验蓝牙环境，是否支持
     *
     * @param resultCallback 检测结果返回
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback resultCallback) {
        //判断手机蓝牙
        if (!BleUtils.isSupportBLE(appContext)) {
            // Checks run in order: BLE support, adapter enabled, then location permission unless
            // it is skipped. Only the first failure is reported.
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        // Bluetooth turned off is reported as ERROR_BLUETOOTH_CLOSED.
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        //判断地址权限
        QNConfig sdkConf = QNConfigManager.getInstance().getConfig();
        // A missing config means location is checked unless the SDK rule below applies.
        boolean notCheckGps = sdkConf != null && sdkConf.isNotCheckGPS();
        if (appContext.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
            //如果版本是30以上，就不检查GPS
            notCheckGps = true;
        }
        // When location is checked, a missing permission blocks the call, while location services
        // being off only logs.
        if (!notCheckGps) {
            //没有权限
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            //没有开启定位
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * InitTask carries the file path to loadFileAndInit. Any remote fetch and the callbacks it
     * triggers run inside decodeInBackground, on whatever thread WeakRefAsyncTask uses for that
     * step.
     */
    private static class InitTask extends WeakRefAsyncTask<QNBleApi, String, Void, Void> {

            public InitTask(QNBleApi bleApi) {
                super(bleApi);
            }

            @Override
            protected void onPreExecute(QNBleApi api) {
            }

            @Override
            protected Void decodeInBackground(QNBleApi api, String... strings) {
                // Only the first argument is used.
                String filePath = strings[0];
                // With an empty path or an already cleared callback, the task returns without
                // invoking any callback.
                if (TextUtils.isEmpty(filePath) || api.initCallback == null) {
                    QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
                    return null;
                }

                // false marks the data as not coming from the local cache, which allows the online
                // check in decodeFileData.
                api.loadFileAndInit(strings[0], false, api.initCallback);
                return null;
            }

            @Override
            protected void onFileLoaded(QNBleApi api, Void aVoid) {
                // The callback is dropped after loading, so the singleton holds it no longer than
                // the task.
                api.initCallback = null;
            }
    }

    private void loadFileAndInit(@NonNull String  firstDataFile, boolean isLocal, QNResultCallback resultCallback) {
            // A path that InitUtils.isFileValid rejects gives ERROR_FIRST_DATA_FILE_URI before any
            // read.
            if (!InitUtils.isFileValid(appContext, firstDataFile)) {
                QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFile);
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // Line breaks are stripped and the text trimmed before decoding, as in the
            // content-based initSdk.
            String jsonData = InitUtils.readFile(appContext, firstDataFile);
            String initData = jsonData.replaceAll("\\n", "").trim();
            QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + initData + "；isLocal：" + isLocal);
            if (jsonData == null) {
                QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // A file that holds only whitespace or line breaks gives ERROR_FIRST_DATA_FILE_URI.
            if (initData.isEmpty()) {
                QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            //解码获得 appid
            decodeFileData(initData, isLocal, resultCallback);
    }

    /**
     * 解析文件的数据
     *
     * @param initData 解析前的文件数据
     */
    private void decodeFileData(String initData, boolean hasLocalCache, QNResultCallback resultCallback) {
        // The decoded text must parse into FileData. hasLocalCache decides whether the cached copy
        // can override it and whether a remote check is needed.
        String decodeStr = NewUtils.jiem(initData);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + decodeStr);
        FileData fileData = FileDataParser.parse(decodeStr);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeStr);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);

        // Cached data counts only when it is not older than the cache and has the same app id.
        if (hasLocalCache) {
            // If the cached timestamp is newer, or the cached app id differs, the current cache is
            // verified instead. For example, a cached timestamp of 200 against a file at 100 keeps
            // the cache.
            if (InitCache.updateTimeStamp > fileData.getUpdateTimeStamp() || !InitCache.appId.equals(fileData.getAppId())) {
                //本地缓存的初始化文件，状态异常
                verifyPackageAndFinish(resultCallback);
                return;
            }
        }
        // The comparison ignores case, so "ABC" and "abc" match here.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Same substring test on the package list as the content-based initSdk.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //保存解析的数据
        boolean needConnectWeb = false;
        // The file is saved before verification because checkAppIdAndPackage reads
        // InitCache.appId.
        InitCache.save(fileData);
        // Only data that is not from the local cache and has server type 0 triggers the online
        // check.
        if (fileData.getServerType() == 0 && !hasLocalCache) {
            //服务类型为0且不是本地缓存数据时需要联网校验
            needConnectWeb = true;
        }
        // The list is rebuilt from this file alone, so entries from an earlier file do not remain.
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            allowedPackages.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        // Online mode verifies from the file first, so sdkInitialized can already be true before
        // the fetch. The fetch then ends in loadFileAndInit or verifyPackageAndFinish, each of
        // which reports to the same callback.
        if (needConnectWeb) {
            //进行联网请求
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            verifyPackageAndFinish(resultCallback);
            fetchRemoteFileData(appId, resultCallback);
        } else {
            verifyPackageAndFinish(resultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 请求远程文件的数据
     *
     * @param appId appId
     */
    private void fetchRemoteFileData(String appId, QNResultCallback resultCallback) {
        // The window is 1000×60×30 = 1,800,000 ms, per app id. A success 10 minutes ago (600,000
        // ms) reloads the saved file instead of requesting.
        if (System.currentTimeMillis() - cacheStore.getLong(appId, 0L) < 1000 * 60 * 30) {
            //30分钟内已请求成功过，不再重复请求
            loadFileAndInit(InitUtils.getLocalFilePath(appContext), true, resultCallback);
            return;
        }


        try {
            // The raw response is kept for saving; only the decoded copy is parsed as JSON.
            String response = ConfigRequester.request(appId);
            String result = NewUtils.jiem(response);
            QNLogUtils.logAndWrite(TAG, "请求结果:", result);
            JSONObject jsonObject = new JSONObject(result);

            // A missing code key throws and falls through to the local-file fallback in the catch.
            String code = jsonObject.getString("code");
            // Code "50000" ends initialization with ERROR_INVALIDATE_APP_ID, with no fallback.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // Code "20001" is turned into an exception so that the catch's local-file fallback
            // handles it.
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The timestamp is recorded before the file is saved, so even a failed save starts the
            // 30-minute window.
            cacheStore.putLong(appId, System.currentTimeMillis());

            // The saved raw response is read back through loadFileAndInit with isLocal true, which
            // decodes it again and skips another online check.
            if (InitUtils.saveLocalFile(appContext, response)) {
                loadFileAndInit(InitUtils.getLocalFilePath(appContext), true, resultCallback);
            } else {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // After any failure, a saved file from an earlier success is used when one exists.
            if (InitUtils.hasLocalFile(appContext)) {
                //本地已有配置数据时使用本地数据
                loadFileAndInit(InitUtils.getLocalFilePath(appContext), true, resultCallback);
                return;
            }
            // With no saved file, verification runs on whatever the cache already holds.
            QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
            verifyPackageAndFinish(resultCallback);
        }
    }

    /**
     * 配置增强广播
     *
     * @param sdkConfig config
     */
    private void startEnhancedBroadcast(QNConfig sdkConfig) {
        // Advertising needs API 21 or above, and success or failure is ignored by the empty
        // callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            QNAdvertiseManager manger = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            // A fixed address string and "0000" are advertised with the configured unit, converted
            // by UnitTransform.bleToBroadcast.
            manger.advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(sdkConfig.getUnit()));
        }
    }

    /**
     * 停止增强广播
     */
    private void stopEnhancedBroadcast() {
        //Android 5.0 及以上才支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager manger = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            // Advertising is stopped through the manager obtained with a new, empty callback.
            manger.stop(appContext);
        }
    }

    /**
     * 构造函数
     *
     * @param context 上下文对象，为了绑定在Application Context上
     */
    private QNBleApi(Context context) {
        // The constructor runs once per process through InstanceHolder, with the application
        // context taken from whatever context came first.
        appContext = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        cacheStore = StoreCache.getInstance(context.getApplicationContext());
        // A default config is installed so getConfig and the connect paths normally find one.
        QNConfigManager.getInstance().setConfig(new QNConfig());
    }

    private void registerConnectionReceivers() {
        // Every initSdk call replaces these receivers with a newly registered pair.
        if (connectionReceiver != null) {
            // The old receiver is unregistered before the new one is made, so events are not
            // delivered twice. Listeners and WiFi settings on the old receiver are not carried
            // over.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = new BleConnectionChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The six actions cover connection state, errors, service discovery, the start of
        // interaction, device ready and connection timeout.
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);

        // The state receiver is replaced the same way on the real context, and the new one is
        // created without a listener.
        if (bluetoothStateReceiver != null) {
            appContext.unregisterReceiver(bluetoothStateReceiver);
        }
        bluetoothStateReceiver = new BleStateReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bluetoothStateReceiver, intentFilter2);
    }

    /**
     * 注册数据Receiver
     */
    private void registerDataReceivers() {
        // The current dataReceiver field is registered, so setDataListener assigns it before
        // calling here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");

        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        //历史数据
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        //电量
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");

        //测量身高失败
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // Connection state is included with real-time weight, real-time data, stored data, battery
        // and height-failure actions so the listener can relate data to the link.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, filter);
    }

    /**
     * 秤事件Receiver
     */
    private void registerScaleReceivers() {
        // The scaleReceiver field is registered, so setDataListener assigns it first.
        IntentFilter scaleFilter = new IntentFilter();
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        // The actions cover user registration, deletion, visits, user-info sync, bow location and
        // serial number, reset, identify-weight and scale-config results.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * 单例类的持有者
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        /**
         * The single instance holds only the application context, which lives as long as the
         * process.
         */
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            // The instance is created on the first call and reused afterwards.
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * The handler only runs Runnables passed to postDelayed, and those bypass handleMessage. Its
     * handleMessage returns early when the context is gone and otherwise does nothing.
     */
    private static class ContextHandler extends Handler {
        /**
         * A weak reference, so the handler itself does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected context simply makes the method return.
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }
}
