/*
 * The class is the SDK's public entry point. One lazily created instance holds the application
 * context. Initialization reads a packed config file, checks the app id and package list, and
 * records the outcome in the static sdkInitialized and lastStatus, which almost every later call
 * checks first. The listener setters register local broadcast receivers that turn service
 * broadcasts into listener callbacks. They have to run before the connect methods, which refuse to
 * start when dataEventReceiver or scaleEventReceiver is missing. Each connect method validates its
 * input, stores the current device and user in shared fields, and starts one connection service
 * chosen by device type; disconnect, OTA and user-management calls then read those same fields.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.constant.TapeConst;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.config.UnitConverter;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNBuzzerMode;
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
import com.qn.device.receiver.RulerReceiver;
import com.qn.device.util.AlgorithmUtils;
import com.qn.device.util.BaseAsyncTask;
import com.qn.device.util.DateUtils;
import com.qn.device.util.FileDataCache;
import com.qn.device.util.FileDataParser;
import com.qn.device.util.FileUtils;
import com.qn.device.util.LocationUtils;
import com.qn.device.util.ModelValidator;
import com.qn.device.util.PreferenceStore;
import com.qn.device.util.WeightConverter;
import com.yl.pack.YLPacker;
import com.yolanda.health.qnblesdk.net.NetUtils;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.BleSwitchEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceDiscoveryReceiver;
import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk对外的api
 */
public class QNBleApi implements QNUnit {

    /**
     * Holds the single instance. It is built on the first getInstance call, and later calls return
     * it unchanged whatever context they pass. The instance keeps only the application context,
     * because the constructor calls getApplicationContext().
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * The null test means only the first caller constructs the object. No locking surrounds
         * it, so the first getInstance call decides which context is kept.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Log tag passed to the QNLogUtils calls throughout the class, so every line this class logs
     * can be filtered by one tag.
     */
    private static final String TAG = "QNBleApi-qnsdkX-2.26.2";

    // Stores the time of the last server update per app id
    private final PreferenceStore preferences;
    /**
     * new Handler() with no arguments binds to the Looper of the thread that constructs the
     * singleton, so that thread must have a Looper. The 200 ms delayed callbacks in
     * disconnectByMac run on that thread, and DeviceDiscoveryReceiver is handed the same handler.
     */
    private final ContextHandler handler;

    /**
     * Always the application context, taken in the constructor. Storing it in the static singleton
     * therefore does not keep an Activity alive.
     */
    private final Context context;
    /**
     * Filled from the comma-separated package list of the last accepted init file. An empty list
     * means checkAppIdAndPackage accepts any package; otherwise the running package must equal one
     * entry exactly.
     */
    private final List<String> allowedPackages = new ArrayList<>();
    // 已注册过的双模设备的mac
    private final List<String> registeredMacs = new ArrayList<>();

    //初始化SDK的 App信息
    private String appId;

    /**
     * 记录是不是已经初始化成功了
     */
    static boolean sdkInitialized = false;
    /**
     * Static, so it is shared by every caller. Nearly every public method writes its outcome here
     * before invoking its callback, which means it reflects only the most recent operation. It
     * starts as ERROR_NOT_INIT_SDK, and setNotificationInfo reports it as it stands before
     * initialization.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    // ---------------------------------------------------------------------
    // Receivers
    // ---------------------------------------------------------------------
    private DataEventReceiver dataEventReceiver;
    /**
     * Set only by setKitchenDataListener. connectBleKitchenDevice refuses to run while it is null,
     * because it hands the kitchen device to this receiver.
     */
    private KitchenDataReceiver kitchenReceiver;
    /**
     * Set by setQNBleOTAListener. otaListener forwards VA OTA events to its listener.
     * connectWspDevice and connectUserScaleDevice refuse an OTA config while it is null.
     */
    private OtaEventReceiver otaEventReceiver;
    /**
     * Registered on the Context itself rather than through LocalBroadcastManager, because adapter
     * state changes are system broadcasts. It is created by registerConnectionReceivers or
     * setBleStateListener and removed when setBleStateListener gets null.
     */
    private BleSwitchEventReceiver bleStateReceiver;
    /**
     * Created once by registerConnectionReceivers during initSdk. It also stores the primary
     * device and the Wi-Fi config that connectDeviceSetWiFi puts there and that connectDevice
     * reads for type 140 devices.
     */
    private BleEventReceiver connectionReceiver;
    /**
     * Created together with dataEventReceiver in setDataListener and replaced on every call there.
     * The connect methods and buildProtocolHandler require both receivers.
     */
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Created by setBleRulerListener and kept while a listener is set. connectRulerDevice fails
     * with ERROR_MISS_DATA_LISTENER while it is null.
     */
    private RulerReceiver rulerReceiver;
    /**
     * 蓝牙扫描广播接收器
     */
    private DeviceDiscoveryReceiver discoveryReceiver;

    // ---------------------------------------------------------------------
    // CallBackListener
    // ---------------------------------------------------------------------
    private QNResultCallback resultCallback;

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------
    private WSPWiFIInfo wifiInfo;
    //OTA升级用到的两个参数
    private BleScale connectedScale;
    /**
     * Stored by setBleDeviceDiscoveryListener. startBleDeviceDiscovery needs both this and
     * discoveryReceiver. stopBleDeviceDiscovery also uses it to report onStopScan for
     * broadcast-type devices.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * The BleUser last handed to the VA service by connectDevice, connectUserScaleDevice or a
     * successful switchUserScaleUser. getOtaBackUpUser returns it.
     */
    private BleUser bleUser;
    /**
     * The user of the current connection. applyOta, updateUserScaleIdentifyWeight and the switch
     * methods refuse to act while it is null.
     */
    private QNUser currentUser;

    // Kitchen BLE device
    private QNBleKitchenDevice kitchenDevice;
    // Ruler device
    private QNBleRulerDevice rulerDevice;
    //连接的蓝牙秤对象
    private QNBleDevice device;

    /**
     * Passed to ScaleBleService.start only in the default branch of connectDevice. It stays empty
     * until setNotificationInfo succeeds.
     */
    private String notificationTitle = "";
    /**
     * Paired with notificationTitle and used in the same single call in connectDevice.
     */
    private String noticeText = "";

    /**
     * Forwards OTA events of the current device to the OTA listener
     */
    private final OtaListener otaListener = new OtaListener() {

        // Each callback drops the event unless a current device exists, the event's scale has the
        // same MAC, and an OTA receiver with a listener is registered. Events for any other scale
        // are therefore ignored.
        @Override
        public void onOtaStart(BleScale scale) {
            if (device == null || scale == null) {
                return;
            }
            // String equality on the MAC, so the case has to match exactly as both sides report
            // it.
            if (!device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            // The listener receives the QNBleDevice stored by the connect method, not the BleScale
            // from the OTA layer.
            otaEventReceiver.getListener().onOTAStart(device);
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            // The same three guards as onOtaStart, written as a single condition.
            if (device == null || scale == null || !device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTAUpgrading(device);
        }

        @Override
        public void onOtaProgress(BleScale scale, int percent, JieLiOtaStep step) {
            if (device == null || scale == null) {
                return;
            }
            if (!device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            // Maps the OTA step to the listener's step number. JieLiOtaStep.FIRST gives 1 and any
            // other value, null included, gives 2. For example, 45 percent in the first step
            // reaches onOTAProgress as (device, 45, 1).
            int proStep = 2;
            if (step == JieLiOtaStep.FIRST) {
                proStep = 1;
            }
            otaEventReceiver.getListener().onOTAProgress(device, percent, proStep);
        }

        @Override
        public void onOtaFail(BleScale scale, int errorCode) {
            // A null scale falls back to connectedScale, the scale last handed to the VA service.
            // If both are null the MAC stays empty, and the event is dropped unless the device's
            // own MAC is empty too.
            String mac = "";
            if (null != scale) {
                mac = scale.getMac();
            } else if (connectedScale != null) {
                mac = connectedScale.getMac();
            }

            if (device == null || !device.getMac().equals(mac)) {
                return;
            }

            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTAFailed(device, errorCode);
        }

        @Override
        public void onOtaEnd(BleScale scale) {
            // Completion is forwarded only under the same MAC and listener guards, as
            // onOTACompleted with the stored device.
            if (device == null || scale == null) {
                return;
            }
            if (!device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTACompleted(device);
        }
    };


    /**
     * Holds its context weakly. handleMessage only checks that the context is still alive and does
     * nothing else, so the handler serves purely as a target for posted Runnables.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            super();
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }


    /**
     * Scan id handed to BleScanService.startScan whenever discovery starts from this class.
     */
    public static final String SCAN_ID = "qn-sdk-scan";


    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------
    private QNBleApi(Context context) {
        // Only the application context is kept, so the singleton never pins the caller's Activity.
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        preferences = PreferenceStore.getInstance(context.getApplicationContext());
        // Installs a fresh default QNConfig in the shared QNConfigManager. The singleton is built
        // once, so this happens once per process, before any caller changes the config.
        QNConfigManager.getInstance().setQNConfig(new QNConfig());
    }

    /**
     * context must not be null, because getApplicationContext is called on it before the holder is
     * consulted.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Registers the connection receiver and the bluetooth state receiver
     */
    private void registerConnectionReceivers() {
        // Guarded by the null test, so repeated initSdk calls register the connection receiver
        // only once.
        if (connectionReceiver == null) {
            // Created without a listener. setBleConnectionChangeListener supplies one later.
            connectionReceiver = new BleEventReceiver(null);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            // Registered through LocalBroadcastManager, so it receives only broadcasts sent inside
            // this process by the SDK's services.
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, intentFilter);
        }
        // Runs on every call, so the adapter-state receiver exists before any setBleStateListener
        // call.
        registerBleStateReceiver();
    }

    /**
     * Registers the bluetooth state receiver when there is none
     */
    private void registerBleStateReceiver() {
        // Registers only when no receiver exists, which makes it safe to call from both
        // registerConnectionReceivers and setBleStateListener without double registration.
        if (bleStateReceiver == null) {
            bleStateReceiver = new BleSwitchEventReceiver(null);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(bleStateReceiver, intentFilter);
        }
    }


    /**
     * Registers dataEventReceiver for connection state, real-time weight and data, stored data,
     * battery and height-measure failure. It must run after dataEventReceiver is assigned, and
     * setDataListener is its only caller.
     */
    private void registerMeasureReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, intentFilter);
    }

    /**
     * Registers scaleEventReceiver for the device-management actions: SN, user register, delete
     * and visit, sync completion, Wi-Fi location, reset, identify weight, config results,
     * supported functions, version, OTA state, battery and barcode events.
     */
    private void registerDeviceReceiver() {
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
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
        intentFilter.addAction("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        intentFilter.addAction("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_GET_BARCODE");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_BARCODE_FAIL");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, intentFilter);
    }

