/*
 * Provides the one public entry object through which an app checks its app id and package against
 * init data, scans for scales, starts a connection service for each kind of scale, and gets
 * measurement callbacks. Initialization runs initSdk → InitFileTask → initFromFile →
 * decodeFileData → verifyPackageName. It can detour through fetchFirstDataFromServer, which
 * reparses a cached server file through initFromFile. The static initialized flag and status value
 * are shared by all methods: scanning, connecting, disconnecting and most builders refuse to run
 * until verifyPackageName has set initialized, and many calls record their outcome in status.
 * Receivers registered with LocalBroadcastManager carry scan, connection and data events to the
 * listeners, so setDataListener must be called before connectDevice or connectWspDevice.
 */
package com.qn.device.out;

import sdk.support.core.config.ConfigManager;
import sdk.support.core.config.UnitConverter;
import sdk.support.core.receiver.BleConnectionReceiver;
import sdk.support.core.receiver.BluetoothStateReceiver;
import sdk.support.core.receiver.DeviceDiscoveryReceiver;
import sdk.support.core.util.AlgorithmMatcher;
import sdk.support.core.util.ApiAsyncTask;
import sdk.support.core.util.CoordinateUtils;
import sdk.support.core.util.DateUtils;
import sdk.support.core.util.FileDataParser;
import sdk.support.core.util.FileStore;
import sdk.support.core.util.PrefsCache;
import sdk.support.core.util.ScanResultFilter;
import sdk.support.core.util.SdkInfo;
import sdk.support.core.util.ServerRequester;
import sdk.support.core.util.WeightFormatter;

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
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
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
 * =============================================================================================<br/>
 * QNBleApi, 外部直接调用的对象
 * 主要功能：<br/>
 * 1、身份验证和初始化，使用前的准备 <br/>
 * 2、扫描、连接、断开连接等操作<br/>
 * 3、接收测量数据<br/>
 * 4、测量数据生成对应的上传数据<br/>
 * =============================================================================================<br/>
 *
 */
public class QNBleApi implements QNUnit {

    /**
     * Set true only by verifyPackageName after a passing check, and reset to false at the start of
     * every checkAppIdAndPackage run. Being static, it outlives any single call and is read by the
     * scan, connect, disconnect and build entry points.
     */
    static boolean initialized;
    /**
     * Last result shared by all methods. It starts as ERROR_NOT_INIT_SDK, and verifyPackageName
     * decides success by reading the value checkAppIdAndPackage stored here. setNotificationInfo
     * reports whatever value it holds when not initialized.
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Holds the lazily created instance. The lint annotation covers this static field, which holds
     * an object with a Context. ensureInstance builds the object on the first call and ignores the
     * context on later ones.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance = null;

        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Returns the one shared instance. The context passed on later calls is unused once the
     * instance exists, and only the application context is kept, so an Activity passed in is not
     * held by the instance.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());

        return InstanceHolder.instance;
    }

    /**
     * Ties the handler and the preference cache to the application context and installs a default
     * QNConfig in ConfigManager. getConfig and the connect paths read that config.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        mPrefsCache = PrefsCache.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    // ----基础变量------------------------------------------------------------------------------------------------------------------

    private ContextHandler handler;
    /**
     * Filled from the init file's comma-separated list by decodeFileData. checkAppIdAndPackage
     * lets every package through when this list is empty and otherwise needs an exact match with
     * the app's package name.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Scan identifier passed to BleScanService.startScan by startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Handler created with the looper of the thread that first calls getInstance. disconnectByMac
     * posts its delayed clear here, and DeviceDiscoveryReceiver is given this handler. It holds
     * the context only weakly, and handleMessage returns once that reference is gone.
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
     * Stores, under the app id as key, the time in milliseconds of the last successful server
     * fetch; fetchFirstDataFromServer reads and writes it.
     */
    private PrefsCache mPrefsCache;

    // 保存上下文
    private Context context;
    /**
     * Callback kept while InitFileTask runs. decodeInBackground does nothing when it is null, and
     * onFinish clears it.
     */
    private QNResultCallback resultCallback;
    /**
     * App id from the latest initSdk call. decodeFileData compares it with the file
     * case-insensitively, but checkAppIdAndPackage needs an exact match with SdkInfo.appId.
     * Example: "Abc" against "abc" passes the first test and fails the second.
     */
    private String appId;

    // ----蓝牙连接和断开------------------------------------------------------------------------------------------------------------------

    private BleConnectionReceiver connectionReceiver;
    /**
     * Gets system adapter state changes. It is registered through context, not
     * LocalBroadcastManager, so registerBroadcastReceivers and setBleStateListener also unregister
     * it through context.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * The data and event receivers are created together by setDataListener. Both must be non-null
     * before connectDevice, connectWspDevice or buildProtocolHandler go on.
     */
    private ScaleDataReceiver scaleDataReceiver;
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * Present only while a discovery listener is set. startBleDeviceDiscovery refuses to scan when
     * this or discoveryListener is null.
     */
    private DeviceDiscoveryReceiver discoveryReceiver;
    /**
     * Last Wi-Fi settings built by connectWspDevice and attached to the scale it starts.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Device recorded by connectDevice, connectWspDevice or buildProtocolHandler. disconnectByMac
     * checks macs against it, and stopBleDeviceDiscovery reads its type.
     */
    private QNBleDevice connectedDevice;
    private QNUser connectedUser;
    private QNBleDeviceDiscoveryListener discoveryListener;


