package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * What a {@link MeasureDecoder} reports while a person stands on the scale.
 */
public interface MeasureCallback {

    /**
     * Measure states: 5 start, 6 real time, 7 body fat, 8 heart rate, 9 done, 10 measured again.
     */
    void onMeasureStateChange(int state);

    /**
     * The weight not yet stable, and on two-part scales the left part.
     */
    void onGetRealTimeWeight(double weight, double weightLeft);

    void onGetData(ScaleMeasuredBean data);

    void onGetStoreData(List<ScaleMeasuredBean> list);
}
