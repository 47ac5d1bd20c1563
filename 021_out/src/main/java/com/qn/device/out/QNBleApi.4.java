package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.AlgorithmCalculator;
import util.CoordinateUtils;

public class QNBleApi implements QNUnit {

    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    static boolean initialized;
    private final Context context;
    private QNBleDevice device;
    private QNUser currentUser;
    private ConnectionEventReceiver.ConnectionChangeHandler connectionChangeHandler;
    private DataEventReceiver mDataEventReceiver;
    private OTAEventReceiver mQNBleOTAEventReceiver;
    private ScaleEventReceiver mScaleEventReceiver;
    private WSPWiFIInfo wifiInfo;

    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback callback) {
        // With no callback there is nowhere to report, so the call only logs.
        if (callback == null) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--callback==null");
            return;
        }
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //设备错误
        if (device.getDeviceType() != 140) {
            // Only device type 140 is accepted here.
            CheckStatus deviceError = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(deviceError.getCode(), deviceError.getMsg());
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + deviceError.getMsg());
            return;
        }

        // A visitor config may have both isChange and isRegist set, because the visitor branch
        // below ignores both.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus deviceError = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(deviceError.getCode(), deviceError.getMsg());
            return;
        }

        if (mDataEventReceiver == null) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (mScaleEventReceiver == null) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNBleOTAConfig otaConfig = qnWspConfig.getOtaConfig();
        // An OTA listener is required only when an OTA config is given.
        if (otaConfig != null && mQNBleOTAEventReceiver == null) {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // checkBle reports its own failure through the callback.
        if (!checkBle(callback)){
            return;
        }
        QNUser qnUser = qnWspConfig.getCurUser();
        BleUser user;
        // With no user, a placeholder is sent with index and key -1, no visitor mode, no info sync
        // and today as birthday.
        if (qnUser == null) {
            qnUser = new QNUser();
            user = new BleUser();
            user.setVisitorMode(false);
            user.setNeedSyncUserInfo(false);
            user.setUserIndex(-1);
            user.setUserKey(-1);
            user.setBirthday(new Date());
            qnUser.initWithBleUser(user);
            util.QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            user = qnUser.createBleUser(qnUser, device.isUserScale());
        }
        user.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        user.setHideIndicator(!qnUser.isIndicateDis());
        user.setHideWeight(qnWspConfig.isHideWeight());
        user.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        user.setBleTransfer(qnWspConfig.isBleTransfer());
        // Coordinates are used only when both are present and valid, and are stored back into the
        // config in their formatted form. If either is missing, connection goes on with the values
        // as given.
        if (device.isSupportBow()) {
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                util.QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                if (CoordinateUtils.isValidCoordinate(longitude) && CoordinateUtils.isValidCoordinate(latitude)) {
                    qnWspConfig.setLongitude(CoordinateUtils.formatCoordinate(longitude));
                    qnWspConfig.setLatitude(CoordinateUtils.formatCoordinate(latitude));
                } else {
                    util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }
        // From here the device and user are stored on this instance and pushed to the receivers
        // before the algorithm, user and Wi-Fi checks below, and a later rejection returns without
        // undoing this.
        this.device = device;
        currentUser = qnUser;
        if (connectionChangeHandler != null) {
            connectionChangeHandler.setDevice(device);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(device);
            mDataEventReceiver.setUser(qnUser);
        }
        if (mScaleEventReceiver != null) {
            mScaleEventReceiver.addDevice(device);
            mScaleEventReceiver.setUser(qnUser);
        }

        if (mQNBleOTAEventReceiver != null) {
            mQNBleOTAEventReceiver.setDevice(device);
        }
        //初始化配置信息
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // A missing SDK config falls back to unit 0 before conversion, and the result is written
        // into the shared scale config.
        int unit = units.UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmCalculator.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means no algorithm matches this shape and goal pair.
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        //算法优先级：设备默认算法 < 用户selfhood < 设备算法1
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        util.QNLogger.d("QNBleApi-qnsdkX-2.26.2", "selfhood:" + qnUser.getSelfhood() + " fmf: " + util.ScaleInfo.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        // Qardio handling depends on an exact, case-sensitive Bluetooth name match.
        if ("QardioBase X".equals(device.getBluetoothName())){
            bleScale.setQardioScale(true);
        }
        // These are the values formatted above for bow scales, or the raw config values otherwise.
        bleScale.setLongitude(qnWspConfig.getLongitude());
        bleScale.setLatitude(qnWspConfig.getLatitude());
        bleScale.setReadSN(qnWspConfig.isReadSN());
        bleScale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        util.QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--秤类型:" + device.getDeviceType());
        util.QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--DecoderDeviceType:" + device.getScaleCategory());
        bleScale.setScaleCategory(device.getScaleCategory());

        // The wsp algorithm depends on both athlete type and the resolved algorithm.
        user.setAlgorithm(AlgorithmCalculator.toWspAlgorithm(user.getAthleteType(), algorithm));
        util.QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + user.getAlgorithm());

        // Eight-electrode scales always use wsp algorithm 7, replacing the converted value above.
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            user.setAlgorithm(7);
        }
        // The delete list lives in a shared singleton and is written only when non-empty, so an
        // empty list leaves any earlier value in place.
        if (!qnWspConfig.getDeleteUsers().isEmpty()){
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer index : qnWspConfig.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // This tests the config's own user, not qnUser, so the placeholder user built for a
        // missing curUser skips the visitor, register and index handling.
        if (qnWspConfig.getCurUser() != null) {
            if (qnWspConfig.isVisitor()) {//游客模式
                user.setVisitorMode(true);
                user.setNeedSyncUserInfo(true);
            } else {
                // Register mode sends index -1 whatever index the user had, and the secret must be
                // in 1..9999.
                if (qnWspConfig.isRegist()) {//注册模式
                    user.setUserIndex(-1);
                    if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                        util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }
                } else if (!user.isVisitorMode()) {
                    //用户index参数错误
                    if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                        util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    } else {
                        if (qnWspConfig.isChange()) {//修改模式
                            user.setNeedSyncUserInfo(true);
                        }
                    }
                }
            }
        }

        if (qnWspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // ServeUrl may be empty only if dataUrl is set, in which case dataUrl is copied into
            // the Wi-Fi config.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                util.QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The encryption key must be exactly 16 chars of String length.
            if (qnWspConfig.getEncryption().length() != 16) {
                util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // The Wi-Fi info is also kept in a field, replacing any earlier value, while a null
            // Wi-Fi config clears it only on the scale.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            util.QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            util.QNLogger.d("QNBleApi-qnsdkX-2.26.2", "connectWspDevice-配网信息为空");
        }
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(context, bleScale, user);
            util.QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(context, bleScale, user);
            util.QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            util.QNLogger.e("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--连接不支持的设备!");
            return;
        }
        // OK means the connection service was started, not that the scale has connected yet.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        util.QNLogger.i("QNBleApi-qnsdkX-2.26.2", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

}
