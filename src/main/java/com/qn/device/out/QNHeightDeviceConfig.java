/*
 * Carries what a height-and-weight station needs at connect time. Units default to kilograms and
 * centimetres and the voice language to 0, while user and Wi-Fi settings stay null until set. None
 * of the setters validate their input.
 */
package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * 连接身高体重一体机的参数：用户、配网参数、体重与身高单位、语音语言（0 不设置，1-3 语言）。
 */
public class QNHeightDeviceConfig {
    private QNUser user;
    private QNWiFiConfig wiFiConfig;
    /** QNUnit.WEIGHT_UNIT_* */
    private int weightUnit = QNUnit.WEIGHT_UNIT_KG;
    /** QNUnit.HEIGHT_UNIT_* */
    private int heightUnit = QNUnit.HEIGHT_UNIT_CM;
    private int voiceLanguage;

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public QNWiFiConfig getWiFiConfig() {
        return wiFiConfig;
    }

    public void setWiFiConfig(QNWiFiConfig wiFiConfig) {
        this.wiFiConfig = wiFiConfig;
    }

    public int getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getVoiceLanguage() {
        return voiceLanguage;
    }

    /**
     * Stored as given; the 0 to 3 range in the class comment is not enforced here.
     */
    public void setVoiceLanguage(int voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }
}
