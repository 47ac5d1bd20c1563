/*
 * Serves as the single entry point of a BLE scale SDK: it authorises the host app from an
 * encrypted init file, then scans, builds device and user objects and starts connection services.
 * Init paths decrypt the file, match its app id and package list against the app, may refresh it
 * from a server on a background task, and end in checkPackageName, the only place that sets
 * sdkInitializated true. Calls such as startBleDeviceDiscovery, connectDevice and buildUser refuse
 * to work until that flag is set, record a CheckStatus in the static lastStatus and report it
 * through their QNResultCallback. Events arrive through LocalBroadcastManager receivers, so
 * setDataListener must precede connecting and setBleDeviceDiscoveryListener must precede scanning.
 */
package com.qn.device.out;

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
import com.qn.device.manager.ConfigManager;
import com.qn.device.manager.UnitConverter;
import com.qn.device.model.FileData;
import com.qn.device.receiver.BluetoothStateReceiver;
import com.qn.device.receiver.ConnectionStateReceiver;
import com.qn.device.receiver.DiscoveryReceiver;
import com.qn.device.utils.AlgorithmUtils;
import com.qn.device.utils.AppInfoHolder;
import com.qn.device.utils.AppInfoRequester;
import com.qn.device.utils.CoordinateUtils;
import com.qn.device.utils.DateUtils;
import com.qn.device.utils.FileDataParser;
import com.qn.device.utils.FileUtils;
import com.qn.device.utils.ScanResultValidator;
import com.qn.device.utils.SdkCache;
import com.qn.device.utils.WeakAsyncTask;
import com.qn.device.utils.WeightConverter;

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
 * Holds SDK state for the whole process through the one instance that getInstance creates.
 * lastStatus and sdkInitializated are static, so every method reads and writes the same two
 * values. The other fields belong to the instance, which keeps only the application context.
 */
