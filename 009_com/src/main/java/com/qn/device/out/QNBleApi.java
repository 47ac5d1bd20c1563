/*
 * Authorizes the SDK from a packed configuration, scans for scales, connects to the service that
 * matches each device and relays results to the app's listeners. initSdk unpacks and checks the
 * configuration, may refresh it from the server, and sets the static sdkInitialized flag that the
 * scan, scale-connect and disconnect calls check first. Listener setters create receivers, mostly
 * on LocalBroadcastManager. Connect calls store currentDevice and currentUser, push them into
 * those receivers, build BleScale and BleUser objects and start a device service. Outcomes go back
 * through QNResultCallback, and the latest one is kept in the static lastStatus.
 */
package com.qn.device.out;

import sdk.core.internal.config.ConfigManager;
import sdk.core.internal.config.UnitUtils;
import sdk.core.internal.receiver.BluetoothStateReceiver;
import sdk.core.internal.receiver.ConnectionReceiver;
import sdk.core.internal.receiver.DiscoveryReceiver;
import sdk.core.internal.receiver.RulerReceiver;
import sdk.core.internal.util.AlgorithmMatcher;
import sdk.core.internal.util.BaseAsyncTask;
import sdk.core.internal.util.CoordinateCodec;
import sdk.core.internal.util.DateUtils;
import sdk.core.internal.util.FileDataParser;
import sdk.core.internal.util.FileUtils;
import sdk.core.internal.util.HttpClient;
import sdk.core.internal.util.PrefStore;
import sdk.core.internal.util.ScanResultChecker;
import sdk.core.internal.util.SdkConfigHolder;
import sdk.core.internal.util.WeightConverter;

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
 * Instances come only from getInstance because the constructor is private. The device, user and
 * receiver fields belong to that one object, while sdkInitialized and lastStatus are static and so
 * are shared by any code in the package that reads them.
 */
public class QNBleApi implements QNUnit {
    /**
     * Scan identifier passed to BleScanService.startScan each time startBleDeviceDiscovery begins
     * a scan.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Only checkPackageName sets this to true, after verifyAppId has succeeded. verifyAppId sets
     * it to false at its start, so it stays false while a re-check runs and after a failed one.
     * Scanning, the scale connect calls, disconnect and the builders other than buildFlutterDevice
     * refuse to work while it is false.
     */
    static boolean sdkInitialized;
    /**
     * Many methods write this just before they call their callback. Its starting value,
     * ERROR_NOT_INIT_SDK, is what setNotificationInfo reports while the SDK is not yet
     * initialized.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set by connectDevice, connectWspDevice, connectUserScaleDevice and buildProtocolHandler.
     * disconnectMac matches macs against it and clears it 200 ms after a matching disconnect. Its
     * type, category and VA or WSP flags decide which service handles disconnect, user switch,
     * user delete, identify weight and the fat switch.
     */
    private QNBleDevice currentDevice;
    /**
     * Set by connectBleKitchenDevice. disconnectMac checks it before the ruler and currentDevice,
     * so a kitchen mac only stops ScaleFoodietManager.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Exists only while a non-null discovery listener is set. startBleDeviceDiscovery reports a
     * missing listener when this is null, even if discoveryListener still holds an old value.
     */
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Created together with scaleEventReceiver by setDataListener. The scale connect calls and
     * buildProtocolHandler fail with ERROR_MISS_DATA_LISTENER when either one is null.
     */
    private DataReceiver dataReceiver;
    private KitchenReceiver kitchenReceiver;
    /**
     * Required only when connectWspDevice or connectUserScaleDevice receives an OTA config. Those
     * methods attach currentDevice to it.
     */
    private OtaReceiver otaReceiver;
    /**
     * Registered on the app context, not through LocalBroadcastManager, so it must be unregistered
     * through appContext. The field is non-null only while the receiver is registered.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Replaced on each setBleRulerListener call. connectRulerDevice requires it, and disconnectMac
     * uses its device to recognize a ruler mac.
     */
    private RulerReceiver rulerReceiver;
    /**
     * Built once by registerConnectionReceivers and then reused. It also carries the Wi-Fi config
     * set by connectDeviceSetWiFi into the type 140 branch of connectDevice.
     */
    private ConnectionReceiver connectionReceiver;
    /**
     * Delays the disconnect result in disconnectMac and is handed to each new DiscoveryReceiver.
     */
    private ContextHandler mainHandler;
    /**
     * Holds, under the appId as key, the time in ms of the last successful server fetch.
     * fetchFileFromServer reads it to rate-limit requests.
     */
    private PrefStore prefStore;
    /**
     * User of the last connect or buildProtocolHandler call. updateUserScaleIdentifyWeight and
     * setFatMeasurementSwitch refuse to run without it.
     */
    private QNUser currentUser;
    /**
     * Written only by setNotificationInfo after the SDK is initialized. Until then both values
     * stay empty strings.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    private Context appContext;
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Allowed package names from the last accepted configuration, split on commas. When the list
     * is empty, verifyAppId accepts any package.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Macs already handed to RegisterWifiTask. registerWiFiBleDevice answers OK at once for a mac
     * in this list and sends no request.
     */
    private List<String> wifiRegisteredMacs = new ArrayList<>();
    /**
     * Held for RegisterAsyncTask, which reads it in the background and clears it in
     * runPostExecute.
     */
    private QNResultCallback initCallback;
    /**
     * Set by each initSdk overload once argument checks pass. verifyAppId and fetchFileFromServer
     * compare or send this value.
     */
    private String appId;

