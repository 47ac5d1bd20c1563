/*
 * Sorts BLE scan results from scales into scale types and reads single fields out of their
 * advertisements. checkScaleType is the central method. On each path that accepts a device, the
 * key of the first manufacturer-data entry must be ffff or 01a8. The type then comes from the
 * local name, from a fixed five-byte prefix and one bit of the raw record, or from the service
 * UUIDs plus a kind byte in the manufacturer payload. isQNScale and
 * decodeInternalModel(ScanResult) build on that result, and every WSP getter reads through
 * wspByte, which turns a missing payload or a short one into 0. Nothing is stored between calls.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.BroadcastConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.WspOTAInfo;

import java.util.List;

public class ScaleBleUtils {


    /**
     * 检测是否为公司的蓝牙设备
     *
     * @param scanResult 扫描回调的数据
     * @return true 属于 false 不属于
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // This is true for every accepted type, including the default BLE type that checkScaleType
        // gives to unknown kind bytes.
        return checkScaleType(scanResult) != ScaleType.SCALE_ERROR_COMPANY;
    }

    /**
     * SparseArray keeps its keys in ascending order, so with several manufacturer entries keyAt(0)
     * is the lowest company id advertised. 0 means no entry was found, and 0 fails every company
     * check in this class.
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {//厂商ID
        int companyID = 0;
        SparseArray<byte[]> rawDatas = scanRecord.getManufacturerSpecificData();
        if (rawDatas != null && rawDatas.size() > 0) {
            companyID = rawDatas.keyAt(0);
            QNLogUtils.log("ScaleBleUtils", "decodeCompanyID:" + Integer.toHexString(companyID));
        }
        return companyID;
    }

    /**
     * 判断扫描到的设备类型
     * @param scanResult 扫描回调的数据
     * @return -1：不是公司设备，否则为设备类型 (a {@link ScaleType} code)
     */
    public static int checkScaleType(ScanResult scanResult) {
        // Devices named exactly "QN-S3" are typed from the raw record bytes (120 or 121), the kitchen
        // broadcast scale by its name (123). All others are typed from service UUIDs and
        // manufacturer data.
        String localName = scanResult.getLocalName();
        // On this path the name is not enough: the company check still applies, but no service
        // UUIDs or payload bytes are read.
        if (ScaleAdvertiseConst.NAME_BROADCAST_FOODIET.equals(localName)) {
            int companyId = decodeCompanyID(scanResult.getScanRecord());
            // Integer.parseInt("ffff", 16) is 65535 and "01a8" is 424. The same pair of ids is
            // tested on every accepting path and again in isAutoAdjustScale.
            boolean isCompanyOk = (companyId == Integer.parseInt("ffff", 16)
                    || companyId == Integer.parseInt("01a8", 16));
            return isCompanyOk ? ScaleType.SCALE_BROADCAST_SINGLE_FOODIET : ScaleType.SCALE_ERROR_COMPANY;
        }
        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
                return ScaleType.SCALE_ERROR_COMPANY;
            }
            int companyId = decodeCompanyID(scanResult.getScanRecord());
            boolean isCompanyOk = (companyId == Integer.parseInt("ffff", 16)
                    || companyId == Integer.parseInt("01a8", 16));
            if (!isCompanyOk) {
                return ScaleType.SCALE_ERROR_COMPANY;
            }
            // Offsets on this path point into the whole raw record from getBytes(), not into the
            // manufacturer payload that the other methods read.
            byte[] scanRecord = scanResult.getScanRecord().getBytes();
            // The record must hold more than 30 bytes because bytes 0–4 and byte 20 are read from
            // it. A 31-byte record passes; a 30-byte one is rejected.
            if (scanRecord == null || scanRecord.length <= 30) {
                return ScaleType.SCALE_ERROR_COMPANY;
            }
            // For a negative Byte, %02X adds 256 first, so (byte) 0xFF prints as "FF" and each
            // byte always gives exactly two upper-case digits to compare with the prefix.
            String format = String.format("%02X%02X%02X%02X%02X", scanRecord[0], scanRecord[1], scanRecord[2], scanRecord[3], scanRecord[4]);
            if (!format.equals(BroadcastConst.MANUFACTURER_DATA_PREFIX)) {
                return ScaleType.SCALE_ERROR_COMPANY;
            }
            // The top bit of byte 20 picks the type. For example, 0x80 gives 121 and 0x7F gives 120;
            // sign extension on the shift does not change the masked bit.
            boolean isDouble = ((scanRecord[20] >> 7 & 0x01) == 0x01);
            if (isDouble) {
                return ScaleType.SCALE_BROADCAST_DOUBLE;
            } else {
                return ScaleType.SCALE_BROADCAST_SINGLE;
            }
        } else {
            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
            // Any one of the three services qualifies. ParcelUuid compares the wrapped UUID, so
            // new instances built here match the ones in the record.
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)))) {
                SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
                    return ScaleType.SCALE_ERROR_COMPANY;
                }
                int companyId = decodeCompanyID(scanResult.getScanRecord());
                boolean isCompanyOk = (companyId == Integer.parseInt("ffff", 16)
                        || companyId == Integer.parseInt("01a8", 16));
                if (!isCompanyOk) {
                    return ScaleType.SCALE_ERROR_COMPANY;
                }
                // Type 100 is also returned when the payload is null or has 11 bytes or fewer.
                int scaleType = ScaleType.SCALE_BLE_DEFAULT;
                // valueAt(0) is the entry whose key decodeCompanyID just checked, so the kind byte
                // always comes from the approved company's payload.
                byte[] rawData = manufacturerSpecificData.valueAt(0);
                if (rawData == null) return scaleType;
                if (rawData.length > ScaleAdvertiseConst.INDEX_DEVICE_KIND) {
                    // The kind is a character: '0' (0x30), not numeric zero, is the double scale.
                    switch (rawData[ScaleAdvertiseConst.INDEX_DEVICE_KIND]) {
                        case ScaleAdvertiseConst.KIND_DOUBLE:
                            scaleType = ScaleType.SCALE_BLE_DOUBLE;
                            break;
                        case ScaleAdvertiseConst.KIND_WSP:
                            scaleType = ScaleType.SCALE_BLE_DOUBLE_WSP;
                            break;
                        case ScaleAdvertiseConst.KIND_NEW_WSP:
                            scaleType = ScaleType.SCALE_BLE_NEW_DOUBLE_WSP;
                            break;
                        case ScaleAdvertiseConst.KIND_NEW_WSP_BATHROOM:
                            scaleType = ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
                            break;
                        case ScaleAdvertiseConst.KIND_VA_EIGHT:
                            scaleType = ScaleType.SCALE_BLE_VA_EIGHT;
                            break;
                        case ScaleAdvertiseConst.KIND_FOODIET:
                            scaleType = ScaleType.SCALE_BLE_FOODIET;
                            break;
                        case ScaleAdvertiseConst.KIND_EIGHT_ELECTRODES:
                            scaleType = ScaleType.SCALE_BLE_EIGHT_ELECTRODES;
                            break;
                        case ScaleAdvertiseConst.KIND_VA:
                            scaleType = ScaleType.SCALE_BLE_VA;
                            break;
                        case ScaleAdvertiseConst.KIND_VA_TN:
                            scaleType = ScaleType.SCALE_BLE_VA_TN;
                            break;
                        // An unknown kind byte is not rejected. It falls back to the default BLE
                        // type, so such a device still counts as a company scale.
                        default:
                            scaleType = ScaleType.SCALE_BLE_DEFAULT;
                            break;
                    }
                }
                return scaleType;
            } else {
                // The whole scan result is logged for devices that carry none of the three
                // services.
                QNLogUtils.log("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
                return ScaleType.SCALE_ERROR_COMPANY;
            }
        }
    }

    /**
     * 解析内部型号
     *
     * @param scanResult 扫描回调的数据
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        String internalModel = "0000";
        int scaleType = checkScaleType(scanResult);
        // A rejected device gives "" here. An accepted device whose payload is too short gives
        // "0000", so callers can tell the two cases apart.
        if (scaleType == ScaleType.SCALE_ERROR_COMPANY) {//不是公司设备
            QNLogUtils.logAndWrite("ScaleBleUtils", "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        // Broadcast scales carry the model at payload bytes 13 and 14, printed high byte first.
        // For example, byte 13 = 0x34 and byte 14 = 0x12 give "1234".
        if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE || scaleType == ScaleType.SCALE_BROADCAST_DOUBLE) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] rawData = manufacturerSpecificData.valueAt(0);
                // The payload must be longer than 16 bytes, so a 15- or 16-byte payload keeps
                // "0000" even though index 14 exists.
                if (rawData != null && rawData.length > 16) {
                    internalModel = String.format("%02X%02X", rawData[14], rawData[13]);
                }
            }
        } else {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                byte[] rawData = manufacturerSpecificData.valueAt(0);
                // Every other type reads bytes 0 and 1 in order, as
                // decodeInternalModel(ScanRecord) does: 0x01, 0x02 gives "0102".
                if (rawData != null && rawData.length > 1) {
                    internalModel = String.format("%02X%02X", rawData[0], rawData[1]);
                }
            }
        }
        QNLogUtils.log("ScaleBleUtils", "decodeInternalModel:" + internalModel);
        return internalModel;
    }


    /**
     * The result is false only when payload byte 3 equals 1. Missing data, or a payload of 3 bytes
     * or fewer, gives true.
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

    /**
     * The internal model from the first manufacturer payload, "%02X%02X" of its first two bytes;
     * "0000" when there is none.
     */
    public static String decodeInternalModel(ScanRecord scanRecord) {
        // Unlike the ScanResult overload, this method makes no company or type check.
        String deviceModel = "0000";
        SparseArray<byte[]> array = scanRecord.getManufacturerSpecificData();
        if (array != null && array.size() > 0) {
            byte[] deviceModelBytes = array.valueAt(0);
            if (deviceModelBytes != null && deviceModelBytes.length > 1) {
                deviceModel = String.format("%02X%02X", deviceModelBytes[0], deviceModelBytes[1]);
            }
        }
        QNLogUtils.log("ScaleBleUtils", "decodeInternalModel:" + deviceModel);
        return deviceModel;
    }

    /**
     * Number of user places of a WSP scale (0 when it does not say).
     */
    public static int getWSPToTalNumber(ScanResult scanResult) {
        // The users byte holds two nibbles. For example, 0x53 gives 5 places in total here and 3
        // taken from getWSPRegisterNumber, so each count ranges from 0 to 15.
        return (wspByte(scanResult, ScaleAdvertiseConst.INDEX_WSP_USERS) >> 4) & 0x0F;
    }

    /**
     * Number of user places taken on a WSP scale.
     */
    public static int getWSPRegisterNumber(ScanResult scanResult) {
        return wspByte(scanResult, ScaleAdvertiseConst.INDEX_WSP_USERS) & 0x0F;
    }

    /**
     * Each WSP capability getter tests one mask against the flags byte through wspFlag. A payload
     * too short to reach that byte makes every one of them return false.
     */
    public static boolean getWspSupportBow(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_BOW);
    }

    public static boolean isWspSupportEight(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_EIGHT);
    }

    public static boolean isWspsupportHttps(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_HTTPS);
    }

    public static boolean isWspSupportReadDeviceInfo(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_READ_DEVICE_INFO);
    }

    public static boolean isWspSupportReadSN(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_READ_SN);
    }

    public static boolean isWspSupportIdentifyWeight(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_IDENTIFY_WEIGHT);
    }

    public static boolean isWspSupportVisitorResistanceAdjust(ScanResult scanResult) {
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_VISITOR_RESISTANCE_ADJUST);
    }

    /**
     * Non-null (TRUE) when the WSP scale upgrades over BLE; null when it does not say so.
     */
    public static Boolean isWspSupportBleOTA(ScanResult scanResult) {
        // This method never returns Boolean.FALSE, so a caller that unboxes the result must check
        // for null first.
        return wspFlag(scanResult, ScaleAdvertiseConst.FLAG_WSP_BLE_OTA) ? Boolean.TRUE : null;
    }

    /**
     * The versions a WSP scale advertises; null when its payload ends before them.
     */
    public static WspOTAInfo getWspOTAInfo(ScanResult scanResult) {
        SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
        if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
            return null;
        }
        byte[] rawData = manufacturerSpecificData.valueAt(0);
        if (rawData == null || rawData.length <= ScaleAdvertiseConst.INDEX_WSP_SCALE_VERSION) {
            return null;
        }
        WspOTAInfo wspOTAInfo = new WspOTAInfo();
        // Masking with 0xFF stores each version as 0–255. For example, byte 0xC8 becomes 200, not
        // -56.
        wspOTAInfo.setCurrent_firmware_version(rawData[ScaleAdvertiseConst.INDEX_WSP_FIRMWARE_VERSION] & 0xFF);
        wspOTAInfo.setHardware_model(rawData[ScaleAdvertiseConst.INDEX_WSP_HARDWARE_MODEL] & 0xFF);
        wspOTAInfo.setScaleVersion(rawData[ScaleAdvertiseConst.INDEX_WSP_SCALE_VERSION] & 0xFF);
        return wspOTAInfo;
    }

    /**
     * A scale that adjusts its resistance itself: company ffff or 01a8 and the device kind
     * {@link ScaleAdvertiseConst#KIND_AUTO_ADJUST}, with or without the QN service UUIDs.
     */
    public static boolean isAutoAdjustScale(ScanResult scanResult) {
        SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
        if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
            return false;
        }
        int companyId = decodeCompanyID(scanResult.getScanRecord());
        // This accepts the same two company ids as checkScaleType, written here as hex literals.
        if (companyId != 0xffff && companyId != 0x01a8) {
            return false;
        }
        byte[] rawData = manufacturerSpecificData.valueAt(0);
        return rawData != null && rawData.length > ScaleAdvertiseConst.INDEX_DEVICE_KIND
                && rawData[ScaleAdvertiseConst.INDEX_DEVICE_KIND] == ScaleAdvertiseConst.KIND_AUTO_ADJUST;
    }

    /**
     * Devices the SDK connects that checkScaleType does not type: the height scale, known by its
     * name.
     */
    public static boolean isExtraSupportedDevice(ScanResult scanResult) {
        // Because the constant comes first in the equals call, a null local name gives false
        // instead of throwing.
        return ScaleAdvertiseConst.NAME_HEIGHT_SCALE.equals(scanResult.getLocalName());
    }

    /**
     * The model id of a device that checkScaleType does not type (the height scale): the first two
     * bytes of its manufacturer payload, as decodeInternalModel(ScanRecord) reads them.
     */
    public static String decodeModelId(ScanResult scanResult) {
        return decodeInternalModel(scanResult.getScanRecord());
    }

    private static boolean wspFlag(ScanResult scanResult, int flag) {
        // Any set bit of the mask counts. With flags 0x05, mask 0x04 gives true and mask 0x02
        // gives false.
        return (wspByte(scanResult, ScaleAdvertiseConst.INDEX_WSP_FLAGS) & flag) != 0;
    }

    /**
     * The payload byte at index, unsigned; 0 when the payload is shorter.
     */
    private static int wspByte(ScanResult scanResult, int index) {
        SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
        if (manufacturerSpecificData == null || manufacturerSpecificData.size() <= 0) {
            return 0;
        }
        byte[] rawData = manufacturerSpecificData.valueAt(0);
        // An index equal to the length is already out of range, which is why the test is <= index.
        if (rawData == null || rawData.length <= index) {
            return 0;
        }
        return rawData[index] & 0xFF;
    }

}
