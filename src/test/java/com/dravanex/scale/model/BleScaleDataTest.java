package com.dravanex.scale.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The body-composition engine's formulas, worked by hand from the published equations named in
 * BleScaleData, and the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScaleDataTest {

    private static final double D = 1e-9;

    /** Born on 1 January, so calcAge gives the age on any day of this year. */
    private static BleUser user(int height, int age, int gender) {
        Calendar birth = Calendar.getInstance();
        birth.set(birth.get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
        BleUser user = new BleUser();
        user.setHeight(height);
        user.setBirthday(birth.getTime());
        user.setGender(gender);
        return user;
    }

    private static BleScaleData measured(double weight, int resistance50) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(resistance50);
        return data;
    }

    @Test
    public void manFromWeightHeightAgeAndResistance() {
        // Man, 175 cm, 30 y, 70 kg, R50 500 ohm.
        BleScaleData data = measured(70, 500);
        data.init(1, user(175, 30, 1));
        // BMI 70 / 1.75^2 = 22.857
        assertEquals(22.9, data.getBmi(), D);
        // H^2/R = 30625 / 500 = 61.25
        // FFM = 0.340*61.25 + 0.1534*175 + 0.273*70 - 0.127*30 + 4.56 - 12.44
        //     = 20.825 + 26.845 + 19.11 - 3.81 + 4.56 - 12.44 = 55.09
        // fat = (70 - 55.09) / 70 = 21.3 %
        assertEquals(21.3, data.getBodyfat(), D);
        assertEquals(55.1, data.getLbm(), D);
        // water 0.738*55.09/70 = 58.08 %; protein 0.194*55.09/70 = 15.27 %
        assertEquals(58.1, data.getWater(), D);
        assertEquals(15.3, data.getProtein(), D);
        // bone 0.068*55.09 = 3.746; muscle mass 0.932*55.09 = 51.344
        assertEquals(3.7, data.getBone(), D);
        assertEquals(51.3, data.getMuscleMass(), D);
        // SM = 0.401*61.25 + 3.825 - 0.071*30 + 5.102 = 24.561 + 3.825 - 2.13 + 5.102 = 31.358;
        // 31.358 / 70 = 44.80 %
        assertEquals(44.8, data.getMuscle(), D);
        // BMR 370 + 21.6*55.09 = 1559.94
        assertEquals(1560, data.getBmr());
        // body age (10*70 + 6.25*175 + 5 - 1559.94) / 5 = 238.81 / 5 = 47.76
        assertEquals(48, data.getBodyAge());
        // fat mass 14.91 kg, visceral 0.15*14.91 = 2.2365 kg;
        // subfat (14.91 - 2.2365) / 70 = 18.10 %; level 2.2365/0.9*40/10 = 9.94
        assertEquals(18.1, data.getSubfat(), D);
        assertEquals(10, data.getVisfat());
        // fat 21.3 above the 8-20 band (man, 20-39 y), BMI normal: shape 1 + 3*2 + 1 = 8;
        // score 100 - 2*(21.3 - 20) = 97.4
        assertEquals(8, data.getBodyShape());
        assertEquals(97.4, data.getScore(), D);
        // BSA 0.007184 * 70^0.425 * 175^0.725 = 0.007184 * 6.0834 * 42.289 = 1.8481;
        // heart index 72 * 0.070 / 1.8481 = 2.727
        assertEquals(2.7, data.calcHeartIndex(175, 30, 1, 70, 72), D);
    }

    @Test
    public void womanFromWeightHeightAgeAndResistance() {
        // Woman, 160 cm, 28 y, 55 kg, R50 600 ohm.
        BleScaleData data = measured(55, 600);
        data.init(1, user(160, 28, 0));
        // BMI 55 / 1.6^2 = 21.484
        assertEquals(21.5, data.getBmi(), D);
        // H^2/R = 25600 / 600 = 42.667
        // FFM = 0.340*42.667 + 0.1534*160 + 0.273*55 - 0.127*28 - 12.44
        //     = 14.507 + 24.544 + 15.015 - 3.556 - 12.44 = 38.070
        // fat = (55 - 38.070) / 55 = 30.78 %
        assertEquals(30.8, data.getBodyfat(), D);
        assertEquals(38.1, data.getLbm(), D);
        // water 0.738*38.070/55 = 51.08 %; protein 0.194*38.070/55 = 13.43 %
        assertEquals(51.1, data.getWater(), D);
        assertEquals(13.4, data.getProtein(), D);
        // bone 0.068*38.070 = 2.589; muscle mass 0.932*38.070 = 35.481
        assertEquals(2.6, data.getBone(), D);
        assertEquals(35.5, data.getMuscleMass(), D);
        // SM = 0.401*42.667 - 0.071*28 + 5.102 = 17.109 - 1.988 + 5.102 = 20.223; /55 = 36.77 %
        assertEquals(36.8, data.getMuscle(), D);
        // BMR 370 + 21.6*38.070 = 1192.30; body age (550 + 1000 - 161 - 1192.30) / 5 = 39.34
        assertEquals(1192, data.getBmr());
        assertEquals(39, data.getBodyAge());
        // fat mass 16.930 kg, visceral 0.065*16.930 = 1.1005 kg;
        // subfat (16.930 - 1.1005) / 55 = 28.78 %; level 1.1005/0.9*40/10 = 4.89
        assertEquals(28.8, data.getSubfat(), D);
        assertEquals(5, data.getVisfat());
        // fat inside the 21-33 band (woman, 20-39 y), BMI normal: shape 1 + 3 + 1 = 5, score 100
        assertEquals(5, data.getBodyShape());
        assertEquals(100, data.getScore(), D);
    }

    @Test
    public void withoutResistanceOnlyBmiAndFatIsClampedToItsBand() {
        BleScaleData none = measured(70, 0);
        none.setBodyfat(30);
        none.init(1, user(175, 30, 1));
        assertEquals(22.9, none.getBmi(), D);
        // items from an earlier calculation do not survive
        assertEquals(0, none.getBodyfat(), D);
        assertEquals(0, none.getLbm(), D);
        assertEquals(0, none.getBmr());
        assertEquals(0, none.getVisfat());
        assertEquals(0, none.getScore(), D);

        // R 200: FFM = 0.340*153.125 + 26.845 + 19.11 - 3.81 + 4.56 - 12.44 = 86.33 > 70 kg,
        // fat -23.3 % held at 5 %, so FFM = 70*0.95 = 66.5
        BleScaleData low = measured(70, 200);
        low.init(1, user(175, 30, 1));
        assertEquals(5, low.getBodyfat(), D);
        assertEquals(66.5, low.getLbm(), D);
    }

    @Test
    public void weightOnlyEstimateUsesBmiAndTheAsianShift() {
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.initWithSecAthlete(1, 175, 30, 1, 0, BleScaleData.getAdjustProtein());
        // BF = 1.2*22.857 + 0.23*30 - 10.8 - 5.4 = 27.429 + 6.9 - 16.2 = 18.13 %;
        // FFM 70*(1 - 0.18129) = 57.31
        assertEquals(18.1, data.getBodyfat(), D);
        assertEquals(57.3, data.getLbm(), D);
        // protein 0.194 * 57.31 / 70 = 15.88 %
        assertEquals(15.9, data.getProtein(), D);

        // Asia (8): BMI + 1.9, BF = 18.129 + 1.2*1.9 = 20.41 %
        data.initWithSecAthlete(8, 175, 30, 1, 0, BleScaleData.getAdjustProtein());
        assertEquals(20.4, data.getBodyfat(), D);
    }

    @Test
    public void eightElectrodesSumArmTrunkLegAndFitTwoMeasurements() {
        BleScaleData data = new BleScaleData();
        // Mean of the two: RH 260, LH 260, T 25, RF 215, LF 215, weight 70.0 (same at 20 and
        // 100 kHz, so 50 kHz gives the same). Whole body ((260+215) + (260+215))/2 + 25 = 500,
        // so the man's items come back.
        data.calcSpecialtyBodyDataFit(1, 175, 1, 30,
                69.8, 250, 270, 25, 220, 210, 250, 270, 25, 220, 210,
                70.2, 270, 250, 25, 210, 220, 270, 250, 25, 210, 220,
                0, 0, 0);
        assertEquals(70, data.getWeight(), D);
        assertEquals(21.3, data.getBodyfat(), D);
        assertEquals(260, data.getResistanceRH20(), D);
        // L^2/Z: arm 0.333^2*175^2/260 = 13.061, trunk 0.288^2*175^2/25 = 101.606,
        // leg 0.491^2*175^2/215 = 34.339; sum 2*13.061 + 101.606 + 2*34.339 = 196.408.
        // trunk share 101.606/196.408 = 0.51732; FFM of limbs and trunk 55.09*0.919 = 50.628;
        // trunk FFM 26.191, trunk mass 70*0.497 = 34.79: fat (34.79 - 26.191)/34.79 = 24.72 %;
        // trunk muscle 50.628*0.932*0.51732 = 24.41 kg
        assertEquals(24.7, data.getFatT(), D);
        assertEquals(24.4, data.getMuscleT(), D);

        // fitType 0: the first measurement alone, 69.8 kg, whole ((250+220) + (270+210))/2 + 25
        // = 500: FFM = 20.825 + 26.845 + 0.273*69.8 - 3.81 + 4.56 - 12.44 = 55.035,
        // fat (69.8 - 55.035)/69.8 = 21.15 %
        data.calcSpecialtyBodyDataFit(0, 175, 1, 30,
                69.8, 250, 270, 25, 220, 210, 250, 270, 25, 220, 210,
                70.2, 270, 250, 25, 210, 220, 270, 250, 25, 210, 220,
                0, 0, 0);
        assertEquals(21.2, data.getBodyfat(), D);
    }

    @Test
    public void publicResistanceRoundTripsOnlyWithItsWeight() {
        BleScaleData data = new BleScaleData();
        // key 70.3 kg -> 703; code 500 + 703 = 1203; check (1203 + 703) % 10 = 6 -> 12036
        assertEquals(12036, data.calcEncryptPublicResistance(70.3, 500));
        assertEquals(1, data.calcCalibrationPublicResistance(70.3, 12036));
        assertEquals(500, data.calcDecryptPublicResistance(70.3, 12036), D);
        // 70.4 kg: check (1203 + 704) % 10 = 7, not 6
        assertEquals(0, data.calcCalibrationPublicResistance(70.4, 12036));
    }

    @Test
    public void parcelCarriesTheMeasurementAndItsItems() {
        BleScaleData data = measured(70, 500);
        data.setResistance500(450);
        data.setTrueResistance50(510);
        data.setMac("08:6B:D7:02:DF:92");
        data.setMeasureTime(new Date(1700000000000L));
        data.setHeartRate(72);
        data.setResistanceLF100(215);
        data.init(3, user(175, 30, 1));
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BleScaleData read = BleScaleData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(70, read.getWeight(), D);
        assertEquals(500, read.getResistance50());
        assertEquals(450, read.getResistance500());
        assertEquals(510, read.getTrueResistance50());
        assertEquals("08:6B:D7:02:DF:92", read.getMac());
        assertEquals(1700000000000L, read.getMeasureTime().getTime());
        assertEquals(72, read.getHeartRate());
        assertEquals(3, read.getMethod());
        assertEquals(175, read.getHeight(), D);
        assertEquals(215, read.getResistanceLF100(), D);
        assertEquals(21.3, read.getBodyfat(), D);
        assertEquals(10, read.getVisfat());
        assertEquals(97.4, read.getScore(), D);
    }
}
