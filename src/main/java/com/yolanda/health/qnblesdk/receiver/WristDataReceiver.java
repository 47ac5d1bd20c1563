/*
 * Turns decoded band payloads from "action_wrist_decode_data" broadcasts into results for the
 * callbacks waiting in CallbackRegistry, picking the callback by group type. Each payload is a
 * parcelable list under one extra. Usually only its first element is converted with
 * WristDataConverter and reported with the OK code. Data for most groups is dropped while no
 * device has been set through setDevice; today and history syncs are exempt. Photo and find-phone
 * groups are events started by the band, and are forwarded to the band event listener with the
 * stored device. Failures for the same groups are reported by WristCmdReceiver, which shares these
 * registry slots.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.wrist.model.WristDevice;
import com.dravanex.wrist.model.WristInfo;
import com.dravanex.wrist.model.response.BindPhoneInfo;
import com.dravanex.wrist.model.response.WristHealthData;
import com.dravanex.wrist.model.response.WristRealData;
import com.dravanex.wrist.utils.WristCmdConst;
import com.yolanda.health.qnblesdk.bean.QNHealthData;
import com.yolanda.health.qnblesdk.broadcast.CallbackRegistry;
import com.yolanda.health.qnblesdk.broadcast.WristDataConverter;
import com.qn.device.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBandEventListener;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers decoded band data to the pending callbacks. One-shot callbacks are cleared after
 * delivery. Callbacks for group 1006 are never cleared here, so each broadcast of that group calls
 * them again.
 */
