/*
 * Validates an app identifier against an encrypted configuration file, then drives Bluetooth LE
 * scanning, connecting and disconnecting of body, broadcast, WSP, height and kitchen scales.
 * Initialization reads the configuration from a path, a URI or passed-in text, decrypts and
 * decodes it, checks the appId and package name, and sets the static sdkInitialized flag that most
 * public methods check before doing anything. Listener setters create local broadcast receivers
 * that the connect methods require and then update with the current device and user. Connect
 * methods build a BleScale with an algorithm and a category and start the matching service, and
 * disconnectByMac stops that service again. Outcomes reach callers through callbacks that carry
 * the code and message of a CheckStatus, usually the one stored in LAST_STATUS.
 */
package com.qn.device.out;

import qn.sdk.core.config.ConfigManager;
import qn.sdk.core.config.UnitConverter;
import qn.sdk.core.receiver.BleConnectionReceiver;
import qn.sdk.core.receiver.BleDiscoveryReceiver;
import qn.sdk.core.receiver.BleStateReceiver;
import qn.sdk.core.util.AlgorithmMatcher;
import qn.sdk.core.util.ApiAsyncTask;
import qn.sdk.core.util.CoordinateUtils;
import qn.sdk.core.util.DateUtils;
import qn.sdk.core.util.FileDecoder;
import qn.sdk.core.util.FileUtils;
import qn.sdk.core.util.PreferenceStore;
import qn.sdk.core.util.RemoteRequester;
import qn.sdk.core.util.ScanFilter;
import qn.sdk.core.util.SdkConfig;
import qn.sdk.core.util.WeightFormatter;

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
 * Process-wide facade created once through BleHolder. It holds one slot for the current scale and
 * one for the current kitchen scale, the user last passed to a connect method, and the receivers
 * that turn in-process broadcasts into listener calls. Public methods check their arguments in a
 * fixed order and report the first failure through the callback, then return.
 */
public class QNBleApi implements QNUnit {

    private static final String TAG = "QNBleApi-qnsdkX-2.5.11";

    /**
     * Static and shared by every caller. Only verifyPackageName sets it to true, when checkAppId
     * leaves LAST_STATUS at OK. checkAppId clears it before it checks anything, so a later
     * initialization that reaches the check and fails also turns off an earlier success.
     */
    static boolean sdkInitialized;

    /**
     * Status most recently stored by a check; callbacks receive its getCode and getMsg. It starts
     * at not-initialized, so setNotificationInfo called before any initSdk reports that status.
     * Some checks report a local status without storing it here, such as the device-type, WSP
     * index/secret and WiFi parameter checks.
     */
    static CheckStatus LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Identifier passed to BleScanService.startScan for every scan that startBleDeviceDiscovery
     * starts.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Scale targeted by connectDevice, connectWspDevice or buildProtocolHandler.
     * stopBleDeviceDiscovery reads its type, and disconnectByMac compares its mac and stops the
     * service that matches its type, then clears it 200 ms later.
     */
    private QNBleDevice device;
    /**
     * Set by connectBleKitchenDevice. disconnectByMac compares a mac with this device before it
     * looks at the scale slot.
     */
    private QNBleKitchenDevice kitchenDevice;

    /**
     * Always the application context, so the static singleton does not hold an Activity.
     */
    private Context context;

    /**
     * Held only for the duration of an InitFileTask. The task's background step skips all work
     * when it is null, and afterExecute sets it back to null.
     */
    private QNResultCallback initCallback;
    /**
     * Posts the delayed completion of a disconnect and is also handed to each
     * BleDiscoveryReceiver.
     */
    private ContextHandler handler;

    /**
     * Created on the first initSdk call that gets past its argument checks. connectDeviceSetWiFi
     * stores a WiFi config on it, which connectDevice reads back for type 140 devices.
     */
    private BleConnectionReceiver connectionReceiver;

    /**
     * Created by setDataListener; connectDevice, connectWspDevice and buildProtocolHandler refuse
     * to run while it is null.
     */
    private DataEventReceiver dataReceiver;

    /**
     * Created together with dataReceiver by setDataListener, and required by the same connect
     * methods.
     */
    private ScaleEventReceiver scaleReceiver;

    /**
     * Created by setKitchenDataListener; connectBleKitchenDevice requires it.
     */
    private KitchenEventReceiver kitchenReceiver;

    /**
     * Registered with context.registerReceiver instead of LocalBroadcastManager because adapter
     * state changes are system broadcasts. setBleStateListener(null) unregisters it and sets it to
     * null, after which the next initSdk creates a new one.
     */
    private BleStateReceiver stateReceiver;

    /**
     * Created by setQNBleOTAListener; connectWspDevice requires it only when the WSP config
     * carries an OTA config.
     */
    private OtaEventReceiver otaReceiver;

    /**
     * Kept after setBleDeviceDiscoveryListener(null), which only drops the receiver;
     * startBleDeviceDiscovery needs both to be set.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;

    private BleDiscoveryReceiver discoveryReceiver;

    /**
     * Stores, under the appId as key, the time in milliseconds of the last successful fetch of the
     * configuration from the server.
     */
    private PreferenceStore preferenceStore;

    private QNUser user;

    /**
     * Rebuilt by decodeFileData from the decoded file's comma-separated package list. While it is
     * empty, checkAppId accepts any package.
     */
    private List<String> packageNames = new ArrayList<>();

    /**
     * Set by each initSdk overload after its argument checks. It is compared with the decoded file
     * and with SdkConfig.appId, and it is sent along when a WiFi device is registered.
     */
    private String appId;

    private String notificationTitle = "";
    private String notificationText = "";

    /**
     * Macs for which registerWiFiBleDevice reports OK without starting a request; the list is
     * handed to each RegisterTask.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * Built by connectWspDevice only when the WSP config's WiFi settings pass every check.
     */
    private WSPWiFIInfo mWspWifiInfo;

