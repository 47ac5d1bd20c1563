/*
 * Decodes five stored packets through one call to the decoder's eight-data routine, then records
 * completion and hands the bean to the decoder's callback unless completion was already recorded.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.ScaleMeasuredBean;

class FiveDataRunnable implements Runnable {
    final byte[] data1;
    final byte[] data2;
    final byte[] data3;
    final byte[] data4;
    final byte[] data5;
    final VADecoderImpl decoder;

    FiveDataRunnable(VADecoderImpl decoderImpl, byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] fifth) {
        decoder = decoderImpl;
        data1 = first;
        data2 = second;
        data3 = third;
        data4 = fourth;
        data5 = fifth;
    }

    @Override
    public void run() {
        ScaleMeasuredBean bean = decoder.decodeEightData(data1, data2, data3, data4, data5);
        // Report the result only once: skip if the decoder is already in state 9
        if (decoder.getMeasureState() != DecoderConst.STATE_MEASURE_COMPLETED) {
            // State is set before the callback so later tasks on this decoder see completion and
            // skip their report.
            decoder.setMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
            decoder.vaCallback.onGetVATNData(bean);
        }
    }
}
