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
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import internal.AlgorithmCalculator;
import internal.ScaleInfo;
import internal.ScanResultChecker;
import internal.SdkLog;
import units.UnitConverter;

/**
 * sdk对外的api
 */
public class QNBleApi implements QNUnit {

    // 已注册过的双模设备的mac
    private final List<String> pendingPackages = new ArrayList<>();
    // SDK是否已初始化
    static boolean initialized = false;
    /**
     * Shared by all instances. It starts as ERROR_NOT_INIT_SDK, so setNotificationInfo reports
     * that status when it is called before init and no other call has changed it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private String notificationTitle = "";
    private String appId;
    private String fileRemark = "";
    private QNBleDevice device;
    // 消息接收器
    private DataEventReceiver dataEventReceiver;
    private QNUser user;
    private ScaleEventReceiver scaleEventReceiver;
    private final Context context;
    private EventHandlers.ConnectionChangeHandler connectionChangeHandler;

    /**
     * 构建一个广播的设备
     *
     * @param device        不为空
     * @param rssi          信号强度
     * @param scanRecord    广播包，不为空
     * @param qnResultCallback 用来获取构建设备是否成功以及失败信息, 回调结果
     * @return 广播设备
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        // The init check runs before any parsing. Every failure path reports through the callback
        // and returns null, so callers must handle both.
        if (!initialized) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The raw advertisement bytes are parsed once here. The type is read before validation but
        // used only after the scan result passes the checks below.
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !(ScanResultChecker.isValid(scanResult))) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only types 120 and 121 count as broadcast scales. Any other valid scale gets
        // ERROR_DEVICE_TYPE.
        if (type != 121 && type != 120) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
        qnBleBroadcastDevice.buildData(context, scanResult);
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return qnBleBroadcastDevice;
    }

    /**
     * 构建一个厨房设备
     *
     * @param device         不为空
     * @param rssi           信号强度
     * @param scanRecord     广播包，不为空
     * @param qnResultCallback  用来获取构建设备是否成功以及失败信息，回调结果
     * @return 厨房设备
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback qnResultCallback) {
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanResult scanResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, null);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !(ScanResultChecker.isValid(scanResult))) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Types 123 and 101 both build a kitchen device. They differ only in the flag given to
        // buildData, which is true for 101.
        if (type == 123) {
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult, false);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        } else if (type == 101) {
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult, true);
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        }
        SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildKitchenDevice--不是厨房秤");
        lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return null;
    }

    /**
     * 注册双模WiFi设备
     * <p>
     * 只适用于双模秤，已注册过的设备直接回调成功
     *
     * @param device 需要注册的设备，必须是双模秤
     * @param qnResultCallback  回调注册结果
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback qnResultCallback) {
        // The check below would also reject 140 because it is not 100. This branch exists only to
        // log a distinct message.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        // These rejection paths report through a local status and leave lastStatus unchanged.
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "registerWiFiBleDevice--设备异常，非双模秤：" + status.getMsg());
            return;
        }
        // A MAC already in pendingPackages is answered with OK and sends no request. The size test
        // is only a shortcut; contains alone decides.
        if (pendingPackages.size() > 0 && pendingPackages.contains(device.getMac())) {
            lastStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A new task is built for every call and receives the shared MAC list. A synchronous
        // failure to start it is reported as ERROR_REGISTER_DEVICE.
        try {
            new RegisterDeviceTask(this, qnResultCallback, pendingPackages).execute(appId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "registerWiFiBleDevice--注册请求异常：" + e);
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接设备并配置WiFi，只支持双模秤
     *
     * @param device      需要配置WiFi的设备，必须是双模秤
     * @param user        当前秤上面测量的用户
     * @param qnWiFiConfig   wifi的配置信息，不可为空
     * @param qnResultCallback 配置WiFi回调监听
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig qnWiFiConfig, QNResultCallback qnResultCallback) {
        // Type 140 with checkServerVail() true is rejected here, before the general WiFi checks.
        // This method never updates lastStatus.
        if (device.getDeviceType() == 140 && qnWiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + qnWiFiConfig.getServeUrl());
            return;
        }
        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        // The password and the SSID must both pass.
        if (!qnWiFiConfig.checkPWDVail() || !qnWiFiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        // The WiFi config is handed over before connecting, so it is already in place when the
        // connection starts.
        connectionChangeHandler.setWiFiConfig(qnWiFiConfig);
        connectDevice(device, user, qnResultCallback);
    }

    /**
     * 监听SDK的日志
     *
     * @param logListener log监听回调，为空不监听
     */
    public void setLogListener(QNLogListener logListener) {
        // A wrapper is registered even for a null listener. In that case every log line is
        // dropped.
        QNExternalLogManager.getInstance().setQnExternalLogListener(logLevel -> {
                    if (logListener != null) {
                        logListener.onLog(logLevel);
                    }
                }
        );
    }

