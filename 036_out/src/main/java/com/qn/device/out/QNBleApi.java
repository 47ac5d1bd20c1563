/*
 * Acts as the app-facing facade of a Bluetooth LE scale SDK. It checks a packed configuration
 * file, scans for devices, starts the connection service that matches each kind of device, and
 * turns raw weight and resistance values into QNScaleData. Initialization runs initSdk, then
 * readFirstDataFile and decodeFileData, sometimes a server refresh through requestServerData, and
 * ends in checkPackageName. That last step sets the static sdkInitialized flag, which most public
 * methods check first. Connection services report back as local broadcasts, so the listener
 * setters have to run before a connect call; the connect methods refuse to start while the data
 * and scale receivers are missing. Each connect call records currentDevice and currentUser, and
 * the disconnect, user-management and switch methods later read those fields to decide which
 * service to address.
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
import com.dravanex.qnble.utils.QNExternalLogManager;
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

import qnsdk.core.internal.config.QNConfigStore;
import qnsdk.core.internal.config.UnitConverter;
import qnsdk.core.internal.receiver.QNBleBluetoothStateReceiver;
import qnsdk.core.internal.receiver.QNBleConnectionReceiver;
import qnsdk.core.internal.receiver.QNBleDiscoveryReceiver;
import qnsdk.core.internal.receiver.QNBleRulerReceiver;
import qnsdk.core.internal.util.AlgorithmMapper;
import qnsdk.core.internal.util.CoordinateUtils;
import qnsdk.core.internal.util.DateUtils;
import qnsdk.core.internal.util.FileDataParser;
import qnsdk.core.internal.util.FileStorage;
import qnsdk.core.internal.util.QNAsyncTask;
import qnsdk.core.internal.util.QNLogger;
import qnsdk.core.internal.util.RequestTimeCache;
import qnsdk.core.internal.util.ScanResultChecker;
import qnsdk.core.internal.util.SdkConfig;
import qnsdk.core.internal.util.ServerClient;
import qnsdk.core.internal.util.WeightConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose instance fields hold the listeners' broadcast receivers and the device, user and
 * kitchen device from the latest connect call. The static status and sdkInitialized fields are
 * shared by every caller in the process. Public methods check their inputs in a fixed order and
 * stop at the first failure, reporting it through the callback. When the callback parameter itself
 * is null, most of them only log and return, so the caller hears nothing back.
 */
public class QNBleApi implements QNUnit {
    /**
     * Identifier under which startBleDeviceDiscovery starts its scan in BleScanService.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * 初始化状态，校验状态，使用状态
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set to true only by checkPackageName after checkAppId yields OK. checkAppId clears it at the
     * start of every check, so a failed re-initialization also disables an SDK that was working
     * before. It is static, so every caller of getInstance shares it.
     */
    static boolean sdkInitialized = false;
    private Context appContext;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNBleDiscoveryReceiver discoveryReceiver;
    private QNBleRulerReceiver rulerReceiver;
    private QNBleConnectionReceiver connectionReceiver;
    private QNBleBluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Created by setDataListener together with scaleReceiver. connectDevice, connectWspDevice,
     * connectUserScaleDevice and buildProtocolHandler refuse to run while either one is null, and
     * each of them hands both receivers the chosen device and user.
     */
    private QNBleDataReceiver dataReceiver;
    private QNScaleReceiver scaleReceiver;
    /**
     * Needed by the WSP and user-scale connect methods only when their config carries an OTA
     * config; it is set through setQNBleOTAListener.
     */
    private QNBleOTAReceiver otaReceiver;
    /**
     * Set through setKitchenDataListener; connectBleKitchenDevice refuses to run without it and
     * gives it the kitchen device it connects.
     */
    private QNBleKitchenReceiver kitchenReceiver;
    /**
     * Posts the delayed completion step of disconnectByMac and is also passed into every new
     * discovery receiver.
     */
    private ContextHandler handler;
    /**
     * MAC addresses already registered for WiFi. registerWiFiBleDevice answers OK at once for a
     * MAC found here, and otherwise passes this same list to WiFiRegisterTask.
     */
    private List<String> registeredDevices = new ArrayList<>();
    /**
     * Stores, per appId, when the server configuration was last fetched; requestServerData reads
     * it to allow at most one request every 30 minutes.
     */
    private RequestTimeCache requestTimeCache;
    /**
     * Package names split from the configuration file's comma-separated list. An empty list means
     * checkAppId accepts any package.
     */
    private List<String> allowedPackageNames = new ArrayList<>();
    /**
     * Application id from the last initSdk call that got past its argument checks. It is compared
     * with the id in the configuration file and used as the key for server requests.
     */
    private String appId;
    private String notifyTitle = "";
    private String notifyContent = "";
    /**
     * Device chosen by the latest connect call or buildProtocolHandler. Disconnect,
     * user-management and stopBleDeviceDiscovery read it to decide which service to address. Only
     * the delayed step of disconnectByMac clears it.
     */
    private QNBleDevice currentDevice;
    /**
     * User paired with currentDevice. setDataListener builds its new receivers from these two
     * fields. The identify-weight, fat and baby-mode methods report ERROR_DEVICE_TYPE while it is
     * null.
     */
    private QNUser currentUser;
    /**
     * Kitchen device from the latest connectBleKitchenDevice call; disconnectByMac checks it
     * before any other target.
     */
    private QNBleKitchenDevice currentKitchenDevice;
    /**
     * Callback of the initialization in progress. InitTask reads it in doInBackground and clears
     * it in onPostExecute.
     */
    private QNResultCallback initCallback;

    /**
     * 配网使用的wifi信息
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Keeps only the application context, so the singleton holds no Activity. Installs a fresh
     * QNConfig in QNConfigStore before any other method can read the configuration.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        requestTimeCache = RequestTimeCache.getInstance(context.getApplicationContext());
        QNConfigStore.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取BleApi单例
     *
     * @param context 上下文
     * @return QNBleApi单例
     */
    public static QNBleApi getInstance(Context context) {
        // The instance is created on the first call; later calls ignore their context and get that
        // same object back.
        SingletonHolder.ensureInstance(context.getApplicationContext());
        return SingletonHolder.instance;
    }

    /**
     * The lint suppression covers the static field that holds a Context. The object stored there
     * keeps only the application context taken in the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static QNBleApi instance;

        /**
         * Lazy creation with no locking. The application context of the first caller becomes the
         * one that every later method uses.
         */
        private static void ensureInstance(Context context) {
            if (null == instance) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Connection events come through LocalBroadcastManager, while Bluetooth on/off comes from the
     * system, so the two receivers are registered on different channels. initSdk calls this on
     * every run.
     */
    private void registerConnectionReceivers() {
        if (connectionReceiver == null) {
            connectionReceiver = new QNBleConnectionReceiver();
        }
        IntentFilter connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        connectionIntentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        // Unregistering before registering keeps repeated initSdk calls from leaving the same
        // connection receiver registered twice.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, connectionIntentFilter);

        // The system receiver is created and registered once; later calls return here.
        // setBleStateListener may already have created it.
        if (bluetoothStateReceiver != null) {
            return;
        }
        bluetoothStateReceiver = new QNBleBluetoothStateReceiver();
        IntentFilter bluetoothStateFilter = new IntentFilter();
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ACTION_STATE_CHANGED is a system broadcast, so it needs Context.registerReceiver;
        // LocalBroadcastManager only delivers broadcasts sent inside the app.
        appContext.registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
    }

    /**
     * Registers dataReceiver for connection state, real-time weight and data, stored data, battery
     * and a height-measure failure. The caller must assign dataReceiver first, as setDataListener
     * does. Nothing here unregisters an earlier receiver.
     */
    private void registerDataReceivers() {
        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataIntentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, dataIntentFilter);
    }

