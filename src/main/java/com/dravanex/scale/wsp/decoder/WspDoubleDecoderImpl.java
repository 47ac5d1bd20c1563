/*
 * decode routes each characteristic value by UUID. Control point replies become register, consent
 * and delete results. Weight and body-composition records become ScaleMeasuredBean objects.
 * Custom-service replies become command results, and Wi-Fi replies report status and start a
 * one-time send of the scale's Wi-Fi settings. The body feature read decides whether a weight
 * record is published on its own or kept in mLastWeight until the body record of the same
 * measurement arrives. Commands for the scale are handed back through WSPDecoderCallBack rather
 * than written here.
 */
package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.constant.WSPBleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.uitls.WspUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * WSP秤的解码器：解析蓝牙SIG的用户控制点应答、体重和人体成分记录，以及自定义服务和wifi的应答
 */
public class WspDoubleDecoderImpl {

    private static final String TAG = WspDoubleDecoderImpl.class.getSimpleName();

    /**
     * Each constant is compared against characteristic UUIDs in decode; unknown UUIDs are ignored.
     */
    private static final UUID UCP = UUID.fromString(WSPBleConst.UUID_USER_WRITE_READ);
    private static final UUID WEIGHT = UUID.fromString(WSPBleConst.UUID_WEIGHT_NOTIFY);
    private static final UUID BODY = UUID.fromString(WSPBleConst.UUID_BODY_NOTIFY);
    private static final UUID BODY_FEATURE = UUID.fromString(WSPBleConst.UUID_BODY_READ);
    private static final UUID WEIGHT_FEATURE = UUID.fromString(WSPBleConst.UUID_WEIGHT_READ);
    private static final UUID DEFINED = UUID.fromString(WSPBleConst.UUID_USER_DEFINED_READ);
    private static final UUID WIFI = UUID.fromString(WSPBleConst.UUID_WIFI_READ);

    private final BleScale mScale;
    private final BleUser mUser;
    private final WSPDecoderCallBack callBack;

    /** 秤是否测量阻抗（人体成分特征值） */
    private boolean mBodySupport;
    /** wifi信息只在第一次读到wifi状态时发送 */
    private boolean mWifiSent;
    /** 最近一条体重记录，等待同一次测量的人体成分记录 */
    private double mLastWeight;

    public WspDoubleDecoderImpl(BleScale scale, BleUser user, WSPDecoderCallBack callBack) {
        this.mScale = scale;
        this.mUser = user;
        this.callBack = callBack;
    }

    /**
     * @param userIndex 最近一次授权的用户序号，记录里没有用户时使用
     */
    public void decode(BluetoothGattCharacteristic characteristic, int userIndex) {
        byte[] data = characteristic.getValue();
        // Skipping empty values lets every decoder below read data[0] without a length check.
        if (data == null || data.length == 0) {
            return;
        }
        UUID uuid = characteristic.getUuid();
        if (UCP.equals(uuid)) {
            decodeControlPoint(data);
        } else if (WEIGHT.equals(uuid)) {
            decodeWeight(data, userIndex);
        } else if (BODY.equals(uuid)) {
            decodeBody(data, userIndex);
        } else if (BODY_FEATURE.equals(uuid)) {
            // The 4-byte feature value, read with ConvertUtils.toRevInt, sets mBodySupport.
            long feature = ConvertUtils.toRevInt(data, 0, 4);
            mBodySupport = (feature & WSPBleConst.BODY_FEATURE_IMPEDANCE) != 0;
            QNLogUtils.logAndWrite(TAG, "人体成分特征值:" + feature);
            // Indications are requested only after this read, so mBodySupport is already known
            // when the first record arrives. The weight indication is always requested; the body
            // indication only when impedance is supported.
            callBack.readWeightData();
            if (mBodySupport) {
                callBack.readBodyData();
            }
        } else if (WEIGHT_FEATURE.equals(uuid)) {
            QNLogUtils.logAndWrite(TAG, "体重特征值:" + ConvertUtils.toRevInt(data, 0, 4));
        } else if (DEFINED.equals(uuid)) {
            decodeDefined(data);
        } else if (WIFI.equals(uuid)) {
            decodeWifi(data);
        }
    }

