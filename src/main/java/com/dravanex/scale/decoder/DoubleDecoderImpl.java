/*
 * Runs Wi-Fi provisioning for the scale as a sequence of command and reply packets. sendWIFIInfo
 * checks the SSID and key, splits their bytes into pieces and posts startWifiRunnable, which sends
 * the 0x60 start command. decode then moves through the steps as replies arrive: 0x61 leads to the
 * SSID pieces (0x62), the last SSID acknowledgement leads to 0x64, 0x65 leads to the key pieces
 * (0x66), and 0x68 carries the final result. The shared counter mNum tracks which piece goes next
 * and is reset between phases. Every step reports failure through changeMeasureState.
 */
package com.dravanex.scale.decoder;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 双模秤专属的解析类
 */

public class DoubleDecoderImpl extends QNDecoderImpl implements DoubleDecoderAdapter {

    private static final String TAG = "DoubleDecoderImpl";

    public DoubleDecoderImpl(QNDecoderCallback callback) {
        super(callback);
    }

    /** wifi名称列表 */
    private ArrayList<byte[]> mWIFINameList;
    /** wifi密码列表 */
    private ArrayList<byte[]> mWIFISecretList;
    /**
     * Kept from sendWIFIInfo until the 0x64 command is built, which carries it with mSecretType.
     */
    private int mAuthMode;
    private int mSecretType;

    /** 已发送的条数，每发一次就准备发下一条 */
    private int mNum;

    /** 启动wifi配网命令剩余的发送次数 */
    private int startWifiSendsLeft = 3;
    /** 启动wifi配网命令的重发间隔时间 */
    private static final long INTERVAL_MILLS = 400;

