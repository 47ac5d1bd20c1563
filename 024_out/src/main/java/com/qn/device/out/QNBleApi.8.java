/*
 * Checks SDK state, sends commands for the current scale, kitchen scale and tape ruler to their
 * BLE services, and rebuilds measurement data from caller values that must match a packed hmac
 * string. Most operations report their outcome through a QNResultCallback as a CheckStatus code
 * and message. Some also record it in the static lastStatus, which every instance shares along
 * with the initialized flag. The connect methods store the chosen device and pass it to its event
 * receiver before starting the service, so that receiver must already be set. User-scale commands
 * act on the device field, pick a service by its scale type, and report a type that matches no
 * branch as ERROR_DEVICE_TYPE.
 */
package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import receiver.RulerReceiver;
import core.AlgorithmMatcher;
import core.FileDataRegistry;
import core.QNLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 秤连接管理与测量数据生成入口。
 */
public class QNBleApi implements QNUnit {
    /**
     * Android context passed to the BLE utilities and services this class calls.
     */
    private final Context context;
    /**
     * Scale that the user-scale commands act on; while it is null those commands report
     * ERROR_DEVICE_TYPE without calling any service.
     */
    private QNBleDevice device;
    /**
     * Kitchen scale last accepted by connectBleKitchenDevice, assigned only after all of that
     * method's checks pass.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Tape ruler last passed to connectRulerDevice.
     */
    private QNBleRulerDevice rulerDevice;
    /**
     * Must be non-null before connectBleKitchenDevice is called, otherwise that call fails with
     * ERROR_MISS_DATA_LISTENER.
     */
    private KitchenEventReceiver kitchenEventReceiver;
    /**
     * Must be non-null before connectRulerDevice is called, otherwise that call fails with
     * ERROR_MISS_DATA_LISTENER.
     */
    private RulerReceiver rulerReceiver;
    /**
     * Checked together with device by the identify-weight, fat-measurement and baby-carrying
     * methods; when it is null they report ERROR_DEVICE_TYPE.
     */
    private QNUser currentUser;
    /**
     * Static, so every instance shares it; it holds the status from the last call that assigns it,
     * and methods that report through a local status leave it unchanged.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Static gate read by readAuthDeviceInfoList and connectBleKitchenDevice; while it is false
     * both report ERROR_NOT_INIT_SDK.
     */
    static boolean initialized = false;

