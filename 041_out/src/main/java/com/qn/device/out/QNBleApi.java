/*
 * Serves as the SDK's single entry point. It validates an encrypted configuration against the
 * caller's app ID and package name, and then allows scanning, connecting, disconnecting and the
 * build helpers, many of which check the static sdkInitialized flag that only that validation
 * sets. Initialisation reads the file on InitFileTask, decrypts and parses it, may refresh it from
 * a server at most every 30 minutes, and reports through the caller's QNResultCallback, sometimes
 * twice. Listeners are bridged through LocalBroadcastManager receivers that share currentDevice
 * and currentUser, so setDataListener must come before connectDevice. Most outcomes are written
 * into the shared static checkStatus before being reported.
 */
package com.qn.device.out;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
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
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.config.ConfigManager;
import com.qn.device.config.UnitConverter;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.model.FileData;
import com.qn.device.receiver.BleStateReceiver;
import com.qn.device.receiver.ConnectionStateReceiver;
import com.qn.device.receiver.DeviceDiscoveryReceiver;
import com.qn.device.util.AlgorithmUtils;
import com.qn.device.util.BaseAsyncTask;
import com.qn.device.util.ConfigRequester;
import com.qn.device.util.DateUtils;
import com.qn.device.util.FileDataCache;
import com.qn.device.util.FileDataParser;
import com.qn.device.util.FileUtils;
import com.qn.device.util.LocationUtils;
import com.qn.device.util.ModelValidator;
import com.qn.device.util.PreferenceStore;
import com.qn.device.util.WeightConverter;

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

/***
 * 工 程: QNSDK
 * 包 名：com.qn.device.out
 * 功能说明：QN蓝牙SDK初始化入口类
 */
public class QNBleApi implements QNUnit {
    /**
     * Scan identifier passed to BleScanService.startScan; both scans started by this class use it.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    @SuppressLint("StaticFieldLeak")
    private static QNBleApi instance;
    @SuppressLint("StaticFieldLeak")
    private Context appContext;
    /**
     * Used only to delay the disconnect result. The no-argument Handler constructor binds it to
     * the Looper of the thread that first calls getInstance, so that thread must have a Looper.
     */
    private WeakContextHandler handler;
    /**
     * Checked by many public methods before they do anything. checkAppIdAndPackage clears it, and
     * only checkPackageAndNotify sets it to true after an OK validation.
     */
    static boolean sdkInitialized;
    /**
     * Last result, shared by all calls. Each check overwrites it before reporting.
     * setNotificationInfo reports whatever value it currently holds.
     */
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Allowed package names, split by decodeFileData from the config's comma-separated list. An
     * empty list lets checkAppIdAndPackage accept any package. Entries are compared whole and
     * untrimmed, so the list "a, b" yields the second entry " b".
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * App ID from the latest initSdk call. It is stored before the file is decoded because
     * decodeFileData compares the file's app ID against it.
     */
    private String appId;
    /**
     * Callback of the pending path- or URI-based initSdk. InitFileTask reads it in doInBackground
     * and clears it in onPostExecute.
     */
    private QNResultCallback resultCallback;
    /**
     * WiFi provisioning data last built by connectWspDevice and attached to the BleScale that it
     * starts.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Receiver for scan broadcasts. It is non-null only while a discovery listener is set, and
     * startBleDeviceDiscovery refuses to scan without it.
     */
    private DeviceDiscoveryReceiver discoveryReceiver;
    /**
     * Last discovery listener. stopBleDeviceDiscovery calls onStopScan on it directly for some
     * device types. Setting a null listener leaves this field unchanged.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Created once by registerConnectionReceivers during initSdk. The connect methods give it the
     * device, and setBleConnectionChangeListener gives it the listener.
     */
    private ConnectionStateReceiver connectionReceiver;
    /**
     * Receiver for adapter on/off changes, registered on the application context because
     * ACTION_STATE_CHANGED is a system broadcast, not a local one.
     */
    private BleStateReceiver bluetoothStateReceiver;
    /**
     * The data and event receivers are created together by setDataListener and dropped together
     * when it gets null. While either is null, the connect methods and buildProtocolHandler fail
     * with ERROR_MISS_DATA_LISTENER.
     */
    private ScaleDataReceiver dataReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Device of the latest connect or buildProtocolHandler call. Disconnects are matched against
     * its MAC, and the service to stop is chosen by its type.
     */
    private QNBleDevice currentDevice;
    /**
     * User of the latest connection, handed to the receivers that setDataListener creates later.
     */
    private QNUser currentUser;
    /**
     * MACs handed to RegisterDeviceTask. For a MAC already in the list, registerWiFiBleDevice
     * reports OK at once without sending a request.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Notification title and content, stored by setNotificationInfo.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * Preference store holding, per app ID, the time in milliseconds of the last successful server
     * config fetch. fetchConfigFromServer uses it to throttle requests.
     */
    private PreferenceStore cacheStore;

    /**
     * Keeps only application-context references. It installs a fresh default QNConfig in
     * ConfigManager, replacing any config set earlier in the process.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        handler = new WeakContextHandler(context.getApplicationContext());
        cacheStore = PreferenceStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Creates the singleton only when none exists, so contexts passed on later calls are ignored.
     */
    private static void init(Context appContext) {
        if (null == instance) {
            instance = new QNBleApi(appContext);
        }
    }

    /**
     * Returns the process-wide instance, creating it on first use from the application context of
     * the given context.
     */
    public static QNBleApi getInstance(Context appContext) {
        init(appContext.getApplicationContext());
        return instance;
    }

