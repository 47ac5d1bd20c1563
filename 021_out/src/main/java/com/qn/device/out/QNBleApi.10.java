package com.qn.device.out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.EightResistanceData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import internal.KitchenDeviceHelper;
import internal.QNLogger;
import internal.ScaleInfo;
import internal.SdkLogger;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {


    private static final String TAG = "QNBleApi-qnsdkX-2.26.2";
    private final Context context;
    private final SdkLogger logger;
    private QNBleDevice device;
    private QNUser user;
    private QNResultCallback callback;

    private QNBleKitchenDevice kitchenDevice;



    /**
     * 校验阻抗加密的hmac并重新计算测量数据
     * @param user  用户信息
     * @param imp50  当前的50K
     * @param imp500  当前的500K
     * @param defaultHmac  体重测量时发送的hmac  默认hmac
     * @param callback  结果回调
     * @return   返回当前的数据，失败时返回null
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int imp50, int imp500, String defaultHmac, QNResultCallback callback) {
        // This method only works with resistance encryption enabled. Otherwise the callback gets
        // SHOULD_ENABLE_RES_ENCRYPT and null is returned.
        var isEnable =  ScaleInfo.isResEncryptEnabled();
        if (!isEnable) {
            QNLogger.log(TAG, "未启用阻抗加密时不能使用此方法!");
            var statusCode = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            callback.onResult(statusCode.getCode(), statusCode.getMsg());
            return null;
        }
        var  unpack =  new QNScaleStoreData();
        String json_tmp;
        // The hmac must unpack to JSON text. A null unpack result is reported as INVALIDATE_HMAC.
        if ((json_tmp =  YLPacker.unpack(defaultHmac)) == null) {
            QNLogger.log(TAG, "hmac 不合法，无法进行解析");
            var statusCode =  CheckStatus.INVALIDATE_HMAC;
            callback.onResult(statusCode.getCode(), statusCode.getMsg());
            return null;
        }
        try {
            var  json = new JSONObject(json_tmp);
            var model_id = json.getString("model_id");
            var weight = json.getDouble("weight");
            var  measure_time = json.get("measure_time");
            var resistance_50 = json.getInt("resistance_50");
            var resistance_500 = json.getInt("resistance_500");
            var hr  = json.optInt("heart_rate");
            // mac and category are optional and default to "" and 0. user_scale_flag is read
            // through QNUtils.getIntMaybeBoolean and defaults to 0 when absent.
            var mac = json.has("mac") ? json.getString("mac"): "";
            var category = json.has("category") ?  json.getInt("category") : 0;
            var user_scale_flag  =  json.has("user_scale_flag") ? QNUtils.getIntMaybeBoolean(json, "user_scale_flag")  : 0;
            Date  measureTime =  null;
            // measure_time is either a "yyyy-MM-dd HH:mm:ss" string or epoch seconds. Seconds are
            // scaled to milliseconds for Date, e.g. 60 becomes 60000.
            if (measure_time instanceof  String) {
                var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = sdf.parse((String) measure_time);
            }else {
                var aLong = Long.valueOf(measure_time.toString());
                measureTime = new Date(aLong * 1000);
            }
            if (TextUtils.isEmpty(model_id)) {
                QNLogger.log(TAG, "设备型号为空");
                var statusCode =  CheckStatus.INVALIDATE_HMAC;
                callback.onResult(statusCode.getCode(), statusCode.getMsg());
                return null;
            }else {

                var bleScaleData = new BleScaleData();

                // A zero from the calibration check at either frequency means the supplied
                // impedance does not fit the weight, so decryption is never attempted.
                if (bleScaleData.calcCalibrationPublicResistance(weight, imp50) == 0 || bleScaleData.calcCalibrationPublicResistance(weight,imp500) == 0 ) {
                    QNLogger.log(TAG, "校验失败");
                    var statusCode =  CheckStatus.DATA_VALIDATION_FAILED;
                    callback.onResult(statusCode.getCode(), statusCode.getMsg());
                    return null;
                }
                var flag = bleScaleData.calcDecryptPublicResistance(weight,imp50);
                var flag1 =  bleScaleData.calcDecryptPublicResistance(weight,imp500);
                // The impedances recovered from imp50 and imp500 must each match the stored values
                // within 0.5. For example, a stored 500 accepts a recovered 499.5 to 500.5, and
                // anything further off is rejected as inconsistent.
                if (Math.abs(flag - resistance_50)> 0.5||Math.abs(flag1 - resistance_500)>0.5) {
                    QNLogger.log(TAG, "阻抗不一致");
                    var statusCode =  CheckStatus.DATA_VALIDATION_FAILED;
                    callback.onResult(statusCode.getCode(), statusCode.getMsg());
                    return null;
                }
                var qnBleDevice = new QNBleDevice().initWithModel(model_id, mac);
                unpack.setUser(user);
                unpack.setWeight(weight);
                unpack.setInnerResistance50(resistance_50);
                unpack.setInnerResistance500(resistance_500);
                unpack.setHeartRate(hr);
                unpack.setCategory(category);
                unpack.setMeasureTime(measureTime);
                unpack.setUserScaleFlag(user_scale_flag);
                unpack.setBleDevice(qnBleDevice);
                var success =  CheckStatus.OK;
                callback.onResult(success.getCode(), success.getMsg());
                return unpack.generateScaleData();


            }

        } catch (Exception e) {
            // Any JSON, date or calculation failure ends here as INVALIDATE_HMAC with a null
            // result.
            e.printStackTrace();
            QNLogger.log(TAG, "解析hmac出错");
            var statusCode =  CheckStatus.INVALIDATE_HMAC;
            callback.onResult(statusCode.getCode(), statusCode.getMsg());
            return null;
        }
    }


    /**
     * Rebuilds scale data from an hmac without a callback and returns null on any failure.
     * lastHmac is only accepted for eight-electrode data.
     */
    public QNScaleData calculateScaleDataByHmac(QNUser qnUser, String hmac, String lastHmac) {
        try {
            QNLogger.log(TAG, "culateScaleDataByHmac   传入user " + qnUser);
            QNLogger.log(TAG, "culateScaleDataByHmac   传入hmac " + hmac);
            QNLogger.log(TAG, "culateScaleDataByHmac   传入lastHmac " + lastHmac);
            QNBleDevice qnBleDevice = HmacDataHelper.parseDevice(hmac);
            boolean isUserScale = qnBleDevice.isUserScale();
            var user = HmacDataHelper.toBleUser(qnUser, Boolean.valueOf(isUserScale));
            int method = HmacDataHelper.getMeasureMethod(qnUser, qnBleDevice);
            var json = new JSONObject(YLPacker.unpack(hmac));
            // Only an eight_flag of exactly 1 takes the eight-electrode path. A missing eight_flag
            // throws and returns null.
            var eight = (json.getInt("eight_flag") == 1) ? 1 : 0;
            var weight = json.getDouble("weight");
            var measure_time = json.get("measure_time");
            var resistance50 = Integer.valueOf(json.getInt("resistance_50"));
            var resistance500 = Integer.valueOf(json.getInt("resistance_500"));
            var heartRate = Integer.valueOf(json.optInt("heart_rate"));
            var height = json.optDouble("stature");
            BleScaleData bleScaleData;
            (bleScaleData = new BleScaleData()).setWeight(weight);
            bleScaleData.setResistance50(resistance50.intValue());
            bleScaleData.setResistance500(resistance500.intValue());
            // Raw and true resistances are both set to the hmac values.
            bleScaleData.setTrueResistance50(resistance50.intValue());
            bleScaleData.setTrueResistance500(resistance500.intValue());
            bleScaleData.setHeartRate(heartRate.intValue());
            bleScaleData.setMethod(method);
            bleScaleData.setHeight(height);
            bleScaleData.setMac(qnBleDevice.getMac());

            Date dt;
            if (measure_time instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dt = simpleDateFormat.parse((String)measure_time);
            } else {
                Long timestamp = Long.valueOf(measure_time.toString());
                dt = new Date(timestamp.longValue() * 1000L);
            }
            bleScaleData.setMeasureTime(dt);
            if (eight == 1) {
                // A non-empty lastHmac must itself be eight-electrode and carry "method". An empty
                // one is skipped and only the current hmac is used.
                if (!TextUtils.isEmpty(lastHmac)) {
                    JSONObject jsonObject = new JSONObject(YLPacker.unpack(lastHmac));
                    if (jsonObject.optInt("eight_flag") != 1) {
                        QNLogger.log(TAG, "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    boolean containMethod = jsonObject.has("method");
                    if (!containMethod) {
                        QNLogger.log(TAG, "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }
                // Eight-electrode calculation forces method 7, replacing the value from
                // getMeasureMethod.
                bleScaleData.setMethod(7);
                // The fit type is 0 for Wi-Fi capable devices and 1 otherwise.
                int fitType = qnBleDevice.isSupportWifi() ? 0 : 1;
                Pair<EightResistanceData, EightResistanceData> pair = HmacDataHelper.parseEightResistances(hmac, lastHmac);
                EightResistanceData firstResistance = (EightResistanceData)pair.first;
                EightResistanceData secondResistance = (EightResistanceData)pair.second;
                bleScaleData.calcSpecialtyBodyDataFit(fitType, user.getHeight(), user.getGender(), user.calcAge(), firstResistance.getWeight(), firstResistance.getResistanceRH20(), firstResistance.getResistanceLH20(), firstResistance.getResistanceT20(), firstResistance.getResistanceRF20(), firstResistance.getResistanceLF20(), firstResistance.getResistanceRH100(), firstResistance.getResistanceLH100(), firstResistance.getResistanceT100(), firstResistance.getResistanceRF100(), firstResistance.getResistanceLF100(), secondResistance.getWeight(), secondResistance.getResistanceRH20(), secondResistance.getResistanceLH20(), secondResistance.getResistanceT20(), secondResistance.getResistanceRF20(), secondResistance.getResistanceLF20(), secondResistance.getResistanceRH100(), secondResistance.getResistanceLH100(), secondResistance.getResistanceT100(), secondResistance.getResistanceRF100(), secondResistance.getResistanceLF100(), 0.0D, firstResistance.getTimestamp(), secondResistance.getTimestamp());
                QNScaleData qnScaleData = new QNScaleData();
                String originResistances;
                // A stored origin_resistances wins. Otherwise eleven comma-separated values are
                // built from the first set: LH, RH, LF, RF, T at 20, the same at 100, then weight.
                if (json.has("origin_resistances")) {
                    originResistances = json.getString("origin_resistances");
                } else {
                    originResistances = firstResistance.getResistanceLH20() + "," + firstResistance.getResistanceRH20() + "," + firstResistance.getResistanceLF20() + "," + firstResistance.getResistanceRF20() + "," + firstResistance.getResistanceT20() + "," + firstResistance.getResistanceLH100() + "," + firstResistance.getResistanceRH100() + "," + firstResistance.getResistanceLF100() + "," + firstResistance.getResistanceRF100() + "," + firstResistance.getResistanceT100() + "," + firstResistance.getWeight();
                }
                qnScaleData.setCur_origin_resistances(originResistances);
                qnScaleData.convertData(qnBleDevice, bleScaleData, qnUser);
                return qnScaleData;
            }
            // This is a null check, so even an empty lastHmac is refused for four-electrode data.
            if (lastHmac != null) {
                QNLogger.log(TAG, "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                return null;
            }
            // 带身高时按测量时的身高计算，之后恢复用户身高
            if (height > 0.0D) {
                // The measured stature is truncated to int, e.g. 172.8 becomes 172. It is used
                // only for init, and the user's own height is put back right after.
                int originalHeight = user.getHeight();
                user.setHeight((int)height);
                bleScaleData.init(method, user, 0);
                user.setHeight(originalHeight);
                // A stored bmi replaces the computed one, but only when stature was present.
                if (json.has("bmi"))
                    bleScaleData.setBmi(json.optDouble("bmi"));
            } else {
                bleScaleData.init(method, user, 0);
            }
            QNScaleData qnScaleData = new QNScaleData();
            qnScaleData.convertData(qnBleDevice, bleScaleData, qnUser);
            return qnScaleData;
        } catch (Exception exception) {
            exception.printStackTrace();
            QNLogger.log(TAG, "culateScaleDataByHmac出错" + exception);
            return null;
        }
    }


    /**
     * 应用OTA升级数据
     * @param data  OTA数据
     * @param callback  结果回调
     */
    public void applyOta(byte[] data, QNResultCallback callback) {
        // OTA needs both a current user and device. Without either, ERROR_DEVICE_TYPE is reported.
        if (user == null || device == null) {
            QNLogger.log(TAG, "调用applyData 分支2");
            var status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        QNLogger.log(TAG, "调用applyData 分支1");

        // Only VA scales can take OTA data. Other device types, or a refused apply, also report
        // ERROR_DEVICE_TYPE.
        boolean isApplyOVa = false;
        if (device.isVaScale()) {
            isApplyOVa = ScaleVAManagerService.getInstance(context).applyOta(data, otaListener);
        }

        if (isApplyOVa) {
             var status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            var status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }


    }

    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Only the first call builds the instance. Later calls keep it and ignore their context.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }



    private static class ContextHandler extends Handler {
        /**
         * The context is held weakly so that pending messages do not keep it alive.
         */
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = contextRef.get();
        }
    }


    private static class AsyncWorker extends KitchenDeviceHelper<QNBleApi, String, Void> {

        public AsyncWorker(QNBleApi activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute(QNBleApi activity) {


        }

        @Override
        protected Void doInBackground(QNBleApi activity, String... params) {
            // params[0] is the user JSON handed to initSdk2. An empty string or a missing callback
            // skips the init.
            var userJson = params[0];

            if (TextUtils.isEmpty(userJson) ||  activity.callback == null) {
                QNLogger.log("QNAsyncTask", "doInBackground中数据异常:" + userJson);
                return null;
            }

            activity.initSdk2(params[0], false, activity.callback);

            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi activity, Void result) {
            // The callback is cleared after every run, including skipped ones, so it is not kept
            // past this task.
            activity.callback = null;
        }



    }



}
