/*
 * Stand-in for a user-managed (VA) body-fat scale, played on Robolectric's Bluetooth shadows. It
 * speaks the protocol of VACmdConst: it keeps a table of up to eight users (key, body data, identify
 * weight, fat/baby settings), answers each command, sends four-electrode (TN, three packets) and
 * eight-electrode (five packets) results built from the weight and resistances a test gives it, and
 * takes a firmware image block by block, checking the image sum at the end. It advertises as an
 * eight-electrode VA scale (ScaleAdvertiseConst.KIND_VA_EIGHT) for the app to build its device.
 */
package com.dravanex.standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.constant.VACmdConst;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.qn.stubs.StandInDevice;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;
import java.util.UUID;

public class VaScaleStandIn extends StandInDevice {

    /**
     * One row of the scale's user table
     */
    public static class User {
        public int key;
        public int height;
        public int age;
        public int gender;
        public int algorithm;
        public int fatGrade;
        public int config;
        public double identifyWeight;
    }

    private static final UUID NOTIFY = UUID.fromString(VACmdConst.UUID_VA_NOTIFY);

    /**
     * user index 1..8 -> user
     */
    public final TreeMap<Integer, User> users = new TreeMap<>();
    /**
     * the visitor's body data (index 0)
     */
    public User visitor;
    public int buzzer = VACmdConst.BUZZER_ENABLE;
    /**
     * block index the scale refuses (-1: none), to play a failed transfer
     */
    public int refuseBlock = -1;
    private byte[] otaBuffer;
    private int otaNextBlock;
    private int otaBlockCount;
    /**
     * the image the scale accepted after a complete, checked transfer
     */
    public byte[] firmware;

