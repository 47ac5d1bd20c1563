/*
 * Eagerly created holder of a user list. The setter keeps the given list reference itself, so
 * later changes to that list show through getDeleteUser, and the getter returns null until a list
 * is set.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * 连接wsp秤前设置的待删除用户，连接就绪后在注册用户前一次性发送
 */
public class WspUserDeleteConfig {

    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();

    private List<VisitUser> deleteUser;

    private WspUserDeleteConfig() {
    }

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
