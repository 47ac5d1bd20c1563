/*
 * Stand-in for a Bluetooth girth ruler (tape measure), played on Robolectric's Bluetooth shadows
 * through the StandInDevice base. It offers the service and frames that TapeConst designs. Its
 * encoder counts the tape drawn out in millimetres; it shows and sends that length in the unit its
 * button is set to (cm or inch), in tenths of that unit, while the tape moves, and sends the shown
 * length again as the result when its confirm key is pressed. No main code refers to it.
 */
package com.dravanex.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.tape.constant.TapeConst;
import com.qn.stubs.StandInDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RulerStandIn extends StandInDevice implements TapeConst {

    public static final double MM_PER_INCH = 25.4;
    public static final String NAME = NAME_RULER;

    private int unit = UNIT_CM;
    /** the shown length, in tenths of the unit */
    private int shown;

    public RulerStandIn(String mac) {
        super(mac);
        addCharacteristic(addService(UUID_TAPE_SERVICES), UUID_TAPE_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** what the ruler advertises: flags, then its complete local name */
    public byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    /** the unit button: UNIT_CM or UNIT_INCH */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /** the tape is drawn out to this many millimetres */
    public void pull(double millimetres) {
        double length = unit == UNIT_INCH ? millimetres / MM_PER_INCH : millimetres / 10;
        shown = (int) Math.round(length * 10);
        send(CMD_REAL_TIME_LENGTH);
    }

    /** the confirm key */
    public void press() {
        send(CMD_RESULT_LENGTH);
    }

    private void send(int cmd) {
        byte[] frame = {(byte) FRAME_HEAD, (byte) cmd, (byte) (FRAME_OVERHEAD + 3), (byte) unit, (byte) (shown >> 8), (byte) shown, 0};
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        notify(UUID_TAPE_NOTIFY, frame);
    }

    /**
     * The ruler has no writable characteristic, so a write reaching it is a fault of the test.
     */
    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        throw new IllegalStateException("the ruler takes no writes: " + characteristic);
    }
}
