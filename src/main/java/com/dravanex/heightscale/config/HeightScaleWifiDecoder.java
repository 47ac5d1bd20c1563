/*
 * Encodes the app's commands into scale frames and decodes the scale's frames into callbacks.
 * start() sends the user and the unit and voice settings; when the scale carries network info, it
 * also sends the five network fields split into numbered parts. switchUser resends only the user.
 * Every outgoing frame goes through buildFrame and leaves through onWriteData, and decode checks
 * the head, length byte and checksum before dispatching on the command byte. mUser is shared by
 * sending and decoding: switchUser replaces it and a measure result overwrites its height.
 */
package com.dravanex.heightscale.config;

import com.dravanex.heightscale.constant.HeightScaleConst;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * 身高一体机解码器：发送用户、单位和配网信息，解析秤上报的身高、体重和扫码数据。
 * Frames follow HeightScaleConst. HeightScaleBleService builds one per connection and hands it
 * to HeightScaleDecoderManager, through which switchHeightScaleUser reaches it.
 */
public class HeightScaleWifiDecoder implements HeightScaleConst {

    private static final String TAG = "HeightScaleWifiDecoder";

    /**
     * 解码结果回调
     */
    public interface HeightScaleDecoderCallback {

        void onWriteData(byte[] data);

        void onMeasureStateChange(int state);

        void onGetRealTimeWeight(double weight);

        void onGetData(ScaleMeasuredBean data);

        void onMeasureHeightFail();

        void onGetBarcode(String barcode);

        void onGetBarcodeGunState(boolean isConnected);

        void onGetBarcodeFail();
    }

    private final BleScale mScale;
    private BleUser mUser;
    private final HeightScaleDecoderCallback mCallback;

    public HeightScaleWifiDecoder(BleScale scale, BleUser user, HeightScaleDecoderCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
    }

    /**
     * 连接成功后依次发送用户、单位与语音，有配网信息时再发送配网信息
     */
    public void start() {
        sendUser();
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        // The three settings are read from ScaleConfigManager at each start, one byte each; for
        // example, buildFrame(CMD_SET_UNIT, 1, 1, 0) for kg, cm and voice off gives A5 02 07 01 01
        // 00 B0.
        mCallback.onWriteData(buildFrame(CMD_SET_UNIT, config.getScaleUnit(), config.getHeightUnit(), config.getVoiceSet()));
        HeightScaleWiFIInfo wifiInfo = mScale.getHeightScaleWiFIInfo();
        // Without network info, only the user and units are sent.
        if (wifiInfo != null) {
            sendWiFiField(WIFI_FIELD_SSID, wifiInfo.getWifiName());
            sendWiFiField(WIFI_FIELD_PASSWORD, wifiInfo.getWifiPassword());
            sendWiFiField(WIFI_FIELD_SERVER_URL, wifiInfo.getServerUrl());
            sendWiFiField(WIFI_FIELD_FOTA_URL, wifiInfo.getFotaUrl());
            sendWiFiField(WIFI_FIELD_ENCRYPTION_KEY, wifiInfo.getEncryptionKey());
        }
    }

    /**
     * 切换测量用户，秤之后按新用户测量
     */
    public void switchUser(BleUser user) {
        this.mUser = user;
        sendUser();
    }

    private void sendUser() {
        // Visitor mode replaces the stored index with VISITOR_USER_INDEX; gender, age, height and
        // algorithm each go out as one byte.
        int userIndex = mUser.isVisitorMode() ? VISITOR_USER_INDEX : mUser.getUserIndex();
        mCallback.onWriteData(buildFrame(CMD_SET_USER, userIndex, mUser.getGender(), mUser.calcAge(), mUser.getHeight(), mUser.getAlgorithm()));
    }

    /**
     * A null field goes out as an empty one, so the scale still receives all five.
     */
    private void sendWiFiField(int field, String value) {
        byte[] text = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // Ceiling division by WIFI_PART_SIZE (13 bytes): a 30-byte name gives a count of 3, and
        // the max keeps the count at 1 for empty text.
        int count = Math.max(1, (text.length + WIFI_PART_SIZE - 1) / WIFI_PART_SIZE);
        for (int part = 0; part < count; part++) {
            int from = part * WIFI_PART_SIZE;
            // Only the last part can be short: for 30 bytes the parts hold 13, 13 and 4 bytes,
            // giving frames of 20, 20 and 11 bytes, while empty text sends one 7-byte frame with
            // no text.
            int size = Math.min(WIFI_PART_SIZE, text.length - from);
            int[] payload = new int[3 + size];
            payload[0] = field;
            payload[1] = part;
            payload[2] = count;
            for (int i = 0; i < size; i++) {
                // Masking keeps UTF-8 bytes above 0x7F as 128 to 255 before buildFrame narrows
                // them back to bytes.
                payload[3 + i] = text[from + i] & 0xFF;
            }
            mCallback.onWriteData(buildFrame(CMD_SET_WIFI, payload));
        }
    }

