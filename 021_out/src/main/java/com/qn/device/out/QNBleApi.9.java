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

import internal.AlgorithmCalculator;
import internal.Logger;
import internal.ScaleInfo;
import support.RulerReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status codes are also kept in the static lastStatus, shared by every instance. It starts as
 * not-initialised until a check overwrites it.
 */
public class QNBleApi implements QNUnit {

    static boolean sdkInitialized;
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context context;
    private RulerReceiver rulerReceiver;
    private HeightScaleReceiver heightReceiver;

    private QNBleRulerDevice rulerDevice;
    private QNBleKitchenDevice kitchenDevice;
    private QNBleDevice device;
    private QNUser user;

    /**
     * Rebuilds scale data only when every value passed in agrees with the hmac. Any mismatch or
     * parse failure is logged and returns null.
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance, int secResistance, int heartRate,
                                         String hmac, Date measureTime) {
        final String TAG = "QNBleApi-qnsdkX-2.26.2";

        // With resistance encryption on, this method always returns null before the hmac is read.
        if (ScaleInfo.isResistanceEncryptEnabled()) {
            Logger.error(TAG, "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        // An hmac that cannot be unpacked gives a null result, not an exception.
        String unpack = YLPacker.unpack(hmac);
        if (unpack == null) {
            Logger.error(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(unpack);
            String hModel_id = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTime = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            // optInt yields 0 when heart_rate is absent, so a caller heart rate of 0 matches a
            // missing field.
            int hHeartRate = jsonObject.optInt("heart_rate");
            // mac, category and user_scale_flag are optional and default to "" and 0.
            String hMac = "";
            if (jsonObject.has("mac")) {
                hMac = jsonObject.getString("mac");
            }
            int hCate = 0;
            if (jsonObject.has("category")) {
                hCate = jsonObject.getInt("category");
            }

            int hUserFlag = 0;
            if (jsonObject.has("user_scale_flag")) {
                hUserFlag = QNUtils.getIntMaybeBoolean(jsonObject, "user_scale_flag");
            }
            // Weight may differ from the hmac weight by at most 0.5, so 60.0 against 60.4 passes
            // and 60.0 against 60.6 is rejected.
            if (Math.abs(hWeight - weight) > 0.5) {
                Logger.error(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                return null;
            }
            String toCompareMTime;
            // A string measure_time is compared with measureTime formatted as local "yyyy-MM-dd
            // HH:mm:ss". Any other type is compared with epoch seconds, so 12345678 ms becomes
            // "12345".
            if (hMeaureTime instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                toCompareMTime = sdf.format(measureTime);
            } else {
                // measureTime must be non-null. A null here throws outside the JSONException
                // catch.
                long measureTimeInSec = measureTime.getTime() / 1000;
                toCompareMTime = String.valueOf(measureTimeInSec);
            }

            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(toCompareMTime)) {
                Logger.error(TAG, "上传时间不一致,measureTime=" + toCompareMTime + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            // A null modelId never matches, because an empty or differing hmac model id returns
            // null.
            if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modelId)) {
                Logger.error(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modelId);
                return null;
            }
            if (hHeartRate != heartRate) {
                Logger.error(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so the 0.5 tolerance passes only when each resistance equals
            // the value carried in the hmac.
            if (Math.abs(resistance - hResistance_50) <= 0.5 && Math.abs(secResistance - hResistance_500) <= 0.5) {
                QNBleDevice device = new QNBleDevice().withModelIdAndMac(modelId, hMac);
                storeData.setUser(user);
                storeData.setWeight(weight);
                double innerResis50 = 1.5 * resistance;
                // With resistance=500 and secResistance=400, innerResis50 is 750, the stored 50
                // value is 3*400-750=450 and the stored 500 value is 750-400=350, each rounded
                // half up to a whole number.
                int resis50 = new BigDecimal(String.valueOf(3 * secResistance - innerResis50))
                        .setScale(0, RoundingMode.HALF_UP).intValue();
                storeData.setInnerResistance50(resis50);
                double resis500 = innerResis50 - secResistance;
                storeData.setInnerResistance500(new BigDecimal(String.valueOf(resis500))
                        .setScale(0, RoundingMode.HALF_UP).intValue());
                storeData.setHeartRate(heartRate);
                storeData.setScaleCategory(hCate);
                storeData.setMeasureTime(measureTime);
                storeData.setUserScaleFlag(hUserFlag);
                storeData.setBleDevice(device);
                return storeData.generateScaleData();
            } else {
                Logger.error(TAG, "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                Logger.error(TAG, "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        if (!BleUtils.isSupportBLE(context)) {
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasBlePermission(context)) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        try {
            if (BleUtils.getBluetoothAdapter(context).enable()) {
                return QNBLEState.PoweredOn.ordinal();
            } else if (BleUtils.getBluetoothAdapter(context).disable()) {
                return QNBLEState.PoweredOff.ordinal();
            }
            return QNBLEState.Unknown.ordinal();
        } catch (Exception e) {
            return QNBLEState.Unknown.ordinal();
        }
    }

    /**
     * 蓝牙连接设备
     * @param kitchenDevice 蓝牙厨房设备
     * @param callback 连接结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice kitchenDevice, @NonNull QNResultCallback callback) {

        // A null callback returns silently, since there is nothing to report to. Every later check
        // reports through the callback.
        if (callback == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (kitchenDevice == null || TextUtils.isEmpty(kitchenDevice.getMac())) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A kitchen connection needs heightReceiver to be set, because the device is handed to it
        // before connecting.
        if (heightReceiver == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // checkBle reports its own failure through the callback, so this only returns.
        if (!checkBle(callback)) {
            return;
        }
        this.kitchenDevice = kitchenDevice;

        // The receiver gets the device before the connection starts.
        heightReceiver.setKitchenDevice(kitchenDevice);

        BleScale bleScale = new BleScale();
        bleScale.setMac(kitchenDevice.getMac());
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(context).startConnect(bleScale);

        /**
         * 回调参数，连接结果回调
         **/
        lastStatus = CheckStatus.OK;
        // OK here means the connect request was issued, not that the device is connected.
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        Logger.info("QNBleApi-qnsdkX-2.26.2", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 配置蓝牙厨房秤
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig bleKitchenConfig) {
        KitchenConfigManager.getInstance().setConfig(bleKitchenConfig);
    }

