/*
 * An Android service that keeps one BLE scale connection alive and turns its traffic into
 * measurement results. A caller starts it through start with the scale, the user and notification
 * text. onStartCommand stores these and passes the scale's MAC to the base service and to a
 * MeasurePresenter. Once connected, a decoder picked by scale category receives every notified
 * characteristic value. The decoder calls back into this class to write commands through
 * ScaleBleManager or to deliver weights, results, battery, SN and model info. Results go to the
 * presenter or out as local broadcasts. A local-broadcast receiver lets the app switch fat
 * measuring off, and onGetData then bypasses the presenter.
 */
package com.dravanex.scale.measure.ble;

import android.app.Notification;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class ScaleBleService extends BleProfileService implements QNDecoderCallback, ScaleBleManager.ScaleBleManagerCallback {

    /**
     * Created once by initializeManager and reused; null until that runs.
     */
    private ScaleBleManager mManager;
    /**
     * Null until the first connection and rebuilt on each connection; onDestroy clears it.
     */
    private QNDecoderImpl mDecoder;
    private BleUser mUser;
    /**
     * Set by the decoder through setHoltek and cleared again by each valid start command.
     */
    private boolean mHoltek;
    /**
     * Created on the first valid start and reused later with the new device address.
     */
    private MeasurePresenter mPresenter;
    private BleScale mScale;
    /**
     * False while the app has switched body-fat measuring off (setMeasureFatMode); results are
     * then reported without fat and BMI worked out.
     */
    private boolean mMeasureFatMode = true;
    /**
     * Stored here on the decoder's behalf through setIsSupportReadBattery and read back through
     * isSupportReadBattery.
     */
    private boolean mSupportReadBattery;
    /**
     * Set once the decoder reports OTA support; only the OTA progress log reads it.
     */
    private boolean mSupportOTA;
    private int mOtaWrites;

    private static final String ACTION_SET_MEASURE_FAT_MODE = "com.dravanex.scale.constant.ACTION_SET_MEASURE_FAT_MODE";
    private static final String EXTRA_MEASURE_FAT_MODE = "com.dravanex.scale.constant.EXTRA_MEASURE_FAT_MODE";

    /**
     * Switches body-fat measuring on or off on the running service. False when no service is
     * running to take it.
     */
    public static boolean setMeasureFatMode(Context context, boolean isOpen) {
        Intent intent = new Intent(ACTION_SET_MEASURE_FAT_MODE);
        intent.putExtra(EXTRA_MEASURE_FAT_MODE, isOpen);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A missing extra counts as on. The receiver is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver mMeasureFatModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setMeasureFatMode(intent.getBooleanExtra(EXTRA_MEASURE_FAT_MODE, true));
        }
    };

    /**
     * Packs the scale, the user and the notification text into the start intent. onStartCommand
     * stops the service if either text is null.
     */
    public static boolean start(Context context, BleScale scale, BleUser user, String title, String desc) {
        try {
            Intent service = new Intent(context, ScaleBleService.class);
            service.putExtra(DecoderConst.EXTRA_SCALE, scale);
            service.putExtra(DecoderConst.EXTRA_USER, user);
            service.putExtra("notification_title", title);
            service.putExtra("notification_desc", desc);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("ScaleBleService", "--------------------0");
                // True when the platform returns a component name, i.e. the start request was
                // accepted.
                return context.startForegroundService(service) != null;
            } else {
                return context.startService(service) != null;
            }
        } catch (Exception e) {
            // Any exception from starting the service is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean stop(Context context) {
        try {
            Intent service = new Intent(context, ScaleBleService.class);
            // True only if a running instance was asked to stop.
            return context.stopService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMeasureFatModeReceiver, new IntentFilter(ACTION_SET_MEASURE_FAT_MODE));
    }

    @Override
    protected BleManager initializeManager() {
        if (mManager == null) {
            mManager = new ScaleBleManager(getApplicationContext());
        }
        return mManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and asks not to be restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String notificationTitle = intent.getStringExtra("notification_title");
        String notificationDesc = intent.getStringExtra("notification_desc");

        if (notificationTitle == null || notificationDesc == null) {
            // Without notification text the foreground step cannot be built, so the service stops
            // itself.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Log.d("ScaleBleService", "--------------------1");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationBuild(this).sendNotification(notificationTitle, notificationDesc);
                // A service started through startForegroundService must call startForeground. The
                // notification is dropped again right after, on the next line.
                startForeground(1, notification);

                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failure is only logged, and the start continues below.
            QNLogUtils.logAndWrite("ScaleBleService", "蓝牙秤前台服务启动失败");
        }


        BleUser user = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
        BleScale scale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);
        if (user == null || scale == null) {
            // With no manager yet there is no connection to drop, so the service stops; otherwise
            // the connection is dropped and the service is kept.
            if (mManager == null) {
                stopSelf();
            } else {
                mManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        mUser = user;
        this.mScale = scale;
        // Each new scale starts as non-Holtek until its decoder says otherwise.
        mHoltek = false;
        mDeviceAddress = scale.getMac();
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, this);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // The base class receives the intent after mDeviceAddress is set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Double scales also register their decoder with DecoderAdapterManager; onDestroy
        // unregisters it.
        if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            mDecoder = new DoubleDecoderImpl(mScale, mUser, this);
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) mDecoder);
        } else {
            mDecoder = new QNDecoderImpl(mScale, mUser, this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected has built a decoder is dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void setHoltek() {
        this.mHoltek = true;
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        mDecoder = null;
        if (null != mScale && mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (null != mManager && mConnected) {
            mManager.disconnect();
        }
        mConnected = false;

        if (mPresenter != null) {
            // The presenter is told state 0 before its reference is released, so listeners see the
            // measurement end.
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        // Unregistering here stops fat-mode broadcasts from reaching a destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMeasureFatModeReceiver);
        super.onDestroy();

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // The decoder's writes reach the scale through mManager; the hex dump goes to the log
        // first.
        mManager.writeScaleData(data);
    }

    @Override
    public boolean isHoltek() {
        return mHoltek;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        mManager.writeBleData(data);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteModelData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        mManager.writeModelData(data);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + state);
        // State changes reported after the connection is lost are only logged.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLeft) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, weightLeft);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (!mMeasureFatMode) {
            // With fat measuring off, the raw result goes out as a broadcast and the presenter
            // never sees it.
            onGetDataNoCalc(data);
            return;
        }
        if (mPresenter != null) {
            mPresenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(list);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data) {
        // Uses the decoder of the current connection; before the first connection it is null, so
        // nothing is sent.
        sendFatAndBmiLevel(mDecoder, uuid, data);
    }

    /**
     * Sends the scale the fat and BMI levels of this measurement; QNBleProtocolHandler shares it.
     */
    public static void sendFatAndBmiLevel(QNDecoderImpl decoder, UUID uuid, ScaleMeasuredBean data) {
        // If generate returns null, nothing is sent.
        ScaleMeasuredBean bean = data.generate();
        if (decoder != null) {
            FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (null == adapter) {
                // Falls back to the default level rules when the app registered no adapter.
                adapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (null != bean) {
                BleScaleData bleData = bean.getData();
                // The decoder receives body fat and BMI together with the levels the adapter
                // derives from the same data.
                decoder.sendFatAndBmiLevel(uuid, bleData.getBodyfat(), adapter.getBodyfatLevel(bleData), bleData.getBmi(), adapter.getBmiLevel(bleData));
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void readBattery(UUID uuid) {
        boolean success = false;
        if (mManager != null) {
            // False when no manager exists; the result is only logged and nothing is retried.
            success = mManager.readBattery();
        }
        QNLogUtils.log("ScaleBleService", "readBattery:" + success);
    }

    @Override
    public void onGetBatteryInfo(int batteryData) {
        Intent broadcast = new Intent(DecoderConst.BROADCAST_GET_BATTERY_DATA);
        broadcast.putExtra(DecoderConst.EXTRA_BATTERY_DATA, batteryData);
        // Tagged with the device address so that receivers can tell scales apart; the heart-rate
        // and model broadcasts below carry no address.
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void isHeartRateScale(boolean isSupportHeart) {
        Intent broadcast = new Intent(DecoderConst.BROADCAST_GET_IS_SUPPORT_HEART_DATA);
        broadcast.putExtra(DecoderConst.EXTRA_IS_SUPPORT_HEART_DATA, isSupportHeart);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void getWriteScaleModel(String scaleMac, String internalModel) {
        Intent broadcast = new Intent(DecoderConst.BROADCAST_WRITE_SCALE_MODEL);
        broadcast.putExtra(DecoderConst.EXTRA_WRITE_SCALE_MODEL_MAC, scaleMac);
        broadcast.putExtra(DecoderConst.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL, internalModel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void writeScaleModelSuccess() {
        Intent broadcast = new Intent(DecoderConst.BROADCAST_WRITE_SCALE_MODEL_SUCCESS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public boolean setMeasureFatMode(Boolean isMeasureFatAndBmi) {
        // A null argument counts as on. Only Boolean.FALSE switches fat measuring off.
        mMeasureFatMode = isMeasureFatAndBmi == null || isMeasureFatAndBmi;
        QNLogUtils.log("ScaleBleService", "setMeasureFatMode:" + mMeasureFatMode);
        return true;
    }

    @Override
    public boolean isSupportReadBattery() {
        return mSupportReadBattery;
    }

    @Override
    public boolean setIsSupportReadBattery(boolean isSupportReadBattery) {
        mSupportReadBattery = isSupportReadBattery;
        // Returns the value just stored.
        return mSupportReadBattery;
    }

    @Override
    public void isSupportOTA() {
        mSupportOTA = true;
    }

    @Override
    public void sendProgress() {
        // Counts progress calls only for the log line below.
        mOtaWrites++;
        QNLogUtils.log("ScaleBleService", "OTA写入:" + mOtaWrites + ";supportOTA:" + mSupportOTA);
    }

    @Override
    public void getStableWeightData(double weight) {
        if (mPresenter != null) {
            // A stable weight reaches the presenter as a real-time weight, with 0 as the left-side
            // value.
            mPresenter.onGetRealTimeWeight(weight, 0);
        }
    }

    @Override
    public void getScaleInfo(int battery, int scaleType) {
        QNLogUtils.log("ScaleBleService", "getScaleInfo--scaleType:" + scaleType);
        // Only the battery value is passed on; scaleType is just logged.
        onGetBatteryInfo(battery);
    }

    @Override
    public void onEndAutomation(int scaleType) {
        QNLogUtils.log("ScaleBleService", "onEndAutomation--scaleType:" + scaleType);
        if (mManager != null) {
            // Automation runs end by dropping the connection.
            mManager.disconnect();
        }
    }

    @Override
    public void readSn() {
        if (mManager != null) {
            mManager.readSn();
        }
    }

    @Override
    public void onGetSn(String sn) {
        Intent broadcast = new Intent(DecoderConst.BROADCAST_GET_SN);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra(DecoderConst.EXTRA_GET_SN, sn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The measured data as it came, without fat and BMI worked out.
     */
    @Override
    public void onGetDataNoCalc(ScaleMeasuredBean scaleData) {
        // Readings with zero weight are not broadcast.
        if (scaleData.getData().getWeight() == 0) {
            return;
        }
        Intent broadcast = new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_DATA);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra(DecoderConst.EXTRA_MEASURED_DATA, scaleData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
