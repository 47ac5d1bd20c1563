/*
 * Stand-in for a height-weight-body-fat station ("QN-HS", device type 160), played on Robolectric's
 * Bluetooth shadows through the StandInDevice base. It offers the service and frames that HeightScaleConst designs. It keeps the
 * user, units and voice it is sent, reassembles the Wi-Fi setup and joins the network if it is one
 * of the access points it was given. Whoever steps on is weighed on four load cells (the weight is
 * their sum) and measured by an ultrasonic sensor SENSOR_HEIGHT_CM above the platform (the height is
 * that mount less the echo's distance); an echo outside the sensor's range is a height failure. Its
 * barcode gun reads EAN-13 codes and reports a failure when the check digit is wrong.
 * No main code refers to it.
 */
package com.dravanex.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.heightscale.config.HeightScaleWifiDecoder;
import com.dravanex.heightscale.constant.HeightScaleConst;
import com.qn.stubs.StandInDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class HeightScaleStandIn extends StandInDevice implements HeightScaleConst {

    /** the ultrasonic sensor's height above the platform, cm */
    public static final double SENSOR_HEIGHT_CM = 220.0;
    /** the sensor sees no closer than this, cm */
    public static final double SENSOR_MIN_DISTANCE_CM = 10.0;
    /** speed of sound in air at 20 °C, cm per microsecond */
    public static final double SOUND_CM_PER_US = 0.0343;

    public static final String NAME = "QN-HS";

    private final Map<String, String> accessPoints = new HashMap<>();
    private final Map<Integer, TreeMap<Integer, byte[]>> wifiParts = new HashMap<>();
    private final Map<Integer, Integer> wifiPartCounts = new HashMap<>();
    private final Map<Integer, String> wifiFields = new HashMap<>();

    /** the measuring user as last sent: index, gender, age, height cm, algorithm */
    private int[] user;
    private int weightUnit;
    private int heightUnit;
    private int voice;
    private String joinedSsid;
    private boolean gunConnected;

    public HeightScaleStandIn(String mac) {
        super(mac);
        android.bluetooth.BluetoothGattService service = addService(UUID_HEIGHT_SCALE_SERVICES);
        addCharacteristic(service, UUID_HEIGHT_SCALE_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, UUID_HEIGHT_SCALE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    /**
     * What the station advertises (ScaleAdvertiseConst): flags, its complete local name, and the
     * company 0xFFFF payload with its internal model; no QN service UUIDs.
     */
    public byte[] advertisement(int modelHigh, int modelLow) {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(5);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        out.write(modelHigh);
        out.write(modelLow);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- set-up by the test

    /** a Wi-Fi network in reach of the scale */
    public void addAccessPoint(String ssid, String password) {
        accessPoints.put(ssid, password);
    }

    /**
     * someone steps on: the four load cells' readings in kg, and the time in microseconds the
     * sensor's ping takes to the head and back (0 when no echo comes)
     */
    public void stepOn(double[] loadCellsKg, int echoMicros, int resistance50, int resistance500) {
        double weight = 0;
        for (double cell : loadCellsKg) {
            weight += cell;
        }
        int weight100 = (int) Math.round(weight * 100);
        send(CMD_REAL_TIME_WEIGHT, weight100 >> 8, weight100);
        double distance = echoMicros * SOUND_CM_PER_US / 2;
        if (echoMicros <= 0 || distance < SENSOR_MIN_DISTANCE_CM || distance >= SENSOR_HEIGHT_CM) {
            send(CMD_HEIGHT_FAIL);
            return;
        }
        int height10 = (int) Math.round((SENSOR_HEIGHT_CM - distance) * 10);
        send(CMD_MEASURE_RESULT, weight100 >> 8, weight100, height10 >> 8, height10,
                resistance50 >> 8, resistance50, resistance500 >> 8, resistance500);
    }

    /** the barcode gun is plugged in or pulled out */
    public void plugBarcodeGun(boolean connected) {
        gunConnected = connected;
        send(CMD_BARCODE_GUN_STATE, connected ? 1 : 0);
    }

    /** the gun reads a code: an EAN-13 whose check digit holds goes to the app, anything else fails */
    public void scanBarcode(String code) {
        if (!gunConnected) {
            return;
        }
        if (!isEan13(code)) {
            send(CMD_BARCODE_FAIL);
            return;
        }
        byte[] ascii = code.getBytes(StandardCharsets.US_ASCII);
        int[] payload = new int[ascii.length];
        for (int i = 0; i < ascii.length; i++) {
            payload[i] = ascii[i];
        }
        send(CMD_BARCODE, payload);
    }

    /** digits 1 to 12 weigh 1, 3, 1, 3 ...; the 13th makes the weighted sum a multiple of 10 */
    private static boolean isEan13(String code) {
        if (code == null || !code.matches("\\d{13}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - sum % 10) % 10 == code.charAt(12) - '0';
    }

    // ---------------------------------------------------------------- what the scale holds

    public int[] getUser() {
        return user;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public int getVoice() {
        return voice;
    }

    public String getWifiField(int field) {
        return wifiFields.get(field);
    }

    public String getJoinedSsid() {
        return joinedSsid;
    }

    // ---------------------------------------------------------------- frames

    private void send(int cmd, int... payload) {
        notify(UUID_HEIGHT_SCALE_NOTIFY, HeightScaleWifiDecoder.buildFrame(cmd, payload));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] frame) {
        if ((frame[0] & 0xFF) != FRAME_HEAD || (frame[2] & 0xFF) != frame.length
                || HeightScaleWifiDecoder.checksum(frame, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
            return;
        }
        switch (frame[1] & 0xFF) {
            case CMD_SET_USER:
                user = new int[]{frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF, frame[6] & 0xFF, frame[7] & 0xFF};
                break;
            case CMD_SET_UNIT:
                weightUnit = frame[3] & 0xFF;
                heightUnit = frame[4] & 0xFF;
                voice = frame[5] & 0xFF;
                break;
            case CMD_SET_WIFI:
                int field = frame[3] & 0xFF;
                wifiPartCounts.put(field, frame[5] & 0xFF);
                wifiParts.computeIfAbsent(field, f -> new TreeMap<>())
                        .put(frame[4] & 0xFF, Arrays.copyOfRange(frame, 6, frame.length - 1));
                joinIfComplete();
                break;
            default:
                break;
        }
    }

    /** with every part of all five fields in hand, the scale tries the network */
    private void joinIfComplete() {
        for (int field = WIFI_FIELD_SSID; field <= WIFI_FIELD_ENCRYPTION_KEY; field++) {
            TreeMap<Integer, byte[]> parts = wifiParts.get(field);
            if (parts == null || parts.size() != wifiPartCounts.get(field)) {
                return;
            }
        }
        for (int field = WIFI_FIELD_SSID; field <= WIFI_FIELD_ENCRYPTION_KEY; field++) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (byte[] part : wifiParts.get(field).values()) {
                text.write(part, 0, part.length);
            }
            wifiFields.put(field, new String(text.toByteArray(), StandardCharsets.UTF_8));
        }
        wifiParts.clear();
        send(CMD_WIFI_STATE, WIFI_STATE_SETTING);
        String ssid = wifiFields.get(WIFI_FIELD_SSID);
        if (accessPoints.containsKey(ssid) && accessPoints.get(ssid).equals(wifiFields.get(WIFI_FIELD_PASSWORD))) {
            joinedSsid = ssid;
            send(CMD_WIFI_STATE, WIFI_STATE_SUCCESS);
        } else {
            send(CMD_WIFI_STATE, WIFI_STATE_FAIL);
        }
    }
}
