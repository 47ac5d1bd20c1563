/*
 * Acts as the single public entry point an app uses to work with Bluetooth scales. The initSdk
 * overloads unpack and check a configuration against the caller's appId and package name, and only
 * that check sets the static initSdk flag that most other public methods test first. Listeners are
 * wrapped in broadcast receivers registered with LocalBroadcastManager. The connect methods store
 * the chosen device and user in fields, push them into those receivers and start the service that
 * matches the device type. The static lastStatus holds the latest CheckStatus and is what most
 * paths report through QNResultCallback, so the usual order is initSdk, the listener setters,
 * discovery, a connect call and then disconnectDevice.
 */
package com.qn.device.out;

import sdk.core.internal.config.ConfigHolder;
import sdk.core.internal.config.UnitConverter;
import sdk.core.internal.receiver.BleStateReceiver;
import sdk.core.internal.receiver.ConnectionReceiver;
import sdk.core.internal.receiver.DiscoveryReceiver;
import sdk.core.internal.util.AlgorithmUtils;
import sdk.core.internal.util.CacheUtils;
import sdk.core.internal.util.DateUtils;
import sdk.core.internal.util.FileConfig;
import sdk.core.internal.util.FileDataParser;
import sdk.core.internal.util.FileUtils;
import sdk.core.internal.util.LocationUtils;
import sdk.core.internal.util.RemoteConfigLoader;
import sdk.core.internal.util.ScanResultUtils;
import sdk.core.internal.util.WeakAsyncTask;
import sdk.core.internal.util.WeightUtils;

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

/**
 * Instances come only from getInstance, which goes through QNBleApiHolder because the constructor
 * is private; all per-app state below therefore lives in one object, while lastStatus and initSdk
 * are static and shared even beyond it.
 */
public class QNBleApi implements QNUnit {

    /**
     * Receives weight, real-time data, stored data, battery and height-failure broadcasts. It
     * stays null until setDataListener gets a non-null listener, and connectDevice,
     * connectWspDevice, connectUserScaleDevice and buildProtocolHandler stop with
     * ERROR_MISS_DATA_LISTENER while it is null.
     */
    private DataEventReceiver dataReceiver;
    /**
     * Receives user-management broadcasts such as serial number, register, delete, visit and sync
     * results; it is created and dropped together with dataReceiver in setDataListener and is
     * required by the same connect methods.
     */
    private ScaleEventReceiver scaleReceiver;
    /**
     * Set by setKitchenDataListener; connectBleKitchenDevice refuses to start with
     * ERROR_MISS_DATA_LISTENER while it is null.
     */
    private KitchenEventReceiver kitchenReceiver;
    /**
     * Set by setQNBleOTAListener; connectWspDevice and connectUserScaleDevice require it only when
     * their config carries an OTA config, and they hand it the device before starting the service.
     */
    private OTAEventReceiver otaReceiver;
    /**
     * Handed to QNAsyncTask together with each registration request; registerWiFiBleDevice answers
     * OK at once, without a request, when the device mac is already in this list.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Stored by the initSdk overloads before any file work starts, then compared with the appId
     * inside the unpacked configuration by decodeFileData and checkAppId, and sent as the key for
     * the remote request and its cache timestamp.
     */
    private String appId;
    /**
     * Registered on the application context for the system Bluetooth state action rather than
     * through LocalBroadcastManager, so setBleStateListener must unregister it with
     * appContext.unregisterReceiver.
     */
    private BleStateReceiver bluetoothStateReceiver;
    /**
     * startBleDeviceDiscovery needs both this listener and discoveryReceiver to be set, otherwise
     * it reports ERROR_MISS_DISCOVERY_LISTENER; stopBleDeviceDiscovery calls its onStopScan
     * directly for some device types.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Created once by registerConnectionReceivers during initSdk. It also carries the WiFi config
     * stored by connectDeviceSetWiFi, which connectDevice reads back for device type 140, and
     * connectDeviceSetWiFi treats a null value as an SDK that was never initialised.
     */
    private ConnectionReceiver connectionReceiver;
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Built from the application context in the constructor; disconnectByMac posts its delayed
     * completion through it and setBleDeviceDiscoveryListener passes it to DiscoveryReceiver.
     */
    private ContextHandler handler;
    /**
     * The application context taken in the constructor, used for every receiver registration,
     * service start and permission check so that no Activity context is retained.
     */
    private Context appContext;
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * The device most recently handed to connectDevice, connectWspDevice, connectUserScaleDevice
     * or buildProtocolHandler. disconnectByMac clears it 200 ms after a matching disconnect, and
     * stopBleDeviceDiscovery, deleteScaleUsers, switchUserScaleUser and setFatMeasurementSwitch
     * read it to choose their branch.
     */
    private QNBleDevice bleDevice;
    /**
     * Shared by all calls as the last reported result; starting at ERROR_NOT_INIT_SDK means
     * setNotificationInfo, which reports lastStatus unchanged before init, returns that status if
     * nothing else ran.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Becomes true only in checkPackageName after checkAppId leaves lastStatus at OK; checkAppId
     * resets it to false first, so a failed re-initialisation turns off a previously working SDK.
     */
    static boolean initSdk;
    /**
     * Non-null while a kitchen scale is connected through connectBleKitchenDevice; disconnectByMac
     * checks it before bleDevice and sets it back to null.
     */
    private QNBleKitchenDevice qn_kitchenDevice;
    /**
     * Rebuilt by connectWspDevice and connectUserScaleDevice whenever their config has a WiFi
     * config, and then attached to the BleScale that starts the service.
     */
    private WSPWiFIInfo wspInfo;
    /**
     * The user stored by the last successful connect or buildProtocolHandler call; setDataListener
     * seeds new receivers with it, and updateUserScaleIdentifyWeight and setFatMeasurementSwitch
     * require it to be non-null.
     */
    private QNUser qnUser;
    /**
     * Keeps, under the appId as key, the time in milliseconds of the last successful remote fetch,
     * which loadRemoteFileData uses to throttle requests.
     */
    private CacheUtils cache;
    /**
     * Package names split from the configuration's comma-separated list; checkAppId accepts any
     * package when this list is empty and otherwise needs an exact match.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Passed as the scan id to BleScanService.startScan each time startBleDeviceDiscovery starts a
     * scan.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Holds the initSdk callback while InitFileTask runs; runInBackground skips the work when it
     * is null, and postExecute clears it afterwards.
     */
    private QNResultCallback initCallback;

    /**
     * The lint warning about a static field holding a Context is suppressed; the constructor keeps
     * only the application context, so the static instance does not pin an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static class QNBleApiHolder {
        private static QNBleApi instance;

        /**
         * Only the first call constructs the instance; later calls, with any context, return the
         * same object and ignore their argument.
         */
        private static void create(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Installing a new QNConfig here means that, right after getInstance, ConfigHolder returns
     * defaults until the app changes the config through getConfig.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        cache = CacheUtils.getInstance(context.getApplicationContext());

        ConfigHolder.getInstance().setConfig(new QNConfig());
    }

    /**
     * The given context is reduced to its application context before the holder sees it, so
     * passing an Activity is harmless for the singleton.
     */
    public static QNBleApi getInstance(Context context) {
        QNBleApiHolder.create(context.getApplicationContext());
        return QNBleApiHolder.instance;
    }

