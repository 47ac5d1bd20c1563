/*
 * Runs a Bluetooth scale SDK as one app-wide object: it unpacks an encoded init file, checks the
 * app ID and package name against it, and only then lets callers scan, connect and build devices.
 * Init flows from initSdk through loadFirstDataFile and decodeFileData, which may refresh the file
 * in fetchFileFromServer, and ends in checkPackageName, which sets the static sdkInitialized flag
 * and reports through the caller's QNResultCallback. Listener setters create receivers on
 * LocalBroadcastManager, plus one adapter-state receiver on the Context. The connect methods point
 * those receivers at the chosen device and user, then start the matching connection service.
 * currentDevice and currentUser link connect, disconnect and the user-scale commands, and the
 * static currentStatus holds the last status set.
 */
package com.qn.device.out;

import qn.sdk.core.config.ConfigManager;
import qn.sdk.core.config.UnitConverter;
import qn.sdk.core.receiver.BluetoothStateReceiver;
import qn.sdk.core.receiver.ConnectionReceiver;
import qn.sdk.core.receiver.DiscoveryReceiver;
import qn.sdk.core.receiver.RulerReceiver;
import qn.sdk.core.util.AlgorithmMatcher;
import qn.sdk.core.util.AsyncTaskBase;
import qn.sdk.core.util.BleScanFilter;
import qn.sdk.core.util.CacheStore;
import qn.sdk.core.util.CoordinateUtils;
import qn.sdk.core.util.DateUtils;
import qn.sdk.core.util.FileDataParser;
import qn.sdk.core.util.FileStorage;
import qn.sdk.core.util.HttpRequester;
import qn.sdk.core.util.SdkState;
import qn.sdk.core.util.WeightFormatter;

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
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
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
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.yl.pack.YLPacker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance per process: the constructor is private and InstanceHolder keeps the
 * object in a static field. Its receivers, listeners and current device therefore stay in place
 * between calls until a setter or disconnect clears them.
 */
public class QNBleApi implements QNUnit {
    /**
     * Set by the two file-based initSdk overloads just before InitFileTask starts. doInBackground
     * reads it, and onPostExecute clears it. The task returns early when it is null, so it must be
     * set before execute.
     */
    private QNResultCallback initCallback;// 初始化回调函数
    /**
     * Passed to every DiscoveryReceiver, and used by disconnectByMac to post the delayed
     * disconnect result as a Runnable.
     */
    private CallbackHandler handler;// 回调所用的Handler
    private Context appContext;// 应用Application Context
    /**
     * Scan identifier that startBleDeviceDiscovery passes to BleScanService.startScan.
     */
    public static final String SCAN_ID = "qn-sdk-scan"; // 开始扫描设置ID
    /**
     * Allowed package names, split on commas from the decoded file in decodeFileData. checkAppId
     * treats an empty list as no package restriction and otherwise needs an exact match.
     */
    private List<String> packageNames = new ArrayList<>();// 包名限制
    // 用户相关
    private QNUser currentUser;// 当前连接的用户
    /**
     * Device of the last connect call or protocol handler that got past the user conversion. Read
     * by stopBleDeviceDiscovery, disconnectByMac and the user-scale commands. The delayed
     * disconnect callback sets it to null only when its MAC matches the one being disconnected.
     */
    private QNBleDevice currentDevice;// 当前连接的设备
    /**
     * Set only by connectBleKitchenDevice. disconnectByMac tests a MAC against it first, before
     * the ruler device and the main device.
     */
    private QNBleKitchenDevice kitchenDevice;// 当前连接的厨房秤设备
    /**
     * Static gate checked by discovery, connecting, disconnecting and the build methods. Only
     * checkPackageName sets it true. checkAppId sets it false at the start of every check, so a
     * failing re-initialisation also undoes an earlier success.
     */
    static boolean sdkInitialized;// 是否初始化过Sdk标识位
    /**
     * Static record of the last status set. Most failure paths assign it just before calling back.
     * setNotificationInfo reports it unchanged when the SDK is not initialised, so callers may see
     * an older error there.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;// 当前校验状态
    /**
     * Stored by initSdk after argument checks. Compared, ignoring case, with the file's app ID in
     * decodeFileData, and exactly with SdkState.appId in checkAppId. Also sent with WiFi device
     * registration.
     */
    private String appId;
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * MACs already handled by registration. registerWiFiBleDevice answers OK at once for a MAC in
     * this list, and it hands this same list object to WifiRegisterTask.
     */
    private List<String> registeredMacs = new ArrayList<>();// 已经注册过的设备mac
    // 缓存工具类
    private CacheStore cacheStore;
    // 蓝牙扫描广播对象
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Created by setBleDeviceDiscoveryListener. startBleDeviceDiscovery refuses to scan while this
     * or discoveryListener is null.
     */
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Created on the first setBleRulerListener call and kept afterwards. connectRulerDevice needs
     * it, and disconnectByMac compares a MAC with the device it holds.
     */
    private RulerReceiver rulerReceiver;
    // 应对连接周期的
    private ConnectionReceiver connectionReceiver;
    /**
     * Registered on the Context rather than on LocalBroadcastManager. Either
     * registerConnectionReceivers or setBleStateListener creates it, whichever runs first, and
     * only setBleStateListener(null) removes it.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    // 处理业务数据的广播对象
    private DataReceiver dataReceiver;
    /**
     * Created by setKitchenDataListener. connectBleKitchenDevice refuses to connect without it and
     * gives it the kitchen device.
     */
    private KitchenReceiver kitchenReceiver;
    /**
     * Required by connectWspDevice and connectUserScaleDevice only when their config carries an
     * OTA config. Those methods then point it at the device.
     */
    private OtaReceiver otaReceiver;
    /**
     * setDataListener creates and removes this together with dataReceiver. The scale connect
     * methods and buildProtocolHandler return ERROR_MISS_DATA_LISTENER when either one is missing.
     */
    private ScaleReceiver scaleReceiver;
    // wsp临时存储变量
    private WSPWiFIInfo wifiInfo;

