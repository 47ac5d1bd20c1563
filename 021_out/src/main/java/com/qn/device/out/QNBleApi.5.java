package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.Date;

import util.AlgorithmCalculator;
import util.Logger;
import util.ScaleInfo;

/**
 * Public entry point for height-scale operations. The static lastCheckStatus keeps the outcome of
 * the most recent check. Device-type and WiFi-field failures report a status without storing it,
 * so lastCheckStatus then still holds an earlier value.
 */
public class QNBleApi implements QNUnit {

    static CheckStatus lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized;
    private final Context context;
    private QNBleDevice device;
    private QNUser user;
    private ConnectionStateReceiver.Handler connectionChangeHandler;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * 切换身高一体机的测量用户。
     *
     * @param qnUser                需要测量的用户，不能为null。
     * @param qnResultCallback      操作结果回调。
     */
    public void switchHeightScaleUser(@NonNull QNUser qnUser, @NonNull QNResultCallback qnResultCallback) {
        // The callback is checked first because every later failure is reported through it. With a
        // null callback the call only logs and does nothing else.
        if (qnResultCallback == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "switchHeightScaleUser--callback==null");
            return;
        }
        // All public calls require SDK initialization. This failure is reported before any
        // argument is examined.
        if (!QNBleApi.sdkInitialized) {
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.26.2", "switchHeightScaleUser--还未初始化就调用了此方法");
            return;
        }

