/*
 * Builds the indicator list for one measurement from BleScaleData. addMeasuredItems clears the
 * list, records the height and adds seventeen measured values. convertData then appends one
 * computed item for each type from TYPE_FAT_MASS_INDEX through TYPE_MUSCLE_CONTROL_INDEX, while
 * the physique variant stops after the measured ones. Each convert call replaces the previous
 * contents, so an instance can be reused. getAllItem hands out the live list.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.yolanda.health.qnblesdk.d.IndicatorCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次测量的指标。convertData 由 BleScaleData 建立指标 1-17（QNIndicator 的类型码），
 * 并由 IndicatorCalculator 按用户的性别与身高算出派生指标 18-27（脂肪量、标准体重、控制量……）。
 */
public class QNScaleData {

    private final List<QNScaleItemData> allItem = new ArrayList<>();
    /** 接收到数据时使用的协议类型 */
    private int scaleProtocolType;
    /** 8 电极数据的原始阻抗（json） */
    private String cur_origin_resistances;
    /** 计算所用的身高，cm；身高仪为它测得的身高 */
    private double height;

    /**
     * The device parameter is not read. The loop bounds are inclusive: if those types are 18 and
     * 27 as the class comment says, ten computed items are added, for 27 in all.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        addMeasuredItems(data);
        for (int type = QNIndicator.TYPE_FAT_MASS_INDEX; type <= QNIndicator.TYPE_MUSCLE_CONTROL_INDEX; type++) {
            // Each computed item comes from the user's profile together with this measurement, so
            // the same weight can give different values for different users.
            allItem.add(IndicatorCalculator.getItemData(user, data, type));
        }
        return this;
    }

    /**
     * 体质推算只由体重估出指标，没有用户的身高性别可用，所以只有指标 1-17。
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData data) {
        addMeasuredItems(data);
        return this;
    }

    /**
     * Clearing first means a second convert call on the same object does not leave the earlier
     * measurement's items behind.
     */
    private void addMeasuredItems(BleScaleData data) {
        allItem.clear();
        // The height is taken from the measurement data, not from QNUser, so getHeight reflects
        // what the data reported.
        height = data.getHeight();
        addItem(QNIndicator.TYPE_WEIGHT, QNIndicator.TYPE_WEIGHT_NAME, data.getWeight(), 0);
        addItem(QNIndicator.TYPE_BMI, QNIndicator.TYPE_BMI_NAME, data.getBmi(), 0);
        addItem(QNIndicator.TYPE_BODYFAT, QNIndicator.TYPE_BODYFAT_NAME, data.getBodyfat(), 0);
        addItem(QNIndicator.TYPE_SUBFAT, QNIndicator.TYPE_SUBFAT_NAME, data.getSubfat(), 0);
        addItem(QNIndicator.TYPE_VISFAT, QNIndicator.TYPE_VISFAT_NAME, data.getVisfat(), 0);
        addItem(QNIndicator.TYPE_WATER, QNIndicator.TYPE_WATER_NAME, data.getWater(), 0);
        addItem(QNIndicator.TYPE_MUSCLE, QNIndicator.TYPE_MUSCLE_NAME, data.getMuscle(), 0);
        addItem(QNIndicator.TYPE_BONE, QNIndicator.TYPE_BONE_NAME, data.getBone(), 0);
        addItem(QNIndicator.TYPE_BMR, QNIndicator.TYPE_BMR_NAME, data.getBmr(), 0);
        // 体型是等级码
        addItem(QNIndicator.TYPE_BODY_SHAPE, QNIndicator.TYPE_BODY_SHAPE_NAME, data.getBodyShape(), 1);
        addItem(QNIndicator.TYPE_PROTEIN, QNIndicator.TYPE_PROTEIN_NAME, data.getProtein(), 0);
        addItem(QNIndicator.TYPE_LBM, QNIndicator.TYPE_LBM_NAME, data.getLbm(), 0);
        addItem(QNIndicator.TYPE_MUSCLE_MASS, QNIndicator.TYPE_MUSCLE_MASS_NAME, data.getMuscleMass(), 0);
        addItem(QNIndicator.TYPE_BODY_AGE, QNIndicator.TYPE_BODY_AGE_NAME, data.getBodyAge(), 0);
        addItem(QNIndicator.TYPE_SCORE, QNIndicator.TYPE_SCORE_NAME, data.getScore(), 0);
        addItem(QNIndicator.TYPE_HEART_RATE, QNIndicator.TYPE_HEART_RATE_NAME, data.getHeartRate(), 0);
        addItem(QNIndicator.TYPE_HEART_INDEX, QNIndicator.TYPE_HEART_INDEX_NAME, data.getHeartIndex(), 0);
    }

    /**
     * valueType is 0 for plain numbers and 1 for the body-shape grade, as the callers pass it.
     */
    private void addItem(int type, String name, double value, int valueType) {
        QNScaleItemData item = new QNScaleItemData();
        item.setType(type);
        item.setName(name);
        item.setValue(value);
        item.setValueType(valueType);
        allItem.add(item);
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this object.
     */
    public List<QNScaleItemData> getAllItem() {
        return allItem;
    }

    public double getHeight() {
        return height;
    }

    protected void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    public void setCur_origin_resistances(String cur_origin_resistances) {
        this.cur_origin_resistances = cur_origin_resistances;
    }
}
