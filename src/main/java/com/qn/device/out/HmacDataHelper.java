/*
 * Static, package-private helpers for measuring from an hmac string. Each parser passes the string
 * through YLPacker.unpack, reads the result as a JSON object and builds a device, or two
 * eight-electrode resistance records, from named keys. getMeasureMethod picks the algorithm number
 * from the user and the device, and toBleUser hands the conversion to QNUser. A missing required
 * key or an unparsable time reaches the caller as JSONException or ParseException.
 */
package com.qn.device.out;

import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.qn.device.util.AlgorithmUtils;
import com.yl.pack.YLPacker;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * hmac 数据的解析：设备、用户、测量方法与八电极阻抗（calculateScaleDataByHmac 使用）。
 */
class HmacDataHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private HmacDataHelper() {
    }

    /**
     * hmac 中的型号和 mac 构建设备
     */
    static QNBleDevice parseDevice(String hmac) throws JSONException {
        JSONObject json = new JSONObject(YLPacker.unpack(hmac));
        // model_id is required and getString throws JSONException without it, whereas optString
        // lets a missing mac pass without throwing.
        return new QNBleDevice().updateModel(json.getString("model_id"), json.optString("mac"));
    }

    static BleUser toBleUser(QNUser user, Boolean isUserScale) {
        return user.toBleUser(user, isUserScale);
    }

    /**
     * 测量方法，优先级从低到高：体型目标匹配，匹配为 0 或 10 时取设备默认算法，设备类型 8 与 12，
     * 最后是有效的 selfhood。匹配失败返回 -1。
     */
    static int getMeasureMethod(QNUser user, QNBleDevice device) {
        // A -1 from the shape and goal match returns at once, so no device rule or selfhood can
        // replace it.
        int method = AlgorithmUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (method == -1) {
            return -1;
        }
        if (method == 0 || method == 10) {
            method = device.getDefaultAlgorithm();
        }
        // Device type overrides both the match and the default algorithm. Example: a match of 3 on
        // a type 12 device becomes 1; on a type 8 device it becomes 8.
        int type = device.getDeviceType();
        if (type == 8) {
            method = 8;
        } else if (type == 12) {
            method = 1;
        }
        // Checked last, so a valid selfhood replaces every earlier choice, device type included,
        // but only when the match was not -1.
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        return method;
    }

    /**
     * 本次与上次测量的八电极阻抗；没有上次 hmac 时上次的各值为 0
     */
    static Pair<EightResistanceData, EightResistanceData> parseEightResistances(String hmac, String lastHmac)
            throws JSONException, ParseException {
        EightResistanceData last = new EightResistanceData();
        // TextUtils.isEmpty treats null and an empty string alike; either one leaves last as the
        // freshly built object.
        if (!TextUtils.isEmpty(lastHmac)) {
            last = parseEightResistance(new JSONObject(YLPacker.unpack(lastHmac)));
        }
        // The pair's first item is this measurement and its second the previous one. The last hmac
        // is parsed first, so a bad last hmac throws before the current one is read.
        return new Pair<>(parseEightResistance(new JSONObject(YLPacker.unpack(hmac))), last);
    }

    private static EightResistanceData parseEightResistance(JSONObject json) throws JSONException, ParseException {
        EightResistanceData data = new EightResistanceData();
        // getDouble throws on a missing or non-numeric value, so all eleven numeric keys must be
        // present.
        data.setWeight(json.getDouble("weight"));
        data.setResistanceRH20(json.getDouble("res20_right_arm"));
        data.setResistanceLH20(json.getDouble("res20_left_arm"));
        data.setResistanceT20(json.getDouble("res20_trunk"));
        data.setResistanceRF20(json.getDouble("res20_right_leg"));
        data.setResistanceLF20(json.getDouble("res20_left_leg"));
        data.setResistanceRH100(json.getDouble("res100_right_arm"));
        data.setResistanceLH100(json.getDouble("res100_left_arm"));
        data.setResistanceT100(json.getDouble("res100_trunk"));
        data.setResistanceRF100(json.getDouble("res100_right_leg"));
        data.setResistanceLF100(json.getDouble("res100_left_leg"));
        // measure_time 为 "yyyy-MM-dd HH:mm:ss" 文本或秒数，时间戳取秒
        Object measureTime = json.get("measure_time");
        // Text times are parsed in the default time zone, and the milliseconds are divided down to
        // whole seconds: a parse giving 1700000000123 ms stores 1700000000.
        if (measureTime instanceof String) {
            data.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTime).getTime() / 1000);
        } else {
            // Any non-string value goes through its text as whole seconds; a value written as a
            // fraction, such as a Double, makes parseLong throw NumberFormatException.
            data.setTimestamp(Long.parseLong(measureTime.toString()));
        }
        return data;
    }
}
