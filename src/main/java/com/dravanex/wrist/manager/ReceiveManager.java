/*
 * Matches each packet from the band against the command that SendManager is waiting on, and moves
 * the queue forward. onReceive first takes the current command from the sender, lets the subclass
 * decode the packet, then cancels the timeouts. If the reply completes the command, it schedules
 * nextCmd 500 ms later.
 */
package com.dravanex.wrist.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.model.WristCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.wrist.utils.WristCmdConst;

public abstract class ReceiveManager {

    protected Context context;

    /**
     * 发送数据管理者
     */
    protected SendManager sendManager;

    /**
     * 当前命令
     */
    protected WristCmd currentCmd;

    public ReceiveManager(Context context, SendManager sendManager) {
        this.context = context;
        this.sendManager = sendManager;
    }

    /**
     * 解析手环回复的数据
     *
     * @param bleDatas 手环回复的数据
     */
    protected abstract void decodeData(byte[] bleDatas);

    public void onReceive(byte[] bleDatas) {
        if (bleDatas == null || bleDatas.length == 0) {
            return;
        }
        if (sendManager.curCmd != null) {
            // currentCmd keeps the last command that was not null. A packet that arrives after the
            // queue has emptied is still decoded against it.
            currentCmd = sendManager.curCmd;
        }
        QNLogUtils.logAndWrite("IReceiveManager", "接收的手环数据：" + ConvertUtils.bytesToHexStr(bleDatas));
        if (currentCmd == null) {
            QNLogUtils.error("IReceiveManager", "收到回复，且当前命令为null");
            return;
        }
        if ((currentCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_TODAY
                || currentCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_HISTORY)
                && currentCmd.getGroupIndex() == WristCmdConst.GROUP_INDEX_LAST) {
            // While the last command of a sync group is in flight, any packet cancels the 10 s
            // group timeout, even one that does not match the command.
            sendManager.handler.removeCallbacks(sendManager.syncTimeOutRunnable);
        }
        decodeData(bleDatas);
        // When no command is in flight, there is nothing to match or move forward.
        if (sendManager.curCmd == null) {
            return;
        }
        String receive = ConvertUtils.bytesToHexStr(bleDatas);
        String response = ConvertUtils.bytesToHexStr(currentCmd.getResponse());
        String lastResponse = ConvertUtils.bytesToHexStr(currentCmd.getLastResponse());
        // Matching is a test on hex text: the reply must start with the expected response (a
        // header of WristCmdConst), since payload bytes may spell another header. Only a reply
        // that belongs to the command, by its first or its last response, stops the 3 s reply
        // timeout; any other notification leaves it running.
        if (receive.startsWith(response)
                || (!TextUtils.isEmpty(lastResponse) && receive.startsWith(lastResponse))) {
            sendManager.handler.removeCallbacks(sendManager.timeOutRunnable);
        }
        // A command without a last response moves on after its first matching reply. A command
        // with one waits for that reply, so every packet of a multi-packet answer is decoded
        // first. No-response commands are moved on by SendManager instead.
        if (TextUtils.isEmpty(lastResponse) && !currentCmd.isNoResponse()) {//命令需要回复，且没有最后一条回复
            QNLogUtils.log("IReceiveManager", "收到回复，且当前命令需要回复,校验方式为第一条命令");
            if (receive.startsWith(response)) {
                // The 500 ms delay is the same step used after writes that need no reply.
                sendManager.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendManager.nextCmd();
                    }
                }, 500);
            }
        } else if (!TextUtils.isEmpty(lastResponse) && receive.startsWith(lastResponse)) {//收到最后一条回复
            QNLogUtils.log("IReceiveManager", "收到回复，且当前命令需要回复,校验方式为最后一条命令");
            sendManager.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendManager.nextCmd();
                }
            }, 500);
        } else {
            QNLogUtils.log("IReceiveManager", "收到回复，且当前命令不需要回复或为手环回复的多条命令中的一条");
        }
    }
}
