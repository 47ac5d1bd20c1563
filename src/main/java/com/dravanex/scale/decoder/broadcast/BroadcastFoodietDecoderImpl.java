/*
 * Decodes kitchen-scale advertisements by walking the scan record's advertising structures to the
 * first manufacturer-data block, dropping its length, type and two company-id bytes, and passing
 * the rest to a QNFoodDecoderImpl. The inner decoder's results return through an anonymous
 * callback that forwards them to the caller's FoodMeasureCallback. Weight results carry the
 * ScanResult that decodeData stored, so it must be stored before decoding starts. Tare and write
 * requests from the inner decoder are only logged.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.FoodietConst;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * 广播厨房秤解析：秤把 0x10 状态帧（FoodietConst）放在广播的厂商数据里（公司 ID 之后），这里取出后交给
 * QNFoodDecoderImpl 解析，结果连同这条广播交给 FoodMeasureCallback。广播秤不收命令。
 */
public class BroadcastFoodietDecoderImpl extends FoodietMeaureDecoder {

    private static final String TAG = "BroadcastFoodietDecoderImpl";

    private final FoodMeasureCallback foodCallback;

    private final QNFoodDecoderImpl frameDecoder;

    /**
     * Set by each broadcast decode and read when a weight result is forwarded.
     */
    private ScanResult scanResult;

    public BroadcastFoodietDecoderImpl(Context context, BleScale scale, BleUser user, final FoodMeasureCallback callback) {
        super(scale, user, callback);
        this.foodCallback = callback;
        this.frameDecoder = new QNFoodDecoderImpl(scale, user, new FoodMeasureBleCallback() {
            @Override
            public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion,
                                         boolean isSteady, ScanResult ignored, double weightRadio, boolean isSupportStandby) {
                // The scan result the inner decoder passes is replaced by the stored one, so the
                // weight is tied to the advertisement that carried it.
                foodCallback.getFoodScaleData(isPeel, isNegative, isOverload, weight, scaleVersion, isSteady, scanResult,
                        weightRadio, isSupportStandby);
            }

            @Override
            public void onFetchIsStartPeel(boolean isStartPeel) {
                QNLogUtils.log(TAG, "广播厨房秤自行去皮:" + isStartPeel);
            }

            @Override
            public void writBleData(byte[] data) {
                QNLogUtils.log(TAG, "广播厨房秤不接收命令");
            }

            @Override
            public void onMeasureStateChange(int newState) {
                foodCallback.onMeasureStateChange(newState);
            }

            @Override
            public void onGetRealTimeWeight(double weight, double weightLeft) {
                foodCallback.onGetRealTimeWeight(weight, weightLeft);
            }

            @Override
            public void onGetData(ScaleMeasuredBean bean) {
                foodCallback.onGetData(bean);
            }

            @Override
            public void onGetStoreData(List<ScaleMeasuredBean> beanList) {
                foodCallback.onGetStoreData(beanList);
            }
        });
    }

    /**
     * @param datas  整条广播（scan record）
     * @param result 这条广播的扫描结果
     */
    public void decodeData(byte[] datas, ScanResult result) {
        scanResult = result;
        foodCallback.onScanScale(result);
        // AD structures: [length, type, data...]; 0xFF is manufacturer data, whose first two bytes
        // are the company id.
        int i = 0;
        // A zero length byte ends the scan. The length is tested as a signed byte, so a length of
        // 0x80 or more also ends it.
        while (i + 1 < datas.length && datas[i] > 0) {
            int length = datas[i] & 0xFF;
            // length > 3 leaves at least one frame byte after the type and company id, and the
            // bound keeps the copy inside the array. For example, length 14 at i = 3 gives an
            // 11-byte frame copied from index 7, and index 17 must exist.
            if ((datas[i + 1] & 0xFF) == 0xFF && length > 3 && i + length < datas.length) {
                byte[] frame = new byte[length - 3];
                System.arraycopy(datas, i + 4, frame, 0, frame.length);
                // Only status frames of at least 11 bytes are decoded.
                if ((frame[0] & 0xFF) == FoodietConst.CMD_STATUS && frame.length >= 11) {
                    frameDecoder.decodeData(null, frame);
                }
                // Only the first manufacturer block is looked at, decoded or not.
                return;
            }
            i += length + 1;
        }
    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        // GATT data skips the advertisement parsing. Any weight it yields carries the last stored
        // scan result.
        frameDecoder.decodeData(uuid, datas);
    }
}
