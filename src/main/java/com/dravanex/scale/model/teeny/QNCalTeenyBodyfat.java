/*
 * Plain holder for body-fat analysis: its value, standard, level code and graded values.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyBodyfat {
    public double stdValue;
    public double value;
    public int curLevel;
    public double lowValue;
    public double mild;
    public double moderate;
    public double severe;
}