        if (qnUser == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "switchHeightScaleUser--user==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        if (qnUser.getBirthDay() == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "switchHeightScaleUser--BirthDay==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(qnUser.getGender())) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "switchHeightScaleUser--Gender is empty");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        // The user is stored and handed to the receivers only after every check passes, so a
        // rejected call keeps the previous user.
        this.user = qnUser;
        if (dataEventReceiver != null) {
            dataEventReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.setUser(qnUser);
        }

        // This passes false where connectHeightScaleDevice passes the device's isUserScale().
        HeightScaleBleService.switchHeightScaleUser(context, qnUser.toBleUser(qnUser, false));
        lastCheckStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
    }

    /**
     * 连接身高体重体脂一体机。
     *
     * @param qnBleDevice           需要连接的设备，不能为null。
     * @param qnHeightDeviceConfig  连接设备所需要的配置信息，不能为null。
     * @param qnResultCallback      操作结果回调。
     */
    public void connectHeightScaleDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNHeightDeviceConfig qnHeightDeviceConfig, @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--还未初始化就调用了此方法");
            return;
        }

        if (qnHeightDeviceConfig == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--config==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }
        // 只支持身高体重一体机（设备类型 160）
        if (qnBleDevice == null || qnBleDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }

        // Both receivers must exist. Either one missing gives ERROR_MISS_DATA_LISTENER.
        if (dataEventReceiver == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--mDataEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--mScaleEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        // A false result ends the call here without a further callback from this method.
        if (!checkBle(qnResultCallback)) {
            return;
        }

        QNUser qnUser = qnHeightDeviceConfig.getUser();
        BleUser bleUser = null;
        // Visitor mode uses user index and key -1, today as birthday, and no user sync. qnUser is
        // rebuilt from this BleUser so the receivers and algorithm matching always get a non-null
        // user.
        if (qnUser == null) {
            // 未设置用户时以访客模式连接
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            Logger.info("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--未设置用户信息");
        } else {
            bleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());
        }
        // Device and user are stored and pushed to the receivers before algorithm matching and
        // WiFi validation. A failure after this point returns with them already replaced.
        this.device = qnBleDevice;
        this.user = qnUser;

        if (connectionChangeHandler != null) {
            connectionChangeHandler.setDevice(qnBleDevice);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(qnBleDevice);
            dataEventReceiver.setUser(qnUser);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.addDevice(qnBleDevice);
            scaleEventReceiver.setUser(qnUser);
        }

        BleScale bleScale = new BleScale();
        // Algorithm precedence: -1 rejects the call; 0 or 10 fall back to the device default; a
        // valid selfhood overrides that; a device default of 1 overrides everything. Example:
        // match 0, default 3, invalid selfhood gives 3; the same with default 1 gives 1.
        int matchAlgorithm = AlgorithmCalculator.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (matchAlgorithm == -1) {
            lastCheckStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--匹配算法失败:" + lastCheckStatus.getMsg());
            return;
        }

        if (matchAlgorithm == 0 || matchAlgorithm == 10) {
            //未匹配到算法，用设备的算法
            matchAlgorithm = qnBleDevice.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            matchAlgorithm = qnUser.getSelfhood();
        }

        // This runs last so that a device default of 1 wins over both the match and selfhood.
        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            matchAlgorithm = 1;
        }

        Logger.debug("QNBleApi-qnsdkX-2.26.2", "传入的用户信息 " + qnUser);
        Logger.debug("QNBleApi-qnsdkX-2.26.2", "fmf: " + ScaleInfo.fmf);
        bleScale.setAlgorithm(matchAlgorithm);

        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        bleScale.setScaleCategory(qnBleDevice.getScaleCategory());
        bleScale.setUseResistanceEncrypt(qnBleDevice.isSupportEncryptRes());
        // WiFi config is optional. When present, the ssid, serve URL, fota URL and encryption key
        // must all be non-empty. The password is not checked and may be empty.
        QNWiFiConfig wiFiInfo = qnHeightDeviceConfig.getWiFiConfig();
        if (wiFiInfo != null) {
            if (TextUtils.isEmpty(wiFiInfo.getSsid())) {
                Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wiFiInfo.getServeUrl())) {
                Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wiFiInfo.getFotaUrl())) {
                Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(wiFiInfo.getEncryptionKey())) {
                Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            HeightScaleWiFIInfo heightScaleWiFIInfo = new HeightScaleWiFIInfo();
            heightScaleWiFIInfo.setEncryptionKey(wiFiInfo.getEncryptionKey());
            heightScaleWiFIInfo.setFotaUrl(wiFiInfo.getFotaUrl());
            heightScaleWiFIInfo.setServerUrl(wiFiInfo.getServeUrl());
            heightScaleWiFIInfo.setWifiPassword(wiFiInfo.getPwd());
            heightScaleWiFIInfo.setWifiName(wiFiInfo.getSsid());
            Logger.debug("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice-设置的WiFi信息为：" + wiFiInfo.getSsid());
            bleScale.setHeightScaleWiFIInfo(heightScaleWiFIInfo);
        } else {
            // Without WiFi config, the Wsp info is cleared and the height-scale WiFi info is left
            // unset.
            bleScale.setWspWiFIInfo(null);
            Logger.info("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice-配网信息为空");
        }

        // SDK 的单位与语言取值转换为秤配置的取值
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (qnHeightDeviceConfig.getWeightUnit() == 0) {
            scaleConfig.setScaleUnit(1);
        } else if (qnHeightDeviceConfig.getWeightUnit() == 1) {
            scaleConfig.setScaleUnit(2);
        } else if (qnHeightDeviceConfig.getWeightUnit() == 2) {
            scaleConfig.setScaleUnit(4);
        } else if (qnHeightDeviceConfig.getWeightUnit() == 3) {
            scaleConfig.setScaleUnit(8);
        }

        if (qnHeightDeviceConfig.getHeightUnit() == 0) {
            scaleConfig.setHeightUnit(1);
        } else if (qnHeightDeviceConfig.getHeightUnit() == 1) {
            scaleConfig.setHeightUnit(2);
        }

        if (qnHeightDeviceConfig.getVoiceLanguage() == 1) {
            scaleConfig.setVoiceSet(1);
        } else if (qnHeightDeviceConfig.getVoiceLanguage() == 2) {
            scaleConfig.setVoiceSet(2);
        } else if (qnHeightDeviceConfig.getVoiceLanguage() == 3) {
            scaleConfig.setVoiceSet(3);
        }

        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        if (qnBleDevice.getDeviceType() == 160) {
            HeightScaleBleService.start(context, bleScale, bleUser);
            Logger.info("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--开启身高一体机连接服务");
            // OK is reported right after start is called, not when the device actually connects.
            lastCheckStatus = CheckStatus.OK;
            qnResultCallback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
        } else {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectHeightScaleDevice--连接不支持的设备!");
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
        }
    }
}
