/*
 * Runs a connection to a Bluetooth scale as an Android service. A start intent must carry a user,
 * which is kept together with the chosen algorithm. Once the device connects, a
 * ScaleProtocolHandler is built to decode each incoming characteristic. The handler calls back
 * into this service, which writes outgoing bytes through the ScaleBleManager and turns decoded
 * results into local broadcasts for weight, measured data, stored data, battery level and measure
 * state. Measured data is stamped with the address, algorithm and gender, may pass through a
 * registered ResistanceAdjust, and is then initialised before it is broadcast.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.calc.BodyFatCalculator;
import com.dravanex.scale.calc.BodyFatCalculatorManager;
import com.dravanex.scale.calc.FallbackFatCalculator;
import com.dravanex.scale.handler.BleDataHandler;
import com.dravanex.scale.handler.ScaleProtocolHandler;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the callback target of the ScaleProtocolHandler it creates and as the manager
 * callback, so decoded data and write requests both flow through this one object.
 */
public class ScaleBleService extends BleProfileService implements BleDataHandler, ScaleBleManager.ScaleBleManagerCallback {

    public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT";
    public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA";
    public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.ble.BROADCAST_GET_STORE_DATA";
    public static final String BROADCAST_GET_BATTERY_DATA = "com.dravanex.ble.BROADCAST_GET_BATTERY_DATA";

    public static final String EXTRA_WEIGHT = "com.dravanex.ble.EXTRA_WEIGHT";
    public static final String EXTRA_USER = "com.dravanex.ble.EXTRA_USER";
    public static final String EXTRA_MEASURED_DATA = "com.dravanex.ble.EXTRA_MEASURED_DATA";
    public static final String EXTRA_STORE_DATA = "com.dravanex.ble.EXTRA_STORE_DATA";
    public static final String EXTRA_ALGORITHM = "com.dravanex.ble.EXTRA_ALGORITHM";
    public static final String EXTRA_BATTERY_DATA = "com.dravanex.ble.EXTRA_BATTERY_DATA";

    // measure state
    public static final int STATE_START_MEASURE = 0x0005;
    /**
     * Measure states start at 5, above the 0 and 1 that this class itself puts into the same
     * connection-state extra.
     */
    public static final int STATE_REAL_TIME = 0x0006;
    public static final int STATE_BODYFAT = 0x0007;
    public static final int STATE_HEART_RATE = 0x0008;
    public static final int STATE_MEASURE_COMPLETED = 0x0009;
    public static final int STATE_HAS_MEASURE_BODYFAT = 0x000A;

    /**
     * Each unit is a distinct single bit (1, 2, 4, 8), so the values can be combined or tested as
     * flags.
     */
    public static final byte UNIT_KG = 0x01;
    public static final byte UNIT_LB = 0x02;
    public static final byte UNIT_JIN = 0x04;
    public static final byte UNIT_ST = 0x08;

    /**
     * When the start intent has no EXTRA_ALGORITHM, DOUBLE_FREQUENCY_V2 (4) is used; the chosen
     * code is passed into every reading through setMethod and init.
     */
    public static final int SINGLE_FREQUENCY = 2;
    public static final int DOUBLE_FREQUENCY_V1 = 3;
    public static final int DOUBLE_FREQUENCY_V2 = 4;
    public static final int SINGLE_FREQUENCY_V2 = 5;

    private ScaleBleManager bleManager;
    /**
     * Null until onDeviceConnected and again after onDestroy; while it is null, incoming
     * characteristics and fat-level requests are ignored.
     */
    private ScaleProtocolHandler protocolHandler;
    private BleUser user;
    private int algorithm;

    /**
     * Reset to false on every start command, set through setHoltek and read back through isHoltek.
     */
    private boolean holtek;

    private BodyFatCalculator bodyFatCalculator;

    private ResistanceAdjust resistanceAdjust;