public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdk-2.3.8";
    /**
     * Last result of any check. It starts as ERROR_NOT_INIT_SDK and is overwritten by the checks
     * throughout this class. stopBleDeviceDiscovery, and setNotificationInfo before init, report
     * it without setting it first. They therefore pass on whatever the previous call left, for
     * example ERROR_BLUETOOTH_CLOSED from a failed scan start.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Allowed package names that decodeFileData splits out of the init file, cleared on each such
     * decode. verifyAppId skips the package check entirely when the list is empty. The offline
     * string initSdk never touches it, so on that path it keeps whatever an earlier decode left,
     * or stays empty.
     */
    private List<String> tempAllowedPackages = new ArrayList<>();
    /**
     * Scan id handed to BleScanService.startScan on every discovery start.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private String appId;
    private Context context;
    /**
     * Used only for delayed work: disconnectByMac posts its final callback on it, and
     * DiscoveryReceiver is given it. Its handleMessage ignores messages. Posted Runnables still
     * run, because Handler runs a message's callback instead of calling handleMessage.
     */
    private WeakContextHandler handler;
    /**
     * Device of the latest connectDevice, connectWspDevice or buildProtocolHandler call. Only the
     * delayed runnable in disconnectByMac clears it. Until then, disconnect matching,
     * stopBleDeviceDiscovery and newly built data receivers all see the last device.
     */
    private QNBleDevice currentDevice;
    /**
     * User paired with currentDevice. The same three calls set it, and setDataListener passes it
     * to the receivers it creates.
     */
    private QNUser currentUser;
    /**
     * Set only by a non-null setBleDeviceDiscoveryListener call. A null call drops
     * discoveryReceiver but leaves this field, which is why startBleDeviceDiscovery tests both.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    private DiscoveryReceiver discoveryReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private SdkCache sdkCache;
    /**
     * Static gate for the discovery, connection and build calls. verifyAppId resets it to false on
     * entry, and checkPackageName sets it true only when lastStatus is OK. A failed re-init
     * therefore switches off an SDK that was working.
     */
    static boolean sdkInitializated;
    /**
     * Created on the first registerConnectionReceivers call and reused afterwards, so a connection
     * listener set on it survives a later initSdk.
     */
    private ConnectionStateReceiver connectionReceiver;
    /**
     * Created by setDataListener. While it is null, connectDevice, connectWspDevice and
     * buildProtocolHandler fail with ERROR_MISS_DATA_LISTENER.
     */
    private ScaleDataReceiver dataReceiver;
    /**
     * MACs already registered as Wi-Fi BLE devices. registerWiFiBleDevice answers OK at once for a
     * MAC in this list, and it hands the list to RegisterDeviceTask.
     */
    private List<String> registedLocalMacList = new ArrayList<>();
    /**
     * Callback of the init task running in the background. It is set just before the task starts
     * and cleared in the task's onPostExecute.
     */
    private QNResultCallback lastCallBack;
    /**
     * Receives the system adapter STATE_CHANGED broadcast. setBleStateListener can drop it and
     * later create it again.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Title and content stored by setNotificationInfo once the SDK is initialised; they are empty
     * strings until then.
     */
    private String notifyTitle = "";
    private String notifyContent = "";
    /**
     * Wi-Fi data built by the latest connectWspDevice call that carried a Wi-Fi config; calls
     * without one leave it unchanged.
     */
    private WSPWiFIInfo wspwiFIInfo;

    /**
     * Keeps only the application context, so the singleton cannot hold an Activity alive. A fresh
     * default QNConfig is installed into ConfigManager here. This happens once per process,
     * because the constructor runs only through SingletonHolder.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();

        handler = new WeakContextHandler(context.getApplicationContext());
        sdkCache = SdkCache.getInstance(context.getApplicationContext());
        QNConfig qnConfig = new QNConfig();
        ConfigManager.getInstance().setConfig(qnConfig);
    }

    /**
     * The context of the first call creates the instance; later calls ignore their context and
     * return the same object.
     */
    public static QNBleApi getInstance(Context context) {
        SingletonHolder.initInstance(context.getApplicationContext());
        return SingletonHolder.instance;
    }

    /**
     * The instance is built on the first initInstance call, not when the class loads. The lint
     * suppression covers the static field that holds a Context through QNBleApi.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {

        private static QNBleApi instance;

        private static void initInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Runs at the end of initSdk, so a repeated init unregisters the existing receivers before
     * registering them again and registrations do not stack. The same receiver objects are kept,
     * which preserves listeners already set on them. Connection events arrive as local broadcasts.
     * The adapter state change is a system broadcast, so it goes through context.registerReceiver
     * instead.
     */
    private void registerConnectionReceivers() {
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        } else {
            connectionReceiver = new ConnectionStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, intentFilter);

        if (bluetoothStateReceiver != null) {
            context.unregisterReceiver(bluetoothStateReceiver);
        } else {
            bluetoothStateReceiver = new BluetoothStateReceiver();
        }
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(bluetoothStateReceiver, intentFilter2);
    }

    /**
     * Called by setDataListener right after it creates dataReceiver. It covers connection state
     * plus the weight, real-time, stored and battery data actions.
     */
    private void registerDataReceivers() {
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter2.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter2.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter2.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter2.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter2);
    }

    /**
     * Called by setDataListener right after it creates scaleEventReceiver. It covers connection
     * state and the user register, delete, visit, sync and bow location and SN actions.
     */
    private void registerEventReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, intentFilter);
    }

    /**
     * Checks run in this order: callback, app id, file path, BLE support. A null callback returns
     * without any result or status change. On success the file is read and decoded inside
     * InitTask, so the callback hears the outcome later from that background work, not before this
     * method returns.
     */
    public void initSdk(@NonNull String appID, @NonNull String firstDataFilePath, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appID == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored before the task starts, because decodeFileData compares the decrypted app id with
        // this field.
        this.appId = appID;

        try {
            // Set before execute because doInBackground reads it. If it is null there, the task
            // does nothing and no result is ever reported.
            this.lastCallBack = qnResultCallback;
            new InitTask(this).execute(firstDataFilePath);
        } catch (Exception exception) {
            exception.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + exception.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs as soon as the task is queued, before the file has been checked, and also after the
        // task failed to start.
        registerConnectionReceivers();
    }

    /**
     * Reads the init file, strips newlines and outer whitespace, and passes the text to
     * decodeFileData. isNetWork is true when the file is the one requestDeviceInfo wrote from a
     * server reply; the first pass from initSdk uses false. A file that fails
     * FileUtils.isValidFile, or text that ends up empty, reports ERROR_FIRST_DATA_FILE_URI.
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean isNetWork, QNResultCallback qnResultCallback) {
        if (!FileUtils.isValidFile(context, firstDataFilePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        String data = FileUtils.readFile(context, firstDataFilePath);
        // The regex removes every newline character, then trim drops outer whitespace: "AB12\nCD34
        // \n" becomes "AB12CD34".
        data = data.replaceAll("\\n", "");
        data = data.trim();

        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + data + "；isLocal：" + isNetWork);
        if (data == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Text made only of whitespace and newlines is empty at this point and fails the same way
        // as an invalid path.
        if (data.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;

        }
        decodeFileData(data, isNetWork, qnResultCallback);
    }

    /**
     * Moves loading off the calling thread; WeakAsyncTask passes the QNBleApi into each step.
     * decodeFileData can call requestDeviceInfo, so the server request also runs inside this
     * background step.
     */
    private static class InitTask extends WeakAsyncTask<String, Integer, Void, QNBleApi> {

        public InitTask(QNBleApi activty) {
            super(activty);
        }

        @Override
        protected void onPreExecute(QNBleApi api) {

        }

        /**
         * Skips all work when the path is empty or the callback is no longer set; nothing is
         * reported in that case.
         */
        @Override
        protected Void doInBackground(QNBleApi bleAPi, String... params) {
            if (TextUtils.isEmpty(params[0]) || null == bleAPi.lastCallBack) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }
            // 开始初始化
            bleAPi.loadFirstDataFile(params[0], false, bleAPi.lastCallBack);
            return null;
        }

        /**
         * Drops the callback once the background step has finished, so the singleton no longer
         * holds it.
         */
        @Override
        protected void onPostExecute(QNBleApi bleAPi, Void aVoid) {
            // 清除回调
            bleAPi.lastCallBack = null;
        }
    }

    /**
     * Holds the context weakly. handleMessage only checks that the context is still alive and does
     * nothing else, so the handler serves only for posted Runnables.
     */
    private static class WeakContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public WeakContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }

    public void initSdk(@NonNull String appId, @NonNull URI firstDataUri, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;

        try {
            File file = new File(firstDataUri);
            String dataPath = file.getAbsolutePath();
            this.lastCallBack = qnResultCallback;
            new InitTask(this).execute(dataPath);

        } catch (Exception exception) {
            exception.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + exception.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;

            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * 离线初始化
     *
     * @param appID            appID
     * @param encryptedData    加密数据
     * @param qnResultCallback 回调结果
     */
    public void initSdk(String appID, String encryptedData, boolean isNetWork, QNResultCallback qnResultCallback) {
        // Offline overload: decrypts the supplied text on the calling thread, with no file and no
        // server request, so the callback fires before this returns. It validates app id and
        // package names as decodeFileData does, but does not refill tempAllowedPackages. Receivers
        // are registered only after the decoded data has passed the app id and package checks
        // here.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appID == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(encryptedData)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appID;
        this.lastCallBack = qnResultCallback;

        // Same cleanup as loadFirstDataFile, so text pasted with line breaks decrypts the same way
        // as file content.
        String firstDataText = encryptedData;
        firstDataText = firstDataText.replaceAll("\\n", "");
        firstDataText = firstDataText.trim();
        String data = EncryptUtils.decrypt(firstDataText);
        QNLogUtils.log(TAG, "decodeFileData：" + data);

        FileData fileData = FileDataParser.parse(data);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + data);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Compared without regard to case; verifyAppId later compares appId exactly with
        // AppInfoHolder.appId.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) { // 没有通过验证
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An empty package list allows any app. Otherwise this is a substring test on the raw
        // comma-separated text. Package com.example.app passes for "com.example.app,com.other" and
        // also for "com.example.application".
        if (!TextUtils.isEmpty(fileData.getPackageNames())) {
            if (!fileData.getPackageNames().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // Updated before checkPackageName, because verifyAppId reads AppInfoHolder.appId.
        AppInfoHolder.update(fileData);

        // The callback is answered inside checkPackageName, before the receivers are registered
        // below.
        checkPackageName(qnResultCallback);
        registerConnectionReceivers();
    }

    /**
     * Decrypts and parses the init text, validates app id and packages, updates AppInfoHolder and
     * tempAllowedPackages, and finishes in checkPackageName. With checkType 0 on a first, local
     * pass it also asks the server for a fresh file. That file comes back through here with
     * isNetWork true.
     */
    private void decodeFileData(String firstDataText, boolean isNetWork, QNResultCallback qnResultCallback) {
        String data = EncryptUtils.decrypt(firstDataText);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + data);

        FileData fileData = FileDataParser.parse(data);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + data);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);

        // A server-fetched file never replaces newer or foreign data. With AppInfoHolder.version 5
        // and a file version of 3, or with a different app id, the check runs on the data already
        // held and this file is ignored.
        if (isNetWork) {
            // 已有数据版本更高或appId不一致时，不做更新
            if (AppInfoHolder.version > fileData.getVersion() || !AppInfoHolder.appId.equals(fileData.getAppId())) {
                checkPackageName(qnResultCallback);
                return;
            }
        }

        // Matches the decrypted app id against the one passed to initSdk, ignoring case.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) { // 没有通过验证
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNames())) {
            if (!fileData.getPackageNames().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        AppInfoHolder.update(fileData);

        // Only checkType 0 triggers the online request below.
        boolean requestInfo = fileData.getCheckType() == 0;

        // Rebuilt on every decode that gets this far. split does not trim, so "a.b,c.d" gives
        // [a.b, c.d]. "a.b, c.d" keeps the leading space in " c.d", and that entry never equals a
        // package name in verifyAppId.
        tempAllowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNames())) {
            tempAllowedPackages.addAll(Arrays.asList(fileData.getPackageNames().split(",")));
        }
        // isNetWork false marks the first pass. The second pass, which requestDeviceInfo starts
        // with isNetWork true, takes the else branch and cannot request again. On the online
        // branch checkPackageName answers the callback first, and the server pass may answer it
        // again, so the caller can receive two results.
        if (requestInfo && !isNetWork) {
            // 立即发起联网请求，检测配置文件合法性
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            checkPackageName(qnResultCallback);
            requestDeviceInfo(appId, qnResultCallback);
        } else {
            checkPackageName(qnResultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Turns the verifyAppId result into SDK state. On OK it installs a default ScanConfig and sets
     * sdkInitializated; otherwise the flag stays false. The callback, when present, receives
     * lastStatus either way.
     */
    private void checkPackageName(QNResultCallback qnResultCallback) {
        verifyAppId(appId);

        if (lastStatus.equals(CheckStatus.OK)) {

            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitializated = true;
            // 说明校验成功
            if (null != qnResultCallback) {
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");

        } else {
            sdkInitializated = false;
            if (null != qnResultCallback) {
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }

            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 请求设备信息
     */
    private void requestDeviceInfo(String appId, QNResultCallback qnResultCallback) {
        // A call within 30 minutes of the last accepted reply for this appId reuses the stored
        // file instead of the network; 1800000 ms is 30 × 60 × 1000. For a reply stored 1,200,000
        // ms ago, 1,200,000 < 1,800,000, so the file is reloaded. The stored time defaults to 0,
        // so the first call always requests.
        long lastTimeSend = sdkCache.getLong(appId, 0);
        if (System.currentTimeMillis() - lastTimeSend < 1800000L) { // 30分钟之内不重复发送请求
            // 从本地文件取数据
            loadFirstDataFile(FileUtils.getLocalFilePath(context), true, qnResultCallback);
            return;
        }

        try {
            // A blocking request. It runs on the InitTask background thread, because this method
            // is reached only from decodeFileData inside loadFirstDataFile.
            String lastResponse = AppInfoRequester.request(appId);
            String decodeMsg = EncryptUtils.decrypt(lastResponse);
            QNLogUtils.companyLog(TAG, "请求结果:", decodeMsg);

            JSONObject codeData = new JSONObject(decodeMsg);
            // getString throws JSONException when the reply has no code field. That sends the flow
            // to the catch and the local-file fallback.
            String code = codeData.getString("code");

            // Reply code 50000 ends the init with ERROR_INVALIDATE_APP_ID and touches neither the
            // stored time nor the file.
            if (code.equalsIgnoreCase("50000")) {// 无效的appid
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // Reply code 20001 is turned into an exception, so the catch falls back to the stored
            // file.
            if (code.equalsIgnoreCase("20001")) {// 同一个appid 请求次数超过阀值 访问失败
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The time is recorded only once the reply has passed both code checks, so a rejected
            // reply does not start the 30-minute window.
            sdkCache.putLong(appId, System.currentTimeMillis());

            // 写文件
            if (!FileUtils.writeLocalFile(context, lastResponse)) {
                // The encrypted reply is written as received; loadFirstDataFile decrypts it again
                // on the second pass.
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // 检测包名后 再继续下发和请求。
            loadFirstDataFile(FileUtils.getLocalFilePath(context), true, qnResultCallback);
        } catch (Exception e) {
            // Every failure above lands here, including network and JSON errors. Without a stored
            // file, the check runs on the data already decoded. With one, that file is decoded as
            // a network pass.
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());

            if (!FileUtils.hasLocalFile(context)) { // 没有初始化文件时，直接校验
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageName(qnResultCallback);
                return;
            }

            // 读取文件信息
            loadFirstDataFile(FileUtils.getLocalFilePath(context), true, qnResultCallback);

        }

    }

    /**
     * 验证appid 合法性
     */
    private void verifyAppId(String appId) {
        // Resets sdkInitializated before deciding, so a failed check never leaves it true. appId
        // must equal AppInfoHolder.appId exactly, including case. After that, the app package must
        // equal one entry of tempAllowedPackages, or the list must be empty.
        sdkInitializated = false;

        if (appId != null && appId.equals(AppInfoHolder.appId)) { // 验证通过
            if (tempAllowedPackages.isEmpty()) { // 允许不再检测包名
                lastStatus = CheckStatus.OK;
            } else {
                String packageName = context.getPackageName();
                boolean pass = false;
                // Each entry needs an exact match: com.example.app does not match com.example.App
                // or com.example.app.debug.
                for (String pn : tempAllowedPackages) {
                    if (pn.equals(packageName)) {
                        pass = true;
                        break;
                    }
                }
                if (pass) {
                    lastStatus = CheckStatus.OK;
                } else {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID; // appId不匹配
        }
    }

    /**
     * Checks in order: callback, init flag, discovery listener, Bluetooth availability. Found
     * devices are not returned here. BleScanService results reach discoveryReceiver as local
     * broadcasts, which is why a missing listener fails with ERROR_MISS_DISCOVERY_LISTENER.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitializated) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!this.checkBleAvailable(qnResultCallback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // notCheckGPS stays false when no config is set, which keeps the location checks on.
        boolean notCheckGPS = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (null != qnConfig) {
            notCheckGPS = qnConfig.isNotCheckGPS();

            // With enhanced broadcast switched on, advertising is started before the scan.
            if (qnConfig.isEnhanceBleBroadcast()) {  // 增强广播功能
                sendEnhancedBroadcast(qnConfig);
            }
        }

        // The three-argument startScan is used only when notCheckGPS is true; otherwise the
        // two-argument form is called.
        if (notCheckGPS) {
            BleScanService.startScan(context, SCAN_ID, notCheckGPS);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }

        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK means the scan service was asked to start. The actual start or failure arrives later
        // as action_start_scan or action_scan_fail on discoveryReceiver.
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

    }

    /**
     * 发送增强广播
     */
    private void sendEnhancedBroadcast(QNConfig qnConfig) {
        // Runs only on API 21 and later, where Android offers BLE advertising. Both callback
        // methods are empty, so an advertising failure is reported nowhere. The configured unit is
        // converted with UnitTransform.bleToBroadcast before it is advertised.
        if (Build.VERSION.SDK_INT >= 21) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            };
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(advertiseStatusCallback);
            advertiseManager.advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    private void stopEnhancedBroadcast() {
        // Uses the same API 21 gate as sendEnhancedBroadcast. The callback is built only because
        // QNAdvertiseManager.getInstance takes one.
        if (Build.VERSION.SDK_INT >= 21) {
            AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            };
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(advertiseStatusCallback);
            advertiseManager.stop(context);
        }
    }

    /**
     * Reports its own failure through the callback and returns false, so callers only need to
     * return. Order: BLE support, adapter switched on, then, unless notCheckGPS is set, location
     * permission. Location services switched off only produce a log line, and the check still
     * passes.
     */
    private boolean checkBleAvailable(@NonNull QNResultCallback qnResultCallback) {
        if (!BleUtils.isSupportBLE(context)) { // 手机不支持蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(context)) { // 没有开启蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        boolean notCheckGPS = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (null != qnConfig) {
            notCheckGPS = qnConfig.isNotCheckGPS();
        }
        if (!notCheckGPS) {
            // 检测定位权限
            boolean hasLocationPermission = BleUtils.hasLocationPermission(context);
            if (!hasLocationPermission) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }

            // 检测GPS 是否开启
            boolean gpsOk = BleUtils.isLocationOpen(context);
            if (!gpsOk) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * A null listener stops the running scan and unregisters the receiver but keeps
     * discoveryListener, so a later startBleDeviceDiscovery fails on the null receiver. Unregister
     * errors are printed and ignored.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener qnBleDeviceDiscoveryListener) {
        if (qnBleDeviceDiscoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // The old receiver is unregistered before the new one is built, so each scan event reaches
        // one listener. Unlike the null case, its scan is not stopped.
        if (discoveryReceiver != null) { // 销毁之前的监听
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = qnBleDeviceDiscoveryListener;
        // The receiver gets the handler and context along with the listener. The four actions
        // cover device found, scan start, scan stop and scan failure.
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, intentFilter);

        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * Needs no init. The callback gets lastStatus unchanged: after a scan that started fine it is
     * OK, but after a failed call it repeats that failure.
     */
    public void stopBleDeviceDiscovery(QNResultCallback qnResultCallback) {

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (null != qnConfig) {

            if (qnConfig.isEnhanceBleBroadcast()) {  // 增强广播功能
                stopEnhancedBroadcast();
            }
        }

        // For a set device of type 124, 121, 120 or 123, with a discovery listener set, onStopScan is
        // called and the callback answered, and the scan receiver is not stopped. Any other case
        // stops it.
        if (currentDevice != null) {
            if (null != discoveryListener && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (qnResultCallback != null) {
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                return;
            }
        }

        // Scanning is stopped through the receiver. With no receiver, nothing is stopped and the
        // callback is still answered.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * Checks callback, init, device and MAC, substitutes a default user if none is given, requires
     * both data receivers, checks Bluetooth and converts the user. It then records device and
     * user, builds a BleScale with unit, algorithm and category, and starts one service chosen by
     * device type. OK means that service was started; connection progress arrives later through
     * the receivers.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitializated) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The default user is male, 170 in height, born 30 years before the current time, with no
        // shape, no goal and zero clothes weight, index and secret.
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser user2 = new QNUser();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -30);
            user = user2.init("123456789", 170, "male", c.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!this.checkBleAvailable(qnResultCallback)) {
            return;
        }

        // toBleUser returns null for a gender it cannot map, and that is reported as
        // ERROR_USER_GENDER.
        com.dravanex.scale.model.BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Stored before algorithm matching, so a later ERROR_USER_SHAPE_GOAL_TYPE still leaves
        // this device and user as current.
        currentDevice = device;
        currentUser = user;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // Without a config, unit code 0 is converted. The result goes into the global
        // ScaleConfigManager before any service starts.
        int scaleUnit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // matchAlgorithm gives -1 when shape and goal have no algorithm. Results 0 and 10 are
        // replaced below by the device's default algorithm.
        int deviceAlgorithm = AlgorithmUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());

        if (deviceAlgorithm == -1) { //  没有对应的算法
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (deviceAlgorithm == 0 || deviceAlgorithm == 10) {  // 使用设备自带的算法
            deviceAlgorithm = device.getDefaultAlgorithm();
        }

        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + deviceAlgorithm);
        bleScale.setAlgorithm(deviceAlgorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // The category comes from type and flags, tested in this order. Type 120 gives 121 if
        // isBleBroadcastScale, else 120. A kitchen scale gives 124, Wi-Fi support gives 130, and
        // anything else gives 100. A type 140 device first gets 130 or 100 here, then 131 below.
        if (device.getDeviceType() == 120) { //  广播秤
            if (device.isBleBroadcastScale()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.isKitchenScale()) {
            bleScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }

        // Type 120 and kitchen scales go to ScaleBroadcastService; all others go through the BLE
        // services below. On this path the duration of the shared QNConfig is set to 0, so
        // getConfig shows that value afterwards.
        if (device.getDeviceType() == 120 || device.isKitchenScale()) {
            boolean notCheckGPS = false;
            QNConfig qnConfig2 = ConfigManager.getInstance().getConfig();
            if (null != qnConfig2) {
                notCheckGPS = qnConfig2.isNotCheckGPS();

                if (qnConfig2.isEnhanceBleBroadcast()) {  // 增强广播功能
                    sendEnhancedBroadcast(qnConfig2);
                }
                qnConfig2.setDuration(0);
            }

            ScaleBroadcastService.start(context, bleScale, bleUser, notCheckGPS);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else {
            // Type 140 goes through the WSP service in visitor mode with user sync on. Its
            // algorithm is converted from the athlete type and the matched algorithm.
            if (device.getDeviceType() == 140) {
                bleScale.setScaleCategory(131);
                bleScale.setResistanceDisrupt(true);

                bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), deviceAlgorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);
                ScaleWspBleService.start(context, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");

            } else if (device.isLafuScale()) {
                // For isLafuScale devices no service is started, only a log line is written, yet
                // the method still reports OK below.
                try {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception le) {
                    QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) { //  身高体重一体机
                // Type 160 uses HeightScaleBleService, which disconnectByMac stops for the same
                // type.
                HeightScaleBleService.start(context, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
            } else {
                ScaleBleService.start(context, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
            }
        }

        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type 140 device with WSP options: visitor, register or change mode, bow
     * coordinates, users to delete and Wi-Fi data. Validation happens in stages. The secret, index
     * and Wi-Fi checks fail after currentDevice, the receivers and the delete list have already
     * been updated. Those later failures report a CheckStatus without storing it in lastStatus.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback qnResultCallback) {

        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }

        // 1.判定初始化状态和设备
        if (!sdkInitializated) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (null == qnWspConfig) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Only type 140 is accepted. Any other device gets ERROR_DEVICE_TYPE, and lastStatus is
        // left as it was.
        if (device.getDeviceType() != 140) {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 2、判定是否合法
        if (!(qnWspConfig.isVisitor()) && qnWspConfig.isChange() && qnWspConfig.isRegist()) {

            // Outside visitor mode, isChange and isRegist cannot both be true; in visitor mode the
            // pair is not checked.
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        // 3.判定receiver
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 4.判定蓝牙是否可用
        if (!this.checkBleAvailable(qnResultCallback)) {
            return;
        }

        // 5、构件user
        QNUser qnUser = qnWspConfig.getCurUser();
        com.dravanex.scale.model.BleUser bleUser;
        if (null == qnUser) {
            bleUser = new com.dravanex.scale.model.BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);

            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");

        } else {
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (device.isSupportBow()) { // 支持bow

            // 经纬度
            String longitude = qnWspConfig.getLongitude();
            // Bow coordinates are optional: if either one is empty, both are ignored and only a
            // log line is written. Otherwise each must pass CoordinateUtils.isValid or the call
            // fails with ERROR_ILLEGAL_ARGUMENT. Valid values are reformatted in the config before
            // the BleScale copies them.
            String latitude = qnWspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) { // 为空不处理
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (!CoordinateUtils.isValid(longitude) || !CoordinateUtils.isValid(latitude)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                qnWspConfig.setLongitude(CoordinateUtils.format(longitude));
                qnWspConfig.setLatitude(CoordinateUtils.format(latitude));
            }
        }

        // 缓存发起连接时的数据
        currentDevice = device;
        // Cached before the mode and Wi-Fi checks below, so a connection rejected by those checks
        // still leaves this device and user as current.
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int scaleUnit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int deviceAlgorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());

        if (deviceAlgorithm == -1) { //  没有对应的算法
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (deviceAlgorithm == 0 || deviceAlgorithm == 10) {  // 使用设备自带的算法
            deviceAlgorithm = device.getDefaultAlgorithm();
        }

        bleScale.setAlgorithm(deviceAlgorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // WSP devices always get resistance disrupt switched on and category 131, whatever their
        // flags say.
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(131);

        // The WSP algorithm is derived from the athlete type and from the matched algorithm, after
        // 0 and 10 have been replaced by the device default.
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), deviceAlgorithm));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + deviceAlgorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        // 如果设置了删除用户列表，进行删除
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            // Each index becomes a VisitUser, and the list goes into the WspUserDeleteConfig
            // singleton. An empty list makes no call.
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer index : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        if (null != qnWspConfig.getCurUser()) {
            // A mode is chosen only when a current user is set. Visitor switches on visitor mode
            // and sync. Register sets the index to -1 and needs a secret from 1 to 9999. Otherwise
            // a non-visitor user needs an index from 1 to 8, and isChange adds a sync. So isRegist
            // with secret 0 gives ERROR_WSP_USER_SECRET, and a plain user with index 9 gives
            // ERROR_WSP_USER_INDEX.
            if (qnWspConfig.isVisitor()) {  // 访客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {  // 注册用户
                bleUser.setUserIndex(-1);

                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    qnResultCallback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }

            } else if (!bleUser.isVisitorMode()) {
                if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                    qnResultCallback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }

                if (qnWspConfig.isChange()) { // 修改身高等属性，index必填，进行同步操作
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // wifi配置信息
        if (null != qnWspConfig.getWifiConfig()) {

            // With a Wi-Fi config, the SSID, data URL, OTA URL and encryption must all be
            // non-empty. The encryption text must be exactly 16 characters, so a 15-character key
            // fails. The Wi-Fi password is not checked.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // A new WSPWiFIInfo is built on each such call and is also kept in the wspwiFIInfo
            // field.
            wspwiFIInfo = new WSPWiFIInfo();
            wspwiFIInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wspwiFIInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wspwiFIInfo.setServerUrl(qnWspConfig.getDataUrl());
            wspwiFIInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wspwiFIInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());

            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wspwiFIInfo);

            bleScale.setWspWiFIInfo(wspwiFIInfo);

        } else {
            // Without a Wi-Fi config the BleScale carries null, and wspwiFIInfo keeps its previous
            // value.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        ScaleWspBleService.start(context, bleScale, bleUser);
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Checks callback, init and device, then delegates by MAC; only the device's MAC is compared,
     * not the object.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitializated) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        this.disconnectByMac(device.getMac(), qnResultCallback);
    }

    private void disconnectByMac(String mac, QNResultCallback qnResultCallback) {
        // With nothing connected the call succeeds at once, and no service is stopped.
        if (currentDevice == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The MAC must equal the current one exactly, so a lowercase copy of an uppercase MAC is
        // rejected with ERROR_ILLEGAL_ARGUMENT.
        if (!mac.equals(currentDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // The service is chosen by type to match the connect paths. The fallback stops both
        // ScaleBleService and ScaleBroadcastService, because kitchen scales of other types were
        // started through the broadcast service.
        if (currentDevice.getDeviceType() == 120) {
            ScaleBroadcastService.stop(context);
        } else if (currentDevice.getDeviceType() == 140) {
            ScaleWspBleService.stop(context);
        } else if (currentDevice.getDeviceType() == 160) { //  身高秤
            HeightScaleBleService.stop(context);
        } else {
            ScaleBleService.stop(context);
            ScaleBroadcastService.stop(context);
        }

        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");

        // The handler was built without an explicit Looper, so this runs on the thread that first
        // called getInstance, 200 ms after the stop calls. Until then currentDevice still holds
        // the device and the callback has not fired. A device connected inside that window stays
        // set.
        final QNBleDevice disconnectingDevice = currentDevice;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice == disconnectingDevice) {
                    currentDevice = null;
                }
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 通过mac断开连接
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback qnResultCallback) {

        // Same checks as the device overload, with an empty-MAC test in place of the null-device
        // test.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitializated) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        this.disconnectByMac(mac, qnResultCallback);
    }

    /**
     * Needs BLE support and init. The listener goes onto the connectionReceiver that initSdk
     * created, together with currentDevice. A null listener is ignored, so this call cannot remove
     * an earlier listener.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener qnBleConnectionChangeListener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitializated) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (qnBleConnectionChangeListener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (null != connectionReceiver) {
            connectionReceiver.setConnectionListener(qnBleConnectionChangeListener);
            connectionReceiver.setDevice(currentDevice);
        }

    }

    /**
     * 设置蓝牙系统设备状态监听
     */
    public void setBleStateListener(QNBleStateListener qnBleStateListener) {

        // An unsupported or unauthorised state is reported to the listener at once, and nothing is
        // registered. The permission checked is android.permission.BLUETOOTH.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // A null listener unregisters the system Bluetooth state receiver and drops it. A later
        // non-null listener then registers a new receiver.
        if (qnBleStateListener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }

        // bluetoothStateReceiver is created by registerConnectionReceivers, or here again after a
        // null listener dropped it.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(bluetoothStateReceiver, intentFilter);
        }
        // Attaches the listener to the existing or newly made receiver, replacing any listener set
        // earlier.
        bluetoothStateReceiver.setStateListener(qnBleStateListener);

    }

    /**
     * Has no init check. Both receivers are rebuilt around currentDevice and currentUser and
     * registered again. This must run before connecting: the connect methods fail while either
     * receiver is null, and they update each receiver's device and user themselves.
     */
    public void setDataListener(QNScaleDataListener qnScaleDataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        // A null listener unregisters and drops both receivers, so later connect calls fail with
        // ERROR_MISS_DATA_LISTENER.
        if (qnScaleDataListener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }
            return;
        }

        // 数据监听
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        // Old receivers are unregistered before they are replaced, so events are not delivered to
        // both the old and the new ones.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
        }
        dataReceiver = new ScaleDataReceiver(currentDevice, currentUser, qnScaleDataListener);
        registerDataReceivers();

        // 事件监听
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, qnScaleDataListener);
        registerEventReceivers();

    }

    public QNConfig getConfig() {
        // Returns the shared config, so changes made on it apply to later scans and connections.
        // When ConfigManager has none, a new QNConfig is returned that is not stored there, and
        // changes to it have no effect.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    /**
     * 将重量转换为目标单位的文本
     *
     * @param weightForce  重量
     * @param scaleUnitApi 单位类型
     * @return 转换后的文本
     */
    public String convertWeightWithTargetUnit(double weightForce, int scaleUnitApi) {
        // The API unit code is mapped with UnitConverter.toScaleUnit before WeightConverter
        // formats the text.
        return WeightConverter.convert(weightForce, UnitConverter.toScaleUnit(scaleUnitApi));
    }

    /**
     * The shorter overloads fill in athlete type 0, no shape, no goal, clothes weight 0, index 0,
     * secret 0 and no indicate config, then reach the full version.
     */
    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback qnResultCallback) {
        return this.buildUser(uID, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback qnResultCallback) {
        return this.buildUser(uID, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback qnResultCallback) {
        return this.buildUser(uID, height, gender, birthDay, 0, userShape, userGoal, 0, 0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback qnResultCallback) {
        return this.buildUser(uID, height, gender, birthDay, athleteType, userShape, userGoal, 0, 0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeightFactor, @NonNull QNResultCallback qnResultCallback) {
        return this.buildUser(uID, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeightFactor, 0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeightFactor, int index, int secret, @NonNull QNResultCallback qnResultCallback) {
        return this.buildUser(uID, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeightFactor, index, secret, null, qnResultCallback);
    }

    /**
     * 构建用户对象
     *
     * @param uID                 用户id
     * @param height              身高
     * @param gender              性别：male,female
     * @param birthDay            生日
     * @param athleteType         运动员模式：0 普通模式，1 运动员模式
     * @param userShape           用户体型
     * @param userGoal            用户目标
     * @param clothesWeightFactor 衣服重量，不能小于0
     * @param index               wsp的用户index信息
     * @param secret              wsp的用户secret信息
     * @return 构建的用户，失败时为null
     */
    public QNUser buildUser(@NonNull String uID, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeightFactor, int index, int secret, QNIndicateConfig qnIndicateConfig, @NonNull QNResultCallback qnResultCallback) {

        // Checks in order: callback, init, shape, goal, gender, uID, birthday, age, athlete type,
        // shape and goal algorithm, clothes weight, index, secret; the first failure returns null.
        // Gender must be exactly "male" or "female", so "Male" fails. Height is not checked.
        // Success reports OK without storing it in lastStatus.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        if (!sdkInitializated) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (uID == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (birthDay == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A birthday in the future gives a negative age and ERROR_USER_BIRTHDAY.
        if (DateUtils.getAge(birthDay) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (AlgorithmUtils.matchAlgorithm(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (clothesWeightFactor < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeightFactor);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Here index and secret only need to be 0 or more; connectWspDevice later enforces 1 to 8
        // and 1 to 9999.
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser().init(uID, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeightFactor, index, secret, qnIndicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);

        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return qnUser;
    }

    /**
     * 通过广播数据构建设备
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {

        // Returns null after reporting a failure. A successful build returns the device without
        // calling the callback.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }

        if (!sdkInitializated) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleDevice qnBleDevice = new QNBleDevice();
        // buildFromScan returns null when the scan record cannot be turned into a device.
        QNBleDevice qnBleDevice1 = qnBleDevice.buildFromScan(device, rssi, scanRecord);

        if (qnBleDevice1 == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        return qnBleDevice1;
    }

    /**
     * 通过modeId构建设备
     */
    public QNBleDevice buildFlutterDevice(String modeId, String mac) {
        // Has no init or argument check; the device is built only from modeId and MAC.
        QNBleDevice qnBleDevice = new QNBleDevice();
        return qnBleDevice.buildFromModeId(modeId, mac);
    }

    /**
     * Has no callback null check. It parses the raw scan record into a ScanResult, which must pass
     * ScaleBleUtils.isQNScale and ScanResultValidator. It then accepts scale types 120 and 121;
     * any other valid type gives ERROR_DEVICE_TYPE.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        if (!sdkInitializated) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }

        ScanRecord resultRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, resultRecord, rssi);

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanResultValidator.isValid(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleType == 121 || scaleType == 120) {
            QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
            broadcastDevice.buildData(context, scanResult);

            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return broadcastDevice;
        }
        QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        return null;
    }

    /**
     * Same flow as buildBroadcastDevice, but only scale type 123 is accepted.
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        if (!sdkInitializated) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord resultRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, resultRecord, rssi);

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanResultValidator.isValid(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleType == 123) {
            QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult);

            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return kitchenDevice;
        }

        QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * 注册双模秤的蓝牙对象
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback qnResultCallback) {

        // Has no init check. Type 140 is refused first, then only type 100 with Wi-Fi support
        // continues. A MAC already in registedLocalMacList answers OK at once. Otherwise
        // RegisterDeviceTask is started with appId, MAC and modeId and is handed the callback.
        if (bleDevice.getDeviceType() == 140) {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (bleDevice.getDeviceType() == 100 && bleDevice.isSupportWifi()) {

            // 已经注册过了
            if (registedLocalMacList.size() > 0 && registedLocalMacList.contains(bleDevice.getMac())) {
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            try {
                RegisterDeviceTask getDeviceInfoTask = new RegisterDeviceTask(this, qnResultCallback, registedLocalMacList);
                getDeviceInfoTask.execute(appId, bleDevice.getMac(), bleDevice.getModeId());

            } catch (Exception exception) {
                exception.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + exception.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }

        } else {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 蓝牙连接秤，并设置秤wifi信息
     */
    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser user, QNWiFiConfig qnWiFiConfig, QNResultCallback qnResultCallback) {
        // Has no init or null check on the device. paramError is true only when both the password
        // and SSID checks pass, and only then does the call connect. The Wi-Fi config is put on
        // connectionReceiver before connectDevice runs, and connectDevice can still fail its own
        // checks afterwards.
        if (bleDevice.getDeviceType() == 140) {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (!bleDevice.isSupportWifi()) {
            qnResultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 检测ssid和密码
        boolean paramError = qnWiFiConfig.checkPWDVail() && qnWiFiConfig.checkSSIDVail();
        if (paramError) {

            // connectionReceiver exists only once an initSdk call has reached
            // registerConnectionReceivers, so its absence is reported as not initialised.
            if (connectionReceiver == null) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--还未初始化就调用了此方法");
                return;
            }
            connectionReceiver.setWiFiConfig(qnWiFiConfig);
            this.connectDevice(bleDevice, user, qnResultCallback);

        } else {
            qnResultCallback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
        }
    }

    public void setLogListener(final QNLogListener qnLogListener) {
        // The wrapper is installed even for a null listener, in which case external logs are
        // dropped. maxFileSave gives the log manager the value 1.
        QNExternalLogListener innerListener = new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (null != qnLogListener) {
                    qnLogListener.onLog(log);
                }
            }
        };
        QNExternalLogManager.getInstance().setQnExternalLogListener(innerListener);
    }

    /**
     * Runs the connectDevice checks and setup without starting a service. It records device and
     * user, sets the scale unit, picks the algorithm and builds a BleScale with category 130 or
     * 100, then hands it to a new QNBleProtocolHandler. Unlike connectDevice, a null user fails
     * here, and connectionReceiver is not given the device.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback qnResultCallback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!sdkInitializated) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        com.dravanex.scale.model.BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Stored before the algorithm check, so a shape and goal failure still leaves them as
        // current.
        currentDevice = device;
        currentUser = user;

        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int scaleUnit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int deviceAlgorithm = AlgorithmUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());

        if (deviceAlgorithm == -1) { //  没有对应的算法
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (deviceAlgorithm == 0 || deviceAlgorithm == 10) {  // 使用设备自带的算法
            deviceAlgorithm = device.getDefaultAlgorithm();
        }

        bleScale.setAlgorithm(deviceAlgorithm);
        bleScale.setMac(device.getMac());
        if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());

        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, context);
    }

    /**
     * 通知栏信息设置
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback QNResultCallback) {

        // Before init, the callback receives the current lastStatus and nothing is stored. After
        // init, title and content are kept and OK is reported.
        if (QNResultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }

        if (!sdkInitializated) {
            QNResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        this.notifyTitle = title;
        this.notifyContent = content;

        lastStatus = CheckStatus.OK;
        QNResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 生成秤的存储数据
     *
     * @param user            用户
     * @param modeId          秤设备的modeId
     * @param weight          秤对应的体重数据
     * @param resistance50    50阻抗
     * @param resistance500   500阻抗
     * @param heartRate       心率
     * @param dataJson        服务器加密存储结果
     * @param qnMeasureTimeMs 测量时间
     * @return 校验通过时的测量数据，否则为null
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance50, int resistance500, int heartRate, String dataJson, Date qnMeasureTimeMs) {

        // Rebuilds scale data from caller values checked against an encrypted server record. The
        // record is decrypted and parsed as JSON. Weight, measure time, model id, heart rate and
        // both resistances must agree with the arguments; any mismatch or parse error returns
        // null. The two resistances are then recombined before QNScaleStoreData produces the
        // result.
        QNScaleStoreData qnScaleStoreData = new QNScaleStoreData();
        String dataJson2 = EncryptUtils.decrypt(dataJson);
        QNLogUtils.error("dataJson=", dataJson2);

        // A record that does not decrypt stops here with null.
        if (null == dataJson2) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String mac = "";
        try {
            JSONObject jsonObject = new JSONObject(dataJson2);
            String uHmac = jsonObject.getString("model_id");
            // mac is optional and defaults to an empty string. The other fields are required, and
            // a missing one throws JSONException.
            mac = jsonObject.optString("mac");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTimemMs = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            int hheartRate = jsonObject.getInt("heart_rate");

            // The doubles are compared exactly: 60.5 against a stored 60.50 passes, and 60.5
            // against 60.49 fails.
            if (hWeight.doubleValue() != weight) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            // The expected time defaults to whole seconds since the epoch, so 1,234,567 ms gives
            // "1234". When the record stores a string, the local time formatted as yyyy-MM-dd
            // HH:mm:ss is compared instead. Both sides are compared as text, ignoring case.
            String measureTimeMsStr = String.valueOf(qnMeasureTimeMs.getTime() / 1000);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (hMeasureTimemMs instanceof String) {
                measureTimeMsStr = simpleDateFormat.format(qnMeasureTimeMs);
            }
            if (!String.valueOf(hMeasureTimemMs).equalsIgnoreCase(measureTimeMsStr)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measureTimeMsStr + ",hMeaureTime=" + hMeasureTimemMs);
                return null;
            }

            // The stored model id must be non-empty and equal modeId exactly.
            if (TextUtils.isEmpty(uHmac) || !(uHmac).equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modeId不一致,hModel_id=" + uHmac + "modeId： " + modeId);
                return null;
            }

            if (hheartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hheartRate);
                return null;
            }
            // For int values, a difference of at most 0.5 means equality, so both resistances must
            // match exactly.
            if (!(Math.abs(resistance50 - hResistance50) <= 0.5) || !(Math.abs(resistance500 - hResistance500) <= 0.5)) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        // The device is rebuilt from modeId and the record's MAC, which may be empty.
        QNBleDevice qnBleDevice = new QNBleDevice().buildFromModeId(modeId, mac);

        qnScaleStoreData.setUser(user);
        qnScaleStoreData.setWeight(weight);  // 体重
        // The arguments are recombined. The value stored as resistance50 is resistance500 × 3 −
        // resistance50 × 1.5, rounded half up. With 500 and 400 that is 1200 − 750 = 450. With 501
        // and 400 it is 448.5, which rounds to 449.
        int sResistance = new BigDecimal(String.valueOf(resistance500 * 3 - resistance50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        qnScaleStoreData.setResistance50(sResistance);
        // The value stored as resistance500 is resistance50 × 1.5 − resistance500, rounded half
        // up: 750 − 400 = 350 for 500 and 400, and 351.5 → 352 for 501 and 400. The BigDecimal is
        // built from the double's text, so 448.5 and 351.5 round as written.
        int oResistance = new BigDecimal(String.valueOf(resistance50 * 1.5 - resistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        qnScaleStoreData.setResistance500(oResistance);
        qnScaleStoreData.setHeartRate(heartRate);
        qnScaleStoreData.attachDevice(qnBleDevice);

        return qnScaleStoreData.generateScaleData();
    }

    /**
     * Returns an ordinal of QNBLEState, so callers depend on the enum order. Checks run in order:
     * support, permission, enabled, then STATE_OFF. The turning-on and turning-off states fall
     * through to Unknown.
     */
    public int getCurSystemBleState() {

        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // isEnabled is true only in STATE_ON, which is why it is tested before the off check.
        if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        }

        if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }

}
