package com.dravanex.wrist.ble;

/**
 * A frame waiting in WristBleManager's write queue.
 */
public class WristPendingCommand {

    /**
     * 0 af6, 1 af1, 2 ff01.
     */
    private int type;
    private byte[] data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
