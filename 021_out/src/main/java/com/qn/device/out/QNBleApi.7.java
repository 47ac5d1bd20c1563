package com.qn.device.out;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.utils.BleUtils;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import java.util.Date;

import util.AlgorithmCalculator;
import util.BleLogger;
import util.DateUtils;
import util.LogWriter;
import util.UnitConverter;

public class QNBleApi implements QNUnit {
    static boolean isInitialized;//判断是否初始化
    /**
     * Every failing check stores its status here before reporting it, so this keeps the last error
     * across all instances; successful calls don't reset it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;//错误提示

    private final Context context;
    private final LogWriter logger;
    private QNUser currentUser;
    private BleReceivers.ConnectionChangeReceiver connectionChangeHandler;
    private BleReceivers.BleStateReceiver bleStateReceiver;
    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private KitchenDataReceiver kitchenReceiver;
    private OtaEventReceiver otaEventReceiver;
    private QNBleDevice device;

    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // A missing callback is only logged, since every other failure is reported through it.
        if (callback == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--callback==null");
            return;
        }
        if (!isInitialized) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--未初始化就调用了此方法");
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return;
        }
        // The initialization check runs first, so a null device before init is reported as
        // ERROR_NOT_INIT_SDK.
        if (device == null) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /***
     * 通过mac断开连接的蓝牙设备
     * @param mac 设备mac
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--callback==null");
            return;
        }
        if (!isInitialized) {
            callback.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // Both null and "" are rejected here.
        if (TextUtils.isEmpty(mac)) {
            callback.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);

    }

    /***
     * 设置蓝牙设备连接状态的监听
     * @param listener 设备连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!isInitialized) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setBleConnectionChangeListener--listener==null");
            return;
        }
        BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setBleConnectionChangeListener--设置连接状态监听");
        // When no handler exists, the listener is not stored and the call has no effect beyond the
        // log line.
        if (connectionChangeHandler != null) {
            connectionChangeHandler.setListener(listener);
            connectionChangeHandler.setDevice(device);
        }
    }

    /***
     * 设置蓝牙开关的监听
     * @param listener 设备蓝牙状态
     */
    public void setBleStateListener(QNBleStateListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setBleStateListener--手机设备不支持蓝牙BLE");
            // The listener itself is told the phone has no BLE, instead of getting a callback
            // error.
            if (listener != null) listener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }

