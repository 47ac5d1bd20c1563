/*
 * Connects SDK callers to the Bluetooth scale services: it registers receivers that pass scan and
 * ruler events to caller listeners, stops scans, and checks a connect request before starting the
 * service that matches the device. connectDevice checks the callback, the static initialized flag,
 * the device MAC, the user, both data receivers, the Bluetooth state and the user's gender, in
 * that order, then builds a BleScale and BleUser and picks an algorithm and a scale category. Each
 * outcome is written to the static checkStatus, which is shared by all instances and is also what
 * stopBleDeviceDiscovery reports. dataEventReceiver and scaleEventReceiver must be non-null before
 * connectDevice, or it fails with a missing-listener status.
 */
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
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNResultCallback;
import java.util.Calendar;

import core.ConfigHolder;
import core.UnitConverter;
import receiver.DeviceEventListener;
import receiver.DiscoveryReceiver;
import receiver.RulerReceiver;
import util.AlgorithmMatcher;
import util.FileDataRegistry;
import util.QNLogger;

/**
 * 对外蓝牙接口
 */
public class QNBleApi implements QNUnit {

    /**
     * Static, so one flag covers every instance; connectDevice refuses to run while it is false.
     */
    static boolean initialized;

    /**
     * Static result of the most recent check by any instance; callbacks receive its code and
     * message, so it is replaced before each callback.
     */
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private final Context context;
    private final ContextHandler contextHandler;
    /**
     * 发现蓝牙设备扫描广播信息接收服务
     */
    private DiscoveryReceiver discoveryReceiver;
    /**
     * 卷尺蓝牙扫描广播信息接收服务
     */
    private RulerReceiver rulerReceiver;
    /**
     * 蓝牙连接设备事件接收服务
     */
    private DeviceEventListener bleEventReceiver;
    /**
     * 测量数据接收服
     */
    private DataEventReceiver dataEventReceiver;
    /**
     * 秤事件数据接收
     */
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 连接蓝牙设备监听
     */
    private QNBleDeviceDiscoveryListener deviceDiscoveryListener;
    /**
     * 蓝牙设备
     */
    private QNBleDevice device;
    /**
     * Set only on the VA scale path of connectDevice, together with backUpScale, so both keep
     * their earlier values after connects on other paths.
     */
    private BleUser currentUser;
    private BleScale backUpScale;
    /**
     * Assigned in connectDevice only after the user, receivers, Bluetooth and gender checks pass,
     * so a rejected request keeps the earlier user.
     */
    private QNUser qnUser;

    /**
     * 扫描设置
     *
     * @param cath 蓝牙设备扫描接口
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener cath) {
        // A null listener tears down scanning: the scan is stopped and the receiver unregistered
        // and dropped, but deviceDiscoveryListener keeps its last value.
        if (cath == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                // Unregistering is wrapped so that a failure here still lets the field be cleared
                // and the method log and return.
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // The old receiver is unregistered before a new one is registered; without this, both
        // would receive every scan broadcast.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.deviceDiscoveryListener = cath;
        // Each call builds a new receiver around the listener instead of reusing the old one.
        discoveryReceiver = new DiscoveryReceiver(cath, contextHandler, context);
        // These four actions are the only local broadcasts the receiver gets, covering a device
        // appearing and the scan starting, stopping or failing.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);
        QNLogger.info("QNBleApi-qnsdkX-2.24.0", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 卷尺扫描设置
     *
     * @param listener 监听回调
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        // With a null listener, the receiver's listener is cleared before it is unregistered, so
        // no callback can reach the old listener.
        if (listener == null) {
            if (rulerReceiver != null) {
                rulerReceiver.setListener((QNBleRulerListener) null);
                rulerReceiver.unregister(context);
                rulerReceiver = null;
            }
        } else {
            // The first non-null listener creates the receiver; a later one replaces its listener.
            if (rulerReceiver == null) {
                rulerReceiver = new RulerReceiver();
                rulerReceiver.setListener(listener);
                rulerReceiver.register(context);
            } else {
                rulerReceiver.setListener(listener);
            }
        }
    }

    /**
     * 停止扫描
     *
     * @param callback 结果回调
     */
    public void stopBleDeviceDiscovery(final QNResultCallback callback) {
        QNLogger.info("QNBleApi-qnsdkX-2.24.0", "进入stopBleDeviceDiscovery");
        // When enhanced broadcasting is on in the shared config, advertising is stopped first,
        // whichever path follows.
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopAdvertising();
        }

