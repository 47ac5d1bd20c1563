/*
 * Keeps one kitchen-scale connection at a time. startConnect builds a decoder and a presenter for
 * the scale's MAC, then opens a ScaleBleManager link. Notifications from the link go to the
 * decoder, and frames the decoder builds come back through writBleData to be written. Each decoded
 * weight is broadcast with the MAC and the last unit reported through onScaleInfo, and link events
 * become numeric states for the presenter. The ready flag is set in onDeviceReady and cleared on
 * disconnect, link loss or stopConnect, and it decides whether applyConfig writes now or only
 * marks the unit for the next ready.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.FoodietConst;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 蓝牙厨房秤（101）连接管理：ScaleBleManager 建立连接，通知的数据交给 QNFoodDecoderImpl，结果以本地广播
 * BROADCAST_GET_FOOD_SCALE_DATA 和连接状态广播发出，由 KitchenDataReceiver 接收。
 */
public class ScaleFoodietManager implements ScaleBleManager.ScaleBleManagerCallback, FoodMeasureBleCallback,
        RealScaleInfoListener {

    private static final String TAG = "ScaleFoodietManager";

    /**
     * Shared with the static applyConfig, which does nothing until getInstance has been called at
     * least once.
     */
    private static ScaleFoodietManager instance;

    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private final Context context;

    /**
     * Set only when startConnect finds Bluetooth enabled, and cleared by stopConnect; while it is
     * null, writBleData drops frames.
     */
    private ScaleBleManager bleManager;

    /**
     * Replaced on each startConnect and not cleared by stopConnect.
     */
    private QNFoodDecoderImpl decoder;

    private MeasurePresenter presenter;

    private String mac;

    private boolean ready;

    /**
     * The scale's unit in FoodietConst codes, sent with every weight.
     */
    private int scaleUnit = FoodietConst.UNIT_G;

    /**
     * Set by applyConfig and never cleared here, so once any config has been applied, every later
     * onDeviceReady resends the unit, including on later connections.
     */
    private boolean unitConfigured;

    private ScaleFoodietManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScaleFoodietManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager(context);
        }
        return instance;
    }

    /**
     * Applies a kitchen config: the unit (already stored in the scale config), a peel and the
     * standby time. Nothing is written while no scale is ready; the unit then goes out on ready.
     */
    public static synchronized void applyConfig(boolean isPeel, int standbyTime) {
        // With no instance, no connection was ever started, so the whole config is dropped,
        // including the unit flag.
        if (instance == null) {
            return;
        }
        // Marked before the ready check so that onDeviceReady can send the unit later; the peel
        // and standby values are not stored, so they are lost when no scale is ready.
        instance.unitConfigured = true;
        if (!instance.ready) {
            return;
        }
        instance.decoder.setUnit();
        instance.decoder.setPeel(isPeel);
        // A standbyTime of 0 or below leaves the scale's standby setting unchanged.
        if (standbyTime > 0) {
            instance.decoder.setStandby(standbyTime);
        }
    }

    public void startConnect(BleScale scale) {
        // Closes any previous link first, so calling this again with another scale switches scales
        // instead of opening a second connection.
        stopConnect();
        mac = scale.getMac();
        presenter = new MeasurePresenter(mac, context);
        decoder = new QNFoodDecoderImpl(scale, new BleUser(), this);
        // Registers for scale info so that onScaleInfo keeps scaleUnit current.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(this);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // With no adapter or Bluetooth off, the disconnected state (0) is reported at once and no
        // link is opened, although the decoder and presenter have already been replaced.
        if (adapter == null || !adapter.isEnabled()) {
            QNLogUtils.logAndWrite(TAG, "startConnect--蓝牙不可用");
            onDeviceDisconnected();
            return;
        }
        bleManager = new ScaleBleManager(context);
        bleManager.setGattCallbacks(this);
        bleManager.connect(adapter.getRemoteDevice(mac));
    }

    public void stopConnect() {
        if (bleManager != null) {
            bleManager.disconnect();
            bleManager.close();
            bleManager = null;
        }
        // Cleared even when there was no manager, so applyConfig never writes after a stop.
        ready = false;
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        if (decoder != null) {
            decoder.decodeData(characteristic.getUuid(), characteristic.getValue());
        }
    }

    @Override
    public void writBleData(byte[] data) {
        if (bleManager != null) {
            bleManager.writeScaleData(data);
        }
    }

    @Override
    public void onScaleInfo(ScaleInfo scaleInfo) {
        // Only changes the unit attached to the next weight broadcasts; nothing is written to the
        // scale.
        scaleUnit = scaleInfo.getScaleUnit();
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion,
                                 boolean isSteady, ScanResult scanResult, double weightRadio, boolean isSupportStandby) {
        Intent intent = new Intent(DecoderConst.BROADCAST_GET_FOOD_SCALE_DATA);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        intent.putExtra(DecoderConst.EXTRA_IS_WEIGHT_PEEL, isPeel);
        intent.putExtra(DecoderConst.EXTRA_IS_WEIGHT_NEGATIVE, isNegative);
        intent.putExtra(DecoderConst.EXTRA_IS_WEIGHT_OVERLOAD, isOverload);
        intent.putExtra(DecoderConst.EXTRA_WEIGHT, weight);
        intent.putExtra(DecoderConst.EXTRA_SCALE_VERSION, scaleVersion);
        intent.putExtra(DecoderConst.EXTRA_IS_STEADY, isSteady);
        intent.putExtra(DecoderConst.EXTRA_WEIGHTRADIO, weightRadio);
        intent.putExtra(DecoderConst.EXTRA_IS_STANDBY, isSupportStandby);
        // Grams until the first onScaleInfo arrives.
        intent.putExtra(FoodietConst.EXTRA_UNIT, scaleUnit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onFetchIsStartPeel(boolean isStartPeel) {
        QNLogUtils.log(TAG, "秤端启动去皮:" + isStartPeel);
    }

    @Override
    public void onDeviceConnecting() {
        // Link events map to the same codes that ScaleVAManagerService names: 2 for connecting, 1
        // for connected, 3 for disconnecting, 0 for disconnected, and -1 here for link loss.
        onMeasureStateChange(2);
    }

    @Override
    public void onDeviceConnected() {
        onMeasureStateChange(1);
    }

    @Override
    public void onDeviceDisconnecting() {
        onMeasureStateChange(3);
    }

    @Override
    public void onDeviceDisconnected() {
        ready = false;
        onMeasureStateChange(0);
    }

    @Override
    public void onLinklossOccur() {
        ready = false;
        onMeasureStateChange(-1);
    }

    @Override
    public void onServicesDiscovered() {
        QNLogUtils.log(TAG, "onServicesDiscovered");
    }

    @Override
    public void onDeviceReady() {
        // Any applyConfig made before this point only set unitConfigured, so this is where its
        // unit reaches the scale.
        ready = true;
        onMeasureStateChange(DecoderConst.STATE_START_MEASURE);
        if (unitConfigured) {
            decoder.setUnit();
        }
    }

    @Override
    public void onConnectOutTime() {
        QNLogUtils.logAndWrite(TAG, "onConnectOutTime--连接超时");
        // Tears the link down and then reports disconnected (0) here, since stopConnect sends no
        // state.
        stopConnect();
        onMeasureStateChange(0);
    }

    @Override
    public void onError(String message, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void setHoltek() {
        QNLogUtils.log(TAG, "setHoltek");
    }

    @Override
    public void isSupportOTA() {
        QNLogUtils.log(TAG, "isSupportOTA");
    }

    @Override
    public void sendProgress() {
        QNLogUtils.log(TAG, "sendProgress");
    }

    /**
     * Returns the argument unchanged.
     */
    @Override
    public boolean setIsSupportReadBattery(boolean isSupportReadBattery) {
        return isSupportReadBattery;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // The presenter is null until the first startConnect, so decoder events before then are
        // dropped.
        if (presenter != null) presenter.onMeasureStateChange(newState);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLeft) {
        if (presenter != null) presenter.onGetRealTimeWeight(weight, weightLeft);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (presenter != null) presenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> beanList) {
        if (presenter != null) presenter.onGetStoreData(beanList);
    }
}
