/*
 * Validates a packed SDK configuration, then scans for, builds, connects and disconnects body
 * scales, kitchen scales and tape rulers by starting the matching connection service.
 * Initialization runs initSdk → InitTask or a direct decode → decodeFileData → optional
 * fetchRemoteConfig → checkPackageName → verifyAppId. That chain sets the static sdkInitialized
 * flag and lastStatus, which many public methods check or overwrite. Listener setters create
 * LocalBroadcastManager receivers, and the connect methods require those receivers and push the
 * chosen device and user into them. currentDevice and currentUser hold the last connect target and
 * steer disconnect, stop-scan and user-management calls.
 */
package com.qn.device.out;

import sdk.core.impl.config.SdkConfigHolder;
import sdk.core.impl.config.UnitConverter;
import sdk.core.impl.receiver.BluetoothStateReceiver;
import sdk.core.impl.receiver.ConnectionReceiver;
import sdk.core.impl.receiver.DiscoveryReceiver;
import sdk.core.impl.receiver.RulerReceiver;
import sdk.core.impl.util.AlgorithmMatcher;
import sdk.core.impl.util.AsyncWorker;
import sdk.core.impl.util.BirthdayUtil;
import sdk.core.impl.util.CoordinateUtil;
import sdk.core.impl.util.FileDataParser;
import sdk.core.impl.util.FileStore;
import sdk.core.impl.util.HttpClient;
import sdk.core.impl.util.PrefStore;
import sdk.core.impl.util.ScaleChecker;
import sdk.core.impl.util.SdkConstants;
import sdk.core.impl.util.UnitFormatter;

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
 * Reached only through getInstance, because the constructor is private; one instance serves the
 * whole process and keeps its state between calls.
 */
