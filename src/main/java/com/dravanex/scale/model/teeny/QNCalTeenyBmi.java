/*
 * Plain holder for BMI analysis: its value, standard, level code and graded fields.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyBmi {
    public double stdValue;
    public double value;
    public int curLevel;
    public double fatness;
    public double fat;
    public double moderate;
    public double mild;
}
