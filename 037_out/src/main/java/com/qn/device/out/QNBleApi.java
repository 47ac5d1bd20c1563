/*
 * Exposes the SDK's public entry point as a lazily created singleton. It validates an encoded
 * config file, then scans for, connects to and sends commands to several families of Bluetooth
 * scales, a kitchen scale and a tape ruler. Initialisation unpacks and parses the file and may
 * fetch a fresh copy over HTTP. It ends in checkPackageName, which sets the static sdkReady flag
 * that most public methods check first. Listener setters must run before the connect methods,
 * which refuse to start without the matching receiver. Connect methods store currentDevice and
 * currentUser, build a BleScale and BleUser, pick an algorithm and start the service chosen by
 * device type; later commands and disconnectByMac route by that stored device.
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
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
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
import com.yl.pack.YLPacker;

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
import java.util.List;
import java.util.Map;

import qn.sdk.core.receiver.BluetoothStateReceiver;
import qn.sdk.core.receiver.ConnectionReceiver;
import qn.sdk.core.receiver.DiscoveryReceiver;
import qn.sdk.core.receiver.RulerReceiver;
import qn.sdk.core.util.AlgorithmMatcher;
import qn.sdk.core.util.BaseAsyncTask;
import qn.sdk.core.util.CacheStore;
import qn.sdk.core.util.CoordinateUtils;
import qn.sdk.core.util.DateUtils;
import qn.sdk.core.util.FileDataParser;
import qn.sdk.core.util.FileUtils;
import qn.sdk.core.util.HttpClient;
import qn.sdk.core.util.LogUtils;
import qn.sdk.core.util.ScanResultChecker;
import qn.sdk.core.util.SdkStatus;
import qn.sdk.core.util.WeightConverter;
import qn.sdk.core.config.ConfigManager;
import qn.sdk.core.config.UnitConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE调用开发者需要调用的方法集合
 */
public class QNBleApi implements QNUnit {
    private static final String TAG = "QNBleApi-qnsdkX-2.18.1";
    /**
     * Scan id handed to BleScanService.startScan by startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Static and shared by all calls. setNotificationInfo reports this value as it stands, so its
     * result depends on the call that ran before it.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Written only by checkPackageName and verifyAppId. verifyAppId clears it before every check,
     * so a failed re-initialisation switches the SDK off until a later check passes.
     */
    static boolean sdkReady = false;
    /**
     * Application context, so the singleton does not hold an Activity; every receiver registration
     * and service start goes through it.
     */
    private final Context appContext;
    /**
     * Posts the delayed disconnect results. It is built with Handler's no-argument constructor, so
     * it is bound to the looper of the thread that first calls getInstance, and those runnables
     * run there.
     */
    private final ContextHandler mainHandler;
    /**
     * Allowed package names split from the parsed file. decodeFileData rebuilds it and verifyAppId
     * reads it; an empty list accepts any package.
     */
    private final List<String> packageNames = new ArrayList<>();
    /**
     * Per-appId store of the last successful server fetch time in milliseconds, read by
     * requestServerConfig for its 30 minute window.
     */
    private final CacheStore cacheStore;
    /**
     * Set by the path and URI initSdk overloads for InitTask to pick up on its background path,
     * and cleared in onPostExecute.
     */
    private QNResultCallback initCallback;
    /**
     * appId given to initSdk. decodeFileData compares it case-insensitively with the file's appId,
     * and verifyAppId compares it exactly with SdkStatus.appId. requestServerConfig uses it as the
     * request key and the cache key, and registerWiFiBleDevice sends it.
     */
    private String appId;
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * Kept as it was when setBleDeviceDiscoveryListener gets null. For that reason
     * startBleDeviceDiscovery also checks discoveryReceiver.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Device from the last accepted connect call or buildProtocolHandler. disconnectByMac,
     * stopBleDeviceDiscovery and the command methods near the end all route by it.
     */
    private QNBleDevice currentDevice;
    /**
     * Kitchen scale and ruler are tracked apart from currentDevice, so disconnectByMac can match
     * their MACs before it looks at the scale.
     */
    private QNBleKitchenDevice currentKitchenDevice;
    private QNBleRulerDevice currentRulerDevice;
    /**
     * User paired with currentDevice. The identify-weight, fat and baby commands refuse to act
     * while it is null.
     */
    private QNUser currentUser;
    private DiscoveryReceiver discoveryReceiver;
    private RulerReceiver rulerReceiver;
    /**
     * Created once by registerConnectionReceivers during initSdk. It also carries the Wi-Fi
     * settings that connectDeviceSetWiFi stores and connectDevice reads.
     */
    private ConnectionReceiver connectionReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Built as a pair by setDataListener. Every scale connect method and buildProtocolHandler
     * refuse to run while either is null.
     */
    private ScaleDataReceiver scaleDataReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private KitchenReceiver kitchenReceiver;
    private OtaReceiver otaReceiver;
    /**
     * Last Wi-Fi info built by connectWspDevice or connectUserScaleDevice; replaced by each such
     * call that carries a Wi-Fi config.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * MACs handed to RegisterTask. registerWiFiBleDevice answers OK at once for a MAC already
     * listed. The list itself is passed to each task.
     */
    private final List<String> registeringMacs = new ArrayList<>();

    /**
     * Reachable only through InstanceHolder. It stores a default QNConfig in ConfigManager, so a
     * config object exists there from construction on.
     */
    private QNBleApi(Context context) {
        this.appContext = context.getApplicationContext();
        mainHandler = new ContextHandler(context.getApplicationContext());
        cacheStore = CacheStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Every call passes a context, but only the first call builds the instance; contexts from
     * later calls are ignored.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.init(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void init(final Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Holds the context weakly. disconnectByMac uses this class through postDelayed, and queued
     * runnables run without going through handleMessage.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    /**
     * Runs initFromFile with connect=false. That flag marks the file as not being the local cached
     * copy, so decodeFileData may go on to ask the server.
     */
    private static class InitTask extends BaseAsyncTask<QNBleApi, String, Void> {
        public InitTask(QNBleApi api) {
            super(api);
        }

        @Override
        protected void onPreExecute(QNBleApi api) {
        }

        @Override
        protected Void doInBackground(QNBleApi api, String... params) {
            // With an empty path or no stored callback this only logs, and no callback receives a
            // result.
            if (!TextUtils.isEmpty(params[0]) && api.initCallback != null) {
                api.initFromFile(params[0], false, api.initCallback);
            } else {
                LogUtils.error("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi api, Void aVoid) {
            // Clears the callback once the background work is done, so the next initSdk has to
            // supply its own.
            api.initCallback = null;
        }
    }

    /*************************************
     * ############内部调用私有方法###############
     *************************************/

    /**
     * 注册连接状态广播接收器（ConnectionReceiver）与系统蓝牙状态接收器（BluetoothStateReceiver）
     */
    private void registerConnectionReceivers() {
        // Receivers are built and registered only when missing, so repeated calls keep the
        // existing ones. Every initSdk overload calls this.
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter connectionIntentFilter = new IntentFilter();
            connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            connectionIntentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, connectionIntentFilter);
        }


        // The system state receiver is registered on the Context and not on LocalBroadcastManager,
        // because ACTION_STATE_CHANGED is a system broadcast. setBleStateListener shares this
        // field and may already have created it.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter bluetoothIntentFilter = new IntentFilter();
            bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter);
        }
    }

    /**
     * Registers scaleDataReceiver for connection state and measurement broadcasts.
     * setDataListener, its only caller, assigns that receiver just before the call.
     */
    private void registerDataReceivers() {
        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataIntentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleDataReceiver, dataIntentFilter);
    }