    /* 注册设备连接监听 */
    private void registerConnectionReceivers() {
        if (connectionReceiver == null) {
            connectionReceiver =
                    new ConnectionStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            filter.addAction("com.dravanex.ble.DEVICE_READY");
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext)
                    .registerReceiver(connectionReceiver, filter);
        }
        // The adapter receiver starts without a listener; only setBleStateListener attaches one.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            IntentFilter blueToothConnectFilter = new IntentFilter();
            blueToothConnectFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, blueToothConnectFilter);
        }
    }

    /* 注册秤数据监听 */
    private void registerDataReceivers() {
        // Registers whatever dataReceiver currently holds, so setDataListener must assign it
        // first. Connection-state broadcasts are included so the receiver also sees connects and
        // disconnects.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, filter);
    }

    /* 注册秤事件监听 */
    private void registerScaleReceivers() {
        // Registers the current scaleEventReceiver, so it must be assigned first, as
        // setDataListener does. The filter also includes connection-state broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, filter);
    }

    /**
     * 初始化SDK--需要本地配置文件路径
     *
     * @param appId 客户ID
     * @param firstDataFile 配置文件
     * @param callback 初始化结果回调 不允许null
     */
    public void initSdk(
            @NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Path-based initialisation. It validates the arguments and BLE support synchronously and
        // reports any failure at once, then passes the path to InitFileTask, whose doInBackground
        // reports the final result through the same callback. A null callback is only logged, so
        // the caller hears nothing.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--firstDataFile为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // BLE support is checked before appId is stored, so an unsupported phone leaves the
        // previous appId in place.
        if (!BleUtils.isSupportBLE(appContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored before the task starts because decodeFileData compares the file's app ID against
        // this field.
        this.appId = appId;
        try {
            // The task reads the callback from this field, not from a parameter, so the field must
            // be set before execute.
            this.resultCallback = callback;
            new InitFileTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "读取文件数据异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        // Runs even when starting the task failed or validation later fails, so the connection
        // receiver exists after any initSdk that passed the argument checks. connectDeviceSetWiFi
        // treats a missing receiver as not initialised.
        registerConnectionReceivers();
    }

    /**
     * Reads the file at the path, strips line feeds and outer whitespace, and passes the text to
     * decodeFileData. A missing or empty file reports ERROR_FIRST_DATA_FILE_URI. isCoverd becomes
     * decodeFileData's isLost: false for the caller's file and true for the saved server copy.
     */
    private void decodeFirstDataFile(@NonNull String firstDataFilePath, boolean isCoverd,
            QNResultCallback callback) {
        if (FileUtils.isFileExists(appContext, firstDataFilePath)) {
            // The pattern removes every line feed, and trim then drops leading and trailing
            // whitespace, including a final carriage return.
            String dataJson =
                    FileUtils.readFile(appContext, firstDataFilePath)
                            .replaceAll("\\n", "")
                            .trim();
            QNLogUtils.log(
                    "QNBleApi-qnsdk-2.3.10",
                    "initSdk--初始化文件读取数据:" + dataJson + "；isLocal：" + isCoverd);
            if (dataJson == null) {
                QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "initSdk--初始化文件地址错误");
                checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            } else if (dataJson.isEmpty()) {
                QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "initSdk--初始化文件读取数据异常,数据为空");
                checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            } else {
                decodeFileData(dataJson, isCoverd, callback);
            }
        } else {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /** 初始化SDK--需要本地配置文件路径 */
    public void initSdk(
            @NonNull String appId, @NonNull URI firstDataFileURI, @NonNull QNResultCallback callback) {
        // URI variant of the path-based initSdk. It turns the URI into an absolute file path and
        // otherwise behaves the same, including the asynchronous result.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (firstDataFileURI == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute,
            // hierarchical file URI. The catch reports that as ERROR_ILLEGAL_ARGUMENT.
            File dataFile = new File(firstDataFileURI);
            String path = dataFile.getAbsolutePath();
            this.resultCallback = callback;
            new InitFileTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "uri异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK--使用文件内容
     *
     * @param appId 客户ID
     * @param fileContent 配置文件内容
     * @param callback 初始化结果回调 不允许null
     */
    public void initSdk(
            String appId, String fileContent, boolean isCoverd, QNResultCallback callback) {
        // Content-based initialisation that decrypts and validates on the calling thread, so the
        // result arrives before the method returns. It skips decodeFileData: isCoverd is unused,
        // no server refresh happens, and packageNames is not rebuilt. checkPackageAndNotify
        // therefore sees whatever an earlier decodeFileData left, which is an empty list if none
        // ran.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "initSdk--fileContent为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = callback;
        // Line feeds and outer whitespace are removed before decryption, as for file contents.
        String fileData = EncryptUtils.decrypt(fileContent.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "decodeFileData：" + fileData);
        FileData data = FileDataParser.parse(fileData);
        if (data == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "decodeFileData--解析出来的数据异常：" + fileData);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Case-insensitive match, and a file without an app ID fails here. checkAppIdAndPackage
        // later compares with equals against FileDataCache.appId, where case does matter.
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The running package is searched as a substring of the raw list string. For example,
        // "com.a.b" passes against a list holding only "com.a.bc". An empty list skips the check.
        if (!TextUtils.isEmpty(data.getPackageNames())
                && !data.getPackageNames().contains(appContext.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "decodeFileData--包名异常：");
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The parsed data must be saved before checkPackageAndNotify, which reads the app ID back
        // from FileDataCache.
        FileDataCache.save(data);
        checkPackageAndNotify(callback);
        // In this variant the receivers are registered only after every check passes, unlike the
        // path variants.
        registerConnectionReceivers();
    }

    /**
     * Decrypts and parses config text, checks the app ID and package, saves the data to
     * FileDataCache and rebuilds packageNames, then reports through checkPackageAndNotify. In
     * online mode it also starts a server refresh. isLost marks text that comes from the saved
     * server copy.
     */
    private void decodeFileData(String fileContent, boolean isLost, QNResultCallback callback) {
        String fileData = EncryptUtils.decrypt(fileContent);
        QNLogUtils.companyLog("QNBleApi-qnsdk-2.3.10", "decodeFileData：" + fileData);
        FileData data = FileDataParser.parse(fileData);
        if (data == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "decodeFileData--解析出来的数据异常：" + fileData);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdk-2.3.10", "decodeFileData--fileData：" + data);
        // For the saved server copy, if the cached version is newer or the cached app ID differs,
        // the cached data is kept and only the check is rerun. Example: cached version 5 and file
        // version 3 give 5 > 3, so version 3 is neither validated nor saved.
        if (isLost
                && (FileDataCache.version > data.getVersion()
                || !FileDataCache.appId.equals(data.getAppId()))) {
            checkPackageAndNotify(callback);
            return;
        }
        if (!appId.equalsIgnoreCase(data.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(data.getPackageNames())
                && !data.getPackageNames().contains(appContext.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        FileDataCache.save(data);
        // Only a caller-supplied file with check type 0 goes online. Text from the saved copy
        // never does, which ends the recursion through fetchConfigFromServer.
        boolean isOnline = data.getCheckType() == 0 && !isLost;
        packageNames.clear();
        if (!TextUtils.isEmpty(data.getPackageNames())) {
            String[] keys = data.getPackageNames().split(",");
            packageNames.addAll(Arrays.asList(keys));
        }
        // In online mode the callback fires twice: once now from checkPackageAndNotify, and again
        // when the refresh finishes, throttles or fails. Callers must handle repeated results.
        if (isOnline) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            checkPackageAndNotify(callback);
            fetchConfigFromServer(appId, callback);
        } else {
            checkPackageAndNotify(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs the app-ID and package check, stores the verdict in sdkInitialized and reports
     * checkStatus. On success it also resets ScanConfigManager to a default ScanConfig. A null
     * callback is allowed and skipped.
     */
    private void checkPackageAndNotify(QNResultCallback callback) {
        checkAppIdAndPackage(appId);
        if (!checkStatus.equals(CheckStatus.OK)) {
            sdkInitialized = false;
            if (callback != null) callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "包名校验失败：" + checkStatus.getMsg());
        } else {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "包名校验成功");
        }
    }

    /**
     * Refreshes the config from the server at most once every 30 minutes per app ID: 30 * 60 *
     * 1000 = 1,800,000 ms. A fetch 10 minutes ago gives 600,000 < 1,800,000, so the saved local
     * file is decoded instead. A stored time of 0 means the first call always sends a request. The
     * request runs on the calling thread, which from initSdk is InitFileTask's doInBackground.
     */
    private void fetchConfigFromServer(String appId, QNResultCallback callback) {
        long oldTime = cacheStore.getLong(appId, 0L);
        long now = System.currentTimeMillis();
        long interval = 30 * 60 * 1000;
        if (now - oldTime < interval) {
            decodeFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);
            return;
        }
        try {
            String encryptedData = ConfigRequester.request(appId);
            String data = EncryptUtils.decrypt(encryptedData);
            QNLogUtils.companyLog("QNBleApi-qnsdk-2.3.10", "请求结果:", data);
            JSONObject dataObject = new JSONObject(data);
            String code = dataObject.getString("code");
            // Code 50000 rejects the app ID. Code 20001 is thrown into the catch so the saved copy
            // is used instead. Any other code is treated as success.
            if (code.equalsIgnoreCase("50000")) {
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                // The time is stored before the write, so a failed write still suppresses new
                // requests for 30 minutes; the catch then falls back to any earlier saved copy.
                cacheStore.putLong(appId, System.currentTimeMillis());
                if (!FileUtils.writeLocalFile(appContext, encryptedData)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                } else {
                    // Decoding the saved copy with isCoverd true reaches decodeFileData with
                    // isLost true, which never goes online again.
                    decodeFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "请求异常" + e.getLocalizedMessage());
            // With no saved copy, validation falls back to the data already cached from the
            // caller's file.
            if (!FileUtils.hasLocalFile(appContext)) {
                QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageAndNotify(callback);
            } else {
                decodeFirstDataFile(FileUtils.getLocalFilePath(appContext), true, callback);
            }
        }
    }

    /**
     * Sets checkStatus to OK when appId equals FileDataCache.appId and either packageNames is
     * empty or holds the running package exactly. Otherwise it sets ERROR_PACKAGE_NAME or
     * ERROR_INVALIDATE_APP_ID. It never sets sdkInitialized to true; that is left to
     * checkPackageAndNotify.
     */
    private void checkAppIdAndPackage(String appId) {
        // Cleared first so that a failed recheck leaves the SDK unusable, even if an earlier check
        // had passed.
        sdkInitialized = false;
        String localAppId = FileDataCache.appId;
        if (appId != null && appId.equals(localAppId)) {
            // An empty package list accepts any package.
            if (packageNames.isEmpty()) {
                checkStatus = CheckStatus.OK;
                return;
            }
            String packageName = appContext.getPackageName();
            for (String appName : packageNames) {
                if (appName.equals(packageName)) {
                    checkStatus = CheckStatus.OK;
                    return;
                }
            }
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * 开始扫描蓝牙体脂秤
     *
     * @param callback 扫描情况回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Starts a BLE scan after checking, in order: the callback, initialisation, the discovery
        // listener, then Bluetooth and location. Each failure reports its own status and returns.
        // Found devices arrive through discoveryReceiver, not through this callback.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBluetoothAndLocation(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // With enhanced broadcast on, advertising starts before the scan.
        boolean mNotCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (null != config) {
            mNotCheckGPS = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                startAdvertise(config);
            }
        }
        // When notCheckGPS is set, the overload carrying that flag is used so the scan service
        // skips the location check.
        if (mNotCheckGPS) {
            BleScanService.startScan(appContext, SCAN_ID, mNotCheckGPS);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK here only means the scan service was asked to start.
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * Advertises with the configured unit converted by UnitTransform.bleToBroadcast. Below API
     * level 21 nothing happens. The status callbacks are empty, so whether advertising began is
     * not reported.
     */
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "发送增强广播");
            QNAdvertiseManager
                    .getInstance(
                            new AdvertiseStatusCallback() {
                                @Override
                                public void onStartSuccess() {
                                }

                                @Override
                                public void onStartFailure() {
                                }
                            })
                    .advertise(
                            appContext,
                            "00:00:00:00:00:00",
                            "0000",
                            UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Stops advertising, under the same API 21 guard as startAdvertise.
     */
    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager
                    .getInstance(
                            new AdvertiseStatusCallback() {
                                @Override
                                public void onStartSuccess() {
                                }

                                @Override
                                public void onStartFailure() {
                                }
                            })
                    .stop(appContext);
        }
    }

    /**
     * Returns false after reporting the first failing precondition: BLE support, then Bluetooth
     * enabled, then location permission unless notCheckGPS is set. Callers just return on false.
     * Location services being off is only logged and does not fail the check.
     */
    private boolean checkBluetoothAndLocation(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        boolean mNotCheckGPS = false;
        if (null != config) {
            mNotCheckGPS = config.isNotCheckGPS();
        }
        if (!mNotCheckGPS) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /** 设置蓝牙扫描设备监听 */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops the scan, then unregisters and drops the receiver but keeps
        // discoveryListener. startBleDeviceDiscovery then fails with ERROR_MISS_DISCOVERY_LISTENER
        // because the receiver is null.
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
            QNLogUtils.logAndWrite(
                    "QNBleApi-qnsdk-2.3.10",
                    "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // Replacing a listener unregisters the old receiver without stopping the scan, so a
            // running scan continues into the new receiver.
            if (discoveryReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            discoveryListener = listener;
            // The new receiver gets the handler and the application context along with the
            // listener.
            discoveryReceiver = new DeviceDiscoveryReceiver(listener, handler, appContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_device_appear");
            filter.addAction("action_start_scan");
            filter.addAction("action_stop_scan");
            filter.addAction("action_scan_fail");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, filter);
            QNLogUtils.logAndWrite(
                    "QNBleApi-qnsdk-2.3.10", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }

    /** 停止蓝牙扫描设备 */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Stops advertising if enhanced broadcast is on. Reports OK.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (null != config) {
            if (config.isEnhanceBleBroadcast()) {
                stopAdvertise();
            }
        }
        // Unless a device of type 124, 121, 120 or 123 is set, the scan is stopped through the
        // receiver.
        if (currentDevice == null || discoveryListener == null
                || !(currentDevice.getDeviceType() == 124
                        || currentDevice.getDeviceType() == 121
                        || currentDevice.getDeviceType() == 120
                        || currentDevice.getDeviceType() == 123)) {
            // With no receiver there is nothing to stop, yet OK is still reported below.
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "stopBleDeviceDiscovery--停止蓝牙扫描");
            }
            if (callback == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "stopBleDeviceDiscovery--callback==null");
            } else {
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        } else {
            // With a device of type 124, 121, 120 or 123 set, the scan is not stopped here; only
            // onStopScan and the callback are given.
            discoveryListener.onStopScan();
            if (callback != null) {
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }
    }

    /**
     * 连接设备
     *
     * @param device 设备信息
     * @param qnUser 用户信息
     * @param callback 连接结果回调
     */
    public void connectDevice(
            @NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        // Connects a scale. It validates the inputs and listeners, builds a BleUser, records the
        // device and user here and on the receivers, picks an algorithm and scale category, then
        // starts the service matching the device type. OK means only that the service was started;
        // connection progress arrives through the connection receiver.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice还未初始化就调用了此方法");
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--" + checkStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Without a user, a default one is built: height 170, male, born 30 years before now, and
        // no athlete mode, shape, goal, clothes weight, index or secret.
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--qnUser==null,构建默认user");
            QNUser user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser =
                    user.build(
                            "123456789",
                            170,
                            "male",
                            calendar.getTime(),
                            0,
                            UserShape.SHAPE_NONE,
                            UserGoal.GOAL_NONE,
                            0.0,
                            0,
                            0,
                            null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "构建用户:" + qnUser);
        }
        // Both receivers come from setDataListener, which must therefore be called before
        // connecting.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "connectDevice--mScaleEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!checkBluetoothAndLocation(callback)) {
            return;
        }
        // toBleUser returns null for an unusable gender, reported as ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The device and user are recorded before the algorithm and device-type checks, so a
        // connect that fails below still leaves them as current.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.setDevice(device);
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unitValue = 0;
        if (config != null) {
            unitValue = config.getUnit();
        }
        // The unit goes into the global ScaleConfigManager, replacing the config of any earlier
        // connection.
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toScaleUnit(unitValue));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        // 无论如何，都新建
        BleScale bleScale = new BleScale();
        // 计算匹配的算法 无法匹配报错
        int algoType =
                AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // matchAlgorithm returns -1 for an unsupported shape/goal pair. Results 0 and 10 are
        // replaced by the device's default algorithm. Example: a result of 10 with a device
        // default of 3 gives algorithm 3.
        if (algoType == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--匹配算法失败:" + checkStatus.getMsg());
            return;
        } else {
            if (algoType == 0 || algoType == 10) { // 取设备里边对应的算法
                algoType = device.getDefaultAlgorithm();
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--使用算法:" + algoType);
            bleScale.setAlgorithm(algoType);
        }
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--秤类型:" + device.getDeviceType());
        // Category: type 120 gives 121 for alt-broadcast devices and 120 otherwise. Other types
        // give 124 when broadcast, 130 when WiFi-capable, else 100. Example: a non-broadcast WiFi
        // device of type 100 gets 130.
        if (device.getDeviceType() == 120) {
            if (device.isAltBroadcastScale()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else {
            if (device.isBroadcastScale()) {
                bleScale.setScaleCategory(124);
            } else if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }

        // Services are tried in order: broadcast (type 120 or the broadcast flag), type 140,
        // blocked devices, type 160, then the plain BLE service. A broadcast-flagged device of
        // another type therefore runs on the broadcast service.
        if (device.getDeviceType() == 120
                || device.isBroadcastScale()) {
            boolean mNotCheckGPS = false;
            QNConfig conf = ConfigManager.getInstance().getConfig();
            if (null != conf) {
                mNotCheckGPS = conf.isNotCheckGPS();
                if (conf.isEnhanceBleBroadcast()) {
                    startAdvertise(conf);
                }
                // Duration is set to 0 on the shared QNConfig object itself, so later readers of
                // the config also see 0.
                conf.setDuration(0);
            }
            // The broadcast service receives the notCheckGPS flag instead of relying on
            // checkBluetoothAndLocation alone.
            ScaleBroadcastService.start(appContext, bleScale, bleUser, mNotCheckGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            // Type 140 overrides the category chosen above with 131 and converts the algorithm for
            // the service. Here the user is always synced in visitor mode.
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);
            bleUser.setAlgorithm(
                    AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algoType));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isBlockedServiceScale()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception exception) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--乐福秤连接服务不存在");
            }
            checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--开启身高一体机连接服务");
        } else {
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means only that a service was started.
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp设备
     *
     * @param device 设备qnBleDevice
     * @param config wsp相关参数
     * @param callback 结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // Connects a type-140 scale using QNWspConfig options for the user, location, serial
        // reading and WiFi provisioning. Checks run in order and the first failure returns. Some
        // checks report a CheckStatus directly and leave checkStatus unchanged.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "QNWspConfig--config==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Only type 140 is accepted here; connectDeviceSetWiFi and registerWiFiBleDevice refuse
        // that same type.
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());

            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // isChange and isRegist may not both be true unless the config is for a visitor.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdk-2.3.10", "connectWspDevice--mScaleEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!checkBluetoothAndLocation(callback)) {
            return;
        }
        QNUser qnUser = config.getCurUser();
        BleUser bleUser;
        // With no current user, only provisioning is done: index and key are -1, birthday is now,
        // and there is no visitor mode and no user sync. A QNUser is derived from it so the
        // receivers have a user.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            // With a user, the same gender rule as connectDevice applies.
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                checkStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
        }
        // For bow-capable scales, coordinates are optional: if either is missing it is only
        // logged. When both are set, each must be valid and is rewritten in the caller's config in
        // formatted form.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (LocationUtils.isValidCoordinate(longitude) && LocationUtils.isValidCoordinate(latitude)) {
                    config.setLongitude(LocationUtils.formatCoordinate(longitude));
                    config.setLatitude(LocationUtils.formatCoordinate(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
            }
        }
        // As in connectDevice, the device and user become current before the remaining checks can
        // fail.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.setDevice(device);
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }
        QNConfig config1 = ConfigManager.getInstance().getConfig();
        int unitValue = 0;
        if (config1 != null) {
            unitValue = config1.getUnit();
        }
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toScaleUnit(unitValue));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        // 无论如何，都新建
        BleScale bleScale = new BleScale();
        // 计算匹配的算法 无法匹配报错
        int algoType =
                AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algoType == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--匹配算法失败:" + checkStatus.getMsg());
            return;
        } else {
            if (algoType == 0 || algoType == 10) { // 取设备里边对应的算法
                algoType = device.getDefaultAlgorithm();
            }
            bleScale.setAlgorithm(algoType);
        }

        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // Copies the scale-specific flags from the device and config onto the BleScale, including
        // the formatted coordinates.
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPEight(device.isSupportEightElectrodes());
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algoType));
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--使用算法:" + algoType + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        // Users to delete are set on the shared WspUserDeleteConfig only when the list is
        // non-empty, so an empty list leaves an earlier list in place.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> users = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                users.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }
        // 用户信息
        if (null != config.getCurUser()) {
            // A visitor gets visitor mode and sync. Re-registration sets index -1 and needs a
            // secret from 1 to 9999. Otherwise a non-visitor needs an index from 1 to 8, and
            // isChange requests a sync. Example: index 9 fails with ERROR_WSP_USER_INDEX.
            if (config.isVisitor()) { // 标识是访客
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else {
                // 重新注册体脂秤用户
                if (config.isRegist()) { // 是重新注册
                    bleUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                        return;
                    }
                } else if (!bleUser.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }
        // WiFi provisioning needs an SSID, a data URL, an OTA URL and an encryption key of exactly
        // 16 characters; the password is not checked. Without a WiFi config the scale gets no WiFi
        // info.
        if (null != config.getWifiConfig()) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getDataUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectWspDevice-配网信息为空");
        }

        // OK means only that the service was started.
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开连接
     *
     * @param device 需要断开的设备信息
     * @param callback 断开连接的回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Disconnects the given device by its MAC, after the initialisation and null checks.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--未初始化就调用了此方法");
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (device == null) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        String mac = device.getMac();
        disconnectDeviceByMac(mac, callback);
    }

    /**
     * Stops the service matching the current device's type and reports OK after 200 ms. With no
     * current device it reports OK at once. A different MAC, compared case-sensitively, gives
     * ERROR_ILLEGAL_ARGUMENT.
     */
    private void disconnectDeviceByMac(String mac, final QNResultCallback callback) {
        if (currentDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--还没有设置连接设备就调用断开连接");
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!mac.equals(currentDevice.getMac())) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }
        if (currentDevice.getDeviceType() == 120) {
            ScaleBroadcastService.stop(appContext);
        } else if (currentDevice.getDeviceType() == 140) {
            ScaleWspBleService.stop(appContext);
        } else if (currentDevice.getDeviceType() == 160) {
            HeightScaleBleService.stop(appContext);
        } else {
            // connectDevice may have put other types on either the plain or the broadcast service,
            // depending on the broadcast flag, so both are stopped.
            ScaleBleService.stop(appContext);
            ScaleBroadcastService.stop(appContext);
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice方法调用");
        // currentDevice is cleared only when the 200 ms runnable fires, together with the
        // callback, unless a connect made in between has set another device. Calls made in
        // between still see the old device, and the disconnect is not reported before then.
        final QNBleDevice disconnectedDevice = currentDevice;
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentDevice == disconnectedDevice) {
                            currentDevice = null;
                        }
                        checkStatus = CheckStatus.OK;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    }
                },
                200L);
    }

    /**
     * 断开连接
     *
     * @param mac 需要断开的设备mac地址
     * @param callback 断开连接的回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // MAC variant of disconnectDevice. An empty MAC is rejected; otherwise it behaves like the
        // device variant.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "设置断开的设备mac为Null");
            return;
        }
        disconnectDeviceByMac(mac, callback);
    }

    /** 设置设备连接监听 */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Attaches a connection listener to the receiver created by initSdk. Unsupported BLE, no
        // initialisation or a null listener are only logged, with no callback, and a null listener
        // leaves the previous one in place.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(
                    "QNBleApi-qnsdk-2.3.10", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(
                    "QNBleApi-qnsdk-2.3.10", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(
                    "QNBleApi-qnsdk-2.3.10", "setBleConnectionChangeListener--listener==null");
            return;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setBleConnectionChangeListener--设置连接状态监听");
        }
        if (null != connectionReceiver) {
            connectionReceiver.setListener(listener);
            // The receiver is also given the current device, which may be null.
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置当前手机蓝牙状态监听
     *
     * @param listener 监听当前手机蓝牙状态
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Needs no initialisation. On unsupported BLE or missing Bluetooth permission it reports
        // that state to the listener at once and attaches nothing.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // A null listener unregisters the system adapter-state receiver, and a later listener
        // registers a new one.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // Recreated when missing, for example after a null listener.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * 设置设备数据监听
     *
     * @param listener 监听设备数据
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Replaces both the data and the event receiver with new ones built for the listener and
        // the current device and user, so a listener set after connecting still knows them. No
        // initialisation is required. A null listener unregisters both, after which the connect
        // methods fail with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleEventReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "setDataListener--设置蓝牙数据监听");
        // The old receivers are unregistered before replacement so each broadcast reaches only the
        // new pair.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
        }
        dataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();
        QNLogUtils.log("QNBleApi-qnsdk-2.3.10", "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * Returns the active config, or a new default when none is set. Changes to that new object are
     * not stored in ConfigManager.
     */
    public QNConfig getConfig() {
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig == null) return new QNConfig();
        else return qnConfig;
    }

    /**
     * Formats a weight in the target unit after mapping the public unit constant to the scale
     * unit.
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        return WeightConverter.convert(weight, UnitConverter.toScaleUnit(targetUnit));
    }

    /**
     * The shorter buildUser overloads all forward to the full one. Omitted values default to
     * athleteType 0, SHAPE_NONE, GOAL_NONE, clothes weight 0, index 0, secret 0 and no indicate
     * config.
     */
    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            @NonNull QNResultCallback callback) {
        return buildUser(
                userId, height, sex, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }

    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            int athleteType,
            @NonNull QNResultCallback callback) {
        return buildUser(
                userId,
                height,
                sex,
                birthDay,
                athleteType,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0,
                callback);
    }

    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            @NonNull UserShape userShape,
            @NonNull UserGoal userGoal,
            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthDay, 0, userShape, userGoal, 0, callback);
    }

    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            int athleteType,
            @NonNull UserShape userShape,
            @NonNull UserGoal userGoal,
            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthDay, athleteType, userShape, userGoal, 0, callback);
    }

    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            int athleteType,
            @NonNull UserShape userShape,
            @NonNull UserGoal userGoal,
            double clothesWeight,
            @NonNull QNResultCallback callback) {
        return buildUser(
                userId,
                height,
                sex,
                birthDay,
                athleteType,
                userShape,
                userGoal,
                clothesWeight,
                0,
                0,
                callback);
    }

    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            int athleteType,
            @NonNull UserShape userShape,
            @NonNull UserGoal userGoal,
            double clothesWeight,
            int index,
            int secret,
            @NonNull QNResultCallback callback) {
        return buildUser(
                userId,
                height,
                sex,
                birthDay,
                athleteType,
                userShape,
                userGoal,
                clothesWeight,
                index,
                secret,
                null,
                callback);
    }

    public QNUser buildUser(
            @NonNull String userId,
            int height,
            @NonNull String sex,
            @NonNull Date birthDay,
            int athleteType,
            @NonNull UserShape userShape,
            @NonNull UserGoal userGoal,
            double clothesWeight,
            int index,
            int secret,
            QNIndicateConfig indicateConfig,
            @NonNull QNResultCallback callback) {
        // Validates every field and returns a new QNUser, or returns null after reporting the
        // first failure. Order: callback, initialisation, shape, goal, gender, userId, birthday,
        // athlete type, algorithm match, then non-negative clothes weight, index and secret.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--还未初始化SDK就调用了此方法");
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--userShape==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--userGoal==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", so "Male" fails with ERROR_USER_GENDER. A bad
        // gender is reported before a null userId.
        if (sex != null && (sex.equals("male") || sex.equals("female"))) {
            if (userId == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--userId==null");
                checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (birthDay == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--birthDay==null");
                checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            // A negative age means the birthday lies in the future.
            if (DateUtils.getAge(birthDay) < 0) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10",
                        "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDay));
                checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (athleteType != 0 && athleteType != 1) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--模式设置参数异常");
                checkStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            // The matched algorithm only validates the shape/goal pair; the connect methods
            // compute it again.
            int algoType = AlgorithmUtils.matchAlgorithm(userShape, userGoal);
            if (algoType == -1) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10",
                        "buildUser--算法匹配失败:userShape:"
                                + userShape.getCode()
                                + ";userGoal:"
                                + userGoal.getCode());
                checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (clothesWeight < 0) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10", "buildUser--clothesWeight小于0:" + clothesWeight);
                checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (index < 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--index:" + index);
                checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (secret < 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--secret:" + secret);
                checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }

            QNUser user =
                    new QNUser()
                            .build(
                                    userId,
                                    height,
                                    sex,
                                    birthDay,
                                    athleteType,
                                    userShape,
                                    userGoal,
                                    clothesWeight,
                                    index,
                                    secret,
                                    indicateConfig);
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "构建用户:" + user);
            // Success is reported without updating the shared checkStatus.
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            return user;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildUser--设置gender异常;gender:" + sex);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
    }

    /**
     * Builds a device from raw scan data. On success it returns the device without calling the
     * callback, which is used only for failures.
     */
    public QNBleDevice buildDevice(
            @NonNull BluetoothDevice mDevice,
            int rssi,
            @NonNull byte[] scanRecord,
            @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildDevice--还未初始化就调用了此方法");
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (mDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildDevice--参数为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNBleDevice device = new QNBleDevice().buildFromScan(mDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildDevice--广播数据异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        } else {
            return device;
        }
    }

    /**flutter专用方法*/
    public QNBleDevice buildFlutterDevice(String mac, String modeId) {
        // Builds a device from a MAC and model ID alone, with no initialisation check and no
        // callback.
        return new QNBleDevice().buildFromInfo(mac, modeId);
    }

    /**
     * Builds a broadcast device when the scan data passes isQNScale and ModelValidator and its
     * type is 120 or 121; other types get ERROR_DEVICE_TYPE. The callback must not be null,
     * because it is invoked without a check.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(
            @NonNull BluetoothDevice mDevice,
            int rssi,
            @NonNull byte[] scanRecord,
            @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildDevice--还未初始化就调用了此方法");
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // The raw bytes are parsed into a ScanRecord and wrapped in a ScanResult so the scale
        // utilities can classify them.
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scaleResult = new ScanResult(mDevice, scanRecord1, rssi);
        int deviceType = ScaleBleUtils.checkScaleType(scaleResult);
        boolean isQNScale = ScaleBleUtils.isQNScale(scaleResult);
        boolean isLegalModel = isQNScale && ModelValidator.isLegalModel(scaleResult);
        if (!isQNScale || !isLegalModel) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildBroadcastDevice--参数异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        } else {
            if (deviceType == 121
                    || deviceType == 120) {
                QNBleBroadcastDevice device = new QNBleBroadcastDevice();
                device.buildData(appContext, scaleResult);
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return device;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildBroadcastDevice--不是广播秤");
                checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
        }
    }

    /**
     * Same flow as buildBroadcastDevice, but accepts only type 123 and builds a
     * QNBleKitchenDevice.
     */
    public QNBleKitchenDevice buildKitchenDevice(
            @NonNull BluetoothDevice mDevice,
            int rssi,
            @NonNull byte[] scanRecord,
            @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(mDevice, scanRecord1, rssi);
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        boolean isQNScale = ScaleBleUtils.isQNScale(scanResult);
        boolean isLegalModel = isQNScale && ModelValidator.isLegalModel(scanResult);
        if (!isQNScale || !isLegalModel) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildKitchenDevice--参数异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        } else {
            if (deviceType == 123) {
                QNBleKitchenDevice device = new QNBleKitchenDevice();
                device.buildData(scanResult);
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return device;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildKitchenDevice--不是厨房秤");
                checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
        }
    }

    /**
     * 注册wifi蓝牙秤
     *
     * @param device QNBleDevice对象
     * @param callback QNResultCallback对象
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device,@NonNull QNResultCallback callback) {
        // Registers a WiFi-capable type-100 scale through RegisterDeviceTask, passing the app ID,
        // MAC and model ID. Type 140 and all other devices get ERROR_DEVICE_TYPE. There is no
        // initialisation check, and the result of a started registration comes from the task.
        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (device.getDeviceType() == 100
                && device.isSupportWifi()) {
            // A MAC already in registeredMacs is reported OK without a request. The list itself is
            // handed to the task.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            try {
                new RegisterDeviceTask(this, callback, registeredMacs).execute(appId, device.getMac(),device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                checkStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 连接双模蓝牙秤，并进行配网操作
     *
     * @param device 支持WiFi的QNBleDevice
     * @param qnUser 配网用户
     * @param wifi 配网需要的Wi-Fi
     * @param callback 结果回调
     */
    public void connectDeviceSetWiFi(
            QNBleDevice device, QNUser qnUser, QNWiFiConfig wifi, QNResultCallback callback) {
        // Checks the device type and WiFi parameters, hands the WiFi config to the connection
        // receiver, then delegates to connectDevice, which does the initialisation and listener
        // checks. A missing connection receiver means no initSdk has passed its argument checks,
        // reported as ERROR_NOT_INIT_SDK.
        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (!wifi.checkPWDVail() || !wifi.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "connectDeviceSetWiFi--参数错误："+CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }
        if (connectionReceiver == null) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The WiFi config is stored on the receiver before connecting, so it is in place when
        // connection events arrive.
        connectionReceiver.setWiFiConfig(wifi);
        connectDevice(device, qnUser, callback);
    }

    /**
     * 设置日志监听事件
     *
     * @param listener 监听日志
     */
    public void setLogListener(QNLogListener listener) {
        // Installs a wrapper in the external log manager that forwards each log line to the
        // listener; a null listener gives a wrapper that drops logs. The wrapper reports 1 as the
        // maximum number of saved files.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String logText) {
                if (null != listener) {
                    listener.onLog(logText);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    public QNBleProtocolHandler buildProtocolHandler(
            QNBleDevice device,
            QNUser qnUser,
            QNBleProtocolDelegate delegate,
            @NonNull QNResultCallback callback) {
        // Prepares the same scale and user as connectDevice but starts no service, returning a
        // QNBleProtocolHandler built from the scale, user, device, delegate and context. Unlike
        // connectDevice it requires a user, skips the Bluetooth and location checks, and does not
        // update the connection receiver.
        QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--user==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--delegate==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--mScaleEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // The device and user become current here too, so disconnect and setDataListener later
        // refer to them.
        currentDevice = device;
        currentUser = qnUser;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unitValue = 0;
        if (config != null) {
            unitValue = config.getUnit();
        }
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toScaleUnit(unitValue));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        // 无论如何，都新建
        BleScale bleScale = new BleScale();
        // 计算匹配的算法 无法匹配报错
        int algoType = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algoType == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "buildProtocolHandler--匹配算法失败:" + checkStatus.getMsg());
            return null;
        } else {
            if (algoType == 0 || algoType == 10) { // 取设备里边对应的算法
                algoType = device.getDefaultAlgorithm();
            }
            bleScale.setAlgorithm(algoType);
        }

        bleScale.setMac(device.getMac());

        // 秤分类:只有两种
        if (device.isSupportWifi()) {
            // Only two categories are used here; the broadcast and type-specific categories of
            // connectDevice do not apply.
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    public void setNotificationInfo(
            @NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        // Stores the notification title and content once initialised; neither value is validated.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "setNotificationInfo--" + checkStatus.getMsg());
            return;
        }
        this.notificationTitle = title;
        this.notificationContent = content;
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    public QNScaleData generateScaleData(
            @NonNull QNUser qnUser,
            String modelId,
            double weight,
            int resistance50,
            int resistance500,
            int heartRate,
            String hMac,
            Date measureDate) {
        // Checks a measurement against the encrypted hMac: the decrypted JSON must match the
        // weight, measure time, model ID, heart rate and both resistances, or null is returned. On
        // a match it converts the resistances and lets QNScaleStoreData compute the result for the
        // given user.
        QNScaleStoreData storeData = new QNScaleStoreData();
        String dataJson = EncryptUtils.decrypt(hMac);
        QNLogUtils.error("dataJson=", dataJson);
        if (null == dataJson) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            // A missing key or wrong type in the JSON throws JSONException, which is logged and
            // returns null.
            JSONObject dataObject = new JSONObject(dataJson);
            // 取到的结果
            String hModeId = dataObject.getString("model_id");
            Double hWeight = dataObject.getDouble("weight");
            Object measureTime = dataObject.get("measure_time");
            int hResistance50 = dataObject.getInt("resistance_50");
            int hResistance500 = dataObject.getInt("resistance_500");
            int hHeartRate = dataObject.getInt("heart_rate");
            // 进行验证
            if (hWeight.doubleValue() != weight) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String measureTimeString = null;
            // The JSON value's type decides the format. A string is compared with measureDate
            // formatted as yyyy-MM-dd HH:mm:ss in the default time zone; anything else is compared
            // with whole seconds. Example: getTime() of 90,500 ms gives "90".
            if (measureTime instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeString = format.format(measureDate);
            } else {
                measureTimeString = String.valueOf(measureDate.getTime() / 1000);
            }
            if (!String.valueOf(measureTime).equalsIgnoreCase(measureTimeString)) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10",
                        "上传时间不一致,measureTime=" + measureTimeString + ",hMeaureTime=" + measureTime);
                return null;
            }
            // A missing model ID in the JSON fails, as does any mismatch.
            if (TextUtils.isEmpty(hModeId) || !hModeId.equals(modelId)) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10",
                        "服务器返回设备型号为空或者与modelId不一致,hModel_id="
                                + hModeId
                                + "modeId： "
                                + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a difference of at most 0.5 means the values must be equal.
            if (Math.abs(resistance50 - hResistance50) <= 0.5
                    && Math.abs(resistance500 - hResistance500) <= 0.5) {
                // 其余参数都不需要了 开始生成体脂
            } else {
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10",
                        "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite(
                        "QNBleApi-qnsdk-2.3.10",
                        "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdk-2.3.10", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        QNBleDevice bleDevice = new QNBleDevice().buildFromInfo(hMac, modelId);
        // 数据
        storeData.setUser(qnUser);
        storeData.setWeight(weight);
        // 阻抗进行换算
        int result50Of5KHZ =
                BigDecimal.valueOf(resistance500 * 3 - resistance50 * 1.5).setScale(0, 4).intValue();
        int result500Of5KHZ =
                BigDecimal.valueOf(resistance50 * 1.5 - resistance500).setScale(0, 4).intValue();
        storeData.setResistance50(result50Of5KHZ);
        storeData.setResistance500(result500Of5KHZ);
        storeData.setHeartRate(heartRate);
        storeData.setBleDevice(bleDevice);
        return storeData.generateScaleData();
    }

    /**
     * Returns a QNBLEState ordinal: Unsupported, then Unauthiorized, then PoweredOn when enabled,
     * PoweredOff only in STATE_OFF, and Unknown for transitional states such as turning on or off.
     * Callers depend on the enum's declaration order.
     */
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (BleUtils.getBluetoothAdapter(appContext).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        } else {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * Decodes the caller's config file with isCoverd false, so results reach the callback from
     * doInBackground. onPostExecute then clears resultCallback.
     */
    private static class InitFileTask
            extends BaseAsyncTask<String, Integer, Void, QNBleApi> {
        public InitFileTask(QNBleApi api) {
            super(api);
        }

        @Override
        protected void onPreExecute(QNBleApi api) {
        }

        @Override
        protected Void doInBackground(QNBleApi api, String... strings) {
            String path = strings[0];
            // An empty path or a cleared callback is only logged, so that initSdk call never
            // reports a result.
            if (!TextUtils.isEmpty(path) && api.resultCallback != null) {
                api.decodeFirstDataFile(path, false, api.resultCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + path);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi api, Void aVoid) {
            // Clearing the callback after the run keeps the instance from holding the caller's
            // callback.
            api.resultCallback = null;
        }
    }

    /**
     * Handler that holds its context weakly; handleMessage does nothing beyond reading the
     * reference. Runnables posted with postDelayed, as in disconnectDeviceByMac, run directly and
     * do not go through handleMessage.
     */
    private static class WeakContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public WeakContextHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message message) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }
}
