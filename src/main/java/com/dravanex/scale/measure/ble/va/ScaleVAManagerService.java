/*
 * Drives one user-management (VA) scale connection at a time. startConnect opens a VABleManager
 * link, and onDeviceConnected creates a VADecoderImpl for the scale and user. Notifications go to
 * the decoder, and the frames it builds return through onWriteVAData to be written. On ready,
 * startUser chooses sync, visit, or delete-then-register for the current user. Public commands
 * return false unless the connected flag and the decoder are both set. Decoder replies become
 * local broadcasts or presenter calls, and a firmware upgrade is a reply-driven loop that sends
 * one block per accepted reply. onLinkClosed resets all per-connection state and fails any upgrade
 * still running.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.VACmdConst;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.ota.jieli.JieLiOtaStep;
import com.dravanex.scale.ota.jieli.OtaEventUtil;
import com.dravanex.scale.ota.jieli.OtaListener;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用户管理秤(VA)的连接与命令，单例，在调用者的进程内运行。
 * 连上后按用户注册、访问或同步，之后接受切换用户、删除用户、识别体重、测脂/抱婴开关和固件升级。
 * 结果通过本地广播发出(带设备 MAC)，由 ScaleEventReceiver 和 DataEventReceiver 交给 App。
 */
public class ScaleVAManagerService implements VADecoderCallback, VABleManager.VABleManagerCallbacks {

    private static final String TAG = "ScaleVAManagerService";

    /**
     * Added to every broadcast by sendBroadcast, so receivers can tell which scale sent it.
     */
    private static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";

    /**
     * 连接状态，见 BleEventReceiver
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_DISCONNECTING = 3;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ScaleVAManagerService instance;

    /**
     * Replaced on each startConnect by that caller's application context.
     */
    private Context mContext;
    /**
     * Main-thread handler; WeightIdentifyRunnable is posted here, so it runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BleScale mScale;
    private BleUser mUser;
    private MeasurePresenter mPresenter;
    private VABleManager mBleManager;
    /**
     * Set in onDeviceConnected and cleared only by onLinkClosed; together with vaDecoder it makes
     * up isReady.
     */
    private boolean mConnected;

    /**
     * WeightIdentifyRunnable 用它把八电极测得的体重设为识别体重
     */
    VADecoderImpl vaDecoder;

    /**
     * 删除完成后要注册的用户
     */
    private boolean registerAfterDelete;

    /**
     * Image of the running upgrade. It is null when no upgrade is running, or once one has ended
     * or failed, and onOtaReply ignores replies while it is null.
     */
    private byte[] otaData;
    /**
     * Block count, which is the image length divided by OTA_BLOCK_SIZE and rounded up.
     */
    private int otaBlockCount;

