/*
 * Holds a user's profile and scale-side account data and converts it to and from BleUser.
 * buildUser overwrites the eleven app-supplied fields in one call and returns this for chaining;
 * it leaves selfhood, measureFat and adjustBodyAge as they were. toBleUser maps gender to 1 or 0
 * and carries height, birthday, athlete type, index and key. fromBleUser does the reverse and also
 * stores the scale's algorithm in selfhood.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * 用户资料。由 QNBleApi.buildUser 校验参数后建立，连接设备时经 toBleUser 换成秤端的 BleUser；
 * 秤上存储的用户（BleUser）经 fromBleUser 换回。
 */
public class QNUser {
    private String userId;
    /** 身高（cm） */
    private int height;
    /** "male" 或 "female" */
    private String gender;
    private Date birthDay;
    /** 0 普通，1 运动员 */
    private int athleteType;
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    /** 衣物重量（kg） */
    private double clothesWeight;
    /** 用户秤上的用户编号（1-8），0 表示未注册 */
    private int index;
    /** 用户秤上的用户密钥（1-9999） */
    private int secret;
    private QNIndicateConfig indicateConfig;
    /** 用户自己的算法（秤上存储的用户带来），大于 0 时优先于体型与目标匹配的算法 */
    private int selfhood;
    /** 是否测量体脂 */
    private boolean measureFat = true;
    /** 支持的秤是否按用户调整身体年龄 */
    private boolean adjustBodyAge;

    /**
     * No validation happens here. Passing null for userShape or userGoal replaces their non-null
     * defaults.
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay, int athleteType,
                            UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret,
                            QNIndicateConfig indicateConfig) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /**
     * 换成秤端用户。性别只认 "male"（1）与 "female"（0），否则返回 null。用户秤上既没有编号（index 为 0）
     * 也没有密钥（secret 为 0）的用户按游客处理；有密钥没编号的是待注册的用户。是否同步用户资料由连接时的配置
     * （修改模式）决定。
     */
    public BleUser toBleUser(QNUser user, boolean isUserScale) {
        int bleGender;
        if ("male".equals(user.gender)) {
            bleGender = 1;
        } else if ("female".equals(user.gender)) {
            bleGender = 0;
        } else {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setGender(bleGender);
        bleUser.setHeight(user.height);
        bleUser.setBirthday(user.birthDay);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        // On other scales the visitor flag keeps BleUser's default.
        if (isUserScale) {
            bleUser.setVisitorMode(user.index == 0 && user.secret == 0);
        }
        return bleUser;
    }

    /**
     * 由秤端用户建立：性别、身高、生日、运动员类型、编号与密钥，以及秤上为该用户存的算法（selfhood）。
     */
    public QNUser fromBleUser(BleUser bleUser) {
        // Any gender code other than 0 becomes "male", so this is not a strict inverse of
        // toBleUser.
        this.gender = bleUser.getGender() == 0 ? "female" : "male";
        this.height = bleUser.getHeight();
        this.birthDay = bleUser.getBirthday();
        this.athleteType = bleUser.getAthleteType();
        this.index = bleUser.getUserIndex();
        this.secret = bleUser.getUserKey();
        this.selfhood = bleUser.getAlgorithm();
        return this;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public int getIndex() {
        return index;
    }

    public void setUserIndex(int index) {
        this.index = index;
    }

    public int getSecret() {
        return secret;
    }

    public int getSelfhood() {
        return selfhood;
    }

    /**
     * A selfhood of 0 or below means the scale stored no algorithm for this user.
     */
    public boolean isSelfhoodValid() {
        return selfhood > 0;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }

    public boolean isAdjustBodyAge() {
        return adjustBodyAge;
    }

    public void setAdjustBodyAge(boolean adjustBodyAge) {
        this.adjustBodyAge = adjustBodyAge;
    }

    /**
     * 秤端是否显示指标：没有指标配置时显示。
     */
    public boolean isIndicateDis() {
        return indicateConfig == null || indicateConfig.isShowIndicator();
    }

    @Override
    public String toString() {
        // The indicator config and the measureFat and adjustBodyAge flags are left out of this
        // text.
        return "QNUser{userId='" + userId + "', height=" + height + ", gender='" + gender + "', birthDay=" + birthDay
                + ", athleteType=" + athleteType + ", userShape=" + userShape + ", userGoal=" + userGoal
                + ", clothesWeight=" + clothesWeight + ", index=" + index + ", secret=" + secret
                + ", selfhood=" + selfhood + "}";
    }
}
