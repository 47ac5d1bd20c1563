/*
 * Decodes notification packets from a wrist band and republishes the results as local broadcasts.
 * ReceiveManager.onReceive passes each packet to decodeData, which branches on byte 0 (the kind)
 * and then on byte 1 (the key). Single answers such as device info, the MAC, real-time data, the
 * bind check and photo or find-phone events are broadcast at once as a one-item list.
 * Health-history packets build up in the shared DecodeHelper and go out as one batch. The status
 * code depends on how the sync ends: a normal end, a timeout, a failed send or a disconnect. A
 * history-start packet fills the SendManager queue with the commands for each day.
 */
package com.dravanex.wrist.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.listener.SyncListener;
import com.dravanex.wrist.model.WristCmd;
import com.dravanex.wrist.model.WristInfo;
import com.dravanex.wrist.model.response.BaseResponseData;
import com.dravanex.wrist.model.response.BindPhoneInfo;
import com.dravanex.wrist.model.response.WristMac;
import com.dravanex.wrist.model.response.WristRealData;
import com.dravanex.wrist.utils.AndroidUUIDUitls;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.wrist.utils.HealthCmdUtils;
import com.dravanex.wrist.utils.OTAUpgradeCmdUtils;
import com.dravanex.wrist.utils.SyncHealthListenerUtils;
import com.dravanex.wrist.utils.WristCmdConst;

import java.util.ArrayList;
import java.util.List;

public class IdoReceiveManager extends ReceiveManager implements SyncListener {

    /**
     * This helper collects decoded history across many packets. Its progress counter is reset when
     * a history sync starts, and its collected data is what every batch broadcast sends.
     */
    private DecodeHelper decodeHelper;

    public IdoReceiveManager(Context context, SendManager sendManager, DecodeHelper decodeHelper) {
        super(context, sendManager);
        this.decodeHelper = decodeHelper;
        // Registering in the constructor makes this instance the SyncListener that SendManager
        // looks up when a sync times out or a write fails.
        SyncHealthListenerUtils.getInstance().setSyncListener(this);
    }

