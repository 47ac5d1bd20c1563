/*
 * Shared constants: gender strings, calculation mode codes (normal 0, athlete 1) and the accepted
 * BLE device names.
 */
package com.yolanda.health.qnblesdk.constant;

import java.util.Arrays;
import java.util.List;

public interface QNInfoConst {

	/* 性别相关 */
	String GENDER_MAN = "male";
	String GENDER_WOMAN = "female";

	/* 计算逻辑相关，普通模式、运动员模式 */
	int CALC_NORMAL = 0;
	int CALC_ATHLETE = 1;

	List<String> QN_DEVICE_BLE_NAMES = Arrays.asList("QN-Scale", "QN-Scale1");
}
