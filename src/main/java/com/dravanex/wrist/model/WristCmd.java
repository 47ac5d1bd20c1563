package com.dravanex.wrist.model;

/**
 * One command in SendManager's queue: the frame, the channel it goes to, and how its reply is
 * recognised.
 */
public class WristCmd {

    /**
     * Command code of the job the command belongs to (1001 ... 2021).
     */
    private int cmdGroupType;
    /**
     * The frame's header as a number (kind << 8 | key).
     */
    private int cmdType;
    /**
     * Place in the group: WristCmdConst.GROUP_INDEX_SINGLE, _FIRST, _MIDDLE or _LAST.
     */
    private int groupIndex;
    /**
     * Whether the queued commands are dropped when this one is added.
     */
    private boolean needClear;
    /**
     * Whether the band answers nothing, so the queue moves on after 500 ms.
     */
    private boolean noResponse;
    private byte[] cmd;
    private String uuid;
    /**
     * The reply that completes the command, or for multi-frame replies the first one.
     */
    private byte[] response;
    /**
     * The last reply of a multi-frame answer; null when one reply completes the command.
     */
    private byte[] lastResponse;

    public WristCmd(int cmdGroupType, int groupIndex, byte[] cmd, String uuid) {
        this.cmdGroupType = cmdGroupType;
        this.groupIndex = groupIndex;
        this.cmd = cmd;
        this.uuid = uuid;
        if (cmd != null && cmd.length >= 2) {
            this.cmdType = ((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF);
            this.response = new byte[]{cmd[0], cmd[1]};
        }
    }

    public int getCmdGroupType() {
        return cmdGroupType;
    }

    public int getCmdType() {
        return cmdType;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public boolean isNeedClear() {
        return needClear;
    }

    public void setNeedClear(boolean needClear) {
        this.needClear = needClear;
    }

    public boolean isNoResponse() {
        return noResponse;
    }

    public void setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public String getUuid() {
        return uuid;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    public byte[] getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(byte[] lastResponse) {
        this.lastResponse = lastResponse;
    }
}
