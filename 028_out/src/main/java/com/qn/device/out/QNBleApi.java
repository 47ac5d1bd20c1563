/*
 * Serves as the single app-wide entry point for body-scale and related Bluetooth devices. An init
 * step decodes a packed configuration file and checks its app id and package list; only a pass
 * sets the static sdkInitialized flag that the scan, build and connect methods demand. Listener
 * setters install local broadcast receivers that turn service broadcasts into app callbacks, and
 * connect methods translate a QNBleDevice and QNUser into BleScale and BleUser settings before
 * starting the service chosen by device type. connectedDevice, currentUser and the receivers are
 * shared between these steps, and lastStatus records the latest CheckStatus, so the checks enforce
 * the order initSdk, then listeners, then scanning or connecting.
 */
package com.qn.device.out;

import device.sdk.core.config.ConfigManager;
import device.sdk.core.config.UnitConverter;
import device.sdk.core.receiver.BluetoothStateReceiver;
import device.sdk.core.receiver.ConnectionReceiver;
import device.sdk.core.receiver.DiscoveryReceiver;
import device.sdk.core.receiver.RulerReceiver;
import device.sdk.core.util.AlgorithmMatcher;
import device.sdk.core.util.AsyncWorker;
import device.sdk.core.util.DataConstants;
import device.sdk.core.util.DateUtils;
import device.sdk.core.util.FileDataParser;
import device.sdk.core.util.FileUtils;
import device.sdk.core.util.LocalCache;
import device.sdk.core.util.ScaleTypeCheck;
import device.sdk.core.util.ServerClient;
import device.sdk.core.util.WeightFormatter;
import device.sdk.core.util.WifiUrlCodec;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    private static final String TAG = "QNBleApi-qnsdkX-2.8.4";
    /**
     * Identifier handed to BleScanService.startScan for every scan this class starts.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Static, so it is shared process-wide. Only checkPackageName sets it true, after verifyAppId
     * reports OK, and verifyAppId clears it at its start, so a failed re-init blocks scanning,
     * building and connecting until a later init succeeds.
     */
    static boolean sdkInitialized = false;
    /**
     * Shared result slot: most methods assign a CheckStatus here and then report its code and
     * message. stopBleDeviceDiscovery and the not-initialised branch of setNotificationInfo report
     * it without assigning, so the caller sees whatever status the previous operation left.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;


    /**
     * MAC addresses treated as already registered; registerWiFiBleDevice answers OK at once for
     * any MAC found here and otherwise hands this same list to WifiRegisterListener.
     */
    private List<String> wifiRegisteredMacs = new ArrayList<>();

    private Context appContext;
    /**
     * Persistent key-value store; requestFileFromServer keeps the time of its last successful
     * request here, keyed by appId.
     */
    private LocalCache localCache;
    /**
     * Allowed package names split from the decoded file. verifyAppId accepts any package when this
     * list is empty and otherwise needs an exact match with the app's own package name.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Kept on the instance only while InitTask runs, because the background step reads it from
     * here; onResultReady sets it back to null.
     */
    private QNResultCallback resultCallback;

    /**
     * Set by each initSdk overload before the file is read. It is compared with the file's appId
     * ignoring case, and with DataConstants.appId exactly.
     */
    private String appId;

    /**
     * Scan listener; startBleDeviceDiscovery refuses to start while either this or
     * discoveryReceiver is null.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;

    //蓝牙广播接收者
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Rebuilt by setBleDeviceDiscoveryListener each time a listener is given, and dropped when
     * null is given.
     */
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Created by registerBleReceivers during initSdk. connectDeviceSetWiFi treats its presence as
     * proof that init has run, and it carries the WiFi config that connectDevice later reads for
     * type 140.
     */
    private ConnectionReceiver connectionReceiver;
    /**
     * dataReceiver and scaleReceiver are created together by setDataListener and cleared together
     * when it gets null. The connect methods and buildProtocolHandler reject the call while either
     * is null.
     */
    private DataReceiver dataReceiver;
    private ScaleReceiver scaleReceiver;
    /**
     * Set by setQNBleOTAListener. It is needed only when a WSP or user-scale connect carries an
     * OTA config.
     */
    private OtaReceiver otaReceiver;
    private KitchenReceiver kitchenReceiver;
    /**
     * Created by setBleRulerListener. connectRulerDevice requires it, and disconnectMac looks up
     * its ruler device to route a disconnect.
     */
    private RulerReceiver rulerReceiver;

    /**
     * Device of the last connect or buildProtocolHandler call. disconnectMac compares MACs against
     * it and clears it 200 ms later, but only if no other device has replaced it meanwhile.
     */
    private QNBleDevice connectedDevice;
    /**
     * Set by connectBleKitchenDevice and used only to route a disconnect by MAC to the
     * kitchen-scale manager.
     */
    private QNBleKitchenDevice kitchenDevice;
    private WSPWiFIInfo wifiInfo;
    /**
     * User of the last connect; updateUserScaleIdentifyWeight and setFatMeasurementSwitch only
     * report an error while it is null.
     */
    private QNUser currentUser;
    private String notifyTitle = "";
    private String notifyContent = "";
    /**
     * Posts the delayed disconnect result. Because it is built with Handler's no-argument
     * constructor, it binds to the looper of the thread that makes the first getInstance call, so
     * that thread must have one.
     */
    private ContextHandler contextHandler;

    /**
     * Holds the single instance. createInstance builds it on first use only, so the context passed
     * to any later getInstance call is ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Passes the application context down, so the instance, which lives in a static field, never
     * holds an activity.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        contextHandler = new ContextHandler(context.getApplicationContext());
        localCache = LocalCache.getInstance(context.getApplicationContext());
        // Installs a default QNConfig when the instance is built, so unit, GPS and broadcast
        // options read elsewhere start from defaults.
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Keeps only a weak reference to the context. handleMessage ends early when the context is
     * gone and otherwise does nothing; this handler is used for posted Runnables, which Android
     * runs directly without calling handleMessage.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context appContext) {
            contextRef = new WeakReference<>(appContext);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (contextRef.get() == null) {
                return;
            }
        }
    }

    /**
     * Runs at the end of every initSdk overload that passes validation. Each receiver is
     * unregistered before it is registered again, so repeated init does not deliver each broadcast
     * twice.
     */
    private void registerBleReceivers() {
        //注册蓝牙连接状态改变监听器
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
        }
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter1.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter1.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter1.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intentFilter1.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter1.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");

        // LocalBroadcastManager ignores an unregister for a receiver it does not hold, so on the
        // first init this line has no effect.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter1);

        //蓝牙状态监听
        if (bluetoothStateReceiver != null) {
            // A non-null bluetoothStateReceiver is always registered with the system, because
            // setBleStateListener nulls the field whenever it unregisters. It can therefore be
            // unregistered here without a further check.
            appContext.unregisterReceiver(bluetoothStateReceiver);
        } else {
            bluetoothStateReceiver = new BluetoothStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    /**
     * Must follow setDataListener's creation of dataReceiver. The connection-state action is
     * included so the data receiver also sees connects and disconnects.
     */
    private void registerDataReceivers() {
        //注册监听实时测量数据
        IntentFilter intentFilter10 = new IntentFilter();
        intentFilter10.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter10.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter10.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter10.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter10.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter10.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter10);
    }

    /**
     * Registers scaleReceiver for the scale event actions below plus connection state; like
     * registerDataReceivers, it runs right after setDataListener creates the receiver.
     */
    private void registerScaleReceivers() {
        //注册监听秤事件
        IntentFilter intentFilter11 = new IntentFilter();
        intentFilter11.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");

        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intentFilter11.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter11);
    }

    /**
     * Loads and checks the configuration file through AsyncWorker. AsyncWorker invokes the
     * Object-typed overrides at the bottom, which cast and forward to the typed methods above
     * them.
     */
    private static class InitTask extends AsyncWorker {
        public InitTask(QNBleApi context) {
            super(context);
        }

        protected void onPreExecute(QNBleApi context) {
        }

        protected Void runInBackground(QNBleApi context, String... params) {
            String firstFilePath = params[0];
            // An empty path, or a callback that is no longer set, ends here with only a log line,
            // so in that case no result reaches the caller.
            if (!TextUtils.isEmpty(firstFilePath) && context.resultCallback != null) {
                context.loadFirstDataFile(params[0], false, context.resultCallback);

            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + firstFilePath);
            }

            return null;
        }

        protected void onResultReady(QNBleApi context, Void unused) {
            // Drops the callback once the work ends, so the singleton stops referencing it.
            context.resultCallback = null;
        }

        @Override
        protected void onResultReady(Object context, Object result) {
            onResultReady((QNBleApi) context, (Void) result);
        }

        @Override
        protected Object runInBackground(Object context, Object[] params) {
            return runInBackground((QNBleApi) context, (String[]) params);
        }

        @Override
        protected void onPreExecute(Object context) {
            onPreExecute((QNBleApi) context);
        }
    }

    /**
     * Reads the file, strips line breaks and hands the text to decodeFileData. The checkAppId
     * argument becomes decodeFileData's isOffline flag: false for the caller's own file from
     * InitTask and true for the cached server copy.
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean checkAppId, QNResultCallback resultCallback) {
        // An invalid or unreadable path reports ERROR_FIRST_DATA_FILE_URI straight away and leaves
        // sdkInitialized as it was.
        if (FileUtils.isValidFile(appContext, firstDataFilePath)) {
            String fileDataJson = FileUtils.readFile(appContext, firstDataFilePath);
            // The regex \n removes every line feed, and trim then removes outer whitespace, so a
            // packed string split across lines becomes one string; for example "ab\ncd\n" becomes
            // "abcd".
            fileDataJson = fileDataJson.replaceAll("\\n", "").trim();

            QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileDataJson + "；isLocal：" + checkAppId);
            if (fileDataJson == null) {
                QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // A file holding only line breaks or spaces is empty after the strip and is reported
            // as a bad file location.
            if (fileDataJson.isEmpty()) {
                QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            decodeFileData(fileDataJson, checkAppId, resultCallback);
        } else {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * Unpacks and parses the text, then decides. A cached copy that is stale or for another app is
     * skipped in favour of DataConstants as it stands. Otherwise the appId and package name are
     * checked, the file is stored in DataConstants, packageNames is rebuilt, and the online path
     * also contacts the server.
     */
    private void decodeFileData(String fileDataJson, boolean isOffline, QNResultCallback resultCallback) {
        fileDataJson = YLPacker.unpack(fileDataJson);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + fileDataJson);
        FileData fileData = FileDataParser.parse(fileDataJson);
        // A parse failure reports ERROR_INIT_FILE and returns before DataConstants is touched, so
        // the previous configuration stays active.
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileDataJson);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);
        // Applies only to the cached server copy. If the built-in DataConstants timestamp is newer
        // than the file's, or the file names an appId other than DataConstants.appId, the file is
        // ignored and verification runs on the existing data. Example: built-in 200 against file
        // 150 ignores the file.
        if (isOffline) {
            if (DataConstants.updateTimeStamp > fileData.getUpdateTimeStamp()
                    || !DataConstants.appId.equals(fileData.getAppId())) {
                //本地校验配置文件合法性

                checkPackageName(resultCallback);
                return;
            }
        }

        //校验AppId
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            // Reached only when the ids differ even ignoring case. For example, "AbC" against
            // "abc" passes this check, yet verifyAppId later needs an exact match with
            // DataConstants.appId.
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 包名校验
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The parsed file is stored in DataConstants before checkPackageName runs, and
        // checkPackageName compares against DataConstants.appId.
        DataConstants.setFileData(fileData);
        // Only a serverType of 0 on the caller's own file triggers a server round trip. The cached
        // copy (isOffline true) never does, which keeps requestFileFromServer from recursing
        // through loadFirstDataFile.
        boolean checkServer = fileData.getServerType() == 0 && !isOffline;
        // Cleared before refilling so names from an earlier init do not carry over.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are not trimmed: "a,b" yields a and b, but "a, b" yields a and " b", which
            // verifyAppId will not match.
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        if (checkServer) {
            //联网需要检查配置文件合法性
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // On this path the callback can fire more than once: checkPackageName reports now, and
            // requestFileFromServer reports again after reloading or verifying.
            checkPackageName(resultCallback);
            requestFileFromServer(appId, resultCallback);
        } else {
            //离线需要检查配置文件合法性
            checkPackageName(resultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 包名校验
     */
    private void checkPackageName(QNResultCallback callback) {
        // Turns verifyAppId's status into the sdkInitialized flag, and on success also installs a
        // default scan configuration. The callback may be null here, in which case reporting is
        // skipped.
        verifyAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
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
     * Throttled per appId: a successful request within the last 30 minutes (1000 * 60 * 30 =
     * 1,800,000 ms) means the cached file is decoded instead. Example: a last success 10 minutes
     * ago makes no request.
     */
    private void requestFileFromServer(String appId, QNResultCallback resultCallback) {
        // 0 is the default when no request has ever succeeded, which makes the elapsed time large
        // enough to allow a request.
        long lastTime = localCache.getLong(appId, 0L);
        if (System.currentTimeMillis() - lastTime < 1000 * 60 * 30) {
            //30分钟内不再请求服务器，直接读取本地文件
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, resultCallback);
            return;
        }
        try {
            // Blocking network call. Every path here starts from loadFirstDataFile inside
            // InitTask's runInBackground step, so it runs there rather than on the initSdk
            // caller's thread.
            String requestResult = ServerClient.requestFileData(appId);
            String dimJson = YLPacker.unpack(requestResult);
            QNLogUtils.logAndWrite(TAG, "请求结果:", dimJson);

            JSONObject result = new JSONObject(dimJson);
            String resultCode = result.getString("code");
            // "50000" ends the flow with ERROR_INVALIDATE_APP_ID. "20001" is thrown, so the catch
            // below falls back to a cached file.
            if (resultCode.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                // 无效的appid
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (resultCode.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // Recording the time starts the 30-minute window checked at the top of this method.
            localCache.putLong(appId, System.currentTimeMillis());
            // A failed write is thrown into the catch, which reuses an older cached file when one
            // exists.
            if (!FileUtils.writeLocalFile(appContext, requestResult)) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

            // The response just written, still packed, is read back from the local path with
            // isOffline true, so the same checks apply as for any cached copy.
            loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, resultCallback);
        } catch (Exception e) {
            // Any failure lands here, including JSON errors and the two thrown cases. An earlier
            // cached file is preferred when one exists.
            e.printStackTrace();
            //网络请求异常
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            //检查本地是否有文件
            if (FileUtils.hasLocalFile(appContext)) {
                loadFirstDataFile(FileUtils.getLocalFilePath(appContext), true, resultCallback);
            } else {
                //没有本地文件，直接进行包名校验
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                // With no cached file, the result rests on DataConstants and packageNames as left
                // by the caller's own file.
                checkPackageName(resultCallback);
            }
        }
    }

    /**
     * Sets lastStatus rather than returning it. OK needs the id to equal DataConstants.appId
     * exactly, and the app's package to equal one entry of packageNames or packageNames to be
     * empty. A matching id with an unlisted package gives ERROR_PACKAGE_NAME; anything else gives
     * ERROR_INVALIDATE_APP_ID.
     */
    private void verifyAppId(String apiId) {
        // Cleared first, so a failing run can never leave an earlier success standing.
        sdkInitialized = false;
        String validApiId = DataConstants.appId;
        if (apiId != null && apiId.equals(validApiId)) {
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
                return;
            }
            String pkgName = appContext.getPackageName();
            for (String name : packageNames) {
                if (name.equals(pkgName)) {
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            return;
        }
        lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
    }

    /**
     * 初始化SDK
     *
     * @param appId             应用id
     * @param firstDataFilePath 配置文件的路径
     * @param resultCallback    数据回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback resultCallback) {
        // Path-based init. Argument errors are reported at once; otherwise InitTask reads the file
        // and the verdict arrives through the callback later. The BLE receivers are registered as
        // soon as the task has been started, whatever its outcome. A null callback ends the call
        // with only a log line.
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
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Checked before appId is stored, so an unsupported phone leaves the previous appId in
        // place.
        if (!BleUtils.isSupportBLE(appContext)) {
            //不支持蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        // Only this overload also copies the id into BleScaleData.NOW_APP_ID.
        BleScaleData.NOW_APP_ID = appId;
        try {
            // Stored on the instance because InitTask reads it from there in its background step.
            this.resultCallback = resultCallback;
            new InitTask(this).execute(new String[]{firstDataFilePath});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        //注册蓝牙广播接收者
        registerBleReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId             应用id
     * @param firstDataFilePath 存放配置文件的路径
     * @param resultCallback    数据回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFilePath, @NonNull QNResultCallback resultCallback) {
        // URI-based init. java.io.File(URI) accepts only an absolute, hierarchical file: URI; any
        // other URI throws, and the catch reports it as ERROR_ILLEGAL_ARGUMENT. Otherwise it
        // follows the same InitTask path as the string overload.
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
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            //不支持蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            File file = new File(firstDataFilePath);
            String path = file.getAbsolutePath();
            this.resultCallback = resultCallback;
            new InitTask(this).execute(new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        //注册蓝牙广播接收者
        registerBleReceivers();
    }

    /**
     * 初始化SDK
     *
     * @param appId             应用id
     * @param firstDataFilePath 配置文件的内容
     * @param resultCallback    数据回调
     */
    public void initSdk(String appId, String firstDataFilePath, boolean isAutoSearch, QNResultCallback resultCallback) {
        // Content-based init: the packed file text itself is passed in and checked on the calling
        // thread. There is no server request and no 30-minute cache, so the callback fires before
        // this method returns.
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
        if (TextUtils.isEmpty(firstDataFilePath)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            //不支持蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.resultCallback = resultCallback;
        // Same normalisation as loadFirstDataFile: line feeds are removed and outer whitespace is
        // trimmed.
        String fileDataJson = firstDataFilePath.replaceAll("\\n", "").trim();
        fileDataJson = YLPacker.unpack(fileDataJson);
        QNLogUtils.log(TAG, "decodeFileData：" + fileDataJson);
        FileData fileData = FileDataParser.parse(fileDataJson);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileDataJson);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //校验AppId
        if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 包名校验
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // This path does not rebuild packageNames. verifyAppId therefore sees the list left by an
        // earlier file-based init, or an empty list, which accepts any package.
        DataConstants.setFileData(fileData);

        // Reports the verdict and sets sdkInitialized. The BLE receivers are registered
        // afterwards, whatever the verdict.
        checkPackageName(resultCallback);
        //注册蓝牙广播接收者
        registerBleReceivers();
    }

    /**
     * 开始蓝牙扫描
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback resultCallback) {
        // Checks run in order: callback, init, scan listener, then Bluetooth state and
        // permissions. Only then are the GPS and enhanced-broadcast options read and the scan
        // started. OK here means the scan was requested; later scan events arrive through
        // discoveryReceiver.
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

        // Both the listener field and the receiver must exist; passing null to the setter drops
        // the receiver, which is enough to block scanning.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        //蓝牙检测
        if (!checkBle(resultCallback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // Location checks are skipped when the config asks for it or the app runs in Android 12
        // mode, the same rule that checkBle applies.
        boolean notCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
            // With enhanced broadcast enabled, an advertisement starts alongside the scan;
            // stopBleDeviceDiscovery stops it.
            if (config.isEnhanceBleBroadcast()) {
                advertiseEnhanced(config);
            }
        }
        //蓝牙扫描
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            notCheckGPS = true;
        }
        BleScanService.startScan(appContext, SCAN_ID, notCheckGPS);
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置蓝牙扫描监听器
     *
     * @param discoveryListener 监听器
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        // Null stops any scan, then unregisters and drops the receiver. A listener replaces any
        // old receiver with a new one bound to it.
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();

                // Any exception from unregistering is printed and ignored, so the receiver is
                // dropped either way.
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        //先移除相关监听器
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;

        // The new receiver gets the listener, the shared handler and the app context, and listens
        // for the four scan actions below.
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, contextHandler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");

        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * Builds and registers a new ruler receiver on each call. connectRulerDevice fails with
     * ERROR_MISS_DATA_LISTENER until this has run.
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        rulerReceiver = new RulerReceiver();
        rulerReceiver.setRulerListener(listener);
        rulerReceiver.register(appContext);
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Stops the enhanced advertisement first when it is enabled, then stops scanning and
        // reports lastStatus as it stands. With a connected device of type 124, 121, 120 or 123
        // and a scan listener present, the receiver's stopScan is not called, and the listener
        // only receives onStopScan.
        QNLogUtils.logAndWrite(TAG, "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }
        // The type test runs only when both a device and a scan listener exist; otherwise the
        // normal stop below runs.
        if (null != connectedDevice && null!=discoveryListener &&
                (connectedDevice.getDeviceType() == 124
                        || connectedDevice.getDeviceType() == 121
                        || connectedDevice.getDeviceType() == 120
                        || connectedDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.logAndWrite(TAG, "是广播秤 return");
            return;
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        // A null callback is allowed here and only logged.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

    }

    /**
     * 连接设备
     *
     * @param device         设备
     * @param user           用户
     * @param resultCallback 结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback resultCallback) {
        // Validates in a fixed order: callback, init, device MAC, data receivers, then Bluetooth.
        // It then fills a BleUser and BleScale from the user, device and global config, and starts
        // the connection service chosen by device type. OK means the service was started;
        // connection progress arrives through the receivers.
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

        // A missing user becomes a default one: id "123456789", height 170, male, born 30 years
        // before today, normal mode, and no shape, goal or clothes weight.
        if (user == null) {
            //如果user为null，直接赋值默认值
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser defaultUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = defaultUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }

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
        //蓝牙检测
        if (!checkBle(resultCallback)) {
            return;
        }

        // toBleUser returns null for an unusable gender, which is reported as ERROR_USER_GENDER
        // before any state changes.
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The device and user are stored and pushed to the receivers before the algorithm check
        // below, so an ERROR_USER_SHAPE_GOAL_TYPE return still leaves them set to this call's
        // values.
        this.connectedDevice = device;
        this.currentUser = user;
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
        // The global unit is converted to the scale's unit code (code 0 when there is no config)
        // and written back into the shared BleScaleConfig before any service starts.
        QNConfig config = ConfigManager.getInstance().getConfig();
        int code = config == null ? 0 : config.getUnit();
        int scaleUnit = UnitConverter.toScaleUnit(code);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // Algorithm choice: -1 is rejected, 0 or 10 is replaced by the device default, and a valid
        // selfhood value from the user overrides whatever came before. Example: a match of 10 with
        // a device default of 3 gives 3, unless selfhood is valid, in which case selfhood wins.
        int arithmetic = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (arithmetic == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (arithmetic == 0 || arithmetic == 10) {
            arithmetic = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            arithmetic = user.getSelfhood();
        }
        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + DataConstants.fmf);
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + arithmetic);
        bleScale.setAlgorithm(arithmetic);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Scale category by device: type 120 without one-to-one gives 121 if dual-broadcast, else
        // 120. Any one-to-one device gives 124. Otherwise a WiFi-capable device gives 130 and any
        // other gives 100. Type 140 later overwrites this with the device's own category.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isDualBroadcast()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            bleScale.setScaleCategory(124);
        } else {
            //针对vw类型蓝牙秤
            if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }
        // Type 120 and one-to-one devices go to ScaleBroadcastService, under the same GPS and
        // enhanced-broadcast rules as startBleDeviceDiscovery.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean notCheckGPS = false;
            QNConfig configAll = ConfigManager.getInstance().getConfig();
            // The scan duration is set to 0 on the QNConfig that ConfigManager returns, not on a
            // local copy made here.
            if (configAll != null) {
                notCheckGPS = configAll.isNotCheckGPS();
                if (configAll.isEnhanceBleBroadcast()) {
                    advertiseEnhanced(configAll);
                }
                // 将扫描时间设置为0
                configAll.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                notCheckGPS = true;
            }
            ScaleBroadcastService.start(appContext, bleScale, bleUser, notCheckGPS);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (connectionReceiver != null) {
                QNWiFiConfig wiFiConfig = connectionReceiver.getWiFiConfig();
                if (wiFiConfig != null) {
                    // A freshly built QNUserScaleConfig supplies the OTA URL and encryption key,
                    // so these are that class's default values.
                    QNUserScaleConfig config1 = new QNUserScaleConfig();
                    WSPWiFIInfo info = new WSPWiFIInfo();
                    info.setWifiName(wiFiConfig.getSsid());
                    info.setWifiPassword(wiFiConfig.getPwd());
                    info.setServerUrl(wiFiConfig.getServeUrl());
                    info.setFotaUrl(config1.getOtaUrl());
                    info.setEncryptionKey(config1.getEncryption());
                    bleScale.setWspWiFIInfo(info);
                }
            }
            bleScale.setScaleCategory(device.getScaleCategory());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The user algorithm is converted for WSP using the athlete type. An eight-electrode
            // device then overrides it with 7, so the override must stay after the conversion.
            bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), arithmetic));

            // Visitor mode with user-info sync is always set on this path, whereas
            // connectWspDevice decides it from the config.
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);

            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // VA devices go to ScaleVAManagerService, and category 128 also enables visitor
            // resistance adjustment. Other type-140 devices take that flag from the device and use
            // ScaleWspBleService.
            if (device.isVaScale()) {
                if (device.getScaleCategory() == 128) {
                    bleScale.setSupportVisitorResistanceAdjust(true);
                }
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");

            } else {
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            }

        } else if (device.isLefuScale()) {
            try {
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            // Category 127 forces algorithm 7 on both scale and user and keeps the device's own
            // category. Every remaining device uses ScaleBleService.
            if (device.getScaleCategory() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
                bleScale.setScaleCategory(device.getScaleCategory());
            }

            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means the chosen service was asked to start, not that the device is connected.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type-140 device with a QNWspConfig. Beyond the connectDevice checks, it needs a
     * config, an OTA receiver when OTA data is given, a valid user slot or secret, and complete
     * WiFi settings when WiFi is given. The category is always 131, and the service is always
     * ScaleWspBleService.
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
        // Reported through a local status without touching lastStatus, as are the other
        // local-status errors in this method.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // Outside visitor mode, change and register cannot both be requested: visitor false with
        // change true and register true is rejected, while visitor true accepts any mix.
        if ((!config.isVisitor()) && (config.isChange() && config.isRegist())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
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
        // OTA data needs setQNBleOTAListener to have run first, since OTA progress is delivered
        // through otaReceiver.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //蓝牙检测
        if (!checkBle(resultCallback)) {
            return;
        }

        // Without a current user, a placeholder is built for configuring WiFi: index and key -1,
        // birthday today, no visitor mode and no sync, with the QNUser filled from that BleUser.
        QNUser user = config.getCurUser();
        BleUser bleUser;
        if (null != user) {
            bleUser = user.toBleUser(user, device.isUserScale());
        } else {
            user = new QNUser();
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // QNUser flags are inverted into BleUser's close and hide flags; for example, isMeasureFat
        // false means closeMeasureBodyFat true.
        bleUser.setCloseMeasureBodyFat(!user.isMeasureFat());
        bleUser.setHideIndicator(!user.isIndicateDis());
        bleUser.setHideWeight(config.isHideWeight());
        bleUser.setCloseHeartRate(config.isCloseHeartRate());
        // For a device that supports bow, coordinates are converted only when both are given and
        // both pass WifiUrlCodec.isValidFormat; the converted values are written back into the
        // caller's config. If only one value is given, this is just logged and the raw values pass
        // through.
        if (device.isSupportBow()) {
            // BOW秤
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if(WifiUrlCodec.isValidFormat(longitude) && WifiUrlCodec.isValidFormat(latitude)){
                    config.setLongitude(WifiUrlCodec.convert(longitude));
                    config.setLatitude(WifiUrlCodec.convert(latitude));
                }else{
                    //bow秤经纬度不匹配
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }
        // From here the device and user are stored, so the slot, secret and WiFi checks below can
        // fail with these already set.
        this.connectedDevice = device;
        this.currentUser = user;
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
        QNConfig configAll = ConfigManager.getInstance().getConfig();
        int code = configAll == null ? 0 : configAll.getUnit();
        int scaleUnit = UnitConverter.toScaleUnit(code);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int arithmetic = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (arithmetic == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (arithmetic == 0 || arithmetic == 10) {
            arithmetic = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            arithmetic = user.getSelfhood();
        }
        QNLogUtils.logAndWrite(TAG, "selfhood:" + user.getSelfhood() + " fmf: " + DataConstants.fmf);
        bleScale.setAlgorithm(arithmetic);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        // An exact match on one Bluetooth name turns on a dedicated BleScale flag.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        // The category is fixed at 131 here rather than taken from the device.
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), arithmetic));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + arithmetic
                + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Explicit deletions go to the WspUserDeleteConfig singleton; an empty list leaves
        // whatever it held before.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer userId : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userId);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // Applies only when a current user is given. Visitor turns on visitor mode plus sync.
        // Register sets index -1 and needs a secret from 1 to 9999. Otherwise, unless the BleUser
        // is already in visitor mode, an index from 1 to 8 is needed, and change also requests a
        // sync. Example: secret 0 or 10000 is rejected, while 1 and 9999 pass.
        if (null != config.getCurUser()) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // WiFi checks run in order: a name, then a server URL or a dataUrl to copy into it, then
        // an OTA URL, then a 16-character encryption key. Example: an empty ServeUrl with dataUrl
        // "u" sets ServeUrl to "u" in the caller's WiFi config.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The length is counted in Java chars, so any 16-character string passes regardless of
            // content.
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The built WiFi info is also kept in the wifiInfo field.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Null explicitly clears the WiFi info, so the scale is sent no network settings.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");

        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type-140 user-management scale. The checks match connectWspDevice, with three
     * differences. The category comes from the device. Every slot from 1 to 8 missing from the
     * user list is queued for deletion. VA devices get a custom config and fat grade and go to
     * ScaleVAManagerService instead of ScaleWspBleService.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback resultCallback) {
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
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }
        if ((!config.isVisitor()) && (config.isChange() && config.isRegist())) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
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
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //蓝牙检测
        if (!checkBle(resultCallback)) {
            return;
        }

        QNUser user = config.getCurUser();
        BleUser bleUser;
        if (null != user) {
            bleUser = user.toBleUser(user, device.isUserScale());
        } else {
            user = new QNUser();
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user.fromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        this.connectedDevice = device;
        this.currentUser = user;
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
        QNConfig configAll = ConfigManager.getInstance().getConfig();
        int code = configAll == null ? 0 : configAll.getUnit();
        int scaleUnit = UnitConverter.toScaleUnit(code);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int arithmetic = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (arithmetic == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (arithmetic == 0 || arithmetic == 10) {
            arithmetic = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            arithmetic = user.getSelfhood();
        }
        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + DataConstants.fmf);
        bleScale.setAlgorithm(arithmetic);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), arithmetic));
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--使用算法:" + arithmetic
                + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Deletion by omission: slots 1 to 8 not held by any user in the list are queued. Example:
        // users at 2 and 5 queue 1, 3, 4, 6, 7 and 8, and an empty list queues all eight.
        if (config.getUserlist() != null) {
            List<Integer> haveRegistUser = new ArrayList<>(); //已注册的用户
            for (QNUser userFrom : config.getUserlist()) {
                haveRegistUser.add((userFrom.getIndex()));
                QNLogUtils.logAndWrite(TAG, "当前已注册用户坑位" + userFrom.getIndex());
            }
            List<Integer> arrayList = new ArrayList<>();
            List<Integer> integers = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            for (Integer integer : integers) {
                if (!haveRegistUser.contains(integer)) {
                    arrayList.add(integer);
                }
            }
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer userId : arrayList) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userId);
                deleteUsers.add(visitUser);
                QNLogUtils.logAndWrite(TAG, "当前需删除的用户坑位" + userId);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // When an explicit deletion list is present, it is passed to setDeleteUser after the
        // computed one.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer userId : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userId);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        if (null != config.getCurUser()) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    // This method reports ERROR_USER_SECRET and ERROR_USER_INDEX, where
                    // connectWspDevice uses the WSP-specific codes.
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Here the WiFi ServeUrl itself must be set; there is no fallback to a dataUrl.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) ) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }

        if (device.isVaScale()) {
            // The close-fat and long-validity options from the config reach the VA service inside
            // the BleUser.
            VaCustomConfig customConfig = new VaCustomConfig();
            customConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            customConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setVaCustomConfig(customConfig);
            // Fat grade is 1 for the Asia area type and 2 for any other value.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                //非亚洲
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            if (device.getScaleCategory() == 128) {
                bleScale.setSupportVisitorResistanceAdjust(true);
            }
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");

        } else {
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }

        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备连接
     *
     * @param device         设备
     * @param resultCallback 结果回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        // Disconnect by device object. After the init and null checks, it uses the same routing as
        // the MAC overload.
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
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectMac(device.getMac(), resultCallback);
    }

    /**
     * 断开设备连接
     *
     * @param mac            设备mac
     * @param resultCallback 结果回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        // Disconnect by MAC. An empty or null MAC is rejected before routing.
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
        disconnectMac(mac, resultCallback);
    }

    /**
     * Routes by MAC in priority order: kitchen scale, then ruler, then the connected device,
     * stopping the matching services. The result arrives 200 ms later through contextHandler. The
     * exceptions are the two early returns on the connected-device path, which report at once.
     */
    private void disconnectMac(String mac, QNResultCallback resultCallback) {
        final QNBleDevice disconnectingDevice;
        // Kitchen and ruler disconnects leave disconnectingDevice null, so the delayed step
        // changes connectedDevice only if it is already null, which leaves it as it was.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            disconnectingDevice = null;
        } else if (rulerReceiver != null && rulerReceiver.getRulerDevice() != null && mac.equals(rulerReceiver.getRulerDevice().getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
            disconnectingDevice = null;
        } else {
            // Having no connected device counts as already disconnected and reports OK straight
            // away.
            if (connectedDevice == null) {
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // The MAC must match the connected device exactly, including letter case.
            if (!mac.equals(connectedDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            disconnectingDevice = connectedDevice;
            // Stops the services that match how the device was started. One-to-one devices of
            // types 140 and 160 also stop the broadcast service. Every other case, including a
            // one-to-one type 120, stops the scale, broadcast and kitchen services together.
            if (connectedDevice.getDeviceType() == 120 && !connectedDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (connectedDevice.getDeviceType() == 140) {
                if(connectedDevice.isVaScale()){
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                }else{
                    ScaleWspBleService.stop(appContext);
                }
                if (connectedDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else if (connectedDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);
                if (connectedDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else {
                ScaleBleService.stop(appContext);
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }
        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        // The 200 ms delay gives the stopped services time to act before the callback. The
        // callback runs on the handler's thread. A device connected meanwhile stays set.
        contextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Identity comparison: a device connected during the 200 ms wait is a different
                // object and stays set.
                if (connectedDevice == disconnectingDevice) {
                    connectedDevice = null;
                }
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200L);
    }

    /**
     * 设置连接状态发生变化回调
     *
     * @param listener 监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Ignored, apart from a log line, when BLE is unsupported, init has not succeeded or the
        // listener is null, so it must be called after a successful init. The current connected
        // device is pushed along with the listener.
        if (!BleUtils.isSupportBLE(appContext)) {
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
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * 设置蓝牙系统状态监听器
     *
     * @param listener 监听器
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported or unauthorised Bluetooth is reported once through the listener, and nothing
        // is registered. Null unregisters the system receiver. A listener reuses the receiver, or
        // creates and registers one, and a later initSdk re-registers it again.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else {
            if (bluetoothStateReceiver == null) {
                bluetoothStateReceiver = new BluetoothStateReceiver();
                appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            bluetoothStateReceiver.setStateListener(listener);
        }
    }

    /**
     * 设置测量过程中所有数据的监听器
     *
     * @param dataListener 监听器
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        // Replaces both the data and scale receivers with new ones bound to the listener and to
        // the current device and user; the connect methods update device and user later. Since
        // connecting rejects missing receivers, this must be called first. Null unregisters and
        // drops both.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataListener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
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

        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        dataReceiver = new DataReceiver(connectedDevice, currentUser, dataListener);
        registerDataReceivers();

        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        scaleReceiver = new ScaleReceiver(connectedDevice, currentUser, dataListener);
        registerScaleReceivers();
    }

    /**
     * 设置蓝牙厨房秤监听器
     *
     * @param listener 监听器
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Replaces the kitchen receiver. connectBleKitchenDevice requires it and otherwise reports
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }

        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }

    /***
     * 设置蓝牙OTA监听器
     * @param otaListener 监听器
     */
    public void setQNBleOTAListener(QNBleOTAListener otaListener) {
        // Replaces the OTA receiver, which listens to the OTA actions and to the general BLE error
        // action. WSP and user-scale connects that carry OTA data require it.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (otaListener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }

        QNLogUtils.log(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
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
     * 获取当前SDK配置
     *
     * @return 获取当前配置
     */
    public QNConfig getConfig() {
        // Returns ConfigManager's config, so changes made to it are seen by the methods here. When
        // ConfigManager has none, a new QNConfig is returned without being stored, so changes to
        // that object are not kept.
        QNConfig newConfig = ConfigManager.getInstance().getConfig();
        if (newConfig == null) {
            newConfig = new QNConfig();
        }
        return newConfig;
    }

    /**
     * 转换kg 最终重量到目标单位。
     *
     * @param weightInKG 以kg 为单位的重量。
     * @param unit       转换成的单位，参考 {@link QNUnit}
     * @return 转换后的重量字符串
     */
    public String convertWeightWithTargetUnit(double weightInKG, int unit) {
        // Maps a QNUnit code to the scale's unit code, then WeightFormatter produces the text for
        // the given kilograms.
        int targetUnit = UnitConverter.toScaleUnit(unit);

        String weightStr = WeightFormatter.format(weightInKG, targetUnit);
        return weightStr;
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, @NonNull QNResultCallback resultCallback) {
        // Shortest form: normal mode, no shape or goal, no clothes weight, index 0 and secret 0.
        return buildUser(userId, height, sex, birthDate, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.00D, 0, 0, resultCallback);
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param athleteType    用户模式 0-普通模式，1-运动员模式，默认为0
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, int athleteType, @NonNull QNResultCallback resultCallback) {
        // Each shorter overload fills the values it lacks with these defaults and forwards to a
        // longer one, ending in the full version.
        return buildUser(userId, height, sex, birthDate, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.00D, 0, 0, resultCallback);
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param userShape      用户体型
     * @param userGoal       用户目标
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, sex, birthDate, 0, userShape, userGoal, 0.00, 0, 0, resultCallback);
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param athleteType    用户模式 0-普通模式，1-运动员模式，默认为0
     * @param userShape      用户体型
     * @param userGoal       用户目标
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, sex, birthDate, athleteType, userShape, userGoal, 0.00, 0, 0, resultCallback);
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param athleteType    用户模式 0-普通模式，1-运动员模式，默认为0
     * @param userShape      用户体型
     * @param userGoal       用户目标
     * @param clothesWeight  衣服和配件的重量
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, sex, birthDate, athleteType, userShape, userGoal, clothesWeight, 0, 0, resultCallback);
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param athleteType    用户模式 0-普通模式，1-运动员模式，默认为0
     * @param userShape      用户体型
     * @param userGoal       用户目标
     * @param clothesWeight  衣服和配件的重量
     * @param index          用户坑位
     * @param secret         密匙
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback resultCallback) {
        // A null indicate config is passed on to QNUser.build when none is given.
        return buildUser(userId, height, sex, birthDate, athleteType, userShape, userGoal, clothesWeight, index, secret, null, resultCallback);
    }

    /**
     * 构建用户，(各体质参数)
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param sex            用户性别
     * @param birthDate      用户生日
     * @param athleteType    用户模式 0-普通模式，1-运动员模式，默认为0
     * @param userShape      用户体型
     * @param userGoal       用户目标
     * @param clothesWeight  衣服和配件的重量
     * @param index          用户坑位
     * @param secret         密匙
     * @param config         体指标显示配置
     * @param resultCallback 回调
     * @return 用户
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String sex, @NonNull Date birthDate, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback resultCallback) {
        // Validation order: callback, init, shape, goal, gender, id, birthday, athlete type,
        // shape-goal match, then non-negative clothes weight, index and secret. The first failure
        // is reported and null returned. Gender must be exactly "male" or "female", so "Male"
        // fails. Height is not checked here.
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
        if (sex == null || (!sex.equals("male") && !sex.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + sex);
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
        if (birthDate == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (DateUtils.getAge(birthDate) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" +
                    DateUtils.format(birthDate));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (AlgorithmMatcher.match(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" +
                    userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0.00) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only negatives are rejected here, so index 0 and secret 0 pass. The 1 to 8 and 1 to 9999
        // ranges are enforced by the WSP and user-scale connects.
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNUser user = new QNUser().build(userId, height, sex, birthDate, athleteType, userShape, userGoal, clothesWeight, index, secret, config);
        QNLogUtils.log(TAG, "构建用户:" + user);
        // Reports a local OK status, leaving lastStatus at its previous value.
        CheckStatus status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());


        return user;
    }

    /**
     * Turns a raw scan result into a QNBleDevice after the init check. A null from buildFromScan
     * is reported as an illegal argument.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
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
        if (bluetoothDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice device = new QNBleDevice().buildFromScan(bluetoothDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }

    /**
     * 构建Flutter蓝牙设备对象
     *
     * @param device_data 设备数据
     * @param advData     广播数据
     * @return 蓝牙设备
     */
    public QNBleDevice buildFlutterDevice(String device_data, String advData) {
        // Builds straight from the two strings with no init check and no status report; whatever
        // buildFromData returns, including null, is passed back.
        QNBleDevice bleDevice = new QNBleDevice().buildFromData(device_data, advData);
        return bleDevice;
    }

    /**
     * 构建广播设备
     *
     * @param bluetoothDevice 蓝牙设备
     * @param rssi            信号强度
     * @param scanRecord      广播数据
     * @return 返回QNBleBroadcastDevice对象, 假如返回null,请注意QNResultCallback相关回调
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        // Parses the raw advertisement, requires a supported QN scale, and accepts only scale
        // types 120 and 121. A supported scale of any other type gives ERROR_DEVICE_TYPE and null.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord1, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleTypeCheck.isSupportedScale(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Both accepted types yield a QNBleBroadcastDevice built with the app context and the
        // parsed scan result.
        if (scaleType == 121 || scaleType == 120) {
            QNBleBroadcastDevice device = new QNBleBroadcastDevice();
            device.buildData(appContext, scanResult);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        }
        QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * 构建蓝牙厨房秤
     *
     * @param bluetoothDevice 蓝牙设备
     * @param rssi            信号强度
     * @param scanRecord      广播数据
     * @return 返回QNBleKitchenDevice对象, 假如返回null,请注意QNResultCallback相关回调
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback resultCallback) {
        // Same parsing as buildBroadcastDevice. Type 123 builds with false and type 101 with true.
        // The second if follows a return, so it acts as an else-if.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord1, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleTypeCheck.isSupportedScale(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleType == 123) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        } if(scaleType == 101) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device;
        }else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

    }

    /**
     * 注册双模秤，绑定设备与服务器的关系
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback callback) {
        // Only type-100 devices with WiFi support are registered, and type 140 is rejected first
        // with its own log line. A MAC already in wifiRegisteredMacs answers OK at once; otherwise
        // WifiRegisterListener runs with appId, MAC and model id.
        if (qnBleDevice.getDeviceType() == 140){
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        // Any device type other than 100, or a device without WiFi support, is refused by this
        // check.
        if (qnBleDevice.getDeviceType() != 100 || !qnBleDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
            return;
        }
        if (wifiRegisteredMacs.size() > 0 && wifiRegisteredMacs.contains(qnBleDevice.getMac())) {
            //设备已经绑定，直接返回成功
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        try {
            // Registration runs as an AsyncTask, so on this path the result reaches the caller
            // through WifiRegisterListener rather than from this method.
            AsyncTask task = new WifiRegisterListener(this, callback, wifiRegisteredMacs);
            task.execute(new String[]{appId, qnBleDevice.getMac(), qnBleDevice.getModeId()});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 根据设备和配置信息，连接到指定设备
     */
    public void connectDeviceSetWiFi(QNBleDevice qnBleDevice, QNUser qnUser, QNWiFiConfig config, QNResultCallback callback) {
        // Stores the WiFi settings on connectionReceiver, then runs connectDevice. A type-140
        // device whose config reports checkServerVail true is rejected, as are devices without
        // WiFi support and configs with an invalid name or password.
        if(qnBleDevice.getDeviceType() == 140 && config.checkServerVail()){
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
            return;
        }
        if (!qnBleDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        //检查参数合法性
        if ((!config.checkPWDVail()) || (!config.checkSSIDVail())) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        // connectionReceiver exists only once initSdk has registered the BLE receivers, so its
        // absence is reported as not initialised.
        if (connectionReceiver == null) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--还未初始化就调用了此方法");
            return;
        }
        // connectDevice reads this back through getWiFiConfig when the device is type 140.
        connectionReceiver.setWiFiConfig(config);
        connectDevice(qnBleDevice, qnUser, callback);
    }

    /**
     * 设置日志监听
     *
     * @param logListener 日志监听器
     */
    public void setLogListener(QNLogListener logListener) {
        // Wraps the listener in an external-log listener; a null listener installs a wrapper that
        // drops every log. maxFileSave returns 1 to the log manager.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String log) {
                if(logListener != null){
                    logListener.onLog(log);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    /**
     * 创建蓝牙处理器 扫描或接收到广播之后就需要连接该方法获取BleProtocolHandler，用于处理协议
     *
     * @param bleDevice 蓝牙设备
     * @param user      用户
     * @param listener  协议回调
     * @param callback  初始化结果回调
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice bleDevice, QNUser user, QNBleProtocolDelegate listener, @NonNull QNResultCallback callback) {
        // Does the same user, receiver and algorithm work as connectDevice but starts no service.
        // The settings go to a new QNBleProtocolHandler instead. connectionReceiver is not given
        // the device.
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------" );
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Same gender rule as connectDevice: a null BleUser is reported as ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user, bleDevice.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        this.connectedDevice = bleDevice;
        this.currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(bleDevice);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(bleDevice);
            scaleReceiver.setUser(user);
        }
        QNConfig configAll = ConfigManager.getInstance().getConfig();
        int code = configAll == null ? 0 : configAll.getUnit();
        int scaleUnit = UnitConverter.toScaleUnit(code);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int arithmetic = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (arithmetic == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        } else if (arithmetic == 0 || arithmetic == 10) {
            arithmetic = bleDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            arithmetic = user.getSelfhood();
        }
        bleScale.setAlgorithm(arithmetic);
        bleScale.setMac(bleDevice.getMac());
        // Category choice differs from connectDevice: type 160 maps to 126 here. Broadcast and
        // one-to-one devices get no special category and fall to 130 or 100 by WiFi support.
        if(bleDevice.getDeviceType() == 160){
            bleScale.setScaleCategory(126);

        }else{
            //针对vw类型蓝牙秤
            if (bleDevice.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }
        bleScale.setModelId(bleDevice.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, bleDevice, listener, appContext);
    }

    /**
     * 设置弹窗信息
     *
     * @param title          通知标题
     * @param content        通知内容
     * @param resultCallback 结果回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback resultCallback) {
        // Before init, the current lastStatus is reported unchanged and nothing is stored. After
        // init, the two texts are stored and OK reported.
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
     * 体质计算
     *
     * @param lastUser     用户
     * @param curAreaType  当前的地区类型，参考 {@link QNAreaType}
     * @param curWeightKg  当前体重
     * @param curMeasureTs 当前测量时间
     * @return 计算后的测量数据
     */
    public QNScaleData physiqueCalculation(QNUser lastUser, int curAreaType, double curWeightKg, Date curMeasureTs) {
        // Returns null unless DataConstants allows physique calculation. A BleScaleData is filled
        // with the weight and time, then initWithSecAthlete receives the area code, the user's
        // height, age, gender and athlete type, and the adjust-protein value.
        if (!DataConstants.isSupportPhysique()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser lastBleUser = lastUser.toBleUser(lastUser, false);
        if (lastBleUser == null) {
            QNLogUtils.logAndWrite(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData lastBleScaleData = new BleScaleData();
        lastBleScaleData.setWeight(curWeightKg);
        lastBleScaleData.setMeasureTime(curMeasureTs);
        int areaType = 1;
        // Only the Asia code maps to 8; any other code, valid or not, gives 1.
        if (curAreaType == QNAreaType.AreaTypeAsia.getCode()) {
            areaType = 8;
        }
        lastBleScaleData.initWithSecAthlete(areaType, lastBleUser.getHeight(), lastBleUser.calcAge(), lastBleUser.getGender(), lastBleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        QNScaleData lastMeasureScaleData = new QNScaleData().convertDataWithPhysiqueCalculation(lastBleScaleData);
        return lastMeasureScaleData;
    }

    /**
     * @param user                用户
     * @param modelId             秤型号
     * @param weight              体重
     * @param resistanceHundred50 电阻值
     * @param resistance500       电阻值
     * @param heartRate           心率
     * @param encryptedInfo       附加参数
     * @param traceTime           测量时间
     * @return 加密一致性参数错误，会返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistanceHundred50, int resistance500, int heartRate, String encryptedInfo, Date traceTime) {
        // Unpacks encryptedInfo and accepts the reading only if it agrees with the JSON inside:
        // weight within 0.5 kg, the same time, the same non-empty model id, the same heart rate
        // and the same two resistances. A missing required key throws JSONException and also gives
        // null. The resistances are then recombined before the store data builds the result.
        QNScaleStoreData bleScaleStoreData = new QNScaleStoreData();
        encryptedInfo = YLPacker.unpack(encryptedInfo);
        QNLogUtils.error("dataJson=", encryptedInfo);
        if (encryptedInfo == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String host_mac = "";
        int category = 0;
        int user_scale_flag = 0;
        try {
            JSONObject backDataJson = new JSONObject(encryptedInfo);
            String backModelId = backDataJson.getString("model_id");
            double backWeight = backDataJson.getDouble("weight");
            Object backTime = backDataJson.get("measure_time");
            int backResistance50 = backDataJson.getInt("resistance_50");
            int backResistance500 = backDataJson.getInt("resistance_500");
            int backHeartRate = backDataJson.getInt("heart_rate");
            // mac, category and user_scale_flag are optional and default to an empty string, 0 and
            // 0.
            if (backDataJson.has("mac")) {
                host_mac = backDataJson.getString("mac");
            }
            if (backDataJson.has("category")) {
                category = backDataJson.getInt("category");
            }
            if (backDataJson.has("user_scale_flag")) {
                user_scale_flag = backDataJson.getInt("user_scale_flag");
            }
            // Example: a weight of 70.0 against 70.4 passes, and against 70.6 fails.
            if (Math.abs(backWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + backWeight);
                return null;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The expected time follows the JSON value's type. A string is compared with traceTime
            // formatted as yyyy-MM-dd HH:mm:ss; anything else is compared with traceTime in whole
            // seconds, so 5,999 ms gives "5".
            String time = backTime instanceof String ? simpleDateFormat.format(traceTime) : String.valueOf(traceTime.getTime() / 1000L);
            if (!String.valueOf(backTime).equalsIgnoreCase(time)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + time + ",hMeaureTime=" + backTime);
                return null;
            }

            if (TextUtils.isEmpty(backModelId) || !backModelId.equals(modelId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + backModelId + "modeId： " + modelId);
                return null;
            }

            if (backHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + backHeartRate);
                return null;
            }

            // Both sides are ints, so a difference above 0.5 means any difference at all.
            if (Math.abs(resistanceHundred50 - backResistance50) > 0.5 || Math.abs(resistance500 - backResistance500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistanceHundred50 + ",hResistance_50=" + backResistance50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + backResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice device = new QNBleDevice().buildFromData(modelId, host_mac);
        bleScaleStoreData.setUser(user);
        bleScaleStoreData.setWeight(weight);
        // Recombined and rounded half up (BigDecimal rounding mode 4): 3 * r500 - 1.5 * r50 for
        // the first value and 1.5 * r50 - r500 for the second. Example: r50 401 and r500 300 give
        // 900 - 601.5 = 298.5, rounded to 299, and 601.5 - 300 = 301.5, rounded to 302.
        bleScaleStoreData.setResistance50((new BigDecimal(String.valueOf((double) (resistance500 * 3) - (double) resistanceHundred50 * 1.5D))).setScale(0, 4).intValue());
        bleScaleStoreData.setResistance500((new BigDecimal(String.valueOf((double) resistanceHundred50 * 1.5D - (double) resistance500))).setScale(0, 4).intValue());
        bleScaleStoreData.setHeartRate(heartRate);
        bleScaleStoreData.setCategory(category);
        bleScaleStoreData.setMeasureTime(traceTime);
        bleScaleStoreData.setUserScaleFlag(user_scale_flag);
        bleScaleStoreData.setBleDevice(device);
        QNScaleData data = bleScaleStoreData.generateScaleData();
        return data;
    }

    /**
     * Returns QNBLEState ordinals, checked in order: unsupported, then no permission, then adapter
     * on or off. Any exception while reading the adapter gives Unknown.
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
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

    /**
     * Shared precheck for scanning and connecting. BLE support and an enabled adapter are
     * required. Location permission is required unless GPS checks are turned off by config or by
     * Android 12 mode. A false return has already reported through the callback.
     */
    private boolean checkBle(@NonNull QNResultCallback resultCallback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            //不支持蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            //没有打开蓝牙
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        //是否需要检查定位
        boolean notCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
        }

        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            notCheckGPS = true;
        }
        // When location checks apply, a missing permission fails the check, while location
        // services switched off only produce a log line.
        if (!notCheckGPS) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                //没有定位权限
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param device         蓝牙设备
     * @param resultCallback 结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback resultCallback) {
        // Connects a kitchen scale through ScaleFoodietManager with category 101. It records
        // kitchenDevice for disconnect routing and leaves connectedDevice and the body-scale
        // receivers alone.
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
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //蓝牙检测
        if (!checkBle(resultCallback)) {
            return;
        }
        // kitchenDevice is set only after every check passes, so disconnectMac recognises only a
        // kitchen scale whose connect got this far.
        this.kitchenDevice = device;
        kitchenReceiver.setDevice(device);

        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 设置蓝牙厨房秤配置
     *
     * @param qnBleKitchenConfig 厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig qnBleKitchenConfig) {
        KitchenConfigManager.getInstance().setKitchenConfig(qnBleKitchenConfig);
    }

    /**
     * Reports OK when ScaleWspBleService.reset returns true, and ERROR_DEVICE_TYPE otherwise.
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        if (ScaleWspBleService.reset(appContext)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Needs a connected device. It computes the algorithm as connectDevice does, converts it for
     * WSP, forces 7 for eight-electrode devices, and reports the outcome of
     * ScaleVAManagerService.switchUser. currentUser is left as it was.
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        if (connectedDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = user.toBleUser(user, connectedDevice.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        int arithmetic = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
        if (arithmetic == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (arithmetic == 0 || arithmetic == 10) {
            arithmetic = connectedDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            arithmetic = user.getSelfhood();
        }
        QNLogUtils.logAndWrite(TAG, "切换到用户 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + DataConstants.fmf);
        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), arithmetic));
        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--使用算法:" + arithmetic
                + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (connectedDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        // A false result from switchUser is reported as ERROR_DEVICE_TYPE.
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleUser)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }


    /**
     * Picks the delete path by the connected device's scale category: 128, 129 and 134 use the VA
     * service, 131 uses ScaleWspBleService and 132 uses ScaleNewWspService. No device, or any
     * other category, reports ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> deleteUserIndex, QNResultCallback callback) {
        boolean delete = false;
        if (connectedDevice != null) {
            switch (connectedDevice.getScaleCategory()) {
                case 128:
                case 129:
                case 134:
                    delete = ScaleVAManagerService.getInstance(appContext).deleteUser(deleteUserIndex);
                    break;
                case 131:
                    delete = ScaleWspBleService.deleteUser(appContext, deleteUserIndex);
                    break;
                case 132:
                    delete = ScaleNewWspService.deleteUser(appContext, deleteUserIndex);
                    break;
                default:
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
     * Gated only on a current user being set. The VA service's boolean result decides between OK
     * and ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        boolean update = false;
        if (currentUser != null) {
            update = ScaleVAManagerService.getInstance(appContext).identifyWeight(weight);
        }
        if (update) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    /**
     * Needs both a current user and a connected VA device; otherwise, or when the service returns
     * false, ERROR_DEVICE_TYPE is reported.
     */
    public void setFatMeasurementSwitch(boolean supportMeasureFat, boolean supportMeasureBoneres, QNResultCallback callback) {
        boolean setFatMeasurementSwitch = false;
        if (currentUser != null) {
            if (connectedDevice != null && connectedDevice.isVaScale()) {
                setFatMeasurementSwitch = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(supportMeasureFat, supportMeasureBoneres);
            }
        }
        if (setFatMeasurementSwitch) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    public void setIgnoreAdvertise(boolean ignore) {
        BleUtils.setIgnoreAdvertise(ignore);
    }

    /**
     * Needs setBleRulerListener to have run first. It records the device on the ruler receiver,
     * which lets disconnectMac recognise it, and starts TapeBleService.
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        rulerReceiver.setRulerDevice(device);

        // The tape user carries the device's own MAC, model id and Bluetooth name, and its user id
        // is left empty.
        TapeUser bleUser = new TapeUser();
        bleUser.setUserId("");
        bleUser.setMac(device.getMac());
        bleUser.setInternalModel(device.getModeId());
        bleUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(appContext, bleUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Goes through the MAC overload of disconnectDevice, so the init check applies and the ruler
     * is found through rulerReceiver.
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        disconnectDevice(device.getMac(), callback);
    }

    /**
     * On API 21 and up, starts an advertisement that carries the configured unit converted to its
     * broadcast form, along with fixed address and code literals. The start success and failure
     * callbacks are empty.
     */
    private void advertiseEnhanced(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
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
     * On API 21 and up, obtains the advertise manager with an empty callback and stops
     * advertising.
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

}
