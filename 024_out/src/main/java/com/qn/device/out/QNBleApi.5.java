/*
 * Validates a request to connect to a user-management scale and turns the device, the
 * per-connection config and the SDK-wide unit setting into a BleScale and a BleUser for a
 * connection service. The guards run in a fixed order: callback, SDK init, device, config, the
 * change/register conflict, the listeners, OTA, then checkBle. Each failure is reported through
 * the callback and ends the call. On success it starts the VA service, the old WSP service or the
 * new WSP service, depending on the device. The static sdkInitialized and lastStatus are shared by
 * every instance.
 */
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
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import event.DeviceEventListener;
import setting.ConfigHolder;
import setting.UnitConverter;
import util.AlgorithmMatcher;
import util.FileDataRegistry;
import util.QNLogger;

/**
 * 蓝牙操作接口类
 */
public class QNBleApi implements QNUnit {
    /**
     * Log tag passed to every QNLogger call in this class.
     */
    private static final String TAG = "QNBleApi-qnsdkX-2.24.0";


    // 初始化SDK标志
    static boolean sdkInitialized;

    /**
     * Must be set before connecting, because connectUserScaleDevice fails with
     * ERROR_MISS_DATA_LISTENER while it is null; it receives the device and user of each accepted
     * connection.
     */
    private com.qn.device.out.DataEventReceiver dataEventReceiver;
    /**
     * Optional; when present it is given the device of each connection.
     */
    private DeviceEventListener mBleEventReceiver;
    /**
     * Required only when the config carries an OTA config; otherwise it may stay null.
     */
    private OtaEventListener mOtaEventReceiver;
    /**
     * Mandatory like dataEventReceiver; it gets the same device and user.
     */
    private ScaleEventReceiver scaleEventReceiver;

    /**
     * Static status of the last check. Many failure paths write it, but the device-type, secret,
     * index, WiFi and change/register failures report a local status and leave it unchanged.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    private final Context context;

    /**
     * Device and user of the most recent call that passed the initial guards. They are assigned
     * before the algorithm, secret, index and WiFi checks, so a rejected call can still leave them
     * pointing at the new device.
     */
    private QNBleDevice qnBleDevice;
    private QNUser qnUser;

    /**
     * Filled only on the VA path, with the exact scale and user objects given to
     * ScaleVAManagerService.
     */
    private BleScale backUpScale;
    private BleUser currentUser;

    /**
     * Keeps the WiFi info built by the last call that carried a WiFi config; a call without one
     * clears only the scale's copy, not this field.
     */
    private WSPWiFIInfo mWspWiFIInfo;

