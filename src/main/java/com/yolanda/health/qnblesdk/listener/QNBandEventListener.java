package com.yolanda.health.qnblesdk.listener;

import com.dravanex.wrist.model.WristDevice;

/**
 * Events the wearer starts on the band.
 */
public interface QNBandEventListener {

    /**
     * The wearer shook the band to take a photo (switch 2008 on).
     */
    void strikeTakePhotos(WristDevice device);

    /**
     * The wearer asked the band to find the phone (switch 2012 on).
     */
    void strikeFindPhone(WristDevice device);
}
