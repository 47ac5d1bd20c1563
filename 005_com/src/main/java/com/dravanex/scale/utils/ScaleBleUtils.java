/*
 * Reads BLE advertisement data to recognise supported scales and to decode fields from the first
 * manufacturer-specific entry. Recognition needs one of the two service UUIDs from BleConst;
 * isQNScale also needs company ID ffff, while checkScaleType reads byte 12 of the manufacturer
 * data. The decode methods fall back to fixed defaults ("0000", or double-person mode) when the
 * data is absent or too short.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;

import java.util.List;

/**
 * 蓝牙设备工具类
 */
public class ScaleBleUtils {

	// 判断是否是支持的秤设备（不特指某种类型）
	public static boolean isQNScale(ScanResult scanResult) {
		ScanRecord scanRecord = scanResult.getScanRecord();
		List<ParcelUuid> serviceUUIDList = scanRecord.getServiceUuids();

		// && binds tighter than ||, so this rejects a null list or one that holds neither service
		// UUID.
		if (serviceUUIDList == null ||
			!serviceUUIDList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) && !serviceUUIDList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))) {

			QNLogUtils.log("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
			return false;
		}

		String companyID = decodeCompanyID(scanRecord);
		// The key is compared as lowercase hex without leading zeros, as Integer.toHexString
		// produces it, so key 0xFFFF matches "ffff".
		return companyID.equalsIgnoreCase("ffff");
	}

	// 判断秤类型
	public static int checkScaleType(ScanResult scanResult) {
		ScanRecord scanRecord = scanResult.getScanRecord();
		List<ParcelUuid> serviceUUIDList = scanRecord.getServiceUuids();

		if (serviceUUIDList == null || !serviceUUIDList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) && !serviceUUIDList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))) {
			QNLogUtils.log("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
			// -1 means not a supported scale; 0 means supported but the type byte is missing or
			// not 0x30; 1 means byte 12 equals 0x30.
			return -1;
		}

		SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
		if (manufacturerData == null || manufacturerData.size() <= 0) {
			return 0;
		}

		byte[] dataBytes = manufacturerData.valueAt(0);
		// At least 13 bytes are needed for index 12 to exist.
		if (dataBytes == null || dataBytes.length <= 12) {
			return 0;
		}

		byte scaleTypeByte = dataBytes[12];
		return scaleTypeByte == 0x30 ? 1 : 0;
	}

	// 解码厂商id
	public static String decodeCompanyID(ScanRecord scanRecord) {
		String companyId = "0000";

		SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();

		if (manufacturerData != null && manufacturerData.size() > 0) {
			// Only the first entry's key is used, and toHexString drops leading zeros, so key
			// 0x00AB gives "ab".
			companyId = Integer.toHexString(manufacturerData.keyAt(0));
		}

		QNLogUtils.log("ScaleBleUtils", "decodeCompanyID:" + companyId);
		return companyId;
	}

	public static String decodeInternalModel(ScanRecord scanRecord) {
		String internalModel = "0000";

		SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
		if (manufacturerData != null && manufacturerData.size() > 0) {
			byte[] dataBytes = manufacturerData.valueAt(0);
			if (dataBytes != null && dataBytes.length > 1) {
				// The first two bytes as uppercase hex; Formatter treats bytes as unsigned here,
				// so {0x01, (byte) 0xA2} gives "01A2".
				internalModel = String.format("%02X%02X", dataBytes[0], dataBytes[1]);
			}
		}

		QNLogUtils.log("ScaleBleUtils", "decodeInternalModel:" + internalModel);
		return internalModel;
	}

	/**
	 * @return 单双人测量状态，true双人秤，单人false
	 */
	public static boolean decodeState(ScanRecord scanRecord) {
		boolean isDoubleModel = true;

		SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
		if (manufacturerData != null && manufacturerData.size() > 0) {
			byte[] dataBytes = manufacturerData.valueAt(0);
			if (dataBytes != null && dataBytes.length > 3) {
				// Any value other than 0x01 at byte 3 means double-person; data shorter than 4
				// bytes keeps the default of true.
				isDoubleModel = dataBytes[3] != 0x01;
			}
		}

		return isDoubleModel;
	}
}
