package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * Grades 1 low, 2 standard, 3 high, 4 very high. BMI by the WHO adult bands (18.5, 25, 30). Body
 * fat by bands that lie between the ACE bands for men and women (fitness from 14 / 21 %, obesity
 * from 25 / 32 %), as BleScaleData carries no sex: under 12 % low, to 24 % standard, to 31 % high.
 */
public class DefaultFatAndBmiLevelAdapter implements FatAndBmiLevelAdapter {

    @Override
    public int getBodyfatLevel(BleScaleData data) {
        return level(data.getBodyfat(), 12, 24, 31);
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return level(data.getBmi(), 18.5, 25, 30);
    }

    private static int level(double value, double low, double high, double veryHigh) {
        if (value < low) {
            return 1;
        } else if (value < high) {
            return 2;
        } else if (value < veryHigh) {
            return 3;
        }
        return 4;
    }
}
