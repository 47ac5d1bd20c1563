/*
 * Plain holder for three control amounts: weight, fat and muscle mass.
 */
package com.dravanex.scale.model.teeny;

public class QNCalTeenyControl {
    public double weightControl;
    public double fatControl;
    public double muscleMassControl;
}
