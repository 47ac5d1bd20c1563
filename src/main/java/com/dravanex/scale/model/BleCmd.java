package com.dravanex.scale.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A write waiting in ScaleBleManager's queue: the characteristic and the bytes for it.
 */
public class BleCmd {

    private BluetoothGattCharacteristic characteristics;
    private byte[] data;

    public BluetoothGattCharacteristic getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(BluetoothGattCharacteristic characteristics) {
        this.characteristics = characteristics;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
