/*
 * Static helpers that turn one scale reading (BleScaleData) and its user (AlgorithmUser) into
 * derived body-composition figures. Simple helpers test a per-indicator bit flag, map a visceral
 * fat level or a bone value to a band, and turn a percentage of weight into a mass string through
 * ConvertUtils.splitDecimalDown. Two families compute control targets. The "Eight" methods chain a
 * height-based standard weight into standard water, protein and bone, then a muscle shortfall, a
 * fat control, a weight control and a standard weight. The others compare weight and body fat with
 * fetchStandWeight and fetchStandFat. No method keeps state between calls.
 */
package com.dravanex.scale.model;

import com.dravanex.struct.blecenter.utils.ConvertUtils;

final class ParameterUtils {

    /**
     * 体重
     */
    public static final int TYPE_WEIGHT = 1;

    /**
     * 体质指数
     */
    public static final int TYPE_BMI = 2;

    /**
     * 体脂率
     */
    public static final int TYPE_BODYFAT = 3;

    /**
     * 皮下脂肪
     */
    public static final int TYPE_SUBFAT = 4;

    /**
     * 内脏脂肪
     */
    public static final int TYPE_VISFAT = 5;

    /**
     * 水分
     */
    public static final int TYPE_WATER = 6;

    /**
     * 肌肉率
     */
    public static final int TYPE_MUSCLE = 7;

    /**
     * 骨量
     */
    public static final int TYPE_BONE = 8;

    /**
     * 基础代谢 calories
     */
    public static final int TYPE_BMR = 9;

    /**
     * 体型
     */
    public static final int TYPE_BODY_SHAPE = 10;

    /**
     * 蛋白质
     */
    public static final int TYPE_PROTEIN = 11;

    /**
     * 去脂体重
     */
    public static final int TYPE_LBM = 12;

    /**
     * 肌肉量
     */
    public static final int TYPE_MUSCLE_MASS = 13;

    /**
     * 身体年龄
     */
    public static final int TYPE_BODY_AGE = 14;

    /**
     * 身材评分
     */
    public static final int TYPE_SCORE = 15;

    /**
     * 心率
     */
    public static final int TYPE_HEART_RATE = 16;

    /**
     * 心脏指数
     */
    public static final int TYPE_HEART_INDEX = 17;

    /**
     * 脂肪肝风险等级
     */
    public static final int TYPE_FATTY_LIVER_RISK_CONTROL = 18;

    /**
     * 处理后的阻抗
     */
    public static final int TYPE_RESISTANCE_CONTROL = 19;

    /**
     * 体脂量
     */
    public static final int TYPE_FAT_MASS_INDEX = 21;

    /**
     * 肥胖度
     */
    public static final int TYPE_OBESITY_DEGREE_INDEX = 22;

    /**
     * 水分量
     */
    public static final int TYPE_WATER_CONTENT_INDEX = 23;

    /**
     * 蛋白质量
     */
    public static final int TYPE_PROTEIN_MASS_INDEX = 24;

    /**
     * 无机盐
     */
    public static final int TYPE_MINERAL_SALT_INDEX = 25;

    /**
     * 最佳视觉体重指数
     */
    public static final int TYPE_BEST_VISUAL_WEIGHT_INDEX = 26;

    /**
     * 标准体重
     */
    public static final int TYPE_STAND_WEIGHT_INDEX = 27;

    /**
     * 体重控制指数
     */
    public static final int TYPE_WEIGHT_CONTROL_INDEX = 28;

    /**
     * 体脂控制指数
     */
    public static final int TYPE_FAT_CONTROL_INDEX = 29;

    /**
     * 肌肉控制指数
     */
    public static final int TYPE_MUSCLE_CONTROL_INDEX = 30;

    /**
     * 肌肉量率
     */
    public static final int TYPE_MUSCLE_MASS_RATE_INDEX = 31;

    /**
     * 脂肪肝风险值
     */
    int TYPE_FATTY_LIVER_RISK = 32;

    /**
     * 50KHz 阻值
     */
    int TYPE_RESISTANCE_50KHZ = 33;

    /**
     * 500KHz 阻值
     */
    int TYPE_RESISTANCE_500KHZ = 34;

