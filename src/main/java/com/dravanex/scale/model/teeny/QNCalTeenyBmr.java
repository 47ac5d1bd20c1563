/*
 * Plain integer holder for basal metabolic rate: value, range and level code.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyBmr {
    public int minValue;
    public int maxValue;
    public int value;
    public int curLevel;
}
