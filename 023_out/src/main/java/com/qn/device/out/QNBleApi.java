/*
 * Public entry point of a Bluetooth scale SDK. It unlocks the SDK from a packed configuration file
 * checked against the app id and package name. It then starts scans, routes connections to the
 * broadcast, BLE, WSP, VA, height, kitchen or tape services, disconnects them, and turns records
 * into scale data. Initialization runs through loadFirstDataFile, decodeFirstData, an optional
 * throttled server fetch and checkAppIdAndPackage, which sets the static sdkReady flag that most
 * methods require. Listener setters create local broadcast receivers, which connect calls then
 * fill with the current device and user. The static status field holds the latest outcome passed
 * to callbacks.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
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

import scale.sdk.internal.config.ConfigHolder;
import scale.sdk.internal.config.UnitConverter;
import scale.sdk.internal.receiver.BluetoothStateReceiver;
import scale.sdk.internal.receiver.ConnectionReceiver;
import scale.sdk.internal.receiver.DeviceDiscoveryReceiver;
import scale.sdk.internal.receiver.RulerReceiver;
import scale.sdk.internal.util.AlgorithmSelector;
import scale.sdk.internal.util.BackgroundTask;
import scale.sdk.internal.util.CoordinateFormatter;
import scale.sdk.internal.util.DateUtils;
import scale.sdk.internal.util.FileDataParser;
import scale.sdk.internal.util.FileStore;
import scale.sdk.internal.util.ScanValidator;
import scale.sdk.internal.util.SdkSettings;
import scale.sdk.internal.util.ServerRequester;
import scale.sdk.internal.util.TimestampCache;
import scale.sdk.internal.util.WeightConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 蓝牙设备管理类
 */
public class QNBleApi implements QNUnit {

    /**
     * SDK的状态
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Holds the single QNBleApi. ensureInstance builds it only while the field is still null, so
     * any Context passed to later getInstance calls is ignored. The constructor keeps only the
     * application context, never the caller's context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi qnBleApi;

        private static void ensureInstance(Context context) {
            if (qnBleApi == null) qnBleApi = new QNBleApi(context);
        }
    }

    /**
     * The argument is reduced to its application context before the instance is created. The first
     * call must run on a thread with a Looper. The constructor builds a ContextHandler through
     * Handler's no-argument constructor, which throws when the current thread has no Looper.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.qnBleApi;
    }

    /**
     * Scan ID
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * 蓝牙扫描、连接的监听
     */
    private ConnectionReceiver connectionReceiver;

    /**
     * 蓝牙状态监听
     */
    private BluetoothStateReceiver bluetoothStateReceiver;

    /**
     * 秤交互事件的广播
     */
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 扫描监听的广播
     */
    private DeviceDiscoveryReceiver discoveryReceiver;

    /**
     * 秤事件广播
     */
    private DataEventReceiver scaleDataReceiver;

    /**
     * 标志是否已经初始化SDK
     */
    static boolean sdkReady;

    /**
     * Application context used for every receiver registration, service start and file access. It
     * is set once in the constructor and never replaced.
     */
    private Context appContext;

    /**
     * Written only by setNotificationInfo, and only after the SDK is ready. Both fields start as
     * empty strings.
     */
    private String notificationTitle = "";
    private String notificationBody = "";

    /**
     * 扫描监听回调
     */
    private QNBleDeviceDiscoveryListener deviceDiscoveryListener;

    /**
     * 需要连接的蓝牙设备
     */
    private QNBleDevice currentDevice;
    /**
     * User from the latest connect or buildProtocolHandler call that got past its argument checks.
     * It is pushed into the data and event receivers. updateUserScaleIdentifyWeight,
     * setFatMeasurementSwitch and setBabyCarryingModelSwitch all refuse to act while it is null.
     */
    private QNUser currentUser;

    /**
     * 初始化结果回调
     */
    private QNResultCallback initCallback;

    /**
     * 厨房秤蓝牙设备
     */
    private QNBleKitchenDevice kitchenDevice;

    /**
     * OTA事件广播
     */
    private OtaEventReceiver otaEventReceiver;

    /**
     * Receiver created by setKitchenDataListener. connectBleKitchenDevice refuses to connect while
     * it is null and hands it the kitchen device when it connects.
     */
    private KitchenEventReceiver kitchenEventReceiver;

    /**
     * Posts the delayed disconnect result in disconnectByMac. It is also handed to every
     * DeviceDiscoveryReceiver that setBleDeviceDiscoveryListener builds.
     */
    private ContextHandler handler;
    /**
     * App id from the latest initSdk call that passed its argument checks. It is compared with the
     * decoded file's id and with SdkSettings.appId, and it is sent with both server fetches and
     * Wi-Fi registration requests.
     */
    private String appId;

    /**
     * Created lazily by setBleRulerListener. connectRulerDevice needs it, and disconnectByMac
     * compares its device's MAC with the MAC being disconnected.
     */
    private RulerReceiver rulerReceiver;

    /**
     * Stores, per app id, the time of the last successful server fetch in milliseconds.
     * fetchFirstDataFromServer reads it to throttle requests and writes it after each accepted
     * response.
     */
    private TimestampCache timestampCache;

    /**
     * MACs that registerWiFiBleDevice treats as already registered. The same list object is handed
     * to WifiRegisterTask, so the task works on this instance's list rather than a copy made here.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * Last Wi-Fi provisioning info built by connectWspDevice or connectUserScaleDevice. A call
     * that carries a Wi-Fi config replaces it, and a call without one leaves it as it was.
     */
    private WSPWiFIInfo wifiInfo;//wifi信息

    /**
     * Handler that holds its context only through a WeakReference, so the static singleton does
     * not keep that context alive through this object. handleMessage returns early once the
     * context is collected and acts on no message, so the handler only serves posted Runnables. It
     * runs them on the Looper of the thread that constructed QNBleApi.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context weakContext) {
            this.contextRef = new WeakReference<>(weakContext);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context mContext = contextRef.get();
            if (mContext == null) return;
        }
    }

    /**
     * 初始化时读取第一数据文件的异步任务
     */
    private static class InitTask extends BackgroundTask {
        /**
         * Passes the owning api to BackgroundTask. The hook methods below get it back as an
         * untyped reference and cast it to QNBleApi.
         */
        public InitTask(QNBleApi api) {
            super(api);
        }

        /**
         * Nothing has to be prepared before the background work starts.
         */
        protected void prepare(QNBleApi api) {
        }

        /**
         * Runs the file load away from the caller's thread, and only the first path is used. An
         * empty path, or an initCallback that is already null, is only logged. The caller's
         * callback then gets no result from this task.
         */
        protected Void loadFile(QNBleApi api, String... paths) {
            String path = paths[0];
            if (!TextUtils.isEmpty(path) && api.initCallback != null) {
                // loadFirstDataFile, and any server fetch it triggers, runs inside this background
                // step. The callbacks it fires are invoked from the same thread.
                api.loadFirstDataFile(paths[0], false, api.initCallback);
                return null;
            }
            QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + path);
            return null;
        }

        /**
         * Clears initCallback once the background work has returned, so a later initSdk can set a
         * fresh one. Callbacks already passed down the load chain keep their own reference.
         */
        protected void finish(QNBleApi api, Void result) {
            api.initCallback = null;
        }

        /**
         * The untyped hooks that BackgroundTask calls forward to the typed prepare, loadFile and
         * finish methods through plain casts.
         */
        @Override
        protected void onPostExecuteWith(Object ref, Object result) {
            finish((QNBleApi) ref, (Void) result);
        }

        @Override
        protected Object doInBackgroundWith(Object ref, Object[] params) {
            return loadFile((QNBleApi) ref, (String[]) params);
        }

