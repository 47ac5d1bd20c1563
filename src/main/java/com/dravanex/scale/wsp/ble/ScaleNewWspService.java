/*
 * Starts or stops ScaleNewWspService, passing the scale and the user to it as intent extras. The
 * connection, decoding and command handling come from ScaleWspBleService. Deleting users and
 * setting the identify weight are passed straight to the static helpers of ScaleWspBleService.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * 新版wsp秤（132/133）的连接服务。它们和旧版用同一套蓝牙服务和命令，所以连接、解码和命令都沿用
 * ScaleWspBleService，只是作为单独的服务启动和停止。
 */
public class ScaleNewWspService extends ScaleWspBleService {

    private static final String TAG = ScaleNewWspService.class.getSimpleName();

    public static boolean start(Context context, BleScale scale, BleUser user) {
        try {
            Intent service = new Intent(context, ScaleNewWspService.class);
            service.putExtra(DecoderConst.EXTRA_SCALE, scale);
            service.putExtra(DecoderConst.EXTRA_USER, user);
            // From API 26, Android requires a service started with startForegroundService to call
            // startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A non-null component name means the service was found. Any exception thrown by
                // the start call is logged and turned into false.
                return context.startForegroundService(service) != null;
            } else {
                return context.startService(service) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "启动新版wsp秤服务失败");
            return false;
        }
    }

    public static boolean stop(Context context) {
        try {
            // Context.stopService returns true only when a matching running service was stopped.
            return context.stopService(new Intent(context, ScaleNewWspService.class));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteUser(Context context, List<Integer> userIndexList) {
        // The request passes unchanged to ScaleWspBleService; no extra work is done here.
        return ScaleWspBleService.deleteUser(context, userIndexList);
    }

    public static boolean identifyWeight(Context context, double weight) {
        return ScaleWspBleService.identifyWeight(context, weight);
    }
}
