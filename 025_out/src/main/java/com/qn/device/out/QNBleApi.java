/*
 * Turns an app's calls into scale SDK work: initialisation, scanning, and connecting to body,
 * kitchen, broadcast, height and Wi-Fi dual-mode scales, plus listener registration and a few
 * helper builders. Initialisation reads an encrypted config file, a config string or a cached
 * server copy, checks the app id and the package name, and then sets the static sdkInitialized
 * flag that scanning, connecting, disconnecting and user building check first. Each connect call
 * turns the public device and user into BleScale and BleUser objects and starts the matching scale
 * service. Local-broadcast receivers turn the service broadcasts into listener callbacks, so the
 * listener setters must run before a connect. Every result goes to a QNResultCallback, and most
 * results are also kept in the static lastStatus.
 */
package com.qn.device.out;

import scale.sdk.core.config.ConfigManager;
import scale.sdk.core.config.UnitConverter;
import scale.sdk.core.receiver.BluetoothStateReceiver;
import scale.sdk.core.receiver.ConnectionReceiver;
import scale.sdk.core.receiver.DiscoveryReceiver;
import scale.sdk.core.util.AlgorithmMatcher;
import scale.sdk.core.util.AsyncTaskBase;
import scale.sdk.core.util.CoordinateUtils;
import scale.sdk.core.util.DateUtils;
import scale.sdk.core.util.FileDataParser;
import scale.sdk.core.util.InitFileHelper;
import scale.sdk.core.util.PreferenceStore;
import scale.sdk.core.util.ScanResultChecker;
import scale.sdk.core.util.SdkConfig;
import scale.sdk.core.util.ServerRequester;
import scale.sdk.core.util.WeightUtils;

import android.Manifest;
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
 * Main entry class
 */
public class QNBleApi implements QNUnit {
    /**
     * Scan identifier passed to BleScanService.startScan. Both scan starts in
     * startBleDeviceDiscovery use it, so any code that stops or filters this SDK's scans must use
     * the same id.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Static flag set by verifyPackageName and cleared at the start of every verifyAppId. It is
     * true only while the last app-id and package check passed. Because verifyAppId clears it
     * first, a failed recheck during a later init turns off an SDK that had been working.
     */
    static boolean sdkInitialized;
    /**
     * Last status recorded by most methods. It starts as ERROR_NOT_INIT_SDK, so
     * setNotificationInfo called before any init reports that code. stopBleDeviceDiscovery reports
     * this value instead of a fresh OK, so its result depends on the previous call.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /*scale data listener*/
    private ScaleDataReceiver dataReceiver;
    /**
     * Package names that decodeFileData splits on commas from the file's package list. verifyAppId
     * accepts any package when the list is empty. Otherwise the running package must equal one
     * entry exactly.
     */
    private List<String> packageNames = new ArrayList<>();
    private Context context;
    /**
     * Handler that runs the 200 ms delayed completion of disconnectByMac and that is handed to
     * every DiscoveryReceiver. It is created in the constructor, so it is tied to the thread that
     * first calls getInstance.
     */
    private ContextHandler handler;
    private PreferenceStore preferences;
    /**
     * App id saved by initSdk. decodeFileData compares it to the file's id without regard to case,
     * and verifyAppId compares it exactly to SdkConfig.appId. It also keys the stored fetch
     * timestamp and is sent with Wi-Fi device registration.
     */
    private String appId;
    /**
     * Kitchen device set by connectBleKitchenDevice. disconnectByMac checks it before the
     * body-scale device, so a mac that matches it ends the kitchen connection only.
     */
    private QNBleKitchenDevice connectedKitchenDevice;
    /*connection listener*/
    private ConnectionReceiver connectionReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private ScaleEventReceiver scaleReceiver;
    /**
     * Device from the latest connectDevice, connectWspDevice or buildProtocolHandler. Disconnects
     * and stopBleDeviceDiscovery read it, and receivers created later start with it so their
     * broadcasts are credited to this device.
     */
    private QNBleDevice connectedDevice;
    private DiscoveryReceiver discoveryReceiver;
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Macs shared with RegisterWiFiTask. registerWiFiBleDevice reports OK at once, without a
     * request, for any mac already in the list.
     */
    private List<String> registeredMacs = new ArrayList<>();
    private String notificationTitle = "";
    private String notificationBody = "";
    /**
     * Callback held while InitFileTask runs. The task reads it in doInBackground and clears it in
     * onPostExecute, so it only lives for one file-based init.
     */
    private QNResultCallback initCallback;
    /*food scale listener*/
    private KitchenDataReceiver kitchenReceiver;
    /* ota listener*/
    private OtaReceiver otaReceiver;
    /**
     * User paired with connectedDevice. setDataListener gives it to new receivers, so a listener
     * set after connecting still gets data tied to this user.
     */
    private QNUser currentUser;
    /**
     * Wi-Fi details that connectWspDevice builds only after the SSID, server URL, OTA URL and
     * 16-character key have all passed its checks.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * constructor
     */
    private QNBleApi(Context context) {
        // Keeps the application context, not the caller's, because the singleton lives for the
        // whole process. A default QNConfig is registered here, so ConfigManager.getConfig returns
        // a value until something replaces it. Callers still guard against null because another
        // part of the program can set the config.
        this.context = context.getApplicationContext();
        this.handler = new ContextHandler(context.getApplicationContext());
        this.preferences = PreferenceStore.getInstance(context.getApplicationContext());

        QNConfig qnConfig = new QNConfig();
        ConfigManager.getInstance().setConfig(qnConfig);
    }

