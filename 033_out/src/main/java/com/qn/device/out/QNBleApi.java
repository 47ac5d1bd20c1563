/*
 * Acts as the single entry point of the scale SDK. It holds the application context, validates a
 * packed configuration file for the app, and then scans for, connects to and disconnects from
 * scales, kitchen scales and rulers. initSdk unpacks the file with YLPacker, parses it with
 * FileDataParser, checks the appId and package name, and sets the static sdkInitialized flag,
 * which many public methods check before doing anything. The listener setters create and register
 * the receivers that turn local broadcasts into callbacks. The connect methods store currentDevice
 * and currentUser, push them into those receivers, and start a service chosen by device type.
 * Outcomes go to a QNResultCallback and are usually also stored in the static lastStatus, so
 * callers normally run initSdk, then the listener setters, then discovery and connection.
 */
package com.qn.device.out;

import sdk.internal.core.config.ConfigManager;
import sdk.internal.core.config.UnitHelper;
import sdk.internal.core.receiver.BluetoothStateReceiver;
import sdk.internal.core.receiver.ConnectionReceiver;
import sdk.internal.core.receiver.DiscoveryReceiver;
import sdk.internal.core.receiver.RulerReceiver;
import sdk.internal.core.util.AlgorithmSelector;
import sdk.internal.core.util.AsyncTaskBase;
import sdk.internal.core.util.CacheStore;
import sdk.internal.core.util.CoordinateCodec;
import sdk.internal.core.util.DateUtils;
import sdk.internal.core.util.FileDataParser;
import sdk.internal.core.util.FileUtils;
import sdk.internal.core.util.RequestSender;
import sdk.internal.core.util.ScanResultChecker;
import sdk.internal.core.util.SdkConfig;
import sdk.internal.core.util.UnitConverter;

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
import com.dravanex.scale.model.WspCustomConfig;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙SDK核心API类 - 负责SDK初始化、设备扫描、连接、数据监听等功能
 *
 * 【使用流程】：
 * 1. initSdk() - 初始化SDK
 * 2. startBleDeviceDiscovery() - 开始设备扫描
 * 3. connectDevice() - 连接设备
 * 4. setDataListener() - 设置数据监听
 */
public class QNBleApi implements QNUnit {

    /**
     * Most public methods report through their callback and also store the outcome in the static
     * lastStatus. Methods that only read lastStatus, such as setNotificationInfo, can therefore
     * report the result of an earlier call.
     */
    private static final String TAG = "QNBleApi-qnsdkX-2.10.0";

    /**
     * BLE蓝牙设备扫描标识符
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    
    /**
     * 最后一次操作的状态码，默认为未初始化错误
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    
    /**
     * SDK初始化状态标识
     */
    static boolean sdkInitialized;
    
    /**
     * 包名白名单列表，来自配置文件
     */
    private List<String> packageNames = new ArrayList<>();
    
    /**
     * 应用程序上下文
     */
    private Context appContext;

    /**
     * 配置存储管理器
     */
    private CacheStore configStore;

    /**
     * 弱引用Handler - 主线程消息处理
     */
    private WeakContextHandler handler;

    /**
     * 通知标题
     */
    private String notificationTitle = "";

    /**
     * 通知内容
     */
    private String notificationContent = "";

    /**
     * 初始化结果回调监听器
     */
    private QNResultCallback initCallback;

    /**
     * 应用唯一标识符
     */
    private String appId;

    /**
     * 当前连接的设备
     */
    private QNBleDevice currentDevice;

    /**
     * 当前连接的厨房秤
     */
    private QNBleKitchenDevice kitchenDevice;

    /**
     * 当前用户
     */
    private QNUser currentUser;

    /**
     * 已注册过的WiFi设备MAC地址
     */
    private List<String> registeredMacs = new ArrayList<>();

    /**
     * 蓝牙设备发现监听器
     */
    private QNBleDeviceDiscoveryListener discoveryListener;

    // ==================== BroadcastReceiver广播接收器组件 ====================

    /**
     * 设备发现广播接收器
     */
    private DiscoveryReceiver discoveryReceiver;
    
    /**
     * 围度尺广播接收器
     */
    private RulerReceiver rulerReceiver;

    /**
     * 连接状态变化广播接收器
     */
    private ConnectionReceiver connectionReceiver;
    
    /**
     * 系统蓝牙状态广播接收器
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    
    /**
     * 设备数据广播接收器
     */
    private ScaleDataReceiver scaleDataReceiver;
    
    /**
     * 厨房秤广播接收器
     */
    private KitchenDataReceiver kitchenDataReceiver;
    
    /**
     * OTA升级事件广播接收器
     */
    private OtaReceiver otaReceiver;
    
    /**
     * 秤事件广播接收器
     */
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 最近一次设置的WiFi配网信息
     */
    private WSPWiFIInfo wspWiFiInfo;

