/*
 * Exposes one shared instance that gates the scale Bluetooth services behind an app-id and package
 * check, then runs scanning, connecting and disconnecting for several device families. Init runs
 * through initSdk, InitTask, initFromFile, decodeFileData and sometimes fetchFirstDataFile, and
 * ends in verifyPackageName, which sets the static sdkInitialized flag that the scan, connect,
 * disconnect and build calls check. The listener setters create LocalBroadcastManager receivers,
 * and the connect methods refuse to run until those receivers exist. A connect call turns the
 * chosen QNBleDevice and QNUser into a BleScale and BleUser pair, records them as currentDevice
 * and currentUser, pushes them into the receivers and starts the matching service. Results go back
 * as QNResultCallback codes, and the latest one is usually also kept in the static lastStatus.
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
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.ble.core.config.ConfigManager;
import sdk.ble.core.config.UnitConverter;
import sdk.ble.core.receiver.BleStateReceiver;
import sdk.ble.core.receiver.ConnectionReceiver;
import sdk.ble.core.receiver.DiscoveryReceiver;
import sdk.ble.core.util.AlgorithmUtils;
import sdk.ble.core.util.DateUtils;
import sdk.ble.core.util.DeviceUtils;
import sdk.ble.core.util.FileDataParser;
import sdk.ble.core.util.FileUtils;
import sdk.ble.core.util.HttpUtils;
import sdk.ble.core.util.LocationUtils;
import sdk.ble.core.util.PreferenceStore;
import sdk.ble.core.util.SdkFileConfig;
import sdk.ble.core.util.WeakRefAsyncTask;
import sdk.ble.core.util.WeightUtils;

/**
 * qnsdk中用于蓝牙相关功能的api
 */
public class QNBleApi implements QNUnit {

    /**
     * Scan tag that startBleDeviceDiscovery passes to both BleScanService.startScan overloads.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Set by every initSdk overload once its null and BLE checks pass. decodeFileData compares the
     * packed file's id with it, checkAppId compares it with SdkFileConfig.appId,
     * fetchFirstDataFile uses it as both request parameter and cache key, and
     * registerWiFiBleDevice sends it with each registration request.
     */
    private String appId;
    /**
     * Rebuilt by connectWspDevice and connectUserScaleDevice only after every WiFi field has
     * passed validation, then attached to the BleScale of that call.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Device of the last connect call or buildProtocolHandler that got past its argument checks.
     * disconnectByMac only accepts this device's MAC and clears the field 200 ms after stopping
     * the services. switchUserScaleUser, deleteScaleUsers and setFatMeasurementSwitch read its
     * default algorithm, category and VA flag.
     */
    private QNBleDevice currentDevice;

    /**
     * User paired with currentDevice and set in the same places. When it is null,
     * updateUserScaleIdentifyWeight and setFatMeasurementSwitch report ERROR_DEVICE_TYPE without
     * calling the VA service. connectDevice stores a default user here when it is given none.
     */
    private QNUser currentUser;

    /**
     * MACs for which registerWiFiBleDevice reports OK at once without a request. The list object
     * itself is handed to each RegisterDeviceTask.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * Entries of the config file's comma-separated package list, refilled by decodeFileData.
     * checkAppId needs the app's package name to equal one entry exactly, and an empty list lets
     * any package pass.
     */
    private List<String> packageNames = new ArrayList<>();

    /**
     * Stored by setNotificationInfo once init has succeeded; both start as empty strings.
     */
    private String notifyTitle = "";
    private String notifyContent = "";

    /**
     * Application context taken from the first getInstance call. Every service start, receiver
     * registration and file read goes through it, so the API never holds on to an activity
     * context.
     */
    private Context appContext;
    /**
     * Runs the delayed completion in disconnectByMac and is handed to each DiscoveryReceiver.
     * ApiHandler calls Handler's no-argument constructor, so it is bound to the Looper of the
     * thread that first called getInstance.
     */
    private ApiHandler handler;
    /**
     * Preference store keyed by appId that holds the time of the last successful server fetch.
     * fetchFirstDataFile reads it to decide whether the 30-minute cache window is still open.
     */
    private PreferenceStore cacheStore;

    /**
     * Created together with dataReceiver by setDataListener. connectDevice, connectWspDevice,
     * connectUserScaleDevice and buildProtocolHandler report ERROR_MISS_DATA_LISTENER while either
     * receiver is null.
     */
    private ScaleEventReceiver scaleReceiver;
    /**
     * Created by setQNBleOTAListener. The WSP and user-scale connect methods need it only when
     * their config carries an OTA config.
     */
    private OTAEventReceiver otaReceiver;

    private DataReceiver dataReceiver;
    /**
     * Created by setKitchenDataListener and required by connectBleKitchenDevice.
     */
    private KitchenReceiver kitchenReceiver;

    /**
     * Registered on the application context rather than through LocalBroadcastManager, because
     * ACTION_STATE_CHANGED is a system broadcast. Either registerConnectionReceivers or
     * setBleStateListener creates it, whichever runs first, and setBleStateListener attaches the
     * listener.
     */
    private BleStateReceiver bluetoothStateReceiver;
    /**
     * Created once by registerConnectionReceivers during initSdk. Connect methods give it the
     * current device. connectDeviceSetWiFi stores a WiFi config in it, which connectDevice reads
     * back for type 140 devices.
     */
    private ConnectionReceiver connectionReceiver;

    /**
     * Replaced on every non-null setBleDeviceDiscoveryListener call and cleared on a null one.
     * startBleDeviceDiscovery needs both this receiver and discoveryListener to be set.
     */
    private DiscoveryReceiver discoveryReceiver;

    /**
     * A null setBleDeviceDiscoveryListener leaves this field as it is and clears only
     * discoveryReceiver, which is enough to make startBleDeviceDiscovery fail.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;

    /**
     * Set by connectBleKitchenDevice. While it is non-null, disconnectByMac stops the kitchen
     * connection when the MAC passed is this device's.
     */
    private QNBleKitchenDevice kitchenDevice;

    /**
     * Static, so it belongs to the class rather than to the instance. verifyPackageName is the
     * only place that sets it true. checkAppId sets it false at the start of every check, so a
     * failing re-init locks the gated calls again even after an earlier success.
     */
    static boolean sdkInitialized = false;

    /**
     * Shared by every call. Most methods overwrite it before calling back, but
     * setNotificationInfo reports whatever value the previous call left.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * 初始化callback
     */
    private QNResultCallback initCallback;

    /**
     * Runs once through InstanceHolder. It keeps only application-context references and installs
     * a default QNConfig, as the following lines show.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        handler = new ApiHandler(context.getApplicationContext());
        cacheStore = PreferenceStore.getInstance(context.getApplicationContext());

        // A default QNConfig is installed at construction, so getConfig, the scan methods and the
        // connect methods find a non-null config until something else replaces it.
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取QNBleApi实例
     *
     * @param context
     * @return QNBleApi
     */
    public static QNBleApi getInstance(Context context) {
        // Only the first call's context is kept. Later calls ignore the context they pass and get
        // the same instance.
        InstanceHolder.init(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 注册蓝牙广播数据
     */
    private void registerConnectionReceivers() {
        // Called from every initSdk, including ones that later fail. Receivers are created only
        // when missing, so repeated calls keep the existing ones. SDK actions arrive through
        // LocalBroadcastManager.
        if (connectionReceiver == null) {
            // The SDK connection actions below are app-internal broadcasts, which is why this
            // receiver goes through LocalBroadcastManager.
            connectionReceiver = new ConnectionReceiver();

            IntentFilter connectionFilter = new IntentFilter();
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
            connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            mLocalBroadcastManager.registerReceiver(connectionReceiver, connectionFilter);
        }

        // ACTION_STATE_CHANGED comes from the system, so this receiver is registered on
        // appContext. setBleStateListener with a null listener unregisters it from the same
        // context.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            IntentFilter bluetoothFilter = new IntentFilter();
            bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
        }
    }

    /**
     * 注册数据
     */
    private void registerDataReceivers() {
        // dataReceiver must already exist when this runs; setDataListener creates it just before
        // the call. The connection-state action is also in the scale and kitchen receivers'
        // filters, so one state change reaches every registered receiver.
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");

        // LocalBroadcastManager keeps the receiver until setDataListener unregisters it. That
        // happens on a null listener, or just before a replacement receiver is registered.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, dataFilter);
    }

    /**
     * 注册蓝牙事件广播消息
     */
    private void registerScaleReceivers() {
        // Covers serial number, user register, delete and visit results, sync completion, location
        // and serial results, reset results, identify-weight results and scale-config results,
        // plus connection state. setDataListener calls it right after creating scaleReceiver.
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

        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, scaleFilter);
    }


