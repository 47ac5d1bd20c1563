package com.qn.device.out;

import qn.sdk.core.config.SdkConfigManager;
import qn.sdk.core.config.UnitConverter;
import qn.sdk.core.receiver.BluetoothStateReceiver;
import qn.sdk.core.receiver.ConnectionEventReceiver;
import qn.sdk.core.receiver.DiscoveryEventReceiver;
import qn.sdk.core.util.AlgorithmUtils;
import qn.sdk.core.util.DateUtils;
import qn.sdk.core.util.FileDataParser;
import qn.sdk.core.util.FileUtils;
import qn.sdk.core.util.LocationUtils;
import qn.sdk.core.util.ScanCheckUtils;
import qn.sdk.core.util.SdkFileConfig;
import qn.sdk.core.util.SdkHttpUtils;
import qn.sdk.core.util.SpUtils;
import qn.sdk.core.util.WeakAsyncTask;
import qn.sdk.core.util.WeightUtils;

import android.annotation.SuppressLint;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {
    /**
     * Always assigned the application context in the constructor, so the static singleton holds
     * the process-wide context and never an Activity.
     */
    private Context appContext;
    /**
     * setNotificationInfo writes this and notifContent once the SDK is ready. Both start as empty
     * strings, never null.
     */
    private String notifTitle = "";
    private String notifContent = "";
    /**
     * Holds the callback that FileInitTask passes to loadFirstDataFile. It is set just before the
     * task starts and cleared in the task's onResultApi, so it is only non-null while an init from
     * a path or URI is running.
     */
    private QNResultCallback initCallback;
    /**
     * Static and shared by every caller. Only verifyPackageName sets it true, and only after
     * checkAppId returns OK. checkAppId resets it to false at its start, so a later failed check
     * also turns off an SDK that was ready before.
     */
    static boolean sdkReady = false;
    /**
     * Set by initSdk before any file is read. decodeFileData compares it to the file's appId
     * ignoring case, but checkAppId requires an exact match against SdkFileConfig.appId. A value
     * that differs from the file only by letter case passes the first check and then fails with
     * ERROR_INVALIDATE_APP_ID.
     */
    private String appId;
    /**
     * setBleDeviceDiscoveryListener(null) drops discoveryReceiver but leaves this field set. For
     * that reason startBleDeviceDiscovery checks both fields before it scans.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * scaleReceiver and dataReceiver are created together by setDataListener and removed together
     * by setDataListener(null). connectDevice, connectWspDevice, connectUserScaleDevice and
     * buildProtocolHandler fail with ERROR_MISS_DATA_LISTENER if either is missing.
     */
    private ScaleEventReceiver scaleReceiver;
    /**
     * Created by setQNBleOTAListener. The WSP and user-scale connect methods require it only when
     * their config carries an OTA config.
     */
    private OTAEventReceiver otaReceiver;
    /**
     * Created only by registerBleReceivers during initSdk and never replaced.
     * setBleConnectionChangeListener and connectDeviceSetWiFi act on it only when it exists, and
     * it also carries the Wi-Fi config that connectDevice reads for type 140 devices.
     */
    private ConnectionEventReceiver connectionReceiver;
    private DiscoveryEventReceiver discoveryReceiver;
    private DataEventReceiver dataReceiver;
    private KitchenEventReceiver kitchenReceiver;
    /**
     * Registered on appContext rather than on LocalBroadcastManager, because the adapter state
     * change it listens for is a system broadcast. It can be created either by
     * registerBleReceivers or by setBleStateListener.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * The device of the latest connect or buildProtocolHandler call that passed every check before
     * the assignment. stopBleDeviceDiscovery, disconnectDeviceByMac, deleteScaleUsers,
     * switchUserScaleUser and setFatMeasurementSwitch all route by it. It is cleared only in the
     * delayed runnable of a matching disconnect.
     */
    private QNBleDevice currentDevice;
    private QNUser currentUser;
    /**
     * Tracked apart from currentDevice, so a kitchen device and a body scale can be held at once.
     * disconnectDeviceByMac checks this field first.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Handler() binds to the Looper of the thread that runs the constructor, which is the first
     * thread to call getInstance. Delayed disconnect results therefore run on that thread, and if
     * that thread has no Looper the constructor throws.
     */
    private WeakContextHandler mainHandler;
    /**
     * Keyed by appId, it stores the time in milliseconds of the last server response that
     * fetchFileFromServer accepted. That value drives the 30-minute reuse window.
     */
    private SpUtils cacheStore;
    /**
     * Holds the result of the most recent call that stores one, and is shared by all callers.
     * Several methods report a status without writing it here. setNotificationInfo reports
     * whatever it currently holds.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Scan id passed to BleScanService.startScan on every discovery start.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Rebuilt by connectWspDevice and connectUserScaleDevice only when their Wi-Fi settings pass
     * every check, and then handed to the BleScale. A later call without Wi-Fi settings leaves the
     * old object here but gives the BleScale null.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Filled from the comma-separated package list in the config file. An empty list lets
     * checkAppId accept any package. Entries are split without trimming, so the list "com.a,
     * com.b" holds " com.b" with a leading space, and that entry never matches a package name.
     */
    private List<String> allowedPackages = new ArrayList<>();
    //已经注册的MAC地址
    private List<String> wifiRegisteredMacs = new ArrayList<>();


    /**
     * Only the first call builds the instance. Later calls pass through initInstance but their
     * context is not used.
     */
    public static QNBleApi getInstance(Context context) {
        SingletonHolder.initInstance(context.getApplicationContext());
        return SingletonHolder.instance;
    }

    /**
     * 私有化构造方法
     */
    private QNBleApi(Context context) {
        // Every Context-dependent field takes the application context, even when an Activity is
        // passed in, because the instance lives in a static holder.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new WeakContextHandler(context.getApplicationContext());
        this.cacheStore = SpUtils.getInstance(context.getApplicationContext());
        //init config
        SdkConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * The lint suppression is needed because the holder keeps the instance in a static field. The
     * instance keeps only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static QNBleApi instance = null;

        /**
         * Lazy creation with no lock: the null test and the assignment are separate steps.
         */
        private static void initInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Target for the postDelayed runnable in disconnectDeviceByMac, and handed to
     * DiscoveryEventReceiver. Posted Runnables run directly and never pass through handleMessage.
     * The weak reference means the handler does not hold its context strongly.
     */
    private static class WeakContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public WeakContextHandler(Context context) {
            this.contextRef = new WeakReference(context);
        }

        public void handleMessage(Message msg) {
            if ((Context) this.contextRef.get() != null) {
                ;
            }
        }
    }

    /**
     * Safe to call again on each initSdk, because each receiver is created and registered only
     * while its field is null. Repeated inits never register a receiver twice.
     */
    private void registerBleReceivers() {
        // 注册「蓝牙连接状态」系列广播
        if (this.connectionReceiver == null) {
            // The connection receiver starts without a listener or device.
            // setBleConnectionChangeListener and the connect methods fill these in later.
            this.connectionReceiver = new ConnectionEventReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.connectionReceiver, intentFilter);
        }

        // 注册「蓝牙打开关闭」的广播
        if (this.bluetoothStateReceiver == null) {
            this.bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            this.appContext.registerReceiver(this.bluetoothStateReceiver, intentFilter);
        }
    }

    /**
     * Registers whatever dataReceiver holds, so it must run after setDataListener has assigned a
     * new receiver. The filter includes the connection-state action, so data receivers also see
     * link changes.
     */
    private void registerDataReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.dataReceiver, intentFilter);
    }

    /**
     * Same ordering rule as registerDataReceivers, for scaleReceiver. The actions cover user
     * registration, deletion, visit, sync, location, serial number, reset and identify-weight
     * results, for both the WSP and VA paths.
     */
    private void registerScaleReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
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
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.scaleReceiver, intentFilter);
    }

    /**
     * The boolean is true when the path points at the locally cached server copy and false for the
     * caller's first data file. decodeFileData uses it to decide whether to check timestamps and
     * whether to fetch from the server. Each read failure reports ERROR_FIRST_DATA_FILE_URI.
     */
    private void loadFirstDataFile(@NonNull String uri, boolean z, QNResultCallback qnResultCallback) {
        if (!FileUtils.isValidPath(this.appContext, uri)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "initSdk--初始化文件地址错误,firstDataFilePath:" + uri);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            CheckStatus checkStatus = lastStatus;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The regex \n removes every line feed, and trim then strips whitespace at both ends.
        // Packed content split across lines is joined back into one string before unpacking. A
        // carriage return survives only when it sits inside the text.
        String replaceAll = FileUtils.readFile(this.appContext, uri).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "initSdk--初始化文件读取数据:" + replaceAll + "；isLocal：" + z);
        if (replaceAll == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            CheckStatus checkStatus2 = lastStatus;
            qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
        } else if (replaceAll.isEmpty()) {
            // Reached when the file held nothing but line breaks and whitespace.
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            CheckStatus checkStatus3 = lastStatus;
            qnResultCallback.onResult(checkStatus3.getCode(), checkStatus3.getMsg());
        } else {
            decodeFileData(replaceAll, z, qnResultCallback);
        }
    }

    /**
     * Unpacks the text with YLPacker, parses it into FileData, and then runs the appId and package
     * checks and possibly the online refresh. Each failing branch writes lastStatus and calls the
     * callback once before returning.
     */
    private void decodeFileData(String str, boolean z, QNResultCallback qnResultCallback) {
        String unpack = YLPacker.unpack(str);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.9", "decodeFileData：" + unpack);
        FileData du = FileDataParser.parse(unpack);
        // A null parse result covers both a failed unpack and content that is not a valid config.
        // Both give ERROR_INIT_FILE.
        if (du == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "decodeFileData--解析出来的数据异常：" + unpack);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            CheckStatus checkStatus = lastStatus;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.9", "decodeFileData--fileData：" + du);
        // A first data file (z false) always enters this block. A cached server copy enters only
        // if its updateTimeStamp is at least the saved one and its appId equals the saved appId.
        // Example: the saved timestamp is 200 and the cache holds 150, so the block is skipped and
        // verifyPackageName checks the config already saved, without saving the older file.
        if (!z || (SdkFileConfig.updateTimeStamp <= du.getUpdateTimeStamp() && SdkFileConfig.appId.equals(du.getAppId()))) {
            if (!this.appId.equalsIgnoreCase(du.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                CheckStatus checkStatus2 = lastStatus;
                qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
                return;
            }
            // A plain substring test on the raw comma-separated list. The package "com.a" passes
            // against "com.a.b,com.c", but the exact per-entry match in checkAppId later rejects
            // it with ERROR_PACKAGE_NAME.
            if (!TextUtils.isEmpty(du.getPackageNameArray()) && !du.getPackageNameArray().contains(this.appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                CheckStatus checkStatus3 = lastStatus;
                qnResultCallback.onResult(checkStatus3.getCode(), checkStatus3.getMsg());
                return;
            }
            // Must run before verifyPackageName, because checkAppId reads SdkFileConfig.appId
            // rather than the FileData just parsed.
            SdkFileConfig.save(du);
            // The server refresh is tried only for the caller's own file with server type 0.
            // Because a cached copy always arrives with z true, reloading it after a fetch can
            // never start another fetch.
            boolean z2 = du.getServerType() == 0 && !z;
            // Cleared before refilling, so each accepted file replaces the previous list instead
            // of adding to it.
            this.allowedPackages.clear();
            if (!TextUtils.isEmpty(du.getPackageNameArray())) {
                this.allowedPackages.addAll(Arrays.asList(du.getPackageNameArray().split(",")));
            }
            if (z2) {
                QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                // In online mode the callback first gets the result of the local check, and then a
                // second result from the fetch path. A caller can therefore see two callbacks for
                // one initSdk.
                verifyPackageName(qnResultCallback);
                fetchFileFromServer(this.appId, qnResultCallback);
                return;
            }
            verifyPackageName(qnResultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
            return;
        }
        verifyPackageName(qnResultCallback);
    }

    /**
     * Despite its name, this checks both the appId and the package list through checkAppId. It
     * turns sdkReady on only for OK, and on OK it first installs a default ScanConfig so discovery
     * has one. A null callback is allowed here, so only the log records the outcome.
     */
    private void verifyPackageName(QNResultCallback qnResultCallback) {
        checkAppId(this.appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (qnResultCallback != null) {
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "包名校验成功");
            return;
        }
        sdkReady = false;
        if (qnResultCallback != null) {
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "包名校验失败：" + lastStatus.getMsg());
    }

    /**
     * Runs synchronously on the calling thread. Through initSdk that is inside
     * FileInitTask.loadInBackground. 1800000 ms is 30 minutes. Example: the last accepted fetch
     * was 10 minutes ago, so 600000 < 1800000 and the cached file is loaded without a request. The
     * default of 0 means the first call for an appId always fetches.
     */
    private void fetchFileFromServer(String str, QNResultCallback qnResultCallback) {
        if (System.currentTimeMillis() - this.cacheStore.getLong(str, 0L) < 1800000) {
            loadFirstDataFile(FileUtils.getLocalFilePath(this.appContext), true, qnResultCallback);
            return;
        }
        try {
            String str3 = SdkHttpUtils.requestConfig(str);
            String unpack = YLPacker.unpack(str3);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "请求结果:", unpack);
            // getString throws JSONException when the response has no code field. That exception
            // lands in the catch below like any other failure.
            String string = new JSONObject(unpack).getString("code");
            // Code 50000 ends the check with ERROR_INVALIDATE_APP_ID and does not touch the cached
            // file.
            if (string.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (string.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                // Any other code is taken as success. The raw packed response, not the unpacked
                // JSON, is written, so the cached file has the same packed form that
                // loadFirstDataFile expects.
                this.cacheStore.putLong(str, System.currentTimeMillis());
                if (FileUtils.writeFile(this.appContext, str3)) {
                    loadFirstDataFile(FileUtils.getLocalFilePath(this.appContext), true, qnResultCallback);
                    return;
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "请求异常" + e.getLocalizedMessage());
            // With no cached copy, the result depends on the config that decodeFileData saved from
            // the caller's own file just before this fetch.
            if (!FileUtils.hasLocalFile(this.appContext)) {
                QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(qnResultCallback);
                return;
            }
            // 使用本地缓存的文件
            loadFirstDataFile(FileUtils.getLocalFilePath(this.appContext), true, qnResultCallback);
        }
    }

    /**
     * The appId must equal SdkFileConfig.appId exactly, and a null appId fails. After that, an
     * empty allowedPackages list gives OK, and otherwise the app's package must equal one entry
     * exactly. Each path writes lastStatus.
     */
    private void checkAppId(String appId) {
        sdkReady = false;
        String str = SdkFileConfig.appId;
        if (appId == null || !appId.equals(str)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else if (this.allowedPackages.isEmpty()) {
            //包名为空，就默认所有包都被允许,
            lastStatus = CheckStatus.OK;
        } else {
            String packageName = this.appContext.getPackageName();
            // Linear search that stops at the first match. Example: with entries ["com.x",
            // "com.y"] and package "com.y", the second pass sets OK. With "com.z", the loop runs
            // out and sets ERROR_PACKAGE_NAME.
            Iterator it = this.allowedPackages.iterator();
            while (true) {
                if (!it.hasNext()) {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                    break;
                } else if (((String) it.next()).equals(packageName)) {
                    lastStatus = CheckStatus.OK;
                    break;
                }
            }
        }
    }

    //启动增强广播
    private void startEnhancedAdvertise(QNConfig qnConfig) {
        // Only API level 21 and above can advertise. Below that the call does nothing, and the
        // empty callbacks mean a failure to start advertising is never reported.
        if (Build.VERSION.SDK_INT >= 21) {
            // The unit is taken from the config and converted with UnitTransform.bleToBroadcast
            // before it goes into the advertisement.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "发送增强广播");
            // 00:00:00:00:00:00蓝牙广播
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartFailure() {
                }

                @Override
                public void onStartSuccess() {             }
            }).advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    private void stopEnhancedAdvertise() {
        // Same API-level gate as startEnhancedAdvertise. It passes a fresh no-op callback, because
        // getInstance requires one even when the manager is only stopping.
        if (Build.VERSION.SDK_INT >= 21) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartFailure() {
                }

                @Override
                public void onStartSuccess() {                }
            }).stop(appContext);
        }
    }

    /**
     * Checks run in this order: BLE support, adapter enabled, and then location permission unless
     * the config or Android 12 mode skips it. On failure it reports to the callback itself and
     * returns false, so callers only need to return. Location services being off is only logged
     * and still returns true.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback call) {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            call.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "checkBle--不支持蓝牙BLE");
            return false;
        } else if (!BleUtils.isEnable(this.appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            call.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "checkBle--没有开启蓝牙");
            return false;
        } else {
            QNConfig config = SdkConfigManager.getInstance().getConfig();
            boolean isNotCheckGPS = false;
            if (config != null) {
                isNotCheckGPS = config.isNotCheckGPS();
            }


            // In Android 12 mode the location checks are skipped even when the config asks for
            // them.
            if (BleUtils.isRunOnAndroid12Mode(this.appContext)) {
                isNotCheckGPS = true;
            }

            if (isNotCheckGPS) {
                return true;
            }

            if (!BleUtils.hasLocationPermission(this.appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                call.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "checkBle--没有定位权限");
                return false;
            } else if (!BleUtils.isLocationOpen(this.appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }


    private void disconnectDeviceByMac(String str, QNResultCallback qnResultCallback) {
        // A kitchenDevice whose MAC matches takes precedence, and it is reset here, so later
        // disconnects of other devices do not take this branch.
        if (this.kitchenDevice != null && str.equals(this.kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(this.appContext).stopConnect();
            this.kitchenDevice = null;
        } else {
            // The device is matched by MAC and then routed by type. Type 120 without one-to-one
            // stops the broadcast service. Type 140 stops the VA manager or the WSP service. Type
            // 160 stops the height-scale service. Every other type stops the BLE, broadcast and
            // kitchen services together.
            QNBleDevice qnBleDevice = this.currentDevice;
            if (qnBleDevice == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (!str.equals(qnBleDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            } else if (this.currentDevice.getDeviceType() == 120 && !this.currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(this.appContext);
            } else if (this.currentDevice.getDeviceType() == 140) {
                if (this.currentDevice.isVaScale()) {
                    ScaleVAManagerService.getInstance(this.appContext).stopConnect();
                } else {
                    ScaleWspBleService.stop(this.appContext);
                }
            } else if (this.currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(this.appContext);
            } else {
                ScaleBleService.stop(this.appContext);
                ScaleBroadcastService.stop(this.appContext);
                ScaleFoodietManager.getInstance(this.appContext).stopConnect();
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice方法调用");
        // The result is posted at least 200 ms later on the handler's Looper, and only then is
        // currentDevice cleared, if it is still the device with this MAC. The early returns above
        // report synchronously instead.
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                // The MAC check keeps a device from a connect made during the 200 ms wait from
                // being cleared by this older disconnect.
                if (currentDevice != null && str.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * The checks run in order: callback, appId, path, BLE support. The file is then read on
     * FileInitTask, so the real result arrives later through the callback from inside the task's
     * background work. registerBleReceivers runs even when starting the task throws.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--callback为null");
        } else if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (!BleUtils.isSupportBLE(this.appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--手机设备不支持蓝牙BLE");
        } else {
            this.appId = appId;
            try {
                this.initCallback = qnResultCallback;
                // The task reads initCallback, which is why it is assigned just above.
                new FileInitTask(this).execute(new String[]{firstDataFilePath});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "读取文件数据异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            registerBleReceivers();
        }
    }

    /**
     * new File(URI) accepts only absolute hierarchical file URIs and throws
     * IllegalArgumentException for any other kind. That lands in the catch as
     * ERROR_ILLEGAL_ARGUMENT. Otherwise this works like the path form.
     */
    public void initSdk(@NonNull String str, @NonNull URI uri, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--callback为null");
        } else if (str == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (!BleUtils.isSupportBLE(this.appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "initSdk--手机设备不支持蓝牙BLE");
        } else {
            this.appId = str;
            try {
                String absolutePath = new File(uri).getAbsolutePath();
                this.initCallback = qnResultCallback;
                new FileInitTask(this).execute(new String[]{absolutePath});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "uri异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            registerBleReceivers();
        }
    }


    /**
     * Decodes the given content inline on the caller's thread, with no server refresh and no
     * timestamp check. It applies the same appId and package checks as decodeFileData. BLE support
     * is checked only after the arguments, and the receivers are registered only when the whole
     * check succeeds.
     */
    public void initSdk(String appId, String firstDataFileContent, boolean fromAssert, QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--callback为null");
        } else if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (TextUtils.isEmpty(firstDataFileContent)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            if (!BleUtils.isSupportBLE(this.appContext)) {
                lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "initSdk--手机设备不支持蓝牙BLE");
                return;
            }
            this.appId = appId;
            this.initCallback = qnResultCallback;
            // Line feeds are stripped and the ends trimmed before unpacking, just as for file
            // content.
            String unpack = YLPacker.unpack(firstDataFileContent.replaceAll("\\n", "").trim());
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "decodeFileData：" + unpack);
            FileData du = FileDataParser.parse(unpack);
            if (du == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "decodeFileData--解析出来的数据异常：" + unpack);
                lastStatus = CheckStatus.ERROR_INIT_FILE;
                CheckStatus checkStatus = lastStatus;
                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            } else if (!this.appId.equalsIgnoreCase(du.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "decodeFileData--APPID异常：" + du.getAppId());
                CheckStatus checkStatus2 = lastStatus;
                qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
            } else if (!TextUtils.isEmpty(du.getPackageNameArray()) && !du.getPackageNameArray().contains(this.appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "decodeFileData--包名异常：");
                CheckStatus checkStatus3 = lastStatus;
                qnResultCallback.onResult(checkStatus3.getCode(), checkStatus3.getMsg());
            } else {
                SdkFileConfig.save(du);
                verifyPackageName(qnResultCallback);
                registerBleReceivers();
            }
        }
    }

    /**
     * Needs sdkReady, a discovery listener and a passing environment check, in that order.
     * Enhanced advertising starts before the scan when the config enables it. OK means a scan was
     * requested; scan start and failure reach the discovery listener through the receiver's
     * broadcasts.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            //callback为null
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "startBleDeviceDiscovery--callback为null");
        } else if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "startBleDeviceDiscovery还未初始化就调用了此方法");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (this.discoveryListener == null || this.discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "startBleDeviceDiscovery--但是没有设置扫描监听");
        } else if (!checkBleEnvironment(qnResultCallback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
        } else {
            QNConfig config = SdkConfigManager.getInstance().getConfig();
            boolean isNotCheckGPS = false;
            if (config != null) {
                isNotCheckGPS = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config);
                }
            }
            if (BleUtils.isRunOnAndroid12Mode(this.appContext)) {
                isNotCheckGPS = true;
            }

            // The skip-location flag goes to startScan only when it is true. Otherwise the
            // two-argument overload runs.
            if (isNotCheckGPS) {
                BleScanService.startScan(this.appContext, SCAN_ID, isNotCheckGPS);
            } else {
                BleScanService.startScan(this.appContext, SCAN_ID);
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "startBleDeviceDiscovery--开始蓝牙扫描");
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * Works without sdkReady. Passing null stops the scan, unregisters the receiver and clears it.
     * A new listener replaces the receiver: the old one is unregistered first, but its scan is not
     * stopped.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener qnBleDeviceDiscoveryListener) {
        if (qnBleDeviceDiscoveryListener == null) {
            if (this.discoveryReceiver != null) {
                // stopScan is called before unregistering, so the scan ends while this receiver
                // can still get its stop broadcast.
                this.discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        //先注销之前的扫描广播接收器
        if (this.discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.discoveryReceiver);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        this.discoveryListener = qnBleDeviceDiscoveryListener;
        // The receiver gets mainHandler and the application context, so its work runs on the same
        // Looper as the delayed disconnect results.
        this.discoveryReceiver = new DiscoveryEventReceiver(qnBleDeviceDiscoveryListener, this.mainHandler, this.appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    /**
     * Enhanced advertising is stopped whenever the config enables it. With a current device of
     * type 124, 121, 120 or 123, only onStopScan and a callback are given. Otherwise the scan is
     * stopped. The status reported is OK.
     */
    public void stopBleDeviceDiscovery(QNResultCallback qnResultCallback) {
        QNConfig config = SdkConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        // This path needs both a current device and a discovery listener. Without a listener, the
        // normal scan stop below runs even for these types.
        if (this.currentDevice != null && this.discoveryListener != null && (this.currentDevice.getDeviceType() == 124 || this.currentDevice.getDeviceType() == 121 || this.currentDevice.getDeviceType() == 120 || this.currentDevice.getDeviceType() == 123)) {
            this.discoveryListener.onStopScan();
            if (qnResultCallback != null) {
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            if (this.discoveryReceiver != null) {
                this.discoveryReceiver.stopScan();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "stopBleDeviceDiscovery--停止蓝牙扫描");
            }
            if (qnResultCallback == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "stopBleDeviceDiscovery--callback==null");
            } else {
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }

    /**
     * Checks run in order: callback, sdkReady, a device with a MAC, and both data receivers. A
     * null user is replaced by a default user. The environment and gender checks come next.
     * currentDevice changes only after all of these pass, so an early failure leaves the previous
     * device in place.
     */
    public void connectDevice(@NonNull QNBleDevice qnBleDevice, QNUser qnUser, @NonNull QNResultCallback qnResultCallback) {
        BleUser bleUser;
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--callback==null");
        } else if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice还未初始化就调用了此方法");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--" + lastStatus.getMsg());
        } else if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // The default user is male and 170 tall, with a fixed id. Calendar.add(1, -30)
            // subtracts 30 from Calendar.YEAR, so the birthday is exactly 30 years before now.
            if (qnUser == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--qnUser==null,构建默认user");
                QNUser qnUser2 = new QNUser();
                Calendar instance = Calendar.getInstance();
                //默认30岁
                instance.add(1, -30);
                qnUser = qnUser2.build("123456789", 170, "male", instance.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0d, 0, 0, null);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "构建用户:" + qnUser);
            }
            if (dataReceiver == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--mDataEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (scaleReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "connectDevice--mScaleEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                // The environment check reports its own failure, so a plain return is enough here.
                if (!checkBleEnvironment(qnResultCallback)) {
                    return;
                }
                // toBleUser returns null for a gender it does not accept. That is reported as
                // ERROR_USER_GENDER.
                bleUser = qnUser.toBleUser(qnUser);
                if (bleUser == null) {
                    QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
                    lastStatus = CheckStatus.ERROR_USER_GENDER;
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
                // Pushing the device and user into every receiver lets later broadcasts be matched
                // to this connection.
                this.currentDevice = qnBleDevice;
                this.currentUser = qnUser;
                if (this.connectionReceiver != null) {
                    this.connectionReceiver.setDevice(qnBleDevice);
                }
                if (this.dataReceiver != null) {
                    this.dataReceiver.setDevice(qnBleDevice);
                    this.dataReceiver.setUser(qnUser);
                }
                if (this.scaleReceiver != null) {
                    this.scaleReceiver.setDevice(qnBleDevice);
                    this.scaleReceiver.setUser(qnUser);
                }

                // A missing config counts as unit 0. The converted unit is written into the shared
                // ScaleConfigManager config before any service starts, so each service reads the
                // new unit.
                QNConfig config = SdkConfigManager.getInstance().getConfig();
                int c = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                scaleConfig.setScaleUnit(c);
                ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
                BleScale bleScale = new BleScale();
                // Algorithm choice: -1 from the shape/goal lookup is an error. 0 or 10 falls back
                // to the device default. A valid selfhood overrides both. Example: lookup gives 0,
                // device default 3, selfhood invalid, so the algorithm is 3. With a valid selfhood
                // of 5, it is 5.
                int b = AlgorithmUtils.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
                if (b == -1) {
                    lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
                    return;
                }
                // 未指定体型目标时使用设备默认算法
                if (b == 0 || b == 10) {
                    b = qnBleDevice.getDefaultAlgorithm();
                }
                if (qnUser.isSelfhoodValid()) {
                    b = qnUser.getSelfhood();
                }

                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);

                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--使用算法:" + b);
                bleScale.setAlgorithm(b);
                bleScale.setMac(qnBleDevice.getMac());
                bleScale.setModelId(qnBleDevice.getModeId());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--秤类型:" + qnBleDevice.getDeviceType());

                // Category choice: for a one-to-one device or any type other than 120, one-to-one
                // gives 124, Wi-Fi support gives 130, and anything else gives 100. Type 120
                // without one-to-one gives 121 with broadcast electrodes and 120 without.
                if (qnBleDevice.getDeviceType() != 120 || qnBleDevice.getOneToOne()) {
                    if (qnBleDevice.getOneToOne()) {
                        bleScale.setScaleCategory(124);
                    } else if (qnBleDevice.isSupportWifi()) {
                        bleScale.setScaleCategory(130);
                    } else {
                        bleScale.setScaleCategory(100);
                    }
                } else if (qnBleDevice.isSupportBroadcastElectrodes()) {
                    bleScale.setScaleCategory(121);
                } else {
                    bleScale.setScaleCategory(120);
                }
                // Same test as above: every device except type 120 without one-to-one connects
                // through a BLE service, and that remaining case uses the broadcast service.
                if (qnBleDevice.getDeviceType() != 120 || qnBleDevice.getOneToOne()) {
                    if (qnBleDevice.getDeviceType() == 140) {

                        // Present only after connectDeviceSetWiFi has stored a Wi-Fi config on the
                        // connection receiver. The OTA URL and encryption key come from a freshly
                        // built QNUserScaleConfig, so they are that class's defaults, not caller
                        // input.
                        if (!(this.connectionReceiver == null || this.connectionReceiver.getWiFiConfig() == null)) {
                            QNWiFiConfig wifiConfig = this.connectionReceiver.getWiFiConfig();

                            QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                            WSPWiFIInfo wpsWifiInfo = new WSPWiFIInfo();
                            wpsWifiInfo.setWifiName(wifiConfig.getSsid());
                            wpsWifiInfo.setWifiPassword(wifiConfig.getPwd());
                            wpsWifiInfo.setServerUrl(wifiConfig.getServeUrl());
                            wpsWifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                            wpsWifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                            bleScale.setWspWiFIInfo(wpsWifiInfo);
                        }
                        // For type 140 the category chosen above is replaced by the device's own
                        // category.
                        bleScale.setScaleCategory(qnBleDevice.getScaleCategory());

                        bleScale.setResistanceDisrupt(true);
                        bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
                        // The WSP algorithm is derived from athlete type and the chosen algorithm.
                        // Eight-electrode support then overwrites it with 7.
                        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), b));
                        bleUser.setNeedSyncUserInfo(true);
                        bleUser.setVisitorMode(true);
                        if (qnBleDevice.isSupportEightElectrodes()) {
                            bleScale.setSupportWSPEight(true);
                            bleUser.setAlgorithm(7);
                        }
                        if (qnBleDevice.isVaScale()) {
                            ScaleVAManagerService.getInstance(this.appContext).startConnect(this.appContext, bleScale, bleUser);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--开启va蓝牙体脂秤连接服务");
                        } else {
                            bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                            ScaleWspBleService.start(this.appContext, bleScale, bleUser);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--开启wsp蓝牙体脂秤连接服务");
                        }
                    } else if (qnBleDevice.isBlockedScaleType()) {
                        try {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                        } catch (Exception e) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--乐福秤连接服务不存在");
                        }
                        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    } else if (qnBleDevice.getDeviceType() == 160) {
                        HeightScaleBleService.start(this.appContext, bleScale, bleUser);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--开启身高一体机连接服务");
                    } else {
                        // Category 127 forces algorithm 7 on both the scale and the user, and
                        // keeps the device's own category.
                        if (qnBleDevice.getScaleCategory() == 127) {
                            bleScale.setAlgorithm(7);
                            bleUser.setAlgorithm(7);
                            bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
                        }
                        ScaleBleService.start(this.appContext, bleScale, bleUser);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--开启蓝牙体脂秤连接服务");
                    }
                } else {
                    // The broadcast path repeats the advertising and location-skip logic of
                    // discovery. It also sets the shared config's duration to 0, and that value
                    // stays for later calls.
                    QNConfig config2 = SdkConfigManager.getInstance().getConfig();
                    boolean isNotCheckGPS = false;
                    if (config2 != null) {
                        isNotCheckGPS = config2.isNotCheckGPS();
                        if (config2.isEnhanceBleBroadcast()) {
                            startEnhancedAdvertise(config2);
                        }
                        config2.setDuration(0);
                    }

                    if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                        isNotCheckGPS = true;
                    }

                    ScaleBroadcastService.start(this.appContext, bleScale, bleUser, isNotCheckGPS);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--开启蓝牙广播秤连接服务");
                }
                // OK means a service was asked to start; the link itself is reported through the
                // connection listener. The blocked-type branch starts nothing and returns before
                // this OK.
                lastStatus = CheckStatus.OK;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDevice--蓝牙连接服务开启成功,开始连接");
            }
        }
    }


    /**
     * Only for type 140 devices. A config that is not a visitor but has both isChange and isRegist
     * true is rejected. An OTA config needs an OTA listener. Once the environment and user checks
     * pass, currentDevice and the receivers are set before the remaining config checks, so a late
     * failure still leaves them pointing at this device.
     */
    public void connectWspDevice(QNBleDevice qnBleDevice, QNWspConfig qnWspConfig, QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--还未初始化就调用了此方法");
        } else if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (qnBleDevice.getDeviceType() != 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + checkStatus.getMsg());
        } else if (qnWspConfig.isVisitor() || !qnWspConfig.isChange() || !qnWspConfig.isRegist()) {
            if (this.dataReceiver == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--mDataEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (this.scaleReceiver == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--mScaleEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                QNBleOTAConfig oTAConfig = qnWspConfig.getOtaConfig();
                // Proceeds when there is no OTA config or an OTA receiver exists. An OTA config
                // without a receiver falls through to ERROR_MISS_DATA_LISTENER.
                if (oTAConfig == null || this.otaReceiver != null) {
                    if (!checkBleEnvironment(qnResultCallback)) {
                        return;
                    }
                    QNUser qnUser = qnWspConfig.getCurUser();
                    BleUser wspUser;
                    // A missing current user gives a placeholder with index -1, key -1 and
                    // birthday now, no visitor mode and no sync. Such a connection only carries
                    // network or OTA settings.
                    if (qnUser == null) {
                        wspUser = new BleUser();
                        wspUser.setVisitorMode(false);
                        wspUser.setNeedSyncUserInfo(false);
                        wspUser.setUserIndex(-1);
                        wspUser.setUserKey(-1);
                        wspUser.setBirthday(new Date());
                        QNUser qnUser3 = new QNUser();
                        qnUser3.initWithBleUser(wspUser);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--未设置用户信息直接进行配网");
                        qnUser = qnUser3;
                    } else {
                        wspUser = qnUser.toBleUser(qnUser);
                        if (wspUser == null) {
                            QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                            lastStatus = CheckStatus.ERROR_USER_GENDER;
                            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                            return;
                        }
                    }
                    // The user's flags are inverted into the scale's close/hide flags. Example:
                    // isMeasureFat false makes closeMeasureBodyFat true.
                    wspUser.setCloseMeasureBodyFat(true ^ qnUser.isMeasureFat());
                    wspUser.setHideIndicator(true ^ qnUser.isIndicateDis());
                    wspUser.setHideWeight(qnWspConfig.isHideWeight());
                    wspUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
                    // For a scale that supports it, missing coordinates are only logged. When both
                    // are present they must match the expected format and are normalized back into
                    // the caller's config. Any other combination fails.
                    if (qnBleDevice.isSupportBow()) {
                        //BOW秤纬度和经度校验
                        String mLongitude = qnWspConfig.getLongitude();
                        String mLatitude = qnWspConfig.getLatitude();
                        if (TextUtils.isEmpty(mLongitude) || TextUtils.isEmpty(mLatitude)) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
                        } else if (LocationUtils.isValidFormat(mLongitude) && LocationUtils.isValidFormat(mLatitude)) {
                            qnWspConfig.setLongitude(LocationUtils.format(mLongitude));
                            qnWspConfig.setLatitude(LocationUtils.format(mLatitude));
                        } else {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                            return;
                        }
                    }
                    this.currentDevice = qnBleDevice;
                    this.currentUser = qnUser;
                    if (this.connectionReceiver != null) {
                        this.connectionReceiver.setDevice(qnBleDevice);
                    }
                    if (this.dataReceiver != null) {
                        this.dataReceiver.setDevice(qnBleDevice);
                        this.dataReceiver.setUser(qnUser);
                    }
                    if (this.scaleReceiver != null) {
                        this.scaleReceiver.setDevice(qnBleDevice);
                        this.scaleReceiver.setUser(qnUser);
                    }
                    if (this.otaReceiver != null) {
                        this.otaReceiver.setDevice(qnBleDevice);
                    }


                    QNConfig config = SdkConfigManager.getInstance().getConfig();
                    int c = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
                    BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                    scaleConfig.setScaleUnit(c);
                    ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

                    BleScale bleScale = new BleScale();
                    int b = AlgorithmUtils.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
                    if (b == -1) {
                        lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
                        return;
                    }
                    if (b == 0 || b == 10) {
                        b = qnBleDevice.getDefaultAlgorithm();
                    }
                    if (qnUser.isSelfhoodValid()) {
                        b = qnUser.getSelfhood();
                    }
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);
                    bleScale.setAlgorithm(b);
                    bleScale.setMac(qnBleDevice.getMac());
                    bleScale.setModelId(qnBleDevice.getModeId());
                    bleScale.setResistanceDisrupt(true);
                    bleScale.setSupportBow(qnBleDevice.isSupportBow());
                    bleScale.setLongitude(qnWspConfig.getLongitude());
                    bleScale.setLatitude(qnWspConfig.getLatitude());
                    bleScale.setReadSN(qnWspConfig.isReadSN());
                    bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
                    bleScale.setSupportWSPReadSN(qnBleDevice.isSupportReadSN());
                    if (oTAConfig != null) {
                        WspOTAInfo wspOTAInfo = new WspOTAInfo();
                        wspOTAInfo.setOTAData(oTAConfig.getOTAData());
                        wspOTAInfo.setOTAVer(oTAConfig.getOTAVer());
                        bleScale.setWspOTAInfo(wspOTAInfo);
                    }
                    bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--秤类型:" + qnBleDevice.getDeviceType());
                    // The BleScale category here is always 131, whatever category the device
                    // reports.
                    bleScale.setScaleCategory(131);
                    wspUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(wspUser.getAthleteType(), b));
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--使用算法:" + b + ", 转化后的wsp算法：" + wspUser.getAlgorithm());
                    if (qnBleDevice.isSupportEightElectrodes()) {
                        bleScale.setSupportWSPEight(true);
                        wspUser.setAlgorithm(7);
                    }
                    // Indexes go into the shared WspUserDeleteConfig singleton. When the list is
                    // empty, the singleton is left as it was.
                    if (!qnWspConfig.getDeleteUsers().isEmpty()) {
                        ArrayList arrayList = new ArrayList();
                        for (Integer num : qnWspConfig.getDeleteUsers()) {
                            VisitUser visitUser = new VisitUser();
                            visitUser.setUserIndex(num);
                            arrayList.add(visitUser);
                        }
                        WspUserDeleteConfig.getInstance().setDeleteUser(arrayList);
                    }
                    // User mode rules: a visitor turns on visitor mode and sync. Registration sets
                    // index -1 and needs a secret from 1 to 9999. Any other non-visitor needs an
                    // index from 1 to 8 and syncs only when isChange is set. With no current user
                    // none of these run.
                    if (qnWspConfig.getCurUser() != null) {
                        if (qnWspConfig.isVisitor()) {
                            wspUser.setVisitorMode(true);
                            wspUser.setNeedSyncUserInfo(true);
                        } else if (qnWspConfig.isRegist()) {
                            wspUser.setUserIndex(-1);
                            // Example: secret 0 or 10000 fails with ERROR_WSP_USER_SECRET, while 1
                            // and 9999 pass.
                            if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                                CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            }
                        } else if (!wspUser.isVisitorMode()) {
                            if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                                CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (qnWspConfig.isChange()) {
                                wspUser.setNeedSyncUserInfo(true);
                            }
                        }
                    }
                    // Wi-Fi rules: an SSID is required. At least one of serveUrl or dataUrl must
                    // be set, and dataUrl is copied into an empty serveUrl. An OTA URL and an
                    // encryption key of exactly 16 characters are also required.
                    if (qnWspConfig.getWifiConfig() != null) {
                        if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-wifi 配置名称为null");
                            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                            return;
                        } else if (!TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) || !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-将dataUrl赋值给ServeUrl");
                                // This writes into the caller's QNWiFiConfig, so the copy persists
                                // after the call.
                                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
                            }
                            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-otaUrl 为空");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-encryption 为空");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (qnWspConfig.getEncryption().length() != 16) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else {
                                this.wifiInfo = new WSPWiFIInfo();
                                this.wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
                                this.wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
                                this.wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
                                this.wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
                                this.wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-设置的WiFi信息为：" + this.wifiInfo);
                                bleScale.setWspWiFIInfo(this.wifiInfo);
                            }
                        } else {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-dataUrl和ServeUrl 均为空");
                            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                            return;
                        }
                    } else {
                        // Set to null explicitly, so no Wi-Fi settings from an earlier call reach
                        // this connection.
                        bleScale.setWspWiFIInfo(null);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-配网信息为空");
                    }
                    bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                    ScaleWspBleService.start(this.appContext, bleScale, wspUser);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
                    lastStatus = CheckStatus.OK;
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
                    return;
                }
                // Reached when an OTA config was given but no OTA listener is registered.
                QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Works like connectWspDevice, with these differences: the device's own category is used, a
     * user list turns unregistered slots into deletions, a server URL is required with no dataUrl
     * fallback, and VA scales start through the VA manager with a custom config and a fat grade.
     * currentDevice is again set before the later config checks.
     */
    public void connectUserScaleDevice(QNBleDevice qnBleDevice, QNUserScaleConfig qnUserScaleConfig, QNResultCallback qnResultCallback) {
        QNUserScaleConfig qnUserScaleConfig2 = qnUserScaleConfig;
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--还未初始化就调用了此方法");
        } else if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (qnUserScaleConfig2 == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            BleUser bleUser;
            QNUser qnUser;
            if (qnBleDevice.getDeviceType() != 140) {
                CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + checkStatus.getMsg());
            } else if (qnUserScaleConfig.isVisitor() || !qnUserScaleConfig.isChange() || !qnUserScaleConfig.isRegist()) {
                if (this.dataReceiver == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--mDataEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                } else if (this.scaleReceiver == null) {
                    QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--mScaleEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                } else {
                    QNBleOTAConfig oTAConfig = qnUserScaleConfig.getOtaConfig();
                    if (oTAConfig == null || this.otaReceiver != null) {
                        if (!checkBleEnvironment(qnResultCallback)) {
                            return;
                        }
                        QNUser qnUser2 = qnUserScaleConfig.getCurUser();
                        if (qnUser2 == null) {
                            bleUser = new BleUser();
                            bleUser.setVisitorMode(false);
                            bleUser.setNeedSyncUserInfo(false);
                            bleUser.setUserIndex(-1);
                            bleUser.setUserKey(-1);
                            bleUser.setBirthday(new Date());
                            qnUser = new QNUser();
                            qnUser.initWithBleUser(bleUser);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--未设置用户信息直接进行配网");
                        } else {
                            qnUser = qnUser2;
                            bleUser = qnUser2.toBleUser(qnUser2);
                            if (bleUser == null) {
                                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                                lastStatus = CheckStatus.ERROR_USER_GENDER;
                                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                                return;
                            }
                        }
                        this.currentDevice = qnBleDevice;
                        this.currentUser = qnUser;
                        if (this.connectionReceiver != null) {
                            this.connectionReceiver.setDevice(qnBleDevice);
                        }
                        if (this.dataReceiver != null) {
                            this.dataReceiver.setDevice(qnBleDevice);
                            this.dataReceiver.setUser(qnUser);
                        }
                        if (this.scaleReceiver != null) {
                            this.scaleReceiver.setDevice(qnBleDevice);
                            this.scaleReceiver.setUser(qnUser);
                        }
                        if (this.otaReceiver != null) {
                            this.otaReceiver.setDevice(qnBleDevice);
                        }


                        QNConfig config = SdkConfigManager.getInstance().getConfig();
                        int c = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
                        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                        scaleConfig.setScaleUnit(c);
                        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);


                        BleScale bleScale = new BleScale();
                        int b = AlgorithmUtils.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
                        if (b == -1) {
                            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
                            return;
                        }
                        if (b == 0 || b == 10) {
                            b = qnBleDevice.getDefaultAlgorithm();
                        }
                        if (qnUser.isSelfhoodValid()) {
                            b = qnUser.getSelfhood();
                        }
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);
                        bleScale.setAlgorithm(b);
                        bleScale.setMac(qnBleDevice.getMac());
                        bleScale.setModelId(qnBleDevice.getModeId());
                        bleScale.setResistanceDisrupt(true);
                        bleScale.setSupportBow(qnBleDevice.isSupportBow());
                        bleScale.setDelayScreenOff(qnUserScaleConfig.isDelayScreenOff());
                        bleScale.setReadSN(qnUserScaleConfig.isReadSN());
                        bleScale.setSupportWSPReadSN(qnBleDevice.isSupportReadSN());
                        if (oTAConfig != null) {
                            WspOTAInfo wspOTAInfo = new WspOTAInfo();
                            wspOTAInfo.setOTAData(oTAConfig.getOTAData());
                            wspOTAInfo.setOTAVer(oTAConfig.getOTAVer());
                            bleScale.setWspOTAInfo(wspOTAInfo);
                        }
                        bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--秤类型:" + qnBleDevice.getDeviceType());
                        bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
                        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), b));
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--使用算法:" + b + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
                        if (qnBleDevice.isSupportEightElectrodes()) {
                            bleScale.setSupportWSPEight(true);
                            bleUser.setAlgorithm(7);
                        }
                        // Slots 1 to 8 that no listed user holds are marked for deletion. Example:
                        // listed indexes 1 and 3 give deletions 2, 4, 5, 6, 7 and 8.
                        if (qnUserScaleConfig.getUserlist() != null) {
                            ArrayList arrayList = new ArrayList();
                            Iterator it = qnUserScaleConfig.getUserlist().iterator();
                            while (it.hasNext()) {
                                QNUser qnUser3 = (QNUser) it.next();
                                arrayList.add(Integer.valueOf(qnUser3.getIndex()));
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "当前已注册用户坑位" + qnUser3.getIndex());
                            }
                            // 未注册的坑位（1~8）全部加入删除列表
                            ArrayList arrayList2 = new ArrayList();
                            for (Integer num : Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8})) {
                                if (!arrayList.contains(num)) {
                                    arrayList2.add(num);
                                }
                            }
                            ArrayList arrayList3 = new ArrayList();
                            Iterator it2 = arrayList2.iterator();
                            while (it2.hasNext()) {
                                Integer num2 = (Integer) it2.next();
                                VisitUser visitUser = new VisitUser();
                                visitUser.setUserIndex(num2);
                                arrayList3.add(visitUser);
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "当前需删除的用户坑位" + num2);
                            }
                            WspUserDeleteConfig.getInstance().setDeleteUser(arrayList3);
                        }
                        // Runs after the user-list step, so when both are given, the explicit list
                        // is the last one passed to WspUserDeleteConfig.
                        if (!qnUserScaleConfig.getDeleteUsers().isEmpty()) {
                            ArrayList arrayList4 = new ArrayList();
                            Iterator it3 = qnUserScaleConfig.getDeleteUsers().iterator();
                            while (it3.hasNext()) {
                                Integer num3 = (Integer) it3.next();
                                VisitUser visitUser2 = new VisitUser();
                                visitUser2.setUserIndex(num3);
                                arrayList4.add(visitUser2);
                            }
                            WspUserDeleteConfig.getInstance().setDeleteUser(arrayList4);
                        }

                        if (qnUserScaleConfig.getCurUser() != null) {
                            if (qnUserScaleConfig.isVisitor()) {
                                bleUser.setVisitorMode(true);
                                bleUser.setNeedSyncUserInfo(true);
                            } else if (qnUserScaleConfig.isRegist()) {
                                bleUser.setUserIndex(-1);
                                // The same 1 to 9999 range as the WSP path, but reported as
                                // ERROR_USER_SECRET.
                                if (qnUserScaleConfig.getCurUser().getSecret() < 1 || qnUserScaleConfig.getCurUser().getSecret() > 9999) {
                                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--传入的用户secret错误：" + qnUserScaleConfig.getCurUser().getSecret());
                                    CheckStatus checkStatus = CheckStatus.ERROR_USER_SECRET;
                                    qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                    return;
                                }
                            } else if (!bleUser.isVisitorMode()) {
                                if (qnUserScaleConfig.getCurUser().getIndex() < 1 || qnUserScaleConfig.getCurUser().getIndex() > 8) {
                                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + qnUserScaleConfig.getCurUser().getIndex());
                                    CheckStatus checkStatus = CheckStatus.ERROR_USER_INDEX;
                                    qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                    return;
                                } else if (qnUserScaleConfig.isChange()) {
                                    bleUser.setNeedSyncUserInfo(true);
                                }
                            }
                        }
                        if (qnUserScaleConfig.getWifiConfig() != null) {
                            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getSsid())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-wifi 配置名称为null");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getServeUrl())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-dataUrl 为空");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (TextUtils.isEmpty(qnUserScaleConfig.getOtaUrl())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-otaUrl 为空");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (TextUtils.isEmpty(qnUserScaleConfig.getEncryption())) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-encryption 为空");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else if (qnUserScaleConfig.getEncryption().length() != 16) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                                return;
                            } else {
                                this.wifiInfo = new WSPWiFIInfo();
                                this.wifiInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
                                this.wifiInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
                                this.wifiInfo.setServerUrl(qnUserScaleConfig.getWifiConfig().getServeUrl());
                                this.wifiInfo.setWifiPassword(qnUserScaleConfig.getWifiConfig().getPwd());
                                this.wifiInfo.setWifiName(qnUserScaleConfig.getWifiConfig().getSsid());
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-设置的WiFi信息为：" + this.wifiInfo);
                                bleScale.setWspWiFIInfo(this.wifiInfo);
                            }
                        } else {
                            bleScale.setWspWiFIInfo(null);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-配网信息为空");
                        }
                        if (qnBleDevice.isVaScale()) {
                            VaCustomConfig vaCustomConfig = new VaCustomConfig();
                            vaCustomConfig.setCloseMeasureFat(qnUserScaleConfig.isCloseMeasureFat());
                            vaCustomConfig.setEffectDurable(qnUserScaleConfig.isLongTimeValid());
                            bleUser.setVaCustomConfig(vaCustomConfig);

                            // Any area other than the Asia code gets fat grade 2. Asia gets 1.
                            if (qnUserScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                                bleUser.setFatGrade(2);
                            } else {
                                bleUser.setFatGrade(1);
                            }


                            ScaleVAManagerService.getInstance(this.appContext).startConnect(this.appContext, bleScale, bleUser);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
                        } else {
                            bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                            ScaleWspBleService.start(this.appContext, bleScale, bleUser);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
                        }
                        // OK means the connection service was asked to start.
                        lastStatus = CheckStatus.OK;
                        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
                        return;
                    }
                    QNLogUtils.error("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }
    }


    /**
     * Requires sdkReady and a device. The MAC is then matched against kitchenDevice and
     * currentDevice in disconnectDeviceByMac.
     */
    public void disconnectDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--callback==null");
        } else if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (qnBleDevice == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--设置断开的设备为Null");
        } else {
            disconnectDeviceByMac(qnBleDevice.getMac(), qnResultCallback);
        }
    }


    /**
     * Same as the device form, but an empty MAC string is rejected as well as null.
     */
    public void disconnectDevice(@NonNull String str, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--callback==null");
        } else if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "disconnectDevice--还未初始化就调用了此方法");
        } else if (TextUtils.isEmpty(str)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "设置断开的设备mac为Null");
        } else {
            disconnectDeviceByMac(str, qnResultCallback);
        }
    }

    /**
     * Acts only on the receiver created by initSdk. The device given to it is currentDevice as of
     * now. A null listener is only logged, so the previous listener stays attached.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener qnBleConnectionChangeListener) {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
        } else if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleConnectionChangeListener--还未初始化就调用了此方法");
        } else if (qnBleConnectionChangeListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleConnectionChangeListener--listener==null");
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleConnectionChangeListener--设置连接状态监听");
            if (this.connectionReceiver != null) {
                this.connectionReceiver.setListener(qnBleConnectionChangeListener);
                this.connectionReceiver.setDevice(this.currentDevice);
            }
        }
    }

    /**
     * Unsupported or unauthorized states are reported straight to the listener instead of
     * attaching it. Null unregisters the system receiver from appContext. A non-null listener
     * uses the receiver created by initSdk, or creates and registers one when it is missing.
     */
    public void setBleStateListener(QNBleStateListener qnBleStateListener) {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
        } else if (!BleUtils.hasBlePermission(this.appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleStateListener--手机未打开蓝牙权限");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
        } else if (qnBleStateListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setBleStateListener--listener==null");
            if (this.bluetoothStateReceiver != null) {
                this.appContext.unregisterReceiver(this.bluetoothStateReceiver);
                this.bluetoothStateReceiver = null;
            }
        } else {
            // Covers the case where setBleStateListener(null) removed the receiver created during
            // initSdk.
            if (this.bluetoothStateReceiver == null) {
                this.bluetoothStateReceiver = new BluetoothStateReceiver();
                this.appContext.registerReceiver(this.bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            }
            this.bluetoothStateReceiver.setListener(qnBleStateListener);
        }
    }

    /**
     * Needs no sdkReady. A listener replaces both receivers at once, seeding them with the current
     * device and user. Null unregisters and clears both, after which the body-scale connect
     * methods fail with ERROR_MISS_DATA_LISTENER.
     */
    public void setDataListener(QNScaleDataListener qnScaleDataListener) {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setDataListener--手机设备不支持蓝牙BLE");
        } else if (qnScaleDataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setDataListener--listener==null");
            if (this.dataReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.dataReceiver);
                this.dataReceiver = null;
            }
            if (this.scaleReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.scaleReceiver);
                this.scaleReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "setDataListener--设置蓝牙数据监听");
            if (this.dataReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.dataReceiver);
            }
            if (this.scaleReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.scaleReceiver);
            }
            this.dataReceiver = new DataEventReceiver(this.currentDevice, this.currentUser, qnScaleDataListener);
            registerDataReceivers();

            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "setDataListener--设置秤事件监听");
            this.scaleReceiver = new ScaleEventReceiver(this.currentDevice, this.currentUser, qnScaleDataListener);
            registerScaleReceivers();
        }
    }

    /**
     * Null removes the kitchen receiver, and connectBleKitchenDevice then fails. A new listener
     * gets a fresh receiver for food-scale data, connection state and errors.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener qnBleKitchenDataListener) {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setKitchenDataListener--手机设备不支持蓝牙BLE");
        } else if (qnBleKitchenDataListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setKitchenDataListener--listener==null");
            if (this.kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.kitchenReceiver);
                this.kitchenReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "setKitchenDataListener--设置蓝牙数据监听");
            if (this.kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.kitchenReceiver);
            }
            this.kitchenReceiver = new KitchenEventReceiver(qnBleKitchenDataListener);
            IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.kitchenReceiver, intentFilter);
        }
    }

    /**
     * A new listener gets a fresh receiver for the OTA start, upgrade, progress, completion and
     * failure actions plus the generic BLE error. Null removes it.
     */
    public void setQNBleOTAListener(QNBleOTAListener qnBleOTAListener) {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
        } else if (qnBleOTAListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setQNBleOTAListener--listener==null");
            if (this.otaReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.otaReceiver);
                this.otaReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "setQNBleOTAListener--设置蓝牙数据监听");
            if (this.otaReceiver != null) {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.otaReceiver);
            }
            this.otaReceiver = new OTAEventReceiver(qnBleOTAListener);
            IntentFilter intentFilter = new IntentFilter("action_ota_start");
            intentFilter.addAction("action_ota_upgrading");
            intentFilter.addAction("action_ota_completed");
            intentFilter.addAction("action_ota_failed");
            intentFilter.addAction("action_ota_progress");
            intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.otaReceiver, intentFilter);
        }
    }

    /**
     * Never returns null. When the manager holds no config, the new instance returned is not
     * installed, so changes made to it do not reach the manager.
     */
    public QNConfig getConfig() {
        QNConfig config = SdkConfigManager.getInstance().getConfig();
        return config == null ? new QNConfig() : config;
    }

    /**
     * The public unit value is mapped to the internal unit by UnitConverter before WeightUtils
     * formats the weight.
     */
    public String convertWeightWithTargetUnit(double d, int i) {
        return WeightUtils.convertWeight(d, UnitConverter.toBleUnit(i));
    }

    /**
     * Each shorter overload fills defaults and calls the next longer one: athlete type 0, no shape
     * or goal, clothes weight 0, index 0, secret 0, and no indicate config. All checks happen in
     * the longest form.
     */
    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(str, i, str2, date, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, int i2, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(str, i, str2, date, i2, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(str, i, str2, date, 0, userShape, userGoal, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, int i2, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(str, i, str2, date, i2, userShape, userGoal, 0.0d, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, int i2, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double d, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(str, i, str2, date, i2, userShape, userGoal, d, 0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, int i2, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double d, int i3, int i4, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(str, i, str2, date, i2, userShape, userGoal, d, i3, i4, null, qnResultCallback);
    }

    /**
     * The checks run in order and the first failure returns null after the callback. A built user
     * triggers an OK callback without writing lastStatus. Gender must be exactly "male" or
     * "female" in lower case, and athlete type only 0 or 1.
     */
    public QNUser buildUser(@NonNull String str, int i, @NonNull String str2, @NonNull Date date, int i2, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double d, int i3, int i4, QNIndicateConfig qNIndicateConfig, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--callback==null");
            return null;
        } else if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (str2 == null || (!str2.equals("male") && !str2.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--设置gender异常;gender:" + str2);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (str == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (date == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (DateUtils.getAge(date) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(date));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (i2 == 0 || i2 == 1) {
            if (AlgorithmUtils.getAlgorithm(userShape, userGoal) == -1) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            } else if (d < 0.0d) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--clothesWeight小于0:" + d);
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            } else if (i3 < 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--index:" + i3);
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            } else if (i4 < 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--secret:" + i4);
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            } else {
                QNUser qnUser = new QNUser().build(str, i, str2, date, i2, userShape, userGoal, d, i3, i4, qNIndicateConfig);
                QNLogUtils.log("QNBleApi-qnsdkX-2.7.9", "构建用户:" + qnUser);
                CheckStatus checkStatus = CheckStatus.OK;
                qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return qnUser;
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * A successful build returns the device without calling the callback. Only failures are
     * reported through it.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int i, @NonNull byte[] bArr, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildDevice--callback==null");
            return null;
        } else if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (bluetoothDevice == null || bArr == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            QNBleDevice qnBleDevice = new QNBleDevice().initWithScan(bluetoothDevice, i, bArr);
            if (qnBleDevice == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildDevice--广播数据异常");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            return qnBleDevice;
        }
    }


    /**
     * No sdkReady or argument checks. The device is built only from the MAC and model id.
     */
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        return new QNBleDevice().initWithMacAndModel(mac, modelId);
    }

    /**
     * The callback is not checked for null. The raw advertisement bytes are parsed into a
     * ScanResult. Only QN scales with a valid scan result and type 120 or 121 produce a device,
     * and any other type gets ERROR_DEVICE_TYPE.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int i, @NonNull byte[] bArr, @NonNull QNResultCallback qnResultCallback) {
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        ScanRecord parseFromBytes = ScanRecord.parseFromBytes(bArr);
        ScanResult scanResult = new ScanResult(bluetoothDevice, parseFromBytes, i);
        int checkScaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanCheckUtils.isValidScanResult(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (checkScaleType == 121 || checkScaleType == 120) {
            QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
            qnBleBroadcastDevice.buildData(this.appContext, scanResult);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleBroadcastDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * Type 123 builds with false and type 101 builds with true. Every other valid QN scale type
     * gets ERROR_DEVICE_TYPE.
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int i, @NonNull byte[] bArr, @NonNull QNResultCallback qnResultCallback) {
        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord parseFromBytes = ScanRecord.parseFromBytes(bArr);
        ScanResult scanResult = new ScanResult(bluetoothDevice, parseFromBytes, i);
        int checkScaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanCheckUtils.isValidScanResult(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (checkScaleType == 123) {
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        } else if (checkScaleType == 101) {
            QNBleKitchenDevice qnBleKitchenDevice2 = new QNBleKitchenDevice();
            qnBleKitchenDevice2.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice2;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * No sdkReady check. Type 140 is rejected first, then anything but a type 100 device with
     * Wi-Fi support. The request runs on RegisterWiFiDeviceTask with appId, MAC and model id.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback qnResultCallback) {
        if (qnBleDevice.getDeviceType() == 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + checkStatus.getMsg());
        } else if (qnBleDevice.getDeviceType() != 100 || !qnBleDevice.isSupportWifi()) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "registerWiFiBleDevice--设备异常，非双模称：" + checkStatus.getMsg());
        } else if (this.wifiRegisteredMacs.size() <= 0 || !this.wifiRegisteredMacs.contains(qnBleDevice.getMac())) {
            try {
                new RegisterWiFiDeviceTask(this, qnResultCallback, this.wifiRegisteredMacs).execute(new String[]{this.appId, qnBleDevice.getMac(), qnBleDevice.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * For type 140, a config whose checkServerVail returns true is rejected with
     * ERROR_WIFI_PARAMS. The device must support Wi-Fi, and the password and SSID must pass their
     * checks. The config is then stored on the connection receiver, where connectDevice reads it
     * for type 140 devices.
     */
    public void connectDeviceSetWiFi(QNBleDevice qnBleDevice, QNUser qnUser, QNWiFiConfig qnWiFiConfig, QNResultCallback qnResultCallback) {
        if (qnBleDevice.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
        } else if (!qnBleDevice.isSupportWifi()) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDeviceSetWiFi--设备异常，非双模称：" + checkStatus.getMsg());
        } else if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectDeviceSetWiFi--参数错误：" + checkStatus.getMsg());
        } else if (this.connectionReceiver == null) {
            // A missing connection receiver means initSdk never got as far as registering
            // receivers, hence ERROR_NOT_INIT_SDK.
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            this.connectionReceiver.setWiFiConfig(qnWiFiConfig);
            connectDevice(qnBleDevice, qnUser, qnResultCallback);
        }
    }

    /**
     * Passing null still installs a wrapper, which then drops every log line. The listener reports
     * at most one saved file.
     */
    public void setLogListener(final QNLogListener qNLogListener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String str) {
                QNLogListener listener = qNLogListener;
                if (listener != null) {
                    listener.onLog(str);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    /**
     * Needs sdkReady, a device with a MAC, a user, a delegate and both data receivers. The
     * algorithm is chosen as in connectDevice. The category is 126 for type 160, 130 with Wi-Fi
     * support, and otherwise 100. No service is started and the connection receiver is not
     * updated; the returned handler carries the built scale and user.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice qnBleDevice, QNUser qnUser, QNBleProtocolDelegate qNBleProtocolDelegate, @NonNull QNResultCallback qnResultCallback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler---------------");
        if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        } else if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (qNBleProtocolDelegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (this.dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (this.scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            BleUser bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            this.currentDevice = qnBleDevice;
            this.currentUser = qnUser;
            if (this.dataReceiver != null) {
                this.dataReceiver.setDevice(qnBleDevice);
                this.dataReceiver.setUser(qnUser);
            }
            if (this.scaleReceiver != null) {
                this.scaleReceiver.setDevice(qnBleDevice);
                this.scaleReceiver.setUser(qnUser);
            }


            QNConfig config = SdkConfigManager.getInstance().getConfig();
            int c = UnitConverter.toBleUnit(config == null ? 0 : config.getUnit());
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(c);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

            BleScale bleScale = new BleScale();
            int b = AlgorithmUtils.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
            if (b == -1) {
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
                return null;
            }
            if (b == 0 || b == 10) {
                b = qnBleDevice.getDefaultAlgorithm();
            }
            if (qnUser.isSelfhoodValid()) {
                b = qnUser.getSelfhood();
            }
            bleScale.setAlgorithm(b);
            bleScale.setMac(qnBleDevice.getMac());
            if (qnBleDevice.getDeviceType() == 160) {
                bleScale.setScaleCategory(126);
            } else if (qnBleDevice.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
            bleScale.setModelId(qnBleDevice.getModeId());
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return new QNBleProtocolHandler(bleScale, bleUser, qnBleDevice, qNBleProtocolDelegate, this.appContext);
        }
    }

    /**
     * When the SDK is not ready, lastStatus is reported without being written, so the result is
     * whatever earlier call set it.
     */
    public void setNotificationInfo(@NonNull String str, @NonNull String str2, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setNotificationInfo--callback==null");
        } else if (!sdkReady) {
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "setNotificationInfo--" + lastStatus.getMsg());
        } else {
            this.notifTitle = str;
            this.notifContent = str2;
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * No sdkReady check, but the saved config must allow the calculation. The Asia area code
     * passes 8 as the first initWithAthlete argument and any other area passes 1, together with
     * the user's height, age, gender and athlete type.
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int i, double d, Date date) {
        if (!SdkFileConfig.isSupportPhysique()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "当前配置不支持体质推算");
            return null;
        }
        int i2 = 1;
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(d);
        bleScaleData.setMeasureTime(date);
        if (i == QNAreaType.AreaTypeAsia.getCode()) {
            i2 = 8;
        }
        bleScaleData.initWithAthlete(i2, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }


    /**
     * The packed string is unpacked into JSON whose model id, weight, time, heart rate and both
     * resistances must match the caller's values. mac and category are optional. A missing
     * required key throws JSONException and gives null, like any mismatch.
     */
    public QNScaleData generateScaleData(@NonNull QNUser qNUser, String str, double d, int i, int i2, int i3, String str2, Date date) {
        QNScaleStoreData qNScaleStoreData = new QNScaleStoreData();
        String dataJson = YLPacker.unpack(str2);

        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "hmac 不合法，无法进行解析");
            return null;
        }
        // Defaults used when the JSON has no mac or category key.
        String str3 = "";
        int i4 = 0;
        try {

            JSONObject jSONObject = new JSONObject(dataJson);
            String string = jSONObject.getString("model_id");
            Double valueOf = Double.valueOf(jSONObject.getDouble("weight"));
            Object obj = jSONObject.get("measure_time");
            int i5 = jSONObject.getInt("resistance_50");
            int i6 = jSONObject.getInt("resistance_500");
            int i7 = jSONObject.getInt("heart_rate");
            if (jSONObject.has("mac")) {
                str3 = jSONObject.getString("mac");
            }
            if (jSONObject.has("category")) {
                i4 = jSONObject.getInt("category");
            }
            // Example: a caller weight of 60.0 passes against 60.4 and fails against 60.6.
            if (Math.abs(valueOf.doubleValue() - d) > 0.5d) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "体重不一致,weight=" + d + ",hWeight=" + valueOf);
                return null;
            }
            // A string time in the JSON is compared against the date formatted as "yyyy-MM-dd
            // HH:mm:ss" in the default time zone. Any other type is compared against whole epoch
            // seconds, e.g. 90500 ms becomes "90". The parameter str2 is reused to hold that
            // string.
            if (obj instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                str2 = simpleDateFormat.format(date);
            } else {
                str2 = String.valueOf(date.getTime() / 1000);
            }
            if (!String.valueOf(obj).equalsIgnoreCase(str2)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "上传时间不一致,measureTime=" + str2 + ",hMeaureTime=" + obj);
                return null;
            } else if (TextUtils.isEmpty(string) || !string.equals(str)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + string + "modeId： " + str);
                return null;
            } else if (i7 != i3) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "心率不一致,heartRate=" + i3 + ",hHeartRate=" + i7);
                return null;
            } else if (((double) Math.abs(i - i5)) > 0.5d || ((double) Math.abs(i2 - i6)) > 0.5d) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "阻抗不一致,resistance=" + i + ",hResistance_50=" + i5);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "阻抗不一致,secResistance=" + i2 + ",hResistance_500=" + i6);
                return null;
            } else {
                QNBleDevice qNBleDevice = new QNBleDevice().initWithMacAndModel(str3, str);
                qNScaleStoreData.setUser(qNUser);
                qNScaleStoreData.setWeight(d);
                // BigDecimal rounding mode 4 is ROUND_HALF_UP. Example: i 500 and i2 450 give
                // 450*3 - 500*1.5 = 600 and 500*1.5 - 450 = 300. With i 501 and i2 450, 598.5
                // rounds to 599 and 301.5 rounds to 302.
                qNScaleStoreData.setResistance50(new BigDecimal(String.valueOf(((double) i2 * 3.0d) - (((double) i) * 1.5d))).setScale(0, 4).intValue());
                qNScaleStoreData.setResistance500(new BigDecimal(String.valueOf((((double) i) * 1.5d) - ((double) i2))).setScale(0, 4).intValue());


                qNScaleStoreData.setHeartRate(i3);
                qNScaleStoreData.setDeviceCategory(i4);
                qNScaleStoreData.setBleDevice(qNBleDevice);
                return qNScaleStoreData.generateScaleData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the enum's ordinal, so reordering QNBLEState changes the ints callers receive.
     * Support is checked before permission, and any exception while reading the adapter gives
     * Unknown.
     */
    @SuppressLint({"MissingPermission"})
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(this.appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(this.appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(this.appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception unused) {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * A failed environment check has already reported to the callback, which is why its branch is
     * empty. On success the kitchen device is tracked apart from currentDevice and connected
     * through ScaleFoodietManager with category 101.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice qNBleKitchenDevice, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectBleKitchenDevice--callback==null");
        } else if (!sdkReady) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectBleKitchenDevice");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectBleKitchenDevice--" + lastStatus.getMsg());
        } else if (qNBleKitchenDevice == null || TextUtils.isEmpty(qNBleKitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (this.kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (!checkBleEnvironment(qnResultCallback)) {
        } else {
            this.kitchenDevice = qNBleKitchenDevice;
            this.kitchenReceiver.setDevice(qNBleKitchenDevice);
            BleScale bleScale = new BleScale();
            bleScale.setMac(qNBleKitchenDevice.getMac());
            bleScale.setScaleCategory(101);
            ScaleFoodietManager.getInstance(this.appContext).startConnect(bleScale);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
        }
    }


    /**
     * Stored in KitchenConfigManager with no null or sdkReady check.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig qnBleKitchenConfig) {
        KitchenConfigManager.getInstance().setConfig(qnBleKitchenConfig);

    }


    /**
     * The result depends only on the boolean from ScaleWspBleService.reset, and false is reported
     * as ERROR_DEVICE_TYPE. lastStatus is not written.
     */
    public void restoreFactorySettingsCallback(QNResultCallback qnResultCallback) {
        if (ScaleWspBleService.reset(this.appContext)) {
            CheckStatus checkStatus = CheckStatus.OK;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        CheckStatus checkStatus2 = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
    }


    /**
     * Only the VA manager can switch, and any other outcome gives ERROR_DEVICE_TYPE. The algorithm
     * rules match connect, using the current device's default and eight-electrode setting. When
     * the lookup returns -1, the callback gets ERROR_USER_SHAPE_GOAL_TYPE.
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback qnResultCallback) {
        // Without a connected device there is no default algorithm to fall back on, so the call
        // ends at once.
        if (this.currentDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "switchUserScaleUser--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        int b = AlgorithmUtils.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (b == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (b == 0 || b == 10) {
            b = this.currentDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            b = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkFileConfig.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "switchUserScaleUser--秤类型:" + this.currentDevice.getDeviceType());
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), b));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.9", "switchUserScaleUser--使用算法:" + b + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        // Eight-electrode support overrides the converted algorithm with 7, as in the connect
        // methods.
        if (this.currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(this.appContext).switchUser(bleUser)) {
            CheckStatus checkStatus3 = CheckStatus.OK;
            qnResultCallback.onResult(checkStatus3.getCode(), checkStatus3.getMsg());
            return;
        }
        CheckStatus checkStatus4 = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(checkStatus4.getCode(), checkStatus4.getMsg());
    }


    /**
     * Routes by the QNBleDevice's own scale category, not the category given to the BleScale at
     * connect. 128 and 129 go to the VA manager, 131 to the WSP service and 132 to the new WSP
     * service. No device, any other category, or a false result gives ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> list, QNResultCallback qnResultCallback) {
        boolean z = false;
        QNBleDevice qnBleDevice = this.currentDevice;
        if (qnBleDevice != null) {
            switch (qnBleDevice.getScaleCategory()) {
                case 128:
                case 129:
                    z = ScaleVAManagerService.getInstance(this.appContext).deleteUser(list);
                    break;
                case 131:
                    z = ScaleWspBleService.deleteUser(this.appContext, list);
                    break;
                case 132:
                    z = ScaleNewWspService.deleteUser(this.appContext, list);
                    break;
                default:
                    break;
            }
        }
        if (z) {
            CheckStatus checkStatus = CheckStatus.OK;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        CheckStatus checkStatus2 = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
    }


    public void updateUserScaleIdentifyWeight(double d, QNResultCallback qnResultCallback) {
        // Needs a current user, and only a true result from the VA manager gives OK.
        if (this.currentUser == null || !ScaleVAManagerService.getInstance(this.appContext).identifyWeight(d)) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        CheckStatus checkStatus2 = CheckStatus.OK;
        qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
    }

    public void setFatMeasurementSwitch(boolean isCloseFat, boolean isEffectDurable, QNResultCallback qnResultCallback) {
        // Needs a current user and a current VA device, and only a true result from the VA manager
        // gives OK. Otherwise ERROR_DEVICE_TYPE is reported and lastStatus is not written.
        if (this.currentUser == null || this.currentDevice == null || !this.currentDevice.isVaScale() || !ScaleVAManagerService.getInstance(this.appContext).setFatMeasurementSwitch(isCloseFat, isEffectDurable)) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        CheckStatus checkStatus2 = CheckStatus.OK;
        qnResultCallback.onResult(checkStatus2.getCode(), checkStatus2.getMsg());
    }

    /**
     * Carries the init file path into loadInBackground, where the whole chain runs: reading,
     * decoding, the checks and any server fetch. Every result callback is therefore made from
     * inside that method.
     */
    private static class FileInitTask extends WeakAsyncTask<QNBleApi, String, Void> {
        public FileInitTask(QNBleApi binder) {
            super(binder);
        }

        @Override
        protected void onPrepare(QNBleApi binder) {

        }

        @Override
        protected Void loadInBackground(QNBleApi binder, String... params) {
            // An empty path or a missing callback is only logged, and the caller gets no result.
            if (TextUtils.isEmpty(params[0]) || binder.initCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            } else {
                binder.loadFirstDataFile(params[0], false, binder.initCallback);
                return null;
            }
        }

        @Override
        protected void onResultApi(QNBleApi binder, Void result) {
            // Runs after the background work, when every callback has already been made, and
            // clears the reference so the callback is not kept.
            binder.initCallback = null;
        }
    }
}
