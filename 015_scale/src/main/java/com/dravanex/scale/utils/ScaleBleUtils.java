/*
 * Reads a BLE scan result's advertising data to decide whether it comes from a supported scale and
 * of which kind, then pulls an internal model string and a state flag from the manufacturer data.
 * checkScaleType is the core: it returns -1 for anything unrecognized and 10, 11, 21 or 22
 * otherwise. isQNScale and decodeInternalModel both call it, so each check parses the record
 * again.
 */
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

    public static boolean isQNScale(ScanResult result) {
        if (checkScaleType(result) == -1) {
            return false;
        }
        return true;
    }

    /**
     * SparseArray keeps its keys sorted, so keyAt(0) is the smallest manufacturer ID in the
     * record; 0 comes back when there is no manufacturer data.
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {
        SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();
        int companyID = 0x00;
        if (data != null && data.size() > 0) {
            companyID = data.keyAt(0);
            QNLogUtils.log("ScaleBleUtils", "decodeCompanyID:" + Integer.toHexString(companyID));
        }
        return companyID;
    }

    /**
     * 检测QNScale的类型
     */
    public static int checkScaleType(final ScanResult scanResult) {
        int scaleType = -1;
        String localName = scanResult.getLocalName();
        // A local name of exactly "QN-S3" selects the raw-bytes branch below; any other or missing
        // name is judged by its service UUIDs.
        if (TextUtils.isEmpty(localName) || !localName.equals("QN-S3")) {
            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
            // 根据广播是否含有QN-Scale和脂肪&roter&ali服务来判断是否为QN-Scale秤
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)))) {
                SparseArray<byte[]> data = scanResult.getScanRecord().getManufacturerSpecificData();
                if (data != null && data.size() > 0) {
                    int compyId = decodeCompanyID(scanResult.getScanRecord());
                    // The ID must be 0xFFFF or 0x01A8; any other ID leaves the result at -1 even
                    // when a service matched.
                    boolean isCompanyID = (compyId == Integer.parseInt("ffff", 16) || compyId == Integer.parseInt("01a8", 16));
                    if (isCompanyID) {
                        byte[] manufacturerAdvData = data.valueAt(0);
                        if (manufacturerAdvData != null && manufacturerAdvData.length > 11) {
                            // If byte 11 of the first manufacturer entry equals 0x30, the result
                            // is 11; any other value, or data of 11 bytes or fewer, gives 10.
                            scaleType = (manufacturerAdvData[11] == 0x30) ? 11 : 10;
                        } else {
                            scaleType = 10;
                        }
                    }
                }
            } else {
                QNLogUtils.log("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
            }
        } else {
            if (localName.equals("QN-S3")) {
                SparseArray<byte[]> data = scanResult.getScanRecord().getManufacturerSpecificData();
                if (data != null && data.size() > 0) {
                    int compyId = decodeCompanyID(scanResult.getScanRecord());
                    boolean isCompanyID = (compyId == Integer.parseInt("ffff", 16) || compyId == Integer.parseInt("01a8", 16));
                    if (isCompanyID) {
                        byte[] mData = scanResult.getScanRecord().getBytes();
                        // This branch reads the whole raw advertisement, not the manufacturer
                        // entry: it needs more than 30 bytes whose first five format as
                        // 0201060609, else the result stays -1.
                        if (mData != null && mData.length > 30) {
                            String mHead = String.format("%02X%02X%02X%02X%02X", mData[0], mData[1], mData[2], mData[3], mData[4]);
                            if (mHead.equals("0201060609")) {
                                // The top bit of byte 20 picks the type, set gives 22 and clear
                                // gives 21; the shift keeps the sign, but the mask leaves only
                                // that bit.
                                scaleType = ((mData[20] >> 7) & 0x1) == 1 ? 22 : 21;
                            }
                        }
                    }
                }
            }
        }
        return scaleType;
    }

    public static String decodeInternalModel(final ScanResult scanResult) {
        int scaleType = checkScaleType(scanResult);
        // Unrecognized devices get an empty string, while recognized ones with too little data
        // keep the default "0000".
        if (scaleType == -1) {
            QNLogUtils.logAndWrite("ScaleBleUtils", "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        String internalModel = "0000";
        if (scaleType == 21 || scaleType == 22) {
            SparseArray<byte[]> data = scanResult.getScanRecord()
                    .getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                byte[] manufacturerSpecificData = data.valueAt(0);
                if (manufacturerSpecificData != null && manufacturerSpecificData.length > 16) {
                    // Types 21 and 22 need more than 16 bytes and read byte 14 before byte 13;
                    // %02X prints a negative byte as its unsigned value, so (byte) 0xA0 gives
                    // "A0".
                    internalModel = String.format("%02X%02X", manufacturerSpecificData[14], manufacturerSpecificData[13]);
                }
            }
        } else {
            SparseArray<byte[]> data = scanResult.getScanRecord()
                    .getManufacturerSpecificData();
            if (data != null && data.size() > 0) {
                byte[] manufacturerAdvData = data.valueAt(0);
                if (manufacturerAdvData != null && manufacturerAdvData.length > 1) {
                    internalModel = String.format("%02X%02X", manufacturerAdvData[0], manufacturerAdvData[1]);
                }
            }
        }
        QNLogUtils.log("ScaleBleUtils", "decodeInternalModel:" + internalModel);
        return internalModel;
    }

    public static boolean decodeState(ScanRecord scanRecord) {
        // Stays true when data is missing or short, and turns false only when byte 3 of the first
        // manufacturer entry is exactly 1.
        boolean state = true;
        SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();
        if (data != null && data.size() > 0) {
            byte[] manufacturerAdvData = data.valueAt(0);
            if (manufacturerAdvData != null && manufacturerAdvData.length > 3) {
                state = manufacturerAdvData[3] != 1;
            }
        }
        return state;
    }

}
