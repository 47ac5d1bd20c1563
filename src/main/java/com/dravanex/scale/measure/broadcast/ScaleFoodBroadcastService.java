/*
 * Runs a scan service for a broadcast food scale whose readings come from advertisement packets.
 * Scan events arrive as local broadcasts. The service adopts the device whose advertised name
 * matches the food scale and passes that device's advert bytes to the decoder. The decoder calls
 * back into this class, which forwards state, weights and records to the presenter and republishes
 * each food reading as a local broadcast. onStartCommand must run before adverts are handled,
 * since it builds the presenter and decoder that the receiver uses.
 */
package com.dravanex.scale.measure.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleFoodBroadcastService extends BleScanService implements FoodMeasureCallback {

    private static final String TAG = ScaleFoodBroadcastService.class.getSimpleName();

    /**
     * Tag for this service's scan requests; the receiver ignores start and stop events that carry
     * another extra_scan_id.
     */
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";

    /**
     * MAC of the adopted scale. It is null until an advert with the food scale name arrives and is
     * reset to an empty string after each finished measurement, so adverts are dropped until a
     * matching name appears again.
     */
    private String currentDevice;

    private BleScale bleScale = new BleScale();
    private BleUser bleUser = new BleUser();

    private MeasurePresenter mPresenter;

    private BroadcastFoodietDecoderImpl mDecoder;

    /**
     * The callback handles no messages; the handler is only used to delay the scan start and is
     * cleared in onDestroy.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    @Override
    public void onCreate() {
        // start belongs to the scan base class; a false result is only logged, and the receiver
        // below is still registered.
        boolean isSuc = start(ScaleFoodBroadcastService.this);
        if (!isSuc) {
            QNLogUtils.logAndWrite(TAG, "onCreate--启动扫描服务失败");
        }
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app arrive; it is unregistered in onDestroy.
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("action_device_appear");
        scanFilter.addAction("action_start_scan");
        scanFilter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(this).registerReceiver(mScanReceiver, scanFilter);
    }

    /**
     * From Android O on, the service has to be started as a foreground service, and onStartCommand
     * then calls startForeground to meet that.
     */
    public static void startFoodScan(Context context) {
        Intent intent = new Intent(context, ScaleFoodBroadcastService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stops the tagged scan first, then stops the service, which runs onDestroy.
     */
    public static void stopFoodScan(Context context) {
        stopScan(context, SCAN_ID);
        Intent intent = new Intent();
        intent.setClass(context, ScaleFoodBroadcastService.class);
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground has to be called after a startForegroundService start. The
            // notification is removed again right away, and any failure is only logged, so the
            // scan set-up below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuild notificationBuilder = new NotificationBuild(this);
                Notification notification = notificationBuilder.sendNotification();
                startForeground(1, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "厨房秤服务启动失败");
        }

        bleScale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE_FOODIET);

        // Presenter and decoder are rebuilt on every start command. The presenter receives
        // currentDevice, which is still null on the first start and is set later by the receiver.
        mPresenter = new MeasurePresenter(currentDevice, this);
        mDecoder = new BroadcastFoodietDecoderImpl(this,bleScale,bleUser,this);

        // Scanning starts 500 ms later; onDestroy removes pending callbacks, so a late start does
        // not run after the service is gone.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan(ScaleFoodBroadcastService.this, SCAN_ID);
            }
        },500);
        // Asks the system to restart the service with the last intent if its process is killed.
        return Service.START_REDELIVER_INTENT;
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_start_scan": {
                    String code = intent.getStringExtra("extra_scan_id");
                    // Only a scan with this service's tag counts; a null extra is treated as a
                    // mismatch.
                    if (code == null || !code.equals(SCAN_ID)) {
                        return;
                    }
                    onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                }
                break;
                case "action_stop_scan": {
                    String code = intent.getStringExtra("extra_scan_id");
                    if (code == null || !code.equals(SCAN_ID)) {
                        return;
                    }
                }
                break;
                case "action_device_appear": {
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");

                    if (result == null) return;

                    // A name match adopts the advert's MAC for the presenter and the scale model;
                    // this step relies on onStartCommand having created mPresenter.
                    if (ScaleAdvertiseConst.NAME_BROADCAST_FOODIET.equals(result.getLocalName())) {
                        currentDevice = result.getMac();
                        mPresenter.setDeviceAddress(currentDevice);
                        bleScale.setMac(currentDevice);
                    }

                    // Adverts are decoded only when a device has been adopted and the advert comes
                    // from that same MAC; for example, once onGetData has cleared currentDevice,
                    // an advert from a device with another name is dropped here.
                    if (TextUtils.isEmpty(currentDevice)) return;
                    if (!result.getMac().equals(currentDevice)) {
                        return;
                    }
                    // The start state is sent for every accepted advert before its bytes go to the
                    // decoder; empty records are not decoded.
                    onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                    byte[] datas = result.getScanRecord().getBytes();
                    if (datas != null && datas.length > 0) {
                        mDecoder.decodeData(datas, result);
                    }
                }
                break;
                case "action_scan_fail": {
                    int code = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (code == 0) return;
                }
                break;
            }
        }
    };

    /**
     * Decoder callbacks forward to the presenter only while it exists, so calls that arrive after
     * onDestroy are dropped.
     */
    @Override
    public void onMeasureStateChange(int state) {
        if (mPresenter != null) mPresenter.onMeasureStateChange(state);
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // Clearing the device means the next reading waits for a fresh name match.
        currentDevice = "";
        if (mPresenter != null) mPresenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> beanList) {
        if (mPresenter != null) mPresenter.onGetStoreData(beanList);
    }

    @Override
    public void onDestroy() {
        // State 0 is sent to the presenter before it is released.
        if (mPresenter != null) mPresenter.onMeasureStateChange(0);

        if (mPresenter != null) {
            mPresenter = null;
        }
        if (mDecoder != null) {
            mDecoder = null;
        }
        if (mHandler != null) {
            // Removes the pending delayed scan start along with any other queued work.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Unregister failures are only printed, so shutdown carries on.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion,
                                 boolean isSteady, ScanResult scanResult, double weightRadio, boolean isSupportStandby) {
        // Republishes one decoded food reading as a local broadcast; the address comes from
        // currentDevice at send time, not from scanResult.
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_FOOD_SCALE_DATA);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", currentDevice);
        intent.putExtra(DecoderConst.EXTRA_IS_WEIGHT_PEEL, isPeel);
        intent.putExtra(DecoderConst.EXTRA_IS_WEIGHT_NEGATIVE, isNegative);
        intent.putExtra(DecoderConst.EXTRA_IS_WEIGHT_OVERLOAD, isOverload);
        intent.putExtra(DecoderConst.EXTRA_WEIGHT, weight);
        intent.putExtra(DecoderConst.EXTRA_SCALE_VERSION, scaleVersion);
        intent.putExtra(DecoderConst.EXTRA_SCAN_RESULT_DATA, scanResult);
        intent.putExtra(DecoderConst.EXTRA_IS_STEADY, isSteady);
        intent.putExtra(DecoderConst.EXTRA_WEIGHTRADIO, weightRadio);
        intent.putExtra(DecoderConst.EXTRA_IS_STANDBY, isSupportStandby);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onScanScale(ScanResult scanResult) {
        // Only logs the scale's MAC.
        QNLogUtils.log(TAG, "onScanScale--" + scanResult.getMac());
    }
}