public class WristDataReceiver extends BroadcastReceiver {
    private static final String TAG = "WristDataReceiver";
    /**
     * Set only through setDevice. While it is null, every group except today and history sync is
     * discarded, and this value is what the event listener receives.
     */
    private WristDevice device;

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            QNLogUtils.error(TAG, "获取的action为空");
            return;
        }

        if (action.equals("action_wrist_decode_data")) {
            int groupType = intent.getIntExtra("extra_wrist_group_type", 0);
            QNLogUtils.log(TAG, "获取手环信息：" + groupType);
            // 0 is the default for a missing extra, so such a broadcast is ignored.
            if (groupType == 0) return;

            // Today and history syncs pass this guard even without a device. Every other group is
            // logged and dropped when the device is null.
            if (device == null &&
                    groupType != WristCmdConst.CODE_SYNC_TODAY &&
                    groupType != WristCmdConst.CODE_SYNC_HISTORY) {
                QNLogUtils.error(TAG, "获取数据时已经断开连接");
                return;
            }

            switch (groupType) {
                case WristCmdConst.CODE_GET_STATE_DATA:
                    List<WristInfo> wristInfos = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    // A null or empty list leaves bandInfoCallback pending, so the request stays
                    // open until a later broadcast or a failure clears it.
                    if (wristInfos != null && wristInfos.size() > 0) {
                        QNObjCallback bandInfoCallback = CallbackRegistry.getInstance().getBandInfoCallback();
                        if (bandInfoCallback != null) {
                            bandInfoCallback.onResult(WristDataConverter.convertWristInfo(wristInfos.get(0)), CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                            // The slot is cleared after delivery so that the next band-info
                            // request starts from a fresh callback.
                            CallbackRegistry.getInstance().setBandInfoCallback(null);
                        }
                    }
                    break;

                case WristCmdConst.CODE_GET_MAC:
                    List macs = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    if (macs != null && macs.size() > 0) {
                        // The MAC is only logged and is not passed to any caller.
                        QNLogUtils.log(TAG, "获取手环mac：" + macs.get(0));
                    }
                    break;

                case WristCmdConst.CODE_SYNC_TODAY:
                    int dataStatus = intent.getIntExtra("extra_wrist_data_status", 0);
                    // A status of 0, which is also the value when the extra is absent, returns
                    // without touching the callback, so it stays registered for a later broadcast.
                    if (dataStatus == 0) {
                        return;
                    }

                    List<WristHealthData> wristHealthData = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    QNObjCallback qnHealthDataCallback = CallbackRegistry.getInstance().getHealthDataCallback();
                    if (qnHealthDataCallback != null) {
                        // An empty or null payload still completes the request, with a null value
                        // and the OK code, and the slot is then cleared.
                        if (wristHealthData != null && wristHealthData.size() > 0) {
                            qnHealthDataCallback.onResult(WristDataConverter.convertHealthData(wristHealthData.get(0)), CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        } else {
                            qnHealthDataCallback.onResult(null, CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        }
                        CallbackRegistry.getInstance().setHealthDataCallback(null);
                    }
                    break;

                case WristCmdConst.CODE_CHECK_BIND:
                    List<BindPhoneInfo> bindPhoneInfos = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    if (bindPhoneInfos != null && bindPhoneInfos.size() > 0) {
                        QNObjCallback<Boolean> booleanCallback = CallbackRegistry.getInstance().getBooleanCallback();
                        if (booleanCallback != null) {
                            BindPhoneInfo bindPhoneInfo = bindPhoneInfos.get(0);
                            // Reports true only when the current and last bind ids are equal by
                            // equals(). An empty list leaves the callback pending.
                            booleanCallback.onResult(bindPhoneInfo.getCurBindId().equals(bindPhoneInfo.getLastBindId()), CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                            CallbackRegistry.getInstance().setBooleanCallback(null);
                        }
                    }
                    break;

                case WristCmdConst.CODE_SYNC_HISTORY:
                    int historyDataStatus = intent.getIntExtra("extra_wrist_data_status", 0);
                    if (historyDataStatus == 0) {
                        return;
                    }
                    List<WristHealthData> decodeData = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    QNObjCallback healthDataListCallback = CallbackRegistry.getInstance().getHealthDataListCallback();
                    if (healthDataListCallback != null) {
                        // Always delivers a list, which may be empty, instead of null. Entries
                        // that convert to null are skipped: three days with one null conversion
                        // yield a two-element list.
                        List<QNHealthData> data = new ArrayList<>();
                        if (decodeData != null && decodeData.size() > 0) {
                            for (WristHealthData dayData : decodeData) {
                                QNHealthData qnHealthData = WristDataConverter.convertHealthData(dayData);
                                if (qnHealthData != null) {
                                    data.add(qnHealthData);
                                }
                            }
                        }
                        healthDataListCallback.onResult(data, CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        CallbackRegistry.getInstance().setHealthDataListCallback(null);
                    }
                    break;

                case WristCmdConst.CODE_GET_CACHE_DATA:
                    List<WristRealData> wristRealDatas = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    QNObjCallback<Integer> integerCallback = CallbackRegistry.getInstance().getIntegerCallback();
                    // Unlike the other groups, neither this callback nor the real-time one below
                    // is cleared after delivery, so each broadcast of this group invokes them
                    // again.
                    if (integerCallback != null) {
                        if (wristRealDatas != null && wristRealDatas.size() > 0) {
                            // Only the first entry's current heart value is reported.
                            integerCallback.onResult(wristRealDatas.get(0).getCurHeart(), CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        } else {
                            // An empty payload still reports OK, with a null value.
                            integerCallback.onResult(null, CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        }
                    }

                    // The same first list entry feeds the real-time converter, so both callbacks
                    // describe one reading.
                    QNObjCallback realTimeDataCallback = CallbackRegistry.getInstance().getRealTimeDataCallback();
                    if (realTimeDataCallback != null) {
                        if (wristRealDatas != null && wristRealDatas.size() > 0) {
                            realTimeDataCallback.onResult(WristDataConverter.convertRealData(wristRealDatas.get(0)), CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        } else {
                            realTimeDataCallback.onResult(null, CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
                        }
                    }
                    break;

                case WristCmdConst.CODE_SWITCH_TAKE_PHOTO:
                    List strikeTakePhotos = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    // The payload's contents are not read: any non-empty list triggers the event,
                    // reported with the stored device.
                    if (strikeTakePhotos != null && strikeTakePhotos.size() > 0) {
                        QNLogUtils.log(TAG, "拍照");
                        QNBandEventListener dataListener = CallbackRegistry.getInstance().getBandEventListener();
                        if (dataListener != null) {
                            dataListener.strikeTakePhotos(device);
                        }
                    }
                    break;

                case WristCmdConst.CODE_SWITCH_FIND_PHONE:
                    List strikeFindPhones = intent.getParcelableArrayListExtra("extra_wrist_decode_data");
                    // Same trigger rule as the photo event: only a non-empty list matters.
                    if (strikeFindPhones != null && strikeFindPhones.size() > 0) {
                        QNLogUtils.log(TAG, "寻找手机");
                        QNBandEventListener dataListener = CallbackRegistry.getInstance().getBandEventListener();
                        if (dataListener != null) {
                            dataListener.strikeFindPhone(device);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Must be called with a non-null device before band-info, bind-check, cache-data or event
     * groups can be delivered. Passing null makes them dropped again.
     */
    public void setDevice(WristDevice device) {
        this.device = device;
    }
}