    @Override
    protected BleManager initializeManager() {
        if (bleManager == null) {
            bleManager = new ScaleBleManager(getApplicationContext());
        }
        return bleManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final BleUser user = intent.getParcelableExtra(EXTRA_USER);
        if (user == null) { //去连接的时候必须要存在user参数
            if (bleManager == null) {
                stopSelf();
            } else {
                bleManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        // The user is stored before super runs, so the later onDeviceConnected can hand it to the
        // protocol handler.
        this.user = user;
        holtek = false;
        algorithm = intent.getIntExtra(EXTRA_ALGORITHM, DOUBLE_FREQUENCY_V2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new handler is built for each connection and given the address and user that are
        // current at that moment.
        protocolHandler = new ScaleProtocolHandler(this);
        protocolHandler.setDeviceAddress(mDeviceAddress);
        protocolHandler.setUser(user);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before a connection has set up the handler is dropped; decoded results
        // come back through the onGet callbacks below.
        if (protocolHandler == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        protocolHandler.decode(characteristic);
    }

    @Override
    public void setHoltek() {
        holtek = true;
    }

    @Override
    public void onDestroy() {
        // The handler is cleared first so that late characteristic data is ignored; the state-0
        // broadcast is sent before mDeviceAddress is nulled, because the broadcast must still
        // carry the address.
        protocolHandler = null;
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;

        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        mDeviceAddress = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWriteScaleData(byte[] value) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(value));
        // Scale, BLE and model commands go to three separate write methods on the manager, and
        // each one is hex-logged first.
        bleManager.writeScaleData(value);
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    @Override
    public void onWriteBleData(byte[] value) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(value));
        bleManager.writeBleData(value);
    }

    public void onWriteModelData(byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        bleManager.writeModelData(data);
    }

    @Override
    public void onGetRealTimeWeight(double weight) {
        final Intent broadcast = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
        // Real-time weight broadcasts also set connection state 1 and carry the device address.
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra(EXTRA_WEIGHT, weight);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onGetData(BleScaleData data) {
        // A zero weight ends processing here, so no broadcast is sent for it.
        if (data.getWeight() == 0) {//过滤掉为0的那些体重数据
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // The raw resistances are copied into the true fields before any adjustment, so the
        // unadjusted values survive even if the adjuster changes them.
        data.setTrueResistance50(data.getResistance50());
        data.setTrueResistance500(data.getResistance500());
        data.setMac(mDeviceAddress);
        data.setMethod(algorithm);
        data.setGender(user.getGender());
        QNLogUtils.log("ScaleBleService", "onGetData--调整之前:" + data);
        // The adjuster is fetched again for each reading, so registering a new one takes effect on
        // the next reading; with no adjuster the data passes through unchanged, and the adjuster
        // may return a different object, which is why data is reassigned.
        resistanceAdjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (resistanceAdjust != null) {
            data = resistanceAdjust.adjustResistance(data);
        }
        QNLogUtils.log("ScaleBleService", "onGetData--调整之后:" + data);
        BleUser user = this.user;
        QNLogUtils.log("ScaleBleService", "使用用户:" + user);
        // init runs on the adjusted object, using the user that was stored at start.
        data.init(algorithm, user);

        // A heart index is computed only for a positive heart rate, from height, age, gender,
        // weight and rate.
        if (data.getHeartRate() > 0) {
            data.setHeartIndex(data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(),
                    data.getWeight(), data.getHeartRate()));
        }

        final Intent broadcast = new Intent(BROADCAST_GET_REAL_TIME_DATA);
        broadcast.putExtra(EXTRA_MEASURED_DATA, data);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(BleScaleData data) {
        data.setMac(mDeviceAddress);
        data.init(algorithm, user);
        if(protocolHandler != null){
            bodyFatCalculator = BodyFatCalculatorManager.getInstance().getCalculator();
            if (bodyFatCalculator == null){//未使用自定义
                bodyFatCalculator = new FallbackFatCalculator();
            }
            protocolHandler.setFatAndBmiLevel(data.getBodyfat(),bodyFatCalculator.getFatLevel(data),
                    data.getBmi(),bodyFatCalculator.getBmiLevel(data));
        }
    }

    @Override
    public void onGetStoreData(List<BleScaleData> list) {
        QNLogUtils.log("ScaleBleService", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + list.size());
        final Intent intent = new Intent(BROADCAST_GET_STORE_DATA);
        // The cast requires that the handler delivers an ArrayList; any other List type would
        // throw a ClassCastException here.
        ArrayList<BleScaleData> results = (ArrayList<BleScaleData>) list;
        intent.putParcelableArrayListExtra(EXTRA_STORE_DATA, results);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + newState);
        // State changes are broadcast only while connected, using the same action and extra as the
        // connection state.
        if (!mConnected) {
            return;
        }
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void readBattery() {
        boolean isSupport = false;
        if (bleManager != null) {
            // The flag that says whether reading is supported is only logged; this method
            // broadcasts nothing.
            isSupport = bleManager.readBattery();
        }
        QNLogUtils.log("ScaleBleService", "readBattery:" + isSupport);
    }

    @Override
    public void onGetBatteryInfo(int batteryInfo) {
        // Unlike the other broadcasts, the battery broadcast carries no device address.
        final Intent intent = new Intent(BROADCAST_GET_BATTERY_DATA);
        intent.putExtra(EXTRA_BATTERY_DATA, batteryInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
