/*
 * Byte and integer conversions for the scale code: a MAC string becomes its byte values in reverse
 * order, an integer becomes a big-endian byte array, a payload is split into a first chunk and
 * fixed-size follow-on chunks, and bytes are widened to signed ints.
 */
package com.dravanex.scale.utils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;

/**
 * 转换工具类，内部使用
 */
public class ConvertUtils {
	/**
	 * Parses each colon-separated part as hex and stores it in reverse order, so "AA:BB:CC" yields
	 * {0xCC, 0xBB, 0xAA}; a part that is not hex throws NumberFormatException.
	 */
	public static int[] convertMacToInts(String mac) {
		String[] strMac = mac.split(":");
		int[] result = new int[strMac.length];

		for (int i = 0; i < strMac.length; i++) {
			int temp = Integer.parseInt(strMac[i], 16);
			result[strMac.length - 1 - i] = temp;

			QNLogUtils.log("convertMacToInts:" + Integer.toHexString(temp) + ";i:" + i);
		}

		return result;
	}

	/**
	 * 将整数转换为字节数组
	 */
	public static byte[] int2Bytes(int intValue, int byteLength) {
		byte[] b = new byte[byteLength];
		for (int i = 0; i < byteLength; i++) {
			// Big-endian: the first byte takes the highest shift, so 0x1234 with length 2 gives
			// b[0]=0x12 and b[1]=0x34.
			int offset = (b.length - i - 1) * 8;
			b[i] = (byte) ((intValue >> offset) & 0xFF);
		}

		return b;
	}

	public static ArrayList<byte[]> splitArray(byte[] data, int first, int item) {
		int arrayCount = 1;
		// When data is no longer than first, the count stays 1 and the same array is returned
		// unsplit.
		if (data.length > first) {
			arrayCount = arrayCount + ((data.length - first) / item);
			if ((data.length - first) % item != 0) {
				arrayCount++;
			}
		}

		ArrayList<byte[]> array = new ArrayList<>(arrayCount);
		if (arrayCount == 1) {
			array.add(data);

			return array;
		}

		int index = 0;
		for (int i = 0; i < arrayCount; i++) {
			int arrayLength = item;
			if (i == 0) {
				arrayLength = first;
			} else if (i == arrayCount - 1) {
				// Takes what remains after the first chunk and the i-1 middle chunks: length 25,
				// first 10, item 8 gives 3 chunks of 10, 8 and 25-10-8=7.
				arrayLength = data.length - first - item * Math.abs(1 - i);
			}

			byte[] arrayItem = new byte[arrayLength];

			QNLogUtils.log("ConvertUtils", "splitArray--size:" + arrayLength);
			System.arraycopy(data, index, arrayItem, 0, arrayLength);
			array.add(arrayItem);

			index = index + arrayLength;
		}

		return array;
	}

	public static int[] bytes2Ints(byte[] datas) {
		if (datas == null) {
			return null;
		}

		int[] ints = new int[datas.length];
		for (int i = 0; i < datas.length; i++) {
			// Bytes are sign-extended, so 0xFF becomes -1.
			ints[i] = datas[i];
		}

		return ints;
	}
}
