/*
 * Turns each wristband setting that the app requests into an in-process broadcast instead of
 * calling the Bluetooth layer directly. Every method builds a fresh Intent with the same action
 * and a command type code, and most add one payload extra under a key of their own, then post it
 * through LocalBroadcastManager. The methods share no state. The boolean each returns is the
 * result of sendBroadcast, true when at least one receiver matched the intent, not a sign that the
 * band got the command.
 */
package com.yolanda.health.qnblesdk.broadcast;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.wrist.model.WristAlarm;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.WristCallPhone;
import com.dravanex.wrist.model.WristClearData;
import com.dravanex.wrist.model.WristGoal;
import com.dravanex.wrist.model.WristMsg;
import com.dravanex.wrist.model.WristSectionState;
import com.dravanex.wrist.model.WristSedentary;
import com.dravanex.wrist.model.WristUnit;
import com.dravanex.wrist.utils.WristCmdConst;

/***
 *APP向蓝牙service发送指令处理的具体实现类
 *
 */
public class WristCommandSender {

    /**
     * Every sender posts an in-process local broadcast with action "action_send_cmd". The receiver
     * dispatches on the int under "extra_wrist_cmd_type" and reads the payload under the key
     * paired with that type, so a code and its key must change together on both sides. This one
     * carries no payload, only the caller's type.
     */
    public static boolean sendGroupCommand(Context context, int wristGroupType) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", wristGroupType);
        // False means no receiver was registered for the action at that moment; the intent is
        // dropped, not queued.
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * curMills is passed through unchanged under its own key; this method does not read the clock
     * itself.
     */
    public static boolean sendCurrentTime(Context context, long curMills) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_SET_TIME);
        intent.putExtra("extra_cur_set_mills", curMills);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The model is attached as the extra itself; a null model still sends the command type, with a
     * null payload.
     */
    public static boolean sendBleUser(Context context, WristBleUser model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_SET_USER);
        intent.putExtra("extra_cur_ble_user", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendUnit(Context context, WristUnit model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_SET_UNIT);
        intent.putExtra("extra_cur_wrist_unit", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendSedentary(Context context, WristSedentary model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_SEDENTARY);
        intent.putExtra("extra_cur_set_sedentary", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendAlarm(Context context, WristAlarm model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_ALARM);
        intent.putExtra("extra_cur_set_alarm", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendGoal(Context context, WristGoal model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_GOAL);
        intent.putExtra("extra_cur_set_goal", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendClearData(Context context, WristClearData model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_CLEAR_DATA);
        // This key and the section state key below drop the extra_cur_ prefix the other payload
        // keys use, so copy them exactly when reading.
        intent.putExtra("extra_clear_set_data", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendSectionState(Context context, WristSectionState model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_SECTION_STATE);
        intent.putExtra("extra_section_set_data", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike the other senders, the type code comes from the caller, so one method serves every
     * on/off command; the flag goes under extra_cur_set_enable whatever type is passed.
     */
    public static boolean sendEnable(Context context, int wristGroupType, boolean enable) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", wristGroupType);
        intent.putExtra("extra_cur_set_enable", enable);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendCallPhone(Context context, WristCallPhone model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_CALL_REMIND);
        intent.putExtra("extra_cur_call_phone", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean sendMessage(Context context, WristMsg model) {
        Intent intent = new Intent();
        intent.setAction("action_send_cmd");
        intent.putExtra("extra_wrist_cmd_type", WristCmdConst.CODE_MESSAGE_REMIND);
        // The message model uses extra_cur_set_msg, distinct from the call reminder key, so a
        // receiver that handles both types reads two different extras.
        intent.putExtra("extra_cur_set_msg", model);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