    /**
     * 右手肌肉量
     */
    int TYPE_RIGHT_ARM_MUSCLE_WEIGHT_INDEX = 101;

    /**
     * 左手肌肉量
     */
    int TYPE_LEFT_ARM_MUSCLE_WEIGHT_INDEX = 102;

    /**
     * 躯干肌肉量
     */
    int TYPE_TRUNK_MUSCLE_WEIGHT_INDEX = 103;

    /**
     * 右腿肌肉量
     */
    int TYPE_RIGHT_LEG_MUSCLE_WEIGHT_INDEX = 104;

    /**
     * 左腿肌肉量
     */
    int TYPE_LEFT_LEG_MUSCLE_WEIGHT_INDEX = 105;

    /**
     * 右手脂肪率
     */
    int TYPE_RIGHT_ARM_FAT_INDEX = 106;

    /**
     * 左手脂肪率
     */
    int TYPE_LEFT_ARM_FAT_INDEX = 107;

    /**
     * 躯干脂肪率
     */
    int TYPE_TRUNK_FAT_INDEX = 108;

    /**
     * 右腿脂肪率
     */
    int TYPE_RIGHT_LEG_FAT_INDEX = 109;

    /**
     * 左腿脂肪率
     */
    int TYPE_LEFT_LEG_FAT_INDEX = 110;

    /**
     * 无机盐率
     */
    int TYPE_MINERAL_SALT_RATE_INDEX = 111;

    /**
     * 骨骼肌质量
     */
    int TYPE_SKELETAL_MUSCLE_MASS = 112;

    /**
     * 右手脂肪量
     */
    int TYPE_RIGHT_ARM_FAT_MASS_INDEX = 113;

    /**
     * 左手脂肪量
     */
    int TYPE_LEFT_ARM_FAT_MASS_INDEX = 114;

    /**
     * 躯干脂肪量
     */
    int TYPE_TRUNK_FAT_MASS_INDEX = 115;

    /**
     * 右腿脂肪量
     */
    int TYPE_RIGHT_LEG_FAT_MASS_INDEX = 116;

    /**
     * 左腿脂肪量
     */
    int TYPE_LEFT_LEG_FAT_MASS_INDEX = 117;

    /**
     * 根据 bodyIndexFlag 中 indicatorType 对应的位判断该指标是否需要显示。
     *
     * 体脂率  int TYPE_BODYFAT = 3;
     * 内脏脂肪等级  int TYPE_VISFAT = 5;
     *
     * @param bodyIndexFlag：各指标是否显示的位标志;
     * @param indicatorType:指示物，用来指示具体的含义是哪个
     * @return 对应位为 1 时返回 true
     */
    public static boolean isNeedShow(long bodyIndexFlag, int indicatorType) {
        // Shifts the flag right by the type and keeps the lowest bit, so flag 8 (binary 1000)
        // gives true for type 3 and false for type 5. Java takes a long shift count modulo 64, so
        // type 101 tests bit 37.
        return (1 == ((bodyIndexFlag >> indicatorType) & 1));
    }

    /**
     * 获取脂肪肝等级
     * 1.（内脏脂肪等级：≥0&&＜8）为 0;
     * 2.（8 ≤ 内脏脂肪等级：＜10）为 1;
     * 3.（10 ≤ 内脏脂肪等级：＜13）为 2;
     * 4.（13 ≤ 内脏脂肪等级：＜15）为 3;
     * 5.（内脏脂肪等级：≥15）为 4;
     *
     * @param visfat：内脏脂肪等级;
     * @return ：返回代表风险等级的索引值; 0-4；
     */
    public static String fetchFattyLiverRiskLevel(int visfat) {
        // Starts at 0, so a negative level, which matches no branch, also yields "0"; level 9
        // takes the second branch and returns "1".
        int riskLevel = 0;
        if (visfat >= 0 && visfat < 8) {
            riskLevel = 0;
        } else if (visfat >= 8 && visfat < 10) {
            riskLevel = 1;
        } else if (visfat >= 10 && visfat < 13) {
            riskLevel = 2;
        } else if (visfat >= 13 && visfat < 15) {
            riskLevel = 3;
        } else if (visfat >= 15) {
            riskLevel = 4;
        }
        return String.valueOf(riskLevel);
    }

