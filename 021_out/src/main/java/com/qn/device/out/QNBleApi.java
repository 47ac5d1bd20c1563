package com.qn.device.out;

import android.annotation.SuppressLint;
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
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import internal.DataFileHelper;
import internal.FileDataParser;
import internal.PreferenceStore;
import internal.ScaleInfo;
import internal.SdkLogger;
import internal.ServerApi;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    // Stores the time of the last server update per app id
    private final PreferenceStore preferences;
    private final ContextHandler handler;

    private final Context context;
    private final List<String> allowedPackages = new ArrayList<>();
    private final List<String> pendingPackages = new ArrayList<>();

    private String appId;

    static boolean packageVerified;
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    // ---------------------------------------------------------------------
    // Receivers
    // ---------------------------------------------------------------------
    private DataEventReceiver measureReceiver;
    private HeightScaleReceiver heightReceiver;
    private OtaEventReceiver otaEventReceiver;
    private BleReceivers.BleStateReceiver bleStateReceiver;
    private BleReceivers.ConnectionReceiver connectionChangeHandler;
    private DeviceManagerReceiver deviceManager;
    private BleReceivers.RulerReceiver rulerReceiver;
    private BleReceivers.DeviceDiscoveryReceiver discoveryReceiver;

    // ---------------------------------------------------------------------
    // CallBackListener
    // ---------------------------------------------------------------------
    private QNResultCallback pendingCallback;

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------
    private WSPWiFIInfo wifiInfo;
    private BleScale connectedScale;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private BleUser bleUser;
    private QNUser qnUser;

    // Kitchen BLE device
    private QNBleKitchenDevice kitchenDevice;
    // Ruler device
    private QNBleRulerDevice rulerDevice;
    private QNBleDevice device;

    private String fileRemark = "";

    private String logTag = "";

    /**
     * Forwards OTA events of the current device to the OTA listener
     */
    private final OtaListener otaListener = new OtaListener() {

        @Override
        public void onOtaStart(BleScale scale) {
            if (device == null || scale == null) {
                return;
            }
            // Events for any scale other than the current device are dropped, so the listener only
            // sees its own device's OTA.
            if (!device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTAStart(device);
        }

        @Override
        public void onOtaUpgrading(BleScale scale) {
            // Unlike the other OTA events, this one is not filtered by MAC and forwards the
            // current device as it is.
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTAUpgrading(device);
        }

        @Override
        public void onOtaProgress(BleScale scale, int percent, JieLiOtaStep step) {
            if (device == null || scale == null) {
                return;
            }
            if (!device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            // FIRST maps to step 1; every other value, null included, maps to step 2.
            int proStep = 2;
            if (step == JieLiOtaStep.FIRST) {
                proStep = 1;
            }
            otaEventReceiver.getListener().onOTAProgress(device, percent, proStep);
        }

        @Override
        public void onOtaFail(BleScale scale, int erroCode) {
            // When the event carries no scale, the connected scale's MAC is used. If both are null
            // the MAC stays "" and the device check below returns.
            String mac = "";
            if (null != scale) {
                mac = scale.getMac();
            } else if (connectedScale != null) {
                mac = connectedScale.getMac();
            }

            if (device == null || !device.getMac().equals(mac)) {
                return;
            }

            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTAFailed(device, erroCode);
        }

        @Override
        public void onOtaEnd(BleScale scale) {
            if (device == null || scale == null) {
                return;
            }
            if (!device.getMac().equals(scale.getMac())) {
                return;
            }
            if (otaEventReceiver == null || otaEventReceiver.getListener() == null) {
                return;
            }
            otaEventReceiver.getListener().onOTACompleted(device);
        }
    };


    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            super();
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }


    public static final String SCAN_ID = "qn-sdk-scan";


    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------
    private QNBleApi(Context context) {
        // Only the application context is kept, since this object lives in a static field for the
        // whole process.
        this.context = context.getApplicationContext();
        handler = new ContextHandler(context.getApplicationContext());
        preferences = PreferenceStore.getInstance(context.getApplicationContext());
        QNConfigManager.getInstance().setQNConfig(new QNConfig());
    }

    public static QNBleApi getInstance(Context context) {
        // The context matters only for the first call; later calls return the existing instance.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Registers the connection receiver and the bluetooth state receiver
     */
    private void registerConnectionReceivers() {
        connectionChangeHandler = new BleReceivers.ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionChangeHandler, intentFilter);
        bleStateReceiver = new BleReceivers.BleStateReceiver();
        IntentFilter intentFilter2;
        (intentFilter2 = new IntentFilter()).addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Adapter state changes are system broadcasts, so this receiver is registered on the
        // context rather than on LocalBroadcastManager.
        context.registerReceiver(bleStateReceiver, intentFilter2);
    }


    private void registerMeasureReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(context).registerReceiver(measureReceiver, intentFilter);
    }

    private void registerDeviceReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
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
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
        intentFilter.addAction("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA");
        intentFilter.addAction("com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_GET_BARCODE");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_BARCODE_FAIL");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceManager, intentFilter);
    }

    private void initFromFile(@NonNull String uri, boolean isLocal, QNResultCallback qnResultListener) {

        if (!DataFileHelper.isValidFile(context, uri)) {
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "initSdk--初始化文件地址错误,firstDataFilePath:" + uri);
            // Every failure path sets the static checkStatus and reports that same code and
            // message through the callback.
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        String readStr = DataFileHelper.readFile(context, uri);
        // The regex removes line feeds anywhere in the content, and trim then strips surrounding
        // whitespace before unpacking.
        readStr = readStr.replaceAll("\\n", "");
        readStr = readStr.trim();
        SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "initSdk--初始化文件读取数据:" + readStr + "；isLocal：" + isLocal);

        if (readStr == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "initSdk--初始化文件地址错误");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (readStr.isEmpty()) {
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "initSdk--初始化文件读取数据异常,数据为空");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }


        decodeFileData(readStr, isLocal, qnResultListener);
    }


    /**
     * This is the silent counterpart of initFromFile. It takes no callback, and any failure
     * returns with ScaleInfo and allowedPackages unchanged.
     */
    private void initFromNetFile(@NonNull String uri) {
        if (!DataFileHelper.isValidFile(context, uri)) {
            return;
        }
        String readStr = DataFileHelper.readFile(context, uri);
        readStr = readStr.replaceAll("\\n", "");
        readStr = readStr.trim();

        if (readStr == null) {
            return;
        }

        if (readStr.isEmpty()) {
            return;
        }

        decodeFileDataNet(readStr);

    }

    private void decodeFileData(String readStr, boolean isLocal, QNResultCallback qnResultListener) {
        String decodeStr = YLPacker.unpack(readStr);
        FileData fileData = FileDataParser.parse(decodeStr);
        if (fileData == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "decodeFileData--解析出来的数据异常：" + decodeStr);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        SdkLogger.d("QNBleApi-qnsdkX-2.26.2", "decodeFileData--fileData：" + fileData);
        if (isLocal) {
            // compare update date and appId when parse local data
            if (ScaleInfo.updateTimeStamp > fileData.getUpdateTimeStamp() || !ScaleInfo.appId.equals(fileData.getAppId())) {
                checkAndNotify(qnResultListener);
                return;
            }
        }

        // This app id comparison ignores case. checkAppIdAndPackage later compares exactly against
        // ScaleInfo.appId, which the next update takes from this file.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // This is a substring test on the raw comma-joined list. The exact per-entry match happens
        // later in checkAppIdAndPackage against allowedPackages.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // ScaleInfo must be updated before checkAndNotify, because checkAppIdAndPackage reads
        // ScaleInfo.appId.
        ScaleInfo.update(fileData);
        // if request server
        boolean requestServer = fileData.getServerType() == 0 && !isLocal;

        // The list is cleared first so a file without a package list leaves no entries from an
        // earlier file. An empty list means every package name is accepted.
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are split on "," with no trimming. Each must equal the package name exactly,
            // so "a.b, c.d" yields " c.d", which never matches.
            allowedPackages.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        if (requestServer) {
            SdkLogger.i("decodeFileData--联网检查配置文件合法性");
            // The caller gets its result from the current file before the server refresh starts.
            // The refresh only changes checkStatus and packageVerified later, through
            // decodeFileDataNet.
            checkAndNotify(qnResultListener);
            requestFileData(appId);
        } else {
            checkAndNotify(qnResultListener);
            SdkLogger.i("decodeFileData--离线检查配置文件合法性");
        }

    }

    /**
     * Un-packs the file data downloaded from the server and checks it again
     *
     * @param readStr packed file content
     */
    private void decodeFileDataNet(String readStr) {
        SdkLogger.d("QNBleApi-qnsdkX-2.26.2", "decodeFileDataNet");
        String decodeStr = YLPacker.unpack(readStr);
        FileData fileData = FileDataParser.parse(decodeStr);
        if (fileData == null) {
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "decodeFileData--解析出来的数据异常：" + decodeStr);
            return;
        }
        SdkLogger.d("QNBleApi-qnsdkX-2.26.2", "decodeFileData--fileData：" + fileData);

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            return;
        }

        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(context.getPackageName())) {
            return;
        }
        ScaleInfo.update(fileData);
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            allowedPackages.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }

        // With a null callback the outcome is visible only through the static checkStatus and
        // packageVerified.
        checkAndNotify(null);
    }

    /**
     * checkStatus and packageVerified are static, so the latest check overwrites them for every
     * caller. Only a successful check installs the default ScanConfig.
     */
    private void checkAndNotify(QNResultCallback qnResultListener) {
        checkAppIdAndPackage(appId);
        if (checkStatus.equals(CheckStatus.OK)) {
            ScanConfig scanConfig = ScanConfig.builder().build();
            ScanConfigManager.getInstance().setConfig(scanConfig);
            packageVerified = true;
            if (qnResultListener != null) {
                qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            SdkLogger.i("QNBleApi-qnsdkX-2.26.2", "包名校验成功");
        } else {
            packageVerified = false;
            if (qnResultListener != null) {
                qnResultListener.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "包名校验失败：" + checkStatus.getMsg());
        }
    }


    private void requestFileData(String appId) {
        // The default of 0 makes the first call for an app id always contact the server. If the
        // last update was 20 minutes ago, 1,200,000 < 1,800,000 and the cached local file is used
        // instead.
        long lastUpdateTimeStamp = preferences.getLong(appId, 0L);
        if (System.currentTimeMillis() - lastUpdateTimeStamp < 1800000L) {// 30 Minute
            SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "距离上次更新不足 30min");
            initFromNetFile(DataFileHelper.getLocalFilePath(context));
            return;
        }
        try {
            String netContent = ServerApi.requestFileData(appId);
            String decodeStr = YLPacker.unpack(netContent);
            SdkLogger.d("QNBleApi-qnsdkX-2.26.2", "请求结果:", decodeStr);
            JSONObject jsonObject = new JSONObject(decodeStr);
            String stateCode = jsonObject.getString("code");
            if (stateCode.equalsIgnoreCase("50000")) {// invalidate app id
                // This returns without reading the local file or notifying anyone. Only
                // checkStatus changes, and packageVerified keeps its previous value.
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                return;
            }
            // No timestamp is stored here, so the next call asks the server again.
            if (stateCode.equalsIgnoreCase("20001")) {//请求过于频繁,等30分钟
                SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "请求服务器数据时，服务器提示频繁");
                return;
            }
            // The timestamp is stored before the write. If the write fails, the 30-minute window
            // still applies and the older local file keeps being used.
            preferences.putLong(appId, System.currentTimeMillis());
            if (!DataFileHelper.writeFile(context, netContent)) {
                SdkLogger.e("QNBleApi-qnsdkX-2.26.2", "写文件到本地时出错");
                // The exception is thrown only to reach the catch block, which falls back to the
                // local file.
                throw new Exception("写文件到本地时出错");
            }
            initFromNetFile(DataFileHelper.getLocalFilePath(context));
        } catch (Exception e) {
            initFromNetFile(DataFileHelper.getLocalFilePath(context));
        }

    }


    private void checkAppIdAndPackage(String appId) {
        // The flag is reset first so every early return leaves it false.
        packageVerified = false;
        String key = ScaleInfo.appId;
        // A null app id, or one that differs from ScaleInfo.appId in any character or case, fails
        // here.
        if (appId == null || !appId.equals(key)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (allowedPackages.isEmpty()) {
            checkStatus = CheckStatus.OK;
            return;
        }
        String packageName = context.getPackageName();
        boolean foundPkg = false;
        for (String pkg : allowedPackages) {
            if (pkg.equals(packageName)) {
                foundPkg = true;
                break;
            }
        }
        if (foundPkg) {
            checkStatus = CheckStatus.OK;
        } else {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
        }
    }


    private void sendEnhancedBroadcast(QNConfig qnConfig) {
        // Below API 21 no broadcast is sent and nothing is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            SdkLogger.i("QNBleApi-qnsdkX-2.26.2", "发送增强广播");
            String wechatId = "00:00:00:00:00:00";
            String productId = "0000";
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(context, wechatId, productId, UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

}
