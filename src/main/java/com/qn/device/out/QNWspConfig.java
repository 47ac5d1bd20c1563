/*
 * Mutable settings for connecting a WSP scale, with no logic of its own; setters store values
 * unchanged. deleteUsers starts as an empty list, while the user, Wi-Fi, firmware, URL and
 * coordinate references start null. All the flags start false. Coordinates are kept as strings,
 * with no parsing or range check.
 */
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * 连接 WSP（WiFi 双模）秤的参数：当前用户、是否游客/修改/注册、要删除的用户编号、
 * 配网参数、固件升级、经纬度与秤端显示设置。
 */
public class QNWspConfig {
    /**
     * Its index and secret, with isVisitor, isChange and isRegist, describe how this user is
     * treated on the scale.
     */
    private QNUser curUser;
    private boolean isVisitor;
    private boolean isChange;
    private boolean isRegist;
    /** never null: connectWspDevice asks it isEmpty() whether the app gave any */
    private List<Integer> deleteUsers = new ArrayList<>();
    private QNWiFiConfig wifiConfig;
    private QNBleOTAConfig otaConfig;
    /**
     * Separate from QNWiFiConfig.serveUrl, which is the field checkServerVail tests.
     */
    private String dataUrl;
    private String otaUrl;
    private String encryption;
    /**
     * Kept as text such as "121.47"; it is not parsed here.
     */
    private String longitude;
    private String latitude;
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;
    private boolean readSN;
    private boolean delayScreenOff;

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    public void setVisitor(boolean visitor) {
        isVisitor = visitor;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    public boolean isRegist() {
        return isRegist;
    }

    public void setRegist(boolean regist) {
        isRegist = regist;
    }

    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    /**
     * Replaces the default list; the list passed in is kept by reference, so later changes to it
     * show up here.
     */
    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public boolean isBleTransfer() {
        return bleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }
}
