package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * Grades body fat and BMI for scales that show a grade next to the values. An app may register
 * its own with {@link LevelAdapterManager}.
 */
public interface FatAndBmiLevelAdapter {

    int getBodyfatLevel(BleScaleData data);

    int getBmiLevel(BleScaleData data);
}
