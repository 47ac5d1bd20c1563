/*
 * Turns the band's settings, queries and sync requests into command frames and hands them to the
 * queue inherited from SendManager through addCmd. Most methods go through send(code, kind, key,
 * payload...). That method lays out a kind byte, a key byte and one byte per payload int, cut to
 * its low 8 bits, so callers pass multi-byte values as value, value >> 8, ... and they arrive low
 * byte first. Each such frame is wrapped in a single-group WristCmd for the UUID_CMD_WRITE channel
 * and tagged with its command code. syncTodayData, syncHistoryData and enterOtaMode build their
 * WristCmd objects themselves.
 */
package com.dravanex.wrist.manager;

import android.content.Context;

import com.dravanex.wrist.ble.WristCommandSender;
import com.dravanex.wrist.model.WristAlarm;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.WristCallPhone;
import com.dravanex.wrist.model.WristClearData;
import com.dravanex.wrist.model.WristCmd;
import com.dravanex.wrist.model.WristGoal;
import com.dravanex.wrist.model.WristHeartModel;
import com.dravanex.wrist.model.WristHeartRemind;
import com.dravanex.wrist.model.WristMsg;
import com.dravanex.wrist.model.WristNoDisturb;
import com.dravanex.wrist.model.WristSectionState;
import com.dravanex.wrist.model.WristSedentary;
import com.dravanex.wrist.model.WristSport;
import com.dravanex.wrist.model.WristUnit;
import com.dravanex.wrist.utils.AndroidUUIDUitls;
import com.dravanex.wrist.utils.HealthCmdUtils;
import com.dravanex.wrist.utils.OTAUpgradeCmdUtils;
import com.dravanex.wrist.utils.SyncDataManager;
import com.dravanex.wrist.utils.WristCmdConst;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The band's commands, as WristBleService calls them: each builds its frame (WristCmdConst) and
 * queues it.
 */
public class IdoSendManager extends SendManager implements WristCmdConst {

    public IdoSendManager(Context context, WristCommandSender bleManager) {
        super(context, bleManager);
    }

    /**
     * Queues a command built elsewhere without changing it; the result is whatever addCmd reports.
     */
    public boolean sendCmd(WristCmd cmd) {
        return addCmd(cmd);
    }

    /**
     * Right after connecting: set the band's clock to the phone's.
     */
    public void prepareDevice() {
        setWristTime(System.currentTimeMillis());
    }

    public void getStateData() {
        send(CODE_GET_STATE_DATA, KIND_GET, KEY_DEVICE_INFO);
    }

    /**
     * The BLE version is byte 2 of the device-info reply.
     */
    public void getBleVersion() {
        // Sends the same kind and key as getStateData; only the command code tagged on the
        // WristCmd differs.
        send(CODE_GET_BLE_VERSION, KIND_GET, KEY_DEVICE_INFO);
    }

    public void getFunctionInfo() {
        send(CODE_GET_FUNCTION_INFO, KIND_GET, KEY_FUNCTION_INFO);
    }

    /**
     * Current counters and heart rate.
     */
    public void getCacheData() {
        send(CODE_GET_CACHE_DATA, KIND_GET, KEY_REAL_TIME);
    }

    /**
     * The band's MAC address.
     */
    public void sendCmd1007() {
        send(CODE_GET_MAC, KIND_GET, KEY_MAC);
    }

    /**
     * The id the band was last bound to.
     */
    public void sendCmd1012() {
        send(CODE_CHECK_BIND, KIND_BIND_INFO, KEY_LAST_BIND);
    }

    public void sendCmd1015() {
        sendCode(1015);
    }

    public void sendCmd1033() {
        sendCode(1033);
    }

    /**
     * The caller's code is both the tag and the frame content: sendCode puts its low byte in the
     * key slot and its high byte after it.
     */
    public void sendCmdGroup1017(int code) {
        sendCode(code);
    }

    /**
     * Does the same as sendCmdGroup1017; the two differ only in name.
     */
    public void sendCmdGroup1025(int code) {
        sendCode(code);
    }

