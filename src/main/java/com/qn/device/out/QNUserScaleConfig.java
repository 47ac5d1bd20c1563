/*
 * A plain mutable bag of settings for connecting a user scale, with no logic of its own. The
 * setters store values unchanged, so nothing here rules out combinations such as visitor and
 * register both being true. deleteUsers starts as an empty list while userlist and the other
 * references start null. buzzerMode defaults to QNBuzzerMode.DEFAULT, qnAreaType to 0 and every
 * flag to false. Lists passed to the setters are kept by reference, not copied.
 */
package com.qn.device.out;

import com.qn.device.constant.QNBuzzerMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 连接用户秤（VA 秤）的参数：当前用户与已注册用户、是否游客/修改/注册、要删除的用户编号、
 * 配网与固件升级、蜂鸣器、关闭测脂、长期有效、抱婴模式和地区。
 */
public class QNUserScaleConfig {
    /**
     * The user to measure or register; in QNUser.toBleUser, an index and secret of 0 mark a
     * visitor on a user scale.
     */
    private QNUser curUser;
    /**
     * Null until set, unlike deleteUsers, which starts empty.
     */
    private List<QNUser> userlist;
    private boolean isVisitor;
    private boolean isChange;
    private boolean isRegist;
    /**
     * Holds scale-side user numbers, the same numbers QNUser.index carries (1-8).
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    private QNWiFiConfig wifiConfig;
    /**
     * Firmware bytes and version number, given to the scale as a QNBleOTAConfig.
     */
    private QNBleOTAConfig otaConfig;
    private String otaUrl;
    /**
     * Kept as a string and returned exactly as set.
     */
    private String encryption;
    private boolean readSN;
    private boolean delayScreenOff;
    /**
     * Defaults to a value rather than null, so a reader always gets a mode unless null is set
     * explicitly.
     */
    private QNBuzzerMode buzzerMode = QNBuzzerMode.DEFAULT;
    private boolean closeMeasureFat;
    private boolean longTimeValid;
    private boolean babyCarryingModel;
    /** QNAreaType 的 code */
    private int qnAreaType;

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public List<QNUser> getUserlist() {
        return userlist;
    }

    public void setUserlist(List<QNUser> userlist) {
        this.userlist = userlist;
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
     * Keeps the list passed in, so later changes the caller makes to that list show up here.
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

    public QNBuzzerMode getBuzzerMode() {
        return buzzerMode;
    }

    public void setBuzzerMode(QNBuzzerMode buzzerMode) {
        this.buzzerMode = buzzerMode;
    }

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isLongTimeValid() {
        return longTimeValid;
    }

    public void setLongTimeValid(boolean longTimeValid) {
        this.longTimeValid = longTimeValid;
    }

    public boolean isBabyCarryingModel() {
        return babyCarryingModel;
    }

    public void setBabyCarryingModel(boolean babyCarryingModel) {
        this.babyCarryingModel = babyCarryingModel;
    }

    public int getQnAreaType() {
        return qnAreaType;
    }

    public void setQnAreaType(int qnAreaType) {
        this.qnAreaType = qnAreaType;
    }
}
