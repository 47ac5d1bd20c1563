/*
 * Derives the extra indicators 18 through 27 from one BleScaleData reading and the user's height
 * and gender, packing each into a QNScaleItemData. getItemData picks the formula by type code. The
 * derived masses scale weight by a stored percentage, while obesity degree and the control amounts
 * compare weight with the gender-based standard weight from getStandWeight. The three control
 * methods also compare body fat with a gender-based threshold and share one set of branch
 * conditions, so their results stay consistent with each other.
 */
package com.yolanda.health.qnblesdk.d;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.qn.device.out.QNScaleItemData;
import com.qn.device.out.QNUser;

public class IndicatorCalculator {

    /**
     * Always returns a new item carrying the requested type; a type outside 18–27 matches no case
     * and keeps only that type.
     */
    public static QNScaleItemData getItemData(QNUser user, BleScaleData bleScaleData, int type) {
        QNScaleItemData itemData = new QNScaleItemData();
        itemData.setType(type);

        switch (type) {
            case QNIndicator.TYPE_FAT_MASS_INDEX:
                itemData.setName(QNIndicator.TYPE_FAT_MASS_INDEX_NAME);
                itemData.setValueType(0);
                // Percent of weight to kilograms: 70 kg at 20% body fat gives 14 kg; water content
                // and protein mass below work the same way.
                itemData.setValue(bleScaleData.getWeight() * bleScaleData.getBodyfat() / 100);
                break;
            case QNIndicator.TYPE_OBESITY_DEGREE_INDEX:
                itemData.setName(QNIndicator.TYPE_OBESITY_DEGREE_INDEX_NAME);
                itemData.setValueType(0);
                // Percent above, or if negative below, the standard weight: a male of height 175
                // has a standard weight of about 66.5, so 73.15 kg gives about 10.
                double stdWeight = getStandWeight(user);
                itemData.setValue((bleScaleData.getWeight() - stdWeight) * 100 / stdWeight);
                break;
            case QNIndicator.TYPE_WATER_CONTENT_INDEX:
                itemData.setName(QNIndicator.TYPE_WATER_CONTENT_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(bleScaleData.getWeight() * bleScaleData.getWater() / 100);
                break;
            case QNIndicator.TYPE_PROTEIN_MASS_INDEX:
                itemData.setName(QNIndicator.TYPE_PROTEIN_MASS_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(bleScaleData.getWeight() * bleScaleData.getProtein() / 100);
                break;
            case QNIndicator.TYPE_MINERAL_SALT_INDEX:
                itemData.setName(QNIndicator.TYPE_MINERAL_SALT_INDEX_NAME);
                // The only case with value type 1, and its value is the 0–2 level from
                // getMineralSaltLevel rather than a mass.
                itemData.setValueType(1);
                itemData.setValue(getMineralSaltLevel(user, bleScaleData));
                break;
            case QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX:
                itemData.setName(QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(getBestVisualWeight(user));
                break;
            case QNIndicator.TYPE_STAND_WEIGHT_INDEX:
                itemData.setName(QNIndicator.TYPE_STAND_WEIGHT_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(getStandWeight(user));
                break;
            case QNIndicator.TYPE_WEIGHT_CONTROL_INDEX:
                itemData.setName(QNIndicator.TYPE_WEIGHT_CONTROL_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(getWeightControl(user, bleScaleData));
                break;
            case QNIndicator.TYPE_FAT_CONTROL_INDEX:
                itemData.setName(QNIndicator.TYPE_FAT_CONTROL_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(getFatControl(user, bleScaleData));
                break;
            case QNIndicator.TYPE_MUSCLE_CONTROL_INDEX:
                itemData.setName(QNIndicator.TYPE_MUSCLE_CONTROL_INDEX_NAME);
                itemData.setValueType(0);
                itemData.setValue(getMuscleControl(user, bleScaleData));
                break;
        }
        
        // A zero body fat reading zeroes every type, including stand weight and best visual
        // weight, which do not depend on body fat.
        if (bleScaleData.getBodyfat() == 0) {
            itemData.setValue(0);
        }

        return itemData;
    }

    /**
     * 肌肉控制量
     */
    private static double getMuscleControl(QNUser user, BleScaleData bleScaleData) {
        // In both active branches weight control equals fat control plus muscle control. Example:
        // a male of height 175 (standard weight about 66.5, threshold 15) at 80 kg and 25% has (25
        // − 15)/100 × 80 = 8 kg of excess fat, so muscle is about 2.67, fat −8 and weight about
        // −5.33.
        double stdWeight = getStandWeight(user);
        double weight = bleScaleData.getWeight();
        double bodyfat = bleScaleData.getBodyfat();
        double fatThreshold = getFatThreshold(user);
        if (weight > stdWeight && bodyfat > fatThreshold + 1) {
            return (bodyfat - fatThreshold) / 100 * weight / 3 * 1;
        } else if (weight < stdWeight - 1 && bodyfat < fatThreshold) {
            return (stdWeight - weight) * 2 / 3;
        } else {
            return 0;
        }
    }

    /**
     * 脂肪控制量
     */
    private static double getFatControl(QNUser user, BleScaleData bleScaleData) {
        double stdWeight = getStandWeight(user);
        double weight = bleScaleData.getWeight();
        double bodyfat = bleScaleData.getBodyfat();
        double fatThreshold = getFatThreshold(user);
        if (weight > stdWeight && bodyfat > fatThreshold + 1) {
            return -(bodyfat - fatThreshold) / 100 * weight;
        } else if (weight < stdWeight - 1 && bodyfat < fatThreshold) {
            return (stdWeight - weight) * 1 / 3;
        } else {
            return 0;
        }
    }

    /**
     * 体重控制量
     */
    private static double getWeightControl(QNUser user, BleScaleData bleScaleData) {
        double stdWeight = getStandWeight(user);
        double weight = bleScaleData.getWeight();
        double bodyfat = bleScaleData.getBodyfat();
        double fatThreshold = getFatThreshold(user);
        if (weight > stdWeight && bodyfat > fatThreshold + 1) {
            return -((bodyfat - fatThreshold) / 100 * weight) * 2 / 3;
        } else if (weight < stdWeight - 1 && bodyfat < fatThreshold) {
            return stdWeight - weight;
        } else {
            return 0;
        }
    }

    /**
     * 需注意：不同性别的最适脂肪率不一样：
     *
     * 如果用户是男性：
     *
     * 最适脂肪率 = 15
     *
     * 如果用户是女性：
     *
     * 最适脂肪率 = 22
     */
    private static double getFatThreshold(QNUser user) {
        // Compares the gender string exactly with "male", so any other value takes the 22
        // threshold; getBestVisualWeight does the same, whereas getStandWeight tests for "female"
        // and treats every other value as male.
        if (user.getGender().equals("male")) {
            return 15;
        } else {
            return 22;
        }
    }

    /**
     * 最佳体重
     */
    private static double getBestVisualWeight(QNUser user) {
        if (user.getGender().equals("male")) {
            // Height minus 100, scaled by a float factor: height 175 gives about 67.5 for a male
            // and 60 for anyone else.
            return (user.getHeight() - 100) * 0.9f;
        } else {
            return (user.getHeight() - 100) * 0.8f;
        }
    }

    /**
     * 2-偏低，1-标准，0-偏高
     */
    private static int getMineralSaltLevel(QNUser user, BleScaleData bleScaleData) {
        // The bone mass (kg) is compared as it is. The standard
        // band is inclusive at both ends. The weight bands are ≤60 and <75 for male, and ≤45 and
        // <60 otherwise.
        double mineral = bleScaleData.getBone();
        double weight = bleScaleData.getWeight();
        if (user.getGender().equals("male")) {
            // Example: a male at 70 kg falls in the middle band, so a bone mass of 2.9 lies within
            // 2.7–3.1 and yields 1.
            if (weight <= 60) {
                if (mineral < 2.3f) {
                    return 2;
                } else if (mineral >= 2.3f && mineral <= 2.7f) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (weight < 75) {
                if (mineral < 2.7) {
                    return 2;
                } else if (mineral >= 2.7 && mineral <= 3.1) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                if (mineral < 3.0f) {
                    return 2;
                } else if (mineral >= 3.0f && mineral <= 3.4f) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            // Example: a non-male user at 50 kg falls in the middle band, and a bone mass of 1.9
            // is below 2.0, so the result is 2.
            if (weight <= 45) {
                if (mineral < 1.6) {
                    return 2;
                } else if (mineral >= 1.6 && mineral <= 2.0f) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (weight < 60) {
                if (mineral < 2.0f) {
                    return 2;
                } else if (mineral >= 2.0f && mineral <= 2.4f) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                if (mineral < 2.3f) {
                    return 2;
                } else if (mineral >= 2.3f && mineral <= 2.7f) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    private static double getStandWeight(QNUser user) {
        if (user.getGender().equals("female")) {
            // Height 160 gives (219.2 − 110) × 0.45, about 49.14; the other formula at height 175
            // gives about 66.5, the value used in the examples above.
            return (1.37f * user.getHeight() - 110) * 0.45f;
        } else {
            return (user.getHeight() - 80) * 0.7f;
        }
    }
}
