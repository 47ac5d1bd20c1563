/*
 * Relays firmware-upgrade events through static methods, each of which logs where shown and
 * forwards to the one OtaListener if it is set. onOtaStart sets isInOta, and onOtaEnd or the first
 * onOtaFail clears it. Progress and upgrading events pass through without touching the flag.
 */
package com.dravanex.scale.ota.jieli;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.VACmdConst;
import com.dravanex.scale.model.BleScale;

/**
 * 固件升级事件的出口：记录是否正在升级，并把事件交给当前升级的 OtaListener。
 */
public class OtaEventUtil {

    private static final String TAG = "OtaEventUtil";

    /**
     * 是否正在升级，从 onOtaStart 到 onOtaEnd 或 onOtaFail
     */
    public static volatile boolean isInOta;

    /**
     * Only one listener is held, and setListener replaces it. Setting null stops forwarding, but
     * isInOta is still tracked.
     */
    private static OtaListener listener;

    public static void setListener(OtaListener otaListener) {
        listener = otaListener;
    }

    public static void onOtaStart(BleScale scale) {
        isInOta = true;
        QNLogUtils.logAndWrite(TAG, "OTA 开始 " + (scale == null ? null : scale.getMac()));
        if (listener != null) {
            listener.onOtaStart(scale);
        }
    }

    public static void onOtaUpgrading(BleScale scale) {
        QNLogUtils.logAndWrite(TAG, "OTA 固件传输完成，秤端升级中");
        if (listener != null) {
            listener.onOtaUpgrading(scale);
        }
    }

    public static void onOtaProgress(BleScale scale, int percent, JieLiOtaStep step) {
        if (listener != null) {
            listener.onOtaProgress(scale, percent, step);
        }
    }

    public static void onOtaEnd(BleScale scale) {
        isInOta = false;
        QNLogUtils.logAndWrite(TAG, "OTA 完成");
        if (listener != null) {
            listener.onOtaEnd(scale);
        }
    }

    /**
     * 升级中断开连接。scale 为 null 时由监听者使用当前连接的秤。
     */
    public static void onOtaFail(BleScale scale) {
        // Uses VACmdConst.OTA_ERROR_DISCONNECT as the error code and goes through the same isInOta
        // check.
        onOtaFail(scale, VACmdConst.OTA_ERROR_DISCONNECT);
    }

    public static void onOtaFail(BleScale scale, int errorCode) {
        // Only a running OTA can fail, so a second report of the same failure is dropped.
        if (!isInOta) {
            return;
        }
        // The flag is cleared before the listener runs, so a failure reported again from inside
        // the callback is dropped.
        isInOta = false;
        QNLogUtils.logAndWrite(TAG, "OTA 失败 " + errorCode);
        if (listener != null) {
            listener.onOtaFail(scale, errorCode);
        }
    }
}
