/*
 * Lazily created singleton holding one SyncListener, which each setSyncListener call replaces. It
 * is null until set, and reads and writes are not synchronized, so callers must check it for null.
 */
package com.dravanex.wrist.utils;

import com.dravanex.wrist.listener.SyncListener;

/**
 * Holds the one sync listener: the reply decoder of the current connection.
 */
public class SyncHealthListenerUtils {

    private SyncListener syncListener;

    private SyncHealthListenerUtils() {
    }

    public static SyncHealthListenerUtils getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SyncHealthListenerUtils instance = new SyncHealthListenerUtils();
    }

    public SyncListener getSyncListener() {
        return syncListener;
    }

    public void setSyncListener(SyncListener syncListener) {
        this.syncListener = syncListener;
    }
}