    /**
     * 蓝牙秤恢复出厂设置
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // Reset goes only through ScaleWspBleService. A false result is reported as
        // ERROR_DEVICE_TYPE.
        if (ScaleWspBleService.reset(context)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 用户秤切换用户
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        // Needs a current device. qnUser must be non-null because it is dereferenced right after.
        if (device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        int matchAlgorithm = AlgorithmCalculator.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means no algorithm matches the user's shape and goal.
        if (matchAlgorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // Precedence, lowest to highest: a 0 or 10 match falls back to the device algorithm. A
        // valid selfhood overrides that, and a device algorithm of 1 overrides everything.
        if (matchAlgorithm == 0 || matchAlgorithm == 10) {
            matchAlgorithm = device.getDeviceAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            matchAlgorithm = qnUser.getSelfhood();
        }
        if (device.getDeviceAlgorithm() == 1) {
            matchAlgorithm = 1;
        }
        Logger.debug("QNBleApi-qnsdkX-2.26.2", "切换到用户 " + qnUser);
        Logger.debug("QNBleApi-qnsdkX-2.26.2", "fmf: " + ScaleInfo.rulerDevice);
        Logger.debug("QNBleApi-qnsdkX-2.26.2", "switchUserScaleUser--秤类型:" + device.getDeviceType());
        Logger.debug("QNBleApi-qnsdkX-2.26.2", "switchUserScaleUser--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleUser.setAlgorithm(AlgorithmCalculator.toUserScaleAlgorithm(bleUser.getAthleteType(), matchAlgorithm));
        Logger.debug("QNBleApi-qnsdkX-2.26.2",
                "switchUserScaleUser--使用算法:" + matchAlgorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());

        // Eight-electrode devices replace the converted algorithm with 7, whatever was computed
        // above.
        if (device.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        if (ScaleVAManagerService.getInstance(context).switchUser(bleUser)) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 删除用户
     */
    public void deleteScaleUsers(List<Integer> userIndexList, QNResultCallback callback) {
        boolean isSuccess = false;
        if (device != null) {
            // 按解码设备类型选择对应的服务
            switch (device.getDecoderDeviceType()) {
                case 128:
                case 129:
                case 134:
                case 143:
                    isSuccess = ScaleVAManagerService.getInstance(context).deleteUser(userIndexList);
                    break;
                case 131:
                    isSuccess = ScaleWspBleService.deleteUser(context, userIndexList);
                    break;
                case 132:
                    isSuccess = ScaleNewWspService.deleteUser(context, userIndexList);
                    break;
            }
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 更新用户秤识别体重
     */
    public void updateUserScaleIdentifyWeight(double weight, QNResultCallback callback) {
        // Both a current user and a current device are required, even though only the device picks
        // the service.
        if (user == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        // The checks run in order VA, old WSP, new WSP. The first match wins, and no match reports
        // ERROR_DEVICE_TYPE.
        if (device.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(context).identifyWeight(weight);
        } else if (device.isOldWspScale()) {
            isSuccess = ScaleWspBleService.identifyWeight(context, weight);
        } else if (device.isNewWspScale()) {
            isSuccess = ScaleNewWspService.identifyWeight(context, weight);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 开启关闭称脂肪测量
     */
    public void setFatMeasurementSwitch(boolean isOpen, boolean isDeleteHistory, QNResultCallback callback) {
        if (user == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        if (device.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(context).setFatMeasurementSwitch(isOpen, isDeleteHistory);
        } else if (device.isOldWspScale()) {
            isSuccess = ScaleWspBleService.setFatMeasurementSwitch(context, isOpen, isDeleteHistory);
        } else if (!device.isNewWspScale() && device.isNormalPregnantScale()) {
            isSuccess = ScaleBleService.setMeasureFatMode(context, isOpen);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 开启关闭孕妇秤宝宝交替功能
     */
    public void setBabyCarryingModelSwitch(boolean isOpen, QNResultCallback callback) {
        if (user == null || device == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean isSuccess = false;
        // Only VA scales support this switch. All other devices report ERROR_DEVICE_TYPE.
        if (device.isVaScale()) {
            isSuccess = ScaleVAManagerService.getInstance(context).setBabyCarryingModelSwitch(isOpen);
        }
        if (isSuccess) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置是否忽略广播数据
     */
    public void setIgnoreAdvertise(boolean isIgnore) {
        BleUtils.setIgnoreAdvertise(isIgnore);
    }

    /**
     * 返回所有需要授权设备的(model internal_model) 及此数据的最后更新时间戳
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Before SDK init this reports through the callback and returns null rather than an empty
        // map.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            Logger.error("QNBleApi-qnsdkX-2.26.2", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        Map<String, String> devInfoMap = new HashMap<>();
        // The timestamp shares the map with the model entries, so an internal model named
        // "update_time_stamp" would replace it.
        devInfoMap.put("update_time_stamp", String.valueOf(ScaleInfo.timeStamp));

        List models = ScaleInfo.models;
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean bean = (FileData.ModelsBean) models.get(i);
            // Keys are internal models and values are models. A repeated internal model keeps the
            // last entry.
            devInfoMap.put(bean.getInternalModel(), bean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return devInfoMap;
    }

    /**
     * 蓝牙连接设备
     * @param rulerDevice 身高仪设备
     * @param callback 连接结果回调
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Only the listener is checked here. The device is stored and handed to the receiver
        // before the service starts.
        if (rulerReceiver == null) {
            Logger.error("QNBleApi-qnsdkX-2.26.2", "connectRulerDevice--BleRulerListener==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        this.rulerDevice = rulerDevice;

        rulerReceiver.setRulerDevice(rulerDevice);

        TapeUser tapeUser = new TapeUser();
        // The ruler connection is started with an empty user id.
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        TapeBleService.start(context, tapeUser);

        // OK means the tape service was started, not that the device connected.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        Logger.info("QNBleApi-qnsdkX-2.26.2", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 停止蓝牙身高仪服务
     * @param rulerDevice 身高仪设备
     * @param callback 连接结果回调
     */
    public void disconnectRulerDevice(@NonNull QNBleRulerDevice rulerDevice, @NonNull QNResultCallback callback) {
        // Disconnects by MAC only, so rulerDevice must be non-null.
        disconnectDevice(rulerDevice.getMac(), callback);
    }
}
