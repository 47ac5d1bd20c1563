/*
 * Android service that owns the tape's BLE connection. start() puts the TapeUser in the Intent,
 * onStartCommand takes the MAC from it before the base class handles the start, and the lazily
 * made TapeBleManager reports notifications back through onReceiveData. Each valid frame is mapped
 * to a real-time or confirmed-length action and sent as a local broadcast with the address, unit
 * and length. onDestroy disconnects an open link before the base class shuts down.
 */
package com.dravanex.tape.ble;

import android.app.Notification;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.tape.constant.TapeConst;
import com.dravanex.tape.model.TapeUser;

/**
 * 围度尺连接服务：连接尺子，把它上报的长度发成本地广播（RulerReceiver 接收）。
 * Connection states go out through BleProfileService's broadcasts.
 */
public class TapeBleService extends BleProfileService implements TapeBleManager.TapeBleManagerCallback {

    private static final String TAG = "TapeBleService";

    private TapeBleManager mManager;

    /**
     * Returns true when the system accepted the start and returned a component name; any exception
     * is printed and reported as false.
     */
    public static boolean start(Context context, TapeUser tapeUser) {
        try {
            Intent service = new Intent(context, TapeBleService.class);
            service.putExtra("com.dravanex.tape.EXTRA_TAPE_USER", tapeUser);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(service) != null;
            } else {
                return context.startService(service) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean stop(Context context) {
        try {
            // True only when a running instance was stopped; an exception is printed and reported
            // as false.
            return context.stopService(new Intent(context, TapeBleService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected BleManager initializeManager() {
        // Once created, the same manager is reused on later calls.
        if (mManager == null) {
            mManager = new TapeBleManager(getApplicationContext());
        }
        return mManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 8.0以上的手机需要变成前台服务; the notification is removed again right away.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationBuild(this).sendNotification();
                startForeground(NotificationBuild.Notification_ID, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "围度尺前台服务启动失败");
        }
        // A restart with a null Intent, or a start with no TapeUser, stops the service instead of
        // connecting. START_NOT_STICKY keeps the system from recreating it.
        TapeUser tapeUser = intent == null ? null : intent.getParcelableExtra("com.dravanex.tape.EXTRA_TAPE_USER");
        if (tapeUser == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The address is stored before the base class handles the start command.
        mDeviceAddress = tapeUser.getMac();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // A valid frame is seven bytes: four of overhead plus a unit byte and two length bytes.
        // For example, AA 01 07 01 04 D2 89 passes: byte 2 equals the length 7, and 0x89 is the
        // low byte of 0xAA+0x01+0x07+0x01+0x04+0xD2 = 393.
        byte[] data = characteristic.getValue();
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(data));
        // A frame with a wrong head, length or checksum is dropped whole.
        if (data == null || data.length != TapeConst.FRAME_OVERHEAD + 3 || (data[0] & 0xFF) != TapeConst.FRAME_HEAD
                || (data[2] & 0xFF) != data.length || checksum(data) != (data[data.length - 1] & 0xFF)) {
            QNLogUtils.log(TAG, "丢弃无效帧");
            return;
        }
        String action;
        if ((data[1] & 0xFF) == TapeConst.CMD_REAL_TIME_LENGTH) {
            action = TapeConst.ACTION_GET_REAL_TIME_LENGTH;
        } else if ((data[1] & 0xFF) == TapeConst.CMD_RESULT_LENGTH) {
            action = TapeConst.ACTION_GET_RESULT_LENGTH;
        } else {
            // Valid frames with any other command byte are ignored, and no broadcast is sent.
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(TapeConst.EXTRA_LENGTH_UNIT, data[3] & 0xFF);
        // The raw length counts tenths of a unit, so a raw 1234 becomes 123.4 in the unit given by
        // byte 3.
        intent.putExtra(TapeConst.EXTRA_LENGTH, ConvertUtils.bytes2Int(data[4], data[5]) / 10.0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static int checksum(byte[] data) {
        int sum = 0;
        // Every byte except the last is added as unsigned, and only the low 8 bits of the sum are
        // kept.
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    @Override
    public void onDestroy() {
        // Disconnects only when a manager exists and the base class reports a live connection;
        // super.onDestroy runs last either way.
        if (null != mManager && mConnected) {
            mManager.disconnect();
        }
        QNLogUtils.logAndWrite("围度尺连接服务onDestroy");
        super.onDestroy();
    }
}
