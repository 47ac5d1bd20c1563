/*
 * Acts as the SDK's public entry point: it turns raw Bluetooth scan data into broadcast or kitchen
 * scale objects, registers or configures Wi-Fi capable scales, builds a protocol handler for a
 * user and device, and estimates body composition from a weight alone. Several operations first
 * check the static initialized flag and then validate their inputs in a fixed order. The
 * callback-based operations report the outcome through a QNResultCallback, and usually also store
 * it in the static lastStatus, which every instance shares. buildProtocolHandler needs the data
 * and scale event receivers to be set beforehand, records the chosen device and user on them, and
 * writes unit settings into the shared scale configuration before it creates the handler. Macs
 * that are already registered are kept in a list that is handed to the registration task and
 * checked so that repeat requests are skipped.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import connect.DeviceEventListener;
import core.AlgorithmMatcher;
import core.PhysiqueSupport;
import core.ScanResultValidator;
import core.SdkLog;
import settings.ConfigHolder;
import settings.UnitConverter;

/**
 * Api
 * 
 */
public class QNBleApi implements QNUnit {

    /**
     * SDK上下文环境
     */
    private final Context mContext;

    /**
     * 数据回调实现
     */
    private DataEventReceiver dataEventReceiver;

    /**
     * 设备BLE回调实现
     */
    private DeviceEventListener mBleEventReceiver;

    /**
     * 秤事件回调实现
     */
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 上次调用注册结果状态，默认未初始化SDK
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * 需要往前台添加的通知消息
     */
    private String notificationTitle = "", notificationContent = "";
    /**
     * 初始化SDK成功状态标记
     */
    static boolean initialized = false;

    /**
     * 用户信息
     */
    private QNUser user;

    /**
     * 设备信息
     */
    private QNBleDevice device;

    /**
     * 三方App编号
     */
    private String appId;

    /**
     * 已经注册售后的mac
     */
    private final List<String> registeredMacs = new ArrayList<>();

