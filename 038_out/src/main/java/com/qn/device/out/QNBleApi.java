/*
 * Public entry point of a Bluetooth scale SDK: one lazily created instance checks an encrypted
 * setup file, then scans for scales, starts the connection service that fits each device type, and
 * reports through callbacks and local broadcast receivers. Initialisation runs initSdk → InitTask
 * → initFromFirstData → decodeFileData → verifyPackageName, and may refresh the file from a server
 * through fetchRemoteFile. Only a passing check sets the static initialized flag, which the scan,
 * connect, disconnect and build methods require. Callers are expected to call initSdk, then set
 * the discovery and data listeners, then scan and connect, because those methods refuse to run
 * while the matching receivers are absent. The static status field, connectedDevice and
 * connectedUser are shared across calls: the connect methods and buildProtocolHandler write them,
 * the receivers are updated from them, and disconnectByMac clears the device after a short delay.
 */
package com.qn.device.out;

import qn.device.internal.config.ConfigManager;
import qn.device.internal.config.UnitConverter;
import qn.device.internal.receiver.BluetoothStateReceiver;
import qn.device.internal.receiver.ConnectionReceiver;
import qn.device.internal.receiver.DiscoveryReceiver;
import qn.device.internal.util.AlgorithmSelector;
import qn.device.internal.util.ApiAsyncTask;
import qn.device.internal.util.CoordinateUtils;
import qn.device.internal.util.DateUtils;
import qn.device.internal.util.FileDataParser;
import qn.device.internal.util.FileStore;
import qn.device.internal.util.ScanFilter;
import qn.device.internal.util.SdkInfo;
import qn.device.internal.util.ServerRequest;
import qn.device.internal.util.TimestampStore;
import qn.device.internal.util.UnitFormatter;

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
 * 蓝牙API入口类
 */
public class QNBleApi implements QNUnit {

    /**
     * Log tag for this class's QNLogUtils messages.
     */
    private static final String TAG = "QNBleApi-qnsdkX-1.1.6";

    /**
     * Scan identifier handed to BleScanService.startScan by startBleDeviceDiscovery; public
     * constant.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    // 标识记录上次状态是否初始化成功
    static boolean initialized = false;
    /**
     * Static and shared by every call. Each public method overwrites it, and
     * setNotificationInfo and disconnect echo it back. It therefore holds
     * the result of the most recent call, not of init alone.
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Package names allowed for appId, filled by decodeFileData from the comma-separated list in
     * the setup file and read by checkAppIdAndPackage; an empty list lets any package pass.
     * Example: "a.b,c.d" yields two entries, and the app's package must equal one of them exactly.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Application context only, so the long-lived singleton does not hold an Activity; used for
     * receivers, services and file access.
     */
    private Context context;
    /**
     * Callback of the latest file-based initSdk call; InitTask reads it in loadFileInBackground
     * and clears it in onLoadFinished, so it only lives for one task.
     */
    private QNResultCallback resultCallback;
    /**
     * Handler used by disconnectByMac to delay its reset and callback by 200 ms; also given to
     * each DiscoveryReceiver.
     */
    private ReceiverHandler handler;
    /**
     * Listener last set through setBleDeviceDiscoveryListener; startBleDeviceDiscovery and
     * stopBleDeviceDiscovery consult it.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Receiver for system Bluetooth on/off changes; registered on the context, not
     * LocalBroadcastManager, by registerConnectionReceivers or setBleStateListener, and
     * unregistered when setBleStateListener gets null.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Receiver for connection, error, services-discovered, ready and timeout broadcasts; created
     * once by registerConnectionReceivers and given the current device on each connect.
     */
    private ConnectionReceiver connectionReceiver;
    /**
     * Receiver for scan events, rebuilt on each non-null setBleDeviceDiscoveryListener call; null
     * means no discovery listener is active.
     */
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Receiver for weight, real-time, stored and battery data; exists only after setDataListener
     * with a non-null listener, which the connect methods require.
     */
    private DataEventReceiver dataReceiver;
    /**
     * Receiver for user register, delete, visit, sync, location and serial events; created and
     * removed together with dataReceiver.
     */
    private ScaleEventReceiver scaleReceiver;
    /**
     * App id from the latest initSdk call; compared with the setup file's app id, passed to
     * fetchRemoteFile and sent by registerWiFiBleDevice.
     */
    private String appId;
    // 记录下已经注册过的设备，不需要再次注册
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Stores, per app id, when the setup file was last fetched from the server, so fetchRemoteFile
     * can skip the request for 30 minutes.
     */
    private TimestampStore timestampStore;
    /**
     * Wi-Fi settings last built by connectWspDevice and handed to the scale entity.
     */
    private WSPWiFIInfo wifiInfo;
    // 当前连接的设备
    private QNBleDevice connectedDevice;

    // 当前连接的用户
    private QNUser connectedUser;

