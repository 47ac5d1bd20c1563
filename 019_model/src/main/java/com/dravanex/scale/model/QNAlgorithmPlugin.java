/*
 * Turns a packed measurement string into a QNAlgorithmData result for display. algorithm unpacks
 * the string with YLPacker into JSON and builds an AlgorithmUser and a BleScaleData from its
 * fields. It then takes one of two paths: an eight-electrode path that uses segment resistances
 * plus the previous measurement, or a two-frequency resistance path that clamps resistances too
 * far from the previous ones. Both paths write the computed body fat rate back into the JSON,
 * repack it, and pass it to convertToAlgorithmData, which copies each indicator that passes its
 * index check into string fields. algorithmTeenyData is a separate route that feeds six fields
 * into QNCalTeeny and copies its public results unrounded.
 */
package com.dravanex.scale.model;

import android.text.TextUtils;

import com.dravanex.scale.model.teeny.QNCalTeeny;
import com.dravanex.struct.blecenter.utils.ConvertUtils;
import com.dravanex.struct.blecenter.utils.QNLogger;
import com.yl.pack.YLPacker;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 算法封装入口类
 * 拓展算法库调用
 */
public final class QNAlgorithmPlugin {

    /**
     * Algo core data
     *
     * @param hmac      packed measurement data created by scale
     * @param lastHmac  packed data of the last scale measurement
     * @return the algo data
     */
    public static QNAlgorithmData algorithm(final String hmac, final String lastHmac) {
        QNLogger.logD("QnAlgorithmPlugin", "传入hmac: " + hmac);
        QNLogger.logD("QnAlgorithmPlugin", "传入lastHmac: " + lastHmac);

        try {
            // Any failure from here on lands in the catch at the end and makes the method return
            // null. That includes getDouble on a missing eight-electrode key.
            JSONObject hmacJson = new JSONObject(YLPacker.unpack(hmac));

            // Get parameters from hmac
            int method = hmacJson.optInt("method");
            // For missing keys, optInt and optLong give 0, optString gives an empty string and
            // optDouble gives NaN, so absent fields reach the algorithm as those defaults rather
            // than failing.
            String mac = hmacJson.optString("mac");
            int sportMode = hmacJson.optInt("sport_mode");
            // Compared for exact equality with two fixed strings when the user is built, producing
            // the user's two boolean flags.
            String appId = hmacJson.optString("app_id");
            // Only "female" in any letter case later maps to gender 0. Any other string, including
            // the empty one for a missing key, maps to 1.
            String gender = hmacJson.optString("gender");
            int age = hmacJson.optInt("age");
            double height = hmacJson.optDouble("height");
            double weight = hmacJson.optDouble("weight");
            int heartRate = hmacJson.optInt("heart_rate");
            long bodyIndexFlag = hmacJson.optLong("body_index_flag");
            int otherTargetFlag = hmacJson.optInt("other_target_flag");
            long measureTime = hmacJson.optLong("measure_time");
            int eightFlag = hmacJson.optInt("eight_flag");
            double curBodyFatRate = hmacJson.optDouble("body_fat_rate");

            // 设置当前用户信息
            AlgorithmUser user = new AlgorithmUser(gender.toLowerCase(Locale.US).equals("female") ? 0 : 1, age, height, weight, sportMode, "YOUR_WECHAT_APP_ID".equals(appId), "YOUR_PARTNER_APP_ID".equals(appId));

            BleScaleData ex = new BleScaleData();

            // 设置算法库参数
            ex.setMac(mac);
            ex.setMeasureTime(measureTime);
            ex.setHeartRate(heartRate);
            ex.setMethod(method);
            // Weight and height are read back from user rather than from the local variables, so
            // ex gets whatever AlgorithmUser holds.
            ex.setWeight(user.getWeight());
            ex.setHeight(user.getHeight());

            // Only eight_flag equal to 1 takes this path, and it returns from inside the block.
            // The two-frequency resistance fields below are then never read.
            if (eightFlag == 1) {
                int category = hmacJson.optInt("category");
                // Unlike the opt methods, getDouble throws when a key is missing or not numeric. A
                // packet lacking any of these ten resistances therefore ends the whole call with
                // null.
                double res20Rh = hmacJson.getDouble("res20_right_arm");
                double res20Lh = hmacJson.getDouble("res20_left_arm");
                double res20T = hmacJson.getDouble("res20_trunk");
                double res20Rf = hmacJson.getDouble("res20_right_leg");
                double res20Lf = hmacJson.getDouble("res20_left_leg");
                double res100Rh = hmacJson.getDouble("res100_right_arm");
                double res100Lh = hmacJson.getDouble("res100_left_arm");
                double res100T = hmacJson.getDouble("res100_trunk");
                double res100Rf = hmacJson.getDouble("res100_right_leg");
                double res100Lf = hmacJson.getDouble("res100_left_leg");

                // These zero defaults are what the fit call receives when lastHmac is empty.
                double lastRes20Rh = 0;
                double lastRes20Lh = 0;
                double lastRes20T = 0;
                double lastRes20Rf = 0;
                double lastRes20Lf = 0;
                double lastRes100Rh = 0;
                double lastRes100Lh = 0;
                double lastRes100T = 0;
                double lastRes100Rf = 0;
                double lastRes100Lf = 0;
                double lastWeight = 0.0;
                long lastMeasureTime = 0;

                // Overrides the method set from the packet, so every eight-electrode result is
                // computed with method 7 whatever the incoming value.
                ex.setMethod(7);
                // 上次测量的时间、阻抗和体重
                if (!TextUtils.isEmpty(lastHmac)) {
                    // The previous packet is read with opt methods, so its missing keys become NaN
                    // or 0 instead of failing, unlike the required keys of the current packet.
                    JSONObject lastHmacJson = new JSONObject(YLPacker.unpack(lastHmac));
                    lastMeasureTime = lastHmacJson.optLong("measure_time");
                    lastRes20Rh = lastHmacJson.optDouble("res20_right_arm");
                    lastRes20Lh = lastHmacJson.optDouble("res20_left_arm");
                    lastRes20T = lastHmacJson.optDouble("res20_trunk");
                    lastRes20Rf = lastHmacJson.optDouble("res20_right_leg");
                    lastRes20Lf = lastHmacJson.optDouble("res20_left_leg");
                    lastRes100Rh = lastHmacJson.optDouble("res100_right_arm");
                    lastRes100Lh = lastHmacJson.optDouble("res100_left_arm");
                    lastRes100T = lastHmacJson.optDouble("res100_trunk");
                    lastRes100Rf = lastHmacJson.optDouble("res100_right_leg");
                    lastRes100Lf = lastHmacJson.optDouble("res100_left_leg");
                    lastWeight = lastHmacJson.optDouble("weight");
                }


                // optDouble gives NaN for a missing body_fat_rate, and NaN > 0 is false. Such a
                // packet keeps ignoreCategory at 0 and passes its category through. A packet with
                // body_fat_rate 22.5 sends category 0 instead.
                int ignoreCategory = 0;
                // 已有体脂率时不区分类型, 传0
                if (curBodyFatRate > 0.0) {
                    ignoreCategory = 1;
                }
                // Current and previous resistances go in as matching groups, each ordered right
                // arm, left arm, trunk, right leg, left leg, first for the 20 set and then the 100
                // set. Swapping any position changes which segment a value is treated as.
                ex.calcSpecialtyBodyDataFit(ignoreCategory == 0 ? category : 0, user.getHeight(), user.getGender(), user.getAge(), user.getWeight(),
                        res20Rh, res20Lh, res20T, res20Rf, res20Lf, res100Rh, res100Lh, res100T, res100Rf, res100Lf,
                        lastRes20Rh, lastRes20Lh, lastRes20T, lastRes20Rf, lastRes20Lf, lastRes100Rh, lastRes100Lh, lastRes100T, lastRes100Rf, lastRes100Lf,
                        lastWeight, 0.0, measureTime, lastMeasureTime);

                // Writing the computed body fat back before repacking means the hmac carried by
                // the returned data holds this result rather than the value the scale sent.
                hmacJson.put("body_fat_rate", ex.getBodyfat());

                QNLogger.logE("QnAlgorithmPlugin", "八电极调用算法库得到: \n" + ex);
                return convertToAlgorithmData(ex, user, YLPacker.pack(hmacJson.toString()), bodyIndexFlag, otherTargetFlag);

            }

            // When positive, the _adjust values take precedence over the raw ones as the current
            // resistances. The raw values still go to the true-resistance setters further down.
            int resistance50 = hmacJson.optInt("resistance_50");
            int resistance500 = hmacJson.optInt("resistance_500");
            int resistance50Origin = hmacJson.optInt("resistance_50_adjust");
            int resistance500Origin = hmacJson.optInt("resistance_500_adjust");


            int curWeight50 = resistance50Origin > 0 ? resistance50Origin : resistance50;
            int curWeight500 = resistance500Origin > 0 ? resistance500Origin : resistance500;
            int lastWeight50 = 0;
            int lastWeight500 = 0;
            int currentWeight50 = 0, currentWeight500 = 0;
            // threshold and both last resistances stay 0 unless lastHmac is present and the
            // threshold is positive. In that case the clamping block below is skipped.
            double threshold = 0;

            // 上次测量的阻抗
            if (!TextUtils.isEmpty(lastHmac)) {
                // threshold comes from the current packet, not the previous one. A missing key
                // gives NaN, which fails the 0 < threshold test.
                threshold = hmacJson.optDouble("threshold");
                if (0 < threshold) {
                    JSONObject lastHmacJson = new JSONObject(YLPacker.unpack(lastHmac));
                    int lWight50 = lastHmacJson.optInt("resistance_50");
                    int lWight500 = lastHmacJson.optInt("resistance_500");
                    int lWDot50 = lastHmacJson.optInt("resistance_50_adjust");
                    int lWDot500 = lastHmacJson.optInt("resistance_500_adjust");
                    lastWeight50 = lWDot50 > 0 ? lWDot50 : lWight50;
                    lastWeight500 = lWDot500 > 0 ? lWDot500 : lWight500;

                }

            }

            // 阻抗与上次相差过大时限制在阈值范围内
            if (lastWeight50 > 0 && lastWeight500 > 0) {

                // The allowed change is 20 times the threshold. Example: threshold 2.5 gives 50,
                // and current 550 against last 480 differs by 70, so the value becomes round(480 +
                // 50) = 530. A difference of 30 would leave currentWeight50 at 0, and the
                // unclamped 550 is used below.
                double maxContrastVal = threshold * 20;
                int contrastVal50 = curWeight50 - lastWeight50;
                int contrastVal500 = curWeight500 - lastWeight500;
                if (Math.abs(contrastVal50) > maxContrastVal) {
                    if (contrastVal50 > 0) {
                        currentWeight50 = (int) Math.round(lastWeight50 + maxContrastVal);
                    } else {
                        currentWeight50 = (int) Math.round(lastWeight50 - maxContrastVal);
                    }
                }

                if (Math.abs(contrastVal500) > maxContrastVal) {
                    if (contrastVal500 > 0) {
                        currentWeight500 = (int) Math.round(lastWeight500 + maxContrastVal);
                    } else {
                        currentWeight500 = (int) Math.round(lastWeight500 - maxContrastVal);
                    }
                }

                // These keys receive the clamped values, or 0 where no clamping happened, plus the
                // previous resistances. All of them end up in the repacked hmac returned to the
                // caller.
                hmacJson.put("resistance_50_adjust", currentWeight50);
                hmacJson.put("resistance_500_adjust", currentWeight500);
                hmacJson.put("last_resistance_50_adjust", lastWeight50);
                hmacJson.put("last_resistance_500_adjust", lastWeight500);

            }

            // The true resistances always take the raw packet values. The working resistances take
            // the clamped value if one was set, otherwise the _adjust-or-raw choice from above.
            ex.setTrueResistance50(resistance50);
            ex.setTrueResistance500(resistance500);
            ex.setResistance50(currentWeight50 > 0 ? currentWeight50 : curWeight50);
            ex.setResistance500(currentWeight500 > 0 ? currentWeight500 : curWeight500);
            // init runs only after weight, height and both resistance pairs are set on ex, and the
            // body fat read on the next line comes after it.
            ex.init(method, user);
            hmacJson.put("body_fat_rate", ex.getBodyfat());
            QNLogger.logD("QnAlgorithmPlugin", "调用算法库得到:  \n" + ex);
            return convertToAlgorithmData(ex, user, YLPacker.pack(hmacJson.toString()), bodyIndexFlag, otherTargetFlag);

        } catch (Exception e) {
            // Parse and calculation errors are logged and turned into a null return, so callers
            // must handle null.
            e.printStackTrace();
            QNLogger.logE("QnAlgorithmPlugin", "algorithm error: " + e);
            return null;
        }
    }

