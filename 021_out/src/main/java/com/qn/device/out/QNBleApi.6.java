package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import connection.ConnectionChangeHandler;
import tools.AlgorithmCalculator;
import tools.QNLogger;
import tools.ScaleInfo;
import unit.UnitConverter;

public class QNBleApi implements QNUnit {

    /**
     * Static, so it is shared by every instance. It holds the status of the last check that
     * assigns it. The type, flag-conflict, secret, index and Wi-Fi rejections report a local
     * status and leave it unchanged.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean sdkInitialized;
    private final Context context;

    private      QNBleDevice device;
    private      DataEventReceiver    dataEventReceiver;
    private      ScaleEventReceiver mScaleEventReceiver;
    private      QNUser          currentUser;
    private      ConnectionChangeHandler connectionChangeHandler;

    private     BleUser            bleUser;
    private     BleScale           connectedScale;
    private     WSPWiFIInfo        wifiInfo;
    private     OtaEventReceiver   otaEventReceiver;

    /**
     * Validates in a fixed order (callback, SDK init, device and MAC, config, device type, the
     * flag conflict, listeners, OTA listener, BLE). It then builds a BleScale and BleUser, starts
     * one connection service, and reports OK only after that start call. A null callback is only
     * logged, since there is nothing to report to.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (config == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // The conflict check is skipped in visitor mode. Otherwise change and regist may not both
        // be true.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (mScaleEventReceiver == null) {
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // The OTA listener is required only when an OTA config is supplied.
        if (otaConfig != null) {
            if (otaEventReceiver == null) {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        // On false this method returns without any further report of its own.
        if (!checkBle(callback)) return;
        QNUser curUser = config.getCurUser();
        BleUser bleUser = null;
        // With no current user, a visitor BleUser is built with index and key -1, today's birthday
        // and no user-info sync. It is wrapped in a QNUser so that algorithm matching and the
        // receivers always get a non-null user.
        if (curUser == null) {
            BleUser visitorUser = new BleUser();
            visitorUser.setVisitorMode(true);
            visitorUser.setNeedSyncUserInfo(false);// 游客模式下特殊处理
            visitorUser.setUserIndex(-1);
            visitorUser.setUserKey(-1);
            visitorUser.setBirthday(new Date());
            bleUser = visitorUser;

            QNUser newQnUser = new QNUser();
            newQnUser.initFromBleUser(bleUser);
            curUser = newQnUser;
            QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser, device.isUserScale());
        }

        // These assignments happen before the algorithm, secret, index and Wi-Fi checks. A later
        // rejection therefore leaves the receivers holding this device and user.
        this.device = device;
        this.currentUser = curUser;
        if (connectionChangeHandler != null) {
            connectionChangeHandler.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(curUser);
        }

        if (mScaleEventReceiver != null) {
            mScaleEventReceiver.addDevice(device);
            mScaleEventReceiver.setUser(curUser);
        }

        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }

        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // A null QNConfig passes unit 0 to the converter. The shared scale config is updated here,
        // before any later rejection.
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        // Precedence is: the shape/goal match (-1 rejects), then 0 or 10 falls back to the device
        // algorithm, then a valid selfhood overrides, and a device algorithm of 1 overrides
        // everything. Example: match 10, device 3, no valid selfhood gives 3. With device 1 the
        // result is 1 whatever the selfhood.
        int deviceAlgorithmType = AlgorithmCalculator.matchAlgorithm(curUser.getUserShape(), curUser.getUserGoal());
        if (deviceAlgorithmType == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (deviceAlgorithmType == 0 || deviceAlgorithmType == 10) {
            deviceAlgorithmType = device.getDeviceAlgorithm();
        }
        if (curUser.isSelfhoodValid()) {
            deviceAlgorithmType = curUser.getSelfhood();
        }


        if ( device.getDeviceAlgorithm() == 1 ){
            deviceAlgorithmType = 1 ;
        }
        QNLogger.d("QNBleApi-qnsdkX-2.26.2", "传入的用户信息 " + curUser);
        QNLogger.d("QNBleApi-qnsdkX-2.26.2", "fmf: " + ScaleInfo.fmf);


        scale.setAlgorithm(deviceAlgorithmType);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
        // Exact, case-sensitive match on the Bluetooth name.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setReadSN(config.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        scale.setScaleCategory(device.getDecoderDeviceType());

        // The user algorithm is derived from the athlete type and the chosen algorithm. The
        // eight-electrode override to 7 below must stay after this line, or it would be
        // overwritten.
        bleUser.setAlgorithm(AlgorithmCalculator.toUserScaleAlgorithm(bleUser.getAthleteType(), deviceAlgorithmType));
        QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--使用算法:" + deviceAlgorithmType + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // The delete list is the complement of the registered indexes within 1..8. Example:
        // registered 1 and 3 gives delete 2, 4, 5, 6, 7, 8. An empty list marks all eight slots.
        // Indexes outside 1..8 and duplicates have no effect. A null list skips this step.
        if (config.getUserlist() != null) {
            List<Integer> userIndexList = new ArrayList<>();

            for (QNUser user : config.getUserlist()) {
                userIndexList.add(user.getIndex());
                QNLogger.d("QNBleApi-qnsdkX-2.26.2", "传入当前已注册用户坑位" + user.getIndex());
            }

            List<Integer> unUserIndexList = new ArrayList<>();
            List<Integer> allIndexList = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            for (Iterator<Integer> iterator = allIndexList.iterator(); iterator.hasNext();) {
                Integer integer = iterator.next();
                if (!userIndexList.contains(integer)) {
                    unUserIndexList.add(integer);
                }
            }
            List<VisitUser> deleteUserList = new ArrayList<>();
            VisitUser user;
            for (Integer userIndex : unUserIndexList) {
                user = new VisitUser();
                user.setUserIndex(userIndex);
                deleteUserList.add(user);
                QNLogger.d("QNBleApi-qnsdkX-2.26.2", "传入当前需删除的用户坑位" + userIndex);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // Runs after the complement list above, so when both are given this call is the last one
        // to set the delete users. getDeleteUsers() is dereferenced without a null check.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer userIndex : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(userIndex);
                deleteUserList.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // Runs only when the caller supplied a user. Visitor turns on visitor mode with sync.
        // Regist uses index -1 and needs a secret in 1..9999. Otherwise the index must be in 1..8,
        // and change requests a sync.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else {
                // Skips the index check when toBleUser produced a visitor-mode user.
                if (!bleUser.isVisitorMode()){
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                    if (config.isChange()) {
                        bleUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        // SSID, server URL, OTA URL and encryption are all required. The Wi-Fi password is not
        // checked. Without a Wi-Fi config the scale is given null Wi-Fi info.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The length is counted in chars and must be exactly 16.
            if (config.getEncryption().length() != 16) {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);

            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-配网信息为空");
        }

        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());

        if(device.isSupportBuzzer()){
            //蜂鸣器配置
            QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT attaches no buzzer config. CLOSE maps to DISABLE, OPEN to ENABLE, and any
            // other mode to NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                vaScaleConfig.setBuzzerSetting(config.getBuzzerMode() ==
                        QNBuzzerMode.CLOSE ? Buzzer.DISABLE :
                        (config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET));
                bleUser.setVaScaleConfig(vaScaleConfig);
            }
        }

        // Only this path stores connectedScale and the bleUser field. The WSP paths leave both
        // unchanged.
        if (device.isVaScale()) {
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);

            // Any area code other than Asia gives fat grade 2; Asia gives 1.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            bleUser.setChangeScaleBodyAge(curUser.isAdjustBodyAge());
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setVaSupportBuzzer(device.isSupportBuzzer());//va秤是否支持蜂鸣器
            scale.setSupportVisitorResistanceAdjust(true);

            ScaleVAManagerService.getInstance(context).startConnect(context, scale, bleUser);

            connectedScale = scale;
            this.bleUser = bleUser;
            QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);
            // Old and new WSP scales get the same capability flags but start different services. A
            // device that is neither logs an error and returns before the OK report.
            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                scale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                ScaleWspBleService.start(context, scale, bleUser);
                QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                scale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                ScaleNewWspService.start(context, scale, bleUser);
                QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }

        // Reached only after a service start call; OK means the service was started.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }
}