    /**
     * Get single instance
     */
    public static QNBleApi getInstance(Context context) {
        // Only the first call builds the instance. Later calls ignore their context and return the
        // same object, with its original handler, preferences and receivers.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * register connection receiver
     */
    private void registerConnectionReceivers() {
        // Each receiver is created and registered only when its field is null, so calling initSdk
        // again does not add duplicate registrations. The connection receiver listens on
        // LocalBroadcastManager for the SDK's five connection actions. The Bluetooth-state
        // receiver is registered on the real context, because ACTION_STATE_CHANGED is a system
        // broadcast that LocalBroadcastManager never delivers.
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, intentFilter);
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bluetoothStateReceiver, intentFilter1);
        }
    }

    /**
     * register scale data receiver
     */
    private void registerDataReceiver() {
        // Registers the dataReceiver field as it stands, so the caller must assign it first. The
        // connection-state action sits next to the data actions, which lets the receiver see
        // connect and disconnect events in the same stream as weight, stored data, battery and
        // height-failure broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");

        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");

        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * register scale receiver
     */
    private void registerScaleReceiver() {
        // Registers the scaleReceiver field for the user-management actions: register, delete,
        // user-defined delete, visit, sync complete, and the bow location and serial-number
        // broadcasts. Connection state is included here too. setDataListener assigns the field
        // just before calling this method.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");

        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");


        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, intentFilter);
    }

    /**
     * initialize file
     *
     * @param firstDataFilePath initialize file path
     * @param isLocal           true => local, false => network
     */
    private void loadInitFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // Reads the init file and passes its text to decodeFileData. Every failure sets
        // ERROR_FIRST_DATA_FILE_URI and reports it through the callback. isLocal is true only when
        // the path is the cached server copy written by fetchConfigFromServer. It is false when
        // the path came from the caller through InitFileTask.
        if (!InitFileHelper.checkFile(context, firstDataFilePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String data = InitFileHelper.readFile(context, firstDataFilePath);
        // Newline characters are removed and the ends trimmed, so the encrypted text reaches
        // EncryptUtils.decrypt as one unbroken line.
        data = data.replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "initSdk--初始化文件读取数据:" + data + "；isLocal：" + isLocal);
        if (data == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (data.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            decodeFileData(data, isLocal, callback);
        }
    }

    /**
     * Analytic document data
     */
    private void decodeFileData(String data, boolean isLocal, QNResultCallback callback) {
        // Decrypts the file text and parses it into FileData. A null parse result is reported as
        // ERROR_INIT_FILE, and no SDK state changes in that case.
        String decryptData = EncryptUtils.decrypt(data);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.5.9", "decodeFileData：" + decryptData);
        FileData fileData = FileDataParser.parse(decryptData);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "decodeFileData--解析出来的数据异常：" + decryptData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.5.9", "decodeFileData--fileData：" + fileData);
            // For the cached copy only: when the built-in SdkConfig timestamp is newer than the
            // cache's, or the built-in app id differs from the cache's, the cache is ignored and
            // verification runs without setFileData. For example, a built-in timestamp of 20
            // against a cached 10 skips straight to verifyPackageName.
            if (isLocal && (SdkConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkConfig.appId.equals(fileData.getAppId()))) {
                verifyPackageName(callback);
            } else {
                // The app id given to initSdk must match the file's app id, ignoring case; "ABC"
                // and "abc" both pass. A mismatch returns before any SDK config is set.
                if (!appId.equalsIgnoreCase(fileData.getAppId())) {
                    lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
                // The raw package-list text must be empty or contain the running package name as
                // text. The stricter per-entry equality check runs later in verifyAppId against
                // the comma-split list.
                if (!(TextUtils.isEmpty(fileData.getPackageNameArray()) || fileData.getPackageNameArray().contains(context.getPackageName()))) {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
                // The file data is stored only after both checks pass. isNetwork can be true only
                // for a caller-supplied file (isLocal false) whose serverType is 0. The cached
                // copy always takes the offline branch, so the chain fetchConfigFromServer,
                // loadInitFile, decodeFileData cannot loop.
                SdkConfig.setFileData(fileData);

                boolean isNetwork = fileData.getServerType() == 0 && !isLocal;

                // The list is rebuilt on every decode. For example, "a.b,c.d" becomes two entries,
                // and an empty list string leaves packageNames empty, which makes verifyAppId
                // accept any package.
                packageNames.clear();
                if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                    packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
                }
                // Network mode first reports the result of the local verification. Then
                // fetchConfigFromServer reports again from its own path, which means the cache,
                // the server copy or the fallback, so the callback hears from both steps.
                if (isNetwork) {
                    QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                    verifyPackageName(callback);
                    //Initiate a network request
                    fetchConfigFromServer(appId, callback);
                } else {
                    //Offline mode verification
                    verifyPackageName(callback);
                    QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
                }
            }
        }

    }

    /**
     * Package verification
     */
    private void verifyPackageName(QNResultCallback callback) {
        // Runs verifyAppId and then publishes its result. On OK it resets ScanConfigManager to a
        // default-built ScanConfig before setting sdkInitialized, so the first scan afterwards
        // uses default scan settings. The callback is optional here, unlike in the public entry
        // points.
        verifyAppId(appId);
        if (!lastStatus.equals(CheckStatus.OK)) {
            sdkInitialized = false;
            if (callback != null) callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "包名校验失败：" + lastStatus.getMsg());
        } else {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "包名校验成功");
        }
    }

    /**
     * Request to get configuration file
     */
    private void fetchConfigFromServer(String appId, QNResultCallback callback) {
        // The fetch time is stored per appId. A request within 30 minutes (30 × 60 × 1000 =
        // 1,800,000 ms) of the last successful fetch is skipped, and the cached file is loaded
        // instead. For example, 10 minutes after a fetch the cache is used. With no stored value
        // the default 0 makes the gap huge, so the request goes ahead.
        if (System.currentTimeMillis() - preferences.getLong(appId, 0L) < 30 * 60 * 1000) {
            loadInitFile(InitFileHelper.getLocalFilePath(context), true, callback);
        } else {
            try {
                // The response is decrypted and parsed as JSON only to read its "code" field. The
                // raw encrypted response, not the decrypted text, is what gets written to disk
                // further down.
                String data = ServerRequester.requestConfig(appId);
                String decryptData = EncryptUtils.decrypt(data);
                QNLogUtils.companyLog("QNBleApi-qnsdkX-2.5.9", "请求结果:", decryptData);
                JSONObject jsonObject = new JSONObject(decryptData);
                String code = jsonObject.getString("code");
                // Code "50000" ends the call with ERROR_INVALIDATE_APP_ID and no fallback. Code
                // "20001" is thrown on purpose, so it lands in the catch below and gets the
                // cache-or-verify fallback like any other failure.
                if (code.equalsIgnoreCase("50000")) {
                    lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                } else if (code.equalsIgnoreCase("20001")) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                }
                // The timestamp is saved before the file is written, so a failed write still
                // throws into the catch block below.
                preferences.putLong(appId, System.currentTimeMillis());
                // The encrypted response is stored as received, so loadInitFile later decrypts it
                // through the same decodeFileData path a caller-supplied file takes.
                if (!InitFileHelper.writeLocalFile(context, data)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
                loadInitFile(InitFileHelper.getLocalFilePath(context), true, callback);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "请求异常" + e.getLocalizedMessage());
                // On any failure, an existing cached copy is loaded as a local file. With no
                // cache, the check falls back to the app id and package list already held in
                // memory.
                if (InitFileHelper.hasLocalFile(context)) {
                    loadInitFile(InitFileHelper.getLocalFilePath(context), true, callback);
                } else {
                    QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                    verifyPackageName(callback);
                }
            }
        }
    }

    /**
     * appId verification
     */
    private void verifyAppId(String appId) {
        // Clears sdkInitialized before checking, so only a passing check leaves the SDK usable.
        // The app id must equal SdkConfig.appId exactly, and null is rejected. With packageNames
        // ["a.b", "c.d"], a running package "c.d" gives OK, while "c" gives ERROR_PACKAGE_NAME
        // because entries are compared whole.
        sdkInitialized = false;
        String sdkAppId = SdkConfig.appId;
        if (appId != null && appId.equals(sdkAppId)) {
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
            } else {
                String packageName = context.getPackageName();
                for (String name : packageNames) {
                    if (name.equals(packageName)) {
                        lastStatus = CheckStatus.OK;
                        return;
                    }
                }
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            }
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * Start enhanced broadcast
     */
    private void startEnhancedAdvertise(QNConfig qnConfig) {
        // Only runs on API 21 (Lollipop) and above, because the BLE advertising APIs do not exist
        // below it. Both status callbacks are empty, so a failed start is never reported. The
        // configured unit is converted with UnitTransform.bleToBroadcast before it is advertised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    /**
     * Stop enhanced broadcast
     */
    private void stopEnhancedAdvertise() {
        // Same API-level guard as the start. The callback passed to getInstance is empty and only
        // satisfies the signature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
     * Bluetooth Status Check
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        // Checks in a fixed order: BLE support, Bluetooth on, then location permission unless the
        // config sets notCheckGPS. The first failure sets lastStatus, reports it, and returns
        // false. Location services being off only writes a log and still returns true.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "checkBle--没有开启蓝牙");
            return false;
        }
        // A null config leaves notCheckGPS false, so the location-permission check still runs in
        // that case.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        boolean notCheckGPS = false;
        if (qnConfig != null) {
            notCheckGPS = qnConfig.isNotCheckGPS();
        }
        if (!notCheckGPS) {
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }


        return true;
    }

    /**
     * Stop the connection service of the given device; succeeds as well when no device is connected
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A kitchen connection whose mac matches takes priority; the scale device stays set then.
        final QNBleDevice disconnectingDevice;
        if (connectedKitchenDevice != null && mac.equals(connectedKitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
            connectedKitchenDevice = null;
            disconnectingDevice = null;
        } else {
            // With no body-scale device recorded, OK is reported at once, with no 200 ms delay and
            // no services stopped.
            if (connectedDevice == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // Mac strings are compared exactly, including case. A mac that matches neither the
            // kitchen device nor the connected device is rejected.
            if (!mac.equals(connectedDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            disconnectingDevice = connectedDevice;

            // Service shutdown mirrors the start choice in connectDevice. Type 120 without
            // one-to-one stops only the broadcast service. Type 120 with one-to-one falls to the
            // last branch, which stops the BLE, broadcast and kitchen managers. Types 140 and 160
            // stop their own service, plus the broadcast service when the device is one-to-one.
            if (connectedDevice.getDeviceType() == 120 && !connectedDevice.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (connectedDevice.getDeviceType() == 140) {
                ScaleWspBleService.stop(context);
                if (connectedDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else if (connectedDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
                if (connectedDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice方法调用");
        // connectedDevice is cleared and success reported only after 200 ms, giving the stopped
        // services time to post their disconnect broadcasts while the receivers still hold the
        // device. A device connected inside that window stays set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectedDevice == disconnectingDevice) {
                    connectedDevice = null;
                }
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 初始化
     *
     * @param appId         The appId on the open platform
     * @param firstDataFile Initialization file
     * @param callback      return result
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // The checks run in this order: callback, appId, path, BLE support. A null callback only
        // writes a log, because nothing is left to report to. The app id is stored only after
        // every check passes. registerConnectionReceivers sits after the try block, so it runs
        // even when starting the task fails.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (firstDataFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // The app id is stored before the task starts, because decodeFileData compares the file's
        // app id with this field from inside the task.
        this.appId = appId;
        try {
            //IO processing objects that may be time-consuming should be initialized asynchronously
            this.initCallback = callback;
            // InitFileTask calls loadInitFile with isLocal false, so a caller file whose
            // serverType is 0 goes on to the server fetch.
            new InitFileTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        //1.Set receiver receiver for receiving broadcasts
        registerConnectionReceivers();
    }

    /**
     * initialization
     *
     * @param appId         The appId on the open platform
     * @param firstDataFile Initialization file
     * @param callback      return result
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFile, @NonNull QNResultCallback callback) {
        // Same flow as the path overload, except that the URI is first turned into an absolute
        // file path.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (firstDataFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // java.io.File accepts only absolute hierarchical "file" URIs here. Any other URI
            // throws IllegalArgumentException, which the catch reports as ERROR_ILLEGAL_ARGUMENT.
            String path = new File(firstDataFile).getAbsolutePath();
            //IO processing objects that may be time-consuming should be initialized asynchronously
            this.initCallback = callback;
            new InitFileTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        //1.Set receiver receiver for receiving broadcasts
        registerConnectionReceivers();
    }

    /**
     * Incoming data for initialization
     *
     * @param appId    The appId on the open platform
     * @param fileData file data
     * @param callback return result
     */
    public void initSdk(String appId, String fileData, boolean isWifiSdk, QNResultCallback callback) {
        // Decodes the given config text right away on the calling thread, with no task, no cache
        // and no server fetch. It applies the same app-id and package-text checks as
        // decodeFileData, then verifyPackageName decides sdkInitialized. An empty string is
        // rejected before any decryption.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(fileData)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        initCallback = callback;
        // The same newline stripping as loadInitFile, so the text decrypts the same way whether it
        // came from a file or a string.
        fileData = fileData.replaceAll("\\n", "").trim();
        String decryptData = EncryptUtils.decrypt(fileData);
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "decodeFileData：" + decryptData);
        FileData fileData1 = FileDataParser.parse(decryptData);
        if (fileData1 == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "decodeFileData--解析出来的数据异常：" + decryptData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Matched without regard to case, as in decodeFileData. The failing id is logged to help
        // find a config that was issued for another app.
        if (!this.appId.equalsIgnoreCase(fileData1.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "decodeFileData--APPID异常：" + fileData1.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!(TextUtils.isEmpty(fileData1.getPackageNameArray()) || fileData1.getPackageNameArray().contains(context.getPackageName()))) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The file data is stored before verifyPackageName, which runs verifyAppId against
        // SdkConfig.appId.
        SdkConfig.setFileData(fileData1);

        verifyPackageName(callback);

        //1.Set receiver for receiving broadcasts
        registerConnectionReceivers();
    }

    /**
     * Start Bluetooth Device Scanning
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Refuses to scan until init has passed and a discovery listener has been set. Both the
        // listener and its receiver are checked, because clearing the listener drops the receiver
        // but keeps the old listener field. Bluetooth, enabled state and location are checked
        // last, through checkBleEnvironment.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // Enhanced advertising starts before the scan when the config asks for it.
        // stopBleDeviceDiscovery stops it again under the same config flag.
        boolean notCheckGPS = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null) {
            notCheckGPS = qnConfig.isNotCheckGPS();
            if (qnConfig.isEnhanceBleBroadcast()) {
                startEnhancedAdvertise(qnConfig);
            }
        }
        // The three-argument startScan carries the notCheckGPS flag. The two-argument form is used
        // when location checks stay on.
        if (notCheckGPS) {
            BleScanService.startScan(context, SCAN_ID, notCheckGPS);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "startBleDeviceDiscovery--开始蓝牙扫描");

        // OK means the scan service was started, not that any device was found. Found devices and
        // scan failures arrive later through DiscoveryReceiver broadcasts.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Set the listener and invoke it before searching
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        // A null listener stops the scan through the old receiver, then unregisters and drops it.
        // The discoveryListener field is left unchanged, so startBleDeviceDiscovery relies on the
        // null receiver to refuse. Unregistering is wrapped so that any exception is only printed.
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // The previous receiver is unregistered before the new one is made, so only one
        // DiscoveryReceiver delivers scan events to the app.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.discoveryListener = discoveryListener;
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, context);

        // The receiver gets device-appear, scan-start, scan-stop and scan-fail broadcasts and
        // passes them to the listener through the shared handler.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Stops enhanced advertising whenever the config flag is set, whether or not an
        // advertisement is running.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null && qnConfig.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }

        // For a connected device of type 124, 121, 120 or 123, only the listener's onStopScan fires
        // and the callback reports lastStatus; the scanner is left running. Any other case stops it.
        if (connectedDevice != null) {
            if (discoveryListener != null && (connectedDevice.getDeviceType() == 124
                    || connectedDevice.getDeviceType() == 121
                    || connectedDevice.getDeviceType() == 120
                    || connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                return;
            }
        }

        // With no receiver, nothing is stopped, but a non-null callback is still called. Every
        // path reports lastStatus rather than OK, so the code it returns was set by an earlier
        // call.
        if (discoveryReceiver != null) {
            //Stop scanning
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

    }

    /**
     * Connect bluetooth devices
     *
     * @param device bluetooth device
     * @param user   user
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        // Check order: callback, init, device and mac, user, both data receivers, then Bluetooth.
        // The data and scale receivers come from setDataListener, which must therefore be called
        // before connecting.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Without a user, a default one is built: a fixed id, height 170, male, born 30 years
        // before now through Calendar.add(YEAR, -30), athlete type 0, no shape or goal, no clothes
        // weight, index or secret.
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--qnUser==null,构建默认user");
            user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = user.init("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "构建用户:" + user);
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }

        //验证用户身高，体重等数据是否合法
        BleUser bleUser = user.toBleUser(user);
        // toBleUser returns null when the gender cannot be converted, and this is reported as
        // ERROR_USER_GENDER before any connection state changes.
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The device and user are recorded and pushed to every receiver before the service starts,
        // so the first broadcasts from the service are already linked to this device and user.
        connectedDevice = device;
        currentUser = user;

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
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // The public unit is mapped to the BLE unit, with 0 passed when there is no config. It is
        // written into the shared ScaleConfigManager config before a service starts, so the
        // service reads the right display unit.
        int unit = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        //开始连接
        BleScale bleScale = new BleScale();
        // Matches an algorithm from the user's shape and goal. -1 means the pair has no algorithm
        // and is reported as ERROR_USER_SHAPE_GOAL_TYPE.
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());

        if (algorithm == -1) {
            //算法匹配失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        // A match of 0 or 10 is replaced by the device's own default algorithm. Any other match is
        // kept as it is.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--秤类型:" + device.getDeviceType());
        // Choosing the scale category: type 120 without one-to-one gets 121 when extended
        // broadcast is on, otherwise 120. Any other device gets 124 when one-to-one, 130 with
        // Wi-Fi, 127 with eight electrodes, and 100 otherwise. For example, a Wi-Fi device that is
        // not one-to-one gets 130.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isExtendedBroadcast()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else {
            if (device.getOneToOne()) {
                bleScale.setScaleCategory(124);
            } else if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else if (device.isBleEightElectro()) {
                bleScale.setScaleCategory(127);
            } else {
                bleScale.setScaleCategory(100);
            }
        }

        // Type 120 devices and one-to-one devices go through the broadcast service. The shared
        // config's duration is set to 0 first, and enhanced advertising starts when it is enabled.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean notCheckGPS = false;
            QNConfig qnConfig2 = ConfigManager.getInstance().getConfig();
            if (qnConfig2 != null) {
                notCheckGPS = qnConfig2.isNotCheckGPS();
                if (qnConfig2.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(qnConfig2);
                }
                qnConfig2.setDuration(0);
            }
            ScaleBroadcastService.start(context, bleScale, bleUser, notCheckGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--开启蓝牙广播秤连接服务");
        } else {
            // Type 140 through this method: Wi-Fi details come from the connection receiver, where
            // connectDeviceSetWiFi stores them, while the OTA URL and key come from a newly built
            // QNWspConfig. The category is forced to 131, visitor mode and user sync are switched
            // on, and the algorithm becomes the WSP form, or 7 for eight-electrode scales.
            if (device.getDeviceType() == 140) {
                QNWiFiConfig wifiConfig = null;
                if (connectionReceiver != null) {
                    wifiConfig = connectionReceiver.getWiFiConfig();
                }
                if (wifiConfig != null) {
                    QNWspConfig wspConfig = new QNWspConfig();
                    WSPWiFIInfo wsPwiFiInfo = new WSPWiFIInfo();
                    wsPwiFiInfo.setWifiName(wifiConfig.getSsid());
                    wsPwiFiInfo.setWifiPassword(wifiConfig.getPwd());
                    wsPwiFiInfo.setServerUrl(wifiConfig.getServeUrl());
                    wsPwiFiInfo.setFotaUrl(wspConfig.getOtaUrl());
                    wsPwiFiInfo.setEncryptionKey(wspConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wsPwiFiInfo);
                }
                bleScale.setScaleCategory(131);
                bleScale.setResistanceDisrupt(true);
                bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);
                if (device.isSupportEightElectrodes()) {
                    bleScale.setSupportWSPEight(true);
                    bleUser.setAlgorithm(7);
                }

                //Connect a double mode scale that supports WIFI configuration
                ScaleWspBleService.start(context, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isThirdPartyScale()) {
                //This connection type is disabled in this version, only a log is written
                try {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                // Type 160 uses the height-scale service with the same BleScale and BleUser built
                // above.
                HeightScaleBleService.start(context, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--开启身高一体机连接服务");
            } else {
                // All other device types use the standard BLE scale service.
                ScaleBleService.start(context, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--开启蓝牙体脂秤连接服务");
            }
        }

        // OK only means the chosen service was started. Connection progress and errors come later
        // through the connection receiver's broadcasts. A third-party scale also reaches this
        // point even though no service was started for it.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connect to the wsp dual mode scale that supports Wi Fi configuration
     *
     * @param device The scale device scanned by the SDK
     * @param config Configuration Wi Fi and user information
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // Check order: callback, init, device, config, device type 140, the register-versus-change
        // rule, data receivers, OTA receiver, then Bluetooth. The user, coordinate and Wi-Fi
        // checks run further down.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only type 140 is accepted. The rejection is reported through a local status, so
        // lastStatus keeps its earlier value.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }

        // Outside visitor mode, change and register cannot both be true. In visitor mode both may
        // be set, because the visitor branch below ignores them.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An OTA config needs an OTA receiver, set through setQNBleOTAListener, so that upgrade
        // progress has somewhere to go. Without an OTA config, a missing receiver is allowed.
        QNBleOTAConfig qnBleOTAConfig = config.getOtaConfig();
        if (qnBleOTAConfig != null) {
            if (otaReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBleEnvironment(callback)) {
            return;
        }

        QNUser user = config.getCurUser();

        //验证用户身高，体重等数据是否合法
        BleUser bleUser;
        // With a user, the usual gender-checked conversion is used. Without one, an anonymous
        // BleUser is built, so Wi-Fi setup can go ahead with no personal data.
        if (user != null) {
            bleUser = user.toBleUser(user);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        } else {
            // 不设置用户个人信息也可以直接配网
            bleUser = new BleUser();
            // The anonymous user has visitor mode and sync turned off, an index and key of -1, and
            // today as its birthday. A QNUser is built from it, so the later reads of shape, goal
            // and flags work in both cases.
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.initWithBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--未设置用户信息直接进行配网");
        }
        // The body-fat and indicator flags are copied from the QNUser whether it was passed in or
        // built above.
        bleUser.setMeasureBodyFat(user.isMeasureFat());
        bleUser.setShowIndicator(user.isIndicateDis());

        // Bow scales only: when either coordinate is missing, a log is written and setup
        // continues. When both are present, they must both be convertible. They are converted and
        // written back into the config, because the BleScale reads the coordinates from the config
        // further down. If only one is convertible, ERROR_ILLEGAL_ARGUMENT is returned.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                // 未设置经纬度
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                // 格式转换
                if (CoordinateUtils.isConvertible(longitude) && CoordinateUtils.isConvertible(latitude)) {
                    longitude= CoordinateUtils.convert(longitude);
                    latitude= CoordinateUtils.convert(latitude);
                    config.setLongitude(longitude);
                    config.setLatitude(latitude);
                }else {
                    //格式验证
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }


        // From here the device and user are recorded and pushed to every receiver, including the
        // OTA receiver, before the service is started.
        connectedDevice = device;
        currentUser = user;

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

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        // The same unit mapping as connectDevice. A missing config is treated as unit 0.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        int bleUnit = UnitConverter.toBleUnit(unit);
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(bleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        //开始连接
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());

        if (algorithm == -1) {
            //算法匹配失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // The WSP-only options — resistance disruption, bow support, coordinates, serial-number
        // read and delayed screen-off — are copied onto the BleScale.
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());

        // The OTA data and version are attached only when the config carries an OTA config, whose
        // receiver was required earlier.
        if (qnBleOTAConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(qnBleOTAConfig.getOTAData());
            otaInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--秤类型:" + device.getDeviceType());

        // Every WSP connection uses category 131. The matched algorithm is turned into its WSP
        // form from the athlete type, and eight-electrode devices switch to algorithm 7
        // afterwards.
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Each user index to delete becomes a VisitUser holding only that index. The list is
        // stored in the WspUserDeleteConfig singleton for the WSP service to use.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> users = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                users.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }

        // The user-mode rules apply only when the config has a user. Visitor mode turns on visitor
        // mode and sync. Register sets index -1 and checks the secret. Otherwise a non-visitor
        // user needs a valid index and syncs only when change is set.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // Index -1 marks a new registration. The secret must be between 1 and 9999
                // inclusive, so 0 or 10000 gives ERROR_WSP_USER_SECRET.
                bleUser.setUserIndex(-1);
                //一些限制，用户信息的验证
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

            } else if (!bleUser.isVisitorMode()) {
                // Existing users must have an index from 1 to 8. For example, index 9 or 0 gives
                // ERROR_WSP_USER_INDEX, and lastStatus is left unchanged.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // Wi-Fi setup needs an SSID, a server URL, an OTA URL and an encryption key of exactly 16
        // characters. For example, a 15-character key is rejected. Without a Wi-Fi config, the
        // scale connects only for data exchange.
        if (config.getWifiConfig() != null) {
            //有wifi信息，配网指令下发
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            // The checked details are kept in the wifiInfo field and attached to the BleScale for
            // the WSP service to send.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);

            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            //没有wifi信息，直接进行通信数据
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectWspDevice-配网信息为空");
        }
        // OK is reported once the WSP service has started. Pairing, user sync and Wi-Fi results
        // arrive later through the registered receivers.
        ScaleWspBleService.start(context, bleScale, bleUser);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Disconnect bluetooth devices
     *
     * @param device Disconnect the scale device passed out by SDK to QNBleDeviceDiscoveryListener
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Checks the callback, init and device, then hands off to disconnectByMac. A device with a
        // null mac is not checked here.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * Disconnect bluetooth devices
     *
     * @param mac Scale mac address
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // An empty mac is rejected here, so disconnectByMac always gets a non-empty string from
        // this overload.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * Monitoring mobile devices and Bluetooth system connection status
     *
     * @param connectionChangeListener Connect listening, listen to connected or disconnected device connection information monitoring service
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // Needs BLE support and a finished init. A null listener is only logged, so an earlier
        // listener stays in place. The current device is handed over as well, so a listener set
        // after connecting still gets its events for that device.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (connectionChangeListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setConnectionListener(connectionChangeListener);
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * Settings mobile Bluetooth on/off monitoring
     *
     * @param stateListener Listening to the Bluetooth system on or off communication service provided for listening
     */
    public void setBleStateListener(QNBleStateListener stateListener) {
        // An unsupported device or a missing BLUETOOTH permission is reported to the listener as a
        // state, and the method returns without registering.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleStateListener--手机未打开蓝牙权限");
            if (stateListener != null) {
                stateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // A null listener unregisters the state receiver from the same context it was registered
        // on and clears it. A later non-null call creates and registers a new one.
        if (stateListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // The state receiver is created by initSdk, or here when none is registered yet.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setStateListener(stateListener);
    }

    /**
     * Set data listening
     *
     * @param dataListener Listen to the received data reported by the scale, including real-time weight, stable weight, measured body fat data, and stored historical data
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Both data receivers are replaced together. A null listener unregisters and clears both,
        // which then makes connectDevice, connectWspDevice and buildProtocolHandler report
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (dataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "setDataListener--设置蓝牙数据监听");
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        // Both receivers share one listener and start with the current device and user, so data
        // keeps flowing when the listener is set after a connection. The register helpers read the
        // fields, so each receiver is assigned before its register call.
        dataReceiver = new ScaleDataReceiver(connectedDevice, currentUser, dataListener);
        registerDataReceiver();

        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(connectedDevice, currentUser, dataListener);
        registerScaleReceiver();
    }

    /**
     * Set food scale data listening
     *
     * @param dataListener Listen to the received data reported by food scales
     */
    public void setKitchenDataListener(QNBleKitchenDataListener dataListener) {
        // Works like setDataListener for kitchen scales. connectBleKitchenDevice refuses to run
        // while this receiver is null.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (dataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenDataReceiver(dataListener);
        // The kitchen receiver also listens for connection state and errors, so it can report
        // connection changes for the kitchen scale next to its weight data.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * Monitoring Scale Upgrade Events
     *
     * @param otaListener OTA Upgrade Listening
     */
    public void setQNBleOTAListener(QNBleOTAListener otaListener) {
        // The OTA receiver is needed by connectWspDevice whenever an OTA config is given. A null
        // listener removes it.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (otaListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(otaListener);
        // The receiver gets start, upgrading, completed, failed and progress broadcasts, plus the
        // general BLE error action.
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * @return Get the current config
     */
    public QNConfig getConfig() {
        // Returns the shared config, or a new default one when none is set. The new default is not
        // handed to ConfigManager here.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    /***
     * 根据指定单位进行转换
     * @param weight Weight data
     * @param unit QNUnit指定进行转换的单位
     * */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The public QNUnit value is mapped to the BLE unit that WeightUtils expects, then the
        // weight is formatted for that unit.
        int bleUnit = UnitConverter.toBleUnit(unit);
        return WeightUtils.convertWeight(weight, bleUnit);
    }

    /**
     * Constructing User Objects
     *
     * @param userId   User ID
     * @param height   User height
     * @param gender   User gender, male is "male" and female is "female".
     * @param birthday User birthday
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // Shortcut overload: athlete type 0, no shape or goal, and zero clothes weight, index and
        // secret.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * Constructing User Objects
     *
     * @param userId      User ID
     * @param height      User height
     * @param gender      User gender, male is "male" and female is "female".
     * @param birthday    User birthday
     * @param athleteType Athlete Mode, Normal Mode or Athlete Mode
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * Constructing User Objects
     *
     * @param userId    User ID
     * @param height    User height
     * @param gender    User gender, male is "male" and female is "female".
     * @param birthday  User birthday
     * @param userShape User Body Type
     * @param userGoal  User exercise goals
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * Constructing User Objects
     *
     * @param userId      User ID
     * @param height      User height
     * @param gender      User gender, male is "male" and female is "female".
     * @param birthday    User birthday
     * @param athleteType Athlete Mode, Normal Mode or Athlete Mode
     * @param userShape   User Body Type
     * @param userGoal    User exercise goals
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * Constructing User Objects
     *
     * @param userId       User ID
     * @param height       User height
     * @param gender       User gender, male is "male" and female is "female".
     * @param birthday     User birthday
     * @param athleteType  Algorithm type, athlete type is 1, no athlete type is 0
     * @param userShape    User Body Type
     * @param userGoal     User exercise goals
     * @param clothesWeigh Weight of clothing
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeigh, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeigh, 0, 0, callback);
    }

    /**
     * Constructing User Objects
     *
     * @param userId       User ID
     * @param height       User height
     * @param gender       User gender, male is "male" and female is "female".
     * @param birthday     User birthday
     * @param userShape    User Body Type
     * @param athleteType  Algorithm type, athlete type is 1, no athlete type is 0
     * @param userGoal     User exercise goals
     * @param clothesWeigh Weight of clothing
     * @param index        User index
     * @param secret       User secret
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeigh, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeigh, index, secret, null, callback);
    }

    /**
     * Constructing User Objects
     *
     * @param userId       User ID
     * @param height       User height
     * @param gender       User gender, male is "male" and female is "female".
     * @param birthday     User birthday
     * @param userShape    User Body Type
     * @param athleteType  Algorithm type, athlete type is 1, no athlete type is 0
     * @param userGoal     User exercise goals
     * @param clothesWeigh Weight of clothing
     * @param index        User index
     * @param secret       User secret
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeigh, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback callback) {
        // Checks in a fixed order and stops at the first failure: callback, init, shape, goal,
        // gender ("male" or "female" exactly), user id, birthday, age, athlete type, shape-goal
        // match, then clothes weight, index and secret must not be negative. Height is not checked
        // here.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative age means the birthday lies in the future. It is rejected with the same code
        // as a missing birthday.
        if (DateUtils.calcAge(birthday) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 &&
                athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The matched algorithm is used only to reject shape-goal pairs with no algorithm. The
        // connect methods run the match again.
        int algorithm = AlgorithmMatcher.match(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeigh < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--clothesWeight小于0:" + clothesWeigh);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Success is reported through a local status, so lastStatus keeps its earlier value.
        QNUser user = new QNUser();
        user = user.init(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeigh, index, secret, config);

        QNLogUtils.log("QNBleApi-qnsdkX-2.5.9", "构建用户:" + user);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }

    /**
     * Build a device from scan data
     *
     * @param device           Broadcast MAC information
     * @param rssi             BLE signal strength
     * @param scanRecordBytes  Broadcast byte array data
     * @param callback         return result
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecordBytes, @NonNull QNResultCallback callback) {
        // A null device or scan record is rejected. When buildFromScan returns null, the
        // advertisement did not give a usable device and ERROR_ILLEGAL_ARGUMENT is reported.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecordBytes == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        }
        QNBleDevice d = new QNBleDevice();
        d = d.buildFromScan(device, rssi, scanRecordBytes);
        if (d == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            return d;
        }
    }

    /**
     * Build a device from its mac and model id
     *
     * @param mac     device mac
     * @param modelId device model id
     */
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        // Builds the device only from its mac and model id, with no init check and no callback.
        QNBleDevice d = new QNBleDevice();
        d = d.buildFromInfo(mac, modelId);
        return d;
    }

    /**
     * Building a broadcast body scale device for a broadcast body scale
     *
     * @param device          Broadcast MAC information
     * @param rssi            BLE signal strength
     * @param scanRecordBytes Broadcast byte array data
     * @param callback        return result
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecordBytes, @NonNull QNResultCallback callback) {
        // Parses the raw advertisement into a ScanResult. It needs both the scale check and the
        // validity check, and then a type of 120 or 121. Other valid scales get ERROR_DEVICE_TYPE,
        // and invalid data gets ERROR_ILLEGAL_ARGUMENT.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
        ScanResult scanResult = new ScanResult(device, scanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultChecker.isValid(scanResult)) {
            if (type == 120 || type == 121) {
                QNBleBroadcastDevice bleBroadcastDevice = new QNBleBroadcastDevice();
                bleBroadcastDevice.buildData(context, scanResult);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return bleBroadcastDevice;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

    }

    /**
     * Building cooking scale devices for food scales
     *
     * @param device           Broadcast MAC information
     * @param rssi             BLE signal strength
     * @param scanRecordBytes  Broadcast byte array data
     * @param callback         return result
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecordBytes, @NonNull QNResultCallback callback) {
        // Same parsing and checks as buildBroadcastDevice, but only kitchen types 123 and 101 are
        // accepted.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
        ScanResult scanResult = new ScanResult(device, scanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultChecker.isValid(scanResult)) {
            // The flag passed to buildData is false for type 123 and true for type 101, so
            // QNBleKitchenDevice can tell the two apart.
            if (type == 123) {
                QNBleKitchenDevice bleKitchenDevice = new QNBleKitchenDevice();
                bleKitchenDevice.buildData(scanResult, false);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return bleKitchenDevice;
            } else if (type == 101) {
                QNBleKitchenDevice bleKitchenDevice = new QNBleKitchenDevice();
                bleKitchenDevice.buildData(scanResult, true);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return bleKitchenDevice;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildKitchenDevice--不是厨房秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * Register a dual mode WiFi device
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 devices are rejected and use connectWspDevice instead. No init check runs
        // before the request.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + status.getMsg());
            return;
        }

        // Only type 100 devices with Wi-Fi reach the request. A mac already in registeredMacs is
        // reported as OK without sending anything.
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                //The device has already been registered
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                // The task gets this instance, the callback and the shared mac list, and sends the
                // app id, mac and model id.
                RegisterWiFiTask task = new RegisterWiFiTask(this, callback, registeredMacs);
                task.execute(appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * Set the WiFi configuration and connect the device
     *
     * @param device, qnUser, config, callback
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig config, QNResultCallback callback) {
        // For type 140, a true checkServerVail result rejects the config with ERROR_WIFI_PARAMS
        // before any other check.
        if (device.getDeviceType() == 140) {
            if (config.checkServerVail()) {
                CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
                return;
            }
        }

        // Every device must support Wi-Fi, and then both the password and the SSID must pass their
        // checks.
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }

        if (!config.checkPWDVail() || !config.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        // The Wi-Fi config is stored on the connection receiver. connectDevice reads it back only
        // in its type 140 branch.
        if (connectionReceiver != null) {
            connectionReceiver.setWiFiConfig(config);
        }
        connectDevice(device, qnUser, callback);
    }

    /**
     * Print out log information outside the SDK
     */
    public void setLogListener(QNLogListener qnLogListener) {
        // The wrapper keeps one log file and passes each line to the listener. The null check sits
        // inside the wrapper, so passing null installs a wrapper that drops every message.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String s) {
                if (qnLogListener != null) {
                    qnLogListener.onLog(s);
                }
            }
        });
    }

    /**
     * Build a protocol handler for a bluetooth device
     *
     * @param device   bluetooth device
     * @param user     user
     * @param delegate Protocol Implementation Agent
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Uses the same checks and algorithm choice as connectDevice, but starts no service. It
        // returns a handler built from the BleScale and BleUser, and the delegate carries out the
        // protocol.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler---------------");

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        //验证用户身高，体重等数据是否合法
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The device and user are pushed to the data receivers. The connection receiver is not
        // updated here, unlike in the connect methods.
        connectedDevice = device;
        currentUser = user;

        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }

        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toBleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        //开始连接
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());

        if (algorithm == -1) {
            //算法匹配失败
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }

        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        // Type 160 gets category 126. Otherwise Wi-Fi devices get 130 and all others get 100.
        // There is no one-to-one or broadcast branch here.
        if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(126);
        } else {
            if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }
        bleScale.setModelId(device.getModeId());

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, context);
    }

    /**
     * Set notification contents
     *
     * @param title notification title
     * @param body  notification body
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String body, @NonNull QNResultCallback callback) {
        // Before init, the current lastStatus is reported without change, which is
        // ERROR_NOT_INIT_SDK or whatever the last failure set. After init, the title and body are
        // stored and OK is reported.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        notificationTitle = title;
        notificationBody = body;

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Body composition calculation, which can be called externally.
     * Returns null when the current configuration does not support it.
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measureDate) {
        // Returns null when the SDK config does not allow this calculation, or when the user's
        // gender cannot be converted.
        if (!SdkConfig.isSupportPhysique()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "当前配置不支持体质推算");
            return null;
        }
        BleUser u = user.toBleUser(user);
        if (u == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureDate);
        // The algorithm type defaults to 1 and changes to 8 only when the area type equals
        // QNAreaType.AreaTypeAsia's code.
        int algorithmType = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            algorithmType = 8;
        }
        data.initWithAthlete(algorithmType, u.getHeight(), u.calcAge(), u.getGender(), u.getAthleteType());

        QNScaleData scaleData = new QNScaleData();
        return scaleData.convertDataWithPhysiqueCalculation(data);
    }

    /**
     * Building scale data
     *
     * @param user          User object
     * @param encryToken    Encryption string
     * @param resistance500 resistance value
     * @param resistance50  resistance value
     * @param heartRate     heart rate
     * @param modelId       scale product type
     * @param measureDate   Data generation date
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance50, int resistance500, int heartRate, String encryToken, Date measureDate) {
        // The decrypted token must be JSON whose fields match the arguments: weight, measure time,
        // model id, heart rate and both resistances. Any mismatch, or a parse error, returns null
        // with no scale data built.
        QNScaleStoreData qnStoreData = new QNScaleStoreData();
        String dataJson = EncryptUtils.decrypt(encryToken);
        QNLogUtils.error("dataJson=", dataJson);
        String token = dataJson;
        // A null decryption result means the token could not be decrypted, and the method stops
        // before parsing.
        if (token == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "hmac 不合法，无法进行解析");
            //如果验证不通过，就不进行转换
            return null;
        }
        String mac = "";
        try {
            JSONObject decodeObject = new JSONObject(dataJson);
            String hModelId = decodeObject.getString("model_id");
            mac = decodeObject.optString("mac");
            Double hWeight = decodeObject.getDouble("weight");
            Object hMeaureTime = decodeObject.get("measure_time");
            int hResistance50 = decodeObject.getInt("resistance_50");
            int hResistance500 = decodeObject.getInt("resistance_500");
            int hHeartRate = decodeObject.getInt("heart_rate");

            // The boxed weight is unboxed and compared exactly, so any difference, however small,
            // rejects the token.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "体重不一致" + ",weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // A string measure_time is compared with the date formatted as "yyyy-MM-dd HH:mm:ss".
            // Any other type is compared with whole seconds since the epoch. For example, a date
            // at 5000 ms gives "5".
            String measureTime = hMeaureTime instanceof String
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureDate)
                    : String.valueOf(measureDate.getTime() / 1000);

            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "上传时间不一致" + ",measureTime=" + measureTime + ",hMeaureTime=" + hMeaureTime);

                return null;
            }

            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "服务器返回设备型号为空或者与modelId不一致" + ",hModel_id=" + hModelId + "modeId： " + modelId);

                return null;
            }

            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "心率不一致" + ",heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // Both values are ints, so a difference above 0.5 means any difference at all; the
            // resistances must match exactly.
            if (Math.abs(resistance50 - hResistance50) > 0.5 || Math.abs(resistance500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "阻抗不一致" + ",resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "阻抗不一致" + ",secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            //如果验证不通过，就不进行转换
            return null;
        }

        QNBleDevice qnDevice = new QNBleDevice();
        qnDevice = qnDevice.buildFromInfo(mac, modelId);

        qnStoreData.setUser(user);
        qnStoreData.setWeight(weight);

        // The stored resistances are recombined before data is built. For example, r50 = 500 and
        // r500 = 400 give resistance = 750, a new r50 of 400 × 3 − 750 = 450 and a new r500 of 750
        // − 400 = 350. Each is rounded half-up to a whole number.
        double resistance = resistance50 * 1.5;

        BigDecimal bigResistance50 = new BigDecimal(String.valueOf(resistance500 * 3 - resistance));
        BigDecimal bigResistance500 = new BigDecimal(String.valueOf(resistance - resistance500));

        qnStoreData.setResistance50(bigResistance50.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        qnStoreData.setResistance500(bigResistance500.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        qnStoreData.setHeartRate(heartRate);
        qnStoreData.setBleDevice(qnDevice);
        QNScaleData scaleData = qnStoreData.generateScaleData();
        return scaleData;
    }

    /**
     * Get the current system bluetooth state enumeration value
     */
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState. Unsupported and Unauthiorized are checked first, so
        // an adapter without permission never reports PoweredOn.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();

        }

        // Enabled gives PoweredOn and STATE_OFF gives PoweredOff. The turning-on and turning-off
        // states fall through to Unknown.
        if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        } else {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * Connect to Bluetooth food scale
     *
     * @param device bluetooth device
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Check order: callback, init, device and mac, kitchen receiver, then Bluetooth. The
        // kitchen receiver comes from setKitchenDataListener.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }

        // The kitchen device is stored before connecting, so disconnectByMac stops the kitchen
        // manager for its mac until it is disconnected.
        connectedKitchenDevice = device;

        kitchenReceiver.setDevice(device);

        //开始连接
        BleScale bleScale = new BleScale();
        // Kitchen connections use category 101 and only the mac. They go through
        // ScaleFoodietManager, not a scale service, and no user or algorithm is involved.
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);

        ScaleFoodietManager.getInstance(context).startConnect(bleScale);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.5.9", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Settings for Bluetooth cooking scale
     *
     * @param config Bluetooth cooking scale configuration
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Hands the config straight to the kitchen config singleton, with no init check and no
        // null check.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * Restore the factory settings of the wsp scale
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Asks the WSP service to reset and reports OK at once. The result says nothing about
        // whether the scale actually reset.
        ScaleWspBleService.reset(context);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * The static field keeps the instance for the whole process. The constructor stores only the
     * application context, which is why holding it statically does not keep an Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Creates the instance only on the first call, so later contexts are ignored.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    private static class ContextHandler extends Handler {
        /**
         * Holds the context weakly. handleMessage does nothing, because this class only posts
         * Runnables, which the Handler runs directly without calling handleMessage.
         */
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context handlerContext = contextRef.get();
            if (handlerContext == null) {
                return;
            }

        }
    }

    /**
     * Runs the file-based init for initSdk using the instance's stored callback. onPostExecute
     * clears that callback once the work is done.
     */
    private static class InitFileTask extends AsyncTaskBase<QNBleApi, String, Void> {
        public InitFileTask(QNBleApi reference) {
            super(reference);
        }

        @Override
        protected void onPreExecute(QNBleApi reference) {

        }

        @Override
        protected Void doInBackground(QNBleApi reference, String... params) {
            // An empty path or a missing callback is only logged, and no init runs.
            if (TextUtils.isEmpty(params[0]) || reference.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
            } else {
                // isLocal is false here, so a caller file whose serverType is 0 can start the
                // server fetch.
                reference.loadInitFile(params[0], false, reference.initCallback);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi reference, Void result) {
            // Clearing the callback stops a finished init from holding on to the caller's callback
            // object.
            reference.initCallback = null;
        }
    }
}
