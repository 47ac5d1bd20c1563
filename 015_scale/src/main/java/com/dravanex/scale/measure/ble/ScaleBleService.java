/*
 * Android service that owns the BLE connection to one scale. start passes the scale and user as
 * intent extras, and onStartCommand stores them together with the scale's MAC address. On
 * connection a decoder is chosen by scale category, and BleScaleManager hands every incoming
 * characteristic to that decoder. Decoder callbacks either write bytes back through the manager or
 * go to MeasurePresenter. Battery levels are sent as a local broadcast. onDestroy clears the
 * decoder adapters registered at connection time.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.ble.BleDecoder;
import com.dravanex.scale.decoder.ble.BleDecoderListener;
import com.dravanex.scale.decoder.ble.DoubleBleDecoder;
import com.dravanex.scale.level.BcLevelJudger;
import com.dravanex.scale.level.BcLevelJudgerManager;
import com.dravanex.scale.level.DefaultBcLevelJudger;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBleService extends BleProfileService implements BleDecoderListener, BleScaleManager.ScaleCallbacks {

    private BleUser user;
    private BleScale scale;

    private BleScaleManager bleManager;

    private MeasurePresenter presenter;

    /**
     * Reset on each start and set again by BleScaleManager during service discovery; decoders
     * query it through isHoltek.
     */
    private boolean holtek;

    /**
     * Stays null until onDeviceConnected, so data that arrives earlier is ignored.
     */
    private BleDecoder decoder;

    /**
     * Returns true only when startService resolved a component; any exception is printed and gives
     * false.
     */
    public static boolean start(Context context, BleScale scale, BleUser user) {
        try {
            Intent intent = new Intent(context, ScaleBleService.class);
            intent.putExtra(DecoderConst.EXTRA_SCALE, scale);
            intent.putExtra(DecoderConst.EXTRA_USER, user);
            ComponentName componentName = context.startService(intent);
            return componentName != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns stopService's result, or false if it throws.
     */
    public static boolean stop(Context context) {
        try {
            Intent intent = new Intent(context, ScaleBleService.class);
            return context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A single manager is created lazily and reused by later starts of the same service instance.
     */
    protected BleManager initializeManager() {
        if (bleManager == null) {
            bleManager = new BleScaleManager(getApplicationContext());
        }
        return bleManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        BleUser currentUser = intent.getParcelableExtra(DecoderConst.EXTRA_USER);
        BleScale currentScale = intent.getParcelableExtra(DecoderConst.EXTRA_SCALE);

        // An intent without a user or scale works as a stop request: with no manager yet the
        // service stops itself; otherwise only the current connection is dropped.
        if (currentUser == null || currentScale == null) {
            if (bleManager == null) {
                stopSelf();
            } else {
                bleManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        user = currentUser;
        scale = currentScale;
        // The new scale may use the other GATT layout, so the flag is cleared until discovery sets
        // it.
        holtek = false;
        mDeviceAddress = scale.getMac();
        // The presenter is created once and afterwards only retargeted to the new MAC address.
        if (presenter == null) {
            presenter = new MeasurePresenter(mDeviceAddress, this);
        } else {
            presenter.setDeviceAddress(mDeviceAddress);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Category 11 gets a DoubleBleDecoder, which is also registered as the double decoder
        // adapter. Every decoder is registered as the config adapter, and onDestroy undoes both
        // registrations under the same category test.
        if (scale.getScaleCategory() == 11) {
            decoder = new DoubleBleDecoder(scale, user, this);
            DoubleBleDecoder doubleDecoder = (DoubleBleDecoder) decoder;
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(doubleDecoder);
        } else {
            decoder = new BleDecoder(scale, user, this);
        }
        DecoderAdapterManager.getInstance().setConfigAdapter(decoder);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        if (decoder == null) {
            return;
        }
        // The raw bytes are logged as hex before decoding.
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic);
    }

    @Override
    public void setHoltek() {
        this.holtek = true;
    }

    @Override
    public void onDestroy() {
        // The decoder is cleared first so that callbacks arriving during teardown are dropped by
        // onReceiveData.
        decoder = null;
        DecoderAdapterManager.getInstance().setConfigAdapter(null);
        if (scale != null && scale.getScaleCategory() == 11) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (mConnected) {
            bleManager.disconnect();
        }
        mConnected = false;
        if (presenter != null) {
            // The presenter is told state 0 before it is released.
            presenter.notifyConnectionState(0);
        }
        mDeviceAddress = null;
        presenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWriteScaleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // Scale commands go to the main write characteristic, while onWriteBleData and
        // onWriteModelData prefer their own characteristics and fall back to it.
        bleManager.sendData(data);
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    @Override
    public void onWriteBleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        bleManager.sendBleData(data);
    }

    public void onWriteModelData(byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        bleManager.sendModelData(data);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + newState);
        // State changes reported after the connection ends are not forwarded.
        if (!mConnected) {
            return;
        }
        if (presenter != null) {
            presenter.notifyConnectionState(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightRight) {
        if (presenter != null) {
            presenter.sendRealTimeWeight(weight, weightRight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean mMeasuredBean) {
        if (presenter != null) {
            presenter.sendMeasuredData(mMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> measuredBeans) {
        if (presenter != null) {
            presenter.sendStoreData(measuredBeans);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(ScaleMeasuredBean mMeasuredBean) {
        // Levels are sent only when a decoder exists and generate() returns a bean. The registered
        // judger is used, or DefaultBcLevelJudger when none is registered.
        ScaleMeasuredBean measuredBean = mMeasuredBean.generate();
        if (decoder != null) {
            BcLevelJudger bcLevelJudger = BcLevelJudgerManager.getInstance().getJudger();
            if (bcLevelJudger == null) {
                bcLevelJudger = new DefaultBcLevelJudger();
            }
            if (measuredBean != null) {
                BleScaleData data = measuredBean.getData();
                decoder.setFatAndBmiLevel(data.getBodyfat(),
                        bcLevelJudger.judgeFatLevel(data),
                        data.getBmi(),
                        bcLevelJudger.judgeBmiLevel(data));
            }
        }
    }

    @Override
    public void readBattery() {
        // The result is only logged; the battery value arrives later through onGetBatteryInfo.
        boolean result = false;
        if (bleManager != null) {
            result = bleManager.readBatteryInfo();
        }
        QNLogUtils.log("ScaleBleService", "readBattery:" + result);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // The battery value goes out as a local broadcast under BROADCAST_GET_BATTERY_DATA.
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_BATTERY_DATA);
        intent.putExtra(DecoderConst.EXTRA_BATTERY_DATA, battery);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
