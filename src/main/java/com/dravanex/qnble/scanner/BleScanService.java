/*
 * Runs one shared system BLE scan for any number of clients, each known by a scan id in a static
 * set: the first id starts the scan, and it stops when the last id is removed or the system
 * reports a failure. Every result is parsed with ScanRecord.parseFromBytes and broadcast locally,
 * wrapped in the package's ScanResult, through the application context stored by startScan, so
 * nothing is delivered before a startScan call. The static ids and scanner are guarded by the
 * class lock. A service instance is needed only for the foreground notification, which start()
 * requests and onStartCommand shows from Android O on.
 */
package com.dravanex.qnble.scanner;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans with the system BluetoothLeScanner for every client that asked (each under its own scan
 * id) and reports by local broadcast: action_start_scan / action_stop_scan {extra_scan_id},
 * action_device_appear {extra_device_appear: ScanResult}, action_scan_fail {extra_scan_fail_type}.
 * The service itself only keeps the process in the foreground while a client scans.
 */
public class BleScanService extends Service {

    private static final String TAG = "BleScanService";

    /**
     * Public local broadcast actions and their extras; EXTRA_DEVICE_APPEAR holds this package's
     * ScanResult, not the system class.
     */
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";

    /**
     * Private extras that carry the notification text from start() to onStartCommand.
     */
    private static final String EXTRA_NOTIFICATION_TITLE = "extra_notification_title";
    private static final String EXTRA_NOTIFICATION_CONTENT = "extra_notification_content";

    /**
     * Scan failure codes; 1 to 6 are the system scanner's own (ScanCallback.SCAN_FAILED_*).
     */
    public static final int SCAN_FAIL_BLUETOOTH_OFF = 7;
    public static final int SCAN_FAIL_LOCATION_OFF = 8;
    public static final int SCAN_FAIL_NO_PERMISSION = 9;

    /**
     * Clients now scanning. A set ignores a duplicate add, so a single stopScan ends an id however
     * often it was started.
     */
    private static final Set<String> scanIds = new LinkedHashSet<>();
    /**
     * The scanner that the shared scan runs on; startScan reads null as meaning no system scan is
     * running and starts one.
     */
    private static BluetoothLeScanner scanner;
    /**
     * Application context from the latest startScan; the static callback broadcasts through it and
     * drops results while it is null.
     */
    private static Context appContext;

    /**
     * A single callback instance for all ids, so removeScanId can stop the system scan by passing
     * this same object.
     */
    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            deliver(result);
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            // Batched results are delivered one at a time, exactly like single results.
            for (android.bluetooth.le.ScanResult result : results) {
                deliver(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
            // A failed system scan has ended, so every id and the scanner are cleared and the next
            // startScan begins a fresh scan; the ids are copied first so the check below can run
            // outside the lock.
            Set<String> ids;
            synchronized (BleScanService.class) {
                ids = new LinkedHashSet<>(scanIds);
                scanIds.clear();
                scanner = null;
            }
            // A single failure broadcast, not one per id, and none when no client was scanning.
            if (appContext != null && !ids.isEmpty()) {
                fail(appContext, errorCode);
            }
        }
    };