    /**
     * Registers scaleEventReceiver for user management, serial number, reset and config result
     * broadcasts. It also listens for connection state, so both receivers hear connection changes.
     */
    private void registerScaleReceivers() {
        IntentFilter scaleIntentFilter = new IntentFilter();
        scaleIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        scaleIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, scaleIntentFilter);
    }

    /**
     * 参数文件初始化
     *
     * @param filePath   文件路径 string path
     * @param connect    为true时表示读取的是本地缓存的文件
     * @param initResult 回调
     */
    private void initFromFile(@NonNull String filePath, boolean connect, final QNResultCallback initResult) {
        // Reads the file, strips newlines and surrounding spaces and hands the text to
        // decodeFileData. Each failure here stores ERROR_FIRST_DATA_FILE_URI in currentStatus
        // before reporting it, so later calls that echo currentStatus see the failure.
        if (!FileUtils.fileExists(appContext, filePath)) {
            LogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            initResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        String fileData = FileUtils.readFile(appContext, filePath);
        //过滤换行符
        fileData = fileData.replaceAll("\\n", "");
        // Newlines are removed first. A file that holds only line breaks and spaces ends up empty
        // and is rejected below.
        fileData = fileData.trim();
        LogUtils.error(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + connect);
        if (fileData == null) {
            LogUtils.error(TAG, "initSdk--初始化文件地址错误");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            initResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (fileData.isEmpty()) {
            LogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            initResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // 发起解析
        decodeFileData(fileData, connect, initResult);
    }


    /**
     * Unpacks the text with YLPacker, parses it into FileData and validates it. A null parse
     * result gives ERROR_INIT_FILE; the checks then run in the order cached copy, appId, package
     * names, server type.
     */
    private void decodeFileData(String fileData, boolean connect, QNResultCallback initResult) {
        String decodeFileData = YLPacker.unpack(fileData);

        FileData fileObject = FileDataParser.parseFileData(decodeFileData);

        if (fileObject == null) {
            LogUtils.error(TAG, "decodeFileData--解析出来的数据异常：" + decodeFileData);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            initResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        LogUtils.debug(TAG, "decodeFileData--fileData：" + fileObject);
        boolean requestServer = false;

        // 本地缓存文件比当前数据旧或appId不一致时，直接校验包名
        if (connect && (SdkStatus.updateTimeStamp > fileObject.getUpdateTimeStamp() || !SdkStatus.appId.equals(fileObject.getAppId()))) {
            // A cached copy that is older than the loaded data, or that belongs to another appId,
            // is not adopted; the check runs on what SdkStatus already holds. For example,
            // SdkStatus.updateTimeStamp 200 against a cached file stamped 150 jumps straight here.
            checkPackageName(initResult);
            return;
        }
        // Case-insensitive, unlike the exact match verifyAppId later makes against
        // SdkStatus.appId.
        if (!appId.equalsIgnoreCase(fileObject.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // contains is a substring test on the raw comma-joined list. The test of each name for
        // equality comes later in verifyAppId.
        if (!TextUtils.isEmpty(fileObject.getPackageNameArray()) && !fileObject.getPackageNameArray().contains(appContext.getPackageName())) {
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
            initResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // From here on the parsed file is the SDK's current data, before any server check
        // finishes.
        SdkStatus.setFileData(fileObject);
        // serverType为0且不是本地缓存文件时联网校验
        if (fileObject.getServerType() == 0) {
            // A cached file never triggers a request. That is what stops requestServerConfig's own
            // initFromFile call with connect=true from recursing.
            if (!connect) {
                requestServer = true;
            }
        }

        // Cleared first so names from an earlier file do not survive. A file without names leaves
        // the list empty, which verifyAppId treats as any package allowed.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileObject.getPackageNameArray())) {
            this.packageNames.addAll(Arrays.asList(fileObject.getPackageNameArray().split(",")));
        }

        // On the online path the callback first gets the result of the local check. It can get a
        // second result once requestServerConfig finishes.
        if (requestServer) {
            LogUtils.info("decodeFileData--联网检查配置文件合法性");
            checkPackageName(initResult);
            requestServerConfig(appId, initResult);
        } else {
            checkPackageName(initResult);
            LogUtils.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 检测包名是否合法
     *
     * @param callback 原来的回调接口
     */
    private void checkPackageName(QNResultCallback callback) {
        // 校验有效性
        verifyAppId(appId);
        // verifyAppId leaves its verdict in currentStatus. OK installs a default ScanConfig and
        // marks the SDK ready; anything else keeps it off. A null callback only skips the report.
        if (currentStatus.equals(CheckStatus.OK)) {
            //初始化ScanConfigManager
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (callback != null) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            LogUtils.info(TAG, "包名校验成功");
        } else {
            sdkReady = false;
            if (callback != null) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            LogUtils.error(TAG, "包名校验失败：" + currentStatus.getMsg());
        }
    }

    /**
     * 联网请求配置文件
     *
     * @param appId    string appId
     * @param callback 回调
     */
    private void requestServerConfig(String appId, QNResultCallback callback) {
        // Milliseconds since the last successful fetch for this appId. 0 is used when nothing is
        // stored, so the first run always fetches.
        long duration = System.currentTimeMillis() - cacheStore.getLong(appId, 0L);

        // 30 minutes is 1,800,000 ms. A fetch 10 minutes ago gives 600,000, which is below the
        // limit, so the cached file is used without a request.
        if (duration < 1000 * 60 * 30) {
            // 小于30min，直接从本地加载数据
            initFromFile(FileUtils.getLocalDataPath(appContext), true, callback);
            return;
        }

        try {
            // The response is packed the same way as the config file. The raw packed text is what
            // gets written to disk below, and its unpacked JSON carries the code field.
            String url = HttpClient.get(appId);
            String result = YLPacker.unpack(url);

            LogUtils.debug(TAG, "请求结果:", result);

            JSONObject jsonObject = new JSONObject(result);
            String resultCode = jsonObject.getString("code");
            // Code 50000 ends with ERROR_INVALIDATE_APP_ID and no fallback. Code 20001 is thrown,
            // so it takes the same fallback as a network failure.
            if (resultCode.equalsIgnoreCase("50000")) {
                // 非法appId
                currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            } else if (resultCode.equalsIgnoreCase("20001")) {
                LogUtils.error(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The timestamp is stored before the write. A failed write therefore still starts a
            // new 30 minute window, during which whatever local copy exists is read.
            cacheStore.putLong(appId, System.currentTimeMillis());

            if (!FileUtils.writeFile(appContext, url)) {
                LogUtils.error(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            // 写完文件之后，初始化
            String filePath = FileUtils.getLocalDataPath(appContext);
            initFromFile(filePath, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "请求异常" + e.getLocalizedMessage());
            // With no cached file, the result rests on the data already loaded from the first
            // file. Otherwise the cached copy is validated again with connect=true.
            if (!FileUtils.hasLocalData(appContext)) {
                LogUtils.error(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e);
                checkPackageName(callback);
                return;
            }

            // 请求失败时读取本地数据进行初始化
            initFromFile(FileUtils.getLocalDataPath(appContext), true, callback);
        }
    }

    /**
     * 校验有效性
     */
    private void verifyAppId(String appIdParam) {
        // Clears readiness before judging, so after checkPackageName sdkReady is false whenever
        // currentStatus is not OK.
        sdkReady = false;

        boolean appIdValid;
        String appId = SdkStatus.appId;
        // Exact, case-sensitive comparison; a null argument fails.
        appIdValid = appIdParam != null && appIdParam.equals(appId);

        if (appIdValid) {
            // An empty list accepts any package. Otherwise the app's package must equal one entry
            // exactly: the list [a.b, c.d] accepts c.d but not c.d.e.
            if (packageNames.isEmpty()) {
                currentStatus = CheckStatus.OK;
            } else {
                boolean finded = false;
                String packageName = appContext.getPackageName();
                for (String pkg : packageNames) {
                    if (pkg.equals(packageName)) {
                        finded = true;
                        break;
                    }
                }
                if (!finded) {
                    currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                } else {
                    currentStatus = CheckStatus.OK;
                }
            }
        } else {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    private void sendEnhancedBroadcast(QNConfig config) {
        // Advertising is only attempted on API 21 and above. The configured unit is converted to
        // its broadcast form and advertised, and the start callbacks do nothing with the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.info(TAG, "发送增强广播");
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            advertiseManager.advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Counterpart of sendEnhancedBroadcast, called from stopBleDeviceDiscovery when the config
     * enables enhanced broadcast.
     */
    private void stopEnhancedBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            });
            advertiseManager.stop(appContext);
        }
    }

    /**
     * Returns false only after reporting the failure through the callback, so callers just return.
     * Checks run in this order: BLE support, adapter on, then location permission unless GPS
     * checks are off. Location services being off only logs.
     */
    private boolean checkBluetoothEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        // 如果没配置或者配置了检查GPS，则检查GPS
        boolean notCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
        }

        // Android 12 mode turns the GPS checks off whatever the config says. This matches the flag
        // that startBleDeviceDiscovery and connectDevice pass to the scan services.
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            notCheckGPS = true;
        }

        if (!notCheckGPS) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                currentStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                LogUtils.error(TAG, "checkBle--没有定位权限");
                return false;
            }

            if (!BleUtils.isLocationOpen(appContext)) {
                LogUtils.info(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }

        return true;
    }

    /**
     * Routes by MAC in a fixed order: kitchen scale, then ruler, then the scale in currentDevice.
     * Kitchen and ruler results arrive 200 ms later through mainHandler, after the field has been
     * cleared.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // 断开蓝牙厨房秤的连接
        if (currentKitchenDevice != null && mac.equals(currentKitchenDevice.getMac())) {
            LogUtils.info(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentKitchenDevice = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200);
            return;
        }

        // 判断是否是围度尺
        if (currentRulerDevice != null && mac.equals(currentRulerDevice.getMac())) {
            LogUtils.info(TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentRulerDevice = null;
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                }
            }, 200);
            return;
        }

        // Having no connected scale is not an error: the caller gets OK at once, with no delay.
        if (currentDevice == null) {
            LogUtils.error(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // A MAC that matches none of the three tracked devices ends here with
        // ERROR_ILLEGAL_ARGUMENT.
        if (!mac.equals(currentDevice.getMac())) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // The stop call is chosen by device type. 120 and not one-to-one stops the broadcast
        // service, 140 stops one of three services by family, and 160 stops the height service;
        // a one-to-one 140 or 160 device also stops the broadcast service connectDevice started
        // for it. Everything else stops all three general services.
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
            ScaleBleService.stop(appContext);
            ScaleBroadcastService.stop(appContext);
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        }
        LogUtils.info(TAG, "disconnectDevice方法调用");
        // currentDevice is cleared inside the delayed Runnable, so for 200 ms after this call it
        // still points at the old device. A device connected in the meantime is kept.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                currentStatus = CheckStatus.OK;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
        }, 200);
    }


    /*******************************************
     * #########对外方法开放调用#################
     * #########QNBleApi方法#################
     *********************************************/


    /**
     * 初始化SDK
     *
     * @param appId          String 类型，由开发者工作人员分配的appId
     * @param firstDataFile  String 类型，初始化文件路径
     * @param initSDKResult1 QNResultCallback回调，为null时直接返回
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback initSDKResult1) {
        // Without a callback nothing is reported or stored. The null checks run despite @NonNull
        // because that annotation is not enforced at run time.
        if (initSDKResult1 == null) {
            LogUtils.error(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.error(TAG, "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (firstDataFile == null) {
            LogUtils.error(TAG, "initSdk--firstDataFile为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // BLE support is checked before any state changes, so on an unsupported phone the earlier
        // appId stays in place.
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        // Only this overload copies the appId into BleScaleData.NOW_APP_ID.
        BleScaleData.NOW_APP_ID = appId;
        try {
            this.initCallback = initSDKResult1;
            // 异步读取初始化文件
            InitTask initTask = new InitTask(this);
            // Returns at once. The result arrives later from initFromFile, and sdkReady keeps its
            // earlier value until checkPackageName runs.
            initTask.execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "读取文件数据异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
        // Connection and Bluetooth state receivers are registered even when starting the task
        // threw, but not after the early returns above.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId         String 类型，由开发者工作人员分配的appId
     * @param uri           URI 类型，参数文件的地址
     * @param initSDKResult QNResultCallback回调，为null时直接返回
     */

    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback initSDKResult) {
        // Works like the path overload, except that it turns the URI into a path first and does
        // not set NOW_APP_ID.
        if (initSDKResult == null) {
            LogUtils.error(TAG, "initSdk--callback为null");
            return;
        }
        //检测appId是否为空
        if (appId == null) {
            LogUtils.error(TAG, "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initSDKResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        //检测uri是否为空
        if (uri == null) {
            LogUtils.error(TAG, "initSdk--uri为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initSDKResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initSDKResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // 之后进入到校验流程
        this.appId = appId;
        //检测uri是否符合规范
        try {
            // File(URI) throws IllegalArgumentException for a URI that is not an absolute file:
            // URI. That exception lands in the catch below as ERROR_ILLEGAL_ARGUMENT.
            String filePath = new File(uri).getAbsolutePath();
            this.initCallback = initSDKResult;
            InitTask initTask = new InitTask(this);
            initTask.execute(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "uri异常：" + e);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initSDKResult.onResult(currentStatus.getCode(), currentStatus.getMsg());

        }
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId          String 类型，由开发者工作人员分配的appId
     * @param fileData       String 类型，参数文件的数据
     * @param local          Boolean 类型，当前未使用
     * @param initSDKResult1 QNResultCallback回调，为null时直接返回
     */

    public void initSdk(String appId, String fileData, boolean local, QNResultCallback initSDKResult1) {
        // Unlike the other overloads this runs synchronously on the caller's thread. The callback
        // has its result before the method returns, and no server request or cache is involved.
        if (initSDKResult1 == null) {
            LogUtils.error(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            LogUtils.error(TAG, "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(fileData)) {
            LogUtils.error(TAG, "initSdk--fileContent为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // 之后进入到校验流程
        this.appId = appId;
        this.initCallback = initSDKResult1;
        // Same cleanup as initFromFile, then the same unpack, parse, appId and package checks as
        // decodeFileData, without the cached-file and server steps.
        fileData = fileData.replaceAll("\\n", "").trim();
        String dataFile = YLPacker.unpack(fileData);
        LogUtils.error(TAG, "decodeFileData：" + dataFile);
        FileData fileObject = FileDataParser.parseFileData(dataFile);
        if (fileObject == null) {
            LogUtils.error(TAG, "decodeFileData--解析出来的数据异常：" + dataFile);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!this.appId.equalsIgnoreCase(fileObject.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            LogUtils.error(TAG, "decodeFileData--APPID异常：" + fileObject.getAppId());
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileObject.getPackageNameArray()) && !fileObject.getPackageNameArray().contains(appContext.getPackageName())) {
            currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
            LogUtils.error(TAG, "decodeFileData--包名异常：");
            initSDKResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // Installs the parsed data without rebuilding packageNames. verifyAppId therefore checks
        // against the names left by any earlier file load, or an empty list that allows any
        // package.
        SdkStatus.setFileData(fileObject);
        // 校验包名
        checkPackageName(initSDKResult1);
        registerConnectionReceivers();
    }

    /************************蓝牙扫描管理*************************/

    /**
     * 开始搜索蓝牙设备
     *
     * @param callback 回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Checks run in order: callback, readiness, listener, Bluetooth environment. Each failure
        // reports and stops before any scan starts.
        if (callback == null) {
            LogUtils.error(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.error(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            currentStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            LogUtils.error(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        boolean notCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();

            // Enhanced advertising starts together with the scan; stopBleDeviceDiscovery stops it.
            if (config.isEnhanceBleBroadcast()) {
                // 增强广播
                sendEnhancedBroadcast(config);
            }
        }

        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            notCheckGPS = true;
        }

        // notCheckGPS tells the scan service whether to skip location checks. The receiver built
        // by setBleDeviceDiscoveryListener listens for the device-appear, start, stop and fail
        // actions.
        BleScanService.startScan(appContext, SCAN_ID, notCheckGPS);
        LogUtils.info(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }

    /**
     * 设置蓝牙设备搜索结果监听。
     *
     * @param discoveryListener if null，则停止扫描并取消监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        // Null stops and unregisters the current receiver but leaves discoveryListener set.
        // startBleDeviceDiscovery then reports a missing listener because the receiver is gone.
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                //注销接收者
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            LogUtils.info(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // 注销之前的监听
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        // The receiver gets mainHandler and the app context along with the listener.
        this.discoveryReceiver = new DiscoveryReceiver(discoveryListener, mainHandler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        LogUtils.info(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * 设置BleRulerListener
     */
    public void setBleRulerListener(QNBleRulerListener bleRulerListener) {
        // 传入null时清除监听并注销广播接收器
        if (bleRulerListener == null) {
            // Null detaches the listener before unregistering. A new listener reuses an existing
            // receiver instead of registering a second one.
            if (rulerReceiver != null) {
                rulerReceiver.setListener(null);
                rulerReceiver.unregister(appContext);
                rulerReceiver = null;
            }
            // 尚未注册时创建接收器并注册
        } else if (rulerReceiver == null) {
            rulerReceiver = new RulerReceiver();
            rulerReceiver.setListener(bleRulerListener);
            rulerReceiver.register(appContext);
        } else {
            rulerReceiver.setListener(bleRulerListener);
        }
    }

    /**
     * 停止搜索蓝牙设备
     *
     * @param callback 回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        LogUtils.info(TAG, "进入stopBleDeviceDiscovery");

        QNConfig config = ConfigManager.getInstance().getConfig();

        // Enhanced advertising stops first, so it also ends for the broadcast types that return
        // early below.
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }

        // For the broadcast types 120, 121, 123 and 124, the discovery receiver is not stopped.
        // The listener only gets onStopScan, and the callback reports OK.
        if (currentDevice != null && discoveryListener != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
            // 如果是广播秤，停止扫描之后，直接回调onStopScan
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult((currentStatus = CheckStatus.OK).getCode(), currentStatus.getMsg());
            }
            LogUtils.info(TAG, "是广播秤 return");
            return;
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stop();
            LogUtils.info(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        // A null callback is allowed here, unlike most methods; the scan still stops.
        if (callback == null) {
            LogUtils.info(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult((currentStatus = CheckStatus.OK).getCode(), currentStatus.getMsg());
        }
    }

    /**
     * 连接秤(普通秤)
     *
     * @param device        构建好的蓝牙设备model
     * @param user          设置的用户信息，为null时使用默认用户
     * @param callBackConst 连接结果回调，为null时直接返回
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callBackConst) {
        if (callBackConst == null) {
            LogUtils.info(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.error(TAG, "connectDevice还未初始化就调用了此方法");
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectDevice--" + currentStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.error(TAG, "connectDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // Without a user, a default one is built: a fixed id, height 170, male, born 30 years
        // before now, no shape or goal, everything else zero.
        QNUser localUser = user;
        if (localUser == null) {
            LogUtils.error(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser qnUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            localUser = qnUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            LogUtils.error(TAG, "构建用户:" + localUser);
        }

        // Both data receivers must exist, which means setDataListener ran first. Either one
        // missing gives ERROR_MISS_DATA_LISTENER.
        if (scaleDataReceiver == null) {
            LogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            LogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callBackConst)) {
            return;
        }

        // toBleUser returns null when the gender is not usable, which is reported as
        // ERROR_USER_GENDER. Device state is not touched before this check.
        BleUser bleUser = localUser.toBleUser(localUser, device.isUserScale());
        if (null == bleUser) {
            LogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // From here the device and user become current, even if a later check such as the
        // algorithm match or an unsupported 140 device then fails.
        currentDevice = device;
        currentUser = localUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(localUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(localUser);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();

        // With no config, unit 0 is converted.
        int unitType = UnitConverter.toInternalUnit((config == null) ? 0 : config.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        if (config != null) {
            // Height unit 0 maps to 1 and 1 maps to 2. Other values leave the shared scale
            // config's height unit unchanged.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();

        // 匹配算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(localUser.getUserShape(), localUser.getUserGoal());
        // The algorithm is chosen in order: -1 rejects the shape and goal pair; 0 or 10 falls back
        // to the device default; a valid selfhood overrides that; a device default of 1 forces 1.
        // For example, match 10, default 3 and no selfhood give 3; with default 1 the result is 1
        // whatever else applies.
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }

        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        if (localUser.isSelfhoodValid()) {
            algorithm = localUser.getSelfhood();
        }

        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        LogUtils.debug(TAG, "传入的用户信息 " + localUser);
        LogUtils.debug(TAG, "fmf: " + SdkStatus.fmf);
        LogUtils.debug(TAG, "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        LogUtils.debug(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        LogUtils.debug(TAG, "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        // Starting category: a 120 device that is not one-to-one gives 121 if dual broadcast, else
        // 120; one-to-one gives 124; Wi-Fi gives 130; anything else 100. The 140, 160 and final
        // branches below replace it with the decoder type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isDualBroadcast()) {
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


        // 连接秤，并根据类型，决定连接的scale
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            // Any 120 device and any one-to-one device of any type goes to the broadcast service,
            // so one-to-one 140 and 160 devices never reach their own branches here.
            boolean isNotCheckGPS = false;
            QNConfig qnConfig = ConfigManager.getInstance().getConfig();
            if (qnConfig != null) {
                isNotCheckGPS = qnConfig.isNotCheckGPS();
                if (qnConfig.isEnhanceBleBroadcast()) {
                    // 增强广播
                    sendEnhancedBroadcast(qnConfig);
                }

                // Sets duration 0 on the shared config object before the broadcast service starts.
                qnConfig.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                isNotCheckGPS = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, isNotCheckGPS);
            LogUtils.info(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            // 已设置WiFi配置时带上配网信息，ota地址与密钥取用户秤配置的默认值
            QNWiFiConfig wiFiConfig;
            if (connectionReceiver != null && (wiFiConfig = connectionReceiver.getWifiConfig()) != null) {
                QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                wspWiFIInfo.setWifiName(wiFiConfig.getSsid());
                wspWiFIInfo.setWifiPassword(wiFiConfig.getPwd());
                wspWiFIInfo.setServerUrl(wiFiConfig.getServeUrl());
                wspWiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                wspWiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                bleScale.setWspWiFIInfo(wspWiFIInfo);
            }
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The 140 branch converts the algorithm with the athlete type, and support for eight
            // electrodes then overrides it with 7.
            bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            //统一为游客模式
            bleUser.setVisitorMode(true);
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

            // 是否支持wsp测量八电极
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            // The family flags are tried in order VA, old WSP, new WSP. A 140 device matching none
            // gets ERROR_DEVICE_TYPE after it has already become current.
            if (device.isVaScale()) {
                bleScale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(localUser.isAdjustBodyAge());
                //当前秤是否支持动态的调整体脂秤的身体年龄算法
                bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                //当前秤是否支持宝宝称重模式
                bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                //当前秤是否支持蜂鸣器
                bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                LogUtils.info(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                LogUtils.info(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                LogUtils.info(TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                LogUtils.error(TAG, "connectDevice--连接不支持的设备!");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        } else if (device.isLefuScale()) {
            try {
                LogUtils.error(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                LogUtils.error(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Height scales use the decoder type as their category and start the height service.
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            LogUtils.info(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            bleScale.setScaleCategory(device.getDecoderDeviceType());
            // Decoder type 127 forces algorithm 7 on both the scale and the user.
            if (device.getDecoderDeviceType() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(appContext, bleScale, bleUser);
            LogUtils.info(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means the service has started, not that the link is up. Connection progress comes
        // later as broadcasts to the receivers.
        currentStatus = CheckStatus.OK;
        callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
        LogUtils.info(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接新wsp-wifi系列秤
     *
     * @param device        蓝牙model
     * @param config        wsp配置信息类
     * @param callBackConst 回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callBackConst) {

        // Connects a 140 device in the mode QNWspConfig sets: visitor, registration of a new user,
        // or an existing user slot, with optional Wi-Fi setup and OTA data. The guards follow
        // connectDevice, plus config and device type checks.
        if (callBackConst == null) {
            LogUtils.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.error(TAG, "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (config == null) {
            LogUtils.error(TAG, "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callBackConst.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }

        // isChange and isRegist together are rejected unless visitor mode is set; in visitor mode
        // neither flag is read below.
        if ((!config.isVisitor()) && config.isChange() && config.isRegist()) {
            LogUtils.error(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleDataReceiver == null) {
            LogUtils.error(TAG, "connectWspDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            LogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }


        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // OTA data requires setQNBleOTAListener to have run first.
        if (otaConfig != null) {
            if (otaReceiver == null) {
                LogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
                currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        if (!checkBluetoothEnvironment(callBackConst)) {
            return;
        }

        QNUser qnUser = config.getCurUser();

        BleUser bleUser;

        // 如果当前没有传入用户信息，则构建一个默认用户直接配网
        if (qnUser == null) {
            // Without a user, a bare BleUser is built for Wi-Fi setup only: not a visitor, no
            // sync, index and key -1, birthday now. The QNUser is derived from it so the code
            // below can read shape, goal and flags.
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.initFromBleUser(bleUser);
            LogUtils.info(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        if (bleUser == null) {
            LogUtils.error(TAG, "connectWspDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // ####### 解析配置属性
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        // Display flags are inverted from the user's: isIndicateDis false hides the indicator.
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        bleUser.setBleTransfer(config.isBleTransfer());

        // Coordinates are checked only for bow-capable scales. If one of them is missing this just
        // logs. Two valid ones are reformatted in place on the caller's config, and an invalid
        // pair stops with ERROR_ILLEGAL_ARGUMENT before anything becomes current.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();

            // 经纬度未同时设置时不处理
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                LogUtils.info(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else if (CoordinateUtils.isValidCoordinate(longitude) && CoordinateUtils.isValidCoordinate(latitude)) {
                config.setLongitude(CoordinateUtils.formatCoordinate(longitude));
                config.setLatitude(CoordinateUtils.formatCoordinate(latitude));
            } else {
                LogUtils.error(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        // As in connectDevice, device and user become current here, before the algorithm, secret,
        // index and Wi-Fi checks below; a failure in those leaves them current.
        currentDevice = device;
        currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();

        // No height-unit mapping here, unlike connectDevice.
        int unitType = UnitConverter.toInternalUnit((qnConfig == null) ? 0 : qnConfig.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // 匹配算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectWspDevice--匹配算法失败:" + currentStatus.getMsg());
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

        LogUtils.debug(TAG, "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkStatus.fmf);


        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        // ####### 解析配置属性
        bleScale.setSupportBow(device.isSupportBow());
        // One exact Bluetooth name turns on an extra scale flag.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        // Coordinates are passed on as the config holds them now, already reformatted above for a
        // valid pair.
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());

        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        //设置当前秤要支持读取设备信息
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());


        LogUtils.debug(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        LogUtils.debug(TAG, "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());

        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), algorithm));

        LogUtils.debug(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        // 是否支持wsp测量八电极
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }


        // #### 设置删除用户
        List<Integer> deleteIndexs = config.getDeleteUsers();
        // A non-empty deleteUsers list becomes VisitUser entries that carry only the index, and
        // these are stored in WspUserDeleteConfig.
        if (!deleteIndexs.isEmpty()) {
            List<VisitUser> visitDeleteUsers = new ArrayList<>();
            for (Integer index : deleteIndexs) {
                VisitUser visitDeleteUser = new VisitUser();
                visitDeleteUser.setUserIndex(index);
                visitDeleteUsers.add(visitDeleteUser);
            }

            // 设置删除的用户
            WspUserDeleteConfig.getInstance().setDeleteUser(visitDeleteUsers);
        }

        // Runs only when the config has a real user; the default user built above keeps index -1
        // and no sync. Visitor mode wins over the other flags.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // #### 注册新的用户
                bleUser.setUserIndex(-1);
                int secret = config.getCurUser().getSecret();
                // Registration needs a secret from 1 to 9999; 0 or 10000 fails with
                // ERROR_WSP_USER_SECRET.
                if (secret < 1 || secret > 9999) {
                    LogUtils.error(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callBackConst.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // An existing user needs slot 1 to 8. isChange then marks the user's info for
                // syncing.
                int index = config.getCurUser().getIndex();
                if (index < 1 || index > 8) {
                    LogUtils.error(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callBackConst.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // #### 是否需要配网
        if (config.getWifiConfig() != null) {
            // 此时认定为进行配网
            //WiFi名称不能为空
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                // Wi-Fi setup needs an SSID, a server URL or data URL, an OTA URL and a key of
                // exactly 16 characters; a 15-character key fails below.
                LogUtils.error(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }
            //dataUrl和serverUrl均为空时报错
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                LogUtils.error(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }

            //若serverUrl为空而dataUrl不为空则给予拷贝
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                // The data URL is written into the caller's Wi-Fi config object, so the change
                // stays on that object.
                LogUtils.info(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }

            //判断ota地址是否为空
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                LogUtils.error(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }

            //判断密钥是否为空，或者说是长度错误
            if (TextUtils.isEmpty(config.getEncryption())) {
                LogUtils.error(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (config.getEncryption().length() != 16) {
                LogUtils.error(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The built info is also kept in the wifiInfo field.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            LogUtils.debug(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            LogUtils.debug(TAG, "connectWspDevice-配网信息为空");
        }


        // There is no VA branch here. A device that is neither old nor new WSP gets
        // ERROR_DEVICE_TYPE after becoming current.
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            LogUtils.info(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(appContext, bleScale, bleUser);
            LogUtils.info(TAG, "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            LogUtils.error(TAG, "connectWspDevice--连接不支持的设备!");
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        currentStatus = CheckStatus.OK;
        callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
        LogUtils.info(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a 140 user-management scale, VA or WSP. It follows connectWspDevice's checks and
     * adds slot clearing from the user list, buzzer mode, a fat grade by area and a custom
     * measurement config. The first error logs keep the connectWspDevice prefix.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callBackConst) {

        if (callBackConst == null) {
            LogUtils.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.error(TAG, "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (config == null) {
            LogUtils.error(TAG, "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        //判断设备类型
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callBackConst.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        //非游客模式下不允许同时切换用户和注册用户
        if ((!config.isVisitor()) && config.isChange() && config.isRegist()) {
            LogUtils.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBackConst.onResult(status.getCode(), status.getMsg());
            return;
        }

        //数据监听器或事件监听器缺失时禁止开启连接
        if (scaleDataReceiver == null) {
            LogUtils.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            LogUtils.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null) {
            if (otaReceiver == null) {
                LogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }

        //检查蓝牙环境与权限
        if (!checkBluetoothEnvironment(callBackConst)) {
            return;
        }

        QNUser qnUser = config.getCurUser();
        BleUser bleUser;

        //未传入用户时构建默认用户直接配网
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.initFromBleUser(bleUser);
            LogUtils.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        if (bleUser == null) {
            LogUtils.error(TAG, "connectUserScaleDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        currentDevice = device;
        currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        QNConfig qnConfig = ConfigManager.getInstance().getConfig();

        int unitType = UnitConverter.toInternalUnit((qnConfig == null) ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // 匹配算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }

        //默认算法时使用设备的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }

        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        LogUtils.debug(TAG, "传入的用户信息 " + qnUser);
        LogUtils.debug(TAG, "fmf: " + SdkStatus.fmf);

        //开始组装连接需要的秤变量
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // ####### 解析配置属性
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }

        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());

        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        //设置当前秤要支持读取设备信息
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        LogUtils.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        LogUtils.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), algorithm));

        LogUtils.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        // 是否支持wsp测量八电极
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // #### 删除未在已注册列表中的用户坑位
        if (config.getUserlist() != null) {
            // Slots 1 to 8 missing from the user list are queued for deletion. Users at 2 and 5
            // delete 1, 3, 4, 6, 7 and 8, and an empty list deletes all eight.
            List<Integer> indexs = new ArrayList<>();
            for (QNUser user : config.getUserlist()) {
                indexs.add(user.getIndex());
                LogUtils.debug(TAG, "传入当前已注册用户坑位" + user.getIndex());
            }

            List<Integer> allIndexs = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            List<Integer> deleteIndexs = new ArrayList<>();
            for (Integer index : allIndexs) {
                if (!indexs.contains(index)) {
                    deleteIndexs.add(index);
                }
            }

            List<VisitUser> visitDeleteUsers = new ArrayList<>();
            for (Integer index : deleteIndexs) {
                VisitUser visitDeleteUser = new VisitUser();
                visitDeleteUser.setUserIndex(index);
                visitDeleteUsers.add(visitDeleteUser);
                LogUtils.debug(TAG, "传入当前需删除的用户坑位" + index);
            }

            // 设置删除的用户
            WspUserDeleteConfig.getInstance().setDeleteUser(visitDeleteUsers);
        }


        // An explicit deleteUsers list, when not empty, is passed to setDeleteUser after the slot
        // list above.
        List<Integer> deleteIndexs = config.getDeleteUsers();

        if (!deleteIndexs.isEmpty()) {
            List<VisitUser> visitDeleteUsers = new ArrayList<>();
            for (Integer index : deleteIndexs) {
                VisitUser visitDeleteUser = new VisitUser();
                visitDeleteUser.setUserIndex(index);
                visitDeleteUsers.add(visitDeleteUser);
            }
            // 设置删除的用户
            WspUserDeleteConfig.getInstance().setDeleteUser(visitDeleteUsers);
        }

        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // #### 注册新的用户
                bleUser.setUserIndex(-1);
                int secret = config.getCurUser().getSecret();
                // Same ranges as connectWspDevice, but reported as ERROR_USER_SECRET and
                // ERROR_USER_INDEX.
                if (secret < 1 || secret > 9999) {
                    LogUtils.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callBackConst.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                int index = config.getCurUser().getIndex();
                if (index < 1 || index > 8) {
                    LogUtils.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callBackConst.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // #### 是否需要配网
        if (config.getWifiConfig() != null) {
            // 此时认定为进行配网
            //WiFi名称不能为空
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                LogUtils.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }
            //判断服务地址是否为空
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                LogUtils.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }

            //判断ota地址是否为空
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                LogUtils.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }

            //判断密钥是否为空，或者说是长度错误
            if (TextUtils.isEmpty(config.getEncryption())) {
                LogUtils.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (config.getEncryption().length() != 16) {
                LogUtils.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callBackConst.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            LogUtils.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            LogUtils.info(TAG, "connectUserScaleDevice-配网信息为空");
        }


        // Resistance encryption follows the device here, as in connectDevice's 140 branch;
        // connectWspDevice does not set it.
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        //设置体脂秤的蜂鸣器模式
        if (device.isSupportBuzzer()) {
            LogUtils.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT leaves the buzzer untouched. CLOSE maps to DISABLE, OPEN to ENABLE, and any
            // other mode to NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                Buzzer buzzer = Buzzer.NO_SET;
                if (config.getBuzzerMode() == QNBuzzerMode.CLOSE) {
                    buzzer = Buzzer.DISABLE;
                } else if (config.getBuzzerMode() == QNBuzzerMode.OPEN) {
                    buzzer = Buzzer.ENABLE;
                }
                vaScaleConfig.setBuzzerSetting(buzzer);
                bleUser.setVaScaleConfig(vaScaleConfig);
            }
        }

        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

            //根据地区设置体脂等级
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                // Reached for every area except Asia, which gets fat grade 1 below.
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            //设置体年龄调整
            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            LogUtils.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // WSP scales get only the fat and durability settings; the baby option exists only in
            // the VA branch.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);
            if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                LogUtils.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                LogUtils.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                LogUtils.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        currentStatus = CheckStatus.OK;
        callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
        LogUtils.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 断开当前已经连接设备
     *
     * @param device   蓝牙model
     * @param callBack 回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callBack) {
        if (callBack == null) {
            LogUtils.error(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            LogUtils.error(TAG, "disconnectDevice--未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }


        if (device == null) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }

        // Routing is by MAC, so a device object other than the connected one still disconnects it
        // when the MACs are equal.
        disconnectByMac(device.getMac(), callBack);
    }

    /**
     * 断开当前设备
     *
     * @param macAddress 蓝牙设备mac地址
     * @param callBack   回调
     */
    public void disconnectDevice(@NonNull String macAddress, @NonNull QNResultCallback callBack) {
        if (callBack == null) {
            LogUtils.error(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(macAddress)) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(macAddress, callBack);
    }

    /**
     * 蓝牙连接状态监听
     *
     * @param bleConnEvent 连接状态监听器，为null时直接返回
     */

    public void setBleConnectionChangeListener(QNBleConnectionChangeListener bleConnEvent) {
        // Needs the SDK ready and the connectionReceiver made by initSdk. Without them, or with a
        // null listener, it only logs and nothing changes. The receiver is also given the current
        // device.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkReady) {
            LogUtils.error(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (bleConnEvent == null) {
            LogUtils.error(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }

        LogUtils.info(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(bleConnEvent);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 蓝牙状态监听
     *
     * @param bleSysEvent 蓝牙状态监听器，当为null时，则取消蓝牙状态监听
     */
    public void setBleStateListener(QNBleStateListener bleSysEvent) {
        // Unsupported hardware or a missing permission is reported straight to the listener as a
        // QNBLEState, and nothing is registered or removed.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.error(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (bleSysEvent != null) {
                bleSysEvent.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        if (!BleUtils.hasBlePermission(appContext)) {
            LogUtils.error(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (bleSysEvent != null) {
                bleSysEvent.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // Null unregisters the system receiver, including the one registerConnectionReceivers
        // created; a later initSdk creates it again.
        if (bleSysEvent == null) {
            LogUtils.error(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(bleSysEvent);

    }

    /**
     * 蓝牙数据返回监听
     *
     * @param dataEvent 数据返回监听器，当为null时，则取消返回监听注册
     */
    public void setDataListener(QNScaleDataListener dataEvent) {
        // Always tears down both receivers first. Null therefore removes them, and a new listener
        // never leaves an older registration behind.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
            scaleDataReceiver = null;
        }

        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }

        if (dataEvent == null) {
            LogUtils.info(TAG, "setDataListener--listener==null");
            return;
        }

        LogUtils.info(TAG, "setDataListener--设置蓝牙数据监听");
        // The receivers start with whatever device and user are current; the connect methods
        // update them later through setDevice and setUser.
        scaleDataReceiver = new ScaleDataReceiver(currentDevice, currentUser, dataEvent);
        registerDataReceivers();

        LogUtils.info(TAG, "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, dataEvent);
        registerScaleReceivers();
    }

    /**
     * 设置厨房秤数据监听
     *
     * @param listener 监听器
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Null unregisters the receiver. A new listener replaces it, listening for kitchen data
        // plus connection state and errors. connectBleKitchenDevice needs this receiver.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.error(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            LogUtils.info(TAG, "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }

        LogUtils.info(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);
        IntentFilter receiver = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        receiver.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        receiver.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, receiver);
    }

    /**
     * 设置蓝牙设备OTA升级监听器
     *
     * @param listener 监听器
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // Besides the OTA start, upgrading, completed, failed and progress actions, the receiver
        // also listens for the general BLE error action.
        if (!BleUtils.isSupportBLE(appContext)) {
            LogUtils.error(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            LogUtils.info(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }

        LogUtils.info(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(listener);
        IntentFilter receiver = new IntentFilter("action_ota_start");
        receiver.addAction("action_ota_upgrading");
        receiver.addAction("action_ota_completed");
        receiver.addAction("action_ota_failed");
        receiver.addAction("action_ota_progress");
        receiver.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, receiver);
    }

    /**
     * 获取配置
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // Returns a fresh QNConfig when ConfigManager has none; that fresh object is not handed to
        // ConfigManager here.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 将重量转换为目标单位的字符串
     *
     * @param data       原始数值，注意是kg的数值
     * @param targetUnit 目标单位参见QNConfig
     * @return 处理完成的字符串
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double data, int targetUnit) {
        // Both converters first map the public unit to the internal one; the input is always in
        // kilograms.
        return WeightConverter.formatWeight(data, UnitConverter.toInternalUnit(targetUnit));
    }

    /**
     * 将重量转换为目标单位的数值
     *
     * @param data       原始数值，注意是kg的数值
     * @param targetUnit 目标单位参见QNConfig
     * @return double
     */
    public double convertWeight(double data, int targetUnit) {
        return WeightConverter.convert(data, UnitConverter.toInternalUnit(targetUnit));
    }

    /**
     * 构建QNUser
     *
     * @param userId   用户id
     * @param height   身高
     * @param gender   性别
     * @param birthday 出生日期
     * @param callBack 将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callBack) {
        // The shorter overloads fill in defaults: athlete mode 0, no shape or goal, clothes weight
        // 0, index and secret 0, no indicate config.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0f, 0, 0, callBack);
    }

    /**
     * 构建QNUser
     *
     * @param userId   用户id
     * @param height   身高
     * @param gender   性别
     * @param birthday 出生日期
     * @param model    是否是运动员模式
     * @param callBack 将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int model, @NonNull QNResultCallback callBack) {
        return buildUser(userId, height, gender, birthday, model, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0f, 0, 0, callBack);
    }

    /**
     * 构建QNUser
     *
     * @param userId    用户id
     * @param height    身高
     * @param gender    性别
     * @param birthday  出生日期
     * @param userShape 身材类型
     * @param userGoal  用户目标类型
     * @param callBack  将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callBack) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0.0f, 0, 0, callBack);
    }

    /**
     * 构建QNUser
     *
     * @param userId    用户id
     * @param height    身高
     * @param gender    性别
     * @param birthday  出生日期
     * @param model     是否是运动员模式
     * @param userShape 身材类型
     * @param userGoal  用户目标类型
     * @param callBack  将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int model, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callBack) {
        return buildUser(userId, height, gender, birthday, model, userShape, userGoal, 0.0f, 0, 0, callBack);
    }

    /**
     * 构建QNUser
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别
     * @param birthday      出生日期
     * @param model         是否是运动员模式
     * @param userShape     身材类型
     * @param userGoal      用户目标类型
     * @param clothesWeight 衣服重量，KG
     * @param callBack      将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int model, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callBack) {
        return buildUser(userId, height, gender, birthday, model, userShape, userGoal, clothesWeight, 0, 0, callBack);
    }

    /**
     * 构建QNUser
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别
     * @param birthday      出生日期
     * @param model         是否是运动员模式
     * @param userShape     身材类型
     * @param userGoal      用户目标类型
     * @param clothesWeight 衣服重量，KG
     * @param index         Wsp秤用户坑位
     * @param secret        Wsp秤中随机密钥
     * @param callBack      将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int model, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callBack) {
        return buildUser(userId, height, gender, birthday, model, userShape, userGoal, clothesWeight, index, secret, null, callBack);
    }


    /**
     * 构建QNUser
     *
     * @param userId        用户id
     * @param height        身高
     * @param gender        性别
     * @param birthday      出生日期
     * @param model         是否是运动员模式
     * @param userShape     身材类型
     * @param userGoal      用户目标类型
     * @param clothesWeight 衣服重量，KG
     * @param index         Wsp秤用户坑位
     * @param secret        Wsp秤中随机密钥
     * @param config        指标显示配置
     * @param callBack      将检测结果的校验结果，以回调的形式返回
     * @return 如果有效，返回一个有效的QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int model, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback callBack) {
        // Checks run in order: callback, readiness, shape, goal, gender (exactly male or female,
        // case-sensitive), user id, birthday, athlete mode 0 or 1, shape and goal match, then
        // non-negative clothes weight, index and secret. Each failure returns null.
        if (callBack == null) {
            LogUtils.error(TAG, "buildUser--callback==null");
            return null;
        }

        if (!sdkReady) {
            LogUtils.error(TAG, "buildUser--还未初始化SDK就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        //对传入Shape进行判空处理
        if (userShape == null) {
            LogUtils.error(TAG, "buildUser--userShape==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        //对传入Goal进行判空处理
        if (userGoal == null) {
            LogUtils.error(TAG, "buildUser--userGoal==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // 校验性别合法性
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            LogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // 校验userId合法性
        if (userId == null) {
            LogUtils.error(TAG, "buildUser--userId==null");
            currentStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // 校验生日是否合法
        if (birthday == null) {
            LogUtils.error(TAG, "buildUser--birthDay==null");
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // A negative result from compareWithNow rejects the birthday.
        if (DateUtils.compareWithNow(birthday) < 0) {
            LogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthday));
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        } else if (model != 0 && model != 1) {
            LogUtils.error(TAG, "buildUser--模式设置参数异常");
            currentStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        } else if (AlgorithmMatcher.matchAlgorithm(userShape, userGoal) == -1) {
            LogUtils.error(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        } else if (clothesWeight < 0) {
            LogUtils.error(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        } else if (index < 0) {
            LogUtils.error(TAG, "buildUser--index:" + index);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        } else if (secret < 0) {
            LogUtils.error(TAG, "buildUser--secret:" + secret);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callBack.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // OK is reported without updating currentStatus.
        QNUser qnUser = new QNUser().build(userId, height, gender, birthday, model, userShape, userGoal, clothesWeight, index, secret, config);
        CheckStatus status = CheckStatus.OK;
        callBack.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 构建QNBleDevice设备
     *
     * @param device          待解析的device
     * @param rssi            当前device的rssi
     * @param scanRecord      当前device的scanRecord
     * @param buildBleResult1 解析结果回调
     * @return QNBleDevice 设备model
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback buildBleResult1) {
        if (buildBleResult1 == null) {
            LogUtils.error(TAG, "buildDevice--callback==null");
            return null;
        }

        if (!sdkReady) {
            LogUtils.error(TAG, "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            buildBleResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (device == null || scanRecord == null) {
            LogUtils.error(TAG, "buildDevice--参数为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            buildBleResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // A successful build does not call the callback; only failures are reported.
        QNBleDevice bleDevice = new QNBleDevice().buildFromScan(device, rssi, scanRecord);
        if (bleDevice == null) {
            LogUtils.error(TAG, "buildDevice--广播数据异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            buildBleResult1.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        return bleDevice;
    }

    /**
     * 根据型号和mac构建设备
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String model, String macAddress) {
        return new QNBleDevice().buildFromModel(model, macAddress);
    }
    /**
     * 构建QNBleBroadcastDevice设备
     *
     * @param device     待解析的device
     * @param rssi       当前device的rssi
     * @param scanRecord 当前device的scanRecord
     * @param callback   回调
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Parses the raw advertisement into a ScanResult, requires a valid SDK scale, and accepts
        // only types 120 and 121.
        if (!sdkReady) {
            LogUtils.error(TAG, "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        ScanRecord mScanRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, mScanRecord, rssi);
        // The type is read before the validity check but used only after it.
        int scale = ScaleBleUtils.checkScaleType(result);

        if (!ScaleBleUtils.isQNScale(result) || !ScanResultChecker.isValid(result)) {
            LogUtils.error(TAG, "buildBroadcastDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (scale == 121 || scale == 120) {
            QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
            broadcastDevice.buildData(appContext, result);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return broadcastDevice;
        }

        LogUtils.error(TAG, "buildBroadcastDevice--不是广播秤");
        currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return null;
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        // Types 123 and 101 both yield a kitchen device; the flag passed to buildData is true only
        // for 101.
        ScanRecord mScanRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, mScanRecord, rssi);
        int type = ScaleBleUtils.checkScaleType(result);

        if (!ScaleBleUtils.isQNScale(result) || !ScanResultChecker.isValid(result)) {
            LogUtils.error(TAG, "buildKitchenDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (type == 123) {
            QNBleKitchenDevice broadcastDevice = new QNBleKitchenDevice();
            broadcastDevice.buildData(result, false);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return broadcastDevice;
        } else if (type == 101) {
            QNBleKitchenDevice broadcastDevice = new QNBleKitchenDevice();
            broadcastDevice.buildData(result, true);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return broadcastDevice;
        }
        LogUtils.error(TAG, "buildKitchenDevice--不是厨房秤");
        currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return null;
    }

    /**
     * wifi秤注册
     *
     * @param device   注册设备
     * @param callback 回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Only type 100 devices with Wi-Fi support are registered. Type 140 is rejected first with
        // its own log line.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }

        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
            return;
        }

        // A MAC that is already being registered returns OK at once, without a second request.
        if (registeringMacs.size() > 0 && registeringMacs.contains(device.getMac())) {
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        try {
            RegisterTask registerTask = new RegisterTask(this, callback, registeringMacs);
            // Starts with appId, MAC and model id; the task also receives the callback and
            // registeringMacs.
            registerTask.execute(appId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "registerWiFiBleDevice--注册请求异常：" + e);
            currentStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
    }

    /**
     * 开启蓝牙连接，连接所设置wifi到wifi秤
     *
     * @param device 设备model
     * @param user   设置用户信息
     * @param config wifi信息
     * @param result 回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback result) {
        // A type 140 device for which checkServerVail returns true is rejected with
        // ERROR_WIFI_PARAMS.
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            result.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            result.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }

        if (!config.checkPWDVail() || !config.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            result.onResult(status.getCode(), status.getMsg());
            LogUtils.error(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        if (connectionReceiver == null) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            result.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The Wi-Fi config is stored on the connection receiver, where connectDevice's 140 branch
        // reads it to build WSPWiFIInfo. connectDevice then runs all of its own checks.
        connectionReceiver.setWifiConfig(config);
        connectDevice(device, user, result);
    }

    /**
     * 蓝牙有关日志事件
     *
     * @param listener 监听回调
     */
    public void setLogListener(QNLogListener listener) {
        // A null listener still installs a forwarder, which drops every log.
        QNExternalLogManager.getInstance().setQnExternalLogListener(log -> {
            if (listener != null) {
                listener.onLog(log);
            }
        });
    }

    /**
     * 构建协议处理器
     *
     * @param device        解析的广播数据
     * @param user          用户信息
     * @param delegate      协议事件委托
     * @param callbackConst 结果回调
     * @return 协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callbackConst) {
        // Builds a handler for raw protocol work instead of starting a connection service. It runs
        // the same guards as connectDevice, makes device and user current, updates units, picks an
        // algorithm and packs scale, user, device and delegate into QNBleProtocolHandler.
        String content = "buildProtocolHandler---------------";
        LogUtils.info(TAG, content);
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.error(TAG, "buildProtocolHandler--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (user == null) {
            LogUtils.error(TAG, "buildProtocolHandler--user==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            LogUtils.error(TAG, "buildProtocolHandler--delegate==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (scaleDataReceiver == null) {
            LogUtils.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (scaleEventReceiver == null) {
            LogUtils.error(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (null == bleUser) {
            LogUtils.error(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        currentDevice = device;
        currentUser = user;
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();

        int unitType = UnitConverter.toInternalUnit((config == null) ? 0 : config.getUnit());

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        // 匹配算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "buildProtocolHandler--匹配算法失败:" + currentStatus.getMsg());
            return null;
        }

        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        // There is no device-default-1 override and no algorithm conversion here, unlike
        // connectDevice; the category is the decoder type directly.
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setScaleCategory(device.getDecoderDeviceType());
        scale.setModelId(device.getModeId());
        currentStatus = CheckStatus.OK;
        callbackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
        return new QNBleProtocolHandler(scale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置通知标题和文本消息
     *
     * @param title    string，标题。
     * @param content  string, 文本内容。
     * @param callback 回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.error(TAG, "setNotificationInfo--callback==null");
            return;
        }

        if (!sdkReady) {
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "setNotificationInfo--" + currentStatus.getMsg());
            return;
        }

        // Title and text are stored on the singleton; the only requirement is that the SDK is
        // ready.
        this.notificationTitle = title;
        this.notificationContent = content;
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }

    /**
     * 体质推算
     *
     * @param user        用户信息
     * @param areaType    地区
     * @param weight      体重
     * @param measureTime 测量时间
     * @return 数据
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date measureTime) {

        if (!SdkStatus.isPhysiqueSupported()) {
            LogUtils.error(TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            LogUtils.error(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        // Asia passes 8 as this fat grade value; every other area passes 1.
        int fatGrade1Yellow = 1;

        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            fatGrade1Yellow = 8;
        }

        // Height, age, gender and athlete type come from the converted BleUser, and the result
        // goes through convertDataWithPhysiqueCalculation.
        scaleData.initWithSecAthlete(fatGrade1Yellow,
                bleUser.getHeight(),
                bleUser.calcAge(),
                bleUser.getGender(),
                bleUser.getAthleteType(),
                BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
    }

    /**
     * 未启用阻抗加密时，根据服务端返回的加密数据生成 QNScaleData
     *
     * @param user            用户信息
     * @param modelId         modelId
     * @param weight          体重
     * @param resistance50    50阻抗
     * @param resistance500   500阻抗
     * @param heartRate       心率
     * @param decodeDataByKey 服务端返回的加密数据
     * @param measureTime     测量时间
     * @return 对应的数据
     */
    public QNScaleData generateScaleData(@NonNull QNUser user,
                                         String modelId,
                                         double weight,
                                         int resistance50,
                                         int resistance500,
                                         int heartRate,
                                         String decodeDataByKey,
                                         Date measureTime) {

        // Checks the unpacked server JSON against the caller's measurement. If everything matches,
        // it builds scale data from the caller's values; every mismatch returns null with only a
        // log.
        if (SdkStatus.isResistanceEncrypted()) {
            LogUtils.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }

        QNScaleStoreData storeData = new QNScaleStoreData();

        // A null unpack result means the string cannot be read; there is no callback here to
        // report it to.
        String decodeFileData = YLPacker.unpack(decodeDataByKey);
        if (decodeFileData == null) {
            LogUtils.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(decodeFileData);

            // 模型ID
            String modeID = jsonObject.getString("model_id");
            // 体重
            Double hWeight = jsonObject.getDouble("weight");
            // 时间戳
            Object hMeasureTime = jsonObject.get("measure_time");
            // 50阻抗
            int hResistance50 = jsonObject.getInt("resistance_50");
            // 500阻抗
            int hResistance500 = jsonObject.getInt("resistance_500");
            // 心率
            int hHeartRate = jsonObject.optInt("heart_rate");
            // mac地址
            String mac = "";
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }

            int category = 0;

            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }

            int userScaleFlag = 0;
            if (jsonObject.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }

            // 判断体重是否一致
            if (Math.abs(hWeight - weight) > 0.5) {
                // Reached when the weights differ by more than 0.5: 60.4 against 60.0 passes, 60.6
                // fails.
                LogUtils.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // 判断上传时间是否一致
            String time = "";
            // A string timestamp is compared with measureTime formatted as yyyy-MM-dd HH:mm:ss in
            // the device's time zone. Any other type is compared with whole seconds: 12,345,678 ms
            // gives 12345.
            if (hMeasureTime instanceof String) {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
            } else {
                time = String.valueOf(measureTime.getTime() / 1000);
            }

            // The comparison is on text, so a JSON number matches only if it prints without a
            // fraction: 12345 matches, 12345.0 does not.
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(time)) {
                LogUtils.error(TAG, "上传时间不一致,measureTime=" + time + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            // 判断模式ID是否一致
            if (TextUtils.isEmpty(modeID) || !modeID.equals(modelId)) {
                LogUtils.error(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + modeID + "modeId： " + modelId);
                return null;
            }
            // 判断心率是否一致
            if (hHeartRate != heartRate) {
                // A missing heart_rate reads as 0 through optInt, so the caller must then pass 0.
                LogUtils.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // 阻抗校验
            if (Math.abs(resistance50 - hResistance50) > 0.5 || Math.abs(resistance500 - hResistance500) > 0.5) {
                // Both resistances are ints, so the 0.5 limit means they must be equal.
                LogUtils.error(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                LogUtils.error(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }

            // The device is rebuilt from the caller's modelId and the JSON MAC, which is empty
            // when absent.
            QNBleDevice device = new QNBleDevice().buildFromModel(modelId, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);

            // The stored values are derived as 3·r500 − 1.5·r50 and 1.5·r50 − r500, rounded half
            // up. For r50 401 and r500 300 this gives 298.5 → 299 and 301.5 → 302.
            int val =
                    new BigDecimal(String.valueOf(resistance500 * 3 - resistance50 * 1.5)).setScale(0, RoundingMode.HALF_UP).intValue();
            storeData.setInnerResistance50(val);

            int val1 =
                    new BigDecimal(String.valueOf(resistance50 * 1.5 - resistance500)).setScale(0, RoundingMode.HALF_UP).intValue();
            storeData.setInnerResistance500(val1);

            storeData.setHeartRate(heartRate);
            storeData.setCategory(category);
            storeData.setMeasureTime(measureTime);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setDevice(device);
            return storeData.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.error(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
        }

        return null;
    }

    /**
     * 获取当前蓝牙状态
     *
     * @return 当前蓝牙状态
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns QNBLEState ordinals, so the numbers follow the enum's declaration order. Any
        // exception while reading the adapter gives Unknown.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        try {
            boolean isEnable = BleUtils.getBluetoothAdapter(appContext).isEnabled();
            if (isEnable) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception exception) {
            // ignore
        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param device   蓝牙厨房秤model
     * @param callback 回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.error(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.error(TAG, "connectBleKitchenDevice");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectBleKitchenDevice--" + currentStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.error(TAG, "connectBleKitchenDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }


        if (kitchenReceiver == null) {
            LogUtils.error(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            return;
        }
        // Kitchen connections are tracked apart from currentDevice, so a scale can stay current at
        // the same time. disconnectByMac checks this field first.
        currentKitchenDevice = device;

        kitchenReceiver.setDevice(device);

        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        LogUtils.info(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 蓝牙厨房秤设置
     *
     * @param config 厨房秤设置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * 蓝牙恢复出厂设置是否执行
     *
     * @param resetCallback 恢复结果
     */
    public void restoreFactorySettingsCallback(QNResultCallback resetCallback) {
        // Only the old WSP service is asked to reset; a false return is reported as
        // ERROR_DEVICE_TYPE.
        boolean isSuccess = ScaleWspBleService.reset(appContext);
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            resetCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resetCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * va切换用户
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback switchResult) {

        //判断当前的状态是否可以切换用户
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            switchResult.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Needs a current device. The algorithm is chosen as in connectDevice and converted,
        // eight-electrode scales then force 7, and the VA service does the switch. currentUser is
        // not updated.
        BleUser bleUser = user.toBleUser(user, currentDevice.isUserScale());
        if (bleUser == null) {
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            switchResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // 匹配算法
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            switchResult.onResult(currentStatus.getCode(), currentStatus.getMsg());
            LogUtils.error(TAG, "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }

        //默认算法时使用设备的算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }

        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }

        if (currentDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }

        LogUtils.debug(TAG, "切换到用户 " + user);
        LogUtils.debug(TAG, "fmf: " + SdkStatus.fmf);

        LogUtils.debug(TAG, "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        LogUtils.debug(TAG, "switchUserScaleUser--DecoderDeviceType:" + currentDevice.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), algorithm));
        LogUtils.debug(TAG, "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleUser)) {
            CheckStatus status = CheckStatus.OK;
            switchResult.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            switchResult.onResult(status.getCode(), status.getMsg());
        }
    }


    /**
     * va多人用户删除
     *
     * @param userIndexList 要删除的用户index进行设置
     * @param deleteResult  删除回调
     */
    public void deleteScaleUsers(List<Integer> userIndexList, QNResultCallback deleteResult) {
        // Routes by decoder type: 128, 129, 134 and 143 go to the VA service, 131 to old WSP, 132
        // to new WSP. Any other type, or no device, gives ERROR_DEVICE_TYPE.
        boolean isSent = false;
        if (currentDevice != null) {
            int typeInApp = currentDevice.getDecoderDeviceType();
            switch (typeInApp) {
                case 128:
                case 129:
                case 134:
                case 143:
                    //发送删除用户指令
                    isSent = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndexList);
                    break;
                case 131:
                    //发送删除用户指令
                    isSent = ScaleWspBleService.deleteUser(appContext, userIndexList);
                    break;
                case 132:
                    //发送删除用户指令
                    isSent = ScaleNewWspService.deleteUser(appContext, userIndexList);
                    break;
                default:
                    break;
            }
        }
        if (isSent) {
            CheckStatus status = CheckStatus.OK;
            deleteResult.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            deleteResult.onResult(status.getCode(), status.getMsg());
        }
    }


    /**
     * 设置体脂秤当前称重重量预识别（体脂秤要当前开机状态）
     *
     * @param weight         称重重量
     * @param updateCallBack 结果回调
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback updateCallBack) {

        // Needs both a current user and a current device. The request goes to the VA, old WSP or
        // new WSP service in that order, and any other family reports ERROR_DEVICE_TYPE.
        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            updateCallBack.onResult(status.getCode(), status.getMsg());
            return;
        }

        boolean isSuccess = false;
        if (currentDevice.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(appContext).identifyWeight(weight);
        } else if (currentDevice.isOldWspScale()) {
            isSuccess = ScaleWspBleService.identifyWeight(appContext, weight);
        } else if (currentDevice.isNewWspScale()) {
            isSuccess = ScaleNewWspService.identifyWeight(appContext, weight);
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            updateCallBack.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            updateCallBack.onResult(status.getCode(), status.getMsg());
        }
    }


    /**
     * 设置体脂测量开关（体脂秤要当前开机状态）
     *
     * @param fatOpen        体脂测量开关
     * @param closeFatOption 关闭体脂测量选项
     * @param fatOpenCallBck 结果回调
     */
    public void setFatMeasurementSwitch(boolean fatOpen, boolean closeFatOption, QNResultCallback fatOpenCallBck) {

        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            fatOpenCallBck.onResult(status.getCode(), status.getMsg());
            return;
        }

        // New WSP scales get no fat switch. A scale that is neither VA nor WSP uses the plain
        // service only when it is the normal pregnant kind.
        boolean isSuccess = false;
        if (currentDevice.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(fatOpen, closeFatOption);
        } else if (currentDevice.isOldWspScale()) {
            isSuccess = ScaleWspBleService.setFatMeasurementSwitch(appContext, fatOpen, closeFatOption);
        } else if (!currentDevice.isNewWspScale() && currentDevice.isNormalPregnantScale()) {
            // 孕妇秤普通指令
            isSuccess = ScaleBleService.setMeasureFatMode(appContext, fatOpen);
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            fatOpenCallBck.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            fatOpenCallBck.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置体脂秤宝宝携带模式开关（体脂秤要当前开机状态）
     *
     * @param open            是否开启宝宝携带模式
     * @param babyOpenCallBck 结果回调
     */
    public void setBabyCarryingModelSwitch(boolean open, QNResultCallback babyOpenCallBck) {

        if (currentUser == null || currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            babyOpenCallBck.onResult(status.getCode(), status.getMsg());
            return;
        }

        boolean isSuccess = false;
        // Only VA scales take this command; all others report ERROR_DEVICE_TYPE.
        if (currentDevice.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(appContext).setBabyCarryingModelSwitch(open);
        }

        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            babyOpenCallBck.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            babyOpenCallBck.onResult(status.getCode(), status.getMsg());
        }
    }


    /**
     * 设置是否忽略广播过滤
     *
     * @param ignoreAdvertise 是否忽略
     */
    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }

    /**
     * 读取支持的蓝牙设备信息
     *
     * @param resultCallback 回调状态
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback resultCallback) {
        // The map holds update_time_stamp plus one entry per model, from internal to public name;
        // for a repeated internal model the last one wins.
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.error(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            resultCallback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        Map<String, String> map = new HashMap<>();
        map.put("update_time_stamp", String.valueOf(SdkStatus.updateTimeStamp));
        for (int i = 0; i < SdkStatus.models.size(); i++) {
            FileData.ModelsBean modelsBean = (FileData.ModelsBean) SdkStatus.models.get(i);
            map.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return map;
    }

    /****************围度尺模块******************/

    /**
     * 连接蓝牙设备,目前用于连接围度尺
     *
     * @param device        蓝牙设备基类
     * @param callBackConst 回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callBackConst) {
        // Needs setBleRulerListener first. The TapeUser gets an empty user id together with the
        // device's MAC, model and name.
        if (rulerReceiver == null) {
            LogUtils.error(TAG, "connectRulerDevice--BleRulerListener==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The ruler becomes current before its service starts; disconnectByMac matches it by MAC.
        currentRulerDevice = device;
        rulerReceiver.setDevice(device);

        TapeUser user = new TapeUser();
        user.setUserId("");
        user.setMac(device.getMac());
        user.setInternalModel(device.getModeId());
        user.setBluetoothName(device.getBluetoothName());

        TapeBleService.start(appContext, user);
        currentStatus = CheckStatus.OK;
        callBackConst.onResult(currentStatus.getCode(), currentStatus.getMsg());
        LogUtils.info(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开连接
     *
     * @param bleRulerDevice 蓝牙设备
     * @param callBack       回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice bleRulerDevice, @NonNull QNResultCallback callBack) {
        // Goes through the string disconnect, so it also needs the SDK ready and reaches the ruler
        // branch in disconnectByMac.
        disconnectDevice(bleRulerDevice.getMac(), callBack);
    }


    /**
     * 启用阻抗加密时，根据加密数据校验并重新计算秤数据
     *
     * @param user            用户信息
     * @param res50           50阻抗
     * @param res500          500阻抗
     * @param decodeDataByKey 加密字符串
     * @param callBack        回调
     * @return 对应的数据
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int res50, int res500, final String decodeDataByKey, QNResultCallback callBack) {
        // Works only with resistance encryption on. The caller's res50 and res500 are decrypted
        // using the JSON weight and must match the JSON resistances, which are then used for the
        // result.
        if (!SdkStatus.isResistanceEncrypted()) {
            LogUtils.error(TAG, "未启用阻抗加密时不能使用此方法!");
            CheckStatus status = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            callBack.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNScaleStoreData storeData = new QNScaleStoreData();

        String decodeFileData = YLPacker.unpack(decodeDataByKey);

        if (decodeFileData == null) {
            LogUtils.error(TAG, "hmac 不合法，无法进行解析");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            callBack.onResult(status.getCode(), status.getMsg());
            return null;
        }


        try {
            JSONObject object = new JSONObject(decodeFileData);


            String modelId = object.getString("model_id");
            // 体重
            Double weight = object.getDouble("weight");
            // 时间戳
            Object measureTime = object.get("measure_time");
            // 50阻抗
            int resistance50 = object.getInt("resistance_50");
            // 500阻抗
            int resistance500 = object.getInt("resistance_500");
            // 心率
            int heartRate = object.optInt("heart_rate");

            // mac地址
            String mac = "";
            if (object.has("mac")) {
                mac = object.getString("mac");
            }

            int category = 0;

            if (object.has("category")) {
                category = object.getInt("category");
            }


            int userScaleFlag = 0;
            if (object.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(object, "user_scale_flag");
            }

            // 解析测量时间
            Date date;
            // measure_time given as text is parsed as yyyy-MM-dd HH:mm:ss in the device's time
            // zone; otherwise it is taken as seconds, so 12345 becomes 12,345,000 ms.
            if (measureTime instanceof String) {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTime);
            } else {
                date = new Date(Long.valueOf(measureTime.toString()) * 1000);
            }

            if (TextUtils.isEmpty(modelId)) {
                LogUtils.error(TAG, "设备型号为空");
                CheckStatus status = CheckStatus.INVALIDATE_HMAC;
                callBack.onResult(status.getCode(), status.getMsg());
                return null;
            }

            BleScaleData scaleData = new BleScaleData();
            // 阻抗校验
            if (scaleData.calcCalibrationPublicResistance(weight, res50) == 0 || scaleData.calcCalibrationPublicResistance(weight, res500) == 0) {
                LogUtils.error(TAG, "校验失败");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                callBack.onResult(status.getCode(), status.getMsg());
                return null;
            }

            double realRes50 = scaleData.calcDecryptPublicResistance(weight, res50);
            double realRes500 = scaleData.calcDecryptPublicResistance(weight, res500);


            // Decrypted values are doubles, so each may differ from the JSON value by up to 0.5:
            // 499.6 matches 500, 499.4 does not.
            if (Math.abs(realRes50 - resistance50) > 0.5 || Math.abs(realRes500 - resistance500) > 0.5) {
                LogUtils.error(TAG, "阻抗不一致");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                callBack.onResult(status.getCode(), status.getMsg());
                return null;
            }

            QNBleDevice device = new QNBleDevice().buildFromModel(modelId, mac);
            storeData.setUser(user);
            storeData.setWeight(weight);
            storeData.setInnerResistance50(resistance50);
            storeData.setInnerResistance500(resistance500);
            storeData.setHeartRate(heartRate);
            storeData.setCategory(category);
            storeData.setMeasureTime(date);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setDevice(device);
            // Unlike generateScaleData, this method reports every outcome through the callback, OK
            // included, and does so before building the result.
            CheckStatus status = CheckStatus.OK;
            callBack.onResult(status.getCode(), status.getMsg());
            return storeData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "解析hmac出错");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            callBack.onResult(status.getCode(), status.getMsg());
            return null;
        }
    }

}
