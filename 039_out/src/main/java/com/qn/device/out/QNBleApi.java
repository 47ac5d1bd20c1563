/*
 * Acts as the single public entry point of a Bluetooth scale SDK. It checks an app id against an
 * init data file, then starts scans, builds user and device objects, and starts or stops the
 * connection service that matches each device type. Results come back two ways: every call reports
 * a CheckStatus code to a QNResultCallback, and device events arrive as local broadcasts that the
 * receivers created by the set...Listener methods turn into listener calls. Shared state is the
 * static sdkInitialized flag and lastStatus, plus the instance's connectedDevice, user and
 * receivers, which the connect methods update. Callers must run initSdk and wait for an OK result,
 * and must set the data listener before any connect call, because the connect methods refuse to go
 * on without either.
 */
package com.qn.device.out;

import sdk.internal.core.config.ConfigManager;
import sdk.internal.core.config.UnitUtils;
import sdk.internal.core.receiver.BleConnectionReceiver;
import sdk.internal.core.receiver.BleDiscoveryReceiver;
import sdk.internal.core.receiver.BleStateReceiver;
import sdk.internal.core.util.AlgorithmUtils;
import sdk.internal.core.util.BaseAsyncTask;
import sdk.internal.core.util.CoordinateUtils;
import sdk.internal.core.util.DateUtils;
import sdk.internal.core.util.FileDataDecoder;
import sdk.internal.core.util.FileUtils;
import sdk.internal.core.util.HttpUtils;
import sdk.internal.core.util.PrefStore;
import sdk.internal.core.util.ScaleCheckUtils;
import sdk.internal.core.util.SdkConstants;
import sdk.internal.core.util.WeightFormatter;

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
 * Implements QNUnit. Instances come only from getInstance, because the constructor is private.
 */
public class QNBleApi implements QNUnit {

    /**
     * StaticFieldLeak is the lint warning about a Context-holding object kept in a static field.
     * The instance here keeps the application context, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        //单例对象
        private static QNBleApi instance;

        /**
         * Creates the instance on the first call only. Later calls keep that first instance and
         * ignore the context they pass.
         */
        private static void initInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Scan id string. startBleDeviceDiscovery passes the same literal to BleScanService.startScan
     * instead of this constant, so the two must change together.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private Context appContext;
    /**
     * Created on the thread that first calls getInstance. disconnectByMac posts its delayed
     * completion to it, and the discovery receiver is given it as well.
     */
    private ReceiverHandler handler;
    private BleDiscoveryReceiver discoveryReceiver;
    private BleConnectionReceiver connectionReceiver;
    private ScaleDataReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;
    private OtaEventReceiver otaReceiver;
    private KitchenDataReceiver kitchenReceiver;
    private BleStateReceiver bleStateReceiver;
    /**
     * Key-value store that fetchFileFromServer uses to keep, per appId, the time of the last
     * successful server request.
     */
    private PrefStore prefStore;
    /**
     * Set by each initSdk variant before the init data is checked. decodeFileData and checkAppId
     * compare against it, and registerWiFiBleDevice sends it with registration requests.
     */
    private String appId;
    /**
     * Device of the last connect or buildProtocolHandler call that got past its first checks.
     * disconnectByMac clears it 200 ms after a matching disconnect. stopBleDeviceDiscovery,
     * switchUserScaleUser, deleteScaleUsers and setFatMeasurementSwitch read it.
     */
    private QNBleDevice connectedDevice;
    /**
     * User that goes with connectedDevice. While it is null, updateUserScaleIdentifyWeight and
     * setFatMeasurementSwitch report ERROR_DEVICE_TYPE.
     */
    private QNUser user;
    /**
     * Kitchen scale, kept apart from connectedDevice so both kinds can be tracked at once.
     * disconnectByMac checks this one first.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Package names allowed by the last file decoded through decodeFileData, split on commas. An
     * empty list lets checkAppId accept any package.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Static, so it is visible across the package and not tied to one object. Only
     * verifyPackageName sets it true; checkAppId resets it to false at the start of every check.
     */
    static boolean sdkInitialized;
    /**
     * Result of the most recent check. Most public calls overwrite it before reporting it.
     * verifyPackageName reads it after checkAppId, and setNotificationInfo reports whatever it
     * holds when the SDK is not initialized.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Macs already registered through registerWiFiBleDevice. A mac found here is answered with OK
     * and no new request. The list object itself is handed to WiFiRegisterTask.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Kept alongside discoveryReceiver. startBleDeviceDiscovery needs both to be non-null.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Set together with notifyContent by setNotificationInfo. Both start as empty strings.
     */
    private String notifyTitle = "";
    private String notifyContent = "";
    /**
     * Last WiFi settings built by connectWspDevice or connectUserScaleDevice. Replaced on each
     * call that carries a WiFi config, and left unchanged by calls without one.
     */
    private WSPWiFIInfo wifiInfo;
    /**
     * Callback of the running initSdk. InitTask reads it when it loads the file and clears it when
     * it finishes.
     */
    private QNResultCallback initCallback;

