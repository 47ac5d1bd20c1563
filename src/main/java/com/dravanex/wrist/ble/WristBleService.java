/*
 * Runs a foreground Android service that finds a wrist band over BLE, connects to it, and relays
 * commands and data between the app and the band. The static helpers start the service with
 * connect, disconnect or state-query intents. A connect request either connects straight to the
 * given MAC or starts a scan through BleScanService, and its device-appear broadcasts trigger the
 * connection when the MAC matches. When the manager reports a connection, the service builds the
 * sender, decoder and parser objects that later commands and incoming characteristic data pass
 * through. Commands arrive as start intents or local broadcasts and share one check and one
 * dispatcher. The static bleState is written by several paths and broadcast to listeners, and
 * firmware upload is paced by a broadcast loop that keeps re-sending to itself.
 */
package com.dravanex.wrist.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.wrist.manager.DecodeHelper;
import com.dravanex.wrist.manager.IdoReceiveManager;
import com.dravanex.wrist.manager.IdoSendManager;
import com.dravanex.wrist.model.WristAlarm;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.WristCallPhone;
import com.dravanex.wrist.model.WristClearData;
import com.dravanex.wrist.model.WristCmd;
import com.dravanex.wrist.model.WristDevice;
import com.dravanex.wrist.model.WristGoal;
import com.dravanex.wrist.model.WristHeartModel;
import com.dravanex.wrist.model.WristHeartRemind;
import com.dravanex.wrist.model.WristMsg;
import com.dravanex.wrist.model.WristNoDisturb;
import com.dravanex.wrist.model.WristSectionState;
import com.dravanex.wrist.model.WristSedentary;
import com.dravanex.wrist.model.WristServiceInfo;
import com.dravanex.wrist.model.WristSport;
import com.dravanex.wrist.model.WristUnit;
import com.dravanex.wrist.utils.OTAUpgradeCmdUtils;
import com.dravanex.wrist.utils.SyncDataManager;
import com.dravanex.wrist.utils.SyncHealthListenerUtils;
import com.dravanex.wrist.utils.WristBleUtils;
import com.dravanex.wrist.utils.WristCmdConst;
import com.dravanex.wrist.utils.WristServiceInfoManager;
import com.yolanda.health.qnblesdk.receiver.WristCmdReceiver;
import com.yolanda.health.qnblesdk.receiver.WristDataReceiver;
import com.yolanda.health.qnblesdk.receiver.WristStatusReceiver;

import java.text.NumberFormat;

public class WristBleService extends BleProfileService implements WristBleManager.WristBleCallbacks {

    /**
     * Notification id passed to startForeground in onCreate.
     */
    public static final int NOTICE_ID = 100;

    /**
     * Created lazily by initializeManager from the application context. connectDevice and
     * disconnectDevice null-check it before use.
     */
    private WristBleManager bleManager;

    /**
     * The same id is used to create the channel in onCreate and to tag the notification in
     * buildNotification. On API 26+ the notification is only shown if the two match.
     */
    private String notificationChannelId = "channelId";
    private String notificationChannelName = "channelName";

    /**
     * Static, so getBleState() can read it without a bound service. Values written in this class:
     * 1 in onDeviceConnected, 2 after connect starts, 3 on disconnect, 7 and 8 on scan start and
     * stop, 0 on destroy or when Bluetooth turns off. connectionStateReceiver also copies in
     * whatever value the connection broadcasts carry.
     */
    private static int bleState = 0;

    /**
     * Created together in onDeviceConnected and nulled in onDestroy. The send-command paths refuse
     * to dispatch while commandSender or dataParser is null.
     */
    private DecodeHelper userStore;
    private IdoSendManager commandSender;
    private IdoReceiveManager dataParser;

    /**
     * The band receivers, registered on the first connect request: they turn the command, data and
     * state broadcasts into CallbackRegistry's callbacks.
     */
    private WristCmdReceiver wristCmdReceiver;
    /**
     * wristDataReceiver and wristStatusReceiver capture curDevice when they are registered.
     * Registration happens once per service instance, so a later connect request for another band
     * keeps the first device in them.
     */
    private WristDataReceiver wristDataReceiver;
    private WristStatusReceiver wristStatusReceiver;

    /**
     * Defaults until buildNotification replaces them from WristServiceInfoManager. The same text
     * is also passed to BleScanService.start.
     */
    private String notificationTitle = "Wrist Service";
    private String notificationContent = "Wrist Service";

    /**
     * Singleton holding the firmware bytes and packet counters. otaReceiver and broadcastOtaState
     * both read it.
     */
    private OTAUpgradeCmdUtils otaUtils;


