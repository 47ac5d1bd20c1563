/*
 * Acts as the one public entry point for finding, connecting to and reading Bluetooth scales, with
 * one process-wide instance kept by InstanceHolder. Initialization decodes a config file, may
 * refresh it from a server, and checks the app id and package name; only a passing check sets
 * sdkInitialized, which nearly every other public call tests first. The listener setters create
 * and register broadcast receivers. The connect methods copy the chosen device and user into those
 * receivers, then build a BleScale and start the connection service that matches the device type.
 * Results go to QNResultCallback, and the static lastStatus keeps the most recent status.
 */
package com.qn.device.out;

import sdk.internal.core.config.QNConfigManager;
import sdk.internal.core.config.UnitConverter;
import sdk.internal.core.receiver.BluetoothStateReceiver;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.receiver.DiscoveryReceiver;
import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.AsyncLoadTask;
import sdk.internal.core.util.AuthRequester;
import sdk.internal.core.util.BirthdayUtils;
import sdk.internal.core.util.CoordinateCodec;
import sdk.internal.core.util.FileDataDecoder;
import sdk.internal.core.util.FileReader;
import sdk.internal.core.util.PrefsStore;
import sdk.internal.core.util.ScaleScanHelper;
import sdk.internal.core.util.SdkDataHolder;
import sdk.internal.core.util.WeightFormatter;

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

import com.kitnew.ble.utils.NewUtils;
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
 * Expected call order: getInstance, then initSdk, then the listener setters, then discovery and
 * the connect calls. Each later step checks sdkInitialized or a receiver that an earlier step
 * created, and reports an error status through the callback when that piece is missing.
 */
public class QNBleApi implements QNUnit {
    /**
     * Scan identifier passed to BleScanService.startScan by both startScan forms used in
     * startBleDeviceDiscovery, so every scan started here carries the same id.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Static, so every caller shares it. Each public method overwrites it with the outcome it
     * reports. Some paths echo it back unchanged instead of setting a fresh value
     * (stopBleDeviceDiscovery, and setNotificationInfo before init), so their result depends on
     * whatever call ran before them. It starts as not-initialized.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * The gate that nearly every public method checks. verifyPackageName sets it true only when
     * checkAppId passes, and checkAppId clears it at its start, so a repeated initialization makes
     * the API unavailable until the new check completes.
     */
    static boolean sdkInitialized = false;
    /**
     * Always the application context, taken in the constructor, so the long-lived singleton holds
     * no Activity.
     */
    private Context context;
    /**
     * Posts the delayed result in disconnectByMac and is handed to every DiscoveryReceiver this
     * class creates.
     */
    private ApiHandler handler;
    /**
     * Stores, under the app id as key, the time in milliseconds of the last successful server
     * fetch; requestAuthFile reads it to throttle fetches.
     */
    private PrefsStore prefsStore;

    /**
     * Callback of a pending file-based init. It is set before InitTask starts, read by the task
     * instead of the method argument, and set back to null in finishInit.
     */
    private QNResultCallback initCallback;


    /**
     * Stays set after setBleDeviceDiscoveryListener(null), which clears only discoveryReceiver, so
     * startBleDeviceDiscovery checks both fields.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Created by registerBluetoothReceivers during initSdk, so it is null before the first
     * initSdk. It also carries the Wi-Fi config that connectDeviceSetWiFi parks for connectDevice.
     */
    private ConnectionReceiver connectionReceiver;
    /**
     * Replaced on every non-null setBleDeviceDiscoveryListener call and set to null on a null
     * call.
     */
    private DiscoveryReceiver discoveryReceiver;
    /**
     * Shared by registerBluetoothReceivers and setBleStateListener. It is non-null only while
     * registered on the context, because every path that unregisters it also either sets it to
     * null or registers it again.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Created by setDataListener together with scaleReceiver. Both must be non-null before
     * connectDevice, connectWspDevice, connectUserScaleDevice or buildProtocolHandler will
     * proceed.
     */
    private ScaleDataReceiver dataReceiver;
    /**
     * Only required by connectWspDevice and connectUserScaleDevice when their config carries an
     * OTA config.
     */
    private OtaEventReceiver otaReceiver;
    /**
     * Created by setKitchenDataListener; connectBleKitchenDevice fails with a missing-listener
     * status while it is null.
     */
    private KitchenDataReceiver kitchenReceiver;
    /**
     * Paired with dataReceiver, and built from the same listener in setDataListener.
     */
    private ScaleEventReceiver scaleReceiver;

    /**
     * Set by each initSdk overload that gets past its argument checks. decodeFileData, checkAppId
     * and registerWiFiBleDevice all read it.
     */
    private String appId;
    /**
     * Package names allowed by the last decoded file, split from its comma-separated list. An
     * empty list means checkAppId lets any package pass.
     */
    private List<String> packageNames = new ArrayList<>();

    /**
     * Set by connectBleKitchenDevice and never cleared here. disconnectByMac compares its mac
     * before looking at currentDevice.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Device of the latest successful connect or protocol-handler setup. It drives the type
     * branching in stopBleDeviceDiscovery and disconnectByMac, and disconnectByMac clears it after
     * the 200 ms delay when it still holds the device that was disconnected.
     */
    private QNBleDevice currentDevice;
    /**
     * Last Wi-Fi settings built by connectWspDevice or connectUserScaleDevice; it is replaced, not
     * merged, on each call that has a Wi-Fi config.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * User paired with currentDevice. New data receivers start from it in setDataListener.
     */
    private QNUser currentUser;
    /**
     * Written together with notificationContent by setNotificationInfo once the SDK is
     * initialized.
     */
    private String notificationTitle = "";
    private String notificationContent = "";

    /**
     * Macs already handled by registerWiFiBleDevice. A mac found here makes that call answer OK
     * without a new request. The same list object is handed to WifiRegisterTask.
     */
    private List<String> wifiRegisteredMacs = new ArrayList<>();

    /**
     * Reads the encoded init file at the given path and passes its text to decodeFileData. isLocal
     * tells decodeFileData whether the text came from the cached copy (true) or from the file the
     * app supplied (false). Every failure in this method is reported as ERROR_FIRST_DATA_FILE_URI.
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        // Existence is checked through FileReader with the context, so the path is resolved the
        // way FileReader resolves it; a missing file goes to the else branch below.
        if (FileReader.exists(context, firstDataFilePath)) {
            String jsonStr = FileReader.readContent(context, firstDataFilePath);
            // Removes newline characters and surrounding whitespace so the encoded text reaches
            // the decoder as a single piece.
            jsonStr = jsonStr.replaceAll("\\n", "").trim();
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "initSdk--初始化文件读取数据:" + jsonStr + "；isLocal：" + isLocal);

            if (jsonStr == null) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // A file that is empty or holds only whitespace is reported with the same bad-path
            // status as a missing file, not as a bad file.
            if (jsonStr.isEmpty()) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            // From here on the callback is answered by decodeFileData or by what it calls.
            decodeFileData(jsonStr, isLocal, callback);
        } else {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "initSdk--初始化文件地址错误" + ",firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    // 解秘FileData，并且完成对FileData数据的更新
    private void decodeFileData(String fileJsonStr, boolean isLocal, QNResultCallback callback) {
        //解密
        String json = NewUtils.jiem(fileJsonStr);
        // Logs through companyLog, kept apart from the plain log calls used elsewhere in this
        // class.
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.5", "decodeFileData：" + json);
        // FileDataDecoder returns null when the decoded text cannot be turned into a FileData;
        // that case ends in the else branch with ERROR_INIT_FILE.
        FileData fileData = FileDataDecoder.decode(json);
        if (fileData != null) {
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.5", "decodeFileData--fileData：" + fileData);
            // For a cached copy, the data already stored wins when it is newer (a larger
            // SdkDataHolder.updateTimeStamp) or belongs to a different app id. The cached file is
            // then not saved, and the package check runs on what is already held. Example: stored
            // stamp 200 and cached file stamp 150 gives 200 > 150, so the cached file is skipped.
            if (isLocal && (SdkDataHolder.updateTimeStamp > fileData.getUpdateTimeStamp() ||
                    !SdkDataHolder.appId.equals(fileData.getAppId()))) {
                verifyPackageName(callback);
                return;
            }
            // The app id is compared ignoring case here. The package list is one comma-separated
            // string tested with contains, so a package name that appears as a substring of the
            // list passes this step; checkAppId later compares whole names from the split list.
            if (appId.equalsIgnoreCase(fileData.getAppId())) {
                if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                    if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                }
            } else {
                // A file made for another app id stops here before anything is stored, so
                // SdkDataHolder keeps its earlier content.
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // The file is stored only after both checks pass, and checkAppId then reads
            // SdkDataHolder.appId from it.
            SdkDataHolder.save(fileData);
            // A server fetch happens only for a file the app supplied (isLocal false) whose server
            // type is 0. Cached copies never trigger another fetch, which keeps requestAuthFile
            // from looping back into itself through loadFirstDataFile.
            boolean isRequest = (fileData.getServerType() == 0 && !isLocal);
            // The list is rebuilt from this file on every decode, so a file without a package list
            // removes any restriction left by an earlier file.
            packageNames.clear();
            if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
            }
            // In the server branch the package check runs first on the data just stored and
            // answers the callback. requestAuthFile may then answer it again after processing the
            // fetched or cached file, so callers can receive more than one result.
            if (isRequest) {
                QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                verifyPackageName(callback);
                requestAuthFile(appId, callback);
            } else {
                // Offline branch: the result depends only on the file just stored and the app's
                // package name.
                verifyPackageName(callback);
                QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
            }
        } else {
            // logAndWrite is used for failures that the log should keep, here with the decoded
            // text included.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "decodeFileData--解析出来的数据异常：" + json);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    // 包名校验
    private void verifyPackageName(QNResultCallback callback) {
        // checkAppId only sets lastStatus; this method turns that status into sdkInitialized and
        // the callback answer.
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            // On success a default scan config is installed in ScanConfigManager before
            // sdkInitialized becomes true and before the callback runs.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "包名校验成功");
        } else {
            // A failed check leaves the API locked until a later initialization passes.
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    // 请求服务器上的数据
    private void requestAuthFile(String appId, QNResultCallback callback) {
        // A missing entry reads as 0, so the first request for an app id goes to the server.
        long lastRequest = prefsStore.getLong(appId, 0);
        // 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes. Example: a fetch 10 minutes ago gives
        // 600,000 < 1,800,000, so the cached copy is loaded with isLocal true and the server is
        // not called.
        if ((System.currentTimeMillis() - lastRequest) < (30 * 60 * 1000)) {
            // The cached copy lives at the path FileReader reports for this context;
            // loadFirstDataFile reports a missing copy as a bad file path.
            String firstDataFilePath = FileReader.getLocalFilePath(context);
            loadFirstDataFile(firstDataFilePath, true, callback);
            return;
        }

        try {
            // The raw result stays encoded for caching below and is only decoded here to read the
            // status field.
            String result = AuthRequester.request(appId);
            String json = NewUtils.jiem(result);
            QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.5", "请求结果:", json);
            JSONObject object = new JSONObject(json);
            // getString throws JSONException when the code field is absent, which lands in the
            // catch below like any other failure.
            String status = object.getString("code");
            // Code "50000" is reported as an invalid app id and ends the method. "20001" is thrown
            // so it joins the generic failure path below. Any other code counts as success.
            if (status.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (status.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                // The timestamp is saved before the cache write, so a failed write still starts
                // the 30-minute window.
                prefsStore.putLong(appId, System.currentTimeMillis());
                // 缓存数据
                if (FileReader.writeContent(context, result)) {
                    String firstDataFilePath = FileReader.getLocalFilePath(context);
                    loadFirstDataFile(firstDataFilePath, true, callback);
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
            }
        } catch (Exception e) {
            // Any failure here, including JSON errors and the two exceptions thrown above, falls
            // back to the cached copy when one exists, or else to a package check on the data
            // SdkDataHolder already holds.
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "请求异常" + e.getLocalizedMessage());
            // 本地没有缓存的配置文件时，直接进行包名校验
            if (!FileReader.hasLocalFile(context)) {
                QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
            } else {
                String firstDataFilePath = FileReader.getLocalFilePath(context);
                loadFirstDataFile(firstDataFilePath, true, callback);
            }
        }
    }

    // 校验appId
    private void checkAppId(String appId) {
        // Cleared first so the API stays locked during the check whatever its earlier state was.
        sdkInitialized = false;
        String localAppId = SdkDataHolder.appId;
        // Compares with the stored app id using case-sensitive equals, unlike the case-insensitive
        // match in decodeFileData. A null appId fails with ERROR_INVALIDATE_APP_ID.
        if (appId != null && appId.equals(localAppId)) {
            // No package list means no restriction, so any package is accepted.
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
                return;
            }
            String packageName = context.getPackageName();
            // Whole-name comparison against each split entry. Example: list [a.b, a.c] with
            // package a.c gives OK, while package a gives ERROR_PACKAGE_NAME.
            for (String s : packageNames) {
                if (s.equals(packageName)) {
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /**
     * Only InstanceHolder calls this. A fresh QNConfig is installed into QNConfigManager, so
     * creating the singleton replaces whatever config was held there.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        // ApiHandler uses Handler's no-argument constructor, which binds to the Looper of the
        // calling thread and throws when that thread has none. The first getInstance call must
        // therefore run on a thread with a Looper, and delayed disconnect results run on that
        // thread.
        this.handler = new ApiHandler(context.getApplicationContext());
        prefsStore = PrefsStore.getInstance(context.getApplicationContext());
        QNConfig config = new QNConfig();
        QNConfigManager.getInstance().setConfig(config);
    }

    /**
     * 获得实例化对象
     *
     * @param context Context
     *
     * @return QNBleApi
     */