    /**
     * 读取初始化文件并进行sdk初始化
     *
     * @param firstDataFilePath 文件
     * @param isLocal           是否是本地缓存的文件
     * @param callback
     */
    private void initFromFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // Reached from InitTask with the caller's path and isLocal false, and from
        // fetchFirstDataFile with the cached file path and isLocal true. Every read problem
        // reports ERROR_FIRST_DATA_FILE_URI and leaves sdkInitialized unchanged.
        if (!FileUtils.isFileValid(appContext, firstDataFilePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            callback.onResult((lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI).getCode(), lastStatus.getMsg());
            return;
        }
        // Newline characters are removed and the ends trimmed before unpacking, so a file saved
        // with wrapped lines still unpacks as one string.
        String finaleValue = FileUtils.readFile(appContext, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "initSdk--初始化文件读取数据:" + finaleValue + "；isLocal：" + isLocal);

        if (finaleValue == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "initSdk--初始化文件地址错误");
            callback.onResult((lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI).getCode(), lastStatus.getMsg());
            return;
        }

        // A file that is empty after trimming is reported with the same bad-file code as an
        // invalid path.
        if (finaleValue.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "initSdk--初始化文件读取数据异常,数据为空");
            callback.onResult((lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI).getCode(), lastStatus.getMsg());
            return;
        }

        // isLocal travels on to decodeFileData, where it decides between the stale-cache shortcut
        // and the online check.
        decodeFileData(finaleValue, isLocal, callback);
    }

    /**
     * Unpacks the text with YLPacker and parses it into FileData. A parse failure gives
     * ERROR_INIT_FILE. A cached file that is older, or belongs to another app id, only triggers a
     * package check against the current configuration. Any other file must match the app id and
     * package, and is then applied to SdkFileConfig.
     */
    private void decodeFileData(String finaleValue, boolean isLocal, QNResultCallback callback) {
        String inSource = YLPacker.unpack(finaleValue);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.10", "decodeFileData：" + inSource);
        FileData fileData = FileDataParser.parse(inSource);

        // 解包后解析失败，认证失败
        if (fileData == null) {
            // After a parse failure the callback gets ERROR_INIT_FILE, and neither SdkFileConfig
            // nor packageNames changes.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "decodeFileData--解析出来的数据异常：" + inSource);
            callback.onResult((lastStatus = CheckStatus.ERROR_INIT_FILE).getCode(), lastStatus.getMsg());
            return;
        } else {
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.10", "decodeFileData--fileData：" + fileData);
            // 本地文件比当前数据旧或appId不一致时，只进行包名校验
            if (isLocal && (SdkFileConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkFileConfig.appId.equals(fileData.getAppId()))) {
                // The cached file is set aside here: SdkFileConfig keeps its current values and
                // only checkAppId runs against them. Example: with update stamp 200 already
                // applied and a cached file stamped 150, the cached file is ignored. A cached file
                // stamped 250 with the same app id goes on to the checks below.
                verifyPackageName(callback);
                return;
            } else {
                // This app id comparison ignores case. checkAppId later compares this.appId with
                // the applied SdkFileConfig.appId using exact equals.
                if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
                    callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
                    return;
                }
                // contains runs on the whole comma-separated string, so this is a substring test.
                // The exact per-entry comparison happens in checkAppId after packageNames is
                // refilled below. An empty package string skips this test.
                if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
                    callback.onResult((lastStatus = CheckStatus.ERROR_PACKAGE_NAME).getCode(), lastStatus.getMsg());
                    return;
                }
            }
            // From here the file is accepted. SdkFileConfig takes its values, including the app id
            // that checkAppId reads as the expected one.
            SdkFileConfig.apply(fileData);
            // The online check runs only for server type 0 read from a caller-supplied file. A
            // cached file never starts another fetch, so fetchFirstDataFile and initFromFile
            // cannot keep calling each other.
            boolean hasInternetCheckFile = fileData.getServerType() == 0 && !isLocal;
            // packageNames is cleared first so entries from an earlier init do not survive.
            // split(",") keeps any spaces around the names, and checkAppId compares entries
            // exactly.
            packageNames.clear();
            if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
            }
            if (hasInternetCheckFile) {
                QNLogUtils.log("decodeFileData--联网检查配置文件合法性");

                // The package check reports through the callback before the fetch starts.
                // fetchFirstDataFile can then report again through the same callback when it
                // reaches its own result.
                verifyPackageName(callback);

                // this.appId is both the request parameter and the cache-store key for the last
                // fetch time.
                fetchFirstDataFile(this.appId, callback);
            } else {
                verifyPackageName(callback);
                QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
            }
        }
    }

    /**
     * Final step of every init path that gets past parsing. It runs checkAppId, reads the verdict
     * from lastStatus, and on OK installs a default ScanConfig and sets sdkInitialized. A null
     * callback is skipped, and the outcome then shows only in the flag and the log.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppId(this.appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // On each successful check a freshly built default ScanConfig is handed to
            // ScanConfigManager before scanning is allowed.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null)
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "包名校验成功");
        } else {
            // Already false from checkAppId. It is set again here so the failure branch does not
            // depend on that.
            sdkInitialized = false;
            if (callback != null)
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 从服务器读取初始化数据
     *
     * @param appId
     * @param callback
     */
    private void fetchFirstDataFile(final String appId, QNResultCallback callback) {
        // 30分钟内使用本地文件，否则请求服务器
        long lastTs = cacheStore.getLong(appId, 0L);
        // Cache window is 30 * 60000 = 1,800,000 ms. With nothing stored the default 0 makes the
        // gap huge, so the first call always requests. A call 10 minutes (600,000 ms) after a
        // stored success reuses the cached file instead.
        if (System.currentTimeMillis() - lastTs >= 30 * 60000) {
            try {
                // The raw response is kept as well as the unpacked text. The raw string is what
                // gets written to the local file, and decodeFileData unpacks it again later.
                String result = HttpUtils.requestFirstData(appId);
                String decodedStr = YLPacker.unpack(result);

                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "请求结果:", decodedStr);

                JSONObject json = new JSONObject(decodedStr);
                // A response without a "code" field makes getString throw a JSONException, which
                // the catch block handles like any other failed request.
                String code = json.getString("code");
                // Server code "50000" ends init with ERROR_INVALIDATE_APP_ID and does not fall
                // back to the cached file. Code "20001" is turned into an exception, so the catch
                // block falls back to the cache as it does for network errors.
                if (code.equalsIgnoreCase("50000")) {
                    callback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
                    return;
                } else if (code.equalsIgnoreCase("20001")) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                }
                long currentTs = System.currentTimeMillis();
                // The fetch time is stored before the file is written, so a write failure still
                // opens a new 30-minute window. The catch block then uses whatever cached file
                // already exists.
                cacheStore.putLong(appId, currentTs);
                if (!FileUtils.writeLocalFile(appContext, result)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
                // Re-enters initFromFile with isLocal true. decodeFileData does not fetch again
                // from that call.
                initFromFile(FileUtils.getLocalFilePath(appContext), true, callback);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "请求异常" + e.getLocalizedMessage());
                // If no file has ever been cached, the check falls back to the SdkFileConfig
                // values already applied from the caller's file.
                if (!FileUtils.hasLocalFile(appContext)) {
                    QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                    verifyPackageName(callback);
                } else {
                    // After any failure, an earlier cached file is read as if the request had
                    // never been made.
                    initFromFile(FileUtils.getLocalFilePath(appContext), true, callback);
                }
            }
        } else {
            // Inside the 30-minute window the cached file is read and no request is made.
            initFromFile(FileUtils.getLocalFilePath(appContext), true, callback);
        }
    }

    /**
     * Writes its verdict only into lastStatus and never calls back; verifyPackageName reads the
     * result. A null or different id gives ERROR_INVALIDATE_APP_ID. Otherwise an empty
     * packageNames gives OK, and a non-empty one needs an exact match. Example: with entries [a.b,
     * c.d], package c.d gives OK and package c.de gives ERROR_PACKAGE_NAME.
     */
    private void checkAppId(String appId) {
        // Cleared first, so the flag stays false unless verifyPackageName sees OK straight after.
        sdkInitialized = false;
        String correctId = SdkFileConfig.appId;
        if (appId != null && appId.equals(correctId)) {
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
            } else {
                String packageName = appContext.getPackageName();
                boolean match = false;
                // Linear scan that stops at the first equal entry; duplicates in the list change
                // nothing.
                for (String pn : packageNames) {
                    if (pn.equals(packageName)) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    lastStatus = CheckStatus.OK;
                } else {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * 发送增强广播（安卓21以上）
     *
     * @param bleConfig
     */
    private void startEnhancedBroadcast(QNConfig bleConfig) {
        // Advertising needs API 21 or higher. Below that the call does nothing and scanning goes
        // on without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "发送增强广播");
            // Both callbacks are empty, so a failed advertising start is not reported to the
            // caller or the log.
            AdvertiseStatusCallback callback = new AdvertiseStatusCallback() {
                @Override
                public void onStartFailure() {

                }

                @Override
                public void onStartSuccess() {

                }
            };
            // Only the unit changes between calls: the configured QNConfig unit is converted with
            // UnitTransform.bleToBroadcast. The address and code arguments are fixed literals.
            QNAdvertiseManager.getInstance(callback).advertise(appContext,
                    "00:00:00:00:00:00",
                    "0000",
                    UnitTransform.bleToBroadcast(bleConfig.getUnit()));
        }
    }


    /**
     * 停止增强广播（安卓21以上）
     */
    private void stopEnhancedBroadcast() {
        // Same API 21 limit as startEnhancedBroadcast. A new empty callback is built only to
        // obtain the QNAdvertiseManager instance and stop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseStatusCallback callback = new AdvertiseStatusCallback() {
                @Override
                public void onStartFailure() {

                }

                @Override
                public void onStartSuccess() {

                }
            };
            QNAdvertiseManager.getInstance(callback).stop(appContext);
        }
    }

    /**
     * 检查蓝牙
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback initCallback) {
        // 手机设备是否支持BLE蓝牙
        if (!BleUtils.isSupportBLE(appContext)) {
            // Checks run in the order BLE support, adapter enabled, then location. The first
            // failure reports through the given callback and returns false, so callers just
            // return. A true result means this method has not called the callback, leaving the
            // caller to report success.
            initCallback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "checkBle--不支持蓝牙BLE");
            return false;
        }

        // 是否开启蓝牙
        if (!BleUtils.isEnable(appContext)) {
            initCallback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "checkBle--没有开启蓝牙");
            return false;
        }

        // Location checks are skipped when QNConfig says not to check GPS, or when BleUtils
        // reports Android 12 mode. A missing config leaves them on.
        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        boolean hasNotGPS = false;
        if (bleConfig != null)
            hasNotGPS = bleConfig.isNotCheckGPS();

        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            hasNotGPS = true;
        }

        if (!hasNotGPS) {
            // 检查是否获取到定位权限
            if (!BleUtils.hasLocationPermission(appContext)) {

                // Missing location permission blocks the operation only while location checks are
                // on.
                initCallback.onResult((lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION).getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "checkBle--没有定位权限");
                return false;
            }

            // 是否开启位置服务
            if (!BleUtils.isLocationOpen(appContext)) {
                // Location services being off is only logged as a warning; the method still
                // returns true.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 根据设备mac断开蓝牙连接
     *
     * @param mac
     * @param callback
     */
    private void disconnectByMac(String mac, final QNResultCallback callback) {
        // The kitchen path is taken when mac is that of kitchenDevice.
        if (kitchenDevice != null && kitchenDevice.getMac().equals(mac)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else {
            // For other devices the MAC must belong to currentDevice. Disconnecting with no
            // current device counts as success and calls back at once, without the 200 ms delay or
            // any stop call.
            if (currentDevice == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--还没有设置连接设备就调用断开连接");
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                return;
            }

            // String.equals is case sensitive, so the same address in another letter case gives
            // ERROR_ILLEGAL_ARGUMENT.
            if (!mac.equals(currentDevice.getMac())) {
                callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }

            // Which services stop depends on the device. Type 120 without one-to-one stops only
            // the broadcast service. Type 140 stops the VA manager or the WSP service, plus the
            // broadcast service when one-to-one. Type 160 stops the height service, plus the
            // broadcast service when one-to-one. Any other type stops the BLE, broadcast and
            // kitchen services together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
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
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice方法调用");

        // currentDevice stays set for 200 ms after the stop calls. It is then cleared, unless
        // another device was set meanwhile, and the callback run, on the handler's thread.
        final QNBleDevice disconnectedDevice = currentDevice != null && mac.equals(currentDevice.getMac()) ? currentDevice : null;
        // The stop calls above have already been issued, so only the field reset and the success
        // report wait for the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An identity comparison against the device captured before the delay. In the
                // kitchen path that capture is null unless currentDevice also carries the kitchen
                // MAC.
                if (currentDevice == disconnectedDevice) {
                    currentDevice = null;
                }

                // After the delay the callback always gets OK, whichever branch ran above.
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
            }
        }, 200);

    }


    /**
     * +**************************************************************************************************************
     * 蓝牙相关接口
     * +**************************************************************************************************************
     **/
    /**
     * 初始化方法
     * {@link QNLogListener}
     * {@link QNBleConnectionChangeListener}
     * {@link QNBleStateListener}
     *
     * @param appId
     * @param firstDataFilePath 设备初始化数据文件
     * @param initCallback
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback initCallback) {
        // Null checks come before the BLE support check. A null callback is only logged, since
        // there is nothing to report to.
        if (initCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--appId为null");
            initCallback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--firstDataFile为null");
            initCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        // An unsupported phone fails here, before any file is read or receiver registered.
        if (!BleUtils.isSupportBLE(appContext)) {
            initCallback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // appId is stored before the file is read because decodeFileData compares the file's id
        // with this field.
        this.appId = appId;

        try {
            // The callback is parked in initCallback for InitTask. A second initSdk call made
            // while the first is still pending replaces it.
            this.initCallback = initCallback;
            // The outcome reaches the caller through initCallback from initFromFile and the
            // methods it calls, not from anything this method returns.
            new InitTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "读取文件数据异常：" + e.toString());
            // Only an exception thrown while starting the task reaches this catch. Problems in the
            // file itself are reported further down the chain.
            initCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
        }

        registerConnectionReceivers();
    }


    /**
     * 初始化方法
     * {@link QNLogListener}
     * {@link QNBleConnectionChangeListener}
     * {@link QNBleStateListener}
     *
     * @param appId
     * @param firstUri 设备初始化数据文件
     * @param initCallback
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstUri, @NonNull QNResultCallback initCallback) {
        // Same checks and the same asynchronous chain as the path overload. The only difference is
        // that the URI is turned into a path first.
        if (initCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--appId为null");
            initCallback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        if (firstUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--uri为null");
            initCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            initCallback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) accepts only absolute, hierarchical file: URIs and throws
            // IllegalArgumentException otherwise. The catch turns that into
            // ERROR_ILLEGAL_ARGUMENT, and the receivers are still registered below.
            File file = new File(firstUri);
            String firstDataFilePath = file.getAbsolutePath();
            this.initCallback = initCallback;
            new InitTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "uri异常：" + e.toString());
            initCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
        }

        registerConnectionReceivers();
    }

    /**
     * 初始化方法
     *
     * @param appId
     * @param firstDataFileString
     * @param initCallback
     */
    public void initSdk(String appId, String firstDataFileString, boolean fromNetwork, QNResultCallback initCallback) {
        // Validates the packed configuration text passed in directly. There is no InitTask, no
        // server request and no local caching, and every outcome is reported before this method
        // returns.
        if (initCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--appId为null");
            initCallback.onResult((lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), lastStatus.getMsg());
            return;
        }
        // TextUtils.isEmpty covers both null and "", so empty content gives
        // ERROR_ILLEGAL_ARGUMENT.
        if (TextUtils.isEmpty(firstDataFileString)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "initSdk--fileContent为null");
            initCallback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            initCallback.onResult((lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.initCallback = initCallback;

        // Same newline stripping and trimming as initFromFile before unpacking.
        String inSource = YLPacker.unpack(firstDataFileString.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "decodeFileData：" + inSource);
        FileData fileData = FileDataParser.parse(inSource);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "decodeFileData--解析出来的数据异常：" + inSource);
            initCallback.onResult((lastStatus = CheckStatus.ERROR_INIT_FILE).getCode(), lastStatus.getMsg());
            return;
        }
        // Unlike decodeFileData there is no stale-file shortcut here; an id mismatch, ignoring
        // case, is final.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "decodeFileData--APPID异常：" + fileData.getAppId());
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The same substring test on the comma-separated package string as in decodeFileData.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "decodeFileData--包名异常：");
            initCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // packageNames is not refilled on this path. checkAppId uses whatever list an earlier init
        // left, or an empty list on the first init.
        SdkFileConfig.apply(fileData);
        verifyPackageName(initCallback);

        // Here the receivers are registered only when the content passed every check; the early
        // returns above skip this call.
        registerConnectionReceivers();
    }

    /**
     * 开始蓝牙扫描
     *
     * @param callback
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Checks run in order: callback, init flag, discovery listener and receiver, then the
        // Bluetooth environment. Only after all pass does scanning start and OK come back.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkInitialized) {
            // lastStatus is set before the callback runs, so setNotificationInfo called after this
            // reports ERROR_NOT_INIT_SDK too.
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Both must be set. setBleDeviceDiscoveryListener has to run first, with a non-null
        // listener, after any null call.
        if (discoveryListener == null || discoveryReceiver == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        // checkBleEnvironment has already called back on failure, so this branch only logs and
        // returns.
        boolean checked = checkBleEnvironment(callback);
        if (!checked) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // 获取当前config
        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // hasNotGPs follows the same rule as checkBleEnvironment (config flag, or Android 12 mode)
        // and picks the startScan overload below.
        boolean hasNotGPs = false;
        if (null != bleConfig) {
            hasNotGPs = bleConfig.isNotCheckGPS();
            //发送增强广播
            if (bleConfig.isEnhanceBleBroadcast()) {
                // Enhanced advertising starts alongside scanning when QNConfig enables it.
                // stopBleDeviceDiscovery stops it under the same flag.
                startEnhancedBroadcast(bleConfig);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            hasNotGPs = true;
        }
        if (hasNotGPs) {
            BleScanService.startScan(appContext, SCAN_ID, true);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);

        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK means the scan was requested. Found devices and scan failures arrive later through
        // discoveryReceiver.
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }


    /**
     * 设置扫描监听QNBleDeviceDiscoveryListener
     *
     * @param listener 监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops the scan through the old receiver before unregistering it. Both
        // paths wrap unregisterReceiver in try/catch, so an exception there is only printed.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // discoveryListener keeps its old value; only the receiver is dropped.
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // Unregistered before replacement so two receivers never forward the same scan events.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        // A new receiver is built on every non-null call and holds the listener, the handler and
        // the application context.
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, appContext);
        //添加广播intent-filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        // Scan events are local broadcasts, so the receiver goes through LocalBroadcastManager
        // like the other SDK receivers.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * 停止蓝牙扫描
     *
     * @param callback
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // 获取当前config
        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // Enhanced advertising is stopped first, under the same QNConfig flag that started it,
        // even when the scan itself is left running below.
        if (null != bleConfig) {
            if (bleConfig.isEnhanceBleBroadcast()) {
                stopEnhancedBroadcast();
            }
        }

        // With a device of type 120, 121, 123 or 124 set, the scan receiver is left running and
        // onStopScan and the callback are given. Other types stop the scan below.
        if (currentDevice != null) {
            // The early return needs a discovery listener as well as one of those device types.
            // Without a listener, the receiver stop below runs as usual.
            if (discoveryListener != null) {
                if (currentDevice.getDeviceType() == 124
                        || currentDevice.getDeviceType() == 121
                        || currentDevice.getDeviceType() == 120
                        || currentDevice.getDeviceType() == 123) {
                    discoveryListener.onStopScan();
                    if (callback != null)
                        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }

        // With no receiver, because no listener was set or it was cleared, nothing is stopped
        // here.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        // A null callback is allowed here, unlike most public methods; the call then only logs.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "stopBleDeviceDiscovery--callback==null");
        } else {
            // The scan has been asked to stop, so OK is reported.
            callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 发现设备后设置连接服务
     *
     * @param device                需要连接的设备
     * @param qnUser                当前测量用户
     * @param onResultSetConnectDev 是否设置连接参数成功
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback onResultSetConnectDev) {
        // Validation order: callback, init flag, device and MAC, default user when qnUser is null,
        // data and scale receivers, Bluetooth environment, gender through toBleUser. currentDevice
        // is only replaced after all of these pass, so a rejected call leaves the previous device
        // in place.
        if (onResultSetConnectDev == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice还未初始化就调用了此方法");
            onResultSetConnectDev.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--" + lastStatus.getMsg());
            return;
        }

        // A device without a MAC counts as missing, because bleScale and disconnectByMac both key
        // on the MAC.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--device==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }

        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--qnUser==null,构建默认user");
            // The default user is 170 cm, "male", born 30 years before now, with athlete type,
            // clothes weight, index and secret 0, shape and goal NONE, and no indicate config. It
            // is built through QNUser.init directly, so buildUser's checks do not run.
            QNUser defaultUser = new QNUser();
            Date birthDay30YearAgo;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            birthDay30YearAgo = calendar.getTime();
            qnUser = defaultUser.init("123456789",
                    170,
                    "male",
                    birthDay30YearAgo,
                    0,
                    UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE,
                    0,
                    0,
                    0,
                    null
            );
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "构建用户" + ":" + qnUser);
        }

        // Receivers are checked after the default user is built, so a missing listener still
        // reports ERROR_MISS_DATA_LISTENER rather than a user error.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--mDataEventReceiver==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "connectDevice--mScaleEventReceiver==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        // On failure checkBleEnvironment has already called back with the reason.
        if (!checkBleEnvironment(onResultSetConnectDev)) {
            return;
        }

        // A null result is reported as ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return;
        }

        // From here the new device and user are recorded. Every later return in this method leaves
        // them in place.
        currentDevice = device;
        currentUser = qnUser;

        // The receivers are pointed at the new device and user before any service is started
        // below.
        if (null != connectionReceiver)
            connectionReceiver.setDevice(currentDevice);
        if (null != dataReceiver) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(currentUser);
        }

        if (null != scaleReceiver) {
            scaleReceiver.setDevice(currentDevice);
            scaleReceiver.setUser(currentUser);
        }

        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // A missing QNConfig falls back to unit 0 before conversion. The converted unit is written
        // into the shared ScaleConfigManager config, which the connect methods and
        // buildProtocolHandler all update the same way.
        int unit = UnitConverter.toScaleUnit(bleConfig == null ? 0 : bleConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale bleScale = new BleScale();
        // Algorithm choice: matchAlgorithm(shape, goal) returns -1 for an unsupported pair, which
        // is an error. A result of 0 or 10 is replaced by the device's default. A valid selfhood
        // on the user then overrides everything. Example: a match of 10 on a device whose default
        // is 3 ends at 3, unless selfhood is valid.
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }
        // Selfhood wins even over a device default chosen on the line above.
        if (qnUser.isSelfhoodValid()) {
            algorithmId = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--使用算法:" + algorithmId);
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--秤类型:" + device.getDeviceType());

        // Category choice. Type 120 without one-to-one gives 121 for a broadcast device and 120
        // otherwise. Any one-to-one device gives 124, WiFi support gives 130, and anything else
        // gives 100. The type 140 and category 127 branches below overwrite this value.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isBroadcast()) {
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

        // Type 120 and every one-to-one device use ScaleBroadcastService, whatever their category
        // above.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean hasNotGPs = false;
            if (null != bleConfig) {
                hasNotGPs = bleConfig.isNotCheckGPS();
                //发送增强广播
                if (bleConfig.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(bleConfig);
                }
                // Duration is set to 0 on the QNConfig object from ConfigManager, so the change
                // stays in place for later calls that read the same object.
                bleConfig.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                hasNotGPs = true;
            }
            // hasNotGPs follows the same config-or-Android-12 rule as checkBleEnvironment and is
            // passed on to the broadcast service.
            ScaleBroadcastService.start(appContext, bleScale, bleUser, hasNotGPs);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (null != connectionReceiver) {
                // WiFi details come from connectionReceiver, where connectDeviceSetWiFi stores
                // them. With no stored config, bleScale carries no WiFi info.
                QNWiFiConfig wiFiConfig = connectionReceiver.getWiFiConfig();
                if (null != wiFiConfig) {
                    // OTA URL and encryption key come from a newly constructed QNUserScaleConfig,
                    // so they are that class's default values.
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo info = new WSPWiFIInfo();
                    info.setWifiName(wiFiConfig.getSsid());
                    info.setWifiPassword(wiFiConfig.getPwd());
                    info.setServerUrl(wiFiConfig.getServeUrl());
                    info.setFotaUrl(userScaleConfig.getOtaUrl());
                    info.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(info);
                }
            }
            // For type 140 the device's own category replaces the one chosen above. Resistance
            // disruption and device-info reading are configured as well.
            bleScale.setScaleCategory(device.getScaleCategory());
            bleScale.setResistanceDisrupt(true);
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The WSP algorithm comes from the athlete type and the chosen id, and the user is set
            // to sync info in visitor mode.
            bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            //设置测量八电极
            if (device.isSupportEightElectrodes()) {
                // Eight-electrode devices override the converted user algorithm with 7.
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            if (device.isVaScale()) {
                // VA devices use the shared ScaleVAManagerService instance. Other type 140 devices
                // start ScaleWspBleService with visitor resistance adjustment taken from the
                // device.
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else {
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            }
        } else if (device.isDisabledScale()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--开启身高一体机连接服务");
        } else {
            // Category 127 forces algorithm 7 on both scale and user and keeps the device's own
            // category.
            if (device.getScaleCategory() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
                bleScale.setScaleCategory(device.getScaleCategory());
            }
            // Every remaining device type ends in ScaleBleService.
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // OK only means a service start was requested. Connection and data events arrive later
        // through the registered receivers.
        onResultSetConnectDev.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 连接wsp设备
     *
     * @param device                当前要连接的设备
     * @param wspConfig             连接时的相关参数
     * @param onResultSetConnectDev
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback onResultSetConnectDev) {
        // Like connectDevice, but only for device type 140, and it always starts
        // ScaleWspBleService with category 131. The extra checks cover the WSP config: conflicting
        // change and register flags, OTA needing otaReceiver, user index or secret ranges, and the
        // WiFi fields.
        if (onResultSetConnectDev == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        // Same device and MAC rule as connectDevice.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--device==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }

        // A null config has no user, flags or WiFi data to read, so it is rejected.
        if (null == wspConfig) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "QNWspConfig--config==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            // This rejection reports a local status, so lastStatus keeps its previous value. The
            // same holds for each local-status return further down.
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // Example: isVisitor false, isChange true, isRegist true is rejected. With isVisitor true
        // the same two flags pass this check.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--mDataEventReceiver==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--mScaleEventReceiver==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        // OTA data is sent during the connection, so its progress receiver must already exist when
        // an OTA config is present.
        QNBleOTAConfig otaConfig = wspConfig.getOtaConfig();
        if (otaConfig != null) {
            if (otaReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--mQNBleOTAEventReceiver==null");
                onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
                return;
            }
        }

        // Any Bluetooth environment failure has already been reported by checkBleEnvironment.
        if (!checkBleEnvironment(onResultSetConnectDev)) {
            return;
        }


        QNUser qnUser = wspConfig.getCurUser();

        BleUser bleUser;
        // With no user, a placeholder BleUser with index and key -1, today's birthday, no visitor
        // mode and no sync is used. A QNUser is derived from it so the algorithm steps below have
        // one. This is the path for configuring WiFi without a user.
        if (null == qnUser) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            // A user whose gender cannot be mapped gives ERROR_USER_GENDER before any state
            // changes.
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
                return;
            }
        }
        // The user's measure-fat and indicator flags are inverted into the close and hide settings
        // BleUser takes.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(wspConfig.isHideWeight());
        bleUser.setCloseHeartRate(wspConfig.isCloseHeartRate());
        // Coordinates are converted only when both are present and valid. An invalid pair reports
        // ERROR_ILLEGAL_ARGUMENT and no connection is started.
        if (device.isBowScale()) {
            //如果是bow秤，需要转换传入的经纬度
            String longitude = wspConfig.getLongitude();
            // Both coordinates must be non-empty before either is converted. If only one is set,
            // both are passed to bleScale unconverted.
            String latitude = wspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                // Both values must pass LocationUtils.isValid. One invalid value rejects the whole
                // call, before currentDevice changes.
                if (LocationUtils.isValid(longitude) && LocationUtils.isValid(latitude)) {
                    // The converted strings are written back into wspConfig, and bleScale reads
                    // them from there further down.
                    wspConfig.setLongitude(LocationUtils.convert(longitude));
                    wspConfig.setLatitude(LocationUtils.convert(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // currentDevice changes here, before algorithm matching and the index, secret and WiFi
        // checks. A rejection further down leaves the new device and user in place.
        currentDevice = device;
        currentUser = qnUser;

        if (null != connectionReceiver)
            connectionReceiver.setDevice(currentDevice);
        if (null != dataReceiver) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(currentUser);
        }

        if (null != scaleReceiver) {
            scaleReceiver.setDevice(currentDevice);
            scaleReceiver.setUser(currentUser);
        }

        if (null != otaReceiver) {
            otaReceiver.setDevice(currentDevice);
        }

        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(bleConfig == null ? 0 : bleConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        // Same algorithm choice as connectDevice: -1 rejects, 0 or 10 take the device default, and
        // a valid selfhood overrides.
        BleScale bleScale = new BleScale();
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithmId = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        // Resistance disruption and bow support are set as in connectUserScaleDevice.
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isBowScale());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        //设置经纬度
        bleScale.setLongitude(wspConfig.getLongitude());
        // Coordinates are passed even when empty or unconverted, whatever the bow check above
        // decided.
        bleScale.setLatitude(wspConfig.getLatitude());
        //设置读取初始化sn
        bleScale.setReadSN(wspConfig.isReadSN());
        // Screen-off delay and serial-number reading come from the config; support for WSP serial
        // reading comes from the device.
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // The OTA payload and version go to the scale only when an OTA config was given, which is
        // also the case that required otaReceiver.
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--秤类型:" + device.getDeviceType());
        // The category is fixed at 131 whatever the device reports. deleteScaleUsers branches on
        // the device's own category, not on this value.
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--使用算法:" + algorithmId + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        //设置测量八电极
        if (device.isSupportEightElectrodes()) {
            // Eight-electrode devices override the converted algorithm with 7, as in
            // connectDevice.
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // getDeleteUsers is iterated without a null check, so QNWspConfig must return a list. Each
        // index becomes a VisitUser for WspUserDeleteConfig, and an empty list leaves that config
        // as it is.
        List<Integer> deleteUsers = wspConfig.getDeleteUsers();
        if (!deleteUsers.isEmpty()) {
            List<VisitUser> userList = new ArrayList<>();
            for (Integer index : deleteUsers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }
        // User mode, checked only when a user was given. Visitor turns on visitor mode and sync.
        // Register sets index -1 and needs a secret from 1 to 9999. Otherwise a non-visitor needs
        // an index from 1 to 8, and isChange requests a sync. Example: secret 0 or 10000 gives
        // ERROR_WSP_USER_SECRET, and index 9 gives ERROR_WSP_USER_INDEX.
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {
                // Index -1 goes to the scale for a registration; the secret is checked right
                // after.
                bleUser.setUserIndex(-1);
                //注册用户时，检查secret范围
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // WiFi fields are validated in order: SSID, server URL with dataUrl fallback, OTA URL,
        // then a 16-character key. Any failure rejects the whole connection.
        if (wspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            }
            // An empty serveUrl is filled from dataUrl when dataUrl is set. If both are empty the
            // call is rejected.
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-将dataUrl赋值给ServeUrl");
                wspConfig.getWifiConfig().setServeUrl(wspConfig.getDataUrl());
            }
            // The OTA URL is read from the WSP config itself, not from its WiFi config.
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            } else {
                // The encryption key must be exactly 16 characters; 15 or 17 are rejected.
                if (wspConfig.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
            // wifiInfo is built only after every WiFi check passes, and it replaces the value from
            // any earlier call.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(wspConfig.getEncryption());
            wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Without a WiFi config the scale gets null WiFi info, so nothing from an earlier call
            // is reused.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice-配网信息为空");
        }
        // Visitor resistance adjustment is set only on the WSP service path, as in the other
        // connect methods.
        bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        onResultSetConnectDev.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤
     *
     * @param device
     * @param qnUserScaleConfig
     * @param onResultSetConnectDev
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig qnUserScaleConfig, QNResultCallback onResultSetConnectDev) {
        // Same validation chain as connectWspDevice for device type 140, with three differences:
        // the device keeps its own category, VA devices go to ScaleVAManagerService, and deletions
        // can be derived from the registered user list.
        if (onResultSetConnectDev == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectWspDevice--device==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }

        if (null == qnUserScaleConfig) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "QNWspConfig--config==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 140 is accepted. The rejection reports a local status, so lastStatus is
        // left unchanged.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }
        if (!qnUserScaleConfig.isVisitor() && qnUserScaleConfig.isChange() && qnUserScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--mDataEventReceiver==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--mScaleEventReceiver==null");
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = qnUserScaleConfig.getOtaConfig();
        if (otaConfig != null) {
            if (otaReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
                return;
            }
        }

        if (!checkBleEnvironment(onResultSetConnectDev)) {
            return;
        }

        // A null current user takes the same placeholder path as connectWspDevice, with index and
        // key -1.
        QNUser qnUser = qnUserScaleConfig.getCurUser();
        BleUser bleUser;
        if (null == qnUser) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
                return;
            }
        }

        // currentDevice and currentUser change before the algorithm, index, secret and WiFi
        // checks. A rejection after this point leaves them set.
        currentDevice = device;
        currentUser = qnUser;

        if (null != connectionReceiver)
            connectionReceiver.setDevice(currentDevice);
        if (null != dataReceiver) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(currentUser);
        }
        if (null != scaleReceiver) {
            scaleReceiver.setDevice(currentDevice);
            scaleReceiver.setUser(currentUser);
        }
        if (null != otaReceiver) {
            otaReceiver.setDevice(currentDevice);
        }

        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(bleConfig == null ? 0 : bleConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale bleScale = new BleScale();
        // Same algorithm choice as the other connect methods, with -1 reported as
        // ERROR_USER_SHAPE_GOAL_TYPE.
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithmId = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(device.isBowScale());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(qnUserScaleConfig.isDelayScreenOff());
        bleScale.setReadSN(qnUserScaleConfig.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--秤类型:" + device.getDeviceType());

        // The device's own category is passed through, and deleteScaleUsers later branches on the
        // same value.
        int deviceType = device.getScaleCategory();
        bleScale.setScaleCategory(deviceType);
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--使用算法:" + algorithmId + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        //删除不在userList中的用户坑位
        if (qnUserScaleConfig.getUserlist() != null) {
            // Slots 1 to 8 that do not appear in getUserlist are queued for deletion. Example:
            // registered indexes [1, 3] queue 2, 4, 5, 6, 7 and 8. An empty list queues all eight,
            // and a null list skips this step.
            List<Integer> indexList = new ArrayList<>();
            for (QNUser user : qnUserScaleConfig.getUserlist()) {
                indexList.add(user.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "当前已注册用户坑位" + user.getIndex());
            }
            List<Integer> userIndex = new ArrayList<>();
            List<Integer> indexLists = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            for (Integer index : indexLists) {
                if (!indexList.contains(index)) {
                    userIndex.add(index);
                }
            }
            List<VisitUser> userLists = new ArrayList<>();
            for (Integer index : userIndex) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userLists.add(visitUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userLists);
        }
        // 删除指定用户
        List<Integer> deleteUsers = qnUserScaleConfig.getDeleteUsers();
        // When deleteUsers is non-empty, setDeleteUser is called again after the list computed
        // above, this time with only these indexes. getDeleteUsers is iterated without a null
        // check.
        if (!deleteUsers.isEmpty()) {
            List<VisitUser> userList = new ArrayList<>();
            for (Integer index : deleteUsers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                userList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(userList);
        }

        // Same user-mode rules as connectWspDevice: secret from 1 to 9999 when registering, index
        // from 1 to 8 otherwise. The errors are ERROR_USER_SECRET and ERROR_USER_INDEX.
        if (qnUserScaleConfig.getCurUser() != null) {
            if (qnUserScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnUserScaleConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                //注册用户时，检查secret范围
                if (qnUserScaleConfig.getCurUser().getSecret() < 1 || qnUserScaleConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--传入的用户secret错误：" + qnUserScaleConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (qnUserScaleConfig.getCurUser().getIndex() < 1 || qnUserScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + qnUserScaleConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (qnUserScaleConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }


        // Same WiFi checks as connectWspDevice, with one exception noted below.
        if (qnUserScaleConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Unlike connectWspDevice there is no dataUrl fallback; an empty serveUrl is rejected.
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnUserScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnUserScaleConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                return;
            } else {
                // Example: a 16-character key passes, and a 12-character key gives
                // ERROR_ILLEGAL_ARGUMENT.
                if (qnUserScaleConfig.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnUserScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnUserScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnUserScaleConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice-配网信息为空");
        }

        // VA devices get a VaCustomConfig built from the close-fat and long-validity flags, and
        // start through the shared ScaleVAManagerService. Other devices go to ScaleWspBleService.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(qnUserScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(qnUserScaleConfig.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);
            // 根据地区设置体脂等级
            if (qnUserScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                // Fat grade is 1 only for the Asia area code; every other area code gives 2.
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }

        // OK means the service start was requested. Registration, deletion and sync results come
        // back through scaleReceiver.
        onResultSetConnectDev.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开蓝牙连接
     *
     * @param device   需要断开连接的设备
     * @param callback 断开后通过回调onResult通知成功
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Validates the call, then hands the device's MAC to disconnectByMac. The callback result
        // can arrive up to 200 ms later, on the handler's thread.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return;
        }

        if (null == device) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--设置断开的设备为Null");
            return;
        }

        // A device whose MAC is null reaches disconnectByMac unchecked here. The string overload
        // rejects empty MACs before that point.
        disconnectByMac(device.getMac(), callback);
    }


    /**
     * 断开蓝牙连接
     *
     * @param mac      需要断开连接的设备的mac
     * @param callback 断开后通过回调onResult通知成功
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // An empty or null MAC gives ERROR_ILLEGAL_ARGUMENT. disconnectByMac then compares
        // case-sensitively with currentDevice's MAC, unless it matches the kitchen device.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "设置断开的设备mac为Null");
            return;
        }

        disconnectByMac(mac, callback);
    }


    /**
     * 设置蓝牙服务连接状态变化监听{@link QNBleConnectionChangeListener}
     *
     * @param listener 监听
     */
    public void setBleConnectionChangeListener(final QNBleConnectionChangeListener listener) {
        // Requires a completed init because connectionReceiver is created during initSdk. A null
        // listener is only logged, and any previously set listener stays in place.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleConnectionChangeListener--设置连接状态监听");

        // The receiver also gets currentDevice, which an earlier connect call may already have
        // set.
        if (null != connectionReceiver) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }

    }

    /**
     * 设置手机蓝牙状态监听QNBleStateListener
     *
     * @param listener 监听
     */
    public void setBleStateListener(final QNBleStateListener listener) {
        // 手机设备是否支持BLE蓝牙
        if (!BleUtils.isSupportBLE(appContext)) {
            // On an unsupported phone the listener is told Unsupported at once and no receiver is
            // registered.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (null != listener)
                listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }
        // 手机是否有开启蓝牙权限
        if (!BleUtils.hasBlePermission(appContext)) {
            // Without Bluetooth permission the listener is told Unauthiorized at once, and nothing
            // changes in the receiver.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleStateListener--手机未打开蓝牙权限");
            if (null != listener)
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }
        // A null listener unregisters bluetoothStateReceiver from the application context. A
        // non-null listener creates and registers it first when it is missing.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else {
            if (bluetoothStateReceiver == null) {
                bluetoothStateReceiver = new BleStateReceiver();
                // Created here only when registerConnectionReceivers has not already made it, for
                // instance when no initSdk call has run yet.
                appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            // The listener is replaced on the existing receiver; no second receiver is registered.
            bluetoothStateReceiver.setListener(listener);
        }

    }

    /**
     * 设置蓝牙数据监听QNScaleDataListener
     *
     * @param listener 监听
     */
    public void setDataListener(final QNScaleDataListener listener) {
        // One listener serves two receivers: DataReceiver for weight, real-time data, stored data,
        // battery and height-failure broadcasts, and ScaleEventReceiver for scale events. A null
        // listener unregisters and clears both, after which the connect methods report
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setDataListener--listener==null");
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

        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "setDataListener--设置蓝牙数据监听");
        // The old receiver is unregistered before replacement so no event reaches two listeners.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        // The new receivers start with whatever currentDevice and currentUser hold now. Later
        // connect calls update them.
        dataReceiver = new DataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "setDataListener--设置秤事件监听");
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        // Built with the same listener as dataReceiver.
        scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 设置厨房秤监听
     *
     * @param listener 监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // A null listener unregisters and clears kitchenReceiver, after which
        // connectBleKitchenDevice reports ERROR_MISS_DATA_LISTENER. A non-null listener replaces
        // the receiver on every call.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);

        // The filter covers food-scale data plus the shared connection-state and error actions, so
        // kitchen connection events reach this listener too.
        IntentFilter kitchenFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        kitchenFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        kitchenFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, kitchenFilter);
    }

    /**
     * 设置蓝牙OTA监听QNBleOTAListener
     *
     * @param listener 监听
     */
    public void setQNBleOTAListener(final QNBleOTAListener listener) {
        // Replaces otaReceiver on every non-null call, and a null listener clears it. The connect
        // methods need it only when their config carries an OTA config.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }

        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OTAEventReceiver(listener);
        //添加广播intent-filter
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        // The shared error action is in this filter too, so connection errors reach the OTA
        // listener as well.
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }


    /**
     * 返回保存的QNConfig
     *
     * @return
     */
    public QNConfig getConfig() {
        // When no config is stored, a new default QNConfig is returned without being saved.
        // Changes to that object are not seen by any other method.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * +**************************************************************************************************************
     * 功能方法及事件监听设置
     * +**************************************************************************************************************
     **/

    public String convertWeightWithTargetUnit(double value, int unit) {
        // The SDK unit is first mapped to the scale unit code, then WeightUtils formats the value
        // in that unit.
        int convertUnit = UnitConverter.toScaleUnit(unit);
        return WeightUtils.convertWeight(value, convertUnit);
    }

    /**
     * 根据user参数构建QNUser
     *
     * @param userId
     * @param height
     * @param gender
     * @param birthday
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // Shortest form: athlete type 0, shape and goal NONE, clothes weight, index and secret 0,
        // and no indicate config.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 根据user参数构建QNUser，同时可以设置是否为运动员模式
     *
     * @param userId
     * @param height
     * @param gender
     * @param birthday
     * @param athlete
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athlete, @NonNull QNResultCallback callback) {
        // Same defaults, with only the athlete type supplied; it must be 0 or 1.
        return buildUser(userId, height, gender, birthday, athlete, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 根据user参数构建QNUser，同时设置生活方式和健身目标
     *
     * @param userId
     * @param height
     * @param gender
     * @param birthday
     * @param userShape
     * @param userGoal
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Same defaults, with shape and goal supplied; an unsupported pair fails in the full
        // overload.
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * 根据user参数构建QNUser，同时设置运动员模式、生活方式和健身目标
     *
     * @param userId
     * @param height
     * @param gender
     * @param birthday
     * @param athlete
     * @param userShape
     * @param userGoal
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athlete, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Same defaults, with athlete type, shape and goal supplied.
        return buildUser(userId, height, gender, birthday, athlete, userShape, userGoal, 0, 0, 0, callback);
    }

    /**
     * @param userId
     * @param height
     * @param gender
     * @param birthday
     * @param athleteType
     * @param userShape
     * @param userGoal
     * @param clothesWeight
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        // Adds clothes weight, which must not be negative; index and secret stay 0.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    /**
     * 构建用户参数
     *
     * @param userId        当前测量的用户id
     * @param height        身高单位 cm
     * @param gender        性别 male | female
     * @param birthday      生日
     * @param athleteType   运动员模式，1为开启，0为不开启
     * @param userShape     生活方式
     * @param userGoal      健身目标
     * @param clothesWeight 衣物重量
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // Adds index and secret and passes a null indicate config on to the full overload.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 构建用户参数
     *
     * @param userId         当前测量的用户id
     * @param height         身高单位 cm
     * @param gender         性别 male | female
     * @param birthday       生日
     * @param athleteType    运动员模式，1为开启，0为不开启
     * @param userShape      生活方式
     * @param userGoal       健身目标
     * @param clothesWeight  衣物重量，不能小于0
     * @param index          用户index，不能小于0
     * @param secret         用户secret，不能小于0
     * @param indicateConfig 指标显示配置
     * @param callback
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Validation order: callback, init flag, shape, goal, gender, user id, birthday, age,
        // athlete type, the shape and goal pair, clothes weight, index, secret. The first failure
        // calls back and returns null. Height is passed on unchecked.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--还未初始化SDK就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--userShape==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--userGoal==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        // Gender must be exactly "male" or "female". Case matters, so "Male" gives
        // ERROR_USER_GENDER.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--设置gender异常;gender:" + gender);
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return null;
        }

        // A null id is rejected, but an empty string passes.
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--userId==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_ID_EMPTY).getCode(), lastStatus.getMsg());
            return null;
        }

        if (birthday == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--birthDay==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(), lastStatus.getMsg());
            return null;
        }

        // Any birthday for which DateUtils.calcAge returns a negative age is rejected with the
        // birthday error.
        if (DateUtils.calcAge(birthday) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(), lastStatus.getMsg());
            return null;
        }

        // Only 0 and 1 are accepted; for example, 2 gives ERROR_USER_ATHLETE_TYPE.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--模式设置参数异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE).getCode(), lastStatus.getMsg());
            return null;
        }

        // The same matchAlgorithm test the connect methods repeat, so an unsupported shape and
        // goal pair fails here before any connection is tried.
        if (AlgorithmUtils.matchAlgorithm(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            return null;
        }

        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--clothesWeight小于0:" + clothesWeight);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        // Index and secret must be 0 or more here. The narrower 1 to 8 and 1 to 9999 ranges are
        // checked only in the WSP and user-scale connect methods.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--index:" + index);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildUser--secret:" + secret);
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser().init(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.10", "构建用户" + ":" + qnUser);
        // Success reports a local status, so lastStatus keeps the value from the previous call.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 构建蓝牙设备参数
     *
     * @param device     扫描到的系统蓝牙设备
     * @param rssi       系统扫描获得参数
     * @param scanRecord 系统扫描获得参数
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Only failures call back. A successful build returns the device without calling the
        // callback.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildDevice--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildDevice--还未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }

        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildDevice--参数为null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        // A null result from buildFromScan is reported as ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice qnDevice = new QNBleDevice().buildFromScan(device, rssi, scanRecord);
        if (qnDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildDevice--广播数据异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        return qnDevice;

    }

    /**
     * 构建设备（Flutter使用）
     *
     * @return
     */
    public QNBleDevice buildFlutterDevice(String serviceUUID, String deviceUUID) {
        // No init check and no callback; the device is built from the two UUID strings alone.
        return new QNBleDevice().buildFromModel(serviceUUID, deviceUUID);
    }

    /**
     * 构建蓝牙广播秤设备参数
     *
     * @param device     扫描到的系统蓝牙设备
     * @param rssi       系统扫描获得参数
     * @param scanRecord 系统扫描获得参数
     * @return
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // The callback must be non-null, since it is called without a check. The raw record is
        // parsed into a ScanResult, and both isQNScale and DeviceUtils.isSupported must pass
        // before the type is examined.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildDevice--还未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, scanRecord1, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && DeviceUtils.isSupported(scanResult)) {
            // Only scale types 120 and 121 produce a broadcast device; any other recognised type
            // gives ERROR_DEVICE_TYPE.
            if (scaleType == 121 || scaleType == 120) {
                QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                qnBleBroadcastDevice.buildData(appContext, scanResult);
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                return qnBleBroadcastDevice;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildBroadcastDevice--不是广播秤");
                callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildBroadcastDevice--参数异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 构建蓝牙厨房秤设备参数
     *
     * @param device     扫描到的系统蓝牙设备
     * @param rssi       系统扫描获得参数
     * @param scanRecord 系统扫描获得参数
     * @return
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Same parsing and support checks as buildBroadcastDevice, and the callback must likewise
        // be non-null.
        if (!sdkInitialized) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, scanRecord1, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (ScaleBleUtils.isQNScale(scanResult) && DeviceUtils.isSupported(scanResult)) {
            // Type 123 builds with false as the second buildData argument, and type 101 with true.
            // Any other supported type gives ERROR_DEVICE_TYPE.
            if (scaleType == 123) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult, false);
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                return kitchenDevice;
            } else if (scaleType == 101) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult, true);
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
                return kitchenDevice;
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildKitchenDevice--不是厨房秤");
                callback.onResult((lastStatus = CheckStatus.ERROR_DEVICE_TYPE).getCode(), lastStatus.getMsg());
                return null;
            }

        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildKitchenDevice--参数异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册wifi的ble设备
     *
     * @param device
     * @param callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // No init check here. Type 140 is turned away first, and only type 100 devices with WiFi
        // support go on; the rest get ERROR_DEVICE_TYPE. A MAC already in registeredMacs reports
        // OK without a request.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }

        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
            } else {
                try {
                    // RegisterDeviceTask gets this API, the callback and registeredMacs, with
                    // appId, MAC and model id as parameters. Its result comes from the task; only
                    // an exception thrown while starting it is reported here as
                    // ERROR_REGISTER_DEVICE.
                    new RegisterDeviceTask(this, callback, registeredMacs)
                            .execute(new String[]{appId, device.getMac(), device.getModeId()});
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    callback.onResult((lastStatus = CheckStatus.ERROR_REGISTER_DEVICE).getCode(), lastStatus.getMsg());
                }
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * 连接wifi设备，并配网
     *
     * @param device
     * @param qnUser
     * @param qnWiFiConfig
     * @param onResultSetConnectDev
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig qnWiFiConfig, QNResultCallback onResultSetConnectDev) {
        // Neither device nor config is null-checked, so both must be given. Type 140 devices are
        // turned away with ERROR_WIFI_PARAMS when checkServerVail returns true.
        if (device.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }
        // Devices without WiFi support get ERROR_DEVICE_TYPE before the password and SSID are
        // checked.
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
        } else {
            if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
                CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                onResultSetConnectDev.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            } else {
                // connectionReceiver exists only after initSdk has run, so its absence is reported
                // as not initialised.
                if (connectionReceiver == null) {
                    onResultSetConnectDev.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
                    return;
                }
                // The WiFi config is stored before connectDevice runs, and connectDevice reads it
                // back for type 140. It stays on the receiver even if connectDevice then rejects
                // the call.
                connectionReceiver.setWiFiConfig(qnWiFiConfig);
                connectDevice(device, qnUser, onResultSetConnectDev);
            }
        }
    }

    /**
     * log输出
     */
    public void setLogListener(final QNLogListener listener) {
        // Each call installs a new external log listener. maxFileSave reports 1. With a null
        // listener the installed listener drops every log line rather than being removed.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (null != listener) {
                    listener.onLog(log);
                }
            }
        });
    }

    /**
     * 构建协议处理器
     *
     * @param device
     * @param qnUser
     * @param delegate
     * @param callback
     * @return
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser qnUser, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Builds the BleScale and BleUser the way connectDevice does but starts no service; the
        // returned handler receives them with the device, delegate and context. Unlike
        // connectDevice, a null user is an error and connectionReceiver is not updated.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--user==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--delegate==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--mDataEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--mScaleEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--qnUser中的性别设置异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return null;
        }

        // currentDevice and currentUser change here, so a later disconnectByMac accepts this
        // device's MAC.
        currentDevice = device;
        currentUser = qnUser;

        if (null != dataReceiver) {
            dataReceiver.setDevice(currentDevice);
            dataReceiver.setUser(currentUser);
        }
        if (null != scaleReceiver) {
            scaleReceiver.setDevice(currentDevice);
            scaleReceiver.setUser(currentUser);
        }

        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(bleConfig == null ? 0 : bleConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale bleScale = new BleScale();
        // Same algorithm choice as the connect methods: -1 rejects, 0 or 10 take the device
        // default, and a valid selfhood overrides.
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmId == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithmId = qnUser.getSelfhood();
        }
        bleScale.setAlgorithm(algorithmId);
        bleScale.setMac(device.getMac());
        // Category here is 126 for type 160, 130 for WiFi devices and 100 otherwise. There are no
        // one-to-one or broadcast cases.
        if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置通知信息
     *
     * @param notifyTitle
     * @param notifyContent
     * @param callback
     */
    public void setNotificationInfo(@NonNull String notifyTitle, @NonNull String notifyContent, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setNotificationInfo--callback==null");
            return;
        }

        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        // The title and content are stored only after init has succeeded.
        this.notifyTitle = notifyTitle;
        this.notifyContent = notifyContent;
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
    }

    /**
     * 当前手机的蓝牙状态
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState, so the number depends on the order in which the
        // enum declares its constants. Unsupported is checked first and permission second. An
        // exception while reading the adapter ends in Unknown.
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
            if (!BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception e) {

        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param kitchenDevice
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {
        // Requires setKitchenDataListener first. It starts the kitchen connection with category
        // 101 and does not touch currentDevice; disconnectByMac tells the two apart through
        // kitchenDevice.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectBleKitchenDevice--device==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            callback.onResult((lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), lastStatus.getMsg());
            return;
        }

        // Kitchen devices go through the same Bluetooth and location checks as the other connect
        // methods.
        if (!checkBleEnvironment(callback)) {
            return;
        }

        // kitchenDevice stays set after this, which sends a later disconnectByMac with its MAC
        // down the kitchen path.
        this.kitchenDevice = kitchenDevice;
        // The receiver is pointed at the kitchen device before the connection starts.
        kitchenReceiver.setDevice(kitchenDevice);
        BleScale bleScale = new BleScale();
        bleScale.setMac(kitchenDevice.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }


    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Stored in KitchenConfigManager with no init check and no validation.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        // Returns null when the loaded config does not enable this calculation or the user's
        // gender cannot be mapped. Only weight and time come from the caller. Algorithm 1 is used,
        // or 8 for the Asia area code, with height, age, gender and athlete type taken from the
        // user.
        boolean support = SdkFileConfig.isPhysiqueCalculationSupported();
        if (!support) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(date);
        int algorithmId = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            algorithmId = 8;
        }
        bleScaleData.initWithAthlete(algorithmId, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());

        QNScaleData qnScaleData = new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
        return qnScaleData;
    }

    /**
     * 根据hmac校验测量数据后生成QNScaleData
     *
     * @param user
     * @param modelId
     * @param weight
     * @param resistance
     * @param secResistance
     * @param heartRate
     * @param hmac
     * @param measureTime
     * @return 校验失败返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int secResistance, int heartRate, String hmac, Date measureTime) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        // The hmac string unpacks to JSON holding the measured values. Each value must agree with
        // the caller's arguments before any data is built, and any mismatch or parse error returns
        // null.
        String dataJson = YLPacker.unpack(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "hmac 不合法，无法进行解析");
            return null;
        }
        String mac = "";
        int category = 0;
        try {
            JSONObject json = new JSONObject(dataJson);
            String hModelId = json.getString("model_id");
            Double hWeight = json.getDouble("weight");
            Object hMeasureTime = json.get("measure_time");
            int hResistance50 = json.getInt("resistance_50");
            int hResistance500 = json.getInt("resistance_500");
            int hHeartRate = json.getInt("heart_rate");
            if (json.has("mac")) {
                mac = json.getString("mac");
            }
            if (json.has("category")) {
                category = json.getInt("category");
            }
            // Weight tolerance is 0.5: a caller's 60.0 against a packed 60.4 passes, and against
            // 60.6 fails.
            if (Math.abs(hWeight.doubleValue() - weight) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // 服务器时间可能是格式化字符串或秒级时间戳
            String time = hMeasureTime instanceof String ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime)
                    : String.valueOf(measureTime.getTime() / 1000L);
            // The caller's time is formatted to match the packed form: yyyy-MM-dd HH:mm:ss when
            // the packed value is a string, otherwise whole seconds. Example: 12,345,678 ms
            // becomes "12345". The comparison ignores case.
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(time)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "上传时间不一致,measureTime=" + time + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            // An empty model id in the JSON is rejected even when the caller's modelId is also
            // empty.
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }
            // Heart rate must match exactly.
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Resistances are integers, so the 0.5 tolerance works as an exact-equality test: a
            // difference of 1 already fails.
            if (Math.abs(resistance - hResistance50) > 0.5 || Math.abs(secResistance - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // mac and category default to "" and 0 when the JSON lacks them.
        QNBleDevice device = new QNBleDevice().buildFromModel(modelId, mac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // The stored pair is recombined: half = 1.5 * resistance, resistance50 = 3 * secResistance
        // - half, resistance500 = half - secResistance, each rounded half-up (mode 4) to an
        // integer. Example: resistance 301 and secResistance 300 give half 451.5, then 448.5
        // rounds to 449 and 151.5 rounds to 152. String.valueOf keeps the decimal text exact for
        // BigDecimal.
        double halfResistance = resistance * 1.5;
        storeData.setResistance50(new BigDecimal(String.valueOf(secResistance * 3 - halfResistance)).setScale(0, 4).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf(halfResistance - secResistance)).setScale(0, 4).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setCategory(category);
        storeData.setBleDevice(device);
        return storeData.generateScaleData();
    }

    /**
     * 重置wsp秤
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Asks ScaleWspBleService to reset and reports a false result as ERROR_DEVICE_TYPE. No
        // init or device check is made, and the callback must be non-null.
        boolean result = ScaleWspBleService.reset(appContext);
        if (result) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 切换秤用户
     *
     * @param qnUser
     * @param callback
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        // Requires a current device and applies the same algorithm choice as the connect methods,
        // against currentDevice's default. The switch always goes to ScaleVAManagerService
        // whatever the device type, and a false result becomes ERROR_DEVICE_TYPE.
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // qnUser is used without a null check, so the caller must pass one.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "switchUserScaleUser--qnUser中的性别设置异常");
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return;
        }
        int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // On -1 the callback reports the shape and goal error.
        if (algorithmId == -1) {
            callback.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithmId = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());

        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.10", "switchUserScaleUser--使用算法:" + algorithmId + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        //设置测量八电极
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        boolean success = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);
        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    /**
     * 删除用户
     *
     * @param indexs
     * @param callback
     */
    public void deleteScaleUsers(List<Integer> indexs, QNResultCallback callback) {
        // Routes on currentDevice's scale category: 128 and 129 go to ScaleVAManagerService, 131
        // to ScaleWspBleService and 132 to ScaleNewWspService. Other categories, or no device,
        // report ERROR_DEVICE_TYPE without deleting anything.
        boolean deleteSuccess = false;
        if (currentDevice != null) {
            switch (currentDevice.getScaleCategory()) {
                case 128:
                case 129: {
                    deleteSuccess = ScaleVAManagerService.getInstance(appContext).deleteUser(indexs);
                    break;
                }
                case 131: {
                    deleteSuccess = ScaleWspBleService.deleteUser(appContext, indexs);
                    break;
                }
                case 132: {
                    deleteSuccess = ScaleNewWspService.deleteUser(appContext, indexs);
                    break;
                }
                default:
                    break;
            }
        }
        if (deleteSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // Needs a current user and a true result from the VA service. Because of short-circuit
        // evaluation, the service is never called when there is no user.
        if (currentUser != null && ScaleVAManagerService.getInstance(appContext).identifyWeight(weight)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void setFatMeasurementSwitch(boolean enableMeasureFat, boolean enableCalibration, QNResultCallback callback) {
        // Needs a user, a device and a VA device before the service is asked. A false result at
        // any step gives ERROR_DEVICE_TYPE.
        if (currentUser != null && currentDevice != null && currentDevice.isVaScale()
                && ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(enableMeasureFat, enableCalibration)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }


    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        // Sets the static flag in BleUtils; there is no init check.
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }


    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static QNBleApi instance = null;

        /**
         * Lazy creation: the first call builds the instance, and the context passed to any later
         * call is not used.
         */
        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * 读取初始化文件的异步任务
     */
    private static class InitTask extends WeakRefAsyncTask<QNBleApi, String, Void, Void> {

        /**
         * Passes api to WeakRefAsyncTask, which supplies it to each step below.
         */
        public InitTask(QNBleApi api) {
            super(api);
        }

        @Override
        protected void beforeExecute(QNBleApi api) {
        }

        @Override
        protected Void runInBackground(QNBleApi api, String... params) {
            // An empty path, which the path overload of initSdk lets through, or a callback
            // already cleared stops the task with only a log entry and no callback.
            if (TextUtils.isEmpty(params[0]) || api.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }
            // isLocal false marks the caller's own file, which is what lets decodeFileData start
            // the online check.
            api.initFromFile(params[0], false, api.initCallback);
            return null;
        }

        @Override
        protected void afterExecute(QNBleApi api, Void result) {
            // Clearing the field after the run drops the reference to the caller's callback.
            // runInBackground checks for that null if another task starts later.
            api.initCallback = null;
        }
    }

    /**
     * 持有Context弱引用的handler
     */
    private static class ApiHandler extends Handler {
        private final WeakReference<Context> contextRef;

        /**
         * Handler's implicit no-argument super constructor binds it to the calling thread's
         * Looper. The first getInstance call must therefore come from a thread that has one, such
         * as the main thread, or Handler throws.
         */
        public ApiHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }

        }
    }
}
