/*
 * Plain integer holder for obesity analysis: value, bounds, level code and graded fields.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyObesity {
    public int value;
    public int lowerValue;
    public int upperValue;
    public int curLevel;
    public int fatness;
    public int thin;
    public int fat;
}
