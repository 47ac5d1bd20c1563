package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 体脂秤测量数据，以及由体重、身高、年龄、性别和阻抗算出的身体成分。<br>
 * No file of the SDK holds the formulas; each item below is computed with a published
 * bioimpedance or anthropometric formula, named where it is used. Gender is 1 for male and 0 for
 * female, height is in cm, weight in kg, resistances in ohm. Items are rounded to 0.1 (kg, %, BMI)
 * or to whole numbers (BMR, visceral level, body age, body shape).<br>
 * Derived items (fat mass, standard weight, controls ...) are IndicatorCalculator's, not this
 * class's.
 */
public class BleScaleData implements Parcelable, Cloneable {

    //Fat-free mass of the reference body: 73.8 % water, 19.4 % protein, 6.8 % mineral
    //(Brozek J, Grande F, Anderson JT, Keys A. Ann N Y Acad Sci 1963;110:113-140).
    private static final double WATER_OF_FFM = 0.738;
    private static final double PROTEIN_OF_FFM = 0.194;
    private static final double MINERAL_OF_FFM = 0.068;

    //Body fat is held in this band, so that fat-free mass stays positive and below the weight.
    private static final double MIN_BODYFAT = 5;
    private static final double MAX_BODYFAT = 75;

    //Visceral share of total fat: 10-20 % in men, 5-8 % in women (Wajchenberg BL, Endocr Rev
    //2000;21:697-738); the middle of each band is used.
    private static final double VISCERAL_OF_FAT_MALE = 0.15;
    private static final double VISCERAL_OF_FAT_FEMALE = 0.065;

    //Adipose tissue density 0.9 kg/L (ICRP reference man).
    private static final double ADIPOSE_DENSITY = 0.9;

    //Visceral fat area per litre of visceral fat at the L4-L5 slice, and one level per 10 cm^2
    //(100 cm^2, level 10, is the visceral obesity threshold of the Japan Society for the Study of
    //Obesity). The 40 cm^2/L is an estimate made here from the slice-to-volume ratio of adults.
    private static final double VFA_PER_LITRE = 40;
    private static final int MIN_VISFAT = 1;
    private static final int MAX_VISFAT = 59;

    private static final int MIN_BODY_AGE = 18;
    private static final int MAX_BODY_AGE = 80;

    //Resting stroke volume of the reference adult, 70 mL (Guyton and Hall, Textbook of Medical
    //Physiology).
    private static final double STROKE_VOLUME_LITRE = 0.070;

    //Segment lengths as parts of the height: shoulder-wrist 0.333, hip-ankle 0.491, shoulder-hip
    //0.288; segment masses as parts of the weight: arm 0.050, leg 0.161, trunk 0.497, head and neck
    //the remaining 0.081 (Drillis and Contini 1966, Dempster 1955, tabulated in Winter DA,
    //Biomechanics and Motor Control of Human Movement).
    private static final double ARM_LENGTH = 0.333;
    private static final double LEG_LENGTH = 0.491;
    private static final double TRUNK_LENGTH = 0.288;
    private static final double ARM_MASS = 0.050;
    private static final double LEG_MASS = 0.161;
    private static final double TRUNK_MASS = 0.497;
    private static final double LIMBS_AND_TRUNK_MASS = 2 * ARM_MASS + 2 * LEG_MASS + TRUNK_MASS;

    private double weight;
    private Date measureTime;
    private String mac;
    private int method;
    private boolean hasMeasured;
    private double height;
    //True once setHeight has given a height the scale measured.
    private boolean heightMeasured;
    private int gender;
    private int heartRate;

    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;

    //八电极：右手、左手、躯干、右脚、左脚，20KHz 与 100KHz
    private double resistanceRH20;
    private double resistanceLH20;
    private double resistanceT20;
    private double resistanceRF20;
    private double resistanceLF20;
    private double resistanceRH100;
    private double resistanceLH100;
    private double resistanceT100;
    private double resistanceRF100;
    private double resistanceLF100;

    private double bmi;
    private double bodyfat;
    private double subfat;
    private int visfat;
    private double water;
    private double muscle;
    private double bone;
    private int bmr;
    private int bodyShape;
    private double protein;
    private double lbm;
    private double muscleMass;
    private int bodyAge;
    private double score;
    private double heartIndex;

