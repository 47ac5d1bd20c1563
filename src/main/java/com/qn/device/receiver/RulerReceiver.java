/*
 * Turns local broadcasts from the tape BLE service into QNBleRulerListener callbacks for one
 * ruler. The caller sets the listener and the ruler, then calls register with a context. onReceive
 * drops every broadcast until both are set and the broadcast's address matches the ruler's MAC. It
 * then maps connection-state codes to connect and disconnect callbacks, and length broadcasts to
 * real-time or result callbacks with their unit. unregister stops delivery to this same receiver
 * instance.
 */
package com.qn.device.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.constant.TapeConst;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.out.QNBleRulerDevice;

/**
 * 围度尺广播接收者：把 TapeBleService 发出的连接状态和长度交给 QNBleRulerListener。
 * Only broadcasts whose "com.dravanex.ble.EXTRA_DEVICE_ADDRESS" is the ruler set by
 * setRulerDevice reach the listener.
 */
public class RulerReceiver extends BroadcastReceiver {

    private static final String TAG = "RulerReceiver";

    /**
     * Both fields stay null until their setters run, and onReceive ignores every broadcast while
     * either is null.
     */
    private QNBleRulerListener listener;
    private QNBleRulerDevice rulerDevice;

    public void setListener(QNBleRulerListener listener) {
        this.listener = listener;
    }

    public void setRulerDevice(QNBleRulerDevice rulerDevice) {
        this.rulerDevice = rulerDevice;
    }

    /**
     * Only these three actions reach onReceive, and only when sent through LocalBroadcastManager
     * inside this process; a global Context.sendBroadcast does not arrive here.
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction(TapeConst.ACTION_GET_REAL_TIME_LENGTH);
        intentFilter.addAction(TapeConst.ACTION_GET_RESULT_LENGTH);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // A broadcast without the address extra yields a null mac, and equals(null) is false, so
        // it is dropped like one from another device.
        if (listener == null || rulerDevice == null || !rulerDevice.getMac().equals(mac)) {
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // The BLE layer's codes: 2 connecting, 1 connected, 3 disconnecting, -1 link
                // lost, 0 disconnected. Measuring states do not concern the ruler.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (state) {
                    case 2:
                        listener.onConnecting(rulerDevice);
                        break;
                    case 1:
                        listener.onConnected(rulerDevice);
                        break;
                    case 3:
                    // A lost link (-1) is reported the same way as an ordered disconnect in
                    // progress, through onDisconnecting.
                    case -1:
                        listener.onDisconnecting(rulerDevice);
                        break;
                    case 0:
                        listener.onDisconnected(rulerDevice);
                        break;
                    default:
                        break;
                }
                break;
            case TapeConst.ACTION_GET_REAL_TIME_LENGTH:
                // A missing length extra reads as 0.0, and toQNUnit treats a missing unit as cm,
                // so a bare broadcast reports 0 cm.
                listener.onGetReceiveRealTimeData(rulerDevice, intent.getDoubleExtra(TapeConst.EXTRA_LENGTH, 0), toQNUnit(intent));
                break;
            case TapeConst.ACTION_GET_RESULT_LENGTH:
                // The length is read twice, once for the log and once for the listener; both reads
                // return the same extra value.
                QNLogUtils.log(TAG, "围度尺确认长度:" + intent.getDoubleExtra(TapeConst.EXTRA_LENGTH, 0));
                listener.onGetReceiveResultData(rulerDevice, intent.getDoubleExtra(TapeConst.EXTRA_LENGTH, 0), toQNUnit(intent));
                break;
            default:
                break;
        }
    }

    /**
     * The ruler's unit code becomes the SDK's height unit: inch stays inch, anything else is cm.
     */
    private static int toQNUnit(Intent intent) {
        return intent.getIntExtra(TapeConst.EXTRA_LENGTH_UNIT, TapeConst.UNIT_CM) == TapeConst.UNIT_INCH ? QNUnit.HEIGHT_UNIT_INCH : QNUnit.HEIGHT_UNIT_CM;
    }
}