    /**
     * Main-looper handler for the delayed scan start, the scan timeout and the 10 ms pacing of the
     * firmware write loop.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the posted scan start, or from an action_start_scan broadcast with this service's
     * id, until stopScan or action_stop_scan. deviceAppearReceiver ignores results while it is
     * false.
     */
    private boolean scanning;
    /**
     * Reused for every progress broadcast. Its maximum fraction digits are set to 2 each time
     * before formatting.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Set from every action_connect intent and cleared on disconnect and destroy. Its MAC is
     * attached to outgoing broadcasts and matched against scan results and connection-state
     * broadcasts.
     */
    private WristDevice curDevice;
    /**
     * Set by CODE_SET_USER and handed to a new DecodeHelper on each connection. A user set during
     * one connection of this instance is carried into the next DecodeHelper.
     */
    private WristBleUser curUser;


    /**
     * 20 seconds. connectDevice installs this in a ScanConfig before each connect.
     */
    private final long connectTimeoutMillis = 20 * 1000L;
    /**
     * Posted 10 s after the scan starts. deviceAppearReceiver removes it on any non-null scan
     * result, before the name filter, so it only fires when the scan reports nothing at all. It
     * then stops the scan and broadcasts state 202 with command 0.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite("WristBleService", "没有扫描到设备");
            stopScan();
            broadcastWristState(0, 202);
        }
    };

    /**
     * Returns the same manager on every call and creates it only on the first.
     */
    @Override
    protected BleManager initializeManager() {
        if (bleManager == null) {
            bleManager = new WristBleManager(getApplicationContext());
        }
        return bleManager;
    }