    public void setWristTime(long mills) {
        // Calendar.getInstance uses the phone's default time zone, so the band gets local
        // wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mills);
        int year = calendar.get(Calendar.YEAR);
        // The year takes two bytes, low first. Calendar.MONTH counts from 0, so January's 0 is
        // sent as 1. The hour is the 0-23 HOUR_OF_DAY.
        send(CODE_SET_TIME, KIND_SET, KEY_TIME, year, year >> 8, calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * Today's data: steps, and sleep and heart rate too unless only steps were asked for.
     */
    public void syncTodayData() {
        // Copied into a new ArrayList before the sleep, heart and end commands are appended to it.
        List<WristCmd> cmds = new ArrayList<>(HealthCmdUtils.buildSportCmd(false));
        if (SyncDataManager.getInstance().isSyncTodayAllData()) {
            cmds.addAll(HealthCmdUtils.buildSleepCmd(false));
            cmds.addAll(HealthCmdUtils.buildHeartCmd(false));
        }
        // The end command is added in every case, so the list is never empty when its first
        // element is marked below, even if buildSportCmd returns nothing.
        cmds.add(HealthCmdUtils.buildHealthEndCmd(CODE_SYNC_TODAY));
        // Marks the head of the batch, replacing whatever group index the builder gave that
        // command.
        cmds.get(0).setGroupIndex(GROUP_INDEX_FIRST);
        for (WristCmd cmd : cmds) {
            addCmd(cmd);
        }
    }

    /**
     * The stored days; the band's answer (day counts) makes IdoReceiveManager queue the day
     * requests.
     */
    public void syncHistoryData() {
        addCmd(HealthCmdUtils.buildHistoryStartCmd());
    }

    public void bind() {
        bindUser(AndroidUUIDUitls.getBindWristId(context));
    }

    public void bindUser(String uid) {
        // The frame is kind and key followed by the id's UTF-8 bytes, with no length byte, so the
        // frame length carries the id length. uid must not be null, since getBytes is called on
        // it.
        send(CODE_BIND, join(new byte[]{KIND_BIND, KEY_BIND}, uid.getBytes(Charset.forName("UTF-8"))));
    }

    public void unbind() {
        unbindUser(AndroidUUIDUitls.getBindWristId(context));
    }

    public void unbindUser(String uid) {
        // Same layout as bindUser, with the unbind key.
        send(CODE_UNBIND, join(new byte[]{KIND_BIND, KEY_UNBIND}, uid.getBytes(Charset.forName("UTF-8"))));
    }

    public void resetDevice() {
        send(CODE_RESET_DEVICE, KIND_BIND, KEY_RESET);
    }

    public void setUser(WristBleUser user) {
        // Weight goes in tenths of a kilogram over two bytes: 70.5 kg rounds to 705, sent as 0xC1
        // then 0x02. Gender, age and height get one byte each.
        int weight = Math.round(user.getWeight() * 10);
        send(CODE_SET_USER, KIND_SET, KEY_USER, user.getGender(), user.getAge(), user.getHeight(), weight, weight >> 8);
    }

    public void setUnit(WristUnit unit) {
        send(CODE_SET_UNIT, KIND_SET, KEY_UNIT, unit.getDistanceUnit(), unit.getWeightUnit(), unit.getTimeFormat());
    }

    public void setCallPhoneRemind(WristCallPhone callPhone) {
        send(CODE_CALL_REMIND, KIND_SET, KEY_CALL_REMIND, flag(callPhone.isEnable()), callPhone.getDelay());
    }

    public void setSedentaryRemind(WristSedentary sedentary) {
        // The interval takes two bytes, low first: 300 becomes 0x2C, 0x01. The hours and the
        // repeat take one byte each.
        send(CODE_SEDENTARY, KIND_SET, KEY_SEDENTARY, flag(sedentary.isEnable()), sedentary.getStartHour(),
                sedentary.getEndHour(), sedentary.getInterval(), sedentary.getInterval() >> 8, sedentary.getRepeat());
    }

    public void setAlarmRemind(WristAlarm alarm) {
        send(CODE_ALARM, KIND_SET, KEY_ALARM, alarm.getIndex(), flag(alarm.isEnable()), alarm.getHour(),
                alarm.getMinute(), alarm.getRepeat(), alarm.getType());
    }

    public void setMessageRemind(WristMsg msg) {
        send(CODE_MESSAGE_REMIND, KIND_SET, KEY_MESSAGE_REMIND, msg.getType(), flag(msg.isEnable()));
    }

    public void setGoal(WristGoal goal) {
        int value = goal.getValue();
        // The value takes four bytes, low first: a goal of 10000 is sent as 0x10, 0x27, 0x00,
        // 0x00.
        send(CODE_GOAL, KIND_SET, KEY_GOAL, goal.getType(), value, value >> 8, value >> 16, value >> 24);
    }

    /**
     * Switches 2008-2012 are switch ids 1-5.
     */
    public void setMessageEnable(int code, boolean enable) {
        // The switch code serves as the command code and also sets the id byte, so this one method
        // covers every switch.
        send(code, KIND_SET, KEY_SWITCH, code - CODE_SWITCH_TAKE_PHOTO + 1, flag(enable));
    }

    public void setHeartMax(int heartMax) {
        send(CODE_HEART_MAX, KIND_SET, KEY_HEART_MAX, heartMax);
    }

    public void clearData(WristClearData clearData) {
        send(CODE_CLEAR_DATA, KIND_SET, KEY_CLEAR_DATA, clearData.getType());
    }

    public void setNoDisturb(WristNoDisturb noDisturb) {
        send(CODE_NO_DISTURB, KIND_SET, KEY_NO_DISTURB, flag(noDisturb.isEnable()), noDisturb.getStartHour(),
                noDisturb.getStartMinute(), noDisturb.getEndHour(), noDisturb.getEndMinute());
    }

    public void setSectionState(WristSectionState sectionState) {
        send(CODE_SECTION_STATE, KIND_SET, KEY_SECTION_STATE, sectionState.getSection(), flag(sectionState.isEnable()));
    }

    public void cancelSetData() {
        send(CODE_CANCEL_SET, KIND_SET, KEY_CANCEL_SET);
    }

    public void setSportStatus(int workoutId, int workoutState) {
        send(CODE_SPORT_STATUS, KIND_SET, KEY_SPORT_STATUS, workoutId, workoutState);
    }

    public void setHeartModel(WristHeartModel heartModel) {
        send(CODE_HEART_MODEL, KIND_SET, KEY_HEART_MODEL, heartModel.getMode(), heartModel.getInterval());
    }

    public void setHeartRemind(WristHeartRemind heartRemind) {
        send(CODE_HEART_REMIND, KIND_SET, KEY_HEART_REMIND, flag(heartRemind.isEnable()), heartRemind.getMax(), heartRemind.getMin());
    }

    public void sendSportData(WristSport sport) {
        // Milliseconds become whole seconds before the value is split; the int casts keep the low
        // 32 bits of the seconds count.
        long start = sport.getStartTime() / 1000;
        // The payload is the type (1 byte), then start, duration and steps (4 bytes each, low
        // first), calories (2) and distance (4). Those 19 bytes plus kind and key make a 21-byte
        // frame.
        send(CODE_SPORT_DATA, KIND_SET, KEY_SPORT_DATA, sport.getType(),
                (int) start, (int) (start >> 8), (int) (start >> 16), (int) (start >> 24),
                sport.getDuration(), sport.getDuration() >> 8, sport.getDuration() >> 16, sport.getDuration() >> 24,
                sport.getSteps(), sport.getSteps() >> 8, sport.getSteps() >> 16, sport.getSteps() >> 24,
                sport.getCalories(), sport.getCalories() >> 8,
                sport.getDistance(), sport.getDistance() >> 8, sport.getDistance() >> 16, sport.getDistance() >> 24);
    }

    /**
     * First step of an upgrade: the band gets the packet count and waits for sections.
     */
    public void enterOtaMode() {
        int packets = OTAUpgradeCmdUtils.getInstance().getSendPacketTotalNum();
        // Built directly so that it carries GROUP_INDEX_FIRST rather than the single index that
        // send uses. The packet count travels in two bytes, so only its low 16 bits reach the
        // band.
        addCmd(new WristCmd(CODE_OTA, GROUP_INDEX_FIRST,
                new byte[]{KIND_OTA, KEY_OTA_ENTER, (byte) packets, (byte) (packets >> 8)},
                UUID_CMD_WRITE));
    }

    /**
     * A command the service passes on by code alone.
     */
    private void sendCode(int code) {
        // The key is the code's low byte and the payload its high byte: 1015 gives key 0xF7 and
        // payload 0x03, and 1033 gives 0x09 and 0x04.
        send(code, KIND_CODE, (byte) code, code >> 8);
    }

    private void send(int code, byte kind, byte key, int... payload) {
        byte[] frame = new byte[2 + payload.length];
        frame[0] = kind;
        frame[1] = key;
        for (int i = 0; i < payload.length; i++) {
            // The byte cast keeps only bits 0-7, which is why callers shift values to pass their
            // higher bytes.
            frame[2 + i] = (byte) payload[i];
        }
        send(code, frame);
    }

    private void send(int code, byte[] frame) {
        // Each frame sent this way goes to UUID_CMD_WRITE as a stand-alone command. WristCmd
        // derives its header number and expected reply from the first two bytes.
        addCmd(new WristCmd(code, GROUP_INDEX_SINGLE, frame, UUID_CMD_WRITE));
    }

    /**
     * Booleans go to the band as 1 or 0.
     */
    private static int flag(boolean enable) {
        return enable ? 1 : 0;
    }

    /**
     * Copies head first and tail after it into a new array; neither input array is changed.
     */
    private static byte[] join(byte[] head, byte[] tail) {
        byte[] frame = new byte[head.length + tail.length];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(tail, 0, frame, head.length, tail.length);
        return frame;
    }
}
