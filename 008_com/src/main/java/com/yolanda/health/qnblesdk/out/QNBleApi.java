/*
 * Gates Bluetooth scale work behind an SDK licence check, then drives scanning and connecting
 * through Android services and in-process broadcasts, all from one shared instance. initSdk reads
 * an encrypted configuration file on an AsyncTask, decrypts and parses it, and compares its app id
 * and package list with the host app. It may fetch a fresh copy from a server at most once an
 * hour, and finishCheck then sets hasInitSuc. Starting a scan, connecting and disconnecting refuse
 * to run until hasInitSuc is true, and report outcomes through a QNResultCallback carrying the
 * shared checkStatus. Listeners must be set before scanning or connecting, because the receivers
 * they create carry the scan and data paths.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.c.a;
import com.yolanda.health.qnblesdk.c.b;
import com.yolanda.health.qnblesdk.c.c;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.d.d;
import com.yolanda.health.qnblesdk.d.e;
import com.yolanda.health.qnblesdk.d.f;
import com.yolanda.health.qnblesdk.d.g;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * desc    : 管理整个BLE相关的工具类,本类中所有的对象,全局就仅有一个对象,请保证使用这个class的对象时,尽力使用同一个
 */
public class QNBleApi implements QNUnit {


    private static final String TAG = "QNBleApi";
    /**
     * Passed to both BleScanService.startScan and BleScanService.stopScan, so that a stop refers
     * to the same scan registration that a start made.
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Only the application context is kept, so the long-lived instance holds no Activity.
     */
    private Context mContext;
    private g mQNSpUtils;
    private QNHandler mQNHandler;
    private String mAppId;//sdk授权的appId
    /**
     * The result that every public method reports, and that most of them overwrite. It starts as
     * ERROR_NOT_INIT_SDK, so any gated call made before initSdk succeeds is answered with that
     * code.
     */
    private CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;//是否校验通过的结果
    /**
     * Becomes true only inside finishCheck after offlineCheck returns OK. It is set before the BLE
     * support test, so it stays true even when that test then reports ERROR_BLUETOOTH_UNSUPPORTED.
     */
    private boolean hasInitSuc;
    private boolean isScanning;//是否在扫描机状态
    private QNUser mCurUser;
    /**
     * Set by connectDevice and cleared by disconnectDev, or by connectDevice when the event
     * receiver is neither connecting nor connected. Listeners created afterwards receive this
     * value when they are built.
     */
    private QNBleDevice mCurDevice;//当前请求连接的蓝牙设备

    /**
     * 连续两次请求服务器数据的时间差 一个小时
     */
    private static final long ONE_HOUR_MILLS = 1000 * 60 * 60;


    /**
     * Posted with the configured scan duration so the scan ends by itself. startBleDeviceDiscovery
     * and stopScan remove it, so at most one timed stop is pending.
     */
    private Runnable stopAction = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    /**
     * 蓝牙扫描监听
     */
    private QNBleDeviceDiscoveryListener mScanStatusListener;
    /**
     * Built by setBleDeviceDiscoveryListener and handed to BleScanService on start and stop. While
     * it is null, startBleDeviceDiscovery refuses with ERROR_MISS_DISCOVERY_LISTENER.
     */
    private c mDeviceReceiver;//用于扫描设备的广播
    /**
     * Registered for connection broadcasts. connectDevice reads its a() state, where 2 means
     * connecting and 1 means connected.
     */
    private a mBleEventReceiver;
    /**
     * Registered for weight and stored-data broadcasts. connectDevice refuses with
     * ERROR_MISS_DATA_LISTENER while it is null.
     */
    private b mDataEventReceiver;
    /**
     * Filled from the comma-separated package string of the parsed file. offlineCheck treats an
     * empty list as accepting any package.
     */
    private List<String> acceptPackageNameList = new ArrayList<>();//授权成功的包名列表

    /**
     * Private, so instances come only from the holder. The constructor builds the handler and the
     * g helper from the application context and registers a default QNConfig. Later reads through
     * b.a.a().b() still fall back to a new QNConfig when they return null.
     */
    private QNBleApi(Context context) {
        mContext = context.getApplicationContext();
        mQNHandler = new QNHandler(context.getApplicationContext());
        mQNSpUtils = g.a(context.getApplicationContext());
        com.yolanda.health.qnblesdk.b.a.a().a(new QNConfig());
    }