    private void decodeControlPoint(byte[] data) {
        // Accepts only response packets that contain at least the response opcode, the request
        // opcode and a result byte.
        if ((data[0] & 0xff) != WSPBleConst.UCP_OP_RESPONSE || data.length < 3) {
            return;
        }
        int op = data[1] & 0xff;
        int result = data[2] & 0xff;
        switch (op) {
            case WSPBleConst.UCP_OP_REGISTER_NEW_USER:
                // Success needs both the success code and a fourth byte holding the new index;
                // otherwise the index is -1.
                boolean success = result == WSPBleConst.UCP_RESULT_SUCCESS && data.length > 3;
                int index = success ? data[3] & 0xff : -1;
                QNLogUtils.logAndWrite(TAG, "注册用户结果:" + result + ",序号:" + index);
                UserRegisterResult registerResult = new UserRegisterResult(success, index);
                if (success) {
                    // The service shares mUser with this decoder, so visitUser() below consents
                    // to the new index with the key just registered.
                    mUser.setUserIndex(index);
                }
                // The register result goes out before visitUser, so listeners see the new index
                // before the consent flow starts.
                callBack.getUserRegisterResult(registerResult);
                if (success) {
                    callBack.visitUser();
                }
                break;
            case WSPBleConst.UCP_OP_CONSENT:
                QNLogUtils.logAndWrite(TAG, "访问用户结果:" + result);
                callBack.getUserVisitResult(new UserVisitResult(result));
                break;
            case WSPBleConst.UCP_OP_DELETE_USER_DATA:
                QNLogUtils.logAndWrite(TAG, "删除用户结果:" + result);
                callBack.getUserDeleteResult(new UserDeleteResult(result));
                break;
        }
    }

    /**
     * 体重记录：flags，体重，[时间]，[用户]，[BMI 身高]
     */
    private void decodeWeight(byte[] data, int userIndex) {
        // Layout: 1 flag byte, a 2-byte mass, an optional 7-byte time, then an optional user byte.
        // Any BMI and height fields after them are not read.
        int flags = data[0] & 0xff;
        int offset = 1;
        // With the imperial flag, a raw value of 15000 is 150.00 lb, which massKg turns into 68.04
        // kg.
        double weight = massKg(ConvertUtils.toRevInt(data, offset, 2), (flags & WSPBleConst.WEIGHT_FLAG_IMPERIAL) != 0);
        offset += 2;
        // When the record has no time field, the time of receipt is used.
        Date time = new Date();
        if ((flags & WSPBleConst.WEIGHT_FLAG_TIME) != 0) {
            time = WspUtils.readDateTime(data, offset);
            offset += 7;
        }
        int recordUser = userIndex;
        if ((flags & WSPBleConst.WEIGHT_FLAG_USER_ID) != 0) {
            recordUser = data[offset] & 0xff;
        }
        mLastWeight = weight;
        // The live weight is always reported. It is published as a record only when the scale
        // measures no body composition; otherwise it waits in mLastWeight for decodeBody.
        callBack.onGetRealTimeWeight(weight, 0);
        if (!mBodySupport) {
            publish(weight, 0, time, recordUser, userIndex);
        }
    }