    /**
     * Starts the service that keeps scanning alive in the background; the notification is shown
     * with the given title and content. True when the start was accepted.
     */
    public static boolean start(Context context, String title, String content) {
        try {
            Intent service = new Intent(context, BleScanService.class);
            service.putExtra(EXTRA_NOTIFICATION_TITLE, title);
            service.putExtra(EXTRA_NOTIFICATION_CONTENT, content);
            // From Android O the foreground-service start is required, and the service must then
            // call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A non-null component name means the system found the service and the start went
                // ahead.
                return context.startForegroundService(service) != null;
            }
            return context.startService(service) != null;
        } catch (Exception e) {
            // Any exception from the start call is logged and reported as false instead of
            // reaching the caller.
            QNLogUtils.logAndWrite(TAG, "启动扫描服务失败:" + e);
            return false;
        }
    }

    /**
     * Null title and content make onStartCommand use the default notification.
     */
    public static boolean start(Context context) {
        return start(context, null, null);
    }

    /**
     * Checks that the location service is on before scanning.
     */
    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    /**
     * Starts scanning for this id (one system scan serves all ids). With notCheckGps false, a
     * phone whose location service is off fails with {@link #SCAN_FAIL_LOCATION_OFF}, as it would
     * find nothing.
     */
    public static void startScan(Context context, String scanId, boolean notCheckGps) {
        // The static field keeps only the application context, never the caller's context.
        Context ctx = context.getApplicationContext();
        appContext = ctx;
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(ctx);
        // A missing adapter, a disabled adapter or a missing LE scanner all report
        // SCAN_FAIL_BLUETOOTH_OFF, and no id is added.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            fail(ctx, SCAN_FAIL_BLUETOOTH_OFF);
            return;
        }
        if (!notCheckGps && !BleUtils.isLocationOpen(ctx)) {
            fail(ctx, SCAN_FAIL_LOCATION_OFF);
            return;
        }
        synchronized (BleScanService.class) {
            // Only the first id starts a system scan; later ids join the running one.
            if (scanner == null) {
                BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                try {
                    // State is recorded before the system call and undone if it throws, so a
                    // refused scan leaves neither an id nor a scanner behind.
                    scanner = leScanner;
                    scanIds.add(scanId);
                    // Null filters make the system report every advertiser; receivers pick out the
                    // devices they want.
                    leScanner.startScan(null, settings, scanCallback);
                } catch (SecurityException e) {
                    scanner = null;
                    scanIds.remove(scanId);
                    QNLogUtils.logAndWrite(TAG, "没有扫描权限:" + e);
                    fail(ctx, SCAN_FAIL_NO_PERMISSION);
                    return;
                }
            } else {
                // Joins the running scan; no new system call is made.
                scanIds.add(scanId);
            }
        }
        QNLogUtils.log(TAG, "开始扫描:" + scanId);
        // Sent for each successful call, including a repeated start for an id that is already
        // scanning.
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Stops scanning for this id; the system scan stops with the last id.
     */
    public static void stopScan(Context context, String scanId) {
        Context ctx = context.getApplicationContext();
        // An id that was not scanning produces no broadcast.
        if (!removeScanId(scanId)) {
            return;
        }
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * As {@link #stopScan(Context, String)}; when this id was not scanning, no stop is broadcast,
     * so the receiver is handed the stop itself.
     */
    public static void stopScan(Context context, BroadcastReceiver receiver, String scanId) {
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        // Example: when "a" is not scanning, no broadcast is sent; the receiver's onReceive runs
        // at once on the caller's thread with the same stop intent, so it still sees the stop.
        if (removeScanId(scanId)) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        } else if (receiver != null) {
            receiver.onReceive(ctx, intent);
        }
    }

    public static boolean isScanning(String scanId) {
        synchronized (BleScanService.class) {
            return scanIds.contains(scanId);
        }
    }

    /**
     * Reports whether the id was present. Example: with ids {a, b}, removing a keeps the system
     * scan running, and removing b then stops it.
     */
    private static boolean removeScanId(String scanId) {
        synchronized (BleScanService.class) {
            if (!scanIds.remove(scanId)) {
                return false;
            }
            if (scanIds.isEmpty() && scanner != null) {
                try {
                    // A failing stopScan is only logged, and the scanner is cleared anyway, so the
                    // next startScan starts anew.
                    scanner.stopScan(scanCallback);
                } catch (Exception e) {
                    QNLogUtils.logAndWrite(TAG, "停止扫描失败:" + e);
                }
                scanner = null;
            }
            return true;
        }
    }

    private static void deliver(android.bluetooth.le.ScanResult result) {
        Context ctx = appContext;
        // The context is null until the first startScan.
        if (ctx == null || result == null || result.getDevice() == null) {
            return;
        }
        // The raw advertisement is parsed again with this package's ScanRecord; a result with no
        // record, or one that fails to parse, is dropped.
        byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        ScanRecord record = ScanRecord.parseFromBytes(bytes);
        if (record == null) {
            return;
        }
        Intent intent = new Intent(ACTION_DEVICE_APPEAR);
        intent.putExtra(EXTRA_DEVICE_APPEAR, new ScanResult(result.getDevice(), record, result.getRssi()));
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    private static void fail(Context ctx, int type) {
        QNLogUtils.logAndWrite(TAG, "扫描失败类型:" + type);
        // The failure broadcast carries no scan id, so every listening client gets it.
        Intent intent = new Intent(ACTION_SCAN_FAIL);
        intent.putExtra(EXTRA_SCAN_FAIL_TYPE, type);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before Android O the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String title = intent == null ? null : intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
                String content = intent == null ? null : intent.getStringExtra(EXTRA_NOTIFICATION_CONTENT);
                NotificationBuild build = new NotificationBuild(this);
                // The default notification is used unless both title and content were given.
                Notification notification = title == null || content == null
                        ? build.sendNotification() : build.sendNotification(title, content);
                startForeground(NotificationBuild.Notification_ID, notification);
            } catch (Exception e) {
                // If startForeground fails it is logged and the service keeps running without
                // being in the foreground.
                QNLogUtils.logAndWrite(TAG, "扫描前台服务启动失败:" + e);
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent, which the null checks above turn into the default notification.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