    /**
     * 构建协议处理器
     *
     * @param device          必须符合设备规范
     * @param user            必须符合用户规范
     * @param qnBleProtocolDelegate 协议处理器的回调
     * @param qnResultCallback   用来获取协议处理器是否创建成功以及失败的信息，回调结果
     * @return 协议处理器
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate qnBleProtocolDelegate, @NonNull QNResultCallback qnResultCallback) {
        SdkLog.i("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler---------------");
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        // An empty MAC is rejected the same way as a null device.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnBleProtocolDelegate == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Both receivers must exist. Either one missing gives ERROR_MISS_DATA_LISTENER.
        if (dataEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A null result means the user's gender could not be converted. Whether the device is a
        // user scale affects the conversion.
        BleUser finalUser = user.toBleUser(user, device.isUserScale());
        if (finalUser == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The stored device and user, and the receivers, change only after every argument check
        // passes. A failure in the algorithm match below still leaves them replaced.
        this.device = device;
        this.user = user;
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(device);
            scaleEventReceiver.setUser(user);
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // With no QNConfig, unit 0 is converted.
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (qnConfig != null) {
            // Config height unit 0 becomes scale unit 1, and 1 becomes 2. Any other value keeps
            // the current scale setting.
            if (qnConfig.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        // The shared scale config is written back before the algorithm check, so it changes even
        // when this build fails.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale scale = new BleScale();
        // -1 means the shape and goal combination is rejected.
        int x = AlgorithmCalculator.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (x == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // 未匹配到特定算法时使用设备自身的算法
        if (x == 0 || x == 10) {
            x = device.defaultAlgorithm();
        }
        // A valid selfhood overrides both the matched algorithm and the device default, so this
        // check must stay last.
        if (user.isSelfhoodValid()) {
            x = user.getSelfhood();
        }
        scale.setAlgorithm(x);
        scale.setMac(device.getMac());
        scale.setScaleCategory(device.scaleCategory());
        scale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(scale, finalUser, device, qnBleProtocolDelegate, context);
    }

    /**
     * 自定义通知栏信息
     *
     * @param notificationTitle 通知栏标题
     * @param noticeText        通知栏内容
     * @param qnResultCallback     是否设置成功回调
     * @see QNBleApi#buildKitchenDevice(BluetoothDevice, int, byte[], QNResultCallback)
     */
    public void setNotificationInfo(@NonNull String notificationTitle, @NonNull String noticeText, @NonNull QNResultCallback qnResultCallback) {
        // The NonNull annotation is not enforced at runtime. A null callback only logs and
        // returns.
        if (qnResultCallback == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "setNotificationInfo--callback==null");
            return;
        }

        // Before init this reports the current lastStatus and leaves it as it is.
        if (!initialized) {
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        this.notificationTitle = notificationTitle;
        this.fileRemark = noticeText;
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 自主计算体质
     *
     * @param user     当前测量的用户
     * @param areaType 亚洲地区 or 欧美地区
     * @param weight   体重
     * @param date     时间
     * @return 计算后的信息，当前配置不支持时为null
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        // Unsupported configurations return null before the user is read.
        if (!ScaleInfo.supportsPhysiqueCalculation()) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.2", "当前配置不支持体质推算");
            return null;
        }
        BleUser realUser = user.toBleUser(user, false);
        BleScaleData t_data = new BleScaleData();
        t_data.setWeight(weight);
        t_data.setMeasureTime(date);
        // Asia maps to 8. Every other area code, including unknown ones, stays 1.
        int areaInt = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            areaInt = 8;
        }
        t_data.initWithSecAthlete(areaInt, realUser.getHeight(), realUser.calcAge(), realUser.getGender(), realUser.getAthleteType(), BleScaleData.getAdjustProtein());
        return new QNScaleData().convertDataWithPhysiqueCalculation(t_data);
    }

}