    /**
     * 人体成分记录：flags(2)，体脂率，再按 flags 的顺序排列各字段
     */
    private void decodeBody(byte[] data, int userIndex) {
        int flags = (int) ConvertUtils.toRevInt(data, 0, 2);
        boolean imperial = (flags & WSPBleConst.BODY_FLAG_IMPERIAL) != 0;
        // Offset 4 skips the 2-byte flags and the 2-byte body fat percentage, which this decoder
        // does not use.
        int offset = 4;
        Date time = new Date();
        if ((flags & WSPBleConst.BODY_FLAG_TIME) != 0) {
            time = WspUtils.readDateTime(data, offset);
            offset += 7;
        }
        int recordUser = userIndex;
        if ((flags & WSPBleConst.BODY_FLAG_USER_ID) != 0) {
            recordUser = data[offset] & 0xff;
            offset += 1;
        }
        // These optional fields are each 2 bytes wide and are only skipped. They must stay in the
        // record's field order, because each one shifts the offset of impedance and weight.
        int[] skipped = {WSPBleConst.BODY_FLAG_BMR, WSPBleConst.BODY_FLAG_MUSCLE_PERCENT, WSPBleConst.BODY_FLAG_MUSCLE_MASS,
                WSPBleConst.BODY_FLAG_FAT_FREE_MASS, WSPBleConst.BODY_FLAG_SOFT_LEAN_MASS, WSPBleConst.BODY_FLAG_WATER_MASS};
        for (int flag : skipped) {
            if ((flags & flag) != 0) {
                offset += 2;
            }
        }
        int resistance = 0;
        if ((flags & WSPBleConst.BODY_FLAG_IMPEDANCE) != 0) {
            // 0.1 ohm
            resistance = (int) Math.round(ConvertUtils.toRevInt(data, offset, 2) / 10.0);
            offset += 2;
        }
        // Uses the body record's own weight when it has one, and otherwise the last weight record.
        // Resetting mLastWeight to 0 means a later body record with no weight of its own and no
        // fresh weight record publishes a weight of 0.
        double weight = mLastWeight;
        if ((flags & WSPBleConst.BODY_FLAG_WEIGHT) != 0) {
            weight = massKg(ConvertUtils.toRevInt(data, offset, 2), imperial);
        }
        mLastWeight = 0;
        publish(weight, resistance, time, recordUser, userIndex);
    }

    /**
     * 当前用户（访客记录的用户是 255）的记录是测量数据，其他用户的记录是存储数据
     */
    private void publish(double weight, int resistance, Date time, int recordUser, int userIndex) {
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(time);
        scaleData.setResistance50(resistance);
        scaleData.setTrueResistance50(resistance);
        scaleData.setMac(mScale.getMac());
        scaleData.setMethod(mScale.getAlgorithm());
        // A record belongs to the current user if its index matches the consent index, the user's
        // own index, or the unknown id while in visitor mode. For example, with consent index 2
        // and a record for user 5, the record goes to onGetStoreData for user 5.
        boolean current = recordUser == userIndex || recordUser == mUser.getUserIndex()
                || (mUser.isVisitorMode() && recordUser == WSPBleConst.USER_ID_UNKNOWN);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(scaleData);
        if (current) {
            bean.setUser(mUser);
            // the engine computes the base values for the current user, as on the ordinary scale
            callBack.onGetData(bean.generate());
        } else {
            // Records of other users carry a fresh BleUser with only the index set.
            BleUser other = new BleUser();
            other.setUserIndex(recordUser);
            bean.setUser(other);
            List<ScaleMeasuredBean> list = new ArrayList<>();
            list.add(bean);
            callBack.onGetStoreData(list);
        }
    }

    private void decodeDefined(byte[] data) {
        // Clearing the reply flag bit leaves the request's command id. A second byte equal to 1
        // means success; a missing second byte means failure.
        int cmd = data[0] & 0xff & ~WSPBleConst.CUSTOM_REPLY_FLAG;
        boolean result = data.length > 1 && data[1] == 1;
        switch (cmd) {
            case WSPBleConst.CUSTOM_CMD_DEFINED_DELETE:
                callBack.getUserDefinedDeleteResult(new UserDefinedDeleteResult(result));
                break;
            case WSPBleConst.CUSTOM_CMD_RESET:
                callBack.getResetResult(result);
                break;
            case WSPBleConst.CUSTOM_CMD_IDENTIFY_WEIGHT:
                callBack.getIdentifyWeightResult(result);
                break;
            case WSPBleConst.CUSTOM_CMD_FAT_SWITCH:
                callBack.getFatMeasurementSwitchResult(result);
                break;
            case WSPBleConst.CUSTOM_CMD_UNIT:
                // The unit reply is only logged, as -1 if the value byte is missing.
                QNLogUtils.logAndWrite(TAG, "秤的单位:" + (data.length > 1 ? data[1] : -1));
                break;
        }
    }

