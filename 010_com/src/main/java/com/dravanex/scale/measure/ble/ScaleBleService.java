/*
 * Runs the scale's Bluetooth connection as an Android service. start and stop build the intent
 * that carries the scale and user, and onStartCommand records them and the device address before
 * calling the base profile service. On each connection a decoder is built for the scale's
 * category, given this service as its callback, and registered with DecoderAdapterManager.
 * Incoming characteristic values go to that decoder, measurement callbacks go on to the measurer,
 * and battery levels leave as a local broadcast. onDestroy unregisters the decoder and clears the
 * session state.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.b.a.b;
import com.dravanex.scale.b.a.c;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBleService extends BleProfileService implements b, a.a_2 {
    private a bleManager;
    private c decoder;
    private BleScale scale;
    private BleUser user;
    private com.dravanex.scale.measure.a measurer;
    private boolean holtek;

    /**
     * Returns true only when startService names a started component; any exception is printed and
     * reported as false.
     */
    public static boolean start(Context context, BleScale scale, BleUser user) {
        try {
            Intent service = new Intent(context, ScaleBleService.class);
            service.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
            service.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
            return context.startService(service) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns stopService's result; an exception is printed and gives false.
     */
    public static boolean stop(Context context) {
        try {
            Intent service = new Intent(context, ScaleBleService.class);
            return context.stopService(service);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected BleManager initializeManager() {
        // Created once and reused on later calls, bound to the application context rather than to
        // the service.
        if (bleManager == null) {
            bleManager = new a(getApplicationContext());
        }
        return bleManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY asks the system not to restart the
        // service for it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
        // Without both extras no new session starts: with no manager yet the service stops itself,
        // otherwise the current connection is disconnected.
        if (user == null || scale == null) {
            if (bleManager == null) {
                stopSelf();
            } else {
                bleManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        this.user = user;
        this.scale = scale;
        // Cleared on every start so a flag set by an earlier decoder does not carry over to the
        // new scale.
        holtek = false;
        mDeviceAddress = scale.getMac();

        // The measurer survives across starts and is only given the new address.
        if (measurer == null) measurer = new com.dravanex.scale.measure.a(mDeviceAddress, this);
        else measurer.a(mDeviceAddress);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        // A fresh decoder is built on every connection from the scale and user of the latest
        // start.
        super.onDeviceConnected();
        // category 11 scales use the double decoder
        if (scale.getScaleCategory() == 11) {
            decoder = new com.dravanex.scale.b.a.a(scale, user, this);
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((com.dravanex.scale.b.a.a) decoder);
        } else {
            decoder = new com.dravanex.scale.b.a.c(scale, user, this);
        }
        // Both decoder kinds become the config adapter; onDestroy clears it again.
        DecoderAdapterManager.getInstance().setConfigAdapter(decoder);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before a connection has built a decoder, or after onDestroy has
        // cleared it, is dropped.
        if (decoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.a(characteristic);
    }

    @Override
    public void setHoltek() {
        this.holtek = true;
    }

    @Override
    public void onDestroy() {
        // The decoder is cleared first so data arriving during teardown is ignored; the double
        // adapter is cleared only for category 11, matching where it was set.
        decoder = null;
        DecoderAdapterManager.getInstance().setConfigAdapter(null);
        if (scale != null && scale.getScaleCategory() == 11) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }

        // mConnected is cleared after the disconnect so onMeasureStateChange stops forwarding, and
        // the measurer receives state 0 before it is dropped.
        if (mConnected) bleManager.disconnect();
        mConnected = false;
        if (measurer != null) measurer.a(0);
        mDeviceAddress = null;
        measurer = null;

        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    /**
     * Each write path logs the bytes in hex and hands them to a different method of the manager.
     */
    @Override
    public void onWriteScaleData(byte[] config) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(config));
        bleManager.a(config);
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    @Override
    public void onWriteBleData(byte[] config) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(config));
        bleManager.b(config);
    }

    public void onWriteModelData(byte[] config) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(config));
        bleManager.c(config);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + newState);
        // State changes are ignored while not connected, so late callbacks after teardown never
        // reach the measurer.
        if (!mConnected) return;
        if (measurer != null) measurer.a(newState);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double nomarlizeResistance) {
        if (measurer != null) measurer.a(weight, nomarlizeResistance);
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (measurer != null) measurer.a(data);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataArr) {
        if (measurer != null) measurer.a(dataArr);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(ScaleMeasuredBean data) {
        ScaleMeasuredBean bean = data.generate();
        if (decoder == null) return;
        // When no level provider is set, a new com.dravanex.scale.a.a is used; the decoder then
        // receives body fat, the provider's first value, BMI and its second value, in that order.
        com.dravanex.scale.a.b fatAndBmiLevel = com.dravanex.scale.a.c.a().b();
        if (fatAndBmiLevel == null) fatAndBmiLevel = new com.dravanex.scale.a.a();
        if (bean == null) return;
        BleScaleData bleData = bean.getData();
        decoder.a(bleData.getBodyfat(), fatAndBmiLevel.a(bleData), bleData.getBmi(), fatAndBmiLevel.b(bleData));
    }

    @Override
    public void readBattery() {
        boolean readBattery = false;
        // The result is only logged; it stays false when no manager exists yet.
        if (bleManager != null) readBattery = bleManager.a();
        QNLogUtils.log("ScaleBleService", "readBattery:" + readBattery);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get the battery value.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
