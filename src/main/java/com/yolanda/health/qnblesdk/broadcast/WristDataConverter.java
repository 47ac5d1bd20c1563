/*
 * Static mappers from the band service's int states and decoded models to the types the app's
 * callbacks receive. convertCheckStatus turns a state code into a CheckStatus. The other three
 * take band info, daily health data and a live reading to QNBandInfo, QNHealthData and
 * QNRealTimeData. Each model mapper returns null for null input and otherwise fills a fresh object
 * with field-by-field copies, holding no state between calls.
 */
package com.yolanda.health.qnblesdk.broadcast;

import com.dravanex.wrist.model.WristInfo;
import com.dravanex.wrist.model.response.WristHealthData;
import com.dravanex.wrist.model.response.WristRealData;
import com.qn.device.constant.CheckStatus;
import com.yolanda.health.qnblesdk.bean.QNBandInfo;
import com.yolanda.health.qnblesdk.bean.QNHealthData;
import com.yolanda.health.qnblesdk.bean.QNRealTimeData;

/**
 * Turns the band service's states and decoded replies into what the app's callbacks get.
 */
public class WristDataConverter {

    /**
     * The states WristBleService broadcasts on action_wrist_state.
     */
    public static CheckStatus convertCheckStatus(int state) {
        // Any code other than the five listed, including 206 and any code not yet known, falls to
        // default and reads as a send-command failure, so a new state needs its own case here.
        switch (state) {
            case 10:
                // The band advertises its OTA address: an earlier upgrade did not finish.
                return CheckStatus.ERROR_DFU_FAIL;
            case 200:
                return CheckStatus.ERROR_BLUETOOTH_CLOSED;
            case 201:
                return CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            case 202:
                return CheckStatus.ERROR_BLE_CONNECT_OVERTIME;
            case 205:
                return CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            default:
                // 206: a command came while the band was not connected.
                return CheckStatus.ERROR_DEVICE_SEND_CMD_FAIL;
        }
    }

    /**
     * Renames as it copies: getWristVersion becomes the firmware version, getBatteryInfo the
     * battery and getCode the model code. A null input gives null, which callers must allow for.
     */
    public static QNBandInfo convertWristInfo(WristInfo wristInfo) {
        if (wristInfo == null) {
            return null;
        }
        QNBandInfo bandInfo = new QNBandInfo();
        bandInfo.setBleVersion(wristInfo.getBleVersion());
        bandInfo.setFirmwareVersion(wristInfo.getWristVersion());
        bandInfo.setBattery(wristInfo.getBatteryInfo());
        bandInfo.setCompanyCode(wristInfo.getCompanyCode());
        bandInfo.setModelCode(wristInfo.getCode());
        return bandInfo;
    }

    /**
     * Copies all thirteen fields (date, activity, sleep and heart) with no unit change or range
     * check, so the app sees whatever units and values the band decoding produced.
     */
    public static QNHealthData convertHealthData(WristHealthData data) {
        if (data == null) {
            return null;
        }
        QNHealthData healthData = new QNHealthData();
        healthData.setDate(data.getDate());
        healthData.setSteps(data.getSteps());
        healthData.setCalories(data.getCalories());
        healthData.setDistance(data.getDistance());
        healthData.setActiveTime(data.getActiveTime());
        healthData.setSleepStart(data.getSleepStart());
        healthData.setSleepEnd(data.getSleepEnd());
        healthData.setDeepSleep(data.getDeepSleep());
        healthData.setLightSleep(data.getLightSleep());
        healthData.setAwake(data.getAwake());
        healthData.setHeartAvg(data.getHeartAvg());
        healthData.setHeartMax(data.getHeartMax());
        healthData.setHeartMin(data.getHeartMin());
        return healthData;
    }

    /**
     * Maps the band's current-reading getters onto the plain real-time setters. Unlike the health
     * data, there is no date field to carry.
     */
    public static QNRealTimeData convertRealData(WristRealData data) {
        if (data == null) {
            return null;
        }
        QNRealTimeData realTimeData = new QNRealTimeData();
        realTimeData.setSteps(data.getCurStep());
        realTimeData.setCalories(data.getCurCalories());
        realTimeData.setDistance(data.getCurDistance());
        realTimeData.setActiveTime(data.getCurActiveTime());
        realTimeData.setHeartRate(data.getCurHeart());
        return realTimeData;
    }
}
