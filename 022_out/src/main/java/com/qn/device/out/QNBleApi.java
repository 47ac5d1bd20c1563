/*
 * Public entry point of a Bluetooth body-scale SDK for Android, kept as a single instance tied to
 * the application context. Initialization reads an encrypted auth file, which can be a path, a URI
 * or raw content. It decrypts and parses the file, checks the app id and package name, and may
 * refresh the file from a server at most once per 30 minutes. Only then does it set the static
 * sdkInitialized flag, which most later calls test first. Listener setters register local
 * broadcast receivers. The connect methods turn QNBleDevice and QNUser into BleScale and BleUser
 * objects and start the connection service that matches the device type. Disconnect stops that
 * service and clears currentDevice after a 200 ms delay. The static status field is overwritten by
 * most calls and holds the code of the last result reported. Callers are expected to call initSdk
 * first, then the listener setters, then scan or connect.
 */
package com.qn.device.out;

import sdk.core.internal.config.ConfigManager;
import sdk.core.internal.config.UnitConverter;
import sdk.core.internal.receiver.BluetoothStateReceiver;
import sdk.core.internal.receiver.ConnectionReceiver;
import sdk.core.internal.receiver.DiscoveryReceiver;
import sdk.core.internal.utils.AlgorithmUtils;
import sdk.core.internal.utils.AuthConfig;
import sdk.core.internal.utils.ConfigRequest;
import sdk.core.internal.utils.DateUtils;
import sdk.core.internal.utils.DeviceCheckUtils;
import sdk.core.internal.utils.FileDataParser;
import sdk.core.internal.utils.InitFileUtils;
import sdk.core.internal.utils.LocationUtils;
import sdk.core.internal.utils.PreferenceStore;
import sdk.core.internal.utils.WeakAsyncTask;
import sdk.core.internal.utils.WeightUtils;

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
 * SDK外部调用的主入口
 */
public class QNBleApi implements QNUnit {
    /**
     * Log tag passed to the QNLogUtils calls in this class, so every log line from this entry
     * point can be filtered by one prefix.
     */
    private static final String LOG_TAG = "QNBleApi-qnsdkX-2.5.13";
    //当前SDK初始化结果是否成功
    static boolean sdkInitialized = false;
    /*当前SDK返回值状态码*/
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
    //扫描id
    public static final String SCAN_ID = "qn-sdk-scan";
    //已经注册过的WiFi双模设备的mac地址列表
    private List<String> registeredMacs = new ArrayList<>();
    //SDK用于连接蓝牙的上下文
    private Context context;
    //当前使用的设备
    private QNBleDevice currentDevice;
    //每次设置currentDevice时递增，延迟的断开回调只清除它之前设置的设备
    private int deviceSerial;
    //当前使用的厨房秤设备
    private QNBleKitchenDevice currentKitchenDevice;
    //当前使用的用户
    private QNUser currentUser;
    //用于接收系统蓝牙状态变化的广播
    private BluetoothStateReceiver bluetoothStateReceiver;
    //用于接收连接状态的广播
    private ConnectionReceiver bleConnectionReceiver;
    //用于接收搜索广播
    private DiscoveryReceiver discoveryReceiver;
    //用于接收蓝牙数据广播
    private DataEventReceiver dataReceiver;
    //用于接收厨房秤蓝牙数据广播
    private KitchenEventReceiver kitchenReceiver;
    //用于接收OTA升级相关的广播
    private OtaEventReceiver otaReceiver;
    //用于接收蓝牙秤事件广播
    private ScaleEventReceiver scaleReceiver;
    //配置文件中允许使用的包名列表
    private List<String> packageNames = new ArrayList<>();
    //用来判断认证信息中的appId
    private String appId;
    //初始化结果的回调
    private QNResultCallback initCallback;
    //消息通道
    private ContextHandler handler;
    //WSP设备配网使用的WiFi信息
    private WSPWiFIInfo wifiInfo;
    //设备扫描监听器
    private QNBleDeviceDiscoveryListener discoveryListener;
    //记录上次请求服务器时间的存储类
    private PreferenceStore requestTimeStore;

    /**
     * The instance is kept in a static field together with a context, which is why the lint
     * warning is suppressed; only the application context is ever stored.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        /**
         * Created lazily by createInstance and never reset, so one QNBleApi lives for the rest of
         * the process.
         */
        private static QNBleApi instance;

        /**
         * Creates the instance only when none exists, so the context of the first caller is the
         * one kept and contexts passed later are ignored. There is no locking, so first use is
         * expected to come from a single thread.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Converts the given context to the application context before it reaches the constructor, so
     * an Activity is never held by the singleton.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }


    /**
     * Runs once per process. The handler uses the no-argument Handler constructor, so it binds to
     * the Looper of the thread that first calls getInstance, and the delayed disconnect results
     * are delivered on that thread.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        requestTimeStore = PreferenceStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());//配置一个默认的配置
    }

    /**
     * 创建处理handler
     */
    private static class ContextHandler extends Handler {
        /**
         * Weak reference, so the handler alone does not keep the context from being collected.
         */
        private final WeakReference<Context> contextRef;

        /**
         * Stores only a weak reference to the context it is given.
         */
        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * No message types are handled here; runnables posted with postDelayed run without going
         * through this method.
         */
        @Override
        public void handleMessage(Message msg) {
            // A null result means the context has been collected, and the method returns at once.
            Context con = this.contextRef.get();
            if (con == null) {
                return;
            }
        }
    }

    /**
     * 注册连接广播和系统蓝牙状态广播，在初始化SDK时注册
     */
    private void registerBleReceivers() {
        //----------------注册连接广播的接收器---------------
        if (bleConnectionReceiver != null) {
            // A repeated initSdk unregisters the previous connection receiver before creating a
            // new one, so receivers do not pile up. The new receiver starts without the listener,
            // device or WiFi config that were set on the old one.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bleConnectionReceiver);
        }
        // A new receiver is needed because the old one was just unregistered;
        // setBleConnectionChangeListener and the connect methods fill it in later.
        bleConnectionReceiver = new ConnectionReceiver();
        // Connection state, errors, service discovery, device ready and connect timeout actions
        // all reach the same ConnectionReceiver.
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // These are in-app broadcasts, so they go through LocalBroadcastManager rather than the
        // system context.
        LocalBroadcastManager.getInstance(context).registerReceiver(bleConnectionReceiver, connectionFilter);
        //---------------注册系统蓝牙状态的接收器-----------
        if (bluetoothStateReceiver == null) {
            // The adapter state change is a system broadcast, so this receiver is registered on
            // the real context. It is created only once and shared with setBleStateListener.
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(bluetoothStateReceiver, filter);
        }

    }