    /**
     * 获取QNBleApi的实例
     *
     * @param context 此处建议传ApplicationContext
     */
    public static QNBleApi getInstance(Context context) {
        // The application context is taken before the holder sees it. Only the first call's
        // context is used, and later calls return the instance that already exists.
        BleHolder.createInstance(context.getApplicationContext());
        return BleHolder.qnBleApi;
    }

    /**
     * The static field keeps the instance, and with it a Context, for the life of the process;
     * since only the application context is stored, no Activity is kept alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static class BleHolder {
        private static QNBleApi qnBleApi;

        private static void createInstance(Context context) {
            if (qnBleApi == null) {//防止重复实例化
                qnBleApi = new QNBleApi(context);
            }
        }
    }

    /**
     * 私有构造函数,使用单例实例化
     *
     * @param context 此处建议传ApplicationContext
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        preferenceStore = PreferenceStore.getInstance(context.getApplicationContext());
        // Runs once, because the constructor runs once, so later getInstance calls do not reset a
        // config changed through ConfigManager.
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Creates and registers the connection receiver and the adapter-state receiver, each only
     * while its field is null, so repeated initSdk calls do not register duplicates. The
     * connection receiver listens in-process for connection state, error, service discovery,
     * device ready and connect timeout. The state receiver listens for the system adapter-state
     * broadcast.
     */
    private void registerStateReceivers() {
        if (connectionReceiver == null) {
            connectionReceiver = new BleConnectionReceiver();
            IntentFilter connectFilter = new IntentFilter();
            connectFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            connectFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            connectFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            connectFilter.addAction("com.dravanex.ble.DEVICE_READY");
            connectFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connectFilter);
        }

        if (stateReceiver == null) {
            stateReceiver = new BleStateReceiver();
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    /**
     * Registers whatever dataReceiver holds at the time of the call, so setDataListener assigns
     * the field first. The connection-state action also appears in the scale and connection
     * filters, so one connection broadcast reaches every receiver that listens for it.
     */
    private void registerDataReceivers() {
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, dataFilter);
    }

    /**
     * Routes user register, delete, user-defined delete and visit results, sync completion and the
     * WSP location and SN broadcasts to scaleReceiver, which setDataListener assigns before
     * calling this.
     */
    private void registerScaleReceivers() {
        IntentFilter scaleFilter = new IntentFilter();
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * 只持有Context弱引用的Handler
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> mWeakReference;

        public ContextHandler(Context context) {
            super();
            this.mWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mWeakReference.get();
            if (context == null) {
                return;
            }
        }
    }

