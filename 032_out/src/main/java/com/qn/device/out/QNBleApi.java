/*
 * Acts as the single entry point of a Bluetooth scale SDK. It checks an app id and a packed
 * licence file, and it gates almost every other call on the static flag sdkInitialized. It turns
 * QNUser and QNBleDevice into BleUser and BleScale models, and it starts the connection service
 * that matches the device type. Results reach callers through QNResultCallback and through local
 * broadcast receivers. The instance holds shared state: currentDevice, currentUser, the receivers
 * and the static lastStatus. The expected order is getInstance, then initSdk, then the listener
 * setters (setDataListener before any connect), then discovery or a connect call, then disconnect.
 */
package com.qn.device.out;

import qn.sdk.internal.config.ConfigManager;
import qn.sdk.internal.config.UnitUtils;
import qn.sdk.internal.receiver.BluetoothStateReceiver;
import qn.sdk.internal.receiver.ConnectionStateReceiver;
import qn.sdk.internal.receiver.DeviceDiscoveryReceiver;
import qn.sdk.internal.receiver.RulerReceiver;
import qn.sdk.internal.util.AlgorithmUtils;
import qn.sdk.internal.util.BaseAsyncTask;
import qn.sdk.internal.util.CoordinateUtils;
import qn.sdk.internal.util.DateUtils;
import qn.sdk.internal.util.FileDataDecoder;
import qn.sdk.internal.util.FileUtils;
import qn.sdk.internal.util.HttpRequester;
import qn.sdk.internal.util.PreferenceStore;
import qn.sdk.internal.util.ScaleFilter;
import qn.sdk.internal.util.SdkConstants;
import qn.sdk.internal.util.WeightConverter;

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
 *  qn ble api
 */
public class QNBleApi implements QNUnit {

    /**
     * Scan identifier passed to BleScanService.startScan. Scans started by this class are tagged
     * with this value.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private static final String TAG = "QNBleApi-qnsdkX-2.8.10";
    /**
     * Holds the application context, never the context the caller passed in, so the long-lived
     * singleton does not keep an Activity alive.
     */
    private Context context;
    /**
     * Used to post the delayed disconnect result and handed to DeviceDiscoveryReceiver. It is
     * built in the constructor with Handler's no-argument constructor, so the first getInstance
     * call must come from a thread that has a Looper. Otherwise Android throws when the handler is
     * created.
     */
    private ContextHandler handler;
    /**
     * Callback kept only for the duration of an InitTask run, because the task reads it through
     * the handle. InitTask.postExecute sets it back to null.
     */
    private QNResultCallback resultCallback;
    /**
     * App id from the most recent initSdk call. It is read later by verifyAppId,
     * fetchRemoteFileData and the Wi-Fi registration task, so a second initSdk with another id
     * changes all three.
     */
    private String appId;
    /**
     * Device of the last successful connect setup or buildProtocolHandler. disconnectByMac,
     * stopBleDeviceDiscovery and the user-scale operations read it. The delayed disconnect
     * runnable clears it when the MACs match.
     */
    private QNBleDevice currentDevice;
    /**
     * Set by connectBleKitchenDevice and checked first in disconnectByMac. Nothing in this class
     * resets it to null.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * User paired with currentDevice. updateUserScaleIdentifyWeight and setFatMeasurementSwitch do
     * nothing unless both are non-null.
     */
    private QNUser currentUser;
    /**
     * Preference store used by fetchRemoteFileData to remember, per app id, when the last
     * successful remote fetch happened.
     */
    private PreferenceStore cacheStore;
    /**
     * Package names split from the licence file's comma-separated list in decodeFileData. When the
     * list is empty, verifyAppId accepts any package.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * MACs already registered for Wi-Fi. The list is shared with WifiRegisterTask, and a MAC found
     * here makes registerWiFiBleDevice report OK without a new request.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * startBleDeviceDiscovery needs both this and discoveryReceiver to be non-null before it will
     * start a scan.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Local broadcast receiver for scan events. It is replaced on each non-null
     * setBleDeviceDiscoveryListener call and unregistered on a null one.
     */
    private DeviceDiscoveryReceiver discoveryReceiver;
    /**
     * Created once by registerConnectionReceivers. Connect methods give it the current device, and
     * connectDeviceSetWiFi stores the Wi-Fi config on it.
     */
    private ConnectionStateReceiver connectionReceiver;
    /**
     * System receiver for adapter on/off changes. It is registered on the real context because
     * that action is a system broadcast, not a local one.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Created by setDataListener. Every connect method and buildProtocolHandler refuses to run
     * while it is null.
     */
    private DataReceiver dataReceiver;

    /**
     * Created together with dataReceiver by setDataListener. It takes the scale-management
     * broadcasts such as user register, delete and visit results.
     */
    private ScaleReceiver scaleReceiver;
    /**
     * Required by connectBleKitchenDevice. It is replaced or cleared by setKitchenDataListener.
     */
    private KitchenReceiver kitchenReceiver;
    /**
     * Required by the WSP and user-scale connect methods whenever their config carries an OTA
     * config.
     */
    private OtaReceiver otaReceiver;
    /**
     * Created lazily by setBleRulerListener and needed by connectRulerDevice. disconnectByMac also
     * reads its device to recognise a ruler MAC.
     */
    private RulerReceiver rulerReceiver;
    private String notifyTitle = "";
    private String notifyContent = "";
    /**
     * Wi-Fi provisioning data built by the last connectWspDevice or connectUserScaleDevice call
     * that had a Wi-Fi config. A call without a Wi-Fi config leaves the old value here.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Static flag gating most public calls. checkPackageName sets it to true only on OK, and
     * verifyAppId sets it to false at its start, so a failed re-initialisation disables a
     * previously working SDK.
     */
    static boolean sdkInitialized;