    /**
     * The static instance keeps a Context through appContext. The constructor stores only the
     * application context, whose lifetime matches the process, so no Activity is held.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Creates the singleton on the first call only. Any later call ignores its context
         * argument.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Converting to the application context before the holder sees it means an Activity passed
     * here is never stored. A null context throws NullPointerException at this call.
     */
    public static QNBleApi getInstance(@NonNull Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Runs once. CallbackHandler uses Handler's no-argument constructor, which binds to the
     * calling thread's Looper, so the first getInstance must come from a thread that has one, such
     * as the main thread. A default QNConfig is installed here, so getConfig finds one unless
     * other code replaces it.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        handler = new CallbackHandler(context.getApplicationContext());
        cacheStore = CacheStore.getInstance(context.getApplicationContext());
        // 配置管理
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Checks callback, appId, path and BLE support in that order, each failure with its own
     * status, then starts InitFileTask to read and decode the file. The success or failure of the
     * file itself is reported later from that task chain, not before this method returns.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        // With no callback there is nowhere to report, so only a log entry is written and
        // currentStatus keeps its previous value.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--firstDataFile为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // 检测是否支持BLE
        if (!BleUtils.isSupportBLE(appContext)) {
            // BLE support is tested before any file work, so a phone without BLE never reaches
            // InitFileTask or the receivers.
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Of the three initSdk overloads, only this one also publishes the app ID on BleScaleData.
        BleScaleData.NOW_APP_ID = appId;
        // Only starting the task is guarded here. Failures while reading, decoding or fetching are
        // reported from inside the task's call chain.
        try {
            this.initCallback = callback;
            InitFileTask task = new InitFileTask(this);
            task.execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "读取文件数据异常：" + e.toString());
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
        // Reached after the try block whether the task started or threw, so the connection and
        // adapter receivers exist once argument validation passed.
        registerConnectionReceivers();
    }

    /**
     * Same order of checks as the path overload. The URI becomes a path through new File(uri),
     * which throws IllegalArgumentException for a URI that is not an absolute hierarchical file
     * URI. That exception is caught below and reported as ERROR_ILLEGAL_ARGUMENT.
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--uri为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // 检测是否支持BLE
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // Only file-scheme URIs survive this conversion. A content URI throws here and goes
            // straight to the catch block.
            File file = new File(uri);
            String filePath = file.getAbsolutePath();
            this.initCallback = callback;
            InitFileTask task = new InitFileTask(this);
            task.execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "uri异常：" + e.toString());
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * Takes the encoded file content itself and decodes it on the calling thread, so callback
     * fires before this method returns. There is no InitFileTask and no server refresh on this
     * path. After passing its own checks it goes straight to SdkState.update and checkPackageName.
     */
    public void initSdk(String appId, String firstDataFileContext, boolean isOnline, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // TextUtils.isEmpty rejects both null and an empty string, whereas the other overloads
        // reject only null.
        if (TextUtils.isEmpty(firstDataFileContext)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "initSdk--fileContent为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // 检测是否支持BLE
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = callback;
        // The pattern "\\n" removes every line feed, and trim drops surrounding whitespace.
        // Content pasted across several lines therefore unpacks as one string.
        String content = YLPacker.unpack(firstDataFileContext.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "decodeFileData：" + content);
        // FileDataParser returns null for text it cannot parse, which is reported as
        // ERROR_INIT_FILE without touching SdkState.
        FileData fileData = FileDataParser.parse(content);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "decodeFileData--解析出来的数据异常：" + content);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The app ID match ignores case, so "ABC" given to initSdk matches "abc" in the file.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "decodeFileData--" + "APPID异常：" + fileData.getAppId());
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        String packageNames = fileData.getPackageNameArray();
        // contains is a substring test on the whole comma-separated field. For example, with
        // "com.a,com.b" an app packaged as "com.b" passes. An empty field allows any package.
        if (!TextUtils.isEmpty(packageNames) && !packageNames.contains(appContext.getPackageName())) {
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "decodeFileData--" + "包名异常：");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // SdkState must hold the decoded file before checkPackageName, because checkAppId reads
        // SdkState.appId.
        SdkState.update(fileData);
        checkPackageName(callback);
        registerConnectionReceivers();
    }

    /**
     * Runs the file load through AsyncTaskBase, whose hooks receive a QNBleApi as their first
     * argument. doInBackground starts loadFirstDataFile and everything it triggers, including the
     * server fetch and the callbacks.
     */
    private static class InitFileTask extends AsyncTaskBase<QNBleApi, String, Void, Void> {

        public InitFileTask(QNBleApi object) {
            super(object);
        }

        @Override
        protected void onPreExecute(QNBleApi param) {
        }

