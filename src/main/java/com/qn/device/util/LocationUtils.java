package com.qn.device.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Checks and formats the longitude and latitude that a bow scale is given (decimal degrees).
 */
public class LocationUtils {

    /**
     * A decimal number of degrees within -180..180 (the latitude range -90..90 lies inside it).
     */
    public static boolean isValidCoordinate(String coordinate) {
        if (coordinate == null) {
            return false;
        }
        try {
            BigDecimal value = new BigDecimal(coordinate.trim());
            return value.abs().compareTo(BigDecimal.valueOf(180)) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Six decimal places, rounded half up: "113.1234567" becomes "113.123457", "22.5" becomes
     * "22.500000".
     */
    public static String formatCoordinate(String coordinate) {
        return new BigDecimal(coordinate.trim()).setScale(6, RoundingMode.HALF_UP).toPlainString();
    }
}
