/*
 * Validates packed hmac measurement strings from a scale and turns them into QNScaleData, and
 * starts a firmware push on VA scales. recalculateScaleData unpacks an hmac with YLPacker, checks
 * the caller's resistances against the ones stored inside it, reports a CheckStatus through the
 * QNResultCallback, and returns data only after OK. calculateScaleDataByHmac unpacks one hmac,
 * plus an optional second one for eight-electrode scales, fills a BleScaleData and converts it
 * using the user and the device derived from the hmac. applyOta needs the instance's currentUser
 * and device to be set first. One instance is kept in a nested holder and created lazily from a
 * Context.
 */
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
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import internal.ApiBridge;
import internal.BleApiTask;
import internal.FileDataRegistry;
import org.json.JSONObject;

/**
 * 秤api接口，提供hmac数据的解析等功能
 */

public class QNBleApi implements QNUnit {

    /**
     * createInstance builds a QNBleApi only when none exists, so later calls keep the first
     * instance and ignore the Context they pass.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Runs SDK initialisation as a BleApiTask, using only the first string argument and the
     * instance's stored resultCallback; clearCallback then sets that shared field back to null.
     */
    private static class InitTask extends BleApiTask<QNBleApi, String, Void> {
        public InitTask(QNBleApi apiInterface) {
            super(apiInterface);
        }

        @Override
        protected void onPreExecute(QNBleApi apiInterface) {

        }

        @Override
        protected Void doInBackground(QNBleApi apiInterface, String... strings) {
            // Needs a non-empty first argument and a callback already stored on the instance;
            // otherwise it logs and returns without initialising.
            if (TextUtils.isEmpty(strings[0]) || apiInterface.resultCallback == null) {
                internal.QNLogger.log("QNAsyncTask", "doInBackground中数据异常:" + strings[0]);
                return null;
            }
            apiInterface.initSdk2(strings[0], false, apiInterface. resultCallback);
            return null;
        }

        @Override
        protected void clearCallback(QNBleApi apiInterface, Void unused) {
            apiInterface.resultCallback = null;
        }
    }

    /**
     * Holds the Context through a WeakReference, so a pending handler does not keep that Context
     * alive.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();

        }
    }

    //--------- 全局使用到的引用变量 ---------

    private final ApiBridge bridge;
    /**
     * Used by applyOta to reach the ScaleVAManagerService singleton.
     */
    private final Context context;
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Shared with InitTask, which reads it in the background and clears it afterwards.
     */
    private QNResultCallback resultCallback;
    /**
     * applyOta refuses to run unless both currentUser and device are non-null.
     */
    private QNUser currentUser;
    private QNBleDevice device;