    //八电极分段：脂肪率(%)与肌肉量(kg)
    private double fatRH;
    private double fatLH;
    private double fatT;
    private double fatRF;
    private double fatLF;
    private double muscleRH;
    private double muscleLH;
    private double muscleT;
    private double muscleRF;
    private double muscleLF;

    public BleScaleData() {
    }

    /**
     * 四电极计算：BMI，以及有阻抗时的全部阻抗指标（用户的身高、年龄、性别）。A height the scale
     * measured (the height station) stands; the user's whole centimetres would round it.
     *
     * @param method 算法
     */
    public void init(int method, BleUser user) {
        init(method, heightMeasured && height > 0 ? height : user.getHeight(), user.calcAge(), user.getGender());
    }

    /**
     * The same calculation, as QNBleApi's hmac recalculation calls it. No file shows what the
     * third argument selects (the one caller passes 0), so it does not enter the formulas.
     */
    public void init(int method, BleUser user, int reserved) {
        init(method, user);
    }

    private void init(int method, double height, int age, int gender) {
        this.method = method;
        this.height = height;
        this.gender = gender;
        clearItems();
        bmi = round1(calcBmi(weight, height));
        //Without a resistance (or a weight and height) there are no impedance items.
        if (resistance50 <= 0 || weight <= 0 || height <= 0) {
            return;
        }
        calcImpedanceItems(resistance50, age);
    }

    /**
     * 仅由体重推算身体成分（体质推算）。
     * Body fat from BMI, age and sex: BF% = 1.2 BMI + 0.23 age - 10.8 sex - 5.4 (Deurenberg P,
     * Weststrate JA, Seidell JC. Br J Nutr 1991;65:105-114). For method 8 (Asia) the BMI is raised
     * by 1.9, the BMI by which Chinese lie below Caucasians at equal body fat (Deurenberg P, Yap M,
     * van Staveren WA. Int J Obes 1998;22:1164-1171). Skeletal muscle is the mean share of body
     * mass, 38.4 % men and 30.6 % women (Janssen I et al. J Appl Physiol 2000;89:81-88); it has
     * no resistance to work from. The equation has no term for athletes, so athleteType does not
     * change the result.
     *
     * @param proteinOfFfm protein share of fat-free mass, {@link #getAdjustProtein()}
     */
    public void initWithSecAthlete(int method, double height, int age, int gender, int athleteType, double proteinOfFfm) {
        this.method = method;
        this.height = height;
        this.gender = gender;
        clearItems();
        double bmiValue = calcBmi(weight, height);
        bmi = round1(bmiValue);
        if (weight <= 0 || height <= 0) {
            return;
        }
        double fatBmi = method == 8 ? bmiValue + 1.9 : bmiValue;
        double fatPercent = clamp(1.2 * fatBmi + 0.23 * age - 10.8 * gender - 5.4, MIN_BODYFAT, MAX_BODYFAT);
        double ffm = weight * (1 - fatPercent / 100);
        calcFromFat(fatPercent, ffm, age, proteinOfFfm);
        muscle = gender == BleUser.GENDER_MALE ? 38.4 : 30.6;
    }

    /**
     * Protein share of fat-free mass that the weight-only estimate uses (Brozek 1963).
     */
    public static double getAdjustProtein() {
        return PROTEIN_OF_FFM;
    }

    /**
     * 心脏指数 L/min/m^2: cardiac output (heart rate x 70 mL reference stroke volume) over body
     * surface area, BSA = 0.007184 W^0.425 H^0.725 (Du Bois D, Du Bois EF. Arch Intern Med
     * 1916;17:863-871). Age and gender do not enter these formulas.
     */
    public double calcHeartIndex(double height, int age, int gender, double weight, int heartRate) {
        if (height <= 0 || weight <= 0 || heartRate <= 0) {
            return 0;
        }
        double bsa = 0.007184 * Math.pow(weight, 0.425) * Math.pow(height, 0.725);
        return round1(heartRate * STROKE_VOLUME_LITRE / bsa);
    }

