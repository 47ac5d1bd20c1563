/*
 * Checks a request to connect a WSP dual-mode scale and, if every check passes, builds the
 * BleScale and BleUser descriptors and starts the matching scale service. connectWspDevice works
 * through its checks in a fixed order: arguments, registered listeners, Bluetooth state,
 * coordinates, algorithm, user mode and WiFi settings. The first failing check returns a
 * CheckStatus code through the callback, and most paths also record it in the static lastStatus.
 * Some shared state is written before the later checks run: the instance's device and user, the
 * registered receivers, the scale unit in ScaleConfigManager and the pending user deletions in
 * WspUserDeleteConfig. A request rejected late can therefore still leave these values changed.
 */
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
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sdkconfig.ConfigHolder;
import sdkconfig.UnitConverter;
import sdkutil.AlgorithmMatcher;
import sdkutil.CoordinateUtils;
import sdkutil.FileDataRegistry;
import sdkutil.SdkLog;

/**
 * Holds SDK-wide state in static fields shared by every instance, plus per-instance listeners and
 * the device and user of the current connection.
 */
public class QNBleApi implements QNUnit {

    // whether the SDK has been initialized
    static boolean sdkInitialized;

    /**
     * Starts as the not-initialized status and is overwritten by most outcomes of
     * connectWspDevice, so it holds the result of the latest checked call.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * The data and scale receivers must both be set before connecting; without either one,
     * connectWspDevice rejects the request with ERROR_MISS_DATA_LISTENER.
     */
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Optional: it only receives the device when it is set; no check requires it.
     */
    private DeviceEventHub.DeviceEventListener bleEventReceiver;
    /**
     * Required only when the WSP config carries an OTA config.
     */
    private OtaEventListener otaEventReceiver;
    // user of the current connection
    private QNUser currentUser;
    // device of the current connection
    private QNBleDevice device;

    /**
     * Assigned only when a WiFi config passes every check; it then becomes the WiFi info attached
     * to the BleScale.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Passed to the service start calls at the end of connectWspDevice.
     */
    private final Context context;

