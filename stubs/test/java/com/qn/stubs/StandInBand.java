// Stand-in device: a wrist band (service 0af0) answering the WristCmdConst commands.
package com.qn.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dravanex.wrist.utils.WristCmdConst;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a wrist band (service 0af0, name QN-Band), on StandInDevice. It answers every
 * command of WristCmdConst: it keeps what it is told (clock, user, alarms, reminders, switches,
 * bind id), reports the steps, sleep and heart rate it is given, and takes a firmware image in
 * sections, checking each section's checksum.
 */
public class StandInBand extends StandInDevice implements WristCmdConst {

    /**
     * One day the band recorded: steps per hour, the night's sleep and its stages, heart rates.
     */
    public static final class Day {
        final int year, month, day;
        final int[] hourSteps = new int[24];
        final int[] hourActive = new int[24];
        int[] sleep;
        final List<int[]> stages = new ArrayList<>();
        final List<int[]> hearts = new ArrayList<>();

        public Day(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public Day steps(int hour, int steps, int activeMinutes) {
            hourSteps[hour] += steps;
            hourActive[hour] += activeMinutes;
            return this;
        }

        public Day sleep(int startHour, int startMinute, int endHour, int endMinute) {
            sleep = new int[]{startHour, startMinute, endHour, endMinute};
            return this;
        }

        public Day stage(int stage, int minutes) {
            stages.add(new int[]{stage, minutes});
            return this;
        }

        public Day heart(int hour, int minute, int bpm) {
            hearts.add(new int[]{hour, minute, bpm});
            return this;
        }
    }

    private final UUID cmdNotify = UUID.fromString(UUID_CMD_NOTIFY);
    private final UUID healthNotify = UUID.fromString(UUID_HEALTH_NOTIFY);
    private final UUID ota = UUID.fromString(UUID_OTA);

    public int battery = 80;
    public int firmwareVersion = 3;
    public int bleVersion = 2;
    public int companyCode = 1;
    public int modelCode = 7;
    public int heartRate;
    public Day today;
    public final List<Day> history = new ArrayList<>();
    /**
     * When false the band takes writes but answers nothing.
     */
    public boolean answering = true;

    /**
     * What the band was told.
     */
    public int[] clock;
    public int[] user;
    public String bindId = "";
    public final Map<Integer, int[]> alarms = new HashMap<>();
    public final Map<Integer, Boolean> messageReminders = new HashMap<>();
    public int[] callReminder;
    public final Map<Integer, Boolean> switches = new HashMap<>();
    public byte[] installedFirmware;

    private final int[] historyCursor = new int[4];
    private int otaPackets;
    private int otaSection = -1;
    private int otaSectionPackets;
    private int otaSectionChecksum;
    private int otaSectionReceived;
    private final ByteArrayOutputStream otaSectionData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();

