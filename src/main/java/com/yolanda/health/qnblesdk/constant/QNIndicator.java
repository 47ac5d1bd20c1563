/*
 * Defines the catalogue of body-composition indicators as constants, each with an int type code, a
 * display name and a unit string, grouped in that order. The codes run from 1 to 27 without gaps,
 * and codes 18 through 27 are the ones IndicatorCalculator.getItemData builds values for,
 * labelling each with the matching name constant.
 */
package com.yolanda.health.qnblesdk.constant;

public interface QNIndicator {
   
    /**
     * Type codes are what QNScaleItemData.setType receives and what IndicatorCalculator switches
     * on, so each must stay unique.
     */
    int TYPE_WEIGHT = 1;
    String TYPE_WEIGHT_NAME = "weight";
    String TYPE_WEIGHT_UNIT = "kg";

    int TYPE_BMI = 2;
    String TYPE_BMI_NAME = "BMI";
    String TYPE_BMI_UNIT = "";

    int TYPE_BODYFAT = 3;
    String TYPE_BODYFAT_NAME = "body fat rate";
    String TYPE_BODYFAT_UNIT = "%";
    
    int TYPE_SUBFAT = 4;
    String TYPE_SUBFAT_NAME = "subcutaneous fat";
    String TYPE_SUBFAT_UNIT = "%";

    int TYPE_VISFAT = 5;
    String TYPE_VISFAT_NAME = "visceral fat";
    String TYPE_VISFAT_UNIT = "";

    /**
     * Body water rate is a percentage, while water content (20) is the kilograms derived from it
     * and the weight; protein (11 and 21) and muscle (7 and 13) follow the same rate-versus-mass
     * split.
     */
    int TYPE_WATER = 6;
    String TYPE_WATER_NAME = "body water rate";
    String TYPE_WATER_UNIT = "%";

    int TYPE_MUSCLE = 7;
    String TYPE_MUSCLE_NAME = "muscle rate";
    String TYPE_MUSCLE_UNIT = "%";
    
    int TYPE_BONE = 8;
    String TYPE_BONE_NAME = "bone mass";
    String TYPE_BONE_UNIT = "kg";

    int TYPE_BMR = 9;
    String TYPE_BMR_NAME = "BMR";
    String TYPE_BMR_UNIT = "Kcal";

    int TYPE_BODY_SHAPE = 10;
    String TYPE_BODY_SHAPE_NAME = "body type";
    String TYPE_BODY_SHAPE_UNIT = "";

    int TYPE_PROTEIN = 11;
    String TYPE_PROTEIN_NAME = "protein";
    String TYPE_PROTEIN_UNIT = "%";

    int TYPE_LBM = 12;
    String TYPE_LBM_NAME = "lean body weight";
    String TYPE_LBM_UNIT = "kg";

    int TYPE_MUSCLE_MASS = 13;
    String TYPE_MUSCLE_MASS_NAME = "muscle mass";
    String TYPE_MUSCLE_MASS_UNIT = "kg";

    int TYPE_BODY_AGE = 14;
    String TYPE_BODY_AGE_NAME = "metabolic age";
    String TYPE_BODY_AGE_UNIT = "岁";
    
    int TYPE_SCORE = 15;
    String TYPE_SCORE_NAME = "health score";
    String TYPE_SCORE_UNIT = "";

    int TYPE_HEART_RATE = 16;
    String TYPE_HEART_RATE_NAME = "heart rate";
    String TYPE_HEART_RATE_UNIT = "次/分";

    int TYPE_HEART_INDEX = 17;
    String TYPE_HEART_INDEX_NAME = "heart index";
    String TYPE_HEART_INDEX_UNIT = "";

    /**
     * From here on the unit constants drop the _INDEX part that the name constants carry, as in
     * TYPE_FAT_MASS_UNIT beside TYPE_FAT_MASS_INDEX_NAME.
     */
    int TYPE_FAT_MASS_INDEX = 18;
    String TYPE_FAT_MASS_INDEX_NAME = "fat mass";
    String TYPE_FAT_MASS_UNIT = "kg";
    
    int TYPE_OBESITY_DEGREE_INDEX = 19;
    String TYPE_OBESITY_DEGREE_INDEX_NAME = "obesity degree";
    String TYPE_OBESITY_DEGREE_UNIT = "%";
    
    int TYPE_WATER_CONTENT_INDEX = 20;
    String TYPE_WATER_CONTENT_INDEX_NAME = "water content";
    String TYPE_WATER_CONTENT_UNIT = "kg";
    
    int TYPE_PROTEIN_MASS_INDEX = 21;
    String TYPE_PROTEIN_MASS_INDEX_NAME = "protein mass";
    String TYPE_PROTEIN_MASS_UNIT = "kg";
    
    /**
     * IndicatorCalculator returns mineral salt as a level of 0, 1 or 2 derived from bone mass, not
     * as a quantity.
     */
    int TYPE_MINERAL_SALT_INDEX = 22;
    String TYPE_MINERAL_SALT_INDEX_NAME = "mineral salt";
    String TYPE_MINERAL_SALT_UNIT = "";
    
    int TYPE_BEST_VISUAL_WEIGHT_INDEX = 23;
    String TYPE_BEST_VISUAL_WEIGHT_INDEX_NAME = "best visual weight";
    String TYPE_BEST_VISUAL_WEIGHT_UNIT = "kg";
    
    int TYPE_STAND_WEIGHT_INDEX = 24;
    String TYPE_STAND_WEIGHT_INDEX_NAME = "stand weight";
    String TYPE_STAND_WEIGHT_UNIT = "kg";
    
    /**
     * Weight and fat control come out negative for a user above standard weight with excess fat
     * and positive below it, while muscle control is positive in both cases.
     */
    int TYPE_WEIGHT_CONTROL_INDEX = 25;
    String TYPE_WEIGHT_CONTROL_INDEX_NAME = "weight control";
    String TYPE_WEIGHT_CONTROL_UNIT = "kg";
    
    int TYPE_FAT_CONTROL_INDEX = 26;
    String TYPE_FAT_CONTROL_INDEX_NAME = "fat control";
    String TYPE_FAT_CONTROL_UNIT = "kg";
    
    int TYPE_MUSCLE_CONTROL_INDEX = 27;
    String TYPE_MUSCLE_CONTROL_INDEX_NAME = "muscle control";
    String TYPE_MUSCLE_CONTROL_UNIT = "kg";
}