    /**
     * Replaces the external log listener with an adapter that forwards each message. Passing null
     * still installs the adapter, which then drops every message. The adapter returns 1 from
     * maxFileSave.
     */
    public void setLogListener(final QNLogListener listener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String message) {
                if (listener != null) {
                    listener.onLog(message);
                }
            }
        });
    }

    /**
     * 通过本地firstDataFile文件路径初始化SDK
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        // With no callback there is no way to report, so the call only logs and returns, and
        // LAST_STATUS stays as it was. The other entry points start with the same check.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        // Checked after the argument checks, so a missing appId is reported before a missing BLE
        // feature.
        if (!BleUtils.isSupportBLE(context)) {
            LAST_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored before the file is read, because decodeFileData compares the decoded appId with
        // this field inside the task.
        this.appId = appId;
        try {
            this.initCallback = callback;
            // Reading, decryption, validation and any server request all happen inside the task,
            // and the result is reported from there, not from this method. Only an exception
            // thrown while starting the task is reported by the catch below.
            new InitFileTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
        }
        // Runs whether or not the task started; connection and state receivers are created and
        // registered only when they do not exist yet.
        registerStateReceivers();
    }

    /**
     * 通过本地firstDataFile文件的URI初始化SDK
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        // Same flow as the path overload, except that the URI is first converted into an absolute
        // file path.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        if (firstDataFileUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            LAST_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute,
            // hierarchical file URI, and the catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            File firstDataFile = new File(firstDataFileUri);
            String firstDataFilePath = firstDataFile.getAbsolutePath();
            this.initCallback = callback;
            new InitFileTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
        }
        // Runs whether or not the task could be started, as in the path overload.
        registerStateReceivers();
    }

    /**
     * 直接传入配置文件内容初始化SDK
     */
    public void initSdk(String appId, String fileDataOrUrl, boolean bFileDataDirectly, QNResultCallback callback) {
        // Processes the configuration text synchronously on the caller's thread and never contacts
        // the server, unlike the file overloads, whose decodeFileData step can go online.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        // TextUtils.isEmpty rejects both null and zero-length text.
        if (TextUtils.isEmpty(fileDataOrUrl)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            LAST_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = callback;
        String fileContent = fileDataOrUrl;
        // The regex matches newline characters only, so line feeds inside the text are removed;
        // trim then strips whitespace and control characters, carriage returns included, from both
        // ends before decryption.
        fileContent = fileContent.replaceAll("\\n", "");
        fileContent = fileContent.trim();
        fileContent = EncryptUtils.decrypt(fileContent);
        QNLogUtils.log(TAG, "decodeFileData：" + fileContent);
        // A null result means the decrypted text could not be decoded, which is reported as
        // ERROR_INIT_FILE.
        FileData fileData = FileDecoder.decode(fileContent);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileContent);
            LAST_STATUS = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        // The appId comparison ignores case. checkAppId later compares again, exactly, against
        // SdkConfig.appId.
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        // An empty package list in the file allows any package. Otherwise the current package name
        // has to appear in the raw comma-separated string, tested with String.contains.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            LAST_STATUS = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        // The decoded data is applied first; verifyPackageName then runs checkAppId, sets
        // sdkInitialized and reports to the callback. Unlike decodeFileData, this path leaves
        // packageNames as it was.
        SdkConfig.setFileData(fileData);
        verifyPackageName(callback);
        registerStateReceivers();
    }

    /**
     * Static, so it holds no hidden reference to the outer instance. The instance goes to the
     * ApiAsyncTask constructor and comes back as the first argument of each step. The Object-typed
     * overrides at the end cast the arguments and forward to the typed steps.
     */
    private static class InitFileTask extends ApiAsyncTask {

        public InitFileTask(QNBleApi instance) {
            super(instance);
        }

        protected void beforeExecute(QNBleApi instance) {
        }

        /**
         * Only the first parameter is used, as the file path. loadInitFile runs entirely within
         * this step, including any requestFileFromServer call and the callbacks it makes.
         */
        protected Void inBackground(QNBleApi instance, String... paras) {
            String filePath = paras[0];
            // With an empty path or a cleared callback the step only logs, and nobody is told.
            if (TextUtils.isEmpty(filePath) || instance.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
                return null;
            }
            // false marks the caller's own file as opposed to the cached server copy, which is
            // what lets decodeFileData decide to check online.
            instance.loadInitFile(paras[0], false, instance.initCallback);
            return null;
        }

        protected void afterExecute(QNBleApi instance, Void params) {
            // Cleared after every run, so the next initSdk call has to supply its own callback.
            instance.initCallback = null;
        }

        @Override
        protected void afterExecute(Object instance, Object result) {
            afterExecute((QNBleApi) instance, (Void) result);
        }

        @Override
        protected Object inBackground(Object instance, Object[] paras) {
            return inBackground((QNBleApi) instance, (String[]) paras);
        }

        @Override
        protected void beforeExecute(Object instance) {
            beforeExecute((QNBleApi) instance);
        }
    }


    /**
     * Reads a configuration file, strips newlines and outer whitespace, and hands the text to
     * decodeFileData. uploadToServer is false for the caller's file and true when
     * requestFileFromServer re-reads the locally cached server copy; this method only passes it
     * on.
     */
    private void loadInitFile(@NonNull String firstDataFilePath, boolean uploadToServer, QNResultCallback callback) {
        if (!FileUtils.isFileExists(context, firstDataFilePath)) {
            LAST_STATUS = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误," + "firstDataFilePath:" + firstDataFilePath);
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        String fileContent = FileUtils.readFile(context, firstDataFilePath);
        fileContent = fileContent.replaceAll("\\n", "");
        fileContent = fileContent.trim();
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileContent + "；isLocal：" + uploadToServer);
        if (fileContent == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            LAST_STATUS = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        } else if (fileContent.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            LAST_STATUS = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        decodeFileData(fileContent, uploadToServer, callback);
    }

    /**
     * Decrypts and decodes the text, checks it against the stored appId and the current package,
     * applies it to SdkConfig and rebuilds packageNames. Then it either reports right away or also
     * checks the file online.
     */
    private void decodeFileData(String fileContent, boolean uploadToServer, QNResultCallback callback) {
        fileContent = EncryptUtils.decrypt(fileContent);

        QNLogUtils.companyLog(TAG, "decodeFileData：" + fileContent);
        FileData fileData = FileDecoder.decode(fileContent);
        if (fileData == null) {
            LAST_STATUS = CheckStatus.ERROR_INIT_FILE;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileContent);
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);
        // Only for the cached server copy: when the data already loaded has a newer update
        // timestamp than the cache, or a different appId, the cache is not applied and
        // verifyPackageName reports against what is already loaded.
        if (uploadToServer && (SdkConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkConfig.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            LAST_STATUS = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        // Applied before packageNames is rebuilt, so checkAppId, called from verifyPackageName
        // below, sees the new appId.
        SdkConfig.setFileData(fileData);
        // 在线服务类型且不是从本地缓存读取时，需联网检查
        boolean checkOnline = fileData.getServerType() == 0 && !uploadToServer;
        // The list is split on commas with no trimming, so "a, b" yields "a" and " b", and
        // checkAppId compares each entry exactly.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        // In the online case the callback is called more than once: first by this
        // verifyPackageName with the local file's result, and then again by requestFileFromServer,
        // either through the cached file's decode or through its own reports.
        if (checkOnline) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            requestFileFromServer(appId, callback);
        } else {
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * The outcome rests entirely on checkAppId. On OK it installs a default ScanConfig and sets
     * sdkInitialized; any other status clears the flag. Either way a non-null callback receives
     * LAST_STATUS.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (LAST_STATUS.equals(CheckStatus.OK)) {
            ScanConfig scanConfig = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(scanConfig);
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + LAST_STATUS.getMsg());
        }
    }

    /**
     * Checks run in this order: callback, initialization, discovery listener and receiver, then
     * the Bluetooth environment. The first failure is reported and no scan starts.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        // Both are needed: the listener is where results go, and the receiver turns the scan
        // broadcasts into listener calls. After setBleDeviceDiscoveryListener(null) the receiver
        // is gone, even though the listener field is still set.
        if (discoveryListener == null || discoveryReceiver == null) {
            LAST_STATUS = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        boolean ret = checkBleEnvironment(callback);
        if (!ret) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The same flag makes checkBleEnvironment skip the location checks, and it selects the
        // scan overload below.
        boolean screenBleEnable = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            screenBleEnable = config.isNotCheckGPS();
            boolean enhanceBleEnable = config.isEnhanceBleBroadcast();
            if (enhanceBleEnable) {
                // When enabled, the enhanced advertisement starts before scanning;
                // stopBleDeviceDiscovery stops it.
                startEnhancedAdvertise(config);
            }
        }
        // The overload with the flag is used only when the flag is true; otherwise the
        // two-argument overload runs.
        if (screenBleEnable) {
            BleScanService.startScan(context, SCAN_ID, screenBleEnable);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK is reported once the scan is requested. Scan start, stop, failure and found devices
        // arrive later through discoveryReceiver.
        LAST_STATUS = CheckStatus.OK;
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
    }


    /**
     * With null, any running scan is stopped and the receiver is unregistered and dropped, while
     * discoveryListener keeps its old value. With a listener, an existing receiver is unregistered
     * without stopping the scan, and a new receiver is registered for device-appear, scan start,
     * scan stop and scan failure.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException, which is caught so the listener can still be
                    // replaced.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        discoveryReceiver = new BleDiscoveryReceiver(listener, handler, context);
        IntentFilter scanFiler = new IntentFilter();
        scanFiler.addAction("action_device_appear");
        scanFiler.addAction("action_start_scan");
        scanFiler.addAction("action_stop_scan");
        scanFiler.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, scanFiler);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * Does not check sdkInitialized, and reports LAST_STATUS without changing it, so the callback
     * can receive an error stored by an earlier call.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            boolean enhanceBleEnable = config.isEnhanceBleBroadcast();
            if (enhanceBleEnable) {
                stopEnhancedAdvertise();
            }
        }
        // With a current device of type 124, 121, 120 or 123, the listener gets onStopScan and the
        // receiver's scan is not stopped on that path. Any other case stops the scan.
        if (device != null) {
            if (discoveryListener != null) {
                if (device.getDeviceType() == 124 ||
                        device.getDeviceType() == 121 ||
                        device.getDeviceType() == 120 ||
                        device.getDeviceType() == 123) {
                    discoveryListener.onStopScan();
                    if (callback != null) {
                        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                    }
                    return;
                }
            }
        }
        // Without a receiver no scan is stopped, but the callback is still called.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
    }

    /**
     * 连接设备
     *
     * @param device   要连接的蓝牙设备
     * @param user     当前要使用秤的用户
     * @param callback 连接状态的返回结果
     */
    public void connectDevice(@NonNull final QNBleDevice device, QNUser user, @NonNull final QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + LAST_STATUS.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        // The default user has height 170, gender male, a birthday 30 years before now, no athlete
        // mode, no shape or goal, no clothes weight, and index and secret 0.
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser qnUser = new QNUser();
            Calendar birthDay = Calendar.getInstance();
            birthDay.add(Calendar.YEAR, -30);
            qnUser = qnUser.build("123456789", 170, "male", birthDay.getTime(), 0,
                    UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            user = qnUser;
            QNLogUtils.logAndWrite(TAG, "构建用户:" + qnUser);
        }
        // Both receivers must exist, so setDataListener has to be called before connecting.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        boolean ret = checkBleEnvironment(callback);
        if (!ret) {
            return;
        }

        // A null result is taken to mean the user's gender could not be converted.
        BleUser qnUser = user.toBleUser(user);
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            LAST_STATUS = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        // Recorded before the algorithm check, so a shape/goal failure below returns with device
        // and user already set.
        this.device = device;
        this.user = user;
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
        QNConfig config = ConfigManager.getInstance().getConfig();
        // When there is no config, 0 is passed to the converter. The scale config is shared, so
        // the unit also applies to every later connection until it is changed.
        int scaleUint = UnitConverter.convertUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUint);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();
        // -1 rejects the user's shape and goal pair; 0 and 10 are replaced by the device's default
        // algorithm.
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            LAST_STATUS = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + LAST_STATUS.getMsg());
            return;
        }

        if (algorithm == 0 || algorithm == 10) {//使用设备的
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // The order of the tests sets the category. A type 120 device that is not one-to-one gets
        // 121 if it broadcasts heart rate and 120 otherwise. Any one-to-one device gets 124, even
        // one that also supports WiFi. A WiFi device gets 130, a BLE eight-electrode device 127,
        // and anything else 100.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isHeartRateBroadcast()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else if (device.isBleEightElectro()) {
            scale.setScaleCategory(127);
        } else {
            scale.setScaleCategory(100);
        }
        // Type 120 and one-to-one devices both use the broadcast service. The enhanced
        // advertisement starts first when enabled, and the shared config's duration is set to 0
        // before the service starts.
        if (device.getDeviceType() == 120
                || device.getOneToOne()) {// 蓝牙广播秤连接
            boolean screenBleEnable = false;
            if (config != null) {
                screenBleEnable = config.isNotCheckGPS();
                boolean enhanceBleEnable = config.isEnhanceBleBroadcast();
                if (enhanceBleEnable) {
                    startEnhancedAdvertise(config);
                }
                config.setDuration(0);
            }
            ScaleBroadcastService.start(context, scale, qnUser, screenBleEnable);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {// wsp
            if (connectionReceiver != null) {
                QNWiFiConfig wifiConfig = connectionReceiver.getWiFiConfig();
                if (wifiConfig != null) {
                    QNWspConfig wspConfig = new QNWspConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(wifiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(wifiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(wifiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(wspConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(wspConfig.getEncryption());
                    scale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            // Overrides the category chosen above. The user is converted to a WSP algorithm and
            // put in visitor mode with sync, since this path has no index or secret.
            scale.setScaleCategory(131);
            scale.setResistanceDisrupt(true);
            qnUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(qnUser.getAthleteType(), algorithm));
            qnUser.setNeedSyncUserInfo(true);
            qnUser.setVisitorMode(true);
            // Eight-electrode support replaces the converted WSP algorithm with 7.
            if (device.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                qnUser.setAlgorithm(7);
            }
            ScaleWspBleService.start(context, scale, qnUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (!device.isDisabledModuleScale()) {
            if (device.getDeviceType() == 160) {//身高秤
                HeightScaleBleService.start(context, scale, qnUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
            } else {// 蓝牙体脂秤
                ScaleBleService.start(context, scale, qnUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
            }
        } else {
            try {
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        }
        // Also reached by the branch that starts no service, which still reports OK.
        LAST_STATUS = CheckStatus.OK;
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp双模秤
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        if (wspConfig == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        // The resulting status is reported but not stored in LAST_STATUS.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // Outside visitor mode, a config may not ask to change and to register at the same time;
        // in visitor mode both flags are allowed.
        if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = wspConfig.getOtaConfig();
        // The OTA receiver is required only when the config carries an OTA config, so
        // setQNBleOTAListener comes before such a connection.
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }

        boolean ret = checkBleEnvironment(callback);
        if (!ret) {
            return;
        }

        QNUser curUser = wspConfig.getCurUser();
        BleUser qnUser;
        if (curUser == null) {
            // 未设置用户时只做配网
            BleUser configUser = new BleUser();
            configUser.setVisitorMode(false);
            configUser.setNeedSyncUserInfo(false);
            configUser.setUserIndex(-1);
            configUser.setUserKey(-1);
            configUser.setBirthday(new Date());
            QNUser emptyUser = new QNUser();
            emptyUser.fromBleUser(configUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
            curUser = emptyUser;
            qnUser = configUser;
        } else {
            qnUser = curUser.toBleUser(curUser);
            if (qnUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                LAST_STATUS = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return;
            }
        }
        // Taken from curUser, which is by now either the caller's user or the placeholder.
        qnUser.setMeasureBodyFat(curUser.isMeasureFat());
        qnUser.setShowIndicator(curUser.isIndicateDis());
        // Bow devices have their coordinates checked and reformatted only when both are given;
        // with one missing, the gap is logged and the connection goes on with the values as they
        // are.
        if (device.isBowDevice()) {
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude)) {
                    wspConfig.setLongitude(CoordinateUtils.format(longitude));
                    wspConfig.setLatitude(CoordinateUtils.format(latitude));
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // Recorded before the algorithm, index, secret and WiFi checks, so a failure in any of
        // them returns with device and user already set.
        this.device = device;
        this.user = curUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(curUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(curUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int scaleUint = UnitConverter.convertUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUint);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            LAST_STATUS = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + LAST_STATUS.getMsg());
            return;
        }

        if (algorithm == 0 || algorithm == 10) {//使用设备的
            algorithm = device.getDefaultAlgorithm();
        }
        // Unlike connectDevice, the category is always 131, and bow, coordinate, SN reading,
        // screen-off delay, OTA and device-info flags come from the config and the device.
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setResistanceDisrupt(true);
        scale.setSupportBow(device.isBowDevice());
        scale.setLongitude(wspConfig.getLongitude());
        scale.setLatitude(wspConfig.getLatitude());
        scale.setReadSN(wspConfig.isReadSN());
        scale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(otaInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(131);
        // The shape/goal algorithm is mapped to a WSP algorithm using the athlete type, then
        // replaced by 7 for eight-electrode devices.
        qnUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(qnUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + qnUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            qnUser.setAlgorithm(7);
        }
        // The indexes to delete go to the shared WspUserDeleteConfig and not onto the scale
        // object; only a non-empty list replaces what it holds.
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            List deleteUsers = new ArrayList<>();
            for (Integer userIndex : wspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userIndex);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // Visitor mode turns on visitor and sync. Registration sets index -1 and requires a secret
        // from 1 to 9999, so 0 and 10000 are refused. Otherwise, for a non-visitor, the index must
        // be 1 to 8, and a change request turns on sync.
        if (wspConfig.getCurUser() != null) {
            if (wspConfig.isVisitor()) {
                qnUser.setVisitorMode(true);
                qnUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {
                qnUser.setUserIndex(-1);
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!qnUser.isVisitorMode()) {
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {
                    qnUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // A WiFi config needs an SSID, a server URL, an OTA URL and an encryption key of exactly
        // 16 characters, so a 15- or 17-character key is refused. The password is not checked.
        if (wspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            mWspWifiInfo = new WSPWiFIInfo();
            mWspWifiInfo.setEncryptionKey(wspConfig.getEncryption());
            mWspWifiInfo.setFotaUrl(wspConfig.getOtaUrl());
            mWspWifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            mWspWifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            mWspWifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wspConfig.getWifiConfig().getSsid());
            scale.setWspWiFIInfo(mWspWifiInfo);
        } else {
            // Without a WiFi config the scale carries no network settings and only the Bluetooth
            // connection is made.
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }
        ScaleWspBleService.start(context, scale, qnUser);
        LAST_STATUS = CheckStatus.OK;
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 构建user
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Fills in athlete type 0, no shape or goal, clothes weight 0.0, and index and secret 0.
        return buildUser(userId, height, sex, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        // Goes through the nine-argument overload, which then adds index and secret 0.
        return buildUser(userId, height, sex, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthDay, 0, userShape, userGoal, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthDay, athleteType, userShape, userGoal, 0.0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, sex, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * Only the callback and initialization checks, and the order they run in, decide what is
     * reported. Each failed check returns null, and the first failure wins: with an invalid sex
     * and a null userId, the gender error is reported.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        // Only the exact lowercase strings are accepted, so "Male" is refused.
        if (sex == null || (!sex.equals("male") && !sex.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + sex);
            LAST_STATUS = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            LAST_STATUS = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            LAST_STATUS = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        // The birthday is refused only when DateUtils.getAge returns a negative value.
        boolean noAge = DateUtils.getAge(birthDay) < 0;
        if (noAge) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDay));
            LAST_STATUS = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            LAST_STATUS = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        // The shape/goal pair is only checked here; the connect methods match the algorithm again
        // and store it.
        int alorithm = AlgorithmMatcher.matchAlgorithm(userShape, userGoal);
        if (alorithm == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            LAST_STATUS = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        // Zero clothes weight, index and secret are allowed; only negative values are refused.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        QNUser qnUser = new QNUser();
        qnUser = qnUser.build(userId, height, sex, birthDay, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        // OK is reported without being stored in LAST_STATUS.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 构建设备信息
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        QNBleDevice qnDevice = new QNBleDevice();
        qnDevice = qnDevice.buildFromScanRecord(device, rssi, scanRecord);
        if (qnDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        return qnDevice;
    }

    /**
     * No initialization check and no callback: builds a device from a mac and a model id alone.
     */
    public QNBleDevice buildFlutterDevice(String mac, String modeId) {
        QNBleDevice device = new QNBleDevice();
        device = device.buildFromIds(mac, modeId);
        return device;
    }

    /**
     * 构建蓝牙广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        boolean isQNScale = ScaleBleUtils.isQNScale(scanResult) && ScanFilter.isSupportedScale(scanResult);
        if (isQNScale) {
            if (scaleType == 120 || scaleType == 121) {
                QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                qnBleBroadcastDevice.buildData(context, scanResult);
                LAST_STATUS = CheckStatus.OK;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return qnBleBroadcastDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
                LAST_STATUS = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
    }

    /**
     * 构建厨房设备
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        boolean isQNScale = ScaleBleUtils.isQNScale(scanResult) && ScanFilter.isSupportedScale(scanResult);
        if (isQNScale) {
            if (scaleType == 123) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult, false);
                LAST_STATUS = CheckStatus.OK;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return kitchenDevice;
            } else if (scaleType == 101) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult, true);
                LAST_STATUS = CheckStatus.OK;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return kitchenDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
                LAST_STATUS = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
    }

    /**
     * 进行双模秤的WiFi注册
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + status.getMsg());
        } else {
            if (device.getDeviceType() == 100 && device.isSupportWifi()) {
                if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) { //设备已注册过
                    LAST_STATUS = CheckStatus.OK;
                    callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                } else {
                    try {
                        RegisterTask registerTask = new RegisterTask(this, callback, registeredMacs);
                        registerTask.execute(appId, device.getMac(), device.getModeId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                        LAST_STATUS = CheckStatus.ERROR_REGISTER_DEVICE;
                        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                    }
                }
            } else {
                CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
            }
        }
    }

    /**
     * Requires a WiFi-capable device whose config passes the password and SSID checks, and an
     * existing connection receiver. The config is stored on the receiver, where connectDevice
     * reads it for type 140 devices, and connectDevice then does the rest and reports through the
     * same callback.
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig qnWiFiConfig, QNResultCallback callback) {
        if (device.getDeviceType() == 140
                && qnWiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }

        if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }

        if (connectionReceiver == null) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--还未初始化就调用了此方法");
            return;
        }
        connectionReceiver.setWiFiConfig(qnWiFiConfig);
        connectDevice(device, user, callback);
    }

    /**
     * Leaves its result in LAST_STATUS. The appId must equal SdkConfig.appId exactly, case
     * included, and then the current package must equal one entry of packageNames, unless the list
     * is empty.
     */
    private void checkAppId(String appId) {
        // Cleared first, so only a later verifyPackageName with an OK result sets it again.
        sdkInitialized = false;
        String checkAppId = SdkConfig.appId;
        //进行AppId校验
        if (appId != null && appId.equals(checkAppId)) {
            if (packageNames.isEmpty()) {
                LAST_STATUS = CheckStatus.OK;
                return;
            }
            String curPackage = context.getPackageName();
            for (String packagetName : packageNames) {
                if (packagetName.equals(curPackage)) {
                    LAST_STATUS = CheckStatus.OK;
                    return;
                }
            }
            LAST_STATUS = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * Reached only from decodeFileData while it processes the caller's file, so it runs inside
     * InitFileTask's background step. The server is asked at most once per 30 minutes for each
     * appId; in between, and when the request fails, the cached copy is read instead.
     */
    private void requestFileFromServer(final String appId, final QNResultCallback callback) {
        long lastTimeStamp = preferenceStore.getLong(appId, 0L);

        // 30分钟内不重复请求，从本地读取
        if ((System.currentTimeMillis() - lastTimeStamp) < 30 * 60 * 1000) {
            // Example: a fetch 10 minutes ago gives 600000 ms, less than 1800000, so the cache is
            // read. It is read with uploadToServer true, so decodeFileData does not come back
            // here.
            String initFilePath = FileUtils.getLocalFilePath(context);
            loadInitFile(initFilePath, true, callback);
        } else {
            try {
                // The response is decrypted into JSON with a string field "code". 50000 is
                // reported as an invalid appId. 20001, which the log describes as too-frequent
                // requests, is thrown into the catch so that it falls back like any other failure.
                String encodeResult = RemoteRequester.requestFileData(appId);
                String decodeResult = EncryptUtils.decrypt(encodeResult);
                QNLogUtils.companyLog(TAG, "请求结果:", decodeResult);
                JSONObject resultJson = new JSONObject(decodeResult);
                String resultCode = resultJson.getString("code");
                if (resultCode.equalsIgnoreCase("50000")) {
                    LAST_STATUS = CheckStatus.ERROR_INVALIDATE_APP_ID;
                    callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                    return;
                } else if (resultCode.equalsIgnoreCase("20001")) {
                    QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                }

                preferenceStore.putLong(appId, System.currentTimeMillis());

                // The encrypted response is written as received; loadInitFile and decodeFileData
                // decrypt it again when the cache is read.
                boolean result = FileUtils.writeFile(context, encodeResult);
                if (result) {
                    String initFilePath = FileUtils.getLocalFilePath(context);
                    loadInitFile(initFilePath, true, callback);
                } else {
                    QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
                if (!FileUtils.hasLocalFile(context)) {
                    QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                    verifyPackageName(callback);
                } else {
                    String initFilePath = FileUtils.getLocalFilePath(context);
                    loadInitFile(initFilePath, true, callback);
                }
            }
        }
    }

    /**
     * Checks the callback, initialization and the device, then passes the device's mac to
     * disconnectByMac.
     */
    public void disconnectDevice(@NonNull final QNBleDevice device, @NonNull final QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        if (device == null) {
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * Same as the device overload, but takes the mac directly and refuses a null or zero-length
     * one.
     */
    public void disconnectDevice(@NonNull final String mac, @NonNull final QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    private void disconnectByMac(final String mac, final QNResultCallback callback) {
        // A mac matching the connected kitchen device takes the kitchen branch. kitchenDevice is
        // not cleared here.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
        } else {
            // With no scale recorded, OK is reported at once, without the delay below.
            if (device == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                LAST_STATUS = CheckStatus.OK;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                return;
            } else if (!mac.equals(device.getMac())) {
                LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }

            // The stop call must match the service connectDevice started: broadcast for type 120
            // without one-to-one, WSP for 140 and height for 160. One-to-one devices were started
            // on the broadcast service, so a one-to-one 140 or 160 stops it too; the others fall to
            // the default branch, which stops both scale services and the kitchen connection.
            if (device.getDeviceType() == 120 && !device.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (device.getDeviceType() == 140) {
                ScaleWspBleService.stop(context);
                if (device.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else if (device.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
                if (device.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                //断开的时候，断开蓝牙厨房连接服务
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }

        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");

        // device is cleared when this runs 200 ms later, unless a new device was connected inside
        // that window or the kitchen device was disconnected. The callback is reported only after
        // the delay too.
        final QNBleDevice disconnectingDevice = kitchenDevice != null && mac.equals(kitchenDevice.getMac()) ? null : device;
        // The runnable runs on the handler's Looper. It clears device only when the field still
        // holds the same object that was being disconnected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (device == disconnectingDevice) {
                    device = null;
                }
                LAST_STATUS = CheckStatus.OK;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            }
        }, 200);
    }


    /**
     * Needs BLE support, initialization and a non-null listener; a null listener is ignored and
     * the previous one stays. The current device is pushed to the connection receiver with it, and
     * without a receiver nothing is set.
     */
    public void setBleConnectionChangeListener(final QNBleConnectionChangeListener listener) {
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
        if (connectionReceiver != null) {
            connectionReceiver.setConnectionChangeListener(listener);
            connectionReceiver.setDevice(device);
        }
    }


    /**
     * Missing BLE support or a missing BLUETOOTH permission is reported straight to the listener,
     * and no receiver is set up. A null listener unregisters the adapter-state receiver; a
     * listener re-creates it when needed and becomes its listener.
     */
    public void setBleStateListener(QNBleStateListener bleStateListener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (bleStateListener != null) {
                bleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (bleStateListener != null) {
                bleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (bleStateListener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
            return;
        }
        if (stateReceiver == null) {
            stateReceiver = new BleStateReceiver();
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        stateReceiver.setStateListener(bleStateListener);
    }

    /**
     * A null listener unregisters and drops both data receivers, after which connecting fails with
     * ERROR_MISS_DATA_LISTENER.
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataListener == null) {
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
        // The receivers capture the device and user current at this moment, and the connect
        // methods update them later. Connecting requires both receivers, so this must be called
        // first. Receivers created by an earlier call are unregistered before being replaced.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        // One listener serves both receivers: measurement data through the data receiver, and user
        // and WSP events through the scale receiver.
        dataReceiver = new DataEventReceiver(device, user, dataListener);
        registerDataReceivers();
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(device, user, dataListener);
        registerScaleReceivers();
    }

    /**
     * A null listener unregisters and drops the kitchen receiver. Otherwise a new receiver
     * replaces any old one and gets food-scale data, connection state and error broadcasts.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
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
        kitchenReceiver = new KitchenEventReceiver(listener);
        IntentFilter dataFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, dataFilter);
    }

    /**
     * Same replace-or-remove pattern as the kitchen listener. The receiver gets OTA start,
     * upgrading, completed, failed and progress broadcasts, plus the general error broadcast.
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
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
        otaReceiver = new OtaEventReceiver(listener);
        IntentFilter otaFilter = new IntentFilter("action_ota_start");
        otaFilter.addAction("action_ota_upgrading");
        otaFilter.addAction("action_ota_completed");
        otaFilter.addAction("action_ota_failed");
        otaFilter.addAction("action_ota_progress");
        otaFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, otaFilter);
    }

    /**
     * 根据体重推算体质数据
     */
    public QNScaleData physiqueCalculation(QNUser user, int participantType, double weight_kg, Date measureDate) {
        if (!SdkConfig.isPhysiqueCalculationEnabled()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleData = new BleScaleData();
        bleData.setWeight(weight_kg);
        bleData.setMeasureTime(measureDate);
        int algorithm = QNAreaType.AreaTypeAsia.getCode() == participantType ? 8 : 1;
        bleData.initWithAthlete(algorithm, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        QNScaleData scaleData = new QNScaleData();
        scaleData = scaleData.convertDataWithPhysiqueCalculation(bleData);
        return scaleData;
    }

    /**
     * When no config is installed, a new QNConfig is returned without being stored, so changes
     * made to it are not seen through ConfigManager.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * Decrypts hs into JSON whose model_id, weight, measure_time, heart_rate, resistance_50 and
     * resistance_500 must match the arguments. A mismatch, a missing key or JSON that cannot be
     * parsed returns null. Only after that are the resistances transformed and a store record
     * built.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weightKg, int resistance50, int resistance500, int heartRate, String hs, Date measureTime) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        String dataJson = EncryptUtils.decrypt(hs);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String mac = "";
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            String hModelId = jsonObject.getString("model_id");
            mac = jsonObject.optString("mac");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.getInt("heart_rate");

            // The weight must be exactly equal as a double, with no tolerance.
            if (hWeight.doubleValue() != weightKg) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weightKg + ",hWeight=" + hWeight);
                return null;
            }
            // The measure time is compared in the same form as the JSON value: a string is matched
            // against measureTime formatted as "yyyy-MM-dd HH:mm:ss" in the default time zone, and
            // anything else against whole seconds, so getTime() of 5500 ms becomes "5".
            String aMeasureTime;
            if (hMeasureTime instanceof String) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                aMeasureTime = dateFormat.format(measureTime);
            } else {
                aMeasureTime = String.valueOf(measureTime.getTime() / 1000);
            }
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(aMeasureTime)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + aMeasureTime + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modeId);
                return null;
            }
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a limit of more than 0.5 means any difference of 1 or more
            // fails.
            if (Math.abs(resistance50 - hResistance50) > 0.5 || Math.abs(resistance500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        QNBleDevice device = new QNBleDevice().buildFromIds(mac, modeId);
        storeData.setUser(user);
        storeData.setWeight(weightKg);
        // stored50 = 3*r500 - 1.5*r50 and stored500 = 1.5*r50 - r500, each rounded half-up.
        // Example: r50 501 and r500 450 give r 751.5, stored50 598.5 rounded to 599, and stored500
        // 301.5 rounded to 302. BigDecimal is built from the decimal string, so these .5 values
        // round up.
        double r = resistance50 * 1.5;
        double r2 = resistance500 * 3 - r;
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(r2));
        storeData.setResistance50(bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        r2 = r - resistance500;
        bigDecimal = new BigDecimal(String.valueOf(r2));
        storeData.setResistance500(bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setBleDevice(device);
        return storeData.generateScaleData();
    }

    /**
     * 将系统体重单位的体重返回出去
     */
    public String convertWeightWithTargetUnit(double weightKg, int targetUnit) {
        int tempTargetUnit = UnitConverter.convertUnit(targetUnit);
        return WeightFormatter.format(weightKg, tempTargetUnit);
    }

    /**
     * Returns the ordinal of a QNBLEState, so the numbers depend on the enum's declaration order.
     * An adapter that is turning on or off is neither enabled nor STATE_OFF, and so maps to
     * Unknown.
     */
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        } else {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * Returns false after reporting the first failure. On success nothing is reported, because the
     * caller reports its own result afterwards. Location permission is required unless the config
     * sets the not-check-GPS flag, and location services being off is only logged.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            LAST_STATUS = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            LAST_STATUS = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }
        boolean screenBleEnable = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            screenBleEnable = config.isNotCheckGPS();
        }
        if (!screenBleEnable) {
            boolean isPermissionOk = BleUtils.hasLocationPermission(context);
            if (!isPermissionOk) {
                LAST_STATUS = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            boolean isLocationEnable = BleUtils.isLocationOpen(context);
            if (!isLocationEnable) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }


    /**
     * 设置通知栏信息
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String text, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + LAST_STATUS.getMsg());
            return;
        }
        notificationTitle = title;
        notificationText = text;
        LAST_STATUS = CheckStatus.OK;
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
    }

    /**
     * Runs the same checks and setup as connectDevice but starts no service; the caller gets a
     * handler built from the scale, the BleUser, the device, the delegate and the context. There
     * is no default user, and the connection receiver is not updated. The category is 126 for type
     * 160, 130 for WiFi devices and 100 otherwise.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");

        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------" + "还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }


        BleUser qnUser = user.toBleUser(user);
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            LAST_STATUS = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return null;
        }
        this.device = device;
        this.user = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int scaleUint = UnitConverter.convertUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUint);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            LAST_STATUS = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + LAST_STATUS.getMsg());
            return null;
        }

        if (algorithm == 0 || algorithm == 10) {//使用设备的
            algorithm = device.getDefaultAlgorithm();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        if (device.getDeviceType() == 160) {//身高秤
            scale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {// 双模秤
            scale.setScaleCategory(130);
        } else {// 蓝牙体脂秤
            scale.setScaleCategory(100);
        }
        scale.setModelId(device.getModeId());
        LAST_STATUS = CheckStatus.OK;
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
        return new QNBleProtocolHandler(scale, qnUser, device, delegate, context);
    }

    /**
     * 连接蓝牙厨房秤
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            LAST_STATUS = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + LAST_STATUS.getMsg());
            return;
        }
        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            LAST_STATUS = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            LAST_STATUS = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
            return;
        }
        boolean ret = checkBleEnvironment(callback);
        if (!ret) {
            return;
        }
        // Once set, disconnectByMac takes the kitchen branch for this device's mac.
        this.kitchenDevice = kitchenDevice;
        kitchenReceiver.setDevice(kitchenDevice);
        BleScale scale = new BleScale();
        scale.setMac(kitchenDevice.getMac());
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(scale);
        LAST_STATUS = CheckStatus.OK;
        callback.onResult(LAST_STATUS.getCode(), LAST_STATUS.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Stored directly, with no initialization or null check.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig kitchenConfig) {
        KitchenConfigManager.getInstance().setConfig(kitchenConfig);
    }

    /**
     * 恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback resultCallback) {
        ScaleWspBleService.reset(context);
        resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

    /**
     * BLE advertising arrived with API 21, so below Lollipop nothing is sent. The status callbacks
     * are empty, so a failure to start is not reported anywhere, and the config's unit is
     * converted into its broadcast form.
     */
    private void startEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            AdvertiseStatusCallback callback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            };
            QNAdvertiseManager.getInstance(callback).advertise(context,
                    "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Mirrors startEnhancedAdvertise: on API 21 and above the advertise manager is told to stop,
     * and below that nothing happens.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseStatusCallback callback = new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            };
            QNAdvertiseManager.getInstance(callback).stop(context);
        }
    }

}