    /**
     * Each call overwrites this last result. Some methods, for example setNotificationInfo, report
     * whatever status an earlier call left.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Keeps the context weakly. Work posted with postDelayed runs as a message callback, and
     * Handler.dispatchMessage runs such callbacks without going through handleMessage.
     */
    private static class ContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        /**
         * The implicit super() call binds the handler to the Looper of the thread that runs this
         * constructor.
         */
        public ContextHandler(Context context) {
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
     * Runs once per process, through SingletonHolder.init. It installs a fresh default QNConfig
     * into ConfigManager, so any config stored there before the first getInstance call is
     * replaced.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new ContextHandler(context.getApplicationContext());
        this.cacheStore = PreferenceStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return 单例
     */
    public static QNBleApi getInstance(Context context) {
        // After the first call the instance already exists, so the context passed on later calls
        // is only used to reach getApplicationContext and is otherwise ignored.
        SingletonHolder.init(context.getApplicationContext());
        return SingletonHolder.instance;
    }

    /**
     * The lint suppression is needed because the static instance holds a Context. That context is
     * the application context taken in the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static QNBleApi instance;

        /**
         * Creates the instance only when the field is still null. The method has no
         * synchronisation.
         */
        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Safe to call repeatedly: each receiver is created and registered only while its field is
     * null. Every initSdk overload calls this once its argument checks pass.
     */
    private void registerConnectionReceivers() {
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            // Registered with LocalBroadcastManager, so it only sees connection broadcasts sent
            // inside this process by the SDK's own services.
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, intentFilter);
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter bleStateFilter = new IntentFilter();
            bleStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered with context.registerReceiver because ACTION_STATE_CHANGED is sent by the
            // system. setBleStateListener(null) can unregister it later.
            context.registerReceiver(bluetoothStateReceiver, bleStateFilter);
        }
    }

    /**
     * Registers whatever dataReceiver currently refers to. setDataListener creates the receiver
     * immediately before calling this, so the field is non-null here.
     */
    private void registerDataReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // The connection-state action is in this filter as well as in the connection receiver's,
        // so one broadcast reaches both receivers.
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Registers the current scaleReceiver. As with registerDataReceivers, setDataListener must
     * assign the field first.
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
        // The connection-state action is also listed here, so the scale receiver sees connection
        // changes too.
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, intentFilter);
    }


    /**
     * 初始化SDK
     *
     * @param appId           appId
     * @param firstDataFile   包名校验文件
     * @param resultCallback  初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile,
                        @NonNull QNResultCallback resultCallback) {

        // With no callback there is no way to report, so the method returns without touching
        // lastStatus or the saved app id.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        // The checks run in a fixed order: app id, then file path, then BLE support. The first
        // failure sets lastStatus, reports it and stops.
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

        // No receivers are registered and no task starts on a device without BLE.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // The app id is stored before the task runs because verifyAppId and fetchRemoteFileData
        // read this.appId later. This overload also copies it into BleScaleData.NOW_APP_ID.
        this.appId = appId;
        BleScaleData.NOW_APP_ID = appId;
        try {
            this.resultCallback = resultCallback;
            // InitTask reads the path from params[0] and calls initSdkFromFile. The success or
            // failure result is reported from within that task, not by this method.
            new InitTask(this).execute(new String[]{firstDataFile});
        } catch (Exception e) {
            // Reached only if creating or starting the task throws. The error is reported as
            // ERROR_ILLEGAL_ARGUMENT, and connection receivers are still registered below.
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs even if starting the task threw, so connection and adapter-state receivers exist
        // after every call that gets past the argument checks.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId           appId
     * @param firstDataUri    包名校验Uri
     * @param resultCallback  初始化结果回调
     */

    public void initSdk(@NonNull String appId, @NonNull URI firstDataUri,
                        @NonNull QNResultCallback resultCallback) {

        // Same argument order as the path overload: callback, app id, URI, BLE support.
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

        if (firstDataUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Unlike the path overload, this one does not copy the app id into
        // BleScaleData.NOW_APP_ID.
        this.appId = appId;
        try {
            // java.io.File(URI) throws IllegalArgumentException when the URI is not an absolute,
            // hierarchical file: URI. Content URIs therefore land in the catch block as
            // ERROR_ILLEGAL_ARGUMENT.
            File file = new File(firstDataUri);
            String filePath = file.getAbsolutePath();
            this.resultCallback = resultCallback;
            // The absolute path is handed to the same InitTask as the path overload, so from here
            // on both overloads behave the same.
            new InitTask(this).execute(new String[]{filePath});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Registered after the task is started, whether or not starting it threw.
        registerConnectionReceivers();
    }

    /**
     * 通过校验文件内容初始化SDK
     *
     * @param appId           appId
     * @param firstDataFile   校验文件内容
     * @param resultCallback  初始化结果回调
     */
    public void initSdk(String appId, String firstDataFile, boolean isLocal, QNResultCallback resultCallback) {
        // Takes the packed licence content itself rather than a path. Decoding and checks run
        // synchronously on the caller's thread, and no remote fetch is attempted.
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
        // TextUtils.isEmpty covers both null and the empty string, so both give
        // ERROR_ILLEGAL_ARGUMENT.
        if (TextUtils.isEmpty(firstDataFile)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // The app id and callback are saved before decoding, so a failure below still leaves the
        // new app id in place.
        this.appId = appId;
        this.resultCallback = resultCallback;

        // Newline characters are stripped and the ends trimmed first, so content copied from a
        // multi-line file unpacks the same as a single-line string.
        String finalData = YLPacker.unpack(firstDataFile.replaceAll("\\n", "").trim());
        QNLogUtils.log(TAG, "decodeFileData：" + finalData);
        FileData fileData = FileDataDecoder.decode(finalData);
        // A null result from the decoder means the content could not be parsed and is reported as
        // ERROR_INIT_FILE.
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + finalData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The app id comparison ignores case here, while verifyAppId later compares exactly
        // against SdkConstants.appId.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This is a substring test on the raw comma-separated list. An empty or null list skips
        // the check, so any package is accepted at this stage.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The decoded data is stored before checkPackageName, which compares the app id with
        // SdkConstants.appId. checkPackageName then matches packages against packageNames, which
        // this overload does not refill.
        SdkConstants.saveFileData(fileData);
        // The result of checkPackageName is what the caller receives on success. It also sets
        // sdkInitialized.
        checkPackageName(resultCallback);
        registerConnectionReceivers();
    }

    /**
     *开始扫描蓝牙
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback resultCallback) {
        // Discovery is refused before initialisation and before a discovery listener is set. Each
        // refusal sets lastStatus and reports it.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        // checkBle reports its own failure through the callback, so this branch only logs before
        // returning.
        if (!checkBle(resultCallback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // GPS checks are skipped when the config asks for it or when BleUtils reports Android 12
        // mode. On those systems Bluetooth scanning no longer depends on location.
        boolean notCheckGps = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null) {
            notCheckGps = qnConfig.isNotCheckGPS();
            // When enhanced broadcast is on, advertising starts before the scan.
            // stopBleDeviceDiscovery stops it again under the same config flag.
            if (qnConfig.isEnhanceBleBroadcast()) {
                startAdvertise(qnConfig);
            }
        }

        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notCheckGps = true;
        }
        // OK is reported right after asking BleScanService to start. Later scan failures arrive
        // through the discovery receiver as broadcasts.
        BleScanService.startScan(context, SCAN_ID, notCheckGps);
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置扫描监听
     *
     * @param discoveryListener 扫描回调
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        // A null listener stops any scan in progress and unregisters the receiver. It leaves
        // discoveryListener untouched, but startBleDeviceDiscovery still refuses because
        // discoveryReceiver is null.
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    // Unregistering is wrapped in try/catch so that a receiver which was never
                    // registered does not stop the listener from being cleared.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before a new one is made, so a scan event is not
        // delivered to both the old and new listener.
        if (this.discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        // The receiver gets the listener, the handler and the context. It is subscribed to the
        // device-found, scan start, stop and fail actions below.
        discoveryReceiver = new DeviceDiscoveryReceiver(discoveryListener, handler, context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * The first call builds and registers a RulerReceiver; later calls replace its listener.
     * connectRulerDevice requires that one exists.
     */
    public void setBleRulerListener(QNBleRulerListener bleRulerListener) {
        if (rulerReceiver == null) {
            rulerReceiver = new RulerReceiver();
            rulerReceiver.register(context);
        }
        rulerReceiver.setListener(bleRulerListener);
    }

    /**
     * Works without initialisation and with a null callback. With a null callback the scan is
     * still stopped and the absence is only logged.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogUtils.logAndWrite(TAG, "进入stopBleDeviceDiscovery" );
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // Advertising started by startBleDeviceDiscovery or connectDevice is stopped here under
        // the same config flag.
        if (qnConfig != null && qnConfig.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }

        // 广播类秤只回调停止扫描，不真正停止扫描
        if (currentDevice != null && discoveryListener != null) {
            // For these device types only onStopScan is reported. The scan is left running, and
            // the callback reports OK.
            if (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121
                    || currentDevice.getDeviceType() == 120  || currentDevice.getDeviceType() == 123) {

                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
                QNLogUtils.logAndWrite(TAG, "是广播秤 return" );
                return;
            }
        }


        // If there is no discovery receiver, nothing is stopped, yet OK is still reported to a
        // non-null callback below.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        }
    }

    /**
     * Validates its inputs, maps the user and device onto SDK models, picks an algorithm and a
     * scale category, and then starts one of several connection services chosen by device type. OK
     * means a service was asked to connect, not that a connection exists.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback resultCallback) {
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

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A missing user is replaced by a default one: a fixed id, height 170, male, a birthday 30
        // years before today, and no shape, goal or index. A connection can therefore proceed
        // without real user data.
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser qnUser1 = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = qnUser1.build("123456789", 170, "male",
                    calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + qnUser);
        }

        // setDataListener must have been called first. Without its two receivers there would be
        // nowhere to deliver measurements, so the call fails with ERROR_MISS_DATA_LISTENER.
        if (dataReceiver == null) {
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

        // checkBle covers BLE support, the adapter being on, and location permission unless GPS
        // checks are skipped.
        if (!checkBle(resultCallback)) {
            return;
        }

        // toBleUser returns null when the user's gender cannot be mapped, which is reported as a
        // gender error.
        BleUser curBleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        if (curBleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The current device and user, and the receivers' copies, are replaced before algorithm
        // matching. A failure at the algorithm step therefore still leaves them pointing at this
        // device.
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

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();

        // A missing config gives unit 0. UnitUtils turns the QNConfig unit into the scale-side
        // code, and the global ScaleConfigManager config is updated for every connection that
        // follows.
        int bleConfigUnit = qnConfig == null ? 0 : qnConfig.getUnit();

        int scaleConfigUnit = UnitUtils.toScaleUnit(bleConfigUnit);

        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(scaleConfigUnit);

        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleDevice = new BleScale();
        // Algorithm selection: -1 from matchAlgorithm is an error, 0 or 10 falls back to the
        // device default, and a valid selfhood value overrides both. For example, a match of 10
        // with no valid selfhood takes device.getDefaultAlgorithm().
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()){
            algorithmId = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + qnUser );
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConstants.fmf);
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithmId);
        bleDevice.setAlgorithm(algorithmId);
        bleDevice.setMac(device.getMac());
        bleDevice.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Scale category: type 120 without one-to-one becomes 121 for a broadcast user scale and
        // 120 otherwise. One-to-one becomes 124. Anything else becomes 130 with Wi-Fi support and
        // 100 without. The type 140 and category 127 branches below may overwrite this.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isBroadcastUserScale()) {
                bleDevice.setScaleCategory(121);
            } else {
                bleDevice.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleDevice.setScaleCategory(124);
        } else {
            if (device.isSupportWifi()) {
                bleDevice.setScaleCategory(130);
            } else {
                bleDevice.setScaleCategory(100);
            }
        }

        // Type 120 and one-to-one devices are handled by ScaleBroadcastService. disconnectByMac
        // stops that service for the same cases.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean notCheckGps = false;
            QNConfig qnConfig1 = ConfigManager.getInstance().getConfig();
            if (qnConfig1 != null) {
                notCheckGps = qnConfig1.isNotCheckGPS();
                if (qnConfig1.isEnhanceBleBroadcast()) {
                    // 打开增强广播
                    startAdvertise(qnConfig1);
                }
                // Duration is reset to 0 on the shared config object, so the change is visible to
                // every later reader of ConfigManager's config.
                qnConfig1.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(context)){
                notCheckGps = true;
            }
            // The notCheckGps flag is worked out the same way as in startBleDeviceDiscovery and
            // checkBle and passed to the broadcast service.
            ScaleBroadcastService.start(context, bleDevice, curBleUser, notCheckGps);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (connectionReceiver != null) {
                // connectDeviceSetWiFi stores this config just before it calls connectDevice.
                // Without it, no Wi-Fi info is attached to the scale model.
                QNWiFiConfig qnWiFiConfig = connectionReceiver.getWiFiConfig();
                if (qnWiFiConfig != null) {
                    // A fresh QNUserScaleConfig supplies the OTA URL and encryption key, so these
                    // two fields hold whatever that class defaults to.
                    QNUserScaleConfig qnUserScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(qnWiFiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(qnWiFiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(qnWiFiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
                    bleDevice.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            bleDevice.setScaleCategory(device.getCategory());
            bleDevice.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The shape/goal algorithm is converted for the WSP side using the athlete type.
            // Eight-electrode devices override the converted value with 7 just below.
            curBleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(curBleUser.getAthleteType(), algorithmId));
            curBleUser.setNeedSyncUserInfo(true);
            curBleUser.setVisitorMode(true);

            if (device.isSupportEightElectrodes()){
                bleDevice.setSupportWSPEight(true);
                curBleUser.setAlgorithm(7);
            }

            // VA scales go to the VA manager singleton, and the rest go to ScaleWspBleService.
            // Category 128 additionally gets visitor resistance adjustment switched on.
            if (device.isVaScale()){
                if (device.getCategory() == 128){
                    bleDevice.setSupportVisitorResistanceAdjust(true);
                }
                ScaleVAManagerService.getInstance(context).startConnect(context, bleDevice, curBleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
            }else {
                // These two capability flags are copied from the device only on the non-VA path.
                bleDevice.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleDevice.setSupportVisitorResistanceAdjust(device.isVisitorResistanceAdjustable());
                ScaleWspBleService.start(context, bleDevice, curBleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            }


        } else if (device.isLfScale()){
            try {
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            }catch (Exception e){
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Type 160 devices use the height-scale service, with the category chosen by the
            // earlier category block.
            HeightScaleBleService.start(context, bleDevice, curBleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        }else {

            // Category 127 sets algorithm 7 on both the scale and the user and takes the device's
            // own category, replacing the value set above.
            if (device.getCategory() == 127){
                bleDevice.setAlgorithm(7);
                curBleUser.setAlgorithm(7);
                bleDevice.setScaleCategory(device.getCategory());
            }

            // Every device not matched above, including ordinary type 100 scales, uses
            // ScaleBleService. disconnectByMac stops it together with the broadcast and kitchen
            // connections.
            ScaleBleService.start(context, bleDevice, curBleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connect variant for type 140 dual-mode scales. It adds user-slot management (visit,
     * register, change, delete), optional OTA data, coordinates and Wi-Fi provisioning, and it
     * always uses scale category 131.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback resultCallback) {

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
        // The type error is reported directly, so lastStatus keeps whatever an earlier call left.
        if (device.getDeviceType() != 140) {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Outside visitor mode, change and register cannot both be true. Visitor mode skips this
        // check because it takes precedence further down.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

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

        // An OTA config needs an OTA listener, because progress and results are delivered through
        // otaReceiver.
        final QNBleOTAConfig qnBleOTAConfig = config.getOtaConfig();
        if (qnBleOTAConfig!= null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(resultCallback)) {
            return;
        }

        // Without a user, a placeholder BleUser is built with index and key -1, not in visitor
        // mode and not syncing. The connection can then provision Wi-Fi without touching user
        // slots.
        BleUser bleUser;
        QNUser qnUser = config.getCurUser();
        if (qnUser != null) {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        } else {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            qnUser = new QNUser();
            // A matching QNUser is derived from the placeholder so the algorithm and measure-fat
            // calls below have a non-null user.
            qnUser.fromBleUser(bleUser);

            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The user's measure-fat and indicator flags are sent inverted, because the BleUser fields
        // express close and hide.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());

        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());

        // Coordinates are used only when both are given. When only one or neither is set, the
        // connection goes ahead with what the config holds, after just a log entry.
        if (device.isBowScale()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                // Both values must pass CoordinateUtils.isValid. They are then replaced in the
                // config by their formatted form, so the values copied into the scale model below
                // are the formatted ones.
                if (CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude)) {
                    config.setLongitude(CoordinateUtils.format(longitude));
                    config.setLatitude(CoordinateUtils.format(latitude));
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

        // As in connectDevice, the shared state and receivers switch to this device before the
        // algorithm and user-index checks, so a later rejection leaves them switched.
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
        // The OTA receiver is also given the device, so OTA broadcasts are matched to it.
        if (otaReceiver != null){
            otaReceiver.setDevice(device);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();

        int bleConfigUnit = qnConfig == null ? 0 : qnConfig.getUnit();

        int scaleConfigUnit = UnitUtils.toScaleUnit(bleConfigUnit);

        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(scaleConfigUnit);

        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleDevice = new BleScale();
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()){
            algorithmId = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkConstants.fmf);
        bleDevice.setAlgorithm(algorithmId);
        bleDevice.setMac(device.getMac());
        bleDevice.setModelId(device.getModeId());
        bleDevice.setSupportBow(device.isBowScale());
        // A device whose Bluetooth name equals this exact literal gets a dedicated flag on the
        // scale model. The comparison is exact and case-sensitive.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleDevice.setQardioScale(true);
        }
        bleDevice.setLongitude(config.getLongitude());
        bleDevice.setLatitude(config.getLatitude());
        bleDevice.setReadSN(config.isReadSN());
        bleDevice.setDelayScreenOff(config.isDelayScreenOff());
        bleDevice.setSupportWSPReadSN(device.isSupportReadSN());

        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleDevice.setWspOTAInfo(wspOTAInfo);
        }

        bleDevice.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        // The category is fixed at 131 here, whatever device.getCategory() returns.
        // connectUserScaleDevice uses the device category instead.
        bleDevice.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(bleUser.getAthleteType(), algorithmId));

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithmId + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()){
            bleDevice.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Slots to delete are stored in the WspUserDeleteConfig singleton for the service to read.
        // An empty delete list does not reset it, so an earlier list stays in place.
        List<VisitUser> visitUsers = new ArrayList<>();
        if (!config.getDeleteUsers().isEmpty()) {
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }

        // User-slot mode is only applied when the config has a user. Visitor takes precedence,
        // then register, then the index path for a registered user.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // Registration asks the scale for a new slot with index -1 and requires a secret
                // between 1 and 9999 inclusive. For example, a secret of 0 or 10000 is rejected
                // with ERROR_WSP_USER_SECRET.
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    resultCallback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // A registered user must name one of the scale's 8 slots, 1 through 8. An index of
                // 0 or 9 is rejected with ERROR_WSP_USER_INDEX.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    resultCallback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }
                // isChange only takes effect for a registered, non-visitor user. It makes the
                // service push the updated user info.
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // Wi-Fi provisioning needs an SSID, a server URL (or a data URL, which is copied into the
        // server URL), an OTA URL, and an encryption key of exactly 16 characters.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())){
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // When only dataUrl is set, it is written into the caller's Wi-Fi config object, so
            // that object keeps the new server URL after this call.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())){
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())){
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The length is counted in Java chars. A 15- or 17-character key fails with
            // ERROR_ILLEGAL_ARGUMENT.
            if (config.getEncryption().length() != 16){
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The Wi-Fi info is kept on the instance in wifiInfo as well as attached to the scale
            // model.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());


            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);

            bleDevice.setWspWiFIInfo(wifiInfo);
        } else {
            // No Wi-Fi config means explicitly no provisioning, which is signalled to the service
            // with null.
            bleDevice.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        bleDevice.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
        bleDevice.setSupportVisitorResistanceAdjust(device.isVisitorResistanceAdjustable());
        // WSP devices always use ScaleWspBleService here. There is no VA branch, unlike
        // connectUserScaleDevice.
        ScaleWspBleService.start(context, bleDevice, bleUser);
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");

        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");

    }


    /**
     * 连接用户管理秤
     *
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig userScaleConfig, QNResultCallback resultCallback) {

        // Runs the same checks as connectWspDevice, but uses the device's own category, can delete
        // every slot missing from a supplied user list, and routes VA scales to the VA manager.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG ,"connectWspDevice--callback==null");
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

        if (userScaleConfig == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        // Same rule as connectWspDevice: outside visitor mode, change and register cannot both be
        // set.
        if (!userScaleConfig.isVisitor() && userScaleConfig.isChange() && userScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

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

        final QNBleOTAConfig qnBleOTAConfig = userScaleConfig.getOtaConfig();
        if (qnBleOTAConfig!= null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(resultCallback)) {
            return;
        }

        BleUser bleUser;
        QNUser qnUser = userScaleConfig.getCurUser();
        // With no current user, a placeholder user with index -1 is used so the scale can be
        // provisioned without touching user slots.
        if (qnUser != null) {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        } else {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);

            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The shared state and receivers switch to this device before the algorithm and slot
        // checks below.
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
        if (otaReceiver != null){
            otaReceiver.setDevice(device);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();

        int bleConfigUnit = qnConfig == null ? 0 : qnConfig.getUnit();

        int scaleConfigUnit = UnitUtils.toScaleUnit(bleConfigUnit);

        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(scaleConfigUnit);

        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleDevice = new BleScale();
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()){
            algorithmId = qnUser.getSelfhood();
        }

        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + qnUser );
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConstants.fmf);
        bleDevice.setAlgorithm(algorithmId);
        bleDevice.setMac(device.getMac());
        bleDevice.setModelId(device.getModeId());
        bleDevice.setSupportBow(device.isBowScale());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleDevice.setQardioScale(true);
        }
        bleDevice.setDelayScreenOff(userScaleConfig.isDelayScreenOff());
        bleDevice.setReadSN(userScaleConfig.isReadSN());
        bleDevice.setSupportWSPReadSN(device.isSupportReadSN());

        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleDevice.setWspOTAInfo(wspOTAInfo);
        }

        bleDevice.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        // The category comes from the device, which lets the VA and WSP paths below tell scale
        // families apart.
        bleDevice.setScaleCategory(device.getCategory());

        bleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(bleUser.getAthleteType(), algorithmId));

        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--使用算法:" + algorithmId + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()){
            bleDevice.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // 删除用户列表之外的坑位
        List<VisitUser> visitUserList = new ArrayList<>();
        // When a user list is given, every slot from 1 to 8 whose index is not in the list is
        // marked for deletion. For example, users with indexes 1 and 3 mark slots 2, 4, 5, 6, 7
        // and 8.
        if (userScaleConfig.getUserlist() != null) {
            List<Integer> UserlistIndex = new ArrayList<>();
            for (QNUser userformUserlist : userScaleConfig.getUserlist()) {
                UserlistIndex.add(userformUserlist.getIndex());
                QNLogUtils.logAndWrite(TAG , "当前已注册用户坑位" + userformUserlist.getIndex());
            }

            // 未在用户列表中的坑位
            List<Integer> needDeleteUser = new ArrayList<>();
            // 全部坑位
            Integer[] integers = {1, 2, 3, 4, 5, 6, 7, 8};
            // The fixed slot range 1 to 8 matches the index check further down.
            List<Integer> integerList = Arrays.asList(integers);
            for (Integer index: integerList) {
                if (!UserlistIndex.contains(index)){
                    needDeleteUser.add(index);
                }
            }

            for (Integer userIndex : needDeleteUser) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userIndex);
                visitUserList.add(visitUser);
                QNLogUtils.logAndWrite(TAG , "当前需删除的用户坑位" + userIndex);
            }
            // An empty user list marks all 8 slots for deletion. A null list leaves the
            // singleton's earlier value untouched.
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUserList);
        }

        // A non-empty explicit delete list replaces the list worked out from the user list above,
        // rather than adding to it.
        if (!userScaleConfig.getDeleteUsers().isEmpty()) {

            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer index : userScaleConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }

        if (userScaleConfig.getCurUser() != null) {
            if (userScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (userScaleConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                // Registration requires a secret from 1 to 9999. The error codes are
                // ERROR_USER_SECRET and ERROR_USER_INDEX, not the WSP variants used by
                // connectWspDevice.
                if (userScaleConfig.getCurUser().getSecret() < 1 || userScaleConfig
                        .getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--传入的用户secret错误：" + userScaleConfig.getCurUser().getSecret());
                    resultCallback.onResult(CheckStatus.ERROR_USER_SECRET.getCode(), CheckStatus.ERROR_USER_SECRET.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (userScaleConfig.getCurUser().getIndex() < 1 || userScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + userScaleConfig.getCurUser().getIndex());
                    resultCallback.onResult(CheckStatus.ERROR_USER_INDEX.getCode(), CheckStatus.ERROR_USER_INDEX.getMsg());
                    return;
                }
                if (userScaleConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        if (userScaleConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // Unlike connectWspDevice, there is no fallback to a data URL. The Wi-Fi config's
            // server URL must be set itself.
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-dataUrl 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(userScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-otaUrl 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (TextUtils.isEmpty(userScaleConfig.getEncryption())){
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (userScaleConfig.getEncryption().length() != 16){
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());

            wifiInfo.setServerUrl(userScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(userScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(userScaleConfig.getWifiConfig().getSsid());

            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);

            bleDevice.setWspWiFIInfo(wifiInfo);
        } else {
            bleDevice.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }

        // VA scales receive their custom settings through VaCustomConfig and others through
        // WspCustomConfig. Both carry the same two flags from the config.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);

            // Fat grade 1 is used only for the Asia area code. Any other area code, including
            // unknown ones, gets 2.
            if (userScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            // Category 128 VA scales always get visitor resistance adjustment, regardless of the
            // device flag used on the WSP path.
            if (device.getCategory() == 128){
                bleDevice.setSupportVisitorResistanceAdjust(true);
            }
            ScaleVAManagerService.getInstance(context).startConnect(context, bleDevice, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            bleDevice.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleDevice.setSupportVisitorResistanceAdjust(device.isVisitorResistanceAdjustable());
            // Non-VA user scales use the WSP service with the device's capability flags copied
            // into the scale model.
            ScaleWspBleService.start(context, bleDevice, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }

        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");

    }


    /**
     * 断开连接
     *
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        // Validates its inputs, then hands over to disconnectByMac, which picks the service to
        // stop and reports the result 200 ms later.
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
        // A null device is refused here. A device with a null MAC would reach disconnectByMac,
        // which calls equals on the MAC.
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), resultCallback);
    }

    /**
     * 断开连接
     *
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        // Same as the device overload but keyed by MAC. An empty or null MAC is refused with
        // ERROR_ILLEGAL_ARGUMENT.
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
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, resultCallback);
    }

    /**
     * 设置蓝牙连接信息的监听
     *
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Does nothing before initialisation, and nothing for a null listener. The listener cannot
        // be removed through this method.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // The connection receiver exists once any initSdk call has got past its argument checks.
        // It also gets the current device so that events match it.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙状态信息的监听
     *
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported BLE and missing permission are reported straight to the listener. In both
        // cases the system receiver is not touched.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(context)){
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // A null listener unregisters the system receiver. It is recreated when a listener is set
        // again or initSdk runs again.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // The system receiver is unregistered here, outside any try/catch.
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // The system receiver is recreated if it was removed. Otherwise the existing one just gets
        // the new listener.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * 设置秤信息的监听
     *
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Creates the data and scale receivers together, both built around the same listener. A
        // null listener unregisters and clears both, after which connect methods fail with
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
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
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        // The receivers take currentDevice and currentUser as they are now. Later connect calls
        // update them through setDevice and setUser.
        dataReceiver = new DataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        scaleReceiver = new ScaleReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 设置厨房秤监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // A null listener unregisters the kitchen receiver, so connectBleKitchenDevice fails until
        // a new listener is set.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);
        // The kitchen receiver listens for food-scale data plus connection-state and error
        // broadcasts.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * 设置OTA监听
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // A null listener removes the OTA receiver. WSP and user-scale connects that carry an OTA
        // config then fail.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, intentFilter);
    }


    /**
     * 获取配置
     *
     * @return 获取当前配置
     */
    public QNConfig getConfig() {
        // If ConfigManager has no config, a new default QNConfig is returned. It is not stored, so
        // changes to it do not reach ConfigManager through this method.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 根据单位配置返回带单位的体重
     *
     * @param weight 目标体重
     * @param unit   设置的单位
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The QNUnit code is mapped to the scale-side unit before formatting, so pass the same
        // unit constants as QNConfig uses.
        int targetUnit = UnitUtils.toScaleUnit(unit);
        return WeightConverter.formatWeight(weight, targetUnit);
    }

    /**
     * 根据单位返回体重
     *
     * @param weight 目标体重
     * @param unit   设置的单位
     */
    public double convertWeight(double weight, int unit) {
        // Same unit mapping as above, returning the converted number instead of a formatted
        // string.
        int targetUnit = UnitUtils.toScaleUnit(unit);
        return WeightConverter.convertWeight(weight, targetUnit);
    }

    /**
     * Convenience overload: athlete type 0, no shape or goal, no clothes weight, index 0 and
     * secret 0.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * Adds an athlete type. Everything else is left at its default.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * Adds shape and goal, with athlete type 0 and zero clothes weight, index and secret.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal,
                0, 0, 0, resultCallback);
    }

    /**
     * Adds athlete type, shape and goal. Clothes weight, index and secret stay 0.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,
                0, 0, 0, resultCallback);
    }

    /**
     * Adds clothes weight. Index and secret stay 0, which is the value ordinary scales use.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,
                clothesWeight, 0, 0, resultCallback);
    }

    /**
     * Full overload without an indicator config, which is passed on as null.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int userIndex, int userSecret, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal,
                clothesWeight, userIndex, userSecret, null,
                resultCallback);
    }


    /**
     * 构建用户bean
     *
     * @param userId          设置用户ID
     * @param height          设置身高
     * @param gender          设置性别
     * @param birthday        设置出生日期
     * @param athleteType     设置用户模式(标准模式和运动员模式)
     * @param userShape       设置形态编码
     * @param userGoal        设置目标编码
     * @param clothesWeight   设置着装重量
     * @param userIndex       wsp秤的用户index,普通秤传递0
     * @param userSecret wsp秤的用户secret,普通秤传递0
     * @param resultCallback  回调
     * @return 返回构造的用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double clothesWeight, int userIndex,
                            int userSecret, QNIndicateConfig indicateConfig,
                            @NonNull QNResultCallback resultCallback) {

        // Checks run in a fixed order and the first failure wins: callback, initialisation, shape,
        // goal, gender, user id, birthday, athlete type, shape/goal match, clothes weight, index,
        // secret.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", compared case-sensitively. For example,
        // "Male" is rejected.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A negative age means a birthday in the future, which is reported as ERROR_USER_BIRTHDAY.
        if (DateUtils.getAge(birthday) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Athlete type accepts only 0 or 1.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The match here only validates the shape and goal pair. The connect methods compute the
        // algorithm again from the user.
        int algorithmId = AlgorithmUtils.matchAlgorithm(userShape, userGoal);
        if (algorithmId == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A negative clothes weight, index or secret is refused. Zero is allowed and is what
        // ordinary scales use.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userIndex < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + userIndex);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userSecret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + userSecret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser qnUser = new QNUser();
        qnUser = qnUser.build(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, userIndex, userSecret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        // OK is reported without updating lastStatus, so lastStatus keeps whatever an earlier call
        // left.
        resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return qnUser;
    }


    /**
     * Builds a device from a raw scan: Bluetooth device, RSSI and advertisement bytes. A null
     * result from buildFromScanRecord means the advertisement could not be used.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback resultCallback) {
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
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.buildFromScanRecord(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Success returns the device without calling resultCallback. The callback is only used for
        // failures.
        return qnBleDevice;
    }

    /**
     * 该方法仅仅用于flutter里面调用
     */
    public QNBleDevice buildFlutterDevice(String modelId, String mac) {
        // Builds a device from a model id and MAC without scan data and without any initialisation
        // check.
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.buildFromModelId(modelId, mac);
        return qnBleDevice;
    }


    /**
     * The advertisement bytes are parsed and checked twice: first that they come from an allowed
     * scale, then that the detected type is 120 or 121. Other scale types give ERROR_DEVICE_TYPE,
     * and anything else gives ERROR_ILLEGAL_ARGUMENT.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback resultCallback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord parseFromBytes = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, parseFromBytes, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScaleFilter.isAllowed(scanResult)) {
            if (scaleType == 121 || scaleType == 120) {
                QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                qnBleBroadcastDevice.buildData(context, scanResult);
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return qnBleBroadcastDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        }
        QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * Same parsing as buildBroadcastDevice. Type 123 builds with false and type 101 builds with
     * true as buildData's second argument.
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback resultCallback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord parseFromBytes = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, parseFromBytes, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScaleFilter.isAllowed(scanResult)) {
            if (scaleType == 123) {
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult,false);
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return qnBleKitchenDevice;
            }else if (scaleType == 101){
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(scanResult,true);
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return qnBleKitchenDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        }
        QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * Only type 100 devices that support Wi-Fi can be registered, and type 140 is rejected first
     * with its own log entry. A MAC already in registeredMacs reports OK without a request.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            CheckStatus errorStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorStatus.getCode(), errorStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + errorStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus errorStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorStatus.getCode(), errorStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + errorStatus.getMsg());
            return;
        }
        if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        try {
            // The task receives the app id, the MAC and the model id, in that order, together with
            // the shared registeredMacs list.
            new WifiRegisterTask(this, callback, registeredMacs).execute(new String[]{appId, device.getMac(), device.getModeId()});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }


    /**
     * Runs the Wi-Fi checks in order: the type-140 server check, Wi-Fi support, then password and
     * SSID validity. It then stores the config on the connection receiver for connectDevice's
     * type-140 branch to read.
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        if ((device.getDeviceType() == 140 && wifiConfig.checkServerVail())) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus error_params = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(error_params.getCode(), error_params.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + error_params.getMsg());
            return;
        }
        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            CheckStatus error_params = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(error_params.getCode(), error_params.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + error_params.getMsg());
            return;
        }
        // The connection receiver only exists after an initSdk call got past its argument checks,
        // so its absence is reported as not initialised.
        if (connectionReceiver == null) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        connectionReceiver.setWiFiConfig(wifiConfig);
        // connectDevice then runs all of its own checks. A failure there still leaves the Wi-Fi
        // config stored on the receiver.
        connectDevice(device, user, callback);
    }

    /**
     * Each call installs a new wrapper in the external log manager. A null listener makes the
     * wrapper drop every log line, and maxFileSave returns 1.
     */
    public void setLogListener(QNLogListener listener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (listener != null) {
                    listener.onLog(log);
                }
            }
        });
    }


    /**
     * Prepares the same user and scale models as connectDevice but starts no service. The caller's
     * delegate carries the Bluetooth traffic through the returned handler. It does not check the
     * BLE state and does not update the connection receiver.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice qnBleDevice, QNUser qnUser, QNBleProtocolDelegate protocolDelegate,
                                                     @NonNull QNResultCallback resultCallback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (protocolDelegate == null) {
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
        BleUser curBleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());
        if (curBleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The data and scale receivers are pointed at this device, so decoded data still reaches
        // the listener given to setDataListener.
        currentDevice = qnBleDevice;
        currentUser = qnUser;
        if (dataReceiver != null) {
            dataReceiver.setDevice(qnBleDevice);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(qnBleDevice);
            scaleReceiver.setUser(qnUser);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();

        int bleConfigUnit = qnConfig == null ? 0 : qnConfig.getUnit();

        int scaleConfigUnit = UnitUtils.toScaleUnit(bleConfigUnit);

        BleScaleConfig bleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleConfig.setScaleUnit(scaleConfigUnit);

        ScaleConfigManager.getInstance().setScaleConfig(bleConfig);

        BleScale bleDevice = new BleScale();
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = qnBleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()){
            algorithmId = qnUser.getSelfhood();
        }
        bleDevice.setAlgorithm(algorithmId);
        bleDevice.setMac(qnBleDevice.getMac());
        // Categories here are 126 for type 160, 130 for Wi-Fi devices and 100 otherwise.
        if (qnBleDevice.getDeviceType() == 160) {
            bleDevice.setScaleCategory(126);
        } else if (qnBleDevice.isSupportWifi()) {
            bleDevice.setScaleCategory(130);
        } else {
            bleDevice.setScaleCategory(100);
        }
        bleDevice.setModelId(qnBleDevice.getModeId());

        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleDevice, curBleUser, qnBleDevice, protocolDelegate, context);
    }

    /**
     * Stores the title and content for notifications. Before initialisation it reports lastStatus
     * as it stands, without setting it.
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }

        if (!sdkInitialized) {
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        this.notifyTitle = title;
        this.notifyContent = content;
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * Estimates body data from weight alone, with no impedance. It returns null when the licence
     * does not allow it or the user's gender is invalid.
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int area, double weight, Date measureTime) {
        if (!SdkConstants.isPhysiqueCalculationSupported()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser, false);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        // The area strategy is 8 for the Asia area code and 1 for every other code.
        int area_strategy = 1;
        if (area == QNAreaType.AreaTypeAsia.getCode()) {
            area_strategy = 8;
        }
        // Height, age, gender and athlete type come from the converted user. The age is calculated
        // from the birthday, so the result depends on the current date.
        scaleData.initWithSecAthlete(area_strategy, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType(), BleScaleData.getAdjustProtein());

        QNScaleData qnScaleData = new QNScaleData();
        qnScaleData = qnScaleData.convertDataWithPhysiqueCalculation(scaleData);
        return qnScaleData;
    }

    /**
     * Rebuilds measurement data from values the caller supplies and checks them against a packed
     * JSON record. Any mismatch, or a record that cannot be parsed, returns null instead of data.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance,
                                         int secResistance, int heartRate, String dataJson, Date measureTime) {
        QNScaleStoreData qnScaleData = new QNScaleStoreData();
        String dataWithHmacJson = YLPacker.unpack(dataJson);

        QNLogUtils.error("dataJson=",dataWithHmacJson);

        // A null unpack result means the packed string failed its integrity check, so nothing is
        // parsed.
        if (dataWithHmacJson == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }

        String measureTimeStr = "";
        String mac = "";
        String hModel_id;
        double hWeight;
        int hResistance_50;
        int hResistance_500;
        int hHeartRate;
        // category and user_scale_flag are optional in the JSON and default to 0. mac defaults to
        // an empty string.
        int category = 0;
        int userScaleFlag = 0;
        Object hMeaureTime;
        try {
            JSONObject jsonObj = new JSONObject(dataWithHmacJson);
            // model_id, weight, measure_time, both resistances and heart_rate are required. A
            // missing key throws JSONException, which returns null.
            hModel_id = jsonObj.getString("model_id");
            hWeight = jsonObj.getDouble("weight");
            hMeaureTime = jsonObj.get("measure_time");
            hResistance_50 = jsonObj.getInt("resistance_50");
            hResistance_500 = jsonObj.getInt("resistance_500");
            hHeartRate = jsonObj.getInt("heart_rate");

            if (jsonObj.has("mac")) {
                mac = jsonObj.getString("mac");
            }
            if (jsonObj.has("category")) {
                category = jsonObj.getInt("category");
            }
            if (jsonObj.has("user_scale_flag")) {
                userScaleFlag = jsonObj.getInt("user_scale_flag");
            }

            // Weight may differ by at most 0.5. For example, 70.0 against 70.4 passes and 70.0
            // against 70.6 fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            // The caller's time is formatted in the same style as the JSON value. A string value
            // is compared as "yyyy-MM-dd HH:mm:ss" in the default time zone, and a number as whole
            // seconds. For example, 5999 ms becomes "5".
            if (hMeaureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeStr = simpleDateFormat.format(measureTime);
            } else {
                measureTimeStr = String.valueOf(measureTime.getTime() / 1000);
            }


            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTimeStr)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measureTimeStr + ",hMeaureTime=" + hMeaureTime);
                return null;
            }

            // The model id must be present and match modeId exactly, case-sensitively.
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modeId);
                return null;
            }

            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // The resistances are ints, so the 0.5 tolerance in practice requires exact equality.
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(secResistance - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }
        }catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" +e.getMessage());
            return null;
        }
        QNBleDevice qnBleDevice= new QNBleDevice();
        // The device is rebuilt from the model id and the MAC found in the JSON, which is empty
        // when the key was missing.
        qnBleDevice = qnBleDevice.buildFromModelId(modeId, mac);
        qnScaleData.setUser(user);
        qnScaleData.setWeight(weight);
        // 由两个阻抗换算出50K和500K阻抗
        qnScaleData.setResistance50(new BigDecimal(String.valueOf((secResistance * 3 - resistance * 1.5))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        // The caller's two resistances are turned into the 50 kHz and 500 kHz values with half-up
        // rounding. For example, resistance 500 and secResistance 450 give 450*3 - 500*1.5 = 600
        // and 500*1.5 - 450 = 300.
        qnScaleData.setResistance500(new BigDecimal(String.valueOf((resistance * 1.5 - secResistance))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        qnScaleData.setHeartRate(heartRate);
        qnScaleData.setCategory(category);
        qnScaleData.setMeasureTime(measureTime);
        qnScaleData.setUserScaleFlag(userScaleFlag);

        qnScaleData.setBleDevice(qnBleDevice);
        return qnScaleData.generateScaleData();
    }

    /**
     * Returns an enum ordinal, not the enum itself. Unsupported and unauthorised are checked
     * first, and an exception while reading the adapter gives Unknown.
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)){
            return QNBLEState.Unauthiorized.ordinal();
        }
        int result = QNBLEState.Unknown.ordinal();
        try {
            if (BleUtils.getBluetoothAdapter(context).isEnabled()){
                result = QNBLEState.PoweredOn.ordinal();
            }else {
                result = QNBLEState.PoweredOff.ordinal();
            }
        }catch (Exception e) {
            result = QNBLEState.Unknown.ordinal();
        }
        return result;
    }

    /**
     * Kitchen scales use their own receiver and the food-scale manager with category 101. They do
     * not change currentDevice, which disconnectByMac relies on to recognise them by MAC.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // setKitchenDataListener must have been called first, because kitchen data is only
        // delivered through that receiver.
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(resultCallback)) {
            return;
        }
        kitchenDevice = device;
        kitchenReceiver.setDevice(device);
        BleScale scale = new BleScale();
        scale.setMac(device.getMac());
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(scale);
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * Stores the kitchen scale settings in KitchenConfigManager. There is no initialisation or
     * null check.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }

    public void restoreFactorySettingsCallback(QNResultCallback resultCallback){
        // The request goes only to the WSP service. A false return is reported as
        // ERROR_DEVICE_TYPE.
        boolean success = ScaleWspBleService.reset(context);
        if (success){
            resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        }else {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }

    }

    /**
     * Converts the user with the same algorithm rules as the connect methods, then sends it only
     * to the VA manager. A WSP scale therefore gets ERROR_DEVICE_TYPE when the VA manager reports
     * failure.
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback resultCallback) {
        if (currentDevice == null) {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        BleUser curBleUser = qnUser.toBleUser(qnUser, currentDevice.isUserScale());
        if (curBleUser == null) {
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // As in the connect methods, 0 or 10 falls back to the device default and a valid selfhood
        // wins. Eight-electrode devices are then forced to 7.
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()){
            algorithmId = qnUser.getSelfhood();
        }


        QNLogUtils.logAndWrite(TAG , "切换到用户 " + qnUser );
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConstants.fmf);
        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        curBleUser.setAlgorithm(AlgorithmUtils.convertAlgorithm(curBleUser.getAthleteType(), algorithmId));

        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--使用算法:" + algorithmId + ", 转化后的用户管理秤算法：" + curBleUser.getAlgorithm());

        if(currentDevice.isSupportEightElectrodes()){
            curBleUser.setAlgorithm(7);
        }


        boolean switchSuccess = ScaleVAManagerService.getInstance(context).switchUser(curBleUser);
        if (switchSuccess) {
            resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }

    }

    /**
     * The service is chosen by the category of currentDevice: 128, 129 and 134 go to VA, 131 to
     * WSP, and 132 to the new WSP service. Any other category, or no device, reports
     * ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> userIndexList, QNResultCallback resultCallback) {
        boolean deleteUser = false;
        if (currentDevice != null) {
            switch (currentDevice.getCategory()) {
                case 128:
                case 129:
                case 134:
                    deleteUser = ScaleVAManagerService.getInstance(context).deleteUser(userIndexList);
                    break;
                case 131:
                    deleteUser = ScaleWspBleService.deleteUser(context,userIndexList);
                    break;
                case 132:
                    deleteUser = ScaleNewWspService.deleteUser(context,userIndexList);
                    break;
                default:
                    break;
            }
        }
        if (deleteUser) {
            resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }


    /**
     * Needs a current user and device. Only VA and WSP scales are handled, and every other case
     * reports ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback resultCallback) {

        boolean identifySuccess = false;
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()){
                identifySuccess = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
            }else if (currentDevice.isWspScale()){
                identifySuccess = ScaleWspBleService.identifyWeight(context,weight);
            }
        }

        if (identifySuccess) {
            resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }

    }

    /**
     * Same routing as updateUserScaleIdentifyWeight. The enable and visitor flags are passed
     * through unchanged.
     */
    public void setFatMeasurementSwitch(boolean enable, boolean isVisitor, QNResultCallback resultCallback) {

        boolean setFatMeasurementSwitch = false;
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()){
                setFatMeasurementSwitch = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(enable, isVisitor);
            }else if (currentDevice.isWspScale()){
                setFatMeasurementSwitch = ScaleWspBleService.setFatMeasurementSwitch(context,enable, isVisitor);
            }
        }

        if (setFatMeasurementSwitch) {
            resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } else {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }

    }

    /**
     * Forwards the flag to BleUtils. This method has no initialisation check.
     */
    public void setIgnoreAdvertise(boolean ignore){
        BleUtils.setIgnoreAdvertise(ignore);
    }

    /**
     * Builds a map from each licensed internal model to its model name, plus an
     * "update_time_stamp" entry. A model whose internal name equals that key would overwrite the
     * timestamp.
     */
    public Map<String,String> readAuthDeviceInfoList(@NonNull QNResultCallback resultCallback){

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        Map<String,String> authDeviceInfoMap = new HashMap<>();
        authDeviceInfoMap.put("update_time_stamp",String.valueOf(SdkConstants.updateTimeStamp));
        List<FileData.ModelsBean> authDeviceList = SdkConstants.models;
        for (int i = 0; i < authDeviceList.size(); i++) {
            FileData.ModelsBean modelsBean = authDeviceList.get(i);
            authDeviceInfoMap.put(modelsBean.getInternalModel(),modelsBean.getModel());
        }
        resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return authDeviceInfoMap;

    }

    /**
     * Needs setBleRulerListener to have run. The ruler is connected with an empty user id and its
     * MAC, model id and Bluetooth name, and it does not check sdkInitialized.
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback resultCallback){

        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Storing the device on the receiver lets disconnectByMac later recognise this MAC as a
        // ruler.
        rulerReceiver.setDevice(rulerDevice);
        TapeUser rulerUser = new TapeUser();
        rulerUser.setUserId("");
        rulerUser.setMac(rulerDevice.getMac());
        rulerUser.setInternalModel(rulerDevice.getModeId());
        rulerUser.setBluetoothName(rulerDevice.getBluetoothName());
        TapeBleService.start(context,rulerUser);

        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");

    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback resultCallback) {
       // Goes through the MAC-based disconnect, which stops the tape service when the MAC matches
       // the ruler stored on rulerReceiver.
       disconnectDevice(rulerDevice.getMac(),resultCallback);
    }

    /*
     * ====================sdk内部方法====================
     */

    private void initSdkFromFile(@NonNull String firstDataFile, boolean isLocal, QNResultCallback resultCallback) {

        // Rejects a path FileUtils does not accept before reading, reporting
        // ERROR_FIRST_DATA_FILE_URI.
        if (!FileUtils.isValidPath(context, firstDataFile)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFile);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Newlines are stripped and the ends trimmed so the file decodes like single-line content.
        String fileData = FileUtils.readFile(context, firstDataFile).replaceAll("\\n", "").trim();
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);

        if (fileData == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An empty file is reported with the same error code as a bad path.
        if (fileData.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The isLocal flag passes through to decodeFileData, where it decides between remote
        // refresh and comparison with saved data.
        decodeFileData(fileData,isLocal,resultCallback);
    }

    /**
     * Unpacks and decodes the licence content, checks the app id and package list, and stores the
     * data. It then either checks packages directly or first reports and then refreshes from the
     * server.
     */
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback resultCallback){
        String finalData = YLPacker.unpack(fileData);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + finalData);
        FileData fileData1 = FileDataDecoder.decode(finalData);
        // Undecodable content gives ERROR_INIT_FILE, and sdkInitialized keeps its previous value.
        if (fileData1 == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + finalData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData："  + fileData1);
        // 本地文件比已保存的数据旧，或appId与已保存的不同时，直接按已保存的数据校验
        if (isLocal && (SdkConstants.updateTimeStamp > fileData1.getUpdateTimeStamp() || !(SdkConstants.appId.equals(fileData1.getAppId())))){
            checkPackageName(resultCallback);
            return;
        }

        // The app id comparison ignores case, matching the content overload of initSdk.
        if (!this.appId.equalsIgnoreCase(fileData1.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileData1.getPackageNameArray())
                && !fileData1.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        SdkConstants.saveFileData(fileData1);

        // A remote refresh is needed only for server type 0 on a non-local read. The local
        // re-reads done by fetchRemoteFileData pass isLocal=true, which stops the chain from
        // repeating.
        boolean needRemoteCheck = false;
        if (fileData1.getServerType() == 0 && !isLocal) {
            needRemoteCheck = true;
        }
        // packageNames is rebuilt from the comma-separated list. Entries are not trimmed, so "a,
        // b" keeps a leading space on "b".
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData1.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData1.getPackageNameArray().split(",")));
        }
        // On the remote path the callback is called once here and again when fetchRemoteFileData
        // finishes. An app can therefore receive two results for one initSdk call.
        if (needRemoteCheck) {

            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // 先回传包名校验结果，再从服务器更新配置文件
            checkPackageName(resultCallback);
            fetchRemoteFileData(appId, resultCallback);
        }else {

            // 校验SDK的包名
            checkPackageName(resultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs verifyAppId and, on OK, resets the scanner to a default ScanConfig and sets
     * sdkInitialized. The callback gets lastStatus either way.
     */
    private void checkPackageName(QNResultCallback callback) {
        verifyAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {

            // The scanner config is set only on success, so a failed check leaves the previous
            // scan settings in place.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());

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
     * Refreshes the licence file from the server at most once every 30 minutes per app id. Inside
     * that window it re-reads the locally saved file instead.
     */
    private void fetchRemoteFileData(String appId, QNResultCallback callback) {
        long lastTime = cacheStore.getLong(appId, 0L);
        // 30分钟内不重复请求服务器
        if (System.currentTimeMillis() - lastTime < 1800000L) {
            initSdkFromFile(FileUtils.getLocalFilePath(context), true, callback);
            return;
        }

        try {
            // The network request runs on the calling thread. From initSdk's file overloads that
            // is InitTask's worker.
            String responseData = HttpRequester.requestFileData(appId);

            String finalData = YLPacker.unpack(responseData);
            QNLogUtils.logAndWrite(TAG, "请求结果:", finalData);
            JSONObject jsonObject = new JSONObject(finalData);
            String code = jsonObject.getString("code");
            // Code "50000" ends initialisation with an invalid app id. Code "20001" is turned into
            // an exception so the catch block falls back to the local file.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {

                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The timestamp is saved before the file is written, so a failed write still holds off
            // a new request for 30 minutes.
            cacheStore.putLong(appId, System.currentTimeMillis());

            if (!FileUtils.writeLocalFile(context, responseData)) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            initSdkFromFile(FileUtils.getLocalFilePath(context), true, callback);
        } catch (Exception e) {
            e.printStackTrace();

            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // Without a local copy, the check falls back to the data decoded earlier in
            // decodeFileData. With one, the saved file is decoded again as a local read.
            if (!FileUtils.hasLocalFile(context)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageName(callback);
            } else {
                initSdkFromFile(FileUtils.getLocalFilePath(context), true, callback);
            }
        }
    }


    /**
     * Resets sdkInitialized first, then sets lastStatus. The app id must equal SdkConstants.appId
     * exactly, and the package must appear in packageNames unless that list is empty.
     */
    private void verifyAppId(String appId) {
        sdkInitialized = false;
        String goldAppId = SdkConstants.appId;
        if (appId == null) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        // This comparison is case-sensitive, unlike the equalsIgnoreCase checks in decodeFileData
        // and the content overload.
        if (!appId.equals(goldAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }

        String packageName = context.getPackageName();
        boolean pass = false;
        // Package names must match exactly. For example, a list holding "com.x.app" does not
        // accept "com.x.app.debug".
        for (String pn : packageNames) {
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

    /**
     * Advertising needs API 21 or higher. The advertisement uses a fixed placeholder address and
     * id and carries the configured unit converted to the broadcast encoding. Start success and
     * failure are ignored.
     */
    private void startAdvertise(final QNConfig qnConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                    // no-op.
                }

                @Override
                public void onStartFailure() {
                    // no-op.
                }
            }).advertise(
                    context,
                    "00:00:00:00:00:00",
                    "0000",
                    UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    /**
     * Stops the advertising started by startAdvertise. A new callback pair is supplied only
     * because getInstance asks for one, and both methods do nothing.
     */
    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                    // no-op.
                }

                @Override
                public void onStartFailure() {
                    // no-op.
                }
            }).stop(context);
        }
    }

    /**
     * Shared gate for scanning and connecting. The checks run in order: BLE support, adapter
     * enabled, then location permission unless GPS checks are skipped by config or Android 12
     * mode.
     */
    private boolean checkBle(@NonNull QNResultCallback resultCallback) {
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        boolean notCheckGps = false;
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig != null) {
            notCheckGps = qnConfig.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            notCheckGps = true;
        }
        if (!notCheckGps) {

            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }

            if (!BleUtils.isLocationOpen(context)) {
                // Location services being off is only logged. The check still passes, so scanning
                // may find nothing.
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }

        return true;
    }

    /**
     * The MAC is matched first against the kitchen device, then the ruler, then currentDevice. A
     * MAC that matches none of them while a current device exists is rejected with
     * ERROR_ILLEGAL_ARGUMENT.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A kitchen device is matched by MAC before any scale. Its disconnect goes to
        // ScaleFoodietManager and leaves currentDevice as it is.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
        } else {
            if (rulerReceiver != null && rulerReceiver.getDevice() != null
                    && mac.equals(rulerReceiver.getDevice().getMac())) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开围度尺的连接");
                TapeBleService.stop(context);
            }else {
                // Disconnecting with no current device reports OK at once, without the 200 ms
                // delay.
                if (currentDevice == null) {
                    QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                } else {
                    if (!mac.equals(currentDevice.getMac())) {
                        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                        return;
                    }
                }
                // The service stopped must match the one connectDevice started for this type. Type
                // 120 without one-to-one used ScaleBroadcastService, and 140 used the VA or WSP
                // service. A one-to-one 140 or 160 device may have used ScaleBroadcastService,
                // which is stopped too.
                if ((currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne())
                ) {
                    ScaleBroadcastService.stop(context);
                } else if (currentDevice.getDeviceType() == 140) {
                    if (currentDevice.isVaScale()){
                        ScaleVAManagerService.getInstance(context).stopConnect();
                    }else {
                        ScaleWspBleService.stop(context);
                    }
                    if (currentDevice.getOneToOne()) {
                        ScaleBroadcastService.stop(context);
                    }
                } else if (currentDevice.getDeviceType() == 160) {
                    HeightScaleBleService.stop(context);
                    if (currentDevice.getOneToOne()) {
                        ScaleBroadcastService.stop(context);
                    }
                } else {
                    // Devices outside the listed types may have used the plain, broadcast or
                    // kitchen connection, so all three are stopped.
                    ScaleBleService.stop(context);
                    ScaleBroadcastService.stop(context);
                    ScaleFoodietManager.getInstance(context).stopConnect();
                }
            }
        }
        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        // The result is delivered 200 ms later on the handler's thread. currentDevice is cleared
        // only then, and only when it is the device being disconnected.
        handler.postDelayed(new Runnable() {    // 延迟回调断开结果
            @Override
            public void run() {
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200L);
    }


    /**
     * Carries initialisation through BaseAsyncTask. The typed methods do the work and the Object
     * overloads at the end cast and delegate to them.
     */
    private static class InitTask extends BaseAsyncTask {

        public InitTask(QNBleApi handle) {
            super(handle);
        }

        protected void preExecute(QNBleApi handle) {

        }

        protected Void runInBackground(QNBleApi handle, String... params) {
            String appData = params[0];
            // An empty path or a missing callback ends the task with only a log entry, so the
            // caller never gets a result.
            if (TextUtils.isEmpty(appData) || handle.resultCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + appData);
                return null;
            }

            // isLocal=false lets decodeFileData start a remote refresh when the file's server type
            // asks for one.
            handle.initSdkFromFile(params[0], false, handle.resultCallback);
            return null;
        }

        protected void postExecute(QNBleApi handle, Void result) {
            // Clears the callback once the task finishes, so the singleton does not keep the
            // caller's callback alive.
            handle.resultCallback = null;
        }

        /**
         * Bridges BaseAsyncTask's untyped post step to the typed postExecute above.
         */
        @Override
        protected void postExecute(Object handle, Object result) {
            postExecute((QNBleApi) handle, (Void) result);
        }

        /**
         * Casts the untyped arguments to the typed runInBackground. The params must be a String[]
         * holding the path.
         */
        @Override
        protected Object runInBackground(Object handle, Object[] params) {
            return runInBackground((QNBleApi) handle, (String[]) params);
        }

        /**
         * Bridges to the typed preExecute, which does nothing.
         */
        @Override
        protected void preExecute(Object handle) {
            preExecute((QNBleApi) handle);
        }
    }
}
