package com.dravanex.wrist.utils;

import com.dravanex.wrist.model.WristCmd;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the health-sync requests of WristCmdConst: one day of one kind per request, answered by
 * the band with several frames, the last of which completes the request.
 */
public class HealthCmdUtils implements WristCmdConst {

    /**
     * Steps of a day: today, or the next stored day when isHistory.
     */
    public static List<WristCmd> buildSportCmd(boolean isHistory) {
        List<WristCmd> cmds = new ArrayList<>();
        cmds.add(buildDayCmd(isHistory, KEY_SPORT, KEY_SPORT_LAST));
        return cmds;
    }

    /**
     * Sleep of a day: the sleep period, then its stages.
     */
    public static List<WristCmd> buildSleepCmd(boolean isHistory) {
        List<WristCmd> cmds = new ArrayList<>();
        cmds.add(buildDayCmd(isHistory, KEY_SLEEP, KEY_SLEEP_LAST));
        cmds.add(buildDayCmd(isHistory, KEY_SLEEP_STAGE, KEY_SLEEP_STAGE_LAST));
        return cmds;
    }

    /**
     * Heart-rate measurements of a day.
     */
    public static List<WristCmd> buildHeartCmd(boolean isHistory) {
        List<WristCmd> cmds = new ArrayList<>();
        cmds.add(buildDayCmd(isHistory, KEY_HEART, KEY_HEART_LAST));
        return cmds;
    }

    /**
     * Ends the sync of the given command code (1004 today, 1005 history); the band's answer hands
     * on everything decoded.
     */
    public static WristCmd buildHealthEndCmd(int groupType) {
        return new WristCmd(groupType, GROUP_INDEX_LAST, new byte[]{KIND_HEALTH, KEY_SYNC_END}, UUID_HEALTH_WRITE);
    }

    /**
     * Starts a history sync; the band answers with the number of stored days of each kind.
     */
    public static WristCmd buildHistoryStartCmd() {
        return new WristCmd(CODE_SYNC_HISTORY, GROUP_INDEX_FIRST, new byte[]{KIND_HEALTH, KEY_HISTORY_START}, UUID_HEALTH_WRITE);
    }

    private static WristCmd buildDayCmd(boolean isHistory, byte key, byte lastKey) {
        byte day = isHistory ? DAY_HISTORY : DAY_TODAY;
        WristCmd cmd = new WristCmd(isHistory ? CODE_SYNC_HISTORY : CODE_SYNC_TODAY, GROUP_INDEX_MIDDLE,
                new byte[]{KIND_HEALTH, key, day}, UUID_HEALTH_WRITE);
        cmd.setLastResponse(new byte[]{KIND_HEALTH, lastKey});
        return cmd;
    }
}