        // device is the one stored by the last successful validation in connectDevice, so this
        // branch cannot run before a connect. For device types 124, 121, 120 and 123, the listener
        // is told the scan stopped and discoveryReceiver.stopScan is never called.
        if (null != device && null != deviceDiscoveryListener && (device.getDeviceType() == 124 || device.getDeviceType() == 121 || device.getDeviceType() == 120 || device.getDeviceType() == 123)) {
            deviceDiscoveryListener.onStopScan();
            if (callback != null) {
                // The callback gets whatever checkStatus the last check left, not a fresh result;
                // for example, after a connect that ended in ERROR_DEVICE_TYPE, that status comes
                // back here.
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "是广播秤 return");
            return;
        }

        // With no registered receiver there is no scan to stop, but the callback below is still
        // answered.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "stopBleDeviceDiscovery" + "--停止蓝牙扫描");
        }
        if (null == callback) {
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "stopBleDeviceDiscovery" + "--callback==null");
        } else {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 建立蓝牙连接
     * 蓝牙连接结果不会立即返回，判断连接结果必须使用设置好的数据监听器中对应的连接状态回调方式进行判断
     *
     * @param device   需要连接的蓝牙设备实例，其中的蓝牙 Mac 地址是指定蓝牙连接的唯一识别码
     * @param qnUser   用户模型构造的实例
     * @param callback 结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        // A null callback ends the call silently, since there is nothing to report to; checkStatus
        // is left unchanged.
        if (callback == null) {
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--callback==null");
            return;
        }
        if (!initialized) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice还未初始化就调用了此方法");
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--" + checkStatus.getMsg());
            return;
        }
        // A device with a null or empty MAC is rejected before any state is changed.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // A missing user is replaced by a default: a fixed id, height 170, male, born 30 years
        // before now, no shape or goal, and the other numeric values zero.
        if (qnUser == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--qnUser==null,构建默认user");
            qnUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = qnUser.build("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "构建用户:" + qnUser);
        }

        // Both receivers must exist; with either one missing, measurements could not be delivered,
        // so the request fails with ERROR_MISS_DATA_LISTENER.
        if (dataEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--mScaleEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // If checkBle returns false the method returns at once, without calling the callback again
        // here.
        boolean isOpened = checkBle(callback);

        if (!isOpened) {
            return;
        }

        //前置监测
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        if (null == bleUser) {
            QNLogger.error("QNUser", "connectDevice" + "--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The device, user and receivers are updated here, before the algorithm match, so a later
        // failure in this method still leaves them pointing at the new device.
        this.device = device;
        this.qnUser = qnUser;
        if (null != bleEventReceiver) {
            bleEventReceiver.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        //判断单位
        QNConfig config = ConfigHolder.getInstance().getConfig();
        // Without a config the unit defaults to 0 before being converted to the scale's unit code.
        int unit = 0;
        if (config != null) {
            unit = config.getUnit();
        }
        unit = UnitConverter.toScaleUnit(unit);
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        if (config != null) {
            // Height unit 0 is written to the scale config as 1 and height unit 1 as 2; any other
            // value leaves the stored height unit unchanged.
            if (config.getHeightUnit() == 0) {
                bleScaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                bleScaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means the shape and goal pair has no algorithm, which ends the request with
        // ERROR_USER_SHAPE_GOAL_TYPE.
        if (algorithm == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--匹配算法失败:" + checkStatus.getMsg());
            return;
        }

        //当是体脂算法的时候，如果设备算法是0、10，选择设备算法
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getAlgorithmType();
        }

        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }

        //如果设备版本对应的算法，则使用对应算法
        if (device.getAlgorithmType() == 1)
            algorithm = 1;

        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "传入的用户信息 " + qnUser);
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "fmf: " + FileDataRegistry.fmf);
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--使用算法:" + algorithm);

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--秤类型:" + device.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--DecoderDeviceType:" + device.getDecoderType());

        // Default category: type 120 without one-to-one gives 121 for special scales and 120
        // otherwise, one-to-one gives 124, and any other device gives 130 with WiFi support or 100
        // without. The 140, 160 and final branches below overwrite it with the decoder type.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {//广播秤1:N
            if (device.isSpecialScale()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }
        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else {
            if (device.isSupportWifi()) {
                scale.setScaleCategory(130);
            } else {
                scale.setScaleCategory(100);
            }
        }

        // This branch sends both type 120 and any one-to-one device to the broadcast service,
        // whatever their other flags.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean notCheckGps = false;
            QNConfig config1 = ConfigHolder.getInstance().getConfig();
            if (config1 != null) {
                notCheckGps = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    sendEnhancedBroadcast(config1);
                }
                // The shared config's duration is set to 0 each time this path runs, after any
                // enhanced broadcast has been sent with the previous config.
                config1.setDuration(0);
            }

            // In Android 12 mode the GPS check is always skipped, whatever the config says.
            if (BleUtils.isRunOnAndroid12Mode(context)) {
                notCheckGps = true;
            }

            ScaleBroadcastService.start(context, scale, bleUser, notCheckGps);
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (bleEventReceiver != null) {
                // WiFi details are attached only when the event receiver exists and holds a WiFi
                // config; the OTA URL and encryption key come from a new QNUserScaleConfig.
                QNWiFiConfig wiFiConfig = bleEventReceiver.getWiFiConfig();
                if (wiFiConfig != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                    wifiInfo.setWifiName(wiFiConfig.getSsid());
                    wifiInfo.setWifiPassword(wiFiConfig.getPwd());
                    wifiInfo.setServerUrl(wiFiConfig.getServeUrl());
                    wifiInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wifiInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    scale.setWspWiFIInfo(wifiInfo);
                }
            }
            scale.setScaleCategory(device.getDecoderType());
            scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

            // The athlete matcher replaces the user's algorithm, and the eight-electrode case
            // below then forces 7.
            int athleteType = bleUser.getAthleteType();
            int matchAlgorithm = AlgorithmMatcher.matchAthleteAlgorithm(athleteType, algorithm);
            bleUser.setAlgorithm(matchAlgorithm);
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            scale.setUseResistanceEncrypt(device.isSupportEncryptRes());

            if (device.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }

            // Only the VA, old WSP and new WSP variants are accepted for type 140; any other
            // variant ends with ERROR_DEVICE_TYPE before OK is set.
            if (device.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                scale.setVaSupportBuzzer(device.isSupportBuzzer());
                ScaleVAManagerService.getInstance(context).startConnect(context, scale, bleUser);

                currentUser = bleUser;
                backUpScale = scale;

                QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启va蓝牙体脂秤连接服务");
            } else if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                ScaleWspBleService.start(context, scale, bleUser);
                QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportResistanceAdjust());
                ScaleNewWspService.start(context, scale, bleUser);
                QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--连接不支持的设备!");
                checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
        } else if (device.isBlockedScale()) {
            try {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--乐福秤连接服务不存在");
            }
            // Blocked scales are always rejected with ERROR_DEVICE_TYPE, and no service is
            // started.
            checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        } else if (device.getDeviceType() == 160) {
            scale.setScaleCategory(device.getDecoderType());
            HeightScaleBleService.start(context, scale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启身高一体机连接服务");
        } else {
            scale.setScaleCategory(device.getDecoderType());
            // A decoder type of 0x7F sets algorithm 7 on both the scale and the user, replacing
            // the algorithm chosen earlier.
            if (device.getDecoderType() == 0x7F) {
                scale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(context, scale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--开启蓝牙体脂秤连接服务");
        }

        // OK is set only once a service has been started; it does not mean the connection
        // succeeded, which arrives later through the listeners.
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectDevice" + "--蓝牙连接服务开启成功,开始连接");
    }
}
