/*
 * Plain holder for one analyzed metric: its value, standard, range bounds and level code.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyAnalyze {
    public double stdValue;
    public double minValue;
    public double maxValue;
    public double value;
    public int curLevel;
    public double lowerValue;
    public double upperValue;
}
