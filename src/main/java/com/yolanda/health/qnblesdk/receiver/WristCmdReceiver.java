/*
 * Routes command-state broadcasts for band commands to whichever callback is waiting in the shared
 * CallbackRegistry singleton, chosen by the command's group type. A broadcast carries a status, a
 * group type, a command type, a group index and a success flag. For the data-returning groups,
 * success is only logged, because the actual result arrives later as a decoded-data broadcast that
 * WristDataReceiver delivers. A failure reports a send-failure or time-out code, then empties that
 * registry slot so the callback fires at most once. The default branch serves commands answered by
 * status alone, and reports OK only once the final group index succeeds.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.utils.WristCmdConst;
import com.yolanda.health.qnblesdk.broadcast.CallbackRegistry;
import com.qn.device.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;
import com.qn.device.listener.QNResultCallback;

public class WristCmdReceiver extends BroadcastReceiver {
    private static final String TAG = "WristCmdReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is dropped silently. An intent whose action is empty is logged and
        // dropped, and any action other than "action_cmd_state" falls through doing nothing.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            QNLogUtils.error(TAG, "获取的action为空");
            return;
        }

        if (action.equals("action_cmd_state")) {
            // Every int extra defaults to 0 and the flag defaults to false when absent, so 0 below
            // stands for a missing value.
            int status = intent.getIntExtra("extra_cmd_state_type", 0);
            int groupType = intent.getIntExtra("extra_wrist_group_type", 0);
            int cmdType = intent.getIntExtra("extra_wrist_cmd_type", 0);
            int groupIndex = intent.getIntExtra("extra_cmd_group_index", 0);
            boolean isSuccess = intent.getBooleanExtra("extra_cmd_state_issuc", false);
            QNLogUtils.log(TAG, "返回交互状态信息--groupType：" + groupType + ";status:" + status
                    + ";cmdType:" + cmdType + ";groupIndex:" + groupIndex);
            // A broadcast missing any of the four numbers is ignored before any callback is
            // touched. For example, status 1 with groupIndex 0 leaves the pending callback in
            // place.
            if (status == 0 || groupType == 0 || cmdType == 0 || groupIndex == 0) {
                return;
            }

            // Each case reads only its own registry slot, so a failure for one group never clears
            // another group's callback.
            switch (groupType) {
                case WristCmdConst.CODE_GET_STATE_DATA:
                    QNObjCallback bandInfoCallback = CallbackRegistry.getInstance().getBandInfoCallback();
                    if (bandInfoCallback != null) {
                        // On success nothing is delivered here. The pending callback stays
                        // registered until the decoded-data broadcast completes it.
                        if (isSuccess) {
                            QNLogUtils.log(TAG, "GROUP_TYPE_FETCH_DEVICE_INFO--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            // Failure mapping shared by the cases below: status 1 gives
                            // ERROR_DEVICE_SEND_CMD_FAIL, status -1 gives
                            // ERROR_DEVICE_RESPONSE_OVERTIME, and any other value is only logged.
                            if (status == 1) {
                                bandInfoCallback.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                bandInfoCallback.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "GROUP_TYPE_FETCH_DEVICE_INFO--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            // The slot is emptied on every failure, including the logged-only
                            // branch. With status 2 and isSuccess false, the callback is removed
                            // without onResult being called.
                            CallbackRegistry.getInstance().setBandInfoCallback(null);
                        }
                    }
                    break;

                // The MAC group has no registry callback, so its command state needs no handling.
                case WristCmdConst.CODE_GET_MAC:
                    break;

                case WristCmdConst.CODE_SYNC_TODAY:
                    QNObjCallback qnHealthDataCallback = CallbackRegistry.getInstance().getHealthDataCallback();
                    if (qnHealthDataCallback != null) {
                        if (isSuccess) {
                            QNLogUtils.log(TAG, "GROUP_TYPE_SYNC_TODAY_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                qnHealthDataCallback.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                qnHealthDataCallback.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "GROUP_TYPE_SYNC_TODAY_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            // Clearing here stops the data broadcast for this group from later
                            // completing a request that has already failed.
                            CallbackRegistry.getInstance().setHealthDataCallback(null);
                        }
                    }
                    break;

                case WristCmdConst.CODE_GET_CACHE_DATA:
                    // This group can have two independent waiters, an Integer callback and a
                    // real-time-data callback. Both are checked, so one failure notifies and
                    // clears each registered one.
                    QNObjCallback<Integer> integerCallback = CallbackRegistry.getInstance().getIntegerCallback();
                    if (integerCallback != null) {
                        if (isSuccess) {
                            QNLogUtils.log(TAG, "GROUP_TYPE_SYNC_TODAY_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                integerCallback.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                integerCallback.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "GROUP_TYPE_SYNC_TODAY_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            CallbackRegistry.getInstance().setIntegerCallback(null);
                        }
                    }

                    // The real-time callback is handled after the Integer one, with its own null
                    // check, so either may be absent without affecting the other.
                    QNObjCallback realTimeDataCallback = CallbackRegistry.getInstance().getRealTimeDataCallback();
                    if (realTimeDataCallback != null) {
                        if (isSuccess) {
                            QNLogUtils.log(TAG, "GROUP_TYPE_SYNC_TODAY_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                realTimeDataCallback.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                realTimeDataCallback.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "GROUP_TYPE_SYNC_TODAY_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            CallbackRegistry.getInstance().setRealTimeDataCallback(null);
                        }
                    }
                    break;

                case WristCmdConst.CODE_CHECK_BIND:
                    QNObjCallback<Boolean> booleanCallback = CallbackRegistry.getInstance().getBooleanCallback();
                    if (booleanCallback != null) {
                        if (isSuccess) {
                            QNLogUtils.log(TAG, "GROUP_TYPE_CHECK_BIND_PHONE--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                // The Boolean callback receives false rather than null as its
                                // value on failure, together with the error code.
                                booleanCallback.onResult(false, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                booleanCallback.onResult(false, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "GROUP_TYPE_CHECK_BIND_PHONE--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            // After a bind-check failure the slot is cleared, so a later bind-info
                            // data broadcast finds no callback and is ignored.
                            CallbackRegistry.getInstance().setBooleanCallback(null);
                        }
                    }
                    break;

                case WristCmdConst.CODE_SYNC_HISTORY:
                    QNObjCallback healthDataListCallback = CallbackRegistry.getInstance().getHealthDataListCallback();
                    if (healthDataListCallback != null) {
                        if (isSuccess) {
                            QNLogUtils.log(TAG, "GROUP_TYPE_SYNC_HISTORY_DATA--发送命令成功：" + status + "；groupIndex：" + groupIndex);
                        } else {
                            if (status == 1) {
                                healthDataListCallback.onResult(null, CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                healthDataListCallback.onResult(null, CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "GROUP_TYPE_SYNC_HISTORY_DATA--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            // The history-list callback is cleared on failure just like the
                            // single-day one.
                            CallbackRegistry.getInstance().setHealthDataListCallback(null);
                        }
                    }
                    break;

                default:
                    // Any group not listed above is handled through the QNResultCallback, which
                    // carries only a code and message and no data value.
                    QNResultCallback resultCallback = CallbackRegistry.getInstance().getResultCallback();
                    if (resultCallback != null) {
                        if (isSuccess) {
                            // Only group indexes 10 and 13 report a successful result here
                            if (status == 2) {
                                // Status 2 at any other index leaves the callback registered, so a
                                // multi-part command reports OK once, on its closing index, rather
                                // than once per part. Success with a status other than 2 does
                                // nothing.
                                switch (groupIndex) {
                                    case WristCmdConst.GROUP_INDEX_SINGLE:
                                    case WristCmdConst.GROUP_INDEX_LAST:
                                        resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                                        // Clearing right after OK stops a repeated final-index
                                        // broadcast from reporting success twice.
                                        CallbackRegistry.getInstance().setResultCallback(null);
                                        break;
                                }
                            }
                        } else {
                            if (status == 1) {
                                resultCallback.onResult(CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getCode(), CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL.getMsg());
                            } else if (status == -1) {
                                resultCallback.onResult(CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getCode(), CheckStatus.ERROR_DEVICE_RESPONSE_OVERTIME.getMsg());
                            } else {
                                QNLogUtils.error(TAG, "不需要手环返回数据的命令--发送命令失败：" + status + "；groupIndex：" + groupIndex);
                            }
                            // Any failed part, whatever its index, ends the whole command: the
                            // callback is cleared even when the status was only logged.
                            CallbackRegistry.getInstance().setResultCallback(null);
                        }
                    }
                    break;
            }
        }
    }
}