    /**
     * Works only when resistance encryption is enabled. The caller's res50/res500 must each give a
     * non-zero calibration value for the hmac weight. Decrypted, each must then land within 0.5 of
     * the hmac's own resistance: hmac resistance_50 = 500 with a decrypt of 500.4 passes
     * (difference 0.4), while 500.6 fails. Every early exit returns null after reporting a
     * CheckStatus.
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user, int res50, int res500, String hmac, QNResultCallback resultCallback) {
        if (!FileDataRegistry.isResEncryptEnabled()) {
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "未启用阻抗加密时不能使用此方法!");
            CheckStatus shouldEnableResEncrypt = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(shouldEnableResEncrypt.getCode(), shouldEnableResEncrypt.getMsg());
            return null;
        }

        // Created before parsing but filled only after every check has passed.
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        String unpackData;
        if ((unpackData = YLPacker.unpack(hmac)) != null) {
            try {
                JSONObject jSONObject = new JSONObject(unpackData);
                String modelId = jSONObject.getString("model_id");
                Double weight = jSONObject.getDouble("weight");
                Date date = null;
                Object obj3 = jSONObject.get("measure_time");
                int resistance50 = jSONObject.getInt("resistance_50");
                int resistance500 = jSONObject.getInt("resistance_500");
                // Optional keys fall back to defaults: heart_rate, category and user_scale_flag
                // become 0, and mac becomes an empty string.
                int heartRate = jSONObject.optInt("heart_rate");
                String mac = jSONObject.has("mac") ? jSONObject.getString("mac") : "";
                int category = jSONObject.has("category") ? jSONObject.getInt("category") : 0;
                int userScaleFlag = 0;
                if (jSONObject.has("user_scale_flag")) {
                    // Read only when the key exists and through the QNUtils helper rather than
                    // getInt; otherwise the flag stays 0.
                    userScaleFlag = QNUtils.getIntMaybeBoolean(jSONObject, "user_scale_flag");
                }
                // measure_time may be a "yyyy-MM-dd HH:mm:ss" string or a count of seconds: a
                // value of 1000 becomes Date(1000000 ms).
                if (obj3 instanceof String) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = simpleDateFormat.parse((String) obj3);
                } else {
                    date = new Date(Long.valueOf(obj3.toString()) * 1000);
                }
                // An empty model_id is rejected as INVALIDATE_HMAC only after all other fields
                // have been parsed.
                if (TextUtils.isEmpty(modelId)) {
                    internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "设备型号为空");
                    CheckStatus invaLidIDCard = CheckStatus.INVALIDATE_HMAC;
                    resultCallback.onResult(invaLidIDCard.getCode(), invaLidIDCard.getMsg());
                    return null;
                }
                BleScaleData bleScaleData = new BleScaleData();
                // 使用传入的阻抗进行校验，再与hmac中的阻抗比对
                boolean calcCal = bleScaleData.calcCalibrationPublicResistance(weight, res50) != 0 &&
                        bleScaleData.calcCalibrationPublicResistance(weight, res500) != 0;
                if (!calcCal) {
                    internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "校验失败");
                    CheckStatus dataValidationFailed = CheckStatus.DATA_VALIDATION_FAILED;
                    resultCallback.onResult(dataValidationFailed.getCode(), dataValidationFailed.getMsg());
                    return null;
                }
                // The caller's values are decrypted here and compared below with the plain
                // resistances carried in the hmac.
                double decryptResistance50 = bleScaleData.calcDecryptPublicResistance(weight, res50);
                double decryptResistance500 = bleScaleData.calcDecryptPublicResistance(weight, res500);

                if (Math.abs(decryptResistance50 - resistance50) > 0.5D || Math.abs(decryptResistance500 - resistance500) > 0.5D) {
                    internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "阻抗不一致");
                    CheckStatus dataValidationFailed = CheckStatus.DATA_VALIDATION_FAILED;
                    resultCallback.onResult(dataValidationFailed.getCode(), dataValidationFailed.getMsg());
                    return null;
                }
                // The device is rebuilt from the hmac alone, with model_id used as the name
                // together with the optional mac.
                QNBleDevice bleDevice = new QNBleDevice().initWithNameAndMac(modelId, mac);
                scaleStoreData.setUser(user);
                scaleStoreData.setWeight(weight);
                // The hmac's resistances are stored, not the caller's; the caller's values serve
                // only for the checks above.
                scaleStoreData.setInnerResistance50(resistance50);
                scaleStoreData.setInnerResistance500(resistance500);
                scaleStoreData.setHeartRate(heartRate);
                scaleStoreData.setCategory(category);
                scaleStoreData.setMeasureTime(date);
                scaleStoreData.setUserScaleFlag(userScaleFlag);
                scaleStoreData.setDevice(bleDevice);
                CheckStatus cSok = CheckStatus.OK;
                // OK is reported before generateScaleData runs, so an exception thrown there still
                // reaches the catch block and reports INVALIDATE_HMAC as well.
                resultCallback.onResult(cSok.getCode(), cSok.getMsg());
                return scaleStoreData.generateScaleData();
            } catch (Exception e) {
                e.printStackTrace();
                internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "解析hmac出错");
                CheckStatus invaLidIDCard = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(invaLidIDCard.getCode(), invaLidIDCard.getMsg());
            }

            return null;
        }
        // Reached when YLPacker.unpack returns null.
        internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "hmac 不合法，无法进行解析");
        CheckStatus invaLidIDCard = CheckStatus.INVALIDATE_HMAC;
        resultCallback.onResult(invaLidIDCard.getCode(), invaLidIDCard.getMsg());
        return null;
    }




    /**
     *  通过hmac解析,计算出秤的测量信息
     *  @param user     用户信息
     *  @param hmac     加密字符串
     *  @param lastEightHmac 八电极的第二条后面的数据，四电极测量须传null
     */
    public QNScaleData calculateScaleDataByHmac(QNUser user, String hmac,String lastEightHmac){
        // No callback is taken here: every failure, whether an exception or a rejected hmac pair,
        // only logs and returns null.
        try {
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac   传入user "+user );
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac   传入hmac "+hmac );
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac   传入lastHmac "+lastEightHmac );
            // Device and user flags come from the hmac itself; the resolved method is later
            // overridden on the eight-electrode path.
            QNBleDevice bleDevice = ScaleDataHelper.deviceFromHmac(hmac);
            BleUser bleUser = ScaleDataHelper.toBleUser(user, Boolean.valueOf(bleDevice.isUserScale()));
            int method = ScaleDataHelper.resolveMethod(user,bleDevice);

            JSONObject obj = new JSONObject(YLPacker.unpack(hmac));
            // eight_flag is required, since getInt throws when it is missing, and it selects the
            // eight- or four-electrode path.
            boolean isEight = obj.getInt("eight_flag") == 1;
            Double weight = obj.getDouble("weight");
            Date measureTime = null;
            Object objTime = obj.get("measure_time");

            if (objTime instanceof String) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = simpleDateFormat.parse((String) objTime);
            } else {
                measureTime = new Date(Long.valueOf(objTime.toString()) * 1000);
            }
            int res50 = obj.getInt("resistance_50");
            int res500 = obj.getInt("resistance_500");
            int heartRate = obj.optInt("heart_rate");
            // stature is optional; optDouble yields NaN when it is missing, and NaN > 0 is false,
            // so the four-electrode path then keeps the user's own height.
            double oldHeight = obj.optDouble("stature");
            BleScaleData scaleData = new BleScaleData();
            scaleData.setWeight(weight);
            scaleData.setResistance50(res50);
            scaleData.setResistance500(res500);
            // The "true" resistances are set to the same raw values as the plain ones.
            scaleData.setTrueResistance50(res50);
            scaleData.setTrueResistance500(res500);
            scaleData.setHeartRate(heartRate);
            scaleData.setMethod(method);
            scaleData.setHeight(oldHeight);
            scaleData.setMac(bleDevice.getMac());
            scaleData.setMeasureTime(measureTime);
            // When lastEightHmac is non-empty it must also carry eight_flag 1 and a method key, or
            // the result is null.
            if (isEight) {
                //八电极流程
                if (!TextUtils.isEmpty(lastEightHmac)) {
                    JSONObject lastObj = new JSONObject(YLPacker.unpack(lastEightHmac));
                    boolean isLastEight = lastObj.optInt("eight_flag") == 1;
                    if (!isLastEight) {
                        internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    } else {
                        if (!lastObj.has("method")) {
                            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                            return null;
                        }
                    }
                }
                // Method 7 replaces whatever resolveMethod returned.
                scaleData.setMethod(7);
                // canFit is passed as 1 for devices without wifi support and as 0 otherwise.
                boolean canFit =  !bleDevice.isSupportWifi();
                // The pair yields two sets of segment resistances, passed first and then second
                // into calcSpecialtyBodyDataFit together with their weights and timestamps.
                Pair<EightResistanceData, EightResistanceData> result = ScaleDataHelper.eightResistancePair(hmac, lastEightHmac);
                EightResistanceData first = result.first;
                EightResistanceData second = result.second;
                scaleData.calcSpecialtyBodyDataFit(canFit? 1:0,bleUser.getHeight(), bleUser.getGender(), bleUser.calcAge(),
                        first.getWeight(), first.getResistanceRH20(),first.getResistanceLH20(), first.getResistanceT20(),
                        first.getResistanceRF20(), first.getResistanceLF20(), first.getResistanceRH100(), first.getResistanceLH100(),
                        first.getResistanceT100(), first.getResistanceRF100(), first.getResistanceLF100(), second.getWeight(),
                        second.getResistanceRH20(), second.getResistanceLH20(), second.getResistanceT20(), second.getResistanceRF20(),
                        second.getResistanceLF20(), second.getResistanceRH100(), second.getResistanceLH100(), second.getResistanceT100(),
                        second.getResistanceRF100(), second.getResistanceLF100(),0 ,first.getTimestamp() ,second.getTimestamp());
                QNScaleData scaleData2 = new QNScaleData();
                String originResistances;
                // Without origin_resistances, eleven comma-separated values are built from the
                // first set in the order LH, RH, LF, RF, T at 20, then the same order at 100, then
                // the weight; this order differs from the RH-first order used in the fit call.
                if (obj.has("origin_resistances")) {
                    originResistances = obj.getString("origin_resistances");
                } else {
                    // 没有原始阻抗时用第一条数据的阻抗和体重拼接
                    originResistances = first.getResistanceLH20() + "," + first.getResistanceRH20() + ","
                            + first.getResistanceLF20() + "," + first.getResistanceRF20() + ","
                            + first.getResistanceT20() + "," + first.getResistanceLH100() + ","
                            + first.getResistanceRH100() + "," + first.getResistanceLF100() + ","
                            + first.getResistanceRF100() + "," + first.getResistanceT100() + "," + first.getWeight();
                }
                scaleData2.setCur_origin_resistances(originResistances);
                scaleData2.convertData(bleDevice, scaleData, user);
                return scaleData2;
            } else {
                //四电极流程
                if (lastEightHmac != null) {
                    internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }
                boolean hasHeightInfo = oldHeight > 0;
                if (!hasHeightInfo) {
                    scaleData.init(method,bleUser,0);
                } else {
                    // With a stature in the hmac, the BleUser height is swapped for it only during
                    // init and then restored (170.6 becomes 170). A bmi stored in the hmac then
                    // replaces the computed one.
                    int userHeight = bleUser.getHeight();
                    bleUser.setHeight((int) oldHeight);
                    scaleData.init(method,bleUser,0);
                    bleUser.setHeight(userHeight);
                    if(obj.has("bmi")){
                        scaleData.setBmi(obj.optDouble("bmi"));
                    }
                }
                QNScaleData scaleData2 = new QNScaleData();
                scaleData2.convertData(bleDevice,scaleData,user);
                return scaleData2;
            }
        }catch (Exception e){
            e.printStackTrace();
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "culateScaleDataByHmac出错"+e);
            return null;
        }
    }



    /**
     * apply ota data to device
     */
    public void applyOta(byte[] firmware, QNResultCallback resultCallback) {
        //判断当前设备分支
        if (currentUser == null || device == null) {
            // Without a current user or device the call is refused with ERROR_DEVICE_TYPE.
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "调用applyData 分支2");
            CheckStatus notFindDevice = CheckStatus.ERROR_DEVICE_TYPE;
            resultCallback.onResult(notFindDevice.getCode(), notFindDevice.getMsg());
            return;
        } else {
            internal.QNLogger.log("QNBleApi-qnsdkX-2.24.0", "调用applyData 分支1");
            boolean flag = false;
            // Only VA scales are handed to ScaleVAManagerService; every other device leaves flag
            // false.
            if (device.isVaScale()) {
                flag = ScaleVAManagerService.getInstance(context).applyOta(firmware, otaListener);
            }
            // OK reflects only the boolean returned by the service's applyOta, and a false result
            // is reported as ERROR_DEVICE_TYPE.
            if(flag){
                CheckStatus ok = CheckStatus.OK;
                resultCallback.onResult(ok.getCode(), ok.getMsg());
            }else {
                CheckStatus notSupportCommand = CheckStatus.ERROR_DEVICE_TYPE;
                resultCallback.onResult(notSupportCommand.getCode(), notSupportCommand.getMsg());
            }
        }
    }
}