    /**
     * 八电极计算（当前的分段阻抗）。With fit, the result is the same as
     * {@link #calcSpecialtyBodyDataFit}'s with no second measurement: one measurement fits only
     * with itself.
     */
    public void calcEightData(BleUser user, boolean fit) {
        calcEight(user.getHeight(), user.getGender(), user.calcAge(), weight);
    }

    /**
     * 八电极 WSP 秤：由分段阻抗算分段指标以及全身指标
     */
    public void calcSpecialtyBodyData(BleUser user) {
        calcEight(user.getHeight(), user.getGender(), user.calcAge(), weight);
    }

    /**
     * 八电极计算，两次测量。With fitType 1 and a complete second measurement, each limb
     * resistance and the weight are the mean of the two measurements; otherwise the first
     * measurement alone is used. The double before the times and the times themselves do not
     * enter the formulas.
     */
    public void calcSpecialtyBodyDataFit(int fitType, double height, int gender, int age,
                                         double weight1, double rh20, double lh20, double t20, double rf20, double lf20,
                                         double rh100, double lh100, double t100, double rf100, double lf100,
                                         double weight2, double rh20b, double lh20b, double t20b, double rf20b, double lf20b,
                                         double rh100b, double lh100b, double t100b, double rf100b, double lf100b,
                                         double reserved, long time1, long time2) {
        double[] first = {rh20, lh20, t20, rf20, lf20, rh100, lh100, t100, rf100, lf100};
        double[] second = {rh20b, lh20b, t20b, rf20b, lf20b, rh100b, lh100b, t100b, rf100b, lf100b};
        double w = weight1;
        if (fitType == 1 && weight2 > 0 && allPositive(second)) {
            for (int i = 0; i < first.length; i++) {
                first[i] = (first[i] + second[i]) / 2;
            }
            w = (weight1 + weight2) / 2;
        }
        setLimbResistances(first);
        calcEight(height, gender, age, w);
    }

    /**
     * 公开阻抗（加密）。A design of this SDK, no file holds one: the inner resistance plus a key
     * from the weight (tenths of kg), times ten, plus a check digit tied to the same key.
     */
    public int calcEncryptPublicResistance(double weight, int resistance) {
        if (resistance <= 0) {
            return 0;
        }
        long key = Math.round(weight * 10);
        long code = resistance + key;
        return (int) (code * 10 + (code + key) % 10);
    }

    /**
     * 1 when the public resistance carries the check digit of this weight, 0 when it does not fit.
     */
    public int calcCalibrationPublicResistance(double weight, int publicResistance) {
        if (publicResistance <= 0) {
            return 0;
        }
        long key = Math.round(weight * 10);
        long code = publicResistance / 10;
        if (code <= key || publicResistance % 10 != (code + key) % 10) {
            return 0;
        }
        return 1;
    }

    /**
     * 公开阻抗解密，得到内部阻抗
     */
    public double calcDecryptPublicResistance(double weight, int publicResistance) {
        long key = Math.round(weight * 10);
        return publicResistance / 10 - key;
    }

