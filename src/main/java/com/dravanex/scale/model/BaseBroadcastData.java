/*
 * Holds one reading decoded from a scale's broadcast advert and lets it travel in a Parcel.
 * buildData reads fixed byte offsets of the advert into the fields, and the Parcel constructor
 * reads the fields in the same order that writeToParcel writes them.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.DecoderUtils;

public class BaseBroadcastData implements Parcelable  {

    private double weight;//体重
    private int measureCode;
    private int resistanceValue;//阻抗

    private boolean isSteady;//是否稳定
    private int unitType;

    private int bleVersion;
    private int scaleVersion;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    public void setMeasureCode(int measureCode) {
        this.measureCode = measureCode;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public void setResistanceValue(int resistanceValue) {
        this.resistanceValue = resistanceValue;
    }

    public boolean isSteady() {
        return isSteady;
    }

    public void setSteady(boolean steady) {
        isSteady = steady;
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; the steady flag is stored as a
        // single byte, 1 or 0.
        dest.writeDouble(this.weight);
        dest.writeInt(this.measureCode);
        dest.writeInt(this.resistanceValue);
        dest.writeByte(this.isSteady ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unitType);
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.scaleVersion);
    }

    public BaseBroadcastData() {
    }

    protected BaseBroadcastData(Parcel in) {
        this.weight = in.readDouble();
        this.measureCode = in.readInt();
        this.resistanceValue = in.readInt();
        this.isSteady = in.readByte() != 0;
        this.unitType = in.readInt();
        this.bleVersion = in.readInt();
        this.scaleVersion = in.readInt();
    }

    /**
     * Android uses this to rebuild the object from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<BaseBroadcastData> CREATOR = new Parcelable.Creator<BaseBroadcastData>() {
        @Override
        public BaseBroadcastData createFromParcel(Parcel source) {
            return new BaseBroadcastData(source);
        }

        @Override
        public BaseBroadcastData[] newArray(int size) {
            return new BaseBroadcastData[size];
        }
    };

    /**
     * 构建对象
     * @return
     */
    public static BaseBroadcastData buildData(byte[] datas){
        BaseBroadcastData broadcastData = new BaseBroadcastData();
        // Adverts shorter than 31 bytes give null, since the last field read sits at index 30.
        if(datas.length < 31) return null;

        //稳定位-单位-保留
        int n = 20;
        // Byte 20 holds the steady flag in bit 0 and the unit in bits 1-2: 0x05 gives steady and
        // unit 2, and a unit of 0 is stored as 1.
        boolean isSteady = (datas[n] & 0x01) == 0x01;
        broadcastData.setSteady(isSteady);

        int unitType = (datas[n] >> 1) & 0x03;//bit1-2
        if(unitType == 0) unitType = 0x01;
        broadcastData.setUnitType(unitType);
        n++;

        //重量(低位在前)
        n++;
        // n is now 22, so the weight comes from bytes 21 and 22 with byte 22 as the high byte:
        // 0x8D at 21 and 0x19 at 22 give 6541, which is passed with 100.0 to decodeWeight.
        int bodyWeight = ConvertUtils.bytes2Int(datas[n],datas[n-1]);
        broadcastData.setWeight(DecoderUtils.decodeWeight(bodyWeight,100.0));
        n++;

        //阻抗占两个字节(稳定时才解析)
        n += 2;

        //蓝牙版本号
        // The byte is widened with its sign, so values 0x80 and above become negative.
        broadcastData.setBleVersion(datas[n]);
        n++;

        //硬件版本号
        broadcastData.setScaleVersion(datas[n]);
        // After the hardware version at byte 26, the two reserved bytes skipped next are 27 and
        // 28.
        n++;

        //保留
        n += 2;

        // Only a steady reading fills the last two fields: the measure code from bytes 29 and 30,
        // high byte first, and the resistance from bytes 23 and 24, low byte first; otherwise both
        // stay 0.
        if(isSteady){
            broadcastData.setMeasureCode(ConvertUtils.bytes2Int(datas[n],datas[n+1]));
            broadcastData.setResistanceValue(ConvertUtils.bytes2Int(datas[24],datas[23]));
        }
        return broadcastData;
    }
}
