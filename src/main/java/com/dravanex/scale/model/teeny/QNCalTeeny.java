/*
 * Teen body-composition calculation done in native code: the void generate methods take the
 * measured inputs, and callers then read the results from the public fields, which stay zero until
 * a call runs.
 */
package com.dravanex.scale.model.teeny;

/**
 * 未成年人体成分计算
 */
public class QNCalTeeny {
    static {
        // Runs once at class initialization; a missing library makes that fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("yolanda_teeny");
    }

    public double weight;
    public double bodyfat;
    public double muscle;
    public double water;
    public double muscleMass;
    public int obesity;
    public int bodyShape;
    public int bmr;
    public double bmi;
    public double bone;
    public double protein;
    public double lbm;
    public double fat;
    public int score;
    public double waterRatio;
    public double proteinRatio;
    public double muscleRatio;

    /**
     * 计算，结果写入本对象的字段
     *
     * @param weightKg
     *         体重
     * @param impedance
     *         阻抗
     * @param sex
     *         性别
     * @param age
     *         年龄
     * @param height
     *         身高
     */
    public native void generateData(double weightKg, int impedance, int sex, double age, double height, double resistance50k);

    public native void generateDataSecond(double weightKg, int impedance, int sex, double age, double height, double resistance50k);

    public native String getVersion();
}
