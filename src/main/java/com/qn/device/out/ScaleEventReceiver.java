/*
 * Turns scale broadcasts into listener callbacks. onReceive reads each Intent's action and the
 * sender's MAC extra, looks that MAC up in the map of bound QNBleDevice objects filled by the
 * constructor and addDevice, and calls the matching QNScaleDataListener method with that device.
 * Many results become an integer code for onScaleEventChange, chosen by a boolean success flag or
 * by a result value equal to 1. Registration results also write the user index into the QNUser
 * held through setUser. WSP-only and user-scale-only callbacks are reached by checking the
 * listener's subtype.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards the SDK's scale broadcasts to one listener. Events are matched to a bound device by the
 * MAC in "com.dravanex.ble.EXTRA_DEVICE_ADDRESS". Apart from the barcode actions, an event whose
 * MAC is not in the map is dropped without a callback.
 */
public class ScaleEventReceiver extends BroadcastReceiver {

    private static final String TAG = "ScaleEventReceiver";

    /**
     * May be null: every callback path checks it first, so a null listener suppresses callbacks
     * while the log lines after the callbacks are still written.
     */
    private QNScaleDataListener listener;
    /**
     * The user handed to the registration callbacks; its user index is overwritten on each
     * successful registration result, and a null value makes onReceive return before the action is
     * read.
     */
    private QNUser user;
    /**
     * Keyed by the value of getMac(), so adding a device whose MAC is already present replaces the
     * earlier object; one receiver can serve several scales, but only one device object per
     * address.
     */
    private Map<String, QNBleDevice> devices = new HashMap<>();

    /**
     * 内部型号列表，只有这些型号的设备才回调 OTA 状态和 bleVersion
     */
    ArrayList<String> innerModelIds = new ArrayList<>(Arrays.asList("0981", "0996", "0997", "0998", "099A", "099B", "09F3", "0A3D", "0A40", "0A41", "0A44"));


    /**
     * A null device leaves the map empty, so onReceive logs an error and returns on every
     * broadcast until addDevice supplies a device.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        if (device != null) {
            this.devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }

    /**
     * Routes another scale's events through the same listener and user; a null device is ignored
     * and the map is unchanged.
     */
    public void addDevice(QNBleDevice device) {
        if(device != null) {
            this.devices.put(device.getMac(), device);
        }
    }

