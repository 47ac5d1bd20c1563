/*
 * Exposes a single-instance Bluetooth scale API whose public methods only work after
 * initialization has validated an encrypted configuration file and set the shared static
 * `initialized` flag and `status` result. initSdk hands the file to InitTask, which runs
 * loadFirstDataFile, then decodeFileData, then may call fetchRemoteConfig, and finally
 * verifyPackageName, which reports the outcome through the caller's callback. After that,
 * discovery runs through a local-broadcast DiscoveryReceiver. Connecting picks a background
 * service by device type and scale category. Results come back through receivers that each hold
 * the current device and user, and these receivers are created by the listener setters. For this
 * reason, setDataListener or setKitchenDataListener must be called before the matching connect
 * method, and setBleDeviceDiscoveryListener before startBleDeviceDiscovery.
 */
package com.qn.device.out;

import qn.sdk.internal.config.ConfigManager;
import qn.sdk.internal.config.UnitHelper;
import qn.sdk.internal.receiver.BluetoothStateReceiver;
import qn.sdk.internal.receiver.ConnectionReceiver;
import qn.sdk.internal.receiver.DiscoveryReceiver;
import qn.sdk.internal.util.AlgorithmMatcher;
import qn.sdk.internal.util.ApiAsyncTask;
import qn.sdk.internal.util.ConfigStore;
import qn.sdk.internal.util.CoordinateUtils;
import qn.sdk.internal.util.DateUtils;
import qn.sdk.internal.util.FileDataParser;
import qn.sdk.internal.util.FileStore;
import qn.sdk.internal.util.RemoteConfigFetcher;
import qn.sdk.internal.util.ScanValidator;
import qn.sdk.internal.util.SdkInfo;
import qn.sdk.internal.util.WeightConverter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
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
 * 蓝牙SDK对外接口类。
 */
public class QNBleApi implements QNUnit {

    /**
     * Scan identifier passed to BleScanService.startScan whenever startBleDeviceDiscovery begins a
     * scan, so every scan started by this class shares this one id.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    private static final String TAG = "QNBleApi-qnsdkX-2.5.6";

    /**
     * Lazy holder for the single QNBleApi. initInstance builds the instance only when the field is
     * still null, so the context given on later calls is ignored and the first application context
     * is kept for the life of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void initInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Application context captured in the constructor. Every receiver registration, file read and
     * service start in this class uses it rather than a caller's activity.
     */
    private Context appContext;
    /**
     * Handler used to deliver the delayed disconnect result in disconnectByMac and also passed to
     * each new DiscoveryReceiver.
     */
    private SafeHandler safeHandler;
    /**
     * Developer id stored by each initSdk overload before validation. checkAppIdAndPackage
     * compares it with SdkInfo.appId, and fetchRemoteConfig and registerWiFiBleDevice send it with
     * their requests.
     */
    private String appId;
    /**
     * Key-value cache that stores, under the appId key, the time in milliseconds of the last
     * successful remote config fetch. fetchRemoteConfig uses it to limit network requests to one
     * per 30 minutes.
     */
    private ConfigStore cacheStore;
    /**
     * Callback held while InitTask runs. runInBackground skips loading when it is null, and
     * afterRun clears it after the background step finishes.
     */
    private QNResultCallback initCallback;
    /**
     * Static gate checked by most public methods. verifyPackageName sets it to true only when
     * checkAppIdAndPackage leaves status at OK; checkAppIdAndPackage resets it to false before
     * every check.
     */
    static boolean initialized;
    private DiscoveryReceiver discoveryReceiver;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private ConnectionReceiver connectionReceiver;
    private DataReceiver dataReceiver;
    /**
     * Last result code shared by every method, instance and static context alike. Many methods
     * overwrite it before reporting, so it reflects the most recent operation rather than the
     * initialization outcome.
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
    private QNUser currentUser;
    /**
     * Scale that the latest connectDevice, connectWspDevice or buildProtocolHandler call targeted.
     * disconnectByMac uses it to pick which services to stop, and stopBleDeviceDiscovery reads its
     * type.
     */
    private QNBleDevice currentDevice;
    private QNBleKitchenDevice currentKitchenDevice;
    /**
     * WiFi settings built by connectWspDevice when the WSP config carries a WiFi section; the
     * instance field is overwritten on each such call.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Package names split from the config file's comma-separated list. An empty list means any
     * package passes checkAppIdAndPackage.
     */
    private List<String> allowedPackageNames = new ArrayList<>();
    private ScaleReceiver scaleReceiver;
    private KitchenReceiver kitchenReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;

