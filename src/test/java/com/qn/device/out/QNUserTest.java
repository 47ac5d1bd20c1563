package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The rules QNUser carries when it becomes the scale's user and back. The argument checks and
 * their error codes are QNBleApi.buildUser's, tested when QNBleApi joins the build.
 */
@RunWith(RobolectricTestRunner.class)
public class QNUserTest {

    private static QNUser user(String gender, int index, int secret) {
        return new QNUser().buildUser("u1", 170, gender, new Date(0), 1,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, index, secret, null);
    }

    @Test
    public void genderBecomesTheScaleCodeAndAnyOtherIsRefused() {
        QNUser man = user("male", 0, 0);
        QNUser woman = user("female", 0, 0);
        assertEquals(1, man.toBleUser(man, false).getGender());
        assertEquals(0, woman.toBleUser(woman, false).getGender());
        QNUser other = user("Male", 0, 0);
        assertNull(other.toBleUser(other, false));
    }

    @Test
    public void userScaleTreatsAUserWithoutPlaceAsVisitor() {
        QNUser visitor = user("male", 0, 0);
        BleUser v = visitor.toBleUser(visitor, true);
        assertTrue(v.isVisitorMode());
        assertFalse(v.isNeedSyncUserInfo());

        // a secret without a place: a user about to register, not a visitor
        QNUser toRegister = user("male", 0, 4321);
        assertFalse(toRegister.toBleUser(toRegister, true).isVisitorMode());

        QNUser registered = user("male", 3, 1234);
        BleUser r = registered.toBleUser(registered, true);
        assertFalse(r.isVisitorMode());
        // the user data are synced only in the change mode the connect call sets
        assertFalse(r.isNeedSyncUserInfo());
        assertEquals(3, r.getUserIndex());
        assertEquals(1234, r.getUserKey());
        assertEquals(1, r.getAthleteType());
    }

    @Test
    public void scaleUserComesBackWithItsStoredAlgorithm() {
        BleUser stored = new BleUser();
        stored.setGender(0);
        stored.setHeight(165);
        stored.setUserIndex(2);
        stored.setAlgorithm(3);
        QNUser user = new QNUser().fromBleUser(stored);
        assertEquals("female", user.getGender());
        assertEquals(165, user.getHeight());
        assertEquals(2, user.getIndex());
        assertTrue(user.isSelfhoodValid());
        assertFalse(new QNUser().fromBleUser(new BleUser()).isSelfhoodValid());
    }
}