    /**
     * Copies results from md into string fields of a new QNAlgorithmData. Each indicator is set
     * only when isNeedShow accepts its index in bodyIndexFlag, or, for most of them, whenever md
     * reports eight-electrode data. Fields not set keep whatever QNAlgorithmData starts with.
     */
    private static QNAlgorithmData convertToAlgorithmData(BleScaleData md, AlgorithmUser user, String hmac, long bodyIndexFlag, int otherTargetFlag) {
        // Direct mapping of main indicators
        QNAlgorithmData nan = new QNAlgorithmData();
        nan.setTimeStamp(String.valueOf(md.getMeasureTime()));
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 1) || (md.isEightData())) {
            // The second argument of splitDecimalDown is the number of decimals kept: 2 for masses
            // and BMI, 1 for rates and the score. Visceral fat level, BMR, body type and body age
            // use String.valueOf instead.
            nan.setWeight(ConvertUtils.splitDecimalDown(md.getWeight(), 2));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 2) || (md.isEightData())) {
            nan.setBmi(ConvertUtils.splitDecimalDown(md.getBmi(), 2));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 3) || (md.isEightData())) {
            nan.setBodyFatRate(ConvertUtils.splitDecimalDown(md.getBodyfat(), 1));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 4) || (md.isEightData())) {
            nan.setSubcutaneousFatRate(ConvertUtils.splitDecimalDown(md.getSubfat(), 1));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 5) || (md.isEightData())) {
            nan.setVisceralFatLevel(String.valueOf(md.getVisfat()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 6) || (md.isEightData())) {
            nan.setBodyWaterRate(ConvertUtils.splitDecimalDown(md.getWater(), 1));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 7) || (md.isEightData())) {
            nan.setSkeletalMuscleRate(ConvertUtils.splitDecimalDown(md.getMuscle(), 1));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 8) || (md.isEightData())) {
            nan.setBoneMass(ConvertUtils.splitDecimalDown(md.getBone(), 2));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 9) || (md.isEightData())) {
            nan.setBmr(String.valueOf(md.getBmr()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 10) || (md.isEightData())) {
            nan.setBodyType(String.valueOf(md.getBodyShape()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 11) || (md.isEightData())) {
            nan.setProteinRate(ConvertUtils.splitDecimalDown(md.getProtein(), 1));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 12) || (md.isEightData())) {
            nan.setLeanBodyMass(ConvertUtils.splitDecimalDown(md.getLbm(), 2));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 13) || (md.isEightData())) {
            nan.setMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscleMass(), 2));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 14) || (md.isEightData())) {
            nan.setBodyAge(String.valueOf(md.getBodyAge()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 15) || (md.isEightData())) {
            nan.setHealthScore(ConvertUtils.splitDecimalDown(md.getScore(), 1));
        }
        // Heart rate and heart index are the only indicators here not forced by eight-electrode
        // data, and heart rate also needs a positive reading.
        if (md.getHeartRate() > 0 && ParameterUtils.isNeedShow(bodyIndexFlag, 16)) {
            nan.setHeartRate(String.valueOf(md.getHeartRate()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 17)) {
            nan.setHeartIndex(ConvertUtils.splitDecimalDown(md.getHeartIndex(), 1));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 18) || (md.isEightData())) {
            nan.setFattyLiverRiskLevel(ParameterUtils.fetchFattyLiverRiskLevel(md.getVisfat()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 19) || (md.isEightData())) {
            // Index 19 fills both resistance fields with "0"; the measured resistances are not
            // copied.
            nan.setRes50KHZ("0");
            nan.setRes500KHZ("0");
        }

        //八电极分段数据
        if (md.isEightData()) {
            nan.setLeftArmBodyfatRate(ConvertUtils.splitDecimalDown(md.getFatLH(), 2));
            nan.setLeftLegBodyfatRate(ConvertUtils.splitDecimalDown(md.getFatLF(), 2));
            nan.setRightArmBodyfatRate(ConvertUtils.splitDecimalDown(md.getFatRH(), 2));
            nan.setRightLegBodyfatRate(ConvertUtils.splitDecimalDown(md.getFatRF(), 2));
            nan.setTrunkBodyfatRate(ConvertUtils.splitDecimalDown(md.getFatT(), 2));

            nan.setLeftArmFatMass(ConvertUtils.splitDecimalDown(md.getFatLH() * md.getWeight() / 100.0, 2));
            nan.setLeftLegFatMass(ConvertUtils.splitDecimalDown(md.getFatLF() * md.getWeight() / 100.0, 2));
            nan.setRightArmFatMass(ConvertUtils.splitDecimalDown(md.getFatRH() * md.getWeight() / 100.0, 2));
            nan.setRightLegFatMass(ConvertUtils.splitDecimalDown(md.getFatRF() * md.getWeight() / 100.0, 2));
            nan.setTrunkFatMass(ConvertUtils.splitDecimalDown(md.getFatT() * md.getWeight() / 100.0, 2));

            nan.setLeftArmMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscleLH(), 2));
            nan.setLeftLegMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscleLF(), 2));
            nan.setRightArmMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscleRH(), 2));
            nan.setRightLegMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscleRF(), 2));
            nan.setTrunkMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscleT(), 2));
            nan.setSkeletalMuscleMass(ConvertUtils.splitDecimalDown(md.getMuscle() * md.getWeight() / 100.0, 2));

            // Mineral salt rate is what remains of 100 after the protein, body fat and water
            // rates. For example, 100 - 18 - 20 - 55 gives 7.0, kept to one decimal.
            String mineralSaltRate = ConvertUtils.splitDecimalDown(100.0 - md.getProtein() - md.getBodyfat() - md.getWater(), 1);
            nan.setMineralSaltRate(mineralSaltRate);
        }

        // Indicators 21 to 31 are also forced when otherTargetFlag is exactly 1, not only for
        // eight-electrode data. Index 20 is not checked anywhere here.
        boolean allOtherTarget = md.isEightData() || (otherTargetFlag == 1);
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 21) || allOtherTarget) {
            nan.setBodyFatMass(ParameterUtils.fetchBodyFatMass(md.getWeight(), md.getBodyfat()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 22) || allOtherTarget) { // 肥胖度
            if (md.isEightData()) {
                // For eight-electrode data, obesity is weight as a percentage of standard weight
                // with no bounds. For example, 72 kg against a standard of 60 gives 120.0.
                double standardWeight = ParameterUtils.fetchEightStandardWeight(user, md);
                double obesity = (md.getWeight() / standardWeight) * 100;
                String str = ConvertUtils.splitDecimalDown(obesity, 1);
                nan.setObesity(str);
            } else {
                double standardWeight = ParameterUtils.fetchStandWeight(user);
                // This branch reads weight from user rather than md and gives the excess over
                // standard weight. The same 72 against 60 gives 20.0. The clamp turns any weight
                // under standard into 0.0 and anything above double the standard into 100.0.
                double obesity = (user.getWeight() - standardWeight) * 100 / standardWeight;
                if (obesity > 100.0) {
                    obesity = 100.0;
                }
                if (obesity < 0.0) {
                    obesity = 0.0;
                }
                String str = ConvertUtils.splitDecimalDown(obesity, 1);
                nan.setObesity(str);
            }
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 23) || allOtherTarget) { // 水分量
            nan.setBodyWaterMass(ParameterUtils.fetchBodyWaterMass(md.getWeight(), md.getWater()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 24) || allOtherTarget) { // 蛋白质量
            nan.setProteinMass(ParameterUtils.fetchProteinMass(md.getWeight(), md.getProtein()));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 25) || allOtherTarget) { // 矿物盐水平
            nan.setMineralLevel(String.valueOf(ParameterUtils.fetchMineralSaltLevel(user, md)));
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 26) || allOtherTarget) {
            nan.setDreamWeight(ConvertUtils.splitDecimalDown(ParameterUtils.calcBestWeight(user), 2)); // 梦想体重
        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 27) || allOtherTarget) {
            // Standard weight, weight control, fat control and muscle control each have an
            // eight-electrode variant that also takes md, chosen by the same isEightData test.
            if (md.isEightData()) {
                nan.setStandWeight(ConvertUtils.splitDecimalDown(ParameterUtils.fetchEightStandWeight(user, md), 2)); // 标准体重
            } else {
                nan.setStandWeight(ConvertUtils.splitDecimalDown(ParameterUtils.fetchStandWeight(user), 2)); // 标准体重
            }

        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 28) || allOtherTarget) {
            if (md.isEightData()) {
                nan.setWeightControl(ConvertUtils.splitDecimalDown(ParameterUtils.fetchEightWeightControl(user, md), 2));  // 体重控制
            } else {
                nan.setWeightControl(ConvertUtils.splitDecimalDown(ParameterUtils.fetchWeightControl(user, md), 2)); // 体重控制
            }

        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 29) || allOtherTarget) {
            if (md.isEightData()) {
                nan.setBodyFatControl(ConvertUtils.splitDecimalDown(ParameterUtils.fetchEightBodyfatControl(user, md), 2)); // 脂肪控制
            } else {
                nan.setBodyFatControl(ConvertUtils.splitDecimalDown(ParameterUtils.fetchFatControl(user, md), 2)); // 脂肪控制
            }

        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 30) || allOtherTarget) {
            if (md.isEightData()) {
                nan.setMuscleMassControl(ConvertUtils.splitDecimalDown(ParameterUtils.fetchEightMuscleControl(user, md), 2)); // 肌肉控制
            } else {
                nan.setMuscleMassControl(ConvertUtils.splitDecimalDown(ParameterUtils.fetchMuscleControl(user, md), 2)); // 肌肉控制
            }

        }
        if (ParameterUtils.isNeedShow(bodyIndexFlag, 31) || allOtherTarget) {
            nan.setMuscleRate(ParameterUtils.fetchMuscleRate(md.getWeight(), md.getMuscleMass())); // 肌肉率
        }
        // The stored hmac is the repacked string from the caller, so it includes the fields the
        // caller wrote back, such as body_fat_rate.
        nan.setHmac(hmac);
        QNLogger.logD("QnAlgorithmPlugin", "调用算法库得到:  \n" + nan);
        return nan;
    }

    /**
     * Teeny 算法计算
     *
     * @param hmac hmac created by scale
     * @return the algo data
     */
    public static QNAlgorithmData algorithmTeenyData(final String hmac) {
        QNLogger.logD("QnAlgorithmPlugin", "algorithmTeenyData, 传入hmac: " + hmac);
        // Created before the try so this method never returns null. On failure it returns this
        // object either with no fields set or with only those set before the exception.
        QNAlgorithmData nan = new QNAlgorithmData();

        try {
            JSONObject hmacJson = new JSONObject(YLPacker.unpack(hmac));

            double height = hmacJson.optDouble("height");
            // Unlike in algorithm, gender is read here directly as an integer, and a missing key
            // gives 0. Missing doubles give NaN and are passed on unchanged.
            int gender = hmacJson.optInt("gender");
            int age = hmacJson.optInt("age");
            double weight = hmacJson.optDouble("weight");
            double res = hmacJson.optDouble("res");
            double secRes = hmacJson.optDouble("sec_res");

            QNCalTeeny qnCalTeeny = new QNCalTeeny();
            // The fields below are read only after generateDataSecond has run on these six inputs,
            // so this call must stay ahead of them.
            qnCalTeeny.generateDataSecond(height, gender, age, weight, res, secRes);

            // Values are copied by string concatenation with no rounding and no isNeedShow checks,
            // so each listed field is set whenever this point is reached. The hmac is stored
            // unchanged, not repacked.
            nan.setHmac(hmac);
            nan.setWeight(qnCalTeeny.weight + "");
            nan.setBmi(qnCalTeeny.bmi + "");
            nan.setBodyFatRate(qnCalTeeny.bodyfat + "");
            nan.setLeanBodyMass(qnCalTeeny.lbm + "");
            nan.setBodyWaterMass(qnCalTeeny.water + "");
            nan.setBmr(qnCalTeeny.bmr + "");
            nan.setSkeletalMuscleMass(qnCalTeeny.muscle + "");
            nan.setMuscleMass(qnCalTeeny.muscleMass + "");
            nan.setBoneMass(qnCalTeeny.bone + "");
            nan.setProteinMass(qnCalTeeny.protein + "");
            nan.setBodyType(qnCalTeeny.bodyShape + "");
            nan.setBodyFatMass(qnCalTeeny.fat + "");
            nan.setObesity(qnCalTeeny.obesity + "");
            nan.setHealthScore(qnCalTeeny.score + "");
            nan.setBodyWaterRate(qnCalTeeny.waterRatio + "");
            nan.setProteinRate(qnCalTeeny.proteinRatio + "");
            nan.setSkeletalMuscleRate(qnCalTeeny.muscleRatio + "");

        } catch (Exception e) {
            // The exception is only printed, not logged through QNLogger as in algorithm, and the
            // partly filled or empty result is still returned.
            e.printStackTrace();
        }

        return nan;
    }

}