    /**
     * Called from InitTask with isLocal false. Every failure reports through qnResultListener, and
     * success continues into decodeFileData, which reports the final status.
     */
    private void initFromFile(@NonNull String uri, boolean isLocal, QNResultCallback qnResultListener) {

        // Rejects the path before reading it, so FileUtils.readFile below runs only on a path that
        // FileUtils.isValidFile accepted.
        if (!FileUtils.isValidFile(context, uri)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + uri);
            // Every failure path sets the static lastStatus and reports that same code and
            // message through the callback.
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Newlines are stripped and the ends trimmed before unpacking, so "AB\nCD\n" becomes
        // "ABCD" and a file saved with line breaks unpacks the same as one without.
        String readStr = FileUtils.readFile(context, uri);
        readStr = readStr.replaceAll("\\n", "");
        readStr = readStr.trim();
        QNLogUtils.error(TAG, "initSdk--初始化文件读取数据:" + readStr + "；isLocal：" + isLocal);

        if (readStr == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A file made only of whitespace and newlines ends up empty after trimming and is rejected
        // here as a wrong file URI.
        if (readStr.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        // The cleaned text is still packed. decodeFileData unpacks it and does the app-id and
        // package checks.
        decodeFileData(readStr, isLocal, qnResultListener);
    }


    /**
     * This is the silent counterpart of initFromFile. It takes no callback, and any failure
     * returns with FileDataCache and allowedPackages unchanged.
     */
    private void initFromNetFile(@NonNull String uri) {
        // Same cleaning steps as initFromFile, used for the copy saved locally after a server
        // request.
        if (!FileUtils.isValidFile(context, uri)) {
            return;
        }
        String readStr = FileUtils.readFile(context, uri);
        readStr = readStr.replaceAll("\\n", "");
        readStr = readStr.trim();

        if (readStr == null) {
            return;
        }

        if (readStr.isEmpty()) {
            return;
        }

        // decodeFileDataNet repeats the validation but reports nothing.
        decodeFileDataNet(readStr);

    }

    /**
     * Unpacks and parses the file, rejects a wrong app id or package, saves the data to
     * FileDataCache, rebuilds allowedPackages, and then reports through checkAndNotify. When the
     * file's server type is 0 and it is not local, a server refresh follows the report.
     */
    private void decodeFileData(String readStr, boolean isLocal, QNResultCallback qnResultListener) {
        String decodeStr = YLPacker.unpack(readStr);
        // A null FileData means the unpacked text could not be parsed. That is reported as
        // ERROR_INIT_FILE, with the cache left unchanged.
        FileData fileData = FileDataParser.parse(decodeStr);
        if (fileData == null) {
            QNLogUtils.error(TAG, "decodeFileData--解析出来的数据异常：" + decodeStr);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.log(TAG, "decodeFileData--fileData：" + fileData);
        // With isLocal set, a file older than the cache, or one for another app id, leaves
        // FileDataCache as it is and only re-checks what is cached. For example, cached stamp 200
        // against file stamp 150 keeps the cache.
        if (isLocal) {
            // compare update date and appId when parse local data
            if (FileDataCache.updateTimeStamp > fileData.getUpdateTimeStamp() || !FileDataCache.appId.equals(fileData.getAppId())) {
                checkAndNotify(qnResultListener);
                return;
            }
        }

        // This app id comparison ignores case. checkAppIdAndPackage later compares exactly against
        // FileDataCache.appId, which the next update takes from this file.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This test uses String.contains on the raw comma list, so it is a substring match. A
        // package "com.a" passes against "com.a.app,com.b" here, but checkAppIdAndPackage later
        // needs an exact entry.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // FileDataCache must be updated before checkAndNotify, because checkAppIdAndPackage reads
        // FileDataCache.appId.
        FileDataCache.save(fileData);
        // if request server
        boolean requestServer = fileData.getServerType() == 0 && !isLocal;

        // The list is rebuilt from scratch on each accepted file. Entries come from splitting on
        // commas as they stand, without trimming.
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            allowedPackages.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        // requestServer is true only for server type 0 on a non-local load.
        if (requestServer) {
            QNLogUtils.logAndWrite("decodeFileData--联网检查配置文件合法性");
            // The caller gets its result from the current file before the server refresh starts.
            // The refresh only changes lastStatus and sdkInitialized later, through
            // decodeFileDataNet.
            checkAndNotify(qnResultListener);
            // Runs on the same thread right after the callback. Its outcome changes only the
            // static status and the cache, and no callback is invoked for it.
            requestFileData(appId);
        } else {
            // The offline path reports from the file alone and never contacts the server.
            checkAndNotify(qnResultListener);
            QNLogUtils.logAndWrite("decodeFileData--离线检查配置文件合法性");
        }

    }

    /**
     * Un-packs the file data downloaded from the server and checks it again
     *
     * @param readStr packed file content
     */
    private void decodeFileDataNet(String readStr) {
        // Checks the same things as decodeFileData, but every failure simply returns. The earlier
        // cache, allowedPackages and status stay in effect.
        QNLogUtils.log(TAG, "decodeFileDataNet");
        String decodeStr = YLPacker.unpack(readStr);
        FileData fileData = FileDataParser.parse(decodeStr);
        if (fileData == null) {
            QNLogUtils.error(TAG, "decodeFileData--解析出来的数据异常：" + decodeStr);
            return;
        }
        QNLogUtils.log(TAG, "decodeFileData--fileData：" + fileData);

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }
        // Reached only when app id and package pass. The server copy then replaces the cached file
        // data.
        FileDataCache.save(fileData);
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            allowedPackages.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        // With a null callback the outcome is visible only through the static lastStatus and
        // sdkInitialized.
        checkAndNotify(null);
    }

    /**
     * lastStatus and sdkInitialized are static, so the latest check overwrites them for every
     * caller. Only a successful check installs the default ScanConfig.
     */
    private void checkAndNotify(QNResultCallback qnResultListener) {
        // Writes its verdict into lastStatus and first resets sdkInitialized to false, so the flag
        // is true only when the check below succeeds.
        checkAppIdAndPackage(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // A ScanConfig with builder defaults is installed on every successful check, replacing
            // any scan config set before.
            ScanConfig scanConfig = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(scanConfig);
            // Set only after the scan config is in place, so methods gated on sdkInitialized
            // always find a scan config.
            sdkInitialized = true;
            if (qnResultListener != null) {
                qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.logAndWrite(TAG, "包名校验成功");
        } else {
            // Re-cleared explicitly. A failed re-check from a server refresh therefore disables
            // calls that an earlier success had enabled.
            sdkInitialized = false;
            if (qnResultListener != null) {
                qnResultListener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.error(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }


    /**
     * Rate-limits server requests per app id with the timestamp kept in preferences. Within 30
     * minutes of the last stored request it reloads the saved local copy instead.
     */
    private void requestFileData(String appId) {
        // A missing key reads as 0. The difference from the current time is then huge, so the very
        // first call always goes to the server.
        long lastUpdateTimeStamp = preferences.getLong(appId, 0L);
        // 1800000 ms is 30 minutes. If the last request was 20 minutes ago, the difference is
        // 1,200,000, which is below 1,800,000, so the saved copy is used.
        if (System.currentTimeMillis() - lastUpdateTimeStamp < 1800000L) {// 30 Minute
            QNLogUtils.error(TAG, "距离上次更新不足 30min");
            initFromNetFile(FileUtils.getLocalFilePath(context));
            return;
        }
        try {
            // NetUtils.initSdk returns the packed response, which is unpacked like a file. A
            // missing "code" field throws JSONException, and the catch then falls back to the
            // local copy.
            String netContent = NetUtils.initSdk(appId);
            String decodeStr = YLPacker.unpack(netContent);
            QNLogUtils.log(TAG, "请求结果:", decodeStr);
            JSONObject jsonObject = new JSONObject(decodeStr);
            String stateCode = jsonObject.getString("code");
            // The code is compared as a string, ignoring case.
            if (stateCode.equalsIgnoreCase("50000")) {// invalidate app id
                // This returns without reading the local file or notifying anyone. Only
                // lastStatus changes, and sdkInitialized keeps its previous value.
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            // Returns without saving the timestamp or the file. Nothing throttles the next call,
            // which will ask the server again.
            if (stateCode.equalsIgnoreCase("20001")) {//请求过于频繁,等30分钟
                QNLogUtils.error(TAG, "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The timestamp is stored before the file is written. Even if the write fails, the
            // next 30 minutes use the older saved copy.
            preferences.putLong(appId, System.currentTimeMillis());
            if (!FileUtils.writeLocalFile(context, netContent)) {
                QNLogUtils.error(TAG, "写文件到本地时出错");
                // Thrown only to reach the catch below, which reloads whatever local file already
                // exists.
                throw new Exception("写文件到本地时出错");
            }
            // The freshly written copy goes through the silent decodeFileDataNet path.
            initFromNetFile(FileUtils.getLocalFilePath(context));
        } catch (Exception e) {
            // Any failure, whether network, unpacking, JSON or the write, ends in reloading the
            // existing local copy.
            initFromNetFile(FileUtils.getLocalFilePath(context));
        }

    }


    /**
     * The app id is compared with FileDataCache.appId, so a file must have been saved to the cache
     * before this runs. After that, the running package is checked against allowedPackages.
     */
    private void checkAppIdAndPackage(String appId) {
        sdkInitialized = false;
        String key = FileDataCache.appId;
        // A null app id, or one that differs from FileDataCache.appId in any character or case, fails
        // here.
        if (appId == null || !appId.equals(key)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        // An empty list puts no limit on packages. This is also the case when the file's package
        // field was empty.
        if (allowedPackages.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }
        // The package must equal one list entry exactly. Substrings and entries with spaces do not
        // match.
        String packageName = context.getPackageName();
        boolean foundPkg = false;
        for (String pkg : allowedPackages) {
            if (pkg.equals(packageName)) {
                foundPkg = true;
                break;
            }
        }
        if (foundPkg) {
            lastStatus = CheckStatus.OK;
        } else {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        }
    }


    /**
     * Advertises the configured weight unit, converted by UnitTransform.bleToBroadcast. It is
     * called from startBleDeviceDiscovery and connectDevice when enhanced broadcast is on in the
     * config.
     */
    private void sendEnhancedBroadcast(QNConfig qnConfig) {
        // After setIgnoreAdvertise(true) the SDK leaves out its own advertising.
        if (BleUtils.isIgnoreAdvertise()) {
            return;
        }
        // BLE advertising APIs start at API 21, so on older systems this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            String wechatId = "00:00:00:00:00:00";
            String productId = "0000";
            // Start success and failure are both ignored. Callers get no signal when advertising
            // fails.
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, wechatId, productId, UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    /**
     * 停止蓝牙广播
     */
    private void stopAdvertising() {
        // Uses the same API-level guard as sendEnhancedBroadcast. Unlike that method, it does not
        // check the ignore-advertise flag, so it always asks the manager to stop.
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
     * 检查蓝牙是否可用，以及定位权限
     *
     * @return 检查通过返回true
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        // Checks run in a fixed order: BLE support, adapter enabled, then location permission when
        // the GPS check is not waived. Each failure sets lastStatus, calls back and returns false,
        // and every caller simply returns on false.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // The waiver comes from the config's isNotCheckGPS. Android 12 mode always waives it, so
        // on that path a missing location permission does not fail.
        boolean isNotCheckGPS = false;
        if (qnConfig != null) {
            isNotCheckGPS = qnConfig.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isNotCheckGPS = true;
        }
        if (!isNotCheckGPS) {
            if (!BleUtils.hasLocationPermission(context)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.error(TAG, "checkBle--没有定位权限");
                return false;
            }
            // Location services being off is only logged. The caller goes on, and scans may find
            // nothing.
            if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.log(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 按mac断开厨房秤、围度尺或蓝牙秤的连接
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // Looks first at the kitchen device, then the ruler, then the main device. The first one
        // whose MAC matches is disconnected, and the others are left alone.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.log(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            // A Bluetooth kitchen scale has a connection to stop. A broadcast kitchen scale only
            // has a scan to stop.
            if (kitchenDevice.isBluetooth()) {
                ScaleFoodietManager.getInstance(context).stopConnect();
            } else {
                ScaleFoodBroadcastService.stopFoodScan(context);
            }
            // The reference is kept and OK is reported only 200 ms after the stop request, from
            // the handler; a kitchen scale connected meanwhile stays.
            final QNBleKitchenDevice stopped = kitchenDevice;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (kitchenDevice == stopped) kitchenDevice = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200L);
        } else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
            QNLogUtils.log(TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(context);
            final QNBleRulerDevice stopped = rulerDevice;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared only if no other ruler was connected during the delay.
                    if (rulerDevice == stopped) rulerDevice = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200L);
        } else {
            // With no current device, the call still reports OK, so disconnecting twice is
            // harmless.
            if (device == null) {
                QNLogUtils.error(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // A MAC that matches none of the three devices is refused, and nothing is stopped.
            if (!mac.equals(device.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.error(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // These branches mirror how connectDevice started the device. A type 120 that is not
            // one-to-one used only the broadcast service.
            if (device.getDeviceType() == 120 && !device.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (device.getDeviceType() == 140) {
                // A type 140 device with none of the three flags stops nothing, but it is still
                // cleared below. connectDevice starts a one-to-one device through the broadcast
                // service, as it does one of type 160.
                if (device.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
                if (device.isVaScale()) {
                    // A VA OTA still running is marked failed through OtaEventUtil before the VA
                    // connection is stopped.
                    if (OtaEventUtil.isInOta) {
                        OtaEventUtil.onOtaFail(null);
                    }
                    ScaleVAManagerService.getInstance(context).stopConnect();
                } else if (device.isOldWspScale()) {
                    ScaleWspBleService.stop(context);
                } else if (device.isNewWspScale()) {
                    ScaleNewWspService.stop(context);
                }
            } else if (device.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
                if (device.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else {
                // Any other type stops the plain BLE service, the broadcast service and the
                // kitchen manager together, whichever of them was started.
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
            QNLogUtils.log(TAG, "disconnectDevice方法调用");
            // A device connected within the 200 ms is not cleared.
            final QNBleDevice stopped = device;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The same 200 ms rule as for the kitchen and ruler. The callback always
                    // reports OK once the delay ends.
                    if (device == stopped) device = null;
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }, 200L);
        }
    }

    /**
     * Returns the BleScale last handed to the VA service. It is null until a VA scale has been
     * connected through connectDevice or connectUserScaleDevice.
     */
    public BleScale getOtaBackUpBleScale() {
        return connectedScale;
    }

    /**
     * Returns the BleUser stored alongside connectedScale. switchUserScaleUser also updates it
     * after a successful VA switch.
     */
    public BleUser getOtaBackUpUser() {
        return bleUser;
    }

    /**
     * sdk初始化并返回初始化状态
     * 完成自动校验：校验后回调返回是否初始化成功
     *
     * @param appId         app的id
     * @param firstDataFile 数据文件
     * @param callback      回调结果
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // A null callback means there is nowhere to report, so the call is only logged and
        // lastStatus is left untouched.
        if (callback == null) {
            QNLogUtils.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Checked before any state changes. On a phone without BLE, appId and the callback are
        // never stored.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // appId is stored before the task starts, because decodeFileData and checkAppIdAndPackage
        // read it from the field.
        this.appId = appId;
        BleScanManager.NOW_APP_ID = appId;
        try {
            // The callback lives on the instance for InitTask to read, and onPostExecute clears
            // it. A second initSdk made before the first finishes overwrites it.
            this.resultCallback = callback;
            // The file path travels as params[0]. Reading, validation and every callback for it
            // happen inside the task.
            new InitTask(this).execute(firstDataFile);

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.error(TAG, "读取文件数据异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Registered whatever the outcome of validation, so the connection receivers exist even
        // after a failed init.
        registerConnectionReceivers();
    }

    /**
     * sdk初始化并返回初始化状态
     * 完成自动校验：校验后回调返回是否初始化成功
     *
     * @param appId    app的id
     * @param uri      协议文件的地址
     * @param callback 回调结果
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        // Runs the same argument checks as the path overload, in the same order and with the same
        // status codes.
        if (callback == null) {
            QNLogUtils.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not absolute, not
            // hierarchical or not of the file scheme. That exception reaches the catch as
            // ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            // Only the absolute path string is passed on, and the task reads it like the path
            // overload does.
            String fileContent = file.getAbsolutePath();
            this.resultCallback = callback;
            new InitTask(this).execute(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.error(TAG, "uri异常：" + e);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // As in the path overload, the receivers are registered regardless of how initialization
        // ends.
        registerConnectionReceivers();

    }

    /**
     * 异步任务处理
     */
    private static class InitTask extends BaseAsyncTask<QNBleApi, String, Void> {

        /**
         * BaseAsyncTask receives the api instance, and every hook below gets it back as its first
         * argument.
         */
        public InitTask(QNBleApi load) {
            super(load);
        }

        @Override
        protected void onPreExecute(QNBleApi load) {
        }

        @Override
        protected Void doInBackground(QNBleApi t, String... params) {
            String fileContent;
            // An empty path or a missing callback is only logged. No callback runs at all in that
            // case.
            if (TextUtils.isEmpty(fileContent = params[0]) || t.resultCallback == null) {
                QNLogUtils.error("QNAsyncTask", "doInBackground中数据异常:" + fileContent);
            } else {
                // Always a non-local load, so decodeFileData may go on to refresh from the server.
                t.initFromFile(params[0], false, t.resultCallback);
            }

            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi t, Void result) {
            // Cleared once the task ends, so resultCallback holds a value only while a load is
            // running.
            t.resultCallback = null;
        }

    }

    /**
     * 使用文件内容初始化sdk，校验appId和包名
     *
     * @param appId          app的id
     * @param fileContent    加密的文件内容
     * @param firstUseFactor 未使用
     * @param callback       回调结果
     */
    public void initSdk(String appId, String fileContent, boolean firstUseFactor, QNResultCallback callback) {
        // Initializes synchronously from packed content held in memory. It never reads a file,
        // contacts the server or starts a task, and the callback runs before this method returns.
        if (callback == null) {
            QNLogUtils.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = callback;
        // The content gets the same newline stripping and trimming as file content before it is
        // unpacked.
        String decoded = YLPacker.unpack(fileContent.replaceAll("\\n", "").trim());
        QNLogUtils.error(TAG, "decodeFileData：" + decoded);
        FileData data = FileDataParser.parse(decoded);
        if (data == null) {
            QNLogUtils.error(TAG, "decodeFileData--解析出来的数据异常：" + decoded);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The app id is compared ignoring case here. The exact comparison inside checkAndNotify
        // decides in the end.
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.error(TAG, "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A substring test on the raw package list, the same as in decodeFileData.
        if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.error(TAG, "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The cache has to be saved before checkAndNotify, which compares appId against
        // FileDataCache.appId.
        FileDataCache.save(data);
        checkAndNotify(callback);
        // Registered only on the success path of this overload. Every earlier return leaves the
        // receivers unregistered.
        registerConnectionReceivers();
    }


    /**
     * 开启蓝牙设备搜索
     *
     * @param deviceDiscoveryCallback 开启扫描的结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback deviceDiscoveryCallback) {
        // Requires, in order: a callback, a completed init, a discovery listener with its
        // receiver, and a passing checkBle. The first missing piece decides the reported code.
        if (deviceDiscoveryCallback == null) {
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.error(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            deviceDiscoveryCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // setBleDeviceDiscoveryListener must have been called with a non-null listener. A null
        // listener there removes the receiver.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            deviceDiscoveryCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBle(deviceDiscoveryCallback)) {
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // Enhanced advertising starts together with the scan and is stopped in
        // stopBleDeviceDiscovery.
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        boolean isNotCheckGPS = false;
        if (qnConfig != null) {
            isNotCheckGPS = qnConfig.isNotCheckGPS();
            if (qnConfig.isEnhanceBleBroadcast()) {
                sendEnhancedBroadcast(qnConfig);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            isNotCheckGPS = true;
        }
        // The scan runs in BleScanService. Its results reach discoveryReceiver through the actions
        // registered in setBleDeviceDiscoveryListener.
        BleScanService.startScan(context, SCAN_ID, isNotCheckGPS);

        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK only means the scan was requested. Later scan failures come through the receiver's
        // actions, not through this callback.
        lastStatus = CheckStatus.OK;
        deviceDiscoveryCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

    }

    /**
     * Passing null stops any scan through the receiver and unregisters it. A non-null listener
     * replaces the receiver with a new one bound to that listener.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        if (listener == null) {
            if (discoveryReceiver != null) {
                // The scan is stopped through the receiver before it is unregistered, while it is
                // still available to do so.
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // The old receiver is unregistered first. Without that, two receivers would deliver
            // every discovery event twice.
            if (discoveryReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            discoveryListener = listener;
            // The receiver gets the shared handler and the application context as well as the
            // listener.
            discoveryReceiver = new DeviceDiscoveryReceiver(discoveryListener, handler, context);
            IntentFilter filter = new IntentFilter();

            filter.addAction("action_device_appear");
            filter.addAction("action_start_scan");
            filter.addAction("action_stop_scan");
            filter.addAction("action_scan_fail");

            LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }

    /**
     * One RulerReceiver is kept and its listener swapped in place. Null tears it down: listener
     * cleared, receiver unregistered, field set to null.
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        if (listener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener(null);
                rulerReceiver.unregister(context);
                rulerReceiver = null;
            }
        } else {
            if (rulerReceiver == null) {
                rulerReceiver = new RulerReceiver();
                rulerReceiver.setListener(listener);
                rulerReceiver.register(context);
            } else {
                rulerReceiver.setListener(listener);
            }
        }
    }

    /**
     * 关闭此次扫描功能
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // The callback is optional here. Unlike most methods, a null callback does not stop the
        // method from working.
        QNLogUtils.logAndWrite(TAG, "进入stopBleDeviceDiscovery");
        /**If the config is enhanced ble broadcast  when stop scan so stopAdvertising*/
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        // Advertising started with the scan is stopped first, whether or not a scan is still
        // running.
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertising();
        }

        // For device types 124, 121, 120 and 123, the listener gets onStopScan and the method
        // returns before discoveryReceiver.stopScan() is reached.
        if (device != null && discoveryListener != null) {
            if (device.getDeviceType() == 124
                    || device.getDeviceType() == 121
                    || device.getDeviceType() == 120
                    || device.getDeviceType() == 123) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    // The assignment inside the argument sets lastStatus to OK before its code and
                    // message are read.
                    callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                }
                QNLogUtils.logAndWrite(TAG, "是广播秤 return");
                return;
            }
        }

        // Without a receiver there is nothing to stop, yet OK is still reported below.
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
     * 连接设备
     *
     * @param device       设备信息非null
     * @param qnUser       用户信息,可以为null，为null的时候，会构建默认的用户测量数据
     * @param callback     非null
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        // Connects a full scale. After validation it builds a BleScale and a BleUser, picks the
        // algorithm, and starts the service matching the device type. The callback reports whether
        // the service started, not whether the connection succeeded.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.error(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }

        // Both a null device and an empty MAC count as an illegal argument.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A missing user is replaced with a default one: id "123456789", height 170, male, born 30
        // years before now, athlete type 0, no shape or goal, and zero clothes weight, index and
        // secret.
        if (qnUser == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null,构建默认user");

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);

            qnUser = new QNUser().buildUser("123456789",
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

            QNLogUtils.error(TAG, "构建用户:" + qnUser);
        }

        // setDataListener must have run before connecting, because it creates both receivers
        // checked here.
        if (dataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(callback)) {
            return;
        }

        // A null result is reported as a gender error, since that is the failure the code maps it
        // to.
        BleUser user = qnUser.toBleUser(qnUser, device.isUserScale());
        if (user == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // device and currentUser are set here, before the algorithm check below, so they stay set
        // even when that check fails.
        this.device = device;
        this.currentUser = qnUser;
        // The connection, data and scale receivers learn the new device and user, so their
        // callbacks refer to this connection.
        if (connectionReceiver != null) {
            connectionReceiver.setPrimaryDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(device);
            dataEventReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        // 计算匹配的单位
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        int unit = UnitConverter.toScaleUnit(config == null ? QNUnit.WEIGHT_UNIT_KG : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        // Height units other than cm and inch leave the previous setting on the shared config
        // unchanged.
        if (config != null) {
            if (config.getHeightUnit() == QNUnit.HEIGHT_UNIT_CM) {
                scaleConfig.setHeightUnit(1);
            } else if (QNUnit.HEIGHT_UNIT_INCH == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();

        // The algorithm is chosen by priority. A shape and goal match of 0 or 10 falls back to the
        // device default, a valid selfhood overrides that, and a device default of 1 overrides
        // everything. For example, match 10 with default 3 gives 3, and a valid selfhood of 5
        // makes it 5.
        int alg = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means the shape and goal pair is not allowed. The check runs after the shared state
        // has been updated.
        if (alg == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        if (alg == 0 || alg == 10) {
            alg = device.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            alg = qnUser.getSelfhood();
        }

        if (device.getDefaultAlgorithm() == 1) {
            alg = 1;
        }

        QNLogUtils.log(TAG, "传入的用户信息 " + qnUser);
        QNLogUtils.log(TAG, "fmf: "+FileDataCache.fmf);
        QNLogUtils.log(TAG, "connectDevice--使用算法:" + alg);
        scale.setAlgorithm(alg);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        QNLogUtils.log(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        QNLogUtils.log(TAG, "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        // The order of these tests matters. A type 120 that is not one-to-one is checked first;
        // any one-to-one device gets the QS1 category whatever its type; then Wi-Fi devices; then
        // the default. Branches further down may overwrite the category with the decoder type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.useNewBroadcastCategory()) {
                scale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE);
            } else {
                scale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE_QS1);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE);
        } else {
            scale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
        }

        // isNotCheckGPS comes from the config and is forced true in Android 12 mode.
        // Duration is reset to 0 on the shared config whether or not enhanced broadcast is on.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {

            boolean isNotCheckGPS = false;

            QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
            if (qnConfig != null) {
                isNotCheckGPS = qnConfig.isNotCheckGPS();

                if (qnConfig.isEnhanceBleBroadcast()) {
                    sendEnhancedBroadcast(qnConfig);
                }

                /**If isEnhanceBleBroadcast is true/false ,just set the duration as 0*/
                qnConfig.setDuration(0);
            }

            if (BleUtils.isRunOnAndroid12Mode(context)) {
                isNotCheckGPS = true;
            }
            // Type 120 and one-to-one devices connect through the broadcast service, with the GPS
            // waiver worked out just above.
            ScaleBroadcastService.start(context, scale, user, isNotCheckGPS);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {

            // Wi-Fi info is attached only when a Wi-Fi config was set on the connection receiver.
            if (connectionReceiver != null) {
                QNWiFiConfig wiFiConfig = connectionReceiver.getWiFiConfig();
                if (wiFiConfig != null) {
                    // A fresh QNUserScaleConfig supplies the OTA URL and encryption key, so those
                    // two values come from its defaults, not from the caller.
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    // 新WiFi配网
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    wifiInfo.setWifiName(wiFiConfig.getSsid());
                    wifiInfo.setWifiPassword(wiFiConfig.getPwd());
                    wifiInfo.setServerUrl(wiFiConfig.getServeUrl());
                    wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    scale.setWspWiFIInfo(wifiInfo);
                }
            }

            // For type 140 the category is replaced with the device's decoder type.
            scale.setScaleCategory(device.getDecoderDeviceType());
            scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());//设置新版是否需要读取版本信息
            // The algorithm is converted to its WSP form using the athlete type. On this path the
            // user is always in visitor mode with sync requested.
            user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), alg));
            user.setNeedSyncUserInfo(true);
            user.setVisitorMode(true);
            scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            // Eight-electrode devices override the converted algorithm with 7.
            if (device.isSupportEightElectrodes()) {//新版八电级
                scale.setSupportWSPEight(true);
                user.setAlgorithm(7);
            }

            // The VA branch also turns on visitor resistance adjustment. It copies the body-age,
            // baby and buzzer capabilities from the device onto the scale.
            if (device.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                user.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                scale.setVaSupportBuzzer(device.isSupportBuzzer());

                ScaleVAManagerService.getInstance(context).startConnect(context, scale, user);

                // Stored for getOtaBackUpBleScale, getOtaBackUpUser and the onOtaFail fallback.
                connectedScale = scale;
                bleUser = user;

                QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, user);

                QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, user);

                QNLogUtils.logAndWrite(TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.error(TAG, "connectDevice--连接不支持的设备!");
                callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
                return;
            }
        } else if (device.isDeprecatedScale()) {
            // No service is started for this type, so the device type is refused.
            try {
                QNLogUtils.error(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.error(TAG, "connectDevice--乐福秤连接服务不存在");
            }
            callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
            return;
        } else if (device.getDeviceType() == 160) {
            // 秤类型
            scale.setScaleCategory(device.getDecoderDeviceType());
            HeightScaleBleService.start(context, scale, user);

            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            scale.setScaleCategory(device.getDecoderDeviceType());
            // A plain BLE eight-electrode scale uses algorithm 7 for both the scale and the user.
            if (device.getDecoderDeviceType() == ScaleType.SCALE_BLE_EIGHT_ELECTRODES) {
                scale.setAlgorithm(7);
                user.setAlgorithm(7);
            }
            // The only connect path that passes the custom notification title and text set by
            // setNotificationInfo.
            ScaleBleService.start(context, scale, user, notificationTitle, noticeText);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // Reached only after a service has been started. OK means connecting has begun.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type 140 scale using a QNWspConfig. Users, Wi-Fi, OTA and bow location are all
     * checked before a WSP service starts. Unlike connectDevice, it rejects everything except type
     * 140.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            QNLogUtils.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //设备错误
        if (device.getDeviceType() != 140) {
            CheckStatus deviceError = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(deviceError.getCode(), deviceError.getMsg());
            QNLogUtils.error(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + deviceError.getMsg());
            return;
        }

        // change and regist may not both be true, unless visitor is set. In that case visitor
        // decides, and the two flags are ignored.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogUtils.error(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = qnWspConfig.getOtaConfig();
        // An OTA config needs an OTA listener, because progress is reported through
        // otaEventReceiver.
        if (otaConfig != null && otaEventReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(callback)){
            return;
        }
        // Without a current user, a non-visitor BleUser is built with index and key -1, no sync
        // and a birthday of now, and the QNUser is filled from it so the steps below can read it.
        QNUser qnUser = qnWspConfig.getCurUser();
        BleUser user;
        if (qnUser == null) {
            qnUser = new QNUser();
            user = new BleUser();
            user.setVisitorMode(false);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            qnUser.fromBleUser(user);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            user = qnUser.toBleUser(qnUser, device.isUserScale());
            if (user == null) {
                callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
                return;
            }
        }
        // The flags are inverted on the way over: isMeasureFat false becomes closeMeasureBodyFat
        // true, and isIndicateDis false hides the indicator.
        user.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        user.setHideIndicator(!qnUser.isIndicateDis());
        user.setHideWeight(qnWspConfig.isHideWeight());
        user.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        user.setBleTransfer(qnWspConfig.isBleTransfer());
        // Bow-capable devices use coordinates only when both are set. One missing is logged and
        // the connect goes on. Both set but invalid fails. Valid values are formatted and written
        // back into the caller's config.
        if (device.isSupportBow()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (LocationUtils.isValidCoordinate(longitude) && LocationUtils.isValidCoordinate(latitude)) {
                    qnWspConfig.setLongitude(LocationUtils.formatCoordinate(longitude));
                    qnWspConfig.setLatitude(LocationUtils.formatCoordinate(latitude));
                } else {
                    QNLogUtils.error(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }
        // Shared state is set from here on. The index, secret and Wi-Fi checks below can still
        // fail after this point.
        this.device = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setPrimaryDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        // The OTA receiver is told which device its events belong to.
        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }
        //初始化配置信息
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? QNUnit.WEIGHT_UNIT_KG : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        //算法优先级：设备默认算法 < 用户selfhood < 设备算法1
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogUtils.log(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + FileDataCache.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        // A scale advertising exactly this Bluetooth name gets the scale-specific flag. The
        // comparison is case-sensitive.
        if ("QardioBase X".equals(device.getBluetoothName())){
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // The OTA data and version are attached to the scale, and the WSP service handles the
        // upgrade during the connection.
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.log(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        QNLogUtils.log(TAG, "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());

        // Converted to the WSP algorithm form, then replaced with 7 for eight-electrode devices.
        user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), algorithm));
        QNLogUtils.log(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + user.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            user.setAlgorithm(7);
        }
        // A non-empty list replaces the delete list in the shared WspUserDeleteConfig. An empty
        // list leaves whatever an earlier call stored there.
        if (!qnWspConfig.getDeleteUsers().isEmpty()){
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer index : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // Index and secret rules apply only when the caller gave a user; the default user built
        // above skips them.
        if (qnWspConfig.getCurUser() != null) {
            if (qnWspConfig.isVisitor()) {//游客模式
                user.setVisitorMode(true);
                user.setNeedSyncUserInfo(true);
            } else {
                // Registration asks the scale for a new slot with index -1. The secret must be
                // between 1 and 9999 inclusive, so 0 and 10000 both fail.
                if (qnWspConfig.isRegist()) {//注册模式
                    user.setUserIndex(-1);
                    if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                        QNLogUtils.error(TAG, "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }
                } else if (!user.isVisitorMode()) {
                    //用户index参数错误
                    if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                        QNLogUtils.error(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    } else {
                        if (qnWspConfig.isChange()) {//修改模式
                            user.setNeedSyncUserInfo(true);
                        }
                    }
                }
            }
        }

        // The Wi-Fi checks run in this order: SSID, then server URL or data URL, then OTA URL,
        // then the encryption key and its length. The first failure is reported.
        if (qnWspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.error(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.error(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // When only dataUrl is given, it is copied into the caller's Wi-Fi config as the
            // server URL.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.error(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.error(TAG, "connectWspDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The key must be exactly 16 characters. A 15- or 17-character key fails.
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.error(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The built info is also kept in the wifiInfo field, and connectUserScaleDevice
            // overwrites it the same way.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.log(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Without a Wi-Fi config the scale connects with no Wi-Fi info at all.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.log(TAG, "connectWspDevice-配网信息为空");
        }
        // A type 140 that is neither old nor new WSP is refused here. VA scales are not started by
        // this method.
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, user);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, user);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogUtils.error(TAG, "connectWspDevice--连接不支持的设备!");
            callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
            return;
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 切换身高一体机的测量用户。
     *
     * @param qnUser                需要测量的用户，不能为null。
     * @param qnResultCallback      操作结果回调。
     */
    public void switchHeightScaleUser(@NonNull QNUser qnUser, @NonNull QNResultCallback qnResultCallback) {
        // Swaps the measured user on a height scale. Birthday and gender must be present. It does
        // not check that a height scale is connected.
        if (qnResultCallback == null) {
            QNLogUtils.error(TAG, "switchHeightScaleUser--callback==null");
            return;
        }
        if (!QNBleApi.sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "switchHeightScaleUser--还未初始化就调用了此方法");
            return;
        }

        if (qnUser == null) {
            QNLogUtils.error(TAG, "switchHeightScaleUser--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (qnUser.getBirthDay() == null) {
            QNLogUtils.error(TAG, "switchHeightScaleUser--BirthDay==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(qnUser.getGender())) {
            QNLogUtils.error(TAG, "switchHeightScaleUser--Gender is empty");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The new user replaces currentUser and the user on both receivers before the service is
        // told.
        this.currentUser = qnUser;
        if (dataEventReceiver != null) {
            dataEventReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.setUser(qnUser);
        }

        // toBleUser is called with false as its second argument, and the result goes straight to
        // the height-scale service.
        HeightScaleBleService.switchHeightScaleUser(context, qnUser.toBleUser(qnUser, false));
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 连接身高体重体脂一体机。
     *
     * @param qnBleDevice           需要连接的设备，不能为null。
     * @param qnHeightDeviceConfig  连接设备所需要的配置信息，不能为null。
     * @param qnResultCallback      操作结果回调。
     */
    public void connectHeightScaleDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNHeightDeviceConfig qnHeightDeviceConfig, @NonNull QNResultCallback qnResultCallback) {
        // Connects a type 160 height scale. Units, height unit and voice language come from the
        // QNHeightDeviceConfig, not from the global QNConfig.
        if (qnResultCallback == null) {
            QNLogUtils.error(TAG, "connectHeightScaleDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectHeightScaleDevice--还未初始化就调用了此方法");
            return;
        }

        if (qnHeightDeviceConfig == null) {
            QNLogUtils.error(TAG, "connectHeightScaleDevice--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 只支持身高体重一体机（设备类型 160）
        if (qnBleDevice == null || qnBleDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "connectHeightScaleDevice--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectHeightScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectHeightScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(qnResultCallback)) {
            return;
        }

        // Without a user, the scale is connected in visitor mode with index and key -1. The
        // non-visitor default is only used by connectWspDevice.
        QNUser qnUser = qnHeightDeviceConfig.getUser();
        BleUser bleUser = null;
        if (qnUser == null) {
            // 未设置用户时以访客模式连接
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectHeightScaleDevice--未设置用户信息");
        } else {
            bleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());
        }
        // Shared state is set before the algorithm and Wi-Fi checks, which can still fail.
        this.device = qnBleDevice;
        this.currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setPrimaryDevice(qnBleDevice);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(qnBleDevice);
            dataEventReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(qnBleDevice);
            scaleEventReceiver.setUser(qnUser);
        }

        BleScale bleScale = new BleScale();
        // The same priority chain as connectDevice: a fallback for 0 and 10, the selfhood
        // override, then a device default of 1 overriding all.
        int matchAlgorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (matchAlgorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        if (matchAlgorithm == 0 || matchAlgorithm == 10) {
            //未匹配到算法，用设备的算法
            matchAlgorithm = qnBleDevice.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            matchAlgorithm = qnUser.getSelfhood();
        }

        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            matchAlgorithm = 1;
        }

        QNLogUtils.log(TAG, "传入的用户信息 " + qnUser);
        QNLogUtils.log(TAG, "fmf: " + FileDataCache.fmf);
        bleScale.setAlgorithm(matchAlgorithm);

        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        bleScale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
        bleScale.setUseResistanceEncrypt(qnBleDevice.isSupportEncryptRes());
        // The Wi-Fi checks here read the OTA URL and encryption key from QNWiFiConfig itself. No
        // length is required of the key.
        QNWiFiConfig wiFiInfo = qnHeightDeviceConfig.getWiFiConfig();
        if (wiFiInfo != null) {
            if (TextUtils.isEmpty(wiFiInfo.getSsid())) {
                QNLogUtils.error(TAG, "connectHeightScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wiFiInfo.getServeUrl())) {
                QNLogUtils.error(TAG, "connectHeightScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wiFiInfo.getFotaUrl())) {
                QNLogUtils.error(TAG, "connectHeightScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wiFiInfo.getEncryptionKey())) {
                QNLogUtils.error(TAG, "connectHeightScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            HeightScaleWiFIInfo heightScaleWiFIInfo = new HeightScaleWiFIInfo();
            heightScaleWiFIInfo.setEncryptionKey(wiFiInfo.getEncryptionKey());
            heightScaleWiFIInfo.setFotaUrl(wiFiInfo.getFotaUrl());
            heightScaleWiFIInfo.setServerUrl(wiFiInfo.getServeUrl());
            heightScaleWiFIInfo.setWifiPassword(wiFiInfo.getPwd());
            heightScaleWiFIInfo.setWifiName(wiFiInfo.getSsid());
            QNLogUtils.log(TAG, "connectHeightScaleDevice-设置的WiFi信息为：" + wiFiInfo.getSsid());
            bleScale.setHeightScaleWiFIInfo(heightScaleWiFIInfo);
        } else {
            // Without Wi-Fi only the WSP Wi-Fi info is cleared. The height-scale Wi-Fi info stays
            // unset on the new BleScale.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectHeightScaleDevice-配网信息为空");
        }

        // SDK 的单位与语言取值转换为秤配置的取值
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // Weight units are mapped one by one. A unit not listed here leaves the shared config's
        // previous scale unit.
        if (qnHeightDeviceConfig.getWeightUnit() == QNUnit.WEIGHT_UNIT_KG) {
            scaleConfig.setScaleUnit(UnitConverter.SCALE_UNIT_KG);
        } else if (qnHeightDeviceConfig.getWeightUnit() == QNUnit.WEIGHT_UNIT_LB) {
            scaleConfig.setScaleUnit(UnitConverter.SCALE_UNIT_LB);
        } else if (qnHeightDeviceConfig.getWeightUnit() == QNUnit.WEIGHT_UNIT_JIN) {
            scaleConfig.setScaleUnit(UnitConverter.SCALE_UNIT_JIN);
        } else if (qnHeightDeviceConfig.getWeightUnit() == QNUnit.WEIGHT_UNIT_ST) {
            scaleConfig.setScaleUnit(UnitConverter.SCALE_UNIT_ST);
        }

        if (qnHeightDeviceConfig.getHeightUnit() == QNUnit.HEIGHT_UNIT_CM) {
            scaleConfig.setHeightUnit(1);
        } else if (qnHeightDeviceConfig.getHeightUnit() == QNUnit.HEIGHT_UNIT_INCH) {
            scaleConfig.setHeightUnit(2);
        }

        // Voice languages 1 to 3 are passed through unchanged. Any other value leaves the previous
        // voice setting.
        if (qnHeightDeviceConfig.getVoiceLanguage() == 1) {
            scaleConfig.setVoiceSet(1);
        } else if (qnHeightDeviceConfig.getVoiceLanguage() == 2) {
            scaleConfig.setVoiceSet(2);
        } else if (qnHeightDeviceConfig.getVoiceLanguage() == 3) {
            scaleConfig.setVoiceSet(3);
        }

        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        if (qnBleDevice.getDeviceType() == 160) {
            HeightScaleBleService.start(context, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectHeightScaleDevice--开启身高一体机连接服务");
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            QNLogUtils.error(TAG, "connectHeightScaleDevice--连接不支持的设备!");
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Connects a type 140 user-management scale using a QNUserScaleConfig. It handles VA scales as
     * well as both WSP variants, and can clear unused user slots.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // The same rule as connectWspDevice: change and regist together are refused unless visitor
        // is set.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null) {
            if (otaEventReceiver == null) {
                QNLogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBle(callback)) return;
        QNUser curUser = config.getCurUser();
        BleUser bleUser = null;
        // Without a user, the scale connects in visitor mode with no sync, index and key -1.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);// 游客模式下特殊处理
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            curUser = new QNUser();
            curUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser, device.isUserScale());
            if (bleUser == null) {
                callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
                return;
            }
        }

        // device, currentUser and the receivers are updated before the algorithm, index, secret
        // and Wi-Fi checks.
        this.device = device;
        this.currentUser = curUser;
        if (connectionReceiver != null) {
            connectionReceiver.setPrimaryDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(device);
            dataEventReceiver.setUser(curUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(curUser);
        }

        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }

        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? QNUnit.WEIGHT_UNIT_KG : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        // The same algorithm priority chain as connectDevice and connectWspDevice.
        int algorithm = AlgorithmUtils.matchAlgorithm(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (curUser.isSelfhoodValid()) {
            algorithm = curUser.getSelfhood();
        }


        if ( device.getDefaultAlgorithm() == 1 ){
            algorithm = 1 ;
        }
        QNLogUtils.log(TAG, "传入的用户信息 " + curUser);
        QNLogUtils.log(TAG, "fmf: " + FileDataCache.fmf);


        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setReadSN(config.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.log(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        QNLogUtils.log(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        scale.setScaleCategory(device.getDecoderDeviceType());

        // Converted to the WSP form, then replaced with 7 below for eight-electrode devices.
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.log(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Every slot from 1 to 8 missing from the given user list is queued for deletion. For
        // example, users with indices 2 and 5 lead to deleting 1, 3, 4, 6, 7 and 8. An empty list
        // queues all eight.
        if (config.getUserlist() != null) {
            List<Integer> userIndexList = new ArrayList<>();

            for (QNUser user : config.getUserlist()) {
                userIndexList.add(user.getIndex());
                QNLogUtils.log(TAG, "传入当前已注册用户坑位" + user.getIndex());
            }

            List<Integer> unusedIndexList = new ArrayList<>();
            List<Integer> allIndexList = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            for (Iterator<Integer> iterator = allIndexList.iterator(); iterator.hasNext();) {
                Integer index = iterator.next();
                if (!userIndexList.contains(index)) {
                    unusedIndexList.add(index);
                }
            }
            List<VisitUser> deleteUserList = new ArrayList<>();
            VisitUser user;
            for (Integer userIndex : unusedIndexList) {
                user = new VisitUser();
                user.setUserIndex(userIndex);
                deleteUserList.add(user);
                QNLogUtils.log(TAG, "传入当前需删除的用户坑位" + userIndex);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // A non-empty deleteUsers list replaces the list just built from getUserlist. Only one of
        // them reaches WspUserDeleteConfig.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer userIndex : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(userIndex);
                deleteUserList.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // Runs only when the caller supplied a user. Visitor turns on visitor mode with sync.
        // Regist uses index -1, out of the visitor mode that toBleUser gives an unplaced user, and
        // needs a secret in 1..9999. Otherwise the index must be in 1..8, and change requests a sync.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                bleUser.setVisitorMode(false);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else {
                // The index test is skipped for visitor users. That includes the default user
                // built when getCurUser was null, but this block does not run for that user
                // anyway.
                if (!bleUser.isVisitorMode()){
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogUtils.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // Unlike connectWspDevice, there is no dataUrl fallback. The Wi-Fi config must carry its
        // own server URL.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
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

            QNLogUtils.log(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);

            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }

        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        if(device.isSupportBuzzer()){
            //蜂鸣器配置
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT sends no buzzer setting. CLOSE maps to DISABLE, OPEN to ENABLE, and any
            // other mode to NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                vaScaleConfig.setBuzzerSetting(config.getBuzzerMode() ==
                        QNBuzzerMode.CLOSE ? Buzzer.DISABLE :
                        (config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET));
                bleUser.setVaScaleConfig(vaScaleConfig);
            }
        }

        // VA scales also get a VaCustomConfig, a fat grade and the body-age, baby and buzzer
        // capabilities, and are started through the VA manager.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

            // Any area code other than Asia gives fat grade 2. Asia gives 1.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            bleUser.setChangeScaleBodyAge(curUser.isAdjustBodyAge());
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setVaSupportBuzzer(device.isSupportBuzzer());//va秤是否支持蜂鸣器
            scale.setSupportVisitorResistanceAdjust(true);

            ScaleVAManagerService.getInstance(context).startConnect(context, scale, bleUser);

            // Kept for the OTA backup getters and for the onOtaFail fallback MAC.
            connectedScale = scale;
            this.bleUser = bleUser;
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // Non-VA scales carry the fat and validity settings in a WspCustomConfig instead.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);
            // Old and new WSP scales get the same capability flags but start different services. A
            // device that is neither is refused as a wrong device type.
            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                scale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                ScaleWspBleService.start(context, scale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                scale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                ScaleNewWspService.start(context, scale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
                return;
            }
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * A null device is refused here. Otherwise the work is done by disconnectByMac using the
     * device's MAC.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /***
     * 通过mac断开连接的蓝牙设备
     * @param mac 设备mac
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // An empty MAC is refused. Any other MAC goes to disconnectByMac, which matches it against
        // the kitchen, ruler and main device.
        if (callback == null) {
            QNLogUtils.error(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);

    }

    /***
     * 设置蓝牙设备连接状态的监听
     * @param listener 设备连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Unlike the other setters, this one also needs a completed init. Before init, and for a
        // null listener, it only logs.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.error(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.error(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // When no receiver exists, the listener is not stored and the call has no effect beyond the
        // log line.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            // Also refreshes the receiver's primary device from the current device, which may
            // still be null.
            connectionReceiver.setPrimaryDevice(device);
        }
    }

    /***
     * 设置蓝牙开关的监听
     * @param listener 设备蓝牙状态
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // An unsupported adapter or a missing permission is reported once, straight to the
        // listener, and no receiver is registered.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }

        if (!BleUtils.hasBlePermission(context)) {
            QNLogUtils.error(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }

        // Null unregisters from the Context, matching how registerBleStateReceiver registered it.
        if (listener == null) {
            QNLogUtils.error(TAG, "setBleStateListener--listener==null");
            if (bleStateReceiver != null) {
                context.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
            return;
        }

        // Makes sure the receiver exists before the listener is set on it.
        registerBleStateReceiver();
        bleStateReceiver.setListener(listener);
    }


    /***
     * 设置蓝牙数据的监听
     * @param listener 设备数据监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Both receivers are always unregistered and dropped first, so every call starts from
        // fresh receivers or none.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        // Null leaves no data receivers. The connect methods then fail with
        // ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setDataListener--设置蓝牙数据监听");
        // The new receivers start with the current device and user. The connect methods update
        // them later.
        dataEventReceiver = new DataEventReceiver(device, currentUser, listener);
        registerMeasureReceiver();
        QNLogUtils.logAndWrite(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(device, currentUser, listener);
        registerDeviceReceiver();
    }

    /***
     * 设置厨房秤数据的监听
     * @param listener 返回测量的数据
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Null unregisters the kitchen receiver. A new listener replaces the receiver, dropping
        // any kitchen device the old one held.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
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
        QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenDataReceiver(listener);

        // The kitchen receiver also receives connection state and error broadcasts, not only food
        // scale data.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, filter);
    }

    /***
     * 设置OTA监听
     * @param listener ota进度升级
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // Null removes the OTA receiver. A new listener gets a new receiver without a device,
        // which connectWspDevice and connectUserScaleDevice set.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.error(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");
            if (otaEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver = null;
            }
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
        }
        otaEventReceiver = new OtaEventReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, filter);
    }

    /**
     * 获取sdk的配置属性
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // When the manager has no config, a new QNConfig is returned without being stored. Changes
        // made to it do not reach the manager.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }


    /***
     * 获取对应单位的体重字符串
     * @param weight  转化的体重
     * @param requiredUnit 转化的目标单位
     * @return 带单位的字符串
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int requiredUnit) {
        // The int code is mapped to a scale unit before formatting, and the result includes the
        // unit text.
        return WeightConverter.formatWeight(weight, UnitConverter.toScaleUnit(requiredUnit));
    }

    /***
     * 获取对应单位的体重
     * @param weight 转化的体重
     * @param requiredUnit 转化的目标单位
     * @return 转化后的体重数值
     */
    public double convertWeight(double weight, int requiredUnit) {
        // The int unit code is mapped to the scale's unit code before WeightConverter runs.
        return WeightConverter.convert(weight, UnitConverter.toScaleUnit(requiredUnit));
    }

    /***
     * 构建用户信息
     *
     * @param userId     用户ID
     * @param height     身高
     * @param gender     性别
     * @param birthday   出生年月日
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback returnCall) {
        // Delegates with athlete type 0, no shape or goal, clothes weight 0, index 0 and secret 0.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param returnCall   异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback returnCall) {
        // Same defaults as the shortest overload, with the athlete type supplied.
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     *
     * @param userId     用户ID
     * @param height     身高
     * @param gender     性别
     * @param birthday   出生年月日
     * @param userShape  用户体型
     * @param userGoal   用户目标
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback returnCall) {
        // Same defaults, with shape and goal supplied and athlete type 0.
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback returnCall) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     * @param userId       用户ID
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param clothesWeight     衣服的重量
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback returnCall) {
        // Index and secret default to 0 and pass the checks below. Their ranges are enforced only
        // when connecting.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     * @param userId       用户ID
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param clothesWeight     衣服的重量
     * @param index        用户编号
     * @param secret       用户密钥
     * @param returnCall   异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback returnCall) {
        // Delegates with no indicator config.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, returnCall);
    }

    /***
     * 构建用户信息
     * @param userId       用户ID
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param clothesWeight     衣服的重量
     * @param index     用户编号
     * @param secret       用户密钥
     * @param indicators   测试项配置
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicators, @NonNull QNResultCallback returnCall) {
        // Checks run in a fixed order and the first failure decides the code: callback, init,
        // shape, goal, gender, id, birthday, age, athlete type, algorithm, clothes weight, index,
        // secret.
        if (returnCall == null) {
            QNLogUtils.error(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.error(TAG, "buildUser--还未初始化SDK就调用了此方法");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.error(TAG, "buildUser--userShape==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.error(TAG, "buildUser--userGoal==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", in lowercase.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_ID_EMPTY).getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.error(TAG, "buildUser--birthDay==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(), lastStatus.getMsg());
            return null;
        }
        // A birthday in the future gives a negative age and is refused.
        if (DateUtils.getAge(birthday) < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.error(TAG, "buildUser--模式设置参数异常");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE).getCode(), lastStatus.getMsg());
            return null;
        }
        // Only validates the shape and goal pair. The algorithm itself is chosen again when
        // connecting.
        int algId = AlgorithmUtils.matchAlgorithm(userShape, userGoal);//算法匹配
        if (algId == -1) {
            QNLogUtils.error(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.error(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            QNLogUtils.error(TAG, "buildUser--index:" + index);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.error(TAG, "buildUser--secret:" + secret);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser user = new QNUser().buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, indicators);
        // Success is reported through the callback without updating lastStatus.
        CheckStatus status = CheckStatus.OK;
        returnCall.onResult(status.getCode(), status.getMsg());
        return user;
    }


    /***
     * @param scanResult  -- 蓝牙扫描的设备硬件对象
     * @param rssi        -- 蓝牙扫描返回的rssi
     * @param scanRecord      -- 蓝牙扫描的广播包
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice scanResult, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback returnCall) {
        // Builds a QNBleDevice from raw scan data. On success the callback is not invoked; only a
        // non-null return shows success.
        if (returnCall == null) {
            QNLogUtils.error(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.error(TAG, "buildDevice--还未初始化就调用了此方法");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }
        if (scanResult == null || scanRecord == null) {
            QNLogUtils.error(TAG, "buildDevice--参数为null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        // fromScan returns null when the advertisement is not recognized as a supported device.
        QNBleDevice device = new QNBleDevice().fromScan(scanResult, rssi, scanRecord);
        if (device == null) {
            // The log line is skipped when BleScanManager's app-id test is true, but the error is
            // still reported.
            if (!BleScanManager.isRenphoAppId()) {
                QNLogUtils.error(TAG, "buildDevice--广播数据异常");
            }
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }


    /**
     * 供flutter使用，外部请使用 buildDevice(device, rssi, scanRecord, callback)
     *
     * @param mac                   设备mac
     * @param flutterBroadcastBytes flutter传入的广播数据
     * @return QNBleDevice.
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String flutterBroadcastBytes) {
        // Deprecated. It has no init check and no callback, and returns whatever fromFlutter
        // builds.
        return new QNBleDevice().fromFlutter(mac, flutterBroadcastBytes);
    }

    /**
     * 构建一个广播的设备
     *
     * @param device        不为空
     * @param rssi          信号强度
     * @param scanRecord    广播包，不为空
     * @param qnResultCallback 用来获取构建设备是否成功以及失败信息, 回调结果
     * @return 广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        // Builds a broadcast-scale device. Only the two broadcast categories are accepted, and
        // success also sets lastStatus to OK.
        if (!sdkInitialized) {
            QNLogUtils.error(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Wraps the raw bytes in a ScanResult so the scale utilities can classify them. The fourth
        // argument is null.
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        // The advertisement must belong to a supported scale and a legal model before its type
        // matters.
        if (!ScaleBleUtils.isQNScale(scanResult) || !(ModelValidator.isLegalModel(scanResult))) {
            QNLogUtils.error(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (type != ScaleType.SCALE_BROADCAST_DOUBLE && type != ScaleType.SCALE_BROADCAST_SINGLE) {
            QNLogUtils.error(TAG, "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
        // Parsing into the broadcast device needs the context as well as the scan result.
        qnBleBroadcastDevice.buildData(context, scanResult);
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return qnBleBroadcastDevice;
    }

    /**
     * 构建一个厨房设备
     *
     * @param device         不为空
     * @param rssi           信号强度
     * @param scanRecord     广播包，不为空
     * @param qnResultCallback  用来获取构建设备是否成功以及失败信息，回调结果
     * @return 厨房设备
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !(ModelValidator.isLegalModel(scanResult))) {
            QNLogUtils.error(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Broadcast kitchen scales are built with false and BLE kitchen scales with true. Any
        // other type is refused.
        if (type == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        } else if (type == ScaleType.SCALE_BLE_FOODIET) {
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        }
        QNLogUtils.error(TAG, "buildKitchenDevice--不是厨房秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * 构建一个围度尺设备
     *
     * @param device         不为空
     * @param rssi           信号强度
     * @param scanRecord     广播包，不为空
     * @param qnResultCallback  用来获取构建设备是否成功以及失败信息，回调结果
     * @return 围度尺设备
     */
    public QNBleRulerDevice buildRulerDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "buildRulerDevice--还未初始化就调用了此方法");
            return null;
        }
        // Only the advertised local name identifies a ruler. The scale-model checks are not used
        // here.
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        // The ruler is known by the name it advertises (TapeConst.NAME_RULER).
        if (!TapeConst.NAME_RULER.equals(scanResult.getLocalName())) {
            QNLogUtils.error(TAG, "buildRulerDevice--不是围度尺");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleRulerDevice qnBleRulerDevice = new QNBleRulerDevice();
        // buildData fills in the ruler from the scan result. The device is returned with OK.
        qnBleRulerDevice.buildData(scanResult);
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return qnBleRulerDevice;
    }

    /**
     * 注册双模WiFi设备
     * <p>
     * 只适用于双模秤，已注册过的设备直接回调成功
     *
     * @param device 需要注册的设备，必须是双模秤
     * @param qnResultCallback  回调注册结果
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback qnResultCallback) {
        // Type 140 is refused with its own log, before the general two-mode check below.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        // Only type 100 with Wi-Fi support is accepted.
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
            return;
        }
        // A MAC already in registeredMacs is answered with OK and sends no request. The size test
        // is only a shortcut; contains alone decides.
        if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        try {
            // The task receives the app id, MAC and model id, along with registeredMacs and the
            // callback.
            new RegisterDeviceTask(this, qnResultCallback, registeredMacs).execute(appId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.error(TAG, "registerWiFiBleDevice--注册请求异常：" + e);
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接设备并配置WiFi，只支持双模秤
     *
     * @param device      需要配置WiFi的设备，必须是双模秤
     * @param user        当前秤上面测量的用户
     * @param qnWiFiConfig   wifi的配置信息，不可为空
     * @param qnResultCallback 配置WiFi回调监听
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig qnWiFiConfig, QNResultCallback qnResultCallback) {
        // For type 140, checkServerVail returning true is reported as a Wi-Fi parameter error.
        if (device.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        // Both the password and the SSID must pass the config's own checks.
        if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        // connectionReceiver exists only after initSdk, so a missing one is reported as not
        // initialized.
        if (connectionReceiver == null) {
            CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // The Wi-Fi config stays on the connection receiver after this call. A later connectDevice
        // for a type 140 device reads it again.
        connectionReceiver.setWiFiConfig(qnWiFiConfig);
        // All other checks, and the callback, come from connectDevice.
        connectDevice(device, user, qnResultCallback);
    }

    /**
     * 监听SDK的日志
     *
     * @param logListener log监听回调，为空不监听
     */
    public void setLogListener(QNLogListener logListener) {
        // A wrapper is installed even for null. With a null listener, log events are then simply
        // dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(logLevel -> {
                    if (logListener != null) {
                        logListener.onLog(logLevel);
                    }
                }
        );
    }

    /**
     * 构建协议处理器
     *
     * @param device          必须符合设备规范
     * @param user            必须符合用户规范
     * @param qnBleProtocolDelegate 协议处理器的回调
     * @param qnResultCallback   用来获取协议处理器是否创建成功以及失败的信息，回调结果
     * @return 协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate qnBleProtocolDelegate, @NonNull QNResultCallback qnResultCallback) {
        // Builds a handler for callers that run the Bluetooth link themselves. No service is
        // started here; the scale, user, device and delegate go to QNBleProtocolHandler.
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.error(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnBleProtocolDelegate == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataEventReceiver == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null result is treated as a gender error, as in connectDevice.
        BleUser finalUser = user.toBleUser(user, device.isUserScale());
        if (finalUser == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Updates device, currentUser and both receivers, but not the connection receiver's
        // primary device.
        this.device = device;
        this.currentUser = user;
        if (dataEventReceiver != null) {
            dataEventReceiver.addDevice(device);
            dataEventReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(user);
        }
        // The same unit and height-unit mapping as connectDevice.
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? QNUnit.WEIGHT_UNIT_KG : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (qnConfig != null) {
            if (qnConfig.getHeightUnit() == QNUnit.HEIGHT_UNIT_CM) {
                scaleConfig.setHeightUnit(1);
            } else if (QNUnit.HEIGHT_UNIT_INCH == qnConfig.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // 未匹配到特定算法时使用设备自身的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setScaleCategory(device.getDecoderDeviceType());
        scale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // The handler also gets the application context.
        return new QNBleProtocolHandler(scale, finalUser, device, qnBleProtocolDelegate, context);
    }

    /**
     * 自定义通知栏信息
     *
     * @param notificationTitle 通知栏标题
     * @param noticeText        通知栏内容
     * @param qnResultCallback     是否设置成功回调
     * @see QNBleApi#buildKitchenDevice(BluetoothDevice, int, byte[], QNResultCallback)
     */
    public void setNotificationInfo(@NonNull String notificationTitle, @NonNull String noticeText, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.error(TAG, "setNotificationInfo--callback==null");
            return;
        }

        // Before init this reports whatever lastStatus holds, without setting it to
        // ERROR_NOT_INIT_SDK.
        if (!sdkInitialized) {
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        // Stored only. The values take effect on the next default-branch connectDevice.
        this.notificationTitle = notificationTitle;
        this.noticeText = noticeText;
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 自主计算体质
     *
     * @param user     当前测量的用户
     * @param areaType 亚洲地区 or 欧美地区
     * @param weight   体重
     * @param date     时间
     * @return 计算后的信息，当前配置不支持时为null
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        // Returns null when the cached file data does not allow physique calculation.
        if (!FileDataCache.isPhysiqueSupported()) {
            QNLogUtils.error(TAG, "当前配置不支持体质推算");
            return null;
        }
        // The BleUser is built with false as its second argument. A null result means the gender
        // is unusable.
        BleUser realUser = user.toBleUser(user, false);
        if (realUser == null) {
            QNLogUtils.error(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(date);
        // Method 8 is used for the Asia area code and method 1 for any other.
        int method = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            method = 8;
        }
        // The height, age, gender and athlete type come from the converted user.
        scaleData.initWithSecAthlete(method, realUser.getHeight(), realUser.calcAge(), realUser.getGender(), realUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * Rebuilds measurement data from caller values that must match the packed hmac. It is refused
     * when resistance encryption is enabled, and any mismatch or parse error returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int secResistance, int heartRate,
                                         String hmac, Date measureTime) {
        if (FileDataCache.isResEncryptEnabled()) {
            QNLogUtils.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        // A null unpack result means the hmac could not be read.
        String unpack = YLPacker.unpack(hmac);
        if (unpack == null) {
            QNLogUtils.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            // model_id, weight, measure_time, resistance_50 and resistance_500 are required, and a
            // missing one throws JSONException, which returns null. heart_rate, mac, category and
            // user_scale_flag are optional.
            JSONObject jsonObject = new JSONObject(unpack);
            String hModel_id = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.optInt("heart_rate");
            String hMac = "";
            if (jsonObject.has("mac")) {
                hMac = jsonObject.getString("mac");
            }
            int hCate = 0;
            if (jsonObject.has("category")) {
                hCate = jsonObject.getInt("category");
            }

            int hUserFlag = 0;
            if (jsonObject.has("user_scale_flag")) {
                hUserFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // Weight may differ by up to 0.5. For example, 70.0 against 70.4 passes and 70.6
            // fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // The caller's time is formatted the way the hmac stores it. A string hmac value means
            // "yyyy-MM-dd HH:mm:ss" in the default time zone; otherwise epoch seconds, so
            // 5,000,123 ms becomes "5000".
            String toCompareMTime;
            if (hMeasureTime instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                toCompareMTime = sdf.format(measureTime);
            } else {
                long measureTimeInSec = measureTime.getTime() / 1000;
                toCompareMTime = String.valueOf(measureTimeInSec);
            }

            // Compared as strings, ignoring case.
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(toCompareMTime)) {
                QNLogUtils.error(TAG, "上传时间不一致,measureTime=" + toCompareMTime + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modelId)) {
                QNLogUtils.error(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modelId);
                return null;
            }
            // Heart rate must match exactly. A missing heart_rate reads as 0.
            if (hHeartRate != heartRate) {
                QNLogUtils.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a difference of at most 0.5 means the values must be equal.
            if (Math.abs(resistance - hResistance_50) <= 0.5 && Math.abs(secResistance - hResistance_500) <= 0.5) {
                QNBleDevice device = new QNBleDevice().updateModel(modelId, hMac);
                storeData.setUser(user);
                storeData.setWeight(weight);
                // The inner 50 value is 1.5 × resistance. Stored 50 = round(3 × secResistance −
                // inner) and stored 500 = round(inner − secResistance), rounding half up. For
                // example, 501 and 600 give an inner value of 751.5, then 1048.5 rounds to 1049
                // and 151.5 rounds to 152.
                double innerResis50 = 1.5 * resistance;
                int resis50 = new BigDecimal(String.valueOf(3 * secResistance - innerResis50))
                        .setScale(0, RoundingMode.HALF_UP).intValue();
                storeData.setInnerResistance50(resis50);
                double resis500 = innerResis50 - secResistance;
                storeData.setInnerResistance500(new BigDecimal(String.valueOf(resis500))
                        .setScale(0, RoundingMode.HALF_UP).intValue());
                storeData.setHeartRate(heartRate);
                storeData.setCategory(hCate);
                storeData.setMeasureTime(measureTime);
                storeData.setUserScaleFlag(hUserFlag);
                storeData.setDevice(device);
                // The result depends entirely on storeData.generateScaleData with the values set
                // above.
                return storeData.generateScaleData();
            } else {
                QNLogUtils.error(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.error(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.error(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }

    /**
     * The permission is checked by hasBlePermission before isEnabled is called.
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns the ordinal of QNBLEState, so the numbers follow the enum's declaration order.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            // Any exception here, including one from a missing adapter, is reported as Unknown.
            if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception e) {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * 蓝牙连接设备
     * @param kitchenDevice 蓝牙厨房设备
     * @param callback 连接结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {

        // Starts a kitchen scale: a BLE connection for a Bluetooth kitchen device, otherwise a
        // broadcast scan. The kitchen receiver must exist and is given the device first.
        if (callback == null) {
            QNLogUtils.error(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.error(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            QNLogUtils.error(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A kitchen connection needs kitchenReceiver to be set, because the device is handed to it
        // before connecting.
        if (kitchenReceiver == null) {
            QNLogUtils.error(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The same BLE and location checks as the full-scale connect methods.
        if (!checkBle(callback)) {
            return;
        }
        // Stored so disconnectByMac can find it by MAC.
        this.kitchenDevice = kitchenDevice;

        kitchenReceiver.setKitchenDevice(kitchenDevice);

        if (kitchenDevice.isBluetooth()) {
            // Only the MAC and the BLE kitchen category are set on the BleScale for this
            // connection.
            BleScale bleScale = new BleScale();
            bleScale.setMac(kitchenDevice.getMac());
            bleScale.setScaleCategory(ScaleType.SCALE_BLE_FOODIET);
            ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        } else {
            // A broadcast kitchen scale (123) is not connected: its advertisements are scanned.
            ScaleFoodBroadcastService.startFoodScan(context);
        }

        /**
         * 回调参数，连接结果回调
         **/
        lastStatus = CheckStatus.OK;
        // OK means the connection or scan was started.
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 配置蓝牙厨房秤
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig bleKitchenConfig) {
        // Passes the config to KitchenConfigManager without any check.
        KitchenConfigManager.getInstance().setConfig(bleKitchenConfig);
    }

    /**
     * 蓝牙秤恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Only the old WSP service is asked. A false result is reported as a wrong device type,
        // and lastStatus is not updated.
        if (ScaleWspBleService.reset(context)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 用户秤切换用户
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        // Requires a current device. A missing one is reported as a wrong device type.
        if (device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        if (bleUser == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return;
        }
        // The same algorithm priority chain as the connect methods, then the WSP conversion and
        // the eight-electrode override.
        int matchAlgorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (matchAlgorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (matchAlgorithm == 0 || matchAlgorithm == 10) {
            matchAlgorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            matchAlgorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            matchAlgorithm = 1;
        }
        QNLogUtils.log(TAG, "切换到用户 " + qnUser);
        QNLogUtils.log(TAG, "fmf: " + FileDataCache.fmf);
        QNLogUtils.log(TAG, "switchUserScaleUser--秤类型:" + device.getDeviceType());
        QNLogUtils.log(TAG, "switchUserScaleUser--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), matchAlgorithm));
        QNLogUtils.log(TAG,
                "switchUserScaleUser--使用算法:" + matchAlgorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        // Only the VA service can switch users. State is updated only when it accepts.
        if (ScaleVAManagerService.getInstance(context).switchUser(bleUser)) {
            // currentUser, bleUser and the receivers change only after a successful switch.
            this.currentUser = qnUser;
            this.bleUser = bleUser;
            if (dataEventReceiver != null) {
                dataEventReceiver.setUser(qnUser);
            }
            if (scaleEventReceiver != null) {
                scaleEventReceiver.setUser(qnUser);
            }
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 删除用户
     */
    public void deleteScaleUsers(List<Integer> userIndexList, QNResultCallback callback) {
        boolean isSuccess = false;
        if (device != null) {
            // 按解码设备类型选择对应的服务
            switch (device.getDecoderDeviceType()) {
                case ScaleType.SCALE_BLE_VA:
                case ScaleType.SCALE_BLE_VA_TN:
                case ScaleType.SCALE_BLE_VA_EIGHT:
                case 143:
                    isSuccess = ScaleVAManagerService.getInstance(context).deleteUser(userIndexList);
                    break;
                case ScaleType.SCALE_BLE_DOUBLE_WSP:
                    isSuccess = ScaleWspBleService.deleteUser(context, userIndexList);
                    break;
                case ScaleType.SCALE_BLE_NEW_DOUBLE_WSP:
                    isSuccess = ScaleNewWspService.deleteUser(context, userIndexList);
                    break;
            }
        }
        // Success or failure follows the service's boolean. Failure is always reported as a wrong
        // device type.
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 更新用户秤识别体重
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // Requires a current user and device. VA, old WSP and new WSP scales are each sent to
        // their own service.
        if (currentUser == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        if (device.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (device.isOldWspScale()) {
            isSuccess = ScaleWspBleService.identifyWeight(context, weight);
        } else if (device.isNewWspScale()) {
            isSuccess = ScaleNewWspService.identifyWeight(context, weight);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 开启关闭称脂肪测量
     */
    public void setFatMeasurementSwitch(boolean isOpen, boolean isDeleteHistory, QNResultCallback callback) {
        if (currentUser == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        if (device.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isOpen, isDeleteHistory);
        } else if (device.isOldWspScale()) {
            isSuccess = ScaleWspBleService.setFatMeasurementSwitch(context, isOpen, isDeleteHistory);
        } else if (!device.isNewWspScale() && device.isNormalPregnantScale()) {
            isSuccess = ScaleBleService.setMeasureFatMode(context, isOpen);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 开启关闭孕妇秤宝宝交替功能
     */
    public void setBabyCarryingModelSwitch(boolean isOpen, QNResultCallback callback) {
        if (currentUser == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        // Only VA scales support this switch. All others report a wrong device type.
        if (device.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(isOpen);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置是否忽略广播数据
     */
    public void setIgnoreAdvertise(boolean isIgnore) {
        // The flag is read by sendEnhancedBroadcast, which returns early while it is set.
        BleUtils.setIgnoreAdvertise(isIgnore);
    }

    /**
     * 返回所有需要授权设备的(model internal_model) 及此数据的最后更新时间戳
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.error(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Maps each internal model to its model and adds the cache timestamp under
        // "update_time_stamp". A duplicate internal model keeps the last entry, and an internal
        // model equal to that key would replace the timestamp.
        Map<String, String> devInfoMap = new HashMap<>();
        devInfoMap.put("update_time_stamp", String.valueOf(FileDataCache.updateTimeStamp));

        List<FileData.ModelsBean> models = FileDataCache.models;
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean bean = models.get(i);
            devInfoMap.put(bean.getInternalModel(), bean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return devInfoMap;
    }

    /**
     * 蓝牙连接设备
     * @param rulerDevice 身高仪设备
     * @param callback 连接结果回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Needs a ruler listener. No init or Bluetooth checks run before the tape service starts.
        if (rulerReceiver == null) {
            QNLogUtils.error(TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Stored so disconnectByMac can find the ruler by MAC.
        this.rulerDevice = rulerDevice;

        rulerReceiver.setRulerDevice(rulerDevice);

        // The TapeUser carries an empty user id with the ruler's MAC, model and Bluetooth name.
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        TapeBleService.start(context, tapeUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 停止蓝牙身高仪服务
     * @param rulerDevice 身高仪设备
     * @param callback 连接结果回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Goes through disconnectDevice(String), so the init check applies and disconnectByMac
        // matches the ruler by MAC.
        disconnectDevice(rulerDevice.getMac(), callback);
    }

    /**
     * 校验阻抗加密的hmac并重新计算测量数据
     * @param user  用户信息
     * @param imp50  当前的50K
     * @param imp500  当前的500K
     * @param defaultHmac  体重测量时发送的hmac  默认hmac
     * @param callback  结果回调
     * @return   返回当前的数据，失败时返回null
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int imp50, int imp500, String defaultHmac, QNResultCallback callback) {
        // Used only with resistance encryption enabled, the counterpart of generateScaleData.
        var isEnable =  FileDataCache.isResEncryptEnabled();
        if (!isEnable) {
            QNLogUtils.log(TAG, "未启用阻抗加密时不能使用此方法!");
            var statusCode = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            callback.onResult(statusCode.getCode(), statusCode.getMsg());
            return null;
        }
        var  storeData =  new QNScaleStoreData();
        String jsonText;
        // A null unpack result is reported as INVALIDATE_HMAC.
        if ((jsonText =  YLPacker.unpack(defaultHmac)) == null) {
            QNLogUtils.log(TAG, "hmac 不合法，无法进行解析");
            var statusCode =  CheckStatus.INVALIDATE_HMAC;
            callback.onResult(statusCode.getCode(), statusCode.getMsg());
            return null;
        }
        try {
            var  json = new JSONObject(jsonText);
            // The same required and optional keys as generateScaleData. A missing required key
            // throws and lands in the catch.
            var model_id = json.getString("model_id");
            var weight = json.getDouble("weight");
            var  measure_time = json.get("measure_time");
            var resistance_50 = json.getInt("resistance_50");
            var resistance_500 = json.getInt("resistance_500");
            var heartRate  = json.optInt("heart_rate");
            var mac = json.has("mac") ? json.getString("mac"): "";
            var category = json.has("category") ?  json.getInt("category") : 0;
            var user_scale_flag  =  json.has("user_scale_flag") ? QNUtils.getIntMaybeBoolean(json, "user_scale_flag")  : 0;
            Date  measureTime =  null;
            // A string time is parsed as local "yyyy-MM-dd HH:mm:ss". Any other value is taken as
            // epoch seconds, so 5000 becomes 5,000,000 ms.
            if (measure_time instanceof  String) {
                var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = sdf.parse((String) measure_time);
            }else {
                var timestamp = Long.valueOf(measure_time.toString());
                measureTime = new Date(timestamp * 1000);
            }
            if (TextUtils.isEmpty(model_id)) {
                QNLogUtils.log(TAG, "设备型号为空");
                var statusCode =  CheckStatus.INVALIDATE_HMAC;
                callback.onResult(statusCode.getCode(), statusCode.getMsg());
                return null;
            }else {

                var bleScaleData = new BleScaleData();

                // A calibration result of 0 for either impedance rejects the data.
                if (bleScaleData.calcCalibrationPublicResistance(weight, imp50) == 0 || bleScaleData.calcCalibrationPublicResistance(weight,imp500) == 0 ) {
                    QNLogUtils.log(TAG, "校验失败");
                    var statusCode =  CheckStatus.DATA_VALIDATION_FAILED;
                    callback.onResult(statusCode.getCode(), statusCode.getMsg());
                    return null;
                }
                var decryptedResistance50 = bleScaleData.calcDecryptPublicResistance(weight,imp50);
                var decryptedResistance500 =  bleScaleData.calcDecryptPublicResistance(weight,imp500);
                // Both decrypted impedances must be within 0.5 of the hmac values.
                if (Math.abs(decryptedResistance50 - resistance_50)> 0.5||Math.abs(decryptedResistance500 - resistance_500)>0.5) {
                    QNLogUtils.log(TAG, "阻抗不一致");
                    var statusCode =  CheckStatus.DATA_VALIDATION_FAILED;
                    callback.onResult(statusCode.getCode(), statusCode.getMsg());
                    return null;
                }
                var qnBleDevice = new QNBleDevice().updateModel(model_id, mac);
                storeData.setUser(user);
                storeData.setWeight(weight);
                // The stored resistances are the hmac values, not the decrypted ones.
                storeData.setInnerResistance50(resistance_50);
                storeData.setInnerResistance500(resistance_500);
                storeData.setHeartRate(heartRate);
                storeData.setCategory(category);
                storeData.setMeasureTime(measureTime);
                storeData.setUserScaleFlag(user_scale_flag);
                storeData.setDevice(qnBleDevice);
                // OK is reported before generateScaleData runs.
                var success =  CheckStatus.OK;
                callback.onResult(success.getCode(), success.getMsg());
                return storeData.generateScaleData();


            }

        } catch (Exception e) {
            // Any exception, including a time-parse failure, is reported as INVALIDATE_HMAC.
            e.printStackTrace();
            QNLogUtils.log(TAG, "解析hmac出错");
            var statusCode =  CheckStatus.INVALIDATE_HMAC;
            callback.onResult(statusCode.getCode(), statusCode.getMsg());
            return null;
        }
    }


    /**
     * Recomputes measurement data from a packed hmac, and for eight-electrode data an optional
     * earlier hmac. It takes no callback, and any error or rule failure returns null.
     */
    public QNScaleData calculateScaleDataByHmac(QNUser qnUser, String hmac, String lastHmac) {
        try {
            QNLogUtils.log(TAG, "culateScaleDataByHmac   传入user " + qnUser);
            QNLogUtils.log(TAG, "culateScaleDataByHmac   传入hmac " + hmac);
            QNLogUtils.log(TAG, "culateScaleDataByHmac   传入lastHmac " + lastHmac);
            // Device, BleUser and measure method all come from HmacDataHelper.
            QNBleDevice qnBleDevice = HmacDataHelper.parseDevice(hmac);
            var user = HmacDataHelper.toBleUser(qnUser, qnBleDevice.isUserScale());
            int method = HmacDataHelper.getMeasureMethod(qnUser, qnBleDevice);
            var json = new JSONObject(YLPacker.unpack(hmac));
            // eight_flag is required here, because getInt throws when it is missing.
            var eight = (json.getInt("eight_flag") == 1) ? 1 : 0;
            var weight = json.getDouble("weight");
            var measure_time = json.get("measure_time");
            var resistance50 = json.getInt("resistance_50");
            var resistance500 = json.getInt("resistance_500");
            var heartRate = json.optInt("heart_rate");
            // optDouble gives NaN for a missing stature. NaN > 0.0 is false, so the plain init
            // branch below runs.
            var height = json.optDouble("stature");
            BleScaleData bleScaleData = new BleScaleData();
            bleScaleData.setWeight(weight);
            bleScaleData.setResistance50(resistance50);
            bleScaleData.setResistance500(resistance500);
            bleScaleData.setTrueResistance50(resistance50);
            bleScaleData.setTrueResistance500(resistance500);
            bleScaleData.setHeartRate(heartRate);
            bleScaleData.setMethod(method);
            bleScaleData.setHeight(height);
            bleScaleData.setMac(qnBleDevice.getMac());

            Date dt;
            if (measure_time instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dt = simpleDateFormat.parse((String)measure_time);
            } else {
                long timestamp = Long.parseLong(measure_time.toString());
                dt = new Date(timestamp * 1000L);
            }
            bleScaleData.setMeasureTime(dt);
            if (eight == 1) {
                // An empty lastHmac counts as absent. A given one must also be eight-electrode
                // data and contain a "method" key.
                if (!TextUtils.isEmpty(lastHmac)) {
                    JSONObject jsonObject = new JSONObject(YLPacker.unpack(lastHmac));
                    if (jsonObject.optInt("eight_flag") != 1) {
                        QNLogUtils.log(TAG, "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    if (!jsonObject.has("method")) {
                        QNLogUtils.log(TAG, "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }
                bleScaleData.setMethod(7);
                // The fit type is 0 for Wi-Fi devices and 1 otherwise.
                int fitType = qnBleDevice.isSupportWifi() ? 0 : 1;
                Pair<EightResistanceData, EightResistanceData> pair = HmacDataHelper.parseEightResistances(hmac, lastHmac);
                EightResistanceData firstResistance = pair.first;
                EightResistanceData secondResistance = pair.second;
                bleScaleData.calcSpecialtyBodyDataFit(fitType, user.getHeight(), user.getGender(), user.calcAge(), firstResistance.getWeight(), firstResistance.getResistanceRH20(), firstResistance.getResistanceLH20(), firstResistance.getResistanceT20(), firstResistance.getResistanceRF20(), firstResistance.getResistanceLF20(), firstResistance.getResistanceRH100(), firstResistance.getResistanceLH100(), firstResistance.getResistanceT100(), firstResistance.getResistanceRF100(), firstResistance.getResistanceLF100(), secondResistance.getWeight(), secondResistance.getResistanceRH20(), secondResistance.getResistanceLH20(), secondResistance.getResistanceT20(), secondResistance.getResistanceRF20(), secondResistance.getResistanceLF20(), secondResistance.getResistanceRH100(), secondResistance.getResistanceLH100(), secondResistance.getResistanceT100(), secondResistance.getResistanceRF100(), secondResistance.getResistanceLF100(), 0.0D, firstResistance.getTimestamp(), secondResistance.getTimestamp());
                QNScaleData qnScaleData = new QNScaleData();
                String originResistances;
                // Without "origin_resistances" the text is built from the first reading in the
                // order LH, RH, LF, RF and T at 20, then the same at 100, then the weight.
                if (json.has("origin_resistances")) {
                    originResistances = json.getString("origin_resistances");
                } else {
                    originResistances = firstResistance.getResistanceLH20() + "," + firstResistance.getResistanceRH20() + "," + firstResistance.getResistanceLF20() + "," + firstResistance.getResistanceRF20() + "," + firstResistance.getResistanceT20() + "," + firstResistance.getResistanceLH100() + "," + firstResistance.getResistanceRH100() + "," + firstResistance.getResistanceLF100() + "," + firstResistance.getResistanceRF100() + "," + firstResistance.getResistanceT100() + "," + firstResistance.getWeight();
                }
                qnScaleData.setCur_origin_resistances(originResistances);
                qnScaleData.convertData(qnBleDevice, bleScaleData, qnUser);
                return qnScaleData;
            }
            // Four-electrode data refuses any non-null lastHmac, including an empty string.
            if (lastHmac != null) {
                QNLogUtils.log(TAG, "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                return null;
            }
            // 带身高时按测量时的身高计算，之后恢复用户身高
            if (height > 0.0D) {
                int originalHeight = user.getHeight();
                // The height is cut to an int for the calculation, so 172.6 becomes 172, and the
                // user's own height is restored right after.
                user.setHeight((int)height);
                bleScaleData.init(method, user, 0);
                user.setHeight(originalHeight);
                // A stored bmi overrides the computed one.
                if (json.has("bmi"))
                    bleScaleData.setBmi(json.optDouble("bmi"));
            } else {
                bleScaleData.init(method, user, 0);
            }
            QNScaleData qnScaleData = new QNScaleData();
            qnScaleData.convertData(qnBleDevice, bleScaleData, qnUser);
            return qnScaleData;
        } catch (Exception exception) {
            exception.printStackTrace();
            QNLogUtils.log(TAG, "culateScaleDataByHmac出错" + exception);
            return null;
        }
    }


    /**
     * 应用OTA升级数据
     * @param data  OTA数据
     * @param callback  结果回调
     */
    public void applyOta(byte[] data, QNResultCallback callback) {
        // Requires a current user and device. Otherwise the call is reported as a wrong device
        // type.
        if (currentUser == null || device == null) {
            QNLogUtils.log(TAG, "调用applyData 分支2");
            var status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNLogUtils.log(TAG, "调用applyData 分支1");

        boolean isApplied = false;
        // Only VA scales accept OTA data here. otaListener is passed so progress reaches the
        // registered OTA listener.
        if (device.isVaScale()) {
            isApplied = ScaleVAManagerService.getInstance(context).applyOta(data, otaListener);
        }

        // Reports whether the VA service accepted the data. The upgrade's own outcome arrives
        // through otaListener.
        if (isApplied) {
             var status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            var status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }


    }

}