    /**
     * MAC addresses handed to RegisterDeviceTask; registerWiFiBleDevice reports success without a
     * request when the MAC is already present.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * Runs once through InstanceHolder. It installs a fresh default QNConfig into ConfigManager so
     * getConfig and the connect methods find a non-null config before the caller sets one.
     */
    private QNBleApi(Context context) {
        this.appContext = context.getApplicationContext();
        this.safeHandler = new SafeHandler(context.getApplicationContext());
        this.cacheStore = ConfigStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Handler created without an explicit Looper, so it binds to the looper of the thread that
     * constructs the singleton. Runnables posted with postDelayed are run through their own
     * callback and do not pass through handleMessage.
     */
    private static class SafeHandler extends Handler {

        /**
         * Weak reference so the handler does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;

        public SafeHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the context has been collected are dropped; messages that
            // arrive while it exists are also not acted on in this method.
            if (contextRef.get() == null) {
                return;
            }
        }
    }

    /**
     * 获取SDK对外提供方法的唯一实例对象
     *
     * @param context 上下文，内部使用其Application的Context
     * @return 相关SDK对外方法的实例化对象
     */
    public static QNBleApi getInstance(Context context) {
        // Only the application context is passed on, so an Activity handed in by the caller is not
        // retained by the singleton.
        InstanceHolder.initInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 注册连接状态与蓝牙系统状态的监听
     */
    private void registerConnectionReceivers() {
        //连接状态变化的监听
        if (connectionReceiver == null) { // 连接状态
            // Guarded by the null check so that repeated initSdk calls register only one
            // connection receiver. It listens on LocalBroadcastManager, which carries in-process
            // broadcasts from the scale services for connection state, errors, service discovery,
            // readiness and connect timeout.
            connectionReceiver = new ConnectionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");

            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(connectionReceiver, intentFilter);
        }
        //蓝牙系统状态变更监听
        if (bluetoothStateReceiver == null) {
            // The adapter state change is a system broadcast, so this receiver is registered on
            // the application context rather than on LocalBroadcastManager, and
            // setBleStateListener unregisters it the same way.
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            appContext.registerReceiver(bluetoothStateReceiver, intentFilter);
        }
    }

    /**
     * 注册连接后的数据接收事件
     */
    private void registerDataReceivers() {
        // 注册连接状态的监听
        {
            // Registers whatever dataReceiver currently holds. setDataListener assigns a new
            // receiver immediately before calling this, and calling it with no receiver assigned
            // would pass null to registerReceiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(dataReceiver, intentFilter);
        }
    }

    /**
     * 注册wsp事件
     */
    private void registerScaleReceivers() {
        // 注册连接状态的监听
        {
            // Same pattern as registerDataReceivers for scaleReceiver: user registration,
            // deletion, visit, sync-complete and location or serial-number events all go to the
            // one receiver, and setDataListener must assign it first.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
            intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(scaleReceiver, intentFilter);
        }
    }

    /**
     * 初始化区域、算法文件路径
     *
     * @param firstDataFilePath 文件路径地址
     * @param isLocal           是否为本地文件
     * @param callback          回调
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // Entry point for every file-based load. InitTask calls it with isLocal false for the
        // developer's path; fetchRemoteConfig calls it with isLocal true for the cached copy. Each
        // failure sets status to ERROR_FIRST_DATA_FILE_URI and reports through the callback before
        // returning.
        if (!FileStore.exists(appContext, firstDataFilePath)) {
            QNLogUtils.error(TAG, "initSdk--" + "初始化文件地址错误" + ",firstDataFilePath:" + firstDataFilePath);
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        String firstData = FileStore.read(appContext, firstDataFilePath);

        // Line breaks are stripped and the ends trimmed so that only the encoded text reaches
        // decryption; the content-based initSdk applies the same normalization to its input.
        firstData = firstData.replaceAll("\\n", "").trim();

        QNLogUtils.log(TAG, "initSdk--" + "初始化文件读取数据:" + firstData + "；isLocal：" + isLocal);

        if (firstData == null) {
            QNLogUtils.error(TAG, "initSdk--" + "初始化文件地址错误");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // A file that exists but holds only whitespace or line breaks becomes empty after the
        // trimming above and is rejected here.
        if (firstData.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--" + "初始化文件读取数据异常,数据为空");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        decodeFileData(firstData, isLocal, callback);
    }

    /**
     * 解析数据
     *
     * @param firstData 要解析的数据
     * @param isLocal   是否为本地文件
     * @param callback  回调
     */
    private void decodeFileData(String firstData, boolean isLocal, QNResultCallback callback) {
        // Decrypts and parses the configuration, checks appId and package, saves the result to
        // SdkInfo, and either finishes offline or starts the online check. A null parse result is
        // reported as ERROR_INIT_FILE.
        firstData = EncryptUtils.decrypt(firstData);

        QNLogUtils.companyLog(TAG, "decodeFileData：" + firstData);

        FileData fileData = FileDataParser.parse(firstData);

        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--" + "解析出来的数据异常：" + firstData);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);

        // 本地文件比已保存的配置旧或appId不一致时，直接按已保存的配置校验
        if (isLocal && (SdkInfo.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkInfo.appId.equals(fileData.getAppId()))) {
            // 即使仅本地模式，仍然要校验包名的匹配性
            verifyPackageName(callback);
            return;
        }

        // 本地校验：appId
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 本地校验：包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 保存到配置
        SdkInfo.save(fileData);

        // The online check runs only for server type 0 on the first, non-local pass. The reload
        // that fetchRemoteConfig triggers passes isLocal true, so the fetch does not chain into
        // another fetch.
        boolean needOnlineCheck = fileData.getServerType() == 0 && !isLocal;

        // The list is rebuilt on each successful decode. Entries are split on commas without
        // trimming, so "a.b, c.d" yields " c.d" with its leading space, which the exact match in
        // checkAppIdAndPackage compares as written.
        allowedPackageNames.clear();

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            allowedPackageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        // On this path verifyPackageName reports to the callback first, and fetchRemoteConfig can
        // then report again after its reload, so one initSdk call can deliver more than one
        // result.
        if (needOnlineCheck) {
            QNLogUtils.log("decodeFileData--" + "联网检查配置文件合法性");
            // 本地包名校验
            verifyPackageName(callback);
            fetchRemoteConfig(appId, callback);
        } else {
            // 本地包名校验
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--" + "离线检查配置文件合法性");
        }
    }

    /**
     * Final step of every initialization path. It sets initialized and a default ScanConfig only
     * when the appId and package check returns OK, and reports the status either way. A null
     * callback is tolerated here because fetchRemoteConfig's fallbacks pass the caller's callback
     * straight through.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppIdAndPackage(appId);

        if (status.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            initialized = true;
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            initialized = false;
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + status.getMsg());
        }
    }

    /**
     * 获取配置信息
     *
     * @param appId    唯一标识
     * @param callback 回调
     */
    private void fetchRemoteConfig(String appId, QNResultCallback callback) {
        // 30分钟最多请求1次联网
        long lastTime = cacheStore.getLong(appId, 0L);
        if (System.currentTimeMillis() - lastTime < 30 * 60 * 1000) {
            loadFirstDataFile(FileStore.getFilePath(appContext), true, callback);
            return;
        }

        try {
            // The response is kept encrypted in `json` for writing to disk; only the decrypted
            // copy is parsed for its code field.
            String json = RemoteConfigFetcher.fetch(appId);
            String jsonHandle = EncryptUtils.decrypt(json);

            QNLogUtils.companyLog(TAG, "请求结果:", jsonHandle);

            String code = new JSONObject(jsonHandle).getString("code");
            // 判断是否为合法App
            if (code.equalsIgnoreCase("50000")) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                //开发者提供的appId有误，请检查application id是否填写正确
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // 接口提示过于频繁
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // 更新时间戳
            cacheStore.putLong(appId, System.currentTimeMillis());
            boolean success = FileStore.write(appContext, json);
            if (success) {
                // The freshly written file is decoded through the normal local path, which
                // decrypts it again and repeats the appId and package checks.
                loadFirstDataFile(FileStore.getFilePath(appContext), true, callback);
            } else {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // When no cached file exists, validation runs only against whatever SdkInfo already
            // holds; otherwise the last cached file is reloaded as a local file.
            if (!FileStore.hasCache(appContext)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；" + "initSdk--" + e.toString());
                verifyPackageName(callback);
                return;
            }
            loadFirstDataFile(FileStore.getFilePath(appContext), true, callback);
        }
    }

    /**
     * 校验appId和包名的匹配
     *
     * @param appId 专有编号
     */
    private void checkAppIdAndPackage(String appId) {
        // The flag is cleared first, so any failure below leaves the SDK uninitialized even if an
        // earlier initialization succeeded. Example: with allowed names ["com.a", "com.b"] and
        // package "com.b", the loop reaches "com.b" and sets OK; with "com.c" it ends on
        // ERROR_PACKAGE_NAME.
        initialized = false;
        //配置文件中 appid校验
        String currentAppId = SdkInfo.appId;
        // A null appId or one differing from the saved value, including by case, gives
        // ERROR_INVALIDATE_APP_ID before packages are looked at.
        if (appId == null || !appId.equals(currentAppId)) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        //配置文件中 appId允许的包名校验
        if (allowedPackageNames.isEmpty()) {
            status = CheckStatus.OK;
            return;
        }
        String currentPackageName = appContext.getPackageName();
        for (String packageName : allowedPackageNames) {
            if (packageName.equals(currentPackageName)) {
                status = CheckStatus.OK;
                return;
            }
        }
        status = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 开启增强广播
     */
    private void startEnhancedBroadcast(QNConfig config) {
        // 增强广播
        if (Build.VERSION.SDK_INT >= 21) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {

                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            }).advertise(appContext, "00:00:00:00:00:00", "0000",
                    UnitTransform.bleToBroadcast(config.getUnit()));
        }

    }

    /**
     * 停止增强广播
     */
    private void stopEnhancedBroadcast() {
        // 增强广播
        if (Build.VERSION.SDK_INT >= 21) {
            // A new empty callback object is handed to getInstance on each stop; stop itself uses
            // only the context.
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
     * 检查蓝牙是否可用，以及定位权限（未配置跳过GPS检查时）
     *
     * @param callback 检查失败时回调
     * @return 是否通过检查
     */
    private boolean checkBluetoothAndLocation(@NonNull QNResultCallback callback) {
        // The checks run in a fixed order, and the first failure sets status, reports through the
        // callback, and returns false. On success the callback is not called, so callers report
        // their own result afterwards.
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        // When config is null, the GPS check is not skipped, so location permission is required.
        boolean isNotCheckGps = false;
        if (config != null) {
            isNotCheckGps = config.isNotCheckGPS();
        }
        if (!isNotCheckGps) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            // Location services being off only produces a log entry; the method still returns
            // true.
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 设置SDK的基础信息
     *
     * @param appId         描述开发者ID
     * @param firstDataFile 描述SDK的初始化配置文件路径
     * @param callback      回调
     */
    public void initSdk(@NonNull final String appId, @NonNull final String firstDataFile, @NonNull QNResultCallback callback) {
        // Path-based initialization. Argument and BLE checks report synchronously, but the actual
        // result arrives later from InitTask, so the callback fires on a different call stack from
        // this method.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // appId is stored before the background task starts because decodeFileData and
        // checkAppIdAndPackage read the field rather than a parameter.
        this.appId = appId;
        try {

            initCallback = callback;
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
        // 注册连接监听
        registerConnectionReceivers();
    }

    /**
     * 设置SDK的基础信息
     *
     * @param appId         开发者ID
     * @param firstDataFile SDK初始化配置资源文件
     * @param callback      异步回调
     */
    public void initSdk(@NonNull final String appId, @NonNull final URI firstDataFile, @NonNull QNResultCallback callback) {
        // Same flow as the path overload, but the URI is first converted with new File(URI), which
        // throws IllegalArgumentException for non-file or non-absolute URIs. That exception is
        // caught below and reported as ERROR_ILLEGAL_ARGUMENT.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            String filePath = new File(firstDataFile).getAbsolutePath();
            initCallback = callback;
            new InitTask(this).execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
        // 注册连接状态的监听
        registerConnectionReceivers();
    }

    /**
     * 开发者直接传入相关数据内容来完成SDK的初始化操作。
     *
     * @param appId       开发者ID
     * @param fileContent 加密后的内容，包含SDK必要的配置数据。
     * @param isLocal     是否为离线数据
     * @param callback    异步回调
     */
    public void initSdk(String appId, String fileContent, boolean isLocal, QNResultCallback callback) {
        // Content-based initialization that runs entirely on the caller's thread. It decrypts and
        // parses the given text, checks appId and package, saves to SdkInfo and verifies, without
        // the timestamp comparison or the online fetch used on the file path.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = callback;

        // The same newline stripping and trimming as loadFirstDataFile, so content copied from a
        // file with line breaks decrypts the same way.
        fileContent = fileContent.replaceAll("\\n", "").trim();

        String firstData = EncryptUtils.decrypt(fileContent);

        QNLogUtils.log(TAG, "decodeFileData：" + firstData);

        FileData fileData = FileDataParser.parse(firstData);

        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--" + "解析出来的数据异常：" + firstData);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 本地校验：appId
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--" + "APPID异常：" + fileData.getAppId());
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 本地校验：包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--" + "包名异常：");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 保存到配置
        SdkInfo.save(fileData);

        // 本地包名校验
        verifyPackageName(callback);
        registerConnectionReceivers();
    }

    /**
     * 开始蓝牙搜索
     * <p>
     * 调用{@link QNBleApi#setBleDeviceDiscoveryListener}方法来接受相关通知。
     * 直到调用{@link QNBleApi#stopBleDeviceDiscovery}停止搜索
     *
     * @param callback 异步回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Preconditions are checked in order: callback, initialization, discovery listener, then
        // Bluetooth and location. OK is reported once the scan service has been asked to start;
        // scan start, failure and found devices arrive later through DiscoveryReceiver actions.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Both the listener and its receiver are needed: passing null to
        // setBleDeviceDiscoveryListener clears only the receiver, which still makes this check
        // fail.
        if (discoveryListener == null || discoveryReceiver == null) {
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetoothAndLocation(callback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // 如果有广播的配置开启广播
        boolean isNotCheckGps = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isNotCheckGps = config.isNotCheckGPS();
            // 增强广播
            if (config.isEnhanceBleBroadcast()) {
                // Enhanced advertising is started before the scan whenever the config enables it;
                // stopBleDeviceDiscovery stops it again under the same condition.
                startEnhancedBroadcast(config);
            }
        }

        //是否支持 定位
        if (isNotCheckGps) {
            // When GPS checks are skipped, the three-argument overload receives the flag;
            // otherwise the two-argument overload is used.
            BleScanService.startScan(appContext, SCAN_ID, isNotCheckGps);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }

        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置蓝牙搜索监听
     *
     * @param listener 蓝牙搜索监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops and unregisters the existing receiver and clears it, but leaves
        // discoveryListener pointing at the previous listener.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                try {
                    LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // An existing receiver is unregistered without calling stop before the replacement is
        // created, so a scan already in progress is not halted by changing listeners.
        if (discoveryReceiver != null) { // 销毁已经存在的扫描
            try {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        // 接受扫描结果
        discoveryReceiver = new DiscoveryReceiver(listener, safeHandler, appContext);
        final IntentFilter intentFilter = new IntentFilter();
        //当搜索到设备
        intentFilter.addAction("action_device_appear");
        //当开始搜索
        intentFilter.addAction("action_start_scan");
        //当搜索结束
        intentFilter.addAction("action_stop_scan");
        //当搜索失败
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);

        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 停止蓝牙搜索
     *
     * @param callback 异步回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {

        // Enhanced advertising is stopped first whenever the config enables it, including for the
        // device types that skip the rest of the method.
        QNConfig config = ConfigManager.getInstance().getConfig();
        // 增强广播
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }

        if (this.currentDevice != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
            if (discoveryListener != null) {
                // While a device of type 124, 121, 120 or 123 is set, the discovery receiver keeps
                // running; only onStopScan and a result are delivered.
                discoveryListener.onStopScan();
                // For these device types the callback is reached only when a discovery listener is
                // set; with no listener the method returns without reporting.
                if (callback != null) {
                    status = CheckStatus.OK;
                    callback.onResult(status.getCode(), status.getMsg());
                }
            }
            return;
        }
        // Only the receiver is stopped here; the scan service started by startBleDeviceDiscovery
        // is not referenced by this method.
        if (discoveryReceiver != null) {
            discoveryReceiver.stop();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 根据设备信息连接设备
     *
     * @param device   被设置的设备
     * @param qnUser   使用的用户
     * @param callback 异步回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        // Validates input, records the device and user, writes the unit into the shared scale
        // config, chooses the algorithm and scale category, then starts one of several services by
        // device type. OK means the service was started; connection progress arrives later through
        // connectionReceiver.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + status.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 如果没有配置user
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            qnUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = qnUser.configure("123456789", 170, "male", calendar.getTime(),
                    0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);

            QNLogUtils.logAndWrite(TAG, "构建用户:" + qnUser);
        }

        // setDataListener must be called first; it creates both dataReceiver and scaleReceiver,
        // and either one missing gives ERROR_MISS_DATA_LISTENER.
        if (this.dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (this.scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothAndLocation(callback)) {
            //callback已经在 checkBluetoothAndLocation 里面回调
            return;
        }

        // A null BleUser is reported as a gender error, matching the gender rule that buildUser
        // enforces.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 设置连接设备
        this.currentDevice = device;
        this.currentUser = qnUser;
        if (this.connectionReceiver != null) {
            this.connectionReceiver.setDevice(device);
        }
        if (this.dataReceiver != null) {
            this.dataReceiver.setDevice(device);
            this.dataReceiver.setUser(qnUser);
        }

        if (this.scaleReceiver != null) {
            this.scaleReceiver.setDevice(device);
            this.scaleReceiver.setUser(qnUser);
        }

        // 设置秤端配置的单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // A missing config falls back to unit 0 before conversion; the converted unit is written
        // into the shared ScaleConfigManager and affects every later connection.
        int unit = config == null ? 0 : config.getUnit();
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(UnitHelper.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + status.getMsg());
            return;
        }

        // Results 0 and 10 are replaced by the device's own default. Example: SHAPE_NONE with
        // GOAL_NONE giving 10 makes the scale use device.defaultAlgorithm().
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.defaultAlgorithm();
        }

        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithm);

        bleScale.setAlgorithm(algorithm);

        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());

        // Category precedence: type 120 without one-to-one gives 121 or 120 depending on enhanced
        // broadcast; otherwise one-to-one gives 124, WiFi 130, eight-electrode 127, and everything
        // else 100. Example: a type 100 WiFi scale gives 130. The type 140 branch below overrides
        // the category with 131.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isEnhancedBroadcast()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else if (device.isBleEightElectro()) {
            bleScale.setScaleCategory(127);
        } else {
            bleScale.setScaleCategory(100);
        }

        // Type 120 and any one-to-one device use the broadcast service. Because this test comes
        // first, a one-to-one type 140 or 160 device takes this branch rather than its own. The
        // shared config's duration is set to 0 before the service starts.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean isNotCheckGps = false;
            QNConfig broadcast = ConfigManager.getInstance().getConfig();
            if (broadcast != null) {
                isNotCheckGps = broadcast.isNotCheckGPS();
                // 增强广播
                if (broadcast.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(broadcast);
                }
                broadcast.setDuration(0);
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, isNotCheckGps);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");

        } else if (device.getDeviceType() == 140) {
            // wsp 连接服务
            if (this.connectionReceiver != null && this.connectionReceiver.getWifiConfig() != null) {
                QNWiFiConfig qnWIFIConfig = this.connectionReceiver.getWifiConfig();
                QNWspConfig config1 = new QNWspConfig();
                WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                wifiInfo.setWifiName(qnWIFIConfig.getSsid());
                wifiInfo.setWifiPassword(qnWIFIConfig.getPwd());
                wifiInfo.setServerUrl(qnWIFIConfig.getServeUrl());
                wifiInfo.setFotaUrl(config1.getOtaUrl());
                wifiInfo.setEncryptionKey(config1.getEncryption());
                bleScale.setWspWiFIInfo(wifiInfo);
            }
            bleScale.setScaleCategory(131);
            bleScale.setResistanceDisrupt(true);
            // The matched algorithm is converted for the WSP protocol using the athlete type.
            // Eight-electrode models then override it with 7, so the conversion only matters for
            // other models.
            bleUser.setAlgorithm(AlgorithmMatcher.convertWspAlgorithm(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);

            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");

        } else if (device.isLefuScale()) {
            try {
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }

        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");

        } else {
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // The same OK path is reached from every branch above, including the one that starts no
        // service.
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 根据设备信息连接WSP秤设备
     *
     * @param device   被设置的设备
     * @param config   WSP配置项
     * @param callback 异步回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // WSP-only connection that validates the WSP config, user index or secret, optional
        // coordinates and WiFi settings, then starts ScaleWspBleService with category 131. Several
        // failures report CheckStatus constants directly without updating the static status.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Outside visitor mode, change and regist are exclusive. Example: visitor false with
        // change true and regist true is rejected, while visitor true with both flags set passes
        // this check and the visitor branch below wins.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (this.dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (this.scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothAndLocation(callback)) {
            return;
        }

        QNUser qnUser = config.getCurUser();
        BleUser bleUser;

        // With no user, a placeholder-free BleUser is built with index and key of -1 and the
        // current time as birthday, with visitor mode and sync both off. It is mirrored into a
        // QNUser so the shared receiver and algorithm code have a user to read, and the call
        // serves only network setup.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            qnUser = new QNUser();
            qnUser.applyBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                status = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        // Only models that support it read coordinates. Missing either value only logs and
        // connects without them, an invalid format is rejected, and valid values are normalized by
        // CoordinateUtils.format and written back into the caller's config before being copied to
        // bleScale.
        if (device.isSupportBow()) {
            String lng = config.getLongitude();
            String lat = config.getLatitude();

            if (TextUtils.isEmpty(lng) || TextUtils.isEmpty(lat)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (CoordinateUtils.isValid(lng) && CoordinateUtils.isValid(lat)) {

                    String correctLng = CoordinateUtils.format(lng);
                    String correctLat = CoordinateUtils.format(lat);
                    config.setLongitude(correctLng);
                    config.setLatitude(correctLat);

                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
        }

        // 设置连接设备
        this.currentDevice = device;
        this.currentUser = qnUser;
        if (this.connectionReceiver != null) {
            this.connectionReceiver.setDevice(device);
        }
        if (this.dataReceiver != null) {
            this.dataReceiver.setDevice(device);
            this.dataReceiver.setUser(qnUser);
        }

        if (this.scaleReceiver != null) {
            this.scaleReceiver.setDevice(device);
            this.scaleReceiver.setUser(qnUser);
        }

        // 设置秤端配置的单位
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(UnitHelper.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + status.getMsg());
            return;
        }

        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.defaultAlgorithm();
        }

        bleScale.setAlgorithm(algorithm);

        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());

        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmMatcher.convertWspAlgorithm(bleUser.getAthleteType(), algorithm));

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // 删除WiFi wsp列表中的用户
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                deleteUsers.add(user);
            }

            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // 配置用户
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);

            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else {
                if (!bleUser.isVisitorMode()) {
                    // 获取用户的index是否存在
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // 配置wifi
        if (config.getWifiConfig() != null) {

            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            } else if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);

            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Without a WiFi section the scale connects with no network settings attached.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        // WiFi wsp 服务
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备连接
     *
     * @param device   指定的设备
     * @param callback 异步回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Validates the callback, initialization and device, then delegates to disconnectByMac
        // with the device's MAC.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (device == null) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 断开设备连接
     *
     * @param mac      被设置的设备MAC地址
     * @param callback 异步回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // MAC-based variant with the same checks; an empty string is rejected as well as null.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * 内部断开连接
     *
     * @param mac      设备mac
     * @param callback 回调
     */
    private void disconnectByMac(final String mac, final QNResultCallback callback) {
        // A kitchen device whose mac matches takes precedence, and no scale service is stopped
        // in this branch.
        if (this.currentKitchenDevice != null && mac.equals(this.currentKitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            this.currentKitchenDevice = null;
        } else {
            // With no scale recorded the call reports OK at once, without the 200 ms delay used
            // below.
            if (this.currentDevice == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            // Only the recorded scale can be disconnected; a different MAC is rejected without
            // stopping anything.
            if (!mac.equals(this.currentDevice.getMac())) {
                status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }

            // Services stopped by type: 120 without one-to-one stops only the broadcast service;
            // 140 and 160 stop their own service plus broadcast when one-to-one; any other type,
            // including one-to-one type 120, stops the standard, broadcast and kitchen connections
            // together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
                ScaleWspBleService.stop(appContext);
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
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }

        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        // The device matching this MAC is captured now. After 200 ms it is cleared only if it is
        // still the current device, so a connection made within that window is not wiped. The
        // result is reported on the handler's thread.
        final QNBleDevice disconnectedDevice = currentDevice != null && mac.equals(currentDevice.getMac()) ? currentDevice : null;
        this.safeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice == disconnectedDevice) {
                    currentDevice = null;
                }
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            }
        }, 200L);
    }

    /**
     * 设置蓝牙设备的连接状态监听
     *
     * @param listener 监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Needs initialization because connectionReceiver exists only after initSdk. A null
        // listener only logs and leaves any earlier listener in place. The current device is
        // passed along so that events for an existing connection are matched.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙系统状态变化监听
     *
     * @param listener 蓝牙系统状态变化监听
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Reports Unsupported or Unauthiorized to the listener immediately when either check
        // fails. These checks come before the null test, so a null listener on such a phone just
        // returns.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }


        // Checks the legacy android.permission.BLUETOOTH permission by name.
        if (!BleUtils.hasPermission(appContext, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // A null listener unregisters the system receiver from the application context and clears
        // it; a later non-null listener creates a new one below.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }

        // This reuses the receiver created by initSdk, or creates and registers one if none exists.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            appContext.registerReceiver(bluetoothStateReceiver, intentFilter);
        }
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * 设置蓝牙-体脂秤设备的数据获取监听（数据包括测量相关数据、绑定用户数据）
     *
     * @param listener 蓝牙数据监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Works without initialization. Both receivers are replaced together and share the same
        // listener, each seeded with the current device and user. A null listener unregisters and
        // clears both, which makes the connect methods fail with ERROR_MISS_DATA_LISTENER until it
        // is set again.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            if (this.dataReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.dataReceiver);
                this.dataReceiver = null;
            }

            if (this.scaleReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.scaleReceiver);
                this.scaleReceiver = null;
            }
            return;
        }

        // 设置蓝牙数据事件监听
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        if (this.dataReceiver != null) {
            LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.dataReceiver);
        }
        dataReceiver = new DataReceiver(this.currentDevice, this.currentUser, listener);
        registerDataReceivers();

        // 设置秤数据事件监听
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        if (this.scaleReceiver != null) {
            LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.scaleReceiver);
        }
        scaleReceiver = new ScaleReceiver(this.currentDevice, this.currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 设置厨房称数据监听接口
     *
     * @param listener 蓝牙数据监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Replaces the kitchen receiver, which must exist before connectBleKitchenDevice. The
        // filter starts with the food-scale data action and adds connection-state and error
        // actions, so the receiver also sees connection events for other devices.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (this.kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.kitchenReceiver);
                this.kitchenReceiver = null;
            }
            return;
        }

        // 设置厨房秤数据事件监听
        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (this.kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);

        final IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        { // 连接状态
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");

            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.kitchenReceiver, intentFilter);
        }
    }

    /**
     * 全局拦截SDK异常日志
     *
     * @param logListener 异常日志监听
     */
    public void setLogListener(final QNLogListener logListener) {
        // A wrapper is installed even for a null listener; in that case messages are dropped
        // instead of the wrapper being removed.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {

            @Override
            public void onExternalLog(String s) {
                if (logListener != null) {
                    logListener.onLog(s);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    /**
     * 构造蓝牙输入设备
     *
     * @param bluetoothDevice  发现设备的原始参数
     * @param rssi             发现设备的RSSI
     * @param advertisementData 发现设备的广播数据
     * @param callback         异步回调代码和描述
     * @return 设备数据对象
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] advertisementData, @NonNull QNResultCallback callback) {
        // Parses a raw advertisement into a QNBleDevice. Errors go to the callback along with a
        // null return, but a successful parse returns the device without calling the callback at
        // all.
        QNBleDevice device = null;

        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return device;
        }
        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return device;
        }

        // 如果参数为空
        if (bluetoothDevice == null || advertisementData == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return device;
        }
        device = new QNBleDevice().parseAdvertise(bluetoothDevice, rssi, advertisementData);
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
        return device;
    }

    /**
     * 构造蓝牙输入设备，为Flutter准备的方法
     *
     * @param mac    蓝牙mac地址
     * @param modeId 设备modeId
     * @return 设备数据对象
     */
    public QNBleDevice buildFlutterDevice(String mac, String modeId) {
        // Builds a device from a MAC and model id alone, with no initialization or argument
        // checks.
        return new QNBleDevice().fromMacAndModel(mac, modeId);
    }

    /**
     * 构造蓝牙广播秤设备
     *
     * @param bluetoothDevice   蓝牙
     * @param rssi             蓝牙信号
     * @param advertisementData 广播参数
     * @param callback         异步回调代码和描述
     * @return 设备数据对象
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] advertisementData, @NonNull QNResultCallback callback) {
        // Unlike buildDevice, the callback is used without a null check, and success is reported
        // through it. The advertisement bytes are parsed into a ScanResult first; the result must
        // pass both the scale check and ScanValidator before its category is used.
        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisementData), rssi);
        int scanCategory = ScaleBleUtils.checkScaleType(result);

        if (!ScaleBleUtils.isQNScale(result) || !ScanValidator.isValid(result)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Only categories 120 and 121 produce a broadcast device; any other valid scale gives
        // ERROR_DEVICE_TYPE.
        if (scanCategory == 121 || scanCategory == 120) {
            QNBleBroadcastDevice device = new QNBleBroadcastDevice();
            device.buildData(appContext, result);

            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return device;
        }

        QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
        status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }

    /**
     * 构造蓝牙厨房秤设备
     *
     * @param bluetoothDevice   蓝牙
     * @param rssi             蓝牙信号
     * @param advertisementData 广播参数
     * @param callback         异步回调代码和描述
     * @return 设备数据对象
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] advertisementData, @NonNull QNResultCallback callback) {
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisementData), rssi);
        int scanCategory = ScaleBleUtils.checkScaleType(result);

        if (!ScaleBleUtils.isQNScale(result) || !ScanValidator.isValid(result)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Category 123 builds with false and category 101 with true; any other valid scale gives
        // ERROR_DEVICE_TYPE.
        if (scanCategory == 123) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(result, false);
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return device;
        } else if (scanCategory == 101) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(result, true);
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return device;
        }
        QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
        status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId    开发者用户编号
     * @param height    描述用户身高
     * @param gender    描述用户性别，"male"或"female"
     * @param birthDay  描述用户出生日期
     * @param callback  异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Each shorter overload fills the missing arguments with athlete type 0, SHAPE_NONE,
        // GOAL_NONE, clothes weight 0.0, index 0, secret 0 and no indicate config, then defers to
        // the full overload.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId       开发者用户编号
     * @param height       描述用户身高
     * @param gender       描述用户性别，"male"或"female"
     * @param birthDay     描述用户出生日期
     * @param athleteType 描述用户运动模式,是否开启运动员模式
     * @param callback     异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId    开发者用户编号
     * @param height    描述用户身高
     * @param gender    描述用户性别，"male"或"female"
     * @param birthDay  描述用户出生日期
     * @param userShape 描述用户体型，参考{@link UserShape}
     * @param userGoal  描述用户锻炼目标，参考{@link UserGoal}
     * @param callback  异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId       开发者用户编号
     * @param height       描述用户身高
     * @param gender       描述用户性别，"male"或"female"
     * @param birthDay     描述用户出生日期
     * @param athleteType 描述用户运动模式,是否开启运动员模式
     * @param userShape    描述用户体型，参考{@link UserShape}
     * @param userGoal     描述用户锻炼目标，参考{@link UserGoal}
     * @param callback     异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId       开发者用户编号
     * @param height       描述用户身高
     * @param gender       描述用户性别，"male"或"female"
     * @param birthDay     描述用户出生日期
     * @param athleteType 描述用户运动模式,是否开启运动员模式
     * @param userShape    描述用户体型，参考{@link UserShape}
     * @param userGoal     描述用户锻炼目标，参考{@link UserGoal}
     * @param clothesWeight 描述用户测量时着装衣物重量，单位：kg
     * @param callback      异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId       开发者用户编号
     * @param height       描述用户身高
     * @param gender       描述用户性别，"male"或"female"
     * @param birthDay     描述用户出生日期
     * @param athleteType 描述用户运动模式,是否开启运动员模式
     * @param userShape    描述用户体型，参考{@link UserShape}
     * @param userGoal     描述用户锻炼目标，参考{@link UserGoal}
     * @param clothesWeight 描述用户测量时着装衣物重量，单位：kg
     * @param index         目标用户编号
     * @param secret        目标用户secret
     * @param callback               异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 构造蓝牙输入用户
     *
     * @param userId       开发者用户编号
     * @param height       描述用户身高
     * @param gender       描述用户性别，"male"或"female"
     * @param birthDay     描述用户出生日期
     * @param athleteType 描述用户运动模式,是否开启运动员模式
     * @param userShape    描述用户体型，参考{@link UserShape}
     * @param userGoal     描述用户锻炼目标，参考{@link UserGoal}
     * @param clothesWeight 描述用户测量时着装衣物重量，单位：kg
     * @param index         目标用户编号
     * @param secret        目标用户secret
     * @param indicateConfig 用户配置信息
     * @param callback               异步回调代码和描述
     * @return 用户数据对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull final String gender, @NonNull Date birthDay,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight,
                            int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Checks run in a fixed order, so with several bad arguments only the first is reported.
        // For example, a null userId with gender "x" yields ERROR_USER_GENDER. Gender must be
        // exactly "male" or "female", so "Male" is rejected. Height is not checked.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // A negative comparison result from DateUtils.compareToToday rejects the birthday with
        // ERROR_USER_BIRTHDAY.
        int dateResult = DateUtils.compareToToday(birthDay);
        if (dateResult < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDay));
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (!(athleteType == 0 || athleteType == 1)) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // The same matching used at connect time runs here so that an unsupported shape and goal
        // pair is reported before the user is created.
        int algorithm = AlgorithmMatcher.matchAlgorithm(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:" + "userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNUser user = new QNUser();
        user = user.configure(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + user);
        // Success reports CheckStatus.OK directly and does not update the static status.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return user;
    }

    /**
     * 设置通知消息
     *
     * @param title    标题
     * @param message  消息
     * @param callback 回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String message, @NonNull QNResultCallback callback) {
        // When not initialized it reports whatever status the last operation left, which may
        // differ from ERROR_NOT_INIT_SDK.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!initialized) {
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + status.getMsg());
            return;
        }
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }


    /**
     * 获取全局配置
     */
    public QNConfig getConfig() {
        // The fallback config is new and not stored, so changes made to it do not reach
        // ConfigManager.
        QNConfig config = ConfigManager.getInstance().getConfig();
        return config != null ? config : new QNConfig();
    }

    /**
     * 将体重转换为目标单位的字符串
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The unit code is mapped with the same UnitHelper.toScaleUnit used by the connect methods
        // before formatting.
        return WeightConverter.convert(weight, UnitHelper.toScaleUnit(unit));
    }

    /**
     * 体质计算
     * @param user 用户属性
     * @param areaType 区域类型，亚洲 / 欧美
     * @param weight 测量体重
     * @param measureTime 测量时间
     * @return 返回体重相关的信息
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measureTime) {
        // Returns null when the saved configuration disables physique estimation or the user's
        // gender cannot be converted.
        if (!SdkInfo.isPhysiqueEnabled()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }

        BleUser qnUser = user.toBleUser(user);
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNUser", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }

        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        // The area type chooses the first argument to initWithAthlete: the Asia code gives 8 and
        // any other value gives 1.
        int type = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            type = 8;
        }
        data.initWithAthlete(type, qnUser.getHeight(), qnUser.calcAge(), qnUser.getGender(), qnUser.getAthleteType());

        return new QNScaleData().convertDataWithPhysiqueCalculation(data);
    }


    /**
     * 设置测量数据
     *
     * @param user        通过buildUser方法产生的user对象
     * @param modelId     modelId
     * @param weight      体重
     * @param resistance  脚到手阻抗
     * @param resistance2 脚到脚阻抗
     * @param heartRate   心率
     * @param hmac        加密的校验数据
     * @param measureTime 测量时间
     * @return 如果参数没问题，返回测量的数据，否则返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int resistance2, int heartRate, String hmac, Date measureTime) {
        // Rebuilds measurement data from caller values only if they match the encrypted record:
        // weight must be exactly equal, the measure time must match, the model id must be present
        // and equal, heart rate must be equal, and both resistances must agree. Any mismatch or
        // JSON error returns null.
        QNScaleStoreData scaleData = new QNScaleStoreData();
        String dataJson = EncryptUtils.decrypt(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String mac = "";
        try {
            JSONObject object = new JSONObject(dataJson);
            String model_id = object.getString("model_id");
            // optString returns an empty string when "mac" is absent, so the rebuilt device can
            // have an empty MAC.
            mac = object.optString("mac");
            Double hWeight = object.getDouble("weight");
            Object hMeaureTime = object.get("measure_time");
            int hResistance_50 = object.getInt("resistance_50");
            int hResistance_500 = object.getInt("resistance_500");
            int hHeartRate = object.getInt("heart_rate");

            if (hWeight.doubleValue() != weight) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            // The time format follows the record: a string value is compared with "yyyy-MM-dd
            // HH:mm:ss" in the default time zone, any other value with whole epoch seconds. For
            // example, 5,000 ms becomes "5".
            String strHMeaturTime = String.valueOf(measureTime.getTime() / 1000L);
            if (hMeaureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                strHMeaturTime = simpleDateFormat.format(measureTime);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(strHMeaturTime)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + strHMeaturTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }

            if (TextUtils.isEmpty(model_id) || !model_id.equals(modelId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + model_id + "modeId： " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // The values are ints, so a difference above 0.5 means any difference of 1 or more
            // fails.
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(resistance2 - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance2 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice device = new QNBleDevice().fromMacAndModel(mac, modelId);

        scaleData.setUser(user);
        scaleData.setWeight(weight);
        // Example: resistance 401 and resistance2 500 give scaled 601.5, rs50 = 1500 - 601.5 =
        // 898.5, which rounds half up to 899, and rs500 = 601.5 - 500 = 101.5, which rounds to
        // 102. The values go through String.valueOf so that BigDecimal holds the printed decimal
        // rather than the binary double.
        double scaledResistance = resistance * 1.5;
        BigDecimal rs50 = new BigDecimal(String.valueOf(resistance2 * 3 - scaledResistance));
        BigDecimal rs500 = new BigDecimal(String.valueOf(scaledResistance - resistance2));

        scaleData.setResistance50(rs50.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleData.setResistance500(rs500.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleData.setHeartRate(heartRate);
        scaleData.setDevice(device);

        return scaleData.generateScaleData();
    }

    /**
     * 获取当前系统的蓝牙状态。
     */
    public int getCurSystemBleState() {
        // Returns enum ordinals, so the integer values depend on the declaration order of
        // QNBLEState. The checks run in this order: support, permission, enabled, then off, with
        // Unknown for anything else such as turning on or off.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(appContext, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        }

        if (BleUtils.getBluetoothAdapter(appContext).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }

        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 构造协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device,
                                                     QNUser qnUser,
                                                     QNBleProtocolDelegate delegate,
                                                     @NonNull QNResultCallback callback) {
        // Prepares a scale and user for a caller-driven protocol handler instead of starting a
        // service. It shares connectDevice's validation and its unit and algorithm setup, but it
        // does not update connectionReceiver and only distinguishes category 130 for WiFi models
        // from 100.
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (this.dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (this.scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        this.currentDevice = device;
        this.currentUser = qnUser;

        if (this.dataReceiver != null) {
            this.dataReceiver.setDevice(device);
            this.dataReceiver.setUser(qnUser);
        }

        if (this.scaleReceiver != null) {
            this.scaleReceiver.setDevice(device);
            this.scaleReceiver.setUser(qnUser);
        }

        // 设置秤端配置的单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = config == null ? 0 : config.getUnit();
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(UnitHelper.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }

        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.defaultAlgorithm();
        }

        bleScale.setAlgorithm(algorithm);

        bleScale.setMac(device.getMac());

        if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }

        bleScale.setModelId(device.getModeId());

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 注册WiFi双模设备
     *
     * @param device   设备
     * @param callback 回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // WSP type 140 is rejected; only type 100 models with WiFi are registered. A MAC already
        // in registeredMacs reports OK without a new request. The task receives the list, the
        // appId, the MAC and the model id.
        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // 已注册过的设备直接返回成功
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            try {
                AsyncTask task = new RegisterDeviceTask(this, callback, registeredMacs);
                task.execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                status = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(status.getCode(), status.getMsg());
            }
            return;
        }
        callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
    }

    /**
     * 连接设备并配置WiFi
     *
     * @param device   设备
     * @param user     用户
     * @param config   WiFi配置
     * @param callback 回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        // A type 140 device is rejected when checkServerVail returns true. Valid settings are
        // stored on connectionReceiver, and connectDevice then reads them, which is how its type
        // 140 branch finds the WiFi data. connectionReceiver exists only after initSdk.
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Both the password and the SSID must pass validation; otherwise ERROR_WIFI_PARAMS is
        // reported without connecting.
        if (config.checkPWDVail() && config.checkSSIDVail()) {
            if (connectionReceiver == null) {
                status = CheckStatus.ERROR_NOT_INIT_SDK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            connectionReceiver.setWifiConfig(config);
            connectDevice(device, user, callback);
            return;
        }
        callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param device   厨房秤设备
     * @param callback 异步回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Needs initialization, a device with a MAC, and a kitchen receiver created by
        // setKitchenDataListener. The device is recorded in currentKitchenDevice, which
        // disconnectByMac checks before the scale device, and the connection runs through
        // ScaleFoodietManager with category 101.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + status.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!checkBluetoothAndLocation(callback)) {
            return;
        }
        this.currentKitchenDevice = device;
        kitchenReceiver.setDevice(device);
        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置厨房秤配置
     *
     * @param config 厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Passes the config to the KitchenConfigManager singleton as given, with no initialization
        // or null check.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * 在后台读取初始化文件并完成初始化
     */
    private static class InitTask extends ApiAsyncTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi api) {
            super(api);
        }

        @Override
        protected void beforeRun(QNBleApi api) {
        }

        @Override
        protected Void runInBackground(QNBleApi api, String... params) {
            String filePath = params[0];
            // With an empty path or no stored callback, nothing is loaded and the caller's
            // callback is not called.
            if (!TextUtils.isEmpty(filePath) && api.initCallback != null) {
                api.loadFirstDataFile(params[0], false, api.initCallback);
                return null;
            }
            QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
            return null;
        }

        @Override
        protected void afterRun(QNBleApi api, Void result) {
            api.initCallback = null;
        }
    }
}