    /**
     * 获取该类实例对象的单例方法
     *
     * @param context 全局的上下文对象
     * @return 本类的实例对象
     */
    public static QNBleApi getInstance(Context context) {
        // The instance is created on the first call only. Contexts passed on later calls are
        // ignored.
        QNBleApiSingletonHolder.init(context.getApplicationContext());
        return QNBleApiSingletonHolder.instance;
    }


    /**
     * Both receivers are registered with LocalBroadcastManager, so they receive only intents
     * broadcast inside this process through that manager.
     */
    private void registerBleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");//蓝牙开关状态
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");//连接状态变化
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");//蓝牙错误
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");//蓝牙服务发现
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");//数据发送器准备完成
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleEventReceiver, intentFilter);
    }

    private void registerDataReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT");//体重实时测量
        intentFilter.addAction("com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA");//实时测量数据
        intentFilter.addAction("com.dravanex.ble.BROADCAST_GET_STORE_DATA");//体重保存数据
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDataEventReceiver, intentFilter);
    }

    /**
     * 初始化对象,缺省该方法,其他方法将无法使用
     *
     * @param appId
     */
    public void initSdk(@NonNull String appId, @NonNull final String firstDataFile, @NonNull QNResultCallback callback) {
        // A null callback leaves no way to report, so the call only logs and returns. Each later
        // rejection sets checkStatus before calling back, so later gated calls report the same
        // code.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (firstDataFile == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Stored before the background work starts, because decodeFileData and offlineCheck
        // compare the parsed file against it.
        mAppId = appId;
        // 解析文件需要在子线程中执行
        try {
            // Reading the file, and any server request in onlineCheck, runs inside doInBackground.
            // As a result, every result from this path reaches the callback on the background
            // thread, not the caller's.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    loadDataAndCheck(firstDataFile, false, callback);
                    return null;
                }
            };
            // The catch covers only creating and starting the task. Exceptions thrown inside
            // doInBackground do not reach it.
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 根据文件路径读取文件数据,并校验
     *
     * @param filePath 文件路径
     * @param isLocal  是否读取本地文件
     */
    private void loadDataAndCheck(@NonNull String filePath, boolean isLocal, QNResultCallback callback) {
        // Three inputs are rejected with the same ERROR_FIRST_DATA_FILE_URI: a false result from
        // d.c.b, null content and empty content. isLocal is false for the caller's file and true
        // for the cached or downloaded copy.
        if (!com.yolanda.health.qnblesdk.d.c.b(this.mContext, filePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + filePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        String fileData = com.yolanda.health.qnblesdk.d.c.e(this.mContext, filePath);
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
        if (fileData == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (fileData.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Hands over the text read from the file, still encrypted; decodeFileData decrypts it.
        decodeFileData(fileData, isLocal, callback);
    }

    /**
     * 初始化对象,缺省该方法,其他方法将无法使用
     *
     * @param appId
     */
    public void initSdk(@NonNull String appId, @NonNull final URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        mAppId = appId;
        // 解析文件需要在子线程中执行
        try {
            // File(URI) throws IllegalArgumentException unless the URI is an absolute hierarchical
            // file: URI. Such a failure lands in the catch below as ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);

            final String firstDataFile = file.getAbsolutePath();
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    loadDataAndCheck(firstDataFile, false, callback);
                    return null;
                }
            };
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 解析配置文件的数据
     *
     * @param fileName 加密的配置文件数据
     * @param isLocal  是否读取本地文件
     */
    private void decodeFileData(String fileName, boolean isLocal, QNResultCallback callback) {


        // Despite its name, the parameter holds the encrypted file text, which is replaced by its
        // decrypted form before parsing. A null parse result ends initialisation with
        // ERROR_INIT_FILE.
        fileName = com.kitnew.ble.utils.EncryptUtils.decrypt(fileName);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + fileName);
        com.yolanda.health.qnblesdk.a.a info = d.a(fileName);
        if (info == null) {
            QNLogUtils.logAndWrite(TAG, "解析出来的数据异常：" + fileName);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "fileData：" + info);

        // Applies only to cached files. The check compares info.h() with d.b.i and info.a() with
        // d.b.b. If either check fails, the parsed data is dropped and finishCheck decides from
        // what d.b already holds.
        if (isLocal && (com.yolanda.health.qnblesdk.d.b.i > info.h() || !com.yolanda.health.qnblesdk.d.b.b.equals(info.a()))) {
            // 本地文件不可信任
            finishCheck(callback);
            return;
        }

        // The app id is matched ignoring case here. offlineCheck later uses an exact equals
        // against d.b.b.
        if (!mAppId.equalsIgnoreCase(info.a())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // This test looks for the package name as a substring of the whole list, while
        // offlineCheck needs an exact entry. For example, with the list
        // "com.example.app,com.other", the package "com.example" passes here but not there. A
        // blank list skips the test.
        if (!TextUtils.isEmpty(info.c()) && !info.c().contains(mContext.getPackageName())) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Runs only after the app id and package tests pass, so d.b never receives info that
        // failed them.
        com.yolanda.health.qnblesdk.d.b.a(info);

        //判断是否需要在线校验
        boolean needNetAfterDecode = info.b() == 0 && !isLocal;

        // Cleared first so that a second initSdk does not keep packages from an earlier file. The
        // split does not trim: "a, b" gives "a" and " b".
        acceptPackageNameList.clear();
        if (!TextUtils.isEmpty(info.c())) {
            acceptPackageNameList.addAll(Arrays.asList(info.c().split(",")));
        }
        // Only the caller's own file can lead to a server request. Cached files arrive with
        // isLocal true and always go to finishCheck. This ends the chain onlineCheck, then
        // loadDataAndCheck, then decodeFileData.
        if (needNetAfterDecode) {
            onlineCheck(mAppId, callback);
        } else {
            finishCheck(callback);
        }
    }


    /**
     * offlineCheck sets checkStatus first. On OK, finishCheck marks init done, requires BLE
     * support and starts BleScanService. A failure to start the service is only logged, and OK is
     * still reported. Any other status clears hasInitSuc and is reported as is.
     */
    private void finishCheck(QNResultCallback callback) {
        //离线检验
        offlineCheck(mAppId);
        if (checkStatus.equals(CheckStatus.OK)) {
            hasInitSuc = true;
            if (!BleUtils.isSupportBLE(mContext)) {
                checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                QNLogUtils.error(TAG, "finishCheck--不支持蓝牙BLE");
                return;
            }
            boolean success = false;
            try {
                // Scan service is started with a default ScanConfig.
                success = BleScanService.startService(mContext, ScanConfig.builder().build());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "启动扫描服务失败：" + e.getLocalizedMessage());
            }
            if (!success) {
                QNLogUtils.logAndWrite(TAG, "初始化之后,启动扫描服务失败");
            }
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        } else {
            hasInitSuc = false;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }
    }

    /**
     * 更新配置文件或者判断网络配置文件是否可用
     *
     * @param appId
     */
    private void onlineCheck(String appId, QNResultCallback callback) {
        //获取sp中的上一次在线请求的时间
        long updateMills = System.currentTimeMillis();
        // A missing entry reads as 0, so the first call always passes the interval. For example,
        // 30 minutes after the last request, 1,800,000 is less than 3,600,000, so the cached file
        // is used and no request is sent.
        long lastUpdateTime = mQNSpUtils.a(appId, 0);
        //1.判断是否到达请求的时间间隔
        if (updateMills - lastUpdateTime < ONE_HOUR_MILLS) {
            //小于一个小时的间隔,从内置或者本地缓存文件中获取配置文件进行校验
            loadDataAndCheck(com.yolanda.health.qnblesdk.d.c.b(mContext), true, callback);
            return;
        }

        //2.请求服务器获取配置文件
        try {
            // The response is decrypted only to read "code". The encrypted text is what gets
            // written to disk, because loadDataAndCheck passes it through decodeFileData, which
            // decrypts again.
            String result = e.a(appId);
            String resultData = com.kitnew.ble.utils.EncryptUtils.decrypt(result);
            QNLogUtils.companyLog(TAG, "请求结果:", resultData);
            JSONObject jsonObject = new JSONObject(resultData);
            String code = jsonObject.getString("code");
            // "50000" ends the check with an invalid app id and no cache fallback. "20001" is
            // thrown so that it falls into the catch and uses the cache instead.
            if (code.equalsIgnoreCase("50000")) {//非法的数据请求
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (code.equalsIgnoreCase("20001")) {//请求过于频繁
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The time is stored once the code checks pass and before the write. A failed write
            // therefore still counts toward the one-hour wait.
            mQNSpUtils.b(appId, System.currentTimeMillis());
            // 将data数据写到本地文件中
            boolean successWriteFile = com.yolanda.health.qnblesdk.d.c.a(this.mContext, result);
            if (!successWriteFile) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            loadDataAndCheck(com.yolanda.health.qnblesdk.d.c.b(mContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            //获取缓存配置文件进行校验。
            if (com.yolanda.health.qnblesdk.d.c.a(mContext)) {
                loadDataAndCheck(com.yolanda.health.qnblesdk.d.c.b(mContext), true, callback);
            } else {
                //缓存配置不存在
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                finishCheck(callback);
            }
        }
    }

    /**
     * 离线校验
     *
     * @param appId
     */
    private void offlineCheck(String appId) {
        // Rules apply in order: the app id must equal d.b.b exactly, then an empty package list
        // gives OK, then the host package must equal one entry. Example: with entries "a" and "b"
        // and package "b", the result is OK; with package "c", it is ERROR_PACKAGE_NAME.
        hasInitSuc = false;
        String bnTrialTemp = com.yolanda.health.qnblesdk.d.b.b;
        if (appId == null || !appId.equals(bnTrialTemp)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (acceptPackageNameList.isEmpty()) {
            checkStatus = CheckStatus.OK;
            return;
        }
        String appPackageName = mContext.getPackageName();
        for (String accept : acceptPackageNameList) {
            if (accept.equals(appPackageName)) {
                checkStatus = CheckStatus.OK;
                return;
            }
        }
        checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 开启蓝牙设备的扫描,扫描的过程中系统会自动的发送发现蓝牙设备状态的广播
     */
    public void startBleDeviceDiscovery(@NonNull final QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // Reports the stored status unchanged, which is ERROR_NOT_INIT_SDK before any initSdk or
        // the last failure code.
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Both the listener and the receiver built from it must exist. Passing null to
        // setBleDeviceDiscoveryListener drops only the receiver, which is enough to fail here.
        if (mScanStatusListener == null || mDeviceReceiver == null) {
            checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        // Falls back to a default QNConfig when none is returned.
        QNConfig config = com.yolanda.health.qnblesdk.b.a.a().b();
        if (config == null) {
            config = new QNConfig();
        }
        // A duration of 0 means no automatic stop. Any other value below 3000, negatives included,
        // becomes 3000. For example, 1000 becomes 3000 and 5000 stays 5000.
        int duration = config.getDuration();
        if (duration != 0 && duration < 3000) {
            duration = 3000;
        }
        // Clears an earlier pending stop, so a restarted scan gets a fresh timer.
        mQNHandler.removeCallbacks(stopAction);
        if (duration != 0) {
            mQNHandler.postDelayed(stopAction, duration);
        }
        // The service is started only if it is not already running. A failed start, or an
        // exception while starting, is reported as ERROR_START_SERVICE_BACKGROUND.
        boolean isServiceStart = ServiceUtils.isServiceRunning(mContext, BleScanService.class.getName());
        if (!isServiceStart) {
            try {
                isServiceStart = BleScanService.startService(mContext, ScanConfig.builder().build());
            } catch (Exception e) {
                e.printStackTrace();
                isServiceStart = false;
                QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--启动服务失败：" + e.getLocalizedMessage());
            }
        }
        if (!isServiceStart) {
            checkStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The scan and the OK result come 200 ms later on the handler's thread. The stop timer was
        // posted first, so with a duration of 3000 the scan runs for about 2800 ms.
        mQNHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, mDeviceReceiver, SCAN_ID);
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 检测蓝牙是否可用
     *
     * @param callback
     * @return
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        //2.检测是否支持蓝牙BLE
        if (!BleUtils.isSupportBLE(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "不支持蓝牙BLE");
            return false;
        }  //3.检测蓝牙开启状态
        else if (!BleUtils.isEnable(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有开启蓝牙");
            return false;
        } else {
            //4.检测位置权限,蓝牙扫描需要位置信息
            if (!BleUtils.hasLocationPermission(mContext)) {
                checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                QNLogUtils.error(TAG, "没有定位权限");
                return false;
            }
        }
        return true;
    }

    /**
     * 设置蓝牙扫描发现设备的监听适配器,入参为null时停止扫描
     *
     * @param deviceDiscoveryListener 设备发现监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener deviceDiscoveryListener) {
        // A null listener stops the scan with the current receiver before dropping it. The old
        // listener is kept, but discovery cannot start again until a new one is set.
        if (deviceDiscoveryListener == null) {
            stopScan();
            mDeviceReceiver = null;
            return;
        }
        mScanStatusListener = deviceDiscoveryListener;
        // The receiver takes the config read at this moment along with the listener.
        mDeviceReceiver = new c(mScanStatusListener, com.yolanda.health.qnblesdk.b.a.a().b());
    }

    /**
     * Works without init and does not change checkStatus. It reports whatever status was last
     * stored.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        stopScan();
        if (callback == null) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Stops the scan and cancels the timed stop, so a pending stopAction cannot fire later.
     */
    private void stopScan() {
        BleScanService.stopScan(mContext, mDeviceReceiver, SCAN_ID);
        mQNHandler.removeCallbacks(stopAction);
    }

    /**
     * 发起对蓝牙设备的链接，这个方法会将传递进来的user设置到设备中
     *
     * @param device
     */
    public void connectDevice(@NonNull QNBleDevice device, @NonNull QNUser qnUser, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        // Reports the stored status unchanged when init has not succeeded.
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // A non-empty MAC is required because it becomes the address extra for ScaleBleService.
        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (qnUser == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (mDataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The connection state is checked only when a connection listener is set. States other
        // than connecting (2) and connected (1) clear mCurDevice before the new device is taken.
        if (mBleEventReceiver != null) {
            int stated = mBleEventReceiver.a();
            if (stated == 2) {//正在连接
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else if (stated == 1) {//已连接
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTED");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else {
                mCurDevice = null;
            }
        }
        if (!checkBle(callback)) {
            return;
        }


        // A null BleUser is reported as a gender error, since QNUser could not build one from the
        // user data.
        BleUser bleUser = qnUser.getBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Both receivers learn the new device and user before the service starts, so broadcasts
        // from this connection are matched against them.
        mCurDevice = device;
        mCurUser = qnUser;
        if (mBleEventReceiver != null) {
            mBleEventReceiver.a(device);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.a(mCurDevice);
            mDataEventReceiver.a(mCurUser);
        }
        // The service receives the MAC, the converted user and the device's algorithm from
        // getMethod().
        Intent intent = new Intent(mContext, ScaleBleService.class);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", device.getMac());
        intent.putExtra("com.dravanex.ble.EXTRA_USER", bleUser);
        intent.putExtra("com.dravanex.ble.EXTRA_ALGORITHM", device.getMethod());

        QNConfig config = com.yolanda.health.qnblesdk.b.a.a().b();
        // The config's unit goes through b.b.a, or 0 is used when there is no config. The result
        // is set on the shared ScaleConfigManager before the service starts.
        int unit = com.yolanda.health.qnblesdk.b.b.a(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        boolean isStarted = false;
        try {
            // startService returns null when the service cannot be found. That case, and any
            // exception caught here, is reported as ERROR_START_SERVICE_BACKGROUND.
            isStarted = mContext.startService(intent) != null;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "connectDevice--启动服务失败：" + e.getLocalizedMessage());
        }
        if (!isStarted) {
            checkStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }


    /**
     * 请求断开连接
     *
     * @param device
     * @param callback
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The device's MAC goes to disconnectDev, which compares it with the current device.
        if (device == null) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备为Null");
            return;
        }
        disconnectDev(device.getMac(), callback);
    }


    /**
     * 断开设备连接
     *
     * @param mac
     */
    private void disconnectDev(String mac, QNResultCallback callback) {
        // With no current device, the call reports OK at once and stops no service.
        if (mCurDevice == null) {
            checkStatus = CheckStatus.OK;
            QNLogUtils.error(TAG, "还没有设置连接设备就调用断开连接");
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Only the device passed to connectDevice can be disconnected. Any other MAC is rejected
        // without stopping the service.
        if (!mac.equals(mCurDevice.getMac())) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备不是当前连接的设备");
            return;
        }
        // Stops ScaleBleService without extras. The running connection is identified by the
        // service itself, not by this intent.
        Intent intent = new Intent(mContext, ScaleBleService.class);
        mContext.stopService(intent);
        // mCurDevice is cleared, unless another device was set meanwhile, and OK reported 200 ms
        // after stopService, on the handler's thread.
        final QNBleDevice disconnectedDevice = mCurDevice;
        mQNHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurDevice == disconnectedDevice) {
                    mCurDevice = null;
                }
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 200);


    }


    /**
     * 请求断开连接
     *
     * @param macAddress
     * @param callback
     */
    public void disconnectDevice(@NonNull String macAddress, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // An empty or null MAC is rejected before disconnectDev compares it.
        if (TextUtils.isEmpty(macAddress)) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectDev(macAddress, callback);
    }

    /**
     * 设置蓝牙状态变更回调,当监听器为null时,会自动的清理蓝牙状态的广播
     *
     * @param connectionChangeListener
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // A null listener unregisters and drops the receiver. After that, connectDevice skips its
        // connecting and connected checks.
        if (connectionChangeListener == null) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            if (mBleEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
                mBleEventReceiver = null;
            }
            return;
        }
        if (mCurDevice == null) {
            QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了连接设备的状态监听");
        }
        // The old receiver is unregistered before the new one is registered, so only one
        // connection receiver is active at a time.
        if (mBleEventReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
        }
        // The receiver takes the current device, which may be null. connectDevice later passes the
        // real device through a(device).
        mBleEventReceiver = new a(connectionChangeListener, mCurDevice);
        registerBleReceiver();
    }

    /**
     * 设置蓝牙数据监听器,当监听器为null时,会自动的清理数据状态的广播
     *
     * @param dataListener
     */
    public void setDataListener(QNDataListener dataListener) {
        // A null listener unregisters and drops the data receiver. connectDevice then refuses with
        // ERROR_MISS_DATA_LISTENER.
        if (dataListener == null) {
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            if (mDataEventReceiver != null) {
                //2.取消注册广播
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
                mDataEventReceiver = null;
            }
            return;
        }
        if (mCurDevice == null) {
            QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了调用数据监听");
        }
        if (mDataEventReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
        }
        // Built with the current device and user. connectDevice updates both later through the
        // a(...) overloads.
        mDataEventReceiver = new b(mCurDevice, mCurUser, dataListener);
        registerDataReceiver();
    }

    /**
     * 获取当前使用的config,可以用来进行调试或者其他的一些初始化操作
     *
     * @return
     */
    public QNConfig getConfig() {

        // Never returns null; it falls back to a fresh QNConfig.
        QNConfig config = com.yolanda.health.qnblesdk.b.a.a().b();
        return config == null ? new QNConfig() : config;
    }

    /**
     * 对体重进行单位的转换
     *
     * @param data     体重的值
     * @param unitFrom 单位
     * @return 体重结果
     */
    public String convertWeightWithTargetUnit(double data, int unitFrom) {
        // Converts unitFrom through b.b.a, the same mapping connectDevice applies to the config
        // unit, before formatting with f.a.
        return f.a(data, com.yolanda.health.qnblesdk.b.b.a(unitFrom));
    }


    /**
     * 构造指定条件的用户对象
     *
     * @param userId
     * @param height
     * @param gender
     * @param birthDay
     * @return
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Checks run in order: userId non-null, height from 40 to 240 cm inclusive, then gender
        // exactly "male" or "female" in lower case. Each failure returns null after reporting its
        // own code.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (height < 40 || height > 240) {//height是厘米
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // The age from d.a.a(birthDay) decides the outcome: a negative age is rejected, under 3
        // uses the date from d.a.a(3), and over 80 uses d.a.a(80). For example, an age of 2 gives
        // the date from d.a.a(3), and 85 gives the date from d.a.a(80).
        int age = com.yolanda.health.qnblesdk.d.a.a(birthDay);
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + com.yolanda.health.qnblesdk.d.a.b(birthDay));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + com.yolanda.health.qnblesdk.d.a.b(birthDay));
            birthDay = com.yolanda.health.qnblesdk.d.a.a(3);
        }

        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + com.yolanda.health.qnblesdk.d.a.b(birthDay));
            birthDay = com.yolanda.health.qnblesdk.d.a.a(80);
        }
        return new QNUser().buildUser(userId, height, gender, birthDay);
    }


    /**
     * Holds the single instance. init creates it only when it is still null.
     */
    private static class QNBleApiSingletonHolder {
        private static QNBleApi instance;

        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Used only to post delayed Runnables: the stop timer, the delayed scan start and the delayed
     * disconnect result. handleMessage returns without acting on any message.
     */
    private static class QNHandler extends Handler {
        /**
         * Holds the context weakly, so the handler does not keep it alive.
         */
        private final WeakReference<Context> contextWeakReference;

        public QNHandler(Context context) {
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if (contextWeakReference == null || context == null) {
                return;
            }
        }
    }

}
