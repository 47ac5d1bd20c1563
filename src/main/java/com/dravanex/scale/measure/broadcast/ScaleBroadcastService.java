/*
 * Runs as a service that scans for one bound broadcast scale and decodes its advertisements. start
 * packs the scale, the user and the GPS-check flag into an Intent. onStartCommand reads them,
 * builds a fresh MeasurePresenter and BroadcastDecoderImpl for the scale's mac, and starts a scan
 * tagged SCAN_ID. Scan events arrive as local broadcasts, and only advertisements whose mac equals
 * the bound scale's reach the decoder as raw scan-record bytes. The decoder reports back through
 * the MeasureCallback methods, which hand results to the presenter; onDestroy reports state 0,
 * stops the decoder's advertising and unregisters the receiver.
 */
package com.dravanex.scale.measure.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.broadcast.BroadcastDecoderImpl;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 广播秤服务（120/121/124）：扫描，把绑定秤的每条广播交给 BroadcastDecoderImpl，结果经 MeasurePresenter
 * 以本地广播发出（实时体重、测量数据、测量状态）。
 */
public class ScaleBroadcastService extends BleScanService implements MeasureCallback {

    private static final String TAG = ScaleBroadcastService.class.getSimpleName();

    /**
     * Tags this service's scan: stop passes it to stopScan, and the receiver reports a measurement
     * start only for start events that carry it.
     */
    private static final String SCAN_ID = "BROADCAST_SCALE_SCAN_ID";

    /**
     * Replaced on each valid start command; the receiver compares its mac with each scan result.
     */
    private BleScale bleScale;

    /**
     * Null before the first valid start command and after onDestroy, which is why every callback
     * checks it first.
     */
    private MeasurePresenter mPresenter;

    /**
     * Also replaced per start command, and its null state makes the receiver ignore events.
     */
    private BroadcastDecoderImpl mDecoder;

    /**
     * On Android O and later, startForegroundService obliges the service to call startForeground
     * shortly afterwards, which onStartCommand does.
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGps) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        intent.putExtra(DecoderConst.EXTRA_SCALE, scale);
        intent.putExtra(DecoderConst.EXTRA_USER, user);
        intent.putExtra(DecoderConst.EXTRA_NOT_CHECK_GPS_PERMISSION, notCheckGps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        // The scan is stopped first, then the service; onDestroy handles the rest of the teardown.
        stopScan(context, SCAN_ID);
        context.stopService(new Intent(context, ScaleBroadcastService.class));
    }

    @Override
    public void onCreate() {
        // A false result from the inherited start is only logged, and the receiver is registered
        // anyway.
        boolean isSuc = start(ScaleBroadcastService.this);
        if (!isSuc) {
            QNLogUtils.logAndWrite(TAG, "onCreate--启动扫描服务失败");
        }
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("action_device_appear");
        scanFilter.addAction("action_start_scan");
        // The receiver stays registered for the whole service lifetime and is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mScanReceiver, scanFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationBuild(this).sendNotification();
                // startForeground meets the startForegroundService requirement.
                // stopForeground(true) right after removes the notification, so the service does
                // not stay in the foreground; any exception is only logged and startup carries on.
                startForeground(1, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "广播秤服务启动失败:" + e);
        }
        // Without an intent there is no scale to read, so the service returns without starting a
        // scan.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        bleScale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);
        BleUser bleUser = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
        boolean notCheckGps = intent.getBooleanExtra(DecoderConst.EXTRA_NOT_CHECK_GPS_PERMISSION, false);
        // No advertisement can match a scale without a mac, so the service stops itself.
        if (bleScale == null || TextUtils.isEmpty(bleScale.getMac())) {
            QNLogUtils.logAndWrite(TAG, "onStartCommand--没有广播秤");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // A repeated start command replaces the decoder, so the old decoder's advertising is
        // stopped first rather than left running; stopAdvertise needs Lollipop.
        if (mDecoder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDecoder.stopAdvertise();
        }
        mPresenter = new MeasurePresenter(bleScale.getMac(), this);
        mDecoder = new BroadcastDecoderImpl(this, bleScale, bleUser, this);
        startScan(this, SCAN_ID, notCheckGps);
        // If the process is killed, the system restarts the service with this same intent, so the
        // scale and user come back with it.
        return Service.START_REDELIVER_INTENT;
    }

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events that arrive before the first valid start command or after onDestroy are
            // dropped here.
            if (TextUtils.isEmpty(action) || mDecoder == null) {
                return;
            }
            if ("action_start_scan".equals(action)) {
                if (SCAN_ID.equals(intent.getStringExtra("extra_scan_id"))) {
                    onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
                }
            } else if ("action_device_appear".equals(action)) {
                ScanResult result = intent.getParcelableExtra("extra_device_appear");
                // Only the bound scale's advertisements are decoded.
                if (result == null || !bleScale.getMac().equals(result.getMac())) {
                    return;
                }
                // A missing scan record is dropped, and the decoder receives the whole raw
                // advertisement.
                byte[] datas = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                if (datas != null) {
                    mDecoder.handleData(datas);
                }
            }
        }
    };

    @Override
    public void onMeasureStateChange(int state) {
        // Each MeasureCallback method passes the call straight to the current presenter and drops
        // it while no presenter exists.
        if (mPresenter != null) mPresenter.onMeasureStateChange(state);
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter != null) mPresenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> beanList) {
        if (mPresenter != null) mPresenter.onGetStoreData(beanList);
    }

    @Override
    public void onDestroy() {
        // The presenter receives state 0 as its last update before it is released.
        if (mPresenter != null) mPresenter.onMeasureStateChange(0);
        if (mDecoder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDecoder.stopAdvertise();
        }
        // After these are cleared, late decoder callbacks and receiver events do nothing.
        mPresenter = null;
        mDecoder = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanReceiver);
        super.onDestroy();
    }
}