    public static ScaleVAManagerService getInstance(Context context) {
        if (instance == null) {
            synchronized (ScaleVAManagerService.class) {
                if (instance == null) {
                    instance = new ScaleVAManagerService(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private ScaleVAManagerService(Context context) {
        mContext = context;
    }

    //region ----------------------------QNBleApi 调用----------------------------------*

    public void startConnect(Context context, BleScale scale, BleUser user) {
        // Stopping first also reports disconnected for the old link if it had connected.
        if (mBleManager != null) {
            stopConnect();
        }
        mContext = context.getApplicationContext();
        mScale = scale;
        mUser = user;
        // A new presenter for each connection, keyed by this scale's MAC.
        mPresenter = new MeasurePresenter(scale.getMac(), mContext);
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        mBleManager = new VABleManager(mContext);
        mBleManager.setGattCallbacks(this);
        QNLogUtils.logAndWrite(TAG, "开始连接用户管理秤 " + scale.getMac());
        // The link opens asynchronously; the decoder exists only after onDeviceConnected.
        mBleManager.connect(adapter.getRemoteDevice(scale.getMac()));
    }

    public void stopConnect() {
        if (mBleManager == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "断开用户管理秤");
        // Clearing the field before disconnect and close means any onWriteVAData during teardown
        // finds no manager and drops the frame.
        VABleManager bleManager = mBleManager;
        mBleManager = null;
        bleManager.disconnect();
        bleManager.close();
        // Resets state here as well. If onDeviceDisconnected also fires, onLinkClosed runs again
        // but reports nothing, because wasConnected is false by then.
        onLinkClosed();
    }

    public boolean switchUser(BleUser user) {
        if (!isReady()) {
            return false;
        }
        // The user is replaced both here and in the decoder before startUser, which decides from
        // the new user's fields.
        mUser = user;
        vaDecoder.setUser(user);
        startUser();
        return true;
    }

    public boolean deleteUser(List<Integer> userIndexList) {
        // A null or empty list is rejected without sending anything.
        if (!isReady() || userIndexList == null || userIndexList.isEmpty()) {
            return false;
        }
        vaDecoder.deleteUsers(userIndexList);
        return true;
    }

    public boolean identifyWeight(double weight) {
        if (!isReady()) {
            return false;
        }
        vaDecoder.identifyWeight(weight);
        return true;
    }

    /**
     * @param isOpen        开启测脂
     * @param effectDurable 设置长期有效
     */
    public boolean setFatMeasurementSwitch(boolean isOpen, boolean effectDurable) {
        if (!isReady()) {
            return false;
        }
        // userConfig returns the user's own config object, so the changed flags stay on mUser for
        // later calls.
        VaCustomConfig config = userConfig();
        config.setCloseMeasureFat(!isOpen);
        config.setEffectDurable(effectDurable);
        vaDecoder.setConfig(config);
        return true;
    }

    public boolean setBabyCarryingModelSwitch(boolean isOpen) {
        // Also refused when the scale reports no baby-measure support.
        if (!isReady() || !mScale.isVaSupportBabyMeasure()) {
            return false;
        }
        VaCustomConfig config = userConfig();
        config.setBabyMeasure(isOpen);
        vaDecoder.setConfig(config);
        return true;
    }

    /**
     * 按块把固件发给秤。秤接受后回调 onOtaStart，每块 onOtaProgress(FIRST)，传完 onOtaUpgrading，
     * 秤校验通过 onOtaProgress(100, SECOND) 和 onOtaEnd，任何一步失败 onOtaFail。
     */
    public boolean applyOta(byte[] data, OtaListener listener) {
        // isInOta is checked and set here, so a second call while it is true returns false.
        if (!isReady() || data == null || data.length == 0 || OtaEventUtil.isInOta) {
            return false;
        }
        OtaEventUtil.setListener(listener);
        OtaEventUtil.isInOta = true;
        otaData = data;
        // Ceiling division: with a block size of 256, a 1000-byte image gives (1000 + 255) / 256 =
        // 4 blocks, and the last block holds 232 bytes.
        otaBlockCount = (data.length + VACmdConst.OTA_BLOCK_SIZE - 1) / VACmdConst.OTA_BLOCK_SIZE;
        // Only announces the size and block count. Blocks go out from onOtaReply once the scale
        // accepts the start.
        vaDecoder.otaStart(data.length, otaBlockCount);
        return true;
    }

    //endregion

    private boolean isReady() {
        return mConnected && vaDecoder != null;
    }

    private VaCustomConfig userConfig() {
        // Creates and attaches an empty config on first use, so callers never get null.
        VaCustomConfig config = mUser.getVaCustomConfig();
        if (config == null) {
            config = new VaCustomConfig();
            mUser.setVaCustomConfig(config);
        }
        return config;
    }

    /**
     * 访客同步用户信息；已有序号的用户访问；否则先删除待删用户，再注册
     */
    private void startUser() {
        // Visitor mode is checked first, so a visitor is synced even if it has an index.
        if (mUser.isVisitorMode()) {
            vaDecoder.syncUser();
        } else if (mUser.getUserIndex() >= 1 && mUser.getUserIndex() <= VACmdConst.MAX_USER_COUNT) {
            vaDecoder.visit();
        } else {
            List<VisitUser> deleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
            if (deleteUsers != null && !deleteUsers.isEmpty()) {
                // The pending deletions go out once, ahead of the registration, as on WSP scales.
                List<Integer> indexes = new ArrayList<>();
                for (VisitUser visitUser : deleteUsers) {
                    indexes.add(visitUser.getUserIndex());
                }
                // Cleared before sending, so the same deletions are not repeated on a later
                // registration, even if this delete fails.
                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                // Consumed by onDeleteResult, which registers whatever the delete outcome.
                registerAfterDelete = true;
                vaDecoder.deleteUsers(indexes);
            } else {
                vaDecoder.register();
            }
        }
    }

    private void onLinkClosed() {
        // Either flag counts as a live link. A second call finds both cleared and reports nothing,
        // so disconnected goes out once per link.
        boolean wasConnected = mConnected || vaDecoder != null;
        mConnected = false;
        vaDecoder = null;
        registerAfterDelete = false;
        otaData = null;
        // An upgrade still in progress is reported as failed with the disconnect code.
        if (OtaEventUtil.isInOta) {
            OtaEventUtil.onOtaFail(mScale, VACmdConst.OTA_ERROR_DISCONNECT);
        }
        if (wasConnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
    }

    private void sendBroadcast(Intent intent) {
        // Needs mScale, so broadcasts assume startConnect has run.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mScale.getMac());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendResult(String action, String extra, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, result);
        sendBroadcast(intent);
    }

    //region ----------------------------BLE 回调----------------------------------*

    @Override
    public void onDeviceConnected() {
        QNLogUtils.logAndWrite(TAG, "用户管理秤已连接");
        mConnected = true;
        // Each connection gets a fresh decoder, built with the user as it is at this moment.
        vaDecoder = new VADecoderImpl(mScale, mUser, this);
        mPresenter.onMeasureStateChange(STATE_CONNECTED);
    }

    @Override
    public void onDeviceReady() {
        // Ready is ignored unless onDeviceConnected has already run.
        if (isReady()) {
            startUser();
        }
    }

    @Override
    public void onDeviceDisconnected() {
        QNLogUtils.logAndWrite(TAG, "用户管理秤连接断开");
        onLinkClosed();
    }

    @Override
    public void onDeviceConnecting() {
        QNLogUtils.logAndWrite(TAG, "正在连接用户管理秤");
        mPresenter.onMeasureStateChange(STATE_CONNECTING);
    }

    @Override
    public void onDeviceDisconnecting() {
        QNLogUtils.logAndWrite(TAG, "正在断开用户管理秤");
        mPresenter.onMeasureStateChange(STATE_DISCONNECTING);
    }

    @Override
    public void onLinklossOccur() {
        // Only logs; the state is reset when onDeviceDisconnected or stopConnect arrives.
        QNLogUtils.logAndWrite(TAG, "用户管理秤连接丢失");
    }

    @Override
    public void onServicesDiscovered() {
        QNLogUtils.logAndWrite(TAG, "用户管理秤服务已发现");
    }

    @Override
    public void onConnectOutTime() {
        QNLogUtils.logAndWrite(TAG, "连接用户管理秤超时");
        // Only broadcasts; the link is not closed here.
        sendBroadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME"));
    }

    @Override
    public void onError(String message, int errorCode) {
        QNLogUtils.logAndWrite(TAG, "用户管理秤出错 " + message + " " + errorCode);
        mPresenter.sendError(message, errorCode);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        QNLogUtils.logAndWrite(TAG, "收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        if (vaDecoder != null) {
            vaDecoder.decode(characteristic.getUuid(), characteristic.getValue());
        }
    }

    //endregion

    //region ----------------------------解码器回调----------------------------------*

    @Override
    public void onWriteVAData(byte[] frame) {
        QNLogUtils.logAndWrite(TAG, "写入 " + QNLogUtils.byte2hex(frame));
        // Frames are dropped once stopConnect has cleared the manager.
        if (mBleManager != null) {
            mBleManager.writeData(frame);
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        mPresenter.onMeasureStateChange(state);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLeft) {
        mPresenter.onGetRealTimeWeight(weight, weightLeft);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        mPresenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        mPresenter.onGetStoreData(list);
    }

    @Override
    public void onGetVATNData(ScaleMeasuredBean bean) {
        // The presenter gets the full result first. The eight-electrode step runs only when
        // getResistanceRH20 is above zero.
        mPresenter.onGetData(bean);
        BleScaleData data = bean.getData();
        if (data.getResistanceRH20() > 0) {
            EightResistanceData resistanceData = new EightResistanceData();
            resistanceData.setWeight(data.getWeight());
            resistanceData.setResistanceRH20(data.getResistanceRH20());
            resistanceData.setResistanceLH20(data.getResistanceLH20());
            resistanceData.setResistanceT20(data.getResistanceT20());
            resistanceData.setResistanceRF20(data.getResistanceRF20());
            resistanceData.setResistanceLF20(data.getResistanceLF20());
            resistanceData.setResistanceRH100(data.getResistanceRH100());
            resistanceData.setResistanceLH100(data.getResistanceLH100());
            resistanceData.setResistanceT100(data.getResistanceT100());
            resistanceData.setResistanceRF100(data.getResistanceRF100());
            resistanceData.setResistanceLF100(data.getResistanceLF100());
            // Milliseconds are turned into whole seconds, so 5,999 ms becomes 5.
            resistanceData.setTimestamp(data.getMeasureTime().getTime() / 1000);
            // Handed to the main thread together with this service, whose vaDecoder the runnable
            // uses.
            mHandler.post(new WeightIdentifyRunnable(this, resistanceData));
        }
    }

    @Override
    public void onRegisterResult(boolean success, int userIndex) {
        if (success) {
            // The index is stored only on success, so the next startUser visits instead of
            // registering again.
            mUser.setUserIndex(userIndex);
        }
        UserRegisterResult result = new UserRegisterResult(success, userIndex);
        Intent intent = new Intent(DecoderConst.BROADCAST_VA_USER_REGISTER_DATA);
        intent.putExtra(DecoderConst.EXTRA_USER_REGISTER_DATA, result);
        sendBroadcast(intent);
    }

    @Override
    public void onVisitResult(int visitResult, int userIndex) {
        UserVisitResult result = new UserVisitResult(visitResult);
        Intent intent = new Intent(DecoderConst.BROADCAST_VA_USER_VISIT_DATA);
        intent.putExtra(DecoderConst.EXTRA_USER_VISIT_DATA, result);
        sendBroadcast(intent);
        // Sync follows only a successful visit by a flagged user. onSyncUserResult clears the flag
        // only on success, so a failed sync is tried again on the next visit.
        if (visitResult == VACmdConst.RESULT_SUCCESS && mUser.isNeedSyncUserInfo() && vaDecoder != null) {
            vaDecoder.syncUser();
        }
    }

    @Override
    public void onSyncUserResult(boolean success) {
        if (success) {
            mUser.setNeedSyncUserInfo(false);
        }
        sendResult(DecoderConst.BROADCAST_ON_SYNC_USER_INFO_COMPLETE, DecoderConst.EXTRA_ON_SYNC_USER_RESULT, success);
    }

    @Override
    public void onDeleteResult(boolean success) {
        UserDefinedDeleteResult result = new UserDefinedDeleteResult(success);
        Intent intent = new Intent(DecoderConst.BROADCAST_VA_USER_DELETE_DATA);
        intent.putExtra(DecoderConst.EXTRA_USER_DEFINED_DELETE_DATA, result);
        sendBroadcast(intent);
        // The flag is cleared before registering, so a later deleteUser call does not trigger
        // another registration.
        if (registerAfterDelete && vaDecoder != null) {
            registerAfterDelete = false;
            vaDecoder.register();
        }
    }

    @Override
    public void onIdentifyWeightResult(boolean success) {
        sendResult(DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT, DecoderConst.EXTRA_UPDATE_IDENTIFY_WEIGHT, success);
    }

    @Override
    public void onSetConfigResult(boolean success) {
        sendResult(DecoderConst.BROADCAST_SET_USER_SCALE_CONFIG_RESULT, DecoderConst.EXTRA_SET_USER_SCALE_CONFIG_RESULT, success);
    }

    @Override
    public void onOtaReply(int cmd, boolean success, int blockIndex) {
        // Replies are ignored outside an upgrade, after a failure or end has cleared otaData, and
        // after the link has closed.
        if (!OtaEventUtil.isInOta || otaData == null || vaDecoder == null) {
            return;
        }
        switch (cmd) {
            case VACmdConst.REPLY_OTA_START:
                if (!success) {
                    otaFail(VACmdConst.OTA_ERROR_START);
                    return;
                }
                OtaEventUtil.onOtaStart(mScale);
                sendBroadcast(new Intent("com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA"));
                // Starts with block 0. Each accepted block reply sends the next one, so only one
                // block is ever in flight.
                sendOtaBlock(0);
                break;
            case VACmdConst.REPLY_OTA_BLOCK:
                if (!success) {
                    otaFail(VACmdConst.OTA_ERROR_BLOCK);
                    return;
                }
                // For example, with 4 blocks, accepting block index 1 gives (1 + 1) * 100 / 4 = 50
                // percent.
                OtaEventUtil.onOtaProgress(mScale, (blockIndex + 1) * 100 / otaBlockCount, JieLiOtaStep.FIRST);
                if (blockIndex + 1 < otaBlockCount) {
                    sendOtaBlock(blockIndex + 1);
                } else {
                    OtaEventUtil.onOtaUpgrading(mScale);
                    // The checksum is the sum of all bytes read as unsigned, kept to its low 16
                    // bits; for example, bytes 0xFF and 0x02 give 257, which is 0x0101.
                    int sum = 0;
                    for (byte b : otaData) {
                        sum += b & 0xff;
                    }
                    vaDecoder.otaEnd(sum & 0xffff);
                }
                break;
            case VACmdConst.REPLY_OTA_END:
                if (!success) {
                    otaFail(VACmdConst.OTA_ERROR_CHECK);
                    return;
                }
                // Releasing the image makes any late replies fall into the early return.
                otaData = null;
                OtaEventUtil.onOtaProgress(mScale, 100, JieLiOtaStep.SECOND);
                OtaEventUtil.onOtaEnd(mScale);
                break;
        }
    }

    private void sendOtaBlock(int blockIndex) {
        int from = blockIndex * VACmdConst.OTA_BLOCK_SIZE;
        // Clamped to the image length, so the last block may be shorter.
        int to = Math.min(from + VACmdConst.OTA_BLOCK_SIZE, otaData.length);
        vaDecoder.otaBlock(blockIndex, Arrays.copyOfRange(otaData, from, to));
    }

    private void otaFail(int errorCode) {
        // Clearing the image makes later replies for this upgrade fall into the early return.
        otaData = null;
        OtaEventUtil.onOtaFail(mScale, errorCode);
    }

    //endregion
}
