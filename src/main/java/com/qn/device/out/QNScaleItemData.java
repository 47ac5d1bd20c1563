/*
 * Carries one named measurement item (a type code, a numeric value and a value-type code) and lets
 * Android pass it between components as a Parcelable. The Parcel constructor and writeToParcel
 * must keep the same field order so that a written item reads back intact.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

public class QNScaleItemData implements Parcelable {
    /** 类型 */
    private int type;
    /** 测量值 */
    private double value;
    /**
     * 测量结果值的类型
     */
    private int valueType;
    /** 名字 */
    private String name;

    public QNScaleItemData() {

    }

    /**
     * Reads the fields as int, double, int, string, the exact order writeToParcel writes them;
     * changing one side alone misaligns every later field.
     */
    protected QNScaleItemData(Parcel in) {
        type = in.readInt();
        value = in.readDouble();
        valueType = in.readInt();
        name = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild items and arrays from a
     * Parcel.
     */
    public static final Creator<QNScaleItemData> CREATOR = new Creator<QNScaleItemData>() {
        @Override
        public QNScaleItemData createFromParcel(Parcel in) {
            return new QNScaleItemData(in);
        }

        @Override
        public QNScaleItemData[] newArray(int size) {
            return new QNScaleItemData[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeDouble(value);
        dest.writeInt(valueType);
        dest.writeString(name);
    }

    @Override
    public String toString() {
        // Produces JSON-shaped text nested under a "QNScaleItemData" key; a null name is appended
        // as the word null inside the quotes.
        StringBuilder builder = new StringBuilder();
        builder.append("{\"QNScaleItemData\": {")
                .append("\"type\":").append(type)
                .append(", \"value\":").append(value)
                .append(", \"valueType\":").append(valueType)
                .append(", \"name\": \"").append(name).append('"')
                .append("}}");
        return builder.toString();
    }

}