    @Override
    protected void decodeData(byte[] bleDatas) {
        // A packet shorter than 2 bytes has no kind and key, so it is dropped. Each case below
        // does its own further length checks, or none at all.
        if (bleDatas == null || bleDatas.length < 2) {
            return;
        }
        byte status = bleDatas[0];
        byte type = bleDatas[1];
        WristRealData wristRealData;
        switch (status) {
            case WristCmdConst.KIND_GET:
                switch (type) {
                    case WristCmdConst.KEY_DEVICE_INFO://手环信息
                        // Byte 8 is the highest index read, so 9 bytes are needed. Bytes 3 and 5
                        // are skipped, and these fields are read as signed bytes.
                        if (bleDatas.length < 9) {
                            break;
                        }
                        WristInfo wristInfo = new WristInfo();//手环信息
                        int bleVersion = bleDatas[2];
                        int wristVersion = bleDatas[4];
                        int batteryInfo = bleDatas[7];
                        int wristCompanyCode = bleDatas[6];
                        int wristCode = bleDatas[8];
                        wristInfo.setBleVersion(bleVersion);
                        wristInfo.setWristVersion(wristVersion);
                        wristInfo.setBatteryInfo(batteryInfo);
                        wristInfo.setCompanyCode(wristCompanyCode);
                        wristInfo.setCode(wristCode);
                        //发送手环信息
                        sendSingleData(wristInfo, WristCmdConst.CODE_GET_STATE_DATA);
                        break;
                    case WristCmdConst.KEY_MAC://手环mac地址
                        // The MAC is everything after the two header bytes. A packet of exactly 2
                        // bytes gives an empty array.
                        byte[] macBytes = new byte[bleDatas.length - 2];
                        System.arraycopy(bleDatas, 2, macBytes, 0, macBytes.length);
                        String macHex = ConvertUtils.bytesToHexStr(macBytes);
                        // trim() runs before spaces become colons, so no colon lands at either end
                        // of the string.
                        String mac = macHex.trim().replace(" ", ":");
                        QNLogUtils.log("IdoReceiveManager", "macStr:" + macHex + ";mac:" + mac);
                        WristMac wristmac = new WristMac();
                        wristmac.setType(WristCmdConst.CODE_GET_MAC);
                        wristmac.setMac(mac);
                        //发送手环mac地址
                        sendSingleData(wristmac, WristCmdConst.CODE_GET_MAC);
                        break;
                    case WristCmdConst.KEY_REAL_TIME://手环实时数据
                        // The packet holds four 4-byte fields back to back at offsets 2, 6, 10 and
                        // 14, then the heart rate at byte 18, so 19 bytes are needed.
                        if (bleDatas.length < 19) {
                            break;
                        }
                        long stepData = ConvertUtils.toRevInt(bleDatas, 2, 4);
                        long caloriesData = ConvertUtils.toRevInt(bleDatas, 6, 4);
                        long distanceData = ConvertUtils.toRevInt(bleDatas, 10, 4);
                        long activeTime = ConvertUtils.toRevInt(bleDatas, 14, 4);//活动时间
                        wristRealData = new WristRealData();
                        wristRealData.setCurStep(stepData);
                        wristRealData.setCurCalories(caloriesData);
                        wristRealData.setCurDistance(distanceData);
                        wristRealData.setCurActiveTime(activeTime);
                        // Unsigned byte, so rates above 127 stay positive.
                        wristRealData.setCurHeart(bleDatas[18] & 0xFF);
                        // The cache-data code serves both as the item type and as the broadcast
                        // group type.
                        wristRealData.setType(WristCmdConst.CODE_GET_CACHE_DATA);
                        sendSingleData(wristRealData, WristCmdConst.CODE_GET_CACHE_DATA);
                        break;
                }
                break;
            case WristCmdConst.KIND_HEALTH:
                switch (type) {
                    case WristCmdConst.KEY_HISTORY_START:
                        // Byte 6 is the highest index read, so 7 bytes are needed. The three day
                        // counts sit at bytes 4–6.
                        if (bleDatas.length < 7) {
                            break;
                        }
                        int sportCount = bleDatas[4];//运动同步有多少天
                        int sleepCount = bleDatas[5];//睡眠同步有多少天
                        int heartCount = bleDatas[6];//心率同步有多少天
                        QNLogUtils.log("IdoReceiveManager", "历史数据的天数--运动:" + sportCount + "睡眠:" + sleepCount + "心率:" + heartCount);
                        // This total is only logged; the queue itself is built by addSyncCmds. For
                        // example, 2 sport days, 1 sleep day and 1 heart day give 70 + 5 + 1 + 15
                        // = 91 commands, about 1.1% each. The +1 keeps the divisor at least 1 when
                        // all counts are zero.
                        int syncCmdCount = sportCount * 35
                                + sleepCount * 5
                                + 1
                                + heartCount * 15;
                        QNLogUtils.log("IdoReceiveManager", "同步手环数据的命令总数(包括当天的命令):", syncCmdCount, "每条命令占比百分比:", 100d / syncCmdCount);
                        decodeHelper.progress = 0;
                        //添加同步命令
                        List<WristCmd> cmds = new ArrayList<>();//同步命令
                        // The order matters: only the heart call appends the history end command,
                        // so it must run last. It appends that command even when heartCount is 0.
                        // Each addCmd can start sending at once if the sender is idle.
                        addSyncCmds(sportCount, 0, cmds);
                        addSyncCmds(sleepCount, 1, cmds);
                        addSyncCmds(heartCount, 2, cmds);
                        for (WristCmd wristCmd : cmds) {
                            sendManager.addCmd(wristCmd);
                        }
                        break;
                    case WristCmdConst.KEY_SYNC_END:
                        // A normal end broadcasts with status 1. currentCmd cannot be null here,
                        // because onReceive returns before decodeData when it is.
                        sendDataList(decodeHelper.getDecodedData(), currentCmd.getCmdGroupType(), 1);
                        break;
                    case WristCmdConst.KEY_SPORT:
                    case WristCmdConst.KEY_SPORT_LAST:
                        // Whole packets, header included, go to DecodeHelper. Each key and its
                        // _LAST variant share one decoder.
                        decodeHelper.decodeSportData(bleDatas);
                        break;
                    case WristCmdConst.KEY_SLEEP:
                    case WristCmdConst.KEY_SLEEP_LAST:
                        decodeHelper.decodeSleepData(bleDatas);
                        break;
                    case WristCmdConst.KEY_SLEEP_STAGE:
                    case WristCmdConst.KEY_SLEEP_STAGE_LAST:
                        decodeHelper.decodeSleepClassifyData(bleDatas);
                        break;
                    case WristCmdConst.KEY_HEART:
                    case WristCmdConst.KEY_HEART_LAST:
                        decodeHelper.decodeHeartData(bleDatas);
                        break;
                }
                break;
            case WristCmdConst.KIND_BIND_INFO:
                switch (type) {
                    case WristCmdConst.KEY_LAST_BIND:
                        String curBindId = AndroidUUIDUitls.getBindWristId(context);
                        byte[] phoneBytes = new byte[bleDatas.length - 2];
                        System.arraycopy(bleDatas, 2, phoneBytes, 0, phoneBytes.length);
                        // new String(byte[]) decodes with the platform default charset. The
                        // receiver of the broadcast compares this id with the id stored for this
                        // phone.
                        String lastBindId = new String(phoneBytes);
                        QNLogUtils.log("IdoReceiveManager", "lastId:" + ConvertUtils.bytesToHexStr(phoneBytes));
                        QNLogUtils.log("IdoReceiveManager", "curBindId:" + curBindId + ";beforeBindId:" + lastBindId);
                        BindPhoneInfo data = new BindPhoneInfo();
                        data.setType(WristCmdConst.CODE_CHECK_BIND);
                        data.setCurBindId(curBindId);
                        data.setLastBindId(lastBindId);
                        sendSingleData(data, WristCmdConst.CODE_CHECK_BIND);
                        break;
                }
                break;
            case WristCmdConst.KIND_EVENT:
                switch (type) {
                    case WristCmdConst.KEY_TAKE_PHOTO:
                        // Event packets carry no payload, so only the response type is broadcast.
                        BaseResponseData data = new BaseResponseData();
                        data.setType(WristCmdConst.CODE_SWITCH_TAKE_PHOTO);
                        sendSingleData(data, WristCmdConst.CODE_SWITCH_TAKE_PHOTO);
                        break;
                    case WristCmdConst.KEY_FIND_PHONE:
                        BaseResponseData findPhoneData = new BaseResponseData();
                        findPhoneData.setType(WristCmdConst.CODE_SWITCH_FIND_PHONE);
                        sendSingleData(findPhoneData, WristCmdConst.CODE_SWITCH_FIND_PHONE);
                        break;
                    default:
                        break;
                }
                break;
            // The band's report on an OTA section starts the next section.
            case WristCmdConst.KIND_OTA:
                if (type == WristCmdConst.KEY_OTA_REPORT) {
                    // The whole packet, header included, goes into the broadcast.
                    OTAUpgradeCmdUtils.sendBroadCast(context, "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_START", bleDatas);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发送单条数据
     *
     * @param data      数据
     * @param groupType 数据类型
     */
    private <T extends Parcelable> void sendSingleData(T data, int groupType) {
        // Single answers are wrapped in a one-item list with status 1, so receivers handle them
        // the same way as history batches.
        ArrayList<T> valueList = new ArrayList<>();
        valueList.add(data);
        sendDataList(valueList, groupType, 1);
    }

    /**
     * 广播解析后的数据
     *
     * @param wristDatas 数据集合
     */
    private <T extends Parcelable> void sendDataList(ArrayList<T> wristDatas, int groupType, int dataStatus) {
        // This is sent through LocalBroadcastManager, so it reaches only receivers in this
        // process. The status values used in this class are 1 for a completed answer, 2 for a
        // disconnect, 3 for a sync timeout and 4 for a failed send.
        Intent intent = new Intent("action_wrist_decode_data");
        intent.putExtra("extra_wrist_group_type", groupType);
        intent.putExtra("extra_wrist_data_status", dataStatus);
        intent.putParcelableArrayListExtra("extra_wrist_decode_data", wristDatas);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 添加同步命令
     *
     * @param count 总数
     * @param type  类型
     */
    private void addSyncCmds(int count, int type, List<WristCmd> cmds) {
        // Each day adds the whole command list from the builder. Type 0 is sport, 1 is sleep and 2
        // is heart, and any other value falls back to sport.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                List<WristCmd> healthCmds;
                switch (type) {
                    case 0:
                        healthCmds = HealthCmdUtils.buildSportCmd(true);
                        break;
                    case 1:
                        healthCmds = HealthCmdUtils.buildSleepCmd(true);
                        break;
                    case 2:
                        healthCmds = HealthCmdUtils.buildHeartCmd(true);
                        break;
                    default:
                        healthCmds = HealthCmdUtils.buildSportCmd(true);
                        break;
                }
                cmds.addAll(healthCmds);
            }
        }
        // Only the heart type appends the end command, and it does so even when count is 0. The
        // command carries CODE_SYNC_HISTORY.
        if (type == 2) {
            cmds.add(HealthCmdUtils.buildHealthEndCmd(WristCmdConst.CODE_SYNC_HISTORY));
        }
    }

    @Override
    public void onSyncTimeOut(int curSendingType) {
        if (currentCmd == null) {
            QNLogUtils.error("IdoReceiveManager", "syncSendFail当前命令为null");
            return;
        }
        // SendManager's timeout runnables call this. Whatever was decoded so far is sent with
        // status 3, so a partial history still reaches the app.
        sendDataList(decodeHelper.getDecodedData(), currentCmd.getCmdGroupType(), 3);
    }

    @Override
    public void onSyncSendFail(int curSendingType, int groupIndex) {
        if (currentCmd == null) {
            QNLogUtils.error("IdoReceiveManager", "syncSendFail当前命令为null");
            return;
        }
        // This is called when a sync command cannot be written. The partial data goes out with
        // status 4.
        sendDataList(decodeHelper.getDecodedData(), currentCmd.getCmdGroupType(), 4);
    }

    /**
     * 连接断开
     */
    public void syncDisconnect() {
        if (decodeHelper == null) {
            QNLogUtils.logAndWrite("IdoReceiveManager", "syncDisconnect时decodeHelper == null");
            return;
        }
        if (currentCmd == null) {
            QNLogUtils.error("IdoReceiveManager", "syncSendFail当前命令为null");
            return;
        }
        // On a disconnect, the partial data goes out with status 2, using the group type of the
        // last command seen.
        sendDataList(decodeHelper.getDecodedData(), currentCmd.getCmdGroupType(), 2);
    }
}
