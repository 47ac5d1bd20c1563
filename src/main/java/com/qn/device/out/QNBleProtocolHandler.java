package com.qn.device.out;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * 应用自己管理蓝牙连接时的协议处理者：持有秤、用户、设备与应用的代理（buildProtocolHandler 建立）。
 * The app's link hands in what it receives ({@link #onGetBleData}); the ordinary scale's decoder
 * (the one ScaleBleService uses) decodes it, the results go out through MeasurePresenter as the
 * broadcasts DataEventReceiver takes, and what the decoder writes or reads goes to the delegate.
 * No service is started and no GATT is used.
 */
public class QNBleProtocolHandler implements QNDecoderCallback {
    private static final String TAG = "QNBleProtocolHandler";

    private final BleScale bleScale;
    private final BleUser bleUser;
    private final QNBleDevice device;
    private final QNBleProtocolDelegate delegate;
    private final Context context;
    private QNDecoderImpl decoder;
    private MeasurePresenter presenter;
    /**
     * Set once data comes on the Holtek service (UUID_IBT_SERVICES_1), which has one write
     * characteristic and asks for the time with a 0x14 frame.
     */
    private boolean holtek;

    QNBleProtocolHandler(BleScale bleScale, BleUser bleUser, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.bleScale = bleScale;
        this.bleUser = bleUser;
        this.device = device;
        this.delegate = delegate;
        this.context = context.getApplicationContext();
    }

    /**
     * 应用的连接已就绪（服务已发现、通知已打开）时调用：starts the exchange with a new decoder, as
     * ScaleBleService does on each connection.
     */
    public void prepare() {
        presenter = new MeasurePresenter(device.getMac(), context);
        decoder = new QNDecoderImpl(bleScale, bleUser, this);
    }

    /**
     * 应用收到的秤数据：bytes notified, indicated or read on a characteristic of the scale. Data
     * before prepare is dropped.
     */
    public void onGetBleData(String serviceUUID, String characteristicUUID, byte[] data) {
        if (decoder == null) {
            return;
        }
        if (BleConst.UUID_IBT_SERVICES_1.toString().equalsIgnoreCase(serviceUUID)) {
            holtek = true;
        }
        QNLogUtils.logAndWrite(TAG, "收到 " + QNLogUtils.byte2hex(data));
        decoder.decode(UUID.fromString(characteristicUUID), data);
    }

    /**
     * Writes to this characteristic of the IBT service; the Holtek service takes everything on its
     * one write characteristic.
     */
    private void write(UUID ibtCharacteristic, byte[] data) {
        QNLogUtils.logAndWrite(TAG, "发送 " + QNLogUtils.byte2hex(data));
        UUID service = holtek ? BleConst.UUID_IBT_SERVICES_1 : BleConst.UUID_IBT_SERVICES;
        UUID characteristic = holtek ? BleConst.UUID_IBT_WRITE_1 : ibtCharacteristic;
        delegate.writeCharacteristicValue(service.toString(), characteristic.toString(), data);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onWriteScaleData(UUID uuid, byte[] bytes) {
        write(BleConst.UUID_IBT_WRITE, bytes);
    }

    @Override
    public void onWriteBleData(UUID uuid, byte[] bytes) {
        write(BleConst.UUID_IBT_BLE_WRITER, bytes);
    }

    @Override
    public void onWriteModelData(UUID uuid, byte[] bytes) {
        write(BleConst.UUID_IBT_BLE_INTERNAL_MODEL, bytes);
    }

    @Override
    public void readBattery(UUID uuid) {
        delegate.readCharacteristic(BleConst.UUID_BATTERY_INFO_SERVICE.toString(), BleConst.UUID_BATTERY_INFO_READER.toString());
    }

    @Override
    public void readSn() {
        // Device Information service, Serial Number String
        delegate.readCharacteristic("0000180a-0000-1000-8000-00805f9b34fb", "00002a25-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    /**
     * Every read goes to the app's link through the delegate.
     */
    @Override
    public boolean isSupportReadBattery() {
        return true;
    }

    /**
     * QNBleApi.setMeasureFatMode switches only ScaleBleService; here fat and BMI are always worked
     * out, so the switch is refused.
     */
    @Override
    public boolean setMeasureFatMode(Boolean isMeasureFatAndBmi) {
        return false;
    }

    @Override
    public void onMeasureStateChange(int state) {
        presenter.onMeasureStateChange(state);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightLeft) {
        presenter.onGetRealTimeWeight(weight, weightLeft);
    }

    @Override
    public void getStableWeightData(double weight_kg) {
        presenter.onGetRealTimeWeight(weight_kg, 0);
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        presenter.onGetData(data);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        presenter.onGetStoreData(list);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data) {
        ScaleBleService.sendFatAndBmiLevel(decoder, uuid, data);
    }

    /**
     * The app owns the link, so the end of the exchange is only logged.
     */
    @Override
    public void onEndAutomation(int scaleType) {
        QNLogUtils.log(TAG, "onEndAutomation--scaleType:" + scaleType);
    }

    // The rest go out as the same local broadcasts ScaleBleService sends.

    @Override
    public void onGetBatteryInfo(int battery) {
        send(new Intent(DecoderConst.BROADCAST_GET_BATTERY_DATA)
                .putExtra(DecoderConst.EXTRA_BATTERY_DATA, battery)
                .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", device.getMac()));
    }

    @Override
    public void getScaleInfo(int battery, int scaleType) {
        onGetBatteryInfo(battery);
    }

    @Override
    public void isHeartRateScale(boolean isHaveGetHeart) {
        send(new Intent(DecoderConst.BROADCAST_GET_IS_SUPPORT_HEART_DATA)
                .putExtra(DecoderConst.EXTRA_IS_SUPPORT_HEART_DATA, isHaveGetHeart));
    }

    @Override
    public void getWriteScaleModel(String scaleMac, String internalModel) {
        send(new Intent(DecoderConst.BROADCAST_WRITE_SCALE_MODEL)
                .putExtra(DecoderConst.EXTRA_WRITE_SCALE_MODEL_MAC, scaleMac)
                .putExtra(DecoderConst.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL, internalModel));
    }

    @Override
    public void writeScaleModelSuccess() {
        send(new Intent(DecoderConst.BROADCAST_WRITE_SCALE_MODEL_SUCCESS));
    }

    @Override
    public void onGetSn(String str) {
        send(new Intent(DecoderConst.BROADCAST_GET_SN)
                .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", device.getMac())
                .putExtra(DecoderConst.EXTRA_GET_SN, str));
    }

    @Override
    public void onGetDataNoCalc(ScaleMeasuredBean scaleData) {
        if (scaleData.getData().getWeight() != 0) {
            send(new Intent(DecoderConst.BROADCAST_GET_REAL_TIME_DATA)
                    .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", device.getMac())
                    .putExtra(DecoderConst.EXTRA_MEASURED_DATA, scaleData));
        }
    }
}
