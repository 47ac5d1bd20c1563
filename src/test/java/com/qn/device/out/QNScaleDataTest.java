package com.qn.device.out;

import static org.junit.Assert.assertEquals;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * QNScaleData.convertData on a reading the engine computed: items 1-17 are the reading's, items
 * 18-27 come from IndicatorCalculator with the user's gender and height.
 */
@RunWith(RobolectricTestRunner.class)
public class QNScaleDataTest {

    private static final double D = 1e-9;

    @Test
    public void itemsOfAnEngineReading() {
        // Man, 175 cm, 30 y (born 1 January), 70 kg, R50 500 ohm: BleScaleDataTest works out
        // BMI 22.9, fat 21.3 %, water 58.1 %, protein 15.3 %, bone 3.7 kg, BMR 1560, shape 8.
        Calendar birth = Calendar.getInstance();
        birth.set(birth.get(Calendar.YEAR) - 30, Calendar.JANUARY, 1);
        Date birthday = birth.getTime();
        QNUser user = new QNUser().buildUser("u1", 175, "male", birthday, 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
        BleUser bleUser = user.toBleUser(user, false);
        BleScaleData data = new BleScaleData();
        data.setWeight(70);
        data.setResistance50(500);
        data.init(1, bleUser);

        List<QNScaleItemData> items = new QNScaleData().convertData(new QNBleDevice(), data, user).getAllItem();

        assertEquals(27, items.size());
        for (int i = 0; i < 27; i++) {
            assertEquals(i + 1, items.get(i).getType());
        }
        assertEquals(70, items.get(0).getValue(), D);
        assertEquals(22.9, items.get(1).getValue(), D);
        assertEquals(21.3, items.get(2).getValue(), D);
        assertEquals(58.1, items.get(5).getValue(), D);
        assertEquals(3.7, items.get(7).getValue(), D);
        assertEquals(1560, items.get(8).getValue(), D);
        // body shape is a level code (valueType 1), weight a value (0)
        assertEquals(8, items.get(9).getValue(), D);
        assertEquals(1, items.get(9).getValueType());
        assertEquals(0, items.get(0).getValueType());
        // fat mass 70 * 21.3 / 100 = 14.91; standard weight (175 - 80) * 0.7 = 66.5;
        // water mass 70 * 58.1 / 100 = 40.67; protein mass 70 * 15.3 / 100 = 10.71
        assertEquals(14.91, items.get(17).getValue(), 1e-6);
        assertEquals(40.67, items.get(19).getValue(), 1e-6);
        assertEquals(10.71, items.get(20).getValue(), 1e-6);
        assertEquals(66.5, items.get(23).getValue(), 1e-6);
        // 70 > 66.5 and 21.3 > 15 + 1: fat control -(21.3 - 15) / 100 * 70 = -4.41,
        // weight control -4.41 * 2 / 3 = -2.94
        assertEquals(-2.94, items.get(24).getValue(), 1e-6);
        assertEquals(-4.41, items.get(25).getValue(), 1e-6);
    }
}
