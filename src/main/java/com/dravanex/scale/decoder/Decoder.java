/*
 * Contract for decoding a characteristic's bytes into scale events and writing fat and BMI levels
 * back.
 */
package com.dravanex.scale.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

public interface Decoder {

    long SECOND_2000_YEAR = 946656000L;

    void decode(BluetoothGattCharacteristic gattCharacteristic);

    void sendFatAndBmiLevel(double fat, int fatLevel, double bmi, int bmiLevel);
}
