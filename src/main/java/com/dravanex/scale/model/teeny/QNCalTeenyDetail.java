/*
 * Detailed teen analysis done in native code: each generate method takes the raw measurement plus
 * body-composition values, and results appear in the public per-metric holder fields. Those fields
 * are null by Java default and no Java code here assigns them, so read them only after a generate
 * call.
 */
package com.dravanex.scale.model.teeny;

/**
 * 获取未成年人详细数据
 */
public class QNCalTeenyDetail {
    static {
        // Loads the same library as QNCalTeeny; a repeat load in one class loader is ignored, so
        // either class may initialize first.
        System.loadLibrary("yolanda_teeny");
    }

    public QNCalTeenyWeight weightData;
    public QNCalTeenyBmi bmiData;
    public QNCalTeenyBodyfat bodyfatData;
    public QNCalTeenyAnalyze fatData;
    public QNCalTeenyAnalyze waterData;
    public QNCalTeenyAnalyze waterRatioData;
    public QNCalTeenyAnalyze muscleData;
    public QNCalTeenyAnalyze muscleRatioData;
    public QNCalTeenyAnalyze muscleMassData;
    public QNCalTeenyAnalyze proteinData;
    public QNCalTeenyAnalyze proteinRatioData;
    public QNCalTeenyAnalyze boneData;
    public QNCalTeenyAnalyze lbmData;
    public QNCalTeenyObesity obesityData;
    public QNCalTeenyBmr bmrData;
    public QNCalTeenyControl controlData;

    /**
     * The body-composition parameters share names with QNCalTeeny's result fields, so a
     * generateData result can feed this call.
     */
    public native void generateForAnalyzeData(double weightKg, int impedance, int sex, double age, double heightCm, double resistance50k, double bodyfat, double water, double muscle, double bone, double protein, double lbm, int obesity);

    public native void generateTransferForAnalyzeData(double weightKg, int impedance, int sex, double age, double heightCm, double resistance50k, double bodyfat, double water, double muscle, double bone, double protein, double lbm, int obesity);

    /**
     * The Second variants take fat where the others take lbm, matching the generateDataSecond
     * pairing in QNCalTeeny.
     */
    public native void generateForAnalyzeDataSecond(double weight, int impedance, int sex, double age, double height, double resistance500, double bodyfat, double water, double muscle, double bone, double protein, double fat, int obesity);

    public native void generateTransferForAnalyzeDataSecond(double weight, int impedance, int sex, double age, double height, double resistance500, double bodyfat, double water, double muscle, double bone, double protein, double fat, int obesity);
}