    /**
     * 计算体脂量
     *
     * @param weight
     * @param bodyfatRate：脂肪率
     */
    public static String fetchBodyFatMass(double weight, double bodyfatRate) {
        // 70 kg at 20 percent gives 14.0, which is handed to splitDecimalDown with 2 decimals
        // requested.
        double fatMass = weight * bodyfatRate / 100;
        return ConvertUtils.splitDecimalDown(fatMass, 2);
    }
    /**
     * 通过体重和水分率计算出水分量
     * @param weight
     * @param bodyWaterRate
     */
    public static String fetchBodyWaterMass(double weight,double bodyWaterRate) {
        // Same percent-of-weight rule as the fat mass: 70 kg at 55 percent gives 38.5.
        double bodyWaterMass = weight * bodyWaterRate / 100;
        return ConvertUtils.splitDecimalDown(bodyWaterMass, 2);
    }
    /**
     *根据体重和蛋白质百分比
     * @param weight
     * @param protein
     */
    public static String fetchProteinMass(double weight,double protein) {
        // 70 kg at 16 percent gives 11.2.
        double proteinMass = weight * protein / 100;
        return ConvertUtils.splitDecimalDown(proteinMass, 2);
    }


    /**
     * 肌肉量率
     * @param weight kg
     * @param muscleMass
     */
    public static String fetchMuscleRate(double weight,double muscleMass) {
        // Muscle mass as a percentage of weight: 70 and 40 give about 57.1, passed on with 1
        // decimal requested.
        double muscleRate = muscleMass / weight * 100;
        return ConvertUtils.splitDecimalDown(muscleRate, 1);
    }




    /**
     * 无机盐判断标准根据度量用户的体重和骨量/骨矿物质含量数据
     * @param user
     * @param data
     * @return 2 偏低，1 标准，0 偏高
     */
    public static int fetchMineralSaltLevel(AlgorithmUser user, BleScaleData data) {
        // The stored bone value is divided by 10 here, so a reading of 28 is compared as 2.8;
        // weight is used as stored.
        double bone = (double) data.getBone() / 10;
        double weight = data.getWeight();
        // Gender 1 uses the first table, and every other gender value, not only 0, falls to the
        // second. Each table splits weight into three bands and then returns 2 below the band's
        // lower bone bound, 1 within it inclusive, and 0 above it.
        if (user.getGender() == 1) {
            if (weight <= 60) {
                // The float literals widen to doubles slightly off their decimal value, so a bone
                // of exactly 2.3 is compared against about 2.29999995.
                return bone < 2.3f ? 2 : ((bone >= 2.3f && bone <= 2.7f) ? 1 : 0);
            } else if (weight < 75) {
                // Example: gender 1 at 70 kg lands in this band; bone 2.8 lies within 2.7 to 3.1
                // and returns 1.
                return bone < 2.7f ? 2 : ((bone >= 2.7f && bone <= 3.1f) ? 1 : 0);
            } else {
                return bone < 3.0 ? 2 : ((bone >= 3.0 && bone <= 3.4f) ? 1 : 0);
            }
        } else {
            if (weight <= 45) {
                return bone < 1.6f ? 2 : ((bone >= 1.6f && bone <= 2.0) ? 1 : 0);
            } else if (weight < 60) {
                return bone < 2 ? 2 : ((bone >= 2.0 && bone <= 2.4f) ? 1 : 0);
            } else {
                return bone < 2.3f ? 2 : ((bone >= 2.3f && bone <= 2.7f) ? 1 : 0);
            }
        }
    }

    /**
     * BestWeight 最佳体重
     */
    public static double calcBestWeight(AlgorithmUser user) {
        if (user.getGender() == 1) {
            // Height 170 gives 0.9 × 70 = 63 for gender 1 and 0.8 × 70 = 56 otherwise.
            return 0.9f * (user.getHeight() - 100);
        } else {
            return 0.8f * (user.getHeight() - 100);
        }
    }