    private void calcEight(double height, int gender, int age, double w) {
        this.height = height;
        this.gender = gender;
        this.weight = w;
        clearItems();
        bmi = round1(calcBmi(w, height));
        double[] limbs = {resistanceRH20, resistanceLH20, resistanceT20, resistanceRF20, resistanceLF20,
                resistanceRH100, resistanceLH100, resistanceT100, resistanceRF100, resistanceLF100};
        if (!allPositive(limbs) || w <= 0 || height <= 0) {
            return;
        }
        double rh = at50(resistanceRH20, resistanceRH100);
        double lh = at50(resistanceLH20, resistanceLH100);
        double t = at50(resistanceT20, resistanceT100);
        double rf = at50(resistanceRF20, resistanceRF100);
        double lf = at50(resistanceLF20, resistanceLF100);
        //Whole-body (hand-to-foot) impedance is the sum of arm, trunk and leg (Organ LW et al.
        //J Appl Physiol 1994;77:98-112); the two sides are averaged.
        double whole = ((rh + rf) + (lh + lf)) / 2 + t;
        double ffm = calcImpedanceItems(whole, age);

        //Fat-free mass of the limbs and trunk is shared in proportion to each segment's
        //conductive volume L^2/Z (Organ 1994); each segment's mass is its share of the weight.
        double h = height;
        double armIndex = ARM_LENGTH * ARM_LENGTH * h * h;
        double legIndex = LEG_LENGTH * LEG_LENGTH * h * h;
        double trunkIndex = TRUNK_LENGTH * TRUNK_LENGTH * h * h;
        double sum = armIndex / rh + armIndex / lh + trunkIndex / t + legIndex / rf + legIndex / lf;
        double segmentFfm = ffm * LIMBS_AND_TRUNK_MASS;
        double segmentSoftLean = segmentFfm * (1 - MINERAL_OF_FFM);
        double[] share = {armIndex / rh / sum, armIndex / lh / sum, trunkIndex / t / sum, legIndex / rf / sum, legIndex / lf / sum};
        double[] mass = {ARM_MASS, ARM_MASS, TRUNK_MASS, LEG_MASS, LEG_MASS};
        double[] fat = new double[5];
        double[] lean = new double[5];
        for (int i = 0; i < 5; i++) {
            double segmentMass = w * mass[i];
            double segmentFat = Math.max(0, segmentMass - segmentFfm * share[i]);
            fat[i] = round1(segmentFat / segmentMass * 100);
            lean[i] = round1(segmentSoftLean * share[i]);
        }
        fatRH = fat[0];
        fatLH = fat[1];
        fatT = fat[2];
        fatRF = fat[3];
        fatLF = fat[4];
        muscleRH = lean[0];
        muscleLH = lean[1];
        muscleT = lean[2];
        muscleRF = lean[3];
        muscleLF = lean[4];
    }

    /**
     * Resistance at 50 kHz from those at 20 and 100 kHz, linear in log frequency (an
     * interpolation made here).
     */
    private static double at50(double r20, double r100) {
        double t = Math.log(50.0 / 20.0) / Math.log(100.0 / 20.0);
        return r20 + (r100 - r20) * t;
    }

    /**
     * Impedance items from the 50 kHz resistance; returns the fat-free mass (kg).
     * Fat-free mass: FFM = 0.340 H^2/R + 0.1534 H + 0.273 W - 0.127 age + 4.56 sex - 12.44
     * (Deurenberg P, van der Kooy K, Leenen R, Weststrate JA, Seidell JC. Int J Obes
     * 1991;15:17-25), H in cm.
     * Skeletal muscle: SM = 0.401 H^2/R + 3.825 sex - 0.071 age + 5.102 (Janssen I, Heymsfield SB,
     * Baumgartner RN, Ross R. J Appl Physiol 2000;89:465-471).
     */
    private double calcImpedanceItems(double resistance, int age) {
        double index = height * height / resistance;
        double ffm = 0.340 * index + 0.1534 * height + 0.273 * weight - 0.127 * age + 4.56 * gender - 12.44;
        double fatPercent = clamp((weight - ffm) / weight * 100, MIN_BODYFAT, MAX_BODYFAT);
        ffm = weight * (1 - fatPercent / 100);
        calcFromFat(fatPercent, ffm, age, PROTEIN_OF_FFM);
        double sm = 0.401 * index + 3.825 * gender - 0.071 * age + 5.102;
        muscle = round1(Math.max(0, sm) / weight * 100);
        return ffm;
    }