    private void decodeWifi(byte[] data) {
        int cmd = data[0] & 0xff;
        if (cmd == WSPBleConst.WIFI_CMD_APPLY_RESULT) {
            // The apply result arrives after sendWifiInfo's final command and sets the Wi-Fi
            // success or failure state.
            boolean connected = data.length > 1 && data[1] == 1;
            QNLogUtils.logAndWrite(TAG, "秤配网结果:" + connected);
            callBack.onMeasureStateChange(connected ? DoubleConst.STATE_SET_WIFI_SUC : DoubleConst.STATE_SET_WIFI_FAIL);
        } else if (cmd == WSPBleConst.WIFI_CMD_STATUS) {
            boolean connected = data.length > 1 && data[1] == 1;
            callBack.getWIFIConnectStatus(connected);
            WSPWiFIInfo wifiInfo = mScale.getWspWiFIInfo();
            // mWifiSent belongs to this decoder instance, so later status reads never resend the
            // settings. Nothing is sent when the scale has no Wi-Fi info.
            if (!mWifiSent && wifiInfo != null) {
                mWifiSent = true;
                sendWifiInfo(wifiInfo);
            }
        }
    }

    /**
     * 每个字段分成 16 字节的包依次发送，最后发送应用命令，秤连上wifi后回复结果
     */
    private void sendWifiInfo(WSPWiFIInfo wifiInfo) {
        // Order: the start state, the five fields one after another, then the apply command that
        // makes the scale connect and reply.
        callBack.onMeasureStateChange(DoubleConst.STATE_WIFI_START);
        sendWifiField(WSPBleConst.WIFI_FIELD_SSID, wifiInfo.getWifiName());
        sendWifiField(WSPBleConst.WIFI_FIELD_PASSWORD, wifiInfo.getWifiPassword());
        sendWifiField(WSPBleConst.WIFI_FIELD_SERVER_URL, wifiInfo.getServerUrl());
        sendWifiField(WSPBleConst.WIFI_FIELD_FOTA_URL, wifiInfo.getFotaUrl());
        sendWifiField(WSPBleConst.WIFI_FIELD_ENCRYPTION_KEY, wifiInfo.getEncryptionKey());
        callBack.onWriteWIFIData(WspUtils.toBytes(WSPBleConst.WIFI_CMD_APPLY));
    }

    private void sendWifiField(int field, String value) {
        // A null field is sent as empty bytes.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        ArrayList<byte[]> pieces = WspUtils.split(bytes, WSPBleConst.WIFI_PIECE_SIZE);
        for (int i = 0; i < pieces.size(); i++) {
            byte[] piece = pieces.get(i);
            // Packet layout: the piece command, the field id, the piece count, the 1-based piece
            // number, then the payload. For example, a field split into 2 pieces gives packets
            // numbered 1 of 2 and 2 of 2. The count and the number are each cast to one byte.
            byte[] cmd = new byte[piece.length + 4];
            cmd[0] = (byte) WSPBleConst.WIFI_CMD_PIECE;
            cmd[1] = (byte) field;
            cmd[2] = (byte) pieces.size();
            cmd[3] = (byte) (i + 1);
            System.arraycopy(piece, 0, cmd, 4, piece.length);
            callBack.onWriteWIFIData(cmd);
        }
    }

    private static double massKg(long raw, boolean imperial) {
        // Imperial raw values are in units of 0.01 lb and are converted with the exact factor of
        // 0.45359237 kg per lb. Metric values are scaled by the resolution constant.
        if (imperial) {
            // 0.01 lb
            return raw * 0.01 * 0.45359237;
        }
        return raw * WSPBleConst.MASS_RESOLUTION_KG;
    }
}
