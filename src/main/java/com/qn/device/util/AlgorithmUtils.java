package com.qn.device.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Chooses the body-composition algorithm for a user. No file of the SDK holds the maker's table
 * from shape and goal to algorithm; the only shape and goal the SDK names are SHAPE_NONE and
 * GOAL_NONE, which leave the choice to the device (0).
 */
public class AlgorithmUtils {

    /** Bit of the scale-user algorithm byte that marks athlete mode (the low nibble is the algorithm) */
    public static final int ATHLETE_FLAG = 0x10;

    /**
     * @return 0 (use the device's default) for no shape and no goal, -1 for a pair that has no
     * algorithm
     */
    public static int matchAlgorithm(UserShape userShape, UserGoal userGoal) {
        return matchAlgorithm(userShape.getCode(), userGoal.getCode());
    }

    public static int matchAlgorithm(int shapeCode, int goalCode) {
        if (shapeCode == UserShape.SHAPE_NONE.getCode() && goalCode == UserGoal.GOAL_NONE.getCode()) {
            return 0;
        }
        return -1;
    }

    /**
     * The algorithm as a user scale (WSP, VA) stores it per user: the algorithm in the low nibble,
     * ATHLETE_FLAG set for athlete type 1. For example algorithm 3 gives 0x03, or 0x13 for an
     * athlete.
     */
    public static int toWspAlgorithm(int athleteType, int algorithm) {
        int value = algorithm & 0x0F;
        if (athleteType == 1) {
            value |= ATHLETE_FLAG;
        }
        return value;
    }
}