    /**
     * Runs once per process through InstanceHolder and installs a default QNConfig, so getConfig
     * and the connect methods normally find a non-null config.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must come from a thread that has one, and the delayed work in disconnectByMac runs
        // on that thread.
        handler = new ReceiverHandler(context.getApplicationContext());
        timestampStore = TimestampStore.getInstance(context.getApplicationContext());
        // 初始化配置
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * Returns the shared instance, creating it on the first call; the context passed to later
     * calls is ignored because the instance keeps the first one.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Registers the connection and Bluetooth-state receivers at most once each, guarded by null
     * checks, so repeated initSdk calls do not register duplicates.
     */
    private void registerConnectionReceivers() {
        // 数据连接回调
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter connectIntentFilter = new IntentFilter();
            // 连接状态改变
            connectIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            // 蓝牙错误
            connectIntentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            // 服务发现完毕
            connectIntentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            connectIntentFilter.addAction("com.dravanex.ble.DEVICE_READY");
            // 连接超时
            connectIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            // Local registration: only broadcasts sent through LocalBroadcastManager in this
            // process reach this receiver.
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connectIntentFilter);
        }

        // 注册蓝牙开启关闭的状态监听
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter bluetoothIntentFilter = new IntentFilter();
            bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // ACTION_STATE_CHANGED is a system broadcast, so it needs a context registration
            // rather than LocalBroadcastManager.
            context.registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter);
        }
    }

    /**
     * Registers whatever the dataReceiver field holds, so the caller must assign it first; it also
     * hears connection-state broadcasts, alongside connectionReceiver.
     */
    private void registerDataReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");

        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Registers the current scaleReceiver field for user-management and device-info events; like
     * registerDataReceiver it depends on the field being set first.
     */
    private void registerScaleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");// 返回删除用户结果（用户自定义模式）
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");// 返回用户信息同步完成
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, intentFilter);
    }

    /**
     * Reads the setup file at the given path, strips line breaks and surrounding whitespace, and
     * passes the text to decodeFileData; isLocal is true when the path is the copy saved by
     * fetchRemoteFile. A missing file or blank content reports ERROR_FIRST_DATA_FILE_URI and
     * stops, leaving initialized at its earlier value.
     */
    private void initFromFirstData(@NonNull String firstDataFile, boolean isLocal, QNResultCallback resultCallback) {
        if (!FileStore.isFileExist(context, firstDataFile)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFile);
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Newlines are removed before trimming so an encrypted text split over several lines is
        // decrypted as one string. Example: "AB\nCD " becomes "ABCD".
        String fileData = FileStore.readFile(context, firstDataFile);
        // 数据里可能有换行，去掉
        fileData = fileData.replaceAll("\n", "");
        fileData = fileData.trim();
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (fileData.isEmpty()) {
            // A file holding only whitespace or line breaks ends up empty at this point.
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        } else {
            // isLocal is passed through unchanged; the read started by InitTask uses false, the
            // re-reads from fetchRemoteFile use true.
            decodeFileData(fileData, isLocal, resultCallback);
        }
    }

    // 解析第一次数据
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback resultCallback) {
        // Decrypts the setup text, parses it into FileData and validates it in order: parse
        // result, then for the local copy its freshness against what SdkInfo already holds, then
        // app id, then package name. Only after that does it store the data in SdkInfo, fill
        // packageNames and run verifyPackageName, adding fetchRemoteFile when the file asks for an
        // online check and is not the local copy.
        fileData = EncryptUtils.decrypt(fileData);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + fileData);

        FileData fileDataObt = FileDataParser.parse(fileData);

        // A null parse result means the decrypted text gave nothing usable; reported as
        // ERROR_INIT_FILE.
        if (fileDataObt == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileData);
            status = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileDataObt);

        // 本地数据比已加载的数据旧或appId不一致时，直接用已加载的数据校验
        if (isLocal && (SdkInfo.updateTimeStamp > fileDataObt.getUpdateTimeStamp() || !SdkInfo.appId.equals(fileDataObt.getAppId()))) {
            // If the local copy is older than the loaded data, or belongs to another app, the
            // loaded SdkInfo wins: the copy is ignored and the check runs on the existing
            // packageNames. Example: loaded stamp 200 and copy stamp 150 give 200 > 150, so the
            // copy is skipped.
            verifyPackageName(resultCallback);
            return;
        }

        // Case-insensitive here, while checkAppIdAndPackage later compares appId with
        // SdkInfo.appId case-sensitively.
        if (!appId.equalsIgnoreCase(fileDataObt.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // A substring test on the raw comma-separated list; the exact per-entry match happens in
        // checkAppIdAndPackage. Example: package "a.b" passes this test against "x.a.b.c" but must
        // still equal a whole entry later.
        if (!TextUtils.isEmpty(fileDataObt.getPackageNameArray()) && !fileDataObt.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // From here SdkInfo holds this file's data, including the app id and update stamp that
        // later local reads are compared against.
        SdkInfo.setFileData(fileDataObt);

        // 是否需要联网检查文件的合法性
        boolean isNeedCheckWithServer = (fileDataObt.getServerType() == 0 && !isLocal);
        // Cleared before refilling so names from an earlier file do not linger; a file with no
        // list leaves it empty, which checkAppIdAndPackage treats as allowing any package.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileDataObt.getPackageNameArray())) {
            // 把appId所拥有的包名写入集合
            String[] packageNameArray = fileDataObt.getPackageNameArray().split(",");
            // Entries are taken exactly as split, so spaces around commas stay part of a name.
            packageNames.addAll(Arrays.asList(packageNameArray));
        }

        // Server type 0 on a file not re-read from the local copy triggers the online path; the
        // local copy never does, which keeps fetchRemoteFile → initFromFirstData → decodeFileData
        // from looping. The callback fires first with the current verdict and can fire again after
        // fetchRemoteFile re-reads a file, so one initSdk call may deliver more than one result.
        if (isNeedCheckWithServer) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // 先用当前数据校验
            verifyPackageName(resultCallback);
            // 联网获取最新数据
            fetchRemoteFile(appId, resultCallback);
        } else {
            // 检查包名
            verifyPackageName(resultCallback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    // 检查包名
    private void verifyPackageName(QNResultCallback resultCallback) {
        // Runs the app id and package check, records the outcome in initialized and reports status
        // to the callback when one is given; on success it also installs a default scan
        // configuration before reporting.
        checkAppIdAndPackage(appId);

        if (status.equals(CheckStatus.OK)) {
            // 初始化一次scan config
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            // Set only after the scan config is installed, so code that sees initialized true also
            // finds a scan configuration.
            initialized = true;
            if (resultCallback != null) {
                resultCallback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            // Failure leaves initialized false, so the guarded public methods report
            // ERROR_NOT_INIT_SDK until a later initSdk passes.
            initialized = false;
            if (resultCallback != null) {
                resultCallback.onResult(status.getCode(), status.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + status.getMsg());
        }
    }

    // 在线获取文件数据
    private void fetchRemoteFile(final String appId, final QNResultCallback resultCallback) {
        // 减少服务器获取次数和提高效率（1000 × 60 × 30  = 1800000 是半个小时），如果大于半个小时 那就去服务器获取数据，如果小于半个小时，就将本地的文件返回
        if (System.currentTimeMillis() - timestampStore.getLong(appId, 0L) < 1000 * 60 * 30) {
            // Inside the 30-minute window the saved copy is re-read with isLocal true instead of
            // asking the server. Example: last fetch at 1,000,000 ms and now 2,000,000 ms give
            // 1,000,000 < 1,800,000, so no request. With no stored time the default 0 makes the
            // difference large and a request is made.
            initFromFirstData(FileStore.getLocalFilePath(context), true, resultCallback);
            return;
        }
        // Any failure below, including the exceptions thrown for a throttling reply and a failed
        // write, lands in the catch, which falls back to the saved copy if one exists.
        try {
            // The encrypted body is decrypted here only to read the reply code; the
            // still-encrypted result is what gets saved, because initFromFirstData decrypts it
            // again.
            String result = ServerRequest.requestFileData(appId);
            String resultS = EncryptUtils.decrypt(result);
            QNLogUtils.companyLog(TAG, "请求结果:", resultS);
            JSONObject jsonObject = new JSONObject(resultS);
            // getString throws JSONException when the code is absent, which the catch handles like
            // any other failure.
            String errorCode = jsonObject.getString("code");
            // Unlike the other failures, an unknown app id returns without trying the saved copy.
            if (errorCode.equalsIgnoreCase("50000")) {//appId不存在
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (errorCode.equalsIgnoreCase("20001")) {//发送频率过快
                // A throttling reply is turned into an exception so the catch reuses the saved
                // copy.
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // 记录本次请求时间
            timestampStore.putLong(appId, System.currentTimeMillis());
            // The request time is stored just before this write, so even a failed write suppresses
            // new requests for the next 30 minutes.
            if (FileStore.writeLocalFile(context, result)) {
                initFromFirstData(FileStore.getLocalFilePath(context), true, resultCallback);
            } else {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // With no saved copy the check runs on whatever decodeFileData already loaded from the
            // file given to initSdk.
            if (!FileStore.hasLocalFile(context)) {// 本地没有保存过文件
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(resultCallback);
            } else {// 使用本地保存的文件
                initFromFirstData(FileStore.getLocalFilePath(context), true, resultCallback);
            }
        }
    }

    /**
     * Sets status to OK, ERROR_INVALIDATE_APP_ID or ERROR_PACKAGE_NAME without reporting anything;
     * it clears initialized first and leaves verifyPackageName to set it again on OK.
     */
    private void checkAppIdAndPackage(String paramAppId) {
        initialized = false;
        // 先检查ID
        String appId = SdkInfo.appId;
        // Exact, case-sensitive comparison with the app id stored in SdkInfo; a null argument
        // fails.
        if (paramAppId == null || !paramAppId.equals(appId)) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        // An empty list lets any package pass.
        if (packageNames.isEmpty()) {
            status = CheckStatus.OK;
            return;
        }
        // 检查包名
        String packageName = context.getPackageName();
        // Whole-string match against each listed name; the first match ends the search.
        for (String name : packageNames) {
            if (name.equals(packageName)) {
                status = CheckStatus.OK;
                return;
            }
        }
        status = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 发送增强广播
     */
    private void startAdvertise(QNConfig config) {
        // android 5.0以上才有
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            // Starts the advertising used when the config enables the enhanced broadcast, passing
            // the configured unit after UnitTransform.bleToBroadcast; both status callbacks are
            // empty, so the outcome is not reported anywhere.
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                    // start sucess.
                }

                @Override
                public void onStartFailure() {
                    // start fail.
                }
            }).advertise(context, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Stops the advertising started by startAdvertise; an empty status callback is passed since
     * only stop is wanted.
     */
    private void stopAdvertise() {
        // android 5.0以上才有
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

    // 检查蓝牙环境是否可用
    private boolean checkBleEnvironment(@NonNull QNResultCallback resultCallback) {
        // Checks in this order: BLE support, Bluetooth enabled, and, unless the config sets
        // notCheckGPS, location permission. Each failure sets status, reports it and returns
        // false; true lets the caller go on.
        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        // A null config counts as notCheckGPS false, so the location checks run.
        QNConfig config = ConfigManager.getInstance().getConfig();
        boolean isNotCheckGps = false;
        if (config != null) {
            isNotCheckGps = config.isNotCheckGPS();
        }
        if (!isNotCheckGps) {
            if (!BleUtils.hasLocationPermission(context)) {
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                resultCallback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            // Location services being off is only logged; true is still returned.
            if (!BleUtils.isLocationOpen(context)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }


    /**
     * 初始化sdk
     *
     * @param appId            appId
     * @param firstDataFile 初始化数据
     * @param resultCallback   初始化状态回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback resultCallback) {
        // Validates callback, app id, path and BLE support in that order, then hands the path to
        // InitTask, which runs initFromFirstData and reports through resultCallback. A null
        // callback returns silently since there is nowhere to report.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Stored before the task starts so decodeFileData and checkAppIdAndPackage compare against
        // this call's id.
        this.appId = appId;
        // 异步处理文件数据
        try {
            // 开启异步任务去加载文件
            this.resultCallback = resultCallback;
            // The outcome arrives later through the callback, not from this method; the field is
            // set just above because InitTask reads api.resultCallback rather than a parameter.
            new InitTask(this).execute(new String[]{firstDataFile});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }

        // Runs even when starting the task threw, so receivers are in place for a later initSdk;
        // the early returns above skip it.
        registerConnectionReceivers();
    }

    /**
     * 初始化sdk
     *
     * @param appId            appId
     * @param firstDataFileUri 初始化数据文件URI
     * @param resultCallback   初始化状态回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback resultCallback) {
        // Same flow as the path version, except the URI is turned into an absolute file path
        // first.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (firstDataFileUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        // 异步处理文件数据
        try {
            // java.io.File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // file URI, which the catch turns into ERROR_ILLEGAL_ARGUMENT.
            File file = new File(firstDataFileUri);
            String fileData = file.getAbsolutePath();
            // 开启异步任务去加载文件
            this.resultCallback = resultCallback;
            new InitTask(this).execute(new String[]{fileData});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }

        registerConnectionReceivers();
    }


    /**
     * 初始化sdk
     *
     * @param appId          appId
     * @param firstDataFile 初始化数据字符串
     * @param isNetworkData     未使用
     * @param resultCallback 返回状态
     */
    public void initSdk(String appId, String firstDataFile, boolean isNetworkData, QNResultCallback resultCallback) {
        // Takes the encrypted setup text itself instead of a path and checks it on the caller's
        // thread without any server request. The checks mirror decodeFileData without the
        // local-copy and online steps.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (TextUtils.isEmpty(firstDataFile)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = resultCallback;

        // 解析数据
        firstDataFile = firstDataFile.replaceAll("\n", "");
        // Same cleanup as initFromFirstData before decryption: newlines removed, then trimmed.
        firstDataFile = firstDataFile.trim();
        firstDataFile = EncryptUtils.decrypt(firstDataFile);
        QNLogUtils.log(TAG, "decodeFileData：" + firstDataFile);

        FileData fileDataObt = FileDataParser.parse(firstDataFile);
        if (fileDataObt == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + firstDataFile);
            status = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!this.appId.equalsIgnoreCase(fileDataObt.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileDataObt.getAppId());
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileDataObt.getPackageNameArray()) && !fileDataObt.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Stores the parsed data so checkAppIdAndPackage compares against this file's app id.
        SdkInfo.setFileData(fileDataObt);
        verifyPackageName(resultCallback);
        // Reached only after a successful parse and app id and package match; every failure above
        // returns before it.
        registerConnectionReceivers();
    }


    /**
     * 打开蓝牙扫描
     *
     * @param resultCallback
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback resultCallback) {
        // Requires, in order, a callback, a passed initialisation, a discovery listener and a
        // usable Bluetooth environment; then optionally starts the enhanced advertising and starts
        // the scan under SCAN_ID, reporting OK once the scan is requested. Scan results arrive
        // through discoveryListener, not this callback.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Both are set by setBleDeviceDiscoveryListener; after it is called with null the receiver
        // is null while discoveryListener keeps its old value, so this check still fails.
        if (discoveryListener == null || discoveryReceiver == null) {
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBleEnvironment(resultCallback)) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // 根据配置决定是否检查定位
        boolean isNotCheckGps = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isNotCheckGps = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                startAdvertise(config);
            }
        }
        // With notCheckGPS the three-argument startScan passes the flag on; otherwise the
        // two-argument form is used.
        if (isNotCheckGps) {
            BleScanService.startScan(context, SCAN_ID, isNotCheckGps);
        } else {
            BleScanService.startScan(context, SCAN_ID);
        }

        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
    }


    /**
     * Replaces the scan receiver: null stops any running scan and unregisters the receiver; a
     * listener unregisters the old receiver and registers a new one bound to the listener, handler
     * and context for the four scan actions.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener bleDeviceDiscoveryListener) {
        if (bleDeviceDiscoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();

                try {
                    // Unregister failures are caught and printed so clearing the listener still
                    // completes.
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
        discoveryListener = bleDeviceDiscoveryListener;
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * Stops advertising first when enabled, then stops the scan through discoveryReceiver. A null
     * callback is allowed here: the scan still stops and only the report is skipped.
     */
    public void stopBleDeviceDiscovery(QNResultCallback resultCallback) {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            // 停止增强广播
            stopAdvertise();
        }

        if (connectedDevice != null) {
            // With a device of type 124, 121, 120 or 123 connected the scan is left running and
            // only the listener is told the scan stopped. Any other connected type stops the scan
            // below.
            if (discoveryListener != null && (connectedDevice.getDeviceType() == 124 || connectedDevice.getDeviceType() == 121
                    || connectedDevice.getDeviceType() == 120 || connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (resultCallback != null) {
                    status = CheckStatus.OK;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                }
                return;
            }
        }

        // 停止扫描
        if (discoveryReceiver != null) {
            // With no discovery receiver nothing is stopped, yet OK is still reported.
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }

        status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
    }


    /**
     * Validates the call, records device and user as the current connection, pushes them into the
     * receivers, sets the scale unit, chooses an algorithm and scale category, and starts the
     * connection service for the device type. OK means the service was asked to start; connection
     * progress comes later through the receivers. setDataListener must have run first.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }

        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + status.getMsg());
            return;
        }

        // A device without a MAC address is rejected like a null one.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            // Missing user: a placeholder male user of height 170, born 30 years before now, with
            // no shape or goal. Example: called in year Y, the birthday falls in year Y-30.
            user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            user = user.build("123456789", 170, "male", calendar.getTime(),
                    0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBleEnvironment(resultCallback)) {
            return;
        }

        // toBleUser returns null when the user's gender cannot be converted, reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Device and user are recorded here, before the algorithm and device-type checks below, so
        // a later failure in this method still leaves them and the receivers set to this device.
        connectedDevice = device;
        connectedUser = user;

        // 更新connectionReceiver
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }

        // 更新dataReceiver
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        // 更新scaleReceiver
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }

        // 设置配置
        QNConfig config = ConfigManager.getInstance().getConfig();
        // With no config unit 0 is used; UnitConverter maps the public unit constant to the scale
        // unit code stored in ScaleConfigManager.
        int unit = config == null ? 0 : config.getUnit();
        int unitType = UnitConverter.toScaleUnit(unit);
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        // 开始service
        BleScale entityScale = new BleScale();

        // AlgorithmSelector.select maps shape and goal to an algorithm number; -1 means no match,
        // and 0 or 10 are replaced by the device's own default algorithm below.
        int atch = AlgorithmSelector.select(user.getUserShape(), user.getUserGoal());
        if (atch == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (atch == 0 || atch == 10) {// 使用设备自身的算法
            atch = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + atch);
        entityScale.setAlgorithm(atch);
        entityScale.setMac(device.getMac());
        entityScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Category from device traits, first match wins: type 120 gives 121 if it broadcasts once,
        // else 120; then broadcast BLE gives 124; then Wi-Fi support gives 130; otherwise 100.
        // Example: a non-broadcast Wi-Fi scale of type 100 gets 130. Type 140 is overwritten to
        // 131 further down.
        if (device.getDeviceType() == 120) {
            // 判断是否是一次性广播设备
            if (device.isOnceBroadcast()) {
                entityScale.setScaleCategory(121);
            } else {
                entityScale.setScaleCategory(120);
            }
        } else if (device.isBroadcastBleScale()) {
            entityScale.setScaleCategory(124);
        } else if (device.isSupportWifi()) { //判断是否是wifi配网的设备
            entityScale.setScaleCategory(130);
        } else
            entityScale.setScaleCategory(100);

        // Type 120 and broadcast BLE devices go to ScaleBroadcastService; the rest choose by type:
        // 140 the WSP service, 160 the height service, the default ScaleBleService.
        if (device.getDeviceType() == 120 || device.isBroadcastBleScale()) {
            boolean isNotCheckGps = false;
            QNConfig qnConfig = ConfigManager.getInstance().getConfig();
            if (qnConfig != null) {
                isNotCheckGps = qnConfig.isNotCheckGPS();
                if (qnConfig.isEnhanceBleBroadcast()) {
                    // 发送增强广播
                    startAdvertise(qnConfig);
                }
                // Duration is set to 0 on the shared config object before the broadcast service
                // starts.
                qnConfig.setDuration(0);
            }

            // 开始广播service
            ScaleBroadcastService.start(context, entityScale, bleUser, isNotCheckGps);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            // WSP devices use category 131 and the resistance-disrupt flag, and the algorithm is
            // translated to WSP numbering from the athlete type.
            entityScale.setScaleCategory(131);
            entityScale.setResistanceDisrupt(true);
            //需要对wsp协议的算法进行转换
            bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), atch));
            // Plain connectDevice treats WSP devices as visitors whose user info is synced;
            // connectWspDevice offers the other modes.
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            // 开启 wsp 双模service
            ScaleWspBleService.start(context, entityScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isLefuScale()) {
            // No service is started for this branch, so an error is reported.
            try {
                // This branch only logs and then reports ERROR_DEVICE_TYPE; the receivers already
                // hold this device.
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
            status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        } else if (device.getDeviceType() == 160) {
            // 开启身高一体机service
            HeightScaleBleService.start(context, entityScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            // 开启 ble service
            ScaleBleService.start(context, entityScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // OK is reported once the service has been asked to start, before any connection exists.
        status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp双模体脂秤
     *
     * @param device         wsp设备
     * @param config         wsp秤需要配置的参数
     * @param resultCallback 回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback resultCallback) {
        // Connects a type-140 device using a QNWspConfig that chooses visitor, register or
        // indexed-user mode, optional user deletions, coordinates for devices with bow support,
        // and optional Wi-Fi setup. Checks up to storing the device and user change no state; the
        // mode and Wi-Fi checks run after that point.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }

        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // This rejection reports its code directly and leaves the static status unchanged, as do
        // the mode, secret, index and Wi-Fi checks below.
        if (device.getDeviceType() != 140) {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // Outside visitor mode, isChange and isRegist cannot both be set. Example: isVisitor
        // false, isChange true, isRegist true fails; with isVisitor true the pair passes, since
        // visitor mode is handled first below.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBleEnvironment(resultCallback)) {
            return;
        }

        BleUser bleUser;
        QNUser qnUser = config.getCurUser();
        // 将用户属性进行转换
        if (qnUser == null) {
            // No user: a placeholder BleUser with index and key -1, not a visitor and no sync, so
            // the device can be set up without a user; a QNUser is derived from it so algorithm
            // selection has shape and goal values.
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date()); //设置默认值
            qnUser = new QNUser();
            qnUser.initFromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                status = CheckStatus.ERROR_USER_GENDER;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        // Coordinates only matter for devices with bow support. If either is empty this just logs
        // and goes on; otherwise both must pass CoordinateUtils.isValid and are replaced in the
        // config by CoordinateUtils.convert output, or the call fails with ERROR_ILLEGAL_ARGUMENT.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();//经度字符串
            String latitude = config.getLatitude();//纬度字符串

            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                // 经纬度相关字符串为空
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude)) {
                    String transLongitude = CoordinateUtils.convert(longitude);
                    String transLatitude = CoordinateUtils.convert(latitude);

                    // 转化好的数据放到config中
                    config.setLongitude(transLongitude);
                    config.setLatitude(transLatitude);
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    resultCallback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            }
        }

        // Stored before the mode and Wi-Fi checks below, so a failure there leaves this device and
        // user as the current connection.
        connectedDevice = device;
        connectedUser = qnUser;

        // 更新connectionReceiver
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }

        // 更新dataReceiver
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        // 更新scaleReceiver
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        // 设置配置
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        int unit = qnConfig == null ? 0 : qnConfig.getUnit();
        int unitType = UnitConverter.toScaleUnit(unit);
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        // 开始service
        BleScale entityScale = new BleScale();

        int atch = AlgorithmSelector.select(qnUser.getUserShape(), qnUser.getUserGoal());
        if (atch == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (atch == 0 || atch == 10) {// 使用设备自身的算法
            atch = device.getDefaultAlgorithm();
        }
        entityScale.setAlgorithm(atch);
        entityScale.setMac(device.getMac());
        entityScale.setModelId(device.getModeId());
        // Set for every WSP connection, and the category below is always 131, matching the
        // type-140 branch of connectDevice.
        entityScale.setResistanceDisrupt(true);
        // bow相关参数
        entityScale.setSupportBow(device.isSupportBow());
        // Uses the config values after the conversion above, or the raw ones when the device has
        // no bow support.
        entityScale.setLongitude(config.getLongitude());
        entityScale.setLatitude(config.getLatitude());
        entityScale.setReadSN(config.isReadSN());//是否读取序列号
        entityScale.setDelayScreenOff(config.isDelayScreenOff());//是否延时关闭屏幕
        entityScale.setSupportWSPEight(device.isSupportEightElectrodes());//是否支持wsp 8电极

        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        entityScale.setScaleCategory(131);

        //需要对wsp协议的算法进行转换
        bleUser.setAlgorithm(AlgorithmSelector.toWspAlgorithm(bleUser.getAthleteType(), atch));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + atch + ", 转化后的wsp算法：" + bleUser.getAlgorithm());

        // Deletion indices go to the WspUserDeleteConfig singleton as VisitUser entries; an empty
        // list leaves the singleton untouched, so entries stored by an earlier call remain.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deletes = new ArrayList<>();
            for (Integer integer : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(integer);
                deletes.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deletes);
        }

        // 设置用户部分
        if (config.getCurUser() != null) {
            // Modes are checked in order visitor, register, indexed user, and only the first that
            // applies takes effect. Without a user in the config none of this runs and the
            // placeholder from above is used.
            if (config.isVisitor()) {//游客模式
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {//注册模式
                // Register mode sends index -1 and requires a secret from 1 to 9999. Example:
                // secret 0 or 10000 gives ERROR_WSP_USER_SECRET.
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    resultCallback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }
            } else {//普通模式
                // Indexed mode applies only when toBleUser did not already mark the user as a
                // visitor; the index must then be 1 to 8, and isChange asks the scale to sync the
                // user's info. Example: index 9 gives ERROR_WSP_USER_INDEX.
                if (!bleUser.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        resultCallback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                        return;
                    }

                    // 是否同步用户信息
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // 设置wifi信息
        if (config.getWifiConfig() != null) {
            //wifi 配置
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                // Wi-Fi setup requires SSID, data URL, OTA URL and a 16-character encryption key;
                // the password is not checked here. Example: a 15-character key fails.
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // dataUrl
            if (TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // otaUrl
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // encryption
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            // The new settings are kept in the wifiInfo field as well as on the scale entity.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getDataUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            // 设置本次wifi配网的信息
            entityScale.setWspWiFIInfo(wifiInfo);
        } else {
            // Clears Wi-Fi info so this connection does not configure Wi-Fi.
            entityScale.setWspWiFIInfo(null);//置为空
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }
        // 开启 wsp service
        ScaleWspBleService.start(context, entityScale, bleUser);
        status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Both overloads validate callback, initialisation and argument, then share disconnectByMac.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device == null) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }

        disconnectByMac(device.getMac(), resultCallback);
    }

    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }

        disconnectByMac(mac, resultCallback);
    }


    /**
     * Stops the service matching the current device's type, then after 200 ms clears
     * connectedDevice and reports OK. With no current device it reports OK at once; a MAC that
     * differs from the current device is rejected.
     */
    private void disconnectByMac(final String mac, final QNResultCallback resultCallback) {
        if (connectedDevice == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Exact, case-sensitive comparison: upper- and lower-case forms of one MAC count as
        // different devices.
        if (!mac.equals(connectedDevice.getMac())) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        // 关闭连接设备service
        if (connectedDevice.getDeviceType() == 120) {
            ScaleBroadcastService.stop(context);
        } else if (connectedDevice.getDeviceType() == 140) {
            ScaleWspBleService.stop(context);
        } else if (connectedDevice.getDeviceType() == 160) {// 身高一体机
            HeightScaleBleService.stop(context);
        } else {
            // Other types may have been started on either ScaleBleService or ScaleBroadcastService
            // by connectDevice, broadcast BLE devices using the latter, so both are stopped.
            ScaleBleService.stop(context);
            ScaleBroadcastService.stop(context);
        }
        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        // 恢复默认数据
        final QNBleDevice disconnectedDevice = connectedDevice;
        // The OK arrives about 200 ms after this method returns, on the handler's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // connectedDevice is cleared and the callback fires 200 ms after the services are
                // told to stop. A device set by a connect made inside that window is kept.
                if (connectedDevice == disconnectedDevice) {
                    connectedDevice = null;
                }
                status = CheckStatus.OK;
                resultCallback.onResult(status.getCode(), status.getMsg());
            }
        }, 200);
    }


    /**
     * Attaches the listener to the connection receiver created during initSdk and points it at the
     * current device. Needs BLE support and a passed initialisation; a null listener returns
     * without removing an existing one.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener ConnectionChangeListener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        // 设置mConnectionReceiver
        if (ConnectionChangeListener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(ConnectionChangeListener);
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * When BLE or the BLUETOOTH permission is missing, reports Unsupported or Unauthiorized
     * straight to the listener and registers nothing. A null listener unregisters the system
     * receiver; otherwise the receiver is created if needed and given the listener.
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
            if (bluetoothStateReceiver != null) {
                // context.unregisterReceiver matches the context registration made here or in
                // registerConnectionReceivers.
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothStateReceiver.setListener(bleStateListener);
    }

    /**
     * Must run before connectDevice, connectWspDevice or buildProtocolHandler, which fail with
     * ERROR_MISS_DATA_LISTENER while either receiver is null. One listener feeds both receivers.
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        // 设置dataReceiver
        if (dataListener == null) {
            // Null clears both receivers, so later connects are refused until a listener is set
            // again.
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
        // New receivers are built on every call with non-null input. Earlier ones are
        // unregistered first, so they stop receiving events.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
        }
        // Each receiver starts with the current device and user, null before any connect, and the
        // connect methods update them.
        dataReceiver = new DataEventReceiver(connectedDevice, connectedUser, dataListener);
        registerDataReceiver();

        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(connectedDevice, connectedUser, dataListener);
        registerScaleReceiver();
    }

    /**
     * Returns the config held by ConfigManager; the fallback new QNConfig is not stored, so edits
     * to it are not seen elsewhere.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * Maps the public unit constant with UnitConverter.toScaleUnit, the same mapping the connect
     * methods use, then formats the weight with UnitFormatter.
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        int curUnit = UnitConverter.toScaleUnit(unit);
        return UnitFormatter.format(weight, curUnit);
    }

    /**
     * Shorthand overloads: each fills the missing arguments with athlete type 0, SHAPE_NONE,
     * GOAL_NONE, clothes weight 0, index 0 and secret 0, then calls the full form.
     */
    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birth, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    /**
     * model goes into the athleteType position of the full form, so only 0 or 1 pass validation.
     */
    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, int model, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birth, model, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, resultCallback);
    }

    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birth, 0, userShape, userGoal, 0, 0, 0, resultCallback);
    }

    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, int model, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birth, model, userShape, userGoal, 0, 0, 0, resultCallback);
    }

    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birth, athleteType, userShape, userGoal, clothesWeight, 0, 0, resultCallback);
    }

    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, @NonNull QNResultCallback resultCallback) {
        return buildUser(userId, height, gender, birth, athleteType, userShape, userGoal, clothesWeight, index, secret, null, resultCallback);
    }

    /**
     * Validates in order callback, initialisation, shape, goal, gender, user id, birthday, age,
     * athlete type, algorithm match, clothes weight, index and secret; the first failure sets
     * status, reports it and returns null. On success it reports OK without updating status and
     * returns the built user.
     */
    public QNUser buildUser(@NonNull String userId, int height,
                            @NonNull String gender, @NonNull Date birth, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback resultCallback) {

        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Gender must be exactly "male" or "female"; "Male" fails.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            status = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (birth == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        int age = DateUtils.getAge(birth);
        // A negative result from DateUtils.getAge is rejected; 0 is accepted.
        if (age < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birth));
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Only 0 or 1 is allowed; 2 gives ERROR_USER_ATHLETE_TYPE.
        if (!(athleteType == 0 || athleteType == 1)) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // The same selection connectDevice performs, so a user that would fail there is refused at
        // build time.
        int atch = AlgorithmSelector.select(userShape, userGoal);
        if (atch == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Index and secret only need to be non-negative here; connectWspDevice applies the
        // narrower 1-8 and 1-9999 ranges.
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser();
        qnUser = qnUser.build(userId, height, gender, birth, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return qnUser;
    }


    /**
     * Builds a device from a scan result the app found itself. Failures set status and report;
     * success returns the device without calling the callback.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanParams, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }

        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (bluetoothDevice == null || scanParams == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNBleDevice device = new QNBleDevice().buildFromScan(bluetoothDevice, rssi, scanParams);
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        return device;
    }

    /**
     * 通过mac地址和设备类型名构建设备
     * @param mac 设备的mac地址
     * @param deviceTypeName 设备类型
     * @return 设备
     */
    public QNBleDevice buildFlutterDevice(String mac,String deviceTypeName) {
        // No initialisation or argument check; the result is whatever buildFromMac makes of the
        // two strings.
        return  new QNBleDevice().buildFromMac(mac, deviceTypeName);
    }

    /**
     * 构建一个广播秤
     *
     * @param bluetoothDevice 扫描到的设备
     * @param rssi            信号
     * @param scanParams      自定义参数
     * @param resultCallback  状态值回调
     * @return 广播秤
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanParams, @NonNull QNResultCallback resultCallback) {
        // There is no null-callback check in this method, so resultCallback must be non-null.
        if (!initialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Raw advertising bytes are parsed into a ScanRecord and wrapped with device and RSSI, the
        // form ScaleBleUtils and ScanFilter work on.
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanParams);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord, rssi);

        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // The device must be recognised and supported before its type matters: failing that gives
        // ERROR_ILLEGAL_ARGUMENT, while a supported scale of another type gives ERROR_DEVICE_TYPE.
        if (ScaleBleUtils.isQNScale(scanResult) && ScanFilter.isSupportedDevice(scanResult)) {
            // Only scale types 120 and 121 qualify.
            if (scaleType == 121 || scaleType == 120) {
                QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                broadcastDevice.buildData(context, scanResult);
                status = CheckStatus.OK;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return broadcastDevice;
            }
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
            status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
        status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return null;
    }


    /**
     * 构建一个厨房秤
     *
     * @param bluetoothDevice 扫描到的设备
     * @param rssi            信号
     * @param scanParams      自定义参数
     * @param resultCallback  状态值回调
     * @return 厨房秤
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanParams, @NonNull QNResultCallback resultCallback) {
        // Same flow as buildBroadcastDevice, accepting only scale type 123; the callback must be
        // non-null.
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());

            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanParams);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);

        if (ScaleBleUtils.isQNScale(scanResult) && ScanFilter.isSupportedDevice(scanResult)) {
            if (scaleType == 123) {
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.buildData(scanResult);
                status = CheckStatus.OK;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return kitchenDevice;
            }

            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            status = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
        status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return null;
    }


    /**
     * 注册wifi秤
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback resultCallback) {
        // 不能是wsp秤
        if (bleDevice.getDeviceType() == 140) {
            // WSP devices are refused before the general type test below, with their own log
            // message.
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 检查蓝牙秤是否是wifi秤
        if (bleDevice.getDeviceType() != 100 || !bleDevice.isSupportWifi()) {
            // Only type 100 with Wi-Fi support passes; any other type, or a type-100 scale without
            // Wi-Fi, gives ERROR_DEVICE_TYPE.
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 检查是否已经注册过
        if (registeredMacs.size() > 0 && registeredMacs.contains(bleDevice.getMac())) {
            // registeredMacs lives only in this instance; a MAC already in it returns OK without a
            // request. The list and the callback are handed to WiFiRegisterTask below.
            status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        try {
            // 开始异步注册
            new WiFiRegisterTask(this, resultCallback, registeredMacs).execute(new String[]{appId, bleDevice.getMac(), bleDevice.getModeId()});
        } catch (Exception e) {
            // Only a failure while starting the task is caught here.
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());

            status = CheckStatus.ERROR_REGISTER_DEVICE;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 连接设备并配网
     */
    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser user, QNWiFiConfig wiFiConfig, QNResultCallback resultCallback) {
        // 不能是wsp秤
        if (bleDevice.getDeviceType() == 140) {
            // Requires a non-WSP device with Wi-Fi support and a config passing its own password
            // and SSID checks, stores the config on connectionReceiver, then runs connectDevice,
            // which reports the final result.
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 检查蓝牙秤是否是wifi秤
        if (!bleDevice.isSupportWifi()) {
            resultCallback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        // 检查wiFi数据的合法性
        if (!wiFiConfig.checkPWDVail() || !wiFiConfig.checkSSIDVail()) {
            resultCallback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }

        // connectionReceiver exists only after initSdk reached registerConnectionReceivers, so its
        // absence is reported as not initialised.
        if (connectionReceiver == null) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Stored before connectDevice, so it stays set even when connectDevice then rejects the
        // call.
        connectionReceiver.setWiFiConfig(wiFiConfig);
        connectDevice(bleDevice, user, resultCallback);
    }

    /**
     * Installs a wrapper on the external log manager that forwards each log line to logListener; a
     * null listener still installs the wrapper, which then drops the lines.
     */
    public void setLogListener(final QNLogListener logListener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String bleLog) {
                if (logListener != null) {
                    logListener.onLog(bleLog);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }


    /**
     * Runs the connectDevice checks and state updates but starts no service; it returns a
     * QNBleProtocolHandler built from the scale entity, user, device and delegate instead. Unlike
     * connectDevice, a null user is refused, connectionReceiver is not updated, and the category
     * is 130 for Wi-Fi devices or 100 otherwise.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user,
                                                     QNBleProtocolDelegate delegate, @NonNull QNResultCallback resultCallback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!initialized) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        // Recorded before algorithm selection, so an ERROR_USER_SHAPE_GOAL_TYPE result still
        // leaves this device current.
        connectedDevice = device;
        connectedUser = user;

        // 更新dataReceiver
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        // 更新scaleReceiver
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }

        // 设置配置
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = config == null ? 0 : config.getUnit();
        int unitType = UnitConverter.toScaleUnit(unit);
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale BleScale = new BleScale();

        int atch = AlgorithmSelector.select(user.getUserShape(), user.getUserGoal());
        if (atch == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }
        if (atch == 0 || atch == 10) {// 使用设备自身的算法
            atch = device.getDefaultAlgorithm();
        }
        BleScale.setAlgorithm(atch);
        BleScale.setMac(device.getMac());
        if (device.isSupportWifi()) {  //判断是否是wifi配网的设备
            BleScale.setScaleCategory(130);
        } else {
            BleScale.setScaleCategory(100);
        }
        BleScale.setModelId(device.getModeId());

        status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
        return new QNBleProtocolHandler(BleScale, bleUser, device, delegate, context);
    }


    /**
     * 设置Notification上的文字，只返回初始化状态
     */
    public void setNotificationInfo(@NonNull String titleStr, @NonNull String contentStr, @NonNull QNResultCallback resultCallback) {
        // Only reports state: before initialisation it repeats whatever status the last call left,
        // afterwards it reports OK.
        if (resultCallback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }

        if (!initialized) {
            // status may hold a code set by any earlier call, not only by initSdk.
            resultCallback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + status.getMsg());
            return;
        }

        status = CheckStatus.OK;
        resultCallback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 校验传入的数据和加密数据中的内容是否一致，一致时生成测量数据
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance, int secResistance, int heartRate, String data, Date measureDate) {
        // Decrypts data and checks that weight, measure time, model id, heart rate and both
        // resistances match the arguments; a decryption failure, parse error or any mismatch
        // returns null. On a match it builds a stored-data record from the arguments, derives two
        // resistance values and returns its generated scale data.
        QNScaleStoreData storeData = new QNScaleStoreData();
        // data 是否合法
        final String dataJson = EncryptUtils.decrypt(data);
        QNLogUtils.error("dataJson=", dataJson);
        // A null decryption result means data cannot be checked, so nothing is built.
        if (dataJson == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }

        String mac = "";
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            String dataModelId = jsonObject.getString("model_id");
            // optString tolerates a missing MAC, while the other getters throw JSONException when
            // their key is absent.
            mac = jsonObject.optString("mac");
            Double dataWeight = jsonObject.getDouble("weight");
            // measure_time may be a string or a number; its type decides how measureDate is
            // rendered for comparison.
            Object dataMeasureTime = jsonObject.get("measure_time");
            int dataResistance = jsonObject.getInt("resistance_50");
            int dataSecResistance = jsonObject.getInt("resistance_500");
            int dataHeartRate = jsonObject.getInt("heart_rate");

            // Exact double comparison: 60.0 against 60.05 fails.
            if (dataWeight.doubleValue() != weight) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + dataWeight);
                return null;
            }

            Object measureTime;
            // A string time is compared in "yyyy-MM-dd HH:mm:ss" form in the default time zone, a
            // numeric one as whole seconds. Example: measureDate 5,500 ms after the epoch becomes
            // 5.
            if (dataMeasureTime instanceof String) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = dateFormat.format(measureDate);
            } else {
                measureTime = measureDate.getTime() / 1000;
            }

            // Both sides are turned into strings and compared ignoring case.
            if (!String.valueOf(dataMeasureTime).equalsIgnoreCase(String.valueOf(measureTime))) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measureTime + ",hMeaureTime=" + dataMeasureTime);
                return null;
            }

            // The decrypted model id must be present and equal modeId exactly.
            if (TextUtils.isEmpty(dataModelId) || !dataModelId.equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + dataModelId + "modeId：" + " " + modeId);
                return null;
            }

            if (dataHeartRate != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + dataHeartRate);
                return null;
            }

            // Resistances are ints, so the 0.5 tolerance means any difference of 1 or more
            // rejects. Example: 500 against 501 fails.
            if ((Math.abs(resistance - dataResistance) > 0.5 ||
                    Math.abs(secResistance - dataSecResistance) > 0.5)) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + dataResistance);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + dataSecResistance);
                return null;
            }


        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        // This local variable shadows the field; the API's current device is not changed.
        QNBleDevice connectedDevice = new QNBleDevice();
        connectedDevice = connectedDevice.buildFromMac(mac, modeId);

        storeData.setUser(user);
        storeData.setWeight(weight);
        // Stored resistances are recombined from the inputs with half-up rounding: Resistance50 =
        // 3 × secResistance − 1.5 × resistance, Resistance500 = 1.5 × resistance − secResistance.
        // Example: resistance 501 and secResistance 400 give 1200 − 751.5 = 448.5 → 449, and 751.5
        // − 400 = 351.5 → 352.
        storeData.setResistance50(new BigDecimal(String.valueOf(secResistance * 3 - resistance * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf(resistance * 1.5 - secResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setBleDevice(connectedDevice);
        return storeData.generateScaleData();
    }

    /**
     * 获取当前手机系统蓝牙状态
     *
     * @return QNBLEState的序号
     */
    public int getCurSystemBleState() {
        // Returns an ordinal of QNBLEState, so callers depend on the enum's declaration order.
        // Checks go support, BLUETOOTH permission, then adapter state; turning-on and turning-off
        // states yield Unknown.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        int adapterState = BleUtils.getBluetoothAdapter(context).getState();
        if (adapterState == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (adapterState == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }

        return QNBLEState.Unknown.ordinal();
    }

    /**
     * Static nested class holding the context weakly, so pending messages do not keep it alive;
     * handleMessage returns early once the reference is cleared. disconnectByMac uses it for
     * postDelayed.
     */
    private static class ReceiverHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ReceiverHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context ctx = contextRef.get();
            if (ctx == null) {
                return;
            }
        }
    }

    /**
     * Holds the single QNBleApi; the lint suppression covers the static field that keeps the
     * instance and its application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            // Created only when absent, so the context of the first call is the one kept.
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * ApiAsyncTask subclass that runs the file check for initSdk. The Object-typed overrides cast
     * their arguments and forward to the typed overloads: prepare does nothing,
     * loadFileInBackground runs initFromFirstData with isLocal false, and onLoadFinished clears
     * api.resultCallback.
     */
    private static class InitTask extends ApiAsyncTask {
        public InitTask(QNBleApi api) {
            super(api);
        }

        protected void prepare(QNBleApi api) {

        }

        protected Void loadFileInBackground(QNBleApi api, String... params) {
            String filePath = params[0];
            // An empty path or a missing callback ends the task with only a log entry; the caller
            // gets no result.
            if (TextUtils.isEmpty(filePath) || api.resultCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
                return null;
            }

            api.initFromFirstData(params[0], false, api.resultCallback);
            return null;
        }

        protected void onLoadFinished(QNBleApi api, Void aVoid) {
            // Cleared once loading finishes; the callback already passed down as a parameter,
            // including into fetchRemoteFile, is unaffected.
            api.resultCallback = null;
        }

        @Override
        protected void onLoadFinished(Object api, Object result) {
            onLoadFinished((QNBleApi) api, (Void) result);
        }

        @Override
        protected Object loadFileInBackground(Object api, Object[] params) {
            return loadFileInBackground((QNBleApi) api, (String[]) params);
        }

        @Override
        protected void prepare(Object api) {
            prepare((QNBleApi) api);
        }
    }
}
