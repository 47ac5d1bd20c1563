/*
 * Runs the decoder's weight identification when executed, passing only the weight taken from the
 * given resistance data, with the decoder reached through the service's field.
 */
package com.dravanex.scale.measure.ble.va;

import com.dravanex.scale.model.EightResistanceData;

class WeightIdentifyRunnable implements Runnable {
    final EightResistanceData data;
    final ScaleVAManagerService service;

    WeightIdentifyRunnable(ScaleVAManagerService managerService, EightResistanceData resistanceData) {
        service = managerService;
        data = resistanceData;
    }

    @Override
    public void run() {
        service.vaDecoder.identifyWeight(data.getWeight());
    }
}
