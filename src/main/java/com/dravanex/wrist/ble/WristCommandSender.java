package com.dravanex.wrist.ble;

/**
 * Writes one frame to the band; WristBleManager implements it and SendManager's queue writes through
 * it.
 */
public interface WristCommandSender {

    /**
     * @param value the frame; null on ff01 reads the characteristic instead
     * @param uuid  the characteristic to write (af6, af1 or ff01)
     * @return whether the write was started or queued
     */
    boolean sendCommand(byte[] value, String uuid);
}