    public VaScaleStandIn(String mac) {
        super(mac);
        BluetoothGattService service = addService(UUID.fromString(VACmdConst.UUID_VA_SERVICE));
        addCharacteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, UUID.fromString(VACmdConst.UUID_VA_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /**
     * Flags, the IBT service id, and the company 0xFFFF payload: internal model, screen on, and at
     * byte 11 the eight-electrode VA kind.
     */
    public byte[] scanRecord(int modelHigh, int modelLow) {
        UUID service = BleConst.UUID_IBT_SERVICES;
        int short16 = (int) (service.getMostSignificantBits() >>> 32) & 0xFFFF;
        byte[] payload = new byte[ScaleAdvertiseConst.INDEX_DEVICE_KIND + 1];
        payload[ScaleAdvertiseConst.INDEX_MODEL] = (byte) modelHigh;
        payload[ScaleAdvertiseConst.INDEX_MODEL + 1] = (byte) modelLow;
        payload[ScaleAdvertiseConst.INDEX_DEVICE_KIND] = ScaleAdvertiseConst.KIND_VA_EIGHT;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(3);
        out.write(0x03);
        out.write(short16 & 0xFF);
        out.write(short16 >> 8);
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- measurements

    /**
     * A four-electrode weighing: real-time weight, then the three result packets.
     *
     * @param resistance50  low-frequency resistance, Ω
     * @param resistance500 high-frequency resistance, Ω
     */
    public void measureTN(double weight, long measureSeconds, int resistance50, int resistance500, int heartRate) {
        int w = weightValue(weight);
        long t = measureSeconds - DecoderConst.BASE_TIME_2000_YEAR_MILLS;
        notifyApp(VACmdConst.DATA_REAL_TIME_WEIGHT, w >> 8, w);
        notifyApp(VACmdConst.DATA_TN_RESULT, 1, w >> 8, w, (int) (t >> 24), (int) (t >> 16), (int) (t >> 8), (int) t);
        notifyApp(VACmdConst.DATA_TN_RESULT, 2, resistance50 >> 8, resistance50, resistance500 >> 8, resistance500);
        notifyApp(VACmdConst.DATA_TN_RESULT, 3, heartRate);
    }

    /**
     * An eight-electrode weighing: real-time weight, then the five result packets.
     *
     * @param res20  RH, LH, T, RF, LF at 20 kHz, Ω
     * @param res100 RH, LH, T, RF, LF at 100 kHz, Ω
     */
    public void measureEight(double weight, long measureSeconds, double[] res20, double[] res100) {
        int w = weightValue(weight);
        long t = measureSeconds - DecoderConst.BASE_TIME_2000_YEAR_MILLS;
        int[] r20 = tenths(res20);
        int[] r100 = tenths(res100);
        notifyApp(VACmdConst.DATA_REAL_TIME_WEIGHT, w >> 8, w);
        notifyApp(VACmdConst.DATA_EIGHT_RESULT, 1, w >> 8, w, (int) (t >> 24), (int) (t >> 16), (int) (t >> 8), (int) t);
        notifyApp(VACmdConst.DATA_EIGHT_RESULT, 2, r20[0] >> 8, r20[0], r20[1] >> 8, r20[1], r20[2] >> 8, r20[2]);
        notifyApp(VACmdConst.DATA_EIGHT_RESULT, 3, r20[3] >> 8, r20[3], r20[4] >> 8, r20[4]);
        notifyApp(VACmdConst.DATA_EIGHT_RESULT, 4, r100[0] >> 8, r100[0], r100[1] >> 8, r100[1], r100[2] >> 8, r100[2]);
        notifyApp(VACmdConst.DATA_EIGHT_RESULT, 5, r100[3] >> 8, r100[3], r100[4] >> 8, r100[4]);
    }

    private static int[] tenths(double[] ohms) {
        int[] values = new int[ohms.length];
        for (int i = 0; i < ohms.length; i++) {
            values[i] = (int) Math.round(ohms[i] * 10);
        }
        return values;
    }

    private static int weightValue(double weight) {
        return (int) Math.round(weight * 100);
    }

    // ---------------------------------------------------------------- commands

    @Override
    protected void onWrite(UUID characteristic, byte[] frame) {
        if (!VADecoderImpl.isFrameValid(frame)) {
            return;
        }
        int cmd = frame[0] & 0xff;
        switch (cmd) {
            case VACmdConst.CMD_REGISTER: {
                int index = 0;
                for (int i = 1; i <= VACmdConst.MAX_USER_COUNT && index == 0; i++) {
                    if (!users.containsKey(i)) {
                        index = i;
                    }
                }
                if (index == 0) {
                    reply(cmd, VACmdConst.RESULT_FAIL, 0);
                    return;
                }
                User user = new User();
                user.key = VADecoderImpl.readInt(frame, 0, 2);
                readBody(user, frame, 2);
                user.config = VADecoderImpl.readInt(frame, 7, 1);
                setBuzzer(VADecoderImpl.readInt(frame, 8, 1));
                users.put(index, user);
                reply(cmd, VACmdConst.RESULT_SUCCESS, index);
                break;
            }
            case VACmdConst.CMD_VISIT: {
                int index = VADecoderImpl.readInt(frame, 0, 1);
                User user = users.get(index);
                if (user == null || user.key != VADecoderImpl.readInt(frame, 1, 2)) {
                    reply(cmd, VACmdConst.RESULT_FAIL, index);
                    return;
                }
                user.config = VADecoderImpl.readInt(frame, 3, 1);
                setBuzzer(VADecoderImpl.readInt(frame, 4, 1));
                reply(cmd, VACmdConst.RESULT_SUCCESS, index);
                break;
            }
            case VACmdConst.CMD_SYNC_USER: {
                int index = VADecoderImpl.readInt(frame, 0, 1);
                User user = index == 0 ? (visitor = new User()) : users.get(index);
                if (user == null) {
                    reply(cmd, VACmdConst.RESULT_FAIL);
                    return;
                }
                readBody(user, frame, 1);
                reply(cmd, VACmdConst.RESULT_SUCCESS);
                break;
            }
            case VACmdConst.CMD_DELETE: {
                int mask = VADecoderImpl.readInt(frame, 0, 1);
                for (int i = 1; i <= VACmdConst.MAX_USER_COUNT; i++) {
                    if ((mask & (1 << (i - 1))) != 0) {
                        users.remove(i);
                    }
                }
                int remaining = 0;
                for (int index : users.keySet()) {
                    remaining |= 1 << (index - 1);
                }
                reply(cmd, VACmdConst.RESULT_SUCCESS, remaining);
                break;
            }
            case VACmdConst.CMD_IDENTIFY_WEIGHT: {
                User user = users.get(VADecoderImpl.readInt(frame, 0, 1));
                if (user == null) {
                    reply(cmd, VACmdConst.RESULT_FAIL);
                    return;
                }
                user.identifyWeight = VADecoderImpl.readInt(frame, 1, 2) / 100.0;
                reply(cmd, VACmdConst.RESULT_SUCCESS);
                break;
            }
            case VACmdConst.CMD_SET_CONFIG: {
                User user = users.get(VADecoderImpl.readInt(frame, 0, 1));
                if (user == null) {
                    reply(cmd, VACmdConst.RESULT_FAIL);
                    return;
                }
                user.config = VADecoderImpl.readInt(frame, 1, 1);
                reply(cmd, VACmdConst.RESULT_SUCCESS);
                break;
            }
            case VACmdConst.CMD_OTA_START: {
                otaBuffer = new byte[VADecoderImpl.readInt(frame, 0, 4)];
                otaBlockCount = VADecoderImpl.readInt(frame, 4, 2);
                otaNextBlock = 0;
                boolean fits = (otaBuffer.length + VACmdConst.OTA_BLOCK_SIZE - 1) / VACmdConst.OTA_BLOCK_SIZE == otaBlockCount;
                reply(cmd, fits ? VACmdConst.RESULT_SUCCESS : VACmdConst.RESULT_FAIL);
                break;
            }
            case VACmdConst.CMD_OTA_BLOCK: {
                int block = VADecoderImpl.readInt(frame, 0, 2);
                int length = frame.length - VACmdConst.FRAME_HEAD_LENGTH - 3;
                int from = block * VACmdConst.OTA_BLOCK_SIZE;
                if (otaBuffer == null || block != otaNextBlock || block == refuseBlock || from + length > otaBuffer.length) {
                    reply(cmd, VACmdConst.RESULT_FAIL, block >> 8, block);
                    return;
                }
                System.arraycopy(frame, VACmdConst.FRAME_HEAD_LENGTH + 2, otaBuffer, from, length);
                otaNextBlock++;
                reply(cmd, VACmdConst.RESULT_SUCCESS, block >> 8, block);
                break;
            }
            case VACmdConst.CMD_OTA_END: {
                int sum = 0;
                if (otaBuffer != null) {
                    for (byte b : otaBuffer) {
                        sum += b & 0xff;
                    }
                }
                boolean ok = otaBuffer != null && otaNextBlock == otaBlockCount
                        && (sum & 0xffff) == VADecoderImpl.readInt(frame, 0, 2);
                if (ok) {
                    firmware = otaBuffer;
                }
                otaBuffer = null;
                reply(cmd, ok ? VACmdConst.RESULT_SUCCESS : VACmdConst.RESULT_FAIL);
                break;
            }
            default:
                break;
        }
    }

    private static void readBody(User user, byte[] frame, int offset) {
        user.height = VADecoderImpl.readInt(frame, offset, 1);
        user.age = VADecoderImpl.readInt(frame, offset + 1, 1);
        user.gender = VADecoderImpl.readInt(frame, offset + 2, 1);
        user.algorithm = VADecoderImpl.readInt(frame, offset + 3, 1);
        user.fatGrade = VADecoderImpl.readInt(frame, offset + 4, 1);
    }

    private void setBuzzer(int code) {
        if (code != VACmdConst.BUZZER_NO_SET) {
            buzzer = code;
        }
    }

    private void reply(int cmd, int... data) {
        byte[] frame = VADecoderImpl.buildFrame(cmd + 1, data);
        later(() -> notify(NOTIFY, frame));
    }

    private void notifyApp(int cmd, int... data) {
        notify(NOTIFY, VADecoderImpl.buildFrame(cmd, data));
    }
}
