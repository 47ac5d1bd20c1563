package com.qn.device.out;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;
import java.util.Calendar;

import units.UnitConverter;
import util.AlgorithmCalculator;
import util.ScaleInfo;
import util.SdkLog;

/**
 * Entry point for scanning and connecting one scale at a time. The device, user and receivers set
 * here belong to this instance, but the init flag and the last status are static and shared by
 * every instance.
 */
public class QNBleApi implements QNUnit {

    static boolean sdkInitialized = false;

    /**
     * Every result callback reports this value. It starts as not initialised and keeps the outcome
     * of the most recent check until another check overwrites it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private final Context context;

    private final SdkHandler handler;

    private QNBleDevice device;

    private QNUser qnUser;

    private BleScale connectedScale;

    private BleUser bleUser;

    private BleReceivers.RulerReceiver rulerReceiver;

    /**
     * 蓝牙扫描广播接收器
     */
    private BleReceivers.DeviceDiscoveryReceiver dataStore;

    private BleReceivers.ConnectionReceiver connectionChangeHandler;

    private DataEventReceiver dataEventReceiver;

    private ScaleEventReceiver scaleEventReceiver;

    private QNBleDeviceDiscoveryListener discoveryListener;


    /**
     * A null listener stops the current scan and drops its receiver. A non-null listener replaces
     * the receiver with a new one bound to that listener.
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        if (listener == null) {
            if (dataStore != null) {
                dataStore.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataStore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dataStore = null;
            }
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // The old receiver is unregistered first so that two receivers never deliver the same
            // scan broadcasts. Failures while unregistering are only printed.
            if (dataStore != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(dataStore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            discoveryListener = listener;
            dataStore = new BleReceivers.DeviceDiscoveryReceiver(discoveryListener, handler, context);
            IntentFilter filter = new IntentFilter();

            // The receiver hears only these four local broadcast actions. The names must match the
            // ones the scan side sends.
            filter.addAction("action_device_appear");
            filter.addAction("action_start_scan");
            filter.addAction("action_stop_scan");
            filter.addAction("action_scan_fail");

            LocalBroadcastManager.getInstance(context).registerReceiver(dataStore, filter);
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }

    public void setBleRulerListener(QNBleRulerListener listener) {
        // A null listener detaches and unregisters the ruler receiver.
        if (listener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener((QNBleRulerListener) null);
                rulerReceiver.unregister(context);
                rulerReceiver = null;
            }
        } else {
            if (rulerReceiver == null) {
                rulerReceiver = new BleReceivers.RulerReceiver();
                rulerReceiver.setListener(listener);
                rulerReceiver.register(context);
            }
        }
    }

    /**
     * 关闭此次扫描功能
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        SdkLog.info("QNBleApi-qnsdkX-2.26.2", "进入stopBleDeviceDiscovery");
        /**If the config is enhanced ble broadcast  when stop scan so stopAdvertising*/
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        // Advertising stops here when enhanced broadcast is on, matching the advertising started
        // in connectDevice for broadcast scales.
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertising();
        }

        // For device types 124, 121, 120 and 123, the listener gets onStopScan and the method
        // returns before dataStore.stopScan() is reached.
        if (device != null && discoveryListener != null) {
            if (device.getDeviceType() == 124
                    || device.getDeviceType() == 121
                    || device.getDeviceType() == 120
                    || device.getDeviceType() == 123) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    // This reports the last stored status, not an outcome of this stop call.
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                SdkLog.info("QNBleApi-qnsdkX-2.26.2", "是广播秤 return");
                return;
            }
        }

        if (dataStore != null) {
            dataStore.stopScan();
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接设备
     *
     * @param device       设备信息非null
     * @param qnUser       用户信息,可以为null，为null的时候，会构建默认的用户测量数据
     * @param callback     非null
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        // A null callback is ignored without a status update, despite the annotation.
        if (callback == null) {
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--callback==null");
            return;
        }

        // The checks run in a fixed order: init, device and MAC, listeners, Bluetooth, then
        // gender. Each failure sets lastStatus before the callback, so the callback and lastStatus
        // always agree.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--" + lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The default user is male, 170 tall, and born exactly 30 years before the current time,
        // so measurements still have a user profile.
        if (qnUser == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--qnUser==null,构建默认user");

            QNUser user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);

            qnUser = user.buildUser("123456789",
                    170,
                    "male",
                    calendar.getTime(),
                    0,
                    UserShape.SHAPE_NONE,
                    UserGoal.GOAL_NONE,
                    0.0,
                    0,
                    0,
                    null);

            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "构建用户:" + qnUser);
        }

        // Both receivers are required. They are checked before Bluetooth state, so a missing
        // listener is reported even when Bluetooth is off.
        if (dataEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(callback)) {
            return;
        }

        BleUser user = qnUser.toBleUser(qnUser, device.isUserScale());
        // toBleUser gives null when the gender cannot be mapped.
        if (user == null) {
            SdkLog.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Device and user are stored before the shape and goal check. That check can still fail
        // and return after this point.
        this.device = device;
        this.qnUser = qnUser;
        if (connectionChangeHandler != null) {
            connectionChangeHandler.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        // 计算匹配的单位
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        // Without a config, unit 0 is what gets converted.
        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        if (config != null) {
            // Height unit 0 maps to scale value 1, and 1 maps to 2. Any other value leaves the
            // stored scale height unit unchanged.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();

        // Algorithm priority: the shape and goal result comes first, and 0 or 10 defer to the
        // device. A valid selfhood overrides that, and a device algorithm of 1 overrides
        // everything. Example: shape and goal give 10, the device has 3 and selfhood is invalid,
        // so the result is 3. If the device has 1, the result is 1 regardless.
        int alg = AlgorithmCalculator.fromShapeAndGoal(qnUser.getUserShape(), qnUser.getUserGoal());
        if (alg == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        if (alg == 0 || alg == 10) {
            alg = device.getAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            alg = qnUser.getSelfhood();
        }

        if (device.getAlgorithm() == 1) {
            alg = 1;
        }

        SdkLog.debug("QNBleApi-qnsdkX-2.26.2", "传入的用户信息 " + qnUser);
        SdkLog.debug("QNBleApi-qnsdkX-2.26.2", "fmf: "+ScaleInfo.fmf);
        SdkLog.debug("QNBleApi-qnsdkX-2.26.2", "connectDevice--使用算法:" + alg);
        scale.setAlgorithm(alg);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        SdkLog.debug("QNBleApi-qnsdkX-2.26.2", "connectDevice--秤类型:" + device.getDeviceType());
        SdkLog.debug("QNBleApi-qnsdkX-2.26.2", "connectDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        // This category only survives on the broadcast and deprecated paths. The 140, 160 and
        // default branches overwrite it with the decoder type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.useNewBroadcastCategory()) {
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

        // checkGps takes isNotCheckGPS from the config and is forced true in Android 12 mode.
        // Duration is reset to 0 on the shared config whether or not enhanced broadcast is on.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {

            boolean checkGps = false;

            QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
            if (qnConfig != null) {
                checkGps = qnConfig.isNotCheckGPS();

                if (qnConfig.isEnhanceBleBroadcast()) {
                    startAdvertise(qnConfig);
                }

                /**If isEnhanceBleBroadcast is true/false ,just set the duration as 0*/
                qnConfig.setDuration(0);
            }

            if (BleUtils.isRunOnAndroid12Mode(context)) {
                checkGps = true;
            }
            ScaleBroadcastService.start(context, scale, user, checkGps);
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {

            // This local holds the connection receiver, not the data receiver field of the same
            // name. Wi-Fi info is attached only when a Wi-Fi config was set on that receiver.
            BleReceivers.ConnectionReceiver dataEventReceiver = connectionChangeHandler;
            if (dataEventReceiver != null) {
                QNWiFiConfig wiFiConfig = dataEventReceiver.getWiFiConfig();
                if (wiFiConfig != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    // 新WiFi配网
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    wifiInfo.setWifiName(wiFiConfig.getSsid());
                    wifiInfo.setWifiPassword(wiFiConfig.getPwd());
                    wifiInfo.setServerUrl(wiFiConfig.getServeUrl());
                    // The OTA URL and encryption key come from a newly built QNUserScaleConfig,
                    // not from any config passed in by the caller.
                    wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    scale.setWspWiFIInfo(wifiInfo);
                }
            }

            scale.setScaleCategory(device.getDecoderDeviceType());
            scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());//设置新版是否需要读取版本信息
            // The algorithm is combined with the athlete type. Eight-electrode support then
            // overrides it with 7.
            user.setAlgorithm(AlgorithmCalculator.withAthleteType(user.getAthleteType(), alg));
            user.setNeedSyncUserInfo(true);
            user.setVisitorMode(true);
            scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            if (device.isSupportEightElectrodes()) {//新版八电级
                scale.setSupportWSPEight(true);
                user.setAlgorithm(7);
            }

            if (device.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                user.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                scale.setVaSupportBuzzer(device.isSupportBuzzer());

                ScaleVAManagerService.getInstance(context).startConnect(context, scale, user);

                // Only the VA path records the connected scale and user on this instance.
                connectedScale = scale;
                bleUser = user;

                SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(context, scale, user);

                SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(context, scale, user);

                SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--连接不支持的设备!");
                // The method returns without calling the callback, so the caller gets no status
                // and lastStatus keeps its earlier value.
                return;
            }
        } else if (device.isDeprecatedScale()) {
            // No service is started for this type, yet the method still falls through and reports
            // OK.
            try {
                SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                SdkLog.error("QNBleApi-qnsdkX-2.26.2", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // 秤类型
            scale.setScaleCategory(device.getDecoderDeviceType());
            HeightScaleBleService.start(context, scale, user);

            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启身高一体机连接服务");
        } else {
            scale.setScaleCategory(device.getDecoderDeviceType());
            // Decoder type 127 forces algorithm 7 on both the scale and the user, after the
            // general choice above.
            if (device.getDecoderDeviceType() == 127) {
                scale.setAlgorithm(7);
                user.setAlgorithm(7);
            }
            ScaleBleService.start(context, scale, user);
            SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // OK means a connection service was asked to start, not that the device is connected.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLog.info("QNBleApi-qnsdkX-2.26.2", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

}
