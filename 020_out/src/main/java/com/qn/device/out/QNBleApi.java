/*
 * Acts as the single entry point of a Bluetooth scale SDK. It first validates an app id against an
 * encoded configuration file, read from a path, a file URI or a string, and optionally refreshed
 * over HTTP. After that it scans for, connects to and disconnects from several scale families,
 * circumference rulers and kitchen scales, building BleScale/BleUser objects and starting the
 * matching background service. Results go back as code/message pairs through QNResultCallback, and
 * the last one also lands in the static status field. Service events return as local broadcasts to
 * receivers made by the listener setters, and many public calls refuse to run until initialization
 * has set sdkReady.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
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

import sdk.internal.core.config.ConfigHolder;
import sdk.internal.core.config.UnitConverter;
import sdk.internal.core.receiver.BleDiscoveryReceiver;
import sdk.internal.core.receiver.BluetoothStateReceiver;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.receiver.RulerReceiver;
import sdk.internal.core.utils.AlgorithmMatcher;
import sdk.internal.core.utils.AsyncTaskBase;
import sdk.internal.core.utils.BroadcastScaleChecker;
import sdk.internal.core.utils.CoordinateUtil;
import sdk.internal.core.utils.DateUtil;
import sdk.internal.core.utils.FileDecoder;
import sdk.internal.core.utils.FileUtils;
import sdk.internal.core.utils.HttpRequester;
import sdk.internal.core.utils.LogUtils;
import sdk.internal.core.utils.SdkConfigStore;
import sdk.internal.core.utils.SpStore;
import sdk.internal.core.utils.WeightConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    /**
     * Scan identifier passed to BleScanService.startScan by startBleDeviceDiscovery; every scan
     * started here uses it.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Only verifyPackageName sets this to true, and checkAppId clears it at the start of each
     * check. Being static, it outlives any single call and gates the public methods that test it.
     */
    static boolean sdkReady = false;

    /**
     * Holds only the application context, taken in the constructor, so the process-wide instance
     * never pins an activity.
     */
    private Context context;
    /**
     * Posts the delayed disconnect callback and is handed to BleDiscoveryReceiver.
     */
    private ContextHandler handler;

    /**
     * Keyed by app id; stores the time of the last successful online configuration request for
     * checkAppIdOnline's 30-minute window.
     */
    private SpStore spStore;
    /**
     * Filled from the configuration file's comma-separated package list by decodeFileData. When it
     * is empty, checkAppId accepts any package name.
     */
    private List<String> packageNames = new ArrayList<>();

    /**
     * Set by each initSdk overload before validation starts. It is read by decodeFileData,
     * checkAppId and registerWiFiBleDevice.
     */
    private String appId;
    /**
     * Held only while an InitTask runs, because the background step reads it from this field.
     * InitTask's post-execute step sets it back to null.
     */
    private QNResultCallback resultCallback;

    /**
     * Static outcome of the most recent check or call. stopBleDeviceDiscovery and the not-ready
     * path of setNotificationInfo report whatever is stored here, not a fresh value.
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Set by connectDevice, connectWspDevice, connectUserScaleDevice and buildProtocolHandler, and
     * cleared by disconnectByMac. The per-device commands near the end of the class read it to
     * pick a service.
     */
    private QNBleDevice connectedDevice;
    /**
     * Set by connectBleKitchenDevice and compared by mac in disconnectByMac. It is not cleared on
     * disconnect, so a later disconnect with the same mac again takes the kitchen branch.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * User of the last connect call. setDataListener seeds new receivers with it, and several
     * device commands require it to be non-null.
     */
    private QNUser currentUser;

    /**
     * MACs passed over by registerWiFiBleDevice, which answers OK without a request when the mac
     * is already listed. The list object itself is handed to RegisterTask.
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * Written only by setNotificationInfo, and only once the SDK is ready; both fields start as
     * empty strings.
     */
    private String notificationTitle = "";
    private String notificationContent = "";

    /**
     * Local-broadcast receiver for scan events. It is non-null only while a discovery listener is
     * set, and startBleDeviceDiscovery refuses to scan without it.
     */
    private BleDiscoveryReceiver discoveryReceiver;
    private QNBleDeviceDiscoveryListener discoveryListener;

    /**
     * Created and registered once by registerConnectionReceiver during initSdk.
     * connectDeviceSetWiFi stores a Wi-Fi config on it that connectDevice later reads back.
     */
    private ConnectionReceiver connectionReceiver;
    /**
     * Listens for system adapter state changes. It is created either by registerConnectionReceiver
     * or by setBleStateListener, and a null listener unregisters it.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Both dataReceiver and scaleReceiver are built together by setDataListener. The connect
     * methods fail with ERROR_MISS_DATA_LISTENER while either is null.
     */
    private DataEventReceiver dataReceiver;
    private ScaleReceiver scaleReceiver;
    /**
     * Created by setKitchenDataListener; connectBleKitchenDevice requires it.
     */
    private KitchenReceiver kitchenReceiver;
    /**
     * Created once by setBleRulerListener. connectRulerDevice requires it, and disconnectByMac
     * compares its device mac.
     */
    private RulerReceiver rulerReceiver;

    /**
     * Created by setQNBleOTAListener. WSP and user-scale connects fail when an OTA config is
     * supplied but this receiver is missing.
     */
    private OtaReceiver otaReceiver;

    /**
     * Holds the last Wi-Fi settings built by connectWspDevice or connectUserScaleDevice after
     * their Wi-Fi validation passes.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Runs once per process through InstanceHolder. Handler is built without a Looper argument, so
     * it binds to the Looper of the thread making the first getInstance call, and the delayed
     * disconnect callbacks run on that thread. On a thread with no Looper, that Handler
     * construction throws.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        spStore = SpStore.getInstance(context.getApplicationContext());

        // Installs a default QNConfig. Because the instance is built once, this reset happens only
        // on the first getInstance call.
        ConfigHolder.getInstance().setConfig(new QNConfig());
    }

    /**
     * Holds the lazily built single instance. Only the first context passed in is used; later
     * contexts are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Builds the instance only when none exists yet, so repeated calls reuse the first one.
         */
        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Hands the application context to the holder, never the caller's activity or service context.
     */
    public static QNBleApi getInstance(Context context) {
        InstanceHolder.ensureInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Keeps only a weak reference to the context, so posting through this handler does not keep
     * the context alive by itself.
     */
    private static class ContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) return;
        }
    }

    /**
     * Moves parseFirstDataFile off the calling thread. That path may run checkAppIdOnline's
     * blocking HTTP request, so results for the path and URI initSdk overloads reach the callback
     * from this worker thread.
     */
    private static class InitTask extends AsyncTaskBase {

        public InitTask(QNBleApi api) {
            super(api);
        }

        protected void onPreExecuteWithApi(QNBleApi api) {
        }

        /**
         * params[0] is the file path. An empty path or a missing callback only logs, so in that
         * case the caller never receives a result.
         */
        protected Void doInBackgroundWithApi(QNBleApi api, String... params) {
            String firstDataFilePath = params[0];
            if (!TextUtils.isEmpty(firstDataFilePath) && api.resultCallback != null) {
                api.parseFirstDataFile(params[0], false, api.resultCallback);
            } else {
                LogUtils.e("QNAsyncTask", "doInBackground中数据异常:" + firstDataFilePath);
            }
            return null;
        }

        /**
         * Runs after the background step and drops the stored callback, so a later init cannot
         * reuse it by accident.
         */
        protected void onPostExecuteWithApi(QNBleApi api, Void aVoid) {
            api.resultCallback = null;
        }

        /**
         * AsyncTaskBase passes the api object and the parameters back untyped; these three
         * overrides cast them and forward to the typed methods above.
         */
        @Override
        protected void onPostExecuteWithRef(Object ref, Object result) {
            onPostExecuteWithApi((QNBleApi) ref, (Void) result);
        }

        @Override
        protected Object doInBackgroundWithRef(Object ref, Object[] params) {
            return doInBackgroundWithApi((QNBleApi) ref, (String[]) params);
        }

        @Override
        protected void onPreExecuteWithRef(Object ref) {
            onPreExecuteWithApi((QNBleApi) ref);
        }
    }


    /**
     * Reads the configuration text at path and passes it to decodeFileData. A missing file, or
     * content that is empty after cleaning, reports ERROR_FIRST_DATA_FILE_URI. isLocal is true
     * only when the path is the copy written by checkAppIdOnline.
     */
    private void parseFirstDataFile(@NonNull String path, boolean isLocal, QNResultCallback resultCallback) {
        if (!FileUtils.exists(context, path)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--初始化文件地址错误,firstDataFilePath:" + path);
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Line breaks are removed and the ends are trimmed before unpacking, so a file saved with
        // wrapped lines or a trailing newline gives the same string as a one-line file.
        String firstData = (FileUtils.readContent(context, path).replaceAll("\\n", "").trim());
        LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--初始化文件读取数据:" + firstData + "；isLocal：" + isLocal);
        if (firstData == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--初始化文件地址错误");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (firstData.isEmpty()) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--初始化文件读取数据异常,数据为空");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        decodeFileData(firstData, isLocal, resultCallback);
    }

    /**
     * Unpacks and decodes the configuration, then checks the app id and package name against it.
     * It saves the configuration in SdkConfigStore, rebuilds packageNames, and finally runs
     * verifyPackageName, plus the online check when the file asks for one. A decode failure
     * reports ERROR_INIT_FILE.
     */
    private void decodeFileData(String firstData, boolean isLocal, QNResultCallback resultCallback) {
        String workData = YLPacker.unpack(firstData);
        FileData fileData = FileDecoder.decode(workData);
        if (fileData == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "decodeFileData--解析出来的数据异常：" + workData);
            status = CheckStatus.ERROR_INIT_FILE;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "decodeFileData--fileData：" + fileData.toString());
        // For the locally saved copy only: when the stored timestamp is newer (stored 200, file
        // 150) or the stored app id differs, the file is skipped and validation runs on the
        // configuration already in SdkConfigStore.
        if (isLocal && (SdkConfigStore.updateTimeStamp > fileData.getUpdateTimeStamp() ||
                !SdkConfigStore.appId.equals(fileData.getAppId()))) {
            verifyPackageName(resultCallback);
            return;
        }
        // The app id comparison here ignores case.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // contains is a substring test on the raw list string. With a list of "com.a.app,com.b", a
        // package named "com.a" passes here, but it fails the exact per-entry match in checkAppId
        // and ends with ERROR_PACKAGE_NAME.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) &&
                !fileData.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Must come before verifyPackageName, because checkAppId compares against
        // SdkConfigStore.appId.
        SdkConfigStore.save(fileData);

        // An online check needs server type 0 and a file that is not the local copy. Since
        // checkAppIdOnline re-enters with isLocal true, the recursion stops after one round.
        boolean isOnLineCheck = fileData.getServerType() == 0 && !isLocal;
        // Cleared first so the package list from an earlier init does not linger. For "a.b,c.d"
        // the list becomes the two entries "a.b" and "c.d", compared exactly in checkAppId.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        if (isOnLineCheck) {
            LogUtils.i("decodeFileData--联网检查配置文件合法性");
            // verifyPackageName reports a result first. checkAppIdOnline can then report again
            // after re-parsing, so in online mode the callback may be called more than once.
            verifyPackageName(resultCallback);
            checkAppIdOnline(appId, resultCallback);
        } else {
            verifyPackageName(resultCallback);
            LogUtils.i("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs checkAppId and publishes the outcome. On OK it resets the scan configuration to a
     * default build, sets sdkReady and reports; otherwise sdkReady stays false and the error is
     * reported. The callback may be null here.
     */
    private void verifyPackageName(QNResultCallback resultCallback) {
        checkAppId(appId);
        if (status.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (resultCallback != null) {
                resultCallback.onResult(status.getCode(), status.getMsg());
            }
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "包名校验成功");
        } else {
            sdkReady = false;
            if (resultCallback != null) {
                resultCallback.onResult(status.getCode(), status.getMsg());
            }
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "包名校验失败：" + status.getMsg());
        }
    }

    /**
     * Blocking network path; it is reached only through InitTask's background work. A stored time
     * of 0 (never requested) always falls outside the window, so the first call goes to the
     * server.
     */
    private void checkAppIdOnline(String appId, QNResultCallback resultCallback) {
        // Within 30 minutes of the last successful request the locally stored file is used
        if (System.currentTimeMillis() - spStore.getLong(appId, 0L) < 1800000L) {
            parseFirstDataFile(FileUtils.getLocalFilePath(context), true, resultCallback);
            return;
        }
        try {
            String response = HttpRequester.requestConfig(appId);
            // The response is unpacked before its JSON "code" field is read. The raw, still-packed
            // response is what gets written to the local file below.
            String result = YLPacker.unpack(response);
            LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "请求结果:", result);
            String code = new JSONObject(result).getString("code");
            // A "50000" code ends validation with ERROR_INVALIDATE_APP_ID and does not fall back
            // to the local file.
            if (code.equalsIgnoreCase("50000")) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // A "20001" code is turned into an exception so the catch block below handles it with
            // the local-file fallback.
            if (code.equalsIgnoreCase("20001")) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The timestamp is stored before the file is written. If writing fails, the catch
            // re-parses any older local copy, and requests within the next 30 minutes use that
            // copy too.
            spStore.putLong(appId, System.currentTimeMillis());
            if (!FileUtils.writeLocalFile(context, response)) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // Re-parses the saved copy with isLocal true. That applies the timestamp and app id
            // comparison in decodeFileData and skips another online round.
            parseFirstDataFile(FileUtils.getLocalFilePath(context), true, resultCallback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "请求异常" + e.getLocalizedMessage());
            if (!FileUtils.hasLocalFile(context)) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(resultCallback);
                return;
            }
            parseFirstDataFile(FileUtils.getLocalFilePath(context), true, resultCallback);
        }
    }

    /**
     * Sets only status and leaves reporting to verifyPackageName. Here the app id comparison is
     * case-sensitive, unlike the equalsIgnoreCase checks in decodeFileData and the string initSdk.
     */
    private void checkAppId(String appId) {
        sdkReady = false;
        String sdkAppId = SdkConfigStore.appId;
        if (appId == null || !appId.equals(sdkAppId)) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        // No package list means any package is accepted.
        if (packageNames.isEmpty()) {
            status = CheckStatus.OK;
            return;
        }

        String packageName = context.getPackageName();
        for (String name : packageNames) {
            if (name.equals(packageName)) {
                status = CheckStatus.OK;
                return;
            }
        }

        status = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * Validates the arguments and BLE support on the calling thread, then parses the file on
     * InitTask's worker thread. Failures found before the task starts are reported at once; later
     * results arrive from the worker thread.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (firstDataFile == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--firstDataFile为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;

        // Only this overload publishes the app id to BleScaleData.NOW_APP_ID.
        BleScaleData.NOW_APP_ID = this.appId;
        try {
            // Must be assigned before execute, because the background step reads the field. A
            // second init started before the first task finishes replaces it, and the first task's
            // post-execute step then clears it.
            resultCallback = callback;
            AsyncTask task = new InitTask(this);
            task.execute(new String[]{firstDataFile});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "读取文件数据异常：" + e);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }

        // Receivers are registered once, on the first call that gets here, whatever the task start did.
        registerConnectionReceiver();
    }

    /**
     * Same flow as the path overload. new File(uri) accepts only absolute hierarchical file-scheme
     * URIs and throws IllegalArgumentException for anything else, which the catch reports as
     * ERROR_ILLEGAL_ARGUMENT.
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (uri == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--uri为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            String uriString = new File(uri).getAbsolutePath();
            resultCallback = callback;
            AsyncTask task = new InitTask(this);
            task.execute(new String[]{uriString});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "uri异常：" + e.toString());
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }

        registerConnectionReceiver();
    }

    /**
     * Validates configuration text passed in directly, all on the calling thread. There is no
     * online check and no timestamp comparison, and packageNames is not rebuilt, so checkAppId
     * uses the list left by an earlier file-based init, or an empty list.
     */
    public void initSdk(String appId, String fileData, boolean isLocal, QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--appId为null");
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileData)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--fileContent为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;

        resultCallback = callback;

        // Same cleaning as parseFirstDataFile: newlines removed and ends trimmed before unpacking.
        String content = fileData.replaceAll("\\n", "").trim();
        String workData = YLPacker.unpack(content);
        LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "decodeFileData：" + workData);
        FileData data = FileDecoder.decode(workData);
        if (data == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "decodeFileData--解析出来的数据异常：" + workData);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "decodeFileData--APPID异常：" + data.getAppId());
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(data.getPackageNameArray()) &&
                !data.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "decodeFileData--包名异常：");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Saved before verifyPackageName so checkAppId sees this file's app id.
        SdkConfigStore.save(data);

        verifyPackageName(callback);
        registerConnectionReceiver();
    }

    /**
     * Checks run in this order: SDK ready, discovery listener set, Bluetooth environment. Each
     * failure reports its own status. On success it may start the enhanced advertisement and then
     * starts the scan service under SCAN_ID.
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (discoveryListener == null || discoveryReceiver == null) {
            status = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The flag becomes true when the config disables the GPS check or the app runs in Android
        // 12 mode. The same rule makes checkBluetoothEnvironment skip its location checks, and the
        // value is passed to the scan service.
        boolean scanScaningState = false;
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null) {
            scanScaningState = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                startAdvertise(config);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            scanScaningState = true;
        }
        BleScanService.startScan(context, SCAN_ID, scanScaningState);
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "startBleDeviceDiscovery--开始蓝牙扫描");
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());

    }

    /**
     * A null listener releases and unregisters the current receiver. The discoveryListener field
     * keeps the old listener, but startBleDeviceDiscovery still refuses to scan because the
     * receiver is gone.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        if (discoveryListener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.release();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // When a listener is replaced, the previous receiver is unregistered but not released.
        if (this.discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this.discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        this.discoveryReceiver = new BleDiscoveryReceiver(this.discoveryListener,  handler, context);

        // Subscribes to the four scan actions: device appeared, scan started, scan stopped and
        // scan failed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);

        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * The ruler receiver is created and registered only once. Later calls, including one with a
     * null listener, only swap the listener on it.
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        if (rulerReceiver == null) {
            this.rulerReceiver = new RulerReceiver();
            rulerReceiver.register(context);
        }
        rulerReceiver.setListener(listener);
    }

    /**
     * BLE advertising APIs exist from API level 21, so older systems skip advertising silently.
     * The configured unit is converted to its broadcast form; start success or failure is not
     * acted upon.
     */
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= 21) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartFailure() {
                }

                @Override
                public void onStartSuccess() {
                }
            }).advertise(context, "00:00:00:00:00:00", "0000"
                    , UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= 21) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartFailure() {
                }

                @Override
                public void onStartSuccess() {
                }
            }).stop(context);
        }
    }

    /**
     * Stops the enhanced advertisement when it is enabled, then either only tells the listener the
     * scan stopped or releases the discovery receiver. In both cases the callback gets the shared
     * status, so it can carry an earlier call's error (for example a failed connect) rather than
     * OK.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }
        // While a device of type 124, 121, 120 or 123 is held as connected, only onStopScan is
        // sent and the receiver is not released, so its scan path is not touched.
        if (connectedDevice != null && discoveryListener != null &&
                (connectedDevice.getDeviceType() == 124 ||
                        connectedDevice.getDeviceType() == 121 ||
                        connectedDevice.getDeviceType() == 120 ||
                        connectedDevice.getDeviceType() == 123)) {
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "是广播秤 return");
            return;
        }
        // Releasing the receiver is the stop step; the receiver stays registered for the next
        // start.
        if (discoveryReceiver != null) {
            discoveryReceiver.release();
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Starts a connection service for the device family. It checks readiness, device, data
     * listener and Bluetooth state, converts the user, then applies unit, algorithm and scale
     * category before choosing the service. connectedDevice and currentUser are assigned before
     * the algorithm and device-type checks, so those later failures leave them set.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--" + status.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // A missing user is replaced by a placeholder: height 170, male, born 30 years before now,
        // no shape or goal.
        if (qnUser == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--qnUser==null,构建默认user");
            Calendar birthday = Calendar.getInstance();
            birthday.add(Calendar.YEAR, -30);
            qnUser = new QNUser()
                    .init("123456789"
                            , 170, "male", birthday.getTime()
                            , 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0,
                            0, 0, null);
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "构建用户:" + qnUser);
        }

        // Both data receivers come from setDataListener; without them the measurement broadcasts
        // would have no receiver.
        if (dataReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            return;
        }

        // toBleUser returns null when the user's gender cannot be converted, which is reported as
        // ERROR_USER_GENDER.
        BleUser user = qnUser.toBleUser(qnUser, device.isUserScale());
        if (user == null) {
            LogUtils.e("QNUser", "connectDevice--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        // Receivers get the device and user before the service starts, so they can match the
        // events the service broadcasts.
        connectedDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        // The app unit from the config (0 when there is no config) is mapped to the scale's unit
        // numbering before being stored in the shared scale config.
        int unit = 0;
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null) {
            unit = config.getUnit();
        }
        unit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            // A height unit of 0 in the config becomes 1 on the scale, 1 becomes 2, and any other
            // value leaves the scale's previous height unit in place.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);


        BleScale scale = new BleScale();
        // matchAlgorithm returning -1 is an error. Results 0 and 10 fall back to the device
        // default, a valid selfhood then overrides, and a device default of 1 overrides
        // everything. Example: match 0, default 3, no selfhood gives 3; default 1 always gives 1.
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--匹配算法失败:" + status.getMsg());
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
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "传入的用户信息 " + qnUser);
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "fmf: " + SdkConfigStore.deviceMacs);
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--秤类型:" + device.getDeviceType());
        // Type 120 that is not one-to-one gets category 121 when it is a new broadcast scale and
        // 120 otherwise. One-to-one gets 124, Wi-Fi support 130, anything else 100. The 140, 160
        // and final branches below overwrite this with the decoder type.
        if (device.getDeviceType() == 120
                && !device.getOneToOne()) {
            if (device.isNewBroadcastScale()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }

        // Type 120 and one-to-one devices use the broadcast service. Duration is written as 0 on
        // the shared QNConfig, so the change persists for later calls.
        if (device.getDeviceType() == 120 || device
                .getOneToOne()) {
            boolean scanScaningState = false;
            QNConfig config2 = ConfigHolder.getInstance().getConfig();
            if (config2 != null) {
                scanScaningState = config2.isNotCheckGPS();
                if (config2.isEnhanceBleBroadcast()) {
                    startAdvertise(config2);
                }
                config2.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                scanScaningState = true;
            }
            ScaleBroadcastService.start(context, scale, user, scanScaningState);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (connectionReceiver != null) {
                QNWiFiConfig wifiConfig = connectionReceiver.getWiFiConfig();

                if (wifiConfig != null) {
                    QNUserScaleConfig qnUserScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    wifiInfo.setWifiName(wifiConfig.getSsid());
                    wifiInfo.setWifiPassword(wifiConfig.getPwd());
                    wifiInfo.setServerUrl(wifiConfig.getServeUrl());
                    wifiInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
                    scale.setWspWiFIInfo(wifiInfo);
                }
            }
            scale.setScaleCategory(device.getDecoderType());
            scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The algorithm is converted for the athlete type, and the user is set to visitor mode
            // with its info synced. An eight-electrode device then forces algorithm 7.
            user.setAlgorithm(
                    AlgorithmMatcher.convertAlgorithm(user.getAthleteType(), algorithm));
            user.setNeedSyncUserInfo(true);
            user.setVisitorMode(true);
            scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            if (device.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                user.setAlgorithm(7);
            }
            // VA scales go to the VA manager, and old and new WSP scales to their own services.
            // Any other type-140 device ends with ERROR_DEVICE_TYPE after connectedDevice has
            // already been set.
            if (device.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                user.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                scale.setVaSupportBuzzer(device.isSupportBuzzer());
                ScaleVAManagerService.getInstance(context).startConnect(context, scale, user);
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

                ScaleWspBleService.start(context, scale, user);
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

                ScaleNewWspService.start(context, scale, user);
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--连接不支持的设备!");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        } else if (device.isLefuScale()) {
            try {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--乐福秤连接服务不存在");
            }
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;

        } else if (device.getDeviceType() == 160) {
            scale.setScaleCategory(device.getDecoderType());
            HeightScaleBleService.start(context, scale, user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启身高一体机连接服务");
        } else {
            scale.setScaleCategory(device.getDecoderType());
            if (device.getDecoderType() == 127) {
                scale.setAlgorithm(7);
                user.setAlgorithm(7);
            }
            ScaleBleService.start(context, scale, user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--开启蓝牙体脂秤连接服务");
        }

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Connects a type-140 device with a QNWspConfig that can carry a user, users to delete, OTA
     * data, Wi-Fi settings and location. Argument and mode checks come first. Device and user
     * state is assigned before the index, secret and Wi-Fi checks, so those later failures leave
     * connectedDevice set.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (config == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + checkStatus.getMsg());
            return;
        }

        // Unless visitor mode is on, change and register cannot both be true.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (dataReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // OTA progress arrives through otaReceiver, so an OTA config without that receiver is
        // refused.
        QNBleOTAConfig otaconfig = config.getOtaConfig();
        if (otaconfig != null && otaReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--mQNBleOTAEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            return;
        }
        // With no current user, a placeholder with index and key -1 and today's birthday is built
        // for Wi-Fi setup only, and a matching QNUser is derived from it so the later algorithm
        // steps have a user.
        QNUser qnUser = config.getCurUser();
        BleUser user;
        if (qnUser == null) {
            user = new BleUser();
            user.setVisitorMode(false);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            user = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        // Each option is stored inverted on the BleUser: measuring fat off closes fat measurement,
        // and indicator display off hides the indicator.
        user.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        user.setHideIndicator(!qnUser.isIndicateDis());
        user.setHideWeight(config.isHideWeight());
        user.setCloseHeartRate(config.isCloseHeartRate());
        user.setBleTransfer(config.isBleTransfer());


        // When both coordinates are set they must pass isValidCoordinate and are converted in
        // place on the config. An invalid pair is refused. With one or both missing, only a log
        // line is written and the raw values are still copied to the scale below.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();

            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateUtil.isValidCoordinate(longitude) && CoordinateUtil.isValidCoordinate(latitude) ) {
                    config.setLongitude(CoordinateUtil.convert(longitude));
                    config.setLatitude(CoordinateUtil.convert(latitude));
                } else {
                    LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

            } else {
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");

            }
        }



        connectedDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        // Only the weight unit is applied here; unlike connectDevice, the height unit is left as
        // it was.
        int unit = 0;
        QNConfig scaleConfig = ConfigHolder.getInstance().getConfig();
        if (scaleConfig != null) {
            unit = scaleConfig.getUnit();
        }
        unit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);


        BleScale scale = new BleScale();

        // Same algorithm choice as connectDevice: -1 fails, 0 or 10 take the device default,
        // selfhood overrides, and a default of 1 wins.
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--匹配算法失败:" + status.getMsg());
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
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkConfigStore.deviceMacs);

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
        // An exact Bluetooth name match flags the scale through setQardioScale.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setLongitude(config.getLongitude());
        scale.setLatitude(config.getLatitude());
        scale.setReadSN(config.isReadSN());
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        // A WspOTAInfo is attached only when an OTA config was given; its data and version are
        // copied as they are.
        if (otaconfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaconfig.getOTAData());
            otaInfo.setOTAVer(otaconfig.getOTAVer());
            scale.setWspOTAInfo(otaInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(device.getDecoderType());
        user.setAlgorithm(AlgorithmMatcher.convertAlgorithm(user.getAthleteType(), algorithm));

        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--使用算法:" + algorithm +  ", 转化后的wsp算法：" + user.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            user.setAlgorithm(7);
        }

        // Each index in the delete list becomes a VisitUser, and the list is stored in the shared
        // WspUserDeleteConfig for the WSP service.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> users = new ArrayList<>();
            for (Integer i : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(i);
                users.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }
        // The rules apply only when a current user was given. Visitor mode syncs user info;
        // register mode clears the index and needs a secret from 1 to 9999 (0 or 10000 fail);
        // otherwise a non-visitor needs index 1 to 8 and syncs only when change is set.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                user.setVisitorMode(true);
                user.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                user.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
            } else {
                if (!user.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    } else {
                        if (config.isChange()) {
                            user.setNeedSyncUserInfo(true);
                        }
                    }
                }
            }
        }

        if (config.getWifiConfig() != null) {

            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // One of the two URLs must be present. When only the data URL is set, it is copied
            // into the Wi-Fi config's server URL, which changes the caller's config object.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            // The encryption key must be exactly 16 characters; 15 or 17 are refused.
            if (config.getEncryption().length() != 16) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice-配网信息为空");
        }
        // Only the old and new WSP services are tried here; any other type-140 device gets
        // ERROR_DEVICE_TYPE.
        if (device.isOldWspScale()) {
            scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, scale, user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, scale, user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--连接不支持的设备!");
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Variant of connectWspDevice for user-management scales, with the same checks and state
     * handling. The differences are a delete list built from the registered user list, no location
     * or data-URL fallback, user-scale error codes for index and secret, and a VA branch that
     * carries custom measurement settings.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectWspDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (config == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "QNWspConfig--config==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + checkStatus.getMsg());
            return;
        }

        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (dataReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (scaleReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        QNBleOTAConfig otaconfig = config.getOtaConfig();
        if (otaconfig != null && otaReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            return;
        }
        QNUser qnUser = config.getCurUser();
        BleUser user;
        if (qnUser == null) {
            user = new BleUser();
            user.setVisitorMode(false);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            user = qnUser.toBleUser(qnUser, device.isUserScale());
        }

        connectedDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        int unit = 0;
        QNConfig scaleConfig = ConfigHolder.getInstance().getConfig();
        if (scaleConfig != null) {
            unit = scaleConfig.getUnit();
        }
        unit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);


        BleScale scale = new BleScale();

        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--匹配算法失败:" + status.getMsg());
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
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "传入的用户信息 " + qnUser);
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "fmf: " + SdkConfigStore.deviceMacs);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());

        scale.setReadSN(config.isReadSN());

        scale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaconfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaconfig.getOTAData());
            otaInfo.setOTAVer(otaconfig.getOTAVer());
            scale.setWspOTAInfo(otaInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--decoderDeviceType:" + device.getDecoderType());
        scale.setScaleCategory(device.getDecoderType());
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--scaleCategory:" + scale.getScaleCategory());
        user.setAlgorithm(AlgorithmMatcher.convertAlgorithm(user.getAthleteType(), algorithm));
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + user.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            user.setAlgorithm(7);
        }
        // Example: registered users at indices 2 and 5 mark slots 1, 3, 4, 6, 7 and 8 for
        // deletion. An empty but non-null list marks all eight slots.
        if (config.getUserlist() != null) {
            List<Integer> list = new ArrayList<>();
            for (QNUser user1 : config.getUserlist()) {
                list.add(user1.getIndex());
                LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "传入当前已注册用户坑位" + user1.getIndex());
            }

            // Every slot 1..8 not held by a registered user is deleted
            List<Integer> normalList = new ArrayList<>();
            for (Integer nor : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!list.contains(nor)) normalList.add(nor);
            }

            List<VisitUser> users = new ArrayList<>();
            for (Integer i : normalList) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(i);
                users.add(visitUser);
                LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "传入当前需删除的用户坑位" + i);

            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }

        // A non-empty explicit delete list replaces the list computed from the registered users
        // above.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> users = new ArrayList<>();
            for (Integer i : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(i);
                users.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(users);
        }

        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                user.setVisitorMode(true);
                user.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                user.setUserIndex(-1);
                // Same 1 to 9999 secret range as the WSP method, but reported with
                // ERROR_USER_SECRET.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus checkStatus = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
            } else {
                if (!user.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus checkStatus = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    } else {
                        if (config.isChange()) {
                            user.setNeedSyncUserInfo(true);
                        }
                    }
                }
            }
        }

        if (config.getWifiConfig() != null) {

            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The server URL must be in the Wi-Fi config itself; there is no data-URL fallback
            // here.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (config.getEncryption().length() != 16) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice-配网信息为空");
        }
        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        // VA scales get a VaCustomConfig with fat measurement, lasting effect and baby carrying
        // mode, and always support visitor resistance adjustment.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            user.setVaCustomConfig(vaCustomConfig);
            // The fat grade is 1 for the Asia area code and 2 for every other area code.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                user.setFatGrade(2);
            } else {
                user.setFatGrade(1);

            }
            user.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setVaSupportBuzzer(device.isSupportBuzzer());
            scale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(context).startConnect(context, scale, user);
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            user.setWspCustomConfig(wspCustomConfig);
            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, user);
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, user);
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--连接不支持的设备!");
                status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Requires a ready SDK and a device, then disconnects by the device's mac.
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (device == null) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * Requires a ready SDK and a non-empty mac. Rulers are disconnected through this overload too.
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "设置断开的设备mac为Null");
            return;
        }

        disconnectByMac(mac, callback);
    }

    /**
     * The mac is matched against the kitchen device first, then the ruler, then connectedDevice.
     * With nothing connected it reports OK at once without the delay; a mac that differs from
     * connectedDevice is refused. Each path that reaches the end clears connectedDevice, including
     * the kitchen and ruler ones.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(context).stopConnect();
        } else {
            if (rulerReceiver != null && rulerReceiver.getDevice() != null
                    && mac.equals(rulerReceiver.getDevice().getMac())) {
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--断开围度尺的连接");
                TapeBleService.stop(context);
            } else {
                if (connectedDevice == null) {
                    LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--还没有设置连接设备就调用断开连接");
                    status = CheckStatus.OK;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                if (!mac.equals(connectedDevice.getMac())) {
                    status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(status.getCode(), status.getMsg());
                    LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice--设置断开的设备不是当前连接的设备");
                    return;
                }

                // The service stopped depends on the stored device: the broadcast service for
                // non-one-to-one type 120, the VA or WSP services for type 140, and the height
                // service for type 160.
                if (connectedDevice.getDeviceType() == 120
                        && !connectedDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(context);
                } else if (connectedDevice.getDeviceType() == 140) {

                    if (connectedDevice.isVaScale()) {
                        ScaleVAManagerService.getInstance(context).stopConnect();
                    } else if (connectedDevice.isOldWspScale()) {
                        ScaleWspBleService.stop(context);
                    } else if (connectedDevice.isNewWspScale()) {
                        ScaleNewWspService.stop(context);
                    }

                } else if (connectedDevice.getDeviceType() == 160) {
                    HeightScaleBleService.stop(context);
                } else {
                    // All remaining devices stop the plain scale, broadcast and kitchen services
                    // together, which also covers one-to-one devices started through the broadcast
                    // service.
                    ScaleBleService.stop(context);
                    ScaleBroadcastService.stop(context);
                    ScaleFoodietManager.getInstance(context).stopConnect();
                }
            }
        }

        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "disconnectDevice方法调用");
        // connectedDevice is cleared at once and the callback runs 200 ms later on the handler's
        // thread. A connect made inside that window keeps its device.
        connectedDevice = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                status = CheckStatus.OK;
                callback.onResult(status.getCode(), status.getMsg());
            }
        }, 200L);
    }

    /**
     * Works only after initSdk, because the connection receiver is created there. A null listener
     * is only logged, so an earlier listener stays attached.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkReady) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setBleConnectionChangeListener--listener==null");
            return;
        }
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            // Giving the receiver the current device lets it report on a connection started before
            // the listener was set.
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * Unsupported and unauthorized states are reported straight to the listener and nothing is
     * registered. A null listener unregisters the state receiver, even the one created during
     * initSdk.
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(context)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (listener == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // Adapter state changes are system broadcasts, so this receiver is registered on
                // the context, not with LocalBroadcastManager.
                context.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
        } else {
            if (bluetoothStateReceiver == null) {
                bluetoothStateReceiver = new BluetoothStateReceiver();
                IntentFilter btFilter = new IntentFilter();
                btFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                context.registerReceiver(bluetoothStateReceiver, btFilter);
            }
            bluetoothStateReceiver.setListener(listener);
        }
    }

    /**
     * Always unregisters and drops both data receivers first, so a null listener leaves none.
     * Connect calls then fail with ERROR_MISS_DATA_LISTENER until a listener is set again.
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
            dataReceiver = null;

        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleReceiver);
            scaleReceiver = null;
        }
        if (listener == null) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setDataListener--listener==null");
            return;
        }

        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setDataListener--设置蓝牙数据监听");

        // New receivers start with the current device and user, so a listener replaced during a
        // connection keeps reporting for it.
        dataReceiver = new DataEventReceiver(connectedDevice, currentUser, listener);
        registerDataReceiver();

        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleReceiver(connectedDevice, currentUser, listener);
        registerScaleReceiver();
    }

    /**
     * A null listener unregisters the kitchen receiver; otherwise any old one is replaced by a
     * receiver for kitchen data, connection state and error actions.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setKitchenDataListener--设置蓝牙数据监听");

        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenReceiver(listener);
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, filter);
    }

    /**
     * A null listener unregisters the OTA receiver; otherwise any old one is replaced by a
     * receiver for the five OTA actions plus the error action.
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "setQNBleOTAListener--设置蓝牙数据监听");

        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaReceiver, filter);
    }

    /**
     * Only type-100 devices with Wi-Fi support are accepted; type 140 gets its own rejection log.
     * Already listed macs answer OK at once. Otherwise RegisterTask sends the app id, mac and
     * model id. No sdkReady check is made here.
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {

        if (device.getDeviceType() == 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + checkStatus.getMsg());
            return;
        }

        if (!(device.getDeviceType() == 100 && device.isSupportWifi())) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "registerWiFiBleDevice--设备异常，非双模秤：" + checkStatus.getMsg());
            return;
        }

        if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        try {
            AsyncTask task = new RegisterTask(this, callback, registeredMacs);
            task.execute(new String[]{appId, device.getMac(), device.getModeId()});
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "registerWiFiBleDevice--注册请求异常：" + e);
            status = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * For type 140, a true result from checkServerVail refuses the call. The device must support
     * Wi-Fi and the password and SSID must pass their checks. The config is then stored on the
     * connection receiver, where connectDevice's type-140 branch reads it, and connectDevice runs
     * all its own checks.
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {

        if (device.getDeviceType() == 140 && wifiConfig.checkServerVail()) {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDeviceSetWiFi--设备异常，非双模称：" + checkStatus.getMsg());
            return;
        }

        if (!wifiConfig.checkPWDVail()  || !wifiConfig.checkSSIDVail() ) {
            CheckStatus checkStatus = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectDeviceSetWiFi--参数错误：" + checkStatus.getMsg());
            return;
        }
        if (connectionReceiver != null) {
            connectionReceiver.setWiFiConfig(wifiConfig);
        }
        connectDevice(device, user, callback);
    }

    /**
     * A null listener still installs the wrapper, which then drops every log line.
     */
    public void setLogListener(QNLogListener listener) {
        QNExternalLogManager.getInstance().setQnExternalLogListener(log -> {
            if (listener != null) {
                listener.onLog(log);
            }
        });
    }

    /**
     * Prepares a protocol handler for a caller-managed connection. It does not start a service or
     * check the Bluetooth environment. It needs a ready SDK, a device, user and delegate, and the
     * data receivers, and it sets connectedDevice and currentUser like a connect call.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler---------------");
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (user == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--user==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (delegate == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--delegate==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--mDataEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        if (scaleReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--mScaleEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        BleUser qnUser = user.toBleUser(user, device.isUserScale());
        if (qnUser == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--qnUser中的性别设置异常");
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }

        connectedDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }

        int unit = 0;
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null) {
            unit = config.getUnit();
        }
        unit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);


        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildProtocolHandler--匹配算法失败:" + status.getMsg());
            return null;
        }
        // Algorithm choice without connectDevice's last rule, so a device default of 1 does not
        // override a valid selfhood here.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setScaleCategory(device.getDecoderType());
        scale.setModelId(device.getModeId());

        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return new QNBleProtocolHandler(scale, qnUser, device, delegate, context);
    }

    /**
     * When the SDK is not ready, the stored status is reported unchanged, not ERROR_NOT_INIT_SDK.
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkReady) {
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "setNotificationInfo--" + status.getMsg());
            return;
        }
        notificationTitle = title;
        notificationContent = content;
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * Estimates body data from weight alone, and only when the stored configuration allows it.
     * deviceType is compared with the Asia area code: a match selects algorithm 8, anything else
     * algorithm 1. A user whose gender cannot be converted gives null.
     */
    public QNScaleData physiqueCalculation(QNUser user, int deviceType, double weight, Date measureTime) {
        if (!SdkConfigStore.isPhysiqueSupported()) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "当前配置不支持体质推算");
            return null;
        }
        BleUser qnUser = user.toBleUser(user, false);
        if (qnUser == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        int algorithm = 1;
        if (deviceType == QNAreaType.AreaTypeAsia.getCode()) {
            algorithm = 8;
        }
        data.initWithSecAthlete(algorithm, qnUser.getHeight(), qnUser.calcAge(),
                qnUser.getGender(), qnUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(data);
    }

    /**
     * Rebuilds scale data from values the caller supplies and accepts them only when they match
     * the packed hmac. Any mismatch or a JSON error returns null without a callback. The method is
     * refused while resistance encryption is enabled.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String securityModelId,
                                         double securityWeight, int resistance50,
                                         int resistance500, int heartRate, String securityHmac, Date measureTime) {
        if (SdkConfigStore.isResEncryptEnabled()) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData data = new QNScaleStoreData();
        String jsonHamc = YLPacker.unpack(securityHmac);
        if (jsonHamc == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonHamc);
            String modelId = object.getString("model_id");
            double weight = object.getDouble("weight");
            Object mTime = object.get("measure_time");
            int hResistance50 = object.getInt("resistance_50");
            int hResistance500 = object.getInt("resistance_500");
            int heartRate2 = object.optInt("heart_rate");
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

            // Weight may differ by up to 0.5: 60.0 against 60.4 passes, 60.0 against 60.6 fails.
            if (Math.abs(weight - securityWeight) > 0.5) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "体重不一致,weight=" + securityWeight + ",hWeight=" + weight);
                return null;
            }
            // The caller's time is formatted the way the hmac stores it: a "yyyy-MM-dd HH:mm:ss"
            // string, or whole seconds (5000 ms gives "5"). The two forms are then compared as
            // text, ignoring case.
            String secMeasureTime;
            if (mTime instanceof String) {
                secMeasureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime);
            } else {
                secMeasureTime = String.valueOf(measureTime.getTime() / 1000L);
            }
            if (!String.valueOf(mTime).equalsIgnoreCase(secMeasureTime)) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "上传时间不一致,measureTime=" + secMeasureTime + ",hMeaureTime=" + mTime);
                return null;
            }
            if (TextUtils.isEmpty(modelId) || !modelId.equals(securityModelId)) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + modelId + "modeId： " + securityModelId);
                return null;
            }
            // Heart rate must match exactly. The resistances are ints, so the 0.5 tolerance also
            // needs an exact match; a difference of 1 fails.
            if (heartRate2 != heartRate) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + heartRate2);
                return null;
            } else if (Math.abs(resistance50 - hResistance50) > 0.5 || Math.abs(resistance500 - hResistance500) > 0.5) {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }
            QNBleDevice device = new QNBleDevice().init(securityModelId, mac);

            data.setUser(user);
            data.setWeight(securityWeight);
            // The inner resistances come from the two outer readings. For resistance50 500 and
            // resistance500 450: 450*3 - 500*1.5 = 600 and 500*1.5 - 450 = 300, each rounded half
            // up.
            BigDecimal a = new BigDecimal(String.valueOf((resistance500 * 3) - (resistance50 * 1.5)));
            BigDecimal b = new BigDecimal(String.valueOf((resistance50 * 1.5) - resistance500));
            data.setInnerResistance50(a.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
            data.setInnerResistance500(b.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
            data.setHeartRate(heartRate);
            data.setCategory(category);
            data.setMeasureTime(measureTime);
            data.setUserScaleFlag(userScaleFlag);
            data.setDevice(device);
            return data.generateScaleData();
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "generateScaleData 加密字符串解析错误:" + e.getMessage());
        }
        return null;
    }


    /**
     * Used when resistance encryption is enabled. It checks that the encrypted resistances decrypt
     * to the hmac's values and builds the result from the hmac's own weight, resistances, heart
     * rate and time. Every outcome is reported through the callback.
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user,
                                         int resistance50, int resistance500,
                                         String hmac, QNResultCallback callback) {
        if (!SdkConfigStore.isResEncryptEnabled()) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "未启用阻抗加密时不能使用此方法!");
            CheckStatus checkStatus = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNScaleStoreData data = new QNScaleStoreData();
        String jsonHamc = YLPacker.unpack(hmac);
        if (jsonHamc == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "hmac 不合法，无法进行解析");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonHamc);
            String modelId = object.getString("model_id");
            double weight = object.getDouble("weight");
            Object mTime = object.get("measure_time");
            int hResistance50 = object.getInt("resistance_50");
            int hResistance500 = object.getInt("resistance_500");
            int heartRate2 = object.optInt("heart_rate");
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

            // The measure time is parsed back from either form the hmac may hold: a "yyyy-MM-dd
            // HH:mm:ss" string or a count of seconds.
            Date measureTime;
            if (mTime instanceof String) {
                measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String)mTime);
            } else {
                measureTime = new Date(Long.valueOf(String.valueOf(mTime)) * 1000L);
            }

            if (!TextUtils.isEmpty(modelId)) {
                BleScaleData scaleData = new BleScaleData();
                // A calibration result of 0 for either resistance fails validation before any
                // decryption.
                if (scaleData.calcCalibrationPublicResistance(weight, resistance50) == 0 ||
                        scaleData.calcCalibrationPublicResistance(weight, resistance500) == 0) {
                    LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "校验失败");
                    CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return null;
                } else {
                    double res50 = scaleData.calcDecryptPublicResistance(weight, resistance50);
                    double res500 = scaleData.calcDecryptPublicResistance(weight, resistance500);

                    // Each decrypted resistance must lie within 0.5 of the hmac value; 499.6
                    // against 500 passes, 499.4 fails.
                    if (Math.abs(res50 - hResistance50) > 0.5 || Math.abs(res500 - hResistance500) > 0.5) {
                        LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "阻抗不一致");
                        CheckStatus checkStatus = CheckStatus.DATA_VALIDATION_FAILED;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return null;
                    }
                    QNBleDevice device = new QNBleDevice().init(modelId, mac);
                    data.setUser(user);
                    data.setWeight(weight);
                    data.setInnerResistance50(hResistance50);
                    data.setInnerResistance500(hResistance500);
                    data.setHeartRate(heartRate2);
                    data.setCategory(category);
                    data.setMeasureTime(measureTime);
                    data.setUserScaleFlag(userScaleFlag);
                    data.setDevice(device);

                    CheckStatus checkStatus = CheckStatus.OK;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return data.generateScaleData();
                }
            } else {
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "设备型号为空");
                CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "解析hmac出错");
            CheckStatus checkStatus = CheckStatus.INVALIDATE_HMAC;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

    }

    /**
     * Returns the weight as a formatted string in the target unit, after mapping the app unit to
     * the scale's numbering.
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double BW, int unit) {
        return WeightConverter.formatWithUnit(BW, UnitConverter.toScaleUnit(unit));
    }

    /**
     * Returns the numeric weight in the target unit, using the same unit mapping as
     * convertWeightWithTargetUnit.
     */
    public double convertWeight(double BW, int unit) {
        return WeightConverter.convert(BW, UnitConverter.toScaleUnit(unit));
    }

    /**
     * Each shorter overload fills the missing values with defaults: athlete type 0, no shape or
     * goal, clothes weight 0.0, index and secret 0, no indicate config.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, shape, goal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, shape, goal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, shape, goal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight,
                            int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, shape, goal, clothesWeight, index, secret, null, callback);
    }

    /**
     * Checks run in a fixed order and the first failure is reported and returns null. Height is
     * not checked. Only a fully valid set of arguments produces a user and an OK result.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight,
                            int index, int secret, QNIndicateConfig indicateConfig,
                            @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--callback==null");
            return null;
        }
        if (!sdkReady) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--还未初始化SDK就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (shape == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--userShape==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (goal == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--userGoal==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female", lower case.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--设置gender异常;gender:" + gender);
            status = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (userId == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--userId==null");
            status = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (birthday == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--birthDay==null");
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // A birthday in the future gives a negative age and is refused.
        if (DateUtil.calcAge(birthday) < 0) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--设置birthDay异常;birthDay:" + DateUtil.format(birthday));
            status = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--模式设置参数异常");
            status = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (AlgorithmMatcher.matchAlgorithm(shape, goal) == -1) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        // Clothes weight, index and secret may be zero but not negative.
        if (clothesWeight < 0.0) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--clothesWeight小于0:" + clothesWeight);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (index < 0) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--index:" + index);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (secret < 0) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildUser--secret:" + secret);
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNUser user = new QNUser().init(userId, height, gender, birthday, athleteType, shape, goal,
                clothesWeight, index, secret, indicateConfig);
        CheckStatus checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return user;
    }

    /**
     * initWithScanRecord returns null for advertisement data it cannot read, which is reported as
     * ERROR_ILLEGAL_ARGUMENT.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildDevice--callback==null");
            return null;
        }
        if (!sdkReady) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (device == null || scanRecord == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildDevice--参数为null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNBleDevice bleDevice = new QNBleDevice().initWithScanRecord(device, rssi, scanRecord);
        if (bleDevice == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildDevice--广播数据异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        return bleDevice;
    }

    @Deprecated
    public QNBleDevice buildFlutterDevice(String modelId, String mac) {
        return new QNBleDevice().init(modelId, mac);
    }

    /**
     * Parses the raw scan record. The device is accepted only when it passes both scale checks and
     * has scale type 120 or 121. This method does not null-check the callback.
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback callback) {
        if (!sdkReady) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildDevice--还未初始化就调用了此方法");
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !BroadcastScaleChecker.isValidScanResult(result)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildBroadcastDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (scaleType != 121 && scaleType != 120) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildBroadcastDevice--不是广播秤");
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
        broadcastDevice.buildData(context, result);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return broadcastDevice;
    }

    /**
     * Same parsing as buildBroadcastDevice. Scale types 123 and 101 both produce a kitchen device,
     * told apart by the flag passed to buildData; any other type gets ERROR_DEVICE_TYPE.
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback callback) {
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult result = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !BroadcastScaleChecker.isValidScanResult(result)) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildKitchenDevice--参数异常");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        if (scaleType == 123) {
            QNBleKitchenDevice kitchenScale = new QNBleKitchenDevice();
            kitchenScale.buildData(result, false);
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return kitchenScale;
        }
        if (scaleType == 101) {
            QNBleKitchenDevice kitchenScale = new QNBleKitchenDevice();
            kitchenScale.buildData(result, true);
            status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
            return kitchenScale;
        }
        LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "buildKitchenDevice--不是厨房秤");
        status = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(status.getCode(), status.getMsg());
        return null;
    }

    /**
     * Returns the ordinal of a QNBLEState value, not the enum itself. An exception while reading
     * the adapter gives Unknown.
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        try {
            if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            } else {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception e) {
        }

        return QNBLEState.Unknown.ordinal();
    }

    /**
     * Each receiver is created only while its field is null, so repeated initSdk calls do not
     * register duplicates.
     */
    private void registerConnectionReceiver() {
        if (connectionReceiver == null) {
            connectionReceiver = new ConnectionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            filter.addAction("com.dravanex.ble.DEVICE_READY");
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, filter);
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter btFilter = new IntentFilter();
            btFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(bluetoothStateReceiver, btFilter);
        }
    }

    /**
     * Assumes dataReceiver was just assigned; setDataListener is its only caller.
     */
    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        filter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, filter);
    }

    /**
     * Assumes scaleReceiver was just assigned. It subscribes to the user, serial number, location,
     * reset, weight-identification, config and feature-support results.
     */
    private void registerScaleReceiver() {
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
        filter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleReceiver, filter);
    }

    /**
     * Reports the first failing check and returns false: no BLE, then Bluetooth off, then missing
     * location permission. needPermission true, from the config's GPS setting or Android 12 mode,
     * skips both location checks.
     */
    private boolean checkBluetoothEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            status = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "checkBle--没有开启蓝牙");
            return false;
        }
        boolean needPermission = false;
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null) {
            needPermission = config.isNotCheckGPS();
        }
        if (BleUtils.isRunOnAndroid12Mode(context)) {
            needPermission = true;
        }
        if (!needPermission) {
            if (!BleUtils.hasLocationPermission(context)) {
                status = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(status.getCode(), status.getMsg());
                LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "checkBle--没有定位权限");
                return false;
            }
            // Location services switched off are only logged and never stop the call.
            if (!BleUtils.isLocationOpen(context)) {
                LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * Connects a kitchen scale through the kitchen manager with category 101. It needs a ready
     * SDK, a device with a mac, a kitchen listener and a passing Bluetooth environment, and it
     * does not change connectedDevice.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectBleKitchenDevice");
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectBleKitchenDevice--" + status.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectBleKitchenDevice--device==null");
            status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }


        if (kitchenReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (!checkBluetoothEnvironment(callback)) {
            return;
        }

        kitchenDevice = device;
        kitchenReceiver.setDevice(device);

        BleScale scale = new BleScale();
        scale.setMac(device.getMac());
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(scale);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Stores the kitchen config in KitchenConfigHolder.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigHolder.getInstance().setConfig(config);
    }

    /**
     * When no config is stored, returns a new default config without storing it, so changes made
     * to that object are not kept.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigHolder.getInstance().getConfig();
        return config != null ? config : new QNConfig();
    }

    /**
     * Only the old WSP service is asked to reset; a false result is reported as ERROR_DEVICE_TYPE.
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        if (ScaleWspBleService.reset(context)) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Needs a connected device and uses the same algorithm choice and conversion as
     * connectUserScaleDevice, including the forced 7 for eight electrodes. Only the VA manager is
     * asked to switch, and a false result gives ERROR_DEVICE_TYPE.
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback callback) {
        if (connectedDevice == null) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        BleUser qnUser = user.toBleUser(user, connectedDevice.isUserScale());
        int algorithm = AlgorithmMatcher.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            status = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectUserScaleDevice--匹配算法失败:" + status.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = connectedDevice.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (connectedDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "切换到用户 " + user);
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "fmf: " + SdkConfigStore.deviceMacs);
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        qnUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(qnUser.getAthleteType(), algorithm));
        LogUtils.d("QNBleApi-qnsdkX-2.13.1-test2", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + qnUser.getAlgorithm());
        if (connectedDevice.isSupportEightElectrodes()) {
            qnUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(context).switchUser(qnUser)) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
    }

    /**
     * The decoder type picks the service: 128, 129 and 134 go to the VA manager, 131 to the old
     * WSP service, 132 to the new one. Other types, no device, or a false result give
     * ERROR_DEVICE_TYPE.
     */
    public void deleteScaleUsers(List<Integer> users, QNResultCallback callback) {
        boolean res = false;
        if (connectedDevice != null) {
            switch (connectedDevice.getDecoderType()) {
                case 128:
                case 129:
                case 134:
                    res = ScaleVAManagerService.getInstance(context).deleteUser(users);
                    break;
                case 131:
                    res = ScaleWspBleService.deleteUser(context, users);
                    break;
                case 132:
                    res = ScaleNewWspService.deleteUser(context, users);
                    break;
                default:
                    break;
            }
        }
        if (res) {
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Needs a current user and a connected VA, old WSP or new WSP device. Any other case, or a
     * false result, gives ERROR_DEVICE_TYPE.
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        boolean res = false;
        if (currentUser != null && connectedDevice != null) {
            if (connectedDevice.isVaScale()) {
                res = ScaleVAManagerService.getInstance(context).identifyWeight(weight);

            } else if (connectedDevice.isOldWspScale()) {
                res = ScaleWspBleService.identifyWeight(context, weight);
            } else if (connectedDevice.isNewWspScale()) {
                res = ScaleNewWspService.identifyWeight(context, weight);
            }
            if (res) {
                CheckStatus checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
        }
        CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }


    /**
     * VA and old WSP devices get both flags. A device that is not a new WSP scale and passes
     * isNormalPregnantScale uses the plain service, which receives only measureFat.
     */
    public void setFatMeasurementSwitch(boolean measureFat, boolean fatMeasureType,
                                        QNResultCallback callback) {
        boolean res = false;
        if (currentUser != null && connectedDevice != null) {
            if (connectedDevice.isVaScale()) {
                res = ScaleVAManagerService.getInstance(context)
                        .setFatMeasurementSwitch(measureFat, fatMeasureType);
            } else if (connectedDevice.isOldWspScale()) {
                res = ScaleWspBleService.setFatMeasurementSwitch(context, measureFat, fatMeasureType);
            } else if (!connectedDevice.isNewWspScale()
                    && connectedDevice.isNormalPregnantScale()) {
                res = ScaleBleService.setMeasureFatMode(context, measureFat);
            }
            if (res) {
                CheckStatus checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
        }
        CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }


    /**
     * Only VA devices are asked; others report ERROR_DEVICE_TYPE.
     */
    public void setBabyCarryingModelSwitch(boolean babyCarryingModel,
                                           QNResultCallback callback) {
        boolean res = false;
        if (currentUser != null && connectedDevice != null) {
            if (connectedDevice.isVaScale()) {
                res = ScaleVAManagerService.getInstance(context)
                        .setBabyCarryingModelSwitch(babyCarryingModel);
            }
            if (res) {
                CheckStatus checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
        }
        CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * Passes the setting straight to BleUtils.
     */
    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }

    /**
     * Maps each internal model to its model and adds the stored update timestamp under
     * "update_time_stamp". A repeated internal model keeps the last entry.
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if (!sdkReady) {
            status = CheckStatus.ERROR_NOT_INIT_SDK;
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("update_time_stamp", String.valueOf(SdkConfigStore.updateTimeStamp));
        List<FileData.ModelsBean> models = SdkConfigStore.models;
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean modelsBean = models.get(i);
            map.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        CheckStatus checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return map;
    }


    /**
     * Needs a current user and a device with buzzer support; the request goes to the VA manager.
     */
    public void setBuzzerSwitch(boolean open, QNResultCallback callback) {
        boolean res = false;
        if (currentUser != null && connectedDevice != null) {
            if (connectedDevice.isSupportBuzzer()) {
                res = ScaleVAManagerService.getInstance(context)
                        .setBuzzerSwitch(open ? Buzzer.ENABLE : Buzzer.DISABLE);
            }
            if (res) {
                CheckStatus checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
        }
        CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }


    /**
     * Needs setBleRulerListener called first. The tape user gets an empty id plus the device's
     * mac, model and name. There is no sdkReady check here, unlike disconnectRulerDevice.
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        if (rulerReceiver == null) {
            LogUtils.e("QNBleApi-qnsdkX-2.13.1-test2", "connectRulerDevice--BleRulerListener==null");
            status = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        rulerReceiver.setDevice(device);
        TapeUser user = new TapeUser();
        user.setUserId("");
        user.setMac(device.getMac());
        user.setInternalModel(device.getModeId());
        user.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(context, user);
        status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        LogUtils.i("QNBleApi-qnsdkX-2.13.1-test2", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Goes through the mac overload, which needs a ready SDK and finds the ruler by comparing macs
     * in disconnectByMac.
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        disconnectDevice(device.getMac(), callback);
    }
}