    public static QNBleApi getInstance(Context context) {
        // Only the first call creates the instance. Later contexts are ignored and the same object
        // is returned each time.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 初始化SDK
     *
     * @param appId     应用的appId
     * @param uri       初始化文件的uri
     * @param callback  状态监听
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        // A null callback only logs. Every other argument failure sets lastStatus and answers
        // without changing appId or registering receivers.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--callback为null");
        } else {
            if (appId == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--appId为null");
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (uri == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--uri为null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (!BleUtils.isSupportBLE(context)) {
                lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "initSdk--手机设备不支持蓝牙BLE");
            } else {
                // appId must be set before InitTask runs, because decodeFileData and checkAppId
                // read the field and not a parameter.
                this.appId = appId;
                try {
                    // new File(URI) throws IllegalArgumentException for a URI that is not an
                    // absolute, hierarchical file URI, and that lands in the catch below as
                    // ERROR_ILLEGAL_ARGUMENT.
                    File dataFile = new File(uri);
                    String dataFilePath = dataFile.getAbsolutePath();
                    // Set before execute because the task reads this field and not the callback
                    // argument.
                    initCallback = callback;
                    new InitTask(this).execute(dataFilePath);
                } catch (Exception e) {
                    // Receiver registration after this catch still runs when the URI was rejected.
                    e.printStackTrace();
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "uri异常：" + e.toString());
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }

                // 注册蓝牙管理器需要的receiver
                registerBluetoothReceivers();
            }
        }
    }

    /**
     * Runs loadFirstDataFile through AsyncLoadTask, which hands the QNBleApi passed in back to
     * each step. The task's only call passes isLocal false, so the supplied file may trigger a
     * server fetch.
     */
    private static class InitTask extends AsyncLoadTask<QNBleApi, String, Void> {
        public InitTask(QNBleApi asyncTaskManager) {
            super(asyncTaskManager);
        }

        @Override
        protected void prepare(QNBleApi asyncTaskManager) {

        }

        @Override
        protected Void loadFileInBackground(QNBleApi asyncTaskManager, String... params) {
            // Skipped when the path is empty or initCallback has already been cleared, in which
            // case no result reaches the caller.
            if (!TextUtils.isEmpty(params[0]) && asyncTaskManager.initCallback != null) {
                asyncTaskManager.loadFirstDataFile(params[0], false, asyncTaskManager.initCallback);

            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
            }
            return null;
        }

        @Override
        protected void finishInit(QNBleApi asyncTaskManager, Void values) {
            // Clearing the field lets a later initSdk install its own callback. Callbacks already
            // passed on to loadFirstDataFile and requestAuthFile are held as parameters and are
            // not affected.
            asyncTaskManager.initCallback = null;
        }
    }


    /**
     * 初始化SDK
     *
     * @param appId     应用的appId
     * @param filePath  初始化文件内容
     * @param callback  状态监听
     */
    public void initSdk(String appId, String filePath, boolean isLocal, QNResultCallback callback) {
        // The filePath argument is never opened. Its text is decoded the same way as file
        // contents, then checked and stored right here without a timestamp comparison or a server
        // fetch.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--callback为null");
        } else {
            if (appId == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--appId为null");
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (TextUtils.isEmpty(filePath)) {
                QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "initSdk--fileContent为null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (!BleUtils.isSupportBLE(context)) {
                lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--手机设备不支持蓝牙BLE");
            } else {
                this.appId = appId;
                // Set here as in the other overloads; this path answers through the callback
                // parameter and never runs InitTask.
                initCallback = callback;
                // Same newline and whitespace stripping as loadFirstDataFile, so text copied from
                // a file decodes the same way.
                String json = filePath.replaceAll("\\n", "").trim();
                String optionsJson = NewUtils.jiem(json);
                QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "decodeFileData：" + optionsJson);
                FileData fileData = FileDataDecoder.decode(optionsJson);
                // A failed decode returns before the receivers below are registered. The app id
                // and package failures that follow also return before registration, unlike the URI
                // and path overloads, which always register.
                if (fileData == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "decodeFileData--解析出来的数据异常：" + optionsJson);
                    lastStatus = CheckStatus.ERROR_INIT_FILE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                } else {
                    // Same app id and package-list checks as decodeFileData, including the
                    // case-insensitive app id match and the contains test on the list string.
                    if (this.appId.equalsIgnoreCase(fileData.getAppId())) {
                        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                            if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "decodeFileData--包名异常：");
                                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                                return;
                            }
                        }
                    } else {
                        lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "decodeFileData--APPID异常：" + fileData.getAppId());
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        return;
                    }
                    // Stored before verifyPackageName, which reads the app id through
                    // SdkDataHolder. packageNames is not rebuilt on this path, so checkAppId uses
                    // whatever list an earlier decode left.
                    SdkDataHolder.save(fileData);
                    verifyPackageName(callback);
                }

                // 注册蓝牙管理器需要的receiver
                registerBluetoothReceivers();
            }
        }
    }


    /**
     * 初始化SDK
     *
     * @param appId             应用的appId
     * @param firstDataFileUrl  初始化文件地址
     * @param callback          状态监听
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFileUrl, @NonNull QNResultCallback callback) {
        // Same flow as the URI overload, except the string goes to InitTask unchanged as a path. A
        // bad path is therefore reported by loadFirstDataFile as ERROR_FIRST_DATA_FILE_URI, not in
        // the catch here.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--callback为null");
        } else {
            if (appId == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--appId为null");
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (firstDataFileUrl == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--firstDataFile为null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (!BleUtils.isSupportBLE(context)) {
                lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "initSdk--手机设备不支持蓝牙BLE");
            } else {
                this.appId = appId;
                try {
                    initCallback = callback;
                    // The catch below covers exceptions raised while creating or starting the
                    // task, not failures inside the file processing.
                    new InitTask(this).execute(firstDataFileUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "读取文件数据异常：" + e.toString());
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }

                // 注册蓝牙管理器需要的receiver
                registerBluetoothReceivers();
            }
        }
    }


    /**
     * 开始蓝牙设备扫描
     * 扫描发现设备后的结果，请通过在setBleDeviceDiscoveryListener时设置的listener获取
     *
     * @param callback  状态监听
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // A null callback returns silently, with no scan and no status change.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (sdkInitialized) {
            // Both must be present. setBleDeviceDiscoveryListener(null) clears only the receiver,
            // so the receiver shows whether a listener is still registered.
            if ((discoveryListener == null) || (discoveryReceiver == null)) {
                lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "startBleDeviceDiscovery--但是没有设置扫描监听");
                return;
            }
            // checkBleEnvironment has already answered the callback when it returns false, so this
            // path only logs.
            if (!checkBleEnvironment(callback)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
                return;
            }
            boolean notCheckGps = false;
            QNConfig config = QNConfigManager.getInstance().getConfig();
            if (config != null) {
                notCheckGps = config.isNotCheckGPS();
                // With enhanced broadcast on, the phone starts advertising before the scan starts;
                // stopBleDeviceDiscovery stops it again.
                if (config.isEnhanceBleBroadcast()) {
                    sendEnhancedAdvertise(config);
                }
            }
            // targetSdk与系统版本均大于30时不检测定位
            if (context.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
                notCheckGps = true;
            }
            // Both forms pass SCAN_ID; only the three-argument form passes the flag that skips the
            // location check.
            if (notCheckGps) {
                BleScanService.startScan(context, SCAN_ID, notCheckGps);
            } else {
                BleScanService.startScan(context, SCAN_ID);
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "startBleDeviceDiscovery--开始蓝牙扫描");
            // OK only means the scan was requested. Devices found and scan failures reach the
            // listener through DiscoveryReceiver's registered actions.
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }


    /**
     * 注册蓝牙设备搜索的监听。注意，只有监听了才能获取到搜索的设备
     *
     * @param listener QNBleDeviceDiscoveryListener
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops and unregisters the current receiver but leaves discoveryListener
        // set, which is why startBleDeviceDiscovery also checks the receiver.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                try {
                    // Unregistering is wrapped so an exception from LocalBroadcastManager is only
                    // printed and the field is still cleared below.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // The previous receiver is unregistered without calling stop, unlike in the null
            // branch above.
            if (discoveryReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.discoveryListener = listener;
            // Each new receiver gets the listener, the shared handler and the application context.
            discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, context);
            // Registered for four actions: device appeared, scan started, scan stopped and scan
            // failed.
            IntentFilter discoveryFilter = new IntentFilter();
            discoveryFilter.addAction("action_device_appear");
            discoveryFilter.addAction("action_start_scan");
            discoveryFilter.addAction("action_stop_scan");
            discoveryFilter.addAction("action_scan_fail");
            LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, discoveryFilter);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }


    /**
     * 停止蓝牙扫描
     *
     * @param callback 状态监听
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // The enhanced advertise is stopped whenever the config has it on, before any device
        // check.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        if (this.currentDevice != null) {
            // With a current device of type 120, 121, 123 or 124, this only notifies the listener
            // and answers the callback; the receiver is not stopped. With a current device of any
            // other type, the receiver is stopped and the callback is answered.
            if (discoveryListener != null && (this.currentDevice.getDeviceType() == 124 || this.currentDevice.getDeviceType() == 121
                    || this.currentDevice.getDeviceType() == 120 || this.currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            } else if (this.currentDevice.getDeviceType() != 124 && this.currentDevice.getDeviceType() != 121
                    && this.currentDevice.getDeviceType() != 120 && this.currentDevice.getDeviceType() != 123) {
                if (discoveryReceiver != null) {
                    discoveryReceiver.stop();
                }
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        } else {
            // With no current device the receiver is stopped when present, and the callback is
            // answered even when no receiver exists.
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "stopBleDeviceDiscovery--停止蓝牙扫描");
            }

            // In every branch where the callback is answered, it reports lastStatus instead of a
            // fresh OK, so it repeats the status of whichever call ran last.
            if (callback == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "stopBleDeviceDiscovery--callback==null");
            } else {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }


    /**
     * 连接设备并开始测量
     *
     * @param device        体脂秤的设备
     * @param inputUser     user的实体类，为null时使用默认用户
     * @param callback      状态监听
     */

    public void connectDevice(@NonNull QNBleDevice device, QNUser inputUser, @NonNull QNResultCallback callback) {
        // Only a null callback returns silently. Every other failure sets lastStatus and answers
        // the callback.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--callback==null");
        } else {
            if (!sdkInitialized) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice还未初始化就调用了此方法");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--" + lastStatus.getMsg());
            } else if (device != null && !TextUtils.isEmpty(device.getMac())) {
                QNUser qnUser;
                // A null user gets a default built here: fixed id, height 170, male, birthday 30
                // years before today, athlete type 0, no shape, no goal, and zero clothes weight,
                // index and secret.
                if (inputUser == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--qnUser==null,构建默认user");
                    QNUser user = new QNUser();
                    Calendar cal = Calendar.getInstance();            // 当前日期
                    cal.add(Calendar.YEAR, -30);
                    qnUser = user.configure("123456789", 170, "male",
                            cal.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "构建用户:" + qnUser);
                } else {
                    qnUser = inputUser;
                }

                // The receivers from setDataListener must exist; their absence is reported as a
                // missing data listener before the Bluetooth state is checked.
                if (this.dataReceiver == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--mDataEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                } else if (this.scaleReceiver == null) {
                    QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "connectDevice--mScaleEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                } else if (!checkBleEnvironment(callback)) {

                } else {
                    // toBleUser returns null for a gender it cannot use, which is reported as
                    // ERROR_USER_GENDER before any state changes.
                    BleUser user = qnUser.toBleUser(qnUser);
                    if (user == null) {
                        QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
                        lastStatus = CheckStatus.ERROR_USER_GENDER;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    } else {
                        // State is committed here, before algorithm matching. When matching fails
                        // below, currentDevice, currentUser and the receivers already point at
                        // this device and user.
                        this.currentDevice = device;
                        this.currentUser = qnUser;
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

                        // Maps the public unit (0 when no config exists) to the scale's unit code
                        // and writes it into the shared config held by ScaleConfigManager.
                        QNConfig config = QNConfigManager.getInstance().getConfig();
                        int scaleUnit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
                        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                        scaleConfig.setScaleUnit(scaleUnit);
                        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
                        BleScale bleScale = new BleScale();
                        // -1 means this shape and goal cannot be combined and ends the call. A
                        // result of 0 or 10 is replaced by the algorithm the device carries.
                        int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
                        if (algorithm == -1) {
                            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
                            return;
                        }

                        if (algorithm == 0 || algorithm == 10) {
                            algorithm = device.getAlgorithm();
                        }
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--使用算法:" + algorithm);
                        bleScale.setAlgorithm(algorithm);
                        bleScale.setMac(device.getMac());
                        bleScale.setModelId(device.getModeId());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--秤类型:" + device.getDeviceType());

                        // Category, first match wins: type 120 and not one-to-one gives 121 when
                        // dual broadcast, else 120; any one-to-one device gives 124; Wi-Fi support
                        // gives 130; otherwise 100. Example: a type 140 device with Wi-Fi gets 130
                        // here, then the 140 branch below replaces it with the device's own
                        // category.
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

                        // Service choice: type 120 or one-to-one uses the broadcast service, then
                        // type 140, then isHappyMove, then type 160; everything else uses the
                        // plain BLE service. A one-to-one type 140 device therefore takes the
                        // broadcast branch.
                        if (device.getDeviceType() == 120 || device.getOneToOne()) {
                            boolean notCheckGps = false;
                            QNConfig config1 = QNConfigManager.getInstance().getConfig();
                            if (config1 != null) {
                                notCheckGps = config1.isNotCheckGPS();
                                if (config1.isEnhanceBleBroadcast()) {
                                    sendEnhancedAdvertise(config1);
                                }
                                // setDuration(0) changes the shared config object in place, so
                                // getConfig callers see the new duration afterwards.
                                config1.setDuration(0);
                            }

                            ScaleBroadcastService.start(context, bleScale, user, notCheckGps);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--开启蓝牙广播秤连接服务");
                        } else if (device.getDeviceType() == 140) {
                            // The Wi-Fi config comes from connectionReceiver, where
                            // connectDeviceSetWiFi stores it just before calling this method.
                            // Without one, no Wi-Fi info is attached to the scale.
                            if (connectionReceiver != null) {
                                QNWiFiConfig wifiConfig = connectionReceiver.getWifiConfig();
                                if (wifiConfig != null) {
                                    // A fresh QNUserScaleConfig supplies the OTA url and
                                    // encryption, so those two values are whatever a new instance
                                    // returns, not values from the caller.
                                    QNUserScaleConfig config1 = new QNUserScaleConfig();
                                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                                    wspWiFIInfo.setWifiName(wifiConfig.getSsid());
                                    wspWiFIInfo.setWifiPassword(wifiConfig.getPwd());
                                    wspWiFIInfo.setServerUrl(wifiConfig.getServeUrl());
                                    wspWiFIInfo.setFotaUrl(config1.getOtaUrl());
                                    wspWiFIInfo.setEncryptionKey(config1.getEncryption());
                                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                                }
                            }

                            // For type 140 the device's own category replaces the one chosen
                            // above, the algorithm goes through convertForWsp with the athlete
                            // type, and the user is set to visitor mode with info sync on.
                            bleScale.setScaleCategory(device.getScaleCategory());
                            bleScale.setResistanceDisrupt(true);
                            user.setAlgorithm(AlgorithmMatcher.convertForWsp(user.getAthleteType(), algorithm));
                            user.setNeedSyncUserInfo(true);
                            user.setVisitorMode(true);
                            // Eight-electrode devices override the converted algorithm with 7 and
                            // mark the scale with setSupportWSPEight.
                            if (device.isSupportEightElectrodes()) {
                                bleScale.setSupportWSPEight(true);
                                user.setAlgorithm(7);
                            }

                            // VA scales go to ScaleVAManagerService and all other type 140 devices
                            // to the WSP service; disconnectByMac uses the same isVaScale split
                            // when stopping them.
                            if (device.isVaScale()) {
                                ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, user);
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--开启va蓝牙体脂秤连接服务");
                            } else {
                                ScaleWspBleService.start(context, bleScale, user);
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--开启wsp蓝牙体脂秤连接服务");
                            }

                        } else if (device.isHappyMove()) {
                            try {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                            } catch (Exception e) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--乐福秤连接服务不存在");
                            }
                        } else if (device.getDeviceType() == 160) {
                            // Type 160 devices use HeightScaleBleService, which disconnectByMac
                            // stops for that type.
                            HeightScaleBleService.start(context, bleScale, user);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--开启身高一体机连接服务");
                        } else {
                            // Category 127 forces algorithm 7 on both the scale and the user and
                            // keeps category 127 in place of the one chosen above.
                            if (device.getScaleCategory() == 127) {
                                bleScale.setAlgorithm(7);
                                user.setAlgorithm(7);
                                bleScale.setScaleCategory(device.getScaleCategory());
                            }

                            ScaleBleService.start(context, bleScale, user);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--开启蓝牙体脂秤连接服务");
                        }

                        // The status is reported once the service start has been requested;
                        // connection progress arrives later through the receivers.
                        lastStatus = CheckStatus.OK;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--蓝牙连接服务开启成功,开始连接");
                    }
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDevice--device==null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }

    //连接双模秤设备
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback callback) {
        // Only a null callback returns silently.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--callback==null");

        } else {
            if (!sdkInitialized) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--还未初始化就调用了此方法");

            } else if (device != null && !TextUtils.isEmpty(device.getMac())) {

                // Checks run in this order, each failure returning: config present, device type
                // 140, not both isChange and isRegist unless visitor, data and scale receivers, an
                // OTA receiver when an OTA config is given, then the Bluetooth state.
                if (wspConfig == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "QNWspConfig--config==null");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }

                // The wrong-type error uses a local status, so lastStatus keeps its earlier value.
                if (device.getDeviceType() != 140) {
                    CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(status.getCode(), status.getMsg());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
                    return;
                }

                // Example: visitor false with change and regist both true is rejected. With
                // visitor true the same flags pass, and visitor mode wins in the user-mode block
                // below.
                if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }


                if (this.dataReceiver == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--mDataEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

                } else if (this.scaleReceiver == null) {
                    QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--mScaleEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

                } else if (wspConfig.getOtaConfig() != null && this.otaReceiver == null) {
                    QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--mQNBleOTAEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

                } else if (!checkBleEnvironment(callback)) {

                } else {

                    // The user comes from the config, not from a separate parameter.
                    QNUser inputUser = wspConfig.getCurUser();
                    QNUser qnUser;
                    BleUser user;
                    // Without a current user, a bare BleUser is built (index and key -1, birthday
                    // now, no visitor mode, no sync) and mirrored into a QNUser. The user-mode
                    // block further down is skipped for this case because getCurUser is null.
                    if (inputUser == null) {
                        user = new BleUser();
                        user.setVisitorMode(false);
                        user.setNeedSyncUserInfo(false);
                        user.setUserIndex(-1);
                        user.setUserKey(-1);
                        user.setBirthday(new Date());
                        QNUser qnUser1 = new QNUser();
                        qnUser1.fromBleUser(user);
                        qnUser = qnUser1;
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--未设置用户信息直接进行配网");
                    } else {
                        qnUser = inputUser;
                        user = qnUser.toBleUser(inputUser);
                        if (user == null) {
                            lastStatus = CheckStatus.ERROR_USER_GENDER;
                            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                            return;
                        }
                    }

                    // These four flags are copied as they are: two from the user and two from the
                    // config.
                    user.setCloseMeasureBodyFat(qnUser.isMeasureFat());
                    user.setHideIndicator(qnUser.isIndicateDis());
                    user.setHideWeight(wspConfig.isHideWeight());
                    user.setCloseHeartRate(wspConfig.isCloseHeartRate());

                    // 编码上报的经纬度
                    if (device.isSupportBow()) {
                        // Only for devices that report isSupportBow. When both coordinates are
                        // given and pass CoordinateCodec.isValid, the encoded forms replace them
                        // inside wspConfig, so the caller's object changes. One or both missing
                        // only logs, and the values go to the scale as given.
                        String longitude = wspConfig.getLongitude();
                        String latitude = wspConfig.getLatitude();

                        if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                            if (CoordinateCodec.isValid(longitude) && CoordinateCodec.isValid(latitude)) {
                                wspConfig.setLongitude(CoordinateCodec.encode(longitude));
                                wspConfig.setLatitude(CoordinateCodec.encode(latitude));
                            } else {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                                return;
                            }
                        } else {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
                        }
                    }
                    // State is committed here, before algorithm matching, the user-mode checks and
                    // the Wi-Fi checks; a failure in any of those leaves currentDevice,
                    // currentUser and the receivers pointing at this device.
                    this.currentDevice = device;
                    this.currentUser = qnUser;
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
                    // Same unit mapping into the shared scale config as connectDevice.
                    QNConfig config = QNConfigManager.getInstance().getConfig();
                    int scaleUnit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
                    BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                    scaleConfig.setScaleUnit(scaleUnit);
                    ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
                    BleScale bleScale = new BleScale();

                    // Same algorithm rule as connectDevice: -1 fails, and 0 or 10 defer to the
                    // device's own algorithm.
                    int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
                    if (algorithm == -1) {
                        lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
                        return;
                    }
                    if (algorithm == 0 || algorithm == 10) {
                        algorithm = device.getAlgorithm();
                    }

                    bleScale.setAlgorithm(algorithm);
                    bleScale.setMac(device.getMac());
                    bleScale.setModelId(device.getModeId());
                    // Besides algorithm and mac, the scale carries resistance disrupt, bow
                    // support, the coordinates (encoded or as given), SN reading, screen-off
                    // delay, device-info reading and, when present, the OTA data and version.
                    bleScale.setResistanceDisrupt(true);
                    bleScale.setSupportBow(device.isSupportBow());
                    bleScale.setLongitude(wspConfig.getLongitude());
                    bleScale.setLatitude(wspConfig.getLatitude());
                    bleScale.setReadSN(wspConfig.isReadSN());
                    bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
                    bleScale.setSupportWSPReadSN(device.isSupportReadSN());
                    if (wspConfig.getOtaConfig() != null) {
                        WspOTAInfo wspOTAInfo = new WspOTAInfo();
                        wspOTAInfo.setOTAData(wspConfig.getOtaConfig().getOTAData());
                        wspOTAInfo.setOTAVer(wspConfig.getOtaConfig().getOTAVer());
                        bleScale.setWspOTAInfo(wspOTAInfo);
                    }
                    bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--秤类型:" + device.getDeviceType());
                    // Category is fixed at 131 here whatever category the device reports.
                    bleScale.setScaleCategory(131);
                    // The algorithm given to the user is the WSP form of the one set on the scale;
                    // both values are logged so they can be compared.
                    user.setAlgorithm(AlgorithmMatcher.convertForWsp(user.getAthleteType(), algorithm));
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + user.getAlgorithm());

                    // Eight-electrode devices override the converted algorithm with 7, as in
                    // connectDevice.
                    if (device.isSupportEightElectrodes()) {
                        bleScale.setSupportWSPEight(true);
                        user.setAlgorithm(7);
                    }
                    // 需要删除的用户index列表
                    if (!wspConfig.getDeleteUsers().isEmpty()) {
                        // getDeleteUsers must not return null, since isEmpty is called on it
                        // directly. Each index becomes a VisitUser in the shared
                        // WspUserDeleteConfig, and an empty list leaves whatever that config
                        // already holds.
                        List<VisitUser> deleteUsers = new ArrayList<>();
                        for (Integer userIndex : wspConfig.getDeleteUsers()) {
                            VisitUser visitUser = new VisitUser();
                            visitUser.setUserIndex(userIndex);
                            deleteUsers.add(visitUser);
                        }
                        WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
                    }


                    // User mode, checked in order: visitor turns on visitor mode and sync; regist
                    // sets the index to -1 and needs a secret in 1..9999; otherwise the index must
                    // be in 1..8 and isChange turns on sync. Example: regist with secret 0 gives
                    // ERROR_WSP_USER_SECRET, and a plain user with index 9 gives
                    // ERROR_WSP_USER_INDEX. These failures come after the delete list was written.
                    if (wspConfig.getCurUser() != null) {
                        if (wspConfig.isVisitor()) {
                            user.setVisitorMode(true);
                            user.setNeedSyncUserInfo(true);
                        } else if (wspConfig.isRegist()) {
                            user.setUserIndex(-1);
                            if (wspConfig.getCurUser().getSecret() < 1 ||
                                    wspConfig.getCurUser().getSecret() > 9999) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                                CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                                callback.onResult(status.getCode(), status.getMsg());
                                return;
                            }
                        } else if (!user.isVisitorMode()) {
                            if (wspConfig.getCurUser().getIndex() < 1
                                    || wspConfig.getCurUser().getIndex() > 8) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                                CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                                callback.onResult(status.getCode(), status.getMsg());
                                return;
                            }
                            if (wspConfig.isChange()) {
                                user.setNeedSyncUserInfo(true);
                            }
                        }
                    }

                    // Wi-Fi checks: ssid required; at least one of serveUrl and dataUrl; dataUrl
                    // fills a missing serveUrl inside the caller's config; otaUrl and encryption
                    // required, and encryption must be exactly 16 characters. Example: a
                    // 15-character key fails with ERROR_ILLEGAL_ARGUMENT.
                    if (wspConfig.getWifiConfig() != null) {
                        if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-wifi 配置名称为null");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(wspConfig.getDataUrl())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-dataUrl和ServeUrl 均为空");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(wspConfig.getDataUrl())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-将dataUrl赋值给ServeUrl");
                            wspConfig.getWifiConfig().setServeUrl(wspConfig.getDataUrl());
                        }

                        if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-otaUrl 为空");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-encryption 为空");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (wspConfig.getEncryption().length() != 16) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        // Stored in the wifiInfo field as well as on the scale, and replaced on
                        // each call that has a Wi-Fi config.
                        wifiInfo = new WSPWiFIInfo();
                        wifiInfo.setEncryptionKey(wspConfig.getEncryption());
                        wifiInfo.setFotaUrl(wspConfig.getOtaUrl());
                        wifiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
                        wifiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
                        wifiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
                        bleScale.setWspWiFIInfo(wifiInfo);
                    } else {
                        // Without a Wi-Fi config the scale gets null Wi-Fi info explicitly.
                        bleScale.setWspWiFIInfo(null);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice-配网信息为空");
                    }


                    // There is no VA branch in this method; connectUserScaleDevice is where VA
                    // scales are routed to their own manager.
                    ScaleWspBleService.start(context, bleScale, user);
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");

                    // OK means the WSP service was asked to start; progress and results arrive
                    // through the receivers.
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--device==null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }


    //连接用户管理秤设备
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig scaleConfig, QNResultCallback callback) {
        // Same flow as connectWspDevice with these differences: no coordinate handling, a user
        // list that decides which slots are deleted, serveUrl required with no dataUrl fallback,
        // non-WSP error codes for secret and index, and VA scales routed to ScaleVAManagerService.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--callback==null");

        } else {
            // Unlike connectWspDevice, an uninitialized SDK returns right here instead of through
            // an else chain; the outcome is the same status.
            if (!sdkInitialized) {
                lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--还未初始化就调用了此方法");
                return;
            }

            if (device != null && !TextUtils.isEmpty(device.getMac())) {

                if (scaleConfig == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "QNWspConfig--config==null");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }

                // Same type 140 requirement as connectWspDevice, again with a local status that
                // leaves lastStatus unchanged.
                if (device.getDeviceType() != 140) {
                    CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(status.getCode(), status.getMsg());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
                    return;
                }

                // Same rule as connectWspDevice: change and regist together are allowed only for
                // visitors.
                if (!scaleConfig.isVisitor() && scaleConfig.isChange() && scaleConfig.isRegist()) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
                    CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }


                if (this.dataReceiver == null) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--mDataEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

                } else if (this.scaleReceiver == null) {
                    QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--mScaleEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

                } else if (scaleConfig.getOtaConfig() != null && this.otaReceiver == null) {
                    QNLogUtils.error("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                    lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

                } else if (!checkBleEnvironment(callback)) {

                } else {

                    QNUser inputUser = scaleConfig.getCurUser();
                    QNUser qnUser;
                    BleUser user;
                    // Same bare default user as connectWspDevice when the config has no current
                    // user; the user-mode block below is skipped for it.
                    if (inputUser == null) {
                        user = new BleUser();
                        user.setVisitorMode(false);
                        user.setNeedSyncUserInfo(false);
                        user.setUserIndex(-1);
                        user.setUserKey(-1);
                        user.setBirthday(new Date());
                        QNUser qnUser1 = new QNUser();
                        qnUser1.fromBleUser(user);
                        qnUser = qnUser1;
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--未设置用户信息直接进行配网");
                    } else {
                        qnUser = inputUser;
                        user = qnUser.toBleUser(inputUser);
                        if (user == null) {
                            lastStatus = CheckStatus.ERROR_USER_GENDER;
                            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                            return;
                        }
                    }
                    // State is committed before algorithm matching and before the user and Wi-Fi
                    // checks, so later failures leave it set.
                    this.currentDevice = device;
                    this.currentUser = qnUser;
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
                    QNConfig config = QNConfigManager.getInstance().getConfig();
                    int scaleUnit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
                    BleScaleConfig scaleConfig1 = ScaleConfigManager.getInstance().getScaleConfig();
                    scaleConfig1.setScaleUnit(scaleUnit);
                    ScaleConfigManager.getInstance().setScaleConfig(scaleConfig1);
                    BleScale bleScale = new BleScale();

                    int algorithm = AlgorithmMatcher.match(qnUser.getUserShape(), qnUser.getUserGoal());
                    if (algorithm == -1) {
                        lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
                        return;
                    }

                    if (algorithm == 0 || algorithm == 10) {
                        algorithm = device.getAlgorithm();
                    }

                    bleScale.setAlgorithm(algorithm);
                    bleScale.setMac(device.getMac());
                    bleScale.setModelId(device.getModeId());
                    bleScale.setResistanceDisrupt(true);
                    bleScale.setSupportBow(device.isSupportBow());
                    bleScale.setDelayScreenOff(scaleConfig.isDelayScreenOff());
                    bleScale.setReadSN(scaleConfig.isReadSN());
                    bleScale.setSupportWSPReadSN(device.isSupportReadSN());
                    if (scaleConfig.getOtaConfig() != null) {
                        WspOTAInfo wspOTAInfo = new WspOTAInfo();
                        wspOTAInfo.setOTAData(scaleConfig.getOtaConfig().getOTAData());
                        wspOTAInfo.setOTAVer(scaleConfig.getOtaConfig().getOTAVer());
                        bleScale.setWspOTAInfo(wspOTAInfo);
                    }
                    bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
                    // Category is fixed at 131, as in connectWspDevice.
                    bleScale.setScaleCategory(131);

                    user.setAlgorithm(AlgorithmMatcher.convertForWsp(user.getAthleteType(), algorithm));
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + user.getAlgorithm());
                    if (device.isSupportEightElectrodes()) {
                        bleScale.setSupportWSPEight(true);
                        user.setAlgorithm(7);
                    }
                    // Every slot from 1 to 8 that no user in the list occupies is marked for
                    // deletion. Example: users in slots 1 and 3 give deletions 2, 4, 5, 6, 7 and
                    // 8; an empty list marks all eight.
                    if (scaleConfig.getUserlist() != null) {
                        List<Integer> curIndexList = new ArrayList<>();
                        for (QNUser user0 : scaleConfig.getUserlist()) {
                            curIndexList.add(user0.getIndex());
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "当前已注册用户坑位" + user0.getIndex());
                        }
                        List<Integer> all = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
                        List<Integer> deleteList = new ArrayList<>();
                        for (Integer integer : all) {
                            if (!curIndexList.contains(integer)) {
                                deleteList.add(integer);
                            }
                        }
                        List<VisitUser> deleteUsers = new ArrayList<>();
                        for (Integer userIndex : deleteList) {
                            VisitUser visitUser = new VisitUser();
                            visitUser.setUserIndex(userIndex);
                            deleteUsers.add(visitUser);
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "当前需删除的用户坑位" + userIndex);
                        }
                        WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
                    }
                    // 需要删除的用户index列表
                    if (!scaleConfig.getDeleteUsers().isEmpty()) {
                        // A non-empty explicit delete list is passed to setDeleteUser after the
                        // list built from getUserlist, so when both exist this one is the last one
                        // set.
                        List<VisitUser> deleteUsers = new ArrayList<>();
                        for (Integer userIndex : scaleConfig.getDeleteUsers()) {
                            VisitUser visitUser = new VisitUser();
                            visitUser.setUserIndex(userIndex);
                            deleteUsers.add(visitUser);
                        }
                        WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
                    }


                    // Same user-mode order as connectWspDevice, but failures report
                    // ERROR_USER_SECRET and ERROR_USER_INDEX.
                    if (scaleConfig.getCurUser() != null) {
                        if (scaleConfig.isVisitor()) {
                            user.setVisitorMode(true);
                            user.setNeedSyncUserInfo(true);
                        } else if (scaleConfig.isRegist()) {
                            user.setUserIndex(-1);
                            if (scaleConfig.getCurUser().getSecret() < 1 ||
                                    scaleConfig.getCurUser().getSecret() > 9999) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--传入的用户secret错误：" + scaleConfig.getCurUser().getSecret());
                                CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                                callback.onResult(status.getCode(), status.getMsg());
                                return;
                            }
                        } else if (!user.isVisitorMode()) {
                            if (scaleConfig.getCurUser().getIndex() < 1
                                    || scaleConfig.getCurUser().getIndex() > 8) {
                                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + scaleConfig.getCurUser().getIndex());
                                CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                                callback.onResult(status.getCode(), status.getMsg());
                                return;
                            }
                            if (scaleConfig.isChange()) {
                                user.setNeedSyncUserInfo(true);
                            }
                        }
                    }

                    if (scaleConfig.getWifiConfig() != null) {
                        if (TextUtils.isEmpty(scaleConfig.getWifiConfig().getSsid())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-wifi 配置名称为null");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        // serveUrl must be set in the Wi-Fi config itself; this method has no
                        // dataUrl fallback.
                        if (TextUtils.isEmpty(scaleConfig.getWifiConfig().getServeUrl())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-dataUrl 为空");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (TextUtils.isEmpty(scaleConfig.getOtaUrl())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-otaUrl 为空");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (TextUtils.isEmpty(scaleConfig.getEncryption())) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-encryption 为空");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        if (scaleConfig.getEncryption().length() != 16) {
                            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                            callback.onResult(status.getCode(), status.getMsg());
                            return;
                        }

                        wifiInfo = new WSPWiFIInfo();
                        wifiInfo.setEncryptionKey(scaleConfig.getEncryption());
                        wifiInfo.setFotaUrl(scaleConfig.getOtaUrl());
                        wifiInfo.setServerUrl(scaleConfig.getWifiConfig().getServeUrl());
                        wifiInfo.setWifiPassword(scaleConfig.getWifiConfig().getPwd());
                        wifiInfo.setWifiName(scaleConfig.getWifiConfig().getSsid());
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
                        bleScale.setWspWiFIInfo(wifiInfo);
                    } else {
                        bleScale.setWspWiFIInfo(null);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice-配网信息为空");
                    }

                    // VA scales go to ScaleVAManagerService and the rest to the WSP service,
                    // matching the isVaScale split in disconnectByMac.
                    if (device.isVaScale()) {
                        ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, user);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
                    } else {
                        ScaleWspBleService.start(context, bleScale, user);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
                    }


                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectWspDevice--device==null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }


    /**
     * Disconnect device
     *
     * @param device The device to disconnect
     * @param callback QNResultCallback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Checks callback, init and device in that order, then hands the device's mac to
        // disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--callback==null");
        } else if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--设置断开的设备为Null");
        } else {
            String mac = device.getMac();
            disconnectByMac(mac, callback);
        }
    }

    /**
     * Disconnect device
     *
     * @param mac The mac of the device to disconnect
     * @param callback QNResultCallback
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // The mac overload rejects an empty mac before disconnectByMac; otherwise both overloads
        // share the same disconnect logic.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--callback==null");

        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--还未初始化就调用了此方法");

        } else if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "设置断开的设备mac为Null");

        } else {
            disconnectByMac(mac, callback);
        }
    }

    /**
     * 注册设备连接状态的监听
     *
     * @param listener QNBleConnectionChangeListener
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Needs BLE support, init and a non-null listener; each failure only logs. A null listener
        // therefore does not remove one set earlier.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");

        } else if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleConnectionChangeListener--还未初始化就调用了此方法");

        } else if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleConnectionChangeListener--listener==null");

        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleConnectionChangeListener--设置连接状态监听");
            // connectionReceiver exists only after initSdk. It also receives currentDevice, which
            // is null before any connect.
            if (connectionReceiver != null) {
                connectionReceiver.setListener(listener);
                connectionReceiver.setDevice(currentDevice);
            }
        }
    }


    /**
     * 注册sdk 蓝牙状态变化的监听
     *
     * @param listener QNBleStateListener
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // A null listener unregisters the system Bluetooth receiver. A later non-null listener
        // creates and registers it again.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
        } else if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            // The permission checked is android.permission.BLUETOOTH. Without it the listener is
            // told Unauthiorized once and no receiver is registered.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
        } else {
            if (listener == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setBleStateListener--listener==null");
                if (bluetoothStateReceiver != null) {
                    context.unregisterReceiver(bluetoothStateReceiver);
                    bluetoothStateReceiver = null;
                }
            } else {
                // Reuses the receiver already registered by registerBluetoothReceivers when there
                // is one, so a single system registration serves both.
                if (bluetoothStateReceiver == null) {
                    bluetoothStateReceiver = new BluetoothStateReceiver();
                    context.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
                }
                bluetoothStateReceiver.setListener(listener);
            }
        }
    }


    /**
     * 设置实时接收到的蓝牙秤的数据的监听
     *
     * @param listener QNScaleDataListener
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Without BLE support the call only logs and leaves any existing receivers as they are.
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setDataListener--手机设备不支持蓝牙BLE");

        } else if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setDataListener--listener==null");

            // A null listener unregisters and clears both receivers; connect calls then fail with
            // ERROR_MISS_DATA_LISTENER until a new listener is set.
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }

            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "setDataListener--设置蓝牙数据监听");
            // Old receivers are unregistered before new ones are built, so only the newest pair
            // gets broadcasts.
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
            }
            // Both new receivers share the listener and start from currentDevice and currentUser;
            // the connect methods update them when a device is chosen.
            dataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
            // registerScaleDataReceivers reads the dataReceiver field, so the field must be
            // assigned first; the same order holds for scaleReceiver and registerUserReceivers
            // below.
            registerScaleDataReceivers();
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "setDataListener--设置秤事件监听");
            scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
            registerUserReceivers();
        }
    }

    /**
     * 设置实时接收到的蓝牙厨房秤的数据的监听
     *
     * @param listener QNBleKitchenDataListener
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setKitchenDataListener--手机设备不支持蓝牙BLE");

        } else if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setKitchenDataListener--listener==null");

            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "setKitchenDataListener--设置蓝牙数据监听");
            // As with the data receivers, the old kitchen receiver is unregistered before the new
            // one is made.
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
            }
            // Registered for kitchen scale data plus the shared connection-state and error
            // actions.
            kitchenReceiver = new KitchenDataReceiver(listener);
            IntentFilter kitchenFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
            kitchenFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            kitchenFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, kitchenFilter);
        }
    }

    /**
     * 设置Ble设备OTA相关监听
     *
     * @param listener QNBleOTAListener
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setQNBleOTAListener--手机设备不支持蓝牙BLE");

        } else if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setQNBleOTAListener--listener==null");

            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
        } else {
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "setQNBleOTAListener--设置蓝牙数据监听");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
            }
            // Registered for five OTA actions plus the shared error action.
            otaReceiver = new OtaEventReceiver(listener);
            IntentFilter otaFilter = new IntentFilter("action_ota_start");
            otaFilter.addAction("action_ota_upgrading");
            otaFilter.addAction("action_ota_completed");
            otaFilter.addAction("action_ota_failed");
            otaFilter.addAction("action_ota_progress");
            otaFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, otaFilter);
        }
    }

    /**
     * 获取当前的QNConfig对象，未设置时返回新的QNConfig
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // A fallback QNConfig made here is not stored in QNConfigManager, so changes to it do not
        // reach the scan and connect code, which reads the manager.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 将体重值转换为目标单位的字符串
     *
     * @param weight     体重
     * @param targetUnit 目标单位
     *
     * @return String
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // The public unit code is first mapped to the scale's unit code, the same mapping the
        // connect methods use, and WeightFormatter builds the string from that.
        return WeightFormatter.format(weight, UnitConverter.toScaleUnit(targetUnit));

    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthDay   生日
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Defaults passed on: athlete type 0, no shape, no goal, clothes weight 0, index 0 and
        // secret 0.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthDay   生日
     * @param athleteType 运动模式，普通模式传0，运动模式传1
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        // Same defaults as the shortest overload, but with the caller's athlete type.
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthDay   生日
     * @param userShape  用户体型
     * @param userGoal   运动锻炼目标
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Same defaults as the shortest overload, but with the caller's shape and goal.
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthDay   生日
     * @param athleteType 运动模式，普通模式传0，运动模式传1
     * @param userShape  用户体型
     * @param userGoal   运动锻炼目标
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Fills only clothes weight, index and secret with 0.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthDay   生日
     * @param athleteType 运动模式，普通模式传0，运动模式传1
     * @param userShape  用户体型
     * @param userGoal   运动锻炼目标
     * @param clothesWeight   穿衣体重
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        // Fills index and secret with 0.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthday   生日
     * @param athleteType 运动模式，普通模式传0，运动模式传1
     * @param userShape  用户体型
     * @param userGoal   运动锻炼目标
     * @param clothesWeight   穿衣体重
     * @param index      用户坑位
     * @param secret     用户身份识别码，用于区分注册用户
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // Passes a null indicator config to the full overload.
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    /**
     * 新建一个用户的唯一对象
     *
     * @param userId     用户id
     * @param height     身高(cm)
     * @param gender     用户性别男性male，女性female
     * @param birthday   生日
     * @param athleteType 运动模式，普通模式传0，运动模式传1
     * @param userShape  用户体型
     * @param userGoal   运动锻炼目标
     * @param clothesWeight   穿衣体重
     * @param index      用户坑位
     * @param secret     用户身份识别码，用于区分注册用户
     * @param indicateConfig  指示灯配置
     * @param callback   状态监听
     *
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Checks in order, each failure answering the callback and returning null: callback, init,
        // shape, goal, gender, userId, birthday, athlete type 0 or 1, a shape and goal that
        // AlgorithmMatcher accepts, then non-negative clothes weight, index and secret.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Gender must be exactly male or female and is case-sensitive, so Male fails with
        // ERROR_USER_GENDER.
        if (gender == null || !gender.equals("male") && !gender.equals("female")) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only a null userId is rejected; an empty string passes.
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (BirthdayUtils.compareToToday(birthday) < 0) {
            // A negative result from compareToToday rejects the birthday. From here on, failures
            // fall through to the final return null instead of returning in place.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--设置birthDay异常;birthDay:" + BirthdayUtils.formatDate(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (AlgorithmMatcher.match(userShape, userGoal) == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (clothesWeight < 0){
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (index < 0){
            // An index or secret of 0 passes here. connectWspDevice and connectUserScaleDevice
            // later require index 1..8 for non-visitor users and secret 1..9999 for registration.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (secret < 0){
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            QNUser user = new QNUser();
            // configure returns the QNUser that is handed back, so its return value replaces the
            // object built on the line above.
            user = user.configure(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.5", "构建用户:" + user);
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return user;
        }
        return null;
    }

    /**
     * 从蓝牙scan回调的BluetoothDevice 和 byte[] scanRecord 生成QNBleDevice对象
     *
     * @param device       蓝牙回调的BluetoothDevice对象
     * @param rssi         信号强度
     * @param scanRecord   蓝牙回调的byte[] scanRecord
     * @param callback     状态监听
     *
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {

        // Unlike buildBroadcastDevice and buildKitchenDevice, this method checks for a null
        // callback and does not answer OK on success.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // parseBroadcast returns null for a scan record it cannot use, which is reported as
        // ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice qnBleDevice = new QNBleDevice().parseBroadcast(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * 根据蓝牙mac和modelId生成QNBleDevice对象
     *
     * @param bleAddress   蓝牙mac
     * @param modelId      设备类型的modelId
     *
     * @return QNBleDevice
     */
    public QNBleDevice buildFlutterDevice(String bleAddress, String modelId) {
        // Needs no init and no callback; the device is built only from the mac and model id
        // strings.
        return new QNBleDevice().fromStrings(bleAddress, modelId);
    }

    /**
     * 从蓝牙扫描回调的device、rssi和scanRecord 生成广播体脂秤对象。
     *
     * @param device     device
     * @param rssi       rssi
     * @param scanRecord scanRecord
     * @param callback   callback
     *
     * @return QNBleBroadcastDevice
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // There is no null-callback check here, so the callback must be non-null.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else {
            // The raw record is parsed and wrapped in a ScanResult, the form that ScaleBleUtils
            // and ScaleScanHelper take.
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            ScanResult scanResult = new ScanResult(device, record, rssi);
            // 获取秤类型
            int scaleType = ScaleBleUtils.checkScaleType(scanResult);
            if (ScaleBleUtils.isQNScale(scanResult) && ScaleScanHelper.isValidScan(scanResult)) {
                // Only scale types 120 and 121 are accepted. Any other valid scale gives
                // ERROR_DEVICE_TYPE, while a record failing isQNScale or isValidScan gives
                // ERROR_ILLEGAL_ARGUMENT.
                if (scaleType != 121 && scaleType != 120) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildBroadcastDevice--不是广播秤");
                    lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return null;
                } else {
                    QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                    broadcastDevice.buildData(context, scanResult);
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return broadcastDevice;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildBroadcastDevice--参数异常");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        }
    }

    /**
     * 从蓝牙scan回调的BluetoothDevice和byte[]scanRecord 生成 QNBleKitchenDevice对象
     *
     * @param device       蓝牙回调的BluetoothDevice对象
     * @param rssi         信号强度
     * @param scanRecord   蓝牙回调的byte[]scanRecord
     * @param callback     状态监听
     *
     * @return QNBleKitchenDevice
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        } else {
            // Same parsing as buildBroadcastDevice, so a record failing the scale or validity
            // check gives ERROR_ILLEGAL_ARGUMENT.
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            ScanResult scanResult = new ScanResult(device, record, rssi);
            // 获取秤类型
            int scaleType = ScaleBleUtils.checkScaleType(scanResult);
            if (ScaleBleUtils.isQNScale(scanResult) && ScaleScanHelper.isValidScan(scanResult)) {
                // Types 123 and 101 both give a kitchen device; buildData gets false for 123 and
                // true for 101. Other types give ERROR_DEVICE_TYPE.
                if (scaleType == 123) {
                    QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                    kitchenDevice.buildData(scanResult, false);
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return kitchenDevice;
                } else if (scaleType == 101) {
                    QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                    kitchenDevice.buildData(scanResult, true);
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return kitchenDevice;
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildKitchenDevice--不是厨房秤");
                    lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return null;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildKitchenDevice--参数异常");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        }
    }

    /**
     * 注册Wifi-ble双模秤设备。
     *
     * @param device     QNBleDevice
     * @param callback   状态监听
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is refused, only type 100 with Wi-Fi support goes on, and any other device is
        // refused in the last branch. Both refusals use a local status and leave lastStatus
        // unchanged.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
        } else if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A mac already in the list answers OK at once without a new request.
            if (wifiRegisteredMacs.size() > 0 && wifiRegisteredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            try {
                // WifiRegisterTask gets the app id, mac and model id plus the shared mac list. The
                // catch here covers exceptions from creating or starting the task.
                new WifiRegisterTask(this, callback, wifiRegisteredMacs).execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e1) {
                e1.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "registerWiFiBleDevice--注册请求异常：" + e1.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }


    /**
     * WIFI双模秤配网
     *
     * @param device     QNBleDevice
     * @param user       User
     * @param wifiConfig WifiConfig
     * @param callback   状态监听
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        if (device.getDeviceType() == 140 && wifiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }
        // Devices without Wi-Fi support are refused with a local status before the Wi-Fi values
        // are checked.
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        } else if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            // Password and SSID must both pass their checks before anything is stored.
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        } else {
            // The config is parked on connectionReceiver, where connectDevice reads it back for
            // type 140 devices. connectionReceiver exists only after initSdk.
            connectionReceiver.setConfig(wifiConfig);
            this.connectDevice(device, user, callback);
        }
    }

    /**
     * 获取日志,每出现一次日志时用此返回，请实时保存（先调用以后才会收到）
     *
     * @param logListener QNLogListener
     */
    public void setLogListener(QNLogListener logListener) {
        // Each call installs a new wrapper around the given listener. maxFileSave returns 1, and
        // with a null logListener every line is dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String s) {
                if (logListener != null) {
                    logListener.onLog(s);
                }
            }
        });
    }

    /**
     * 创建一个已经设置好蓝牙通讯协议的代理，用于自己维护发送协议用
     *
     * @param device    当前秤的device
     * @param user      当前user
     * @param delegate  数据回调
     * @param callback  状态监听
     *
     * @return QNBleProtocolHandler
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Builds a handler for callers that send the protocol themselves. It runs the same init,
        // device, receiver and user checks as connectDevice, but starts no service.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        } else if (device != null && !TextUtils.isEmpty(device.getMac())) {
            if (user == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--user==null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            if (delegate == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--delegate==null");
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            // The data and scale receivers must exist even though no service is started here, and
            // both are updated with the device and user below.
            if (this.dataReceiver == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--mDataEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            } else if (this.scaleReceiver == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--mScaleEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            // A gender that toBleUser cannot use returns null with ERROR_USER_GENDER before any
            // state changes.
            BleUser bleUser = user.toBleUser(user);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
            // State is committed before algorithm matching, as in connectDevice. Unlike
            // connectDevice, connectionReceiver is not updated here.
            this.currentDevice = device;
            this.currentUser = user;
            if (dataReceiver != null) {
                dataReceiver.setDevice(device);
                dataReceiver.setUser(user);
            }

            if (scaleReceiver != null) {
                scaleReceiver.setDevice(device);
                scaleReceiver.setUser(user);
            }

            QNConfig config = QNConfigManager.getInstance().getConfig();
            int scaleUnit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(scaleUnit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
            BleScale bleScale = new BleScale();
            // Same algorithm rule as connectDevice: -1 fails, and 0 or 10 defer to the device's
            // own algorithm.
            int algorithm = AlgorithmMatcher.match(user.getUserShape(), user.getUserGoal());
            if (algorithm == -1) {
                lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
                return null;
            }

            if (algorithm == 0 || algorithm == 10) {
                algorithm = device.getAlgorithm();
            }
            bleScale.setAlgorithm(algorithm);
            bleScale.setMac(device.getMac());
            // Category: type 160 gives 126, Wi-Fi gives 130, otherwise 100. Type 120 and
            // one-to-one devices get no special category here.
            if (device.getDeviceType() == 160) {
                bleScale.setScaleCategory(126);
            } else if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
            bleScale.setModelId(device.getModeId());

            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            // The handler gets the scale, the converted user, the device, the delegate and the
            // context.
            return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, context);

        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }


    /**
     * 设置前台通知的标题和内容
     *
     * @param tittle   标题
     * @param content  内容
     * @param callback 状态监听
     */
    public void setNotificationInfo(@NonNull String tittle, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setNotificationInfo--callback==null");

        } else if (!sdkInitialized) {
            // Before init it reports lastStatus unchanged, for example ERROR_PACKAGE_NAME after a
            // failed package check.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "setNotificationInfo--" + lastStatus.getMsg());
        } else {
            // The values are only stored here.
            notificationTitle = tittle;
            notificationContent = content;
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }


    /**
     * 物理推算计算体脂数据
     *
     * @param user       用户
     * @param areaType   推断类型 亚洲 和 欧美，使用 QNAreaType
     * @param weight     体重
     * @param date       测量时间
     *
     * @return QNScaleData 测量数据.
     */

    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        // Gated by SdkDataHolder.isPhysiqueEnabled; when that is off, the method returns null
        // without any status.
        if (!SdkDataHolder.isPhysiqueEnabled()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "当前配置不支持体质推算");
            return null;
        } else {
            // A gender that toBleUser cannot use gives null, as in the connect methods.
            BleUser bleUser = user.toBleUser(user);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "physiqueCalculation--qnUser中的性别设置异常");
                return null;
            }
            BleScaleData scaleData = new BleScaleData();
            scaleData.setWeight(weight);
            scaleData.setMeasureTime(date);
            // Asia maps to area code 0x08 and every other area type to 0x01.
            int tmpArea = areaType == QNAreaType.AreaTypeAsia.getCode() ? 0x08 : 0x01;
            // The data is built from the weight, the time and the user's height, computed age,
            // gender and athlete type; no impedance value is involved.
            scaleData.initWithAthlete(tmpArea,
                    bleUser.getHeight(),
                    bleUser.calcAge(),
                    bleUser.getGender(),
                    bleUser.getAthleteType());
            return new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
        }

    }

    /**
     * 通过服务器发送回来的加密数据来生成最终的测量结果
     *
     * @param user       用户
     * @param modelId    设备的modelId
     * @param weight     体重
     * @param resistance 50KHz 的阻抗
     * @param secResistance 500KHz 的阻抗
     * @param heartRate  心率
     * @param jsonEncodeStr 加密后的字符串
     * @param date       测量数据的时间
     *
     * @return QNScaleData
     */

    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int secResistance, int heartRate, String jsonEncodeStr, Date date) {
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        // The encoded string is decoded with NewUtils.jiem. A null result reaches the last else
        // branch and returns null.
        String dataJson = NewUtils.jiem(jsonEncodeStr);
        QNLogUtils.error("dataJson=", dataJson);
        if (dataJson != null) {
            int category = 0;
            double hWeight;
            String hModelId;
            Object hDate;
            String format;
            int hResistance_50;
            int hResistance_500;
            int hHeartRate;
            String mac = "";
            // model_id, weight, measure_time, resistance_50, resistance_500 and heart_rate are
            // required, so a missing one throws and returns null. mac and category are optional
            // and default to an empty string and 0.
            try {
                JSONObject jsonObject = new JSONObject(dataJson);
                hModelId = jsonObject.getString("model_id");
                hWeight = jsonObject.getDouble("weight");
                hDate = jsonObject.get("measure_time");
                hResistance_50 = jsonObject.getInt("resistance_50");
                hResistance_500 = jsonObject.getInt("resistance_500");
                hHeartRate = jsonObject.getInt("heart_rate");
                if (jsonObject.has("mac")) {
                    mac = jsonObject.getString("mac");
                }
                if (jsonObject.has("category")) {
                    category = jsonObject.getInt("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "generateScaleData 加密字符串解析错误:" + e.getMessage());
                return null;
            }
            // Weight must match exactly as a double; any difference returns null.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // 测量时间可能是格式化字符串，也可能是秒级时间戳
            if (hDate instanceof String) {
                // Formatted with SimpleDateFormat's default locale and time zone to match a string
                // measure_time.
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            } else {
                // Whole seconds, truncated. Example: 5,000,999 ms becomes "5000".
                format = String.valueOf(date.getTime() / 1000);
            }
            // Compared as strings ignoring case, so a numeric measure_time must equal the same
            // whole seconds.
            if (!String.valueOf(hDate).equalsIgnoreCase(format)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "上传时间不一致,measureTime=" + format + ",hMeaureTime=" + hDate);
                return null;
            }
            // An empty or different model id returns null; the comparison is case-sensitive.
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }

            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // All four values are ints, so a difference above 0.5 means any difference at all;
            // each pair must match exactly.
            if ( (Math.abs(resistance - hResistance_50) > 0.5) || (Math.abs(secResistance - hResistance_500) > 0.5)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            } else {
                // The device is rebuilt from the decoded mac, empty when absent, and the caller's
                // modelId.
                QNBleDevice device = new QNBleDevice().fromStrings(mac, modelId);
                scaleStoreData.setUser(user);
                scaleStoreData.setWeight(weight);
                // Derived values: resistance50 = secResistance*3 - resistance*1.5 and
                // resistance500 = resistance*1.5 - secResistance, each rounded half up. Example:
                // resistance 501 and secResistance 400 give 751.5, then 1200 - 751.5 = 448.5,
                // rounded to 449, and 751.5 - 400 = 351.5, rounded to 352.
                double scaledResistance = resistance * 1.5;
                scaleStoreData.setResistance50(new BigDecimal(String.valueOf(secResistance * 3 - scaledResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
                scaleStoreData.setResistance500(new BigDecimal(String.valueOf(scaledResistance - secResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
                scaleStoreData.setHeartRate(heartRate);
                scaleStoreData.setCategory(category);
                scaleStoreData.setDevice(device);
                return scaleStoreData.generateScaleData();
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "hmac 不合法，无法进行解析");
            return null;
        }
    }

    /**
     * 获取当前系统蓝牙状态
     *
     * @return QNBLEState的序号
     */
    public int getCurSystemBleState() {
        // Returns the ordinal of a QNBLEState, not the enum. Any adapter state other than on or
        // off, such as turning on, gives Unknown.
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasPermission(context, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (BleUtils.getBluetoothAdapter(context).getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接蓝牙厨房秤
     *
     * @param device        厨房秤的设备
     * @param callback      状态监听
     *
     */

    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Kitchen scales use their own manager and category 101. Once this device is set,
        // disconnectByMac treats a disconnect with its mac as a kitchen disconnect.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectBleKitchenDevice--callback==null");

        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectBleKitchenDevice--" + lastStatus.getMsg());

        } else if (device != null && !TextUtils.isEmpty(device.getMac())) {
            // setKitchenDataListener must have run first; without it the call fails with
            // ERROR_MISS_DATA_LISTENER.
            if (this.kitchenReceiver == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectBleKitchenDevice--mKitchenEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

            } else if (!checkBleEnvironment(callback)) {

            } else {

                // Kitchen state is kept apart from currentDevice, so a body scale connection stays
                // recorded alongside it.
                this.kitchenDevice = device;
                if (kitchenReceiver != null) {
                    kitchenReceiver.setDevice(device);
                }
                // Only the mac and category 101 are set on this scale; no user or algorithm is
                // involved.
                BleScale bleScale = new BleScale();
                bleScale.setMac(device.getMac());
                bleScale.setScaleCategory(101);

                ScaleFoodietManager.getInstance(context).startConnect(bleScale);
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
            }
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 设置厨房秤配置
     *
     * @param bleKitchenConfig QNBleKitchenConfig
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig bleKitchenConfig) {
        // Stored in KitchenConfigManager without any checks; no init is needed.
        KitchenConfigManager.getInstance().setConfig(bleKitchenConfig);
    }

    /**
     * 恢复出厂设置
     *
     * @param callback QNResultCallback
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // No init or null-callback check is made. A false result from ScaleWspBleService.reset is
        // reported as ERROR_DEVICE_TYPE. scaleReceiver is registered for a reset-result action in
        // registerUserReceivers.
        if (ScaleWspBleService.reset(context)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }


    /**
     * Registers scaleReceiver, which must already be assigned, for connection state plus the user
     * register, delete, visit, sync-complete, location, SN and reset actions.
     */
    private void registerUserReceivers() {
        IntentFilter scaleFilter = new IntentFilter();
        // dataReceiver is also registered for connection state, so both receivers get those
        // broadcasts.
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");

        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");

        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        //va的用户删除
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        //访客模式秤记录
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        // 上报的经纬度
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        // 上报的SN
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        // 恢复出厂设置结果
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");

        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * Registers dataReceiver, which must already be assigned, for connection state, real-time
     * weight and data, stored data, battery and height-measure failure.
     */
    private void registerScaleDataReceivers() {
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
     * Creates the receivers on the first call and registers them again on later calls, keeping
     * their listeners. The connection receiver uses in-process broadcasts,
     * while the adapter state receiver is registered on the Context because STATE_CHANGED is sent
     * by the system.
     */
    private void registerBluetoothReceivers() {
        // Unregistering first keeps repeated initSdk calls from adding a second registration of
        // the same receiver while keeping its listener and device.
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        } else {
            connectionReceiver = new ConnectionReceiver();
        }
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, connectionFilter);

        // The field is non-null only while the receiver is registered on the context, so this
        // unregister finds a registration to remove.
        if (bluetoothStateReceiver != null) {
            context.unregisterReceiver(bluetoothStateReceiver);
        } else {
            bluetoothStateReceiver = new BluetoothStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    /**
     * Holds the process-wide instance. The lint suppression covers keeping a Context in a static
     * field, and that context is always the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {

        private static QNBleApi instance = null;

        /**
         * Creates the instance only when none exists, so the first context passed in is the one
         * kept.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }

    }

    /**
     * handleMessage returns without acting on the message. Within this class the handler serves
     * the postDelayed in disconnectByMac and is passed to DiscoveryReceiver.
     */
    private static class ApiHandler extends Handler {

        /**
         * A weak reference, so the handler does not keep the context alive.
         */
        private final WeakReference<Context> contextRef;


        ApiHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) return;
        }
    }

    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A kitchen device whose mac matches the one passed takes precedence: its connection is
        // stopped. The method then continues to the delayed callback below.
        final QNBleDevice disconnectingDevice = currentDevice;
        // mac must be non-null here, since equals is called on it directly. A matching kitchen
        // device is stopped even when a body scale is also current.
        final boolean kitchenDisconnect = kitchenDevice != null && mac.equals(kitchenDevice.getMac());
        if (kitchenDisconnect) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
        } else if (currentDevice == null) {
            // No current device counts as already disconnected and answers OK at once, without the
            // 200 ms delay.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!mac.equals(currentDevice.getMac())) {
            // A mac different from the current device is refused, and currentDevice is kept.
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else {
            // Services stopped by type: 120 and not one-to-one stops the broadcast service; 140
            // stops VA or WSP, plus broadcast when one-to-one; 160 stops the height service, plus
            // broadcast when one-to-one; anything else stops the BLE, broadcast and kitchen
            // connections together. Example: a type 120 one-to-one device takes the last branch.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(context);
            } else if (currentDevice.getDeviceType() == 140) {
                if (currentDevice.isVaScale()) {
                    ScaleVAManagerService.getInstance(context).stopConnect();
                } else {
                    ScaleWspBleService.stop(context);
                }
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(context);
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                }
            } else {
                ScaleBleService.stop(context);
                ScaleBroadcastService.stop(context);
                ScaleFoodietManager.getInstance(context).stopConnect();
            }
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "disconnectDevice方法调用");
        // The callback is answered 200 ms later, on the handler's thread, and only then is the
        // disconnected scale cleared. A kitchen disconnect or a connect made within that window
        // leaves currentDevice set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!kitchenDisconnect && currentDevice == disconnectingDevice) {
                    currentDevice = null;
                }

                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200L);
    }

    /**
     * Returns false after answering the callback with the failing status. On true it answers
     * nothing, so the caller reports its own result.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "checkBle--不支持蓝牙BLE");
            return false;

        } else if (!BleUtils.isEnable(context)) {
            // Bluetooth turned off is a failure, checked only after BLE support.
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "checkBle--没有开启蓝牙");
            return false;
        } else {
            // Same skip-location rule as startBleDeviceDiscovery: the config flag, or both target
            // SDK and system version above 30.
            QNConfig config = QNConfigManager.getInstance().getConfig();
            boolean notCheckGps = false;
            if (config != null) {
                notCheckGps = config.isNotCheckGPS();
            }
            // targetSdk与系统版本均大于30时不检测定位权限
            if (context.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
                notCheckGps = true;
            }
            if (!notCheckGps) {
                // Location permission is required unless the check is skipped. Location services
                // turned off only log and still pass.
                if (!BleUtils.hasLocationPermission(context)) {
                    lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "checkBle--没有定位权限");
                    return false;
                }
                if (!BleUtils.isLocationOpen(context)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "checkBle--没有开启定位功能，可能导致扫描不到设备");
                }
            }
            return true;
        }
    }

    /**
     * Runs only on API 21 and above. The status callback ignores start success and failure, so
     * advertising problems are not reported to the caller.
     */
    private void sendEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.5", "发送增强广播");
            // advertise gets fixed address and id strings plus the configured unit converted by
            // UnitTransform.bleToBroadcast.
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
     * Runs only on API 21 and above, matching sendEnhancedAdvertise.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getInstance is given a new empty callback to obtain the manager, and stop is called
            // on that manager.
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

}
