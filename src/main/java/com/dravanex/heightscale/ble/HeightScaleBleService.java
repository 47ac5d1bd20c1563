/*
 * Runs one height scale connection as an Android service: start() packs the scale and user into
 * the intent, and onStartCommand stores them, sets the device address and prepares the
 * MeasurePresenter before handing over to BleProfileService. When the manager reports the device
 * ready, a new HeightScaleWifiDecoder is built, registered with HeightScaleDecoderManager and
 * started, so its frames go out through onWriteData and the manager's write queue. Notified bytes
 * flow back through onReceiveData into the decoder. Its results go to the presenter (weight,
 * measured data, state) or out as local broadcasts (height failure, barcode events). onDestroy
 * unregisters the decoder and disconnects.
 */
package com.dravanex.heightscale.ble;

import android.app.Notification;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.config.HeightScaleWifiDecoder;
import com.dravanex.heightscale.constant.HeightScaleConst;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * 身高一体机连接服务：连接秤，发送用户、单位和配网信息，把身高、体重、扫码结果发成本地广播。
 * The decoder of the current connection is the one HeightScaleDecoderManager holds.
 */
public class HeightScaleBleService extends BleProfileService implements HeightScaleBleManager.HeightScaleBleManagerCallback,
        HeightScaleWifiDecoder.HeightScaleDecoderCallback {

    private static final String TAG = "HeightScaleBleService";

    private HeightScaleBleManager mManager;
    private HeightScaleWifiDecoder mDecoder;
    private MeasurePresenter mPresenter;
    private BleScale mScale;
    private BleUser mUser;

    /**
     * Returns true when the system accepted the start request, and false when it returned null or
     * threw; on Android 8.0 and later the service must then call startForeground, which
     * onStartCommand does.
     */
    public static boolean start(Context context, BleScale scale, BleUser user) {
        try {
            Intent service = new Intent(context, HeightScaleBleService.class);
            service.putExtra(DecoderConst.EXTRA_SCALE, scale);
            service.putExtra(DecoderConst.EXTRA_USER, user);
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
            // True only when a running instance was asked to stop.
            return context.stopService(new Intent(context, HeightScaleBleService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 切换测量用户。Without a connected scale there is no decoder, and the user is dropped.
     */
    public static void switchHeightScaleUser(Context context, BleUser user) {
        // The manager holds a decoder only between onDeviceReady and onDestroy, so this is the
        // running connection's decoder if there is one.
        HeightScaleWifiDecoder decoder = HeightScaleDecoderManager.getInstance().getHeightScaleWifiDecoder();
        if (decoder == null) {
            QNLogUtils.error(TAG, "switchHeightScaleUser--身高一体机未连接");
            return;
        }
        decoder.switchUser(user);
    }

    @Override
    protected BleManager initializeManager() {
        // Built once and kept for the service's life, so later calls return the same manager.
        if (mManager == null) {
            mManager = new HeightScaleBleManager(getApplicationContext());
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
            QNLogUtils.logAndWrite(TAG, "身高一体机前台服务启动失败");
        }
        // A null intent carries no scale or user, so no connection is attempted.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        BleUser user = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
        BleScale scale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);
        if (user == null || scale == null) {
            // Missing extras end the service instead of connecting with incomplete data.
            stopSelf();
            return START_NOT_STICKY;
        }
        mUser = user;
        mScale = scale;
        mDeviceAddress = scale.getMac();
        // A second start reuses the presenter and only points it at the new address.
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, this);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Notifications are on by now, so the scale's answers to these frames are not lost.
        mDecoder = new HeightScaleWifiDecoder(mScale, mUser, this);
        // Registering before start() lets switchHeightScaleUser reach this decoder; each ready
        // event replaces the previous decoder with one that resends user, units and network info.
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(mDecoder);
        mDecoder.start();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Notifications that arrive before the decoder exists are ignored.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getValue());
    }

    @Override
    public void onDestroy() {
        // Unregistering first means switchHeightScaleUser finds no decoder while the service shuts
        // down.
        mDecoder = null;
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(null);
        // Only a live link is disconnected, but the presenter still gets STATE_DISCONNECTED so
        // listeners see the end of the session.
        if (null != mManager && mConnected) {
            mManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("身高一体机连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWriteData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // mManager exists here because the decoder is only created after the manager reported
        // ready.
        mManager.writeData(data);
    }

    @Override
    public void onMeasureStateChange(int state) {
        // State changes from the decoder are dropped while the service does not count itself
        // connected.
        if (mConnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, 0);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (mPresenter != null) {
            mPresenter.onGetData(data);
        }
    }

    @Override
    public void onMeasureHeightFail() {
        // The intent has no payload; the address added by sendHeightScaleBroadcast is its only
        // extra.
        sendHeightScaleBroadcast(new Intent(HeightScaleConst.ACTION_MEASURE_HEIGHT_FAIL));
    }

    @Override
    public void onGetBarcode(String barcode) {
        Intent intent = new Intent(HeightScaleConst.ACTION_GET_BARCODE);
        intent.putExtra(HeightScaleConst.EXTRA_GET_BARCODE, barcode);
        sendHeightScaleBroadcast(intent);
    }

    @Override
    public void onGetBarcodeGunState(boolean isConnected) {
        Intent intent = new Intent(HeightScaleConst.ACTION_BARCODE_GUN_STATE);
        intent.putExtra(HeightScaleConst.EXTRA_BARCODE_GUN_STATE, isConnected);
        sendHeightScaleBroadcast(intent);
    }

    @Override
    public void onGetBarcodeFail() {
        sendHeightScaleBroadcast(new Intent(HeightScaleConst.ACTION_BARCODE_FAIL));
    }

    /**
     * Like MeasurePresenter's intents, these carry the scale's address and stay in this process.
     */
    private void sendHeightScaleBroadcast(Intent intent) {
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