    /**
     * Both receivers are created only while null, so calling initSdk several times does not
     * register them twice. The connection receiver listens to local broadcasts from the BLE
     * services, while the Bluetooth state receiver must use the system context because
     * BluetoothAdapter state changes come from the system.
     */
    private void registerConnectionReceivers() {
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            filter.addAction("com.dravanex.ble.DEVICE_READY");
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, filter);
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            IntentFilter blueFilter = new IntentFilter();
            blueFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, blueFilter);
        }
    }

    /**
     * dataReceiver must already be assigned, as setDataListener does right before calling this;
     * the connection-state action is included so the receiver sees connects and disconnects
     * alongside the measurement broadcasts.
     */
    private void registerDataReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, filter);
    }

    /**
     * Like registerDataReceivers, this needs scaleReceiver assigned first; it covers the user
     * register, delete, visit and sync results, WiFi-related results and the identify-weight and
     * user-scale config results.
     */
    private void registerScaleReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, filter);
    }


    /**
     * Reads the configuration text from the path and hands it to decodeFileData. The remote flag
     * is passed on unchanged as decodeFileData's local parameter: InitFileTask passes false for
     * the app's own file, and loadRemoteFileData passes true for the copy saved from the server.
     */
    private void initFromFile(@NonNull String firstDataFilePath, boolean remote, QNResultCallback callback) {

        // A path that FileUtils.isValidPath rejects ends initialisation with
        // ERROR_FIRST_DATA_FILE_URI, reported to the callback before any read.
        if (!FileUtils.isValidPath(appContext, firstDataFilePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "initSdk--初始化文件地址错误,firstDataFile" + "Path:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Line breaks are removed and the text is trimmed so that packed content split over
        // several lines reaches YLPacker.unpack as one string.
        String fileDataStr = FileUtils.readFile(appContext, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "initSdk--初始化文件读取数据:" + fileDataStr + "；isLocal：" + remote);
        if (fileDataStr == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // A file that holds only whitespace or line breaks trims to an empty string and is
            // reported as ERROR_FIRST_DATA_FILE_URI, the same status as a bad path.
            if (fileDataStr.isEmpty()) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                decodeFileData(fileDataStr, remote, callback);
            }
        }
    }

    /**
     * Unpacks and parses the configuration, then runs the checks in order: parse failure,
     * local-copy freshness, appId, package list, and only then stores the data and decides between
     * online and offline validation.
     */
    private void decodeFileData(String fileDataStr, boolean local, QNResultCallback callback) {
        String decodeData = YLPacker.unpack(fileDataStr);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.14", "decodeFileData：" + decodeData);
        FileData fileData = FileDataParser.parse(decodeData);
        // FileDataParser.parse returning null means the unpacked text could not be turned into
        // FileData, which ends initialisation with ERROR_INIT_FILE.
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.14", "decodeFileData--fileData：" + fileData);

        // For a copy saved from the server, if FileConfig already holds data with a newer update
        // time stamp or a different appId, the copy is not applied and checkPackageName validates
        // against the existing FileConfig. For example, a current time stamp of 200 and a saved
        // one of 150 keep the current data.
        if (local && (FileConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !FileConfig.appId.equals(fileData.getAppId()))) {
            checkPackageName(callback);
            return;
        }

        // The caller's appId and the configuration's appId are compared ignoring case; a mismatch
        // ends initialisation with ERROR_INVALIDATE_APP_ID before anything is stored.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // When the configuration lists packages, the raw list text must contain the app's package
        // name, otherwise ERROR_PACKAGE_NAME is reported; an empty list skips this check.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The data is stored in FileConfig before checkPackageName runs, because checkAppId
        // compares against FileConfig.appId.
        FileConfig.setFileData(fileData);
        // A server type of 0 requests online validation, but only for the app's own file; the
        // saved remote copy arrives with local set to true, which keeps the remote fetch from
        // calling itself again.
        boolean needLoadRemoteData = (fileData.getServerType() == 0) && !local;
        // The list is cleared first so that package names from an earlier initialisation do not
        // carry over; a list text of "a.b,c.d" yields the two entries "a.b" and "c.d".
        packageNames.clear();

        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        // In the online case the package check runs against the data just stored, and
        // loadRemoteFileData then fetches or reuses server data and re-enters initFromFile with
        // the result.
        if (needLoadRemoteData) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            checkPackageName(callback);
            loadRemoteFileData(appId, callback);

        } else {
            checkPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs checkAppId, which leaves its verdict in lastStatus. On OK it installs a default
     * ScanConfig and sets initSdk to true; otherwise initSdk is set to false. Either way the
     * status goes to the callback when one is given.
     */
    private void checkPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            initSdk = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "包名校验成功");
        } else {
            initSdk = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Throttles server requests per appId: 1800000 ms is 30 minutes, so a fetch made 10 minutes
     * ago (600000 ms) leads straight to the saved local file. The 30-minute check uses the time
     * stamp saved in cache by a previous successful response.
     */
    private void loadRemoteFileData(String appId, QNResultCallback callback) {
        long lastTimestamp = cache.getLong(appId, 0L);
        long nowTimestamp = System.currentTimeMillis();
        if (nowTimestamp - lastTimestamp < 1800000) {
            initFromFile(FileUtils.getLocalFilePath(appContext), true, callback);
        } else {
            try {
                // The packed response is unpacked to read the JSON code: "50000" ends with
                // ERROR_INVALIDATE_APP_ID, "20001" is turned into an exception that falls back to
                // the local file, and any other code counts as success.
                String responseData = RemoteConfigLoader.request(appId);
                String result = YLPacker.unpack(responseData);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "请求结果:", result);
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("code");
                if (code.equalsIgnoreCase("50000")) {
                    lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                } else if (code.equalsIgnoreCase("20001")) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                } else {
                    // success
                    cache.putLong(appId, System.currentTimeMillis());
                    boolean isSuccess = FileUtils.writeLocalFile(appContext, responseData);
                    if (isSuccess) {
                        initFromFile(FileUtils.getLocalFilePath(appContext), true, callback);
                    } else {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "写文件到本地时出错");
                        throw new Exception("写文件到本地时出错");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "请求异常" + e.getLocalizedMessage());
                boolean hasAvailable = FileUtils.hasLocalFile(appContext);
                if (hasAvailable) {
                    initFromFile(FileUtils.getLocalFilePath(appContext), true, callback);
                } else {
                    QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                    checkPackageName(callback);
                }
            }
        }
    }

    /**
     * Sets lastStatus and never calls the callback itself. A null or different appId gives
     * ERROR_INVALIDATE_APP_ID. A matching appId gives OK when packageNames is empty, or OK or
     * ERROR_PACKAGE_NAME depending on whether the app's package name equals one of the entries
     * exactly.
     */
    private void checkAppId(String appId) {
        initSdk = false;
        String checkAppId = FileConfig.appId;
        if (appId == null || !appId.equals(checkAppId)) {
            // appId还是错误的
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            // appId校验通过
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
            } else {
                // 检验包名
                String currentPackageName = appContext.getPackageName();
                boolean packageNameExist = false;
                for (String packageName : packageNames) {
                    if (packageName.equals(currentPackageName)) {
                        packageNameExist = true;
                        break;
                    }
                }
                if (packageNameExist) {
                    lastStatus = CheckStatus.OK;
                } else {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        }
    }

    /**
     * Runs only on API 21 (LOLLIPOP) and above. The configured unit is converted with
     * UnitTransform.bleToBroadcast before advertising, and the empty callbacks mean a failed start
     * goes unreported to the caller.
     */
    private void startEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "发送增强广播");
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
     * The mirror of startEnhancedAdvertise with the same API 21 guard; it is called from
     * stopBleDeviceDiscovery when enhanced broadcasting is configured.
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
     * Checks in order: BLE support, Bluetooth switched on, then location permission. The local
     * isCheckGPS is true when the config says isNotCheckGPS or the app runs in Android 12 mode,
     * and true skips the location checks entirely. Each failure sets lastStatus, reports it and
     * returns false.
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        // 检查手机蓝牙支持
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "checkBle--不支持蓝牙BLE");
            return false;
        }
        // 检查是否打开蓝牙
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig config = ConfigHolder.getInstance().getConfig();
        boolean isCheckGPS = config != null && config.isNotCheckGPS();
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            // android 12以上运行12模式,则不校验gps
            isCheckGPS = true;
        }

        // With location checks active, a missing location permission fails the check, but location
        // services being switched off only produces a log entry and still returns true.
        if (!isCheckGPS) {
            // 检查定位权限是否已经打开
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "checkBle--没有定位权限");
                return false;
            }
            // 没有开启定位的话只是提示日志
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * Picks what to stop from the connected device. A matching kitchen scale stops only the
     * kitchen connection. With no device it reports OK at once. A different mac reports
     * ERROR_ILLEGAL_ARGUMENT. Otherwise the device type selects the services: a type 140 VA scale
     * that is one-to-one, for example, stops the VA manager and then the broadcast service.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A connected kitchen scale with this mac takes precedence, and only qn_kitchenDevice is
        // cleared there.
        if (null != qn_kitchenDevice && mac.equals(qn_kitchenDevice.getMac())) {
            // 蓝牙厨房秤情况...
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            qn_kitchenDevice = null;
        } else if (null == bleDevice) {
            // 当前没有连接一个设备
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;

        } else if (!mac.equals(bleDevice.getMac())) {
            // 设置断开的设备不是当前连接的设备
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
            ScaleBroadcastService.stop(appContext);
        } else if (bleDevice.getDeviceType() == 140) {
            if (bleDevice.isVaScale()) {
                ScaleVAManagerService.getInstance(appContext).stopConnect();
            } else {
                ScaleWspBleService.stop(appContext);
            }
            if (bleDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            }
        } else if (bleDevice.getDeviceType() == 160) {
            HeightScaleBleService.stop(appContext);
            if (bleDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            }
        } else {
            ScaleBleService.stop(appContext);
            ScaleBroadcastService.stop(appContext);
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice方法调用");
        // 延迟200ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleDevice != null && mac.equals(bleDevice.getMac())) {
                    bleDevice = null;
                }
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * Checks the callback, appId, path and BLE support in order, then stores appId and starts
     * InitFileTask. The result comes from initFromFile inside the task, not from this method.
     * Connection receivers are registered at once, before the configuration check finishes.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {

        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            initCallback = callback;
            // If starting the task throws, ERROR_ILLEGAL_ARGUMENT is reported; receiver
            // registration below still happens in that case.
            new InitFileTask(this).execute(new String[]{firstDataFilePath});

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();

    }

    /**
     * Like the path overload, except that the URI is turned into a file path first; new File(URI)
     * throws IllegalArgumentException for a URI that is not an absolute file URI, which is caught
     * and reported as ERROR_ILLEGAL_ARGUMENT.
     */
    public void initSdk(@NonNull String appId, @NonNull URI filePathUri, @NonNull QNResultCallback callback) {

        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (filePathUri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            File firstDataFile = new File(filePathUri);
            String firstDataFilePath = firstDataFile.getAbsolutePath();
            initCallback = callback;
            new InitFileTask(this).execute(new String[]{firstDataFilePath});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerConnectionReceivers();
    }

    /**
     * Validates configuration content passed directly, synchronously on the calling thread. Unlike
     * the file overloads there is no remote fetch and no time stamp comparison, and isLocalData is
     * not read; the appId and package checks run inline before FileConfig is updated and
     * checkPackageName decides.
     */
    public void initSdk(String appId, String firstDataFileContent, boolean isLocalData, QNResultCallback callback) {

        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(firstDataFileContent)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;

        this.initCallback = callback;
        // The same line-break removal and trimming as initFromFile, so content copied with line
        // wraps still unpacks.
        String fileDataStr = firstDataFileContent.replaceAll("\\n", "").trim();
        String decodeData = YLPacker.unpack(fileDataStr);
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "decodeFileData：" + decodeData);
        FileData fileData = FileDataParser.parse(decodeData);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        FileConfig.setFileData(fileData);
        checkPackageName(callback);
        registerConnectionReceivers();

    }

    /**
     * Requires initSdk, a discovery listener with its receiver, and a passing checkBle, in that
     * order. It may start enhanced advertising, then starts the scan and reports OK once the scan
     * has been requested; found devices arrive later through DiscoveryReceiver.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            if (discoveryListener == null || discoveryReceiver == null) {
                lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "startBleDeviceDiscovery--但是没有设置扫描监听");
                return;
            }
            if (!checkBle(callback)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
                return;
            }
            // Same rule as in checkBle: true, from isNotCheckGPS or Android 12 mode, is passed to
            // startScan so the scan skips location checks.
            boolean isCheckGPS = false;
            QNConfig config = ConfigHolder.getInstance().getConfig();
            if (null != config) {
                isCheckGPS = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config);
                }
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                isCheckGPS = true;
            }
            BleScanService.startScan(appContext, SCAN_ID, isCheckGPS);
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "startBleDeviceDiscovery--开始蓝牙扫描");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

    }

    /**
     * A null listener stops any running scan and unregisters and drops the receiver. A non-null
     * one replaces any earlier receiver, so only one DiscoveryReceiver is registered for the
     * device-appear, scan-start, scan-stop and scan-fail actions.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {

        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();

                // Unregistering is wrapped in try/catch so that a receiver LocalBroadcastManager
                // does not know about cannot abort the change of listener.
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            if (discoveryReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.discoveryListener = discoveryListener;
            discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, appContext);
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_device_appear");
            filter.addAction("action_start_scan");
            filter.addAction("action_stop_scan");
            filter.addAction("action_scan_fail");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, filter);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }

    /**
     * Enhanced advertising is stopped first when configured. The callback is optional here: with a
     * null callback the scan is still stopped and only a log entry is written.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {

        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (null != config) {
            if (config.isEnhanceBleBroadcast()) {
                stopAdvertise();
            }
        }

        // With a device of type 120, 121, 123 or 124 set, the scan is not stopped here, and the
        // listener is only told that the scan stopped.
        if (bleDevice != null && discoveryListener != null && (bleDevice.getDeviceType() == 124
                || bleDevice.getDeviceType() == 121
                || bleDevice.getDeviceType() == 120
                || bleDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
            }
        } else {
            if (null != discoveryReceiver) {
                discoveryReceiver.stopScan();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "stopBleDeviceDiscovery--停止蓝牙扫描");
            }
            if (callback == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "stopBleDeviceDiscovery--callback==null");
            } else {
                // The scan has been asked to stop, so OK is reported.
                callback.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
            }
        }
    }

    /**
     * Checks arguments and listeners, builds a default user when none is given, then records
     * device and user in the fields and receivers. It chooses an algorithm and scale category, and
     * starts the BLE, WiFi, height or broadcast service that fits the device. OK means the service
     * was started, not that the scale is connected.
     */
    public void connectDevice(@NonNull final QNBleDevice device, final QNUser qnUser, @NonNull final QNResultCallback callback) {

        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--callback==null");
            return;
        } else if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--" + lastStatus.getMsg());
            return;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else {

            QNUser anonymousUser;

            // Check whether user is empty.
            if (qnUser == null) {
                // The default user has the id "123456789", height 170, gender "male" and a
                // birthday 30 years before today, with no shape, goal or clothes weight.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--qnUser==null" + ",构建默认user");
                anonymousUser = new QNUser();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, -30);
                anonymousUser = anonymousUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "构建用户:" + anonymousUser);
            } else {
                anonymousUser = qnUser;
            }


            if (dataReceiver == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--mDataEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (scaleReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "connectDevice--mScaleEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            if (!checkBle(callback)) {
                return;
            }

            // toBleUser returns null when the user's gender cannot be converted, which is reported
            // as ERROR_USER_GENDER.
            BleUser user = anonymousUser.toBleUser(anonymousUser);

            if (user == null) {
                QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // Device and user are stored and pushed into the receivers before the algorithm is
            // matched, so a later ERROR_USER_SHAPE_GOAL_TYPE still leaves them set.
            this.bleDevice = device;
            this.qnUser = anonymousUser;
            if (null != connectionReceiver) {
                connectionReceiver.setDevice(device);
            }
            if (null != dataReceiver) {
                dataReceiver.setDevice(device);
                dataReceiver.setUser(anonymousUser);
            }
            if (null != scaleReceiver) {
                scaleReceiver.setDevice(device);
                scaleReceiver.setUser(anonymousUser);
            }
            QNConfig config = ConfigHolder.getInstance().getConfig();
            // The configured unit, or 0 when there is no config, is converted to the scale's unit
            // and written into the shared BleScaleConfig before any service starts.
            int bleUnit = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(bleUnit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
            BleScale bleScale = new BleScale();
            // matchAlgorithm returning -1 is an error; 0 or 10 are replaced by the device's
            // default algorithm; a valid selfhood on the user overrides both. For example, a
            // result of 10 on a device whose default is 3 gives 3, unless the user's selfhood is
            // valid.
            int algorithmId = AlgorithmUtils.matchAlgorithm(anonymousUser.getUserShape(), anonymousUser.getUserGoal());
            if (algorithmId == -1) {
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
                return;
            }
            if (algorithmId == 0 || algorithmId == 10) {
                algorithmId = device.getDefaultAlgorithm();
            }

            if (anonymousUser.isSelfhoodValid()) {
                algorithmId = anonymousUser.getSelfhood();
            }

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "传入的用户信息 " + anonymousUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "fmf: " + FileConfig.fmf);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--使用算法:" + algorithmId);
            bleScale.setAlgorithm(algorithmId);
            bleScale.setMac(device.getMac());
            bleScale.setModelId(device.getModeId());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--秤类型:" + device.getDeviceType());
            // Category choice: type 120 without one-to-one gives 121 when isBroadcastWifi is true
            // and 120 otherwise; any one-to-one device gives 124; a WiFi-capable device gives 130;
            // anything else gives 100.
            if (device.getDeviceType() == 120 && !device.getOneToOne()) {

                if (device.isBroadcastWifi()) {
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

            // Devices other than type 120 that are not one-to-one connect through a BLE service
            // chosen below; type 120 devices and one-to-one devices go to the broadcast service in
            // the else branch.
            if (device.getDeviceType() != 120 && !device.getOneToOne()) {
                if (device.getDeviceType() == 140) {
                    // The WiFi config comes from connectDeviceSetWiFi through connectionReceiver;
                    // the OTA URL and encryption key come from a fresh QNUserScaleConfig, so they
                    // are that class's defaults.
                    QNWiFiConfig qnWiFiConfig = connectionReceiver != null ? connectionReceiver.getWiFiConfig() : null;
                    if (null != qnWiFiConfig) {
                        QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                        WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                        wifiInfo.setWifiName(qnWiFiConfig.getSsid());
                        wifiInfo.setWifiPassword(qnWiFiConfig.getPwd());
                        wifiInfo.setServerUrl(qnWiFiConfig.getServeUrl());
                        wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                        wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                        bleScale.setWspWiFIInfo(wifiInfo);
                    }
                    // For type 140 the category picked above is replaced by the device's own scale
                    // category.
                    bleScale.setScaleCategory(device.getScaleCategory());
                    bleScale.setResistanceDisrupt(true);
                    bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
                    // The algorithm is converted with the user's athlete type by toWspAlgorithm,
                    // and an eight-electrode device then overrides it with 7.
                    user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), algorithmId));
                    user.setNeedSyncUserInfo(true);
                    user.setVisitorMode(true);
                    if (device.isSupportEightElectrodes()) {
                        bleScale.setSupportWSPEight(true);
                        user.setAlgorithm(7);
                    }
                    if (device.isVaScale()) {
                        ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, user);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--开启va蓝牙体脂秤连接服务");
                    } else {
                        bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                        ScaleWspBleService.start(appContext, bleScale, user);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--开启wsp蓝牙体脂秤连接服务");
                    }

                } else if (device.isDisabledScaleType()) {
                    try {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                    } catch (Exception e) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--乐福秤连接服务不存在");
                    }

                } else if (device.getDeviceType() == 160) {
                    HeightScaleBleService.start(appContext, bleScale, user);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--开启身高一体机连接服务");
                } else {
                    // Category 127 forces algorithm 7 on both the scale and the user and keeps the
                    // device's category instead of the one chosen above.
                    if (device.getScaleCategory() == 127) {
                        bleScale.setAlgorithm(7);
                        user.setAlgorithm(7);
                        bleScale.setScaleCategory(device.getScaleCategory());
                    }

                    ScaleBleService.start(appContext, bleScale, user);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--开启蓝牙体脂秤连接服务");
                }
            } else {

                // For the broadcast path the shared QNConfig may start enhanced advertising, and
                // its duration is set to 0 on the shared object itself, so later readers of
                // ConfigHolder see that change too.
                QNConfig qnConfig = ConfigHolder.getInstance().getConfig();
                boolean isCheckLocation = false;
                if (null != qnConfig) {
                    isCheckLocation = qnConfig.isNotCheckGPS();
                    if (qnConfig.isEnhanceBleBroadcast()) {
                        startEnhancedAdvertise(qnConfig);
                    }
                    qnConfig.setDuration(0);
                }
                if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                    // android 12以上运行12模式,则不校验gps
                    isCheckLocation = true;
                }

                ScaleBroadcastService.start(appContext, bleScale, user, isCheckLocation);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--开启蓝牙广播秤连接服务");
            }

            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDevice--蓝牙连接服务开启成功,开始连接");
        }
    }

    /**
     * Accepts only type 140 devices. Visitor, change and regist flags are checked against each
     * other, the WiFi settings and user index or secret are validated, and the WSP service is
     * started with category 131. A non-null callback is required; every failure sets or reports a
     * CheckStatus and returns.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--callback==null");
            return;
        } else if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--还未初始化就调用了此方法");
            return;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (wspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
            // 判断是否访客与isChange与isRegist字段的关系
        } else if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (null == dataReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (null == scaleReceiver) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (wspConfig.getOtaConfig() != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!checkBle(callback)) {
            return;
        } else {
            QNUser anonymousUser = wspConfig.getCurUser();
            BleUser user;
            // Without a current user, a placeholder BleUser with index and key -1, birthday today
            // and visitor mode off is built and mirrored into a QNUser so that the algorithm
            // lookup below has a user to read.
            if (anonymousUser == null) {
                user = new BleUser();
                user.setVisitorMode(false);
                user.setNeedSyncUserInfo(false);
                user.setUserIndex(-1);
                user.setUserKey(-1);
                user.setBirthday(new Date());
                anonymousUser = new QNUser();
                anonymousUser.fromBleUser(user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--未设置用户信息直接进行配网");
            } else {
                user = anonymousUser.toBleUser(anonymousUser);
                if (user == null) {
                    QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                    lastStatus = CheckStatus.ERROR_USER_GENDER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }

            // The QNUser flags are inverted when copied: isMeasureFat false becomes
            // closeMeasureBodyFat true, and isIndicateDis false becomes hideIndicator true.
            user.setCloseMeasureBodyFat(!anonymousUser.isMeasureFat());
            user.setHideIndicator(!anonymousUser.isIndicateDis());
            user.setHideWeight(wspConfig.isHideWeight());
            user.setCloseHeartRate(wspConfig.isCloseHeartRate());
            // For bow-capable scales, coordinates are optional: if either is missing only a log
            // entry is written, but when both are given both must pass isValidCoordinate and are
            // stored back in formatted form.
            if (device.isSupportBow()) {
                String longitude = wspConfig.getLongitude();
                String latitude = wspConfig.getLatitude();
                if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
                } else {
                    if (LocationUtils.isValidCoordinate(longitude) && LocationUtils.isValidCoordinate(latitude)) {
                        wspConfig.setLongitude(LocationUtils.formatCoordinate(longitude));
                        wspConfig.setLatitude(LocationUtils.formatCoordinate(latitude));
                    } else {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                        lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                }
            }
            // State is recorded before the user-mode and WiFi checks below, so a failure there
            // still leaves bleDevice and the receivers pointing at this device.
            this.bleDevice = device;
            this.qnUser = anonymousUser;
            if (connectionReceiver != null) {
                connectionReceiver.setDevice(device);
            }

            if (dataReceiver != null) {
                dataReceiver.setDevice(device);
                dataReceiver.setUser(anonymousUser);
            }

            if (scaleReceiver != null) {
                scaleReceiver.setDevice(device);
                scaleReceiver.setUser(anonymousUser);
            }
            if (otaReceiver != null) {
                otaReceiver.setDevice(device);
            }

            QNConfig config = ConfigHolder.getInstance().getConfig();
            int unit = config == null ? 0 : config.getUnit();
            int bleUnit = UnitConverter.toBleUnit(unit);
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(bleUnit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
            BleScale bleScale = new BleScale();
            int algorithmId = AlgorithmUtils.matchAlgorithm(anonymousUser.getUserShape(), anonymousUser.getUserGoal());
            if (algorithmId == -1) {
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
                return;
            }
            if (algorithmId == 0 || algorithmId == 10) {
                algorithmId = device.getDefaultAlgorithm();
            }

            if (anonymousUser.isSelfhoodValid()) {
                algorithmId = anonymousUser.getSelfhood();
            }

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "selfhood:" + anonymousUser.getSelfhood() + " " + "fmf: " + FileConfig.fmf);

            bleScale.setAlgorithm(algorithmId);
            bleScale.setMac(device.getMac());
            bleScale.setModelId(device.getModeId());
            bleScale.setResistanceDisrupt(true);
            bleScale.setSupportBow(device.isSupportBow());
            if ("SampleScale One".equals(device.getBluetoothName())) {
                bleScale.setQardioScale(true);
            }
            bleScale.setLongitude(wspConfig.getLongitude());
            bleScale.setLatitude(wspConfig.getLatitude());
            bleScale.setReadSN(wspConfig.isReadSN());
            bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
            bleScale.setSupportWSPReadSN(device.isSupportReadSN());

            if (wspConfig.getOtaConfig() != null) {
                WspOTAInfo otaInfo = new WspOTAInfo();
                otaInfo.setOTAData(wspConfig.getOtaConfig().getOTAData());
                otaInfo.setOTAVer(wspConfig.getOtaConfig().getOTAVer());
                bleScale.setWspOTAInfo(otaInfo);
            }
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--秤类型:" + device.getDeviceType());
            // This method always sets category 131, unlike connectUserScaleDevice, which takes the
            // category from the device.
            bleScale.setScaleCategory(131);
            user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), algorithmId));
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--使用算法:" + algorithmId + ", 转化后的wsp算法：" + user.getAlgorithm());

            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                user.setAlgorithm(7);
            }

            // Each index in the config's delete list becomes a VisitUser that is handed to
            // WspUserDeleteConfig before the service starts.
            if (!wspConfig.getDeleteUsers().isEmpty()) {
                List<VisitUser> deleteUsers = new ArrayList<>();
                for (Integer key : wspConfig.getDeleteUsers()) {
                    VisitUser visitUser1 = new VisitUser();
                    visitUser1.setUserIndex(key);
                    deleteUsers.add(visitUser1);
                }
                WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
            }

            // With a current user: visitor mode turns on visitor and sync; registering sets index
            // -1 and needs a secret from 1 to 9999; otherwise the index must be 1 to 8 and
            // isChange requests a sync. A secret of 0 or 10000, for example, gives
            // ERROR_WSP_USER_SECRET.
            if (wspConfig.getCurUser() != null) {
                if (wspConfig.isVisitor()) {
                    user.setVisitorMode(true);
                    user.setNeedSyncUserInfo(true);
                } else {
                    if (wspConfig.isRegist()) {
                        // 注册新用户,需要进行校验secret
                        user.setUserIndex(-1);
                        if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                            QNLogUtils.logAndWrite(("QNBleApi-qnsdkX-2.7.14"), "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                            CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }
                    } else {
                        // 非注册和访客模式下，判断用户index值是否合法
                        if (!user.isVisitorMode()) {
                            if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                                QNLogUtils.logAndWrite(("QNBleApi-qnsdkX-2.7.14"), "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                                CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                                callback.onResult(status.getCode(), status.getMsg());
                                return;
                            }

                            if (wspConfig.isChange()) {
                                // 切换的用户进行同步
                                user.setNeedSyncUserInfo(true);
                            }
                        }
                    }
                }
            }

            // With a WiFi config, the SSID is required, one of serveUrl and dataUrl must be set,
            // an otaUrl is required, and the encryption key must be exactly 16 characters; a 15-
            // or 17-character key gives ERROR_ILLEGAL_ARGUMENT.
            if (wspConfig.getWifiConfig() != null) {
                if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-wifi 配置名称为null");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                // dataUrl 与 ServeUrl 取其中一个作为 serviceUrl
                if (
                        TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl())
                                && TextUtils.isEmpty(wspConfig.getDataUrl())
                ) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-dataUrl和ServeUrl 均为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                } else if (
                        TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl())
                                && !TextUtils.isEmpty(wspConfig.getDataUrl())
                ) {
                    // When serveUrl is empty but dataUrl is set, dataUrl is copied into the WiFi
                    // config's serveUrl, changing the caller's config object.
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-将dataUrl赋值给ServeUrl");
                    wspConfig.getWifiConfig().setServeUrl(wspConfig.getDataUrl());
                }

                if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-otaUrl 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-encryption 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                } else if (wspConfig.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                wspInfo = new WSPWiFIInfo();
                wspInfo.setEncryptionKey(wspConfig.getEncryption());
                wspInfo.setFotaUrl(wspConfig.getOtaUrl());
                wspInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
                wspInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
                wspInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-设置的WiFi信息为：" + wspInfo);
                bleScale.setWspWiFIInfo(wspInfo);
            } else {
                // Without a WiFi config the scale gets null WiFi info explicitly, so no settings
                // from an earlier call carry over through the BleScale.
                bleScale.setWspWiFIInfo(null);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice-配网信息为空");
            }

            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, user);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
        }
    }

    /**
     * The user-scale version of connectWspDevice: same argument and listener checks, but the
     * category comes from the device, unregistered user slots are scheduled for deletion, and VA
     * scales go to ScaleVAManagerService instead of the WSP service.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig userScaleConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--callback==null");
            return;
        } else if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--还未初始化就调用了此方法");
            return;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (userScaleConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
            // 判断是否访客与isChange与isRegist字段的关系
        } else if (!userScaleConfig.isVisitor() && userScaleConfig.isChange() && userScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (null == dataReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (null == scaleReceiver) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (userScaleConfig.getOtaConfig() != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!checkBle(callback)) {
            return;
        } else {
            QNUser anonymousUser = userScaleConfig.getCurUser();
            BleUser user;
            if (anonymousUser == null) {
                user = new BleUser();
                user.setVisitorMode(false);
                user.setNeedSyncUserInfo(false);
                user.setUserIndex(-1);
                user.setUserKey(-1);
                user.setBirthday(new Date());
                anonymousUser = new QNUser();
                anonymousUser.fromBleUser(user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--未设置用户信息直接进行配网");
            } else {
                user = anonymousUser.toBleUser(anonymousUser);
                if (user == null) {
                    QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                    lastStatus = CheckStatus.ERROR_USER_GENDER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }

            this.bleDevice = device;
            this.qnUser = anonymousUser;
            if (connectionReceiver != null) {
                connectionReceiver.setDevice(device);
            }

            if (dataReceiver != null) {
                dataReceiver.setDevice(device);
                dataReceiver.setUser(anonymousUser);
            }

            if (scaleReceiver != null) {
                scaleReceiver.setDevice(device);
                scaleReceiver.setUser(anonymousUser);
            }
            if (otaReceiver != null) {
                otaReceiver.setDevice(device);
            }

            QNConfig config = ConfigHolder.getInstance().getConfig();
            int unit = config == null ? 0 : config.getUnit();
            int bleUnit = UnitConverter.toBleUnit(unit);
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(bleUnit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
            BleScale bleScale = new BleScale();
            int algorithmId = AlgorithmUtils.matchAlgorithm(anonymousUser.getUserShape(), anonymousUser.getUserGoal());
            if (algorithmId == -1) {
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
                return;
            }
            if (algorithmId == 0 || algorithmId == 10) {
                algorithmId = device.getDefaultAlgorithm();
            }

            if (anonymousUser.isSelfhoodValid()) {
                algorithmId = anonymousUser.getSelfhood();
            }

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "传入的用户信息 " + anonymousUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "fmf: " + FileConfig.fmf);

            bleScale.setAlgorithm(algorithmId);
            bleScale.setMac(device.getMac());
            bleScale.setModelId(device.getModeId());
            bleScale.setResistanceDisrupt(true);
            bleScale.setSupportBow(device.isSupportBow());
            if ("SampleScale One".equals(device.getBluetoothName())) {
                bleScale.setQardioScale(true);
            }
            bleScale.setDelayScreenOff(userScaleConfig.isDelayScreenOff());
            bleScale.setReadSN(userScaleConfig.isReadSN());
            bleScale.setSupportWSPReadSN(device.isSupportReadSN());
            if (userScaleConfig.getOtaConfig() != null) {
                WspOTAInfo otaInfo = new WspOTAInfo();
                otaInfo.setOTAData(userScaleConfig.getOtaConfig().getOTAData());
                otaInfo.setOTAVer(userScaleConfig.getOtaConfig().getOTAVer());
                bleScale.setWspOTAInfo(otaInfo);
            }
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
            // Here the device's own scale category is used as is, so deleteScaleUsers later
            // dispatches on that same value.
            bleScale.setScaleCategory(device.getScaleCategory());
            user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), algorithmId));
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--使用算法:" + algorithmId + ", 转化后的用户管理秤算法：" + user.getAlgorithm());

            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                user.setAlgorithm(7);
            }
            // 未在已注册列表中的用户坑位都需要删除
            if (userScaleConfig.getUserlist() != null) {
                List<Object> existUserIndexList = new ArrayList<>();
                for (QNUser existUser : userScaleConfig.getUserlist()) {
                    existUserIndexList.add(existUser.getIndex());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "当前已注册用户坑位" + existUser.getIndex());
                }

                List<Integer> allUserIndex = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
                List<Integer> needDeleteUserList = new ArrayList<>();
                for (Integer deleteUserIndex : allUserIndex) {
                    if (!existUserIndexList.contains(deleteUserIndex)) {
                        needDeleteUserList.add(deleteUserIndex);
                    }
                }
                List<VisitUser> deleteUsers = new ArrayList<>();
                for (Integer key : needDeleteUserList) {
                    VisitUser visitUser = new VisitUser();
                    visitUser.setUserIndex(key);
                    deleteUsers.add(visitUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "当前需删除的用户坑位" + key);
                }
                WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
            }

            // A non-empty explicit delete list is passed to setDeleteUser after the slot list
            // above, in a second call on the same WspUserDeleteConfig.
            if (!userScaleConfig.getDeleteUsers().isEmpty()) {
                List<VisitUser> deleteUsers = new ArrayList<>();
                for (Integer key : userScaleConfig.getDeleteUsers()) {
                    VisitUser visitUser = new VisitUser();
                    visitUser.setUserIndex(key);
                    deleteUsers.add(visitUser);
                }
                WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
            }

            if (userScaleConfig.getCurUser() != null) {
                if (userScaleConfig.isVisitor()) {
                    user.setVisitorMode(true);
                    user.setNeedSyncUserInfo(true);
                } else {
                    if (userScaleConfig.isRegist()) {
                        // 注册新用户,需要进行校验secret
                        user.setUserIndex(-1);
                        // Same rules as connectWspDevice, but the failures report
                        // ERROR_USER_SECRET and ERROR_USER_INDEX rather than the WSP-specific
                        // statuses.
                        if (userScaleConfig.getCurUser().getSecret() < 1 || userScaleConfig.getCurUser().getSecret() > 9999) {
                            QNLogUtils.logAndWrite(("QNBleApi-qnsdkX-2.7.14"), "connectUserScaleDevice--传入的用户secret错误：" + userScaleConfig.getCurUser().getSecret());
                            CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }
                    } else {
                        // 非注册和访客模式下，判断用户index值是否合法
                        if (!user.isVisitorMode()) {
                            if (userScaleConfig.getCurUser().getIndex() < 1 || userScaleConfig.getCurUser().getIndex() > 8) {
                                QNLogUtils.logAndWrite(("QNBleApi-qnsdkX-2.7.14"), "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + userScaleConfig.getCurUser().getIndex());
                                CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                                callback.onResult(status.getCode(), status.getMsg());
                                return;
                            }

                            if (userScaleConfig.isChange()) {
                                // 切换的用户进行同步
                                user.setNeedSyncUserInfo(true);
                            }
                        }
                    }
                }
            }

            if (userScaleConfig.getWifiConfig() != null) {
                if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getSsid())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-wifi 配置名称为null");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                // Unlike connectWspDevice, there is no dataUrl fallback here: the WiFi config's
                // serveUrl itself must be set.
                if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getServeUrl())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-dataUrl 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (TextUtils.isEmpty(userScaleConfig.getOtaUrl())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-otaUrl 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (TextUtils.isEmpty(userScaleConfig.getEncryption())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-encryption 为空");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                } else if (userScaleConfig.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                wspInfo = new WSPWiFIInfo();
                wspInfo.setEncryptionKey(userScaleConfig.getEncryption());
                wspInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                wspInfo.setServerUrl(userScaleConfig.getWifiConfig().getServeUrl());
                wspInfo.setWifiPassword(userScaleConfig.getWifiConfig().getPwd());
                wspInfo.setWifiName(userScaleConfig.getWifiConfig().getSsid());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-设置的WiFi信息为：" + wspInfo);
                bleScale.setWspWiFIInfo(wspInfo);
            } else {
                bleScale.setWspWiFIInfo(null);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice-配网信息为空");
            }
            // For VA scales the fat-measurement and long-time-valid flags go into a
            // VaCustomConfig, and the fat grade is 1 for the Asia area code and 2 for any other
            // area.
            if (device.isVaScale()) {
                VaCustomConfig config1 = new VaCustomConfig();
                config1.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
                config1.setEffectDurable(userScaleConfig.isLongTimeValid());
                user.setVaCustomConfig(config1);
                if (userScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                    user.setFatGrade(2);
                } else {
                    user.setFatGrade(1);
                }
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
            } else {
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            }
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
        }


    }

    /**
     * Checks the callback, initSdk and the device, then delegates to disconnectByMac with the
     * device's mac.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--callback==null");
            return;
        } else if (!initSdk) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (null == device) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--设置断开的设备为Null");
            return;
        } else {
            disconnectByMac(device.getMac(), callback);
        }
    }

    /**
     * The mac variant rejects a null or empty mac with ERROR_ILLEGAL_ARGUMENT before delegating to
     * disconnectByMac.
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--callback==null");
            return;
        } else if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "disconnectDevice--还未初始化就调用了此方法");
            return;
        } else {
            if (TextUtils.isEmpty(mac)) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "设置断开的设备mac为Null");
                return;
            } else {

                disconnectByMac(mac, callback);
            }
        }
    }

    /**
     * Needs BLE support and a completed initSdk; failures only log, since there is no callback.
     * The current bleDevice is passed along so the receiver can match events to it, and a null
     * listener keeps whatever listener was set before.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
        } else if (!initSdk) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleConnectionChangeListener--还未初始化就调用了此方法");
        } else {
            if (listener == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleConnectionChangeListener--listener==null");
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleConnectionChangeListener--设置连接状态监听");
                if (connectionReceiver != null) {
                    connectionReceiver.setListener(listener);
                    connectionReceiver.setDevice(bleDevice);
                }

            }
        }
    }

    /**
     * Unsupported BLE and missing Bluetooth permission are reported to the listener straight away
     * as states. A null listener unregisters and drops the system receiver; a non-null listener is
     * attached only if the receiver exists, which registerConnectionReceivers creates during
     * initSdk.
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }


        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else if (bluetoothStateReceiver != null) {
            bluetoothStateReceiver.setListener(listener);
        }

    }

    /**
     * A null listener unregisters and drops both dataReceiver and scaleReceiver. A non-null one
     * replaces both, built with the current bleDevice and qnUser so that setting a listener after
     * connecting keeps the device and user context.
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }

            return;
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "setDataListener--设置蓝牙数据监听");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
            }
            dataReceiver = new DataEventReceiver(bleDevice, qnUser, listener);
            registerDataReceivers();
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "setDataListener--设置秤事件监听");
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
            }
            scaleReceiver = new ScaleEventReceiver(bleDevice, qnUser, listener);
            registerScaleReceivers();
        }
    }

    /**
     * Replaces any earlier kitchen receiver, so only one is registered; besides food-scale data it
     * listens to connection-state and error actions.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "setKitchenDataListener--设置蓝牙数据监听");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
            }
            kitchenReceiver = new KitchenEventReceiver(listener);
            IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, filter);
        }
    }

    /**
     * Replaces any earlier OTA receiver; it listens to the start, upgrading, completed, failed and
     * progress actions plus the BLE error action.
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "setQNBleOTAListener--设置蓝牙数据监听");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
            }
            otaReceiver = new OTAEventReceiver(listener);
            IntentFilter filter = new IntentFilter("action_ota_start");
            filter.addAction("action_ota_upgrading");
            filter.addAction("action_ota_completed");
            filter.addAction("action_ota_failed");
            filter.addAction("action_ota_progress");
            filter.addAction("com.dravanex.ble.BROADCAST_ERROR");

            LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, filter);
        }
    }

    /**
     * Returns the shared config when there is one; the fallback object is not stored in
     * ConfigHolder, so changes made to it are not seen by the rest of the SDK.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * targetUnit is converted to the scale's unit code first, and WeightUtils.format then produces
     * the formatted weight string.
     */
    public String convertWeightWithTargetUnit(double weightValue, int targetUnit) {
        int bleUnit = UnitConverter.toBleUnit(targetUnit);
        return WeightUtils.format(weightValue, bleUnit);
    }

    /**
     * Each shorter overload fills the missing values with 0 athlete type, SHAPE_NONE, GOAL_NONE,
     * 0.0 clothes weight, index 0, secret 0 and no indicate config, ending in the full overload.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int userIndex, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, userIndex, secret, null, callback);
    }

    /**
     * Validates in order: callback, initSdk, shape, goal, gender, id, birthday, age, athlete type,
     * algorithm match, clothes weight, index and secret. The first failure sets lastStatus,
     * reports it and returns null; success reports OK and returns the user.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int userIndex, int secret, QNIndicateConfig qnIndicateConfig, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--callback==null");
            return null;
        }

        if (!initSdk) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Gender must be exactly "male" or "female", compared with case, so "Male" is rejected
        // with ERROR_USER_GENDER.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (birthDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A negative age from DateUtils.getAge, which a birthday in the future produces, gives
        // ERROR_USER_BIRTHDAY.
        if (DateUtils.getAge(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        int algorithmId = AlgorithmUtils.matchAlgorithm(userShape, userGoal);
        if (algorithmId == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Index and secret only need to be zero or more here; connectWspDevice and
        // connectUserScaleDevice enforce the narrower ranges of 1 to 8 and 1 to 9999 later.
        if (userIndex < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--index:" + userIndex);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser qnUserObj = new QNUser().build(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, userIndex, secret, qnIndicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.14", "构建用户:" + qnUserObj);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUserObj;
    }

    /**
     * Builds a device from raw scan data after the init and argument checks. buildFromScan
     * returning null means the advertisement could not be read as a supported device. Success
     * returns the device without calling the callback.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildDevice--callback==null");
            return null;
        }

        if (!initSdk) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (bluetoothDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleDevice qnBleDevice = new QNBleDevice().buildFromScan(bluetoothDevice, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * Builds a device from a model id and mac alone, without the initSdk check the other builders
     * perform.
     */
    public QNBleDevice buildFlutterDevice(String modeId, String mac) {
        QNBleDevice qnBleDevice = new QNBleDevice().buildFromModel(modeId, mac);
        return qnBleDevice;
    }

    /**
     * Accepts only advertisements that isQNScale and ScanResultUtils.isValid both accept and whose
     * scale type is 120 or 121; any other type gives ERROR_DEVICE_TYPE.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {

        if (!initSdk) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanRecord), rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScanResultUtils.isValid(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleType != 121 && scaleType != 120) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice qnBleDevice = new QNBleBroadcastDevice();
        qnBleDevice.buildData(appContext, result);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        return qnBleDevice;
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanRecord), rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScanResultUtils.isValid(result)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Scale type 123 builds the kitchen device with false and type 101 with true as the second
        // argument of buildData; all other types are rejected with ERROR_DEVICE_TYPE.
        if (scaleType == 123) {
            QNBleKitchenDevice qnBleDevice = new QNBleKitchenDevice();
            qnBleDevice.buildData(result, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleDevice;
        } else if (scaleType == 101) {
            QNBleKitchenDevice qnBleDevice = new QNBleKitchenDevice();
            qnBleDevice.buildData(result, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * Type 140 is rejected, and only type 100 devices that support WiFi are registered. A mac
     * already in registeredMacs answers OK without a request; otherwise QNAsyncTask sends appId,
     * mac and model id and reports through the callback.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback callback) {
        if (bleDevice.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        } else if (bleDevice.getDeviceType() == 100 && bleDevice.isSupportWifi()) {
            if (registeredMacs.size() > 0 && registeredMacs.contains(bleDevice.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                new QNAsyncTask(this, callback, registeredMacs).execute(new String[]{appId, bleDevice.getMac(), bleDevice.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * Rejects a type 140 device for which checkServerVail returns true, any device without WiFi
     * support, and a password or SSID that fails its check. It then stores the WiFi config in
     * connectionReceiver and hands everything to connectDevice, which reads that config for type
     * 140 devices.
     */
    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser qnUser, QNWiFiConfig wiFiConfig, QNResultCallback callback) {

        if (bleDevice.getDeviceType() == 140 && wiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg()
                    + "  serveUrl：" + wiFiConfig.getServeUrl());
            return;
        }

        if (!bleDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }

        if (!wiFiConfig.checkPWDVail() || !wiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        // A null connectionReceiver means initSdk never ran, because only
        // registerConnectionReceivers creates it, so that case is reported as ERROR_NOT_INIT_SDK.
        if (connectionReceiver == null) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectDeviceSetWiFi--还未初始化就调用了此方法");
            return;
        }
        connectionReceiver.setWiFiConfig(wiFiConfig);
        connectDevice(bleDevice, qnUser, callback);
    }

    /**
     * Installs a new external log listener on every call; maxFileSave returns 1, and with a null
     * listener log lines are dropped while the manager still holds a listener.
     */
    public void setLogListener(QNLogListener listener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String logContent) {
                if (listener != null) {
                    listener.onLog(logContent);
                }
            }
        });
    }

    /**
     * Performs the same argument, listener, gender and algorithm steps as connectDevice, but
     * instead of starting a service it returns a handler for the given device and user. Category
     * 126 is used for type 160, 130 for WiFi devices and 100 otherwise; connectionReceiver is not
     * updated on this path.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice qnbleDevice, QNUser qnUser, QNBleProtocolDelegate protocoldelegate, @NonNull QNResultCallback callback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler---------------");
        if (!initSdk) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler------还未初始化就调用了此方法");

            return null;
        }

        if (qnbleDevice == null || TextUtils.isEmpty(qnbleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (protocoldelegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (null == dataReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (null == scaleReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return null;
        } else {
            BleUser user = qnUser.toBleUser(qnUser);
            if (user == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            } else {
                bleDevice = qnbleDevice;
                this.qnUser = qnUser;
                if (null != dataReceiver) {
                    dataReceiver.setDevice(bleDevice);
                    dataReceiver.setUser(qnUser);
                }
                if (null != scaleReceiver) {
                    scaleReceiver.setDevice(bleDevice);
                    scaleReceiver.setUser(qnUser);
                }
                QNConfig config = ConfigHolder.getInstance().getConfig();
                int bleUnit = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                scaleConfig.setScaleUnit(bleUnit);
                ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
                BleScale bleScale = new BleScale();
                int algorithmId = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
                if (algorithmId == -1) {
                    lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
                    return null;
                }
                if (algorithmId == 0 || algorithmId == 10) {
                    algorithmId = qnbleDevice.getDefaultAlgorithm();
                }

                if (qnUser.isSelfhoodValid()) {
                    algorithmId = qnUser.getSelfhood();
                }

                bleScale.setAlgorithm(algorithmId);
                bleScale.setMac(qnbleDevice.getMac());
                if (qnbleDevice.getDeviceType() == 160) {
                    bleScale.setScaleCategory(126);
                } else if (qnbleDevice.isSupportWifi()) {
                    bleScale.setScaleCategory(130);
                } else {
                    bleScale.setScaleCategory(100);
                }
                bleScale.setModelId(qnbleDevice.getModeId());
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return new QNBleProtocolHandler(bleScale, user, qnbleDevice, protocoldelegate, appContext);
            }
        }
    }

    /**
     * Before init the current lastStatus is reported unchanged, whatever it holds; after init the
     * title and content are stored and OK is reported.
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {

        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setNotificationInfo--callback==null");
        } else {
            if (!initSdk) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "setNotificationInfo--" + lastStatus.getMsg());
            } else {
                notificationTitle = title;
                notificationContent = content;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }


    /**
     * Returns null when the configuration does not support physique calculation or the user's
     * gender cannot be converted. Otherwise it seeds BleScaleData with the weight and time and
     * passes 8 for the Asia area code or 1 for any other source, along with height, age, gender
     * and athlete type.
     */
    public QNScaleData physiqueCalculation(QNUser user, int source, double weight, Date measureTime) {
        if (!FileConfig.isSupportPhysique()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "当前配置不支持体质推算");
            return null;
        }

        BleUser bUser = user.toBleUser(user);
        if (bUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);
        int resource = QNAreaType.AreaTypeAsia.getCode() == source ? 8 : 1;
        scaleData.initWithAthlete(resource, bUser.getHeight(), bUser.calcAge(), bUser.getGender(), bUser.getAthleteType());
        QNScaleData scaleData1 = new QNScaleData();
        scaleData1 = scaleData1.convertDataWithPhysiqueCalculation(scaleData);
        return scaleData1;
    }

    /**
     * Recomputes scale data from values the caller supplies, but only after they match a packed
     * reference string: weight and resistances within 0.5, heart rate and model id exactly, and
     * the measure time in the reference's own format. Any mismatch or JSON error returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user,
                                         String modeId,
                                         double weight,
                                         int resistance,
                                         int secondResistance,
                                         int heartRate,
                                         String hmacStr,
                                         Date datetime) {

        QNScaleStoreData storeData = new QNScaleStoreData();
        // YLPacker.unpack returning null means the packed string could not be read, and the method
        // returns null before touching JSON.
        String decodeData = YLPacker.unpack(hmacStr);
        QNLogUtils.error("dataJson=", decodeData);
        if (decodeData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "hmac 不合法，无法进行解析");
            return null;
        }

        String model_id;
        double hWeight;
        int hResistance_50;
        int hResistance_500;
        int hHeartRate;
        String measureTime;
        Object hMeaureTime;
        String mac = "";
        int category = 0;
        try {
            JSONObject strObj = new JSONObject(decodeData);
            model_id = strObj.getString("model_id");
            hWeight = strObj.getDouble("weight");
            hMeaureTime = strObj.get("measure_time");
            hResistance_50 = strObj.getInt("resistance_50");
            hResistance_500 = strObj.getInt("resistance_500");
            hHeartRate = strObj.getInt("heart_rate");
            if (strObj.has("mac")) {
                mac = strObj.getString("mac");
            }
            if (strObj.has("category")) {
                category = strObj.getInt("category");
            }
            // Weight tolerance is 0.5: with weight 70.2, a reference of 70.6 differs by 0.4 and
            // passes, while 70.8 differs by 0.6 and fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // 服务器时间为字符串时按日期格式比较，否则按秒级时间戳比较
            measureTime = hMeaureTime instanceof String ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(datetime) : String.valueOf(datetime.getTime() / 1000);
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "上传时间不一致,measureTime=" + measureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            if (TextUtils.isEmpty(model_id) || !model_id.equals(modeId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + model_id + "modeId： " + modeId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(secondResistance - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "阻抗不一致,secResistance=" + secondResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice bleDevice = new QNBleDevice().buildFromModel(modeId, mac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // The two resistances are mixed and rounded half up to whole numbers: with resistance 500
        // and secondResistance 400, Resistance50 is 400*3 - 500*1.5 = 450 and Resistance500 is
        // 500*1.5 - 400 = 350.
        storeData.setResistance50(new BigDecimal(String.valueOf(secondResistance * 3 - resistance * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf(resistance * 1.5 - secondResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        // category defaults to 0 and mac to an empty string when the reference lacks those keys,
        // and both are used as defaults for the store data and the device.
        storeData.setScaleCategory(category);
        storeData.setDevice(bleDevice);
        QNScaleData scaleData = storeData.generateScaleData();
        return scaleData;
    }

    /**
     * Returns the ordinal of a QNBLEState, so callers depend on the enum's declaration order;
     * reordering QNBLEState changes these numbers. Any exception while reading the adapter gives
     * Unknown.
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        } else {
            try {
                if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                    return QNBLEState.PoweredOn.ordinal();
                } else {
                    return QNBLEState.PoweredOff.ordinal();
                }
            } catch (Exception e) {
                return QNBLEState.Unknown.ordinal();
            }
        }
    }

    /**
     * Needs a non-null callback, initSdk, a device with a mac, the kitchen listener and a passing
     * checkBle. It then records the device and starts the kitchen connection with category 101,
     * reporting OK once the connection has been started.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectBleKitchenDevice--callback==null");
        } else {
            if (!initSdk) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectBleKitchenDevice");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectBleKitchenDevice--" + lastStatus.getMsg());
            } else if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectBleKitchenDevice--device==null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (null == kitchenReceiver) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectBleKitchenDevice--mKitchenEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (!checkBle(callback)) {
                // checkBle has already reported the failure
            } else {
                // While qn_kitchenDevice is set, disconnectByMac takes the kitchen branch for its
                // mac.
                qn_kitchenDevice = kitchenDevice;
                kitchenReceiver.setDevice(kitchenDevice);
                BleScale bleScale = new BleScale();
                bleScale.setMac(kitchenDevice.getMac());
                bleScale.setScaleCategory(101);
                ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
            }
        }

    }

    /**
     * Hands the kitchen config to KitchenConfigManager as given; no initSdk or null check happens
     * here.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig kitchenConfig) {
        KitchenConfigManager.getInstance().setConfig(kitchenConfig);
    }

    /**
     * Reports OK when ScaleWspBleService.reset returns true and ERROR_DEVICE_TYPE otherwise.
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        boolean isSuc = ScaleWspBleService.reset(appContext);
        if (isSuc) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Needs a connected bleDevice and a user whose gender converts. The algorithm is chosen as in
     * the connect methods, converted with toWspAlgorithm and set to 7 for eight-electrode devices,
     * and the switch goes through ScaleVAManagerService, whose result selects OK or
     * ERROR_DEVICE_TYPE.
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        if (bleDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "switchUserScaleUser--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        int algorithmId = AlgorithmUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithmId == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmId == 0 || algorithmId == 10) {
            algorithmId = bleDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithmId = user.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "切换到用户 " + user);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "fmf: " + FileConfig.fmf);

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "switchUserScaleUser--秤类型:" + bleDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithmId));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.14", "switchUserScaleUser--使用算法:" + algorithmId + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        if (bleDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleUser)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Dispatches on the connected device's scale category: 131 to the WSP service, 132 to the new
     * WSP service, and 128 or 129 to the VA manager. Any other category, or no device, leaves
     * delete false and reports ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> userIndexList, QNResultCallback callback) {
        boolean delete = false;
        if (null != bleDevice) {
            int category = bleDevice.getScaleCategory();
            switch (category) {
                case 131:
                    delete = ScaleWspBleService.deleteUser(appContext, userIndexList);
                    break;
                case 132:
                    delete = ScaleNewWspService.deleteUser(appContext, userIndexList);
                    break;
                case 128:
                case 129:
                    delete = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndexList);
                    break;
            }
        }
        if (delete) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Reports OK only when a user is stored and the VA manager accepts the identify weight;
     * otherwise it reports ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double identifyWeight, QNResultCallback callback) {
        if (qnUser != null && ScaleVAManagerService.getInstance(appContext).identifyWeight(identifyWeight)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * All four conditions are needed for OK: a stored user, a stored device, a VA scale, and the
     * VA manager accepting the switch. The && order means the manager is called only when the
     * first three hold.
     */
    public void setFatMeasurementSwitch(boolean closeFat, boolean enableMoisture, QNResultCallback callback) {
        if (qnUser != null && bleDevice != null && bleDevice.isVaScale() && ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(closeFat, enableMoisture)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Passes the flag straight to BleUtils.setIgnoreAdvertise, with no initSdk check.
     */
    public void setIgnoreAdvertise(boolean ignore) {
        BleUtils.setIgnoreAdvertise(ignore);
    }

    /**
     * Keeps the context only through a WeakReference so that delayed messages and posted runnables
     * do not hold it; disconnectByMac posts its 200 ms completion here and DiscoveryReceiver
     * receives this handler.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<Context>(context);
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
     * Gives the api to WeakAsyncTask, which passes it back to each of the typed hooks below.
     */
    private static class InitFileTask extends WeakAsyncTask {

        public InitFileTask(QNBleApi api) {
            super(api);
        }

        protected void preExecute(QNBleApi qnBleApi) {

        }

        /**
         * Only the first parameter is used as the path. An empty path or a cleared initCallback
         * writes a log entry and skips initFromFile, so the caller then receives no result.
         */
        protected Void runInBackground(QNBleApi qnBleApi, String... sings) {
            String filePath = sings[0];
            if (!TextUtils.isEmpty(filePath) && qnBleApi.initCallback != null) {
                qnBleApi.initFromFile(sings[0], false, qnBleApi.initCallback);
                return null;
            }
            QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
            return null;
        }

        /**
         * Clearing initCallback after the run lets a later initSdk call install its own callback.
         */
        protected void postExecute(QNBleApi qnBleApi, Void aVoid) {
            qnBleApi.initCallback = null;
        }

        // the untyped forms dispatch to the typed ones above
        @Override
        protected void postExecute(Object target, Object result) {
            postExecute((QNBleApi) target, (Void) result);
        }

        @Override
        protected Object runInBackground(Object target, Object[] params) {
            // The cast to String[] holds because both file-based initSdk overloads call execute
            // with a new String array.
            return runInBackground((QNBleApi) target, (String[]) params);
        }

        @Override
        protected void preExecute(Object target) {
            preExecute((QNBleApi) target);
        }
    }

}
