/*
 * Adds Wi-Fi setup to the ordinary scale's BLE decoder. The base constructor calls createDecoder,
 * so this class swaps in the dual-mode frame decoder and then forwards Wi-Fi credentials to it.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.decoder.QNDecoderCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * The dual-mode scale's decoder as the measuring service uses it; the frames, Wi-Fi ones
 * included, are decoded by {@link com.dravanex.scale.decoder.DoubleDecoderImpl}.
 */
public class DoubleDecoderImpl extends QNDecoderImpl implements DoubleDecoderAdapter {

    public DoubleDecoderImpl(BleScale scale, BleUser user, com.dravanex.scale.decoder.ble.QNDecoderCallback callback) {
        super(scale, user, callback);
    }

    @Override
    protected com.dravanex.scale.decoder.QNDecoderImpl createDecoder(QNDecoderCallback frameCallback) {
        // Because the base constructor calls this, the inherited decoder field always holds this
        // dual-mode type, and the cast in sendWIFIInfo relies on that.
        return new com.dravanex.scale.decoder.DoubleDecoderImpl(frameCallback);
    }

    @Override
    public boolean sendWIFIInfo(String SSID, String secretKey, int authMode, int secretMode) {
        // The frame decoder builds and sends the frames, and its boolean result is returned
        // unchanged.
        return ((com.dravanex.scale.decoder.DoubleDecoderImpl) decoder).sendWIFIInfo(SSID, secretKey, authMode, secretMode);
    }
}
