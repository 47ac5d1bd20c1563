package com.dravanex.wrist.utils;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;
import java.util.UUID;

public class WristBleUtils {

    private static final String TAG = "WristBleUtils";

    /**
     * 根据服务UUID过滤设备
     *
     * @param result 扫描结果
     * @return boolean
     */
    public static boolean isWristDevice(ScanResult result) {
        // True only when the advertised service list holds the same wrist service UUID the manager
        // connects to. The scan record must not be null.
        boolean isWrist = false;
        ScanRecord scanRecord = result.getScanRecord();
        List<ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();
        if (serviceUUIDs != null && serviceUUIDs.contains(new ParcelUuid(UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb")))) {
            QNLogUtils.log(TAG, "isWristDevice--是qnWrist设备:" + result);
            isWrist = true;
        }
        return isWrist;
    }

    /**
     * 解析广播得到api模型
     *
     * @param scanRecord 广播信息
     * @return String,其中Big在前面；Little在后面
     */
    public static String decodeInternalModel(ScanRecord scanRecord) {
        // Falls back to "0001" when there is no manufacturer data or it has fewer than two bytes.
        // Only the entry at index 0 is read.
        String model = "0001";
        SparseArray<byte[]> ds = scanRecord.getManufacturerSpecificData();
        if (ds != null && ds.size() > 0) {
            byte[] md = ds.valueAt(0);
            if (md != null && md.length > 1) {
                // Bytes print unsigned as two hex digits, so 0x12 and 0xAB give "12AB".
                model = String.format("%02X%02X", md[0], md[1]);
            }
        }
        QNLogUtils.log(TAG, "decodeInternalModel:" + model);
        return model;
    }

    /**
     * 根据mac地址得到OTA升级的mac地址
     * ota的mac地址在原生的基础上+1（这里只处理低位+1的情况）
     *
     * @param mac mac地址
     * @return otaMac
     */
    public static String getOTAMac(String mac) {
        // The last two characters must be hex. Only that byte is incremented, with no carry into
        // earlier bytes.
        String macTemp = mac.substring(mac.length() - 2, mac.length());
        int macInt = Integer.parseInt(macTemp, 16);
        int macTempInt = macInt + 1;
        String tempTemp = Integer.toHexString(macTempInt).toUpperCase();
        // A single digit is padded to two, so "…:0A" becomes "…:0B".
        if (tempTemp.length() == 1) {
            String mStr = tempTemp + "0";
            String nStr = "0" + tempTemp;
            if (Integer.parseInt(mStr, 16) == macTempInt) {
                tempTemp = mStr;
            } else if (Integer.parseInt(nStr, 16) == macTempInt) {
                tempTemp = nStr;
            }
        } else if (tempTemp.equals("100")) {
            tempTemp = "00";
        }
        return mac.substring(0, mac.length() - 2) + tempTemp;
    }

}