    /**
     * Builds data only when every caller value matches the hmac contents; any mismatch or parse
     * failure logs the reason and returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance,
            int secResistance, int heartRate, String hmac, Date measureTime) {
        // With resistance encryption enabled this path is refused before the hmac is even
        // unpacked.
        if (FileDataRegistry.isEncryptionEnabled()) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        // A null result means the hmac could not be unpacked, so there is nothing to check the
        // caller's values against.
        String json = YLPacker.unpack(hmac);
        if (json == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "hmac 不合法，无法进行解析");
            return null;
        }
        // Defaults kept when the optional keys are absent: empty MAC, category 0 and flag 0.
        String mac = "";
        int category = 0;
        int userScaleFlag = 0;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // model_id, weight, measure_time, resistance_50 and resistance_500 are required; a
            // missing key or wrong type throws JSONException, which the catch below turns into
            // null.
            String hModelId = jsonObject.getString("model_id");
            double hWeight = jsonObject.getDouble("weight");
            Object hMeasureTime = jsonObject.get("measure_time");
            int hResistance50 = jsonObject.getInt("resistance_50");
            int hResistance500 = jsonObject.getInt("resistance_500");
            // optInt yields 0 when heart_rate is absent, so the caller must then pass 0 to pass
            // the heart-rate check.
            int hHeartRate = jsonObject.optInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }
            if (jsonObject.has("user_scale_flag")) {
                userScaleFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // Weights may differ by up to 0.5: 60.3 against 60.7 passes, while 60.0 against 60.6
            // fails.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            // 测量时间格式与 hmac 中的格式保持一致（字符串或秒级时间戳）
            String measureTimeText = hMeasureTime instanceof String
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measureTime)
                    : String.valueOf(measureTime.getTime() / 1000L);
            // The date pattern uses the device's default time zone; in the numeric case, a Date of
            // 12345678 ms gives "12345", because integer division drops the fractional second.
            if (!String.valueOf(hMeasureTime).equalsIgnoreCase(measureTimeText)) {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0",
                        "上传时间不一致,measureTime=" + measureTimeText + ",hMeaureTime=" + hMeasureTime);
                return null;
            }
            // The hmac model id must be non-empty and equal to modelId exactly, including case.
            if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0",
                        "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
                return null;
            }
            // Heart rate must match exactly, with no tolerance.
            if (hHeartRate != heartRate) {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0",
                        "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so a difference over 0.5 means any difference: 500 against 501
            // already fails; both pairs are logged on failure.
            if (Math.abs(resistance - hResistance50) > 0.5 || Math.abs(secResistance - hResistance500) > 0.5) {
                QNLogger.error("QNBleApi-qnsdkX-2.24.0",
                        "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance50);
                QNLogger.error("QNBleApi-qnsdkX-2.24.0",
                        "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The device combines the caller's modelId with the MAC from the hmac, which is empty if
        // the key was absent.
        QNBleDevice scaleDevice = new QNBleDevice().initWithModel(modelId, mac);
        storeData.setUser(user);
        storeData.setWeight(weight);
        // The stored values are 3*sec - 1.5*res and 1.5*res - sec; for res 401 and sec 300, scaled
        // is 601.5, giving 298.5 rounded to 299 and 301.5 rounded to 302.
        double scaledResistance = resistance * 1.5;
        // The BigDecimal is built from the double's text, so HALF_UP rounds the printed decimal
        // rather than its binary approximation.
        storeData.setInnerResistance50(new BigDecimal(String.valueOf(secResistance * 3 - scaledResistance))
                .setScale(0, RoundingMode.HALF_UP).intValue());
        storeData.setInnerResistance500(new BigDecimal(String.valueOf(scaledResistance - secResistance))
                .setScale(0, RoundingMode.HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setScaleCategory(category);
        storeData.setMeasureTime(measureTime);
        storeData.setUserScaleFlag(userScaleFlag);
        storeData.setDevice(scaleDevice);
        return storeData.generateScaleData();
    }

    /**
     * Sets a static BleUtils setting, so the flag is not tied to this instance.
     */
    public void setIgnoreAdvertise(boolean isIgnoreAdvertise) {
        BleUtils.setIgnoreAdvertise(isIgnoreAdvertise);
    }

