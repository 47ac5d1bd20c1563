/*
 * Serves as the single entry point an app uses to drive Bluetooth scales: it checks a
 * configuration file against the given app id and package name, then lets the app scan, build
 * device and user objects, connect, disconnect and receive results. Initialisation runs through
 * loadFirstDataFile, decodeFileData, sometimes fetchConfigFromServer, and finally
 * verifyPackageName, which sets the static sdkInitialized flag that the scan, connect and build
 * methods test first. Results reach the app through LocalBroadcastManager receivers held in
 * fields, so the data, event and OTA listeners must be set before connecting. Each connect method
 * hands its device and user to those receivers and starts the matching connection service. Calls
 * that take a QNResultCallback report through it and usually also record the outcome in the static
 * lastStatus.
 */
package com.qn.device.out;

import sdk.internal.core.config.QNConfigManager;
import sdk.internal.core.config.UnitConverter;
import sdk.internal.core.receiver.BluetoothStateReceiver;
import sdk.internal.core.receiver.ConnectionStateReceiver;
import sdk.internal.core.receiver.DeviceDiscoveryReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.AsyncTaskBase;
import sdk.internal.core.util.BroadcastChecker;
import sdk.internal.core.util.CoordinateCodec;
import sdk.internal.core.util.DataFileStore;
import sdk.internal.core.util.DateUtils;
import sdk.internal.core.util.FileDataParser;
import sdk.internal.core.util.PreferenceCache;
import sdk.internal.core.util.SdkConfigHolder;
import sdk.internal.core.util.ServerClient;
import sdk.internal.core.util.WeightFormatter;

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
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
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
 * 蓝牙秤SDK公共接口API
 * 包含初始化、配置、连接、监听等方法
 */
public class QNBleApi implements QNUnit {

    // 扫描ID
    public static final String SCAN_ID = "qn-sdk-scan";

    // Application上下文
    private Context appContext;

    // 处理延迟任务
    private DelayHandler handler;

    // 存储配置缓存
    private PreferenceCache cacheStore;

    // 本地缓存AppID
    private String appId;

    // 当前连接的设备
    private QNBleDevice currentDevice;

    // 当前连接的厨房秤
    private QNBleKitchenDevice kitchenDevice;

    // 当前连接的用户
    private QNUser currentUser;

    // 初始化回调
    private QNResultCallback initCallback;

    // 蓝牙扫描监听
    private QNBleDeviceDiscoveryListener discoveryListener;

    // 蓝牙扫描接收器
    private DeviceDiscoveryReceiver discoveryReceiver;

    // 连接状态接收器
    private ConnectionStateReceiver connectionStateReceiver;

    // 蓝牙状态接收器
    private BluetoothStateReceiver bluetoothStateReceiver;

    // 秤数据接收器
    private ScaleDataReceiver scaleDataReceiver;

    // 厨房秤数据接收器
    private KitchenDataReceiver kitchenDataReceiver;

    // OTA状态接收器
    private OtaEventReceiver otaReceiver;

    // 秤事件接收器
    private ScaleEventReceiver scaleEventReceiver;

    // 配网信息
    private WSPWiFIInfo wifiInfo;

    // 已注册的WiFi设备mac
    private List<String> wifiRegisteredMacs = new ArrayList<>();

    // sdk初始化结果
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    // 标识sdk是否初始化成功
    static boolean sdkInitialized;
    // 应用配置的包名
    private List<String> packageNames = new ArrayList<>();
    // 通知栏信息
    private String notificationTitle = "";
    /**
     * Set together with the title by setNotificationInfo once the SDK is initialised; both start
     * as empty strings rather than null.
     */
    private String notificationContent = "";

    /**
     * 私有化构造方法，单例模式，构造时初始化
     *
     * @param context Application上下文
     */
    private QNBleApi(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton in the
        // static holder does not hold on to an Activity. The handler and preference cache are
        // built from that same context, and a fresh QNConfig is installed so QNConfigManager has a
        // config from the first getInstance call onward.
        appContext = context.getApplicationContext();
        handler = new DelayHandler(context.getApplicationContext());
        cacheStore = PreferenceCache.getInstance(context.getApplicationContext());
        // 初始化默认配置
        QNConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取QNBleAPI实例
     *
     * @param context App/Activity上下文
     * @return QNBleAPI
     */
    public static QNBleApi getInstance(Context context) {
        // createInstance builds the instance only when none exists yet; later calls ignore their
        // context and return the first instance.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 注册连接状态监听
     */
    private void registerStateReceivers() {
        // 连接状态广播
        if (connectionStateReceiver == null) {
            // The null check means this receiver is registered once per instance, so repeated
            // initSdk calls keep the first one. It goes through LocalBroadcastManager, so it hears
            // the five connection actions below from inside this app process.
            connectionStateReceiver = new ConnectionStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext)
                    .registerReceiver(connectionStateReceiver, intentFilter);
        }

        // 蓝牙状态广播
        if (bluetoothStateReceiver == null) {
            // Bluetooth on and off changes are system broadcasts, so this receiver is registered
            // through the context rather than the local manager; setBleStateListener unregisters
            // it through the context the same way.
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, intentFilter2);
        }
    }

    /**
     * 注册秤数据监听
     */
    private void registerDataReceivers() {
        // 秤数据广播
        IntentFilter intentFilter3 = new IntentFilter();
        // The connection-state action is included so the data receiver also sees connect and
        // disconnect events next to weight, stored, battery and height-failure broadcasts.
        // scaleDataReceiver must exist before this runs; setDataListener creates it just before
        // calling here.
        intentFilter3.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter3.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(scaleDataReceiver, intentFilter3);
    }

    /**
     * 注册秤事件监听
     */
    private void registerScaleEventReceivers() {
        // 秤事件广播
        IntentFilter intentFilter5 = new IntentFilter();
        // scaleEventReceiver must be created before this runs; it hears user register, delete,
        // visit and sync broadcasts plus the two bow actions, and setDataListener unregisters it
        // before replacing it.
        intentFilter5.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter5.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(scaleEventReceiver, intentFilter5);
    }

    /**
     * 读取文件内容
     *
     * @param filePath 首配文件的路径
     */
    private void loadFirstDataFile(@NonNull String filePath, boolean isLocal, QNResultCallback callback) {
        // Runs inside InitFileTask for the caller's file and again with isLocal true after a
        // server fetch. Each failure path sets ERROR_FIRST_DATA_FILE_URI and calls back once, and
        // no decoding happens after it.
        if (!DataFileStore.isValidPath(appContext, filePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1",
                    "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u5730\u5740\u9519\u8bef,firstDataFilePath:" + filePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Line breaks are removed and the text trimmed before decoding, so content split over
        // several lines becomes one string.
        String dataJson = DataFileStore.readContent(appContext, filePath).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1",
                "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u8bfb\u53d6\u6570\u636e:" + dataJson + "\uff1bisLocal\uff1a" + isLocal);
        if (dataJson == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u5730\u5740\u9519\u8bef");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An empty file is reported with the same status as a bad path.
        if (dataJson.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1",
                    "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u8bfb\u53d6\u6570\u636e\u5f02\u5e38,\u6570\u636e\u4e3a\u7a7a");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        decodeFileData(dataJson, isLocal, callback);
    }

    /**
     * 解析文件数据
     *
     * @param dataJson 加密的文件内容
     * @param isLocal  是否本地文件
     */
    private void decodeFileData(String dataJson, boolean isLocal, QNResultCallback callback) {
        // 解密
        String jsonResult = NewUtils.jiem(dataJson);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.1", "decodeFileData\uff1a" + jsonResult);
        // 解析json
        FileData fileData = FileDataParser.parse(jsonResult);
        // A null result from FileDataParser is reported as ERROR_INIT_FILE, which keeps a content
        // problem apart from the path errors raised while reading.
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "decodeFileData--\u89e3\u6790\u51fa\u6765\u7684\u6570\u636e\u5f02\u5e38\uff1a" + jsonResult);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.1", "decodeFileData--fileData\uff1a" + fileData);

        // 本地文件比已存配置旧或APPID不一致时，只做校验
        if (isLocal && (SdkConfigHolder.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !SdkConfigHolder.appId.equals(fileData.getAppId()))) {
            // For a file reread from local storage, when the stored config has a later timestamp
            // or a different app id, nothing from the file is saved and only verifyPackageName
            // runs against what SdkConfigHolder already holds. Example: stored updateTimeStamp 200
            // against a file stamped 150 takes this branch.
            verifyPackageName(callback);
            return;
        }
        // 校验APPID
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            // The app id given to initSdk must match the file's, ignoring case; a mismatch ends
            // init before anything is saved.
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 检查包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            // This test looks for the package name inside the comma-separated string; the per-name
            // comparison against packageNames happens later in verifyAppId.
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 存储信息
        SdkConfigHolder.save(fileData);

        // configUpdate is true only for a file that came from the caller (isLocal false) with
        // server type 0, the one case that contacts the server. Example: the caller's file with
        // serverType 0 triggers a fetch, while the local copy reread afterwards has isLocal true
        // and cannot trigger a second one.
        boolean configUpdate = (fileData.getServerType() == 0 && (!isLocal));
        // packageNames is rebuilt from each file that gets this far, so verifyAppId sees the list
        // from the latest accepted file; an empty array leaves the list empty, which verifyAppId
        // accepts for any package.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        if (configUpdate) {
            QNLogUtils.log("decodeFileData--\u8054\u7f51\u68c0\u67e5\u914d\u7f6e\u6587\u4ef6\u5408\u6cd5\u6027");
            // 校验App ID
            verifyPackageName(callback);
            // 从服务器获取新文件
            fetchConfigFromServer(appId, callback);
        } else {
            // 校验App ID
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--\u79bb\u7ebf\u68c0\u67e5\u914d\u7f6e\u6587\u4ef6\u5408\u6cd5\u6027");
        }
    }