    /**
     * Last Wi-Fi info built by connectWspDevice or connectUserScaleDevice after validation passed.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Only the application context is stored here and in the helpers, so the singleton does not
     * keep an Activity alive. Installing a fresh QNConfig means ConfigManager has a config from
     * the start, which getConfig and the connect calls read.
     */
    private QNBleApi(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        // ContextHandler calls Handler's no-argument constructor, which binds to the Looper of the
        // current thread. So the first getInstance call must come from a thread that has a Looper,
        // and delayed disconnect results arrive on that thread.
        mainHandler = new ContextHandler(appContext.getApplicationContext());
        prefStore = PrefStore.getInstance(appContext.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Builds the singleton on the first call only. The context passed in later calls is ignored.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Called by every initSdk overload before the result is known, so it runs even when init later
     * fails. Each call registers both receivers again, keeping the ones already made. Connection events
     * arrive over LocalBroadcastManager, while Bluetooth on and off is a system broadcast
     * registered on the app context.
     */
    private void registerConnectionReceivers() {
        // The existing receiver object is unregistered and then registered again with the same
        // filter, so its listener, device and Wi-Fi config survive a second initSdk and it is
        // registered only once.
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectionReceiver);
        } else {
            connectionReceiver = new ConnectionReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver,intentFilter);
        // appContext.unregisterReceiver throws for a receiver that is not registered. Here the
        // field is non-null only while registered, because setBleStateListener(null) unregisters
        // the receiver and sets the field to null in the same step.
        if (bluetoothStateReceiver != null) {
            appContext.unregisterReceiver(bluetoothStateReceiver);
        } else {
            bluetoothStateReceiver = new BluetoothStateReceiver();
        }
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bluetoothStateReceiver, stateFilter);
    }

    /**
     * dataReceiver must already be assigned, as setDataListener does just before this call. The
     * filter includes the connection-state action, so the receiver sees connection changes as well
     * as real-time weight, real-time data, stored data, battery and height-failure broadcasts.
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
     * Same pattern for scaleEventReceiver. It covers the user register, delete, visit and sync
     * events, SN and bow replies, reset, identify-weight and config results, and the
     * device-function report.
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
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, intentFilter);
    }

    /**
     * Reads the packed configuration file, strips newlines and outer whitespace, and passes the
     * text to decodeFileData. A missing file or empty content reports ERROR_FIRST_DATA_FILE_URI.
     * RegisterAsyncTask makes the first pass with apiMode false. fetchFileFromServer calls this
     * again with apiMode true on the local copy it keeps.
     */
    private void initFromFile(@NonNull String path, boolean apiMode, QNResultCallback resultCallback) {
        if (FileUtils.exists(appContext, path)) {
            String firstDataJson = FileUtils.read(appContext, path);
            // The regex \n removes every line feed, so a file wrapped over several lines unpacks
            // as one string.
            firstDataJson = firstDataJson.replaceAll("\\n", "").trim();
            QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "initSdk--初始化文件读取数据:" + firstDataJson + "；isLocal：" + apiMode);
            if (firstDataJson == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (firstDataJson.isEmpty()) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            decodeFileData(firstDataJson, apiMode, resultCallback);
        } else {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "initSdk--初始化文件地址错误,firstDataFilePath:" + path);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * Unpacks and parses the configuration, then decides whether to apply it. In apiMode, a file
     * older than the applied one by updateTimeStamp, or one naming another appId, is not applied;
     * the settings already applied are re-verified instead. Otherwise the appId must match
     * ignoring case, and a present package list must contain this app's package. An accepted file
     * is applied to SdkConfigHolder, and its list replaces packageNames.
     */
    private void decodeFileData(String json, boolean apiMode, QNResultCallback resultCallback) {
        String resultJson = YLPacker.unpack(json);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.8.8", "decodeFileData：" + resultJson);
        FileData fileData = FileDataParser.parse(resultJson);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "decodeFileData--解析出来的数据异常：" + resultJson);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.8.8", "decodeFileData--fileData：" + fileData);
        // Example: an applied updateTimeStamp of 200 and a cached file at 150 make the first test
        // true. The cached file is then skipped, and checkPackageName re-checks against the values
        // already held.
        if (apiMode && (SdkConfigHolder.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkConfigHolder.appId.equals(fileData.getAppId()))) {
            checkPackageName(resultCallback);
            return;
        }
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // contains here is a substring test on the comma-joined text, so the package "com.a"
        // passes for "com.a.app,com.b". verifyAppId later requires an exact entry and would report
        // ERROR_PACKAGE_NAME for it.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            if (!fileData.getPackageNameArray().contains(appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        SdkConfigHolder.apply(fileData);
        // Only a first-pass file with serverType 0 goes online. A copy read back with apiMode true
        // never starts another fetch, which ends the initFromFile → decodeFileData →
        // fetchFileFromServer cycle.
        boolean needWebCheck = fileData.getServerType() == 0 && !apiMode;
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are not trimmed, so "a, b" yields " b" with a leading space, which no
            // package name equals in verifyAppId.
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        // In the online branch, checkPackageName first reports the result for the offline file.
        // fetchFileFromServer then runs and can report again through its own initFromFile pass
        // with apiMode true.
        if (needWebCheck) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            checkPackageName(resultCallback);
            fetchFileFromServer(appId, resultCallback);
        } else {
            checkPackageName(resultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Turns verifyAppId's lastStatus into the sdkInitialized flag. On success it installs a
     * default ScanConfig before reporting, so scanning has a config once initialized. Unlike the
     * public methods, it accepts a null callback.
     */
    private void checkPackageName(QNResultCallback resultCallback) {
        verifyAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // The scan config is reset to the builder's defaults on every successful verification,
            // including re-checks after a server refresh.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (resultCallback != null) {
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (resultCallback != null) {
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Refreshes the configuration online at most once per 30 minutes for each appId. Inside that
     * window, and after a fetch that is written to disk, it re-initializes from the local copy
     * with apiMode true. Server code 50000 ends with ERROR_INVALIDATE_APP_ID. Code 20001, a failed
     * write or any other exception falls back to an existing local copy; with no copy, it
     * re-verifies the configuration already applied.
     */
    private void fetchFileFromServer(String appId, QNResultCallback resultCallback) {
        // A missing key yields 0. Example: a stored time 10 minutes ago gives a difference of
        // 600,000 ms, below 30 * 60 * 1000 = 1,800,000, so no request is sent and the local copy
        // is read.
        long lastRequestTime = prefStore.getLong(appId, 0);
        //30分钟内请求过则直接读取本地文件
        if ((System.currentTimeMillis() - lastRequestTime) < 30 * 60 * 1000) {
            initFromFile(FileUtils.getLocalPath(appContext), true, resultCallback);
            return;
        }
        try {
            // The request runs on whatever thread called this method; in the file-based initSdk
            // flow that is the work done in RegisterAsyncTask.runBackground.
            String jsonServerData = HttpClient.get(appId);
            String jsonServerDataDecode = YLPacker.unpack(jsonServerData);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "请求结果:", jsonServerDataDecode);
            // getString throws JSONException when "code" is absent, and the catch handles that
            // like any other failure.
            String code = new JSONObject(jsonServerDataDecode).getString("code");
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "请求服务器数据时，服务器提示频繁");
                // Throwing here reuses the catch block's fallback to the local copy instead of
                // repeating it.
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The time is saved before the write, so even a failed write holds off new requests
            // for the next 30 minutes.
            prefStore.putLong(appId, System.currentTimeMillis());
            // The raw packed response is written, not the unpacked text, because initFromFile
            // unpacks whatever it reads.
            boolean writeSuccess = FileUtils.write(appContext, jsonServerData);
            if (writeSuccess) {
                initFromFile(FileUtils.getLocalPath(appContext), true, resultCallback);
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "请求异常" + e.getLocalizedMessage());
            // A local copy from an earlier successful fetch takes priority over re-checking the
            // offline file alone.
            if (FileUtils.hasLocalCopy(appContext)) {
                initFromFile(FileUtils.getLocalPath(appContext), true, resultCallback);
            } else {
                QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageName(resultCallback);
            }
        }
    }

    //校验appId与当前应用包名
    private void verifyAppId(String appIdInput) {
        // Clearing the flag first means any failed re-check leaves the SDK uninitialized. The
        // appId must equal SdkConfigHolder.appId exactly, including case, and the app package must
        // equal one packageNames entry. The result goes only into lastStatus, which
        // checkPackageName then reads.
        sdkInitialized = false;
        String bleAppId = SdkConfigHolder.appId;
        if (appIdInput == null) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else if (!appIdInput.equals(bleAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            if (!packageNames.isEmpty()) {
                boolean contains = false;
                String currentPackageName = appContext.getPackageName();
                for (String packageName : packageNames) {
                    if (packageName.equals(currentPackageName)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                } else {
                    lastStatus = CheckStatus.OK;
                }
            } else {
                lastStatus = CheckStatus.OK;
            }
        }
    }

    /**
     * Runs only on API 21 and above and does nothing on older systems. The configured unit goes
     * through UnitTransform.bleToBroadcast before advertising. Both status callbacks are empty, so
     * a failed start is not reported to the app.
     */
    private void startAdvertise(QNConfig qnConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "发送增强广播");
            QNAdvertiseManager qnAdvertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            qnAdvertiseManager.advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    /**
     * Counterpart of startAdvertise, limited to API 21 and above in the same way.
     * stopBleDeviceDiscovery calls it under the same enhanced-broadcast flag.
     */
    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager qnAdvertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            qnAdvertiseManager.stop(appContext);
        }
    }

    /**
     * Shared pre-check for scanning and the connect calls. On failure it sets lastStatus and calls
     * the callback itself, so callers just return. Checks run in this order: BLE support, adapter
     * enabled, then location permission unless low power applies.
     */
    private boolean checkBle(@NonNull QNResultCallback resultCallback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "checkBle--没有开启蓝牙");
            return false;
        }
        // Low power comes from QNConfig.isNotCheckGPS or from BleUtils.isRunOnAndroid12Mode.
        // startBleDeviceDiscovery and the broadcast branch of connectDevice derive it the same
        // way.
        boolean isLowPow = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null) {
            isLowPow = qnConfig.isNotCheckGPS();
        }
        //Android12低功耗方案可以不需要用到GPS
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isLowPow = true;
        }
        // Location services being off is only logged. The check still returns true, so the scan
        // may start and find nothing.
        if (!isLowPow) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * Routes a mac to the kitchen, ruler or scale connection it belongs to, tested in that order.
     * Kitchen and ruler matches stop their service and then share the delayed success result
     * below.
     */
    private void disconnectMac(String mac, QNResultCallback resultCallback) {
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else if (rulerReceiver != null && rulerReceiver.getDevice() != null && mac.equals(rulerReceiver.getDevice().getMac())) {
            if (rulerReceiver.getDevice() != null && mac.equals(rulerReceiver.getDevice().getMac())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--断开围度尺的连接");
                TapeBleService.stop(appContext);
            }
        } else if (currentDevice == null) {
            // With no current device, nothing is stopped and OK is reported at once, without the
            // 200 ms delay.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!mac.equals(currentDevice.getMac())) {
            // A mac that is not the current device's is rejected without stopping any service.
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else {
            // The service to stop is picked by the same type tests used when connecting. Type 120
            // without one-to-one stops the broadcast service. Type 140 stops the VA or WSP
            // service. Type 160 stops the height service. A one-to-one 140 or 160 was started on
            // the broadcast service and stops it too. Any other type stops the BLE, broadcast and
            // kitchen connections together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
                //双模秤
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
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice方法调用");
        // The success result and the clearing of currentDevice arrive 200 ms after the stop call,
        // through mainHandler. Only the device of this mac is cleared, so one connected within
        // those 200 ms stays.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
                    kitchenDevice = null;
                }
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * @param appId         用户申请的app ID
     * @param firstDataFile 配置文件路径
     * @param callback      初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored before the task starts, because decodeFileData and verifyAppId compare against
        // this field.
        this.appId = appId;
        //保存APPID到外部
        BleScaleData.NOW_APP_ID = appId;
        try {
            initCallback = callback;
            // execute passes the path as params[0]. An empty path makes the task log and return
            // without ever calling the callback.
            new RegisterAsyncTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        registerConnectionReceivers();
    }

    /**
     * @param appId    用户申请的app ID
     * @param uri      第一个配置文件的存储路径
     * @param callback 初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // File(URI) accepts only absolute, hierarchical file-scheme URIs and throws
            // IllegalArgumentException for others, which the catch reports as
            // ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            String path = file.getAbsolutePath();
            initCallback = callback;
            new RegisterAsyncTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * @param appId     用户申请的app ID
     * @param json      第一个配置文件的内容
     * @param callback  初始化结果回调
     */
    public void initSdk(String appId, String json, boolean apiMode, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(json)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        initCallback = callback;

        // Same preparation as initFromFile: newlines and outer whitespace are removed before
        // unpacking.
        String resultJson = YLPacker.unpack(json.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "decodeFileData：" + resultJson);
        FileData fileData = FileDataParser.parse(resultJson);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "decodeFileData--解析出来的数据异常：" + resultJson);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Compared ignoring case here, while verifyAppId later compares appId with
        // SdkConfigHolder.appId exactly.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            if (!fileData.getPackageNameArray().contains(appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // Connection receivers are registered only after all checks pass and after
        // checkPackageName has reported.
        SdkConfigHolder.apply(fileData);
        checkPackageName(callback);
        registerConnectionReceivers();
    }

    /**
     * 扫描可用的设备，当发现到符合条件的设备，会在QNBleDeviceDiscoveryListener监听里面收到
     *
     * @param resultCallback 开启结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "startBleDeviceDiscovery还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBle(resultCallback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        boolean isLowPow = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null) {
            isLowPow = qnConfig.isNotCheckGPS();
            // Enhanced advertising starts before the scan when QNConfig asks for it.
            // stopBleDeviceDiscovery stops it again under the same flag.
            if (qnConfig.isEnhanceBleBroadcast()) {
                startAdvertise(qnConfig);
            }
        }
        //Android12低功耗方案可以不需要用到GPS
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isLowPow = true;
        }
        // isLowPow follows the same rule as checkBle: QNConfig skips the GPS check, or Android 12
        // mode is on.
        BleScanService.startScan(appContext, SCAN_ID, isLowPow);
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置蓝牙扫描监听
     *
     * @param discoveryListener 扫描监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before a new one is made, so it stops getting events
        // and only the new listener is called.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, mainHandler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 设置围度尺监听
     *
     * @param bleRulerListener 围度尺
     */
    public void setBleRulerListener(QNBleRulerListener bleRulerListener) {
        rulerReceiver = new RulerReceiver();
        rulerReceiver.setListener(bleRulerListener);
        rulerReceiver.register(appContext);
    }

    /**
     * 停止扫描设备
     *
     * @param resultCallback 结果回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback resultCallback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "进入stopBleDeviceDiscovery");

        // QNConfig is read here with no init check, so this method works before initSdk has
        // finished.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null && qnConfig.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }
        //广播秤直接回调停止扫描
        if (currentDevice != null && discoveryListener != null && (currentDevice.getDeviceType() == 124
                || currentDevice.getDeviceType() == 121
                || currentDevice.getDeviceType() == 120
                || currentDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (resultCallback != null) {
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "是广播秤 return");
            return;
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 连接一台设备
     *
     * @param device         扫描到的设备
     * @param qnUser         目标体重数据所属的用户，构建此数据的具体内容参照buildUser接口
     * @param resultCallback 结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //用户为空使用默认的
        if (qnUser == null) {
            // The default user has id 123456789, height 170, gender male and a birthday 30 years
            // before now, with no shape, goal, clothes weight, index or secret.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--qnUser==null,构建默认user");
            QNUser user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = user.create("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "构建用户:" + qnUser);
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(resultCallback)) {
            return;
        }
        // toBleUser returns null when the gender cannot be used, which is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // From here on the new device and user are stored, so a later failure in this method, such
        // as an invalid shape and goal pair, leaves them in place.
        currentDevice = device;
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
        // Without a QNConfig the unit is 0. The unit is mapped into the shared BleScaleConfig
        // before any service starts, so the service reads the current unit.
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        //设置桥接层的全局配置
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitUtils.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();
        // Algorithm choice: -1 from matchAlgorithm is an error; 0 or 10 defer to the device
        // default; a valid selfhood overrides both. Example: a match of 10, device default 4 and
        // no selfhood give 4; the same with a valid selfhood of 6 gives 6.
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "传入的用户信息 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "fmf: " + SdkConfigHolder.fmfVersion);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--秤类型:" + device.getDeviceType());
        // Category choice: type 120 without one-to-one gives 121 for a special broadcast scale and
        // 120 otherwise; any one-to-one device gives 124; Wi-Fi support gives 130; everything else
        // gives 100. The type 140 branch and category 127 overwrite this below.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isSpecialBroadcastScale()) {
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

        // Only devices that are neither type 120 nor one-to-one take this branch and get a
        // dedicated BLE service. The rest start ScaleBroadcastService.
        if (device.getDeviceType() != 120 && !device.getOneToOne()) {
            if (device.getDeviceType() == 140) {
                if (connectionReceiver != null) {
                    // The Wi-Fi config comes from connectDeviceSetWiFi. The fota url and
                    // encryption key come from a new QNUserScaleConfig, so they carry whatever
                    // that class starts with.
                    QNWiFiConfig wifiConfig = connectionReceiver.getWifiConfig();
                    //连接时带上已设置的配网信息
                    if (wifiConfig != null) {
                        QNUserScaleConfig scaleConfig = new QNUserScaleConfig();
                        WSPWiFIInfo wfiInfo = new WSPWiFIInfo();
                        wfiInfo.setWifiName(wifiConfig.getSsid());
                        wfiInfo.setWifiPassword(wifiConfig.getPwd());
                        wfiInfo.setServerUrl(wifiConfig.getServeUrl());
                        wfiInfo.setFotaUrl(scaleConfig.getOtaUrl());
                        wfiInfo.setEncryptionKey(scaleConfig.getEncryption());
                        bleScale.setWspWiFIInfo(wfiInfo);
                    }
                }
                bleScale.setScaleCategory(device.getCategory());
                bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
                // adjustAlgorithm combines the user's athlete type with the chosen algorithm. For
                // eight-electrode devices the next lines replace that result with 7.
                bleUser.setAlgorithm(AlgorithmMatcher.adjustAlgorithm(bleUser.getAthleteType(), algorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);
                if (device.isSupportEightElectrodes()) {
                    bleScale.setSupportWSPEight(true);
                    bleUser.setAlgorithm(7);
                }
                // Example: a VA device of category 128 gets category 128 plus visitor resistance
                // adjust and starts ScaleVAManagerService. A non-VA device takes both support
                // flags from the device and starts ScaleWspBleService.
                if (device.isVaScale()) {
                    if (device.getCategory() == 128) {
                        bleScale.setSupportVisitorResistanceAdjust(true);
                    }
                    ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--开启va蓝牙体脂秤连接服务");
                } else {
                    bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                    bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                    ScaleWspBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--开启wsp蓝牙体脂秤连接服务");
                }
            } else if (device.isLefuDevice()) {
                try {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                HeightScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--开启身高一体机连接服务");
            } else {
                // Category 127 forces algorithm 7 on both the scale and the user, and keeps 127 as
                // the category instead of 130 or 100.
                if (device.getCategory() == 127) {
                    bleScale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                    bleScale.setScaleCategory(device.getCategory());
                }
                ScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--开启蓝牙体脂秤连接服务");
            }
        } else {
            // Broadcast and one-to-one devices scan with the same low-power rule as discovery.
            // Enhanced advertising is started here too when configured.
            boolean isLowPow = false;
            QNConfig config = ConfigManager.getInstance().getConfig();
            if (config != null) {
                isLowPow = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startAdvertise(config);
                }
                // setDuration(0) changes the shared QNConfig held by ConfigManager, so the value
                // stays 0 for later calls as well.
                config.setDuration(0);
            }
            //Android12低功耗方案可以不需要用到GPS
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                isLowPow = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, isLowPow);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--开启蓝牙广播秤连接服务");
        }
        // OK is reported right after the service start call. The connection itself has not
        // happened yet.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp蓝牙wifi秤
     *
     * @param device         扫描到的设备
     * @param qnWspConfig    设备相关设置
     * @param resultCallback 结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }

        // Rejects isChange and isRegist both being true, but only outside visitor mode. A visitor
        // config with both set passes and is handled as a visitor below.
        if (((!qnWspConfig.isVisitor() && qnWspConfig.isChange()) && qnWspConfig.isRegist())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //ota监听
        QNBleOTAConfig otaConfig = qnWspConfig.getOtaConfig();
        // OTA data needs an OTA listener first. Otherwise progress would have no receiver to reach
        // the app.
        if (otaConfig != null && otaReceiver == null) {
            // 到这里说明传入ota数据 但监听未初始化
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(resultCallback)) {
            return;
        }
        // getCurUser is read again later. When it is null, the user-mode block below is skipped.
        QNUser user = qnWspConfig.getCurUser();
        BleUser bleUser;
        // With no current user, a blank BleUser with index and key -1 and today's birthday is
        // wrapped in a new QNUser. The following flag and algorithm reads then use that QNUser's
        // defaults.
        if (user == null) {
            //未设置用户信息直接进行配网
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.setBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user, device.isUserScale());
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        //设置用户基础信息
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        // Like the fat flag just above, this inverts the user's positive setting into the
        // BleUser's hide flag. The hide-weight and heart-rate flags come straight from the config.
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        //bow设备需要加密经纬度
        if (device.isSupportBow()) {
            // For bow devices both coordinates must be present and valid before they are encoded.
            // The encoded values are written back into the caller's qnWspConfig and sent below. If
            // either is empty, the connect continues with them unchanged. If either is invalid,
            // the connect fails with ERROR_ILLEGAL_ARGUMENT.
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateCodec.isValidCoordinate(longitude) && CoordinateCodec.isValidCoordinate(latitude)) {
                    qnWspConfig.setLongitude(CoordinateCodec.encode(longitude));
                    qnWspConfig.setLatitude(CoordinateCodec.encode(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }
        //存储当前设备和用户信息到内存
        currentDevice = device;
        // The same device and user go into every existing receiver, including otaReceiver, before
        // the remaining checks run.
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(currentDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(currentDevice);
        }

        // Same unit mapping and algorithm choice as connectDevice: -1 fails, 0 or 10 defer to the
        // device default, and a valid selfhood wins.
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = config == null ? 0 : config.getUnit();
        //设置桥接层的全局配置
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitUtils.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "selfhood:" + user.getSelfhood() + " fmf: " + SdkConfigHolder.fmfVersion);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        //QardioBase X 秤单独标记
        if ("QardioBase X".equals(device.getBluetoothName())) {
            // This flag is set only for an exact, case-sensitive match of the Bluetooth name.
            bleScale.setQardioScale(true);
        }

        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        //读 SN
        bleScale.setReadSN(qnWspConfig.isReadSN());
        // Reading the SN needs both this config flag and the device's support flag set just below.
        // The service receives both.
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--秤类型:" + device.getDeviceType());
        // The category is fixed at 131 whatever the device reports, unlike connectUserScaleDevice,
        // which uses the device's category.
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmMatcher.adjustAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        //八电极秤使用算法7
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        /**
         * 先处理用户相关
         */
        List<Integer> waitDeleteUser = qnWspConfig.getDeleteUsers();
        //需要删除的用户
        if (!waitDeleteUser.isEmpty()) {
            // Only a non-empty list is pushed to the shared WspUserDeleteConfig. An empty list
            // leaves whatever an earlier call set there.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : waitDeleteUser) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // Visitor mode sets visitor and sync. Register mode sets index -1 and needs a secret from
        // 1 to 9999, so buildUser's default secret 0 fails with ERROR_WSP_USER_SECRET. Otherwise,
        // unless toBleUser already chose visitor mode, the index must be 1 to 8, and isChange
        // requests a user sync.
        QNUser qnUser = qnWspConfig.getCurUser();
        if (qnUser != null) {
            if (qnWspConfig.isVisitor()) {
                //访客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                //注册模式
                bleUser.setUserIndex(-1);
                int secret = qnWspConfig.getCurUser().getSecret();
                if (secret < 1 || secret > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                int index = qnWspConfig.getCurUser().getIndex();
                if (index < 1 || index > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (qnWspConfig.isChange()) {
                    //需要进行用户同步
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        /**
         *处理Wifi
         */
        if (qnWspConfig.getWifiConfig() != null) {
            //判断Wifi
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                // A Wi-Fi config needs a non-empty ssid, a server url, a non-empty otaUrl and a
                // 16-character encryption key. The password is passed on unchecked.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断连接服务器地址
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            //判断ota
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断密钥
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断密钥格式
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Example: an encryption key "abcd" has length 4 and was rejected above. A
            // 16-character key reaches this point and is stored in the field and in the scale.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // The Wi-Fi info is set to null explicitly, so a connect without provisioning carries
            // no Wi-Fi info, even though the wifiInfo field keeps its last value.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice-配网信息为空");
        }
        bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
        bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
        //启动服务
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        // OK means the WSP service was started. Slot changes and provisioning results arrive later
        // through scaleEventReceiver and the other receivers.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤
     *
     * @param device         扫描到的设备
     * @param userScaleConfig  设备相关设置
     * @param resultCallback 结果回调
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig userScaleConfig, QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (userScaleConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // The same rule as connectWspDevice: isChange and isRegist together are refused only
        // outside visitor mode.
        if (((!userScaleConfig.isVisitor() && userScaleConfig.isChange()) && userScaleConfig.isRegist())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //ota监听
        QNBleOTAConfig otaConfig = userScaleConfig.getOtaConfig();
        // OTA data without an OTA listener is refused before any state changes.
        if (otaConfig != null && otaReceiver == null) {
            // 到这里说明传入ota数据 但监听未初始化
            QNLogUtils.error("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(resultCallback)) {
            return;
        }
        // With no current user, the same blank BleUser as in connectWspDevice is used, and the
        // user-mode block is skipped.
        QNUser user = userScaleConfig.getCurUser();
        BleUser bleUser;
        if (user == null) {
            //未设置用户信息直接进行配网
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.setBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            //QNUser -> bleUser
            bleUser = user.toBleUser(user, device.isUserScale());
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        //存储当前设备和用户信息到内存
        currentDevice = device;
        // From here on the device and user are stored, so later validation failures leave them
        // set.
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(currentDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(currentDevice);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = config == null ? 0 : config.getUnit();
        //设置桥接层的全局配置
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitUtils.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();

        // Algorithm choice follows connectDevice: -1 fails, 0 or 10 take the device default, and a
        // valid selfhood overrides both.
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "传入的用户信息 " + user);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "fmf: " + SdkConfigHolder.fmfVersion);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        //QardioBase X 秤单独标记
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        // Screen-off delay and SN reading come from this config. SN reading also needs the
        // device's support flag.
        bleScale.setDelayScreenOff(userScaleConfig.isDelayScreenOff());
        //读 SN
        bleScale.setReadSN(userScaleConfig.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        // Unlike connectWspDevice, the device's own category is passed on, so VA and WSP variants
        // keep their category.
        bleScale.setScaleCategory(device.getCategory());
        bleUser.setAlgorithm(AlgorithmMatcher.adjustAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        //八电极秤使用算法7
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        /**
         * 先处理用户相关
         */
        List<QNUser> allUsers = userScaleConfig.getUserlist();
        // Slots 1 to 8 that no registered user holds are listed for deletion. Example: users at 2
        // and 5 leave 1, 3, 4, 6, 7 and 8. An index outside 1 to 8, such as 0, is skipped. An
        // empty user list marks all eight slots.
        if (allUsers != null) {
            //所有用户对应index
            List<Integer> allIndexList = new ArrayList<>();
            // A user's index is copied as given. Duplicate indices are harmless, since the second
            // remove finds nothing.
            for (QNUser qnUser : allUsers) {
                allIndexList.add(qnUser.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "当前已注册用户坑位" + qnUser.getIndex());
            }
            //用户表，只需要从这个表里查询就能确定谁需要删除了
            List<Integer> userTable = new ArrayList<>(Arrays.asList(1,2,3,4,5,6,7,8));
            //从用户表中，删除所有已注册的用户，剩下的就是需要删除的用户
            for(Integer index: allIndexList) {
                // An index outside the table is skipped instead of removed, so out-of-range values
                // never change the result.
                if (!userTable.contains(index)) {
                    continue;
                }
                // index is an Integer, so List.remove(Object) runs and removes that value. With an
                // int it would call remove(int) and drop the element at that position instead.
                userTable.remove(index);
            }
            //处理需要删除的协议交互数据结构
            List<VisitUser> deleteUsers = new ArrayList<>();
            // Each remaining slot becomes a VisitUser that carries only its index.
            for(Integer index : userTable) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "当前需删除的用户坑位" + index);
            }
            //注册到桥接层里交互
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // A non-empty explicit delete list is set after the computed one, so it replaces it in
        // WspUserDeleteConfig.
        List<Integer> waitDeleteUser = userScaleConfig.getDeleteUsers();
        //需要删除的用户
        if (!waitDeleteUser.isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : waitDeleteUser) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // The mode rules match connectWspDevice, except that the errors are ERROR_USER_SECRET and
        // ERROR_USER_INDEX.
        if (userScaleConfig.getCurUser() != null) {
            if (userScaleConfig.isVisitor()) {
                //访客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (userScaleConfig.isRegist()) {
                //注册模式
                bleUser.setUserIndex(-1);
                // Example: a secret of 0 or 10000 fails. The range 1 to 9999 is stricter than
                // buildUser, which accepts any value of at least 0.
                int secret = userScaleConfig.getCurUser().getSecret();
                if (secret < 1 || secret > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--传入的用户secret错误：" + userScaleConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // Example: buildUser's default index 0 fails here, so a registered, non-visitor
                // user needs an index from 1 to 8.
                int index = userScaleConfig.getCurUser().getIndex();
                if (index < 1 || index > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + userScaleConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (userScaleConfig.isChange()) {
                    //需要进行用户同步
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        /**
         *处理Wifi
         */
        if (userScaleConfig.getWifiConfig() != null) {
            //判断Wifi
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断连接服务器地址
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getServeUrl()) ) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断ota
            if (TextUtils.isEmpty(userScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断密钥
            if (TextUtils.isEmpty(userScaleConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断密钥格式
            if (userScaleConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
            wifiInfo.setServerUrl(userScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(userScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(userScaleConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice-配网信息为空");
        }
        // VA and WSP devices get the same two fat settings but in different config types attached
        // to the BleUser.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);
            // Any area code other than Asia gives fat grade 2. Asia gives 1.
            if (userScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            if (device.getCategory() == 128) {
                bleScale.setSupportVisitorResistanceAdjust(true);
            }
            // As in connectDevice, VA category 128 gets visitor resistance adjust turned on before
            // the VA service starts.
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // Non-VA scales take identify-weight and resistance-adjust support from the device,
            // then start the WSP service.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }
        // OK is reported once a service was started. Slot deletions and provisioning happen later
        // over the connection.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开连接设备--参数对象
     * 只有当前连接的设备才能断开
     *
     * @param device         扫描到的设备
     * @param resultCallback 结果回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // The result arrives either at once, for no current device or a wrong mac, or 200 ms later
        // through mainHandler.
        disconnectMac(device.getMac(), resultCallback);
    }

    /**
     * 断开连接设备--mac
     * 只有当前连接的设备才能断开
     *
     * @param mac            扫描到的设备mac
     * @param resultCallback 结果回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "设置断开的设备mac为Null");
            return;
        }
        // disconnectRulerDevice also arrives here, so a ruler disconnect needs an initialized SDK.
        disconnectMac(mac, resultCallback);
    }

    /**
     * 设置设备连接状态监听
     *
     * @param connectionChangeListener 连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            //手机设备不支持蓝牙BLE
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (connectionChangeListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleConnectionChangeListener--设置连接状态监听");
        // Setting the device here matters when a device is already connected; connect calls update
        // it again later.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(connectionChangeListener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙系统状态监听
     *
     * @param listener 蓝牙系统状态监听
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // A null listener unregisters the system receiver and drops it. Connection receivers are
        // not touched.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setBleStateListener--listener==null");
            //unregister
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // This receiver is created in registerConnectionReceivers during initSdk, or here when it
        // is missing. No BLE support or no permission is reported straight to the listener and
        // ends the call.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, stateFilter);
        }
        // The listener is swapped on the existing receiver, so no second registration happens.
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * 接收实时数据的回调
     *
     * @param dataListener 设置接收秤数据监听
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setDataListener--listener==null");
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
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "setDataListener--设置蓝牙数据监听");
        // Both old receivers are unregistered before new ones are made, so the old listener stops
        // receiving events.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
        }
        // The receiver must be assigned before registerDataReceivers, which registers whatever the
        // field holds.
        dataReceiver = new DataReceiver(currentDevice, currentUser, dataListener);
        registerDataReceivers();

        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "setDataListener--设置秤事件监听");
        // Same ordering for the scale receiver and registerScaleReceivers.
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, dataListener);
        registerScaleReceivers();
    }

    /**
     * 设置真实厨房秤的厨房秤数据监听
     *
     * @param listener 设置厨房秤数据监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);
        // The constructor argument is the first action, and the connection-state and error actions
        // are added to it.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }


    /**
     * 设置OTA进度回调监听
     *
     * @param otaListener OTA监听
     */
    public void setQNBleOTAListener(QNBleOTAListener otaListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (otaListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(otaListener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * 获取SDK配置，未设置时返回新的默认配置
     *
     * @return SDK配置
     */
    public QNConfig getConfig() {
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    /**
     * 根据目标单位转换体重
     *
     * @param weight     体重kg
     * @param targetUnit 目标单位
     * @return 转换之后的体重
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        return WeightConverter.convert(weight, UnitUtils.toScaleUnit(targetUnit));
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId       用户的id
     * @param height       身高 单位厘米
     * @param gender       性别 male/female
     * @param birthday     出生年月日 1987-01-01
     * @param resultCallback 结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId        用户的id
     * @param height        身高 单位厘米
     * @param gender        性别 male/female
     * @param birthday      出生年月日 1987-01-01
     * @param athleteType   运动员模式类型，只能为0或1
     * @param resultCallback  结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId       用户的id
     * @param height       身高 单位厘米
     * @param gender       性别 male/female
     * @param birthday     出生年月日 1987-01-01
     * @param userShape    体型
     * @param userGoal     目标
     * @param resultCallback 结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0, 0, 0, resultCallback);
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId        用户的id
     * @param height        身高 单位厘米
     * @param gender        性别 male/female
     * @param birthday      出生年月日 1987-01-01
     * @param athleteType   运动员模式类型，只能为0或1
     * @param userShape     体型
     * @param userGoal      目标
     * @param resultCallback  结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0, 0, 0, resultCallback);
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId        用户的id
     * @param height        身高 单位厘米
     * @param gender        性别 male/female
     * @param birthday      出生年月日 1987-01-01
     * @param athleteType   运动员模式类型，只能为0或1
     * @param userShape     体型
     * @param userGoal      目标
     * @param clothesWeight 穿衣重量 单位kg(clothesWeight≥0)
     * @param resultCallback  结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, resultCallback);
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId        用户的id
     * @param height        身高 单位厘米
     * @param gender        性别 male/female
     * @param birthday      出生年月日 1987-01-01
     * @param athleteType   运动员模式类型，只能为0或1
     * @param userShape     体型
     * @param userGoal      目标
     * @param clothesWeight 穿衣重量 单位kg(clothesWeight≥0)
     * @param index         用户索引(index≥0)
     * @param secret        用户密钥(secret≥0)
     * @param resultCallback  结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int index, int secret,
                            @NonNull QNResultCallback resultCallback) {
        // The indicator config defaults to null here. The full version passes it to QNUser.create
        // unchanged.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,
                clothesWeight, index, secret, null, resultCallback);
    }

    /**
     * 创建用户信息，必须设置
     *
     * @param userId        用户的id
     * @param height        身高 单位厘米
     * @param gender        性别 male/female
     * @param birthday      出生年月日 1987-01-01
     * @param athleteType   运动员模式类型，只能为0或1
     * @param userShape     体型
     * @param userGoal      目标
     * @param clothesWeight 穿衣重量 单位kg(clothesWeight≥0)
     * @param index         用户索引(index≥0)
     * @param secret        用户密钥(secret≥0)
     * @param indicateConfig  指示灯配置
     * @param resultCallback  结果回调
     */
    public QNUser buildUser(@NonNull String userId,
                            int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret,
                            QNIndicateConfig indicateConfig, @NonNull QNResultCallback resultCallback) {
        // Validates in a fixed order and reports the first failure, returning null. On success it
        // reports OK and returns the user. No device is involved, so index and secret only need to
        // be at least 0 here, while the user-scale connects later need index 1 to 8 and
        // register-mode secret 1 to 9999.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only the exact lowercase strings "male" and "female" pass. "Male" fails with
        // ERROR_USER_GENDER.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // An empty userId still passes. Only null is rejected.
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative result from DateUtils.compareWithNow rejects the birthday with
        // ERROR_USER_BIRTHDAY.
        if (DateUtils.compareWithNow(birthday) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //匹配算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Zero passes for both index and secret, so the default user from shorter overloads is
        // accepted here.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The computed algorithm is not stored. Connect calls match it again from the user's shape
        // and goal.
        QNUser qnUser = new QNUser().create(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "构建用户:" + qnUser);
        CheckStatus status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 根据扫描结果构建体重秤设备
     *
     * @param bluetoothDevice 扫描到的设备
     * @param rssi            rssi
     * @param scanRecord      广播数据
     * @param resultCallback    结果回调
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice qnDevice = new QNBleDevice();
        // parseBroadcast returns the device to use, or null for scan data it cannot read, so its
        // result replaces the empty instance.
        qnDevice = qnDevice.parseBroadcast(bluetoothDevice, rssi, scanRecord);
        if (qnDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only the failure paths above call the callback.
        return qnDevice;
    }

    /**
     * 根据mac和型号构建设备
     *
     * @param mac    扫描到的设备mac
     * @param modeId 设备型号
     */
    public QNBleDevice buildFlutterDevice(String mac, String modeId) {
        QNBleDevice qnDevice = new QNBleDevice();
        qnDevice = qnDevice.parseFlutterDevice(mac,modeId);
        return qnDevice;
    }
    /**
     * 构建广播体重秤数据,解析扫描到的设备为广播秤设备
     *
     * @param bluetoothDevice 扫描到的设备
     * @param rssi            rssi
     * @param scanRecord      广播数据
     * @param resultCallback    结果回调
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The record is parsed before the type checks, so scanRecord must be a full advertisement
        // byte array.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        // The type is worked out before validation, but it is used only when the scan passes both
        // checks.
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanResultChecker.isValidScanResult(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Both accepted types produce a QNBleBroadcastDevice built with the application context.
        if (type == 121 || type == 120) {
            QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
            broadcastDevice.buildData(appContext, scanResult);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return broadcastDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 构建厨房秤设备模型
     *
     * @param bluetoothDevice 扫描到的设备
     * @param rssi            rssi
     * @param scanRecord      广播数据
     * @param resultCallback    结果回调
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanResultChecker.isValidScanResult(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The boolean passed to buildData is the only difference between the two accepted types.
        if (type == 123) {
            QNBleKitchenDevice qnDevice = new QNBleKitchenDevice();
            qnDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnDevice;
        } else if (type == 101) {
            QNBleKitchenDevice qnDevice = new QNBleKitchenDevice();
            qnDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册wifi体重秤设备
     *
     * @param device         双模秤设备
     * @param resultCallback callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        if (device.getDeviceType() == 140) {
            //设备异常，该方法不支持用户管理秤
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        //支持wifi的蓝牙秤才需要注册，已注册过的直接返回成功
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A mac already in the list is answered OK without a network request.
            if (wifiRegisteredMacs.size() > 0 && wifiRegisteredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                // The task gets appId, mac and model id, plus the shared list and the callback, so
                // it reports the result itself.
                new RegisterWifiTask(this, resultCallback, wifiRegisteredMacs).execute(appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }


    /**
     * 配置wifi连接并连接wifi体重秤设备方法
     *
     * @param device         双模秤设备
     * @param user           用户信息
     * @param qnWiFiConfig   wifi信息
     * @param resultCallback callback
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig qnWiFiConfig, QNResultCallback resultCallback) {
        if (device.getDeviceType() == 140) {
            // For type 140 the call is refused when checkServerVail returns true.
            if (qnWiFiConfig.checkServerVail()) {
                CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                resultCallback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                        + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
                return;
            }
        }
        // Any device must support Wi-Fi and have a valid password and ssid. A device without Wi-Fi
        // gets ERROR_DEVICE_TYPE.
        if (device.isSupportWifi()) {
            //双模秤设备
            if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
                CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                resultCallback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
                return;
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        // connectionReceiver exists only after initSdk, so its absence is reported as not
        // initialized.
        if (connectionReceiver == null) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The config stays on the receiver after this call, so a later connectDevice for a type
        // 140 device reuses it.
        connectionReceiver.setWifiConfig(qnWiFiConfig);
        connectDevice(device, user, resultCallback);
    }

    /**
     * 设置日志监听
     *
     * @param listener 外部log监听
     */
    public void setLogListener(final QNLogListener listener) {
        QNExternalLogManager qnExternalLogManager = QNExternalLogManager.getInstance();
        qnExternalLogManager.setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                // The wrapper returns 1 to QNExternalLogManager as its maxFileSave value.
                return 1;
            }

            @Override
            public void onExternalLog(String line) {
                if (listener != null) {
                    listener.onLog(line);
                }
            }
        });
    }

    /**
     * 创建协议处理对象
     *
     * @param device   设备
     * @param user     用户
     * @param delegate 协议数据代理
     * @param resultCallback 结果回调
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback resultCallback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Like the connect calls, this stores the device and user before the algorithm check, so a
        // failure there leaves them set.
        currentDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(user);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = config == null ? 0 : config.getUnit();
        //设置桥接层的全局配置
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitUtils.toScaleUnit(unit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        // Category: type 160 gives 126, Wi-Fi support gives 130, everything else gives 100. There
        // is no one-to-one or broadcast case here.
        if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置通知信息
     *
     * @param title   消息标题
     * @param content 消息内容
     * @param resultCallback callback
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setNotificationInfo--callback==null");
            return;
        }
        // Reports lastStatus as it stands, which may be an earlier error rather than
        // ERROR_NOT_INIT_SDK.
        if (!sdkInitialized) {
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        notificationTitle = title;
        notificationContent = content;
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质推算
     *
     * @param user                用户
     * @param districtCode 用户地区  亚洲AreaTypeAsia 国际AreaTypeInternational
     * @param weight              体重 单位(kg)
     * @param measureTime         设备测量结束时间
     * @return 体质推算数据
     */
    public QNScaleData physiqueCalculation(QNUser user, int districtCode, double weight, Date measureTime) {
        if (!SdkConfigHolder.isSupportPhysique()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "当前配置不支持体质推算");
            return null;
        }
        // Converted with the user-scale flag false, since no device is involved.
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        // An Asia area code passes 8 as the first argument, any other code passes 1. Height, age,
        // gender and athlete type come from the converted user.
        data.initWithSecAthlete(districtCode == QNAreaType.AreaTypeAsia.getCode() ? 8 :
                        1, bleUser.getHeight(), bleUser.calcAge(),
                bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        QNScaleData qnScaleData = new QNScaleData();
        qnScaleData = qnScaleData.convertDataWithPhysiqueCalculation(data);
        return qnScaleData;
    }

    /**
     * 本地生成测量数据
     * @param user 用户
     * @param mModeId 设备型号
     * @param weight 体重 单位kg
     * @param res50      50k阻抗
     * @param res500     500k阻抗
     * @param heartRate  心率
     * @param hmac     hmac
     * @param measureTime 测量时间
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String mModeId, double weight,
                                         int res50, int res500, int heartRate, String hmac, Date measureTime) {
        //存放服务器数据
        QNScaleStoreData qnScaleStoreData = new QNScaleStoreData();
        // Checks the app's values against the record packed in hmac before rebuilding a
        // measurement. Weight may differ by at most 0.5 kg; time, model id, heart rate and both
        // resistances must match. Any mismatch or JSON error returns null.
        String dataJson = YLPacker.unpack(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        // A null unpack result stops here, before JSONObject would throw on it.
        if (dataJson == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "hmac 不合法，无法进行解析");
            return null;
        }
        String model_id; //秤的型号
        double hWeight; //秤的测量体重
        int hResistance_50; //电阻 50KHZ
        int hResistance_500; //电阻 500KHZ
        int hHeartRate; //心率
        int category = 0;
        int user_scale_flag = 0;
        String mac = "";
        // measure_time can be a string or a number, so it is kept as an Object and compared as
        // text below.
        Object hMeaureTime; //测量时间 类型：String或者秒数
        String measureTimeS = "";

        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            model_id = jsonObject.getString("model_id");
            hWeight = jsonObject.getDouble("weight");
            hMeaureTime = jsonObject.get("measure_time");
            hResistance_50 = jsonObject.getInt("resistance_50");
            hResistance_500 = jsonObject.getInt("resistance_500");
            hHeartRate = jsonObject.getInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                user_scale_flag = jsonObject.getInt("user_scale_flag");
            }
            //秤的体重应该与解析出的体重一致
            if (Math.abs(hWeight - weight) > 0.5) {
                // Example: 70.0 against a recorded 70.4 differs by 0.4 and passes; 70.6 differs by
                // 0.6 and is rejected.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // A string time is compared with measureTime formatted as yyyy-MM-dd HH:mm:ss in the
            // default time zone. A mismatch in zone or format rejects the data.
            if (hMeaureTime instanceof String) {
                measureTimeS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
            } else {
                // Any other value is compared with whole seconds. Example: getTime() of 5999 ms
                // becomes "5".
                measureTimeS = String.valueOf(measureTime.getTime() / 1000);
            }
            //测量时间应该一致
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTimeS)) {
                // Comparison ignores case and uses String.valueOf, so a numeric record must print
                // exactly like the computed seconds.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "上传时间不一致,measureTime=" + measureTimeS + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            //设备型号应该与传入的设备型号一致
            if (TextUtils.isEmpty(model_id) || !model_id.equals(mModeId)) {
                // An empty model id in the record also fails, whatever mModeId is.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + model_id + "modeId： " + mModeId);
                return null;
            }
            //心率应该与传入的一致
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            //阻抗应该与传入的一致
            if (Math.abs(res50 - hResistance_50) > 0.5 || Math.abs(res500 - hResistance_500) > 0.5) {
                // The values are ints, so a difference above 0.5 means any difference of 1 or
                // more. Both resistances must be equal.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "阻抗不一致,resistance=" + res50 + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "阻抗不一致,secResistance=" + res500 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The mac may stay empty when the record has none. The device is built from mac and model
        // id only.
        QNBleDevice qnBleDevice = new QNBleDevice().parseFlutterDevice(mac,mModeId);
        qnScaleStoreData.setUser(user);
        qnScaleStoreData.setWeight(weight);
        // The stored resistances are derived, not copied, with half-up rounding. Example: res50
        // 500 and res500 400 give 1200 − 750 = 450 here. With res50 501 the result is 448.5, which
        // rounds to 449.
        qnScaleStoreData.setResistance50(new BigDecimal(String.valueOf(res500 * 3 - res50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        // Same inputs give 750 − 400 = 350. With res50 501, 751.5 − 400 = 351.5 rounds to 352.
        qnScaleStoreData.setResistance500(new BigDecimal(String.valueOf(res50 * 1.5 - res500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        qnScaleStoreData.setHeartRate(heartRate);
        qnScaleStoreData.setCategory(category);
        qnScaleStoreData.setMeasureTime(measureTime);
        qnScaleStoreData.setUserScaleFlag(user_scale_flag);
        qnScaleStoreData.setDevice(qnBleDevice);
        // The result is built from the store data set above: user, weight, derived resistances,
        // heart rate, category, time, flag and device.
        return qnScaleStoreData.generateScaleData();
    }

    /**
     * 获取当前设备蓝牙系统状态
     *
     * @return 蓝牙系统状态
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState, not the enum itself, so reordering that enum
        // changes the numbers callers get.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // Any exception while reading the adapter, such as a missing permission, falls through to
        // Unknown.
        try {
            //可能没有蓝牙权限
            if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            if (!BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception e) {
        }
        // Reached only when the adapter read threw an exception.
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param device         扫描到的设备
     * @param resultCallback 连接厨房秤结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectBleKitchenDevice");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(resultCallback)) {
            return;
        }
        // The device is stored before the start call, so an early disconnect call can already
        // recognize it.
        kitchenDevice = device;
        kitchenReceiver.setDevice(device);

        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        // OK means the connect was started. Data and state come later through kitchenReceiver.
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置蓝牙厨房秤全局配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig qnBleKitchenConfig) {
        KitchenConfigManager.getInstance().setConfig(qnBleKitchenConfig);
    }

    /**
     * 恢复出厂设置
     *
     * @param resultCallback 结果回调
     */
    public void restoreFactorySettingsCallback(QNResultCallback resultCallback) {
        if (ScaleWspBleService.reset(appContext)) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 切换到指定用户
     *
     * @param qnUser         用户
     * @param resultCallback 结果回调
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback resultCallback) {
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser, currentDevice.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "switchUserScaleUser--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "切换到用户 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "fmf: " + SdkConfigHolder.fmfVersion);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.adjustAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        //八电极秤使用算法7
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        // Only the VA service is asked, whatever kind of scale currentDevice is.
        boolean isSwitchSuccess = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);

        if (isSwitchSuccess) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 支持删除用户，传入用户在秤上对应的index
     *
     * @param waitDeleteUser 秤上需要删除用户的index集合
     * @param resultCallback 结果回调
     */
    public void deleteScaleUsers(List<Integer> waitDeleteUser, QNResultCallback resultCallback) {
        boolean isSuccess = false;
        if (currentDevice != null) {
            // The category comes from the device as scanned, not from the category a connect call
            // may have overridden.
            switch (currentDevice.getCategory()) {
                case 128:
                case 129:
                case 134:
                    isSuccess = ScaleVAManagerService.getInstance(appContext).deleteUser(waitDeleteUser);
                    break;
                case 131:
                    isSuccess = ScaleWspBleService.deleteUser(appContext, waitDeleteUser);
                    break;
                case 132:
                    isSuccess = ScaleNewWspService.deleteUser(appContext, waitDeleteUser);
                default:
                    break;
            }
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     *支持更新身份识别体重
     *@param updateIndentifyWieght 需要更新的体重值
     *@param resultCallback 结果回调
     */
    public void updateUserScaleIdentifyWeight(double updateIndentifyWieght, QNResultCallback resultCallback) {
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        // The value is passed to the service unchanged. Any unit handling is left to it.
        if (currentDevice.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(appContext).identifyWeight(updateIndentifyWieght);
        } else if (currentDevice.isWspScale()) {
            isSuccess = ScaleWspBleService.identifyWeight(appContext, updateIndentifyWieght);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Same pattern as updateUserScaleIdentifyWeight: VA first, then WSP, with both flags passed
     * through unchanged. Any other case gives ERROR_DEVICE_TYPE.
     */
    public void setFatMeasurementSwitch(boolean length, boolean isMeasureFat, QNResultCallback resultCallback) {
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        if (currentDevice.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(length,isMeasureFat);
        } else if (currentDevice.isWspScale()) {
            isSuccess = ScaleWspBleService.setFatMeasurementSwitch(appContext, length,isMeasureFat);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置忽略广播保活数据
     * @param isBackGroundLostNotSupportAdvertise       是否忽略
     */
    public void setIgnoreAdvertise(boolean isBackGroundLostNotSupportAdvertise){
        BleUtils.setIgnoreAdvertise(isBackGroundLostNotSupportAdvertise);
    }

    /**
     * 读取SDK授权的设备信息
     *
     * @param resultCallback 结果回调
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback resultCallback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The timestamp is stored as text, so every map value is a String.
        Map<String, String> listMap = new HashMap<>();
        listMap.put("update_time_stamp", String.valueOf(SdkConfigHolder.updateTimeStamp));
        List<FileData.ModelsBean> models = SdkConfigHolder.models;
        // The models come from the last configuration applied to SdkConfigHolder, not from the
        // file on disk.
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean modelsBean = models.get(i);
            listMap.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return listMap;
    }

    /**
     * 连接设备
     *
     * @param device         设备
     * @param resultCallback 结果回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback resultCallback) {
        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.8.8", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The device goes onto the receiver before the service starts, so disconnectMac can
        // recognize its mac.
        rulerReceiver.setDevice(device);

        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(device.getMac());
        tapeUser.setInternalModel(device.getModeId());
        tapeUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(appContext, tapeUser);
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.8.8", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备
     *
     * @param device         设备
     * @param resultCallback 结果回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback resultCallback) {
        disconnectDevice(device.getMac(), resultCallback);
    }

    /**
     * Carries initSdk's file path into initFromFile with apiMode false, then clears initCallback
     * in runPostExecute. The callback runs from inside initFromFile, not from the post step.
     */
    private static class RegisterAsyncTask extends BaseAsyncTask<QNBleApi, String, Void, Void> {

        public RegisterAsyncTask(QNBleApi innerObj) {
            super(innerObj);
        }

        @Override
        protected void runPreExecute(QNBleApi params) {
        }

        @Override
        protected Void runBackground(QNBleApi outer, String... params) {
            // A missing path or callback ends the pass quietly, and the initSdk caller gets no
            // result at all.
            if (TextUtils.isEmpty(params[0]) || outer.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }
            // apiMode false marks the first pass, so decodeFileData may go on to the server check.
            outer.initFromFile(params[0], false, outer.initCallback);
            return null;
        }

        @Override
        protected void runPostExecute(QNBleApi body, Void aVoid) {
            // The running pass already holds the callback as a parameter, so clearing the field
            // does not stop results that are still coming.
            body.initCallback = null;
        }
    }

    /**
     * Holder for the lazily made singleton. The lint suppression covers the static field, whose
     * object keeps only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Only the first call builds the instance. Later contexts are ignored.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * handleMessage only checks that the weakly held context is still alive and does nothing else.
     * Posted Runnables, such as the delayed disconnect result, run through Handler's callback path
     * and never reach handleMessage.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The application context lives as long as the process, so this check does not fail in
            // normal use.
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }
}