    /**
     *   //W/H2 = 21 对于女性 W/H2 = 22 对于男性 W = 标准体重 H = 身高
     * @param user
     * @param data
     */
    public static double fetchEightStandardWeight(AlgorithmUser user, BleScaleData data) {
        // Gender 0 uses a BMI of 21 and any other value uses 22. Height is divided by 100 before
        // squaring, so 170 gives 1.7² × 21 ≈ 60.69 or × 22 ≈ 63.58. Only user is read.
        int eightBMI = (user.getGender() == 0) ? 21:22;
        double height = user.getHeight() / 100.0;
        return (height * height) * eightBMI;
    }

    /**
     * Adds the total Eight weight control to the measured weight, e.g. 60 + 1.49 = 61.49 for the
     * figures worked in fetchEightBodyfatControl.
     */
    public static double fetchEightStandWeight(AlgorithmUser user, BleScaleData data) {
        double weightControl = fetchEightWeightControl(user, data);
        return data.getWeight() + weightControl;
    }

    /**
     * Height 160 with gender 0 gives (219.2 − 110) × 0.45 ≈ 49.14; height 170 with any other
     * gender gives 90 × 0.7 = 63.
     */
    public static double fetchStandWeight(AlgorithmUser user) {
        if(user.getGender() == 0){
            return (user.getHeight() * 1.37f - 110) * 0.45f;
        }else {
            return (user.getHeight() - 80) * 0.7f;
        }
    }

    /**
     * fetchEightMuscleControl runs twice per call, once here and once inside
     * fetchEightBodyfatControl, so both terms use the same shortfall.
     */
    public static double fetchEightWeightControl(AlgorithmUser user, BleScaleData data) {
        double bodyfatControl = fetchEightBodyfatControl(user, data);
        double muscleControl = fetchEightMuscleControl(user, data);
        return bodyfatControl+muscleControl;
    }

    /**
     * Returns the fat mass change that brings body fat to the share c (0.23 for gender 0, 0.15
     * otherwise) of the weight after the muscle shortfall m is added: (w·c + m·c − fatMass)/(1 −
     * c). Example: gender 0, 60 kg at 30 percent, m = 5.35 gives (13.8 + 1.23 − 18)/0.77 ≈ −3.86,
     * a loss of fat.
     */
    public static double fetchEightBodyfatControl(AlgorithmUser user, BleScaleData data) {
        double mCoefficient = user.getGender() == 0 ? 0.23 : 0.15;

        double eightMuscle = fetchEightMuscleControl(user, data);
        double weight = data.getWeight();
        double bodyFat = data.getBodyfat();
        double bodyFatMass = weight * bodyFat / 100;
        // With m equal to 0 this branch gives the same value as the general formula below.
        if (eightMuscle == 0) {
            return (weight * mCoefficient - bodyFatMass) / (1 - mCoefficient);
        } else {
            return (weight * mCoefficient + eightMuscle * mCoefficient - bodyFatMass) / (1 - mCoefficient);
        }
    }
    /**
     * Compares the user's water plus protein plus bone with the standard sum, whose rates add up
     * to 0.772 of the Eight standard weight for gender 0 and about 0.850 otherwise. Only a
     * shortfall is returned, so the result is not negative.
     */
    public static double fetchEightMuscleControl(AlgorithmUser user, BleScaleData data) {
        double standWater = fetchEightStandardWater(user, data);
        double standProtein = fetchEightStandardProtein(user, data);
        double standBone = fetchEightStandardBoneMass(user, data);
        double userType = standWater + standProtein + standBone;
        // Water and protein are percentages of weight turned into mass, while bone is added as
        // stored. Example: 60 kg, 50 percent water, 15 percent protein and bone 2.5 give 41.5.
        // Against 0.772 × 60.69 ≈ 46.85 for gender 0 at height 170, the method returns about 5.35.
        double userMuscle = data.getWeight() * data.getWater() / 100 + data.getWeight() * data.getProtein() / 100 + data.getBone();
        // 实际值已超过标准值时无需增加
        double muscle_controll_index = userMuscle - userType;
        // An actual total equal to the standard goes to the else branch and returns 0 all the
        // same.
        if (muscle_controll_index > 0) {
            return 0;
        } else {
            return userType - userMuscle;
        }
    }
    public static double fetchEightStandardBoneMass(AlgorithmUser user, BleScaleData data) {
        // This rate and the water and protein rates below each multiply the same height-based
        // Eight standard weight, so all three are fixed shares of it.
        double rate = user.getGender() == 0 ? 0.05235 : 0.05782;
        return rate * fetchEightStandardWeight(user, data);
    }