    public void decode(byte[] data) {
        // A frame with a wrong head, length or checksum is dropped whole.
        if (data == null || data.length < FRAME_OVERHEAD || (data[0] & 0xFF) != FRAME_HEAD
                || (data[2] & 0xFF) != data.length || checksum(data, data.length - 1) != (data[data.length - 1] & 0xFF)) {
            QNLogUtils.log(TAG, "丢弃无效帧:" + QNLogUtils.byte2hex(data));
            return;
        }
        // The payload starts at byte 3 for every command.
        switch (data[1] & 0xFF) {
            case CMD_REAL_TIME_WEIGHT:
                mCallback.onMeasureStateChange(DecoderConst.STATE_REAL_TIME);
                // The two bytes are in 0.01 kg, so a raw 7250 becomes 72.50 kg.
                mCallback.onGetRealTimeWeight(ConvertUtils.bytes2Int(data[3], data[4]) / 100.0);
                break;
            case CMD_MEASURE_RESULT:
                double weight = ConvertUtils.bytes2Int(data[3], data[4]) / 100.0;
                // Height is in 0.1 cm, so a raw 1725 becomes 172.5 cm.
                double height = ConvertUtils.bytes2Int(data[5], data[6]) / 10.0;
                int resistance50 = ConvertUtils.bytes2Int(data[7], data[8]);
                int resistance500 = ConvertUtils.bytes2Int(data[9], data[10]);
                BleScaleData scaleData = new BleScaleData();
                scaleData.setWeight(weight);
                scaleData.setHeight(height);
                scaleData.setResistance50(resistance50);
                scaleData.setResistance500(resistance500);
                scaleData.setTrueResistance50(resistance50);
                scaleData.setTrueResistance500(resistance500);
                scaleData.setMeasureTime(new Date());
                scaleData.setMac(mScale.getMac());
                scaleData.setMethod(mScale.getAlgorithm());
                // The body data is worked out with the height just measured, not the one the
                // user was sent with.
                mUser.setHeight((int) Math.round(height));
                ScaleMeasuredBean bean = new ScaleMeasuredBean();
                bean.setData(scaleData);
                bean.setUser(mUser);
                mCallback.onMeasureStateChange(DecoderConst.STATE_MEASURE_COMPLETED);
                mCallback.onGetData(bean);
                break;
            case CMD_HEIGHT_FAIL:
                mCallback.onMeasureHeightFail();
                break;
            case CMD_WIFI_STATE:
                int wifiState = data[3] & 0xFF;
                if (wifiState == WIFI_STATE_SETTING) {
                    mCallback.onMeasureStateChange(DoubleConst.STATE_WIFI_START);
                } else if (wifiState == WIFI_STATE_SUCCESS) {
                    mCallback.onMeasureStateChange(DoubleConst.STATE_SET_WIFI_SUC);
                } else {
                    // WIFI_STATE_FAIL and every other value count as failure.
                    mCallback.onMeasureStateChange(DoubleConst.STATE_SET_WIFI_FAIL);
                }
                break;
            case CMD_BARCODE:
                // The text runs from byte 3 up to the checksum, so its length is the frame length
                // minus FRAME_OVERHEAD.
                mCallback.onGetBarcode(new String(data, 3, data.length - FRAME_OVERHEAD, StandardCharsets.US_ASCII));
                break;
            case CMD_BARCODE_GUN_STATE:
                // Only the value 1 means connected; any other byte means not connected.
                mCallback.onGetBarcodeGunState(data[3] == 1);
                break;
            case CMD_BARCODE_FAIL:
                mCallback.onGetBarcodeFail();
                break;
            default:
                QNLogUtils.log(TAG, "未知指令:" + QNLogUtils.byte2hex(data));
                break;
        }
    }

    /**
     * Sums bytes 0 to end-1 as unsigned values and keeps the low byte; decode passes length-1 so
     * the checksum byte itself is left out.
     */
    public static int checksum(byte[] data, int end) {
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    /**
     * Each payload value goes out as one byte.
     */
    public static byte[] buildFrame(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + FRAME_OVERHEAD];
        frame[0] = (byte) FRAME_HEAD;
        frame[1] = (byte) cmd;
        // The length byte counts the whole frame from head to checksum, and decode compares it
        // with the received length.
        frame[2] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) {
            // Values above 255 keep only their low byte.
            frame[3 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) checksum(frame, frame.length - 1);
        return frame;
    }
}