        @Override
        protected Void doInBackground(QNBleApi ref, String... params) {
            // initSdk passes exactly one path, so only the first parameter is read.
            String path = params[0];
            // An empty path or a missing initCallback ends the task here, with a log entry and no
            // callback.
            if (TextUtils.isEmpty(path) || ref.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + path);
                return null;
            }
            // isOnline is false for the caller's own file. decodeFileData therefore skips the
            // timestamp comparison and may go on to fetch from the server.
            ref.loadFirstDataFile(params[0], false, ref.initCallback);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi ref, Void result) {
            // The callback was already used inside doInBackground's call chain. Clearing it lets
            // the next initSdk install its own.
            ref.initCallback = null;
        }
    }

    /**
     * Holds the context weakly, so a queued message does not keep it reachable. Runnables posted
     * with postDelayed are run by dispatchMessage and never reach handleMessage, which is how
     * disconnectByMac uses this handler.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public CallbackHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }

    /**
     * Reads the init file at the given path, strips line feeds and surrounding whitespace, and
     * passes the text to decodeFileData. InitFileTask calls it with isOnline false for the
     * caller's file. fetchFileFromServer calls it with isOnline true for the stored server copy,
     * which makes the decode step compare timestamps.
     */
    private void loadFirstDataFile(@NonNull String firstDataFile, boolean isOnline, QNResultCallback callback) {
        Context context = appContext;
        // A path FileStorage.isValidFile rejects gives ERROR_FIRST_DATA_FILE_URI. An empty file
        // below reports the same status, so the caller cannot tell the two apart.
        if (!FileStorage.isValidFile(context, firstDataFile)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFile);
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        String content = FileStorage.readFile(context, firstDataFile).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "initSdk--初始化文件读取数据:" + content + "；isLocal：" + isOnline);
        if (content == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "initSdk--初始化文件地址错误");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // A file holding only whitespace or line feeds becomes empty after trimming and is treated
        // like an unusable path.
        if (content.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "initSdk--初始化文件读取数据异常,数据为空");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        decodeFileData(content, isOnline, callback);
    }

    /**
     * Accepts the file, defers to checkPackageName, or refreshes from the server. isOnline false
     * with server type 0 stores the file, checks it, then fetches. isOnline false with any other
     * server type stores and checks offline. isOnline true stores the server copy only when it
     * passes the timestamp and app ID test below.
     */
    private void decodeFileData(String encryptCode, boolean isOnline, QNResultCallback callback) {
        String content = YLPacker.unpack(encryptCode);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.8.6", "decodeFileData：" + content);
        FileData fileData = FileDataParser.parse(content);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "decodeFileData--解析出来的数据异常：" + content);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.8.6", "decodeFileData--fileData：" + fileData);
        if (isOnline) {
            // For a server copy, a stored timestamp greater than the file's, or a different app
            // ID, keeps the state already loaded and reports from it. Example: stored 1700 and
            // file 1600 means the file is ignored. File 1700 with the same app ID replaces the
            // state, since equal timestamps pass.
            if (SdkState.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkState.appId.equals(fileData.getAppId())) {
                checkPackageName(callback);
                return;
            }
        }
        // A mismatch ends initialisation with ERROR_INVALIDATE_APP_ID and leaves SdkState and the
        // package list as they were.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        String packageNames = fileData.getPackageNameArray();
        if (!TextUtils.isEmpty(packageNames) && !packageNames.contains(appContext.getPackageName())) {
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // State is replaced only after the app ID and package checks have both passed.
        SdkState.update(fileData);
        // online is true only for a locally read file (isOnline false) whose server type is 0. A
        // file that came from the server therefore never starts a second fetch, which ends the
        // load, decode and fetch cycle after one round.
        boolean online = fileData.getServerType() == 0 && !isOnline;
        // The allowed-package list is rebuilt from scratch. An empty field leaves it empty, which
        // checkAppId treats as no restriction.
        this.packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // split(",") keeps any spaces, so "com.a, com.b" yields " com.b", and checkAppId
            // compares that entry with leading space exactly.
            this.packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        if (online) {// 联网验证
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // checkPackageName reports now. fetchFileFromServer can then run loadFirstDataFile,
            // decodeFileData and checkPackageName again, or report an error, through the same
            // callback. A caller on this path can therefore receive two results.
            checkPackageName(callback);
            fetchFileFromServer(appId, callback);
        } else {
            checkPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Turns checkAppId's outcome into sdkInitialized and one callback. On OK it also installs a
     * default ScanConfig, so scanning starts from default scan settings after every successful
     * check. A null callback skips only the report.
     */
    private void checkPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (currentStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null)
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "包名校验成功");
        } else {
            // Explicitly false, even though checkAppId already reset it, so this branch leaves no
            // doubt about the flag's value.
            sdkInitialized = false;
            if (callback != null)
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "包名校验失败：" + currentStatus.getMsg());
        }
    }

    /**
     * Refreshes the init file from the server at most once per 30 minutes for each app ID. The
     * time of the last successful fetch is cached under the appId key, and within 1800 × 1000 =
     * 1,800,000 ms the stored copy is reloaded instead. Example: a fetch at t, then a call at t +
     * 20 min, reloads from disk; a call at t + 31 min hits the network.
     */
    private void fetchFileFromServer(String appId, QNResultCallback callback) {
        long currentTime = System.currentTimeMillis();
        // Default 0 means no fetch recorded, so the first call for an app ID always goes to the
        // network.
        long previousTime = cacheStore.getLong(appId, 0L);
        if (currentTime - previousTime < 1800 * 1000) {
            loadFirstDataFile(FileStorage.getFilePath(appContext), true, callback);
            return;
        }
        try {
            // The packed response is kept as encrypted for writing to disk. Only the unpacked copy
            // is parsed as JSON.
            String encrypted = HttpRequester.fetchConfig(appId);
            String response = YLPacker.unpack(encrypted);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "请求结果:", response);
            JSONObject obj = new JSONObject(response);
            // getString throws JSONException when the key is absent, which lands in the catch
            // block below and its fallback to a stored file.
            String code = obj.getString("code");
            // "50000" ends with ERROR_INVALIDATE_APP_ID and no fallback. It is the only failure in
            // this method that skips the stored file.
            if (code.equalsIgnoreCase("50000")) {
                currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            // This reply, which the log calls too frequent, is thrown on purpose so that the catch
            // block falls back to the stored file. The timestamp is not written, so the next call
            // asks the server again.
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The fetch time is recorded before writing. If the write then fails, calls in the
            // next 30 minutes reload whatever older file is on disk.
            cacheStore.putLong(appId, System.currentTimeMillis());
            if (!FileStorage.writeFile(appContext, encrypted)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // Reloads with isOnline true, so decodeFileData applies the timestamp and app ID test
            // to the fresh copy.
            loadFirstDataFile(FileStorage.getFilePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "请求异常" + e.getLocalizedMessage());
            // Any failure, including a JSON error or either thrown code, falls back to the last
            // stored file. With nothing stored, the result comes from the state the caller's own
            // file already loaded.
            boolean isLocal = FileStorage.hasFile(appContext);
            if (!isLocal) {
                QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageName(callback);
                return;
            }
            loadFirstDataFile(FileStorage.getFilePath(appContext), true, callback);
        }
    }

    /**
     * Sets currentStatus from two tests: the given appId must equal SdkState.appId exactly, and
     * the app's package must appear in packageNames unless that list is empty. Example: list
     * ["com.x", "com.y"] with package "com.y" gives OK; package "com.z" gives ERROR_PACKAGE_NAME.
     */
    private void checkAppId(String appId) {
        sdkInitialized = false;
        String dbAppId = SdkState.appId;
        // Testing appId for null before calling equals means a null on either side gives
        // ERROR_INVALIDATE_APP_ID rather than an exception.
        if (appId != null && appId.equals(dbAppId)) {
            if (packageNames.isEmpty()) {
                currentStatus = CheckStatus.OK;
                return;
            }
            String packageName = appContext.getPackageName();
            for (String str : packageNames) {
                if (str.equals(packageName)) {
                    currentStatus = CheckStatus.OK;
                    return;
                }
            }
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * The connection receiver listens on LocalBroadcastManager. Adapter state changes are system
     * broadcasts, so that receiver is registered on the Context itself and must be unregistered
     * there. A receiver is created only when none exists yet.
     */
    private void registerConnectionReceivers() {
        // Guarding on null lets every initSdk overload and repeated calls share this method
        // without registering a receiver twice.
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);
        }

        // Skipped when setBleStateListener already created this receiver, so the listener it holds
        // is kept.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, intentFilter1);
        }
    }

    /**
     * Checks run in order: callback, initialisation, discovery listener, then checkBle, which
     * reports its own failure. Only then does it optionally start the enhanced advertisement and
     * the scan, and it reports OK at once. Devices found reach the listener through
     * DiscoveryReceiver broadcasts, not through this callback.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            currentStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBle(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // GPS checks are skipped when the config says so or when Android 12 mode is detected. The
        // second test can turn a false from the first into true, but never the reverse.
        boolean ignoreGps = false;
        // 配置
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            ignoreGps = config.isNotCheckGPS();
            // The advertisement starts before the scan. stopBleDeviceDiscovery stops it only while
            // isEnhanceBleBroadcast is still true.
            if (config.isEnhanceBleBroadcast()) {
                startEnhancedAdvertise(config);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            ignoreGps = true;
        }
        // ignoreGps is computed the same way checkBle computed it a moment earlier.
        BleScanService.startScan(appContext, SCAN_ID, ignoreGps);
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK here means the scan was requested. Failures from the scan service arrive later
        // through the receiver's scan-fail action.
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }

    /**
     * 增强广播
     */
    private void startEnhancedAdvertise(QNConfig qnConfig) {
        // The platform's BLE advertising API exists from API 21, so on older releases this does
        // nothing. Both status callbacks are empty, so advertisement success or failure reaches no
        // caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    /**
     * QNAdvertiseManager.getInstance takes a status callback, so an empty one is passed here as
     * well before stop.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).stop(appContext);
        }
    }

    /**
     * A null listener stops any scan through the old receiver and unregisters it, but leaves
     * discoveryListener as it was. startBleDeviceDiscovery still refuses, because
     * discoveryReceiver is then null. A non-null listener replaces the receiver, and the old one
     * is unregistered first, so each discovery broadcast is delivered once.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                // Unregister errors are caught and printed, so clearing the listener does not
                // throw.
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        // The new receiver gets the shared handler and application context along with the
        // listener.
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * Creates and registers the ruler receiver on the first call only. Later calls, including with
     * null, just swap its listener, so the receiver stays registered for the life of the
     * singleton.
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        if (rulerReceiver != null) {
            rulerReceiver.setListener(listener);
            return;
        }
        RulerReceiver receiver = new RulerReceiver();
        rulerReceiver = receiver;
        receiver.setListener(listener);
        rulerReceiver.register(appContext);
    }

    /**
     * The enhanced advertisement is stopped first whenever the config enables it, even when the
     * scan itself is kept below. A null callback is allowed: the scan still stops and only the
     * report is skipped.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }

        // The keep-scanning path needs both a current device and a discovery listener. With either
        // missing, the scan is stopped as usual.
        if (currentDevice != null && discoveryListener != null) {
            // For a current device of type 124, 121, 120 or 123, the scan is left running. Only
            // the listener's onStopScan fires, and the callback gets OK.
            if (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "是广播秤 return");
                return;
            }
        }

        // With no discovery receiver there is nothing to stop, yet a non-null callback still
        // receives OK.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "stopBleDeviceDiscovery--callback==null");
        } else {
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
    }

    /**
     * Validates, points the receivers at the device and user, resolves the algorithm and scale
     * category, then starts one connection service chosen by device type. OK is reported as soon
     * as that service is started. Connection progress and measurements arrive later through the
     * connection, data and scale receivers.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--" + currentStatus.getMsg());
            return;
        }
        // A device with an empty MAC is rejected with the same status as a null device.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // A missing user is replaced by a default: height 170, male, born 30 years before today,
        // athlete type 0, no shape or goal, zero clothes weight, index and secret. It is built
        // with QNUser.build directly, so buildUser's checks and callback are not involved.
        if (user == null) {// 用户为空，模拟用户连接
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--qnUser==null,构建默认user");
            user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            // Calendar.add(YEAR, -30) keeps the month and day, except that 29 February becomes 28
            // February when the target year is not a leap year.
            calendar.add(Calendar.YEAR, -30);
            Date birthday = calendar.getTime();
            QNUser mockUser = user.build(
                    "123456789",
                    170,
                    "male",
                    birthday,
                    0,
                    UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE,
                    0,
                    0,
                    0,
                    null
            );
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "构建用户:" + mockUser);
            user = mockUser;
        }
        // setDataListener creates both receivers together. Without them, measurement and
        // scale-event broadcasts from the service would have no consumer in this class.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "connectDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        // The device's isUserScale flag goes into the conversion. A null result is reported as
        // ERROR_USER_GENDER just below.
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {// 性别不正确
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // From here on the instance refers to this device and user. Later steps in this method can
        // still return an error after these fields are set.
        currentDevice = device;
        currentUser = user;
        // Each receiver that exists is pointed at this device, and the data and scale receivers
        // also at the user, replacing whatever an earlier connection left.
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        QNConfig baseParams = ConfigManager.getInstance().getConfig();
        // A missing config gives unit 0 before conversion. The converted unit is written back into
        // the ScaleConfigManager singleton, so it stays in effect for later connections until
        // another connect call sets it again.
        int configUnit = baseParams == null ? 0 : baseParams.getUnit();
        configUnit = UnitConverter.toScaleUnit(configUnit);
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(configUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        // matchAlgorithm maps shape and goal to a method. -1 aborts, 0 or 10 defer to the device's
        // own method type, and a valid selfhood on the user then overrides the choice. Example: a
        // match of 10 becomes device.getMethodType(), say 3. A valid selfhood of 5 then replaces 3
        // with 5.
        int method = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        } else if (method == 0 || method == 10) {
            method = device.getMethodType();
        }
        if (user.isSelfhoodValid()) { // 指定算法生效，优先处理
            method = user.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "传入的用户信息 " + user);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "fmf: " + SdkState.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--使用算法:" + method);
        bleScale.setAlgorithm(method);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--秤类型:" + device.getDeviceType());
        // Type 120 without one-to-one gets 121 or 120 depending on isLegacyProtocol. One-to-one
        // gets 124, WiFi support gets 130, and anything else gets 100. The 140 and 127 branches
        // below overwrite this with the device's scale type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isLegacyProtocol()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        // Type 120 and one-to-one devices go to ScaleBroadcastService. The GPS and
        // enhanced-advertisement handling here matches startBleDeviceDiscovery.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean ignoreGps = false;
            QNConfig config1 = ConfigManager.getInstance().getConfig();
            if (config1 != null) {
                ignoreGps = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config1);
                }
                config1.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                ignoreGps = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, ignoreGps);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            ConnectionReceiver wiFiConfigHolder;
            if ((wiFiConfigHolder = connectionReceiver) != null) {
                QNWiFiConfig config1 = wiFiConfigHolder.getWiFiConfig();
                if (config1 != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(config1.getSsid());
                    wspWiFIInfo.setWifiPassword(config1.getPwd());
                    wspWiFIInfo.setServerUrl(config1.getServeUrl());
                    wspWiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            // The category becomes the device's own scale type, replacing the one chosen above.
            // The user is put in visitor mode with a user-info sync.
            bleScale.setScaleCategory(device.getScaleType());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // toWspAlgorithm converts the resolved method using the athlete type. Eight-electrode
            // devices then force algorithm 7, overriding that result.
            bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), method));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // VA devices go through ScaleVAManagerService, and scale type 128 also enables visitor
            // resistance adjustment there. Other devices of this type use ScaleWspBleService, with
            // both flags taken from the device.
            if (device.isVaScale()) {
                if (device.getScaleType() == 128) {
                    bleScale.setSupportVisitorResistanceAdjust(true);
                }
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else {
                bleScale.setSupportIdentifyWeight(device.isSupportWspIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            }
        } else if (device.isQcScale()) {
            // No connection service is started for these devices. The try block only logs, and the
            // method goes on to report OK below.
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Uses the category chosen above, which is 130 or 100 for this type depending on WiFi
            // support.
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--开启身高一体机连接服务");
        } else {
            // Scale type 127 forces algorithm 7 on both scale and user and takes the device's
            // scale type as category before ScaleBleService starts.
            if (device.getScaleType() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
                bleScale.setScaleCategory(device.getScaleType());
            }
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--开启蓝牙体脂秤连接服务");
        }

        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects only type-140 devices with a QNWspConfig that can register, switch, visit or delete
     * slot users, push WiFi settings and carry OTA data. Everything ends in ScaleWspBleService
     * with category 131. Argument, type and listener errors come before the Bluetooth check.
     * Slot-user and WiFi errors come after currentDevice, the receivers and the scale unit have
     * been updated.
     */
    public void connectWspDevice(QNBleDevice bleDevice, QNWspConfig wspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (wspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // This error uses a local status, so currentStatus keeps its previous value, unlike the
        // checks above it.
        if (bleDevice.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // isChange and isRegist cannot both be true unless isVisitor is set. Example: visitor
        // false, change true, regist true gives ERROR_ILLEGAL_ARGUMENT. Visitor true with both set
        // passes.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = wspConfig.getOtaConfig();
        // An OTA config is accepted only after setQNBleOTAListener has created the OTA receiver.
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--mQNBleOTAEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        QNUser user = wspConfig.getCurUser();
        BleUser bleUser;
        // Without a current user, a placeholder BleUser is built: not a visitor, no sync, index
        // and key -1, born today. A QNUser is then initialised from it. This is the path the log
        // names for WiFi setup with no user.
        if (user == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.initWithBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user, bleDevice.isUserScale());
        }
        if (bleUser == null) {// 性别不正确
            QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // These two flags are inverted: isMeasureFat true means setCloseMeasureBodyFat(false), and
        // isIndicateDis true means setHideIndicator(false).
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(wspConfig.isHideWeight());
        bleUser.setCloseHeartRate(wspConfig.isCloseHeartRate());
        // For bow-capable devices, a missing longitude or latitude only logs and the connection
        // continues. Both present but either failing CoordinateUtils.isValid ends with
        // ERROR_ILLEGAL_ARGUMENT. Valid values are written back into wspConfig in
        // CoordinateUtils.format form, which the scale then receives.
        if (bleDevice.isSupportBow()) {
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (!CoordinateUtils.isValid(longitude) || !CoordinateUtils.isValid(latitude)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            } else {
                wspConfig.setLongitude(CoordinateUtils.format(longitude));
                wspConfig.setLatitude(CoordinateUtils.format(latitude));
            }
        }
        // Set before the slot and WiFi validation below. A return from those checks still leaves
        // this device and user as current.
        currentDevice = bleDevice;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(bleDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(bleDevice);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(bleDevice);
            scaleReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(bleDevice);
        }
        QNConfig baseParams = ConfigManager.getInstance().getConfig();
        int configUnit = baseParams == null ? 0 : baseParams.getUnit();
        configUnit = UnitConverter.toScaleUnit(configUnit);
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(configUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        // Same resolution as connectDevice: -1 fails, 0 or 10 take the device method type, and a
        // valid selfhood wins.
        int method = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        } else if (method == 0 || method == 10) {
            method = bleDevice.getMethodType();
        }
        if (user.isSelfhoodValid()) { // 指定算法生效，优先处理
            method = user.getSelfhood();
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "selfhood:" + user.getSelfhood() + " fmf: " + SdkState.fmf);
        bleScale.setAlgorithm(method);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        bleScale.setSupportBow(bleDevice.isSupportBow());
        if ("QardioBase X".equals(bleDevice.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(wspConfig.getLongitude());
        bleScale.setLatitude(wspConfig.getLatitude());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(bleDevice.isSupportReadSN());
        // OTA data and version are copied only when an OTA config exists, which the earlier check
        // ties to an existing OTA receiver.
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--秤类型:" + bleDevice.getDeviceType());
        // The category is fixed at 131 whatever the device's own scale type, unlike
        // connectUserScaleDevice.
        bleScale.setScaleCategory(131);
        // The general method is converted for the WSP protocol from the user's athlete type.
        // Eight-electrode devices then force 7.
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), method));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--使用算法:" + method + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (bleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Slot numbers to delete are wrapped as VisitUser entries and stored in the
        // WspUserDeleteConfig singleton. getDeleteUsers must not return null, since isEmpty is
        // called on it. An empty list leaves any list stored earlier in place.
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer deleteUsers : wspConfig.getDeleteUsers()) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(deleteUsers);
                deleteUserList.add(deleteUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }
        // Slot rules apply only when a user was given. Visitor mode sets visitor and sync.
        // Registration requires a secret from 1 to 9999, so 0 or 10000 gives
        // ERROR_WSP_USER_SECRET. Otherwise a non-visitor needs index 1 to 8, so 9 gives
        // ERROR_WSP_USER_INDEX, and isChange requests a sync.
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {
                bleUser.setUserIndex(-1);// 重置为-1
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // An SSID is required. A missing server URL is filled from dataUrl, and at least one of
        // the two must exist. The OTA URL and an encryption key of exactly 16 characters, as
        // String.length counts them, are also required, so a 15-character key gives
        // ERROR_ILLEGAL_ARGUMENT.
        if (wspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-将dataUrl赋值给ServeUrl");
                // This writes into the caller's WiFi config object, which keeps the copied URL
                // after the call returns.
                wspConfig.getWifiConfig().setServeUrl(wspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The wifiInfo field is reassigned by each WSP or user-scale connect that carries a
            // WiFi config, so it holds the latest accepted settings.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-设置的WiFi信息为：ssid=" + wspConfig.getWifiConfig().getSsid()
                    + ", serverUrl=" + wspConfig.getWifiConfig().getServeUrl() + ", otaUrl=" + wspConfig.getOtaUrl());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice-配网信息为空");
        }
        bleScale.setSupportIdentifyWeight(bleDevice.isSupportWspIdentifyWeight());
        bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
        // OK below means the service was started. Pairing, WiFi and user results come later as
        // broadcasts to the scale receiver.
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Works like connectWspDevice, with these differences. The category is the device's scale
     * type, and the registered-user list turns into a delete list for empty slots. WiFi needs its
     * own server URL, with no dataUrl fallback. VA devices get an area-based fat grade and
     * ScaleVAManagerService, others a WSP custom config and ScaleWspBleService. Secret and index
     * failures use ERROR_USER_SECRET and ERROR_USER_INDEX.
     */
    public void connectUserScaleDevice(QNBleDevice bleDevice, QNUserScaleConfig wspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (wspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (bleDevice.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = wspConfig.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        // A null current user takes the same placeholder path as connectWspDevice, used for WiFi
        // setup without a user.
        QNUser user = wspConfig.getCurUser();
        BleUser bleUser;
        if (user == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.initWithBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user, bleDevice.isUserScale());
        }
        if (bleUser == null) {// 性别不正确
            QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        currentDevice = bleDevice;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(bleDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(bleDevice);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(bleDevice);
            scaleReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(bleDevice);
        }
        QNConfig baseParams = ConfigManager.getInstance().getConfig();
        int configUnit = baseParams == null ? 0 : baseParams.getUnit();
        configUnit = UnitConverter.toScaleUnit(configUnit);
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(configUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        int method = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        } else if (method == 0 || method == 10) {
            method = bleDevice.getMethodType();
        }
        if (user.isSelfhoodValid()) { // 指定算法生效，优先处理
            method = user.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "传入的用户信息 " + user);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "fmf: " + SdkState.fmf);
        bleScale.setAlgorithm(method);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        bleScale.setSupportBow(bleDevice.isSupportBow());
        if ("QardioBase X".equals(bleDevice.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setSupportWSPReadSN(bleDevice.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--秤类型:" + bleDevice.getDeviceType());
        // The device's own scale type is passed through, so the VA or WSP service receives the
        // real model's category rather than a fixed value.
        bleScale.setScaleCategory(bleDevice.getScaleType());
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), method));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--使用算法:" + method + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (bleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Slots 1 to 8 that no listed user occupies are scheduled for deletion. Example: users at
        // indices 1 and 3 give delete slots 2, 4, 5, 6, 7 and 8. An empty user list schedules all
        // eight.
        if (wspConfig.getUserlist() != null) {
            List<Integer> list = new ArrayList<>();
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (QNUser qnUser : wspConfig.getUserlist()) {
                list.add(qnUser.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "当前已注册用户坑位" + qnUser.getIndex());
            }
            // 未注册的坑位需要删除
            List<Integer> newList = new ArrayList<>();
            for (Integer item : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!list.contains(item)) {
                    newList.add(item);
                }
            }
            for (Integer integer : newList) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(integer);
                deleteUsers.add(visitUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "当前需删除的用户坑位" + integer);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // A non-empty explicit delete list replaces the one computed above, since both go to
        // setDeleteUser on the same singleton and this call runs later.
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer deleteUsers : wspConfig.getDeleteUsers()) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(deleteUsers);
                deleteUserList.add(deleteUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {
                bleUser.setUserIndex(-1);// 重置为-1
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // Same WiFi rules as connectWspDevice, except for the server URL check below.
        if (wspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The server URL must be set on the WiFi config itself here, because dataUrl is not
            // consulted.
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-设置的WiFi信息为：ssid=" + wspConfig.getWifiConfig().getSsid()
                    + ", serverUrl=" + wspConfig.getWifiConfig().getServeUrl() + ", otaUrl=" + wspConfig.getOtaUrl());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice-配网信息为空");
        }
        // Fat grade is 1 for the Asia area code and 2 for any other. Scale type 128 also turns on
        // visitor resistance adjustment.
        if (bleDevice.isVaScale()) { // VA配置
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(wspConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(wspConfig.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);
            if (wspConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            if (bleDevice.getScaleType() == 128) {
                bleScale.setSupportVisitorResistanceAdjust(true);
            }
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else { // wsp配置
            // Carries the same two switches as the VA branch, but in a WspCustomConfig, and takes
            // the identify-weight and adjust flags from the device.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(wspConfig.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(wspConfig.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            bleScale.setSupportIdentifyWeight(bleDevice.isSupportWspIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Takes the MAC from the device and shares disconnectByMac with the string overload.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (device == null) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        String mac = device.getMac();
        disconnectByMac(mac, callback);
    }

    /**
     * Rejects a null or empty MAC string before delegating.
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * Picks what to stop by matching the MAC in this order: kitchen device, ruler device, then the
     * current device. With no current device the call reports OK at once. A MAC that differs from
     * the current device gives ERROR_ILLEGAL_ARGUMENT. Otherwise the service for the device type
     * is stopped and OK is posted 200 ms later.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else if (rulerReceiver != null && rulerReceiver.getDevice() != null && mac.equals(rulerReceiver.getDevice().getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
        } else if (currentDevice == null) {
            // Nothing to stop, so OK is reported at once without the delay used below.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--还没有设置连接设备就调用断开连接");
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        } else if (!mac.equals(currentDevice.getMac())) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
            // Type 120 without one-to-one uses only the broadcast service. One-to-one devices of
            // type 120 fall to the final branch, which stops three services.
            ScaleBroadcastService.stop(appContext);
        } else if (currentDevice.getDeviceType() == 140) {
            // Type 140 stops either the VA manager or the WSP service. A one-to-one device also
            // stops the broadcast service.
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
            // Every other case stops the plain BLE, broadcast and kitchen services together, so it
            // does not depend on which one was started.
            ScaleBleService.stop(appContext);
            ScaleBroadcastService.stop(appContext);
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        }

        // The posted Runnable captures mac and callback. If another device is connected within the
        // 200 ms, the MAC comparison fails and currentDevice keeps that new device, while OK is
        // still reported.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "disconnectDevice方法调用");
        // 延迟回调断开结果
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 200 ms after disconnectByMac on the handler's thread. currentDevice is
                // cleared when it has this MAC, and OK is reported only then.
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
        }, 200);
    }

    /**
     * Shared precondition for discovery and connecting: BLE supported, adapter enabled, and
     * location permission unless GPS checks are off. It reports failures through the callback
     * itself, so callers only return on false.
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        // 是否不检查GPS
        boolean ignoreGps = config != null && config.isNotCheckGPS();
        // Android 12 模式下不检查GPS
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            ignoreGps = true;
        }
        // ignoreGps is true when the config disables GPS checks or Android 12 mode applies. Then
        // neither permission nor location state is tested.
        if (!ignoreGps) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                currentStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "checkBle--没有定位权限");
                return false;
            }
            // Location services being off only logs a warning. The check still passes.
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * Ignored without any callback when BLE is unsupported, before initialisation, or with a null
     * listener. connectionReceiver exists only after an initSdk passed its checks. It also
     * receives currentDevice, which may still be null.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * Unsupported and unauthorised states are reported to the listener at once, and the method
     * returns. A null listener unregisters the adapter-state receiver. Otherwise the receiver,
     * created here when missing, gets the listener.
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        // On this and the unsupported return, an existing adapter-state receiver keeps whatever
        // listener it had.
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // After this, the next initSdk call, through registerConnectionReceivers, creates
                // and registers a new receiver.
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * For a non-null listener, both receivers are rebuilt with the current device and user, so one
     * listener serves measurements and scale events. A null listener unregisters and drops both,
     * and later connects then fail with ERROR_MISS_DATA_LISTENER. sdkInitialized is not checked,
     * so this may be called before initSdk.
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Clearing both receivers lets a later setDataListener start from a clean registration.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setDataListener--listener==null");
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
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "setDataListener--设置蓝牙数据监听");
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        // Each receiver takes the current device and user at creation, so a listener replaced
        // after connecting still knows the device in use.
        dataReceiver = new DataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * Registers the dataReceiver field, so it must run after that field is assigned. The
     * connection-state action is also in the scale receiver's filter, so both receivers get it.
     */
    private void registerDataReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Registers the scaleReceiver field for connection state, serial number, user register, delete
     * and visit, sync completion, location, reset, identify-weight and user-scale config results.
     */
    private void registerScaleReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter);
    }

    /**
     * Same replace-or-clear pattern as setDataListener. The new receiver hears food-scale data
     * plus connection-state and error broadcasts.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * Same replace-or-clear pattern. The filter covers the five OTA actions plus the BLE error
     * action.
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * Does not return null. Without a stored config it returns a new default QNConfig that is not
     * stored, so changes made to it are not seen by other methods.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * targetUnit uses this SDK's unit codes and is converted to the scale's codes before
     * formatting, the same conversion the connect methods apply to the configured unit.
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        int configUnit = UnitConverter.toScaleUnit(targetUnit);
        return WeightFormatter.format(weight, configUnit);
    }

    /**
     * Each shorter buildUser overload fills the missing arguments with athlete type 0, SHAPE_NONE,
     * GOAL_NONE, clothes weight 0, index 0, secret 0 and no indicate config. All of them end in
     * the full overload.
     */
    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        return buildUser(
                id,
                height,
                gender,
                birthday,
                0,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0,
                0,
                0,
                callback
        );
    }

    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(
                id,
                height,
                gender,
                birthday,
                athleteType,
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                0,
                0,
                0,
                callback
        );
    }

    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        return buildUser(
                id,
                height,
                gender,
                birthday,
                0,
                shape,
                goal,
                0,
                0,
                0,
                callback
        );
    }

    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        return buildUser(
                id,
                height,
                gender,
                birthday,
                athleteType,
                shape,
                goal,
                0,
                0,
                0,
                callback
        );
    }

    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(
                id,
                height,
                gender,
                birthday,
                athleteType,
                shape,
                goal,
                clothesWeight,
                0,
                0,
                callback
        );
    }

    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(
                id,
                height,
                gender,
                birthday,
                athleteType,
                shape,
                goal,
                clothesWeight,
                index,
                secret,
                null,
                callback
        );
    }

    /**
     * Validates in this order: callback, initialisation, shape, goal, gender, id, birthday, age,
     * athlete type, algorithm match, then non-negative clothes weight, index and secret. The first
     * failure is reported and null returned. OK is reported only together with a non-null user.
     */
    public QNUser buildUser(@NonNull String id, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--还未初始化SDK就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (shape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--userShape==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (goal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--userGoal==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Gender must be exactly lower-case "male" or "female", so "Male" fails with
        // ERROR_USER_GENDER.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--设置gender异常;gender:" + gender);
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (id == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--userId==null");
            currentStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--birthDay==null");
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // A birthday whose age DateUtils computes as below 0 gets the same status as a missing
        // birthday.
        if (DateUtils.getAge(birthday) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Only 0 and 1 are accepted. connectWspDevice later passes this value to toWspAlgorithm.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--模式设置参数异常");
            currentStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Only -1 is an error here. 0 and 10 are accepted and are resolved to the device's method
        // type when connecting.
        int method = AlgorithmMatcher.matchAlgorithm(shape, goal);
        if (method == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--clothesWeight小于0:" + clothesWeight);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Index and secret are only required to be non-negative here. connectWspDevice and
        // connectUserScaleDevice enforce the 1 to 8 and 1 to 9999 ranges.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--index:" + index);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildUser--secret:" + secret);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser();
        user = user.build(id, height, gender, birthday, athleteType, shape, goal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "构建用户:" + user);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }

    /**
     * Builds a device from a raw scan record. QNBleDevice.buildDevice returning null becomes
     * ERROR_ILLEGAL_ARGUMENT. A successful build returns the device without an OK callback, unlike
     * the broadcast and kitchen builders.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildDevice--参数为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.buildDevice(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildDevice--广播数据异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * Builds a device from a model string and a MAC through updateModel, with no initialisation
     * check and no callback.
     */
    public QNBleDevice buildFlutterDevice(String mac, String model) {
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.updateModel(model, mac);
        return qnBleDevice;
    }

    /**
     * Parses the raw scan record and rejects it unless ScaleBleUtils.isQNScale and
     * BleScanFilter.isValid both accept it. Only scale types 120 and 121 produce a broadcast
     * device; any other gives ERROR_DEVICE_TYPE. callback is used without a null test.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // The scale type is computed before validity is checked, but it is used only after the
        // record passes both tests.
        ScanRecord scanInfo = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, scanInfo, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !BleScanFilter.isValid(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildBroadcastDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (scaleType == 121 || scaleType == 120) {
            QNBleBroadcastDevice bleBroadcastDevice = new QNBleBroadcastDevice();
            bleBroadcastDevice.buildData(appContext, result);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return bleBroadcastDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildBroadcastDevice--不是广播秤");
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanInfo = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, scanInfo, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !BleScanFilter.isValid(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildKitchenDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        boolean isBle;
        // Type 123 sets isBle true and 101 sets it false. buildData receives !isBle, which is true
        // only for type 101. Any other type gives ERROR_DEVICE_TYPE.
        if (scaleType == 123) {
            isBle = true;
        } else if (scaleType == 101) {
            isBle = false;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildKitchenDevice--不是厨房秤");
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        QNBleKitchenDevice device1 = new QNBleKitchenDevice();
        device1.buildData(result, !isBle);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return device1;
    }

    /**
     * Only type 100 devices with WiFi support are registered, through WifiRegisterTask with appId,
     * MAC and model ID. A MAC already in registeredMacs gets OK without a request. Type 140 and
     * every other type get ERROR_DEVICE_TYPE. sdkInitialized is not checked here.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            try {
                // Only starting the task is guarded. Its own outcome reaches callback from inside
                // WifiRegisterTask.
                WifiRegisterTask task = new WifiRegisterTask(this, callback, registeredMacs);
                task.execute(appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                currentStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * Stores the WiFi settings in connectionReceiver, then runs connectDevice, whose type-140
     * branch reads them back. device and wiFiConfig are used without null checks.
     * connectionReceiver is null until an initSdk call passes its checks, which is reported as
     * ERROR_NOT_INIT_SDK.
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wiFiConfig, QNResultCallback callback) {
        // For type 140, checkServerVail returning true is treated as a parameter error and stops
        // the call.
        if (device.getDeviceType() == 140 && wiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wiFiConfig.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        // The password and SSID must both pass their own checks, for every device type.
        if (!wiFiConfig.checkPWDVail() || !wiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        if (this.connectionReceiver == null) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The settings stay in connectionReceiver after this call, so a later connectDevice for a
        // type-140 device copies them as well.
        this.connectionReceiver.setWiFiConfig(wiFiConfig);
        connectDevice(device, user, callback);
    }

    /**
     * Wraps the listener in an external log listener whose maxFileSave returns 1. A null listener
     * still installs the wrapper, which then drops every log line.
     */
    public void setLogListener(QNLogListener listener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String content) {
                // listener is captured once, so a later setLogListener call installs a new wrapper
                // rather than changing this one.
                if (listener != null) {
                    listener.onLog(content);
                }
            }
        });
    }

    /**
     * Sets up the same user, algorithm and receiver state as connectDevice, but starts no service.
     * It returns a QNBleProtocolHandler built from the scale, user, device, delegate and context.
     * A user is required, checkBle is not run, and connectionReceiver is not updated.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser qnUser, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--user==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--delegate==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        if (bleUser == null) {// 性别不正确
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        currentDevice = device;
        currentUser = qnUser;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }
        QNConfig baseParams = ConfigManager.getInstance().getConfig();
        int configUnit = baseParams == null ? 0 : baseParams.getUnit();
        configUnit = UnitConverter.toScaleUnit(configUnit);
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(configUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        int method = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (method == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "buildProtocolHandler--匹配算法失败:" + currentStatus.getMsg());
            return null;
        } else if (method == 0 || method == 10) {
            method = device.getMethodType();
        }
        if (qnUser.isSelfhoodValid()) { // 指定算法生效，优先处理
            method = qnUser.getSelfhood();
        }
        bleScale.setAlgorithm(method);
        bleScale.setMac(device.getMac());
        // Category mapping here is simpler than in connectDevice: type 160 gives 126, WiFi support
        // gives 130, and everything else gives 100.
        if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * Stores the two notification strings after the usual checks. Before initialisation it reports
     * currentStatus as it stands, without assigning a new one.
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "setNotificationInfo--" + currentStatus.getMsg());
            return;
        }
        notificationTitle = title;
        notificationContent = content;
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }

    /**
     * Derives body data from a weight and time without a scale, when SdkState enables the feature.
     * qnUser must be non-null. The user is converted as a non-user-scale user. Null is returned
     * when the feature is off or the gender cannot be converted.
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int areaType, double weight, Date date) {
        if (!SdkState.isPhysiqueCalculationSupported()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "当前配置不支持体质推算");
            return null;
        }
        BleUser user = qnUser.toBleUser(qnUser, false);
        if (user == null) {
            QNLogUtils.logAndWrite("QNUser", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(date);
        // The Asia area code selects type 8 and any other value selects 1. It goes, with height,
        // age, gender and athlete type, into initWithSecAthlete.
        int type = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            type = 8;
        }
        data.initWithSecAthlete(type, user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType(), BleScaleData.getAdjustProtein());
        QNScaleData qnScaleData = new QNScaleData().convertDataWithPhysiqueCalculation(data);
        return qnScaleData;
    }

    /**
     * Rebuilds scale data from caller values only if they agree with a packed JSON record. Weight
     * must match within 0.5, the measure time, model ID and heart rate exactly, and both
     * resistances exactly. A null unpack, a JSON error or any mismatch returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser qnUser, String modelId, double weight, int resistance500, int secResistance500, int hr, String dataJson, Date dataTime) {
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String jsonStr = YLPacker.unpack(dataJson);
        QNLogUtils.error("dataJson=", jsonStr);
        if (jsonStr == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "hmac 不合法，无法进行解析");
            return null;
        }
        // mac, category and user_scale_flag are optional in the JSON and default to "", 0 and 0.
        // The other six keys are required, and a missing one throws JSONException, which returns
        // null.
        String mac = "";
        int scaleCategory = 0;
        int userScaleFlag = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String serverModeId = jsonObject.getString("model_id");
            double serverWeight = jsonObject.getDouble("weight");
            Object serverMeasureTime = jsonObject.get("measure_time");
            int serverResistence50 = jsonObject.getInt("resistance_50");
            int serverResistence500 = jsonObject.getInt("resistance_500");
            int serverhr = jsonObject.getInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                scaleCategory = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                userScaleFlag = jsonObject.getInt("user_scale_flag");
            }

            // Example: caller weight 70.2 and record weight 70.6 differ by 0.4 and pass. 70.8
            // would differ by 0.6 and fail.
            if (Math.abs(serverWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "体重不一致,weight=" + weight + ",hWeight=" + serverWeight);
                return null;
            }
            String curMeasureTime;
            // measure_time may be text or a number, and the local time is formatted to match. Text
            // is compared with "yyyy-MM-dd HH:mm:ss" in the default time zone. A number is
            // compared with whole seconds since the epoch, e.g. dataTime 5,999 ms becomes "5".
            if (serverMeasureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                curMeasureTime = simpleDateFormat.format(dataTime);
            } else {
                // 10位时间戳
                curMeasureTime = String.valueOf(dataTime.getTime() / 1000);
            }
            // The JSON value is turned into its string form and compared ignoring case, so a
            // numeric record must print exactly as the seconds string.
            if (!String.valueOf(serverMeasureTime).equalsIgnoreCase(curMeasureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "上传时间不一致,measureTime=" + curMeasureTime + ",hMeaureTime=" + serverMeasureTime);
                return null;
            }
            // 设备型号
            if (TextUtils.isEmpty(serverModeId) || !serverModeId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + serverModeId + "modeId： " + modelId);
                return null;
            }
            // 心率
            if (serverhr != hr) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "心率不一致,heartRate=" + hr + ",hHeartRate=" + serverhr);
                return null;
            }
            // 阻抗
            if (Math.abs(resistance500 - serverResistence50) > 0.5 || Math.abs(secResistance500 - serverResistence500) > 0.5) {
                // Reached when resistance500 differs from resistance_50 or secResistance500 from
                // resistance_500. Both sides are ints, so "more than 0.5" means any difference at
                // all.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "阻抗不一致,resistance=" + resistance500 + ",hResistance_50=" + serverResistence50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "阻抗不一致,secResistance=" + secResistance500 + ",hResistance_500=" + serverResistence500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        QNBleDevice device = new QNBleDevice();
        device = device.updateModel(modelId, mac);
        scaleStoreData.setUser(qnUser);
        scaleStoreData.setWeight(weight);
        // The stored values are 3·sec − 1.5·res and 1.5·res − sec, rounded half up. Example: res
        // 400 and sec 500 give 1500 − 600 = 900 and 600 − 500 = 100. res 401 gives 898.5, which
        // rounds to 899. String.valueOf keeps the double's decimal text, so halves round as
        // written.
        scaleStoreData.setResistance50(new BigDecimal(String.valueOf(secResistance500 * 3 - resistance500 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleStoreData.setResistance500(new BigDecimal(String.valueOf(resistance500 * 1.5 - secResistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleStoreData.setHeartRate(hr);
        scaleStoreData.setCategory(scaleCategory);
        scaleStoreData.setMeasureTime(dataTime);
        scaleStoreData.setUserScaleFlag(userScaleFlag);
        scaleStoreData.setBleDevice(device);
        QNScaleData scaleData = scaleStoreData.generateScaleData();
        return scaleData;
    }

    /**
     * Returns the ordinal of a QNBLEState, not the enum, so callers depend on the enum's
     * declaration order. Any exception while reading the adapter state maps to Unknown.
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        int state;
        if (!BleUtils.isSupportBLE(appContext)) {
            state = QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasBlePermission(appContext)) {
            state = QNBLEState.Unauthiorized.ordinal();
        } else {
            try {
                boolean result = BleUtils.getBluetoothAdapter(appContext).isEnabled();
                if (result) {
                    state = QNBLEState.PoweredOn.ordinal();
                } else {
                    state = QNBLEState.PoweredOff.ordinal();
                }
            } catch (Exception e) {
                state = QNBLEState.Unknown.ordinal();
            }
        }
        return state;
    }

    /**
     * Requires the kitchen listener and passes checkBle, then starts ScaleFoodietManager with
     * category 101. kitchenDevice is set so that disconnectByMac sends this MAC to the kitchen
     * manager.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectBleKitchenDevice");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectBleKitchenDevice--" + currentStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectBleKitchenDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        kitchenDevice = device;
        kitchenReceiver.setDevice(device);
        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        // OK is reported once the connection is started. Kitchen-scale data arrives later through
        // the kitchen receiver.
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigStore.getInstance().setConfig(config);
    }

    /**
     * Asks ScaleWspBleService to reset the device. Any false result is reported as
     * ERROR_DEVICE_TYPE, whatever its cause. callback must be non-null.
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        boolean result = ScaleWspBleService.reset(appContext);
        if (result) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Switches the user on a connected scale through ScaleVAManagerService, with the same
     * algorithm resolution and eight-electrode override as the connect methods. currentUser and
     * the receivers are not updated. A missing current device or a false result gives
     * ERROR_DEVICE_TYPE.
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = user.toBleUser(user, currentDevice.isUserScale());
        if (bleUser == null) {// 性别不正确
            QNLogUtils.logAndWrite("QNUser", "switchUserScaleUser--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        int method = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        } else if (method == 0 || method == 10) {
            method = currentDevice.getMethodType();
        }
        // 指定算法生效，优先处理
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "切换到用户 " + user);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "fmf: " + SdkState.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), method));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "switchUserScaleUser--使用算法:" + method + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        boolean result = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);
        if (result) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Routes by the current device's scale type: 128, 129 and 134 go to the VA service, 131 to
     * ScaleWspBleService and 132 to ScaleNewWspService. No current device, any other type or a
     * false result gives ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> deleteUsers, QNResultCallback callback) {
        boolean result = false;
        if (currentDevice != null) {
            switch (currentDevice.getScaleType()) {
                case 128:
                case 129:
                case 134:
                    result = ScaleVAManagerService.getInstance(appContext).deleteUser(deleteUsers);
                    break;
                case 131:
                    result = ScaleWspBleService.deleteUser(appContext, deleteUsers);
                    break;
                case 132:
                    result = ScaleNewWspService.deleteUser(appContext, deleteUsers);
                    break;
            }
        }
        if (result) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Needs both a current user and device. VA scales are tested before WSP scales, and a device
     * that is neither gives ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean result = false;
        if (currentDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(appContext).identifyWeight(weight);
        } else if (currentDevice.isWspScale()) {
            result = ScaleWspBleService.identifyWeight(appContext, weight);
        }
        if (result) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Same routing and failure status as updateUserScaleIdentifyWeight. isClose and enableTemp are
     * passed through unchanged.
     */
    public void setFatMeasurementSwitch(boolean isClose, boolean enableTemp, QNResultCallback callback) {
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean result = false;
        if (currentDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(isClose, enableTemp);
        } else if (currentDevice.isWspScale()) {
            result = ScaleWspBleService.setFatMeasurementSwitch(appContext, isClose, enableTemp);
        }
        if (result) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }

    /**
     * Returns the loaded file's update timestamp under "update_time_stamp", plus one entry per
     * model mapping the internal model to the model. A later model with the same internal name
     * overwrites an earlier one in the HashMap.
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        Map<String, String> map;
        if (!sdkInitialized) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        map = new HashMap<>();
        map.put("update_time_stamp", String.valueOf(SdkState.updateTimeStamp));
        for (int i = 0; i < SdkState.models.size(); i++) {
            FileData.ModelsBean modelsBean = SdkState.models.get(i);
            map.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return map;
    }

    /**
     * Requires the ruler receiver from setBleRulerListener, but checks neither sdkInitialized nor
     * Bluetooth state. The tape user gets an empty user ID and the device's MAC, model ID and
     * Bluetooth name.
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.6", "connectRulerDevice--BleRulerListener==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        rulerReceiver.setDevice(device);
        TapeUser user = new TapeUser();
        user.setUserId("");
        user.setMac(device.getMac());
        user.setInternalModel(device.getModeId());
        user.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(appContext, user);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.6", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Goes through the public MAC overload, so it needs initialisation. It reaches
     * TapeBleService.stop only through the ruler match in disconnectByMac, when no kitchen device
     * has this MAC first.
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice bleDevice, @NonNull QNResultCallback callback) {
        disconnectDevice(bleDevice.getMac(), callback);
    }
}