    public StandInBand(String mac) {
        super(mac);
        BluetoothGattService service = addService(UUID.fromString(UUID_SERVICE));
        addCharacteristic(service, UUID.fromString(UUID_CMD_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, UUID.fromString(UUID_HEALTH_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, cmdNotify, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, healthNotify, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService otaService = addService(UUID.fromString(UUID_OTA_SERVICE));
        addCharacteristic(otaService, ota, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // Outside an upgrade ff01 holds 00 and the firmware version.
        setReadValue(ota, new byte[]{0, (byte) firmwareVersion});
    }

    /**
     * The wearer shakes the band; it tells the phone when the take-photo switch is on.
     */
    public void shake() {
        if (Boolean.TRUE.equals(switches.get(1))) {
            notify(cmdNotify, new byte[]{KIND_EVENT, KEY_TAKE_PHOTO});
        }
    }

    /**
     * The wearer asks for the phone; the band tells the phone when the find-phone switch is on.
     */
    public void findPhone() {
        if (Boolean.TRUE.equals(switches.get(5))) {
            notify(cmdNotify, new byte[]{KIND_EVENT, KEY_FIND_PHONE});
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (v.length < 1) {
            return;
        }
        if (characteristic.equals(ota)) {
            onOtaWrite(v);
            return;
        }
        if (!answering || v.length < 2) {
            return;
        }
        switch (v[0]) {
            case KIND_GET:
                onGet(v);
                break;
            case KIND_SET:
                onSet(v);
                break;
            case KIND_BIND:
                if (v[1] == KEY_BIND) {
                    bindId = new String(v, 2, v.length - 2, StandardCharsets.UTF_8);
                } else if (v[1] == KEY_UNBIND && bindId.equals(new String(v, 2, v.length - 2, StandardCharsets.UTF_8))) {
                    bindId = "";
                } else if (v[1] == KEY_RESET) {
                    bindId = "";
                    alarms.clear();
                    switches.clear();
                }
                ack(v);
                break;
            case KIND_BIND_INFO:
                notify(cmdNotify, concat(new byte[]{KIND_BIND_INFO, KEY_LAST_BIND}, bindId.getBytes(StandardCharsets.UTF_8)));
                break;
            case KIND_CODE:
                notify(cmdNotify, new byte[]{v[0], v[1], v[2], RESULT_OK});
                break;
            case KIND_HEALTH:
                onHealth(v);
                break;
            case KIND_OTA:
                onOtaCommand(v);
                break;
        }
    }

    private void onGet(byte[] v) {
        switch (v[1]) {
            case KEY_DEVICE_INFO:
                notify(cmdNotify, new byte[]{KIND_GET, KEY_DEVICE_INFO, (byte) bleVersion, 0, (byte) firmwareVersion, 0,
                        (byte) companyCode, (byte) battery, (byte) modelCode});
                break;
            case KEY_FUNCTION_INFO:
                notify(cmdNotify, new byte[]{KIND_GET, KEY_FUNCTION_INFO, 0x3F, 0});
                break;
            case KEY_MAC:
                String[] parts = mac.split(":");
                byte[] frame = new byte[2 + parts.length];
                frame[0] = KIND_GET;
                frame[1] = KEY_MAC;
                for (int i = 0; i < parts.length; i++) {
                    frame[2 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                notify(cmdNotify, frame);
                break;
            case KEY_REAL_TIME:
                long steps = 0;
                long active = 0;
                if (today != null) {
                    for (int h = 0; h < 24; h++) {
                        steps += today.hourSteps[h];
                        active += today.hourActive[h];
                    }
                }
                long metres = 0;
                long kcal = 0;
                if (user != null) {
                    // Stride 0.415 x height for men, 0.413 x height for women; 0.5 kcal per kg per km.
                    double stride = user[2] / 100d * (user[0] == 1 ? 0.415 : 0.413);
                    metres = Math.round(steps * stride);
                    kcal = Math.round(0.5 * (user[3] / 10d) * (steps * stride) / 1000d);
                }
                byte[] real = new byte[19];
                real[0] = KIND_GET;
                real[1] = KEY_REAL_TIME;
                putLe(real, 2, steps, 4);
                putLe(real, 6, kcal, 4);
                putLe(real, 10, metres, 4);
                putLe(real, 14, active, 4);
                real[18] = (byte) heartRate;
                notify(cmdNotify, real);
                break;
        }
    }

    private void onSet(byte[] v) {
        switch (v[1]) {
            case KEY_TIME:
                clock = new int[]{le(v, 2, 2), v[4], v[5], v[6], v[7], v[8]};
                break;
            case KEY_USER:
                user = new int[]{v[2], v[3], v[4] & 0xFF, le(v, 5, 2)};
                break;
            case KEY_CALL_REMIND:
                callReminder = new int[]{v[2], v[3] & 0xFF};
                break;
            case KEY_ALARM:
                alarms.put((int) v[2], new int[]{v[3], v[4], v[5], v[6], v[7]});
                break;
            case KEY_MESSAGE_REMIND:
                messageReminders.put((int) v[2], v[3] == 1);
                break;
            case KEY_SWITCH:
                switches.put((int) v[2], v[3] == 1);
                break;
            default:
                break;
        }
        ack(v);
    }

    private void onHealth(byte[] v) {
        switch (v[1]) {
            case KEY_HISTORY_START:
                Arrays.fill(historyCursor, 0);
                int days = history.size();
                notify(healthNotify, new byte[]{KIND_HEALTH, KEY_HISTORY_START, 0, 0, (byte) days, (byte) days, (byte) days});
                break;
            case KEY_SYNC_END:
                // Days handed out in a history sync are gone from the band.
                int synced = historyCursor[0];
                for (int i = 0; i < synced && !history.isEmpty(); i++) {
                    history.remove(0);
                }
                Arrays.fill(historyCursor, 0);
                notify(healthNotify, new byte[]{KIND_HEALTH, KEY_SYNC_END});
                break;
            case KEY_SPORT:
                sendDay(v, 0, KEY_SPORT, KEY_SPORT_LAST);
                break;
            case KEY_SLEEP:
                sendDay(v, 1, KEY_SLEEP, KEY_SLEEP_LAST);
                break;
            case KEY_SLEEP_STAGE:
                sendDay(v, 2, KEY_SLEEP_STAGE, KEY_SLEEP_STAGE_LAST);
                break;
            case KEY_HEART:
                sendDay(v, 3, KEY_HEART, KEY_HEART_LAST);
                break;
        }
    }

    /**
     * One day of one kind: today, or the next history day of that kind.
     */
    private void sendDay(byte[] v, int kind, byte key, byte lastKey) {
        Day day;
        if (v.length > 2 && v[2] == DAY_HISTORY) {
            if (historyCursor[kind] >= history.size()) {
                return;
            }
            day = history.get(historyCursor[kind]++);
        } else {
            day = today;
        }
        if (day == null) {
            return;
        }
        List<byte[]> items = new ArrayList<>();
        switch (kind) {
            case 0:
                for (int h = 0; h < 24; h++) {
                    if (day.hourSteps[h] > 0) {
                        items.add(new byte[]{(byte) h, (byte) day.hourSteps[h], (byte) (day.hourSteps[h] >> 8), (byte) day.hourActive[h]});
                    }
                }
                break;
            case 1:
                if (day.sleep != null) {
                    items.add(new byte[]{(byte) day.sleep[0], (byte) day.sleep[1], (byte) day.sleep[2], (byte) day.sleep[3]});
                }
                break;
            case 2:
                for (int[] stage : day.stages) {
                    items.add(new byte[]{(byte) stage[0], (byte) stage[1], (byte) (stage[1] >> 8)});
                }
                break;
            default:
                for (int[] heart : day.hearts) {
                    items.add(new byte[]{(byte) heart[0], (byte) heart[1], (byte) heart[2]});
                }
                break;
        }
        byte[] date = {(byte) day.year, (byte) (day.year >> 8), (byte) day.month, (byte) day.day};
        if (items.isEmpty()) {
            notify(healthNotify, concat(new byte[]{KIND_HEALTH, lastKey}, date));
        }
        for (int i = 0; i < items.size(); i++) {
            byte k = i == items.size() - 1 ? lastKey : key;
            notify(healthNotify, concat(concat(new byte[]{KIND_HEALTH, k}, date), items.get(i)));
        }
    }

    private void onOtaCommand(byte[] v) {
        if (v[1] == KEY_OTA_ENTER) {
            otaPackets = le(v, 2, 2);
            otaImage.reset();
            otaSection = -1;
            ack(v);
        } else if (v[1] == KEY_OTA_FINISH) {
            byte[] image = otaImage.toByteArray();
            boolean good = le(v, 2, 2) == otaPackets && le(v, 4, 2) == sum(image);
            if (good) {
                installedFirmware = image;
                firmwareVersion++;
            }
            notify(cmdNotify, new byte[]{KIND_OTA, KEY_OTA_FINISH, good ? RESULT_OK : 1});
        }
    }

    /**
     * ff01: a section opens, its packets follow, and the report is kept for the phone to read.
     */
    private void onOtaWrite(byte[] v) {
        if (v[0] == KIND_OTA && v.length >= 8 && v[1] == KEY_OTA_SECTION) {
            otaSection = le(v, 2, 2);
            otaSectionPackets = le(v, 4, 2);
            otaSectionChecksum = le(v, 6, 2);
            otaSectionReceived = 0;
            otaSectionData.reset();
        } else if (v[0] == KIND_OTA_PACKET && otaSection >= 0) {
            otaSectionData.write(v, 3, v.length - 3);
            otaSectionReceived++;
            if (otaSectionReceived == otaSectionPackets) {
                byte[] data = otaSectionData.toByteArray();
                boolean good = sum(data) == otaSectionChecksum;
                if (good) {
                    otaImage.write(data, 0, data.length);
                }
                setReadValue(ota, new byte[]{KIND_OTA, KEY_OTA_REPORT, (byte) otaSection, (byte) (otaSection >> 8),
                        (byte) otaSectionReceived, (byte) (otaSectionReceived >> 8), good ? RESULT_OK : 1});
            }
        }
    }

    private void ack(byte[] v) {
        notify(cmdNotify, new byte[]{v[0], v[1], RESULT_OK});
    }

    private static int sum(byte[] data) {
        int s = 0;
        for (byte b : data) {
            s += b & 0xFF;
        }
        return s & 0xFFFF;
    }

    private static int le(byte[] v, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (v[offset + i] & 0xFF);
        }
        return value;
    }

    private static void putLe(byte[] frame, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            frame[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] frame = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, frame, a.length, b.length);
        return frame;
    }
}
