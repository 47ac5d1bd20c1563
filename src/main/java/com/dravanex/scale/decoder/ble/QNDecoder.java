package com.dravanex.scale.decoder.ble;

import java.util.UUID;

/**
 * A decoder of the frames a connected scale notifies, keyed by the characteristic they came on.
 */
public interface QNDecoder {

    /**
     * A frame from the scale; null frames are dropped.
     */
    void decode(UUID uuid, byte[] data);

    void decodeData(UUID uuid, byte[] data);

    /**
     * The measuring run is over.
     */
    void endAutomation();

    /**
     * Sends body fat and BMI with their levels back to the scale (scales that show them).
     */
    void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel);
}
