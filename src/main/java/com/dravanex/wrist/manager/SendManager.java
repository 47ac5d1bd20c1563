/*
 * Runs a serial command queue for the band, with at most one command (curCmd) in flight at a time.
 * After each write it arms either a 3 s reply timeout or a 500 ms step on a main-looper Handler,
 * and ReceiveManager cancels the timeout and calls nextCmd when a reply matches. Each stage goes
 * out as an "action_cmd_state" local broadcast: 1 sent, 2 ended, 3 queue empty, -1 timed out. A
 * sync group also gets a 10 s timeout from its first command and reports timeouts and failed
 * writes to the registered SyncListener.
 */
package com.dravanex.wrist.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.ble.WristCommandSender;
import com.dravanex.wrist.listener.SyncListener;
import com.dravanex.wrist.model.WristCmd;
import com.dravanex.wrist.utils.SyncHealthListenerUtils;
import com.dravanex.wrist.utils.WristCmdConst;

import java.util.ArrayList;
import java.util.List;

public abstract class SendManager {

    protected Context context;

    protected WristCommandSender bleManager;

    /**
     * Because the Handler uses the main Looper, every timeout and step runnable runs on the main
     * thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 待发送的命令队列
     */
    private List<WristCmd> cmdList = new ArrayList<>();

    /**
     * A null value means the sender is idle; only in that state does addCmd start a send by
     * itself.
     */
    protected WristCmd curCmd;

    /**
     * 发送是否成功
     */
    protected boolean sending;

    /**
     * 有响应时的运行
     */
    protected Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Setting sending to false here makes the state-2 broadcast in the nextCmd call below
            // report failure.
            sending = false;
            if (curCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_TODAY
                    || curCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_HISTORY) {
                handler.removeCallbacks(syncTimeOutRunnable);
                SyncListener syncListener = SyncHealthListenerUtils.getInstance().getSyncListener();
                if (syncListener != null) {
                    syncListener.onSyncTimeOut(curCmd.getCmdGroupType());
                }
            }
            // The rest of the timed-out command's group is dropped from the front of the queue
            // before the sender moves on.
            removeCmdsOfGroup(curCmd.getCmdGroupType());
            sendStateBroadcast(-1,
                    curCmd.getCmdGroupType(),
                    curCmd.getCmdType(),
                    curCmd.getGroupIndex(),
                    false);
            QNLogUtils.log("ISendManager", "timeOutRunnable--type:" + curCmd.getCmdGroupType());

