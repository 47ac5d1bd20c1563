package com.dravanex.wrist.utils;

/**
 * What a sync of today's data asks for: everything (steps, sleep and heart rate) or steps only.
 */
public class SyncDataManager {

    private boolean syncTodayAllData = true;

    private SyncDataManager() {
    }

    public static SyncDataManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SyncDataManager instance = new SyncDataManager();
    }

    public boolean isSyncTodayAllData() {
        return syncTodayAllData;
    }

    public void setSyncTodayAllData(boolean syncTodayAllData) {
        this.syncTodayAllData = syncTodayAllData;
    }
}
