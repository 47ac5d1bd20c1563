/*
 * Keeps one process-wide set of result callbacks, listeners and a work mode value, so the code
 * that starts a request and the code that later delivers its result can meet through the same
 * object. Callers store a callback with a setter and read it back with the matching getter; each
 * slot holds one reference, so a new setter call replaces the earlier one. Access to the fields is
 * not synchronized.
 */
package com.yolanda.health.qnblesdk.broadcast;

import com.yolanda.health.qnblesdk.bean.QNBandInfo;
import com.yolanda.health.qnblesdk.bean.QNHealthData;
import com.yolanda.health.qnblesdk.bean.QNRealTimeData;
import com.yolanda.health.qnblesdk.listener.QNBandEventListener;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNObjCallback;
import com.qn.device.listener.QNResultCallback;

import java.util.List;

/***
 *各种返回接口的注册管理类
 *
 */
public class CallbackRegistry {

    private QNResultCallback resultCallback;
    private QNObjCallback<Boolean> booleanCallback;
    private QNObjCallback<QNBandInfo> bandInfoCallback;
    private QNObjCallback<Integer> integerCallback;
    private QNObjCallback<QNRealTimeData> realTimeDataCallback;
    private QNObjCallback<QNHealthData> healthDataCallback;
    private QNObjCallback<List<QNHealthData>> healthDataListCallback;
    private QNBandEventListener bandEventListener;
    private QNBleConnectionChangeListener connectionChangeListener;
    private int workMode;

    /**
     * Private so that every caller goes through getInstance.
     */
    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily under the JVM's class-initialisation rules.
     */
    private static class InstanceHolder {
        private static CallbackRegistry instance = new CallbackRegistry();
    }

    /**
     * Resets only the result, boolean, band info, health data and health data list callbacks; the
     * integer and real time data callbacks, both listeners and the work mode keep their values.
     */
    public void clearCallbacks() {
        resultCallback = null;
        booleanCallback = null;
        bandInfoCallback = null;
        healthDataCallback = null;
        healthDataListCallback = null;
    }

    /**
     * Reads 0 until setWorkMode is called; clearCallbacks does not reset it.
     */
    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    /**
     * Returns null before any setter call or after clearCallbacks, so callers check it before
     * invoking.
     */
    public QNResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(QNResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public QNObjCallback<Boolean> getBooleanCallback() {
        return booleanCallback;
    }

    public void setBooleanCallback(QNObjCallback<Boolean> booleanCallback) {
        this.booleanCallback = booleanCallback;
    }

    public QNObjCallback<QNBandInfo> getBandInfoCallback() {
        return bandInfoCallback;
    }

    public void setBandInfoCallback(QNObjCallback<QNBandInfo> bandInfoCallback) {
        this.bandInfoCallback = bandInfoCallback;
    }

    public QNObjCallback<Integer> getIntegerCallback() {
        return integerCallback;
    }

    public void setIntegerCallback(QNObjCallback<Integer> integerCallback) {
        this.integerCallback = integerCallback;
    }

    public QNObjCallback<QNRealTimeData> getRealTimeDataCallback() {
        return realTimeDataCallback;
    }

    public void setRealTimeDataCallback(QNObjCallback<QNRealTimeData> realTimeDataCallback) {
        this.realTimeDataCallback = realTimeDataCallback;
    }

    public QNObjCallback<QNHealthData> getHealthDataCallback() {
        return healthDataCallback;
    }

    public void setHealthDataCallback(QNObjCallback<QNHealthData> healthDataCallback) {
        this.healthDataCallback = healthDataCallback;
    }

    public QNObjCallback<List<QNHealthData>> getHealthDataListCallback() {
        return healthDataListCallback;
    }

    public void setHealthDataListCallback(QNObjCallback<List<QNHealthData>> healthDataListCallback) {
        this.healthDataListCallback = healthDataListCallback;
    }

    public QNBandEventListener getBandEventListener() {
        return bandEventListener;
    }

    public void setBandEventListener(QNBandEventListener bandEventListener) {
        this.bandEventListener = bandEventListener;
    }

    public QNBleConnectionChangeListener getConnectionChangeListener() {
        return connectionChangeListener;
    }

    public void setConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        this.connectionChangeListener = connectionChangeListener;
    }
}