    /**
     * 注册蓝牙数据广播
     */
    private void registerScaleReceivers() {
        // Registers the current dataReceiver, so the caller must assign that field first, as
        // setDataListener does. The connection state action is included so the data receiver also
        // sees connects and disconnects.
        IntentFilter scaleFilter = new IntentFilter();
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        scaleFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");//蓝牙身高一体机测量失败
        // A null dataReceiver would be passed straight to LocalBroadcastManager, so this is called
        // only right after one has been created.
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, scaleFilter);
    }

    /**
     * 注册秤事件（用户相关）广播
     */
    private void registerUserReceivers() {
        // Like registerScaleReceivers, this registers the current scaleReceiver and must follow
        // its assignment. It covers user register, delete, visit and sync events plus the location
        // and serial number requests of bow scales.
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");//获取经纬度
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");//获取sn
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach
        // scaleReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, userFilter);
    }

    //=====================初始化SDK================================
    private static class InitTask extends WeakAsyncTask {

        /**
         * Passes the api object to WeakAsyncTask, which hands it back to each typed hook below as
         * the first argument.
         */
        public InitTask(QNBleApi api) {
            super(api);
        }

        /**
         * Nothing needs to run on the calling thread before the background step.
         */
        protected void prepare(QNBleApi api) {

        }

        /**
         * Runs off the main thread because loading may read files and make a blocking network
         * request. An empty path or an already cleared initCallback only logs, so the caller's
         * callback is not invoked in that case.
         */
        protected Void loadFileInBackground(QNBleApi api, String... pathName) {
            if (TextUtils.isEmpty(pathName[0]) || api.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + pathName[0]);
                return null;
            }
            // isLocal is false because this file came from the caller; that is what allows
            // decodeFileData to choose the online path and contact the server.
            api.loadFirstDataFile(pathName[0], false, api.initCallback);

            return null;
        }

        /**
         * Drops the callback reference once loading is done; the next initSdk call stores a new
         * one.
         */
        protected void finish(QNBleApi api, Void aVoid) {
            api.initCallback = null;
        }

        /**
         * Bridges the untyped hook of the base task to the typed finish method.
         */
        @Override
        protected void onFinish(Object api, Object result) {
            // The cast matches the api object handed to the constructor.
            finish((QNBleApi) api, (Void) result);
        }

        /**
         * Bridges the untyped background hook to loadFileInBackground.
         */
        @Override
        protected Object runInBackground(Object api, Object[] params) {
            // The varargs given to execute arrive as an Object array and are cast back to
            // String[].
            return loadFileInBackground((QNBleApi) api, (String[]) params);
        }

        /**
         * Bridges the untyped prepare hook to the typed prepare method.
         */
        @Override
        protected void onPrepare(Object api) {
            // Same cast as in onFinish.
            prepare((QNBleApi) api);
        }
    }

    /**
     * 加载密钥数据，如果参数isLocal为true，说明加载的是本地缓存的密钥文件，如果为false则是外部传入的文件
     */
    private void loadFirstDataFile(@NonNull String pathName, boolean isLocal, QNResultCallback callback) {
        //1、判断文件是否存在
        if (!InitFileUtils.isValidFile(context, pathName)) {
            // The file check runs before any read, so a missing or unreadable path reports
            // ERROR_FIRST_DATA_FILE_URI without touching the contents.
            QNLogUtils.error(LOG_TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + pathName);
            // Every failure here sets the shared static status before reporting it, so status also
            // tells later calls what went wrong.
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //2、进行读取操作
        String fileResult = InitFileUtils.readFile(context, pathName);
        // Line breaks are removed and the ends trimmed so the decrypt step gets the encrypted text
        // as one line.
        String readData = fileResult.replaceAll("\\n", "").trim();
        QNLogUtils.log(LOG_TAG, "initSdk--初始化文件读取数据:" + readData + "；isLocal：" + isLocal);
        //2.2、对结果进行判断
        if (fileResult == null) {
            QNLogUtils.error(LOG_TAG, "initSdk--初始化文件地址错误");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A file that holds only whitespace or line breaks becomes empty after the cleanup above
        // and is rejected with the same code.
        if (readData.isEmpty()) {
            QNLogUtils.error(LOG_TAG, "initSdk--初始化文件读取数据异常,数据为空");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //3、文件读取成功后，进行解密
        decodeFileData(readData, isLocal, callback);
    }

    /**
     * 解析密钥文件处理
     */
    private void decodeFileData(String fileResult, boolean isLocal, QNResultCallback callback) {
        // The decrypted text is JSON that FileDataParser turns into the auth settings.
        String dataJson = EncryptUtils.decrypt(fileResult);
        QNLogUtils.companyLog(LOG_TAG, "decodeFileData：" + dataJson);
        // FileDataParser returns null when the decrypted text cannot be used, which is reported as
        // ERROR_INIT_FILE below.
        FileData fileData = FileDataParser.parse(dataJson);
        // A null here stops initialization with ERROR_INIT_FILE, and AuthConfig stays as it was.
        if (fileData == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "decodeFileData--解析出来的数据异常：" + dataJson);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Logged only after a successful parse, so the log shows the exact settings about to be
        // applied.
        QNLogUtils.companyLog(LOG_TAG, "decodeFileData--fileData：" + fileData);
        // Becomes true only for a caller-supplied file whose server type is 0, as decided below.
        boolean isOnline = false;
        //3.1、本地缓存的文件比当前配置旧或者appId不一致时，直接按当前配置校验
        if (isLocal && (AuthConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !AuthConfig.appId.equals(fileData.getAppId()))) {
            // Reports the result of checking the app id and package name against the settings
            // AuthConfig already holds, without applying the cached file.
            verifyPackageName(callback);
            return;
        } else if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            // An app id mismatch stops initialization before AuthConfig is changed.
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            // A package name that does not appear in the file's list stops initialization here
            // with ERROR_PACKAGE_NAME.
            status = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //4、设置通用的数据，离线和在线的都一样
        AuthConfig.setFileData(fileData);
        //5、判断是离线还是在线
        if (fileData.getServerType() == 0 && !isLocal) {
            // Only this case leads to the server request below.
            isOnline = true;
        }
        //6、获取包名相关的数据
        packageNames.clear();
        // An empty list string leaves packageNames empty, and verifyAppId then accepts any
        // package.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // The entries are not trimmed, so a list written as "a, b" yields " b", which never
            // equals a real package name.
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        //7、对是否联网进行验证处理
        if (isOnline) {
            // Logged only on the online branch; the offline branch logs after its callback.
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // Reports the result for the file just applied before any network work starts.
            verifyPackageName(callback);//联网时，完成初始化的回调
            //8、开启网络请求，目的是获取最新的配置文件信息
            requestDataFromServer(appId, callback);
        } else {
            // Offline files, and every cached file that reaches this point, end here with a single
            // callback.
            verifyPackageName(callback);//离线，直接完成初始化得回调
            // Logged after the callback has already been reported.
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }


    /**
     * 校验包名是否合法
     */
    private void verifyPackageName(QNResultCallback callback) {
        // verifyAppId leaves its verdict in the static status and resets sdkInitialized, so the
        // flag is true only when this check passes.
        verifyAppId(appId);
        // Only an OK status opens the SDK; any other code keeps the SDK closed.
        if (status.equals(CheckStatus.OK)) {
            // Installs a default scan configuration before the SDK is marked ready, so scans
            // started right after initialization have a config.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            // Set before the callback, so code running inside the callback can already scan or
            // connect.
            sdkInitialized = true;
            // The callback is null-checked here because this method can also be reached from the
            // server fallback path.
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log(LOG_TAG, "包名校验成功");
        } else {
            // Set again even though verifyAppId already reset it, so this branch leaves the flag
            // false.
            sdkInitialized = false;
            if (callback != null) {
                // Reports the failure code that verifyAppId left in status.
                callback.onResult(status.getCode(), status.getMsg());
            }
            // The log includes the status message to tell the failure apart.
            QNLogUtils.log(LOG_TAG, "包名校验失败：" + status.getMsg());
        }
    }

    /**
     * 向服务器请求密钥信息，为了避免请求太频繁，在本地存储了上次请求时候的时间戳，
     * 如果间隔在30分钟（1800000毫秒）以内，则直接使用本地缓存的文件
     */
    private void requestDataFromServer(String appId, QNResultCallback callback) {

        // The last request time is stored per app id with a default of 0, so the first call for an
        // app id always sees a huge gap and contacts the server.
        long lastRequestTimeStamp = requestTimeStore.getLong(appId, 0L);
        // The gap is measured against the device clock.
        long timeSpace = System.currentTimeMillis() - lastRequestTimeStamp;
        // Example: a gap of 1,200,000 ms (20 minutes) is below 1,800,000, so the cached file is
        // loaded and no request is made.
        if (timeSpace < 1800000L) {
            // Loading the cached file with isLocal true goes back through decodeFileData and ends
            // in verifyPackageName without another request.
            loadFirstDataFile(InitFileUtils.getLocalFilePath(context), true, callback);//尝试加载上次成功下载的密钥信息
            // Returns without requesting, so the server is contacted at most once per 30 minutes
            // for each app id.
            return;
        }
        // Every failure inside, including the forced throws below, lands in one catch that falls
        // back to the cached file.
        try {
            // A blocking request; it runs on the background thread of InitTask.
            String fileResult = ConfigRequest.request(appId);
            // The response is encrypted like the auth file, so the same decrypt is used.
            String retResult = EncryptUtils.decrypt(fileResult);
            QNLogUtils.companyLog(LOG_TAG, "请求结果:", retResult);
            // The decrypted response must be JSON with a "code" field; anything else throws and
            // goes to the fallback.
            JSONObject object = new JSONObject(retResult);
            // getString throws when the field is missing, which also leads to the fallback.
            String code = object.getString("code");
            // This code rejects the app id outright and, unlike the other failures, does not fall
            // back to the cached file.
            if (code.equalsIgnoreCase("50000")) {
                // The rejection is reported as ERROR_INVALIDATE_APP_ID with no retry.
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                // The callback gets the app id error, and requestDataFromServer ends without
                // loading any file.
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                // Written to the log file as well, so the server's too-frequent answer can be
                // traced later.
                QNLogUtils.logAndWrite(LOG_TAG, "请求服务器数据时，服务器提示频繁");
                // The thrown exception goes straight to the catch below.
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The timestamp is saved only after the response code was checked, so a rejected or
            // throttled request does not start the 30 minute wait.
            requestTimeStore.putLong(appId, System.currentTimeMillis());
            //写入本地后再加载本地文件
            boolean isSuccess = InitFileUtils.writeLocalFile(context, fileResult);
            // A failed write is turned into an exception so the catch block can try an older
            // cached file instead.
            if (!isSuccess) {
                QNLogUtils.logAndWrite(LOG_TAG, "写文件到本地时出错");
                // The thrown exception leads to the catch block's fallback.
                throw new Exception("写文件到本地时出错");
            } else {
                // The fresh file is loaded from disk as a cached file, so a second server request
                // cannot start.
                loadFirstDataFile(InitFileUtils.getLocalFilePath(context), true, callback);
            }
        } catch (Exception e) {
            // The stack trace goes to standard error as well as the log below.
            e.printStackTrace();
            // Logged with the exception message so failed requests can be traced in the log file.
            QNLogUtils.logAndWrite(LOG_TAG, "请求异常" + e.getLocalizedMessage());
            // A file cached by an earlier successful request is used when the server cannot be
            // reached.
            if (InitFileUtils.hasLocalFile(context)) {//存在的情况，直接使用本地文件
                // Goes back through decodeFileData as a cached file, with no further server
                // request.
                loadFirstDataFile(InitFileUtils.getLocalFilePath(context), true, callback);
            } else {
                // No cached file exists, so the result depends only on what AuthConfig already
                // holds from the caller's file.
                QNLogUtils.log(LOG_TAG, "在线模式，请求设备信息没有成功过；" + "initSdk--" + e.toString());
                // Reports whatever the settings AuthConfig already holds allow.
                verifyPackageName(callback);
            }
        }
    }


    /**
     * 校验Appid
     */
    private void verifyAppId(String appId) {
        // Every check starts by closing the SDK, so a failure here always leaves sdkInitialized
        // false.
        sdkInitialized = false;//还原初始化值
        // AuthConfig.appId is read from the shared static settings that the last applied file set.
        String finalAppId = AuthConfig.appId;
        // Exact, case-sensitive comparison; a null app id fails here.
        if (appId == null || !appId.equals(finalAppId)) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        // An empty package list accepts any package name.
        if (packageNames.isEmpty()) {
            // OK is stored in the static status for verifyPackageName to read.
            status = CheckStatus.OK;
            return;
        }
        // The running app's package name is compared with each entry of the list.
        String name = context.getPackageName();
        // Stays false unless one entry matches.
        boolean equals = false;
        // Each entry must equal the package name exactly; the loop stops at the first match.
        for (String n : packageNames) {
            if (n.equals(name)) {
                // One exact match is enough, so the loop stops here.
                equals = true;
                break;
            }
        }
        // The verdict is stored in status for verifyPackageName to act on.
        if (equals) {
            // OK lets verifyPackageName open the SDK.
            status = CheckStatus.OK;
        } else {
            // No exact match, so verifyPackageName will report ERROR_PACKAGE_NAME.
            status = CheckStatus.ERROR_PACKAGE_NAME;
        }
    }

    /**
     * 初始化SDK，结果通过回调返回
     */
    public void initSdk(@NonNull String appId, @NonNull String pathName, @NonNull QNResultCallback callback) {
        // Without a callback nothing could be reported, so the call only logs and returns.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--callback为null");
            return;
        }
        // The checks run in this order: callback, app id, path, BLE support. The first failing one
        // is the code reported.
        if (appId == null) {
            // Logged to the file so a null app id can be traced.
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--appId为null");
            // A null app id is reported as an invalid app id rather than an illegal argument.
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // An empty but non-null path passes here; InitTask logs it and does not call the callback.
        if (pathName == null) {
            // Logged to the file so a null path can be traced.
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--firstDataFile为null");
            // A null path is reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Devices without BLE are rejected before any file is read.
        if (!BleUtils.isSupportBLE(context)) {
            // Reported as ERROR_BLUETOOTH_UNSUPPORTED.
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            // The code is reported before the log line is written.
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // The app id is stored before the task starts, because decodeFileData and
        // verifyPackageName compare against this field.
        this.appId = appId;
        try {
            // Kept in a field so InitTask can reach the callback through the api object; finish
            // clears it.
            initCallback = callback;
            //初始化要异步，因为会有文件/网络请求
            new InitTask(this).execute(pathName);
        } catch (Exception e) {
            e.printStackTrace();
            // Logged to the file with the exception text.
            QNLogUtils.logAndWrite(LOG_TAG, "读取文件数据异常：" + e.toString());
            // A failure to start the task is reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            // Reported right away, since no background task is running.
            callback.onResult(status.getCode(), status.getMsg());
        }
        //同时注册蓝牙监听广播
        registerBleReceivers();
    }


    /**
     * 初始化SDK
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        // Same entry checks as the path overload, with a URI in place of the path.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--callback为null");
            return;
        }
        // A null app id is reported as invalid, as in the path overload.
        if (appId == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A null URI is reported as an illegal argument.
        if (uri == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--uri为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Devices without BLE are rejected before the URI is used.
        if (!BleUtils.isSupportBLE(context)) {
            // Reported as ERROR_BLUETOOTH_UNSUPPORTED.
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(LOG_TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored before the task for the same reason as in the path overload.
        this.appId = appId;
        try {
            // java.io.File(URI) accepts only absolute file: URIs and throws
            // IllegalArgumentException otherwise, which the catch below reports as
            // ERROR_ILLEGAL_ARGUMENT.
            File files = new File(uri);
            // The absolute path is what InitTask and loadFirstDataFile expect.
            String filePath = files.getAbsolutePath();
            // Stored in the field that InitTask reads and finish clears.
            initCallback = callback;
            // From here on the flow is the same as the path overload.
            new InitTask(this).execute(filePath);
        } catch (Exception e) {
            // Reached mainly when the URI cannot be turned into a file.
            e.printStackTrace();
            // Logged to the file with the exception text.
            QNLogUtils.logAndWrite(LOG_TAG, "uri异常：" + e.toString());
            // A URI that cannot be turned into a file path is reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            // Reported right away, since no task was started.
            callback.onResult(status.getCode(), status.getMsg());
        }
        //同时注册蓝牙监听广播
        registerBleReceivers();
    }

    /**
     * Runs synchronously on the caller's thread, with no file access and no server request. It
     * repeats the decrypt, parse, app id and package checks of decodeFileData without the
     * cached-file branch. packageNames is not rebuilt here, so verifyAppId checks against the list
     * left by an earlier file-based init, or an empty list, which accepts any package.
     */
    public void initSdk(String appId, String content, boolean isLocal, QNResultCallback callback) {
        // Without a callback nothing could be reported, so the call only logs and returns.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--callback为null");
            return;
        }
        // A null app id is reported as invalid.
        if (appId == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--appId为null");
            // Same code as in the other overloads for a null app id.
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Null and empty content are both rejected here as an illegal argument.
        if (TextUtils.isEmpty(content)) {
            QNLogUtils.error(LOG_TAG, "initSdk--fileContent为null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Devices without BLE are rejected before decryption.
        if (!BleUtils.isSupportBLE(context)) {
            // Reported as ERROR_BLUETOOTH_UNSUPPORTED.
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored for the comparison below and for verifyAppId.
        this.appId = appId;
        // Stored like the other overloads, though here the result is reported directly below.
        this.initCallback = callback;
        // The same newline cleanup as loadFirstDataFile, so pasted content with line breaks still
        // decrypts.
        String readData = content.replaceAll("\\n", "").trim();
        // Same decrypt as for file contents.
        String dataJson = EncryptUtils.decrypt(readData);
        QNLogUtils.log(LOG_TAG, "decodeFileData：" + dataJson);
        // Null means the decrypted text could not be parsed into FileData.
        FileData fileData = FileDataParser.parse(dataJson);
        // A failed parse is reported as ERROR_INIT_FILE, and AuthConfig is left as it was.
        if (fileData == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "decodeFileData--解析出来的数据异常：" + dataJson);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Case-insensitive comparison, as in decodeFileData.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            // A mismatch is reported as an invalid app id.
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(LOG_TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            // A package missing from the file's list is reported as ERROR_PACKAGE_NAME.
            status = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(LOG_TAG, "decodeFileData--包名异常：");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //4、设置通用的数据，离线和在线的都一样
        AuthConfig.setFileData(fileData);
        // The only result report for this overload on the success path.
        verifyPackageName(callback);//完成初始化的回调
        //同时注册蓝牙监听广播
        registerBleReceivers();
    }


    /**
     * 开始蓝牙设备扫描
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Without a callback the call only logs, and no scan starts.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // Checked before the listener, so an uninitialized SDK always reports ERROR_NOT_INIT_SDK
        // first.
        if (!sdkInitialized) {
            // The static status is set before the callback sees it.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(LOG_TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Both are needed: setBleDeviceDiscoveryListener(null) drops the receiver but keeps
        // discoveryListener, so only the receiver test catches that state.
        if (discoveryListener == null || discoveryReceiver == null) {
            // Reported as a missing discovery listener.
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        //1、再次确认蓝牙相关的问题
        if (!checkBleEnvironment(callback)) {
            // Logged only; the callback already got its code.
            QNLogUtils.logAndWrite(LOG_TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        //2、根据配置项决定是否检查定位
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            boolean isNotCheckGPS = config.isNotCheckGPS();
            //开启增强广播
            if (config.isEnhanceBleBroadcast()) {
                startEnhancedBroadcast(config);
            }
            // The extra true argument is passed only when the config asks not to check location.
            if (isNotCheckGPS) {
                // Three-argument form, used when location is not to be checked.
                BleScanService.startScan(context, SCAN_ID, true);
            } else {
                // Two-argument form, used when location is to be checked.
                BleScanService.startScan(context, SCAN_ID);
            }
        } else {
            // Same call as the checking branch, used when no config is stored.
            BleScanService.startScan(context, SCAN_ID);
        }
        // Logged after the scan service has been asked to start.
        QNLogUtils.log(LOG_TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK only means the scan service was asked to start; a start failure arrives later as
        // action_scan_fail on the discovery receiver.
        status = CheckStatus.OK;
        // Reports OK on the calling thread right after the start request.
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置扫描监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops any running scan and removes the receiver. The discoveryListener
        // field keeps the old listener, which stopBleDeviceDiscovery can still call.
        if (listener == null) {
            // Nothing to tear down when no receiver was ever set.
            if (discoveryReceiver != null) {
                // Stops the scan through the old receiver before it is unregistered.
                discoveryReceiver.stopScan();
                // Errors while unregistering are caught so teardown can continue.
                try {
                    // Unregistered from LocalBroadcastManager, where setBleDeviceDiscoveryListener
                    // registered it.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    // The exception is printed and otherwise ignored.
                    e.printStackTrace();
                }
                // Clearing the field makes startBleDeviceDiscovery report a missing listener.
                discoveryReceiver = null;
            }
            // Logged whether or not a receiver existed.
            QNLogUtils.logAndWrite(LOG_TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // A previous receiver is unregistered first so only one receives discovery broadcasts;
            // a scan it started is not stopped.
            if (discoveryReceiver != null) {
                // Errors while unregistering are caught.
                try {
                    // Unregisters the old receiver before its replacement is registered.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    // The exception is printed and otherwise ignored.
                    e.printStackTrace();
                }
            }
            // Kept in a field so stopBleDeviceDiscovery can call onStopScan directly.
            discoveryListener = listener;
            // The receiver gets the shared handler and the application context along with the
            // listener.
            discoveryReceiver = new DiscoveryReceiver(listener, handler, context);
            // Device found, scan started, scan stopped and scan start failure all go to this one
            // receiver.
            IntentFilter discoveryFilter = new IntentFilter();
            discoveryFilter.addAction("action_device_appear");
            discoveryFilter.addAction("action_start_scan");
            discoveryFilter.addAction("action_stop_scan");
            discoveryFilter.addAction("action_scan_fail");//扫描启动失败
            // Registered with LocalBroadcastManager, so only in-app broadcasts arrive.
            LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, discoveryFilter);
            // Logged to the file once the receiver is registered.
            QNLogUtils.logAndWrite(LOG_TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }

    /**
     * 结束蓝牙设备扫描
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // The enhanced broadcast is stopped first, even on the early-return path below.
        QNConfig config = ConfigManager.getInstance().getConfig();
        // Only runs when the config has the enhanced broadcast on.
        if (config != null && config.isEnhanceBleBroadcast()) {//开启了增强广播时，将关闭广播
            stopEnhancedBroadcast();
        }
        // While a device of type 124, 121, 120 or 123 is current and a listener is set, the scan
        // is not stopped here; the listener gets onStopScan and the callback. Otherwise the scan
        // is stopped below.
        if (currentDevice != null) {
            // The listener is the one stored by setBleDeviceDiscoveryListener and may outlive its
            // receiver.
            if (discoveryListener != null &&
                    (currentDevice.getDeviceType() == 124 ||
                            currentDevice.getDeviceType() == 121 ||
                            currentDevice.getDeviceType() == 120 ||
                            currentDevice.getDeviceType() == 123)) {
                // The listener is told the scan stopped, although the scan itself keeps running.
                discoveryListener.onStopScan();
                if (callback != null) {
                    // The callback gets whatever code status last held rather than a fresh OK.
                    callback.onResult(status.getCode(), status.getMsg());
                }
                // Returns here, so the receiver's stopScan is not called.
                return;
            }
        }
        //关闭扫描
        if (discoveryReceiver != null) {
            // The stop goes through the discovery receiver.
            discoveryReceiver.stopScan();
            // Logged to the file once stop has been requested.
            QNLogUtils.logAndWrite(LOG_TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        // The callback is optional here, unlike in startBleDeviceDiscovery.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            // Again reports the current status, not a fresh OK.
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 开始连接蓝牙设备
     */
    public void connectDevice(@NonNull QNBleDevice device,
                              QNUser user,
                              @NonNull QNResultCallback callback) {
        // Without a callback the connect is skipped and only logged.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--callback==null");
            return;
        }
        // Checked before any argument, so an uninitialized SDK reports ERROR_NOT_INIT_SDK first.
        if (!sdkInitialized) {
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice还未初始化就调用了此方法");
            // The code is reported first, then logged a second time with its message.
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--" + status.getMsg());
            return;
        }
        // A device with an empty mac is rejected the same way as a null device.
        if (device == null || TextUtils.isEmpty(device.getMac())) {//设备为null
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--device==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A missing user is replaced, not rejected: a 30 year old male, 170 cm tall, with no shape
        // or goal and zero clothes weight, index and secret.
        if (user == null) {//如果为空，传入默认用户
            // Logged to the file so it is clear a default user was used.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser defaultUser = new QNUser();
            //默认设置为30岁的男生，身高170cm
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            // The default user is built through QNUser.init directly, so the buildUser checks are
            // skipped.
            user = defaultUser.init("123456789", 170, "male",
                    calendar.getTime(), 0, UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            // The built default user is logged.
            QNLogUtils.logAndWrite(LOG_TAG, "构建用户:" + user);
        }
        // The data listener must be set with setDataListener before connecting, because
        // measurements arrive through this receiver.
        if (dataReceiver == null) {//数据监听未设置
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--mDataEventReceiver==null");
            // Reported as a missing data listener.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // setDataListener creates this receiver together with dataReceiver, so both are normally
        // set or unset together.
        if (scaleReceiver == null) {//通用数据监听未设置
            QNLogUtils.error(LOG_TAG, "connectDevice--mScaleEventReceiver==null");
            // Reported as a missing data listener as well.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // checkBleEnvironment has already reported its error code through the callback.
        if (!checkBleEnvironment(callback)) {//蓝牙检测未通过
            return;
        }
        //将前端用户信息转换成底层SDK能够使用的用户数据信息
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {//设置性别异常
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            // Reported as ERROR_USER_GENDER.
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //3、进行通用赋值
        currentDevice = device;
        // Raising the serial makes a pending delayed disconnect leave this new device in place.
        deviceSerial++;
        // currentUser is read by setDataListener when it builds new receivers.
        currentUser = user;
        //4、将数据设置到广播接收器中
        if (bleConnectionReceiver != null) {
            // The connection receiver gets the device so its connection events can be tied to it.
            bleConnectionReceiver.setDevice(device);
        }
        // Both receivers are non-null at this point thanks to the checks above.
        if (dataReceiver != null) {
            // The data receiver learns the device and user whose measurements it will decode.
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            // The same device and user go to the scale event receiver.
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }
        //5、设置单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // The SDK unit code is converted to the scale's own unit code.
        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        // Read, change, write back on the shared scale config, so only the unit changes.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // Only the unit field is changed on the shared scale config.
        scaleConfig.setScaleUnit(unit);
        // Writes the changed config back to ScaleConfigManager.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        //6、算法数据确认
        BleScale bleScale = new BleScale();
        // -1 marks a shape and goal pair with no algorithm.
        int calculationQNScale = AlgorithmUtils.getAlgorithm(user.getUserShape(), user.getUserGoal());
        // This failure happens after currentDevice and the receivers were already updated above.
        if (calculationQNScale == -1) {
            // Reported as ERROR_USER_SHAPE_GOAL_TYPE.
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        // The values 0 and 10 give way to the device's own default algorithm.
        if (calculationQNScale == 0 || calculationQNScale == 10) {
            // The device's default replaces the computed value.
            calculationQNScale = device.getDefaultAlgorithm();
        }
        // The algorithm finally used is logged.
        QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--使用算法:" + calculationQNScale);
        // The algorithm is stored on the BleScale that the service receives.
        bleScale.setAlgorithm(calculationQNScale);
        // The mac and model id identify the scale for the service.
        bleScale.setMac(device.getMac());
        // Model id as the device reports it.
        bleScale.setModelId(device.getModeId());
        // The device type is logged before the category is chosen.
        QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Category order: type 120 without one-to-one gives 121 with broadcast expansion and 120
        // without. Then one-to-one gives 124, WiFi 130, eight electrodes 127, and everything else
        // 100. Example: a type 100 scale with WiFi gets 130.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            // Broadcast expansion picks 121 over 120.
            if (device.isBroadcastExpansion()) {
                // Category 121 is set for expansion broadcast scales.
                bleScale.setScaleCategory(121);
            } else {//蓝牙广播秤
                // Category 120 is set for broadcast scales without expansion.
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            // Category 124 is set for one-to-one devices.
            bleScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            // Category 130 is set for WiFi devices.
            bleScale.setScaleCategory(130);
        } else if (device.isBleEightElectro()) {//蓝牙八电极秤
            // Category 127 is set for eight-electrode Bluetooth devices.
            bleScale.setScaleCategory(127);
        } else {//普通蓝牙秤
            // Category 100 is the fallback.
            bleScale.setScaleCategory(100);
        }
        // The service is chosen separately from the category. Type 120 or one-to-one use the
        // broadcast service, 140 the WSP service, disabled types fail, 160 the height scale
        // service, and all others the plain BLE service.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            //7、开启广播连接的服务
            boolean notCheckGPS = false;
            // This is the same object ConfigManager returned above, not a copy made here.
            QNConfig configClone = ConfigManager.getInstance().getConfig();
            // A null config leaves notCheckGPS false and skips the enhanced broadcast.
            if (configClone != null) {
                // Copied so it can be passed to the broadcast service below.
                notCheckGPS = configClone.isNotCheckGPS();
                //开启增强广播
                if (configClone.isEnhanceBleBroadcast()) {
                    // As in startBleDeviceDiscovery, the enhanced broadcast starts before the
                    // service.
                    startEnhancedBroadcast(configClone);
                }
                // The duration is set to 0 on the stored config, so later reads of it see 0 too.
                configClone.setDuration(0);
            }
            // Starts the broadcast service with the scale, the user and the location flag.
            ScaleBroadcastService.start(context, bleScale, bleUser, notCheckGPS);
            // Logged to the file once the service is started.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {//wsp双模秤
            //当wifi信息不为空时，才创建这个
            if (bleConnectionReceiver != null) {
                // The WiFi config comes from connectDeviceSetWiFi, which stores it on the
                // connection receiver before calling connectDevice.
                QNWiFiConfig wsp = bleConnectionReceiver.getWiFiConfig();
                // Without a stored WiFi config no WiFi info is attached to the scale.
                if (wsp != null) {
                    // A default QNWspConfig supplies the OTA url and encryption key, since
                    // QNWiFiConfig carries only ssid, password and server url.
                    QNWspConfig wspConfig = new QNWspConfig();
                    // A local WSPWiFIInfo, separate from the wifiInfo field.
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    // SSID, password and server url come from the stored WiFi config.
                    wifiInfo.setWifiName(wsp.getSsid());
                    wifiInfo.setWifiPassword(wsp.getPwd());
                    wifiInfo.setServerUrl(wsp.getServeUrl());
                    // The OTA url and key come from the default QNWspConfig.
                    wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(wspConfig.getEncryption());
                    // Attached to the scale the WSP service receives.
                    bleScale.setWspWiFIInfo(wifiInfo);
                }
            }
            // Overrides the category chosen above, so WSP devices always run as 131.
            bleScale.setScaleCategory(131);
            // WSP scales are started with resistance disruption on.
            bleScale.setResistanceDisrupt(true);
            // The WSP algorithm is derived from the athlete type and the algorithm chosen above.
            bleUser.setAlgorithm(AlgorithmUtils.getWspAlgorithm(bleUser.getAthleteType(), calculationQNScale));
            // Sync and visitor mode are both switched on for this path.
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            // Eight electrodes force algorithm 7, replacing the converted value.
            if (device.isSupportEightElectrodes()) {//设置八电极
                bleScale.setSupportWSPEight(true);
                // The user algorithm is set to 7.
                bleUser.setAlgorithm(7);
            }
            //测量多用户蓝牙连接服务
            ScaleWspBleService.start(context, bleScale, bleUser);
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isDisabledScaleType()) {
            try {
                // Only logs; no service is started for this type.
                QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                // Logged if writing the log line throws.
                QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--乐福秤连接服务不存在");
            }
            // Reported as ERROR_DEVICE_TYPE.
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (device.getDeviceType() == 160) {
            //身高体脂秤连接服务
            HeightScaleBleService.start(context, bleScale, bleUser);
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            //体脂秤连接服务
            ScaleBleService.start(context, bleScale, bleUser);
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a service was started; the connection itself is reported later through the
        // receivers.
        status = CheckStatus.OK;
        // Reported right after the service start request.
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite(LOG_TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * WSP设备使用的连接
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // Without a callback the call only logs and returns.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--callback==null");
            return;
        }
        // The SDK must be initialized first.
        if (!sdkInitialized) {
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        // A device with an empty mac is rejected like a null one.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--device==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A null config is rejected, since all WSP options come from it.
        if (config == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "QNWspConfig--config==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Only type 140 devices can use this method; these early error codes are reported without
        // changing the static status.
        if (device.getDeviceType() != 140) {
            // Reported without storing the code in status.
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Outside visitor mode, isChange and isRegist may not both be true. With visitor mode on,
        // both are allowed because the visitor branch below wins.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {//两个只允许有一个true
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            // Reported as an illegal argument, again without storing it in status.
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        // The data listener must be set first, as in connectDevice.
        if (dataReceiver == null) {//数据监听未设置
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--mDataEventReceiver==null");
            // Reported as a missing data listener.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Set together with dataReceiver by setDataListener.
        if (scaleReceiver == null) {//通用数据监听未设置
            QNLogUtils.error(LOG_TAG, "connectWspDevice--mScaleEventReceiver==null");
            // Reported as a missing data listener.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // An OTA config is accepted only when setQNBleOTAListener has registered a receiver to
        // report progress.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // Both conditions must hold for this error.
        if (otaConfig != null && otaReceiver == null) {//OTA监听未设置
            QNLogUtils.error(LOG_TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            // Reported as a missing data listener, the same code as the other missing receivers.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //1、再次确认蓝牙相关问题
        if (!checkBleEnvironment(callback)) {//蓝牙检测未通过
            return;
        }
        //2、检查用户数据
        QNUser qnUser = config.getCurUser();
        BleUser bleUser;
        // The blank user below is built straight from a BleUser, not through buildUser.
        if (qnUser == null) {//没有传入用户
            // A plain BleUser with the fields set below.
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            // A birthday of now gives an age of 0.
            bleUser.setBirthday(new Date());
            // A QNUser is derived from the blank BleUser so currentUser and the receivers still
            // get a user.
            qnUser = new QNUser();
            // Mirrors the blank BleUser's fields into the QNUser.
            qnUser.initWithBleUser(bleUser);
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            // With a user given, the BleUser comes from the usual conversion.
            bleUser = qnUser.toBleUser(qnUser);
        }
        // The body-fat flag is copied from the QNUser onto the BleUser.
        bleUser.setMeasureBodyFat(qnUser.isMeasureFat());//设置是否需要测量体脂
        // The indicator flag is copied the same way.
        bleUser.setShowIndicator(qnUser.isIndicateDis());//设置是否需要显示体指示器
        //2.1、检查经纬度
        if (device.isSupportBow()) {//支持bow就需要检查当前经纬度
            // Longitude and latitude are read as strings.
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            // Logged and then ignored when either is missing.
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (LocationUtils.isValid(longitude) && LocationUtils.isValid(latitude)) {
                // The formatted values are written back into the caller's config and are read
                // again when the BleScale is filled.
                config.setLongitude(LocationUtils.format(longitude));
                config.setLatitude(LocationUtils.format(latitude));
            } else {
                // A bad format is logged to the file before the error.
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                // Reported as an illegal argument.
                status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        //3、进行通用赋值
        currentDevice = device;
        // Raising the serial protects the new device from a pending delayed disconnect.
        deviceSerial++;
        // The stored user is the caller's, or the blank one built above.
        currentUser = qnUser;
        //4、将数据设置到广播接收器中
        if (bleConnectionReceiver != null) {
            // The connection receiver gets the device so its events can be tied to it.
            bleConnectionReceiver.setDevice(device);
        }
        // Both receivers are set, as the earlier checks ensured.
        if (dataReceiver != null) {
            // The device and user are passed to the data receiver.
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            // The same device and user go to the scale event receiver.
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }
        // Set only when an OTA listener exists, even without an OTA config.
        if (otaReceiver != null) {
            // The OTA receiver gets the device.
            otaReceiver.addDevice(device);
        }
        //5、设置单位
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // With no config the unit value 0 is converted.
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        // Read, change, write back on the shared scale config.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        // Writes the changed config back.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        //6、算法数据确认
        BleScale bleScale = new BleScale();
        // Same algorithm choice as connectDevice: -1 fails, and 0 or 10 fall back to the device
        // default.
        int calculationQNScale = AlgorithmUtils.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 marks a shape and goal pair with no algorithm.
        if (calculationQNScale == -1) {
            // Reported as ERROR_USER_SHAPE_GOAL_TYPE.
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        // 0 and 10 give way to the device default.
        if (calculationQNScale == 0 || calculationQNScale == 10) {
            // The device's default replaces the computed value.
            calculationQNScale = device.getDefaultAlgorithm();
        }
        // The algorithm finally used is stored on the BleScale.
        bleScale.setAlgorithm(calculationQNScale);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // Resistance disruption is always on for WSP connects.
        bleScale.setResistanceDisrupt(true);
        // The bow flag and the coordinates, formatted above, go to the scale.
        bleScale.setSupportBow(device.isSupportBow());
        // Longitude and latitude after any reformatting above.
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        // Serial number reading and delayed screen off come from the caller's config.
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        // These two come from the device's own capabilities.
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version are passed on only when the caller gave an OTA config.
        if (otaConfig != null) {
            // A new WspOTAInfo holds the OTA data and version.
            WspOTAInfo info = new WspOTAInfo();
            info.setOTAData(otaConfig.getOTAData());
            info.setOTAVer(otaConfig.getOTAVer());
            // Attached to the scale for the WSP service.
            bleScale.setWspOTAInfo(info);
        }
        // Read-device-info support comes from the device.
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        // The device type is logged.
        QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        // WSP connects always use category 131.
        bleScale.setScaleCategory(131);
        // The WSP algorithm is derived from athlete type and the chosen algorithm, as in
        // connectDevice.
        bleUser.setAlgorithm(AlgorithmUtils.getWspAlgorithm(bleUser.getAthleteType(), calculationQNScale));
        // Both the chosen and the converted algorithm are logged.
        QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--使用算法:"
                + calculationQNScale + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        // Eight electrodes force algorithm 7, as in connectDevice.
        if (device.isSupportEightElectrodes()) {//设置八电极
            bleScale.setSupportWSPEight(true);
            // The user algorithm is set to 7.
            bleUser.setAlgorithm(7);
        }
        //6.1、如果有删除用户 将删除用户信息存储进去
        if (!config.getDeleteUsers().isEmpty()) {
            // Each index becomes a VisitUser carrying only its user index.
            List<VisitUser> deleteWspUsers = new ArrayList<>();
            // One VisitUser per index to delete.
            for (Integer index : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                deleteWspUsers.add(user);
            }
            // Stored in the singleton that the WSP service reads.
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteWspUsers);
        }

        //6.2、如果有用户数据 进行是否是访客模式等识别
        if (config.getCurUser() != null) {
            // Visitor mode turns on both visitor flag and sync.
            if (config.isVisitor()) {//是访客模式
                // The visitor flag is set on the BleUser.
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {//是注册模式
                // -1 is set before the secret is checked.
                bleUser.setUserIndex(-1);
                // The secret must lie from 1 to 9999; buildUser's default of 0 fails this.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    // Reported as ERROR_WSP_USER_SECRET without changing the static status.
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // The index must lie from 1 to 8; buildUser's default of 0 fails this.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice--QNWspConfig中传入的用户index错误："
                            + config.getCurUser().getIndex());
                    // Reported as ERROR_WSP_USER_INDEX without changing the static status.
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }
                // With isChange the user data is pushed to the scale.
                if (config.isChange()) {
                    // Sync is switched on.
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        //7、检测WiFi相关的属性
        if (config.getWifiConfig() != null) {//检测配网数据
            // An empty SSID is rejected first.
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The data server url must be present.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The OTA url is read from the WSP config itself, not from the WiFi config.
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The encryption key must be present before its length is checked.
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The length is counted in Java chars.
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // Also kept in the wifiInfo field; the password and key are stored but not logged.
            wifiInfo = new WSPWiFIInfo();
            // Key and OTA url come from the WSP config.
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            // Server url, password and SSID come from the WiFi config.
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            //只记录WiFi名称，不记录密码和密钥
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
            // Attached to the scale for the WSP service.
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // An explicit null marks a connect without network setup.
            bleScale.setWspWiFIInfo(null);
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectWspDevice-配网信息为空");
        }
        //测量多用户蓝牙连接服务
        ScaleWspBleService.start(context, bleScale, bleUser);
        // OK means the service was started; results arrive through the receivers.
        status = CheckStatus.OK;
        // Reported right after the service start request.
        callback.onResult(status.getCode(), status.getMsg());
        // Logged once the service has been asked to connect.
        QNLogUtils.log(LOG_TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开蓝牙设备的连接
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Without a callback the call only logs and returns.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--callback==null");
            return;
        }
        // The SDK must be initialized first.
        if (!sdkInitialized) {//还未初始化
            QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--未初始化就调用了此方法");
            // The static status is set before the callback.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A null device is rejected; an empty mac is passed on to disconnectByMac.
        if (device == null) {//设备为null
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            // Reported as an illegal argument.
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // Only the mac is used from here on.
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 断开蓝牙设备的连接
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // Same entry checks as the device overload.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--callback==null");
            return;
        }
        // The SDK must be initialized first.
        if (!sdkInitialized) {//还未初始化
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // Null and empty macs are both rejected here.
        if (TextUtils.isEmpty(mac)) {//设备mac为null
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            // Reported as an illegal argument.
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "设置断开的设备mac为Null");
            return;
        }
        // Hands over to the shared disconnect path.
        disconnectByMac(mac, callback);
    }

    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A disconnect with the kitchen device's mac stops the kitchen connection and clears
        // currentKitchenDevice; other macs go on to the mac check and the scale services.
        if (currentKitchenDevice != null && mac.equals(currentKitchenDevice.getMac())) {
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            // Stops the kitchen scale connection.
            ScaleFoodietManager.getInstance(context).stopConnect();
            // Cleared so later disconnects with this mac take the scale path.
            currentKitchenDevice = null;
        } else {
            // Disconnecting with no current device is not an error; OK is reported at once,
            // without the delay below.
            if (currentDevice == null) {//没有设置连接设备
                QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                // OK is stored and reported.
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (!mac.equals(currentDevice.getMac())) {
                // Reported as an illegal argument.
                status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            //关闭蓝牙连接服务
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                // Plain broadcast scales run only the broadcast service.
                ScaleBroadcastService.stop(context);
            } else if (currentDevice.getDeviceType() == 140) {
                // Type 140 stops the WSP service.
                ScaleWspBleService.stop(context);
            } else if (currentDevice.getDeviceType() == 160) {
                // Type 160 stops the height scale service.
                HeightScaleBleService.stop(context);
            } else {
                // The last branch stops every service that connectDevice might have started for
                // other types.
                ScaleBleService.stop(context);//断开普通蓝牙服务
                // The broadcast service is stopped as well.
                ScaleBroadcastService.stop(context);//断开广播服务
                // The kitchen manager connection is stopped as well.
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }
        // Reached by both the kitchen and scale paths.
        QNLogUtils.logAndWrite(LOG_TAG, "disconnectDevice方法调用");
        // The result is delayed 200 ms on the handler's thread, and currentDevice is cleared only
        // then, unless a connect made within those 200 ms has set a device again.
        final int serial = deviceSerial;
        // Runs on the thread that owns the handler's Looper, 200 ms later, and always reports OK.
        handler.postDelayed(() -> {
            // Compares the saved serial with the current one.
            if (serial == deviceSerial) {
                // Cleared only when no connect has happened since.
                currentDevice = null;
            }
            // OK is stored whatever happened in between.
            status = CheckStatus.OK;
            // The caller's callback gets the result 200 ms after the call.
            callback.onResult(status.getCode(), status.getMsg());
        }, 200);
    }

    /**
     * 设置连接状态的监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // The connection receiver exists only after initSdk, so this silently does nothing before
        // initialization or with a null listener.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(LOG_TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        // No callback exists here, so the call only logs and returns.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(LOG_TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        // A null listener is ignored and does not clear the current one.
        if (listener == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        // Logged to the file.
        QNLogUtils.logAndWrite(LOG_TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // The receiver comes from registerBleReceivers.
        if (bleConnectionReceiver != null) {
            // Stored on the receiver; a later initSdk replaces the receiver, and it has to be set
            // again then.
            bleConnectionReceiver.setListener(listener);
            // Passes the current device, which may be null, so events can be tied to it.
            bleConnectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙系统状态监听
     */
    public void setBleStateListener(final QNBleStateListener listener) {
        // Without BLE the listener is told Unsupported at once and nothing is registered.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(LOG_TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            // The state is delivered to the listener.
            listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }
        // Without the Bluetooth permission the listener is told Unauthiorized and nothing is
        // registered.
        if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite(LOG_TAG, "setBleStateListener--手机未打开蓝牙权限");
            // Reported through the listener.
            listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }
        // Null unregisters the system receiver shared with registerBleReceivers, so system state
        // events stop until a listener is set again.
        if (listener == null) {//注销接收器
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "setBleStateListener--listener==null");
            // Nothing to unregister when no receiver exists.
            if (bluetoothStateReceiver != null) {
                // Unregistered from the context, where it was registered.
                context.unregisterReceiver(bluetoothStateReceiver);
                // Cleared so a later listener recreates the receiver.
                bluetoothStateReceiver = null;
            }
        } else {
            // Reuses the receiver from registerBleReceivers when it exists, so this works before
            // initSdk too.
            if (bluetoothStateReceiver == null) {
                // Created only when missing.
                bluetoothStateReceiver = new BluetoothStateReceiver();
                IntentFilter filter = new IntentFilter();
                // Same system action as in registerBleReceivers.
                filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                // Registered on the context, since this is a system broadcast.
                context.registerReceiver(bluetoothStateReceiver, filter);
            }
            // The listener is stored on the shared receiver.
            bluetoothStateReceiver.setListener(listener);
        }
    }


    /**
     * 设置蓝牙数据监听和秤事件监听
     */
    public void setDataListener(final QNScaleDataListener listener) {
        // Without BLE the call only logs.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(LOG_TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null unregisters both data and scale event receivers, so connects then report a missing
        // data listener.
        if (listener == null) {//注销接收器
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "setDataListener--listener==null");
            // Each receiver is unregistered and cleared only if it exists.
            if (dataReceiver != null) {
                // Unregistered from LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                // Cleared so the connect methods see no listener.
                dataReceiver = null;
            }
            // Same for the scale event receiver.
            if (scaleReceiver != null) {
                // Unregistered from LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
                // Cleared as well.
                scaleReceiver = null;
            }
            // No new receivers are created.
            return;
        }
        //数据被监听的回调
        QNLogUtils.log(LOG_TAG, "setDataListener--设置蓝牙数据监听");
        // The old receivers are unregistered first so events are not delivered twice.
        if (dataReceiver != null) {
            // Unregistered before its replacement is built.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        // Same for the scale event receiver.
        if (scaleReceiver != null) {
            // Unregistered before its replacement is built.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        // The new receiver starts with the current device and user, so changing the listener
        // mid-connection keeps decoding for that device.
        dataReceiver = new DataEventReceiver(currentDevice, currentUser, listener);
        // Must run after the assignment above, because it registers the dataReceiver field.
        registerScaleReceivers();
        // Logged before the second receiver is built.
        QNLogUtils.log(LOG_TAG, "setDataListener--设置秤事件监听");
        // The scale event receiver gets the same listener, device and user.
        scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        // Must follow the assignment above for the same reason.
        registerUserReceivers();
    }

    /**
     * 厨房秤设备的数据监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Without BLE the call only logs.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(LOG_TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null removes the kitchen receiver, and connectBleKitchenDevice then reports a missing
        // listener.
        if (listener == null) {//注销接收器
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "setKitchenDataListener--listener==null");
            // Unregistered and cleared only if it exists.
            if (kitchenReceiver != null) {
                // Unregistered from LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                // Cleared so connectBleKitchenDevice sees no listener.
                kitchenReceiver = null;
            }
            // No new receiver is created.
            return;
        }
        //数据被监听的回调
        QNLogUtils.log(LOG_TAG, "setKitchenDataListener--设置蓝牙数据监听");
        // The old receiver is unregistered so only one gets kitchen broadcasts.
        if (kitchenReceiver != null) {
            // Unregistered before the replacement is registered.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
        }
        // The new receiver gets its device later, from connectBleKitchenDevice.
        kitchenReceiver = new KitchenEventReceiver(listener);
        // Kitchen data, connection state and error actions all reach this receiver.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        // Registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, filter);
    }

    /**
     * 设置设备OTA升级的数据监听
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // Without BLE the call only logs.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(LOG_TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null removes the OTA receiver, and connectWspDevice then rejects any OTA config.
        if (listener == null) {//注销接收器
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "setQNBleOTAListener--listener==null");
            // Unregistered and cleared only if it exists.
            if (otaReceiver != null) {
                // Unregistered from LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                // Cleared so connectWspDevice sees no OTA listener.
                otaReceiver = null;
            }
            // No new receiver is created.
            return;
        }
        //数据被监听的回调
        QNLogUtils.log(LOG_TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        // The old receiver is unregistered before the new one is registered.
        if (otaReceiver != null) {
            // Unregistered before the replacement.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        // The new receiver gets its device from connectWspDevice.
        otaReceiver = new OtaEventReceiver(listener);
        // OTA start, upgrading, completed, failed, progress and error actions reach this receiver.
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");//OTA进度
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        // Registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, filter);
    }

    /**
     * 获取前端SDK配置项，没有配置时返回一个默认配置
     */
    public QNConfig getConfig() {
        //获取配置类并返回
        QNConfig config = ConfigManager.getInstance().getConfig();
        // The constructor already stores a default, so the fallback here only covers a config that
        // was later cleared.
        return config != null ? config : new QNConfig();
    }

    //===========================数据转换相关的==================================

    /**
     * 根据单位将数据进行转换
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        //1、单位转换系统单位
        int qnScaleUnit = UnitConverter.toScaleUnit(unit);
        // Takes an SDK unit code, converts it to the scale's code and returns the weight already
        // formatted as a string.
        return WeightUtils.convertWeight(weight, qnScaleUnit);
    }

    //-----------------生成用户信息---------------------


    /**
     * 构建用户
     */
    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birthday,
                            @NonNull QNResultCallback callback) {

        // Short form: athlete 0, no shape or goal, zero clothes weight, index and secret, no
        // indicator config.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param userId      用户Id
     * @param height      身高，单位：cm
     * @param gender      性别：male,female
     * @param birthday    用户生日
     * @param athleteType 需要测量运动员的参数：athlete(0 非运动员模式，1运动员模式)
     * @param callback    设置用户信息时的异常回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull QNResultCallback callback) {
        // Adds athlete type; the other extras keep their defaults.
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * Adds shape and goal; athlete type stays 0.
     */
    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birthday,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        // Forwards with athlete 0 and zero weight, index and secret.
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * Adds both athlete type and shape and goal.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {

        // Forwards with zero clothes weight, index and secret.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * Adds clothes weight.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        // Forwards with index and secret 0.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param userId        用户Id
     * @param height        身高，单位：cm
     * @param gender        性别：male,female
     * @param birthday      用户生日
     * @param athleteType   需要测量运动员的参数：athlete(0 非运动员模式，1运动员模式)
     * @param userShape     体型
     * @param userGoal      目标
     * @param clothesWeight 衣服重量，不能小于0
     * @param index         用户index，不能小于0
     * @param secret        用户secret，不能小于0
     * @param callback      设置用户信息时的异常回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // Forwards with no indicator config; all overloads end in the full method below.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }


    /**
     * 构建用户
     *
     * @param userId         用户Id
     * @param height         身高，单位：cm
     * @param gender         性别：male,female
     * @param birthday       用户生日
     * @param athleteType    需要测量运动员的参数：athlete(0 非运动员模式，1运动员模式)
     * @param userShape      体型
     * @param userGoal       目标
     * @param clothesWeight  衣服重量，不能小于0
     * @param index          用户index，不能小于0
     * @param secret         用户secret，不能小于0
     * @param indicateConfig 体指示器配置
     * @param callback       设置用户信息时的异常回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig,
                            @NonNull QNResultCallback callback) {
        // Without a callback nothing is returned or reported.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--callback==null");
            return null;
        }
        // The SDK must be initialized first.
        if (!sdkInitialized) {//还未初始化
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--还未初始化SDK就调用了此方法");
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Checks run in this order: shape, goal, gender, id, birthday, age, athlete, algorithm,
        // clothes, index, secret. Only the first failing check is reported. Height is not checked.
        if (userShape == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--userShape==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // A null goal is rejected next.
        if (userGoal == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--userGoal==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", lowercase.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--设置gender异常;gender:" + gender);
            // Reported as ERROR_USER_GENDER.
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Only null is rejected; an empty id passes.
        if (userId == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--userId==null");
            // Reported as ERROR_USER_ID_EMPTY.
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // A null birthday is rejected before the age is computed.
        if (birthday == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--birthDay==null");
            // Reported as ERROR_USER_BIRTHDAY.
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        //校验出生日期
        if (DateUtils.getAge(birthday) < 0) {
            // The formatted birthday is logged.
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            // Reported with the same birthday code.
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Only 0 and 1 are accepted.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--模式设置参数异常");
            // Reported as ERROR_USER_ATHLETE_TYPE.
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // The algorithm is computed only to reject shape and goal pairs with no algorithm; it is
        // not stored in the user.
        int userAlgorithm = AlgorithmUtils.getAlgorithm(userShape, userGoal);
        if (userAlgorithm == -1) {
            // The codes of the rejected shape and goal are logged.
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--算法匹配失败:" + "userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            // Reported as ERROR_USER_SHAPE_GOAL_TYPE.
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // 衣服重量不能小于0
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // 用户index是否合法
        if (index < 0) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--index:" + index);
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // 用户secret是否合法
        if (secret < 0) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildUser--secret:" + secret);
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        //用户构建
        QNUser qnUser = new QNUser();
        // Every validated argument is passed on to QNUser.init.
        QNUser user = qnUser.init(userId,
                height,
                gender,
                birthday,
                athleteType,
                userShape,
                userGoal,
                clothesWeight,
                index,
                secret,
                indicateConfig);
        // The built user is logged.
        QNLogUtils.log(LOG_TAG, "构建用户:" + user);
        // OK is reported without changing the static status, and the user is returned.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        // Returned to the caller after the OK report.
        return user;
    }


    /**
     * 根据扫描数据构建设备
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice peripheral, int rssi,
                                   @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Without a callback null is returned.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildDevice--callback==null");
            return null;
        }
        // The SDK must be initialized first.
        if (!sdkInitialized) {//还未初始化
            QNLogUtils.logAndWrite(LOG_TAG, "buildDevice--还未初始化就调用了此方法");
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // A null device or scan record is rejected.
        if (peripheral == null || scanRecord == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildDevice--参数为null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // initWithScan returns null for scan data it cannot use.
        QNBleDevice device = new QNBleDevice();
        QNBleDevice qnBleDevice = device.initWithScan(peripheral, rssi, scanRecord);
        // Unusable scan data is reported as an illegal argument.
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildDevice--广播数据异常");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // A successful build returns the device without reporting OK through the callback.
        return qnBleDevice;
    }

    /**
     * build设备
     */
    public QNBleDevice buildFlutterDevice(String modelId, String scanResult) {
        // Builds a device from a model id and scan result string without the init or argument
        // checks of buildDevice.
        return new QNBleDevice().initWithModelId(modelId, scanResult);
    }


    /**
     * 构建广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice peripheral, int rssi,
                                                     @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Unlike buildDevice, there is no callback null check before use.
        if (!sdkInitialized) {//还未初始化
            QNLogUtils.logAndWrite(LOG_TAG, "buildDevice--还未初始化就调用了此方法");
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // The raw advertising bytes are parsed first, then typed together with the peripheral and
        // rssi.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        // Wraps the peripheral, parsed record and rssi into one scan result.
        ScanResult device = new ScanResult(peripheral, record, rssi);
        // The type is computed before the SDK device checks, but only used after both pass.
        int type = ScaleBleUtils.checkScaleType(device);
        // Devices that are not SDK scales or fail the validity check fall through to an illegal
        // argument error.
        if (ScaleBleUtils.isQNScale(device) && DeviceCheckUtils.isValidDevice(device)) {//广播称
            // Only types 120 and 121 count as broadcast scales.
            if (type == 121 || type == 120) {
                //是广播模式
                QNBleBroadcastDevice beleDevice = new QNBleBroadcastDevice();
                // 构建广播设备
                beleDevice.buildData(context, device);
                // OK is stored and reported.
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                // Returned after the OK report.
                return beleDevice;
            } else {
                // Other SDK scale types fail with ERROR_DEVICE_TYPE.
                QNLogUtils.logAndWrite(LOG_TAG, "buildBroadcastDevice--不是广播秤");
                // Reported as ERROR_DEVICE_TYPE.
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
        }
        // Reached for non-SDK or invalid devices.
        QNLogUtils.logAndWrite(LOG_TAG, "buildBroadcastDevice--参数异常");
        // Reported as an illegal argument.
        status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }


    /**
     * 构建蓝牙厨房秤设备
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice peripheral,
                                                 int rssi,
                                                 @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // The SDK must be initialized first.
        if (!sdkInitialized) {//还未初始化
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        // Same parsing as buildBroadcastDevice.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        // Wraps peripheral, parsed record and rssi.
        ScanResult device = new ScanResult(peripheral, record, rssi);
        // The type decides which kitchen variant is built.
        int type = ScaleBleUtils.checkScaleType(device);
        // Non-SDK or invalid devices fall through to an illegal argument error.
        if (ScaleBleUtils.isQNScale(device) && DeviceCheckUtils.isValidDevice(device)) {
            // Type 123 builds with false and type 101 with true as the second argument.
            if (type == 123) {
                // A new kitchen device for type 123.
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                // Filled with false as the second argument.
                qnBleKitchenDevice.buildData(device, false);
                // OK is stored and reported.
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                // Returned after the OK report.
                return qnBleKitchenDevice;
            } else if (type == 101) {
                // A new kitchen device for type 101.
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                // Filled with true as the second argument.
                qnBleKitchenDevice.buildData(device, true);
                // OK is stored and reported.
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                // Returned after the OK report.
                return qnBleKitchenDevice;
            } else {
                // Other types fail with ERROR_DEVICE_TYPE.
                QNLogUtils.logAndWrite(LOG_TAG, "buildKitchenDevice--不是厨房秤");
                // Reported as ERROR_DEVICE_TYPE.
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
        }
        // Reached for non-SDK or invalid devices.
        QNLogUtils.logAndWrite(LOG_TAG, "buildKitchenDevice--参数异常");
        // Reported as an illegal argument.
        status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }

    //================================配网相关===============================

    /**
     * 注册WiFi蓝牙双模设备
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is turned away here; only type 100 devices with WiFi are registered.
        if (device.getDeviceType() == 140) {
            // Reported as ERROR_DEVICE_TYPE.
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Anything else goes to the device type error at the end.
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A mac already in registeredMacs gets OK at once with no network request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                // OK is stored and reported.
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                // Only a failure to start the task is caught here; the task reports its own result
                // later.
                try {
                    //异步，网络请求
                    WiFiRegisterTask task = new WiFiRegisterTask(QNBleApi.this, callback, registeredMacs);
                    // The stored app id, the mac and the model id are sent.
                    task.execute(appId, device.getMac(), device.getModeId());
                } catch (Exception e) {
                    // Printed to standard error before logging.
                    e.printStackTrace();
                    // Logged to the file.
                    QNLogUtils.logAndWrite(LOG_TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    // Reported as ERROR_REGISTER_DEVICE.
                    status = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(status.getCode(), status.getMsg());
                }
            }
        } else {
            // Non-WiFi or non-100 devices are rejected.
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }


    /**
     * 设置WiFi配置后连接设备
     */
    public void connectDeviceSetWiFi(QNBleDevice device,
                                     QNUser user,
                                     QNWiFiConfig config,
                                     QNResultCallback callback) {
        //1、检查参数
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            // Reported as ERROR_WIFI_PARAMS.
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            // Logged with the server url.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
            return;
        }
        // Only WiFi-capable devices continue.
        if (device.isSupportWifi()) {
            // Password and SSID must both pass their checks.
            if (config.checkPWDVail() && config.checkSSIDVail()) {
                // The WiFi config is stored on the connection receiver before connecting, because
                // connectDevice's type 140 branch reads it from there. It stays for later
                // connects. Before initSdk there is no receiver, and connectDevice reports that.
                if (bleConnectionReceiver != null) {
                    bleConnectionReceiver.setWiFiConfig(config);
                }
                //2、连接设备
                connectDevice(device, user, callback);
            } else {
                // Reported as ERROR_WIFI_PARAMS.
                callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
                // Logged to the file.
                QNLogUtils.logAndWrite(LOG_TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            }
        } else {
            // Reported as ERROR_DEVICE_TYPE.
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    //================================Log日志设置==================================

    /**
     * 设置Log日志
     */
    public void setLogListener(QNLogListener qnLogListener) {
        // A new wrapper replaces whichever log listener was set before. A null listener still
        // installs the wrapper, which then drops each log line.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            // Forwards each log line to the caller's listener.
            @Override
            public void onExternalLog(String log) {
                // Checks the captured listener, which is null when null was passed.
                if (qnLogListener != null) {
                    // The line is passed on unchanged.
                    qnLogListener.onLog(log);
                }
            }

            // Returns the number of log files to keep.
            @Override
            public int maxFileSave() {
                // Fixed at 1.
                return 1;
            }
        });
    }

    //============直接给前端返回数据的======================

    /**
     * 直接构建一个协议解析类
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user,
                                                     QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Builds a handler for callers that move the Bluetooth bytes themselves. It checks and
        // converts like connectDevice, but skips the BLE environment check and starts no service.
        QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler---------------");
        // The SDK must be initialized first.
        if (!sdkInitialized) {//还未初始化
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        // A device with an empty mac is rejected.
        if (device == null || TextUtils.isEmpty(device.getMac())) {//设备为null
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--device==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        //用户为null
        if (user == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--user==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        //数据代理为null
        if (delegate == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--delegate==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Both data receivers must exist, as in connectDevice.
        if (dataReceiver == null) {//数据监听未设置
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--mDataEventReceiver==null");
            // Reported as a missing data listener.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // The scale event receiver must exist as well.
        if (scaleReceiver == null) {//通用数据监听未设置
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            // Reported as a missing data listener.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        //将前端用户信息转换成底层SDK能够使用的用户数据信息
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {//设置性别异常
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            // Reported as ERROR_USER_GENDER.
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        //3、进行通用赋值
        currentDevice = device;
        // Raising the serial protects this device from a pending delayed disconnect.
        deviceSerial++;
        // The current user is replaced.
        currentUser = user;
        //4、将数据设置到广播接收器中
        if (dataReceiver != null) {
            // The data receiver learns the device and user.
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            // The scale event receiver learns them too.
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }
        //5、设置单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // With no config the unit value 0 is converted.
        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        // Read, change, write back on the shared scale config.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        // Writes the changed config back.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        //6、算法数据确认
        BleScale bleScale = new BleScale();
        // Same algorithm rule: -1 fails, and 0 or 10 use the device default.
        int calculationQNScale = AlgorithmUtils.getAlgorithm(user.getUserShape(), user.getUserGoal());
        // -1 marks a shape and goal pair with no algorithm.
        if (calculationQNScale == -1) {
            // Reported as ERROR_USER_SHAPE_GOAL_TYPE.
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }
        // 0 and 10 give way to the device default.
        if (calculationQNScale == 0 || calculationQNScale == 10) {
            // The device's default replaces the computed value.
            calculationQNScale = device.getDefaultAlgorithm();
        }
        // The chosen algorithm and the mac are stored.
        bleScale.setAlgorithm(calculationQNScale);
        bleScale.setMac(device.getMac());
        // Categories here: 126 for type 160, 130 for WiFi, 100 otherwise; broadcast and WSP
        // categories are not used.
        if (device.getDeviceType() == 160) {//蓝牙身高体脂秤
            // Category 126 is set for type 160.
            bleScale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            // Category 130 is set for WiFi devices.
            bleScale.setScaleCategory(130);
        } else {
            // Category 100 for every other device.
            bleScale.setScaleCategory(100);
        }
        // The model id is stored as the device reports it.
        bleScale.setModelId(device.getModeId());
        // OK is stored and reported before the handler is returned.
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        // The handler gets the application context and everything built above.
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, context);
    }

    /*设置后台提醒*/
    public void setNotificationInfo(@NonNull String title, @NonNull String text,
                                    @NonNull QNResultCallback callback) {
        // Without a callback the call only logs.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "setNotificationInfo--callback==null");
            return;
        }
        // Before initialization the callback gets whatever status currently holds, which may not
        // be ERROR_NOT_INIT_SDK.
        if (!sdkInitialized) {
            // Reported without changing the static status.
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "setNotificationInfo--" + status.getMsg());
            return;
        }
        // Once initialized, OK is reported.
        status = CheckStatus.OK;
        // Reported through the callback.
        callback.onResult(status.getCode(), status.getMsg());
    }


    /*===========================计算体质============================*/

    /**
     * 体质计算
     *
     * @param user   用户信息
     * @param region 区域类型，亚洲区域使用亚洲人群的计算方式
     * @param weight 体重
     * @param date   时间
     */
    public QNScaleData physiqueCalculation(QNUser user, int region, double weight, Date date) {
        // Returns null when the loaded auth settings do not allow this calculation.
        if (!AuthConfig.isSupportPhysique()) {
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "当前配置不支持体质推算");
            return null;
        }
        //将前端用户信息转换成底层SDK能够使用的用户数据信息
        BleUser bleUser = user.toBleUser(user);
        // Null means an unusable gender.
        if (bleUser == null) {//设置性别异常
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "physiqueCalculation--qnUser中的性别设置异常");
            // Returns null, with no callback.
            return null;
        }
        // A measurement with no resistances, just weight and time.
        BleScaleData data = new BleScaleData();
        // Weight and time come from the arguments.
        data.setWeight(weight);
        data.setMeasureTime(date);
        // The first argument is 8 for the Asia area code and 1 for any other region; height, age,
        // gender and athlete type come from the converted user.
        data.initWithAthlete(region == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1,
                bleUser.getHeight(),
                bleUser.calcAge(),
                bleUser.getGender(),
                bleUser.getAthleteType());
        // The result is produced by QNScaleData's physique conversion.
        return new QNScaleData().convertDataWithPhysiqueCalculation(data);
    }


    //================================校验数据==================================
    public QNScaleData generateScaleData(@NonNull QNUser qnUser, String modeId,
                                         double weight, int resistance50, int resistance500, int heartRate,
                                         String dataJson, Date measureTime) {
        // Rebuilds a measurement only when the encrypted record matches every given value; any
        // mismatch or missing field returns null.
        QNScaleStoreData storeData = new QNScaleStoreData();
        // Decrypted like the auth file.
        String data = EncryptUtils.decrypt(dataJson);
        // The decrypted text is logged at error level.
        QNLogUtils.error("dataJson=", data);
        // A failed decrypt returns null.
        if (data == null) {
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        // Stays empty when the record has no mac.
        String mac = "";
        // Missing or mistyped fields throw JSONException and end in the catch below.
        try {
            // The decrypted text must be a JSON object.
            JSONObject dataObj = new JSONObject(data);
            // getString throws when the model id is missing.
            String hModel_id = dataObj.getString("model_id");
            // optString makes the mac optional.
            mac = dataObj.optString("mac");
            // getDouble throws when the weight is missing.
            Double hWeight = dataObj.getDouble("weight");

            // Kept as Object because the time may be a formatted string or an epoch number.
            Object hMeaureTime = dataObj.get("measure_time");//类型不一样
            // Both resistances and the heart rate must be integers in the record.
            int hResistance_50 = dataObj.getInt("resistance_50");
            int hResistance_500 = dataObj.getInt("resistance_500");
            int hHeartRate = dataObj.getInt("heart_rate");

            // The boxed weight is unboxed and must equal the argument exactly; 60.0 against 60.05
            // fails.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite(LOG_TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            String meaureTime = "";
            // A string time is compared as "yyyy-MM-dd HH:mm:ss" in the device's default time
            // zone, a number as whole epoch seconds. Example: 90,500 ms becomes "90".
            if (hMeaureTime instanceof String) {
                // Uses the pattern of a string time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formats the caller's time the same way.
                meaureTime = formatter.format(measureTime);//yyyy-MM-dd HH:mm:ss
            } else {
                // Integer division drops the milliseconds.
                meaureTime = String.valueOf(measureTime.getTime() / 1000L);
            }

            // Compared as text, ignoring case.
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(meaureTime)) {
                QNLogUtils.logAndWrite(LOG_TAG, "上传时间不一致,measureTime=" + meaureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }

            // The record's model id must be present and equal the given mode id exactly.
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modeId)) {
                // Logged with both values.
                QNLogUtils.logAndWrite(LOG_TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modeId);
                return null;
            }

            // The heart rate must match exactly.
            if (hHeartRate != heartRate) {
                // Logged with both values.
                QNLogUtils.logAndWrite(LOG_TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // All four values are ints, so "more than 0.5 apart" means any difference of 1 or
            // more; the resistances must be equal.
            if (Math.abs(resistance50 - hResistance_50) > 0.5 || Math.abs(resistance500 - hResistance_500) > 0.5) {
                // Both pairs are logged.
                QNLogUtils.logAndWrite(LOG_TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite(LOG_TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance_500);
                return null;
            }

        } catch (JSONException e) {
            // 字符串解析异常处理
            e.printStackTrace();
            // Logged to the file with the exception message.
            QNLogUtils.logAndWrite(LOG_TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            // Returns null on any parse error.
            return null;
        }

        // The device is rebuilt from the mode id and the record's mac, which may be empty.
        QNBleDevice device = new QNBleDevice().initWithModelId(modeId, mac);
        // The store data gets the caller's user.
        storeData.setUser(qnUser);//设置用户信息
        // The caller's weight is stored.
        storeData.setWeight(weight);//设置体重信息
        // R50 = round(3·r500 − 1.5·r50), half up. Example: r50 501 and r500 400 give 1200 − 751.5
        // = 448.5, stored as 449. The double goes through String.valueOf so BigDecimal rounds the
        // printed value.
        storeData.setResistance50(new BigDecimal(String.valueOf(resistance500 * 3 - resistance50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());//构建R50
        // R500 = round(1.5·r50 − r500). Example: the same inputs give 751.5 − 400 = 351.5, stored
        // as 352.
        storeData.setResistance500(new BigDecimal(String.valueOf(resistance50 * 1.5 - resistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());//构建R500
        // The heart rate is stored as given.
        storeData.setHeartRate(heartRate);//构建心率
        // The rebuilt device is attached.
        storeData.setBleDevice(device);//构建设备
        // The result comes from QNScaleStoreData's own calculation.
        return storeData.generateScaleData();//获取测算的结果
    }


    /*--------------------------为前端返回信息--------------------------*/
    /**
     * 获取手机的蓝牙系统状态
     */
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState, so the numbers depend on the order of the enum's
        // constants.
        if (!BleUtils.isSupportBLE(context)) {
            // No BLE gives Unsupported.
            return QNBLEState.Unsupported.ordinal();
        }
        // Without the Bluetooth permission the adapter is not read.
        if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            // Missing permission gives Unauthiorized.
            return QNBLEState.Unauthiorized.ordinal();
        }
        // Reads the adapter state.
        int state = BleUtils.getBluetoothAdapter(context).getState();
        // On gives PoweredOn.
        if (state == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        }
        // Off gives PoweredOff.
        if (state == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        // The turning on and turning off states fall through to Unknown.
        return QNBLEState.Unknown.ordinal();
    }

    //==================== 蓝牙厨房秤设备相关 ===========================

    public void connectBleKitchenDevice(@NonNull final QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Without a callback the call only logs.
        if (callback == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        // The SDK must be initialized first.
        if (!sdkInitialized) {
            // The static status is set before it is reported.
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(LOG_TAG, "connectBleKitchenDevice");
            // Reported, then logged with its message.
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(LOG_TAG, "connectBleKitchenDevice--" + status.getMsg());
            return;
        }
        // A device with an empty mac is rejected.
        if (device == null || TextUtils.isEmpty(device.getMac())) {//设备为null
            QNLogUtils.logAndWrite(LOG_TAG, "connectBleKitchenDevice--device==null");
            // Reported as an illegal argument.
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // setKitchenDataListener must be called first.
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(LOG_TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            // Reported as a missing data listener.
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        //蓝牙检测
        if (!checkBleEnvironment(callback)) {
            return;
        }
        // Setting currentKitchenDevice sends a later disconnect with its mac to the kitchen path.
        currentKitchenDevice = device;
        // The receiver learns the device so its data can be tied to it.
        kitchenReceiver.setDevice(device);
        // A BleScale carrying only the mac and category 101.
        BleScale data = new BleScale();
        // The mac identifies the kitchen scale.
        data.setMac(device.getMac());
        // Category 101 marks a kitchen connection.
        data.setScaleCategory(101);
        // Kitchen connects go through ScaleFoodietManager, not a service, and currentDevice is
        // left unchanged.
        ScaleFoodietManager.getInstance(context).startConnect(data);
        // OK means the connect was started.
        status = CheckStatus.OK;
        // Reported right after the start request.
        callback.onResult(status.getCode(), status.getMsg());
        // Logged to the file.
        QNLogUtils.logAndWrite(LOG_TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 修改蓝牙厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Stored in KitchenConfigManager for the kitchen connection to read.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    //===========================恢复出厂设置
    public void restoreFactorySettingsCallback(QNResultCallback factoryCallback) {
        // Resets through the WSP service and reports OK at once, without waiting for the scale.
        ScaleWspBleService.reset(context);
        // OK is reported without changing the static status.
        factoryCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

    //=========================蓝牙相关=========begin================================

    /**
     * 开启增强蓝牙广播
     */
    private void startEnhancedBroadcast(QNConfig config) {
        // Only runs on API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "发送增强广播");
            // The config's unit is converted to the code that the advertisement carries.
            int weightUnit = UnitTransform.bleToBroadcast(config.getUnit());
            // The start callbacks do nothing, so a failed advertisement is not reported.
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                // Start success is ignored.
                @Override
                public void onStartSuccess() {
                }

                // Start failure is ignored.
                @Override
                public void onStartFailure() {
                }
            }).advertise(context, "00:00:00:00:00:00", "0000", weightUnit);
        }
    }

    /**
     * 关闭增强蓝牙广播
     */
    private void stopEnhancedBroadcast() {
        // Same API 21 guard as the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passes a new callback whose methods do nothing.
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                // Start success is ignored.
                @Override
                public void onStartSuccess() {
                }

                // Start failure is ignored.
                @Override
                public void onStartFailure() {
                }
            }).stop(context);

        }
    }

    /**
     * 检查蓝牙相关的环境
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        // Checks BLE support, then the adapter being on, then location permission. The first
        // failure is reported through the callback with status set, and false is returned.
        if (!BleUtils.isSupportBLE(context)) {
            // The static status is set before the callback.
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            // The callback receives the code.
            callback.onResult(status.getCode(), status.getMsg());
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "checkBle--不支持蓝牙BLE");
            return false;
        } else if (!BleUtils.isEnable(context)) {
            // Reported as ERROR_BLUETOOTH_CLOSED.
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(status.getCode(), status.getMsg());
            // Logged to the file.
            QNLogUtils.logAndWrite(LOG_TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        // A null config means location is checked.
        QNConfig config = ConfigManager.getInstance().getConfig();
        // isCheckGPS holds the config's "not check" flag, so true skips the location checks.
        boolean isCheckGPS = config != null && config.isNotCheckGPS();
        // Location is checked only when the config does not turn that off.
        if (!isCheckGPS) {//当没有勾选后，就需要检测了
            // Missing location permission is an error.
            if (!BleUtils.hasLocationPermission(context)) {
                // Reported as ERROR_LOCATION_PERMISSION.
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(status.getCode(), status.getMsg());
                // Logged to the file.
                QNLogUtils.logAndWrite(LOG_TAG, "checkBle--没有定位权限");
                return false;
            } else if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.logAndWrite(LOG_TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        // True also covers the case where location services are off.
        return true;
    }

}