    public static double fetchEightStandardWater(AlgorithmUser algorithmUser, BleScaleData bleScaleData) {
        double rate = algorithmUser.getGender() == 0 ? 0.56705 : 0.62406;
        return rate * fetchEightStandardWeight(algorithmUser, bleScaleData);
    }

    public static double fetchEightStandardProtein(AlgorithmUser algorithmUser, BleScaleData bleScaleData) {
        double rate = algorithmUser.getGender() == 0 ? 0.1526 : 0.16785;
        return rate * fetchEightStandardWeight(algorithmUser, bleScaleData);
    }

    /**
     * The three non-Eight controls share one case split, and for the same input muscle plus fat
     * equals the weight control in every case, up to rounding. Above both limits, muscle to gain
     * is a third of the excess fat mass; below both, it is two thirds of the weight gap; otherwise
     * it is 0.
     */
    public static double fetchMuscleControl(AlgorithmUser user, BleScaleData data) {
        double standWeight = fetchStandWeight(user);
        double standFat = fetchStandFat(user);
        double userWeight = data.getWeight();
        double userFat = data.getBodyfat();
        double muscle = 0;
        // Example: gender 1 at height 170 (standard 63 kg and 15 percent) with 80 kg at 25 percent
        // has an excess fat of 10 percent of 80 = 8 kg, so muscle is 8/3 ≈ 2.67.
        if (userWeight > standWeight && userFat > standFat + 1) {
            muscle = ((userFat - standFat) / 100 * userWeight) * 1 / 3;
        } else {
            // Zero applies when weight is within 1 kg of the standard or above it, or when fat is
            // at or above its standard. Only a user below both gets the gap split: 55 kg at 12
            // percent against 63 kg gives 8 × 2/3 ≈ 5.33.
            if (userWeight >= standWeight - 1 || userFat >= standFat) {
                muscle = 0;
            } else {
                muscle = (standWeight - userWeight) * 2 / 3;
            }
        }
        return muscle;
    }

    public static double fetchFatControl(AlgorithmUser user, BleScaleData data) {
        double standWeight = fetchStandWeight(user);
        double standFat = fetchStandFat(user);
        double userWeight = data.getWeight();
        double userFat = data.getBodyfat();
        double fat = 0;
        // The whole excess fat mass is to be lost, −8 for the 80 kg example; in the under case the
        // fat control is a third of the gap, 8/3 ≈ 2.67 for 55 kg.
        if (userWeight > standWeight && userFat > standFat + 1) {
            fat = -((userFat - standFat) / 100 * userWeight);
        } else {
            if (userWeight >= standWeight - 1 || userFat >= standFat) {
                fat = 0;
            } else {
                fat = (standWeight - userWeight) * 1 / 3;
            }
        }
        return fat;

    }

    public static double fetchWeightControl(AlgorithmUser user, BleScaleData data) {
        double standWeight = fetchStandWeight(user);
        double standFat = fetchStandFat(user);
        double userWeight = data.getWeight();
        double userFat = data.getBodyfat();
        double weight = 0;
        if (userWeight > standWeight && userFat > standFat + 1) {
            // Two thirds of the excess fat mass is to be lost, −5.33 for the 80 kg example, which
            // equals fat −8 plus muscle 2.67.
            weight = -((userFat - standFat) / 100 * userWeight) * 2 / 3;
        } else {
            // This test is the negation of the zero test in the muscle and fat methods, so the
            // full gap, 8 for 55 kg, is returned exactly when they split it.
            if (userWeight < standWeight - 1 && userFat < standFat) {
                weight = standWeight - userWeight;
            } else {
                weight = 0;
            }
        }
        return weight;
    }

    /**
     * Gender 1 targets 15 percent and any other value targets 22 percent.
     */
    private static double fetchStandFat(AlgorithmUser user) {
        double standFat = 0;
        if (user.getGender() == 1) {
            standFat = 15;
        } else {
            standFat = 22;
        }
        return standFat;
    }



}