    @Override
    public void decode(UUID uuid, final byte[] bytes) {
        // The parent decodes every packet first, including null ones; this class only adds
        // handling for the Wi-Fi reply codes.
        super.decode(uuid, bytes);
        if (bytes == null) {
            return;
        }
        // One-byte battery reads return early so their value is not taken as a command code.
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER) && bytes.length == 1) {
            // 电量数据，这里不需要再解析
            return;
        }
        // Byte 0 selects the reply type; in each reply handled here, byte 2 is the status and 0x01
        // means success.
        final int cmdType = bytes[0];
        switch (cmdType) {
            case 0x61: // 启动wifi配网命令的返回
                // A reply has arrived, so the pending resend is cancelled and the retry budget is
                // restored for the next attempt.
                startWifiSendsLeft = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (bytes[2] == 0x01) {
                    // 设置成功
                    buildWIFICmd(true);
                } else {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                    return;
                }
                break;
            case 0x65: // 开始设置wifi密钥后返回
                if (bytes[2] == 0x01) {
                    // 设置成功
                    buildWIFICmd(false);
                } else {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                    return;
                }
                break;
            case 0x63: // 发送wifi名称后返回（可能需要发送多次）
                if (bytes[2] == 0x01) {
                    // 设置成功
                    if (mWIFINameList == null || mNum == 0) {
                        return;
                    }
                    // A two-piece SSID reaches this branch on the second acknowledgement, when
                    // mNum is 2.
                    if (mNum == mWIFINameList.size()) {
                        // 名称发送完毕，准备发送密钥
                        QNLogUtils.log(TAG, "发送所有设置wifi名字的命令");
                        if (mWIFISecretList == null || mWIFISecretList.isEmpty()) {
                            changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                            return;
                        }
                        // The counter restarts so key pieces are sent from index 0. The scale's
                        // 0x65 reply to this 0x64 header triggers the first key piece.
                        mNum = 0;
                        byte[] cmd = CmdBuilder.buildCmd(0x64, mWIFISecretList.size(), mAuthMode, mSecretType);
                        callback.onWriteScaleData(cmd);
                    } else {
                        // 发送下一条
                        buildWIFICmd(true);
                    }
                } else {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                    return;
                }
                break;
            case 0x67: // 发送wifi密钥后返回（可能需要发送多次）
                if (bytes[2] == 0x01) {
                    if (mWIFISecretList == null || mNum == 0) {
                        return;
                    }
                    // Once every key piece is acknowledged nothing more is sent here; the next
                    // step is the scale's 0x68 result.
                    if (mNum == mWIFISecretList.size()) {
                        QNLogUtils.log(TAG, "发送所有设置wifi秘钥的命令");
                    } else {
                        // 发送下一条
                        buildWIFICmd(false);
                    }
                } else {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                    return;
                }
                break;
            case 0x68: // 连接wifi的结果
                if (bytes[2] == 0x01) {
                    // 设置成功
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_SUC);
                } else {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                }
                // 发送确认命令
                byte[] confirmCmd = CmdBuilder.buildCmd(0x69, bytes[2]);
                callback.onWriteScaleData(confirmCmd);
                break;
            case 0x6C:
                // 返回给 App wifi 数据包是否收满
                if (bytes[2] == 0x01) {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_SUC);
                } else {
                    changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                    return;
                }
                break;
            case 0x12:
                if (bytes.length < 15) {
                    // 长度不够
                    return;
                }
                // Tests bit 7 of byte 10. For 0x80 (-128), the sign-extending shift gives -1, and
                // masking with 0x01 gives 1.
                int flag = bytes[10] >> 7 & 0x01;
                if (flag != 1) {
                    // 上次的wifi数据不完整
                    changeMeasureState(DoubleConst.STATE_WIFI_DATA_FAIL);
                }
                break;
        }
    }

    /** 启动wifi配网，秤没有响应时每隔400ms重发一次，最多发送三次 */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // After three sends with no 0x61 reply, the budget is reset to 3 and the attempt is
            // reported as failed.
            if (startWifiSendsLeft <= 0) {
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                startWifiSendsLeft = 3;
                changeMeasureState(DoubleConst.STATE_SET_WIFI_FAIL);
                return;
            }
            // Each resend restarts the SSID pieces from the first one.
            mNum = 0;
            byte[] bytes = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
            callback.onWriteScaleData(bytes);
            // 发出指令后间隔400 再次发送该命令
            startWifiSendsLeft--;
            // The runnable posts itself again; only a 0x61 reply in decode removes it.
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    /**
     * Sends the piece at mNum with a 1-based index, so when mNum is 0 piece one is sent and mNum
     * becomes 1.
     */
    private void buildWIFICmd(boolean isSSID) {
        final List<byte[]> wifiInfoList;
        final int command;
        if (isSSID) {
            command = 0x62;
            wifiInfoList = mWIFINameList;
        } else {
            command = 0x66;
            wifiInfoList = mWIFISecretList;
        }
        if (wifiInfoList == null || wifiInfoList.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        int size = wifiInfoList.size();
        // Stops if every piece has already been sent, so get() is never called past the end.
        if (mNum > size - 1) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
            return;
        }
        int[] nums = ConvertUtils.bytes2Ints(wifiInfoList.get(mNum));
        mNum += 1;
        byte[] cmd = CmdBuilder.buildCmd(command, mNum, nums);
        callback.onWriteScaleData(cmd);
    }

    @Override
    public boolean sendWIFIInfo(@NonNull String SSID, @NonNull String secretKey, int authMode, int secretMode) {
        if (TextUtils.isEmpty(SSID)) {
            changeMeasureState(DoubleConst.STATE_WIFI_NAME_ERROR);
            return false;
        }
        if (TextUtils.isEmpty(secretKey)) {
            changeMeasureState(DoubleConst.STATE_WIFI_SECRET_ERROR);
            return false;
        }
        // getBytes uses the platform default charset; the limits below apply to the encoded bytes,
        // so multibyte characters count more than once.
        final byte[] ssidBytes = SSID.getBytes();
        final byte[] secretBytes = secretKey.getBytes();


        int ssidLength = ssidBytes.length;
        // SSID最长32个字节
        if (ssidLength > 32) {
            // SSID太长，不合法
            changeMeasureState(DoubleConst.STATE_WIFI_NAME_ERROR);
            return false;
        }

        int secretLength = secretBytes.length;
        // 密钥最短是8个字节最长是64个字节
        if (secretLength < 8 || secretLength > 64) {
            // 密钥不是 8<= secretLength <=64，不合法
            changeMeasureState(DoubleConst.STATE_WIFI_SECRET_ERROR);
            return false;
        }
        // The number of pieces from splitArray sets how many 0x62 and 0x66 commands are sent and
        // the counts carried in 0x60 and 0x64.
        int firstPieceSize = 16;
        int pieceSize = 16;
        mWIFINameList = ConvertUtils.splitArray(ssidBytes, firstPieceSize, pieceSize);
        mWIFISecretList = ConvertUtils.splitArray(secretBytes, firstPieceSize, pieceSize);
        mAuthMode = authMode;
        mSecretType = secretMode;
        // Posting starts the first 0x60 send. A true return only means the input was accepted; the
        // outcome arrives later through changeMeasureState.
        mHandler.post(startWifiRunnable);
        return true;
    }
}
