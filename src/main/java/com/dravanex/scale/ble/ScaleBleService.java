/*
 * An Android service that drives one scale connection. It takes the user and algorithm from the
 * start intent, creates a ScaleBleManager, and on each connection builds a new QNDecoderImpl bound
 * to the device address and user. Raw characteristic data from the manager goes into the decoder.
 * The decoder calls back here to write commands through the manager and to hand over weights,
 * measurements, stored records, state changes and battery levels. Those results are enriched where
 * needed and published as local broadcasts keyed by the BROADCAST_ and EXTRA_ constants. The
 * decoder field acts as the gate: data is ignored before onDeviceConnected and after onDestroy.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.decoder.QNDecoderCallback;
import com.dravanex.scale.decoder.QNDecoderImpl;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.List;

public class ScaleBleService extends BleProfileService implements ScaleBleManager.ScaleBleManagerCallback, QNDecoderCallback {
    private static final String TAG = "ScaleBleService";

    /** 实时体重回调 */
    public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT";
    /** 实时测量数据回传体脂之后MCU返回的实时数据 */
    public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA";
    /** 存储数据 */
    public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.ble.BROADCAST_GET_STORE_DATA";
    /** 电量数据 */
    public static final String BROADCAST_GET_BATTERY_DATA = "com.dravanex.ble.BROADCAST_GET_BATTERY_DATA";

    /** 实时体重 */
    public static final String EXTRA_WEIGHT               = "com.dravanex.ble.EXTRA_WEIGHT";
    /** 用户 */
    public static final String EXTRA_USER                 = "com.dravanex.ble.EXTRA_USER";
    /** 实时测量数据 */
    public static final String EXTRA_MEASURED_DATA        = "com.dravanex.ble.EXTRA_MEASURED_DATA";
    /** 存储数据 */
    public static final String EXTRA_STORE_DATA           = "com.dravanex.ble.EXTRA_STORE_DATA";
    /** 算法 */
    public static final String EXTRA_ALGORITHM            = "com.dravanex.ble.EXTRA_ALGORITHM";
    /** 电量数据 */
    public static final String EXTRA_BATTERY_DATA     = "com.dravanex.ble.EXTRA_BATTERY_DATA";
    /** 开始测量 */
    public static final int STATE_START_MEASURE = 5;
    /** 进入实时测量 */
    public static final int STATE_REAL_TIME = 6;
    /** 测量体脂 */
    public static final int STATE_BODYFAT  = 7;
    /** 测量心率，实际上是回传体脂之后的信号 */
    public static final int STATE_HEART_RATE  = 8;
    /** 测量完成 */
    public static final int STATE_MEASURE_COMPLETED = 9;
    /** 再次称重，不涉及后台用户切换操作 */
    public static final int STATE_HAS_MEASURE_BODYFAT = 10;

    /** 千克 */
    public static final byte UNIT_KG              = 0x01;
    /** 磅 */
    public static final byte UNIT_LB              = 0x02;
    /** 斤 */
    public static final byte UNIT_JIN             = 0x04;
    /** 英石 */
    public static final byte UNIT_ST              = 0x08;

    /** 一代体脂秤 */
    public static final int SINGLE_FREQUENCY = 2;
    /** 八电极，普通体脂秤，双频第一代算法 */
    public static final int DOUBLE_FREQUENCY_V1 = 3;
    /** 双频第二代算法 */
    public static final int DOUBLE_FREQUENCY_V2 = 4;
    /** 单频算法 */
    public static final int SINGLE_FREQUENCY_V2 = 5;

    /**
     * Set by the manager's setHoltek during discovery and cleared on each start command that
     * carries a user. The decoder reads it through isHoltek.
     */
    private boolean holtek;
    /**
     * Taken from EXTRA_ALGORITHM. It is stored as the measurement method and passed to every
     * BleScaleData.init call.
     */
    private int algorithm;
    private BleUser user;
    private QNDecoderImpl decoder;
    private ScaleBleManager bleManager;

    //调整接口
    private ResistanceAdjust mResistanceAdapter;
    //分档接口
    private FatAndBmiLevelAdapter mLevelAdapter;

    /**
     * Creates the manager on the first call and returns the same instance on later calls.
     */
    @Override protected BleManager initializeManager() {
        if (bleManager == null) {
            bleManager = new ScaleBleManager(this.getApplicationContext());
        }
        return bleManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent without EXTRA_USER acts as a stop request. It stops the service if no
        // manager exists yet, or otherwise disconnects, and in both cases it skips the base class
        // start logic.
        BleUser user = intent.getParcelableExtra(EXTRA_USER);
        if (user == null) {
            if (bleManager == null) {
                stopSelf();
            } else {
                bleManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        this.user = user;
        holtek = false;
        // Defaults to DOUBLE_FREQUENCY_V2 (4) when the extra is absent.
        this.algorithm = intent.getIntExtra(EXTRA_ALGORITHM, DOUBLE_FREQUENCY_V2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder is built for each connection, so no decoder state carries over from an
        // earlier connection. The address and user are set before any data is passed to it.
        decoder = new QNDecoderImpl(this);
        //设置回调的mac地址
        decoder.setCurDevMac(this.mDeviceAddress);
        //设置用户信息
        decoder.setBleUser(user);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected or after onDestroy is discarded.
        if (decoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic);
    }

    @Override
    public void setHoltek() {
        holtek = true;
    }

    @Override
    public void onDestroy() {
        // Dropping the decoder first turns any data that still arrives during teardown into a
        // no-op.
        decoder = null;
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;

        // Announces connection state 0 with the last known address, and only then clears the
        // address.
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        mDeviceAddress = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWriteScaleData(byte[] byteData) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(byteData));
        // Sent to the scale write characteristic. The manager ignores the write if that
        // characteristic is unknown.
        bleManager.writeScaleData(byteData);
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    @Override
    public void onWriteBleData(byte[] byteData) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(byteData));
        // Goes to the BLE write characteristic, or to the scale write characteristic when the
        // layout has no BLE write characteristic.
        bleManager.writeBleData(byteData);
    }

    @Override
    public void onWriteModelData(byte[] byteData) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(byteData));
        bleManager.writeModelData(byteData);
    }

    @Override
    public void onGetRealTimeWeight(double weight) {
        final Intent intent = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
        // Real-time weight broadcasts reuse the connection-state extra with the value 1 and carry
        // the weight in EXTRA_WEIGHT.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra(EXTRA_WEIGHT, weight);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onGetData(BleScaleData measuredData) {

        // Zero-weight readings are dropped before any processing or broadcast.
        if (measuredData.getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        //将测试值赋值给原始值
        measuredData.setTrueResistance50(measuredData.getResistance50());
        measuredData.setTrueResistance500(measuredData.getResistance500());
        measuredData.setMac(mDeviceAddress);
        measuredData.setMethod(algorithm);
        measuredData.setGender(user.getGender());
        //保存当前用户数据
        BleUser user = this.user;
        //调整阻抗
        QNLogUtils.log(TAG,"onGetData--调整之前:"+measuredData);
        // The adjust adapter is optional; with none registered the data passes through unchanged.
        // The adapter may return a different object, which then replaces measuredData.
        mResistanceAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (mResistanceAdapter != null) {
            measuredData = mResistanceAdapter.adjustResistance(measuredData);
        }
        QNLogUtils.log(TAG,"onGetData--调整之后:"+measuredData);
        //算基础数据
        measuredData.init(algorithm, user);
        // The heart index needs a positive heart rate. For example, a reading with heart rate 0 is
        // broadcast without one.
        if (measuredData.getHeartRate() > 0) {
            //算心脏指数
            measuredData.setHeartIndex(measuredData.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), measuredData.getWeight(), measuredData.getHeartRate()));
        }

        final Intent intent = new Intent(BROADCAST_GET_REAL_TIME_DATA);
        intent.putExtra(EXTRA_MEASURED_DATA, measuredData);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(BleScaleData data) {
        // Prepares the data with the same algorithm and user as onGetData. It then sends the body
        // fat and BMI, with their levels, back through the decoder.
        data.setMac(mDeviceAddress);
        data.init(algorithm, user);
        // Skipped when the decoder is gone, as after onDestroy.
        if (decoder != null) {
            mLevelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            // Falls back to DefaultFatAndBmiLevelAdapter when none is registered.
            if (mLevelAdapter == null) {
                mLevelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            decoder.sendFatAndBmiLevel(data.getBodyfat(), mLevelAdapter.getBodyfatLevel(data), data.getBmi(), mLevelAdapter.getBmiLevel(data));
        }
    }

    @Override
    public void onGetStoreData(List<BleScaleData> storeDataList) {
        QNLogUtils.log(TAG,"BROADCAST_GET_STORE_DATA--onGetStoreData:"+storeDataList.size());
        final Intent intent = new Intent(BROADCAST_GET_STORE_DATA);
        // The cast requires the decoder to pass an ArrayList; any other List type throws
        // ClassCastException here.
        intent.putParcelableArrayListExtra(EXTRA_STORE_DATA, (ArrayList<BleScaleData>) storeDataList);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG,"onMeasureStateChange--newState:"+newState);
        // State changes are broadcast only while connected. They use the same action and extra as
        // connection-state broadcasts, with newState values such as STATE_START_MEASURE (5)
        // through STATE_HAS_MEASURE_BODYFAT (10).
        if (!mConnected) {
            return;
        }

        final Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void readBattery(){
        // Only logs whether the read was started. Any value read arrives later, and
        // asynchronously, through onReceiveData.
        boolean isSuc = false;
        if(bleManager != null){
            isSuc = bleManager.readBattery();
        }
        QNLogUtils.log(TAG,"readBattery:"+isSuc);
    }
    @Override
    public void onGetBatteryInfo(int battery) {
        // Battery broadcasts carry no device address, unlike the other result broadcasts.
        final Intent intent = new Intent(BROADCAST_GET_BATTERY_DATA);
        intent.putExtra(EXTRA_BATTERY_DATA, battery);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