    /**
     * A null callback is only logged, with no result sent; every other outcome is reported through
     * callback.onResult.
     */
    public void connectUserScaleDevice(final QNBleDevice device, final QNUserScaleConfig config, final QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogger.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 140 is accepted here, before any listener or Bluetooth check.
        if (device.getDeviceType() != 140) {//非用户管理秤
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // Visitors skip the check, so isChange and isRegist may both be true for a visitor config.
        if (!config.isVisitor()) {
            if (config.isChange() && config.isRegist()) {
                QNLogger.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        if (dataEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A present OTA config requires an OTA listener, so progress has somewhere to go.
        final QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && mOtaEventReceiver == null) {
            QNLogger.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // checkBle receives the callback and reports its own failure reason, so this line only
        // returns.
        if (!checkBle(callback)) return;
        BleUser bleUser;
        QNUser qnUser = config.getCurUser();
        // With no current user, a visitor placeholder is built with index and key -1, today's
        // birthday and no info sync. Because getCurUser() is null, the later registration block is
        // skipped and the placeholder stays as it is.
        if (qnUser == null) {
            BleUser user = new BleUser();
            user.setVisitorMode(true);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.initFromBleUser(user);
            bleUser = user;

            QNLogger.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }

        // Listeners are bound to the new device and user here, before the later validations. A
        // failure after this point still leaves them updated.
        qnBleDevice = device;
        this.qnUser = qnUser;
        if (mBleEventReceiver != null) {
            mBleEventReceiver.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        if (mOtaEventReceiver != null) {
            mOtaEventReceiver.setDevice(device);
        }

        // With no SDK config, raw unit 0 is converted. The shared ScaleConfigManager config is
        // updated before any connection decision, so a rejected call still changes the scale unit.
        QNConfig qnConfig = ConfigHolder.getInstance().getConfig();
        int rUnit = qnConfig == null ? 0 : qnConfig.getUnit();
        int unit = UnitConverter.toScaleUnit(rUnit);
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);
        BleScale bleScale = new BleScale();
        // The algorithm is chosen in stages, and later stages override earlier ones. A matcher
        // result of -1 is rejected. A result of 0 or 10 defers to the device default. A valid
        // selfhood value overrides that. A device default of 1 forces 1 last of all. Example: the
        // matcher gives 10, the device default is 3 and selfhood is invalid, so the result is 3.
        // With a device default of 1, the result is 1 whatever the selfhood.
        int algorithmType = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithmType == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithmType == 0 || algorithmType == 10) {//使用设备端传入的算法
            algorithmType = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) { //对 设备端属性的优先级的判断，影响算法匹配，用户定制属性>设备公版
            algorithmType = qnUser.getSelfhood();
        }
        // qnBleDevice was set to device above, so this reads the same device's default.
        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            algorithmType = 1;
        }
        QNLogger.debug(TAG, "传入的用户信息 " + qnUser);
        QNLogger.debug(TAG, "fmf: " + FileDataRegistry.fmf);
        bleScale.setAlgorithm(algorithmType);

        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        // An exact Bluetooth-name match marks the scale with a special flag; any other name leaves
        // the flag at its default.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }

        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version are copied only when an OTA config exists, which already required
        // an OTA listener.
        if (otaConfig != null) {
            WspOTAInfo info = new WspOTAInfo();
            info.setOTAData(otaConfig.getOTAData());
            info.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(info);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogger.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        QNLogger.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getScaleCategory());
        bleScale.setScaleCategory(device.getScaleCategory());

        // The user-scale algorithm comes from the athlete type combined with the algorithm chosen
        // above. For eight-electrode devices it is then overwritten with 7, and the choice above
        // no longer reaches the user.
        bleUser.setAlgorithm(AlgorithmMatcher.toUserScaleAlgorithm(bleUser.getAthleteType(), algorithmType));

        QNLogger.debug(TAG, "connectUserScaleDevice--使用算法:" + algorithmType + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // A list of registered users is turned into its complement over slots 1 to 8, and those
        // slots are marked for deletion. Example: registered indices 2 and 5 give the delete list
        // 1, 3, 4, 6, 7 and 8. An empty list marks all eight slots.
        if (config.getUserlist() != null) {
            List<Integer> userIndexList = new ArrayList<>();
            for (QNUser user : config.getUserlist()) {
                userIndexList.add(user.getIndex());
                QNLogger.debug(TAG, "传入当前已注册用户坑位" + user.getIndex());
            }
            List<Integer> createUSerList = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            List<Integer> deleteUserList = new ArrayList<>();
            for (Integer item : createUSerList) {
                if (!userIndexList.contains(item)) {
                    deleteUserList.add(item);
                }
            }
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer userIndex : deleteUserList) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(userIndex);
                visitUsers.add(visitUser);
                QNLogger.debug(TAG, "传入当前需删除的用户坑位" + userIndex);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }

        // getDeleteUsers() is dereferenced without a null check, so the config must return a list.
        // When it is non-empty, this explicit list is passed to setDeleteUser after the complement
        // list, so it is the last one set.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                visitUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }
        // Runs only for a caller-supplied user. A visitor is created on the scale with sync on.
        // Registration forces index -1 and requires a secret from 1 to 9999. Otherwise, a
        // non-visitor user needs a slot index from 1 to 8, and sync is switched on only when
        // isChange is set.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) { //游客的情况直接创建用户到秤端
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else {
                if (config.isRegist()) { //注册的情况下
                    bleUser.setUserIndex(-1);
                    // Example: secret 0 or 10000 fails with ERROR_USER_SECRET, while 1 and 9999
                    // pass.
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogger.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                        callback.onResult(status.getCode(), status.getMsg());
                        return;
                    }
                } else {
                    // The visitor flag here comes from toBleUser, so a converted user already in
                    // visitor mode skips both the index check and the change sync.
                    if (!bleUser.isVisitorMode()) {
                        if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                            QNLogger.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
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
        }

        // 配网功能
        if (config.getWifiConfig() != null) {
            // The SSID, server URL, OTA URL and encryption key must all be non-empty, and the key
            // must be exactly 16 characters; the WiFi password may be empty.
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogger.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogger.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogger.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogger.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogger.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
            // The field and the scale share the same object, so the setters below fill both.
            mWspWiFIInfo = wifiInfo;
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            // 设置配网数据为上报地址
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            // 只记录WiFi名称，不记录密码和密钥
            QNLogger.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());
            bleScale.setWspWiFIInfo(mWspWiFIInfo);
        } else {
            // Without a WiFi config, the scale is explicitly given no WiFi info, so no network
            // setup is sent.
            bleScale.setWspWiFIInfo(null);
            QNLogger.info(TAG, "connectUserScaleDevice-配网信息为空");
        }
        bleScale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        // Buzzer settings apply only to devices that support them. DEFAULT attaches no
        // VaScaleConfig, CLOSE maps to DISABLE, OPEN maps to ENABLE, and any other mode is sent as
        // NO_SET.
        if (device.isSupportBuzzer()) {
            QNLogger.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                Buzzer buzzerSetting = Buzzer.NO_SET;
                if (config.getBuzzerMode() == QNBuzzerMode.CLOSE) {
                    buzzerSetting = Buzzer.DISABLE;
                } else if (config.getBuzzerMode() == QNBuzzerMode.OPEN) {
                    buzzerSetting = Buzzer.ENABLE;
                }
                vaScaleConfig.setBuzzerSetting(buzzerSetting);
                bleUser.setVaScaleConfig(vaScaleConfig);
            }
        }

        // VA scales get their own custom config and start through ScaleVAManagerService. Other
        // scales are split into old and new WSP protocols, and any device that is neither is
        // rejected.
        if (device.isVaScale()) {// va秤特殊配置
            VaCustomConfig va = new VaCustomConfig();
            va.setCloseMeasureFat(config.isCloseMeasureFat());
            va.setEffectDurable(config.isLongTimeValid());
            va.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(va);
            // Any area code other than Asia selects fat grade 2 (standard); Asia selects grade 1.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);// 标准等级
            } else {
                bleUser.setFatGrade(1);// 亚洲等级
            }
            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            bleScale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            bleScale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            bleScale.setVaSupportBuzzer(device.isSupportBuzzer());
            // Visitor resistance adjustment is always on for VA scales, whereas the WSP branches
            // copy it from the device.
            bleScale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
            // The scale and user are kept only after the VA service has been asked to connect.
            backUpScale = bleScale;
            currentUser = bleUser;
            QNLogger.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {//wsp特殊配置
            WspCustomConfig wsp = new WspCustomConfig();
            wsp.setCloseMeasureFat(config.isCloseMeasureFat());
            wsp.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wsp);
            // The old and new WSP branches set the same three device flags and differ only in the
            // service they start.
            if (device.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                bleScale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                ScaleWspBleService.start(context, bleScale, bleUser);
                QNLogger.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {// 新的wsp协议秤
                bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                bleScale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                ScaleNewWspService.start(context, bleScale, bleUser);
                QNLogger.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                // This rejection comes after the listeners, the shared unit and the delete-user
                // config have already been updated for this device.
                QNLogger.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
        }

        // OK means only that a connection service was started; the connection result itself
        // arrives later through the listeners.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }


}
