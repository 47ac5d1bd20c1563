package com.dravanex.wrist.listener;

/**
 * Told when a health sync ends early, so what was decoded so far can still be handed on.
 */
public interface SyncListener {

    /**
     * The band stopped answering within the sync limit.
     *
     * @param curSendingType command code of the sync (1004 or 1005)
     */
    void onSyncTimeOut(int curSendingType);

    /**
     * A sync command could not be written.
     *
     * @param curSendingType command code of the sync (1004 or 1005)
     * @param groupIndex     place of the failed command in its group
     */
    void onSyncSendFail(int curSendingType, int groupIndex);
}