    /**
     * When not initialized, the error goes to the callback, lastStatus is updated, and null is
     * returned instead of a map.
     */
    public Map<String,String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        if(!initialized){
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error("QNBleApi-qnsdkX-2.24.0","readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        Map<String,String> map = new HashMap<>();
        // The reserved key holds the registry's update time stamp as text; the other entries map
        // each internal model to its model name.
        map.put("update_time_stamp", FileDataRegistry.updateTimeStamp + "");
        List<FileData.ModelsBean> list = FileDataRegistry.models;
        // For a duplicate internal model the later entry's model wins; OK is reported only after
        // the map is complete, just before it is returned.
        for (int i = 0; i < list.size(); i++) {
            FileData.ModelsBean modelsBean = list.get(i);
            map.put(modelsBean.getInternalModel(), modelsBean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return map;
    }

    /**
     * Returns a QNBLEState ordinal, checking support, then permission, then adapter state; BLE
     * with permission but Bluetooth off yields PoweredOff.ordinal().
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOn.ordinal();
            } else if (!BleUtils.getBluetoothAdapter(context).isEnabled()) {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception e) {
        }
        // Reached when the adapter lookup throws; the exception is dropped and Unknown is
        // returned.
        return QNBLEState.Unknown.ordinal();
    }


    /**
     * Checks run in a fixed order and the first failure wins: callback, initialization, device and
     * MAC, receiver, then Bluetooth through checkBle.
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // With no callback the only trace of the failure is the log line.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // When checkBle returns false, this method returns without calling the callback itself.
        if (!checkBle(callback)) {
            return;
        }

        // The device is stored and handed to the receiver before the connection starts, so the
        // receiver already has it.
        kitchenDevice = device;
        kitchenEventReceiver.setDevice(device);
        BleScale localBleScale = new BleScale();
        localBleScale.setMac(device.getMac());
        localBleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(localBleScale);
        // OK is reported as soon as startConnect returns; the outcome of the connection does not
        // come through this callback.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // The config is kept in the KitchenConfigManager singleton, not on this instance.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // The result depends only on ScaleWspBleService.reset; false becomes ERROR_DEVICE_TYPE,
        // and lastStatus is not changed.
        if(ScaleWspBleService.reset(context)){
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        }else{
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        if (device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // The callback must be non-null, since every path after this point calls it without a
        // check.
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        int matchAlgoType = AlgorithmMatcher.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // A value of -1 means shape and goal matched no algorithm; this is the only failure here
        // that also sets lastStatus.
        if (matchAlgoType == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        // Precedence from lowest to highest: the matched value, the device default replacing 0 or
        // 10, a valid selfhood, then a device default of 1; for example, match 10 with default 3
        // gives 3, but default 1 gives 1 even with a valid selfhood.
        int useAlgoType = matchAlgoType;
        if (matchAlgoType == 10 || matchAlgoType == 0) {
            useAlgoType = device.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            useAlgoType = qnUser.getSelfhood();
        }

        if (device.getDefaultAlgorithm() == 1) {
            useAlgoType = 1;
        }

        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "切换到用户 " + qnUser);
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "fmf: " + FileDataRegistry.fmf);
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "switchUserScaleUser--秤类型:" + device.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "switchUserScaleUser--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmMatcher.convertAlgorithm(bleUser.getAthleteType(), useAlgoType));
        QNLogger.debug("QNBleApi-qnsdkX-2.24.0", "switchUserScaleUser--使用算法:" + useAlgoType + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        // Eight-electrode devices get 7 no matter what the conversion produced, because this runs
        // after it.
        if (device.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        // Only the VA manager service is used, whatever the device type; its boolean maps to OK or
        // ERROR_DEVICE_TYPE.
        boolean success = ScaleVAManagerService.getInstance(context).switchUser(bleUser);

        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    public void deleteScaleUsers(List<Integer> list, QNResultCallback callback) {
        boolean success = false;
        if (device != null) {
            // The call is routed by decoder type code; unlisted codes and a null device leave
            // success false, which is reported as ERROR_DEVICE_TYPE.
            switch (device.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                case 143:
                    success = ScaleVAManagerService.getInstance(context).deleteUser(list);
                    break;
                case 131:
                    success = ScaleWspBleService.deleteUser(context, list);
                    break;
                case 132:
                    success = ScaleNewWspService.deleteUser(context, list);
                    break;
            }
        }
        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        if (currentUser == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        boolean success = false;
        // The first matching type check wins, and the weight is passed on unchanged; a device that
        // matches none reports ERROR_DEVICE_TYPE.
        if (device.isVaScale()) {
            success = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (device.isOldWspScale()) {
            success = ScaleWspBleService.identifyWeight(context, weight);
        } else if (device.isNewWspScale()) {
            success = ScaleNewWspService.identifyWeight(context, weight);
        }

        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void setFatMeasurementSwitch(boolean turnOn, boolean continueTurnOn, QNResultCallback callback) {
        if (currentUser == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        boolean success = false;
        // Same first-match routing; a new-WSP device leaves success false and is reported as
        // ERROR_DEVICE_TYPE.
        if (device.isVaScale()) {
            success = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(turnOn, continueTurnOn);
        } else if (device.isOldWspScale()) {
            success = ScaleWspBleService.setFatMeasurementSwitch(context, turnOn, continueTurnOn);
        } else if (device.isNewWspScale()) {
            // 新版 WSP 秤不支持此开关
        } else if (device.isNormalPregnantScale()) {
            // Only turnOn reaches this service; continueTurnOn has no effect for this scale type.
            success = ScaleBleService.setMeasureFatMode(context, turnOn);
        }

        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void setBabyCarryingModelSwitch(boolean turnOn, QNResultCallback callback) {
        if (currentUser == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        boolean success = false;
        // Only VA scales can succeed; every other type reports ERROR_DEVICE_TYPE.
        if (device.isVaScale()) {
            success = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(turnOn);
        }
        if (success) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        if (rulerReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.24.0", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // As with the kitchen scale, the device is stored and handed to the receiver before the
        // service starts.
        rulerDevice = device;
        rulerReceiver.setDevice(device);

        // The tape user carries an empty user id, plus the ruler's MAC, its mode id as the
        // internal model, and its Bluetooth name.
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(device.getMac());
        tapeUser.setInternalModel(device.getModeId());
        tapeUser.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(context, tapeUser);
        // OK is reported once TapeBleService.start returns, not when the ruler actually connects.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.24.0", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");

    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Only the MAC is passed on; disconnectDevice receives the same callback and does the
        // reporting.
        disconnectDevice(device.getMac(), callback);
    }
}
