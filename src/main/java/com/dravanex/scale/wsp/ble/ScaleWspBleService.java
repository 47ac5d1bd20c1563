/*
 * Runs a background Android service that holds a Bluetooth link to one scale for one user, decodes
 * incoming characteristic data and passes the results to a measure presenter. Callers start it
 * with a scale and a user through start, then send commands through the static helpers, which post
 * local broadcasts. The receiver registered in onCreate turns each broadcast into a call on the
 * send manager. On connection a decoder and a send manager are created, and the decoder is
 * published in DecoderAdapterManager, which the helpers check to decide whether a scale is
 * connected. When the device is ready the service syncs time, writes the unit and runs the user
 * flow in readyData; onDestroy clears the shared slot, disconnects and unregisters the receiver.
 */
package com.dravanex.scale.wsp.ble;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.WspCmdConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.decoder.WSPDecoderCallBack;
import com.dravanex.scale.wsp.decoder.WspDoubleDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.send.WspSendManager;
import com.dravanex.scale.wsp.uitls.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * wifi双模SDK service
 */
public class ScaleWspBleService extends BleProfileService implements ScaleWspBleManager.ScaleWspBleManagerCallback, WSPDecoderCallBack {

    private static final String TAG = ScaleWspBleService.class.getSimpleName();
    /**
     * Created together with wspDoubleDecoder in onDeviceConnected and replaced on each new
     * connection; onDestroy clears the decoder but not the send manager.
     */
    private WspSendManager wspSendManager;
    private WspDoubleDecoderImpl wspDoubleDecoder;
    /**
     * Created lazily by initializeManager and reused across later starts of the same service
     * instance.
     */
    private ScaleWspBleManager wspBleManager;
    /**
     * Built on the first start with the scale's address, then reused; later starts only update its
     * address.
     */
    private WspMeasurePresenter mPresenter;
    /**
     * mUser and mScale are replaced by every start intent that carries both extras, and are read
     * by readyData, by decoder creation and by the measurement callbacks.
     */
    private BleUser mUser;
    private BleScale mScale;

