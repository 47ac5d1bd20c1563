/*
 * Declares the commands sent to the scale: clock sync, user registration, visit and deletion,
 * per-user profile fields, weight and body reads, Wi-Fi data and status, weight unit, and record
 * updates.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * WSP秤打包数据发送方法接口
 */
public interface WspSend {

    void syncTime(Date date);

    void registerUser(int key);

    void syncUserInfo(UserInfo userInfo);

    void visitUser(int serial_id, int code);

    void setUserGender(int serial_number_of_user, int sex);

    void setUserHeight(int serial_number_of_user, int height);

    void setUserBirthDay(int serial_number_of_user, Date birthday);

    void setUserAge(int serial_number_of_user, int age);

    void setUserAlgorithm(int serial_number_of_user, int max_bytes, int algorithm);

    /**
     * deleteUser has two overloads: this one targets a single user by serial id and code, the
     * other takes a list of VisitUser. deleteUserWithDefined also takes such a list.
     */
    void deleteUser(int serial_id, int code);

    void deleteUserWithDefined(ArrayList<VisitUser> visitUsers);

    void deleteUser(ArrayList<VisitUser> visitUsers);

    void readWeightSupport();

    void readBodySupport();

    void readWeight();

    void readBody();

    void sendWIFIData(byte[] wifiData);

    void readWeightUnit();

    void writeWeightUnit(int unit);

    void queryWifiConnectStatus();

    void notifyScaleDelayDisconnectTime();

    void updateScaleMeasureRecord(int index, double weight);
}