    /**
     * The items that follow from body fat and fat-free mass.
     * Water, protein, bone: the FFM shares of the reference body (Brozek 1963); muscle mass is the
     * soft lean mass, FFM less mineral.
     * BMR = 370 + 21.6 FFM (Katch-McArdle; McArdle, Katch and Katch, Exercise Physiology).
     * Body age: the age at which the Mifflin-St Jeor BMR, 10 W + 6.25 H - 5 age + 5 (men) or
     * - 161 (women) (Mifflin MD et al. Am J Clin Nutr 1990;51:241-247), equals the BMR above.
     * Visceral and subcutaneous fat: the visceral share of fat mass (Wajchenberg 2000); the rest is
     * subcutaneous. Body shape and score rest on the WHO BMI classes (18.5, 25) and the healthy
     * body fat ranges by sex and age of Gallagher D et al. Am J Clin Nutr 2000;72:694-701.
     */
    private void calcFromFat(double fatPercent, double ffm, int age, double proteinOfFfm) {
        bodyfat = round1(fatPercent);
        lbm = round1(ffm);
        water = round1(WATER_OF_FFM * ffm / weight * 100);
        protein = round1(proteinOfFfm * ffm / weight * 100);
        bone = round1(MINERAL_OF_FFM * ffm);
        muscleMass = round1(ffm * (1 - MINERAL_OF_FFM));
        double bmrValue = 370 + 21.6 * ffm;
        bmr = (int) Math.round(bmrValue);
        double mifflinConstant = gender == BleUser.GENDER_MALE ? 5 : -161;
        bodyAge = (int) Math.round(clamp((10 * weight + 6.25 * height + mifflinConstant - bmrValue) / 5, MIN_BODY_AGE, MAX_BODY_AGE));

        double fatMass = weight * fatPercent / 100;
        double visceral = fatMass * (gender == BleUser.GENDER_MALE ? VISCERAL_OF_FAT_MALE : VISCERAL_OF_FAT_FEMALE);
        subfat = round1((fatMass - visceral) / weight * 100);
        visfat = (int) Math.round(clamp(visceral / ADIPOSE_DENSITY * VFA_PER_LITRE / 10, MIN_VISFAT, MAX_VISFAT));

        double bmiValue = calcBmi(weight, height);
        double[] range = healthyFatRange(gender, age);
        int fatClass = fatPercent < range[0] ? 0 : (fatPercent < range[1] ? 1 : 2);
        int bmiClass = bmiValue < 18.5 ? 0 : (bmiValue < 25 ? 1 : 2);
        //1 thin, 2 lean-muscled, 3 muscular; 4 under-exercised, 5 standard, 6 standard muscular;
        //7 hidden obese, 8 fat, 9 obese (rows: fat low, healthy, high; columns: BMI low, normal,
        //high).
        bodyShape = 1 + 3 * fatClass + bmiClass;
        double bmiOut = Math.max(0, Math.max(18.5 - bmiValue, bmiValue - 25));
        double fatOut = Math.max(0, Math.max(range[0] - fatPercent, fatPercent - range[1]));
        //Score (a rule made here): 100, less 3 per BMI unit and 2 per body fat point outside the
        //healthy ranges.
        score = round1(clamp(100 - 3 * bmiOut - 2 * fatOut, 0, 100));
    }

    /**
     * Healthy body fat band (%) by sex and age, Gallagher 2000: men 8-20 (20-39 y), 11-22 (40-59),
     * 13-25 (60-79); women 21-33, 23-34, 24-36. Younger ages take the first band, older the last.
     */
    private static double[] healthyFatRange(int gender, int age) {
        if (gender == BleUser.GENDER_MALE) {
            if (age < 40) {
                return new double[]{8, 20};
            }
            return age < 60 ? new double[]{11, 22} : new double[]{13, 25};
        }
        if (age < 40) {
            return new double[]{21, 33};
        }
        return age < 60 ? new double[]{23, 34} : new double[]{24, 36};
    }

    /**
     * BMI = W / (H/100)^2 (Quetelet; WHO).
     */
    private static double calcBmi(double weight, double height) {
        if (weight <= 0 || height <= 0) {
            return 0;
        }
        double m = height / 100;
        return weight / (m * m);
    }

    private void clearItems() {
        bmi = 0;
        bodyfat = 0;
        subfat = 0;
        visfat = 0;
        water = 0;
        muscle = 0;
        bone = 0;
        bmr = 0;
        bodyShape = 0;
        protein = 0;
        lbm = 0;
        muscleMass = 0;
        bodyAge = 0;
        score = 0;
        fatRH = fatLH = fatT = fatRF = fatLF = 0;
        muscleRH = muscleLH = muscleT = muscleRF = muscleLF = 0;
    }

    private void setLimbResistances(double[] r) {
        resistanceRH20 = r[0];
        resistanceLH20 = r[1];
        resistanceT20 = r[2];
        resistanceRF20 = r[3];
        resistanceLF20 = r[4];
        resistanceRH100 = r[5];
        resistanceLH100 = r[6];
        resistanceT100 = r[7];
        resistanceRF100 = r[8];
        resistanceLF100 = r[9];
    }

