package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;

import java.util.List;

public class ScaleBleUtils {


    /**
     * 检测是否为公司的蓝牙设备
     *
     * @param scanResult 扫描回调的数据
     * @return true 属于 false 不属于
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // Any result other than -1 counts as a scale, so a new return code in checkScaleType
        // changes this method too.
        return checkScaleType(scanResult) != -1;
    }

    /**
     * Returns the key of the first manufacturer-specific entry, or 0 when there is none.
     * SparseArray keeps keys in ascending order, so with several entries the smallest key is used.
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {//厂商ID
        int companyID = 0;
        SparseArray<byte[]> rawDatas = scanRecord.getManufacturerSpecificData();
        if (rawDatas != null && rawDatas.size() > 0) {
            int key = rawDatas.keyAt(0);
            companyID = key;
            QNLogUtils.log("ScaleBleUtils", "decodeCompanyID:" + Integer.toHexString(companyID));
        }
        return companyID;
    }

    /**
     * 判断扫描到的设备类型
     * @param scanResult 扫描回调的数据
     * @return -1：不是公司设备，否则为设备类型
     */
    public static int checkScaleType(ScanResult scanResult) {
        // Devices named exactly "QN-S3" are typed from the raw record bytes (21 or 22). All others
        // are typed from service UUIDs and manufacturer data (10 or 11).
        String localName = scanResult.getLocalName();
        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
                return -1;
            }
            int companyId = decodeCompanyID(scanResult.getScanRecord());
            // These parse to 65535 and 424. The first manufacturer key must equal one of them.
            boolean isCompanyOk = (companyId == Integer.parseInt("ffff", 16)
                    || companyId == Integer.parseInt("01a8", 16));
            if (!isCompanyOk) {
                return -1;
            }
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            // Byte 20 is read below, so records of 30 bytes or fewer are rejected before any
            // indexing.
            if (scanRecord == null || scanRecord.length <= 30) {
                return -1;
            }
            // %02X prints a negative byte as its unsigned value, so (byte) -1 becomes "FF". The
            // first five bytes must read exactly "0201060609".
            String format = String.format("%02X%02X%02X%02X%02X", scanRecord[0], scanRecord[1], scanRecord[2], scanRecord[3], scanRecord[4]);
            if (!format.equals("0201060609")) {
                return -1;
            }
            // The top bit of byte 20 picks the type. For example, 0x80 gives 22 and 0x7F gives 21;
            // sign extension on the shift does not change the masked bit.
            boolean b = ((scanRecord[20] >> 7 & 0x01) == 0x01);
            if (b) {
                return 22;
            } else {
                return 21;
            }
        } else {
            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)))) {
                SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
                    return -1;
                }
                int companyId = decodeCompanyID(scanResult.getScanRecord());
                boolean isCompanyOk = (companyId == Integer.parseInt("ffff", 16)
                        || companyId == Integer.parseInt("01a8", 16));
                if (!isCompanyOk) {
                    return -1;
                }
                // Type 10 is also returned when the payload is null or has 11 bytes or fewer.
                int scaleType = 10;
                byte[] rawData = manufacturerSpecificData.valueAt(0);
                if (rawData == null) return scaleType;
                if (rawData.length > 11) {
                    int mode = rawData[11];
                    // This compares with the character '0' (0x30), not numeric zero. Only that
                    // byte at offset 11 gives type 11.
                    if (mode == '0') {
                        scaleType = 11;
                    } else {
                        scaleType = 10;
                    }
                }
                return scaleType;
            } else {
                QNLogUtils.log("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
                return -1;
            }
        }
    }

    /**
     * 解析内部型号
     *
     * @param scanResult 扫描回调的数据
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        // "0000" is returned for a recognised device whose payload is too short. "" is returned
        // only for non-scales.
        String internalModel = "0000";
        int scaleType = checkScaleType(scanResult);
        if (scaleType == -1) {//不是公司设备
            QNLogUtils.logAndWrite("ScaleBleUtils", "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        if (scaleType == 21 || scaleType == 22) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] rawData = manufacturerSpecificData.valueAt(0);
                if (rawData != null && rawData.length > 16) {
                    // The bytes are swapped: [13]=0x12 and [14]=0x34 give "3412". At least 17
                    // bytes are required.
                    internalModel = String.format("%02X%02X", rawData[14], rawData[13]);
                }
            }
        } else {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] rawData = manufacturerSpecificData.valueAt(0);
                if (rawData != null && rawData.length > 1) {
                    // The bytes keep their order: {0x0A, 0x1B} gives "0A1B".
                    internalModel = String.format("%02X%02X", rawData[0], rawData[1]);
                }
            }
        }
        QNLogUtils.log("ScaleBleUtils", "decodeInternalModel:" + internalModel);
        return internalModel;
    }


    /**
     * Defaults to true when there is no payload or it has fewer than 4 bytes. It is false only
     * when byte 3 is exactly 1.
     */
    public static boolean decodeState(ScanRecord scanRecord) {//体脂秤的状态
        boolean state = true;
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            byte[] rawData = manufacturerSpecificData.valueAt(0);
            if (rawData != null && rawData.length > 3) {
                state = (rawData[3] != 1);
            }
        }
        return state;
    }

}