    /**
     * 私有构造函数，单例模式
     *
     * @param context 应用上下文
     */
    private QNBleApi(Context context) {
        // Only the application context is kept, so the singleton built here never holds an
        // Activity, whatever context the first caller passes.
        this.appContext = context.getApplicationContext();
        // WeakContextHandler calls the no-argument Handler constructor, which binds to the Looper
        // of the thread that first calls getInstance. The delayed disconnect callback therefore
        // runs on that thread, and a thread without a Looper makes this constructor throw.
        this.handler = new WeakContextHandler(context.getApplicationContext());
        // configStore holds, for each appId, the time in milliseconds of the last successful
        // configuration download, which requestFileData reads to decide whether to use the cache.
        configStore = CacheStore.getInstance(context.getApplicationContext());
        // 初始化默认配置
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取SDK核心API单例实例
     *
     * @param context 应用上下文
     * @return QNBleApi SDK核心实例
     */
    public static QNBleApi getInstance(Context context) {
        // create builds the instance only on the first call. The context passed on every later
        // call is ignored, so all callers share one QNBleApi and its state.
        InstanceHolder.create(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 注册连接状态和系统蓝牙状态的广播接收器
     */
    private void registerReceivers() {
        // 注册设备连接状态监听，接收连接、断开、错误等事件
        if (connectionReceiver != null) {
            // registerReceivers runs on every initSdk call, so an existing receiver is
            // unregistered before it is registered again and does not end up in the local
            // broadcast table twice.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(connectionReceiver);
        } else {
            connectionReceiver = new ConnectionReceiver();
        }
        // These six actions cover connection state, errors, service discovery, the start of
        // interaction, device ready and connect timeout, all of which ConnectionReceiver forwards
        // to the connection listener.
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, connectionFilter);

        // 注册系统蓝牙状态监听
        if (bluetoothStateReceiver != null) {
            // The system receiver is registered with Context rather than LocalBroadcastManager, so
            // it must be unregistered the same way. setBleStateListener(null) unregisters it and
            // sets it to null, and the next initSdk creates a new one.
            appContext.unregisterReceiver(bluetoothStateReceiver);
        } else {
            bluetoothStateReceiver = new BluetoothStateReceiver();
        }
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // BluetoothAdapter.ACTION_STATE_CHANGED is sent by the system, so it reaches only a
        // receiver registered on the Context, never a local one.
        appContext.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
    }


    /**
     * 注册数据相关的广播接收器
     */
    private void registerDataReceivers() {
        // Relies on scaleDataReceiver having just been assigned, so setDataListener calls it only
        // after building a new receiver. The connection-state action is included so the data
        // receiver also learns about connects and disconnects.
        IntentFilter dataFilter = new IntentFilter();
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // The height-measure failure action is routed to the same receiver as the weight, store
        // and battery data.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleDataReceiver, dataFilter);
    }

    /**
     * 注册秤事件相关的广播接收器
     */
    private void registerScaleReceivers() {
        // Used only by setDataListener, right after scaleEventReceiver is replaced. The receiver
        // gets the serial number, user register, delete and visit results, sync completion, WSP
        // location, serial and reset results, identify-weight and fat-mode results, and the
        // supported-function report.
        IntentFilter eventFilter = new IntentFilter();
        // 基础连接和设备信息事件
        eventFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");

        // 用户注册相关事件
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");

        // 用户删除相关事件
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");

        // 用户访问事件
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");

        // 用户信息同步及WSP相关事件
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");

        // 设备支持功能事件
        eventFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, eventFilter);
    }


    /**
     * 从本地文件加载SDK配置信息
     *
     * @param path 配置文件的本地路径
     * @param isFromCloud 是否为联网获取后缓存的文件
     * @param listener 结果回调监听器
     */
    private void loadFirstDataFile(@NonNull String path, boolean isFromCloud, QNResultCallback listener) {
        // 验证文件路径有效性
        if (!FileUtils.exists(appContext, path)) {
            // A missing file stops init at once with ERROR_FIRST_DATA_FILE_URI, and sdkInitialized
            // keeps its previous value.
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + path);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        
        // 读取并清理文件内容（去除换行符和首尾空格）
        String fileContent = FileUtils.readFile(appContext, path);
        // Newlines are stripped and the ends trimmed before unpacking, so a file saved with line
        // breaks decodes the same as a single-line string.
        fileContent = fileContent.replaceAll("\\n", "").trim();
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileContent + "；isLocal：" + isFromCloud);
        
        // 验证文件内容不为空
        if (fileContent == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (fileContent.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        
        // 开始解码和解析文件数据
        decodeFileData(fileContent, isFromCloud, listener);
    }

    /**
     * 解码并解析配置文件，校验appId和包名
     *
     * @param fileData 加密的原始文件数据
     * @param isFromCloud 是否为联网获取后缓存的文件
     * @param listener 解码结果回调
     */
    private void decodeFileData(String fileData, boolean isFromCloud, QNResultCallback listener) {
        // 使用YLPacker解密配置文件
        fileData = YLPacker.unpack(fileData);
        // The unpacked text is logged through the company log channel before parsing, which helps
        // when a file fails to parse.
        QNLogUtils.companyLog(TAG, "decodeFileData：" + fileData);
        
        // 解析为FileData对象
        FileData data = FileDataParser.parse(fileData);
        // A null result from FileDataParser means the unpacked text is not a usable configuration,
        // and it is reported as ERROR_INIT_FILE.
        if (data == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + data);

        // 缓存文件比当前配置旧或appId不一致时，沿用当前配置进行校验
        if (isFromCloud && (SdkConfig.updateTimeStamp > data.getUpdateTimeStamp() || !SdkConfig.appId.equals(data.getAppId()))) {
            // For example, a saved config with stamp 200 and a cached file with stamp 150 gives
            // 200 > 150. The cached file is then not saved, and checkPackageName validates against
            // the configuration saved earlier.
            checkPackageName(listener);
            return;
        }
        
        // 验证appId和包名的合法性
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            // Here the appId match ignores case. verifyAppId later compares this.appId with the
            // saved SdkConfig.appId using exact equals.
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(appContext.getPackageName())) {
            // Reached when the list is non-empty and the raw comma-joined string does not contain
            // the package name even as a substring. The exact check against each entry happens
            // later in verifyAppId.
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        
        // 保存验证通过的配置
        SdkConfig.save(data);
        
        // serverType=0且不是缓存文件时需要联网验证
        boolean needNetworkRequest = (data.getServerType() == 0) && !isFromCloud;

        // 更新包名白名单
        packageNames.clear();
        // The list is rebuilt from the comma-separated string without trimming. For example,
        // "a.b,c.d" gives ["a.b", "c.d"], and an empty string leaves the list empty, which
        // verifyAppId treats as allowing any package.
        if (!TextUtils.isEmpty(data.getPackageNameArray())) {
            packageNames.addAll(Arrays.asList(data.getPackageNameArray().split(",")));
        }
        
        // On the network path the listener gets the local check result first, and requestFileData
        // may then report again after it reloads the downloaded or cached file. One initSdk call
        // can therefore produce two callbacks.
        if (needNetworkRequest) {
            // 联网模式：先校验，再请求最新配置
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            checkPackageName(listener);
            requestFileData(appId, listener);
        } else {
            // 离线模式：直接校验
            checkPackageName(listener);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 检查appId和包名的合法性，并设置SDK初始化状态
     *
     * @param listener 结果回调监听器
     */
    private void checkPackageName(QNResultCallback listener) {
        // verifyAppId writes lastStatus and clears sdkInitialized. This method reads lastStatus
        // back to decide the outcome, so the two must run in this order.
        verifyAppId(appId);

        if (lastStatus.equals(CheckStatus.OK)) {
            // 校验通过，初始化BLE扫描配置
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (listener != null) {
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (listener != null) {
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 联网获取最新的配置文件，30分钟内请求过则直接使用本地缓存文件
     *
     * @param appId 开发者应用ID
     * @param listener 结果回调监听器
     */
    private void requestFileData(String appId, QNResultCallback listener) {
        // A timestamp of 0 means this appId has never downloaded successfully, so the difference
        // below is always large and the network is used.
        long lastCacheSaveTimestamp = configStore.getLong(appId, 0L);
        long now = System.currentTimeMillis();
        
        // 缓存时间：30分钟
        if (now - lastCacheSaveTimestamp < 1800000L) {
            // For example, a save at 1,000,000 ms and a current time of 2,200,000 ms differ by
            // 1,200,000 ms, which is under 1,800,000 ms. The cached file is then reloaded with
            // isFromCloud set to true and no request is sent.
            loadFirstDataFile(FileUtils.getFirstDataPath(appContext), true, listener);
            return;
        }

        try {
            // This request blocks. initSdk reaches it on the InitTask background thread, so the
            // main thread is not held while waiting.
            String fileContent = RequestSender.send(appId);
            // 解密服务器响应数据
            String jsonString = YLPacker.unpack(fileContent);
            QNLogUtils.logAndWrite(TAG, "请求结果:", jsonString);
            
            JSONObject jsonObject = new JSONObject(jsonString);
            // The response JSON must contain a string field "code". A missing field throws
            // JSONException and leads to the catch block below.
            String resultCode = jsonObject.getString("code");

            if (resultCode.equalsIgnoreCase("50000")) {
                // appId无效
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                // This return skips checkPackageName. If the listener already received OK from the
                // local check in decodeFileData, it now also receives ERROR_INVALIDATE_APP_ID.
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (resultCode.equalsIgnoreCase("20001")) {
                // 请求频率过高
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                // Throwing here sends a rate-limited reply down the same fallback path as a
                // network failure.
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            
            // 更新缓存时间戳
            configStore.putLong(appId, System.currentTimeMillis());
            
            // 写入到本地缓存
            boolean success = FileUtils.writeFile(appContext, fileContent);
            if (!success) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            
            // 重新加载最新的配置文件
            loadFirstDataFile(FileUtils.getFirstDataPath(appContext), true, listener);
            
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            
            // With no earlier successful download there is no cached file, so the configuration
            // saved from the local file is validated instead. Otherwise the cached download is
            // reloaded.
            if (!FileUtils.hasFetchedBefore(appContext)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                checkPackageName(listener);
            } else {
                // 已有本地缓存配置，直接使用
                loadFirstDataFile(FileUtils.getFirstDataPath(appContext), true, listener);
            }
        }
    }

    /**
     * 验证appId和应用包名
     *
     * @param appId 待验证的应用ID
     */
    private void verifyAppId(String appId) {
        // Cleared first so that sdkInitialized is false during the check. checkPackageName sets it
        // to true again only when lastStatus ends as OK.
        sdkInitialized = false;
        String nowAppId = SdkConfig.appId;
        
        // A null appId or one that differs in any character, including case, from the saved
        // SdkConfig.appId fails here before the package list is looked at.
        if (appId == null || !appId.equals(nowAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        } else if (packageNames.isEmpty()) {
            // 白名单为空，允许所有包名
            lastStatus = CheckStatus.OK;
            return;
        }

        // 验证当前应用包名是否在白名单中
        String nowPackageName = appContext.getPackageName();
        // Each whitelist entry must equal the package name exactly. For example, "com.app" does
        // not match "com.app.debug".
        for (String packageName : packageNames) {
            if (packageName.equals(nowPackageName)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }

        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }


    /**
     * 启动增强广播
     *
     * @param bleConfig 蓝牙配置信息
     */
    private void startEnhancedBroadcast(QNConfig bleConfig) {
        // BLE advertising needs API level 21 (LOLLIPOP), so on older systems nothing is sent and
        // scanning goes on without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            // Both callbacks are empty, so whether advertising actually started is not reported to
            // anyone.
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            // The address and code arguments are fixed, so the only value that changes between
            // calls is the configured unit, converted by UnitTransform.bleToBroadcast.
            advertiseManager.advertise(appContext, "00:00:00:00:00:00", "0000",
                    UnitTransform.bleToBroadcast(bleConfig.getUnit()));
        }
    }

    /**
     * 停止增强广播
     */
    private void stopEnhancedBroadcast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Guarded by the same API level as start. A callback is required by getInstance even
            // though only stop is called.
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            advertiseManager.stop(appContext);
        }
    }

    /**
     * 检查蓝牙环境是否满足扫描条件：BLE支持、蓝牙开启、定位权限
     *
     * @param listener 结果回调监听器
     * @return 蓝牙环境是否合格
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback listener) {
        // The checks run in a fixed order: BLE support, then Bluetooth enabled, then location. The
        // first failure is reported through the listener and ends the check.
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        // Despite its name, checkGps set to true means the location checks are skipped. It comes
        // from isNotCheckGPS and is false when there is no config.
        QNConfig config = ConfigManager.getInstance().getConfig();
        // checkGps是否跳过定位检查，默认false，即不跳过
        boolean checkGps = (config != null) ? config.isNotCheckGPS() : false;

        // In Android 12 mode the location permission checks are always skipped, whatever the
        // config says.
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            checkGps = true;
        }

        if (!checkGps) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }

            // Location services being off only produces a log line. The method still returns true,
            // so scanning proceeds.
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }

        return true;
    }

    // ==================== 设备连接与断开管理 ====================
    
    /**
     * 根据MAC地址断开设备连接，200ms后清除当前设备并回调结果
     *
     * @param mac 要断开的设备MAC地址
     * @param listener 断开结果回调
     */
    private void disconnectByMac(String mac, QNResultCallback listener) {
        // Kitchen and ruler devices are matched by MAC before currentDevice is looked at.
        // Disconnecting either one works even when no scale is connected, and both fall through to
        // the delayed OK callback below.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else if (rulerReceiver != null && rulerReceiver.getDevice() != null
                && mac.equals(rulerReceiver.getDevice().getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开围度尺的连接");
            TapeBleService.stop(appContext);
        } else if (currentDevice == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            // With no current scale, the call succeeds at once and does not wait the 200 ms.
            lastStatus = CheckStatus.OK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!mac.equals(currentDevice.getMac())) {
            // A MAC that matches neither the kitchen scale, the ruler nor currentDevice is
            // rejected, and no service is stopped.
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else {
            // Type 120 goes to the broadcast service only when it is not one-to-one. One-to-one
            // 140 and 160 devices also stop the broadcast service in their own branch; other
            // one-to-one devices fall into the last branch, which stops the BLE service, the
            // broadcast service and the kitchen manager together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                // 广播秤
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
                if (currentDevice.isVaScale()) {
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                } else if (currentDevice.isOldWspScale()) {
                    ScaleWspBleService.stop(appContext);
                } else if (currentDevice.isNewWspScale()) {
                    ScaleNewWspService.stop(appContext);
                }
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else if (currentDevice.getDeviceType() == 160) {
                // 身高一体机
                HeightScaleBleService.stop(appContext);
                if (currentDevice.getOneToOne()) {
                    ScaleBroadcastService.stop(appContext);
                }
            } else {
                ScaleBleService.stop(appContext);
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }

        // Every path that reaches here has stopped at least one service and ends in the delayed
        // callback.
        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        
        // The result is reported 200 ms later on the handler's thread, and currentDevice is
        // cleared at that moment, only when it is the device being disconnected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The MAC is compared again because a connect call within the 200 ms window may
                // have replaced currentDevice, and that newer device must not be cleared.
                if (currentDevice != null && mac.equals(currentDevice.getMac())) {
                    currentDevice = null;
                }
                lastStatus = CheckStatus.OK;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200L);
    }

    // ==================== 初始化方法 ====================
    
    /**
     * SDK初始化 - 使用配置文件路径，异步加载
     *
     * @param appId 应用唯一标识符
     * @param firstDataFile 配置文件路径
     * @param listener SDK初始化结果回调监听器
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback listener) {
        // With no callback there is nowhere to report, so the call returns without touching
        // lastStatus or starting anything.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        } else if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // NOW_APP_ID is a static on BleScaleData, set here so that measurement code can read the
        // appId without a reference to this object.
        this.appId = appId;
        BleScaleData.NOW_APP_ID = appId;

        try {
            // 异步执行配置文件加载和解析
            this.initCallback = listener;
            // InitTask runs loadFirstDataFile off the calling thread, so the init result, and any
            // second result from the network path, reaches the listener on a background thread.
            AsyncTask initTask = new InitTask(this);
            initTask.execute(new String[]{firstDataFile});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Receivers are registered as soon as loading is scheduled, before the file is checked.
        // They exist even if init later fails, and are also registered after the exception branch
        // above.
        registerReceivers();
    }


    /**
     * SDK初始化 - 使用配置文件URI，异步加载
     *
     * @param appId 应用唯一标识符
     * @param firstDataFileUri 配置文件的URI地址
     * @param listener SDK初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFileUri, @NonNull QNResultCallback listener){
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        } else if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (firstDataFileUri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // The appId must be stored before the task runs, because decodeFileData and verifyAppId
        // read this.appId rather than a parameter.
        this.appId = appId;

        try {
            // 将URI转换为文件路径
            File file = new File(firstDataFileUri);
            String firstDataFilePath = file.getAbsolutePath();
            
            this.initCallback = listener;
            AsyncTask initTask = new InitTask(this);
            initTask.execute(new String[]{firstDataFilePath});
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // As with the path overload, receivers are registered whether or not the file later
        // validates.
        registerReceivers();
    }

    /**
     * SDK初始化 - 直接传入配置文件内容，同步解码
     *
     * @param appId 应用唯一标识符
     * @param firstDataFileContent 配置文件的字符串内容
     * @param offLine 是否离线模式
     * @param listener 初始化结果回调
     */
    public void initSdk(String appId, String firstDataFileContent, boolean offLine, QNResultCallback listener){
        // Unlike the other two overloads this one decodes on the calling thread and never contacts
        // the network, so the listener is called before initSdk returns.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        } else if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (TextUtils.isEmpty(firstDataFileContent)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.initCallback = listener;
        
        // 直接在内存中解码文件数据
        String fileData = firstDataFileContent.replaceAll("\\n", "").trim();
        fileData = YLPacker.unpack(fileData);
        QNLogUtils.log(TAG, "decodeFileData：" + fileData);
        
        // Parse failure reports ERROR_INIT_FILE without changing sdkInitialized.
        FileData data = FileDataParser.parse(fileData);
        if (data == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + fileData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        
        // The same case-insensitive appId check and raw substring package check as decodeFileData,
        // applied here before the configuration is saved.
        if (!this.appId.equalsIgnoreCase(data.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + data.getAppId());
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!TextUtils.isEmpty(data.getPackageNameArray()) && !data.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        
        // 保存配置并验证包名
        SdkConfig.save(data);
        // checkPackageName uses the packageNames field, which this overload does not refill, so
        // the check uses whatever list the field already holds.
        checkPackageName(listener);

        // Receivers are registered only when decoding and the checks above did not return early.
        registerReceivers();
    }

    // ==================== 设备扫描与发现管理 ====================
    
    /**
     * 开始蓝牙设备扫描，扫描到的设备通过discoveryListener回调返回
     *
     * @param listener 扫描操作结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback listener) {
        // A null callback makes the call a silent no-op, with no scan and no change to lastStatus.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (discoveryListener == null || discoveryReceiver == null) {
            // setBleDeviceDiscoveryListener must have been called with a non-null listener first,
            // since it creates discoveryReceiver and only that receiver delivers scan results.
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        } else if (!checkBleEnvironment(listener)) {
            // checkBleEnvironment has already written lastStatus and called the listener, so this
            // branch only logs.
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        
        // Enhanced advertising, when enabled in the config, starts before the scan, so both run
        // together until stopBleDeviceDiscovery.
        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // checkGps是否跳过定位检查，默认false，即不跳过
        boolean checkGps = false;
        if (bleConfig != null) {
            checkGps = bleConfig.isNotCheckGPS();
            if (bleConfig.isEnhanceBleBroadcast()) {
                startEnhancedBroadcast(bleConfig);
            }
        }

        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            checkGps = true;
        }

        // SCAN_ID tags this scan in BleScanService. The third argument is true when location
        // checks are skipped, from the config or from Android 12 mode.
        BleScanService.startScan(appContext, SCAN_ID, checkGps);
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        
        // OK only means the scan was requested. Devices, scan start, stop and failures arrive
        // later through discoveryReceiver broadcasts.
        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 设置蓝牙设备发现监听器
     *
     * @param listener 设备发现监听器，传null可清除监听器
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Passing null stops any running scan through the receiver and drops the receiver.
        // startBleDeviceDiscovery then fails with ERROR_MISS_DISCOVERY_LISTENER until a listener
        // is set again.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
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
        
        // When a listener is replaced, the old receiver is only unregistered. A scan already
        // running is not stopped, and its later broadcasts reach the new receiver.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        discoveryListener = listener;
        // The receiver gets the handler and the application context as well as the listener, so it
        // can call back through the handler.
        discoveryReceiver = new DiscoveryReceiver(discoveryListener, handler, appContext);
        
        IntentFilter filter = new IntentFilter();
        // These four local actions are the only scan events the receiver sees.
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, filter);
        
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 设置围度尺监听器
     *
     * @param listener 围度尺事件监听器
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        // The first call creates and registers the receiver; later calls only replace its listener.
        if (rulerReceiver == null) {
            rulerReceiver = new RulerReceiver();
            rulerReceiver.setListener(listener);
            rulerReceiver.register(appContext);
        } else {
            rulerReceiver.setListener(listener);
        }
    }

    /**
     * 停止蓝牙设备扫描
     *
     * @param listener 停止操作结果回调，可为null
     */
    public void stopBleDeviceDiscovery(QNResultCallback listener) {
        // This method does not check sdkInitialized and may be called at any time, even before
        // init.
        QNLogUtils.logAndWrite(TAG, "进入stopBleDeviceDiscovery");
        
        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // Enhanced advertising is stopped whenever the config enables it, including on the early
        // return below.
        if (bleConfig != null && bleConfig.isEnhanceBleBroadcast()) {
            stopEnhancedBroadcast();
        }
        
        // 当前为广播秤时只回调停止扫描
        if (currentDevice != null && discoveryListener != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121
                || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
            // For these four device types the scan is not stopped; the discovery listener only
            // gets onStopScan. The callback receives OK.
            discoveryListener.onStopScan();
            if (listener != null) {
                // lastStatus is set to OK inside the argument expression, so the stored status and
                // the reported one are always the same.
                listener.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
            }
            QNLogUtils.logAndWrite(TAG, "是广播秤 return");
            return;
        }
        
        // Without a receiver there is no scan to stop from here. The callback still gets OK.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        // The callback is optional for this method. Null only adds a log line.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            listener.onResult((lastStatus = CheckStatus.OK).getCode(), lastStatus.getMsg());
        }
    }

    // ==================== 设备连接与断开核心方法 ====================
    
    /**
     * 连接指定的蓝牙设备，根据设备类型开启相应的连接服务
     *
     * @param device 蓝牙设备信息对象
     * @param user 用户信息对象，可为null（会使用默认用户）
     * @param listener 连接结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback listener) {
        // The checks run in order, and the first failure is the only result reported.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        
        // 构建默认用户信息（如果用户为空）
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            // The default user is built with a fixed id, height 170, male, a birthday 30 years
            // before now, mode 0, no shape or goal, and zero clothes weight, index and secret.
            user = new QNUser();
            Calendar birthCalendar = Calendar.getInstance();
            birthCalendar.add(Calendar.YEAR, -30); // 默认30岁
            user = user.build("123456789", 170, "male", birthCalendar.getTime(), 0,
                    UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + user);
        }
        
        // 验证必要的监听器是否已设置
        if (scaleDataReceiver == null) {
            // setDataListener must be called before connecting, since it creates both the data
            // receiver and the event receiver.
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!checkBleEnvironment(listener)) {
            return;
        }

        // 构建内部BleUser对象
        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        // toBleUser returns null for a gender it cannot map, which is reported as
        // ERROR_USER_GENDER.
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 保存连接的设备和用户信息
        currentDevice = device;
        // currentDevice and currentUser already hold the new values from here on, even if the
        // algorithm check or the 140 sub-type check below returns an error.
        currentUser = user;
        
        // 将设备和用户信息传递给各个广播接收器
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        // 设置秤的单位和配置
        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // Without a config the unit is 0, which UnitHelper.toBleUnit converts to the scale's own
        // unit code.
        int unit = bleConfig == null ? 0 : bleConfig.getUnit();
        int bleUnit = UnitHelper.toBleUnit(unit);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);

        if (bleConfig != null) {
            // Height unit 0 becomes scale value 1 and 1 becomes 2. Any other value leaves the
            // height unit already held by the shared scale config.
            if (bleConfig.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == bleConfig.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        // The scale config is a shared singleton, so this unit setting also applies to later
        // connections until changed.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        
        // 根据用户体型和目标匹配算法
        int algorithm = AlgorithmSelector.select(user.getUserShape(), user.getUserGoal());

        // A result of -1 means select found no algorithm for this shape and goal pair, so nothing
        // is started.
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        
        // 算法优先级：设备强制算法1 > 用户自定义 > 模式匹配
        if (algorithm == 0 || algorithm == 10) {
            // For example, select returns 0, the device default is 3 and the user has a valid
            // selfhood of 5: 0 becomes 3, then 5. If the device default is 1, the result is 1
            // whatever the user set.
            algorithm = device.getDefaultAlgorithm(); // 使用设备默认算法
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood(); // 使用用户自定义算法
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        
        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConfig.fmf);
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithm);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        
        // 根据设备类型设置对应的秤类别
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            // This mapping survives only on the broadcast path and the disabled-scale path. The
            // 140, 160 and ordinary branches below overwrite the category with
            // getInnerScaleCategory. Type 120 that is not one-to-one gives 121 when weight-only,
            // else 120; any other one-to-one device gives 124; a WiFi device gives 130; anything
            // else gives 100.
            if (device.isWeightOnlyBroadcast()) {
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

        // 根据设备类型执行不同的连接逻辑
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            // 开启广播秤连接服务
            QNConfig qnConfig = ConfigManager.getInstance().getConfig();

            // checkGps是否跳过定位检查，默认false，即不跳过
            boolean checkGps = false;
            // Skipping location checks and enhanced advertising follow the config exactly as in
            // startBleDeviceDiscovery.
            if (qnConfig != null) {
                checkGps = qnConfig.isNotCheckGPS();

                if (qnConfig.isEnhanceBleBroadcast()) {
                    startEnhancedBroadcast(qnConfig);
                }
                // setDuration(0) changes the shared QNConfig held by ConfigManager, so later reads
                // of the config also see duration 0.
                qnConfig.setDuration(0);
            }

            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                checkGps = true;
            }

            // Every type 120 device and every one-to-one device goes to the broadcast service,
            // using the category chosen above.
            ScaleBroadcastService.start(appContext, bleScale, bleUser, checkGps);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            // 使用connectDeviceSetWiFi设置的WiFi信息
            QNWiFiConfig wiFiConfig;
            // The WiFi settings come from connectDeviceSetWiFi through connectionReceiver. The OTA
            // URL and encryption key come from a newly constructed QNUserScaleConfig, so they are
            // that class's default values.
            if (connectionReceiver != null && (wiFiConfig = connectionReceiver.getWiFiConfig()) != null) {
                QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                WSPWiFIInfo wiFiInfo = new WSPWiFIInfo();
                wiFiInfo.setWifiName(wiFiConfig.getSsid());
                wiFiInfo.setWifiPassword(wiFiConfig.getPwd());
                wiFiInfo.setServerUrl(wiFiConfig.getServeUrl());
                wiFiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                wiFiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                bleScale.setWspWiFIInfo(wiFiInfo);
            }
            // The 140 branch replaces the earlier category with the device's internal category,
            // which the services below depend on.
            bleScale.setScaleCategory(device.getInnerScaleCategory());
            bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // resolve combines the user's athlete type with the chosen algorithm. The
            // eight-electrode check below can still override the result with 7.
            bleUser.setAlgorithm(AlgorithmSelector.resolve(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            if (device.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            if (device.isVaScale()) {
                // VA协议体重秤
                bleScale.setSupportVisitorResistanceAdjust(true);
                // Body-age adjustment is a user setting, while support for it and for baby
                // carrying mode come from the device.
                bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
                bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                // 旧版WSP协议秤
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.canAdjustVisitorResistance());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                // 新版WSP协议秤
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.canAdjustVisitorResistance());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.logAndWrite(TAG, "connectDevice--连接不支持的设备!");
                // A 140 device that is none of VA, old WSP or new WSP is rejected here after
                // currentDevice was already set, and no service is started.
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        } else if (device.isDisabledScale()) {
            // 该类型秤的连接在此版本中已屏蔽
            try {
                // Only a log line is written for this type, and the method still falls through to
                // report OK.
                QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // 身高一体机
            bleScale.setScaleCategory(device.getInnerScaleCategory());
            // The height scale service receives the device's internal category, replacing the one
            // chosen above.
            HeightScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
        } else {
            // 普通体重秤连接
            bleScale.setScaleCategory(device.getInnerScaleCategory());
            // Inner category 127 forces algorithm 7 on both the scale and the user, whatever was
            // chosen above.
            if (device.getInnerScaleCategory() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // OK means a connection service was started. The real connect result arrives later through
        // connectionReceiver.
        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp双模秤，可同时进行用户注册/切换/访客测量、配网及OTA
     *
     * @param device 设备信息
     * @param wspConfig wsp连接配置
     * @param listener 连接结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig wspConfig, QNResultCallback listener) {
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (wspConfig == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (device.getDeviceType() != 140) {
            // Several rejections in this method report a local status and leave lastStatus
            // unchanged. That one covers any device type other than 140.
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        } else if (!wspConfig.isVisitor() && wspConfig.isChange() && wspConfig.isRegist()) {
            // Change and register may not both be set, unless the call is a visitor measurement,
            // in which case visitor mode wins further down.
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(status.getCode(), status.getMsg());
            return;
        } else if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = wspConfig.getOtaConfig();
        // An OTA config needs setQNBleOTAListener to have been called, because only otaReceiver
        // reports progress and results.
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(listener)) {
            return;
        }

        // 未设置用户时构建一个不同步用户信息的用户，仅用于配网
        QNUser curUser = wspConfig.getCurUser();
        BleUser bleUser;
        // With no user, a placeholder BleUser is made with index and key -1, today's birthday and
        // no sync, so the connection is used only for network setup. curUser is built from it so
        // the code below always has a user.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            curUser = new QNUser();
            curUser.initFromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser, device.isUserScale());
        }
        // Reached only when toBleUser rejected the caller's user, since the placeholder above is
        // never null.
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The user flags are inverted here: measuring fat turns off closing fat measurement, and
        // showing indicators turns off hiding them.
        bleUser.setCloseMeasureBodyFat(!curUser.isMeasureFat());
        bleUser.setHideIndicator(!curUser.isIndicateDis());
        bleUser.setHideWeight(wspConfig.isHideWeight());
        bleUser.setCloseHeartRate(wspConfig.isCloseHeartRate());
        bleUser.setBleTransfer(wspConfig.isBleTransfer());

        // bow秤需要同时设置经纬度
        if (device.hasBowFunction()) {
            // For a bow scale with both coordinates set, each must pass CoordinateCodec.isValid
            // and is then replaced by its formatted form. If either is missing, only a log line is
            // written and the raw values are still passed on.
            String longitude = wspConfig.getLongitude();
            String latitude = wspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateCodec.isValid(longitude) && CoordinateCodec.isValid(latitude)) {
                    wspConfig.setLongitude(CoordinateCodec.format(longitude));
                    wspConfig.setLatitude(CoordinateCodec.format(latitude));
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // As in connectDevice, the device and user are stored before the checks further down that
        // can still return an error.
        currentDevice = device;
        currentUser = curUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(curUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(curUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        // Unlike connectDevice, only the weight unit is copied into the shared scale config here;
        // the height unit is left as it is.
        int bleUnit = UnitHelper.toBleUnit(bleConfig == null ? 0 : bleConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // The same three-step choice as connectDevice: the select result, replaced by the device
        // default for 0 or 10, then by a valid selfhood, then forced to 1 when the device default
        // is 1.
        int algorithm = AlgorithmSelector.select(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (curUser.isSelfhoodValid()) {
            algorithm = curUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite(TAG, "selfhood:" + curUser.getSelfhood() + " fmf: " + SdkConfig.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.hasBowFunction());
        // A device advertising this exact Bluetooth name gets a flag on the scale object that the
        // WSP services read.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        // The coordinates passed on are the formatted values when the bow check above rewrote
        // them, or else the caller's values unchanged.
        bleScale.setLongitude(wspConfig.getLongitude());
        bleScale.setLatitude(wspConfig.getLatitude());
        bleScale.setReadSN(wspConfig.isReadSN());
        bleScale.setDelayScreenOff(wspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            // The OTA data and version are copied into the object the WSP services read, so an
            // update can run on this same connection.
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getInnerScaleCategory());
        // The resolved algorithm goes to the user object, while the scale object keeps the
        // unresolved one.
        bleUser.setAlgorithm(AlgorithmSelector.resolve(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // 需要删除的用户坑位
        if (!wspConfig.getDeleteUsers().isEmpty()) {
            // Each index becomes a VisitUser sent to the WspUserDeleteConfig singleton. When the
            // list is empty the singleton keeps whatever an earlier call stored.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : wspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        if (wspConfig.getCurUser() != null) {
            // Visitor mode is checked first and turns on sync. Register sets index -1 and needs a
            // secret from 1 to 9999, so 0 or 10000 gives ERROR_WSP_USER_SECRET. Otherwise the
            // index must be 1 to 8, so 9 gives ERROR_WSP_USER_INDEX, and change then turns on
            // sync.
            if (wspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (wspConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (wspConfig.getCurUser().getSecret() < 1 || wspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + wspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    listener.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (wspConfig.getCurUser().getIndex() < 1 || wspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + wspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    listener.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (wspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // 配网信息校验
        if (wspConfig.getWifiConfig() != null) {
            // WiFi checks in order: a non-empty SSID; a server URL or data URL; an OTA URL; an
            // encryption key of exactly 16 characters. A 15 or 17 character key is rejected.
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(wspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                // When only the data URL is given it is copied into the WiFi config's server URL,
                // changing the caller's config object.
                wspConfig.getWifiConfig().setServeUrl(wspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(wspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wspConfig.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (wspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            // wspWiFiInfo is replaced on each connection that carries WiFi settings and is kept
            // after the call.
            wspWiFiInfo = new WSPWiFIInfo();
            wspWiFiInfo.setEncryptionKey(wspConfig.getEncryption());
            wspWiFiInfo.setFotaUrl(wspConfig.getOtaUrl());
            wspWiFiInfo.setServerUrl(wspConfig.getWifiConfig().getServeUrl());
            wspWiFiInfo.setWifiPassword(wspConfig.getWifiConfig().getPwd());
            wspWiFiInfo.setWifiName(wspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wspConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wspWiFiInfo);
        } else {
            // Passing null clears any WiFi settings on the scale object, so no network setup is
            // attempted.
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }

        // Only the old or new WSP service is accepted here. A VA device reaching this point gets
        // ERROR_DEVICE_TYPE after all the state above has been set.
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.canAdjustVisitorResistance());
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.canAdjustVisitorResistance());
            ScaleNewWspService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--连接不支持的设备!");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤，可同时进行用户注册/切换/访客测量、配网及OTA
     *
     * @param device 设备信息
     * @param userScaleConfig 用户管理秤连接配置
     * @param listener 连接结果回调
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig userScaleConfig, QNResultCallback listener) {
        // Follows the same validation order as connectWspDevice. The differences are the user-list
        // handling, the error codes for index and secret, and a VA branch.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (userScaleConfig == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        } else if (!userScaleConfig.isVisitor() && userScaleConfig.isChange() && userScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(status.getCode(), status.getMsg());
            return;
        } else if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = userScaleConfig.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(listener)) {
            return;
        }

        // 未设置用户时构建一个不同步用户信息的用户，仅用于配网
        QNUser curUser = userScaleConfig.getCurUser();
        BleUser bleUser;
        QNUser user;
        // As in connectWspDevice, a placeholder user lets the method go on with network setup
        // only. Here the placeholder QNUser is kept in a separate variable.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            user = new QNUser();
            user.initFromBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser, device.isUserScale());
            user = curUser;
        }
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        currentDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }

        QNConfig bleConfig = ConfigManager.getInstance().getConfig();
        int bleUnit = UnitHelper.toBleUnit(bleConfig == null ? 0 : bleConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // The same algorithm choice as connectDevice, based on the placeholder or caller user
        // stored above.
        int algorithm = AlgorithmSelector.select(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite(TAG, "传入的用户信息 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConfig.fmf);

        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.hasBowFunction());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        bleScale.setDelayScreenOff(userScaleConfig.isDelayScreenOff());
        bleScale.setReadSN(userScaleConfig.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(device.getInnerScaleCategory());
        bleUser.setAlgorithm(AlgorithmSelector.resolve(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // 根据已注册用户列表计算需删除的坑位（坑位1~8）
        if (userScaleConfig.getUserlist() != null) {
            // Indices of users already registered in the app are collected so the remaining slots
            // can be cleared on the scale.
            List<Integer> registeredIndexes = new ArrayList<>();
            for (QNUser registeredUser : userScaleConfig.getUserlist()) {
                registeredIndexes.add(registeredUser.getIndex());
                QNLogUtils.logAndWrite(TAG, "当前已注册用户坑位" + registeredUser.getIndex());
            }
            List<Integer> freeIndexes = new ArrayList<>();
            // Slots 1 to 8 not in the registered list are marked for deletion. For example,
            // registered indices 1 and 3 give deletions 2, 4, 5, 6, 7 and 8.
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
                QNLogUtils.logAndWrite(TAG, "当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        if (!userScaleConfig.getDeleteUsers().isEmpty()) {
            // A non-empty explicit delete list replaces the one computed from the user list,
            // because both write the same singleton.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : userScaleConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        if (userScaleConfig.getCurUser() != null) {
            // The same mode rules as connectWspDevice, but failures report ERROR_USER_SECRET and
            // ERROR_USER_INDEX.
            if (userScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (userScaleConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (userScaleConfig.getCurUser().getSecret() < 1 || userScaleConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--传入的用户secret错误：" + userScaleConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    listener.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (userScaleConfig.getCurUser().getIndex() < 1 || userScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + userScaleConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    listener.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (userScaleConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // 配网信息校验
        if (userScaleConfig.getWifiConfig() != null) {
            // Unlike connectWspDevice there is no fallback from the data URL: an empty server URL
            // in the WiFi config is rejected.
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(userScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(userScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(userScaleConfig.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (userScaleConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
            wspWiFiInfo = new WSPWiFIInfo();
            wspWiFiInfo.setEncryptionKey(userScaleConfig.getEncryption());
            wspWiFiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
            wspWiFiInfo.setServerUrl(userScaleConfig.getWifiConfig().getServeUrl());
            wspWiFiInfo.setWifiPassword(userScaleConfig.getWifiConfig().getPwd());
            wspWiFiInfo.setWifiName(userScaleConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + userScaleConfig.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(wspWiFiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }

        // The resistance encryption flag is set on every path, VA and WSP alike.
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(userScaleConfig.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);
            // Any area other than Asia gets fat grade 2 and Asia gets 1, so the VA scale grades
            // fat by region.
            if (userScaleConfig.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            bleUser.setChangeScaleBodyAge(user.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // Non-VA devices get a WSP custom config carrying only the close-fat and long-term
            // flags. Baby carrying mode is not sent on this path.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(userScaleConfig.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(userScaleConfig.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);
            if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.canAdjustVisitorResistance());
                ScaleWspBleService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.canAdjustVisitorResistance());
                ScaleNewWspService.start(appContext, bleScale, bleUser);
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--连接不支持的设备!");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备连接
     *
     * @param device 要断开的设备
     * @param listener 断开结果回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback listener) {
        // Both overloads check the callback and init state, then share disconnectByMac.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        } else if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // Only the MAC is used. A device whose MAC is null is passed on, and disconnectByMac
        // compares against it.
        disconnectByMac(device.getMac(), listener);
    }

    /**
     * 根据MAC地址断开设备连接
     *
     * @param mac 要断开的设备MAC地址
     * @param listener 断开结果回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback listener) {
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        } else if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        }
        // An empty or null MAC is rejected before disconnectByMac, which compares it with equals.
        disconnectByMac(mac, listener);
    }

    /**
     * 设置连接状态监听
     *
     * @param listener 连接状态监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Requires init, because connectionReceiver is created by initSdk. A null listener is
        // ignored and does not clear an existing one.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        } else if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        } else if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            // The receiver also gets the current device, which may be null when nothing is
            // connected yet.
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置系统蓝牙状态监听
     *
     * @param listener 蓝牙状态监听器，传null注销系统蓝牙状态接收器
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported hardware and missing permission are reported to the listener at once as a
        // state. The listener is not attached in either case.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        } else if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        } else if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            // Passing null unregisters the system receiver entirely. Later non-null listeners are
            // dropped until the next initSdk creates the receiver again.
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver != null) {
            bluetoothStateReceiver.setListener(listener);
        }
    }

    /**
     * 设置测量数据监听
     *
     * @param listener 数据监听器，传null注销数据与秤事件接收器
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Does not require init. A null listener unregisters and drops both the data and event
        // receivers, after which the connect methods fail with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        } else if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            if (scaleDataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
                scaleDataReceiver = null;
            }
            if (scaleEventReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
        }
        // Both receivers start with the device and user current at this moment. The connect
        // methods later push newer values with setDevice and setUser.
        scaleDataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();
        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
        }
        scaleEventReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 设置厨房秤数据监听
     *
     * @param listener 厨房秤数据监听器，传null注销接收器
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        } else if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (kitchenDataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenDataReceiver);
                kitchenDataReceiver = null;
            }
            return;
        }
        // The old kitchen receiver is unregistered before the new one is registered, so only one
        // receiver gets kitchen data at a time.
        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenDataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenDataReceiver);
        }
        kitchenDataReceiver = new KitchenDataReceiver(listener);
        // Kitchen data, connection state and error actions are sent to this receiver, so it
        // handles connect events for kitchen scales as well.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenDataReceiver, filter);
    }

    /**
     * 设置OTA升级监听
     *
     * @param listener OTA监听器，传null注销接收器
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        } else if (listener == null) {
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
        // OTA start, upgrading, completed, failed and progress, plus the generic error action, are
        // the events this receiver turns into listener calls.
        otaReceiver = new OtaReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, filter);
    }

    /**
     * 获取缓存中的SDK配置，不存在时返回新的默认配置
     *
     * @return SDK配置
     */
    public QNConfig getConfig() {
        // When a config exists, the shared instance is returned, so changes to it affect the SDK.
        // A fresh default returned when none exists is not stored.
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        if (qnConfig == null) {
            qnConfig = new QNConfig();
        }
        return qnConfig;
    }

    /**
     * 转换体重数据单位(已弃用，建议使用convertWeight)
     *
     * @param weight 称重结果，单位"Kg"
     * @param unit   QNUnit中的单位
     * @return 格式化后的体重
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The unit is first converted from QNUnit to the BLE unit code, then formatted as text by
        // UnitConverter.
        int bleUnit = UnitHelper.toBleUnit(unit);
        return UnitConverter.formatWeight(weight, bleUnit);
    }

    /**
     * 转换体重数据单位(返回double类型数据)
     *
     * @param weight 称重结果，单位"Kg"
     * @param unit   QNUnit中的单位
     * @return 体重
     */
    public double convertWeight(double weight, int unit) {
        // The same unit conversion as the deprecated method, but the result is the numeric weight
        // rather than a formatted string.
        int bleUnit = UnitHelper.toBleUnit(unit);
        return UnitConverter.convertWeight(weight, bleUnit);
    }

    // ==================== 用户管理方法 ====================
    
    /**
     * 构建用户信息 - 基础版本
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param listener 结果回调
     * @return 构建的用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull QNResultCallback listener) {
        // Each shorter overload fills in mode 0, SHAPE_NONE, GOAL_NONE, clothes weight 0, index 0
        // and secret 0 for what it leaves out.
        return buildUser(userId, height, gender, birthday, 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0d, 0, 0, listener);
    }

    /**
     * 构建用户信息 - 带用户模式
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param mode 用户模式（0或1）
     * @param listener 结果回调
     * @return 构建的用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int mode,
                            @NonNull QNResultCallback listener) {
        return buildUser(userId, height, gender, birthday, mode,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0d, 0, 0, listener);
    }

    /**
     * 构建用户信息 - 带体型和目标
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param userShape 用户体型
     * @param userGoal 用户目标
     * @param listener 结果回调
     * @return 构建的用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback listener) {
        return buildUser(userId, height, gender, birthday, 0,
                userShape, userGoal, 0.0d, 0, 0, listener);
    }

    /**
     * 构建用户信息 - 带用户模式、体型和目标
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param mode 用户模式（0或1）
     * @param userShape 用户体型
     * @param userGoal 用户目标
     * @param listener 结果回调
     * @return 构建的用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int mode,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback listener) {
        return buildUser(userId, height, gender, birthday, mode, userShape, userGoal,
                0.0d, 0, 0, listener);
    }

    /**
     * 构建用户信息 - 带服装重量
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param mode 用户模式
     * @param userShape 用户体型
     * @param userGoal 用户目标
     * @param clothesWeight 服装重量
     * @param listener 结果回调
     * @return 构建的用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int mode,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight,
                            @NonNull QNResultCallback listener) {
        return buildUser(userId, height, gender, birthday, mode, userShape, userGoal, clothesWeight, 0, 0, listener);
    }

    /**
     * 构建用户信息 - 带用户索引和密钥
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param mode 用户模式
     * @param userShape 用户体型
     * @param userGoal 用户目标
     * @param clothesWeight 服装重量
     * @param index 用户索引
     * @param secret 用户密钥
     * @param listener 结果回调
     * @return 构建的用户对象
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int mode,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret,
                            @NonNull QNResultCallback listener) {
        // The indicator config is passed as null, which is what QNUser.build receives from every
        // overload except the full one.
        return buildUser(userId, height, gender, birthday, mode, userShape, userGoal,
                clothesWeight, index, secret, null, listener);
    }

    /**
     * 构建用户信息 - 完整版本
     *
     * @param userId 用户唯一标识
     * @param height 身高（cm）
     * @param gender 性别（male/female）
     * @param birthday 出生日期
     * @param mode 用户模式（0或1）
     * @param userShape 用户体型
     * @param userGoal 用户目标
     * @param clothesWeight 服装重量，不小于0
     * @param index 用户索引，不小于0
     * @param secret 用户密钥，不小于0
     * @param indicateConfig 指标配置
     * @param listener 结果回调
     * @return 构建的用户对象，参数异常时返回null
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int mode,
                            @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret,
                            QNIndicateConfig indicateConfig, @NonNull QNResultCallback listener) {
        // The checks run in the order written and the first failure alone is reported. A null
        // return always comes with an error callback, except when the callback itself is null.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        } else if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (userShape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (userGoal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            // Only the exact lowercase strings "male" and "female" are accepted, so "Male" is
            // rejected.
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (birthday == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (DateUtils.compareToToday(birthday) < 0) {
            // A negative result from compareToToday is rejected as a bad birthday.
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (mode != 0 && mode != 1) {
            // Mode must be 0 or 1; any other value is reported as an athlete type error.
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (AlgorithmSelector.select(userShape, userGoal) == -1) {
            // The same select check that the connect methods run, done here so a user who could
            // never connect is refused when built.
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode()
                    + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (clothesWeight < 0.0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser qnUser = new QNUser();
        qnUser = qnUser.build(userId, height, gender, birthday, mode, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);

        // Success is reported to the callback but not stored in lastStatus.
        CheckStatus status = CheckStatus.OK;
        listener.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }

    /**
     * 根据扫描到的广播数据构建设备对象
     *
     * @param device 蓝牙设备对象
     * @param rssi 信号强度
     * @param scanRecord 广播数据包
     * @param listener 结果回调
     * @return 构建的蓝牙设备对象
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback listener) {
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        } else if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        
        QNBleDevice qnBleDevice = new QNBleDevice();
        // buildFromScan returns null when the advertisement data cannot be turned into a device,
        // which is reported as an illegal argument.
        qnBleDevice = qnBleDevice.buildFromScan(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // On success the callback is not called at all, so callers must check the returned device
        // rather than wait for OK.
        return qnBleDevice;
    }

    /**
     * 构建Flutter设备对象
     *
     * @param modelId 设备型号标识
     * @param macAddress 设备MAC地址
     * @return 构建的设备对象
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String modelId, String macAddress) {
        // No init or argument checks are made. The device is built only from the model id and MAC.
        QNBleDevice device = new QNBleDevice();
        return device.buildWithModel(modelId, macAddress);
    }

    /**
     * 构建广播秤设备信息，只支持广播秤
     *
     * @param bluetoothDevice 蓝牙设备对象
     * @param rssi 信号强度
     * @param scanRecord 广播数据包
     * @param listener 结果回调
     * @return 构建的广播设备对象
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback listener) {
        // The callback is used without a null check, and this method requires init like
        // buildDevice.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        
        // 解析蓝牙扫描结果
        ScanRecord bleScanRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult bleResult = new ScanResult(bluetoothDevice, bleScanRecord, rssi);
        
        // The raw advertisement bytes are parsed into the scanner's ScanRecord and ScanResult
        // types so that ScaleBleUtils can classify them.
        int type = ScaleBleUtils.checkScaleType(bleResult);
        if (ScaleBleUtils.isQNScale(bleResult) && ScanResultChecker.isValid(bleResult)) {
            // Only types 120 and 121 build a broadcast device. Any other valid QN scale is refused
            // with ERROR_DEVICE_TYPE.
            if (type == 121 || type == 120) {
                QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                qnBleBroadcastDevice.buildData(appContext, bleResult);
                lastStatus = CheckStatus.OK;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return qnBleBroadcastDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 构建厨房秤设备信息
     *
     * @param bluetoothDevice 蓝牙设备对象
     * @param rssi 信号强度
     * @param scanRecord 广播数据包
     * @param listener 结果回调
     * @return 构建的厨房设备对象
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback listener) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        
        ScanRecord bleScanRecord = ScanRecord.parseFromBytes(scanRecord);
        ScanResult bleResult = new ScanResult(bluetoothDevice, bleScanRecord, rssi);
        
        int type = ScaleBleUtils.checkScaleType(bleResult);
        if (ScaleBleUtils.isQNScale(bleResult) && ScanResultChecker.isValid(bleResult)) {
            // Type 123 builds a broadcast kitchen device (second argument false) and type 101 a
            // connectable one (true).
            if (type == 123) {
                // 广播厨房秤
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(bleResult, false);
                lastStatus = CheckStatus.OK;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return qnBleKitchenDevice;
            } else if (type == 101) {
                // 蓝牙厨房秤
                QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                qnBleKitchenDevice.buildData(bleResult, true);
                lastStatus = CheckStatus.OK;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return qnBleKitchenDevice;
            } else {
                QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return null;
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册双模WiFi设备，已注册过的设备直接返回成功
     *
     * @param device 设备信息
     * @param listener 结果回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback listener) {
        // Type 140 is refused first, so these devices must use connectWspDevice or
        // connectUserScaleDevice instead.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A MAC already in registeredMacs is answered with OK at once, with no network
            // request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                AsyncTask registerTask = new RegisterDeviceTask(this, listener, registeredMacs);
                // The task gets the appId, MAC and model id in that order, together with the
                // callback and the shared registeredMacs list.
                registerTask.execute(new String[]{appId, device.getMac(), device.getModeId()});
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            return;
        }
        // Reached for any device that is not a type 100 WiFi device.
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        listener.onResult(status.getCode(), status.getMsg());
        QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
    }

    /**
     * 连接双模设备并配置WiFi信息
     *
     * @param device 设备信息
     * @param user 用户对象
     * @param wifiConfig WiFi配置信息
     * @param listener 连接结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback listener) {
        // For a type 140 device the call is refused when checkServerVail returns true.
        if (device.getDeviceType() == 140 && wifiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            listener.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() +
                    "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        } else if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        } else if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            // WiFi名称和密码合法性检查
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            listener.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        
        if (connectionReceiver == null) {
            // connectionReceiver exists only after initSdk has registered receivers, so its
            // absence is reported as not initialized.
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 保存WiFi配置到连接接收器
        connectionReceiver.setWiFiConfig(wifiConfig);
        // The WiFi config stays on connectionReceiver after this call. Nothing shown here clears
        // it, so a later connectDevice call can read it again.
        connectDevice(device, user, listener);
    }

    // ==================== 日志和配置管理 ====================
    
    /**
     * 设置SDK日志监听器
     *
     * @param listener 日志监听器
     */
    public void setLogListener(QNLogListener listener) {
        // A wrapper is installed even for a null listener, in which case external logs are simply
        // dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {

            @Override
            public int maxFileSave() {
                // maxFileSave returns 1 to the external log manager.
                return 1; // 最大文件保存数量
            }

            @Override
            public void onExternalLog(String log) {
                if (listener != null) {
                    listener.onLog(log);
                }
            }
        });
    }

    /**
     * 构建协议处理器，由调用方自行处理蓝牙通信
     *
     * @param device 蓝牙设备信息
     * @param user 用户对象
     * @param delegate 协议委托代理
     * @param callback 结果回调
     * @return 协议处理器实例
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        
        // Unlike the connect methods, no BLE environment check is made and no service is started.
        // The caller's delegate is expected to handle the Bluetooth transport.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        } else if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (scaleDataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        } else if (scaleEventReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // 保存设备和用户数据
        currentDevice = device;
        currentUser = user;
        // The receivers get the device and user, but connectionReceiver does not, so connection
        // events are not tied to this device.
        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }
        // 使用秤的单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = config == null ? 0 : config.getUnit();
        int bleUnit = UnitHelper.toBleUnit(unit);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);

        if (config != null) {
            // The same height-unit mapping as connectDevice: 0 becomes 1, 1 becomes 2, and other
            // values leave the current setting.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        // 先根据输入的体型和目标选择算法
        int algorithm = AlgorithmSelector.select(user.getUserShape(), user.getUserGoal());

        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // 未匹配到特定算法时使用设备默认算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        // selfhood是用户自定义的，优先级最高
        if (user.isSelfhoodValid()) {
            // Unlike connectDevice, there is no final override to 1 when the device default is 1,
            // so a valid selfhood always wins here.
            algorithm = user.getSelfhood();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        // The internal category is used directly, with no broadcast or one-to-one mapping.
        bleScale.setScaleCategory(device.getInnerScaleCategory());
        bleScale.setModelId(device.getModeId());

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        // OK is reported before the handler is built, so the callback gets OK even though the
        // handler is returned only after that.
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置通知信息
     *
     * @param title 通知标题
     * @param content 通知内容
     * @param listener 设置结果回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content, @NonNull QNResultCallback listener) {
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        // title and content are kept on this object. Nothing else in this class reads them.
        this.notificationTitle = title;
        this.notificationContent = content;
        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    // ==================== 体质计算和数据生成方法 ====================
    
    /**
     * 根据用户信息和体重进行体质推算，无需连接设备
     *
     * @param user 用户信息对象
     * @param areaType 地区类型
     * @param weightValue 体重值
     * @param measureTime 测量时间
     * @return 体质分析结果数据，当前配置不支持时返回null
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weightValue, Date measureTime) {
        // No init check is made. The only condition is that the saved configuration allows this
        // calculation.
        if (!SdkConfig.isPhysiqueSupported()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }
        
        // false is passed as the user-scale flag, since no device is involved.
        BleUser bleUser = user.toBleUser(user, false);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weightValue);
        bleScaleData.setMeasureTime(measureTime);
        
        // The flag is 1 by default and 8 only for the Asia area code. For example, the Asia code
        // gives 8 and any other code gives 1.
        int participatFlag = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            participatFlag = 8; // 亚洲标准
        }

        // The measurement is built from the user's height, computed age, gender and athlete type
        // plus the adjust-protein value, with no resistance, so only weight-based values can be
        // derived.
        bleScaleData.initWithSecAthlete(participatFlag, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(),
                bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    /**
     * 根据加密字符串校验测量数据并生成体脂数据，启用阻抗加密时不能使用
     *
     * @param user 用户对象
     * @param modeId 设备型号标识符
     * @param weight 体重数值
     * @param resistance50 50kHz阻抗值
     * @param resistance500 500kHz阻抗值
     * @param heartRate 心率值
     * @param hmac 加密的测量数据
     * @param date 测量日期
     * @return 生成的体脂数据对象，验证失败时返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weight, int resistance50,
                                         int resistance500, int heartRate, String hmac, Date date) {
        // This method and recalculateScaleData are exclusive: this one works only with resistance
        // encryption off, the other only with it on.
        if (SdkConfig.isResEncryptEnabled()) {
            QNLogUtils.logAndWrite(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }

        QNScaleStoreData storeData = new QNScaleStoreData();
        // unpack returning null means the hmac string could not be decoded, so no data is built.
        hmac = YLPacker.unpack(hmac);
        if (hmac == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }

        String hModeId = "";
        String hMac = "";
        int category = 0;
        int userScaleFlag = 0;
        try {
            double hWeight;
            Object hMeaureTime;
            int hResistance50;
            int hResistance500;
            int hHeartRate;
            // model_id, weight, measure_time, resistance_50 and resistance_500 are required and
            // throw when missing. heart_rate defaults to 0 and mac, category and user_scale_flag
            // are optional.
            JSONObject json = new JSONObject(hmac);
            hModeId = json.getString("model_id");
            hWeight = json.getDouble("weight");
            hMeaureTime = json.get("measure_time");
            hResistance50 = json.getInt("resistance_50");
            hResistance500 = json.getInt("resistance_500");
            hHeartRate = json.optInt("heart_rate");
            if (json.has("mac")) {
                hMac = json.getString("mac");
            }
            if (json.has("category")) {
                category = json.getInt("category");
            }
            if (json.has("user_scale_flag")) {
                userScaleFlag = json.getInt("user_scale_flag");
            }

            // 验证体重一致性
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }

            // 验证测量时间一致性
            String measreTime;
            // The format follows the JSON type. A string is compared with the date formatted as
            // yyyy-MM-dd HH:mm:ss in the default time zone; a number is compared with whole
            // seconds. For example, 1,700,000,000,123 ms becomes "1700000000".
            if (hMeaureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measreTime = simpleDateFormat.format(date);
            } else {
                measreTime = String.valueOf(date.getTime() / 1000L);
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(measreTime)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measreTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }

            // 验证设备型号一致性
            if (TextUtils.isEmpty(hModeId) || !hModeId.equals(modeId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModeId
                        + "modeId： " + modeId);
                return null;
            }

            // 验证心率一致性
            if (hHeartRate != heartRate) {
                // Heart rate must match exactly, including the default 0 when the hmac has no
                // heart_rate.
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }

            // 验证阻抗一致性
            if (Math.abs(resistance50 - hResistance50) > 0.5 || Math.abs(resistance500 - hResistance500) > 0.5) {
                // The resistances are ints, so a tolerance of 0.5 means any difference at all
                // fails.
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance50);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        // The device is rebuilt from the caller's model id and the MAC from the hmac, which is
        // empty when the hmac has none.
        QNBleDevice qnBleDevice = new QNBleDevice().buildWithModel(modeId, hMac);

        storeData.setUser(user);
        storeData.setWeight(weight);
        // 由传入的两个阻抗换算内部阻抗，四舍五入取整
        double halfResistance = resistance50 * 1.5;
        // BigDecimal is built from the string form so rounding applies to the decimal value. For
        // example, resistance50 501 and resistance500 450 give half 751.5, inner 50 of 598.5
        // rounded to 599, and inner 500 of 301.5 rounded to 302.
        storeData.setInnerResistance50(new BigDecimal(String.valueOf(resistance500 * 3 - halfResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setInnerResistance500(new BigDecimal(String.valueOf(halfResistance - resistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.applyCategory(category);
        storeData.setMeasureTime(date);
        storeData.applyUserScaleFlag(userScaleFlag);
        storeData.applyDevice(qnBleDevice);

        return storeData.generateScaleData();
    }

    /**
     * 获取当前系统蓝牙状态
     *
     * @return QNBLEState的序号
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // The result is an ordinal of QNBLEState, not the enum itself, so callers must map it back
        // in the same enum order.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        // Any exception from reading the adapter state gives Unknown rather than an error.
        try {
            if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            }
            return QNBLEState.PoweredOff.ordinal();
        } catch (Exception e) {
        }
        return QNBLEState.Unknown.ordinal();
    }

    // ==================== 静态内部类和辅助类 ====================
    
    /**
     * 单例持有类
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        /**
         * The holder keeps the one instance for the life of the process. Only the application
         * context is reachable from it.
         */
        private static QNBleApi instance;

        private static void create(Context context) {
            // The first call wins, and its context is the one used by QNBleApi.
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * 异步初始化任务，在后台线程中加载配置文件
     */
    private static class InitTask extends AsyncTaskBase {

        /**
         * The SDK instance is handed to AsyncTaskBase, which passes it back to each step as the
         * target argument.
         */
        public InitTask(QNBleApi sdk) {
            super(sdk);
        }

        protected void onPreExecute(QNBleApi sdk) {
        }

        /**
         * The file is loaded only when a path and a callback exist. Otherwise the problem is only
         * logged and the listener is never called.
         */
        protected Void doInBackground(QNBleApi sdk, String... params) {
            String firstDataFilePath = params[0];
            if (!TextUtils.isEmpty(firstDataFilePath) && sdk.initCallback != null) {
                // isFromCloud is false, so this is the local file path, which may go on to contact
                // the server in decodeFileData.
                sdk.loadFirstDataFile(params[0], false, sdk.initCallback);
                return null;
            }
            QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + firstDataFilePath);
            return null;
        }

        protected void onPostExecute(QNBleApi sdk, Void result) {
            // The callback is dropped after the background step, so a later InitTask cannot report
            // to an old listener.
            sdk.initCallback = null; // 清理回调引用
        }

        @Override
        protected void onPostExecute(Object target, Object result) {
            // These overrides cast the untyped arguments from AsyncTaskBase to the typed versions
            // above.
            onPostExecute((QNBleApi) target, (Void) result);
        }

        @Override
        protected Object doInBackground(Object target, Object[] params) {
            return doInBackground((QNBleApi) target, (String[]) params);
        }

        @Override
        protected void onPreExecute(Object target) {
            onPreExecute((QNBleApi) target);
        }
    }

    /**
     * 弱引用持有Context的Handler，避免内存泄漏
     */
    private static class WeakContextHandler extends Handler {
        private final WeakReference<Context> wApplicationContextReference;

        public WeakContextHandler(Context applicationContext) {
            // Only a weak reference to the context is kept, so the handler itself does not keep
            // the context alive.
            wApplicationContextReference = new WeakReference<>(applicationContext);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are otherwise ignored. Runnables posted with postDelayed run directly and
            // never pass through handleMessage.
            if (wApplicationContextReference.get() == null) {
                return;
            }
        }
    }


    // ==================== 阻抗加密相关方法 ====================
    
    /**
     * 重新计算体脂数据（启用阻抗加密时使用）
     *
     * @param user 用户对象
     * @param resistance50 50kHz阻抗值
     * @param resistance500 500kHz阻抗值
     * @param hmac 加密的测量数据
     * @param listener 结果回调
     * @return 重新计算的体脂数据，验证失败时返回null
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int resistance50, int resistance500, String hmac, QNResultCallback listener) {
        // Usable only when resistance encryption is on. Every failure here is reported to the
        // listener, unlike generateScaleData, which only logs.
        if (!SdkConfig.isResEncryptEnabled()) {
            QNLogUtils.logAndWrite(TAG, "未启用阻抗加密时不能使用此方法!");
            CheckStatus status = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            listener.onResult(status.getCode(), status.getMsg());
            return null;
        }

        QNScaleStoreData qnScaleData = new QNScaleStoreData();
        
        // unpack returns null for an hmac it cannot decode, which is reported as INVALIDATE_HMAC.
        String newHmac = YLPacker.unpack(hmac);
        if (newHmac == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            listener.onResult(status.getCode(), status.getMsg());
            return null;
        }

        String hModeId = "";
        String hMac = "";
        int category = 0;
        int userScaleFlag = 0;
        try {
            double hWeight;                  // 解析出的体重
            Object hMeaureTime;              // 解析出的测量时间
            int hResistance50;               // 解析出的50kHz阻抗
            int hResistance500;              // 解析出的500kHz阻抗
            int hHeartRate;                  // 解析出的心率
            Date measureTime;                // 处理后的测量时间
            
            // The same keys as generateScaleData are read, but this time the weight, time and
            // heart rate stored come from the hmac rather than from arguments.
            JSONObject json = new JSONObject(newHmac);
            hModeId = json.getString("model_id");
            hWeight = json.getDouble("weight");
            hMeaureTime = json.get("measure_time");
            hResistance50 = json.getInt("resistance_50");
            hResistance500 = json.getInt("resistance_500");
            hHeartRate = json.optInt("heart_rate");
            
            if (json.has("mac")) {
                hMac = json.getString("mac");
            }
            if (json.has("category")) {
                category = json.getInt("category");
            }
            if (json.has("user_scale_flag")) {
                userScaleFlag = json.getInt("user_scale_flag");
            }
            
            // 处理测量时间格式
            if (hMeaureTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A string time is parsed as yyyy-MM-dd HH:mm:ss in the default time zone. A
                // ParseException is caught below and reported as INVALIDATE_HMAC.
                measureTime = simpleDateFormat.parse((String) hMeaureTime);
            } else {
                // A numeric time is seconds and is turned into milliseconds. For example,
                // 1700000000 becomes a Date at 1,700,000,000,000 ms.
                measureTime = new Date(Long.valueOf(hMeaureTime.toString()) * 1000L);
            }
            
            // An empty model id is rejected, since the device below is built from it.
            if (TextUtils.isEmpty(hModeId)) {
                QNLogUtils.logAndWrite(TAG, "设备型号为空");
                CheckStatus status = CheckStatus.INVALIDATE_HMAC;
                listener.onResult(status.getCode(), status.getMsg());
                return null;
            }
            
            // 阻抗数据校验
            BleScaleData bleScaleData = new BleScaleData();
            // A calibration result of 0 for either resistance at the hmac weight is treated as a
            // failed check.
            if (bleScaleData.calcCalibrationPublicResistance(hWeight, (double) resistance50) == 0
                    || bleScaleData.calcCalibrationPublicResistance(hWeight, (double) resistance500) == 0) {
                QNLogUtils.logAndWrite(TAG, "校验失败");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                listener.onResult(status.getCode(), status.getMsg());
                return null;
            }
            
            // 解密后的阻抗值需与解析出的阻抗一致
            double r50 = bleScaleData.calcDecryptPublicResistance(hWeight, (double) resistance50);
            double r500 = bleScaleData.calcDecryptPublicResistance(hWeight, (double) resistance500);
            // The decrypted resistances must each be within 0.5 of the values in the hmac. For
            // example, 500.3 against 500 passes and 500.6 fails.
            if (Math.abs(r50 - hResistance50) > 0.5 || Math.abs(r500 - hResistance500) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                listener.onResult(status.getCode(), status.getMsg());
                return null;
            }
            
            QNBleDevice qnBleDevice = new QNBleDevice().buildWithModel(hModeId, hMac);
            
            qnScaleData.setUser(user);
            // The stored data takes the weight, resistances and heart rate from the hmac, so the
            // values passed in are used only for the checks above.
            qnScaleData.setWeight(hWeight);
            qnScaleData.setInnerResistance50(hResistance50);
            qnScaleData.setInnerResistance500(hResistance500);
            qnScaleData.setHeartRate(hHeartRate);
            qnScaleData.applyCategory(category);
            qnScaleData.setMeasureTime(measureTime);
            qnScaleData.applyUserScaleFlag(userScaleFlag);
            qnScaleData.applyDevice(qnBleDevice);
            
            CheckStatus status = CheckStatus.OK;
            // OK is reported before generateScaleData runs. An exception from that call still
            // reaches the catch and causes a second, failing callback.
            listener.onResult(status.getCode(), status.getMsg());
            return qnScaleData.generateScaleData();
            
        } catch (Exception e) {
            // Any exception, including bad JSON, a bad date and a non-numeric time, is reported as
            // INVALIDATE_HMAC.
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "解析hmac出错");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            listener.onResult(status.getCode(), status.getMsg());
            return null;
        }
    }

    /**
     * 连接蓝牙厨房秤设备
     *
     * @param bleKitchenDevice 蓝牙厨房秤设备对象
     * @param listener 连接结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice bleKitchenDevice, @NonNull QNResultCallback listener) {
        // setKitchenDataListener must come first, because kitchenDataReceiver delivers the data
        // and connection events for this device.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        } else if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        } else if (bleKitchenDevice == null || TextUtils.isEmpty(bleKitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (kitchenDataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!checkBleEnvironment(listener)) {
            return;
        }

        // kitchenDevice is what disconnectByMac checks first, so a later disconnect with this MAC
        // stops the kitchen connection.
        this.kitchenDevice = bleKitchenDevice;
        kitchenDataReceiver.setDevice(bleKitchenDevice);

        BleScale bleBleKitchenScale = new BleScale();
        bleBleKitchenScale.setMac(bleKitchenDevice.getMac());
        bleBleKitchenScale.setScaleCategory(101); // 蓝牙厨房秤类型
        
        // Only the MAC and category go to the kitchen manager. Kitchen settings come separately
        // from setBleKitchenDeviceConfig.
        ScaleFoodietManager.getInstance(appContext).startConnect(bleBleKitchenScale);
        
        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * 设置蓝牙厨房秤的配置参数
     *
     * @param config 蓝牙厨房秤配置对象
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // The config is stored in a shared manager and applies to kitchen connections made later.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * 恢复出厂设置，仅对wsp秤有效
     *
     * @param listener 操作结果回调
     */
    public void restoreFactorySettingsCallback(QNResultCallback listener) {
        // Only the old WSP service is asked to reset. A false result, including for other scale
        // types, is reported as ERROR_DEVICE_TYPE.
        boolean result = ScaleWspBleService.reset(appContext);
        if (result) {
            CheckStatus status = CheckStatus.OK;
            listener.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 切换用户管理秤的当前用户
     *
     * @param user 要切换到的用户
     * @param listener 结果回调
     */
    public void switchUserScaleUser(QNUser user, QNResultCallback listener){
        // A missing current device is reported as ERROR_DEVICE_TYPE. The user is not checked for
        // null before toBleUser is called on it.
        if (currentDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
            return;
        }

        BleUser bleUser = user.toBleUser(user, currentDevice.isUserScale());
        if (bleUser == null) {
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 先根据输入的体型和目标选择算法
        int algorithm = AlgorithmSelector.select(user.getUserShape(), user.getUserGoal());

        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        // 未匹配到特定算法时使用设备默认算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = currentDevice.getDefaultAlgorithm();
        }
        // selfhood是用户自定义的
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        if (currentDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite(TAG, "切换到用户 " + user);
        QNLogUtils.logAndWrite(TAG, "fmf: " + SdkConfig.fmf);
        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--秤类型:" + currentDevice.getDeviceType());

        // As on connect, the athlete type is folded into the algorithm, and eight-electrode
        // devices are then forced to 7.
        bleUser.setAlgorithm(AlgorithmSelector.resolve(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "switchUserScaleUser--使用算法:" + algorithm +
                ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (currentDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }

        // The switch is sent only to the VA manager, and its Boolean result is unboxed for the
        // check.
        Boolean result = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);
        if (result) {
            CheckStatus status = CheckStatus.OK;
            listener.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 删除秤上的用户
     *
     * @param indexArr 要删除的用户坑位
     * @param listener 结果回调
     */
    public void deleteScaleUsers(List<Integer> indexArr, QNResultCallback listener) {
        Boolean result = false;

        if (currentDevice != null) {
            // The inner category picks the service: 128, 129 and 134 go to VA, 131 to old WSP and
            // 132 to new WSP. Any other category, or no current device, gives ERROR_DEVICE_TYPE.
            switch (currentDevice.getInnerScaleCategory()) {
                case 128:
                case 129:
                case 134: // va协议秤删除用户
                    result = ScaleVAManagerService.getInstance(appContext).deleteUser(indexArr);
                    break;
                case 131: // 旧版wsp蓝牙体脂秤删除用户
                    result = ScaleWspBleService.deleteUser(appContext, indexArr);
                    break;
                case 132: // 新版wsp蓝牙体脂秤删除用户
                    result = ScaleNewWspService.deleteUser(appContext, indexArr);
                    break;
                default:
                    break;
            }

        }
        if (result) {
            CheckStatus status = CheckStatus.OK;
            listener.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            listener.onResult(status.getCode(), status.getMsg());
        }

    }


    /**
     * 更新用户管理秤的体重辨识
     *
     * @param weight 辨识体重
     * @param listener 结果回调
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback listener) {
        // Both a current user and a current device must be set. Otherwise, or when the service
        // returns false, the result is ERROR_DEVICE_TYPE.
        if (currentUser != null && currentDevice != null) {
            Boolean result = false;
            if (currentDevice.isVaScale()) {
                result = ScaleVAManagerService.getInstance(appContext).identifyWeight(weight);
            } else if (currentDevice.isOldWspScale()) {
                result = ScaleWspBleService.identifyWeight(appContext, weight);
            } else if (currentDevice.isNewWspScale()) {
                result = ScaleNewWspService.identifyWeight(appContext, weight);
            }

            if (result) {
                CheckStatus status = CheckStatus.OK;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        listener.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置脂肪测量开关
     *
     * @param measureFatModelSwitch 脂肪测量开关
     * @param saveModelSwitch       存数开关
     */
    public void setFatMeasurementSwitch(boolean measureFatModelSwitch, boolean saveModelSwitch, QNResultCallback listener) {
        if (currentUser != null && currentDevice != null) {
            Boolean result = false;
            if (currentDevice.isVaScale()) {
                result = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(measureFatModelSwitch, saveModelSwitch);
            } else if (currentDevice.isOldWspScale()) {
                result = ScaleWspBleService.setFatMeasurementSwitch(appContext, measureFatModelSwitch, saveModelSwitch);
            } else if (!currentDevice.isNewWspScale() && currentDevice.isNormalPregnantScale()) {
                result = ScaleBleService.setMeasureFatMode(appContext, measureFatModelSwitch);
            }

            if (result) {
                CheckStatus status = CheckStatus.OK;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        listener.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 抱婴模式开关，仅va协议秤有效
     *
     * @param babyMeasureSwitch 开关
     */
    public void setBabyCarryingModelSwitch(boolean babyMeasureSwitch, QNResultCallback listener) {
        if (currentUser != null && currentDevice != null) {
            Boolean result = false;
            // Only a VA scale can change this mode. Any other device gives ERROR_DEVICE_TYPE.
            if (currentDevice.isVaScale()) {
                result = ScaleVAManagerService.getInstance(appContext).setBabyCarryingModelSwitch(babyMeasureSwitch);
            }
            if (result) {
                CheckStatus status = CheckStatus.OK;
                listener.onResult(status.getCode(), status.getMsg());
                return;
            }
        }
        CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
        listener.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 忽略广播
     *
     * @param ignoreAdvertise 是否忽略
     */
    public void setIgnoreAdvertise(boolean ignoreAdvertise) {
        // The flag is a static setting in BleUtils and applies to all later scans and connections.
        BleUtils.setIgnoreAdvertise(ignoreAdvertise);
    }

    /**
     * 返回已授权的设备型号列表，需完成sdk初始化后再调用
     *
     * @param listener 结果回调
     * @return 内部型号到型号的映射，另含update_time_stamp
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback listener) {
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "readAuthDeviceInfoList 还未初始化就调用了此方法");
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The map holds the saved timestamp under "update_time_stamp" and one entry per model,
        // keyed by internal model. A repeated internal model keeps the last model listed.
        Map<String, String> map = new HashMap<>();
        map.put("update_time_stamp", String.valueOf(SdkConfig.updateTimeStamp));
        for (int i = 0; i < SdkConfig.models.size(); i++) {
            FileData.ModelsBean models = (FileData.ModelsBean) SdkConfig.models.get(i);
            map.put(models.getInternalModel(), models.getModel());
        }

        CheckStatus status = CheckStatus.OK;
        listener.onResult(status.getCode(), status.getMsg());
        return map;
    }

    /**
     * 连接蓝牙围度尺设备
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice bleRulerDevice, @NonNull QNResultCallback listener) {
        // setBleRulerListener must be called first, since it creates the receiver that reports
        // ruler data and holds the device.
        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The receiver keeps the device so disconnectByMac can match the ruler by MAC later.
        rulerReceiver.setDevice(bleRulerDevice);

        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(bleRulerDevice.getMac());
        tapeUser.setInternalModel(bleRulerDevice.getModeId());
        tapeUser.setBluetoothName(bleRulerDevice.getBluetoothName());

        // No init or BLE environment check is made before starting the ruler service.
        TapeBleService.start(appContext, tapeUser);
        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开蓝牙围度尺
     *
     * @param bleRulerDevice 围度尺设备
     * @param listener 结果回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice bleRulerDevice, @NonNull QNResultCallback listener) {
        // Goes through disconnectDevice(String), so init is required, and disconnectByMac finds
        // the ruler by matching its MAC against the receiver's device.
        disconnectDevice(bleRulerDevice.getMac(), listener);
    }
}
