/*
 * Static helpers that read wristband scan results: matching a device by its advertised service
 * UUID, taking a four-hex-digit model code from manufacturer data, and deriving the address used
 * for OTA by adding one to the last MAC byte.
 */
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
        boolean isWrist = false;
        ScanRecord scanRecord = result.getScanRecord();
        List<ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();
        // Matches only when the advertised service list contains the wrist service UUID exactly; a
        // record with no service list counts as not a wristband.
        if (serviceUUIDs != null && serviceUUIDs.contains(new ParcelUuid(UUID.fromString(WristCmdConst.UUID_SERVICE)))) {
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
        // Falls back to 0001 when there is no manufacturer data or the first entry is shorter than
        // two bytes; only the entry at index 0 is read. Example: bytes 0x12, 0x0A give 120A.
        String model = "0001";
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {
            byte[] modelBytes = manufacturerData.valueAt(0);
            if (modelBytes != null && modelBytes.length > 1) {
                model = String.format("%02X%02X", modelBytes[0], modelBytes[1]);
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
        // The last two characters are parsed as hex, so the address must end in a hex byte.
        // Example: a MAC ending in 0F gives 16, written 10; one ending in 05 gives 6, padded to
        // 06; one ending in FF gives 256, written 100 and replaced by 00 with no carry into the
        // byte before it.
        String lastByteHex = mac.substring(mac.length() - 2, mac.length());
        int lastByte = Integer.parseInt(lastByteHex, 16);
        int otaLastByte = lastByte + 1;
        String otaLastByteHex = Integer.toHexString(otaLastByte).toUpperCase();
        if (otaLastByteHex.length() == 1) {
            String zeroAfter = otaLastByteHex + "0";
            String zeroBefore = "0" + otaLastByteHex;
            if (Integer.parseInt(zeroAfter, 16) == otaLastByte) {
                otaLastByteHex = zeroAfter;
            } else if (Integer.parseInt(zeroBefore, 16) == otaLastByte) {
                otaLastByteHex = zeroBefore;
            }
        } else if (otaLastByteHex.equals("100")) {
            otaLastByteHex = "00";
        }
        return mac.substring(0, mac.length() - 2) + otaLastByteHex;
    }

}
