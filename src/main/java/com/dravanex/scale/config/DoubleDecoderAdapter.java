package com.dravanex.scale.config;

/**
 * What a connected dual-mode (Bluetooth and Wi-Fi) scale's decoder offers code outside the
 * connection: sending it the Wi-Fi to join.
 */
public interface DoubleDecoderAdapter {

    /**
     * Starts sending the network name and key; the outcome arrives as measure states (DoubleConst
     * STATE_*). False when the name or key cannot be sent.
     */
    boolean sendWIFIInfo(String SSID, String secretKey, int authMode, int secretMode);
}
