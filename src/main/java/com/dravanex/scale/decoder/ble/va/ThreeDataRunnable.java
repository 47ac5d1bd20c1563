/*
 * Assembles one measurement from three stored packets and reports it through the decoder's
 * callback under the same completion check as the five-packet task.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.ScaleMeasuredBean;

class ThreeDataRunnable implements Runnable {
    final byte[] data1;
    final byte[] data2;
    final byte[] data3;
    final VADecoderImpl decoder;

    ThreeDataRunnable(VADecoderImpl decoderImpl, byte[] first, byte[] second, byte[] third) {
        decoder = decoderImpl;
        data1 = first;
        data2 = second;
        data3 = third;
    }

    @Override
    public void run() {
        ScaleMeasuredBean bean = decoder.decodeTNFirst(data1);
        // Order matters: decodeTNFirst creates the bean, and the second and third packets are then
        // decoded into that same object.
        decoder.decodeTNSecond(data2, bean);
        decoder.decodeTNThird(data3, bean);
        // Report the result only once: skip if the decoder is already in state 9
        if (decoder.getMeasureState() != DecoderConst.STATE_MEASURE_COMPLETED) {
            decoder.setMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
            decoder.vaCallback.onGetVATNData(bean);
        }
    }
}