public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdkX-2.8.14";
    /**
     * Scan identifier passed to BleScanService.startScan by startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Static, so it is shared by every caller. verifyAppId clears it on each check and
     * checkPackageName sets it only when lastStatus ends up OK. Public methods read it to refuse
     * work until an init has succeeded.
     */
    static boolean sdkInitialized;
    private Context appContext;
    private String appId;
    /**
     * currentUser and currentDevice hold the target of the last connect call or
     * buildProtocolHandler. Disconnect, stop-scan and user-management methods read them, and the
     * delayed disconnect step may set currentDevice back to null.
     */
    private QNUser currentUser;
    private QNBleDevice currentDevice;
    /**
     * Set by connectBleKitchenDevice; disconnectMac checks this MAC first, so a kitchen scale is
     * disconnected through its own manager and does not touch currentDevice.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Exact package names split from the comma-separated list in the config file. An empty list
     * makes verifyAppId accept any package.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Status of the most recent checked operation, shared by all methods. Several methods report
     * it back unchanged, so what a caller sees can depend on which call ran before.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private PrefStore prefStore;
    private QNResultCallback initCallback;
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * Wi-Fi settings last built by connectWspDevice or connectUserScaleDevice; replaced each time
     * one of them receives a Wi-Fi config.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * MACs already registered as Wi-Fi devices. registerWiFiBleDevice answers OK at once for a MAC
     * found here, and it hands this same list to RegisterTask.
     */
    private List<String> wifiRegisteredMacs = new ArrayList<>();
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Carries the delayed disconnect result and is given to DiscoveryReceiver.
     */
    private WeakHandler weakHandler;
    /**
     * Each receiver stays null until its setter creates and registers it; initSdk creates the
     * connection and Bluetooth-state receivers. The connect methods test these fields to decide
     * whether the required listener was set.
     */
    private DiscoveryReceiver discoveryReceiver;
    private RulerReceiver rulerReceiver;
    private ConnectionReceiver connectionReceiver;
    private DataReceiver dataReceiver;
    private ScaleReceiver scaleReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private KitchenReceiver kitchenReceiver;
    private OtaReceiver otaReceiver;

    /**
     * Keeps only the application context, so the singleton does not hold on to an Activity.
     * WeakHandler uses Handler's no-argument constructor, which binds it to the Looper of the
     * calling thread, so the first getInstance call must come from a thread that has one. A
     * default QNConfig is installed in SdkConfigHolder here, so getConfig normally finds an
     * existing instance.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        weakHandler = new WeakHandler(context.getApplicationContext());
        prefStore = PrefStore.getInstance(context.getApplicationContext());
        SdkConfigHolder.getInstance().setConfig(new QNConfig());
    }

    /**
     * Once the instance exists, later contexts are ignored; only the application context of the
     * first call is kept.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }


    /**
     * 静态内部类单例模式 创建单例
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Creates the instance on the first call only; later calls leave it and its state
         * untouched.
         */
        private static void createInstance(Context context) {
            if (null == instance) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * 弱引用Handler 保证context安全
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public WeakHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * This override only reads the weak reference. Runnables posted with postDelayed, such as
         * the disconnect result, run directly and never pass through it.
         */
        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) return;
        }
    }


    /**
     * 初始化SDK，异步读取配置文件
     *
     * @param appId
     * @param firstDataFile 配置文件路径
     * @param initCallback
     */
    public void initSdk(@NonNull final String appId, @NonNull final String firstDataFile, @NonNull final QNResultCallback initCallback) {
        // Checks run in a fixed order, and each failure stores its status in lastStatus before
        // calling back. A null callback is only logged, since there is nothing to report to; after
        // that come appId, the file path and BLE support.
        if (initCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // appId is kept for verifyAppId and is also published to BleScaleData.NOW_APP_ID before
        // the file is read.
        this.appId = appId;
        BleScaleData.NOW_APP_ID = appId;
        try {
            this.initCallback = initCallback;
            // Reading and decoding happen in InitTask, so initSdk returns before the callback
            // fires. The catch only covers failures raised while starting the task, not errors
            // found later while decoding.
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // This runs whether or not the config check will pass. connectionReceiver and
        // bluetoothStateReceiver therefore exist after any call that got past the argument checks.
        // Later calls keep the receivers that are already registered.
        registerConnectionReceivers();
    }

    /**
     * 异步读取配置文件数据
     * */
    private static class InitTask extends AsyncWorker<QNBleApi, String, Void> {

        /**
         * Holds the QNBleApi through AsyncWorker. doInBackground passes the saved initCallback to
         * initFromFile, which reads and decodes the file and may make a network request.
         */
        public InitTask(QNBleApi instance) {
            super(instance);
        }

        @Override
        protected void onPreExecute(QNBleApi instance) {
        }

        @Override
        protected Void doInBackground(QNBleApi instance, String... params) {
            String firstDataPath = params[0];
            // If the path is empty or initCallback is already null, this step only logs, and the
            // caller never receives a result from this task.
            if (!TextUtils.isEmpty(firstDataPath) && instance.initCallback != null) {
                instance.initFromFile(params[0], false, instance.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + firstDataPath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi instance, Void aVoid) {
            // Every callback invocation of the init chain happens inside doInBackground, so
            // clearing the reference here comes after all of them.
            instance.initCallback = null;
        }
    }

    /**
     * 初始化SDK，配置文件由URI指定
     *
     * @param appId
     * @param file
     * @param initCallback
     */
    public void initSdk(@NonNull final String appId, @NonNull final URI file, @NonNull final QNResultCallback initCallback) {
        // Same checks and order as the path variant.
        if (initCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;

            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (file == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;

        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
            // URI; that lands in the catch and is reported as ERROR_ILLEGAL_ARGUMENT.
            String firstDataPath = new File(file).getAbsolutePath();
            this.initCallback = initCallback;
            new InitTask(this).execute(firstDataPath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Runs even when the task could not be started, as in the path variant.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK，直接传入配置文件内容
     *
     * @param appId
     * @param fileContent
     * @param isLocal
     * @param initCallback
     */
    public void initSdk(String appId, String fileContent, boolean isLocal, QNResultCallback initCallback) {
        // Decodes synchronously on the calling thread and never contacts the server. The steps
        // are: strip newlines, unpack with YLPacker, parse, check appId and package name, then
        // install the data and verify.
        if (initCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = initCallback;
        // All newlines are removed before trimming, so packed text wrapped over several lines
        // unpacks as a single string.
        String decodeData = YLPacker.unpack(fileContent.replaceAll("\\n", "").trim());
        QNLogUtils.log(TAG, "decodeFileData：" + decodeData);

        FileData fileData = FileDataParser.parse(decodeData);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // appId is compared case-insensitively here; verifyAppId compares it again, exactly,
        // against SdkConstants.appId after setFileData.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This is a substring test on the raw list string. The exact per-entry match happens in
        // verifyAppId against packageNames. This variant does not refill that list, so it still
        // holds whatever an earlier file-based init parsed, or nothing.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // setFileData installs the decoded data globally before checkPackageName reads
        // SdkConstants.appId.
        SdkConstants.setFileData(fileData);
        checkPackageName(initCallback);
        // Here the receivers are registered only after every check has passed, whereas the file
        // variants register them as soon as the task is started.
        registerConnectionReceivers();
    }

    /**
     * 初始化的时候调用
     */
    private void registerConnectionReceivers() {
        // The null guards keep each receiver single across repeated inits. The connection receiver
        // listens on the local broadcast bus; the Bluetooth state receiver needs a system
        // broadcast and is registered on the Context.
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            filter2.addAction("com.dravanex.ble.BROADCAST_ERROR");
            filter2.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            filter2.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            filter2.addAction("com.dravanex.ble.DEVICE_READY");
            filter2.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, filter2);
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on appContext, so setBleStateListener unregisters it from the same
            // context.
            appContext.registerReceiver(bluetoothStateReceiver, filter1);
        }
    }

    /**
     * 读取初始化文件内容并解析
     */
    private void initFromFile(@NonNull String jsonData, boolean isFromSdcard, QNResultCallback initCallback) {
        // Despite its name, jsonData is a file path that FileStore resolves against appContext.
        // isFromSdcard is true only when the locally cached server copy is being re-read, which
        // keeps decodeFileData from going to the network again.
        if (!FileStore.isFileExist(appContext, jsonData)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + jsonData);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Newlines are stripped and the text trimmed so that the unpacker receives one continuous
        // string.
        String originData = FileStore.readFile(appContext, jsonData).replaceAll("\\n", "");
        originData = originData.trim();
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + originData + "；isLocal：" + isFromSdcard);
        if (originData == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (originData.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        decodeFileData(originData, isFromSdcard, initCallback);
    }

    /**
     * 解析配置文本
     */
    private void decodeFileData(String jsonData, boolean isFromSdcard, QNResultCallback initCallback) {
        // Decodes the packed text, validates it and installs it. On a first read it may then ask
        // the server, whose answer is cached and read back through initFromFile with isFromSdcard
        // set to true.
        String decodeData = jsonData;
        decodeData = YLPacker.unpack(decodeData);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + decodeData);

        FileData fileData = FileDataParser.parse(decodeData);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);

        // For the cached copy: if the data already installed is newer (larger updateTimeStamp) or
        // belongs to another appId, the cache is ignored and the installed data is verified
        // instead. Example: installed stamp 200 and cached stamp 150 gives 200 > 150, so the cache
        // is skipped. This depends on setFileData having run during the first pass.
        if (isFromSdcard && (SdkConstants.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !SdkConstants.appId.equals(fileData.getAppId()))) {
            checkPackageName(initCallback);
            return;
        }

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        SdkConstants.setFileData(fileData);
        // 是否联网查看配置文件合法
        boolean isCheck = fileData.getServerType() == 0 && !isFromSdcard;
        // Rebuilt on every decode. An empty or null list leaves it empty, which verifyAppId treats
        // as accepting any package. Entries are not trimmed: "a, b" gives "a" and " b", and the
        // second never equals a real package name.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        if (isCheck) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // checkPackageName runs before the server request, so the init callback can fire here
            // and fire again once the server answer has been processed.
            checkPackageName(initCallback);
            fetchRemoteConfig(appId, initCallback);
        } else {
            checkPackageName(initCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 获取服务器的配置文件
     */
    private void fetchRemoteConfig(String userName, QNResultCallback initCallback) {
        // userName is the appId and also serves as the preference key that holds the time of the
        // last successful download. Example: last success at t and now t + 10 minutes gives 600000
        // ms < 1800000 ms, so the cached file is used without a request; at 30 minutes or more a
        // new request is made.
        long time = prefStore.getLong(userName, 0L);
        long nowTime = System.currentTimeMillis();
        if ((nowTime - time) < 1800000L) {
            // 30分钟以内，直接走本地文件逻辑
            initFromFile(FileStore.getLocalFilePath(appContext), true, initCallback);
        } else {
            try {
                // This is a blocking request. It is only reached through InitTask's doInBackground
                // step, the sole call chain that reaches fetchRemoteConfig.
                String result = HttpClient.requestConfig(userName);
                String realResult = result;
                realResult = YLPacker.unpack(realResult);
                QNLogUtils.logAndWrite(TAG, "请求结果:", realResult);

                JSONObject resultJson = new JSONObject(realResult);
                // The response is unpacked like the config file. Code 50000 ends init with an
                // appId error. Code 20001 is turned into an exception, so the catch falls back to
                // the cached file. Any other code counts as success.
                if (resultJson.getString("code").equalsIgnoreCase("50000")) {
                    lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                    initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                } else if (resultJson.getString("code").equalsIgnoreCase("20001")) {
                    QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                } else {
                    // 请求结果正确，更新请求时间并写入本地配置文件，再走离线逻辑
                    prefStore.putLong(userName, System.currentTimeMillis());
                    if (FileStore.writeLocalFile(appContext, result)) {
                        // 读取最新的文件内容，并解析
                        initFromFile(FileStore.getLocalFilePath(appContext), true, initCallback);
                    } else {
                        QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                        throw new Exception("写文件到本地时出错");
                    }
                }
            } catch (Exception e) {
                // Every failure ends up here, including JSON errors and the two exceptions thrown
                // above. An existing cached file is re-read; without one, the data already
                // installed from the bundled file is verified.
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
                // 联网请求错误，从本地取
                boolean result = FileStore.hasLocalFile(appContext);
                if (result) {
                    // 那么就继续本地的
                    initFromFile(FileStore.getLocalFilePath(appContext), true, initCallback);
                } else {
                    QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；" + "initSdk--" + e.toString());
                    checkPackageName(initCallback);
                }
            }
        }
    }

    /**
     * 校验包名
     */
    private void checkPackageName(QNResultCallback initCallback) {
        // Reports through initCallback in both outcomes when it is non-null. On success it also
        // installs a ScanConfig built with no options before the flag is set.
        verifyAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (initCallback != null) {
                initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (initCallback != null) {
                initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Clears sdkInitialized first, so any re-check leaves the SDK uninitialized until
     * checkPackageName sets the flag again. appId must equal SdkConstants.appId exactly. Then an
     * empty packageNames accepts any package; otherwise the app's package must equal one entry.
     * Example: list [a, b] with package b → OK; package c → ERROR_PACKAGE_NAME.
     */
    private void verifyAppId(String appId) {
        sdkInitialized = false;
        String sdkAppId = SdkConstants.appId;
        if (appId == null) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (appId.equals(sdkAppId)) {
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
            } else {
                String packageName = appContext.getPackageName();
                boolean isRight = false;
                for (String name : packageNames) {
                    if (name.equals(packageName)) {
                        lastStatus = CheckStatus.OK;
                        isRight = true;
                        break;
                    }
                }
                if (!isRight) {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * Advertises a fixed payload that carries the configured unit, converted by
     * UnitTransform.bleToBroadcast. Start success and failure are both ignored. Skipped below API
     * 21, where Android has no BLE advertising API.
     */
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Obtains the advertise manager with a new no-op callback just to call stop. Below API 21
     * there is nothing to stop, because startAdvertise did nothing there.
     */
    private void stopAdvertise() {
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
     * 开始扫描之前调用，判断GPS是否打开和是否有定位权限等
     *
     * @return
     */
    private boolean checkBluetooth(@NonNull QNResultCallback callback) {
        // Fails fast in this order: no BLE, Bluetooth off, no location permission. The permission
        // check is skipped when the config turns GPS checks off or the app runs in Android 12
        // mode. A disabled location service is only logged. Each failure has already called back,
        // so callers only need to return on false.
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        boolean notCheckGps = qnConfig != null && qnConfig.isNotCheckGPS();
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            notCheckGps = true;
        }
        if (!notCheckGps) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }

        return true;
    }


    /**
     * 开始扫描设备
     *
     * @param callback
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Requires a successful init and a listener set through setBleDeviceDiscoveryListener.
        // discoveryReceiver is checked too because clearing the listener nulls the receiver but
        // leaves discoveryListener set.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG,"startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBluetooth(callback)) {
            QNLogUtils.logAndWrite(TAG,"startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The GPS flag is worked out again because BleScanService.startScan takes it directly.
        // Enhanced advertising, when configured, starts before the scan.
        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        boolean notCheckGps = false;
        if (qnConfig != null) {
            notCheckGps = qnConfig.isNotCheckGPS();
            boolean enhanceBleBroadcast = qnConfig.isEnhanceBleBroadcast();
            if (enhanceBleBroadcast) {
                startAdvertise(qnConfig);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            notCheckGps = true;
        }
        BleScanService.startScan(appContext, SCAN_ID, notCheckGps);
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK only means the scan service was asked to start. Results and failures arrive later
        // through DiscoveryReceiver's registered actions.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置扫描设备监听QNBleDeviceDiscoveryListener
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Passing null stops any running scan and unregisters the receiver. discoveryListener
        // keeps the old listener, so stopBleDeviceDiscovery may still call it for broadcast-type
        // devices.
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

        // Two registered receivers would both get every scan broadcast, so the previous one is
        // unregistered before the replacement is registered.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        discoveryListener = listener;
        discoveryReceiver = new DiscoveryReceiver(listener, weakHandler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    public void setBleRulerListener(QNBleRulerListener listener) {
        // Builds and registers a new RulerReceiver on every call. connectRulerDevice refuses to
        // run until this has been called, and disconnectMac recognises ruler MACs through it.
        rulerReceiver = new RulerReceiver();
        rulerReceiver.setListener(listener);
        rulerReceiver.register(appContext);
    }

    /**
     * 停止扫描设备
     *
     * @param callback
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogUtils.logAndWrite(TAG,"进入stopBleDeviceDiscovery");
        // Enhanced advertising is stopped first when the config enables it.
        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        boolean enhanceBleBroadcast = false;
        if (qnConfig != null) {
            enhanceBleBroadcast = qnConfig.isEnhanceBleBroadcast();
            if (enhanceBleBroadcast) {
                stopAdvertise();
            }
        }
        if (currentDevice != null && discoveryListener != null) {
            // For a current device of type 124, 121, 120 or 123, the scan itself keeps running
            // (the log calls these broadcast scales). Only the listener's onStopScan fires, and
            // the callback gets lastStatus as the previous call left it.
            if (currentDevice.getDeviceType() == 124
                    || currentDevice.getDeviceType() == 121
                    || currentDevice.getDeviceType() == 120
                    || currentDevice.getDeviceType() == 123) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                QNLogUtils.logAndWrite(TAG, "是广播秤 return");
                return;
            }
        }
        // Otherwise the receiver stops the scan. Without a registered receiver nothing is stopped,
        // but a non-null callback still receives lastStatus.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }

        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 连接设备
     *
     * @param bleDevice 扫描获取的设备对象
     * @param user 用户，为null时构建默认用户
     * @param callback
     */
    public void connectDevice(@NonNull QNBleDevice bleDevice, QNUser user, @NonNull QNResultCallback callback) {
        // Order matters: callback, init, device MAC, default user, data and scale receivers,
        // Bluetooth checks, then the gender check through toBleUser. Both receivers come from
        // setDataListener, so it must be called before connecting.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG,"connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectDevice--"+lastStatus.getMsg());
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            // Default user: id "123456789", height 170, male, born exactly 30 years before today,
            // with no shape, goal, adjust weight, index or secret.
            QNUser qnUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = qnUser.build("123456789", 170, "male", calendar.getTime(),
                    0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG,"connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBluetooth(callback)) {
            return;
        }

        // toBleUser returns null when the user's gender cannot be converted; that case is reported
        // as ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user, bleDevice.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser","connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Shared state and receivers are updated before the algorithm and device checks below, so
        // a later failure still leaves them pointing at this device and user.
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

        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        // The SDK unit is converted to the BLE unit (0 when there is no config) and written back
        // into the global ScaleConfigManager config before any service starts.
        int unit = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale bleScale = new BleScale();
        // Algorithm choice: -1 from match aborts; 0 or 10 falls back to the device default; a
        // valid selfhood on the user overrides the result either way. Example: match gives 10,
        // device default 3, no selfhood → 3; the same user with a valid selfhood of 5 → 5.
        int pattern = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());

        if (pattern == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (pattern == 0 || pattern == 10) {
            pattern = bleDevice.getDefaultAlgorithm();
        }

        if (user.isSelfhoodValid()) {
            pattern = user.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConstants.fmf);
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + pattern);

        bleScale.setAlgorithm(pattern);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + bleDevice.getDeviceType());
        // Category mapping: type 120 without one-to-one → 121 if it only advertises, otherwise
        // 120. Any one-to-one device → 124. Wi-Fi capable → 130. Everything else → 100. For type
        // 140 the device's own category overwrites this below.
        if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
            if (bleDevice.isAdvertiseOnly()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (bleDevice.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else if (bleDevice.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }

        // Type 120 and one-to-one devices go to ScaleBroadcastService. setDuration(0) changes the
        // shared QNConfig object, so the zero duration stays for later calls.
        if (bleDevice.getDeviceType() == 120 || bleDevice.getOneToOne()) {
            // 广播秤
            boolean notCheckGps = false;
            QNConfig config1 = SdkConfigHolder.getInstance().getConfig();
            if (config1 != null) {
                notCheckGps = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    startAdvertise(config1);
                }
                config1.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                notCheckGps = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, notCheckGps);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (bleDevice.getDeviceType() == 140) {
            QNWiFiConfig wiFiConfig = connectionReceiver != null ? connectionReceiver.getWiFiConfig() : null;
            if (wiFiConfig != null){
                QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                WSPWiFIInfo wiFIInfo = new WSPWiFIInfo();
                wiFIInfo.setWifiName(wiFiConfig.getSsid());
                wiFIInfo.setWifiPassword(wiFiConfig.getPwd());
                wiFIInfo.setServerUrl(wiFiConfig.getServeUrl());
                wiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                wiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                bleScale.setWspWiFIInfo(wiFIInfo);
            }
            bleScale.setScaleCategory(bleDevice.getScaleCategory());
            bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());
            // convertAlgorithm maps athlete type and pattern to the scale-side algorithm;
            // eight-electrode devices then override it with 7.
            bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), pattern));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            if (bleDevice.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // Dispatch order is VA, old WSP, new WSP. A type 140 device matching none of them
            // reports ERROR_DEVICE_TYPE, while the state set above remains.
            if (bleDevice.isVaScale()) {
                bleScale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
                bleScale.setSupportChangeScaleBodyAge(bleDevice.isSupportAdjustBodyAge());
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (bleDevice.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (bleDevice.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.logAndWrite(TAG, "connectDevice--连接不支持的设备!");
                CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        } else {
            // normal ble scale
            if (bleDevice.isDisabledScale()) {
                // Disabled scales get no service at all, yet the method still falls through and
                // reports OK below.
                try {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
                }
            } else if (bleDevice.getDeviceType() == 160){
                HeightScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
            } else {
                // Category 127 forces algorithm 7 on both scale and user and keeps the device's
                // own category instead of the mapping above.
                if (bleDevice.getScaleCategory() == 127){
                    bleScale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                    bleScale.setScaleCategory(bleDevice.getScaleCategory());
                }
                ScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
            }
        }

        // OK only means a connection service was started; connection progress is delivered later
        // through the registered receivers.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * wsp 设备连接
     *
     * @param bleDevice 扫描获取的设备对象
     * @param config wsp 设备配置信息
     * @param callback
     */
    public void connectWspDevice(QNBleDevice bleDevice,QNWspConfig config,QNResultCallback callback) {
        // Same callback, init and MAC gatekeeping as connectDevice, but only type 140 is accepted
        // and a QNWspConfig is required. A config carrying an OTA config also requires
        // setQNBleOTAListener.
        if (callback == null){
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (bleDevice.getDeviceType() != 140){
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectWspDevice--设备异常，该方法只支持wsp双模秤："+status.getMsg());
            return;
        }
        // Rejects a non-visitor config that sets both change and register. A visitor config may
        // set both because visitor handling comes first below.
        if (config.isVisitor()==false && config.isChange()==true && config.isRegist() == true){
            QNLogUtils.logAndWrite(TAG,"connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG,"connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null){
            if (otaReceiver == null) {
                QNLogUtils.error(TAG,"connectWspDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBluetooth(callback)) {
            return;
        }

        BleUser bleUser = null;
        QNUser qnUser = config.getCurUser();
        // Without a current user, a placeholder BleUser with index and key -1 and today's birthday
        // is used, so the scale receives only network settings. A QNUser is derived from it for
        // the receivers and the algorithm lookup.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG,"connectWspDevice--未设置用户信息直接进行配网");
        }else{
            bleUser = qnUser.toBleUser(qnUser,bleDevice.isUserScale());
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser","connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // These flags are always taken from qnUser and config, including for the placeholder user.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());

        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        bleUser.setBleTransfer(config.isBleTransfer());

        // Bow-capable scales: a missing longitude or latitude is only logged. When both are
        // present, each must pass CoordinateUtil.isValid, and both are then rewritten in formatted
        // form inside the caller's config object.
        if (bleDevice.isSupportBow()) {
            String lon = config.getLongitude();
            String lat = config.getLatitude();
            if (TextUtils.isEmpty(lon) || TextUtils.isEmpty(lat)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (CoordinateUtil.isValid(lon) && CoordinateUtil.isValid(lat)) {
                    config.setLongitude(CoordinateUtil.format(lon));
                    config.setLatitude(CoordinateUtil.format(lat));
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }

        // As in connectDevice, shared state is updated before the algorithm, index, secret and
        // Wi-Fi checks; the OTA receiver also receives the device here.
        currentDevice = bleDevice;
        currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(bleDevice);
        }

        if (dataReceiver != null) {
            dataReceiver.setDevice(bleDevice);
            dataReceiver.setUser(qnUser);
        }

        if (scaleReceiver != null) {
            scaleReceiver.setDevice(bleDevice);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null){
            otaReceiver.setDevice(bleDevice);
        }

        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        int unit = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scalesConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scalesConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scalesConfig);

        BleScale bleScale = new BleScale();
        // Same algorithm selection as connectDevice: -1 aborts, 0 or 10 falls back to the device
        // default, and a valid selfhood wins.
        int pattern = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());

        if (pattern == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (pattern == 0 || pattern == 10) {
            pattern = bleDevice.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            pattern = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG,"selfhood:"+qnUser.getSelfhood()+" fmf: " + SdkConstants.fmf);

        bleScale.setAlgorithm(pattern);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        bleScale.setSupportBow(bleDevice.isSupportBow());
        // A device advertising exactly this Bluetooth name gets a dedicated scale flag.
        if ("QardioBase X".equals(bleDevice.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(bleDevice.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG,"connectWspDevice--秤类型:" + bleDevice.getDeviceType());
        bleScale.setScaleCategory(bleDevice.getScaleCategory());
        // The scale-side algorithm is converted from athlete type and pattern, then replaced with
        // 7 for eight-electrode devices.
        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), pattern));
        QNLogUtils.logAndWrite(TAG,"connectWspDevice--使用算法:" + pattern+", 转化后的wsp算法："+bleUser.getAlgorithm());
        if (bleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Indices to delete go into the WspUserDeleteConfig singleton at once, before the
        // remaining checks, so a later failure leaves them set.
        if (!config.getDeleteUsers().isEmpty()){//删除历史用户
            List<VisitUser> visitUsers = new ArrayList<>();
            for (int index : config.getDeleteUsers()){
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }
        // User modes, checked in order. Visitor → visitor mode with sync. Register → index -1 and
        // a secret in 1..9999. Otherwise, unless toBleUser already produced a visitor, an index in
        // 1..8 is required, with sync when change is set. Examples: secret 0 or 10000 fails and
        // 9999 passes; index 0 or 9 fails.
        if (config.getCurUser() != null) {//切换用户
            if (config.isVisitor()) {//游客测量
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {//注册用户
                bleUser.setUserIndex(-1);
                //判断密钥是否有误
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {//判断index 是否正确
                int userIndex = config.getCurUser().getIndex();
                if (userIndex < 1 || userIndex > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // Wi-Fi requires a non-empty SSID, a server URL or a data URL, an OTA URL and an
        // encryption key of exactly 16 characters. An empty server URL is filled from dataUrl
        // inside the caller's config object.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())
                    && !TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The built info is kept in the wifiInfo field as well as handed to the scale; without
            // a Wi-Fi config the scale gets null and wifiInfo keeps its old value.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为："+wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        // Only old and new WSP scales are served here; a VA device of type 140 gets
        // ERROR_DEVICE_TYPE from this method.
        if (bleDevice.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (bleDevice.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--连接不支持的设备!");
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤
     *
     * @param bleDevice 扫描获取的设备对象
     * @param config 用户管理秤配置信息
     * @param callback
     */
    public void connectUserScaleDevice(QNBleDevice bleDevice, QNUserScaleConfig config, QNResultCallback callback) {
        // Mirrors connectWspDevice with a QNUserScaleConfig. The differences are slot cleanup from
        // the user list, VA support, no coordinate handling, no dataUrl fallback, and
        // ERROR_USER_SECRET / ERROR_USER_INDEX instead of the WSP-specific codes.
        if (callback == null){
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (bleDevice.getDeviceType() != 140){
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectUserScaleDevice--设备异常，该方法只支持用户管理秤："+status.getMsg());
            return;
        }
        if (config.isVisitor()==false && config.isChange()==true && config.isRegist() == true){
            QNLogUtils.logAndWrite(TAG,"connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG,"connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null){
            if (otaReceiver == null) {
                QNLogUtils.error(TAG,"connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBluetooth(callback)) {
            return;
        }

        QNUser qnUser = config.getCurUser();
        BleUser bleUser = null;
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG,"connectUserScaleDevice--未设置用户信息直接进行配网");
        }else{
            bleUser = qnUser.toBleUser(qnUser,bleDevice.isUserScale());
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser","connectUserScaleDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        currentDevice = bleDevice;
        currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(bleDevice);
        }

        if (dataReceiver != null) {
            dataReceiver.setDevice(bleDevice);
            dataReceiver.setUser(qnUser);
        }

        if (scaleReceiver != null) {
            scaleReceiver.setDevice(bleDevice);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null){
            otaReceiver.setDevice(bleDevice);
        }

        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        int unit = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scalesConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scalesConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scalesConfig);

        BleScale bleScale = new BleScale();
        // Same algorithm selection as the other connect methods.
        int pattern = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());

        if (pattern == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (pattern == 0 || pattern == 10) {
            pattern = bleDevice.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            pattern = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + qnUser);
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConstants.fmf);

        bleScale.setAlgorithm(pattern);
        bleScale.setMac(bleDevice.getMac());
        bleScale.setModelId(bleDevice.getModeId());
        bleScale.setSupportBow(bleDevice.isSupportBow());
        if ("QardioBase X".equals(bleDevice.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(bleDevice.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(bleDevice.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG,"connectUserScaleDevice--秤类型:" + bleDevice.getDeviceType());
        bleScale.setScaleCategory(bleDevice.getScaleCategory());
        // Converted like connectWspDevice; eight-electrode devices override the result with 7.
        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), pattern));
        QNLogUtils.logAndWrite(TAG,"connectUserScaleDevice--使用算法:" + pattern+", 转化后的用户管理秤算法："+bleUser.getAlgorithm());
        if (bleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // When a user list is given, every slot 1..8 missing from it is queued for deletion.
        // Example: list indices {1, 3} → slots 2, 4, 5, 6, 7, 8. Indices outside 1..8 in the list
        // have no effect, since only those eight slots are considered.
        if(config.getUserlist()!=null){
            // 删除未在用户列表中的坑位
            List<Integer> exitedUserIndex = new ArrayList<>();
            // The loop variable shadows the currentUser field; the field is not changed by this
            // loop.
            for(QNUser currentUser:config.getUserlist()){
                exitedUserIndex.add(currentUser.getIndex());
                QNLogUtils.logAndWrite(TAG,"当前已注册用户坑位"+currentUser.getIndex());
            }
            List<Integer> needDeleteIndexs = new ArrayList<>();
            for(int index:Arrays.asList(1,2,3,4,5,6,7,8)){
                if(!exitedUserIndex.contains(index)){
                    needDeleteIndexs.add(index);
                }
            }

            List<VisitUser> deleteUsers = new ArrayList<>();
            for(int index:needDeleteIndexs){
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
                QNLogUtils.logAndWrite(TAG,"当前需删除的用户坑位"+index);

            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // A non-empty explicit delete list is passed in a second setDeleteUser call, after the one
        // built from the user list.
        if (!config.getDeleteUsers().isEmpty()){//删除历史用户
            List<VisitUser> visitUsers = new ArrayList<>();
            for (int index : config.getDeleteUsers()){
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }
        if (config.getCurUser() != null) {//切换用户
            if (config.isVisitor()) {//游客测量
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {//注册用户
                bleUser.setUserIndex(-1);
                //判断密钥是否有误
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {//判断index 是否正确
                int userIndex = config.getCurUser().getIndex();
                if (userIndex < 1 || userIndex > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Only the Wi-Fi config's own server URL is accepted here; there is no dataUrl
            // fallback.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-设置的WiFi信息为："+wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }


        // VA scales get a VaCustomConfig and a fat grade of 2 for any area type other than Asia, 1
        // for Asia. Other devices get a WspCustomConfig and go to the old or new WSP service.
        if (bleDevice.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()){
                // 非亚洲地区
                bleUser.setFatGrade(2);
            }else {
                bleUser.setFatGrade(1);
            }
            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(bleDevice.isSupportAdjustBodyAge());
            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);
            if (bleDevice.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (bleDevice.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(bleDevice.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(bleDevice.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--连接不支持的设备!");
                CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备连接
     *
     * @param bleDevice
     * @param callback
     */
    public void disconnectDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback callback) {
        // Validates, then hands the MAC to disconnectMac, which reports through the callback after
        // a delay.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (bleDevice == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"disconnectDevice--设置断开的设备为Null");
            return;
        }

        disconnectMac(bleDevice.getMac(), callback);
    }

    /**
     * 根据mac断开设备连接
     *
     * @param deviceMac
     * @param callback
     */
    public void disconnectDevice(@NonNull String deviceMac, @NonNull QNResultCallback callback) {
        // This MAC-based form also reaches kitchen scales and rulers, because disconnectMac checks
        // those before the current device.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!sdkInitialized){
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(deviceMac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }

        disconnectMac(deviceMac, callback);
    }

    /**
     * 取消连接的操作
     *
     * @param deviceMac
     * @param callback
     */
    private void disconnectMac(String deviceMac, QNResultCallback callback) {
        // Match order: kitchen scale MAC, ruler MAC, then currentDevice. MACs are compared with
        // equals, so letter case must match. A MAC fitting none of them fails with
        // ERROR_ILLEGAL_ARGUMENT when a current device exists; with no current device the call
        // just reports OK.
        final QNBleDevice disconnectingDevice;
        if (kitchenDevice != null && deviceMac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            // Null here keeps the delayed step from clearing currentDevice, because a non-null
            // current device never equals null.
            disconnectingDevice = null;
        } else if (rulerReceiver != null && rulerReceiver.getDevice() != null
                && deviceMac.equals(rulerReceiver.getDevice().getMac())){
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
            disconnectingDevice = null;
        } else {
            if (currentDevice == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (!deviceMac.equals(currentDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            disconnectingDevice = currentDevice;

            // Service stop by type. 120 without one-to-one stops the broadcast service. 140 stops
            // the VA, old or new WSP service, plus the broadcast service when one-to-one. 160
            // stops the height service. Any other type, including 120 with one-to-one, stops the
            // BLE scale, broadcast and kitchen services together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
                if (currentDevice.isVaScale()) {
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                } else if (currentDevice.isOldWspScale()) {
                    ScaleWspBleService.stop(appContext);
                } else if (currentDevice.isNewWspScale()) {
                    ScaleNewWspService.stop(appContext);
                }
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else if (currentDevice.getDeviceType() == 160){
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
        QNLogUtils.logAndWrite(TAG,"disconnectDevice方法调用");

        // The result is delivered 200 ms later on the handler's thread, and the disconnected scale
        // is cleared there unless another device was connected meanwhile. Until then, methods that
        // read currentDevice still see the old device.
        weakHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice == disconnectingDevice) {
                    currentDevice = null;
                }
                // lastStatus is set to OK at delivery time, even if another call changed it during
                // the 200 ms wait.
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }


    /**
     * 设置设备连接状态监听器
     *
     * @param connectionChangeListener
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // Calls before init or with a null listener are ignored, so this method cannot clear a
        // listener. The receiver exists once any initSdk got past its argument checks, and it is
        // handed currentDevice along with the listener.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG,"setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (connectionChangeListener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.logAndWrite(TAG,"setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(connectionChangeListener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * bluetoothStateReceiver is created by initSdk, or here when none is registered. Passing null
     * unregisters it.
     */
    public void setBleStateListener(QNBleStateListener stateListener) {
        // Unsupported and unauthorized states are reported straight to the given listener, and
        // nothing is registered in those cases.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (stateListener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // Unregistered from appContext, the context that registerConnectionReceivers and
                // this method use to register it.
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(stateListener);
    }


    /**
     * 设置接收广播秤和独立秤数据监听器
     *
     * @param dataListener
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Both receivers are recreated together and seeded with the current device and user; the
        // connect methods update them later through setters. Passing null unregisters and clears
        // both, after which the connect methods fail with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataListener == null) {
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
        // data
        if (dataReceiver != null) {
            // Old receivers are unregistered before replacement, so one broadcast never reaches
            // two data listeners.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        dataReceiver = new DataReceiver(currentDevice, currentUser, dataListener);
        registerDataReceivers();

        // scale
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleReceiver(currentDevice, currentUser, dataListener);
        registerScaleReceivers();
    }

    /**
     * 注册数据广播接收器
     */
    private void registerDataReceivers() {
        // Must run after dataReceiver is assigned. The connection-state action is in the scale
        // filter too, so both receivers see each connection change.
        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter3.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter3.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter3);
    }

    /**
     * 注册秤事件广播接收器
     */
    private void registerScaleReceivers() {
        // Must run after scaleReceiver is assigned. Covers serial number, user registration and
        // deletion, visits, sync, location, reset, identify-weight, scale config and
        // supported-function events.
        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intentFilter4.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter4);
    }

    /**
     * 设置蓝牙厨房秤监听器
     *
     * @param listener
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Replaces or removes the single kitchen receiver; connectBleKitchenDevice refuses to run
        // without it. Besides food scale data, it listens to the shared connection-state and error
        // actions.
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
        // data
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
     * 设置设备OTA监听
     *
     * @param listener
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // The OTA receiver is only needed when a WSP or user-scale config carries an OTA config.
        // It also listens to the shared error action, as the kitchen receiver does.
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
        // data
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
     * 获取SDK配置信息
     *
     * @return
     */
    public QNConfig getConfig() {
        // A fallback QNConfig created here is not stored, so edits to it never reach the SDK.
        // Normally the holder already has the instance installed by the constructor.
        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    /**
     * 按目标单位转换体重
     *
     * @param weight
     * @param unit
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The QN unit is mapped to the BLE unit before UnitFormatter turns the weight into text.
        int bleUnit = UnitConverter.toBleUnit(unit);
        return UnitFormatter.formatWeight(weight, bleUnit);
    }

    public double convertWeight(double weight, int unit) {
        // Same unit mapping, returning the converted number instead of text.
        int bleUnit = UnitConverter.toBleUnit(unit);
        double afterWeight = UnitFormatter.convertWeight(weight, bleUnit);
        return afterWeight;
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthday,
                            @NonNull QNResultCallback callback) {
        // The convenience overloads fill what they lack with athlete type 0, SHAPE_NONE,
        // GOAL_NONE, weight 0, index 0, secret 0 and no indicate config, all ending in the full
        // buildUser.
        return buildUser(userId, height, sex, birthday, 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthday,
                            int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthday, athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthday,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthday, 0, userShape,
                userGoal, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthday, athleteType, userShape,
                userGoal, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthday, athleteType, userShape, userGoal,
                clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double adjustWeight,
                            int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthday, athleteType, userShape, userGoal,
                adjustWeight, index, secret, null, callback);
    }

    /**
     * 构建用户
     *
     * @param userId
     * @param height
     * @param sex
     * @param birthDay
     * @param athleteType
     * @param userShape
     * @param userGoal
     * @param adjustWeight
     * @param index
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double adjustWeight,
                            int index, int secret,
                            QNIndicateConfig config, @NonNull QNResultCallback callback) {
        // Checks, in order: callback, init, shape, goal, gender (exactly "male" or "female",
        // case-sensitive), userId, birthday, a non-negative calcAge, athlete type 0 or 1, a
        // matchable shape/goal pair, and non-negative adjustWeight, index and secret. The first
        // failure sets lastStatus, reports it and returns null.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (sex == null || (!sex.equals("male") && !sex.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + sex);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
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
        if (BirthdayUtil.calcAge(birthDay) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + BirthdayUtil.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (AlgorithmMatcher.match(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (adjustWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + adjustWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only negative values are rejected here; the 1..8 index and 1..9999 secret ranges are
        // enforced when connecting WSP or user-management scales. Example: index 0 passes here but
        // fails a non-visitor, non-register connect.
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

        QNUser qnUser = new QNUser();
        qnUser = qnUser.build(userId, height, sex, birthDay, athleteType, userShape, userGoal, adjustWeight, index, secret, config);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        // The success status is reported without being stored in lastStatus.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 根据扫描到的广播数据构建设备对象
     *
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecord
     * @param callback
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi,
                                   @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // On success the device is returned without invoking the callback; only failures are
        // reported. A null result from fromScanRecord means the advertisement could not be turned
        // into a device.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.fromScanRecord(bluetoothDevice, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        return qnBleDevice;
    }

    public QNBleDevice buildFlutterDevice(String modelId, String mac){
        // Builds from model id and MAC alone, with no init check and no callback.
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.fromModel(modelId,mac);
        return qnBleDevice;
    }

    /**
     * 构建广播秤设备
     *
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecord
     * @param callback
     * @return
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi,
                                                     @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // There is no null-callback guard here; the callback is used directly. The scan record is
        // parsed, must be a supported scale of this SDK, and is then accepted only for type 121 or
        // 120.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleChecker.isSupported(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (type != 121 && type != 120) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
        // buildData reads the advertisement fields from scanResult, using appContext.
        broadcastDevice.buildData(appContext, scanResult);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return broadcastDevice;

    }

    /**
     * 构建蓝牙厨房秤设备
     *
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecord
     * @param callback
     * @return
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi,
                                                 @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Same parsing and support checks as buildBroadcastDevice. Type 123 and type 101 both
        // yield a kitchen device, differing only in the flag passed to buildData; any other type
        // gets ERROR_DEVICE_TYPE.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleChecker.isSupported(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (type == 123) {
            // A local variable that shadows the kitchenDevice field; the field is only set later
            // by connectBleKitchenDevice.
            QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return kitchenDevice;
        } else if (type == 101) {
            QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return kitchenDevice;
        } else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册双模秤wifi设备
     *
     * @param bleDevice
     * @param callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback callback) {
        // No init check. Type 140 is refused, and only type 100 with Wi-Fi support can be
        // registered. A MAC already in wifiRegisteredMacs answers OK without a request; otherwise
        // RegisterTask receives appId, MAC, model id, the callback and the shared list.
        if (bleDevice.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤："+status.getMsg());
        } else if (bleDevice.getDeviceType() == 100 && bleDevice.isSupportWifi()) {
            // 发送注册请求，根据结果返回
            if (wifiRegisteredMacs.size() > 0 && wifiRegisteredMacs.contains(bleDevice.getMac())) {
                // 已经注册成功 返回成功
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                try {
                    new RegisterTask(this, callback,wifiRegisteredMacs).execute(appId, bleDevice.getMac(), bleDevice.getModeId());
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG,"registerWiFiBleDevice--设备异常，非双模称："+status.getMsg());
        }
    }

    /**
     * 双模秤连接设备，同时设置WiFi配置信息
     *
     * @param device
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig qnWiFiConfig, QNResultCallback callback) {
        // For type 140, a true checkServerVail() rejects the config with ERROR_WIFI_PARAMS.
        // Devices without Wi-Fi are refused, and the SSID and password must both pass their
        // checks. The Wi-Fi config is stored on connectionReceiver, where connectDevice reads it
        // for type 140 devices; it stays there for later connects.
        if (device.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectDeviceSetWiFi--设备异常，非双模称："+status.getMsg());
            return;
        }
        // 设置的参数，是否符合ssid 和 pwd的规范
        if (qnWiFiConfig.checkPWDVail() && qnWiFiConfig.checkSSIDVail()) {
            // connectionReceiver is null only when no initSdk call got past its argument checks,
            // hence the not-initialized status.
            if (connectionReceiver == null) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--还未初始化就调用了此方法");
                return;
            }
            connectionReceiver.setWiFiConfig(qnWiFiConfig);
            // connectDevice then runs all of its own checks and reports through the same callback.
            connectDevice(device, user, callback);
        } else {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
        }
    }

    /**
     * 设置日志监听
     *
     * @param listener
     */
    public void setLogListener(QNLogListener listener) {
        // A wrapper is installed even for a null listener, so passing null discards external logs
        // instead of removing the hook; the saved file count is fixed at 1.
        final QNLogListener logListener = listener;
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                QNLogListener l = logListener;
                if (l != null) {
                    l.onLog(log);
                }
            }
        });
    }

    /**
     * 创建数据解析器
     *
     * @param bleDevice
     * @param user
     * @param delegate
     * @param callback
     * @return
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice bleDevice, QNUser user, QNBleProtocolDelegate delegate,
                                                     @NonNull QNResultCallback callback) {
        // Same validation and algorithm choice as connectDevice, but without Bluetooth checks and
        // without starting a service; the caller drives the protocol through the returned handler
        // and delegate. It updates currentDevice, currentUser and the data and scale receivers,
        // but not connectionReceiver.
        QNLogUtils.logAndWrite(TAG,"buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG,"buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG,"buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null result means the user's gender could not be converted, which is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user,bleDevice.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG,"buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        currentDevice = bleDevice;
        currentUser = user;

        if (dataReceiver != null) {
            dataReceiver.setDevice(bleDevice);
            dataReceiver.setUser(user);
        }

        if (scaleReceiver != null) {
            scaleReceiver.setDevice(bleDevice);
            scaleReceiver.setUser(user);
        }

        QNConfig qnConfig = SdkConfigHolder.getInstance().getConfig();
        int unit = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scalesConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scalesConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scalesConfig);

        BleScale bleScale = new BleScale();
        int pattern = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());

        if (pattern == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (pattern == 0 || pattern == 10) {
            pattern = bleDevice.getDefaultAlgorithm();
        }

        if (user.isSelfhoodValid()) {
            pattern = user.getSelfhood();
        }

        bleScale.setAlgorithm(pattern);
        bleScale.setMac(bleDevice.getMac());
        // Category: type 160 → 126, Wi-Fi capable → 130, anything else → 100; broadcast and WSP
        // categories are never produced here.
        if (bleDevice.getDeviceType() == 160) {
            bleScale.setScaleCategory(126);
        }else if (bleDevice.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(bleDevice.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, bleDevice, delegate, appContext);
    }

    /**
     * 设置通知栏标题和内容
     *
     * @param title   通知栏标题
     * @param content 通知栏内容
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        // Before init, the callback receives lastStatus as it stands, which may be any earlier
        // error rather than ERROR_NOT_INIT_SDK.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        notificationTitle = title;
        notificationContent = content;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质推算
     *
     * @param user
     * @param area
     * @param weight
     * @param measureTime
     * @return
     */
    public QNScaleData physiqueCalculation(QNUser user, int area, double weight, Date measureTime) {
        // Returns null when the loaded config does not enable this feature or the user's gender
        // cannot be converted. A BleScaleData is filled from weight and time plus the user's
        // height, age, gender and athlete type, then converted into a QNScaleData.
        if (!SdkConstants.isSupportPhysique()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user,false);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }

        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        // Area code is 8 for the Asia area type and 1 for any other value.
        int areaCode = 1;
        if (area == QNAreaType.AreaTypeAsia.getCode()) {
            areaCode = 8;
        }
        scaleData.initWithSecAthlete(areaCode, bleUser.getHeight(), bleUser.calcAge(),
                bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * 校验加密字符串并生成双模秤的测量数据
     *
     * @param user
     * @param modeId
     * @param weight
     * @param resistance
     * @param secResistance
     * @param heartRate
     * @param hmac
     * @param measureTime
     * @return
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance, int secResistance, int heartRate, String hmac, Date measureTime) {
        // The hmac is unpacked into JSON, and every value it carries must match the arguments
        // before a result is built. Any mismatch or JSON error is logged and returns null.
        QNScaleStoreData storeData = new QNScaleStoreData();
        String originHmac = YLPacker.unpack(hmac);
        if (originHmac == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String model_id = "";
        String mac = "";
        double hWeight = 0.0;
        int hResistance_50 = 0, hResistance_500 = 0, hHeartRate = 0, category = 0, user_scale_flag = 0;
        Object hMeaureTime;
        try {
            JSONObject jsonObject = new JSONObject(originHmac);
            model_id = jsonObject.getString("model_id");
            hWeight = jsonObject.getDouble("weight");
            hMeaureTime = jsonObject.get("measure_time");
            hResistance_50 = jsonObject.getInt("resistance_50");
            hResistance_500 = jsonObject.getInt("resistance_500");
            // heart_rate is optional and reads as 0 when absent, while mac, category and
            // user_scale_flag keep their defaults when missing.
            hHeartRate = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if(jsonObject.has("user_scale_flag")){
                user_scale_flag = jsonObject.getInt("user_scale_flag");
            }
            // Weight tolerance is 0.5 in either direction: hmac weight 70.0 accepts 70.4 and
            // rejects 70.6.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String time = "";
            // The format follows the hmac: a string there means "yyyy-MM-dd HH:mm:ss" text in the
            // default time zone, otherwise whole seconds since the epoch. Example: 1500000000123
            // ms becomes "1500000000". The comparison ignores case.
            if (hMeaureTime instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                time = format.format(measureTime);
            } else {
                long lmeasureTime = measureTime.getTime() / 1000;
                time = String.valueOf(lmeasureTime);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(time)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + time + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            // model_id must be present and equal modeId exactly; heart rate must then match
            // exactly as well.
            if (TextUtils.isEmpty(model_id) || !model_id.equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + model_id + "modeId： " + modeId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // Both resistances are ints, so the 0.5 tolerance means any difference of 1 or more
            // fails.
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(secResistance - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.fromModel(modeId, mac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // The stored resistances are derived from the two inputs and rounded half up: r50 = 3·sec
        // − 1.5·res and r500 = 1.5·res − sec. Example: res 501, sec 400 → 1.5·501 = 751.5; r50 =
        // 1200 − 751.5 = 448.5 → 449; r500 = 751.5 − 400 = 351.5 → 352.
        double halfResistance = resistance * 1.5;
        storeData.setResistance50(new BigDecimal(String.valueOf(secResistance * 3 - halfResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf(halfResistance - secResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setCategory(category);
        storeData.setMeasureTime(measureTime);
        storeData.setUserScaleFlag(user_scale_flag);
        storeData.setDevice(qnBleDevice);
        return storeData.generateScaleData();
    }

    /**
     * 获取当前手机的蓝牙状态
     *
     * @return
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns the QNBLEState ordinal, so the numbers depend on the enum's declaration order.
        // Any exception while reading the adapter state maps to Unknown.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception e) {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param bleKitchenDevice
     * @param callback
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice bleKitchenDevice, @NonNull QNResultCallback callback) {
        // Needs init, a device with a MAC, a kitchen listener from setKitchenDataListener and
        // passing Bluetooth checks. The device is remembered so disconnectMac can route its MAC to
        // the kitchen manager.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG,"connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG,"connectBleKitchenDevice--"+lastStatus.getMsg());
            return;
        }
        if (bleKitchenDevice == null || TextUtils.isEmpty(bleKitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBluetooth(callback)) {
            return;
        }

        kitchenDevice = bleKitchenDevice;
        kitchenReceiver.setDevice(bleKitchenDevice);

        BleScale bleScale = new BleScale();
        bleScale.setMac(bleKitchenDevice.getMac());
        bleScale.setScaleCategory(101);
        // The scale handed to the kitchen manager carries only the MAC and category 101.
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG,"connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 设置厨房秤配置
     * */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig kitchenConfig){
        // Stores the config in the KitchenConfigManager singleton, with no init or null check.
        KitchenConfigManager.getInstance().setConfig(kitchenConfig);
    }


    /**
     * 恢复出厂设置回调
     * */
    public void restoreFactorySettingsCallback(QNResultCallback callback){
        // Only the old WSP service is asked to reset; a false result is reported as
        // ERROR_DEVICE_TYPE.
        boolean isSucess = ScaleWspBleService.reset(appContext);
        if (isSucess) {
            callback.onResult(CheckStatus.OK.getCode(),CheckStatus.OK.getMsg());
        }else{
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(),CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 用户管理秤切换用户
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        // Needs a current device. The user goes through the same gender and algorithm steps as
        // connectUserScaleDevice and is then sent to the VA manager only; eight-electrode devices
        // use algorithm 7.
        if (currentDevice == null) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser,currentDevice.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG,"switchUserScaleUser--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        int pattern = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());

        if (pattern == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (pattern == 0  || pattern == 10) {
            pattern = currentDevice.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            pattern = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "切换到用户 " + qnUser);
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConstants.fmf);

        QNLogUtils.logAndWrite(TAG,"switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());

        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), pattern));
        QNLogUtils.logAndWrite(TAG,"switchUserScaleUser--使用算法:" + pattern+", 转化后的用户管理秤算法："+bleUser.getAlgorithm());
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        // A false return from the VA manager is reported as ERROR_DEVICE_TYPE; success does not
        // update lastStatus.
        boolean result = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);
        if (result) {
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 用户管理秤删除注册用户
     */
    public void deleteScaleUsers(List<Integer> index, QNResultCallback callback) {
        // Routes by the current device's scale category: 128, 129 and 134 → VA manager, 131 → old
        // WSP service, 132 → new WSP service. No device, another category or a false result all
        // report ERROR_DEVICE_TYPE.
        boolean result = false;
        if (currentDevice != null) {
            switch (currentDevice.getScaleCategory()) {
                case 128:
                case 129:
                case 134:
                    result =  ScaleVAManagerService.getInstance(appContext).deleteUser(index);
                    break;
                case 131:
                    result =  ScaleWspBleService.deleteUser(appContext, index);
                    break;
                case 132:
                    result =  ScaleNewWspService.deleteUser(appContext, index);
                    break;
                default:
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
     * 更新秤的识别人用的体重
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // Needs both a current user and a current device. VA, old WSP and new WSP scales are tried
        // in that order; any other device keeps result false.
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return ;
        }
        boolean result = false;
        if (currentDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(appContext).identifyWeight(weight);
        } else if (currentDevice.isOldWspScale()) {
            result =  ScaleWspBleService.identifyWeight(appContext, weight);
        } else if (currentDevice.isNewWspScale()) {
            result =  ScaleNewWspService.identifyWeight(appContext, weight);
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
     * 设置是否开启测量体脂
     * @param visitorMeasureFat
     * @param receiverMeasureFat
     * @param callback
     */
    public void setFatMeasurementSwitch(boolean visitorMeasureFat, boolean receiverMeasureFat, QNResultCallback callback){
        // VA and old WSP scales handle the switch; for any other device result stays false and
        // ERROR_DEVICE_TYPE is reported.
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return ;
        }
        boolean result = false;
        if (currentDevice.isVaScale()) {
            result = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(visitorMeasureFat,receiverMeasureFat);
        } else if (currentDevice.isOldWspScale()) {
            result =  ScaleWspBleService.setFatMeasurementSwitch(appContext, visitorMeasureFat,receiverMeasureFat);
        } else {
            currentDevice.isNewWspScale();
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
     * 设置广播设备是否忽略广播类型
     *
     * @param ignore
     */
    public void setIgnoreAdvertise(boolean ignore) {
        // Forwards the flag to the static BleUtils setting, without an init check.
        BleUtils.setIgnoreAdvertise(ignore);
    }

    /**
     * 读取已授权的设备型号列表
     *
     * @param callback
     * @return
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Builds a new map on each call: the key update_time_stamp plus each internal model name
        // mapped to its model name. When two entries share an internal name, the later one wins.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        Map<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("update_time_stamp", String.valueOf(SdkConstants.updateTimeStamp));
        for (int i = 0; i < SdkConstants.models.size(); i++) {
            FileData.ModelsBean iter = (FileData.ModelsBean) SdkConstants.models.get(i);
            stringStringHashMap.put(iter.getInternalModel(), iter.getModel());
        }

        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return stringStringHashMap;
    }

    public void connectRulerDevice(@NonNull QNBleRulerDevice bleDevice, @NonNull QNResultCallback callback) {
        // No init or Bluetooth check here; setBleRulerListener must have been called first. The
        // ruler is stored on rulerReceiver, which is how disconnectMac later recognises its MAC.
        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite(TAG,"connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        rulerReceiver.setDevice(bleDevice);
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(bleDevice.getMac());
        tapeUser.setInternalModel(bleDevice.getModeId());
        tapeUser.setBluetoothName(bleDevice.getBluetoothName());
        // The tape service is started with the ruler's MAC, model id and Bluetooth name; OK only
        // means the service was started.
        TapeBleService.start(appContext, tapeUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG,"connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice bleDevice, @NonNull QNResultCallback callback) {
        // Goes through the MAC-based disconnectDevice, so it fails before init, and the MAC is
        // matched through rulerReceiver's device.
        disconnectDevice(bleDevice.getMac(), callback);
    }
}