        if (!BleUtils.hasBlePermission(context)) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) listener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }

        // Clearing only happens when BLE is supported and permitted; the two checks above return
        // earlier and leave any registered receiver as it is.
        if (listener == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setBleStateListener--listener==null");
            if (bleStateReceiver != null) {
                // This receiver is registered with the Context, not LocalBroadcastManager, so it
                // must be unregistered through the Context as well.
                context.unregisterReceiver(bleStateReceiver);
                bleStateReceiver = null;
            }
            return;
        }

        bleStateReceiver.setListener(listener);
    }


    /***
     * 设置蓝牙数据的监听
     * @param listener 设备数据监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Unlike setBleConnectionChangeListener, this does not require the SDK to be initialized.
        if (!BleUtils.isSupportBLE(context)) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Both old receivers are always dropped first, so passing null clears data and scale
        // events together, and a new listener never leaves a stale receiver registered.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (listener == null) {
            BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setDataListener--listener==null");
            return;
        }
        BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setDataListener--设置蓝牙数据监听");
        // The receivers get the device and currentUser held at this moment; setting those fields
        // later doesn't reach them until this method is called again.
        dataReceiver = new DataEventReceiver(context, device, currentUser, listener);
        registerMeasureReceivers();
        BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setDataListener--设置秤事件监听");
        scaleEventReceiver = new ScaleEventReceiver(device, currentUser, listener);
        registerDeviceReceivers();
    }

    /***
     * 设置厨房秤数据的监听
     * @param listener 返回测量的数据
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setKitchenDataListener--设置蓝牙数据监听");
        kitchenReceiver = new KitchenDataReceiver(listener);

        // This receiver is registered with LocalBroadcastManager, so it only sees broadcasts sent
        // inside this process; connection state and errors come on the same receiver as food-scale
        // data.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenReceiver, filter);
    }

    /***
     * 设置OTA监听
     * @param listener ota进度升级
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setQNBleOTAListener--listener==null");
            if (otaEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver = null;
            }
            return;
        }
        BleLogger.info("QNBleApi-qnsdkX-2.26.2", "setQNBleOTAListener--设置蓝牙数据监听");
        otaEventReceiver = new OtaEventReceiver(listener);
        // Start, upgrading, completed, failed and progress events plus the shared error broadcast
        // all reach the one OTA receiver.
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, filter);
    }

    /**
     * 获取sdk的配置属性
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // Never returns null; when the manager has none, a fresh default QNConfig is returned and
        // is not stored back here.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }


    /***
     * 获取对应单位的体重字符串
     * @param weight  转化的体重
     * @param requiredUnit 转化的目标单位
     * @return 带单位的字符串
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int requiredUnit) {
        // The int code is mapped to a WeightUnit before formatting, and the result includes the
        // unit text.
        return UnitConverter.formatWeight(weight, UnitTypes.WeightUnit.fromCode(requiredUnit));
    }

    /***
     * 获取对应单位的体重
     * @param weight 转化的体重
     * @param requiredUnit 转化的目标单位
     * @return 转化后的体重数值
     */
    public double convertWeight(double weight, int requiredUnit) {
        // Same mapping as above, but the result is the bare number without unit text.
        return UnitConverter.convertWeight(weight, UnitTypes.WeightUnit.fromCode(requiredUnit));
    }

    /***
     * 构建用户信息
     *
     * @param userId     用户ID
     * @param height     身高
     * @param gender     性别
     * @param birthday   出生年月日
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback returnCall) {
        // The shorter overloads fill in athleteType 0, SHAPE_NONE, GOAL_NONE, clothesWeight 0.0,
        // index 0, secret 0 and no indicator config, then go through the same checks.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param returnCall   异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback returnCall) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     *
     * @param userId     用户ID
     * @param height     身高
     * @param gender     性别
     * @param birthday   出生年月日
     * @param userShape  用户体型
     * @param userGoal   用户目标
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback returnCall) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     *
     * @param userId       用户ID
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback returnCall) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0.0, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     * @param userId       用户ID
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param clothesWeight     衣服的重量
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback returnCall) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, returnCall);
    }

    /***
     * 构建用户信息
     * @param userId       用户ID
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param clothesWeight     衣服的重量
     * @param index        用户编号
     * @param secret       用户密钥
     * @param returnCall   异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback returnCall) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, returnCall);
    }

    /***
     * 构建用户信息
     * @param userId       用户ID
     * @param userShape    用户体型
     * @param userGoal     用户目标
     * @param height       身高
     * @param gender       性别
     * @param birthday     出生年月日
     * @param athleteType  用户模式
     * @param clothesWeight     衣服的重量
     * @param index     用户编号
     * @param secret       用户密钥
     * @param indicators   测试项配置
     * @param returnCall 异常的回调方法
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicators, @NonNull QNResultCallback returnCall) {
        // Without a callback there is nowhere to report a failure, so this check must stay first
        // and returns null silently.
        if (returnCall == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--callback==null");
            return null;
        }
        if (!isInitialized) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--还未初始化SDK就调用了此方法");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--userShape==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--userGoal==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female"; the match is case-sensitive, so "Male" or ""
        // is rejected with ERROR_USER_GENDER.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--设置gender异常;gender:" + gender);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_GENDER).getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--userId==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_ID_EMPTY).getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--birthDay==null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative age means the birthday lies in the future.
        if (DateUtils.getAge(birthday) < 0) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_BIRTHDAY).getCode(), lastStatus.getMsg());
            return null;
        }
        // Only 0 and 1 are accepted; the shorter overloads pass 0.
        if (athleteType != 0 && athleteType != 1) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--模式设置参数异常");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE).getCode(), lastStatus.getMsg());
            return null;
        }
        // -1 means this shape and goal pair has no matching algorithm; every other combination is
        // passed on to the user.
        int algId = AlgorithmCalculator.matchAlgorithm(userShape, userGoal);//算法匹配
        if (algId == -1) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            returnCall.onResult((lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE).getCode(), lastStatus.getMsg());
            return null;
        }
        // Zero is allowed for clothesWeight, index and secret, which is what the shorter overloads
        // pass.
        if (clothesWeight < 0) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--clothesWeight小于0:" + clothesWeight);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--index:" + index);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildUser--secret:" + secret);
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        // Height is not range-checked, and an empty userId passes because only null is rejected
        // above.
        QNUser user = new QNUser().setup(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, indicators);
        CheckStatus status = CheckStatus.OK;
        // Success is reported before the user is returned, and lastStatus is left as it was, so it
        // still holds the most recent failure.
        returnCall.onResult(status.getCode(), status.getMsg());
        return user;
    }


    /***
     * @param scanResult  -- 蓝牙扫描的设备硬件对象
     * @param rssi        -- 蓝牙扫描返回的rssi
     * @param scanRecord      -- 蓝牙扫描的广播包
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice scanResult, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback returnCall) {
        // Same order as buildUser: a missing callback is only logged, then initialization is
        // checked, then the arguments.
        if (returnCall == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildDevice--callback==null");
            return null;
        }
        if (!isInitialized) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildDevice--还未初始化就调用了此方法");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_NOT_INIT_SDK).getCode(), lastStatus.getMsg());
            return null;
        }
        if (scanResult == null || scanRecord == null) {
            BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildDevice--参数为null");
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }

        // A null result means the advertisement could not be parsed into a device; the local here
        // shadows the field, which is left unchanged.
        QNBleDevice device = new QNBleDevice().fromScan(scanResult, rssi, scanRecord);
        if (device == null) {
            // Only the log line is skipped under this app id; the caller still receives
            // ERROR_ILLEGAL_ARGUMENT.
            if (!BleScanManager.isRenphoAppId()) {
                BleLogger.error("QNBleApi-qnsdkX-2.26.2", "buildDevice--广播数据异常");
            }
            returnCall.onResult((lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT).getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }


    /**
     * 供flutter使用，外部请使用 buildDevice(device, rssi, scanRecord, callback)
     *
     * @param mac                   设备mac
     * @param flutterBroadcastBytes flutter传入的广播数据
     * @return QNBleDevice.
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String flutterBroadcastBytes) {
        // Unlike buildDevice, there is no initialization check, no null check and no callback, so
        // failures show up only as the return value.
        return new QNBleDevice().fromFlutter(mac, flutterBroadcastBytes);
    }

}
