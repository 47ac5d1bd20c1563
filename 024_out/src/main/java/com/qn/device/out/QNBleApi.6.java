/*
 * Public entry point of a Bluetooth LE scale SDK. It validates calls, wires app listeners to
 * broadcast receivers and builds user and device models. Most operations first check the static
 * initialized flag and the result callback. A failure is stored in the static lastStatus and
 * reported through QNResultCallback. Listener setters register receivers either with the Context,
 * for Bluetooth adapter state, or with LocalBroadcastManager, for data, kitchen and OTA events.
 * The data receivers are given the current device and user field values when they are created.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.utils.BleUtils;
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

import nit.AlgorithmMatcher;
import nit.ApiBridge;
import nit.BleLog;
import nit.DateUtils;
import nit.UnitMath;
import od.ConfigHolder;
import od.UnitConverter;

public class QNBleApi implements QNUnit {
    /**
     * Static, so it is shared by every instance; operations that check it refuse to run while it
     * is false.
     */
    static boolean initialized;
    private final Context context;
    /**
     * Connection-state receiver; setBleConnectionChangeListener only forwards to it when it is
     * already non-null.
     */
    private BleReceivers.DeviceEventListener bleEventReceiver;
    private QNBleDevice device;
    private QNUser user;
    /**
     * Registered with the Context itself rather than LocalBroadcastManager, because the adapter
     * state-change broadcast it listens for is a system broadcast.
     */
    private BleReceivers.BleStateReceiver stateReceiver;
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    private KitchenDataReceiver kitchenEventReceiver;
    private OtaEventListener otaEventReceiver;
    private final ApiBridge bridge;
    /**
     * Static and shared across instances. Each failure branch that reports a status overwrites it,
     * and the success path of buildUser leaves it as it was.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Checks run in this order: callback, initialization, device. A null callback returns silently
     * with no status recorded, because there is nowhere to report to. Only the device's MAC is
     * used, and it is not checked for emptiness here, unlike the String overload.
     */
    public void disconnectDevice(@NonNull QNBleDevice qnBleDevice, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--callback==null");
            return;
        }
        if (!initialized) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnBleDevice == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(qnBleDevice.getMac(), resultCallback);
    }


    /**
     * Same flow as the device overload, but TextUtils.isEmpty rejects both null and "" as
     * ERROR_ILLEGAL_ARGUMENT before disconnectByMac is reached.
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback resultCallback) {
        if (resultCallback == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--callback==null");
            return;
        }
        if (!initialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            resultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, resultCallback);
    }

    /**
     * Nothing is reported to the caller on any rejection; every early exit only logs. When the
     * receiver exists, it gets the listener and then the current device field.
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener bleConnectionChangeListener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!initialized) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (bleConnectionChangeListener == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setBleConnectionChangeListener--listener==null");
            return;
        }
        BleLog.info("QNBleApi-qnsdkX-2.24.0", "setBleConnectionChangeListener--设置连接状态监听");
        if (bleEventReceiver != null) {
            bleEventReceiver.onListener(bleConnectionChangeListener);
            bleEventReceiver.onDevice(device);
        }
    }

    /**
     * The support and permission checks run before the null branch. As a result, when BLE is
     * unsupported or permission is missing, a null argument returns early and leaves an existing
     * state receiver registered. A non-null listener instead gets an immediate Unsupported or
     * Unauthiorized state.
     */
    public void setBleStateListener(QNBleStateListener qnBleStateListener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        if (!BleUtils.hasBlePermission(context)) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setBleStateListener--手机未打开蓝牙权限");
            if (qnBleStateListener != null) {
                qnBleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // Passing null detaches the system state receiver from the Context and clears the field.
        // A later listener registers a new receiver.
        if (qnBleStateListener == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setBleStateListener--listener==null");
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
            return;
        }
        // Only one receiver is registered per instance; later calls just swap the listener on the
        // existing receiver, which avoids registering the same adapter broadcast twice.
        if (stateReceiver == null) {
            stateReceiver = new BleReceivers.BleStateReceiver();
            IntentFilter stateFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(stateReceiver, stateFilter);
        }
        stateReceiver.onListener(qnBleStateListener);
    }

    /**
     * Unlike most calls here, this needs no initialization. Both old receivers are unregistered
     * first, so a null listener simply clears them, and a non-null one never leaves duplicates
     * behind.
     */
    public void setDataListener(QNScaleDataListener dataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }

        if (scaleEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleEventReceiver);
            scaleEventReceiver = null;
        }
        if (dataListener == null) {
            BleLog.info("QNBleApi-qnsdkX-2.24.0", "setDataListener--listener==null");
            return;
        }
        BleLog.info("QNBleApi-qnsdkX-2.24.0", "setDataListener--设置蓝牙数据监听");
        // The receiver is built with the device and user values held right now. Assigning a
        // different object to those fields later does not reach this receiver unless the listener
        // is set again. registerScaleReceiver runs only after the field is assigned.
        dataEventReceiver = new DataEventReceiver(context, device, user, dataListener);
        registerScaleReceiver();

        BleLog.info("QNBleApi-qnsdkX-2.24.0", "setDataListener--设置秤事件监听");
        // Second receiver for the same listener, registered separately by registerUserReceiver, so
        // one QNScaleDataListener gets both measurement data and scale events.
        scaleEventReceiver = new ScaleEventReceiver(device, user, dataListener);
        registerUserReceiver();
    }

    /**
     * A null listener unregisters and clears the receiver. A non-null one unregisters any old
     * receiver before replacing it, so at most one kitchen receiver is registered by this
     * instance.
     */
    public void setKitchenDataListener(QNBleKitchenDataListener dataListener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (dataListener == null) {
            BleLog.info("QNBleApi-qnsdkX-2.24.0", "setKitchenDataListener--listener==null");
            if (kitchenEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
                kitchenEventReceiver = null;
            }
            return;
        }
        BleLog.info("QNBleApi-qnsdkX-2.24.0", "setKitchenDataListener--设置蓝牙数据监听");
        if (kitchenEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
        }
        kitchenEventReceiver = new KitchenDataReceiver(dataListener);

        // Food-scale data, connection state and error actions all go to the same receiver. The
        // error action is also in the OTA filter, so both receivers get it when both are
        // registered.
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenEventReceiver, filter);
    }

    /**
     * Same replace-or-clear pattern as the kitchen listener. No initialization check is done.
     */
    public void setQNBleOTAListener(QNBleOTAListener qnBleOTAListener) {
        if (!BleUtils.isSupportBLE(context)) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (qnBleOTAListener == null) {
            BleLog.info("QNBleApi-qnsdkX-2.24.0", "setQNBleOTAListener--listener==null");
            if (otaEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver = null;
            }
            return;
        }
        BleLog.info("QNBleApi-qnsdkX-2.24.0", "setQNBleOTAListener--设置蓝牙数据监听");
        if (otaEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
        }
        otaEventReceiver = new OtaEventListener(qnBleOTAListener);

        // Start, upgrading, completed, failed and progress OTA actions plus the shared error
        // action, six in all, are delivered locally to one receiver.
        IntentFilter otaIntentFilter = new IntentFilter("action_ota_start");
        otaIntentFilter.addAction("action_ota_upgrading");
        otaIntentFilter.addAction("action_ota_completed");
        otaIntentFilter.addAction("action_ota_failed");
        otaIntentFilter.addAction("action_ota_progress");
        otaIntentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, otaIntentFilter);
    }

    /**
     * Never returns null. When the holder has no config, a new default QNConfig is returned, and
     * this method does not store it back into the holder.
     */
    public QNConfig getConfig() {
        QNConfig config = ConfigHolder.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * The int unit code is mapped by UnitConverter.fromCode, and UnitMath formats the weight as a
     * String in that unit.
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        return UnitMath.formatWeight(weight, UnitConverter.fromCode(unit));
    }

    /**
     * Same unit mapping as the deprecated method, but the numeric result of UnitMath.convert is
     * returned instead of a formatted string.
     */
    public double convertWeight(double weight, int unit) {
        return UnitMath.convert(weight, UnitConverter.fromCode(unit));
    }

    /**
     * Every shorter overload fills in defaults and delegates down the chain to the full version.
     * The defaults are athleteType 0, SHAPE_NONE, GOAL_NONE, clothesWeight 0, userIndex 0 and
     * userSecret 0, and the final step passes a null indicateConfig.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0,
                0, 0, qnResultCallback);
    }

    /**
     * Adds athleteType; the full version accepts only 0 or 1.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0,
                0, 0, qnResultCallback);
    }

    /**
     * Adds shape and goal. They are still subject to AlgorithmMatcher, so some combinations fail
     * with ERROR_USER_SHAPE_GOAL_TYPE.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback qnResultCallback) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0,
                0, 0, qnResultCallback);
    }

    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback qnResultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0,
                0, 0, qnResultCallback);
    }

    /**
     * Adds clothesWeight, which must not be negative.
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender,
                            @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal,
                            double clothesWeight, @NonNull QNResultCallback qnResultCallback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight,
                0, 0, qnResultCallback);
    }

    /**
     * Adds userIndex and userSecret, both of which must be zero or greater, and passes a null
     * indicateConfig.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday,
                            int athleteType,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            double clothesWeight,
                            int userIndex,
                            int userSecret,
                            @NonNull QNResultCallback qnResultCallback) {

        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight,
                userIndex, userSecret, null, qnResultCallback);
    }

    /**
     * Validation runs in a fixed order, and the first failure sets lastStatus, reports it and
     * returns null. Height is not checked, and an empty userId passes because only null is
     * rejected. indicateConfig may be null.
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday,
                            int athleteType,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            double clothesWeight,
                            int userIndex,
                            int userSecret,
                            QNIndicateConfig indicateConfig,
                            @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--callback==null");
            return null;
        }
        if (!initialized) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The comparison is exact and case-sensitive. For example, "Male" fails with
        // ERROR_USER_GENDER and the method returns null before userId is looked at.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A negative result from DateUtils.compareToToday rejects the birthday with the same
        // ERROR_USER_BIRTHDAY code used for a null one.
        if (DateUtils.compareToToday(birthday) < 0) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (athleteType != 0 && athleteType != 1) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A result of -1 means the shape and goal pair has no match. Any other value is accepted
        // and not used further here.
        int matchRet = AlgorithmMatcher.match(userShape, userGoal);
        if (matchRet == -1) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--算法匹配失败:userShape:"
                    + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userIndex < 0) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--index:" + userIndex);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userSecret < 0) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildUser--secret:" + userSecret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // All arguments reaching this point have passed the checks above, and the optional
        // indicateConfig goes into configure unchanged.
        QNUser result = new QNUser().configure(userId, height, gender, birthday, athleteType, userShape, userGoal,
                clothesWeight,
                userIndex, userSecret, indicateConfig);
        // Success is reported without touching the shared last status.
        CheckStatus status = CheckStatus.OK;
        qnResultCallback.onResult(status.getCode(), status.getMsg());
        return result;
    }

    /**
     * Returns null on every failure after reporting through the callback. On success it returns
     * the device without calling the callback, unlike buildUser.
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice, int rssi,
                                   @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildDevice--callback==null");
            return null;
        }
        if (!initialized) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Both the Bluetooth device and the raw scan record are required. Any rssi value is
        // accepted.
        if (bluetoothDevice == null || scanRecord == null) {
            BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // This local shadows the device field, so the built device is not stored on the instance
        // and later listeners do not see it.
        QNBleDevice device = new QNBleDevice().fromBroadcast(bluetoothDevice, rssi, scanRecord);
        // A null result from fromBroadcast means the scan record was rejected. The error log is
        // skipped under BleScanManager's app-id check, but the status and callback still happen.
        if (device == null) {
            if (!BleScanManager.isRenphoAppId()) {
                BleLog.error("QNBleApi-qnsdkX-2.24.0", "buildDevice--广播数据异常");
            }
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }

    /**
     * No initialization or argument checks are done; mac and name go straight into fromFlutter.
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String name) {
        return new QNBleDevice().fromFlutter(mac, name);
    }
}
