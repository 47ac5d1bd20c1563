/*
 * Plain holder for weight analysis: current weight, range bounds, standard and ideal weights, and
 * level code.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyWeight {
    public double minValue;
    public double maxValue;
    public double weight;
    public double lowerValue;
    public double upperValue;
    public double stdWeight;
    public int curLevel;
    public double idealWeight;
}