    /**
     * 校验包名
     *
     * @param callback 回调
     */
    private void verifyPackageName(QNResultCallback callback) {
        // 校验App ID
        verifyAppId(appId);
        // verifyAppId leaves its result in the static lastStatus, which is read straight after the
        // call. On OK the scan configuration is reset to a default built ScanConfig and
        // sdkInitialized is set.
        if (lastStatus.equals(CheckStatus.OK)) {
            // 初始化成功，重置扫描配置
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            // sdkInitialized is set before the callback runs, so code started from inside the
            // callback already sees the SDK as ready.
            sdkInitialized = true;
            // The callback is null-checked on both branches, unlike the other failure paths in the
            // init chain.
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "\u5305\u540d\u6821\u9a8c\u6210\u529f");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "\u5305\u540d\u6821\u9a8c\u5931\u8d25\uff1a" + lastStatus.getMsg());
        }
    }

    /**
     * 从服务器获取配置文件
     *
     * @param appId    应用ID
     * @param callback 回调
     */
    private void fetchConfigFromServer(String appId, QNResultCallback callback) {
        // The time of the last successful fetch is kept in the preference cache under the app id;
        // within 30 minutes of it (1000 × 60 × 30 = 1,800,000 ms) the stored local copy is loaded
        // instead. Example: a fetch at T means a call at T + 10 min reads locally, while one at T
        // + 31 min asks the server. With the default of 0 for a missing entry, the first call goes
        // to the server.
        if ((System.currentTimeMillis() - cacheStore.getLong(appId, 0L) < 1000 * 60 * 30)) {
            // 30分钟以内不再拉取配置
            loadFirstDataFile(DataFileStore.getLocalPath(appContext), true, callback);
            return;
        }
        try {
            // 服务器拉取
            String dataJson = ServerClient.requestConfig(appId);
            // 返回值解密
            String result = NewUtils.jiem(dataJson);
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.1", "\u8bf7\u6c42\u7ed3\u679c:", result);
            // 解析返回值
            JSONObject payload = new JSONObject(result);
            // The server's reply is passed through NewUtils.jiem and parsed as JSON. Code 50000
            // ends init as an invalid app id, while 20001 is thrown so the catch block below falls
            // back to local data like any other failure.
            String code = payload.getString("code");
            if (code.equalsIgnoreCase("50000")) {
                // appid无效
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                // 请求服务器频繁，转为使用本地文件
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u8bf7\u6c42\u670d\u52a1\u5668\u6570\u636e\u65f6\uff0c\u670d\u52a1\u5668\u63d0\u793a\u9891\u7e41");
                throw new Exception("\u8bf7\u6c42\u670d\u52a1\u5668\u6570\u636e\u65f6\uff0c\u670d\u52a1\u5668\u63d0\u793a\u9891\u7e41");
            }
            // 标记请求时间
            cacheStore.putLong(appId, System.currentTimeMillis());
            // 写文件到本地
            if (!DataFileStore.writeContent(appContext, dataJson)) {
                // A failed write is also thrown, so the catch block chooses between an older local
                // copy and plain verification; the fetch time has already been stored, so calls
                // within the next 30 minutes still skip the server.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u5199\u6587\u4ef6\u5230\u672c\u5730\u65f6\u51fa\u9519");
                throw new Exception("\u5199\u6587\u4ef6\u5230\u672c\u5730\u65f6\u51fa\u9519");
            }
            // 再次读取文件加载
            loadFirstDataFile(DataFileStore.getLocalPath(appContext), true, callback);
        } catch (Exception e) {
            // Network, JSON and the two thrown cases all end here. With a local copy present, that
            // copy is loaded; without one, verifyPackageName checks against what
            // SdkConfigHolder.save stored from the caller's file during this decode.
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "\u8bf7\u6c42\u5f02\u5e38" + e.getLocalizedMessage());
            // 在线模式,请求异常处理
            if (DataFileStore.hasLocalFile(appContext)) {
                // 本地有配置文件，使用本地文件
                loadFirstDataFile(DataFileStore.getLocalPath(appContext), true, callback);
            } else {
                // 没有过配置文件，直接校验
                QNLogUtils.log("QNBleApi-qnsdkX-2.6.1",
                        "\u5728\u7ebf\u6a21\u5f0f\uff0c\u8bf7\u6c42\u8bbe\u5907\u4fe1\u606f\u6ca1\u6709\u6210\u529f\u8fc7\uff1binitSdk--"
                        + e.toString());
                verifyPackageName(callback);
            }
        }
    }

    /**
     * 校验AppID
     *
     * @param appId 应用ID
     */
    private void verifyAppId(String appId) {
        // sdkInitialized is cleared first, so a failed check also withdraws an earlier successful
        // init until verifyPackageName sets it again. The id is compared case-sensitively with the
        // one SdkConfigHolder holds, and a null id fails as an invalid app id.
        sdkInitialized = false;
        String originId = SdkConfigHolder.appId;
        if (appId != null && appId.equals(originId)) {
            // An empty packageNames list means the file named no packages, and the app's package
            // is accepted as it is.
            if (packageNames.isEmpty()) {
                // 未配置包名时，直接返回成功
                lastStatus = CheckStatus.OK;
                return;
            }
            String packageName = appContext.getPackageName();
            // Each configured name must equal the app's package name exactly; the first match
            // returns OK, and no match leaves ERROR_PACKAGE_NAME.
            for (String config : packageNames) {
                if (config.equals(packageName)) {
                    // 校验包名成功
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }
            // 校验失败
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * Moves the file reading and any server fetch off the caller's thread. AsyncTaskBase receives
     * the QNBleApi at construction and hands it to each hook as cls, so the task reaches the
     * instance's fields through that parameter.
     */
    private static class InitFileTask extends AsyncTaskBase<Void, String, QNBleApi> {
        public InitFileTask(QNBleApi cls) {
            super(cls);
        }

        @Override
        protected void onPreExecute(QNBleApi cls) {

        }

        @Override
        protected Void doInBackground(QNBleApi cls, String... strings) {
            // A blank path or a missing initCallback ends the task with a log line and no callback
            // result.
            if (TextUtils.isEmpty(strings[0]) || cls.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground\u4e2d\u6570\u636e\u5f02\u5e38:" + strings[0]);
                return null;
            }
            cls.loadFirstDataFile(strings[0], false, cls.initCallback);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi cls, Void o) {
            // initCallback is cleared once the background work returns; the next initSdk stores a
            // new callback before starting its own task.
            cls.initCallback = null;
        }
    }

    /**
     * Advertising needs API 21 (Lollipop) or later; on older systems nothing happens. The
     * advertisement carries the configured unit converted by UnitTransform.bleToBroadcast, and the
     * empty status callbacks mean start success or failure is not passed on.
     */
    private void startEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "\u53d1\u9001\u589e\u5f3a\u5e7f\u64ad");
            QNAdvertiseManager advertiseHelper = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            advertiseHelper.advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Uses the same API 21 guard as the start path and gets the advertise manager with a fresh
     * empty callback before stopping it.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager advertiseHelper = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            advertiseHelper.stop(appContext);
        }
    }

    /**
     * 单例持有
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        /**
         * Created by the first getInstance call and kept for the life of the process; it holds the
         * application context, which is why the static field lint warning is suppressed.
         */
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Used here for the delayed clear in disconnectByMac and handed to DeviceDiscoveryReceiver. It
     * is built with Handler's implicit no-argument constructor, which binds to the Looper of the
     * thread that first calls getInstance, so that thread must have a Looper (the main thread
     * does) and posted work runs there.
     */
    private static class DelayHandler extends Handler {
        /**
         * Held weakly; handleMessage returns early once the context is gone.
         */
        private final WeakReference<Context> contextRef;

        public DelayHandler(Context context) {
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
     * Checks in order the callback, app id, path and BLE support, reporting the first failure;
     * with no callback nothing is reported at all. On success it stores the app id and callback
     * and starts InitFileTask, so the result arrives later from the task's doInBackground rather
     * than before this method returns.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--callback\u4e3anull");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--appId\u4e3anull");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--firstDataFile\u4e3anull");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // BLE support is checked before any field changes, so on an unsupported phone the app id
        // is not stored and no task starts.
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "initSdk--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;
        }
        // Stored before the task starts because decodeFileData and fetchConfigFromServer read this
        // field, not the parameter.
        this.appId = appId;
        try {
            this.initCallback = callback;
            new InitFileTask(QNBleApi.this)
                    .execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "\u8bfb\u53d6\u6587\u4ef6\u6570\u636e\u5f02\u5e38\uff1a" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Receivers are registered even when starting the task failed. Later calls keep the
        // receivers already registered.
        registerStateReceivers();
    }

    /**
     * Same checks and flow as the path overload, with a null URI reported as an illegal argument.
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--callback\u4e3anull");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--appId\u4e3anull");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFileUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--uri\u4e3anull");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1",
                    "initSdk--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;

        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
            // URI; the catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            File f = new File(firstDataFileUri);
            String realPath = f.getAbsolutePath();
            this.initCallback = callback;
            new InitFileTask(QNBleApi.this).execute(realPath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "uri\u5f02\u5e38\uff1a" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerStateReceivers();
    }

    /**
     * Takes the file content directly and runs the whole check on the caller's thread, so the
     * callback fires before this method returns. It does not contact the server or compare
     * timestamps, so content that passes the id and package checks is saved over the stored
     * config.
     */
    public void initSdk(String appId, String firstDataFileContent, boolean isDebug, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--callback\u4e3anull");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "initSdk--appId\u4e3anull");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Empty content counts as an illegal argument here, whereas an empty file read from a path
        // reports the file-URI error.
        if (TextUtils.isEmpty(firstDataFileContent)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "initSdk--fileContent\u4e3anull");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "initSdk--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = callback;
        // 解析首配文件内容
        String rightContent = firstDataFileContent.replaceAll("\\n", "").trim();
        // 解密
        String jsonResult = NewUtils.jiem(rightContent);
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "decodeFileData\uff1a" + jsonResult);
        // 解析json
        FileData fileData = FileDataParser.parse(jsonResult);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "decodeFileData--\u89e3\u6790\u51fa\u6765\u7684\u6570\u636e\u5f02\u5e38\uff1a" + jsonResult);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 校验APPID
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "decodeFileData--APPID\u5f02\u5e38\uff1a" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 检查包名
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "decodeFileData--\u5305\u540d\u5f02\u5e38\uff1a");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 存储信息
        SdkConfigHolder.save(fileData);
        // 校验包名
        verifyPackageName(callback);
        // Receivers are registered after verification here, so the early failures above leave none
        // registered by this overload.
        registerStateReceivers();
    }

    /**
     * Requires init, a discovery listener from setBleDeviceDiscoveryListener and a passing
     * checkBleEnvironment, in that order. The scan service starts under SCAN_ID; found devices
     * arrive through DeviceDiscoveryReceiver, and this callback reports only that the scan was
     * started.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "startBleDeviceDiscovery--callback\u4e3anull");
            return;
        }
        // The flag is static and set by a passing verifyPackageName, so scanning is refused until
        // the background init has finished.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "startBleDeviceDiscovery\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Both the listener and its receiver must exist; setBleDeviceDiscoveryListener with null
        // drops the receiver, which makes this check fail.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "startBleDeviceDiscovery--\u4f46\u662f\u6ca1\u6709\u8bbe\u7f6e\u626b\u63cf\u76d1\u542c");
            return;
        }
        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "startBleDeviceDiscovery--\u84dd\u7259\u68c0\u6d4b\u672a\u901a\u8fc7\uff0c\u672a\u5f00\u542f\u626b\u63cf");
            return;
        }
        // 启动扫描服务
        QNConfig config = QNConfigManager.getInstance().getConfig();
        // noGPS is read from the config's isNotCheckGPS; when true the three-argument startScan
        // passes that flag on to the scan service, matching the location checks that
        // checkBleEnvironment skips.
        boolean noGPS = config != null && config.isNotCheckGPS();
        // With enhanced broadcast enabled, advertising starts next to the scan, and
        // stopBleDeviceDiscovery stops it again.
        if (config != null && config.isEnhanceBleBroadcast()) {
            startEnhancedAdvertise(config);
        }
        if (noGPS) {
            BleScanService.startScan(appContext, SCAN_ID, noGPS);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "startBleDeviceDiscovery--\u5f00\u59cb\u84dd\u7259\u626b\u63cf");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Null stops any running scan through the receiver, unregisters it (printing and ignoring
     * errors) and drops it, after which startBleDeviceDiscovery fails for lack of a receiver. A
     * non-null listener replaces the receiver with a new one that shares the instance's handler.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext)
                            .unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setBleDeviceDiscoveryListener--\u8bbe\u7f6e\u626b\u63cf\u76d1\u542cQNBleDeviceDiscoveryListener\u4e3anull");
            return;
        }
        // The old receiver is unregistered before the new one is registered, so listeners set
        // twice do not both receive scan events.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext)
                        .unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        // The new receiver listens for the four scan actions below: device found, scan started,
        // scan stopped and scan failed.
        discoveryReceiver = new DeviceDiscoveryReceiver(discoveryListener, handler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "setBleDeviceDiscoveryListener--\u8bbe\u7f6e\u626b\u63cf\u76d1\u542cQNBleDeviceDiscoveryListener\u6210\u529f");
    }

    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Advertising stops first, before the device-type check, so it stops even when the scan
        // itself is kept running below.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        // While a device of type 120, 121, 123 or 124 is set the scan keeps running and the
        // listener is only told the scan stopped; other types stop the scan below.
        if (null != currentDevice) {
            if (discoveryListener != null && (currentDevice.getDeviceType() == 124
                    || currentDevice.getDeviceType() == 121
                    || currentDevice.getDeviceType() == 120
                    || currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
                return;
            }
        }
        // Without a discovery receiver there is no scan to stop here, and OK is still reported.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "stopBleDeviceDiscovery--\u505c\u6b62\u84dd\u7259\u626b\u63cf");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        // The scan has been asked to stop, so OK is reported.
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }

    /**
     * Checks in order the callback, init, a device with a MAC, the user (building a default if
     * null), the data and event receivers, the Bluetooth environment and the user conversion.
     * currentDevice and currentUser are replaced after these pass but before the algorithm check,
     * so a failure there leaves them pointing at this device.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDevice\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        // The MAC identifies the scale for the services and for disconnecting, so an empty one is
        // refused along with a null device.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDevice--qnUser==null,\u6784\u5efa\u9ed8\u8ba4user");
            // 设置默认用户信息
            QNUser qnUser = new QNUser();
            // Default user when none is given: id 123456789, height 170, male, born 30 years
            // before now, no shape or goal, and zero clothes weight, index and secret.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = qnUser.init("123456789", 170, "male",
                    calendar.getTime(), 0, UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "\u6784\u5efa\u7528\u6237:" + user);
        }
        // 校验数据和事件监听
        if (scaleDataReceiver == null) {
            // The data and event receivers both come from setDataListener, so it has to be called
            // before connecting; either one missing gives ERROR_MISS_DATA_LISTENER.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 连接的时候去检测蓝牙环境
        if (!checkBleEnvironment(callback)) {
            return;
        }
        // 校验用户
        BleUser bleUser = user.convertToBleUser(user);
        // A null conversion is reported as ERROR_USER_GENDER and stops the call before any field
        // changes.
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser\u4e2d\u7684\u6027\u522b\u8bbe\u7f6e\u5f02\u5e38");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // From here currentDevice and currentUser describe this connection; disconnectByMac
        // compares the MAC it is given against currentDevice.
        currentDevice = device;
        currentUser = user;
        // 配置连接状态接收器
        if (connectionStateReceiver != null) {
            // The receivers are pointed at the new device and user so the broadcasts they receive
            // are handled for this connection.
            connectionStateReceiver.setDevice(device);
        }
        // 配置秤数据接收器
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        // 配置秤事件接收器
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        // 使用config中配置的单位
        QNConfig config = QNConfigManager.getInstance().getConfig();
        // The unit from QNConfig, or 0 with no config, is mapped by UnitConverter to the scale's
        // unit code and written into the shared ScaleConfigManager config before any service
        // starts.
        int unitConfig = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitConfig);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        // 匹配秤算法
        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        // -1 is the failure value from AlgorithmMatcher; 0 and 10 are replaced by the device's
        // default algorithm, and other values are used as returned.
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDevice--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + lastStatus.getMsg());
            return;
        }
        // 算法为0或10时，取device的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectDevice--\u4f7f\u7528\u7b97\u6cd5:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectDevice--\u79e4\u7c7b\u578b:" + device.getDeviceType());
        // Category from the device: type 120 that is not one-to-one gets 121 for its broadcast
        // variant, else 120; any one-to-one device gets 124; otherwise WiFi support gives 130 and
        // the rest 100. Example: a type 100 device with WiFi and no one-to-one flag gets 130.
        if (device.getDeviceType() == 120 &&
                !device.getOneToOne()) {
            // 广播秤
            if (device.isBroadcastVariant()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            // 双模秤
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }

        // 启动连接服务
        if (device.getDeviceType() != 120 && !device.getOneToOne()) {
            // Types other than 120 that are not one-to-one connect directly; type 120 and
            // one-to-one devices go to the broadcast service in the outer else. Among direct
            // connections, type 140 takes the dual-mode path, blocked scales start nothing, type
            // 160 starts the height service and the rest start ScaleBleService.
            if (device.getDeviceType() == 140) {
                // 双模秤
                if (connectionStateReceiver != null) {
                    // 处理wifi双模秤的配网信息
                    QNWiFiConfig wifiConfig = connectionStateReceiver.getWiFiConfig();
                    // WiFi name, password and server URL come from the config stored by
                    // connectDeviceSetWiFi on the connection receiver; the OTA URL and encryption
                    // key come from a new QNUserScaleConfig.
                    if (wifiConfig != null) {
                        QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                        WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                        wifiInfo.setWifiName(wifiConfig.getSsid());
                        wifiInfo.setWifiPassword(wifiConfig.getPwd());
                        wifiInfo.setServerUrl(wifiConfig.getServeUrl());
                        wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                        wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                        scale.setWspWiFIInfo(wifiInfo);
                    }
                }
                // For type 140 the category chosen above is replaced by the device's own category,
                // and the user gets the WSP form of the algorithm with info sync and visitor mode
                // switched on.
                scale.setScaleCategory(device.getScaleCategory());
                scale.setResistanceDisrupt(true);
                bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);

                // 八电极秤
                if (device.isSupportEightElectrodes()) {
                    // Eight-electrode scales override the converted WSP algorithm with 7, so this
                    // assignment has to come after the conversion.
                    scale.setSupportWSPEight(true);
                    bleUser.setAlgorithm(7);
                }
                if (device.isVaScale()) {
                    // 开启va双模服务
                    ScaleVAManagerService.getInstance(appContext).startConnect(appContext, scale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectDevice--\u5f00\u542fva\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
                } else {
                    // 开启wsp双模服务
                    ScaleWspBleService.start(appContext, scale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectDevice--\u5f00\u542fwsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
                }
            } else if (device.isBlockedScale()) {
                // For a blocked scale a log line is written and no service starts, and the method
                // still reports OK at the end.
                try {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectDevice--\u5f00\u542f\u84dd\u7259\u4e50\u798f\u79e4\u8fde\u63a5\u670d\u52a1,\u4f46\u662f\u8be5\u7248\u672c\u5df2\u7ecf\u5c4f\u853d\u6b64\u529f\u80fd");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectDevice--\u4e50\u798f\u79e4\u8fde\u63a5\u670d\u52a1\u4e0d\u5b58\u5728");
                }
            } else if (device.getDeviceType() == 160) {
                // 启动身高一体机连接服务
                HeightScaleBleService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectDevice--\u5f00\u542f\u8eab\u9ad8\u4e00\u4f53\u673a\u8fde\u63a5\u670d\u52a1");
            } else {
                // Category 127 forces algorithm 7 on both the scale and the user and keeps the
                // device's category in place of the one chosen above.
                if (device.getScaleCategory() == 127) {
                    scale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                    scale.setScaleCategory(device.getScaleCategory());
                }
                // 开启蓝牙连接服务
                ScaleBleService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectDevice--\u5f00\u542f\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
            }
        } else {
            // 广播秤
            boolean noGPS = false;
            // Broadcast path: the config's GPS flag is passed to the service and enhanced
            // advertising starts when enabled.
            QNConfig config1 = QNConfigManager.getInstance().getConfig();
            if (config1 != null) {
                noGPS = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config1);
                }
            }
            if (config1 != null) {
                // The duration is set to 0 on the shared QNConfig object, so later calls see 0 as
                // well.
                config1.setDuration(0);
            }
            // noGPS 标记不需要定位
            ScaleBroadcastService.start(appContext, scale, bleUser, noGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDevice--\u5f00\u542f\u84dd\u7259\u5e7f\u64ad\u79e4\u8fde\u63a5\u670d\u52a1");
        }
        // OK reports that the checks passed and the chosen branch ran; connection progress arrives
        // later through the connection receiver.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5");
    }

    /**
     * Connects a type 140 scale using a QNWspConfig that describes the user action, deletions,
     * location, OTA and WiFi setup. No service starts until every check passes, but currentDevice,
     * currentUser and the receivers are set part way through, so a later failure leaves them
     * pointing at this device.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 校验是否是wsp双模秤
        if (device.getDeviceType() != 140) {
            // Only type 140 is accepted; this error goes to the callback without being stored in
            // lastStatus.
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice--\u8bbe\u5907\u5f02\u5e38\uff0c\u8be5\u65b9\u6cd5\u53ea\u652f\u6301wsp\u53cc\u6a21\u79e4\uff1a"
                    + status.getMsg());
            return;
        }
        // isChange和isRegist只允许其中一个为true
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice-isChange\u5c5e\u6027\u548cisRegist\u5c5e\u6027\uff0c\u53ea\u5141\u8bb8\u5176\u4e2d\u4e00\u4e2a\u4e3atrue");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // 启动服务前判断监听器
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = qnWspConfig.getOtaConfig();
        // An OTA config requires the OTA receiver from setQNBleOTAListener; without it the call
        // fails with ERROR_MISS_DATA_LISTENER.
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 连接的时候去检测蓝牙环境
        if (!checkBleEnvironment(callback)) {
            return;
        }
        // 校验用户
        BleUser bleUser;
        QNUser curUser = qnWspConfig.getCurUser();
        // With no current user, an empty BleUser (index and key -1, birthday now, no visitor mode
        // or sync) is built and copied into a QNUser, so the call can go ahead with WiFi setup
        // alone.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            curUser = new QNUser();
            curUser.copyFrom(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice--\u672a\u8bbe\u7f6e\u7528\u6237\u4fe1\u606f\u76f4\u63a5\u8fdb\u884c\u914d\u7f51");
        } else {
            bleUser = curUser.convertToBleUser(curUser);
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--bleUser==null");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // These two flags come from the QNUser in both cases, including the one copied from the
        // empty BleUser.
        bleUser.setMeasureBodyFat(curUser.isMeasureFat());
        bleUser.setShowIndicator(curUser.isIndicateDis());

        // For bow-capable scales, both coordinates are converted by CoordinateCodec when both are
        // present and both valid; one invalid value fails the call, while a missing value logs and
        // continues with the values as given.
        if (device.supportsBow()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateCodec.isValid(longitude) && CoordinateCodec.isValid(latitude)) {
                    qnWspConfig.setLongitude(CoordinateCodec.convert(longitude));
                    qnWspConfig.setLatitude(CoordinateCodec.convert(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectWspDevice--bow\u79e4QNWspConfig\u8bbe\u7f6e\u7684\u7ecf\u7eac\u5ea6\u683c\u5f0f\u4e0d\u5339\u914d");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectWspDevice--bow\u79e4QNWspConfig\u6ca1\u6709\u540c\u65f6\u8bbe\u7f6e\u7ecf\u7eac\u5ea6");
            }
        }

        // From here the connection, data, event and OTA receivers (when present) point at this
        // device, even if a check further down fails.
        currentDevice = device;
        currentUser = curUser;
        // 配置连接状态接收器
        if (connectionStateReceiver != null) {
            connectionStateReceiver.setDevice(device);
        }
        // 配置秤数据接收器
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(currentUser);
        }
        // 配置秤事件接收器
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(currentUser);
        }
        // 配置OTA接收器
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        // 使用config中配置的单位
        QNConfig config = QNConfigManager.getInstance().getConfig();
        // Same unit step as connectDevice: the shared scale config gets the converted unit before
        // the service starts.
        int unitConfig = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitConfig);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        // 匹配秤算法
        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(currentUser.getUserShape(), currentUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + lastStatus.getMsg());
            return;
        }
        // 算法为0或10时，取device的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setResistanceDisrupt(true);
        // 是否支持bow
        scale.setSupportBow(device.supportsBow());
        // 配置经度和纬度
        scale.setLongitude(qnWspConfig.getLongitude());
        scale.setLatitude(qnWspConfig.getLatitude());
        // 是否需要读取设备序列号
        scale.setReadSN(qnWspConfig.isReadSN());
        // 是否需要延时关机
        scale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        // 是否支持读取设备sn
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        // 设置ota配置
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        // 是否支持读取设备信息
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectWspDevice--\u79e4\u7c7b\u578b:" + device.getDeviceType());
        // The category is fixed at 131 on this path, whatever the device's own category, unlike
        // connectDevice's type 140 branch.
        scale.setScaleCategory(131);
        // 转换为wsp算法
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectWspDevice--\u4f7f\u7528\u7b97\u6cd5:" + algorithm
                + ", \u8f6c\u5316\u540e\u7684wsp\u7b97\u6cd5\uff1a" + bleUser.getAlgorithm());

        // 八电极秤
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // 需要删除的用户
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            // Each index listed for deletion is wrapped in a VisitUser and handed to the
            // WspUserDeleteConfig singleton; an empty list skips this and leaves whatever an
            // earlier call stored there.
            List<VisitUser> users = new ArrayList<>();
            for (Integer user : qnWspConfig.getDeleteUsers()) {
                VisitUser u = new VisitUser();
                u.setUserIndex(user);
                users.add(u);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }

        if (qnWspConfig.getCurUser() != null) {
            // Applies only when the caller gave a user. Visitor is checked before register and
            // register before change; visitor mode turns on info sync, register sets index -1 and
            // checks the secret, and otherwise a non-visitor user needs index 1 to 8, with change
            // also turning on info sync.
            if (qnWspConfig.isVisitor()) {
                // 设置游客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                // 注册新用户
                bleUser.setUserIndex(-1);
                // Example: secret 0 or 10000 fails with ERROR_WSP_USER_SECRET, while 1 and 9999
                // pass.
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectWspDevice--\u4f20\u5165\u7684\u7528\u6237secret\u9519\u8bef\uff1a"
                            + qnWspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else {
                // The visitor flag here comes from convertToBleUser, so a user already in visitor
                // mode skips the index check.
                if (!bleUser.isVisitorMode()) {
                    // 校验用户index
                    if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                                "connectWspDevice--QNWspConfig\u4e2d\u4f20\u5165\u7684\u7528\u6237index\u9519\u8bef\uff1a"
                                + qnWspConfig.getCurUser().getIndex());
                        CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                    // 需要变更
                    if (qnWspConfig.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // 需要配网
        if (qnWspConfig.getWifiConfig() != null) {
            // ssid不能为空
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                // WiFi setup needs a non-empty SSID, a server URL or a data URL, an OTA URL and an
                // encryption key of exactly 16 characters; the first one missing fails the call
                // with ERROR_ILLEGAL_ARGUMENT.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectWspDevice-wifi \u914d\u7f6e\u540d\u79f0\u4e3anull");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // dataUrl 与 ServeUrl 不能都为空
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) &&
                    TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectWspDevice-dataUrl\u548cServeUrl \u5747\u4e3a\u7a7a");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // ServeUrl为空时使用dataUrl
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) &&
                    !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                // When only dataUrl is given it is copied into the WiFi config's server URL, which
                // changes the caller's QNWiFiConfig object.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectWspDevice-\u5c06dataUrl\u8d4b\u503c\u7ed9ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            // otaUrl不能为空
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice-otaUrl \u4e3a\u7a7a");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice-encryption \u4e3a\u7a7a");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else {
                // Example: keys of 15 or 17 characters fail; the length counts chars.
                if (qnWspConfig.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectWspDevice-encryption\u5bc6\u94a5\u957f\u5ea6\u9519\u8bef\uff0c\u957f\u5ea6\u5e94\u8be5\u4e3a16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
            // 标记设备需要配网
            wifiInfo = new WSPWiFIInfo();
            // The WiFi info is also kept in the wifiInfo field, replacing any earlier value;
            // without WiFi setup the scale gets null and the field keeps what it held.
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice-\u8bbe\u7f6e\u7684WiFi\u4fe1\u606f\u4e3a\uff1a" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice-\u914d\u7f51\u4fe1\u606f\u4e3a\u7a7a");
        }
        // 开启wsp双模服务
        ScaleWspBleService.start(appContext, scale, bleUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectWspDevice--\u5f00\u542fwsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1",
                "connectWspDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5");
    }

    /**
     * Same flow as connectWspDevice for type 140 user-management scales, with these differences:
     * no location handling, a registered-user list that turns into deletions, a VA scale going to
     * ScaleVAManagerService instead of ScaleWspBleService, and ERROR_USER_SECRET and
     * ERROR_USER_INDEX in place of the WSP-specific errors.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectWspDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 校验是否是用户管理秤
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice--\u8bbe\u5907\u5f02\u5e38\uff0c\u8be5\u65b9\u6cd5\u53ea\u652f\u6301\u7528\u6237\u7ba1\u7406\u79e4\uff1a"
                    + status.getMsg());
            return;
        }
        // isChange和isRegist只允许其中一个为true
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice-isChange\u5c5e\u6027\u548cisRegist\u5c5e\u6027\uff0c\u53ea\u5141\u8bb8\u5176\u4e2d\u4e00\u4e2a\u4e3atrue");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // 启动服务前判断监听器
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // As in connectWspDevice, an OTA config without an OTA receiver fails the call.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 连接的时候去检测蓝牙环境
        if (!checkBleEnvironment(callback)) {
            return;
        }
        // 校验用户
        BleUser bleUser;
        QNUser curUser = config.getCurUser();
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            curUser = new QNUser();
            curUser.copyFrom(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice--\u672a\u8bbe\u7f6e\u7528\u6237\u4fe1\u606f\u76f4\u63a5\u8fdb\u884c\u914d\u7f51");
        } else {
            bleUser = curUser.convertToBleUser(curUser);
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice--bleUser==null");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        bleUser.setMeasureBodyFat(curUser.isMeasureFat());
        bleUser.setShowIndicator(curUser.isIndicateDis());

        // The receivers are set here, before the algorithm, index and WiFi checks, so a later
        // failure leaves them on this device.
        currentDevice = device;
        currentUser = curUser;
        // 配置连接状态接收器
        if (connectionStateReceiver != null) {
            connectionStateReceiver.setDevice(device);
        }
        // 配置秤数据接收器
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(currentUser);
        }
        // 配置秤事件接收器
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(currentUser);
        }
        // 配置OTA接收器
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        // 使用config中配置的单位
        QNConfig configUnit = QNConfigManager.getInstance().getConfig();
        int unitConfig = UnitConverter.toScaleUnit(configUnit == null ? 0 : configUnit.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitConfig);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        // 匹配秤算法
        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(currentUser.getUserShape(), currentUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + lastStatus.getMsg());
            return;
        }
        // 算法为0或10时，取device的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setResistanceDisrupt(true);
        // 是否支持bow
        scale.setSupportBow(device.supportsBow());
        // 是否需要延时关机
        scale.setDelayScreenOff(config.isDelayScreenOff());
        // 是否需要读取设备SN
        scale.setReadSN(config.isReadSN());
        // 是否支持读取设备sn
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        // 设置ota配置
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        // 是否支持读取设备信息
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectUserScaleDevice--\u79e4\u7c7b\u578b:" + device.getDeviceType());
        // Category 131 as in connectWspDevice; the algorithm is converted with toWspAlgorithm, and
        // the eight-electrode override below can replace it with 7.
        scale.setScaleCategory(131);
        // 转换为wsp算法
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectUserScaleDevice--\u4f7f\u7528\u7b97\u6cd5:" + algorithm
                + ", \u8f6c\u5316\u540e\u7684\u7528\u6237\u7ba1\u7406\u79e4\u7b97\u6cd5\uff1a" + bleUser.getAlgorithm());

        // 八电极秤
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // 设置用户信息
        if (config.getUserlist() != null) {
            // 已注册用户列表
            List<Integer> registerIndexs = new ArrayList<>();
            // Indexes 1 to 8 that no listed user holds are marked for deletion. Example: users at
            // indexes 2 and 5 lead to deleting 1, 3, 4, 6, 7 and 8; an empty list deletes all
            // eight.
            for (QNUser user : config.getUserlist()) {
                registerIndexs.add(user.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u5f53\u524d\u5df2\u6ce8\u518c\u7528\u6237\u5751\u4f4d" + user.getIndex());
            }
            // 未注册用户
            List<Integer> noRegisterIndexs = new ArrayList<>();
            for (Integer i : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!registerIndexs.contains(i)) {
                    noRegisterIndexs.add(i);
                }
            }
            // 删除不在注册列表中的用户
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer i : noRegisterIndexs) {
                VisitUser u = new VisitUser();
                u.setUserIndex(i);
                deleteUsers.add(u);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u5f53\u524d\u9700\u5220\u9664\u7684\u7528\u6237\u5751\u4f4d" + i);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // 需要删除的用户
        if (!config.getDeleteUsers().isEmpty()) {
            // An explicit delete list is written after the deletions derived from the user list,
            // through the same WspUserDeleteConfig setter.
            List<VisitUser> users = new ArrayList<>();
            for (Integer user : config.getDeleteUsers()) {
                VisitUser u = new VisitUser();
                u.setUserIndex(user);
                users.add(u);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }

        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                // 设置游客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // 注册新用户
                bleUser.setUserIndex(-1);
                // Example: secret 0 or 10000 fails with ERROR_USER_SECRET, while 1 and 9999 pass.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectUserScaleDevice--\u4f20\u5165\u7684\u7528\u6237secret\u9519\u8bef\uff1a"
                            + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else {
                if (!bleUser.isVisitorMode()) {
                    // 校验用户index
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                                "connectUserScaleDevice--QNWspConfig\u4e2d\u4f20\u5165\u7684\u7528\u6237index\u9519\u8bef\uff1a"
                                + config.getCurUser().getIndex());
                        CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                    // 需要变更
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // 需要配网
        if (config.getWifiConfig() != null) {
            // ssid不能为空
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "connectUserScaleDevice-wifi \u914d\u7f6e\u540d\u79f0\u4e3anull");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // ServeUrl不能为空
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                // Unlike connectWspDevice there is no dataUrl fallback, so the WiFi config must
                // carry the server URL itself.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice-dataUrl \u4e3a\u7a7a");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // otaUrl不能为空
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice-otaUrl \u4e3a\u7a7a");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectUserScaleDevice-encryption \u4e3a\u7a7a");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else {
                if (config.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                            "connectUserScaleDevice-encryption\u5bc6\u94a5\u957f\u5ea6\u9519\u8bef\uff0c\u957f\u5ea6\u5e94\u8be5\u4e3a16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
            // 标记设备需要配网
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice-\u8bbe\u7f6e\u7684WiFi\u4fe1\u606f\u4e3a\uff1a" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice-\u914d\u7f51\u4fe1\u606f\u4e3a\u7a7a");
        }
        // VA scales start through the VA manager instance; other scales start the WSP service.
        if (device.isVaScale()) {
            // 开启va双模服务
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice--\u5f00\u542fva\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        } else {
            // 开启wsp双模服务
            ScaleWspBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectUserScaleDevice--\u5f00\u542fwsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1");
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1",
                "connectUserScaleDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5");
    }

    /**
     * Checks the callback, init and device, then passes the device's MAC to disconnectByMac, which
     * does the stopping and the delayed callback.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "disconnectDevice--\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "disconnectDevice--\u8bbe\u7f6e\u65ad\u5f00\u7684\u8bbe\u5907\u4e3aNull");
            return;
        }
        // Shares the remaining work with the MAC overload.
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * MAC overload; a null or empty MAC is refused before disconnectByMac.
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "disconnectDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "\u8bbe\u7f6e\u65ad\u5f00\u7684\u8bbe\u5907mac\u4e3aNull");
            return;
        }

        disconnectByMac(mac, callback);
    }

    /**
     * 根据MAC地址断开连接
     *
     * @param mac      蓝牙 mac
     * @param callback 回调
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A kitchen device whose mac matches takes priority and is cleared once its connection
        // is stopped.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            // Stops the kitchen connection and clears kitchenDevice at once; the regular scale
            // connection is left as it is on this branch.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "disconnectDevice--\u65ad\u5f00\u84dd\u7259\u53a8\u623f\u79e4\u7684\u8fde\u63a5");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            kitchenDevice = null;
        } else if (currentDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "disconnectDevice--\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u8fde\u63a5\u8bbe\u5907\u5c31\u8c03\u7528\u65ad\u5f00\u8fde\u63a5");
            // Nothing is connected, so nothing is stopped and OK comes back right away, without
            // the 200 ms delay.
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!mac.equals(currentDevice.getMac())) {
            // A MAC other than the current device's is refused and no service is stopped.
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "disconnectDevice--\u8bbe\u7f6e\u65ad\u5f00\u7684\u8bbe\u5907\u4e0d\u662f\u5f53\u524d\u8fde\u63a5\u7684\u8bbe\u5907");
            return;
        } else if (currentDevice.getDeviceType() == 120
                && !currentDevice.getOneToOne()) {
            // 连接的是广播秤需要停止连接服务
            ScaleBroadcastService.stop(appContext);
        } else if (currentDevice.getDeviceType() == 140) {
            // 双模秤
            if (currentDevice.isVaScale()) {
                // Type 140 stops the VA manager or the WSP service depending on the scale, plus
                // the broadcast service for one-to-one devices.
                ScaleVAManagerService.getInstance(appContext).stopConnect();
            } else {
                ScaleWspBleService.stop(appContext);
            }
            if (currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            }
        } else if (currentDevice.getDeviceType() == 160) {
            // 停止身高一体机连接服务
            HeightScaleBleService.stop(appContext);
            if (currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            }
        } else {
            // 连接的是普通秤需要停止连接服务
            ScaleBleService.stop(appContext);
            // The fallback branch also stops the broadcast service and the kitchen manager,
            // covering one-to-one devices of other types.
            ScaleBroadcastService.stop(appContext);
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "disconnectDevice\u65b9\u6cd5\u8c03\u7528");
        // 延迟200ms后清空当前设备并回调
        final QNBleDevice stoppedDevice = currentDevice != null && mac.equals(currentDevice.getMac()) ? currentDevice : null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // currentDevice is cleared and the callback fires 200 ms after the stop request,
                // on the handler's thread. A device connected inside that window, or a scale left
                // connected when a kitchen scale is disconnected, is kept.
                if (currentDevice == stoppedDevice) {
                    currentDevice = null;
                }
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * Requires BLE support, init and a non-null listener, and each failure only logs, with no
     * callback. The listener goes onto the receiver registered by initSdk together with the
     * current device; the connect methods set the device on it again, so a listener set before
     * connecting follows the next device.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setBleConnectionChangeListener--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;

        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setBleConnectionChangeListener--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return;
        }
        if (connectionChangeListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "setBleConnectionChangeListener--\u8bbe\u7f6e\u8fde\u63a5\u72b6\u6001\u76d1\u542c");
        if (connectionStateReceiver != null) {
            // currentDevice may still be null here when nothing is connected yet.
            connectionStateReceiver.setListener(connectionChangeListener);
            connectionStateReceiver.setDevice(currentDevice);
        }
    }

    /**
     * When BLE is missing or the BLUETOOTH permission is not granted, Unsupported or Unauthiorized
     * goes straight to the listener and nothing is registered. Null unregisters the system
     * receiver; otherwise the receiver is created if needed and given the listener.
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setBleStateListener--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasPermission(appContext, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setBleStateListener--\u624b\u673a\u672a\u6253\u5f00\u84dd\u7259\u6743\u9650");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // This receiver was registered through the context, not LocalBroadcastManager, so
                // it is unregistered through the context too.
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        // A listener set twice replaces the earlier one on the same receiver.
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * Builds two receivers from one listener: one for measurement data and one for scale events.
     * The connect methods and buildProtocolHandler need both, so passing null removes both and
     * those calls then fail with ERROR_MISS_DATA_LISTENER.
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setDataListener--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setDataListener--listener==null");
            if (scaleDataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
                scaleDataReceiver = null;
            }
            if (scaleEventReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "setDataListener--\u8bbe\u7f6e\u84dd\u7259\u6570\u636e\u76d1\u542c");
        // New receivers take the current device and user. Any earlier pair is unregistered first.
        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
        }
        // currentDevice and currentUser may be null before the first connect; the connect methods
        // call setDevice and setUser on these receivers later.
        scaleDataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "setDataListener--\u8bbe\u7f6e\u79e4\u4e8b\u4ef6\u76d1\u542c");
        // The event receiver wraps the same listener as the data receiver, so one listener object
        // gets both data and events.
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleEventReceivers();
    }

    /**
     * Kitchen data has its own receiver, which also hears connection-state and error broadcasts;
     * connectBleKitchenDevice refuses to run without it.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener kitchenDataListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setKitchenDataListener--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;
        }
        if (kitchenDataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setKitchenDataListener--listener==null");
            if (kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenDataReceiver);
                kitchenDataReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1",
                "setKitchenDataListener--\u8bbe\u7f6e\u84dd\u7259\u6570\u636e\u76d1\u542c");
        if (kitchenDataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenDataReceiver);
        }
        kitchenDataReceiver = new KitchenDataReceiver(kitchenDataListener);
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(kitchenDataReceiver, intentFilter);
    }

    /**
     * OTA events come through a separate receiver for the five OTA actions plus the shared error
     * broadcast; the WSP and user-scale connect methods require it when their config carries an
     * OTA config.
     */
    public void setQNBleOTAListener(QNBleOTAListener qnBleOTAListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "setQNBleOTAListener--\u624b\u673a\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return;
        }
        if (qnBleOTAListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "setQNBleOTAListener--\u8bbe\u7f6e\u84dd\u7259\u6570\u636e\u76d1\u542c");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaEventReceiver(qnBleOTAListener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * Returns the shared config, or a new default one when none is set; that new one is not stored
     * in QNConfigManager.
     */
    public QNConfig getConfig() {
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }


    /**
     * The target unit is first mapped by UnitConverter to the scale's unit code, then
     * WeightFormatter formats the weight in that unit.
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        int scaleUnit = UnitConverter.toScaleUnit(targetUnit);
        return WeightFormatter.format(weight, scaleUnit);
    }

    /**
     * The shorter overloads fill missing values with athleteType 0, SHAPE_NONE, GOAL_NONE, clothes
     * weight 0.0, index and secret 0 and a null indicator config, and end in the full overload.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0,
                userShape, userGoal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType,
                userShape, userGoal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape,
                userGoal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight,
                            int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType,
                userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * Validates in order the callback, init, shape, goal, gender (exactly "male" or "female"), id,
     * birthday, a non-negative age from DateUtils.getAge, athleteType, a shape and goal that
     * AlgorithmMatcher can match, and non-negative clothes weight, index and secret. The first
     * failure reports its status and returns null.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildUser--\u8fd8\u672a\u521d\u59cb\u5316SDK\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 校验性别
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildUser--\u8bbe\u7f6egender\u5f02\u5e38;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 校验ID
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 校验生日
        if (birthDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 校验年龄是否符合规定
        if (DateUtils.getAge(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildUser--\u8bbe\u7f6ebirthDay\u5f02\u5e38;birthDay:" + DateUtils.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // athleteType accepts 0 and 1; example: 2 fails with ERROR_USER_ATHLETE_TYPE.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildUser--\u6a21\u5f0f\u8bbe\u7f6e\u53c2\u6570\u5f02\u5e38");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 校验算法
        if (AlgorithmMatcher.match(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildUser--\u7b97\u6cd5\u5339\u914d\u5931\u8d25:userShape:" + userShape.getCode() + ";userGoal:"
                    + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Zero is accepted for clothes weight, index and secret; the tighter index and secret
        // ranges are checked by the WSP and user-scale connect methods.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--clothesWeight\u5c0f\u4e8e0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser qnUser = new QNUser().init(userId, height, gender, birthDay,
                athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.1", "\u6784\u5efa\u7528\u6237:" + qnUser);
        // Success goes to the callback without being stored in lastStatus, unlike the failures
        // above.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * Builds a QNBleDevice from a scan result the app found with its own scanner. A null from
     * buildFromScan is reported as an illegal argument and returned; on success the callback is
     * not called.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi,
                                   @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildDevice--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildDevice--\u53c2\u6570\u4e3anull");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 构建设备
        QNBleDevice device = new QNBleDevice().buildFromScan(bluetoothDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildDevice--\u5e7f\u64ad\u6570\u636e\u5f02\u5e38");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        return device;
    }

    /**
     * 构造蓝牙设备，flutter构造特殊处理
     *
     * @param modelId 型号id
     * @param mac     mac地址
     * @return 设备
     */
    public QNBleDevice buildFlutterDevice(String modelId, String mac) {
        // Builds the device from the model id and MAC as given, with no init check, argument check
        // or callback.
        return new QNBleDevice().build(modelId, mac);
    }

    /**
     * Parses the raw scan record, requires a QN scale that passes BroadcastChecker, then accepts
     * types 120 and 121 as broadcast devices. Unlike buildDevice it reports OK on success.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi,
                                                     @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        final ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // The scale type is computed first but used only after the QN-scale and broadcast checks
        // pass.
        if (!ScaleBleUtils.isQNScale(scanResult) ||
                !BroadcastChecker.check(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildBroadcastDevice--\u53c2\u6570\u5f02\u5e38");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleType != 121 &&
                scaleType != 120) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildBroadcastDevice--\u4e0d\u662f\u5e7f\u64ad\u79e4");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
        // buildData receives the application context together with the scan result.
        device.buildData(appContext, scanResult);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return device;
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildKitchenDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        final ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) ||
                !BroadcastChecker.check(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildKitchenDevice--\u53c2\u6570\u5f02\u5e38");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Types 123 and 101 both become kitchen devices, with false passed to buildData for 123
        // and true for 101; any other type fails with ERROR_DEVICE_TYPE.
        if (scaleType == 123) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        } else if (scaleType == 101) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildKitchenDevice--\u4e0d\u662f\u53a8\u623f\u79e4");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * Type 140 is rejected first, then anything that is not a type 100 device with WiFi support. A
     * MAC already in wifiRegisteredMacs reports OK at once; otherwise WiFiRegisterTask is started
     * with the app id, MAC and model id and is handed the same list.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDeviceSetWiFi--\u8bbe\u5907\u5f02\u5e38\uff0c\u8be5\u65b9\u6cd5\u4e0d\u652f\u6301\u7528\u6237\u7ba1\u7406\u79e4\uff1a"
                    + status.getMsg());
            return;
        }
        // Example: type 100 with WiFi passes, while type 100 without WiFi or type 160 fails with
        // ERROR_DEVICE_TYPE.
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "registerWiFiBleDevice--\u8bbe\u5907\u5f02\u5e38\uff0c\u975e\u53cc\u6a21\u79f0\uff1a" + status.getMsg());
            return;
        }

        // 是否已经注册
        if (wifiRegisteredMacs.size() > 0 && wifiRegisteredMacs.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        try {
            new WiFiRegisterTask(QNBleApi.this, callback, wifiRegisteredMacs)
                    .execute(appId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "registerWiFiBleDevice--\u6ce8\u518c\u8bf7\u6c42\u5f02\u5e38\uff1a" + e.toString());
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * WiFi双模秤连接，设置配网信息后连接设备
     *
     * @param device   蓝牙设备
     * @param user     操作用户
     * @param wifiInfo 配网信息
     * @param callback 回调，可以在这里拿操作成功，或者失败结果
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiInfo, QNResultCallback callback) {
        // For type 140 devices, a WiFi config whose checkServerVail returns true is rejected
        // before anything else. The config is then stored on the connection receiver, where
        // connectDevice's type 140 branch reads it, and the work continues in connectDevice with
        // the same callback.
        if (device.getDeviceType() == 140 &&
                wifiInfo.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDeviceSetWiFi--\u53c2\u6570\u9519\u8bef\uff0c\u662fwsp\u53cc\u6a21\u79e4\uff0c\u4f46\u662fwifi\u4fe1\u606f\u4e0d\u5bf9\uff1a"
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl\uff1a" + wifiInfo.getServeUrl());
            return;
        }

        // A device without WiFi support fails here whatever its type.
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "connectDeviceSetWiFi--\u8bbe\u5907\u5f02\u5e38\uff0c\u975e\u53cc\u6a21\u79f0\uff1a"
                    + status.getMsg());
            return;
        }

        // Password and SSID must both pass QNWiFiConfig's checks; otherwise the code falls through
        // to ERROR_WIFI_PARAMS below.
        if (wifiInfo.checkPWDVail() && wifiInfo.checkSSIDVail()) {
            // The connection receiver exists once initSdk has registered it, so its absence is
            // reported as not initialised.
            if (connectionStateReceiver == null) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // 记录wifi信息
            connectionStateReceiver.setWiFiConfig(wifiInfo);
            // 连接设备
            connectDevice(device, user, callback);
            return;
        }

        CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectDeviceSetWiFi--\u53c2\u6570\u9519\u8bef\uff1a" + status.getMsg());
    }

    /**
     * Returns a QNBLEState ordinal: Unsupported, then Unauthiorized when the BLUETOOTH permission
     * is missing, PoweredOn when the adapter is enabled, PoweredOff when its state is STATE_OFF,
     * and Unknown for the turning-on and turning-off states in between.
     */
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(appContext,
                "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // 只读取蓝牙状态，不切换开关
        if (BleUtils.
                getBluetoothAdapter(appContext).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (BleUtils.getBluetoothAdapter(appContext).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }


    /**
     * Wraps the app's listener in a QNExternalLogListener that forwards each log line, with
     * maxFileSave fixed at 1; a null listener still installs a wrapper, which then drops the
     * lines.
     */
    public void setLogListener(QNLogListener logListener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (logListener != null) {
                    logListener.onLog(log);
                }
            }
        });
    }

    /**
     * 构建蓝牙协议处理器
     *
     * @param device   蓝牙设备
     * @param user     用户
     * @param delegate 协议代理
     * @return 返回协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user,
                                                     QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Prepares a scale description and user for a QNBleProtocolHandler built with the app's
        // delegate; no connection service starts here. It uses connectDevice's checks without the
        // Bluetooth environment check or a default user, and it still sets currentDevice,
        // currentUser, the data and event receivers and the shared unit config.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildProtocolHandler------\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // 校验用户
        BleUser bleUser = user.convertToBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildProtocolHandler--qnUser\u4e2d\u7684\u6027\u522b\u8bbe\u7f6e\u5f02\u5e38");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // currentDevice and currentUser are replaced before the algorithm check, as in
        // connectDevice; the connection receiver is not updated on this path.
        currentDevice = device;
        currentUser = user;

        // 配置秤数据接收器
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        // 配置秤事件接收器
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        // 使用config中配置的单位
        QNConfig config = QNConfigManager.getInstance().getConfig();
        int unitConfig = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitConfig);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        // 匹配秤算法
        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "buildProtocolHandler--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + lastStatus.getMsg());
            return null;
        }
        // 算法为0或10时，取device的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        // Categories differ from connectDevice: type 160 gets 126, WiFi scales 130 and the rest
        // 100, with no broadcast or one-to-one cases.
        if (device.getDeviceType() == 160) {
            scale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            // wifi双模秤
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }
        scale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(scale, bleUser, device, delegate, appContext);
    }

    /**
     * Before init the stored lastStatus is reported as it stands, whatever the last outcome was;
     * after init the title and content are stored and OK is reported.
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        notificationTitle = title;
        notificationContent = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Needs no scale: returns null unless the stored config supports this calculation, and also
     * when the user cannot be converted. The user's height, age, gender and athlete type feed
     * initWithAthlete with the chosen scale type before the result is converted to QNScaleData.
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measurTime) {
        if (!SdkConfigHolder.supportsPhysiqueCalculation()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "\u5f53\u524d\u914d\u7f6e\u4e0d\u652f\u6301\u4f53\u8d28\u63a8\u7b97");
            return null;
        }
        BleUser userConvert = user.convertToBleUser(user);
        if (userConvert == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "physiqueCalculation--userConvert==null");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measurTime);
        int scaleType = 1;
        // Example: AreaTypeAsia gives scale type 8; any other area code gives 1.
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            scaleType = 8;
        }
        scaleData.initWithAthlete(scaleType, userConvert.getHeight(), userConvert.calcAge(), userConvert.getGender(), userConvert.getAthleteType());
        QNScaleData result = new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
        return result;
    }

    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight,
                                         int resistance50, int resistance500, int heartRate, String dataJson, Date measureTime) {
        // Rebuilds a measurement from values the app supplies plus a string that, after
        // NewUtils.jiem, must be JSON whose fields agree with them. Weight must match exactly, the
        // measure time must match in the form the JSON uses, the model id must be present and
        // equal, heart rate equal and both resistances within 0.5; any mismatch or JSON error
        // returns null.
        QNScaleStoreData storeData = new QNScaleStoreData();
        // 解密
        String hData = NewUtils.jiem(dataJson);
        QNLogUtils.error("dataJson=", hData);
        // A null result from NewUtils.jiem stops before any JSON parsing.
        if (hData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "hmac \u4e0d\u5408\u6cd5\uff0c\u65e0\u6cd5\u8fdb\u884c\u89e3\u6790");
            return null;
        }

        // 解析json
        String hModelId;
        String mac = "";
        double hWeight;
        Object hMeaureTime;
        int hResistance_50;
        int hResistance_500;
        int hHeartRate;
        int category = 0;
        try {
            JSONObject payload = new JSONObject(hData);
            hModelId = payload.getString("model_id");
            hWeight = payload.getDouble("weight");
            hMeaureTime = payload.get("measure_time");
            hResistance_50 = payload.getInt("resistance_50");
            hResistance_500 = payload.getInt("resistance_500");
            hHeartRate = payload.getInt("heart_rate");
            // mac and category are optional in the JSON; without them the device gets an empty MAC
            // and category stays 0.
            if (payload.has("mac")) {
                mac = payload.getString("mac");
            }
            if (payload.has("category")) {
                category = payload.getInt("category");
            }
            // Doubles are compared with !=, so the JSON weight must equal the argument exactly:
            // 70.0 and 70.00 match, 70.0 and 70.05 do not.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u4f53\u91cd\u4e0d\u4e00\u81f4,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // 时间处理
            String meaureString;
            // measure_time may be a string or a number. A string is compared with measureTime
            // formatted as yyyy-MM-dd HH:mm:ss in the default time zone; anything else is compared
            // with measureTime in whole seconds, e.g. 12345678 ms becomes "12345".
            if (hMeaureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                meaureString = simpleDateFormat.format(measureTime);
            } else {
                meaureString = String.valueOf(measureTime.getTime() / 1000);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(meaureString)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u4e0a\u4f20\u65f6\u95f4\u4e0d\u4e00\u81f4,measureTime=" + meaureString + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            // 判断modelId
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u670d\u52a1\u5668\u8fd4\u56de\u8bbe\u5907\u578b\u53f7\u4e3a\u7a7a\u6216\u8005\u4e0emodelId\u4e0d\u4e00\u81f4,hModel_id="
                        + hModelId + "modeId\uff1a " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u5fc3\u7387\u4e0d\u4e00\u81f4,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // 阻抗差值+-0.5都符合
            if (Math.abs(resistance50 - hResistance_50) > 0.5 || Math.abs(resistance500 - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u963b\u6297\u4e0d\u4e00\u81f4,resistance=" + resistance50 + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "\u963b\u6297\u4e0d\u4e00\u81f4,secResistance=" + resistance500 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                    "generateScaleData \u52a0\u5bc6\u5b57\u7b26\u4e32\u89e3\u6790\u9519\u8bef:" + e.getMessage());
            return null;
        }
        // The device is built from the caller's modelId, already checked against the JSON, and the
        // MAC from the JSON.
        QNBleDevice device = new QNBleDevice().build(modelId, mac);
        storeData.setUser(user);
        storeData.setWeight(weight);

        // With r = resistance50 × 1.5, the stored resistance50 is 3 × resistance500 − r and the
        // stored resistance500 is r − resistance500, each rounded half up. Example: resistance50
        // 401 and resistance500 300 give r = 601.5, so 900 − 601.5 = 298.5 rounds to 299 and 601.5
        // − 300 = 301.5 rounds to 302. The values go through String.valueOf so BigDecimal sees the
        // decimal text of the double.
        double resistance = resistance50 * 1.5;
        BigDecimal resistance50Bd = new BigDecimal(String.valueOf(resistance500 * 3 - resistance));
        storeData.setResistance50(resistance50Bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());

        BigDecimal resistance500Bd = new BigDecimal(String.valueOf(resistance - resistance500));
        storeData.setResistance500(resistance500Bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setCategory(category);
        storeData.setDevice(device);
        QNScaleData result = storeData.generateScaleData();
        return result;
    }

    /**
     * Kitchen scales do not use currentDevice: the device goes into kitchenDevice and the kitchen
     * receiver, and ScaleFoodietManager starts the connection.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        // 校验厨房秤数据监听
        if (kitchenDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 连接的时候去检测蓝牙环境
        if (!checkBleEnvironment(callback)) {
            return;
        }

        // kitchenDevice is set before the connection starts and is cleared by disconnectByMac.
        kitchenDevice = device;

        // 配置厨房秤数据接收器
        kitchenDataReceiver.setDevice(device);

        // The scale gets just the MAC and category 101; no user or algorithm is involved for
        // kitchen scales.
        BleScale scale = new BleScale();
        scale.setMac(device.getMac());
        scale.setScaleCategory(101);
        // 开启蓝牙数据服务
        ScaleFoodietManager.getInstance(appContext).startConnect(scale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                "connectBleKitchenDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5");
    }

    /**
     * Stores the kitchen config in KitchenConfigManager with no checks and no callback.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * Calls ScaleWspBleService.reset and reports OK at once, without waiting for the scale.
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        ScaleWspBleService.reset(appContext);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }


    /**
     * Shared by scanning and the connect methods; it reports its failure through the callback
     * itself, so callers just return on false. BLE support and an enabled adapter are required,
     * and unless the config sets notCheckGPS, location permission is required too.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "checkBle--\u4e0d\u652f\u6301\u84dd\u7259BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "checkBle--\u6ca1\u6709\u5f00\u542f\u84dd\u7259");
            return false;
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();
        // A null config counts as checking location.
        if (null == config || !config.isNotCheckGPS()) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1", "checkBle--\u6ca1\u6709\u5b9a\u4f4d\u6743\u9650");
                return false;
            }
            // Location switched off only logs here and does not fail the check.
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.1",
                        "checkBle--\u6ca1\u6709\u5f00\u542f\u5b9a\u4f4d\u529f\u80fd\uff0c\u53ef\u80fd\u5bfc\u81f4\u626b\u63cf\u4e0d\u5230\u8bbe\u5907");
            }
        }
        return true;
    }
}