    //创建单例对象
    public static QNBleApi getInstance(Context context) {
        // getApplicationContext is called on the argument, so a null context throws here. The
        // holder then keeps only the application context.
        InstanceHolder.initInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * Runs once per process. A fresh QNConfig is installed here, replacing any config
     * ConfigManager held before the first getInstance call, so settings made before then are lost.
     */
    private QNBleApi(Context ct) {
        appContext = ct.getApplicationContext();
        // Handler() with no Looper argument binds to the current thread's Looper and throws on a
        // thread without one. The first getInstance call therefore has to come from a Looper
        // thread such as the main thread.
        handler = new ReceiverHandler(ct.getApplicationContext());
        prefStore = PrefStore.getInstance(ct.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 开始搜索蓝牙设备
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Checks run in a fixed order and only the first failure is reported: a null callback
        // (only logged), the SDK not initialized, no discovery listener, then the Bluetooth
        // environment. lastStatus becomes OK only after the scan has been asked to start.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // discoveryReceiver turns scan broadcasts into listener calls. Without it the results
        // would reach no one, so the scan is refused.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        // checkBleEnvironment has already reported its own failure code to the callback, so only a
        // log line is needed here.
        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        // notCheckGPS starts from QNConfig and is then forced true on newer platforms, the same
        // rule as in checkBleEnvironment. A scan that passed that check is therefore never held
        // back on location here.
        boolean notCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            notCheckGPS = config.isNotCheckGPS();
            // With the enhanced broadcast option the phone also advertises before it scans.
            // stopBleDeviceDiscovery stops that advertising under the same option.
            if (config.isEnhanceBleBroadcast()) {
                sendEnhancedAdvertise(config);
            }
        }
        // Both the running platform level and the app's targetSdkVersion must be above 30. For
        // example, targetSdkVersion 30 on a level-33 platform still keeps the location check.
        if (appContext.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
            notCheckGPS = true;
        }
        // Only the three-argument overload receives the flag. The two-argument form is used when
        // the location check stays on.
        if (notCheckGPS) {
            BleScanService.startScan(appContext, "qn-sdk-scan", notCheckGPS);
        } else {
            BleScanService.startScan(appContext, "qn-sdk-scan");
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 监听蓝牙设备扫描回调
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops any running scan, unregisters the receiver and drops it.
        // discoveryListener keeps its old value, but the null receiver alone makes
        // startBleDeviceDiscovery refuse with ERROR_MISS_DISCOVERY_LISTENER.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                // The unregister call is wrapped so that a failure here does not stop the receiver
                // from being cleared. The exception is only printed.
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before the new one is registered, so each scan event
        // reaches one listener, not two.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        discoveryListener = listener;
        // The receiver gets the handler and the application context along with the listener.
        discoveryReceiver = new BleDiscoveryReceiver(listener, handler, appContext);
        // Covers the four scan actions: a device appearing, scan start, scan stop and scan
        // failure.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, filter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 停止搜索蓝牙设备
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Advertising started by the enhanced broadcast option is stopped first, whatever happens
        // to the scan below. No init check is made in this method.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        // While a device of type 120, 121, 123 or 124 is held, the scan is not stopped here; the
        // listener gets onStopScan and the callback fires. Other types stop the scan below.
        if (connectedDevice != null) {
            if (discoveryListener != null && (connectedDevice.getDeviceType() == 124 ||
                    connectedDevice.getDeviceType() == 121 ||
                    connectedDevice.getDeviceType() == 120 ||
                    connectedDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    lastStatus = CheckStatus.OK;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                return;
            }
        }
        // With no receiver there is no scan to stop, yet a non-null callback still gets OK.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        // A null callback does not prevent the stop. It only skips the report.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "stopBleDeviceDiscovery--callback==null");
            return;
        } else {
            // The scan has been asked to stop, so OK is reported.
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 蓝牙连接操作
     */
    public void connectDevice(@NonNull QNBleDevice qnBleDevice, QNUser qnUser, @NonNull QNResultCallback callback) {
        // Checks run in this order: callback, init, device and mac, user (a missing one is
        // replaced by a default), the two data receivers, the Bluetooth environment, then gender.
        // Any of these failures reports one code and returns before any field changes.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The default user has id 123456789, height 170, gender male and a birthday 30 years
        // before now. It has no shape, goal, clothes weight, index, secret or indicate config.
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--qnUser==null,构建默认user");
            qnUser = new QNUser();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -30);
            qnUser = qnUser.build("123456789", 170, "male",
                    c.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "构建用户:" + qnUser);
        }
        // dataReceiver and scaleReceiver come from setDataListener. Without them the measurement
        // broadcasts would reach nothing, so the connection is refused.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }
        // toBleUser returns null when the gender cannot be used, and that is reported as
        // ERROR_USER_GENDER.
        BleUser user = qnUser.toBleUser(qnUser);
        if (user == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // From here the call has committed: the device and user become the current ones and are
        // pushed into every receiver that exists. This holds even if the algorithm check below
        // fails.
        this.connectedDevice = qnBleDevice;
        this.user = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(qnBleDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(qnBleDevice);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(qnBleDevice);
            scaleReceiver.setUser(qnUser);
        }
        // The unit from QNConfig, or 0 when there is no config, is converted and written into the
        // shared scale config that the connection services read.
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = UnitUtils.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // Algorithm choice: -1 from matchAlgorithm is an error, and 0 or 10 fall back to the
        // device's default. A valid selfhood on the user overrides any result. For instance 10
        // becomes getDefaultAlgorithm(), unless isSelfhoodValid() is true, in which case
        // getSelfhood() is used.
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkConstants.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--秤类型:" + qnBleDevice.getDeviceType());
        // Category from the device flags. A type-120 device that is not one-to-one gives 121 with
        // alternate broadcast and 120 without it. Any one-to-one device gives 124. Other devices
        // give 130 with WiFi support and 100 without. The type-140 and category-127 branches below
        // overwrite this value.
        if (qnBleDevice.getDeviceType() == 120 && !qnBleDevice.getOneToOne()) {
            if (qnBleDevice.isAlternateBroadcast()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else { //非广播秤与一对一广播秤连接类型
            if (qnBleDevice.getOneToOne()) {
                bleScale.setScaleCategory(124);
            } else {
                if (qnBleDevice.isSupportWifi()) {
                    bleScale.setScaleCategory(130);
                } else {
                    bleScale.setScaleCategory(100);
                }
            }
        }
        // Services are chosen in this order: broadcast (type 120 or any one-to-one device), type
        // 140, legacy scale, type 160, then the general BLE service. A one-to-one type-140 device
        // therefore takes the broadcast branch.
        if (qnBleDevice.getDeviceType() == 120
                || qnBleDevice.getOneToOne()) {
            boolean notCheckGPS = false;
            QNConfig config1 = ConfigManager.getInstance().getConfig();
            if (config1 != null) {
                notCheckGPS = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    this.sendEnhancedAdvertise(config1);
                }
                // Duration is set to 0 on the shared QNConfig object itself, so the change remains
                // after this call.
                config1.setDuration(0);
            }
            // Enhanced advertising, when enabled, is sent just before the broadcast service
            // starts, as in startBleDeviceDiscovery.
            ScaleBroadcastService.start(appContext, bleScale, user, notCheckGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (qnBleDevice.getDeviceType() == 140) {
            // WiFi settings come from connectionReceiver, where connectDeviceSetWiFi stores them
            // before calling this method. Without them no WiFi info is attached to the scale.
            QNWiFiConfig configCurrent = null;
            if (connectionReceiver != null) {
                configCurrent = connectionReceiver.getWiFiConfig();
                if (configCurrent != null) {
                    // A newly built QNUserScaleConfig supplies the OTA url and encryption, so
                    // these are its default values, not any caller's settings.
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wiFIInfo = new WSPWiFIInfo();
                    wiFIInfo.setWifiName(configCurrent.getSsid());
                    wiFIInfo.setWifiPassword(configCurrent.getPwd());
                    wiFIInfo.setServerUrl(configCurrent.getServeUrl());
                    wiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wiFIInfo);
                }
            }
            // The category the device reports overrides the one chosen above.
            bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
            bleScale.setResistanceDisrupt(true);
            bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
            // The WSP algorithm is derived from the athlete type and the chosen algorithm.
            // Eight-electrode devices then force algorithm 7 whatever that result was.
            user.setAlgorithm(AlgorithmUtils.toWspAlgorithm(user.getAthleteType(), algorithm));
            // Type-140 devices connected through this method always run in visitor mode with user
            // info sync.
            user.setNeedSyncUserInfo(true);
            user.setVisitorMode(true);
            if (qnBleDevice.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                user.setAlgorithm(7);
            }
            // VA devices go to the VA manager singleton. The others go to the WSP service, which
            // also receives the visitor resistance adjustment flag.
            if (qnBleDevice.isVaScale()) {
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else {
                bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, bleScale, user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            }
        } else if (qnBleDevice.isLegacyScale()) {
            // 该类型秤的连接已屏蔽，仅记录日志
            try {
                // No service is started for this type, so an error is reported.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--乐福秤连接服务不存在");
            }
            // Legacy scales end with ERROR_DEVICE_TYPE, after the receivers have already been
            // given the device and user.
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (qnBleDevice.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, bleScale, user);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--开启身高一体机连接服务");
        } else {
            // Category 127 forces algorithm 7 on both the scale and the user and keeps the
            // device's own category.
            if (qnBleDevice.getScaleCategory() == 127) {
                bleScale.setAlgorithm(7);
                user.setAlgorithm(7);
                bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
            }
            ScaleBleService.start(appContext, bleScale, user);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a service was started, not that the link is up. Connection progress arrives
        // later through the receivers.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp双模秤
     */
    public void connectWspDevice(QNBleDevice qnBleDevice, QNWspConfig qnWspConfig, QNResultCallback callback) {
        // Follows the same pattern as connectDevice for type-140 devices with a QNWspConfig. It
        // validates, commits the device and user, builds a BleScale with category 131, applies the
        // user mode and WiFi checks, then starts the WSP service.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only type 140 is accepted. Other types get ERROR_DEVICE_TYPE without lastStatus being
        // touched.
        if (qnBleDevice.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // Outside visitor mode, registering a user and changing a user are exclusive, so both set
        // true is rejected.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = qnWspConfig.getOtaConfig();
        // An OTA config needs an OTA listener, because upgrade progress is reported only through
        // otaReceiver.
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }
        QNUser curUser = qnWspConfig.getCurUser();
        BleUser bleUser;
        // Without a current user a placeholder is built: not visitor, no sync, index and key -1,
        // birthday now. The QNUser is filled from it so that later code reads shape, goal and
        // flags from a non-null user.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            curUser = new QNUser();
            curUser.fillFromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // Display and measurement switches come from the user and the WSP config. They are applied
        // whatever mode is chosen below.
        bleUser.setCloseMeasureBodyFat(curUser.isMeasureFat());
        bleUser.setHideIndicator(curUser.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        // Bow devices get reformatted coordinates only when both values are given and both pass
        // CoordinateUtils.isValid; the reformatted values are written back into the caller's
        // config. One missing value is only logged, and the values are passed on as given.
        if (qnBleDevice.isSupportBow()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude)) {
                    qnWspConfig.setLongitude(CoordinateUtils.format(longitude));
                    qnWspConfig.setLatitude(CoordinateUtils.format(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }
        // State is committed here, before the algorithm, user-mode and WiFi checks below. A later
        // rejection therefore still leaves this device and user as the current ones.
        this.connectedDevice = qnBleDevice;
        this.user = curUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(qnBleDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(qnBleDevice);
            dataReceiver.setUser(curUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(qnBleDevice);
            scaleReceiver.setUser(curUser);
        }
        // The OTA receiver is given the device so its events can be tied to it.
        if (otaReceiver != null) {
            otaReceiver.setDevice(qnBleDevice);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = UnitUtils.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }
        if (curUser.isSelfhoodValid()) {
            algorithm = curUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "selfhood:" + curUser.getSelfhood() + " fmf: " + SdkConstants.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(qnBleDevice.isSupportBow());
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(qnBleDevice.isSupportReadSN());
        // The OTA data and version are copied into a WspOTAInfo that is attached to the scale.
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--秤类型:" + qnBleDevice.getDeviceType());
        // Category is fixed at 131 here, whatever the device's own category. deleteScaleUsers
        // switches on the device's category instead.
        bleScale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--使用算法:" + algorithm
                + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (qnBleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Explicit delete indexes go to the WspUserDeleteConfig singleton. With an empty list the
        // singleton keeps whatever it held before.
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // Mode rules apply only when the caller gave a user. Visitor turns on visitor mode and
        // sync. Register clears the index and needs a secret from 1 to 9999. Otherwise a
        // non-visitor needs an index from 1 to 8 and gets sync only when isChange is set. Example:
        // index 9 gives ERROR_WSP_USER_INDEX.
        if (qnWspConfig.getCurUser() != null) {
            if (qnWspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--传入的用户secret错误："
                            + qnWspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--QNWspConfig中传入的用户index错误："
                            + qnWspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (qnWspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // WiFi config checks: an ssid, a serve url or a data url, an OTA url, and an encryption
        // string of exactly 16 characters. A 15-character key, for example, is rejected.
        if (qnWspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // An empty serve url is filled from dataUrl on the caller's own WiFi config object.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The WiFi info is also kept in the wifiInfo field, replacing any earlier one.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // No WiFi config means the scale gets null WiFi info.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice-配网信息为空");
        }
        bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        // OK reports that the WSP service was started.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤
     */
    public void connectUserScaleDevice(QNBleDevice qnBleDevice, QNUserScaleConfig userScaleConfig, QNResultCallback callback) {
        // User-management variant of connectWspDevice for type 140. It keeps the device's own
        // category, rebuilds the delete list from the registered user list, needs a serve url with
        // no dataUrl fallback, and sends VA devices to the VA manager.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (userScaleConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only type 140 passes. The status is reported without being stored in lastStatus.
        if (qnBleDevice.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }
        // Same exclusivity rule as connectWspDevice: outside visitor mode, change and register
        // cannot both be set.
        if (!userScaleConfig.isVisitor() && userScaleConfig.isChange() && userScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An OTA config requires the OTA listener to have been set.
        QNBleOTAConfig otaConfig = userScaleConfig.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }
        QNUser curUser = userScaleConfig.getCurUser();
        BleUser bleUser;
        // Same placeholder user as connectWspDevice when the config has no current user.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            curUser = new QNUser();
            curUser.fillFromBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // As in connectWspDevice, the device and user are committed before the mode and WiFi
        // checks.
        this.connectedDevice = qnBleDevice;
        this.user = curUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(qnBleDevice);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(qnBleDevice);
            dataReceiver.setUser(curUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(qnBleDevice);
            scaleReceiver.setUser(curUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(qnBleDevice);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = UnitUtils.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }
        if (curUser.isSelfhoodValid()) {
            algorithm = curUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "selfhood:" + curUser.getSelfhood() + " fmf: " + SdkConstants.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        bleScale.setResistanceDisrupt(true);
        bleScale.setSupportBow(qnBleDevice.isSupportBow());
        bleScale.setDelayScreenOff(userScaleConfig.isDelayScreenOff());
        bleScale.setReadSN(userScaleConfig.isReadSN());
        bleScale.setSupportWSPReadSN(qnBleDevice.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--秤类型:" + qnBleDevice.getDeviceType());
        // Unlike connectWspDevice, the device's own category is used here.
        bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--使用算法:" + algorithm
                + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (qnBleDevice.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // With a user list, every slot from 1 to 8 that no listed user holds is queued for
        // deletion. Example: users at indexes 1 and 3 give a delete list of 2, 4, 5, 6, 7 and 8.
        // An empty user list queues all eight slots.
        if (userScaleConfig.getUserlist() != null) {
            List<Integer> registeredIndexes = new ArrayList<>();
            for (QNUser registeredUser : userScaleConfig.getUserlist()) {
                registeredIndexes.add(registeredUser.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "当前已注册用户坑位" + registeredUser.getIndex());
            }
            // 坑位1-8中不在用户列表里的都需要删除
            List<Integer> freeIndexes = new ArrayList<>();
            // The slot range 1 to 8 matches the index check further down.
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!registeredIndexes.contains(index)) {
                    freeIndexes.add(index);
                }
            }
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : freeIndexes) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // A non-empty explicit delete list replaces the one derived from the user list, because
        // setDeleteUser is called again.
        if (!userScaleConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : userScaleConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        if (userScaleConfig.getCurUser() != null) {
            if (userScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (userScaleConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                // Same 1 to 9999 secret range as connectWspDevice, but failures here use the
                // user-scale codes ERROR_USER_SECRET and ERROR_USER_INDEX.
                if (userScaleConfig.getCurUser().getSecret() < 1 || userScaleConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--传入的用户secret错误："
                            + userScaleConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (userScaleConfig.getCurUser().getIndex() < 1 || userScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--QNWspConfig中传入的用户index错误："
                            + userScaleConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (userScaleConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        if (userScaleConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // A serve url is required here. There is no dataUrl fallback as in connectWspDevice.
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(userScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(userScaleConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (userScaleConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
            wifiInfo.setServerUrl(userScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(userScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(userScaleConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice-配网信息为空");
        }
        // VA scales also get the fat measurement and long-term validity flags, and a fat grade of
        // 1 for the Asia area code and 2 for any other.
        if (qnBleDevice.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            bleUser.setVaCustomConfig(vaCustomConfig);
            if (userScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    // 设备断开连接
    public void disconnectDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback callback) {
        // Both overloads check the callback and the init state, then pass the mac on to
        // disconnectByMac, which matches and stops the device.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A null device is rejected here because its mac is read on the next step.
        if (qnBleDevice == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(qnBleDevice.getMac(), callback);
    }

    /**
     * 根据mac断开设备，此方法与上一个方法任意一个均可
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // Empty or null macs are rejected before disconnectByMac, which calls equals on the mac.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * 监听蓝牙连接状态改变回调
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener qnBleConnectionChangeListener) {
        // Returns with only a log line when BLE is missing, the SDK is not initialized or the
        // listener is null. A null listener does not clear the one already set.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (qnBleConnectionChangeListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleConnectionChangeListener--设置连接状态监听");
        // connectionReceiver exists only after an initSdk call has reached
        // registerConnectionReceivers; before that the listener is dropped. The current device is
        // passed along so the receiver can match events to it.
        if (connectionReceiver != null) {
            connectionReceiver.setConnectionListener(qnBleConnectionChangeListener);
            connectionReceiver.setDevice(connectedDevice);
        }
    }

    /**
     * Unsupported and unauthorized states are reported straight to the listener, and nothing is
     * registered. A null listener unregisters the state receiver, and a later non-null one
     * registers a new receiver.
     */
    public void setBleStateListener(QNBleStateListener qnBleStateListener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleStateListener--手机未打开蓝牙权限");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (qnBleStateListener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setBleStateListener--listener==null");
            if (bleStateReceiver != null) {
                // Adapter state is a system broadcast, so this receiver is registered on the app
                // context, not through LocalBroadcastManager.
                appContext.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
            return;
        }
        // 之前已注销或尚未注册时重新注册系统蓝牙状态监听
        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver();
            // Only adapter state changes are listened to.
            IntentFilter stateFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            appContext.registerReceiver(bleStateReceiver, stateFilter);
        }
        bleStateReceiver.setStateListener(qnBleStateListener);
    }

    /**
     * 监听秤数据
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Two receivers share one listener. dataReceiver handles connection state, weights, live
        // and stored data, battery and height failures. scaleReceiver handles user registration,
        // deletion, visits, sync, bow location and sn, reset, identify weight and config results.
        // Both must exist before any connect call.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters and drops both receivers. Connect calls then fail with
        // ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setDataListener--listener==null");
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
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "setDataListener--设置蓝牙数据监听");
        // Old receivers are unregistered before new ones are created, so no event is delivered
        // twice.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        // Built with the current device and user, which may still be null. Connect calls update
        // them later through setDevice and setUser.
        dataReceiver = new ScaleDataReceiver(connectedDevice, user, listener);
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, dataFilter);

        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(connectedDevice, user, listener);
        IntentFilter scaleFilter = new IntentFilter();
        // The connection state action is in both filters, so each receiver sees every state
        // change.
        scaleFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        scaleFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, scaleFilter);
    }

    /**
     * 监听厨房秤事件变化
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // Same replace-or-clear pattern as setDataListener, for kitchen scales.
        // connectBleKitchenDevice refuses to start without this receiver.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
        }
        kitchenReceiver = new KitchenDataReceiver(listener);
        // Listens for kitchen scale data plus the shared connection state and error actions.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, filter);
    }


    /**
     * 监听ota状态
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // Same replace-or-clear pattern. connectWspDevice and connectUserScaleDevice need this
        // receiver whenever their config carries an OTA config.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
        }
        otaReceiver = new OtaEventReceiver(listener);
        // OTA start, upgrading, completed, failed and progress, plus the general error action.
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, filter);
    }

    /**
     * 获取当前SDK配置，未设置时返回默认配置
     */
    public QNConfig getConfig() {
        // A missing config gives a new default that is not stored, so changes made to it do not
        // reach ConfigManager.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }


    /**
     * 转换重量单位
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The SDK unit code is mapped to the scale's unit code first, then WeightFormatter builds
        // the string.
        return WeightFormatter.format(weight, UnitUtils.toScaleUnit(unit));
    }

    /**
     * 构建用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, @NonNull QNResultCallback qnResultCallback) {
        // Shortest form: athlete type 0, no shape or goal, clothes weight 0.0, index and secret 0,
        // and no indicate config, all passed down the chain of overloads below.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0.0, 0, 0, qnResultCallback);
    }

    /**
     * 构建用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback qnResultCallback) {
        // Adds the athlete type. The rest keeps the defaults of the shortest form.
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, qnResultCallback);
    }

    /**
     * 构建用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback qnResultCallback) {
        // Adds shape and goal with athlete type 0.
        return buildUser(userId, height, gender, birthDay, 0, userShape,
                userGoal, 0, qnResultCallback);
    }

    /**
     * 构建用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, @NonNull QNResultCallback qnResultCallback) {
        // Athlete type, shape and goal, with clothes weight 0.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal,
                0, qnResultCallback);
    }

    /**
     * 构建用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double weightAfterClothes, @NonNull QNResultCallback qnResultCallback) {
        // Adds the clothes weight, with index and secret 0.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal,
                weightAfterClothes, 0, 0, qnResultCallback);
    }


    /**
     * 构建用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double weightAfterClothes, int index, int secret, @NonNull QNResultCallback qnResultCallback) {
        // Adds index and secret, with no indicate config.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape,
                userGoal, weightAfterClothes, index, secret, null, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal, double weightAfterClothes, int index, int secret,
                            QNIndicateConfig qnIndicateConfig, @NonNull QNResultCallback qnResultCallback) {
        // Checks run in order: callback, init, shape, goal, gender, user id, birthday, athlete
        // type, shape and goal pair, clothes weight, index, secret. The first failure is reported
        // and null is returned. Height is not checked.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly male or female. equals is case-sensitive, so Male is rejected.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only null is rejected here. An empty id passes.
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthDay == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (DateUtils.getAge(birthDay) < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Athlete type accepts only 0 or 1.
        if (!(0 == athleteType || 1 == athleteType)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The algorithm result is only checked for -1 here. The connect methods work it out again
        // from the user's shape and goal.
        int algorithm = AlgorithmUtils.matchAlgorithm(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--算法匹配失败:userShape:" + userShape.getCode()
                    + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (weightAfterClothes < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--clothesWeight小于0:" + weightAfterClothes);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Index and secret only have to be non-negative here. The WSP connect methods narrow them
        // to 1 to 8 and 1 to 9999.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser().build(userId, height, gender, birthDay, athleteType,
                userShape, userGoal, weightAfterClothes, index, secret, qnIndicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "构建用户:" + qnUser);
        // OK is reported before the user is returned.
        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return qnUser;
    }

    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback qnResultCallback) {
        // Only failures are reported to the callback. A built device is returned without an OK
        // call.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice();
        // A null from buildFromScan is treated as unusable advertisement data.
        qnBleDevice = qnBleDevice.buildFromScan(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * Builds a device from a model id and mac only, with no init check, no argument check and no
     * callback.
     */
    public QNBleDevice buildFlutterDevice(String modelId, String mac) {
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.buildWithModel(modelId, mac);
        return qnBleDevice;
    }

    /**
     * 构建广播秤对象。
     *
     * @return 构建的蓝牙广播秤对象
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback qnResultCallback) {
        // The callback is used without a null check. The scan bytes are parsed into a ScanResult
        // and the scale type is read. The result must pass both isQNScale and isValidScan before
        // the type is tested.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice broadcastDevice = null;
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleCheckUtils.isValidScan(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            // broadcastDevice is still null at this point.
            return broadcastDevice;
        }
        // Only types 120 and 121 count as broadcast scales.
        if (deviceType != 121 && deviceType != 120) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return broadcastDevice;
        }
        broadcastDevice = new QNBleBroadcastDevice();
        // The broadcast device reads its values from the scan result and is given the app context.
        broadcastDevice.buildData(appContext, scanResult);
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return broadcastDevice;
    }

    /**
     * 构建厨房秤设备。
     *
     * @return 构建成功返回 QNBleKitchenDevice;否则返回null
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback qnResultCallback) {
        // Same parse-and-validate steps as buildBroadcastDevice, again with no null check on the
        // callback.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        QNBleKitchenDevice kitchenDevice = null;
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleCheckUtils.isValidScan(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Types 123 and 101 both give kitchen devices. Only the flag passed to buildData differs:
        // false for 123, true for 101.
        if (deviceType == 123) {
            kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else if (deviceType == 101) {
            kitchenDevice = new QNBleKitchenDevice();
            kitchenDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return kitchenDevice;
    }

    /**
     * 注册双模秤
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback callback) {
        // No init or null checks. Type 140 is refused, and only a type-100 device with WiFi
        // support is registered. The request runs in WiFiRegisterTask with appId, mac and model
        // id, and the task is given the callback.
        if (qnBleDevice.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        if (qnBleDevice.getDeviceType() == 100 && qnBleDevice.isSupportWifi()) {
            // A mac already in registeredMacs is answered with OK at once, with no request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(qnBleDevice.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // Only a failure to start the task is caught here. It is reported as
            // ERROR_REGISTER_DEVICE.
            try {
                new WiFiRegisterTask(this, callback, registeredMacs)
                        .execute(appId, qnBleDevice.getMac(), qnBleDevice.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * 设置双模秤的wifi
     */
    public void connectDeviceSetWiFi(QNBleDevice qnBleDevice, QNUser qnUser, QNWiFiConfig qnWiFiConfig,
                                     QNResultCallback callback) {
        // For a type-140 device, a true result from checkServerVail rejects the call with
        // ERROR_WIFI_PARAMS. After that the device must support WiFi, and the password and SSID
        // must pass their checks.
        if (qnBleDevice.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }
        if (!qnBleDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }

        // connectionReceiver is created during initSdk, so its absence is reported as not
        // initialized.
        if (connectionReceiver == null) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The WiFi config is stored in connectionReceiver, and connectDevice reads it back for
        // type-140 devices. connectDevice then runs all of its own checks and reports to the same
        // callback.
        connectionReceiver.setWiFiConfig(qnWiFiConfig);
        connectDevice(qnBleDevice, qnUser, callback);
    }

    /**
     * 设置通知栏信息
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content,
                                    @NonNull QNResultCallback callback) {
        // Before init, it reports whatever lastStatus holds without changing it. Otherwise it
        // stores the title and content and reports OK.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        this.notifyTitle = title;
        this.notifyContent = content;

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置日志回调
     */
    public void setLogListener(final QNLogListener listener) {
        // The wrapper is installed even for a null listener, in which case log lines are dropped.
        // maxFileSave returns 1 to the log manager.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String s) {
                if (listener != null) {
                    listener.onLog(s);
                }
            }

            @Override
            public int maxFileSave() {
                return 1;
            }
        });
    }

    /**
     * 体质计算
     */
    public QNScaleData physiqueCalculation(QNUser user, int code, double weight, Date measureDate) {
        // Needs physique support enabled in SdkConstants and a user whose gender converts. Either
        // failure returns null, and there is no callback.
        if (!SdkConstants.isSupportPhysique()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureDate);
        // Area code Asia selects data code 8; any other code selects 1. Height, age, gender and
        // athlete type come from the converted user.
        int dataCode = 1;
        if (code == QNAreaType.AreaTypeAsia.getCode()) {
            dataCode = 8;
        }
        scaleData.initWithAthlete(dataCode, bleUser.getHeight(),
                bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        QNScaleData qnScaleData = new QNScaleData().convertDataWithPhysiqueCalculation(scaleData);
        return qnScaleData;
    }

    /**
     * 获取手机BLE状态
     * 参考 QNBLEState
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns QNBLEState ordinals, so the enum's declaration order is part of the result.
        // Checks go support, permission, then adapter enabled. An exception while reading the
        // adapter gives Unknown.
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
     * 构建协议处理对象
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice qnBleDevice, QNUser qnUser, final QNBleProtocolDelegate delegate, @NonNull QNResultCallback qnResultCallback) {
        // Prepares a handler for a protocol the caller drives. It makes the same init, device,
        // user, delegate, receiver and gender checks as connectDevice, but no Bluetooth
        // environment check, and it starts no service.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        BleUser user = qnUser.toBleUser(qnUser);
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The device and user become current before the algorithm check, as in connectDevice.
        // connectionReceiver is not given the device here.
        this.connectedDevice = qnBleDevice;
        this.user = qnUser;
        if (dataReceiver != null) {
            dataReceiver.setDevice(qnBleDevice);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(qnBleDevice);
            scaleReceiver.setUser(qnUser);
        }
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = UnitUtils.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(qnBleDevice.getMac());

        // Category: 126 for type 160, 130 for WiFi devices, 100 otherwise.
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
        // The handler receives the built scale, the converted user, the device, the delegate and
        // the app context.
        return new QNBleProtocolHandler(bleScale, user, qnBleDevice, delegate, appContext);
    }

    /**
     * 根据hmac校验并生成体脂秤数据
     *
     * @param user        用户
     * @param modelId     蓝牙秤modelId
     * @param weight      体重
     * @param heartRate   心率
     * @param sDataCode   hmac
     * @param measureDate 测量日期
     * @return 校验不通过时返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int hResistance, int hResistance_500, int heartRate, String sDataCode, Date measureDate) {
        // Checks a coded data string against the given measurement and, if every field agrees,
        // rebuilds scale data. Any mismatch or parse error returns null.
        QNScaleStoreData storeData = new QNScaleStoreData();
        // The string is passed through NewUtils.jiem, and a null result stops here. The JSON must
        // carry model_id, weight, measure_time, resistance_50, resistance_500 and heart_rate; a
        // missing one throws JSONException and returns null. mac and category are optional.
        String hmac = NewUtils.jiem(sDataCode);
        JSONObject jsonObject;
        QNLogUtils.error("dataJson=", hmac);
        if (hmac == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "hmac 不合法，无法进行解析");
            return null;
        }

        String macs = "";
        // deviceType stays 0 and macs stays empty when the JSON has no category or mac.
        int deviceType = 0;
        try {
            jsonObject = new JSONObject(hmac);
            String hModelId = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTime = jsonObject.get("measure_time");
            int h_resistance_50 = jsonObject.getInt("resistance_50");
            int h_resistance_500 = jsonObject.getInt("resistance_500");

            int hHeartRate = jsonObject.getInt("heart_rate");
            if (jsonObject.has("mac")) {
                macs = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                deviceType = jsonObject.getInt("category");
            }
            // Weight tolerance is 0.5: 60.0 against 60.4 passes, and against 60.6 fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String measureTime;
            // A string measure_time is compared with measureDate formatted as yyyy-MM-dd HH:mm:ss
            // in the default time zone. Any other type is compared with whole seconds since the
            // epoch, so 90,500 ms gives 90. The comparison ignores case.
            if (hMeaureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = simpleDateFormat.format(measureDate);
            } else {
                measureTime = String.valueOf(measureDate.getTime() / 1000);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measureTime)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "上传时间不一致,measureTime=" + measureTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            // The model id must match exactly and must not be empty.
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }
            // Heart rates must be exactly equal.
            if (hHeartRate != heartRate) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both resistances are ints, so a gap above 0.5 means any difference at all.
            if (Math.abs(hResistance - h_resistance_50) > 0.5 ||
                    Math.abs(hResistance_500 - h_resistance_500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "阻抗不一致,resistance=" + hResistance + ",hResistance_50=" + h_resistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "阻抗不一致,secResistance=" + hResistance_500 + ",hResistance_500=" + h_resistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice().buildWithModel(modelId, macs);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // Resistances are worked out from the two inputs with half-up rounding. Example:
        // hResistance 401 and hResistance_500 300 give 601.5. resistance_50 is then 900 - 601.5 =
        // 298.5, rounded to 299, and resistance_500 is 601.5 - 300 = 301.5, rounded to 302.
        double scaledResistance = hResistance * 1.5;
        // BigDecimal is built from the string form of the double, so the rounding works on the
        // printed decimal value, not on the binary one.
        int resistance_50 = new BigDecimal(String.valueOf(hResistance_500 * 3 - scaledResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        storeData.setResistance50(resistance_50);
        int resistance_500 = new BigDecimal(String.valueOf(scaledResistance - hResistance_500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        storeData.setResistance500(resistance_500);

        storeData.setHeartRate(heartRate);
        // The category from the JSON, or 0, is stored as the scale category, and the device is
        // rebuilt from the model id and mac.
        storeData.setScaleCategory(deviceType);
        storeData.setBleDevice(qnBleDevice);
        QNScaleData scaleData = storeData.generateScaleData();
        return scaleData;
    }

    /**
     * 连接厨房秤
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice qnBleKitchenDevice, @NonNull QNResultCallback qnResultCallback) {
        // Kitchen scales use their own receiver and field. kitchenDevice is set here while
        // connectedDevice is left alone, and the connection goes through the ScaleFoodietManager
        // singleton with category 101.
        if (qnResultCallback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectBleKitchenDevice");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (qnBleKitchenDevice == null || TextUtils.isEmpty(qnBleKitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The kitchen receiver from setKitchenDataListener must exist first.
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleEnvironment(qnResultCallback)) {
            return;
        }


        this.kitchenDevice = qnBleKitchenDevice;
        kitchenReceiver.setDevice(qnBleKitchenDevice);
        BleScale bleScale = new BleScale();
        bleScale.setMac(qnBleKitchenDevice.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置厨房秤配置参数
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig kitchenConfig) {
        // Passed to the KitchenConfigManager singleton without checks, null included.
        KitchenConfigManager.getInstance().setConfig(kitchenConfig);
    }

    public void restoreFactorySettingsCallback(QNResultCallback qnResultCallback) {
        // ScaleWspBleService.reset decides the result, and false is reported as ERROR_DEVICE_TYPE.
        // lastStatus is not updated here.
        if (ScaleWspBleService.reset(appContext)) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 检测app秤初始化数据文件的合法性
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {
        // File path variant. After the argument and BLE checks, appId and the callback are stored
        // and InitTask loads the file; the outcome is reported from that work.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // appId is stored before the file is read because decodeFileData and checkAppId compare
        // against it.
        this.appId = appId;
        try {
            this.initCallback = callback;
            AsyncTask task = new InitTask(this);
            task.execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Runs right after the task is started, so the receivers are registered before the file's
        // outcome is known, and even when starting the task failed.
        registerConnectionReceivers();
    }

    /**
     * 检测app秤初始化数据文件的合法性
     * <p>
     * uri                初始化数据地址
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        // Same as the path variant, except the URI is first turned into a File path. new File(URI)
        // throws for a URI that is not an absolute file URI, and that lands in the catch as
        // ERROR_ILLEGAL_ARGUMENT.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        try {
            String uriString = new File(uri).getAbsolutePath();
            this.initCallback = callback;
            AsyncTask task = new InitTask(this);
            task.execute(uriString);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Registered whatever the outcome, as in the path variant.
        registerConnectionReceivers();
    }

    /**
     * 检测app秤初始化数据的合法性
     *
     * @param initData 初始化数据
     */
    public void initSdk(String appId, String initData, boolean needAuthen, QNResultCallback callback) {
        // Decodes init data given as a string, synchronously on the calling thread, with no file,
        // cache or server step.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(initData)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.initCallback = callback;
        // Newline characters are removed before decoding, then surrounding whitespace is trimmed.
        initData = initData.replaceAll("\\n", "").trim();
        String decryption = NewUtils.jiem(initData);
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "decodeFileData：" + decryption);
        FileData fileData = FileDataDecoder.decode(decryption);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "decodeFileData--解析出来的数据异常：" + decryption);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else {
            // The app id match here ignores case, while checkAppId later compares case-sensitively
            // against SdkConstants.appId.
            if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "decodeFileData--APPID异常：" + fileData.getAppId());
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // A non-empty package list must contain this app's package name. contains here is
            // String.contains, a substring test on the comma-separated list string.
            if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                    && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {

                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            SdkConstants.setFileData(fileData);
            // packageNames is not refilled in this variant, so checkAppId sees the list from an
            // earlier decodeFileData call, or an empty list that accepts any package.
            verifyPackageName(callback);
        }
        // Reached only on success here, unlike the file variants, which register on every path
        // past the argument checks.
        registerConnectionReceivers();
    }

    /**
     * Called at the end of the initSdk variants. The null checks keep a single registration of
     * each receiver across repeated calls.
     */
    private void registerConnectionReceivers() {
        // Creates connectionReceiver and bleStateReceiver when missing. Connection events come
        // through LocalBroadcastManager, adapter state through the app context.
        if (connectionReceiver == null) {
            connectionReceiver = new BleConnectionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
            filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
            filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
            filter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
            filter.addAction("com.dravanex.ble.DEVICE_READY");
            filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, filter);
        }
        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver();
            IntentFilter ff = new IntentFilter();
            ff.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            appContext.registerReceiver(bleStateReceiver, ff);
        }
    }

    /**
     * Used both for the first file (fromCache false, from InitTask) and for the cached server copy
     * (fromCache true). The path check, read, newline strip and empty check come before
     * decodeFileData, and failures report ERROR_FIRST_DATA_FILE_URI.
     */
    private void loadFirstDataFile(@NonNull String firstDataFileUri, boolean fromCache, QNResultCallback callback) {
        if (!FileUtils.isValidPath(appContext, firstDataFileUri)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFileUri);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String decryption = FileUtils.readFile(appContext, firstDataFileUri);
        // replaceAll with the regex \n removes newline characters anywhere in the text, and trim
        // then drops surrounding whitespace.
        decryption = decryption.replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "initSdk--初始化文件读取数据:" + decryption + "；isLocal：" + fromCache);
        if (decryption == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (decryption.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.7.4", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        decodeFileData(decryption, fromCache, callback);
    }

    /**
     * Decodes the file text and chooses how to validate it. Cached data older than the current
     * SdkConstants timestamp, or belonging to another app id, only triggers verifyPackageName
     * against the current settings. Otherwise the file's app id and package list are checked, its
     * data is installed in SdkConstants, packageNames is rebuilt and verification runs. A first
     * load with server type 0 then also fetches from the server.
     */
    private void decodeFileData(String firstData, final boolean fromCache, QNResultCallback callback) {
        String decryption = NewUtils.jiem(firstData);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.4", "decodeFileData：" + decryption);
        FileData fileData = FileDataDecoder.decode(decryption);
        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "decodeFileData--解析出来的数据异常：" + decryption);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.7.4", "decodeFileData--fileData：" + fileData);
        // Example: a cached file with timestamp 100 while SdkConstants holds 200 is not installed.
        if (fromCache && (SdkConstants.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !SdkConstants.appId.equals(fileData.getAppId()))) {
            // 缓存数据比当前配置旧或属于其他APP时，仅按当前配置校验
            verifyPackageName(callback);
        } else {
            // appId is the value stored by initSdk, compared ignoring case.
            if (!appId.equalsIgnoreCase(fileData.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (!TextUtils.isEmpty(fileData.getPackageNameArray())
                    && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {

                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            SdkConstants.setFileData(fileData);
            // checkUrl is true only for server type 0 on a first load, so a cached reload never
            // starts another fetch.
            boolean checkUrl = fileData.getServerType() == 0 && !fromCache;
            packageNames.clear();
            if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                // Example: a list string a,b gives two entries, a and b. Spaces are kept as part
                // of the names.
                packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
            }
            // verifyPackageName reports first. fetchFileFromServer can then load the cache and
            // reach verifyPackageName again, so the callback can be called a second time.
            if (checkUrl) { // 联网数据
                QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                verifyPackageName(callback);
                fetchFileFromServer(appId, callback);
            } else {
                verifyPackageName(callback);
                QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
            }
        }

    }

    /**
     * Turns checkAppId's lastStatus into the init result. OK installs a default scan config and
     * sets sdkInitialized; anything else leaves it false. Either way a non-null callback gets the
     * status.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Fetches init data for appId at most once every 30 minutes (30 * 60 * 1000 = 1,800,000 ms),
     * keyed by appId in prefStore. Within that window the cached file is loaded instead.
     * HttpUtils.requestInitData is called directly here, on the calling thread.
     */
    private void fetchFileFromServer(String appId, QNResultCallback callback) {
        long lastRequestTime = prefStore.getLong(appId, 0l);
        if ((System.currentTimeMillis() - lastRequestTime) < 30 * 60 * 1000) {
            loadFirstDataFile(FileUtils.getCachePath(appContext), true, callback);
            return;
        }

        try {
            String result = HttpUtils.requestInitData(appId);
            String decryption = NewUtils.jiem(result);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "请求结果:", decryption);

            JSONObject jsonObject = new JSONObject(decryption);
            String code = jsonObject.getString("code"); //50000  appID错误   20001频繁请求
            // An app id error ends the call with ERROR_INVALIDATE_APP_ID. The too-frequent code is
            // thrown instead, so it falls into the cache fallback below.
            if (code.equalsIgnoreCase("50000")) {//匹配状态码
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The request time is saved only after a usable answer, and before the cache write.
            prefStore.putLong(appId, System.currentTimeMillis());

            // The raw server response is cached, not the decoded text, because loadFirstDataFile
            // decodes it again.
            if (!FileUtils.writeCache(appContext, result)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            loadFirstDataFile(FileUtils.getCachePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "请求异常" + e.getLocalizedMessage());
            // On any failure the cache is used if there is one. Without a cache, only
            // verifyPackageName runs, against the data already installed from the first file.
            if (!FileUtils.hasCache(appContext)) {
                QNLogUtils.log("QNBleApi-qnsdkX-2.7.4", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
                return;
            } else {
                loadFirstDataFile(FileUtils.getCachePath(appContext), true, callback);
            }
        }

    }

    /**
     * Compares the given appId with SdkConstants.appId case-sensitively. Then, when packageNames
     * is not empty, the app's package name must match one entry exactly. The result is left in
     * lastStatus. sdkInitialized is reset first so a failed check never leaves it true.
     */
    private void checkAppId(String appId) {
        sdkInitialized = false;
        String decryAppId = SdkConstants.appId;
        if (appId == null || !appId.equals(decryAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        } else {
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
            } else {
                String packageName = appContext.getPackageName();
                boolean contains = false;
                for (String p : packageNames) {
                    if (p.equals(packageName)) {
                        contains = true;
                        break;
                    }
                }
                lastStatus = contains ? CheckStatus.OK : CheckStatus.ERROR_PACKAGE_NAME;
            }
        }
    }

    /**
     * Runs only on API 21 and above. The advertise manager singleton is fetched with empty
     * callbacks. The advertisement carries fixed mac and code strings and the configured unit
     * converted by UnitTransform.bleToBroadcast.
     */
    private void sendEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "发送增强广播");
            QNAdvertiseManager advertisementUtil = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            advertisementUtil.advertise(appContext,
                    "00:00:00:00:00:00",
                    "0000",
                    UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Stops the advertising started above, on API 21 and above. getInstance still takes a
     * callback, so an empty one is passed.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager advertisementUtil = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            advertisementUtil.stop(appContext);
        }
    }

    /**
     * Shared precheck for scans and connections: BLE support, adapter enabled, then location
     * permission unless that check is switched off. Each failure sets lastStatus and reports it to
     * the callback. Location services being off is only logged and does not fail the check.
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "checkBle--没有开启蓝牙");
            return false;
        }
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        boolean notCheckLocation = qnConfig != null && qnConfig.isNotCheckGPS();
        if(appContext.getApplicationInfo().targetSdkVersion> 30 && Build.VERSION.SDK_INT > 30) {
            // Android 12 and above with a matching target SDK skip the location check
            notCheckLocation = true;
        }
        if (!notCheckLocation) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * Stops the services that belong to the device with this mac and reports OK after a short
     * delay. mac must not be null, because equals is called on it.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // A kitchen scale whose mac matches is checked first, stopped and cleared.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            kitchenDevice = null;
        } else {
            // With no current device the call succeeds at once. Nothing is stopped and no delay is
            // used.
            if (connectedDevice == null) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--还没有设置连接设备就调用断开连接");
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // A mac other than the current device's is rejected, so only the current body-scale
            // connection can be ended this way.
            if (!mac.equals(connectedDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // Stop routing: a type-120 device that is not one-to-one stops the broadcast service.
            // Type 140 stops VA or WSP, plus broadcast when one-to-one. Type 160 stops the height
            // service, plus broadcast when one-to-one. Everything else, one-to-one type 120
            // included, stops the BLE, broadcast and kitchen services together.
            if (connectedDevice.getDeviceType() == 120
                    && !connectedDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (connectedDevice.getDeviceType() == 140) {
                if (connectedDevice.isVaScale()) {
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                } else {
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
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "disconnectDevice方法调用");
        // The device reference is cleared, if it is still the device with this mac, and OK
        // reported 200 ms after the stop calls, on the handler's thread. During that window
        // connectedDevice still points at the old device, and the callback always gets OK.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The mac check keeps a device set by a newer connect call during the 200 ms
                // window from being cleared.
                if (connectedDevice != null && mac.equals(connectedDevice.getMac())) {
                    connectedDevice = null;
                }
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * Loads the first data file for initSdk. It is held as an AsyncTask, and runInit receives the
     * strings passed to execute; only the first is used.
     */
    private static class InitTask extends BaseAsyncTask<QNBleApi, String, Void, Void> {

        public InitTask(QNBleApi appInstance) {
            super(appInstance);
        }

        @Override
        protected void onPreExecute(QNBleApi appInstance) {
        }

        @Override
        protected Void runInit(QNBleApi appInstance, String... initDatas) {
            // Empty input or a missing initCallback only logs, and the caller's callback is never
            // called from here.
            if (!TextUtils.isEmpty(initDatas[0]) && appInstance.initCallback != null) {
                appInstance.loadFirstDataFile(initDatas[0], false, appInstance.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + initDatas[0]);
            }
            return null;
        }

        @Override
        protected void onInitFinished(QNBleApi appInstance, Void aVoid) {
            // Clearing initCallback after the load lets a later initSdk install its own.
            appInstance.initCallback = null;
        }
    }

    private static class ReceiverHandler extends Handler {
        /**
         * Weak, so the handler does not keep the context alive. The runnables posted with
         * postDelayed run without going through handleMessage.
         */
        private final WeakReference<Context> contextRef;

        public ReceiverHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }

    /**
     * 切换用户
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback qnResultCallback) {
        // Switches the user on a connected VA scale. A current device is required, the user is
        // converted and its algorithm chosen as in the connect methods, then
        // ScaleVAManagerService.switchUser decides between OK and ERROR_DEVICE_TYPE. A missing
        // device is also reported as ERROR_DEVICE_TYPE.
        if (connectedDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "switchUserScaleUser--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Same algorithm rules as the connect methods: -1 is an error, 0 or 10 use the device
        // default, and a valid selfhood overrides.
        int algorithm = AlgorithmUtils.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = connectedDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkConstants.fmf);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        // WSP algorithm from the athlete type, forced to 7 on eight-electrode devices, as in the
        // connect methods.
        bleUser.setAlgorithm(AlgorithmUtils.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.7.4", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (connectedDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(appContext).switchUser(bleUser)) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 删除秤用户
     */
    public void deleteScaleUsers(List<Integer> userIndexs, QNResultCallback qnResultCallback) {
        // Dispatches on the current device's scale category: 128 and 129 go to the VA manager, 131
        // to the WSP service and 132 to the newer WSP service. No device, another category or a
        // false result all report ERROR_DEVICE_TYPE.
        boolean result = false;
        if (connectedDevice != null) {
            switch (connectedDevice.getScaleCategory()) {
                case 128:
                case 129:
                    result = ScaleVAManagerService.getInstance(appContext).deleteUser(userIndexs);
                    break;
                case 131:
                    result = ScaleWspBleService.deleteUser(appContext, userIndexs);
                    break;
                case 132:
                    result = ScaleNewWspService.deleteUser(appContext, userIndexs);
                    break;
            }
        }
        if (result) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 更新用户秤的识别体重
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback qnResultCallback) {
        // Needs a current user and a true result from the VA manager; otherwise ERROR_DEVICE_TYPE.
        // The manager is not called when user is null.
        if (user != null && ScaleVAManagerService.getInstance(appContext).identifyWeight(weight)) {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置体脂秤参数
     *
     * @param closeMeasureFat  关闭测量体脂
     * @param closeIndicateLed 是否关闭指示灯
     */
    public void setFatMeasurementSwitch(boolean closeMeasureFat, boolean closeIndicateLed, QNResultCallback qnResultCallback) {
        // Succeeds only with a current user, a current VA device and a true result from the VA
        // manager. The checks short-circuit, so the manager is not called when an earlier check
        // fails.
        if (user == null || connectedDevice == null || !connectedDevice.isVaScale() ||
                !ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(closeMeasureFat, closeIndicateLed)) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.OK;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }
}