            //发送下一条命令
            nextCmd();
        }
    };

    protected Runnable syncTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (curCmd == null) {
                return;
            }
            // The per-command timers are cancelled first, so nextCmd does not run a second time
            // from them.
            handler.removeCallbacks(timeOutRunnable);
            handler.removeCallbacks(noResponseRunnable);
            removeCmdsOfGroup(curCmd.getCmdGroupType());
            SyncListener syncListener = SyncHealthListenerUtils.getInstance().getSyncListener();
            if (syncListener != null) {
                syncListener.onSyncTimeOut(curCmd.getCmdGroupType());
            }
            //发送下一条命令
            nextCmd();
        }
    };

    /**
     * 无响应时的运行
     */
    protected Runnable noResponseRunnable = new Runnable() {
        @Override
        public void run() {
            //发送下一条命令
            nextCmd();
        }
    };

    public SendManager(Context context, WristCommandSender bleManager) {
        this.context = context;
        this.bleManager = bleManager;
    }

    /**
     * 广播命令的发送情况
     *
     * @param action       命令对应的action
     * @param wristGroupType 命令的组类型
     * @param cmdType      命令的类型
     * @param groupIndex   命令的组索引
     * @param isSuc        是否发送成功
     */
    protected void sendStateBroadcast(int action, int wristGroupType, int cmdType, int groupIndex, boolean isSuc) {
        Intent intent = new Intent();
        intent.setAction("action_cmd_state");
        intent.putExtra("extra_cmd_state_type", action);
        intent.putExtra("extra_wrist_group_type", wristGroupType);
        intent.putExtra("extra_wrist_cmd_type", cmdType);
        intent.putExtra("extra_cmd_group_index", groupIndex);
        intent.putExtra("extra_cmd_state_issuc", isSuc);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected boolean addCmd(WristCmd cmd) {
        // A command that needs a clear empties the queue first, but a command already in flight
        // carries on.
        if (cmd.isNeedClear()) {
            clearCmds();
        }
        boolean result = cmdList.add(cmd);
        checkAndNext();
        return result;
    }

    /**
     * 检测并发送下一条命令
     */
    private void checkAndNext() {
        //如果当前发送的命令为null（第一条命令或者前一条命令发送完成）
        if (curCmd == null) {
            nextCmd();
        }
    }

    /**
     * 发送下一条命令
     */
    protected void nextCmd() {
        if (curCmd != null) {
            QNLogUtils.log("ISendManager", "nextCmd--" + "ACTION_CMD_END_STATE");
            sendStateBroadcast(2, curCmd.getCmdGroupType(),
                    curCmd.getCmdType(), curCmd.getGroupIndex(), sending);
        }
        WristCmd wristCmd = pollCmd();
        curCmd = wristCmd;
        if (wristCmd != null) {
            // The result of the write is stored in sending, and nextCmd later passes it as isSuc
            // in the state broadcasts.
            sending = bleManager.sendCommand(wristCmd.getCmd(), wristCmd.getUuid());
            //若当前命令发送成功
            if (sending) {
                if (wristCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_TODAY
                        || wristCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_HISTORY) {
                    // The 10 s timer is armed only on a group's first command. ReceiveManager
                    // cancels it when a reply arrives for the group's last command.
                    if (wristCmd.getGroupIndex() == WristCmdConst.GROUP_INDEX_FIRST) {//设置10s的超时
                        handler.postDelayed(syncTimeOutRunnable, 10000L);
                    }
                }
                if (!wristCmd.isNoResponse()) {
                    handler.postDelayed(timeOutRunnable, 3000L);
                } else {//无响应的延时500ms发送下一条命令
                    handler.postDelayed(noResponseRunnable, 500);
                }
            } else {
                if (wristCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_TODAY
                        || wristCmd.getCmdGroupType() == WristCmdConst.CODE_SYNC_HISTORY) {
                    handler.removeCallbacks(syncTimeOutRunnable);
                    SyncListener syncListener = SyncHealthListenerUtils.getInstance().getSyncListener();
                    if (syncListener != null) {
                        syncListener.onSyncSendFail(curCmd.getCmdGroupType(), curCmd.getGroupIndex());
                    }
                }
                // When a write fails, the rest of its group is dropped and the next command is
                // tried 500 ms later.
                removeCmdsOfGroup(curCmd.getCmdGroupType());
                handler.postDelayed(noResponseRunnable, 500);
            }
            QNLogUtils.log("ISendManager", "nextCmd--wristCmd：" + sending);
            sendStateBroadcast(1, curCmd.getCmdGroupType(),
                    curCmd.getCmdType(), curCmd.getGroupIndex(), sending);
        } else {
            QNLogUtils.log("ISendManager", "nextCmd--" + "ACTION_CMD_COMPLETED");
            // Each time nextCmd finds the queue empty, including at the end of the no-response and
            // timeout paths, state 3 is broadcast.
            sendStateBroadcast(3, 901,
                    901, WristCmdConst.GROUP_INDEX_SINGLE, true);
        }
    }

    /**
     * 获取命令队列中第一条命令
     *
     * @return 队列中的第一条命令
     */
    private WristCmd pollCmd() {
        if (cmdList.isEmpty() || cmdList.size() == 0) {
            return null;
        }
        // Commands are taken from the front, so they are sent in the order they were added (first
        // in, first out).
        return cmdList.remove(0);
    }

    /**
     * 清除所有的命令
     */
    public void clearCmds() {
        cmdList.clear();
    }

    /**
     * 删除同组命令
     *
     * @param type 命令的组类型
     */
    private void removeCmdsOfGroup(int type) {
        // Only a leading run of the group is removed, and the scan stops at the first other group.
        // For example, the queue [A, A, B, A] cleared for A leaves [B, A]. The loop walks a copy,
        // so removing items does not disturb the iteration.
        int count = cmdList.size();
        if (count < 1) {
            return;
        }
        List<WristCmd> buf = new ArrayList<>(count);
        buf.addAll(cmdList);
        for (WristCmd wristCmd : buf) {
            if (wristCmd.getCmdGroupType() == type) {
                cmdList.remove(wristCmd);
            } else {
                break;
            }
        }
    }
}