    /**
     * Connects a WSP dual-mode scale, optionally passing WiFi, OTA and user settings.
     *
     * @param device   : {@link QNBleDevice}
     * @param cnt      : {@link QNWspConfig}
     * @param callback : {@link QNResultCallback}
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig cnt, QNResultCallback callback) {
        // A null callback leaves no way to report a result, so the call only logs and returns.
        if (callback == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice--\u8fd8\u672a\u521d\u59cb\u5316\u5c31\u8c03\u7528\u4e86\u6b64\u65b9\u6cd5");
            return;
        }
        // A device with an empty MAC address is rejected the same way as a null device.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (cnt == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Only device type 140 gets past this check; the final old/new WSP branch can still reject
        // a device that passes here.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            SdkLog.e(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice--\u8bbe\u5907\u5f02\u5e38\uff0c\u8be5\u65b9\u6cd5\u53ea\u652f\u6301wsp\u53cc\u6a21\u79e4\uff1a" + status.getMsg()
            );
            return;
        }
        // isChange and isRegist must not both be true for a non-visitor
        if (!cnt.isVisitor() && cnt.isChange() && cnt.isRegist()) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-isChange\u5c5e\u6027\u548cisRegist\u5c5e\u6027\uff0c\u53ea\u5141\u8bb8\u5176\u4e2d\u4e00\u4e2a\u4e3atrue");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Listener checks run before the Bluetooth check, so a missing listener is reported even
        // when Bluetooth is off.
        if (this.dataEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (this.scaleEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An OTA config is useless without a listener to receive OTA progress, so that combination
        // is rejected.
        QNBleOTAConfig otaConfig = cnt.getOtaConfig();
        if (otaConfig != null && this.otaEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.24.0", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // check the Bluetooth state
        if (!checkBle(callback)) {
            return;
        }
        // without a user, a default non-visitor user is used (e.g. for WiFi setup only)
        QNUser qnUser = cnt.getCurUser();
        BleUser bleUser;
        // The default user gets index -1, key -1 and the current date as birthday; it is converted
        // back into a QNUser so the code below can read its flags, shape and goal the same way as
        // for a real user.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.fromBleUser(bleUser);
            SdkLog.i("QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice--\u672a\u8bbe\u7f6e\u7528\u6237\u4fe1\u606f\u76f4\u63a5\u8fdb\u884c\u914d\u7f51");
        } else {
            // The device's user-scale flag is passed in so the conversion can depend on the scale
            // kind.
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }
        // The QNUser flags are positive ("measure fat", "indicate") while the BleUser flags are
        // negative ("close", "hide"), hence the inversion.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(cnt.isHideWeight());
        bleUser.setCloseHeartRate(cnt.isCloseHeartRate());
        bleUser.setBleTransfer(cnt.isBleTransfer());

        // Bow scales: validate and convert the configured coordinates
        if (device.isSupportBow()) {
            String originLongitude = cnt.getLongitude();
            String originLatitude = cnt.getLatitude();
            boolean hasOriginLongitude = !TextUtils.isEmpty(originLongitude);
            boolean hasOriginLatitude = !TextUtils.isEmpty(originLatitude);
            if (!hasOriginLongitude || !hasOriginLatitude) {
                SdkLog.i("QNBleApi-qnsdkX-2.24.0",
                        "connectWspDevice--bow\u79e4QNWspConfig\u6ca1\u6709\u540c\u65f6\u8bbe\u7f6e\u7ecf\u7eac\u5ea6");
            } else {
                boolean isLongitudeValidFormat = CoordinateUtils.isValidCoordinate(originLongitude);
                boolean isLatitudeValidFormat = CoordinateUtils.isValidCoordinate(originLatitude);
                if (!isLongitudeValidFormat || !isLatitudeValidFormat) {
                    SdkLog.e("QNBleApi-qnsdkX-2.24.0",
                            "connectWspDevice--bow\u79e4QNWspConfig\u8bbe\u7f6e\u7684\u7ecf\u7eac\u5ea6\u683c\u5f0f\u4e0d\u5339\u914d");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                } else {
                    cnt.setLongitude(CoordinateUtils.formatCoordinate(originLongitude));
                    cnt.setLatitude(CoordinateUtils.formatCoordinate(originLatitude));
                }
            }
        }
        // Stored before the remaining checks, so a request rejected later still leaves this device
        // and user as current.
        this.device = device;
        this.currentUser = qnUser;

        if (bleEventReceiver != null) bleEventReceiver.setDevice(device);
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }
        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }

        // Falls back to unit 0 when no global config exists; the converted unit is written into
        // the shared scale config before any scale service starts.
        QNConfig qnConfig = ConfigHolder.getInstance().getConfig();
        int unit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        // Algorithm precedence: a failed match (-1) is rejected; a match of 0 or 10 defers to the
        // device algorithm; a valid selfhood then overrides that; and a device algorithm of 1
        // forces 1. Example: match 10, device algorithm 4, selfhood invalid gives 4; with a valid
        // selfhood of 6 it gives 6.
        int algorithm = AlgorithmMatcher.matchAlgorithm(
            qnUser.getUserShape(),
            qnUser.getUserGoal()
        );
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice--\u5339\u914d\u7b97\u6cd5\u5931\u8d25:" + lastStatus.getMsg()
            );
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDeviceAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDeviceAlgorithm() == 1) {
            algorithm = 1;
        }
        SdkLog.d(
            "QNBleApi-qnsdkX-2.24.0",
            "selfhood:" +
                qnUser.getSelfhood() +
                " fmf: " +
                FileDataRegistry.fmf
        );
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setSupportBow(device.isSupportBow());
        // Only a device advertising exactly this Bluetooth name is flagged; the comparison is
        // case-sensitive.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        // These may be the reformatted coordinates from the earlier check, or the raw values when
        // that check was skipped.
        bleScale.setLongitude(cnt.getLongitude());
        bleScale.setLatitude(cnt.getLatitude());
        bleScale.setReadSN(cnt.isReadSN());
        bleScale.setDelayScreenOff(cnt.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // The OTA data and version are copied into a separate WspOTAInfo, which the scale service
        // receives inside the BleScale.
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        SdkLog.d("QNBleApi-qnsdkX-2.24.0",
            "connectWspDevice--\u79e4\u7c7b\u578b:" + device.getDeviceType());
        SdkLog.d("QNBleApi-qnsdkX-2.24.0",
            "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        // The category comes from the decoder device type, not from the device type checked
        // earlier.
        bleScale.setScaleCategory(device.getDecoderDeviceType());

        // convert the SDK algorithm into the WSP algorithm
        bleUser.setAlgorithm(AlgorithmMatcher.toWspAlgorithm(bleUser.getAthleteType(), algorithm));
        SdkLog.d(
            "QNBleApi-qnsdkX-2.24.0",
            "connectWspDevice--\u4f7f\u7528\u7b97\u6cd5:" +
                algorithm +
                ", \u8f6c\u5316\u540e\u7684wsp\u7b97\u6cd5\uff1a" +
                bleUser.getAlgorithm()
        );

        // For eight-electrode devices the converted WSP algorithm is replaced by 7, so the
        // conversion result above does not reach the scale.
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // getDeleteUsers must not return null. Each index is wrapped in a VisitUser and stored in
        // a shared singleton; an empty list leaves any earlier deletion list in that singleton as
        // it was.
        if (!cnt.getDeleteUsers().isEmpty()) {
            List<VisitUser> delete = new ArrayList<>();
            for (Integer integer : cnt.getDeleteUsers()) {
                VisitUser temp = new VisitUser();
                temp.setUserIndex(integer);
                delete.add(temp);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(delete);
        }
        // The user-mode rules apply only to a caller-supplied user; the default user keeps index
        // -1, non-visitor mode and no sync.
        if (cnt.getCurUser() != null) {
            if (cnt.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (cnt.isRegist()) {
                bleUser.setUserIndex(-1);
                if (
                    cnt.getCurUser().getSecret() < 1 ||
                        cnt.getCurUser().getSecret() > 9999
                ) {
                    SdkLog.e(
                        "QNBleApi-qnsdkX-2.24.0",
                        "connectWspDevice--\u4f20\u5165\u7684\u7528\u6237secret\u9519\u8bef\uff1a" +
                            cnt.getCurUser().getSecret()
                    );
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(
                        status.getCode(),
                        status.getMsg()
                    );
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (
                    cnt.getCurUser().getIndex() < 1 ||
                        cnt.getCurUser().getIndex() > 8
                ) {
                    SdkLog.e(
                        "QNBleApi-qnsdkX-2.24.0",
                        "connectWspDevice--QNWspConfig\u4e2d\u4f20\u5165\u7684\u7528\u6237index\u9519\u8bef\uff1a" +
                            cnt.getCurUser().getIndex()
                    );
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(
                        status.getCode(),
                        status.getMsg()
                    );
                    return;
                }
                if (cnt.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // WiFi setup requires an SSID, a server URL (taken from dataUrl when serveUrl is empty),
        // an OTA URL and a 16-character encryption key. The password is not checked.
        if (cnt.getWifiConfig() != null) {
            if (TextUtils.isEmpty(cnt.getWifiConfig().getSsid())) {
                SdkLog.e(
                    "QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-wifi \u914d\u7f6e\u540d\u79f0\u4e3anull"
                );
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (
                TextUtils.isEmpty(cnt.getWifiConfig().getServeUrl()) &&
                    TextUtils.isEmpty(cnt.getDataUrl())
            ) {
                SdkLog.e(
                    "QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-dataUrl\u548cServeUrl \u5747\u4e3a\u7a7a"
                );
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The fallback writes dataUrl into the caller's WiFi config. For example, an empty
            // serveUrl and a dataUrl of "u" leave serveUrl as "u".
            if (
                TextUtils.isEmpty(cnt.getWifiConfig().getServeUrl()) &&
                    !TextUtils.isEmpty(cnt.getDataUrl())
            ) {
                SdkLog.i(
                    "QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-\u5c06dataUrl\u8d4b\u503c\u7ed9ServeUrl"
                );
                cnt.getWifiConfig().setServeUrl(cnt.getDataUrl());
            }
            if (TextUtils.isEmpty(cnt.getOtaUrl())) {
                SdkLog.e(
                    "QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-otaUrl \u4e3a\u7a7a"
                );
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(cnt.getEncryption())) {
                SdkLog.e(
                    "QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-encryption \u4e3a\u7a7a"
                );
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The length is counted in Java chars, so a 16-character key passes whatever its
            // content.
            if (cnt.getEncryption().length() != 16) {
                SdkLog.e(
                    "QNBleApi-qnsdkX-2.24.0",
                    "connectWspDevice-encryption\u5bc6\u94a5\u957f\u5ea6\u9519\u8bef\uff0c\u957f\u5ea6\u5e94\u8be5\u4e3a16"
                );
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(cnt.getEncryption());
            wifiInfo.setFotaUrl(cnt.getOtaUrl());
            wifiInfo.setServerUrl(cnt.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(cnt.getWifiConfig().getPwd());
            wifiInfo.setWifiName(cnt.getWifiConfig().getSsid());
            SdkLog.d(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice-\u8bbe\u7f6e\u7684WiFi\u4fe1\u606f\u4e3a\uff1a" +
                    wifiInfo
            );
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            // A null WiFi info tells the scale service that no network setup is requested on this
            // connection.
            bleScale.setWspWiFIInfo(null);
            SdkLog.d(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice-\u914d\u7f51\u4fe1\u606f\u4e3a\u7a7a"
            );
        }
        // Old and new WSP scales get the same two capability flags but different services; a
        // device that is neither is rejected even though its type passed the earlier check.
        if (device.isOldWspScale()) {
            bleScale.setSupportIdentifyWeight(
                device.isSupportUpdateIdentifyWeight()
            );
            bleScale.setSupportVisitorResistanceAdjust(
                device.isSupportVisitorResistanceAdjust()
            );
            ScaleWspBleService.start(this.context, bleScale, bleUser);
            SdkLog.i(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice--\u5f00\u542fwsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1"
            );
        } else if (device.isNewWspScale()) {
            bleScale.setSupportIdentifyWeight(
                device.isSupportUpdateIdentifyWeight()
            );
            bleScale.setSupportVisitorResistanceAdjust(
                device.isSupportVisitorResistanceAdjust()
            );
            ScaleNewWspService.start(this.context, bleScale, bleUser);
            SdkLog.i(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice--\u5f00\u542f\u65b0\u7248wsp\u84dd\u7259\u4f53\u8102\u79e4\u8fde\u63a5\u670d\u52a1"
            );
        } else {
            SdkLog.e(
                "QNBleApi-qnsdkX-2.24.0",
                "connectWspDevice--\u8fde\u63a5\u4e0d\u652f\u6301\u7684\u8bbe\u5907!"
            );
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // OK means the service start was requested. The Bluetooth connection itself goes on
        // afterwards, and its results reach the registered receivers.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLog.i(
            "QNBleApi-qnsdkX-2.24.0",
            "connectWspDevice--\u84dd\u7259\u8fde\u63a5\u670d\u52a1\u5f00\u542f\u6210\u529f,\u5f00\u59cb\u8fde\u63a5"
        );
    }

}
