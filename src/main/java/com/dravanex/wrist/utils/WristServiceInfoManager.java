package com.dravanex.wrist.utils;

import com.dravanex.wrist.model.WristServiceInfo;

/**
 * Keeps the band service's notification texts; null until set, and the service then keeps its
 * defaults.
 */
public class WristServiceInfoManager {

    private WristServiceInfo wristServiceInfo;

    private WristServiceInfoManager() {
    }

    public static WristServiceInfoManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final WristServiceInfoManager instance = new WristServiceInfoManager();
    }

    public WristServiceInfo getWristServiceInfo() {
        return wristServiceInfo;
    }

    public void setWristServiceInfo(WristServiceInfo wristServiceInfo) {
        this.wristServiceInfo = wristServiceInfo;
    }
}