    /**
     * 构建广播设备
     *
     * @param device
     *            蓝牙设备
     * @param rssi
     *            信号强度
     * @param scanRecord
     *            扫描记录
     * @param resultCallback
     *            构建广播设备结果回调
     * @return 广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
            @NonNull QNResultCallback resultCallback) {
        // An uninitialised SDK is reported as ERROR_NOT_INIT_SDK before any scan bytes are parsed,
        // and the caller gets null.
        if (!initialized) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The raw advertisement bytes are parsed and wrapped with the device and rssi into a
        // ScanResult, which every later check and the device builder read from; the fourth
        // constructor argument is passed as null.
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, scanRecord1, rssi, null);
        // The scale type is read before validation, but it is only used once the scan result has
        // passed both the QN scale check and the validator.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Either failing check yields ERROR_ILLEGAL_ARGUMENT, so the caller cannot tell a non-QN
        // device from a record the validator rejects.
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanResultValidator.isValid(scanResult)) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice bleBroadcastDevice = null;
        // Only scale types 121 and 120 are built here; for example, a scan reporting type 123
        // passes validation but falls through to ERROR_DEVICE_TYPE.
        if (scaleType == 121 || scaleType == 120) {
            bleBroadcastDevice = new QNBleBroadcastDevice();
            // buildData receives the SDK context along with the scan result, unlike the kitchen
            // builder, which takes no context.
            bleBroadcastDevice.buildData(mContext, scanResult);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return bleBroadcastDevice;
        }
        SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildBroadcastDevice--不是广播秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // bleBroadcastDevice is still null on this path, so the method returns null after
        // reporting the type error.
        return bleBroadcastDevice;
    }

    /**
     * 构建厨房秤
     *
     * @param device
     *            蓝牙设备
     * @param rssi
     *            信号强度
     * @param scanRecord
     *            扫描记录
     * @param resultCallback
     *            构建厨房秤结果回调
     * @return 厨房秤
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord,
            @NonNull QNResultCallback resultCallback) {
        // Unlike the broadcast builder, the callback fires here before the error is logged; the
        // result the caller sees is the same.
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, scanRecord1, rssi, null);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanResultValidator.isValid(scanResult)) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleKitchenDevice bleKitchenDevice = null;
        // Types 123 and 101 both produce a kitchen device and differ only in the boolean passed to
        // buildData: false for 123 and true for 101.
        if (scaleType == 123) {
            bleKitchenDevice = new QNBleKitchenDevice();
            bleKitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return bleKitchenDevice;
        }
        if (scaleType == 101) {
            bleKitchenDevice = new QNBleKitchenDevice();
            bleKitchenDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return bleKitchenDevice;
        }
        // Any other QN scale type, including 121 and 120, ends here with ERROR_DEVICE_TYPE and a
        // null result.
        SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildKitchenDevice--不是厨房秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * 单独触发双模秤注册
     *
     * @param bleDevice
     *            连接设备
     * @param resultCallback
     *            结果回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice bleDevice, @NonNull QNResultCallback resultCallback) {
        // Type 140 is rejected first, with ERROR_DEVICE_TYPE held in a local variable, so
        // lastStatus keeps whatever an earlier call stored.
        if (bleDevice.getDeviceType() == 140) {
            CheckStatus tempStatus = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(tempStatus.getCode(), tempStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + tempStatus.getMsg());
            return;
        }
        // Registration proceeds only for type 100 devices that report Wi-Fi support; any other
        // combination goes to the else branch below.
        if (bleDevice.getDeviceType() == 100 && bleDevice.isSupportWifi()) {
            // A mac already in registeredMacs is answered with OK at once and no new task is
            // started; the size check only skips the lookup when the list is empty.
            if (registeredMacs.size() > 0 && registeredMacs.contains(bleDevice.getMac())) {
                lastStatus = CheckStatus.OK;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                // The task receives this api, the caller's callback and the shared registeredMacs
                // list, and it is executed with the appId as it stands, the mac and the model id.
                ConnectWSPTask task = new ConnectWSPTask(this, resultCallback, registeredMacs);
                task.execute(appId, bleDevice.getMac(), bleDevice.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                SdkLog.error("QNBleApi-qnsdkX-2.24.0", "registerWiFiBleDevice--注册请求异常：" + e);
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus tempStatus = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(tempStatus.getCode(), tempStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "registerWiFiBleDevice--设备异常，非双模秤：" + tempStatus.getMsg());
        }

    }

    /**
     * 连接设备同时给wifi秤配网
     * 
     * @param device
     *            连接称
     * @param qnUser
     *            当前用户
     * @param qnWiFiConfig
     *            wifi配网信息
     * @param qnResultCallback
     *            配网后秤结果回调
     */
    public void connectDeviceSetWiFi(final QNBleDevice device, final QNUser qnUser, final QNWiFiConfig qnWiFiConfig, QNResultCallback qnResultCallback) {

        // A type 140 device is turned away with ERROR_WIFI_PARAMS when checkServerVail returns
        // true, before the Wi-Fi support check runs; the log line quotes the device type message
        // and the configured server url.
        if (device.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus tempStatus = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(tempStatus.getCode(), tempStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0",
                    "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }

        // Devices without Wi-Fi support get ERROR_DEVICE_TYPE; like the other rejections in this
        // method, this does not update lastStatus.
        if (!device.isSupportWifi()) {
            CheckStatus tempStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(tempStatus.getCode(), tempStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "connectDeviceSetWiFi--设备异常，非双模称：" + tempStatus.getMsg());
            return;
        }

        // Both password and SSID must pass their checks. The config is stored on the BLE event
        // receiver only if one exists, and then the normal connect path runs with the same user
        // and callback, so connectDevice reports the connection outcome.
        if (qnWiFiConfig.checkPWDVail() && qnWiFiConfig.checkSSIDVail()) {
            if (mBleEventReceiver != null) {
                mBleEventReceiver.setWiFiConfig(qnWiFiConfig);
            }
            connectDevice(device, qnUser, qnResultCallback);
        } else {
            CheckStatus tempStatus = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(tempStatus.getCode(), tempStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "connectDeviceSetWiFi--参数错误：" + tempStatus.getMsg());
        }
    }

    /**
     * 获取日志
     * 
     * @param logListener
     *            日志监听器
     */
    public void setLogListener(final QNLogListener logListener) {
        // The external log manager is always given a forwarding lambda; a null listener is
        // captured as is, and each log string is then dropped instead of delivered.
        QNExternalLogManager.getInstance().setQnExternalLogListener(s -> {
            if (logListener != null) {
                logListener.onLog(s);
            }
        });
    }

    /**
     * 获取用户数据处理句柄
     *
     * @param device
     *            数据来源设备
     * @param qnUser
     *            当前用户
     * @param bleProtocolDelegate
     *            返回数据代理
     * @param resultCallback
     *            获取句柄结果回调
     * @return 秤数据输出包装类
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser qnUser, QNBleProtocolDelegate bleProtocolDelegate,
            @NonNull QNResultCallback resultCallback) {
        SdkLog.debug("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler---------------");
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        // Checks run in a fixed order (device with a non-empty mac, user, delegate, data receiver,
        // scale receiver), so only the first failure is reported; for example, a null user with no
        // data receiver yields ERROR_ILLEGAL_ARGUMENT, not ERROR_MISS_DATA_LISTENER.
        if (device == null || TextUtils.isEmpty(device.getMac())) {

            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnUser == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bleProtocolDelegate == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null BleUser is reported as ERROR_USER_GENDER; the second argument passes whether the
        // device is a user scale.
        BleUser bleUser = qnUser.buildBleUser(qnUser, device.isUserScale());
        if (bleUser == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Device and user are recorded on this api and on both receivers after the input checks
        // but before algorithm matching, so a later ERROR_USER_SHAPE_GOAL_TYPE still leaves the
        // new device and user recorded.
        this.device = device;
        this.user = qnUser;
        if (this.dataEventReceiver != null) {
            this.dataEventReceiver.setDevice(device);
            this.dataEventReceiver.setUser(qnUser);
        }
        if (this.scaleEventReceiver != null) {
            this.scaleEventReceiver.setDevice(device);
            this.scaleEventReceiver.setUser(qnUser);
        }

        // With no stored QNConfig the unit code 0 is converted; the result is set on the shared
        // scale config, which is written back through setScaleConfig below.
        QNConfig qnConfig = ConfigHolder.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig mconfig = ScaleConfigManager.getInstance().getScaleConfig();
        mconfig.setScaleUnit(unit);
        if (qnConfig != null) {
            // Height unit 0 maps to 1 and 1 maps to 2; any other value, or a missing QNConfig,
            // leaves the config's existing height unit unchanged.
            if (qnConfig.getHeightUnit() == 0) {
                mconfig.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                mconfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(mconfig);
        BleScale bluetoothData = new BleScale();
        // A result of -1 means no algorithm fits the user's shape and goal, and the build aborts.
        // Otherwise 0 and 10 are replaced by the device default, and a valid selfhood overrides
        // everything: a matched 10 with device default 3 gives 3, but a valid selfhood of 5 gives
        // 5.
        int algNum = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algNum == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        } else {
            if (algNum == 0 || algNum == 10) {
                algNum = device.getDefaultAlgorithm();
            }
            if (qnUser.isSelfhoodValid()) {
                algNum = qnUser.getSelfhood();
            }
            bluetoothData.setAlgorithm(algNum);
        }

        // Mac, scale category and model id are copied from the device, so the handler's BleScale
        // describes the same device that is passed alongside it.
        bluetoothData.setMac(device.getMac());
        int type = device.getScaleCategory();
        bluetoothData.setScaleCategory(type);
        bluetoothData.setModelId(device.getModeId());
        // OK is reported just before the handler is constructed, so the callback fires before the
        // caller receives the returned object.
        lastStatus = CheckStatus.OK;
        resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bluetoothData, bleUser, device, bleProtocolDelegate, mContext);

    }

    /**
     * 设置主动上报时增加通知栏
     *
     * @param title
     *            通知标题
     * @param message
     *            通知内容
     * @param resultCallback
     *            设置结果回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String message, @NonNull QNResultCallback resultCallback) {
        // resultCallback is annotated NonNull, but a null value is still handled: it is only
        // logged, and nothing is stored.
        if (resultCallback == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "setNotificationInfo--callback==null");
        } else if (!initialized) {
            // Before initialisation, the caller gets whatever lastStatus currently holds, which is
            // ERROR_NOT_INIT_SDK unless another call has changed it, and the title and message are
            // not stored.
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "setNotificationInfo--" + lastStatus.getMsg());
        } else {
            notificationTitle = title;
            notificationContent = message;
            lastStatus = CheckStatus.OK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 体质推算
     *
     * @param qnUser
     *            用户体重的秤的用户
     * @param areaType
     *            地区类型
     * @param weight
     *            体重
     * @param date
     *            测量日期
     * @return 体脂推算后的scaleData
     */
    public QNScaleData physiqueCalculation(QNUser qnUser, int areaType, double weight, Date date) {
        // This method takes no callback; a disabled feature or an invalid gender is only logged,
        // and null is returned.
        boolean isAlgOk = PhysiqueSupport.isEnabled();
        if (!isAlgOk) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "当前配置不支持体质推算");
            return null;
        }
        // false is passed as the user scale flag, since no device is involved in this calculation.
        BleUser bleUser = qnUser.buildBleUser(qnUser, false);
        if (bleUser == null) {
            SdkLog.error("QNBleApi-qnsdkX-2.24.0", "physiqueCalculation--qnUser中的性别设置异常");
            return null;
        }
        final BleScaleData physiqueCalculation = new BleScaleData();
        physiqueCalculation.setWeight(weight);
        physiqueCalculation.setMeasureTime(date);
        // Impedance version 8 is used when areaType equals the Asia code, and 1 is used for every
        // other value, including unknown codes.
        int impendenceVersion = areaType == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1;
        // Height, age, gender and athlete type come from the built BleUser, weight and date come
        // from the arguments, and the protein adjustment comes from BleScaleData's static getter.
        physiqueCalculation.initWithSecAthlete(impendenceVersion, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(),
                bleUser.getAthleteType(), BleScaleData.getAdjustProtein());
        // The filled BleScaleData is converted into a fresh QNScaleData, which is what the caller
        // receives.
        return new QNScaleData().convertDataWithPhysiqueCalculation(physiqueCalculation);
    }

}