    /**
     * Registers scaleReceiver for serial numbers, user register, visit and delete results, sync
     * completion, bow location and serial, reset, identify weight, scale config, fat mode and
     * supported functions. setDataListener unregisters the old receiver before it calls this.
     */
    private void registerUserReceivers() {
        IntentFilter userEventFilter = new IntentFilter();
        userEventFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, userEventFilter);
    }

    /**
     * 读取firstData配置文件并解析
     *
     * @param uri      文件地址
     * @param isLocal  是否为本地保存的文件
     * @param callback 回调
     */
    private void readFirstDataFile(@NonNull String uri, boolean isLocal, QNResultCallback callback) {
        // A missing file fails with ERROR_FIRST_DATA_FILE_URI before anything is read. FileStorage
        // decides what counts as existing for the given path or URI string.
        if (!FileStorage.exists(appContext, uri)) {
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--初始化文件地址错误,firstDataFilePath:" + uri);
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Newlines are stripped and the ends trimmed before unpacking, so a file split over
        // several lines reaches decodeFileData as one continuous string.
        String fileData = FileStorage.readFile(appContext, uri);
        fileData = fileData.replaceAll("\\n", "").trim();// 去除\n并且去除两边空格
        QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--初始化文件地址错误");
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            // A file holding only whitespace and newlines is empty after trimming, so it fails
            // here and never reaches YLPacker.
            if (fileData.isEmpty()) {
                status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--初始化文件读取数据异常,数据为空");
                callback.onResult(status.getCode(), status.getMsg());
            } else {
                decodeFileData(fileData, isLocal, callback);
            }
        }
    }

    /**
     * 解密提取firstData
     *
     * @param fileData
     * @param isLocal
     * @param callback
     */
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback callback) {
        // The packed text is unpacked and parsed into FileData. A null FileData means the content
        // could not become a configuration, and the load ends with ERROR_INIT_FILE.
        String deString = YLPacker.unpack(fileData);
        FileData data = FileDataParser.parse(deString);
        if (data == null) {
            status = CheckStatus.ERROR_INIT_FILE;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "decodeFileData--解析出来的数据异常：" + deString);
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "decodeFileData--fileData：" + data);
        // Applies only to the cached copy. For example, if the loaded config has updateTimeStamp
        // 200 and the cached file has 150, the cached file is never parsed into SdkConfig; the
        // decision falls to checkPackageName with the loaded values.
        if (isLocal && (SdkConfig.updateTimeStamp > data.getUpdateTimeStamp() || !SdkConfig.appId.equals(data.getAppId()))) {
            // 本地文件早于当前配置或appId不一致时，沿用当前配置校验
            checkPackageName(callback);
            return;
        }
        // This comparison ignores case. checkAppId later compares appId with SdkConfig.appId
        // case-sensitively.
        if (!appId.equalsIgnoreCase(data.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // contains on the raw list string is a substring test against the whole comma-separated
        // text. checkAppId later needs an exact match against one of the split entries.
        if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(appContext.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Only a file that passed the id and package checks above is loaded into SdkConfig; any
        // mismatch returns before this line.
        SdkConfig.init(data);

        // A server refresh is tried only for a file with serverType 0 that did not come from the
        // local cache. The cache path passes isLocal true, which keeps the chain requestServerData
        // → readFirstDataFile → decodeFileData from calling the server again.
        boolean needRequest = (data.getServerType() == 0 && !isLocal);
        // The list is rebuilt on every load, so names from an earlier file are dropped. An empty
        // package field leaves the list empty, which checkAppId treats as no restriction.
        allowedPackageNames.clear();
        if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            allowedPackageNames.addAll(Arrays.asList(data.getPackageNameArray().split(",")));
        }
        // checkPackageName reports first, based on the file just loaded. requestServerData may
        // then load a fetched or cached file and report again, so the init callback can be called
        // more than once on this path.
        if (needRequest) {
            QNLogger.i("decodeFileData--联网检查配置文件合法性");
            checkPackageName(callback);
            requestServerData(appId, callback);
        } else {
            checkPackageName(callback);
            QNLogger.i("decodeFileData--离线检查配置文件合法性");
        }
    }


    /**
     * Runs checkAppId. On OK it installs a default scan configuration and marks the SDK
     * initialized; on any other status sdkInitialized stays false. In both cases the resulting
     * status goes to a non-null callback.
     */
    private void checkPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (status.equals(CheckStatus.OK)) {
            // A freshly built default ScanConfig is handed to ScanConfigManager on every
            // successful check.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "包名校验失败：" + status.getMsg());
        }
    }

    /**
     * 联网请求配置文件
     *
     * @param uri      请求使用的appId
     * @param callback 回调
     */
    private void requestServerData(String uri, QNResultCallback callback) {
        // uri holds the appId here and serves as the cache key. 30 × 60 × 1000 = 1,800,000 ms, so
        // a call 10 minutes after the last successful fetch reads the cached local file and skips
        // the server.
        if (System.currentTimeMillis() - requestTimeCache.get(uri, 0L) < 30 * 60 * 1000L) {//距离上一次请求时间小于30分钟
            readFirstDataFile(FileStorage.getLocalFilePath(appContext), true, callback);
            return;
        }
        try {
            // The response is written to disk still packed, exactly as received; only an unpacked
            // copy is parsed to read its code.
            String response = ServerClient.request(uri);
            String res = YLPacker.unpack(response);
            QNLogger.d("QNBleApi-qnsdkX-2.11.0", "请求结果:", res);
            String code = new JSONObject(res).getString("code");
            // Code 50000 ends initialization with ERROR_INVALIDATE_APP_ID. Code 20001 is thrown so
            // that the catch block falls back to the cached or current config. Any other code
            // counts as success.
            if (code.equalsIgnoreCase("50000")) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                // The time is recorded before the write. If the write then fails, the next request
                // is still held back for 30 minutes and the catch block falls back to the cache.
                requestTimeCache.put(uri, System.currentTimeMillis());
                if (!FileStorage.writeLocalFile(appContext, response)) {
                    QNLogger.e("QNBleApi-qnsdkX-2.11.0", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
                // The new file is read back with isLocal true, so it passes the same checks as a
                // cached file and does not start a second request.
                readFirstDataFile(FileStorage.getLocalFilePath(appContext), true, callback);
            }
        } catch (Exception e) {
            // Any exception from the request, unpacking, JSON parsing or the two cases thrown
            // above ends up here. With no cached file, the SdkConfig already loaded decides the
            // result; otherwise the cached file is read instead.
            e.printStackTrace();
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "请求异常" + e.getLocalizedMessage());
            //本地没有配置文件时，直接校验当前配置
            if (!FileStorage.hasLocalFile(appContext)) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageName(callback);
            } else {
                readFirstDataFile(FileStorage.getLocalFilePath(appContext), true, callback);
            }
        }
    }

    /**
     * 校验appId和包名
     *
     * @param appId
     */
    private void checkAppId(String appId) {
        // Cleared before checking, so it stays false whenever this check fails.
        sdkInitialized = false;
        String local = SdkConfig.appId;
        // appId must equal SdkConfig.appId exactly; a null appId gives ERROR_INVALIDATE_APP_ID.
        if (appId != null && appId.equals(local)) {
            // With no package list, every package is accepted. Otherwise the running package must
            // equal one entry exactly: the list [a.b, c.d] accepts c.d but rejects c.d.e.
            if (allowedPackageNames.isEmpty()) {
                status = CheckStatus.OK;
                return;
            }
            String pkgName = appContext.getPackageName();
            for (String name : allowedPackageNames) {
                if (name.equals(pkgName)) {
                    status = CheckStatus.OK;
                    return;
                }
            }
            status = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * Runs only on API 21 and above, where BLE advertising is available. Both callbacks are empty,
     * so neither start success nor start failure reaches anyone. The unit in QNConfig is converted
     * to its broadcast form before advertising.
     */
    private void startEnhancedAdvertise(QNConfig qnConfig) {
        if (Build.VERSION.SDK_INT >= 21) {
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "发送增强广播");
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
     * Obtains the advertise manager with new empty callbacks only in order to stop it; it has the
     * same API 21 gate as the start.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= 21) {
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
     * Checks BLE support, then whether the adapter is on, then location permission. Each failure
     * stores its status, reports it and returns false, so callers return without reporting a
     * second time.
     */
    private boolean checkBluetooth(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "checkBle--没有开启蓝牙");
            return false;
        }
        // Location checks are skipped when QNConfig sets notCheckGPS or when BleUtils reports
        // Android 12 mode. startBleDeviceDiscovery and connectDevice make this same decision again
        // for their own services.
        boolean isCanNotCheckGps = false;
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        if (qnConfig != null) {
            isCanNotCheckGps = qnConfig.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isCanNotCheckGps = true;
        }
        if (!isCanNotCheckGps) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "checkBle--没有定位权限");
                return false;
            }
            // If location services are off, this only logs; the check still returns true.
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 初始化SDK
     *
     * @param appId         SDK对应的appId
     * @param firstDataFile 配置文件
     * @param initCallback  回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback initCallback) {
        // Only this String-path overload also copies appId into BleScaleData.NOW_APP_ID. The file
        // is read through InitTask, and the caller learns the outcome only through initCallback.
        if (initCallback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--callback为null");
            return;
        }
        // These null checks cover callers that ignore @NonNull, which is not enforced at run time.
        if (appId == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--firstDataFile为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // BLE support is checked before appId is stored, so an unsupported phone leaves the
        // previous appId and NOW_APP_ID unchanged.
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        BleScaleData.NOW_APP_ID = this.appId;
        try {
            this.initCallback = initCallback;
            // This catch sees only exceptions thrown while starting the task. Failures during the
            // read are reported by readFirstDataFile itself.
            new InitTask(this).execute(new String[]{firstDataFile});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "读取文件数据异常：" + e);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(status.getCode(), status.getMsg());
        }
        // The connection receivers are registered even when the task could not be started.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId         SDK对应的appId
     * @param firstDataFile 配置文件
     * @param initCallback  回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFile, @NonNull QNResultCallback initCallback) {
        if (initCallback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--uri为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // hierarchical file: URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            String uri = (new File(firstDataFile)).getAbsolutePath();
            this.initCallback = initCallback;
            new InitTask(this).execute(new String[]{uri});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "uri异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(status.getCode(), status.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * 使用配置文件内容初始化SDK
     *
     * @param appId         SDK对应的appId
     * @param fileDataBinIn 配置文件内容
     * @param isOffLine     未使用
     * @param initCallback  回调
     */
    public void initSdk(String appId, String fileDataBinIn, boolean isOffLine, QNResultCallback initCallback) {
        if (initCallback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(fileDataBinIn)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--fileContent为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = initCallback;
        // Newlines are stripped and the ends trimmed just as in readFirstDataFile, so pasted file
        // content is unpacked the same way as the file.
        String res = fileDataBinIn.replaceAll("\\n", "").trim();
        res = YLPacker.unpack(res);
        QNLogger.e("QNBleApi-qnsdkX-2.11.0", "decodeFileData：" + res);
        FileData data = FileDataParser.parse(res);
        if (data == null) {
            status = CheckStatus.ERROR_INIT_FILE;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "decodeFileData--解析出来的数据异常：" + res);
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "decodeFileData--APPID异常：" + data.getAppId());
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(appContext.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "decodeFileData--包名异常：");
            initCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Unlike decodeFileData, this path does not rebuild allowedPackageNames. checkAppId
        // therefore uses the list left by an earlier file load, or an empty list if there was
        // none.
        SdkConfig.init(data);
        checkPackageName(initCallback);
        registerConnectionReceivers();
    }

    /**
     * 开始扫描蓝牙设备
     *
     * @param callback 回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Both fields are required. setBleDeviceDiscoveryListener(null) drops the receiver but
        // keeps discoveryListener, so discovery is refused until a listener is set again.
        if (discoveryListener == null || discoveryReceiver == null) {
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetooth(callback)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        boolean isCanNotCheckGps = false;
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        if (qnConfig != null) {
            isCanNotCheckGps = qnConfig.isNotCheckGPS();
            if (qnConfig.isEnhanceBleBroadcast()) {
                startEnhancedAdvertise(qnConfig);
            }
        }
        // The same location decision as in checkBluetooth, passed on to the scan service.
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isCanNotCheckGps = true;
        }

        BleScanService.startScan(appContext, SCAN_ID, isCanNotCheckGps);
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "startBleDeviceDiscovery--开始蓝牙扫描");
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置扫描事件的回调
     *
     * @param deviceDiscoveryListener 回调
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener deviceDiscoveryListener) {
        // A null listener stops any running scan and unregisters the receiver. The unregister call
        // sits in try/catch, so an exception there does not stop the receiver from being dropped.
        if (deviceDiscoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before a new one replaces it, so a replaced listener no
        // longer gets events.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = deviceDiscoveryListener;
        discoveryReceiver = new QNBleDiscoveryReceiver(discoveryListener, handler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        // Listens for four local scan actions: device appeared, scan started, scan stopped and
        // scan failed.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 设置围度尺的监听
     *
     * @param listener
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        // An existing receiver keeps its registration and only swaps its listener, so passing null
        // leaves it registered with a null listener. On first use the receiver registers itself
        // with the application context.
        if (rulerReceiver != null) {
            rulerReceiver.setListener(listener);
            return;
        }
        rulerReceiver = new QNBleRulerReceiver();
        rulerReceiver.setListener(listener);
        rulerReceiver.register(appContext);
    }

    /**
     * 停止蓝牙设备扫描
     *
     * @param callback
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "进入stopBleDeviceDiscovery");
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        if (qnConfig != null && qnConfig.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }

        // When the current device is of type 120, 121, 123 or 124, only the listener's onStopScan
        // runs and the method returns. discoveryReceiver.stopScan is not called on this path.
        if (currentDevice != null && discoveryListener != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            }
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "是广播秤 return");
            return;
        }
        // With no receiver there is no scan to stop, yet the method still reports OK below.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "stopBleDeviceDiscovery--callback==null");
            return;
        }
        // The scan has been asked to stop, so OK is reported.
        callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
    }

    /**
     * 连接智能秤
     *
     * @param device   从广播事件中获取到的符合条件的设备
     * @param user     用户，为null时使用默认用户
     * @param callback 连接结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--" + status.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // A missing user is replaced by a default profile so that connecting can go ahead: id
        // 123456789, height 170, male, born 30 years before today, with no shape or goal, zero
        // clothes weight, index and secret.
        if (user == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--qnUser==null,构建默认user");
            QNUser qnUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = qnUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "构建用户:" + user);
        }

        if (dataReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // checkBluetooth has already reported its failure, so this path returns without calling
        // the callback again.
        if (!checkBluetooth(callback)) {
            return;
        }
        // A null BleUser means the user's gender could not be mapped; this is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogger.e("QNUser", "connectDevice--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // currentDevice, currentUser and the receivers are updated here, before the algorithm
        // check. A later failure in this method therefore still leaves them pointing at this
        // device.
        currentDevice = device;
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
        // A missing QNConfig falls back to unit 0. The height unit maps 0 → 1 and 1 → 2; any other
        // value leaves the height unit already stored in ScaleConfigManager.
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        int qnUnit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toBleUnit(qnUnit));
        if (qnConfig != null) {
            if (qnConfig.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }

        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        // The algorithm is chosen in order: first the shape and goal mapping, where -1 is an
        // error; 0 or 10 then take the device default; a valid selfhood overrides that; and a
        // device default of 1 overrides everything. Example: mapping 10, device default 4, no
        // selfhood gives 4. The same inputs with device default 1 give 1 even when the selfhood is
        // valid.
        int algorithm = AlgorithmMapper.getAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "传入的用户信息 " + user);
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "fmf: " + SdkConfig.fmf);

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectDevice--秤类型:" + device.getDeviceType());
        // The category comes from type and flags. Type 120 without one-to-one gives 121 when
        // isBroadcastEight is set, else 120. One-to-one gives 124, WiFi support 130, and anything
        // else 100. The 140, 160 and final branches below overwrite it with
        // device.getScaleCategory(), so these values only last on the broadcast path and on the
        // branch that starts no service.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isBroadcastEight()) {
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

        // Type 120 and every one-to-one device, including one of type 140 or 160, take the
        // broadcast service here. Enhanced advertising and the location decision follow the same
        // rules as discovery.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean isCanNotCheckGps = false;
            QNConfig qnConfig1 = QNConfigStore.getInstance().getConfig();
            if (qnConfig1 != null) {
                isCanNotCheckGps = qnConfig1.isNotCheckGPS();
                if (qnConfig1.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(qnConfig1);
                }
                // The duration on the shared QNConfig is set to 0 before the broadcast service
                // starts, and it stays 0 in the stored config for later calls.
                qnConfig1.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                isCanNotCheckGps = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, isCanNotCheckGps);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            //wsp连接
            QNWiFiConfig wiFiConfig;
            // The WiFi details come from a QNWiFiConfig that connectDeviceSetWiFi left on the
            // connection receiver. The FOTA URL and encryption key are read from a new default
            // QNUserScaleConfig.
            if (connectionReceiver != null && (wiFiConfig = connectionReceiver.getWiFiConfig()) != null) {
                QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                WSPWiFIInfo info = new WSPWiFIInfo();
                info.setWifiName(wiFiConfig.getSsid());
                info.setWifiPassword(wiFiConfig.getPwd());
                info.setServerUrl(wiFiConfig.getServeUrl());
                info.setFotaUrl(userScaleConfig.getOtaUrl());
                info.setEncryptionKey(userScaleConfig.getEncryption());
                bleScale.setWspWiFIInfo(info);
            }
            bleScale.setScaleCategory(device.getScaleCategory());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // On this path the user gets the WSP form of the chosen algorithm, derived from
            // athlete type, and always syncs its details in visitor mode.
            bleUser.setAlgorithm(AlgorithmMapper.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

            // Eight-electrode support forces algorithm 7 on the user, replacing the converted WSP
            // value.
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // Within type 140 the first matching kind wins: VA, then old WSP, then new WSP. A
            // device that is none of these gets ERROR_DEVICE_TYPE and no service starts.
            if (device.isVaScale()) {
                bleScale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
                bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);//蓝牙连接服务
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);//蓝牙连接服务
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);//蓝牙连接服务
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--连接不支持的设备!");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        } else if (device.isLefuScale()) {
            try {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(device.getScaleCategory());
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启身高一体机连接服务");
        } else {
            // Category 127 forces algorithm 7 on both the scale and the user before the generic
            // service starts.
            bleScale.setScaleCategory(device.getScaleCategory());
            if (device.getScaleCategory() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(appContext, bleScale, bleUser);//蓝牙连接服务
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--开启蓝牙体脂秤连接服务");
        }

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * config中的curUser设置为null直接进行配网
     *
     * @param device
     * @param qnWspConfig
     * @param callback
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Unlike most checks, this one does not store its error in status, so status keeps the
        // value from an earlier call.
        if (device.getDeviceType() != 140) {
            CheckStatus errorCode = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + errorCode.getMsg());
            return;
        }

        // change and regist may not both be set unless the user is a visitor; in visitor mode the
        // later branches ignore both flags.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // An OTA config needs setQNBleOTAListener to have been called first; without it the call
        // fails with ERROR_MISS_DATA_LISTENER.
        QNBleOTAConfig qnBleOTAConfig = qnWspConfig.getOtaConfig();
        if (qnBleOTAConfig != null && otaReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--mQNBleOTAEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!checkBluetooth(callback)) {
            return;
        }
        BleUser bleUser;
        QNUser qnUser = qnWspConfig.getCurUser();
        // With no user, a blank BleUser is used: index and key -1, today's birthday, not a visitor
        // and no sync. A QNUser is built from it so that the later algorithm and flag reads have
        // an object.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            //未设置用户信息，直接配网
            qnUser = new QNUser();
            qnUser.initWithBleUser(bleUser);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
            if (bleUser == null) {
                QNLogger.e("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                status = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        // Two flags are inverted on the way: a user who does not measure fat gets fat measurement
        // closed, and a user without indicator display gets the indicator hidden.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        bleUser.setBleTransfer(qnWspConfig.isBleTransfer());

        // Coordinates are optional for bow scales. If either one is missing, this only logs. If
        // both are present, each must pass CoordinateUtils.isValid, and the formatted values are
        // written back into the caller's QNWspConfig.
        if (device.isSupportBow()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (!(CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude))) {
                    QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                longitude = CoordinateUtils.format(longitude);
                latitude = CoordinateUtils.format(latitude);
                qnWspConfig.setLongitude(longitude);
                qnWspConfig.setLatitude(latitude);
            }
        }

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
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        // Only the weight unit is updated here; unlike connectDevice, the height unit in
        // ScaleConfigManager is left as it was.
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        int qnUnit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toBleUnit(qnUnit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        // Same algorithm order as connectDevice: mapping, device default for 0 or 10, selfhood,
        // then a device default of 1 wins.
        int algorithm = AlgorithmMapper.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkConfig.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        // An exact match on this Bluetooth name turns on a model-specific flag on the scale.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version are copied into a WspOTAInfo only when an OTA config was given; the
        // listener check above makes sure an OTA receiver exists in that case.
        if (qnBleOTAConfig != null) {
            WspOTAInfo ota = new WspOTAInfo();
            ota.setOTAData(qnBleOTAConfig.getOTAData());
            ota.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(ota);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmMapper.toWspAlgorithm(bleUser.getAthleteType(), algorithm));

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Each index to delete is wrapped in a VisitUser that carries only that index. When the
        // list is empty, WspUserDeleteConfig is not touched.
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {//配网同时删除秤中已有用户
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer userIdentity : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userIdentity);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // This reads the config's own user, not the blank one built above, so these rules apply
        // only when a user was given. Visitor takes precedence over regist and change; otherwise
        // the BleUser's own visitor flag decides whether the slot checks apply.
        if (qnWspConfig.getCurUser() != null) {// 配网之后用户同步参数
            if (qnWspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                //使用secret在秤上注册用户
                bleUser.setUserIndex(-1);
                // Registration clears the index to -1 and needs a secret from 1 to 9999; 0 or
                // 10000 fails with ERROR_WSP_USER_SECRET.
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    CheckStatus errorCode = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(errorCode.getCode(), errorCode.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // A non-visitor user must sit in slot 1 to 8; index 0 or 9 fails with
                // ERROR_WSP_USER_INDEX. Setting change then asks the scale to sync the user's
                // details.
                if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                    QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                    CheckStatus errorCode = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(errorCode.getCode(), errorCode.getMsg());
                    return;
                }
                if (qnWspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // WiFi provisioning needs an SSID, a server URL or a dataUrl, an OTA URL and a
        // 16-character encryption key. Any gap fails with ERROR_ILLEGAL_ARGUMENT before a service
        // starts.
        if (qnWspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-wifi 配置名称为null");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            // A non-empty dataUrl fills an empty server URL, and the value is written into the
            // caller's QNWiFiConfig.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-otaUrl 为空");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-encryption 为空");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            // length counts Java chars, so a key of 15 or 17 characters fails.
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            // The built WiFi info is also kept in the wifiInfo field, replacing the one from any
            // earlier connect call.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectWspDevice-配网信息为空");
        }

        // Only the old and new WSP services can be started here; a device that is neither gets
        // ERROR_DEVICE_TYPE, and this method has no VA branch.
        if (device.isOldWspScale()) {//蓝牙wsp体脂秤连接服务
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {//新版wsp体脂秤连接服务
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(appContext, bleScale, bleUser);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--连接不支持的设备!");
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤
     *
     * @param device            从广播事件中获取到的符合条件的设备
     * @param qnUserScaleConfig 用户管理秤连接配置
     * @param callback          连接结果回调
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig qnUserScaleConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (qnUserScaleConfig == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus errorCode = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + errorCode.getMsg());
            return;
        }

        if (!qnUserScaleConfig.isVisitor() && qnUserScaleConfig.isChange() && qnUserScaleConfig.isRegist()) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        QNBleOTAConfig qnBleOTAConfig = qnUserScaleConfig.getOtaConfig();
        if (qnBleOTAConfig != null && otaReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetooth(callback)) {
            return;
        }
        BleUser bleUser;
        QNUser qnUser = qnUserScaleConfig.getCurUser();
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            //未设置用户信息，直接配网
            qnUser = new QNUser();
            qnUser.initWithBleUser(bleUser);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
            if (bleUser == null) {
                QNLogger.e("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                status = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        // State is recorded before the algorithm and slot checks, so a later failure still leaves
        // currentDevice and the receivers on this device.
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
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        int qnUnit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toBleUnit(qnUnit));
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMapper.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "传入的用户信息 " + qnUser);
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "fmf: " + SdkConfig.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(qnUserScaleConfig.isDelayScreenOff());
        bleScale.setReadSN(qnUserScaleConfig.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (qnBleOTAConfig != null) {
            WspOTAInfo ota = new WspOTAInfo();
            ota.setOTAData(qnBleOTAConfig.getOTAData());
            ota.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(ota);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmMapper.toWspAlgorithm(bleUser.getAthleteType(), algorithm));

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        if (qnUserScaleConfig.getUserlist() != null) {
            // 秤上1-8号坑位中，不在已注册用户列表里的均需删除
            List<Integer> location = new ArrayList<>();
            for (QNUser user : qnUserScaleConfig.getUserlist()) {
                location.add(user.getIndex());
                QNLogger.d("QNBleApi-qnsdkX-2.11.0", "传入当前已注册用户坑位" + user.getIndex());
            }
            // Example: registered users at indexes 2 and 5 give delete slots 1, 3, 4, 6, 7 and 8.
            // An empty but non-null list marks all eight slots for deletion.
            List<Integer> deleteLocation = new ArrayList<>();
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!location.contains(index)) {
                    deleteLocation.add(index);
                }
            }
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer localtion : deleteLocation) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(localtion);
                deleteUsers.add(visitUser);
                QNLogger.d("QNBleApi-qnsdkX-2.11.0", "传入当前需删除的用户坑位" + localtion);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // When explicit delete indexes are also given, setDeleteUser is called again with them
        // after the slot list.
        if (!qnUserScaleConfig.getDeleteUsers().isEmpty()) {//配网同时删除秤中已有用户
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer userIdentity : qnUserScaleConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userIdentity);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        if (qnUserScaleConfig.getCurUser() != null) {// 配网之后用户同步参数
            if (qnUserScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnUserScaleConfig.isRegist()) {
                //使用secret在秤上注册用户
                bleUser.setUserIndex(-1);
                // Same range as connectWspDevice, 1 to 9999, but reported as ERROR_USER_SECRET.
                if (qnUserScaleConfig.getCurUser().getSecret() < 1 || qnUserScaleConfig.getCurUser().getSecret() > 9999) {
                    QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--传入的用户secret错误：" + qnUserScaleConfig.getCurUser().getSecret());
                    CheckStatus errorCode = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(errorCode.getCode(), errorCode.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // Slot 1 to 8 again, reported as ERROR_USER_INDEX.
                if (qnUserScaleConfig.getCurUser().getIndex() < 1 || qnUserScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + qnUserScaleConfig.getCurUser().getIndex());
                    CheckStatus errorCode = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(errorCode.getCode(), errorCode.getMsg());
                    return;
                }
                if (qnUserScaleConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        if (qnUserScaleConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getSsid())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            // There is no dataUrl fallback here, so an empty server URL fails.
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnUserScaleConfig.getOtaUrl())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnUserScaleConfig.getEncryption())) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-encryption 为空");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            if (qnUserScaleConfig.getEncryption().length() != 16) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus errorCode = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(errorCode.getCode(), errorCode.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnUserScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnUserScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnUserScaleConfig.getWifiConfig().getSsid());
            QNLogger.d("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice-配网信息为空");
        }


        // Resistance encryption follows the device's own flag on both the VA and the WSP branch.
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        // VA devices receive the fat, long-validity and baby settings as a VaCustomConfig, and
        // always get visitor resistance adjustment, whatever the device reports.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(qnUserScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(qnUserScaleConfig.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(qnUserScaleConfig.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);
            // Fat grade is 1 for the Asia area code and 2 for any other code.
            if (qnUserScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);//蓝牙连接服务
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // Non-VA devices get only the fat and long-validity settings, then the same old/new
            // WSP choice as connectWspDevice.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(qnUserScaleConfig.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(qnUserScaleConfig.isLongTimeValid());

            bleUser.setWspCustomConfig(wspCustomConfig);
            if (device.isOldWspScale()) {//蓝牙wsp体脂秤连接服务
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {//新版wsp体脂秤连接服务
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--连接不支持的设备!");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 断开和设备的连接
     *
     * @param device   需要断开连接的设备
     * @param callback 回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Checks the callback, initialization and device, then passes the device's MAC to
        // disconnectByMac. That method reports ERROR_ILLEGAL_ARGUMENT when the MAC matches none of
        // its targets while a currentDevice is set.
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (device == null) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 根据mac地址断开连接
     *
     * @param mac      需要断开连接的mac地址
     * @param callback 回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // The string form of the same call. An empty MAC fails here, so this overload always hands
        // disconnectByMac a non-empty string.
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * Picks a single target in a fixed order: first the connected kitchen scale, then the ruler
     * whose device has this MAC, then currentDevice. Early returns on the currentDevice
     * path reply at once; every other path replies through the delayed runnable below.
     */
    private void disconnectByMac(String mac, QNResultCallback qnResultCallback) {
        if (currentKitchenDevice != null && mac.equals(currentKitchenDevice.getMac())) {//断开当前连接中的设备
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--断开蓝牙厨房秤的连接");
            // The kitchen path stops only the kitchen service and leaves currentKitchenDevice set;
            // the delayed step below clears only currentDevice.
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else if (rulerReceiver != null && rulerReceiver.getDevice() != null && mac.equals(rulerReceiver.getDevice().getMac())) {
            if (rulerReceiver.getDevice() != null && mac.equals(rulerReceiver.getDevice().getMac())) {
                QNLogger.i("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--断开围度尺的连接");
                TapeBleService.stop(appContext);
            }
        } else {
            if (currentDevice == null) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--还没有设置连接设备就调用断开连接");
                status = CheckStatus.OK;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (!mac.equals(currentDevice.getMac())) {
                status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // Stops the same service that connectDevice started for this device. For type 140 the
            // choice between VA, old WSP and new WSP follows the connect path; one-to-one 140 and
            // 160 devices also stop the broadcast service connectDevice started for them.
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
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else {
                // Any other type stops the generic, broadcast and kitchen services together,
                // whichever of them is running.
                ScaleBleService.stop(appContext);
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }

        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "disconnectDevice方法调用");
        // ContextHandler was created without an explicit Looper, so this runnable runs 200 ms
        // later on the looper of the thread that first called getInstance. currentDevice is
        // cleared at that moment, not when this method returns, and only when it is the device
        // being disconnected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                status = CheckStatus.OK;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
            }
        }, 200);
    }

    /**
     * 设置连接设备的监听
     *
     * @param listener 回调
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Returns silently without BLE support, before initialization, or with a null listener, so
        // passing null cannot remove a listener that is already set.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setBleConnectionChangeListener--设置连接状态监听");
        // The receiver exists only after initSdk. It is also given currentDevice, which is still
        // null if no connect call has run.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙系统监听状态
     *
     * @param listener
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // The listener hears Unsupported at once when BLE is missing, or Unauthiorized when
        // permission is missing; in both cases no receiver is touched.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // A null listener unregisters and drops the system receiver; a later initSdk or a non-null
        // listener creates and registers a new one.
        if (listener == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // The receiver may already exist from initSdk. It is created and registered only when
        // missing, and then given the listener.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new QNBleBluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * 设置数据回调监听
     *
     * @param dataListener 回调
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Both receivers are torn down first, so null removes data delivery and a new listener
        // replaces it. The new receivers start from the current device and user, and later connect
        // calls update them.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
            scaleReceiver = null;
        }
        if (dataListener == null) {
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setDataListener--listener==null");
            return;
        }
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setDataListener--设置蓝牙数据监听");
        dataReceiver = new QNBleDataReceiver(currentDevice, currentUser, dataListener);
        registerDataReceivers();
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setDataListener--设置秤事件监听");
        scaleReceiver = new QNScaleReceiver(currentDevice, currentUser, dataListener);
        registerUserReceivers();
    }

    /**
     * 设置厨房秤数据回调监听
     *
     * @param kitchenDataListener 回调
     */
    public void setKitchenDataListener(QNBleKitchenDataListener kitchenDataListener) {
        // Null removes the kitchen receiver. Otherwise the old one is unregistered and a new one
        // listens for food-scale data plus connection state and errors.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (kitchenDataListener == null) {
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new QNBleKitchenReceiver(kitchenDataListener);
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * ota升级的监听
     *
     * @param qnBleOTAListener
     */
    public void setQNBleOTAListener(QNBleOTAListener qnBleOTAListener) {
        // Replaces the OTA receiver the same way. The new one listens for OTA start, upgrading,
        // completed, failed and progress, plus the shared error action.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (qnBleOTAListener == null) {
            QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new QNBleOTAReceiver(qnBleOTAListener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * A static nested class, so it holds no hidden reference to QNBleApi; the target reaches each
     * hook as a parameter.
     */
    private static class InitTask extends QNAsyncTask {
        public InitTask(QNBleApi target) {
            super(target);
        }

        protected void onPreExecute(QNBleApi target) {

        }

        /**
         * params[0] is the path from initSdk. An empty path or a missing callback ends the task
         * without reporting anything.
         */
        protected Void doInBackground(QNBleApi target, String... params) {
            String content = params[0];
            if (TextUtils.isEmpty(content) || target.initCallback == null) {
                QNLogger.e("QNAsyncTask", "doInBackground中数据异常:" + content);
                return null;
            }
            target.readFirstDataFile(params[0], false, target.initCallback);
            return null;
        }

        /**
         * Clears initCallback once the read is done. readFirstDataFile received the callback as an
         * argument, so clearing the field does not affect calls it has already set up.
         */
        protected void onPostExecute(QNBleApi target, Void aVoid) {
            target.initCallback = null;
        }

        /**
         * These three overrides cast the untyped arguments and forward to the typed versions
         * above. The casts rely on the constructor's QNBleApi target and a String[] for params.
         */
        @Override
        protected void onPostExecute(Object target, Object result) {
            onPostExecute((QNBleApi) target, (Void) result);
        }

        @Override
        protected Object doInBackground(Object target, Object[] params) {
            return doInBackground((QNBleApi) target, (String[]) params);
        }

        @Override
        protected void onPreExecute(Object target) {
            onPreExecute((QNBleApi) target);
        }
    }

    /**
     * 获取SDK的配置项
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // Returns the stored QNConfig, or a new default that is not stored, in which case changes
        // made to the returned object are lost.
        QNConfig config = QNConfigStore.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int qnUnit) {
        // Deprecated string form of convertWeight. Both first map the QNUnit to the BLE unit, then
        // convert.
        return WeightConverter.convertToString(weight, UnitConverter.toBleUnit(qnUnit));
    }

    public double convertWeight(double weight, int qnUnit) {
        return WeightConverter.convert(weight, UnitConverter.toBleUnit(qnUnit));
    }

    /**
     * 构建匹配算法的用户
     *
     * @param userId   用户id
     * @param height   身高
     * @param gender   "male" 或 "female"
     * @param birthDay 生日
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Each shorter overload fills in defaults (athlete type 0, no shape or goal, clothes
        // weight 0.0, index 0, secret 0, no indicator config) and ends in the full buildUser.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 构建匹配算法的用户
     *
     * @param userId      用户id
     * @param height      身高
     * @param gender      "male" 或 "female"
     * @param birthDay    生日
     * @param athleteType 0普通用户，1运动员
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 构建匹配算法的用户
     *
     * @param userId    用户id
     * @param height    身高
     * @param gender    "male" 或 "female"
     * @param birthDay  生日
     * @param userShape 体型
     * @param userGoal  目标
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 构建匹配算法的用户
     *
     * @param userId      用户id
     * @param height      身高
     * @param gender      "male" 或 "female"
     * @param birthDay    生日
     * @param athleteType 0普通用户，1运动员
     * @param userShape   体型
     * @param userGoal    目标
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 构建匹配算法的用户
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        "male" 或 "female"
     * @param birthDay      生日
     * @param athleteType   0普通用户，1运动员
     * @param userShape     体型
     * @param userGoal      目标
     * @param clothesWeight 衣物重量
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    /**
     * 创建秤中的用户
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        "male" 或 "female"
     * @param birthDay      生日
     * @param athleteType   0普通用户，1运动员
     * @param userShape     体型
     * @param userGoal      目标
     * @param clothesWeight 衣物重量
     * @param index         用户在秤上的index
     * @param secret        用户secret
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 创建秤中的用户
     *
     * @param userId         用户id
     * @param height         身高
     * @param gender         "male" 或 "female"
     * @param birthDay       生日
     * @param athleteType    0普通用户，1运动员
     * @param userShape      体型
     * @param userGoal       目标
     * @param clothesWeight  衣物重量
     * @param index          用户在秤上的index
     * @param secret         用户secret
     * @param indicateConfig 健康指示灯配置
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Checks run in a fixed order and the first failure wins: callback, initialization, shape,
        // goal, gender, userId, birthday, athlete type, shape-goal mapping, clothes weight, index,
        // secret. Each failure stores its status and returns null; success reports OK without
        // changing status.
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--还未初始化SDK就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--userShape==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--userGoal==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Gender must be exactly male or female in lower case; Male fails with ERROR_USER_GENDER.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--设置gender异常;gender:" + gender);
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--userId==null");
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (birthDay == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--birthDay==null");
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        } else if (DateUtils.getAge(birthDay) < 0) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Only 0 and 1 are accepted; 2 fails with ERROR_USER_ATHLETE_TYPE.
        if (athleteType != 0 && athleteType != 1) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--模式设置参数异常");
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Uses the same mapping as the connect methods, which reject the same shape and goal pairs
        // with the same status.
        if (AlgorithmMapper.getAlgorithm(userShape, userGoal) == -1) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Zero is allowed for clothes weight, index and secret; only negative values fail. The
        // slot range 1 to 8 and secret range 1 to 9999 are enforced later by the user-scale
        // connect calls.
        if (clothesWeight < 0) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--clothesWeight小于0:" + clothesWeight);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (index < 0) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--index:" + index);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildUser--secret:" + secret);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser();
        qnUser = qnUser.build(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);

        CheckStatus checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return qnUser;
    }

    /**
     * 构建蓝牙秤需要使用的设备
     *
     * @param bluetoothDevice
     * @param rssi
     * @param scanRecord
     * @param callback
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Parses a raw scan into a QNBleDevice. A null from QNBleDevice.build means the
        // advertisement could not be used. On success the device is returned without calling the
        // callback.
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (bluetoothDevice == null || scanRecord == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildDevice--参数为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNBleDevice result = new QNBleDevice();
        result = result.build(bluetoothDevice, rssi, scanRecord);
        if (result == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildDevice--广播数据异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        return result;
    }

    /**
     * 构建蓝牙秤需要使用的设备
     *
     * @param mac     需要连接的设备mac地址
     * @param modelId 秤model_id
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        // Deprecated builder from MAC and model id alone; it performs no initialization or
        // callback checks.
        QNBleDevice result = new QNBleDevice();
        result = result.build(mac, modelId);
        return result;
    }

    /**
     * 构建广播秤设备
     *
     * @param bluetoothDevice 蓝牙广播时返回的蓝牙设备对象
     * @param rssi
     * @param scanRecord      蓝牙广播时返回的广播数据
     * @param callback        回调
     * @return 蓝牙秤设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Parses the raw scan record, then requires a recognised scale whose advertisement passes
        // ScanResultChecker before the type is examined. Only types 120 and 121 give a broadcast
        // device; other recognised scales get ERROR_DEVICE_TYPE, and anything else
        // ERROR_ILLEGAL_ARGUMENT. There is no null check on the callback or the arguments.
        if (!sdkInitialized) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultChecker.isValid(scanResult)) {
            if (type == 120 || type == 121) {
                QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                broadcastDevice.buildData(appContext, scanResult);
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return broadcastDevice;
            } else {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildBroadcastDevice--不是广播秤");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
        } else {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildBroadcastDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

    }

    /**
     * 构建蓝牙厨房秤的设备对象
     *
     * @param bluetoothDevice 扫描之后的设备对象
     * @param rssi            扫描之后的信号值
     * @param scanRecord      扫描之后的设备广播等数据
     * @param callback        构建方法的回调
     * @return 蓝牙厨房秤设备
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Same parsing as buildBroadcastDevice. Type 123 builds with false and type 101 with true
        // as the second argument of buildData; any other recognised type gets ERROR_DEVICE_TYPE.
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, record, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultChecker.isValid(scanResult)) {
            if (type == 123) {
                QNBleKitchenDevice broadcastDevice = new QNBleKitchenDevice();
                broadcastDevice.buildData(scanResult, false);
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return broadcastDevice;
            } else if (type == 101) {
                QNBleKitchenDevice broadcastDevice = new QNBleKitchenDevice();
                broadcastDevice.buildData(scanResult, true);
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return broadcastDevice;
            } else {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildKitchenDevice--不是厨房秤");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
        } else {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildKitchenDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
    }

    /**
     * 注册双模秤设备
     *
     * @param device
     * @param callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is rejected first, with its own log message; after that only type 100 with WiFi
        // support passes. A MAC already in registeredDevices gets OK at once, without a request.
        if (device.getDeviceType() == 140) {
            CheckStatus errorCode = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + errorCode.getMsg());
            return;
        }
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus errorCode = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "registerWiFiBleDevice--设备异常，非双模秤：" + errorCode.getMsg());
            return;
        }
        if (registeredDevices.size() > 0 && registeredDevices.contains(device.getMac())) {
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        try {
            // The task receives the callback and the list itself, with appId, MAC and model id as
            // its three parameters; only exceptions while starting it are reported here.
            WiFiRegisterTask task = new WiFiRegisterTask(this, callback, registeredDevices);
            task.execute(new String[]{appId, device.getMac(), device.getModeId()});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "registerWiFiBleDevice--注册请求异常：" + e);
            status = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    /**
     * 配网连接智能秤
     *
     * @param device   从广播事件中获取到的符合条件的设备
     * @param user     用户
     * @param config   wifi配置
     * @param callback 连接结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        // A type 140 device is refused when config.checkServerVail() returns true. Any device must
        // support WiFi and pass the password and SSID checks. The config is then stored on the
        // connection receiver, where connectDevice's type 140 branch reads it.
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            CheckStatus errorCode = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus errorCode = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDeviceSetWiFi--设备异常，非双模称：" + errorCode.getMsg());
            return;
        }
        if (!config.checkPWDVail() || !config.checkSSIDVail()) {
            CheckStatus errorCode = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(errorCode.getCode(), errorCode.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectDeviceSetWiFi--参数错误：" + errorCode.getMsg());
            return;
        }
        // connectionReceiver exists only after initSdk, so its absence is reported as
        // ERROR_NOT_INIT_SDK.
        if (connectionReceiver == null) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        connectionReceiver.setWiFiConfig(config);
        connectDevice(device, user, callback);
    }

    /**
     * 设置外部日志监听
     *
     * @param qnLogListener
     */
    public void setLogListener(QNLogListener qnLogListener) {
        // A wrapper is installed even for a null listener; it then drops every message, which also
        // stops forwarding to any earlier listener.
        QNExternalLogManager.getInstance().setQnExternalLogListener(msg -> {
            if (qnLogListener != null) {
                qnLogListener.onLog(msg);
            }
        });
    }

    /**
     * 获取数据解析器
     *
     * @param device   从广播事件中获取到的符合条件的设备
     * @param user     用户
     * @param delegate 回调上来的协议结果
     * @param callback 回调
     * @return 如果有返回数据，表示初始化成功
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Same checks and unit setup as connectDevice, but no Bluetooth check, no service start
        // and no update to connectionReceiver. The returned handler carries the scale and user
        // settings that a connect call would have passed to a service.
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (user == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--user==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--delegate==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        currentDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        QNConfig qnConfig = QNConfigStore.getInstance().getConfig();
        int qnUnit = qnConfig == null ? 0 : qnConfig.getUnit();
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(UnitConverter.toBleUnit(qnUnit));
        if (qnConfig != null) {
            if (qnConfig.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMapper.getAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }
        // The algorithm order here has no final device-default-1 step, so a valid selfhood always
        // decides the result.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleScale.setModelId(device.getModeId());

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        // OK is reported before the handler is built; the handler receives the device, the
        // delegate and the application context.
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置通知栏标题和内容
     *
     * @param title    通知栏标题
     * @param content  通知栏内容
     * @param callback
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setNotificationInfo--callback==null");
            return;
        }
        // Before initialization the callback gets whatever status the last call stored, which is
        // not necessarily ERROR_NOT_INIT_SDK.
        if (!sdkInitialized) {
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "setNotificationInfo--" + status.getMsg());
            return;
        }
        notifyTitle = title;
        notifyContent = content;
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 获取体质推算结果
     *
     * @param user
     * @param areaType
     * @param weight
     * @param measureTime
     * @return
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measureTime) {
        // Needs physique support enabled by the configuration file. The user is converted as a
        // non-user-scale user, and a gender that cannot be mapped returns null without any
        // callback.
        if (!SdkConfig.isSupportPhysique()) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }

        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        // h is 8 for the Asia area code and 1 otherwise. It goes first into initWithSecAthlete,
        // followed by height, age, gender, athlete type and the protein adjustment.
        int h = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            h = 8;
        }

        scaleData.initWithSecAthlete(h, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(),
                bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * 生成QNScaleData
     *
     * @param u           用户
     * @param modelId     秤modeId
     * @param weight      体重
     * @param resistance1 低频阻抗
     * @param resistance2 高频阻抗
     * @param heartRate   心率
     * @param dataHmac    hmac数据
     * @param measureTime 测量时间
     */
    public QNScaleData generateScaleData(@NonNull QNUser u, String modelId, double weight, int resistance1,
            int resistance2, int heartRate, String dataHmac, Date measureTime) {
        // Rebuilds scale data from raw values only after matching them against the packed hmac
        // record; every mismatch logs and returns null. It is refused while resistance encryption
        // is on; that case belongs to recalculateScaleData.
        if (SdkConfig.isResistanceEncrypt()) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        String hmac = YLPacker.unpack(dataHmac);
        if (hmac == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "hmac 不合法，无法进行解析");
            return null;
        }
        String model_id;
        double hWeight;
        // measure_time is read as a raw object because it may be a formatted string or a number of
        // seconds; the comparison below formats measureTime to match.
        Object hMeaureTime;
        String mac = "";
        int resistance_50;
        int resistance_500;
        int heartRate2;
        int category = 0;
        int userScaleFlag = 0;
        try {
            JSONObject jsonObject = new JSONObject(hmac);
            model_id = jsonObject.getString("model_id");
            hWeight = jsonObject.getDouble("weight");
            hMeaureTime = jsonObject.get("measure_time");
            resistance_50 = jsonObject.getInt("resistance_50");
            resistance_500 = jsonObject.getInt("resistance_500");
            // heart_rate is optional and reads as 0 when missing; mac, category and
            // user_scale_flag keep their defaults when missing.
            heartRate2 = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                userScaleFlag = jsonObject.getInt("user_scale_flag");
            }
            // Weight may differ by at most 0.5: an hmac weight of 70.3 passes with 70.6 and fails
            // with 70.9.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // A string time is compared after formatting measureTime as yyyy-MM-dd HH:mm:ss in the
            // default time zone. A numeric time is compared with measureTime cut to whole seconds,
            // e.g. 1,000,999 ms becomes 1000.
            String measureTimeStr;
            if (hMeaureTime instanceof String) {
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeStr = sfd.format(measureTime);
            } else {
                measureTimeStr = String.valueOf((measureTime.getTime() / 1000));
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTimeStr)) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0",
                        "上传时间不一致,measureTime=" + measureTimeStr + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            // The model id in the record must be present and equal modelId exactly, including
            // case.
            if (TextUtils.isEmpty(model_id) || !model_id.equals(modelId)) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0",
                        "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + model_id + "modeId： " + modelId);
                return null;
            }
            if (heartRate2 != heartRate) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + heartRate2);
                return null;
            }
            // The resistances are ints, so a tolerance of 0.5 means they must match exactly: 500
            // against 501 fails.
            if (Math.abs(resistance1 - resistance_50) > 0.5 || Math.abs(resistance2 - resistance_500) > 0.5) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "阻抗不一致,resistance=" + resistance1 + ",hResistance_50=" + resistance_50);
                QNLogger.e("QNBleApi-qnsdkX-2.11.0",
                        "阻抗不一致,secResistance=" + resistance2 + ",hResistance_500=" + resistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.build(modelId, mac);
        storeData.setUser(u);
        storeData.setWeight(weight);
        // Inner resistances come from the two inputs and are rounded half up. resistance1 500 and
        // resistance2 600 give 600 × 3 − 500 × 1.5 = 1050 and 500 × 1.5 − 600 = 150; resistance1
        // 501 gives 1048.5 → 1049 and 151.5 → 152.
        storeData.setInnerResistance50(
                new BigDecimal(String.valueOf(resistance2 * 3 - resistance1 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .intValue());
        storeData.setInnerResistance500(new BigDecimal(String.valueOf(resistance1 * 1.5 - resistance2)).setScale(0,
                BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setScaleCategory(category);
        storeData.setMeasureTime(measureTime);
        storeData.setUserScaleFlag(userScaleFlag);
        storeData.setDevice(qnBleDevice);
        return storeData.generateScaleData();
    }

    /**
     * 获取当前蓝牙系统状态
     *
     * @return 状态值
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState, checked in order: BLE support, permission, then
        // adapter state. Any exception while reading the adapter gives Unknown.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        } else {
            if (!BleUtils.hasBlePermission(appContext)) {
                return QNBLEState.Unauthiorized.ordinal();
            } else {
                try {
                    if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                        return QNBLEState.PoweredOn.ordinal();
                    } else {
                        return QNBLEState.PoweredOff.ordinal();
                    }
                } catch (Exception e) {
                }

                return QNBLEState.Unknown.ordinal();
            }
        }
    }

    /**
     * 连接厨房秤
     *
     * @param device   从广播事件中获取到的符合条件的设备
     * @param callback 连接结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Needs the kitchen listener to be set and the Bluetooth checks to pass. The device is
        // recorded as currentKitchenDevice and the kitchen service started with scale category
        // 101; OK means the connection was started.
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectBleKitchenDevice");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectBleKitchenDevice--" + status.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectBleKitchenDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetooth(callback)) {
            return;
        }

        currentKitchenDevice = device;
        kitchenReceiver.setDevice(device);

        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());

        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Handed to KitchenConfigManager with no validation; a null config is passed on as it is.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * 恢复出厂设置
     * @param callback
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Goes through the old WSP service whatever device is connected, with no initialization
        // check; a false result is reported as ERROR_DEVICE_TYPE.
        boolean isSuccess = ScaleWspBleService.reset(appContext);
        if (isSuccess) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 切换用户管理秤的当前用户
     * @param user
     * @param callback
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        // Computes the algorithm in the same order as connectDevice, then always goes through the
        // VA service. A false result from switchUser becomes ERROR_DEVICE_TYPE. Only the gender
        // and algorithm failures store their status.
        if (currentDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        BleUser bleUser = user.toBleUser(user, currentDevice.isUserScale());
        if (bleUser == null) {
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        int algorithm = AlgorithmMapper.getAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectUserScaleDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (currentDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "切换到用户 " + user);
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "fmf: " + SdkConfig.fmf);
        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmMapper.toWspAlgorithm(bleUser.getAthleteType(), algorithm));

        QNLogger.d("QNBleApi-qnsdkX-2.11.0", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleUser)) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }

    }

    /**
     * 删除用户
     * @param userIndex
     * @param callback
     */
    public void deleteScaleUsers(List<Integer> userIndex, QNResultCallback callback) {
        // The service is chosen by scale category: 128, 129 and 134 use the VA service, 131 the
        // old WSP service and 132 the new one. Any other category, or no current device, is
        // reported as ERROR_DEVICE_TYPE.
        boolean isSuccess = false;
        if (currentDevice != null) {
            switch (currentDevice.getScaleCategory()) {
                case 128:
                case 129:
                case 134:
                    isSuccess = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndex);
                    break;
                case 131:
                    isSuccess = ScaleWspBleService.deleteUser(appContext, userIndex);
                    break;
                case 132:
                    isSuccess = ScaleNewWspService.deleteUser(appContext, userIndex);
                    break;
                default:
                    break;
            }
        }
        if (isSuccess) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 更新用户管理秤的识别体重
     * @param weight
     * @param callback
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // Needs both a current user and a current device. The first matching kind among VA, old
        // WSP and new WSP receives the weight; any other case reports ERROR_DEVICE_TYPE.
        boolean isSuccess = false;
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()) {
                isSuccess = ScaleVAManagerService.getInstance(appContext).identifyWeight(weight);
            } else if (currentDevice.isOldWspScale()) {
                isSuccess = ScaleWspBleService.identifyWeight(appContext, weight);
            } else if (currentDevice.isNewWspScale()) {
                isSuccess = ScaleNewWspService.identifyWeight(appContext, weight);
            }
        }
        if (isSuccess) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 是否开启体脂测量
     * @param isEnableFat
     * @param isErr
     * @param callback
     */
    public void setFatMeasurementSwitch(boolean isEnableFat, boolean isErr, QNResultCallback callback) {
        // Same VA and old WSP routing as above. The generic service is used only for a device that
        // is not new WSP and reports isNormalPregnantScale, and it receives only isEnableFat.
        boolean isSuccess = false;
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()) {
                isSuccess = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(isEnableFat, isErr);
            } else if (currentDevice.isOldWspScale()) {
                isSuccess = ScaleWspBleService.setFatMeasurementSwitch(appContext, isEnableFat, isErr);
            } else if (!currentDevice.isNewWspScale() && currentDevice.isNormalPregnantScale()) {
                isSuccess = ScaleBleService.setMeasureFatMode(appContext, isEnableFat);
            }
        }
        if (isSuccess) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 是否开启抱婴模式
     * @param isEnableBabyModel
     * @param callback
     */
    public void setBabyCarryingModelSwitch(boolean isEnableBabyModel, QNResultCallback callback) {
        // Only VA devices take this setting; any other device, or a missing user or device,
        // reports ERROR_DEVICE_TYPE.
        boolean isSuccess = false;
        if (currentUser != null && currentDevice != null) {
            if (currentDevice.isVaScale()) {
                isSuccess = ScaleVAManagerService.getInstance(appContext).setBabyCarryingModelSwitch(isEnableBabyModel);
            }
        }
        if (isSuccess) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 设置是否忽略广播
     */
    public void setIgnoreAdvertise(boolean isIgnoreAdvertise) {
        // Passed straight to BleUtils, with no initialization check.
        BleUtils.setIgnoreAdvertise(isIgnoreAdvertise);
    }

    /**
     * 读取配置文件中的设备型号信息
     * @param callback
     * @return
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Builds a map holding update_time_stamp plus one entry per configured model, from
        // internal model to model name. A repeated internal model keeps the name that comes later.
        if (!sdkInitialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("update_time_stamp", String.valueOf(SdkConfig.updateTimeStamp));
        for (int i = 0; i < SdkConfig.models.size(); i++) {
            FileData.ModelsBean modelsBean = (FileData.ModelsBean) SdkConfig.models.get(i);
            infoMap.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        CheckStatus checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return infoMap;
    }

    /**
     * 围度尺连接服务
     * @param Device    从广播事件中获取到的符合条件的设备
     * @param callback  连接结果回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice Device, @NonNull QNResultCallback callback) {
        // Needs setBleRulerListener to have been called first; no initialization or Bluetooth
        // check runs here. The tape service receives an empty user id and the device's MAC, model
        // id and Bluetooth name.
        if (rulerReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "connectRulerDevice--BleRulerListener==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // The ruler receiver keeps the device so that disconnectByMac can later match its MAC.
        rulerReceiver.setDevice(Device);
        TapeUser user = new TapeUser();
        user.setUserId("");
        user.setMac(Device.getMac());
        user.setInternalModel(Device.getModeId());
        user.setBluetoothName(Device.getBluetoothName());
        TapeBleService.start(appContext, user);//蓝牙连接服务
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogger.i("QNBleApi-qnsdkX-2.11.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 围度尺断开连接
     * @param Device    需要断开连接的设备
     * @param callback  连接结果回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice Device, @NonNull QNResultCallback callback) {
        // Goes through the MAC overload, so unlike connectRulerDevice it requires an initialized
        // SDK.
        disconnectDevice(Device.getMac(), callback);
    }

    /**
     * 使用加密阻抗重新计算测量数据
     * @param user
     * @param impedance1
     * @param impedance2
     * @param key
     * @param resultCallback
     * @return
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int impedance1, int impedance2, String key, QNResultCallback resultCallback) {
        // The counterpart of generateScaleData when resistance is encrypted. The packed key
        // carries the reference record, both impedances are validated and decrypted against its
        // weight, and the results must match the record. Every path calls resultCallback; only
        // success returns data.
        if (!SdkConfig.isResistanceEncrypt()) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "未启用阻抗加密时不能使用此方法!");
            CheckStatus checkStatus = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        String decrypt_res = YLPacker.unpack(key);
        if (decrypt_res == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "hmac 不合法，无法进行解析");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        String model_id = "";
        double weight;
        Object measure_time;
        String mac = "";
        int resistance_50;
        int resistance_500;
        int heartRate = 0;
        int userScaleFlag = 0;
        int category = 0;

        try {
            JSONObject jsonObject = new JSONObject(decrypt_res);
            model_id = jsonObject.getString("model_id");
            weight = jsonObject.getDouble("weight");
            measure_time = jsonObject.get("measure_time");
            resistance_50 = jsonObject.getInt("resistance_50");
            resistance_500 = jsonObject.getInt("resistance_500");
            heartRate = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                userScaleFlag = jsonObject.getInt("user_scale_flag");
            }
            // A string time is parsed as yyyy-MM-dd HH:mm:ss; a number is taken as seconds and
            // multiplied by 1000, e.g. 1000 becomes 1,000,000 ms.
            Date time;
            if (measure_time instanceof String) {
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                time = sfd.parse((String) measure_time);
            } else {
                time = new Date(Long.valueOf(measure_time.toString()) * 1000);
            }
            if (TextUtils.isEmpty(model_id)) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "设备型号为空");
                CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            BleScaleData scaleData = new BleScaleData();
            // A zero from calcCalibrationPublicResistance for either impedance fails validation
            // before anything is decrypted.
            if (scaleData.calcCalibrationPublicResistance(weight, impedance1) == 0 ||
                    scaleData.calcCalibrationPublicResistance(weight, impedance2) == 0) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "校验失败");
                CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            double impedance_50 = scaleData.calcDecryptPublicResistance(weight, impedance1);
            double impedance_500 = scaleData.calcDecryptPublicResistance(weight, impedance2);
            // The decrypted values are doubles and must be within 0.5 of the record's ints: 500.4
            // against 500 passes, 500.6 fails.
            if (Math.abs(impedance_50 - resistance_50) > 0.5 || Math.abs(impedance_500 - resistance_500) > 0.5) {
                QNLogger.e("QNBleApi-qnsdkX-2.11.0", "阻抗不一致");
                CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            QNBleDevice qnBleDevice = new QNBleDevice();
            qnBleDevice = qnBleDevice.build(model_id, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);
            // The record's resistances are stored unchanged, without the conversion that
            // generateScaleData applies to its inputs.
            storeData.setInnerResistance50(resistance_50);
            storeData.setInnerResistance500(resistance_500);
            storeData.setHeartRate(heartRate);
            storeData.setScaleCategory(category);
            storeData.setMeasureTime(time);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setDevice(qnBleDevice);
            // OK is reported before generateScaleData runs, so the callback has already received
            // OK whatever that call returns.
            CheckStatus checkStatus = CheckStatus.OK;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return storeData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogger.e("QNBleApi-qnsdkX-2.11.0", "解析hmac出错");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
    }

    /**
     * Holds the context through a WeakReference. handleMessage only checks that reference, so the
     * handler serves for posted Runnables, which Handler runs directly without going through
     * handleMessage.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message message) {
            if (contextRef.get() == null) {
                return;
            }
        }
    }
}
