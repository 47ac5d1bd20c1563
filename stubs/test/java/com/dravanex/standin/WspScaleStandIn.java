/*
 * Stand-in for a Wi-Fi body-fat scale of the WSP kind (old WSP 131, new WSP 132/133), played on
 * Robolectric's Bluetooth shadows. It offers the Bluetooth SIG weight-scale (181D), body-composition
 * (181B), user-data (181C) and current-time (1805) services with their public record formats, plus
 * the user-defined (FFE0) and Wi-Fi (FFF1/FFF2) characteristics whose frames WSPBleConst designs.
 * It keeps up to eight registered users and their consent codes, answers register, consent and
 * delete on the User Control Point, takes a Wi-Fi setup and joins the network if it is one of the
 * access points it was given, and measures whoever steps on: it sends a weight record and a
 * body-composition record (impedance, unless fat measurement is switched off) for the consented user.
 * It advertises as a WSP scale in the payload layout ScaleAdvertiseConst designs.
 * No main code refers to it.
 */
package com.dravanex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.wsp.uitls.WspUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class WspScaleStandIn {

    /** the guest slot that the SDK consents to in visitor mode (index 170, code 9999) */
    public static final int VISITOR_INDEX = 170;
    public static final int VISITOR_CODE = 9999;
    public static final int MAX_USERS = 8;

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** one registered user */
    public static class User {
        public final int index;
        public int consentCode;
        public Integer gender;
        public Integer heightCm;
        public int[] birthday;
        public Integer age;
        public Integer algorithm;
        /** the weight by which the scale recognises this user, kg */
        public Double identifyWeight;

        User(int index, int consentCode) {
            this.index = index;
            this.consentCode = consentCode;
        }
    }

    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final Map<String, String> accessPoints = new HashMap<>();
    private final Map<Integer, TreeMap<Integer, byte[]>> wifiPieces = new HashMap<>();
    private final Map<Integer, String> wifiFields = new HashMap<>();
    private final List<byte[]> history = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ucp, weightMeasurement, bodyMeasurement, weightFeature, bodyFeature,
            gender, height, birthday, age, algorithm, time, definedWrite, definedRead, wifiRead, wifiWrite;

    private int consented = -1;
    private boolean weightIndicated, bodyIndicated;
    private boolean fatMeasurement = true;
    private int unit;
    private long clockMillis;
    private String joinedSsid;
    /** the next weighing, waiting for a consented user with both measurements indicated */
    private double stepWeightKg;
    private double stepImpedanceOhm;

    public WspScaleStandIn(String mac) {
        this.mac = mac;
    }

    // ---------------------------------------------------------------- set-up by the test

    /** puts the scale within reach of the phone's adapter */
    public BluetoothDevice install() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            for (BluetoothGattService s : buildServices()) {
                shadowOf(g).addDiscoverableService(s);
            }
            for (BluetoothGattCharacteristic ch : Arrays.asList(ucp, weightMeasurement, bodyMeasurement, definedRead, wifiRead)) {
                shadowOf(g).allowCharacteristicNotification(ch);
            }
            handler.post(() -> {
                app = shadowOf(g).getGattCallback();
                shadowOf(g).setGattCallback(new Air());
                shadowOf(g).notifyConnection(mac);
            });
        });
        return device;
    }

    /**
     * The kind it advertises: '1' an old WSP scale (131), '2' or '3' a new one (132, 133).
     */
    public byte kind = ScaleAdvertiseConst.KIND_WSP;

    /**
     * The advertisement: flags, the IBT service id, and the company 0xFFFF payload: internal model,
     * screen on, its kind, its user places (high nibble) and places taken (low nibble), and
     * the features it has (identify weight).
     */
    public byte[] scanRecord(int modelHigh, int modelLow) {
        int short16 = (int) (BleConst.UUID_IBT_SERVICES.getMostSignificantBits() >>> 32) & 0xFFFF;
        byte[] payload = new byte[ScaleAdvertiseConst.INDEX_WSP_FLAGS + 1];
        payload[ScaleAdvertiseConst.INDEX_MODEL] = (byte) modelHigh;
        payload[ScaleAdvertiseConst.INDEX_MODEL + 1] = (byte) modelLow;
        payload[ScaleAdvertiseConst.INDEX_DEVICE_KIND] = kind;
        payload[ScaleAdvertiseConst.INDEX_WSP_USERS] = (byte) (MAX_USERS << 4 | users.size());
        payload[ScaleAdvertiseConst.INDEX_WSP_FLAGS] = (byte) ScaleAdvertiseConst.FLAG_WSP_IDENTIFY_WEIGHT;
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

    /** a user already registered on the scale */
    public User addUser(int index, int consentCode) {
        User u = new User(index, consentCode);
        users.put(index, u);
        return u;
    }

    /** a Wi-Fi network in reach of the scale */
    public void addAccessPoint(String ssid, String password) {
        accessPoints.put(ssid, password);
    }

    /** someone steps on: the weight and the impedance between the feet */
    public void stepOn(double weightKg, double impedanceOhm) {
        stepWeightKg = weightKg;
        stepImpedanceOhm = impedanceOhm;
        measureIfReady();
    }

    public User getUser(int index) {
        return users.get(index);
    }

    public Map<Integer, User> getUsers() {
        return users;
    }

    public String getJoinedSsid() {
        return joinedSsid;
    }

    public String getWifiField(int field) {
        return wifiFields.get(field);
    }

    public boolean isFatMeasurement() {
        return fatMeasurement;
    }

    public int getHistorySize() {
        return history.size();
    }

    public long getClockMillis() {
        return clockMillis;
    }

    public int getUnit() {
        return unit;
    }

    public List<String> getLog() {
        return log;
    }

    // ---------------------------------------------------------------- GATT

    private List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> list = new ArrayList<>();
        BluetoothGattService weightService = service(WSPBleConst.UUID_WEIGHT_SERVICES);
        weightMeasurement = indicate(weightService, WSPBleConst.UUID_WEIGHT_NOTIFY);
        // feature: time stamp, multiple users, BMI supported; weight resolution 0.005 kg (bits 3-6 = 4)
        weightFeature = readable(weightService, WSPBleConst.UUID_WEIGHT_READ, le32(0x01 | 0x02 | 0x04 | (4 << 3)));
        list.add(weightService);

        BluetoothGattService bodyService = service(WSPBleConst.UUID_BODY_SERVICES);
        bodyMeasurement = indicate(bodyService, WSPBleConst.UUID_BODY_NOTIFY);
        // feature: time stamp, multiple users, impedance, weight
        bodyFeature = readable(bodyService, WSPBleConst.UUID_BODY_READ,
                le32(0x01 | 0x02 | WSPBleConst.BODY_FEATURE_IMPEDANCE | 0x200));
        list.add(bodyService);

        BluetoothGattService userService = service(WSPBleConst.UUID_USER_SERVICES);
        ucp = indicate(userService, WSPBleConst.UUID_USER_WRITE_READ);
        ucp.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        addProperty(ucp, BluetoothGattCharacteristic.PROPERTY_WRITE);
        gender = writable(userService, WSPBleConst.UUID_USER_GRAND_UPDATE);
        height = writable(userService, WSPBleConst.UUID_USER_HEIGHT_UPDATE);
        birthday = writable(userService, WSPBleConst.UUID_USER_BIRTHDAY_UPDATE);
        age = writable(userService, WSPBleConst.UUID_USER_AGE_UPDATE);
        algorithm = writable(userService, WSPBleConst.UUID_USER_ALGORITHM_UPDATE);
        list.add(userService);

        BluetoothGattService timeService = service(WSPBleConst.UUID_TIME_SERVICES);
        // This characteristic is write-only here, while the Bluetooth Current Time characteristic
        // must also support read and notify. A write only sets clockMillis, which stamps the next
        // weighing.
        time = writable(timeService, WSPBleConst.UUID_TIME_WRITE_READ);
        list.add(timeService);

        BluetoothGattService definedService = service(WSPBleConst.UUID_CUSTOMIZE_SERVICES);
        definedRead = indicate(definedService, WSPBleConst.UUID_USER_DEFINED_READ);
        definedWrite = writable(definedService, WSPBleConst.UUID_USER_DEFINED_WRITE);
        wifiRead = indicate(definedService, WSPBleConst.UUID_WIFI_READ);
        addProperty(wifiRead, BluetoothGattCharacteristic.PROPERTY_READ);
        wifiRead.setValue(new byte[]{(byte) WSPBleConst.WIFI_CMD_STATUS, 0});
        wifiWrite = writable(definedService, WSPBleConst.UUID_WIFI_WRITE);
        list.add(definedService);
        return list;
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic indicate(BluetoothGattService s, String uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(ch);
        return ch;
    }

    private static BluetoothGattCharacteristic readable(BluetoothGattService s, String uuid, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.setValue(value);
        s.addCharacteristic(ch);
        return ch;
    }

    private static BluetoothGattCharacteristic writable(BluetoothGattService s, String uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(ch);
        return ch;
    }

    private static void addProperty(BluetoothGattCharacteristic ch, int property) {
        try {
            java.lang.reflect.Field f = BluetoothGattCharacteristic.class.getDeclaredField("mProperties");
            f.setAccessible(true);
            f.setInt(ch, ch.getProperties() | property);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** sits between the phone's stack and the app's callback: every write reaches the scale here */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                consented = -1;
                weightIndicated = false;
                bodyIndicated = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            log.add(ch.getUuid().toString().substring(4, 8) + ":" + hex(value));
            int answer = receive(ch, value);
            app.onCharacteristicWrite(g, ch, answer);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] v = d.getValue();
            // Any non-zero first byte counts as switched on. A descriptor write that turns on
            // notifications (0x0001) instead of indications (0x0002) therefore also lets the
            // weighing go out.
            boolean on = v != null && v.length > 0 && v[0] != 0;
            if (d.getCharacteristic() == weightMeasurement) {
                weightIndicated = on;
            } else if (d.getCharacteristic() == bodyMeasurement) {
                bodyIndicated = on;
            }
            app.onDescriptorWrite(g, d, status);
            handler.post(WspScaleStandIn.this::measureIfReady);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }
    }

    /** @return the ATT status of the write */
    private int receive(BluetoothGattCharacteristic ch, byte[] v) {
        if (ch == ucp) {
            controlPoint(v);
        } else if (ch == gender || ch == height || ch == birthday || ch == age || ch == algorithm) {
            User u = users.get(consented);
            if (u == null) {
                return WSPBleConst.ATT_ERROR_USER_DATA_ACCESS_NOT_PERMITTED;
            }
            if (ch == gender) {
                u.gender = v[0] & 0xff;
            } else if (ch == height) {
                u.heightCm = u16(v, 0);
            } else if (ch == birthday) {
                u.birthday = new int[]{u16(v, 0), v[2] & 0xff, v[3] & 0xff};
            } else if (ch == age) {
                u.age = v[0] & 0xff;
            } else {
                u.algorithm = v[0] & 0xff;
            }
        } else if (ch == time) {
            clockMillis = WspUtils.readDateTime(v, 0).getTime();
        } else if (ch == definedWrite) {
            defined(v);
        } else if (ch == wifiWrite) {
            wifi(v);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void controlPoint(byte[] v) {
        int op = v[0] & 0xff;
        switch (op) {
            case WSPBleConst.UCP_OP_REGISTER_NEW_USER: {
                int code = u16(v, 1);
                if (code > WSPBleConst.CONSENT_CODE_MAX) {
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_INVALID_PARAMETER);
                    return;
                }
                int index = -1;
                for (int i = 1; i <= MAX_USERS; i++) {
                    if (!users.containsKey(i)) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_OPERATION_FAILED);
                    return;
                }
                users.put(index, new User(index, code));
                indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_SUCCESS, index);
                break;
            }
            case WSPBleConst.UCP_OP_CONSENT: {
                int index = v[1] & 0xff;
                int code = u16(v, 2);
                User u = users.get(index);
                if (index == VISITOR_INDEX && code == VISITOR_CODE) {
                    consented = VISITOR_INDEX;
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_SUCCESS);
                } else if (u == null) {
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_INVALID_PARAMETER);
                } else if (u.consentCode != code) {
                    consented = -1;
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_USER_NOT_AUTHORIZED);
                } else {
                    consented = index;
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_SUCCESS);
                    handler.post(this::measureIfReady);
                }
                break;
            }
            case WSPBleConst.UCP_OP_DELETE_USER_DATA:
                if (users.remove(consented) != null) {
                    consented = -1;
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_SUCCESS);
                } else {
                    indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, WSPBleConst.UCP_RESULT_USER_NOT_AUTHORIZED);
                }
                break;
            default:
                indicate(ucp, WSPBleConst.UCP_OP_RESPONSE, op, 0x02);
        }
    }

    private void defined(byte[] v) {
        int cmd = v[0] & 0xff;
        int reply = cmd | WSPBleConst.CUSTOM_REPLY_FLAG;
        switch (cmd) {
            case WSPBleConst.CUSTOM_CMD_UNIT:
                if (v.length > 1) {
                    unit = v[1] & 0xff;
                } else {
                    // asked for its unit
                    indicate(definedRead, reply, unit);
                }
                break;
            case WSPBleConst.CUSTOM_CMD_DEFINED_DELETE: {
                int n = v[1] & 0xff;
                boolean all = true;
                for (int i = 0; i < n; i++) {
                    int index = v[2 + i] & 0xff;
                    all &= users.remove(index) != null;
                    if (consented == index) {
                        consented = -1;
                    }
                }
                indicate(definedRead, reply, all ? 1 : 0);
                break;
            }
            case WSPBleConst.CUSTOM_CMD_RESET:
                users.clear();
                history.clear();
                wifiFields.clear();
                joinedSsid = null;
                consented = -1;
                fatMeasurement = true;
                wifiRead.setValue(new byte[]{(byte) WSPBleConst.WIFI_CMD_STATUS, 0});
                indicate(definedRead, reply, 1);
                break;
            case WSPBleConst.CUSTOM_CMD_IDENTIFY_WEIGHT: {
                User u = users.get(consented);
                if (u != null) {
                    u.identifyWeight = u16(v, 1) * WSPBleConst.MASS_RESOLUTION_KG;
                }
                indicate(definedRead, reply, u != null ? 1 : 0);
                break;
            }
            case WSPBleConst.CUSTOM_CMD_FAT_SWITCH:
                fatMeasurement = v[1] != 0;
                if (v[2] != 0) {
                    history.clear();
                }
                indicate(definedRead, reply, 1);
                break;
            default:
                log.add("unknown user-defined command " + cmd);
        }
    }

    private void wifi(byte[] v) {
        int cmd = v[0] & 0xff;
        if (cmd == WSPBleConst.WIFI_CMD_PIECE) {
            int field = v[1] & 0xff;
            int seq = v[3] & 0xff;
            wifiPieces.computeIfAbsent(field, k -> new TreeMap<>()).put(seq, Arrays.copyOfRange(v, 4, v.length));
        } else if (cmd == WSPBleConst.WIFI_CMD_APPLY) {
            for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : wifiPieces.entrySet()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] piece : e.getValue().values()) {
                    out.write(piece, 0, piece.length);
                }
                wifiFields.put(e.getKey(), new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
            wifiPieces.clear();
            String ssid = wifiFields.get(WSPBleConst.WIFI_FIELD_SSID);
            String pwd = wifiFields.getOrDefault(WSPBleConst.WIFI_FIELD_PASSWORD, "");
            boolean joined = ssid != null && accessPoints.containsKey(ssid) && accessPoints.get(ssid).equals(pwd);
            joinedSsid = joined ? ssid : null;
            wifiRead.setValue(new byte[]{(byte) WSPBleConst.WIFI_CMD_STATUS, (byte) (joined ? 1 : 0)});
            indicate(wifiRead, WSPBleConst.WIFI_CMD_APPLY_RESULT, joined ? 1 : 0);
        }
    }

    /** sends the weighing once a user is consented and both measurements are indicated */
    private void measureIfReady() {
        if (stepWeightKg <= 0 || consented == -1 || !weightIndicated || !bodyIndicated || app == null) {
            return;
        }
        int userId = consented == VISITOR_INDEX ? WSPBleConst.USER_ID_UNKNOWN : consented;
        int weightRaw = (int) Math.round(stepWeightKg / WSPBleConst.MASS_RESOLUTION_KG);
        byte[] stamp = WspUtils.toBytes(WspUtils.dateTime(new Date(clockMillis > 0 ? clockMillis : System.currentTimeMillis())));

        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.write(WSPBleConst.WEIGHT_FLAG_TIME | WSPBleConst.WEIGHT_FLAG_USER_ID);
        w.write(weightRaw & 0xff);
        w.write(weightRaw >> 8);
        w.write(stamp, 0, stamp.length);
        w.write(userId);

        int flags = WSPBleConst.BODY_FLAG_TIME | WSPBleConst.BODY_FLAG_USER_ID | WSPBleConst.BODY_FLAG_WEIGHT;
        if (fatMeasurement) {
            flags |= WSPBleConst.BODY_FLAG_IMPEDANCE;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(flags & 0xff);
        b.write(flags >> 8);
        // body fat percentage: this scale leaves the body composition to the phone, which works it
        // out from the impedance
        b.write(0);
        b.write(0);
        b.write(stamp, 0, stamp.length);
        b.write(userId);
        if (fatMeasurement) {
            int imp = (int) Math.round(stepImpedanceOhm * 10);
            b.write(imp & 0xff);
            b.write(imp >> 8);
        }
        b.write(weightRaw & 0xff);
        b.write(weightRaw >> 8);

        history.add(b.toByteArray());
        stepWeightKg = 0;
        send(weightMeasurement, w.toByteArray());
        send(bodyMeasurement, b.toByteArray());
    }

    private void indicate(BluetoothGattCharacteristic ch, int... bytes) {
        send(ch, WspUtils.toBytes(bytes));
    }

    /** the shadows have no notify call, so the frame is handed to the app's callback after the current write */
    private void send(BluetoothGattCharacteristic ch, byte[] frame) {
        handler.post(() -> {
            log.add("-> " + ch.getUuid().toString().substring(4, 8) + ":" + hex(frame));
            ch.setValue(frame);
            app.onCharacteristicChanged(gatt, ch);
        });
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int u16(byte[] v, int at) {
        return (v[at] & 0xff) | (v[at + 1] & 0xff) << 8;
    }

    private static String hex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte b : v) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