    /**
     *
     * 注册蓝牙连接和广播接收者
     */
    private void registerBroadcastReceivers() {
        // On a repeat call the earlier registration is removed before registering again, so
        // repeated initSdk calls leave one registration per receiver. The first call only creates
        // the receivers.
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        } else {
            connectionReceiver = new BleConnectionReceiver();
        }
        if (bluetoothStateReceiver != null) {
            context.unregisterReceiver(bluetoothStateReceiver);
        } else {
            bluetoothStateReceiver = new BluetoothStateReceiver();
        }
        IntentFilter connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionIntentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connectionIntentFilter);

        IntentFilter stateIntentFilter = new IntentFilter();
        // The adapter state action is a system broadcast, so this receiver goes through
        // context.registerReceiver and not through the local manager used above.
        stateIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        //注册蓝牙状态广播
        context.registerReceiver(bluetoothStateReceiver, stateIntentFilter);
    }

    /**
     * 注册测量数据广播
     */
    private void registerScaleDataReceiver() {
        // Both the data and the event receivers also subscribe to the connection state action next
        // to their own actions. Called only from setDataListener, right after scaleDataReceiver
        // has been replaced.
        IntentFilter mDataIntentFilter = new IntentFilter();
        mDataIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        mDataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        mDataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        mDataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        mDataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");

        LocalBroadcastManager.getInstance(context).registerReceiver(scaleDataReceiver, mDataIntentFilter);
    }

    /**
     * 注册体脂秤事件广播
     */
    private void registerScaleEventReceiver() {
        // Called only from setDataListener after scaleEventReceiver is replaced. This receiver
        // gets the user registration, deletion, visit and sync actions and the WSP bow location
        // and serial actions.
        IntentFilter mEventIntentFilter = new IntentFilter();
        mEventIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        mEventIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, mEventIntentFilter);
    }

    // ----初始化文件解析------------------------------------------------------------------------------------------------------------------

    private void initFromFile(@NonNull String path, boolean encoded, QNResultCallback callback) {
        // Reached from InitFileTask with encoded false, and from fetchFirstDataFromServer with
        // encoded true for the cached server file. A path that FileStore rejects ends with
        // ERROR_FIRST_DATA_FILE_URI sent to the callback.
        if (!FileStore.isFileValid(context, path)) {
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "initSdk--初始化文件地址错误,firstDataFilePath:" + path);
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        String dataString = FileStore.readFile(context, path);
        // Newlines are removed before decoding, so contents split over several lines decode as one
        // string.
        dataString = dataString.replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "initSdk--初始化文件读取数据:" + dataString + "；isLocal：" + encoded);
        // 解析json
        if (null == dataString) {
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "initSdk--初始化文件地址错误");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (dataString.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "initSdk--初始化文件读取数据异常,数据为空");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        decodeFileData(dataString, encoded, callback);
    }

    /**
     * Decrypts and parses the data, chooses between the remote and local checks, and ends in
     * verifyPackageName, which reports the final result. A parse, app id or package failure
     * reports earlier and stops.
     */
    private void decodeFileData(String dataString, boolean encoded, QNResultCallback callback) {
        String decoded = EncryptUtils.decrypt(dataString);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-1.1.8", "decodeFileData：" + decoded);
        FileData fileData = FileDataParser.parse(decoded);

        // 初始化 Json 解析异常
        if (null == fileData) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "decodeFileData--解析出来的数据异常：" + decoded);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNLogUtils.companyLog("QNBleApi-qnsdkX-1.1.8", "decodeFileData--fileData：" + fileData);

        // Only encoded data, meaning the cached server file, can take the remote route. Example:
        // cached data with timestamp 5 while SdkInfo.updateTimeStamp is 7 gives isRemote true and
        // skips the app id and package checks below.
        boolean isRemote = false;
        // 本地保存的数据比文件数据新，或 appId 与文件不一致时，只做包名校验
        if (encoded && (SdkInfo.updateTimeStamp > fileData.getUpdateTimeStamp() || !SdkInfo.appId.equals(fileData.getAppId()))) {
            isRemote = true;
        }

        // The remote route works with the values SdkInfo and packageNames already hold; neither is
        // updated from this file.
        if (isRemote) {
            verifyPackageName(callback);
            return ;
        }

        // 初始化文件的APPID和appid对不上
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // This is a substring test on the raw list string; the exact per-entry test comes later in
        // checkAppIdAndPackage. Example: list "com.a.b,com.c" contains "com.a", so that package
        // passes here but fails there.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        SdkInfo.setFileData(fileData);
        // A serverType of 0 on data the caller supplied starts the online check. Reparsing the
        // cached server file passes encoded true, so it never starts another fetch.
        boolean isFirstInit = fileData.getServerType() == 0;
        boolean isOnlineCheck = isFirstInit && !encoded;

        // 包名处理
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are split on commas with no trimming, so an entry written as " com.c" keeps
            // its leading space and cannot equal a package name.
            String[] temps = fileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(temps));
        }

        if (isOnlineCheck) {
            /*------- 在线检查初始化信息合法性--------*/
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // verifyPackageName reports a result first and the server path can report again, so
            // the callback may be called twice on this route.
            verifyPackageName(callback);
            fetchFirstDataFromServer(appId, callback);
        } else {
            /*------- 离线检查初始化信息合法性--------*/
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs checkAppIdAndPackage, turns the resulting status into the initialized flag and reports
     * it. A null callback is allowed here, unlike in the public methods.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppIdAndPackage(appId);
        if (status.equals(CheckStatus.OK)) {
            // A scan config built from builder defaults is installed only after a passing check.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            initialized = true;
            if (null != callback) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "包名校验成功");
        } else {
            initialized = false;
            if (null != callback) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "包名校验失败：" + status.getMsg());
        }
    }

    /**
     * Asks the server for init data at most once per 30 minutes per app id. It saves the raw
     * response to the local file and reparses it through initFromFile with encoded true. On any
     * failure it falls back to the local file, or to verifyPackageName when no file was ever
     * saved.
     */
    private void fetchFirstDataFromServer(String appId, QNResultCallback callback) {
        // 30分钟内只请求一次服务器，其余情况直接解析本地文件
        if (System.currentTimeMillis() - mPrefsCache.getLong(appId, 0L) < 30 * 60 * 1000) {
            // Worked window: 30*60*1000 = 1,800,000 ms. A success 10 minutes ago gives a
            // difference of 600,000, which is below the limit, so the cached file is parsed and
            // the server is not called.
            initFromFile(FileStore.getLocalFilePath(context), true, callback);
            return;
        }
        try {
            // The decrypted text is only read for its code field; the raw response is what gets
            // written to disk, so the cached file is decrypted again when it is reparsed.
            String res = ServerRequester.requestFirstData(appId);
            String deString = EncryptUtils.decrypt(res);
            QNLogUtils.companyLog("QNBleApi-qnsdkX-1.1.8", "请求结果:", deString);
            JSONObject resObj = new JSONObject(deString);
            String errCode = resObj.getString("code");
            // Code 50000 ends with ERROR_INVALIDATE_APP_ID and touches neither cache nor
            // timestamp. Code 20001 is thrown into the catch block so the local-file fallback
            // applies. A missing code field throws JSONException and lands there too.
            if (errCode.equalsIgnoreCase("50000")) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (errCode.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // 记录本次请求成功的时间
            mPrefsCache.putLong(appId, System.currentTimeMillis());

            // 请求写入文件
            if (!FileStore.writeToLocal(context, res)) {
                // The timestamp is stored before the write, so a failed write still holds off
                // server calls for 30 minutes while the catch block falls back to any earlier
                // local file.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // 解析数据
            initFromFile(FileStore.getLocalFilePath(context), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "请求异常" + e.getLocalizedMessage());
            // With no local file ever saved, the result depends only on SdkInfo.appId and the
            // current packageNames list.
            if (!FileStore.hasLocalFile(context)) {
                QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                // 还没有本地初始化文件
                verifyPackageName(callback);
            } else {
                // 下载失败，或者写入到本地失败，重新解析一次本地文件
                initFromFile(FileStore.getLocalFilePath(context), true, callback);
            }
        }
    }

    /**
     * Sets status and clears initialized. It never sets initialized back to true;
     * verifyPackageName does that. A null appId fails with ERROR_INVALIDATE_APP_ID.
     */
    private void checkAppIdAndPackage(String appId) {
        initialized = false;
        String localAppId = SdkInfo.appId;
        if (null != appId && appId.equals(localAppId)) {
            // appid验证通过
            // 检查包名
            if (packageNames.isEmpty()) {
                // 包名为空，全部通过
                status = CheckStatus.OK;
            } else {
                String packageName = context.getPackageName();
                boolean isFind = false;
                // Exact, case-sensitive match. Example: package "com.x.app" passes with list
                // ["com.y", "com.x.app"] and fails with ["com.X.app"].
                for (String temp : packageNames) {
                    if (temp.equals(packageName)) {
                        status = CheckStatus.OK;
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    // 匹配不上包名
                    status = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }
    // ----初始化函数------------------------------------------------------------------------------------------------------------------

    /**
     * 发送增强广播
     */
    private void startAdvertise(QNConfig config) {
        // Advertising needs API 21 or later, so on older systems this method and stopAdvertise do
        // nothing. The start callbacks are empty, so the start result is not acted on here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Called from stopBleDeviceDiscovery when enhanced broadcast is on. It hands getInstance a new
     * callback object but only calls stop.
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
            }).stop(context);
        }
    }

    // ----通用方法------------------------------------------------------------------------------------------------------------------

    /**
     * 判断蓝牙的可用性
     **/
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        // Checks run in a fixed order, and the first failure reports its status through the
        // callback before returning false, so callers just return. Example: BLE supported but
        // adapter off gives ERROR_BLUETOOTH_CLOSED without looking at location permission.
        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "checkBle--没有开启蓝牙");
            return false;
        }

        QNConfig config = ConfigManager.getInstance().getConfig();
        // With no config, or with notCheckGPS false, location permission is required. A disabled
        // location service is only logged, and the method still returns true.
        if (config == null || !config.isNotCheckGPS()) {
            if (!BleUtils.hasLocationPermission(context)) {
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "checkBle--没有定位权限");
                return false;
            }

            if (!BleUtils.isLocationOpen(context)) {
                // 没有打开定位可能搜索不到设备
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }

        return true;
    }


    /**
     * Stops the service that matches the recorded device's type, then after 200 ms clears the
     * record and reports OK. Callers have already checked initialized and the null arguments.
     */
    private void disconnectByMac(String mac, final QNResultCallback callback) {
        // With no device recorded, the disconnect counts as done and OK is reported at once, with
        // no delay.
        if (connectedDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--还没有设置连接设备就调用断开连接");
            callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            return;
        }

        // Exact, case-sensitive comparison, so "aa:bb" does not match a recorded "AA:BB". A
        // mismatch stops no service.
        if (!mac.equals(connectedDevice.getMac())) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // The service to stop must match the one connectDevice started for this device. A non-120
        // device may still be a broadcast scale that ran ScaleBroadcastService, so a 140 or 160
        // broadcast scale stops it too and the default branch stops both services.
        if (connectedDevice.getDeviceType() == 120) {
            // 广播秤
            ScaleBroadcastService.stop(context);
        } else if (connectedDevice.getDeviceType() == 140) {
            // wsp双模体脂秤
            ScaleWspBleService.stop(context);
            if (connectedDevice.isBroadcastScale()) {
                ScaleBroadcastService.stop(context);
            }
        } else if (connectedDevice.getDeviceType() == 160) {
            HeightScaleBleService.stop(context);
            if (connectedDevice.isBroadcastScale()) {
                ScaleBroadcastService.stop(context);
            }
        } else {
            ScaleBleService.stop(context);
            ScaleBroadcastService.stop(context);
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice方法调用");

        // 延迟200ms后清除当前设备并回调
        final QNBleDevice disconnectedDevice = connectedDevice;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing only when the record is still the same object keeps a device that a
                // connect call recorded during the 200 ms wait.
                if (connectedDevice == disconnectedDevice) {
                    connectedDevice = null;
                }
                // status is set to OK when the delay ends, overwriting any value an intervening
                // call stored.
                callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            }
        }, 200);
    }

    //    ----接口方法------------------------------------------------------------------------------------------------------------------
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        // Checks arguments and BLE support, stores appId and the callback, starts InitFileTask on
        // the path, and registers receivers without waiting for the task. The result comes later
        // through the callback. A null callback returns silently.
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--callback为null");
            return;
        }

        if (null == appId) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--appId为null");
            callback.onResult((status = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), status.getMsg());
            return;
        }

        if (null == firstDataFilePath) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--firstDataFile为null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Must be stored before the task starts, because decodeFileData and verifyPackageName read
        // this field, not a parameter.
        this.appId = appId;
        try {
            resultCallback = callback;
            new InitFileTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            // An exception while creating or starting the task becomes ERROR_ILLEGAL_ARGUMENT, and
            // receivers are still registered afterwards.
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "读取文件数据异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }

        // 注册广播
        registerBroadcastReceivers();
    }


    /**
     * Connects ApiAsyncTask's Object-typed hooks to typed methods: runInBackground, onFinish and
     * onPrepare only cast and delegate. Only the path at index 0 of the parameters is used.
     */
    private static class InitFileTask extends ApiAsyncTask {

        public InitFileTask(QNBleApi api) {
            super(api);
        }

        protected void onPrepare(QNBleApi api) {

        }

        protected Void decodeInBackground(QNBleApi api, String... params) {
            // An empty path or a missing callback ends the run without reporting anything.
            if (TextUtils.isEmpty(params[0]) || api.resultCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }

            // encoded false marks the data as supplied by the caller, which is what allows the
            // online check in decodeFileData.
            api.initFromFile(params[0], false, api.resultCallback);
            return null;
        }

        /**
         * Drops the stored callback after the file work. The server path got the callback as a
         * parameter, so it does not depend on this field.
         */
        protected void onFinish(QNBleApi api, Void aVoid) {
            // 回调结果
            api.resultCallback = null;
        }

        @Override
        protected void onFinish(Object target, Object result) {
            onFinish((QNBleApi) target, (Void) result);
        }

        @Override
        protected Object runInBackground(Object target, Object[] params) {
            return decodeInBackground((QNBleApi) target, (String[]) params);
        }

        @Override
        protected void onPrepare(Object target) {
            onPrepare((QNBleApi) target);
        }
    }

    /**
     * Same flow as the path overload, except that the URI is turned into a File first. A URI that
     * File does not accept, such as a content: URI, throws and is reported as
     * ERROR_ILLEGAL_ARGUMENT.
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback callback) {
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--callback为null");
            return;
        }

        if (null == appId) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--appId为null");
            callback.onResult((status = CheckStatus.ERROR_INVALIDATE_APP_ID).getCode(), status.getMsg());
            return;
        }

        if (null == firstDataFileUri) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--uri为null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            File file = new File(firstDataFileUri);
            String path = file.getAbsolutePath();
            resultCallback = callback;

            new InitFileTask(this).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "uri异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }


        // 注册广播
        registerBroadcastReceivers();
    }

    /**
     * Parses init text passed in directly, on the calling thread, and never goes online. Unlike
     * the other overloads, it checks the app id and package itself and then calls
     * verifyPackageName.
     */
    public void initSdk(String appId, String fileData, boolean encrypted, QNResultCallback callback) {
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--callback为null");
            return;
        }

        if (null == appId) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(fileData)) {
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "initSdk--fileContent为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            callback.onResult((status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        resultCallback = callback;
        // Newlines are removed and the text trimmed before decryption, as initFromFile does for
        // file contents.
        String dataString = EncryptUtils.decrypt(fileData.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "decodeFileData：" + dataString);
        FileData mFileData = FileDataParser.parse(dataString);
        if (null == mFileData) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "decodeFileData--解析出来的数据异常：" + dataString);
            callback.onResult((status = CheckStatus.ERROR_INIT_FILE).getCode(), status.getMsg());
            return;
        }
        // 初始化文件的APPID和appid对不上
        if (!appId.equalsIgnoreCase(mFileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "decodeFileData--APPID异常：" + mFileData.getAppId());
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Same substring test on the raw list string as in decodeFileData.
        if (!TextUtils.isEmpty(mFileData.getPackageNameArray()) && !mFileData.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "decodeFileData--包名异常：");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        SdkInfo.setFileData(mFileData);
        // packageNames is not refilled on this path. The exact check therefore uses the list left
        // by an earlier file-based init, or an empty list, which lets any package pass.
        verifyPackageName(callback);
        // 注册广播
        registerBroadcastReceivers();
    }


    /**
     * 启动蓝牙扫描
     *
     * @param callback 结果
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Checks run in order: callback, initialized, discovery listener, then
        // checkBleEnvironment, and each failure reports its own status. On success the scan is
        // only requested; devices found arrive through the discovery receiver.
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        boolean isNotCheckGPS = false;

        // Enhanced broadcast starts before the scan whenever the config asks for it. With no
        // config the scan runs with GPS checks and no advertising.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isNotCheckGPS = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                // 启动增强广播
                startAdvertise(config);
            }
        }

        // The three-argument startScan is used only when GPS checks are off, passing true;
        // otherwise the two-argument form is called.
        if (isNotCheckGPS) {
            BleScanService.startScan(context, SCAN_ID, isNotCheckGPS);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "startBleDeviceDiscovery--开始蓝牙扫描");
        callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
    }

    /**
     * 设置蓝牙扫描监听器，在启动扫描函数之前调用
     *
     * @param listener 扫描监听器
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Null stops the scan, unregisters the receiver and drops it. discoveryListener keeps its
        // old value, but startBleDeviceDiscovery still refuses because the receiver is now null.
        if (null == listener) {
            if (discoveryReceiver != null) {
                // 有注册的需要注销掉
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // Replacing a listener unregisters the old receiver without stopping its scan, then builds
        // a new receiver with the handler and the application context.
        if (discoveryReceiver != null) {
            // 有注册的需要注销掉，防止覆盖
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        discoveryReceiver = new DeviceDiscoveryReceiver(listener, handler, context);

        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("action_device_appear");
        scanFilter.addAction("action_start_scan");
        scanFilter.addAction("action_stop_scan");
        scanFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, scanFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 停止扫描
     *
     * @param callback 结果
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Advertising is stopped first, whichever branch is taken below. The callback may be null
        // here, in which case the outcome is only logged.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            if (config.isEnhanceBleBroadcast()) {
                // 停止增强广播
                stopAdvertise();
            }
        }

        // 已设置连接设备时
        if (null != connectedDevice) {
            // While a device of type 124, 121, 120 or 123 is recorded, the scan is not stopped
            // here; only onStopScan and a result are given. Other types stop the scan below.
            if (null != discoveryListener &&
                    (connectedDevice.getDeviceType() == 124
                            || connectedDevice.getDeviceType() == 121
                            || connectedDevice.getDeviceType() == 120
                            || connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (null != callback) {
                    callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
                }
                return;
            }
        }

        // With no receiver set, nothing is stopped but OK is still reported.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
        }
    }


    /**
     * Checks the input, resolves a user, gives device and user to all receivers, writes the unit
     * into ScaleConfigManager, chooses an algorithm and a scale category, then starts the service
     * for the device kind. OK is reported once a branch is chosen; connection progress arrives
     * later through the receivers.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--callback==null");
            return;
        }

        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--" + status.getMsg());
            return;
        }

        if (null == device || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--device==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return;
        }

        if (qnUser == null) {
            // 构建默认用户数据
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--qnUser==null,构建默认user");
            // The default user has id "123456789", height 170, gender male and a birthday 30 years
            // before now, with no shape, goal, clothes weight, index, secret or indicator config.
            QNUser user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = user.build("123456789",
                    170,
                    "male",
                    calendar.getTime(),
                    0,
                    UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE,
                    0, 0, 0,null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "构建用户:" + qnUser);
        }

        // 数据接收者为null
        if (null == scaleDataReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (null == scaleEventReceiver) {
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "connectDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) {
            return;
        }

        // toBleUser returning null is taken as a bad gender and reported as ERROR_USER_GENDER.
        BleUser user = qnUser.toBleUser(qnUser);

        if (user == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // 重构数据
        connectedDevice = device;
        // Device and user are recorded before the algorithm match. After an
        // ERROR_USER_SHAPE_GOAL_TYPE result they stay recorded, and disconnectDevice acts on this
        // device.
        connectedUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(connectedDevice);
            scaleDataReceiver.setUser(connectedUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(connectedDevice);
            scaleEventReceiver.setUser(connectedUser);
        }

        QNConfig config = ConfigManager.getInstance().getConfig();

        // With no config the unit passed to the converter is 0.
        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();

        bleScaleConfig.setScaleUnit(unit);

        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();

        int algNum;
        // matchAlgorithm returns -1 for a shape and goal pair it cannot match. Results 0 and 10
        // are replaced by the device's default. Example: a result of 10 with a device default of 3
        // uses 3, and a result of 4 is kept.
        if ((algNum = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal())) != -1) {
            if (algNum == 0 || algNum == 10) {
                algNum = device.getDefaultAlgorithm();
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--使用算法:" + algNum);
            scale.setAlgorithm(algNum);
            scale.setMac(device.getMac());
            scale.setModelId(device.getModeId());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--秤类型:" + device.getDeviceType());
            // A type 120 device gets category 121 for its broadcast subtype and 120 otherwise. Any
            // other broadcast scale gets 124, Wi-Fi scales 130 and the rest 100. The 140 branch
            // below overwrites the value with 131.
            if (device.getDeviceType() == 120) {
                if (device.isBroadcastSubtype()) {
                    scale.setScaleCategory(121);
                } else {
                    scale.setScaleCategory(120);
                }
            } else if (device.isBroadcastScale()) {
                scale.setScaleCategory(124);
            } else if (device.isSupportWifi()) {
                scale.setScaleCategory(130);
            } else {
                scale.setScaleCategory(100);
            }

            // The broadcast test comes before the 140 test. A type 140 device that is also a
            // broadcast scale therefore starts ScaleBroadcastService with category 124, and
            // disconnectByMac's 140 branch stops that service as well.
            if (device.getDeviceType() == 120 || device.isBroadcastScale()) {
                // 是广播秤
                boolean isNotCheckGPS = false;
                config = ConfigManager.getInstance().getConfig();
                if (config != null) {
                    isNotCheckGPS = config.isNotCheckGPS();
                    // 启动增强广播
                    if (config.isEnhanceBleBroadcast()) {
                        startAdvertise(config);
                    }
                    // Duration is set to 0 on the shared config object, so the change stays for
                    // every later caller that reads the config.
                    config.setDuration(0);
                }
                ScaleBroadcastService.start(context, scale, user, isNotCheckGPS);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--开启蓝牙广播秤连接服务");
            } else if (device.getDeviceType() == 140) {
                // wsp双模体脂秤
                scale.setScaleCategory(131);
                // In this branch the WSP user always runs in visitor mode with user sync on;
                // register and change modes are set only through connectWspDevice.
                scale.setResistanceDisrupt(true);
                user.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(user.getAthleteType(), algNum));// 转化为wsp算法
                user.setNeedSyncUserInfo(true);
                user.setVisitorMode(true);
                ScaleWspBleService.start(context, scale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isBlockedScaleType()) {
                // 该类型的秤在此版本中不再连接
                try {
                    // A blocked scale type starts no service, yet the flow still reaches the OK
                    // result below.
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                } catch (Exception e) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--乐福秤连接服务不存在");
                }
            } else if (device.getDeviceType() == 160) {
                // 身高一体机
                HeightScaleBleService.start(context, scale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--开启身高一体机连接服务");
            } else {
                // 普通秤
                ScaleBleService.start(context, scale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--开启蓝牙体脂秤连接服务");
            }

            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--蓝牙连接服务开启成功,开始连接");
        } else {
            // Reached when matchAlgorithm returns -1; no service is started.
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDevice--匹配算法失败:" + status.getMsg());
        }
    }

    /**
     * Connects only type 140 devices. It checks the config's mode flags, builds or converts the
     * user, checks coordinates for bow scales, fills the BleScale and the optional Wi-Fi settings,
     * then starts ScaleWspBleService.
     */
    public void connectWspDevice(QNBleDevice device, final QNWspConfig config, QNResultCallback callback) {
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--callback==null");
            return;
        }

        if (!initialized) {
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (null == device || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--device==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return;
        }

        if (null == config) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "QNWspConfig--config==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return;
        }

        // A type mismatch reports ERROR_DEVICE_TYPE without storing it in status.
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 非访客模式下，修改和注册不能同时为true
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            // Example: visitor true with change and register both true passes this test, and the
            // visitor branch below takes precedence.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        // 数据接收者为null
        if (null == scaleDataReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--mDataEventReceiver==null");
            callback.onResult((status = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), status.getMsg());
            return;
        }

        if (null == scaleEventReceiver) {
            QNLogUtils.error("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--mScaleEventReceiver==null");
            callback.onResult((status = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), status.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) {
            return;
        }

        // qnUser和bleUser
        QNUser qnUser = null;
        BleUser bleUser = null;

        // With no current user only network setup happens. The BleUser has index and key -1, today
        // as birthday, and visitor and sync off, and it is mirrored into a QNUser for the
        // receivers.
        if (config.getCurUser() == null) {
            // 只进行配网时使用的默认用户
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);// 默认访客模式为false
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            // 构建QNUser
            qnUser = new QNUser();
            qnUser.initFromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            qnUser = config.getCurUser();
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                callback.onResult((status = CheckStatus.ERROR_USER_GENDER).getCode(), status.getMsg());
                return;
            }
        }

        // 检查经纬度设置
        if (device.isSupportBow()) {
            // Coordinates matter only for bow scales. If either value is empty, the connect goes
            // on with whatever the config holds. When both are set, each must pass
            // isValidCoordinate and is replaced by its formatted form; otherwise the call fails
            // with ERROR_ILLEGAL_ARGUMENT.
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (CoordinateUtils.isValidCoordinate(longitude) && CoordinateUtils.isValidCoordinate(latitude)) {
                    config.setLongitude(CoordinateUtils.formatCoordinate(longitude));
                    config.setLatitude(CoordinateUtils.formatCoordinate(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
                    return;
                }
            }
        }

        // 重构数据
        connectedDevice = device;
        // As in connectDevice, device and user are recorded before the later checks, and the
        // connection receiver gets the device too.
        connectedUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(connectedDevice);
            scaleDataReceiver.setUser(connectedUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(connectedDevice);
            scaleEventReceiver.setUser(connectedUser);
        }

        QNConfig mConfig = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(mConfig == null ? 0 : mConfig.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale scale = new BleScale();

        int algNum;
        if ((algNum = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal())) != -1) {
            if (algNum == 0 || algNum == 10) {
                algNum = device.getDefaultAlgorithm();
            }
            scale.setAlgorithm(algNum);
            scale.setMac(device.getMac());
            scale.setModelId(device.getModeId());
            // Bow, coordinates, serial reading, delayed screen-off and eight-electrode support are
            // copied into the BleScale from the config and the device.
            scale.setResistanceDisrupt(true);
            scale.setSupportBow(device.isSupportBow());
            scale.setLongitude(config.getLongitude());
            scale.setLatitude(config.getLatitude());
            scale.setReadSN(config.isReadSN());
            scale.setDelayScreenOff(config.isDelayScreenOff());// 是否进行延时息屏动作
            scale.setSupportWSPEight(device.isSupportEightElectrodes());// 是否支持八电极

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--秤类型:" + device.getDeviceType());

            // The category is always 131 on this path, and the algorithm is converted to its WSP
            // form using the athlete type.
            scale.setScaleCategory(131);
            bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algNum));// 转化为wsp算法

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--使用算法:" + algNum + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

            // 进行删除已有用户
            if (!config.getDeleteUsers().isEmpty()) {
                // Each index becomes a VisitUser that holds only that index. With an empty list,
                // WspUserDeleteConfig is left as it is.
                List<VisitUser> deleteVis = new ArrayList<>();
                for (Integer index : config.getDeleteUsers()) {
                    VisitUser deleteUser = new VisitUser();
                    deleteUser.setUserIndex(index);
                    deleteVis.add(deleteUser);
                }
                WspUserDeleteConfig.getInstance().setDeleteUser(deleteVis);
            }

            if (config.getCurUser() != null) {
                // Runs only when a current user is set. The order is visitor first, then register,
                // then the index check for a known user. Register resets the index to -1 and needs
                // a secret from 1 to 9999. A known user needs an index from 1 to 8; for example, 9
                // gives ERROR_WSP_USER_INDEX. These errors do not update status.
                if (config.isVisitor()) {
                    // 设置模式
                    bleUser.setVisitorMode(true);
                    bleUser.setNeedSyncUserInfo(true);
                } else if (config.isRegist()) {
                    bleUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        callback.onResult((CheckStatus.ERROR_WSP_USER_SECRET.getCode()), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                        return;
                    }
                } else if (!bleUser.isVisitorMode()){
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        //  获取用户index异常
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        callback.onResult((CheckStatus.ERROR_WSP_USER_INDEX.getCode()), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }

                    // 只有在非访客非注册模式下才会进来
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }

            // 进行配网
            if (config.getWifiConfig() != null) {
                // Wi-Fi setup needs an ssid, a data url, an ota url and an encryption key of
                // exactly 16 characters; the password is not checked. Example: a 15-character key
                // gives ERROR_ILLEGAL_ARGUMENT.
                if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-wifi 配置名称为null");
                    // WiFi名称不能为空
                    callback.onResult((CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return;
                }

                if (TextUtils.isEmpty(config.getDataUrl())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-dataUrl 为空");
                    // 为空
                    callback.onResult((CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return;
                }

                if (TextUtils.isEmpty(config.getOtaUrl())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-otaUrl 为空");
                    // 为空
                    callback.onResult((CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return;
                }

                if (TextUtils.isEmpty(config.getEncryption())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-encryption 为空");
                    // 为空
                    callback.onResult((CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return;
                }

                if (config.getEncryption().length() != 16) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                    // 密匙长度错误
                    callback.onResult((CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return;
                }

                // The info is kept in the wifiInfo field as well as attached to the scale.
                WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                this.wifiInfo = wifiInfo;
                wifiInfo.setEncryptionKey(config.getEncryption());
                wifiInfo.setFotaUrl(config.getOtaUrl());
                wifiInfo.setServerUrl(config.getDataUrl());
                wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
                wifiInfo.setWifiName(config.getWifiConfig().getSsid());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
                scale.setWspWiFIInfo(this.wifiInfo);
            } else {
                // Without a Wi-Fi config, the scale's Wi-Fi info is set to null explicitly.
                scale.setWspWiFIInfo(null);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice-配网信息为空");
            }

            // 开启服务
            ScaleWspBleService.start(context, scale, bleUser);
            callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
        } else {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectWspDevice--匹配算法失败:" + status.getMsg());
        }
    }

    /**
     * 断开连接
     *
     * @param callback 结果
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {

        // Checks the callback, initialized and the device, then hands the device's mac to
        // disconnectByMac.
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--callback==null");
            return;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--未初始化就调用了此方法");
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            return;
        }

        if (device == null) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--设置断开的设备为Null");
            return;
        }

        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 断开连接
     *
     * @param mac      断开的设备
     * @param callback 结果
     */
    public void disconnectDevice(@NonNull String mac, @NonNull final QNResultCallback callback) {
        if (null == callback) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--callback==null");
            return;
        }

        if (!initialized) {
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        // An empty mac is rejected here, so disconnectByMac always gets a non-empty string from
        // this overload.
        if (TextUtils.isEmpty(mac)) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "设置断开的设备mac为Null");
            return;
        }

        disconnectByMac(mac, callback);
    }

    /**
     * 设置蓝牙连接监听器（结果回调）
     *
     * @param listener 连接结果回调的监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {

        // connectionReceiver exists only after initSdk, so initialized is checked. A null listener
        // is ignored rather than clearing the current one.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (null == listener) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setConnectionChangeListener(listener);
            // The receiver also gets the recorded device, which is null before any connect.
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * 设置系统蓝牙监听器（结果回调）
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported BLE and a missing permission are reported to a non-null listener at once,
        // and no receiver is registered.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (null != listener) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleStateListener--手机未打开蓝牙权限");
            if (null != listener) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        if (null == listener) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // The system receiver is dropped. Setting a listener again registers a new one.
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }

        // The receiver is registered only when missing, so another non-null listener just replaces
        // the one held by the existing receiver.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter stateIntentFilter = new IntentFilter();
            stateIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(bluetoothStateReceiver, stateIntentFilter);
        }
        bluetoothStateReceiver.setStateListener(listener);
    }

    /**
     * 设置秤数据监听器（数据回调）
     */
    public void setDataListener(QNScaleDataListener listener) {
        // There is no initialized check, so the listener can be set before initSdk, ahead of any
        // connect. Null unregisters and drops both receivers; later connects then fail with
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (null == listener) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setDataListener--listener==null");
            if (scaleDataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleDataReceiver);
                scaleDataReceiver = null;
            }
            if (scaleEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "setDataListener--设置蓝牙数据监听");
        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleDataReceiver);
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
        }
        // New receivers start with the device and user recorded now. The connect calls update them
        // later through setDevice and setUser.
        scaleDataReceiver = new ScaleDataReceiver(connectedDevice, connectedUser, listener);
        registerScaleDataReceiver();

        QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(connectedDevice, connectedUser, listener);
        registerScaleEventReceiver();
    }


    /**
     * 获取当前的设备配置
     *
     * @return 当前的配置
     */
    public QNConfig getConfig() {
        // 获取当前配置
        QNConfig config = ConfigManager.getInstance().getConfig();
        // The new QNConfig returned when none is stored is not handed to ConfigManager here.
        if (null == config) {
            return new QNConfig();
        }

        return config;
    }

    /**
     * 转化体重单位
     *
     * @param kgValue  体重，单位kg
     * @param qnTarget 目标的单位
     * @return 体重字符串
     */
    public String convertWeightWithTargetUnit(double kgValue, int qnTarget) {
        // The input is always read as kilograms. qnTarget is a QNUnit value, converted to the
        // scale's unit code before WeightFormatter builds the string.
        int unit = UnitConverter.toScaleUnit(qnTarget);

        return WeightFormatter.format(kgValue, unit);
    }

    /**
     * 构建用户，没有用户模式、没有身材、没有目标、没有衣服重量
     *
     * @param userId   用户id
     * @param height   身高 (单位:cm)
     * @param gender   性别("male","female")
     * @param birthDay 生日
     * @param callback 结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // The shorter overloads fill missing arguments with athlete type 0, SHAPE_NONE, GOAL_NONE
        // and zeros for clothes weight, index and secret, and all end in the full version.
        return this.buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 构建用户，没有身材、没有目标、没有衣服重量
     *
     * @param userId      用户id
     * @param height      身高 (单位:cm)
     * @param gender      性别("male","female")
     * @param birthDay    生日
     * @param athleteType 用户模式 (0 或 1)
     * @param callback    结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 构建用户，没有用户模式
     *
     * @param userId    用户id
     * @param height    身高 (单位:cm)
     * @param gender    性别("male","female")
     * @param birthDay  生日
     * @param userShape 用户身材
     * @param userGoal  用户目标
     * @param callback  结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0, 0, 0, callback);
    }


    /**
     * 构建用户
     *
     * @param userId      用户id
     * @param height      身高 (单位:cm)
     * @param gender      性别("male","female")
     * @param birthDay    生日
     * @param athleteType 用户模式 (0 或 1)
     * @param userShape   用户身材
     * @param userGoal    用户目标
     * @param callback    结果回调
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0, 0, 0, callback);
    }


    /**
     * 构建用户
     *
     * @param userId      用户id
     * @param height      身高 (单位:cm)
     * @param gender      性别("male","female")
     * @param birthDay    生日
     * @param athleteType 用户模式 (0 或 1)
     * @param userShape   用户身材
     * @param userGoal    用户目标
     * @param extra       衣服重量，不能小于0
     * @param callback    结果回调
     */
    public QNUser buildUser(@NonNull String userId,  int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double extra, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, extra, 0, 0, callback);
    }

    /**
     * 构建用户
     *
     * @param index       用于wsp设备的用户序号
     * @param secret      用于wsp设备的用户密钥
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double extra, int index, int secret, @NonNull QNResultCallback callback) {
        // Passes a null indicator config to the full version.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, extra, index, secret, null, callback);
    }

    /**
     * 构建用户
     *
     * @param index          用于wsp设备的用户序号
     * @param secret         用于wsp设备的用户密钥
     * @param indicateConfig 指标配置，可为null
     * @return 构建的用户，参数异常时为null
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double extra, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Checks run in order and stop at the first failure; each failure reports a status and
        // returns null. Example: gender "Male" fails the exact test with ERROR_USER_GENDER before
        // userId is looked at.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--callback==null");
            return null;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--还未初始化SDK就调用了此方法");
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            return null;
        }

        if (null == userShape) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--userShape==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        if (null == userGoal) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--userGoal==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        // 性别不合法
        if (null == gender || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--设置gender异常;gender:" + gender);
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // 对于数据的合法检查
        if (null == userId) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--userId==null");
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (null == birthDay) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--birthDay==null");
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // A negative age from DateUtils.getAge is rejected with the same status as a missing
        // birthday.
        if (DateUtils.getAge(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDay));
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--模式设置参数异常");
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // The connect paths run the same matchAlgorithm test; here it rejects the pair before a
        // user is built.
        if (AlgorithmMatcher.matchAlgorithm(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--算法匹配失败:" + "userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (extra < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--clothesWeight小于0:" + extra);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Index and secret only need to be non-negative here. connectWspDevice later applies the
        // tighter ranges 1 to 8 and 1 to 9999.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--index:" + index);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildUser--secret:" + secret);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNUser user = new QNUser();
        user = user.build(userId, height, gender, birthDay, athleteType, userShape, userGoal, extra, index, secret,indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-1.1.8", "构建用户:" + user);

        // Success reports OK without updating status.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return user;
    }

    /**
     * 构建QNBleDevice
     *
     * @param device    蓝牙对象
     * @param rssi      广播强度
     * @param broadcast 广播内容
     * @param callback  结果
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] broadcast, @NonNull QNResultCallback callback) {
        // On success the callback is not called; only failures are reported. A null result from
        // buildFromScan is reported as ERROR_ILLEGAL_ARGUMENT.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildDevice--callback==null");
            return null;
        }
        if (!initialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildDevice--还未初始化就调用了此方法");
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            return null;
        }

        if (null == device || null == broadcast) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildDevice--参数为null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        QNBleDevice device1 = new QNBleDevice();
        device1 = device1.buildFromScan(device, rssi, broadcast);
        if (device1 == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildDevice--广播数据异常");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        } else {
            return device1;
        }
    }


    /**
     * 构建对象 flutter插件使用
     *
     * @param modeId 设备类型
     * @param mac    蓝牙地址
     * @return QNBleDevice 对象
     */
    public QNBleDevice buildFlutterDevice(String modeId, String mac) {
        // Runs no checks: no initialized flag, no callback, and the result of buildFromModel is
        // returned as it comes.
        QNBleDevice device = new QNBleDevice();
        device = device.buildFromModel(modeId, mac);
        return device;
    }

    /**
     * 构建QNBleBroadcastDevice
     *
     * @param device    蓝牙对象
     * @param rssi      广播强度
     * @param broadcast 广播内容
     * @param callback  结果
     * @return 返回发现的广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] broadcast, @NonNull QNResultCallback callback) {
        if (!initialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildDevice--还未初始化就调用了此方法");
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            return null;
        }

        // The raw advertisement bytes are parsed into a ScanRecord and wrapped with the device and
        // rssi, so ScaleBleUtils and ScanResultFilter can test them.
        ScanRecord record = ScanRecord.parseFromBytes(broadcast);
        ScanResult result = new ScanResult(device, record, rssi);

        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!(ScaleBleUtils.isQNScale(result) && ScanResultFilter.isValidScanResult(result))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildBroadcastDevice--参数异常");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        // Only types 120 and 121 give a broadcast device; any other valid scale gets
        // ERROR_DEVICE_TYPE.
        if (scaleType == 120 || scaleType == 121) {
            QNBleBroadcastDevice mDevice = new QNBleBroadcastDevice();
            mDevice.buildData(context, result);
            callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            return mDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildBroadcastDevice--不是广播秤");
            callback.onResult((status = CheckStatus.ERROR_DEVICE_TYPE).getCode(), status.getMsg());
            return null;
        }
    }

    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] broadcast, @NonNull QNResultCallback callback) {
        if (!initialized) {
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(broadcast);
        ScanResult result = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!(ScaleBleUtils.isQNScale(result) && ScanResultFilter.isValidScanResult(result))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildKitchenDevice--参数异常");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        // Only type 123 gives a kitchen device; any other valid scale gets ERROR_DEVICE_TYPE.
        if (scaleType == 123) {
            QNBleKitchenDevice mDevice = new QNBleKitchenDevice();
            mDevice.buildData(result);
            callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            return mDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildKitchenDevice--不是厨房秤");
            callback.onResult((status = CheckStatus.ERROR_DEVICE_TYPE).getCode(), status.getMsg());
            return null;
        }
    }

    //============================================Wi-Fi功能 Start===============================================

    // 已注册过的设备mac
    private List<String> wifiRegisteredMacs = new ArrayList<>();

    /**
     * Only type 100 devices with Wi-Fi support are registered; type 140 and everything else get
     * ERROR_DEVICE_TYPE. A mac already in wifiRegisteredMacs reports OK at once. Otherwise
     * WiFiRegisterTask gets the app id, mac and model id together with the list.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (wifiRegisteredMacs.size() > 0 && wifiRegisteredMacs.contains(device.getMac())) {
                // 当前设备已经注册过
                callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
            } else {
                try {
                    new WiFiRegisterTask(this, callback, wifiRegisteredMacs).execute(appId, device.getMac(), device.getModeId());
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    status = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(status.getCode(), status.getMsg());
                }
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }


    /**
     * Checks the device kind and the Wi-Fi parameters, gives the Wi-Fi config to the connection
     * receiver, then runs the normal connectDevice flow, which reports the final result.
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig wiFiConfig, QNResultCallback callback) {

        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (!wiFiConfig.checkPWDVail()
                || !wiFiConfig.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }

        // connectionReceiver is created only by registerBroadcastReceivers and never set back to
        // null, so its absence means initSdk never got that far; this is reported as
        // ERROR_NOT_INIT_SDK.
        if (connectionReceiver == null) {
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "connectDeviceSetWiFi--还未初始化就调用了此方法");
            return;
        }
        connectionReceiver.setWiFiConfig(wiFiConfig);
        // 开始连接设备
        connectDevice(device, qnUser, callback);
    }

    // ============================================Wi-Fi功能 End===============================================

    /**
     * 设置 log 的监听
     *
     * @param listener
     */
    public void setLogListener(final QNLogListener listener) {
        // Each call installs a new wrapper. maxFileSave returns 1, and messages reach the listener
        // only when it is not null, so passing null stops forwarding without removing the wrapper.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String message) {
                if (null != listener) {
                    listener.onLog(message);
                }
            }
        });
    }

    /**
     * 构建QNBleProtocolHandler
     *
     * @param device       输入的设备，需要携带mac和modelId
     * @param user         输入的用户
     * @param deviceAction 定义需要实现的接口
     * @param callback     结果
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate deviceAction, @NonNull QNResultCallback callback) {
        // Same checks as connectDevice, but without checkBleEnvironment and without a default
        // user. It records device and user in the data and event receivers, not the connection
        // receiver, and returns a handler instead of starting a service.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler---------------");
        if (!initialized) {
            callback.onResult((status = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (null == device || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--device==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        if (null == user) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--user==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }

        if (null == deviceAction) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--delegate==null");
            callback.onResult((status = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), status.getMsg());
            return null;
        }
        if (null == scaleDataReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--mDataEventReceiver==null");
            callback.onResult((status = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), status.getMsg());
            return null;
        }
        if (null == scaleEventReceiver) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--mScaleEventReceiver==null");
            callback.onResult((status = CheckStatus.ERROR_MISS_DATA_LISTENER).getCode(), status.getMsg());
            return null;
        }

        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--qnUser中的性别设置异常");
            callback.onResult((status = CheckStatus.ERROR_USER_GENDER).getCode(), status.getMsg());
            return null;
        }

        connectedDevice = device;
        connectedUser = user;

        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }


        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm;
        if ((algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal())) == -1) {
            callback.onResult((status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }
        // Results 0 and 10 are replaced by the device default here too. The category is 130 for
        // Wi-Fi scales and 100 otherwise, with no broadcast or WSP cases.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        if (device.isSupportWifi()) {
            bleScale.setScaleCategory(130);
        } else {
            bleScale.setScaleCategory(100);
        }
        bleScale.setModelId(device.getModeId());
        callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, device, deviceAction, context);
    }


    /**
     * 设置通知栏的标题和内容
     *
     * @param title    标题
     * @param content  内容
     * @param callback 结果
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        // Apart from the checks, this only reports OK. Before init it reports whatever status
        // already holds, which may be an earlier init failure rather than ERROR_NOT_INIT_SDK.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setNotificationInfo--callback==null");
            return;
        } else if (!initialized) {
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "setNotificationInfo--" + status.getMsg());
            return;
        }

        callback.onResult((status = CheckStatus.OK).getCode(), status.getMsg());
    }

    /**
     * Rebuilds stored measurement data after comparing it with the hmac string. The decrypted JSON
     * must hold the same weight, measure time, model id, heart rate and both resistances. A
     * mismatch, a missing field or an hmac that cannot be decrypted returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelID, double weight, int resistance50, int resistance500, int hr, String hmac, Date time) {
        QNScaleStoreData scaleData = new QNScaleStoreData();
        String decryptedString = EncryptUtils.decrypt(hmac);
        QNLogUtils.error("dataJson=" ,decryptedString);
        if (decryptedString == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8","hmac 不合法，无法进行解析");
            return null;
        }

        String mac = "";
        try {
            JSONObject jsonObject = new JSONObject(decryptedString);
            String hModel_id = jsonObject.getString("model_id");
            mac = jsonObject.optString("mac");
            Double hWeight = jsonObject.getDouble("weight");
            // measure_time is read without a type because it may be a formatted string or a
            // number; the time argument is formatted to match whichever form it has.
            Object hMeaureTime = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.getInt("heart_rate");


            // The weight must match exactly as a double. Example: 70.0 against 70.00 matches, and
            // 70.0 against 70.05 returns null.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "体重不一致,weight="+weight+",hWeight="+hWeight);
                return null;
            } else {

                String measureTime = "";
                // A string in the hmac is compared with time formatted as yyyy-MM-dd HH:mm:ss in
                // the default time zone. Any other type is compared with whole seconds; for
                // example, 12,345,678 ms gives "12345".
                if (hMeaureTime instanceof String) {
                    measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
                } else {
                    measureTime = String.valueOf(time.getTime() / 1000);
                }
                if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTime)){
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "上传时间不一致,measureTime="+measureTime+",hMeaureTime="+hMeaureTime);
                    return null;
                } else if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modelID)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "服务器返回设备型号为空或者与modelId不一致,hModel_id="+hModel_id+"modeId： "+modelID);
                    return null;
                } else if (hHeartRate != hr) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "心率不一致,heartRate="+hr+",hHeartRate="+hHeartRate);
                    return null;
                } else if (Math.abs(resistance50 - hResistance_50) > 0.5 || Math.abs(resistance500 - hResistance_500) > 0.5) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "阻抗不一致,resistance="+resistance50+",hResistance_50="+hResistance_50);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "阻抗不一致,secResistance="+resistance500+",hResistance_500="+hResistance_500);
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-1.1.8", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }


        QNBleDevice device = new QNBleDevice();
        // The mac used for the rebuilt device comes from the hmac's optional mac field, not from
        // an argument.
        device = device.buildFromModel(modelID, mac);
        scaleData.setUser(user);
        scaleData.setWeight(weight);
        // Resistances are transformed before storage: the first becomes 3·r500 − 1.5·r50 and the
        // second 1.5·r50 − r500, each rounded half up. Example: r50 501 and r500 400 give 448.5 →
        // 449 and 351.5 → 352. Going through String.valueOf gives BigDecimal the short decimal
        // form of each double.
        BigDecimal decimal1 = new BigDecimal(String.valueOf(resistance500 * 3 - (resistance50 * 1.5)));
        BigDecimal decimal2 = new BigDecimal(String.valueOf((resistance50 * 1.5) - resistance500));
        scaleData.setResistance50(decimal1.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleData.setResistance500(decimal2.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        scaleData.setHeartRate(hr);
        scaleData.setBleDevice(device);

        return scaleData.generateScaleData();
    }

    /**
     * 返回当前手机蓝牙系统的状态（QNBLEState 的序号）
     */
    public int getCurSystemBleState() {
        // Returns ordinals of QNBLEState, so reordering that enum changes the numbers callers get.
        // An enabled adapter gives PoweredOn, STATE_OFF gives PoweredOff, and the turning-on and
        // turning-off states fall through to Unknown.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }

        return QNBLEState.Unknown.ordinal();
    }
}
