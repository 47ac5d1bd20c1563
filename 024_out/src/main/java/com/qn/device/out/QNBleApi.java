/*
 * Validates this SDK against a packed authorization file and holds the shared state for Bluetooth
 * scale devices: the application context, a key-value config store, the current device and user,
 * and the event receivers. Initialization reads the file, unpacks and parses it, checks the app id
 * and package name, saves the parsed data into FileConfig, and then calls verifyPackage, which
 * sets the static status and packageVerified fields and reports the result through the callback.
 * When the file allows online checking, a fresh copy is fetched from the server at most once every
 * 30 minutes and is applied without a callback. The OTA listener passes firmware-update events on
 * to the app's listener, but only for the device that is currently held. Local broadcast receivers
 * relay connection, measurement and user events.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import core.ConfigRequester;
import core.ConfigStore;
import core.FileConfig;
import core.FileDataParser;
import core.FileUtils;
import core.Logger;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {


    public static final String SCAN_ID = "qn-sdk-scan";
    //单例
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {

        /**
         * The single shared instance. It stays null until getInstance first runs createInstance,
         * and only the application context is ever passed into it.
         */
        private static QNBleApi instance;


        /**
         * Only the first call builds the API. Later calls do nothing, so a different context
         * passed later is ignored.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Holds the context only through a weak reference, so a queued message cannot keep the context
     * alive.
     */
    private static class ContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
        }
    }

    //初始化结果
    static boolean packageVerified;
    /**
     * Package-private and static, so other classes in this package read the last check result. It
     * stays ERROR_NOT_INIT_SDK until an init path assigns it, and verifyPackage and checkAppId
     * overwrite it together with packageVerified.
     */
    static CheckStatus status = CheckStatus.ERROR_NOT_INIT_SDK;
    //app id
    private String appId;

    //上下文
    private final Context context;
    private final ContextHandler contextHandler;
    /**
     * Stores, for each app id, the time in milliseconds of the last successful online fetch of the
     * authorization file; updateFileFromNet reads and writes it.
     */
    private final ConfigStore bridge;

    //允许的包名
    private final List<String> allowedPackageNames = new ArrayList<>();

    //设备
    private QNBleDevice device;
    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNUser qnUser;

    private final List<String> registeredMacs = new ArrayList<>();


    private WSPWiFIInfo wifiInfo;

    //广播
    private BleReceivers.DeviceEventListener bleEventReceiver;
    private BleReceivers.DiscoveryReceiver discoveryReceiver;
    private BleReceivers.BluetoothStateReceiver stateReceiver;
    private KitchenEventReceiver kitchenEventReceiver;
    private OtaEventListener otaEventReceiver;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private BleReceivers.RulerReceiver rulerEventReceiver;

    private QNResultCallback resultCallback;

    private BleUser currentUser;
    /**
     * onOtaFail uses this scale's MAC as a fallback when the failure arrives without a scale.
     */
    private BleScale backUpScale;

    private QNBleDeviceDiscoveryListener discoveryListener;


    private String pendingMessage = "";
    private String notificationContent = "";


    /**
     * Each callback drops the event unless a device is held and the scale's MAC equals that
     * device's MAC. It then passes the app-level device, not the scale, to the OTA listener, and
     * only when both the receiver and its listener are set.
     */
    private final OtaListener otaListener = new OtaListener() {
        @Override
        public void onOtaStart(BleScale scale) {
            if (device == null) return;
            if (scale == null) return;
            //设备为当前连接的设备
            if (!device.getMac().equals(scale.getMac())) return;
            if (otaEventReceiver != null && otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTAStart(device);
            }
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            if (device == null) return;
            if (scale == null) return;
            //设备为当前连接的设备
            if (!device.getMac().equals(scale.getMac())) return;
            if (otaEventReceiver != null && otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTAUpgrading(device);
            }
        }

        @Override
        public void onOtaProgress(BleScale scale, int progress, JieLiOtaStep qnJieLiOtaStep) {
            if (device == null) return;
            if (scale == null) return;
            //设备为当前连接的设备
            if (!device.getMac().equals(scale.getMac())) return;
            if (otaEventReceiver != null && otaEventReceiver.getListener() != null) {
                // Any step other than FIRST is reported as 2. For example, progress 40 during the
                // first step arrives as (device, 40, 1), and the same progress in any later step
                // arrives as (device, 40, 2).
                otaEventReceiver.getListener().onOTAProgress(device, progress, qnJieLiOtaStep == JieLiOtaStep.FIRST ? 1 : 2);
            }
        }

        @Override
        public void onOtaFail(BleScale scale, int reason) {
            // A failure may come without a scale, so the MAC is taken from the scale, then from
            // backUpScale, and otherwise is an empty string. An empty string matches only a held
            // device whose MAC is also empty.
            String mac;
            if (scale != null) {
                mac = scale.getMac();
            } else if (backUpScale != null) {
                mac = backUpScale.getMac();
            } else {
                mac = "";
            }
            if (device == null) return;
            //设备为当前连接的设备
            if (!device.getMac().equals(mac)) return;
            if (otaEventReceiver != null && otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTAFailed(device, reason);
            }
        }

        @Override
        public void onOtaEnd(BleScale scale) {
            if (device == null) return;
            if (scale == null) return;
            //设备为当前连接的设备
            if (!device.getMac().equals(scale.getMac())) return;
            if (otaEventReceiver != null && otaEventReceiver.getListener() != null) {
                otaEventReceiver.getListener().onOTACompleted(device);
            }
        }


    };

    //------初始化------//

    public static QNBleApi getInstance(Context context) {
        // Only the application context reaches the singleton, so passing an Activity does not keep
        // that Activity alive. A null context throws here.
        SingletonHolder.createInstance(context.getApplicationContext());
        return SingletonHolder.instance;
    }

    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        contextHandler = new ContextHandler(context.getApplicationContext());
        bridge = ConfigStore.getInstance(context.getApplicationContext());

        // Installs a default QNConfig as the global configuration. This happens once per process,
        // because the constructor runs only once.
        Config.ConfigHolder.getInstance().setConfig(new QNConfig());
    }

    /**
     * Each receiver is created and registered only while its field is null, so repeated calls
     * never register it twice.
     */
    private void registerBleReceivers() {
        if (bleEventReceiver == null) {
            bleEventReceiver = new BleReceivers.DeviceEventListener();
            IntentFilter bleEventFilter = new IntentFilter();
            bleEventFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            bleEventFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            bleEventFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            bleEventFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            bleEventFilter.addAction("com.dravanex.ble.DEVICE_READY");
            bleEventFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(context).registerReceiver(bleEventReceiver, bleEventFilter);
        }
        if (stateReceiver == null) {
            stateReceiver = new BleReceivers.BluetoothStateReceiver();
            IntentFilter ACTION_BLUETOOTH_STATE = new IntentFilter();
            ACTION_BLUETOOTH_STATE.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Bluetooth adapter state changes are system broadcasts, so they need a real context
            // registration. The local broadcast manager used above only delivers broadcasts sent
            // inside this process.
            context.registerReceiver(stateReceiver, ACTION_BLUETOOTH_STATE);
        }
    }

    /**
     * Unlike registerBleReceivers, this has no null guard, so dataEventReceiver must be assigned
     * first and each call adds one more registration. Connection state is in all three filters, so
     * every receiver sees connect and disconnect events.
     */
    private void registerScaleReceiver() {
        IntentFilter dataEventFilter = new IntentFilter();
        dataEventFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataEventFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, dataEventFilter);
    }

    /**
     * Covers user registration, deletion and visits, serial numbers, Wi-Fi scale results,
     * supported functions, BLE version, OTA and battery events for the scale event receiver.
     */
    private void registerUserReceiver() {
        IntentFilter userEventFilter = new IntentFilter();
        userEventFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        userEventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
        userEventFilter.addAction("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        userEventFilter.addAction("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");
        // scaleEventReceiver is not created here; it has to be assigned before this method runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(scaleEventReceiver, userEventFilter);
    }

    /**
     * 读取认证文件并解析
     */
    private void initSdkFromFile(@NonNull String filePath, boolean isLocal, QNResultCallback callback) {
        // Each failure below sets the shared status to ERROR_FIRST_DATA_FILE_URI and reports it
        // through the callback, which must therefore be non-null. The caller cannot tell a missing
        // file from one that is blank after cleanup.
        if (!FileUtils.exists(context, filePath)) {
            Logger.e("QNBleApi-qnsdkX-2.24.0",
                    "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u5730\u5740\u9519\u8bef,firstDataFilePath:" + filePath);
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Removes every newline and then trims, so a packed file wrapped over several lines
        // becomes one string. For example, "ab\ncd\n" becomes "abcd" before unpacking.
        String content = FileUtils.read(context, filePath).replaceAll("\\n", "").trim();
        Logger.e("QNBleApi-qnsdkX-2.24.0",
                "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u8bfb\u53d6\u6570\u636e:" + content + "\uff1bisLocal\uff1a" + isLocal);
        if (content == null) {
            Logger.e("QNBleApi-qnsdkX-2.24.0", "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u5730\u5740\u9519\u8bef");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (content.isEmpty()) {
            Logger.e("QNBleApi-qnsdkX-2.24.0",
                    "initSdk--\u521d\u59cb\u5316\u6587\u4ef6\u8bfb\u53d6\u6570\u636e\u5f02\u5e38,\u6570\u636e\u4e3a\u7a7a");
            status = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        decodeFileData(content, isLocal, callback);
    }

    /**
     * 重新读取本地认证文件(联网更新之后)
     */
    private void reloadFileData(@NonNull String filePath) {
        // The silent counterpart of initSdkFromFile. On any failure it just returns, leaving
        // FileConfig, status and packageVerified as they were.
        if (!FileUtils.exists(context, filePath)) {
            return;
        }
        String content = FileUtils.read(context, filePath).replaceAll("\\n", "").trim();
        if (content == null) {
            return;
        }
        if (content.isEmpty()) {
            return;
        }
        decodeFileDataNet(content);
    }

    private void decodeFileData(String packedData, boolean isLocal, QNResultCallback callback) {
        // The packed text is unpacked to JSON and then parsed. A null result means the file did
        // not yield usable data, and it is reported as ERROR_INIT_FILE.
        String json = YLPacker.unpack(packedData);
        FileData fileData = FileDataParser.parse(json);
        if (fileData == null) {
            Logger.e("QNBleApi-qnsdkX-2.24.0",
                    "decodeFileData--\u89e3\u6790\u51fa\u6765\u7684\u6570\u636e\u5f02\u5e38\uff1a" + json);
            status = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        Logger.d("QNBleApi-qnsdkX-2.24.0", "decodeFileData--fileData\uff1a" + fileData);
        // 本地文件比已保存的旧,或属于其他 appId 时,沿用已保存的配置
        if (isLocal && (FileConfig.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !FileConfig.appId.equals(fileData.getAppId()))) {
            // The local file is not applied. verifyPackage re-checks the app id against the
            // FileConfig already saved, and no online refresh starts. For example, a saved
            // timestamp of 200 and a file timestamp of 150 keep the saved data.
            verifyPackage(callback);
            return;
        }
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            status = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // An empty package list allows any package. Otherwise the list text must contain this
        // app's package name.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            status = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // checkAppId reads FileConfig.appId and allowedPackageNames. Both are therefore updated
        // before any verifyPackage call below.
        FileConfig.update(fileData);
        // An online check happens only when the server type is 0 and the file did not come from
        // local storage. For example, server type 0 with isLocal false verifies first and then
        // refreshes, while server type 1 verifies offline only.
        boolean checkOnline = fileData.getServerType() == 0 && !isLocal;
        allowedPackageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // The entries are split on commas without trimming. checkAppId compares them with
            // equals, so an entry with a space, such as " c.d" from "a.b, c.d", never matches.
            allowedPackageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        if (checkOnline) {
            Logger.i("decodeFileData--\u8054\u7f51\u68c0\u67e5\u914d\u7f6e\u6587\u4ef6\u5408\u6cd5\u6027");
            // The callback fires here with the result for the file just read. updateFileFromNet
            // runs afterwards and can change the shared state only without a callback.
            verifyPackage(callback);
            updateFileFromNet(appId);
        } else {
            verifyPackage(callback);
            Logger.i("decodeFileData--\u79bb\u7ebf\u68c0\u67e5\u914d\u7f6e\u6587\u4ef6\u5408\u6cd5\u6027");
        }
    }

    /**
     * Mirrors decodeFileData for refreshed or reloaded data, with no timestamp or isLocal check.
     * Every failure returns silently, and verifyPackage runs without a callback, so only the
     * static status and packageVerified change.
     */
    private void decodeFileDataNet(String packedData) {
        Logger.d("QNBleApi-qnsdkX-2.24.0", "decodeFileDataNet");
        String json = YLPacker.unpack(packedData);
        FileData fileData = FileDataParser.parse(json);
        if (fileData == null) {
            Logger.e("QNBleApi-qnsdkX-2.24.0",
                    "decodeFileData--\u89e3\u6790\u51fa\u6765\u7684\u6570\u636e\u5f02\u5e38\uff1a" + json);
            return;
        }
        Logger.d("QNBleApi-qnsdkX-2.24.0", "decodeFileData--fileData\uff1a" + fileData);
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            return;
        }
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }
        FileConfig.update(fileData);
        allowedPackageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            allowedPackageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        verifyPackage(null);
    }

    /**
     * Both outcomes report the current status through the callback when one is given. Only on OK
     * is a scan configuration installed, built from the builder's defaults.
     */
    private void verifyPackage(QNResultCallback callback) {
        checkAppId(appId);
        if (status.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            packageVerified = true;
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            Logger.i("QNBleApi-qnsdkX-2.24.0", "\u5305\u540d\u6821\u9a8c\u6210\u529f");
        } else {
            packageVerified = false;
            if (callback != null) {
                callback.onResult(status.getCode(), status.getMsg());
            }
            Logger.e("QNBleApi-qnsdkX-2.24.0", "\u5305\u540d\u6821\u9a8c\u5931\u8d25\uff1a" + status.getMsg());
        }
    }

    /**
     * 联网更新认证文件,两次更新至少间隔 30 分钟
     */
    private void updateFileFromNet(String currentAppId) {
        // The stored value is the time of the last successful fetch, and a missing key reads as 0,
        // so the first run always fetches. For example, saved 1,000,000 ms and now 2,000,000 ms
        // gives a difference of 1,000,000, which is below 1,800,000 (30 minutes), so the file
        // already on disk is reloaded instead.
        if (System.currentTimeMillis() - bridge.getLong(currentAppId, 0L) < 1800000L) {
            Logger.e("QNBleApi-qnsdkX-2.24.0", "\u8ddd\u79bb\u4e0a\u6b21\u66f4\u65b0\u4e0d\u8db3 30min");
            reloadFileData(FileUtils.getLocalPath(context));
            return;
        }
        try {
            // The server reply is packed the same way as the file. It is unpacked to JSON, whose
            // string field "code" decides what follows.
            String packedResult = ConfigRequester.request(currentAppId);
            String result = YLPacker.unpack(packedResult);
            Logger.d("QNBleApi-qnsdkX-2.24.0", "\u8bf7\u6c42\u7ed3\u679c:", result);
            String code = new JSONObject(result).getString("code");
            // Only the shared status changes here. packageVerified keeps the value from the
            // earlier verifyPackage, and no reload follows.
            if (code.equalsIgnoreCase("50000")) {
                status = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            // The server asked for less frequent requests. No timestamp is saved and nothing is
            // reloaded, so the next init tries again.
            if (code.equalsIgnoreCase("20001")) {
                Logger.e("QNBleApi-qnsdkX-2.24.0",
                        "\u8bf7\u6c42\u670d\u52a1\u5668\u6570\u636e\u65f6\uff0c\u670d\u52a1\u5668\u63d0\u793a\u9891\u7e41");
                return;
            }
            // The timestamp is saved before the write, so the next fetch waits 30 minutes even if
            // writing the file fails.
            bridge.putLong(currentAppId, System.currentTimeMillis());
            if (!FileUtils.write(context, packedResult)) {
                Logger.e("QNBleApi-qnsdkX-2.24.0", "\u5199\u6587\u4ef6\u5230\u672c\u5730\u65f6\u51fa\u9519");
                // The exception is caught just below, so a failed write ends in reloading whatever
                // file is already on disk.
                throw new Exception("\u5199\u6587\u4ef6\u5230\u672c\u5730\u65f6\u51fa\u9519");
            }
            reloadFileData(FileUtils.getLocalPath(context));
        } catch (Exception e) {
            // Any failure, such as a network error, an unpack problem or JSON without a code,
            // falls back to reloading the local file.
            reloadFileData(FileUtils.getLocalPath(context));
        }
    }

    /**
     * packageVerified is cleared first, and only verifyPackage sets it back to true. A null or
     * non-matching app id gives ERROR_INVALIDATE_APP_ID. An empty package list means OK. Otherwise
     * the app's package must equal one entry exactly.
     */
    private void checkAppId(String currentAppId) {
        packageVerified = false;
        String savedAppId = FileConfig.appId;
        if (currentAppId != null && currentAppId.equals(savedAppId)) {
            if (allowedPackageNames.isEmpty()) {
                status = CheckStatus.OK;
                return;
            }
            String packageName = context.getPackageName();
            for (String name : allowedPackageNames) {
                if (name.equals(packageName)) {
                    status = CheckStatus.OK;
                    return;
                }
            }
            status = CheckStatus.ERROR_PACKAGE_NAME;
            return;
        }
        status = CheckStatus.ERROR_INVALIDATE_APP_ID;
    }

    /**
     * Advertises only on API level 21 or higher, where Bluetooth LE advertising is available. The
     * start callbacks are empty, so success or failure is not reported. The unit in the config is
     * converted to its broadcast encoding before sending.
     */
    private void sendEnhancedBroadcast(QNConfig config) {
        if (Build.VERSION.SDK_INT >= 21) {
            Logger.i("QNBleApi-qnsdkX-2.24.0", "\u53d1\u9001\u589e\u5f3a\u5e7f\u64ad");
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
}