    /**
     * Starts the service with an action_connect intent carrying the device and whether to skip
     * scanning. On API 26+ startForegroundService requires the service to call startForeground
     * soon after, which onCreate does.
     */
    public static void connectDev(Context context, WristDevice device, boolean directly) {
        final Intent service = new Intent();
        service.setClass(context, WristBleService.class);
        service.setAction("action_connect");
        service.putExtra("extra_cur_wrist_device", device);
        service.putExtra("extra_directly_wrist", directly);

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * Sends action_disconnect. onStartCommand decides whether the service stops at once or waits
     * for the disconnect callback.
     */
    public static void disconnect(Context context) {
        final Intent service = new Intent();
        service.setClass(context, WristBleService.class);
        service.setAction("action_disconnect");

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * The answer comes back as an action_ble_state broadcast, not as a return value. If no device
     * is current, the service stops itself after replying.
     */
    public static void getBleState(Context context) {
        final Intent service = new Intent();
        service.setClass(context, WristBleService.class);
        service.setAction("action_get_ble_state");

        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * Reads the shared static state directly, so it works even when the service isn't running. It
     * then returns whatever was last written, 0 after onDestroy.
     */
    public static int getBleState() {
        return bleState;
    }

    /**
     * onCreate runs before the first onStartCommand, so every receiver here is in place before any
     * connect or command intent is handled. onDestroy unregisters all of them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        otaUtils = OTAUpgradeCmdUtils.getInstance();
        // Only a failure is logged. startScan may call BleScanService.start again later.
        boolean result = BleScanService.start(this, notificationTitle, notificationContent);

        if (!result) {
            QNLogUtils.logAndWrite("WristBleService", "onCreate--启动扫描服务失败");
        }

        // 连接状态监听
        IntentFilter connectStateFilter = new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        // Registered with LocalBroadcastManager, so only broadcasts from inside this process reach
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, connectStateFilter);

        // 监听蓝牙状态
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the context instead, because ACTION_STATE_CHANGED is a system broadcast
        // that LocalBroadcastManager never delivers.
        registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);

        // 监听固件命令
        IntentFilter otaFilter = new IntentFilter("ACTION_OTA_UPGRADE");
        LocalBroadcastManager.getInstance(this).registerReceiver(otaReceiver, otaFilter);

        // 监听扫描设备
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction("action_device_appear");
        deviceFilter.addAction("action_start_scan");
        deviceFilter.addAction("action_stop_scan");
        // One receiver handles scan results and the scan start and stop notices from
        // BleScanService.
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceAppearReceiver, deviceFilter);

        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction("action_send_cmd");
        // Lets in-process callers send band commands by broadcast without starting the service
        // again.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, appFilter);
        try {
            // The channel and startForeground are only set up on API 26 and above, so on older
            // versions the service is not made foreground here. Any exception is caught and logged
            // so onCreate still finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(notificationChannelId,
                        notificationChannelName, NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(channel);
                startForeground(NOTICE_ID, buildNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("WristBleService", "手环前台服务启动失败");
        }
    }

    /**
     * Builds the foreground notification. If WristServiceInfoManager has info, its title and text
     * are used, and they are also stored in the fields so later BleScanService.start calls show
     * the same text.
     */
    private Notification buildNotification() {
        WristServiceInfo info = WristServiceInfoManager.getInstance().getWristServiceInfo();
        if (null != info) {
            notificationTitle = info.getWristServiceTitle();
            notificationContent = info.getWristServiceContent();
        }
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(notificationTitle)
                .setDefaults(8)
                .setContentText(notificationContent);

        // must set
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must name the channel created in onCreate, or the notification is dropped on API
            // 26+.
            builder.setChannelId(notificationChannelId);
        }

        return builder.build();
    }

    /**
     * START_REDELIVER_INTENT is returned for handled actions, so if the process is killed the last
     * intent is delivered again. A null intent returns START_NOT_STICKY without any other work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            QNLogUtils.log("WristBleService", "手环服务启动，但是没有意图");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        QNLogUtils.log("WristBleService", "action       :" + action);
        switch (action) {
            case "action_get_ble_state":
                QNLogUtils.log("WristBleService", "curWristBleState" + bleState);
                broadcastBleState(bleState);
                if (curDevice == null) {
                    stopSelf();
                }
                break;
            case "action_connect":
                // curDevice is replaced before the busy check. A request that is ignored below
                // still changes the MAC used by later broadcasts and scan matching.
                curDevice = intent.getParcelableExtra("extra_cur_wrist_device");
                // 1, 2 and 7 are the values written on connect, connect start and scan start. A
                // connect request in any of them is only logged.
                if (bleState == 1
                        || bleState == 2
                        || bleState == 7) {
                    QNLogUtils.logAndWrite("WristBleService", "连接手环，但是手环正在连接:" + bleState);
                } else {
                    if (curDevice != null) {
                        // Registers the band receivers at most once, and before connecting, so the
                        // first broadcasts of the connection are caught.
                        registerWristReceivers();
                        // Stores the MAC in the base service's mDeviceAddress field.
                        this.mDeviceAddress = curDevice.getMac();

                        boolean connectDirect = intent.getBooleanExtra("extra_directly_wrist", false);

                        // directly=true connects to the MAC at once. Otherwise the MAC must first
                        // be seen in a scan, and the connection starts from deviceAppearReceiver.
                        if (connectDirect) {
                            connectDevice();
                        } else {
                            startScan();
                        }

                    } else {
                        // A missing device is reported as state 205 with command 0, and the
                        // service stops because it has nothing to manage.
                        broadcastWristState(0, 205);
                        QNLogUtils.logAndWrite("WristBleService", "连接手环，传递的连接手环对象为空");
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
                break;
            case "action_disconnect":
                // disconnectDevice broadcasts 3 first. If the manager is missing or disconnect
                // returns false, the service stops now. Otherwise it waits for
                // onDeviceDisconnected to call stopSelf.
                boolean disConnectResult = disconnectDevice();
                curDevice = null;
                if (!disConnectResult) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            case "action_send_cmd":
                int cmd = intent.getIntExtra("extra_wrist_cmd_type", 0);
                // A command is only dispatched when bleState is 1 and the helpers exist. Otherwise
                // state 206 is broadcast for that command, and the intent is still marked for
                // redelivery.
                if (bleState != 1 || commandSender == null || dataParser == null) {
                    broadcastWristState(cmd, 206);
                    QNLogUtils.logAndWrite("WristBleService", "发送手环交互命令，但是手环没有连接:" + bleState);
                    return START_REDELIVER_INTENT;
                }

                handleCommand(intent, cmd);
                break;
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * The wristCmdReceiver check makes this idempotent. The three receivers are created and
     * registered together, and onDestroy unregisters them under the same check.
     */
    private void registerWristReceivers() {
        if (wristCmdReceiver != null) {
            return;
        }
        wristCmdReceiver = new WristCmdReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(wristCmdReceiver, new IntentFilter("action_cmd_state"));
        wristDataReceiver = new WristDataReceiver();
        wristDataReceiver.setDevice(curDevice);
        LocalBroadcastManager.getInstance(this).registerReceiver(wristDataReceiver, new IntentFilter("action_wrist_decode_data"));
        wristStatusReceiver = new WristStatusReceiver(curDevice);
        LocalBroadcastManager.getInstance(this).registerReceiver(wristStatusReceiver, new IntentFilter("action_wrist_state"));
    }

    /**
     * Waits 200 ms before starting the scan, then posts the 10 s timeout once the scan is running.
     * scanning is set inside the posted task, so results that arrive during the 200 ms are
     * ignored.
     */
    private void startScan() {
        boolean isRunning = ServiceUtils.isServiceRunning(this, WristBleService.class.getName());
        boolean result = true;
        if (!isRunning) {
            result = BleScanService.start(this, notificationTitle, notificationContent);
        }
        if (!result) {
            QNLogUtils.logAndWrite("WristBleService", "doScan--启动扫描服务失败");
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = true;
                    BleScanService.startScan(WristBleService.this, "wristble_scan_id");
                    mainHandler.postDelayed(scanTimeoutTask, 10 * 1000);

                    QNLogUtils.logAndWrite("WristBleService", "开始扫描设备");
                }
            }, 200);
        }
    }

    /**
     * Clears the flag first so deviceAppearReceiver drops any late results for this scan id.
     */
    private void stopScan() {
        scanning = false;
        BleScanService.stopScan(this, "wristble_scan_id");
    }

    /**
     * Requires a non-null curDevice, which both callers check. A missing adapter broadcasts 201
     * and a disabled one broadcasts 200, each with command 0, and neither starts a connection.
     */
    private void connectDevice() {
        BluetoothAdapter bleAdapter = BleUtils.getBluetoothAdapter(this);
        if (bleAdapter == null) {
            QNLogUtils.logAndWrite("WristBleService", "doConnect--adapter为null");
            broadcastWristState(0, 201);
            return;
        }

        if (!bleAdapter.isEnabled()) {
            QNLogUtils.logAndWrite("WristBleService", "doConnect--ble not open");
            broadcastWristState(0, 200);
            return;
        }

        BluetoothDevice device = bleAdapter.getRemoteDevice(curDevice.getMac());
        // Any bond state other than BOND_NONE, including bonding in progress, leads to removeBond.
        // The result is only logged, and the connection goes ahead either way.
        if (device.getBondState() != BluetoothDevice.BOND_NONE) {
            boolean isRemoveBond = removeBond(device);
            QNLogUtils.logAndWrite("WristBleService", "开始连接设备时，设备是绑定状态:" + isRemoveBond);
        }

        ScanConfig config = ScanConfig.builder()
                .connectOutTime(connectTimeoutMillis)
                .build();

        // The connect timeout is handed over through the ScanConfigManager singleton, not passed
        // to connect().
        ScanConfigManager.getInstance().setConfig(config);

        if (bleManager != null) {
            // The scan is stopped before connecting. With scanning false, further sightings of the
            // same MAC no longer call connectDevice again.
            stopScan();
            bleManager.connect(device);
            // State 2 is broadcast only when connect was actually called. With no manager, the
            // method returns silently after setting the config.
            broadcastBleState(2);

            QNLogUtils.logAndWrite("WristBleService", "开始连接设备:" + device.getAddress());
        }
    }

    /**
     * State 3 is broadcast even when no manager exists. The && returns false in that case without
     * calling disconnect.
     */
    private boolean disconnectDevice() {
        broadcastBleState(3);
        return (bleManager != null) && bleManager.disconnect();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }

        byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }

        QNLogUtils.logAndWrite("WristBleService", "收到手环数据:" + QNLogUtils.byte2hex(data));
        dataParser.onReceive(data);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        broadcastBleState(1);

        commandSender = new IdoSendManager(this, bleManager);
        userStore = new DecodeHelper(curUser);
        dataParser = new IdoReceiveManager(this, commandSender, userStore);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();

        commandSender.prepareDevice();
        commandSender.getStateData();
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        stopSelf();
    }

    @Override
    public void onError(String message, int errorCode) {
        super.onError(message, errorCode);
    }

    /**
     * Records the state in the static field, then sends synchronously, so every local receiver has
     * run before this returns. The MAC extra is only added when a device is current.
     */
    private void broadcastBleState(int state) {
        bleState = state;
        final Intent broadcast = new Intent("action_ble_state");
        broadcast.putExtra("extra_ble_state", state);
        if (curDevice != null) {
            broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", curDevice.getMac());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(broadcast);
    }

    /**
     * Delivered asynchronously. The command code is 0 for events not tied to a command, and the
     * MAC is only added when a device is current.
     */
    private void broadcastWristState(int cmd, int state) {
        final Intent intent = new Intent();
        intent.setAction("action_wrist_state");
        if (curDevice != null) {
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", curDevice.getMac());
        }
        intent.putExtra("extra_wrist_cmd_type", cmd);
        intent.putExtra("extra_wrist_state", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Both the start-intent path and commandReceiver reach this only after the connection check.
     * Codes with a payload validate their extra and broadcast state 205 for that code when it is
     * missing or holds its sentinel value. Codes not listed here do nothing.
     */
    private void handleCommand(Intent intent, int cmd) {
        switch (cmd) {
            case WristCmdConst.CODE_GET_STATE_DATA:
                commandSender.getStateData();
                break;
            case WristCmdConst.CODE_GET_BLE_VERSION:
                commandSender.getBleVersion();
                break;
            case WristCmdConst.CODE_SET_TIME:
                // 0 marks a missing extra, so a zero timestamp is rejected with 205.
                long curMills = intent.getLongExtra("extra_cur_set_mills", 0);
                if (curMills != 0) {
                    commandSender.setWristTime(curMills);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置手环时间，但是获取传递的毫秒数错误");
                }
                break;
            case WristCmdConst.CODE_SYNC_TODAY:
                // Defaults to true when the caller omits the flag.
                boolean syncTodayAllData = intent.getBooleanExtra("extra_syn_today_data_all", true);
                SyncDataManager.getInstance().setSyncTodayAllData(syncTodayAllData);
                commandSender.syncTodayData();
                break;
            case WristCmdConst.CODE_SYNC_HISTORY:
                boolean syncHistoryAllData = intent.getBooleanExtra("extra_syn_history_data_all", true);
                SyncDataManager.getInstance().setSyncTodayAllData(syncHistoryAllData);
                commandSender.syncHistoryData();
                break;
            case WristCmdConst.CODE_GET_CACHE_DATA:
                commandSender.getCacheData();
                break;
            case WristCmdConst.CODE_GET_MAC:
                commandSender.sendCmd1007();
                break;
            case WristCmdConst.CODE_BIND:
                // An empty or missing id binds without a user. A longer id is cut to its first 18
                // chars, so a 20-char id loses its last 2. An id of 18 chars or fewer is sent
                // unchanged.
                String bindUid = intent.getStringExtra("extra_bind_device_user");
                if (TextUtils.isEmpty(bindUid)) {
                    commandSender.bind();
                } else if (bindUid.length() > 18) {
                    QNLogUtils.logAndWrite("WristBleService", "绑定手环，但是传递的用户ID长度大于18（最长只能为18）,先做截取处理，让其为18位");
                    String subUid = bindUid.substring(0, 18);
                    commandSender.bindUser(subUid);
                } else {
                    commandSender.bindUser(bindUid);
                }
                break;
            case WristCmdConst.CODE_UNBIND:
                // Uses the same three-way rule as binding: empty means a plain unbind, and ids
                // longer than 18 chars are cut to 18.
                String unBindUid = intent.getStringExtra("extra_unbind_device_user");
                if (TextUtils.isEmpty(unBindUid)) {
                    commandSender.unbind();
                } else if (unBindUid.length() > 18) {
                    QNLogUtils.logAndWrite("WristBleService", "解绑手环，但是传递的用户ID参数错误，长度大于18（最长只能为18）,先做截取处理，让其为18位");
                    String subUid = unBindUid.substring(0, 18);
                    commandSender.unbindUser(subUid);
                } else {
                    commandSender.unbindUser(unBindUid);
                }
                break;
            case WristCmdConst.CODE_GET_FUNCTION_INFO:
                commandSender.getFunctionInfo();
                break;
            case WristCmdConst.CODE_SET_USER:
                // curUser is overwritten even when the extra is missing, so a bad request clears
                // the stored user before 205 is broadcast.
                curUser = intent.getParcelableExtra("extra_cur_ble_user");
                if (curUser != null) {
                    // The decoder is updated before the band, so data parsed from then on uses the
                    // new user.
                    userStore.setUser(curUser);
                    commandSender.setUser(curUser);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置手环用户，但是传递的用户对象为空");
                }
                break;
            case WristCmdConst.CODE_SET_UNIT:
                WristUnit unit = intent.getParcelableExtra("extra_cur_wrist_unit");
                if (unit != null) {
                    commandSender.setUnit(unit);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置手环单位，但是传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_RESET_DEVICE:
                commandSender.resetDevice();
                break;
            case WristCmdConst.CODE_CHECK_BIND:
                commandSender.sendCmd1012();
                break;
            case 1015:
                commandSender.sendCmd1015();
                break;
            case WristCmdConst.CODE_CALL_REMIND:
                WristCallPhone curCallPhone = intent.getParcelableExtra("extra_cur_call_phone");
                if (curCallPhone != null) {
                    commandSender.setCallPhoneRemind(curCallPhone);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置来电提醒，但是传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_SEDENTARY:
                WristSedentary curWristSedentary = intent.getParcelableExtra("extra_cur_set_sedentary");
                if (curWristSedentary != null) {
                    commandSender.setSedentaryRemind(curWristSedentary);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置久坐提醒，但是传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_ALARM:
                WristAlarm curWristAlarm = intent.getParcelableExtra("extra_cur_set_alarm");
                if (curWristAlarm != null) {
                    commandSender.setAlarmRemind(curWristAlarm);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置闹钟提醒，但是传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_MESSAGE_REMIND:
                WristMsg wristMsg = intent.getParcelableExtra("extra_cur_set_msg");
                if (wristMsg != null) {
                    commandSender.setMessageRemind(wristMsg);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置通知消息提醒，但是传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_GOAL:
                WristGoal wristGoal = intent.getParcelableExtra("extra_cur_set_goal");
                if (wristGoal != null) {
                    commandSender.setGoal(wristGoal);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置手环目标，但是传递的对象为空");
                }
                break;
            // Five switch codes share this path. The code itself is passed on so the sender can
            // tell which switch to set, and a missing flag counts as false.
            case WristCmdConst.CODE_SWITCH_TAKE_PHOTO:
            case 2009:
            case 2010:
            case 2011:
            case WristCmdConst.CODE_SWITCH_FIND_PHONE:
                boolean setEnable = intent.getBooleanExtra("extra_cur_set_enable", false);
                commandSender.setMessageEnable(cmd, setEnable);
                break;
            case WristCmdConst.CODE_HEART_MAX:
                // 0 marks a missing value and is rejected with 205.
                int heartMax = intent.getIntExtra("extra_cur_heart_max", 0);
                if (heartMax != 0) {
                    commandSender.setHeartMax(heartMax);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置心率区间，但是传递的对象值错误");
                }
                break;
            case WristCmdConst.CODE_CLEAR_DATA:
                WristClearData wristClearData = intent.getParcelableExtra("extra_clear_set_data");
                if (wristClearData != null) {
                    commandSender.clearData(wristClearData);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "清除手环设置，但是传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_NO_DISTURB:
                WristNoDisturb noDisturb = intent.getParcelableExtra("extra_config_disturb_data");
                if (noDisturb != null) {
                    commandSender.setNoDisturb(noDisturb);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置手环勿扰模式时，传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_SECTION_STATE:
                WristSectionState sectionState = intent.getParcelableExtra("extra_section_set_data");
                if (sectionState != null) {
                    commandSender.setSectionState(sectionState);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置手环部分设置时，传递的对象为空");
                }
                break;
            case WristCmdConst.CODE_CANCEL_SET:
                commandSender.cancelSetData();
                break;
            case WristCmdConst.CODE_SPORT_STATUS:
                // Only the id has a sentinel (-1). A missing state defaults to 0 and is sent as
                // is.
                int workoutId = intent.getIntExtra("extra_sport_status", -1);
                int workoutState = intent.getIntExtra("extra_sport_result", 0);
                if (workoutId != -1) {
                    commandSender.setSportStatus(workoutId, workoutState);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置运动状态时，传入的对象为空");
                }
                break;
            // The eight consecutive codes 1017 to 1024 share one sender method, which gets the
            // exact code.
            case 1017:
            case 1018:
            case 1019:
            case 1020:
            case 1021:
            case 1022:
            case 1023:
            case 1024:
                commandSender.sendCmdGroup1017(cmd);
                break;
            // The codes 1025 to 1032 are handled the same way through their own group method.
            case 1025:
            case 1026:
            case 1027:
            case 1028:
            case 1029:
            case 1030:
            case 1031:
            case 1032:
                commandSender.sendCmdGroup1025(cmd);
                break;
            case 1033:
                commandSender.sendCmd1033();
                break;
            case WristCmdConst.CODE_HEART_MODEL:
                WristHeartModel wristHeartModel = intent.getParcelableExtra("extra_heart_model_with_interval");
                if (wristHeartModel != null) {
                    commandSender.setHeartModel(wristHeartModel);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置心率模式和间隔时，传入的对象为空");
                }
                break;
            case WristCmdConst.CODE_HEART_REMIND:
                WristHeartRemind wristHeartRemind = intent.getParcelableExtra("extra_heart_rate_remind");
                if (wristHeartRemind != null) {
                    commandSender.setHeartRemind(wristHeartRemind);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "设置心率提醒时，传入的对象为空");
                }
                break;
            case WristCmdConst.CODE_SPORT_DATA:
                WristSport wristSport = intent.getParcelableExtra("extra_send_sport_data");
                if (wristSport != null) {
                    commandSender.sendSportData(wristSport);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "发送运动数据时，传入的运动数据对象为空");
                }
                break;
            case WristCmdConst.CODE_OTA:
                // The payload is stored in OTAUpgradeCmdUtils before it is checked, so a null or
                // empty payload still replaces any stored data before 205 is broadcast.
                byte[] otaDatas = intent.getByteArrayExtra("extra_ota_data");
                OTAUpgradeCmdUtils.getInstance().setOtaDatas(otaDatas);
                if (otaDatas != null && otaDatas.length > 0) {
                    commandSender.enterOtaMode();
                    broadcastOtaState("ACTION_OTA_START");
                    // After entering firmware mode, the write loop waits 3 s and is then started
                    // by sending FW_WRITE_START, which otaReceiver handles.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OTAUpgradeCmdUtils.sendBroadCast(getBaseContext(),
                                    "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_START", null);
                        }
                    }, 3 * 1000);
                } else {
                    broadcastWristState(cmd, 205);
                    QNLogUtils.logAndWrite("WristBleService", "未传递升级所需数据");
                }
                break;

        }
    }

    /**
     * Announces the shutdown, disconnects (which broadcasts 3), stops the scan and broadcasts 0
     * before any receivers are removed, so local listeners still see the final state. Failures
     * while unregistering are swallowed, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        QNLogUtils.log("WristBleService", "手环服务结束");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_ondestroy"));
        disconnectDevice();
        stopScan();
        broadcastBleState(0);
        bleState = 0;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceAppearReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otaReceiver);
            unregisterReceiver(bluetoothStateReceiver);
            // The three band receivers only exist after the first connect request, so the same
            // null check that guards their creation guards their removal.
            if (wristCmdReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(wristCmdReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(wristDataReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(wristStatusReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        curDevice = null;
        commandSender = null;
        userStore = null;
        dataParser = null;
        curDevice = null;
        SyncHealthListenerUtils.getInstance().setSyncListener(null);

        super.onDestroy();
    }

    /**
     * ---------------------------------------- 接收广播 ----------------------------------------
     */

    private BroadcastReceiver deviceAppearReceiver = new BroadcastReceiver() {

        // A result is acted on only if all of these pass, in order: a scan is running, the result
        // is non-null, its local name equals the fixed band name, it has a MAC, and a device is
        // current. The timeout is cancelled before the name check.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            switch (intent.getAction()) {
                case "action_device_appear":
                    if (!scanning) {
                        return;
                    }

                    ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                    if (scanResult == null) {
                        return;
                    }
                    mainHandler.removeCallbacks(scanTimeoutTask);

                    if (!"QN-Band".equals(scanResult.getLocalName())) {
                        return;
                    }

                    String mac = scanResult.getMac();
                    if (TextUtils.isEmpty(mac)) {
                        QNLogUtils.logAndWrite("WristBleService", "扫描到的设备没有mac地址:" + scanResult.getDevice().getName());
                        return;
                    }

                    QNLogUtils.log("WristBleService", scanResult.getMac() + "---" + scanResult.getDevice().getName());
                    if (curDevice == null) {
                        return;
                    }

                    QNLogUtils.logAndWrite("WristBleService", "手环服务扫描到的设备:" + scanResult.getDevice().getName() + "----" + mac);
                    // Comparisons ignore case. A match with the current MAC starts the connection.
                    // A match with the address WristBleUtils derives from that MAC through
                    // getOTAMac only broadcasts state 10 with command 0.
                    if (mac.equalsIgnoreCase(curDevice.getMac())) { // 扫描到蓝牙信号，开始连接
                        connectDevice();
                    } else if (mac.equalsIgnoreCase(WristBleUtils.getOTAMac(curDevice.getMac()))) {
                        broadcastWristState(0, 10);
                    }


                    break;
                case "action_start_scan":
                    String startScanId = intent.getStringExtra("extra_scan_id");
                    // Scan notices carry a scan id, and only this service's id changes state.
                    // Other scan sessions therefore leave bleState and scanning untouched.
                    if (!startScanId.equals("wristble_scan_id")) return;
                    bleState = 7;
                    scanning = true;
                    broadcastBleState(bleState);
                    break;
                case "action_stop_scan":
                    String stopScanId = intent.getStringExtra("extra_scan_id");
                    if (!stopScanId.equals("wristble_scan_id")) return;
                    bleState = 8;
                    scanning = false;
                    broadcastBleState(bleState);
                    break;
            }

        }
    };

    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                    final String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                    QNLogUtils.log("WristBleService", "mStateReceiver--mWristDev：" + deviceMac);
                    if (curDevice == null) {
                        return;
                    }

                    if (!TextUtils.isEmpty(deviceMac) && deviceMac.equalsIgnoreCase(curDevice.getMac())) {
                        QNLogUtils.log("WristBleService", "mStateReceiver--before：" + bleState);
                        bleState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                        QNLogUtils.log("WristBleService", "mStateReceiver--after：" + bleState);
                    }

                    break;
            }
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        // Only two adapter states matter. STATE_OFF just resets bleState, while STATE_TURNING_OFF
        // also stops the service, which runs the onDestroy cleanup. Every other state is ignored.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }

            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            bleState = 0;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            bleState = 0;
                            stopSelf();
                            break;
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_get_ble_state":
                    broadcastBleState(bleState);
                    if (curDevice == null) {
                        stopSelf();
                    }
                    break;
                case "action_send_cmd":
                    int cmd = intent.getIntExtra("extra_wrist_cmd_type", 0);
                    if (bleState != 1
                            || commandSender == null || dataParser == null) {
                        broadcastWristState(cmd, 206);
                        QNLogUtils.logAndWrite("WristBleService", "发送手环交互命令，但是手环没有连接:" + bleState);
                        return;
                    }
                    QNLogUtils.log("WristBleService", "发送手环交互命令:" + cmd);
                    handleCommand(intent, cmd);
                    break;
            }

        }
    };


    private BroadcastReceiver otaReceiver = new BroadcastReceiver() {

        // Drives the firmware write as a chain of local broadcasts to itself. START sends the
        // section-check command and queues PROGRESS after 10 ms. Each PROGRESS sends one packet
        // and queues the next step, so packets are spaced by at least 10 ms on the main thread.
        // FINISH sends the closing command. Without a pending broadcast, the chain stops.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) return;
            String opCode = intent.getStringExtra("EXTRA_OTA_UPGRADE_TYPE");  // op码确认执行操作
            switch (opCode) {
                case "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_START": // 开始写数据
                    byte[] otaData = intent.getByteArrayExtra("EXTRA_OTA_UPGRADE_DATA");
                    WristCmd sectionCmd = otaUtils.startCheckWriteSection(otaData);
                    if (null != sectionCmd) {
                        commandSender.sendCmd(sectionCmd);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OTAUpgradeCmdUtils.sendBroadCast(context, "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_PROGRESS", null);
                            }
                        }, 10);
                    } else {
                        // With no section command and every packet already sent, the loop goes
                        // straight to FINISH.
                        if (otaUtils.getSendPacketNum() == otaUtils.getSendPacketTotalNum()) {
                            OTAUpgradeCmdUtils.sendBroadCast(context, "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_FINISH", null);
                        }
                    }
                    break;
                case "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_PROGRESS": { //  发送数据包
                    WristCmd cmd = otaUtils.wirteSectionData(context);
                    // The progress broadcast is sent before the null check, so the last, empty
                    // step also reports progress.
                    broadcastOtaState("ACTION_OTA_PROGRESS");
                    if (null != cmd) {
                        commandSender.sendCmd(cmd);
                        // After packet k times OTA_SECTION_PACKETS, the read command is sent
                        // instead of queuing another PROGRESS, so this branch does not continue
                        // the chain itself.
                        if (otaUtils.getSendPacketNum() % WristCmdConst.OTA_SECTION_PACKETS == 0) {
                            QNLogUtils.logAndWrite("WristBleService", "一段发送完毕");
                            QNLogUtils.logAndWrite("WristBleService", "Section:" + Integer.toString(otaUtils.getSendPacketNum() / WristCmdConst.OTA_SECTION_PACKETS));
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandSender.sendCmd(otaUtils.getReadCmd());
                                }
                            }, 10);
                        } else {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OTAUpgradeCmdUtils.sendBroadCast(context, "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_PROGRESS", null);
                                }
                            }, 10);
                        }
                    } else {
                        // No packet was returned. Only when the sent count equals the total is the
                        // read command sent, and otherwise nothing is queued.
                        if (otaUtils.getSendPacketNum() == otaUtils.getSendPacketTotalNum()) {
                            QNLogUtils.logAndWrite("WristBleService", "全部发送完毕");
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    commandSender.sendCmd(otaUtils.getReadCmd());
                                }
                            }, 10);
                        }
                    }
                }
                break;
                case "EXTRA_OTA_UPGRADE_TYPE_FW_WRITE_FINISH": { //  发送完成
                    // Sends the command built by finishOTA, then reports completion.
                    commandSender.sendCmd(otaUtils.finishOTA());
                    broadcastOtaState("ACTION_OTA_COMPLETE");
                }
                break;
            }
        }
    };

    /**
     * Only ACTION_OTA_PROGRESS carries figures, computed in float as sent/total*100. For example,
     * 37 of 120 gives 30.833…, which becomes "30.83%" in the default locale's number format and 30
     * as the truncated int. The broadcast is synchronous, so listeners run before the loop
     * continues.
     */
    private void broadcastOtaState(String actionState) {

        Intent intent = new Intent(actionState);
        if (actionState.equals("ACTION_OTA_PROGRESS")) {
            // 保留小数点后两位
            numberFormat.setMaximumFractionDigits(2);
            String percent = numberFormat.format((float) otaUtils.getSendPacketNum() / otaUtils.getSendPacketTotalNum() * 100) + "%";
            int percentInt = (int) ((float) otaUtils.getSendPacketNum() / otaUtils.getSendPacketTotalNum() * 100);
            intent.putExtra("EXTRA_OTA_PROGRESS_STRING", percent);
            intent.putExtra("EXTRA_OTA_PROGRESS_INT", percentInt);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }


}