    /**
     * Replaces the user that later registration results update; passing null makes onReceive stop
     * at its user check.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * The guards run in order before the action switch, so no branch, barcode ones included, runs
     * without at least one bound device and a user. Each branch reads the MAC extra itself and
     * looks the device up again on each use instead of caching it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if(this.devices.isEmpty()) {
            QNLogUtils.error(TAG, "当前绑定的设备为null");
            return;
        }

        if (user == null) {
            QNLogUtils.error(TAG, "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra defaults to 0, and any value other than the three WIFI
                // states below falls through the inner switch with neither callback nor log.
                int connectStatus = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (connectStatus) {
                    case DoubleConst.STATE_WIFI_START:
                        if (listener != null && devices.get(mac) != null) {
                            // Code 1 is sent when WIFI setup starts, 3 on failure and 2 on
                            // success; each log line is written even when the MAC is not bound.
                            listener.onScaleEventChange(devices.get(mac), 1);
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤正在设置WIFI");
                        break;
                    case DoubleConst.STATE_SET_WIFI_FAIL:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), 3);
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤设置WIFI失败");
                        break;
                    case DoubleConst.STATE_SET_WIFI_SUC:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), 2);
                        }
                        QNLogUtils.logAndWrite(TAG, "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION":
                // No listener is called here: the two capability flags are stored on the bound
                // device object, missing extras count as false, and an unknown MAC drops them
                // without a log.
                String macA = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                boolean isSupportControlFatMeasurement = intent.getBooleanExtra("extra_is_support_control_fat_measurement", false);
                boolean isSupportUpdateIdentifyWeight = intent.getBooleanExtra("extra_is_support_identify_weight", false);
                QNBleDevice device = this.devices.get(macA);
                if (device != null) {
                    device.setSupportControlFatMeasurement(isSupportControlFatMeasurement);
                    device.setSupportUpdateIdentifyWeight(isSupportUpdateIdentifyWeight);
                    QNLogUtils.logAndWrite("设置 isSupportControlFatMeasurement " + isSupportControlFatMeasurement);
                    QNLogUtils.logAndWrite("设置 isSupportIdentifyWeight " + isSupportUpdateIdentifyWeight);
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
                String macB = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The plain and VA registration actions carry the same parcelable extra key, so
                // this one path handles both.
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite(TAG, "用户管理秤注册用户结果: userRegisterResult对象为null");
                    // Returning instead of breaking also skips the result log below; since nothing
                    // follows the switch, the effect is otherwise the same as break.
                    return;
                }
                if (listener != null && devices.get(macB) != null) {
                    // Every listener type gets code 4 on success or 5 on failure before any
                    // subtype callback runs.
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(devices.get(macB), 4);
                    } else {
                        listener.onScaleEventChange(devices.get(macB), 5);
                    }
                    // The WSP check comes first in an if/else chain, so a listener implementing
                    // both subtypes gets only wspRegisterUserComplete. The index from the result
                    // is copied into the held user only on success; a result carrying index 3, for
                    // example, leaves that same QNUser object set to 3 before it is passed on.
                    if(listener instanceof QNWspScaleDataListener){
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devices.get(macB), user);
                        }
                    }else if(listener instanceof QNUserScaleDataListener){
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNUserScaleDataListener) listener).registerUserComplete(devices.get(macB), user);
                        }
                    }
                }
                QNLogUtils.logAndWrite(TAG, "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String macC = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    QNLogUtils.error(TAG, "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(macC) != null) {
                    // Only a delete result equal to 1 sends code 8; any other value, such as 0 or
                    // 2, sends code 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(devices.get(macC), 8);
                    }else {
                        listener.onScaleEventChange(devices.get(macC), 9);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
                String macE = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The VA delete action shares the user-defined delete extra, and success here is a
                // boolean rather than the integer tested in the branch above, yet both map onto
                // the same codes 8 and 9.
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (userDefinedDeleteResult == null) {
                    QNLogUtils.error(TAG, "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(macE) != null) {
                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        listener.onScaleEventChange(devices.get(macE), 8);
                    }else {
                        listener.onScaleEventChange(devices.get(macE), 9);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "用户管理秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String macF = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    QNLogUtils.error(TAG, "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(macF) != null) {
                    // A visit result of 1 sends code 6; every other value sends 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(devices.get(macF), 6);
                    }else {
                        listener.onScaleEventChange(devices.get(macF), 7);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                String macG = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(macG) != null) {
                    // The flag is read only after the device is found; a missing extra counts as
                    // failure and sends 11 instead of 10.
                    boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if( result){
                        listener.onScaleEventChange(devices.get(macG), 10);
                    }else{
                        listener.onScaleEventChange(devices.get(macG), 11);
                    }
                }
                break;
            case "com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA":
                String macO = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.logAndWrite("SDK 收到 EVENT_SCALE_NOW_IN_OTA");
                if (listener != null && devices.get(macO) != null) {
                    // The model gate compares the device's getModeId() string with the list
                    // entries exactly. The 15 here goes to onScaleStateChange, a different
                    // callback from the event code 15 used by the configuration branches below.
                    // When the listener or device is missing, both null checks are logged
                    // together.
                    if(innerModelIds.contains(devices.get(macO).getModeId())) {
                        listener.onScaleStateChange(devices.get(macO), 15);
                    }else{
                        QNLogUtils.logAndWrite("EVENT_SCALE_NOW_IN_OTA 不符合内部型号 此设备内部型号" + devices.get(macO).getModeId());
                    }
                }else {
                    QNLogUtils.logAndWrite("EVENT_SCALE_NOW_IN_OTA mDataListener是否为空 " + (listener == null));
                    QNLogUtils.logAndWrite("EVENT_SCALE_NOW_IN_OTA mCurDevice是否为空 " + macO + " " + (devices.get(macO) == null));
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT":
                String macH = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The measure-fat setting and the user-scale config result below send the same
                // pair, 14 on success and 15 on failure, so the listener cannot tell these two
                // actions apart by code alone.
                if (listener != null && devices.get(macH) != null) {
                    boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", false);
                    if( result){
                        listener.onScaleEventChange(devices.get(macH), 14);
                    }else{
                        listener.onScaleEventChange(devices.get(macH), 15);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT":
                String macI = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(macI) != null) {
                    boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", false);
                    if( result){
                        listener.onScaleEventChange(devices.get(macI), 14);
                    }else{
                        listener.onScaleEventChange(devices.get(macI), 15);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT":
                String macJ = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Identify-weight updates use 12 for success and 13 for failure; a missing extra
                // counts as failure.
                if (listener != null && devices.get(macJ) != null) {
                    boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                    if( result){
                        listener.onScaleEventChange(devices.get(macJ), 12);
                    }else{
                        listener.onScaleEventChange(devices.get(macJ), 13);
                    }
                }
                break;
            case "com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW":
                String macK = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Level and low flag default to 0 and false when absent and are passed on
                // unchanged, with no range check on the level.
                int batteryLevel = intent.getIntExtra("extra_battery_level_new", 0);
                boolean batteryIsLowLevel = intent.getBooleanExtra("extra_battery_is_low_level_new", false);
                if (listener != null && this.devices.get(macK) != null) {
                    listener.onGetBatteryLevel(devices.get(macK), batteryLevel, batteryIsLowLevel);
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_SN":
                // The SN string can be null when the extra is absent; it is passed to
                // readSnComplete and logged as it stands.
                String reallySN = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_SN");
                String macL = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && this.devices.get(macL) != null) {
                    listener.readSnComplete(devices.get(macL), reallySN);
                }
                QNLogUtils.logAndWrite(TAG, "公版蓝牙秤获取SN结果: " + reallySN);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT":
                boolean resetResult = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                String macM = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && this.devices.get(macM) != null) {
                    // Reset results reach only a QNWspScaleDataListener; any other listener type
                    // gets nothing for this action, and no log is written.
                    if(listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspRestoreFactorySettings(devices.get(macM), resetResult);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                boolean isSynLocation = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String macN = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && this.devices.get(macN) != null) {
                    // The location-sync flag defaults to false when the extra is missing, and the
                    // log line is written whether or not a WSP listener was called.
                    if(listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devices.get(macN), isSynLocation);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤同步地理位置结果: " + isSynLocation);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                String wspSn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String macO1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && this.devices.get(macO1) != null) {
                    // Like the reset branch, the WSP SN reaches only a QNWspScaleDataListener,
                    // while the plain SN action above uses readSnComplete on any listener.
                    if(listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspReadSnComplete(devices.get(macO1), wspSn);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "WSP秤获取SN结果: " + wspSn);
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION":
                // A missing version extra gives 0. The same model list that gates the OTA event
                // decides whether onGetBleVer is called, and the logs share that branch's two-part
                // diagnostic form.
                int bleVersion = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", 0);
                String macW1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.logAndWrite("SDK 收到 bleVersion " + bleVersion);
                if (listener != null && devices.get(macW1) != null) {
                    if(innerModelIds.contains(devices.get(macW1).getModeId())) {
                        listener.onGetBleVer(devices.get(macW1), bleVersion);
                    }else{
                        QNLogUtils.logAndWrite("BROADCAST_GET_VA_SCALE_INFO 不符合内部型号 此设备内部型号" + devices.get(macW1).getModeId());
                    }
                }else {
                    QNLogUtils.logAndWrite("BROADCAST_GET_VA_SCALE_INFO mDataListener是否为空 " + (listener == null));
                    QNLogUtils.logAndWrite("BROADCAST_GET_VA_SCALE_INFO mCurDevice是否为空 " + macW1 + " " + (devices.get(macW1) == null));
                }
                break;

            case "com.dravanex.heightscale.ACTION_GET_BARCODE":
                String barcode = intent.getStringExtra("com.dravanex.heightscale.EXTRA_GET_BARCODE");
                String macW2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The barcode actions skip the device lookup and pass the raw MAC string, which
                // may be null, so they fire for any sender once the top-level guards have passed.
                if (listener != null) {
                    listener.onGetBarCode(macW2, barcode);
                }
                break;
            case "com.dravanex.heightscale.ACTION_BARCODE_GUN_STATE":
                boolean barCodeGunState = intent.getBooleanExtra("com.dravanex.heightscale.EXTRA_BARCODE_GUN_STATE", false);
                String macW3 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null) {
                    listener.onGetBarCodeGunState(macW3, barCodeGunState);
                }
                break;

            // Failure carries only the MAC, so the listener receives no barcode or reason, just
            // the address.
            case "com.dravanex.heightscale.ACTION_BARCODE_FAIL":
                String macW4 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null) {
                    listener.onGetBarCodeFail(macW4);
                }
                break;

            // Actions not listed are ignored without a log.
            default:
                break;
        }
    }
}