        @Override
        protected void onPreExecuteWith(Object ref) {
            prepare((QNBleApi) ref);
        }
    }

    /**
     * 构造
     */
    private QNBleApi(Context context) {
        // Every context argument is reduced to the application context, for the field, for the
        // handler and for the timestamp cache.
        this.appContext = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        timestampCache = TimestampCache.getInstance(context.getApplicationContext());
        // Seeds ConfigHolder with a default QNConfig. getConfig and the connect methods therefore
        // normally read a non-null config without extra setup.
        ConfigHolder.getInstance().setConfig(new QNConfig());
    }

    /**
     * Idempotent. Each receiver is created and registered only while its field is null, so
     * repeated initSdk calls do not add duplicate registrations.
     */
    private void registerConnectionReceivers() {
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter connectionFilter = new IntentFilter();
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            // Connection events arrive through LocalBroadcastManager, which only delivers intents
            // sent inside this process.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, connectionFilter);
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Adapter state changes are a system broadcast, so this receiver is registered through
            // the context instead of the local manager. setBleStateListener later attaches its
            // listener to this same object.
            appContext.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
        }
    }

    /**
     * Registers scaleDataReceiver, which setDataListener must assign just before this call. The
     * connection-state action is also in registerRegisterReceivers' filter, so both receivers see
     * every connection change.
     */
    private void registerScaleReceivers() {
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleDataReceiver, dataFilter);
    }


    /**
     * Registers scaleEventReceiver for serial number, user register, delete and visit, sync
     * complete, WSP location and reset, identify weight, config result and device function events.
     * setDataListener calls this right after creating the receiver.
     */
    private void registerRegisterReceivers() {
        IntentFilter scaleFilter = new IntentFilter();
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");

        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");

        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, scaleFilter);
    }

    /**
     * 初始化第一数据文件
     *
     * @param isNetWorkFile 是否是联网获取后保存到本地的数据文件
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean isNetWorkFile, QNResultCallback callback) {

        // Each failure in this method stores ERROR_FIRST_DATA_FILE_URI in status and reports it.
        // Success hands the text to decodeFirstData, which reports on its own. The boolean goes
        // straight to decodeFirstData's isLocalFile, so true marks a copy that was saved from the
        // server.
        if (!FileStore.isValidPath(appContext, firstDataFilePath)) {// 非法的文件地址将被拒绝
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Newlines are removed and the text trimmed before decoding. A file wrapped over several
        // lines therefore unpacks the same as a single-line one.
        String result = FileStore.read(appContext, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--初始化文件读取数据:" + result + "；isLocal：" + isNetWorkFile);
        if (result == null) {
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "initSdk--初始化文件地址错误");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // A file holding only whitespace ends up here, because trim has already run on it.
        if (result.isEmpty()) {
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "initSdk--初始化文件读取数据异常,数据为空");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        decodeFirstData(result, isNetWorkFile, callback);
    }

    /**
     * 解析第一数据
     *
     * @param dataEncrypt 一数加密的数据
     * @param isLocalFile 是否是本地保存的数据文件
     * @param callback    第一条数据写入后回调SDK是否初始化成功
     */
    private void decodeFirstData(String dataEncrypt, boolean isLocalFile, QNResultCallback callback) {
        // The text is unpacked with YLPacker and parsed into FileData. A null parse result means
        // the content did not have the expected form, and it is reported as ERROR_INIT_FILE.
        String data = YLPacker.unpack(dataEncrypt);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.10.3", "decodeFileData：" + data);
        FileData fileData = FileDataParser.parse(data);
        if (fileData == null) {
            status = CheckStatus.ERROR_INIT_FILE;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "decodeFileData--解析出来的数据异常：" + data);
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.10.3", "decodeFileData--fileData：" + fileData);
        // For a copy saved from the server, the file is not applied if its update stamp is older
        // than the one already in memory, or if its app id differs. Only the settings already
        // applied are checked. Example: applied stamp 20 and file stamp 15 lead straight to
        // verifyPackageName.
        if (isLocalFile && (SdkSettings.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkSettings.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return; //不往下执行
        }

        // The comparison ignores case here. checkAppIdAndPackage later needs an exact match with
        // SdkSettings.appId.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // This early check treats the raw comma-joined string as a substring search, while the
        // later check splits it. Example: with array "com.a.app,com.b" and package "com.a" this
        // passes, but checkAppIdAndPackage finds no equal entry and sets ERROR_PACKAGE_NAME.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        SdkSettings.apply(fileData);// 不用等包名校验通过才存储到内存
        // A server copy is requested only when the file has server type 0 and did not itself come
        // from the server. The reloaded copy arrives with isLocalFile true, so the fetch and
        // reload chain stops after one round.
        boolean refreshFirstData = fileData.getServerType() == 0 && !isLocalFile;
        // packageNames is rebuilt from this file on every decode, replacing the previous list. An
        // empty array leaves it empty, and checkAppIdAndPackage then accepts any package.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        // In the online branch the callback is first fired by the offline check. It fires again
        // once the fetch path finishes, so a caller can get two results for one initSdk call.
        if (refreshFirstData) {
            QNLogUtils.logAndWrite("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            fetchFirstDataFromServer(appId, callback);
        } else {
            verifyPackageName(callback);
            QNLogUtils.logAndWrite("decodeFileData--离线检查配置文件合法性");
        }

    }

    /**
     * Entries split from the decoded file's package name array. Only checkAppIdAndPackage reads
     * them, and only decodeFirstData rewrites them.
     */
    private List<String> packageNames = new ArrayList<>();

    /**
     * 验证包名
     */
    private void verifyPackageName(QNResultCallback callback) {
        // checkAppIdAndPackage leaves its verdict in status. On OK a default ScanConfig is
        // installed and sdkReady set, and otherwise sdkReady stays false. The callback may be null
        // here because the error fallbacks pass on whatever callback they hold.
        checkAppIdAndPackage(appId);
        if (status.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (callback != null) callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "包名校验成功");
        } else {
            sdkReady = false;
            if (callback != null) callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "包名校验失败：" + status.getMsg());
        }
    }

    /**
     * 从服务器拉取第一数据
     *
     * @param appId    必填
     * @param callback 第一数据拉取之后回调
     */
    private void fetchFirstDataFromServer(String appId, QNResultCallback callback) {
        // A request made within 30 minutes of the last successful fetch for this app id reloads
        // the saved file instead (1000*60*30 = 1,800,000 ms). An app id never fetched reads 0 and
        // always requests. Example: a last fetch 600,000 ms ago means the saved copy is reloaded.
        boolean recentlyRequested = System.currentTimeMillis() - timestampCache
                .get(appId, 0L) < 1000 * 60 * 30;

        if (recentlyRequested) {
            loadFirstDataFile(FileStore.getLocalPath(appContext), true, callback);
            return;
        }
        try {
            // The network call runs on whatever thread calls this method. On the initSdk path that
            // is the InitTask background step.
            String requestResult = ServerRequester.requestFirstData(appId);

            String result = YLPacker.unpack(requestResult);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "请求结果:", result);
            JSONObject jo = new JSONObject(result);
            String code = jo.getString("code");
            // Response code 50000 is reported as an invalid app id. Nothing is then saved,
            // reloaded or checked further.
            if (code.equalsIgnoreCase("50000")) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // 请求频率过于频繁
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The fetch time is stored before the file is written. A failed write therefore still
            // blocks new requests for the next 30 minutes and falls back to any older saved file.
            timestampCache.put(appId, System.currentTimeMillis());

            // The packed response is saved as received, not the unpacked JSON. loadFirstDataFile
            // can then run it through the same unpack path as a bundled file.
            boolean writeResult = FileStore.write(appContext, requestResult);

            if (!writeResult) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            loadFirstDataFile(FileStore.getLocalPath(appContext), true, callback);

        } catch (Exception e) {
            // Every failure above ends here, including the thrown 20001 and write errors, JSON
            // errors and network errors. With no saved file yet, the settings applied from the
            // bundled file are checked as they are. Otherwise the last saved copy is loaded.
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "请求异常" + e.getLocalizedMessage());
            if (!FileStore.hasLocalFile(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
                return;
            }
            loadFirstDataFile(FileStore.getLocalPath(appContext), true, callback);
        }
    }

    /**
     * 校验APPID和包名
     */
    private void checkAppIdAndPackage(String appId) {
        // sdkReady is cleared first, so a failed check turns off an SDK that was ready until
        // verifyPackageName sets the flag again.
        sdkReady = false;
        String savedAppId = SdkSettings.appId;

        // A null id, or any difference from the id applied by SdkSettings, case included, fails.
        if (appId == null || !appId.equals(savedAppId)) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (packageNames.isEmpty()) {
            status = CheckStatus.OK;
            return;
        }
        String packageName = appContext.getPackageName();

        // Each entry must equal the app's package name exactly. Spaces left around an entry by the
        // comma split would stop it from matching.
        for (String sPackageName : packageNames) {
            if (sPackageName.equals(packageName)) {
                status = CheckStatus.OK;
                return;
            }
        }
        status = CheckStatus.ERROR_PACKAGE_NAME;

    }

    /**
     * 启动广播
     */
    private void startEnhancedBroadcast(QNConfig config) {
        // Runs only on API 21 and above, where the platform offers BLE advertising. The status
        // callback ignores both outcomes, so a failed advertisement is never reported. The
        // configured unit is converted by UnitTransform.bleToBroadcast before advertising.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "发送增强广播");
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
     * Stops the advertisement under the same API 21 guard. Only stopBleDeviceDiscovery calls it,
     * and only when the config enables enhanced broadcast.
     */
    private void stopEnhancedBroadcast() {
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
     * 检测蓝牙相关
     *
     * @param callback 扫描回调
     * @return 是否通过检测
     */
    private boolean checkBluetoothEnvironment(@NonNull QNResultCallback callback) {
        // Checks run in a fixed order and the first failure wins: BLE support, then adapter
        // enabled, then location permission. Each failure stores status and reports through the
        // callback. Success reports nothing, leaving the caller to send its own result.
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "checkBle--没有开启蓝牙");
            return false;
        }
        // Location checks are skipped when the config sets isNotCheckGPS, or when BleUtils reports
        // Android 12 mode.
        QNConfig config = ConfigHolder.getInstance().getConfig();
        boolean isNotCheckLocationServiceOpen = config != null && config.isNotCheckGPS();
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isNotCheckLocationServiceOpen = true;
        }
        if (!isNotCheckLocationServiceOpen) {// 默认会校验定位
            if (!BleUtils.hasLocationPermission(appContext)) {
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "checkBle--没有定位权限");
                return false;
            }
            // A location service that is switched off is only logged, and the method still returns
            // true.
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 断开连接的蓝牙设备
     *
     * @param qnBleDeviceMac 断开的蓝牙设备mac
     * @param callback       断开回调
     */
    private void disconnectByMac(String qnBleDeviceMac, QNResultCallback callback) {
        // MACs are matched in order: kitchen device, then ruler device, then current scale. A MAC
        // equal to the kitchen device's never reaches the scale branches. The MAC must not be
        // null, because equals is called on it.
        if (kitchenDevice != null && qnBleDeviceMac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else if (rulerReceiver != null && rulerReceiver.getDevice() != null
                && qnBleDeviceMac.equals(rulerReceiver.getDevice().getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
        } else if (currentDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--还没有设置连接设备就调用断开连接");
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else {
            if (!qnBleDeviceMac.equals(currentDevice.getMac())) {
                status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // Routing mirrors connectDevice. Type 120 without one-to-one goes to the broadcast
            // service, type 140 to the VA, old WSP or new WSP service, and type 160 to the height
            // service. A one-to-one type 120 device falls into the last branch, which also stops
            // the broadcast service that connectDevice started for it.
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
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);
            } else {
                ScaleBleService.stop(appContext);
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice方法调用");
        //增加延迟断开连接回调
        currentDevice = null;
        // currentDevice is cleared before the result is posted, also after kitchen and ruler
        // disconnects. OK reaches the callback 200 ms later on the handler's Looper, and status
        // becomes OK only then. Calls made in between can therefore change status first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            }
        }, 200);
    }

    /**
     * SDK初始化
     *
     * @param appId   appId
     * @param fileUri 第一条数据文件的Uri
     */
    public void initSdk(@NonNull String appId, @NonNull URI fileUri, @NonNull QNResultCallback callback) {
        // Before status is touched, only a missing callback returns silently. Every later failure
        // reports at once. On success the result comes later from InitTask, not from this method.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (fileUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--uri为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // appId is stored before the file is read, so decodeFirstData and checkAppIdAndPackage
        // compare against this call's id.
        this.appId = appId;
        try {
            // new File(URI) accepts only absolute, hierarchical file URIs and throws
            // IllegalArgumentException for any other. The catch turns that into
            // ERROR_ILLEGAL_ARGUMENT.
            String fileUrl = new File(fileUri).getAbsolutePath();
            this.initCallback = callback;
            ((AsyncTask) new InitTask(this)).execute(new String[]{fileUrl});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "uri异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
        // The connection receivers are registered, if not already, on every call that passes the
        // checks above, even when the task could not be started.
        registerConnectionReceivers();
    }

    /**
     * SDK初始化
     *
     * @param appId    appId
     * @param filePath 第一条数据文件的路径
     */
    public void initSdk(@NonNull String appId, @NonNull String filePath, @NonNull QNResultCallback callback) {
        // Same flow as the URI overload, taking the path as given. Only this overload also sets
        // BleScaleData.NOW_APP_ID.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (filePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--firstDataFile为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        BleScaleData.NOW_APP_ID = appId;
        try {
            // initCallback must be set before execute, because the background loadFile reads it.
            // If execute throws, the field keeps this callback.
            this.initCallback = callback;
            ((AsyncTask) new InitTask(this)).execute(new String[]{filePath});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "读取文件数据异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
        registerConnectionReceivers();
    }


    /**
     * SDK初始化
     *
     * @param appId       appId
     * @param data        第一条数据文件内容
     * @param callback    调用初始化结果
     * @param isLocalFile 是否是本地数据（当前未使用）
     */
    public void initSdk(String appId, String data, boolean isLocalFile, QNResultCallback callback) {
        // Decodes the given content on the caller's thread and never contacts the server or the
        // timestamp cache, so the callback fires before this method returns. Unlike
        // decodeFirstData, it leaves packageNames as an earlier file decode left them.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (TextUtils.isEmpty(data)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "initSdk--fileContent为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = callback;

        // Newlines are stripped the same way as in loadFirstDataFile, so both entry points unpack
        // identical text.
        String dataEncrypt = data.replaceAll("\\n", "").trim();
        String dataDecrypt = YLPacker.unpack(dataEncrypt);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "decodeFileData：" + dataDecrypt);
        FileData fileData = FileDataParser.parse(dataDecrypt);
        if (fileData == null) {
            status = CheckStatus.ERROR_INIT_FILE;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "decodeFileData--解析出来的数据异常：" + dataDecrypt);
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // The app id comparison ignores case here as well. verifyPackageName then repeats it with
        // an exact comparison against the settings applied below.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "decodeFileData--包名异常：");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        SdkSettings.apply(fileData);// 不用等包名校验通过才存储到内存
        // verifyPackageName reports the final result and sets sdkReady. Receivers are registered
        // afterwards whatever that result was.
        verifyPackageName(callback);
        registerConnectionReceivers();
    }

    /**
     * 开启蓝牙设备广播监听
     *
     * @param callback 调用结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Requires, in order: a callback, a ready SDK, a listener and receiver from
        // setBleDeviceDiscoveryListener, and a passing Bluetooth environment check. OK only means
        // the scan service was asked to start. Scan start, stop, failure and found devices arrive
        // later as local broadcasts to discoveryReceiver.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Clearing the listener with null sets discoveryReceiver to null. A cleared listener
        // therefore fails here, even though deviceDiscoveryListener keeps its old value.
        if (deviceDiscoveryListener == null || discoveryReceiver == null) {
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        QNConfig config = null;
        // The location flag is worked out again here rather than taken from
        // checkBluetoothEnvironment. Android 12 mode forces it to true, as it does there.
        boolean isNotCheckLocationServiceOpen = (config = ConfigHolder.getInstance().getConfig()) != null && config.isNotCheckGPS();

        if (config != null && config.isEnhanceBleBroadcast()) {
            startEnhancedBroadcast(config);
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isNotCheckLocationServiceOpen = true;
        }
        BleScanService.startScan(appContext, SCAN_ID, isNotCheckLocationServiceOpen);// 开始扫描
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "startBleDeviceDiscovery--开始蓝牙扫描");
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置蓝牙扫描监听
     *
     * @param discoveryListener 扫描回调
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        // Passing null stops the current scan through the old receiver and unregisters that
        // receiver. The stored listener field keeps its old value.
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
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // Replacing a listener unregisters the old receiver without stopping a running scan. Later
        // scan broadcasts therefore reach only the new receiver.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        deviceDiscoveryListener = discoveryListener;
        // The receiver gets the listener, the shared handler and the application context. It is
        // registered for four scan actions sent through LocalBroadcastManager.
        discoveryReceiver = new DeviceDiscoveryReceiver(deviceDiscoveryListener, handler, appContext);
        IntentFilter deviceDiscoveryFilter = new IntentFilter();
        deviceDiscoveryFilter.addAction("action_device_appear");
        deviceDiscoveryFilter.addAction("action_start_scan");
        deviceDiscoveryFilter.addAction("action_stop_scan");
        deviceDiscoveryFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, deviceDiscoveryFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * The first call creates and registers a RulerReceiver; later calls replace its listener.
     * connectRulerDevice and disconnectByMac use that receiver.
     */
    public void setBleRulerListener(QNBleRulerListener rulerListener) {
        // The receiver registers itself with the application context only once. A later call with
        // null swaps in a null listener and keeps the registration.
        if (this.rulerReceiver == null) {
            RulerReceiver rulerReceiver = new RulerReceiver();
            this.rulerReceiver = rulerReceiver;
            this.rulerReceiver.register(appContext);
        }
        this.rulerReceiver.setListener(rulerListener);
    }

    /**
     * 停止蓝牙设备扫描
     *
     * @param callback 停止扫描回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Needs no ready SDK. The enhanced advertisement is stopped first whenever the config
        // enables it, even in the branch below that leaves the scan itself running.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }
        // When the current device has type 124, 121, 120 or 123, only the listener's onStopScan
        // fires and the scan keeps running. The callback then gets whatever status the previous
        // call stored, not a fresh OK. This branch is skipped when no discovery listener was ever
        // set.
        if (currentDevice != null && deviceDiscoveryListener != null && (
                currentDevice.getDeviceType() == 124
                        || currentDevice.getDeviceType() == 121
                        || currentDevice.getDeviceType() == 120
                        || currentDevice.getDeviceType() == 123)) {
            deviceDiscoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "是广播秤 return");
            return;
        }
        // Otherwise the receiver stops the scan, and the callback again gets the stored status.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 连接蓝牙设备
     *
     * @param qnBleDevice 需要连接的蓝牙设备
     * @param qnUser      需要连接的用户
     * @param callback    调用结果回调
     */
    public void connectDevice(@NonNull QNBleDevice qnBleDevice, QNUser qnUser, @NonNull QNResultCallback callback) {

        // Checks run before any state changes: callback, ready SDK, a device with a MAC, listeners
        // from setDataListener, then the Bluetooth environment. A missing user is replaced before
        // the listener checks, so a default user is built and logged even for calls that fail
        // there.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--" + status.getMsg());
            return;
        }

        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 没有用户时构造默认用户
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--qnUser==null,构建默认user");
            qnUser = new QNUser();
            // The default user is 170 tall and male, born 30 years before now, under the fixed id
            // shown. It has no shape, goal, clothes weight, index or secret.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = qnUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "构建用户:" + qnUser);
        }

        // 校验监听器是否已经设置
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "connectDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {// 需要支持蓝牙、蓝牙必须打开、前提权限已授权

            return;
        }

        // 内部构造用户
        BleUser bleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());
        if (bleUser == null) {// 用户性别异常
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // 记录要连接的蓝牙
        this.currentDevice = qnBleDevice;
        // From here on the device and user are recorded in the fields and the receivers. This
        // holds even if algorithm matching or device routing below fails, so later calls such as
        // disconnectDevice see this device.
        this.currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.setDevice(currentDevice);
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        // 根据单位配置初始化
        BleScaleConfig bleScaleConfig;
        QNConfig config = ConfigHolder.getInstance().getConfig();

        // UnitConverter converts the config's unit, and a null config maps unit 0. Height unit 0
        // becomes scale height unit 1 and 1 becomes 2. Any other value leaves the shared config's
        // height unit unchanged.
        int scaleUnit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }
        // The shared ScaleConfigManager config is written before any service starts, so it applies
        // to whichever scale connects next.
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();// 内部构造一个秤数据对象
        // -1 means the shape and goal have no algorithm. A result of 0 or 10 is replaced by the
        // device default, a valid user selfhood overrides that, and a device default of 1
        // overrides both. Example: selector 10, device default 3 and no user override give 3;
        // device default 1 gives 1.
        int selfhood = AlgorithmSelector.selectAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (selfhood == -1) {// 用户体型与目标无法匹配算法
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (selfhood == 0 || selfhood == 10) {
            selfhood = qnBleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            selfhood = qnUser.getSelfhood();
        }
        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            selfhood = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "传入的用户信息 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "fmf: " + SdkSettings.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--使用算法:" + selfhood);
        bleScale.setAlgorithm(selfhood);
        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--秤类型:" + qnBleDevice.getDeviceType());
        // Broadcast path categories: a type 120 device that is not one-to-one becomes 121 for
        // multi-user broadcast and 120 otherwise. A one-to-one device becomes 124.
        if (qnBleDevice.getDeviceType() == 120 && !qnBleDevice.getOneToOne()) {
            if (qnBleDevice.isMultiUserBroadcast()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (qnBleDevice.getOneToOne()) {//一对一广播秤
            bleScale.setScaleCategory(124);
        } else if (qnBleDevice.isSupportWifi()) {// wifi秤
            bleScale.setScaleCategory(130);
        } else {// 蓝牙秤
            bleScale.setScaleCategory(100);
        }

        // Type 120 devices and one-to-one devices both go to ScaleBroadcastService. Every other
        // device starts a connection service chosen by the branches below.
        if (qnBleDevice.getDeviceType() == 120 || qnBleDevice.getOneToOne()) {// 广播秤的处理

            boolean isNotCheckLocationServiceOpen = false;
            if ((config = ConfigHolder.getInstance().getConfig()) != null) {
                isNotCheckLocationServiceOpen = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(config);
                }
                // setDuration(0) changes the shared QNConfig object, so the new value stays for
                // later scans and connections.
                config.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                isNotCheckLocationServiceOpen = true;
            }
            // The broadcast service gets the scale, the converted user and the location flag,
            // which Android 12 mode forces to true.
            ScaleBroadcastService.start(appContext, bleScale, bleUser, isNotCheckLocationServiceOpen);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启蓝牙广播秤连接服务");
        } else {// 蓝牙秤的处理
            if (qnBleDevice.getDeviceType() == 140) {
                QNWiFiConfig wiFiConfig;
                // A Wi-Fi config left on connectionReceiver by connectDeviceSetWiFi provides SSID,
                // password and server URL. OTA URL and encryption come from a freshly built
                // QNUserScaleConfig, so they hold that object's initial values.
                if (connectionReceiver != null && (wiFiConfig = connectionReceiver.getWiFiConfig()) != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(wiFiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(wiFiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(wiFiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                }
                bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
                bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
                // toWspAlgorithm converts the chosen algorithm using the athlete type.
                // Eight-electrode devices then force algorithm 7, replacing that result.
                bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), selfhood));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);
                bleScale.setUseResistanceEncrypt(qnBleDevice.isSupportEncryptRes());
                if (qnBleDevice.isSupportEightElectrodes()) {
                    bleScale.setSupportWSPEight(true);
                    bleUser.setAlgorithm(7);//8电极的wsp 算法为7
                }
                // Inside type 140 only one service starts: VA, old WSP or new WSP, checked in that
                // order. A device matching none is rejected with ERROR_DEVICE_TYPE after the
                // device and user were already recorded.
                if (qnBleDevice.isVaScale()) {// va蓝牙秤
                    bleScale.setSupportVisitorResistanceAdjust(true);
                    bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                    bleScale.setSupportChangeScaleBodyAge(qnBleDevice.isSupportAdjustBodyAge());
                    bleScale.setVaSupportBabyMeasure(qnBleDevice.isSupportBabyCarryingModel());
                    ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启va蓝牙体脂秤连接服务");
                } else if (qnBleDevice.isOldWspScale()) {
                    bleScale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                    bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                    ScaleWspBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启wsp蓝牙体脂秤连接服务");
                } else if (qnBleDevice.isNewWspScale()) {
                    bleScale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                    bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                    ScaleNewWspService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--连接不支持的设备!");
                    status = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (qnBleDevice.isUnsupportedScale()) {
                try {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--乐福秤连接服务不存在");
                }
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (qnBleDevice.getDeviceType() == 160) {
                // Type 160 devices keep their own scale category and go to HeightScaleBleService.
                bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
                HeightScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启身高一体机连接服务");
            } else {
                bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
                // Scale category 127 forces algorithm 7 on both the scale and the user, overriding
                // the selection made above.
                if (qnBleDevice.getScaleCategory() == 127) {
                    bleScale.setAlgorithm(7);
                    bleUser.setAlgorithm(7);
                }

                ScaleBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--开启蓝牙体脂秤连接服务");
            }
        }
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());// 只要服务启动成功就回调
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 限APP内wifi秤 注册的回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // No ready-SDK or null checks run here. The rejections use a local result and leave the
        // static status untouched. Type 140 is refused, and only type 100 devices that support
        // Wi-Fi go on.
        if (device.getDeviceType() == 140) {//wsp 双模秤不支持注册
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + result.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {

            // A MAC already in registeredMacs reports OK without a request. The size check only
            // skips the lookup when the list is empty.
            if (registeredMacs.size() > 0) {
                if (registeredMacs.contains(device.getMac())) {
                    status = CheckStatus.OK;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
            try {
                // The request runs as a WifiRegisterTask with the app id, the MAC and the model
                // id. Reporting the final result is left to that task.
                AsyncTask wifiRegisterTask = new WifiRegisterTask(this, callback, registeredMacs);
                wifiRegisterTask.execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                status = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(status.getCode(), status.getMsg());
            }
        } else {//非wifi秤
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "registerWiFiBleDevice--设备异常，非双模称：" + result.getMsg());
        }
    }


    /**
     * 限APP内wifi秤 连接 回调
     *
     * @param device   秤参数
     * @param user     用户参数
     * @param wifiInfo 秤wifi参数
     * @param callback 秤连接蓝牙回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiInfo,
                                     QNResultCallback callback) {
        boolean validConnect = device.getDeviceType() == 140 && wifiInfo.checkServerVail();
        if (validConnect) {
            CheckStatus result = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiInfo.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDeviceSetWiFi--设备异常，非双模称：" + result.getMsg());
            return;
        }
        // Both the password check and the SSID check of QNWiFiConfig must pass.
        if (!(wifiInfo.checkPWDVail() && wifiInfo.checkSSIDVail())) {
            CheckStatus result = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectDeviceSetWiFi--参数错误：" + result.getMsg());
            return;
        }
        // connectionReceiver exists only after an initSdk call got past its argument checks, so
        // its absence is reported as ERROR_NOT_INIT_SDK.
        if (connectionReceiver == null) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // The Wi-Fi config stays on connectionReceiver after this call; nothing in this class
        // clears it. connectDevice reads it for type 140 devices and reports the final result.
        connectionReceiver.setWiFiConfig(wifiInfo);
        connectDevice(device, user, callback);
    }

    /**
     * 连接配置参数
     *
     * @param device      秤参数
     * @param qnWspConfig 参数
     * @param callback    秤连接蓝牙回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig,
                                 QNResultCallback callback) {
        // Accepts only type 140 devices and starts the old or new WSP service. Argument and
        // listener checks run first. An OTA config also needs setQNBleOTAListener to have run,
        // because OTA progress arrives through otaEventReceiver.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + result.getMsg());
            return;
        }

        // Change and register may not both be set unless visitor mode is on. Visitor mode is
        // checked first further down, so with it the pair does not matter.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(result.getCode(), result.getMsg());
            return;
        }

        // 校验监听器是否已经设置
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOTAConfig = qnWspConfig.getOtaConfig();
        if (qnBleOTAConfig != null) {
            if (otaEventReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--mQNBleOTAEventReceiver==null");
                status = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        if (!checkBluetoothEnvironment(callback)) {// 需要支持蓝牙、蓝牙必须打开、前提权限已授权
            return;
        }
        QNUser qnUser = qnWspConfig.getCurUser();
        BleUser bleUser;
        // With no current user, a placeholder BleUser is built: index and key -1, birthday now, no
        // visitor mode, no sync. A QNUser is filled from it so the shared steps below have a user.
        // The per-mode user checks further down are skipped in this case.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fillFrom(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        // These flags invert the user's settings: measureFat false closes fat measurement, and
        // indicateDis false hides the indicator.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());// 隐藏屏幕显示体重
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());// 关闭测量心率
        bleUser.setBleTransfer(qnWspConfig.isBleTransfer());// 蓝牙透传
        // Coordinates are checked only when both are present. If either is missing the connection
        // goes on with the values as given. Valid values are normalized by CoordinateFormatter and
        // written back into the caller's config object.
        if (device.isSupportBow()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if ((TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude))) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (!CoordinateFormatter.isValidCoordinate(longitude) || !CoordinateFormatter.isValidCoordinate(latitude)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                } else {
                    longitude = CoordinateFormatter.format(longitude);
                    latitude = CoordinateFormatter.format(latitude);
                    qnWspConfig.setLongitude(longitude);
                    qnWspConfig.setLatitude(latitude);
                }
            }
        }
        // Device and user are recorded here, before the algorithm, user-mode and Wi-Fi checks, so
        // a later rejection still leaves them set.
        currentDevice = device;
        this.currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.setDevice(currentDevice);
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        if (otaEventReceiver != null) otaEventReceiver.setDevice(currentDevice);
        QNConfig config = null;
        // Only the scale unit is applied. The height unit mapping that connectDevice performs does
        // not happen on this path.
        int scaleUnit = UnitConverter.toScaleUnit((config = ConfigHolder.getInstance().getConfig()) == null ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        // Same selection rules as connectDevice: -1 fails, 0 or 10 take the device default, a
        // valid user selfhood overrides, and a device default of 1 overrides everything.
        int selfhood = AlgorithmSelector.selectAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (selfhood == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (selfhood == 0 || selfhood == 10) selfhood = device.getDefaultAlgorithm();
        if (qnUser.isSelfhoodValid()) selfhood = qnUser.getSelfhood();
        if (device.getDefaultAlgorithm() == 1) {
            selfhood = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkSettings.fmf);
        bleScale.setAlgorithm(selfhood);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version are copied into a WspOTAInfo only when an OTA config was given.
        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), selfhood));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--使用算法:" + selfhood + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);//8电极的wsp 算法为7
        }

        // Each index in deleteUsers becomes a VisitUser handed to the shared WspUserDeleteConfig.
        // An empty list leaves whatever that config already holds.
        List<Integer> deleteUsers = qnWspConfig.getDeleteUsers();
        if (!deleteUsers.isEmpty()) {
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer deleteUser : deleteUsers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(deleteUser);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }

        // Modes apply only to a user the caller supplied. Visitor mode comes first. Registration
        // sends index -1 and needs a secret from 1 to 9999, so 0 or 10000 fails with
        // ERROR_WSP_USER_SECRET. Otherwise the index must be from 1 to 8, and isChange requests a
        // user-info sync.
        if (qnWspConfig.getCurUser() != null) {
            if (qnWspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    CheckStatus result = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(result.getCode(), result.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                    CheckStatus result = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(result.getCode(), result.getMsg());
                    return;
                }
                if (qnWspConfig.isChange()) {// 只用于更新用户
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // Provisioning needs an SSID and a server URL; dataUrl fills in an empty serveUrl by
        // changing the caller's Wi-Fi config. It also needs an OTA URL and an encryption string of
        // exactly 16 characters. The result is kept in the wifiInfo field.
        if (qnWspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-wifi 配置名称为null");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-otaUrl 为空");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-encryption 为空");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            // length counts chars, not bytes, so 16 characters pass even when their UTF-8 form is
            // longer.
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-设置的WiFi信息为：" + qnWspConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Without a Wi-Fi config the scale gets null provisioning info, and the wifiInfo field
            // keeps its previous value.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice-配网信息为空");
        }

        // Only old and new WSP scales are started here. Any other type 140 device is rejected
        // after the checks and recordings above.
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--连接不支持的设备!");
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());// 只要服务启动成功就回调
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 用户管理秤连接配置参数
     *
     * @param device            秤参数
     * @param qnUserScaleConfig 参数
     * @param callback          秤连接蓝牙回调
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig qnUserScaleConfig, QNResultCallback callback) {
        // Parallels connectWspDevice for type 140 user-management scales. It adds VA scales, slot
        // cleanup from a user list and per-scale custom configs. Its first log lines carry the
        // connectWspDevice prefix.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (qnUserScaleConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + result.getMsg());
            return;
        }

        if (!qnUserScaleConfig.isVisitor() && qnUserScaleConfig.isChange() && qnUserScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(result.getCode(), result.getMsg());
            return;
        }

        // 校验监听器是否已经设置
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOTAConfig = qnUserScaleConfig.getOtaConfig();
        if (qnBleOTAConfig != null) {
            if (otaEventReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                status = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        if (!checkBluetoothEnvironment(callback)) {// 需要支持蓝牙、蓝牙必须打开、前提权限已授权
            return;
        }
        // The placeholder-user step matches connectWspDevice, but the hide-weight, heart-rate and
        // transfer flags are not applied on this path.
        QNUser qnUser = qnUserScaleConfig.getCurUser();
        BleUser bleUser;
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fillFrom(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        // Device and user are recorded before the algorithm, slot and Wi-Fi checks, so a later
        // rejection still leaves them set.
        currentDevice = device;
        this.currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.setDevice(currentDevice);
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        if (otaEventReceiver != null) otaEventReceiver.setDevice(currentDevice);
        QNConfig config = null;
        // As in connectWspDevice, only the scale unit is written to the shared config.
        int scaleUnit = UnitConverter.toScaleUnit((config = ConfigHolder.getInstance().getConfig()) == null ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        int selfhood = AlgorithmSelector.selectAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (selfhood == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (selfhood == 0 || selfhood == 10) selfhood = device.getDefaultAlgorithm();
        if (qnUser.isSelfhoodValid()) selfhood = qnUser.getSelfhood();
        if (device.getDefaultAlgorithm() == 1) {
            selfhood = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "传入的用户信息 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "fmf: " + SdkSettings.fmf);
        bleScale.setAlgorithm(selfhood);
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
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), selfhood));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--使用算法:" + selfhood + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);//8电极的wsp 算法为7
        }

        // Slots 1 to 8 that no user in the list occupies are queued for deletion. Example: users
        // at indexes 1 and 3 queue 2, 4, 5, 6, 7 and 8, and an empty list queues all eight. A null
        // list skips this step.
        List<QNUser> userlist = qnUserScaleConfig.getUserlist();
        if (userlist != null) {
            List<Integer> integerList = new ArrayList<>();
            for (QNUser qnUser1 : userlist) {
                integerList.add(qnUser1.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "当前已注册用户坑位" + qnUser1.getIndex());
            }
            List<Integer> noAppUsers = new ArrayList<>();
            List<Integer> userIndex = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            for (Integer index : userIndex) {
                if (!integerList.contains(index)) {
                    noAppUsers.add(index);
                }
            }
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer index : noAppUsers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }
        // A non-empty deleteUsers list is then passed to setDeleteUser as well, after the slot
        // list. With both present, the explicit list is the last one set.
        List<Integer> deleteUsers = qnUserScaleConfig.getDeleteUsers();
        if (!deleteUsers.isEmpty()) {
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer deleteUser : deleteUsers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(deleteUser);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }

        // Same mode rules as connectWspDevice: secret from 1 to 9999 for registration, index from
        // 1 to 8 otherwise. Failures here are reported as ERROR_USER_SECRET and ERROR_USER_INDEX.
        if (qnUserScaleConfig.getCurUser() != null) {
            if (qnUserScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnUserScaleConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (qnUserScaleConfig.getCurUser().getSecret() < 1 || qnUserScaleConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--传入的用户secret错误：" + qnUserScaleConfig.getCurUser().getSecret());
                    CheckStatus result = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(result.getCode(), result.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (qnUserScaleConfig.getCurUser().getIndex() < 1 || qnUserScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + qnUserScaleConfig.getCurUser().getIndex());
                    CheckStatus result = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(result.getCode(), result.getMsg());
                    return;
                }
                if (qnUserScaleConfig.isChange()) {// 只用于更新用户
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // There is no dataUrl fallback here, so serveUrl itself must be set. An OTA URL and a
        // 16-character encryption string are also required.
        if (qnUserScaleConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnUserScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            if (TextUtils.isEmpty(qnUserScaleConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-encryption 为空");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            if (qnUserScaleConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus result = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnUserScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnUserScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnUserScaleConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-设置的WiFi信息为：" + qnUserScaleConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice-配网信息为空");
        }

        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        // VA scales get a VaCustomConfig, and fat grade 1 for the Asia area code or 2 for any
        // other area. Other scales get a WspCustomConfig and must be old or new WSP. The
        // long-time-valid flag maps to effectDurable in both.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(qnUserScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(qnUserScaleConfig.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(qnUserScaleConfig.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

            if (qnUserScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());

            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(qnUserScaleConfig.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(qnUserScaleConfig.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--连接不支持的设备!");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());// 只要服务启动成功就回调
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开连接蓝牙设备
     *
     * @param qnBleDevice 设置断开的设备
     * @param callback    断开连接回调
     */
    public void disconnectDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback callback) {

        // Needs a ready SDK and a non-null device. The device's MAC is then handed to
        // disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (qnBleDevice == null) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--设置断开的设备为Null");
            return;
        }

        disconnectByMac(qnBleDevice.getMac(), callback);
    }

    /**
     * 断开连接蓝牙设备
     *
     * @param qnBleDeviceMac 设置断开的设备蓝牙MAC
     * @param callback       断开连接回调
     */
    public void disconnectDevice(@NonNull String qnBleDeviceMac, @NonNull QNResultCallback callback) {

        // This form rejects a null or empty MAC before disconnectByMac, which then looks for a
        // matching kitchen, ruler or current scale device.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(qnBleDeviceMac)) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "设置断开的设备mac为Null");
            return;
        }

        disconnectByMac(qnBleDeviceMac, callback);
    }

    /**
     * 蓝牙连接监听
     *
     * @param connectionChangeListener 连接状态监听回调
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // Needs BLE support and a ready SDK. A null listener is ignored instead of clearing the
        // old one. The listener goes to connectionReceiver, which exists only after initSdk,
        // together with the current device.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (connectionChangeListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(connectionChangeListener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设备当前系统蓝牙状态监听
     *
     * @param bleStateListener 监听回调
     */
    public void setBleStateListener(QNBleStateListener bleStateListener) {
        // Needs no ready SDK. Missing BLE support or missing Bluetooth permission is reported once
        // to the listener, and nothing is registered.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (bleStateListener != null)
                bleStateListener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }

        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleStateListener--手机未打开蓝牙权限");
            if (bleStateListener != null)
                bleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }

        // Passing null unregisters the system receiver, including one that initSdk registered. A
        // later initSdk call registers a new receiver without any listener.
        if (bleStateListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else {
            // A receiver is created here when none exists, so this setter also works before
            // initSdk.
            if (bluetoothStateReceiver == null) {
                bluetoothStateReceiver = new BluetoothStateReceiver();
                IntentFilter bluetoothFilter = new IntentFilter();
                bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                appContext.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
            }
            bluetoothStateReceiver.setListener(bleStateListener);
        }
    }

    /**
     * 设置蓝牙设备监听
     *
     * @param dataListener 监听结果回调
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Builds two receivers that share the listener: DataEventReceiver for weight, data,
        // stored-data, battery and height-failure events, and ScaleEventReceiver for user and
        // configuration events. Both start with the current device and user, and each connect call
        // updates them. Passing null removes both, and connect methods then fail with
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (dataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setDataListener--listener==null");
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

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setDataListener--设置蓝牙数据监听");
        // Old receivers are unregistered before being replaced, so no event reaches two listeners.
        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
        }
        scaleDataReceiver = new DataEventReceiver(currentDevice, currentUser, dataListener);
        registerScaleReceivers();
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, dataListener);
        registerRegisterReceivers();
    }

    /**
     * 设置蓝牙设备监听
     * <p>
     * 厨房秤数据监听
     *
     * @param dataListener 监听结果回调
     */
    public void setKitchenDataListener(QNBleKitchenDataListener dataListener) {
        // Replaces or clears the kitchen receiver. It listens for food scale data plus connection
        // state and errors, and connectBleKitchenDevice requires it.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setKitchenDataListener--listener==null");
            if (kitchenEventReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenEventReceiver);
                kitchenEventReceiver = null;
            }
            return;
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenEventReceiver);
        }
        kitchenEventReceiver = new KitchenEventReceiver(dataListener);
        IntentFilter dataFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenEventReceiver, dataFilter);
    }

    /**
     * 设置wsp设备 OTA升级的监听
     *
     * @param otaListener 监听结果回调
     */
    public void setQNBleOTAListener(QNBleOTAListener otaListener) {
        // The OTA receiver listens for start, upgrading, completed, failed and progress actions,
        // plus errors. connectWspDevice and connectUserScaleDevice require it when their config
        // carries OTA data.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (otaListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setQNBleOTAListener--listener==null");
            if (otaEventReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaEventReceiver);
                otaEventReceiver = null;
            }
            return;
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaEventReceiver);
        }
        otaEventReceiver = new OtaEventReceiver(otaListener);
        IntentFilter dataFilter = new IntentFilter("action_ota_start");
        dataFilter.addAction("action_ota_upgrading");
        dataFilter.addAction("action_ota_completed");
        dataFilter.addAction("action_ota_failed");
        dataFilter.addAction("action_ota_progress");
        dataFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaEventReceiver, dataFilter);
    }


    /**
     * 获取配置信息
     */
    public QNConfig getConfig() {
        // Returns the QNConfig held by ConfigHolder, which the constructor seeds. A new QNConfig
        // is built only when the holder returns null, and that one is not stored back.
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 进行体重单位换算
     *
     * @param weight     原体重
     * @param targetUnit 目标单位
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // Maps the SDK unit code to the scale's unit code with UnitConverter, then formats the
        // weight with WeightConverter.
        return WeightConverter.format(weight, UnitConverter.toScaleUnit(targetUnit));
    }

    /**
     * 进行体重单位换算
     *
     * @param weight     原体重
     * @param targetUnit 目标单位
     */
    public double convertWeight(double weight, int targetUnit) {
        // Same unit mapping as the deprecated method, returning the converted number instead of
        // text.
        return WeightConverter.convert(weight, UnitConverter.toScaleUnit(targetUnit));
    }

    /**
     * The shorter overloads fill athlete type 0, no shape, no goal, clothes weight 0, index 0,
     * secret 0 and a null indicator config, then delegate to the full version.
     */
    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, @NonNull QNResultCallback callback) {
        return buildUser(urId, height, sex, birDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(urId, height, sex, birDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(urId, height, sex, birDay, 0, userShape, userGoal, 0, 0, 0, callback);

    }

    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        return buildUser(urId, height, sex, birDay, athleteType, userShape, userGoal, 0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(urId, height, sex, birDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, int athleteType,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret,
                            @NonNull QNResultCallback callback) {
        return buildUser(urId, height, sex, birDay, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 构建一个QNUser
     *
     * @param urId          用户ID
     * @param height        身高
     * @param sex           性别 male 男性  female 女性
     * @param birDay        生日
     * @param athleteType   是否运动员 0 不是 1是
     * @param userShape     用户体型
     * @param userGoal      用户目标
     * @param clothesWeight 衣物重量，不能小于0
     * @param index         用户在秤上的索引，不能小于0
     * @param secret        用户在秤上的密码，不能小于0
     * @param config        用户指示灯信息
     * @param callback      构建User的参数校验的回调
     */
    public QNUser buildUser(@NonNull String urId, int height, @NonNull String sex,
                            @NonNull Date birDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback callback) {
        // Checks run in this order: callback, ready SDK, shape, goal, sex ("male" or "female"
        // exactly), id, birthday, a non-negative age, athlete type 0 or 1, an algorithm for shape
        // and goal, then non-negative clothes weight, index and secret. Height is not checked.
        // Each failure reports and returns null.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--callback==null");
            return null;
        }

        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--还未初始化SDK就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--userShape==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--userGoal==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (sex == null || (!sex.equals("male") && !sex.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--设置gender异常;gender:" + sex);
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (urId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--userId==null");
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (birDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--birthDay==null");
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // A negative DateUtils.getAge result makes the birthday invalid.
        if (DateUtils.getAge(birDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birDay));
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--模式设置参数异常");
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // 校验体型与目标能否匹配到算法
        int selfhood = AlgorithmSelector.selectAlgorithm(userShape, userGoal);
        if (selfhood == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--clothesWeight小于0:" + clothesWeight);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--index:" + index);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildUser--secret:" + secret);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // The user is built only after every check has passed, and OK is reported before it is
        // returned.
        QNUser user = new QNUser().build(urId, height, sex, birDay, athleteType, userShape, userGoal, clothesWeight, index, secret, config);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "构建用户:" + user);
        CheckStatus result = CheckStatus.OK;
        callback.onResult(result.getCode(), result.getMsg());
        return user;
    }

    /**
     * Android原生的BLEDevice转成 QNBleDevice
     *
     * @param device 扫描获取的设备
     */
    public QNBleDevice buildDevice(@NonNull android.bluetooth.BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Needs a callback and a ready SDK. When buildFromScan cannot build a device from the
        // advertisement, null is returned with ERROR_ILLEGAL_ARGUMENT. A successful build returns
        // the device without calling the callback or changing status.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildDevice--callback==null");
            return null;
        }

        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildDevice--参数为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNBleDevice bleDevice = new QNBleDevice().buildFromScan(device, rssi, scanRecord);
        if (bleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildDevice--广播数据异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        return bleDevice;
    }

    /**
     * 在flutter中的插件使用
     *
     * @param mac     mac
     * @param modelId modelId
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        // Builds a device from the model id and MAC alone, with no SDK readiness check.
        return new QNBleDevice().buildFromModel(modelId, mac);
    }


    /**
     * Android原生的BLEDevice转成 QNBleBroadcastDevice
     *
     * @param device 扫描获取的设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull android.bluetooth.BluetoothDevice device,
                                                     int rssi, @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback callback) {
        // There are no null checks on the callback or the arguments. The scan bytes are parsed
        // into a ScanResult, which must pass ScaleBleUtils.isQNScale and ScanValidator. Only types
        // 120 and 121 are built.
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, scanRecord1, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanValidator.isValid(scanResult)) {// 过滤设备
            if (type == 121 || type == 120) {// 广播秤
                QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                broadcastDevice.buildData(appContext, scanResult);
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return broadcastDevice;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildBroadcastDevice--不是广播秤");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildBroadcastDevice--参数异常");
        status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }

    /**
     * Android原生的BLEDevice转成 QNBleKitchenDevice
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull android.bluetooth.BluetoothDevice device,
                                                 int rssi, @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback callback) {
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, scanRecord1, rssi);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        // Type 123 is built with the flag false and type 101 with true. Other recognised types
        // give ERROR_DEVICE_TYPE. Unrecognised scans give ERROR_ILLEGAL_ARGUMENT, reported at the
        // end.
        if (ScaleBleUtils.isQNScale(scanResult) && ScanValidator.isValid(scanResult)) {// 过滤设备
            if (type == 123) {
                QNBleKitchenDevice bleKitchenDevice = new QNBleKitchenDevice();
                bleKitchenDevice.buildData(scanResult, false);
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return bleKitchenDevice;
            } else if (type == 101) {
                QNBleKitchenDevice bleKitchenDevice = new QNBleKitchenDevice();
                bleKitchenDevice.buildData(scanResult, true);
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
                return bleKitchenDevice;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildKitchenDevice--不是厨房秤");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildKitchenDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        }
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }

    /**
     * 构建协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Prepares the same scale and user objects as connectDevice but returns a handler instead
        // of starting a service. It skips the Bluetooth environment check, does not update
        // connectionReceiver, and needs a user instead of building a default one.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler---------------");
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--user==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--delegate==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // 校验监听器是否已经设置
        if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (scaleEventReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // 内部构造用户
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // 记录要连接的蓝牙
        currentDevice = device;
        // The device and user become current although no connection service starts, so
        // disconnectDevice and the user-scale methods act on them afterwards.
        this.currentUser = user;
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(currentDevice);
            scaleDataReceiver.setUser(currentUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(currentDevice);
            scaleEventReceiver.setUser(user);
        }
        // 根据单位配置初始化
        BleScaleConfig bleScaleConfig;
        QNConfig config = ConfigHolder.getInstance().getConfig();

        int scaleUnit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(scaleUnit);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();// 内部构造一个秤数据对象
        int selfhood = AlgorithmSelector.selectAlgorithm(user.getUserShape(), user.getUserGoal());
        if (selfhood == -1) {// 用户体型与目标无法匹配算法
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }
        // 0 or 10 take the device default and a valid user selfhood overrides. Unlike
        // connectDevice, a device default of 1 does not force algorithm 1.
        if (selfhood == 0 || selfhood == 10) {
            selfhood = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            selfhood = user.getSelfhood();
        }
        bleScale.setAlgorithm(selfhood);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleScale.setModelId(device.getModeId());

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());

        // The handler gets the scale, the converted user, the device, the delegate and the
        // application context.
        return new QNBleProtocolHandler(bleScale, bleUser, currentDevice, delegate, appContext);
    }

    /**
     * 设置消息标题和内容
     */
    public void setNotificationInfo(@NonNull String sTitle, @NonNull String pinBody, @NonNull QNResultCallback callback) {
        // When the SDK is not ready, the callback gets the stored status unchanged, which is
        // whatever the last check left there.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkReady) {
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "setNotificationInfo--" + status.getMsg());
            return;
        }
        notificationTitle = sTitle;
        notificationBody = pinBody;
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }


    /**
     * 体质推算
     *
     * @param qnUser      用户
     * @param qnAreaType  地区类型
     * @param weight      体重
     * @param measureTime 测量时间
     * @return 根据地区类型而变化
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int qnAreaType, double weight, Date measureTime) {
        // Returns null when the applied settings turn this off or the user's gender cannot be
        // converted. There is no ready-SDK check.
        if (!SdkSettings.isPhysiqueCalculationEnabled()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "当前配置不支持体质推算");
            return null;
        }
        BleUser user = qnUser.toBleUser(qnUser, false);
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        // Area type 8 is used for the Asia area code, and 1 for any other value.
        int areaType = 1;
        if (qnAreaType == QNAreaType.AreaTypeAsia.getCode()) {
            areaType = 8;
        }
        // The data is filled from height, the age the user computes, gender, athlete type and
        // BleScaleData's protein adjustment before conversion.
        scaleData.initWithSecAthlete(areaType, user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType(), BleScaleData.getAdjustProtein());
        QNScaleData convertScaleData = new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
        return convertScaleData;
    }

    /**
     * 生成秤数据
     *
     * @param user             用户
     * @param modeId           设备型号ID
     * @param weight           重量
     * @param resistance50     阻抗
     * @param secResistance500 二次阻抗
     * @param heartRate        心率
     * @param hString          服务器返回的阻抗信息
     * @param measureTime      秤测量时间
     * @return 校验通过后生成的秤数据，校验失败返回null
     */

    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance50,
                                         int secResistance500, int heartRate, String hString, Date measureTime) {
        // Refuses to run while resistance encryption is on; recalculateScaleData covers that mode.
        // hString must unpack to JSON whose weight, time, model id, heart rate and resistances
        // match the arguments. Any mismatch or JSON error returns null.
        if (SdkSettings.isResistanceEncrypted()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData qnScaleStoreData = new QNScaleStoreData();
        // A null result here means hString could not be unpacked.
        String data = YLPacker.unpack(hString);
        if (data == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "hmac 不合法，无法进行解析");
            return null;
        }
        String hMac = "";
        int hCategory = 0;
        int flag = 0;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String hModelId = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            // heart_rate is optional and reads as 0 when missing, so a heartRate argument of 0
            // matches a record without it.
            int hHeartRate = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                hMac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                hCategory = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                flag = jsonObject.getInt("user_scale_flag");
            }
            // Weight may differ by at most 0.5: 70.0 against 70.4 passes, while 70.0 against 70.6
            // fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "体重不一致," + "weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // The time is compared as text. A numeric record is compared with epoch seconds, a
            // string record with "yyyy-MM-dd HH:mm:ss" in the default time zone. Example: a
            // measureTime of 12,345,678 ms gives "12345".
            String timeString = String.valueOf(measureTime.getTime() / 1000);
            if (hMeasureTime instanceof String) {
                timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
            }
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(timeString)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "上传时间不一致," + "measureTime=" + timeString + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modeId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modeId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "心率不一致," + "heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // The resistances are ints, so the 0.5 tolerance accepts only exact matches: 500
            // against 501 fails.
            if (Math.abs(resistance50 - hResistance50) > 0.5 || Math.abs(secResistance500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "阻抗不一致," + "resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "阻抗不一致," + "secResistance=" + secResistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The device is rebuilt from the model id and the record's MAC. The MAC stays an empty
        // string when the record has none.
        QNBleDevice qnBleDevice = new QNBleDevice().buildFromModel(modeId, hMac);
        qnScaleStoreData.setUser(user);
        qnScaleStoreData.setWeight(weight);
        // Inner values round half up from decimal text: inner50 = 3 × sec500 − 1.5 × r50 and
        // inner500 = 1.5 × r50 − sec500. Example: r50 500 and sec500 400 give 1200 − 750 = 450 and
        // 750 − 400 = 350.
        qnScaleStoreData.setInnerResistance50(new BigDecimal(String.valueOf(secResistance500 * 3 - resistance50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        qnScaleStoreData.setInnerResistance500(new BigDecimal(String.valueOf(resistance50 * 1.5 - secResistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        qnScaleStoreData.setHeartRate(heartRate);
        qnScaleStoreData.setCategory(hCategory);
        qnScaleStoreData.setMeasureTime(measureTime);
        qnScaleStoreData.setUserScaleFlag(flag);
        qnScaleStoreData.setDevice(qnBleDevice);
        return qnScaleStoreData.generateScaleData();
    }


    /**
     * 获取手机当前系统蓝牙状态
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns enum ordinals, so each number depends on QNBLEState's declaration order. Support
        // and permission are checked before the adapter. Any exception while reading the adapter
        // yields Unknown.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            } else if (!BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOff.ordinal();
            }
            return QNBLEState.Unknown.ordinal();
        } catch (Exception e) {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * 厨房秤连接
     *
     * @param kitchenDevice 秤参数
     * @param callback      秤连接蓝牙回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice,
                                        @NonNull QNResultCallback callback) {
        // Needs a callback, a ready SDK, a device with a MAC, a receiver from
        // setKitchenDataListener and a passing Bluetooth check. The kitchen device is tracked
        // apart from currentDevice, and disconnectByMac checks it first.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectBleKitchenDevice");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectBleKitchenDevice--" + status.getMsg());
            return;
        }

        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectBleKitchenDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (kitchenEventReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!checkBluetoothEnvironment(callback)) {// 需要支持蓝牙、蓝牙必须打开、前提权限已授权
            return;
        }
        this.kitchenDevice = kitchenDevice;
        kitchenEventReceiver.setDevice(kitchenDevice);
        BleScale bleScale = new BleScale();
        bleScale.setMac(kitchenDevice.getMac());
        // The scale object carries only the MAC and category 101 for the kitchen manager.
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置连接厨房秤SDK配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Stores the config directly in KitchenConfigManager, with no readiness check.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * 设备恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Only ScaleWspBleService is asked to reset, whatever the current device is. A false
        // result is reported as ERROR_DEVICE_TYPE. There is no ready-SDK or null-callback check.
        boolean isReset = ScaleWspBleService.reset(appContext);
        if (isReset) {
            CheckStatus result = CheckStatus.OK;
            callback.onResult(result.getCode(), result.getMsg());
        } else {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
        }
    }

    /**
     * 切换用户
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        // Needs a current device. It applies the same selection rules as connectDevice, then the
        // WSP conversion and the eight-electrode override. Only ScaleVAManagerService receives the
        // user, and a false result becomes ERROR_DEVICE_TYPE.
        if (currentDevice == null) {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser, currentDevice.isUserScale());
        int selfhood = AlgorithmSelector.selectAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (selfhood == -1) {// 用户体型与目标无法匹配算法
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectUserScaleDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (selfhood == 0 || selfhood == 10) {
            selfhood = currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            selfhood = qnUser.getSelfhood();
        }
        if (currentDevice.getDefaultAlgorithm() == 1) {
            selfhood = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "切换到用户 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "fmf: " + SdkSettings.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), selfhood));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "switchUserScaleUser--使用算法:" + selfhood + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);//8电极的wsp 算法为7
        }
        boolean switchUserScaleUser = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);
        if (switchUserScaleUser) {
            CheckStatus result = CheckStatus.OK;
            callback.onResult(result.getCode(), result.getMsg());
        } else {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
        }
    }

    /**
     * Dispatches on the current device's scale category: 128, 129 and 134 go to the VA manager,
     * 131 to the old WSP service and 132 to the new one. Any other category, no current device, or
     * a false result reports ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> userIndex, QNResultCallback callback) {
        boolean isSuccess = false;
        if (currentDevice != null) {
            switch (currentDevice.getScaleCategory()) {
                case 128:
                    isSuccess = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndex);
                    break;
                case 129:
                    isSuccess = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndex);
                    break;
                case 131:
                    isSuccess = ScaleWspBleService.deleteUser(appContext, userIndex);
                    break;
                case 132:
                    isSuccess = ScaleNewWspService.deleteUser(appContext, userIndex);
                    break;
                case 134:
                    isSuccess = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndex);
                    break;
            }
        }
        if (isSuccess) {
            CheckStatus result = CheckStatus.OK;
            callback.onResult(result.getCode(), result.getMsg());
        } else {
            CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(result.getCode(), result.getMsg());
        }
    }

    /**
     * Needs both a current user and a current device. The VA, old WSP or new WSP service is chosen
     * by device kind. Anything else, or a false result, falls through to ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double identifyWeight, QNResultCallback callback) {
        if (currentUser != null && currentDevice != null) {
            boolean updateUserScaleIdentifyWeight = false;
            if (currentDevice.isVaScale()) {
                updateUserScaleIdentifyWeight = ScaleVAManagerService.getInstance(appContext).identifyWeight(identifyWeight);
            } else if (currentDevice.isOldWspScale()) {
                updateUserScaleIdentifyWeight = ScaleWspBleService.identifyWeight(appContext, identifyWeight);
            } else if (currentDevice.isNewWspScale()) {
                updateUserScaleIdentifyWeight = ScaleNewWspService.identifyWeight(appContext, identifyWeight);
            }
            if (updateUserScaleIdentifyWeight) {
                CheckStatus result = CheckStatus.OK;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }
        }

        CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(result.getCode(), result.getMsg());
    }

    /**
     * VA and old WSP scales receive both flags. A new WSP scale receives nothing and fails. Other
     * scales succeed only when isNormalPregnantScale is true, and then only the close flag goes to
     * ScaleBleService.
     */
    public void setFatMeasurementSwitch(boolean isCloseMeasureFat, boolean isLongTimeValid, QNResultCallback callback) {
        if (currentUser != null && currentDevice != null) {
            boolean updateUserScaleIdentifyWeight = false;
            if (currentDevice.isVaScale()) {
                updateUserScaleIdentifyWeight = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(isCloseMeasureFat, isLongTimeValid);
            } else if (currentDevice.isOldWspScale()) {
                updateUserScaleIdentifyWeight = ScaleWspBleService.setFatMeasurementSwitch(appContext, isCloseMeasureFat, isLongTimeValid);
            } else if (!currentDevice.isNewWspScale()) {
                if (currentDevice.isNormalPregnantScale()) {
                    updateUserScaleIdentifyWeight = ScaleBleService.setMeasureFatMode(appContext, isCloseMeasureFat);
                }
            }
            if (updateUserScaleIdentifyWeight) {
                CheckStatus result = CheckStatus.OK;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }
        }

        CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(result.getCode(), result.getMsg());
    }

    /**
     * Only VA scales take the switch. Every other case, including a missing user or device,
     * reports ERROR_DEVICE_TYPE.
     */
    public void setBabyCarryingModelSwitch(boolean babyCarryingModelSwitch, QNResultCallback callback) {
        if (currentUser != null && currentDevice != null) {
            boolean updateUserScaleIdentifyWeight = false;
            if (currentDevice.isVaScale()) {
                updateUserScaleIdentifyWeight = ScaleVAManagerService.getInstance(appContext).setBabyCarryingModelSwitch(babyCarryingModelSwitch);
            }
            if (updateUserScaleIdentifyWeight) {
                CheckStatus result = CheckStatus.OK;
                callback.onResult(result.getCode(), result.getMsg());
                return;
            }
        }

        CheckStatus result = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(result.getCode(), result.getMsg());
    }



    /**
     * 读取SDK授权的设备型号信息
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Returns null when the SDK is not ready. The map holds "update_time_stamp" with the
        // applied stamp, then one entry per authorised model keyed by its internal model. For a
        // duplicate internal model, the later entry wins.
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        Map<String, String> modelMap = new HashMap<>();
        modelMap.put("update_time_stamp", String.valueOf(SdkSettings.updateTimeStamp));
        List<FileData.ModelsBean> models = SdkSettings.models;
        for (int i = 0; i < models.size(); i++) {
            modelMap.put(models.get(i).getInternalModel(), models.get(i).getModel());
        }
        CheckStatus result = CheckStatus.OK;
        callback.onResult(result.getCode(), result.getMsg());
        return modelMap;
    }

    /**
     * 围度尺连接
     *
     * @param rulerDevice 围度尺参数
     * @param callback    连接蓝牙回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Needs an earlier setBleRulerListener, which creates rulerReceiver. There is no ready-SDK
        // or Bluetooth environment check. The receiver gets the device before the service starts,
        // so disconnectByMac can match its MAC.
        if (rulerReceiver != null) {
            rulerReceiver.setDevice(rulerDevice);
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectRulerDevice--BleRulerListener==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // The tape user carries an empty user id plus the device's MAC, model id and Bluetooth
        // name.
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        TapeBleService.start(appContext, tapeUser);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开连接围度尺蓝牙设备
     *
     * @param qnBleDevice 设置断开的设备
     * @param callback    断开连接回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice qnBleDevice, @NonNull QNResultCallback callback) {
        // Goes through the MAC form of disconnectDevice, so it needs a ready SDK. disconnectByMac
        // then matches the ruler's MAC.
        disconnectDevice(qnBleDevice.getMac(), callback);
    }

    /**
     * 秤数据计算
     *
     * @param user              用户
     * @param privateResistance 阻抗
     * @param publicResistance  二次阻抗
     * @param hString           服务器返回的阻抗信息
     * @param callback          回调
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int privateResistance, int publicResistance, String hString, QNResultCallback callback) {
        // Counterpart of generateScaleData for settings with resistance encryption on. Values come
        // from the unpacked record, and the two given resistances are only checked against it.
        // Failures report SHOULD_ENABLE_RES_ENCRYPT, INVALIDATE_HMAC or DATA_VALIDATION_FAILED.
        if (!SdkSettings.isResistanceEncrypted()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "未启用阻抗加密时不能使用此方法!");
            CheckStatus result = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            callback.onResult(result.getCode(), result.getMsg());
            return null;
        }
        QNScaleStoreData qnScaleStoreData = new QNScaleStoreData();
        int flag = 0;
        String data = YLPacker.unpack(hString);
        if (data == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "hmac 不合法，无法进行解析");
            CheckStatus result = CheckStatus.INVALIDATE_HMAC;
            callback.onResult(result.getCode(), result.getMsg());
            return null;
        }
        try {
            int hCategory = 0;
            String hMac = "";
            JSONObject jsonObject = new JSONObject(data);
            String hModelId = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                hMac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                hCategory = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                flag = jsonObject.getInt("user_scale_flag");
            }
            Date measureTime;
            // A string time is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone, and a
            // number is read as epoch seconds. Example: 12345 becomes 12,345,000 ms. A parse
            // failure lands in the catch as INVALIDATE_HMAC.
            if (hMeasureTime instanceof String) {
                measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) hMeasureTime);
            } else {
                measureTime = new Date(Long.valueOf(hMeasureTime.toString()) * 1000);
            }
            if (TextUtils.isEmpty(hModelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "设备型号为空");
                CheckStatus result = CheckStatus.INVALIDATE_HMAC;
                callback.onResult(result.getCode(), result.getMsg());
                return null;
            }
            BleScaleData bleScaleData = new BleScaleData();
            // If calcCalibrationPublicResistance returns 0 for either given resistance at the
            // record's weight, validation fails before the comparison below.
            if (bleScaleData.calcCalibrationPublicResistance(hWeight, privateResistance) == 0
                    || bleScaleData.calcCalibrationPublicResistance(hWeight, publicResistance) == 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "校验失败");
                CheckStatus result = CheckStatus.DATA_VALIDATION_FAILED;
                callback.onResult(result.getCode(), result.getMsg());
                return null;
            }
            // Both given resistances go through calcDecryptPublicResistance and must land within
            // 0.5 of the record's values. These are doubles, so the tolerance lets small fractions
            // through.
            double decryptPrivateResistance50 = bleScaleData.calcDecryptPublicResistance(hWeight, privateResistance);
            double decryptPublicResistance500 = bleScaleData.calcDecryptPublicResistance(hWeight, publicResistance);
            if (Math.abs(decryptPrivateResistance50 - hResistance50) > 0.5 || Math.abs(decryptPublicResistance500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "阻抗不一致");
                CheckStatus result = CheckStatus.DATA_VALIDATION_FAILED;
                callback.onResult(result.getCode(), result.getMsg());
                return null;
            }
            QNBleDevice qnBleDevice = new QNBleDevice().buildFromModel(hModelId, hMac);

            // The store data uses the record's weight, resistances and heart rate, not the
            // caller's inputs. Only the user comes from the arguments.
            qnScaleStoreData.setUser(user);
            qnScaleStoreData.setWeight(hWeight);
            qnScaleStoreData.setInnerResistance50(hResistance50);
            qnScaleStoreData.setInnerResistance500(hResistance500);
            qnScaleStoreData.setHeartRate(hHeartRate);
            qnScaleStoreData.setCategory(hCategory);
            qnScaleStoreData.setMeasureTime(measureTime);
            qnScaleStoreData.setUserScaleFlag(flag);
            qnScaleStoreData.setDevice(qnBleDevice);
            // OK is reported before generateScaleData runs. If that call throws, the catch reports
            // INVALIDATE_HMAC as a second result.
            CheckStatus result = CheckStatus.OK;
            callback.onResult(result.getCode(), result.getMsg());
            return qnScaleStoreData.generateScaleData();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.3", "解析hmac出错");
            CheckStatus result = CheckStatus.INVALIDATE_HMAC;
            callback.onResult(result.getCode(), result.getMsg());
            return null;
        }
    }

    /**
     * Passes the flag straight to BleUtils, without any readiness check.
     */
    public void setIgnoreAdvertise(boolean isFilter) {
        BleUtils.setIgnoreAdvertise(isFilter);
    }

}