    /**
     * Puts the scale and user into the intent as extras. From Android 8.0 on,
     * startForegroundService is used, which obliges the service to call startForeground soon;
     * onStartCommand does that. Returns true when the system returned a component name, and false
     * on null or on any exception, which is logged.
     */
    public static boolean start(Context context, BleScale scale, BleUser user) {
        try {
            Intent service = new Intent(context, ScaleWspBleService.class);
            service.putExtra(DecoderConst.EXTRA_SCALE, scale);
            service.putExtra(DecoderConst.EXTRA_USER, user);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(service) != null;
            } else {
                return context.startService(service) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "启动wsp双模称服务失败");
            return false;
        }
    }

    /**
     * Returns the result of stopService, which is false on any exception; stopping runs onDestroy,
     * which disconnects the scale.
     */
    public static boolean stop(Context context) {
        try {
            return context.stopService(new Intent(context, ScaleWspBleService.class));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 恢复出厂设置。The four commands below return false when no WSP scale is connected; the
     * scale's answer arrives later as a broadcast.
     */
    public static boolean reset(Context context) {
        // Carries no extras besides the type; the scale's answer comes back through
        // getResetResult.
        return sendCmd(context, new Intent(WspCmdConst.ACTION_SEND_WSP_CMD)
                .putExtra(WspCmdConst.EXTRA_WSP_CMD_TYPE, WspCmdConst.CMD_TYPE_RESET));
    }

    /**
     * 按序号删除秤上的用户（自定义删除，不需要用户密钥）
     */
    public static boolean deleteUser(Context context, List<Integer> userIndexList) {
        // A null or empty list is rejected before any broadcast, so nothing is sent.
        if (userIndexList == null || userIndexList.isEmpty()) {
            return false;
        }
        // Each index becomes a VisitUser with only its index set; for example [1, 3] becomes two
        // entries with indexes 1 and 3.
        ArrayList<VisitUser> users = new ArrayList<>();
        for (Integer index : userIndexList) {
            VisitUser visitUser = new VisitUser();
            visitUser.setUserIndex(index);
            users.add(visitUser);
        }
        return sendCmd(context, new Intent(WspCmdConst.ACTION_SEND_WSP_CMD)
                .putExtra(WspCmdConst.EXTRA_WSP_CMD_TYPE, WspCmdConst.CMD_TYPE_USER_DEFINED_LIST_DELETE)
                .putParcelableArrayListExtra(WspCmdConst.EXTRA_TYPE_USER_DEFINED_LIST_DELETE, users));
    }

    /**
     * 更新当前用户的识别体重，kg
     */
    public static boolean identifyWeight(Context context, double weight) {
        // The receiver reads this extra with a default of 0 when it is missing; the outcome
        // arrives through getIdentifyWeightResult.
        return sendCmd(context, new Intent(WspCmdConst.ACTION_SEND_WSP_CMD)
                .putExtra(WspCmdConst.EXTRA_WSP_CMD_TYPE, WspCmdConst.CMD_TYPE_IDENTIFY_WEIGHT)
                .putExtra(WspCmdConst.EXTRA_TYPE_IDENTIFY_WEIGHT, weight));
    }

    /**
     * 开关脂肪测量
     */
    public static boolean setFatMeasurementSwitch(Context context, boolean isOpen, boolean isDeleteHistory) {
        // If either extra were missing, the receiver would default to open = true and
        // deleteHistory = false; the result arrives through getFatMeasurementSwitchResult.
        return sendCmd(context, new Intent(WspCmdConst.ACTION_SEND_WSP_CMD)
                .putExtra(WspCmdConst.EXTRA_WSP_CMD_TYPE, WspCmdConst.CMD_TYPE_FAT_SWITCH)
                .putExtra(WspCmdConst.EXTRA_TYPE_FAT_SWITCH_OPEN, isOpen)
                .putExtra(WspCmdConst.EXTRA_TYPE_FAT_SWITCH_DELETE_HISTORY, isDeleteHistory));
    }

    /**
     * The decoder is registered from onDeviceConnected until onDestroy, so a command goes out only
     * while a scale is connected and the service's command receiver is there.
     */
    private static boolean sendCmd(Context context, Intent intent) {
        // The adapter lives in a shared singleton, so this check reflects whichever connection
        // last set it. Even when it passes, the receiver still checks mConnected and drops the
        // command with a log if the link is down.
        if (DecoderAdapterManager.getInstance().getDoubleWspDecoderAdapter() == null) {
            QNLogUtils.logAndWrite(TAG, "WSP秤未连接，命令未发送");
            return false;
        }
        // Returns true only if some registered receiver matched the action; delivery happens
        // later, not inside this call.
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //region ----------------------------生命周期函数----------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole service life, even before any connection, and unregistered in
        // onDestroy; only broadcasts sent through LocalBroadcastManager in this process reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WspCmdConst.ACTION_SEND_WSP_CMD);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCmdReceiver, filter);
    }

    /**
     * Dispatches on the command type extra, which defaults to 0 when absent; a type that matches
     * no case does nothing.
     */
    private BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case WspCmdConst.ACTION_SEND_WSP_CMD:
                    int type = intent.getIntExtra(WspCmdConst.EXTRA_WSP_CMD_TYPE, 0);
                    // All three checks are needed: mConnected comes from the base class, while the
                    // send manager and decoder exist only after onDeviceConnected.
                    if (mConnected && wspSendManager != null && wspDoubleDecoder != null) {
                        switch (type) {
                            case WspCmdConst.CMD_TYPE_SYNC_TIME:
                                SyncTime syncTime = intent.getParcelableExtra(WspCmdConst.EXTRA_TYPE_SYNC_TIME);
                                if (null != syncTime) {
                                    wspSendManager.syncTime(syncTime.getDate());
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                                }
                                break;
                            case WspCmdConst.CMD_TYPE_USER_REGISTER:
                                // -1 serves as the "absent" value and matches the default, so a
                                // key of -1 can never be registered. The key is also stored on
                                // mUser, so a later readyData run sees it; for example, key 1234
                                // sends registerUser(1234) and sets mUser's key to 1234.
                                int key = intent.getIntExtra(WspCmdConst.EXTRA_TYPE_USER_REGISTER, -1);
                                if (key != -1) {
                                    wspSendManager.registerUser(key);
                                    mUser.setUserKey(key);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                                }
                                break;
                            case WspCmdConst.CMD_TYPE_USER_VISIT:
                                VisitUser queryUser = intent.getParcelableExtra(WspCmdConst.EXTRA_TYPE_USER_VISIT);
                                if (null != queryUser) {
                                    wspSendManager.visitUser(queryUser.getUserIndex(), queryUser.getKey());
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                                }
                                break;
                            // Reads a single VisitUser from the extra named
                            // "extra_type_user_delete" and deletes that user by its index and key.
                            case 808:
                                VisitUser deleteUser = intent.getParcelableExtra("extra_type_user_delete");
                                if (null != deleteUser) {
                                    wspSendManager.deleteUser(deleteUser.getUserIndex(), deleteUser.getKey());
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "删除用户，但是传递对象为空");
                                }
                                break;
                            // Both support reads carry no extras; their answers come back through
                            // the decoder callbacks.
                            case WspCmdConst.CMD_TYPE_WEIGHT_SUPPORT_READ:
                                wspSendManager.readWeightSupport();
                                QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                                break;
                            case WspCmdConst.CMD_TYPE_BODY_SUPPORT_READ:
                                wspSendManager.readBodySupport();
                                QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                                break;
                            // Deletes through deleteUser, passing each entry's index and key; the
                            // defined-delete case below uses deleteUserWithDefined, which is the
                            // command the static deleteUser helper sends.
                            case WspCmdConst.CMD_TYPE_USER_LIST_DELETE:
                                ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra(WspCmdConst.EXTRA_TYPE_USER_LIST_DELETE);
                                if (userArrayList != null && !userArrayList.isEmpty()) {
                                    QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                    wspSendManager.deleteUser(userArrayList);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                                }
                                break;
                            case WspCmdConst.CMD_TYPE_USER_INFO_MODIFY:
                                UserInfo userInfo = intent.getParcelableExtra(WspCmdConst.EXTRA_TYPE_USER_INFO_MODIFY);
                                if (null != userInfo) {
                                    wspSendManager.syncUserInfo(userInfo);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                                }
                                break;
                            case WspCmdConst.CMD_TYPE_WIFI_CONNECT_STATUS:
                                wspSendManager.queryWifiConnectStatus();
                                break;
                            case WspCmdConst.CMD_TYPE_USER_DEFINED_LIST_DELETE:
                                ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra(WspCmdConst.EXTRA_TYPE_USER_DEFINED_LIST_DELETE);
                                if (deleteUserArrayList != null && !deleteUserArrayList.isEmpty()) {
                                    QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                    wspSendManager.deleteUserWithDefined(deleteUserArrayList);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                                }
                                break;
                            case WspCmdConst.CMD_TYPE_RESET:
                                wspSendManager.resetScale();
                                break;
                            case WspCmdConst.CMD_TYPE_IDENTIFY_WEIGHT:
                                // A missing extra sends a weight of 0.
                                wspSendManager.identifyWeight(intent.getDoubleExtra(WspCmdConst.EXTRA_TYPE_IDENTIFY_WEIGHT, 0));
                                break;
                            case WspCmdConst.CMD_TYPE_FAT_SWITCH:
                                wspSendManager.setFatMeasurementSwitch(
                                        intent.getBooleanExtra(WspCmdConst.EXTRA_TYPE_FAT_SWITCH_OPEN, true),
                                        intent.getBooleanExtra(WspCmdConst.EXTRA_TYPE_FAT_SWITCH_DELETE_HISTORY, false));
                                break;
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
                    }
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 8.0以上的手机需要变成前台服务
        try {
            Log.d("ScaleWspBleService","--------------------1");
            // startForeground meets the obligation created by startForegroundService in start;
            // stopForeground(true) then leaves the foreground state and removes the notification
            // at once. Any failure is logged, and startup goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuild build = new NotificationBuild(this);
                Notification notification = build.sendNotification();
                startForeground(NotificationBuild.Notification_ID, notification);
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "启动wsp双模称前台服务失败");
        }

        // A null intent carries no scale or user, so nothing is set up; START_NOT_STICKY asks the
        // system not to recreate the service after it is killed.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        BleUser user = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
        BleScale scale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);
        // A start without both extras acts as a stop request. With no manager created yet the
        // service stops itself; otherwise it only disconnects the current link and keeps running.
        if (user == null || scale == null) {
            if (wspBleManager == null) {
                stopSelf();
            } else {
                wspBleManager.disconnect();
            }
            return Service.START_NOT_STICKY;
        }
        mUser = user;
        mScale = scale;
        // mDeviceAddress is a base-class field and is set before super.onStartCommand, so the base
        // class sees this start's address.
        mDeviceAddress = mScale.getMac();

        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mDeviceAddress, this);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // The base class's return value decides the restart policy for a valid start.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //region ----------------------------ScaleWspBleManagerCallback----------------------------------

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex) {
        // Drops null characteristics, empty payloads and any data that arrives while no decoder
        // exists, that is, before onDeviceConnected or after onDestroy. A hex dump is logged
        // before decoding, and userIndex is passed through unchanged.
        if (characteristic == null) {
            return;
        }

        byte[] datas = characteristic.getValue();
        if (datas == null || datas.length == 0) {
            return;
        }
        if (wspDoubleDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(datas));
        wspDoubleDecoder.decode(characteristic, userIndex);
    }

    @Override
    public void onReadyReadWeightAndBodyData() {
        if (null != mPresenter) {
            mPresenter.onReadyReadWeightAndBodyData();
        }
    }

    @Override
    public void syncUserInfoComplete(boolean success) {
        if (null != mPresenter) {
            // Reports the current user's id and index along with the success flag of the user-info
            // sync.
            mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), success);
        }
    }

    @Override
    protected BleManager initializeManager() {
        if (null == wspBleManager) {
            // Uses the application context rather than this service, and is created only once.
            wspBleManager = new ScaleWspBleManager(getApplicationContext());
        }
        return wspBleManager;
    }

    @Override
    public void onDeviceConnected() {
        // Each connection gets a fresh decoder bound to the current scale and user. Publishing it
        // in DecoderAdapterManager is what lets the static helpers send commands.
        super.onDeviceConnected();
        wspDoubleDecoder = new WspDoubleDecoderImpl(mScale, mUser, this);
        wspSendManager = new WspSendManager(wspBleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(wspDoubleDecoder);
    }

    @Override
    public void onDeviceReady() {
        // Order: clock sync first, then the unit, then the user flow. The unit is written only
        // when a scale config exists; readyData may then log in, register or delete users.
        super.onDeviceReady();
        // 同步时间
        wspSendManager.syncTime(new Date());
        // 设置单位
        final BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != scaleConfig) {
            writeWeightUnit(transUnit(scaleConfig.getScaleUnit()));
        }
        // 注册、登陆用户或删除用户
        readyData();
    }

    // 单位0x08转换为0x03，其余单位不变
    private int transUnit(int unit) {
        // Only 0x08 is remapped: 0x08 gives 0x03, and any other value, such as 0x01, is returned
        // unchanged.
        if (unit == 0x08) {
            return 0x03;
        }
        return unit;
    }

    private void readyData() {
        // A visitor always uses the fixed index 170 and key 9999, then reads body support, and
        // never reaches the register or delete steps.
        if (mUser.isVisitorMode()) {
            // 访问游客用户
            wspSendManager.visitUser(170, 9999);
            wspSendManager.readBodySupport();
            return;
        }
        // 1、 注册、登陆用户逻辑
        if (mUser.getUserIndex() != -1) {
            // 登陆用户
            if (mUser.getUserKey() != -1) {
                // With both index and key known, the user's profile is synced if flagged,
                // otherwise the user is visited. With an index but a key of -1, only body support
                // is read.
                if (mUser.isNeedSyncUserInfo()) {
                    // 修改用户资料
                    wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
                } else {
                    // 访问用户
                    wspSendManager.visitUser(mUser.getUserIndex(), mUser.getUserKey());
                }
            }
            wspSendManager.readBodySupport();
        } else {
            // 注册用户
            if (mUser.getUserKey() != -1) {
                // 2、 删除用户逻辑
                List<VisitUser> userList = WspUserDeleteConfig.getInstance().getDeleteUser();
                if (null != userList && !userList.isEmpty()) {
                    // The pending list is copied, then the original is cleared and the stored
                    // config set to null before sending. The copy is needed because the original
                    // is emptied, and clearing stops the same deletions from being replayed on the
                    // next readyData run.
                    ArrayList<VisitUser> deleteUser = new ArrayList<>();
                    deleteUser.addAll(userList);
                    userList.clear();
                    WspUserDeleteConfig.getInstance().setDeleteUser(null);
                    wspSendManager.deleteUserWithDefined(deleteUser);
                }
                // 注册用户
                wspSendManager.registerUser(mUser.getUserKey());
            }
        }
    }

    //endregion

    //region ----------------------------清理工作----------------------------------*
    @Override
    public void onDestroy() {
        // The decoder and the shared adapter are cleared first, so from here on onReceiveData
        // drops data and sendCmd refuses commands. Notifications are then closed, and disconnect
        // is called only when a link exists.
        wspDoubleDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        wspBleManager.closeAllNotifyOrIndication();
        if (mConnected) {
            wspBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            // The presenter is told STATE_DISCONNECTED directly here because onMeasureStateChange
            // below would return early, since mConnected was just set to false.
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        // With the presenter gone, every later callback guarded by a null check is ignored.
        mPresenter = null;
        // Unregistering balances the registration in onCreate; super.onDestroy runs last, after
        // all local cleanup.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCmdReceiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    //endregion

    //region ----------------------------外部交互协议监听----------------------------------


    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes are ignored while not connected, which is why onDestroy notifies the
        // presenter itself.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }

    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        // 实时体重
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // 测量数据
        if (mPresenter != null) {
            // The presenter receives the scale's isSupportWSPEight flag along with each
            // measurement; stored records get the same flag below.
            mPresenter.onGetData(bean, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) {
        // 存储测量数据
        if (mPresenter != null) {
            mPresenter.onGetStoreData(scaleDataList, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void getUserRegisterResult(UserRegisterResult userRegisterResult) {
        // 注册用户的结果
        if (mPresenter != null) {
            // Answer to registerUser, sent either from readyData or from a CMD_TYPE_USER_REGISTER
            // broadcast.
            mPresenter.onGetUserRegisterResult(userRegisterResult);
        }
    }

    @Override
    public void getUserDeleteResult(UserDeleteResult userDeleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDeleteResult(userDeleteResult);
        }
    }

    @Override
    public void getUserVisitResult(UserVisitResult userVisitResult) {
        // 访问用户的返回结果
        if (mPresenter != null) {
            mPresenter.onGetUserVisitResult(userVisitResult);
        }
    }

    @Override
    public void readBodyData() {
        // The decoder asks the service to send these reads. The send manager needs no null check
        // here because it is created in the same onDeviceConnected call as the decoder that makes
        // this callback.
        wspSendManager.readBody();
    }

    @Override
    public void readWeightData() {
        wspSendManager.readWeight();
    }

    @Override
    public void onWriteWIFIData(byte[] receiveCmd) {
        // Raw bytes handed over by the decoder are forwarded to the scale unchanged.
        wspSendManager.sendWIFIData(receiveCmd);
    }

    @Override
    public void visitUser() {
        // Reruns the whole readyData flow rather than a single visit, so the register and
        // pending-delete branches can run again.
        readyData();
    }

    @Override
    public void writeWeightUnit(int unit) {
        // 设置体重数据单位
        wspSendManager.writeWeightUnit(unit);
    }

    @Override
    public void getWIFIConnectStatus(boolean status) {
        // 查询wifi连接结果
        if (mPresenter != null) {
            // Answer to queryWifiConnectStatus from the CMD_TYPE_WIFI_CONNECT_STATUS command.
            mPresenter.onGetWIFIConnectStatus(status);
        }
    }

    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult) {
        if (mPresenter != null) {
            // Answer to a defined delete, whether it came from the static deleteUser helper or
            // from readyData's pending deletions.
            mPresenter.onGetUserDefinedDeleteResult(userDeleteResult);
        }
    }

    @Override
    public void getResetResult(boolean result) {
        if (mPresenter != null) {
            // Answer to the reset helper's command.
            mPresenter.onGetResetResult(result);
        }
    }

    @Override
    public void getIdentifyWeightResult(boolean result) {
        if (mPresenter != null) {
            // Answer to the identifyWeight helper's command.
            mPresenter.onUpdateIdentifyWeightResult(result);
        }
    }

    @Override
    public void getFatMeasurementSwitchResult(boolean result) {
        if (mPresenter != null) {
            // Answer to the setFatMeasurementSwitch helper's command.
            mPresenter.onSetFatMeasurementResult(result);
        }
    }

    //endregion
}