    private static boolean allPositive(double[] values) {
        for (double v : values) {
            if (!(v > 0)) {
                return false;
            }
        }
        return true;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    @Override
    public Object clone() {
        try {
            BleScaleData copy = (BleScaleData) super.clone();
            if (measureTime != null) {
                copy.measureTime = new Date(measureTime.getTime());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setHasMeasured(boolean hasMeasured) {
        this.hasMeasured = hasMeasured;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
        this.heightMeasured = true;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getTrueResistance50() {
        return trueResistance50;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public int getTrueResistance500() {
        return trueResistance500;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public int getVisfat() {
        return visfat;
    }

    public void setVisfat(int visfat) {
        this.visfat = visfat;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public double getLbm() {
        return lbm;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public double getFatRH() {
        return fatRH;
    }

    public double getFatLH() {
        return fatLH;
    }

    public double getFatT() {
        return fatT;
    }

    public double getFatRF() {
        return fatRF;
    }

    public double getFatLF() {
        return fatLF;
    }

    public double getMuscleRH() {
        return muscleRH;
    }

    public double getMuscleLH() {
        return muscleLH;
    }

    public double getMuscleT() {
        return muscleT;
    }

    public double getMuscleRF() {
        return muscleRF;
    }

    public double getMuscleLF() {
        return muscleLF;
    }

    @Override
    public String toString() {
        return "BleScaleData{weight=" + weight + ", measureTime=" + measureTime + ", mac=" + mac
                + ", method=" + method + ", resistance50=" + resistance50 + ", resistance500=" + resistance500
                + ", trueResistance50=" + trueResistance50 + ", trueResistance500=" + trueResistance500
                + ", heartRate=" + heartRate + ", bmi=" + bmi + ", bodyfat=" + bodyfat + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeDouble(weight);
        dest.writeLong(measureTime == null ? -1 : measureTime.getTime());
        dest.writeString(mac);
        dest.writeInt(method);
        dest.writeByte(hasMeasured ? (byte) 1 : (byte) 0);
        dest.writeDouble(height);
        dest.writeInt(gender);
        dest.writeInt(heartRate);
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(trueResistance50);
        dest.writeInt(trueResistance500);
        dest.writeDoubleArray(new double[]{resistanceRH20, resistanceLH20, resistanceT20, resistanceRF20, resistanceLF20,
                resistanceRH100, resistanceLH100, resistanceT100, resistanceRF100, resistanceLF100});
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeDouble(subfat);
        dest.writeInt(visfat);
        dest.writeDouble(water);
        dest.writeDouble(muscle);
        dest.writeDouble(bone);
        dest.writeInt(bmr);
        dest.writeInt(bodyShape);
        dest.writeDouble(protein);
        dest.writeDouble(lbm);
        dest.writeDouble(muscleMass);
        dest.writeInt(bodyAge);
        dest.writeDouble(score);
        dest.writeDouble(heartIndex);
        dest.writeDoubleArray(new double[]{fatRH, fatLH, fatT, fatRF, fatLF, muscleRH, muscleLH, muscleT, muscleRF, muscleLF});
    }

    protected BleScaleData(Parcel in) {
        weight = in.readDouble();
        long time = in.readLong();
        measureTime = time == -1 ? null : new Date(time);
        mac = in.readString();
        method = in.readInt();
        hasMeasured = in.readByte() != 0;
        height = in.readDouble();
        gender = in.readInt();
        heartRate = in.readInt();
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        trueResistance50 = in.readInt();
        trueResistance500 = in.readInt();
        setLimbResistances(in.createDoubleArray());
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        subfat = in.readDouble();
        visfat = in.readInt();
        water = in.readDouble();
        muscle = in.readDouble();
        bone = in.readDouble();
        bmr = in.readInt();
        bodyShape = in.readInt();
        protein = in.readDouble();
        lbm = in.readDouble();
        muscleMass = in.readDouble();
        bodyAge = in.readInt();
        score = in.readDouble();
        heartIndex = in.readDouble();
        double[] segments = in.createDoubleArray();
        fatRH = segments[0];
        fatLH = segments[1];
        fatT = segments[2];
        fatRF = segments[3];
        fatLF = segments[4];
        muscleRH = segments[5];
        muscleLH = segments[6];
        muscleT = segments[7];
        muscleRF = segments[8];
        muscleLF = segments[9];
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel source) {
            return new BleScaleData(source);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
